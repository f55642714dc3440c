/*
 * Runs each service in the license package against the local LicenceServer. The server refuses
 * requests, or answers empty after answerEmpty(). Each test checks the paths requested, the
 * LicenseStore and AppController preferences left behind, and the service or activity started
 * next. setUp points ApiRequest.BASE_URL at the server and clears the stored licence, so every
 * test begins with none. Services that stop themselves are awaited through isStoppedBySelf.
 * Services that stay up are given time by answered() before the main looper runs their posted
 * callbacks.
 */
package com.zentelix.deviceowner.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zentelix.deviceowner.Wait;
import com.zentelix.deviceowner.app.AppController;
import com.zentelix.deviceowner.knox.startup.BeginActivity;
import com.zentelix.deviceowner.knox.utils.ErrorDialogActivity;
import com.zentelix.deviceowner.receivers.AdminReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import standin.LicenceServer;

/** Each license/ service's request against the licence-server stand-in, which always refuses. */
@RunWith(RobolectricTestRunner.class)
public class LicenceServicesTest {
    private LicenceServer server;
    private Application app;

    @Before
    public void setUp() {
        server = LicenceServer.start();
        // The base URL is static and shared by every request the services make, so it is set
        // before any service starts.
        ApiRequest.BASE_URL = server.baseUrl();
        app = RuntimeEnvironment.getApplication();
        // The store is loaded for the app and then cleared, so a licence saved by an earlier test
        // does not carry into this one.
        LicenseStore.getInstance().load(app);
        LicenseStore.getInstance().clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private <T extends Service> T start(Class<T> service) {
        // create() and then startCommand with flags 0 and start id 1, so onStartCommand runs as it
        // would for a first start.
        return Robolectric.buildService(service).create().startCommand(0, 1).get();
    }

    // For services that stay up: the answer is given a moment to arrive, then delivered.
    private void answered(int requests) {
        // The count covers every request the server has seen in this test. A caller that has
        // already caused requests passes the total it expects after the new one.
        Wait.until(() -> server.paths().size() >= requests);
        try {
            // The server records the path before its answer reaches the client, so the pause lets
            // the answer arrive. The main looper is then advanced 600 ms to run the callbacks it
            // posted.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private void stopped(Service service) {
        // After the service stops itself, the looper still runs for 600 ms so the activity and
        // service starts it posted are carried out before assertions.
        Wait.until(() -> shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Returns null when no service was started; otherwise it consumes one started service and
        // gives its class name.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void loginServiceRefusedFallsBackToFreeSubscription() {
        LoginService service = start(LoginService.class);
        Wait.until(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(server.paths().get(0).startsWith("/authenticate/"));
        // A refused login falls back to the free subscription code, hands on to
        // SubscriptionService, and leaves ACTIVATE_LICENSE empty.
        assertEquals("package_info_free_play", AppController.getPreference(app, "subscription_code"));
        assertEquals(SubscriptionService.class.getName(), nextStarted());
        assertEquals("", AppController.getPreference(app, "ACTIVATE_LICENSE"));
    }

    @Test
    public void loginServiceEmptyLicenceSavesNothing() {
        server.answerEmpty();
        LoginService service = start(LoginService.class);
        answered(1);
        // An empty answer neither stops the service, saves a licence, nor starts anything.
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals("", LicenseStore.getInstance().getLicense());
        assertEquals("", AppController.getPreference(app, "ACTIVATE_LICENSE"));
        assertNull(nextStarted());
    }

    @Test
    public void subscriptionServiceRefused() {
        AppController.setPreference(app, "subscription_code", "package_info_free_play");
        SubscriptionService refused = start(SubscriptionService.class);
        Wait.until(() -> shadowOf(refused).isStoppedBySelf());
        // The register path carries a possibly empty first segment, a non-empty second one, the
        // subscription code and a final 1.
        assertTrue(server.paths().get(0).matches("/register/[^/]*/[^/]+/package_info_free_play/1"));

        // An answer without "success" leaves the sticky service waiting.
        server.answerEmpty();
        // The refused request is already counted, so answered waits for one more.
        int before = server.paths().size();
        SubscriptionService waiting = start(SubscriptionService.class);
        answered(before + 1);
        assertFalse(shadowOf(waiting).isStoppedBySelf());
    }

    @Test
    public void licensesProfileServiceRefused() {
        LicenseStore.getInstance().save("L1", app);
        stopped(start(LicensesProfileService.class));
        // The stored licence L1 is the last segment of the profile request path.
        assertEquals("/deviceprofilelicences/L1", server.paths().get(0));
        Intent error = shadowOf(app).getNextStartedActivity();
        assertEquals(ErrorDialogActivity.class.getName(), error.getComponent().getClassName());
        assertEquals("Network Error", error.getStringExtra("title"));
        // The refusal also clears the stored licence.
        assertEquals("", LicenseStore.getInstance().getLicense());

        // The error screen's Uninstall gives up device admin and asks to remove the app.
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(admin);
        // The error screen is built from the exact intent the service started, so it receives the
        // same title extra.
        ErrorDialogActivity screen = Robolectric.buildActivity(ErrorDialogActivity.class, error).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling after the click lets the dialog's handler run before the admin state and the
        // started activity are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dpm.isAdminActive(admin));
        assertEquals(Intent.ACTION_DELETE, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void licensesProfileServiceNoLicenceFoundDoesNotStart() {
        server.answerEmpty();
        LicenseStore.getInstance().save("L1", app);
        stopped(start(LicensesProfileService.class));
        Intent error = shadowOf(app).getNextStartedActivity();
        assertEquals("License not found", error.getStringExtra("title"));
        Intent next = shadowOf(app).getNextStartedActivity();
        // After the "License not found" error, either nothing else was started or what was started
        // is not BeginActivity.
        assertTrue(next == null || !next.getComponent().getClassName().equals(BeginActivity.class.getName()));
    }

    @Test
    public void loginServiceBloatwareRefusedSendsNoReport() {
        LoginServiceBloatware service = start(LoginServiceBloatware.class);
        Wait.until(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(server.paths().get(0).startsWith("/authenticate/"));
        // When authentication is refused, no report service is started.
        assertNull(nextStarted());
    }

    @Test
    public void blotToCloudServiceSendsTheStoredReport() {
        LicenseStore.getInstance().save("L1", app);
        AppController.setStringPref(app, "KEY_JSON_BLOATWARE",
                "{\"bloatpackagename\":\"com.example.bloat\",\"bloattype\":\"Safe\",\"bloatreason\":\"Pre installed\"}");
        BlotToCloudService service = start(BlotToCloudService.class);
        Wait.until(() -> shadowOf(service).isStoppedBySelf());
        String path = server.paths().get(0);
        // The path holds the package, the type and the URL-encoded reason (its space becomes %20),
        // then None and Local, and ends with the licence. The path is the assertion message, so a
        // failure shows it.
        assertTrue(path, path.startsWith("/setDeviceWipe/com.example.bloat/Safe/Pre%20installed/None/Local/"));
        assertTrue(path.endsWith("/L1"));
        // Sending the report under a refusing server leaves the licence cleared.
        assertEquals("", LicenseStore.getInstance().getLicense());
    }
}
