/*
 * Holds the integer codes that identify shape kinds and line-end decorations, plus the default
 * stroke width and color that shapes start with.
 */
package com.galdador.android.acernote.graphics;

public class ShapeConstants {
    
    /**
     * Type codes are stored in Shape.mShapeType and ShapeParcel.shapeType, and each value differs
     * from the others.
     */
    public static final int SHAPE_TYPE_NONE          = 0x00;
    public static final int SHAPE_TYPE_LINE          = 0x01;
    public static final int SHAPE_TYPE_POLYLINE      = 0x02;
    public static final int SHAPE_TYPE_QUADRILATERAL = 0x03;
    public static final int SHAPE_TYPE_TRIANGLE      = 0x04;
    public static final int SHAPE_TYPE_POLYGON       = 0x05;
    public static final int SHAPE_TYPE_CIRCLE        = 0x0B;
    public static final int SHAPE_TYPE_ELLIPSE       = 0x0C;
    public static final int SHAPE_TYPE_ARC           = 0x0D;
    public static final int SHAPE_TYPE_FREEHAND      = 0x0E;
    public static final int SHAPE_TYPE_CLEARPAGE     = 0x1F;
    public static final int SHAPE_TYPE_ERASER        = 0x1E;
    public static final int SHAPE_TYPE_ARROW         = 0x33;
    public static final int SHAPE_TYPE_LASSO         = 0x3D;
    public static final int SHAPE_TYPE_LASSO_CLEAR_REGION = 0x3E;
    public static final int SHAPE_TYPE_LASSO_CLIP_BITMAP = 0x3F;
    
    /**
     * Decoration codes for the two ends of a Line.
     */
    public static final int SHAPE_DECO_NONE = 0;
    public static final int SHAPE_DECO_ARROWHEAD = 1;
    
    // Default Stroke
    public static final int STROKE_DEFAULE_WIDTH = 10;
    /**
     * Opaque black as a packed ARGB value.
     */
    public static final int STROKE_DEFAULE_COLOR = 0xFF000000;
}
