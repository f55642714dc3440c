/*
 * Wraps one PackageInfo fetched with permission, component, signature and shared-library flags,
 * and turns its fields into display strings. load is the only way to build one, and every getter
 * then reads that same snapshot, returning "" or 0 where the platform left a field null.
 * getDetails composes several getters into a plain-text summary and turns the HTML <br> separators
 * of the permission list into newlines.
 */
package com.zentelix.deviceowner.detailview;

import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Date;

/**
 * The details of one installed package that PackageDetailDialogActivity shows. The lists are HTML
 * (one entry a line) for Html.fromHtml; getDetails() is the plain-text summary the screen shares.
 */
public class PackageDetailsInfo {
    private final PackageInfo info;
    /**
     * Kept only for the installer lookup in getPlayStoreApp; the other getters read info alone.
     */
    private final PackageManager pm;

    private PackageDetailsInfo(PackageInfo info, PackageManager pm) {
        this.info = info;
        this.pm = pm;
    }

    /** Throws PackageManager.NameNotFoundException when the package is not installed. */
    public static PackageDetailsInfo load(Context context, String packageName) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        // These flags decide which arrays of info are filled. Without GET_ACTIVITIES, for example,
        // info.activities stays null and getActivities returns "".
        int flags = PackageManager.GET_PERMISSIONS | PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
                | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS | PackageManager.GET_SIGNATURES
                | PackageManager.GET_SHARED_LIBRARY_FILES;
        return new PackageDetailsInfo(pm.getPackageInfo(packageName, flags), pm);
    }

    public String getPackageName() {
        return info.packageName;
    }

    public String getPackagePath() {
        return info.applicationInfo != null ? info.applicationInfo.sourceDir : "";
    }

    public String getVersionName() {
        return info.versionName != null ? info.versionName : "";
    }

    public long getVersionCode() {
        // The 64-bit code combines versionCodeMajor in the upper 32 bits with versionCode in the
        // lower ones; versionCode 5 with no major part gives 5.
        return info.getLongVersionCode();
    }

    public int getTargetSdk() {
        return info.applicationInfo != null ? info.applicationInfo.targetSdkVersion : 0;
    }

    /** True when Google Play installed the package. */
    public boolean getPlayStoreApp() {
        try {
            // Also false when no installer is recorded, because equals(null) is false; any
            // exception from the lookup gives false as well.
            return "com.android.vending".equals(pm.getInstallerPackageName(info.packageName));
        } catch (Exception e) {
            return false;
        }
    }

    public String getInstalledOn() {
        // The time is milliseconds since the epoch, formatted with the default locale and time
        // zone at the moment of the call.
        return DateFormat.getDateTimeInstance().format(new Date(info.firstInstallTime));
    }

    public String getUpdatedOn() {
        return DateFormat.getDateTimeInstance().format(new Date(info.lastUpdateTime));
    }

    public String getPermissions() {
        // For example, permissions "A" and "B" become "A<br>B".
        return info.requestedPermissions == null ? "" : TextUtils.join("<br>", info.requestedPermissions);
    }

    public String getActivities() {
        return names(info.activities);
    }

    public String getServices() {
        return names(info.services);
    }

    public String getReceivers() {
        return names(info.receivers);
    }

    public String getProviders() {
        return names(info.providers);
    }

    public String getSharedLibraries() {
        String[] files = info.applicationInfo != null ? info.applicationInfo.sharedLibraryFiles : null;
        // Unlike the other lists, this one is newline-separated and ends with a newline: ["a.jar",
        // "b.jar"] gives "a.jar\nb.jar\n".
        return files == null ? "" : TextUtils.join("\n", files) + "\n";
    }

    /** The native libraries in the package's library folder. */
    public String getOtherLibraries() {
        String dir = info.applicationInfo != null ? info.applicationInfo.nativeLibraryDir : null;
        // File.list returns null when the folder is missing or unreadable, and that yields "".
        String[] files = dir == null ? null : new File(dir).list();
        return files == null ? "" : TextUtils.join("\n", files);
    }

    /** Subject, issuer, serial and validity of each signing certificate. */
    public String getCertificate() {
        StringBuilder html = new StringBuilder();
        if (info.signatures == null) {
            return "";
        }
        for (Signature signature : info.signatures) {
            // A signature that fails to parse is skipped, so the result holds only the
            // certificates that parsed and can be "".
            try {
                X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                html.append("<b>Subject:</b> ").append(cert.getSubjectDN()).append("<br>")
                        .append("<b>Issuer:</b> ").append(cert.getIssuerDN()).append("<br>")
                        .append("<b>Serial:</b> ").append(cert.getSerialNumber().toString(16)).append("<br>")
                        .append("<b>Valid:</b> ").append(cert.getNotBefore()).append(" - ").append(cert.getNotAfter()).append("<br>");
            } catch (Exception e) {
            }
        }
        return html.toString();
    }

    /** Plain-text summary, e.g. "Package: com.x\nVersion: 1.0 (1)\n...". */
    public StringBuilder getDetails() {
        return new StringBuilder()
                .append("Package: ").append(getPackageName()).append('\n')
                .append("Version: ").append(getVersionName()).append(" (").append(getVersionCode()).append(")\n")
                .append("Target SDK: ").append(getTargetSdk()).append('\n')
                .append("Installed on: ").append(getInstalledOn()).append('\n')
                .append("Updated on: ").append(getUpdatedOn()).append('\n')
                .append("Play Store app: ").append(getPlayStoreApp()).append('\n')
                .append("Path: ").append(getPackagePath()).append('\n')
                .append("Permissions:\n").append(getPermissions().replace("<br>", "\n"));
    }

    private static String names(ComponentInfo[] components) {
        if (components == null) {
            return "";
        }
        StringBuilder html = new StringBuilder();
        for (ComponentInfo component : components) {
            // A separator goes before every name except the first, so there is no leading or
            // trailing <br>.
            if (html.length() > 0) {
                html.append("<br>");
            }
            html.append(component.name);
        }
        return html.toString();
    }
}
