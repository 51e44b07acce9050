/*
 * Undo record of a span change on a text object: the constructor fixes the object id and
 * setSpanChangeData stores the position, the text before and after, and the span effect.
 */
package com.galdador.android.acernote.undo;

import com.galdador.android.acernote.richtext.SpanEffect;

public class UndoSpanChange extends UndoObject<UndoObjectData.SpanChangeData> {
    
    public UndoSpanChange(int undoObjectType, int objectId) {
        this.mUndoObjectType = undoObjectType;
        this.mObjectData = new UndoObjectData.SpanChangeData(objectId);
    }
    
    public void setSpanChangeData(int tempPosition, CharSequence beforeCharSequence, CharSequence afterCharSequence, SpanEffect<?> spanEffect) {
        this.mObjectData.textPosition = tempPosition;
        this.mObjectData.beforeCharSequence = beforeCharSequence;
        this.mObjectData.afterCharSequence = afterCharSequence;
        this.mObjectData.spanEffect = spanEffect;
    }
    
}
