/*
 * Draws a highlighter stroke whose cross direction is fixed once per stroke from its first
 * movement (mAngle) instead of following the path's tangents. Each piece is a polygon filled with
 * a linear gradient that fades to transparent at both edges, and the stroke's ends get fading caps
 * drawn with a second paint. render draws the newest piece of a live stroke and waits until the
 * pen has moved far enough to fix mAngle; renderUseHistory replays the recorded points the same
 * way, and drawAPoint covers a tap. setStrokePen must run first, as it builds the gradient arrays
 * and cap paint that the width and color setters update.
 */
package com.galdador.android.acernote.graphics.pen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import com.galdador.android.acernote.graphics.ShapeParcel;

public class HighLighter extends Pen {
    /**
     * Fully transparent white, the outer stops of both gradients.
     */
    private static final int TRANSPARENT_WHITE = Color.argb(0, 255, 255, 255);
    private static final double HALF_PI = Math.PI * 0.5;
    private static final double TWO_PI = Math.PI * 2;
    private static final int ANGLE_SAMPLE_NUNBER = 2;

    /**
     * Stroke gradient colors: transparent at both edges with the stroke color between;
     * setStrokeColor rewrites the middle two.
     */
    private int[] mColors;
    private int[] mTerminalColors;
    /**
     * Stops for mColors giving 1.5 px of fade at each edge as a fraction of the width, e.g. width
     * 12 gives 0, 0.125, 0.875, 1.
     */
    private float[] mPosition;
    /**
     * Cap gradient stops: fade in over the first tenth, full color up to 0.6, then fade out to the
     * stroke color with zero alpha.
     */
    private float[] mTerminalPosition = new float[] { 0.0f, 0.1f, 0.6f, 1.0f };
    /**
     * Unit vector of the stroke's first movement, used as the direction at every polygon corner;
     * null means it is not known yet. startDraw and renderUseHistory clear it, initAngle and
     * drawAPoint set it.
     */
    private float[] mAngle = new float[ANGLE_SAMPLE_NUNBER];
    private Paint mTerminalPaint;
    /**
     * Cap length along the path: a third of the stroke width but at least 2, e.g. width 12 gives 4
     * and width 3 gives 2.
     */
    private float mTerminalWidth;
    /**
     * mAngle's direction in radians from 0 to 2π, read by inRange.
     */
    private double mAngleDegree;

    HighLighter(Context context) {
        super(context, PenConstants.PEN_TYPE_HIGHLIGHTER);
        setStrokePen(PenConstants.HIGHLIGHTER_DEFAULT_WIDTH, PenConstants.HIGHLIGHTER_DEFAULT_COLOR);
    }

    HighLighter(Context context, int strokeWidth, int strokeColor) {
        super(context, PenConstants.PEN_TYPE_HIGHLIGHTER);
        setStrokePen(strokeWidth, strokeColor);
    }

    HighLighter(Context context, ShapeParcel shapeParcel) {
        super(context, shapeParcel);
        setStrokePen(shapeParcel.strokeWidth, shapeParcel.strokeColor);
    }

    /**
     * Turns anti-aliasing off on the stroke paint, then rebuilds the stroke gradient from the new
     * color and width; the cap paint is copied from mStrokePen after these changes, so it starts
     * with the same settings.
     */
    @Override
    public void setStrokePen(int strokeWidth, int strokeColor) {
        super.setStrokePen(strokeWidth, strokeColor);

        mStrokePen.setAntiAlias(false);
        mColors = new int[] { TRANSPARENT_WHITE, mStrokeColor, mStrokeColor, TRANSPARENT_WHITE };
        float temp = 1.5f / mStrokeWidth;
        mPosition = new float[] { 0.0f, temp, 1.0f - temp, 1.0f };
        initTerminalSettings();
    }

    /**
     * Keeps the cap paint, gradient stops and cap length in step with the new width, by the same
     * formulas as setStrokePen and initTerminalSettings.
     */
    @Override
    public void setStrokeWidth(int strokeWidth) {
        super.setStrokeWidth(strokeWidth);
        mTerminalPaint.setStrokeWidth(strokeWidth);
        mPosition[1] = 1.5f / mStrokeWidth;
        mPosition[2] = 1.0f - 1.5f / mStrokeWidth;
        mTerminalWidth = mStrokeWidth / 3;
        mTerminalWidth = mTerminalWidth < 2.0f ? 2.0f : mTerminalWidth;
    }

    /**
     * Updates both gradients' color stops; the last cap stop keeps the new color's RGB with alpha
     * 0.
     */
    @Override
    public void setStrokeColor(int strokeColor) {
        super.setStrokeColor(strokeColor);
        mTerminalPaint.setColor(strokeColor);
        mColors[1] = mStrokeColor;
        mColors[2] = mStrokeColor;
        mTerminalColors[1] = mStrokeColor;
        mTerminalColors[2] = mStrokeColor;
        mTerminalColors[3] = Color.argb(0, Color.red(mStrokeColor), Color.green(mStrokeColor),
                Color.blue(mStrokeColor));
    }

    /**
     * Each new stroke derives its own direction.
     */
    @Override
    public void startDraw() {
        super.startDraw();
        mAngle = null;
    }

    /**
     * A tap draws a 2 px horizontal piece centered on the first point with mAngle set to (1, 0);
     * for stroke width 12 the gradient then runs from y - 6 to y + 6.
     */
    @Override
    public void drawAPoint(Canvas canvas) {
        float x = mStroke.getXs().get(0);
        float y = mStroke.getYs().get(0);
        float[] point1 = { x - 1, y };
        float[] point2 = { x + 1, y };
        float[] point3 = { x, y };
        mAngle = new float[] { 1, 0 };
        drawStrokePoint(canvas, point1, point2, point3, mAngle);
    }

    /**
     * Unlike the fountain pen, pieces are split by distance alone, with no angle test.
     */
    @Override
    public void render(Canvas canvas) {
        if (super.finishDraw(canvas))
            return;

        // check if not move
        if (mPathLength - mOldLength == 0)
            return;

        super.preDraw(canvas);

        float[] point0 = { mOldX, mOldY };
        float[] point1 = { 0, 0 };

        mPathMeasure.getPosTan(mPathLength, point1, null);

        float distance = distance(point0, point1);
        // On a stroke's first drawn piece the direction is fixed and a head cap is drawn behind
        // the start point.
        if (mAngle == null) {
            // Too short to derive the pen direction yet.
            if (mStroke.pointCount == 2 && distance < 6) {
                // resume
                canvas.restore();

                // Update data.
                mOldLength = mPathLength;
                mOldX = point1[0];
                mOldY = point1[1];
                return;
            }

            // Taken from the last two recorded points, so after a short first move the direction
            // comes from the next pair.
            initAngle(mStroke.pointCount);
            drawTerminalHeadPoint(canvas, point0, point1);
        }

        // Set calculate range.
        setRenderRange(point0[0], point0[1], point1[0], point1[1]);

        // Path length of this segment and where it starts.
        float length = mPathLength - mOldLength;
        float originalLength = mOldLength;

        // Get control point
        float[] controlPoint = { 0, 0 };
        float[] controlAngle = { 0, 0 };

        float lastLength;
        // E.g. distance 20 gives 3 pieces: 2 from the loop, each a third of the new arc, and the
        // last third after it; under 6 px the segment is one piece.
        if (distance >= 6) {
            int stroke_num = (int) (distance / 6);
            float[] nextPoint = { 0, 0 };
            length = (mPathLength - mOldLength) / stroke_num;
            for (int i = 0; i < stroke_num - 1; i++) {
                lastLength = originalLength;
                originalLength += length;
                mPathMeasure.getPosTan(originalLength, nextPoint, null);
                // The path position halfway along each piece's arc is its control point, and the
                // tangent there orients its gradient.
                mPathMeasure.getPosTan((lastLength + originalLength) / 2, controlPoint, controlAngle);
                updateRenderRange(point0[0], point0[1], nextPoint[0], nextPoint[1]);
                drawStrokePoint(canvas, point0, nextPoint, controlPoint, controlAngle);
                point0[0] = nextPoint[0];
                point0[1] = nextPoint[1];
            }
        }

        lastLength = originalLength;
        originalLength += length;

        updateRenderRange(point0[0], point0[1], point1[0], point1[1]);

        // A stroke's first piece, with lastLength 0, takes its control point at one eighth of the
        // arc, near the start.
        if (lastLength == 0) {
            mPathMeasure.getPosTan((lastLength + originalLength) / 8.0f, controlPoint, controlAngle);
        } else {
            mPathMeasure.getPosTan((lastLength + originalLength) / 2.0f, controlPoint, controlAngle);
        }

        drawStrokePoint(canvas, point0, point1, controlPoint, controlAngle);

        // When mDragTail is set, a fading cap is drawn over the last mTerminalWidth of the path.
        if (mDragTail) {
            drawTerminalTailPoint(canvas);
        }

        // resume
        canvas.restore();

        // Update data.
        mOldLength = mPathLength;
        mOldX = point1[0];
        mOldY = point1[1];
    }

    /**
     * A stroke with an empty path or exactly two points is ended without being redrawn.
     */
    @Override
    public void renderUseHistory(Canvas canvas) {
        int number = mStroke.pointCount;
        if (mPathMeasure.getLength() == 0 || number == 2) {
            endDraw();
            finishDraw(canvas);
            resetDragTail();
            return;
        }
        super.preDraw(canvas);
        float[] point0 = new float[] { 0, 0 };
        float[] point1 = new float[] { 0, 0 };

        mOldLength = 0;
        float[] controlAngle = new float[] { 0, 0 };
        float[] controlPoint = new float[] { 0, 0 };

        point0[0] = mStroke.getXs().get(0);
        point0[1] = mStroke.getYs().get(0);
        mAngle = null;

        for (int k = 1; k < number; k++) {
            mPathLength = mStroke.getPahLength().get(k);
            mPathMeasure.getPosTan(mPathLength, point1, null);
            // Get distance from point0 to point1.
            float distance = distance(point0, point1);
            // The first pair is skipped when shorter than 6 px; otherwise, or at k = 2 in any
            // case, mAngle is set from points k-1 and k, so with three or more points it exists
            // before drawTerminalTailPoint.
            if (mAngle == null) {
                // Too short to derive the pen direction yet.
                if (k == 1 && distance < 6) {
                    mOldLength = mPathLength;
                    point0[0] = point1[0];
                    point0[1] = point1[1];
                    continue;
                }

                initAngle(k + 1);
                drawTerminalHeadPoint(canvas, point0, point1);
            }

            distance = distance(point0, point1);

            controlPoint[0] = 0;
            controlPoint[1] = 0;

            // Path length of this segment and where it starts.
            float length = mPathLength - mOldLength;
            float originalLength = mOldLength;

            float lastLength;
            // Unlike render, splitting also needs mOldLength != 0, so the first drawn piece stays
            // whole, and no render range is set here.
            if (distance >= 6 && mOldLength != 0) {
                int stroke_num = (int) (distance / 6);
                float[] nextPoint = new float[] { 0, 0 };
                length = (mPathLength - mOldLength) / stroke_num;
                for (int i = 0; i < stroke_num - 1; i++) {
                    lastLength = originalLength;
                    originalLength += length;
                    mPathMeasure.getPosTan(originalLength, nextPoint, null);
                    mPathMeasure.getPosTan((lastLength + originalLength) / 2, controlPoint, controlAngle);
                    drawStrokePoint(canvas, point0, nextPoint, controlPoint, controlAngle);
                    point0[0] = nextPoint[0];
                    point0[1] = nextPoint[1];
                }
            }

            lastLength = originalLength;
            originalLength += length;

            if (lastLength == 0) {
                mPathMeasure.getPosTan((lastLength + originalLength) / 8.0f, controlPoint, controlAngle);
            } else {
                mPathMeasure.getPosTan((lastLength + originalLength) / 2.0f, controlPoint, controlAngle);
            }

            drawStrokePoint(canvas, point0, point1, controlPoint, controlAngle);

            // Update data.
            mOldLength = mPathLength;
            point0[0] = point1[0];
            point0[1] = point1[1];
        }

        // One tail cap closes the replayed stroke.
        drawTerminalTailPoint(canvas);
        canvas.restore();

        // Reset
        endDraw();
        finishDraw(canvas);
        resetDragTail();
    }

    /**
     * Extends the stroke backward past point0 by mTerminalWidth along the line from point1 through
     * point0, with the control point halfway; e.g. point0 (10, 0), point1 (20, 0) and cap length 4
     * give head (6, 0) and control (8, 0). The extension is drawn as a normal piece, then overlaid
     * with the fading cap.
     */
    private void drawTerminalHeadPoint(Canvas canvas, float[] point0, float[] point1) {
        float distance = distance(point0, point1);
        float[] headOfTerminalPoint = new float[] { point0[0] + mTerminalWidth / distance
                * (point0[0] - point1[0]), point0[1] + mTerminalWidth / distance * (point0[1] - point1[1]) };
        float[] tailOfTerminalPoint = point0;
        float[] controlPointOfTerminal = new float[] { point0[0]
                + mTerminalWidth / 2.0f / distance * (point0[0] - point1[0]), point0[1] + mTerminalWidth / 2.0f
                / distance * (point0[1] - point1[1]) };
        drawStrokePoint(canvas, headOfTerminalPoint, tailOfTerminalPoint, controlPointOfTerminal,
                getAngle(headOfTerminalPoint, tailOfTerminalPoint));
        drawTerminalPoint(canvas, headOfTerminalPoint, tailOfTerminalPoint, controlPointOfTerminal);
    }

    /**
     * The three points are path positions at mPathLength, mPathLength - mTerminalWidth and halfway
     * between, so this cap lies on the path's end, unlike the head cap, which lies beyond its
     * start.
     */
    private void drawTerminalTailPoint(Canvas canvas) {
        float[] headOfLastTerminalPointList = new float[2];
        float[] tailOfLastTerminalPointList = new float[2];
        float[] controlPointOfLastTerminal = new float[2];

        mPathMeasure.getPosTan(mPathLength, headOfLastTerminalPointList, null);
        mPathMeasure.getPosTan(mPathLength - mTerminalWidth, tailOfLastTerminalPointList, null);
        mPathMeasure.getPosTan(mPathLength - mTerminalWidth / 2.0f, controlPointOfLastTerminal, null);

        drawTerminalPoint(canvas, headOfLastTerminalPointList, tailOfLastTerminalPointList,
                controlPointOfLastTerminal);
    }

    /**
     * Fills the cap polygon with the cap paint and a gradient that runs from its head toward its
     * tail.
     */
    private void drawTerminalPoint(Canvas canvas, float[] headOfTerminalPoint, float[] tailOfTerminalPoint,
            float[] controlPointOfTerminal) {
        float distance = distance(headOfTerminalPoint, tailOfTerminalPoint);
        float[] terminalPointAngle = getAngle(headOfTerminalPoint, tailOfTerminalPoint);
        drawPath(canvas, headOfTerminalPoint, tailOfTerminalPoint, controlPointOfTerminal, getTerminalLinearGradient(
                canvas, distance, mAngle, headOfTerminalPoint, terminalPointAngle), mTerminalPaint);
    }

    /**
     * Fills one stroke piece with the stroke paint and a gradient across the tangent at
     * controlPoint.
     */
    private void drawStrokePoint(Canvas canvas, float[] point0, float[] point1, float[] controlPoint, float[] angle) {
        drawPath(canvas, point0, point1, controlPoint, getLinearGradient(controlPoint, angle), mStrokePen);
    }

    /**
     * createPolygon gets mAngle as the direction at head, tail and control point and mStrokeWidth
     * for both widths, so the path's own tangents never reach it. The shader is set on the given
     * paint before each draw.
     */
    private void drawPath(Canvas canvas, float[] head, float[] tail, float[] controlPoint, LinearGradient shader,
            Paint paint) {
        Path polygon = createPolygon(head, mAngle, tail, mAngle, controlPoint, mAngle, mStrokeWidth, mStrokeWidth,
                false);

        // Draw polygon.
        paint.setShader(shader);
        canvas.drawPath(polygon, paint);
    }

    /**
     * Runs along mAngle from the cap's head for the cap's length projected onto mAngle, e.g. a cap
     * of length 4 at 60° to mAngle spans 2. When the cap points more than 90° away from mAngle
     * (inRange false), it runs along -mAngle instead.
     */
    private LinearGradient getTerminalLinearGradient(Canvas canvas, float distance, float[] agnle, float[] staringPoint,
            float[] terminalPointAngle) {
        float width = Math.abs(cos(agnle, terminalPointAngle) * distance);
        float[] endPoint = new float[] { staringPoint[0] + width * agnle[0],
                staringPoint[1] + width * agnle[1] };
        if (!inRange(terminalPointAngle)) {
            endPoint = new float[] { staringPoint[0] - width * agnle[0],
                    staringPoint[1] - width * agnle[1] };
        }
        LinearGradient shader = new LinearGradient(staringPoint[0], staringPoint[1], endPoint[0], endPoint[1],
                mTerminalColors, mTerminalPosition, Shader.TileMode.CLAMP);
        return shader;
    }

    /**
     * Runs across the tangent at centerPoint, reaching on each side half the stroke width
     * projected onto mAngle, e.g. width 12 with the tangent along mAngle gives 6, at 60° gives 3.
     * A tangent perpendicular to mAngle gives 0, which is raised to 1 so start and end differ.
     */
    private LinearGradient getLinearGradient(float[] centerPoint, float[] angle) {
        float polygonWidth = Math.abs(cos(mAngle, angle) * mStrokeWidth) / 2.0f;
        if (polygonWidth == 0)
            polygonWidth = 1;
        float[] startPoint = new float[] { centerPoint[0] + polygonWidth * angle[1],
                centerPoint[1] + -polygonWidth * angle[0] };
        float endPoint[] = { centerPoint[0] - polygonWidth * angle[1],
                centerPoint[1] - -polygonWidth * angle[0] };
        LinearGradient shader = new LinearGradient(startPoint[0], startPoint[1], endPoint[0], endPoint[1], mColors,
                mPosition, Shader.TileMode.CLAMP);
        return shader;
    }

    /**
     * True when the direction lies strictly within π/2 of mAngleDegree. Bounds are wrapped into 0
     * to 2π; when start ends up above end the interval crosses 0 and is tested in two parts, e.g.
     * mAngleDegree 0.3 gives start ≈ 5.01 and end ≈ 1.87, so directions above 5.01 or below 1.87
     * count.
     */
    private boolean inRange(float[] angle) {
        double angleDegree = getDegree(angle);
        double startAngle = mAngleDegree - HALF_PI;
        double endAngle = mAngleDegree + HALF_PI;
        startAngle = startAngle > 0.0 ? startAngle : startAngle + TWO_PI;
        endAngle = endAngle < TWO_PI ? endAngle : endAngle - TWO_PI;
        if (startAngle > endAngle) {
            if (startAngle < angleDegree && angleDegree < TWO_PI || angleDegree < endAngle)
                return true;
        } else {
            if (startAngle < angleDegree && angleDegree < endAngle)
                return true;
        }
        return false;
    }

    /**
     * Dot product; for unit vectors, as mAngle and path tangents are, it is the cosine of the
     * angle between them.
     */
    private float cos(float[] angle1, float[] angle2) {
        return angle1[0] * angle2[0] + angle1[1] * angle2[1];
    }

    /**
     * Direction of a unit vector in radians: acos of x gives 0 to π, and a negative y mirrors it
     * into π to 2π, e.g. (0, -1) gives 3π/2.
     */
    private double getDegree(float[] angle) {
        double degree;
        if (Math.asin(angle[1]) < 0.0) {// PI~TWO_PI
            degree = TWO_PI - Math.acos(angle[0]);
        } else {// 0~PI
            degree = Math.acos(angle[0]);
        }
        return degree;
    }

    /**
     * Unit vector from head to tail; if the points coincide the division is 0/0 and both parts are
     * NaN.
     */
    private float[] getAngle(float[] head, float[] tail) {
        float distance = distance(head, tail);
        float xangle = (tail[0] - head[0]) / distance;
        float yangle = (tail[1] - head[1]) / distance;
        return new float[] { xangle, yangle };
    }

    /**
     * Copies the stroke paint so that setting a shader on one does not change the other, then sets
     * cap length and colors from the current width and color.
     */
    private void initTerminalSettings() {
        mTerminalPaint = new Paint(mStrokePen);
        mTerminalWidth = mStrokeWidth / 3;
        mTerminalWidth = mTerminalWidth < 2.0f ? 2.0f : mTerminalWidth;
        mTerminalColors = new int[] { TRANSPARENT_WHITE, mStrokeColor, mStrokeColor,
                Color.argb(0, Color.red(mStrokeColor), Color.green(mStrokeColor), Color.blue(mStrokeColor)) };
    }

    /**
     * Points pointCount-2 and pointCount-1 are the last two of the first pointCount points; render
     * passes the current count, renderUseHistory k + 1.
     */
    private void initAngle(int pointCount) {
        float[] startPoint = new float[] { mStroke.getXs().get(pointCount - 2),
                mStroke.getYs().get(pointCount - 2) };
        float[] endPoint = new float[] { mStroke.getXs().get(pointCount - 1), mStroke.getYs().get(pointCount - 1) };
        mAngle = getAngle(startPoint, endPoint);
        mAngleDegree = getDegree(mAngle);
    }

    /**
     * Drops the cap paint along with the base cleanup; setStrokePen rebuilds it.
     */
    @Override
    public void flush() {
        super.flush();
        mTerminalPaint = null;
    }
}
