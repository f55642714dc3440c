/*
 * Exercises ImportExportFilesActivity, which writes the set of disabled packages to an XML file
 * and later disables the packages named in such a file. setUp installs three packages, gives each
 * a Realm row and makes the app device owner. The run helper clicks the button and polls until the
 * background work shows a toast or a result dialog. Tests check the file contents and name, the
 * result message, the disabled and checked states, the refresh broadcast, and the refusals and
 * file picker.
 */
package com.zentelix.deviceowner.activities;

import static org.junit.Assert.*;

import android.app.*;
import android.app.admin.DevicePolicyManager;
import android.content.*;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.*;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import static com.zentelix.deviceowner.R.id.*;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.models.ImportExportSetting;
import com.zentelix.deviceowner.models.database.PackageModel;
import com.zentelix.deviceowner.receivers.AdminReceiver;
import com.zentelix.deviceowner.utils.SessionManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.simpleframework.xml.core.Persister;

import java.io.*;
import java.util.*;

import io.realm.Realm;
import unnamed.AppExclusionHelper;

@RunWith(RobolectricTestRunner.class)
public class ImportExportFilesActivityTest {
    private static final String A = "com.example.alpha", B = "com.example.beta", C = "com.example.gamma";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A shared singleton, so packages disabled in one test stay disabled for that helper.
     */
    private final AppExclusionHelper helper = AppExclusionHelper.getInstance();
    private int listUpdates;

    @Before
    public void setUp() {
        // Each package gets both an installed entry and a Realm row, because import marks rows as
        // well as disabling packages.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (String pkg : new String[]{A, B, C}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            Shadows.shadowOf(app.getPackageManager()).installPackage(info);
            PackageModel row = new PackageModel();
            row.setPackageName(pkg);
            realm.copyToRealmOrUpdate(row);
        }
        realm.commitTransaction();
        // The activity and the helper run with the app as device owner.
        Shadows.shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(new ComponentName(app, AdminReceiver.class));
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

    /** Presses the button on the path and waits for the background work's result dialog or toast. */
    private void run(ImportExportFilesActivity activity, File path) throws InterruptedException {
        ((EditText) activity.findViewById(et_file_path)).setText(path.getAbsolutePath());
        // Snapshots of the latest dialog and the toast count let the loop tell a new result from
        // an old one.
        Dialog before = ShadowDialog.getLatestDialog();
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(btn_import_export).performClick();
        // Stops on a new toast, or on a new dialog that has the result message view; at most 200
        // rounds of 20 ms, about four seconds.
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() == toasts
                && (ShadowDialog.getLatestDialog() == before || ShadowDialog.getLatestDialog().findViewById(tv_error_msg) == null); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // A further pause and idle let work posted just after the result, such as row updates,
        // finish before assertions.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
    }

    private static String result() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(tv_error_msg)).getText().toString();
    }

    private static boolean marked(String pkg) {
        return Realm.getDefaultInstance().where(PackageModel.class).equalTo("packageName", pkg).findFirst().isChecked();
    }

    @Test
    public void exportThenImportRestoresTheDisabledSet() throws Exception {
        helper.disablePackage(A, app);
        helper.disablePackage(B, app);
        File folder = new File(app.getFilesDir(), "exports");
        folder.mkdirs();
        ImportExportFilesActivity export = open("export");
        assertTrue(((RadioButton) export.findViewById(rb_export)).isChecked());
        run(export, folder);
        // The export folder is created empty, so the only file is the one just written.
        File file = folder.listFiles()[0];
        // The name is a fixed prefix plus digits, ending in .xml.
        assertTrue(file.getName().matches("pd_disable_apps_\\d+\\.xml"));
        assertEquals("2 packages exported to " + file.getAbsolutePath(), result());
        // Reads the file back with the same simple-xml Persister, so the export holds exactly A
        // and B.
        assertEquals(new HashSet<>(Arrays.asList(A, B)),
                new HashSet<>(new Persister().read(ImportExportSetting.class, file).getDisabledPackages()));
        // e-mail the file through the app's FileProvider
        ShadowDialog.getLatestDialog().findViewById(ll_email_this_file).performClick();
        Intent mail = Shadows.shadowOf(export).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The e-mail stream URI is served by the app's FileProvider, whose authority is the
        // package name plus .provider.
        assertEquals(app.getPackageName() + ".provider", ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // Re-enabled so the import has packages to disable again.
        helper.enablePackage(A, app);
        helper.enablePackage(B, app);
        ImportExportFilesActivity importer = open("import");
        assertTrue(((RadioButton) importer.findViewById(rb_import)).isChecked());
        run(importer, file);
        assertEquals("2 packages imported from " + file.getAbsolutePath(), result());
        assertFalse(helper.isAppEnabled(A, app) || helper.isAppEnabled(B, app));
        assertTrue(helper.isAppEnabled(C, app));
        // A imported as disabled is marked checked in Realm, while C is left unmarked.
        assertTrue(marked(A) && !marked(C));
        assertTrue(SessionManager.getInstance(app).getBoolean("disable_toast"));
        // OK on the import result sends the single list refresh.
        ShadowDialog.getLatestDialog().findViewById(tv_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, listUpdates);

        // a file in the older (short-named) format imports too
        File older = new File(app.getFilesDir(), "older.XML");
        try (FileWriter out = new FileWriter(older)) {
            // The root element has a short name and an extra unknown element, and the file suffix
            // is upper-case .XML; all must still import.
            out.write("<f><disabledPackages><package>" + C + "</package></disabledPackages><note/></f>");
        }
        run(importer, older);
        assertEquals("1 packages imported from " + older.getAbsolutePath(), result());
        assertFalse(helper.isAppEnabled(C, app));
    }

    @Test
    public void refusesAWrongSuffixAndAnEmptyExportOrImport() throws Exception {
        File folder = new File(app.getFilesDir(), "exports");
        folder.mkdirs();
        // Nothing is disabled in this test, so export shows a toast and writes no file.
        run(open("export"), folder);
        assertEquals(app.getString(R.string.no_disable_app_found_for_export), ShadowToast.getTextOfLatestToast());
        assertEquals(0, folder.listFiles().length);

        ImportExportFilesActivity importer = open("import");
        // A .txt path is refused before any reading.
        run(importer, new File(app.getFilesDir(), "list.txt"));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.please_select_valid_xml_file_for_import_data)));
        File unknown = new File(app.getFilesDir(), "unknown.xml");
        ImportExportSetting setting = new ImportExportSetting();
        setting.setDisabledPackages(new ArrayList<>(Collections.singletonList("com.example.notinstalled")));
        new Persister().write(setting, unknown);
        // The file names only a package that is not installed, so the import finds nothing to
        // disable and shows a toast.
        run(importer, unknown);
        assertEquals(app.getString(R.string.no_disable_app_found_for_import_from_local_storage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickerReturnsTheChosenPathAndTheRadiosSwitchTheMode() throws Exception {
        // The picker starts from external storage, so the file is placed in a folder there.
        File folder = new File(Environment.getExternalStorageDirectory(), "backups");
        folder.mkdirs();
        File saved = new File(folder, "saved.xml");
        saved.createNewFile();
        ImportExportFilesActivity activity = open("export");
        ((RadioButton) activity.findViewById(rb_import)).setChecked(true);
        assertFalse(((RadioButton) activity.findViewById(rb_export)).isChecked());
        assertEquals(activity.getString(R.string.file_import), ((Button) activity.findViewById(btn_import_export)).getText().toString());

        activity.findViewById(iv_select_files).performClick();
        // The picker shows one list dialog per level: choosing the folder entry, which ends with a
        // slash, opens a list of its files, and choosing the file puts its full path in the text
        // field.
        for (String entry : new String[]{"backups/", "saved.xml"}) {
            ShadowAlertDialog list = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            list.clickOnItem(Arrays.asList(list.getItems()).indexOf(entry));
        }
        assertEquals(saved.getAbsolutePath(), ((EditText) activity.findViewById(et_file_path)).getText().toString());
    }
}
