/*
 * Welcome screen that stands between launch and MainActivity, passing on the first-launch flag it
 * received in its starting intent. Continue asks AppExclusionHelper whether the owner app is
 * active: if it is, MainActivity opens; if not, a dialog asks the user to activate it with an adb
 * command. Other controls open the privacy policy in WebViewActivity, skip straight to
 * MainActivity, or copy that adb command to the clipboard. onCreate wires every click listener
 * through getCachedView, which remembers each view it looks up in viewCache.
 */
package com.zentelix.deviceowner.activities

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.zentelix.deviceowner.R
import com.zentelix.deviceowner.utils.SessionManager
import com.zentelix.deviceowner.utils.Utils
import unnamed.AppExclusionHelper

class OwnerWelcomeActivity : AppCompatActivity() {

    lateinit var context: Context
    lateinit var sessionManager: SessionManager

    /**
     * Stays false when the starting intent has no extras or lacks the key, and is passed unchanged
     * to MainActivity.
     */
    var isFirstLaunch = false
    /**
     * Maps a view id to the view getCachedView found for it; filled lazily for the activity's
     * lifetime.
     */
    private val viewCache = mutableMapOf<Int, View>()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_owner_welcome)
        context = this
        sessionManager = SessionManager.getInstance(this)

        if (intent != null && intent.extras != null) {
            val bundle = intent.extras!!
            isFirstLaunch = bundle.getBoolean("is_first_launch")
        }

        // Must follow setContentView, since the view lookups search the inflated layout.
        setupClickListeners()

    }

    fun openPrivacyPolicy(view: View) {
        val intent = Intent(context, WebViewActivity::class.java)
        // The privacy policy address travels as a plain string extra under the COLUMN_URL key.
        intent.putExtra("COLUMN_URL", "https://vendor.example/privacy-policy")
        startActivity(intent)
    }

    fun handleContinueClick(view: View) {
        // Only an active owner app lets Continue proceed; otherwise the user can still copy the
        // command or use skip.
        if (AppExclusionHelper.getInstance().isOwnerAppActive()) {
            openMainActivity()
        } else {
            // Wrapping the context applies the AlertDialogCustom style to the dialog.
            val themedContext: Context = ContextThemeWrapper(context, R.style.AlertDialogCustom)
            val builder = AlertDialog.Builder(themedContext)
            builder.setTitle(context.resources.getString(R.string.app_name))
                    .setMessage(getString(R.string.please_activate_app_with_adb_command_to_continue_in_app))
                    .setCancelable(false)
            // The dialog is not cancelable, so only OK, which just dismisses it, closes it and the
            // user stays on this screen.
            builder.setPositiveButton(context.resources.getString(R.string.ok)) { dialog, which -> dismissDialog(dialog, which) }.setIcon(R.mipmap.ic_launcher).show()
        }
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    fun skipToMainActivity(view: View) {
        openMainActivity()
    }

    fun openMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("is_first_launch", isFirstLaunch)
        // CLEAR_TASK with NEW_TASK empties the task first, so Back from MainActivity cannot return
        // to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    fun copyAdbCommand(view: View) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("adb_shell_command", getString(R.string.adb_shell_command_str))
        clipboard.setPrimaryClip(clip)
        Utils.showToast(context, "ADB shell command copied to clipboard.")
    }

    /**
     * Each lambda forwards the clicked view, matching the View parameter the handlers take.
     */
    fun setupClickListeners() {
        (getCachedView(R.id.tv_app_help_link) as TextView).setOnClickListener { openPrivacyPolicy(it) }
        (getCachedView(R.id.btn_continue) as Button).setOnClickListener { handleContinueClick(it) }
        (getCachedView(R.id.btn_skip) as TextView).setOnClickListener { skipToMainActivity(it) }
        (getCachedView(R.id.tv_adb_shell_command) as TextView).setOnClickListener { copyAdbCommand(it) }
    }

    // Looks a view up once and caches it; a missing view is not cached
    fun getCachedView(viewId: Int): View? {
        return viewCache.getOrPut(viewId) {
            findViewById<View>(viewId) ?: return null
        }
    }
}
