/*
 * Wraps the default SharedPreferences in typed getters and setters with fixed defaults, so callers
 * never pass a default themselves. getInstance builds a new wrapper on every call, and the shared
 * state is the preferences file, not this object. Setters use apply(), so later reads in the
 * process see the value at once while the disk write is queued.
 */
package com.zentelix.deviceowner.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's stored settings and session values, over the default SharedPreferences (the file the list screens
 * read their settings from). A key that was never set gives
 * "", false or 0.
 */
public class SessionManager {

    private final SharedPreferences preferences;

    private SessionManager(Context context) {
        // Using the application context keeps a passed-in Activity from being held through this
        // wrapper.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static SessionManager getInstance(Context context) {
        return new SessionManager(context);
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public long getLong(String key) {
        return preferences.getLong(key, 0L);
    }

    public void setString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void setInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
