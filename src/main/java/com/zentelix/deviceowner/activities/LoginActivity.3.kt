package com.zentelix.deviceowner.activities

import android.annotation.SuppressLint
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import com.zentelix.deviceowner.PDCApp
import com.zentelix.deviceowner.R
import com.zentelix.deviceowner.helpers.DownloadApkLoader
import com.zentelix.deviceowner.helpers.NetConnectivity
import com.zentelix.deviceowner.knox.license.LicenseManagerActivity
import com.zentelix.deviceowner.knox.startup.GetAdminActivity
import com.zentelix.deviceowner.models.ProfileListModel
import com.zentelix.deviceowner.receivers.AdminReceiver
import com.zentelix.deviceowner.utils.SessionManager
import com.zentelix.deviceowner.utils.Utils
import org.json.JSONException
import org.json.JSONObject
import unnamed.ApiClient
import unnamed.ApiService
import unnamed.AppExclusionHelper
import unnamed.Call
import unnamed.Callback
import unnamed.LicenseManager
import unnamed.RealtimeDatabase
import unnamed.Response
import unnamed.ServerValues

class LoginActivity : AppCompatActivity() {
    private lateinit var context: Context
    private lateinit var sessionManager: SessionManager
    private var downloadApkLoader: DownloadApkLoader? = null
    private var selectedProfile: ProfileListModel? = null

    /**
     * Reports are stored under the device serial number, so each new report overwrites the
     * previous one for the same device.
     */
    private fun sendErrorReport(err: String) {
        val db = RealtimeDatabase.getInstance()
        val map = db.getReference("errors")
        val hasmap = HashMap<String, Any>()
        hasmap["error_msg"] = err
        // The timestamp is filled in by the database server, not the device clock.
        hasmap["last_msg_timestamp"] = ServerValues.TIMESTAMP
        hasmap["error_type"] = "Login Error"
        hasmap["serial_no"] = sessionManager.getString("device_serial_number")
        // The email is read from the login field at the moment of reporting, trimmed, and may be
        // empty.
        hasmap["email"] = findViewById<EditText>(R.id.et_user_name).text.toString().trim()
        map.child(sessionManager.getString("device_serial_number")).setValue(hasmap)
    }

    private fun sendForgotPasswordEmail(editText: EditText) {
        try {
            if (NetConnectivity.isOnline(context)) {
                val apiService = ApiClient.getClient().create(ApiService::class.java)
                val jsonObject = JsonObject()
                jsonObject.addProperty("email", editText.text.toString().trim())
                val call = apiService.forgotPassword(jsonObject)
                Log.e("url", call.request().toString())
                call.enqueue(object : Callback<JsonObject> {
                    // On a transport failure only the dialog is hidden. The forgot-password panel
                    // stays visible, so the user can retry.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        t.printStackTrace()
                        dialogLoader.hideDialog()
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        dialogLoader.hideDialog()
                        llForgotPassword.visibility = View.GONE
                        // This reads as (code is neither 200 nor 201) OR (body is null). So a 404
                        // with a body fails, and a 201 with a body succeeds.
                        if (response.code() != 200 && response.code() != 201 || response.body() == null) {
                            llSuccessEmail.visibility = View.GONE
                            llFailedEmail.visibility = View.VISIBLE
                            if (response.errorBody() != null) {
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

    private fun navigateToNextScreen() {
        // An activated Samsung device takes priority over the owner-app choice and the Knox
        // checks.
        if (Utils.isDeviceSamsungAndActivated(context)) {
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
                val mainActivity = if (AppExclusionHelper.getInstance().isActive()) Intent(context, MainActivity::class.java)  else Intent(context, OwnerWelcomeActivity::class.java)
                mainActivity.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(mainActivity)
                finish()
            } else {
                if (PDCApp.running) {
                    val licMgr = LicenseManager(context)
                    if (licMgr.isKnoxAvailable()) {
                        // While the license is inactive, this activity is not finished and
                        // "is_first_install" stays unset. The user comes back here once admin or
                        // license setup ends.
                        if (!licMgr.isLicenseActive()) {
                            sessionManager.setInt("is_knox_support", 0)
                            Log.d(TAG, "Getting admin permissions")
                            val mDPM = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                            // Device admin must be active before the license screen is opened;
                            // without it, the admin request screen is opened first.
                            val activeAdmins = mDPM.isAdminActive(ComponentName(context, AdminReceiver::class.java))
                            if (activeAdmins) {
                                Log.d("tag", "We have admin")
                                if (!licMgr.isLicenseActive()) {
                                    val intent = Intent(context, LicenseManagerActivity::class.java)
                                    // Without NEW_TASK or CLEAR_TASK, the login screen stays in
                                    // the back stack under the license screen.
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    startActivity(intent)
                                }
                            } else {
                                Log.d("tag", "We need admin")
                                startActivity(Intent(context, GetAdminActivity::class.java))
                            }
                        } else {
                            sessionManager.setInt("is_first_install", 1)
                            sessionManager.setInt("is_knox_support", 1)
                            val first = Intent(context, MainActivity::class.java)
                            first.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(first)
                            finish()
                        }
                    } else {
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
                    val first = if (AppExclusionHelper.getInstance().isActive()) Intent(context, MainActivity::class.java) else  Intent(context, OwnerWelcomeActivity::class.java)
                    first.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(first)
                    finish()
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun initViews() {
        findViewById<TextView>(R.id.tv_purchase).paintFlags = findViewById<TextView>(R.id.tv_purchase).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(R.id.tv_app_version).text =
            getString(R.string.version) + " : " + Utils.getAppVersion(this)

        // FCM Token
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task -> onFcmTokenResult(this@LoginActivity, task) }

    }

    private fun setClickListeners() {
        findViewById<TextView>(R.id.tv_forogt_password).setOnClickListener { view: View -> sendFeedback(this@LoginActivity, view)}
        findViewById<TextView>(R.id.tv_purchase).setOnClickListener { view: View -> openPaymentWebView(this@LoginActivity, view) }
        findViewById<Button>(R.id.btn_login).setOnClickListener { view: View -> onLoginClick(this@LoginActivity, view) }
        findViewById<EditText>(R.id.et_password).setOnEditorActionListener { v: TextView, actionId: Int, event: KeyEvent -> onEditorAction(this@LoginActivity, v, actionId, event) }
        findViewById<LinearLayout>(R.id.ll_scan_qr_code).setOnClickListener { view: View -> onScanQrClick(this@LoginActivity, view) }
        findViewById<TextView>(R.id.tv_use_owner_app_method).setOnClickListener { view: View -> onOwnerAppClick(this@LoginActivity, view) }
        findViewById<ImageView>(R.id.iv_hide_visible_pw).setOnClickListener { view: View -> onTogglePasswordClick(this@LoginActivity, view) }
        findViewById<TextView>(R.id.tv_send_details).setOnClickListener { view: View -> handleRefresh(this@LoginActivity, view) }
    }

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
            val first =
                if (AppExclusionHelper.getInstance().isActive()) Intent(context, MainActivity::class.java) else  Intent(
                    context,
                    OwnerWelcomeActivity::class.java
                )
            first.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(first)
            finish()
        } else {
            navigateToNextScreen()
        }
    }

    companion object {
        private const val TAG = "LoginActivity"
    }
}
