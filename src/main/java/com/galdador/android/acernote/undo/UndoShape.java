package com.galdador.android.acernote.undo;

/**
 * Undo record whose payload is a single shape id, boxed to Long.
 */
public class UndoShape extends UndoObject<Long> {
    
    public UndoShape(int undoObjectType, long shapeId) {
        this.mUndoObjectType = undoObjectType;
        this.mObjectData = shapeId;
    }
    
}
