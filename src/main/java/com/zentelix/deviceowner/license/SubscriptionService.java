/*
 * Registers the code stored under "subscription_code" with the server, using the device id and a
 * built token. One background thread sends the request, and the Volley listeners clear the shared
 * license store and stop the service. LoginService writes that preference and starts this service,
 * so the request depends on the code being present when the worker runs.
 */
package com.zentelix.deviceowner.license;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zentelix.deviceowner.app.AppController;
import com.zentelix.deviceowner.utils.DeviceOwnerUtils;
import com.zentelix.deviceowner.utils.DialogUtils;

public class SubscriptionService extends Service {
    private boolean started;
    private LicenseStore licenseStore;
    private Context context;
    private Thread worker;


    private final Handler handler = new Handler();
    private final Runnable showErrorTask = new Runnable() {
        @Override
        public void run() {
            DialogUtils.showErrorDialog(context, "", "- Check network connection\n- Is your phone rooted or using modifided rom?\n- Uninstall and reinstall \n- Please contact admin");
        }
    };

    private final Runnable workerTask = new Runnable() {
        @Override
        public void run() {
            registerSubscription();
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
                try {
                    // Only a body containing "success" stops the service; any other body leaves it
                    // running with the store untouched, while an exception, such as a null body,
                    // clears and stops it.
                    if (response.contains("success")) {
                        clearAndFinish();
                    }
                } catch (Exception e) {
                    clearAndFinish();
                }
            }
        };
    }


    private void registerSubscription() {
        String deviceId = DeviceOwnerUtils.getDeviceId();
        String subscriptionCode = AppController.getPreference(context, "subscription_code");
        // With a null or empty code no request is queued and the service is not stopped.
        if (subscriptionCode != null && !subscriptionCode.isEmpty()) {
            // For example, device id "abc" with code "package_info_free_play" gives
            // "/register/abc/" followed by the token and "/package_info_free_play/1".
            String registerPath = "/register/" + deviceId + "/" + DeviceOwnerUtils.buildToken("qwerty") + "/" + subscriptionCode + "/1";
            ApiRequest apiRequest = new ApiRequest("/register/" + deviceId + "/" + DeviceOwnerUtils.buildToken("qwerty") + "/" + subscriptionCode + "/1", null, responseListener(), errorListener());
            AppController.getInstance().addToRequestQueue(apiRequest);
        }
    }

    private void clearAndFinish() {
        licenseStore.clear();
        stopSelf();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        licenseStore = LicenseStore.getInstance();
        started = false;
        worker = new Thread(workerTask);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!started) {
            started = true;
            worker.start();
        }
        // START_STICKY lets the system recreate the service, and onCreate then builds a new worker
        // and resets started.
        return START_STICKY;
    }
}
