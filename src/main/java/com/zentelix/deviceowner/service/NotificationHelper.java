/*
 * Each method writes one error-level log line under the tag NotificationHelper and returns;
 * nothing is sent, stored or shown.
 */
package com.zentelix.deviceowner.service;

import android.content.Context;
import android.util.Log;

/**
 * Reports of the licence login. The code names no endpoint for them, so they are logged.
 */
public class NotificationHelper {
    private static final String TAG = "NotificationHelper";

    public static void reportStatus(Context context, String status, String message) {
        Log.e(TAG, "reportStatus: " + status + " : " + message);
    }

    public static void reportVersion(Context context, String version) {
        Log.e(TAG, "reportVersion: " + version);
    }

    public static void reportDevice(Context context) {
        // Only the app's own package name is logged, not any device detail.
        Log.e(TAG, "reportDevice: " + context.getPackageName());
    }
}
