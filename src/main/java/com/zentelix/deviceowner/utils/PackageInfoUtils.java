/*
 * Answers per-package questions for the package table by handing them to AppExclusionHelper,
 * PackageHelper or the PackageManager. Failed lookups come back as empty strings instead of
 * exceptions. Every method is static and keeps no state, so callers may use them in any order.
 */
package com.zentelix.deviceowner.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zentelix.deviceowner.helpers.PackageHelper;

import unnamed.AppExclusionHelper;

/** Package facts the package table is built from. */
public class PackageInfoUtils {

    /** The package may be switched off now: controllable by this app and currently enabled. */
    public static boolean isDisableable(String packageName, Context context) {
        AppExclusionHelper helper = AppExclusionHelper.getInstance();
        // Both checks must hold. isExcluded rules out this app and packages not on the device.
        // isPackageEnabled rules out packages disabled in the package manager and, as device
        // owner, hidden ones, so a package hidden earlier reads as not disableable.
        return helper.isExcluded(packageName, context) && helper.isPackageEnabled(packageName, context);
    }

    /** 1 preloaded (system), 2 from the Play Store, 3 from elsewhere (PackageHelper.getAppSource). */
    public static int getPackageType(PackageManager pm, String packageName) {
        return PackageHelper.getAppSource(pm, packageName);
    }

    /** Package that installed it, or "" when unknown. */
    public static String getInstallerName(Context context, String packageName) {
        try {
            // getInstallerPackageName can return null, and it throws for an unknown package. Both
            // cases become "", so the table never holds a null installer.
            String installer = context.getPackageManager().getInstallerPackageName(packageName);
            return installer == null ? "" : installer;
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** Path of the package's APK, or "" when it is not installed. */
    public static String getSourcePath(PackageManager pm, String packageName) {
        try {
            // MATCH_UNINSTALLED_PACKAGES lets the lookup also find packages the plain lookup would
            // miss, such as ones hidden by the device owner.
            return pm.getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getVersionName(PackageManager pm, String packageName) {
        return PackageHelper.getVersionName(pm, packageName);
    }
}
