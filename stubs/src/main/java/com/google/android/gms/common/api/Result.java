// Stand-in for the Google Cast framework (Play services common API): Result, the outcome of a
// request to the receiver.
package com.google.android.gms.common.api;

public interface Result {
  Status getStatus();
}
