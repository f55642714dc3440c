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

/**
 * Shows a dialog that cannot be cancelled, built from the "title" and "message" extras, and offers
 * Retry (restart the app) or Uninstall.
 */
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
        var versionname: String = ""

        // Without extras, fixed defaults are used; with extras but a missing key, that text is
        // empty.
        if (bundle != null) {
            title = bundle.getString("title","")
            message = bundle.getString("message","")
        } else {
            title = "Error"
            message = "Contact administrator"
        }

        val builder1 = AlertDialog.Builder(this)

        val alert11 = builder1.create()



        try {
            var pInfo = packageManager.getPackageInfo(packageName, 0);
            var version = pInfo.versionName;
            var versioncode = pInfo.versionCode
            // Appended to the title; if the package lookup fails, the title is shown without it.
            versionname = "\nVersion = " + version + " - Code = " + versioncode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace();
        }

        val retryfunc = DialogInterface.OnClickListener { dialog, _ ->
            run {
                // Both stored values are reset so the restarted app begins from the first license
                // entry with no retries counted.
                setLicenseIndex(0)

                setRetryCount(0)

                finish()
                // Schedule a restart of the app, then kill the process
                val finalApp = PDCApp.instance
                val mStartActivity = Intent(finalApp?.baseContext, BeginActivity::class.java)
                val mPendingIntent = PendingIntent.getActivity(
                    finalApp?.baseContext,
                    192837,
                    mStartActivity,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                )
                val mgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // The alarm must be set before System.exit ends the process, since it is what
                // relaunches BeginActivity.
                mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 15000, mPendingIntent)
                System.exit(2)
            }
        }

        val uninstallfunc = DialogInterface.OnClickListener { dialog, which ->
            run {
                uninstallApp()
            }
        }

        alert11.setTitle(title + versionname)
        alert11.setMessage(message)
        alert11.setIcon(R.mipmap.ic_launcher)
        // Not cancellable, so the user must pick Retry or Uninstall.
        alert11.setCancelable(false)

        alert11.setButton(AlertDialog.BUTTON_POSITIVE,"Retry",retryfunc);
        alert11.setButton(AlertDialog.BUTTON_NEGATIVE,"Uninstall",uninstallfunc);

        try {
            // Showing a dialog for a finishing or destroyed activity can throw, so it is skipped
            // then.
            if(!isFinishing() && !isDestroyed()) {
                alert11.show();
            }
        } catch (ex:Exception) {
            ex.printStackTrace()
        }

    }

    fun onDelayFinished() {}

    fun deactivateAdmin() {
        val mDPM : DevicePolicyManager
        val mAdminReceiver :  ComponentName


        mAdminReceiver = ComponentName(this, AdminReceiver::class.java)
        mDPM = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // An active device admin app cannot be uninstalled, so it is removed as admin before the
        // uninstall request.
        mDPM.removeActiveAdmin(mAdminReceiver)
        handler.postDelayed(Runnable { onDelayFinished() }, 1000)

    }

    fun setLicenseIndex(index:Int) {
        SessionManager.getInstance(PDCApp.instance).setInt("license_index",index)
    }

    fun setRetryCount(index:Int) {
        SessionManager.getInstance(PDCApp.instance).setInt("retry",index)
    }

    fun uninstallApp() {
        deactivateAdmin()
        val packageURI = Uri.parse("package:" + getApplicationContext().getPackageName())
        val uninstallIntent = Intent(Intent.ACTION_DELETE, packageURI)
        startActivity(uninstallIntent)
    }

}
