/*
 * Makes a polygon outline from a list of Line shapes by appending each line's path to its own.
 * translateTo moves the polygon's path and then every line. The parcel carries the same Line
 * objects in a new list, and the parcel constructor re-adds them one by one.
 */
package com.galdador.android.acernote.graphics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Polygon extends Shape {
    
    /**
     * Lines are kept in the order they were added.
     */
    private List<Line> mLineList;

    public Polygon() {
        super(ShapeConstants.SHAPE_TYPE_POLYGON);
        mLineList = new ArrayList<Line>();
        setStrokePen(ShapeConstants.STROKE_DEFAULE_WIDTH, ShapeConstants.STROKE_DEFAULE_COLOR);
    }

    public Polygon(List<Line> lines) {
        super(ShapeConstants.SHAPE_TYPE_POLYGON);
        
        mLineList = new ArrayList<Line>();
        for (Line line: lines)
            addLine(line);
        setStrokePen(ShapeConstants.STROKE_DEFAULE_WIDTH, ShapeConstants.STROKE_DEFAULE_COLOR);
    }

    public Polygon(ShapeParcel srcParcel) {
        super(srcParcel);
        
        PolygonParcel polygonParcel = (PolygonParcel) srcParcel;

        mLineList = new ArrayList<Line>();
        
        for (Line line: polygonParcel.lineList)
            addLine(line);
        
        setStrokePen(srcParcel.strokeWidth, srcParcel.strokeColor);
    }

    /**
     * Only appends; nothing that was added before is cleared.
     */
    public void addLine(Line line) {
        mLineList.add(line);
        fillPath(line);
    }

    public ShapeParcel getParcel() {
        PolygonParcel parcel = new PolygonParcel();
        super.writeToParcel(parcel);
        // The list is new, but the Line objects are shared, so later moves of this polygon also
        // move the parcel's lines.
        parcel.lineList = new ArrayList<Line>(mLineList);
        
        return parcel;
    }
    
    public void translateTo(float dx, float dy) {
        super.translateTo(dx, dy);
        // The base call moved only the polygon's own path, and each Line keeps its own path and
        // points, so each one is moved as well.
        for (Line mLine: mLineList) {
            mLine.translateTo(dx, dy);            
        }
    }
    
    private void fillPath(Line line) {
        // Copies the line's current path into the outline; later changes to the line do not reach
        // this path.
        mPath.addPath(line.getPath());
    }
    
    class PolygonParcel extends ShapeParcel {
        public List<Line> lineList; 
        
        public Shape getShapeInstance(Context context, ShapeParcel parcel) {
            return new Polygon(parcel);
        }
    }
}
