/*
 * Shows a non-cancelable alert built from the "title" and "message" extras, or default text when
 * there are no extras, with the app version appended to the title. Retry zeroes the
 * "license_index" and "retry" ints in SessionManager, finishes, schedules BeginActivity 15 seconds
 * later through AlarmManager, and exits the process. Uninstall removes this app's device admin
 * through DevicePolicyManager, then opens the system uninstall screen for its own package.
 */
package com.zentelix.deviceowner.knox.utils

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.View

import com.zentelix.deviceowner.PDCApp
import com.zentelix.deviceowner.R
import com.zentelix.deviceowner.knox.startup.BeginActivity
import com.zentelix.deviceowner.receivers.AdminReceiver
import com.zentelix.deviceowner.utils.SessionManager

class ErrorDialogActivity : Activity() {

    val viewCache = mutableMapOf<Int,View>()

    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }

    val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = intent.extras

        var title: String
        var message: String
        var versionText: String = ""

        if (bundle != null) {
            // With extras present but a key missing, getString returns the "" default, so the
            // title or message is empty rather than null.
            title = bundle.getString("title","")
            message = bundle.getString("message","")
        } else {
            title = "Error"
            message = "Contact administrator"
        }

        val builder = AlertDialog.Builder(this)

        val alertDialog = builder.create()



        try {
            // If the lookup fails, versionText stays empty. Otherwise, for example, versionName
            // "1.2" and code 5 give "\nVersion = 1.2 - Code = 5", appended as a second title line.
            var packageInfo = packageManager.getPackageInfo(packageName, 0);
            var version = packageInfo.versionName;
            var versionCode = packageInfo.versionCode
            versionText = "\nVersion = " + version + " - Code = " + versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace();
        }

        val retryListener = DialogInterface.OnClickListener { dialog, _ ->
            run {
                // Both counters are written as 0 before the process exits.
                setLicenseIndex(0)

                setRetryCount(0)

                finish()
                // Schedule a restart of the app, then kill the process
                val app = PDCApp.instance
                val startIntent = Intent(app?.baseContext, BeginActivity::class.java)
                // FLAG_ONE_SHOT lets the pending intent be used once, and FLAG_IMMUTABLE stops the
                // sender from altering the intent.
                val pendingIntent = PendingIntent.getActivity(
                    app?.baseContext,
                    192837,
                    startIntent,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                )
                val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // The alarm must be registered before System.exit(2), because the process will not
                // be running to start anything afterwards. ELAPSED_REALTIME counts from boot and
                // does not wake the device, so a sleeping device launches BeginActivity on its
                // next wake after the 15000 ms.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 15000, pendingIntent)
                System.exit(2)
            }
        }

        val uninstallListener = DialogInterface.OnClickListener { dialog, which ->
            run {
                uninstallApp()
            }
        }

        alertDialog.setTitle(title + versionText)
        alertDialog.setMessage(message)
        alertDialog.setIcon(R.mipmap.ic_launcher)
        alertDialog.setCancelable(false)

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"Retry",retryListener);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,"Uninstall",uninstallListener);

        try {
            // Showing a dialog on a finishing or destroyed activity can throw, so the check and
            // the catch keep that from crashing onCreate.
            if(!isFinishing() && !isDestroyed()) {
                alertDialog.show();
            }
        } catch (ex:Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * The target of the one-second delayed post in deactivateAdmin; it does nothing, so
     * uninstallApp continues without waiting.
     */
    fun onDelayFinished() {}

    fun deactivateAdmin() {
        val devicePolicyManager : DevicePolicyManager
        val adminReceiver :  ComponentName


        adminReceiver = ComponentName(this, AdminReceiver::class.java)
        devicePolicyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        devicePolicyManager.removeActiveAdmin(adminReceiver)
        handler.postDelayed(Runnable { onDelayFinished() }, 1000)

    }

    fun setLicenseIndex(index:Int) {
        SessionManager.getInstance(PDCApp.instance).setInt("license_index",index)
    }

    fun setRetryCount(count:Int) {
        SessionManager.getInstance(PDCApp.instance).setInt("retry",count)
    }

    fun uninstallApp() {
        deactivateAdmin()
        // ACTION_DELETE with a "package:" URI opens the system uninstall prompt for this app, and
        // the user must confirm it there.
        val packageURI = Uri.parse("package:" + getApplicationContext().getPackageName())
        val uninstallIntent = Intent(Intent.ACTION_DELETE, packageURI)
        startActivity(uninstallIntent)
    }

}
