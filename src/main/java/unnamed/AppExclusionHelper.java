/*
 * One shared instance with no fields, through which the package screens read and change packages
 * and start-up code applies device restrictions. Each change first asks DeviceOwnerUtils whether
 * this app is device owner, then calls DevicePolicyManager with the AdminReceiver component as
 * admin. Without device owner it returns 0 or false, or does nothing. Several methods are aliases:
 * isActive, isActivated and isExclusionModeActive all report device-owner status, and
 * isPackageExcluded reports the enabled state. Int results mean 1 done, 0 not done and -1 refused
 * for this app.
 */
package unnamed;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.UserManager;
import android.view.KeyEvent;

import com.zentelix.deviceowner.receivers.AdminReceiver;
import com.zentelix.deviceowner.utils.DeviceOwnerUtils;
import com.zentelix.deviceowner.utils.Utils;

/**
 * Package control with this app as device owner (DevicePolicyManager, admin receivers.AdminReceiver): a package is
 * disabled by hiding it and enabled by unhiding it. Without device owner nothing is changed and the package
 * manager's state is reported.
 */
public class AppExclusionHelper {

    public static final String MODE_DEVICE_OWNER = "device_owner_app";
    public static final String MODE_SAMSUNG = "device_samsung";
    public static final String MODE_NONE = "device_none";

    private static final AppExclusionHelper instance = new AppExclusionHelper();

    public static AppExclusionHelper getInstance() {
        return instance;
    }

    private static DevicePolicyManager dpm(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private static ComponentName admin(Context context) {
        // A new ComponentName is built per call. It must name the receiver that holds device
        // owner, or the DevicePolicyManager calls below throw SecurityException.
        return new ComponentName(context, AdminReceiver.class);
    }

    private static boolean isDeviceOwner(Context context) {
        return DeviceOwnerUtils.isDeviceOwner(context);
    }

    // ---- owner app activation: this app is the device owner ----

    public boolean isOwnerAppActive() {
        // Uses the Application context from Utils, so callers need not supply a Context.
        return isDeviceOwner(Utils.getAppContext());
    }

    public boolean isOwnerAppActivated() {
        return isOwnerAppActive();
    }

    public boolean isActivated() {
        return isOwnerAppActive();
    }

    public boolean isActive() {
        return isOwnerAppActive();
    }

    public boolean isExclusionModeActive() {
        return isOwnerAppActive();
    }

    /** How packages are controlled: "device_owner_app", "device_samsung" (Knox licence active) or "device_none". */
    public static String getAppMode() {
        Context context = Utils.getAppContext();
        // Device owner is checked first, so a device that is owner and also has an active licence
        // reports device_owner_app.
        if (isDeviceOwner(context)) return MODE_DEVICE_OWNER;
        if (Utils.isDeviceSamsungAndActivated(context)) return MODE_SAMSUNG;
        return MODE_NONE;
    }

    // ---- package state ----

    /** Installed (hidden ones too), enabled and, as device owner, not hidden. */
    public boolean isPackageEnabled(String packageName, Context context) {
        ApplicationInfo info;
        try {
            // MATCH_UNINSTALLED_PACKAGES keeps hidden packages findable, because hiding makes them
            // look uninstalled to a plain lookup.
            info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // A package disabled in the package manager is false in every mode. Without device owner
        // the hidden flag cannot be read, so the result is true. As owner, the hidden flag
        // decides.
        if (!info.enabled) return false;
        if (!isDeviceOwner(context)) return true;
        return !dpm(context).isApplicationHidden(admin(context), packageName);
    }

    public boolean isAppEnabled(String packageName, Context context) {
        return isPackageEnabled(packageName, context);
    }

    /** Enabled, in the sense the upload reports it (an excluded package is left running). */
    public boolean isPackageExcluded(String packageName, Context context) {
        // Returns exactly isPackageEnabled, so to the upload "excluded" and "enabled" are the same
        // state.
        return isPackageEnabled(packageName, context);
    }

    /** The package is on the device (hidden ones too) and is not this app: the list may switch it off and on. */
    public boolean isExcluded(String packageName, Context context) {
        // This app is refused first, so it never shows as switchable even though it is installed.
        if (packageName.equals(context.getPackageName())) return false;
        try {
            // Only existence is checked, and the returned info is discarded.
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // ---- disable / enable ----

    /** Hides the package as device owner; true when it is now hidden. */
    public boolean disablePackage(String packageName, Context context) {
        // This app and non-owner mode both return false before any DevicePolicyManager call.
        // Otherwise setApplicationHidden's own result is returned.
        if (!isDeviceOwner(context) || packageName.equals(context.getPackageName())) return false;
        return dpm(context).setApplicationHidden(admin(context), packageName, true);
    }

    /** Unhides the package as device owner; true when it is now visible. */
    public boolean enablePackage(String packageName, Context context) {
        if (!isDeviceOwner(context)) return false;
        DevicePolicyManager dpm = dpm(context);
        // The unhide result is ignored and the state is read again instead. A package that was
        // never hidden therefore also returns true.
        dpm.setApplicationHidden(admin(context), packageName, false);
        return !dpm.isApplicationHidden(admin(context), packageName);
    }

    /** 1 when the package was disabled, 0 otherwise. */
    public int disableApp(String packageName, Context context) {
        return disablePackage(packageName, context) ? 1 : 0;
    }

    public void addExclusion(String packageName, Context context) {
        // The result is dropped. Callers that need to know whether it worked use disablePackage.
        disablePackage(packageName, context);
    }

    public void removeExclusion(String packageName, Context context) {
        enablePackage(packageName, context);
    }

    // ---- uninstall and data ----

    /**
     * Uninstalls silently as device owner: 1 when the request was handed to the installer, -1 for this app
     * itself (a device owner is removed only by factory reset), 0 otherwise.
     */
    public int uninstallPackage(String packageName, boolean keepData, Context context) {
        // This check runs before the owner test, so this app always gets -1, even without device
        // owner.
        if (packageName.equals(context.getPackageName())) return -1;
        if (!isDeviceOwner(context)) return 0;
        try {
            // The result broadcast is limited to this app's package and is immutable. Request code
            // 0 with the same action gives back the same PendingIntent, so concurrent uninstalls
            // share one. The installer reports the final status there, and 1 means only that the
            // request was handed over.
            PendingIntent result = PendingIntent.getBroadcast(context, 0,
                    new Intent("com.zentelix.deviceowner.UNINSTALL_RESULT").setPackage(context.getPackageName()),
                    PendingIntent.FLAG_IMMUTABLE);
            context.getPackageManager().getPackageInstaller().uninstall(packageName, result.getIntentSender());
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Clears the package's data as device owner: 1 when asked, 0 otherwise. */
    public int clearAppData(String packageName, Context context) {
        if (!isDeviceOwner(context)) return 0;
        try {
            // The completion callback is empty, so 1 means the clear was requested, not that it
            // succeeded. clearApplicationUserData and getMainExecutor need API 28 or later.
            dpm(context).clearApplicationUserData(admin(context), packageName, context.getMainExecutor(),
                    (pkg, succeeded) -> { });
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    // ---- device locks applied at start ----

    /** Blocks factory reset and safe boot while enabled (device owner only). */
    public void setRestrictionEnabled(boolean enabled, Context context) {
        // Both restrictions follow the same flag, so they are always on or off together.
        setRestriction(context, UserManager.DISALLOW_FACTORY_RESET, enabled);
        setRestriction(context, UserManager.DISALLOW_SAFE_BOOT, enabled);
    }

    /** Lets the user add and switch users only while enabled (device owner only). */
    public void setUserAccessEnabled(boolean enabled, Context context) {
        // The flag is inverted: enabled true clears both DISALLOW restrictions, and enabled false
        // adds them.
        setRestriction(context, UserManager.DISALLOW_ADD_USER, !enabled);
        setRestriction(context, UserManager.DISALLOW_USER_SWITCH, !enabled);
    }

    /**
     * Blocks a hardware key in lock-task mode: home (3), recents (187) and power (26) map to lock-task features;
     * a device owner has no control over other keys.
     */
    public void setKeyBlocked(boolean blocked, int keyCode, Context context) {
        int feature;
        if (keyCode == KeyEvent.KEYCODE_HOME) feature = DevicePolicyManager.LOCK_TASK_FEATURE_HOME;
        else if (keyCode == KeyEvent.KEYCODE_APP_SWITCH) feature = DevicePolicyManager.LOCK_TASK_FEATURE_OVERVIEW;
        else if (keyCode == KeyEvent.KEYCODE_POWER) feature = DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS;
        else return;
        // The key mapping runs first, so an unmapped key returns even on an owner device, and the
        // owner check comes after.
        if (!isDeviceOwner(context)) return;
        DevicePolicyManager dpm = dpm(context);
        int features = dpm.getLockTaskFeatures(admin(context));
        // Lock-task features are a bitmask of what stays allowed in lock task mode. Blocking
        // clears the key's bit and unblocking sets it, leaving the other bits unchanged. For
        // example, with HOME and OVERVIEW allowed, blocking home leaves only OVERVIEW.
        dpm.setLockTaskFeatures(admin(context), blocked ? features & ~feature : features | feature);
    }

    private void setRestriction(Context context, String restriction, boolean on) {
        // Without device owner this returns silently, so both restriction setters do nothing on
        // such devices.
        if (!isDeviceOwner(context)) return;
        if (on) dpm(context).addUserRestriction(admin(context), restriction);
        else dpm(context).clearUserRestriction(admin(context), restriction);
    }
}
