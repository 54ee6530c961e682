// Stand-in for the Widevine DRM agent interface of the player SDK.
package com.telvanex.drm;

public interface VOWidevineAgent extends VOCommonDrmAgent
{
    void setLicenseAcquisitionType(EDrmLicenseAcquisitionType licenseType);

    /** Whether an acquired licence is kept on the device (PERSISTENT) or held for one session. */
    enum EDrmLicenseAcquisitionType
    {
        PERSISTENT,
        NON_PERSISTENT;
    }
}
