// Stand-in for the player engine of the SDK: VOSubtitleCharAttributes, the CEA-708 attributes of
// one subtitle character.
package com.telvanex.voplayer;

public class VOSubtitleCharAttributes
{
    private final int foregroundColor;
    private final byte foregroundDisplayMode;
    private final int foregroundFontStyle;
    private final int backgoundColor;
    private final byte backgoundDisplayMode;
    private final char backgoundTransparencyLevel;

    /**
     * @param foregroundColor 0xRRGGBB
     * @param foregroundDisplayMode 0 transparent, 1 solid, other translucent
     * @param foregroundFontStyle bits: 1 underline, 2 italic, 4 bold, 8 strikethrough
     * @param backgoundDisplayMode bit 1 set: shown with backgoundTransparencyLevel (0..255)
     */
    public VOSubtitleCharAttributes(int foregroundColor, byte foregroundDisplayMode, int foregroundFontStyle,
            int backgoundColor, byte backgoundDisplayMode, char backgoundTransparencyLevel)
    {
        this.foregroundColor = foregroundColor;
        this.foregroundDisplayMode = foregroundDisplayMode;
        this.foregroundFontStyle = foregroundFontStyle;
        this.backgoundColor = backgoundColor;
        this.backgoundDisplayMode = backgoundDisplayMode;
        this.backgoundTransparencyLevel = backgoundTransparencyLevel;
    }

    public int getForegroundColor()
    {
        return foregroundColor;
    }

    public byte getForegroundDisplayMode()
    {
        return foregroundDisplayMode;
    }

    public int getForegroundFontStyle()
    {
        return foregroundFontStyle;
    }

    public int getBackgoundColor()
    {
        return backgoundColor;
    }

    public byte getBackgoundDisplayMode()
    {
        return backgoundDisplayMode;
    }

    public char getBackgoundTransparencyLevel()
    {
        return backgoundTransparencyLevel;
    }
}
