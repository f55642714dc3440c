/*
 * Sets up the process when it starts: onCreate stores the Application and a main-thread Handler in
 * companion fields, configures Realm, and restores the shared Bloatware list and map from saved
 * JSON preferences, falling back to Bloatware.readBloatWareFile. The companion helpers apply
 * Samsung lock-down settings through AppExclusionHelper and LicenseManager. They also restart the
 * app by scheduling BeginActivity with AlarmManager and then killing the process. restartApp
 * dereferences instance, so it depends on onCreate having run first in the same process.
 */
package com.zentelix.deviceowner

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent

import com.google.gson.Gson
import com.zentelix.deviceowner.bloat.Bloatware
import com.zentelix.deviceowner.knox.startup.BeginActivity
import com.zentelix.deviceowner.models.BloatwareDetails
import com.zentelix.deviceowner.utils.SessionManager
import com.zentelix.deviceowner.utils.Utils

import io.realm.Realm
import io.realm.RealmConfiguration

import kotlin.system.exitProcess

import unnamed.AppExclusionHelper
import unnamed.AppLogger
import unnamed.LicenseManager

class PDCApp : Application() {

    companion object {
        /**
         * Assigned in onCreate and null until then; restartApp dereferences it with !!, so calling
         * that earlier throws.
         */
        var instance: PDCApp? = null

        var ready = false
        /**
         * Bound to the main looper in onCreate, so work posted through it runs on the UI thread;
         * null before onCreate.
         */
        var mainHandler: Handler? = null

        var running = false
        var lastTitle = ""
        var lastUrl = ""
        var isFirstInstall = false

        /**
         * Every AppExclusionHelper call runs unconditionally, in the order shown. The four
         * LicenseManager switches are set only when Utils reports an activated Samsung device. A
         * null LicenseManager silently skips that second step.
         */
        fun applySamsungSettings(parentContext: Context) {
            AppExclusionHelper.getInstance().disablePackage("com.samsung.android.bixby.service", parentContext)
            AppExclusionHelper.getInstance().disablePackage("com.samsung.android.app.settings.bixby", parentContext)
            AppExclusionHelper.getInstance().setRestrictionEnabled(true, parentContext)
            AppExclusionHelper.getInstance().setUserAccessEnabled(false, parentContext)
            // Hardware key codes: home, back, app switch, menu, power, volume up, volume down
            AppExclusionHelper.getInstance().setKeyBlocked(true, KeyEvent.KEYCODE_HOME, parentContext)
            AppExclusionHelper.getInstance().setKeyBlocked(true, KeyEvent.KEYCODE_BACK, parentContext)
            AppExclusionHelper.getInstance().setKeyBlocked(true, KeyEvent.KEYCODE_APP_SWITCH, parentContext)
            AppExclusionHelper.getInstance().setKeyBlocked(true, KeyEvent.KEYCODE_MENU, parentContext)
            AppExclusionHelper.getInstance().setKeyBlocked(true, KeyEvent.KEYCODE_POWER, parentContext)
            AppExclusionHelper.getInstance().setKeyBlocked(true, KeyEvent.KEYCODE_VOLUME_UP, parentContext)
            AppExclusionHelper.getInstance().setKeyBlocked(true, KeyEvent.KEYCODE_VOLUME_DOWN, parentContext)
            if (isDeviceSamsungAndActivated(parentContext)) {
                val licenseManager: LicenseManager? = LicenseManager.getInstance(parentContext)
                if (licenseManager != null) {
                    licenseManager.setRestrictionsEnabled(true)
                    licenseManager.setDeviceLockEnabled(true)
                    licenseManager.setControlEnabled(true)
                    licenseManager.setFeatureEnabled(true)
                }
            }
        }

        /**
         * The comparison ignores case, so "Samsung", "samsung" and "SAMSUNG" all match.
         */
        fun isSamsungDevice(): Boolean {
            return Build.MANUFACTURER.equals("samsung", true)
        }

        fun isDeviceSamsungAndActivated(parentContext: Context): Boolean {
            return Utils.isDeviceSamsungAndActivated(parentContext)
        }

        /**
         * parentContext only supplies the AlarmManager; the PendingIntent and its Intent are built
         * from instance's base context. FLAG_ONE_SHOT lets the PendingIntent be sent once, and
         * FLAG_IMMUTABLE stops the sender's recipient from filling in or altering the Intent.
         */
        fun restartApp(parentContext: Context) {
            val pendingIntent = PendingIntent.getActivity(
                instance!!.baseContext,
                192837,
                Intent(instance!!.baseContext, BeginActivity::class.java),
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            )
            val alarmManager = parentContext.getSystemService(ALARM_SERVICE) as AlarmManager
            // A trigger 1000 ms after boot is already in the past, so the alarm fires as soon as
            // it is set. It must be scheduled before exitProcess, because nothing runs after that
            // call.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 1000, pendingIntent)
            exitProcess(2)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Set before anything else so companion helpers called from later startup code can reach
        // the Application.
        instance = this
        mainHandler = Handler(Looper.getMainLooper())
        val prefs = SessionManager.getInstance(this)
        Log.e("PDCApp", "onCreate: Use Owner App Method : " + SessionManager.getInstance(instance).getBoolean("use_owner_app_method"))
        // Realm.init must come before setDefaultConfiguration and any Realm use. With
        // deleteRealmIfMigrationNeeded, a schema that no longer matches version 1 wipes the stored
        // database instead of migrating it. Queries and writes on the UI thread are explicitly
        // allowed.
        Realm.init(this)
        Realm.setDefaultConfiguration(RealmConfiguration.Builder().name("default.realm").schemaVersion(1L).deleteRealmIfMigrationNeeded().allowWritesOnUiThread(true).allowQueriesOnUiThread(true).build())
        // Reloads only when the in-memory list is empty, so entries the Bloatware object already
        // holds in this process are kept and not appended twice.
        if (Bloatware.bloatWareList.isEmpty()) {
            Log.e("PDCApp", "onCreate: Bloatware list EMPTY")
            AppLogger.log("PDCApp onCreate: Bloatware list EMPTY")
            // The saved JSON is parsed with the type token so Gson builds BloatwareDetails
            // elements rather than generic maps, then appended to the still-empty list.
            if (!TextUtils.isEmpty(prefs.getString("bloatware_apps_list"))) {
                Log.e("PDCApp", "onCreate: Bloatware list data exist in preference")
                AppLogger.log("PDCApp onCreate: Bloatware list data exist in preference")
                Bloatware.bloatWareList.addAll(
                    Gson().fromJson(
                        prefs.getString("bloatware_apps_list"),
                        BloatwareListTypeToken().type
                    )
                )
            }
            // The map is replaced with a fresh HashMap only when saved map JSON exists; otherwise
            // the existing bloatWareMapList is left as it was. This step runs whether or not the
            // list came from preferences.
            if (!TextUtils.isEmpty(prefs.getString("bloatware_maps_list"))) {
                Bloatware.bloatWareMapList = HashMap<String, BloatwareDetails>()
                Bloatware.bloatWareMapList.putAll(
                    Gson().fromJson<HashMap<String, BloatwareDetails>>(
                        prefs.getString("bloatware_maps_list"),
                        BloatwareMapTypeToken().type
                    )
                )
            }
            // Falls back to the file only when preferences yielded no list entries, for example
            // when no list string was ever saved.
            if (Bloatware.bloatWareList.isEmpty()) {
                Bloatware.readBloatWareFile(this)
            }
        } else {
            Log.e("PDCApp", "onCreate: Bloatware list NOT empty")
            AppLogger.log("PDCApp onCreate: Bloatware list NOT EMPTY")
        }
        // Diagnostic only: it reads four preference values and changes nothing.
        Log.e("PDCApp", "onCreate: Force Update : " + prefs.getBoolean("forceUpdate") + " : App Update : " + prefs.getBoolean("appUpdate") + " : Last App Use Time : " + prefs.getLong("last_used_app_time") + " : Offline Counter : " + prefs.getInt("offline_counter"))
    }

}
