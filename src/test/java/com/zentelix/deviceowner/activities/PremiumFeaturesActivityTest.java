package com.zentelix.deviceowner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.zentelix.deviceowner.PDCApp;
import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.utils.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.LicenseManager;

@RunWith(RobolectricTestRunner.class)
public class PremiumFeaturesActivityTest {
    private static final int[] SWITCHES = {R.id.switch_disable_bixby, R.id.switch_disable_ota, R.id.switch_gear_vr,
            R.id.switch_status_bar, R.id.switch_home_key, R.id.switch_back_key, R.id.switch_recents_key,
            R.id.switch_power_key, R.id.switch_firmware_upgrade, R.id.switch_factory_reset, R.id.switch_volume_up_key,
            R.id.switch_volume_down_key, R.id.switch_bluetooth, R.id.switch_wifi, R.id.switch_multi_window,
            R.id.switch_usb_debugging, R.id.switch_unknown_source, R.id.switch_gps};
    private static final String[] KEYS = {"bixby_status", "over_the_air_status", "gear_vr_status", "status_bar_status",
            "home_key_status", "back_key_status", "recents_key_status", "power_key_status", "firmware_upgrade_status",
            "factory_reset_status", "volume_up_key_status", "volume_down_key_status", "bluetooth_status", "wifi_status",
            "multi_window_status", "usb_debugging_status", "unknown_source_status", "gps_status"};
    private Application app;
    private SessionManager session;
    private String manufacturer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        session = SessionManager.getInstance(app);
        manufacturer = Build.MANUFACTURER;
        // a Samsung device with Knox, whose licence the stand-in never activates
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        PDCApp.Companion.setRunning(true);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
    }

    @Test
    public void eachSwitchStoresItsFlagWhileTheUnlicensedKnoxAppliesNothing() {
        PremiumFeaturesActivity activity = Robolectric.buildActivity(PremiumFeaturesActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_disable_ota).getVisibility());
        LicenseManager knox = new LicenseManager(app);
        assertTrue(knox.isSupported());
        assertFalse(knox.isLicenseActivated());
        for (int i = 0; i < SWITCHES.length; i++) {
            SwitchCompat toggle = activity.findViewById(SWITCHES[i]);
            for (boolean on : new boolean[]{!toggle.isChecked(), toggle.isChecked()}) {
                toggle.setChecked(on);
                assertEquals(KEYS[i], on ? 1 : 0, session.getInt(KEYS[i]));
                // the restriction was refused silently: no failure reset
                assertEquals(KEYS[i], on, toggle.isChecked());
            }
        }
        ShadowLooper.idleMainLooper();
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(knox.isStatusBarAllowed());
        assertTrue(knox.isHomeKeyAllowed());
        assertTrue(knox.isBluetoothAllowed());

        activity.findViewById(R.id.iv_toolbar_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedFlagsAreShownWhenTheScreenOpens() {
        session.setInt("wifi_status", 1);
        session.setInt("gps_status", 1);
        session.setInt("volume_down_key_status", 1);
        PremiumFeaturesActivity activity = Robolectric.buildActivity(PremiumFeaturesActivity.class).setup().get();
        assertTrue(((SwitchCompat) activity.findViewById(R.id.switch_wifi)).isChecked());
        assertTrue(((SwitchCompat) activity.findViewById(R.id.switch_gps)).isChecked());
        assertTrue(((SwitchCompat) activity.findViewById(R.id.switch_volume_down_key)).isChecked());
        assertFalse(((SwitchCompat) activity.findViewById(R.id.switch_bluetooth)).isChecked());
        // checking the volume-down switch also stores the combined volume key flag
        ((SwitchCompat) activity.findViewById(R.id.switch_volume_down_key)).setChecked(false);
        ((SwitchCompat) activity.findViewById(R.id.switch_volume_down_key)).setChecked(true);
        assertEquals(1, session.getInt("volume_key_status"));
    }
}
