/*
 * Draws a fine-liner stroke with one round-capped paint, as straight lines between positions taken
 * from the path measure. render draws the span from the last rendered length to mPathLength. When
 * the tangent turns by more than 10 degrees over more than 6 pixels, it breaks the span into
 * pieces of about 6 pixels so the lines follow the curve. It then keeps the end position, tangent
 * and length for the next call. renderUseHistory repeats this for every stored point of mStroke,
 * and drawAPoint marks only the first stored point.
 */
package com.galdador.android.acernote.graphics.pen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.galdador.android.acernote.graphics.ShapeParcel;

public class FineLiner extends Pen {

    FineLiner(Context context) {
        super(context, PenConstants.PEN_TYPE_FINELINER);
        setStrokePen(PenConstants.FINELINER_DEFAULT_WIDTH,
                PenConstants.FINELINER_DEFAULT_COLOR);
    }

    FineLiner(Context context, int strokeWidth, int strokeColor) {
        super(context, PenConstants.PEN_TYPE_FINELINER);
        setStrokePen(strokeWidth, strokeColor);
    }

    FineLiner(Context context, ShapeParcel shapePcl) {
        super(context, shapePcl);
        setStrokePen(shapePcl.strokeWidth, shapePcl.strokeColor);
    }

    @Override
    public void setStrokePen(int width, int color) {
        // Round caps and joins with FILL_AND_STROKE let consecutive short lines blend at their
        // ends.
        super.setStrokePen(width, color);
        mStrokePen.setDither(true);
        mStrokePen.setStrokeCap(Paint.Cap.ROUND);
        mStrokePen.setStrokeJoin(Paint.Join.ROUND);
        mStrokePen.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    @Override
    public void drawAPoint(Canvas canvas) {
        // Only the first stored point is drawn, so mStroke must hold at least one point.
        float point[] = { mStroke.getXs().get(0).floatValue(),
                mStroke.getYs().get(0).floatValue() };
        canvas.drawPoint(point[0], point[1], mStrokePen);
    }

    @Override
    public void render(Canvas canvas) {
        // A true result from finishDraw ends this call before preDraw, so nothing is drawn.
        if (super.finishDraw(canvas)) {
            return;
        }

        // If the path has not grown since the last render, the call returns without drawing.
        if (mPathLength - mOldLength == 0) {
            return;
        }

        super.preDraw(canvas);

        float startP[] = { mOldX, mOldY };
        float endP[] = { 0, 0 };
        float startA[] = { mOldAngleX, mOldAngleY };
        float endA[] = { 0, 0 };

        // endA receives the tangent at the end point, which is compared below with the tangent
        // saved by the previous render.
        mPathMeasure.getPosTan(mPathLength, endP, endA);

        double startDegree = Math.atan2(startA[1], startA[0]);
        double endDegree = Math.atan2(endA[1], endA[0]);
        // Turn between the two tangents in degrees; for example, tangents (1,0) and (0,1) give 90,
        // enough to split the span.
        float diffDegree = (float) Math.toDegrees(endDegree - startDegree);
        diffDegree = Math.abs(diffDegree);

        setRenderRange(startP[0], startP[1], endP[0], endP[1]);
        float distance = distance(startP, endP);
        if (diffDegree > 10 && distance > 6) {
            float point[] = { 0, 0 };
            // Rounds up. For example, distance 13 gives N = 3, so 2 pieces are drawn first, the
            // first of them starting at mOldLength itself; then the final line runs to endP.
            int N = (int) Math.ceil(distance / 6f);
            for (int i = 0; i < N - 1; i++) {
                mPathMeasure.getPosTan(mOldLength + ((mPathLength - mOldLength)
                        / N) * i, point, null);
                updateRenderRange(startP[0], startP[1], point[0], point[1]);
                canvas.drawLine(startP[0], startP[1], point[0], point[1],
                        mStrokePen);
                startP[0] = point[0];
                startP[1] = point[1];
            }
        }
        updateRenderRange(startP[0], startP[1], endP[0], endP[1]);
        canvas.drawLine(startP[0], startP[1], endP[0], endP[1], mStrokePen);

        canvas.restore();

        // Saved so the next render continues from this end point and compares against this
        // tangent.
        mOldX = endP[0];
        mOldY = endP[1];
        mOldAngleX = endA[0];
        mOldAngleY = endA[1];
        mOldLength = mPathLength;
    }

    @Override
    public void renderUseHistory(Canvas canvas) {
        if (mPathMeasure.getLength() == 0) {
            endDraw();
            finishDraw(canvas);
            resetDragTail();
            return;
        }

        super.preDraw(canvas);

        float startP[] = { 0, 0 };
        float endP[] = { 0, 0 };
        // startA starts as (0,0), whose atan2 is 0, so the first point's tangent is compared with
        // the +x direction.
        float startA[] = { 0, 0 };
        float endA[] = { 0, 0 };

        int pointCount = mStroke.pointCount;

        mOldLength = 0f;
        startP[0] = mStroke.getXs().get(0);
        startP[1] = mStroke.getYs().get(0);
        for (int i = 1; i < pointCount; i++) {
            // Each point's stored cumulative length gives its end position and tangent on
            // mPathMeasure.
            mPathLength = mStroke.getPahLength().get(i);
            mPathMeasure.getPosTan(mPathLength, endP, endA);

            double startDegree = Math.atan2(startA[1], startA[0]);
            double endDegree = Math.atan2(endA[1], endA[0]);
            float diffDegree = (float) Math.toDegrees(endDegree - startDegree);
            diffDegree = Math.abs(diffDegree);

            float distance = distance(startP, endP);
            if (diffDegree > 10 && distance > 6) {
                float point[] = { 0, 0 };
                int N = (int) Math.ceil(distance / 6f);
                for (int j = 0; j < N - 1; j++) {
                    mPathMeasure.getPosTan(mOldLength
                            + ((mPathLength - mOldLength) / N) * j, point,
                            null);
                    canvas.drawLine(startP[0], startP[1], point[0], point[1],
                            mStrokePen);
                    startP[0] = point[0];
                    startP[1] = point[1];
                }
            }
            canvas.drawLine(startP[0], startP[1], endP[0], endP[1], mStrokePen);

            startP[0] = endP[0];
            startP[1] = endP[1];
            // The tangent carries over, so each point's turn angle is measured from the point
            // before it.
            startA[0] = endA[0];
            startA[1] = endA[1];
            mOldLength = mPathLength;
        }

        canvas.restore();
        // Ends and finishes the drawing and resets the drag tail, in the same order as the empty
        // case above.
        endDraw();
        finishDraw(canvas);
        resetDragTail();
    }
}
