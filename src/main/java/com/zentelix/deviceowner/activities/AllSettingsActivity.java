/*
 * Builds a settings menu whose rows open other screens, in-app web pages, a share chooser or small
 * dialogs. onCreate picks which rows are visible from the device maker check, the
 * "use_owner_app_method" session flag, the owner-app activation state and the platform level.
 * onCreate also registers a local receiver for "FETCH_DETAILS_COMPLETE" that hides the shared
 * loader, and onDestroy must unregister it. Views are fetched through getCachedView, which
 * memoizes findViewById. Click handlers are static methods that take the activity explicitly and
 * are wired by lambdas in setupClickListeners.
 */
package com.zentelix.deviceowner.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.helpers.APIManager;
import com.zentelix.deviceowner.helpers.DialogLoader;
import com.zentelix.deviceowner.utils.DialogUtility;
import com.zentelix.deviceowner.utils.SessionManager;
import com.zentelix.deviceowner.utils.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.text.StringsKt;

import unnamed.DeviceInfo;
import unnamed.AppExclusionHelper;

/**
 * Settings screen with links to the app's settings, info pages and account actions.
 */
public final class AllSettingsActivity extends AppCompatActivity {
    /**
     * Set to this in onCreate and used by every handler to build intents and dialogs, so it is
     * null before onCreate runs.
     */
    public Context context;
    /**
     * Session store from onCreate, holding the dark mode choice, the PIN, the password status, the
     * token and the method flag read on this screen.
     */
    public SessionManager sessionManager;
    /**
     * One loader shared by the receiver and both sync dialog actions. It is created before the
     * receiver is registered, so the receiver always finds it set.
     */
    public DialogLoader dialogLoader;
    
    /**
     * Lazily filled map from view id to view, written only by getCachedView. It lives as long as
     * this activity instance.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();
    /**
     * Hides the loader only when the broadcast carries extras with an "is_loading" key. The
     * boolean value is only logged, so both true and false hide it.
     */
    public final BroadcastReceiver finishFetchDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("AllSettingsActivity", "onReceive: finishFetchDataReceiver");
            // A broadcast with no extras, or without the key, is ignored and leaves any showing
            // loader on screen.
            if (intent != null && intent.getExtras() != null) {
                Bundle extras2 = intent.getExtras();
                if (extras2.containsKey("is_loading")) {
                    Bundle extras3 = intent.getExtras();
                    Log.e("AllSettingsActivity", "onReceive: finishFetchDataReceiver : " + Boolean.valueOf(extras3.getBoolean("is_loading")));
                    AllSettingsActivity activity = AllSettingsActivity.this;
                    // The hide is posted through runOnUiThread so that the dialog is touched on
                    // the main thread, whichever thread delivers the broadcast.
                    activity.runOnUiThread(() -> hideLoader(activity));
                }
            }
        }

        // Called from the posted lambda. It reads the activity's loader at run time rather than
        // capturing it when the broadcast arrives.
        public static final void hideLoader(AllSettingsActivity activity) {
            DialogLoader dialogLoader = activity.dialogLoader;
            dialogLoader.hideDialog();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_settings);
        context = this;
        sessionManager = SessionManager.getInstance(this);
        dialogLoader = new DialogLoader(context);
        // Registered on every create. A recreated activity registers its own receiver, and each
        // instance removes its own in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishFetchDataReceiver, new IntentFilter("FETCH_DETAILS_COMPLETE"));
        ((LinearLayout) getCachedView(R.id.ll_sync_server)).setVisibility(View.GONE);
        
        ((LinearLayout) getCachedView(R.id.ll_logout)).setVisibility(View.GONE);

        // Listeners are attached to every row, including the sync and logout rows hidden just
        // above. Those rows cannot be tapped while they are GONE.
        setupToolbar();
        setupClickListeners();

        // Visibility of the general settings row. On a device where Utils.isDeviceSamsung() holds
        // and the method flag is false, a passing activation check shows the row. If that check
        // fails, an activated owner app hides it and otherwise it shows. For example, maker true,
        // flag false, check false and owner app activated gives GONE. A set flag or any other
        // maker also gives GONE.
        if (Utils.isDeviceSamsung()) {
            if (!sessionManager.getBoolean("use_owner_app_method")) {
                if (Utils.isDeviceSamsungAndActivated(context)) {
                    ((LinearLayout) getCachedView(R.id.ll_general_settings)).setVisibility(View.VISIBLE);
                } else if (AppExclusionHelper.getInstance().isOwnerAppActivated()) {
                    ((LinearLayout) getCachedView(R.id.ll_general_settings)).setVisibility(View.GONE);
                } else {
                    ((LinearLayout) getCachedView(R.id.ll_general_settings)).setVisibility(View.VISIBLE);
                }
            } else {
                ((LinearLayout) getCachedView(R.id.ll_general_settings)).setVisibility(View.GONE);
            }
        } else {
            ((LinearLayout) getCachedView(R.id.ll_general_settings)).setVisibility(View.GONE);
        }

        // The dark mode row is shown only on API 28 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ((LinearLayout) getCachedView(R.id.ll_dark_mode)).setVisibility(View.VISIBLE);
        } else {
            ((LinearLayout) getCachedView(R.id.ll_dark_mode)).setVisibility(View.GONE);
        }
        // A stored choice takes precedence over the system configuration. Any non-empty value
        // other than "NO", not only "YES", is shown as dark: the label offers to disable and the
        // icon is ic_checked.
        if (!TextUtils.isEmpty(sessionManager.getString("enable_dark_mode"))) {
            if (sessionManager.getString("enable_dark_mode").equals("NO")) {
                ((TextView) getCachedView(R.id.tv_dark_mode)).setText(getString(R.string.enable_dark_mode));
                ImageView imageView = (ImageView) getCachedView(R.id.iv_dark_mode);
                imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check));
            } else {
                ((TextView) getCachedView(R.id.tv_dark_mode)).setText(getString(R.string.disable_dark_mode));
                ImageView imageView2 = (ImageView) getCachedView(R.id.iv_dark_mode);
                imageView2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_checked));
            }
        } else {
            // Night bits of uiMode: 16 = night mode off, 32 = night mode on
            int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            // With nothing stored, night bits that are neither NO nor YES
            // (UI_MODE_NIGHT_UNDEFINED) leave the label and icon as the layout defines them.
            if (nightMode != Configuration.UI_MODE_NIGHT_NO) {
                if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
                    ((TextView) getCachedView(R.id.tv_dark_mode)).setText(getString(R.string.disable_dark_mode));
                    ImageView imageView3 = (ImageView) getCachedView(R.id.iv_dark_mode);
                    imageView3.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_checked));
                }
            } else {
                ((TextView) getCachedView(R.id.tv_dark_mode)).setText(getString(R.string.enable_dark_mode));
                ImageView imageView4 = (ImageView) getCachedView(R.id.iv_dark_mode);
                imageView4.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check));
            }
        }
        // The uninstall row is shown only when Utils.isDeviceSamsung() is false, the reverse of
        // the first test for the general settings row.
        if (!Utils.isDeviceSamsung()) {
            ((LinearLayout) getCachedView(R.id.ll_uninstall)).setVisibility(View.VISIBLE);
        } else {
            ((LinearLayout) getCachedView(R.id.ll_uninstall)).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate. The anonymous receiver holds this activity, so
        // leaving it registered would keep the activity reachable from the manager.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishFetchDataReceiver);
    }

    /**
     * Shows the back arrow and the title, sets the title text, and fills the version label as the
     * localized version word, " : ", then Utils.getAppVersion.
     */
    @SuppressLint({"SetTextI18n"})
    public final void setupToolbar() {
        ((ImageView) getCachedView(R.id.iv_toolbar_back)).setVisibility(View.VISIBLE);
        ((TextView) getCachedView(R.id.tv_toolbar_title)).setVisibility(View.VISIBLE);
        ((TextView) getCachedView(R.id.tv_toolbar_title)).setText(getString(R.string.all_settings));
        TextView textView = (TextView) getCachedView(R.id.tv_settings_version);
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.version));
        sb.append(" : ");
        sb.append(Utils.getAppVersion(this));
        textView.setText(sb.toString());
    }

    /**
     * Each lambda passes this to a static handler. Every id used here must exist in the layout,
     * because getCachedView returns null for a missing id and the chained call would then throw
     * NullPointerException.
     */
    public final void setupClickListeners() {
        ((ImageView) getCachedView(R.id.iv_toolbar_back)).setOnClickListener(view -> onBackClicked(this, view));

        ((LinearLayout) getCachedView(R.id.ll_general_settings)).setOnClickListener(view -> onGeneralSettingsClicked(this, view));

        ((LinearLayout) getCachedView(R.id.ll_system_info)).setOnClickListener(view -> onSystemInfoClicked(this, view));

        ((LinearLayout) getCachedView(R.id.ll_device_pw_settings)).setOnClickListener(view -> onDevicePwSettingsClicked(this, view));

        ((LinearLayout) getCachedView(R.id.ll_help)).setOnClickListener(view -> onHelpClicked(this, view));

        ((LinearLayout) getCachedView(R.id.ll_feedback)).setOnClickListener(view -> onFeedbackClicked(this, view));

        ((LinearLayout) getCachedView(R.id.ll_faq)).setOnClickListener(view -> onFaqClicked(this, view));

        ((LinearLayout) getCachedView(R.id.ll_more_info)).setOnClickListener(view -> onMoreInfoClicked(this, view));

        ((LinearLayout) getCachedView(R.id.ll_share)).setOnClickListener(view -> onShareClicked(this, view));

        ((LinearLayout) getCachedView(R.id.ll_dark_mode)).setOnClickListener(view -> onDarkModeClicked(this, view));

        ((LinearLayout) getCachedView(R.id.ll_about)).setOnClickListener(view -> showAboutDialog(this, view));

        ((LinearLayout) getCachedView(R.id.ll_logout)).setOnClickListener(view -> onLogoutClicked(this, view));

        ((LinearLayout) getCachedView(R.id.ll_uninstall)).setOnClickListener(view -> onUninstallClicked(this, view));


        ((LinearLayout) getCachedView(R.id.ll_sync_server)).setOnClickListener(view -> onSyncServerClicked(this, view));

        ((LinearLayout) getCachedView(R.id.ll_privacy_policy)).setOnClickListener(view -> onPrivacyPolicyClicked(this, view));
        
        ((LinearLayout) getCachedView(R.id.ll_change_pin)).setOnClickListener(view -> onChangePinClicked(this, view));
    }

    
    /**
     * Finishing returns to whichever screen started this one.
     */
    public static final void onBackClicked(AllSettingsActivity activity, View view) {
        activity.finish();
    }

    /**
     * Reachable only while onCreate has left the general settings row visible.
     */
    public static final void onGeneralSettingsClicked(AllSettingsActivity activity, View view) {
        Context context2 = activity.context;
        activity.startActivity(new Intent(context2, PremiumFeaturesActivity.class));
    }

    /**
     * Opens the device information screen. No extras are passed.
     */
    public static final void onSystemInfoClicked(AllSettingsActivity activity, View view) {
        Context context2 = activity.context;
        activity.startActivity(new Intent(context2, DeviceInfoActivity.class));
    }

    /**
     * Opens SettingsPWActivity with no extras.
     */
    public static final void onDevicePwSettingsClicked(AllSettingsActivity activity, View view) {
        Context context2 = activity.context;
        activity.startActivity(new Intent(context2, SettingsPWActivity.class));
    }

    /**
     * Delegates to shareApp, which starts a chooser.
     */
    public static final void onShareClicked(AllSettingsActivity activity, View view) {
        activity.shareApp();
    }

    /**
     * Delegates to toggleDarkMode, which both saves and applies the new mode.
     */
    public static final void onDarkModeClicked(AllSettingsActivity activity, View view) {
        activity.toggleDarkMode();
    }

    /**
     * Reachable only if the logout row is made visible, because onCreate hides it.
     */
    public static final void onLogoutClicked(AllSettingsActivity activity, View view) {
        activity.showLogoutDialog();
    }

    /**
     * Reachable only if the sync row is made visible, because onCreate hides it.
     */
    public static final void onSyncServerClicked(AllSettingsActivity activity, View view) {
        activity.showSyncServerDialog();
    }
    
    /**
     * Opens the PIN dialog. Its close icon is what saves the entry.
     */
    public static final void onChangePinClicked(AllSettingsActivity activity, View view) {
        activity.showChangePinDialog();
    }

    
    /**
     * This uses the same precedence as onCreate. A stored YES or NO flips to the opposite value
     * and is saved. With nothing stored, the current night bits decide, and the result is saved,
     * so later runs take the stored branch.
     */
    public final void toggleDarkMode() {
        // A stored value other than "NO" falls through to the second half and becomes "NO", so a
        // value like "maybe" behaves like "YES".
        if (!TextUtils.isEmpty(sessionManager.getString("enable_dark_mode"))) {
            if (sessionManager.getString("enable_dark_mode").equals("NO")) {
                sessionManager.setString("enable_dark_mode", "YES");
                // setDefaultNightMode applies app-wide to AppCompat activities and may recreate
                // this one. The label and icon are also updated here for the case where no
                // recreation happens.
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                ((TextView) getCachedView(R.id.tv_dark_mode)).setText(getString(R.string.disable_dark_mode));
                ImageView imageView = (ImageView) getCachedView(R.id.iv_dark_mode);
                imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_checked));
                // Returning here keeps the switch to NO below from immediately undoing this
                // change.
                return;
            }
            sessionManager.setString("enable_dark_mode", "NO");
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            ((TextView) getCachedView(R.id.tv_dark_mode)).setText(getString(R.string.enable_dark_mode));
            ImageView imageView2 = (ImageView) getCachedView(R.id.iv_dark_mode);
            imageView2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check));
            return;
        }
        // Night bits of uiMode: 16 = night mode off, 32 = night mode on
        int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // If the night bits are undefined, nothing is saved or applied, so a tap has no effect
        // until the configuration reports a mode.
        if (nightMode == Configuration.UI_MODE_NIGHT_NO) {
            sessionManager.setString("enable_dark_mode", "YES");
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            ((TextView) getCachedView(R.id.tv_dark_mode)).setText(getString(R.string.disable_dark_mode));
            ImageView imageView3 = (ImageView) getCachedView(R.id.iv_dark_mode);
            imageView3.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_checked));
        } else if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
            sessionManager.setString("enable_dark_mode", "NO");
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            ((TextView) getCachedView(R.id.tv_dark_mode)).setText(getString(R.string.enable_dark_mode));
            ImageView imageView4 = (ImageView) getCachedView(R.id.iv_dark_mode);
            imageView4.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check));
        }
    }


    
    /**
     * Sends a fixed plain-text subject and body through a chooser. The chooser intent itself
     * always resolves, so startActivity does not fail when no app can share.
     */
    public final void shareApp() {
        Intent sharingIntent = new Intent("android.intent.action.SEND");
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra("android.intent.extra.SUBJECT", "An excellent app to get Apps/Packages info");
        sharingIntent.putExtra("android.intent.extra.TEXT", "Get full info about your apps https://play.google.com/store/apps/details?id=com.osp.pmanagerinfo It clearly shows Permissions, Activities, Services, hidden libs etc ... ");
        startActivity(Intent.createChooser(sharingIntent, "Share this app"));
    }

    
    /**
     * The dialog is not cancelable, so only the close icon dismisses it, and that icon always runs
     * the save logic. The layout is inflated against ll_main only for layout params and is not
     * attached to it.
     */
    public final void showChangePinDialog() {
        final AppCompatDialog appCompatDialog = new AppCompatDialog(this);
        appCompatDialog.setCancelable(false);
        View view = LayoutInflater.from(this).inflate(R.layout.item_change_settings_pin_dialog, (LinearLayout) getCachedView(R.id.ll_main), false);
        appCompatDialog.setContentView(view);
        ImageView ivClosePopup = view.findViewById(R.id.iv_close_popup);
        EditText etPin = view.findViewById(R.id.et_pin);
        CheckBox cbDisablePin = view.findViewById(R.id.cb_disable_pin);
        // When "password_status" is true, the field is dimmed to half alpha and disabled. The
        // checkbox mirrors the same flag, so closing with it still checked clears the PIN.
        if (sessionManager.getBoolean("password_status")) {
            etPin.setAlpha(0.5f);
            etPin.setEnabled(false);
        } else {
            etPin.setAlpha(1.0f);
            etPin.setEnabled(true);
        }
        cbDisablePin.setChecked(sessionManager.getBoolean("password_status"));
        // Prefills the stored PIN, so closing without edits compares equal and leaves the value as
        // it was, apart from the length step in the save handler.
        if (!TextUtils.isEmpty(sessionManager.getString("kiosk_password"))) {
            etPin.setText(sessionManager.getString("kiosk_password"));
        }
        
        ivClosePopup.setOnClickListener(view2 -> onPinDialogOkClicked(appCompatDialog, etPin, cbDisablePin, this, view2));
        // A transparent window background lets the layout's own shape show. The window is full
        // width, wraps its height and is centered.
        if (appCompatDialog.getWindow() != null) {
            Window window = appCompatDialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            Window window2 = appCompatDialog.getWindow();
            window2.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            Window window3 = appCompatDialog.getWindow();
            window3.setGravity(Gravity.CENTER);
        }
        // Skips showing when the activity is finishing or destroyed, where showing a dialog would
        // fail for lack of a valid window.
        if (!isFinishing() && !isDestroyed()) {
            appCompatDialog.show();
        }
    }

    
    /**
     * Shows a confirmation dialog before logging the current user out
     */
    public final void showLogoutDialog() {
        // Any exception while building or showing the dialog is only logged, and the user then
        // sees no dialog.
        try {
            final AppCompatDialog appCompatDialog = new AppCompatDialog(context);
            // Inflated with a null parent, so the root's XML layout params are dropped. The window
            // size is set explicitly below.
            View dialogView = LayoutInflater.from(context).inflate(R.layout.item_single_button_alert_dialog, null);
            appCompatDialog.setContentView(dialogView);
            // Only the cancel icon or the OK button can close this dialog.
            appCompatDialog.setCancelable(false);
            ImageView ivPopupCancel = (ImageView) dialogView.findViewById(R.id.iv_popup_cancel);
            Button btnPopupOk = (Button) dialogView.findViewById(R.id.btn_popup_ok);
            TextView tvPopupTitle = (TextView) dialogView.findViewById(R.id.tv_popup_title);
            TextView tvPopupMessage = (TextView) dialogView.findViewById(R.id.tv_popup_message);
            btnPopupOk.setText(getString(R.string.logout));
            
            ivPopupCancel.setOnClickListener(view -> dismissDialog(appCompatDialog, view));
            // OK dismisses this dialog and then runs the logout flow in onLogoutConfirmed.
            btnPopupOk.setOnClickListener(view -> onLogoutConfirmed(appCompatDialog, this, view));
            tvPopupTitle.setText(getString(R.string.logout));
            tvPopupMessage.setText(getString(R.string.logout_confirmation));
            if (appCompatDialog.getWindow() != null) {
                Window window = appCompatDialog.getWindow();
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                Window window2 = appCompatDialog.getWindow();
                window2.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                Window window3 = appCompatDialog.getWindow();
                window3.setGravity(Gravity.CENTER);
            }
            // Unlike the other dialogs, there is no finishing check here. A failed show is
            // absorbed by the catch.
            appCompatDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Both actions only dismiss the dialog and show the shared loader. The loader is hidden when a
     * "FETCH_DETAILS_COMPLETE" broadcast carrying "is_loading" reaches the receiver.
     */
    public final void showSyncServerDialog() {
        final AppCompatDialog appCompatDialog = new AppCompatDialog(this);
        appCompatDialog.setCancelable(false);
        View view = LayoutInflater.from(this).inflate(R.layout.item_sync_server_changes, (LinearLayout) getCachedView(R.id.ll_main), false);
        appCompatDialog.setContentView(view);
        ImageView ivCancelSyncChanges = view.findViewById(R.id.iv_cancel_sync_changes);
        TextView tvUploadChangesOnServer = view.findViewById(R.id.tv_upload_changes_on_server);
        TextView tvPullChangesFromServer = view.findViewById(R.id.tv_pull_changes_from_server);
        
        // The cancel icon only dismisses. Because the dialog is not cancelable, this icon and the
        // two actions are the only ways out.
        ivCancelSyncChanges.setOnClickListener(view2 -> dismissSyncDialog(appCompatDialog, view2));
        tvUploadChangesOnServer.setOnClickListener(view2 -> onUploadChangesClicked(appCompatDialog, this, view2));
        tvPullChangesFromServer.setOnClickListener(view2 -> onPullChangesClicked(appCompatDialog, this, view2));
        if (appCompatDialog.getWindow() != null) {
            Window window = appCompatDialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            Window window2 = appCompatDialog.getWindow();
            window2.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            Window window3 = appCompatDialog.getWindow();
            window3.setGravity(Gravity.CENTER);
        }
        if (!isFinishing() && !isDestroyed()) {
            appCompatDialog.show();
        }
    }

    /**
     * Returns the cached view for the id, or calls findViewById and caches only a non-null result.
     * A missing id is therefore looked up again on every call and keeps returning null.
     */
    public View getCachedView(int i) {
        View findViewById;
        Map<Integer, View> map = viewCache;
        Integer valueOf = Integer.valueOf(i);
        View view = (View) map.get(valueOf);
        if (view == null) {
            View findViewById2 = findViewById(i);
            if (findViewById2 == null) {
                findViewById = null;
            } else {
                viewCache.put(valueOf, findViewById2);
                findViewById = findViewById2;
            }
        } else {
            findViewById = view;
        }
        return findViewById;
    }

    /**
     * Builds the About text as bullet lines: version code and name, then activation status, device
     * id and server address. The activation line uses the device activation check when
     * Utils.isDeviceSamsung() holds, and the owner app activation state otherwise.
     */
    public static final void showAboutDialog(AllSettingsActivity activity, View view) {
        String info = "• " + activity.getString(R.string.version) + " : " + Utils.getAppVersionCode(activity) + " | " + Utils.getAppVersion(activity);
        StringBuilder sb = new StringBuilder();
        sb.append(info);
        sb.append(" \n• ");
        sb.append(Utils.isDeviceSamsung() ? Utils.isDeviceSamsungAndActivated(activity.context) ? "Knox Activated" : "Knox NOT Activated" : AppExclusionHelper.getInstance().isOwnerAppActivated() ? "Owner app activated" : "Owner app NOT activated");
        String info2 = sb.toString() + " \n• ID : " + DeviceInfo.instance.getDeviceId();
        try {
            // Drops the last six characters of the base URL. A null URL or one shorter than six
            // characters throws inside the try, and the server line is then left out.
            String serverUrl = Utils.getBaseUrl().substring(0, Utils.getBaseUrl().length() - 6);
            info2 = info2 + " \n• Server url : " + serverUrl;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Shown through the activity's context rather than a new dialog built here.
        Utils.showAlertDialog(activity.context, info2);
    }

    public static final void onUninstallClicked(AllSettingsActivity activity, View view) {
        if (!AppExclusionHelper.getInstance().isOwnerAppActivated()) {
            // Without owner app activation, the system is asked to remove this package through an
            // ACTION_DELETE intent with a "package:" URI.
            Uri packageUri = Uri.parse("package:" + activity.getApplicationContext().getPackageName());
            try {
                Intent uninstallIntent = new Intent("android.intent.action.DELETE");
                uninstallIntent.setData(packageUri);
                activity.startActivity(uninstallIntent);
                // startActivity returns without waiting for the user, so enabling all disabled
                // apps and finishing also happen if the uninstall prompt is cancelled. An
                // exception from any of these three calls shows the "Cannot uninstall" alert
                // instead.
                new APIManager(activity.context).enableAllDisabledApps();
                activity.finish();
            } catch (Exception e) {
                e.printStackTrace();
                Context context = activity.context;
                DialogUtility.showAlertDialogMessage(context, "Cannot uninstall", "DeviceOwner App can only uninstall by factory reset (Google policy restriction)");
            }
        } else {
            // With the owner app activated, the helper is asked to uninstall this package. A
            // result of -1 or 0 shows the alert, and any other result shows nothing.
            AppExclusionHelper helper = AppExclusionHelper.getInstance();
            String packageName = activity.getPackageName();
            int uninstallResult = helper.uninstallPackage(packageName, false, activity.context);
            if (uninstallResult == -1 || uninstallResult == 0) {
                Context context = activity.context;
                DialogUtility.showAlertDialogMessage(context, "Cannot uninstall", "DeviceOwner App can only uninstall by factory reset (Google policy restriction)");
            }
        }
    }

    /**
     * Opens the in-app web view, passing the page address in the "COLUMN_URL" extra.
     */
    public static final void onPrivacyPolicyClicked(AllSettingsActivity activity, View view) {
        Intent intent = new Intent(activity.context, WebViewActivity.class);
        intent.putExtra("COLUMN_URL", "https://vendor.example/privacy-policy");
        activity.startActivity(intent);
    }

    /**
     * Same pattern as the privacy policy row, with a different page address.
     */
    public static final void onHelpClicked(AllSettingsActivity activity, View view) {
        Intent intent = new Intent(activity.context, WebViewActivity.class);
        intent.putExtra("COLUMN_URL", "https://vendor.example/help");
        activity.startActivity(intent);
    }

    /**
     * Passes an empty string as the second argument to Utils.sendFeedbackMail.
     */
    public static final void onFeedbackClicked(AllSettingsActivity activity, View view) {
        Log.e("SettingsPwActivity", "initViewsClickListener: Feedback");
        Utils.sendFeedbackMail(activity.context, "");
    }

    /**
     * Same web view pattern, using the "COLUMN_URL" extra.
     */
    public static final void onFaqClicked(AllSettingsActivity activity, View view) {
        Intent intent = new Intent(activity.context, WebViewActivity.class);
        intent.putExtra("COLUMN_URL", "https://www.vendor.example/faq");
        activity.startActivity(intent);
    }

    /**
     * Save rules on close: an empty entry or a checked box sets kiosk_password to "". Otherwise
     * any non-empty entry is written when it differs from the stored value under
     * StringsKt.equals, whatever its length, so a 2-character entry such as "12" is kept. The
     * later length check writes the same value again only for entries of 4 or more characters.
     */
    public static final void onPinDialogOkClicked(AppCompatDialog appCompatDialog, EditText etPin, CheckBox cbDisablePin, AllSettingsActivity activity, View view) {
        // The dialog is dismissed before saving, and no message is shown for any entry.
        appCompatDialog.dismiss();
        // Uses the trimmed text. An entry of spaces only trims to empty and clears the stored PIN,
        // and a checked box clears it whatever was typed.
        if (TextUtils.isEmpty(StringsKt.trim((CharSequence) etPin.getText().toString()).toString()) || cbDisablePin.isChecked()) {
            SessionManager sessionManager = activity.sessionManager;
            sessionManager.setString("kiosk_password", "");
        } else {
            if (!TextUtils.isEmpty(StringsKt.trim((CharSequence) etPin.getText().toString()).toString())) {
                String password = StringsKt.trim((CharSequence) etPin.getText().toString()).toString();
                SessionManager sessionManager = activity.sessionManager;
                // Kotlin's equals with ignoreCase true treats two nulls as equal and null against
                // text as different. An entry of "ABCD" against a stored "abcd" is therefore not
                // written by this step.
                if (!StringsKt.equals(password, sessionManager.getString("kiosk_password"), true)) {
                    sessionManager.setString("kiosk_password", StringsKt.trim((CharSequence) etPin.getText().toString()).toString());
                }
            }
            // For entries of 4 or more characters, the value is written again unconditionally. For
            // example, "ABCD" over "abcd" is saved here, while "AB" over "ab" keeps the old case.
            if (!TextUtils.isEmpty(StringsKt.trim((CharSequence) etPin.getText().toString()).toString()) && StringsKt.trim((CharSequence) etPin.getText().toString()).toString().length() >= 4) {
                SessionManager sessionManager = activity.sessionManager;
                sessionManager.setString("kiosk_password", StringsKt.trim((CharSequence) etPin.getText().toString()).toString());
            }
        }
    }

    /**
     * An error-log upload is sent first, only when a non-empty token is stored. logoutUser then
     * runs in every case with a new loader, not the activity's shared one.
     */
    public static final void onLogoutConfirmed(AppCompatDialog appCompatDialog, AllSettingsActivity activity, View view) {
        appCompatDialog.dismiss();
        SessionManager sessionManager = activity.sessionManager;
        if (!TextUtils.isEmpty(sessionManager.getString("token"))) {
            APIManager apiManager = new APIManager(activity.context);
            String title = activity.getString(R.string.logout);
            String message = activity.getString(R.string.user_logout_from_settings_screen);
            apiManager.uploadErrorLogsOnServer(title, message);
        }
        DialogLoader loader = new DialogLoader(activity.context);
        Context context = activity.context;
        new APIManager(context).logoutUser(loader);
    }

    /**
     * Dismisses the dialog and shows the shared loader, which stays up until the receiver hides
     * it.
     */
    public static final void onUploadChangesClicked(AppCompatDialog appCompatDialog, AllSettingsActivity activity, View view) {
        appCompatDialog.dismiss();
        DialogLoader dialogLoader2 = activity.dialogLoader;
        dialogLoader2.showDialog();
    }

    /**
     * Same effect as the upload action: dismiss, then show the shared loader until the receiver
     * hides it.
     */
    public static final void onPullChangesClicked(AppCompatDialog appCompatDialog, AllSettingsActivity activity, View view) {
        appCompatDialog.dismiss();
        DialogLoader dialogLoader2 = activity.dialogLoader;
        dialogLoader2.showDialog();
    }

    /**
     * Another web view row, using the same "COLUMN_URL" extra as the others.
     */
    public static final void onMoreInfoClicked(AllSettingsActivity activity, View view) {
        Intent intent = new Intent(activity.context, WebViewActivity.class);
        intent.putExtra("COLUMN_URL", "http://www.vendor.example/");
        activity.startActivity(intent);
    }

    /**
     * Used by the logout dialog's cancel icon. It only dismisses, without logging out.
     */
    public static final void dismissDialog(AppCompatDialog appCompatDialog, View view) {
        appCompatDialog.dismiss();
    }

    /**
     * Used by the sync dialog's cancel icon. It only dismisses and does not show the loader.
     */
    public static final void dismissSyncDialog(AppCompatDialog appCompatDialog, View view) {
        appCompatDialog.dismiss();
    }
}
