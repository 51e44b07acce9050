/*
 * Builds a filled triangular arrowhead of fixed size at one end of a segment, turned to follow the
 * segment's direction. It also converts to and from an ArrowParcel. Arc uses it to decorate arc
 * ends: it takes a copy of the triangle through addArrow. Every call to set rebuilds mPath.
 */
package com.galdador.android.acernote.graphics;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;

public class Arrow extends Shape {

    /**
     * The triangle's base width and its height are both this value, in path units.
     */
    private static final float ARROW_SIZE = 55.0f;
    
    private Point       mBeginPoint;
    private Point       mEndPoint;
    /**
     * false puts the head at mBeginPoint and true puts it at mEndPoint.
     */
    private boolean     mEndArrow;
    
    public Arrow() {
        super(ShapeConstants.SHAPE_TYPE_ARROW);
        setStrokePen(ShapeConstants.STROKE_DEFAULE_WIDTH, ShapeConstants.STROKE_DEFAULE_COLOR);
    }
    
    public Arrow(Point beginPoint, Point endPoint, boolean endArrow) {
        super(ShapeConstants.SHAPE_TYPE_ARROW);
        set(beginPoint, endPoint, endArrow);
        setStrokePen(ShapeConstants.STROKE_DEFAULE_WIDTH, ShapeConstants.STROKE_DEFAULE_COLOR);
    }
    
    /**
     * source must be an ArrowParcel; both points are copied, so the parcel and the new arrow share
     * no Point.
     */
    public Arrow(ShapeParcel source) {
        super(source);
        ArrowParcel parcel = (ArrowParcel) source;
        set(new Point(parcel.beginPoint), new Point(parcel.endPoint), parcel.endArrow);
        setStrokePen(source.strokeWidth, source.strokeColor);
    }
    
    public void set(Point beginPoint, Point endPoint, boolean endArrow) {
        mBeginPoint = beginPoint;
        mEndPoint = endPoint;
        mEndArrow = endArrow;
        fillPath(beginPoint, endPoint, endArrow);
    }
    
    @Override
    public ShapeParcel getParcel() {
        ShapeParcel out = new ArrowParcel();
        super.writeToParcel(out);
        ((ArrowParcel)out).beginPoint = new Point(mBeginPoint);
        ((ArrowParcel)out).endPoint = new Point(mEndPoint);
        ((ArrowParcel)out).endArrow = mEndArrow;
        return out;
    }
    
    @Override
    public void translateTo(float distanceX, float distanceY) {
        super.translateTo(distanceX, distanceY);
        mBeginPoint.x += distanceX;
        mBeginPoint.y += distanceY;
        mEndPoint.x += distanceX;
        mEndPoint.y += distanceY;
    }
    
    /**
     * Returns a copy, so the caller can add it to another path without touching this one.
     */
    public Path addArrow(){
        return new Path(mPath);
    }
    
    private void fillPath(Point beginPoint, Point endPoint, boolean endArrow) {
        if (!mPath.isEmpty()) {
            mPath.rewind();
        }
        
        float diffX = endPoint.x - beginPoint.x;
        float diffY = endPoint.y - beginPoint.y;
        // Direction from begin to end in degrees. For example, (0,0) to (10,0) gives 0 and (0,0)
        // to (0,10) gives 90; equal points give 0.
        float angle = (float)Math.toDegrees(Math.atan2(diffY, diffX));

        if (endArrow == false) {
            Matrix matrix = new Matrix();
            // The path starts at the implicit origin, so the triangle's base is centered on (0,0)
            // and its tip points toward negative y.
            mPath.lineTo(0.0f - ARROW_SIZE/2.0f, 0.0f);
            mPath.lineTo(0.0f, -ARROW_SIZE);
            mPath.lineTo(0.0f + ARROW_SIZE/2.0f, 0.0f);
            mPath.close();
            // The tip starts at -90 degrees; rotating by angle - 90 turns it to angle - 180,
            // pointing back from begin, away from end. For example, angle 0 points the tip toward
            // -x at beginPoint.
            matrix.postRotate(angle - 90);
            matrix.postTranslate(beginPoint.x, beginPoint.y);
            mPath.transform(matrix);
        } else {
            Matrix matrix = new Matrix();
            mPath.lineTo(0.0f - ARROW_SIZE/2.0f, 0.0f);
            mPath.lineTo(0.0f, -ARROW_SIZE);
            mPath.lineTo(0.0f + ARROW_SIZE/2.0f, 0.0f);
            mPath.close();
            // Rotating by 90 + angle turns the tip to angle, pointing onward past end. For
            // example, angle 0 points it toward +x at endPoint.
            matrix.postRotate(90 + angle);
            matrix.postTranslate(endPoint.x, endPoint.y);
            mPath.transform(matrix);
        }  
    }
    
    /**
     * Holds a snapshot of the arrow for rebuilding it; getShapeInstance creates a new Arrow from
     * it.
     */
    class ArrowParcel extends ShapeParcel {
        public Point beginPoint;
        public Point endPoint;
        public boolean endArrow;
        
        @Override
        public Shape getShapeInstance(Context context, ShapeParcel source) {
            return new Arrow(source);
        }
    }
    
}
