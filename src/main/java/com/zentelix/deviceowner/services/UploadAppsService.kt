/*
 * A foreground Android service that compares the PackageModel rows stored in Realm with the
 * package names saved under the session key "applications", and builds JSON payloads that describe
 * apps to add, apps to remove, or the full app list. onCreate starts the foreground notification,
 * loads the SessionManager and launches a single-thread worker that runs processAppsList. That
 * method either hands a delta to uploadApps or falls back to checkAndUpdateAppsList, which builds
 * the full list on a second worker. Cleanup is posted to a main-looper Handler, where
 * finishAppsWork or sendAppsRequest shut the executor down. The service stops itself through
 * shutdownService when the session is logged out, the token is missing, the network is down or
 * there is nothing to send.
 */
package com.zentelix.deviceowner.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.zentelix.deviceowner.R
import com.zentelix.deviceowner.models.database.PackageModel
import com.zentelix.deviceowner.utils.SessionManager
import com.zentelix.deviceowner.utils.Utils
import io.realm.Realm
import java.util.ArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import unnamed.AppExclusionHelper
import unnamed.DeviceInfo

/**
 * State moves between steps through method parameters (the shared finish flag, the executor and
 * the handler) rather than fields; sessionManager is the only field the steps read.
 */
@Suppress("NAME_SHADOWING")
class UploadAppsService : Service() {

    companion object {
        /**
         * Log tag used by every Log.e call in this class.
         */
        const val TAG = "UploadAppsService"
    }

    /**
     * Assigned in onCreate before startAppsWorker runs; reading it earlier throws
     * UninitializedPropertyAccessException, as any unset lateinit property does.
     */
    lateinit var sessionManager: SessionManager

    /**
     * Runs on the executor thread created by startAppsWorker. It reads the stored server list and
     * the disabled list, compares them with the Realm rows, and ends in one of three ways: it sets
     * finishService so the service stops, it passes a delta to uploadApps, or it asks
     * checkAndUpdateAppsList for a full rebuild. Every path then posts finishAppsWork to the main
     * handler.
     */
    private fun processAppsList(
        service: UploadAppsService,
        finishService: Ref.BooleanRef,
        handler: Handler,
        executors: ExecutorService
    ) {
        when {
            // A logged-out session ends the run; finishService tells finishAppsWork to stop the
            // service.
            !service.sessionManager.getBoolean("is_logged_in") -> {
                finishService.element = true
            }

            // TextUtils.isEmpty is true for both null and "", so a missing token also ends the
            // run.
            TextUtils.isEmpty(service.sessionManager.getString("token")) -> {
                finishService.element = true
            }

            else -> {
                val listServerApps = arrayListOf<String>()
                // appsList gathers local package names, and the removal check below tests server
                // names against it.
                val appsList = arrayListOf<String>()
                val toAddAppsList = arrayListOf<PackageModel>()
                val toRemoveAppsList = arrayListOf<String>()
                val disableAppsList = arrayListOf<String>()
                // Gson parses a JSON string array into the list; an absent or empty value leaves
                // the list empty. A malformed value makes fromJson throw, and nothing in this
                // method catches it, so finishAppsWork would not be posted.
                if (!TextUtils.isEmpty(service.sessionManager.getString("applications"))) {
                    val gson = Gson()
                    listServerApps.addAll(gson.fromJson(
                        service.sessionManager.getString(
                            "applications"
                        ), object : TypeToken<ArrayList<String>>() {}.type
                    ))
                }

                if (!TextUtils.isEmpty(service.sessionManager.getString("disable_applications"))) {
                    val gson = Gson()
                    disableAppsList.addAll(gson.fromJson(
                        service.sessionManager.getString(
                            "disable_applications"
                        ), object : TypeToken<ArrayList<String>>() {}.type
                    ))
                }

                when {
                    // With no stored server names there is nothing to diff against, so the whole
                    // local list is built and reported instead.
                    listServerApps.isEmpty() -> {
                        Log.e(
                            TAG,
                            "Update app list worker called. Server apps list. Server apps List are EMPTY."
                        )
                        checkAndUpdateAppsList()
                    }

                    else -> {
                        // The Realm instance belongs to this worker thread and is closed only
                        // after the branches below. The managed rows queued in toAddAppsList
                        // therefore stay readable while uploadApps runs synchronously.
                        val realm = Realm.getDefaultInstance()
                        val packages =
                            realm.where(PackageModel::class.java).findAll()
                        when {
                            packages != null -> {
                                Log.e(
                                    TAG,
                                    "Server Apps List : ${listServerApps.size} : All packages list : ${packages.size}"
                                )
                                // isAppsChecked becomes true as soon as any row has isChecked set,
                                // and the loop stops at that row. The flag decides which of the
                                // two diff strategies below runs.
                                var isAppsChecked = false
                                if (!packages.isEmpty()) {
                                    for (i in 0 until packages.size) {
                                        if (packages[i]?.isChecked == true) {
                                            isAppsChecked = true
                                            break
                                        }
                                    }
                                }
                                when {
                                    isAppsChecked -> {
                                        Log.e(TAG, "doWork: Disable apps found.")
                                        // Each row's name enters appsList once. A row is skipped
                                        // when it is unchecked (or has no name) and is either
                                        // already on the server or is a system app (appType 1)
                                        // while "upload_system_package" is false; every other row
                                        // is queued. Example: an unchecked "a" that is on the
                                        // server is skipped; a checked "b" is queued and added to
                                        // disableAppsList; an unchecked "c" that is not on the
                                        // server is queued and removed from disableAppsList if it
                                        // was listed.
                                        packages.map {
                                            if (!appsList.contains(it.packageName)) {
                                                Log.e(
                                                    TAG,
                                                    "checkAndProcessAppsList: App adding in all apps : ${it.packageName}"
                                                )
                                                appsList.add(it.packageName)
                                            }
                                            when {
                                                (TextUtils.isEmpty(it.packageName) || !it.isChecked) && (listServerApps.contains(
                                                    it.packageName
                                                ) || (it.appType == 1 && !service.sessionManager.getBoolean(
                                                    "upload_system_package"
                                                ))) -> {
                                                    //Nothing to do here
                                                }
                                                else -> {
                                                    // Keeps disableAppsList in step with the row: a
                                                    // checked package is added once, and an unchecked
                                                    // one is taken out.
                                                    when {
                                                        it.isChecked -> {
                                                            if (!disableAppsList.contains(
                                                                    it.packageName
                                                                )
                                                            ) {
                                                                disableAppsList.add(it.packageName)
                                                            }
                                                        }
                                                        disableAppsList.contains(it.packageName) -> {
                                                            disableAppsList.remove(it.packageName)
                                                        }
                                                    }
                                                    Log.e(
                                                        TAG,
                                                        "checkAndProcessAppsList: Adding app : ${it.packageName}"
                                                    )
                                                    toAddAppsList.add(it)
                                                }
                                            }
                                        }
                                        // Server names with no local row become removal
                                        // candidates. For example, server ["a","b"] against local
                                        // ["a"] queues "b" for removal and drops "b" from
                                        // disableAppsList. Names are compared untrimmed in this
                                        // branch.
                                        if (listServerApps.isNotEmpty() && appsList.isNotEmpty()) {
                                            Log.e(
                                                TAG,
                                                "checkAndProcessAppsList: ${listServerApps.size} : All Apps : ${appsList.size}"
                                            )
                                            listServerApps.map {
                                                if (!appsList.contains(it)) {
                                                    Log.e(
                                                        TAG,
                                                        "checkAndProcessAppsList: Removed App : $it"
                                                    )
                                                    toRemoveAppsList.add(it)
                                                    if (disableAppsList.contains(it)) {
                                                        disableAppsList.remove(it)
                                                    }
                                                }
                                            }
                                        }
                                        // Runs on this worker thread before realm.close, so the
                                        // queued rows are read while the instance is still open.
                                        uploadApps(toAddAppsList, toRemoveAppsList)
                                    }
                                    else -> {
                                        // When no row is checked, any disabled names loaded from
                                        // the session are discarded.
                                        if (disableAppsList.isNotEmpty()) {
                                            disableAppsList.clear()
                                        }
                                        when {
                                            // Rows are diffed only when the counts differ. With
                                            // equal counts, for example 40 server names and 40
                                            // rows, the content is not compared and
                                            // checkAndUpdateAppsList rebuilds the full list. With
                                            // 40 names against 42 rows, the diff below runs.
                                            listServerApps.size != packages.size -> {
                                                Log.e(
                                                    TAG,
                                                    "Update app list worker called. Server apps  list : ${listServerApps.size} : Packages List : ${packages.size}"
                                                )
                                                // Unlike the checked branch, a system app (appType
                                                // 1) enters appsList only when
                                                // "upload_system_package" is true; every other row's
                                                // name is always added.
                                                packages.map {
                                                    if (!appsList.contains(it.packageName)) {
                                                        when (it.appType) {
                                                            1 -> {
                                                                if (service.sessionManager.getBoolean(
                                                                        "upload_system_package"
                                                                    )
                                                                ) {
                                                                    appsList.add(it.packageName)
                                                                }
                                                            }
                                                            else -> {
                                                                appsList.add(it.packageName)
                                                            }
                                                        }
                                                    }
                                                    when {
                                                        // A row is queued only when its name is non-empty
                                                        // and the server does not already list it; system
                                                        // apps are queued under the same flag rule as above.
                                                        !TextUtils.isEmpty(it.packageName) && !listServerApps.contains(
                                                            it.packageName
                                                        ) -> {
                                                            when (it.appType) {
                                                                1 -> {
                                                                    if (service.sessionManager.getBoolean(
                                                                            "upload_system_package"
                                                                        )
                                                                    ) {
                                                                        toAddAppsList.add(it)
                                                                    }
                                                                }
                                                                else -> {
                                                                    toAddAppsList.add(it)
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                // Server names are trimmed before the lookup, so "
                                                // com.x" matches a local "com.x", but the untrimmed
                                                // name is what gets queued. A system app left out of
                                                // appsList because the flag is off is also queued
                                                // for removal if the server lists it.
                                                if (listServerApps.isNotEmpty() && appsList.isNotEmpty()) {
                                                    listServerApps.map {
                                                        if (!appsList.contains(
                                                                it.trim()
                                                            )
                                                        ) {
                                                            toRemoveAppsList.add(it)
                                                        }
                                                    }
                                                }
                                                uploadApps(toAddAppsList, toRemoveAppsList)
                                            }
                                            else -> {
                                                checkAndUpdateAppsList()
                                            }
                                        }
                                    }
                                }
                            }
                            else -> {
                                // A null result marks the run finished, so finishAppsWork stops
                                // the service.
                                finishService.element = true
                            }
                        }
                        realm.close()
                    }
                }
            }
        }
        // Posted to the main looper after every branch, including the branches that started
        // another worker, so shutdown and executor cleanup run on the main thread.
        handler.post { finishAppsWork(finishService, service, executors, handler) }
    }

    /**
     * Runs on the main thread. It stops the service when the run was flagged or the network is
     * gone, and separately shuts down only the executor and handler passed in. A worker started by
     * checkAndUpdateAppsList has its own executor and handler and is not touched here.
     */
    private fun finishAppsWork(
        finishService: Ref.BooleanRef,
        service: UploadAppsService,
        executors: ExecutorService,
        handler: Handler,
    ) {
        if (finishService.element || !Utils.isNetworkAvailable(service.applicationContext)) {
            service.shutdownService()
        }
        // The task has already reached its end, so shutdownNow ends the idle worker thread.
        // removeCallbacksAndMessages(null) clears only what was posted through this Handler
        // instance.
        try {
            if (!executors.isShutdown) {
                executors.shutdownNow()
                handler.removeCallbacksAndMessages(null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs on the executor created by checkAndUpdateAppsList, with listApps arriving empty, so the
     * list ends up holding exactly the Realm rows. Each kept row becomes one JSON object in
     * appsArray; the array is attached to requestObject under "applications", and sendAppsRequest
     * is then posted to the main handler.
     */
    private fun buildAppsRequest(
        listApps: ArrayList<PackageModel>,
        service: UploadAppsService,
        appsArray: JsonArray,
        requestObject: JsonObject,
        handler: Handler,
        executors: ExecutorService
    ) {
        val realm = Realm.getDefaultInstance()
        val packages = realm.where(PackageModel::class.java).findAll()
        if (packages != null && packages.size > 0) {
            Log.e(TAG, "doWork: updateAppList called.")
            // The rows added here are still managed Realm objects, so they must be read before
            // realm.close below.
            listApps.addAll(packages)
        }
        if (listApps.size > 0) {
            for (i in 0 until listApps.size) {
                when (listApps[i].appType) {
                    1 -> {
                        // System apps are skipped when excluded and system packages are not uploaded
                        when {
                            !service.sessionManager.getBoolean("upload_system_package") && (service.sessionManager.getBoolean(
                                "upload_system_package"
                            ) || AppExclusionHelper.getInstance()
                                .isPackageExcluded(listApps[i].packageName, service.applicationContext)) -> {
                                // continue moves on to the next index, so a skipped row adds no
                                // object and appsArray can end up shorter than listApps.
                                continue
                            }
                        }
                    }
                }
                // Each object gets the same key set, so every row reports every field, with
                // fallbacks filled in where values are missing.
                val appObject = JsonObject()
                appObject.addProperty("package_name", listApps[i].packageName)
                appObject.addProperty(
                    "app_disable", when {
                        // On a device where isDeviceSamsungAndActivated is true, or while
                        // exclusion mode is active, app_disable is the inverse of exclusion and
                        // ignores isChecked: an excluded package sends false and every other
                        // package sends true. Otherwise the stored isChecked value is sent as is.
                        Utils.isDeviceSamsungAndActivated(service.applicationContext) || AppExclusionHelper
                            .getInstance().isExclusionModeActive() -> !AppExclusionHelper.getInstance()
                            .isPackageExcluded(
                                listApps[i].packageName,
                                service.applicationContext
                            )
                        else -> listApps[i].isChecked
                    }
                )
                // A null or empty installType falls back to "Installed".
                if (!TextUtils.isEmpty(listApps[i].installType)) {
                    appObject.addProperty("app_status", listApps[i].installType)
                } else {
                    appObject.addProperty("app_status", "Installed")
                }
                appObject.addProperty("app_name", listApps[i].packageLabel)
                appObject.addProperty("application_name", listApps[i].packageLabel)
                appObject.addProperty("version_number", listApps[i].versionName)
                // version_code is filled from versionName again, with "1" when that is null or
                // empty. version_number above sends versionName unchanged, and Gson stores a null
                // String there as JSON null.
                appObject.addProperty(
                    "version_code", when {
                        !TextUtils.isEmpty(listApps[i].versionName) -> listApps[i].versionName
                        else -> "1"
                    }
                )
                appObject.addProperty("application_type", listApps[i].appType)
                // These three values are the same for every row: size 0, install status 1, action
                // type 1.
                appObject.addProperty("application_size", 0)
                appObject.addProperty("device_application_install_status", 1)
                appObject.addProperty("action_type", 1)
                // A null or empty targetSdk becomes "", so the key is always present.
                if (listApps[i].targetSdk != null && !TextUtils.isEmpty(listApps[i].targetSdk)) {
                    appObject.addProperty("sdk_version", listApps[i].targetSdk)
                } else {
                    appObject.addProperty("sdk_version", "")
                }
                if (listApps[i].appInfo != null && !TextUtils.isEmpty(listApps[i].appInfo)) {
                    appObject.addProperty("additional_info", listApps[i].appInfo)
                } else {
                    appObject.addProperty("additional_info", "")
                }
                when {
                    // Excluded packages report 0 for active status, dashboard and lock; all others
                    // report 1, 1 and 2.
                    AppExclusionHelper.getInstance()
                        .isPackageExcluded(listApps[i].packageName, service.applicationContext) -> {
                        appObject.addProperty("device_application_active_status", 0)
                        appObject.addProperty("added_to_dashboard", 0)
                        appObject.addProperty("is_app_locked", 0)
                    }
                    else -> {
                        appObject.addProperty("device_application_active_status", 1)
                        appObject.addProperty("added_to_dashboard", 1)
                        appObject.addProperty("is_app_locked", 2)
                    }
                }
                if (listApps[i].appIcon != null && !TextUtils.isEmpty(listApps[i].appIcon)) {
                    appObject.addProperty("application_icon", listApps[i].appIcon)
                } else {
                    appObject.addProperty("application_icon", "")
                }
                // installDate is sent as its toString() text.
                appObject.addProperty(
                    "device_application_installed_dates",
                    listApps[i].installDate.toString()
                )
                appsArray.add(appObject)
            }
        }
        // Closing only after the loop means every managed row has already been copied into JSON.
        realm.close()
        // "applications" is added after the loop, so the request carries the finished array next
        // to the serialNumber set earlier.
        requestObject.add("applications", appsArray)
        handler.post {
            sendAppsRequest(appsArray, requestObject, executors, handler, service)
        }
    }

    /**
     * Runs on the main thread. Both branches shut down the executor and clear the handler. Only an
     * empty appsArray also stops the service; with entries, the service keeps running after this
     * returns.
     */
    private fun sendAppsRequest(
        appsArray: JsonArray,
        requestObject: JsonObject,
        executors: ExecutorService,
        handler: Handler,
        service: UploadAppsService
    ) {
        Log.e(
            TAG, "updateAppList : App Size : ${appsArray.size()} : Request Object : " +
                    requestObject
        )
        when {
            appsArray.size() > 0 -> {
                try {
                    if (!executors.isShutdown) {
                        executors.shutdownNow()
                        handler.removeCallbacksAndMessages(null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            else -> {
                service.shutdownService()
                try {
                    if (!executors.isShutdown) {
                        executors.shutdownNow()
                        handler.removeCallbacksAndMessages(null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Delegates to the Service default. Work starts in onCreate rather than per command, so a
     * second start request to a running instance does not launch another worker.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Starts one run: a fresh finish flag, a single-thread executor and a main-looper handler,
     * passed through the whole chain. Each call creates its own executor.
     */
    fun startAppsWorker() {
        val finishService = Ref.BooleanRef()
        val executors = Executors.newSingleThreadExecutor()
        // The handler is bound to the main looper, so everything posted through it runs on the
        // main thread.
        val handler = Handler(Looper.getMainLooper())
        executors.execute { processAppsList(this, finishService, handler, executors) }
    }

    /**
     * Full-list path. Offline, it stops the service and shows a toast. Online, it builds the whole
     * request on a new executor. It is reached from processAppsList and from uploadApps when both
     * of uploadApps' lists are empty.
     */
    fun checkAndUpdateAppsList() {
        when {
            Utils.isNetworkAvailable(applicationContext) -> {
                Log.e(TAG, "checkAndUpdateAppsList: ")
                val executors = Executors.newSingleThreadExecutor()
                val handler = Handler(Looper.getMainLooper())
                val requestObject = JsonObject()
                // serialNumber is set before the worker starts; buildAppsRequest adds
                // "applications" later.
                requestObject.addProperty("serialNumber", DeviceInfo.getSerialNumber())
                val appsArray = JsonArray()
                // listApps starts empty and is filled from Realm inside buildAppsRequest.
                val listApps = arrayListOf<PackageModel>()
                executors.execute { buildAppsRequest(listApps, this, appsArray, requestObject, handler, executors) }
            }
            else -> {
                shutdownService()
                Utils.showToast(
                    applicationContext, applicationContext.resources.getString(
                        R.string.neterrormessage
                    )
                )
            }
        }
    }

    /**
     * Builds a delta request. "newApplications" holds one object per added package, with the same
     * fields as buildAppsRequest except that app_status is always "Installed";
     * "removedApplications" holds the removed names, trimmed. It is called synchronously from
     * uploadApps on the worker thread, so the rows are still live Realm objects.
     */
    fun removeAppsListOnServer(
        addedAppsList: ArrayList<PackageModel>,
        removedAppsList: ArrayList<String>
    ) {
        Log.e(
            TAG, "removeAppsListOnServer : Added Apps : ${addedAppsList.size} : Remove Apps : " +
                    "${removedAppsList.size}"
        )
        when {
            Utils.isNetworkAvailable(applicationContext) -> {
                // The fetch broadcast is sent with true here, and with false only in the empty
                // case below.
                Utils.sendFetchDataBroadcast(applicationContext, true)
                val requestObject = JsonObject()
                val appsArray = JsonArray()
                requestObject.addProperty("serialNumber", DeviceInfo.getSerialNumber())
                when {
                    addedAppsList.size > 0 -> {
                        for (i in 0 until addedAppsList.size) {
                            when (addedAppsList[i].appType) {
                                1 -> {
                                    // System apps are skipped when excluded and system packages are not uploaded
                                    when {
                                        !sessionManager.getBoolean("upload_system_package") && (sessionManager.getBoolean(
                                            "upload_system_package"
                                        ) || AppExclusionHelper.getInstance()
                                            .isPackageExcluded(addedAppsList[i].packageName, applicationContext)) -> {
                                            // continue skips to the next index, so the skipped
                                            // package adds nothing to appsArray.
                                            continue
                                        }
                                    }
                                }
                            }
                            val appObject = JsonObject()
                            appObject.addProperty("package_name", addedAppsList[i].packageName)
                            appObject.addProperty(
                                "app_disable", when {
                                    Utils.isDeviceSamsungAndActivated(applicationContext) || AppExclusionHelper
                                        .getInstance().isExclusionModeActive() -> !AppExclusionHelper.getInstance()
                                        .isPackageExcluded(
                                            addedAppsList[i].packageName,
                                            applicationContext
                                        )
                                    else -> addedAppsList[i].isChecked
                                }
                            )
                            // Unlike buildAppsRequest, this ignores installType and always sends
                            // "Installed".
                            appObject.addProperty("app_status", "Installed")
                            appObject.addProperty("app_name", addedAppsList[i].packageLabel)
                            appObject.addProperty("application_name", addedAppsList[i].packageLabel)
                            appObject.addProperty("version_number", addedAppsList[i].versionName)
                            appObject.addProperty(
                                "version_code", when {
                                    !TextUtils.isEmpty(addedAppsList[i].versionName) -> addedAppsList[i].versionName
                                    else -> "1"
                                }
                            )
                            appObject.addProperty("application_type", addedAppsList[i].appType)
                            appObject.addProperty("application_size", 0)
                            appObject.addProperty("device_application_install_status", 1)
                            appObject.addProperty("action_type", 1)
                            when {
                                addedAppsList[i].targetSdk != null && !TextUtils.isEmpty(
                                    addedAppsList[i].targetSdk
                                ) -> {
                                    appObject.addProperty("sdk_version", addedAppsList[i].targetSdk)
                                }
                                else -> {
                                    appObject.addProperty("sdk_version", "")
                                }
                            }
                            when {
                                addedAppsList[i].appInfo != null && !TextUtils.isEmpty(
                                    addedAppsList[i].appInfo
                                ) -> {
                                    appObject.addProperty(
                                        "additional_info",
                                        addedAppsList[i].appInfo
                                    )
                                }
                                else -> {
                                    appObject.addProperty("additional_info", "")
                                }
                            }
                            when {
                                AppExclusionHelper.getInstance()
                                    .isPackageExcluded(addedAppsList[i].packageName, applicationContext) -> {
                                    appObject.addProperty("device_application_active_status", 0)
                                    appObject.addProperty("added_to_dashboard", 0)
                                    appObject.addProperty("is_app_locked", 0)
                                }
                                else -> {
                                    appObject.addProperty("device_application_active_status", 1)
                                    appObject.addProperty("added_to_dashboard", 1)
                                    appObject.addProperty("is_app_locked", 2)
                                }
                            }
                            if (addedAppsList[i].appIcon != null && !TextUtils.isEmpty(
                                    addedAppsList[i].appIcon
                                )
                            ) {
                                appObject.addProperty(
                                    "application_icon",
                                    addedAppsList[i].appIcon
                                )
                            } else {
                                appObject.addProperty("application_icon", "")
                            }
                            appObject.addProperty(
                                "device_application_installed_dates",
                                addedAppsList[i].installDate.toString()
                            )
                            appsArray.add(appObject)
                        }
                    }
                }
                // Removed names are trimmed, so " com.a " is sent as "com.a"; duplicates are kept.
                val removeArray = JsonArray()
                if (removedAppsList.isNotEmpty()) {
                    removedAppsList.map {
                        removeArray.add(it.trim())
                    }
                }
                requestObject.add("newApplications", appsArray)
                requestObject.add("removedApplications", removeArray)
                Log.e(
                    TAG, "removeAppsListOnServer : Added apps ize : ${appsArray.size()} : " +
                            "Removed apps size : ${removeArray.size()} : Request Object : " +
                            requestObject
                )
                // When either array has entries, the method returns with the service still in the
                // foreground. Only when both are empty does it stop the service and send the fetch
                // broadcast with false.
                when {
                    appsArray.size() > 0 || removeArray.size() > 0 -> {

                    }
                    else -> {
                        shutdownService()
                        Utils.sendFetchDataBroadcast(applicationContext, false)
                    }
                }
            }
            else -> {
                shutdownService()
                Utils.showToast(
                    applicationContext,
                    applicationContext.resources.getString(R.string.neterrormessage)
                )
            }
        }
    }

    /**
     * Creates a notification channel whose id is the app's package name, at IMPORTANCE_NONE, then
     * starts the foreground state. NotificationChannel exists only from API 26, so this must not
     * run on earlier releases. The notification id 1 matches the one used in the fallback branch
     * of onCreate.
     */
    fun startForegroundNotification() {
        val NOTIFICATION_ID = 1
        val CHANNEL_ID = packageName
        val channelName = "PD Service"

        val channel =
            NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE)
        channel.lightColor = Color.BLUE
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)

        // setOngoing and PRIORITY_MIN keep the notification persistent but as unobtrusive as the
        // channel allows.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("PD is running. Uploading data...")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build()
        // A service started with startForegroundService must call startForeground promptly, which
        // is why onCreate does this before anything else.
        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * STOP_FOREGROUND_REMOVE exists only from API 24, hence the guard; below that, only stopSelf
     * runs here.
     */
    fun shutdownService() {
        Log.e(TAG, "stopService: Removing service.")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(
            Service
                .STOP_FOREGROUND_REMOVE
        )
        stopSelf()
    }

    /**
     * When both lists are empty there is no delta, so it falls back to a full rebuild through
     * checkAndUpdateAppsList; otherwise the delta goes to removeAppsListOnServer. Offline, it
     * stops the service without the toast that the other two paths show.
     */
    fun uploadApps(addedAppsList: ArrayList<PackageModel>, removedAppsList: ArrayList<String>) {
        Log.e(
            TAG, "uploadApps: Added apps list : ${addedAppsList.size} : Removed Apps List : " +
                    "${removedAppsList.size}"
        )
        if (Utils.isNetworkAvailable(applicationContext)) {
            when {
                addedAppsList.isEmpty() && removedAppsList.isEmpty() -> {
                    checkAndUpdateAppsList()
                }
                else -> {
                    removeAppsListOnServer(addedAppsList, removedAppsList)
                }
            }
        } else {
            shutdownService()
        }
    }

    /**
     * The order matters: foreground first, then sessionManager, then the worker, because
     * processAppsList reads sessionManager immediately on another thread.
     */
    override fun onCreate() {
        super.onCreate()
        when {
            Utils.isOreo() -> startForegroundNotification()
            else -> startForeground(1, Notification())
        }
        sessionManager = SessionManager.getInstance(applicationContext)
        // With no network nothing can be sent, so the service stops before any worker starts.
        when {
            Utils.isNetworkAvailable(applicationContext) -> startAppsWorker()
            else -> shutdownService()
        }
    }

    /**
     * A started-only service: returning null refuses every bind.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Repeats the foreground removal and stopSelf from shutdownService, so the notification is
     * also removed when destruction did not come through shutdownService.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(Service.STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
}
