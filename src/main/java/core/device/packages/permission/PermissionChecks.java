/*
 * Keeps a fixed list of permission names and answers by exact string match, so callers must pass
 * the full manifest name. The list is built once and only read here. A name missing from it, or
 * null, reads as not suspicious.
 */
package core.device.packages.permission;

import android.Manifest;

import java.util.Arrays;
import java.util.List;

/**
 * Permissions that let an app act behind the user's back (messages, calls, microphone, screen
 * overlay, installs, accessibility, device admin).
 */
public class PermissionChecks {
    private static final List<String> SUSPICIOUS = Arrays.asList(
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.SYSTEM_ALERT_WINDOW,
            Manifest.permission.REQUEST_INSTALL_PACKAGES,
            Manifest.permission.BIND_ACCESSIBILITY_SERVICE,
            Manifest.permission.BIND_DEVICE_ADMIN);

    public static boolean isSuspicious(String permission) {
        return SUSPICIOUS.contains(permission);
    }
}
