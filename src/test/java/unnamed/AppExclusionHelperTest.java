/*
 * Checks that AppExclusionHelper acts on another package only while this app is device owner, and
 * never on this app itself. setUp installs one package in Robolectric's shadow package manager.
 * The tests then disable, re-enable or uninstall that package and assert the return codes and
 * whether it ends up enabled.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.zentelix.deviceowner.receivers.AdminReceiver;
import com.zentelix.deviceowner.utils.PackageInfoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the rules of these helpers, without the app's start
public class AppExclusionHelperTest {

    /**
     * Installed by setUp in the shadow package manager. Robolectric resets this for each test, as
     * it does the owner set by becomeDeviceOwner.
     */
    private static final String PKG = "com.example.bloat";
    private Application app;
    private AppExclusionHelper helper;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        helper = AppExclusionHelper.getInstance();
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void becomeDeviceOwner() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Registers this app's AdminReceiver as device owner in the shadow policy manager; a test
        // calls it before asking the helper anything.
        Shadows.shadowOf(dpm).setDeviceOwner(new ComponentName(app, AdminReceiver.class));
    }

    @Test
    public void withoutDeviceOwnerNothingChanges() {
        assertFalse(helper.isOwnerAppActive());
        assertFalse(helper.isActive());
        assertEquals(AppExclusionHelper.MODE_NONE, AppExclusionHelper.getAppMode());
        // Without owner rights, disabling returns 0 and leaves the package enabled.
        assertEquals(0, helper.disableApp(PKG, app));
        assertTrue(helper.isAppEnabled(PKG, app));
        // Uninstall gives 0 for another package but -1 for this app's own.
        assertEquals(0, helper.uninstallPackage(PKG, false, app));
        assertEquals(-1, helper.uninstallPackage(app.getPackageName(), false, app));
    }

    @Test
    public void deviceOwnerDisablesAndEnablesPackages() {
        becomeDeviceOwner();
        assertTrue(helper.isOwnerAppActive());
        assertTrue(helper.isActivated());
        assertTrue(helper.isOwnerAppActivated());
        assertEquals(AppExclusionHelper.MODE_DEVICE_OWNER, AppExclusionHelper.getAppMode());
        assertTrue(PackageInfoUtils.isDisableable(PKG, app));

        // As owner, disabling returns 1, and the package then reads as disabled and is no longer
        // offered as disableable.
        assertEquals(1, helper.disableApp(PKG, app));
        assertFalse(helper.isAppEnabled(PKG, app));
        assertFalse(PackageInfoUtils.isDisableable(PKG, app));
        // a hidden package can still be switched back on from the list
        assertTrue(helper.isExcluded(PKG, app));

        // Undoes the disable above, so the package is enabled again.
        helper.removeExclusion(PKG, app);
        assertTrue(helper.isAppEnabled(PKG, app));

        // never this app itself
        assertFalse(helper.isExcluded(app.getPackageName(), app));
        // Even as owner, this app's own package still gets 0 and -1.
        assertEquals(0, helper.disableApp(app.getPackageName(), app));
        assertEquals(-1, helper.uninstallPackage(app.getPackageName(), false, app));
    }
}
