/*
 * Traces a freehand selection outline and draws it with a dashed pen. initPoint starts a trace,
 * appendPoint adds smoothed quadratic segments, and closeLasso joins the end back to the start.
 * The class also holds the key of a bitmap clipped by the lasso and builds two kinds of parcel,
 * one to clear a region and one to clip a bitmap.
 */
package com.galdador.android.acernote.graphics;

import android.graphics.DashPathEffect;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.Region;

public class Lasso extends Shape {
    private static final int LASSO_OUTER_PEN_SIZE = 3;
    private static final float TOUCH_TOLERANCE = 2;
    /**
     * The dash pattern is 10 on, 5 off, 5 on, 5 off, starting at phase 0.
     */
    public static final PathEffect LASSO_DASH_EFFECT = new DashPathEffect(new float[] {10, 5, 5, 5}, 0);
    
    private float mPreviousX;
    private float mPreviousY;
    private int mPointCount;
    // key of the bitmap clipped by the lasso, -1 when none
    private long mBitmapKey = -1L;
    
    public Lasso(int color) {
        super(ShapeConstants.SHAPE_TYPE_LASSO);
        setStrokePen(LASSO_OUTER_PEN_SIZE, color);
    }
    
    /**
     * Resetting first clears the point count and the bitmap key, then the path is replaced by the
     * given outline and closed.
     */
    public void clonePath(Path path) {
        resetPath();
        mPath.set(path);
        mPath.close();
    }

    public void setStrokePen(int width, int color) {
        super.setStrokePen(width, color);
        
        // Added after super because the base setStrokePen resets the pen.
        mStrokePen.setPathEffect(LASSO_DASH_EFFECT);
    }

    /**
     * Must come before appendPoint: it sets the anchor that the first curve starts from.
     */
    public void initPoint(float x, float y) {
        mPreviousX = x;
        mPreviousY = y;
        mPointCount = 0;
        mPath.moveTo(x, y);
    }
    
    public void appendPoint(float x, float y) {
        float dx = Math.abs(x - mPreviousX);
        float dy = Math.abs(y - mPreviousY);
        // Moves smaller than 2 on both axes are dropped. Example: from (0,0), a move to (1,1.5) is
        // ignored, while a move to (4,0) is kept.
        if (dx < TOUCH_TOLERANCE && dy < TOUCH_TOLERANCE)
            return;

        float cX = (mPreviousX + x) / 2;
        float cY = (mPreviousY + y) / 2;
        mPointCount++;
        
        // The previous point is the control point and the midpoint is the end, which rounds the
        // corners. Example: from (0,0) to (4,0) the segment ends at (2,0).
        mPath.quadTo(mPreviousX, mPreviousY, cX, cY);
        mPreviousX = x;
        mPreviousY = y;
    }
    
    public void closeLasso() {
        mPath.close();
    }

    /**
     * An estimate equal to twice the accepted points: 15 points give 30.
     */
    public int getPathLength() {
        return (int) (mPointCount * 2.0f);
    }
    
    public void setLassoClippedBitmapKey(long bitmapKey) {
        mBitmapKey = bitmapKey;
    }
    
    public long getLassoClippedBitmapKey() {
        return mBitmapKey;
    }
    
    public void translateTo(float dx, float dy) {
        super.translateTo(dx, dy);
    }

    /**
     * Also forgets the point count and the clipped bitmap key.
     */
    public void resetPath() {
        super.resetPath();
        mPointCount = 0;
        mBitmapKey = -1L;
    }
    
    /**
     * The parcel is built only from the given region and bounds, not from this lasso's path.
     */
    public ShapeParcel getClearLassoRegionParcel(Region targetClip, Rect bounds) {
        ClearLassoRegionParcel parcel = new ClearLassoRegionParcel();
        parcel.shapeType = ShapeConstants.SHAPE_TYPE_LASSO_CLEAR_REGION;
        parcel.drawingBounds = new Rect(bounds);
        parcel.clipRegion = new Region(targetClip);
        
        return parcel;
    }
    
    public ShapeParcel getClipLassoBitmapParcel(Long bitmapId, Rect bounds) {
        ClipLassoBitmapParcel parcel = new ClipLassoBitmapParcel();
        parcel.shapeType = ShapeConstants.SHAPE_TYPE_LASSO_CLIP_BITMAP;
        parcel.drawingBounds = new Rect(bounds);
        // Unboxing a null bitmapId throws NullPointerException.
        parcel.bitmapKey = bitmapId.longValue();
        
        return parcel;
    }
    
    /**
     * Neither parcel type overrides getShapeInstance, so the base version returns null for both.
     */
    public static class ClipLassoBitmapParcel extends ShapeParcel {
        public long bitmapKey;
    }
    
    public static class ClearLassoRegionParcel extends ShapeParcel {
        public Region clipRegion;
    }
}
