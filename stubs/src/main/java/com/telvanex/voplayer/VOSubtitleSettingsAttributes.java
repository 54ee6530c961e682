// Stand-in for the player engine of the SDK: VOSubtitleSettingsAttributes, the WebVTT cue settings
// of a subtitle.
package com.telvanex.voplayer;

public class VOSubtitleSettingsAttributes
{
    private final int position;
    private final int size;
    private final int line;
    private final boolean snapToLine;
    private final byte alignType;

    /**
     * @param position, size, line percentages of the video
     * @param alignType 0 start, 1 middle, 2 end, 3 left, 4 right
     */
    public VOSubtitleSettingsAttributes(int position, int size, int line, boolean snapToLine, byte alignType)
    {
        this.position = position;
        this.size = size;
        this.line = line;
        this.snapToLine = snapToLine;
        this.alignType = alignType;
    }

    public int getPosition()
    {
        return position;
    }

    public int getSize()
    {
        return size;
    }

    public int getLine()
    {
        return line;
    }

    public boolean getSnapToLine()
    {
        return snapToLine;
    }

    public byte getAlignType()
    {
        return alignType;
    }
}
