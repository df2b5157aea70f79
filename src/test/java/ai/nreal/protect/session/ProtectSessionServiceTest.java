/*
 * Tests ProtectSessionService against a local WidevineServer and a shadowed MediaDrm. Creating the
 * service starts a ProtectedCodec that provisions the device, gets keys for one session and starts
 * a decoder on DummySurface's surface, and destroying it releases all of that. Two more cases
 * check that onBind works before create, and that stopCodec still cleans up after a start that
 * failed part way.
 */
package ai.nreal.protect.session;

import static ai.nreal.protect.session.ProtectSessionTest.assertLogged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

import java.util.Set;

import widevine.ShadowMediaDrm;
import widevine.WidevineServer;

@RunWith(RobolectricTestRunner.class)
public class ProtectSessionServiceTest {

    @Test
    public void theServiceHoldsAProtectedCodecFromCreateToDestroy() throws Exception {
        WidevineServer server = new WidevineServer();
        // The server is built first because its constructor sets the provisioning and licence URL
        // properties that the shadowed device and drmRequester read during create.
        ServiceController<ProtectSessionService> controller = Robolectric.buildService(ProtectSessionService.class).create();
        ProtectedCodec codec = controller.get().protectedCodec;
        // Shadow.extract gives the ShadowMediaDrm behind the codec's MediaDrm, whose public fields
        // record provisioning, open sessions and sessions with keys.
        ShadowMediaDrm device = Shadow.extract(codec.mediaDrm);
        assertTrue(device.provisioned);
        assertEquals(Set.of(new String(codec.sessionId)), device.sessionsWithKeys);
        assertNotNull(codec.mediaCrypto);
        // A non-negative index shows the decoder was configured and started.
        assertTrue(codec.mediaCodec.dequeueInputBuffer(0) >= 0);
        // start got no surface, so the decoder was configured on the one DummySurface.getSurface
        // gives.
        assertLogged("ProtectedCodec", "decoder started on DummySurface");
        assertTrue(controller.get().onBind(null) instanceof ProtectSessionService.SessionBinder);

        controller.destroy();
        // Closing the session in stopCodec is what empties the device's session map.
        assertTrue(device.sessions.isEmpty());
        assertNull(codec.mediaCodec);
        assertNull(codec.mediaDrm);
        server.stop();
    }

    @Test
    public void bindWithoutCreateMakesABinder() {
        assertNotNull(Robolectric.buildService(ProtectSessionService.class).get().onBind(null));
    }

    @Test
    public void stopCodecReleasesWhatAFailedStartMade() {
        // No server is started in this test, so provisioning fails, the second openSession throws
        // inside start, and sessionId stays null while mediaDrm already exists.
        System.setProperty(WidevineServer.PROVISIONING_URL, "http://127.0.0.1:1/none?key=device");
        ProtectedCodec codec = new ProtectedCodec();
        codec.start(null, RuntimeEnvironment.getApplication());
        assertNull(codec.sessionId);
        assertLogged("ProtectedCodec", "start fail");
        codec.stopCodec();
        assertNull(codec.mediaDrm);
    }
}
