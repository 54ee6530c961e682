// Stand-in for the player engine of the SDK: VOSubtitle, one subtitle the engine's parsers hand to
// the renderer.
package com.telvanex.voplayer;

public class VOSubtitle
{
    private final byte type;
    private final String text;
    private final String textPlanned;
    private final String textHtml;
    private final VOSubtitleCharAttributes[] charArrayAttributes;
    private final VOSubtitleSettingsAttributes settingsAttributes;

    /**
     * @param type 2 CEA-708, 3 WebVTT, 4 image, 6 TTML, others SRT
     * @param text the cue as the stream carries it (TTML markup)
     * @param textPlanned CEA-708 text laid out in lines, one attribute per non-control character
     * @param textHtml the cue as HTML (WebVTT, SRT)
     */
    public VOSubtitle(byte type, String text, String textPlanned, String textHtml,
            VOSubtitleCharAttributes[] charArrayAttributes, VOSubtitleSettingsAttributes settingsAttributes)
    {
        this.type = type;
        this.text = text;
        this.textPlanned = textPlanned;
        this.textHtml = textHtml;
        this.charArrayAttributes = charArrayAttributes;
        this.settingsAttributes = settingsAttributes;
    }

    public byte getType()
    {
        return type;
    }

    public String getText()
    {
        return text;
    }

    public String getTextPlanned()
    {
        return textPlanned;
    }

    public String getTextHtml()
    {
        return textHtml;
    }

    public VOSubtitleCharAttributes[] getCharArrayAttributes()
    {
        return charArrayAttributes;
    }

    public VOSubtitleSettingsAttributes getSettingsAttributes()
    {
        return settingsAttributes;
    }
}
