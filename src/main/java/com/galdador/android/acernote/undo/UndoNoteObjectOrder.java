/*
 * Undo record of a note object's order before and after a reorder; both orders stay 0 until their
 * setters are called.
 */
package com.galdador.android.acernote.undo;

public class UndoNoteObjectOrder extends UndoObject<UndoObjectData.NoteObjectOrderData> {
    
    public UndoNoteObjectOrder(int undoObjectType, int objectId) {
        this.mUndoObjectType = undoObjectType;
        this.mObjectData = new UndoObjectData.NoteObjectOrderData(objectId);
    }
    
    public void setBeforeOrder(int beforeOrder) {
        this.mObjectData.beforeOrder = beforeOrder;
    }
    
    public void setAfterOrder(int afterOrder) {
        this.mObjectData.afterOrder = afterOrder;
    }
    
}
