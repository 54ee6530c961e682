// Stand-in for the Google Cast framework: Cast, holder of the message callback interface of a
// custom namespace.
package com.google.android.gms.cast;

public final class Cast {
  private Cast() {}

  public interface MessageReceivedCallback {
    void onMessageReceived(CastDevice castDevice, String namespace, String message);
  }
}
