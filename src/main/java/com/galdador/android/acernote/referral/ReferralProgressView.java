/*
 * Draws a ring split into five 72-degree segments starting at the top, green up to the current
 * referral count and gray for the rest, with an on or off marker drawable for each referral around
 * the ring. Markers live in a SparseArray keyed 1 to MAX_REFERRAL_COUNT, and their offsets from
 * the centre are computed once from the inner radius. setReferrals marks markers as checked and
 * invalidates. Each onDraw paints the arcs, then the markers, then notifies the OnDrawListener,
 * after which marker bounds can be read.
 */
package com.galdador.android.acernote.referral;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.galdador.android.acernote.R;

public class ReferralProgressView extends View {

    public interface OnDrawListener {
        void onDrawFinished();
    }
    
    private RectF mOval = new RectF();

    /**
     * Android arcs measure degrees clockwise from three o'clock, so 270 starts the ring at the
     * top; 72 is 360 split over five referrals.
     */
    private static final int OVAL_START_ANGLE = 270;
    private static final int DEFAULT_SWEEP_ANGLE = 72;
    private Paint mProgressPaint = new Paint();
    private Paint mIncompletePaint = new Paint();
    private int mProgressInnerRadius;
    private int mProgressThickness;
    private int mReferralCount = 0;
    private SparseArray<circleDrawable> mReferralArray;
    private OnDrawListener mOnDrawListener;

    public ReferralProgressView(Context context) {
        super(context);
        init();
    }

    public ReferralProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mProgressInnerRadius = getResources().getDimensionPixelSize(R.dimen.progress_inner_radius);
        mProgressThickness = getResources().getDimensionPixelSize(R.dimen.progress_bar_thickness);
        mProgressPaint.setColor(getResources().getColor(R.color.referral_green_color));
        mProgressPaint.setStrokeWidth(mProgressThickness);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mIncompletePaint.setColor(getResources().getColor(R.color.referral_lightgray_color));
        mIncompletePaint.setStrokeWidth(mProgressThickness);
        mIncompletePaint.setStyle(Paint.Style.STROKE);
        mIncompletePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        
        initReferralArray();
    }

    /**
     * The marker array is dropped here; setReferrals rebuilds it through initReferralArray if
     * called again.
     */
    @Override
    protected void onDetachedFromWindow() {
        if(mReferralArray != null) {
            mReferralArray.clear();
            mReferralArray = null;
        }
        mProgressPaint = null;
        mIncompletePaint = null;
        super.onDetachedFromWindow();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        int centerX = canvas.getWidth() / 2;
        int centerY = canvas.getHeight() / 2;
        int referralAngle;
        //Below the max count the green arc ends at the last checked referral;
        //at the max count it covers the whole circle.
        if(mReferralCount < 5) {
            // Example: 3 referrals give referralAngle 2, which draws a 144-degree green arc from
            // the top and then a 216-degree gray arc from 414 degrees. 5 referrals give a full
            // 360-degree green ring and an empty gray arc.
            referralAngle = mReferralCount - 1;
        } else {
            referralAngle = mReferralCount;
        }
        //draw green progress
        mOval.set(centerX - mProgressInnerRadius, centerY - mProgressInnerRadius, centerX + mProgressInnerRadius, centerY
                + mProgressInnerRadius);
        canvas.drawArc(mOval, OVAL_START_ANGLE, referralAngle * DEFAULT_SWEEP_ANGLE, false, mProgressPaint);
        //draw incomplete blank progress
        mOval.set(centerX - mProgressInnerRadius, centerY - mProgressInnerRadius, centerX + mProgressInnerRadius, centerY
                + mProgressInnerRadius);
        canvas.drawArc(mOval, OVAL_START_ANGLE + referralAngle * DEFAULT_SWEEP_ANGLE, 360 - referralAngle * DEFAULT_SWEEP_ANGLE, false, mIncompletePaint);
        
        drawReferrals(canvas);
        
        if(mOnDrawListener != null) {
            mOnDrawListener.onDrawFinished();
        }
    }
    
    /**
     * Marker 1 sits straight up at offset (0, radius). For marker i the angle from the positive x
     * axis is 90 − (i−1)×72. For example, i=2 gives 18 degrees (up and right), i=3 gives −54,
     * moved to 306 (down and right), i=4 gives 234 and i=5 gives 162. Offsets use a y axis
     * pointing up, which draw undoes by subtracting offsetY. The null guard means the build
     * happens only once.
     */
    private void initReferralArray(){
        if(mReferralArray == null) {
            mReferralArray = new SparseArray<circleDrawable>();
            mReferralArray.put(1, new circleDrawable(0, mProgressInnerRadius));
            for(int i = 2; i <= ReferralData.MAX_REFERRAL_COUNT; i++) {
                //centralAngle for referral(2nd-5th)
                int centralAngle = 90 - (i - 1) * DEFAULT_SWEEP_ANGLE;
                if(centralAngle <= 0) {
                    centralAngle = 360 - Math.abs(centralAngle);
                }
                //position for referral drawable
                mReferralArray.put(i, new circleDrawable((int)(mProgressInnerRadius * Math.cos(centralAngle * Math.PI/180)), 
                        (int)(mProgressInnerRadius * Math.sin(centralAngle * Math.PI/180))));
            }
        }
    }
    
    /**
     * Checks markers 1 to _count and unchecks the rest; a count above the marker total checks all
     * of them, and 0 or less checks none.
     */
    public void setReferrals(int _count) {
        mReferralCount = _count;
        initReferralArray();
        int size = mReferralArray.size();
        circleDrawable tmpDrawable;
        for(int i = 1; i <= size; i++) {
            if(i <= mReferralCount) {
                tmpDrawable = mReferralArray.get(i);
                tmpDrawable.setChecked(true);
            } else {
                tmpDrawable = mReferralArray.get(i);
                tmpDrawable.setChecked(false);
            }
        }
        invalidate();
    }
    
    /**
     * Returns the bounds set on the marker's drawable by its last draw, so it is meaningful only
     * after a draw; the activity calls it from onDrawFinished. _index must be a key from 1 to
     * MAX_REFERRAL_COUNT.
     */
    public Rect getReferralDrawableBounds(int _index) {
        return mReferralArray.get(_index).getDrawableBounds();
    }
    
    private void drawReferrals(Canvas canvas) {
        int size = mReferralArray.size();
        circleDrawable tmpDrawable;
        for(int i = 1; i <= size; i++) {
            tmpDrawable = mReferralArray.get(i);
            tmpDrawable.draw(canvas);
        }
    }
    
    public void setOnDrawListener(OnDrawListener _listener){
        mOnDrawListener = _listener;
    }
    
    class circleDrawable {
       
        private Drawable mDrawable;
        private boolean mChecked = false;
        public int offsetX;
        public int offsetY;
        
        public circleDrawable(int _offsetX, int _offsetY) {
            offsetX = _offsetX;
            offsetY = _offsetY;
        }
        
        public void setChecked(boolean _checked) {
            mChecked = _checked;
        }
        
        /**
         * Loads the on or off image on every draw, then centres it at the canvas centre plus the
         * offset, subtracting offsetY so that positive offsets go up.
         */
        public void draw(Canvas canvas) {
            if(mChecked) {
                mDrawable = getResources().getDrawable(R.drawable.img_referral_on);
            } else {
                mDrawable = getResources().getDrawable(R.drawable.img_referral_off);
            }
            int centerX = canvas.getWidth() / 2;
            int centerY = canvas.getHeight() / 2;
            int halfGap = mDrawable.getIntrinsicWidth()/2;
            int halfGap2 = mDrawable.getIntrinsicHeight()/2;
            mDrawable.setBounds(offsetX + centerX - halfGap, centerY - offsetY - halfGap2, offsetX + centerX + halfGap, centerY - offsetY + halfGap2);
            mDrawable.draw(canvas);
        }
               
        public Rect getDrawableBounds() {
            return mDrawable.getBounds();
        }
    }
}
