/*
 * Places list markers on whole lines of rich text and reads them back. applyToSpannable widens the
 * selection to full lines, removes nearby bullet spans and merges their ranges into one new
 * CustomBulletSpan. updateSpan then splits every CustomBulletSpan into one span per line and
 * renumbers runs of numbered lines. valueInSelection reports the bullet data near the selection,
 * isSpanChanged compares two texts' bullet layouts, and copyToSpannable reapplies a copied span's
 * data through applyToSpannable.
 */
package com.galdador.android.acernote.richtext;

import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.BulletSpan;

import java.util.Arrays;

public class BulletSpanEffect extends SpanEffect<RichEditData.BulletData> {
	@Override
	public boolean existsInSelection(RichEditText editor, Selection selection) {
		// True whenever valueInSelection finds bullet data, so any case it maps to null counts as
		// absent.
		return (valueInSelection(editor, selection) != null) ? true : false;
	}

	@Override
	public RichEditData.BulletData valueInSelection(RichEditText editor, Selection selection) {
		RichEditData.BulletData bulletData = new RichEditData.BulletData();
		Spannable spannable = editor.getText();
		CustomBulletSpan[] spans = this.getCustomBulletSpans(spannable, selection);
		// A lone span that reaches the end of the text is returned as is; the search window
		// reaches one character past each selection end, so that span may sit just outside the
		// selection.
		if (spans.length == 1 && spannable.length() == spannable.getSpanEnd(spans[0])) {
			bulletData.bulletType = spans[0].getBulletType();
			bulletData.bulletSize = spans[0].getBulletSize();
			bulletData.bulletColor = spans[0].getBulletColor();
		} else {

			// Otherwise the first span by start that ends after selection.start wins; a span
			// ending at or before it, such as the previous line's, is skipped, and no match gives
			// null.
			for (CustomBulletSpan span : spans) {
				if (selection.start < spannable.getSpanEnd(span)) {
					bulletData.bulletType = span.getBulletType();
					bulletData.bulletSize = span.getBulletSize();
					bulletData.bulletColor = span.getBulletColor();
					return bulletData;
				}
			}
			return null;
		}

		return bulletData;
	}

	@Override
	protected void applyToSpannable(Spannable spannable, Selection selection, RichEditData.BulletData value) {
		// Both ends are widened to whole lines: with text "ab\ncd" and a selection from 1 to 4,
		// the range becomes 0 to 5.
		int spanStart = getBreakStart(spannable, Math.min(Integer.MAX_VALUE, selection.start));
		// A selection whose last character is a newline already ends at a line boundary, so its
		// end is kept instead of reaching into the following line.
		final boolean endsAtBreak = selection.end > selection.start && spannable.charAt(selection.end - 1) == '\n';
		int spanEnd = endsAtBreak ? selection.end : getBreakEnd(spannable, Math.max(-1, selection.end));

		// Every BulletSpan in the window is fetched, not just CustomBulletSpan, so plain bullets
		// are removed too, but only custom ones widen the merged range.
		BulletSpan[] spans = getBulletSpans(spannable, selection);
		if (spans.length > 0) {
			for (BulletSpan span : spans) {
				int oldStart = spannable.getSpanStart(span);
				int oldEnd = spannable.getSpanEnd(span);
				// A span ending exactly at selection.start right after a newline belongs to the
				// previous line and is kept, as is one starting at a selection end that follows a
				// newline, which belongs to the next line; every other nearby bullet span is removed.
				// The oldEnd == 0 test keeps charAt from reading index -1.
				if ((selection.start != oldEnd || oldEnd == 0 || spannable.charAt(oldEnd - 1) != '\n')
						&& !(endsAtBreak && oldStart == selection.end)) {
					spannable.removeSpan(span);
				} else {
					continue;
				}

				if (span instanceof CustomBulletSpan) {
					spanStart = Math.min(spanStart, oldStart);
					spanEnd = Math.max(spanEnd, oldEnd);
				}
			}
		}

		// A bulletType of 0 only removes: the old spans are gone and nothing replaces them.
		// Otherwise one span covers the merged range for updateSpan to split.
		if (value.bulletType != 0 && spanEnd > spanStart) {
			spannable.setSpan(new CustomBulletSpan(RichEditData.BULLET_GAP_WIDTH, value.bulletType,
					value.bulletSize, value.bulletColor, 0), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Runs even when nothing was set, so numbered lines separated by a removed bullet are
		// renumbered.
		updateSpan(spannable);
	}

	/**
	 * The window reaches one character past each end so spans touching the selection count;
	 * sorting by start makes the first match in valueInSelection the earliest.
	 */
	private CustomBulletSpan[] getCustomBulletSpans(Spannable spannable, Selection selection) {
		CustomBulletSpan[] spans = spannable.getSpans(
				selection.start > 0 ? selection.start - 1 : selection.start,
				selection.end < spannable.length() ? selection.end + 1 : selection.end,
				CustomBulletSpan.class);
		Arrays.sort(spans, new BySpanStartComparator(spannable));
		return spans;
	}

	private BulletSpan[] getBulletSpans(Spannable spannable, Selection selection) {
		BulletSpan[] spans = spannable.getSpans(
				selection.start > 0 ? selection.start - 1 : selection.start,
				selection.end < spannable.length() ? selection.end + 1 : selection.end,
				BulletSpan.class);
		return spans;
	}

	/**
	 * Returns the index just after the newline preceding spanStart, or 0. A start on a newline
	 * belongs to the line that newline ends: in "ab\ncd" position 2 gives 0 and position 4 gives
	 * 3.
	 */
	private int getBreakStart(Spannable spannable, int spanStart) {
		int breakStart = 0;

		if (spanStart == 0) {
			breakStart = 0;
		} else {
			int tmpStart = spanStart;
			// Past-the-end positions are clamped only for the charAt check.
			if (spanStart >= spannable.length()) {
				tmpStart = spannable.length() - 1;
			}

			if (spannable.charAt(tmpStart) == '\n') {
				tmpStart = spanStart - 1;
			} else {
				tmpStart = spanStart;
			}

			breakStart = TextUtils.lastIndexOf(spannable, '\n', tmpStart);

			if (breakStart < 0) {
				breakStart = 0;
			} else {
				breakStart = breakStart + 1;
			}
		}

		return breakStart;
	}

	/**
	 * Returns the index just after the first newline at or after spanEnd, so the newline falls
	 * inside the range, or the text length if there is none: in "ab\ncd" position 1 gives 3.
	 */
	private int getBreakEnd(Spannable spannable, int spanEnd) {
		int breakEnd = 0;
		breakEnd = TextUtils.indexOf(spannable, '\n', spanEnd);

		if (breakEnd < 0) {
			breakEnd = spannable.length();
		} else {
			breakEnd = breakEnd + 1;
		}

		return breakEnd;
	}

	// Splits bullet spans into one span per line and renumbers consecutive numbered lines.
	private void updateSpan(Spannable spannable) {
		// Sorting by start lets lastEnd clip overlaps: a span starting before the previous piece's
		// end is cut to start there, and one lying wholly before it produces no pieces.
		CustomBulletSpan[] spans = spannable.getSpans(0, spannable.length(), CustomBulletSpan.class);
		Arrays.sort(spans, new BySpanStartComparator(spannable));
		int lastBulletType = 0;
		int lastBulletNumber = 0;
		int lastEnd = -1;

		for (CustomBulletSpan span : spans) {
			int oldStart = spannable.getSpanStart(span);
			int oldEnd = spannable.getSpanEnd(span);
			int oldBulletType = span.getBulletType();
			int oldBulletNumber = span.getBulletNumber();
			spannable.removeSpan(span);

			int tmpStart = oldStart;
			if (tmpStart < lastEnd) {
				tmpStart = lastEnd;
			}

			int tmpEnd;
			// Each pass emits one line: tmpEnd is the next newline before oldEnd, or oldEnd - 1
			// when there is none, then moved past it, e.g. a span over "a\nb\nc" from 0 to 5
			// yields 0-2, 2-4 and 4-5.
			for (int tmpNum = tmpStart; tmpNum < oldEnd; tmpNum = tmpEnd) {
				tmpEnd = TextUtils.indexOf(spannable, '\n', tmpNum, oldEnd);
				if (tmpEnd < 0) {
					tmpEnd = oldEnd - 1;
				}
				
				int newBulletNumber = oldBulletNumber;
				if (oldBulletType == RichEditData.BULLET_TYPE_NUMBER) {
					// lastBulletType holds the previous line's bullet type. A numbered line continues
					// counting only when the previous line was numbered and ended exactly where
					// this one starts; otherwise it restarts at 1, e.g. three adjacent numbered
					// lines get 1, 2, 3.
					if (oldBulletType == lastBulletType && tmpNum == lastEnd) {
						newBulletNumber = lastBulletNumber + 1;
					} else {
						newBulletNumber = 1;
					}
				}
				
				CustomBulletSpan newSpan = new CustomBulletSpan(RichEditData.BULLET_GAP_WIDTH,
						oldBulletType,
						span.getBulletSize(),
						span.getBulletColor(),
						newBulletNumber);
				tmpEnd++;
				// INCLUSIVE_EXCLUSIVE makes text typed at a line's start join that line's bullet.
				spannable.setSpan(newSpan, tmpNum, tmpEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				
				lastBulletType = oldBulletType;
				lastBulletNumber = newBulletNumber;
				lastEnd = tmpEnd;
			}
		}
	}

	@Override
	protected void clearAllSpans(Spannable editableText) {
		CustomBulletSpan[] spans = editableText.getSpans(0, editableText.length(), CustomBulletSpan.class);
		for (CustomBulletSpan span : spans) {
			editableText.removeSpan(span);
		}
	}

	@Override
	public boolean isSpanChanged(Spannable src, Spannable dist) {
		// If there is any span change between to span object, then return true. Otherwise return false.
		boolean isChanged = false;
		if (src.length() != dist.length()) {
			return true;
		}

		CustomBulletSpan[] srcSpans = src.getSpans(0, src.length(), CustomBulletSpan.class);
		CustomBulletSpan[] distSpans = dist.getSpans(0, dist.length(), CustomBulletSpan.class);
		if (srcSpans.length != distSpans.length) {
			return true;
		} else {
			// Spans are paired by start order; positions and type are compared, bullet numbers
			// only for the numbered type, and size and color not at all.
			Arrays.sort(srcSpans, new BySpanStartComparator(src));
			Arrays.sort(distSpans, new BySpanStartComparator(dist));
			for (int i = 0, len = srcSpans.length; i < len; i++) {
				if (src.getSpanStart(srcSpans[i]) != dist.getSpanStart(distSpans[i])
						|| src.getSpanEnd(srcSpans[i]) != dist.getSpanEnd(distSpans[i])) {
					return true;
				} else if (srcSpans[i].getBulletType() != distSpans[i].getBulletType()) {
					return true;
				} else if ((srcSpans[i].getBulletType() == RichEditData.BULLET_TYPE_NUMBER)
						&& (srcSpans[i].getBulletNumber() != distSpans[i]
								.getBulletNumber())) {
					return true;
				}
			}
		}

		return isChanged;
	}

	@Override
	public Class<?> getSpanClass() {
		return CustomBulletSpan.class;
	}

	@Override
	protected void copyToSpannable(Spannable spannable, Selection selection, Object spanObject) {
		// A null span object still runs applyToSpannable with a fresh BulletData, so the lines'
		// existing bullets are removed and a bullet is set only if that default has a nonzero
		// bulletType.
		if (null != spanObject) {
			applyToSpannable(spannable, selection, ((CustomBulletSpan) spanObject).getBulletData());
		} else {
			applyToSpannable(spannable, selection, new RichEditData.BulletData());
		}
	}
}
