/*
 * Turns touch events on a view into left and right swipe callbacks. onTouch passes each event to a
 * GestureDetector, whose listener measures every fling and calls the TouchListener given to the
 * constructor.
 */
package com.velratro.wasserwacht;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeWebviewTouchListener implements View.OnTouchListener {

    private final GestureDetector mGestureDetector;

    public OnSwipeWebviewTouchListener (
            Context context,
            TouchListener touchListener) {
        mGestureDetector = new GestureDetector(
                context,
                new GestureListener(touchListener));
    }

    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        return mGestureDetector.onTouchEvent(motionEvent);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final float SWIPE_VELOCITY = 100;
        private static final float PIX_FOR_SWIPE = 100;
        private TouchListener mTouchListener;

        GestureListener(TouchListener touchListener) {
            mTouchListener = touchListener;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false leaves the down event unhandled, so onTouch returns false and the
            // view still handles its own touches such as scrolling.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Only mostly horizontal flings count: moving from (300,200) to (100,250) gives
                // diffX -200 and diffY 50, which passes both limits at a speed above 100 and calls
                // onSwipeLeft.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > PIX_FOR_SWIPE && Math.abs(velocityX) > SWIPE_VELOCITY) {
                        if (diffX > 0) {
                            mTouchListener.onSwipeRight();
                        } else {
                            mTouchListener.onSwipeLeft();
                        }
                    result = true;
                    }
                }
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
    }

}
