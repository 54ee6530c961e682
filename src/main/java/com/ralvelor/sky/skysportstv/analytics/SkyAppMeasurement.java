/*
 * Extends AppMeasurement with named setters that copy each value into one or more of the base
 * class's numbered props, eVars and hierarchy fields. setSite stores the site in mSite, and
 * setSiteSection and setSubsections build "/"-joined paths from it, so setSite must be called
 * first. setSiteSection also reads prop20, so setContentType must come before it for the page name
 * to include the content type.
 */
package com.ralvelor.sky.skysportstv.analytics;

import android.app.Application;

import com.omniture.AppMeasurement;

public class SkyAppMeasurement extends AppMeasurement {

    private static final String DIVIDER = "/";

    /**
     * mSite is null until setSite runs, and string joining would then start paths with "null/".
     */
    private String mSite;


    public SkyAppMeasurement(Application app) {
        super(app);
    }

    public void setAccount(String s) {
        account = s;
    }

    public void setCurrencyCode(String s) {
        currencyCode = s;
    }

    public void setVisitorID(String s) {
        visitorID = s;
    }

    public void setSiteSection(String s) {
        // With the site "s", the section "epg" and prop20 "listings", channel becomes "s/epg" and
        // the page name becomes "s/epg/listings".
        channel = mSite + DIVIDER + s;
        eVar24 = channel;
        hier2 = channel;
        eVar19 = channel + DIVIDER + prop20;
        pageName = eVar19;
    }

    public void setTrackingServer(String s) {

        trackingServer = s;
    }

    public void setHeadline(String s) {
        eVar13 = s;
        prop3 = s;
    }

    public void setOSVersion(String s) {
        prop10 = s;
    }

    public void setAppVersion(String s) {
        prop11 = s;
    }

    public void setContentType(String s) {
        eVar20 = s;
        prop20 = s;
    }

    public void setContentID(String s) {
        eVar15 = s;
        prop21 = s;
    }

    public void setSite(String s) {
        prop23 = s;
        eVar14 = s;
        mSite = s;
    }

    public void setBrowsingMethod(String s) {
        prop24 = s;
    }

    public void setChannel(String s) {
        eVar32 = s;
        prop32 = s;
    }

    public void setMobileDeviceManufacturer(String s) {
        eVar45 = s;
        prop45 = s;
    }

    /**
     * A null first level sets nothing. A missing deeper level repeats the deepest path given, e.g.
     * ("epg", "channels", "X") gives "s/epg", "s/epg/channels" and "s/epg/channels/X", while
     * ("epg", null, null) gives "s/epg" at all three levels.
     */
    public void setSubsections(String subSection1, String subSection2, String subSection3) {
        if (subSection1 != null) {
            String s = mSite + DIVIDER + subSection1;
            setSubSection1(s);
            if (subSection2 != null) {
                s += DIVIDER + subSection2;
                setSubSection2(s);
                if (subSection3 != null) {
                    setSubSection3(s + DIVIDER + subSection3);
                } else {
                    setSubSection3(s);
                }
            } else {
                setSubSection2(s);
                setSubSection3(s);
            }
        }
    }

    public void setEvents(String s) {
        events = s;
    }

    public void setServer(String s) {
        server = s;
    }

    public void setVideoData(String s) {
        pev3 = s;
    }

    public void setVideoPlay() {
        // This overwrites any events set before, rather than adding to them; setVideoComplete does
        // the same.
        events = "event21";
    }

    public void setVideoComplete() {
        events = "event23";
    }

    public void setLoggedIn(boolean loggedIn) {
        // Sends one of two fixed strings, never the boolean itself.
        eVar11 = loggedIn ? "loggedin" : "notloggedin";
    }

    private void setSubSection1(String s) {
        eVar26 = s;
        prop25 = s;
    }

    private void setSubSection2(String s) {
        eVar29 = s;
        prop27 = s;
    }

    private void setSubSection3(String s) {
        eVar30 = s;
        hier1 = s;
        prop31 = s;
    }
}
