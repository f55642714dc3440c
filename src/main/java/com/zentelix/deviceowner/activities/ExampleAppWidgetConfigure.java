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
        if (extras != null) {
            Log.e("TAG", "onCreate: Package Name : " + extras.getString("package_name"));
            // 0 is AppWidgetManager.INVALID_APPWIDGET_ID, the default when the extra is missing.
            this.widgetID = extras.getInt("appWidgetId", 0);
            if (this.widgetID == 0) {
                finish();
                return;
            }
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.pdp_widget);
            AppWidgetManager.getInstance(this).updateAppWidget(this.widgetID, remoteViews);
            Intent intent = new Intent();
            intent.putExtra("appWidgetId", this.widgetID);
            // -1 is RESULT_OK. The host needs the widget id back in the result intent to keep the
            // widget.
            setResult(-1, intent);
            finish();
        }
    }
}
