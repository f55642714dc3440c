/*
 * Builds DeviceInfoActivity and checks the device, battery, sensor and storage fields it fills
 * from Build, the session, shadow system services and broadcasts. The first test also clicks each
 * section's toggle icon twice, checking it hides and then shows that section. The second sets up
 * sensors and battery counter values before the screen is created, because the screen reads them
 * while it is built. Model text arrives from another thread, so that field is polled while the
 * main looper is idled.
 */
package com.zentelix.deviceowner.activities;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.utils.SessionManager;
import com.zentelix.deviceowner.utils.UsefulUtils;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoActivityTest {

    private static String text(DeviceInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDeviceSectionsAndEachToggleHidesAndShowsItsSection() throws Exception {
        // The serial number is read from the session, not from Build, so it is stored before the
        // activity is created.
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).setString("serial_number", "SN-42");
        DeviceInfoActivity activity = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
        assertEquals(activity.getString(R.string.nav_item_system_info), text(activity, R.id.tv_toolbar_title));
        assertEquals(Build.MANUFACTURER, text(activity, R.id.tv_manufacturer));
        // the device-name lookup answers from its own thread
        for (int i = 0; i < 50 && text(activity, R.id.tv_model).isEmpty(); i++) {
            // Polls at most 50 times at 50 ms, about 2.5 seconds, until the model field is filled.
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Build.MODEL, text(activity, R.id.tv_model));
        assertEquals("SN-42", text(activity, R.id.tv_serial_number));
        assertEquals(UsefulUtils.getApiLevel(), text(activity, R.id.tv_version));
        assertEquals(UsefulUtils.internalStorage(), text(activity, R.id.tv_internal_storage));

        // Each pair is a toggle icon and the view it hides; the sensor section is a single text
        // view rather than a layout.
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
        // Delivers the battery broadcast to the activity's registered receiver before the fields
        // are read.
        ShadowLooper.idleMainLooper();
        // The level 45 on scale 100 shows as "45 %".
        assertEquals("45 %", text(activity, R.id.tv_battery_per));
        assertEquals("Charging", text(activity, R.id.tv_charging_status));
        assertEquals("USB", text(activity, R.id.tv_battery_plugged));
        // The temperature extra is in tenths of a degree, so 305 shows as 30.5 °C.
        assertEquals("30.5\u00b0C", text(activity, R.id.tv_temperature));
        // a power broadcast has no battery extras: the fields keep the last battery state
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ShadowLooper.idleMainLooper();
        assertEquals("45 %", text(activity, R.id.tv_battery_per));
        assertEquals("USB", text(activity, R.id.tv_battery_plugged));

        // The toolbar back icon finishes the activity.
        activity.findViewById(R.id.iv_toolbar_back).performClick();
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void sensorsCapacityAndRootCheckReadRight() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        for (String name : new String[]{"Accelerometer", "Gyroscope"}) {
            // Both sensors share the accelerometer type and differ only by name, which is all the
            // sensor text lists.
            Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
            Shadow.<ShadowSensor>extract(sensor).setName(name);
            Shadows.shadowOf(sensors).addSensor(sensor);
        }
        BatteryManager battery = (BatteryManager) RuntimeEnvironment.getApplication().getSystemService(Context.BATTERY_SERVICE);
        // 2,000,000 uAh held at 50 % is a 4000 mAh battery
        Shadows.shadowOf(battery).setLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2000000);
        Shadows.shadowOf(battery).setLongProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 50);
        DeviceInfoActivity activity = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
        // Compared as sets because the order of the listed sensor names is not checked.
        assertEquals(new HashSet<>(Arrays.asList("Accelerometer", "Gyroscope")),
                new HashSet<>(Arrays.asList(text(activity, R.id.tv_sensor_info).split("\n"))));
        // Follows from the two battery properties set above.
        assertEquals("4000 mAh", text(activity, R.id.tv_battery_capacity));
        // "which" starts but finds nothing: not a sign of root
        assertFalse(activity.execCommand("which no-such-command-here"));
    }
}
