// Stand-in for the Google Cast framework: SessionManager, which holds the current cast session and
// tells its listeners when one starts or ends. startSession and endCurrentSession are what the
// device does when the user picks it or disconnects.
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SessionManager {
  private final List<SessionManagerListener> listeners = new ArrayList<SessionManagerListener>();
  private CastSession currentSession;

  SessionManager() {}

  public CastSession getCurrentCastSession() {
    return currentSession;
  }

  public void addSessionManagerListener(SessionManagerListener listener) {
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeSessionManagerListener(SessionManagerListener listener) {
    listeners.remove(listener);
  }

  /** A receiver was picked: a new session becomes current (starting, then started). */
  public CastSession startSession() {
    CastSession session = new CastSession();
    for (SessionManagerListener l : new ArrayList<SessionManagerListener>(listeners)) {
      l.onSessionStarting(session);
    }
    currentSession = session;
    String sessionId = UUID.randomUUID().toString();
    for (SessionManagerListener l : new ArrayList<SessionManagerListener>(listeners)) {
      l.onSessionStarted(session, sessionId);
    }
    return session;
  }

  /**
   * Ends the current session (ending, then ended); with stopCasting the receiver's media stops
   * once the listeners heard of the ending.
   */
  public void endCurrentSession(boolean stopCasting) {
    CastSession session = currentSession;
    if (session == null) {
      return;
    }
    for (SessionManagerListener l : new ArrayList<SessionManagerListener>(listeners)) {
      l.onSessionEnding(session);
    }
    if (stopCasting) {
      session.getRemoteMediaClient().stop();
    }
    currentSession = null;
    for (SessionManagerListener l : new ArrayList<SessionManagerListener>(listeners)) {
      l.onSessionEnded(session, 0);
    }
  }
}
