// Stand-in for the Google Cast framework: MediaStatus, a snapshot of the receiver's player (state,
// active tracks, position when the snapshot was taken).
package com.google.android.gms.cast;

public final class MediaStatus {
  public static final int PLAYER_STATE_IDLE = 1;
  public static final int PLAYER_STATE_PLAYING = 2;
  public static final int PLAYER_STATE_PAUSED = 3;

  private final int playerState;
  private final long[] activeTrackIds;
  private final long streamPosition;

  public MediaStatus(int playerState, long[] activeTrackIds, long streamPosition) {
    this.playerState = playerState;
    this.activeTrackIds = activeTrackIds;
    this.streamPosition = streamPosition;
  }

  public int getPlayerState() {
    return playerState;
  }

  public long[] getActiveTrackIds() {
    return activeTrackIds;
  }

  /** ms */
  public long getStreamPosition() {
    return streamPosition;
  }
}
