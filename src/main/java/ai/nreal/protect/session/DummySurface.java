/*
 * Builds a Surface backed by a SurfaceTexture whose GL texture is created on a dedicated looper
 * thread that holds a current EGL context requested with the protected-content attribute.
 * getSurface starts that thread and posts the EGL setup on first use, then posts texture creation
 * to the same thread and blocks the caller until the texture exists. A Handler runs posts in
 * order, so the setup always runs before any texture creation. State is kept in static fields,
 * with the class object as the monitor for the hand-off.
 */
package ai.nreal.protect.session;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

public class DummySurface extends Surface {
    /**
     * Used as an attribute key, paired with EGL_TRUE, in both the context and pbuffer attribute
     * lists below.
     */
    private static final int EGL_PROTECTED_CONTENT_EXT = 0x32C0;
    private static final String TAG = "DummySurface";

    static Handler glHandler;
    static HandlerThread handlerThread;
    static SurfaceTexture surfaceTexture;
    /**
     * Set on the calling thread as soon as the setup is posted, not when it succeeds, so the setup
     * is posted at most once per process.
     */
    static boolean eglCreated = false;

    private DummySurface(SurfaceTexture surfaceTexture) {
        super(surfaceTexture);
    }

    /**
     * glGetError can hold several queued flags, so it loops until GL_NO_ERROR and logs each one;
     * it only reports errors for a context current on the calling thread.
     */
    public static void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + GLUtils.getEGLErrorString(error));
        }
    }

    /**
     * Each call returns a new DummySurface over a new texture, while the looper thread and EGL
     * context are shared by all calls.
     */
    static Surface  getSurface()
    {
        if(!eglCreated) {
            if (glHandler == null) {
                handlerThread = new HandlerThread("glLooper");
               handlerThread.start();
                glHandler = new Handler(handlerThread.getLooper());
            }
            glHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the glLooper thread, so a RuntimeException thrown here surfaces on
                    // that thread, not in the caller of getSurface.
                    EGLDisplay eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                    if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
                        Log.e(TAG, "eglGetDisplay fail");
                        throw new RuntimeException("eglGetDisplay failed");
                    }
                    int[] version = new int[2];
                    if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
                        throw new RuntimeException("eglInitialize failed : " + GLUtils.getEGLErrorString(EGL14.eglGetError()));
                    }
                    Log.d(TAG, "egl version " + version[0] + "." + version[1]);
                    // Asks for a 32-bit RGBA config usable with ES 2 and pbuffers; only the first
                    // match is kept.
                    int[] configAttribs =
                            {
                                    EGL14.EGL_BUFFER_SIZE, 32,
                                    EGL14.EGL_ALPHA_SIZE, 8,
                                    EGL14.EGL_BLUE_SIZE, 8,
                                    EGL14.EGL_GREEN_SIZE, 8,
                                    EGL14.EGL_RED_SIZE, 8,
                                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                                    EGL14.EGL_NONE
                            };
                    int[] numCfg = new int[1];
                    EGLConfig[] config = new EGLConfig[1];
                    if (!EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, config, 0, 1, numCfg, 0)) {
                        throw new RuntimeException("eglChooseConfig failed : " + GLUtils.getEGLErrorString(EGL14.eglGetError()));
                    }

                    int[] attr =
                            {
                                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                                    EGL_PROTECTED_CONTENT_EXT, EGL14.EGL_TRUE,
                                    EGL14.EGL_NONE
                            };
                    EGLContext ctx = EGL14.eglCreateContext(eglDisplay, config[0], EGL14.EGL_NO_CONTEXT, attr, 0);

                    // The 16x16 pbuffer exists only so the context can be made current; nothing is
                    // drawn to it.
                    int[] pbaAttr = new int[]
                            {
                                    EGL14.EGL_WIDTH, 16,
                                    EGL14.EGL_HEIGHT, 16,
                                    EGL_PROTECTED_CONTENT_EXT, EGL14.EGL_TRUE,
                                    EGL14.EGL_NONE
                            };
                    EGLSurface eglSurf = EGL14.eglCreatePbufferSurface(eglDisplay, config[0], pbaAttr, 0);

                    // Both creations are checked together, and the message records which of the
                    // two failed.
                    if ((eglSurf == EGL14.EGL_NO_SURFACE) || (ctx == EGL14.EGL_NO_CONTEXT)) {
                        int err = EGL14.eglGetError();
                        throw new RuntimeException("eglCreate failed : " + GLUtils.getEGLErrorString(err) + ":" + (eglSurf == EGL14.EGL_NO_SURFACE) + " " + (ctx == EGL14.EGL_NO_CONTEXT));
                    }
                    // Making the context current on the looper thread is what lets later posts to
                    // the same handler issue GL calls.
                    EGL14.eglMakeCurrent(eglDisplay, eglSurf, eglSurf, ctx);
                }
            });
            eglCreated = true;
        }

        // Cleared before posting so the wait loop below only ends once this call's texture has
        // been assigned.
        surfaceTexture = null;
        // The lock is held from the post through the null check, and wait releases it, so the
        // notify from the GL thread cannot slip in between the check and the wait.
        synchronized (DummySurface.class) {
            glHandler.post(new Runnable() {
                @Override
                public void run() {
                    int[] genTexture = new int[1];
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glGenTextures(1, genTexture, 0);
                    checkGlError("Texture generate");
                    surfaceTexture = new SurfaceTexture(genTexture[0]);
                    //SurfaceTexture created in the egl working thread
                    synchronized (DummySurface.class) {
                        DummySurface.class.notify();
                    }

                }
            });

            // wait() can also return on a spurious wakeup or an interrupt, so it waits until the
            // texture exists and restores the interrupt afterwards.
            boolean interrupted = false;
            while (surfaceTexture == null) {
                try {
                    DummySurface.class.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        Log.d(TAG, "created");
        return new DummySurface(surfaceTexture);
    }
}
