/*
 * Clears a whole page: render fills the page rectangle with a CLEAR-mode pen, so everything
 * beneath becomes transparent. The bounds are set by setPageSize, or come from the parcel, rather
 * than from the path.
 */
package com.galdador.android.acernote.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class FullPageEraser extends Shape {

    public FullPageEraser() {
        super(ShapeConstants.SHAPE_TYPE_CLEARPAGE);
        setStrokePen(0, 0);
    } 
    
    public FullPageEraser(ShapeParcel srcParcel) {
        super(srcParcel);
        // Reuses the saved bounds' width and height as the page size, which also rebuilds the
        // rectangle path.
        setPageSize(mDrawingBounds.width(), mDrawingBounds.height());
        setStrokePen(0, 0);
    }
    
    /**
     * Replaces the base pen setup without resetting the pen: fill style, transparent color and
     * CLEAR mode. The width is stored but does not affect the fill.
     */
    public void setStrokePen(int width, int color) {
        mStrokeWidth = width;
        
        mStrokePen.setStyle(Paint.Style.FILL);
        mStrokePen.setColor(0x00000000);
        mStrokePen.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setPageSize(int pageWidth, int pageHeight) {
        mDrawingBounds.set(0, 0, pageWidth, pageHeight);
        // The path mirrors the page rectangle, anchored at the origin.
        mPath.addRect(0, 0, mDrawingBounds.width(), mDrawingBounds.height(), Path.Direction.CW);
    }
    
    public void render(Canvas canvas) {
        // Draws the bounds rectangle directly instead of the path.
        canvas.drawRect(mDrawingBounds, mStrokePen);
    }
        
    /**
     * Returns the stored page rectangle unchanged, skipping the base calculation that would pad it
     * by the stroke width.
     */
    public Rect getDrawingBounds() {
        return mDrawingBounds;
    }
    
    public ShapeParcel getParcel() {
        FullPageEraserParcel parcel = new FullPageEraserParcel();
        super.writeToParcel(parcel);
        
        return parcel;
    }
    
    class FullPageEraserParcel extends ShapeParcel {
        public Shape getShapeInstance(Context context, ShapeParcel parcel) {
            return new FullPageEraser(parcel);
        }
    }
}
