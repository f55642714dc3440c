/*
 * Shows a screen of switches for device restrictions, applies each choice through LicenseManager
 * and saves it in SessionManager as 1 or 0 under a "_status" key. onCreate fills the shared
 * context and sessionManager fields, reads the extras and sets view visibility. It then runs
 * syncSwitches, which sets every switch from stored values and policy queries and reapplies each
 * stored choice, and only then runs setupListeners. After that, each toggle goes from its lambda
 * to a static on...Changed method, which stores the value and calls applySetting with a numeric
 * type that picks the LicenseManager call. A local broadcast with action UPDATE_ADVANCE_SETTINGS
 * reruns syncSwitches for as long as the activity exists.
 */
package com.zentelix.deviceowner.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentelix.deviceowner.PDCApp;
import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.utils.SessionManager;
import com.zentelix.deviceowner.utils.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.text.StringsKt;

import unnamed.LicenseManager;

/**
 * A checked switch means the restriction is on. For the "allowed" setters, applySetting passes the
 * negated flag, so checking the Home key switch calls setHardwareKeyAllowed(false, KEYCODE_HOME,
 * context).
 */
public final class PremiumFeaturesActivity extends AppCompatActivity {

    /**
     * Maps a layout resource id to its looked-up View so that findCachedView searches the
     * hierarchy only once per id. Insertion order is kept but nothing here relies on it.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();
    /**
     * Assigned in onCreate. Every static handler dereferences it directly, so no handler may run
     * before onCreate has set it.
     */
    public SessionManager sessionManager;
    /**
     * Filled by readIntentExtras from the "is_premium_features" extra. It stays false when the
     * intent carries no extras.
     */
    public boolean isPremiumFeatures;
    /**
     * Set to this in onCreate. It is passed to Utils, LicenseManager and toasts, and is null until
     * onCreate runs.
     */
    public Context context;
    public final String logTag = "PremiumFeatures";

    /**
     * Registered in onCreate for the UPDATE_ADVANCE_SETTINGS action on the app-local
     * LocalBroadcastManager and unregistered in onDestroy. Each broadcast re-reads all stored
     * statuses and reapplies them.
     */
    public final BroadcastReceiver updateReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // This runs after setupListeners has attached the handlers. Any setChecked in
                    // syncSwitches that changes a switch therefore also fires that switch's
                    // handler, which writes the status again and calls applySetting a second time.
                    refreshSwitches(PremiumFeaturesActivity.this);
                }
            };

    /**
     * Bound to the toolbar back icon in onCreate. It only closes this activity.
     */
    public static final void onBackClicked(PremiumFeaturesActivity activity, View view) {
        activity.finish();
    }

    /**
     * Static bridge so that the anonymous receiver can reach the instance method syncSwitches.
     */
    public static final void refreshSwitches(PremiumFeaturesActivity activity) {
        activity.syncSwitches();
    }

    /**
     * Each on...Changed handler follows the same pattern: it writes the status first and then
     * applies it. If applySetting then fails and unchecks the switch, that setChecked(false)
     * re-enters the handler and overwrites the status with 0.
     */
    public static final void onBixbyChanged(
            PremiumFeaturesActivity activity, CompoundButton buttonView, boolean isChecked) {
        SessionManager sessionManager = activity.sessionManager;
        sessionManager.setInt("bixby_status", (isChecked ? 1 : 0));
        // Type 16 is the Bixby case in applySetting. When checked it disables both Bixby packages,
        // and when unchecked it enables both.
        activity.applySetting(16, isChecked);
    }

    public static final void onOtaChanged(
            PremiumFeaturesActivity activity, CompoundButton buttonView, boolean isChecked) {
        SessionManager sessionManager = activity.sessionManager;
        sessionManager.setInt("over_the_air_status", (isChecked ? 1 : 0));
        // Type 17 calls setOtaUpdateAllowed with the negated flag and treats any result other than
        // "OK" as a failure.
        activity.applySetting(17, isChecked);
    }

    public static final void onGearVrChanged(
            PremiumFeaturesActivity activity, CompoundButton buttonView, boolean isChecked) {
        SessionManager sessionManager = activity.sessionManager;
        sessionManager.setInt("gear_vr_status", (isChecked ? 1 : 0));
        activity.applySetting(18, isChecked);
    }

    public static final void onStatusBarChanged(
            PremiumFeaturesActivity activity, CompoundButton buttonView, boolean isChecked) {
        SessionManager sessionManager = activity.sessionManager;
        sessionManager.setInt("status_bar_status", (isChecked ? 1 : 0));
        // Type 1 passes isChecked straight to setStatusBarDisabled, so true means the status bar
        // is disabled. No negation is needed here, unlike the key cases.
        activity.applySetting(1, isChecked);
    }

    public static final void onHomeKeyChanged(
            PremiumFeaturesActivity activity, CompoundButton buttonView, boolean isChecked) {
        SessionManager sessionManager = activity.sessionManager;
        sessionManager.setInt("home_key_status", (isChecked ? 1 : 0));
        activity.applySetting(2, isChecked);
    }

    public static final void onBackKeyChanged(
            PremiumFeaturesActivity activity, CompoundButton buttonView, boolean isChecked) {
        SessionManager sessionManager = activity.sessionManager;
        sessionManager.setInt("back_key_status", (isChecked ? 1 : 0));
        activity.applySetting(3, isChecked);
    }

    public static final void onRecentsKeyChanged(
            PremiumFeaturesActivity activity, CompoundButton buttonView, boolean isChecked) {
        SessionManager sessionManager = activity.sessionManager;
        sessionManager.setInt("recents_key_status", (isChecked ? 1 : 0));
        // Type 4 covers two key codes, KEYCODE_MENU and KEYCODE_APP_SWITCH, under one stored
        // status.
        activity.applySetting(4, isChecked);
    }

    public static final void onPowerKeyChanged(
            PremiumFeaturesActivity activity, CompoundButton buttonView, boolean isChecked) {
        SessionManager sessionManager = activity.sessionManager;
        sessionManager.setInt("power_key_status", (isChecked ? 1 : 0));
        activity.applySetting(5, isChecked);
    }

    public static final void onFirmwareUpgradeChanged(
            PremiumFeaturesActivity activity, CompoundButton buttonView, boolean isChecked) {
        SessionManager sessionManager = activity.sessionManager;
        sessionManager.setInt("firmware_upgrade_status", (isChecked ? 1 : 0));
        // Type 6 uses a boolean-returning setter instead of an "OK" string, so a false return is
        // treated as the failure.
        activity.applySetting(6, isChecked);
    }

    public static final void onFactoryResetChanged(
            PremiumFeaturesActivity activity, CompoundButton buttonView, boolean isChecked) {
        SessionManager sessionManager = activity.sessionManager;
        sessionManager.setInt("factory_reset_status", (isChecked ? 1 : 0));
        // Type 7 maps to setDeviceLockEnabled(isChecked).
        activity.applySetting(7, isChecked);
    }

    public static final void onVolumeUpKeyChanged(
            PremiumFeaturesActivity activity, CompoundButton buttonView, boolean isChecked) {
        SessionManager sessionManager = activity.sessionManager;
        sessionManager.setInt("volume_up_key_status", (isChecked ? 1 : 0));
        activity.applySetting(8, isChecked);
    }

    /**
     * The only handler that writes two keys. "volume_down_key_status" and "volume_key_status" both
     * receive the same 1 or 0, but syncSwitches reads only "volume_down_key_status" back.
     */
    public static final void onVolumeDownKeyChanged(
            PremiumFeaturesActivity activity, CompoundButton buttonView, boolean isChecked) {
        SessionManager sessionManager = activity.sessionManager;
        sessionManager.setInt("volume_down_key_status", (isChecked ? 1 : 0));
        sessionManager.setInt("volume_key_status", (isChecked ? 1 : 0));
        // The type code is 15, not the next number after volume up's 8. Types are matched by
        // number in applySetting, not by order.
        activity.applySetting(15, isChecked);
    }

    public static final void onBluetoothChanged(
            PremiumFeaturesActivity activity, CompoundButton buttonView, boolean isChecked) {
        SessionManager sessionManager = activity.sessionManager;
        sessionManager.setInt("bluetooth_status", (isChecked ? 1 : 0));
        // Type 9, like type 6, checks a boolean result from setBluetoothAllowed.
        activity.applySetting(9, isChecked);
    }

    public static final void onWifiChanged(
            PremiumFeaturesActivity activity, CompoundButton buttonView, boolean isChecked) {
        SessionManager sessionManager = activity.sessionManager;
        sessionManager.setInt("wifi_status", (isChecked ? 1 : 0));
        activity.applySetting(10, isChecked);
    }

    public static final void onMultiWindowChanged(
            PremiumFeaturesActivity activity, CompoundButton buttonView, boolean isChecked) {
        SessionManager sessionManager = activity.sessionManager;
        sessionManager.setInt("multi_window_status", (isChecked ? 1 : 0));
        // Type 12 calls setMultiWindowAllowed with the negated flag and checks for an "OK" string.
        activity.applySetting(12, isChecked);
    }

    public static final void onUsbDebuggingChanged(
            PremiumFeaturesActivity activity, CompoundButton buttonView, boolean isChecked) {
        SessionManager sessionManager = activity.sessionManager;
        sessionManager.setInt("usb_debugging_status", (isChecked ? 1 : 0));
        activity.applySetting(13, isChecked);
    }

    public static final void onUnknownSourceChanged(
            PremiumFeaturesActivity activity, CompoundButton buttonView, boolean isChecked) {
        SessionManager sessionManager = activity.sessionManager;
        sessionManager.setInt("unknown_source_status", (isChecked ? 1 : 0));
        activity.applySetting(14, isChecked);
    }

    public static final void onGpsChanged(
            PremiumFeaturesActivity activity, CompoundButton buttonView, boolean isChecked) {
        SessionManager sessionManager = activity.sessionManager;
        sessionManager.setInt("gps_status", (isChecked ? 1 : 0));
        activity.applySetting(11, isChecked);
    }

    /**
     * The getIntent() and getExtras() checks avoid a null dereference when the activity is started
     * without extras.
     */
    public final void readIntentExtras() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            // Bundle.getBoolean returns false when the key is missing or holds a non-boolean
            // value.
            isPremiumFeatures = extras.getBoolean("is_premium_features");
        }
    }

    /**
     * Sets the toolbar and makes the Bixby, OTA and Gear VR rows visible on every device. The
     * Samsung check below can then only hide the Bixby row, never the other two.
     */
    public final void configureVisibility() {
        ((ImageView) findCachedView(R.id.iv_toolbar_back)).setVisibility(View.VISIBLE);
        ((TextView) findCachedView(R.id.tv_toolbar_title)).setText(getString(R.string.nav_item_premium));
        ((LinearLayout) findCachedView(R.id.ll_disable_bixby)).setVisibility(View.VISIBLE);
        ((LinearLayout) findCachedView(R.id.ll_disable_ota)).setVisibility(View.VISIBLE);
        ((LinearLayout) findCachedView(R.id.ll_disable_gear_vr)).setVisibility(View.VISIBLE);
        // On devices that fail this check, the Bixby row stays visible whether or not the Bixby
        // packages exist.
        if (Utils.isDeviceSamsungAndActivated(context)) {
            LicenseManager.LicenseManagerFactory licenseManagerFactory = LicenseManager.factory;
            LicenseManager licenseManager = licenseManagerFactory.getInstance(context);
            // The row stays visible if either Bixby package is installed. It is hidden only when
            // both checks return false.
            if (licenseManager.isPackageInstalled("com.samsung.android.bixby.service")) {
                ((LinearLayout) findCachedView(R.id.ll_disable_bixby)).setVisibility(View.VISIBLE);
            } else {
                LicenseManager licenseManager2 = licenseManagerFactory.getInstance(context);
                if (licenseManager2.isPackageInstalled("com.samsung.android.app.settings.bixby")) {
                    ((LinearLayout) findCachedView(R.id.ll_disable_bixby)).setVisibility(View.VISIBLE);
                } else {
                    ((LinearLayout) findCachedView(R.id.ll_disable_bixby)).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * For each restriction it sets the switch, then calls applySetting with the stored value.
     * Opening the screen or receiving the update broadcast therefore pushes every saved choice to
     * the device again, not just redraws the UI.
     */
    public final void syncSwitches() {
        // Built with the constructor, while applySetting obtains its instance from
        // LicenseManager.factory.
        LicenseManager licenseManager = new LicenseManager(context);
        ((SwitchCompat) findCachedView(R.id.switch_disable_bixby))
                .setChecked(
                        licenseManager.isPackageEnabled("com.samsung.android.bixby.service")
                                && licenseManager.isPackageEnabled("com.samsung.android.app.settings.bixby")
                                ? (sessionManager.getInt("bixby_status") == 1)
                                : true);
        // In the line above, && binds tighter than ?:. The switch shows the stored value only when
        // both Bixby packages are enabled; otherwise it shows checked. Here the stored disable is
        // reapplied only when at least one Bixby package is installed; otherwise type 16 runs with
        // false and enables both packages.
        applySetting(16, sessionManager.getInt("bixby_status") == 1
                && (licenseManager.isPackageInstalled("com.samsung.android.bixby.service")
                || licenseManager.isPackageInstalled("com.samsung.android.app.settings.bixby")));
        ((SwitchCompat) findCachedView(R.id.switch_disable_ota))
                .setChecked(
                        licenseManager.isOtaUpdateAllowed()
                                ? (sessionManager.getInt("over_the_air_status") == 1)
                                : true);
        // Worked case: OTA updates are already disallowed and "over_the_air_status" is 0. The
        // switch shows checked, but this call passes false, so setOtaUpdateAllowed(true) runs and
        // the checked switch no longer matches the policy.
        applySetting(17, sessionManager.getInt("over_the_air_status") == 1);
        ((SwitchCompat) findCachedView(R.id.switch_gear_vr))
                .setChecked(
                        licenseManager.isPackageEnabled("com.samsung.android.hmt.vrsvc")
                                ? (sessionManager.getInt("gear_vr_status") == 1)
                                : true);
        // Gear VR follows the Bixby pattern with a single package. The disable is reapplied only
        // when "com.samsung.android.hmt.vrsvc" is installed.
        applySetting(18, sessionManager.getInt("gear_vr_status") == 1
                && licenseManager.isPackageInstalled("com.samsung.android.hmt.vrsvc"));
        ((SwitchCompat) findCachedView(R.id.switch_status_bar))
                .setChecked(
                        licenseManager.isStatusBarAllowed()
                                ? licenseManager.isStatusBarBlocked(context) || sessionManager.getInt("status_bar_status") == 1
                                : true);
        // Above, when the status bar is allowed, the switch also shows checked if
        // isStatusBarBlocked reports a block that was not stored here. This call still uses only
        // the stored value.
        applySetting(1, sessionManager.getInt("status_bar_status") == 1);
        ((SwitchCompat) findCachedView(R.id.switch_home_key))
                .setChecked(
                        licenseManager.isHomeKeyAllowed()
                                ? (sessionManager.getInt("home_key_status") == 1)
                                : true);
        applySetting(2, sessionManager.getInt("home_key_status") == 1);
        ((SwitchCompat) findCachedView(R.id.switch_back_key))
                .setChecked(
                        licenseManager.isBackKeyAllowed()
                                ? (sessionManager.getInt("back_key_status") == 1)
                                : true);
        applySetting(3, sessionManager.getInt("back_key_status") == 1);
        ((SwitchCompat) findCachedView(R.id.switch_recents_key))
                .setChecked(
                        licenseManager.isRecentsKeyAllowed()
                                ? (sessionManager.getInt("recents_key_status") == 1)
                                : true);
        applySetting(4, sessionManager.getInt("recents_key_status") == 1);
        ((SwitchCompat) findCachedView(R.id.switch_power_key))
                .setChecked(
                        licenseManager.isPowerKeyAllowed()
                                ? (sessionManager.getInt("power_key_status") == 1)
                                : true);
        applySetting(5, sessionManager.getInt("power_key_status") == 1);
        ((SwitchCompat) findCachedView(R.id.switch_firmware_upgrade))
                .setChecked(
                        licenseManager.isFirmwareUpgradeAllowed()
                                ? (sessionManager.getInt("firmware_upgrade_status") == 1)
                                : true);
        applySetting(6, sessionManager.getInt("firmware_upgrade_status") == 1);
        ((SwitchCompat) findCachedView(R.id.switch_factory_reset))
                .setChecked(
                        licenseManager.isFactoryResetAllowed()
                                ? (sessionManager.getInt("factory_reset_status") == 1)
                                : true);
        applySetting(7, sessionManager.getInt("factory_reset_status") == 1);
        ((SwitchCompat) findCachedView(R.id.switch_volume_up_key))
                .setChecked(
                        licenseManager.isVolumeUpKeyAllowed()
                                ? (sessionManager.getInt("volume_up_key_status") == 1)
                                : true);
        applySetting(8, sessionManager.getInt("volume_up_key_status") == 1);
        ((SwitchCompat) findCachedView(R.id.switch_volume_down_key))
                .setChecked(
                        licenseManager.isVolumeDownKeyAllowed()
                                ? (sessionManager.getInt("volume_down_key_status") == 1)
                                : true);
        // Only the down-key status is read back. The "volume_key_status" value written by
        // onVolumeDownKeyChanged plays no part in restoring the switch.
        applySetting(15, sessionManager.getInt("volume_down_key_status") == 1);
        ((SwitchCompat) findCachedView(R.id.switch_bluetooth))
                .setChecked(
                        licenseManager.isBluetoothAllowed()
                                ? (sessionManager.getInt("bluetooth_status") == 1)
                                : true);
        applySetting(9, sessionManager.getInt("bluetooth_status") == 1);
        ((SwitchCompat) findCachedView(R.id.switch_wifi))
                .setChecked(
                        licenseManager.isWifiAllowed()
                                ? (sessionManager.getInt("wifi_status") == 1)
                                : true);
        applySetting(10, sessionManager.getInt("wifi_status") == 1);
        ((SwitchCompat) findCachedView(R.id.switch_multi_window))
                .setChecked(
                        licenseManager.isMultiWindowAllowed()
                                ? (sessionManager.getInt("multi_window_status") == 1)
                                : true);
        applySetting(12, sessionManager.getInt("multi_window_status") == 1);
        ((SwitchCompat) findCachedView(R.id.switch_usb_debugging))
                .setChecked(
                        licenseManager.isUsbDebuggingAllowed()
                                ? (sessionManager.getInt("usb_debugging_status") == 1)
                                : true);
        applySetting(13, sessionManager.getInt("usb_debugging_status") == 1);
        ((SwitchCompat) findCachedView(R.id.switch_unknown_source))
                .setChecked(sessionManager.getInt("unknown_source_status") == 1);
        // Unknown sources and GPS have no policy query in front of them, so their switches reflect
        // only the stored 1 or 0.
        applySetting(14, sessionManager.getInt("unknown_source_status") == 1);
        ((SwitchCompat) findCachedView(R.id.switch_gps))
                .setChecked(sessionManager.getInt("gps_status") == 1);
        applySetting(11, sessionManager.getInt("gps_status") == 1);
    }

    /**
     * The order matters. The fields are set before anything reads them, and syncSwitches runs
     * before setupListeners so that its setChecked calls do not fire the handlers and rewrite
     * statuses during startup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_features);
        this.context = this;
        // Must be assigned before syncSwitches and before any handler, because both read this
        // field without a null check.
        this.sessionManager = SessionManager.getInstance(this);

        readIntentExtras();

        // Runs after context is set, because it passes context to Utils and LicenseManager.
        configureVisibility();

        // Failures in here that call setChecked(false) change only the UI. With no listener
        // attached yet, the stored status stays 1 and the restriction is attempted again on the
        // next sync.
        syncSwitches();

        ((ImageView) findCachedView(R.id.iv_toolbar_back))
                .setOnClickListener(v -> onBackClicked(this, v));

        // Registered after the first sync, so a broadcast cannot run syncSwitches before the
        // initial pass finishes.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(updateReceiver, new IntentFilter("UPDATE_ADVANCE_SETTINGS"));

        // From this point on, every checked-state change, including programmatic ones from
        // syncSwitches and failure resets, goes through the static handlers.
        setupListeners();
    }

    /**
     * Removes the receiver registered in onCreate, so broadcasts sent after the activity is
     * destroyed do not reach its views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(logTag, "onDestroy: ");
        // Must pair with the registerReceiver in onCreate. LocalBroadcastManager keeps a reference
        // to the receiver until it is unregistered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    // Applies the restriction for the given setting type; on failure the switch is reset and a toast is shown.
    public final void applySetting(int type, boolean isChecked) {
        // Any exception from LicenseManager or from a view cast is caught below. The switch and
        // the stored status are then left as they were.
        try {
            // If the app is not running, the setting is not supported, or the license is not
            // active, the method returns without a call, toast or switch reset. The stored status
            // still says the restriction is on.
            if (PDCApp.Companion.getRunning()) {
                LicenseManager licenseManager =
                        LicenseManager.factory.getInstance(this);
                if (licenseManager != null && licenseManager.isSupported()) {
                    // Inside the switch, string results are compared to "OK" ignoring case. A null
                    // result does not match, so it counts as a failure.
                    if (licenseManager.isLicenseActivated()) {
                        String result, appSwitchResult;
                        switch (type) {
                            case 1:
                                result = licenseManager.setStatusBarDisabled(isChecked);
                                // Worked failure: checking the status bar switch stores 1 and
                                // calls this case with true. If the result is not "OK",
                                // setChecked(false) fires onStatusBarChanged(false), which stores
                                // 0 and calls setStatusBarDisabled(false).
                                if (!StringsKt.equals(result, "OK", true)) {
                                    ((SwitchCompat) findCachedView(R.id.switch_status_bar))
                                            .setChecked(false);
                                    Utils.showToast(context, getString(R.string.option_disable_failed));
                                }
                                break;
                            case 2:
                                // The hardware key cases all share this shape: "allowed" is the
                                // inverse of the switch, and each case only changes the key code
                                // it passes.
                                boolean allowed = !isChecked;
                                result = licenseManager.setHardwareKeyAllowed(allowed, KeyEvent.KEYCODE_HOME, context);
                                if (!StringsKt.equals(result, "OK", true)) {
                                    ((SwitchCompat) findCachedView(R.id.switch_home_key))
                                            .setChecked(false);
                                    Utils.showToast(context, getString(R.string.option_disable_failed));
                                }
                                break;
                            case 3:
                                allowed = !isChecked;
                                result = licenseManager.setHardwareKeyAllowed(allowed, KeyEvent.KEYCODE_BACK, context);
                                if (!StringsKt.equals(result, "OK", true)) {
                                    ((SwitchCompat) findCachedView(R.id.switch_back_key))
                                            .setChecked(false);
                                    Utils.showToast(context, getString(R.string.option_disable_failed));
                                }
                                break;
                            case 4:
                                // Disabling recents blocks both the menu key and the app-switch
                                // key. Both calls are always made, even when the first one fails.
                                if (isChecked) {
                                    result = licenseManager.setHardwareKeyAllowed(false, KeyEvent.KEYCODE_MENU, context);
                                    appSwitchResult = licenseManager.setHardwareKeyAllowed(false, KeyEvent.KEYCODE_APP_SWITCH, context);
                                    // The switch is reset only when both calls fail. If only one
                                    // key is blocked, the switch stays checked with no toast.
                                    if (!StringsKt.equals(result, "OK", true)
                                            && !StringsKt.equals(appSwitchResult, "OK", true)) {
                                        ((SwitchCompat) findCachedView(R.id.switch_recents_key))
                                                .setChecked(false);
                                        Utils.showToast(context, getString(R.string.option_disable_failed));
                                    }
                                } else {
                                    // Re-allowing ignores both results, so a failed unblock gives
                                    // no feedback.
                                    licenseManager.setHardwareKeyAllowed(true, KeyEvent.KEYCODE_MENU, context);
                                    licenseManager.setHardwareKeyAllowed(true, KeyEvent.KEYCODE_APP_SWITCH, context);
                                }
                                break;
                            case 5:
                                allowed = !isChecked;
                                result = licenseManager.setHardwareKeyAllowed(allowed, KeyEvent.KEYCODE_POWER, context);
                                if (!StringsKt.equals(result, "OK", true)) {
                                    ((SwitchCompat) findCachedView(R.id.switch_power_key))
                                            .setChecked(false);
                                    Utils.showToast(context, getString(R.string.option_disable_failed));
                                }
                                break;
                            case 6:
                                // The firmware setter returns a boolean, so false rather than a
                                // string result triggers the reset.
                                if (!licenseManager.setFirmwareUpgradeAllowed(!isChecked)) {
                                    ((SwitchCompat) findCachedView(R.id.switch_firmware_upgrade))
                                            .setChecked(false);
                                    Utils.showToast(context, getString(R.string.option_disable_failed));
                                }
                                break;
                            case 7:
                                // The device lock is the factory reset restriction: checked means
                                // factory reset is not allowed.
                                if (!licenseManager.setDeviceLockEnabled(isChecked)) {
                                    ((SwitchCompat) findCachedView(R.id.switch_factory_reset))
                                            .setChecked(false);
                                    Utils.showToast(context, getString(R.string.option_disable_failed));
                                }
                                break;
                            case 8:
                                allowed = !isChecked;
                                result = licenseManager.setHardwareKeyAllowed(allowed, KeyEvent.KEYCODE_VOLUME_UP, context);
                                if (!StringsKt.equals(result, "OK", true)) {
                                    ((SwitchCompat) findCachedView(R.id.switch_volume_up_key))
                                            .setChecked(false);
                                    Utils.showToast(context, getString(R.string.option_disable_failed));
                                }
                                break;
                            case 9:
                                // Same pattern as type 6. A false return from setBluetoothAllowed
                                // unchecks the switch and shows the generic failure toast.
                                if (!licenseManager.setBluetoothAllowed(!isChecked)) {
                                    ((SwitchCompat) findCachedView(R.id.switch_bluetooth))
                                            .setChecked(false);
                                    Utils.showToast(context, getString(R.string.option_disable_failed));
                                }
                                break;
                            case 12:
                                // Multi-window returns a string result like the key cases and is
                                // negated the same way.
                                result = licenseManager.setMultiWindowAllowed(!isChecked);
                                if (!StringsKt.equals(result, "OK", true)) {
                                    ((SwitchCompat) findCachedView(R.id.switch_multi_window))
                                            .setChecked(false);
                                    Utils.showToast(context, getString(R.string.option_disable_failed));
                                }
                                break;
                            case 15:
                                allowed = !isChecked;
                                result = licenseManager.setHardwareKeyAllowed(allowed, KeyEvent.KEYCODE_VOLUME_DOWN, context);
                                if (!StringsKt.equals(result, "OK", true)) {
                                    ((SwitchCompat) findCachedView(R.id.switch_volume_down_key))
                                            .setChecked(false);
                                    Utils.showToast(context, getString(R.string.option_disable_failed));
                                }
                                break;
                            case 16:
                                // Disabling tries both Bixby packages, and both disablePackage
                                // calls run because the first is negated. The failure toast is the
                                // app-specific message, shown only when neither package could be
                                // disabled.
                                if (isChecked) {
                                    if (!licenseManager.disablePackage("com.samsung.android.bixby.service")
                                            && !licenseManager.disablePackage("com.samsung.android.app.settings.bixby")) {
                                        ((SwitchCompat) findCachedView(R.id.switch_disable_bixby))
                                                .setChecked(false);
                                        Utils.showToast(context, getString(R.string.you_can_t_disable_this_app));
                                    }
                                } else {
                                    // Both packages are re-enabled without checking results,
                                    // whether or not each one is installed.
                                    licenseManager.enablePackage("com.samsung.android.bixby.service");
                                    licenseManager.enablePackage("com.samsung.android.app.settings.bixby");
                                }
                                break;
                            case 17:
                                result = licenseManager.setOtaUpdateAllowed(!isChecked);
                                if (!StringsKt.equals(result, "OK", true)) {
                                    ((SwitchCompat) findCachedView(R.id.switch_disable_ota))
                                            .setChecked(false);
                                    Utils.showToast(context, getString(R.string.option_disable_failed));
                                }
                                break;
                            case 18:
                                // Same flow as Bixby with one package. A failed disable unchecks
                                // the switch and shows the app-specific message.
                                if (isChecked) {
                                    if (!licenseManager.disablePackage("com.samsung.android.hmt.vrsvc")) {
                                        ((SwitchCompat) findCachedView(R.id.switch_gear_vr))
                                                .setChecked(false);
                                        Utils.showToast(context, getString(R.string.you_can_t_disable_this_app));
                                    }
                                } else {
                                    licenseManager.enablePackage("com.samsung.android.hmt.vrsvc");
                                }
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The stack trace goes to standard error only. No toast is shown and the switch keeps
            // the value the user chose.
            e.printStackTrace();
        }
    }

    /**
     * The lambdas pass this activity into the static handlers. Each switch id has exactly one
     * handler, and each handler has its own type code in applySetting.
     */
    public final void setupListeners() {
        ((SwitchCompat) findCachedView(R.id.switch_disable_bixby))
                .setOnCheckedChangeListener((buttonView, isChecked) -> onBixbyChanged(this, buttonView, isChecked));
        ((SwitchCompat) findCachedView(R.id.switch_disable_ota))
                .setOnCheckedChangeListener((buttonView, isChecked) -> onOtaChanged(this, buttonView, isChecked));
        ((SwitchCompat) findCachedView(R.id.switch_gear_vr))
                .setOnCheckedChangeListener((buttonView, isChecked) -> onGearVrChanged(this, buttonView, isChecked));
        ((SwitchCompat) findCachedView(R.id.switch_status_bar))
                .setOnCheckedChangeListener((buttonView, isChecked) -> onStatusBarChanged(this, buttonView, isChecked));
        ((SwitchCompat) findCachedView(R.id.switch_home_key))
                .setOnCheckedChangeListener((buttonView, isChecked) -> onHomeKeyChanged(this, buttonView, isChecked));
        ((SwitchCompat) findCachedView(R.id.switch_back_key))
                .setOnCheckedChangeListener((buttonView, isChecked) -> onBackKeyChanged(this, buttonView, isChecked));
        ((SwitchCompat) findCachedView(R.id.switch_recents_key))
                .setOnCheckedChangeListener((buttonView, isChecked) -> onRecentsKeyChanged(this, buttonView, isChecked));
        ((SwitchCompat) findCachedView(R.id.switch_power_key))
                .setOnCheckedChangeListener((buttonView, isChecked) -> onPowerKeyChanged(this, buttonView, isChecked));
        ((SwitchCompat) findCachedView(R.id.switch_firmware_upgrade))
                .setOnCheckedChangeListener((buttonView, isChecked) -> onFirmwareUpgradeChanged(this, buttonView, isChecked));
        ((SwitchCompat) findCachedView(R.id.switch_factory_reset))
                .setOnCheckedChangeListener((buttonView, isChecked) -> onFactoryResetChanged(this, buttonView, isChecked));
        ((SwitchCompat) findCachedView(R.id.switch_volume_up_key))
                .setOnCheckedChangeListener((buttonView, isChecked) -> onVolumeUpKeyChanged(this, buttonView, isChecked));
        ((SwitchCompat) findCachedView(R.id.switch_volume_down_key))
                .setOnCheckedChangeListener((buttonView, isChecked) -> onVolumeDownKeyChanged(this, buttonView, isChecked));
        ((SwitchCompat) findCachedView(R.id.switch_bluetooth))
                .setOnCheckedChangeListener((buttonView, isChecked) -> onBluetoothChanged(this, buttonView, isChecked));
        ((SwitchCompat) findCachedView(R.id.switch_wifi))
                .setOnCheckedChangeListener((buttonView, isChecked) -> onWifiChanged(this, buttonView, isChecked));
        ((SwitchCompat) findCachedView(R.id.switch_multi_window))
                .setOnCheckedChangeListener((buttonView, isChecked) -> onMultiWindowChanged(this, buttonView, isChecked));
        ((SwitchCompat) findCachedView(R.id.switch_usb_debugging))
                .setOnCheckedChangeListener((buttonView, isChecked) -> onUsbDebuggingChanged(this, buttonView, isChecked));
        ((SwitchCompat) findCachedView(R.id.switch_unknown_source))
                .setOnCheckedChangeListener((buttonView, isChecked) -> onUnknownSourceChanged(this, buttonView, isChecked));
        ((SwitchCompat) findCachedView(R.id.switch_gps))
                .setOnCheckedChangeListener((buttonView, isChecked) -> onGpsChanged(this, buttonView, isChecked));
    }

    /**
     * Adds nothing to the default behavior. Switches are refreshed only in onCreate and on the
     * update broadcast, not on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    // Looks up a view by id, caching the result.
    public View findCachedView(int i) {
        // The cache lives as long as this activity instance. It is never cleared, which is fine
        // because the layout is set only once in onCreate.
        Map<Integer, View> map = viewCache;
        View view = map.get(Integer.valueOf(i));
        if (view == null) {
            View findViewById = findViewById(i);
            // A missing id returns null without caching it, so the next call searches again.
            // Callers cast and dereference the result directly.
            if (findViewById == null) return null;
            Integer valueOf = Integer.valueOf(i);
            map.put(valueOf, findViewById);
            view = findViewById;
        }

        // On a cache hit the stored View is returned without calling findViewById.
        return view;
    }
}
