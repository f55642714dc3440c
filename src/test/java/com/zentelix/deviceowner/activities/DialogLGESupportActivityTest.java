package com.zentelix.deviceowner.activities;

import static org.junit.Assert.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class DialogLGESupportActivityTest {

    @Test
    public void showsTheSupportNotice() {
        DialogLGESupportActivity activity = Robolectric.buildActivity(DialogLGESupportActivity.class).setup().get();
        assertNotNull(activity.sessionManager);
        assertFalse(activity.isFinishing());
    }
}
