/*
 * Base class for every drawable shape: it holds a path, a paint, the stroke width and color, and
 * drawing bounds. Subclasses fill mPath and override getParcel, and render strokes the path with
 * the pen. getDrawingBounds measures the path and pads it by the stroke width, and writeToParcel
 * records the common fields. flush drops all references at the end of a shape's life.
 */
package com.galdador.android.acernote.graphics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

public class Shape {
    protected int mShapeType = ShapeConstants.SHAPE_TYPE_NONE;
    protected Path mPath;
    protected Paint mStrokePen;
    protected int mStrokeWidth = ShapeConstants.STROKE_DEFAULE_WIDTH;
    protected int mStrokeColor = ShapeConstants.STROKE_DEFAULE_COLOR;
    protected Rect mDrawingBounds;
    /**
     * A scratch rectangle reused by getDrawingBounds so that no new object is made on each call.
     */
    private RectF mComputeBounds = new RectF();

    public Shape(int shapeType) {
        mShapeType = shapeType;
        mPath = new Path();
        mStrokePen = new Paint();
        mDrawingBounds = new Rect();
    }
    
    /**
     * Copies the type, stroke and bounds but leaves the path and paint empty, so each subclass
     * rebuilds its path and calls setStrokePen.
     */
    public Shape(ShapeParcel parcel) {
        mShapeType = parcel.shapeType;
        mStrokeWidth = parcel.strokeWidth;
        mStrokeColor = parcel.strokeColor;
        mDrawingBounds = new Rect(parcel.drawingBounds);
        mPath = new Path();
        mStrokePen = new Paint();
    }

    public Path getPath() {
        return mPath;
    }
    
    public void setStrokePen(int strokeWidth, int strokeColor) {
        // The reset wipes any transfer mode or path effect set before, so subclasses that add them
        // must do so after calling this.
        mStrokePen.reset();
        
        mStrokeWidth = strokeWidth;
        mStrokeColor = strokeColor;
        
        mStrokePen.setStrokeWidth(mStrokeWidth);
        // Splits the packed ARGB value; for example, 0xFF000000 gives alpha 255 and red, green and
        // blue 0.
        mStrokePen.setARGB(
                Color.alpha(mStrokeColor),
                Color.red(mStrokeColor),
                Color.green(mStrokeColor),
                Color.blue(mStrokeColor));

        mStrokePen.setAntiAlias(true);
        mStrokePen.setDither(true);
        mStrokePen.setStyle(Paint.Style.STROKE);
        mStrokePen.setStrokeCap(Paint.Cap.ROUND);
        mStrokePen.setStrokeJoin(Paint.Join.ROUND);
    }
    
    /**
     * Changes only the width and keeps every other pen setting.
     */
    public void setStrokeWidth(int strokeWidth) {
        mStrokeWidth = strokeWidth;
        mStrokePen.setStrokeWidth(mStrokeWidth);
    }

    public void setStrokeColor(int strokeColor) {
        mStrokeColor = strokeColor;
        mStrokePen.setARGB(
                Color.alpha(mStrokeColor),
                Color.red(mStrokeColor),
                Color.green(mStrokeColor),
                Color.blue(mStrokeColor));
    }

    public Paint getStrokePen() {
        return mStrokePen;
    }
    
    public int getShapeType() {
        return mShapeType;
    }
    
    public ShapeParcel getParcel() {
        // The base shape has no parcel; subclasses return their own.
        return null;
    }

    public void render(Canvas canvas) {        
        if (mPath != null) {
            canvas.drawPath(mPath, mStrokePen);
        }
    }

    public void translateTo(float dx, float dy) {
        // Offsets only the path, so subclasses that store points also move those.
        mPath.offset(dx, dy);
    }
    
    public Rect getDrawingBounds() {
        mComputeBounds.setEmpty();
        // The second argument, true, makes the bounds exact rather than based only on the control
        // points.
        mPath.computeBounds(mComputeBounds, true);

        // Casting drops the fraction, then the stroke width is added on each side. Example: bounds
        // (10.7, 20.2, 50.9, 60.5) with width 10 give (0, 10, 60, 70).
        mDrawingBounds.set(
                (int) mComputeBounds.left - mStrokeWidth,
                (int) mComputeBounds.top - mStrokeWidth,
                (int) mComputeBounds.right + mStrokeWidth,
                (int) mComputeBounds.bottom + mStrokeWidth);
        
        return mDrawingBounds;
    }

    /**
     * Clears the path and empties the drawing bounds.
     */
    public void resetPath() {
        if (mPath != null && !mPath.isEmpty()) {
            mPath.rewind();
        }
        mDrawingBounds.setEmpty();
    }

    /**
     * After this call, methods that use these fields cannot be used any more.
     */
    public void flush() {
        mPath = null;
        mStrokePen = null;
        mDrawingBounds = null;
        mComputeBounds = null;
    }
    
    protected void writeToParcel(ShapeParcel parcel) {
        parcel.shapeType = mShapeType;
        parcel.strokeWidth = mStrokeWidth;
        parcel.strokeColor = mStrokeColor;
        // Calls the overridable getDrawingBounds, so subclass padding (for example, the eraser's)
        // ends up in the parcel.
        parcel.drawingBounds = new Rect(getDrawingBounds());
    }
}
