// Stand-in for the common DRM agent interface of the player SDK: the rights operations and the
// rights information the project's agents implement.
package com.telvanex.drm;

import com.telvanex.exceptions.VOException;

import java.util.Date;
import java.util.HashMap;

public interface VOCommonDrmAgent
{
    void acquireRights() throws VOException;

    void deleteRights() throws VOException;

    void deleteStore() throws VOException;

    VODrmRightsInfo[] getRightsInfo() throws VOException;

    void setContentIdentifier(String contentIdentifier) throws VOException;

    void useVOSecurityGateway(boolean useSecurityGateway) throws VOException;

    /**
     * Rights held for a content.
     */
    interface VODrmRightsInfo
    {
        long getCountLeft();

        Date getEndTime();

        long getInitialCount();

        long getIntervalPeriodInSeconds();

        HashMap getKeyStatus();

        long getLicenseDurationRemaining();

        ELicenseType getLicenseType();

        long getPlaybackDurationRemaining();

        String getRenewalServerUrl();

        Date getStartTime();

        EDrmRightsInfo getStatus();

        boolean hasCountConstraint();

        boolean hasIntervalConstraint();

        boolean hasTimeConstraint();

        boolean isPersistAllowed();

        boolean isPlayAllowed();

        boolean isRenewAllowed();

        /** A licence for streaming only, or one stored on the device. */
        enum ELicenseType
        {
            STREAMING,
            PERSISTENT;
        }

        /** Status of rights; the project's agents report none. */
        enum EDrmRightsInfo
        {
        }
    }
}
