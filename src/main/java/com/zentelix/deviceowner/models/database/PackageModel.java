/*
 * A Realm row per installed package, keyed by package name. Besides the seven columns shared with
 * the favourites and disabled tables it holds install source, category, bloatware level, the
 * checked and favourite flags and several text fields. The two converting constructors let
 * favourites and disabled rows be shown in the same package list; fields they do not copy keep
 * their defaults.
 */
package com.zentelix.deviceowner.models.database;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One installed package: the package table the main screen writes and the lists, details, search and upload read.
 */
public class PackageModel extends RealmObject {
    @PrimaryKey
    private String packageName;
    /**
     * Every non-static field is a Realm column; adding, removing or renaming one changes the
     * stored schema.
     */
    private String packageLabel;
    private byte[] packageIcon;
    private Date installDate;
    private int appType;
    private String versionName;
    private int versionCode;
    private String installerName;
    private String sourcePath;
    /**
     * appType and appCategory are plain ints whose meanings come from the code that writes them; 0
     * when unset.
     */
    private int appCategory;
    private String bloatWareType;
    /**
     * isChecked and isFavourite are stored columns too, so they persist with the row.
     */
    private boolean isChecked;
    private boolean isFavourite;
    private String appInfo;
    /**
     * appIcon is text, separate from the packageIcon bytes; the converting constructors fill only
     * packageIcon.
     */
    private String appIcon;
    private String targetSdk;
    private String installType;

    /**
     * Realm needs this public no-argument constructor; every field starts null, 0 or false.
     */
    public PackageModel() {
    }

    /** A row of the favourites table shown in the package list. */
    public PackageModel(FavouriteAppRecord record) {
        this.packageName = record.getPackageName();
        this.packageLabel = record.getPackageLabel();
        this.packageIcon = record.getPackageIcon();
        this.installDate = record.getInstallDate();
        this.appType = record.getAppType();
        this.versionName = record.getVersionName();
        this.versionCode = record.getVersionCode();
        // Only the favourite flag comes over, since the record's widget flag has no column here;
        // installerName, sourcePath, appCategory, bloatWareType, isChecked and the text fields
        // stay at their defaults.
        this.isFavourite = record.isFavorite();
    }

    /** A row of the disabled table shown in the package list. */
    public PackageModel(PackageDisabledModel record) {
        this.packageName = record.getPackageName();
        this.packageLabel = record.getPackageLabel();
        this.packageIcon = record.getPackageIcon();
        this.installDate = record.getInstallDate();
        this.appType = record.getAppType();
        this.versionName = record.getVersionName();
        // isFavourite stays false here, as a disabled row carries no favourite flag.
        this.versionCode = record.getVersionCode();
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

    public String getInstallerName() {
        return installerName;
    }

    public void setInstallerName(String installerName) {
        this.installerName = installerName;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public int getAppCategory() {
        return appCategory;
    }

    public void setAppCategory(int appCategory) {
        this.appCategory = appCategory;
    }

    public String getBloatWareType() {
        return bloatWareType;
    }

    public void setBloatWareType(String bloatWareType) {
        this.bloatWareType = bloatWareType;
    }

    public boolean isChecked() {
        return isChecked;
    }

    /**
     * The parameter is named isChecked, so this.isChecked is needed to reach the field.
     */
    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public boolean isFavourite() {
        return isFavourite;
    }

    public void setFavourite(boolean isFavourite) {
        this.isFavourite = isFavourite;
    }

    public String getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(String appInfo) {
        this.appInfo = appInfo;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(String appIcon) {
        this.appIcon = appIcon;
    }

    public String getTargetSdk() {
        return targetSdk;
    }

    public void setTargetSdk(String targetSdk) {
        this.targetSdk = targetSdk;
    }

    public String getInstallType() {
        return installType;
    }

    public void setInstallType(String installType) {
        this.installType = installType;
    }
}
