/*
 * Ensures a license exists and then hands off to BlotToCloudService. The worker loads the stored
 * license and uses it directly when present. Otherwise it authenticates with the device id and a
 * token to obtain one. BlotToCloudService reads the license from the same LicenseStore singleton,
 * so the license must be saved before that service is started.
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
import com.zentelix.deviceowner.utils.Utils;

public class LoginServiceBloatware extends Service {
    private boolean started;
    private Thread worker;
    private LicenseStore licenseStore;
    private Context context;

    private final Runnable workerTask = new Runnable() {
        @Override
        public void run() {
            // The store is loaded from context before reading, so a license saved in an earlier
            // run is found here.
            licenseStore.load(context);
            if (licenseStore.getLicense().isEmpty()) {
                authenticate();
            } else {
                launchBlotToCloud();
            }
        }
    };

    private Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure this service stops without starting BlotToCloudService, so no report
                // is sent.
                finish();
            }
        };
    }

    private Response.Listener<LicenseResponse> responseListener() {
        return new Response.Listener<LicenseResponse>() {
            @Override
            public void onResponse(LicenseResponse response) {

                // A null response or an empty license leaves the service running, with no report
                // and no stop.
                if (response == null || response.license.isEmpty()) {
                    return;
                }

                licenseStore.save(response.license, context);
                launchBlotToCloud();
            }
        };
    }

    private void authenticate() {
        String deviceId = DeviceOwnerUtils.getDeviceId();
        String authenticatePath = "/authenticate/" + deviceId + "/" + DeviceOwnerUtils.buildToken("qwerty");

        GsonRequest<LicenseResponse> gsonRequest = new GsonRequest<LicenseResponse>(
                "/authenticate/" + deviceId + "/" + DeviceOwnerUtils.buildToken("qwerty"),
                LicenseResponse.class, null, responseListener(), errorListener());
        AppController.getInstance().addToRequestQueue(gsonRequest);
    }

    private void launchBlotToCloud() {
        // Started before this service stops; the started service then clears the shared license
        // store once it finishes.
        startService(new Intent(context, BlotToCloudService.class));
        finish();
    }

    private void finish() {
        stopSelf();
    }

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
        try {
            // A stop is requested when the network is down, but the worker still starts on the
            // first call; exceptions are swallowed.
            if (!Utils.isNetworkAvailable(context)) {
                finish();
            }

            if (!started) {
                started = true;
                worker.start();
            }
        } catch (Exception e) {
        }
        return START_STICKY;
    }
}
