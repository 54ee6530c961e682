/*
 * Sends page-view analytics through one shared SkyAppMeasurement. The constructor sets account,
 * server, currency and visitor values once, and reads the app's version name. Each track method
 * first calls setupInitialVariables, which clears the variables and sets site, browsing method,
 * app version, OS version and manufacturer again. It then sets page fields and calls track(). The
 * order matters, because setSubsections and setSiteSection prefix the site that
 * setupInitialVariables has just set. trackMediaPlay and trackMediaStop only fill fields and do
 * not send; callers reach the same object through getAppMeasurement.
 */
package com.ralvelor.sky.skysportstv.analytics;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ralvelor.sky.skysportstv.SSTVApplication;

/**
 * Defines convenience methods for providing adequate omniture data tracking for specific application screens.
 */
public class Omniture {

    private static final String TAG = Omniture.class.getSimpleName();

    /**
     * Created lazily by the first getInstance call; the Application passed to later calls is
     * ignored.
     */
    private static Omniture instance;

    private SkyAppMeasurement skyAppMeasurement;

    private String mVersionName = null;

    public static Omniture getInstance(Application application) {
        if (instance == null) {
            instance = new Omniture(application);
        }
        return instance;
    }

    private Omniture(Application application) {
        this.skyAppMeasurement = new SkyAppMeasurement(application);
        skyAppMeasurement.setAccount("YOUR_REPORT_SUITE_ID");
        skyAppMeasurement.setTrackingServer("metrics.example");
        skyAppMeasurement.setCurrencyCode("GBP");
        // The visitor ID comes from SSTVApplication.generateDeviceID for this application.
        skyAppMeasurement.setVisitorID(SSTVApplication.generateDeviceID(application));
        skyAppMeasurement.setServer("com.bskyb.skymobiletv.ios");
        try {
            final Context context = application.getApplicationContext();
            // The ComponentName is built only to get the package name used for the version lookup.
            ComponentName comp = new ComponentName(context, application.getClass());
            // If the package lookup fails, mVersionName stays null, and setupInitialVariables then
            // passes null as the app version.
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            mVersionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    private void setupInitialVariables() {
        // The clear has to come before setSite, because later setters build paths from the site
        // value.
        skyAppMeasurement.clearVars();
        skyAppMeasurement.setSite("sky/portal/mobiletv");
        skyAppMeasurement.setBrowsingMethod("mobile android app");
        skyAppMeasurement.setAppVersion(mVersionName);
        // String.valueOf turns a null release string into the text "null" instead of passing null.
        skyAppMeasurement.setOSVersion(String.valueOf(Build.VERSION.RELEASE));
        skyAppMeasurement.setMobileDeviceManufacturer(Build.MANUFACTURER);
    }

    public void trackSettingsView(boolean isPrimeUser) {
        setupInitialVariables();
        skyAppMeasurement.setLoggedIn(isPrimeUser);
        // With the site "sky/portal/mobiletv", all three subsection levels become
        // "sky/portal/mobiletv/settings".
        skyAppMeasurement.setSubsections("settings", null, null);
        skyAppMeasurement.setContentType("information");
        // The content type is set first because setSiteSection reads it, which gives the page name
        // "sky/portal/mobiletv/settings/information".
        skyAppMeasurement.setSiteSection("settings");
        skyAppMeasurement.setEvents("event1");
        skyAppMeasurement.track();
    }

    public void trackChannelsView(boolean isPrimeUser) {
        setupInitialVariables();
        skyAppMeasurement.setLoggedIn(isPrimeUser);
        // This gives level one "sky/portal/mobiletv/epg"; levels two and three are both
        // ".../epg/channels".
        skyAppMeasurement.setSubsections("epg", "channels", null);
        skyAppMeasurement.setContentType("listings");
        skyAppMeasurement.setSiteSection("epg/channels");
        skyAppMeasurement.setEvents("event1");
        skyAppMeasurement.track();
    }

    public void trackChannelView(String channelName, String channelNamePlusDisplayNumber, boolean isPrimeUser) {
        setupInitialVariables();
        skyAppMeasurement.setLoggedIn(isPrimeUser);
        skyAppMeasurement.setSubsections("epg", "channels", channelName);
        skyAppMeasurement.setContentType("channel_schedule");
        skyAppMeasurement.setSiteSection("epg/channels/" + channelName);
        skyAppMeasurement.setHeadline(channelNamePlusDisplayNumber);
        skyAppMeasurement.setEvents("event1");
        skyAppMeasurement.track();
    }

    public void trackProgrammeDetailsView(String programmeId, String programmeName, String channelName, boolean isPrimeUser) {
        setupInitialVariables();
        skyAppMeasurement.setLoggedIn(isPrimeUser);
        skyAppMeasurement.setSubsections("epg", "channels", channelName);
        skyAppMeasurement.setContentType("video details");
        skyAppMeasurement.setSiteSection("epg/channels/" + channelName);
        // The programme ID is the headline here, and programmeName is not sent.
        skyAppMeasurement.setHeadline(programmeId);
        skyAppMeasurement.setEvents("event1");
        skyAppMeasurement.track();
    }

    public void trackLoginView(boolean isPrimeUser) {
        setupInitialVariables();
        skyAppMeasurement.setLoggedIn(isPrimeUser);
        skyAppMeasurement.setSubsections("skyId", null, null);
        skyAppMeasurement.setContentType("login");
        skyAppMeasurement.setSiteSection("skyId");
        skyAppMeasurement.setEvents("event1");
        skyAppMeasurement.track();
    }

    public void trackLoginAction(boolean isPrimeUser) {
        setupInitialVariables();
        skyAppMeasurement.setLoggedIn(isPrimeUser);
        skyAppMeasurement.setEvents("event17");
        // pe and pev2 are base-class fields set directly, since SkyAppMeasurement has no setter
        // for them.
        skyAppMeasurement.pe = "lnk_o";
        skyAppMeasurement.pev2 = "Login Submit";
        skyAppMeasurement.track();
    }

    public void trackMediaPlay(String channelNamePlusDisplayNumber) {
        setupInitialVariables();
        // Only the fields are set here; no track() call sends them.
        skyAppMeasurement.pe = "m_s";
        skyAppMeasurement.pev3 = channelNamePlusDisplayNumber;
        skyAppMeasurement.setContentType("video");
    }

    public void trackMediaStop(String channelNamePlusDisplayNumber) {
        setupInitialVariables();
        skyAppMeasurement.pe = "m_o";
        skyAppMeasurement.pev3 = channelNamePlusDisplayNumber;
        skyAppMeasurement.setContentType("video");
    }

    public void trackInfoView(boolean isPrimeUser) {
        setupInitialVariables();
        skyAppMeasurement.setLoggedIn(isPrimeUser);
        skyAppMeasurement.setSubsections("about sky sports tv", null, null);
        skyAppMeasurement.setContentType("information");
        skyAppMeasurement.setSiteSection("about sky sports tv");
        skyAppMeasurement.setEvents("event1");
        skyAppMeasurement.track();
    }

    /**
     * Returns the shared instance, so any fields a caller sets are still there for the next track
     * method until it clears them.
     */
    public SkyAppMeasurement getAppMeasurement() {
        return skyAppMeasurement;
    }
}
