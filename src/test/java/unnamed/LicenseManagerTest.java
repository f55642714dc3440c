/*
 * Checks LicenseManager where Knox never activates a licence. The default Robolectric device shows
 * no Knox support. A device reporting samsung gets a failed activation, and that refusal shows up
 * in every licence check and policy call.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.zentelix.deviceowner.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the rules of these helpers, without the app's start
public class LicenseManagerTest {

    @Test
    public void robolectricDeviceHasNoKnox() {
        Application app = RuntimeEnvironment.getApplication();
        LicenseManager lm = LicenseManager.getInstance(app);
        assertFalse(lm.isKnoxSupported());
        assertFalse(lm.isLicenseActive());
        assertFalse(Utils.isDeviceSamsung());
        assertFalse(Utils.isDeviceSamsungAndActivated(app));
    }

    @Test
    public void activationIsRefusedAndNothingIsApplied() {
        // Changes Build.MANUFACTURER, which EnterpriseDeviceManager.getAPILevel reads; Robolectric
        // restores it after each test, so the other test still sees a non-Samsung device.
        ShadowBuild.setManufacturer("samsung");
        Application app = RuntimeEnvironment.getApplication();
        LicenseManager lm = LicenseManager.factory.getInstance(app);
        assertTrue(lm.isKnoxSupported());

        lm.activateLicense("any-key");
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        // KnoxEnterpriseLicenseManager broadcasts from inside activateLicense, so the newest
        // recorded intent is its answer.
        Intent status = sent.get(sent.size() - 1);
        assertEquals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS", status.getAction());
        assertEquals("fail", status.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS"));

        assertFalse(lm.isLicenseActive());
        assertFalse(LicenseManager.Companion.getInstance(app).isLicenseActivated());
        assertFalse(Utils.isDeviceSamsungAndActivated(app));
        // The Knox policy classes throw SecurityException without a licence; the manager is
        // expected to return a non-OK status, false and an allowed home key instead of throwing.
        assertNotEquals("OK", lm.setStatusBarDisabled(true));
        assertFalse(lm.disablePackage("com.samsung.android.bixby.service"));
        assertTrue(lm.isHomeKeyAllowed());
    }
}
