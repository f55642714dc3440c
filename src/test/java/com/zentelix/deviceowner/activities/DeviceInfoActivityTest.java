package com.zentelix.deviceowner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.utils.SessionManager;
import com.zentelix.deviceowner.utils.UsefulUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoActivityTest {

    private static String text(DeviceInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDeviceSectionsAndEachToggleHidesAndShowsItsSection() throws Exception {
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).setString("serial_number", "SN-42");
        DeviceInfoActivity activity = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
        assertEquals(activity.getString(R.string.nav_item_system_info), text(activity, R.id.tv_toolbar_title));
        assertEquals(Build.MANUFACTURER, text(activity, R.id.tv_manufacturer));
        // the device-name lookup answers from its own thread
        for (int i = 0; i < 50 && text(activity, R.id.tv_model).isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Build.MODEL, text(activity, R.id.tv_model));
        assertEquals("SN-42", text(activity, R.id.tv_serial_number));
        assertEquals(UsefulUtils.getApiLevel(), text(activity, R.id.tv_version));
        assertFalse(text(activity, R.id.tv_resolution).isEmpty());
        assertEquals(UsefulUtils.internalStorage(), text(activity, R.id.tv_internal_storage));

        int[][] toggles = {{R.id.iv_network_info, R.id.ll_network_info}, {R.id.iv_battery_info, R.id.ll_battery_info},
                {R.id.iv_storage_info, R.id.ll_storage}, {R.id.iv_sensor_info, R.id.tv_sensor_info}, {R.id.iv_cpu_info, R.id.ll_cpu_info}};
        for (int[] t : toggles) {
            View section = activity.findViewById(t[1]);
            assertEquals(View.VISIBLE, section.getVisibility());
            activity.findViewById(t[0]).performClick();
            assertEquals(View.GONE, section.getVisibility());
            activity.findViewById(t[0]).performClick();
            assertEquals(View.VISIBLE, section.getVisibility());
        }
        // a battery broadcast refreshes the battery fields
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 305));
        ShadowLooper.idleMainLooper();
        assertEquals("45 %", text(activity, R.id.tv_battery_per));
        assertEquals("Charging", text(activity, R.id.tv_charging_status));
        assertEquals("USB", text(activity, R.id.tv_battery_plugged));
        assertEquals("30.5\u00b0C", text(activity, R.id.tv_temperature));

        activity.findViewById(R.id.iv_toolbar_back).performClick();
        assertEquals(true, activity.isFinishing());
    }
}
