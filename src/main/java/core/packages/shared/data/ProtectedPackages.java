/*
 * Checks a package name by exact, case-sensitive match against a fixed list of three names. Code
 * building the package table skips any name for which isProtected returns true.
 */
package core.packages.shared.data;

import java.util.Arrays;
import java.util.List;

/**
 * Packages never put in the package table, so they can never be disabled from the lists: this
 * app, the launcher and the settings app (the packages the app keeps whitelisted).
 */
public class ProtectedPackages {
    private static final List<String> PROTECTED = Arrays.asList(
            "com.zentelix.deviceowner",
            "com.android.launcher3.debug",
            "com.android.settings");

    public static boolean isProtected(String packageName) {
        return PROTECTED.contains(packageName);
    }
}
