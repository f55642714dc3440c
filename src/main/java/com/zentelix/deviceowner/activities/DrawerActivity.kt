/*
 * Hosts the drawer screen, shows a package-list fragment and rebuilds the Realm table of installed
 * packages on a background thread whenever it is created or told to refresh. The background pass
 * clears the stored PackageModel rows and builds one model per installed app, with label, icon
 * bytes, install date, version, bloatware category and a checked flag from LicenseManager. It
 * inserts the batch only for a logged-in user. The result returns through a main-thread Handler to
 * finishLoading, which runs onPackagesLoaded on the UI thread and shuts down the executor.
 * onPackagesLoaded queues notification or upload work, marks the database initialised and
 * broadcasts update_database_complete; a local receiver swaps in certificate-match lists and
 * starts refreshes.
 */
package com.zentelix.deviceowner.activities

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zentelix.deviceowner.PDCApp
import com.zentelix.deviceowner.R
import com.zentelix.deviceowner.activity.fragments.GeneralPackagesFragment
import com.zentelix.deviceowner.bloat.Bloatware
import com.zentelix.deviceowner.fragments.DrawerFragment
import com.zentelix.deviceowner.helpers.PackageHelper
import com.zentelix.deviceowner.models.database.PackageModel
import com.zentelix.deviceowner.utils.SessionManager
import com.zentelix.deviceowner.workers.NotificationWorker
import com.zentelix.deviceowner.workers.UploadDataWorker

import io.realm.Realm

import java.util.ArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import unnamed.AppListHolder
import unnamed.DrawableConverter
import unnamed.LicenseManager

class DrawerActivity : AppCompatActivity(), DrawerFragment.DrawerItemListener {

    /**
     * The tag is MainActivity's simple name, so log lines from this class appear under that tag.
     */
    private val tag = MainActivity::class.java.simpleName
    private val storagePermissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    private val mainHandler = Handler(Looper.getMainLooper())

    private lateinit var sessionManager: SessionManager
    /**
     * Set only by the refresh_database broadcast before a reload; onPackagesLoaded reads it to
     * choose the upload path over the notification path, then resets it to false.
     */
    private var refreshPending = false

    /**
     * Holds this activity; the companion methods use it for WorkManager, LocalBroadcastManager and
     * install-date lookups.
     */
    private lateinit var context: Context

    private lateinit var appLayoutIcon: ImageView
    private lateinit var settingsIcon: ImageView

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_drawer)
        context = this
        // Must be assigned before the drawerAppStartCount check below, because that property reads
        // and writes through sessionManager.
        sessionManager = SessionManager.getInstance(this)

        initToolbarViews()
        // A stored count above zero is bumped by one; at zero the split-status broadcast is sent
        // instead and the count becomes one, so the broadcast goes out on the first create only.
        when {
            drawerAppStartCount > 0 -> drawerAppStartCount++
            else -> {
                sendSplitStatusBroadcast()
                drawerAppStartCount = 1
            }
        }

        initNavigationDrawer()
        // The first list uses the certificate-match type with an empty extraParams; the
        // certificate receiver reuses this type with a real certificate value.
        val allAppListFragment = createFragment(
            type = "command_list_match_all_certificate",
            extraParams = ""
        )


        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container_body, allAppListFragment)
        transaction.commit()

        val intentFilter = IntentFilter()
        intentFilter.addAction("update_database_complete")
        intentFilter.addAction("show_certificate_match")
        intentFilter.addAction("refresh_database")
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this process
        // reach it; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(certificateReceiver, intentFilter)
        // The load starts last, after the fragment and receiver are in place.
        startDatabaseLoad()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(certificateReceiver)
        super.onDestroy()
    }

    /**
     * A normal system broadcast rather than a local one; FLAG_INCLUDE_STOPPED_PACKAGES lets
     * receivers in apps that are in the stopped state get it too.
     */
    fun sendSplitStatusBroadcast() {
        val intent = Intent()
        intent.action = "com.zentelix.split.status"
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
        this.sendBroadcast(intent)
    }

    /**
     * database_initialised_v1 is cleared first and stays false until onPackagesLoaded sets it
     * again. Each call makes its own single-thread executor, handler and list, so a second call
     * runs on a separate thread rather than waiting for the first.
     */
    fun startDatabaseLoad() {
        sessionManager.setBoolean("database_initialised_v1", false)
        val executorService = Executors.newSingleThreadExecutor()
        // Passed to the worker so it can post the finishing step back to the main thread.
        val handler = Handler(Looper.getMainLooper())
        val appTempList = AppListHolder<PackageModel>()
        executorService.execute {
            loadInstalledPackages(this, appTempList, handler, executorService)
        }
    }

    private fun initToolbarViews() {
        val customView = findViewById<View>(R.id.toolbar)
        appLayoutIcon = customView.findViewById(R.id.iv_app_layout)
        settingsIcon = customView.findViewById(R.id.iv_settings)
    }

    private fun initNavigationDrawer() {
        // The as cast throws if the layout has no DrawerFragment under that id.
        val drawerFragment = supportFragmentManager.findFragmentById(R.id.fragment_navigation_drawer) as DrawerFragment
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        drawerFragment.setupDrawer(R.id.fragment_navigation_drawer, drawerLayout, toolbar)
        drawerFragment.setDrawerListener(this)
    }

    private fun createFragment(type: String, extraParams: String): Fragment {
        return GeneralPackagesFragment.newInstance(type, extraParams)
    }

    /**
     * Selecting a drawer item has no effect here.
     */
    override fun onDrawerItemSelected(view: View, position: Int) {
    }

    /**
     * Backed by the SessionManager int "app_start_count"; every read and write goes to the session
     * store, with no cached copy in the activity.
     */
    private var drawerAppStartCount: Int
        get() = sessionManager.getInt("app_start_count")
        set(value) {
            sessionManager.setInt("app_start_count", value)
        }

    /**
     * Handles the three actions registered in onCreate; any other action falls through the when
     * and does nothing.
     */
    private val certificateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "show_certificate_match" -> {
                    // The extra may be missing. Kotlin's toString on a null String gives the text
                    // "null", which is then passed as extraParams.
                    val certificate = intent.getStringExtra("package_certificate")
                    val certificateFragment = createFragment(
                        type = "command_list_match_all_certificate",
                        extraParams = certificate.toString()
                    )
                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.replace(
                        R.id.container_body,
                        certificateFragment
                    )
                    transaction.commit()
                    if (supportActionBar != null) {
                        supportActionBar!!.setTitle(getString(R.string.title_all_match_certificate))
                    }
                }

                "update_database_complete" -> {
                }

                "refresh_database" -> {
                    // Set before the load starts, so onPackagesLoaded for this load sees it as
                    // true.
                    refreshPending = true
                    startDatabaseLoad()
                }
            }
        }
    }

    companion object {

        /**
         * Runs on the executor thread. It always ends by posting finishLoading to the main thread,
         * even after a failure, and passes along whatever packages were collected.
         */
        fun loadInstalledPackages(
            activity: DrawerActivity,
            appTempList: AppListHolder<PackageModel>,
            handler: Handler,
            executorService: ExecutorService,
        ) {
            var realm: Realm? = null
            try {
                // Realm is initialised on the executor thread, and the instance obtained here is
                // used only on that thread.
                // The finally below closes it there on every path.
                Realm.init(activity)
                realm = Realm.getDefaultInstance()
                val storedPackages =
                    realm.where(PackageModel::class.java).findAll()
                // All stored rows are deleted before the scan, so when the user is not logged in
                // the insert below is skipped and the table stays empty.
                realm.beginTransaction()
                storedPackages.deleteAllFromRealm()
                realm.commitTransaction()
                val packages = activity.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)

                Log.e(
                    activity.tag, "doInBackground: Package List : " + packages.size
                )
                for (app in packages) {
                    // Entries with a null or empty package name are skipped without a model.
                    if (app.packageName != null && !TextUtils.isEmpty(app.packageName)) {
                        Log.e(activity.tag, "doInBackground: Package Name : " + app.packageName)
                        try {
                            val packageModel = PackageModel()
                            val appSource =
                                PackageHelper.getAppSource(activity.packageManager, app.packageName)
                            // A package whose app source is 1 is dropped entirely when the
                            // key_hide_system_packages setting is on.
                            if (appSource == 1 && activity.sessionManager.getBoolean(
                                    activity.getString(R.string.key_hide_system_packages))
                            ) continue

                            packageModel.setPackageName(app.packageName)
                            packageModel.setPackageLabel(activity.packageManager.getApplicationInfo(app.packageName, 0)
                                .loadLabel(activity.packageManager).toString())

                            // Icon failures are caught on their own, so the model is still kept,
                            // only without icon bytes.
                            try {
                                val icon = activity.packageManager.getApplicationIcon(app.packageName)
                                val iconBytes = DrawableConverter.drawableToPngBytes(icon)
                                packageModel.setPackageIcon(iconBytes)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            packageModel.setInstallDate(
                                PackageHelper.getAppInstallDate(
                                    activity.context,
                                    app.packageName
                                )
                            )
                            packageModel.setAppType(appSource)
                            packageModel.setVersionName(
                                PackageHelper.getVersionName(
                                    activity.packageManager,
                                    app.packageName
                                )
                            )
                            packageModel.setVersionCode(PackageHelper.getVersionCode(
                                activity.packageManager,
                                app.packageName))

                            // Category 100 with a bloatware type is set only when Bloatware lists
                            // the package and its source is not 2; every other package gets
                            // category 0.
                            if (Bloatware.isBloatware(app.packageName) && appSource != 2) {
                                packageModel.setAppCategory(100)
                                packageModel.setBloatWareType(Bloatware.bloatWareType(app.packageName))
                            } else {
                                packageModel.setAppCategory(0)
                            }
                            // setChecked runs here, before the model is added to the list below.
                            updateCheckedState(packageModel, activity, app)
                            appTempList.add(packageModel)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                // The whole collected list is inserted in one transaction, and only for a
                // logged-in session.
                if (activity.sessionManager.getBoolean("is_logged_in")) {
                    realm.beginTransaction()
                    realm.insert(appTempList)
                    realm.commitTransaction()
                }
            } catch (e: Exception) {
                // Any failure outside the per-package try lands here; the finally still closes
                // Realm and the post below still runs.
                e.printStackTrace()
            } finally {
                realm?.close()
            }
            // Posted after the finally, so this thread's Realm instance is already closed when the
            // main thread continues.
            handler.post { finishLoading(activity, executorService, handler, appTempList) }
        }

        private fun updateCheckedState(
            packageModel: PackageModel,
            activity: DrawerActivity,
            app: ApplicationInfo,
        ) {
            val licenseManager = LicenseManager.getInstance(activity)
            // A package is checked when LicenseManager does not report it disabled. A null manager
            // throws on the !!, and the per-package catch then drops that package.
            packageModel.setChecked(!licenseManager!!.isPackageDisabled(app.packageName))
        }

        /**
         * Runs on the main thread, so runOnUiThread runs onPackagesLoaded at once, before the
         * executor is shut down. removeCallbacksAndMessages affects only this load's own handler.
         */
        private fun finishLoading(
            activity: DrawerActivity,
            executorService: ExecutorService,
            handler: Handler,
            appTempList: AppListHolder<PackageModel>,
        ) {
            activity.runOnUiThread { onPackagesLoaded(activity, appTempList) }
            try {
                if (!executorService.isShutdown) {
                    executorService.shutdownNow()
                    handler.removeCallbacksAndMessages(null)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Runs on the UI thread once per load and picks the follow-up work from session flags and
         * refreshPending.
         */
        private fun onPackagesLoaded(activity: DrawerActivity, appTempList: AppListHolder<PackageModel>) {
            Log.e(
                activity.tag,
                "onPostExecute: Is FIRST INSTALLED " + activity.sessionManager.getInt(
                    "is_first_install"
                )
            )
            Log.e(
                activity.tag,
                "onPostExecute: Is DATABASE INITIALIZE " + activity.sessionManager.getBoolean(
                    "database_initialised_v1"
                )
            )
            // startDatabaseLoad clears database_initialised_v1 before each load, so the flag reads
            // false here unless another load finished in between. An ordinary load for a logged-in
            // user therefore queues NotificationWorker, while a refresh load does not.
            if ((activity.sessionManager.getInt(
                    "is_first_install"
                ) == 1 || !activity.sessionManager.getBoolean("database_initialised_v1")
                        ) && !activity.refreshPending && activity.sessionManager.getBoolean("is_logged_in")
            ) {
                PDCApp.isFirstInstall = true
                val notificationWork = OneTimeWorkRequest.Builder(NotificationWorker::class.java).build()
                WorkManager.getInstance(activity.context).enqueue(notificationWork)
            }
            // Refresh path: the stored "applications" JSON is read as a list of strings and
            // compared by size with the collected list. For example, 120 stored against 118
            // collected queues UploadDataWorker, and 118 against 118 queues nothing. An empty
            // stored list also queues it.
            if (activity.refreshPending && activity.sessionManager.getBoolean("is_logged_in") && !TextUtils.isEmpty(
                    activity.sessionManager.getString("applications"))) {
                val serverApplications: MutableList<String> = ArrayList()
                val gson = Gson()
                val listType = object : TypeToken<ArrayList<String?>?>() {}.type
                serverApplications.addAll(gson.fromJson(activity.sessionManager.getString("applications"), listType))
                if (serverApplications.size > 0) {
                    Log.e(
                        "DrawerActivity",
                        "loadAllApplications: Server Apps Size : " + serverApplications.size + " : App Size List : " + appTempList.size
                    )
                    if (serverApplications.size != appTempList.size) {
                        val uploadWork = OneTimeWorkRequest.Builder(UploadDataWorker::class.java).build()
                        WorkManager.getInstance(activity.context)
                            .enqueue(uploadWork)
                    }
                } else {
                    val uploadWork = OneTimeWorkRequest.Builder(UploadDataWorker::class.java)
                        .build()
                    WorkManager.getInstance(activity.context).enqueue(uploadWork)
                }
            }

            // Clears the refresh flag and marks the database initialised before announcing
            // completion, so receivers of the broadcast see the new state.
            activity.refreshPending = false
            activity.sessionManager.setBoolean("database_initialised_v1", true)
            LocalBroadcastManager.getInstance(activity.context).sendBroadcast(
                Intent("update_database_complete"))

            try {
                val intent = Intent()
                // A system-wide broadcast; any exception from sending it is caught and only
                // printed.
                intent.action = "com.ospolice.packagedisablerpro.notify"
                activity.sendBroadcast(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}
