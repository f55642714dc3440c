/*
 * Builds one AlertDialog at construction, with the steps layout and a close button, and then shows
 * or hides that same dialog. The isShowing checks make repeated show or hide calls do nothing.
 */
package com.zentelix.deviceowner.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;

import com.zentelix.deviceowner.R;

/**
 * Dialog with the steps that make this app the device owner (item_owner_app_steps_popup_dialog).
 */
public class OwnerAppStepsDialog
{
    private final AlertDialog alertDialog;

    public OwnerAppStepsDialog(Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(LayoutInflater.from(context).inflate(R.layout.item_owner_app_steps_popup_dialog, null));
        // With a null listener, pressing the button still dismisses the dialog.
        builder.setPositiveButton(R.string.owner_app_steps_close, null);
        alertDialog = builder.create();
    }

    public void showDialog()
    {
        if (!alertDialog.isShowing())
        {
            alertDialog.show();
        }
    }

    public void hideDialog()
    {
        if (alertDialog.isShowing())
        {
            alertDialog.dismiss();
        }
    }
}
