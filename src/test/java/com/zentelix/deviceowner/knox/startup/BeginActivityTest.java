/*
 * Checks where the launcher sends the user by building BeginActivity from the package's real
 * launch intent and reading the activity it starts. The route depends on three pieces of state:
 * the is_logged_in flag, whether AdminReceiver is device owner, and a stored kiosk_password.
 * launch() builds a fresh activity on each call, so a test can change state between calls. The
 * static begin field keeps the latest instance, so the caller can look for a further started
 * activity.
 */
package com.zentelix.deviceowner.knox.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zentelix.deviceowner.activities.LoginActivity;
import com.zentelix.deviceowner.activities.MainActivity;
import com.zentelix.deviceowner.activities.OwnerWelcomeActivity;
import com.zentelix.deviceowner.activities.PasswordActivity;
import com.zentelix.deviceowner.receivers.AdminReceiver;
import com.zentelix.deviceowner.utils.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher routes by the session and the owner-app state. */
@RunWith(RobolectricTestRunner.class)
public class BeginActivityTest {

    /** The screen the launcher opens; a second screen started on top of it is checked by the caller. */
    private static BeginActivity begin;

    private static Intent launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent is taken from the manifest rather than naming BeginActivity, so the
        // test also fails if another activity becomes the launcher.
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(BeginActivity.class.getName(), main.getComponent().getClassName());
        begin = Robolectric.buildActivity(BeginActivity.class, main).setup().get();
        // BeginActivity finishes itself once it has routed, before setup() returns.
        assertTrue(begin.isFinishing());
        // This consumes the most recently started activity; any started before it stay queued on
        // begin's shadow for the caller.
        return shadowOf(begin).getNextStartedActivity();
    }

    @Test
    public void routesLoggedOutToLoginAndLoggedInToTheMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next = launch();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // A logged-out start opens the login screen flagged as the first launch.
        assertTrue(next.getBooleanExtra("is_first_launch", false));

        SessionManager.getInstance(app).setBoolean("is_logged_in", true);
        // Logged in but not device owner opens the owner welcome screen.
        assertEquals(OwnerWelcomeActivity.class.getName(), launch().getComponent().getClassName());

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, AdminReceiver.class));
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
        // As device owner, the main screen is the only activity started.
        assertNull(shadowOf(begin).getNextStartedActivity());
    }

    @Test
    public void aStoredKioskPinLocksTheScreenTheLauncherOpens() {
        SessionManager session = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        session.setString("kiosk_password", "2468");
        // A stored PIN does not lock a logged-out launch: only the login screen opens, with
        // nothing before it.
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
        assertNull(shadowOf(begin).getNextStartedActivity());

        session.setBoolean("is_logged_in", true);
        // Once logged in, the PIN screen is the last one started, so it sits on top.
        assertEquals(PasswordActivity.class.getName(), launch().getComponent().getClassName());
        // started first, the screen the PIN uncovers
        assertEquals(OwnerWelcomeActivity.class.getName(), shadowOf(begin).getNextStartedActivity().getComponent().getClassName());
    }
}
