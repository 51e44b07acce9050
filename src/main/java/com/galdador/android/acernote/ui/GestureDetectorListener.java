/*
 * Adapts Android's GestureDetector to a plain View.OnTouchListener. onTouch feeds each event to
 * the detector and consumes it. The inner GestureListener turns long presses and mostly horizontal
 * flings into GestureDetectorEventListener calls, giving a direction and an animation duration.
 * The event listener must be set before gestures arrive, since the callbacks call it without
 * checking.
 */
package com.galdador.android.acernote.ui;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureDetectorListener implements View.OnTouchListener {
	private static final String TAG = "GestureDetectorListener";
	/**
	 * Fling thresholds, in pixels and pixels per second: horizontal travel over 80, vertical drift
	 * under 40, horizontal speed over 500.
	 */
	public static final int FLING_DIFF_X_VALUE = 80 ;
	public static final int FLING_DIFF_Y_VALUE = 40 ;
	public static final int FLING_VELOCITY_X_VALUE = 500 ;
	/**
	 * Multiplier turning travel divided by speed into a duration.
	 */
	private static final int BASE_PARAMETER_FLING = 3500;
	private GestureDetectorEventListener mGestureDetectorListener = null;
	private GestureDetector mGestureDetector;

	/**
	 * The handler is where GestureDetector posts its timed messages, such as long-press detection.
	 */
	public GestureDetectorListener(Context context , Handler handler) {
		mGestureDetector = new GestureDetector(context, new GestureListener(), handler);
    }

	public boolean onTouchEvent(MotionEvent envet) {
		Log.d(TAG, "onTouchEvent start...");
		return mGestureDetector.onTouchEvent(envet);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
        try {
            mGestureDetector.onTouchEvent(event);
        }
        catch (NullPointerException e) {
            Log.e(TAG, "onTouch() , NullPointerException: " + mGestureDetector);
            Log.e(TAG, "onTouch() , event: " + event);
        }
        // Always returns true so the view keeps getting the rest of the gesture after ACTION_DOWN.
        return true;
	}

	public void setGestureDetectorEventListener(GestureDetectorEventListener listener) {
		mGestureDetectorListener = listener;
	}

	public class FlingAction {
		public static final int LEFT = 0;
		public static final int RIGHT = 1;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public void onLongPress(MotionEvent e) {
			Log.d(TAG, "on LongPress");
			mGestureDetectorListener.onLongPress();
			super.onLongPress(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    	float x = e2.getX() - e1.getX();
	        float y = e2.getY() - e1.getY();
	        Log.v(TAG,"onFling , x is : "+x+" y is " +y +" velocityX is "+ velocityX+ " velocityY is "+velocityY);
	        // animation duration scales with distance over speed, capped at 300
	        int duration = Math.min((int)(Math.abs( x / Math.abs( velocityX ) ) * BASE_PARAMETER_FLING),300);
	        // Example: x = 200 at velocityX 1000 gives 0.2 × 3500 = 700, capped to 300. x = 100 at
	        // 2000 gives 175. A positive velocityX means a rightward fling.
	        if( Math.abs( x ) > FLING_DIFF_X_VALUE && Math.abs( velocityX ) > FLING_VELOCITY_X_VALUE
		                                            && Math.abs( y ) < FLING_DIFF_Y_VALUE ) {
		        Log.d(TAG,"onFling , duration is "+ duration+" , velocityX is " +velocityX);
	        	if( velocityX > 0 ){
		            Log.e(TAG,"onFling ,go right");
		            mGestureDetectorListener.onFling( FlingAction.RIGHT,duration);
		        } else if( velocityX < 0) {
		            Log.d(TAG,"onFling ,go LEFT");
		        	mGestureDetectorListener.onFling( FlingAction.LEFT ,duration);
		        }
		     }
	        // Returns true even when the fling fails the thresholds.
	        return true;
		}
	}

	public interface GestureDetectorEventListener {
		public void onFling(int direction, int duration);
		public void onLongPress();
	}
}
