/*
 * Delegates the check to Utils.isNetworkAvailable and returns its result unchanged.
 */
package com.zentelix.deviceowner.helpers;

import android.content.Context;

import com.zentelix.deviceowner.utils.Utils;

/** Network check used before server calls. */
public class NetConnectivity {

    public static boolean isOnline(Context context) {
        return Utils.isNetworkAvailable(context);
    }
}
