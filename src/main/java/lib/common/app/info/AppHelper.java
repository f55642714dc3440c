package lib.common.app.info;

import com.zentelix.deviceowner.PDCApp;

/**
 * App facts for the licence reports.
 */
public class AppHelper {

    /** The installed version name of this app. */
    public static String getCurrentVersion() throws Exception {
        PDCApp app = PDCApp.Companion.getInstance();
        return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
    }
}
