/*
 * Receives Firebase Cloud Messaging events. New registration tokens are stored in the session
 * after a short delay. Incoming messages either log the user out or ask the app to refresh its
 * data, and then play the default notification sound. onMessageReceived only logs the sender and
 * payload, then hands the message to handleRemoteMessage. Both paths read and write flags in the
 * shared SessionManager, and handleRemoteMessage acts only while the logged-in flag is set.
 */
package com.zentelix.deviceowner.firebase;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zentelix.deviceowner.activities.MainActivity;
import com.zentelix.deviceowner.helpers.APIManager;
import com.zentelix.deviceowner.utils.SessionManager;
import com.zentelix.deviceowner.utils.Utils;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Keys into SessionManager storage; the logged-in flag and the two stored tokens decide which
     * path the handlers below take.
     */
    private static final String KEY_FIREBASE_TOKEN = "firebase_token";
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    private static final String KEY_EMPTY_DEVICE_TOKEN = "empty_device_token";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_IS_LOGOUT = "is_logout";
    private static final String KEY_TOKEN = "token";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // Handle FCM messages here.
        Log.e(TAG, "From: " + remoteMessage.getFrom());
        // Check if message contains a data payload.
        if(remoteMessage.getData().size() > 0)
        {
            Log.e(TAG, "Message data payload: " + remoteMessage.getData());
        }
        if(remoteMessage.getNotification() != null)
        {
            Log.e(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
        handleRemoteMessage(remoteMessage);
    }
    
    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);
        SessionManager sessionManager = SessionManager.getInstance(this);
        Log.e(TAG, "Refreshed token received");
        long delayMillis = 0;
        // Example: a first install with no stored token, or a logged-out session, sets the
        // empty-token flag and saves at once; a logged-in session with an earlier token clears the
        // flag and saves after the 2000 ms wait.
        if(TextUtils.isEmpty(sessionManager.getString(KEY_FIREBASE_TOKEN)) || !sessionManager.getBoolean(KEY_IS_LOGGED_IN))
        {
            sessionManager.setBoolean(KEY_EMPTY_DEVICE_TOKEN, true);
            delayMillis = 0;
        }
        else
        {
            sessionManager.setBoolean(KEY_EMPTY_DEVICE_TOKEN, false);
            delayMillis = 2000;
        }
        // The delay is either 0 or 2000 ms. The save always runs on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            saveFirebaseToken(sessionManager, token);
        }, delayMillis);
    }
    
    /**
     * Reads the optional "message" and "is_logout" data fields, then chooses logout or refresh. A
     * malformed is_logout value such as "yes" is caught and left at 0, so only the message text
     * can still trigger logout; any other exception ends the method after printing it.
     */
    public final void handleRemoteMessage(RemoteMessage remoteMessage)
    {
        SessionManager sessionManager = SessionManager.getInstance(this);
        String message = "";
        int isLogout = 0;
        try
        {
            if(!remoteMessage.getData().isEmpty() && remoteMessage.getData().containsKey(KEY_MESSAGE))
            {
                message = remoteMessage.getData().get(KEY_MESSAGE);
                Log.e(TAG, "sendNotification: Message Body : " + message);
            }
            try
            {
                if(!remoteMessage.getData().isEmpty() && remoteMessage.getData().containsKey(KEY_IS_LOGOUT))
                {
                    isLogout = Integer.parseInt(remoteMessage.getData().get(KEY_IS_LOGOUT));
                    Log.e(TAG, "sendNotification: Is Logout : " + isLogout);
                }
            }
            catch(NumberFormatException e)
            {
                e.printStackTrace();
            }

            // Checked after parsing, so the fields are still logged; a logged-out session drops
            // the message with no broadcast and no sound.
            if(!sessionManager.getBoolean(KEY_IS_LOGGED_IN))
            {
                return;
            }

            // Logout happens when the text matches this phrase ignoring case, or when is_logout
            // parses to exactly 1; e.g. is_logout "2" with any other text takes the refresh
            // branch.
            if((message != null && message.equalsIgnoreCase("Logout from other devices")) || isLogout == 1)
            {
                // Cleared first in every logout case, before either branch below runs.
                sessionManager.setBoolean(KEY_IS_LOGGED_IN, false);
                // With a stored API token the server is told of the logout; without one only local
                // state is reset, and how depends on whether the app is running and in the
                // foreground.
                if(!TextUtils.isEmpty(sessionManager.getString(KEY_TOKEN)))
                {
                    new APIManager(this).uploadErrorLogsOnServer("Logout", "Logout notification received in firebase. From server. " + message);
                    new APIManager(this).logoutUser(null);
                }
                else
                {
                    // Not running, or running in the background, only clears the session flags;
                    // running in the foreground calls enableAllAppsAndLogout instead.
                    if(Utils.isAppRunning(this.getApplicationContext(), this.getApplicationContext().getPackageName()))
                    {
                        if(Utils.isAppIsInBackground(this.getApplicationContext()))
                        {
                            sessionManager.setBoolean(KEY_IS_LOGGED_IN, false);
                            sessionManager.setString(KEY_TOKEN, "");
                        }
                        else
                        {
                            new APIManager(this.getApplicationContext()).enableAllAppsAndLogout();
                        }
                    }
                    else
                    {
                        sessionManager.setBoolean(KEY_IS_LOGGED_IN, false);
                        sessionManager.setString(KEY_TOKEN, "");
                    }
                }
            }
            else
            {
                // Any message that is not a logout triggers a data-refresh broadcast.
                Utils.sendFetchDataBroadcast(getApplicationContext(), true);
            }
            
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try
            {
                // The sound plays after both branches; failures such as a null ringtone are caught
                // here.
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), defaultSoundUri);
                ringtone.play();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Stores the token under firebase_token, the value onNewToken tests for emptiness on the next
     * refresh.
     */
    public static void saveFirebaseToken(SessionManager sessionManager, String refreshToken)
    {
        sessionManager.setString(KEY_FIREBASE_TOKEN, refreshToken);
    }
}
