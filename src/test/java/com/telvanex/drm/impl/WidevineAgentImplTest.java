/*
 * Exercises WidevineAgentImpl as a VOPlayer creates it for channel 101's live stream, against the
 * replacement server's licence endpoint and a shadowed MediaDrm. setUp resets the fake device and
 * answers its provisioning request, so each test starts on a provisioned device. agent builds a
 * fresh player per call, sets its data source, takes its Widevine agent and sets the content
 * identifier. The tests cover a refused licence acquisition, acquisition after a prepared
 * callback, and reading rights from, then deleting, an offline licence recorded in wvOffline.json.
 */
package com.telvanex.drm.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.media.MediaDrm;
import android.util.Base64;

import com.ralvelor.sky.skysportstv.backend.ReplacementServer;
import com.ralvelor.sky.skysportstv.host.ShadowMediaDrm;
import com.telvanex.drm.VOCommonDrmAgent.VODrmRightsInfo;
import com.telvanex.exceptions.VOException;
import com.telvanex.exceptions.VOStatusCode;
import com.telvanex.voplayer.VOPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine's part: a player on a channel, its Widevine agent, the device and the licence server. */
@RunWith(RobolectricTestRunner.class)
public class WidevineAgentImplTest
{
    private ReplacementServer server;
    private Context context;

    @Before
    public void setUp() throws Exception
    {
        server = ReplacementServer.start(0);
        context = RuntimeEnvironment.getApplication();
        ShadowMediaDrm.reset();
        MediaDrm drm = new MediaDrm(WidevineAgentImpl.WIDEVINE_UUID);
        // The provisioning response is the prefix "provisioned:" followed by the request data read
        // as UTF-8 text. The MediaDrm is released afterwards.
        String request = new String(drm.getProvisionRequest().getData(), StandardCharsets.UTF_8);
        drm.provideProvisionResponse(("provisioned:" + request).getBytes(StandardCharsets.UTF_8));
        drm.release();
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    private WidevineAgentImpl agent(String contentIdentifier) throws Exception
    {
        VOPlayer player = new VOPlayer(context);
        // Each call makes a new player, so agents from separate calls share no player.
        player.setDataSource(server.baseUrl() + "live/101.m3u8");
        WidevineAgentImpl agent = (WidevineAgentImpl)player.getAgentWidevine();
        agent.setContentIdentifier(contentIdentifier);
        return agent;
    }

    @Test
    public void acquireRightsRefusedByTheLicenceServer() throws Exception
    {
        WidevineAgentImpl agent = agent("101");
        agent.setLicenseAcquisitionURL(server.baseUrl() + "drm/license");
        try
        {
            agent.acquireRights();
            fail("the licence server refuses");
        }
        catch (VOException e)
        {
            // The licence server refuses, and acquireRights reports ERROR_GENERAL_FAILURE. No
            // offline licence is stored, so getOfflineLicenses returns null.
            assertEquals(VOStatusCode.ERROR_GENERAL_FAILURE, e.getStatusCode());
        }
        assertNull(VOWidevineDrmManager.getOfflineLicenses(context));
    }

    @Test
    public void anOperationAfterOneWhosePlayerPreparedRunsAgain() throws Exception
    {
        WidevineAgentImpl agent = agent("101");
        agent.setLicenseAcquisitionURL(server.baseUrl() + "drm/license");
        // the player of an earlier operation prepared fully (a stream without rights)
        agent.onPrepared(null);
        try
        {
            agent.acquireRights();
            fail("the licence server refuses");
        }
        catch (VOException e)
        {
            assertEquals(VOStatusCode.ERROR_GENERAL_FAILURE, e.getStatusCode());
        }
    }

    @Test
    public void rightsInfoThenDeleteStoreOverAStoredLicence() throws Exception
    {
        // A licence server grants an offline licence for content 101; the engine stores it.
        MediaDrm drm = new MediaDrm(WidevineAgentImpl.WIDEVINE_UUID);
        byte[] session = drm.openSession();
        // Requests an offline key for content 101. The licence is that request text with a
        // "licensed:" prefix, followed by the properties that the rights info later reports.
        String request = new String(drm.getKeyRequest(session, "101".getBytes(StandardCharsets.UTF_8), "video/mp4", MediaDrm.KEY_TYPE_OFFLINE, null).getData(), StandardCharsets.UTF_8);
        String licence = "licensed:" + request + "\nPlayAllowed=True\nPersistAllowed=True\nRenewAllowed=False\nLicenseDurationRemaining=3600";
        byte[] keySetId = drm.provideKeyResponse(session, licence.getBytes(StandardCharsets.UTF_8));
        // wvOffline.json in the app's files directory maps the content id to the Base64 key set
        // id; NO_WRAP adds no line breaks.
        File file = new File(context.getFilesDir(), "wvOffline.json");
        Files.write(file.toPath(), new JSONObject().put("101", Base64.encodeToString(keySetId, Base64.NO_WRAP)).toString().getBytes(StandardCharsets.UTF_8));

        // Rights come back as one persistent licence with play allowed, renewal refused and 3600
        // remaining, the same values written into the licence.
        VODrmRightsInfo[] info = agent("101").getRightsInfo();
        assertEquals(1, info.length);
        assertEquals(VODrmRightsInfo.ELicenseType.PERSISTENT, info[0].getLicenseType());
        assertTrue(info[0].isPlayAllowed());
        assertFalse(info[0].isRenewAllowed());
        assertEquals(3600, info[0].getLicenseDurationRemaining());
        // No licence stored for another content: no rights, no error.
        assertNull(agent("102").getRightsInfo());

        // deleteStore removes the file and the device's keys for that key set id, so restoreKeys
        // must then throw IllegalArgumentException.
        agent("101").deleteStore();
        assertFalse(file.exists());
        try
        {
            drm.restoreKeys(session, keySetId);
            fail("the device still holds the licence");
        }
        catch (IllegalArgumentException expected)
        {
        }
        drm.release();
    }
}
