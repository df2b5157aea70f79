/*
 * Checks that each DummySurface.getSurface call builds a new valid Surface over a new
 * SurfaceTexture, while every call reuses the same HandlerThread.
 */
package ai.nreal.protect.session;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.os.HandlerThread;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DummySurfaceTest {

    @Test
    public void eachCallGivesANewSurfaceOverANewSurfaceTextureOnOneGlThread() {
        Surface first = DummySurface.getSurface();
        // The static field holds only the texture of the latest call, so it is read before the
        // second call replaces it.
        SurfaceTexture firstTexture = DummySurface.surfaceTexture;
        HandlerThread glThread = DummySurface.handlerThread;
        Surface second = DummySurface.getSurface();
        assertTrue(first.isValid());
        assertNotSame(first, second);
        assertNotSame(firstTexture, DummySurface.surfaceTexture);
        // The same thread object after two calls shows getSurface keeps the thread it started
        // once, rather than starting one per surface.
        assertSame(glThread, DummySurface.handlerThread);
    }
}
