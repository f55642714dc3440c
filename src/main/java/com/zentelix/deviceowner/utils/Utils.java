/*
 * Collects the static helpers that screens, services and workers call directly: version checks,
 * dialogs and toasts, this app's version, file logging, downloads and APK installs, device
 * descriptions, a local broadcast of fetch progress, process checks and the stored dark mode flag.
 * Apart from the download URL and the log tag, the class keeps no state. Helpers that get no
 * Context reach the running Application through ActivityThread. Dialog helpers must run on the
 * main thread with a Context that can show windows, while showToast moves itself to the main
 * looper.
 */
package com.zentelix.deviceowner.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentelix.deviceowner.R;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.List;

import unnamed.LicenseManager;

/** Helpers shared by the screens and services. */
public class Utils {

    private static final String TAG = "Utils";

    /** Where the app update dialog downloads the new APK from (on the app's server). */
    public static String downloadApkUrl = Constants.BASE_URL + "PDC.apk";

    /** The running application, for helpers that are called without a Context. */
    public static Context getAppContext() {
        // Reads the process's Application from the framework's ActivityThread. ApiClient's
        // interceptor treats a null result as having no token.
        return ActivityThread.currentApplication();
    }

    /** True when the key is present and not JSON null. */
    public static boolean contains(JSONObject jsonObject, String key) {
        // The checks run in this order so that a null object gives false. isNull screens out a key
        // stored as JSON null, so {"a":null} gives false for "a".
        return jsonObject != null && jsonObject.has(key) && !jsonObject.isNull(key);
    }

    /** Base URL of the server: the Constants.BASE_URL setting. */
    public static String getServiceUrl() {
        return Constants.BASE_URL;
    }

    public static String getBaseUrl() {
        // Alias that gives the same Constants.BASE_URL value as getServiceUrl.
        return getServiceUrl();
    }

    public static boolean isMarshMallow() {
        // Each version check compares SDK_INT with a release constant and is true on that release
        // and later. On API 33, for example, isMarshMallow, isOreo and isTiramisu all return true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isTiramisu() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static boolean isDeviceSamsung() {
        // equalsIgnoreCase keeps a differently cased manufacturer string from failing the check.
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** A Samsung device whose Knox licence is active. */
    public static boolean isDeviceSamsungAndActivated(Context context) {
        // The manufacturer check runs first, so LicenseManager is asked only on matching devices.
        // A null manager reads as not activated.
        if (!isDeviceSamsung()) return false;
        LicenseManager licenseManager = LicenseManager.getInstance(context);
        return licenseManager != null && licenseManager.isLicenseActive();
    }

    /** Shows a short toast; callable from any thread. */
    public static void showToast(final Context context, final String message) {
        // A null context is ignored. The toast is posted to the main looper, so a background
        // caller returns before the toast shows.
        if (context == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the case of no active network both give false.
        // Otherwise the active network must also report isConnected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** An alert with the app name as title, the message and OK. */
    public static void showAlertDialog(Context context, String message) {
        showSingleButtonAlertDialog(context, context.getString(R.string.app_name), message);
    }

    public static void showSingleButtonAlertDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /** Asks to confirm: the positive button runs the listener, Cancel only closes. */
    public static void showAlertDialogCallback(Context context, String message, String positiveText,
                                               DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positiveText, listener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** An update the user must take: cannot be cancelled; the button runs the listener. */
    public static void showForceUpdatePopup(Context context, DialogInterface.OnClickListener listener) {
        // setCancelable(false) stops the back key and outside taps from closing the dialog, so the
        // update button is the only way out.
        new AlertDialog.Builder(context)
                .setTitle(R.string.utils_update_required)
                .setMessage(R.string.utils_update_required_message)
                .setCancelable(false)
                .setPositiveButton(R.string.utils_update, listener)
                .show();
    }

    /** An optional update: Update runs the listener, Later closes. */
    public static void showAppUpdateDialog(Activity activity, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.utils_update_available)
                .setMessage(R.string.utils_update_available_message)
                .setPositiveButton(R.string.utils_update, listener)
                .setNegativeButton(R.string.utils_later, null)
                .show();
    }

    public static void showFileDownloadGuide(Context context) {
        showToast(context, context.getString(R.string.utils_download_guide));
    }

    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        // A failed lookup gives "" instead of throwing. sendFeedbackMail puts this value into the
        // mail text.
        return info == null ? "" : info.versionName;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Reads the int versionCode field. 0 means the lookup failed.
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 asks for no extra sections such as activities or signatures, which is all
            // the version fields need.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Appends a time-stamped line to the app's log file. */
    public static void writeLogToFile(Context context, String message) {
        // Logging to logcat first keeps the message even when the file write below fails.
        Log.d(TAG, message);
        // The true argument opens the file in append mode, so earlier lines stay.
        // try-with-resources closes the writer on every path. Each line is the Date's toString,
        // then " : ", then the message.
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "app_log.txt"), true)) {
            writer.write(new Date() + " : " + message + "\n");
        } catch (Exception e) {
            Log.e(TAG, "writeLogToFile: " + e);
        }
    }

    /** Camera plus image/storage read permission, as the QR scanner asks for them. */
    public static boolean checkCameraAndStoragePermissions(Activity activity) {
        // From API 33 (TIRAMISU), reading images needs READ_MEDIA_IMAGES, and earlier releases use
        // READ_EXTERNAL_STORAGE. The check follows the permission the running release grants.
        String storage = isTiramisu() ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        // Both permissions must already be granted. This method only checks and never requests.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, storage) == PackageManager.PERMISSION_GRANTED;
    }

    /** Starts a DownloadManager download of the url into Downloads; completion is broadcast by the system. */
    public static long downloadFile(Context context, String url) {
        Uri uri = Uri.parse(url);
        // The saved file name is the URL's last path segment, so ".../PDC.apk" lands as
        // Downloads/PDC.apk. The notification stays visible after the download completes.
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned id identifies this download in DownloadManager queries and in its
        // completion broadcast.
        return dm.enqueue(request);
    }

    /** Opens the package installer for a downloaded APK file. */
    public static void installAPK(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The package-archive MIME type is what makes the system offer the package installer for
        // this intent.
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // NEW_TASK lets a non-Activity context start the intent. setFlags replaces any flags set
        // earlier on the intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    public static boolean checkIsTablet(Context context) {
        // The mask keeps only the size bits. Sizes rank small, normal, large, xlarge, so large and
        // xlarge count as tablets.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** "Manufacturer Model", or the model alone when it already starts with the manufacturer. */
    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The comparison ignores case. Example: manufacturer "Acme" with model "acme One" returns
        // "acme One", while model "One" returns "Acme One".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) return model;
        return manufacturer + " " + model;
    }

    /** Opens a mail app with the text and this device's details. */
    public static void sendFeedbackMail(Context context, String text) {
        // A dashed divider separates the user's text from the OS release, this app's version and
        // the device name taken from getDeviceModelName.
        String message = text + "\n-----------------------------\nDevice OS version: " + Build.VERSION.RELEASE
                + "\nApp Version: " + getAppVersion(context) + "\nDevice Model: " + getDeviceModelName();
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle mail.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@appvendor.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Query from android app");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.utils_choose_email_client));
        // NEW_TASK is needed when the context is a service or the application rather than an
        // Activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /** Tells screens whether the server data fetch is still running ("FETCH_DETAILS_COMPLETE", extra is_loading). */
    public static void sendFetchDataBroadcast(Context context, boolean isLoading) {
        // The broadcast goes through LocalBroadcastManager, so only receivers registered in this
        // process get it.
        Intent intent = new Intent("FETCH_DETAILS_COMPLETE");
        intent.putExtra("is_loading", isLoading);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static boolean isAppRunning(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null process list gives false. Matching is by process name, which equals the package
        // name for a package's default process.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(packageName)) return true;
            }
        }
        return false;
    }

    /** True unless one of this app's processes runs in the foreground. */
    public static boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only processes at foreground importance count. A process matches when this app's
                // package is in its pkgList, which also covers processes shared between packages.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String pkg : process.pkgList) {
                        if (pkg.equals(context.getPackageName())) return false;
                    }
                }
            }
        }
        return true;
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view, the decor view supplies a window token, so the call still reaches
        // this window's keyboard.
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** The dark mode choice stored by the settings screen ("YES"). */
    public static boolean enableDarkMode(Context context) {
        // The settings screen stores the string "YES" for on. Any other value, including the unset
        // "", means off.
        return "YES".equals(SessionManager.getInstance(context).getString("enable_dark_mode"));
    }
}
