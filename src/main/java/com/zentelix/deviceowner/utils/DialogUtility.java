/*
 * Forwards its arguments unchanged to DialogUtils.showMessageDialog, which hands them on to
 * Utils.showSingleButtonAlertDialog.
 */
package com.zentelix.deviceowner.utils;

import android.content.Context;

/** Titled message dialog (the settings screen's name for DialogUtils.showMessageDialog). */
public class DialogUtility {

    public static void showAlertDialogMessage(Context context, String title, String message) {
        DialogUtils.showMessageDialog(context, title, message);
    }
}
