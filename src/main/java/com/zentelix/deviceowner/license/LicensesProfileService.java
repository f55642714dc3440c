/*
 * A single background thread sends the profile lookup, and the Volley listeners decide the
 * outcome. Failures are shown through errorMessage, which the listener writes before posting
 * showErrorTask to the handler. The dialog therefore runs on the main thread after a short delay,
 * by which time clearAndFinish has already requested the stop. The context field still refers to
 * this service when the dialog is built.
 */
package com.zentelix.deviceowner.license;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zentelix.deviceowner.app.AppController;
import com.zentelix.deviceowner.knox.startup.BeginActivity;
import com.zentelix.deviceowner.utils.DialogUtils;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Looks up the device profile for the stored license. On a non-empty profile list it opens BeginActivity;
 * otherwise it shows an error dialog. Either way it clears the license store and stops.
 */
public class LicensesProfileService extends Service {
    private boolean started;
    private LicenseStore licenseStore;
    private Context context;
    Thread worker;
    private String errorMessage = "";
    /**
     * Built at field initialisation without a Looper argument, so it binds to the looper of the
     * thread creating the service, which for a service is the main thread.
     */
    private final Handler handler = new Handler();
    private final Runnable showErrorTask = new Runnable() {
        @Override
        public void run() {

            // The "203" code selects the unsupported-device text; any other message gets the
            // generic troubleshooting text.
            if (errorMessage.contentEquals("203")){
                DialogUtils.showErrorDialog(context, errorMessage, "- Your device is either Note 7 \n- Or a discontinued device device \n- Not supported please Uninstall");
            }
            else {
                DialogUtils.showErrorDialog(context, errorMessage, "- Check network connection\n- Is your phone rooted or using modifided rom?\n- Uninstall and re install\n- Please contact admin");
            }


        }
    };

    private final Runnable workerTask = new Runnable() {
        @Override
        public void run() {
            requestLicense();
        }
    };

    private Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorMessage = "Network Error";
                // Network failures wait 500 ms before the dialog, while parse and empty-result
                // failures wait 100 ms.
                handler.postDelayed(showErrorTask, 500);
                clearAndFinish();
            }
        };
    }

    private Response.Listener<String> responseListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The list is parsed untyped and only its size is read, so the shape of each
                    // profile does not matter.
                    Type type = new TypeToken<List<Object>>() {}.getType();
                    List<Object> deviceProfiles = new Gson().fromJson(response, type);
                    // An empty array "[]" gives size 0 and the "License not found" dialog; an
                    // empty body makes Gson return null, which throws here and lands in the catch.
                    if (deviceProfiles.size() <= 0) {
                        errorMessage = "License not found";
                        handler.postDelayed(showErrorTask, 100);
                        clearAndFinish();
                        return;
                    }
                    Intent intent = new Intent(context, BeginActivity.class);
                    // NEW_TASK is required to start an activity from a service context; CLEAR_TASK
                    // removes any activities already in that task first.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    clearAndFinish();
                } catch (Exception e) {
                    errorMessage = "Network Error license";
                    handler.postDelayed(showErrorTask, 100);
                    clearAndFinish();
                }

            }
        };
    }

    /**
     * With no stored license the service stops quietly, with no request and no dialog.
     */
    private void requestLicense() {
        String license = licenseStore.getLicense();
        if (license != null && license.length() > 0) {
            String uri = "/deviceprofilelicences/" + license;
            ApiRequest apiRequest = new ApiRequest("/deviceprofilelicences/" + license, null, responseListener(), errorListener());
            AppController.getInstance().addToRequestQueue(apiRequest);
        } else {
            clearAndFinish();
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
        // START_STICKY lets the system recreate the service after a kill; each recreation builds a
        // new worker in onCreate.
        return START_STICKY;
    }
}
