/*
 * Keeps one shared licence string in memory and mirrors it to the preference key "license". load()
 * must run before getLicense() returns the stored value; until then it is "". The context from
 * load() or save() is kept for clear().
 */
package com.zentelix.deviceowner.license;

import android.content.Context;

import com.zentelix.deviceowner.app.AppController;

/**
 * Holds the licence the licence server granted, kept in the preferences.
 */
public class LicenseStore {
    private static final String KEY_LICENSE = "license";
    private static LicenseStore instance;
    private String license = "";
    private Context context;

    public static synchronized LicenseStore getInstance() {
        if (instance == null) {
            instance = new LicenseStore();
        }
        return instance;
    }

    public void load(Context context) {
        this.context = context;
        license = AppController.getPreference(context, KEY_LICENSE);
    }

    public String getLicense() {
        return license;
    }

    public void save(String license, Context context) {
        this.context = context;
        this.license = license;
        AppController.setPreference(context, KEY_LICENSE, license);
    }

    public void clear() {
        license = "";
        // Without an earlier load() or save() there is no context, so only the in-memory value is
        // cleared.
        if (context != null) {
            AppController.setPreference(context, KEY_LICENSE, "");
        }
    }
}
