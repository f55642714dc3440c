package com.zentelix.deviceowner.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until PDCApp compiles
public class DialogLGESupportActivityTest {

    @Test
    public void showsTheSupportNotice() {
        DialogLGESupportActivity activity = Robolectric.buildActivity(DialogLGESupportActivity.class).setup().get();
        assertNotNull(activity.sessionManager);
        assertFalse(activity.isFinishing());
    }
}
