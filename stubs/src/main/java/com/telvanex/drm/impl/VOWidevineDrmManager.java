// Stand-in for the Widevine DRM manager of the player SDK: runs one rights operation through
// android.media.MediaDrm (the device) and keeps the offline licences in wvOffline.json
// (content identifier -> Base64 key set id) in the app's files dir.
package com.telvanex.drm.impl;

import android.content.Context;
import android.media.MediaCrypto;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.util.Base64;
import android.util.Log;

import com.telvanex.common.VOUtils;
import com.telvanex.drm.VOCommonDrmAgent;
import com.telvanex.drm.VOWidevineAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class VOWidevineDrmManager
{
    private static final String TAG = "VOWidevineDrmManager";
    private static final String OFFLINE_FILE = "wvOffline.json";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /** Error extras reported to the listener; a refused licence request reports its HTTP status. */
    private static final int ERROR_NOT_PROVISIONED = 3101;
    private static final int ERROR_NO_STORED_LICENSE = 3102;
    private static final int ERROR_DEVICE = 3103;
    private static final int ERROR_NETWORK = 4001;
    private static final int NO_ERROR = 0;

    private final Context context;
    private final VOWidevineAgent.EDrmLicenseAcquisitionType licenseAcquisitionType;
    private final String licenseAcquisitionURL;
    private final String cookies;
    private final Map<String, String> customHeaders;
    private final byte[] drmHeader;
    private final OnDrmManagerListener listener;
    private final boolean allowOffline;
    private final String contentIdentifier;
    private Mode mode;
    private MediaDrm mediaDrm;
    private byte[] sessionId;
    private byte[] keySetId;
    private RightsInfoImpl rightsInfo;

    /**
     * The stream type is not used (the stand-in holds no separate audio and video keys), nor is the
     * security gateway (there is no gateway in front of the licence server).
     */
    public VOWidevineDrmManager(Context context, VOWidevineAgent.EDrmLicenseAcquisitionType licenseAcquisitionType, String licenseAcquisitionURL, String cookies,
                    Map<String, String> customHeaders, byte[] drmHeader, WidevineAgentImpl.StreamType streamType, OnDrmManagerListener listener,
                    boolean useSecurityGateway, boolean allowOffline, String contentIdentifier)
    {
        this.context = context;
        this.licenseAcquisitionType = licenseAcquisitionType;
        this.licenseAcquisitionURL = licenseAcquisitionURL;
        this.cookies = cookies;
        this.customHeaders = customHeaders;
        this.drmHeader = drmHeader;
        this.listener = listener;
        this.allowOffline = allowOffline;
        this.contentIdentifier = contentIdentifier;
        mode = Mode.MODE_PLAYBACK;
    }

    public void setMode(Mode mode)
    {
        this.mode = mode;
    }

    /**
     * Runs the operation of the mode on the calling thread, then tells the listener.
     */
    public void start()
    {
        int error;
        try
        {
            mediaDrm = new MediaDrm(WidevineAgentImpl.WIDEVINE_UUID);
            sessionId = mediaDrm.openSession();
            switch (mode)
            {
            case MODE_INFO:
                error = readRightsInfo();
                break;

            case MODE_RELEASE:
                error = removeStoredLicense();
                break;

            default:
                error = acquireLicense();
                break;
            }
        }
        catch (NotProvisionedException e)
        {
            error = ERROR_NOT_PROVISIONED;
        }
        catch (Exception e)
        {
            Log.e(TAG, mode + " failed: " + e);
            error = ERROR_DEVICE;
        }
        // Only playback and acquisition keep the session (for MediaCrypto and storeLicense).
        if (mode == Mode.MODE_INFO || mode == Mode.MODE_RELEASE || error != NO_ERROR)
        {
            stop();
        }

        Log.d(TAG, mode + " ended with " + error);
        if (listener != null)
        {
            if (error == NO_ERROR)
            {
                listener.onDrmManagerDone(this);
            }
            else
            {
                listener.onDrmManagerError(this, error);
            }
        }
    }

    /**
     * Sends the device's key request to the licence acquisition URL (or the request's default
     * URL) and gives a 200 answer back to the device.
     */
    private int acquireLicense() throws Exception
    {
        boolean offline = licenseAcquisitionType == VOWidevineAgent.EDrmLicenseAcquisitionType.PERSISTENT && allowOffline;
        MediaDrm.KeyRequest request = mediaDrm.getKeyRequest(sessionId, drmHeader, "video/mp4", offline ? MediaDrm.KEY_TYPE_OFFLINE : MediaDrm.KEY_TYPE_STREAMING, null);
        String url = licenseAcquisitionURL != null ? licenseAcquisitionURL : request.getDefaultUrl();
        HashMap<String, String> headers = new HashMap<String, String>();
        if (customHeaders != null)
        {
            headers.putAll(customHeaders);
        }
        if (cookies != null)
        {
            headers.put("Cookie", cookies);
        }
        headers.put("Content-Type", "application/octet-stream");

        VOUtils.HttpResponse2 response = VOUtils.sendHTTPRequest(url, "POST", headers, request.getData(), true);
        if (response == null)
        {
            return ERROR_NETWORK;
        }
        if (response.status != 200 || response.body == null)
        {
            Log.e(TAG, "licence refused by " + url + ": " + response.status);
            return response.status;
        }
        keySetId = mediaDrm.provideKeyResponse(sessionId, response.body);
        return NO_ERROR;
    }

    /** Restores the content's stored licence and reads its key status. */
    private int readRightsInfo() throws Exception
    {
        byte[] stored = storedKeySetId();
        if (stored == null)
        {
            return ERROR_NO_STORED_LICENSE;
        }
        mediaDrm.restoreKeys(sessionId, stored);
        HashMap<String, String> status = mediaDrm.queryKeyStatus(sessionId);
        RightsInfoImpl info = new RightsInfoImpl();
        info.setLicenseType("Offline".equalsIgnoreCase(status.get("LicenseType")) ? VOCommonDrmAgent.VODrmRightsInfo.ELicenseType.PERSISTENT
                        : VOCommonDrmAgent.VODrmRightsInfo.ELicenseType.STREAMING);
        info.setPlayAllowed(Boolean.parseBoolean(status.get("PlayAllowed")));
        info.setPersistAllowed(Boolean.parseBoolean(status.get("PersistAllowed")));
        info.setRenewAllowed(Boolean.parseBoolean(status.get("RenewAllowed")));
        info.setLicenseDurationRemaining(parseLong(status.get("LicenseDurationRemaining")));
        info.setPlaybackDurationRemaining(parseLong(status.get("PlaybackDurationRemaining")));
        if (status.get("RenewalServerUrl") != null)
        {
            info.setRenewalServerUrl(status.get("RenewalServerUrl"));
        }
        info.getKeyStatus().putAll(status);
        rightsInfo = info;
        return NO_ERROR;
    }

    /** Restores the content's stored licence, removes it from the device and from the file. */
    private int removeStoredLicense() throws Exception
    {
        byte[] stored = storedKeySetId();
        if (stored == null)
        {
            return ERROR_NO_STORED_LICENSE;
        }
        mediaDrm.restoreKeys(sessionId, stored);
        mediaDrm.removeKeys(sessionId);
        JSONObject licenses = getOfflineLicenses(context);
        licenses.remove(contentIdentifier);
        writeOfflineLicenses(licenses);
        return NO_ERROR;
    }

    private byte[] storedKeySetId()
    {
        JSONObject licenses = getOfflineLicenses(context);
        if (licenses == null || contentIdentifier == null || licenses.optString(contentIdentifier).length() == 0)
        {
            return null;
        }
        return deserialize(licenses.optString(contentIdentifier));
    }

    private static long parseLong(String value)
    {
        try
        {
            return value == null ? 0 : Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /** Closes the session and the device. */
    public void stop()
    {
        if (mediaDrm != null)
        {
            if (sessionId != null)
            {
                mediaDrm.closeSession(sessionId);
                sessionId = null;
            }
            mediaDrm.release();
            mediaDrm = null;
        }
    }

    public void release()
    {
        stop();
    }

    /**
     * Keeps the acquired offline licence's key set id in wvOffline.json under the content
     * identifier.
     */
    public void storeLicense()
    {
        if (keySetId == null || keySetId.length == 0 || contentIdentifier == null)
        {
            return;
        }
        JSONObject licenses = getOfflineLicenses(context);
        try
        {
            if (licenses == null)
            {
                licenses = new JSONObject();
            }
            licenses.put(contentIdentifier, Base64.encodeToString(keySetId, Base64.NO_WRAP));
            writeOfflineLicenses(licenses);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "storeLicense: " + e);
        }
    }

    public MediaCrypto getMediaCrypto()
    {
        if (sessionId == null)
        {
            return null;
        }
        try
        {
            return new MediaCrypto(WidevineAgentImpl.WIDEVINE_UUID, sessionId);
        }
        catch (MediaCryptoException e)
        {
            Log.e(TAG, "getMediaCrypto: " + e);
            return null;
        }
    }

    public boolean hasRightsInfo()
    {
        return rightsInfo != null;
    }

    public RightsInfoImpl getRightsInfo()
    {
        return rightsInfo;
    }

    /** The stored offline licences, or null when there is no readable file. */
    public static JSONObject getOfflineLicenses(Context context)
    {
        File file = new File(context.getFilesDir(), OFFLINE_FILE);
        if (!file.exists())
        {
            return null;
        }
        try
        {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF8));
        }
        catch (IOException | JSONException e)
        {
            Log.e(TAG, "getOfflineLicenses: " + e);
            return null;
        }
    }

    private void writeOfflineLicenses(JSONObject licenses)
    {
        try
        {
            FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), OFFLINE_FILE));
            out.write(licenses.toString().getBytes(UTF8));
            out.close();
        }
        catch (IOException e)
        {
            Log.e(TAG, "writeOfflineLicenses: " + e);
        }
    }

    /** Decodes a Base64 key set id of wvOffline.json. */
    public static byte[] deserialize(String serialized)
    {
        return Base64.decode(serialized, Base64.NO_WRAP);
    }

    public enum Mode
    {
        MODE_PLAYBACK,
        MODE_QUERY,
        MODE_INFO,
        MODE_RELEASE;
    }

    /**
     * Told once when the operation started by start() has ended.
     */
    public interface OnDrmManagerListener
    {
        void onDrmManagerDone(VOWidevineDrmManager manager);

        void onDrmManagerError(VOWidevineDrmManager manager, int extra);
    }
}
