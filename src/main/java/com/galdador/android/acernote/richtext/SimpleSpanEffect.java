/*
 * Turns one span class on or off over a selection, for spans that carry no value of their own. A
 * span counts as present if it overlaps the selection. Turning the effect on merges every nearby
 * span of the class with the selection into one span. Turning it off cuts the selection out of
 * those spans and keeps the parts outside. New spans are created by reflection from the class
 * passed to the constructor.
 */
package com.galdador.android.acernote.richtext;

import android.text.Spannable;

import com.galdador.android.acernote.NoteLog;

import java.util.Arrays;

public class SimpleSpanEffect<T> extends SpanEffect<Boolean> {

    /**
     * Used both to query spans and to create them. newInstance needs an accessible no-argument
     * constructor; on failure the error is logged and that span is not added.
     */
    private Class<T> mSpanObject;
    
    public SimpleSpanEffect(Class<T> c) {
        mSpanObject = c;
    }

    @Override
    public boolean existsInSelection(RichEditText editor, Selection selection) {
        boolean ret = false;
        final Spannable text = editor.getText();
        T[] spans = text.getSpans(selection.start, selection.end, mSpanObject);
        for (T span : spans) {
            // A span counts if it overlaps the selection by at least one character. For a
            // collapsed selection, any span getSpans returns at that point counts.
            if ((selection.start < text.getSpanEnd(span) && selection.end > text.getSpanStart(span)) || (selection.end <= selection.start) ) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    @Override
    public Boolean valueInSelection(RichEditText editor, Selection selection) {
        return Boolean.valueOf(existsInSelection(editor, selection));
    }

    @Override
    protected void applyToSpannable(final Spannable text, final Selection selection, final Boolean value) {
        if (value == null) {
            return;
        }
        // A collapsed selection changes nothing here.
        if( selection.start != selection.end){
            int prologueStart = Math.min(Integer.MAX_VALUE,selection.start);
            int epilogueEnd   = Math.max(-1,selection.end);
            
            // The query reaches one character past each edge, so spans that only touch the
            // selection are found. When turning on they join it: a span [0,3) and selection [3,5)
            // become [0,5).
            T[] spans = getSpans(text, selection);
            if (spans.length > 0) {
                // remove overlapped spans and combine the space
                for(T span : spans){
                    int spanStart = text.getSpanStart(span);
                    int spanEnd = text.getSpanEnd(span);
                    text.removeSpan(span);
                    if( !value.booleanValue() ){
                        //----------------------------------
                        //| SpanStart |  Selection | SpanEnd |
                        //----------------------------------
                        //=>
                        //----------------------------------
                        //| SpanStart | spanStart, selection->SelStart
                        //----------------------------------
                        if( spanStart < selection.start){
                            try {
                                // For a span [2,8) with [4,6) turned off, this piece is [2,4) and
                                // the one below is [6,8). The min and max keep a span that only
                                // touches the selection, such as [0,3) against [3,5), unchanged.
                                text.setSpan(mSpanObject.newInstance(), spanStart, Math.min(spanEnd, selection.start), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } catch (IllegalAccessException e) {
                                NoteLog.error("Exception instantiating " + mSpanObject.toString() + ":" + e);
                            } catch (InstantiationException e) {
                                NoteLog.error("Exception instantiating " + mSpanObject.toString() + ":" + e);
                            }
                        }
                        //----------------------------------
                        //| SpanStart |  Selection | SpanEnd |
                        //----------------------------------
                        //=>
                        //----------------------------------
                        //|          ->selSpanEnd | SpanEnd |
                        //----------------------------------
                        if( spanEnd > selection.end){
                            try {
                                text.setSpan(mSpanObject.newInstance(), Math.max(spanStart, selection.end), spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } catch (IllegalAccessException e) {
                                NoteLog.error("Exception instantiating " + mSpanObject.toString() + ":" + e);
                            } catch (InstantiationException e) {
                                NoteLog.error("Exception instantiating " + mSpanObject.toString() + ":" + e);
                            }
                        }
                        prologueStart = Math.min(prologueStart,selection.start);
                        epilogueEnd = Math.max(epilogueEnd,selection.end);
                     }else{
                         // When turning on, each removed span's whole range joins the new span.
                         prologueStart = Math.min(prologueStart,spanStart);
                         epilogueEnd = Math.max(epilogueEnd,spanEnd);
                     } 
                }
            }
            // Turning off adds nothing here; the pieces put back above are what remain.
            if( value.booleanValue() && epilogueEnd > prologueStart){
                try {
                    text.setSpan(mSpanObject.newInstance(), prologueStart, epilogueEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (IllegalAccessException e) {
                    NoteLog.error("Exception instantiating " + mSpanObject.toString() + ":" + e);
                } catch (InstantiationException e) {
                    NoteLog.error("Exception instantiating " + mSpanObject.toString() + ":" + e);
                }
            }
        }
        
    }

    private T[] getSpans(Spannable text, final Selection selection) {
        T[] spans = text.getSpans(selection.start > 0 ? selection.start - 1 : selection.start,
                selection.end < text.length() ? selection.end + 1 : selection.end, mSpanObject);
        Arrays.sort(spans, new BySpanStartComparator(text));
        return spans;
    }

    @Override
    protected void clearAllSpans(Spannable text) {
        T[] spans = text.getSpans(0, text.length(), mSpanObject);
        for(T span : spans){
            text.removeSpan(span);
        }
    }

    /**
     * Spans of this class carry no value, so a change is reported unless lengths, span counts and
     * each pair's start and end, in start order, all match.
     */
    @Override
    public boolean isSpanChanged(Spannable sText, Spannable dText) {
        if(sText.length() == dText.length()){
            T[] sSpans = sText.getSpans(0, sText.length(), mSpanObject);
            T[] dSpans = dText.getSpans(0, dText.length(), mSpanObject);
            if(sSpans.length == dSpans.length){
                Arrays.sort(sSpans, new BySpanStartComparator(sText));
                Arrays.sort(dSpans, new BySpanStartComparator(dText));
                int len = sSpans.length;
                for(int i=0;i<len;i++){
                    if( (sText.getSpanStart(sSpans[i]) == dText.getSpanStart(dSpans[i])) &&
                        (sText.getSpanEnd(sSpans[i]) == dText.getSpanEnd(dSpans[i]))){
                        continue;
                    }else{
                        return true;
                    }
                }
                return false;
            }else{
                return true;
            }
        }else{
            return true;
        }        
    }

    @Override
    public Class<?> getSpanClass() {
        return mSpanObject;
    }

    @Override
    protected void copyToSpannable(Spannable text, Selection selection, Object value) {
        if(value != null){
            // Any non-null source span turns the effect on over the selection, whatever its
            // fields; null turns it off.
            applyToSpannable(text, selection, true);   
        }else{
            applyToSpannable(text, selection, false);
        }
    }

}
