/*
 * Robolectric tests of playback: a row click opening the player, the restart after an expired
 * stream cookie, an HDMI display stopping playback, rows that lead to the info screen or to a
 * refusal from the service, an unreachable stream and the audio-only background. Each test starts
 * a ReplacementServer, usually logs in with one of its accounts, loads the channel list and clicks
 * a row through clickRow; the media player is reached through the app and polled with waitUntil.
 * Where the asserted effect is posted to the main looper, tests advance it by hand with idle or
 * idleFor, while waitForNoThread waits for a named worker without running the looper so that
 * events it posted stay queued.
 */
package com.ralvelor.sky.skysportstv.activities;

import static com.ralvelor.sky.skysportstv.activities.TestSupport.app;
import static com.ralvelor.sky.skysportstv.activities.TestSupport.loadChannels;
import static com.ralvelor.sky.skysportstv.activities.TestSupport.logIn;
import static com.ralvelor.sky.skysportstv.activities.TestSupport.startServer;
import static com.ralvelor.sky.skysportstv.activities.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.ralvelor.sky.skysportstv.backend.ReplacementServer;
import com.ralvelor.sky.skysportstv.google.R;
import com.ralvelor.sky.skysportstv.model.Channel;
import com.ralvelor.sky.skysportstv.model.Programme;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

/** From a channel row to the player, a refused channel and an unreachable stream. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Every test assigns it, which tearDown relies on.
     */
    private ReplacementServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /** Clicks a row of the channel list and returns the screen it opened. */
    private static IntentForResult clickRow(final ChannelListActivity channels, int position) throws InterruptedException {
        // A fresh view for the position is built from the adapter and its row clicked; the start
        // recorded for it is then consumed and returned.
        ListView list = (ListView) channels.findViewById(R.id.channel_list);
        list.getAdapter().getView(position, null, list).findViewById(R.id.channel_row).performClick();
        waitUntil("next screen", () -> shadowOf(channels).peekNextStartedActivityForResult() != null);
        return shadowOf(channels).getNextStartedActivityForResult();
    }

    /** Waits, without running the main looper, until no thread of that name is alive. */
    private static void waitForNoThread(String name) throws InterruptedException {
        // Gives up after 20 s, polling every 10 ms.
        long deadline = System.currentTimeMillis() + 20000;
        // Scans every live thread of the process by name.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(name))) {
            assertTrue("thread " + name + " still running", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Calls toString on the message, so a dialog without one throws instead of returning null.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void rowClickOpensThePlayerAndPlays() throws Exception {
        server = startServer();
        logIn(server, "packs@example.com", "packs-pass");
        ChannelListActivity channels = loadChannels();

        IntentForResult player = clickRow(channels, 0);
        assertEquals(VideoPlayerActivity.class.getName(), player.intent.getComponent().getClassName());
        // Request code 3 opens the player.
        assertEquals(3, player.requestCode);
        assertEquals(101, player.intent.getIntExtra("channelId", -1));
        VideoPlayerActivity screen = Robolectric.buildActivity(VideoPlayerActivity.class, player.intent).setup().get();
        waitUntil("playing", () -> app().getMediaPlayer().isPlaying());
        // The stream URL for channel 101 carries a token query.
        assertTrue(app().getMediaPlayer().getDataSource().startsWith(server.baseUrl() + "live/101.m3u8?token="));
        // a video stream: no audio-only background
        assertNull(screen.findViewById(R.id.lv_video_surface).getBackground());

        // the stream's cookie expires: the live reload is refused, the restart button sets the channel up again
        String source = app().getMediaPlayer().getDataSource();
        // Rewrites the expires value in the data source to one second in the past, so its cookie
        // counts as expired.
        app().getMediaPlayer().setDataSource(source.replaceFirst("expires=\\d+", "expires=" + (System.currentTimeMillis() - 1000)));
        // Advances the main looper six seconds so the timed live reload runs and meets the expired
        // cookie.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        final View restart = screen.findViewById(R.id.play_btn);
        waitUntil("restart button", () -> restart.getVisibility() == View.VISIBLE);
        assertFalse(app().getMediaPlayer().isPlaying());
        restart.performClick();
        waitUntil("playing again", () -> app().getMediaPlayer().isPlaying());
        // The restart set the channel up again with a cookie that is not expired.
        assertFalse(app().getMediaPlayer().sstv_isAnyCookieExpired());

        // an HDMI display plugged in stops playback (dialog 19)
        app().sendStickyBroadcast(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app().getMediaPlayer().isPlaying());
        assertEquals(screen.getString(R.string.hdmi_content), latestDialogMessage());
    }

    @Test
    public void loggedOutOrNotEntitledGoesToInfoAndServerRefusalShowsError() throws Exception {
        server = startServer();
        final ChannelListActivity channels = loadChannels();
        IntentForResult info = clickRow(channels, 0);
        assertEquals(InfoActivity.class.getName(), info.intent.getComponent().getClassName());
        // Logged out, the first row leads to the info screen with request code 5.
        assertEquals(5, info.requestCode);

        // logging in refilters the rows: pack1 holds 101 and 102, not 103
        logIn(server, "packs@example.com", "packs-pass");
        assertTrue(BaseActivity.channelArray.get(1).isAllowedForStreaming());
        assertFalse(BaseActivity.channelArray.get(2).isAllowedForStreaming());
        // A row the account cannot stream still opens the info screen.
        assertEquals(5, clickRow(channels, 2).requestCode);

        // the service refuses a channel the account is not entitled to
        Channel cricket = BaseActivity.channelArray.get(2);
        // Forced allowed so the app asks the service, which refuses the account with 403.
        cricket.setAllowedForStreaming(true);
        channels.startChannel(cricket, false);
        final String refused = channels.getString(R.string.base_channel_setup_failed, 403);
        waitUntil("refusal dialog", () -> refused.equals(latestDialogMessage()));
        assertEquals(channels.getString(R.string.base_channel_setup_failed_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The refusal starts no player.
        assertEquals(null, shadowOf(channels).peekNextStartedActivityForResult());

        // refused from the programme list: the live row's watch button comes back
        final AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        final List<Programme> listed = BaseActivity.programmeListings.get(103);
        ProgrammeListActivity listings = Robolectric.buildActivity(ProgrammeListActivity.class, new Intent().putExtra("position", 2)).setup().get();
        // The new screen replaces channel 103's list object; waiting for that ensures the rows
        // below come from the update.
        waitUntil("listing update", () -> BaseActivity.programmeListings.get(103) != listed);
        ListView rows = (ListView) listings.findViewById(R.id.programme_list);
        ((Programme) rows.getAdapter().getItem(0)).getChannel().setAllowedForStreaming(true);
        View watch = rows.getChildAt(0).findViewById(R.id.watch_live);
        watch.performClick();
        // The watch button is disabled while the request is pending.
        assertFalse(watch.isEnabled());
        waitUntil("second refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != refusal && refused.equals(latestDialogMessage()));
        // The refusal re-enables the button.
        assertTrue(watch.isEnabled());
    }

    @Test
    public void unreachableStreamShowsTheNetworkError() throws Exception {
        server = startServer();
        logIn(server, "packs@example.com", "packs-pass");
        IntentForResult player = clickRow(loadChannels(), 1);
        // Stopped after the row click but before the player is set up, so fetching the stream
        // fails.
        server.stop();
        final VideoPlayerActivity screen = Robolectric.buildActivity(VideoPlayerActivity.class, player.intent).setup().get();
        final String networkFail = screen.getString(R.string.network_fail_content);
        waitUntil("network error dialog", () -> networkFail.equals(latestDialogMessage()));
        assertFalse(app().getMediaPlayer().isPlaying());
    }

    /** The audio-only channel shows its background; an HDMI display plugged while a prepare's events wait: nothing plays. */
    @Test
    public void audioOnlyChannelAndHdmiWhilePreparing() throws Exception {
        server = startServer();
        logIn(server, "mobile-ok@example.com", "mobile-ok-pass");
        // Row 2 is the channel that account streams as audio only.
        IntentForResult player = clickRow(loadChannels(), 2);
        VideoPlayerActivity screen = Robolectric.buildActivity(VideoPlayerActivity.class, player.intent).setup().get();
        waitUntil("playing", () -> app().getMediaPlayer().isPlaying());
        assertEquals(R.drawable.bg_audio_only,
                shadowOf(screen.findViewById(R.id.lv_video_surface).getBackground()).getCreatedFromResId());

        // plugged, unplugged: a new prepare; plugged again once its worker has queued its events
        screen.onHDMIOutStateChanged(1);
        screen.onHDMIOutStateChanged(0);
        // Waits for the prepare worker so its events are queued on the main looper before the
        // second plug.
        waitForNoThread("VOPlayer#prepare");
        screen.onHDMIOutStateChanged(1);
        // Running the queued prepare events after the plug must not start playback.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app().getMediaPlayer().isPlaying());
        assertEquals(screen.getString(R.string.hdmi_content), latestDialogMessage());
    }
}
