/*
 * Coordinates the app's screens and its bulk package actions around one Realm table of
 * PackageModel rows. onCreate counts starts and wires the toolbar, drawer and bottom bar. On the
 * first run it builds the table, otherwise it may only reload the bloatware registry, and then it
 * shows the all-packages list and starts Play Billing. Bulk actions run on worker threads that
 * share changedPackagesCount and post their results back through handler. These workers and
 * RefreshDatabaseTask report through local broadcasts, which certificateReceiver turns into a
 * rebuild or a new displayView call.
 */
package com.zentelix.deviceowner.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.core.content.ContextCompat;

import core.packages.shared.data.ProtectedPackages;
import unnamed.AppExclusionHelper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.activity.fragments.DisabledListFragment;
import com.zentelix.deviceowner.activity.fragments.FavouritePackageListFragment;
import com.zentelix.deviceowner.activity.fragments.GeneralPackagesFragment;
import com.zentelix.deviceowner.app.AppController;
import com.zentelix.deviceowner.bloat.Bloatware;
import com.zentelix.deviceowner.fragments.DrawerFragment;
import com.zentelix.deviceowner.helpers.OwnerAppStepsDialog;
import com.zentelix.deviceowner.helpers.PackageHelper;
import com.zentelix.deviceowner.license.LicenseLinks;
import com.zentelix.deviceowner.models.database.PackageModel;
import com.zentelix.deviceowner.utils.DeviceOwnerUtils;
import com.zentelix.deviceowner.utils.DialogUtils;
import com.zentelix.deviceowner.utils.PackageInfoUtils;
import com.zentelix.deviceowner.utils.SessionManager;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Main screen. It hosts the drawer and the bottom navigation, and swaps the fragment in
 * container_body by position code. RefreshDatabaseTask keeps the Realm PackageModel table filled from
 * the installed applications, and certificateReceiver reacts to local broadcasts.
 */
public class MainActivity extends AppCompatActivity implements DrawerFragment.DrawerItemListener {

    /**
     * Log tag, also used by EnableAllThread.
     */
    static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Set to this activity in onCreate and used as the Context for tasks, dialogs and
     * ImportExportFilesActivity starts, so it is null before onCreate runs.
     */
    private Context appContext;
    /**
     * Shared by RefreshDatabaseTask, BloatListLoadTask and the receiver. A caller assigns a new
     * dialog just before starting RefreshDatabaseTask to get a spinner, or null to run it
     * silently; the task shows it in onPreExecute and dismisses it in onPostExecute.
     */
    private ProgressDialog progressDialog;
    /**
     * Set in onCreate and read from worker threads by EnableAllThread and RefreshDatabaseTask.
     */
    PackageManager packageManager;
    /**
     * Shared by both bulk workers; each resets it to 0 before counting, and the result dialog
     * posted afterwards reads it.
     */
    int changedPackagesCount = 0;

    /**
     * Created with the activity on the main thread, so runnables posted here from worker threads
     * run on the UI thread.
     */
    final Handler handler = new Handler();

    /**
     * Title of the list on show; the list adapter reads it to drop rows that leave the disabled or
     * favourites list.
     */
    public String currentCategory;
    /** displayView's code of the list on show, so updateAppsListFromDatabase reads that list again. */
    private int currentPosition;

    /** Play Billing client; BillingSetupListener gets it back through getBillingClient. */
    private BillingClient billingClient;
    private ProductDetails yearlyProductDetails;

    /**
     * These static helpers let BillingSetupListener reach the billing fields of a given activity.
     */
    public static BillingClient getBillingClient(MainActivity activity) {
        return activity.billingClient;
    }

    public static void setYearlyProductDetails(MainActivity activity, ProductDetails productDetails) {
        activity.yearlyProductDetails = productDetails;
    }

    public static void onBillingSetupSuccess(MainActivity activity) {
        Log.e(TAG, "onBillingSetupSuccess: ");
    }

    public static void loadAfterBillingSetup(MainActivity activity) {
        Log.e(TAG, "loadAfterBillingSetup: ");
    }


    /**
     * Every list screen except favourites, disabled and the drawer goes through
     * GeneralPackagesFragment, which picks its list from the command string. extraParams carries
     * the certificate for the certificate-match list and is empty everywhere else.
     */
    private Fragment createCommandFragment(String command, String extraParams) {
        return GeneralPackagesFragment.newInstance(command, extraParams);
    }

    /**
     * Disables every Realm PackageModel row whose bloatWareType is "Recommended" and which
     * PackageInfoUtils reports as disableable. Without device owner it only shows the setup dialog
     * and returns, leaving every package as it was.
     */
    private void disableRecommendedBloatware(final Context context){
        if (!DeviceOwnerUtils.isDeviceOwner(context)) {
            String bottomText = "How to make app DeviceOwner\n" +
                    "Connect your device to PC\n" +
                    "Run the following command from commandline\n" +
                    "adb shell dpm set-device-owner com.zentelix.deviceowner/.receivers.AdminReceiver";
            DialogUtils.showOwnerDialog(context, "App is not DeviceOwner", bottomText, "https://www.vendor-site.example/owner-app.html", "DONT_SHOW_SAMSUNG_ACTIVATION");
            return;
        }

        // Every bulk action in this class raises the same disable_tost flag before it starts
        // changing packages.
        AppController.setFlag(context, "disable_tost", true);

        final ProgressDialog dialog = new ProgressDialog(this);

        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getString(R.string.all_app_progress_wait));
        dialog.setIndeterminate(true);
        // Not cancelable, so back or an outside touch cannot close the spinner; only the worker's
        // dismiss removes it.
        dialog.setCancelable(false);
        dialog.show();

        Thread thread = new Thread() {
            @Override
            public void run() {

                // Realm is set up again with the context passed in, and the default instance
                // opened next belongs to this worker thread alone.
                Realm.init(context);
                Realm mRealm = Realm.getDefaultInstance();

                RealmQuery<PackageModel> query = mRealm.where(PackageModel.class);
                // bloatWareType is filled by RefreshDatabaseTask from the Bloatware registry, so a
                // table that was never built gives zero rows and a reported total of 0.
                query.equalTo("bloatWareType", "Recommended");
                RealmResults<PackageModel> apps = query.findAll();
                apps.load();

                changedPackagesCount = 0;
                for (PackageModel info : apps) {

                    // A failure for one package is logged and the loop continues. Only packages
                    // whose disablePackage call returned without throwing are counted.
                    try {
                        // Packages that isDisableable rejects are left as they are and not
                        // counted.
                        if (PackageInfoUtils.isDisableable(info.getPackageName(),context)) {
                            AppExclusionHelper.getInstance().disablePackage(info.getPackageName(), context);
                            ++changedPackagesCount;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                mRealm.close();

                dialog.dismiss();

                // The result dialog and broadcast need the UI thread, so they are posted through
                // handler after this worker has closed its Realm.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.showMessageDialog(context, "Bloatware", getString(R.string.all_app_total_apckages_disabled) + changedPackagesCount);
                        // The receiver answers by showing position 100, the all-packages list.
                        // Unlike enable-all, which sends refresh_database, this does not rebuild
                        // the table.
                        Intent intent = new Intent("update_database_complete");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                });
            }
        };

        thread.start();
    }

    /**
     * The intent first targets one named browser package. If no activity handles it, the package
     * restriction is cleared so any handler of the URL can open it; if there is none, the failure
     * is only logged.
     */
    private void openUrl(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setPackage("com.android.chrome");
            try {
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException ex) {
                ex.printStackTrace();
                intent.setPackage(null);
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException noBrowser) {
                    noBrowser.printStackTrace();
                }
            }
        }catch (ActivityNotFoundException ex){
            ex.printStackTrace();

            intent.setPackage(null);
            try {
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException noBrowser) {
                noBrowser.printStackTrace();
            }
        }
    }

    /**
     * The positive button runs disableRecommendedBloatware with the same context, and the negative
     * listener is empty.
     */
    private void showConfirmDialog(String title , String message , final Context context){

        DialogUtils.showConfirmDialog(context, title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, int which) {
                disableRecommendedBloatware(context);
            }
        },new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

            }
        });
    }

    /**
     * Shows a non-cancelable spinner and hands it to EnableAllThread, which dismisses it when it
     * is done. No device-owner check is made on this path, unlike disableRecommendedBloatware.
     */
    private void enableAllPackages(final Context context) {

        AppController.setFlag(context, "disable_tost", true);

        final ProgressDialog dialog = new ProgressDialog(this);

        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getString(R.string.all_app_progress_wait));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();

        new EnableAllThread(this, context, dialog).start();
    }


    /**
     * Maps a position code to a screen. The list codes 0 to 8 and 100 to 110 build a fragment,
     * while 9 to 16 start an activity, share or open a page and leave the fragment, title and
     * currentPosition unchanged. Drawer positions arrive unchanged through onDrawerItemSelected,
     * the bottom bar sends 100 to 102 and the overflow menu sends 103 to 108. A code not listed
     * below does nothing.
     */
    private void displayView(int position) {
        Fragment fragment = null;
        String title = getString(R.string.app_name);
        Intent intent = null;
        String url = null;

        switch (position) {
            case 0:
            // 0 is used by onCreate, and 100 by the bottom bar and by the receiver after a
            // rebuild; both give the same all-packages list.
            case 100:
                title = getString(R.string.title_all_packages);
                fragment = createCommandFragment("command_list_all_packages", "");
                break;
            case 102:
                title = getString(R.string.title_favorites);
                fragment = new FavouritePackageListFragment();
                break;
            case 110:
                title = getString(R.string.title_favorites);
                // 110 reuses the favourites title but places a new DrawerFragment in
                // container_body.
                fragment = new DrawerFragment();
                break;
            case 1:
                title = getString(R.string.title_all_installed);
                fragment = createCommandFragment("command_list_installed", "");
                break;
            case 2:
                title = getString(R.string.title_system);
                fragment = createCommandFragment("command_list_system", "");
                break;
            case 101:
                title = getString(R.string.title_disabled_package);
                fragment = new DisabledListFragment();
                break;
            // 103 to 108 come from the overflow menu in onOptionsItemSelected.
            case 103:
                title = getString(R.string.menu_show_startonboot_all);
                fragment =createCommandFragment("command_list_startup_all", "");
                break;
            case 104:
                title = getString(R.string.menu_show_startonboot_installed);
                fragment = createCommandFragment("command_list_startup_installed", "");
                break;
            case 105:
                title = getString(R.string.menu_show_showdangerous);
                fragment = createCommandFragment("command_list_dangerous_app", "");

                break;
            case 106:
                title = getString(R.string.menu_show_showsuspicious);
                fragment = createCommandFragment("command_list_suspicious_apps", "");
                break;
            case 107:
                title = getString(R.string.menu_show_largheap);
                fragment= createCommandFragment("command_list_large_heap", "");
                break;
            case 108:
                title = getString(R.string.menu_show_nativelibs);
                fragment = createCommandFragment("command_list_native_libs", "");

                break;
            case 8:
                title = getString(R.string.title_outside_play);
                fragment = createCommandFragment("command_list_outside_play", "");
                break;
            case 3:
                title = getString(R.string.nav_item_bloatware);
                fragment = createCommandFragment("command_list_bloatware", "");
                break;
            case 4:
                title = getString(R.string.nav_item_bloatware_unsafe);
                fragment = createCommandFragment("command_list_unsafe_bloatware", "");
                break;
            case 5:
                title = getString(R.string.nav_item_bloatware_advanced);
                fragment = createCommandFragment("command_list_advanced_bloatware", "");
                break;
            case 6:
                title = getString(R.string.nav_item_bloatware_expert);
                fragment = createCommandFragment("command_list_expert_bloatware", "");
                break;
            case 7:
                title = getString(R.string.nav_item_bloatware_safe);
                fragment = createCommandFragment("command_list_safe_bloatware", "");
                break;
            // Here the certificate-match list gets no certificate; the receiver's
            // show_certificate_match path passes one as extraParams.
            case 109:
                title = getString(R.string.title_all_match_certificate);
                fragment = createCommandFragment("command_list_match_all_certificate","");
                break;

            // None of the cases from here on sets fragment, so the block after the switch is
            // skipped and the current screen stays.
            case 15:
                intent = new Intent(getApplicationContext(), AllSettingsActivity.class);
                startActivity(intent);
                break;

            case 14:
                intent = new Intent(getApplicationContext(), DeviceInfoActivity.class);
                startActivity(intent);
                break;

            case 13:
                shareApp();
                break;

            case 9:

                Log.e(TAG, "displayView: "+ AppExclusionHelper.getAppMode() );
                // Only the app mode tested here opens the premium screen; any other mode gets a
                // toast.
                if(AppExclusionHelper.getAppMode().contentEquals("device_samsung")) {
                    intent = new Intent(getApplicationContext(), PremiumFeaturesActivity.class);
                    startActivity(intent);
                }else{
                    Toast.makeText(appContext,"Not Supported",Toast.LENGTH_LONG).show();
                }
                break;


            // 10 and 12 open the same page through openUrl.
            case 10:
                url = "https://www.vendor-site.example/owner-app.html";
                openUrl(url);
                break;

            case 11:
                url = "https://www.vendor-site.example/faq.html";
                openUrl(url);
                break;

            case 12:
                url = "https://www.vendor-site.example/owner-app.html";
                openUrl(url);
                break;

            case 16:
                url = LicenseLinks.LICENSE_URL;
                openUrl(url);
                break;
        }

        // Only a new fragment changes container_body and the toolbar title. getSupportActionBar() can be null before
        // an action bar is set.
        if (fragment != null) {


            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.container_body, fragment);
            // The receiver below may reload the list while another screen covers this one.
            fragmentTransaction.commitAllowingStateLoss();
            // set the toolbar title
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
            }
            // Both are updated together, so a later updateAppsListFromDatabase broadcast replays
            // the screen whose title is shown.
            currentCategory = title;
            currentPosition = position;
        }
    }

    /**
     * Read on each call with a default of false. RefreshDatabaseTask calls it once per type-1
     * package from its worker thread.
     */
    private boolean shouldHideSystemPackages(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(getString(R.string.key_hide_system_packages), false);
    }

    /**
     * commit() writes synchronously, so the new count is stored before onCreate continues.
     */
    private void saveAppStartCount(int count){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("app_start_count", count);
        editor.commit();
    }

    /**
     * Returns 0 when nothing was ever stored, which onCreate treats as the first start.
     */
    private int getAppStartCount(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPreferences.getInt("app_start_count", 0);
    }

    /**
     * Fills the static Bloatware.bloatWareList. RefreshDatabaseTask calls it only when that list
     * is empty, and onCreate starts BloatListLoadTask only then.
     */
    private void readBloatWareList(){
        Bloatware.readBloatWareFile(this);
    }

    /**
     * Sends plain-text subject and body through a chooser, so the user picks the target app.
     */
    private void shareApp(){

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "An excellent app to get Apps/Packages info");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Get full info about your apps \n https://play.google.com/store/apps/details?id=com.example.appsinfo It clearly shows Permissions, Activities, Services, hidden libs etc ... \n");
        startActivity(Intent.createChooser(shareIntent, "Share this app"));
    }

    /**
     * Without device owner, this hands off to the system uninstall screen and finishes this
     * activity. As device owner it asks AppExclusionHelper to remove this package; a result of -1 shows the
     * factory-reset message, and any other result shows nothing.
     */
    private void uninstallApp(){

        if (!DeviceOwnerUtils.isAppDeviceOwner()) {
            Uri packageURI = Uri.parse("package:" + getApplicationContext().getPackageName());
            try {
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                startActivity(uninstallIntent);

                // finish() runs only after the uninstall screen has started. If startActivity
                // throws, the catch skips finish() and this activity stays open.
                finish();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }else{
            // appContext is this activity, so the package removed here is this app's own.
            int result = AppExclusionHelper.getInstance().uninstallPackage(appContext.getPackageName(),false,appContext);

            if(result == -1){
                String title = "Cannot uninstall";
                String message = "DeviceOwner App can only uninstall by factory reset (Google policy restriction)";
                DialogUtils.showMessageDialog(appContext,title,message);
            }
        }
    }

    /**
     * Sends a normal broadcast to other apps, not a local one, with only an action set. onCreate
     * calls it only on the first start.
     */
    private void sendSplitStatusBroadcast(){

        final String PSET_ACTION =
                "com.zentelix.split.status";

        // Receivers in stopped apps also get the broadcast.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction(PSET_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        this.sendBroadcast(intent);
    }

    @Override
    public void onDrawerItemSelected(View view, int position) {
        displayView(position);
    }

    @Override
    public void onBackPressed() {
        // Every back press starts a table rebuild with progressDialog cleared, so the rebuild
        // shows no spinner and sends no notify broadcast. Errors in starting it are ignored, and
        // super handles the back press either way.
        try{
            progressDialog = null;
            new RefreshDatabaseTask(appContext).execute();
        }catch (Exception ex){
        }
        super.onBackPressed();
    }

    /**
     * Shows the owner-app setup steps while this app is not the active owner app.
     */
    public void checkOwnerSetupStatus() {
        if (!AppExclusionHelper.getInstance().isOwnerAppActive()) {
            new OwnerAppStepsDialog(this).showDialog();
        }
    }

    public void onClickLogin(View view) {
        Toast.makeText(this, "Login Clicked", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Cached first because RefreshDatabaseTask and EnableAllThread read packageManager from
        // worker threads.
        packageManager = getPackageManager();

        appContext = this;

        int appStartCount = getAppStartCount();
        // Any stored value of 0 or below counts as the first start. For example, with nothing
        // stored the count reads 0, so the broadcast is sent and 1 is stored; a stored 3 just
        // becomes 4.
        if(appStartCount <= 0){
            sendSplitStatusBroadcast();
            // The first start is stored, so later starts count on instead of broadcasting again.
            saveAppStartCount(1);
        }else{
            saveAppStartCount(appStartCount + 1);
        }

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Drawer Fragment
        DrawerFragment drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        // The drawer fragment must exist in activity_main's layout; if findFragmentById returned
        // null, this call would throw.
        drawerFragment.setupDrawer(R.id.fragment_navigation_drawer, findViewById(R.id.drawer_layout), toolbar);
        drawerFragment.setDrawerListener(this);

        Log.e(TAG, "onCreate: Main Activity : " + AppController.getFlag(appContext, "database_initialised_v1"));

        try{

            // The flag is unset only until the first rebuild completes, so only that run builds
            // the table with a spinner. Later starts reload the bloatware registry only when the
            // static list is empty, as it is in a new process. Exceptions from starting either
            // task are ignored.
            if(!AppController.getFlag(appContext, "database_initialised_v1")) {
                progressDialog = new ProgressDialog(this);
                new RefreshDatabaseTask(appContext).execute();

            }else if(Bloatware.bloatWareList.isEmpty()) {
                new BloatListLoadTask().execute();
            }
        }catch(Exception ex){
        }
        // The all-packages list is shown at once, before any rebuild ends;
        // update_database_complete shows it again once the table is ready.
        displayView(0);

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        // Each bottom item maps to a fixed position code; returning true marks the item as
        // selected, and an unknown item returns false.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_allpackages:
                        displayView(100);
                        return true;
                    case R.id.action_disabled:
                        displayView(101);
                        return true;
                    case R.id.action_favorites:
                        displayView(102);
                        return true;
                }
                return false;
            }

        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update_database_complete");
        intentFilter.addAction("show_certificate_match");
        intentFilter.addAction("refresh_database");
        intentFilter.addAction("updateAppsListFromDatabase");
        // Registered here and unregistered in onDestroy, so worker broadcasts reach the activity
        // for as long as it lives.
        LocalBroadcastManager.getInstance(this).registerReceiver(certificateReceiver, intentFilter);

        billingClient = BillingClient.newBuilder(this).setListener((billingResult, purchases) -> {
        }).enablePendingPurchases().build();
        // BillingSetupListener gets this activity so it can use the static billing helpers above.
        billingClient.startConnection(new BillingSetupListener(true, this));
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_dropdown, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate; local broadcasts sent after this no longer
        // reach the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(certificateReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each handled item returns true so the event stops here; any other id goes to super.
        if (id == R.id.action_settings) {
            startActivity(new Intent(getApplicationContext(), AllSettingsActivity.class));
            return true;
        }else if(id == R.id.menu_show_startonboot){

            displayView(103);
            return true;
        }else if(id == R.id.menu_show_startonboot_installed){

            displayView(104);
            return true;
        }else if(id == R.id.menu_show_showdangerous){

            displayView(105);
            return true;
        }else if(id == R.id.showsuspicious){

            displayView(106);
            return true;
        }else if(id == R.id.menu_show_largheap){

            displayView(107);
            return true;
        }else if(id == R.id.menu_show_apps_native_libs){

            displayView(108);
            return true;
        }else if(id == R.id.allpackages_refresh){

            try {
                // A new spinner is assigned first, so this rebuild shows it and sends the notify
                // broadcast when it completes.
                progressDialog = new ProgressDialog(this);
                new RefreshDatabaseTask(appContext).execute();
            }catch(Exception ex){
            }
            return true;
        }else if(id == R.id.enableall) {
            AppController.setFlag(this, "disable_tost", true);
            enableAllPackages(this);
            return true;
        }else if(id == R.id.export){
            String[] permissions = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };

            // Both storage permissions must be granted. If either is missing, both are requested
            // with code 2024, and onRequestPermissionsResult opens the export screen once they are
            // granted.
            if(!(ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) || !(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)){

                ActivityCompat.requestPermissions(this, permissions, 2024);
            }else {
                Intent intent = new Intent(appContext, ImportExportFilesActivity.class);
                intent.putExtra("type", "export");
                appContext.startActivity(intent);
            }

            return true;
        }else if(id == R.id.importxml){
            String[] permissions = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };

            // Same check as export, but it uses code 1023, which onRequestPermissionsResult maps
            // to the import screen.
            if(!(ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) || !(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)){

                ActivityCompat.requestPermissions(this, permissions, 1023);
            }else {
                Intent intent = new Intent(appContext, ImportExportFilesActivity.class);
                intent.putExtra("type", "import");
                appContext.startActivity(intent);
            }

            return true;
        }else if(id == R.id.bloatware){

            // The confirmation comes first; only its positive button runs
            // disableRecommendedBloatware, which then checks device owner before changing
            // anything.
            AppController.setFlag(appContext, "disable_tost", true);
            String title = getString(R.string.menu_disableall_bloat);
            String message = getString(R.string.menu_bloat_disable_conformation);
            showConfirmDialog(title,message,this);
            return true;
        }else if(id == R.id.uninstall){
            uninstallApp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Intent intent=null;

        // The request codes match onOptionsItemSelected: 1023 is import and 2024 is export, and
        // any other code is ignored. Each branch re-reads the current grant state instead of
        // grantResults, and returns without a message if either permission is still denied.
        if(requestCode == 1023){
            if(!(ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) || !(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)){
                return;
            }

            intent = new Intent(appContext, ImportExportFilesActivity.class);
            intent.putExtra("type", "import");
            appContext.startActivity(intent);
        }else if(requestCode == 2024){
            if(!(ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) || !(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)){
                return;
            }

            intent = new Intent(appContext, ImportExportFilesActivity.class);
            intent.putExtra("type", "export");
            appContext.startActivity(intent);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Nothing is saved here.
    }

    /**
     * Reloads the PackageModel rows from the installed applications. The bloatware registry is loaded
     * first so that the status and bloatware type can be set during the scan.
     */
    private class RefreshDatabaseTask extends AsyncTask<Void, Void, Void> {
        Context context;

        public RefreshDatabaseTask(Context context){
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... args) {

            Realm mRealm = null;

            // Skipped when the registry was already loaded, for example by BloatListLoadTask.
            if(Bloatware.bloatWareList.isEmpty()) {
                readBloatWareList();
            }

            try {
                // All Realm work in this method runs on the AsyncTask's background thread with
                // this instance.
                mRealm = Realm.getDefaultInstance();
                RealmResults<PackageModel> apps = mRealm.where(PackageModel.class).findAll();
                // The old rows are deleted in a transaction of their own. Other threads see an
                // empty table from this commit until the insert transaction below commits.
                mRealm.beginTransaction();
                apps.deleteAllFromRealm();
                mRealm.commitTransaction();

                // "get all packages" (SettingsPW) also lists the packages this app has hidden.
                boolean getAll = SessionManager.getInstance(context).getBoolean("get_all_packages_hidden_packages");
                List<ApplicationInfo> pkgAppsList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA | (getAll ? PackageManager.MATCH_UNINSTALLED_PACKAGES : 0));

                // Rows are collected unmanaged and written together at the end, so a package that
                // fails part way through is simply left out.
                RealmList<PackageModel> scannedPackages = new RealmList<PackageModel>();

                Log.e(TAG, "doInBackground: pkgAppsList : " + pkgAppsList.size());

                for (ApplicationInfo appInfo : pkgAppsList) {

                    try {

                        if(appInfo == null){
                            continue;
                        }

                        // Packages listed by ProtectedPackages never get a row in the table.
                        if(ProtectedPackages.isProtected(appInfo.packageName)){
                            continue;
                        }

                        // The type is stored on the row as appType, and only type 1 can be hidden
                        // by the preference below.
                        int type = PackageInfoUtils.getPackageType(packageManager, appInfo.packageName);
                        if(type == 1){
                            // hide system packages if it is selected in preferences

                            boolean hideSystemPackages = shouldHideSystemPackages(context);
                            if (hideSystemPackages) {
                                continue;
                            }
                        }

                        PackageModel pkgApp = new PackageModel();
                        pkgApp.setPackageName(appInfo.packageName);
                        // The label lookup also uses MATCH_UNINSTALLED_PACKAGES, so entries listed
                        // under that flag still resolve. If the lookup fails, it throws and only
                        // this package is dropped.
                        pkgApp.setPackageLabel(packageManager.getApplicationInfo(appInfo.packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES).loadLabel(packageManager).toString());
                        // Icons are stored in the row as PNG bytes made by toPngBytes.
                        pkgApp.setPackageIcon(toPngBytes(packageManager.getApplicationIcon(appInfo)));
                        pkgApp.setInstallerName(PackageInfoUtils.getInstallerName(context,appInfo.packageName));
                        pkgApp.setAppType(type);
                        pkgApp.setSourcePath(PackageInfoUtils.getSourcePath(packageManager,appInfo.packageName));
                        pkgApp.setVersionName(PackageInfoUtils.getVersionName(packageManager,appInfo.packageName));
                        pkgApp.setVersionCode(PackageHelper.getVersionCode(packageManager, appInfo.packageName));
                        pkgApp.setInstallDate(PackageHelper.getAppInstallDate(context, appInfo.packageName));

                        // Registry matches get appCategory 100 plus their bloatware type, which
                        // disableRecommendedBloatware later filters on. All others get 0 and no
                        // type.
                        if(Bloatware.isBloatware(appInfo.packageName)){
                            pkgApp.setAppCategory(100);
                            pkgApp.setBloatWareType(Bloatware.bloatWareType(appInfo.packageName));
                        }else{
                            pkgApp.setAppCategory(0);
                        }

                        scannedPackages.add(pkgApp);

                    } catch (Exception ex) {
                        // Only the failing package is skipped; the scan goes on with the next one.
                        ex.printStackTrace();
                    }
                }

                // If anything after the delete throws into the outer catch, the delete stays
                // committed and the table is left empty until the next rebuild.
                mRealm.beginTransaction();
                mRealm.copyToRealm(scannedPackages);
                mRealm.commitTransaction();

                mRealm.close();

                Log.e(TAG, "doInBackground: apptmplist : " + scannedPackages.size());

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Set on every completion, so later onCreate calls skip the first-run rebuild.
            AppController.setFlag(context, "database_initialised_v1", true);

            // The receiver answers by showing the all-packages list again from the new rows.
            Intent intent = new Intent("update_database_complete");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            try {
                // "com.zentelix.deviceowner.notify" is sent only when a spinner was showing, so a
                // refresh started by the back press does not send it.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();

                    Intent notifyIntent = new Intent();

                    notifyIntent.setAction("com.zentelix.deviceowner.notify");
                    sendBroadcast(notifyIntent);


                }
            }catch (Exception ex){
            }

            super.onPostExecute(result);
        }

        /**
         * A BitmapDrawable's bitmap is compressed directly. Any other drawable makes the cast
         * throw, and the catch first draws it onto an ARGB_8888 bitmap of its intrinsic size. PNG
         * is lossless, so the quality value 100 has no effect. A drawable without an intrinsic
         * size reports -1, which makes createBitmap throw; the per-package catch in doInBackground
         * then drops that package.
         */
        byte[] toPngBytes(Drawable drawable) {
            ByteArrayOutputStream pngOut = new ByteArrayOutputStream();

            try {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, pngOut);
            }
            catch (Exception e) {
                final Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(bmp);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);

                bmp.compress(Bitmap.CompressFormat.PNG, 100, pngOut);
            }

            return pngOut.toByteArray();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {

            try {

                // A null progressDialog means a silent rebuild, such as the one started by
                // onBackPressed.
                if(progressDialog != null) {
                    progressDialog.setMessage("Please wait");
                    progressDialog.show();
                }

            } catch (Exception ex) {
            }
            super.onPreExecute();

        }
    }


    /**
     * Loads only the bloatware registry behind its own spinner, when onCreate finds the table
     * already built but the static list empty.
     */
    class BloatListLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            readBloatWareList();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            super.onPostExecute(aVoid);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Replaces whatever progressDialog held with a new dialog shown on the UI thread;
            // onPostExecute dismisses it if it is still showing.
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage("Please wait");
            progressDialog.show();
        }
    }

    /**
     * The filter limits delivery to four actions, so getAction() is always one of them.
     */
    private final BroadcastReceiver certificateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This branch shows the list filtered by the package_certificate extra, passed as-is,
            // so a broadcast without the extra passes null.
            if (intent.getAction().contentEquals("show_certificate_match")) {

                String certificate = intent.getStringExtra("package_certificate");

                Fragment fragment = createCommandFragment("command_list_match_all_certificate", certificate);
                if (fragment != null) {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container_body, fragment);
                    fragmentTransaction.commitAllowingStateLoss();
                    // set the toolbar title
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(getString(R.string.title_all_match_certificate));
                    }
                }
            }else if(intent.getAction().contentEquals("update_database_complete")){
                // The table has just been rebuilt, so the all-packages list is shown even if
                // another list was on show.
                displayView(100);
            }else if(intent.getAction().contentEquals("refresh_database") || intent.getBooleanExtra("refresh_all_apps", false)){
                // Sent by EnableAllDoneRunnable, so the table is rebuilt with a spinner after
                // "enable all"; also by SettingsPW's hide-system box (refresh_all_apps).
                progressDialog = new ProgressDialog(MainActivity.this);
                // The dialog assigned just before this makes the rebuild show a spinner and send
                // the notify broadcast when done. The refresh_all_apps test comes before the last
                // branch, so an updateAppsListFromDatabase broadcast carrying that extra as true
                // rebuilds the table here instead of redisplaying.
                new RefreshDatabaseTask(appContext).execute();
            }else if(intent.getAction().contentEquals("updateAppsListFromDatabase")){
                // A sort choice, an import or a row leaving its list: the list on show is read again.
                displayView(currentPosition);
            }
        }
    };

}
