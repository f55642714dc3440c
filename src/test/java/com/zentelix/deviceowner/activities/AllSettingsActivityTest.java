/*
 * Builds AllSettingsActivity under Robolectric and checks the settings rows end to end. It covers
 * which rows show for the manufacturer, owner-method flag and device-owner state, and which
 * screens, pages, mail and share intents each row starts. It also covers the dark-mode toggle, the
 * about text and the PIN dialog. Logout, sync and uninstall use a local VendorApiServer and
 * broadcasts. Build.MANUFACTURER, Constants.serviceUrl and the night mode are static, so tests
 * that change them put them back or read them straight after the change.
 */
package com.zentelix.deviceowner.activities;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.*;
import android.os.Build;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AppCompatDelegate;

import static com.zentelix.deviceowner.R.id.*;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.receivers.AdminReceiver;
import com.zentelix.deviceowner.utils.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import standin.VendorApiServer;

@RunWith(RobolectricTestRunner.class)
public class AllSettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionManager session = SessionManager.getInstance(app);
    /**
     * Captured when the test instance is created, before any test overwrites the static field, so
     * tearDown can restore the real value.
     */
    private final String manufacturer = Build.MANUFACTURER;

    @After
    public void tearDown() {
        // MANUFACTURER is changed by reflection in rowsFollowTheDeviceState; without this reset,
        // later tests in the same process would see that value.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
    }

    private AllSettingsActivity open() {
        // setup() runs the activity through create, start and resume, so rows already have the
        // visibility chosen for the current session and device state.
        return Robolectric.buildActivity(AllSettingsActivity.class).setup().get();
    }

    private void becomeDeviceOwner() {
        // Registers the app's AdminReceiver as device owner on the shadow DevicePolicyManager;
        // only activities opened after this call see the owner state.
        Shadows.shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(new ComponentName(app, AdminReceiver.class));
    }

    /**
     * Clicks a row and returns the next intent the activity started, or null when the click
     * started nothing.
     */
    private static Intent started(AllSettingsActivity activity, int row) {
        activity.findViewById(row).performClick();
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void rowsFollowTheDeviceState() {
        AllSettingsActivity other = open();
        // The rows and the visibilities expected with the unmodified manufacturer and a fresh
        // session: general settings, sync and logout hidden; uninstall and dark mode shown.
        int[] rows = {ll_general_settings, ll_uninstall, ll_sync_server, ll_logout, ll_dark_mode};
        int[] shown = {View.GONE, View.VISIBLE, View.GONE, View.GONE, View.VISIBLE};
        for (int i = 0; i < rows.length; i++) assertEquals(shown[i], other.findViewById(rows[i]).getVisibility());
        assertEquals(other.getString(R.string.version) + " : " + Utils.getAppVersion(app),
                ((TextView) other.findViewById(tv_settings_version)).getText().toString());

        // A specific manufacturer value flips general settings to shown and uninstall to hidden;
        // each check opens a new activity because visibility is decided when the screen is built.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        AllSettingsActivity samsung = open();
        assertEquals(View.VISIBLE, samsung.findViewById(ll_general_settings).getVisibility());
        assertEquals(View.GONE, samsung.findViewById(ll_uninstall).getVisibility());
        // The owner-app-method flag alone hides general settings again.
        session.setBoolean("use_owner_app_method", true);
        assertEquals(View.GONE, open().findViewById(ll_general_settings).getVisibility());
        // Cleared so that in the next check only the device-owner state is what hides the row.
        session.setBoolean("use_owner_app_method", false);
        becomeDeviceOwner();
        assertEquals(View.GONE, open().findViewById(ll_general_settings).getVisibility());
    }

    @Test
    public void rowsOpenTheirScreensPagesMailAndShare() {
        AllSettingsActivity activity = open();
        assertEquals(PremiumFeaturesActivity.class.getName(), started(activity, ll_general_settings).getComponent().getClassName());
        assertEquals(DeviceInfoActivity.class.getName(), started(activity, ll_system_info).getComponent().getClassName());
        assertEquals(SettingsPWActivity.class.getName(), started(activity, ll_device_pw_settings).getComponent().getClassName());
        int[] pages = {ll_help, ll_faq, ll_more_info, ll_privacy_policy};
        String[] urls = {"https://vendor.example/help", "https://www.vendor.example/faq", "http://www.vendor.example/",
                "https://vendor.example/privacy-policy"};
        // Each help or info row opens a page and passes its address in the COLUMN_URL extra; the
        // two arrays pair by index.
        for (int i = 0; i < pages.length; i++) assertEquals(urls[i], started(activity, pages[i]).getStringExtra("COLUMN_URL"));
        activity.findViewById(ll_feedback).performClick();
        // The feedback chooser is read from the application's started-activity queue rather than
        // the activity's; the mail intent wrapped inside it must have the RFC 822 message type.
        Intent mail = Shadows.shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        Intent share = started(activity, ll_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com"));
    }

    @Test
    public void darkModeFlipsTheStoredChoiceAndTheNightMode() {
        // Starts from the stored choice NO so the first click must turn dark mode on.
        session.setString("enable_dark_mode", "NO");
        AllSettingsActivity activity = open();
        TextView label = activity.findViewById(tv_dark_mode);
        assertEquals(activity.getString(R.string.enable_dark_mode), label.getText().toString());
        activity.findViewById(ll_dark_mode).performClick();
        assertEquals("YES", session.getString("enable_dark_mode"));
        // AppCompatDelegate's default night mode is process-wide, so each click is checked against
        // both the stored string and the delegate.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(activity.getString(R.string.disable_dark_mode), label.getText().toString());
        activity.findViewById(ll_dark_mode).performClick();
        assertEquals("NO", session.getString("enable_dark_mode"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void aboutTellsVersionOwnerStateIdAndServer() {
        open().findViewById(ll_about).performClick();
        String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // Each part is checked on its own, and the full text is the failure message, so a miss
        // shows the whole about text.
        for (String part : new String[]{Utils.getAppVersion(app), "Owner app NOT activated", "• ID : ", "• Server url : "}) {
            assertTrue(text, text.contains(part));
        }
    }

    @Test
    public void changePinDialogStoresTheEntryOrClearsItWhenDisabled() {
        AllSettingsActivity activity = open();
        activity.findViewById(ll_change_pin).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(et_pin)).setText(" 9876 ");
        dialog.findViewById(iv_close_popup).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("9876", session.getString("kiosk_password"));

        // With the password status already on, reopening the dialog disables the PIN field, checks
        // the disable box and stores an empty PIN on close.
        session.setBoolean("password_status", true);
        activity.findViewById(ll_change_pin).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog.findViewById(et_pin).isEnabled());
        assertTrue(((CheckBox) dialog.findViewById(cb_disable_pin)).isChecked());
        dialog.findViewById(iv_close_popup).performClick();
        assertEquals("", session.getString("kiosk_password"));
    }

    @Test
    public void logoutConfirmedLogsOutOnTheServer() throws Exception {
        // Constants.serviceUrl is static, so it is pointed at the local server only inside try and
        // restored in finally, even when an assertion fails.
        VendorApiServer server = VendorApiServer.start();
        String url = Constants.serviceUrl;
        Constants.serviceUrl = server.baseUrl();
        try {
            session.setString("token", "t0ken");
            session.setBoolean("is_logged_in", true);
            open().findViewById(ll_logout).performClick();
            ShadowDialog.getLatestDialog().findViewById(btn_popup_ok).performClick();
            // The logout call runs off the main thread; this polls up to 100 times at 30 ms, about
            // three seconds, idling the looper so the session update posted back can run.
            for (int i = 0; i < 100 && session.getBoolean("is_logged_in"); i++) {
                Thread.sleep(30);
                ShadowLooper.idleMainLooper();
            }
            assertFalse(session.getBoolean("is_logged_in"));
            // One confirmed logout must produce exactly one logout request and one error-log
            // request on the server.
            assertEquals(1, server.received("app/user/logout").size());
            assertEquals(1, server.received("app/error-log/create").size());
        } finally {
            Constants.serviceUrl = url;
            server.stop();
        }
    }

    @Test
    public void syncChoiceShowsTheLoaderUntilTheFetchCompletes() {
        open().findViewById(ll_sync_server).performClick();
        // Choosing upload opens the loader dialog, and it stays open until a fetch-data broadcast
        // is delivered on the main looper.
        ShadowDialog.getLatestDialog().findViewById(tv_upload_changes_on_server).performClick();
        Dialog loader = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(loader.isShowing());
        Utils.sendFetchDataBroadcast(app, false);
        ShadowLooper.idleMainLooper();
        assertFalse(loader.isShowing());
    }

    @Test
    public void uninstallAsksTheSystemOrTellsTheOwnerItCannot() {
        AllSettingsActivity activity = open();
        // Without device owner, the row starts a delete request whose data names this package, and
        // the settings screen finishes.
        Intent delete = started(activity, ll_uninstall);
        assertEquals("package:" + app.getPackageName(), delete.getDataString());
        assertTrue(activity.isFinishing());

        becomeDeviceOwner();
        // As device owner, a new screen is opened because the first one is finishing; the click
        // starts nothing and shows a dialog titled Cannot uninstall.
        assertNull(started(open(), ll_uninstall));
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Cannot uninstall", title.getText().toString());
    }
}
