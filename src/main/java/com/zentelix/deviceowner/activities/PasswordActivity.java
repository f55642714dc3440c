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
    public Map<Integer, View> _$_findViewCache = new LinkedHashMap();

    /**
     * Only the stored kiosk_password unlocks, whatever password_status holds.
     */
    public final String getKioskPassword() {
        String string = this.sessionManager.getString("kiosk_password");
        return string;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_password);
        this.context = this;
        SessionManager instance = SessionManager.getInstance(this);
        this.sessionManager = instance;
        // Counts every onCreate, which includes recreation after a configuration change, not only
        // fresh launches.
        int i = this.sessionManager.getInt("app_run_count");
        this.sessionManager.setInt("app_run_count", i + 1);
        setupSubmitListener();
    }

    public final void setupSubmitListener() {
        ((Button) _$_findCachedViewById(R.id.btn_submit_pin)).setOnClickListener(new View.OnClickListener() {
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
        String obj = StringsKt.trim((CharSequence) ((EditText) passwordActivity._$_findCachedViewById(R.id.et_kiosk_pin)).getText().toString()).toString();
        // The third argument false is passed to StringsKt.equals. On a mismatch the screen
        // stays open, so the user can only leave by entering the right PIN.
        if (TextUtils.isEmpty(obj) || !StringsKt.equals(StringsKt.trim((CharSequence) ((EditText) passwordActivity._$_findCachedViewById(R.id.et_kiosk_pin)).getText().toString()).toString(), passwordActivity.getKioskPassword(), false)) {
            // 1 is Toast.LENGTH_LONG.
            Toast.makeText(passwordActivity.context, passwordActivity.getString(R.string.enter_valid_password), 1).show();
            ((EditText) passwordActivity._$_findCachedViewById(R.id.et_kiosk_pin)).setText("");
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
