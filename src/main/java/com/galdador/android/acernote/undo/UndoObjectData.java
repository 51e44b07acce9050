/*
 * Holds the type codes that undo records carry and the payload classes they fill. Each payload is
 * a plain holder with public fields; the id is set in the constructor where one exists, and the
 * rest are filled by the owning Undo record's constructor or setters, so unset fields keep Java
 * defaults of null, 0 or false.
 */
package com.galdador.android.acernote.undo;

import android.graphics.Rect;

import com.galdador.android.acernote.book.NoteObject;
import com.galdador.android.acernote.richtext.SpanEffect;

import java.util.List;

public class UndoObjectData {
    
    /**
     * The codes are not contiguous: no constant uses 6.
     */
    public static final int UNDO_TYPE_SHAPE_ADD          = 1;
    public static final int UNDO_TYPE_LASSO_MOVE         = 2;
    public static final int UNDO_TYPE_NOTEOBJECT_ADD     = 3;
    public static final int UNDO_TYPE_NOTEOBJECT_DELETE  = 4;
    public static final int UNDO_TYPE_NOTEOBJECT_LAYOUT  = 5;
    public static final int UNDO_TYPE_NOTEOBJECT_ORDER   = 7;
    public static final int UNDO_TYPE_NOTEOBJECT_URL     = 8;
    public static final int UNDO_TYPE_NOTEOBJECT_CROP    = 9;
    public static final int UNDO_TYPE_ERASE              = 10;
    public static final int UNDO_TYPE_ERASE_ALL          = 11;
    public static final int UNDO_TYPE_TEXT_ADD           = 12;
    public static final int UNDO_TYPE_TEXT_DELETE        = 13;
    public static final int UNDO_TYPE_TEXT_REPLACE       = 14;
    public static final int UNDO_TYPE_TEXT_SPAN_CHANGE   = 15;
    public static final int UNDO_TYPE_SHAPE_DELETE       = 16;
    public static final int UNDO_TYPE_LASSO_PASTE        = 17;
    public static final int UNDO_TYPE_LASSO_CLIP_MOVE    = 18;
    
    /**
     * Payload of UndoNoteObject; objectOrderId receives the id it is given, alongside the note
     * object itself.
     */
    public static class NoteObjectUndoData {
        public int objectOrderId;
        public NoteObject noteObject;
        
        public NoteObjectUndoData(int objectOrderId, NoteObject noteObject) {
            this.objectOrderId = objectOrderId;
            this.noteObject = noteObject;
        }
    }
    
    /**
     * Same id plus the note object as it was before and after the change, set by
     * UndoNoteObjectChange.
     */
    public static class NoteObjectChangeData {
        public int objectOrderId;
        public NoteObject beforeNoteObject;
        public NoteObject afterNoteObject;
        
        public NoteObjectChangeData(int objectOrderId, NoteObject beforeNoteObject, NoteObject afterNoteObject) {
            this.objectOrderId = objectOrderId;
            this.beforeNoteObject = beforeNoteObject;
            this.afterNoteObject = afterNoteObject;
        }
    }
    
    /**
     * beforeRect and afterRect stay null until UndoNoteObjectLayout's setters run; hasFixedLayout
     * is only set by the six-argument setBeforeLayout.
     */
    public static class NoteObjectLayoutData {
        public int objectId;
        public Rect beforeRect;
        public float beforeRotation;
        public Rect afterRect;
        public float afterRotation;
        public boolean hasFixedLayout;
        
        public NoteObjectLayoutData(int objectId) {
            this.objectId = objectId;
        }
    }
    
    public static class NoteObjectOrderData {
        public int objectId;
        public int beforeOrder;
        public int afterOrder;
        
        public NoteObjectOrderData(int objectId) {
            this.objectId = objectId;
        }
    }
    
    public static class NoteObjectUrlData {
        public int objectId;
        public String beforeUrl;
        public String afterUrl;
        
        public NoteObjectUrlData(int objectId) {
            this.objectId = objectId;
        }
    }
    
    /**
     * Has no constructor; UndoLassoMove sets both ids right after creating it.
     */
    public static class LassoMoveData {
        public long srcShapeId;
        public long dstShapeId;
    }
    
    /**
     * Both lists stay null until UndoEraseAll's setters assign them, and they are held by
     * reference.
     */
    public static class EraseAllData {
        public long fullPageEraseShapeId;
        public List<Long> eraseShapeIds;
        public List<NoteObject> eraseNoteObjects;
    }
    
    /**
     * Filled by UndoText: a position in the text and the recorded characters, plus a flag about
     * first-line width.
     */
    public static class TextData {
        public int objectId;
        public int textPosition;
        public CharSequence recordCharSequence;
        public boolean isFixedFirstLineWidth;

        public TextData(int objectId) {
            this.objectId = objectId;
        }
    }
    
    /**
     * Filled by UndoTextChange with the text before and after a replacement at textPosition.
     */
    public static class TextChangeData {
        public int objectId;
        public int textPosition;
        public CharSequence beforeCharSequence; //The sequence before replacing.
        public CharSequence afterCharSequence; //The sequence after replacing.
        public boolean isFixedFirstLineWidth;
        
        public TextChangeData(int objectId) {
            this.objectId = objectId;
        }
        
    }
    
    /**
     * Like TextChangeData but also holds the SpanEffect applied, filled by UndoSpanChange.
     */
    public static class SpanChangeData {
        public int objectId;
        public int textPosition;
        public CharSequence beforeCharSequence; //The sequence before replacing.
        public CharSequence afterCharSequence; //The sequence after replacing.
        public SpanEffect<?> spanEffect;
        public boolean isFixedFirstLineWidth;
        
        public SpanChangeData(int objectId) {
            this.objectId = objectId;
        }
    }
    
}
