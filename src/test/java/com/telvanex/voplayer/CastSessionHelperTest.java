/*
 * Drives CastSessionHelper against the Cast framework under Robolectric, with LocalPlayer standing
 * in for the local engine so the test can see what the helper hands back to it. Each test starts a
 * session through the shared SessionManager, gives the helper a content URL, calls play, and then
 * reads the receiver's RemoteMediaClient status to check the loaded content, the active track ids
 * and the position. Connection, playback and track state are read through static methods, so they
 * are shared by every helper instance. For that reason each test detaches its helper with
 * setCastContext(null) in a finally block.
 */
package com.telvanex.voplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.telvanex.drm.impl.DrmAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A cast session with the in-memory receiver, the test playing the engine's player. */
@RunWith(RobolectricTestRunner.class)
public class CastSessionHelperTest {
    /**
     * The token query is part of the content id, and the receiver is expected to report that id
     * unchanged.
     */
    private static final String STREAM = "http://stream.test/live/101.m3u8?token=t";

    /** The local player, recording what the helper asks of it. */
    private static final class LocalPlayer extends VOPlayer {
        /**
         * Counts prepareAsync calls. The test expects one when the session starts and a second
         * when it ends.
         */
        int restarts;
        String subtitleName;
        int subtitleType;
        String audioName;

        LocalPlayer(Context context) {
            super(context);
        }

        /**
         * The override does not call super, so no real preparation of the local engine runs; the
         * call is only counted.
         */
        @Override
        public void prepareAsync() {
            restarts++;
        }

        @Override
        public void setSubtitleTrack(String name, int type) {
            subtitleName = name;
            subtitleType = type;
        }

        @Override
        public void setAudioTrack(String name) {
            audioName = name;
        }
    }

    @Test
    public void loadSwitchTrackAndCarryItBack() {
        Context context = RuntimeEnvironment.getApplication();
        SessionManager device = CastContext.getSharedInstance(context).getSessionManager();
        LocalPlayer player = new LocalPlayer(context);
        CastSessionHelper helper = new CastSessionHelper(CastContext.getSharedInstance(context), player);
        try {
            // Starting the session is expected to connect the helper and make it prepare the local
            // player once.
            device.startSession();
            assertTrue(CastSessionHelper.isConnected());
            assertEquals(1, player.restarts);

            VOAudioTrack[] audio = {
                new VOAudioTrack("English", "en", "audio/mp4a-latm", true, true),
                new VOAudioTrack("Commentary", "en", "audio/mp4a-latm", false, false) };
            VOSubtitleTrack[] subtitles = {
                new VOSubtitleTrack("English CC", "en", 3, true, 1),
                new VOSubtitleTrack("Welsh", "cy", 6, false, 1) };
            helper.setContentUrl(STREAM);
            // Start 0, the audio and subtitle lists with the names to select, true for a live
            // stream, and the window {100, 1900}. The live load is expected to begin at 1900 - 100
            // = 1800 ms.
            helper.play(0, audio, "English", subtitles, "English CC", true, new int[] { 100, 1900 });

            RemoteMediaClient receiver = device.getCurrentCastSession().getRemoteMediaClient();
            assertEquals(STREAM, receiver.getMediaInfo().getContentId());
            assertTrue(CastSessionHelper.isPlaying());
            // audio ids first (1, 2), then subtitles (3, 4); a live load starts at the window length
            assertArrayEquals(new long[] { 1, 3 }, receiver.getMediaStatus().getActiveTrackIds());
            assertEquals(1800, receiver.getMediaStatus().getStreamPosition());

            // The test expects 0 for a subtitle name the helper knows and -1 for an audio name
            // absent from the list. Selecting Welsh moves the active ids from {1, 3} to {1, 4}.
            assertEquals(0, helper.getSubtitleTrackIndex("Welsh"));
            assertArrayEquals(new long[] { 1, 4 }, receiver.getMediaStatus().getActiveTrackIds());
            assertEquals(-1, helper.getAudioTrackIndex("French"));
            // The static list keeps each subtitle's type as given to play: Welsh keeps 6.
            VOSubtitleTrack[] remote = CastSessionHelper.getSubtitleTracks();
            assertEquals("Welsh", remote[1].getName());
            assertEquals(6, remote[1].getSubtitleType());

            // the same content again resumes the paused receiver instead of reloading it
            CastSessionHelper.pause();
            helper.play(0, audio, "English", subtitles, "English CC", true, new int[] { 100, 1900 });
            assertTrue(receiver.isPlaying());
            // The Welsh selection made after the first load is still active, so the receiver was
            // not reloaded with English CC.
            assertArrayEquals(new long[] { 1, 4 }, receiver.getMediaStatus().getActiveTrackIds());

            // Ending the session is expected to hand playback back. The local player is prepared a
            // second time and gets the subtitle and audio last selected on the receiver.
            device.endCurrentSession(true);
            assertFalse(CastSessionHelper.isConnected());
            assertEquals(2, player.restarts);
            assertEquals("Welsh", player.subtitleName);
            assertEquals(6, player.subtitleType);
            assertEquals("English", player.audioName);
            assertTrue(helper.wasPlaying());
        } finally {
            // Runs even when an assertion fails, so the helper's static state does not carry into
            // the next test.
            helper.setCastContext(null);
        }
    }

    @Test
    public void protectedStreamOverMediaAnotherSenderLoaded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SessionManager device = CastContext.getSharedInstance(context).getSessionManager();
        CastSessionHelper helper = new CastSessionHelper(CastContext.getSharedInstance(context), new LocalPlayer(context));
        try {
            device.startSession();
            RemoteMediaClient receiver = device.getCurrentCastSession().getRemoteMediaClient();
            // another sender's load of the stream, with no custom data
            receiver.load(new MediaInfo.Builder(STREAM).build(), new MediaLoadOptions.Builder().build());

            helper.setContentUrl(STREAM);
            // Although the receiver already holds the same content id, the DRM parameters are
            // expected to make the helper load again, so the licence URL and protection system
            // reach the receiver as custom data.
            helper.setDrmParameters("http://licence.test/wv", "widevine", DrmAgent.EDrmType.DRM_TYPE_WIDEVINE, null, null);
            // Start at 5000 ms with no tracks, not live and no window.
            helper.play(5000, null, null, null, null, false, null);
            assertEquals(STREAM, receiver.getMediaInfo().getContentId());
            assertEquals("http://licence.test/wv", receiver.getMediaInfo().getCustomData().getString("licenseUrl"));
            assertEquals("widevine", receiver.getMediaInfo().getCustomData().getString("protectionSystem"));
            // the same protected content resumes where it was
            CastSessionHelper.pause();
            helper.play(0, null, null, null, null, false, null);
            assertTrue(receiver.isPlaying());
            // The check is "at least 5000" because the position moves on once playback resumes.
            assertTrue(receiver.getMediaStatus().getStreamPosition() >= 5000);

            // another helper clears the shared session; the receiver's next status reaches this one
            new CastSessionHelper(CastContext.getSharedInstance(context), new LocalPlayer(context)).setCastContext(null);
            receiver.pause();
            assertFalse(CastSessionHelper.isConnected());
        } finally {
            helper.setCastContext(null);
            // Unlike the first test, the session ends here in finally, so an assertion failure
            // does not leave it open.
            device.endCurrentSession(true);
        }
    }

    @Test
    public void disablingTheOnlySubtitleClearsTheActiveSet() {
        Context context = RuntimeEnvironment.getApplication();
        SessionManager device = CastContext.getSharedInstance(context).getSessionManager();
        CastSessionHelper helper = new CastSessionHelper(CastContext.getSharedInstance(context), new LocalPlayer(context));
        try {
            device.startSession();
            helper.setContentUrl(STREAM);
            // With no audio tracks, the only subtitle takes id 1. The stream is not live, so the
            // receiver starts at the given 5000 ms.
            helper.play(5000, null, null, new VOSubtitleTrack[] { new VOSubtitleTrack("English CC", "en", 2, true, 1) },
                    "English CC", false, null);
            RemoteMediaClient receiver = device.getCurrentCastSession().getRemoteMediaClient();
            assertArrayEquals(new long[] { 1 }, receiver.getMediaStatus().getActiveTrackIds());
            assertEquals(5000, receiver.getMediaStatus().getStreamPosition());

            helper.disableSubtitles();
            // Disabling the only active subtitle leaves an empty id array, not a null one.
            assertArrayEquals(new long[0], receiver.getMediaStatus().getActiveTrackIds());
            device.endCurrentSession(true);
        } finally {
            helper.setCastContext(null);
        }
    }
}
