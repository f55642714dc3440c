/*
 * Authenticates the device with the server using its device id and a built token. When the
 * response carries a license, the license is saved, activation is marked in preferences, and
 * status, version and device reports are sent before the service stops. If the request fails while
 * the network is up, the service writes a free subscription code and starts SubscriptionService,
 * which reads that same preference. The work runs on one background thread, started once per
 * instance.
 */
package com.zentelix.deviceowner.license;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zentelix.deviceowner.app.AppController;
import com.zentelix.deviceowner.service.NotificationHelper;
import com.zentelix.deviceowner.utils.DeviceOwnerUtils;
import com.zentelix.deviceowner.utils.Utils;

import lib.common.app.info.AppHelper;

public class LoginService extends Service {
    private boolean started;
    private Thread worker;
    private LicenseStore licenseStore;
    private Context context;

    private final Runnable workerTask = new Runnable() {
        @Override
        public void run() {
            authenticate();
        }
    };

    private Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Without network the service only stops; the free subscription is attempted only
                // when a network is reported available.
                if (Utils.isNetworkAvailable(context)) {
                    startFreeSubscription();
                }
                finish();
            }
        };
    }

    private Response.Listener<LicenseResponse> responseListener() {
        return new Response.Listener<LicenseResponse>() {
            @Override
            public void onResponse(LicenseResponse response) {

                // On a null response or an empty license nothing is saved and stopSelf is not
                // called, so the service stays running.
                if (response == null || response.license.isEmpty()) {
                    return;
                }

                // Saved before the reports are sent, so later readers of the shared LicenseStore
                // see the new license.
                licenseStore.save(response.license, context);

                AppController.setPreference(context, "ACTIVATE_LICENSE", "success");
                NotificationHelper.reportStatus(context, "Device added to system ", "OK");

                // A failure to read or report the version is swallowed, so the device report and
                // completeLogin still run.
                try {
                    String currentVersion = AppHelper.getCurrentVersion();
                    NotificationHelper.reportVersion(context, currentVersion);
                } catch (Exception e) {
                }
                NotificationHelper.reportDevice(context);

                completeLogin();
            }
        };
    }

    private void startFreeSubscription() {
        // Written before SubscriptionService starts, because its worker reads "subscription_code"
        // and sends nothing when it is empty.
        AppController.setPreference(context, "subscription_code", "package_info_free_play");
        Intent intent = new Intent(context, SubscriptionService.class);
        startService(intent);
    }

    private void authenticate() {
        String deviceId = DeviceOwnerUtils.getDeviceId();
        String authenticatePath = "/authenticate/" + deviceId + "/" + DeviceOwnerUtils.buildToken("qwerty");

        GsonRequest<LicenseResponse> gsonRequest = new GsonRequest<LicenseResponse>(
                "/authenticate/" + deviceId + "/" + DeviceOwnerUtils.buildToken("qwerty"),
                LicenseResponse.class, null, responseListener(), errorListener());
        AppController.getInstance().addToRequestQueue(gsonRequest);
    }

    private void completeLogin() {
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
            // With no network a stop is requested, but execution continues and the worker is still
            // started on the first call.
            if (!Utils.isNetworkAvailable(context)) {
                finish();
            }
            if (!started) {
                started = true;
                worker.start();
            }
        } catch (Exception e) {
        }
        // Exceptions here are swallowed, so START_STICKY is returned on every path.
        return START_STICKY;
    }
}
