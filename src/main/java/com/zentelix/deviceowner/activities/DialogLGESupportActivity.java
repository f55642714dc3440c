package com.zentelix.deviceowner.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.utils.SessionManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Only shows the LGE support layout and keeps the context and the shared SessionManager. No
 * listeners are attached here.
 */
public final class DialogLGESupportActivity extends AppCompatActivity {
    public Context context;
    public SessionManager sessionManager;
    public Map<Integer, View> _$_findViewCache = new LinkedHashMap();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_dialog_lge_support);
        this.context = this;
        SessionManager instance = SessionManager.getInstance(this);
        this.sessionManager = instance;
    }
}
