/*
 * Undo record for erasing a whole page: setters fill its EraseAllData with the full-page erase
 * shape id and the erased shapes and note objects.
 */
package com.galdador.android.acernote.undo;

import com.galdador.android.acernote.book.NoteObject;

import java.util.List;

public class UndoEraseAll extends UndoObject<UndoObjectData.EraseAllData> {
    
    public UndoEraseAll(int undoObjectType) {
        this.mUndoObjectType = undoObjectType;
        this.mObjectData = new UndoObjectData.EraseAllData();
    }
    
    public void setFullPageEraseShapeId(Long fullPageEraseShapeId) {
        // The Long is unboxed into a long field, so passing null throws NullPointerException.
        this.mObjectData.fullPageEraseShapeId = fullPageEraseShapeId;
    }
    
    public void setEraseShapeIds(List<Long> eraseShapeIds) {
        this.mObjectData.eraseShapeIds = eraseShapeIds;
    }
    
    public void setEraseNoteObjects(List<NoteObject> noteObjects) {
        this.mObjectData.eraseNoteObjects = noteObjects;
    }
    
}
