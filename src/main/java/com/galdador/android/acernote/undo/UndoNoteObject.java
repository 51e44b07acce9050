/*
 * Undo record holding a note object and its id, which is stored as objectOrderId, under a
 * caller-supplied type code.
 */
package com.galdador.android.acernote.undo;

import com.galdador.android.acernote.book.NoteObject;

public class UndoNoteObject extends UndoObject<UndoObjectData.NoteObjectUndoData> {
    
    public UndoNoteObject(int undoObjectType, int noteObjectId, NoteObject noteObject) {
        this.mUndoObjectType = undoObjectType;
        this.mObjectData = new UndoObjectData.NoteObjectUndoData(noteObjectId, noteObject);
    }
    
}
