package com.zentelix.deviceowner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.models.ImportExportSetting;
import com.zentelix.deviceowner.models.database.PackageModel;
import com.zentelix.deviceowner.receivers.AdminReceiver;
import com.zentelix.deviceowner.utils.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import io.realm.Realm;
import unnamed.AppExclusionHelper;

@RunWith(RobolectricTestRunner.class)
public class ImportExportFilesActivityTest {
    private static final List<String> PACKAGES = Arrays.asList("com.example.alpha", "com.example.beta", "com.example.gamma");
    private Application app;
    private AppExclusionHelper helper;
    private int listUpdates;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        helper = AppExclusionHelper.getInstance();
        Realm.init(app);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (String pkg : PACKAGES) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            Shadows.shadowOf(app.getPackageManager()).installPackage(info);
            PackageModel row = new PackageModel();
            row.setPackageName(pkg);
            realm.copyToRealmOrUpdate(row);
        }
        realm.commitTransaction();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        Shadows.shadowOf(dpm).setDeviceOwner(new ComponentName(app, AdminReceiver.class));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listUpdates++;
            }
        }, new IntentFilter("updateAppsListFromDatabase"));
    }

    private ImportExportFilesActivity open(String type) {
        Intent intent = new Intent(app, ImportExportFilesActivity.class).putExtra("type", type);
        return Robolectric.buildActivity(ImportExportFilesActivity.class, intent).setup().get();
    }

    /** Presses the button and waits for the background work to post its result. */
    private void run(ImportExportFilesActivity activity, String path) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.et_file_path)).setText(path);
        Dialog before = ShadowDialog.getLatestDialog();
        String toastBefore = ShadowToast.getTextOfLatestToast();
        activity.findViewById(R.id.btn_import_export).performClick();
        for (int i = 0; i < 200; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            Dialog latest = ShadowDialog.getLatestDialog();
            if ((latest != before && latest.findViewById(R.id.tv_error_msg) != null)
                    || ShadowToast.getTextOfLatestToast() != toastBefore) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
    }

    private static String resultText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_error_msg)).getText().toString();
    }

    private boolean markedInTable(String pkg) {
        return Realm.getDefaultInstance().where(PackageModel.class).equalTo("packageName", pkg).findFirst().isChecked();
    }

    @Test
    public void exportThenImportRestoresTheDisabledSet() throws Exception {
        helper.disablePackage("com.example.alpha", app);
        helper.disablePackage("com.example.beta", app);
        File folder = new File(app.getFilesDir(), "exports");
        folder.mkdirs();

        ImportExportFilesActivity export = open("export");
        assertTrue(((RadioButton) export.findViewById(R.id.rb_export)).isChecked());
        run(export, folder.getAbsolutePath());
        File[] written = folder.listFiles();
        assertEquals(1, written.length);
        assertTrue(written[0].getName().matches("pd_disable_apps_\\d+\\.xml"));
        assertEquals("2 " + export.getString(R.string.packages_exported_to) + " " + written[0].getAbsolutePath(), resultText());
        assertEquals(new HashSet<>(Arrays.asList("com.example.alpha", "com.example.beta")),
                new HashSet<>(new Persister().read(ImportExportSetting.class, written[0]).getDisabledPackages()));

        // e-mail the file through the app's FileProvider
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_email_this_file).performClick();
        Intent mail = Shadows.shadowOf(export).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", attached.getScheme());
        assertEquals(app.getPackageName() + ".provider", attached.getAuthority());

        helper.enablePackage("com.example.alpha", app);
        helper.enablePackage("com.example.beta", app);

        ImportExportFilesActivity importer = open("import");
        assertTrue(((RadioButton) importer.findViewById(R.id.rb_import)).isChecked());
        assertEquals(importer.getString(R.string.file_import), ((Button) importer.findViewById(R.id.btn_import_export)).getText().toString());
        run(importer, written[0].getAbsolutePath());
        assertEquals("2 " + importer.getString(R.string.packages_imported_from) + " " + written[0].getAbsolutePath(), resultText());
        assertFalse(helper.isAppEnabled("com.example.alpha", app));
        assertFalse(helper.isAppEnabled("com.example.beta", app));
        assertTrue(helper.isAppEnabled("com.example.gamma", app));
        assertTrue(markedInTable("com.example.alpha"));
        assertFalse(markedInTable("com.example.gamma"));
        assertTrue(SessionManager.getInstance(app).getBoolean("disable_toast"));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, listUpdates);
    }

    @Test
    public void anOlderFormatFileImportsToo() throws Exception {
        File older = new File(app.getFilesDir(), "older.XML");
        try (FileWriter out = new FileWriter(older)) {
            out.write("<f><disabledPackages><package>com.example.gamma</package></disabledPackages><note>x</note></f>");
        }
        run(open("import"), older.getAbsolutePath());
        assertEquals("1 " + app.getString(R.string.packages_imported_from) + " " + older.getAbsolutePath(), resultText());
        assertFalse(helper.isAppEnabled("com.example.gamma", app));
    }

    @Test
    public void refusesAWrongSuffixAndAnEmptyExportOrImport() throws Exception {
        File folder = new File(app.getFilesDir(), "exports");
        folder.mkdirs();
        ImportExportFilesActivity export = open("export");
        run(export, folder.getAbsolutePath());
        assertEquals(app.getString(R.string.no_disable_app_found_for_export), ShadowToast.getTextOfLatestToast());
        assertEquals(0, folder.listFiles().length);

        ImportExportFilesActivity importer = open("import");
        File text = new File(app.getFilesDir(), "list.txt");
        text.createNewFile();
        run(importer, text.getAbsolutePath());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.please_select_valid_xml_file_for_import_data)));

        File unknown = new File(app.getFilesDir(), "unknown.xml");
        ImportExportSetting setting = new ImportExportSetting();
        setting.setDisabledPackages(new java.util.ArrayList<>(Arrays.asList("com.example.notinstalled")));
        new Persister().write(setting, unknown);
        ShadowToast.reset();
        run(importer, unknown.getAbsolutePath());
        assertEquals(app.getString(R.string.no_disable_app_found_for_import_from_local_storage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickerReturnsTheChosenPathAndTheRadiosSwitchTheMode() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "backups");
        folder.mkdirs();
        File saved = new File(folder, "saved.xml");
        saved.createNewFile();

        ImportExportFilesActivity activity = open("export");
        ((RadioButton) activity.findViewById(R.id.rb_import)).setChecked(true);
        assertFalse(((RadioButton) activity.findViewById(R.id.rb_export)).isChecked());
        assertEquals(activity.getString(R.string.file_import_from), ((TextView) activity.findViewById(R.id.tv_files_title)).getText().toString());

        activity.findViewById(R.id.iv_select_files).performClick();
        AlertDialog root = ShadowAlertDialog.getLatestAlertDialog();
        Shadows.shadowOf(root).clickOnItem(Arrays.asList(Shadows.shadowOf(root).getItems()).indexOf("backups/"));
        AlertDialog inFolder = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(folder.getAbsolutePath(), Shadows.shadowOf(inFolder).getTitle().toString());
        Shadows.shadowOf(inFolder).clickOnItem(Arrays.asList(Shadows.shadowOf(inFolder).getItems()).indexOf("saved.xml"));
        assertEquals(saved.getAbsolutePath(), ((EditText) activity.findViewById(R.id.et_file_path)).getText().toString());

        // "Select" chooses the folder shown
        activity.findViewById(R.id.iv_select_files).performClick();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        Shadows.shadowOf(again).clickOnItem(Arrays.asList(Shadows.shadowOf(again).getItems()).indexOf("backups/"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(folder.getAbsolutePath(), ((EditText) activity.findViewById(R.id.et_file_path)).getText().toString());
    }
}
