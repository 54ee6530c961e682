/*
 * Turns subtitle data into either styled text for a TextView or HTML fragments with CSS. render
 * handles only type 2 subtitles, applying per-character colour, style and background spans taken
 * in order from the character attribute array. buildOutput chooses by subtitle type: a positioned
 * cue built from the settings attributes, an embedded PNG image, TTML text, or centred bottom text
 * for the other types. Image cues go through buildImageOutput, which pulls the base64 payload and
 * region out of the raw text with two regular expressions.
 */
package com.telvanex.voplayer;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SubtitleRenderer {
    /**
     * Each pattern captures two values, each a number with a % or px unit, in groups 1 and 3;
     * groups 2 and 4 hold only the units.
     */
    private static final Pattern originPattern = Pattern.compile("tts:origin=\"([0.-9.]+(%|px)) ([0.-9.]+(%|px))\"", Pattern.DOTALL);
    private static final Pattern extentPattern = Pattern.compile("tts:extent=\"([0.-9.]+(%|px)) ([0.-9.]+(%|px))\"", Pattern.DOTALL);

    /**
     * Holds the CSS region of an image cue as text with units, where -1 marks a value not found in
     * the cue.
     */
    private static final class ImageRegion {
        String height;
        String left;
        String top;
        String width;

        private ImageRegion() {
            this.top = "-1";
            this.left = "-1";
            this.width = "-1";
            this.height = "-1";
        }

        /* synthetic */ ImageRegion(byte b) {
            this();
        }
    }

    private static final class ColorSpans {
        /**
         * Bit 0 of displayMode switches the background on, with alpha equal to 255 minus the
         * transparency level capped at 255; level 64 gives alpha 191. With the bit clear, the
         * background is fully transparent. The colour comes from the low 24 bits as RGB.
         */
        public static BackgroundColorSpan getRGBColorSpan(byte displayMode, int color, char transparencyLevel) {
            int alpha = (displayMode & 1) == 1 ? 255 - ('\u00ff' < transparencyLevel ? '\u00ff' : transparencyLevel) : 0;
            return new BackgroundColorSpan(Color.argb(alpha, (0xff0000 & color) >> 16, (0xff00 & color) >> 8, color & 0xff));
        }
    }

    protected static final class SubtitleOutput {
        /**
         * Stays empty for type 3 cues, which carry their classes inside the html wrapper.
         */
        public String cssClass = "";
        public String cssStyle;
        public String html;
    }

    /**
     * A null subtitle leaves the view unchanged, while a null planned text or any type other than
     * 2 clears it.
     */
    protected static void render(VOSubtitle voSubtitle, TextView textView) {
        if (voSubtitle != null) {
            String textPlanned = voSubtitle.getTextPlanned();
            if (textPlanned != null) {
                if (2 != voSubtitle.getType()) {
                    textView.setText(null);
                    return;
                }
                int i;
                ForegroundColorSpan foregroundColorSpan;
                VOSubtitleCharAttributes[] charArrayAttributes = voSubtitle.getCharArrayAttributes();
                SpannableString spannableString = new SpannableString(textPlanned);
                // Kept apart from i because whitespace control characters are skipped without
                // using an attribute, so attributes line up with the remaining characters.
                // Characters past the end of the array get no spans.
                int attributeIndex = 0;
                for (i = 0; i < textPlanned.length(); i++) {
                    // Whitespace control characters (such as line breaks) take no attribute entry
                    if ((!Character.isWhitespace(textPlanned.charAt(i)) || Character.getType(textPlanned.charAt(i)) != Character.CONTROL)
                            && charArrayAttributes != null && attributeIndex < charArrayAttributes.length) {
                        int alpha;
                        int displayMode = charArrayAttributes[attributeIndex].getForegroundDisplayMode();
                        int foregroundColor = charArrayAttributes[attributeIndex].getForegroundColor();
                        int red = (16711680 & foregroundColor) >> 16;
                        int green = (foregroundColor & 65280) >> 8;
                        // Foreground display mode 0 hides the character, 1 makes it opaque, and
                        // any other value gives alpha 128.
                        switch (displayMode) {
                            case 0:
                                alpha = 0;
                                break;
                            case 1:
                                alpha = 255;
                                break;
                            default:
                                alpha = 128;
                                break;
                        }
                        foregroundColorSpan = new ForegroundColorSpan(Color.argb(alpha, red, green, foregroundColor & 255));
                        int end = i + 1;
                        spannableString.setSpan(foregroundColorSpan, i, end, Spanned.SPAN_COMPOSING);
                        int style = Typeface.NORMAL;
                        int fontStyle = charArrayAttributes[attributeIndex].getForegroundFontStyle();
                        // Font style bits are 1 underline, 2 italic, 4 bold and 8 strikethrough.
                        // Bold is added by incrementing, which relies on BOLD being NORMAL + 1 and
                        // BOLD_ITALIC being ITALIC + 1.
                        if ((fontStyle & 2) == 2) {
                            style = Typeface.ITALIC;
                        }
                        if ((fontStyle & 4) == 4) {
                            style++;
                        }
                        spannableString.setSpan(new StyleSpan(style), i, end, Spanned.SPAN_COMPOSING);
                        Object underlineSpan = null;
                        Object strikethroughSpan = (charArrayAttributes[attributeIndex].getForegroundFontStyle() & 8) == 8 ? new StrikethroughSpan() : null;
                        spannableString.setSpan(strikethroughSpan, i, end, Spanned.SPAN_COMPOSING);
                        if ((charArrayAttributes[attributeIndex].getForegroundFontStyle() & 1) == 1) {
                            underlineSpan = new UnderlineSpan();
                        }
                        spannableString.setSpan(underlineSpan, i, end, Spanned.SPAN_COMPOSING);
                        spannableString.setSpan(ColorSpans.getRGBColorSpan(charArrayAttributes[attributeIndex].getBackgoundDisplayMode(), charArrayAttributes[attributeIndex].getBackgoundColor(), charArrayAttributes[attributeIndex].getBackgoundTransparencyLevel()), i, end, Spanned.SPAN_COMPOSING);
                        attributeIndex++;
                    }
                }
                // The monospace face, 1.3 horizontal stretch and zero shadow apply to the whole
                // view, after the per-character spans are built.
                textView.setTypeface(Typeface.MONOSPACE);
                textView.setTextScaleX(1.3f);
                textView.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
                textView.setText(spannableString);
                return;
            }
            textView.setText(null);
        }
    }

    /**
     * Returns null only for a null subtitle.
     */
    protected static SubtitleOutput buildOutput(VOSubtitle voSubtitle) {
        SubtitleOutput subtitleOutput = null;
        if (voSubtitle != null) {
            String text;
            switch (voSubtitle.getType()) {
                case 3:
                    subtitleOutput = new SubtitleOutput();
                    subtitleOutput.html = voSubtitle.getTextHtml();
                    subtitleOutput.html = "<div class ='text-sub text-webvtt'>" + subtitleOutput.html + "</div>";
                    VOSubtitleSettingsAttributes settingsAttributes = voSubtitle.getSettingsAttributes();
                    text = "";
                    // Width is the cue size unless position plus size passes 100; it is then
                    // clamped to the remaining space, so position 30 and size 80 give width 70%.
                    if (settingsAttributes.getSize() == 100 || settingsAttributes.getPosition() + settingsAttributes.getSize() <= 100) {
                        text = text + "width: " + settingsAttributes.getSize() + "%; ";
                    } else {
                        text = text + "width: " + (100 - settingsAttributes.getPosition()) + "%; ";
                    }
                    if (settingsAttributes.getSize() < 100) {
                        text = text + "left: " + settingsAttributes.getPosition() + "%; ";
                    }
                    if (!settingsAttributes.getSnapToLine()) {
                        text = settingsAttributes.getLine() >= 50 ? text + "bottom: " + (100 - settingsAttributes.getLine()) + "%; " : text + "top: " + settingsAttributes.getLine() + "%; bottom: auto; ";
                    } else {
                        text = text + "top: auto; bottom: 0px; ";
                    }
                    // Alignment types 0 and 3 align left and types 2 and 4 align right. Type 1 or
                    // any other value adds no alignment rule.
                    switch (settingsAttributes.getAlignType()) {
                        case 0:
                        case 3:
                            text = text + "text-align: left; ";
                            text = text + "justify-content: flex-start";
                            break;
                        case 1:
                            break;
                        case 2:
                        case 4:
                            text = text + "text-align: right; ";
                            text = text + "justify-content: flex-end";
                            break;
                        default:
                            break;
                    }
                    subtitleOutput.cssStyle = text;
                    break;
                case 4:
                    subtitleOutput = buildImageOutput(voSubtitle);
                    break;
                case 6:
                    // TTML cues holding an smpte:image element are rendered as images, and the
                    // rest pass their raw text through as HTML.
                    if (!voSubtitle.getText().contains("<smpte:image")) {
                        subtitleOutput = new SubtitleOutput();
                        subtitleOutput.html = voSubtitle.getText();
                        subtitleOutput.cssStyle = "";
                        subtitleOutput.cssClass = "text-sub text-ttml";
                        break;
                    }
                    subtitleOutput = buildImageOutput(voSubtitle);
                    break;
                default:
                    // Type 2 and any unlisted type end up here, as text centred across the full
                    // width at the bottom.
                    subtitleOutput = new SubtitleOutput();
                    subtitleOutput.html = voSubtitle.getTextHtml();
                    subtitleOutput.cssStyle = "text-align:center;top:auto;bottom:0px;width:100%;";
                    subtitleOutput.cssClass = "text-sub text-srt";
                    break;
            }
        }
        return subtitleOutput;
    }

    private static SubtitleOutput buildImageOutput(VOSubtitle voSubtitle) {
        SubtitleOutput subtitleOutput = new SubtitleOutput();
        subtitleOutput.html = "";
        subtitleOutput.cssStyle = "";
        subtitleOutput.cssClass = "";
        // The payload starts after the first '>' that follows the first "ase64", a match for both
        // "base64" and "Base64", and ends before the next '<'. If either marker is missing, all
        // three fields stay empty.
        int index = voSubtitle.getText().indexOf("ase64");
        if (index != -1) {
            String base64Part = voSubtitle.getText().substring(index);
            index = base64Part.indexOf(">");
            if (index != -1) {
                subtitleOutput.html = "<div><span style=\"vertical-align:bottom; display:inline-block; height: 100%;\"></span><img class=\"text-png\" src=\"data:image/png;base64," + base64Part.substring(index + 1).split("<")[0] + "\"></div>";
                ImageRegion imageRegion = new ImageRegion();
                Matcher matcher = extentPattern.matcher(voSubtitle.getText());
                if (matcher.find()) {
                    imageRegion.width = matcher.group(1);
                    imageRegion.height = matcher.group(3);
                }
                matcher = originPattern.matcher(voSubtitle.getText());
                if (matcher.find()) {
                    imageRegion.left = matcher.group(1);
                    imageRegion.top = matcher.group(3);
                }
                // When neither pattern matched, the image is anchored at the bottom. If only one
                // matched, the other pair is written as -1.
                if (imageRegion.top == "-1" && imageRegion.left == "-1" && imageRegion.width == "-1" && imageRegion.height == "-1") {
                    subtitleOutput.cssStyle = "top: auto; bottom: 0px";
                } else {
                    subtitleOutput.cssStyle = "top: " + imageRegion.top + "; left: " + imageRegion.left + "; width: " + imageRegion.width + "; height: " + imageRegion.height;
                }
                subtitleOutput.cssClass = "img-smpte";
            }
        }
        return subtitleOutput;
    }
}
