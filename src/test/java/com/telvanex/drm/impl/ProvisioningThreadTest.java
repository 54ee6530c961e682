/*
 * Runs one round of the ProvisioningThread singleton against the replacement server's
 * drm/provision endpoint, which the thread is pointed at through the vo.drm.provisioning.url
 * system property. ShadowMediaDrm.reset clears the fake device first. After the round,
 * getUnsupported must read true and a new MediaDrm must open and close a session. The finally
 * block clears the property and stops the server even when an assertion fails.
 */
package com.telvanex.drm.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaDrm;

import com.ralvelor.sky.skysportstv.backend.ReplacementServer;
import com.ralvelor.sky.skysportstv.host.ShadowMediaDrm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningThreadTest
{
    @Test
    public void provisioningRoundEndsWithTheDeviceProvisioned() throws Exception
    {
        ReplacementServer server = ReplacementServer.start(0);
        System.setProperty("vo.drm.provisioning.url", server.baseUrl() + "drm/provision?v=1");
        try
        {
            ShadowMediaDrm.reset();
            ProvisioningThread thread = ProvisioningThread.getInstance();
            assertFalse(thread.getUnsupported());
            thread.start();
            // Waits at most ten seconds; the assertion that follows decides the outcome if the
            // thread is still running.
            thread.join(10000);
            assertTrue(thread.getUnsupported());
            // A provisioned device opens sessions.
            MediaDrm drm = new MediaDrm(WidevineAgentImpl.WIDEVINE_UUID);
            // The session must open for the test to pass. It is then closed and the MediaDrm
            // released.
            drm.closeSession(drm.openSession());
            drm.release();
        }
        finally
        {
            System.clearProperty("vo.drm.provisioning.url");
            server.stop();
        }
    }
}
