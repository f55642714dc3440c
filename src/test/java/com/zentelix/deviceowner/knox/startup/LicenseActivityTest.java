/*
 * Drives LicenseActivity and GetAdminActivity under Robolectric, feeding them licence-status
 * broadcasts, clicks and activity results, and checks which screen opens next. The licence test
 * advances the main looper by hand. Broadcasts are handled when the looper idles, and the retry
 * controls appear only after the clock has been moved forward. The offline start is checked
 * through the dialog it shows. GetAdminActivity is checked for both a refused and a granted
 * device-admin request.
 */
package com.zentelix.deviceowner.knox.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.receivers.AdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The Knox licence screen (the Knox stand-in never activates a licence) and the device-admin request before it. */
@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {

    @Test
    public void refusedLicenceOffersRetryWhichRestarts() {
        LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        Button retry = activity.findViewById(R.id.button_retry);
        TextView retryText = activity.findViewById(R.id.textView_retry);
        // Retry starts hidden; only the timed path below reveals it.
        assertEquals(View.INVISIBLE, retry.getVisibility());

        // A "success" status is not enough while the licence is not active.
        activity.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")
                .putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS", "success"));
        // Both broadcasts are sent before idling, so the activity handles them in this order on
        // the next idle.
        activity.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.LICENSE_STATUS")
                .putExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS", "fail"));
        shadowOf(Looper.getMainLooper()).idle();
        // Neither status makes the activity finish or open another screen.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Moving the clock 20 seconds is what shows the retry button and its text; the plain idle
        // above did not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(View.VISIBLE, retryText.getVisibility());

        retry.performClick();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(BeginActivity.class.getName(), restart.getComponent().getClassName());
        // The flags must be exactly NEW_TASK and CLEAR_TASK, so the restart replaces the whole
        // task instead of stacking on the licence screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    }

    @Test
    public void offlineShowsNetworkError() {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network reported, starting the activity should bring up the network error
        // dialog.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(LicenseActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is identified by its header text, which must be the neterror string.
        assertEquals(app.getString(R.string.neterror), ((TextView) dialog.findViewById(R.id.textView_header)).getText().toString());
    }

    @Test
    public void getAdminAsksForDeviceAdminThenOpensLicenceScreen() {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(app, AdminReceiver.class);

        GetAdminActivity refused = Robolectric.buildActivity(GetAdminActivity.class).setup().get();
        // On start, the activity asks for device admin through the system action and names
        // AdminReceiver as the admin.
        Intent ask = shadowOf(refused).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // A cancelled request makes the activity finish without starting anything else.
        shadowOf(refused).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(refused.isFinishing());
        assertNull(shadowOf(refused).getNextStartedActivity());

        GetAdminActivity granted = Robolectric.buildActivity(GetAdminActivity.class).setup().get();
        ask = shadowOf(granted).getNextStartedActivity();
        // The admin is made active on the shadow before the OK result is delivered, so the state
        // matches a real grant when the result is handled.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        shadowOf(granted).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals(LicenseActivity.class.getName(), shadowOf(granted).getNextStartedActivity().getComponent().getClassName());
    }
}
