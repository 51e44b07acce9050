/*
 * Draws a straight segment between two points and can add an arrowhead at either end, depending on
 * its decoration codes. set stores the points and decorations and rebuilds the path. The parcel
 * pair carries the points and decorations so the line can be rebuilt. translateTo moves both the
 * path and the stored points.
 */
package com.galdador.android.acernote.graphics;

import android.content.Context;
import android.graphics.Path;

public class Line extends Shape {

    private Point mBeginPoint;
    private Point mEndPoint;
    /**
     * The decorations default to none, so a line built with no arguments has plain ends.
     */
    private int mBeginDecorated = ShapeConstants.SHAPE_DECO_NONE;
    private int mEndDecorated = ShapeConstants.SHAPE_DECO_NONE;

    public Line() {
        super(ShapeConstants.SHAPE_TYPE_LINE);
        setStrokePen(ShapeConstants.STROKE_DEFAULE_WIDTH,
                     ShapeConstants.STROKE_DEFAULE_COLOR);
    }

    public Line(Point beginPoint, Point endPoint, int beginDeco, int endDeco) {
        super(ShapeConstants.SHAPE_TYPE_LINE);
        set(beginPoint, endPoint, beginDeco, endDeco);
        setStrokePen(ShapeConstants.STROKE_DEFAULE_WIDTH,
                     ShapeConstants.STROKE_DEFAULE_COLOR);
    }

    public Line(ShapeParcel srcParcel) {
        super(srcParcel);
        
        LineParcel lineParcel = (LineParcel) srcParcel;

        // Fresh Points are made from the parcel's points rather than keeping the parcel's own
        // objects.
        Point beginPoint = new Point(lineParcel.beginPoint);
        Point endPoint = new Point(lineParcel.endPoint);
        
        set(beginPoint,
            endPoint,
            lineParcel.beginDecorated,
            lineParcel.endDecorated);
        setStrokePen(srcParcel.strokeWidth, srcParcel.strokeColor);
    }
    
    /**
     * Keeps the caller's Points by reference, and translateTo later changes them in place.
     */
    public void set(Point beginPoint, Point endPoint, int beginDeco, int endDeco) {
        mBeginPoint = beginPoint;
        mEndPoint = endPoint;
        mBeginDecorated = beginDeco;
        mEndDecorated = endDeco;
        
        fillPath(mBeginPoint, mEndPoint, mBeginDecorated, mEndDecorated);
    }

    public ShapeParcel getParcel() {
        LineParcel parcel = new LineParcel();
        super.writeToParcel(parcel);
        parcel.beginPoint = new Point(mBeginPoint);
        parcel.endPoint = new Point(mEndPoint);
        parcel.beginDecorated = mBeginDecorated;
        parcel.endDecorated = mEndDecorated;
        
        return parcel;
    }
    
    public void translateTo(float dx, float dy) {
        super.translateTo(dx, dy);
        mBeginPoint.x += dx;
        mBeginPoint.y += dy;
        mEndPoint.x += dx;
        mEndPoint.y += dy;
    }

    /**
     * The path is built in this order: move to the begin point, add the begin arrow, draw the line
     * to the end point, then add the end arrow. Each Arrow is built with a false flag for the
     * begin end and true for the far end, its path is appended, and the Arrow is then flushed.
     */
    private void fillPath(Point beginPoint, Point endPoint, int beginDeco, int endDeco) {
        // Clearing the old path makes each call to set replace the line instead of adding to it.
        if (!mPath.isEmpty())
            mPath.rewind();

        mPath.moveTo(beginPoint.x, beginPoint.y); 
        
        // Only SHAPE_DECO_ARROWHEAD adds anything; any other code leaves the end plain.
        if (beginDeco == ShapeConstants.SHAPE_DECO_ARROWHEAD) {
            // draw arrow head
            Arrow arrow = new Arrow(beginPoint, endPoint, false);
            Path arrowPath = arrow.addArrow();
            mPath.addPath(arrowPath);
            arrow.flush();
        }

        mPath.lineTo(endPoint.x, endPoint.y);
        
        if (endDeco == ShapeConstants.SHAPE_DECO_ARROWHEAD) {
            // draw arrow head
            Arrow arrow = new Arrow(beginPoint, endPoint, true);
            Path arrowPath = arrow.addArrow();
            mPath.addPath(arrowPath);
            arrow.flush();
        }
    }
    
    class LineParcel extends ShapeParcel {
        public Point beginPoint;
        public Point endPoint;
        public int beginDecorated;
        public int endDecorated;
        
        public Shape getShapeInstance(Context context, ShapeParcel parcel) {
            return new Line(parcel);
        }
    }
}
