package com.velratro.wasserwacht;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * FCM - Firebase cloud messaging.
 *
 * MyFirebaseMessagingService extends Firebase Message Service and is used to generate notifications to be displayed to users.
 *
 * Dependent on the topic of the received message, an action is stored in the shared preferences and set on the
 * intent for the main activity, which changes the currently displayed view in the web-view accordingly.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFMS";

    /**
     * Receives message sent by server and creates a notification from it.
     *
     * @param message the received message
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // For topic messages the sender reads "/topics/<name>", which the cases below match.
        String from = message.getFrom();
        // A data-only message has no notification payload; its notification then has no text.
        RemoteMessage.Notification payload = message.getNotification();
        String notification = payload != null ? payload.getBody() : null;

        Log.d(TAG, "Topic: " + from);
        Log.d(TAG, "Notification: " + notification);

        // Check for topic what shall be displayed in the main activity and define intent_action.
        // The MainActivity change displayed view according to this action.
        String intent_action = null;
        // An unknown topic leaves intent_action null. The notification is still shown, but the
        // previously stored action is kept.
        switch(from) {
            case "/topics/debug":
                intent_action = getString(R.string.intent_action_DEBUG);
                break;
            case "/topics/update":
                intent_action = getString(R.string.intent_action_UPDATE);
                break;
            case "/topics/news":
                intent_action = getString(R.string.intent_action_NEWS);
                break;
            case "/topics/calendar":
                intent_action = getString(R.string.intent_action_CALENDAR);
                break;
            case "/topics/youth":
                intent_action = getString(R.string.intent_action_YOUTH);
                break;
        }
        sendNotification(intent_action, notification);
    }

    /**
     * Receives a newly generated token when the previous one expires or is compromised.
     *
     * @param token the new token
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token received.");

        // The refreshed token is only passed to sendRegistrationToServer.
        sendRegistrationToServer(token);
    }

    /**
     * Create and show notification to the user about incoming message.
     *
     * @param action is the identifier what to display in the main activity view.
     * @param notification is the notification-text about the content of the push notification.
     */
    private void sendNotification(String action, String notification) {
        Log.d(TAG, "sendNotification: action=" + action);
        Log.d(TAG, "sendNotification: notification=" + notification);

        // Intent needed for PendingIntent, issued by the OS and sent on behalf of the application.
        // Used as extra to the notification, executed on user click on the notification.
        // Parameter ,Intent.FLAG_ACTIVITY_CLEAR_TOP ensures that all other activities are cleaned
        // when user starts main activity.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Action and message are stored on receipt, not on tap, so the activity's receiver acts on
        // the latest known message.
        if (action != null) {
            intent.setAction(action);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            sharedPreferences.edit().putString(QuickstartPreferences.ACTION, action).apply();
            sharedPreferences.edit().putString(QuickstartPreferences.MESSAGE, notification).apply();
        }

        // Used extra to the notification, executed on user click on the notification.
        // Parameter FLAG_ONE_SHOT indicates this pending intent can be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0 /* Request code*/,
                intent,
                PendingIntent.FLAG_ONE_SHOT);

        // Build and send to notification manager.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.notification)
                .setContentTitle("Example Rescue Group")
                .setContentText(notification)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The action is the tag and the id is 0, so a new message on the same topic replaces the
        // previous notification. Unknown topics share the null tag.
        notificationManager.notify(action, 0, notificationBuilder.build());
    }

    /**
     * Placeholder for sending the token to an app server; currently does nothing.
     *
     * @param token the new token
     */
    private void sendRegistrationToServer(String token) {
    }
}
