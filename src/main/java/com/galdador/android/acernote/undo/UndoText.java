/*
 * Undo record for text on one object: setTextData stores a position and the recorded characters,
 * and setIsFixedFirstLineWidth sets the first-line width flag, false until called.
 */
package com.galdador.android.acernote.undo;

public class UndoText extends UndoObject<UndoObjectData.TextData> {

    public UndoText(int undoType, int objectId) {
        mUndoObjectType = undoType;
        mObjectData = new UndoObjectData.TextData(objectId);
    }

    public void setTextData(int tempPosition, CharSequence recordCharSequence) {
        mObjectData.textPosition = tempPosition;
        mObjectData.recordCharSequence = recordCharSequence;
    }

    public void setIsFixedFirstLineWidth(boolean isFixedFirstLineWidth) {
        mObjectData.isFixedFirstLineWidth = isFixedFirstLineWidth;
    }

}
