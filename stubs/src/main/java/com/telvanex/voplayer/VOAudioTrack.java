// Stand-in for the player engine of the SDK: VOAudioTrack, an audio track of the stream.
package com.telvanex.voplayer;

public class VOAudioTrack
{
    private final String name;
    private final String language;
    private final String codec;
    private final boolean active;
    private final boolean isDefault;

    public VOAudioTrack(String name, String language, String codec, boolean active, boolean isDefault)
    {
        this.name = name;
        this.language = language;
        this.codec = codec;
        this.active = active;
        this.isDefault = isDefault;
    }

    public String getName()
    {
        return name;
    }

    public String getLanguage()
    {
        return language;
    }

    public String getCodec()
    {
        return codec;
    }
}
