/*
 * Wraps a ScaleGestureDetector that the owner feeds with every touch event, keeping a zoom factor
 * that lasts across gestures and that the owner can read or overwrite. During a gesture the inner
 * listener updates that factor from accepted scale events. When the gesture ends it reports a
 * pinch in or out to the registered listener if the detector's factor moved far enough from its
 * starting value.
 */
package com.galdador.android.acernote.ui;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class ScaleDetectorListener {
    private static final String TAG = "ScaleDetectorListener";
    
    /**
     * Minimum change in the detector's factor between gesture begin and end before a pinch
     * callback fires.
     */
    public static final float SCALE_DIFF_VALUE = 0.1f;
    
    private ScaleGestureDetector mScaleDetector;
    private float mScaleFactor = 1.0f;
    protected float mSpanPrev = 0;
    
    public interface ScaleDetectorEventListener {
        void onPinchIn();
        void onPinchOut();
    }
    private ScaleDetectorEventListener mScaleDetectorEventListener = null;
    
    public ScaleDetectorListener(Context context) {
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public void onTouchEvent(MotionEvent ev) {
        // Let the ScaleGestureDetector inspect
        // all events.
        mScaleDetector.onTouchEvent(ev);
    }
    
    public float getScaleFactor() {
       Log.d(TAG, "getScaleFactor() , mScaleFactor is " + mScaleFactor);
       return mScaleFactor;
    }
    public void setScaleFactor(float fScale) {
       mScaleFactor = fScale;
    }
    
    public void setScaleDetectorEventListener(ScaleDetectorEventListener listener) {
        mScaleDetectorEventListener = listener;
    }

    private class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float mScaleBeginFactor = 0;
        private float mGestureStartScale = 1.0f;
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            Log.i(TAG, "onScaleBegin: " + detector.getScaleFactor());
            mScaleBeginFactor = detector.getScaleFactor();
            // Snapshot of the zoom factor, so each accepted event in this gesture scales from the
            // same base.
            mGestureStartScale = mScaleFactor;
            return true;
        }
        
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            boolean bRet = false;
            Log.i(TAG, "onScale: " + detector.getScaleFactor());

            float spanCurr = detector.getCurrentSpan();
            float spanDiff = Math.abs(spanCurr - mSpanPrev);
            // Events whose span moved less than 10 px from the last accepted span are skipped;
            // mSpanPrev is updated only on accepted events.
            if (spanDiff < 10) {
                return false;
            }
            
            float fScale = detector.getScaleFactor();
            // This scale factor do nothing.
            if (fScale > 0.95 && fScale < 1.05) {
                return false;
            }

            // The detector's factor is cumulative within the gesture, so it scales the value held
            // at gesture begin.
            mScaleFactor = mGestureStartScale * fScale;
            Log.v(TAG, "onScale: " + fScale + " => " + mScaleFactor);

            mSpanPrev = spanCurr;
            
            // The superclass returns false, so every path leaves the event unhandled and the
            // detector keeps accumulating from gesture begin, e.g. a base of 2.0 and a factor of
            // 1.2 give 2.4.
            bRet = super.onScale(detector);
            return bRet;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            float scaleDiff = mScaleBeginFactor - detector.getScaleFactor();
            Log.i(TAG, "onScaleEnd: getScaleFactor is " + detector.getScaleFactor() + ", scaleDiff is " + scaleDiff);
            // Fingers moving together give a positive difference: begin 1.0 and end 0.8 make 0.2 >
            // 0.1 and fire onPinchIn, while end 1.05 gives -0.05 and fires nothing. The listener
            // must be set before such a gesture ends.
            if (Math.abs(scaleDiff) > SCALE_DIFF_VALUE) {
                if (scaleDiff >= 0) {
                    mScaleDetectorEventListener.onPinchIn(); 
                } else {
                    mScaleDetectorEventListener.onPinchOut();
                }
            }
            super.onScaleEnd(detector);
        }
    }
}
