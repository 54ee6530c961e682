// Stand-in for the Google Cast framework: RemoteMediaClient, here the receiver's media player
// itself, kept in memory: it holds the loaded MediaInfo and its MediaStatus (player state, active
// track ids, position) and answers every request from that state, telling the registered callbacks
// after each change.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {
  private static final int STATUS_SUCCEEDED = 0;
  private static final int STATUS_FAILED = 2100;

  public interface MediaChannelResult extends Result {}

  public abstract static class Callback {
    public void onStatusUpdated() {}

    public void onMetadataUpdated() {}
  }

  private final List<Callback> callbacks = new ArrayList<Callback>();
  private MediaInfo mediaInfo;
  private MediaStatus mediaStatus;
  // Clock time (ms) at which mediaStatus's position was true
  private long statusTime;

  public RemoteMediaClient() {}

  public void registerCallback(Callback callback) {
    callbacks.add(callback);
  }

  public void unregisterCallback(Callback callback) {
    callbacks.remove(callback);
  }

  public MediaInfo getMediaInfo() {
    return mediaInfo;
  }

  public MediaStatus getMediaStatus() {
    return mediaStatus;
  }

  /**
   * Applies the load at once and calls only onStatusUpdated, while the Cast SDK sends the request
   * to the receiver and reports the change later, metadata included.
   */
  public PendingResult<MediaChannelResult> load(MediaInfo info, MediaLoadOptions options) {
    mediaInfo = info;
    return update(
        options.getAutoplay() ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
        options.getActiveTrackIds(),
        options.getPlayPosition());
  }

  public PendingResult<MediaChannelResult> play() {
    return hasMediaSession() ? changeState(MediaStatus.PLAYER_STATE_PLAYING) : failed();
  }

  public PendingResult<MediaChannelResult> pause() {
    return hasMediaSession() ? changeState(MediaStatus.PLAYER_STATE_PAUSED) : failed();
  }

  public PendingResult<MediaChannelResult> stop() {
    return hasMediaSession() ? update(MediaStatus.PLAYER_STATE_IDLE, new long[0], 0) : failed();
  }

  /** position in ms */
  public PendingResult<MediaChannelResult> seek(long position) {
    return hasMediaSession()
        ? update(mediaStatus.getPlayerState(), mediaStatus.getActiveTrackIds(), position)
        : failed();
  }

  /** Fails, changing nothing, when an id is not a track of the loaded media. */
  public PendingResult<MediaChannelResult> setActiveMediaTracks(long[] trackIds) {
    if (!hasMediaSession() || mediaInfo.getMediaTracks() == null) {
      return failed();
    }
    for (long id : trackIds) {
      boolean known = false;
      for (MediaTrack track : mediaInfo.getMediaTracks()) {
        known |= track.getId() == id;
      }
      if (!known) {
        return failed();
      }
    }
    return update(mediaStatus.getPlayerState(), trackIds, getApproximateStreamPosition());
  }

  public boolean hasMediaSession() {
    return mediaStatus != null && mediaStatus.getPlayerState() != MediaStatus.PLAYER_STATE_IDLE;
  }

  public int getPlayerState() {
    return mediaStatus == null ? MediaStatus.PLAYER_STATE_IDLE : mediaStatus.getPlayerState();
  }

  public boolean isPlaying() {
    return getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
  }

  public boolean isPaused() {
    return getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED;
  }

  /** The status's position, plus the time since it was taken while playing (ms). */
  public long getApproximateStreamPosition() {
    if (mediaStatus == null) {
      return 0;
    }
    long position = mediaStatus.getStreamPosition();
    // Elapsed clock time is added one to one, while the Cast SDK's estimate also scales it by the
    // playback rate.
    if (isPlaying()) {
      position += System.currentTimeMillis() - statusTime;
    }
    return position;
  }

  private PendingResult<MediaChannelResult> changeState(int playerState) {
    return update(playerState, mediaStatus.getActiveTrackIds(), getApproximateStreamPosition());
  }

  private PendingResult<MediaChannelResult> update(int playerState, long[] trackIds, long position) {
    mediaStatus = new MediaStatus(playerState, trackIds, position);
    statusTime = System.currentTimeMillis();
    for (Callback callback : new ArrayList<Callback>(callbacks)) {
      callback.onStatusUpdated();
    }
    return answered(STATUS_SUCCEEDED);
  }

  private static PendingResult<MediaChannelResult> failed() {
    return answered(STATUS_FAILED);
  }

  /**
   * The result reaches the callback at once, inside setResultCallback and on the caller's thread,
   * while the Cast SDK's PendingResult delivers it later.
   */
  private static PendingResult<MediaChannelResult> answered(int statusCode) {
    final Status status = new Status(statusCode);
    final MediaChannelResult result =
        new MediaChannelResult() {
          @Override
          public Status getStatus() {
            return status;
          }
        };
    return new PendingResult<MediaChannelResult>() {
      @Override
      public void setResultCallback(ResultCallback<? super MediaChannelResult> callback) {
        callback.onResult(result);
      }
    };
  }
}
