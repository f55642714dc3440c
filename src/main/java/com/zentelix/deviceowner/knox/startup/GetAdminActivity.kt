/*
 * Opens the system screen that asks to activate AdminReceiver as device admin, showing the
 * explanation string, and waits for its result under REQUEST_ADMIN.
 */
package com.zentelix.deviceowner.knox.startup

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle

import com.zentelix.deviceowner.R
import com.zentelix.deviceowner.receivers.AdminReceiver

/**
 * Asks the user to make this app a device admin (AdminReceiver); once admin is active it goes on
 * to the licence screen.
 */
class GetAdminActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName(this, AdminReceiver::class.java))
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_explanation))
        startActivityForResult(intent, REQUEST_ADMIN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ADMIN) {
            val dpm = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
            // The result code is not read; asking DevicePolicyManager directly covers cancel and
            // approval alike, and LicenseActivity opens only when admin is really active.
            if (dpm.isAdminActive(ComponentName(this, AdminReceiver::class.java))) {
                startActivity(Intent(this, LicenseActivity::class.java))
            }
            // Finishes whatever the user chose, so a refusal closes this screen without asking
            // again.
            finish()
        }
    }

    companion object {
        /**
         * Only tells this screen's result apart from others in onActivityResult.
         */
        const val REQUEST_ADMIN = 1001
    }
}
