/*
 * Shows the LGE support dialog layout and keeps the activity itself as context and the shared
 * SessionManager in public fields; nothing else is read or set.
 */
package com.zentelix.deviceowner.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.utils.SessionManager;

public final class DialogLGESupportActivity extends AppCompatActivity {
    public Context context;
    public SessionManager sessionManager;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_dialog_lge_support);
        this.context = this;
        this.sessionManager = SessionManager.getInstance(this);
    }
}
