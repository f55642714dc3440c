/*
 * Reports one package entry, read from a stored JSON preference, to the server along with device
 * info and the stored license, then clears the license store and stops. onStartCommand starts a
 * single background thread for each service instance. That thread either builds and queues the
 * request or clears and stops at once. Both Volley listeners end the service the same way, so the
 * server's reply is never inspected.
 */
package com.zentelix.deviceowner.license;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zentelix.deviceowner.app.AppController;
import com.zentelix.deviceowner.utils.DeviceOwnerUtils;

import org.json.JSONObject;

public class BlotToCloudService extends Service {
    /**
     * Created in onCreate and started at most once, because a Thread cannot be started twice; the
     * started flag guards the start.
     */
    private Thread worker;
    private boolean started;
    private LicenseStore licenseStore;
    private Context context;

    /**
     * Runs off the main thread; the license is checked here and again in requestDeviceWipe before
     * the path is built.
     */
    private final Runnable workerTask = new Runnable() {
        @Override
        public void run() {
            String license = licenseStore.getLicense();
            if (license != null && license.length() > 0) {
                requestDeviceWipe();
            } else {
                clearAndFinish();
            }
        }
    };

    private Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                clearAndFinish();
            }
        };
    }

    private Response.Listener<String> responseListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                clearAndFinish();
            }
        };
    }

    /**
     * Every exit path comes through here, so the shared LicenseStore is emptied whether the
     * request succeeded, failed or was never sent.
     */
    private void clearAndFinish() {
        licenseStore.clear();
        stopSelf();
    }
    private void requestDeviceWipe() {
        String license = licenseStore.getLicense();

        if (license != null && license.length() > 0) {
            // A null preference, invalid JSON or a missing key throws inside the try and ends the
            // service without sending anything.
            String bloatwareJson = AppController.getPreference(context, "KEY_JSON_BLOATWARE");
            String deviceWipePath;
            try {
                JSONObject jsonObject = new JSONObject(bloatwareJson);
                // For example, package "com.example.app", type "system" and reason "unused" give
                // "/setDeviceWipe/com.example.app/system/unused/None/Local/" followed by the
                // device info, a slash and the license.
                deviceWipePath = "/setDeviceWipe/" + jsonObject.getString("bloatpackagename")
                        + "/" + jsonObject.getString("bloattype")
                        + "/" + jsonObject.getString("bloatreason") + "/None/Local/"
                        + DeviceOwnerUtils.getDeviceInfo()
                        + "/" + license;
            } catch (Exception e) {
                clearAndFinish();
                return;
            }
            // spaces are encoded for the URL path
            deviceWipePath = deviceWipePath.replaceAll(" ", "%20");
            ApiRequest apiRequest = new ApiRequest(deviceWipePath, null, responseListener(), errorListener());
            AppController.getInstance().addToRequestQueue(apiRequest);
        } else {
            clearAndFinish();
        }
    }

    /**
     * Binding is not offered, so the service can only be started.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        started = false;
        licenseStore = LicenseStore.getInstance();
        worker = new Thread(workerTask);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        started = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!started) {
            started = true;
            worker.start();
        }
        // START_STICKY lets the system recreate the service after a kill; recreation runs onCreate
        // again, which builds a fresh worker and resets started.
        return START_STICKY;
    }
}
