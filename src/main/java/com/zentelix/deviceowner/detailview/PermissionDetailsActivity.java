/*
 * Shows the static package permissions layout in a window without a title;
 * PackageDetailDialogActivity opens it when the permission list is tapped, without passing any
 * data.
 */
package com.zentelix.deviceowner.detailview;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.zentelix.deviceowner.R;

public class PermissionDetailsActivity extends Activity{
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_package_permissions);
    }
}
