/*
 * Answers whether this app is device owner, formats byte sizes, and builds the device strings used
 * in server paths.
 */
package com.zentelix.deviceowner.utils;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.Locale;

/** Device-owner state and the device identity used in server paths. */
public class DeviceOwnerUtils {

    /** This app is the device owner. */
    public static boolean isDeviceOwner(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // True only when this app's own package is the device owner, not merely a device admin.
        return dpm.isDeviceOwnerApp(context.getPackageName());
    }

    public static boolean isAppDeviceOwner() {
        // The same check against Utils.getAppContext(), for callers without a context.
        return isDeviceOwner(Utils.getAppContext());
    }

    /** Size in bytes as "512 B", "1.50 KB", "12.34 MB", "1.02 GB". */
    public static String formatSize(long size) {
        if (size < 1024) return size + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        // Divides by 1024 per unit and stops at TB: 1536 gives 1.5 at KB, so "1.50 KB"; 1048576
        // gives 1 at MB, so "1.00 MB". Sizes of 1024 TB and more still print in TB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal point a dot whatever the device language.
        return String.format(Locale.US, "%.2f %s", value, units[unit]);
    }

    /** This device's id (Settings.Secure.ANDROID_ID). */
    public static String getDeviceId() {
        String id = Settings.Secure.getString(Utils.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** Token for the licence server paths: hex SHA-256 of the seed and the device id. */
    public static String buildToken(String seed) {
        try {
            // Hashes the text seed + ":" + device id as UTF-8 and writes each byte as two
            // lowercase hex digits, giving 64 characters; any exception yields "" instead.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((seed + ":" + getDeviceId()).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Device description for server paths: manufacturer, model and Android version. */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }
}
