/*
 * Reads and sets a paragraph indent, stored as LeadingMarginSpan.Standard spans that use the same
 * margin for the first line and the rest. applyToSpannable widens the selection to whole lines and
 * removes the margin spans it overlaps. It then adds one span with the new margin over the
 * combined range. updateSpan then cuts every margin span in the text into one span per line. A
 * margin of 0 means no indent, both when reading and when applying.
 */
package com.galdador.android.acernote.richtext;

import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;

import java.util.Arrays;

public class LeadingMarginSpanEffect extends SpanEffect<Integer> {
    @Override
    public boolean existsInSelection(RichEditText editor, Selection selection) {
        return valueInSelection(editor, selection) != 0 ? true : false;
    }

    @Override
    public Integer valueInSelection(RichEditText editor, Selection selection) {
        final Spannable text = editor.getText();
        LeadingMarginSpan.Standard[] spans = getLeadingMarginSpans(text, selection);
        // A cursor at text.length() fails the loop test below for a span ending there, so a lone
        // span that reaches the end of the text is reported directly.
        if (spans.length == 1 && text.length() == text.getSpanEnd(spans[0])) {
            return spans[0].getLeadingMargin(false);
        }
        // Spans are sorted by start, so the first one that ends after selection.start gives the
        // margin. Example: in "ab\ncd\nef" with only [0,3) indented, a cursor at 3 finds [0,3),
        // but 3 < 3 fails, so the result is 0 for the unindented second line.
        for(LeadingMarginSpan.Standard span : spans){
            if (selection.start < text.getSpanEnd(span)) {
                return span.getLeadingMargin(false);
            }
        }
        return 0;
    }

    @Override
    protected void applyToSpannable(final Spannable text, final Selection selection, final Integer value) {
        if (value == null) {
            return;
        }
        int prologueStart = getBreakStart(text, Math.min(Integer.MAX_VALUE,selection.start));
        // A selection whose last character is a newline already ends on a line boundary, so its
        // end is kept. Otherwise the end grows to just past the next newline, or to the end of the
        // text.
        final boolean endsAtBreak = selection.end > selection.start && text.charAt(selection.end-1) == '\n';
        int epilogueEnd   = endsAtBreak ? selection.end : getBreakEnd(text, Math.max(-1,selection.end));
        
        LeadingMarginSpan.Standard[] spans = getLeadingMarginSpans(text, selection);
        if (spans.length > 0) {
            // remove overlapped spans and combine the space
            for(LeadingMarginSpan.Standard span : spans){
                int spanStart = text.getSpanStart(span);
                int spanEnd = text.getSpanEnd(span);
                // A span that ends at selection.start with a newline belongs to the previous line
                // and is kept. A span starting at a selection end that follows a newline belongs to
                // the next line and is kept too. Every other nearby span is removed, and its range
                // is merged into the new span.
                if ((selection.start != spanEnd || text.charAt(spanEnd-1) != '\n')
                        && !(endsAtBreak && spanStart == selection.end)) {
                    text.removeSpan(span);
                    // Each removed span widens the range. With value 0 nothing is added back, so a
                    // span [0,6) cleared over [3,6) loses its indent on [0,3) too.
                    prologueStart = Math.min(prologueStart,spanStart);
                    epilogueEnd = Math.max(epilogueEnd,spanEnd);
                } 
            }
        }
        if( value > 0 && epilogueEnd > prologueStart){
            LeadingMarginSpan.Standard marginSpan = new LeadingMarginSpan.Standard(value.intValue(),value.intValue());
            text.setSpan(marginSpan, prologueStart, epilogueEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
       }
        // Runs after every apply, so the next call again finds one span per line.
        updateSpan(text);
    }

    private LeadingMarginSpan.Standard[] getLeadingMarginSpans(Spannable text, final Selection selection) {
        LeadingMarginSpan.Standard[] spans = text.getSpans(selection.start > 0 ? selection.start - 1 : selection.start,
                selection.end < text.length() ? selection.end + 1 : selection.end, LeadingMarginSpan.Standard.class);
        Arrays.sort(spans, new BySpanStartComparator(text));
        return spans;
    }
    /**
     * Returns the index just after the newline before selectStart, or 0 if there is none. When the
     * character at selectStart is itself a newline, the search starts one earlier, so a cursor
     * just before a line's newline stays on that line. Example: in "ab\ncd", 4 gives 3 and 2 gives
     * 0.
     */
    private int getBreakStart(Spannable text,int selectStart){
        int prologueStart;
        if( selectStart == 0){
            prologueStart = 0;
        }else{
            int checkPos = selectStart;
            if(selectStart >= text.length()){
                checkPos = text.length() -1;
            }
            prologueStart = TextUtils.lastIndexOf(text, '\n', text.charAt(checkPos) == '\n' ? selectStart -1 : selectStart);
            if(prologueStart < 0){
                prologueStart = 0;
            }else{
                prologueStart++;
            }
        }
        return prologueStart;
    }
    /**
     * Returns the index just past the first newline at or after selectEnd, so that line's newline
     * is included, or text.length() if no newline follows. Example: in "ab\ncd", 1 gives 3 and 4
     * gives 5.
     */
    private int getBreakEnd(Spannable text,int selectEnd){
        int epilogueEnd = TextUtils.indexOf(text, '\n', selectEnd);
        if( epilogueEnd < 0 ){
            epilogueEnd = text.length();
        }else{
            epilogueEnd++;
        }
        return epilogueEnd;
    }

    /**
     * Rebuilds every margin span as one span per line, taking them in start order. A span that
     * starts before the end of the previous span's last piece is cut to start there, so on overlap
     * the earlier span wins and a fully covered span is dropped. Example: [0,5) over "ab\ncd"
     * becomes [0,3) and [3,5).
     */
    private void updateSpan(final Spannable text) {
        LeadingMarginSpan.Standard[] spans = text.getSpans(0, text.length(), LeadingMarginSpan.Standard.class);
        Arrays.sort(spans, new BySpanStartComparator(text));
        int marginStart = -1;  // make sure first time can add LeadingMarginSpan
        for(LeadingMarginSpan.Standard span : spans){
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            int margin = span.getLeadingMargin(false);
            text.removeSpan(span);
            
            if(spanStart < marginStart){
                spanStart = marginStart;
            }
            
            // Each piece runs to just past the next newline in [start, spanEnd). With no newline,
            // end becomes spanEnd-1, and the increment below brings it back to spanEnd.
            for(int start=spanStart,end;start<spanEnd;start=end){
                end = TextUtils.indexOf(text, '\n', start, spanEnd); 
                if(end < 0){
                    end = spanEnd -1;
                }
                end++;
                marginStart = end;
                LeadingMarginSpan.Standard span1 = new LeadingMarginSpan.Standard(margin,margin);
                text.setSpan(span1, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    @Override
    protected void clearAllSpans(Spannable text) {
        LeadingMarginSpan.Standard[] spans = text.getSpans(0, text.length(), LeadingMarginSpan.Standard.class);
        for(LeadingMarginSpan.Standard span : spans){
            text.removeSpan(span);
        }
    }

    /**
     * Reports a change unless both texts have the same length and span count, and each pair of
     * spans, in start order, has the same start, end and margin.
     */
    @Override
    public boolean isSpanChanged(Spannable sText, Spannable dText) {
        if(sText.length() == dText.length()){
            LeadingMarginSpan.Standard[] sSpans = sText.getSpans(0, sText.length(), LeadingMarginSpan.Standard.class);
            LeadingMarginSpan.Standard[] dSpans = dText.getSpans(0, dText.length(), LeadingMarginSpan.Standard.class);
            if(sSpans.length == dSpans.length){
                Arrays.sort(sSpans, new BySpanStartComparator(sText));
                Arrays.sort(dSpans, new BySpanStartComparator(dText));
                int len = sSpans.length;
                for(int i=0;i<len;i++){
                    if( (sText.getSpanStart(sSpans[i]) == dText.getSpanStart(dSpans[i])) &&
                        (sText.getSpanEnd(sSpans[i]) == dText.getSpanEnd(dSpans[i])) &&
                        (sSpans[i].getLeadingMargin(false) == dSpans[i].getLeadingMargin(false))){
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
        return LeadingMarginSpan.Standard.class;
    }

    /**
     * A null source copies as margin 0, which clears the indent on the selection's lines.
     */
    @Override
    protected void copyToSpannable(Spannable text, Selection selection, Object value) {
        if(value != null){
            applyToSpannable(text, selection, ((LeadingMarginSpan.Standard)value).getLeadingMargin(false));   
        }else{
            applyToSpannable(text, selection, 0);
        }
    }
}
