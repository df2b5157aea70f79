package ai.nreal.protect.session;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import widevine.WidevineServer;

/**
 * What an app does with the library, with the stand-in servers, and with Robolectric playing the
 * system: it creates the service when the client binds and destroys it when the client unbinds.
 * Run: mvn -B -q test -Dtest=ProtectSessionExample
 */
@RunWith(RobolectricTestRunner.class)
public class ProtectSessionExample {
    @Test
    public void bindAndUnbind() throws Exception {
        ShadowLog.stream = System.out;
        WidevineServer server = new WidevineServer();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ProtectSessionService.class);
        ServiceController<ProtectSessionService> system = Robolectric.buildService(ProtectSessionService.class, intent);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ProtectSessionService.class), system.create().get().onBind(intent));

        ProtectSession session = new ProtectSession();
        session.start(app);
        shadowOf(app.getMainLooper()).idle();
        session.stop(app);
        system.unbind().destroy();
        server.stop();
    }
}
