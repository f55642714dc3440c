package com.zentelix.deviceowner.activities

import android.content.Context
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.appcompat.app.AppCompatActivity
import com.zentelix.deviceowner.helpers.DialogLoader
import com.zentelix.deviceowner.helpers.DownloadApkLoader
import com.zentelix.deviceowner.models.ProfileListModel
import com.zentelix.deviceowner.utils.SessionManager
import com.zentelix.deviceowner.utils.Utils
import unnamed.BloatwareAppsDialog

class LoginActivity : AppCompatActivity() {
    // Dialogs & UI
    private var confirmDialog: BloatwareAppsDialog? = null
    private var dialog : BloatwareAppsDialog? = null
    private var errorDialog : BloatwareAppsDialog? = null

    // UI sections
    private var emailLayout : LinearLayout? = null
    private var failedEmailLayout: LinearLayout? = null
    private var forgotPasswordLayout: LinearLayout? = null

    // Helpers / Managers
    private var sessionManager: SessionManager? = null
    private var dialogLoader: DialogLoader? = null
    private var downloadApkLoader: DownloadApkLoader? = null

    private var url: String = ""
    private var emailAddress : String = ""
    private var passwordText: String = ""
    private var selectedProfile : ProfileListModel? = null
    var allProfiles : ArrayList<ProfileListModel> = arrayListOf()
    val filteredProfiles : ArrayList<ProfileListModel> = arrayListOf()
    private val viewCache = mutableMapOf<Int, View>()

    // Checking one radio button unchecks the other
    private fun onNonSubscriptionChecked(rbNonSubscription: RadioButton, buttonView: CompoundButton?, isChecked: kotlin.Boolean) {
        // Only a true check clears the other button. That button's own listener then sees false
        // and does nothing, which stops the two handlers from toggling each other in a loop.
        if(isChecked) rbNonSubscription.isChecked = false
    }
    private fun onSubscriptionChecked(rbSubscription: RadioButton, buttonView: CompoundButton?, isChecked: kotlin.Boolean) {
        if(isChecked) rbSubscription.isChecked = false
    }
    private fun handleRefresh(v: View) {
        this@LoginActivity.showForgotPasswordDialog()
    }
    private fun sendFeedback(v: View) {
        Utils.sendFeedbackMail(context, "")
    }
    /**
     * This throws if it runs before confirmDialog is assigned.
     */
    private fun dismissConfirmDialog(v: View) { confirmDialog!!.dismiss() }

    fun getTransferDialog() = dialog
    fun getLicenseDialog() = errorDialog

    /**
     * Reading this before it is assigned throws, and sendFeedback reads it.
     */
    private lateinit var context: Context
    /**
     * The return null inside getOrPut leaves the enclosing function before anything is stored, so
     * an id with no view is never cached and is looked up again on every call. Only found views
     * are remembered.
     */
    fun findViewCached(id: Int): View? =
        viewCache.getOrPut(id) { findViewById(id) ?: return null }
}
