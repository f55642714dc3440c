// Stand-in for Samsung Knox SDK's RestrictionPolicy: no licence is ever active, so every call is refused.
package com.samsung.android.knox.restriction;

import com.samsung.android.knox.EnterpriseDeviceManager;

public class RestrictionPolicy {

    public boolean allowOTAUpgrade(boolean allow) {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public boolean isOTAUpgradeAllowed() {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public boolean allowStatusBarExpansion(boolean allow) {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public boolean isStatusBarExpansionAllowed() {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public boolean allowFirmwareRecovery(boolean allow) {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public boolean isFirmwareRecoveryAllowed(boolean showMsg) {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public boolean allowFactoryReset(boolean allow) {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public boolean isFactoryResetAllowed() {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public boolean allowBluetooth(boolean allow) {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public boolean isBluetoothEnabled(boolean showMsg) {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public boolean isWiFiEnabled(boolean showMsg) {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public boolean isUsbDebuggingEnabled() {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public boolean allowSettingsChanges(boolean allow) {
        throw EnterpriseDeviceManager.notLicensed();
    }
}
