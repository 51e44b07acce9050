/*
 * Defines a circle by a center and a radius. Every call to set rebuilds mPath as a single
 * clockwise circle. getParcel stores a copy of the state in a CircleParcel, from which
 * getShapeInstance builds a new Circle.
 */
package com.galdador.android.acernote.graphics;

import android.content.Context;
import android.graphics.Path;

public class Circle extends Shape {
    
    private Point   mCenterPoint;
    private float   mRadius;
    
    public Circle() {
        super(ShapeConstants.SHAPE_TYPE_CIRCLE);
        setStrokePen(ShapeConstants.STROKE_DEFAULE_WIDTH, ShapeConstants.STROKE_DEFAULE_COLOR);
    }
    
    public Circle(Point centerPoint, float radius) {
        super(ShapeConstants.SHAPE_TYPE_CIRCLE);
        set(centerPoint, radius);
        setStrokePen(ShapeConstants.STROKE_DEFAULE_WIDTH, ShapeConstants.STROKE_DEFAULE_COLOR);
    }
    
    /**
     * source must be a CircleParcel; the center is copied, so the new circle does not share the
     * parcel's Point.
     */
    public Circle(ShapeParcel source) {
        super(source);
        CircleParcel parcel = (CircleParcel) source;
        set(new Point(parcel.centerPoint), parcel.radius);
        setStrokePen(source.strokeWidth, source.strokeColor);
    }
    
    /**
     * centerPoint is stored by reference; changes the caller makes to it later are not reflected
     * in the path until set runs again.
     */
    public void set(Point centerPoint, float radius) {
        mCenterPoint = centerPoint;
        mRadius = radius;
        
        fillPath(mCenterPoint, mRadius);
    }
    
    @Override
    public ShapeParcel getParcel() {
        ShapeParcel out = new CircleParcel();
        // The superclass writes the shared fields first; a copy of the center is stored, so later
        // moves do not alter this parcel.
        super.writeToParcel(out);
        ((CircleParcel)out).centerPoint = new Point(mCenterPoint);
        ((CircleParcel)out).radius = mRadius;
        return out;
    }
    
    @Override
    public void translateTo(float distanceX, float distanceY) {
        // Moves the stored center too, so a later getParcel or set uses the new position.
        super.translateTo(distanceX, distanceY);
        mCenterPoint.x += distanceX;
        mCenterPoint.y += distanceY;
    }
    
    private void fillPath(Point centerPoint, float radius) {
        // Clearing first makes a second set replace the circle instead of adding another.
        if (!mPath.isEmpty()) {
            mPath.rewind();
        }

        mPath.addCircle(centerPoint.x, centerPoint.y, radius, Path.Direction.CW);
    }
    
    /**
     * Holds a snapshot of the circle for rebuilding it; getShapeInstance creates a new Circle from
     * it.
     */
    class CircleParcel extends ShapeParcel {
        public Point centerPoint;
        public float radius;
        
        @Override
        public Shape getShapeInstance(Context context, ShapeParcel source) {
            return new Circle(source);
        }
    }
    
}
