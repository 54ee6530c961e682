// Stand-in for the Google Cast framework: MediaInfo, the media a sender loads on the receiver.
package com.google.android.gms.cast;

import java.util.List;

import org.json.JSONObject;

public final class MediaInfo {
  public static final int STREAM_TYPE_BUFFERED = 1;
  public static final int STREAM_TYPE_LIVE = 2;

  private final String contentId;
  private int streamType;
  private String contentType;
  private MediaMetadata metadata;
  private List<MediaTrack> mediaTracks;
  private JSONObject customData;

  private MediaInfo(String contentId) {
    this.contentId = contentId;
  }

  public String getContentId() {
    return contentId;
  }

  public List<MediaTrack> getMediaTracks() {
    return mediaTracks;
  }

  public JSONObject getCustomData() {
    return customData;
  }

  public static final class Builder {
    private final MediaInfo info;

    public Builder(String contentId) {
      info = new MediaInfo(contentId);
    }

    /**
     * Any number is stored here, while the Cast SDK's Builder throws IllegalArgumentException for
     * an invalid stream type.
     */
    public Builder setStreamType(int streamType) {
      info.streamType = streamType;
      return this;
    }

    public Builder setContentType(String contentType) {
      info.contentType = contentType;
      return this;
    }

    public Builder setMetadata(MediaMetadata metadata) {
      info.metadata = metadata;
      return this;
    }

    public Builder setMediaTracks(List<MediaTrack> mediaTracks) {
      info.mediaTracks = mediaTracks;
      return this;
    }

    public Builder setCustomData(JSONObject customData) {
      info.customData = customData;
      return this;
    }

    public MediaInfo build() {
      return info;
    }
  }
}
