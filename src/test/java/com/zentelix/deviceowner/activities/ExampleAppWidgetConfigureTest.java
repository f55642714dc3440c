package com.zentelix.deviceowner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentelix.deviceowner.R;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class ExampleAppWidgetConfigureTest {
    /** The host side of a placed widget (the app names no provider). */
    public static class HostedWidget extends AppWidgetProvider {
    }

    private ShadowActivity configure(Intent intent) {
        ExampleAppWidgetConfigure activity = Robolectric.buildActivity(ExampleAppWidgetConfigure.class, intent).create().get();
        assertTrue(activity.isFinishing());
        return Shadows.shadowOf(activity);
    }

    @Test
    public void configuringAWidgetPushesItsLayoutAndReturnsItsId() {
        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int id = widgets.createWidget(HostedWidget.class, android.R.layout.simple_list_item_1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleAppWidgetConfigure.class).putExtra("appWidgetId", id);
        ShadowActivity shadow = configure(intent);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(id, shadow.getResultIntent().getIntExtra("appWidgetId", 0));
        TextView label = (TextView) ((ViewGroup) widgets.getViewFor(id)).getChildAt(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), label.getText().toString());
    }

    @Test
    public void anInvalidWidgetIdIsNotConfirmed() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleAppWidgetConfigure.class).putExtra("appWidgetId", 0);
        assertEquals(Activity.RESULT_CANCELED, configure(intent).getResultCode());
    }
}
