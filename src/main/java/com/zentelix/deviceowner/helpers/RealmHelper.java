/*
 * Copies package records into the disabled-package table of the default Realm and removes them
 * from it. Each method opens its own Realm instance, does its work in one write transaction,
 * cancels that transaction on failure and closes the instance in every case.
 */
package com.zentelix.deviceowner.helpers;

import android.text.TextUtils;

import com.zentelix.deviceowner.models.database.PackageDisabledModel;
import com.zentelix.deviceowner.models.database.PackageModel;

import io.realm.Realm;

public class RealmHelper
{
    private static final String PACKAGE_NAME = "packageName";

    public static void removeFromDisableTable(String packageName)
    {
        final Realm realm = Realm.getDefaultInstance();
        try
        {
            realm.beginTransaction();
            // Deletes every matching row; with no match, the transaction commits with no changes.
            realm.where(PackageDisabledModel.class).equalTo(PACKAGE_NAME, packageName).findAll().deleteAllFromRealm();
            realm.commitTransaction();
        }
        catch(Exception e)
        {
            // Rolls back partial writes so the instance does not reach close with a transaction
            // still open.
            realm.cancelTransaction();
            e.printStackTrace();
        }
        finally
        {
            // Each getDefaultInstance call is matched by this close, even when an error occurred.
            realm.close();
        }
    }
    
    public static void saveToDisableTable(String packageName)
    {
        final Realm realm = Realm.getDefaultInstance();
        try
        {
            realm.beginTransaction();
            // Copies the stored PackageModel field by field into a new unmanaged
            // PackageDisabledModel; if no row exists for the name, nothing is written but the
            // empty transaction still commits.
            PackageModel packageModel = realm.where(PackageModel.class).equalTo(PACKAGE_NAME, packageName).findFirst();
            if(packageModel != null && !TextUtils.isEmpty(packageModel.getPackageName()))
            {
                PackageDisabledModel packageDisabledModel = new PackageDisabledModel();
                packageDisabledModel.setPackageName(packageModel.getPackageName());
                packageDisabledModel.setPackageLabel(packageModel.getPackageLabel());
                packageDisabledModel.setPackageIcon(packageModel.getPackageIcon());
                packageDisabledModel.setInstallDate(packageModel.getInstallDate());
                packageDisabledModel.setAppType(packageModel.getAppType());
                packageDisabledModel.setVersionName(packageModel.getVersionName());
                packageDisabledModel.setVersionCode(packageModel.getVersionCode());
                // If the model has a primary key, insertOrUpdate replaces an existing row with
                // that key instead of failing on a duplicate.
                realm.insertOrUpdate(packageDisabledModel);
            }
            realm.commitTransaction();
        }
        catch(Exception e)
        {
            realm.cancelTransaction();
            e.printStackTrace();
        }
        finally
        {
            realm.close();
        }
    }
}
