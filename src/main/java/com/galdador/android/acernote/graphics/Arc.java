/*
 * Draws an elliptical arc, optionally with an arrowhead at either end, and converts it to and from
 * an ArcParcel. Every call to set stores the parameters and rebuilds mPath through fillPath.
 * fillPath draws the arc around the origin, rotates it, moves it to the center, then measures it
 * to place the arrowheads. getParcel copies the center point, so moving the shape later does not
 * change a parcel already taken.
 */
package com.galdador.android.acernote.graphics;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PathMeasure;
import android.graphics.RectF;

public class Arc extends Shape {
    
    private Point   mCenterPoint;
    /**
     * Becomes the vertical half-axis of the oval before rotation, and maxRadius the horizontal
     * one, because the oval is RectF(-max, -min, max, min).
     */
    private float   mMinRadius;
    private float   mMaxRadius;
    private float   mRotateDegree;
    private float   mStartAngle;
    private float   mSweepAngle;
    /**
     * The value 1 adds an arrowhead at the start (or, for mLastDecorated, at the end); any other
     * value adds none.
     */
    private int     mFirstDecorated = 0;
    private int     mLastDecorated = 0;
    
    public Arc() {
        super(ShapeConstants.SHAPE_TYPE_ARC);
        setStrokePen(ShapeConstants.STROKE_DEFAULE_WIDTH, ShapeConstants.STROKE_DEFAULE_COLOR);
    }
    
    public Arc(Point centerPoint, float minRadius, float maxRadius, float rotateDegree, float startAngle, float sweepAngle, int firstDecorated, int lastDecorated) {
        super(ShapeConstants.SHAPE_TYPE_ARC);
        set(centerPoint, minRadius, maxRadius, rotateDegree, startAngle, sweepAngle, firstDecorated, lastDecorated);
        setStrokePen(ShapeConstants.STROKE_DEFAULE_WIDTH, ShapeConstants.STROKE_DEFAULE_COLOR);
    }
    
    /**
     * source must be an ArcParcel, or the cast fails. The center is copied, so the new arc does
     * not share the parcel's Point.
     */
    public Arc(ShapeParcel source) {
        super(source);
        ArcParcel parcel = (ArcParcel) source;
        set(new Point(parcel.centerPoint), parcel.minRadius, parcel.maxRadius, parcel.rotateDegree, parcel.startAngle, parcel.sweepAngle, parcel.firstDecorated, parcel.lastDecorated);
        setStrokePen(source.strokeWidth, source.strokeColor);
    }
    
    /**
     * centerPoint is kept by reference, so if the caller later changes it, mCenterPoint changes
     * but the path stays as it is until the next set.
     */
    public void set(Point centerPoint, float minRadius, float maxRadius, float rotateDegree, float startAngle, float sweepAngle, int firstDecorated, int lastDecorated) {
        mCenterPoint = centerPoint;
        mMinRadius = minRadius;
        mMaxRadius = maxRadius;
        mRotateDegree = rotateDegree;
        mStartAngle = startAngle;
        mSweepAngle = sweepAngle;
        mFirstDecorated = firstDecorated;
        mLastDecorated = lastDecorated;
        fillPath(mCenterPoint, mMinRadius, mMaxRadius, mRotateDegree, mStartAngle, mSweepAngle, mFirstDecorated, mLastDecorated);
    }
    
    @Override
    public ShapeParcel getParcel() {
        ShapeParcel out = new ArcParcel();
        // The superclass writes the fields common to all shapes; the arc-specific fields,
        // including a copied center, are added after it.
        super.writeToParcel(out);
        ((ArcParcel)out).centerPoint = new Point(mCenterPoint);
        ((ArcParcel)out).minRadius = mMinRadius;
        ((ArcParcel)out).maxRadius = mMaxRadius;
        ((ArcParcel)out).rotateDegree = mRotateDegree;
        ((ArcParcel)out).startAngle = mStartAngle;
        ((ArcParcel)out).sweepAngle = mSweepAngle;
        ((ArcParcel)out).firstDecorated = mFirstDecorated;
        ((ArcParcel)out).lastDecorated = mLastDecorated;
        return out;
    }
    
    @Override
    public void translateTo(float distanceX, float distanceY) {
        // Moves the stored center too, so a later getParcel or set uses the moved position.
        super.translateTo(distanceX, distanceY);
        mCenterPoint.x += distanceX;
        mCenterPoint.y += distanceY;
    }
    
    private void fillPath(Point centerPoint, float minRadius, float maxRadius, float rotateDegree, float startAngle, float sweepAngle, int firstDecorated, int lastDecorated) {
        // rewind empties the path, so repeated set calls replace the arc instead of adding another
        // one.
        if (!mPath.isEmpty()) {
            mPath.rewind();
        }

        // The oval is centered on the origin. For example, max 100 and min 50 give (-100, -50,
        // 100, 50).
        final RectF oval = new RectF(0-maxRadius, 0-minRadius, 0+maxRadius, 0+minRadius);
        float[] startPoint1 = {0, 0};
        float[] startPoint2 = {0, 0};
        float[] endPoint1 = {0, 0};
        float[] endPoint2 = {0, 0};
        Matrix matrix = new Matrix();
        // postRotate then postTranslate rotates first, turning the arc about its own center; the
        // other order would swing it around the canvas origin.
        matrix.postRotate(rotateDegree);
        matrix.postTranslate(centerPoint.x, centerPoint.y);

        // Angles are in degrees; on an empty path, arcTo starts at the arc's first point with no
        // line leading to it.
        mPath.arcTo(oval, startAngle, sweepAngle);
        mPath.transform(matrix);
        // The path is measured before any arrowheads are added. Distances 0 and 1 give the start
        // point and a point 1 unit along the arc; length and length - 1 give the end point and a
        // point just before it. Each pair sets the direction of its arrowhead.
        PathMeasure pm = new PathMeasure(mPath, false);
        pm.getPosTan(0, startPoint1, null);
        pm.getPosTan(1, startPoint2, null);
        pm.getPosTan(pm.getLength(), endPoint1, null);
        pm.getPosTan(pm.getLength()-1, endPoint2, null);
        if (firstDecorated == 1) {
            // With endArrow false, Arrow puts the head at its first point and aims it away from
            // the second. Here that aims the head backward off the arc's start.
            Arrow arrow1 = new Arrow(new Point(startPoint1[0], startPoint1[1]), new Point(startPoint2[0], startPoint2[1]), false);
            mPath.addPath(arrow1.addArrow());
            arrow1.flush();
        }
        if (lastDecorated == 1) {
            // The end point comes first, so this head points forward, past the arc's end.
            Arrow arrow2 = new Arrow(new Point(endPoint1[0], endPoint1[1]), new Point(endPoint2[0], endPoint2[1]), false);
            mPath.addPath(arrow2.addArrow());
            arrow2.flush();
        }
    }
    
    /**
     * Holds a snapshot of the arc for rebuilding it; getShapeInstance creates a new Arc from it.
     */
    class ArcParcel extends ShapeParcel {
        public Point centerPoint;
        public float minRadius;
        public float maxRadius;
        public float rotateDegree;
        public float startAngle;
        public float sweepAngle;
        public int firstDecorated;
        public int lastDecorated;
        
        @Override
        public Shape getShapeInstance(Context context, ShapeParcel source) {
            return new Arc(source);
        }
    }
    
}
