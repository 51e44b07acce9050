/*
 * Base for the freehand pen shapes: the static getPen factories build a subclass from a type code
 * or a saved PenParcel, and each pen records its points in a Stroke that also extends mPath, while
 * a StrokeFilter sized to the screen receives the same points. The render methods are empty here
 * and are overridden per pen. Drawing code grows the dirty rectangle mRenderRect through
 * setRenderRange and updateRenderRange, and uses createPolygon to build a curved segment outline.
 * The render bounds scratch fields and mPolygonPath are static, so every Pen instance shares them.
 * startDraw and endDraw set the head and tail flags, and finishDraw reads the tail flag.
 */
package com.galdador.android.acernote.graphics.pen;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.galdador.android.acernote.graphics.Shape;
import com.galdador.android.acernote.graphics.ShapeConstants;
import com.galdador.android.acernote.graphics.ShapeParcel;
import com.galdador.android.acernote.graphics.Stroke;

import java.util.ArrayList;
import java.util.List;

public abstract class Pen extends Shape {
    /**
     * Offset multipliers used only when createPolygon is called with fixAngle true; both are 0.5,
     * so every half-width offset lies on the 45-degree diagonal whatever the stroke direction.
     */
    final static float POLYGON_ANGLE_X = 0.5f;
    final static float POLYGON_ANGLE_Y = 0.5f;
    final static float TOUCH_TOLERANCE = 6;
    final static float TOUCH_ANGLE_TOLERANCE = 10;

    /**
     * Inner, non-static class, so creating one needs an enclosing Pen; getShapeInstance rebuilds a
     * pen by passing the parcel back to the getPen factory, which switches on penType.
     */
    class PenParcel extends ShapeParcel {
        public int penType;
        public List<Float> pointXs;
        public List<Float> pointYs;
        public List<Float> pointPressures;

        @Override
        public Shape getShapeInstance(Context context, ShapeParcel p) {
            return Pen.getPen(context, p);
        }
    }

    /**
     * Static scratch shared by all pens; these hold only the box from the latest setRenderRange or
     * updateRenderRange call, and the per-pen result lives in mRenderRect.
     */
    private static int mRenderLeft, mRenderRight, mRenderTop, mRenderBottom;
    /**
     * Static and reused: createPolygon rewinds and returns this same object, so its result is
     * overwritten by the next call from any pen.
     */
    private static Path mPolygonPath = new Path();
    Stroke mStroke;
    float mOldPressure = 0;
    /**
     * Set by finishDraw to the last entry of the stroke's cumulative lengths.
     */
    float mPathLength;
    /**
     * finishDraw draws a lone dot only while this is still zero; resetPath sets it back to zero.
     */
    float mOldLength = 0;
    float mOldX, mOldY, mOldAngleX, mOldAngleY, mOldWid;
    int mPenType = PenConstants.PEN_TYPE_FOUNTAINPEN;
    /**
     * Set by startDraw and cleared by resetDragHead; mDragTail is set by endDraw and cleared by
     * resetDragTail.
     */
    boolean mDragHead = false;
    boolean mDragTail = false;
    Rect mRenderRect = new Rect();
    PathMeasure mPathMeasure;
    boolean isStrokeEnd;

    StrokeFilter mFilter;


    Pen(Context context, int penType) {
        super(ShapeConstants.SHAPE_TYPE_FREEHAND);
        mPenType = penType;
        mStroke = new Stroke();
        mPathMeasure = mStroke.getPathMeasure();
        initStrokeFilter(context);
    }

    /**
     * p must be a PenParcel, or the cast throws; the Stroke is rebuilt over mPath from the saved
     * x, y and pressure lists.
     */
    Pen(Context context, ShapeParcel p) {
        super(p);
        PenParcel pp = (PenParcel)p;
        mPenType = pp.penType;
        mStroke = new Stroke(mPath, pp.pointXs, pp.pointYs, pp.pointPressures);
        mPathMeasure = mStroke.getPathMeasure();
        initStrokeFilter(context);
    }

    /**
     * Gives the filter the screen size as portrait width then height: in landscape a 1920x1080
     * display is passed as 1080, 1920. Any orientation other than portrait takes the swapping
     * branch.
     */
    private void initStrokeFilter(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        int orientation = context.getResources().getConfiguration().orientation;


        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            mFilter = new StrokeFilter(context, displayMetrics.widthPixels, displayMetrics.heightPixels);
        } else {
            mFilter = new StrokeFilter(context, displayMetrics.heightPixels, displayMetrics.widthPixels);
        }
    }

    /**
     * Returns null for any type without a case, including PEN_TYPE_ERASER.
     */
    public static Pen getPen(Context context, int type) {
        Pen p = null;

        switch(type) {
            case PenConstants.PEN_TYPE_FOUNTAINPEN:
                p = new FountainPen(context); break;
            case PenConstants.PEN_TYPE_PENCIL:
                p = new Pencil(context); break;
            case PenConstants.PEN_TYPE_BALLPEN:
                p = new BallPen(context); break;
            case PenConstants.PEN_TYPE_HIGHLIGHTER:
                p = new HighLighter(context); break;
            case PenConstants.PEN_TYPE_FINELINER:
                p = new FineLiner(context); break;
        }

        return p;
    }

    public static Pen getPen(Context context, int type, int width, int color) {
        Pen p = null;

        switch(type) {
            case PenConstants.PEN_TYPE_FOUNTAINPEN:
                p = new FountainPen(context, width, color); break;
            case PenConstants.PEN_TYPE_PENCIL:
                p = new Pencil(context, width, color); break;
            case PenConstants.PEN_TYPE_BALLPEN:
                p = new BallPen(context, width, color); break;
            case PenConstants.PEN_TYPE_HIGHLIGHTER:
                p = new HighLighter(context, width, color); break;
            case PenConstants.PEN_TYPE_FINELINER:
                p = new FineLiner(context, width, color); break;
        }

        return p;
    }


    /**
     * Dispatches on the parcel's penType; a parcel that is not a PenParcel fails the cast, and an
     * unknown type yields null.
     */
    public static Pen getPen(Context context, ShapeParcel p) {
        Pen g = null;

        int type = ((PenParcel)p).penType;
        switch(type) {
            case PenConstants.PEN_TYPE_FOUNTAINPEN:
                g = new FountainPen(context, p); break;
            case PenConstants.PEN_TYPE_PENCIL:
                g = new Pencil(context, p); break;
            case PenConstants.PEN_TYPE_BALLPEN:
                g = new BallPen(context, p); break;
            case PenConstants.PEN_TYPE_HIGHLIGHTER:
                g = new HighLighter(context, p); break;
            case PenConstants.PEN_TYPE_FINELINER:
                g = new FineLiner(context, p); break;
        }

        return g;
    }

    public int getPenType() {
        return mPenType;
    }

    @Override
    public void setStrokePen(int strokeWidth, int strokeColor) {
        // Paint.reset clears every paint setting, so only width, color and anti-aliasing survive;
        // settings applied to mStrokePen before this call are lost.
        mStrokePen.reset();

        mStrokeWidth = strokeWidth;
        mStrokeColor = strokeColor;
        mStrokePen.setStrokeWidth(mStrokeWidth);
        mStrokePen.setColor(strokeColor);
        mStrokePen.setAntiAlias(true);
    }

    @Override
    public void setStrokeWidth(int width) {
        mStrokeWidth = width;
        mStrokePen.setStrokeWidth(mStrokeWidth);
    }

    @Override
    public void setStrokeColor(int color) {
        mStrokeColor = color;
        mStrokePen.setColor(color);
    }

    public void resetDragHead() {
        mDragHead = false;
    }

    public void resetDragTail() {
        mDragTail = false;
    }

    public void startDraw() {
        mDragHead = true;
    }

    public void endDraw() {
        mDragTail = true;
    }

    @Override
    public void render(Canvas canvas) {
    }

    public void renderUseHistory(Canvas canvas) {
    }

    public void drawAPoint(Canvas canvas) {
    }

    /**
     * Needs at least one point, since it reads index pointCount - 1. When the stroke has ended and
     * nothing has been drawn yet, it draws one dot at the end of the path, clipped by preDraw and
     * restored afterwards, and returns true; otherwise it only updates mPathLength and returns
     * false.
     */
    protected boolean finishDraw(Canvas canvas) {
        mPathLength = (float)mStroke.getPahLength().get(mStroke.pointCount - 1);

        if(mOldLength == 0 && mDragTail) {
            float pos[] = new float[2];
            pos[0] = (float)mStroke.getXs().get(mStroke.pointCount - 1);
            pos[1] = (float)mStroke.getYs().get(mStroke.pointCount - 1);
            // pos is filled with the last point first because getPosTan leaves it unchanged when
            // the path is empty or zero-length; otherwise it is replaced by the position at the
            // full path length.
            mPathMeasure.getPosTan(mPathLength, pos, null);
            preDraw(canvas);
            setRenderRange(pos[0], pos[1], pos[0], pos[1]);
            drawAPoint(canvas);
            canvas.restore();
            return true;
        }

        return false;
    }

    /**
     * Saves the canvas before clipping, so every call must be paired with canvas.restore, as
     * finishDraw does.
     */
    protected void preDraw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(getDrawingBounds());
    }

    /**
     * Points the Stroke rejects change nothing and return false. The first accepted point seeds
     * the filter and the previous x, y and pressure values, and every accepted point is then
     * passed to the filter and records whether it ends the stroke.
     */
    public boolean appendPoint(float x, float y, float pressure, boolean endStroke) {
        if(mStroke.appendPoint(mPath, x, y, pressure, endStroke)) {
            if(mStroke.pointCount == 1) {
                mFilter.initPoint(x, y);
                mOldX = x;
                mOldY = y;
                mOldPressure = pressure;
            }

            mFilter.appendPoint(x, y, pressure);

            isStrokeEnd = endStroke;

            return true;
        }

        return false;
    }

    @Override
    public ShapeParcel getParcel() {
        // Copies each point list into a new ArrayList, so later edits to the stroke do not change
        // the parcel.
        PenParcel p = new PenParcel();
        super.writeToParcel(p);
        p.penType = mPenType;
        p.pointXs = new ArrayList(mStroke.getXs());
        p.pointYs = new ArrayList(mStroke.getYs());
        p.pointPressures = new ArrayList(mStroke.getPressures());

        return p;
    }

    @Override
    public void translateTo(float dx, float dy) {
        super.translateTo(dx, dy);

        int pointCount = mStroke.pointCount;

        for(int i = 0; i < pointCount; i++) {
            float x, y;
            x = (float)mStroke.getXs().get(i);
            y = (float)mStroke.getYs().get(i);
            x += dx;
            y += dy;
            mStroke.getXs().set(i, x);
            mStroke.getYs().set(i, y);
        }
    }

    @Override
    public void resetPath() {
        super.resetPath();

        mPathLength = 0;
        mOldLength = 0;
        mOldAngleX = 0;
        mOldAngleY = 0;
        mOldWid = 0;

        mStroke.reset();

        mRenderRect.setEmpty();
    }

    @Override
    public void flush() {
        super.flush();

        mStroke.reset();
        mRenderRect = null;
    }

    public int getPointCount() {
        return mStroke.pointCount;
    }

    public float getDeltaX() {
        return mStroke.getDeltaX();
    }

    public float getDeltaY() {
        return mStroke.getDeltaY();
    }

    public Rect getRenderRange() {
        return mRenderRect;
    }

    /**
     * Replaces mRenderRect with the two points' box padded by the stroke width; the int casts
     * truncate, so x1 10.7, x2 3.2 and width 5 give left 3 - 5 = -2 and right 10 + 5 = 15.
     */
    void setRenderRange(float x1, float y1, float x2, float y2) {
        mRenderLeft = x1 > x2 ? (int) x2 : (int) x1;
        mRenderLeft -= mStrokeWidth;

        mRenderRight = x1 > x2 ? (int) x1 : (int) x2;
        mRenderRight += mStrokeWidth;

        mRenderTop = y1 > y2 ? (int) y2 : (int) y1;
        mRenderTop -= mStrokeWidth;

        mRenderBottom = y1 > y2 ? (int) y1 : (int) y2;
        mRenderBottom += mStrokeWidth;

        mRenderRect.set(mRenderLeft, mRenderTop, mRenderRight, mRenderBottom);
    }

    /**
     * Computes the same padded box, but grows mRenderRect to include it instead of replacing it;
     * after resetPath empties the rectangle, Rect.union simply takes the new box.
     */
    void updateRenderRange(float x1, float y1, float x2, float y2) {
        mRenderLeft = x1 > x2 ? (int) x2 : (int) x1;
        mRenderLeft -= mStrokeWidth;

        mRenderRight = x1 > x2 ? (int) x1 : (int) x2;
        mRenderRight += mStrokeWidth;

        mRenderTop = y1 > y2 ? (int) y2 : (int) y1;
        mRenderTop -= mStrokeWidth;

        mRenderBottom = y1 > y2 ? (int) y1 : (int) y2;
        mRenderBottom += mStrokeWidth;

        if(!mRenderRect.contains(mRenderLeft, mRenderTop, mRenderRight, mRenderBottom)) {
            mRenderRect.union(mRenderLeft, mRenderTop, mRenderRight, mRenderBottom);
        }
    }

    /**
     * Widths arrive as full widths and are halved; the control point gets their average. With
     * fixAngle false each offset is the half-width times the normal (-y, x) of the given
     * direction, so direction (1, 0) with width 4 gives offset (0, 2). The outline runs from one
     * side of p1 along a quadratic curve through the offset control point to p2, crosses to the
     * other side and curves back to p1. The shared static path is returned.
     */
    public static Path createPolygon(float[] p1, float[] angle1, float[] p2, float[] angle2,
                               float[] control, float[] contorlAngle,
                               float wid1, float wid2, boolean fixAngle) {

        float[] poly = new float[8];

        float[] p3 = new float[2];
        float[] p4 = new float[2];

        float offsetX1, offsetY1, offsetX2, offsetY2,
                offsetX3, offsetY3;

        wid1 /= 2;
        wid2 /= 2;

        float wid3 = (wid1 + wid2) / 2;

        if(fixAngle) {
            offsetX1 = wid1 * POLYGON_ANGLE_X;
            offsetY1 = wid1 * POLYGON_ANGLE_Y;

            offsetX2 = wid2 * POLYGON_ANGLE_X;
            offsetY2 = wid2 * POLYGON_ANGLE_Y;

            offsetX3 = wid3 * POLYGON_ANGLE_X;
            offsetY3 = wid3 * POLYGON_ANGLE_Y;
        } else {
            offsetX1 = wid1 * -angle1[1];
            offsetY1 = wid1 * +angle1[0];

            offsetX2 = wid2 * -angle2[1];
            offsetY2 = wid2 * +angle2[0];

            offsetX3 = wid3 * -contorlAngle[1];
            offsetY3 = wid3 * +contorlAngle[0];

        }

        mPolygonPath.rewind();

        poly[0] = p1[0] - offsetX1;
        poly[1] = p1[1] - offsetY1;
        poly[2] = p2[0] - offsetX2;
        poly[3] = p2[1] - offsetY2;

        poly[4] = p2[0] + offsetX2;
        poly[5] = p2[1] + offsetY2;
        poly[6] = p1[0] + offsetX1;
        poly[7] = p1[1] + offsetY1;

        p3[0] = control[0] - offsetX3;
        p3[1] = control[1] - offsetY3;
        p4[0] = control[0] + offsetX3;
        p4[1] = control[1] + offsetY3;

        // Tests whether the segment across p1's two edge points crosses the segment across p2's;
        // when they cross, the far side is joined in the opposite order.
        if(!intersect(new float[] {poly[0], poly[1]}, new float[] {poly[6], poly[7]},
                new float[] {poly[2], poly[3]}, new float[] {poly[4], poly[5]})) {
            mPolygonPath.moveTo(poly[0], poly[1]);
            mPolygonPath.quadTo(p3[0], p3[1], poly[2], poly[3]);
            mPolygonPath.lineTo(poly[4], poly[5]);
            mPolygonPath.quadTo(p4[0], p4[1], poly[6], poly[7]);
        } else {
            mPolygonPath.moveTo(poly[0], poly[1]);
            mPolygonPath.quadTo(p3[0], p3[1], poly[2], poly[3]);
            mPolygonPath.lineTo(poly[6], poly[7]);
            mPolygonPath.quadTo(p4[0], p4[1], poly[4], poly[5]);
        }

        mPolygonPath.close();

        return mPolygonPath;

    }

    /**
     * Parametric segment test: t is the position along p1 to p2 and s along p3 to p4, and both
     * must lie in [0, 1]. For (0,0)-(2,2) and (0,2)-(2,0), dot is -8 and s = t = 0.5, a crossing
     * at (1, 1). Parallel segments make dot zero, so s and t become NaN or infinite and the test
     * returns false.
     */
    private static boolean intersect(float[] p1, float[] p2, float[] p3, float[] p4) {
        float xD1, yD1, xD2, yD2, xD3, yD3;
        float dot;

        xD1 = p2[0] - p1[0];
        yD1 = p2[1] - p1[1];
        xD2 = p4[0] - p3[0];
        yD2 = p4[1] - p3[1];

        xD3 = p1[0] - p3[0];
        yD3 = p1[1] - p3[1];

        dot = -xD2 * yD1 + xD1 * yD2;

        float s = (-yD1 * xD3 + xD1 * yD3)/dot;
        float t = (xD2 * yD3 - yD2 * xD3)/dot;

        if(s >= 0 && s <= 1.0f) {
            if(t >= 0 && t <= 1.0f) {
                return true;
            }
        }

        return false;
    }


    /**
     * Euclidean distance between two points; (0, 0) and (3, 4) give 5.
     */
    public static float distance(float[] p1, float[] p2) {
        return (float)Math.sqrt((p2[0] - p1[0])*(p2[0] - p1[0]) + (p2[1] - p1[1])*(p2[1] - p1[1]));
    }
}
