package com.zentelix.deviceowner.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.zentelix.deviceowner.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows the permission details layout. The only control wired here is the close icon, which
 * finishes the activity.
 */
public final class PermissionDetailsDialogActivity extends AppCompatActivity {
    public Map<Integer, View> _$_findViewCache = new LinkedHashMap();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_permission_details_dialog);
        ((ImageView) _$_findCachedViewById(R.id.iv_close_permissions)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PermissionDetailsDialogActivity.onCloseClick(PermissionDetailsDialogActivity.this, view);
            }
        });
    }

    public static final void onCloseClick(PermissionDetailsDialogActivity permissionDetailsDialogActivity, View view) {
        permissionDetailsDialogActivity.finish();
    }

    /**
     * Looks up each view once and keeps it in the map. A missing view is not stored, so later
     * calls try findViewById again and may return null.
     */
    public View _$_findCachedViewById(int i) {
        View findViewById;
        Map<Integer, View> map = this._$_findViewCache;
        View view = map.get(Integer.valueOf(i));
        if (view == null && (findViewById = findViewById(i)) != null) {
            map.put(Integer.valueOf(i), findViewById);
            return findViewById;
        }
        return view;
    }
}
