// Stand-in for the Google Cast framework: MediaTrack, one track (audio, text) of loaded media.
package com.google.android.gms.cast;

public final class MediaTrack {
  public static final int TYPE_TEXT = 1;
  public static final int TYPE_AUDIO = 2;
  public static final int SUBTYPE_SUBTITLES = 1;

  private final long id;
  private final int type;
  private int subtype;
  private String contentType;
  private String language;
  private String name;

  private MediaTrack(long id, int type) {
    this.id = id;
    this.type = type;
  }

  public long getId() {
    return id;
  }

  public int getType() {
    return type;
  }

  public int getSubtype() {
    return subtype;
  }

  public String getContentType() {
    return contentType;
  }

  public String getLanguage() {
    return language;
  }

  public String getName() {
    return name;
  }

  public static final class Builder {
    private final MediaTrack track;

    /**
     * Any track type is accepted here, while the Cast SDK's Builder throws
     * IllegalArgumentException for an invalid type.
     */
    public Builder(long trackId, int trackType) {
      track = new MediaTrack(trackId, trackType);
    }

    public Builder setSubtype(int subtype) {
      track.subtype = subtype;
      return this;
    }

    public Builder setContentType(String contentType) {
      track.contentType = contentType;
      return this;
    }

    public Builder setLanguage(String language) {
      track.language = language;
      return this;
    }

    public Builder setName(String name) {
      track.name = name;
      return this;
    }

    public MediaTrack build() {
      return track;
    }
  }
}
