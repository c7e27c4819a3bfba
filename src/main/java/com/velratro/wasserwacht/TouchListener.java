package com.velratro.wasserwacht;

import android.util.Log;

/**
 * Callbacks for horizontal swipes. The default methods only log, so implementers override what
 * they need.
 */
public interface TouchListener {
    // Log tag, definition here because interface has only constant variables and constant can be implicitly public, static & final
    String TAG = "TouchListener";

    // Default implementation for onSwipeLeft
    default void onSwipeLeft() {
            Log.d(TAG, "Swipe left");
    }

    // Default implementation for onSwipeRight
    default void onSwipeRight() {
            Log.d(TAG, "Swipe right");
    }

}
