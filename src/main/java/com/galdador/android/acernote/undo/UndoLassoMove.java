/*
 * Undo record for a lasso move, holding the source and destination shape ids under the type code
 * the caller passes.
 */
package com.galdador.android.acernote.undo;

public class UndoLassoMove extends UndoObject<UndoObjectData.LassoMoveData> {
    
    public UndoLassoMove(int undoObjectType, long srcShapeId, long dstShapeId) {
        this.mUndoObjectType = undoObjectType;
        this.mObjectData = new UndoObjectData.LassoMoveData();
        this.mObjectData.srcShapeId = srcShapeId;
        this.mObjectData.dstShapeId = dstShapeId;
    }
    
}
