/*
 * Drives the settings screen under Robolectric and checks that its widgets read and write
 * SessionManager keys and ask for list refreshes. Each test builds a fresh activity with open()
 * and reads back the same SessionManager singleton the screen uses. setUp registers a local
 * receiver for "updateAppsListFromDatabase" before any screen exists, so listUpdates collects
 * every refresh in order for counting or for reading extras.
 */
package com.zentelix.deviceowner.activities;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import static com.zentelix.deviceowner.R.id.*;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.utils.SessionManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsPWActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionManager session = SessionManager.getInstance(app);
    private final List<Intent> listUpdates = new ArrayList<>();

    @Before
    public void setUp() {
        // Local broadcasts are delivered through the main looper, which is why tests idle it
        // before reading listUpdates.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listUpdates.add(intent);
            }
        }, new IntentFilter("updateAppsListFromDatabase"));
    }

    /**
     * setup() runs create through resume and visible, so the views exist and their listeners are
     * attached before any click.
     */
    private SettingsPWActivity open() {
        return Robolectric.buildActivity(SettingsPWActivity.class).setup().get();
    }

    /**
     * Relies on the click showing the dialog at once; otherwise getLatestDialog would return an
     * older dialog or null.
     */
    private static AlertDialog sortDialog(SettingsPWActivity activity, int row) {
        activity.findViewById(row).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(SettingsPWActivity activity, int row, int radio) {
        AlertDialog dialog = sortDialog(activity, row);
        ((RadioButton) dialog.findViewById(radio)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void kioskPasswordFieldFollowsTheStoredPinAndTheDisableBox() {
        session.setString("kiosk_password", "2468");
        SettingsPWActivity activity = open();
        EditText password = activity.findViewById(et_password);
        assertEquals("2468", password.getText().toString());
        // The spaces check that the value is trimmed when the "update-profile-pin" broadcast
        // refreshes the field.
        session.setString("kiosk_password", " 1357 ");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("update-profile-pin"));
        ShadowLooper.idleMainLooper();
        assertEquals("1357", password.getText().toString());
        // a PIN shorter than 4 digits is flagged while typing
        password.setText("12");
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.pin_length_should_minimum_4_digits), ShadowToast.getTextOfLatestToast());
        // A PIN that is too short leaves passwordChanged false, and a four-digit one sets it.
        assertFalse(activity.passwordChanged);
        password.setText("1234");
        assertTrue(activity.passwordChanged);

        CheckBox disable = activity.findViewById(cb_disable_password);
        disable.setChecked(true);
        // Each assertion checks the stored "password_status" and the field's enabled state
        // together.
        assertTrue(session.getBoolean("password_status") && !password.isEnabled());
        disable.setChecked(false);
        assertFalse(session.getBoolean("password_status") || !password.isEnabled());
    }

    @Test
    public void sortDialogsStoreTheChosenItemAndOrderAndRefreshTheListsOnceBothAreSet() {
        SettingsPWActivity activity = open();
        choose(activity, ll_sort_item, rb_app_name);
        assertEquals(activity.getString(R.string.app_name_str), session.getString("app_sorting_item"));
        // Only the sort item is set, so no refresh has been sent yet; it fires exactly once after
        // the order is stored as well.
        assertTrue(listUpdates.isEmpty());
        choose(activity, ll_sort_order, rb_descending);
        assertEquals(activity.getString(R.string.descending), session.getString("app_sorting_order"));
        assertEquals(1, listUpdates.size());
        // reopening shows the stored choice; an unknown stored value is cleared
        assertTrue(((RadioButton) sortDialog(activity, ll_sort_item).findViewById(rb_app_name)).isChecked());
        // This value matches no radio button, so opening the dialog must reset the key to empty.
        session.setString("app_sorting_order", "sideways");
        sortDialog(activity, ll_sort_order);
        assertEquals("", session.getString("app_sorting_order"));
    }

    @Test
    public void displayCheckboxesStoreTheirKeys() {
        SettingsPWActivity activity = open();
        // The arrays are parallel: boxes[i] must store keys[i], so a new box needs its key at the
        // same index.
        int[] boxes = {cb_show_list_permission, cb_show_list_activities, cb_show_list_services,
                cb_show_list_receivers, cb_show_libs_size, cb_show_content_provides};
        String[] keys = {"hide_list_permissions", "hide_list_activities", "hide_list_services",
                "hide_list_receivers", "hide_list_shared_libs", "hide_list_provides"};
        for (int i = 0; i < boxes.length; i++) {
            // the label says what a ticked box does on the details screen
            assertTrue(((CheckBox) activity.findViewById(boxes[i])).getText().toString().startsWith("hide list"));
            ((CheckBox) activity.findViewById(boxes[i])).setChecked(true);
            assertTrue(keys[i], session.getBoolean(keys[i]));
        }
        ((CheckBox) activity.findViewById(cb_hide_system_package)).setChecked(true);
        ShadowLooper.idleMainLooper();
        assertTrue(session.getBoolean("hide_system_package"));
        // Index 0 works because this is the first refresh in this test; this box also asks for all
        // apps to be refreshed.
        assertTrue(listUpdates.get(0).getBooleanExtra("refresh_all_apps", false));
        // the costly fetch option is stored only once its warning is confirmed
        CheckBox fetchAll = activity.findViewById(cb_get_all_packages);
        fetchAll.setChecked(true);
        assertFalse(session.getBoolean("get_all_packages_hidden_packages"));
        // btn_popup_ok confirms the warning dialog that ticking the box opened.
        ShadowDialog.getLatestDialog().findViewById(btn_popup_ok).performClick();
        assertTrue(session.getBoolean("get_all_packages_hidden_packages"));
        // a reopened screen shows what was stored
        assertTrue(((CheckBox) open().findViewById(cb_show_libs_size)).isChecked());
    }

    @Test
    public void feedbackMailCarriesTheLicenceState() {
        SettingsPWActivity activity = open();
        activity.findViewById(ll_feedback).performClick();
        // The started activity is a chooser wrapping the mail in EXTRA_INTENT; the body reports no
        // licence because none is activated here.
        Intent mail = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@appvendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Device License Activated : No"));
    }
}
