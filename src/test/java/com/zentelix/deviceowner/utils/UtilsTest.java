/*
 * Unit checks on small helpers in utils and PackageHelper, run against a plain Application so the
 * app's own start-up logic does not run. The tests cover key presence in JSON and the service URL.
 * They also cover the certificate strings two helpers derive from shadow-installed signatures,
 * system-app detection against the signature of the "android" package, and display toggles kept in
 * SessionManager.
 */
package com.zentelix.deviceowner.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.zentelix.deviceowner.helpers.PackageHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the rules of these helpers, without the app's start
public class UtilsTest {

    @Test
    public void containsOnlyPresentNonNullKeys() throws Exception {
        JSONObject json = new JSONObject("{\"apiUrl\":\"x\",\"iv\":null,\"count\":0}");
        assertTrue(Utils.contains(json, "apiUrl"));
        assertTrue(Utils.contains(json, "count"));
        // A key holding JSON null counts as absent while a 0 counts as present. A null object
        // gives false rather than throwing.
        assertFalse(Utils.contains(json, "iv"));
        assertFalse(Utils.contains(json, "email"));
        assertFalse(Utils.contains(null, "apiUrl"));
    }

    @Test
    public void serviceUrlIsTheBaseUrlSettingNotTheStoredHost() {
        Application app = RuntimeEnvironment.getApplication();
        // A stored scanBaseUrl has no effect: getServiceUrl still returns Constants.BASE_URL.
        SessionManager.getInstance(app).setString("scanBaseUrl", "https://login.example:3000/");
        assertEquals(Constants.BASE_URL, Utils.getServiceUrl());
        // In this build the base URL is a plain-http loopback address.
        assertTrue(Utils.getServiceUrl().startsWith("http://127.0.0.1:"));
    }

    @Test
    public void sameCertificateGivesSameStringInBothHelpers() {
        Application app = RuntimeEnvironment.getApplication();
        // one and two are given the same signature bytes and other different ones, so equal
        // strings must follow equal certificates.
        install(app, "com.example.one", "0a0b0c");
        install(app, "com.example.two", "0a0b0c");
        install(app, "com.example.other", "0d0e0f");

        String one = AppInfo.getCertificateSerial("com.example.one", app);
        assertFalse(one.isEmpty());
        // AppInfo and SignatureUtils must give the identical string for the same certificate.
        assertEquals(one, SignatureUtils.getSignature("com.example.one", app));
        assertEquals(one, SignatureUtils.getSignature("com.example.two", app));
        assertNotEquals(one, SignatureUtils.getSignature("com.example.other", app));
    }

    @Test
    public void onlyAPackageSignedLikeThePlatformIsASystemApp() {
        Application app = RuntimeEnvironment.getApplication();
        // The "android" package is given the same signature as settings, which is what makes
        // settings count as a system app.
        install(app, "android", "0a0b0c");
        install(app, "com.example.settings", "0a0b0c");
        install(app, "com.example.notes", "0d0e0f");

        assertTrue(PackageHelper.isSystemApp(app.getPackageManager(), "com.example.settings"));
        assertFalse(PackageHelper.isSystemApp(app.getPackageManager(), "com.example.notes"));
    }

    @Test
    public void detailSectionsShowUnlessTheirHideKeyIsSet() {
        Application app = RuntimeEnvironment.getApplication();
        // A section shows by default. Setting hide_list_permissions hides only the permissions
        // section, while activities still show.
        assertTrue(DisplaySettings.showPermissions(app));
        SessionManager.getInstance(app).setBoolean("hide_list_permissions", true);
        assertFalse(DisplaySettings.showPermissions(app));
        assertTrue(DisplaySettings.showActivities(app));
    }

    private static void install(Application app, String packageName, String signatureHex) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // The Signature string constructor takes hex, so each package gets the bytes written in
        // signatureHex.
        info.signatures = new Signature[]{new Signature(signatureHex)};
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
    }
}
