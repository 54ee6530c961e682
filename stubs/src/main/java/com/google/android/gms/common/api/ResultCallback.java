// Stand-in for the Google Cast framework (Play services common API): ResultCallback, told the
// result of a request.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
  void onResult(R result);
}
