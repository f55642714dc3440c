/*
 * Shows a settings screen that copies stored flags, a kiosk password and sort choices from
 * SessionManager into its widgets, and writes each user change back under the same keys. onCreate
 * registers a local receiver, fills the widgets and only then attaches listeners, so loading
 * values never counts as a user change. Some changes send the local "updateAppsListFromDatabase"
 * broadcast so a list elsewhere reloads. Two checkboxes ask for confirmation in a popup before
 * storing true, and two sort dialogs store the sort item and sort order as display strings. Views
 * are found once and kept in viewCache; passwordChanged tracks whether the password field holds an
 * acceptable PIN.
 */
package com.zentelix.deviceowner.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.utils.SessionManager;
import com.zentelix.deviceowner.utils.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.DrawableConverter;
import unnamed.LicenseManager;

public final class SettingsPWActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate; listeners, dialogs, LocalBroadcastManager calls and
     * PinLengthWatcher's toast all use it.
     */
    public Context context;
    public SessionManager sessionManager;
    /**
     * Set by PinLengthWatcher: true only when the trimmed password text has at least four
     * characters. passwordReceiver clears it, and onDestroy only logs it.
     */
    public boolean passwordChanged;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any getCachedView call, since findViewById returns null
        // until then and null results are not cached.
        setContentView(R.layout.activity_settings_pw_activity);

        context = SettingsPWActivity.this;
        sessionManager = SessionManager.getInstance(context);

        // Only local broadcasts with action "update-profile-pin" reach passwordReceiver; onDestroy
        // unregisters the same instance.
        LocalBroadcastManager.getInstance(context).registerReceiver(passwordReceiver, new IntentFilter("update-profile-pin"));

        Utils.hideSoftKeyboard(this);

        // loadSettings runs before initClickListeners so its setChecked calls fire no listener;
        // otherwise loading would rewrite prefs, broadcast a refresh or open the confirm popups.
        loadSettings();
        initClickListeners();
    }

    /**
     * Reloads the stored kiosk password, trimmed, into the field whenever another component
     * announces a new PIN.
     */
    public final BroadcastReceiver passwordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((EditText) getCachedView(R.id.et_password)).setText(sessionManager.getString("kiosk_password").trim());
            // setText above runs the TextWatcher synchronously, which may set passwordChanged to
            // true; clearing it here marks a freshly loaded PIN as unchanged.
            passwordChanged = false;
        }
    };

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(passwordReceiver);
        Log.e("SettingsPWActivity", "onDestroy: isPasswordChange : " + passwordChanged);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Overwrites the field only when a password is stored, and untrimmed, unlike the receiver.
        // setText also runs the PIN watcher, so a stored value under four characters shows the
        // length toast on each resume.
        if (!TextUtils.isEmpty(sessionManager.getString("kiosk_password")))
            ((EditText) getCachedView(R.id.et_password)).setText(sessionManager.getString("kiosk_password"));
    }

    /**
     * Fills toolbar, version text and every checkbox from SessionManager; it attaches no
     * listeners, so it can run before initClickListeners without side effects.
     */
    public final void loadSettings() {

        ((ImageView) getCachedView(R.id.iv_toolbar_back)).setVisibility(View.VISIBLE);
        ((TextView) getCachedView(R.id.tv_toolbar_title)).setText(getString(R.string.nav_item_settings));
        ((TextView) getCachedView(R.id.tv_version)).setText(DrawableConverter.INSTANCE.getAppVersion(this, getPackageName()));

        // Keeps the keyboard closed when the screen opens even though the password field could
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // password_status true means the password is disabled, so the field is greyed to half
        // alpha and disabled, matching the cb_disable_password listener. Each checkbox then
        // mirrors its stored boolean; the upload box is hidden but still gets its stored state.
        if (sessionManager.getBoolean("password_status")) {
            ((EditText) getCachedView(R.id.et_password)).setAlpha(0.5f);
            ((EditText) getCachedView(R.id.et_password)).setEnabled(false);
        } else {
            ((EditText) getCachedView(R.id.et_password)).setAlpha(1f);
            ((EditText) getCachedView(R.id.et_password)).setEnabled(true);
        }
        ((CheckBox) getCachedView(R.id.cb_upload_system_package)).setVisibility(View.GONE);
        ((CheckBox) getCachedView(R.id.cb_disable_password)).setChecked(sessionManager.getBoolean("password_status"));
        ((CheckBox) getCachedView(R.id.cb_hide_system_package)).setChecked(sessionManager.getBoolean("hide_system_package"));
        ((CheckBox) getCachedView(R.id.cb_show_list_activities)).setChecked(sessionManager.getBoolean("hide_list_activities"));
        ((CheckBox) getCachedView(R.id.cb_show_list_permission)).setChecked(sessionManager.getBoolean("hide_list_permissions"));
        ((CheckBox) getCachedView(R.id.cb_show_list_services)).setChecked(sessionManager.getBoolean("hide_list_services"));
        ((CheckBox) getCachedView(R.id.cb_show_list_receivers)).setChecked(sessionManager.getBoolean("hide_list_receivers"));
        ((CheckBox) getCachedView(R.id.cb_show_libs_size)).setChecked(sessionManager.getBoolean("hide_list_shared_libs"));
        ((CheckBox) getCachedView(R.id.cb_show_content_provides)).setChecked(sessionManager.getBoolean("hide_list_provides"));
        ((CheckBox) getCachedView(R.id.cb_upload_system_package)).setChecked(sessionManager.getBoolean("upload_system_package"));
        ((CheckBox) getCachedView(R.id.cb_get_all_packages)).setChecked(sessionManager.getBoolean("get_all_packages_hidden_packages"));
    }

    /**
     * Wires navigation, feedback, sort dialogs, web pages and the PIN watcher, then the checkbox
     * listeners; called after loadSettings.
     */
    public final void initClickListeners() {
        ((ImageView) getCachedView(R.id.iv_toolbar_back)).setOnClickListener(view -> {
            finish();
        });

        ((LinearLayout) getCachedView(R.id.ll_feedback)).setOnClickListener(view -> {
            Log.e("SettingsPwActivity", "initViewsClickListener: Feedback");
            sendFeedbackEmail();
        });

        ((LinearLayout) getCachedView(R.id.ll_sort_item)).setOnClickListener(v -> {
            Log.e("SettingsPwActivity", "initViewsClickListener: Sort Item");
            showSortDialog(false);
        });

        ((LinearLayout) getCachedView(R.id.ll_sort_order)).setOnClickListener(v -> {
            Log.e("SettingsPwActivity", "initViewsClickListener: Sort Order");
            showSortDialog(true);
        });

        ((LinearLayout) getCachedView(R.id.ll_faq)).setOnClickListener(v -> {
            // WebViewActivity reads the page address from the "COLUMN_URL" extra; the three web
            // entries differ only in that address.
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("COLUMN_URL", "https://www.appvendor.example/faq");
            startActivity(intent);
        });

        ((TextView) getCachedView(R.id.tv_visit_web)).setOnClickListener(view -> {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("COLUMN_URL", "http://www.appvendor.example/");
            startActivity(intent);
        });

        ((TextView) getCachedView(R.id.tv_terms_conditions)).setOnClickListener(view -> {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("COLUMN_URL", "https://appvendor.example/privacy-policy");
            startActivity(intent);
        });

        ((EditText) getCachedView(R.id.et_password)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit builds a new PinLengthWatcher and passes the whole Editable to its
                // onTextChanged; the zero index arguments are ignored there.
                new PinLengthWatcher(SettingsPWActivity.this).onTextChanged(s, 0, 0, 0);
            }
        });

        initCheckListeners();
    }

    public final void initCheckListeners() {
        ((CheckBox) getCachedView(R.id.cb_disable_password)).setOnCheckedChangeListener((compoundButton, disabled) -> {
            // Checked means the password is disabled, so the field is disabled and dimmed;
            // unchecking restores full alpha and input.
            sessionManager.setBoolean("password_status", disabled);
            ((EditText) getCachedView(R.id.et_password)).setEnabled(!disabled);
            if (!disabled) {
                ((EditText) getCachedView(R.id.et_password)).setAlpha(1f);
            } else {
                ((EditText) getCachedView(R.id.et_password)).setAlpha(0.5f);
            }
        });

        ((CheckBox) getCachedView(R.id.cb_hide_system_package)).setOnCheckedChangeListener((compoundButton, show) -> {
            // The stored value is the box state as is; the broadcast carries refresh_all_apps true
            // so the receiver rebuilds the whole app list.
            sessionManager.setBoolean("hide_system_package", show);
            Intent intent = new Intent("updateAppsListFromDatabase");
            intent.putExtra("refresh_all_apps", true);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        });

        ((CheckBox) getCachedView(R.id.cb_upload_system_package)).setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // Checking does not store true here: showInfoDialog stores true only when OK is
            // pressed. Unchecking stores false at once.
            if (isChecked) showInfoDialog(
                    "Upload system packages",
                    "If you will select this option then your all system packages will upload on server and your system will get slow.",
                    "upload_system_package",
                    (CheckBox) getCachedView(R.id.cb_upload_system_package));
            else {
                sessionManager.setBoolean("upload_system_package", false);
            }
        });

        ((CheckBox) getCachedView(R.id.cb_get_all_packages)).setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // Same confirm flow as the upload box: true is stored only from the popup's OK, false
            // immediately on uncheck.
            if (isChecked) showInfoDialog(
                    "Fetch system packages",
                    "If you will select this option then your all device packages will fetch with include hidden packages and it will make your system slow.",
                    "get_all_packages_hidden_packages",
                    (CheckBox) getCachedView(R.id.cb_get_all_packages));
            else {
                sessionManager.setBoolean("get_all_packages_hidden_packages", false);
            }
        });

        ((CheckBox) getCachedView(R.id.cb_show_list_permission)).setOnCheckedChangeListener((compoundButton, show) -> {
            // The key says hide while the lambda calls the value show; the box state is stored
            // unchanged under the key loadSettings reads, so the two stay in step.
            sessionManager.setBoolean("hide_list_permissions", show);
        });
        ((CheckBox) getCachedView(R.id.cb_show_list_activities)).setOnCheckedChangeListener((compoundButton, show) -> {
            sessionManager.setBoolean("hide_list_activities", show);
        });
        ((CheckBox) getCachedView(R.id.cb_show_list_services)).setOnCheckedChangeListener((compoundButton, show) -> {
            sessionManager.setBoolean("hide_list_services", show);
        });
        ((CheckBox) getCachedView(R.id.cb_show_list_receivers)).setOnCheckedChangeListener((compoundButton, show) -> {
            sessionManager.setBoolean("hide_list_receivers", show);
        });
        ((CheckBox) getCachedView(R.id.cb_show_libs_size)).setOnCheckedChangeListener((compoundButton, show) -> {
            sessionManager.setBoolean("hide_list_shared_libs", show);
        });
        ((CheckBox) getCachedView(R.id.cb_show_content_provides)).setOnCheckedChangeListener((compoundButton, show) -> {
            sessionManager.setBoolean("hide_list_provides", show);
        });
    }

    /**
     * Opens an email chooser addressed to support with device details in the body, so a sent
     * message identifies the device and app state.
     */
    public final void sendFeedbackEmail() {

        String message = "";

        try {
            // If this lookup throws, the outer catch leaves message empty and the email is still
            // sent with an empty body.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            try {
                message = "\n            -----------------------------\n            Please don't remove this information\n            Device OS: Android \n            Device OS version: " + Build.VERSION.RELEASE + "\n            App Version: " + versionName + "\n            Device Brand: " + Build.BRAND + "\n            Device Model: " + Build.MODEL + "\n            Device Manufacturer: " + Build.MANUFACTURER + "\n            Device License type : " + Utils.getDeviceModelName() + "\n            Device License Activated : " + (LicenseManager.Companion.getInstance(context).isLicenseActivated() ? "Yes" : "No");

            } catch (Exception ignored) {
                // Reached if building the details throws, for example from the license lookup; the
                // body then holds only the version name.
                message = versionName;
            }
        } catch (Exception ignored) {
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@appvendor.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Query from android app");
        intent.putExtra(Intent.EXTRA_TEXT, message);

        startActivity(Intent.createChooser(intent, getString(R.string.choose_email_client)));
    }

    /**
     * One layout serves both dialogs: sortOrder true shows only ascending and descending, false
     * shows only the four sort-item buttons. The stored choice is restored, user checks are
     * written through bindSortRadio, and OK rewrites the key and may broadcast a refresh.
     */
    public final void showSortDialog(boolean sortOrder) {

        // The parent supplies layout parameters, but attachToRoot is false because the dialog adds
        // the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_sort_app_by_item, (LinearLayout) getCachedView(R.id.ll_settings_pw_main), false);

        // get view by ids
        RadioButton rbDate = view.findViewById(R.id.rb_date);
        RadioButton rbPackageName = view.findViewById(R.id.rb_package_name);
        RadioButton rbAppName = view.findViewById(R.id.rb_app_name);
        RadioButton rbVersionCode = view.findViewById(R.id.rb_version_code);
        RadioButton rbAscending = view.findViewById(R.id.rb_ascending);
        RadioButton rbDescending = view.findViewById(R.id.rb_descending);

        // All buttons start unchecked so only the restored choice ends up checked.
        rbDate.setChecked(false);
        rbPackageName.setChecked(false);
        rbAppName.setChecked(false);
        rbVersionCode.setChecked(false);
        rbAscending.setChecked(false);
        rbDescending.setChecked(false);

        // show only the options of the chosen sort kind
        if (sortOrder) {
            rbDate.setVisibility(View.GONE);
            rbPackageName.setVisibility(View.GONE);
            rbAppName.setVisibility(View.GONE);
            rbVersionCode.setVisibility(View.GONE);

            rbAscending.setVisibility(View.VISIBLE);
            rbDescending.setVisibility(View.VISIBLE);

        } else {
            rbDate.setVisibility(View.VISIBLE);
            rbPackageName.setVisibility(View.VISIBLE);
            rbAppName.setVisibility(View.VISIBLE);
            rbVersionCode.setVisibility(View.VISIBLE);

            rbAscending.setVisibility(View.GONE);
            rbDescending.setVisibility(View.GONE);
        }

        // check old selection and check it if not empty
        if (sortOrder) {

            // The stored value is compared with the current strings from resources; a value
            // matching none of them is reset to empty and nothing is checked.
            if (!TextUtils.isEmpty(sessionManager.getString("app_sorting_order"))) {
                String oldSelection = sessionManager.getString("app_sorting_order");
                if (oldSelection.equals(getString(R.string.ascending))) {
                    rbAscending.setChecked(true);
                } else if (oldSelection.equals(getString(R.string.descending))) {
                    rbDescending.setChecked(true);
                } else {
                    sessionManager.setString("app_sorting_order", "");
                    rbAscending.setChecked(false);
                    rbDescending.setChecked(false);
                }
            } else {
                sessionManager.setString("app_sorting_order", "");
                rbAscending.setChecked(false);
                rbDescending.setChecked(false);
            }

        } else {

            if (!TextUtils.isEmpty(sessionManager.getString("app_sorting_item"))) {
                String oldSelection = sessionManager.getString("app_sorting_item");
                if (oldSelection.equals(getString(R.string.date))) {
                    rbDate.setChecked(true);
                } else if (oldSelection.equals(getString(R.string.package_name))) {
                    rbPackageName.setChecked(true);
                } else if (oldSelection.equals(getString(R.string.app_name_str))) {
                    rbAppName.setChecked(true);
                } else if (oldSelection.equals(getString(R.string.version_code))) {
                    rbVersionCode.setChecked(true);
                } else {
                    sessionManager.setString("app_sorting_item", "");
                    rbDate.setChecked(false);
                    rbPackageName.setChecked(false);
                    rbAppName.setChecked(false);
                    rbVersionCode.setChecked(false);
                }
            } else {
                sessionManager.setString("app_sorting_item", "");
                rbDate.setChecked(false);
                rbPackageName.setChecked(false);
                rbAppName.setChecked(false);
                rbVersionCode.setChecked(false);
            }
        }

        // Bound only after restoring the old choice, so restoring writes nothing. From here every
        // check stores its value at once, so Cancel does not bring back the earlier stored value.
        bindSortRadio(rbDate, "app_sorting_item", getString(R.string.date));
        bindSortRadio(rbPackageName, "app_sorting_item", getString(R.string.package_name));
        bindSortRadio(rbAppName, "app_sorting_item", getString(R.string.app_name_str));
        bindSortRadio(rbVersionCode, "app_sorting_item", getString(R.string.version_code));
        bindSortRadio(rbAscending, "app_sorting_order", getString(R.string.ascending));
        bindSortRadio(rbDescending, "app_sorting_order", getString(R.string.descending));

        // setup the alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.sorting));
        builder.setView(view);
        builder.setCancelable(false);

        // add the buttons
        builder.setPositiveButton(getString(R.string.ok), (dialog, id) -> {
            // OK stores the value of whichever visible button is checked, or empty when none is,
            // for only the key this dialog edits.
            dialog.dismiss();

            if (sortOrder) {

                if (rbAscending.isChecked()) {
                    sessionManager.setString("app_sorting_order", getString(R.string.ascending));
                } else if (rbDescending.isChecked()) {
                    sessionManager.setString("app_sorting_order", getString(R.string.descending));
                } else {
                    sessionManager.setString("app_sorting_order", "");
                }

            } else {
                if (rbDate.isChecked()) {
                    sessionManager.setString("app_sorting_item", getString(R.string.date));
                } else if (rbPackageName.isChecked()) {
                    sessionManager.setString("app_sorting_item", getString(R.string.package_name));
                } else if (rbAppName.isChecked()) {
                    sessionManager.setString("app_sorting_item", getString(R.string.app_name_str));
                } else if (rbVersionCode.isChecked()) {
                    sessionManager.setString("app_sorting_item", getString(R.string.version_code));
                } else {
                    sessionManager.setString("app_sorting_item", "");
                }
            }


            // The list is told to reload only when both item and order are set. Example: item Date
            // with an empty order sends nothing until an order is chosen.
            if (!TextUtils.isEmpty(sessionManager.getString("app_sorting_item")) && !TextUtils.isEmpty(sessionManager.getString("app_sorting_order")))
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("updateAppsListFromDatabase"));
        });
        // Cancel only closes the dialog; it stores nothing itself.
        builder.setNegativeButton(getString(R.string.cancel), (dialog, id) -> dialog.dismiss());

        // create and show the alert dialog
        builder.show();
    }

    /**
     * Writes on check only, never on uncheck, so the key holds the value of the last button
     * checked.
     */
    public final void bindSortRadio(RadioButton button, final String key, final String value) {
        button.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                sessionManager.setString(key, value);
            }
        });
    }

    /**
     * Shows a non-cancelable popup, so only the close icon or OK ends it: OK stores true under
     * key, the icon stores false and unchecks the box.
     */
    public final void showInfoDialog(String title, String message, String key, CheckBox checkBox) {
        AppCompatDialog appCompatDialog = new AppCompatDialog(context);
        View popup = LayoutInflater.from(context).inflate(R.layout.item_single_button_alert_dialog, null);
        appCompatDialog.setContentView(popup);
        appCompatDialog.setCancelable(false);

        ImageView ivCancel = popup.findViewById(R.id.iv_popup_cancel);
        Button btnOk = popup.findViewById(R.id.btn_popup_ok);

        TextView tvTitle = popup.findViewById(R.id.tv_popup_title);
        TextView tvMsg = popup.findViewById(R.id.tv_popup_message);

        btnOk.setText(getString(R.string.ok));

        ivCancel.setOnClickListener(v -> {
            appCompatDialog.dismiss();
            sessionManager.setBoolean(key, false);
            // Unchecking also runs the checkbox's own listener, whose else branch stores false
            // again under the same key.
            checkBox.setChecked(false);
        });

        btnOk.setOnClickListener(v -> {
            appCompatDialog.dismiss();
            sessionManager.setBoolean(key, true);
        });

        tvTitle.setText(title);
        tvMsg.setText(message);

        // getWindow can be null, so styling is skipped then; the transparent background lets the
        // layout's own shape show at full width, centred.
        if (appCompatDialog.getWindow() != null) {
            appCompatDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            appCompatDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            appCompatDialog.getWindow().setGravity(Gravity.CENTER);
        }

        appCompatDialog.show();
    }

    /**
     * Sets the activity's passwordChanged from the current PIN text and warns when it is too
     * short; it keeps no state of its own besides the activity.
     */
    public static final class PinLengthWatcher implements TextWatcher {
        public final SettingsPWActivity activity;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {

            // Null, empty or whitespace-only text clears passwordChanged without a toast.
            if (!(sequence == null || TextUtils.isEmpty(sequence.toString().trim()))) {
                // The length is measured after trimming: " 12 " becomes "12", length 2, so it
                // shows the toast and clears the flag, while "1234" sets it to true.
                if (sequence.toString().trim().length() < 4) {
                    activity.passwordChanged = false;
                    Utils.showToast(activity.context, activity.getString(R.string.pin_length_should_minimum_4_digits));
                } else
                    activity.passwordChanged = true;
            } else
                activity.passwordChanged = false;
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }

        public PinLengthWatcher(SettingsPWActivity activity) {
            this.activity = activity;
        }
    }

    // finds a view once and keeps it cached by id
    public View getCachedView(int id) {
        // Only non-null results are cached, so a missing id is looked up again on every call.
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            if (view != null) viewCache.put(id, view);
        }
        return view;
    }

    /**
     * Keyed by resource id and kept for the activity's lifetime; views inflated for dialogs are
     * found directly and never stored here.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();
}
