package com.galdador.android.acernote.richtext;

import android.text.Spannable;
import android.text.style.BackgroundColorSpan;

import java.util.Arrays;

/**
 * Reads and applies background-color spans. Applying a color leaves one span of it over the
 * selection, merged with any touching or overlapping span of the same color.
 */
public class BackgroundColorSpanEffect extends SpanEffect<Integer> {
	@Override
	public boolean existsInSelection(RichEditText editor, Selection selection) {
		return (valueInSelection(editor, selection) != null) ? true : false;
	}

	@Override
	public Integer valueInSelection(RichEditText editor, Selection selection) {
		Spannable spannable = editor.getText();
		BackgroundColorSpan[] spans = getBackgroundColorSpans(spannable, selection);
		if (spans.length > 0) {
			if (spans.length == 1) {
				return spans[0].getBackgroundColor();
			} else {
				// With several spans and an empty selection, the earliest-starting span wins,
				// because the array is sorted by start.
				if (selection.start == selection.end) {
					return spans[0].getBackgroundColor();
				} else {
					for (BackgroundColorSpan span : spans) {
						// Only a span that really overlaps the selection counts here; spans found
						// through the one-character widening that merely touch an edge are
						// skipped, and null results if none overlaps.
						if (selection.start < spannable.getSpanEnd(span) && selection.end > spannable.getSpanStart(span)) {
							return span.getBackgroundColor();
						}
					}
				}
			}
		}

		return null;
	}

	@Override
	protected void applyToSpannable(Spannable spannable, Selection selection, Integer value) {
		if (value == null || selection.start == selection.end) {
			// No apply background color effect if value is null or the selected text length is zero
			return;
		}

		// These clamps never change the values; they only seed the merged range with the selection
		// bounds.
		int spanStart = Math.min(Integer.MAX_VALUE, selection.start);
		int spanEnd = Math.max(-1, selection.end);
		BackgroundColorSpan[] spans = getBackgroundColorSpans(spannable, selection);
		if (spans.length > 0) {
			for (BackgroundColorSpan span : spans) {
				int spanColor = span.getBackgroundColor();
				int oldStart = spannable.getSpanStart(span);
				int oldEnd = spannable.getSpanEnd(span);
				// Every nearby span is removed first, whatever its color; the loop below re-adds
				// only what must survive.
				spannable.removeSpan(span);
				/*
				 * if the value is different from the old one, remove old spans and set a new complete span.
				 * 1. If the old span start position is before the selection span start position, then it need to set a
				 * span (from old span start position to selection span start position) and remember the minimum start
				 * position to set the new span.
				 * 2. If the old span end position is after the selection span end position, then it need to set a span
				 * (from selection span end position to old span end position) and remember the maximum end position to
				 * set the new span.
				 */
				if (spanColor != value) {
					if (oldStart < selection.start) {
						spannable.setSpan(new BackgroundColorSpan(spanColor), oldStart, selection.start,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					if (oldEnd > selection.end) {
						spannable.setSpan(new BackgroundColorSpan(spanColor), selection.end, oldEnd,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					spanStart = Math.min(spanStart, selection.start);
					spanEnd = Math.max(spanEnd, selection.end);
				} else {
					// A same-color span is absorbed into the new one, e.g. old span 2..6 and
					// selection 5..9 give one span 2..9.
					spanStart = Math.min(spanStart, oldStart);
					spanEnd = Math.max(spanEnd, oldEnd);
				}
			}
		}

		if (spanEnd > spanStart) {
			spannable.setSpan(new BackgroundColorSpan(value), spanStart, spanEnd,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private BackgroundColorSpan[] getBackgroundColorSpans(Spannable spannable, Selection selection) {
		// Widened by one character on each side, clamped to the text bounds, so spans ending or
		// starting right at the selection edges are found and can merge.
		BackgroundColorSpan[] spans = spannable.getSpans(
				selection.start > 0 ? selection.start - 1 : selection.start,
				selection.end < spannable.length() ? selection.end + 1 : selection.end,
				BackgroundColorSpan.class);
		Arrays.sort(spans, new BySpanStartComparator(spannable));
		return spans;
	}

	@Override
	protected void clearAllSpans(Spannable editableText) {
		BackgroundColorSpan[] spans = editableText.getSpans(0, editableText.length(), BackgroundColorSpan.class);
		for (BackgroundColorSpan span : spans) {
			editableText.removeSpan(span);
		}
	}

	@Override
	public boolean isSpanChanged(Spannable src, Spannable dist) {
		// If there is any span change between to span object, then return true. Otherwise return false.
		boolean isChanged = true;
		// Different text lengths count as a change without looking at spans.
		if (src.length() != dist.length()) {
			return isChanged;
		}

		BackgroundColorSpan[] srcSpans = src.getSpans(0, src.length(), BackgroundColorSpan.class);
		BackgroundColorSpan[] distSpans = dist.getSpans(0, dist.length(), BackgroundColorSpan.class);
		if (srcSpans.length != distSpans.length) {
			return isChanged;
		} else {
			Arrays.sort(srcSpans, new BySpanStartComparator(src));
			Arrays.sort(distSpans, new BySpanStartComparator(dist));
			for (int i = 0, len = srcSpans.length; i < len; i++) {
				if (src.getSpanStart(srcSpans[i]) != dist.getSpanStart(distSpans[i])
						|| src.getSpanEnd(srcSpans[i]) != dist.getSpanEnd(distSpans[i])
						|| srcSpans[i].getBackgroundColor() != distSpans[i].getBackgroundColor()) {
					return isChanged;
				}
			}
		}

		isChanged = false;
		return isChanged;
	}

	@Override
	public Class<?> getSpanClass() {
		return BackgroundColorSpan.class;
	}

	@Override
	protected void copyToSpannable(Spannable spannable, Selection selection, Object spanObject) {
		// copy the span(with its custom data) object to spannable from the position of the selection.
		if (null != spanObject) {
			// A null span object leaves the text unchanged.
			applyToSpannable(spannable, selection, ((BackgroundColorSpan) spanObject).getBackgroundColor());
		}
	}
}
