package ai.nreal.protect.session;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaDrm;
import android.media.MediaFormat;
import android.media.NotProvisionedException;
import android.util.Log;
import android.view.Surface;

import java.util.UUID;

/**
 * Holds a Widevine session with licence keys, a MediaCrypto on it and a secure video decoder that
 * uses that crypto, from start until stopCodec.
 */
public class ProtectedCodec {
    private static final String TAG = "ProtectedCodec";
    static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
    private static final String MIME_TYPE = "video/avc";

    MediaDrm mediaDrm;
    byte[] sessionId;
    MediaCrypto mediaCrypto;
    MediaCodec mediaCodec;

    /**
     * Runs on a new thread and joins it: the key request goes over the network, which a device
     * refuses on the main thread where the service calls this. A failure is logged, and what was
     * made stays for stopCodec.
     */
    public void start(final Surface surface, Context context) {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    open(surface != null ? surface : DummySurface.getSurface());
                } catch (Exception e) {
                    Log.e(TAG, "start fail", e);
                }
            }
        };
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
        }
    }

    private void open(Surface surface) throws Exception {
        mediaDrm = new MediaDrm(WIDEVINE_UUID);
        drmRequester requester = new drmRequester();
        try {
            sessionId = mediaDrm.openSession();
        } catch (NotProvisionedException e) {
            Log.i(TAG, "not provisioned");
            requester.provideProvision(mediaDrm);
            sessionId = mediaDrm.openSession();
        }
        requester.provideKeyRequest(mediaDrm, sessionId);
        mediaCrypto = new MediaCrypto(WIDEVINE_UUID, sessionId);
        mediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
        if (mediaCrypto.requiresSecureDecoderComponent(MIME_TYPE)) {
            String name = mediaCodec.getName() + ".secure";
            mediaCodec.release();
            mediaCodec = MediaCodec.createByCodecName(name);
        }
        mediaCodec.configure(MediaFormat.createVideoFormat(MIME_TYPE, 1920, 1080), surface, mediaCrypto, 0);
        mediaCodec.start();
        Log.d(TAG, "decoder started on " + surface.getClass().getSimpleName());
    }

    /**
     * Releases, in reverse order, whatever start made.
     */
    public void stopCodec() {
        if (mediaCodec != null) {
            mediaCodec.release();
            mediaCodec = null;
        }
        if (mediaCrypto != null) {
            mediaCrypto.release();
            mediaCrypto = null;
        }
        if (sessionId != null) {
            mediaDrm.closeSession(sessionId);
            sessionId = null;
        }
        if (mediaDrm != null) {
            mediaDrm.release();
            mediaDrm = null;
        }
        Log.d(TAG, "released");
    }
}
