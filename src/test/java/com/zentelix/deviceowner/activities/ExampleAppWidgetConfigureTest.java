/*
 * Checks the home-screen widget setup and a support dialog. The widget provider and its
 * configuration XML are found through the merged manifest, a widget is created on the shadow
 * AppWidgetManager, and ExampleAppWidgetConfigure is run on its id. A valid id must return
 * RESULT_OK with the id and place the app name in the widget view, while id 0 is cancelled. The
 * activity decides and finishes in onCreate, so only create() is run.
 */
package com.zentelix.deviceowner.activities;

import static org.junit.Assert.*;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentelix.deviceowner.R;
import android.content.Intent;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ExampleAppWidgetConfigureTest {
    private ShadowActivity configure(Intent intent) {
        // Only create() is called, since the configure activity sets its result and finishes
        // there.
        ExampleAppWidgetConfigure activity = Robolectric.buildActivity(ExampleAppWidgetConfigure.class, intent).create().get();
        assertTrue(activity.isFinishing());
        return Shadows.shadowOf(activity);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theManifestsWidgetIsPlacedAndConfigured() throws Exception {
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first receiver of this package that answers widget updates, and expects its
        // provider meta-data to point at the widget config XML.
        ActivityInfo provider = RuntimeEnvironment.getApplication().getPackageManager()
                .queryBroadcastReceivers(update, PackageManager.GET_META_DATA).get(0).activityInfo;
        assertEquals(R.xml.pdp_widget_config, provider.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));

        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // The provider class named in the manifest backs the widget; the unchecked cast relies on
        // that class extending AppWidgetProvider.
        int id = widgets.createWidget((Class<? extends AppWidgetProvider>) Class.forName(provider.name), android.R.layout.simple_list_item_1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleAppWidgetConfigure.class).putExtra("appWidgetId", id);
        ShadowActivity shadow = configure(intent);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(id, shadow.getResultIntent().getIntExtra("appWidgetId", 0));
        // The created widget's first child view must carry the app name.
        TextView label = (TextView) ((ViewGroup) widgets.getViewFor(id)).getChildAt(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), label.getText().toString());
    }

    @Test
    public void anInvalidWidgetIdIsNotConfirmed() {
        // Id 0 is not a created widget, so the activity must finish with RESULT_CANCELED.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleAppWidgetConfigure.class).putExtra("appWidgetId", 0);
        assertEquals(Activity.RESULT_CANCELED, configure(intent).getResultCode());
    }

    @Test
    public void lgeSupportNoticeOpens() {
        DialogLGESupportActivity activity = Robolectric.buildActivity(DialogLGESupportActivity.class).setup().get();
        // The support dialog activity must set its sessionManager during setup and stay open.
        assertTrue(activity.sessionManager != null && !activity.isFinishing());
    }
}
