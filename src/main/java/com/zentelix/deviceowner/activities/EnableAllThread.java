/*
 * Enables, on a background thread, every package that AppExclusionHelper reports as disabled, and
 * counts them. The app mode picks the source list: stored PackageModel rows or the package
 * manager's own list. MainActivity.enableAllPackages shows the non-cancelable spinner and starts
 * this thread. The thread opens and closes its own Realm instance. Each package is tested before
 * it is enabled, so packages that are already enabled are neither touched nor counted.
 */
package com.zentelix.deviceowner.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.zentelix.deviceowner.models.database.PackageModel;

import unnamed.AppExclusionHelper;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.List;

/**
 * Worker for "enable all". It counts into mainActivity.changedPackagesCount, then dismisses the
 * dialog and posts EnableAllDoneRunnable on mainActivity.handler so the result is shown on the UI
 * thread.
 */
class EnableAllThread extends Thread {
    final MainActivity mainActivity;
    final Context context;
    final ProgressDialog dialog;

    EnableAllThread(MainActivity mainActivity, Context context, ProgressDialog dialog) {
        this.mainActivity = mainActivity;
        this.context = context;
        this.dialog = dialog;
    }

    @Override
    public void run() {

        // Realm instances belong to the thread that opens them, so this worker opens its own
        // default instance instead of sharing one from the UI thread.
        Realm.init(context);
        Realm mRealm = Realm.getDefaultInstance();
        // Without "device_owner_app" it walks the Realm PackageModel rows. Otherwise it walks the
        // package manager list, including uninstalled entries.
        boolean deviceOwnerApp = AppExclusionHelper.getAppMode().contentEquals("device_owner_app");

        if (!deviceOwnerApp) {
            RealmQuery<PackageModel> query = mRealm.where(PackageModel.class);
            RealmResults<PackageModel> apps = query.findAll();
            apps.load();

            // Reset before counting, so a total from an earlier bulk action does not add to this
            // one.
            mainActivity.changedPackagesCount = 0;
            for (PackageModel info : apps) {
                if (!AppExclusionHelper.getInstance().isPackageEnabled(info.getPackageName(), context)) {
                    AppExclusionHelper.getInstance().enablePackage(info.getPackageName(), context);
                    ++mainActivity.changedPackagesCount;
                }
            }
        } else {

            mainActivity.changedPackagesCount = 0;
            // GET_UNINSTALLED_PACKAGES also lists packages that are not installed for this user,
            // which is why each entry's FLAG_INSTALLED is checked below.
            List<ApplicationInfo> list = mainActivity.packageManager.getInstalledApplications(PackageManager.GET_META_DATA|PackageManager.GET_UNINSTALLED_PACKAGES);
            Log.e(MainActivity.TAG, "run: Enable App Apps List : " + list.size());

            for (ApplicationInfo app : list) {

                try {
                    ApplicationInfo appInfo = mainActivity.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_UNINSTALLED_PACKAGES);

                    // Entries that are listed but not installed are skipped and not counted.
                    if ((appInfo.flags & ApplicationInfo.FLAG_INSTALLED) != 0) {
                        if (!AppExclusionHelper.getInstance().isPackageEnabled(app.packageName, context)) {
                            AppExclusionHelper.getInstance().enablePackage(app.packageName, context);
                            ++mainActivity.changedPackagesCount;
                        }
                    }

                } catch (Exception ex) {
                    // A package that disappears between the listing and getApplicationInfo throws
                    // here; it is logged and the loop goes on with the next entry.
                    ex.printStackTrace();
                }
            }

        }
        mRealm.close();

        dialog.dismiss();

        mainActivity.handler.post(new EnableAllDoneRunnable(this));
    }
}
