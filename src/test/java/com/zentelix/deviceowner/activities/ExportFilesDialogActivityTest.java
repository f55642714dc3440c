package com.zentelix.deviceowner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentelix.deviceowner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExportFilesDialogActivityTest {

    private static String text(ExportFilesDialogActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheResultFromItsExtrasAndOkRefreshesTheListsAfterAnImport() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> updates = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter("updateAppsListFromDatabase"));

        Intent exported = new Intent(app, ExportFilesDialogActivity.class).putExtra("filename", "/sdcard/list.xml")
                .putExtra("totalPackages", "3").putExtra("export_import_type", "export");
        ExportFilesDialogActivity export = Robolectric.buildActivity(ExportFilesDialogActivity.class, exported).setup().get();
        assertEquals("Export packages", text(export, R.id.tv_export_title));
        assertEquals("3 Packages exported to /sdcard/list.xml", text(export, R.id.tv_error_msg));
        export.findViewById(R.id.tv_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(updates.isEmpty());
        export.findViewById(R.id.tv_email_file).performClick();
        Intent mail = Shadows.shadowOf(export).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("My Disabled Packages", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/sdcard/list.xml"));

        Intent imported = new Intent(app, ExportFilesDialogActivity.class).putExtra("filename", "/sdcard/list.xml")
                .putExtra("totalPackages", "2").putExtra("export_import_type", "import");
        ExportFilesDialogActivity importer = Robolectric.buildActivity(ExportFilesDialogActivity.class, imported).setup().get();
        assertEquals("Import packages", text(importer, R.id.tv_export_title));
        assertEquals("2 Packages imported from /sdcard/list.xml", text(importer, R.id.tv_error_msg));
        importer.findViewById(R.id.tv_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, updates.size());
    }
}
