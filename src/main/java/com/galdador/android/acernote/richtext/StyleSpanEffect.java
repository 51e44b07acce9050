/*
 * Applies a Typeface style constant, such as bold or italic, as StyleSpan spans over a selection.
 * Applying a style replaces every other style inside the selection and keeps them outside it.
 * Spans of the same style that touch or overlap the selection are joined into one span.
 * Typeface.NORMAL, which is 0, only removes. valueInSelection returns the style of the first span
 * in start order that overlaps the selection, or 0 if none does.
 */
package com.galdador.android.acernote.richtext;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.StyleSpan;

import java.util.Arrays;

public class StyleSpanEffect extends SpanEffect<Integer> {

    @Override
    public boolean existsInSelection(RichEditText editor, Selection selection) {
        return valueInSelection(editor, selection) != 0 ? true : false;
    }

    @Override
    public Integer valueInSelection(RichEditText editor, Selection selection) {
        final Spannable text = editor.getText();
        StyleSpan[] spans = getStyleSpans(text, selection);
        for(StyleSpan span : spans){
            // For a collapsed selection no overlap test is made, so the first span the query
            // finds, which reaches one character past each side, is reported.
            if( (selection.start < text.getSpanEnd(span) && selection.end > text.getSpanStart(span)) || (selection.end <= selection.start) ){
                return span.getStyle();
            }
        }
        return 0;
    }

    @Override
    protected void applyToSpannable(final Spannable text, final Selection selection, final Integer value) {
        if (value == null) {
            return;
        }
        // Only a non-empty selection is changed.
        if( selection.start != selection.end){
            int prologueStart = Math.min(Integer.MAX_VALUE,selection.start);
            int epilogueEnd   = Math.max(-1,selection.end);
            
            StyleSpan[] spans = getStyleSpans(text, selection);
            if (spans.length > 0) {
                // remove overlapped spans and combine the space
                for(StyleSpan span : spans){
                    int style = span.getStyle();
                    int spanStart = text.getSpanStart(span);
                    int spanEnd = text.getSpanEnd(span);
                    text.removeSpan(span);
                    // Example: bold over [0,10) with italic applied to [4,6) gives bold [0,4),
                    // italic [4,6) and bold [6,10). The selection gets italic alone, not both
                    // styles.
                    if( style != value ){
                        //----------------------------------
                        //| SpanStart |  Selection | SpanEnd |
                        //----------------------------------
                        //=>
                        //----------------------------------
                        //| SpanStart | spanStart, selection->SelStart
                        //----------------------------------
                        if( spanStart < selection.start){
                            text.setSpan(new StyleSpan(style), spanStart, selection.start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        //----------------------------------
                        //| SpanStart |  Selection | SpanEnd |
                        //----------------------------------
                        //=>
                        //----------------------------------
                        //|          ->selSpanEnd | SpanEnd |
                        //----------------------------------
                        if( spanEnd > selection.end){
                            text.setSpan(new StyleSpan(style), selection.end, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        prologueStart = Math.min(prologueStart,selection.start);
                        epilogueEnd = Math.max(epilogueEnd,selection.end);
                    }else{
                         prologueStart = Math.min(prologueStart,spanStart);
                         epilogueEnd = Math.max(epilogueEnd,spanEnd);
                    } 
                }
            }
            // NORMAL adds no span, so only the pieces put back above remain.
            if( value != Typeface.NORMAL && epilogueEnd > prologueStart){
                StyleSpan style = new StyleSpan(value);
                text.setSpan(style, prologueStart, epilogueEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        
    }

    private StyleSpan[] getStyleSpans(Spannable text, final Selection selection) {
        StyleSpan[] spans = text.getSpans(selection.start > 0 ? selection.start - 1 : selection.start,
                selection.end < text.length() ? selection.end + 1 : selection.end, StyleSpan.class);
        Arrays.sort(spans, new BySpanStartComparator(text));
        return spans;
    }

    @Override
    protected void clearAllSpans(Spannable text) {
        StyleSpan[] spans = text.getSpans(0, text.length(), StyleSpan.class);
        for(StyleSpan span : spans){
            text.removeSpan(span);
        }
    }

    /**
     * Reports a change unless lengths, span counts and each pair's start, end and style, in start
     * order, all match.
     */
    @Override
    public boolean isSpanChanged(Spannable sText, Spannable dText) {
        if(sText.length() == dText.length()){
            StyleSpan[] sSpans = sText.getSpans(0, sText.length(), StyleSpan.class);
            StyleSpan[] dSpans = dText.getSpans(0, dText.length(), StyleSpan.class);
            if(sSpans.length == dSpans.length){
                Arrays.sort(sSpans, new BySpanStartComparator(sText));
                Arrays.sort(dSpans, new BySpanStartComparator(dText));
                int len = sSpans.length;
                for(int i=0;i<len;i++){
                    if( (sText.getSpanStart(sSpans[i]) == dText.getSpanStart(dSpans[i])) &&
                        (sText.getSpanEnd(sSpans[i]) == dText.getSpanEnd(dSpans[i]))&&
                        (sSpans[i].getStyle() == dSpans[i].getStyle())){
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
        return StyleSpan.class;
    }

    @Override
    protected void copyToSpannable(Spannable text, Selection selection, Object value) {
        if(value != null){
            // A non-null source must be a StyleSpan or the cast fails. Null copies as NORMAL,
            // which strips every style from the selection.
            applyToSpannable(text, selection, ((StyleSpan)value).getStyle());   
        }else{
            applyToSpannable(text, selection, Typeface.NORMAL);
        }
    }
}
