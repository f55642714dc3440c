/*
 * Lets the user export the set of disabled packages to an XML file, and optionally to a named
 * server collection, or import such a file and disable every package it lists. The exportType
 * string comes from the "type" intent extra and is switched by the radio buttons; it decides which
 * branch the main button takes, while the local-storage and cloud checkboxes choose the source or
 * destination. Export and import each run on their own single-thread executor, then post back to
 * the main looper to show a result dialog or toast and shut that executor down. Imported packages
 * are disabled through AppExclusionHelper, and their PackageModel rows in Realm are marked
 * checked. The local broadcast "updateAppsListFromDatabase" asks listeners to reload from the
 * database.
 */
package com.zentelix.deviceowner.activities

import android.Manifest.permission
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zentelix.deviceowner.R
import com.zentelix.deviceowner.helpers.APIManager
import com.zentelix.deviceowner.helpers.DialogLoader
import com.zentelix.deviceowner.helpers.OwnerAppStepsDialog
import com.zentelix.deviceowner.helpers.filelister.FileListerDialog
import com.zentelix.deviceowner.models.ExportedAppsModel
import com.zentelix.deviceowner.models.FallbackImportExportSetting
import com.zentelix.deviceowner.models.ImportExportSetting
import com.zentelix.deviceowner.models.database.PackageModel
import com.zentelix.deviceowner.utils.SessionManager
import com.zentelix.deviceowner.utils.Utils

import io.realm.Realm

import java.io.File
import java.util.ArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.jvm.internal.Ref

import org.simpleframework.xml.core.Persister

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import unnamed.AppExclusionHelper
import unnamed.AppLogger
import unnamed.ApiClient
import unnamed.DeviceInfo
import unnamed.ExportedAppsListAdapter

/**
 * Implements the adapter's listener, so expanding or deleting a cloud collection row calls back
 * into onExpandToggled and onDeleteRequested here.
 */
class ImportExportFilesActivity : AppCompatActivity(), ExportedAppsListAdapter.OnCollectionActionListener {

    private lateinit var context: Context
    private lateinit var sessionManager: SessionManager
    /**
     * Main-looper handler kept as a field; startExport and startImport each create their own local
     * handler instead of using this one.
     */
    private lateinit var handler: Handler
    private lateinit var dialogLoader: DialogLoader
    private lateinit var ownerAppStepsDialog: OwnerAppStepsDialog

    /**
     * Mode string, tested with contains in onCreate and onImportExportClicked but with equals
     * elsewhere. A value containing both "import" and "export" would run both branches of
     * onImportExportClicked.
     */
    var exportType = ""
    /**
     * One code is used for the storage permission request and is also the code onActivityResult
     * matches when reading a picked file path.
     */
    private val requestCode = 1001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import_export_files)
        context = this@ImportExportFilesActivity
        sessionManager = SessionManager.getInstance(this)
        handler = Handler(Looper.getMainLooper())
        dialogLoader = DialogLoader(context)
        ownerAppStepsDialog = OwnerAppStepsDialog(context)

        findViewById<ImageView>(R.id.iv_toolbar_back).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.iv_toolbar_back).setOnClickListener {
            onBackClicked(this, it)
        }
        findViewById<RecyclerView>(R.id.rv_exported_collections).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // Set before the intent is read, so a missing or null "type" extra leaves the screen in
        // export mode.
        exportType = "export"
        readExportTypeFromIntent()
        // Listeners are bound before the radio buttons are set below. A checked-state change there
        // therefore runs onImportRadioChecked or onExportRadioChecked, which reset exportType, the
        // texts, the path field and the local-storage checkbox.
        bindClickListeners()
        bindCheckListeners()
        // When Utils.isTiramisu() is true, only READ_MEDIA_IMAGES is requested. Otherwise, when
        // Utils.isMarshMallow() is true, read and write storage are both requested if either one
        // is missing. If both checks are false, nothing is requested.
        if (Utils.isTiramisu()) {
            if (ContextCompat.checkSelfPermission(context, permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(permission.READ_MEDIA_IMAGES), requestCode)
            }
        } else {
            if (Utils.isMarshMallow()) {
                if (ContextCompat.checkSelfPermission(context, permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(context, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, arrayOf(permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE), requestCode)
                    }
                } else {
                    ActivityCompat.requestPermissions(this, arrayOf(permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE), requestCode)
                }
            }
        }
        // The collection-name field and the collections list start hidden; onCloudCheckChanged is
        // what reveals them.
        findViewById<EditText>(R.id.et_export_collection_name).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_exported_collections).visibility = View.GONE
        if (exportType.contains("import")) {
            findViewById<LinearLayout>(R.id.ll_import_export_main).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_file_selection).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_import_export).text = getString(R.string.file_import)
            findViewById<TextView>(R.id.tv_files_title).text = getString(R.string.file_import_from)
            findViewById<TextView>(R.id.tv_toolbar_title).text = getString(R.string.file_import_from)
            // If this changes rb_import's state, onImportRadioChecked runs and overwrites the
            // toolbar title set just above with file_import. Setting rb_export to false afterwards
            // does nothing in its listener.
            findViewById<RadioButton>(R.id.rb_import).isChecked = true
            findViewById<RadioButton>(R.id.rb_export).isChecked = false

        } else if (exportType.contains("export")) {
            findViewById<LinearLayout>(R.id.ll_import_export_main).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_file_selection).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_import_export).text = getString(R.string.file_export)
            findViewById<TextView>(R.id.tv_files_title).text = getString(R.string.file_export_to)
            findViewById<TextView>(R.id.tv_toolbar_title).text = getString(R.string.file_export_to)
            findViewById<RadioButton>(R.id.rb_import).isChecked = false
            findViewById<RadioButton>(R.id.rb_export).isChecked = true
        } else {
            // For a type that is neither import nor export, local storage is checked and both the
            // mode section and the file picker row are hidden.
            findViewById<CheckBox>(R.id.cb_from_local_storage).isChecked = true
            findViewById<LinearLayout>(R.id.ll_import_export_main).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_file_selection).visibility = View.GONE
        }

        // The cloud checkbox is hidden, and the radio handlers hide it again, so every cloud
        // branch below depends on cb_cloud being checked by some other means.
        findViewById<CheckBox>(R.id.cb_cloud).visibility = View.GONE
        findViewById<CheckBox>(R.id.cb_from_local_storage).isChecked = true
    }

    private fun bindClickListeners() {
        findViewById<Button>(R.id.btn_import_export).setOnClickListener { onImportExportClicked(this, it) }
        findViewById<ImageView>(R.id.iv_select_files).setOnClickListener { openFileLister(this, it) }
    }

    private fun onBackClicked(importExportFilesActivity: ImportExportFilesActivity, it: View) {
        finish()
    }

    /**
     * Opens the file browser at the external storage root with all files shown. The chosen path is
     * written into et_file_path by onFileSelected, where onImportExportClicked reads it.
     */
    private fun openFileLister(importExportFilesActivity: ImportExportFilesActivity, it: View) {
        val fileListerDialog = FileListerDialog.createFileListerDialog(context)
        fileListerDialog.setOnFileSelectedListener { file, path ->
            onFileSelected(importExportFilesActivity, file, path)
        }
        fileListerDialog.setDefaultDir(Environment.getExternalStorageDirectory().getPath())
        fileListerDialog.setFileFilter(FileListerDialog.FILE_FILTER.ALL_FILES)
        fileListerDialog.show()
    }

    private fun onFileSelected(importExportFilesActivity: ImportExportFilesActivity, file: File, path: String) {
        findViewById<EditText>(R.id.et_file_path).setText(path)
    }

    /**
     * Reads the trimmed path and stores it under "import_export_file_path" only when it is
     * non-empty. It then dispatches on exportType. An export to the cloud is refused with a toast
     * while the collection name is blank. An import first applies any selected cloud collections,
     * then runs the local file import if local storage is checked.
     */
    private fun onImportExportClicked(importExportFilesActivity: ImportExportFilesActivity, it: View) {
        val path = findViewById<EditText>(R.id.et_file_path).text.toString().trim()
        if (!TextUtils.isEmpty(path)) {
            sessionManager.setString("import_export_file_path", path)
        }
        if (exportType.contains("export")) {
            if (findViewById<CheckBox>(R.id.cb_cloud).isChecked) {
                if (TextUtils.isEmpty(findViewById<EditText>(R.id.et_export_collection_name).text.toString().trim())) {
                    Utils.showToast(context, getString(R.string.please_enter_collection_name_for_export_apps_on_cloud))
                } else {
                    startExport(path)
                }
            } else {
                startExport(path)
            }
        }
        if (exportType.contains("import")) {
            // The loader is shown before the cloud loop. If local import follows, startImport
            // shows the loader again and showImportResult hides it. Otherwise the loader is hidden
            // at the end of this method.
            dialogLoader.showDialog()
            if (findViewById<CheckBox>(R.id.cb_cloud).isChecked) {
                // Collects each package disabled from the selected collections, once only, so a
                // package listed in two collections counts once in the toast.
                val newList = arrayListOf<String>()
                if (exportedAppsList.isNotEmpty()) {
                    exportedAppsList.forEach {
                        if (it.isSelected) {
                            if (it.appsList != null && it.appsList.size > 0) {
                                it.appsList.forEach {
                                    // A package counts as imported only when disableApp returns 1,
                                    // the same success value importConfigFromFile uses. Null or
                                    // empty names are skipped before the call.
                                    if (it.packageName != null && !TextUtils.isEmpty(it.packageName) && AppExclusionHelper.getInstance().disableApp(it.packageName!!, context) == 1) {
                                        // A Realm instance is opened for each disabled package and
                                        // closed right after its row is updated. When no
                                        // PackageModel row matches, only the close runs.
                                        val mRealm = Realm.getDefaultInstance()
                                        val packageModel = mRealm.where(PackageModel::class.java).equalTo("packageName", it.packageName).findFirst()
                                        if (packageModel != null) {
                                            mRealm.beginTransaction()
                                            packageModel.setChecked(true)
                                            mRealm.copyToRealmOrUpdate(packageModel)
                                            mRealm.commitTransaction()
                                        }
                                        mRealm.close()
                                        if (!newList.contains(it.packageName)) {
                                            newList.add(it.packageName)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (newList.size > 0) {
                    // The refresh broadcast goes out here only when the local import will not run.
                    // When it does run and counts at least one app, the OK button of its result
                    // dialog sends the same broadcast.
                    if (!findViewById<CheckBox>(R.id.cb_from_local_storage).isChecked) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("updateAppsListFromDatabase"))

                    }
                    // Chooses singular or plural wording; for example, three packages give "3 apps
                    // imported."
                    if (newList.size == 1)
                        Utils.showToast(context, "${newList.size} app imported.")
                    else
                        Utils.showToast(context, "${newList.size} apps imported.")
                }
            }
            if (findViewById<CheckBox>(R.id.cb_from_local_storage).isChecked) {
                startImport(path)
            } else {
                dialogLoader.hideDialog()
            }
        }
    }

    /**
     * Cloud collections shown in rv_exported_collections. In this file, rows are removed on
     * delete, their isExpand flag is toggled, and isSelected is read during cloud import.
     */
    private var exportedAppsList: ArrayList<ExportedAppsModel> = arrayListOf()

    @SuppressLint("SetTextI18n")
    private fun showExportDialog(path: String, size: String, type: String) {
        var filePath = "Export"
        var exportType = "export"
        if (!TextUtils.isEmpty(path)) {
            filePath = path
        }
        if (!TextUtils.isEmpty(type)) {
            exportType = type
        }
        val dialog = AppCompatDialog(this)
        dialog.setCancelable(false)
        // Inflating against ll_main with attachToRoot set to false resolves the layout params
        // without adding the view to the activity; the dialog becomes its parent.
        val view = LayoutInflater.from(this).inflate(R.layout.item_export_files_dialog, findViewById<LinearLayout>(R.id.ll_main), false)
        dialog.setContentView(view)
        val ivClose = view.findViewById<ImageView>(R.id.iv_close_export_dialog)
        val tvExportTitle = view.findViewById<TextView>(R.id.tv_export_title)
        val tvErrorMsg = view.findViewById<TextView>(R.id.tv_error_msg)
        val llEmailFile = view.findViewById<LinearLayout>(R.id.ll_email_this_file)
        val tvOk = view.findViewById<TextView>(R.id.tv_ok)

        // The email option appears only when local storage is checked, because it shares the file
        // at filePath.
        if (findViewById<CheckBox>(R.id.cb_from_local_storage).isChecked) {
            llEmailFile.visibility = View.VISIBLE
        } else {
            llEmailFile.visibility = View.GONE
        }

        ivClose.setOnClickListener { dismissExportDialog(dialog, it) }
        if (exportType.contentEquals("export")) {
            tvExportTitle.text = getString(R.string.export_packages)
            tvErrorMsg.text = "$size ${getString(R.string.packages_exported_to)} $filePath"
        } else {
            tvExportTitle.text = getString(R.string.import_packages)
            tvErrorMsg.text = "$size ${getString(R.string.packages_imported_from)} $filePath"
        }
        tvOk.setOnClickListener { onExportDialogOkClicked(exportType, this, dialog, it) }
        llEmailFile.setOnClickListener { sendExportedFile(dialog, filePath, this, it) }
        // A transparent window background lets the layout's own shape show; the window is full
        // width, content height and centred.
        if (dialog.window != null) {
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            dialog.window!!.setGravity(Gravity.CENTER)
        }
        // Callers reach this method through main-thread posts after background work, so the dialog
        // is shown only while the activity is still alive.
        if (!isFinishing && !isDestroyed) {
            dialog.show()
        }
    }

    private fun onExportDialogOkClicked(exportType: String, importExportFilesActivity: ImportExportFilesActivity, dialog: AppCompatDialog, view: View) {
        // Only an import result triggers the refresh broadcast, since export changes no package
        // state.
        if (!exportType.contentEquals("export")) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("updateAppsListFromDatabase"))
        }
        dialog.dismiss()
    }

    private fun dismissExportDialog(dialog: AppCompatDialog, view: View) {
        dialog.dismiss()
    }

    /**
     * Shares the written file through FileProvider using the authority "<packageName>.provider".
     * The file must sit under a path the provider is configured for, or getUriForFile throws
     * IllegalArgumentException.
     */
    private fun sendExportedFile(dialog: AppCompatDialog, filePath: String, importExportFilesActivity: ImportExportFilesActivity, view: View) {
        dialog.dismiss()
        val exportedFile = File(filePath)
        val uri = FileProvider.getUriForFile(
            context, context.applicationContext.packageName + ".provider", exportedFile
        )
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, "My Disabled Packages")
        intent.putExtra(
            Intent.EXTRA_TEXT,
            "Attached my disabled list, get the app from play  https://play.google.com/store/apps/details?id=" + packageName + " Will improve battery life and performance"
        )
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        // The read grant lets the receiving app open the content URI, and the chooser lets the
        // user pick the sending app.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(Intent.createChooser(intent, "Email:"))
    }

    /**
     * Overwrites exportType only when the intent carries a non-null "type" extra.
     */
    private fun readExportTypeFromIntent() {
        if (intent != null) {
            if (intent.extras != null) {
                if (intent.extras!!.getString("type") != null) {
                    exportType = intent.extras!!.getString("type").toString()
                }
            }
        }
    }

    /**
     * Shows the loader on the main thread, then does the package scan on a fresh single-thread
     * executor. The JsonArray is filled by the worker for the server request.
     */
    private fun startExport(path: String) {
        dialogLoader.showDialog()
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        val array = JsonArray()
        executor.execute {
            exportDisabledApps(this@ImportExportFilesActivity, array, path, handler, executor)
        }
    }

    /**
     * Runs on the executor thread. It gathers disabled packages from the installed package list
     * and then from the Realm PackageModel table, keeping the first occurrence of each name in
     * both allDisabledApps and array. For example, installed disabled {a, b} plus disabled
     * database rows {b, c} give [a, b, c].
     */
    private fun exportDisabledApps(importExportFilesActivity: ImportExportFilesActivity, array: JsonArray, path: String, handler: Handler, executor: ExecutorService) {
        val allDisabledApps = arrayListOf<String>()
        // This list is fetched only to log its size; the scan below uses getInstalledPackages.
        val appList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA or PackageManager.GET_SHARED_LIBRARY_FILES or PackageManager.GET_UNINSTALLED_PACKAGES)
        Log.e("ImportExportList", "doInBackground: All Applications List : " + appList.size)
        val packageList = packageManager.getInstalledPackages(0)
        Log.e("ImportExportList", "doInBackground: Package List : " + packageList.size)

        if (!packageList.isEmpty()) {
            packageList.forEach {
                if (it.packageName != null && !AppExclusionHelper.getInstance().isAppEnabled(it.packageName, context)) {
                    if (!allDisabledApps.contains(it.packageName)) {
                        allDisabledApps.add(it.packageName)
                        array.add(it.packageName)
                    }
                    Log.e("TAG", "doInBackground: Exported App : " + it.packageName)
                }
            }
        }

        // The Realm instance is opened and closed on this worker thread, because Realm instances
        // cannot be used across threads.
        val mRealm = Realm.getDefaultInstance()
        val appsFromDb = mRealm.where(PackageModel::class.java).findAll()
        if (appsFromDb != null && !appsFromDb.isEmpty()) {
            appsFromDb.forEach {
                if (it.packageName != null && !AppExclusionHelper.getInstance().isAppEnabled(it.packageName, context)) {
                    if (!allDisabledApps.contains(it.packageName)) {
                        allDisabledApps.add(it.packageName)
                        array.add(it.packageName)
                    }
                    Log.e("TAG", "doInBackground: Exported App : " + it.packageName)
                }
            }
        }
        mRealm.close()
        if (!allDisabledApps.isEmpty()) {
            // When nothing is disabled, both outputs are skipped, and onCloudExportDone shows the
            // "nothing to export" toast.
            if (findViewById<CheckBox>(R.id.cb_cloud).isChecked) {
                exportConfigOnServer(array)
            }
            if (findViewById<CheckBox>(R.id.cb_from_local_storage).isChecked) {
                val setting = ImportExportSetting()
                setting.disabledPackages = allDisabledApps
                Log.e("TAG", "doInBackground: Exported App Size : " + allDisabledApps.size)
                // If the path is a directory, a new file pd_disable_apps_<millis>.xml is created
                // inside it and written instead. Otherwise the path itself is written as the file.
                // If createNewFile throws, file still points at the directory, the write fails,
                // and the catch below shows the toast.
                var file = File(path)
                if (file.isDirectory) {
                    if (!file.exists())
                        file.mkdir()
                    val fileName = "pd_disable_apps_" + System.currentTimeMillis() + ".xml"
                    val fileOutput = File(file.absolutePath + "/" + fileName)
                    if (!fileOutput.exists()) {
                        try {
                            fileOutput.createNewFile()
                            file = fileOutput
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                // Persister serialises the ImportExportSetting to XML with Simple XML, the same
                // format importConfigFromFile reads back.
                val serializer = Persister()
                try {
                    serializer.write(setting, file)
                    // The dialog receives the final absolute path, which may be the generated file
                    // name, so the email option shares that exact file.
                    importExportFilesActivity.runOnUiThread {
                        val pathLocation = file.absolutePath
                        showExportDialog(pathLocation, allDisabledApps.size.toString(), "export")
                    }

                } catch (exc: Exception) {
                    exc.printStackTrace()
                    importExportFilesActivity.runOnUiThread {
                        Toast.makeText(importExportFilesActivity, "Please select valid file or folder for export disable apps.", Toast.LENGTH_LONG).show()
                    }

                    Log.e("PD", "error")
                }
            }
        }
        // Posted in every case, including an empty list or a failed write, so the executor is
        // always shut down and the loader state settled.
        handler.post {
            finishExportTask(importExportFilesActivity, executor, handler, allDisabledApps)
        }
    }

    /**
     * Runs on the main looper. shutdownNow ends this export's executor, and
     * removeCallbacksAndMessages(null) clears any remaining posts on this export's own handler.
     */
    private fun finishExportTask(importExportFilesActivity: ImportExportFilesActivity, executor: ExecutorService, handler: Handler, allDisabledApps: ArrayList<String>) {
        runOnUiThread {
            onCloudExportDone(importExportFilesActivity, allDisabledApps)
        }
        try {
            if (!executor.isShutdown) {
                executor.shutdownNow()
                handler.removeCallbacksAndMessages(null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * When cloud is checked, the loader is left for the server callback to hide. An empty result
     * hides it and reports that nothing was found.
     */
    private fun onCloudExportDone(importExportFilesActivity: ImportExportFilesActivity, allDisabledApps: ArrayList<String>) {
        if (!findViewById<CheckBox>(R.id.cb_cloud).isChecked) {
            dialogLoader.hideDialog()
        }
        if (allDisabledApps.isEmpty()) {
            dialogLoader.hideDialog()
            Utils.showToast(importExportFilesActivity, getString(R.string.no_disable_app_found_for_export))
        }
    }

    /**
     * Called from the export worker thread. It posts the loader show to the main thread and sends
     * the serial number, the session "appName" (falling back to "PD"), the disabled package names
     * and the trimmed collection name to "app/user/export/create".
     */
    private fun exportConfigOnServer(array: JsonArray) {
        if (Utils.isNetworkAvailable(context)) {
            runOnUiThread {
                dialogLoader.showDialog()
            }
            val jsonObject = JsonObject()
            jsonObject.addProperty("serialNumber", DeviceInfo.getSerialNumber())
            if (!TextUtils.isEmpty(sessionManager.getString("appName"))) {
                jsonObject.addProperty("appName", sessionManager.getString("appName"))
            } else {
                jsonObject.addProperty("appName", "PD")
            }
            jsonObject.add("disabledApplications", array)
            jsonObject.addProperty("exportName", findViewById<EditText>(R.id.et_export_collection_name).text.toString().trim())
            Log.e("ImportExport", "exportConfigOnServer: Request : $jsonObject")
            ApiClient.getApiService()
                .postRequest("app/user/export/create", jsonObject)
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        Log.e("ImportExport", "onResponse: exportConfigOnServer")
                        if (response.body() != null) {
                            Log.e("ImportExport", "onResponse: exportConfigOnServer : BODY : ${response.body()}")
                            // The success toast needs both a body and a 200 or 201 code. An error
                            // body is handed to APIManager.checkErrorResponse instead.
                            if (response.code() == 200 || response.code() == 201) {
                                runOnUiThread {
                                    Utils.showToast(context, getString(R.string.disabled_apps_exported_on_server))
                                }
                            }
                        } else if (response.errorBody() != null) {
                            val responseBody = response.errorBody()!!.string()
                            Log.e("ImportExport", "onResponse: exportConfigOnServer : Error : " + responseBody)
                            APIManager(context).checkErrorResponse(responseBody)
                        }
                        // The loader is hidden after any response and after a failure, so it never
                        // stays up on either outcome.
                        runOnUiThread { hideLoaderAfterImport(this@ImportExportFilesActivity) }
                    }

                    override fun onFailure(call: Call<JsonObject>, e: Throwable) {
                        e.printStackTrace()
                        Log.e("ImportExport", "onFailure: exportConfigOnServer")
                        runOnUiThread { hideLoaderAfterImport(this@ImportExportFilesActivity) }
                    }
                })
        } else
            Utils.showToast(context, getString(R.string.neterrormessage))
    }

    /**
     * Shared by the server export callbacks and the missing-file branch of the import.
     */
    private fun hideLoaderAfterImport(importExportFilesActivity: ImportExportFilesActivity) {
        dialogLoader.hideDialog()
    }

    /**
     * The loader is shown here and hidden by showImportResult. The IntRef counter is incremented
     * on the worker and read on the main thread only after finishImportTask is posted.
     */
    private fun startImport(path: String) {
        dialogLoader.showDialog()
        val file = File(path)
        val count = Ref.IntRef()
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        executor.execute {
            importConfigFromFile(path, file, this@ImportExportFilesActivity, count, handler, executor)
        }
    }

    /**
     * Accepts only paths ending in ".xml", ignoring case, that exist. The session flag
     * "disable_toast" is set to true before the packages are disabled.
     */
    private fun importConfigFromFile(path: String, file: File, importExportFilesActivity: ImportExportFilesActivity, count: Ref.IntRef, handler: Handler, executor: ExecutorService) {
        if (path.endsWith(".xml", true)) {
            if (file.exists()) {
                val serializer = Persister()
                sessionManager.setBoolean("disable_toast", true)
                var importedPackages: MutableList<String>? = null
                var exception: Exception? = null
                // The file is read as ImportExportSetting first, then as FallbackImportExportSetting. exception is set only
                // when both formats fail, and only the first failure's stack trace is printed.
                try {
                    importedPackages = serializer.read(ImportExportSetting::class.java, file).disabledPackages
                } catch (exc: Exception) {
                    exc.printStackTrace()
                    try {
                        importedPackages = serializer.read(FallbackImportExportSetting::class.java, file).disabledPackages
                    } catch (exc: Exception) {
                        exception = exc
                    }
                }
                if (exception == null) {
                    try {
                        // A null package list from the parse throws here; the outer catch stores
                        // it in exception, leaving count at 0.
                        Log.e("ImportExportFiles", "doInBackground: Import App Size : " + importedPackages!!.size)
                        if (!importedPackages.isEmpty()) {
                            importedPackages.forEach {
                                // Blank names are skipped, and each disable call has its own try,
                                // so one failing package does not stop the rest.
                                if (it.isNotEmpty()) {
                                    Log.e("TAG", "importConfig: Import App Name : $it")
                                    try {
                                        val result = AppExclusionHelper.getInstance().disableApp(it, importExportFilesActivity)
                                        AppLogger.log("ImportExportFilesActivity : App Name : $it")
                                        if (result == 1) {
                                            // Only a disableApp result of 1 increments count and
                                            // marks the Realm row checked. For example, ["a", "",
                                            // "b"] with a returning 1 and b failing ends with
                                            // count 1.
                                            count.element++
                                            val mRealm = Realm.getDefaultInstance()
                                            val packageModel = mRealm.where(PackageModel::class.java).equalTo("packageName", it).findFirst()
                                            if (packageModel != null) {
                                                mRealm.beginTransaction()
                                                packageModel.setChecked(true)
                                                mRealm.copyToRealmOrUpdate(packageModel)
                                                mRealm.commitTransaction()
                                            }
                                            mRealm.close()
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    } catch (exc: Exception) {
                        exception = exc
                    }
                }
                // Errors are only printed; the user sees the zero-count toast from
                // showImportResult.
                exception?.printStackTrace()
            } else {
                //File Not Found
                runOnUiThread { hideLoaderAfterImport(this@ImportExportFilesActivity) }
            }
        } else {
            // For a non-XML path, the invalid-file toast is shown here; finishImportTask still
            // runs afterwards with count 0.
            runOnUiThread {
                showInvalidXmlFile(importExportFilesActivity)
            }
        }
        // Posted from every branch, so the executor is always shut down and a result is always
        // reported.
        handler.post {
            finishImportTask(importExportFilesActivity, executor, handler, count, path)
        }
    }

    private fun showInvalidXmlFile(importExportFilesActivity: ImportExportFilesActivity) {
        dialogLoader.hideDialog()
        Utils.showToast(importExportFilesActivity.context, getString(R.string.please_select_valid_xml_file_for_import_data))
    }

    /**
     * Runs on the main looper. It shows the outcome, then shuts down this import's executor and
     * clears its handler's pending posts.
     */
    private fun finishImportTask(importExportFilesActivity: ImportExportFilesActivity, executor: ExecutorService, handler: Handler, count: Ref.IntRef, path: String) {
        runOnUiThread {
            showImportResult(count, importExportFilesActivity, path)
        }
        if (!executor.isShutdown) {
            executor.shutdownNow()
            handler.removeCallbacksAndMessages(null)
        }
    }

    /**
     * A count of zero gives a toast. Otherwise the dialog opens with type "import", so its OK
     * button sends the refresh broadcast. The loader is hidden in both cases.
     */
    private fun showImportResult(count: Ref.IntRef, importExportFilesActivity: ImportExportFilesActivity, path: String) {
        if (count.element == 0) {
            Utils.showToast(importExportFilesActivity, getString(R.string.no_disable_app_found_for_import_from_local_storage))
        } else {
            showExportDialog(path, "${count.element}", "import")
        }
        dialogLoader.hideDialog()
    }

    /**
     * Deletes a server collection. position must still index the same row when the response
     * arrives, because the row is removed by index only on a body with code 200 or 201. The
     * adapter is then rebuilt. List visibility follows emptiness, and the loader is hidden on
     * every outcome.
     */
    private fun deleteCollection(exportId: String, position: Int) {
        if (Utils.isNetworkAvailable(context)) {
            dialogLoader.showDialog()
            ApiClient.getApiService()
                .deleteExport(exportId)
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        Log.e("ImportExport", "onResponse: deleteCollection")
                        if (response.body() != null) {
                            Log.e("ImportExport", "onResponse: deleteCollection : BODY : ${response.body()}")
                            if (response.code() == 200 || response.code() == 201) {
                                exportedAppsList.removeAt(position)
                                exportedAppsListAdapter = ExportedAppsListAdapter(context, exportedAppsList, this@ImportExportFilesActivity)
                                findViewById<RecyclerView>(R.id.rv_exported_collections).adapter = exportedAppsListAdapter
                            }
                        } else if (response.errorBody() != null) {
                            val responseBody = response.errorBody()!!.string()
                            Log.e("ImportExport", "onResponse: deleteCollection : Error : " + responseBody)
                            APIManager(context).checkErrorResponse(responseBody)
                        }
                        if (!exportedAppsList.isEmpty()) {
                            findViewById<LinearLayout>(R.id.ll_exported_collections).visibility = View.VISIBLE
                        } else {
                            findViewById<LinearLayout>(R.id.ll_exported_collections).visibility = View.GONE
                        }
                        dialogLoader.hideDialog()
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        Log.e("ImportExport", "onFailure: deleteCollection")
                        t.printStackTrace()
                        dialogLoader.hideDialog()
                    }
                })
        } else
            Utils.showToast(context, getString(R.string.neterrormessage))
    }

    /**
     * Assigned in setupExportedAppsList, deleteCollection and onExpandToggled. It must be set
     * before anything reads it.
     */
    private lateinit var exportedAppsListAdapter: ExportedAppsListAdapter

    private fun bindCheckListeners() {
        findViewById<RadioButton>(R.id.rb_export).setOnCheckedChangeListener { button, isChecked -> onExportRadioChecked(this, button, isChecked) }
        findViewById<RadioButton>(R.id.rb_import).setOnCheckedChangeListener { button, isChecked -> onImportRadioChecked(this, button, isChecked) }
        findViewById<CheckBox>(R.id.cb_cloud).setOnCheckedChangeListener { button, isChecked -> onCloudCheckChanged(this, button, isChecked) }
        findViewById<CheckBox>(R.id.cb_from_local_storage).setOnCheckedChangeListener { button, isChecked -> onLocalStorageCheckChanged(this, button, isChecked) }
    }

    /**
     * Acts only when the button becomes checked. It unchecks the import radio itself and clears
     * the path so an import file is not reused. Checking local storage shows the file row through
     * onLocalStorageCheckChanged when that state changes.
     */
    private fun onExportRadioChecked(importExportFilesActivity: ImportExportFilesActivity, v: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            exportType = "export"
            findViewById<RadioButton>(R.id.rb_import).isChecked = false
            findViewById<CheckBox>(R.id.cb_cloud).isChecked = false
            findViewById<CheckBox>(R.id.cb_cloud).visibility = View.GONE

            findViewById<LinearLayout>(R.id.ll_import_export_main).visibility = View.VISIBLE

            findViewById<Button>(R.id.btn_import_export).text = getString(R.string.file_export)
            findViewById<TextView>(R.id.tv_files_title).text = getString(R.string.file_export_to)
            findViewById<TextView>(R.id.tv_toolbar_title).text = getString(R.string.file_export)
            findViewById<EditText>(R.id.et_file_path).setText("")

            findViewById<CheckBox>(R.id.cb_from_local_storage).text = getString(R.string.export_to_local_file)
            findViewById<CheckBox>(R.id.cb_from_local_storage).isChecked = true
        }
    }

    /**
     * Mirrors the export handler and also hides the collection-name field, which only export uses.
     */
    private fun onImportRadioChecked(importExportFilesActivity: ImportExportFilesActivity, v: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            exportType = "import"
            findViewById<RadioButton>(R.id.rb_export).isChecked = false
            findViewById<CheckBox>(R.id.cb_cloud).isChecked = false
            findViewById<CheckBox>(R.id.cb_cloud).visibility = View.GONE

            findViewById<EditText>(R.id.et_export_collection_name).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_import_export_main).visibility = View.VISIBLE
            findViewById<EditText>(R.id.et_file_path).setText("")
            findViewById<Button>(R.id.btn_import_export).text = getString(R.string.file_import)
            findViewById<TextView>(R.id.tv_files_title).text = getString(R.string.file_import_from)
            findViewById<TextView>(R.id.tv_toolbar_title).text = getString(R.string.file_import)

            findViewById<CheckBox>(R.id.cb_from_local_storage).text = getString(R.string.import_from_local_file)
            findViewById<CheckBox>(R.id.cb_from_local_storage).isChecked = true
        }
    }

    /**
     * In export mode, the collection-name field follows the checkbox and the collections list
     * stays hidden. In import mode, the list is shown, and setupExportedAppsList then hides it
     * again if cloud is unchecked or the list is empty.
     */
    private fun onCloudCheckChanged(importExportFilesActivity: ImportExportFilesActivity, v: CompoundButton?, isChecked: Boolean) {
        if (!TextUtils.isEmpty(exportType)) {
            if (exportType.equals("export", true)) {
                findViewById<LinearLayout>(R.id.ll_exported_collections).visibility = View.GONE
                if (isChecked) {
                    findViewById<EditText>(R.id.et_export_collection_name).visibility = View.VISIBLE
                } else {
                    findViewById<EditText>(R.id.et_export_collection_name).visibility = View.GONE
                }
            } else {
                findViewById<EditText>(R.id.et_export_collection_name).visibility = View.GONE
                if (exportType.equals("import", true)) {
                    findViewById<LinearLayout>(R.id.ll_exported_collections).visibility = View.VISIBLE
                    setupExportedAppsList()
                }
            }
        } else {
            findViewById<EditText>(R.id.et_export_collection_name).visibility = View.GONE
        }
    }

    private fun onLocalStorageCheckChanged(importExportFilesActivity: ImportExportFilesActivity, v: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            findViewById<LinearLayout>(R.id.ll_file_selection).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.ll_file_selection).visibility = View.GONE
        }
    }

    /**
     * Rebinds a fresh adapter to the current list. The collections section stays visible only when
     * cloud is checked and at least one collection exists.
     */
    private fun setupExportedAppsList() {
        exportedAppsListAdapter = ExportedAppsListAdapter(context, exportedAppsList, this)
        findViewById<RecyclerView>(R.id.rv_exported_collections).adapter = exportedAppsListAdapter
        if (findViewById<CheckBox>(R.id.cb_cloud).isChecked) {
            if (!exportedAppsList.isEmpty()) {
                findViewById<LinearLayout>(R.id.ll_exported_collections).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.ll_exported_collections).visibility = View.GONE
            }
        } else {
            findViewById<LinearLayout>(R.id.ll_exported_collections).visibility = View.GONE
        }
    }

    /**
     * Stores the opposite of the state the row reports; a row reporting expanded becomes
     * collapsed. Rebuilding the adapter redraws the whole list.
     */
    override fun onExpandToggled(position: Int, isExpanded: Boolean) {
        exportedAppsList[position].isExpand = !isExpanded
        exportedAppsListAdapter = ExportedAppsListAdapter(context, exportedAppsList, this)
        findViewById<RecyclerView>(R.id.rv_exported_collections).adapter = exportedAppsListAdapter
    }

    /**
     * The confirmation dialog passes the row position and model on, so onDeleteCollectionConfirmed
     * can call deleteCollection.
     */
    override fun onDeleteRequested(position: Int, exportedAppsModel: ExportedAppsModel) {
        Utils.showAlertDialogCallback(context, getString(R.string.are_you_sure_you_want_to_delete_this_collection), getString(R.string.delete)) { dialog, which ->
            onDeleteCollectionConfirmed(exportedAppsModel, this, position, dialog, which)
        }
    }

    private fun onDeleteCollectionConfirmed(collection: ExportedAppsModel, importExportFilesActivity: ImportExportFilesActivity, position: Int, dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // A collection with an empty id is dismissed without any request being sent.
        if (!TextUtils.isEmpty(collection.id)) {
            deleteCollection(collection.id, position)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            // Joins the "GetPath" and "GetFileName" extras with "/". For example,
            // "/sdcard/Download" and "list.xml" give "/sdcard/Download/list.xml", which goes into
            // the path field.
            val filename = data!!.getStringExtra("GetFileName")
            val filepath = data.getStringExtra("GetPath")
            val file = "$filepath/$filename"
            findViewById<EditText>(R.id.et_file_path).setText(file)
        }
    }
}
