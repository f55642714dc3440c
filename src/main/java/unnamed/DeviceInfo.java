/*
 * Gives the device id, the stored serial number with the device id as its fallback, and fresh
 * random serials; only the device id goes through the shared instance, the rest is static.
 */
package unnamed;

import android.text.TextUtils;

import com.zentelix.deviceowner.utils.DeviceOwnerUtils;
import com.zentelix.deviceowner.utils.SessionManager;
import com.zentelix.deviceowner.utils.Utils;

import java.util.UUID;

/** This device's identity as the server knows it. */
public class DeviceInfo {

    public static final DeviceInfo instance = new DeviceInfo();

    /** The device id (ANDROID_ID). */
    public String getDeviceId() {
        return DeviceOwnerUtils.getDeviceId();
    }

    /** The serial number stored at login ("serial_number"), or the device id while none is stored. */
    public static String getSerialNumber() {
        String serial = SessionManager.getInstance(Utils.getAppContext()).getString("serial_number");
        // TextUtils.isEmpty is true for null as well, so a missing or empty stored value falls
        // back to the device id.
        return TextUtils.isEmpty(serial) ? DeviceOwnerUtils.getDeviceId() : serial;
    }

    /** A new serial number (the caller stores it as "serial_number"). */
    public static String generateSerialNumber() {
        // Each call gives a new random 36-character UUID string, and nothing is stored here.
        return UUID.randomUUID().toString();
    }
}
