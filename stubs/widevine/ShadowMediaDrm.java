/*
 * Stand-in for the device's Widevine CDM behind android.media.MediaDrm: a Robolectric shadow of
 * the natives that the library reaches. Each MediaDrm starts unprovisioned and accepts only the
 * answers that WidevineServer.answer computes from the requests it sent.
 */
package widevine;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.NotProvisionedException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@Implements(MediaDrm.class)
public class ShadowMediaDrm {
    public boolean provisioned;
    /** Open sessions, with the key request made for each (null before one). */
    public final Map<String, byte[]> sessions = new HashMap<>();
    public final Set<String> sessionsWithKeys = new HashSet<>();
    private byte[] provisionRequest;
    private int sessionCount;

    /**
     * The level argument is ignored, whereas MediaDrm opens the session at that security level.
     */
    @Implementation
    protected byte[] openSessionNative(int level) throws NotProvisionedException {
        if (!provisioned) {
            throw new NotProvisionedException("device not provisioned");
        }
        String sessionId = "session" + ++sessionCount;
        sessions.put(sessionId, null);
        return sessionId.getBytes();
    }

    @Implementation
    protected void closeSessionNative(byte[] sessionId) {
        String session = new String(sessionId);
        sessions.remove(session);
        sessionsWithKeys.remove(session);
    }

    /**
     * certType and authority are ignored.
     */
    @Implementation
    protected MediaDrm.ProvisionRequest getProvisionRequestNative(int certType, String authority) {
        provisionRequest = UUID.randomUUID().toString().getBytes();
        return request(MediaDrm.ProvisionRequest.class, provisionRequest, System.getProperty(WidevineServer.PROVISIONING_URL));
    }

    @Implementation
    protected MediaDrm.Certificate provideProvisionResponseNative(byte[] response) throws DeniedByServerException {
        if (provisionRequest == null || !Arrays.equals(response, WidevineServer.answer("provisioning", provisionRequest))) {
            throw new DeniedByServerException("provisioning response does not match the request");
        }
        provisioned = true;
        return null;
    }

    /**
     * keyType, mimeType and optionalParameters are ignored, whereas MediaDrm builds a request for
     * that key type.
     */
    @Implementation
    protected MediaDrm.KeyRequest getKeyRequestNative(byte[] sessionId, byte[] initData, String mimeType,
            int keyType, HashMap<String, String> optionalParameters) throws NotProvisionedException {
        if (!provisioned) {
            throw new NotProvisionedException("device not provisioned");
        }
        String session = new String(sessionId);
        if (!sessions.containsKey(session)) {
            throw new IllegalStateException("session not opened");
        }
        byte[] keyRequest = (session + ":" + Base64.getEncoder().encodeToString(initData)).getBytes();
        sessions.put(session, keyRequest);
        return request(MediaDrm.KeyRequest.class, keyRequest, "");
    }

    /**
     * This always gives an empty key set id, whereas MediaDrm gives one for offline keys.
     */
    @Implementation
    protected byte[] provideKeyResponse(byte[] sessionId, byte[] response) throws DeniedByServerException {
        String session = new String(sessionId);
        byte[] keyRequest = sessions.get(session);
        if (keyRequest == null || !Arrays.equals(response, WidevineServer.answer("license", keyRequest))) {
            throw new DeniedByServerException("key response does not match the session's request");
        }
        sessionsWithKeys.add(session);
        return new byte[0];
    }

    private static <T> T request(Class<T> type, byte[] data, String defaultUrl) {
        T request = ReflectionHelpers.callConstructor(type);
        ReflectionHelpers.setField(request, "mData", data);
        ReflectionHelpers.setField(request, "mDefaultUrl", defaultUrl);
        return request;
    }
}
