/*
 * Checks that APIManager's logout reaches the local VendorApiServer and then empties the shared
 * SessionManager. setUp points the app's service URL at the server, registers one account and
 * stores that account's token with is_logged_in set, so every test starts logged in. tearDown
 * stops the server. Logout finishes asynchronously, so each test polls with Wait.until on the
 * emptied token before checking server state. The second test also makes AdminReceiver device
 * owner, so a package can be disabled and must be enabled again before logout.
 */
package com.zentelix.deviceowner.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.zentelix.deviceowner.Wait;
import com.zentelix.deviceowner.receivers.AdminReceiver;
import com.zentelix.deviceowner.utils.Constants;
import com.zentelix.deviceowner.utils.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import standin.VendorApiServer;
import unnamed.AppExclusionHelper;
import unnamed.DeviceInfo;

/** Logout through APIManager against the vendor API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class APIManagerTest {
    private VendorApiServer server;
    private SessionManager session;
    private Application app;

    @Before
    public void setUp() {
        server = VendorApiServer.start();
        // The URL is set in setUp, so it is in place before either test builds an APIManager and
        // sends a request.
        Constants.serviceUrl = server.baseUrl();
        server.addAccount("a@b.c", "pw");
        app = RuntimeEnvironment.getApplication();
        session = SessionManager.getInstance(app);
        session.setBoolean("is_logged_in", true);
        // The token comes from the server for this account, so the logout request carries a token
        // the server recognises.
        session.setString("token", server.tokenOf("a@b.c"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logoutUserTellsServerThenClearsSession() {
        // The result is seen only through the session and the server afterwards, so the test waits
        // for the token to empty rather than asserting at once.
        new APIManager(app).logoutUser(null);
        Wait.until(() -> session.getString("token").isEmpty());
        assertFalse(server.isLoggedIn("a@b.c"));
        // received returns the requests recorded for the logout path. The first one's body must
        // carry the same serialNumber that DeviceInfo reports.
        assertEquals(DeviceInfo.getSerialNumber(), server.received("app/user/logout").get(0).body.get("serialNumber").getAsString());
        assertFalse(session.getBoolean("is_logged_in"));
    }

    @Test
    public void enableAllAppsAndLogoutEnablesDisabledPackagesFirst() {
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        // Device ownership is granted before disabling, and the test then expects disablePackage
        // to report success.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(admin);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        AppExclusionHelper helper = AppExclusionHelper.getInstance();
        assertTrue(helper.disablePackage("com.example.other", app));
        assertFalse(helper.isAppEnabled("com.example.other", app));

        // Re-enabling is asserted immediately after the call with no wait, while the logout half
        // is awaited on the next line.
        new APIManager(app).enableAllAppsAndLogout();
        assertTrue(helper.isAppEnabled("com.example.other", app));
        Wait.until(() -> !server.isLoggedIn("a@b.c") && session.getString("token").isEmpty());
    }
}
