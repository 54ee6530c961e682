package com.telvanex.voplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralvelor.sky.skysportstv.backend.ReplacementServer;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Scrubbing thumbnails from sprite sheets served on 127.0.0.1; the test plays the engine, which
 * configures the manager when the stream opens and reports buffering 100 once it is buffered.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrubbingManagerTest {
    private static final String GRID = "cols=4&lines=2&tile=64x36";

    private ReplacementServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start(0);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void webVttCuePointsAtItsTile() throws Exception {
        VOPlayer engine = new VOPlayer(context);
        ScrubbingManager scrubbing = new ScrubbingManager(engine);
        scrubbing.configure(server.baseUrl() + "scrub/thumbs.vtt?" + GRID + "&interval=2000&duration=24000", null);
        waitForThumbnailTrack();
        scrubbing.onBufferingUpdate(engine, 100);
        waitFor(scrubbing, ScrubbingManager.ScrubbingState.COMPLETE);

        // 5000 ms rounds to the cue at 6000 ms: page 0, tile 3 (column 3, row 0)
        Bitmap frame = scrubbing.getFrame(5000);
        assertEquals(64, frame.getWidth());
        assertEquals(36, frame.getHeight());
        assertEquals(tileColour(0, 3), frame.getPixel(32, 18));
        assertEquals(6000, scrubbing.consumeLastTime());
        // the 10th cue (18000 ms) is on the second sheet: page 1, tile 1
        assertEquals(tileColour(1, 1), scrubbing.getFrame(18000).getPixel(32, 18));

        scrubbing.reset();
        assertEquals(ScrubbingManager.ScrubbingState.INIT, scrubbing.getState());
    }

    @Test
    public void serverSpritePagesCoverTheDurationAndFollowTheAspectRatio() throws Exception {
        VOPlayer engine = new VOPlayer(context) {
            @Override
            public int getDurationMs() {
                return 40000; // two pages of 8 tiles every 2500 ms, then an extra page
            }

            @Override
            public float getAspectRatio() {
                return 2.0f;
            }
        };
        ScrubbingManager scrubbing = new ScrubbingManager(engine);
        assertNull(scrubbing.getFrame(0));
        scrubbing.configure(server.baseUrl() + "scrub/sprite.png?" + GRID, new VOPlayer.ScrubbingSpriteInfo(4, 2, 2500));
        scrubbing.onBufferingUpdate(engine, 100);
        waitFor(scrubbing, ScrubbingManager.ScrubbingState.COMPLETE);

        // 23700 ms snaps to 22500: tile 9, i.e. page 1, tile 1; a 2:1 video halves the height
        Bitmap frame = scrubbing.getFrame(23700);
        assertEquals(64, frame.getWidth());
        assertEquals(18, frame.getHeight());
        assertEquals(tileColour(1, 1), frame.getPixel(32, 9));
        assertEquals(tileColour(2, 0), scrubbing.getFrame(40000).getPixel(32, 9));
        assertNotEquals(tileColour(1, 1), tileColour(1, 2));
    }

    /** Centre pixel of tile k of sprite page p, decoded from the sheet the server serves. */
    private int tileColour(int page, int k) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + "scrub/sprite.png?" + GRID + "&page=" + page).openStream()) {
            Bitmap sheet = BitmapFactory.decodeStream(in);
            return sheet.getPixel((k % 4) * 64 + 32, (k / 4) * 36 + 18);
        }
    }

    /** The engine reports buffering long after the thumbnail track was read: wait for that read. */
    private static void waitForThumbnailTrack() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().endsWith("ScrubbingManager$VttLoaderThread"))
                t.join(10000);
    }

    private static void waitFor(ScrubbingManager scrubbing, ScrubbingManager.ScrubbingState wanted) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        ScrubbingManager.ScrubbingState state;
        do {
            Thread.sleep(20);
            synchronized (scrubbing) {
                state = scrubbing.getState();
            }
        } while (state != wanted && System.currentTimeMillis() < deadline);
        assertEquals(wanted, state);
    }
}
