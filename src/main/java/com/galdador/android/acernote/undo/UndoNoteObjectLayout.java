/*
 * Undo record of a note object's bounds and rotation before and after a layout change; each setter
 * builds a new Rect from the four edges.
 */
package com.galdador.android.acernote.undo;

import android.graphics.Rect;

public class UndoNoteObjectLayout extends UndoObject<UndoObjectData.NoteObjectLayoutData> {
    
    public UndoNoteObjectLayout(int undoObjectType, int objectId) {
        this.mUndoObjectType = undoObjectType;
        this.mObjectData = new UndoObjectData.NoteObjectLayoutData(objectId);
    }
    
    public void setBeforeLayout(int left, int top, int right, int bottom, float rotation) {
        this.mObjectData.beforeRect = new Rect(left, top, right, bottom);
        this.mObjectData.beforeRotation = rotation;
    }
    
    /**
     * Unlike the five-argument overload, this one also records hasFixedLayout, which otherwise
     * keeps its current value, false on a fresh record.
     */
    public void setBeforeLayout(int left, int top, int right, int bottom, float rotation, boolean isFix) {
        this.mObjectData.beforeRect = new Rect(left, top, right, bottom);
        this.mObjectData.beforeRotation = rotation;
        this.mObjectData.hasFixedLayout = isFix;
    }
    
    public void setAfterLayout(int left, int top, int right, int bottom, float rotation) {
        this.mObjectData.afterRect = new Rect(left, top, right, bottom);
        this.mObjectData.afterRotation = rotation;
    }
    
}
