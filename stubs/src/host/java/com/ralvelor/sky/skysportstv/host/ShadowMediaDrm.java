// Stand-in for the device's DRM (android.media.MediaDrm) under Robolectric, which has none: a plain
// Widevine device at security level L3. It is not provisioned until it accepts a provisioning
// response; it then opens sessions, makes key requests and keeps the licences a server grants.
// Registered with `shadows=` in src/test/resources/robolectric.properties.
package com.ralvelor.sky.skysportstv.host;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaDrm.class)
public class ShadowMediaDrm
{
    private static final UUID WIDEVINE_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);
    /** Setting naming the provisioning server's address (must contain '?'). */
    private static final String PROVISIONING_URL_SETTING = "vo.drm.provisioning.url";
    private static final String DEFAULT_PROVISIONING_URL = "https://drm.brand.example/provisioning/create?v=1";
    private static final SecureRandom random = new SecureRandom();

    // The device's state, shared by every MediaDrm of this process.
    private static boolean provisioned;
    private static String pendingProvisionRequest;
    /** Offline licences: key set id -> key status granted by the licence. */
    private static final Map<String, HashMap<String, String>> offlineLicenses = new HashMap<String, HashMap<String, String>>();
    private static int lastId;

    /** Sessions of this MediaDrm, by session id. */
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private boolean released;

    private static final class Session
    {
        String keyRequest;
        int keyType;
        HashMap<String, String> keys;
        String keySetId;
    }

    /** Back to a device that was never provisioned and holds no licence. */
    @Resetter
    public static synchronized void reset()
    {
        provisioned = false;
        pendingProvisionRequest = null;
        offlineLicenses.clear();
    }

    @Implementation
    protected void __constructor__(UUID uuid) throws UnsupportedSchemeException
    {
        // Only the scheme UUID held in WIDEVINE_UUID is accepted, and any other throws
        // UnsupportedSchemeException. The real MediaDrm accepts every scheme the device supports.
        if (!WIDEVINE_UUID.equals(uuid))
        {
            throw new UnsupportedSchemeException("scheme not supported: " + uuid);
        }
    }

    @Implementation
    protected String getPropertyString(String name)
    {
        if ("securityLevel".equals(name))
        {
            return "L3";
        }
        // Only securityLevel is answered, always with L3. The real MediaDrm also reports standard
        // properties such as vendor, version, description and algorithms, and its security level
        // depends on the device.
        throw new IllegalArgumentException("unknown property " + name);
    }

    @Implementation
    protected MediaDrm.ProvisionRequest getProvisionRequest()
    {
        String data;
        synchronized (ShadowMediaDrm.class)
        {
            pendingProvisionRequest = "provision-request:" + Long.toHexString(random.nextLong());
            data = pendingProvisionRequest;
        }
        MediaDrm.ProvisionRequest request = ReflectionHelpers.callConstructor(MediaDrm.ProvisionRequest.class);
        ReflectionHelpers.setField(request, "mData", data.getBytes(StandardCharsets.UTF_8));
        ReflectionHelpers.setField(request, "mDefaultUrl", System.getProperty(PROVISIONING_URL_SETTING, DEFAULT_PROVISIONING_URL));
        return request;
    }

    /** Accepts only "provisioned:" followed by the last provisioning request's data. */
    @Implementation
    protected void provideProvisionResponse(byte[] response) throws DeniedByServerException
    {
        synchronized (ShadowMediaDrm.class)
        {
            if (pendingProvisionRequest == null || response == null
                            || !new String(response, StandardCharsets.UTF_8).equals("provisioned:" + pendingProvisionRequest))
            {
                throw new DeniedByServerException("provisioning response not accepted");
            }
            provisioned = true;
            pendingProvisionRequest = null;
        }
    }

    @Implementation
    protected synchronized byte[] openSession() throws NotProvisionedException
    {
        checkNotReleased();
        String id;
        synchronized (ShadowMediaDrm.class)
        {
            if (!provisioned)
            {
                throw new NotProvisionedException("device not provisioned");
            }
            id = "session-" + ++lastId;
        }
        sessions.put(id, new Session());
        return id.getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected synchronized void closeSession(byte[] sessionId)
    {
        session(sessionId);
        sessions.remove(new String(sessionId, StandardCharsets.UTF_8));
    }

    /** The request's data is "key-request:<nonce>:<Base64 init data>"; the device knows no licence URL. */
    @Implementation
    protected synchronized MediaDrm.KeyRequest getKeyRequest(byte[] sessionId, byte[] init, String mimeType, int keyType, HashMap<String, String> optionalParameters)
    {
        Session session = session(sessionId);
        session.keyType = keyType;
        session.keyRequest = "key-request:" + Long.toHexString(random.nextLong()) + ":" + Base64.getEncoder().encodeToString(init == null ? new byte[0] : init);
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(request, "mData", session.keyRequest.getBytes(StandardCharsets.UTF_8));
        // The default URL is always empty and the request type always initial, whatever the key
        // type. The real MediaDrm gives a release request for KEY_TYPE_RELEASE. The MIME type and
        // optional parameters are ignored here.
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        ReflectionHelpers.setField(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return request;
    }

    /**
     * Accepts "licensed:<the session's key request>" followed by lines Name=Value (the licence's
     * terms, which become the key status). An offline licence is kept and its key set id returned.
     */
    @Implementation
    protected synchronized byte[] provideKeyResponse(byte[] sessionId, byte[] response) throws DeniedByServerException
    {
        Session session = session(sessionId);
        String[] lines = new String(response, StandardCharsets.UTF_8).split("\n");
        if (session.keyRequest == null || !lines[0].equals("licensed:" + session.keyRequest))
        {
            throw new DeniedByServerException("key response not accepted");
        }
        HashMap<String, String> keys = new HashMap<String, String>();
        keys.put("LicenseType", session.keyType == MediaDrm.KEY_TYPE_OFFLINE ? "Offline" : "Streaming");
        for (int i = 1; i < lines.length; i++)
        {
            int eq = lines[i].indexOf('=');
            if (eq > 0)
            {
                keys.put(lines[i].substring(0, eq), lines[i].substring(eq + 1));
            }
        }
        session.keys = keys;
        session.keyRequest = null;
        if (session.keyType != MediaDrm.KEY_TYPE_OFFLINE)
        {
            return new byte[0];
        }
        synchronized (ShadowMediaDrm.class)
        {
            session.keySetId = "keyset-" + ++lastId;
            offlineLicenses.put(session.keySetId, keys);
        }
        return session.keySetId.getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected synchronized void restoreKeys(byte[] sessionId, byte[] keySetId)
    {
        Session session = session(sessionId);
        String id = new String(keySetId, StandardCharsets.UTF_8);
        synchronized (ShadowMediaDrm.class)
        {
            if (!offlineLicenses.containsKey(id))
            {
                throw new IllegalArgumentException("no offline licence " + id);
            }
            session.keys = new HashMap<String, String>(offlineLicenses.get(id));
        }
        session.keySetId = id;
    }

    /** Removes the session's keys; restored offline keys are removed from the device too. */
    @Implementation
    protected synchronized void removeKeys(byte[] sessionId)
    {
        Session session = session(sessionId);
        if (session.keySetId != null)
        {
            synchronized (ShadowMediaDrm.class)
            {
                offlineLicenses.remove(session.keySetId);
            }
        }
        session.keys = null;
        session.keySetId = null;
    }

    @Implementation
    protected synchronized HashMap<String, String> queryKeyStatus(byte[] sessionId)
    {
        Session session = session(sessionId);
        return session.keys == null ? new HashMap<String, String>() : new HashMap<String, String>(session.keys);
    }

    @Implementation
    protected synchronized void close()
    {
        sessions.clear();
        released = true;
    }

    @Implementation
    protected void release()
    {
        close();
    }

    @Implementation
    protected void finalize()
    {
    }

    private Session session(byte[] sessionId)
    {
        checkNotReleased();
        Session session = sessionId == null ? null : sessions.get(new String(sessionId, StandardCharsets.UTF_8));
        if (session == null)
        {
            throw new IllegalStateException("no such session");
        }
        return session;
    }

    private void checkNotReleased()
    {
        if (released)
        {
            throw new IllegalStateException("MediaDrm released");
        }
    }
}
