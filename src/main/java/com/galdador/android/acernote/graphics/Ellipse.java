/*
 * Builds an ellipse outline as an Android Path from a center point, two radii and a rotation
 * angle. set stores the geometry and rebuilds the path. getParcel snapshots that geometry plus the
 * common Shape fields into an EllipseParcel, and the parcel constructor builds an Ellipse back
 * from one. translateTo shifts both the path and the stored center so that a later parcel matches
 * what is drawn.
 */
package com.galdador.android.acernote.graphics;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

public class Ellipse extends Shape {

    /**
     * Held by reference: set keeps the caller's Point and translateTo changes its coordinates in
     * place.
     */
    private Point mCenterPoint;
    private float mMinRadius;
    private float mMaxRadius;
    private float mRotateDegree;
    
    public Ellipse() {
        super(ShapeConstants.SHAPE_TYPE_ELLIPSE);
        setStrokePen(ShapeConstants.STROKE_DEFAULE_WIDTH, ShapeConstants.STROKE_DEFAULE_COLOR);
    } 

    public Ellipse(Point centerPoint, float minRadius, float maxRadius, float rotateDegree) {
        super(ShapeConstants.SHAPE_TYPE_ELLIPSE);
        set(centerPoint, minRadius, maxRadius, rotateDegree);
        setStrokePen(ShapeConstants.STROKE_DEFAULE_WIDTH, ShapeConstants.STROKE_DEFAULE_COLOR);
    }

    public Ellipse(ShapeParcel srcParcel) {
        super(srcParcel);
        
        EllipseParcel ellipseParcel = (EllipseParcel) srcParcel;

        // Builds a fresh Point from the parcel's center rather than keeping the parcel's own
        // object.
        Point beginPoint = new Point(ellipseParcel.centerPoint);
        
        set(beginPoint, ellipseParcel.minRadius, ellipseParcel.maxRadius, ellipseParcel.rotateDegree);
        setStrokePen(srcParcel.strokeWidth, srcParcel.strokeColor);
    }
    
    public void set(Point centerPoint, float minRadius, float maxRadius, float rotateDegree) {
        mCenterPoint = centerPoint;
        mMinRadius = minRadius;
        mMaxRadius = maxRadius;
        mRotateDegree = rotateDegree;
        
        fillPath(mCenterPoint, mMinRadius, mMaxRadius, mRotateDegree);
    }

    public ShapeParcel getParcel() {
        EllipseParcel parcel = new EllipseParcel();
        super.writeToParcel(parcel);
        parcel.centerPoint = new Point(mCenterPoint);
        parcel.minRadius = mMinRadius;
        parcel.maxRadius = mMaxRadius;
        parcel.rotateDegree = mRotateDegree;
        
        return parcel;
    }
    
    public void translateTo(float dx, float dy) {
        super.translateTo(dx, dy);
        mCenterPoint.x += dx;
        mCenterPoint.y += dy;
    }

    /**
     * The oval is laid out around the origin so that the rotation pivots on its own center, and
     * only afterwards is it moved to centerPoint. Example: with maxRadius 30, minRadius 10, 90
     * degrees and center (100,50), the bounds are (-30,-10,30,10). Rotation makes it span x
     * -10..10 and y -30..30, and the translation then gives x 90..110 and y 20..80.
     */
    private void fillPath(Point centerPoint, float minRadius, float maxRadius, float rotateDegree) {
        // Clearing the previous outline makes each call to set replace the ellipse instead of
        // adding a second one.
        if (!mPath.isEmpty())
            mPath.rewind();
        
        RectF ovalBounds = new RectF(
                0.0f - maxRadius,
                0.0f - minRadius,
                0.0f + maxRadius,
                0.0f + minRadius);
        
        Matrix rotateMatrix = new Matrix();
        rotateMatrix.postRotate(rotateDegree);
        // postTranslate after postRotate applies the rotation first; the reverse order would swing
        // the ellipse around the page origin.
        rotateMatrix.postTranslate(centerPoint.x, centerPoint.y);
        
        mPath.addOval(ovalBounds, Path.Direction.CW);
        mPath.transform(rotateMatrix);
    }
    
    class EllipseParcel extends ShapeParcel {
        public Point centerPoint;
        public float minRadius;
        public float maxRadius;
        public float rotateDegree;
        
        public Shape getShapeInstance(Context context, ShapeParcel parcel) {
            return new Ellipse(parcel);
        }
    }
}
