// Stand-in for the Google Cast framework (Play services common API): PendingResult, the handle of
// a request sent to the receiver.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
  /** Tells the callback the result (at once when the receiver has already answered). */
  public abstract void setResultCallback(ResultCallback<? super R> callback);
}
