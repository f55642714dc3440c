/*
 * Answers by exact string match against a fixed list holding POST_NOTIFICATIONS alone. Any other
 * name, or null, gives false.
 */
package core.device.packages.permission;

import android.Manifest;

import java.util.Arrays;
import java.util.List;

/**
 * Dangerous permissions that do not mark an app as dangerous in the lists.
 */
public class PermissionUtils {
    private static final List<String> WHITELISTED = Arrays.asList(
            Manifest.permission.POST_NOTIFICATIONS);

    public static boolean isWhitelisted(String permission) {
        return WHITELISTED.contains(permission);
    }
}
