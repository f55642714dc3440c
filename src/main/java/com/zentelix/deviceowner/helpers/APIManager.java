/*
 * Wraps the requests the screens share around a SessionManager read at construction. Server calls
 * go through ApiClient's postRequest and are enqueued, so their results arrive in Retrofit
 * callbacks after the method returns. logoutUser reaches logoutDone on every path: server reply,
 * network failure or an error while building the request. Advanced settings, given as a model or
 * as raw JSON, all pass through applyAdvanceSettings, which stores each value as an int and sends
 * UPDATE_ADVANCE_SETTINGS as a local broadcast.
 */
package com.zentelix.deviceowner.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zentelix.deviceowner.models.ProfileListModel;
import com.zentelix.deviceowner.utils.SessionManager;
import com.zentelix.deviceowner.utils.Utils;

import org.json.JSONObject;

import java.util.Iterator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import unnamed.ApiClient;
import unnamed.AppExclusionHelper;
import unnamed.DeviceInfo;

/**
 * Calls of the vendor API that several screens share: error-log upload, logout, error replies,
 * and the profile's advanced settings.
 */
public class APIManager {
    private static final String TAG = "APIManager";
    /**
     * Paths are relative to the API client's base and are passed to postRequest.
     */
    public static final String SERVICE_LOGOUT = "app/user/logout";
    public static final String SERVICE_ERROR_LOGS = "app/error-log/create";

    private final Context context;
    private final SessionManager sessionManager;

    public APIManager(Context context) {
        this.context = context;
        this.sessionManager = SessionManager.getInstance(context);
    }

    public void handleAdvanceSettings(ProfileListModel.AdvanceSettings advanceSettings) {
        try {
            // The model is serialized with Gson and parsed again so that both overloads share one
            // path. Gson leaves out null fields by default, so unset settings keep their stored
            // values.
            applyAdvanceSettings(new JSONObject(new Gson().toJson(advanceSettings)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Takes the device profile as the server sent it; its "advancedSettings" are applied. */
    public void handleAdvanceSettings(JSONObject deviceProfile) {
        // optJSONObject gives null when the key is absent or not an object; in that case nothing
        // is stored and no broadcast is sent.
        JSONObject settings = deviceProfile.optJSONObject("advancedSettings");
        if (settings != null) {
            applyAdvanceSettings(settings);
        }
    }

    // Each setting is stored as the 1/0 flag PremiumFeaturesActivity reads, then that screen is told.
    private void applyAdvanceSettings(JSONObject settings) {
        Iterator<String> keys = settings.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = settings.opt(key);
            // true is stored as 1 and false as 0, and numbers are truncated by intValue, so 2.7
            // becomes 2. Strings, nulls and nested objects are skipped.
            if (value instanceof Boolean) {
                sessionManager.setInt(key, ((Boolean) value) ? 1 : 0);
            } else if (value instanceof Number) {
                sessionManager.setInt(key, ((Number) value).intValue());
            }
        }
        // The broadcast is sent whenever settings exist, even if no key in them was stored.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("UPDATE_ADVANCE_SETTINGS"));
    }

    public void uploadErrorLogsOnServer(String title, String message) {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("serialNumber", DeviceInfo.getSerialNumber());
            // "PD" is used when no app name is stored.
            body.addProperty("appName", TextUtils.isEmpty(sessionManager.getString("appName")) ? "PD" : sessionManager.getString("appName"));
            body.addProperty("appVersion", Utils.getAppVersion(context));
            body.addProperty("title", title);
            body.addProperty("message", message);
            // The reply is only logged, and a failed upload is not retried.
            ApiClient.getApiService().postRequest(SERVICE_ERROR_LOGS, body).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    Log.e(TAG, "uploadErrorLogsOnServer: " + response.code());
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    t.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Shows the server's "respones_msg" of an error body, or the body itself. */
    public void checkErrorResponse(String errorBody) {
        try {
            if (TextUtils.isEmpty(errorBody)) {
                return;
            }
            if (errorBody.startsWith("{") && errorBody.endsWith("}")) {
                JSONObject errorJson = new JSONObject(errorBody);
                Utils.showToast(context, errorJson.has("respones_msg") ? errorJson.optString("respones_msg") : errorJson.toString());
            } else {
                Utils.showToast(context, errorBody);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Tells the server this device logs out, then clears the session whatever the answer. */
    public void logoutUser(DialogLoader loader) {
        if (loader != null) {
            // The dialog is shown before the request and hidden in logoutDone.
            loader.showDialog();
        }
        try {
            JsonObject body = new JsonObject();
            body.addProperty("serialNumber", DeviceInfo.getSerialNumber());
            body.addProperty("fcmToken", sessionManager.getString("firebase_token"));
            ApiClient.getApiService().postRequest(SERVICE_LOGOUT, body).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // Codes other than 200 and 201 only get their error body logged.
                    if (response.code() != 200 && response.code() != 201) {
                        try {
                            Log.e(TAG, "logoutUser: " + response.errorBody().string());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    logoutDone(loader);
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    t.printStackTrace();
                    logoutDone(loader);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            logoutDone(loader);
        }
    }

    public void enableAllAppsAndLogout() {
        // Apps are enabled first, before the call returns, and then the logout request is sent
        // with no loader dialog.
        enableAllDisabledApps();
        logoutUser(null);
    }

    /** Enables every package this app has disabled (hidden packages count as uninstalled). */
    public void enableAllDisabledApps() {
        for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(PackageManager.MATCH_UNINSTALLED_PACKAGES)) {
            // A failure on one package is printed and skipped, so the remaining packages are still
            // enabled.
            try {
                if (!AppExclusionHelper.getInstance().isAppEnabled(app.packageName, context)) {
                    AppExclusionHelper.getInstance().enablePackage(app.packageName, context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void logoutDone(DialogLoader loader) {
        if (loader != null) {
            loader.hideDialog();
        }
        // The keys are reset rather than removed, so later reads return false or empty strings.
        sessionManager.setBoolean("is_logged_in", false);
        sessionManager.setString("token", "");
        sessionManager.setString("active_access_token", "");
        sessionManager.setString("api_auth_token", "");
        sessionManager.setString("profileId", "");
        // The launcher screen sends a logged-out user to the login screen.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // NEW_TASK lets a non-Activity context start the activity, and CLEAR_TASK ends the
            // activities of the existing task first.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }
}
