/*
 * Turns each section of the package details screen into one stored boolean, read through
 * SessionManager and inverted. A key that was never set reads as false, so every section shows
 * until the settings screen stores true for it.
 */
package com.zentelix.deviceowner.utils;

import android.content.Context;

/** Which sections the package details screen shows: a section shows unless its "hide_list_*" key (SettingsPWActivity) is set. */
public class DisplaySettings {

    /**
     * Reads the flag at call time through a new SessionManager, and nothing is cached here. A true
     * value hides the section and a false or missing one shows it.
     */
    private static boolean show(Context context, String hideKey) {
        return !SessionManager.getInstance(context).getBoolean(hideKey);
    }

    public static boolean showPermissions(Context context) {
        return show(context, "hide_list_permissions");
    }

    public static boolean showActivities(Context context) {
        return show(context, "hide_list_activities");
    }

    public static boolean showServices(Context context) {
        return show(context, "hide_list_services");
    }

    public static boolean showReceivers(Context context) {
        return show(context, "hide_list_receivers");
    }

    public static boolean showLibraries(Context context) {
        return show(context, "hide_list_shared_libs");
    }

    public static boolean showProviders(Context context) {
        return show(context, "hide_list_provides");
    }
}
