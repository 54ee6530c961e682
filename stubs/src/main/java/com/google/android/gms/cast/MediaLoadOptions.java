// Stand-in for the Google Cast framework: MediaLoadOptions, how the receiver starts loaded media.
package com.google.android.gms.cast;

public final class MediaLoadOptions {
  private boolean autoplay = true;
  private long playPosition;
  private long[] activeTrackIds;

  private MediaLoadOptions() {}

  public boolean getAutoplay() {
    return autoplay;
  }

  public long getPlayPosition() {
    return playPosition;
  }

  public long[] getActiveTrackIds() {
    return activeTrackIds;
  }

  public static final class Builder {
    private final MediaLoadOptions options = new MediaLoadOptions();

    public Builder setAutoplay(boolean autoplay) {
      options.autoplay = autoplay;
      return this;
    }

    public Builder setPlayPosition(long playPosition) {
      options.playPosition = playPosition;
      return this;
    }

    public Builder setActiveTrackIds(long[] activeTrackIds) {
      options.activeTrackIds = activeTrackIds;
      return this;
    }

    /**
     * Returns one shared object every call; the Cast library's build() makes a new one.
     */
    public MediaLoadOptions build() {
      return options;
    }
  }
}
