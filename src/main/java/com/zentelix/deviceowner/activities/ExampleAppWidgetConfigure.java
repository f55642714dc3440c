/*
 * Configures an app widget: it reads the widget id from the launch intent, applies the pdp_widget
 * layout to that widget, and reports success with the id back to the host before closing.
 */
package com.zentelix.deviceowner.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.zentelix.deviceowner.R;

public class ExampleAppWidgetConfigure extends Activity {
    public int widgetID = 0;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle extras = getIntent().getExtras();
        // With no extras at all, the activity neither sets a result nor finishes, so it stays
        // open.
        if (extras != null) {
            Log.e("TAG", "onCreate: Package Name : " + extras.getString("package_name"));
            // INVALID_APPWIDGET_ID is the default when the extra is missing.
            this.widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // Finishing without setResult returns the default RESULT_CANCELED to the host.
            if (this.widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
                return;
            }
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.pdp_widget);
            // The layout is pushed as it is; no view inside it is changed before the update.
            AppWidgetManager.getInstance(this).updateAppWidget(this.widgetID, remoteViews);
            Intent intent = new Intent();
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.widgetID);
            // The host needs the widget id back in the result intent to keep the widget.
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
