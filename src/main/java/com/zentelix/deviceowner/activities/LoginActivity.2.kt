package com.zentelix.deviceowner.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import com.zentelix.deviceowner.R
import com.zentelix.deviceowner.helpers.DialogLoader
import com.zentelix.deviceowner.helpers.DownloadApkLoader
import com.zentelix.deviceowner.models.ProfileListModel
import com.zentelix.deviceowner.utils.SessionManager
import com.zentelix.deviceowner.utils.Utils
import unnamed.BloatwareAppsDialog

class LoginActivity : AppCompatActivity() {
    lateinit var context : Context

    var alertDialogForgotPwd: BloatwareAppsDialog? = null
    var dialog: BloatwareAppsDialog? = null
    lateinit var sessionManager: SessionManager

    lateinit var etSubsDeviceName: EditText
    lateinit var etNonSubsDeviceName: EditText

    lateinit var llSuccessEmail: LinearLayout
    lateinit var llFailedEmail: LinearLayout
    lateinit var forgotPasswordLayout: LinearLayout

    lateinit var dialogLoader: DialogLoader
    lateinit var downloadApkLoader: DownloadApkLoader

    var emailAddress = ""
    var passwordText = ""
    var deviceName = ""

    /**
     * filteredProfiles drives the subscription list and its duplicate-name check. allProfiles does
     * the same for the non-subscription list.
     */
    var filteredProfiles = ArrayList<ProfileListModel>()
    var allProfiles = ArrayList<ProfileListModel>()

    /**
     * Show forgot password dialog.
     */
    fun showForgotPasswordDialog() {
        // Any exception here, including a missing view that fails a !!, is only printed. The
        // dialog is then not shown.
        try {
            alertDialogForgotPwd = BloatwareAppsDialog(context)
            alertDialogForgotPwd!!.setContentView(R.layout.item_forgot_password_popup)
            // The dialog cannot be cancelled, so the close icon handler is the only dismiss path
            // set up here.
            alertDialogForgotPwd!!.setCancelable(false)

            val edEmail: EditText = alertDialogForgotPwd!!.findViewById<EditText>(R.id.ed_email)!!
            val btnSendEmail = alertDialogForgotPwd!!.findViewById<Button>(R.id.btn_send_email)
            val ipswClose: ImageView = alertDialogForgotPwd!!.findViewById<ImageView>(R.id.iv_close_forgot_pw)!!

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

            ipswClose.setOnClickListener {
                dismissConfirmDialog(this, it)
            }
            btnSendEmail!!.setOnClickListener {
                onForgotPasswordClick(edEmail, this, tvSuccessMessage, it)
            }

            btnPurchaseApp!!.setOnClickListener {
                onPaymentDialogAction(this, it)
            }

            val window = alertDialogForgotPwd!!.window
            // The transparent background and full-screen size leave the popup layout in charge of
            // its own look and positioning.
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            window.setGravity(Gravity.CENTER)
            alertDialogForgotPwd!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object{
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
                llSubsNonSubsMain.visibility = View.GONE
            } else {
                llSubsNonSubsMain.visibility = View.VISIBLE
            }
            // The transfer-license layout is hidden on every call, whatever the list sizes are.
            llTransferLicense.visibility = View.GONE
        }

        @JvmStatic
        fun resetScrollPositions(
            subsNestedScrollView: NestedScrollView, nonSubsNestedScrollView: NestedScrollView
        ) {
            subsNestedScrollView.t(0)
            subsNestedScrollView.P(0, 0)

            nonSubsNestedScrollView.t(0)
            nonSubsNestedScrollView.P(0, 0)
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
                if(TextUtils.isEmpty(activity.etSubsDeviceName.text.toString().trim())) {
                    activity.etSubsDeviceName.error = activity.getString(R.string.please_enter_device_name)
                    return
                }
            }

            // Names are compared after trimming both sides, case-sensitively: a stored " Tablet "
            // blocks "Tablet", but "tablet" passes. Profiles with a null or empty name are never
            // counted as duplicates.
            val status = activity.filteredProfiles.isNotEmpty() && activity.filteredProfiles.any {
                it.profile_name != null && !TextUtils.isEmpty(it.profile_name) &&
                        it.profile_name.trim().equals(
                            activity.etSubsDeviceName.text.toString().trim(), ignoreCase = false
                        )
            }
            if (status) {
                Utils.showAlertDialog(activity.context, "Same device name already exist. Please add different device name. ")
            } else {
                // The loader is shown before the serial bookkeeping and registration start.
                activity.dialogLoader.showDialog()
                // Email and password are reset to "", so no credentials from an earlier login
                // attempt remain on the activity when the device is registered by name.
                activity.deviceName = activity.etSubsDeviceName.text.toString().trim()
                activity.emailAddress = ""
                activity.passwordText = ""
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
                            activity.sessionManager.setString("serial_number", "")
                        }
                    }
                }
                // The type code sent depends on the manufacturer check, and subscription and
                // non-subscription devices use different codes.
                if (!Utils.isDeviceSamsung()) {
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
            if(llNonSubsEnterDevice.visibility == View.VISIBLE) {
                if(TextUtils.isEmpty(activity.etNonSubsDeviceName.text.toString().trim())) {
                    activity.etNonSubsDeviceName.error = activity.getString(R.string.please_enter_device_name)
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
            if (status) {
                Utils.showAlertDialog(activity.context,  "Same device name already exist. Please add different device name. ")
            } else {
                activity.dialogLoader.showDialog()
                activity.deviceName = activity.etNonSubsDeviceName.text.toString().trim()
                activity.emailAddress = ""
                activity.passwordText = ""
                activity.sessionManager.setString("old_device_serial_number", activity.sessionManager.getString("device_serial_number"))
                Log.e("LoginActivity" , "showExistingProfilePopupDialog: Old Serial Number : "+activity.sessionManager.getString("old_device_serial_number")
                        +" : Device Serial Number  : "+activity.sessionManager.getString("device_serial_number")
                        +" : Serial Number : "+activity.sessionManager.getString("serial_number"))
                if (!TextUtils.isEmpty(activity.sessionManager.getString("device_serial_number"))){
                    if (!TextUtils.isEmpty(activity.sessionManager.getString("serial_number"))){
                        if (activity.sessionManager.getString("device_serial_number").equals(activity.sessionManager.getString(
                                "serial_number"), ignoreCase = false
                            )){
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
            Utils.showSingleButtonAlertDialog(activity.context,
                activity.getString(R.string.app_name),
                "- You can purchase more devices by click on Buy more. " +
                        "\n- You can select any device from devices list or you can add device." +
                        "\n- You can select one device at a time from subscription or non subscription devices list.")
        }
    }
}
