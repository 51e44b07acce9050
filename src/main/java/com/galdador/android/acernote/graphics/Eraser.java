/*
 * Records an eraser stroke whose points are kept by a Stroke helper that is handed mPath. The pen
 * uses the CLEAR transfer mode, so drawing the path wipes pixels instead of painting them.
 * drawEraseRange shows a circle at the newest point, sized to the stroke width. getParcel copies
 * the point lists, and the parcel constructor rebuilds the Stroke from them.
 */
package com.galdador.android.acernote.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Eraser extends Shape {

    public static final int MIN_WIDTH = 1;
    public static final int DEFAULT_WIDTH = 5;
    public static final int MAX_WIDTH = 60;
    
    private Stroke mStroke;
    private Paint mEraseRangePen;
    
    public Eraser() {
        super(ShapeConstants.SHAPE_TYPE_ERASER);
        mStroke = new Stroke();
        // Color 0 is passed because the CLEAR mode clears the destination whatever the source
        // color is.
        setStrokePen(DEFAULT_WIDTH, 0);
    }
    
    public Eraser(ShapeParcel srcParcel) {
        super(srcParcel);
        
        EraserParcel eraseParcel = (EraserParcel) srcParcel;
        // Hands the saved x, y and pressure lists to Stroke together with this shape's path.
        mStroke = new Stroke(
                mPath,
                eraseParcel.pointXs,
                eraseParcel.pointYs,
                eraseParcel.pointPressures);
        setStrokePen(srcParcel.strokeWidth, 0);
    }

    /**
     * The super call resets the pen, so the CLEAR mode has to be set after it or it would be lost.
     * Each call also replaces the range pen with a new one.
     */
    public void setStrokePen(int width, int color) {
        super.setStrokePen(width, color);
        
        mStrokePen.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        
        mEraseRangePen = new Paint();
        mEraseRangePen.setColor(ShapeConstants.STROKE_DEFAULE_COLOR);
        mEraseRangePen.setStyle(Paint.Style.STROKE);
        mEraseRangePen.setAntiAlias(true);
    }
    
    public boolean appendPoint(float x, float y, float pressure, boolean isLeapDot) {
        return mStroke.appendPoint(mPath, x, y, pressure, isLeapDot);
    }

    /**
     * The base class offsets the path, and every stored point is shifted by the same amount so
     * that getParcel matches the moved path. Example: with dx 5 and dy -3, the point (10,20)
     * becomes (15,17).
     */
    public void translateTo(float dx, float dy) {
        super.translateTo(dx, dy);
        
        int pointCount = mStroke.pointCount;
        for (int i = 0; i < pointCount; i++) {           
            float x = mStroke.getXs().get(i) + dx;
            float y = mStroke.getYs().get(i) + dy;
           
            mStroke.getXs().set(i, x);
            mStroke.getYs().set(i, y);
        }
    }
    
    public ShapeParcel getParcel() {
        EraserParcel parcel = new EraserParcel();        
        super.writeToParcel(parcel);
        // New lists are built so that the parcel does not see points appended later.
        parcel.pointXs = new ArrayList<Float>(mStroke.getXs());
        parcel.pointYs = new ArrayList<Float>(mStroke.getYs());
        parcel.pointPressures = new ArrayList<Float>(mStroke.getPressures());
        
        return parcel;
    }

    /**
     * Clears the path and the recorded points together so they stay in step.
     */
    public void resetPath() {
        super.resetPath();
        mStroke.reset();
    }
    
    /**
     * Also drops the range pen, which drawEraseRange depends on.
     */
    public void flush() {
        super.flush();
        mEraseRangePen = null;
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
    
    public void drawEraseRange(Canvas canvas) {
        // Nothing is drawn until at least one point exists. The circle's radius is half the width,
        // so a width of 20 gives a radius of 10.
        if (mStroke.pointCount >= 1) {
            final float x = mStroke.getXs().get(mStroke.pointCount - 1);
            final float y = mStroke.getYs().get(mStroke.pointCount - 1);
            canvas.drawCircle(x, y, mStrokeWidth / 2, mEraseRangePen);
        }
    }

    public Rect getDrawingBounds() {
        // Pads the base bounds, which already include the stroke width, by 20 more on every side.
        // Example: (10,10,50,50) becomes (-10,-10,70,70).
        super.getDrawingBounds();
        mDrawingBounds.set(
                mDrawingBounds.left - 20,
                mDrawingBounds.top - 20,
                mDrawingBounds.right + 20,
                mDrawingBounds.bottom + 20);
        return mDrawingBounds;
    }

    class EraserParcel extends ShapeParcel {
        public List<Float> pointXs;
        public List<Float> pointYs;
        public List<Float> pointPressures;    
        
        public Shape getShapeInstance(Context context, ShapeParcel parcel) {
            return new Eraser(parcel);
        }
    }
}
