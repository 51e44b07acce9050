/*
 * Implements the SpanEffect operations for paragraph alignment. Applying finds the whole lines the
 * selection touches and removes the nearby alignment spans that belong to those lines. It then
 * widens the range over what those spans covered, sets one span for the new alignment, and has
 * updateSpan split every alignment span at newlines. Reading picks the span on the selection's
 * line, so both paths rely on the one-span-per-line form.
 */
package com.galdador.android.acernote.richtext;

import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;

import java.util.Arrays;

/**
 * Paragraph alignment effect. The value is a Layout.Alignment, and ALIGN_NORMAL means no span.
 * Like the indent, it covers whole lines and is kept as one span per line, each ending just after
 * its newline.
 */
public class AlignmentSpanEffect extends SpanEffect<Layout.Alignment> {
    @Override
    public boolean existsInSelection(RichEditText editor, Selection selection) {
        // Only an alignment other than normal counts as present, and a missing span reads as
        // ALIGN_NORMAL.
        return valueInSelection(editor, selection) != Layout.Alignment.ALIGN_NORMAL;
    }

    /**
     * Reports the alignment of the span on the selection's line, or ALIGN_NORMAL.
     */
    @Override
    public Layout.Alignment valueInSelection(RichEditText editor, Selection selection) {
        final Spannable text = editor.getText();
        AlignmentSpan.Standard[] spans = getAlignmentSpans(text, selection);
        // A lone span reaching the end of the text also covers a cursor after the last character.
        if (spans.length == 1 && text.length() == text.getSpanEnd(spans[0])) {
            // Example: in "ab\ncd" with a span over [3,5), a cursor at 5 fails the loop's test 5 <
            // 5, so only this case returns the span.
            return spans[0].getAlignment();
        }
        for (AlignmentSpan.Standard span : spans) {
            // A span ending exactly at selection.start belongs to the previous line.
            if (selection.start < text.getSpanEnd(span)) {
                // For a cursor at 3 with spans over [0,3) and [3,6), the first span is skipped and
                // the second answers.
                return span.getAlignment();
            }
        }
        return Layout.Alignment.ALIGN_NORMAL;
    }

    @Override
    protected void applyToSpannable(final Spannable text, final Selection selection,
            final Layout.Alignment value) {
        if (value == null) {
            return;
        }
        // Example on "ab\ncd\nef" with a cursor at 4: prologueStart is 3 and epilogueEnd is 6,
        // covering the line "cd\n".
        int prologueStart = getBreakStart(text, selection.start);
        // A selection ending just after a newline stops there instead of reaching into the next
        // line: selecting [3,6) keeps epilogueEnd at 6.
        final boolean endsAtBreak = selection.end > selection.start && text.charAt(selection.end - 1) == '\n';
        int epilogueEnd = endsAtBreak ? selection.end : getBreakEnd(text, selection.end);

        AlignmentSpan.Standard[] spans = getAlignmentSpans(text, selection);
        for (AlignmentSpan.Standard span : spans) {
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            // The previous line's span, ending at selection.start after its newline, is kept, and
            // so is the next line's, starting at a selection end that follows a newline.
            if ((selection.start != spanEnd || text.charAt(spanEnd - 1) != '\n')
                    && !(endsAtBreak && spanStart == selection.end)) {
                // Removed spans widen the range, so the lines they covered get the new alignment
                // instead of losing theirs.
                text.removeSpan(span);
                prologueStart = Math.min(prologueStart, spanStart);
                epilogueEnd = Math.max(epilogueEnd, spanEnd);
            }
        }
        // ALIGN_NORMAL sets nothing, so applying it only removes spans. The length check avoids an
        // empty span, as on empty text, where both ends are 0.
        if (value != Layout.Alignment.ALIGN_NORMAL && epilogueEnd > prologueStart) {
            text.setSpan(new AlignmentSpan.Standard(value), prologueStart, epilogueEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The new span may cover several lines, so it is split per line before returning.
        updateSpan(text);
    }

    private AlignmentSpan.Standard[] getAlignmentSpans(Spannable text, final Selection selection) {
        AlignmentSpan.Standard[] spans = text.getSpans(selection.start > 0 ? selection.start - 1 : selection.start,
                selection.end < text.length() ? selection.end + 1 : selection.end, AlignmentSpan.Standard.class);
        Arrays.sort(spans, new BySpanStartComparator(text));
        return spans;
    }

    /**
     * The start of the line holding selectStart; a newline at selectStart ends its own line.
     */
    private int getBreakStart(Spannable text, int selectStart) {
        if (selectStart == 0) {
            return 0;
        }
        // A cursor at the text end checks the last character instead, so the index never runs past
        // the end.
        int checkPos = selectStart >= text.length() ? text.length() - 1 : selectStart;
        // Starting one earlier on a newline keeps a cursor just before a newline on that newline's
        // line: in "ab\ncd", position 2 gives 0 and position 3 gives 3.
        int breakStart = TextUtils.lastIndexOf(text, '\n',
                text.charAt(checkPos) == '\n' ? selectStart - 1 : selectStart);
        return breakStart < 0 ? 0 : breakStart + 1;
    }

    /**
     * Just past the first newline at or after selectEnd, or the text length.
     */
    private int getBreakEnd(Spannable text, int selectEnd) {
        int breakEnd = TextUtils.indexOf(text, '\n', selectEnd);
        // In "ab\ncd", position 1 gives 3 and position 4 gives the length, 5.
        return breakEnd < 0 ? text.length() : breakEnd + 1;
    }

    /**
     * Rebuilds every alignment span as one span per line.
     */
    private void updateSpan(final Spannable text) {
        AlignmentSpan.Standard[] spans = text.getSpans(0, text.length(), AlignmentSpan.Standard.class);
        Arrays.sort(spans, new BySpanStartComparator(text));
        int lastEnd = -1;
        for (AlignmentSpan.Standard span : spans) {
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            Layout.Alignment alignment = span.getAlignment();
            text.removeSpan(span);

            // Lines already covered by the previous span are skipped, so spans do not overlap.
            if (spanStart < lastEnd) {
                // A span lying wholly within the previous span's lines is dropped, since the loop
                // then has nothing left to cover.
                spanStart = lastEnd;
            }
            for (int start = spanStart, end; start < spanEnd; start = end) {
                end = TextUtils.indexOf(text, '\n', start, spanEnd);
                // Each piece ends just after its newline, or at the span end for a last line
                // without one: [0,8) on "ab\ncd\nef" becomes [0,3), [3,6) and [6,8).
                end = (end < 0) ? spanEnd : end + 1;
                lastEnd = end;
                text.setSpan(new AlignmentSpan.Standard(alignment), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    @Override
    protected void clearAllSpans(Spannable text) {
        // Clears alignment over the whole text.
        AlignmentSpan.Standard[] spans = text.getSpans(0, text.length(), AlignmentSpan.Standard.class);
        for (AlignmentSpan.Standard span : spans) {
            text.removeSpan(span);
        }
    }

    /**
     * Reports a change on a different length or count, or any differing start, end or alignment.
     */
    @Override
    public boolean isSpanChanged(Spannable sText, Spannable dText) {
        if (sText.length() != dText.length()) {
            return true;
        }
        AlignmentSpan.Standard[] sSpans = sText.getSpans(0, sText.length(), AlignmentSpan.Standard.class);
        AlignmentSpan.Standard[] dSpans = dText.getSpans(0, dText.length(), AlignmentSpan.Standard.class);
        if (sSpans.length != dSpans.length) {
            return true;
        }
        // Sorted by start so the spans are compared pairwise by position.
        Arrays.sort(sSpans, new BySpanStartComparator(sText));
        Arrays.sort(dSpans, new BySpanStartComparator(dText));
        for (int i = 0, len = sSpans.length; i < len; i++) {
            if (sText.getSpanStart(sSpans[i]) != dText.getSpanStart(dSpans[i])
                    || sText.getSpanEnd(sSpans[i]) != dText.getSpanEnd(dSpans[i])
                    || sSpans[i].getAlignment() != dSpans[i].getAlignment()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Class<?> getSpanClass() {
        return AlignmentSpan.Standard.class;
    }

    /**
     * A null source span means normal alignment, so the range is cleared.
     */
    @Override
    protected void copyToSpannable(Spannable text, Selection selection, Object value) {
        if (value != null) {
            applyToSpannable(text, selection, ((AlignmentSpan.Standard) value).getAlignment());
        } else {
            // Passing ALIGN_NORMAL goes through the same line widening, so whole lines are cleared
            // even when only part of a line is selected.
            applyToSpannable(text, selection, Layout.Alignment.ALIGN_NORMAL);
        }
    }
}
