/*
 * Wraps Knox calls so each one returns either Knox's answer or a per-method fallback when Knox
 * throws SecurityException or UnsupportedOperationException. For queries the fallback is the
 * device's own package state or "allowed"; for changes it is false or "FAILED". Every public
 * method goes through knox(), and the policy objects are fetched again from
 * EnterpriseDeviceManager on each call. Instances hold only the application context, and each
 * getInstance call makes a new one. Several method names are aliases that delegate to the same
 * check.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.util.Collections;

/**
 * The app's wrapper over Samsung Knox: support and licence status, package enable/disable and the restriction
 * switches. A call Knox refuses (no active licence, no Knox) gives the device's own state for a query, and "FAILED"
 * or false for a change.
 */
public class LicenseManager {

    /** Java access as the callers spell it: LicenseManager.factory / LicenseManager.Companion .getInstance(ctx). */
    public static class LicenseManagerFactory {
        public LicenseManager getInstance(Context context) {
            return LicenseManager.getInstance(context);
        }
    }

    /**
     * Both fields refer to the same factory, whose getInstance returns a new LicenseManager on
     * every call; nothing is cached.
     */
    public static final LicenseManagerFactory factory = new LicenseManagerFactory();
    public static final LicenseManagerFactory Companion = factory;

    private final Context context;

    public LicenseManager(Context context) {
        // Keeping the application context means an Activity passed in is not held by the manager.
        this.context = context.getApplicationContext();
    }

    public static LicenseManager getInstance(Context context) {
        return new LicenseManager(context);
    }

    private interface KnoxCall {
        boolean run();
    }

    /** Runs a Knox call; a refused call gives the fallback. */
    private static boolean knox(KnoxCall call, boolean fallback) {
        // Only these two exceptions are turned into the fallback; any other exception from Knox
        // reaches the caller.
        try {
            return call.run();
        } catch (SecurityException | UnsupportedOperationException e) {
            return fallback;
        }
    }

    private ApplicationPolicy applicationPolicy() {
        return EnterpriseDeviceManager.getInstance(context).getApplicationPolicy();
    }

    private RestrictionPolicy restrictionPolicy() {
        return EnterpriseDeviceManager.getInstance(context).getRestrictionPolicy();
    }

    // ---- support and licence ----

    /** Knox is on this device (a Samsung with a Knox API level). */
    public boolean isKnoxSupported() {
        return EnterpriseDeviceManager.getAPILevel() > 0;
    }

    public boolean isKnoxAvailable() {
        return isKnoxSupported();
    }

    public boolean isSupported() {
        return isKnoxSupported();
    }

    /** A Knox licence is active: Knox answers a policy query instead of refusing it. */
    public boolean isLicenseActive() {
        // The && stops before any Knox call on a device without Knox. The query's answer is thrown
        // away, and only whether Knox refused it decides the result, so a refused query means no
        // active licence.
        return isKnoxSupported() && knox(() -> {
            applicationPolicy().getApplicationStateEnabled(context.getPackageName());
            return true;
        }, false);
    }

    public boolean isLicenseActivated() {
        return isLicenseActive();
    }

    public boolean isKnoxLicenseActive() {
        return isLicenseActive();
    }

    /** Asks Knox to activate the licence key; the answer comes as the KNOX_LICENSE_STATUS broadcast. */
    public void activateLicense(String licenseKey) {
        // Returns before the licence is active, so isLicenseActive can still be false right after
        // this call.
        KnoxEnterpriseLicenseManager.getInstance(context).activateLicense(licenseKey);
    }

    // ---- packages ----

    public boolean isPackageInstalled(String packageName) {
        // Java evaluates the fallback argument first, so the PackageManager lookup runs even when
        // Knox answers.
        return knox(() -> applicationPolicy().isApplicationInstalled(packageName), isInstalledOnDevice(packageName));
    }

    public boolean isPackageEnabled(String packageName) {
        // When Knox refuses, the package's enabled flag from PackageManager is used, and a package
        // that is not installed counts as disabled, so isPackageDisabled returns true for it.
        return knox(() -> applicationPolicy().getApplicationStateEnabled(packageName), isEnabledOnDevice(packageName));
    }

    public boolean isPackageDisabled(String packageName) {
        return !isPackageEnabled(packageName);
    }

    public boolean disablePackage(String packageName) {
        // A refused call also gives false, so callers cannot tell a refusal from a change Knox
        // reported as not made.
        return knox(() -> applicationPolicy().setDisableApplication(packageName), false);
    }

    public boolean enablePackage(String packageName) {
        return knox(() -> applicationPolicy().setEnableApplication(packageName), false);
    }

    private boolean isInstalledOnDevice(String packageName) {
        try {
            // getApplicationInfo throws NameNotFoundException for an unknown package, which is the
            // only not-installed signal used here.
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private boolean isEnabledOnDevice(String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // ---- restriction state (a refused query reports the feature as allowed, the device default) ----

    public boolean isOtaUpdateAllowed() {
        return knox(() -> restrictionPolicy().isOTAUpgradeAllowed(), true);
    }

    public boolean isStatusBarAllowed() {
        return knox(() -> restrictionPolicy().isStatusBarExpansionAllowed(), true);
    }

    public boolean isStatusBarBlocked(Context context) {
        // Reports the inverse of isStatusBarAllowed, so a refused query gives false, meaning not
        // blocked.
        return !isStatusBarAllowed();
    }

    public boolean isHomeKeyAllowed() {
        return isKeyAllowed(3);
    }

    public boolean isBackKeyAllowed() {
        return isKeyAllowed(4);
    }

    public boolean isRecentsKeyAllowed() {
        return isKeyAllowed(187);
    }

    public boolean isPowerKeyAllowed() {
        return isKeyAllowed(26);
    }

    public boolean isVolumeUpKeyAllowed() {
        return isKeyAllowed(24);
    }

    public boolean isVolumeDownKeyAllowed() {
        return isKeyAllowed(25);
    }

    private boolean isKeyAllowed(int keyCode) {
        // Each key check asks KioskMode about one key code and falls back to true, like the other
        // restriction queries.
        return knox(() -> KioskMode.getInstance(context).isHardwareKeyAllowed(keyCode), true);
    }

    public boolean isFirmwareUpgradeAllowed() {
        return knox(() -> restrictionPolicy().isFirmwareRecoveryAllowed(false), true);
    }

    public boolean isFactoryResetAllowed() {
        return knox(() -> restrictionPolicy().isFactoryResetAllowed(), true);
    }

    public boolean isBluetoothAllowed() {
        return knox(() -> restrictionPolicy().isBluetoothEnabled(false), true);
    }

    public boolean isWifiAllowed() {
        return knox(() -> restrictionPolicy().isWiFiEnabled(false), true);
    }

    public boolean isMultiWindowAllowed() {
        return knox(() -> KioskMode.getInstance(context).isMultiWindowModeAllowed(), true);
    }

    public boolean isUsbDebuggingAllowed() {
        return knox(() -> restrictionPolicy().isUsbDebuggingEnabled(), true);
    }

    // ---- restriction changes ("OK" or true when Knox applied them) ----

    private static String status(boolean applied) {
        // Maps true to "OK" and false, including a refused call, to "FAILED".
        return applied ? "OK" : "FAILED";
    }

    public String setStatusBarDisabled(boolean disabled) {
        // The flag is inverted: setStatusBarDisabled(true) calls allowStatusBarExpansion(false).
        return status(knox(() -> restrictionPolicy().allowStatusBarExpansion(!disabled), false));
    }

    public String setHardwareKeyAllowed(boolean allowed, int keyCode, Context context) {
        // The result of allowHardwareKeys is ignored, so this reports "OK" whenever Knox does not
        // throw. The key is passed as a one-element list, and the Context argument is used rather
        // than the stored one.
        return status(knox(() -> {
            KioskMode.getInstance(context).allowHardwareKeys(Collections.singletonList(keyCode), allowed);
            return true;
        }, false));
    }

    public String setMultiWindowAllowed(boolean allowed) {
        return status(knox(() -> KioskMode.getInstance(context).allowMultiWindowMode(allowed), false));
    }

    public String setOtaUpdateAllowed(boolean allowed) {
        return status(knox(() -> restrictionPolicy().allowOTAUpgrade(allowed), false));
    }

    public boolean setFirmwareUpgradeAllowed(boolean allowed) {
        return knox(() -> restrictionPolicy().allowFirmwareRecovery(allowed), false);
    }

    public boolean setBluetoothAllowed(boolean allowed) {
        return knox(() -> restrictionPolicy().allowBluetooth(allowed), false);
    }

    /** Kiosk locks applied at start on an activated device: settings changes, factory reset, OTA, multi-window. */
    public boolean setRestrictionsEnabled(boolean enabled) {
        // This and the three setters below invert their flag before passing it on, so enabled true
        // means allow false; for example, setDeviceLockEnabled(true) calls
        // allowFactoryReset(false). A refused call gives false.
        return knox(() -> restrictionPolicy().allowSettingsChanges(!enabled), false);
    }

    public boolean setDeviceLockEnabled(boolean enabled) {
        return knox(() -> restrictionPolicy().allowFactoryReset(!enabled), false);
    }

    public boolean setControlEnabled(boolean enabled) {
        return knox(() -> restrictionPolicy().allowOTAUpgrade(!enabled), false);
    }

    public boolean setFeatureEnabled(boolean enabled) {
        return knox(() -> KioskMode.getInstance(context).allowMultiWindowMode(!enabled), false);
    }
}
