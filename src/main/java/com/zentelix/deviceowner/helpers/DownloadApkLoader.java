/*
 * Shows a loader dialog inflated from item_download_apk_loader while a file is fetched with the
 * system DownloadManager. The dialog is built once in the constructor, and downloadApk opens it
 * and queues the request. Nothing in this class closes the dialog after queuing, so it stays up
 * until hideDialog is called from outside.
 */
package com.zentelix.deviceowner.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.zentelix.deviceowner.R;

public class DownloadApkLoader
{
    private Context context;
    private LayoutInflater layoutInflater;
    private AlertDialog alertDialog;
    
    /**
     * Construction errors are printed and leave the dialog null, which hideDialog tolerates.
     */
    public DownloadApkLoader(Context context)
    {
        this.context = context;
        try
        {
            this.layoutInflater = LayoutInflater.from(this.context);
            initDialog();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    private void initDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        View viewInflated = layoutInflater.inflate(R.layout.item_download_apk_loader, null);
        builder.setView(viewInflated);
        // Not cancelable, so only hideDialog removes it.
        builder.setCancelable(false);
        alertDialog = builder.create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    
    public void hideDialog()
    {
        if(this.alertDialog != null && this.alertDialog.isShowing())
        {
            try
            {
                this.alertDialog.dismiss();
            }
            catch(Exception e)
            {
                e.printStackTrace();
    
            }
        }
    }
    
    public void showDialog()
    {
        try
        {
            // Skips the show unless the stored field context is a live Activity; the context
            // passed to downloadApk plays no part in this check.
            if(this.context instanceof Activity && !((Activity) this.context).isDestroyed() && !((Activity) this.context).isFinishing())
            {
                ((Activity) context).runOnUiThread(() -> {
                    alertDialog.show();
                });
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the APK at url with DownloadManager behind the loader dialog. The download-complete
     * broadcast (ACTION_DOWNLOAD_COMPLETE) hides the dialog and installs the file.
     */
    public void downloadApk(String url, Context context)
    {
        // Shown before the request is built, so the dialog is already up while the download is
        // queued.
        showDialog();
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(context.getString(R.string.app_name));
        request.setMimeType("application/vnd.android.package-archive");
        // The system notification stays visible while the download runs and remains after it
        // completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file name is the url's last path segment; e.g. a url ending in "/builds/app.apk" is
        // saved as app.apk in this app's external Downloads folder.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    public Context getContext()
    {
        return context;
    }

    /**
     * Changing the context does not rebuild the dialog.
     */
    public void setContext(Context context)
    {
        this.context = context;
    }
}
