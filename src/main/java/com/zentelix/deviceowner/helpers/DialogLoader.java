/*
 * Wraps one untitled, non-cancelable loader dialog with a transparent background, inflated from
 * item_custom_loader when the object is built. showDialog and hideDialog toggle that single
 * dialog, and showDialog acts only when the context is a live Activity.
 */
package com.zentelix.deviceowner.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.zentelix.deviceowner.R;

public class DialogLoader
{
    private Context context;
    private LayoutInflater layoutInflater;
    private AlertDialog alertDialog;
    
    /**
     * If inflating or building fails, the error is printed and the dialog stays null, which
     * hideDialog tolerates.
     */
    public DialogLoader( Context context)
    {
        this.context = context;
        try
        {
            this.layoutInflater = LayoutInflater.from(this.context);
            initDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void initDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        View viewInflated = layoutInflater.inflate(R.layout.item_custom_loader, null);
        builder.setView(viewInflated);
        // Not cancelable, so back presses and outside taps leave it up until hideDialog is called.
        builder.setCancelable(false);
        alertDialog = builder.create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    
    public void hideDialog()
    {
        if (this.alertDialog != null && this.alertDialog.isShowing())
        {
            try
            {
                this.alertDialog.dismiss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
    
            }
        }
    }
    
    public void showDialog()
    {
        try
        {
            // A service or application context, or a destroyed or finishing Activity, skips the
            // show without error.
            if(this.context instanceof Activity && !((Activity)this.context).isDestroyed() && !((Activity)this.context).isFinishing())
            {
                ((Activity) context).runOnUiThread(() -> {
                    // Posted through runOnUiThread so callers on any thread can use showDialog.
                    this.alertDialog.show();
                });
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public Context getContext()
    {
        return context;
    }

    public LayoutInflater getLayoutInflater()
    {
        return layoutInflater;
    }

    /**
     * Only swaps the stored context; the dialog built in the constructor keeps the context it was
     * created with.
     */
    public void setContext(Context context)
    {
        this.context = context;
    }

    public void setLayoutInflater(LayoutInflater layoutInflater)
    {
        this.layoutInflater = layoutInflater;
    }
}
