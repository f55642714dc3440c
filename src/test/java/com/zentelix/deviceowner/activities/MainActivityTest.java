/*
 * Runs MainActivity under Robolectric with packages registered in the PackageManager shadow and
 * checks which rows its package lists show and what their actions do. install builds the
 * ApplicationInfo and PackageInfo fields the lists read, and becomeDeviceOwner lets disable and
 * enable reach DevicePolicyManager. start records every controller so tearDown can destroy it;
 * list and rows find the RecyclerView of the fragment in container_body and bind each position
 * through the adapter by hand, so off-screen rows are read too. Some tests open settings, import
 * or search screens over the main screen and check the main list after it resumes or redraws.
 */
package com.zentelix.deviceowner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.Wait;
import com.zentelix.deviceowner.activity.fragments.GeneralPackagesFragment;
import com.zentelix.deviceowner.models.ImportExportSetting;
import com.zentelix.deviceowner.models.database.PackageModel;
import com.zentelix.deviceowner.receivers.AdminReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

/** The main screen's package lists and their actions, as the app runs them (C1-C6). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private PackageManager pm;
    private DevicePolicyManager dpm;
    private ComponentName admin;
    /**
     * Every controller start() builds, kept so tearDown can take each through pause, stop and
     * destroy.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
        dpm = app.getSystemService(DevicePolicyManager.class);
        admin = new ComponentName(app, AdminReceiver.class);
        // RefreshDatabaseTask runs where it is started; its result still goes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * System packages get FLAG_SYSTEM and a /system/app path, others a /data/app path. Version
     * name and code come from the label length: a five-letter label such as Notes gives 2.5 and
     * 25.
     */
    private PackageInfo install(String pkg, String label, boolean system, String... permissions) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.enabled = true;
        ai.flags = ApplicationInfo.FLAG_INSTALLED | (system ? ApplicationInfo.FLAG_SYSTEM : 0);
        ai.sourceDir = system ? "/system/app/" + label + ".apk" : "/data/app/" + pkg + "/base.apk";
        ai.nativeLibraryDir = "/data/app/" + pkg + "/lib";
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = "2." + label.length();
        pi.versionCode = 20 + label.length();
        // An empty permissions argument is stored as null rather than an empty array.
        pi.requestedPermissions = permissions.length == 0 ? null : permissions;
        pi.applicationInfo = ai;
        shadowOf(pm).installPackage(pi);
        // Every package gets a 2x2 bitmap icon, so an icon lookup for it has something to return.
        shadowOf(pm).setApplicationIcon(pkg, new BitmapDrawable(app.getResources(), Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)));
        return pi;
    }

    /**
     * Both the active admin and the device owner are set to the same component used in the dpm
     * checks.
     */
    private void becomeDeviceOwner() {
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling after setup lets the first package load posted to the main looper finish before rows
     * are read.
     */
    private MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /** Destroys the screens a test started: the local broadcast manager outlives the test. */
    @After
    public void tearDown() {
        // Controllers are destroyed in start order, including one a test paused and later resumed.
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Idles first so a category change or refresh posted to the main looper is on show, then reads
     * the list of whichever fragment now fills container_body, so after a tab switch it is the new
     * fragment's list.
     */
    private static RecyclerView list(MainActivity activity) {
        idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
        return fragment.requireView().findViewById(R.id.rv_recycler_view);
    }

    /** Binds each row of the list the way the RecyclerView does, and reads its package-name view. */
    private static List<String> rows(RecyclerView recyclerView) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        List<String> names = new ArrayList<>();
        // The count comes from the adapter, not the laid-out children, so every row is read
        // whatever the screen size.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(((TextView) bind(recyclerView, i).itemView.findViewById(R.id.tv_package_name)).getText().toString());
        }
        return names;
    }

    /**
     * A new holder per call, never recycled; clicks on its views act on the adapter's item at that
     * position at bind time.
     */
    @SuppressWarnings("unchecked")
    private static RecyclerView.ViewHolder bind(RecyclerView recyclerView, int position) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recyclerView, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    private static List<String> rows(MainActivity activity) {
        return rows(list(activity));
    }

    /**
     * An empty string instead of null when there is no message view, so startsWith in
     * awaitResultDialog never throws.
     */
    private static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Waits for a worker thread of the screen to post its result dialog, and gives its message. */
    private static String awaitResultDialog(String startsWith) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds, each idling the main looper so a dialog
        // posted from a worker thread is shown and then found.
        for (int i = 0; i < 200; i++) {
            idle();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && message(dialog).startsWith(startsWith)) {
                    return message(dialog);
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no dialog starting with " + startsWith);
    }

    /**
     * The list is sorted by package name: clock comes before notes although notes was installed
     * first, and the system flag does not keep clock out.
     */
    @Test
    public void listShowsTheInstalledPackages() {
        install("com.example.notes", "Notes", false);
        install("com.example.clock", "Clock", true);

        MainActivity activity = start();

        assertEquals(Arrays.asList("com.example.clock", "com.example.notes"), rows(activity));
        assertEquals("All packages", activity.getSupportActionBar().getTitle().toString());
        // The row keeps the package name and shows the version name and code.
        RecyclerView.ViewHolder row = bind(list(activity), 1);
        // Row 1 is Notes; its five-letter label gives 2.5 and 25.
        assertEquals("Version : 2.5 / 25", ((TextView) row.itemView.findViewById(R.id.tv_package_info)).getText().toString());
        // The load also wrote PackageModel objects to the default Realm, each with an install date
        // set.
        assertNotNull(Realm.getDefaultInstance().where(PackageModel.class).findFirst().getInstallDate());
    }

    @Test
    public void eachCategoryCommandPicksItsRows() throws Exception {
        // CAMERA's level carries an extra flag bit, so the dangerous filter, which is expected to
        // list Play, cannot match it by comparing the whole value.
        PermissionInfo camera = new PermissionInfo();
        camera.name = "android.permission.CAMERA";
        // The framework's level: dangerous with the instant-app flag.
        camera.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS | PermissionInfo.PROTECTION_FLAG_INSTANT;
        shadowOf(pm).addPermissionInfo(camera);
        PackageInfo play = install("com.example.play", "Play", false,
                "android.permission.RECEIVE_BOOT_COMPLETED", "android.permission.CAMERA");
        // Play gets an installer package name; the other packages have none set.
        pm.setInstallerPackageName("com.example.play", "com.android.vending");
        // Play's nativeLibraryDir is reassigned to a real folder holding one .so file; the others
        // keep paths that do not exist, and only Play shows under native libraries.
        File libs = new File(play.applicationInfo.nativeLibraryDir = app.getFilesDir() + "/lib");
        assertTrue(libs.mkdirs() && new File(libs, "libx.so").createNewFile());
        PackageInfo side = install("com.example.side", "Side", false, "android.permission.SEND_SMS");
        // The flag is added to the object after install; only Side should appear in the large-heap
        // list.
        side.applicationInfo.flags |= ApplicationInfo.FLAG_LARGE_HEAP;
        install("com.example.sys", "Sys", true, "android.permission.RECEIVE_BOOT_COMPLETED");
        install("com.facebook.appmanager", "Fbm", true);
        install("com.android.bips", "Bips", true);

        MainActivity activity = start();

        // Drawer positions choose categories: 1 gives the two user packages, 2 the three system
        // ones, 8 only Side, 3 only the package labelled Fbm, 7 only the one labelled Bips.
        activity.onDrawerItemSelected(null, 1);
        assertEquals(Arrays.asList("com.example.play", "com.example.side"), rows(activity));
        activity.onDrawerItemSelected(null, 2);
        assertEquals(Arrays.asList("com.android.bips", "com.facebook.appmanager", "com.example.sys"), rows(activity));
        activity.onDrawerItemSelected(null, 8);
        assertEquals(Arrays.asList("com.example.side"), rows(activity));
        activity.onDrawerItemSelected(null, 3);
        assertEquals(Arrays.asList("com.facebook.appmanager"), rows(activity));
        activity.onDrawerItemSelected(null, 7);
        assertEquals(Arrays.asList("com.android.bips"), rows(activity));

        // Start-on-boot lists both packages requesting RECEIVE_BOOT_COMPLETED; its installed
        // variant drops the system one, Sys.
        shadowOf(activity).clickMenuItem(R.id.menu_show_startonboot);
        assertEquals(Arrays.asList("com.example.play", "com.example.sys"), rows(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_show_startonboot_installed);
        assertEquals(Arrays.asList("com.example.play"), rows(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_show_showdangerous);
        assertEquals(Arrays.asList("com.example.play"), rows(activity));
        // Suspicious and large-heap both give Side; native libraries gives Play and also sets the
        // action bar title.
        shadowOf(activity).clickMenuItem(R.id.showsuspicious);
        assertEquals(Arrays.asList("com.example.side"), rows(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_show_largheap);
        assertEquals(Arrays.asList("com.example.side"), rows(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_show_apps_native_libs);
        assertEquals(Arrays.asList("com.example.play"), rows(activity));
        assertEquals("Native libraries", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void disabledAndFavouritesTabs() {
        becomeDeviceOwner();
        install("com.example.notes", "Notes", false);
        install("com.example.clock", "Clock", false);
        MainActivity activity = start();
        // a heart tapped on the row, kept through a refresh of the table
        bind(list(activity), 1).itemView.findViewById(R.id.iv_favourite).performClick();
        // Refreshing the table keeps the heart: row 1, notes, is still filled and row 0, clock, is
        // not.
        shadowOf(activity).clickMenuItem(R.id.allpackages_refresh);
        assertTrue(hearted(bind(list(activity), 1)));
        assertFalse(hearted(bind(list(activity), 0)));
        // clock is disabled through AppExclusionHelper directly, not through a row click.
        unnamed.AppExclusionHelper.getInstance().disablePackage("com.example.clock", activity);
        BottomNavigationView bottom = activity.findViewById(R.id.bottom_navigation);

        // Selecting a bottom tab replaces the fragment in container_body and sets currentCategory.
        bottom.setSelectedItemId(R.id.action_disabled);
        assertEquals(Arrays.asList("com.example.clock"), rows(activity));
        assertEquals("Disabled", activity.currentCategory);
        // enabled again, it leaves the disabled tab on show, and the adapter's rows at once
        RecyclerView shown = list(activity);
        bind(shown, 0).itemView.findViewById(R.id.iv_enable_disable_app).performClick();
        // The adapter taken before the click is already empty; rows then re-reads through list and
        // must agree.
        assertEquals(0, shown.getAdapter().getItemCount());
        assertEquals(Arrays.asList(), rows(activity));
        assertEquals("Disabled", activity.currentCategory);

        // Only notes was hearted, so the favourites tab shows it alone.
        bottom.setSelectedItemId(R.id.action_favorites);
        assertEquals(Arrays.asList("com.example.notes"), rows(activity));
        assertEquals("Favourites", activity.currentCategory);
        // its heart taken back there, it leaves the favourites tab, and the adapter's rows at once
        shown = list(activity);
        bind(shown, 0).itemView.findViewById(R.id.iv_favourite).performClick();
        assertEquals(0, shown.getAdapter().getItemCount());
        assertEquals(Arrays.asList(), rows(activity));

        // Back on all packages both rows remain: enabling and un-hearting only took them off the
        // filtered tabs.
        bottom.setSelectedItemId(R.id.action_allpackages);
        assertEquals(Arrays.asList("com.example.clock", "com.example.notes"), rows(activity));
    }

    /** The view of the list on show goes and comes back while its fragment stays, as from a back stack. */
    private static Fragment remakeView(MainActivity activity, Runnable meanwhile) {
        // detach destroys the fragment's view but keeps the instance, meanwhile runs between, and
        // attach builds a new view from the same fragment; commitNow makes each step complete
        // before the next line.
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
        activity.getSupportFragmentManager().beginTransaction().detach(shown).commitNow();
        meanwhile.run();
        activity.getSupportFragmentManager().beginTransaction().attach(shown).commitNow();
        idle();
        return shown;
    }

    @Test
    public void listsBuiltOnANewViewShowTheirRowsOnce() {
        becomeDeviceOwner();
        install("com.example.notes", "Notes", false);
        MainActivity activity = start();
        // notes is both hearted and disabled, so it belongs in both tabs, and each tab must list
        // it once after its view is rebuilt, not twice.
        bind(list(activity), 0).itemView.findViewById(R.id.iv_favourite).performClick();
        unnamed.AppExclusionHelper.getInstance().disablePackage("com.example.notes", activity);
        BottomNavigationView bottom = activity.findViewById(R.id.bottom_navigation);
        for (int tab : new int[]{R.id.action_disabled, R.id.action_favorites}) {
            bottom.setSelectedItemId(tab);
            idle();
            remakeView(activity, () -> { });
            assertEquals(Arrays.asList("com.example.notes"), rows(activity));
        }

        // the package list searches the rows of its new view, here with a row added meanwhile
        bottom.setSelectedItemId(R.id.action_allpackages);
        idle();
        // clock exists only as a Realm object written while the view was gone; the search on the
        // rebuilt view must still find it next to notes.
        PackageModel clock = new PackageModel();
        clock.setPackageName("com.example.clock");
        clock.setPackageLabel("Clock");
        ((GeneralPackagesFragment) remakeView(activity, () -> Realm.getDefaultInstance().executeTransaction(
                realm -> realm.copyToRealmOrUpdate(clock)))).onQueryTextChange("com.example");
        assertEquals(Arrays.asList("com.example.clock", "com.example.notes"), rows(activity));
    }

    @Test
    public void withGetAllPackagesARefreshKeepsTheDisabledPackages() {
        becomeDeviceOwner();
        install("com.example.notes", "Notes", false);
        install("com.example.clock", "Clock", false);
        install("com.example.maps", "Maps", false);
        MainActivity activity = start();
        // The main screen is paused and stopped so settings covers it; checking
        // cb_get_all_packages and confirming its popup turns the option on before the main screen
        // restarts.
        ActivityController<?> main = started.get(0).pause().stop();
        SettingsPWActivity settings = Robolectric.buildActivity(SettingsPWActivity.class).setup().get();
        ((CheckBox) settings.findViewById(R.id.cb_get_all_packages)).setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_popup_ok).performClick();
        main.restart().resume();
        // In name order rows 0 and 2 are clock and notes, so those two are disabled while maps
        // stays enabled.
        bind(list(activity), 0).itemView.findViewById(R.id.iv_enable_disable_app).performClick();
        bind(list(activity), 2).itemView.findViewById(R.id.iv_enable_disable_app).performClick();

        // After the refresh all three rows remain, and the disabled tab still lists clock and
        // notes with clock's version text, 2.5 / 25 from its five-letter label.
        shadowOf(activity).clickMenuItem(R.id.allpackages_refresh);
        assertEquals(Arrays.asList("com.example.clock", "com.example.maps", "com.example.notes"), rows(activity));
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_disabled);
        assertEquals(Arrays.asList("com.example.clock", "com.example.notes"), rows(activity));
        assertEquals("Version : 2.5 / 25", ((TextView) bind(list(activity), 0).itemView.findViewById(R.id.tv_package_info)).getText().toString());
        // Enabling clock from the disabled tab unhides it in dpm.
        bind(list(activity), 0).itemView.findViewById(R.id.iv_enable_disable_app).performClick();
        assertFalse(dpm.isApplicationHidden(admin, "com.example.clock"));
    }

    /**
     * A row counts as hearted only when its image was created from ic_fill_heart; any other
     * drawable reads as not hearted.
     */
    private static boolean hearted(RecyclerView.ViewHolder row) {
        ImageView heart = row.itemView.findViewById(R.id.iv_favourite);
        return shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.ic_fill_heart;
    }

    @Test
    public void anImportRedrawsTheListOnShow() throws Exception {
        becomeDeviceOwner();
        install("com.example.notes", "Notes", false);
        MainActivity activity = start();
        // getChildAt(0) reads the row the screen has laid out rather than a freshly bound holder,
        // so the colour is what is drawn; an enabled row uses colorPrimary.
        TextView shown = list(activity).getChildAt(0).findViewById(R.id.tv_package_name);
        assertEquals(app.getColor(R.color.colorPrimary), shown.getCurrentTextColor());

        // Writes an ImportExportSetting listing notes as disabled to an XML file through the
        // Simple XML Persister.
        File file = new File(app.getFilesDir(), "disabled.xml");
        ImportExportSetting setting = new ImportExportSetting();
        setting.setDisabledPackages(new ArrayList<>(Arrays.asList("com.example.notes")));
        new Persister().write(setting, file);
        android.content.Intent intent = new android.content.Intent(app, ImportExportFilesActivity.class).putExtra("type", "import");
        ImportExportFilesActivity importer = Robolectric.buildActivity(ImportExportFilesActivity.class, intent).setup().get();
        ((EditText) importer.findViewById(R.id.et_file_path)).setText(file.getAbsolutePath());
        importer.findViewById(R.id.btn_import_export).performClick();
        // The import finishes off the main thread; the dialog holding tv_ok marks its end.
        Wait.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();

        // With no refresh call from the test, the row on show now draws in colorRed, so the import
        // redraws the list by itself.
        shown = list(activity).getChildAt(0).findViewById(R.id.tv_package_name);
        assertEquals(app.getColor(R.color.colorRed), shown.getCurrentTextColor());
    }

    @Test
    public void searchInAFilteredListSearchesOnlyItsRows() {
        install("com.example.boot", "Boot", false, "android.permission.RECEIVE_BOOT_COMPLETED");
        install("com.example.plain", "Plain", false);
        MainActivity activity = start();
        // The list is filtered to installed start-on-boot packages first; the search must stay
        // inside that filter.
        shadowOf(activity).clickMenuItem(R.id.menu_show_startonboot_installed);
        idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        android.view.MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();

        // com.example matches both packages, but only boot is in the filtered list; plain matches
        // nothing there; collapsing brings back the filter, not every package.
        searchView.setQuery("com.example", false);
        assertEquals(Arrays.asList("com.example.boot"), rows(activity));
        searchView.setQuery("plain", false);
        assertEquals(Arrays.asList(), rows(activity));
        search.collapseActionView();
        assertEquals(Arrays.asList("com.example.boot"), rows(activity));
    }

    @Test
    public void searchScreenFiltersTheTableByLabelOrName() {
        install("com.example.notes", "Notes", false);
        install("com.example.clock", "Clock", false);
        // The main screen runs first so its package load has filled the table before the search
        // screen opens.
        start();
        SearchAppsActivity search = Robolectric.buildActivity(SearchAppsActivity.class).setup().get();
        EditText query = search.findViewById(R.id.et_search_app);
        RecyclerView results = search.findViewById(R.id.rv_search_apps);

        // NOT matches the label Notes whatever the case; com.example matches both package names
        // and is checked by count only; a one-letter query lists nothing and shows
        // tv_no_app_found.
        query.setText("NOT");
        assertEquals(Arrays.asList("com.example.notes"), rows(results));
        query.setText("com.example");
        assertEquals(Arrays.asList("com.example.notes", "com.example.clock").size(), rows(results).size());
        query.setText("c");
        assertEquals(0, rows(results).size());
        assertEquals(View.VISIBLE, search.findViewById(R.id.tv_no_app_found).getVisibility());
    }

    @Test
    public void deviceOwnerDisablesAndEnablesAPackageFromItsRow() {
        becomeDeviceOwner();
        install("com.example.notes", "Notes", false);
        MainActivity activity = start();

        bind(list(activity), 0).itemView.findViewById(R.id.iv_enable_disable_app).performClick();
        // Disabling hides the package through dpm and marks its PackageModel checked; a second
        // click on a newly bound row unhides it.
        assertTrue(dpm.isApplicationHidden(admin, "com.example.notes"));
        assertTrue(Realm.getDefaultInstance().where(PackageModel.class).findFirst().isChecked());

        bind(list(activity), 0).itemView.findViewById(R.id.iv_enable_disable_app).performClick();
        assertFalse(dpm.isApplicationHidden(admin, "com.example.notes"));
    }

    @Test
    public void withoutDeviceOwnerTheRowShowsTheOwnerSetupSteps() {
        install("com.example.notes", "Notes", false);
        MainActivity activity = start();

        // Without device owner the toggle hides nothing and instead shows an AlertDialog whose
        // view is a TextView holding owner_app_steps.
        bind(list(activity), 0).itemView.findViewById(R.id.iv_enable_disable_app).performClick();

        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.owner_app_steps), ((TextView) shadowOf(dialog).getView()).getText().toString());
    }

    @Test
    public void enableAllEnablesOnlyTheDisabledPackages() throws Exception {
        becomeDeviceOwner();
        install("com.example.a", "A", false);
        install("com.example.b", "B", false);
        install("com.example.c", "C", false);
        MainActivity activity = start();
        // Two of three are hidden in dpm after start, so enable-all must read the hidden state as
        // it is now; it reports 2 and never counts c, which was not hidden.
        dpm.setApplicationHidden(admin, "com.example.a", true);
        dpm.setApplicationHidden(admin, "com.example.b", true);

        shadowOf(activity).clickMenuItem(R.id.enableall);

        assertEquals("Total packages enabled : 2", awaitResultDialog("Total packages enabled"));
        assertFalse(dpm.isApplicationHidden(admin, "com.example.a"));
        assertFalse(dpm.isApplicationHidden(admin, "com.example.b"));
    }

    @Test
    public void disableRecommendedBloatwareDisablesOnlyThoseRows() throws Exception {
        becomeDeviceOwner();
        install("com.facebook.appmanager", "Fbm", false);
        install("com.facebook.services", "Fbs", false);
        install("com.android.bips", "Bips", false);
        MainActivity activity = start();

        // The bloatware action asks first; after the positive button a worker disables the Fbm and
        // Fbs packages but leaves Bips, so its total is 2.
        shadowOf(activity).clickMenuItem(R.id.bloatware);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals("Total packages disabled : 2", awaitResultDialog("Total packages disabled"));
        assertTrue(dpm.isApplicationHidden(admin, "com.facebook.appmanager"));
        assertTrue(dpm.isApplicationHidden(admin, "com.facebook.services"));
        assertFalse(dpm.isApplicationHidden(admin, "com.android.bips"));
    }

    @Test
    public void sortAndHideSystemChosenInSettingsApplyToTheListOnShow() {
        // Labels and package names run in opposite orders, so the starting b then a shows that
        // drawer 1 sorts by label, Alpha before Beta42.
        install("com.example.b", "Alpha", false);
        install("com.example.a", "Beta42", false);
        install("com.example.c", "Gamma", true);
        MainActivity activity = start();
        activity.onDrawerItemSelected(null, 1);
        assertEquals(Arrays.asList("com.example.b", "com.example.a"), rows(activity));

        // Settings cover the main screen: version code (Beta42: 26, Alpha: 25), descending
        ActivityController<?> main = started.get(0).pause().stop();
        SettingsPWActivity settings = Robolectric.buildActivity(SettingsPWActivity.class).setup().get();
        // Each choice is confirmed in its own dialog; after the main screen restarts and resumes,
        // the new order is on show and currentCategory reads title_all_installed.
        chooseInDialog(settings, R.id.ll_sort_item, R.id.rb_version_code);
        chooseInDialog(settings, R.id.ll_sort_order, R.id.rb_descending);
        main.restart().resume();
        assertEquals(Arrays.asList("com.example.a", "com.example.b"), rows(activity));
        assertEquals(app.getString(R.string.title_all_installed), activity.currentCategory);

        ((CheckBox) settings.findViewById(R.id.cb_hide_system_package)).setChecked(true);
        assertEquals(Arrays.asList("com.example.a", "com.example.b"), rows(activity));
        assertEquals(app.getString(R.string.title_all_packages), activity.currentCategory);
    }

    /**
     * Opens the row's choice dialog, checks the radio and presses OK, then idles so the choice has
     * been applied before the next step.
     */
    private static void chooseInDialog(SettingsPWActivity settings, int row, int radio) {
        settings.findViewById(row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(radio)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void drawerAndMenuOpenTheScreensThatExist() {
        MainActivity activity = start();
        // Storage permissions are granted before the import menu item is clicked below.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        RecyclerView drawer = activity.findViewById(R.id.rv_drawer_list);
        // One drawer entry per nav_drawer_labels item; the version label reads 1.0.
        assertEquals(app.getResources().getStringArray(R.array.nav_drawer_labels).length, drawer.getAdapter().getItemCount());
        assertEquals("Version : 1.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());

        // Position 15 opens AllSettingsActivity and 14 DeviceInfoActivity; later 13 opens a
        // chooser, 11 a web page and the uninstall item sends ACTION_DELETE.
        activity.onDrawerItemSelected(null, 15);
        assertEquals(AllSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onDrawerItemSelected(null, 14);
        assertEquals(DeviceInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.importxml);
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImportExportFilesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("import", intent.getStringExtra("type"));

        activity.onDrawerItemSelected(null, 13);
        assertEquals(android.content.Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        activity.onDrawerItemSelected(null, 11);
        assertEquals("https://www.vendor-site.example/faq.html", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.uninstall);
        assertEquals(android.content.Intent.ACTION_DELETE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void tappingARowOpensItsDetails() {
        install("com.example.notes", "Notes", false);
        MainActivity activity = start();

        // Clicking a bound row starts PackageDetailDialogActivity with the label as name and the
        // package name as package_name.
        bind(list(activity), 0).itemView.performClick();

        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.zentelix.deviceowner.detailview.PackageDetailDialogActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Notes", intent.getStringExtra("name"));
        assertEquals("com.example.notes", intent.getStringExtra("package_name"));
    }
}
