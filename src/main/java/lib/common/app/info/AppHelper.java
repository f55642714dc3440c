/*
 * Looks up this app's version name through the Application context from Utils. A failed lookup is
 * thrown to the caller instead of being mapped to a default.
 */
package lib.common.app.info;

import android.content.Context;

import com.zentelix.deviceowner.utils.Utils;

/**
 * App facts for the licence reports.
 */
public class AppHelper {

    /** The installed version name of this app. */
    public static String getCurrentVersion() throws Exception {
        Context context = Utils.getAppContext();
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
}
