/*
 * A Realm table row keyed by package name, holding the same seven package columns as PackageModel
 * plus two flags, favorite and widget. The copying constructor takes those seven from a package
 * row, and PackageModel's constructor from this record copies them back along with favorite, so
 * the two tables convert both ways.
 */
package com.zentelix.deviceowner.models.database;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A package marked as favourite or shown on the widget (the favourites table).
 */
public class FavouriteAppRecord extends RealmObject {
    @PrimaryKey
    private String packageName;
    private String packageLabel;
    private byte[] packageIcon;
    private Date installDate;
    private int appType;
    private String versionName;
    private int versionCode;
    private boolean favorite;
    /**
     * Adding or renaming a field changes the Realm schema of the favourites table.
     */
    private boolean widget;

    /**
     * Realm needs a public no-argument constructor to build the objects it reads.
     */
    public FavouriteAppRecord() {
    }

    /** Favourite/widget record of a package row. */
    public FavouriteAppRecord(PackageModel packageModel) {
        this.packageName = packageModel.getPackageName();
        this.packageLabel = packageModel.getPackageLabel();
        this.packageIcon = packageModel.getPackageIcon();
        this.installDate = packageModel.getInstallDate();
        this.appType = packageModel.getAppType();
        this.versionName = packageModel.getVersionName();
        // favorite and widget are not set here and start false; set the one wanted before saving.
        this.versionCode = packageModel.getVersionCode();
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageLabel() {
        return packageLabel;
    }

    public void setPackageLabel(String packageLabel) {
        this.packageLabel = packageLabel;
    }

    public byte[] getPackageIcon() {
        return packageIcon;
    }

    public void setPackageIcon(byte[] packageIcon) {
        this.packageIcon = packageIcon;
    }

    public Date getInstallDate() {
        return installDate;
    }

    public void setInstallDate(Date installDate) {
        this.installDate = installDate;
    }

    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isWidget() {
        return widget;
    }

    public void setWidget(boolean widget) {
        this.widget = widget;
    }
}
