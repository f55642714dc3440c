package com.zentelix.deviceowner.activities

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.Button
import android.widget.EditText
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.zentelix.deviceowner.R
import com.zentelix.deviceowner.helpers.DialogLoader
import com.zentelix.deviceowner.helpers.DownloadApkLoader
import com.zentelix.deviceowner.knox.license.QRCodeScannerActivity
import com.zentelix.deviceowner.utils.Constants
import com.zentelix.deviceowner.utils.SessionManager
import com.zentelix.deviceowner.utils.Utils

class LoginActivity : AppCompatActivity() {

    private lateinit var context: Context
    private lateinit var sessionManager: SessionManager
    private lateinit var dialogLoader: DialogLoader
    private lateinit var downloadApkLoader: DownloadApkLoader


    var firstLaunch = false
    private lateinit var qrScanLauncher: ActivityResultLauncher<Intent>

    private lateinit var etLoginId: EditText
    private lateinit var etLoginPassword: EditText
    private lateinit var btnSubmit: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        context = this
        sessionManager = SessionManager.getInstance(this)
        dialogLoader = DialogLoader(context)
        downloadApkLoader = DownloadApkLoader(context)

        // Registered before any early return, so the unregister in onDestroy always has a matching
        // registration, even when "exitApp" finishes the activity.
        registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))

        if (intent != null && intent.extras != null) {
            // Both flags read as false when the key is absent.
            firstLaunch = intent.extras!!.getBoolean("is_first_launch")
            if (intent.extras!!.getBoolean("exitApp")) {
                finish()
                return
            } else {
                if (firstLaunch) {
                    if (sessionManager.getBoolean("forceUpdate")) {
                        Utils.showForceUpdatePopup(context) { dialog: DialogInterface?, _: Int ->
                            val whitelistedApps = listOf(
                                "com.zentelix.deviceowner",
                                "com.android.launcher3.debug",
                                "com.android.settings"
                            )
                            // The list is never empty, so getOrElse always yields its first entry,
                            // this app's own package.
                            val launchIntent: Intent? = packageManager.getLaunchIntentForPackage(
                                whitelistedApps.getOrElse(0) { "com.zentelix.deviceowner" }
                            )
                            // With no launch intent, nothing is started and the activity stays
                            // open.
                            if (launchIntent != null) {
                                startActivity(launchIntent)
                                finish()
                            }
                        }
                    } else if (sessionManager.getBoolean("appUpdate")) {
                        // Starts the download; its completion reaches downloadReceiver, which then
                        // opens the file.
                        Utils.showAppUpdateDialog(this) { dialog: DialogInterface?, _: Int ->
                            downloadApkLoader.downloadApk(Utils.downloadApkUrl, context)
                            Utils.showFileDownloadGuide(context)
                            dialog?.dismiss()
                        }
                    }
                }
            }
        }
        Log.e(
            "LoginActivity", "onCreate: Serial Number IS : " +
                    sessionManager.getString("serial_number")
        )
        Constants.serviceUrl = Utils.getServiceUrl()

        initViews()
        setClickListeners()

        applyDarkMode()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(downloadReceiver)
    }

    private fun applyDarkMode() {
        Log.e(
            "Splash", "setDarkMode: " +
                    sessionManager.getString("enable_dark_mode")
        )
        // A missing or empty preference falls back to the system setting. Any non-empty value
        // other than "NO" forces night mode.
        if (!TextUtils.isEmpty(sessionManager.getString("enable_dark_mode"))) {
            if (sessionManager.getString("enable_dark_mode") == "NO") {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else {
            // Only the night bits of uiMode are compared. An undefined value falls through to
            // following the system.
            when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                Configuration.UI_MODE_NIGHT_YES -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                else -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                }
            }
        }
    }

    private val downloadReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Check if it's really a download completion
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            // getLongExtra returns -1 when the extra is absent. Any other id opens the file,
            // because the id is not compared with a particular download.
            if (id != -1L) {
                openDownloadedFile()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only results for request code 1234 are handled. The scanner opens only if camera and
        // storage permissions now pass the check.
        if (requestCode == 1234) {
            if (Utils.checkCameraAndStoragePermissions(this)) {
                qrScanLauncher.launch(
                    Intent(
                        this@LoginActivity, QRCodeScannerActivity::class.java
                    )
                )
            }
        }
    }

}
