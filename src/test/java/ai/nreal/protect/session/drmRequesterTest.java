/*
 * Tests drmRequester's provisioning and key exchange against a fresh WidevineServer and a shadowed
 * MediaDrm in each test. Beside the success paths, it points requests at a path the server has no
 * handler for, which is retried once and then logged, and at the wrong kind of endpoint, whose
 * answer the device denies. A key request on an unprovisioned device must throw instead of being
 * logged.
 */
package ai.nreal.protect.session;

import static ai.nreal.protect.session.ProtectSessionTest.assertLogged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaDrm;
import android.media.NotProvisionedException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import java.util.Set;

import widevine.ShadowMediaDrm;
import widevine.WidevineServer;

@RunWith(RobolectricTestRunner.class)
public class drmRequesterTest {
    private WidevineServer server;
    private MediaDrm drm;
    private ShadowMediaDrm device;

    @Before
    public void setUp() throws Exception {
        server = new WidevineServer();
        drm = new MediaDrm(ProtectedCodec.WIDEVINE_UUID);
        // device is the shadow state behind drm, read and set directly by the tests.
        device = Shadow.extract(drm);
    }

    @After
    public void tearDown() {
        // The URL properties the server set stay behind after stop; the next setUp's server sets
        // them again.
        server.stop();
    }

    @Test
    public void provideProvisionProvisionsTheDevice() throws Exception {
        new drmRequester().provideProvision(drm);
        // openSession throws NotProvisionedException unless provisioning took effect, so getting
        // an id is the check.
        assertNotNull(drm.openSession());
    }

    @Test
    public void provideKeyRequestGetsKeysForTheSession() throws Exception {
        new drmRequester().provideProvision(drm);
        byte[] session = drm.openSession();
        new drmRequester().provideKeyRequest(drm, session);
        assertEquals(Set.of(new String(session)), device.sessionsWithKeys);
    }

    /** Provisioning and a key request against these paths of the server: neither may take effect. */
    private void provisionAndRequestKeys(String provisioningPath, String licensePath) throws Exception {
        // The device reads this property each time it builds a provisioning request, so setting it
        // here redirects the next provideProvision.
        System.setProperty(WidevineServer.PROVISIONING_URL, server.url(provisioningPath));
        new drmRequester().provideProvision(drm);
        assertFalse(device.provisioned);
        // Provisioning is set by hand so that openSession succeeds and the key request can still
        // be tried.
        device.provisioned = true;
        byte[] session = drm.openSession();
        // The device gives key requests an empty default URL, so the test relies on drmRequester
        // taking the licence address from this property.
        System.setProperty(WidevineServer.LICENSE_URL, server.url(licensePath));
        new drmRequester().provideKeyRequest(drm, session);
        assertTrue(device.sessionsWithKeys.isEmpty());
    }

    @Test
    public void noAnswerIsRetriedOnceThenOnlyLogged() throws Exception {
        // The server has no handler for /none, so HttpServer answers 404 and Post returns null.
        // One retry for provisioning plus one for the key request gives the two retry messages
        // counted below.
        provisionAndRequestKeys("/none?key=device", "/none");
        assertLogged("drmRequester", "No response for provisioning!");
        assertLogged("drmRequester", "No response for keyRequest!");
        assertEquals(2, ShadowLog.getLogsForTag("drmRequester").stream().filter(log -> log.msg.equals("No response and try!")).count());
    }

    @Test
    public void aWrongAnswerIsDeniedAndOnlyLogged() throws Exception {
        // Each request goes to the other kind of endpoint, so the server hashes it under the wrong
        // path name. For example, the licence answer becomes answer("provisioning", "other"),
        // which never equals answer("license", keyRequest), and the device throws
        // DeniedByServerException.
        provisionAndRequestKeys("/license?key=device", "/provisioning?signedRequest=other");
        assertLogged("drmRequester", "Server denied provisioning request");
        assertLogged("drmRequester", "Server denied keyRequest request");
    }

    @Test(expected = NotProvisionedException.class)
    public void provideKeyRequestOnAnUnprovisionedDeviceThrows() throws Exception {
        // No provisioning and no opened session: the device checks provisioning first, so
        // NotProvisionedException comes out of provideKeyRequest before the unknown session
        // matters.
        new drmRequester().provideKeyRequest(drm, "session1".getBytes());
    }
}
