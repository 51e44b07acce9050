/*
 * Applies a font family name over a selection. Existing spans are found as TypefaceSpan. New ones
 * are written as CustomTypefaceSpan, built from the family and the path FontManager.getFontFile
 * returns for it. Applying a family cuts other families out of the selection and keeps them
 * outside it. Spans of the same family that touch or overlap the selection, compared
 * case-insensitively, become one span. No family value only removes: any non-null family adds a
 * span.
 */
package com.galdador.android.acernote.richtext;

import android.text.Spannable;
import android.text.style.TypefaceSpan;

import com.galdador.android.acernote.FontManager;

import java.util.Arrays;

public class TypeFaceSpanEffect extends SpanEffect<String> {
    
    @Override
    public boolean existsInSelection(RichEditText editor, Selection selection) {
        return valueInSelection(editor, selection) != null;
    }

    // returns the family of the first typeface span touching the selection, or null if there is none
    @Override
    public String valueInSelection(RichEditText editor, Selection selection) {
        final Spannable text = editor.getText();
        TypefaceSpan[] spans = getTypefaceSpans(text, selection);
        if(spans.length > 0){
            // A single nearby span is returned even if it only touches the selection.
            if(spans.length == 1){
                return spans[0].getFamily();
            }
            // A cursor takes the earliest-starting nearby span. With serif on [0,3) and another
            // family on [3,6), a cursor at 3 reports serif.
            if(selection.start == selection.end){
                return spans[0].getFamily();
            }
            // Otherwise the first span in start order that overlaps the selection is used.
            for(TypefaceSpan span : spans){
                if( (selection.start < text.getSpanEnd(span) && selection.end > text.getSpanStart(span)) ){
                    return span.getFamily();
                }
            }
        }
        return null;
    }

    @Override
    protected void applyToSpannable(final Spannable text, final Selection selection, final String value) {
        if (value == null) {
            return;
        }
        if( selection.start != selection.end){
            int prologueStart = Math.min(Integer.MAX_VALUE,selection.start);
            int epilogueEnd   = Math.max(-1,selection.end);
            
            TypefaceSpan[] spans = getTypefaceSpans(text, selection);
            if (spans.length > 0) {
                // remove overlapped spans and combine the space
                for(TypefaceSpan span : spans){
                    String family = span.getFamily();
                    int spanStart = text.getSpanStart(span);
                    int spanEnd = text.getSpanEnd(span);
                    text.removeSpan(span);
                    // Families are compared ignoring case, so "Serif" and "serif" count as one
                    // family and merge below.
                    if( !family.equalsIgnoreCase(value)){
                        //----------------------------------
                        //| SpanStart |  Selection | SpanEnd |
                        //----------------------------------
                        //=>
                        //----------------------------------
                        //| SpanStart | spanStart, selection->SelStart
                        //----------------------------------
                        if( spanStart < selection.start){
                            // Each piece put back gets its own font path lookup for the family it
                            // kept.
                            String fontPath = FontManager.getFontFile(family);
                            text.setSpan(new CustomTypefaceSpan(family, fontPath), spanStart, selection.start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        //----------------------------------
                        //| SpanStart |  Selection | SpanEnd |
                        //----------------------------------
                        //=>
                        //----------------------------------
                        //|          ->selSpanEnd | SpanEnd |
                        //----------------------------------
                        if( spanEnd > selection.end){
                            String fontPath = FontManager.getFontFile(family);
                            text.setSpan(new CustomTypefaceSpan(family, fontPath), selection.end, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        prologueStart = Math.min(prologueStart,selection.start);
                        epilogueEnd = Math.max(epilogueEnd,selection.end);
                     }else{
                         prologueStart = Math.min(prologueStart,spanStart);
                         epilogueEnd = Math.max(epilogueEnd,spanEnd);
                     } 
                }
            }
            // The range is never empty here, because the selection is not, so a span for value is
            // always added.
            if( epilogueEnd > prologueStart){
                String fontPath = FontManager.getFontFile(value);
                text.setSpan(new CustomTypefaceSpan(value, fontPath), prologueStart, epilogueEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private TypefaceSpan[] getTypefaceSpans(Spannable text, final Selection selection) {
        TypefaceSpan[] spans = text.getSpans(selection.start > 0 ? selection.start - 1 : selection.start,
                selection.end < text.length() ? selection.end + 1 : selection.end, TypefaceSpan.class);
        Arrays.sort(spans, new BySpanStartComparator(text));
        return spans;
    }

    @Override
    protected void clearAllSpans(Spannable text) {
        TypefaceSpan[] spans = text.getSpans(0, text.length(), TypefaceSpan.class);
        for(TypefaceSpan span : spans){
            text.removeSpan(span);
        }
    }

    /**
     * Reports a change unless lengths, span counts and each pair's start, end and family (ignoring
     * case), in start order, all match.
     */
    @Override
    public boolean isSpanChanged(Spannable sText, Spannable dText) {
        if(sText.length() == dText.length()){
            TypefaceSpan[] sSpans = sText.getSpans(0, sText.length(), TypefaceSpan.class);
            TypefaceSpan[] dSpans = dText.getSpans(0, dText.length(), TypefaceSpan.class);
            if(sSpans.length == dSpans.length){
                Arrays.sort(sSpans, new BySpanStartComparator(sText));
                Arrays.sort(dSpans, new BySpanStartComparator(dText));
                int len = sSpans.length;
                for(int i=0;i<len;i++){
                    if( (sText.getSpanStart(sSpans[i]) == dText.getSpanStart(dSpans[i])) &&
                        (sText.getSpanEnd(sSpans[i]) == dText.getSpanEnd(dSpans[i])) &&
                         sSpans[i].getFamily().equalsIgnoreCase(dSpans[i].getFamily())){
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
        // Names the class this effect writes, not TypefaceSpan, which the reads query.
        return CustomTypefaceSpan.class;
    }

    @Override
    protected void copyToSpannable(Spannable text, Selection selection, Object value) {
        // A non-null source must be a TypefaceSpan or the cast fails. Null changes nothing, so the
        // destination keeps its fonts.
        if(value != null){
            applyToSpannable(text, selection, ((TypefaceSpan)value).getFamily());   
        }
    }
}
