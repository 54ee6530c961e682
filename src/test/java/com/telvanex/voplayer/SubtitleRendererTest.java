/*
 * Feeds VOSubtitle objects to SubtitleRenderer in two ways. For kind 2, render places
 * per-character spans, a typeface and a text scale on a TextView. For kinds 3, 6 and 1,
 * buildOutput is checked for the HTML, CSS style and CSS class it produces.
 */
package com.telvanex.voplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Subtitles the engine's parsers hand over, rendered as spans (CEA-708) and as HTML. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleRendererTest {

    @Test
    public void cea708CharactersGetTheirOwnSpans() {
        // Attributes are used in order for each character except the line break, so "AB\nC" takes
        // all three.
        VOSubtitleCharAttributes[] attributes = {
            // red, solid, italic + underline, on black shown with transparency 55
            new VOSubtitleCharAttributes(0xFF0000, (byte) 1, 2 | 1, 0x000000, (byte) 1, (char) 55),
            // green, solid, bold, background hidden
            new VOSubtitleCharAttributes(0x00FF00, (byte) 1, 4, 0x000000, (byte) 0, (char) 0),
            // blue, translucent, strikethrough
            new VOSubtitleCharAttributes(0x0000FF, (byte) 2, 8, 0xFFFFFF, (byte) 1, (char) 300) };
        TextView view = new TextView(RuntimeEnvironment.getApplication());

        SubtitleRenderer.render(new VOSubtitle((byte) 2, null, "AB\nC", null, attributes, null), view);

        Spanned text = (Spanned) view.getText();
        assertEquals("AB\nC", text.toString());
        // The solid red 0xFF0000 gains full alpha.
        assertEquals(0xFFFF0000, text.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(Typeface.ITALIC, text.getSpans(0, 1, StyleSpan.class)[0].getStyle());
        assertEquals(1, text.getSpans(0, 1, UnderlineSpan.class).length);
        // Transparency 55 gives background alpha 255 - 55 = 200, which is 0xC8.
        assertEquals(0xC8000000, text.getSpans(0, 1, BackgroundColorSpan.class)[0].getBackgroundColor());
        assertEquals(Typeface.BOLD, text.getSpans(1, 2, StyleSpan.class)[0].getStyle());
        assertEquals(0, text.getSpans(1, 2, UnderlineSpan.class).length);
        // A hidden background gets alpha 0.
        assertEquals(0x00000000, text.getSpans(1, 2, BackgroundColorSpan.class)[0].getBackgroundColor());
        // the line break takes no attribute: "C" gets the third one
        assertEquals(0, text.getSpans(2, 3, ForegroundColorSpan.class).length);
        // Translucent text gets alpha 0x80.
        assertEquals(0x800000FF, text.getSpans(3, 4, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(1, text.getSpans(3, 4, StrikethroughSpan.class).length);
        // Transparency 300 is beyond 255 and yields alpha 0.
        assertEquals(0x00FFFFFF, text.getSpans(3, 4, BackgroundColorSpan.class)[0].getBackgroundColor());
        // Text of this kind is set in a monospace face and widened by a 1.3 horizontal scale.
        assertEquals(Typeface.MONOSPACE, view.getTypeface());
        assertEquals(1.3f, view.getTextScaleX(), 0.001f);

        // a subtitle of another kind clears the view
        SubtitleRenderer.render(new VOSubtitle((byte) 3, null, "x", "x", null, null), view);
        assertEquals("", view.getText().toString());
    }

    @Test
    public void webVttAndTtmlImageBecomeHtmlAndCss() {
        VOSubtitle cue = new VOSubtitle((byte) 3, null, null, "<b>Goal!</b>", null,
                new VOSubtitleSettingsAttributes(30, 80, 20, false, (byte) 4));
        SubtitleRenderer.SubtitleOutput out = SubtitleRenderer.buildOutput(cue);
        // The cue text is placed unchanged inside the div.
        assertEquals("<div class ='text-sub text-webvtt'><b>Goal!</b></div>", out.html);
        // position 30 + size 80 overflows: the width is what is left
        assertEquals("width: 70%; left: 30%; top: 20%; bottom: auto; text-align: right; justify-content: flex-end",
                out.cssStyle);

        cue = new VOSubtitle((byte) 3, null, null, "Full", null, new VOSubtitleSettingsAttributes(0, 100, 90, true, (byte) 1));
        // The settings (0, 100, 90, true, 1) give a full-width box anchored with bottom: 0px, with
        // no left offset or alignment.
        assertEquals("width: 100%; top: auto; bottom: 0px; ", SubtitleRenderer.buildOutput(cue).cssStyle);

        VOSubtitle image = new VOSubtitle((byte) 6,
                "<div tts:origin=\"10% 75%\" tts:extent=\"80% 20%\"><smpte:image imagetype=\"PNG\" encoding=\"Base64\">iVBORw0=</smpte:image></div>",
                null, null, null, null);
        out = SubtitleRenderer.buildOutput(image);
        // The Base64 payload is copied into a PNG data URI, taking the type from imagetype.
        assertTrue(out.html, out.html.contains("src=\"data:image/png;base64,iVBORw0=\""));
        // The origin "10% 75%" gives left and top, and the extent "80% 20%" gives width and
        // height.
        assertEquals("top: 75%; left: 10%; width: 80%; height: 20%", out.cssStyle);
        assertEquals("img-smpte", out.cssClass);

        VOSubtitle srt = new VOSubtitle((byte) 1, null, null, "Kick-off", null, null);
        // Kind 1 takes the srt text class.
        assertEquals("text-sub text-srt", SubtitleRenderer.buildOutput(srt).cssClass);
    }
}
