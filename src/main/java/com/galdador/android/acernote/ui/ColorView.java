/*
 * Draws a colour swatch: a filled rectangle inset from the edges, plus a grey outline when the
 * view is selected. setColorCode stores the colour and asks for a redraw.
 */
package com.galdador.android.acernote.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A colour swatch of a toolbar. A selected swatch is drawn with a frame around it.
 */
public class ColorView extends View {
    private static final int FRAME_WIDTH = 3;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mColorCode = Color.BLACK;

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorCode(int color) {
        mColorCode = color;
        invalidate();
    }

    public int getColorCode() {
        return mColorCode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The fill stays two frame widths in from every edge, which leaves a gap between it and
        // the outline; with FRAME_WIDTH 3 the inset is 6 px.
        int inset = FRAME_WIDTH * 2;
        if (isSelected()) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(FRAME_WIDTH);
            mPaint.setColor(Color.GRAY);
            // The stroke is centred on the rectangle's edge, so offsetting by half its width keeps
            // the 3 px line fully inside the view.
            canvas.drawRect(FRAME_WIDTH / 2f, FRAME_WIDTH / 2f, getWidth() - FRAME_WIDTH / 2f,
                    getHeight() - FRAME_WIDTH / 2f, mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColorCode);
        canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, mPaint);
    }
}
