/*
 * Clears LocalBroadcastManager's process-wide instance so that the next getInstance call builds a
 * fresh one with no registered receivers.
 */
package com.zentelix.deviceowner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;

/**
 * LocalBroadcastManager keeps one static instance for the process, which Robolectric does not reset between
 * tests: without this, receivers of an earlier test's screens still get this test's broadcasts.
 */
public final class LocalBroadcasts {
    private LocalBroadcasts() {
    }

    public static void reset() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // If the field cannot be reached, the test stops here instead of running on with old
            // receivers.
            throw new IllegalStateException(e);
        }
    }
}
