package com.zentelix.deviceowner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.utils.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsPWActivityTest {
    private Application app;
    private SessionManager session;
    private final List<Intent> listUpdates = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        session = SessionManager.getInstance(app);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listUpdates.add(intent);
            }
        }, new IntentFilter("updateAppsListFromDatabase"));
    }

    private SettingsPWActivity open() {
        return Robolectric.buildActivity(SettingsPWActivity.class).setup().get();
    }

    private void choose(SettingsPWActivity activity, int row, int radio) {
        activity.findViewById(row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(radio)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void kioskPasswordFieldFollowsTheStoredPinAndTheDisableBox() {
        session.setString("kiosk_password", "2468");
        SettingsPWActivity activity = open();
        EditText password = activity.findViewById(R.id.et_password);
        assertEquals("2468", password.getText().toString());
        // another screen changed the PIN
        session.setString("kiosk_password", " 1357 ");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("update-profile-pin"));
        ShadowLooper.idleMainLooper();
        assertEquals("1357", password.getText().toString());
        // a PIN shorter than 4 digits is flagged while typing
        password.setText("12");
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.pin_length_should_minimum_4_digits), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.passwordChanged);
        password.setText("1234");
        assertTrue(activity.passwordChanged);

        ((CheckBox) activity.findViewById(R.id.cb_disable_password)).setChecked(true);
        assertTrue(session.getBoolean("password_status"));
        assertFalse(password.isEnabled());
        ((CheckBox) activity.findViewById(R.id.cb_disable_password)).setChecked(false);
        assertFalse(session.getBoolean("password_status"));
        assertTrue(password.isEnabled());
    }

    @Test
    public void sortDialogsStoreTheChosenItemAndOrderAndRefreshTheListsOnceBothAreSet() {
        SettingsPWActivity activity = open();
        choose(activity, R.id.ll_sort_item, R.id.rb_app_name);
        assertEquals(activity.getString(R.string.app_name_str), session.getString("app_sorting_item"));
        assertTrue(listUpdates.isEmpty());
        choose(activity, R.id.ll_sort_order, R.id.rb_descending);
        assertEquals(activity.getString(R.string.descending), session.getString("app_sorting_order"));
        assertEquals(1, listUpdates.size());

        // reopening shows the stored choice; an unknown stored value is cleared
        activity.findViewById(R.id.ll_sort_item).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.rb_app_name)).isChecked());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        session.setString("app_sorting_order", "sideways");
        activity.findViewById(R.id.ll_sort_order).performClick();
        assertEquals("", session.getString("app_sorting_order"));
    }

    @Test
    public void displayCheckboxesStoreTheirKeys() {
        SettingsPWActivity activity = open();
        int[] boxes = {R.id.cb_show_list_permission, R.id.cb_show_list_activities, R.id.cb_show_list_services,
                R.id.cb_show_list_receivers, R.id.cb_show_libs_size, R.id.cb_show_content_provides};
        String[] keys = {"hide_list_permissions", "hide_list_activities", "hide_list_services",
                "hide_list_receivers", "hide_list_shared_libs", "hide_list_provides"};
        for (int i = 0; i < boxes.length; i++) {
            ((CheckBox) activity.findViewById(boxes[i])).setChecked(true);
            assertTrue(keys[i], session.getBoolean(keys[i]));
        }
        ((CheckBox) activity.findViewById(R.id.cb_hide_system_package)).setChecked(true);
        ShadowLooper.idleMainLooper();
        assertTrue(session.getBoolean("hide_system_package"));
        assertTrue(listUpdates.get(0).getBooleanExtra("refresh_all_apps", false));

        // the costly fetch option is stored only once its warning is confirmed
        CheckBox fetchAll = activity.findViewById(R.id.cb_get_all_packages);
        fetchAll.setChecked(true);
        assertFalse(session.getBoolean("get_all_packages_hidden_packages"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_popup_ok).performClick();
        assertTrue(session.getBoolean("get_all_packages_hidden_packages"));
        fetchAll.setChecked(false);
        fetchAll.setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_popup_cancel).performClick();
        assertFalse(session.getBoolean("get_all_packages_hidden_packages"));
        assertFalse(fetchAll.isChecked());

        // a reopened screen shows what was stored
        assertTrue(((CheckBox) open().findViewById(R.id.cb_show_libs_size)).isChecked());
    }

    @Test
    public void feedbackMailAndWebLinks() {
        SettingsPWActivity activity = open();
        activity.findViewById(R.id.ll_feedback).performClick();
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@appvendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Device License Activated : No"));

        int[] links = {R.id.ll_faq, R.id.tv_visit_web, R.id.tv_terms_conditions};
        String[] urls = {"https://www.appvendor.example/faq", "http://www.appvendor.example/", "https://appvendor.example/privacy-policy"};
        for (int i = 0; i < links.length; i++) {
            activity.findViewById(links[i]).performClick();
            Intent web = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(urls[i], web.getStringExtra("COLUMN_URL"));
        }
    }
}
