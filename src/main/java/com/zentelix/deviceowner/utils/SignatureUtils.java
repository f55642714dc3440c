/*
 * Has no logic of its own. Both sides of a certificate comparison come from
 * AppInfo.getCertificateSerial, so any change to the string format belongs there.
 */
package com.zentelix.deviceowner.utils;

import android.content.Context;

/** Signing-certificate string the same-certificate list compares; equal to AppInfo.getCertificateSerial. */
public class SignatureUtils {

    public static String getSignature(String packageName, Context context) {
        return AppInfo.getCertificateSerial(packageName, context);
    }
}
