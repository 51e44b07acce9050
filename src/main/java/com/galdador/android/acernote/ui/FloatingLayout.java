/*
 * A RelativeLayout child that the user drags with touch, moving it by rewriting its top and left
 * margins inside a bounded rectangle. Before the first layout, callers set the starting left
 * margin, the allowed overhang and the active range. A one-shot layout listener then applies the
 * starting margins and narrows the horizontal range using the toolbar width. mOnTouchListener
 * turns raw touch deltas into calls to move, which updates the margins only while the new corner
 * stays strictly inside the range.
 */
package com.galdador.android.acernote.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.galdador.android.acernote.R;

public class FloatingLayout extends RelativeLayout {
    /**
     * -1 in both marks that no drag is in progress; ACTION_UP restores it.
     */
    private int mLastX = -1;   // TouchEvent of X axis
    private int mLastY = -1;   // TouchEvent of Y axis
    public static final int DRAG_THRESHOLD = 0x01;  
    /**
     * Bounds for the left/top margins; the left and right bounds are adjusted once on first
     * layout.
     */
    private float mRangeLeft;
    private float mRangeTop;
    private float mRangeRight;
    private float mRangeBottom;
    /**
     * Pixels the view may extend past the horizontal range, and also the negative right margin.
     */
    private int mOutBoundLeftRight;
    private int mViewLeft = 0;
    private int mLeft;
    private int mTop;
    private int mHeight;

    public FloatingLayout(Context context) {
        super(context);
        init(context);
    }

    public FloatingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FloatingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Range example: left 0, right 1080, overhang 40, width 600 gives left -40 and right
        // 1080-560 = 520.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int width = (int) getResources()
                        .getDimension(R.dimen.toolbar_font_width);
                mHeight = (int) getResources()
                        .getDimension(R.dimen.toolbar_font_height);
                // mLeft and mTop hold the current margins that move adds each drag offset to.
                mLeft = mViewLeft;
                mTop = getTop();
                setMargins(mLeft,mTop);
                mRangeLeft = mRangeLeft - mOutBoundLeftRight;
                mRangeRight = mRangeRight - (width - mOutBoundLeftRight);
                removeOnLayoutChangeListener(this);
            }
        });
    }

    /**
     * The negative right and bottom margins let the view keep its size when pushed near the
     * parent's edges; the parent must hand out RelativeLayout.LayoutParams for the cast.
     */
    private void setMargins(int left, int top) {
        LayoutParams layoutParams = (LayoutParams) this.getLayoutParams();
        layoutParams.setMargins(left, top, -mOutBoundLeftRight, -mHeight);
        this.setLayoutParams(layoutParams);
        this.invalidate();
    }

    public void setContentViewID(Context context, int contentViewId) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the content directly as children.
        inflater.inflate(contentViewId, this);
    }

    
    /**
     * Call before the first layout, since the layout listener adjusts these values only once.
     */
    public void setActiveRange(int left, int top, int right, int bottom) {
        mRangeLeft = left;
        mRangeTop = top;
        mRangeRight = right;
        mRangeBottom = bottom;
    }
    
    public void setInitLeftPosition(int left){
        mViewLeft = left;
    }

    /**
     * Acts only while both margins are still 0: it drops the overhang and places the view at the
     * initial left and current top.
     */
    public void initFixMargins() {
        LayoutParams layoutParams = (LayoutParams) this.getLayoutParams();
        if (layoutParams.leftMargin == 0 && layoutParams.topMargin == 0) {
            mOutBoundLeftRight = 0;
            mHeight = (int) getResources().getDimension(
                    R.dimen.toolbar_font_height);
            setMargins(mViewLeft, getTop());
        }
    }
    
    public void setOutBoundLeftRight(int value){
        mOutBoundLeftRight = value;
    }
    
    protected OnTouchListener mOnTouchListener = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            boolean action = false;
            int iTouch = event.getAction();
            // The first event of a gesture seeds the last position from its raw coordinates.
            if (mLastX == -1 && mLastY == -1){
                mLastX = (int) event.getRawX() - mLastX;
                mLastY = (int) event.getRawY() - mLastY;
            }
            switch (iTouch) {
                case MotionEvent.ACTION_DOWN:
                    v.performClick();
                    break;
                case MotionEvent.ACTION_UP:
                    mLastX = -1;
                    mLastY = -1;
                    v.setPressed(false);
                    action = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Offsets are measured from the previous event, e.g. last raw x 300, now 310
                    // gives 10 px, then the last position advances.
                    int ofsetX = (int)event.getRawX() - mLastX;
                    int ofsetY = (int)event.getRawY() - mLastY;
                    mLastX = (int)event.getRawX();
                    mLastY = (int)event.getRawY();
                    action = true;
                    move(ofsetX, ofsetY);
                    break;
            }

            return action;
        }
    };

    /**
     * A step that would put either coordinate on or past a bound is dropped entirely, e.g. mLeft
     * 500, offset 30, right bound 520: 530 fails, so nothing moves.
     */
    private void move(int x, int y) {
        x = mLeft + x;
        y = mTop + y;

        if (x > mRangeLeft && y > mRangeTop && x < mRangeRight && y < mRangeBottom) {
            setMargins(x, y);
            mLeft = x;
            mTop = y;
        }
    }
}
