/*
 * Holds a start and end offset into an editor's text, taken in order from the editor's live
 * selection or given directly; the fields stay public and mutable.
 */
package com.galdador.android.acernote.richtext;

/**
 * A range of the editor text. start is never after end; the effects move start themselves.
 */
public class Selection {
    public int start;
    public int end;

    /**
     * The editor's current selection, ordered, so a backward drag still gives start before end.
     */
    public Selection(RichEditText editor) {
        int selStart = editor.getSelectionStart();
        int selEnd = editor.getSelectionEnd();
        start = Math.min(selStart, selEnd);
        end = Math.max(selStart, selEnd);
    }

    /**
     * Takes the values as given, without swapping them.
     */
    public Selection(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
