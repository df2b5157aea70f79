/*
 * Performs two network steps for a MediaDrm: provisioning the device and fetching a license for a
 * session. Each step builds a request from MediaDrm, posts it through HttpRequester, retries once
 * after a one-second pause when no response arrives, and passes any response back to MediaDrm.
 * Provisioning runs on a new thread that the caller joins, so both methods block the caller until
 * they finish.
 */
package ai.nreal.protect.session;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

public class drmRequester {
    private  static final String TAG = "drmRequester";
    // The JVM system property ai.nreal.protect.session.licenseUrl, where set, replaces the given URL.
    private String defaultLicenseURL = System.getProperty("ai.nreal.protect.session.licenseUrl",
            "https://proxy.uat.widevine.com/proxy?video_id=GTS_HW_SECURE_ALL&provider=widevine_test");

    /**
     * Failures are logged rather than thrown, so the caller cannot tell whether provisioning
     * succeeded.
     */
    public void provideProvision(final MediaDrm drm) {
        Thread t = new Thread() {
            @Override
            public void run() {
                MediaDrm.ProvisionRequest drmRequest = drm.getProvisionRequest();
                // The request data is appended as the signedRequest query parameter, so the POST
                // itself is sent with a null body.
                String signedUrl = drmRequest.getDefaultUrl() + "&signedRequest=" + new String(drmRequest.getData());
                HttpRequester request = new HttpRequester();
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Connection", "close");
                Log.i(TAG, "request provideProvision");
                byte[] response = null;
                try {
                    response = request.Post(signedUrl, null, headers);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A null response, whether from an IOException or from Post itself, triggers
                // exactly one retry.
                if(response == null)
                {
                    try {
                        Log.w(TAG, "No response and try!");
                        Thread.sleep(1000);
                        response = request.Post(signedUrl, null, headers);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if(response == null)
                {
                    Log.e(TAG, "No response for provisioning!");
                }
                else {
                    try {
                        Log.d(TAG, "provideProvisionResponse!");
                        drm.provideProvisionResponse(response);
                    } catch (DeniedByServerException e) {
                        Log.e(TAG, "Server denied provisioning request");
                    }
                }
            }
        };
        t.start();
        try {
            // Joining makes the call synchronous; an interrupt during the join returns early while
            // the worker thread keeps running.
            t.join();
        } catch (InterruptedException e) {
        }
    }

    /**
     * NotProvisionedException from getKeyRequest propagates to the caller; network failures and
     * server denials are only logged.
     */
    public void provideKeyRequest(MediaDrm mediaDrm, byte[] sessionId) throws NotProvisionedException
    {
        String PSSH_BOX = "AAAARHBzc2gAAAAA7e+LqXnWSs6jyCfc1R0h7QAAACQIARIBNRoNd2lkZXZpbmVfdGVzdCIKMjAxNV90ZWFycyoCU0Q=";
        // The fixed init data is base64-decoded and sent with the video/mp4 type to ask for a
        // streaming license.
        byte[] pssh = Base64.decode(PSSH_BOX, Base64.DEFAULT);
        String mimeType = "video/mp4";
        MediaDrm.KeyRequest keyRequest = mediaDrm.getKeyRequest(sessionId, pssh, mimeType, MediaDrm.KEY_TYPE_STREAMING, null);
        byte[] keyMessage = keyRequest.getData();
        HttpRequester request = new HttpRequester();
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/octet-stream");
        byte[] response = null;
        try {
            // The raw key message is the body, posted to the license URL fixed when this object
            // was built.
            response = request.Post(defaultLicenseURL, keyMessage, headers);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(response == null)
        {
            try {
                Log.w(TAG, "No response and try!");
                Thread.sleep(1000);
                response = request.Post(defaultLicenseURL, keyMessage, headers);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(response == null)
        {
            Log.e(TAG, "No response for keyRequest!");
        }
        else {
            try {
                Log.d(TAG, "provideKeyResponse");
                // Installs the returned keys into the given session.
                mediaDrm.provideKeyResponse(sessionId, response);
            } catch (DeniedByServerException e) {
                Log.e(TAG, "Server denied keyRequest request");
            }
        }
    }
}
