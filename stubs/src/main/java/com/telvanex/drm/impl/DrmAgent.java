// Stand-in for the DRM agent base class of the player SDK: the agent's type, its player's stream,
// the content identifier and licence acquisition settings, and the DRM engine's handler and
// session (JniDrmManager).
package com.telvanex.drm.impl;

import android.content.Context;

import com.telvanex.exceptions.VOException;
import com.telvanex.exceptions.VOStatusCode;
import com.telvanex.voplayer.VOPlayer;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Base of the DRM agents: the settings shared by every DRM type.
 */
public abstract class DrmAgent
{
    private static final String TAG = "DrmAgent";

    protected Context context;
    protected final EDrmType drmType;
    /** The stream of the player this agent belongs to. */
    protected final StreamConfig streamConfig;
    protected String contentIdentifier;
    protected boolean useSecurityGateway;
    /** Whether licences may be kept on the device. */
    protected boolean allowOffline;
    /** DRM engine handler of the content; -1 until obtained. */
    protected long handler;
    /** DRM engine session; -1 until opened. */
    protected long session;
    private String licenseAcquisitionURL;
    private String licenseAcquisitionURLParameters;
    private String licenseAcquisitionCookies;
    private Map<String, String> licenseAcquisitionCustomHeaders;

    protected DrmAgent(Context context, EDrmType drmType, VOPlayer voPlayer)
    {
        this.context = context;
        this.drmType = drmType;
        streamConfig = new StreamConfig(voPlayer);
        contentIdentifier = null;
        useSecurityGateway = false;
        allowOffline = true;
        handler = -1;
        session = -1;
    }

    /**
     * Binds the agent to the application context; the engine's handler and session are obtained
     * later, when first needed.
     */
    protected void initialize(Context context) throws VOException
    {
        if (context == null)
        {
            DrmHelperUtils.throwVOException(VOStatusCode.ERROR_BAD_ARGUMENTS);
        }
        this.context = context;
        handler = -1;
        session = -1;
    }

    /** Obtains the engine's handler for the player's stream. */
    protected void ensureHandler() throws VOException
    {
        handler = JniDrmManager.OpenHandler(streamConfig.getStreamUri());
    }

    /** Opens the engine session once. */
    protected void ensureSession() throws VOException
    {
        if (session == -1)
        {
            session = JniDrmManager.OpenSession();
        }
    }

    /**
     * The DRM header handed to the device as key request data. The stand-in parses no stream, so
     * the header is the content identifier's text, or null without one.
     */
    public byte[] getDrmHeader()
    {
        return contentIdentifier == null ? null : contentIdentifier.getBytes(Charset.forName("UTF-8"));
    }

    public String getLicenseAcquisitionURL()
    {
        return licenseAcquisitionURL;
    }

    public void setLicenseAcquisitionURL(String url)
    {
        licenseAcquisitionURL = url;
    }

    public String getLicenseAcquisitionURLParameters()
    {
        return licenseAcquisitionURLParameters;
    }

    public void setLicenseAcquisitionURLParameters(String parameters)
    {
        licenseAcquisitionURLParameters = parameters;
    }

    public String getLicenseAcquisitionCookies()
    {
        return licenseAcquisitionCookies;
    }

    public void setLicenseAcquisitionCookies(String cookies)
    {
        licenseAcquisitionCookies = cookies;
    }

    public Map<String, String> getLicenseAcquisitionCustomHeaders()
    {
        return licenseAcquisitionCustomHeaders;
    }

    public void setLicenseAcquisitionCustomHeaders(Map<String, String> headers)
    {
        licenseAcquisitionCustomHeaders = headers;
    }

    public enum EDrmType
    {
        DRM_TYPE_UNKNOWN,
        DRM_TYPE_VODRM,
        DRM_TYPE_WIDEVINE;
    }

    /**
     * The stream an agent works on: its player's data source.
     */
    protected static final class StreamConfig
    {
        private final VOPlayer voPlayer;

        StreamConfig(VOPlayer voPlayer)
        {
            this.voPlayer = voPlayer;
        }

        public String getStreamUri()
        {
            return voPlayer == null ? null : voPlayer.getDataSource();
        }
    }
}
