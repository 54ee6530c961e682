// Stand-in for the Google Cast framework: CastSession, a session with a cast receiver; its media
// player is an in-memory RemoteMediaClient.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CastSession extends Session {
  private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();
  private final Map<String, Cast.MessageReceivedCallback> messageCallbacks =
      new HashMap<String, Cast.MessageReceivedCallback>();

  CastSession() {}

  public RemoteMediaClient getRemoteMediaClient() {
    return remoteMediaClient;
  }

  /** Registers the callback of a custom namespace (the receiver sends nothing here). */
  public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callbacks)
      throws IOException {
    messageCallbacks.put(namespace, callbacks);
  }
}
