package com.zentelix.deviceowner.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.utils.SessionManager;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.text.StringsKt;

public final class PasswordActivity extends AppCompatActivity {
    public Context context;
    public SessionManager sessionManager;
    public Map<Integer, View> viewCache = new LinkedHashMap();

    /**
     * Only the stored kiosk_password unlocks, whatever password_status holds.
     */
    public final String getKioskPassword() {
        return this.sessionManager.getString("kiosk_password");
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_password);
        this.context = this;
        this.sessionManager = SessionManager.getInstance(this);
        // Counts every onCreate, which includes recreation after a configuration change, not only
        // fresh launches.
        int runCount = this.sessionManager.getInt("app_run_count");
        this.sessionManager.setInt("app_run_count", runCount + 1);
        setupSubmitListener();
    }

    public final void setupSubmitListener() {
        ((Button) getCachedView(R.id.btn_submit_pin)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PasswordActivity.onSubmitClick(PasswordActivity.this, view);
            }
        });
    }

    // Closes the screen when the entered PIN matches the kiosk password, otherwise clears the input.
    public static final void onSubmitClick(PasswordActivity passwordActivity, View view) {
        // The typed text is trimmed before use. An empty result is rejected before any
        // comparison runs.
        String pin = StringsKt.trim((CharSequence) ((EditText) passwordActivity.getCachedView(R.id.et_kiosk_pin)).getText().toString()).toString();
        // The third argument false is passed to StringsKt.equals. On a mismatch the screen
        // stays open, so the user can only leave by entering the right PIN.
        if (TextUtils.isEmpty(pin) || !StringsKt.equals(pin, passwordActivity.getKioskPassword(), false)) {
            Toast.makeText(passwordActivity.context, passwordActivity.getString(R.string.enter_valid_password), Toast.LENGTH_LONG).show();
            ((EditText) passwordActivity.getCachedView(R.id.et_kiosk_pin)).setText("");
            return;
        }
        passwordActivity.finish();
    }

    // Back navigation is disabled on this screen.
    @Override
    public void onBackPressed() {
    }

    /**
     * Keeps each view found by id so repeat lookups skip findViewById. An id with no view is not
     * stored, so later calls retry and may still return null.
     */
    public View getCachedView(int id) {
        View found;
        Map<Integer, View> map = this.viewCache;
        View view = map.get(Integer.valueOf(id));
        if (view == null && (found = findViewById(id)) != null) {
            map.put(Integer.valueOf(id), found);
            return found;
        }
        return view;
    }
}
