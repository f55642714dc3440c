/*
 * Feeds push messages straight into MyFirebaseMessagingService and checks the session changes,
 * local broadcasts and API calls that follow. setUp starts a VendorApiServer, points the static
 * Constants.serviceUrl at it, registers one account, marks the session logged in and creates the
 * service; tearDown stops the server. Effects seen by the server are polled with Wait.until, while
 * work the service posts to the main looper is run by idling it.
 */
package com.zentelix.deviceowner.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.zentelix.deviceowner.Wait;
import com.zentelix.deviceowner.utils.Constants;
import com.zentelix.deviceowner.utils.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.VendorApiServer;

/** Pushes through the Firebase Messaging stand-in; logout goes to the vendor API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private VendorApiServer server;
    private SessionManager session;
    private MyFirebaseMessagingService service;
    private Application app;

    @Before
    public void setUp() {
        server = VendorApiServer.start();
        Constants.serviceUrl = server.baseUrl();
        server.addAccount("a@b.c", "pw");
        app = RuntimeEnvironment.getApplication();
        session = SessionManager.getInstance(app);
        session.setBoolean("is_logged_in", true);
        // The service is only created, never started, because the tests call its message and token
        // callbacks directly.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a message from a bundle with a "from" sender and one data entry under key.
     */
    private static RemoteMessage push(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender");
        bundle.putString(key, value);
        return new RemoteMessage(bundle);
    }

    @Test
    public void logoutPushWithTokenLogsOutOnServer() {
        // With the account's token stored, a logout message must end the server session, clear the
        // token and the logged-in flag, and post an error log titled "Logout".
        session.setString("token", server.tokenOf("a@b.c"));
        service.onMessageReceived(push("message", "Logout from other devices"));
        Wait.until(() -> !server.isLoggedIn("a@b.c") && session.getString("token").isEmpty());
        assertFalse(session.getBoolean("is_logged_in"));
        assertEquals("Logout", server.received("app/error-log/create").get(0).body.get("title").getAsString());
    }

    @Test
    public void logoutPushWithoutToken() {
        // In the foreground: the disabled apps are enabled and the server is told.
        session.setString("token", "");
        service.onMessageReceived(push("is_logout", "1"));
        // Without a token, the app/user/logout call must still be made exactly once.
        Wait.until(() -> server.received("app/user/logout").size() == 1);
        assertFalse(session.getBoolean("is_logged_in"));

        // In the background: only the session is cleared.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
        // A cached importance puts the only process in the background for the second push.
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
        session.setBoolean("is_logged_in", true);
        service.onMessageReceived(push("is_logout", "1"));
        // After 300 ms of looper time the count is still 1, so the background push made no logout
        // call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(session.getBoolean("is_logged_in"));
        assertEquals(1, server.received("app/user/logout").size());
    }

    @Test
    public void otherPushSendsFetchBroadcastOnlyWhenLoggedIn() {
        List<Intent> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter("FETCH_DETAILS_COMPLETE"));
        // While logged in, any other message sends FETCH_DETAILS_COMPLETE with is_loading true and
        // keeps the session.
        service.onMessageReceived(push("message", "Profile updated"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertTrue(got.get(0).getBooleanExtra("is_loading", false));
        assertTrue(session.getBoolean("is_logged_in"));

        // Once logged out, the same push sends nothing and the count stays at 1.
        session.setBoolean("is_logged_in", false);
        service.onMessageReceived(push("message", "Profile updated"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
    }

    @Test
    public void newTokenIsStored() {
        session.setBoolean("is_logged_in", false);
        // When logged out, the token is stored and "empty_device_token" is set once the looper
        // idles.
        service.onNewToken("tok1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tok1", session.getString("firebase_token"));
        assertTrue(session.getBoolean("empty_device_token"));

        // Logged in with a stored token: saved two seconds later.
        session.setBoolean("is_logged_in", true);
        service.onNewToken("tok2");
        shadowOf(Looper.getMainLooper()).idle();
        // Plain idling does not advance the clock, so the old token stays until two seconds pass.
        assertEquals("tok1", session.getString("firebase_token"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("tok2", session.getString("firebase_token"));
        assertFalse(session.getBoolean("empty_device_token"));
    }
}
