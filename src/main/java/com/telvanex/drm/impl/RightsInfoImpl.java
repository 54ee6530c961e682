/*
 * Holds the rights data for one license behind the VODrmRightsInfo interface. It starts as a
 * streaming license with play, renew and persist all denied, both remaining durations zero, an
 * empty renewal URL and an empty key-status map. Setters exist only for the license type, the two
 * durations, the renewal URL and the three permission flags. Count, interval, time window and
 * status have no backing fields: they return fixed zero, false or null values.
 */
package com.telvanex.drm.impl;

import com.telvanex.drm.VOCommonDrmAgent;

import java.util.Date;
import java.util.HashMap;

final class RightsInfoImpl implements VOCommonDrmAgent.VODrmRightsInfo
{
    private ELicenseType licenseType;
    /**
     * Nothing in this class fills this map. getKeyStatus returns this same map object, so callers
     * see, and can change, its current contents.
     */
    private HashMap keyStatus;
    private long licenseDurationRemaining;
    private long playbackDurationRemaining;
    private String renewalServerUrl;
    private boolean playAllowed;
    private boolean renewAllowed;
    private boolean persistAllowed;

    RightsInfoImpl()
    {
        licenseType = ELicenseType.STREAMING;
        licenseDurationRemaining = 0;
        playAllowed = false;
        playbackDurationRemaining = 0;
        persistAllowed = false;
        renewalServerUrl = "";
        renewAllowed = false;
        keyStatus = null;
        // The null store above is overwritten at once, so keyStatus is never null after
        // construction.
        keyStatus = new HashMap();
    }

    @Override
    public final long getCountLeft()
    {
        // Count, interval and time constraints are not tracked. hasCountConstraint,
        // hasIntervalConstraint and hasTimeConstraint return false to match these zero and null
        // values.
        return 0L;
    }

    @Override
    public final Date getEndTime()
    {
        return null;
    }

    @Override
    public final long getInitialCount()
    {
        return 0L;
    }

    @Override
    public final long getIntervalPeriodInSeconds()
    {
        return 0L;
    }

    @Override
    public final HashMap getKeyStatus()
    {
        return keyStatus;
    }

    @Override
    public final long getLicenseDurationRemaining()
    {
        return licenseDurationRemaining;
    }

    @Override
    public final ELicenseType getLicenseType()
    {
        return licenseType;
    }

    @Override
    public final long getPlaybackDurationRemaining()
    {
        return playbackDurationRemaining;
    }

    @Override
    public final String getRenewalServerUrl()
    {
        return renewalServerUrl;
    }

    @Override
    public final Date getStartTime()
    {
        return null;
    }

    @Override
    public final EDrmRightsInfo getStatus()
    {
        // Status is not tracked and is always reported as null, so callers must handle a null
        // status.
        return null;
    }

    @Override
    public final boolean hasCountConstraint()
    {
        return false;
    }

    @Override
    public final boolean hasIntervalConstraint()
    {
        return false;
    }

    @Override
    public final boolean hasTimeConstraint()
    {
        return false;
    }

    @Override
    public final boolean isPersistAllowed()
    {
        return persistAllowed;
    }

    @Override
    public final boolean isPlayAllowed()
    {
        return playAllowed;
    }

    @Override
    public final boolean isRenewAllowed()
    {
        return renewAllowed;
    }

    /**
     * Stored as given, with no range check. The time unit is whatever the caller uses, as is the
     * case for playbackDurationRemaining.
     */
    public final void setLicenseDurationRemaining(long valueDurationRemaining)
    {
        this.licenseDurationRemaining = valueDurationRemaining;
    }

    public final void setLicenseType(ELicenseType value)
    {
        this.licenseType = value;
    }

    public final void setRenewalServerUrl(String value)
    {
        // A null argument is stored as is, which replaces the empty-string default.
        this.renewalServerUrl = value;
    }

    public final void setPlayAllowed(boolean value)
    {
        this.playAllowed = value;
    }

    public final void setPlaybackDurationRemaining(long value)
    {
        this.playbackDurationRemaining = value;
    }

    public final void setPersistAllowed(boolean value)
    {
        this.persistAllowed = value;
    }

    public final void setRenewAllowed(boolean value)
    {
        this.renewAllowed = value;
    }
}
