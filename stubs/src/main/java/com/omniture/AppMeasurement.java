// Stand-in for the analytics SDK's measurement object: it holds the public tracking variables,
// and track() builds the beacon ("name=value&..." of the variables that are set, URL-encoded, in
// a fixed order) and writes it to the log instead of sending it. No server is contacted.
package com.omniture;

import android.app.Application;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AppMeasurement {

    private static final String TAG = "AppMeasurement";

    /** Variables kept across pages */
    private static final String[] CONFIG_VARS = {"account", "trackingServer", "server", "currencyCode", "visitorID"};

    /** Variables of one page (or link / media event), cleared by clearVars() */
    private static final String[] PAGE_VARS = {"pageName", "channel", "events", "pe", "pev2", "pev3", "hier1", "hier2",
            "prop3", "prop10", "prop11", "prop20", "prop21", "prop23", "prop24", "prop25", "prop27", "prop31", "prop32", "prop45",
            "eVar11", "eVar13", "eVar14", "eVar15", "eVar19", "eVar20", "eVar24", "eVar26", "eVar29", "eVar30", "eVar32", "eVar45"};

    public String account;
    public String trackingServer;
    public String server;
    public String currencyCode;
    public String visitorID;

    public String pageName;
    public String channel;
    public String events;
    public String pe;
    public String pev2;
    public String pev3;
    public String hier1;
    public String hier2;
    public String prop3, prop10, prop11, prop20, prop21, prop23, prop24, prop25, prop27, prop31, prop32, prop45;
    public String eVar11, eVar13, eVar14, eVar15, eVar19, eVar20, eVar24, eVar26, eVar29, eVar30, eVar32, eVar45;

    private final String packageName;
    private String lastBeacon = null;

    public AppMeasurement(Application app) {
        packageName = app.getPackageName();
    }

    /** Sets every page variable to null; account, server and visitor settings stay. */
    public void clearVars() {
        for (String name : PAGE_VARS) {
            try {
                AppMeasurement.class.getField(name).set(this, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Builds the beacon of the variables that are set, logs it and keeps it as the last beacon. */
    public void track() {
        StringBuilder beacon = new StringBuilder();
        append(beacon, CONFIG_VARS);
        append(beacon, PAGE_VARS);
        lastBeacon = beacon.toString();
        Log.i(TAG, "track (" + packageName + "): " + lastBeacon);
    }

    /** The beacon built by the last track(), null before the first one. */
    public String getLastBeacon() {
        return lastBeacon;
    }

    private void append(StringBuilder beacon, String[] names) {
        for (String name : names) {
            try {
                Object value = AppMeasurement.class.getField(name).get(this);
                if (value != null) {
                    if (beacon.length() > 0) beacon.append('&');
                    beacon.append(name).append('=').append(URLEncoder.encode((String) value, "UTF-8"));
                }
            } catch (ReflectiveOperationException | UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
