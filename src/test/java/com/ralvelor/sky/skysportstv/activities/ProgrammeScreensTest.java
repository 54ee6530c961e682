/*
 * Drives the programme list and programme details screens in Robolectric against a local
 * replacement server. setUp starts the server, which also resets the screens' shared static data,
 * then loads the channel list and waits for its now/next rows. It then fetches channel 101's
 * listing straight from the server's service/listings endpoint, so expected names and times come
 * from the same data the screens show. Each test builds its screen from an Intent, clicks rows or
 * arrows, and idles the paused main looper before reading views; tearDown stops the server.
 */
package com.ralvelor.sky.skysportstv.activities;

import static com.ralvelor.sky.skysportstv.activities.TestSupport.loadChannels;
import static com.ralvelor.sky.skysportstv.activities.TestSupport.startServer;
import static com.ralvelor.sky.skysportstv.activities.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvelor.sky.skysportstv.backend.ReplacementServer;
import com.ralvelor.sky.skysportstv.google.R;
import com.ralvelor.sky.skysportstv.model.Programme;
import com.ralvelor.sky.skysportstv.util.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/** The programme list and the programme details on listings the server computed. */
@RunWith(RobolectricTestRunner.class)
public class ProgrammeScreensTest {

    private ReplacementServer server;
    private ChannelListActivity channels;
    /**
     * Channel 101's programmes as the server returns them, in listing order. The assertions rely
     * on index 0 being the programme on air and index 1 the one after it.
     */
    private JSONArray listing;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        channels = loadChannels();
        // Reads the whole response as UTF-8 and keeps only the array under the key "101". The
        // try-with-resources closes the stream even when parsing throws.
        try (InputStream in = new URL(server.baseUrl() + "service/listings?channels=101").openStream()) {
            listing = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("101");
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Casts the found view to TextView. An id that is missing gives a NullPointerException, and an
     * id of a view that is not a TextView gives a ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searches from the activity's decor view, so views anywhere in the window are found.
     */
    private static String text(android.app.Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    @Test
    public void programmeListShowsLiveAndLaterRowsAndSwitchesChannels() throws Exception {
        // a row's more button opens the quick action; its Listings item opens the programme list
        ListView channelRows = (ListView) channels.findViewById(R.id.channel_list);
        // Builds row 0 from the adapter rather than from the ListView's laid-out children. Its
        // more button shows a PopupWindow, which the shadow application records as the latest one.
        channelRows.getAdapter().getView(0, null, channelRows).findViewById(R.id.more_btn).performClick();
        PopupWindow quickAction = shadowOf(channels.getApplication()).getLatestPopupWindow();
        ((ViewGroup) quickAction.getContentView().findViewById(R.id.tracks)).getChildAt(1).performClick();
        assertFalse(quickAction.isShowing());
        // Robolectric only records the started Intent and does not run it. The Intent is used
        // below to build the programme list screen by hand.
        Intent intent = shadowOf(channels).getNextStartedActivity();
        final String logo0 = BaseActivity.channelArray.get(0).getThumbnail().getUri();
        final String logo1 = BaseActivity.channelArray.get(1).getThumbnail().getUri();
        // Both logos must be in ImageLoader's cache before the screen is built, so row 0 can show
        // channel 0's thumbnail. Caching logo1 as well means its removal further down really
        // changes what the next channel finds.
        waitUntil("logos", () -> ImageLoader.cache.containsKey(logo0) && ImageLoader.cache.containsKey(logo1));
        ProgrammeListActivity screen = Robolectric.buildActivity(ProgrammeListActivity.class, intent).setup().get();
        ListView rows = (ListView) screen.findViewById(R.id.programme_list);
        assertEquals("Sports Main Event", text(screen, R.id.channel_name));

        // Position 0 is the live row: its live layout is visible and carries the on-air
        // programme's name.
        View live = rows.getAdapter().getView(0, null, rows);
        assertEquals(View.VISIBLE, live.findViewById(R.id.live_layout).getVisibility());
        assertEquals(listing.getJSONObject(0).getString("name"), text(live, R.id.live_name));
        View later = rows.getAdapter().getView(1, null, rows);
        assertEquals(View.GONE, later.findViewById(R.id.live_layout).getVisibility());
        JSONObject next = listing.getJSONObject(1);
        // A later row shows the start time as 24-hour HH:mm in the default time zone, a space,
        // then the name. For example, a start at 18:30 with the name Match gives "18:30 Match".
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(next.getLong("start"))) + " " + next.getString("name"),
                text(later, R.id.name));

        // a row click opens the details of that programme
        rows.performItemClick(later, 1, 1);
        // Clicking position 1 must start ProgrammeActivity with position 1 and the channel's id
        // 101 as extras.
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProgrammeActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1, details.getIntExtra("position", -1));
        assertEquals(101, details.getIntExtra("channelId", -1));

        // up/down switch channels and stop at the ends
        View up = screen.findViewById(R.id.up_arrow);
        View down = screen.findViewById(R.id.down_arrow);
        // The screen opens on the first channel, so the up arrow starts disabled.
        assertFalse(up.isEnabled());
        assertTrue(((ImageView) rows.getChildAt(0).findViewById(R.id.channel_thumb)).getDrawable() != null);
        // the next channel's logo is not cached: its live row shows no logo, not the previous one
        ImageLoader.cache.remove(logo1);
        down.performClick();
        // Runs the posted list updates so row 0 reflects the new channel before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ((ImageView) rows.getChildAt(0).findViewById(R.id.channel_thumb)).getDrawable());
        assertEquals("Sports Football", text(screen, R.id.channel_name));
        assertTrue(up.isEnabled());
        // From Sports Football, two more clicks reach Sports News. The disabled down arrow marks
        // it as the last channel.
        down.performClick();
        down.performClick();
        assertEquals("Sports News", text(screen, R.id.channel_name));
        assertFalse(down.isEnabled());
        // A further down click at the last channel must leave Sports News showing.
        down.performClick();
        assertEquals("Sports News", text(screen, R.id.channel_name));
    }

    @Test
    public void detailsShowTheProgrammeAndStepThroughTheListing() throws Exception {
        // Opens the details screen directly on position 0 of channel 101, whose programmes sit in
        // the shared programmeListings.
        Intent intent = new Intent().putExtra("position", 0).putExtra("channelId", 101);
        ProgrammeActivity screen = Robolectric.buildActivity(ProgrammeActivity.class, intent).setup().get();
        JSONObject onAir = listing.getJSONObject(0);
        Date start = new Date(onAir.getLong("start"));
        // Compares yyyyMMdd strings in the default time zone. A start on today's date expects
        // "Today"; any other day expects the full weekday name, such as "Saturday".
        boolean today = new SimpleDateFormat("yyyyMMdd").format(start).equals(new SimpleDateFormat("yyyyMMdd").format(new Date()));
        assertEquals(onAir.getString("name"), text(screen, R.id.name));
        assertEquals(today ? "Today" : new SimpleDateFormat("EEEE").format(start), text(screen, R.id.programme_day));
        assertEquals(new SimpleDateFormat("HH:mm").format(start), text(screen, R.id.programme_time));
        // Duration is shown as the number followed by the word: 90 gives "90 minutes".
        assertEquals(onAir.getInt("duration") + " minutes", text(screen, R.id.duration));
        // Only the on-air programme shows the watch-live layer. It is gone after stepping to the
        // next programme.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.watch_live_layer).getVisibility());

        View up = screen.findViewById(R.id.up_arrow);
        View down = screen.findViewById(R.id.down_arrow);
        assertFalse(up.isEnabled());
        down.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(listing.getJSONObject(1).getString("name"), text(screen, R.id.name));
        assertEquals(View.GONE, screen.findViewById(R.id.watch_live_layer).getVisibility());
        // count is the size of channel 101's listing, which bounds how far the down arrow can
        // step.
        int count = BaseActivity.programmeListings.get(101).size();
        // The screen is at position 1 here. count - 2 clicks reach the last position, count - 1,
        // and the loop makes count + 1 clicks. The 3 extra clicks hit the end and must not move
        // past it.
        for (int i = 1; i < count + 2; i++) {
            down.performClick();
        }
        assertFalse(down.isEnabled());
        assertEquals(listing.getJSONObject(count - 1).getString("name"), text(screen, R.id.name));
    }

    /** A two-programme listing: at either end only the arrow that leads nowhere is off, and it looks dimmed. */
    @Test
    public void twoProgrammeListingDisablesOneArrowAtATime() throws Exception {
        // Trims channel 101's listing to its first two programmes. Copying into a new ArrayList
        // keeps the shared map from holding a subList view of the old list.
        BaseActivity.programmeListings.put(101, new ArrayList<Programme>(BaseActivity.programmeListings.get(101).subList(0, 2)));
        Intent intent = new Intent().putExtra("position", 0).putExtra("channelId", 101);
        ProgrammeActivity screen = Robolectric.buildActivity(ProgrammeActivity.class, intent).setup().get();
        ImageView up = (ImageView) screen.findViewById(R.id.up_arrow);
        ImageView down = (ImageView) screen.findViewById(R.id.down_arrow);
        // One down click from position 0 lands on the second and last position.
        down.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(up.isEnabled());
        assertFalse(down.isEnabled());
        // The enabled arrow draws at full alpha 255, while the disabled one is dimmed to 50 out of
        // 255.
        assertEquals(255, up.getDrawable().getAlpha());
        assertEquals(50, down.getDrawable().getAlpha());
        up.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(up.isEnabled());
        assertTrue(down.isEnabled());
    }
}
