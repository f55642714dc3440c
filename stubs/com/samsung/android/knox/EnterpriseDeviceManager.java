// Stand-in for Samsung Knox SDK's com.samsung.android.knox.EnterpriseDeviceManager (the SDK is not served).
// Only the calls unnamed.LicenseManager makes. The device is the one Android reports (under Robolectric not a
// Samsung, so no Knox API level), and no Knox licence is ever active: every policy call is refused with a
// SecurityException, as Knox refuses calls without an activated licence.
package com.samsung.android.knox;

import android.content.Context;
import android.os.Build;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

public class EnterpriseDeviceManager {

    private EnterpriseDeviceManager() {
    }

    public static EnterpriseDeviceManager getInstance(Context context) {
        return new EnterpriseDeviceManager();
    }

    /** Knox API level of the device; -1 on a device that is not a Samsung. */
    public static int getAPILevel() {
        // A fixed 35 whenever the manufacturer says samsung; the SDK reports the level the
        // device's Knox actually has.
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER) ? 35 : -1;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return new ApplicationPolicy();
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return new RestrictionPolicy();
    }

    /** Every policy call ends here: no licence is active. */
    public static SecurityException notLicensed() {
        return new SecurityException("Knox licence is not activated");
    }
}
