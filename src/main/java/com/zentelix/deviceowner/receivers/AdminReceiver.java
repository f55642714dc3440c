package com.zentelix.deviceowner.receivers;

import android.app.admin.DeviceAdminReceiver;

/** The app's device-admin component; as device owner ("dpm set-device-owner .../.receivers.AdminReceiver") it controls packages. */
public class AdminReceiver extends DeviceAdminReceiver {
}
