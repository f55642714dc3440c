/*
 * Runs DrawerActivity's package scan against packages installed on the shadow PackageManager and
 * reads what it stores in the Realm PackageModel table. Each scan ends with an
 * update_database_complete local broadcast, counted in updates, so tests use Wait.until to wait
 * for the first or second scan. Later scans are started with refresh_database broadcasts. The
 * tests check stored rows, the first-install notification, the upload service started after a
 * refresh, and the certificate-match list reached from the package details screen.
 */
package com.zentelix.deviceowner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.Wait;
import com.zentelix.deviceowner.activity.fragments.GeneralPackagesFragment;
import com.zentelix.deviceowner.app.AppController;
import com.zentelix.deviceowner.detailview.PackageDetailDialogActivity;
import com.zentelix.deviceowner.models.database.PackageModel;
import com.zentelix.deviceowner.services.UploadAppsService;
import com.zentelix.deviceowner.utils.SessionManager;
import com.zentelix.deviceowner.workers.NotificationWorker;
import com.zentelix.deviceowner.workers.SyncWorkManager;

import com.zentelix.deviceowner.LocalBroadcasts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class DrawerActivityTest {
    private Application app;
    private SessionManager session;
    /**
     * Incremented on the main thread by the receiver registered in setUp, once per finished scan.
     */
    private int updates;

    @Before
    public void setUp() {
        // Clears local broadcast registrations left over from earlier tests, so only this test's
        // receivers count.
        LocalBroadcasts.reset();
        app = RuntimeEnvironment.getApplication();
        session = SessionManager.getInstance(app);
        // Logged-in state is what makes the first scan queue the notification checked in
        // firstScanFillsThePackageTableAndNotifies.
        session.setBoolean("is_logged_in", true);
        SyncWorkManager.install(app);
        // The two notes packages get the same signature value and the third package a different
        // one, so certificate matching on notes finds exactly two packages.
        install("com.example.notes", "0a0b");
        install("com.example.notes.sync", "0a0b");
        install("com.facebook.appmanager", "0c0d");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates++;
            }
        }, new IntentFilter("update_database_complete"));
    }

    private void install(String pkg, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "3.0";
        info.signatures = new Signature[]{new Signature(signature)};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = true;
        info.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        info.applicationInfo.nonLocalizedLabel = "Label of " + pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        // An icon is registered for each package so the scan can store one in the row.
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.BLUE));
    }

    private static PackageModel row(String pkg) {
        // Opens the default Realm on the calling thread and returns null if no row has that
        // package name.
        return Realm.getDefaultInstance().where(PackageModel.class).equalTo("packageName", pkg).findFirst();
    }

    @Test
    public void firstScanFillsThePackageTableAndNotifies() {
        Robolectric.buildActivity(DrawerActivity.class).setup();
        Wait.until(() -> updates == 1);

        PackageModel notes = row("com.example.notes");
        assertEquals("Label of com.example.notes", notes.getPackageLabel());
        assertEquals("3.0", notes.getVersionName());
        assertEquals(0, notes.getAppCategory());
        assertNotNull(notes.getPackageIcon());
        PackageModel bloat = row("com.facebook.appmanager");
        // The third package is stored in category 100 with type Recommended, while an ordinary
        // package stays in category 0.
        assertEquals(100, bloat.getAppCategory());
        assertEquals("Recommended", bloat.getBloatWareType());
        assertTrue(session.getBoolean("database_initialised_v1"));
        // A first, logged-in scan queues the first-install notification.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(NotificationWorker.NOTIFICATION_ID));
    }

    @Test
    public void aDestroyedScreenNoLongerAnswersARefresh() {
        // The screen is destroyed right after setup; the scan it started still completes and sends
        // its broadcast.
        Robolectric.buildActivity(DrawerActivity.class).setup().pause().stop().destroy();
        Wait.until(() -> updates == 1);

        // Sent synchronously so any receiver still registered would run inside this call; the
        // session flag set by the first scan must be unchanged afterwards.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("refresh_database"));
        assertTrue(session.getBoolean("database_initialised_v1"));
    }

    @Test
    public void aRefreshStoresEachRowWithItsCheckedState() throws Exception {
        Robolectric.buildActivity(DrawerActivity.class).setup();
        Wait.until(() -> updates == 1);
        // Installed after the first scan, so only the refresh can add its row.
        install("com.example.maps", "0e0f");

        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("refresh_database"));
        // the row as the scan stores it, read before the main thread runs anything the scan posts
        PackageModel stored = null;
        // Polls up to 500 times at 10 ms, about five seconds; the loop header sleeps after each
        // failed read.
        for (int i = 0; stored == null && i < 500; i++, Thread.sleep(10)) {
            try {
                stored = row("com.example.maps");
            } catch (RuntimeException e) { // the scan is writing the table
            }
        }
        // The checked state as the scan first wrote it, captured before the second update
        // broadcast is handled.
        boolean checked = stored.isChecked();
        Wait.until(() -> updates == 2);
        // The row must end with the same checked state it was stored with.
        assertEquals(row("com.example.maps").isChecked(), checked);
    }

    @Test
    public void refreshAgainstAServerListOfAnotherSizeQueuesTheUpload() {
        // The stored server list has one package while three are installed, so the refresh sees
        // lists of different sizes.
        session.setString("applications", "[\"com.example.notes\"]");
        Robolectric.buildActivity(DrawerActivity.class).setup();
        Wait.until(() -> updates == 1);
        while (shadowOf(app).getNextStartedService() != null) ;

        // Sent asynchronously; Wait.until idles the looper until the second scan reports done.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("refresh_database"));
        Wait.until(() -> updates == 2);
        assertEquals(UploadAppsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void certificateMatchFromTheDetailsScreenListsThePackagesSignedAlike() {
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        Wait.until(() -> updates == 1);
        AppController.setBooleanPref(app, "notshow_signature", true);

        Intent details = new Intent(app, PackageDetailDialogActivity.class)
                .putExtra("package_name", "com.example.notes").putExtra("name", "Notes");
        // Opens the details screen for the notes package and clicks its signature entry.
        Robolectric.buildActivity(PackageDetailDialogActivity.class, details).setup().get()
                .findViewById(R.id.app_details_signature).performClick();
        // Waits until the drawer shows a fragment whose command_value argument is filled, meaning
        // the match request reached the list.
        Wait.until(() -> drawer.getSupportFragmentManager().findFragmentById(R.id.container_body) != null
                && !drawer.getSupportFragmentManager().findFragmentById(R.id.container_body).getArguments()
                .getString("command_value").isEmpty());

        Fragment list = drawer.getSupportFragmentManager().findFragmentById(R.id.container_body);
        assertTrue(list instanceof GeneralPackagesFragment);
        assertEquals("command_list_match_all_certificate", list.getArguments().getString("command_type"));
        RecyclerView rows = list.getView().findViewById(R.id.rv_recycler_view);
        // Two rows: the two packages installed with the same signature.
        assertEquals(2, rows.getAdapter().getItemCount());
    }
}
