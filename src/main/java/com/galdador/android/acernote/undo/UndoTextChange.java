/*
 * Undo record for replacing text in one object: setTextChangeData stores the position plus the
 * text before and after, and setIsFixedFirstLineWidth sets a flag that stays false until called.
 */
package com.galdador.android.acernote.undo;

public class UndoTextChange extends UndoObject<UndoObjectData.TextChangeData> {
    
    public UndoTextChange(int undoObjectType, int objectId) {
        this.mUndoObjectType = undoObjectType;
        this.mObjectData = new UndoObjectData.TextChangeData(objectId);
    }
    
    public void setTextChangeData(int textPosition, CharSequence beforeCharSequence, CharSequence afterCharSequence) {
        this.mObjectData.textPosition = textPosition;
        this.mObjectData.beforeCharSequence = beforeCharSequence;
        this.mObjectData.afterCharSequence = afterCharSequence;
    }
    
    public void setIsFixedFirstLineWidth(boolean isFixedFirstLineWidth) {
        this.mObjectData.isFixedFirstLineWidth = isFixedFirstLineWidth;
    }
    
}
