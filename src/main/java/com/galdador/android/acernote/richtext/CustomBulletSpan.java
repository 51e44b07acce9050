/*
 * Draws a list marker in a paragraph's leading margin, either a filled circle or a number followed
 * by a period, with size and color stored per span. getLeadingMargin reserves width according to
 * the type, and drawLeadingMargin paints the marker only on the span's first line. It borrows the
 * caller's Paint and restores its style, and its color too when a color was given. The bullet
 * number is the only mutable state, set by the five-argument constructor or setBulletNumberTo.
 */
package com.galdador.android.acernote.richtext;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.BulletSpan;

public class CustomBulletSpan extends BulletSpan {
    /**
     * Defaults for the constructors that take no size or color.
     */
    private static final int STANDARD_BULLET_SIZE = 24;
    private static final int STANDARD_GAP_WIDTH = 2;
    private static final int STANDARD_BULLET_COLOR = Color.BLACK;

    /**
     * Divisor giving the circle's radius from the size, pixel shift of the marker, and amount
     * taken off the size for number text.
     */
    private static final int BULLET_RADIUS_DIVIDE = 8;
    private static final int BULLET_SHIFT_OFFSET = 5;
    private static final int BULLET_TEXT_MINUS = 6;

    private final int mGapWidth;
    /**
     * True only for constructors given a color; drawLeadingMargin switches the paint color only
     * then.
     */
    private final boolean mWantColor;

    private final int mBulletType;
    /**
     * Starts at 1 unless the five-argument constructor or setBulletNumberTo sets it.
     */
    private int mBulletNumber = 1;
    private final int mBulletSize;
    private final int mBulletColor;

    /**
     * Circle path created on the first hardware-accelerated symbol draw and kept in this static
     * field for every later draw by any instance.
     */
    private static Path sBulletPath = null;

    public CustomBulletSpan(int bulletType) {
        super();
        mGapWidth = STANDARD_GAP_WIDTH;
        mWantColor = false;
        mBulletType = bulletType;
        mBulletSize = STANDARD_BULLET_SIZE;
        mBulletColor = STANDARD_BULLET_COLOR;
    }

    public CustomBulletSpan(int gapWidth, int bulletType) {
        super(gapWidth);
        mGapWidth = gapWidth;
        mWantColor = false;
        mBulletType = bulletType;
        mBulletSize = STANDARD_BULLET_SIZE;
        mBulletColor = STANDARD_BULLET_COLOR;
    }

    public CustomBulletSpan(int gapWidth, int bulletType, int bulletSize, int bulletColor) {
        super(gapWidth, bulletColor);
        mGapWidth = gapWidth;
        mWantColor = true;
        mBulletType = bulletType;
        mBulletSize = bulletSize;
        mBulletColor = bulletColor;
    }

    public CustomBulletSpan(int gapWidth, int bulletType, int bulletSize, int bulletColor, int bulletNumber) {
        super(gapWidth, bulletColor);
        mGapWidth = gapWidth;
        mWantColor = true;
        mBulletType = bulletType;
        mBulletSize = bulletSize;
        mBulletColor = bulletColor;
        mBulletNumber = bulletNumber;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // Width by type, with integer division: at size 24 and gap 2, a symbol takes 3 * 3 + 2 =
        // 11, a number 24 - 6 + 2 = 20, and any other type 26.
        if(mBulletType == RichEditData.BULLET_TYPE_SYMBOL) {
            return 3 * (mBulletSize / BULLET_RADIUS_DIVIDE) + mGapWidth;
        } else if(mBulletType == RichEditData.BULLET_TYPE_NUMBER){
            return mBulletSize - BULLET_TEXT_MINUS + mGapWidth;
        } else {
            return mBulletSize + mGapWidth;
        }
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir,
            int top, int baseline, int bottom, CharSequence text, int start,
            int end, boolean first, Layout layout) {
        // When the line's left edge is past 0, the marker is drawn from that edge minus this
        // span's margin, so indented lines keep it beside the text.
        int line = layout.getLineForOffset(start);
        int left = (int) layout.getLineLeft(line);
        if(left > 0){  //Indent back for value not 0 line
            x = left - getLeadingMargin(false); 
        }
        x += BULLET_SHIFT_OFFSET;
        // Only the line where the span starts gets a marker; wrapped lines of the paragraph keep
        // just the margin.
        if (((Spanned) text).getSpanStart(this) == start) {
            Paint.Style style = paint.getStyle();
            int oldcolor = 0;

            if (mWantColor) {
                oldcolor = paint.getColor();
                paint.setColor(mBulletColor);
            }

            paint.setStyle(Paint.Style.FILL);

            if (canvas.isHardwareAccelerated()) {
                // In hw accelerated, use canvas to draw a cached
                // path
                if(mBulletType == RichEditData.BULLET_TYPE_SYMBOL) {
                    // Integer division happens before widening: size 24 gives radius 3, drawn as a
                    // circle of radius 3.6.
                    float radius = mBulletSize / BULLET_RADIUS_DIVIDE;
                    if (sBulletPath == null) {
                        sBulletPath = new Path();
                        sBulletPath.addCircle(0.0f, 0.0f, 1.2f * radius,
                                Path.Direction.CW);
                    }

                    canvas.save();
                    // dir is the paragraph direction, so the circle is offset toward the text, and
                    // it is centered vertically on the line.
                    canvas.translate(x + dir * radius,
                            (top + bottom) / 2.0f);
                    canvas.drawPath(sBulletPath, paint);
                    canvas.restore();
                } else if(mBulletType == RichEditData.BULLET_TYPE_NUMBER){
                    // Number text is drawn at size mBulletSize - 6 on the baseline, e.g. "2. " at
                    // size 18 for size 24.
                    paint.setTextSize(mBulletSize - BULLET_TEXT_MINUS);
                    canvas.drawText(mBulletNumber +". ", x, baseline, paint);
                }
            } else {
                if(mBulletType == RichEditData.BULLET_TYPE_SYMBOL) {
                    float radius = (float) (mBulletSize / BULLET_RADIUS_DIVIDE) * 1.2f;
                    canvas.drawCircle(x + dir * radius, (top + bottom) / 2.0f, radius, paint);
                } else if(mBulletType == RichEditData.BULLET_TYPE_NUMBER){
                    paint.setTextSize(mBulletSize - BULLET_TEXT_MINUS);
                    canvas.drawText(mBulletNumber +". ", x, baseline, paint);
                }
            }

            // Restores the shared paint so later drawing keeps its own color and style.
            if (mWantColor) {
                paint.setColor(oldcolor);
            }

            paint.setStyle(style);
        }
    }

    public int getBulletType() {
        return mBulletType;
    }

    public int getBulletSize() {
        return mBulletSize;
    }

    public int getBulletColor() {
        return mBulletColor;
    }

    public int getBulletNumber() {
        return mBulletNumber;
    }

    public void setBulletNumberTo(int number) {
        mBulletNumber = number;
    }

    /**
     * Copies all four fields, the number included, into a new BulletData, which
     * BulletSpanEffect.copyToSpannable passes to applyToSpannable.
     */
    public RichEditData.BulletData getBulletData() {
        RichEditData.BulletData bulletData = new RichEditData.BulletData();
        bulletData.bulletType = mBulletType;
        bulletData.bulletNumber = mBulletNumber;
        bulletData.bulletColor = mBulletColor;
        bulletData.bulletSize = mBulletSize;
        return bulletData;
    }
}
