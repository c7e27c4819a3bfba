package com.velratro.wasserwacht;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * RegistrationIntentService is an intent service that requests the FCM registration token for our app.
 * It also subscribes the application to its topics.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Bare topic names; messages arrive with sender "/topics/<name>". "debug" is handled by
     * MyFirebaseMessagingService but is not subscribed here.
     */
    private static final String[] TOPICS = {"update", "news", "calendar", "youth"};


    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // getToken and subscribeToTopic start asynchronous tasks. Only synchronous exceptions
        // reach the catch, so true records that the requests were issued.
        try {
            // Get FCM token
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(
                    token -> Log.d(TAG, "FCM Registration Token: " + token));

            // Subscribe to topic channel
            subscribeTopics();

            // Store that the registration has been completed.
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
        } catch (Exception exception) {
            Log.d(TAG, "Failed to complete token refresh", exception);
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
        // Notify UI that registration has completed.
        Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
        // Sent on both success and failure. The activity only receives it while resumed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Subscribe to any FCM topics of interest, as defined by the TOPICS constant.
     */
    private void subscribeTopics() {
        for (String topic : TOPICS) {
            //Subscribe app to channel, so that notification can be sent back.
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
            Log.d(TAG, "FCM subscribe topic: " + topic);
        }
    }
}
