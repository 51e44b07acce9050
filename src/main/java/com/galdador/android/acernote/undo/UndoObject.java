/*
 * Base for undo records: a type code, 0 until a subclass sets it, plus a payload of type T.
 */
package com.galdador.android.acernote.undo;

public abstract class UndoObject<T> {
    
    protected int mUndoObjectType = 0;
    protected T mObjectData;

    public int getUndoObjectType() {
        return mUndoObjectType;
    }
    
    public T getObjectData() {
        return mObjectData;
    }
    
}
