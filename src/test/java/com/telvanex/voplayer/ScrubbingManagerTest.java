/*
 * Tests ScrubbingManager against sprite sheets and WebVTT thumbnail tracks from ReplacementServer,
 * plus a JDK HttpServer that can hold responses open. Each test follows the same order. It calls
 * configure, waits for the manager's VTT loader thread to finish, reports buffering 100 through
 * onBufferingUpdate, and polls getState until COMPLETE. A frame from getFrame(time) is then
 * matched by its centre pixel against tileColour, which downloads the same sheet page again and
 * reads that tile's centre.
 */
package com.telvanex.voplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralvelor.sky.skysportstv.backend.ReplacementServer;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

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
    /**
     * A 4 by 2 grid of 64x36 tiles, so 8 tiles to a page. tileColour uses the same numbers to
     * locate a tile.
     */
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
        // A 2000 ms interval over 24000 ms gives 12 cues. That is more than the 8 tiles of one
        // page, so the track spans two sheets.
        scrubbing.configure(server.baseUrl() + "scrub/thumbs.vtt?" + GRID + "&interval=2000&duration=24000", null);
        // Waits until the track has been read before buffering is reported, matching the engine's
        // order.
        waitForThumbnailTrack();
        scrubbing.onBufferingUpdate(engine, 100);
        waitFor(scrubbing, ScrubbingManager.ScrubbingState.COMPLETE);

        // 5000 ms rounds to the cue at 6000 ms: page 0, tile 3 (column 3, row 0)
        Bitmap frame = scrubbing.getFrame(5000);
        assertEquals(64, frame.getWidth());
        assertEquals(36, frame.getHeight());
        assertEquals(tileColour(0, 3), frame.getPixel(32, 18));
        // The manager keeps the cue time of the frame it last returned. Here that is 6000 rather
        // than the 5000 asked for.
        assertEquals(6000, scrubbing.consumeLastTime());
        // the 10th cue (18000 ms) is on the second sheet: page 1, tile 1
        assertEquals(tileColour(1, 1), scrubbing.getFrame(18000).getPixel(32, 18));

        // After reset the state is back to INIT, and frames are gone until the manager is
        // configured again.
        scrubbing.reset();
        assertEquals(ScrubbingManager.ScrubbingState.INIT, scrubbing.getState());
        assertNull(scrubbing.getFrame(5000));
    }

    /** Cues of 2 s and 3 s, each on its own sheet. */
    private static final String MIXED = "WEBVTT\n\n00:00:00.000 --> 00:00:02.000\nsheet0#xywh=0,0,64,36\n\n"
            + "00:00:02.000 --> 00:00:05.000\nsheet1#xywh=0,0,64,36\n\n00:00:05.000 --> 00:00:07.000\nsheet2#xywh=0,0,64,36\n";

    @Test
    public void resetWhileATrackOrItsSheetsStillLoad() throws Exception {
        // a thumbnail server that holds the slow track after its first line, and each sheet, until released
        CountDownLatch trackSent = new CountDownLatch(1);
        CountDownLatch trackRelease = new CountDownLatch(1);
        CountDownLatch sheetRelease = new CountDownLatch(1);
        // Handler threads add to this list concurrently, so it is synchronized.
        List<String> sheets = Collections.synchronizedList(new ArrayList<String>());
        // A cached pool lets a handler blocked on a latch leave other requests served.
        ExecutorService handlers = Executors.newCachedThreadPool();
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // base URL.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.setExecutor(handlers);
        slow.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.equals("/slow.vtt")) {
                    // A length of 0 makes the body chunked with no fixed size, so the track can
                    // stay open after its first line.
                    exchange.sendResponseHeaders(200, 0);
                    exchange.getResponseBody().write("WEBVTT\n".getBytes(StandardCharsets.UTF_8));
                    exchange.getResponseBody().flush();
                    trackSent.countDown();
                    trackRelease.await();
                } else if (path.equals("/mixed.vtt")) {
                    // MIXED is ASCII, so its character count equals its UTF-8 byte count.
                    exchange.sendResponseHeaders(200, MIXED.length());
                    exchange.getResponseBody().write(MIXED.getBytes(StandardCharsets.UTF_8));
                } else {
                    sheets.add(path);
                    sheetRelease.await();
                    // -1 sends no body at all.
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (InterruptedException e) {
            }
            exchange.close();
        });
        slow.start();
        String base = "http://127.0.0.1:" + slow.getAddress().getPort() + "/";
        VOPlayer engine = new VOPlayer(context);
        ScrubbingManager scrubbing = new ScrubbingManager(engine);
        try {
            // reset() does not wait for a track still downloading
            scrubbing.configure(base + "slow.vtt", null);
            trackSent.await(10, TimeUnit.SECONDS);
            Thread.sleep(300);
            // Reset runs in its own thread and is joined for at most 2 s, so a reset that blocks
            // on the download fails the assertion instead of hanging the test.
            Thread resetter = new Thread(scrubbing::reset);
            resetter.start();
            resetter.join(2000);
            assertFalse(resetter.isAlive());
            trackRelease.countDown();
            waitForThumbnailTrack();

            // another track; reset() while its first sheet loads and the others wait in the queue
            scrubbing.configure(base + "mixed.vtt", null);
            waitForThumbnailTrack();
            // Threads started from engineThread inherit this group by default. activeCount
            // therefore counts the sheet loaders that onBufferingUpdate starts.
            ThreadGroup loaders = new ThreadGroup("loaders");
            Thread engineThread = new Thread(loaders, () -> scrubbing.onBufferingUpdate(engine, 100));
            engineThread.start();
            engineThread.join();
            long deadline = System.currentTimeMillis() + 5000;
            while (sheets.isEmpty() && System.currentTimeMillis() < deadline)
                Thread.sleep(20);
            // Called once the first sheet request has reached the server and is being held.
            scrubbing.reset();
            assertNull(scrubbing.getFrame(3000));
            sheetRelease.countDown();
            // the waiting sheets are never asked for, and the loader threads end
            while (loaders.activeCount() > 0 && System.currentTimeMillis() < deadline + 5000)
                Thread.sleep(20);
            assertEquals(0, loaders.activeCount());
            // Only the first sheet was requested. The two queued sheets were dropped by reset.
            assertEquals(Arrays.asList("/sheet0"), sheets);
        } finally {
            trackRelease.countDown();
            sheetRelease.countDown();
            slow.stop(0);
            handlers.shutdownNow();
        }
    }

    @Test
    public void serverSpritePagesCoverTheDurationAndFollowTheAspectRatio() throws Exception {
        VOPlayer engine = new VOPlayer(context) {
            @Override
            public int getDurationMs() {
                // 40000 / 2500 = 16 tiles: pages 0 and 1 hold 8 each, and the time 40000 falls on
                // tile 16, page 2 tile 0.
                return 40000; // two pages of 8 tiles every 2500 ms, then an extra page
            }

            @Override
            public float getAspectRatio() {
                return 2.0f;
            }
        };
        ScrubbingManager scrubbing = new ScrubbingManager(engine);
        // Before configure there is nothing to show, so the result is null.
        assertNull(scrubbing.getFrame(0));
        // The same 4 by 2 grid as GRID, with 2500 ms between tiles.
        scrubbing.configure(server.baseUrl() + "scrub/sprite.png?" + GRID, new VOPlayer.ScrubbingSpriteInfo(4, 2, 2500));
        scrubbing.onBufferingUpdate(engine, 100);
        waitFor(scrubbing, ScrubbingManager.ScrubbingState.COMPLETE);

        // 23700 ms snaps to 22500: tile 9, i.e. page 1, tile 1; a 2:1 video halves the height
        Bitmap frame = scrubbing.getFrame(23700);
        assertEquals(64, frame.getWidth());
        assertEquals(18, frame.getHeight());
        // (32, 9) is the centre of the 64x18 frame.
        assertEquals(tileColour(1, 1), frame.getPixel(32, 9));
        assertEquals(tileColour(2, 0), scrubbing.getFrame(40000).getPixel(32, 9));
        // Neighbouring tiles must differ in colour, or the pixel comparisons above would prove
        // nothing.
        assertNotEquals(tileColour(1, 1), tileColour(1, 2));
    }

    /** Centre pixel of tile k of sprite page p, decoded from the sheet the server serves. */
    private int tileColour(int page, int k) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + "scrub/sprite.png?" + GRID + "&page=" + page).openStream()) {
            Bitmap sheet = BitmapFactory.decodeStream(in);
            // Tile k sits at column k % 4 and row k / 4. For k = 1 the centre is (96, 18), and for
            // k = 3 it is (224, 18).
            return sheet.getPixel((k % 4) * 64 + 32, (k / 4) * 36 + 18);
        }
    }

    /** The engine reports buffering long after the thumbnail track was read: wait for that read. */
    private static void waitForThumbnailTrack() throws InterruptedException {
        // Joins every thread whose class name ends with the loader's name, up to 10 s each. If
        // none is running, it returns at once.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().endsWith("ScrubbingManager$VttLoaderThread"))
                t.join(10000);
    }

    private static void waitFor(ScrubbingManager scrubbing, ScrubbingManager.ScrubbingState wanted) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        ScrubbingManager.ScrubbingState state;
        do {
            Thread.sleep(20);
            // Reads the state while holding the manager's monitor.
            synchronized (scrubbing) {
                state = scrubbing.getState();
            }
        } while (state != wanted && System.currentTimeMillis() < deadline);
        // After the 10 s deadline this reports the last state seen.
        assertEquals(wanted, state);
    }
}
