// Stand-in for the Google Cast framework (Play services common API): Status, a request's status
// code (0 is success).
package com.google.android.gms.common.api;

public final class Status {
  private final int statusCode;

  public Status(int statusCode) {
    this.statusCode = statusCode;
  }

  public boolean isSuccess() {
    return statusCode <= 0;
  }
}
