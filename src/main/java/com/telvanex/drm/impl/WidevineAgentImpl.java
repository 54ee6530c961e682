/*
 * Widevine agent that runs rights operations (acquire, delete, info) by starting a second VOPlayer
 * on the configured stream. It copies its license settings and chosen operation into that player's
 * own WidevineAgentImpl, then polls until a player callback clears preparing. The other public
 * methods (createDrmManager, applyOperationMode, storeLicense, stopPreparing, release) manage the
 * VOWidevineDrmManager this agent owns. applyOperationMode turns the copied operation into a
 * manager mode. deleteStore skips the player: it removes each stored offline license with MediaDrm
 * directly and then deletes wvOffline.json.
 */
package com.telvanex.drm.impl;

import android.content.Context;
import android.media.MediaCrypto;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;
import android.os.Build;

import com.telvanex.common.VOUtils;
import com.telvanex.drm.VOCommonDrmAgent;
import com.telvanex.drm.VOWidevineAgent;
import com.telvanex.exceptions.VOException;
import com.telvanex.exceptions.VOStatusCode;
import com.telvanex.voplayer.VOPlayer;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class WidevineAgentImpl extends DrmAgent implements VOWidevineAgent, VOPlayer.OnErrorListener, VOPlayer.OnInformationListener, VOPlayer.OnPreparedListener
{
    /**
     * OnDrmManagerListener listener: is used to receive notifications by the DRM Manager
     * 
     * @see VOWidevineDrmManager.OnDrmManagerListener
     */
    private VOWidevineDrmManager.OnDrmManagerListener drmManagerListener;
    /**
     * Defines the behavior of the WidevineAgentImpl regarding to several requests. It receives notifications from the DRM Manager via the
     * DrmManagerListener listener.
     * 
     * @see VOWidevineDrmManager
     */
    private VOWidevineDrmManager drmManager = null;
    /**
     * Set only by an INFO operation, from the secondary agent's manager. It stays null when that
     * manager is missing or has no rights info.
     */
    private RightsInfoImpl rightsInfo;
    /**
     * Volatile because the poll loop in runPlayerAndWait reads it while the player callbacks,
     * release or stopPreparing clear it.
     */
    private volatile boolean preparing;
    private String name = "WidevineAgent";
    /**
     * Chosen by acquireRights, deleteRights or getRightsInfo and copied into the secondary agent.
     * The default UNKNOWN maps to playback mode in applyOperationMode.
     */
    private RightsOperation operation;
    private StreamType streamType;
    private VOWidevineAgent.EDrmLicenseAcquisitionType licenseAcquisitionType;
    /**
     * errorOccurred and prepared record how the last preparation ended. runPlayerAndWait resets
     * both and checks them after the poll loop.
     */
    private boolean errorOccurred;
    private boolean prepared;
    private String userAgent;
    /**
     * Scheme id used to open MediaDrm instances in deleteStore.
     */
    public static final UUID WIDEVINE_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);

    public WidevineAgentImpl(Context context, VOPlayer voPlayer)
    {
        super(context, DrmAgent.EDrmType.DRM_TYPE_WIDEVINE, voPlayer);

        streamType = StreamType.UNKNOWN;
        drmManagerListener = null;
        drmManager = null;
        preparing = false;
        operation = RightsOperation.UNKNOWN;
        errorOccurred = false;
        prepared = false;
        rightsInfo = null;
        userAgent = null;
        licenseAcquisitionType = VOWidevineAgent.EDrmLicenseAcquisitionType.PERSISTENT;

        return;
    }

    private synchronized void runPlayerAndWait() throws VOException
    {
        // This agent registers as the listener on the new player, so the callbacks set this
        // agent's flags, not those of the player's own agent.
        VOPlayer voPlayer = new VOPlayer(context);
        voPlayer.setOnInformationListener(this);
        voPlayer.setOnErrorListener(this);
        voPlayer.setOnPreparedListener(this);
        if (userAgent != null)
        {
            voPlayer.setUserAgent(userAgent);
        }

        try
        {
            // On either failure the player is released before the error is mapped to a status
            // code, so no player stays open.
            voPlayer.setDataSource(streamConfig.getStreamUri());
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            voPlayer.release();
            DrmHelperUtils.throwVOException(VOStatusCode.ERROR_FILE_ACCESS);
        }
        catch (IllegalArgumentException iae)
        {
            iae.printStackTrace();
            voPlayer.release();
            DrmHelperUtils.throwVOException(VOStatusCode.ERROR_BAD_ARGUMENTS);
        }

        // The cast assumes the player's Widevine agent is a WidevineAgentImpl. Copying the URL,
        // parameters, cookies, headers, acquisition type, content id, gateway flag and operation
        // gives that agent's manager the same configuration as this agent.
        WidevineAgentImpl wa = (WidevineAgentImpl)voPlayer.getAgentWidevine();
        wa.setLicenseAcquisitionURL(getLicenseAcquisitionURL());
        wa.setLicenseAcquisitionURLParameters(getLicenseAcquisitionURLParameters());
        wa.setLicenseAcquisitionCookies(getLicenseAcquisitionCookies());
        wa.setLicenseAcquisitionCustomHeaders(getLicenseAcquisitionCustomHeaders());
        wa.licenseAcquisitionType = licenseAcquisitionType;
        wa.contentIdentifier = contentIdentifier;
        wa.useSecurityGateway = useSecurityGateway;
        wa.operation = operation;
        // The flags are reset before prepareAsync so that results from an earlier run are not read
        // as this run's outcome.
        preparing = true;
        errorOccurred = false;
        prepared = false;
        voPlayer.prepareAsync();
        // Polls every 50 ms until preparing is false. That is set by onPrepared, onError,
        // onInformation with extra 3002, release or stopPreparing. An interrupt is printed and the
        // loop keeps waiting.
        while (preparing)
        {
            try
            {
                Thread.sleep(50L);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        if (operation == RightsOperation.INFO)
        {
            WidevineAgentImpl secondaryAgent = (WidevineAgentImpl)voPlayer.getAgentWidevine();
            // Read before voPlayer.release() below. The result is null when the secondary agent
            // has no manager or its manager reports no rights info.
            rightsInfo = (secondaryAgent.drmManager == null || !secondaryAgent.drmManager.hasRightsInfo()) ? null : secondaryAgent.drmManager.getRightsInfo();

        }
        voPlayer.release();
        // Here a completed prepare counts as a failure and raises
        // ERROR_DRM_CONTENT_NOT_RECOGNIZED. A rights operation is expected to end before
        // preparation completes.
        if (prepared)
        {
            DrmHelperUtils.throwVOException(VOStatusCode.ERROR_DRM_CONTENT_NOT_RECOGNIZED);
        }
        // For INFO with no rights info, errors are ignored and getRightsInfo returns null.
        // Example: operation INFO, onError fired, rightsInfo null, so no exception is thrown. In
        // every other case an error callback raises ERROR_GENERAL_FAILURE.
        if (RightsOperation.INFO != operation || rightsInfo != null)
        {
            if (errorOccurred)
            {
                DrmHelperUtils.throwVOException(VOStatusCode.ERROR_GENERAL_FAILURE);
            }
        }

        return;
    }

    public final VOWidevineDrmManager createDrmManager(Context context)
    {
        // Builds the manager from the current field values, so setStreamType,
        // setDrmManagerListener and the license settings must come first. Any earlier manager
        // reference is replaced.
        drmManager = new VOWidevineDrmManager(context, licenseAcquisitionType, getLicenseAcquisitionURL(), getLicenseAcquisitionCookies(), getLicenseAcquisitionCustomHeaders(), getDrmHeader(), streamType, drmManagerListener, useSecurityGateway, allowOffline, contentIdentifier);
        return drmManager;
    }

    public final void setDrmManagerListener(VOWidevineDrmManager.OnDrmManagerListener listener)
    {
        drmManagerListener = listener;
    }

    /**
     * Defines the StreamType handed to the DRM manager by the createDrmManager method of this class.
     * 
     * @param streamType
     *            is the StreamType: AUDIO or VIDEO or UNKNOWN.
     */
    public final void setStreamType(StreamType streamType)
    {
        this.streamType = streamType;
        return;
    }

    public final void setUserAgent(String value)
    {
        // Applied only to the secondary player created in runPlayerAndWait.
        userAgent = value;
        return;
    }

    @Override
    public final synchronized void acquireRights() throws VOException
    {
        // runPlayerAndWait is also synchronized on this object, so the reentrant call keeps the
        // lock for the whole operation.
        operation = RightsOperation.ACQUIRE;
        runPlayerAndWait();

        return;
    }

    /**
     * Defines in drmManager the client operation mode matching the current operation.
     * 
     * @see VOWidevineDrmManager#setMode(VOWidevineDrmManager.Mode)
     */
    public final void applyOperationMode()
    {
        // Does nothing when no manager exists. Otherwise start() is called after the mode is set.
        if (drmManager != null)
        {
            switch (operation)
            {
            case INFO:
                drmManager.setMode(VOWidevineDrmManager.Mode.MODE_INFO);
                break;

            case ACQUIRE:
                drmManager.setMode(VOWidevineDrmManager.Mode.MODE_QUERY);
                break;

            case DELETE:
                drmManager.setMode(VOWidevineDrmManager.Mode.MODE_RELEASE);
                break;

            case UNKNOWN:
                drmManager.setMode(VOWidevineDrmManager.Mode.MODE_PLAYBACK);
                break;

            default:
                break;
            }

            drmManager.start();
        }

        return;
    }

    @Override
    public final synchronized void deleteRights() throws VOException
    {
        operation = RightsOperation.DELETE;
        runPlayerAndWait();

        return;
    }

    /**
     * Method which deletes all the licenses stored in the client. It basically runs a loop to delete each license.
     * 
     * @throws VOException
     *             is thrown if Widevine is not supported or the offline license file cannot be deleted
     */
    @Override
    public final synchronized void deleteStore() throws VOException
    {
        boolean bPending = true;
        // Widevine MediaDrm needs JELLY_BEAN_MR2 or later, so older SDKs get ERROR_NOT_SUPPORTED.
        if (VOUtils.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            DrmHelperUtils.throwVOException(VOStatusCode.ERROR_NOT_SUPPORTED);
        }

        JSONObject parsedJson = VOWidevineDrmManager.getOfflineLicenses(context);
        // With no stored entries the method returns early, and the offline file below is left in
        // place.
        if (parsedJson == null || parsedJson.length() <= 0)
        {
            return;
        }

        // Every entry's value is a serialized key set id. The loop stops after the first
        // NotProvisionedException through bPending.
        for (Iterator itr = parsedJson.keys(); itr.hasNext() && bPending;)
        {
            String sMapKey = (String)itr.next();
            MediaDrm mediaDrm;
            try
            {
                // A new MediaDrm is opened for each entry and released only when that entry had a
                // usable key set id.
                mediaDrm = new MediaDrm(WIDEVINE_UUID);
            }
            catch (UnsupportedSchemeException e)
            {
                DrmHelperUtils.throwVOException(VOStatusCode.ERROR_NOT_SUPPORTED);
                mediaDrm = null;
            }
            byte []abStoreLicenseByKeySetId = null;

            try
            {
                String serializedBase64 = parsedJson.getString(sMapKey);
                if (serializedBase64 != null && serializedBase64.length() > 0)
                {
                    abStoreLicenseByKeySetId = VOWidevineDrmManager.deserialize(serializedBase64);
                }
            }
            catch (JSONException je)
            {
                je.printStackTrace();
                abStoreLicenseByKeySetId = null;
            }

            if ((abStoreLicenseByKeySetId != null) && abStoreLicenseByKeySetId.length > 0)
            {
                byte []sessionId = null;
                try
                {
                    sessionId = mediaDrm.openSession();
                    // Restoring the stored keys into a session and then removing them deletes that
                    // offline license. Failures other than NotProvisionedException are printed and
                    // the loop moves to the next entry.
                    mediaDrm.restoreKeys(sessionId, abStoreLicenseByKeySetId);
                    mediaDrm.removeKeys(sessionId);
                }
                catch (NotProvisionedException npe)
                {
                    npe.printStackTrace();
                    bPending = false;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // The session is closed only when openSession succeeded.
                if (sessionId != null)
                {
                    mediaDrm.closeSession(sessionId);
                }
                mediaDrm.release();
            }
        }
        // The file is deleted even when the loop stopped early. File.delete also returns false for
        // a missing file, so that case raises ERROR_FILE_ACCESS too.
        File dataDirectory = context.getFilesDir();
        if (dataDirectory != null)
        {
            File dataFile = new File(dataDirectory.getAbsolutePath(), "wvOffline.json");
            if (!dataFile.delete())
            {
                DrmHelperUtils.throwVOException(VOStatusCode.ERROR_FILE_ACCESS);
            }
        }

        return;
    }

    public final MediaCrypto getMediaCrypto()
    {
        // Returns null until createDrmManager has run, and again after release.
        if (drmManager != null)
        {
            return drmManager.getMediaCrypto();
        }

        return null;
    }

    public final RightsOperation getOperation()
    {
        return operation;
    }

    @Override
    public final synchronized VOCommonDrmAgent.VODrmRightsInfo[] getRightsInfo() throws VOException
    {
        // The secondary agent needs INFO to select MODE_INFO, and runPlayerAndWait needs it to
        // collect rightsInfo.
        operation = RightsOperation.INFO;

        try
        {
            runPlayerAndWait();
        }
        catch (Exception e)
        {
            throw e;
        }

        // Returns a one-element array holding the collected rights, or null when none were found.
        if (rightsInfo != null)
        {
            return new RightsInfoImpl[]
                            { rightsInfo };
        }

        return null;
    }

    /**
     * Releases the DRM manager and drops the reference to it.
     * 
     * @see VOWidevineDrmManager#release()
     */
    public final void release()
    {
        // Clearing preparing first lets a waiting poll loop exit. The manager is then released and
        // dropped, so getMediaCrypto returns null afterwards.
        preparing = false;
        if (drmManager != null)
        {
            drmManager.release();
            drmManager = null;
        }

        return;
    }

    /**
     * Asks the DRM manager to store the license when the acquisition type is persistent.
     * 
     * @see VOWidevineDrmManager#storeLicense()
     */
    public final void storeLicense()
    {
        // Does nothing without a manager or for any acquisition type other than PERSISTENT.
        if (drmManager != null && VOWidevineAgent.EDrmLicenseAcquisitionType.PERSISTENT == licenseAcquisitionType)
        {
            drmManager.storeLicense();
        }

        return;
    }

    public final void stopPreparing()
    {
        // Ends any waiting poll loop and stops the manager but keeps it, unlike release.
        preparing = false;
        if (drmManager != null)
        {
            drmManager.stop();
        }

        return;
    }

    @Override
    public final boolean onError(VOPlayer mp, int what, int extra)
    {
        errorOccurred = true;
        preparing = false;

        return false;
    }

    @Override
    public final boolean onInformation(VOPlayer mp, int what, int extra, Object obj)
    {
        // Only information with extra equal to 3002 ends the wait. Every other notification is
        // ignored.
        if (3002 == extra)
        {
            preparing = false;
        }

        return false;
    }

    @Override
    public final void onPrepared(VOPlayer mp)
    {
        // Setting prepared makes runPlayerAndWait raise ERROR_DRM_CONTENT_NOT_RECOGNIZED once the
        // loop ends.
        prepared = true;
        preparing = false;
    }

    @Override
    public final synchronized void setContentIdentifier(String contentIdentifier) throws VOException
    {
        // Copied into the secondary agent in runPlayerAndWait and handed to the manager in
        // createDrmManager.
        this.contentIdentifier = contentIdentifier;
        return;
    }

    @Override
    public final void setLicenseAcquisitionType(VOWidevineAgent.EDrmLicenseAcquisitionType licenseType)
    {
        // Read by createDrmManager and storeLicense, and copied into the secondary agent.
        licenseAcquisitionType = licenseType;
        return;
    }

    @Override
    public final synchronized void useVOSecurityGateway(boolean useSecurityGateway) throws VOException
    {
        this.useSecurityGateway = useSecurityGateway;
        return;
    }

    public enum RightsOperation
    {
        ACQUIRE,
        DELETE,
        INFO,
        UNKNOWN;
    }

    public enum StreamType
    {
        AUDIO,
        VIDEO,
        UNKNOWN;
    }
}
