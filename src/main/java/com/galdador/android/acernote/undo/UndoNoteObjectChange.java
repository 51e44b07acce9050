/*
 * Undo record pairing a note object's state before and after a change, with its id stored as
 * objectOrderId, under a caller-supplied type code.
 */
package com.galdador.android.acernote.undo;

import com.galdador.android.acernote.book.NoteObject;

public class UndoNoteObjectChange extends UndoObject<UndoObjectData.NoteObjectChangeData> {
    
    public UndoNoteObjectChange(int undoObjectType, int noteObjectId, NoteObject beforeNoteObject, NoteObject afterNoteObject) {
        this.mUndoObjectType = undoObjectType;
        this.mObjectData = new UndoObjectData.NoteObjectChangeData(noteObjectId, beforeNoteObject, afterNoteObject);
    }
    
}
