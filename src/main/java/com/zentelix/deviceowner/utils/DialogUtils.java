/*
 * Builds the app's simple dialogs: an owner-setup notice that a stored flag can silence, a
 * one-button message handed to Utils, a yes/no question, and an error screen started as its own
 * activity so it can be raised without an activity context.
 */
package com.zentelix.deviceowner.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.zentelix.deviceowner.R;

/** Plain dialogs shown by the main screen and the licence services. */
public class DialogUtils {

    /**
     * Explains the device-owner setup. "More info" opens the url in the in-app browser; "Don't show again" stores
     * the flag, and a stored flag keeps the dialog from showing.
     */
    public static void showOwnerDialog(final Context context, String title, String text, final String url, final String flag) {
        // The flag key is the caller's, so each notice can be silenced on its own; a stored true
        // skips the dialog entirely.
        if (SessionManager.getInstance(context).getBoolean(flag)) return;
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(R.string.utils_more_info, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity is named by a string, so renaming or moving WebViewActivity
                        // breaks this only when the button is tapped.
                        Intent intent = new Intent().setClassName(context, "com.zentelix.deviceowner.activities.WebViewActivity");
                        intent.putExtra("COLUMN_URL", url);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.utils_dont_show_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this button writes the flag; closing the dialog any other way
                        // leaves the notice to show again next time.
                        SessionManager.getInstance(context).setBoolean(flag, true);
                    }
                })
                .show();
    }

    public static void showMessageDialog(Context context, String title, String message) {
        Utils.showSingleButtonAlertDialog(context, title, message);
    }

    /** Yes runs positive, No runs negative. */
    public static void showConfirmDialog(Context context, String title, String message,
                                         DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        // A null listener makes that button just close the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, positive)
                .setNegativeButton(android.R.string.no, negative)
                .show();
    }

    /** Opens the error screen (knox.utils.ErrorDialogActivity, extras "title" and "message"); works from a service. */
    public static void showErrorDialog(Context context, String title, String message) {
        Intent intent = new Intent().setClassName(context, "com.zentelix.deviceowner.knox.utils.ErrorDialogActivity");
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        // Starting an activity from a service or other non-activity context needs
        // FLAG_ACTIVITY_NEW_TASK, so it is always added.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
