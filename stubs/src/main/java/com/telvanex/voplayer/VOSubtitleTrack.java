// Stand-in for the player engine of the SDK: VOSubtitleTrack, a subtitle track of the stream.
package com.telvanex.voplayer;

public class VOSubtitleTrack
{
    private final String name;
    private final String language;
    private final int subtitleType;
    private final boolean active;
    private final int subtype;

    /** @param subtitleType 2 CEA-708, 3 WebVTT, 6 TTML, 0 other */
    public VOSubtitleTrack(String name, String language, int subtitleType, boolean active, int subtype)
    {
        this.name = name;
        this.language = language;
        this.subtitleType = subtitleType;
        this.active = active;
        this.subtype = subtype;
    }

    public String getName()
    {
        return name;
    }

    public String getLanguage()
    {
        return language;
    }

    public int getSubtitleType()
    {
        return subtitleType;
    }
}
