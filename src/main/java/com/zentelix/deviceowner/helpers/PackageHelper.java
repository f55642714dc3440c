/*
 * Static lookups over PackageManager for a single package: label, category, install date, version,
 * signing digests, and tests of whether it exists, is enabled or is part of the system. Most
 * methods catch lookup failures and return a fixed fallback instead of throwing, so a missing
 * package yields values such as the package name, the current date, -1, "0" or false. getAppSource
 * combines verifyInstaller and isAppPreLoaded into a numeric code.
 */
package com.zentelix.deviceowner.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Base64;

import com.zentelix.deviceowner.utils.Utils;

import java.security.MessageDigest;
import java.util.Date;

public class PackageHelper
{
    /**
     * Returns "" when Utils.isOreo() is false, when the lookup fails, or when the category has no
     * title.
     */
    public static String getAppCategoryType(Context context, String packageName)
    {
        try
        {
            if(Utils.isOreo())
            {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                // String.valueOf turns a null title into the text "null", which the next check
                // rejects, so an undefined category yields "".
                String appCategoryType = String.valueOf(ApplicationInfo.getCategoryTitle(context, applicationInfo.category));
                if(!TextUtils.isEmpty(appCategoryType) && !appCategoryType.equalsIgnoreCase("null"))
                {
                    return appCategoryType;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }
    
    public static Date getAppInstallDate(Context context, String packageName)
    {
        try
        {
            // MATCH_UNINSTALLED_PACKAGES also finds packages removed with their data kept; any
            // failure returns the current time rather than null.
            long firstInstallTime = context.getPackageManager().getPackageInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES).firstInstallTime;
            return new Date(firstInstallTime);
        }
        catch(Exception e)
        {
            return new Date();
        }
    }
    
    public static String getAppLabel(Context context, String packageName)
    {
        try
        {
            // Falls back to the package name itself when the package cannot be found.
            return context.getPackageManager().getApplicationInfo(packageName, 0).loadLabel(context.getPackageManager()).toString();
        }
        catch(Exception e)
        {
            return packageName;
        }
    }
    
    public static int getAppSource(PackageManager pm, String packageName)
    {
        // Order matters: a preinstalled app whose installer name starts with com.android.vending
        // returns 2, not 1; every other package returns 3.
        if(verifyInstaller(pm, packageName))
        {
            return 2;
        }
        if(isAppPreLoaded(pm, packageName))
        {
            return 1;
        }
        return 3;
    }
    
    public static String getCertificate(String packageName, Context context)
    {
        StringBuilder certificate = new StringBuilder();
        try
        {
            // GET_SIGNATURES asks for the signatures that the loop reads.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // One digest is appended per signature, so a package with two signers yields two
            // entries.
            for(Signature signature : packageInfo.signatures)
            {
                // The "SHA" algorithm name resolves to SHA-1 in the standard providers.
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                // Base64.DEFAULT ends each digest with a line break, and another "\n" follows it.
                // If any step fails, the digests built so far are returned, possibly "".
                certificate.append(Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT));
                certificate.append("\n");
            }
        }
        catch(Exception ex)
        {
        
        }
        return certificate.toString();
    }
    
    public static int getVersionCode(PackageManager pm, String packageName)
    {
        try
        {
            return pm.getPackageInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES).versionCode;
        }
        catch(Exception e)
        {
            // -1 marks a package that could not be looked up.
            return -1;
        }
    }
    
    public static String getVersionName(PackageManager pm, String packageName)
    {
        try
        {
            // Returns "0" on failure, but can still return null when the package declares no
            // version name.
            return pm.getPackageInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES).versionName;
        }
        catch(Exception e)
        {
            return "0";
        }
    }
    
    public static boolean isAppPreLoaded(PackageManager packageManager, String packageName)
    {
        // A null name is rejected up front instead of being swallowed by the catch below.
        if(packageName == null)
        {
            throw new IllegalArgumentException("Package name can not be null");
        }
        try
        {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
            // True for any system or updated-system app, or any APK outside /data/app/; e.g. an
            // app in /system/app returns true, while a plain user install in /data/app/ returns
            // false.
            return info != null && ((info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0 || !info.sourceDir.startsWith("/data/app/"));
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
    
    public static boolean isPackageEnabled(String packageName, PackageManager packageManager)
    {
        // Defaults to true, so an unknown package reports as enabled.
        boolean result = true;
        try
        {
            result = packageManager.getApplicationInfo(packageName, 0).enabled;
        }
        catch(Exception e)
        {
        
        }
        return result;
    }
    
    public static boolean isPackageExisted(String packageName, Context context)
    {
        PackageManager pm = context.getPackageManager();
        try
        {
            // Only whether the lookup succeeds matters; the returned info is discarded.
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }
    
    public static boolean isSystemApp(PackageManager packageManager, String packageName)
    {
        try
        {
            // The platform package "android" carries the system signature.
            PackageInfo sys = packageManager.getPackageInfo("android", PackageManager.GET_SIGNATURES);
            PackageInfo app = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Compares only the first signature of each package; a package with no signatures, or
            // any lookup failure, gives false.
            return (sys != null && sys.signatures != null && app.signatures[0].equals(sys.signatures[0]));
        }
        catch(Exception e)
        {
        
        }
        return false;
    }
    
    private static boolean verifyInstaller(PackageManager packageManager, String packageName)
    {
        String installer = packageManager.getInstallerPackageName(packageName);
        // Returns false when no installer is recorded, i.e. when the name is null.
        return installer != null && installer.startsWith("com.android.vending");
    }
    
    /**
     * Unlike the signature overload, this decides by APK location alone, so a system app updated
     * into /data/app/ counts as not system here.
     */
    public static boolean isSystemApp(Context context, String packageName)
    {
        boolean result = false;
        try
        {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            result = (info != null && !info.sourceDir.startsWith("/data/app/"));
        }
        catch(Exception e)
        {
        
        }
        return result;
    }
}
