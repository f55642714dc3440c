/*
 * Keeps one process-wide instance that owns a Volley RequestQueue. The queue is built on the first
 * request and rebuilt whenever Utils.getAppContext() returns a different context from the one it
 * was made with. The static flag and preference methods hold no state of their own: each forwards
 * to SessionManager's boolean or string store, so setFlag and setBooleanPref, for example, write
 * the same key.
 */
package com.zentelix.deviceowner.app;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.zentelix.deviceowner.utils.Utils;
import com.zentelix.deviceowner.utils.SessionManager;

/**
 * The app's Volley request queue, and flags and preferences (kept in the same store as SessionManager).
 */
public class AppController {

    private static AppController instance;

    private RequestQueue requestQueue;
    private Context queueContext;

    public static synchronized AppController getInstance() {
        if (instance == null) {
            instance = new AppController();
        }
        return instance;
    }

    public synchronized <T> void addToRequestQueue(Request<T> request) {
        Context context = Utils.getAppContext();
        // Contexts are compared by identity. The first call, with a null queue, or any call with a
        // new app context creates a fresh queue; the previous queue is replaced without being
        // stopped here.
        if (requestQueue == null || queueContext != context) {
            requestQueue = Volley.newRequestQueue(context);
            queueContext = context;
        }
        requestQueue.add(request);
    }

    public static void setFlag(Context context, String key, boolean value) {
        SessionManager.getInstance(context).setBoolean(key, value);
    }

    public static boolean getFlag(Context context, String key) {
        return SessionManager.getInstance(context).getBoolean(key);
    }

    public static void setBooleanPref(Context context, String key, boolean value) {
        setFlag(context, key, value);
    }

    public static boolean getBooleanPref(Context context, String key) {
        return getFlag(context, key);
    }

    public static void setPreference(Context context, String key, String value) {
        SessionManager.getInstance(context).setString(key, value);
    }

    public static void setStringPref(Context context, String key, String value) {
        setPreference(context, key, value);
    }

    public static String getPreference(Context context, String key) {
        return SessionManager.getInstance(context).getString(key);
    }
}
