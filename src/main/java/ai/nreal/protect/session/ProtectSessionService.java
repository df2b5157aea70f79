/*
 * Bound service that creates and starts a ProtectedCodec in onCreate and stops it in onDestroy, so
 * the codec lives as long as the service does. onBind hands out a SessionBinder that declares no
 * methods, so clients gain only the binding itself.
 */
package ai.nreal.protect.session;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class ProtectSessionService  extends Service {
    private static String TAG = "ProtectSessionService";

    private SessionBinder mBinder = null;
    ProtectedCodec protectedCodec;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate session");
        protectedCodec = new ProtectedCodec();
        protectedCodec.start(null, this);
        mBinder = new SessionBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate normally sets the binder first; this branch makes sure onBind never returns
        // null.
        if (mBinder == null) {
            Log.w(TAG, "onBind wiout binder instantance");
            mBinder = new SessionBinder();
        }
        return mBinder;
    }

    class SessionBinder extends Binder {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(protectedCodec != null) {
            Log.d(TAG, "onDestroy session");
            protectedCodec.stopCodec();
        }
    }
}
