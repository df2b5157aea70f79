/*
 * Tests how ProtectSession drives binding: start binds ProtectSessionService and stop unbinds that
 * same connection, while a refused bind is only logged. It also holds assertLogged, which the
 * other test classes in this package import statically.
 */
package ai.nreal.protect.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProtectSessionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Passes when any ShadowLog entry under the tag has exactly this message, so a different or
     * extended message fails.
     */
    static void assertLogged(String tag, String message) {
        assertTrue(tag + ": " + message, ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message)));
    }

    @Test
    public void startBindsTheServiceAndStopUnbindsThatConnection() {
        ProtectSession session = new ProtectSession();
        session.start(app);
        assertEquals(ProtectSessionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The connection ProtectSession handed to bindService; the next assertion requires stop to
        // unbind this object and no other.
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        session.stop(app);
        assertEquals(List.of(connection), shadowOf(app).getUnboundServiceConnections());
    }

    @Test
    public void aFailedBindIsOnlyLogged() {
        // A wrapper whose bindService reports failure, so start takes its failure path instead of
        // waiting for a connection.
        new ProtectSession().start(new ContextWrapper(app) {
            @Override
            public boolean bindService(Intent service, ServiceConnection connection, int flags) {
                return false;
            }
        });
        // The trailing space belongs to the logged text, since assertLogged compares messages
        // exactly.
        assertLogged("ProtectSession", "bindService fail ");
    }
}
