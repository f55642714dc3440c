package com.zentelix.deviceowner.activities

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.zentelix.deviceowner.R
import com.zentelix.deviceowner.helpers.DialogLoader
import com.zentelix.deviceowner.helpers.DownloadApkLoader
import com.zentelix.deviceowner.knox.license.QRCodeScannerActivity
import com.zentelix.deviceowner.models.ProfileListModel
import com.zentelix.deviceowner.utils.Constants
import com.zentelix.deviceowner.utils.SessionManager
import com.zentelix.deviceowner.utils.Utils
import java.io.File
import java.util.ArrayList
import org.json.JSONObject
import unnamed.BloatwareAppsDialog

class LoginActivity : AppCompatActivity() {
    private lateinit var context: Context

    private var confirmDialog: BloatwareAppsDialog? = null

    private var dialog: BloatwareAppsDialog? = null

    private var errorDialog: BloatwareAppsDialog? = null

    private lateinit var etDeviceName: EditText

    private lateinit var etUserName: EditText

    private lateinit var dialogLoader: DialogLoader

    private lateinit var downloadApkLoader: DownloadApkLoader

    private lateinit var sessionManager: SessionManager

    private val viewCache = mutableMapOf<Int, View>()

    // Looks a view up once and keeps it in the cache
    private fun <T : View> findCachedViewById(id: Int): T {
        return viewCache[id] as? T ?: super.findViewById<T>(id).also { viewCache[id] = it }
    }

    private var emailAddress: String = ""

    private var passwordText: String = ""

    private var deviceName: String = ""

    companion object {
        private const val DEFAULT_SHARED_APP_URL = "https://device-portal.example/PDC.apk"
    }

    // Whether the password is currently shown in plain text
    private var isPasswordShown = false

    private var selectedProfile: ProfileListModel? = null

    private lateinit var emailLayout: LinearLayout

    private lateinit var failedEmailLayout: LinearLayout

    private lateinit var forgotPasswordLayout: LinearLayout

    private var filteredProfiles = ArrayList<ProfileListModel>()
    private var allProfiles = ArrayList<ProfileListModel>()

    private var firstLaunch = false

    private val downloadReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                context: Context?,
                intent: Intent?,
            ) {
                Log.e("LoginActivity", "onReceive: onFileDownloadComplete")
                val downloadApkLoader = this@LoginActivity.downloadApkLoader
                downloadApkLoader.hideDialog()
                if (intent != null) {
                    val query: DownloadManager.Query = DownloadManager.Query()
                    query.setFilterById(
                        intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L),
                    )
                    val downloadManager: DownloadManager =
                        context!!.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    val cursor: Cursor = downloadManager.query(query)
                    if (!cursor.moveToFirst() ||
                        cursor.count <= 0 ||
                        cursor.getInt(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS),
                        ) != DownloadManager.STATUS_SUCCESSFUL
                    ) {
                        return
                    }
                    val uriString: String? =
                        cursor.getString(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI),
                        )
                    Log.e("ChatActivity", "onReceive: URI : $uriString")
                    val columnIndexOrThrow: String? =
                        cursor.getString(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI),
                        )
                    if (columnIndexOrThrow != null) {
                        val path: String = File(Uri.parse(columnIndexOrThrow).path!!).absolutePath
                        if (path.contains(".apk", true) ||
                            path.endsWith(".apk", true)
                        ) {
                            Utils.installAPK(context, path)
                        }
                    }
                }
            }
        }

    private val qrScanLauncher =
        registerForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            Log.e("LoginActivity", ":qrScanActivityLauncher")
            // Scan the Result
            if (result != null && result.data != null) {
                Log.e("LoginActivity", ":qrScanActivityLauncher : Result and Data NOT NULL")
                val data = result.data
                if (data!!.getStringExtra("qr_code_data") != null) {
                    Log.e(
                        "LoginActivity",
                        "QR code scanned data : " + data.getStringExtra("qr_code_data"),
                    )
                    val result = data.getStringExtra("qr_code_data").toString()
                    // Parse the JSON from QR code
                    if (!TextUtils.isEmpty(result)) {
                        if (result.startsWith("{") &&
                            result.endsWith("}")
                        ) {
                            val jsonObject = JSONObject(result)
                            var email = ""
                            var iv = ""
                            var encryptedData = ""
                            if (Utils.contains(jsonObject, "apiUrl")) {
                                val baseUrl = jsonObject.getString("apiUrl")
                                sessionManager.setString("scanBaseUrl", baseUrl)
                                Constants.serviceUrl = Utils.getServiceUrl()
                            }
                            if (Utils.contains(jsonObject, "email")) {
                                email = jsonObject.getString("email")
                            }
                            if (Utils.contains(jsonObject, "iv")) {
                                iv = jsonObject.getString("iv")
                            }
                            Log.e(
                                "LoginActivity",
                                "API Base URL : " + sessionManager.getString("scanBaseUrl"),
                            )
                            if (Utils.contains(jsonObject, "encryptedData")) {
                                encryptedData = jsonObject.getString("encryptedData")
                            }
                            if (!TextUtils.isEmpty(email) &&
                                !TextUtils.isEmpty(iv) &&
                                !TextUtils.isEmpty(encryptedData)
                            ) {
                                findCachedViewById<EditText>(R.id.et_user_name).setText(email)
                                performLogin(iv, encryptedData)
                            }
                        }
                    }
                }
            } else {
                Log.e("LoginActivity", ":qrScanActivityLauncher : Result and Data NULL")
            }
        }

    private val fcMtoken: Unit
        get() {
            FirebaseMessaging
                .getInstance()
                .token
                .addOnCompleteListener(
                    OnCompleteListener { task: Task<String> ->
                        if (!task.isSuccessful) {
                            Log.e(
                                "LoginActivity",
                                "Fetching FCM registration token failed",
                                task.exception,
                            )
                            return@OnCompleteListener
                        } // Get new FCM registration token
                        val token = task.result
                        sessionManager.setString("firebase_token", token)
                    },
                )
        }

    private fun onPaymentDialogClick(clickedView: View) {
        confirmDialog!!.dismiss()
        startActivity(Intent(context, PaymentWebViewActivity::class.java))
    }

    fun openPaymentWebView(clickedView: View) {
        startActivity(Intent(context, PaymentWebViewActivity::class.java))
    }

    private fun onLoginClick(clickedView: View) {
        if (findCachedViewById<EditText>(R.id.et_user_name).text.toString().trim().isEmpty()) {
            Utils.showToast(context, getString(R.string.enter_username_error))
        } else if (findCachedViewById<EditText>(R.id.et_password).text.toString().trim().isEmpty()) {
            Utils.showToast(context, getString(R.string.enter_password_error))
        } else {
            findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
            findCachedViewById<Button>(R.id.btn_login).visibility = View.GONE
            Utils.writeLogToFile(
                context,
                "LoginActivity : Serial Number : " + sessionManager.getString("device_serial_number"),
            )
            sessionManager.setString("scanBaseUrl", "https://app.device-portal.example:3000/")
            performLogin("", "")
        }
    }

    private fun onPasswordEditorAction(
        textView: TextView?,
        actionId: Int,
        event: KeyEvent?,
    ): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (findCachedViewById<EditText>(R.id.et_user_name).text.toString().trim().isEmpty()) {
                Utils.showToast(context, getString(R.string.enter_username_error))
            } else if (findCachedViewById<EditText>(R.id.et_password).text.toString().trim().isEmpty()) {
                Utils.showToast(context, getString(R.string.enter_password_error))
            } else {
                findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
                findCachedViewById<Button>(R.id.btn_login).visibility = View.GONE
                sessionManager.setString("scanBaseUrl", "https://app.device-portal.example:3000/")
                performLogin("", "")
            }
        }
        return false
    }

    private fun onScanQrClick(clickedView: View) {
        if (Utils.checkCameraAndStoragePermissions(this)) {
            qrScanLauncher.launch(Intent(this, QRCodeScannerActivity::class.java))
        } else if (Utils.isTiramisu()) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf("android.permission.CAMERA", "android.permission.READ_MEDIA_IMAGES"),
                1234,
            )
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    "android.permission.CAMERA",
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                ),
                1234,
            )
        }
    }

    private fun onOwnerAppMethodClick(clickedView: View) {
        sessionManager.setBoolean("use_owner_app_method", true)
        val intent = Intent(context, OwnerWelcomeActivity::class.java)
        intent.putExtra("is_first_launch", firstLaunch)
        startActivity(intent)
    }

    private fun setupPasswordToggle() {
        findCachedViewById<ImageView>(R.id.iv_hide_visible_pw).setOnClickListener {
            Log.e("LoginActivity", "initViewsClickListener: isPasswordShown : " + isPasswordShown)
            if (isPasswordShown) {
                findCachedViewById<EditText>(R.id.et_password).transformationMethod = PasswordTransformationMethod.getInstance()
                val img: ImageView = findCachedViewById<ImageView>(R.id.iv_hide_visible_pw)
                img.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_hide_password))
                isPasswordShown = false
            } else {
                findCachedViewById<EditText>(R.id.et_password).transformationMethod = HideReturnsTransformationMethod.getInstance()
                val img: ImageView = findCachedViewById<ImageView>(R.id.iv_hide_visible_pw)
                img.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_password_eye))
                isPasswordShown = true
            }

// Move cursor at the end
            findCachedViewById<EditText>(R.id.et_password).setSelection(findCachedViewById<EditText>(R.id.et_password).length())
        }
    }

    private fun onDownloadDialogClick(
        dialogInterface: DialogInterface,
        which: Int,
    ) {
        dialogInterface.dismiss()
        downloadApkLoader.showDialog()
        if (!TextUtils.isEmpty(sessionManager.getString("app_download_link"))) {
            Utils.downloadFile(context, sessionManager.getString("app_download_link"))
        } else {
            Utils.downloadFile(context, DEFAULT_SHARED_APP_URL)
        }
    }

    private fun onInstallDialogClick(
        dialogInterface: DialogInterface,
        which: Int,
    ) {
        dialogInterface.dismiss()
        downloadApkLoader.showDialog()
        if (!TextUtils.isEmpty(sessionManager.getString("app_download_link"))) {
            Utils.downloadFile(context, sessionManager.getString("app_download_link"))
        } else {
            Utils.downloadFile(context, DEFAULT_SHARED_APP_URL)
        }
    }

    private fun initViewsClickListener() {
        // Forgot-password submit button
        val submitBtn: Button = forgotPasswordLayout.findViewById<Button>(R.id.btn_submit)
        submitBtn.setOnClickListener {
            val etForgotEmail =
                emailLayout.findViewById<EditText>(R.id.et_forgot_password_email)
            val email: String = etForgotEmail.getText().toString().trim()
            if (email.isEmpty()) {
                etForgotEmail.error = resources.getString(R.string.email_valid)
                etForgotEmail.isFocusable = true
                etForgotEmail.requestFocus()
            } else if (!android.util.Patterns.EMAIL_ADDRESS
                    .matcher(email)
                    .matches()
            ) {
                etForgotEmail.error = resources.getString(R.string.email_valid_required)
                etForgotEmail.isFocusable = true
                etForgotEmail.requestFocus()
            } else {
                val tvEmailSent: TextView? = emailLayout.findViewById<TextView>(R.id.email_sent)
                tvEmailSent!!.text =
                    resources.getString(
                        R.string.success_email_sent_message, etForgotEmail.getText().toString().trim()
                    )
                dialogLoader.showDialog()
                requestPasswordReset(etForgotEmail)
            }
        }
    }
}
