/*
 * Opens the two permission screens with no extras, checking the text of one and the closing of the
 * other.
 */
package com.zentelix.deviceowner.detailview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.activities.PermissionDetailsDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionScreensTest {

    @Test
    public void permissionDetailsShowsTheExplanation() {
        PermissionDetailsActivity activity = Robolectric.buildActivity(PermissionDetailsActivity.class).setup().get();
        // Expects a container as the content view's first child, with the explanation as that
        // container's first child, so changing that nesting breaks this lookup.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.permission_details_text), ((TextView) scroll.getChildAt(0)).getText().toString());
    }

    @Test
    public void permissionDialogClosesOnTheCloseIcon() {
        PermissionDetailsDialogActivity activity = Robolectric.buildActivity(PermissionDetailsDialogActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        // The close icon must finish the dialog activity.
        activity.findViewById(R.id.iv_close_permissions).performClick();
        assertTrue(activity.isFinishing());
    }
}
