package com.telvanex.voplayer;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Letterbox offsets of the engine's video views: a 1280x720 view showing 4:3 and 2.4:1 sources
 * fitted (mode 0) and cropped (mode 2).
 */
@RunWith(RobolectricTestRunner.class)
public class LetterboxTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void surfaceViewFitsAndCrops() {
        MediaCodecSurfaceView view = new MediaCodecSurfaceView(context, null);
        // the layout asked before the view knew its size is applied once it does
        view.updateLayout(0, 640, 480);
        view.setVideoSize(1280, 720);
        assertOffsets(view.getLetterboxLeft(), view.getLetterboxTop(), view.getLetterboxRight(), view.getLetterboxBottom(),
                160, 0, 160, 0);

        view.updateLayout(2, 640, 480);
        assertOffsets(view.getLetterboxLeft(), view.getLetterboxTop(), view.getLetterboxRight(), view.getLetterboxBottom(),
                0, -120, 0, -120);

        // a negative mode keeps the current one (crop); a wide source is cut at the sides
        view.updateLayout(-1, 1920, 800);
        assertOffsets(view.getLetterboxLeft(), view.getLetterboxTop(), view.getLetterboxRight(), view.getLetterboxBottom(),
                -224, 0, -224, 0);

        view.updateLayout(1, 1920, 800);
        assertOffsets(view.getLetterboxLeft(), view.getLetterboxTop(), view.getLetterboxRight(), view.getLetterboxBottom(),
                0, 0, 0, 0);
    }

    @Test
    public void textureViewPadsTheVideoArea() {
        MediaCodecTextureView view = new MediaCodecTextureView(context);
        view.setVideoSize(1280, 720);
        view.updateLayout(0, 1920, 800);
        // 1280 * 800 / 1920 = 533 lines of picture, (720 - 533) / 2 above and below
        assertOffsets(view.getLetterboxLeft(), view.getLetterboxTop(), view.getLetterboxRight(), view.getLetterboxBottom(),
                0, 93, 0, 93);
        assertOffsets(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom(),
                0, 93, 0, 93);

        // a 0.75 pixel aspect squeezes 640x480 to a 480x480 picture
        view.setScale(0.75f);
        view.updateLayout(0, 640, 480);
        assertOffsets(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom(),
                280, 0, 280, 0);
    }

    private static void assertOffsets(int left, int top, int right, int bottom, int... expected) {
        assertEquals("left", expected[0], left);
        assertEquals("top", expected[1], top);
        assertEquals("right", expected[2], right);
        assertEquals("bottom", expected[3], bottom);
    }
}
