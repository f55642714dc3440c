/*
 * Runs on the UI thread once the enable-all worker is done. It shows how many packages were
 * enabled, then broadcasts a local request to rebuild the package table.
 */
package com.zentelix.deviceowner.activities;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.utils.DialogUtils;

class EnableAllDoneRunnable implements Runnable {
    final EnableAllThread enableAllThread;

    EnableAllDoneRunnable(EnableAllThread enableAllThread) {
        this.enableAllThread = enableAllThread;
    }

    @Override
    public void run() {
        // The total is read from the activity's shared counter, which the worker writes only
        // before it posts this runnable.
        DialogUtils.showMessageDialog(enableAllThread.context, enableAllThread.mainActivity.getString(R.string.all_app_packages), enableAllThread.mainActivity.getString(R.string.all_app_total_packages_enabled) + enableAllThread.mainActivity.changedPackagesCount);
        // MainActivity's receiver answers refresh_database by running RefreshDatabaseTask with a
        // spinner, so the table shows the new states.
        Intent intent = new Intent("refresh_database");
        LocalBroadcastManager.getInstance(enableAllThread.context).sendBroadcast(intent);
    }
}
