/*
 * Binds to ProtectSessionService with BIND_AUTO_CREATE, so the service is created while this
 * session is bound, and unbinds on stop. The connection callbacks only log. stop must follow a
 * start on the same instance, because unbindService is given the same mConnection object.
 */
package ai.nreal.protect.session;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class ProtectSession  {
    private  static  String TAG = "ProtectSession";

    private ServiceConnection mConnection =  new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder service){
            Log.d(TAG, "onServiceConnected");
        }
        @Override
        public void onServiceDisconnected(ComponentName name){
            Log.d(TAG, "onServiceDisconnected");
        }
    };

    public void start(Context context) {
        Intent intent = new Intent(context, ProtectSessionService.class);
        // A false result is only logged; no exception reaches the caller.
        if(!context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "bindService fail ");
        }
    }

    public  void  stop(Context context) {
        Log.e(TAG, "unbindService");
        context.unbindService(mConnection);
    }
}
