/*
 * Gates the start flow on the Knox license status. onCreate checks the network, hides the retry
 * controls, registers a receiver for the two Knox license status actions, shows a spinner and
 * schedules a 20-second timeout. Any matching broadcast dismisses the spinner. The activity only
 * moves to BeginActivity when the status extra is "success" and the matching active check on the
 * license manager also passes. If the timeout fires first, it reveals the retry controls, and
 * their click handler relaunches BeginActivity in a fresh task. onStop unregisters the receiver.
 */
package com.zentelix.deviceowner.knox.startup

import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.zentelix.deviceowner.R
import com.zentelix.deviceowner.utils.Utils

import unnamed.ErrorDialog
import unnamed.LicenseManager

/**
 * Waits for a Knox license status broadcast behind a progress spinner, then moves on to
 * BeginActivity; after the timeout it offers a retry instead.
 */
class LicenseActivity : Activity() {

    // Handle to the Knox license manager
    var licenseChecker: LicenseManager? = null

    // Registered in onCreate, each status intent from Knox fires a receiver.
    var licenseReceiver: LicenseStatusReceiver? = null

    /**
     * Holds the activity itself once onCreate runs; the receiver starts BeginActivity through it
     * by way of getActivityContext.
     */
    var activityContext: Context? = null
    // The spinner
    var progressDialog: ProgressDialog? = null

    // These controls are shown once the license check times out
    var retryButton: Button? = null
    var retryTextView: TextView? = null

    val viewCache = mutableMapOf<Int,View>()


    /**
     * The clicked view is ignored. If starting the activity throws, the exception is printed and
     * swallowed, and this screen stays as it is.
     */
    fun onClickRetry(view:View) {

        try {
            val beginIntent = Intent(applicationContext, BeginActivity::class.java)
            // Clearing the task drops this activity and anything above it, so BeginActivity
            // starts the flow from a fresh task.
            beginIntent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(beginIntent)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    val errorHelper = ErrorDialog()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_license)

        activityContext = this

        // When offline, the error dialog is shown and onCreate returns before the receiver,
        // spinner, timeout and retry controls are set up, so those fields stay null.
        val isOnline = Utils.isNetworkAvailable(this)

        if (!isOnline) {
            errorHelper.showErrorDialog(this,getString(R.string.neterror),getString(R.string.neterrormessage),false)
            return
        }

        activityContext = this

        retryButton = findViewById(R.id.button_retry) as Button
        retryTextView = findViewById(R.id.textView_retry) as TextView
        // INVISIBLE rather than GONE keeps their layout space, so nothing shifts when
        // showRetryControls makes them visible.
        retryButton!!.visibility = View.INVISIBLE
        retryTextView!!.visibility = View.INVISIBLE


        licenseReceiver = LicenseStatusReceiver()

        var filter = IntentFilter();

        filter.addAction("com.samsung.android.knox.intent.action.LICENSE_STATUS")
        filter.addAction("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")
        // RECEIVER_EXPORTED lets broadcasts sent from outside this app reach the receiver.
        registerReceiver(licenseReceiver, filter, Context.RECEIVER_EXPORTED);



        // The instance is only queried later, inside onReceive, to confirm a reported success.
        this.licenseChecker = LicenseManager.getInstance(this)

        progressDialog =
            ProgressDialog.show(this, getString(R.string.licenseprogress), getString(R.string.progresschecking), true)

        // The value is in seconds: 20 × 1000 = 20000 ms is passed to scheduleTimeout.
        var timeout: Long = 20

        scheduleTimeout((timeout * 1000), progressDialog)


    }



    override fun onStop() {

        try {
            // Null when onCreate returned early for lack of network, so there is nothing to
            // unregister.
            if (licenseReceiver != null)
                unregisterReceiver(licenseReceiver);
        } catch (ex:Exception) {
            ex.printStackTrace()
        }

        super.onStop()
    }


    inner class LicenseStatusReceiver: BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // The spinner is dismissed even when the status is not a success; the activity then
            // waits for the timeout, whose isShowing check skips a second dismiss and just shows
            // the retry controls.
            if (action == "com.samsung.android.knox.intent.action.LICENSE_STATUS") {
                val status = intent.getStringExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS")
                progressDialog!!.dismiss()
                // Both conditions must hold: the extra must equal "success" and the license
                // manager must report the license active, otherwise no navigation happens.
                if (status == "success" && licenseChecker!!.isLicenseActive()) {

                        val beginIntent = Intent(applicationContext, BeginActivity::class.java)
                        LicenseActivity.getActivityContext(this@LicenseActivity)!!.startActivity(beginIntent)
                        finish()
                }
            }
            if (action == "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS") {
                val status = intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS")
                progressDialog!!.dismiss()
                if (status == "success" && licenseChecker!!.isKnoxLicenseActive()) {
                        val beginIntent = Intent(applicationContext, BeginActivity::class.java)
                        LicenseActivity.getActivityContext(this@LicenseActivity)!!.startActivity(beginIntent)
                        finish()
                }
            }

        }
    }


    /**
     * Handler() binds to the calling thread's looper; called from onCreate, the delayed runnable
     * therefore runs on the main thread, where touching views is allowed.
     */
    fun scheduleTimeout(timeout: Long,dialog:ProgressDialog?) {
        val activity = this
        Handler().postDelayed({
            showRetryControls(dialog,activity)
        }, timeout)
    }

    companion object {
        fun getActivityContext(activity:LicenseActivity): Context? {
            return activity.activityContext
        }

        /**
         * The dialog is the one captured when the timeout was scheduled. The isShowing check
         * avoids dismissing it again after a broadcast already closed it.
         */
        fun showRetryControls(dialog:ProgressDialog?,activity:LicenseActivity) {
            if (dialog != null && dialog.isShowing)
                dialog.dismiss()

            activity.retryButton!!.setVisibility(View.VISIBLE)
            activity.retryTextView!!.setVisibility(View.VISIBLE)
        }
    }
}
