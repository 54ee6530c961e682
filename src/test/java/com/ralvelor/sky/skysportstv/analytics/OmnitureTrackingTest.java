/*
 * Checks the page-tracking beacon that the analytics layer builds when the channel list opens, and
 * that its login flag changes after a login. lastBeacon takes the last beacon string from the
 * Omniture singleton's AppMeasurement and splits it on & and then on the first =. It URL-decodes
 * each value into a map keyed by variable name. The test starts the server itself, so tearDown
 * stops it only if it was assigned.
 */
package com.ralvelor.sky.skysportstv.analytics;

import static org.junit.Assert.assertEquals;

import com.ralvelor.sky.skysportstv.activities.InfoActivity;
import com.ralvelor.sky.skysportstv.activities.TestSupport;
import com.ralvelor.sky.skysportstv.backend.ReplacementServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/** The beacon that a screen's page tracking builds. */
@RunWith(RobolectricTestRunner.class)
public class OmnitureTrackingTest {

    private ReplacementServer server;

    @After
    public void tearDown() {
        // Skips stopping when the test failed before startServer returned.
        if (server != null) server.stop();
    }

    /** The variables of the last beacon, decoded. */
    private static Map<String, String> lastBeacon() throws Exception {
        Map<String, String> vars = new HashMap<String, String>();
        String beacon = Omniture.getInstance(RuntimeEnvironment.getApplication()).getAppMeasurement().getLastBeacon();
        for (String pair : beacon.split("&")) {
            // Splits at the first = only, so a value that itself contains = stays whole. Each pair
            // must contain an = for the substrings to work.
            int eq = pair.indexOf('=');
            // Values are decoded as UTF-8, so %2F turns into / and + into a space.
            vars.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return vars;
    }

    @Test
    public void channelsScreenBeaconCarriesSectionTypeSubsectionsAndLoginFlag() throws Exception {
        server = TestSupport.startServer();
        TestSupport.loadChannels();

        Map<String, String> beacon = lastBeacon();
        assertEquals("sky/portal/mobiletv/epg/channels", beacon.get("channel"));
        assertEquals("sky/portal/mobiletv/epg/channels/listings", beacon.get("pageName"));
        assertEquals("listings", beacon.get("prop20"));
        assertEquals("sky/portal/mobiletv/epg", beacon.get("prop25"));
        assertEquals("sky/portal/mobiletv/epg/channels", beacon.get("prop27"));
        assertEquals("sky/portal/mobiletv/epg/channels", beacon.get("hier1"));
        assertEquals("event1", beacon.get("events"));
        assertEquals("notloggedin", beacon.get("eVar11"));

        // After login, a newly set-up InfoActivity tracks its page, and that beacon must carry
        // loggedin in eVar11.
        TestSupport.logIn(server, "packs@example.com", "packs-pass");
        Robolectric.buildActivity(InfoActivity.class).setup();
        assertEquals("loggedin", lastBeacon().get("eVar11"));
    }
}
