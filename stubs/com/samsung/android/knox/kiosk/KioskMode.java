// Stand-in for Samsung Knox SDK's KioskMode: no licence is ever active, so every call is refused.
package com.samsung.android.knox.kiosk;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;

import java.util.List;

public class KioskMode {

    private KioskMode() {
    }

    public static KioskMode getInstance(Context context) {
        return new KioskMode();
    }

    public List<Integer> allowHardwareKeys(List<Integer> keyCodes, boolean allow) {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public boolean isHardwareKeyAllowed(int keyCode) {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public boolean allowMultiWindowMode(boolean allow) {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public boolean isMultiWindowModeAllowed() {
        throw EnterpriseDeviceManager.notLicensed();
    }
}
