/*
 * Decides once, at construction, whether this device still needs MediaDrm provisioning, and does
 * the provisioning when run as a thread. The constructor sets unsupported to true, meaning there
 * is nothing to do, in four cases: the SDK is below JELLY_BEAN_MR2, the scheme is unsupported, the
 * security level is not L3, or a test session opens without error. run() provisions only when
 * mediaDrm exists and unsupported is still false. It releases mediaDrm afterwards. getInstance
 * hands out one shared instance, so callers check getUnsupported before starting it.
 */
package com.telvanex.drm.impl;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;
import android.os.Build;

import com.telvanex.common.VOUtils;

import java.nio.charset.Charset;
import java.util.UUID;

final class ProvisioningThread extends Thread
{
    /**
     * Volatile because run() writes it without the lock that getUnsupported takes, and callers on
     * other threads must see that write.
     */
    private volatile boolean unsupported;
    private MediaDrm mediaDrm;
    private static final UUID WIDEVINE_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);
    private static ProvisioningThread instance;

    private ProvisioningThread()
    {
        unsupported = false;
        mediaDrm = null;

        if (VOUtils.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            unsupported = true;
            return;
        }

        try
        {
            mediaDrm = new MediaDrm(WIDEVINE_UUID);
            // Any security level other than L3 counts as nothing to provision.
            if (!mediaDrm.getPropertyString("securityLevel").equals("L3"))
            {
                unsupported = true;
                return;
            }

            boolean provisioned = false;
            try
            {
                // Opening and closing a session is only a probe. It succeeds on a provisioned
                // device, and NotProvisionedException marks one that needs provisioning.
                mediaDrm.closeSession(mediaDrm.openSession());
                provisioned = true;
            }
            catch (NotProvisionedException ne)
            {
                provisioned = false;
            }
            catch (Exception e)
            {
                // Any other failure returns with unsupported still false and mediaDrm kept, so
                // run() will still try to provision.
                return;
            }

            if (provisioned)
            {
                unsupported = true;
            }
        }
        catch (UnsupportedSchemeException e)
        {
            unsupported = true;
        }

    }

    public static ProvisioningThread getInstance()
    {
        synchronized (ProvisioningThread.class)
        {
            if (instance == null)
            {
                instance = new ProvisioningThread();
            }
        }

        return instance;
    }

    /**
     * Retries every 2 seconds until a response body is handed to MediaDrm. A server denial or an
     * interrupt ends the loop with no retry.
     */
    private void sendProvisionRequest(String url)
    {
        // Only a null response or a null body leads to the sleep and another request.
        boolean needRetry = true;

        while (needRetry)
        {
            VOUtils.HttpResponse2 response = VOUtils.sendHTTPRequest(url, "POST", null, null, false);
            if (response != null && response.body != null)
            {
                try
                {
                    mediaDrm.provideProvisionResponse(response.body);
                    needRetry = false;
                }
                catch (DeniedByServerException ds)
                {
                    break;
                }
            }
            else
            {
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException e)
                {
                    break;
                }
            }
        }
    }

    public final synchronized boolean getUnsupported()
    {
        return unsupported;
    }

    @Override
    public final void run()
    {
        if (mediaDrm != null)
        {
            if (!unsupported)
            {
                try
                {
                    MediaDrm.ProvisionRequest provisionRequest = mediaDrm.getProvisionRequest();
                    // The provisioning URL is the default URL with a signedRequest parameter
                    // appended. Its value is the request data decoded with the platform default
                    // charset.
                    sendProvisionRequest(provisionRequest.getDefaultUrl() + "&signedRequest=" + new String(provisionRequest.getData(), Charset.defaultCharset()));
                    // Set once the loop ends, even after a denial, so getUnsupported then reports
                    // that no further provisioning is pending.
                    unsupported = true;
                }
                catch (IllegalStateException e)
                {
                }
            }

            // Released whether or not provisioning ran, so mediaDrm must not be used after run().
            mediaDrm.release();
        }
    }
}
