/*
 * Shows the permission details layout as a screen that its close icon finishes; views are looked
 * up through a small id-to-view cache.
 */
package com.zentelix.deviceowner.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.zentelix.deviceowner.R;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PermissionDetailsDialogActivity extends AppCompatActivity {
    /**
     * Filled lazily by getCachedView; only ids found in the layout are stored.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_permission_details_dialog);
        ((ImageView) getCachedView(R.id.iv_close_permissions)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PermissionDetailsDialogActivity.onCloseClick(PermissionDetailsDialogActivity.this, view);
            }
        });
    }

    /**
     * The clicked view is ignored; closing just finishes this activity and returns to whatever
     * started it.
     */
    public static final void onCloseClick(PermissionDetailsDialogActivity activity, View view) {
        activity.finish();
    }

    public View getCachedView(int id) {
        View found;
        Map<Integer, View> map = this.viewCache;
        View view = map.get(Integer.valueOf(id));
        // A null from findViewById is returned without caching, so later calls search again.
        if (view == null && (found = findViewById(id)) != null) {
            map.put(Integer.valueOf(id), found);
            return found;
        }
        return view;
    }
}
