/*
 * Plain holder for the fields every shape shares. Subclasses add their own geometry and override
 * getShapeInstance to build the matching shape from a parcel. The base version returns null.
 */
package com.galdador.android.acernote.graphics;

import android.content.Context;
import android.graphics.Rect;

public class ShapeParcel {
    public long shapeId;
    public int shapeType;

    public Rect drawingBounds;
    /**
     * Defaults to true and is not read anywhere in these classes.
     */
    public boolean visible = true;
    
    public int strokeWidth;
    public int strokeColor;
    
    // Construct a shape by shape parcel
    public Shape getShapeInstance(Context context, ShapeParcel parcel) {
        return null;
    }
}
