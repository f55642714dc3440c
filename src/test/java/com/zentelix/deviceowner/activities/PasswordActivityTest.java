/*
 * Robolectric tests of the PIN lock screen, where an unlock shows as the activity finishing and a
 * refusal as it staying open. lockWith writes the PIN and the password-status flag to
 * SessionManager before building the activity, so the values are there when it starts. submit
 * types a PIN and presses the submit button.
 */
package com.zentelix.deviceowner.activities;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.utils.SessionManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {

    private PasswordActivity lockWith(String storedPin, boolean passwordDisabled) {
        SessionManager session = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        session.setString("kiosk_password", storedPin);
        // True here means the password option is disabled, as the second half of the first test
        // shows.
        session.setBoolean("password_status", passwordDisabled);
        return Robolectric.buildActivity(PasswordActivity.class).setup().get();
    }

    private void submit(PasswordActivity activity, String pin) {
        ((EditText) activity.findViewById(R.id.et_kiosk_pin)).setText(pin);
        activity.findViewById(R.id.btn_submit_pin).performClick();
    }

    @Test
    public void theRightPinUnlocks() {
        PasswordActivity activity = lockWith("4321", false);
        // A PIN padded with spaces still unlocks, so the entry is trimmed before the comparison.
        submit(activity, " 4321 ");
        assertTrue(activity.isFinishing());
        // with the password option disabled only the stored PIN still unlocks, no fixed one
        PasswordActivity disabled = lockWith("4321", true);
        submit(disabled, "0000");
        assertFalse(disabled.isFinishing());
        submit(disabled, "4321");
        assertTrue(disabled.isFinishing());
        // Starting from an empty store, the two unlocks in this test leave app_run_count at 2, one
        // per successful PIN.
        assertEquals(2, SessionManager.getInstance(RuntimeEnvironment.getApplication()).getInt("app_run_count"));
    }

    @Test
    public void aWrongOrEmptyPinIsRefusedAndBackDoesNotLeave() {
        PasswordActivity activity = lockWith("4321", false);
        submit(activity, "1234");
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.enter_valid_password), ShadowToast.getTextOfLatestToast());
        // A refused PIN also clears the field, so the next try starts empty.
        assertEquals("", ((EditText) activity.findViewById(R.id.et_kiosk_pin)).getText().toString());
        // The reset keeps the next toast check from passing on the toast from the first refusal.
        ShadowToast.reset();
        // Spaces alone trim to an empty PIN and get the same refusal as a wrong one.
        submit(activity, "   ");
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.enter_valid_password), ShadowToast.getTextOfLatestToast());
        // Back is swallowed, so the lock screen can be left only with the right PIN.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }
}
