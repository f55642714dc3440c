/*
 * Drives LoginActivity under Robolectric against a VendorApiServer started for each test, whose
 * address is written into Constants.BASE_URL so the screen's requests reach it. Each test seeds
 * the server with accounts, devices, plans or a QR login and seeds the SessionManager, starts the
 * screen through start(), then acts on views. Because requests finish off the main thread, checks
 * wait with Wait.until or waitForNextScreen before reading the started intent, the latest dialog,
 * session keys and the request bodies the server recorded. setUp and tearDown give every test its
 * own server, so recorded requests never carry over.
 */
package com.zentelix.deviceowner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.Wait;
import com.zentelix.deviceowner.knox.license.QRCodeScannerActivity;
import com.zentelix.deviceowner.knox.startup.BeginActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import camera.CameraFrames;
import standin.VendorApiServer;
import unnamed.DeviceInfo;

/** The login screen against the vendor API stand-in: log in, QR login, forgot password, device registration. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The one account every test registers in setUp; the wrong-password test relies on the server
     * comparing against PASSWORD.
     */
    private static final String EMAIL = "user@example.com";
    private static final String PASSWORD = "secret";

    /**
     * A new server per test; received and received(path) hold the request bodies that the
     * assertions read, in arrival order.
     */
    private VendorApiServer server;
    private Application app;
    private SessionManager session;

    @Before
    public void setUp() {
        server = VendorApiServer.start();
        // Assigned before any test builds the activity, so every request the screen sends in that
        // test goes to this server's address.
        Constants.BASE_URL = server.baseUrl();
        server.addAccount(EMAIL, PASSWORD);
        app = RuntimeEnvironment.getApplication();
        session = SessionManager.getInstance(app);
    }

    @After
    public void tearDown() {
        // Stopping here lets the next setUp start its own server with an empty record of received
        // requests.
        server.stop();
    }

    /**
     * setup() runs create, start and resume; idling the main looper afterwards lets work posted
     * during startup finish, such as the firebase_token that enrolledDeviceLogsIn finds already
     * non-empty.
     */
    private LoginActivity start() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Fills both fields and clicks login; what follows is asynchronous, so callers wait rather
     * than assert at once.
     */
    private static void logIn(LoginActivity activity, String email, String password) {
        type(activity, R.id.et_user_name, email);
        type(activity, R.id.et_password, password);
        activity.findViewById(R.id.btn_login).performClick();
    }

    /**
     * Gives null both when no dialog has been shown and when the latest has no
     * android.R.id.message view, so a Wait.until condition using equals keeps polling instead of
     * throwing.
     */
    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * peek leaves the intent queued while polling; getNextStartedActivity then consumes it, so a
     * later call sees the following start.
     */
    private Intent waitForNextScreen(LoginActivity activity) {
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Sets AdminReceiver as device owner in the DevicePolicyManager shadow; the plan test calls it
     * before start() so the screen sees this from its first check.
     */
    private void becomeDeviceOwner() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, AdminReceiver.class));
    }

    /**
     * create() alone is enough here, because the stored choice is expected to be applied while the
     * activity is created.
     */
    @Test
    public void startFollowsTheStoredDarkModeChoice() {
        session.setString("enable_dark_mode", "YES");
        Robolectric.buildActivity(LoginActivity.class).create();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The default night mode belongs to AppCompatDelegate for the whole process, so it is put
        // back to follow-system or it would carry into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void passwordToggleAndTheLinksUnderTheForm() {
        LoginActivity activity = start();
        EditText password = activity.findViewById(R.id.et_password);
        // Each tap flips the transformation: the first shows the password as plain text, the
        // second hides it again.
        activity.findViewById(R.id.iv_hide_visible_pw).performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        activity.findViewById(R.id.iv_hide_visible_pw).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        activity.findViewById(R.id.tv_purchase).performClick();
        assertEquals(PaymentWebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.tv_use_owner_app_method).performClick();
        assertEquals(OwnerWelcomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The owner-app link also stores use_owner_app_method as true before opening
        // OwnerWelcomeActivity.
        assertTrue(session.getBoolean("use_owner_app_method"));
        activity.findViewById(R.id.tv_forogt_password).performClick();
        // This link opens a chooser rather than a named screen, so only the action is compared.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void enrolledDeviceLogsInAndOpensTheNextScreen() {
        // The session's serial number matches a device already on the account, so login skips
        // registration and ends at OwnerWelcomeActivity with that device's profile stored.
        session.setString("serial_number", "SER-1");
        String profileId = server.addDevice(EMAIL, "SER-1", "Phone");
        LoginActivity activity = start();
        assertFalse(session.getString("firebase_token").isEmpty());

        logIn(activity, EMAIL, PASSWORD);
        Intent next = waitForNextScreen(activity);

        assertEquals(OwnerWelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(session.getBoolean("is_logged_in"));
        assertEquals(profileId, session.getString("profileId"));
        assertEquals("Phone", session.getString("profileName"));
        assertFalse(session.getString("token").isEmpty());
        // get(0) is the first recorded login; a password login sends email and serialNumber but no
        // iv, which only the QR path adds.
        JsonObject sent = server.received("app/user/login").get(0).body;
        assertEquals(EMAIL, sent.get("email").getAsString());
        assertEquals("SER-1", sent.get("serialNumber").getAsString());
        assertFalse(sent.has("iv"));
    }

    @Test
    public void emptyFieldsAreRefusedWithoutARequest() {
        LoginActivity activity = start();
        // A blank-only user name is expected to be refused like an empty one; idling lets the
        // toast show before it is read.
        logIn(activity, " ", PASSWORD);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.enter_username_error), ShadowToast.getTextOfLatestToast());
        logIn(activity, EMAIL, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.enter_password_error), ShadowToast.getTextOfLatestToast());
        // Nothing reached the server and the login button never left view, so neither refusal put
        // the screen into its loading state.
        assertTrue(server.received.isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_login).getVisibility());
    }

    @Test
    public void wrongPasswordShowsTheServerMessage() {
        LoginActivity activity = start();
        logIn(activity, EMAIL, "wrong");
        // The dialog shows the server's own error text; after it the password field is cleared,
        // the button is back and the progress bar is gone.
        Wait.until(() -> "Invalid password".equals(latestDialogMessage()));
        assertEquals("", ((EditText) activity.findViewById(R.id.et_password)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertFalse(session.getBoolean("is_logged_in"));
    }

    @Test
    public void qrCodeLoginSendsTheScannedCredentialsAndLogsIn() throws Exception {
        // Both permissions are granted first so the scan tap starts the scanner at once, which the
        // next lines expect.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        // The server is given a QR login with these iv and encryptedData values; the same values
        // go into the scanned code and must reach the login body unchanged.
        server.giveQrCode(EMAIL, "aXY=", "ZW5j");
        session.setString("serial_number", "SER-2");
        server.addDevice(EMAIL, "SER-2", "Tablet");
        LoginActivity activity = start();
        activity.findViewById(R.id.ll_scan_qr_code).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(QRCodeScannerActivity.class.getName(), scan.getComponent().getClassName());

        // The scanner reads the code from the camera stand-in's frame and returns its text
        QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, scan).setup().get();
        // The scanner must hand this JSON back untouched; its apiUrl is this server, later stored
        // as scanBaseUrl.
        String code = "{\"apiUrl\":\"" + server.baseUrl() + "\",\"email\":\"" + EMAIL
                + "\",\"iv\":\"aXY=\",\"encryptedData\":\"ZW5j\"}";
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 240, 240);
        byte[] frame = new byte[240 * 240];
        // One byte per pixel, row by row, dark modules 0 and light 255: pixel (x, y) sits at y *
        // 240 + x, so (10, 2) is byte 490.
        for (int y = 0; y < 240; y++) for (int x = 0; x < 240; x++) frame[y * 240 + x] = (byte) (matrix.get(x, y) ? 0 : 255);
        // Handing the frame to CameraFrames and idling lets the scanner decode it, set
        // qr_code_data in its result and finish.
        CameraFrames.show(frame, 240, 240);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner.isFinishing());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals(code, result.getStringExtra("qr_code_data"));

        // Feeding the result back as the answer to the scan intent starts the QR login request.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result);
        Wait.until(() -> !server.received("app/user/login").isEmpty());
        JsonObject sent = server.received("app/user/login").get(0).body;
        assertEquals(EMAIL, sent.get("email").getAsString());
        assertEquals("aXY=", sent.get("iv").getAsString());
        assertEquals("ZW5j", sent.get("encryptedData").getAsString());
        assertEquals("SER-2", sent.get("serialNumber").getAsString());
        // The code's apiUrl is kept as scanBaseUrl and its email fills the user name field before
        // the next screen opens.
        assertEquals(server.baseUrl(), session.getString("scanBaseUrl"));
        assertEquals(EMAIL, ((EditText) activity.findViewById(R.id.et_user_name)).getText().toString());
        assertEquals(OwnerWelcomeActivity.class.getName(), waitForNextScreen(activity).getComponent().getClassName());
        assertTrue(session.getBoolean("is_logged_in"));
        assertEquals("Tablet", session.getString("profileName"));
    }

    @Test
    public void forgotPasswordChecksTheEmailAndShowsTheServerAnswer() {
        LoginActivity activity = start();
        // tv_send_details opens the forgot-password dialog with its success panel hidden.
        activity.findViewById(R.id.tv_send_details).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText email = dialog.findViewById(R.id.ed_email);
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_success_message).getVisibility());

        // A malformed address gets email_valid_required and an empty one email_valid, both set as
        // field errors without any request being sent.
        email.setText("not-an-email");
        dialog.findViewById(R.id.btn_send_email).performClick();
        assertEquals(app.getString(R.string.email_valid_required), email.getError().toString());
        email.setText("");
        dialog.findViewById(R.id.btn_send_email).performClick();
        assertEquals(app.getString(R.string.email_valid), email.getError().toString());
        assertTrue(server.received.isEmpty());

        // An address with no account: the screen toasts the server's message, hides the form and
        // shows the failed panel.
        email.setText("nobody@example.com");
        dialog.findViewById(R.id.btn_send_email).performClick();
        Wait.until(() -> dialog.findViewById(R.id.ll_failed_message).getVisibility() == View.VISIBLE);
        assertEquals("User not found", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_forgot_password).getVisibility());

        // Closing and reopening gives a fresh dialog, in which the known address shows the success
        // panel and keeps the failed one hidden.
        dialog.findViewById(R.id.iv_close_forgot_pw).performClick();
        assertFalse(dialog.isShowing());
        activity.findViewById(R.id.tv_send_details).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.ed_email)).setText(EMAIL);
        again.findViewById(R.id.btn_send_email).performClick();
        Wait.until(() -> again.findViewById(R.id.ll_success_message).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, again.findViewById(R.id.ll_failed_message).getVisibility());
        assertEquals(app.getString(R.string.success_email_sent_message, EMAIL),
                ((TextView) again.findViewById(R.id.tv_detail_success_message)).getText().toString());
        // Index 1 is the second forgot-password request; index 0 was the unknown address above.
        assertEquals(EMAIL, server.received("app/user/forgot-password").get(1).body.get("email").getAsString());
    }

    /**
     * With no plan given, the device register call after login is refused and its message is
     * shown.
     */
    @Test
    public void withoutAPlanTheDeviceRegistrationIsRefused() {
        LoginActivity activity = start();
        logIn(activity, EMAIL, PASSWORD);
        Wait.until(() -> "Please purchase plan".equals(latestDialogMessage()));

        JsonObject sent = server.received("app/device/register").get(0).body;
        assertEquals(Utils.getDeviceModelName(), sent.get("deviceName").getAsString());
        // appName depends on Utils.isDeviceSamsung(): PD when it returns true, PDOW otherwise.
        assertEquals(Utils.isDeviceSamsung() ? "PD" : "PDOW", sent.get("appName").getAsString());
        assertEquals(session.getString("firebase_token"), sent.get("fcmToken").getAsString());
        // A refused registration leaves no login behind: token and profileId stay empty strings,
        // no device exists and no screen was started.
        assertFalse(session.getBoolean("is_logged_in"));
        assertEquals("", session.getString("token"));
        assertEquals("", session.getString("profileId"));
        assertTrue(server.devices(EMAIL).isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_login).getVisibility());
        assertTrue(shadowOf(activity).peekNextStartedActivity() == null);
    }

    @Test
    public void withAPlanTheProfileDialogAddsThisDeviceAndOpensTheMainScreen() {
        // One plan on the account; the dialog's label below reads Used (0)/Available (1) for it.
        server.givePlans(EMAIL, 1, 0);
        becomeDeviceOwner();
        LoginActivity activity = start();
        logIn(activity, EMAIL, PASSWORD);
        Wait.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_subs_submit_device) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("License: Used (0)/Available (1)",
                ((TextView) dialog.findViewById(R.id.tv_subs_used_available)).getText().toString());
        // With a free licence the dialog asks for a new device name and hides the list of existing
        // profiles.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_subs_enter_device_name).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_non_subs_profile_list).getVisibility());

        ((EditText) dialog.findViewById(R.id.et_subs_device_name)).setText("Office tablet");
        dialog.findViewById(R.id.btn_subs_submit_device).performClick();
        Intent next = waitForNextScreen(activity);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Submitting creates a server device named from the field and stores its _id as profileId;
        // this path ends at MainActivity, not OwnerWelcomeActivity.
        assertEquals("Office tablet", server.devices(EMAIL).get(0).get("profileName").getAsString());
        assertEquals(server.devices(EMAIL).get(0).get("_id").getAsString(), session.getString("profileId"));
        assertTrue(session.getBoolean("is_logged_in"));
        assertEquals("Office tablet", session.getString("deviceName"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forcedUpdateCannotBeDismissedAndRelaunchesTheApp() {
        // forceUpdate and the is_first_launch extra are both set before creation, so the update
        // dialog is up once setup and idling are done.
        session.setBoolean("forceUpdate", true);
        Intent launch = new Intent(app, LoginActivity.class).putExtra("is_first_launch", true);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog cannot be cancelled; its positive button starts BeginActivity and finishes
        // the login screen.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BeginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionalUpdateDownloadsTheApkAndInstallsIt() {
        // appUpdate leads to a download instead: the positive button enqueues exactly one
        // DownloadManager request for Utils.downloadApkUrl.
        session.setBoolean("appUpdate", true);
        Intent launch = new Intent(app, LoginActivity.class).putExtra("is_first_launch", true);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals(Utils.downloadApkUrl, shadowOf(request).getUri().toString());
        // Marking the request successful and broadcasting completion with id 0, the first request
        // in this DownloadManager, lets the screen's completion handling run.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();

        // The install intent is read from the application shadow, not the activity's, because it
        // is started on the application.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("PDC.apk"));
    }

    @Test
    public void withEveryLicenceUsedAPickedProfileIsTransferredToThisDevice() {
        // One plan and a device already holding it means every licence is used, so the dialog
        // offers a transfer instead of a new device name.
        server.givePlans(EMAIL, 1, 0);
        String profileId = server.addDevice(EMAIL, "OLD-SERIAL", "Old phone");
        LoginActivity activity = start();
        logIn(activity, EMAIL, PASSWORD);
        Wait.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_transfer_license) != null);
        Dialog selection = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, selection.findViewById(R.id.ll_transfer_license).getVisibility());
        assertEquals(View.GONE, selection.findViewById(R.id.ll_main_subs_non_subs).getVisibility());

        // Tapping transfer swaps its panel for the profile list; idling lets the RecyclerView lay
        // out its first row.
        selection.findViewById(R.id.tv_transfer_license).performClick();
        assertEquals(View.VISIBLE, selection.findViewById(R.id.ll_subs_profile_list).getVisibility());
        assertEquals(View.GONE, selection.findViewById(R.id.ll_transfer_license).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = selection.findViewById(R.id.rv_subs_device_list);
        RadioButton row = list.getChildAt(0).findViewById(R.id.rb_profile_name);
        assertEquals("Old phone", row.getText().toString());
        // Picking a row opens a Device selection confirmation; its positive action registers this
        // device in place of the picked one.
        row.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Device selection", ((TextView) confirm.findViewById(R.id.tv_dialog_title)).getText().toString());
        confirm.findViewById(R.id.tv_positive).performClick();
        assertFalse(confirm.isShowing());
        Intent next = waitForNextScreen(activity);

        assertEquals(OwnerWelcomeActivity.class.getName(), next.getComponent().getClassName());
        JsonObject sent = server.received("app/device/register").get(0).body;
        // The register body names the old serial and keeps the old profile name; the server device
        // now carries this device's serial, and profileId stays the picked profile's id.
        assertEquals("OLD-SERIAL", sent.get("oldSerialNumber").getAsString());
        assertEquals("Old phone", sent.get("deviceName").getAsString());
        assertEquals(DeviceInfo.getSerialNumber(), server.devices(EMAIL).get(0).get("name").getAsString());
        assertEquals(profileId, session.getString("profileId"));
        assertTrue(session.getBoolean("is_logged_in"));
        assertFalse(selection.isShowing());
    }
}
