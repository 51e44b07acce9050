/*
 * Measures the frame by its height and draws the indicator as a strip down the right edge. The
 * public setters forward to the base class, which stores the value and redraws.
 */
package com.galdador.android.acernote.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * The scroll bar along the right of the page frame, for the page's height.
 */
public class NotePageVerticalScroller extends NotePageScrollBar {

    public NotePageVerticalScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVerticalScrollOffset(int offset) {
        setOffset(offset);
    }

    public void setVerticalScrollRange(int range) {
        setRange(range);
    }

    @Override
    int getFrameLength() {
        return getHeight();
    }

    @Override
    void drawBar(Canvas canvas, float start, float end) {
        // The strip covers the BAR_THICKNESS pixels left of the right edge, between the start and
        // end the base onDraw computed.
        canvas.drawRect(getWidth() - BAR_THICKNESS, start, getWidth(), end, mPaint);
    }
}
