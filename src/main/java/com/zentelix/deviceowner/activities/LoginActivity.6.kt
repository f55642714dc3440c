package com.zentelix.deviceowner.activities

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zentelix.deviceowner.R
import com.zentelix.deviceowner.helpers.APIManager
import com.zentelix.deviceowner.helpers.DialogLoader
import com.zentelix.deviceowner.helpers.DownloadApkLoader
import com.zentelix.deviceowner.helpers.NetConnectivity
import com.zentelix.deviceowner.models.ProfileListModel
import com.zentelix.deviceowner.utils.SessionManager
import com.zentelix.deviceowner.utils.Utils
import kotlinx.android.synthetic.main.activity_login.*
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.TimeUnit
import unnamed.ApiClient
import unnamed.BloatwareAppsDialog
import unnamed.DeviceInfo
import unnamed.RetrofitService
import unnamed.a9
import unnamed.c9
import unnamed.fm0
import unnamed.wl0

class LoginActivity : AppCompatActivity() {
    var filteredProfiles: ArrayList<ProfileListModel> = ArrayList()
    var allProfiles: ArrayList<ProfileListModel> = ArrayList()
    private lateinit var context: Context
    private lateinit var sessionManager: SessionManager
    private var errorDialog: BloatwareAppsDialog? = null
    private lateinit var selectedProfile: ProfileListModel
    private lateinit var dialogLoader: DialogLoader
    private lateinit var downloadApkLoader: DownloadApkLoader

    /**
     * Sends the login request and handles the reply in the callback. Empty iv and encryptedData
     * mean a plain login. When both are non-empty they are added to the body and a serial number
     * is made if none is stored. When only one is empty, neither branch runs, so scanBaseUrl is
     * left alone and neither value is sent.
     */
    fun performLogin(iv: String?, encryptedData: String?) {
        try {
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
                    progress_bar.visibility = View.VISIBLE
                    btn_login.visibility = View.GONE
                    // Both lists are emptied so a retry does not add to the results of an earlier
                    // attempt.
                    filteredProfiles.clear()
                    allProfiles.clear()
                    // startTime is taken before the request so the uploaded duration includes the
                    // whole round trip.
                    val startTime = System.currentTimeMillis()
                    val retrofit: fm0 = ApiClient.getInstanceV()
                    val feedApi: RetrofitService = retrofit.b(RetrofitService::class.java)
                    val requestBody = JsonObject()
                    requestBody.addProperty("appVersion", Utils.getAppVersion(context))
                    requestBody.addProperty("appName", "PD")
                    // Email and password are trimmed, so a password with leading or trailing
                    // spaces is sent without them.
                    requestBody.addProperty(
                        "email",
                        et_user_name.text.toString().trim()
                    )
                    requestBody.addProperty(
                        "password",
                        et_password.text.toString().trim()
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
                    loggedBody.remove("password")
                    Log.e("LoginActivity", "Login Type -> Request Body : $loggedBody")
                    val call: a9<JsonObject?> = feedApi.login(requestBody)
                    Log.e("url", call.request().toString())
                    Utils.writeLogToFile(context, "LoginActivity : Device Login Api :  URL : ${call.request()}")
                    // Both callbacks end by showing the button again and hiding dialogLoader.
                    // onResponse skips this only on its early return.
                    call.z(object : c9<JsonObject?> {
                        override fun onResponse(
                            call: a9<JsonObject?>,
                            response: wl0<JsonObject?>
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
                            // When response.a() is null, the text from response.d() is used
                            // instead.
                            if (response.a() != null) {
                                val responseBody = response.a().toString()
                                // tokens and pins are left out of the logged response
                                val loggedResponse = JSONObject(responseBody)
                                withoutSecrets(loggedResponse)
                                Log.e(
                                    "LoginActivity",
                                    "Response : $loggedResponse"
                                )
                                Utils.writeLogToFile(context,
                                    "LoginActivity : onResponse : setUserLogin : SUCCESS : $loggedResponse")
                                val responseObject = JSONObject(responseBody)

                                val endTime = System.currentTimeMillis()
                                // toSeconds truncates, so 4700 ms is reported as 4.
                                val getTotalSeconds =
                                    TimeUnit.MILLISECONDS.toSeconds(endTime - startTime)

                                // Only 200 and 201 take this branch. Any other value of
                                // response.b() with a body goes to the message matching below.
                                if (response.b() == 200 || response.b() == 201) {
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
                                                refreshProfiles()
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

                                                        // Gson parses advancedSettings from the JSON text of
                                                        // the nested object.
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
                                                    filteredProfiles.add(profile)
                                                }
                                            }
                                        }

                                        // This decision uses the stored counts, so a key missing
                                        // from this reply falls back to the value saved by an
                                        // earlier login. If purchasedDevices is above zero, or it
                                        // is not but nonSubscriptionPurchasedDevices is, the
                                        // license is reloaded. Otherwise showInfo gets the model
                                        // name, and Utils.isDeviceSamsung() decides whether the
                                        // second argument is "PD" or "PDOW".
                                        if (sessionManager.getInt("purchasedDevices") <= 0) {
                                            if (sessionManager.getInt(
                                                    "nonSubscriptionPurchasedDevices"
                                                ) > 0
                                            ) {
                                                runReloadLicense()
                                            } else {
                                                if (!Utils.isDeviceSamsung()) {
                                                    showInfo(
                                                        Utils.getDeviceModelName(),
                                                        "PDOW"
                                                    )
                                                } else {
                                                    showInfo(
                                                        Utils.getDeviceModelName(),
                                                        "PD"
                                                    )
                                                }
                                            }
                                        } else {
                                            runReloadLicense()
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
                                            val responseMsg =
                                                responseObject.optString("respones_msg")
                                            val completeResponse =
                                                "Total Seconds took " + getTotalSeconds + "\n" +
                                                        "Country : " + Locale.getDefault().country + " : Error : " + responseMsg
                                            APIManager(context).uploadErrorLogsOnServer("UserLoginAPI", "Response Error: $completeResponse")
                                            // Only this case clears the password field. The others
                                            // keep it for another attempt.
                                            if (responseMsg.startsWith("Invalid password") || responseMsg.contains("Invalid password")) {
                                                progress_bar.visibility = View.GONE
                                                btn_login.visibility = View.VISIBLE
                                                et_password.setText("")
                                                Utils.showAlertDialog(
                                                    context,
                                                    responseMsg
                                                )
                                            } else if (responseMsg.startsWith("Please purchase plan") || responseMsg.contains("Please purchase plan")) {
                                                progress_bar.visibility = View.GONE
                                                btn_login.visibility = View.VISIBLE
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
                                                progress_bar.visibility = View.GONE
                                                btn_login.visibility = View.VISIBLE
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
                                                progress_bar.visibility = View.GONE
                                                btn_login.visibility = View.VISIBLE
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
                                                progress_bar.visibility = View.GONE
                                                btn_login.visibility = View.VISIBLE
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
                                    // A reply whose response.b() is not 200 or 201 uses the same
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
                                        APIManager(context).uploadErrorLogsOnServer("UserLoginAPI", "Response Error: $completeResponse")
                                        if (responseMsg.startsWith("Invalid password") || responseMsg.contains("Invalid password")) {
                                            progress_bar.visibility = View.GONE
                                            btn_login.visibility = View.VISIBLE
                                            et_password.setText("")
                                            Utils.showAlertDialog(
                                                context,
                                                responseMsg
                                            )
                                        } else if (responseMsg.startsWith("Please purchase plan") || responseMsg.contains("Please purchase plan")) {
                                            progress_bar.visibility = View.GONE
                                            btn_login.visibility = View.VISIBLE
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
                                            progress_bar.visibility = View.GONE
                                            btn_login.visibility = View.VISIBLE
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
                                            progress_bar.visibility = View.GONE
                                            btn_login.visibility = View.VISIBLE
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
                                            progress_bar.visibility = View.GONE
                                            btn_login.visibility = View.VISIBLE
                                            sessionManager.setString("serial_number", "")
                                            showStatus("", "")
                                        } else {
                                            progress_bar.visibility = View.GONE
                                            btn_login.visibility = View.VISIBLE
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
                                if (response.d() != null) {
                                    val responseBody = response.d()!!.string()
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
                                    APIManager(context).uploadErrorLogsOnServer("UserLoginAPI", "Response Error: $completeResponse")

                                    // Only text that starts with "{" and ends with "}" is parsed.
                                    // Any other body is logged and uploaded but shows the user no
                                    // message. A body ending in "}\n" also fails this check.
                                    if (responseBody.startsWith("{") && responseBody.endsWith(
                                            "}"
                                        )
                                    ) {
                                        val responseObject = JSONObject(responseBody)
                                        if (Utils.contains(
                                                responseObject,
                                                "respones_msg"
                                            )
                                        ) {
                                            val responseMsg =
                                                responseObject.optString("respones_msg")
                                            if (responseMsg.startsWith("Invalid password") || responseMsg.contains("Invalid password")) {
                                                progress_bar.visibility = View.GONE
                                                btn_login.visibility = View.VISIBLE
                                                et_password.setText("")
                                                Utils.showAlertDialog(
                                                    context,
                                                    responseMsg
                                                )
                                            } else if (responseMsg.startsWith("Please purchase plan") || responseMsg.contains("Please purchase plan")) {
                                                progress_bar.visibility = View.GONE
                                                btn_login.visibility = View.VISIBLE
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
                                                progress_bar.visibility = View.GONE
                                                btn_login.visibility = View.VISIBLE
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
                                                progress_bar.visibility = View.GONE
                                                btn_login.visibility = View.VISIBLE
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
                                                progress_bar.visibility = View.GONE
                                                btn_login.visibility = View.VISIBLE
                                                sessionManager.setString("serial_number", "")
                                                showStatus(
                                                    "",
                                                    ""
                                                )
                                            } else {
                                                progress_bar.visibility = View.GONE
                                                btn_login.visibility = View.VISIBLE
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
                            progress_bar.visibility = View.GONE
                            btn_login.visibility = View.VISIBLE
                            dialogLoader.hideDialog()
                        }

                        // On failure no dialog is shown. The statuses are cleared, the UI is
                        // restored and the timing is uploaded.
                        override fun onFailure(call: a9<JsonObject?>, t: Throwable) {
                            setStatus("")
                            setDeviceStatus("")
                            setDeviceSubscriptionStatus("")
                            Utils.writeLogToFile(context,
                                "LoginActivity : onFailure : setUserLogin : ${t.message ?: ""}")
                            progress_bar.visibility = View.GONE
                            btn_login.visibility = View.VISIBLE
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
                            APIManager(context).uploadErrorLogsOnServer("UserLoginAPI", "FAILED : $completeResponse")
                            dialogLoader.hideDialog()
                        }
                    })
                }
            } else {
                // Without a connection no request is made. The UI is restored and a toast is
                // shown.
                progress_bar.visibility = View.GONE
                btn_login.visibility = View.VISIBLE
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
        when (value) {
            is JSONObject -> {
                value.remove("token")
                value.remove("pin")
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
        errorDialog = BloatwareAppsDialog(this@LoginActivity)
        errorDialog!!.setCancelable(false)
        // ll_login is passed only for layout params. attachToRoot is false, so the view is
        // attached by setContentView.
        val dialogView: View = LayoutInflater.from(this@LoginActivity)
            .inflate(R.layout.item_two_button_dialog, ll_login, false)
        errorDialog!!.setContentView(dialogView)
        val dialogTitle: TextView = dialogView.findViewById(R.id.tv_dialog_title)
        val dialogMessage: TextView = dialogView.findViewById(R.id.tv_dialog_message)
        val negativeButton: TextView = dialogView.findViewById(R.id.tv_negative)
        val positiveButton: TextView = dialogView.findViewById(R.id.tv_positive)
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
}
