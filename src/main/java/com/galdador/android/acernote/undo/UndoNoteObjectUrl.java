/*
 * Undo record of a note object's URL before and after a change; unlike the other records its type
 * is always UNDO_TYPE_NOTEOBJECT_URL. Both URLs stay null until set.
 */
package com.galdador.android.acernote.undo;

public class UndoNoteObjectUrl extends UndoObject<UndoObjectData.NoteObjectUrlData> {
    
    public UndoNoteObjectUrl(int objectId) {
        this.mUndoObjectType = UndoObjectData.UNDO_TYPE_NOTEOBJECT_URL;
        this.mObjectData = new UndoObjectData.NoteObjectUrlData(objectId);
    }
    
    public void setBeforeUrl(String beforeUrl) {
        this.mObjectData.beforeUrl = beforeUrl;
    }
    
    public void setAfterUrl(String afterUrl) {
        this.mObjectData.afterUrl = afterUrl;
    }
    
}
