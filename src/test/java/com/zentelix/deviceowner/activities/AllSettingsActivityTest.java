package com.zentelix.deviceowner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.receivers.AdminReceiver;
import com.zentelix.deviceowner.utils.Constants;
import com.zentelix.deviceowner.utils.SessionManager;
import com.zentelix.deviceowner.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.VendorApiServer;

@RunWith(RobolectricTestRunner.class)
public class AllSettingsActivityTest {
    private Application app;
    private SessionManager session;
    private String manufacturer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        session = SessionManager.getInstance(app);
        manufacturer = Build.MANUFACTURER;
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
    }

    private AllSettingsActivity open() {
        return Robolectric.buildActivity(AllSettingsActivity.class).setup().get();
    }

    private static int visibility(AllSettingsActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void becomeDeviceOwner() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        Shadows.shadowOf(dpm).setDeviceOwner(new ComponentName(app, AdminReceiver.class));
    }

    @Test
    public void rowsFollowTheDeviceState() {
        AllSettingsActivity other = open();
        assertEquals(View.GONE, visibility(other, R.id.ll_general_settings));
        assertEquals(View.VISIBLE, visibility(other, R.id.ll_uninstall));
        assertEquals(View.GONE, visibility(other, R.id.ll_sync_server));
        assertEquals(View.GONE, visibility(other, R.id.ll_logout));
        assertEquals(View.VISIBLE, visibility(other, R.id.ll_dark_mode));
        assertEquals(other.getString(R.string.version) + " : " + Utils.getAppVersion(app),
                ((TextView) other.findViewById(R.id.tv_settings_version)).getText().toString());

        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        AllSettingsActivity samsung = open();
        assertEquals(View.VISIBLE, visibility(samsung, R.id.ll_general_settings));
        assertEquals(View.GONE, visibility(samsung, R.id.ll_uninstall));
        session.setBoolean("use_owner_app_method", true);
        assertEquals(View.GONE, visibility(open(), R.id.ll_general_settings));
        session.setBoolean("use_owner_app_method", false);
        becomeDeviceOwner();
        assertEquals(View.GONE, visibility(open(), R.id.ll_general_settings));
    }

    @Test
    public void rowsOpenTheirScreensPagesMailAndShare() {
        AllSettingsActivity activity = open();
        int[] screens = {R.id.ll_general_settings, R.id.ll_system_info, R.id.ll_device_pw_settings};
        Class<?>[] targets = {PremiumFeaturesActivity.class, DeviceInfoActivity.class, SettingsPWActivity.class};
        for (int i = 0; i < screens.length; i++) {
            activity.findViewById(screens[i]).performClick();
            assertEquals(targets[i].getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        int[] pages = {R.id.ll_help, R.id.ll_faq, R.id.ll_more_info, R.id.ll_privacy_policy};
        String[] urls = {"https://vendor.example/help", "https://www.vendor.example/faq", "http://www.vendor.example/",
                "https://vendor.example/privacy-policy"};
        for (int i = 0; i < pages.length; i++) {
            activity.findViewById(pages[i]).performClick();
            Intent web = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(urls[i], web.getStringExtra("COLUMN_URL"));
        }
        activity.findViewById(R.id.ll_feedback).performClick();
        Intent mail = Shadows.shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        activity.findViewById(R.id.ll_share).performClick();
        Intent share = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com"));
    }

    @Test
    public void darkModeFlipsTheStoredChoiceAndTheNightMode() {
        session.setString("enable_dark_mode", "NO");
        AllSettingsActivity activity = open();
        TextView label = activity.findViewById(R.id.tv_dark_mode);
        assertEquals(activity.getString(R.string.enable_dark_mode), label.getText().toString());
        activity.findViewById(R.id.ll_dark_mode).performClick();
        assertEquals("YES", session.getString("enable_dark_mode"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(activity.getString(R.string.disable_dark_mode), label.getText().toString());
        activity.findViewById(R.id.ll_dark_mode).performClick();
        assertEquals("NO", session.getString("enable_dark_mode"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void aboutTellsVersionOwnerStateIdAndServer() {
        AllSettingsActivity activity = open();
        activity.findViewById(R.id.ll_about).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        String text = message.getText().toString();
        assertTrue(text, text.contains(Utils.getAppVersion(app)));
        assertTrue(text, text.contains("Owner app NOT activated"));
        assertTrue(text, text.contains("• ID : "));
        assertTrue(text, text.contains("• Server url : "));
    }

    @Test
    public void changePinDialogStoresTheEntryOrClearsItWhenDisabled() {
        AllSettingsActivity activity = open();
        activity.findViewById(R.id.ll_change_pin).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_pin)).setText(" 9876 ");
        dialog.findViewById(R.id.iv_close_popup).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("9876", session.getString("kiosk_password"));

        session.setBoolean("password_status", true);
        activity.findViewById(R.id.ll_change_pin).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("9876", ((EditText) dialog.findViewById(R.id.et_pin)).getText().toString());
        assertFalse(dialog.findViewById(R.id.et_pin).isEnabled());
        assertTrue(((CheckBox) dialog.findViewById(R.id.cb_disable_pin)).isChecked());
        dialog.findViewById(R.id.iv_close_popup).performClick();
        assertEquals("", session.getString("kiosk_password"));
    }

    @Test
    public void logoutConfirmedLogsOutOnTheServer() throws Exception {
        VendorApiServer server = VendorApiServer.start();
        String url = Constants.serviceUrl;
        Constants.serviceUrl = server.baseUrl();
        try {
            session.setString("token", "t0ken");
            session.setBoolean("is_logged_in", true);
            AllSettingsActivity activity = open();
            activity.findViewById(R.id.ll_logout).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.logout_confirmation),
                    ((TextView) dialog.findViewById(R.id.tv_popup_message)).getText().toString());
            dialog.findViewById(R.id.btn_popup_ok).performClick();
            for (int i = 0; i < 100 && session.getBoolean("is_logged_in"); i++) {
                Thread.sleep(30);
                ShadowLooper.idleMainLooper();
            }
            assertFalse(session.getBoolean("is_logged_in"));
            assertEquals(1, server.received("app/user/logout").size());
            assertEquals(1, server.received("app/error-log/create").size());
        } finally {
            Constants.serviceUrl = url;
            server.stop();
        }
    }

    @Test
    public void syncChoiceShowsTheLoaderUntilTheFetchCompletes() {
        AllSettingsActivity activity = open();
        activity.findViewById(R.id.ll_sync_server).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_upload_changes_on_server).performClick();
        AlertDialog loader = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(loader.isShowing());
        Utils.sendFetchDataBroadcast(app, false);
        ShadowLooper.idleMainLooper();
        assertFalse(loader.isShowing());
    }

    @Test
    public void uninstallAsksTheSystemOrTellsTheOwnerItCannot() {
        AllSettingsActivity activity = open();
        activity.findViewById(R.id.ll_uninstall).performClick();
        Intent delete = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + app.getPackageName(), delete.getDataString());
        assertTrue(activity.isFinishing());

        becomeDeviceOwner();
        AllSettingsActivity owner = open();
        owner.findViewById(R.id.ll_uninstall).performClick();
        assertEquals(null, Shadows.shadowOf(owner).getNextStartedActivity());
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Cannot uninstall", title.getText().toString());
    }
}
