/*
 * Runs ExportFilesDialogActivity with a file name, package count and export or import type passed
 * as extras. The test reads the title and message it builds, then presses OK. OK closes the
 * dialog; after an import it also sends one updateAppsListFromDatabase local broadcast, counted in
 * updates, and after an export it sends none. The e-mail row shares the named file.
 */
package com.zentelix.deviceowner.activities;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.*;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentelix.deviceowner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ExportFilesDialogActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private int updates;

    private ExportFilesDialogActivity open(String type, String total) {
        // The package count is passed as a string, and the message quotes it together with the
        // file name.
        Intent intent = new Intent(app, ExportFilesDialogActivity.class).putExtra("filename", "/sdcard/list.xml")
                .putExtra("totalPackages", total).putExtra("export_import_type", type);
        ExportFilesDialogActivity activity = Robolectric.buildActivity(ExportFilesDialogActivity.class, intent).setup().get();
        // Presses OK and idles so any broadcast it posts is delivered before the caller checks.
        activity.findViewById(R.id.tv_ok).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String text(ExportFilesDialogActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheResultFromItsExtrasAndOkRefreshesTheListsAfterAnImport() {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates++;
            }
        }, new IntentFilter("updateAppsListFromDatabase"));
        ExportFilesDialogActivity export = open("export", "3");
        assertEquals("Export packages", text(export, R.id.tv_export_title));
        assertEquals("3 Packages exported to /sdcard/list.xml", text(export, R.id.tv_error_msg));
        // An export must not ask the lists to refresh.
        assertEquals(0, updates);
        assertTrue(export.isFinishing());
        export.findViewById(R.id.tv_email_file).performClick();
        Intent mail = Shadows.shadowOf(export).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream's URI ends with the file name given in the extras.
        assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/sdcard/list.xml"));

        ExportFilesDialogActivity importer = open("import", "2");
        assertEquals("2 Packages imported from /sdcard/list.xml", text(importer, R.id.tv_error_msg));
        // Exactly one refresh, sent by the import's OK.
        assertEquals(1, updates);
        assertTrue(importer.isFinishing());
    }
}
