/*
 * Checks the JSON that UploadAppsService builds from the Realm PackageModel table and the
 * session's applications list, read back from its log lines under UploadAppsService.TAG. setUp
 * logs in, installs two of the three table packages on the shadow package manager, and writes
 * three rows. upload() starts the service and polls the log until a line with the given prefix
 * appears. With no stored list the whole table is described; with a stored list the service logs
 * the added and removed packages instead.
 */
package com.zentelix.deviceowner.services;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentelix.deviceowner.Wait;
import com.zentelix.deviceowner.models.database.PackageModel;
import com.zentelix.deviceowner.utils.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;

import io.realm.Realm;
import unnamed.DeviceInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * The payloads UploadAppsService builds from the package table and the session's server list. The service hands
 * them to no endpoint (its send steps are empty in the first commit), so they are read from its log lines.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadAppsServiceTest {
    private Application app;
    private SessionManager session;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        session = SessionManager.getInstance(app);
        session.setBoolean("is_logged_in", true);
        session.setString("token", "t0k3n");
        session.setString("serial_number", "SN-1");
        // Realm must be initialised with the app before getDefaultInstance is used below.
        Realm.init(app);
        // Installed and so "excluded" in the upload's sense: maps and system; notes is only in the table.
        for (String pkg : new String[]{"com.example.maps", "com.example.system"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.enabled = true;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // All three rows go in one transaction. maps has a version and target SDK, notes has an
        // empty version and a null SDK, and system has app type 1.
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.copyToRealmOrUpdate(row("com.example.maps", "Maps", 3, "2.0", "sdk33"));
            realm.copyToRealmOrUpdate(row("com.example.notes", "Notes", 3, "", null));
            realm.copyToRealmOrUpdate(row("com.example.system", "System", 1, "9", null));
        });
    }

    private static PackageModel row(String pkg, String label, int appType, String versionName, String targetSdk) {
        PackageModel row = new PackageModel();
        row.setPackageName(pkg);
        row.setPackageLabel(label);
        row.setAppType(appType);
        row.setVersionName(versionName);
        row.setTargetSdk(targetSdk);
        // Every row gets the epoch date, so the installed-date field can be compared with new
        // Date(0).toString().
        row.setInstallDate(new Date(0));
        return row;
    }

    /** Starts the service and returns the request object of the first log line starting with prefix. */
    private JsonObject upload(String prefix) {
        Robolectric.buildService(UploadAppsService.class).create();
        // A one-element array lets the polling lambda hand the matching line back out.
        String[] found = new String[1];
        Wait.until(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UploadAppsService.TAG)) {
                // The loop keeps overwriting, so the last matching line in the log wins.
                if (item.msg.startsWith(prefix)) found[0] = item.msg;
            }
            return found[0] != null;
        });
        // 17 is the length of "Request Object : ", so parsing starts at the JSON right after it.
        return JsonParser.parseString(found[0].substring(found[0].indexOf("Request Object : ") + 17)).getAsJsonObject();
    }

    /**
     * Finds the entry with the given package_name by a linear scan, or returns null when none has
     * it.
     */
    private static JsonObject app(JsonArray apps, String pkg) {
        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).getAsJsonObject().get("package_name").getAsString().equals(pkg)) return apps.get(i).getAsJsonObject();
        }
        return null;
    }

    @Test
    public void withNoServerListTheWholeTableIsUploaded() {
        JsonObject request = upload("updateAppList");
        assertEquals(DeviceInfo.getSerialNumber(), request.get("serialNumber").getAsString());
        JsonArray apps = request.getAsJsonArray("applications");
        // The installed system package counts as excluded, and system packages are not uploaded: it is left out.
        assertEquals(2, apps.size());
        JsonObject maps = app(apps, "com.example.maps");
        assertEquals("Maps", maps.get("app_name").getAsString());
        assertEquals("Maps", maps.get("application_name").getAsString());
        assertEquals("Installed", maps.get("app_status").getAsString());
        assertEquals("2.0", maps.get("version_number").getAsString());
        // For maps, version_code repeats the version name "2.0" rather than a numeric code.
        assertEquals("2.0", maps.get("version_code").getAsString());
        assertEquals(3, maps.get("application_type").getAsInt());
        assertEquals("sdk33", maps.get("sdk_version").getAsString());
        assertEquals(false, maps.get("app_disable").getAsBoolean());
        assertEquals(0, maps.get("device_application_active_status").getAsInt());
        assertEquals(0, maps.get("is_app_locked").getAsInt());
        assertEquals(new Date(0).toString(), maps.get("device_application_installed_dates").getAsString());
        JsonObject notes = app(apps, "com.example.notes");
        // The empty version name of notes comes out as version_code "1", and its null SDK comes
        // out as an empty string.
        assertEquals("1", notes.get("version_code").getAsString());
        assertEquals("", notes.get("sdk_version").getAsString());
        // notes, which is in the table but not installed, gets active status 1 and lock value 2,
        // where installed maps gets 0 and 0.
        assertEquals(1, notes.get("device_application_active_status").getAsInt());
        assertEquals(1, notes.get("added_to_dashboard").getAsInt());
        assertEquals(2, notes.get("is_app_locked").getAsInt());
    }

    @Test
    public void withAServerListOfAnotherSizeTheDifferenceIsUploaded() {
        // The stored list has two entries against three table rows, so the sizes differ. One entry
        // is padded with spaces.
        session.setString("applications", "[\"com.example.maps\", \" com.example.gone \"]");
        // The prefix must match the service's log text exactly as written.
        JsonObject request = upload("removeAppsListOnServer : Added apps ize");
        assertEquals(DeviceInfo.getSerialNumber(), request.get("serialNumber").getAsString());
        JsonArray added = request.getAsJsonArray("newApplications");
        assertEquals(1, added.size());
        // notes is the only table package missing from the stored list. system is missing too but
        // is not added, in line with its exclusion from the full upload.
        assertEquals("com.example.notes", added.get(0).getAsJsonObject().get("package_name").getAsString());
        assertEquals("Installed", added.get(0).getAsJsonObject().get("app_status").getAsString());
        JsonArray removed = request.getAsJsonArray("removedApplications");
        assertEquals(1, removed.size());
        // The padded list entry comes back trimmed as the one removed package.
        assertEquals("com.example.gone", removed.get(0).getAsString());
    }
}
