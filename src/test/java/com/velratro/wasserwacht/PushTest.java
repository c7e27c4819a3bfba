/*
 * Robolectric tests cover the registration service and the Firebase messaging service.
 * Registration is run by hand from the intent MainActivity starts, then checked through the stored
 * token flag, the page the activity opens on the completion broadcast and, when Firebase is
 * initialised, the queued topic subscriptions. Push messages are built from a Bundle and passed to
 * onMessageReceived; the tests then read the stored action and message from default preferences
 * and the notification posted with the action as tag and id 0.
 */
package com.velratro.wasserwacht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The Robolectric application and its default preferences, the same store the services and
     * MainActivity read and write.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void reset() throws ReflectiveOperationException {
        // Both singletons outlive a test; clearing FirebaseApp means only a test that sets up
        // FirebaseInitProvider has an initialised app.
        MainActivityTest.resetLocalBroadcastManager();
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void registrationSubscribesTopicsStoresAndCompletes() throws Exception {
        // Initialises FirebaseApp from the app's configuration so the token request and topic
        // subscriptions can run.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        WebView webView = registerFromMainActivity();
        assertTrue(preferences.getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
        assertEquals(context.getString(R.string.mainActivity_buttonsURI), shadowOf(webView).getLastLoadedUrl());
        // FirebaseMessaging queues each subscription before it reaches Firebase's servers.
        SharedPreferences store = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        // Expected queue content after the four subscriptions, in the order they are made.
        String subscribed = "S!update,S!news,S!calendar,S!youth,";
        // The subscriptions finish on background threads, so the queue is polled up to 100 times,
        // 100 ms apart (about 10 s), idling the main looper each round.
        for (int i = 0; i < 100 && !subscribed.equals(store.getString("topic_operation_queue", "")); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(subscribed, store.getString("topic_operation_queue", ""));
    }

    @Test
    public void registrationStoresFalseAndStillCompletesWhenFirebaseFails() {
        // Without FirebaseInitProvider no FirebaseApp exists, so the token step fails; the flag is
        // stored false (the default true shows it was written) and the completion broadcast is
        // still sent.
        WebView webView = registerFromMainActivity();
        assertFalse(preferences.getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true));
        assertEquals(context.getString(R.string.mainActivity_buttonsURI), shadowOf(webView).getLastLoadedUrl());
    }

    /** Starts MainActivity, runs the service it started, and delivers the broadcast. */
    private WebView registerFromMainActivity() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Robolectric only records the started service, so it is built from that intent and
        // onHandleIntent is called directly on the test thread.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildService(RegistrationIntentService.class, intent).create().get().onHandleIntent(intent);
        // Delivers the local broadcast the service sent, letting the activity load its page.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.webView);
    }

    @Test
    public void pushMessagePostsANotificationThatOpensItsPage() {
        // A news topic message stores the news action and its text, and posts a notification
        // tagged with that action.
        receive("/topics/news", "New dates");
        String news = context.getString(R.string.intent_action_NEWS);
        assertEquals(news, preferences.getString(QuickstartPreferences.ACTION, null));
        assertEquals("New dates", preferences.getString(QuickstartPreferences.MESSAGE, null));
        Notification notification = notificationManager().getNotification(news, 0);
        assertEquals("Example Rescue Group", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New dates", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.notification, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
        // The content intent opens MainActivity carrying the stored action.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(news, tap.getAction());
        // A message without a body posts again under the same tag and id, now with no text.
        receive("/topics/news", null);
        assertNull(notificationManager().getNotification(news, 0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void eachTopicStoresItsActionAndOtherTopicsKeepTheStoredOne() {
        // Every topic gets the same body, so the stored action follows the topic, not the text.
        String[][] topics = {
                {"/topics/calendar", context.getString(R.string.intent_action_CALENDAR)},
                {"/topics/youth", context.getString(R.string.intent_action_YOUTH)},
                {"/topics/update", context.getString(R.string.intent_action_UPDATE)},
                {"/topics/debug", context.getString(R.string.intent_action_DEBUG)}};
        for (String[] topic : topics) {
            receive(topic[0], "calendar");
            assertEquals(topic[1], preferences.getString(QuickstartPreferences.ACTION, null));
            assertEquals(topic[1], shadowOf(notificationManager().getNotification(topic[1], 0).contentIntent)
                    .getSavedIntent().getAction());
        }
        // An unknown topic keeps the action and message stored by the debug message; its
        // notification has a null tag but still its own text.
        receive("/topics/other", "Other text");
        assertEquals(context.getString(R.string.intent_action_DEBUG),
                preferences.getString(QuickstartPreferences.ACTION, null));
        assertEquals("calendar", preferences.getString(QuickstartPreferences.MESSAGE, null));
        assertEquals("Other text", notificationManager().getNotification(null, 0)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private void receive(String from, String body) {
        Bundle data = new Bundle();
        data.putString("from", from);
        // Only a non-null body adds the notification keys; with null the message carries just its
        // sender.
        if (body != null) {
            data.putString("gcm.n.e", "1");
            data.putString("gcm.n.body", body);
        }
        // A fresh service instance on each call, fed a RemoteMessage built from the bundle.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    private ShadowNotificationManager notificationManager() {
        // The shadow looks up posted notifications by tag and id.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
