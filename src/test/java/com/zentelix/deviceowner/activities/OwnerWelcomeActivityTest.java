/*
 * Robolectric tests drive the owner welcome screen through its clicks and check where each click
 * leads. Every test builds the screen through start(), which passes the first-launch extra.
 * assertOpensMain then checks that this extra is passed on to MainActivity and that the welcome
 * screen finishes. The continue test depends on order: the first click comes before the app is
 * device owner and must only show a dialog, then the second click comes after the shadow
 * DevicePolicyManager names the admin receiver as owner and must go on. The other test clicks the
 * help link, the command text and skip, in turn, on one activity.
 */
package com.zentelix.deviceowner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.receivers.AdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The owner-app welcome: continue (activation check), skip, help link, copy the adb command. */
@RunWith(RobolectricTestRunner.class)
public class OwnerWelcomeActivityTest {

    /**
     * setup() runs create, start and resume, so the layout and its click listeners exist before
     * any test clicks a view.
     */
    private static OwnerWelcomeActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OwnerWelcomeActivity.class)
                .putExtra("is_first_launch", true);
        return Robolectric.buildActivity(OwnerWelcomeActivity.class, intent).setup().get();
    }

    /**
     * getNextStartedActivity takes the intent off the shadow's queue, so this sees only what was
     * started after the last read; if nothing was started, next is null and the test fails on
     * getComponent.
     */
    private static void assertOpensMain(OwnerWelcomeActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_first_launch", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void continueNeedsTheOwnerAppActivated() {
        Application app = RuntimeEnvironment.getApplication();
        OwnerWelcomeActivity activity = start();
        activity.findViewById(R.id.btn_continue).performClick();
        // Idling the main looper runs the work posted by the click, so the dialog exists before
        // getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.please_activate_app_with_adb_command_to_continue_in_app),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // While no device owner is set, continue must show the dialog and start nothing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Making the app's own AdminReceiver the device owner is what turns the same button's
        // result from the dialog into opening the main screen.
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, AdminReceiver.class));
        activity.findViewById(R.id.btn_continue).performClick();
        assertOpensMain(activity);
    }

    @Test
    public void skipHelpAndCopyCommand() {
        OwnerWelcomeActivity activity = start();
        activity.findViewById(R.id.tv_app_help_link).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        // The help link opens the in-app web view and passes the page address in the COLUMN_URL
        // extra.
        assertEquals("https://vendor.example/privacy-policy", help.getStringExtra("COLUMN_URL"));

        activity.findViewById(R.id.tv_adb_shell_command).performClick();
        // The copy click posts its toast, so the looper is idled before the clipboard and toast
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(activity.getString(R.string.adb_shell_command_str),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("ADB shell command copied to clipboard.", ShadowToast.getTextOfLatestToast());

        // No device owner is set in this test, so skip goes to the main screen without the
        // activation check that continue needs.
        activity.findViewById(R.id.btn_skip).performClick();
        assertOpensMain(activity);
    }
}
