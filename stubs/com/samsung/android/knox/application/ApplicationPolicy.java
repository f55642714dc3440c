// Stand-in for Samsung Knox SDK's ApplicationPolicy: no licence is ever active, so every call is refused.
package com.samsung.android.knox.application;

import com.samsung.android.knox.EnterpriseDeviceManager;

public class ApplicationPolicy {

    public boolean setDisableApplication(String packageName) {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public boolean setEnableApplication(String packageName) {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public boolean getApplicationStateEnabled(String packageName) {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public boolean isApplicationInstalled(String packageName) {
        throw EnterpriseDeviceManager.notLicensed();
    }
}
