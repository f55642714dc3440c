/*
 * Both methods hand their arguments unchanged to PackageHelper and return its answer, so the
 * details screen's callers need not call that helper themselves.
 */
package com.zentelix.deviceowner.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zentelix.deviceowner.helpers.PackageHelper;

/** Static package helpers of the details screen (not the package table model). */
public class AppInfo {

    /**
     * Identifies the package's signing certificate(s): the same string for packages signed with the same
     * certificate, "" when none can be read (PackageHelper.getCertificate).
     */
    public static String getCertificateSerial(String packageName, Context context) {
        return PackageHelper.getCertificate(packageName, context);
    }

    /**
     * Returns whatever PackageHelper.isPackageEnabled reports for the name, using the manager the
     * caller passes.
     */
    public static boolean isPackageEnabled(String packageName, PackageManager packageManager) {
        return PackageHelper.isPackageEnabled(packageName, packageManager);
    }
}
