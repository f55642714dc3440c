package com.zentelix.deviceowner.activities

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.zentelix.deviceowner.R
import com.zentelix.deviceowner.helpers.APIManager
import com.zentelix.deviceowner.models.ProfileListModel
import com.zentelix.deviceowner.utils.Keys
import com.zentelix.deviceowner.utils.SessionManager
import com.zentelix.deviceowner.utils.Utils
import kotlinx.android.synthetic.main.activity_login.*
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.TimeUnit
import unnamed.ApiClient
import unnamed.DeviceInfo
import unnamed.a9
import unnamed.c9
import unnamed.wl0

class LoginActivity : AppCompatActivity() {
    lateinit var sessionManager: SessionManager
    lateinit var context: Context
    lateinit var selectedProfile: ProfileListModel

    // Logs in locally when the stored serial number matches this device, otherwise registers the device on the server.
    fun registerDevice(deviceName: String, appName: String) {
        if (Utils.isNetworkAvailable(context)) {
            Log.e("LoginActivity", "registerDevice: Selected Profile Id : " + profileId)
            progress_bar.visibility = View.VISIBLE
            btn_login.visibility = View.GONE

            if (!TextUtils.isEmpty(
                    emailAddress
                ) && emailAddress.equals(DeviceInfo.getSerialNumber(), ignoreCase = false)
                && !TextUtils.isEmpty(profileId)
            ) {
                sessionManager.setBoolean("is_logged_in", true)
                sessionManager.setString("profileId", profileId)
                progress_bar.visibility = View.GONE
                btn_login.visibility = View.VISIBLE

                if (!TextUtils.isEmpty(profileId)) {
                    if (this::selectedProfile.isInitialized) {
                        if (selectedProfile.id.equals(
                                profileId,
                                ignoreCase = false
                            )
                        ) {
                            if (selectedProfile.advanceSettings != null)
                                APIManager(this@LoginActivity).handleAdvanceSettings(selectedProfile.advanceSettings)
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

                sessionManager.setString("deviceName", deviceName)
                completeLogin()
            } else if (TextUtils.isEmpty(sessionManager.getString("firebase_token"))) {
                Utils.showSingleButtonAlertDialog(
                    context,
                    "Error",
                    "Firebase token is empty. Token is required. Please check play services are enabled in device."
                )
            } else {
                val starts = System.currentTimeMillis()
                val requestObject = JsonObject()
                if (!TextUtils.isEmpty(emailAddress)) {
                    requestObject.addProperty(
                        "oldSerialNumber", emailAddress
                    )
                } else {
                    requestObject.addProperty(
                        "oldSerialNumber",
                        sessionManager.getString("old_device_serial_number")
                    )
                }
                requestObject.addProperty(
                    "serialNumber", DeviceInfo.getSerialNumber()
                )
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
                sessionManager.setString("appName", appName)

                val url: String = Keys.ServiceRegisterDevice
                Log.e("LoginActivity", "registerDevice: URL : $url : Request : $requestObject")
                ApiClient.getInstance().postJson(
                    url,
                    requestObject
                )
                    .z(object : c9<JsonObject?> {
                        override fun onResponse(
                            call: a9<JsonObject?>, response: wl0<JsonObject?>
                        ) {
                            progress_bar.visibility = View.GONE
                            btn_login.visibility = View.VISIBLE
                            Log.e("LoginActivity", "registerDevice : onResponse")
                            if (response.a() != null) {
                                Log.e(
                                    "LoginActivity",
                                    "registerDevice : onResponse : Body : " + response.a()
                                )
                                val responseResult: String = response.a().toString()
                                val jObject = JSONObject(responseResult)
                                if (response.b() == 200 || response.b() == 201) {
                                    val end = System.currentTimeMillis() - starts
                                    val endTimeTakenSeconds =
                                        TimeUnit.MILLISECONDS.toSeconds(end)
                                    val complete =
                                        "Total Seconds took " + endTimeTakenSeconds + "\nCountry : " + Locale.getDefault().country
                                    APIManager(context).uploadErrorLogsOnServer(
                                        "RegisterDevice",
                                        "Response Success: $complete"
                                    )
                                    if (Utils.contains(jObject, "data")) {
                                        val dataObj = jObject.getJSONObject("data")
                                        if (Utils.contains(dataObj, "profileId")) {
                                            sessionManager.setString("profileId", dataObj.getString("profileId"))
                                        }
                                    }

                                    if (!TextUtils.isEmpty(profileId) && !TextUtils.isEmpty(
                                            emailAddress
                                        ) && this@LoginActivity::selectedProfile.isInitialized
                                    ) {
                                        if (selectedProfile.id.equals(
                                                profileId,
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

                                    refreshProfiles()
                                } else {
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
                                        if (msg.startsWith("Please purchase plan") || msg.contains(
                                                "Please purchase plan"
                                            ) || msg.startsWith("Please purchase/upgrade plan") || msg.contains(
                                                "Please purchase/upgrade plan"
                                            )
                                        ) {
                                            progress_bar.visibility = View.GONE
                                            btn_login.visibility = View.VISIBLE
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
                                            progress_bar.visibility = View.GONE
                                            btn_login.visibility = View.VISIBLE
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
                                            progress_bar.visibility = View.GONE
                                            btn_login.visibility = View.VISIBLE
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
                                            progress_bar.visibility = View.GONE
                                            btn_login.visibility = View.VISIBLE
                                            Utils.showAlertDialog(context, msg)
                                        }
                                    }
                                }
                            } else {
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
                                if (response.d() != null) {
                                    val errorBody = response.d()!!.string()
                                    Log.e("LoginActivity", "registerDevice : onResponse : Error : $errorBody")
                                    val end = System.currentTimeMillis() - starts
                                    val endTimeTakenSeconds = TimeUnit.MILLISECONDS.toSeconds(end)
                                    val complete =
                                        "Total Seconds took " + endTimeTakenSeconds + "\nCountry : " + Locale.getDefault().country + " : Error : " + errorBody
                                    APIManager(context).uploadErrorLogsOnServer(
                                        "RegisterDevice",
                                        "Response Error: $complete"
                                    )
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
                                                progress_bar.visibility = View.GONE
                                                btn_login.visibility = View.VISIBLE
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
                                                progress_bar.visibility = View.GONE
                                                btn_login.visibility = View.VISIBLE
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
                                                progress_bar.visibility = View.GONE
                                                btn_login.visibility = View.VISIBLE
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
                                                progress_bar.visibility = View.GONE
                                                btn_login.visibility = View.VISIBLE
                                                Utils.showAlertDialog(context, msg)
                                            }
                                        }
                                    }
                                }
                            }

                            progress_bar.visibility = View.GONE
                            btn_login.visibility = View.VISIBLE
                            dialogLoader.hideDialog()

                            if (transferDialog != null && transferDialog!!.isShowing()) {
                                transferDialog!!.dismiss()
                            }
                        }

                        override fun onFailure(call: a9<JsonObject?>, t: Throwable) {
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
                            progress_bar.visibility = View.GONE
                            btn_login.visibility = View.VISIBLE

                            if (transferDialog != null && transferDialog!!.isShowing()) {
                                transferDialog!!.dismiss()
                            }

                            dialogLoader.hideDialog()
                            t.printStackTrace()
                            val end = System.currentTimeMillis() - starts
                            val endTimeTakenSeconds = TimeUnit.MILLISECONDS.toSeconds(end)

                            val complete: String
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

    var emailAddress: String = ""
    var profileId: String = ""
}
