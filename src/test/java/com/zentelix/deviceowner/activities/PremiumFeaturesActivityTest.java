/*
 * Robolectric tests of the premium features screen with Build.MANUFACTURER forced to "samsung",
 * where LicenseManager reports support but no activated licence. SWITCHES and KEYS are parallel
 * arrays: the switch at index i stores its state as 1 or 0 under KEYS[i] in SessionManager. One
 * test flips every switch both ways and checks four things: the stored flag, that the switch keeps
 * its state, that no toast appears, and that the LicenseManager checks still report the features
 * as allowed. The other test stores flags first and checks that the switches show them. setUp
 * changes Build.MANUFACTURER and tearDown restores it, because the field is static and shared by
 * every test.
 */
package com.zentelix.deviceowner.activities;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Build;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.zentelix.deviceowner.PDCApp;
import static com.zentelix.deviceowner.R.id.*;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.utils.SessionManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import unnamed.LicenseManager;

@RunWith(RobolectricTestRunner.class)
public class PremiumFeaturesActivityTest {
    /**
     * The order must match KEYS index for index; a new switch needs its key at the same position.
     */
    private static final int[] SWITCHES = {switch_disable_bixby, switch_disable_ota, switch_gear_vr,
            switch_status_bar, switch_home_key, switch_back_key, switch_recents_key,
            switch_power_key, switch_firmware_upgrade, switch_factory_reset, switch_volume_up_key,
            switch_volume_down_key, switch_bluetooth, switch_wifi, switch_multi_window,
            switch_usb_debugging, switch_unknown_source, switch_gps};
    private static final String[] KEYS = {"bixby_status", "over_the_air_status", "gear_vr_status", "status_bar_status",
            "home_key_status", "back_key_status", "recents_key_status", "power_key_status", "firmware_upgrade_status",
            "factory_reset_status", "volume_up_key_status", "volume_down_key_status", "bluetooth_status", "wifi_status",
            "multi_window_status", "usb_debugging_status", "unknown_source_status", "gps_status"};
    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionManager session = SessionManager.getInstance(app);
    /**
     * Read when JUnit creates the test instance, which is before setUp overwrites the field, so
     * tearDown can restore the real value.
     */
    private final String manufacturer = Build.MANUFACTURER;

    @Before
    public void setUp() {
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
        // The over-the-air row is shown for this manufacturer.
        assertEquals(View.VISIBLE, activity.findViewById(ll_disable_ota).getVisibility());
        LicenseManager knox = new LicenseManager(app);
        assertTrue(knox.isSupported());
        assertFalse(knox.isLicenseActivated());
        for (int i = 0; i < SWITCHES.length; i++) {
            SwitchCompat toggle = activity.findViewById(SWITCHES[i]);
            // Flipping to the opposite state and then back tries each switch both on and off,
            // whatever its starting state.
            for (boolean on : new boolean[]{!toggle.isChecked(), toggle.isChecked()}) {
                toggle.setChecked(on);
                // KEYS[i] as the message names the key whose flag failed.
                assertEquals(KEYS[i], on ? 1 : 0, session.getInt(KEYS[i]));
                // the restriction was refused silently: no failure reset
                assertEquals(KEYS[i], on, toggle.isChecked());
            }
        }
        ShadowLooper.idleMainLooper();
        // After idling, no toast was shown at all, so no failure message was raised.
        assertEquals(0, ShadowToast.shownToastCount());
        // The allow checks still return true, since nothing was applied without a licence.
        assertTrue(knox.isStatusBarAllowed());
        assertTrue(knox.isHomeKeyAllowed());
        assertTrue(knox.isBluetoothAllowed());

        // The toolbar back icon closes the screen.
        activity.findViewById(iv_toolbar_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedFlagsAreShownWhenTheScreenOpens() {
        // The flags are stored before the activity is built, so the screen finds them when it
        // opens.
        session.setInt("wifi_status", 1);
        session.setInt("gps_status", 1);
        session.setInt("volume_down_key_status", 1);
        PremiumFeaturesActivity activity = Robolectric.buildActivity(PremiumFeaturesActivity.class).setup().get();
        for (int id : new int[]{switch_wifi, switch_gps, switch_volume_down_key}) {
            assertTrue(((SwitchCompat) activity.findViewById(id)).isChecked());
        }
        // A flag that was never stored leaves its switch off.
        assertFalse(((SwitchCompat) activity.findViewById(switch_bluetooth)).isChecked());
        // the volume-down switch also stores the combined volume key flag
        SwitchCompat volumeDown = activity.findViewById(switch_volume_down_key);
        // setChecked fires the listener only when the state changes, so the switch is turned off
        // and then on to fire it with true.
        volumeDown.setChecked(false);
        volumeDown.setChecked(true);
        // Turning volume-down on stores 1 under volume_key_status as well as under its own key.
        assertEquals(1, session.getInt("volume_key_status"));
    }
}
