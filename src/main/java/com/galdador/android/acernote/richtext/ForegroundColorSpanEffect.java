package com.galdador.android.acernote.richtext;

import android.text.Spannable;
import android.text.style.ForegroundColorSpan;

import java.util.Arrays;

/**
 * Reads and applies text-color spans. Applying a color leaves one span of it over the selection,
 * merged with any touching or overlapping span of the same color.
 */
public class ForegroundColorSpanEffect extends SpanEffect<Integer> {
	@Override
	public boolean existsInSelection(RichEditText editor, Selection selection) {
		return (valueInSelection(editor, selection) != null);
	}

	@Override
	public Integer valueInSelection(RichEditText editor, Selection selection) {
		Spannable spannable = editor.getText();
		ForegroundColorSpan[] spans = getForegroundColorSpans(spannable, selection);
        if (spans.length > 0) {
            /* Returns the only ForegroundColorSpan if there is only one span */
            if (spans.length == 1) {
            	return spans[0].getForegroundColor();
            }
            
            /* Returns the first ForegroundColorSpan if the selected text length is zero  */
    		if (selection.start == selection.end) {
    			return spans[0].getForegroundColor();
    		}

            /* 
             * Returns the color of the ForegroundColorSpan which covers the part of selection.
             * Notice the spans are sorted by start position in ascending order. 
             */
            for (ForegroundColorSpan span : spans) {
            	int spanStart = spannable.getSpanStart(span);
    			int spanEnd = spannable.getSpanEnd(span);
				// Spans found only through the one-character widening fail this test. If none
				// overlaps, null is returned.
				if (selection.start < spanEnd && selection.end > spanStart) {
					return span.getForegroundColor();
				}
			}            
        }
		return null;
	}

	@Override
	public void applyToSpannable(Spannable spannable, Selection selection, Integer value) {
		if (value == null || selection.start == selection.end) {
			// No apply foreground color effect if value is null or the selected text length is zero
			return;
		}

		// These clamps never change the values; they only seed the merged range with the selection
		// bounds.
		int spanStart = Math.min(Integer.MAX_VALUE, selection.start);
		int spanEnd = Math.max(-1, selection.end);
		ForegroundColorSpan[] spans = getForegroundColorSpans(spannable, selection);
		if (spans.length > 0) {
			for (ForegroundColorSpan span : spans) {
				int spanColor = span.getForegroundColor();
				int oldStart = spannable.getSpanStart(span);
				int oldEnd = spannable.getSpanEnd(span);
				// Every nearby span is removed first, whatever its color; only the parts that must
				// survive are re-added below.
				spannable.removeSpan(span);
				
				/* If the value is different from the old one: 
				 * 1. If the old span start position is before the selection span start position, 
				 * 	  then it need to set a span (from old span start position to selection span start position) 
				 *    and remember the minimum start position to set the new span.
				 * 2. If the old span end position is after the selection span end position, 
				 *    then it need to set a span (from selection span end position to old span end position) and 
				 *    remember the maximum end position to set the new span.
				 */
				if (spanColor != value) {
					if (oldStart < selection.start) {
						spannable.setSpan(new ForegroundColorSpan(spanColor), oldStart, Math.min(oldEnd, selection.start),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					if (oldEnd > selection.end) {
						spannable.setSpan(new ForegroundColorSpan(spanColor), Math.max(oldStart, selection.end), oldEnd,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					spanStart = Math.min(spanStart, selection.start);
					spanEnd = Math.max(spanEnd, selection.end);
				} else if (oldEnd < selection.start || oldStart > selection.end) {
					spannable.setSpan(new ForegroundColorSpan(spanColor), oldStart, oldEnd,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					// A same-color span is absorbed, e.g. old span 2..6 and selection 5..9 give
					// one span 2..9.
					spanStart = Math.min(spanStart, oldStart);
					spanEnd = Math.max(spanEnd, oldEnd);
				}
			}
		}
		
		if (spanEnd > spanStart) {
			spannable.setSpan(new ForegroundColorSpan(value), spanStart, spanEnd,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private ForegroundColorSpan[] getForegroundColorSpans(Spannable spannable, Selection selection) {
		/* Notice the selection.start - 1 and selection.end +1.
		 * It is use for those ForegroundColorSpan which applies one character before 
		 * or after the selected text.
		 */
		ForegroundColorSpan[] spans = spannable.getSpans(
				selection.start > 0 ? selection.start - 1 : selection.start, 
				selection.end < spannable.length() ? selection.end + 1 : selection.end,
				ForegroundColorSpan.class);
		
		/* Sorts spans by span start position in ascending order. */
		Arrays.sort(spans, new BySpanStartComparator(spannable));
		return spans;
	}

	@Override
	protected void clearAllSpans(Spannable spannable) {
		ForegroundColorSpan[] spans = spannable.getSpans(0, spannable.length(), ForegroundColorSpan.class);
		for (ForegroundColorSpan span : spans) {
			spannable.removeSpan(span);
		}
	}

	@Override
	public boolean isSpanChanged(Spannable src, Spannable dist) {
		boolean isChanged = true;
		// Different text lengths count as a change without looking at spans.
		if (src.length() != dist.length()) {
			return isChanged;
		}

		ForegroundColorSpan[] srcSpans = src.getSpans(0, src.length(), ForegroundColorSpan.class);
		ForegroundColorSpan[] distSpans = dist.getSpans(0, dist.length(), ForegroundColorSpan.class);
		if (srcSpans.length != distSpans.length) {
			return isChanged;
		}

		// Both arrays are sorted by start so spans can be compared pairwise by position.
		Arrays.sort(srcSpans, new BySpanStartComparator(src));
		Arrays.sort(distSpans, new BySpanStartComparator(dist));
		for (int i = 0, len = srcSpans.length; i < len; i++) {
			if (src.getSpanStart(srcSpans[i]) != dist.getSpanStart(distSpans[i])
					|| src.getSpanEnd(srcSpans[i]) != dist.getSpanEnd(distSpans[i])
					|| srcSpans[i].getForegroundColor() != distSpans[i].getForegroundColor()) {
				return isChanged;
			}
		}

		return false;
	}

	@Override
	public Class<?> getSpanClass() {
		return ForegroundColorSpan.class;
	}

	@Override
	protected void copyToSpannable(Spannable spannable, Selection selection, Object spanObject) {
		if (null != spanObject) {
			// A null span object leaves the text unchanged.
			applyToSpannable(spannable, selection, ((ForegroundColorSpan) spanObject).getForegroundColor());
		}
	}
}
