package com.galdador.android.acernote.undo;

import com.galdador.android.acernote.NoteLog;

import java.util.ArrayList;

/**
 * Linear undo history. Entries 0..undoIndex are applied and can be undone, while entries
 * undoIndex+1..size-1 have been undone and can be redone. redoIndex always equals undoIndex + 1.
 */
public class UndoRedoManager {

    private static final int UNDO_INDEX_DEFAULT_VALUE = -1;
    private static final int REDO_INDEX_DEFAULT_VALUE = 0;
    /**
     * Default history cap. Adding past it drops the oldest entry.
     */
    private static final int MAX_UNDO_COUNT = 15;
    private boolean mPageUpdated = false;
    private OnEntryRemoveListener mListener;
    
    // objectMemoryList:[pos1,pos2,...] the saved states, oldest first.
    private ArrayList<Object> objectMemoryList = new ArrayList<Object>();
    
    /**
     * undoIndex:
     * 1:position of the highest saved state
     * 2:-1: value when there is no saved state in the objectMemoryList, so when reset undoIndex should be -1.
     * 3:id>=0: when there is something saved in the objectMemoryList, undoIndex points to the index of it.
     */
    private int undoIndex = UNDO_INDEX_DEFAULT_VALUE;
    
    /**
     * redoIndex:
     * 1:the number of states which have not been undone, i.e. the position of the lowest undone state.
     * 2:equals objectMemoryList.size() when nothing has been undone.
     * 3:otherwise it points to the latest undone state (the position right behind the undoIndex).
     */
    private int redoIndex = REDO_INDEX_DEFAULT_VALUE;
    
    private int maxUndo = MAX_UNDO_COUNT;

    /**
     * The function to undo the operation.
     * @see If(undoIndex > -1), which indicates there are undoable items in the list, then return the undoable item.
     * @return The object to undo, null or object.
     */
    public Object undo() {
        NoteLog.info("undo()");
        Object tmpObject = null;
        // Example: three entries with undoIndex 2 and redoIndex 3. undo returns entry 2 and leaves
        // the indices at 1 and 2.
        if (undoIndex > UNDO_INDEX_DEFAULT_VALUE) {
            tmpObject = objectMemoryList.get(undoIndex);
            undoIndex--;
            redoIndex--;
        }
        return tmpObject;
    }

    /**
     * The function to redo the operation.
     * @see If redoIndex != objectMemoryList.size(), that indicates there are operations been undone. And we need
     * to get the last-undone state of the list. 
     * @return The object to redo the operation, null or object.
     */
    public Object redo() {
        NoteLog.info("redo()");
        Object tmpObject = null;
        if (redoIndex < objectMemoryList.size()) {
            // undoIndex + 1 equals redoIndex here, so this is the most recently undone entry.
            tmpObject = objectMemoryList.get(undoIndex + 1);
            redoIndex++;
            undoIndex++;
        }
        return tmpObject;
    }

    /**
     * Add one new save state/object. Every undone state is dropped first, then the
     * undoIndex and redoIndex are updated.
     * @param tmpObject The new save state/object.
     */
    public void addObject(Object tmpObject) {
        // A new action after undoing discards every undone entry, so redo is no longer possible
        // past this point.
        if (undoIndex != objectMemoryList.size() - 1) {
            clearUndoFrom(undoIndex + 1);
        }
        undoIndex++;
        redoIndex++;
        // Once the undone tail has been cleared, undoIndex equals size, so this add appends at the
        // end.
        objectMemoryList.add(undoIndex, tmpObject);
        
        // Drop the oldest entry when the number of entries exceeds the MAX.
        if (objectMemoryList.size() > getMaxUndo()){
            // Only one entry is dropped per call, so a lower setMaxUndo takes effect gradually.
            // With a cap of 15, the 16th add removes entry 0 and shifts both indices down by 1.
            clearUndoTo(1);
            // Stays true after trimming, so isPageUpdated still reports a change even if every
            // remaining entry is undone.
            mPageUpdated = true;
            NoteLog.info(" clearUndo ");
        }
    }
    
    /**
     * Clear Undo events from the beginning.
     * 
     * @param number
     *            The oldest <code>number</code> of Undo events will be removed.
     */
    public void clearUndoTo(int number) {
        NoteLog.info("clearUndo() , number is " + number);
        // The listener must be set, and every entry must be an UndoObject, or this loop throws.
        // number must not exceed the list size.
        for (int i = 0; i < number; i++) {
            @SuppressWarnings("unchecked")
            UndoObject<?> delObj = (UndoObject<Object>) objectMemoryList.get(0);
            objectMemoryList.remove(0);
            mListener.onEntryRemove(delObj);
        }
        // Removing from the front shifts every remaining position down by number.
        undoIndex -= number;
        redoIndex -= number;
    }

    /**
     * Clear Undo events from the index.
     * 
     * @param number
     *            The Undo event at index <code>number</code> will be the
     *            first of the Undo events which will be removed.
     */
    public void clearUndoFrom(int number) {
        // The indices are not changed here. addObject only calls this with undoIndex + 1, which
        // keeps them valid.
        int size = objectMemoryList.size();
        if (number < size) {
            ArrayList<Object> delObjectList = new ArrayList<Object>();
            for (int i = size; i > number; i--) {
                // Inserting at 0 while walking backwards keeps the removed entries in their
                // original order, so the listener sees the oldest first.
                delObjectList.add(0, objectMemoryList.get(i - 1));
                objectMemoryList.remove(i - 1);
            }

            for (int i = 0, c = delObjectList.size(); i < c; i++) {
                @SuppressWarnings("unchecked")
                UndoObject<Object> delObj = (UndoObject<Object>) delObjectList.get(i);
                mListener.onEntryRemove(delObj);
            }

            delObjectList.clear();
        }
    }

    public void reset() {
        // Entries are dropped without calling the listener.
        objectMemoryList.clear();
        undoIndex = UNDO_INDEX_DEFAULT_VALUE;
        redoIndex = REDO_INDEX_DEFAULT_VALUE;
        mPageUpdated = false;
    }

    public String getLastObject() {
        // Returns the newest entry even if it has been undone, or an empty string when the list is
        // empty.
        return (objectMemoryList.size() == 0) ? "" : objectMemoryList.get(objectMemoryList.size() - 1).toString();
    }

    /**
     * To check if the page has been updated.
     * @see Returns true if old entries were dropped from the list or there are undoable items in the list.
     * 
     * @return boolean.
     */
    public boolean isPageUpdated() {
        // True if old entries were trimmed or at least one entry can be undone.
        return (mPageUpdated || isUndoable());
    }
    
    /**
     * To check if current page state is "undoable".
     * @see The undoIndex not being -1 indicates this state is undoable.
     * @return boolean
     */
    public boolean isUndoable() {
        return (getUndoIndex() != UNDO_INDEX_DEFAULT_VALUE);
    }

    /**
     * To check if current page state is "redoable".
     * @see Opposite of isFirstUndo(): if something has been undone, it's redoable. 
     * @return boolean
     */
    public boolean isRedoable() {
        // Redoable whenever redoIndex is less than the list size.
        return !isFirstUndo();
    }
    
    public int getUndoIndex() {
        return undoIndex;
    }

    public int getRedoIndex() {
        return redoIndex;
    }
    
    public int getMaxUndo() {
        return maxUndo;
    }

    public void setMaxUndo(int count) {
        // Affects only later adds. Existing entries above the new cap are not removed at once.
        maxUndo = count;
    }
    
    /**
     * @see 1)redoIndex being the size of the list indicates nothing has been undone.
     * 2)When there is something being undone, redoIndex points to the latest undone state.
     * @return boolean
     */
    public boolean isFirstUndo() {
        // When redoIndex != objectMemoryList.size(), that indicates
        // there are operations been undone.
        return (objectMemoryList.size() == getRedoIndex()); 
    }
    
    public void setOnEntryRemoveListener(OnEntryRemoveListener listener) {
        this.mListener = listener;
    }
    
    /**
     * Called for each entry that leaves the list through trimming or tail clearing.
     */
    public interface OnEntryRemoveListener {
        public <T> void onEntryRemove(UndoObject<T> undo);
    }

}
