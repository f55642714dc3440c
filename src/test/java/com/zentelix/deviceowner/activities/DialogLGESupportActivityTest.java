package com.zentelix.deviceowner.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogLGESupportActivityTest {

    @Test
    public void showsTheSupportNotice() {
        DialogLGESupportActivity activity = Robolectric.buildActivity(DialogLGESupportActivity.class).setup().get();
        assertNotNull(activity.sessionManager);
        assertFalse(activity.isFinishing());
    }
}
