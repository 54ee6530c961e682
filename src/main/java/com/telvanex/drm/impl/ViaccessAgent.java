/*
 * An agent of type DRM_TYPE_VODRM that passes maturity-rating queries and settings to native
 * JniDrmManager calls. Each getter gets a Map.Entry with a VOStatusCode key and an Integer value.
 * A null entry becomes ERROR_GENERAL_FAILURE, a key other than SUCCESS goes to
 * DrmHelperUtils.throwVOException, and otherwise the Integer is returned. The content threshold is
 * read through handler, which is created on demand when it is -1. The other calls go through
 * session, which ensureSession prepares first.
 */
package com.telvanex.drm.impl;

import android.content.Context;

import com.telvanex.drm.VOViaccessAgent;
import com.telvanex.exceptions.VOException;
import com.telvanex.exceptions.VOStatusCode;
import com.telvanex.voplayer.VOPlayer;

import java.util.Map;

/**
 * Class representing the Viaccess DRM Agent
 * 
 */
public final class ViaccessAgent extends DrmAgent implements VOViaccessAgent
{
    /**
     * create a ViaccessAgent for a Player instance
     * 
     * @param context
     *            Android application context
     * @param voPlayer
     *            player instance
     */
    public ViaccessAgent(Context context, VOPlayer voPlayer)
    {
        super(context, DrmAgent.EDrmType.DRM_TYPE_VODRM, voPlayer);

        try
        {
            // Initialization failures are only printed, so the constructor still returns an agent
            // whose handler or session may not be ready.
            initialize(context);
        }
        catch (VOException voe)
        {
            voe.printStackTrace();
        }

        return;
    }

    @Override
    public final int getContentMaturityRatingThreshold() throws VOException
    {
        // A value of -1 means no handler has been created yet, so one is created before the native
        // call.
        if (handler == -1)
        {
            ensureHandler();
        }

        Map.Entry result = JniDrmManager.GetContentMaturityRatingThresholdByHandler(handler);
        if (result == null)
        {
            throw new VOException(VOStatusCode.ERROR_GENERAL_FAILURE);
        }

        VOStatusCode errorCode = (VOStatusCode) result.getKey();
        if (errorCode != VOStatusCode.SUCCESS)
        {
            DrmHelperUtils.throwVOException(errorCode);
        }

        // The value must be an Integer for this unboxing. A different type throws
        // ClassCastException rather than a VOException.
        return ((Integer) result.getValue()).intValue();
    }

    @Override
    public final int getMaturityRatingMaxAuthorizedThreshold() throws VOException
    {
        ensureSession();
        Map.Entry result = JniDrmManager.GetMaturityRatingMaxAuthorizedThreshold(session);
        if (result == null)
        {
            throw new VOException(VOStatusCode.ERROR_GENERAL_FAILURE);
        }

        VOStatusCode errorCode = (VOStatusCode) result.getKey();
        if (errorCode != VOStatusCode.SUCCESS)
        {
            DrmHelperUtils.throwVOException(errorCode);
        }

        return ((Integer) result.getValue()).intValue();
    }

    @Override
    public final int getMaturityRatingThreshold() throws VOException
    {
        ensureSession();
        Map.Entry result = JniDrmManager.GetMaturityRatingThreshold(session);
        if (result == null)
        {
            throw new VOException(VOStatusCode.ERROR_GENERAL_FAILURE);
        }

        VOStatusCode errorCode = (VOStatusCode) result.getKey();
        if (errorCode != VOStatusCode.SUCCESS)
        {
            DrmHelperUtils.throwVOException(errorCode);
        }

        return ((Integer) result.getValue()).intValue();
    }

    @Override
    public final void setMaturityRatingThreshold(int mrThreshold) throws VOException
    {
        ensureSession();
        // The setter gets a bare status code instead of an entry. Any code other than SUCCESS is
        // wrapped in a new VOException.
        VOStatusCode result = JniDrmManager.SetMaturityRatingThreshold(session, mrThreshold);
        if (result != VOStatusCode.SUCCESS)
        {
            throw new VOException(result);
        }

        return;
    }
}
