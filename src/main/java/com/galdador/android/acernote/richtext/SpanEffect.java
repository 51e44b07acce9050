/*
 * Base for one kind of formatting on a RichEditText. Subclasses read the value in a selection,
 * write a value over a range, clear all their spans and compare two texts' spans. applyToSelection
 * adds cursor tracking, so a collapsed cursor can apply over the text typed since the previous
 * call.
 */
package com.galdador.android.acernote.richtext;

import android.text.Spannable;

import java.util.Comparator;

public abstract class SpanEffect<T> {
    
    /**
     * End of the range last applied, or -1 after an empty editor.
     */
    protected int mCursorLoc = -1;

    public void resetCursorLoc(int cursorLoc) {
        mCursorLoc = cursorLoc ;
    }
    
    public void applyToSelection(final RichEditText editor, T value) {
        Selection selection = new Selection(editor);
        if(editor.length() == 0){
            clearAllSpans(editor.getText());
            mCursorLoc = -1;
        }else{
            if( selection.end > selection.start ){
                applyToSpannable(editor.getText(), selection, value);
            }else{
                // A collapsed cursor past mCursorLoc is stretched back to it. Example: mCursorLoc
                // 5 and cursor 8 apply over [5,8). A cursor at or before mCursorLoc stays
                // collapsed.
                if( selection.start > 0 && selection.start >= mCursorLoc + 1){
                    if( mCursorLoc == -1){
                        mCursorLoc = 0;
                    }
                    selection.start = mCursorLoc;
                }
                applyToSpannable(editor.getText(), selection, value);
            }
            // Set after either branch, so the next call starts from here.
            mCursorLoc = selection.end;
        }
    }
    public void applyToSelection(final Spannable text, final Selection selection, T value){
        applyToSpannable(text, selection, value);
    }
    public void copyToSelection(final RichEditText editor, final Selection selection, final Object span){
        copyToSpannable(editor.getText(), selection, span);
    }
    class BySpanStartComparator implements Comparator<Object> {
        private Spannable mSpannable;

        public BySpanStartComparator(Spannable spannable){
            this.mSpannable = spannable;
        }

        /**
         * Orders spans by their start in this spannable, returning only the sign of the
         * difference.
         */
        public int compare(Object object1, Object object2) {
            int spanStart1 = mSpannable.getSpanStart(object1);
            int spanStart2 = mSpannable.getSpanStart(object2);
            int ret = spanStart1 - spanStart2;
            return (ret > 0) ? 1 : ((ret < 0) ? -1 : 0);
        }
    }
    public abstract boolean existsInSelection(RichEditText editor, Selection selection);
    public abstract T valueInSelection(RichEditText editor, Selection selection);
    protected abstract void applyToSpannable(final Spannable text, final Selection selection, T value);
    protected abstract void clearAllSpans(Spannable text);
    public abstract boolean isSpanChanged(Spannable sText, Spannable dText);
    public abstract Class<?> getSpanClass();
    protected abstract void copyToSpannable(Spannable text, Selection selection, Object span);
   
}
