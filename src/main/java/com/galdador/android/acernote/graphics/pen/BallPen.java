/*
 * Draws a ball-point stroke as short line segments whose width follows a filtered pressure value.
 * It uses two paints drawn along the same line: an outer stroke paint and a fill paint kept
 * DIFF_OF_STROKE_WIDTH narrower. render handles live input. It reads the end position from the
 * path measure at mPathLength and splits the span since the last rendered point into steps of
 * about 6 pixels. The width ramps from the previous value toward the filter's width, and the end
 * position, length and width are kept for the next call. renderUseHistory redraws a whole stored
 * Stroke the same way from its points, pressures and lengths, then ends the drawing.
 */
package com.galdador.android.acernote.graphics.pen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.galdador.android.acernote.graphics.ShapeParcel;

public class BallPen extends Pen {

    // Width difference between the outer stroke and the inner fill.
    private static final int DIFF_OF_STROKE_WIDTH = 2;

    /**
     * Scale for how far each colour channel of the fill is lightened per unit of width.
     */
    private static final float COLOR_RATE = 30f;
    /**
     * Width above which resetFillPenColor lightens the fill colour.
     */
    private static final float PRESSURE_THRESHOLD = 0.9f;

    /**
     * Inner paint; it has the stroke colour unless resetFillPenColor lightens it.
     */
    private Paint mFillPen;

    BallPen(Context context) {
        super(context, PenConstants.PEN_TYPE_BALLPEN);
        mFillPen = new Paint();
        setStrokePen(PenConstants.FINELINER_DEFAULT_WIDTH,
                PenConstants.FINELINER_DEFAULT_COLOR);
    }

    BallPen(Context context, int strokeWidth, int strokeColor) {
        super(context, PenConstants.PEN_TYPE_BALLPEN);
        mFillPen = new Paint();
        setStrokePen(strokeWidth, strokeColor);
    }

    BallPen(Context context, ShapeParcel shapePcl) {
        super(context, shapePcl);
        mFillPen = new Paint();
        setStrokePen(shapePcl.strokeWidth, shapePcl.strokeColor);
    }

    @Override
    public void setStrokePen(int width, int color) {
        // The fill paint is rebuilt from mStrokeWidth and mStrokeColor after the superclass call,
        // so it picks up the new values.
        super.setStrokePen(width, color);
        mStrokePen.setDither(true);
        mStrokePen.setStrokeCap(Paint.Cap.ROUND);
        mStrokePen.setStrokeJoin(Paint.Join.ROUND);
        mStrokePen.setStyle(Paint.Style.FILL_AND_STROKE);

        // Clears any colour or width left on the fill paint by earlier drawing before the fill is
        // set up again.
        mFillPen.reset();
        mFillPen.setAntiAlias(true);
        mFillPen.setDither(true);
        mFillPen.setStrokeCap(Paint.Cap.ROUND);
        mFillPen.setStrokeJoin(Paint.Join.ROUND);
        mFillPen.setStyle(Paint.Style.FILL);
        mFillPen.setColor(mStrokeColor);
        mFillPen.setStrokeWidth(mStrokeWidth - DIFF_OF_STROKE_WIDTH);
    }

    @Override
    public void setStrokeWidth(int width) {
        super.setStrokeWidth(width);
        mFillPen.setStrokeWidth(mStrokeWidth - DIFF_OF_STROKE_WIDTH);
    }

    @Override
    public void setStrokeColor(int color) {
        super.setStrokeColor(color);
        mFillPen.setColor(mStrokeColor);
    }

    @Override
    public void render(Canvas canvas) {
        // A true result from finishDraw ends this call before preDraw, so nothing is drawn.
        if (super.finishDraw(canvas)) {
            return;
        }
        super.preDraw(canvas);

        float startP[] = { mOldX, mOldY };
        float endP[] = { 0, 0 };

        // The end point is the position at the current path length; startP is where the previous
        // render stopped.
        mPathMeasure.getPosTan(mPathLength, endP, null);

        setRenderRange(startP[0], startP[1], endP[0], endP[1]);
        float distance = distance(startP, endP);
        float point[] = { 0, 0 };
        float newWidth = mFilter.getWidth();
        // A negative filter width is raised to 0.001, so widths stay positive.
        if (newWidth < 0) {
            newWidth = 0.001f;
        }

        float oldWidth = mOldWid;
        // Spans of 6 pixels or more are subdivided. For example, distance 20 gives N = 3 and
        // deltaW one third of the width change. The loop draws 2 pieces, positioned at the old
        // length and one third of the way along, and the final drawCanvas closes to endP. Shorter
        // spans are drawn as a single line.
        if (distance >= 6) {
            int N = (int) (distance / 6f);
            float deltaW = (newWidth - oldWidth) / ((float) N);
            for (int i = 0; i < N - 1; i++) {
                float drawWidth = oldWidth + deltaW;
                mPathMeasure.getPosTan(mOldLength + ((mPathLength - mOldLength)
                        / N) * i, point, null);
                updateRenderRange(startP[0], startP[1], point[0], point[1]);

                resetFillPenColor(oldWidth, drawWidth);
                drawCanvas(oldWidth, drawWidth, startP, point, canvas);

                startP[0] = point[0];
                startP[1] = point[1];
                oldWidth = drawWidth;
            }
        }
        updateRenderRange(startP[0], startP[1], endP[0], endP[1]);

        resetFillPenColor(oldWidth, newWidth);
        drawCanvas(oldWidth, newWidth, startP, endP, canvas);

        canvas.restore();
        // Saved so the next render starts where this one ended, with matching length and width.
        mOldX = endP[0];
        mOldY = endP[1];

        mOldLength = mPathLength;
        mOldWid = newWidth;
    }

    /**
     * Above PRESSURE_THRESHOLD, each RGB channel is raised by COLOR_RATE times the mean of the two
     * widths, capped at 255, with alpha unchanged. For example, widths 1.0 and 2.0 add 45, so red
     * 100 becomes 145. At or below the threshold, the fill takes the stroke paint's colour.
     */
    private void resetFillPenColor(float oldWidth, float newWidth) {
        if (newWidth > PRESSURE_THRESHOLD) {
            int addColor = (int) (COLOR_RATE * (newWidth + oldWidth) / 2f);
            int r = Color.red(mStrokeColor) + addColor >= 255 ? 255 : Color
                    .red(mStrokeColor) + addColor;
            int g = Color.green(mStrokeColor) + addColor >= 255 ? 255 : Color
                    .green(mStrokeColor) + addColor;
            int b = Color.blue(mStrokeColor) + addColor >= 255 ? 255 : Color
                    .blue(mStrokeColor) + addColor;
            mFillPen.setARGB(Color.alpha(mStrokeColor), r, g, b);
        } else {
            mFillPen.setColor(mStrokePen.getColor());
        }
    }

    /**
     * Sets both paint widths from the two width factors, then draws the segment with the stroke
     * paint followed by the fill paint.
     */
    private void drawCanvas(float strokeWidth, float fillWidth, float[] p1,
            float[] p2, Canvas canvas) {
        resetPenStrokeWidth(strokeWidth, fillWidth);
        // Draw the stroke first.
        canvas.drawLine(p1[0], p1[1], p2[0], p2[1], mStrokePen);

        // Draw the fill part second.
        mStrokePen.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        canvas.drawLine(p1[0], p1[1], p2[0], p2[1], mFillPen);
    }

    private void resetPenStrokeWidth(float strokeWidth, float fillWidth) {
        // Widths are factors of mStrokeWidth. For example, factors 0.5 and 1.5 with mStrokeWidth
        // 10 average to 1, giving 10, which is the cap; the fill is then 2 narrower, and never
        // below 0.
        float realWidth = ((strokeWidth + fillWidth) / 2f) * mStrokeWidth;
        realWidth = realWidth >= mStrokeWidth ? mStrokeWidth : realWidth;
        mStrokePen.setStrokeWidth(realWidth);

        realWidth -= DIFF_OF_STROKE_WIDTH;
        realWidth = realWidth > 0 ? realWidth : 0;
        mFillPen.setStrokeWidth(realWidth);
    }

    @Override
    public void renderUseHistory(Canvas canvas) {
        // A zero-length measure leaves nothing to replay, so the drawing is closed without drawing
        // anything.
        if (mPathMeasure.getLength() == 0) {
            endDraw();
            finishDraw(canvas);
            resetDragTail();
            return;
        }

        super.preDraw(canvas);

        float startP[] = { 0, 0 };
        float endP[] = { 0, 0 };

        int pointCount = mStroke.pointCount;

        // Replay starts from scratch: the filter is seeded with the first stored point, and the
        // width starts at 0, so the first segment widens from nothing.
        mOldLength = 0f;
        mFilter.initPoint(mStroke.getXs().get(0), mStroke.getYs().get(0));
        mFilter.appendPoint(mStroke.getXs().get(0), mStroke.getYs().get(0),
                mStroke.getPressures().get(0));

        mOldWid = 0;
        startP[0] = mStroke.getXs().get(0);
        startP[1] = mStroke.getYs().get(0);
        for (int i = 1; i < pointCount; i++) {
            // Each point's stored cumulative length locates its end position on mPathMeasure.
            mPathLength = mStroke.getPahLength().get(i);
            mFilter.appendPoint(mStroke.getXs().get(i), mStroke.getYs().get(i),
                    mStroke.getPressures().get(i));
            mPathMeasure.getPosTan(mPathLength, endP, null);

            float distance = distance(startP, endP);

            float point[] = { 0, 0 };
            float newWidth = mFilter.getWidth();
            if (newWidth < 0) {
                newWidth = 0.001f;
            }

            float oldWidth = mOldWid;
            if (distance >= 6) {
                int N = (int) (distance / 6f);
                float deltaW = (newWidth - oldWidth) / ((float) N);

                for (int j = 0; j < N - 1; j++) {
                    float drawWidth = oldWidth + deltaW;
                    mPathMeasure.getPosTan(mOldLength
                            + ((mPathLength - mOldLength) / N) * j, point,
                            null);

                    resetFillPenColor(oldWidth, drawWidth);
                    drawCanvas(oldWidth, drawWidth, startP, point, canvas);
                    resetPenStrokeWidth(oldWidth, drawWidth);

                    startP[0] = point[0];
                    startP[1] = point[1];
                    oldWidth = drawWidth;
                }
            }

            // The closing piece of each point uses the plain stroke colour rather than a lightened
            // one.
            mFillPen.setColor(mStrokeColor);
            drawCanvas(oldWidth, newWidth, startP, endP, canvas);

            startP[0] = endP[0];
            startP[1] = endP[1];
            mOldLength = mPathLength;
            mOldWid = newWidth;

        }
        canvas.restore();
        // Ends and finishes the drawing and resets the drag tail in the same order as the empty
        // case above.
        endDraw();
        finishDraw(canvas);
        resetDragTail();
    }

    @Override
    public void flush() {
        super.flush();
        mFillPen = null;
    }

}
