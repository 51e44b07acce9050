/*
 * Draws a fountain-pen stroke as a chain of filled polygons laid along mPathMeasure's path, with
 * widths taken from mFilter. render draws only the piece between the last drawn end (mOldX, mOldY,
 * the saved tangent, mOldLength, mOldWid) and the current mPathLength, then saves the new end as
 * the next start. renderUseHistory resets that state and replays every recorded point through the
 * same steps before ending the stroke. Sharp turns are cut into pieces about 6 px apart with
 * widths stepped linearly, and a round dot caps the stroke's end. drawAPoint covers a stroke that
 * never moved.
 */
package com.galdador.android.acernote.graphics.pen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.galdador.android.acernote.graphics.ShapeParcel;

public class FountainPen extends Pen {
    /**
     * Outline width of each polygon; since the paint fills and strokes, the painted area reaches
     * 0.375 past each polygon edge.
     */
    private static final float DRAW_POLYGON_WID = 0.75f;
    /**
     * Smallest relative width while the stroke is in progress: lower widths are raised to it
     * except at the stroke's end, where they may taper down to 0, and a piece whose two ends are
     * both below it is not drawn.
     */
    private static final float MIN_WID = 0.15f;

    FountainPen(Context context) {
        super(context, PenConstants.PEN_TYPE_FOUNTAINPEN);
        setStrokePen(PenConstants.FOUNTAINPEN_DEFAULT_WIDTH, PenConstants.FOUNTAINPEN_DEFAULT_COLOR);
    }

    FountainPen(Context context, int strokeWidth, int strokeColor) {
        super(context, PenConstants.PEN_TYPE_FOUNTAINPEN);
        setStrokePen(strokeWidth, strokeColor);
    }

    FountainPen(Context context, ShapeParcel shapeParcel) {
        super(context, shapeParcel);
        setStrokePen(shapeParcel.strokeWidth, shapeParcel.strokeColor);
    }

    /**
     * Keeps the base setup, then makes the paint fill polygons: a fixed 0.75 outline instead of
     * the chosen width, round caps, and SRC transfer mode, under which overlapping polygons
     * replace pixels rather than blend with them.
     */
    @Override
    public void setStrokePen(int strokeWidth, int strokeColor) {
        super.setStrokePen(strokeWidth, strokeColor);
        mStrokePen.setStrokeCap(Paint.Cap.ROUND);
        mStrokePen.setStrokeWidth(DRAW_POLYGON_WID);
        mStrokePen.setStyle(Paint.Style.FILL_AND_STROKE);
        mStrokePen.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    /**
     * Only stores the width as the scale for filter widths; the base method is not called, so the
     * paint keeps the 0.75 outline set in setStrokePen.
     */
    @Override
    public void setStrokeWidth(int strokeWidth) {
        mStrokeWidth = strokeWidth;
    }

    /**
     * Returns early when finishDraw returns true or when the path has not grown since the last
     * call.
     */
    @Override
    public void render(Canvas canvas) {
        if (super.finishDraw(canvas))
            return;

        // check if not move
        if (mPathLength - mOldLength == 0)
            return;

        super.preDraw(canvas);

        // point1 is the start of the segment, point2 its end and point6 the
        // control point between them.
        float point1[] = { mOldX, mOldY };
        float point2[] = { 0, 0 };
        float vector0[] = { mOldAngleX, mOldAngleY }; // save unit vector of point1
        float vector1[] = { 0, 0 }; // save unit vector of point2
        float point6[] = { 0, 0 };
        float vector3[] = { 0, 0 };

        // Position and tangent at the current end of the path.
        mPathMeasure.getPosTan(mPathLength, point2, vector1);

        // Calculate angle.
        double a, b;
        // Directions of the new and saved tangents; their absolute difference in degrees decides
        // splitting below, e.g. tangents at 40° and 25° give 15, above the 10° limit.
        a = Math.atan2(vector1[1], vector1[0]);
        b = Math.atan2(vector0[1], vector0[0]);
        float angle = (float) Math.toDegrees(a - b);
        angle = Math.abs(angle);

        // Set calculate range.
        setRenderRange(point1[0], point1[1], point2[0], point2[1]);

        // Get distance from point1 to point2.
        float distance = distance(point1, point2);

        // Get width from filter.
        float width = mFilter.getWidth();
        // oldWidth walks from mOldWid toward width as split pieces are drawn, so each piece starts
        // at the width the previous one ended with.
        float oldWidth = mOldWid;

        // len1 is the arc length of one piece still to draw and len2 the arc position reached so
        // far.
        float len1 = mPathLength - mOldLength;
        float len2 = mOldLength;

        // Local enhancement the weight.
        if (!isStrokeEnd && width < MIN_WID)
            width = MIN_WID;
        else if (width < 0)
            width = 0;

        // Not draw if point is too small.
        if (oldWidth < MIN_WID && width < MIN_WID)
            return;

        float lastLen;

        // Angle too big: split the segment into several polygons.
        if (angle > 10 && distance >= 6 && mOldLength != 0) {
            // E.g. distance 20 gives 3 pieces: the loop draws 2, each a third of the new arc with
            // the width rising by a third of the change, and the code after the loop draws the
            // last third, ending exactly at width. mOldLength != 0 keeps a stroke's first piece
            // whole.
            int stroke_num = (int) (distance / 6);

            // Get every step's grade difference.
            float stroke_width_delta = (width - mOldWid) / stroke_num;

            float point3[] = { 0, 0 };
            float vector2[] = { 0, 0 };

            len1 = (mPathLength - mOldLength) / stroke_num;
            for (int n = 0; n < stroke_num - 1; n++) {
                lastLen = len2;
                len2 = len2 + len1;
                float nextWidth = oldWidth + stroke_width_delta;

                // End point and tangent of this piece; the path position halfway along its arc
                // becomes the control point handed to createPolygon.
                mPathMeasure.getPosTan(len2, point3, vector2);

                // Get control point
                mPathMeasure.getPosTan((lastLen + len2) / 2, point6, vector3);

                // Set calculate range.
                updateRenderRange(point1[0], point1[1], point3[0], point3[1]);

                // Set polygon width.
                float width0 = oldWidth * mStrokeWidth;
                float width1 = nextWidth * mStrokeWidth;

                // Create polygon.
                Path polygon = createPolygon(point1, vector0, point3, vector2, point6, vector3, width0, width1, false);

                // Draw polygon.
                canvas.drawPath(polygon, mStrokePen);

                // This piece's end, tangent and width become the next piece's start.
                point1[0] = point3[0];
                point1[1] = point3[1];
                vector0[0] = vector2[0];
                vector0[1] = vector2[1];
                oldWidth = nextWidth;
            }
        }

        // The last piece runs from where the loop stopped, or from the segment start if there was
        // no split, to point2.
        lastLen = len2;
        len2 = len2 + len1;

        // Set line width.
        float width0 = oldWidth * mStrokeWidth;
        float width1 = width * mStrokeWidth;

        updateRenderRange(point1[0], point1[1], point2[0], point2[1]);

        // Get control point
        float cx, cy;
        // On a stroke's first piece lastLen is 0, so the control point is taken at one eighth of
        // the arc, near the start, instead of at the middle.
        if (lastLen == 0)
            mPathMeasure.getPosTan((lastLen + len2) / 8, point6, vector3);
        else
            mPathMeasure.getPosTan((lastLen + len2) / 2, point6, vector3);

        // Create polygon.
        Path polygon = createPolygon(point1, vector0, point2, vector1, point6, vector3, width0, width1, false);

        // Draw polygon.
        canvas.drawPath(polygon, mStrokePen);
        // A round dot of half the end width closes the stroke, matching the last polygon's end.
        if (isStrokeEnd) {
            cx = point2[0];
            cy = point2[1];
            canvas.drawCircle(cx, cy, 0.5f * width1, mStrokePen);
        }

        // resume
        canvas.restore();

        // Update data.
        mOldX = point2[0];
        // Saved only after a drawn piece; the early returns above leave it alone, so a skipped
        // piece is covered by the next call's piece.
        mOldY = point2[1];
        mOldAngleX = vector1[0];
        mOldAngleY = vector1[1];
        mOldLength = mPathLength;
        mOldWid = width;
    }

    /**
     * Redraws the whole stroke from the recorded x, y, pressure and cumulative path length of each
     * point, feeding the filter afresh so widths come out in order; with an empty path it only
     * ends the stroke.
     */
    @Override
    public void renderUseHistory(Canvas canvas) {
        if (mPathMeasure.getLength() == 0) {
            endDraw();
            finishDraw(canvas);
            resetDragTail();
            return;
        }

        super.preDraw(canvas);

        // point1 is the start of the segment, point2 its end and point6 the
        // control point between them.
        float point1[] = { 0, 0 };
        float point2[] = { 0, 0 };
        float vector0[] = { 0, 0 }; // save unit vector of point1
        float vector1[] = { 0, 0 }; // save unit vector of point2
        float point6[] = { 0, 0 };
        float vector3[] = { 0, 0 };

        int number = mStroke.pointCount;

        // reset
        mOldLength = 0;
        // The filter and saved state restart at the first point, so the replay does not depend on
        // what render left behind.
        mFilter.initPoint(mStroke.getXs().get(0), mStroke.getYs().get(0));
        mFilter.appendPoint(mStroke.getXs().get(0), mStroke.getYs().get(0), mStroke.getPressures().get(0));
        mOldWid = 0;

        // draw every point
        point1[0] = mStroke.getXs().get(0);
        point1[1] = mStroke.getYs().get(0);
        // Each point k extends the path to its recorded length, and the steps of render follow,
        // with the last point in the role of isStrokeEnd.
        for (int k = 1; k < number; k++) {
            mPathLength = mStroke.getPahLength().get(k);
            mFilter.appendPoint(mStroke.getXs().get(k), mStroke.getYs().get(k), mStroke.getPressures().get(k));
            mPathMeasure.getPosTan(mPathLength, point2, vector1);

            // Calculate angle.
            double a, b;
            a = Math.atan2(vector1[1], vector1[0]);
            b = Math.atan2(vector0[1], vector0[0]);
            float angle = (float) Math.toDegrees(a - b);
            angle = Math.abs(angle);

            // Get distance from point1 to point2.
            float distance = distance(point1, point2);

            // Get width from filter.
            float width = mFilter.getWidth();
            float oldWidth = mOldWid;

            // A point skipped below leaves point1, mOldLength and mOldWid unchanged, so the next
            // drawn piece spans all the skipped arc.
            float len1 = mPathLength - mOldLength;
            float len2 = mOldLength;

            // Local enhancement the weight.
            if (k != number - 1 && width < MIN_WID)
                width = MIN_WID;
            else if (width < 0)
                width = 0;

            // Not draw if point is too small.
            if (oldWidth < MIN_WID && width < MIN_WID)
                continue;

            float lastLen;

            // Angle too big: split the segment into several polygons.
            if (angle > 10 && distance >= 6 && mOldLength != 0) {
                int stroke_num = (int) (distance / 6);

                // Get every step's grade difference.
                float stroke_width_delta = (width - mOldWid) / stroke_num;

                float point3[] = { 0, 0 };
                float vector2[] = { 0, 0 };

                len1 = (mPathLength - mOldLength) / stroke_num;

                for (int n = 0; n < stroke_num - 1; n++) {
                    lastLen = len2;
                    len2 = len2 + len1;
                    float nextWidth = oldWidth + stroke_width_delta;

                    mPathMeasure.getPosTan(len2, point3, vector2);

                    // Get control point
                    mPathMeasure.getPosTan((lastLen + len2) / 2, point6, vector3);

                    // Set line width.
                    float width0 = oldWidth * mStrokeWidth;
                    float width1 = nextWidth * mStrokeWidth;

                    // Create polygon.
                    Path polygon = createPolygon(point1, vector0, point3, vector2, point6, vector3, width0, width1,
                            false);

                    // Draw polygon.
                    canvas.drawPath(polygon, mStrokePen);

                    point1[0] = point3[0];
                    point1[1] = point3[1];
                    vector0[0] = vector2[0];
                    vector0[1] = vector2[1];
                    oldWidth = nextWidth;
                }
            }

            lastLen = len2;
            len2 = len2 + len1;

            // Get control point
            if (lastLen == 0)
                mPathMeasure.getPosTan((lastLen + len2) / 8, point6, vector3);
            else
                mPathMeasure.getPosTan((lastLen + len2) / 2, point6, vector3);

            // Set line width.
            float width0 = oldWidth * mStrokeWidth;
            float width1 = width * mStrokeWidth;

            // Create polygon.
            if (lastLen != 0 || len2 != 0) {
                // Reached unless both arc positions are 0; the end dot is drawn only at the last
                // point.
                Path polygon = createPolygon(point1, vector0, point2, vector1, point6, vector3, width0, width1, false);
                // Draw polygon.
                canvas.drawPath(polygon, mStrokePen);

                // cap
                if (k == number - 1)
                    canvas.drawCircle(point2[0], point2[1], 0.5f * width1, mStrokePen);
            }

            // Update data.
            point1[0] = point2[0];
            point1[1] = point2[1];
            vector0[0] = vector1[0];
            vector0[1] = vector1[1];
            mOldLength = mPathLength;
            mOldWid = width;
        }
        // resume
        canvas.restore();

        // Reset
        endDraw();
        finishDraw(canvas);
        resetDragTail();
    }

    /**
     * Draws the last recorded point as a dot of radius MIN_WID times the stroke width, e.g. 0.15 ×
     * 10 = 1.5.
     */
    @Override
    public void drawAPoint(Canvas canvas) {
        float x = mStroke.getXs().get(mStroke.pointCount - 1);
        float y = mStroke.getYs().get(mStroke.pointCount - 1);
        float w = MIN_WID * mStrokeWidth;
        canvas.drawCircle(x, y, w, mStrokePen);
    }
}
