/*
 * Base of both page scroll indicators: it keeps the page offset and range, while subclasses supply
 * the frame length and where the bar goes. Callers set offset and range, then call showScroller.
 * onDraw maps the visible window onto the frame. A posted runnable clears mShown after HIDE_DELAY,
 * and that runnable and the setters all work through the view's own invalidate and message queue.
 */
package com.galdador.android.acernote.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A scroll indicator over the page frame: a bar showing which part of the page is in view. It
 * shows after each showScroller() and hides a second after the last one.
 */
abstract class NotePageScrollBar extends View {
    private static final int HIDE_DELAY = 1000;
    /**
     * Dark grey with alpha 0x80, so the page shows through the bar.
     */
    private static final int BAR_COLOR = 0x80404040;
    protected static final int BAR_THICKNESS = 6;

    protected final Paint mPaint = new Paint();
    private int mOffset = 0;
    private int mRange = 0;
    private boolean mShown = false;

    private final Runnable mHideRunnable = new Runnable() {
        public void run() {
            mShown = false;
            invalidate();
        }
    };

    /**
     * Built from the frame's attributes for its size; only the bar is drawn, not the frame's
     * background.
     */
    NotePageScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackground(null);
        mPaint.setColor(BAR_COLOR);
    }

    /**
     * How far the page's edge lies before the frame's, in pixels.
     */
    void setOffset(int offset) {
        mOffset = offset;
        invalidate();
    }

    /**
     * The page's length on screen, in pixels.
     */
    void setRange(int range) {
        mRange = range;
        invalidate();
    }

    public void showScroller() {
        mShown = true;
        // Removing the pending hide before posting restarts the one-second timer, so a run of
        // calls keeps the bar up until a second after the last one.
        removeCallbacks(mHideRunnable);
        postDelayed(mHideRunnable, HIDE_DELAY);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int length = getFrameLength();
        // Nothing is drawn when the whole page fits (range at most the frame length); this also
        // covers range 0, which would otherwise divide by zero below.
        if (!mShown || mRange <= length) {
            return;
        }
        // Offset and bar length are scaled by frame / page. Example: frame 500, page 2000, offset
        // 1000 gives start 250 and length 500 * 500 / 2000 = 125, so a bar from 250 to 375. The
        // float casts keep the products from truncating or overflowing int.
        float start = (float) mOffset * length / mRange;
        drawBar(canvas, start, start + (float) length * length / mRange);
    }

    /**
     * The frame's length along the bar.
     */
    abstract int getFrameLength();

    abstract void drawBar(Canvas canvas, float start, float end);
}
