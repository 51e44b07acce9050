/*
 * Measures the frame by its width and draws the indicator as a strip along the bottom edge. The
 * public setters only forward to the base class, which stores the value and redraws.
 */
package com.galdador.android.acernote.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * The scroll bar along the bottom of the page frame, for the page's width.
 */
public class NotePageHorizontalScroller extends NotePageScrollBar {

    public NotePageHorizontalScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHorizontalScrollOffset(int offset) {
        setOffset(offset);
    }

    public void setHorizontalScrollRange(int range) {
        setRange(range);
    }

    @Override
    int getFrameLength() {
        return getWidth();
    }

    @Override
    void drawBar(Canvas canvas, float start, float end) {
        // The strip covers the BAR_THICKNESS pixels above the bottom edge, between the start and
        // end that the base onDraw computed.
        canvas.drawRect(start, getHeight() - BAR_THICKNESS, end, getHeight(), mPaint);
    }
}
