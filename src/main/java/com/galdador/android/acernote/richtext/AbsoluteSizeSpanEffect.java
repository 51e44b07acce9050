/*
 * Implements the SpanEffect operations for text size: reading the size near a selection, applying
 * a size, clearing all sizes, copying a source span and comparing two texts. Reading and applying
 * both start from the same sorted lookup, which widens the selection by one character on each
 * side, so a span that only touches the selection counts as nearby.
 */
package com.galdador.android.acernote.richtext;

import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;

import java.util.Arrays;

/**
 * Text size effect. The value is the AbsoluteSizeSpan size in pixels. Applying a size leaves one
 * span of it over the selection, merged with any touching or overlapping span of the same size.
 */
public class AbsoluteSizeSpanEffect extends SpanEffect<Integer> {
    @Override
    public boolean existsInSelection(RichEditText editor, Selection selection) {
        // True whenever valueInSelection finds any size, including a lone span that only touches
        // the selection.
        return (valueInSelection(editor, selection) != null);
    }

    /**
     * Returns null when no size span is near the selection.
     */
    @Override
    public Integer valueInSelection(RichEditText editor, Selection selection) {
        Spannable spannable = editor.getText();
        AbsoluteSizeSpan[] spans = getAbsoluteSizeSpans(spannable, selection);
        if (spans.length > 0) {
            // A lone span, or a collapsed selection, reports the first span by start.
            if (spans.length == 1 || selection.start == selection.end) {
                return spans[0].getSize();
            }
            // With several spans, the first by start that overlaps the selection wins. For
            // selection [4,8) with size 20 over [0,4) and size 30 over [4,10), the first span only
            // touches, so 30 is returned; if no span overlaps, the result is null.
            for (AbsoluteSizeSpan span : spans) {
                if (selection.start < spannable.getSpanEnd(span)
                        && selection.end > spannable.getSpanStart(span)) {
                    return span.getSize();
                }
            }
        }
        return null;
    }

    @Override
    protected void applyToSpannable(Spannable spannable, Selection selection, Integer value) {
        // A null size or an empty selection leaves the text unchanged, so sizing a bare cursor
        // does nothing.
        if (value == null || selection.start == selection.end) {
            return;
        }

        int spanStart = selection.start;
        int spanEnd = selection.end;
        AbsoluteSizeSpan[] spans = getAbsoluteSizeSpans(spannable, selection);
        for (AbsoluteSizeSpan span : spans) {
            int size = span.getSize();
            int oldStart = spannable.getSpanStart(span);
            int oldEnd = spannable.getSpanEnd(span);
            // Every nearby span is removed first, then either re-added in pieces or absorbed into
            // the new span.
            spannable.removeSpan(span);

            // Another size keeps only its parts outside the selection; the same size merges.
            if (size != value) {
                // Example: with size 20 over [1,6), applying 30 to [3,5) leaves 20 over [1,3) and
                // [5,6), then 30 over [3,5). A size-20 span that only touches at 3 is re-added
                // unchanged.
                if (oldStart < selection.start) {
                    spannable.setSpan(new AbsoluteSizeSpan(size), oldStart,
                            Math.min(oldEnd, selection.start), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (oldEnd > selection.end) {
                    spannable.setSpan(new AbsoluteSizeSpan(size), Math.max(oldStart, selection.end),
                            oldEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                // Example: with size 30 already over [5,7), applying 30 to [2,5) widens the new
                // span to [2,7), so one span remains.
                spanStart = Math.min(spanStart, oldStart);
                spanEnd = Math.max(spanEnd, oldEnd);
            }
        }

        spannable.setSpan(new AbsoluteSizeSpan(value), spanStart, spanEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private AbsoluteSizeSpan[] getAbsoluteSizeSpans(Spannable spannable, Selection selection) {
        // One character beyond each side, so touching spans are found too.
        AbsoluteSizeSpan[] spans = spannable.getSpans(
                selection.start > 0 ? selection.start - 1 : selection.start,
                selection.end < spannable.length() ? selection.end + 1 : selection.end,
                AbsoluteSizeSpan.class);
        // Sorting by start makes valueInSelection's first-match choice depend on position, not on
        // the order getSpans returns.
        Arrays.sort(spans, new BySpanStartComparator(spannable));
        return spans;
    }

    @Override
    protected void clearAllSpans(Spannable spannable) {
        // Removes sizes from the whole text, not just from a selection.
        AbsoluteSizeSpan[] spans = spannable.getSpans(0, spannable.length(), AbsoluteSizeSpan.class);
        for (AbsoluteSizeSpan span : spans) {
            spannable.removeSpan(span);
        }
    }

    /**
     * Reports a change on a different length or count, or any differing start, end or size.
     */
    @Override
    public boolean isSpanChanged(Spannable src, Spannable dist) {
        if (src.length() != dist.length()) {
            return true;
        }
        AbsoluteSizeSpan[] srcSpans = src.getSpans(0, src.length(), AbsoluteSizeSpan.class);
        AbsoluteSizeSpan[] distSpans = dist.getSpans(0, dist.length(), AbsoluteSizeSpan.class);
        if (srcSpans.length != distSpans.length) {
            return true;
        }
        // Sorted by start so the spans are compared pairwise by position.
        Arrays.sort(srcSpans, new BySpanStartComparator(src));
        Arrays.sort(distSpans, new BySpanStartComparator(dist));
        for (int i = 0, len = srcSpans.length; i < len; i++) {
            if (src.getSpanStart(srcSpans[i]) != dist.getSpanStart(distSpans[i])
                    || src.getSpanEnd(srcSpans[i]) != dist.getSpanEnd(distSpans[i])
                    || srcSpans[i].getSize() != distSpans[i].getSize()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Class<?> getSpanClass() {
        return AbsoluteSizeSpan.class;
    }

    /**
     * A null source span leaves the text unchanged.
     */
    @Override
    protected void copyToSpannable(Spannable spannable, Selection selection, Object spanObject) {
        if (null != spanObject) {
            // Goes through applyToSpannable, so the copied size merges and splits the same way,
            // and an empty selection copies nothing.
            applyToSpannable(spannable, selection, ((AbsoluteSizeSpan) spanObject).getSize());
        }
    }
}
