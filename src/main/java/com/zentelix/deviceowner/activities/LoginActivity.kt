/*
 * Runs the sign-in screen of a device management app. It takes an email and password, or a scanned
 * QR code carrying iv and encryptedData, and posts them through performLogin, whose callbacks copy
 * tokens, user fields, device counts and profile lists into SessionManager. A reply with a
 * deviceProfile goes straight to completeLogin; otherwise the stored counts choose between
 * showPurchasedProfiles, which opens the profile selection dialog, and a direct registerDevice
 * with the model name. Picks and typed names in that dialog set oldSerialNumber, selectedProfileId
 * and deviceName, which registerDevice reads to either log in locally or register the device on
 * the server. completeLogin and navigateToNextScreen then pick the next screen from the
 * manufacturer check, the owner-app flag, the license and the admin state. onCreate must set
 * context, sessionManager and both loaders before any listener or callback runs, since every path
 * reads those lateinit fields.
 */
package com.zentelix.deviceowner.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.util.Patterns
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.zentelix.deviceowner.PDCApp
import com.zentelix.deviceowner.R
import com.zentelix.deviceowner.helpers.APIManager
import com.zentelix.deviceowner.helpers.DialogLoader
import com.zentelix.deviceowner.helpers.DownloadApkLoader
import com.zentelix.deviceowner.helpers.NetConnectivity
import com.zentelix.deviceowner.knox.startup.LicenseActivity
import com.zentelix.deviceowner.knox.license.QRCodeScannerActivity
import com.zentelix.deviceowner.knox.startup.GetAdminActivity
import com.zentelix.deviceowner.models.ProfileListModel
import com.zentelix.deviceowner.receivers.AdminReceiver
import com.zentelix.deviceowner.utils.Constants
import com.zentelix.deviceowner.utils.Keys
import com.zentelix.deviceowner.utils.SessionManager
import com.zentelix.deviceowner.utils.Utils
import java.io.File
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import unnamed.ApiClient
import unnamed.ApiService
import unnamed.AppExclusionHelper
import unnamed.DeviceInfo
import unnamed.LicenseManager
import unnamed.ProfileListAdapter
import unnamed.TransferLicenseClickListener

/**
 * All state for one login attempt lives on this instance and in SessionManager. The companion
 * functions take the activity as a parameter and reach its private fields through it, so they work
 * only with a live LoginActivity whose lateinit fields are already set by onCreate.
 */
class LoginActivity : AppCompatActivity() {
    /**
     * Assigned to this at the start of onCreate and used as the Context for toasts, dialogs,
     * intents and loaders, including inside network callbacks that run long after onCreate has
     * returned.
     */
    private lateinit var context: Context

    /**
     * Nullable because it exists only after showProfileSelectionDialog has run.
     */
    private var dialog: AppCompatDialog? = null

    /**
     * Holds the confirm dialog built by showTwoButtonDialog. Each call replaces it, and the
     * profile handlers in showProfileSelectionDialog dismiss whichever instance it holds when they
     * run. getLicenseDialog returns it, so it is null until the first confirm dialog is made.
     */
    private var errorDialog: AppCompatDialog? = null

    private lateinit var etDeviceName: EditText

    private lateinit var etUserName: EditText

    /**
     * One loader shared by several flows: it is shown before add-device, profile-pick and
     * forgot-password requests and hidden in their callbacks and at the end of the login
     * callbacks, so a flow that starts while another is running shares the same spinner.
     */
    private lateinit var dialogLoader: DialogLoader

    /**
     * Shown when an update download starts in onCreate and hidden by downloadReceiver as soon as
     * any download-complete broadcast arrives, whatever the download's outcome.
     */
    private lateinit var downloadApkLoader: DownloadApkLoader

    /**
     * The one store shared by login, registration, navigation and the dialogs. Keys are plain
     * strings repeated across many methods, so a key spelled differently in one place reads or
     * writes a separate value and the other methods never see it.
     */
    private lateinit var sessionManager: SessionManager

    /**
     * Keyed by view id and shared by findCachedViewById and findViewCached. Nothing removes
     * entries, so each cached view stays referenced for the life of the activity and is valid only
     * for the single layout set in onCreate.
     */
    private val viewCache = mutableMapOf<Int, View>()

    // Looks a view up once and keeps it in the cache
    private fun <T : View> findCachedViewById(id: Int): T {
        // On a hit the stored view is cast to the requested type and returned; on a miss the
        // activity lookup runs once and its result is stored under the id. For example, the first
        // call for progress_bar searches the layout, and every later call for that id returns the
        // stored view without searching.
        return viewCache[id] as? T ?: super.findViewById<T>(id).also { viewCache[id] = it }
    }

    /**
     * Holds the name of the profile picked in the selection dialog and is reset to "" when a
     * device is added by name. registerDevice compares it case-sensitively with
     * DeviceInfo.getSerialNumber() to choose local login, and sends it as oldSerialNumber when it
     * is non-empty.
     */
    private var oldSerialNumber: String = ""

    /**
     * Set only after a profile pick passes the username check, and reset to "" by both add-device
     * handlers. Together with oldSerialNumber it gates both the local login branch and the profile
     * settings step in registerDevice.
     */
    private var selectedProfileId: String = ""

    /**
     * Written by the add-device handlers from the trimmed name field and by profile picks from
     * profile_name, then passed to registerDevice, which saves it as "deviceName" once the login
     * or registration succeeds.
     */
    private var deviceName: String = ""

    // Whether the password is currently shown in plain text
    private var isPasswordShown = false

    /**
     * Assigned only on a profile pick that passes validation. Adding a device by name never
     * assigns it, which is why registerDevice checks isInitialized before every read.
     */
    private lateinit var selectedProfile: ProfileListModel

    /**
     * Assigned in showForgotPasswordDialog and hidden by the forgot-password response handler, so
     * that request must be sent only from a dialog built by that method; otherwise the lateinit
     * read throws.
     */
    private lateinit var forgotPasswordLayout: LinearLayout

    /**
     * Filled from "userProfiles" in the login reply. The reply handler may swap in a new list
     * object, and showPurchasedProfiles assigns this list to profilesList, so both names refer to
     * the same object until the next swap.
     */
    private var filteredProfiles = ArrayList<ProfileListModel>()
    /**
     * Filled from "nonSubscriptionUserProfiles". It is cleared in place and never reassigned, so
     * after showPurchasedProfiles nonSubsProfilesList is always this same object and is emptied by
     * the next login attempt as well.
     */
    private var allProfiles = ArrayList<ProfileListModel>()

    /**
     * Read from the launch intent in onCreate and false when the extra is missing. It gates the
     * update prompts and is passed on unchanged to OwnerWelcomeActivity as "is_first_launch".
     */
    private var firstLaunch = false

    /**
     * Registered in onCreate for ACTION_DOWNLOAD_COMPLETE and unregistered in onDestroy. It reacts
     * to every completed-download broadcast it receives, not only to downloads this screen
     * started, and hands the file to the installer only when the download succeeded and its path
     * looks like an APK.
     */
    private val downloadReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                context: Context?,
                intent: Intent?,
            ) {
                Log.e("LoginActivity", "onReceive: onFileDownloadComplete")
                // The loader is hidden before any check, so it closes even when the download
                // failed or the intent is null.
                downloadApkLoader.hideDialog()
                if (intent != null) {
                    // The query is narrowed to the id carried by the broadcast; when that extra is
                    // absent the id falls back to 0L and the query is made for that id.
                    val query: DownloadManager.Query = DownloadManager.Query()
                    query.setFilterById(
                        intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L),
                    )
                    // The DownloadManager comes from the receiver's own context parameter; the
                    // assertion throws if the broadcast arrives with a null context.
                    val downloadManager: DownloadManager =
                        context!!.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    val cursor: Cursor = downloadManager.query(query)
                    // Short-circuit order matters here: the status column is read only after
                    // moveToFirst has found a row. A failed, paused or unknown download closes the
                    // cursor and returns with no message to the user.
                    if (!cursor.moveToFirst() ||
                        cursor.count <= 0 ||
                        cursor.getInt(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS),
                        ) != DownloadManager.STATUS_SUCCESSFUL
                    ) {
                        cursor.close()
                        return
                    }
                    // The remote URI is read only for the log line below; only the local URI
                    // decides what happens next.
                    val uriString: String? =
                        cursor.getString(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI),
                        )
                    Log.e("ChatActivity", "onReceive: URI : $uriString")
                    val localUri: String? =
                        cursor.getString(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI),
                        )
                    // Both strings are copied out before close, because a Cursor cannot be read
                    // after it is closed.
                    cursor.close()
                    if (localUri != null) {
                        // The file URI is reduced to its path and then made absolute; the non-null
                        // assertion throws if the parsed URI has no path part.
                        val path: String = File(Uri.parse(localUri).path!!).absolutePath
                        // Matching is case-insensitive and accepts ".apk" anywhere in the path, so
                        // both /d/App.APK and /d/app.apk.1 reach Utils.installAPK, while
                        // /d/app.zip is ignored with the cursor already closed.
                        if (path.contains(".apk", true) ||
                            path.endsWith(".apk", true)
                        ) {
                            Utils.installAPK(context, path)
                        }
                    }
                }
            }
        }

    /**
     * Registered as a field initializer because an activity result launcher must be registered
     * before the activity reaches the started state. It is launched from onScanQrClick and from
     * onRequestPermissionsResult, and both routes deliver the scanner's result to this callback.
     */
    private val qrScanLauncher =
        registerForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            Log.e("LoginActivity", ":qrScanActivityLauncher")
            // Scan the Result
            if (result != null && result.data != null) {
                Log.e("LoginActivity", ":qrScanActivityLauncher : Result and Data NOT NULL")
                val data = result.data
                // result.data was checked just above, so the assertion cannot fail here; a result
                // with no "qr_code_data" extra ends the callback without any message.
                if (data!!.getStringExtra("qr_code_data") != null) {
                    Log.e(
                        "LoginActivity",
                        "QR code scanned data : " + data.getStringExtra("qr_code_data"),
                    )
                    // The null check above means toString() returns the scanned text itself rather
                    // than the four letters of "null".
                    val qrCodeData = data.getStringExtra("qr_code_data").toString()
                    // Parse the JSON from QR code
                    if (!TextUtils.isEmpty(qrCodeData)) {
                        // Anything not wrapped in braces, such as a plain word or a web address,
                        // is ignored silently and the screen stays as it was.
                        if (qrCodeData.startsWith("{") &&
                            qrCodeData.endsWith("}")
                        ) {
                            // Text in braces that is not JSON is ignored like any other text
                            val jsonObject = try {
                                JSONObject(qrCodeData)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                // This returns from the result callback only; the activity stays
                                // as it was and the user sees no message.
                                return@registerForActivityResult
                            }
                            var email = ""
                            var iv = ""
                            var encryptedData = ""
                            // When the code carries apiUrl, it is saved as scanBaseUrl and
                            // Constants.serviceUrl is recomputed straight away, before the other
                            // keys are checked, so the stored base URL changes even if the login
                            // below never starts.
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
                            // Logs the stored scanBaseUrl after the optional apiUrl write, so it
                            // shows the earlier value when the code had no apiUrl.
                            Log.e(
                                "LoginActivity",
                                "API Base URL : " + sessionManager.getString("scanBaseUrl"),
                            )
                            if (Utils.contains(jsonObject, "encryptedData")) {
                                encryptedData = jsonObject.getString("encryptedData")
                            }
                            // All three values must be non-empty for a login to start. For
                            // example, a code with email and iv but no encryptedData only updates
                            // the base URL, and only when apiUrl was present.
                            if (!TextUtils.isEmpty(email) &&
                                !TextUtils.isEmpty(iv) &&
                                !TextUtils.isEmpty(encryptedData)
                            ) {
                                // performLogin reads the email from this field rather than from a
                                // parameter, so it must be filled first; the password field is
                                // sent with whatever it currently holds, which may be empty.
                                findCachedViewById<EditText>(R.id.et_user_name).setText(email)
                                // With both values non-empty, performLogin keeps the scanned
                                // scanBaseUrl, adds iv and encryptedData to the request body and
                                // generates serial_number if none is stored yet.
                                performLogin(iv, encryptedData)
                            }
                        }
                    }
                }
            } else {
                Log.e("LoginActivity", ":qrScanActivityLauncher : Result and Data NULL")
            }
        }

    /**
     * Asynchronous: the listener runs only once the token task completes. performLogin and
     * registerDevice refuse to send without a stored token, so a login tried before this completes
     * gets the token error dialog instead of a request.
     */
    private fun fetchFcmToken() {
        FirebaseMessaging
            .getInstance()
            .token
            .addOnCompleteListener(
                OnCompleteListener { task: Task<String> ->
                    if (!task.isSuccessful) {
                        // On failure nothing is written, so a token saved by an earlier run stays
                        // in use for later requests.
                        Log.e(
                            "LoginActivity",
                            "Fetching FCM registration token failed",
                            task.exception,
                        )
                        return@OnCompleteListener
                    } // Get new FCM registration token
                    val token = task.result
                    // Stored under firebase_token; both request builders read it from here and
                    // send it as fcmToken.
                    sessionManager.setString("firebase_token", token)
                },
            )
    }

    /**
     * Bound to the purchase button inside the forgot-password dialog, so alertDialogForgotPwd is
     * already assigned when it runs. The dialog is dismissed before the payment screen opens, and
     * this activity stays underneath in the back stack.
     */
    private fun onPaymentDialogClick(clickedView: View) {
        alertDialogForgotPwd!!.dismiss()
        startActivity(Intent(context, PaymentWebViewActivity::class.java))
    }

    /**
     * Bound to tv_purchase in setClickListeners; unlike the dialog variant above it has no dialog
     * to close before opening the payment screen.
     */
    fun openPaymentWebView(clickedView: View) {
        startActivity(Intent(context, PaymentWebViewActivity::class.java))
    }

    /**
     * Both fields are trimmed before the check, so a username of only spaces counts as empty. The
     * username is checked first, so at most one toast appears per click and the password is
     * checked only when a username exists.
     */
    private fun onLoginClick(clickedView: View) {
        if (findCachedViewById<EditText>(R.id.et_user_name).text.toString().trim().isEmpty()) {
            Utils.showToast(context, getString(R.string.enter_username_error))
        } else if (findCachedViewById<EditText>(R.id.et_password).text.toString().trim().isEmpty()) {
            Utils.showToast(context, getString(R.string.enter_password_error))
        } else {
            // The button is hidden so it cannot be pressed twice; performLogin's callbacks or its
            // offline branch make it visible again.
            findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
            findCachedViewById<Button>(R.id.btn_login).visibility = View.GONE
            // The stored device serial is written to the log file before each button login, so the
            // file records which serial each attempt started with.
            Utils.writeLogToFile(
                context,
                "LoginActivity : Serial Number : " + sessionManager.getString("device_serial_number"),
            )
            sessionManager.setString("scanBaseUrl", "https://app.device-portal.example:3000/")
            // Empty iv and encryptedData select the plain email and password login in
            // performLogin.
            performLogin("", "")
        }
    }

    /**
     * Handles the keyboard action on et_password with the same checks and steps as the login
     * button; only IME_ACTION_DONE triggers them, and every other action falls straight through to
     * the return.
     */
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
        // Returning false leaves the event unconsumed, so the keyboard's default handling for the
        // action still runs after the login has started.
        return false
    }

    /**
     * With permissions already granted the scanner opens at once; otherwise permissions are
     * requested with code 1234, and onRequestPermissionsResult opens the scanner once the same
     * check passes.
     */
    private fun onScanQrClick(clickedView: View) {
        if (Utils.checkCameraAndStoragePermissions(this)) {
            qrScanLauncher.launch(Intent(this, QRCodeScannerActivity::class.java))
        } else if (Utils.isTiramisu()) {
            // When Utils.isTiramisu() is true, READ_MEDIA_IMAGES is requested with the camera in
            // place of the two storage permissions used in the branch below.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES),
                1234,
            )
        } else {
            // On the other API levels the camera plus both read and write storage permissions are
            // requested in one prompt with the same request code.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                ),
                1234,
            )
        }
    }

    /**
     * Sets use_owner_app_method, which navigateToNextScreen reads on later logins to choose the
     * owner-app route. This activity is not finished, so Back from the welcome screen returns
     * here.
     */
    private fun onOwnerAppMethodClick(clickedView: View) {
        sessionManager.setBoolean("use_owner_app_method", true)
        val intent = Intent(context, OwnerWelcomeActivity::class.java)
        intent.putExtra("is_first_launch", firstLaunch)
        startActivity(intent)
    }

    /**
     * Binds the eye icon once; isPasswordShown tracks the current mode, and each tap flips both
     * the field's transformation and the icon together so they never disagree.
     */
    private fun setupPasswordToggle() {
        findCachedViewById<ImageView>(R.id.iv_hide_visible_pw).setOnClickListener {
            Log.e("LoginActivity", "initViewsClickListener: isPasswordShown : " + isPasswordShown)
            if (isPasswordShown) {
                // PasswordTransformationMethod masks the characters again and the closed-eye icon
                // is shown.
                findCachedViewById<EditText>(R.id.et_password).transformationMethod = PasswordTransformationMethod.getInstance()
                findCachedViewById<ImageView>(R.id.iv_hide_visible_pw).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_hide_password))
                isPasswordShown = false
            } else {
                // HideReturnsTransformationMethod shows the characters as typed, with the open-eye
                // icon.
                findCachedViewById<EditText>(R.id.et_password).transformationMethod = HideReturnsTransformationMethod.getInstance()
                findCachedViewById<ImageView>(R.id.iv_hide_visible_pw).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_password_eye))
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

    // Forgot-password submit button (btn_send_email): checks the email, then sends the request
    private fun onForgotPasswordClick(etForgotEmail: EditText, tvEmailSent: TextView?, clickedView: View) {
        val email: String = etForgotEmail.getText().toString().trim()
        if (email.isEmpty()) {
            // The error appears inline on the field and focus moves there; no request is sent.
            etForgotEmail.error = resources.getString(R.string.email_valid)
            etForgotEmail.isFocusable = true
            etForgotEmail.requestFocus()
        } else if (!android.util.Patterns.EMAIL_ADDRESS
                .matcher(email)
                .matches()
        ) {
            // A malformed address such as "a@b" fails Patterns.EMAIL_ADDRESS and gets the
            // email_valid_required error instead, again without a request.
            etForgotEmail.error = resources.getString(R.string.email_valid_required)
            etForgotEmail.isFocusable = true
            etForgotEmail.requestFocus()
        } else {
            // The success text is filled in before the request and becomes visible only if the
            // reply succeeds. The assertion needs tv_detail_success_message in the popup layout.
            tvEmailSent!!.text =
                resources.getString(
                    R.string.success_email_sent_message, etForgotEmail.getText().toString().trim()
                )
            // The loader is hidden in both network callbacks of sendForgotPasswordEmail.
            dialogLoader.showDialog()
            sendForgotPasswordEmail(etForgotEmail)
        }
    }
    /**
     * Rebuilt on every showForgotPasswordDialog call; the close icon and purchase handlers dismiss
     * through it with an assertion, so it must be assigned before either runs.
     */
    var alertDialogForgotPwd: AppCompatDialog? = null

    /**
     * Rebound on each showProfileSelectionDialog call to the new dialog's fields; the companion
     * add-device handlers read them, so those handlers must run only after that dialog exists.
     */
    lateinit var etSubsDeviceName: EditText
    lateinit var etNonSubsDeviceName: EditText

    /**
     * Assigned in showForgotPasswordDialog and switched by sendForgotPasswordEmail: after a reply
     * the form is hidden and one of these two panels is shown.
     */
    lateinit var llSuccessEmail: LinearLayout
    lateinit var llFailedEmail: LinearLayout

    /**
     * Show forgot password dialog.
     */
    fun showForgotPasswordDialog() {
        // Any exception here, including a missing view that fails a !!, is only printed. The
        // dialog is then not shown.
        try {
            // A fresh dialog and view set is made on every call; the field then points at the
            // newest dialog only.
            alertDialogForgotPwd = AppCompatDialog(context)
            alertDialogForgotPwd!!.setContentView(R.layout.item_forgot_password_popup)
            // The dialog cannot be cancelled, so the close icon handler is the only dismiss path
            // set up here.
            alertDialogForgotPwd!!.setCancelable(false)

            // The assertions make a missing view throw, which the catch at the end turns into a
            // printed stack trace with no dialog shown.
            val edEmail: EditText = alertDialogForgotPwd!!.findViewById<EditText>(R.id.ed_email)!!
            val btnSendEmail = alertDialogForgotPwd!!.findViewById<Button>(R.id.btn_send_email)
            val ivClose: ImageView = alertDialogForgotPwd!!.findViewById<ImageView>(R.id.iv_close_forgot_pw)!!

            // These are stored in fields, not locals, so code outside this method can switch
            // between the form, success and failure panels.
            forgotPasswordLayout = alertDialogForgotPwd!!.findViewById<LinearLayout>(R.id.ll_forgot_password)!!
            llSuccessEmail = alertDialogForgotPwd!!.findViewById<LinearLayout>(R.id.ll_success_message)!!
            val tvSuccessMessage = alertDialogForgotPwd!!.findViewById<TextView>(R.id.tv_detail_success_message)

            llFailedEmail = alertDialogForgotPwd!!.findViewById<LinearLayout>(R.id.ll_failed_message)!!
            val tvSupportEmailForgetPw = alertDialogForgotPwd!!.findViewById<TextView>(R.id.tv_support_email_forget_pw)

            val btnPurchaseApp = alertDialogForgotPwd!!.findViewById<Button>(R.id.btn_purchase_app)

            // Both result panels start hidden, so only the form is visible when the dialog opens.
            llSuccessEmail.visibility = View.GONE
            llFailedEmail.visibility = View.GONE

            ivClose.setOnClickListener {
                dismissForgotPasswordDialog(it)
            }
            // The send handler receives the email field and success text view of this dialog
            // instance, not fields, so each dialog uses its own views even if another is built
            // later.
            btnSendEmail!!.setOnClickListener {
                onForgotPasswordClick(edEmail, tvSuccessMessage, it)
            }

            // The purchase button closes this dialog and opens the payment screen through
            // onPaymentDialogClick.
            btnPurchaseApp!!.setOnClickListener {
                onPaymentDialogClick(it)
            }

            val window = alertDialogForgotPwd!!.window
            // The transparent background and full-screen size leave the popup layout in charge of
            // its own look and positioning.
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The window fills the screen in both directions, and the layout centres its own
            // content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            window.setGravity(Gravity.CENTER)
            // Shown only after every listener is bound, so no tap can reach a button without a
            // handler.
            alertDialogForgotPwd!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object{
        private const val DEFAULT_SHARED_APP_URL = "https://device-portal.example/PDC.apk"
        /**
         * Log tag used by navigateToNextScreen; most other log calls in this class pass the class
         * name literally.
         */
        private const val TAG = "LoginActivity"

        /**
         * Update the visibility of the profile lists based on the purchased devices and the size of the lists.
         * If the user has purchased devices or has devices in the list, the respective list layout will be
         * displayed. If both the subscription and non-subscription list layouts are hidden, the main layout
         * of the subscription/non-subscription devices will be hidden. The transfer license layout is always hidden.
         */
        @JvmStatic
        fun updateProfileListVisibility(
            activity: LoginActivity,
            sizeSubsDeviceList: Int,
            llSubsProfileList: LinearLayout,
            sizeNonSubsDeviceList: Int,
            llNonSubsProfileList: LinearLayout,
            llSubsNonSubsMain: LinearLayout,
            llTransferLicense: LinearLayout,
            rvSubs: View
        ) {
            // A list shows if any one of three sources has something. For example,
            // purchasedDevices = 0 and an empty adapter list, but one entry in filteredProfiles,
            // still shows the subscription list.
            if (activity.sessionManager.getInt("purchasedDevices") > 0
                || sizeSubsDeviceList > 0 || activity.filteredProfiles.isNotEmpty()
            ) {
                llSubsProfileList.visibility = View.VISIBLE
            } else {
                llSubsProfileList.visibility = View.GONE
            }
            // The non-subscription list uses allProfiles rather than filteredProfiles.
            if (activity.sessionManager.getInt("nonSubscriptionPurchasedDevices") > 0
                || sizeNonSubsDeviceList > 0 || activity.allProfiles.isNotEmpty()
            ) {
                llNonSubsProfileList.visibility = View.VISIBLE
            } else {
                llNonSubsProfileList.visibility = View.GONE
            }

            //Hide main layout subs and non-subs
            if (llSubsProfileList.visibility == View.GONE && llNonSubsProfileList.visibility == View.GONE) {
                // For example, a hidden subscription list and a visible non-subscription list
                // leave the main layout visible; only both hidden hide it.
                llSubsNonSubsMain.visibility = View.GONE
            } else {
                llSubsNonSubsMain.visibility = View.VISIBLE
            }
            // The transfer-license layout is hidden on every call, whatever the list sizes are.
            llTransferLicense.visibility = View.GONE
        }

        /**
         * Called from a delayed post in showProfileSelectionDialog. Each scroll view gets fling(0)
         * and then an animated scroll back to the top, so both lists open at their first row.
         */
        @JvmStatic
        fun resetScrollPositions(
            subsNestedScrollView: NestedScrollView, nonSubsNestedScrollView: NestedScrollView
        ) {
            subsNestedScrollView.fling(0)
            subsNestedScrollView.smoothScrollTo(0, 0)

            nonSubsNestedScrollView.fling(0)
            nonSubsNestedScrollView.smoothScrollTo(0, 0)
        }

        /**
         * Handle click event for adding a new subscription device.
         * Checks if a device name is entered, and validates if the entered device name
         * already exists in the subscription profile list. If the device name is valid, the method
         * will prepare for registering the device and proceed to the registration process.
         */
        @JvmStatic
        fun onSubsAddDeviceClick(llSubsEnterDevice: LinearLayout, activity: LoginActivity, view: View) {
            // An empty name is rejected only while the entry row is visible. When the row is
            // hidden, an empty name gets through and deviceName becomes "".
            if(llSubsEnterDevice.visibility == View.VISIBLE) {
                // Reads etSubsDeviceName, which points at the field of the most recently built
                // selection dialog.
                if(TextUtils.isEmpty(activity.etSubsDeviceName.text.toString().trim())) {
                    activity.etSubsDeviceName.error = activity.getString(R.string.please_enter_device_name)
                    // Returning here leaves the loader, deviceName and every session value
                    // unchanged.
                    return
                }
            }

            // Names are compared after trimming both sides, case-sensitively: a stored " Tablet "
            // blocks "Tablet", but "tablet" passes. Profiles with a null or empty name are never
            // counted as duplicates.
            val status = activity.filteredProfiles.isNotEmpty() && activity.filteredProfiles.any {
                // Each candidate's profile_name is trimmed before comparing, while the typed name
                // is trimmed inside the same expression on every iteration.
                it.profile_name != null && !TextUtils.isEmpty(it.profile_name) &&
                        it.profile_name.trim().equals(
                            activity.etSubsDeviceName.text.toString().trim(), ignoreCase = false
                        )
            }
            if (status) {
                // A duplicate name shows a fixed English alert; deviceName, the serial values and
                // the loader are left unchanged, so the user can edit the name and submit again.
                Utils.showAlertDialog(activity.context, "Same device name already exist. Please add different device name. ")
            } else {
                // The loader is shown before the serial bookkeeping and registration start.
                activity.dialogLoader.showDialog()
                // The picked profile's serial and id are reset to "", so nothing from an earlier
                // pick remains on the activity when the device is registered by name.
                activity.deviceName = activity.etSubsDeviceName.text.toString().trim()
                activity.oldSerialNumber = ""
                activity.selectedProfileId = ""
                // The current device serial is copied to old_device_serial_number before
                // serial_number may be cleared below, so the earlier value is still stored
                // afterwards.
                activity.sessionManager.setString("old_device_serial_number", activity.sessionManager.getString("device_serial_number"))
                Log.e("LoginActivity" , "showExistingProfilePopupDialog: Old Serial Number : "+activity.sessionManager.getString("old_device_serial_number")
                        +" : Device Serial Number  : "+activity.sessionManager.getString("device_serial_number")
                        +" :  Serial Number : "+activity.sessionManager.getString("serial_number"))
                // serial_number is cleared only when both values are non-empty and exactly equal
                // (case-sensitive). If either is empty, or they differ, both are left as they are.
                if (!TextUtils.isEmpty(activity.sessionManager.getString("device_serial_number"))){
                    if (!TextUtils.isEmpty(activity.sessionManager.getString("serial_number"))){
                        if (activity.sessionManager.getString("device_serial_number").equals(activity.sessionManager.getString(
                                "serial_number"), ignoreCase = false
                            )){
                            // Clearing serial_number here means the next QR login in performLogin
                            // generates and stores a new one.
                            activity.sessionManager.setString("serial_number", "")
                        }
                    }
                }
                // The type code sent depends on the manufacturer check, and subscription and
                // non-subscription devices use different codes.
                if (!Utils.isDeviceSamsung()) {
                    // registerDevice sees empty oldSerialNumber and selectedProfileId here, so it
                    // always takes the server path and sends old_device_serial_number as
                    // oldSerialNumber.
                    activity.registerDevice(activity.deviceName, "PDOW")
                } else {
                    activity.registerDevice(activity.deviceName, "PD")
                }
            }
        }

        /**
         * Handle click event for adding a new non-subscription device.
         * Checks if a device name is entered, and validates if the entered device name
         * already exists in the non-subscription profile list. If the device name is valid, the method
         * will prepare for registering the device and proceed to the registration process.
         */
        @JvmStatic
        fun onNonSubsAddDeviceClick(llNonSubsEnterDevice: LinearLayout, activity: LoginActivity, view: View) {
            // Same structure as onSubsAddDeviceClick, but driven by the non-subscription entry row
            // and name field of the current dialog.
            if(llNonSubsEnterDevice.visibility == View.VISIBLE) {
                if(TextUtils.isEmpty(activity.etNonSubsDeviceName.text.toString().trim())) {
                    activity.etNonSubsDeviceName.error = activity.getString(R.string.please_enter_device_name)
                    // As in the subscription handler, the early return changes nothing but the
                    // field's error text.
                    return
                }
            }

            // The same case-sensitive, trimmed comparison as for subscription devices, but checked
            // against allProfiles instead of filteredProfiles.
            val status = activity.allProfiles.isNotEmpty() && activity.allProfiles.any {
                it.profile_name != null && !TextUtils.isEmpty(it.profile_name) &&
                        it.profile_name.trim().equals(
                            activity.etNonSubsDeviceName.text.toString().trim(), ignoreCase = false
                        )
            }
            // The same fixed alert appears when a name in allProfiles matches the typed name after
            // trimming.
            if (status) {
                Utils.showAlertDialog(activity.context,  "Same device name already exist. Please add different device name. ")
            } else {
                // The loader is shown before the bookkeeping; registerDevice's response and
                // failure callbacks hide it.
                activity.dialogLoader.showDialog()
                activity.deviceName = activity.etNonSubsDeviceName.text.toString().trim()
                activity.oldSerialNumber = ""
                activity.selectedProfileId = ""
                // registerDevice falls back to this stored value for oldSerialNumber, because
                // oldSerialNumber was reset to "" just above.
                activity.sessionManager.setString("old_device_serial_number", activity.sessionManager.getString("device_serial_number"))
                Log.e("LoginActivity" , "showExistingProfilePopupDialog: Old Serial Number : "+activity.sessionManager.getString("old_device_serial_number")
                        +" : Device Serial Number  : "+activity.sessionManager.getString("device_serial_number")
                        +" : Serial Number : "+activity.sessionManager.getString("serial_number"))
                if (!TextUtils.isEmpty(activity.sessionManager.getString("device_serial_number"))){
                    if (!TextUtils.isEmpty(activity.sessionManager.getString("serial_number"))){
                        if (activity.sessionManager.getString("device_serial_number").equals(activity.sessionManager.getString(
                                "serial_number"), ignoreCase = false
                            )){
                            // A matching serial_number is cleared here too, so a later QR login
                            // generates a fresh one.
                            activity.sessionManager.setString("serial_number", "")
                        }
                    }
                }
                // These non-subscription codes differ from the subscription ones in
                // onSubsAddDeviceClick, even for the same manufacturer.
                if (!Utils.isDeviceSamsung()) {
                    activity.registerDevice(activity.deviceName, "PDOWOT")
                } else {
                    activity.registerDevice(activity.deviceName, "PDOT")
                }
            }
        }

        /**
         * Bound to btnPurchasePlan in the selection dialog, so dialog has already been set by
         * showProfileSelectionDialog whenever this runs from that button.
         */
        @JvmStatic
        fun onPurchaseAppClick(activity: LoginActivity, view: View) {
            // dialog must be set before this handler runs; the !! throws if it is null.
            activity.dialog!!.dismiss()
            activity.startActivity(Intent(activity.context, PaymentWebViewActivity::class.java))
            // The progress bar is hidden and the login button shown again, so the screen is usable
            // on return from the payment screen.
            activity.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            activity.findViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
        }

        /**
         * Displays an alert dialog with information on purchasing additional devices.
         *
         * @param view The clicked view.
         */
        @JvmStatic
        fun onBuyMoreInfoClick(activity: LoginActivity, view: View) {
            // Shows information only; no session value or view changes. The text is a literal in
            // code rather than a string resource, so it reads the same in every locale.
            Utils.showSingleButtonAlertDialog(activity.context,
                activity.getString(R.string.app_name),
                "- You can purchase more devices by click on Buy more. " +
                        "\n- You can select any device from devices list or you can add device." +
                        "\n- You can select one device at a time from subscription or non subscription devices list.")
        }
    }

    /**
     * Reports are stored under the device serial number, so each new report overwrites the
     * previous one for the same device.
     */
    private fun sendErrorReport(err: String) {
        val db = FirebaseDatabase.getInstance()
        val map = db.getReference("errors")
        val hasmap = HashMap<String, Any>()
        hasmap["error_msg"] = err
        // The timestamp is filled in by the database server, not the device clock.
        hasmap["last_msg_timestamp"] = ServerValue.TIMESTAMP
        hasmap["error_type"] = "Login Error"
        hasmap["serial_no"] = sessionManager.getString("device_serial_number")
        // The email is read from the login field at the moment of reporting, trimmed, and may be
        // empty.
        hasmap["email"] = findViewById<EditText>(R.id.et_user_name).text.toString().trim()
        map.child(sessionManager.getString("device_serial_number")).setValue(hasmap)
    }

    /**
     * Sends the forgot-password request with the trimmed email from the given field. The response
     * handler swaps panels through forgotPasswordLayout, llSuccessEmail and llFailedEmail, so
     * those fields must belong to the dialog currently on screen.
     */
    private fun sendForgotPasswordEmail(editText: EditText) {
        try {
            if (NetConnectivity.isOnline(context)) {
                // A new ApiService is created from ApiClient's Retrofit on each call, whereas
                // registerDevice uses ApiClient.getApiService().
                val apiService = ApiClient.getClient().create(ApiService::class.java)
                val jsonObject = JsonObject()
                // The email is read again from the field at send time rather than passed as text,
                // so it is the field's current content.
                jsonObject.addProperty("email", editText.text.toString().trim())
                val call = apiService.forgotPassword(jsonObject)
                // Logs the request line, with method and URL, before the call is queued.
                Log.e("url", call.request().toString())
                // Retrofit delivers these callbacks on the Android main thread, which is what lets
                // them change view visibility directly.
                call.enqueue(object : Callback<JsonObject> {
                    // On a transport failure only the dialog is hidden. The forgot-password panel
                    // stays visible, so the user can retry.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        t.printStackTrace()
                        dialogLoader.hideDialog()
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        // The loader is hidden first so it closes on every response path,
                        // including the failure panel and the toasts.
                        dialogLoader.hideDialog()
                        // The form is hidden on any response, so afterwards the user sees either
                        // the success or the failure panel, never the form again in this dialog.
                        forgotPasswordLayout.visibility = View.GONE
                        // This reads as (code is neither 200 nor 201) OR (body is null). So a 404
                        // with a body fails, and a 201 with a body succeeds.
                        if (response.code() != 200 && response.code() != 201 || response.body() == null) {
                            llSuccessEmail.visibility = View.GONE
                            llFailedEmail.visibility = View.VISIBLE
                            if (response.errorBody() != null) {
                                // An error body can be read only once; string() consumes it, so
                                // the text is kept in this local for all later checks.
                                val error = response.errorBody()!!.string()
                                if (!TextUtils.isEmpty(error)) {
                                    // Only a body wrapped in braces is parsed as JSON; anything
                                    // else is shown as raw text.
                                    if (error.startsWith("{") && error.endsWith("}")) {
                                        val errorJson = JSONObject(error)
                                        // If "respones_msg" is present, only that message is
                                        // shown; otherwise the whole error JSON is shown.
                                        if (Utils.contains(errorJson, "respones_msg")) {
                                            Utils.showToast(context, errorJson.optString("respones_msg"))
                                        } else {
                                            Utils.showToast(context, errorJson.toString())
                                        }
                                    } else {
                                        // Error text that is not wrapped in braces is shown raw as
                                        // a toast.
                                        Utils.showToast(context, error)
                                    }
                                }
                            }
                        } else {
                            // The success panel is shown before "status" is checked, so a status
                            // other than 1 shows both the success panel and the server message.
                            val responseBody = response.body().toString()
                            Log.e("respCounter", response.body().toString())
                            llSuccessEmail.visibility = View.VISIBLE
                            llFailedEmail.visibility = View.GONE
                            try {
                                // A successful HTTP response can still carry a failure status
                                val responseJson = JSONObject(responseBody)
                                // A missing "status" or "respones_msg" throws JSONException, which
                                // is caught below and shows no toast.
                                if (responseJson.getInt("status") != 1) {
                                    Utils.showToast(context, responseJson.getString("respones_msg"))
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }
                })
            } else {
                // When offline, no request is made and the panels stay unchanged.
                Utils.showToast(context, resources.getString(R.string.neterrormessage))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reached from completeLogin only when Utils.isDeviceSamsung() is true. It picks the next
     * screen from device activation, the owner-app flag, PDCApp.running and the license and admin
     * state, and finishes this activity on every route except the license and admin screens.
     */
    private fun navigateToNextScreen() {
        // An activated Samsung device takes priority over the owner-app choice and the Knox
        // checks.
        if (Utils.isDeviceSamsungAndActivated(context)) {
            // is_first_install is set to 1 before the main screen starts on this route.
            sessionManager.setInt("is_first_install", 1)
            val mainActivity = Intent(context, MainActivity::class.java)
            // These flags clear the task, so Back from the next screen never returns to login.
            mainActivity.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(mainActivity)
            finish()
        } else {
            // This branch leaves "is_first_install" unchanged, unlike the other routes to the main
            // screen.
            if (sessionManager.getBoolean("use_owner_app_method")) {
                // Owner-app route: MainActivity opens only when AppExclusionHelper reports the
                // owner app active, otherwise the owner welcome screen opens.
                val mainActivity = if (AppExclusionHelper.getInstance().isOwnerAppActive()) Intent(context, MainActivity::class.java)  else Intent(context, OwnerWelcomeActivity::class.java)
                mainActivity.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(mainActivity)
                finish()
            } else {
                if (PDCApp.running) {
                    // A new LicenseManager is made on each call; its answers decide between the
                    // admin, license and main screens.
                    val licMgr = LicenseManager(context)
                    if (licMgr.isKnoxAvailable()) {
                        // While the license is inactive, this activity is not finished and
                        // "is_first_install" stays unset. The user comes back here once admin or
                        // license setup ends.
                        if (!licMgr.isLicenseActive()) {
                            // is_knox_support is set to 0 whenever the license is inactive, before
                            // the admin check, and only a later pass with an active license sets
                            // it back to 1.
                            sessionManager.setInt("is_knox_support", 0)
                            Log.d(TAG, "Getting admin permissions")
                            val mDPM = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                            // Device admin must be active before the license screen is opened;
                            // without it, the admin request screen is opened first.
                            val activeAdmins = mDPM.isAdminActive(ComponentName(context, AdminReceiver::class.java))
                            // The admin check uses AdminReceiver as the component, so admin
                            // granted to any other component does not count.
                            if (activeAdmins) {
                                Log.d("tag", "We have admin")
                                if (!licMgr.isLicenseActive()) {
                                    val intent = Intent(context, LicenseActivity::class.java)
                                    // Without NEW_TASK or CLEAR_TASK, the login screen stays in
                                    // the back stack under the license screen.
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    startActivity(intent)
                                }
                            } else {
                                Log.d("tag", "We need admin")
                                // Started with no flags and without finish(), so the login screen
                                // remains under the admin screen.
                                startActivity(Intent(context, GetAdminActivity::class.java))
                            }
                        } else {
                            // With an active license both flags are set before the main screen
                            // opens and this activity finishes.
                            sessionManager.setInt("is_first_install", 1)
                            sessionManager.setInt("is_knox_support", 1)
                            val first = Intent(context, MainActivity::class.java)
                            // This route omits FLAG_ACTIVITY_CLEAR_TOP; NEW_TASK together with
                            // CLEAR_TASK already empties the task before MainActivity starts.
                            first.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(first)
                            finish()
                        }
                    } else {
                        // When isKnoxAvailable() returns false, is_knox_support is left unchanged
                        // and the main screen opens directly.
                        sessionManager.setInt("is_first_install", 1)
                        val first = Intent(context, MainActivity::class.java)
                        first.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(first)
                        finish()
                    }
                } else {
                    sessionManager.setInt("is_first_install", 1)
                    // With Knox disabled, the main screen is opened only if app exclusion is
                    // active; otherwise the owner welcome screen is opened.
                    val first = if (AppExclusionHelper.getInstance().isOwnerAppActive()) Intent(context, MainActivity::class.java) else  Intent(context, OwnerWelcomeActivity::class.java)
                    first.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(first)
                    finish()
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun initViews() {
        // The underline flag is ORed into the existing paint flags, so any other flags already set
        // on tv_purchase stay set.
        findViewById<TextView>(R.id.tv_purchase).paintFlags = findViewById<TextView>(R.id.tv_purchase).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        // The label joins the version string resource, " : " and Utils.getAppVersion, so a version
        // "2.1" reads as the resource text followed by " : 2.1".
        findViewById<TextView>(R.id.tv_app_version).text =
            getString(R.string.version) + " : " + Utils.getAppVersion(this)

        // FCM Token
        fetchFcmToken()

    }

    /**
     * Must run after setContentView, since every lookup here targets activity_login; a view
     * missing from the layout fails on its first lookup.
     */
    private fun setClickListeners() {
        // tv_forogt_password opens the feedback mail through sendFeedback; the forgot-password
        // dialog opens from tv_send_details at the end of this method.
        findViewById<TextView>(R.id.tv_forogt_password).setOnClickListener { view: View -> sendFeedback(view)}
        findViewById<TextView>(R.id.tv_purchase).setOnClickListener { view: View -> openPaymentWebView(view) }
        findViewById<Button>(R.id.btn_login).setOnClickListener { view: View -> onLoginClick(view) }
        findViewById<EditText>(R.id.et_password).setOnEditorActionListener { v: TextView, actionId: Int, event: KeyEvent? -> onPasswordEditorAction(v, actionId, event) }
        findViewById<LinearLayout>(R.id.ll_scan_qr_code).setOnClickListener { view: View -> onScanQrClick(view) }
        findViewById<TextView>(R.id.tv_use_owner_app_method).setOnClickListener { view: View -> onOwnerAppMethodClick(view) }
        // The password eye binds its own listener inside setupPasswordToggle.
        setupPasswordToggle()
        findViewById<TextView>(R.id.tv_send_details).setOnClickListener { view: View -> onSendDetailsClick(view) }
    }

    /**
     * Called from performLogin's deviceProfile path and from both successful branches of
     * registerDevice; every path through it starts another activity.
     */
    private fun completeLogin() {
        // The logged-in flag is saved before navigating, so it is already set whichever screen
        // opens next.
        sessionManager.setBoolean("is_logged_in", true)
        // The offline counter is reset only when the network is up at login; offline logins keep
        // the count.
        if (Utils.isNetworkAvailable(context)) sessionManager.setInt("offline_counter", 0)
        // Non-Samsung devices skip all Knox and admin checks and go straight to the main or
        // welcome screen.
        if (!Utils.isDeviceSamsung()) {
            // MainActivity opens only when AppExclusionHelper reports the owner app active;
            // otherwise the owner welcome screen opens, and login is finished either way.
            val first =
                if (AppExclusionHelper.getInstance().isOwnerAppActive()) Intent(context, MainActivity::class.java) else  Intent(
                    context,
                    OwnerWelcomeActivity::class.java
                )
            first.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(first)
            finish()
        } else {
            // Devices passing the manufacturer check go through the activation, owner-app, license
            // and admin decisions.
            navigateToNextScreen()
        }
    }


    // Logs in locally when the stored serial number matches this device, otherwise registers the device on the server.
    fun registerDevice(deviceName: String, appName: String) {
        // With no network nothing is sent and no session value changes; only the toast in the else
        // branch runs.
        if (Utils.isNetworkAvailable(context)) {
            Log.e("LoginActivity", "registerDevice: Selected Profile Id : " + selectedProfileId)
            // The progress bar stays up while this method works; the local branch and both
            // callbacks switch it back.
            findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
            findCachedViewById<Button>(R.id.btn_login).visibility = View.GONE

            // Example: a profile named "A1" picked on a device whose DeviceInfo.getSerialNumber()
            // is "A1" logs in here without a request, while "a1" would not match and goes to the
            // server.
            if (!TextUtils.isEmpty(
                    oldSerialNumber
                ) && oldSerialNumber.equals(DeviceInfo.getSerialNumber(), ignoreCase = false)
                && !TextUtils.isEmpty(selectedProfileId)
            ) {
                // These two values are written without contacting the server, so local login rests
                // entirely on the picked profile.
                sessionManager.setBoolean("is_logged_in", true)
                sessionManager.setString("profileId", selectedProfileId)
                // The UI is restored before completeLogin, which may finish the activity.
                findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE

                if (!TextUtils.isEmpty(selectedProfileId)) {
                    if (this::selectedProfile.isInitialized) {
                        // The stored selectedProfile is used only when its id still equals
                        // selectedProfileId, so a profile object left from an earlier pick with
                        // another id is ignored.
                        if (selectedProfile.id.equals(
                                selectedProfileId,
                                ignoreCase = false
                            )
                        ) {
                            // Advance settings are passed to APIManager only when the profile
                            // carries them.
                            if (selectedProfile.advanceSettings != null)
                                APIManager(this@LoginActivity).handleAdvanceSettings(selectedProfile.advanceSettings)
                            // An empty pin clears all three pin keys here, whereas performLogin
                            // keeps earlier values when its reply has no pin.
                            if (!TextUtils.isEmpty(selectedProfile.pin)) {
                                sessionManager.setString(
                                    "pin",
                                    selectedProfile.pin
                                )
                                sessionManager.setString(
                                    "kiosk_password",
                                    selectedProfile.pin
                                )
                                sessionManager.setString(
                                    context.resources.getString(R.string.key_password_name),
                                    selectedProfile.pin
                                )
                            } else {
                                sessionManager.setString(
                                    "pin",
                                    ""
                                )
                                sessionManager.setString(
                                    "kiosk_password",
                                    ""
                                )
                                sessionManager.setString(
                                    context.resources.getString(R.string.key_password_name),
                                    ""
                                )
                            }
                        }
                    }
                }

                // Saved just before completeLogin, so the next screen can read it.
                sessionManager.setString("deviceName", deviceName)
                completeLogin()
            } else if (TextUtils.isEmpty(sessionManager.getString("firebase_token"))) {
                Utils.showSingleButtonAlertDialog(
                    context,
                    "Error",
                    "Firebase token is empty. Token is required. Please check play services are enabled in device."
                )
            } else {
                // Start of the round trip, used for the durations uploaded by both callbacks.
                val starts = System.currentTimeMillis()
                val requestObject = JsonObject()
                // A picked profile's serial wins; a device added by name has oldSerialNumber ""
                // and sends the value the add-device handler copied into old_device_serial_number.
                if (!TextUtils.isEmpty(oldSerialNumber)) {
                    requestObject.addProperty(
                        "oldSerialNumber", oldSerialNumber
                    )
                } else {
                    requestObject.addProperty(
                        "oldSerialNumber",
                        sessionManager.getString("old_device_serial_number")
                    )
                }
                // The current device serial comes from DeviceInfo.getSerialNumber(), not from the
                // session's serial_number that performLogin sends.
                requestObject.addProperty(
                    "serialNumber", DeviceInfo.getSerialNumber()
                )
                // Both the version name and the version code are sent, from Utils.getAppVersion
                // and Utils.getAppVersionCode.
                requestObject.addProperty("appVersion", Utils.getAppVersion(context))
                requestObject.addProperty(
                    "appName", appName
                )
                requestObject.addProperty(
                    "deviceName", deviceName
                )
                requestObject.addProperty("appVersionCode", Utils.getAppVersionCode(context))
                requestObject.addProperty(
                    "fcmToken", sessionManager.getString("firebase_token")
                )
                // appName is saved before the request, so it holds the latest code even when
                // registration fails.
                sessionManager.setString("appName", appName)

                // The endpoint path comes from Keys and is posted through the shared ApiService.
                val url: String = Keys.ServiceRegisterDevice
                Log.e("LoginActivity", "registerDevice: URL : $url : Request : $requestObject")
                ApiClient.getApiService().postRequest(
                    url,
                    requestObject
                )
                    .enqueue(object : Callback<JsonObject?> {
                        override fun onResponse(
                            call: Call<JsonObject?>, response: Response<JsonObject?>
                        ) {
                            // The progress bar and button are restored first, and again at the end
                            // of this callback after every branch.
                            findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                            findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                            Log.e("LoginActivity", "registerDevice : onResponse")
                            if (response.body() != null) {
                                Log.e(
                                    "LoginActivity",
                                    "registerDevice : onResponse : Body : " + response.body()
                                )
                                val responseResult: String = response.body().toString()
                                // The org.json copy of the body is made before the status check,
                                // so both the success and the error branch can read data or
                                // respones_msg from it.
                                val jObject = JSONObject(responseResult)
                                if (response.code() == 200 || response.code() == 201) {
                                    val end = System.currentTimeMillis() - starts
                                    val endTimeTakenSeconds =
                                        TimeUnit.MILLISECONDS.toSeconds(end)
                                    val complete =
                                        "Total Seconds took " + endTimeTakenSeconds + "\nCountry : " + Locale.getDefault().country
                                    // A success timing is uploaded through the error-log upload
                                    // under "RegisterDevice" with the "Response Success" prefix.
                                    APIManager(context).uploadErrorLogsOnServer(
                                        "RegisterDevice",
                                        "Response Success: $complete"
                                    )
                                    // When the reply lacks data.profileId, profileId keeps
                                    // whatever performLogin left, which is "" unless a
                                    // deviceProfile set it.
                                    if (Utils.contains(jObject, "data")) {
                                        val dataObj = jObject.getJSONObject("data")
                                        if (Utils.contains(dataObj, "profileId")) {
                                            sessionManager.setString("profileId", dataObj.getString("profileId"))
                                        }
                                    }

                                    // Only a profile pick reaches this block; the add-device
                                    // handlers reset selectedProfileId and oldSerialNumber to "",
                                    // so a device added by name gets no profile settings or pin
                                    // here.
                                    if (!TextUtils.isEmpty(selectedProfileId) && !TextUtils.isEmpty(
                                            oldSerialNumber
                                        ) && this@LoginActivity::selectedProfile.isInitialized
                                    ) {
                                        if (selectedProfile.id.equals(
                                                selectedProfileId,
                                                ignoreCase = false
                                            )
                                        ) {
                                            if (selectedProfile.advanceSettings != null)
                                                APIManager(this@LoginActivity).handleAdvanceSettings(
                                                    selectedProfile.advanceSettings
                                                )
                                            if (!TextUtils.isEmpty(selectedProfile.pin)) {
                                                sessionManager.setString(
                                                    "pin",
                                                    selectedProfile.pin
                                                )
                                                sessionManager.setString(
                                                    "kiosk_password",
                                                    selectedProfile.pin
                                                )
                                                sessionManager.setString(
                                                    context.resources.getString(R.string.key_password_name),
                                                    selectedProfile.pin
                                                )
                                            } else {
                                                sessionManager.setString(
                                                    "pin",
                                                    ""
                                                )
                                                sessionManager.setString(
                                                    "kiosk_password",
                                                    ""
                                                )
                                                sessionManager.setString(
                                                    context.resources.getString(R.string.key_password_name),
                                                    ""
                                                )
                                            }
                                        }
                                    }
                                    sessionManager.setString(
                                        "deviceName",
                                        deviceName
                                    )

                                    // completeLogin marks the session logged in and opens the next
                                    // screen.
                                    completeLogin()
                                } else {
                                    // A body with a status other than 200 or 201 undoes the login
                                    // state: device name, logged-in flag, profileId and all three
                                    // token keys are cleared before any message is shown.
                                    sessionManager.setString("deviceName", "")
                                    sessionManager.setBoolean("is_logged_in", false)
                                    sessionManager.setString("profileId", "")
                                    sessionManager.setString("token", "")
                                    sessionManager.setString(
                                        "active_access_token",
                                        ""
                                    )
                                    sessionManager.setString(
                                        "api_auth_token",
                                        ""
                                    )
                                    // A body without respones_msg clears the session but shows no
                                    // message.
                                    if (Utils.contains(jObject, "respones_msg")) {
                                        val msg = jObject.getString("respones_msg")
                                        val end = System.currentTimeMillis() - starts
                                        val endTimeTakenSeconds =
                                            TimeUnit.MILLISECONDS.toSeconds(end)
                                        val complete =
                                            "Total Seconds took " + endTimeTakenSeconds + "\nCountry : " + Locale.getDefault().country + " : Error : " + msg
                                        APIManager(context).uploadErrorLogsOnServer(
                                            "RegisterDevice",
                                            "Response Error: $complete"
                                        )
                                        // A phrase is matched anywhere in the message, so "Error:
                                        // Please purchase plan now" takes this branch; the first
                                        // matching branch wins.
                                        if (msg.startsWith("Please purchase plan") || msg.contains(
                                                "Please purchase plan"
                                            ) || msg.startsWith("Please purchase/upgrade plan") || msg.contains(
                                                "Please purchase/upgrade plan"
                                            )
                                        ) {
                                            findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                                            findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                                            Utils.showAlertDialog(context, msg)
                                            // The device serial is cleared only when it contains
                                            // "_": "A_1" is cleared, "A1" is kept.
                                            if (sessionManager.getString("device_serial_number")
                                                    .contains("_")
                                            ) {
                                                sessionManager.setString(
                                                    "device_serial_number",
                                                    ""
                                                )
                                            }
                                        } else if (msg.startsWith("You can not add more device") || msg.contains(
                                                "You can not add more device"
                                            )
                                        ) {
                                            findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                                            findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                                            Utils.showAlertDialog(context, msg)
                                            if (sessionManager.getString("device_serial_number")
                                                    .contains("_")
                                            ) {
                                                sessionManager.setString(
                                                    "device_serial_number",
                                                    ""
                                                )
                                            }
                                        } else if (msg.startsWith("Please logout from another device") || msg.contains(
                                                "Please logout from another device"
                                            )
                                        ) {
                                            findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                                            findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                                            // A fixed message replaces the server's text for this
                                            // case.
                                            val alertString =
                                                "You have logged in on another device. Please uninstall on other device and contact our support"
                                            Utils.showAlertDialog(
                                                context,
                                                alertString
                                            )
                                            if (sessionManager.getString(
                                                    "device_serial_number"
                                                ).contains("_")
                                            ) {
                                                sessionManager.setString(
                                                    "device_serial_number",
                                                    ""
                                                )
                                            }
                                        } else {
                                            // Any other message is shown as it arrives, and
                                            // device_serial_number is kept.
                                            findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                                            findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                                            Utils.showAlertDialog(context, msg)
                                        }
                                    }
                                }
                            } else {
                                // A null body gets the same reset, and then the message is looked
                                // for in the error body text.
                                sessionManager.setString("deviceName", "")
                                sessionManager.setBoolean("is_logged_in", false)
                                sessionManager.setString("token", "")
                                sessionManager.setString("profileId", "")
                                sessionManager.setString(
                                    "active_access_token",
                                    ""
                                )
                                sessionManager.setString(
                                    "api_auth_token",
                                    ""
                                )
                                // With no error body either, only the reset above and the final UI
                                // restore run, with no message.
                                if (response.errorBody() != null) {
                                    val errorBody = response.errorBody()!!.string()
                                    Log.e("LoginActivity", "registerDevice : onResponse : Error : $errorBody")
                                    val end = System.currentTimeMillis() - starts
                                    val endTimeTakenSeconds = TimeUnit.MILLISECONDS.toSeconds(end)
                                    val complete =
                                        "Total Seconds took " + endTimeTakenSeconds + "\nCountry : " + Locale.getDefault().country + " : Error : " + errorBody
                                    APIManager(context).uploadErrorLogsOnServer(
                                        "RegisterDevice",
                                        "Response Error: $complete"
                                    )
                                    // Only text wrapped in braces is parsed; anything else is
                                    // uploaded but shows the user nothing.
                                    if (errorBody.startsWith("{") && errorBody.endsWith("}")) {
                                        val jsonObject = JSONObject(errorBody)
                                        if (Utils.contains(jsonObject, "respones_msg")) {
                                            val msg = jsonObject.getString("respones_msg")
                                            if (msg.startsWith("Please purchase plan") || msg.contains(
                                                    "Please purchase plan"
                                                ) || msg.startsWith("Please purchase/upgrade plan") || msg.contains(
                                                    "Please purchase/upgrade plan"
                                                )
                                            ) {
                                                findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                                                findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                                                Utils.showAlertDialog(context, msg)
                                                if (sessionManager.getString("device_serial_number")
                                                        .contains("_")
                                                ) {
                                                    sessionManager.setString(
                                                        "device_serial_number",
                                                        ""
                                                    )
                                                }
                                            } else if (msg.startsWith("You can not add more device") || msg.contains(
                                                    "You can not add more device"
                                                )
                                            ) {
                                                findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                                                findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                                                Utils.showAlertDialog(context, msg)
                                                if (sessionManager.getString("device_serial_number")
                                                        .contains("_")
                                                ) {
                                                    sessionManager.setString(
                                                        "device_serial_number",
                                                        ""
                                                    )
                                                }
                                            } else if (msg.startsWith("Please logout from another device") || msg.contains(
                                                    "Please logout from another device"
                                                )
                                            ) {
                                                findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                                                findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                                                val alertString =
                                                    "You have logged in on another device. Please uninstall on other device and contact our support"
                                                Utils.showAlertDialog(
                                                    context,
                                                    alertString
                                                )
                                                if (sessionManager.getString(
                                                        "device_serial_number"
                                                    ).contains("_")
                                                ) {
                                                    sessionManager.setString(
                                                        "device_serial_number",
                                                        ""
                                                    )
                                                }
                                            } else {
                                                findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                                                findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                                                Utils.showAlertDialog(context, msg)
                                            }
                                        }
                                    }
                                }
                            }

                            // Runs after every branch, so the progress bar, button and loader end
                            // in the same state whatever the reply was.
                            findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                            findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                            dialogLoader.hideDialog()

                            // The selection dialog is closed on success and on every error reply,
                            // so after a failed registration the profiles are shown again only by
                            // another login.
                            if (dialog != null && dialog!!.isShowing()) {
                                dialog!!.dismiss()
                            }
                        }

                        // A transport failure clears the logged-in flag, profileId and the three
                        // tokens but, unlike the error replies, leaves deviceName as stored.
                        override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                            sessionManager.setBoolean("is_logged_in", false)
                            sessionManager.setString("token", "")
                            sessionManager.setString("profileId", "")
                            sessionManager.setString(
                                "active_access_token",
                                ""
                            )
                            sessionManager.setString(
                                "api_auth_token",
                                ""
                            )
                            findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                            findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE

                            // The selection dialog is closed here too, before the loader is
                            // hidden.
                            if (dialog != null && dialog!!.isShowing()) {
                                dialog!!.dismiss()
                            }

                            dialogLoader.hideDialog()
                            t.printStackTrace()
                            val end = System.currentTimeMillis() - starts
                            val endTimeTakenSeconds = TimeUnit.MILLISECONDS.toSeconds(end)

                            val complete: String
                            // The failure text is appended only when the throwable has a non-empty
                            // message.
                            if (t.message != null && !TextUtils.isEmpty(t.message)) {
                                complete =
                                    "Total Seconds took " + endTimeTakenSeconds + "\nCountry : " + Locale.getDefault().country + "\nFailed Status : " + t.message
                            } else {
                                complete =
                                    "Total Seconds took " + endTimeTakenSeconds + "\nCountry : " + Locale.getDefault().country
                            }

                            APIManager(context).uploadErrorLogsOnServer(
                                "RegisterDevice",
                                "FAILED : $complete"
                            )
                            Log.e("LoginActivity", "registerDevice : onFailure")
                        }
                    })
            }
        } else {
            Utils.showToast(context, context.resources.getString(R.string.neterrormessage))
        }
    }


    private lateinit var etLoginId: EditText
    private lateinit var etLoginPassword: EditText
    private lateinit var btnSubmit: Button

    /**
     * Sets up the shared fields first, then handles launch extras, then builds the screen.
     * context, sessionManager and both loaders are lateinit and read by the receiver, click
     * handlers and callbacks, so they are assigned before anything that could use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is set before any view lookup; the cache in findCachedViewById depends on
        // this single content view.
        setContentView(R.layout.activity_login)
        context = this
        sessionManager = SessionManager.getInstance(this)
        dialogLoader = DialogLoader(context)
        downloadApkLoader = DownloadApkLoader(context)

        // Registered before any early return, so the unregister in onDestroy always has a matching
        // registration, even when "exitApp" finishes the activity.
        registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))

        // Extras drive three things: firstLaunch, an immediate exit, and the update prompts.
        if (intent != null && intent.extras != null) {
            // Both flags read as false when the key is absent.
            firstLaunch = intent.extras!!.getBoolean("is_first_launch")
            if (intent.extras!!.getBoolean("exitApp")) {
                // The return skips all view setup; the receiver registered above is still
                // unregistered in onDestroy.
                finish()
                return
            } else {
                // Update prompts appear only on a first launch, and forceUpdate takes precedence:
                // appUpdate is read only when forceUpdate is false.
                if (firstLaunch) {
                    if (sessionManager.getBoolean("forceUpdate")) {
                        // The lambda runs when the popup's button is pressed; it starts this app's
                        // own launch intent and then finishes the login screen.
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
                            // The guide is shown right after the download starts; downloadReceiver
                            // later hides downloadApkLoader and installs the file.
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
        // Constants.serviceUrl is refreshed on every create, before any request on this screen can
        // be built.
        Constants.serviceUrl = Utils.getServiceUrl()

        // initViews starts the token fetch, so the token may not be stored yet when the user first
        // presses login.
        initViews()
        setClickListeners()

        // Applied last; setDefaultNightMode sets the mode for the whole app, not only this screen.
        applyDarkMode()
    }

    /**
     * Pairs with the registration at the top of onCreate; unregistering a receiver that was never
     * registered throws IllegalArgumentException.
     */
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
            // Only the exact text "NO" turns night mode off; values such as "no" or "false" force
            // night mode on.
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

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only results for request code 1234 are handled. The scanner opens only if camera and
        // storage permissions now pass the check.
        if (requestCode == 1234) {
            // If the user denied any of the permissions the check fails and nothing happens; no
            // message explains it.
            if (Utils.checkCameraAndStoragePermissions(this)) {
                qrScanLauncher.launch(
                    Intent(
                        this@LoginActivity, QRCodeScannerActivity::class.java
                    )
                )
            }
        }
    }

    /**
     * Sends the login request and handles the reply in the callback. Empty iv and encryptedData
     * mean a plain login. When both are non-empty they are added to the body and a serial number
     * is made if none is stored. When only one is empty, neither branch runs, so scanBaseUrl is
     * left alone and neither value is sent.
     */
    fun performLogin(iv: String?, encryptedData: String?) {
        try {
            // The offline branch at the end restores the UI and shows a toast without sending
            // anything.
            if (NetConnectivity.isOnline(context)) {
                // Without a Firebase token no request is sent. The progress bar and button are not
                // touched on this path, so the form stays usable.
                if (TextUtils.isEmpty(sessionManager.getString("firebase_token"))) {
                    Utils.showSingleButtonAlertDialog(
                        context,
                        "Error",
                        "Firebase token is empty. Token is required. Please check play services are enabled in device."
                    )
                } else {
                    // scanBaseUrl is written only when both iv and encryptedData are empty.
                    if (TextUtils.isEmpty(iv) && TextUtils.isEmpty(encryptedData)) {
                        sessionManager.setString(
                            "scanBaseUrl",
                            "https://login.example:3000/"
                        )
                    }
                    // The stored profile is cleared before the request so a failed or partial
                    // reply cannot leave the previous profile in place. Only a deviceProfile with
                    // an _id sets profileId again.
                    sessionManager.setString("profileId", "")
                    sessionManager.setString("profileName", "")
                    // The button is hidden while the request runs so it cannot be sent twice.
                    // Every path through the callbacks shows it again, except the early return
                    // after a successful deviceProfile.
                    findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
                    findCachedViewById<Button>(R.id.btn_login).visibility = View.GONE
                    // Both lists are emptied so a retry does not add to the results of an earlier
                    // attempt.
                    filteredProfiles.clear()
                    allProfiles.clear()
                    // startTime is taken before the request so the uploaded duration includes the
                    // whole round trip.
                    val startTime = System.currentTimeMillis()
                    // A new ApiService is built from ApiClient's Retrofit on each attempt.
                    val retrofit: Retrofit = ApiClient.getClient()
                    val feedApi: ApiService = retrofit.create(ApiService::class.java)
                    val requestBody = JsonObject()
                    requestBody.addProperty("appVersion", Utils.getAppVersion(context))
                    // The login always sends "PD" as appName, whatever the manufacturer check
                    // says; registerDevice is where the code varies.
                    requestBody.addProperty("appName", "PD")
                    // Email and password are trimmed, so a password with leading or trailing
                    // spaces is sent without them.
                    requestBody.addProperty(
                        "email",
                        findCachedViewById<EditText>(R.id.et_user_name).text.toString().trim()
                    )
                    requestBody.addProperty(
                        "password",
                        findCachedViewById<EditText>(R.id.et_password).text.toString().trim()
                    )
                    requestBody.addProperty(
                        "fcmToken",
                        sessionManager.getString("firebase_token")
                    )
                    // Within this block both values are known to be non-empty.
                    if (!TextUtils.isEmpty(iv) && !TextUtils.isEmpty(encryptedData)) {
                        if (!TextUtils.isEmpty(iv))
                            requestBody.addProperty("iv", iv)

                        if (!TextUtils.isEmpty(encryptedData))
                            requestBody.addProperty("encryptedData", encryptedData)

                        // The serial number is generated once and kept in the session, so later
                        // logins reuse it until the "Invalid serial number." handling clears it.
                        if (TextUtils.isEmpty(sessionManager.getString("serial_number")))
                            sessionManager.setString(
                                "serial_number",
                                DeviceInfo.generateSerialNumber()
                            )
                    }
                    // serialNumber is sent on every login, including plain ones, and holds
                    // whatever is stored at that moment.
                    requestBody.addProperty("serialNumber", sessionManager.getString("serial_number"))
                    // the password is left out of the logged request body
                    val loggedBody = requestBody.deepCopy()
                    // Removal works on the deepCopy, so requestBody still carries the password
                    // when handed to feedApi.login; removing it from requestBody itself would send
                    // the login without a password.
                    loggedBody.remove("password")
                    Log.e("LoginActivity", "Login Type -> Request Body : $loggedBody")
                    // Built before enqueue so the request line can be logged and written to the
                    // log file first.
                    val call: Call<JsonObject?> = feedApi.login(requestBody)
                    Log.e("url", call.request().toString())
                    Utils.writeLogToFile(context, "LoginActivity : Device Login Api :  URL : ${call.request()}")
                    // Both callbacks end by showing the button again and hiding dialogLoader.
                    // onResponse skips this only on its early return.
                    call.enqueue(object : Callback<JsonObject?> {
                        override fun onResponse(
                            call: Call<JsonObject?>,
                            response: Response<JsonObject?>
                        ) {
                            // offline_counter is reset on any response, including error replies,
                            // because the server was reached.
                            sessionManager.setInt("offline_counter", 0)
                            Log.e("LoginActivity", "onResponse: ")
                            // Status texts are cleared before parsing so a reply that sets none
                            // leaves them empty rather than stale.
                            filteredProfiles.clear()
                            setStatus("")
                            setDeviceStatus("")
                            setDeviceSubscriptionStatus("")
                            // When response.body() is null, the text from response.errorBody() is used
                            // instead.
                            if (response.body() != null) {
                                // Gson's JsonObject prints JSON text, which is parsed twice below:
                                // once for the scrubbed log copy and once for reading.
                                val responseBody = response.body().toString()
                                // tokens and pins are left out of the logged response
                                val loggedResponse = JSONObject(responseBody)
                                withoutSecrets(loggedResponse)
                                Log.e(
                                    "LoginActivity",
                                    "Response : $loggedResponse"
                                )
                                Utils.writeLogToFile(context,
                                    "LoginActivity : onResponse : setUserLogin : SUCCESS : $loggedResponse")
                                // This second parse keeps tokens and pins, because withoutSecrets
                                // changed loggedResponse in place.
                                val responseObject = JSONObject(responseBody)

                                val endTime = System.currentTimeMillis()
                                // toSeconds truncates, so 4700 ms is reported as 4.
                                val getTotalSeconds =
                                    TimeUnit.MILLISECONDS.toSeconds(endTime - startTime)

                                // Only 200 and 201 take this branch. Any other value of
                                // response.code() with a body goes to the message matching below.
                                if (response.code() == 200 || response.code() == 201) {
                                    // The presence of "data" marks a successful login. Without it,
                                    // the respones_msg text decides what the user sees.
                                    if (Utils.contains(responseObject, "data")) {
                                        val completeResponse =
                                            "Total Seconds took " + getTotalSeconds + "\n" +
                                                    "Country : " + Locale.getDefault().country
                                        // The timing is uploaded on success too, under the same
                                        // "Response Error" label as the failures.
                                        APIManager(context).uploadErrorLogsOnServer("UserLoginAPI", "Response Error: $completeResponse")
                                        // database_initialised_v1 is set back to false on each
                                        // successful login reply, before any data is stored.
                                        sessionManager.setBoolean(
                                            "database_initialised_v1",
                                            false
                                        )
                                        val dataObject =
                                            responseObject.getJSONObject("data")
                                        // The same token is stored under three keys, which are
                                        // always written together. If the token is missing, all
                                        // three keep their earlier values.
                                        if (Utils.contains(dataObject, "token")) {
                                            sessionManager.setString(
                                                "token",
                                                dataObject.getString("token")
                                            )
                                            sessionManager.setString(
                                                "active_access_token",
                                                dataObject.getString("token")
                                            )
                                            sessionManager.setString(
                                                "api_auth_token",
                                                dataObject.getString("token")
                                            )
                                        }
                                        // Only keys present in the reply overwrite the session.
                                        // Missing user fields keep the values from an earlier
                                        // login. getBoolean throws if the value is not a boolean.
                                        if (Utils.contains(dataObject, "user")) {
                                            val userObject =
                                                dataObject.getJSONObject("user")
                                            if (Utils.contains(userObject, "_id")) {
                                                sessionManager.setString(
                                                    "_id",
                                                    userObject.getString("_id")
                                                )
                                            }
                                            if (Utils.contains(userObject, "name")) {
                                                sessionManager.setString(
                                                    "name",
                                                    userObject.getString("name")
                                                )
                                            }
                                            if (Utils.contains(userObject, "email")) {
                                                sessionManager.setString(
                                                    "email",
                                                    userObject.getString("email")
                                                )
                                            }
                                            if (Utils.contains(
                                                    userObject,
                                                    "stripeCustomerId"
                                                )
                                            ) {
                                                sessionManager.setString(
                                                    "stripeCustomerId",
                                                    userObject.getString("stripeCustomerId")
                                                )
                                            }
                                            if (Utils.contains(
                                                    userObject,
                                                    "enable_two_step_email_verification"
                                                )
                                            ) {
                                                sessionManager.setBoolean(
                                                    "enable_two_step_email_verification",
                                                    userObject.getBoolean("enable_two_step_email_verification")
                                                )
                                            }
                                            if (Utils.contains(userObject, "email_verify")) {
                                                sessionManager.setBoolean(
                                                    "email_verify",
                                                    userObject.getBoolean("email_verify")
                                                )
                                            }
                                        }
                                        if (Utils.contains(
                                                dataObject,
                                                "deviceProfile"
                                            )
                                        ) {
                                            val userProfileObject =
                                                dataObject.getJSONObject("deviceProfile")
                                            if (Utils.contains(
                                                    userProfileObject,
                                                    "userId"
                                                )
                                            ) {
                                                // userId is saved even when the profile has no _id
                                                // and the flow continues to the counts and lists.
                                                sessionManager.setString(
                                                    "userId",
                                                    userProfileObject.getString("userId")
                                                )
                                            }
                                            if (Utils.contains(
                                                    userProfileObject,
                                                    "_id"
                                                )
                                            ) {
                                                // is_logged_in is set to true only here, when the
                                                // reply has a deviceProfile with an _id. A reply
                                                // with "data" but no such profile never marks the
                                                // session as logged in.
                                                sessionManager.setString(
                                                    "profileId",
                                                    userProfileObject.getString("_id")
                                                )
                                                // login successful
                                                sessionManager.setBoolean(
                                                    "is_logged_in",
                                                    true
                                                )
                                                if (Utils.contains(
                                                        userProfileObject,
                                                        "profileName"
                                                    )
                                                ) {
                                                    // profileName was cleared before the request, so a
                                                    // deviceProfile without it leaves profileName empty.
                                                    sessionManager.setString(
                                                        "profileName",
                                                        userProfileObject.getString("profileName")
                                                    )
                                                }
                                                if (Utils.contains(
                                                        userProfileObject,
                                                        "profileCounter"
                                                    )
                                                ) {
                                                    // profileCounter is read as an int; an absent key
                                                    // keeps the earlier stored count.
                                                    sessionManager.setInt(
                                                        "profileCounter",
                                                        userProfileObject.getInt("profileCounter")
                                                    )
                                                }
                                                // The pin is stored under three keys, one of them
                                                // named by R.string.key_password_name. If the pin is
                                                // missing, all three keep their earlier values.
                                                if (Utils.contains(
                                                        userProfileObject,
                                                        "pin"
                                                    )
                                                ) {
                                                    sessionManager.setString(
                                                        "pin",
                                                        userProfileObject.getString("pin")
                                                    )
                                                    sessionManager.setString(
                                                        "kiosk_password",
                                                        userProfileObject.getString("pin")
                                                    )
                                                    sessionManager.setString(
                                                        context.resources.getString(
                                                            R.string.key_password_name
                                                        ),
                                                        userProfileObject.getString("pin")
                                                    )
                                                }
                                                // handleAdvanceSettings receives the raw
                                                // deviceProfile object, not a parsed model.
                                                APIManager(context).handleAdvanceSettings(
                                                    userProfileObject
                                                )
                                                // completeLogin opens the next screen and may finish
                                                // this activity.
                                                completeLogin()
                                                // Returning here skips the device counts, both
                                                // profile lists and the license decision. It also
                                                // skips the progress bar, button and dialogLoader
                                                // reset at the end of onResponse, so this path
                                                // leaves the progress bar showing.
                                                return
                                            }
                                        }
                                        // getInt throws if the count is not numeric. An absent key
                                        // keeps the stored count, which the license decision below
                                        // then uses.
                                        if (Utils.contains(
                                                dataObject,
                                                "purchasedDevices"
                                            )
                                        ) {
                                            sessionManager.setInt(
                                                "purchasedDevices",
                                                dataObject.getInt("purchasedDevices")
                                            )
                                        }
                                        if (Utils.contains(
                                                dataObject,
                                                "enrolledDevices"
                                            )
                                        ) {
                                            sessionManager.setInt(
                                                "enrolledDevices",
                                                dataObject.getInt("enrolledDevices")
                                            )
                                        }
                                        if (Utils.contains(
                                                dataObject,
                                                "nonSubscriptionPurchasedDevices"
                                            )
                                        ) {
                                            sessionManager.setInt(
                                                "nonSubscriptionPurchasedDevices",
                                                dataObject.getInt("nonSubscriptionPurchasedDevices")
                                            )
                                        }
                                        if (Utils.contains(
                                                dataObject,
                                                "nonSubscriptionEnrolledDevices"
                                            )
                                        ) {
                                            sessionManager.setInt(
                                                "nonSubscriptionEnrolledDevices",
                                                dataObject.getInt("nonSubscriptionEnrolledDevices")
                                            )
                                        }
                                        // An absent or non-array value leaves allProfiles as it
                                        // was emptied before the request.
                                        if (Utils.contains(
                                                dataObject,
                                                "nonSubscriptionUserProfiles"
                                            ) && dataObject.get("nonSubscriptionUserProfiles") is JSONArray
                                        ) {
                                            val profilesJSONArray =
                                                dataObject.getJSONArray("nonSubscriptionUserProfiles")
                                            // An empty array adds nothing; allProfiles stays empty
                                            // from the clear before the request.
                                            if (profilesJSONArray.length() > 0) {
                                                for (n in 0 until profilesJSONArray.length()) {
                                                    val object1 =
                                                        profilesJSONArray.getJSONObject(n)
                                                    val profile =
                                                        ProfileListModel()
                                                    // _id sets both id and profile_id. A later profileId
                                                    // overrides only profile_id, so
                                                    // {"_id":"a","profileId":"b"} gives id "a" and
                                                    // profile_id "b".
                                                    if (Utils.contains(object1, "_id")) {
                                                        profile.setId(object1.getString("_id"))
                                                        profile.setProfile_id(
                                                            object1.getString(
                                                                "_id"
                                                            )
                                                        )
                                                    }
                                                    if (Utils.contains(object1, "name")) {
                                                        // The profile "name" is the value a pick copies into
                                                        // oldSerialNumber, which registerDevice compares
                                                        // with the device serial.
                                                        profile.setName(object1.getString("name"))
                                                    }
                                                    if (Utils.contains(
                                                            object1,
                                                            "profileName"
                                                        )
                                                    ) {
                                                        // profile_name becomes deviceName on a pick and is
                                                        // the field the add-device handlers compare for
                                                        // duplicate names.
                                                        profile.setProfile_name(
                                                            object1.getString(
                                                                "profileName"
                                                            )
                                                        )
                                                    }
                                                    if (Utils.contains(
                                                            object1,
                                                            "profileId"
                                                        )
                                                    ) {
                                                        profile.setProfile_id(
                                                            object1.getString(
                                                                "profileId"
                                                            )
                                                        )
                                                    }
                                                    if (Utils.contains(object1, "appName")) {
                                                        profile.setAppName(
                                                            object1.getString(
                                                                "appName"
                                                            )
                                                        )
                                                    }
                                                    if (Utils.contains(object1, "userId")) {
                                                        profile.setUserId(object1.getString("userId"))
                                                    }
                                                    if (Utils.contains(
                                                            object1,
                                                            "advancedSettings"
                                                        )
                                                    ) {
                                                        // advancedSettings must be a JSON object here; its
                                                        // text is then handed to Gson.
                                                        val objAdvanceSettings =
                                                            object1.getJSONObject("advancedSettings")

                                                        // Gson parses advancedSettings from the JSON text of
                                                        // the nested object.
                                                        val advanceSettings = Gson().fromJson(
                                                            objAdvanceSettings.toString(),
                                                            ProfileListModel.AdvanceSettings::class.java
                                                        )
                                                        profile.setAdvanceSettings(advanceSettings)
                                                    }
                                                    if (Utils.contains(object1, "pin")) {
                                                        // The pin is applied by registerDevice when this
                                                        // profile is picked and its id still matches
                                                        // selectedProfileId.
                                                        profile.setPin(object1.getString("pin"))
                                                    }
                                                    if (Utils.contains(
                                                            object1,
                                                            "profileCounter"
                                                        )
                                                    ) {
                                                        profile.setProfileCounter(
                                                            object1.getInt(
                                                                "profileCounter"
                                                            )
                                                        )
                                                    }
                                                    // Entries are appended in array order, so a list
                                                    // position equals the array index the server sent.
                                                    allProfiles.add(profile)
                                                }
                                            }
                                        }
                                        if (Utils.contains(dataObject, "userProfiles")) {
                                            val profilesJSONArray =
                                                dataObject.getJSONArray("userProfiles")
                                            if (profilesJSONArray.length() > 0) {
                                                // A new list replaces filteredProfiles only when the
                                                // array has entries. Code holding the old list
                                                // reference does not see the new profiles.
                                                filteredProfiles = ArrayList()
                                                for (n in 0 until profilesJSONArray.length()) {
                                                    val object1 =
                                                        profilesJSONArray.getJSONObject(n)
                                                    // The profile is copied before scrubbing so the pin
                                                    // is still present in object1 when it is read
                                                    // further down.
                                                    val loggedProfile = JSONObject(object1.toString())
                                                    withoutSecrets(loggedProfile)
                                                    Log.e("LoginActivity", "onResponse: Profile Object : $loggedProfile")
                                                    val profile =
                                                        ProfileListModel()
                                                    if (Utils.contains(object1, "_id")) {
                                                        // Same field mapping as for
                                                        // nonSubscriptionUserProfiles, so _id fills both id
                                                        // and profile_id before profileId may override
                                                        // profile_id.
                                                        profile.setId(object1.getString("_id"))
                                                        profile.setProfile_id(
                                                            object1.getString(
                                                                "_id"
                                                            )
                                                        )
                                                    }
                                                    if (Utils.contains(object1, "name")) {
                                                        profile.setName(object1.getString("name"))
                                                    }
                                                    if (Utils.contains(
                                                            object1,
                                                            "profileName"
                                                        )
                                                    ) {
                                                        profile.setProfile_name(
                                                            object1.getString(
                                                                "profileName"
                                                            )
                                                        )
                                                    }
                                                    if (Utils.contains(
                                                            object1,
                                                            "profileId"
                                                        )
                                                    ) {
                                                        profile.setProfile_id(
                                                            object1.getString(
                                                                "profileId"
                                                            )
                                                        )
                                                    }
                                                    if (Utils.contains(object1, "appName")) {
                                                        profile.setAppName(
                                                            object1.getString(
                                                                "appName"
                                                            )
                                                        )
                                                    }
                                                    if (Utils.contains(object1, "userId")) {
                                                        profile.setUserId(object1.getString("userId"))
                                                    }
                                                    if (Utils.contains(
                                                            object1,
                                                            "advancedSettings"
                                                        )
                                                    ) {
                                                        val objAdvanceSettings =
                                                            object1.getJSONObject("advancedSettings")

                                                        val advanceSettings = Gson().fromJson(
                                                            objAdvanceSettings.toString(),
                                                            ProfileListModel.AdvanceSettings::class.java
                                                        )
                                                        profile.setAdvanceSettings(advanceSettings)
                                                    }
                                                    if (Utils.contains(object1, "pin")) {
                                                        profile.setPin(object1.getString("pin"))
                                                    }
                                                    if (Utils.contains(
                                                            object1,
                                                            "profileCounter"
                                                        )
                                                    ) {
                                                        profile.setProfileCounter(
                                                            object1.getInt(
                                                                "profileCounter"
                                                            )
                                                        )
                                                    }
                                                    // Each profile is added to the new list, which the
                                                    // selection dialog later shows as the subscription
                                                    // list.
                                                    filteredProfiles.add(profile)
                                                }
                                            }
                                        }

                                        // This decision uses the stored counts, so a key missing
                                        // from this reply falls back to the value saved by an
                                        // earlier login. If purchasedDevices is above zero, or it
                                        // is not but nonSubscriptionPurchasedDevices is, the
                                        // profiles are offered. Otherwise registerDevice gets the model
                                        // name, and Utils.isDeviceSamsung() decides whether the
                                        // second argument is "PD" or "PDOW".
                                        if (sessionManager.getInt("purchasedDevices") <= 0) {
                                            if (sessionManager.getInt(
                                                    "nonSubscriptionPurchasedDevices"
                                                ) > 0
                                            ) {
                                                // showPurchasedProfiles hands both lists to the
                                                // selection dialog; profilesList becomes this
                                                // filteredProfiles object.
                                                showPurchasedProfiles()
                                            } else {
                                                if (!Utils.isDeviceSamsung()) {
                                                    // On a fresh screen oldSerialNumber and
                                                    // selectedProfileId are still "", so registerDevice
                                                    // takes the server path with the model name.
                                                    registerDevice(
                                                        Utils.getDeviceModelName(),
                                                        "PDOW"
                                                    )
                                                } else {
                                                    registerDevice(
                                                        Utils.getDeviceModelName(),
                                                        "PD"
                                                    )
                                                }
                                            }
                                        } else {
                                            // A positive purchasedDevices skips the
                                            // non-subscription check and opens the selection
                                            // dialog directly.
                                            showPurchasedProfiles()
                                        }
                                    } else {
                                        // A 2xx reply without "data" is matched on respones_msg by
                                        // substring, and the first match wins. For example, a
                                        // message with both "Invalid password" and "Please
                                        // purchase plan" is handled as an invalid password. A
                                        // reply with neither "data" nor respones_msg shows
                                        // nothing, and only the reset at the end of onResponse
                                        // runs.
                                        if (Utils.contains(
                                                responseObject,
                                                "respones_msg"
                                            )
                                        ) {
                                            // optString returns text even for a non-string value,
                                            // so a numeric respones_msg is matched as its digits.
                                            val responseMsg =
                                                responseObject.optString("respones_msg")
                                            val completeResponse =
                                                "Total Seconds took " + getTotalSeconds + "\n" +
                                                        "Country : " + Locale.getDefault().country + " : Error : " + responseMsg
                                            // The upload happens before matching, so every
                                            // non-data reply with a message is logged once
                                            // whatever branch follows.
                                            APIManager(context).uploadErrorLogsOnServer("UserLoginAPI", "Response Error: $completeResponse")
                                            // Only this case clears the password field. The others
                                            // keep it for another attempt.
                                            if (responseMsg.startsWith("Invalid password") || responseMsg.contains("Invalid password")) {
                                                findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                                                findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                                                // The password field is emptied only in the
                                                // invalid-password case; the username is kept.
                                                findCachedViewById<EditText>(R.id.et_password).setText("")
                                                Utils.showAlertDialog(
                                                    context,
                                                    responseMsg
                                                )
                                            } else if (responseMsg.startsWith("Please purchase plan") || responseMsg.contains("Please purchase plan")) {
                                                findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                                                findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                                                Utils.showAlertDialog(
                                                    context,
                                                    responseMsg
                                                )
                                                // device_serial_number is cleared only when it
                                                // contains "_". Any other stored value is kept.
                                                if (sessionManager.getString("device_serial_number")
                                                        .contains("_")
                                                ) {
                                                    sessionManager.setString(
                                                        "device_serial_number",
                                                        ""
                                                    )
                                                }
                                            } else if (responseMsg.startsWith("You can not add more device") || responseMsg.contains("You can not add more device")) {
                                                findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                                                findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                                                Utils.showAlertDialog(
                                                    context,
                                                    responseMsg
                                                )
                                                if (sessionManager.getString("device_serial_number")
                                                        .contains("_")
                                                ) {
                                                    sessionManager.setString(
                                                        "device_serial_number",
                                                        ""
                                                    )
                                                }
                                            } else if (responseMsg.startsWith("Please logout from another device") || responseMsg.contains("Please logout from another device")) {
                                                findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                                                findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                                                // This branch clears the serial before showing the
                                                // dialog; the order has no effect on what is stored.
                                                if (sessionManager.getString("device_serial_number")
                                                        .contains("_")
                                                ) {
                                                    sessionManager.setString(
                                                        "device_serial_number",
                                                        ""
                                                    )
                                                }
                                                // A fixed text is shown here instead of the server
                                                // message.
                                                Utils.showAlertDialog(
                                                    context,
                                                    "You have logged in on another device. Please uninstall on other device and contact our support"
                                                )
                                            } else {
                                                findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                                                findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                                                // The server text appears as a toast first, then the
                                                // alert with the two joined resources.
                                                displayMessage(
                                                    responseMsg
                                                )
                                                // The two string resources are joined as is and
                                                // shown after displayMessage has shown the server
                                                // text.
                                                val completeMessage =
                                                    getString(R.string.uninstall_old_packages) +
                                                            getString(R.string.dont_use_vpn_proxy_and_reboot_retry)
                                                if (sessionManager.getString(
                                                        "device_serial_number"
                                                    )
                                                        .contains("_")
                                                ) {
                                                    sessionManager.setString(
                                                        "device_serial_number",
                                                        ""
                                                    )
                                                }
                                                Utils.showAlertDialog(
                                                    context,
                                                    completeMessage
                                                )
                                            }
                                        }
                                    }
                                } else {
                                    // A reply whose response.code() is not 200 or 201 uses the same
                                    // message matching, plus the "Invalid serial number." case.
                                    if (Utils.contains(
                                            responseObject,
                                            "respones_msg"
                                        )
                                    ) {
                                        val responseMsg =
                                            responseObject.optString("respones_msg")
                                        val completeResponse =
                                            "Total Seconds took " + getTotalSeconds + "\n" +
                                                    "Country : " + Locale.getDefault().country + " : Error : " + responseMsg
                                        // Uploaded before matching, as in the 2xx branch.
                                        APIManager(context).uploadErrorLogsOnServer("UserLoginAPI", "Response Error: $completeResponse")
                                        if (responseMsg.startsWith("Invalid password") || responseMsg.contains("Invalid password")) {
                                            findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                                            findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                                            findCachedViewById<EditText>(R.id.et_password).setText("")
                                            Utils.showAlertDialog(
                                                context,
                                                responseMsg
                                            )
                                        } else if (responseMsg.startsWith("Please purchase plan") || responseMsg.contains("Please purchase plan")) {
                                            findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                                            findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                                            Utils.showAlertDialog(
                                                context,
                                                responseMsg
                                            )
                                            if (sessionManager.getString("device_serial_number")
                                                    .contains("_")
                                            ) {
                                                sessionManager.setString(
                                                    "device_serial_number",
                                                    ""
                                                )
                                            }
                                        } else if (responseMsg.startsWith("You can not add more device") || responseMsg.contains("You can not add more device")) {
                                            findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                                            findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                                            Utils.showAlertDialog(
                                                context,
                                                responseMsg
                                            )
                                            if (sessionManager.getString("device_serial_number")
                                                    .contains("_")
                                            ) {
                                                sessionManager.setString(
                                                    "device_serial_number",
                                                    ""
                                                )
                                            }
                                        } else if (responseMsg.startsWith("Please logout from another device") || responseMsg.contains("Please logout from another device")) {
                                            findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                                            findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                                            Utils.showAlertDialog(
                                                context,
                                                "You have logged in on another device. Please uninstall on other device and contact our support"
                                            )
                                            if (sessionManager.getString("device_serial_number")
                                                    .contains("_")
                                            ) {
                                                sessionManager.setString(
                                                    "device_serial_number",
                                                    ""
                                                )
                                            }
                                        } else if (responseMsg.startsWith("Invalid serial number.") || responseMsg.contains("Invalid serial number.")) {
                                            // Clearing serial_number makes the next login with iv
                                            // and encryptedData generate and store a new one.
                                            findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                                            findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                                            sessionManager.setString("serial_number", "")
                                            // No dialog or toast is shown for this case; only
                                            // serial_number is cleared and the status texts are
                                            // set to "".
                                            showStatus("", "")
                                        } else {
                                            findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                                            findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                                            displayMessage(
                                                responseMsg
                                            )
                                            val completeMessage =
                                                getString(R.string.uninstall_old_packages) +
                                                        getString(R.string.dont_use_vpn_proxy_and_reboot_retry)
                                            Utils.showAlertDialog(
                                                context,
                                                completeMessage
                                            )
                                            if (sessionManager.getString("device_serial_number")
                                                    .contains("_")
                                            ) {
                                                sessionManager.setString(
                                                    "device_serial_number",
                                                    ""
                                                )
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (response.errorBody() != null) {
                                    // The error body is consumed here and reused for the log, the
                                    // upload and the parse.
                                    val responseBody = response.errorBody()!!.string()
                                    Log.e(
                                        "LoginActivity",
                                        "onResponse: ERROR Body : $responseBody"
                                    )
                                    Utils.writeLogToFile(context,
                                        "LoginActivity : onResponse : setUserLogin : Error : $responseBody")

                                    val endTime = System.currentTimeMillis()
                                    val getTotalSeconds =
                                        TimeUnit.MILLISECONDS.toSeconds(endTime - startTime)
                                    val completeResponse =
                                        "Total Seconds took " + getTotalSeconds + "\n" +
                                                "Country : " + Locale.getDefault().country + " : Error : " + responseBody
                                    // Every error body is uploaded, including ones that are not
                                    // JSON.
                                    APIManager(context).uploadErrorLogsOnServer("UserLoginAPI", "Response Error: $completeResponse")

                                    // Only text that starts with "{" and ends with "}" is parsed.
                                    // Any other body is logged and uploaded but shows the user no
                                    // message. A body ending in "}\n" also fails this check.
                                    if (responseBody.startsWith("{") && responseBody.endsWith(
                                            "}"
                                        )
                                    ) {
                                        // The same message matching as the body branch runs on
                                        // this parsed error body.
                                        val responseObject = JSONObject(responseBody)
                                        if (Utils.contains(
                                                responseObject,
                                                "respones_msg"
                                            )
                                        ) {
                                            val responseMsg =
                                                responseObject.optString("respones_msg")
                                            if (responseMsg.startsWith("Invalid password") || responseMsg.contains("Invalid password")) {
                                                findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                                                findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                                                findCachedViewById<EditText>(R.id.et_password).setText("")
                                                Utils.showAlertDialog(
                                                    context,
                                                    responseMsg
                                                )
                                            } else if (responseMsg.startsWith("Please purchase plan") || responseMsg.contains("Please purchase plan")) {
                                                findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                                                findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                                                Utils.showAlertDialog(
                                                    context,
                                                    responseMsg
                                                )
                                                if (sessionManager.getString("device_serial_number")
                                                        .contains("_")
                                                ) {
                                                    sessionManager.setString(
                                                        "device_serial_number",
                                                        ""
                                                    )
                                                }
                                            } else if (responseMsg.startsWith("You can not add more device") || responseMsg.contains("You can not add more device")) {
                                                findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                                                findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                                                Utils.showAlertDialog(
                                                    context,
                                                    responseMsg
                                                )
                                                if (sessionManager.getString("device_serial_number")
                                                        .contains("_")
                                                ) {
                                                    sessionManager.setString(
                                                        "device_serial_number",
                                                        ""
                                                    )
                                                }
                                            } else if (responseMsg.startsWith("Please logout from another device") || responseMsg.contains("Please logout from another device")) {
                                                findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                                                findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                                                Utils.showAlertDialog(
                                                    context,
                                                    "You have logged in on another device. Please uninstall on other device and contact our support"
                                                )
                                                if (sessionManager.getString("device_serial_number")
                                                        .contains("_")
                                                ) {
                                                    sessionManager.setString(
                                                        "device_serial_number",
                                                        ""
                                                    )
                                                }
                                            } else if (responseMsg.startsWith("Invalid serial number.") || responseMsg.contains("Invalid serial number.")) {
                                                findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                                                findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                                                sessionManager.setString("serial_number", "")
                                                showStatus(
                                                    "",
                                                    ""
                                                )
                                            } else {
                                                findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                                                findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                                                displayMessage(
                                                    responseMsg
                                                )
                                                // Unlike the other generic branches, this one shows
                                                // the server message in the dialog instead of the
                                                // uninstall and VPN text.
                                                Utils.showAlertDialog(
                                                    context,
                                                    responseMsg
                                                )
                                                if (sessionManager.getString("device_serial_number")
                                                        .contains("_")
                                                ) {
                                                    sessionManager.setString(
                                                        "device_serial_number",
                                                        ""
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                            findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                            dialogLoader.hideDialog()
                        }

                        // On failure no dialog is shown. The statuses are cleared, the UI is
                        // restored and the timing is uploaded.
                        override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                            setStatus("")
                            setDeviceStatus("")
                            setDeviceSubscriptionStatus("")
                            // t.message can be null, so the elvis keeps the log line from ending
                            // in the text "null".
                            Utils.writeLogToFile(context,
                                "LoginActivity : onFailure : setUserLogin : ${t.message ?: ""}")
                            findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                            findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                            t.printStackTrace()
                            val endTime = System.currentTimeMillis()
                            val getTotalSeconds =
                                TimeUnit.MILLISECONDS.toSeconds(endTime - startTime)
                            // The failure text is added only when the throwable has a non-empty
                            // message.
                            val completeResponse =
                                if (t.message != null && !TextUtils.isEmpty(t.message)) {
                                    "Total Seconds took " + getTotalSeconds + "\n" +
                                            "Country : " + Locale.getDefault().country + "\n" +
                                            "Failed Status : " + t.message
                                } else {
                                    "Total Seconds took " + getTotalSeconds + "\n" +
                                            "Country : " + Locale.getDefault().country
                                }
                            // Uses the "FAILED" prefix, unlike the "Response Error" prefix of
                            // replies that reached the server.
                            APIManager(context).uploadErrorLogsOnServer("UserLoginAPI", "FAILED : $completeResponse")
                            dialogLoader.hideDialog()
                        }
                    })
                }
            } else {
                // Without a connection no request is made. The UI is restored and a toast is
                // shown.
                findCachedViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                findCachedViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                dialogLoader.hideDialog()
                Utils.showToast(context, getString(R.string.no_internet))
            }
        } catch (ex: Exception) {
            // This catch covers only the code that runs before the call is queued. onResponse and
            // onFailure run later, outside this try, so a JSONException thrown while parsing the
            // reply is not caught here.
            ex.printStackTrace()
        }
    }

    /**
     * Removes every "token" and "pin" key at any depth, in place, and keeps all other keys. For
     * example {"data":{"token":"x","user":{"pin":"1"}}} becomes {"data":{"user":{}}}. The removals
     * happen before keys() is walked, so this object's key set does not change during the loop.
     */
    private fun withoutSecrets(value: Any?) {
        // Values other than objects and arrays, such as strings and numbers, match no branch and
        // are left as they are.
        when (value) {
            is JSONObject -> {
                value.remove("token")
                value.remove("pin")
                // opt returns the nested value for each key, so objects and arrays inside objects
                // are scrubbed too.
                value.keys().forEach { withoutSecrets(value.opt(it)) }
            }
            is JSONArray -> for (i in 0 until value.length()) withoutSecrets(value.opt(i))
        }
    }

    /**
     * Builds a two-button dialog that cannot be cancelled, so the dialog closes only if one of the
     * listeners dismisses it. A null listener leaves that button with no action.
     */
    fun showTwoButtonDialog(
        messageTitle: String?,
        messageText: String?,
        positiveListener: View.OnClickListener?,
        negativeListener: View.OnClickListener?
    ) {
        // Each call replaces errorDialog with a new instance.
        errorDialog = AppCompatDialog(this@LoginActivity)
        errorDialog!!.setCancelable(false)
        // ll_login is passed only for layout params. attachToRoot is false, so the view is
        // attached by setContentView.
        val dialogView: View = LayoutInflater.from(this@LoginActivity)
            .inflate(R.layout.item_two_button_dialog, findCachedViewById<FrameLayout>(R.id.ll_login), false)
        errorDialog!!.setContentView(dialogView)
        // The four views are looked up in the inflated view, not the dialog, so this works before
        // show().
        val dialogTitle: TextView = dialogView.findViewById(R.id.tv_dialog_title)
        val dialogMessage: TextView = dialogView.findViewById(R.id.tv_dialog_message)
        val negativeButton: TextView = dialogView.findViewById(R.id.tv_negative)
        val positiveButton: TextView = dialogView.findViewById(R.id.tv_positive)
        // A null title or message shows as empty text.
        dialogTitle.text = messageTitle
        dialogMessage.text = messageText
        positiveButton.setOnClickListener(positiveListener)
        negativeButton.setOnClickListener(negativeListener)
        // window can be null, so the transparent background, full-width layout and centering are
        // applied only when it exists.
        if (errorDialog!!.window != null) {
            errorDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            errorDialog!!.window!!.setLayout(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            errorDialog!!.window!!.setGravity(Gravity.CENTER)
        }
        // The dialog is shown only while the activity is neither finishing nor destroyed, since
        // showing it on a dead activity's window throws.
        if (!isFinishing && !isDestroyed)
            errorDialog!!.show()
    }
    /**
     * The selection handlers change the selected flags on these elements in place and then notify
     * the adapters. Both lists must be filled before the dialog is built, because empty lists get
     * no adapter.
     */
    var profilesList = ArrayList<ProfileListModel>()
    /**
     * Filled by showPurchasedProfiles from allProfiles before the dialog is built.
     */
    var nonSubsProfilesList = ArrayList<ProfileListModel>()


    /**
     * This builds a new selection dialog on every call and replaces the reference in
     * dialog. The handlers inside dismiss the confirm dialog (errorDialog). The lateinit
     * sessionManager and context must be set before this is called, and the activity layout must
     * contain et_user_name and ll_login.
     */
    fun showProfileSelectionDialog() {
        // The previous dialog reference is dropped; registerDevice's callbacks dismiss whichever
        // dialog this field holds when they run.
        dialog = AppCompatDialog(this)
        dialog!!.setCancelable(false)
        // ll_login is passed only so the inflated root gets layout params. It is not attached,
        // because the dialog takes the view through setContentView.
        val view = LayoutInflater.from(this).inflate(
            R.layout.item_subscription_non_subscription, findViewById<FrameLayout>(
                R.id.ll_login
            ), false
        )
        dialog!!.setContentView(view)
        val llSubsProfileList = view.findViewById<LinearLayout>(R.id.ll_subs_profile_list)
        val rbSubscription = view.findViewById<RadioButton>(R.id.rb_subscription)
        val rvSubsDeviceList = view.findViewById<RecyclerView>(R.id.rv_subs_device_list)
        val llSubsEnterDeviceName = view.findViewById<LinearLayout>(R.id.ll_subs_enter_device_name)
        // The device name fields are rebound to the new dialog's views on each call, and both
        // start as the device model name.
        etSubsDeviceName = view.findViewById<EditText>(R.id.et_subs_device_name)
        val btnSubsSubmitDevice = view.findViewById<Button>(R.id.btn_subs_submit_device)
        val tvSubsUsedAvailable = view.findViewById<TextView>(R.id.tv_subs_used_available)
        val llNonSubsProfileList = view.findViewById<LinearLayout>(R.id.ll_non_subs_profile_list)
        val rbNonSubscription = view.findViewById<RadioButton>(R.id.rb_non_subscription)
        val rvNonSubsDeviceList = view.findViewById<RecyclerView>(R.id.rv_non_subs_device_list)
        val llNonSubsEnterDeviceName =
            view.findViewById<LinearLayout>(R.id.ll_non_subs_enter_device_name)
        etNonSubsDeviceName = view.findViewById<EditText>(R.id.et_non_subs_device_name)
        val btnNonSubSubmitDevice = view.findViewById<Button>(R.id.btn_non_sub_submit_device)
        val tvNSubsUsedAvailable = view.findViewById<TextView>(R.id.tv_non_subs_used_available)
        val llPurchasePlan = view.findViewById<LinearLayout>(R.id.ll_purchase_plan)
        val btnPurchasePlan = view.findViewById<Button>(R.id.btn_purchase_plan)
        val llMainSubsNonSubs = view.findViewById<LinearLayout>(R.id.ll_main_subs_non_subs)
        val ivProfileHelp = view.findViewById<ImageView>(R.id.iv_profile_help)
        val nestedScrollSubs = view.findViewById<NestedScrollView>(R.id.nested_scroll_subs)
        val nestedScroll = view.findViewById<NestedScrollView>(R.id.nested_scroll_non_subs)
        val tvTransferLicense = view.findViewById<TextView>(R.id.tv_transfer_license)
        val llTransferLicense = view.findViewById<LinearLayout>(R.id.ll_transfer_license)

        // Two columns on tablets, one column otherwise
         val  layoutManagerSubs =if (Utils.checkIsTablet(this)) GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false) else GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)

        rvSubsDeviceList.setLayoutManager(layoutManagerSubs)

        // Each RecyclerView gets its own LayoutManager, because one instance cannot be attached to
        // two RecyclerViews.
        val layoutManagerNSubs =
            if (Utils.checkIsTablet(this)) GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false) else GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)

        rvNonSubsDeviceList.setLayoutManager(layoutManagerNSubs)

        val subsEnrolledDevices = sessionManager.getInt("enrolledDevices")
        val pSubscribed = sessionManager.getInt("purchasedDevices")
        // Available slots are purchased minus enrolled. With purchased 5 and enrolled 3 the label
        // reads "Used (3)/Available (2)". Nothing clamps the result, so if enrolled exceeds
        // purchased the negative number is shown as is.
        val subsAvailableDevices = pSubscribed - subsEnrolledDevices
        tvSubsUsedAvailable.text =
            "License: Used (${sessionManager.getInt("enrolledDevices")})/Available ($subsAvailableDevices)"
        // Example: 2 purchased and 2 enrolled non-subscription devices give "Available (0)".
        val nonSubsEnrolledDevices = sessionManager.getInt("nonSubscriptionEnrolledDevices")
        val nonSubsSubscribed = sessionManager.getInt("nonSubscriptionPurchasedDevices")
        val subsAvailableNonSubsDevices = nonSubsSubscribed - nonSubsEnrolledDevices
        tvNSubsUsedAvailable.text =
            "License: Used (${sessionManager.getInt("nonSubscriptionEnrolledDevices")})/Available ($subsAvailableNonSubsDevices)"
        etSubsDeviceName.setText(Utils.getDeviceModelName())
        etNonSubsDeviceName.setText(Utils.getDeviceModelName())

        // The subscription and non-subscription choice is offered only while neither kind has any
        // enrolled device, with subscription checked by default. Once either count is above zero,
        // both radio buttons are hidden.
        if (sessionManager.getInt("enrolledDevices") == 0) {
            if (sessionManager.getInt("nonSubscriptionEnrolledDevices") == 0) {
                rbSubscription.visibility = View.VISIBLE
                rbNonSubscription.visibility = View.VISIBLE
                rbSubscription.isChecked = true
                // These row visibilities are provisional; the purchased-count blocks further down
                // overwrite them when purchasedDevices or nonSubscriptionPurchasedDevices is above
                // zero.
                if (subsAvailableDevices == 0) {
                    llSubsEnterDeviceName.visibility = View.VISIBLE
                } else {
                    llSubsEnterDeviceName.visibility = View.GONE
                }
                if (subsAvailableNonSubsDevices == 0) {
                    llNonSubsEnterDeviceName.visibility = View.VISIBLE
                } else {
                    llNonSubsEnterDeviceName.visibility = View.GONE
                }
            } else {
                // Once any device is enrolled neither radio button shows, so a list is chosen only
                // by tapping an item or submitting a name.
                rbSubscription.visibility = View.GONE
                rbNonSubscription.visibility = View.GONE
            }
        } else {
            rbSubscription.visibility = View.GONE
            rbNonSubscription.visibility = View.GONE
        }

        // The available counts are Ints passed by value. The listener keeps the numbers as they
        // were when the dialog was built, even if the session values change later.
        tvTransferLicense.setOnClickListener(
            TransferLicenseClickListener(
                this,
                subsAvailableDevices,
                llSubsProfileList,
                subsAvailableNonSubsDevices,
                llNonSubsProfileList,
                llMainSubsNonSubs,
                llTransferLicense
            )
        )

        // Each radio button's handler receives the other button along with the one that changed.
        rbSubscription.setOnCheckedChangeListener { buttonView, isChecked ->
            onNonSubscriptionChecked(
                rbNonSubscription,
                buttonView,
                isChecked
            )
        }

        // Bound to the non-subscription button; checking it clears rbSubscription.
        rbNonSubscription.setOnCheckedChangeListener { buttonView, isChecked ->
            onSubscriptionChecked(
                rbSubscription,
                buttonView,
                isChecked
            )
        }


        // The adapter is attached only when there are profiles. An empty list leaves the
        // RecyclerView hidden with no adapter, so the refresh in resetSelection skips it.
        if (profilesList.size > 0) {
            rvSubsDeviceList.visibility = View.VISIBLE
            // Built per dialog, this listener captures this dialog's RecyclerViews and list
            // layout, so a later dialog never reuses it.
            val listener = object : ProfileListAdapter.SelectionListener {
                override fun onItemSelected(
                    position: Int,
                    model: ProfileListModel,
                    selected: Boolean
                ) {
                    // Only a selection opens the confirmation. A deselect callback does nothing.
                    // Confirming applies the profile, and cancelling clears the selection in both
                    // lists.
                    if (selected) {
                        // The confirm dialog replaces errorDialog; its positive handler applies
                        // the pick and its negative handler clears selections in both lists.
                        showTwoButtonDialog(
                            "Device selection",
                            getString(R.string.device_select_popup_message),
                            View.OnClickListener { view: View? ->
                                this.onProfileSelected(
                                    this@LoginActivity,
                                    position,
                                    llSubsProfileList,
                                    view
                                )
                            },
                            { view: View? ->
                                resetSelection(
                                    this@LoginActivity,
                                    rvSubsDeviceList,
                                    rvNonSubsDeviceList,
                                    view
                                )
                            }
                        )
                    }
                }

                private fun onProfileSelected(
                    activity: LoginActivity,
                    position: Int,
                    llSubsProfileList: LinearLayout,
                    view: View?
                ) {
                    if (activity.errorDialog != null) {
                        // The confirm dialog is dismissed before any check, so a failed check
                        // leaves only the toast on screen.
                        activity.errorDialog?.dismiss()
                    }
                    // The position must be a valid index into profilesList, or this throws.
                    // Afterwards exactly one profile in this list is marked selected. The other
                    // list is left untouched.
                    activity.profilesList[position].selected = true

                    for (i in activity.profilesList.indices) {
                        if (i != position) {
                            activity.profilesList[i].selected = false
                        }
                    }

                    if (activity.profilesList.size > 0) {
                        // The old serial number and device name are stored before the checks below
                        // run. They stay set even when validation fails and a toast is shown instead.
                        activity.oldSerialNumber = activity.profilesList[position].name
                        activity.deviceName = activity.profilesList[position].profile_name
                        // A profile with an empty name stops here silently, with no toast and no
                        // loader.
                        if (!TextUtils.isEmpty(activity.profilesList[position].name)) {
                            // The username comes from the activity's login field, not from the
                            // dialog.
                            if (activity.findViewById<EditText>(R.id.et_user_name).text.toString().trim().length == 0) {
                                Utils.showToast(
                                    activity.context,
                                    activity.resources.getString(R.string.enter_username_error)
                                )
                            } else if (llSubsProfileList.visibility == View.VISIBLE && TextUtils.isEmpty(
                                    activity.oldSerialNumber
                                )
                            ) {
                                Utils.showToast(
                                    activity.context,
                                    activity.resources.getString(R.string.please_select_device_from_list)
                                )
                            } else {
                                // The profile id, selected profile and loader are set only after the
                                // username and serial checks pass. The loader is shown before
                                // registerDevice is called.
                                activity.selectedProfileId = activity.profilesList[position].id
                                // selectedProfile is set last, so registerDevice can apply its pin
                                // and settings when the ids match.
                                activity.selectedProfile = activity.profilesList[position]

                                // The loader is hidden by registerDevice's response and failure
                                // callbacks.
                                activity.dialogLoader.showDialog()

                                // The app name passed to registerDevice depends on two things: whether the
                                // device is Samsung, and whether the pick came from the
                                // subscription or the non-subscription list.
                                if (!Utils.isDeviceSamsung()) {
                                    registerDevice(
                                        activity.deviceName,
                                     "PDOW"
                                    )
                                } else {
                                    registerDevice(
                                        activity.deviceName,
                                      "PD"
                                    )
                                }
                            }
                        }
                    }
                }

                private fun resetSelection(
                    activity: LoginActivity,
                    rvSubsDeviceList: RecyclerView,
                    rvNonSubsDeviceList: RecyclerView,
                    view: View?
                ) {
                    // Cancelling clears the selected flags in both lists, whichever list raised
                    // it. It then refreshes both adapters, so no row stays marked.
                    if (activity.profilesList.isNotEmpty()) {
                        for (i in activity.profilesList.indices) {
                            activity.profilesList[i].selected = false
                        }
                    }

                    if (activity.nonSubsProfilesList.isNotEmpty()) {
                        for (i in activity.nonSubsProfilesList.indices) {
                            activity.nonSubsProfilesList[i].selected = false
                        }
                    }

                    if (activity.errorDialog != null) {
                        activity.errorDialog?.dismiss()
                    }
                    if (rvSubsDeviceList.adapter != null) {
                        // notifyDataSetChanged redraws every row, so the cleared flags show at
                        // once.
                        rvSubsDeviceList.adapter?.notifyDataSetChanged()
                    }
                    if (rvNonSubsDeviceList.adapter != null) {
                        rvNonSubsDeviceList.adapter?.notifyDataSetChanged()
                    }
                }
            }
            // The username is read from the activity's field, not the dialog's, and trimmed once
            // here. Later edits to that field do not reach this adapter, but the confirm handler
            // reads the field again.
            val adapter = ProfileListAdapter(
                this,
                this@LoginActivity.profilesList,
                findViewById<EditText>(R.id.et_user_name).text.toString().trim(),
                listener
            )

            rvSubsDeviceList.setAdapter(adapter)
        } else {
            rvSubsDeviceList.visibility = View.GONE
            // With no profiles to list, the device name entry is shown only while unused slots
            // remain.
            if (subsAvailableDevices > 0) {
                llSubsEnterDeviceName.visibility = View.VISIBLE
            } else {
                llSubsEnterDeviceName.visibility = View.GONE
            }
        }

        /* Non subscription radio profile listing */
        if (nonSubsProfilesList.size > 0) {
            rvNonSubsDeviceList.visibility = View.VISIBLE
            val listener = object : ProfileListAdapter.SelectionListener {
                override fun onItemSelected(
                    position: Int,
                    model: ProfileListModel,
                    selected: Boolean
                ) {
                    if (selected) {
                        showTwoButtonDialog(
                            "Device selection",
                            getString(R.string.device_select_popup_message),
                            View.OnClickListener { view: View? ->
                                this.onProfileSelected(
                                    this@LoginActivity,
                                    position,
                                    llNonSubsProfileList,
                                    view
                                )
                            },
                            { view: View? ->
                                resetSelection(
                                    this@LoginActivity,
                                    rvSubsDeviceList,
                                    rvNonSubsDeviceList,
                                    view
                                )
                            }
                        )
                    }
                }

                // Mirrors the subscription handler over nonSubsProfilesList, with the
                // non-subscription codes passed to registerDevice.
                private fun onProfileSelected(
                    activity: LoginActivity,
                    position: Int,
                    llNonSubsProfileList: LinearLayout,
                    view: View?
                ) {
                    if (activity.errorDialog != null) {
                        activity.errorDialog?.dismiss()
                    }
                    // Only this list's flags change; the subscription list keeps any earlier
                    // selection flag.
                    activity.nonSubsProfilesList[position].selected = true

                    for (i in activity.nonSubsProfilesList.indices) {
                        if (i != position) {
                            activity.nonSubsProfilesList[i].selected = false
                        }
                    }

                    if (activity.nonSubsProfilesList.size > 0) {
                        activity.oldSerialNumber = activity.nonSubsProfilesList[position].name
                        activity.deviceName = activity.nonSubsProfilesList[position].profile_name
                        if (!TextUtils.isEmpty(activity.nonSubsProfilesList[position].name)) {
                            if (activity.findViewById<EditText>(R.id.et_user_name).text.toString().trim().length == 0) {
                                Utils.showToast(
                                    activity.context,
                                    activity.resources.getString(R.string.enter_username_error)
                                )
                            } else if (llNonSubsProfileList.visibility == View.VISIBLE && TextUtils.isEmpty(
                                    activity.oldSerialNumber
                                )
                            ) {
                                Utils.showToast(
                                    activity.context,
                                    activity.resources.getString(R.string.please_select_device_from_list)
                                )
                            } else {
                                activity.selectedProfileId = activity.nonSubsProfilesList[position].id
                                activity.selectedProfile = activity.nonSubsProfilesList[position]

                                activity.dialogLoader.showDialog()

                                if (!Utils.isDeviceSamsung()) {
                                    registerDevice(
                                        activity.deviceName,
                                        "PDOWOT"
                                    )
                                } else {
                                    registerDevice(
                                        activity.deviceName,
                                      "PDOT"
                                    )
                                }
                            }
                        }
                    }
                }

                // Same reset as the subscription listener, but the confirm dialog is dismissed
                // after the adapters are refreshed rather than before.
                private fun resetSelection(
                    activity: LoginActivity,
                    rvSubsDeviceList: RecyclerView,
                    rvNonSubsDeviceList: RecyclerView,
                    view: View?
                ) {
                    if (activity.profilesList.isNotEmpty()) {
                        for (i in activity.profilesList.indices) {
                            activity.profilesList[i].selected = false
                        }
                    }

                    if (activity.nonSubsProfilesList.isNotEmpty()) {
                        for (i in activity.nonSubsProfilesList.indices) {
                            activity.nonSubsProfilesList[i].selected = false
                        }
                    }
                    if (rvSubsDeviceList.adapter != null) {
                        rvSubsDeviceList.adapter?.notifyDataSetChanged()
                    }
                    if (rvNonSubsDeviceList.adapter != null) {
                        rvNonSubsDeviceList.adapter?.notifyDataSetChanged()
                    }
                    if (activity.errorDialog != null) {
                        activity.errorDialog?.dismiss()
                    }
                }
            }

            val adapter = ProfileListAdapter(
                this,
                this@LoginActivity.nonSubsProfilesList,
                findViewById<EditText>(R.id.et_user_name).text.toString().trim(),
                listener
            )

            rvNonSubsDeviceList.setAdapter(adapter)
        } else {
            rvNonSubsDeviceList.visibility = View.GONE
            if (subsAvailableNonSubsDevices > 0) {
                llNonSubsEnterDeviceName.visibility = View.VISIBLE
            } else {
                llNonSubsEnterDeviceName.visibility = View.GONE
            }
        }

        /* Subscription radio(SubscriptionEnrolled - subscription purchased devices) */
        if (sessionManager.getInt("purchasedDevices") > 0) {
            // Example: purchasedDevices 3 and enrolledDevices 3 give subsAvailableDevices 0, so
            // the entry row and the whole subscription list are hidden.
            llSubsProfileList.visibility = View.VISIBLE
            //subscription purchased devices == subscription enrolled devices
            if (sessionManager.getInt("purchasedDevices") == sessionManager.getInt(
                    "enrolledDevices"
                )
            ) {
                llSubsEnterDeviceName.visibility = View.GONE
                if (subsAvailableDevices == 0) {
                    llSubsProfileList.visibility = View.GONE
                } else {
                    llSubsProfileList.visibility = View.VISIBLE
                }
            } else {
                // When purchased exceeds enrolled, the name entry is always shown. The device list
                // is hidden whenever at least one slot is free.
                if (subsAvailableDevices > 0) {
                    rvSubsDeviceList.visibility = View.GONE
                }
                llSubsEnterDeviceName.visibility = View.VISIBLE
            }
        } else {
            llSubsProfileList.visibility = View.GONE
        }

        /* NonSubscription radio(nonSubsEnrolled - nonSubsPurchased devices) */
        if (sessionManager.getInt("nonSubscriptionPurchasedDevices") > 0) {
            // Same rules as the subscription block, driven by the non-subscription purchased and
            // enrolled counts.
            llNonSubsProfileList.visibility = View.VISIBLE
            if (sessionManager.getInt("nonSubscriptionPurchasedDevices") == sessionManager.getInt(
                    "nonSubscriptionEnrolledDevices"
                )
            ) {
                llNonSubsEnterDeviceName.visibility = View.GONE
                if (subsAvailableDevices == 0) {
                    llNonSubsProfileList.visibility = View.GONE
                } else {
                    llNonSubsProfileList.visibility = View.VISIBLE
                }
            } else {
                if (subsAvailableNonSubsDevices > 0) {
                    rvNonSubsDeviceList.visibility = View.GONE
                }
                llNonSubsEnterDeviceName.visibility = View.VISIBLE
            }
        } else {
            llNonSubsProfileList.visibility = View.GONE
        }

        /* No subscription and non-subscription purchased devices */
        if (sessionManager.getInt("purchasedDevices") == 0 && sessionManager.getInt(
                "nonSubscriptionPurchasedDevices"
            ) == 0
        ) {
            llMainSubsNonSubs.visibility = View.GONE
            llTransferLicense.visibility = View.GONE
            /* Transfer licence will display after all subs & non-subs slots consumed */
        } else if (subsAvailableDevices == 0 && subsAvailableNonSubsDevices == 0
        ) {
            // Example: subscription 2 purchased and 2 enrolled, non-subscription 0 and 0: both
            // available counts are 0 and devices are enrolled, so the transfer-license layout
            // replaces the lists.
            if (sessionManager.getInt("enrolledDevices") > 0 ||
                sessionManager.getInt("nonSubscriptionEnrolledDevices") > 0
            ) {
                llTransferLicense.visibility = View.VISIBLE
                llMainSubsNonSubs.visibility = View.GONE
            } else {
                llTransferLicense.visibility = View.GONE
                llMainSubsNonSubs.visibility = View.VISIBLE
            }
        } else {
            llTransferLicense.visibility = View.GONE
            llMainSubsNonSubs.visibility = View.VISIBLE
        }

        // The reset is posted to the main looper, so it runs after this method returns and after
        // show() below. The 500 ms delay gives the dialog time to be laid out first.
        Handler(Looper.getMainLooper()).postDelayed(
            { resetScrollPositions(nestedScrollSubs, nestedScroll) },
            500
        )

        // The submit buttons pass this dialog's entry rows, so the handlers check the visibility
        // of the rows on screen.
        btnSubsSubmitDevice.setOnClickListener { view ->
            onSubsAddDeviceClick(
                llSubsEnterDeviceName,
                this,
                view
            )
        }

        btnNonSubSubmitDevice.setOnClickListener { view ->
            onNonSubsAddDeviceClick(
                llNonSubsEnterDeviceName,
                this,
                view
            )
        }

        btnPurchasePlan.setOnClickListener { view ->
            onPurchaseAppClick(
                this, view
            )
        }

        ivProfileHelp.setOnClickListener { view ->
            onBuyMoreInfoClick(
                this, view
            )
        }

        // The window can be null before the dialog is shown. The transparent background lets the
        // layout's own background show through, and MATCH_PARENT makes the dialog fill the screen.
        if (dialog!!.window != null) {
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Set the width and height of the Dialog window
            dialog!!.window!!.setLayout(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            dialog!!.window!!.setGravity(Gravity.CENTER)
        }
        // Showing a dialog on a finishing or destroyed activity throws a window token error, so in
        // that state show() is skipped.
        if (!isFinishing && !isDestroyed) {
            dialog!!.show()
        }
    }
    private var url: String = ""

    // Checking one radio button unchecks the other
    private fun onNonSubscriptionChecked(rbNonSubscription: RadioButton, buttonView: CompoundButton?, isChecked: kotlin.Boolean) {
        // Only a true check clears the other button. That button's own listener then sees false
        // and does nothing, which stops the two handlers from toggling each other in a loop.
        if(isChecked) rbNonSubscription.isChecked = false
    }
    /**
     * Bound to rbNonSubscription; when it becomes checked rbSubscription is cleared, and that
     * button's listener then sees false and stops.
     */
    private fun onSubscriptionChecked(rbSubscription: RadioButton, buttonView: CompoundButton?, isChecked: kotlin.Boolean) {
        if(isChecked) rbSubscription.isChecked = false
    }
    /**
     * Bound to tv_send_details; opens a new forgot-password dialog on each tap.
     */
    private fun onSendDetailsClick(v: View) {
        showForgotPasswordDialog()
    }
    /**
     * Bound to tv_forogt_password; hands off to Utils.sendFeedbackMail and changes nothing on this
     * screen.
     */
    private fun sendFeedback(v: View) {
        Utils.sendFeedbackMail(context, "")
    }
    /**
     * This throws if it runs before alertDialogForgotPwd is assigned.
     */
    private fun dismissForgotPasswordDialog(v: View) { alertDialogForgotPwd!!.dismiss() }

    /**
     * Returns the current selection dialog, or null before showProfileSelectionDialog has run.
     */
    fun getTransferDialog() = dialog
    /**
     * Returns the most recent confirm dialog, or null before showTwoButtonDialog has run.
     */
    fun getLicenseDialog() = errorDialog

    /**
     * The return null inside getOrPut leaves the enclosing function before anything is stored, so
     * an id with no view is never cached and is looked up again on every call. Only found views
     * are remembered.
     */
    fun findViewCached(id: Int): View? =
        viewCache.getOrPut(id) { findViewById(id) ?: return null }

    // A plan is bought: the profiles of the login reply fill the selection dialog
    private fun showPurchasedProfiles() {
        // Both names now refer to one list, so selected flags set by the dialog's handlers land on
        // the profiles performLogin built, and the clear() at the start of the next login empties
        // the dialog's list too.
        profilesList = filteredProfiles
        // allProfiles is never reassigned, so this alias holds for the life of the activity.
        nonSubsProfilesList = allProfiles
        showProfileSelectionDialog()
    }

    // Status texts of the last login reply; no view shows them
    private var status = ""
    private var deviceStatus = ""
    private var deviceSubscriptionStatus = ""

    private fun setStatus(text: String) { status = text }
    private fun setDeviceStatus(text: String) { deviceStatus = text }
    private fun setDeviceSubscriptionStatus(text: String) { deviceSubscriptionStatus = text }
    /**
     * Sets only two of the three status texts; deviceSubscriptionStatus is left as it was.
     */
    private fun showStatus(statusText: String, deviceStatusText: String) {
        setStatus(statusText)
        setDeviceStatus(deviceStatusText)
    }

    /**
     * Shows the message as a toast; every caller follows it with an alert dialog.
     */
    private fun displayMessage(message: String) {
        Utils.showToast(context, message)
    }
}
