/*
 * Exercises the package details dialog activity against a package installed in Robolectric's
 * shadow package manager and mirrored as a row in the default Realm. setUp resets LocalBroadcasts
 * and installs the same package before each test, and open() builds the activity from the
 * "package_name" and "name" extras. Results are read from started intents, toasts, dialogs, Realm
 * queries, preferences and the shadow DevicePolicyManager. becomeDeviceOwner() switches on the
 * owner-only actions and need not come before open(): the uninstall test calls it on a live
 * screen, and the next click succeeds.
 */
package com.zentelix.deviceowner.detailview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.app.AppController;
import com.zentelix.deviceowner.license.LoginServiceBloatware;
import com.zentelix.deviceowner.models.database.FavouriteAppRecord;
import com.zentelix.deviceowner.models.database.PackageModel;
import com.zentelix.deviceowner.receivers.AdminReceiver;
import com.zentelix.deviceowner.utils.AppInfo;
import com.zentelix.deviceowner.utils.SessionManager;

import org.json.JSONObject;
import com.zentelix.deviceowner.LocalBroadcasts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class PackageDetailsScreenTest {
    private static final String PKG = "com.example.notes";
    private Application app;

    @Before
    public void setUp() {
        LocalBroadcasts.reset();
        app = RuntimeEnvironment.getApplication();
        install(PKG, "Notes");
    }

    /** Installs pkg with a launcher activity, two permissions and a signature, and gives it a package-table row. */
    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "2.1";
        // The details test expects these back as "2.1" with a trailing newline and as "21".
        info.setLongVersionCode(21);
        // The permission list is expected to join these with a newline, in this order.
        info.requestedPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.INTERNET};
        info.signatures = new Signature[]{new Signature("0102030405")};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.targetSdkVersion = 33;
        info.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The launcher component and its MAIN/LAUNCHER filter give the run button an activity to
        // resolve.
        ComponentName launcher = new ComponentName(pkg, pkg + ".MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        // The shadow method declares a checked exception, which is rethrown as an AssertionError
        // so install needs no throws clause.
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }

        PackageModel row = new PackageModel();
        row.setPackageName(pkg);
        row.setPackageLabel(label);
        row.setAppType(3);
        Realm.init(app);
        // copyToRealmOrUpdate lets a second install of the same package name update its row
        // instead of failing.
        Realm.getDefaultInstance().executeTransaction(realm -> realm.copyToRealmOrUpdate(row));
    }

    /**
     * Makes the app's AdminReceiver the device owner on the shadow DevicePolicyManager.
     */
    private void becomeDeviceOwner() {
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(new ComponentName(app, AdminReceiver.class));
    }

    private PackageDetailDialogActivity open(String pkg, String name) {
        Intent intent = new Intent(app, PackageDetailDialogActivity.class);
        intent.putExtra("package_name", pkg);
        intent.putExtra("name", name);
        // setup() runs the whole start-up, so a screen that finishes itself is already finishing
        // when it is returned.
        return Robolectric.buildActivity(PackageDetailDialogActivity.class, intent).setup().get();
    }

    private static String text(PackageDetailDialogActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void tap(View view) {
        // Marks the view pressed before clicking, as a touch would; the checkbox tests all tap
        // this way.
        view.setPressed(true);
        view.performClick();
    }

    @Test
    public void showsTheDetailsOfAnInstalledPackagePerTheDisplaySettings() {
        // Set before open() so the screen hides the activities list and its heading.
        SessionManager.getInstance(app).setBoolean("hide_list_activities", true);
        PackageDetailDialogActivity activity = open(PKG, "Notes");

        // The package exists, so the screen stays open.
        assertFalse(activity.isFinishing());
        assertEquals("Notes", text(activity, R.id.title));
        assertEquals("2.1\n", text(activity, R.id.app_details_version_name));
        assertEquals("21", text(activity, R.id.app_details_version_code));
        assertEquals("33", text(activity, R.id.app_details_targetsdk));
        assertEquals("false", text(activity, R.id.app_details_playstore_app));
        assertEquals(PKG, text(activity, R.id.app_details_package));
        assertEquals("/data/app/" + PKG + "/base.apk", text(activity, R.id.app_details_package_path));
        assertEquals(Manifest.permission.CAMERA + "\n" + Manifest.permission.INTERNET, text(activity, R.id.permission_list));
        assertEquals(View.GONE, activity.findViewById(R.id.activity_list).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.heading_activitys).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_bloatware_description).getVisibility());
        assertTrue(activity.findViewById(R.id.app_details_button_run).isEnabled());
        assertTrue(activity.findViewById(R.id.app_details_button_uninstall).isEnabled());

        // Tapping the permission list starts the full-screen PermissionDetailsActivity.
        activity.findViewById(R.id.permission_list).performClick();
        assertEquals(PermissionDetailsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void finishesWithoutAPackageOrForAPackageThatIsNotInstalled() {
        // Without a "package_name" extra the activity must finish during setup, and it must also
        // finish for a package the manager does not know.
        Intent intent = new Intent(app, PackageDetailDialogActivity.class).putExtra("name", "Notes");
        assertTrue(Robolectric.buildActivity(PackageDetailDialogActivity.class, intent).setup().get().isFinishing());
        assertTrue(open("com.example.absent", "Absent").isFinishing());
    }

    @Test
    public void appInfoWebSearchRunAndShareStartTheirScreens() {
        PackageDetailDialogActivity activity = open(PKG, "Notes");

        // The disable button opens the system app-info settings for the package, with a package:
        // URI as its data.
        activity.findViewById(R.id.app_details_button_disable).performClick();
        Intent appInfo = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", appInfo.getAction());
        assertEquals("package:" + PKG, appInfo.getDataString());

        activity.findViewById(R.id.app_details_button_googleit).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        // The query is built from the label and the package name: "What is Notes com.example.notes
        // Android".
        assertEquals("What is Notes " + PKG + " Android", search.getStringExtra(SearchManager.QUERY));

        activity.findViewById(R.id.app_details_button_run).performClick();
        Intent run = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(PKG, PKG + ".MainActivity"), run.getComponent());
        // Masking separates FLAG_ACTIVITY_NEW_TASK from any other flags the run intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, run.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        activity.findViewById(R.id.app_details_button_share_details).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Package Details", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Package: " + PKG));
    }

    @Test
    public void uninstallsAsDeviceOwnerAndRefusesOtherwise() {
        // The permission is granted up front so only device-owner status differs between the two
        // clicks.
        shadowOf(app).grantPermissions(Manifest.permission.REQUEST_DELETE_PACKAGES);
        PackageDetailDialogActivity activity = open(PKG, "Notes");
        activity.findViewById(R.id.app_details_button_uninstall).performClick();
        assertFalse(activity.isFinishing());
        assertEquals("Not supported", ShadowToast.getTextOfLatestToast());

        // On the same screen, owner status makes the next click uninstall: the screen finishes and
        // the installer holds a status receiver for the package.
        becomeDeviceOwner();
        activity.findViewById(R.id.app_details_button_uninstall).performClick();
        assertTrue(activity.isFinishing());
        assertNotNull(shadowOf(app.getPackageManager().getPackageInstaller()).getLastUninstalledStatusReceiver(PKG));
    }

    @Test
    public void clearsTheDataAsDeviceOwner() {
        becomeDeviceOwner();
        PackageDetailDialogActivity activity = open(PKG, "Notes");
        activity.findViewById(R.id.app_details_button_clear_data).performClick();
        // As device owner, clearing data should reset the size text to "0".
        assertEquals("0", text(activity, R.id.text_datasize));
    }

    @Test
    public void reportIsStoredAndItsUploadStarts() throws Exception {
        PackageDetailDialogActivity activity = open(PKG, "Notes");
        activity.findViewById(R.id.app_details_button_reportas).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message ends with the label, the package name in parentheses and the question on its
        // own line.
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Notes(" + PKG + ")\nis a bloatware ?"));
        ((EditText) dialog.findViewById(R.id.editText_reason_bloatware)).setText("Shows ads");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs posted work; confirming should store the report, show a thanks toast and
        // start LoginServiceBloatware.
        shadowOf(Looper.getMainLooper()).idle();

        // The report is read back as JSON from the preference; its fields carry the package, a
        // fixed type and the typed reason.
        JSONObject report = new JSONObject(AppController.getPreference(app, "KEY_JSON_BLOATWARE"));
        assertEquals(PKG, report.optString("bloatpackagename"));
        assertEquals("Yes Bloatware", report.optString("bloattype"));
        assertEquals("Shows ads", report.optString("bloatreason"));
        assertEquals("Thanks for reporting", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginServiceBloatware.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void certificateMatchAsksOnceThenBroadcastsTheCertificate() {
        // A one-element array lets the anonymous receiver assign the latest intent.
        final Intent[] received = new Intent[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = intent;
            }
        }, new IntentFilter("show_certificate_match"));

        PackageDetailDialogActivity activity = open(PKG, "Notes");
        activity.findViewById(R.id.app_details_signature).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((CheckBox) ask.findViewById(R.id.checkbox_skip)).setChecked(true);
        // Ticking skip and pressing "don't ask" must broadcast the certificate and finish the
        // screen.
        ask.findViewById(R.id.button_dontask).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The expected value is computed by the same helper from the signature set in install, and
        // it must not be empty.
        String certificate = AppInfo.getCertificateSerial(PKG, app);
        assertFalse(certificate.isEmpty());
        assertEquals(certificate, received[0].getStringExtra("package_certificate"));
        assertTrue(activity.isFinishing());

        received[0] = null;
        // Cleared so the second visit can show that, with skip stored, a fresh screen broadcasts
        // at once and opens no prompt.
        ShadowDialog.reset();
        open(PKG, "Notes").findViewById(R.id.app_details_signature).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(certificate, received[0].getStringExtra("package_certificate"));
    }

    @Test
    public void favouriteAndWidgetBoxesKeepTheFavouritesRow() {
        PackageDetailDialogActivity activity = open(PKG, "Notes");
        tap(activity.findViewById(R.id.package_checkbox_favorite));
        FavouriteAppRecord record = Realm.getDefaultInstance().where(FavouriteAppRecord.class).equalTo("packageName", PKG).findFirst();
        // One tap creates a FavouriteAppRecord with favorite set and widget clear.
        assertTrue(record.isFavorite());
        assertFalse(record.isWidget());

        activity = open(PKG, "Notes");
        // A new screen loads the stored tick; clearing the last flag deletes the row instead of
        // keeping one with both flags false.
        assertTrue(((CheckBox) activity.findViewById(R.id.package_checkbox_favorite)).isChecked());
        tap(activity.findViewById(R.id.package_checkbox_favorite));
        assertEquals(0, Realm.getDefaultInstance().where(FavouriteAppRecord.class).count());
    }

    @Test
    public void favouriteTickedAndClearedOnOneVisitLeavesNoRow() {
        PackageDetailDialogActivity activity = open(PKG, "Notes");
        tap(activity.findViewById(R.id.package_checkbox_favorite));
        tap(activity.findViewById(R.id.package_checkbox_favorite));
        // Ticking and clearing within one visit must leave no row, for either box.
        assertEquals(0, Realm.getDefaultInstance().where(FavouriteAppRecord.class).count());
        tap(activity.findViewById(R.id.package_checkbox_widget));
        tap(activity.findViewById(R.id.package_checkbox_widget));
        assertEquals(0, Realm.getDefaultInstance().where(FavouriteAppRecord.class).count());
    }

    @Test
    public void disableBoxHidesAndShowsThePackageAsDeviceOwner() {
        becomeDeviceOwner();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        PackageDetailDialogActivity activity = open(PKG, "Notes");
        CheckBox disable = activity.findViewById(R.id.package_checkbox_disable);
        assertFalse(disable.isChecked());

        tap(disable);
        // Each tap toggles whether DevicePolicyManager reports the package hidden for the admin
        // component.
        assertTrue(dpm.isApplicationHidden(admin, PKG));
        tap(disable);
        assertFalse(dpm.isApplicationHidden(admin, PKG));
    }

    @Test
    public void describesAPackageOfTheBundledBloatwareList() {
        // This package name is on the bundled bloatware list, so its info icon shows, unlike the
        // default package's; tapping it shows the entry's name, a blank line and its description.
        install("com.facebook.appmanager", "App Manager");
        PackageDetailDialogActivity activity = open("com.facebook.appmanager", "App Manager");
        View info = activity.findViewById(R.id.iv_bloatware_description);
        assertEquals(View.VISIBLE, info.getVisibility());
        info.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Facebook App Manager\n\nInstalls and updates Facebook apps in the background.",
                ((TextView) dialog.findViewById(R.id.tv_bloatware_description)).getText().toString());
    }
}
