/*
 * Polls a condition for up to five seconds, idling the Robolectric main looper between checks so
 * results posted from other threads get delivered before the next check.
 */
package com.zentelix.deviceowner;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds (answers from the local stand-in servers arrive on other threads). */
public final class Wait {
    private Wait() {
    }

    public static void until(BooleanSupplier condition) {
        // The deadline is checked only after each idle, so a condition that never holds fails the
        // test instead of hanging it.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A final idle runs anything that was posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
