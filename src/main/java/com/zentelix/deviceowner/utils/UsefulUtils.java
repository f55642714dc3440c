/*
 * Builds the display strings of the system info screen from Build constants and from StatFs
 * queries on the data and external storage roots. Sizes are formatted by
 * DeviceOwnerUtils.formatSize.
 */
package com.zentelix.deviceowner.utils;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/** Texts for the system info screen. */
public class UsefulUtils {

    public static String getApiLevel() {
        // Example: release "13" on SDK 33 gives "Android 13 (API 33)".
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /** "free / total" of the internal data storage. */
    public static String internalStorage() {
        return storage(Environment.getDataDirectory());
    }

    /** "free / total" of the shared external storage, or "Not available" when it is not mounted. */
    public static String externalStorage() {
        // The state must be exactly MEDIA_MOUNTED. A read-only or removed volume gives the fixed
        // text and no StatFs call.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return "Not available";
        return storage(Environment.getExternalStorageDirectory());
    }

    private static String storage(File dir) {
        // getAvailableBytes is the space apps may use, which leaves out blocks the file system
        // reserves, so free plus used can come out below the total.
        StatFs stat = new StatFs(dir.getPath());
        return DeviceOwnerUtils.formatSize(stat.getAvailableBytes()) + " / " + DeviceOwnerUtils.formatSize(stat.getTotalBytes());
    }
}
