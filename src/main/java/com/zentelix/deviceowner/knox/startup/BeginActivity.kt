/*
 * Picks the first screen from the stored login flag and the owner-app state, marks it with
 * is_first_launch, and then closes itself so it is not left on the back stack.
 */
package com.zentelix.deviceowner.knox.startup

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zentelix.deviceowner.activities.LoginActivity
import com.zentelix.deviceowner.activities.MainActivity
import com.zentelix.deviceowner.activities.OwnerWelcomeActivity
import com.zentelix.deviceowner.activities.PasswordActivity
import com.zentelix.deviceowner.utils.SessionManager
import unnamed.AppExclusionHelper

/**
 * The launcher: not logged in -> LoginActivity; logged in -> MainActivity, or
 * OwnerWelcomeActivity while the owner app is not active. Logged in with a kiosk PIN stored, the
 * PIN screen (PasswordActivity) covers that screen until the PIN is entered.
 */
class BeginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val session = SessionManager.getInstance(this)
        val next = if (!session.getBoolean("is_logged_in")) {
            Intent(this, LoginActivity::class.java)
        } else if (AppExclusionHelper.getInstance().isOwnerAppActive()) {
            Intent(this, MainActivity::class.java)
        } else {
            Intent(this, OwnerWelcomeActivity::class.java)
        }
        // Every route gets the flag, LoginActivity included.
        next.putExtra("is_first_launch", true)
        startActivity(next)
        // Started after the chosen screen, so the PIN screen lands on top of it; with no PIN
        // stored, or when logged out, only the chosen screen opens.
        if (session.getBoolean("is_logged_in") && session.getString("kiosk_password").isNotEmpty()) {
            startActivity(Intent(this, PasswordActivity::class.java))
        }
        finish()
    }
}
