/*
 * Turns comma-separated recipients in a multi-autocomplete field into drawn chips. Each chip is a
 * SpanContact span holding an id, name and email, drawn as a bitmap over the first letter of the
 * name, which is followed by ", ". Key code 66 turns the text typed since the last comma into a
 * chip, and touches press, release or delete chips. Every rebuild goes through getSpanedText: it
 * reloads mOriginalSpan from the spans in the text, builds a new string and reattaches each span
 * at its shifted place, and the caller then replaces the whole text. findChip and the
 * selected-contact getters read that shared list, and ForwardValidator collects validation
 * failures.
 */
package com.galdador.android.acernote.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;
import android.widget.MultiAutoCompleteTextView;

import com.galdador.android.acernote.R;

import java.util.ArrayList;
import java.util.Iterator;

public class AddressTextView extends MultiAutoCompleteTextView {

	/**
	 * Chip states for getSpanedText: NEW also shrinks the typed name to its first letter, PRESS
	 * draws the chip in pressed colors and makes it the selected contact, and RELEASE redraws it
	 * in normal colors without rewriting the text.
	 */
	static public final int STATUS_NEW = 0;
	static public final int STATUS_PRESS = 1;
	static public final int STATUS_RELEASE = 2;

	/**
	 * Chip under the current touch; set on ACTION_DOWN and by getSpanedText for a pressed chip,
	 * and cleared after ACTION_UP or ACTION_CANCEL.
	 */
	private SpanContact mSelectedContact;
	/**
	 * Pixel sizes for createSelectedChip; the delete area is widened to the chip height when that
	 * is larger.
	 */
	private final int DELETE_RANGE = 40;
	private final int CHIP_HEIGHT = 40;
	private final int PADDING = 10;
	private final int MAX_CHIP_WIDTH = 600;
	/**
	 * Reset to true before each validation pass and set false by ForwardValidator.fixText when a
	 * token fails.
	 */
	private boolean mIsValid = true;
	/**
	 * Index set from outside, with -1 meaning unset. While it is set, getSpanedText swaps the
	 * character there for ", ", cuts any span that straddles it, and makes no new chip for NEW or
	 * RELEASE.
	 */
	private int mFilterStart = -1;

	private final ForwardValidator mInternalValidator = new ForwardValidator();
	/**
	 * Chips the view knows about, rebuilt from the text's spans on each getSpanedText call; the
	 * getters skip entries whose span is no longer in the text.
	 */
	private ArrayList<SpanContact> mOriginalSpan = new ArrayList<SpanContact>();

	private ArrayList<String> mSelectContacts = new ArrayList<String>();
	private ArrayList<String> mSelectEmails = new ArrayList<String>();

	private Drawable mChipBackgroundPressed;
	private Drawable mChipIcon;
	private Drawable mChipIconPress;
	private Drawable mChipDeleteNormal;
	private Drawable mChipDeletePress;

	public AddressTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The internal validator is installed once here; the setValidator override below stores a
		// caller's validator inside it instead of replacing it.
		super.setValidator(mInternalValidator);
		this.setLongClickable(false);

		mChipBackgroundPressed = getResources().getDrawable(R.drawable.share_bg);
		mChipIcon = getResources().getDrawable(R.drawable.mail_n);
		mChipIconPress = getResources().getDrawable(R.drawable.mail_p);
		mChipDeleteNormal = getResources().getDrawable(R.drawable.mail_btn_close_n);
		mChipDeletePress = getResources().getDrawable(R.drawable.mail_btn_close_p);
	}

	@Override
	public void setValidator(AutoCompleteTextView.Validator validator) {
		mInternalValidator.setValidator(validator);
	}

	@Override
	public void performValidation() {
		// The superclass calls fixText for each invalid token, which clears mIsValid, so the flag
		// reflects only this pass.
		mIsValid = true;
		super.performValidation();
		markError(!mIsValid);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consume = false;
		// Key code 66 is always consumed here, even on empty text, so the superclass never handles
		// it.
		if (keyCode == 66) {
			Editable mText = getText();
			String string = mText.toString();
			if (string.length() > 0) {
				String newText = "";
				String oldText = string.toString();
				int selEnd = getSelectionStart();
				int selStart;
				// Walk back to the last comma before the cursor. For "ab, cd" with the cursor at
				// 2, the comma at 2 gives selStart 3, which is not before the cursor, so the text
				// is cut to "ab". That has no comma, giving selStart 0 and the token "ab".
				do {
					selStart = oldText.lastIndexOf(",") + 1;
					if (selStart < selEnd) {
						newText = oldText.substring(selStart, Math.min(selEnd, oldText.length()));
						break;
					}
					oldText = oldText.substring(0, Math.max(selStart - 1, 0));
				} while (oldText.length() > 0);
				// Step past one leading space so selStart points at the token's first letter; for
				// "a, bob" with the cursor at the end, selStart goes from 2 to 3.
				if (newText.length() > 0 && newText.charAt(0) == ' ') {
					selStart++;
				}
				newText = newText.trim();
				if (!newText.equals("")) {
					// The trimmed token serves as both name and email, with a null id; setText
					// replaces the whole content, and the cursor is then moved to the end.
					SpannableStringBuilder builder = getSpanedText(selStart, 0, null, newText, newText, STATUS_NEW);
					setText(builder);
					setSelection(getText().length());
					mFilterStart = -1;
				}
			}
			consume = true;
		} else {
			consume = super.onKeyDown(keyCode, event);
		}

		return consume;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consume = false;
		if (!isFocused()) {
			consume = super.onTouchEvent(event);
		} else {
			// When focused, the superclass still handles the event first; the touch position is
			// then mapped to a text offset and tested against the chips.
			consume = super.onTouchEvent(event);

			int action = event.getActionMasked();
			float x = event.getX();
			float y = event.getY();
			int offset = getOffsetForPosition(x, y);
			// Offsets on trailing spaces or on spaces between chips are pulled back onto text or a
			// chip.
			offset = putOffsetInRange(offset);
			SpanContact tmpSpan = findChip(offset);

			if (tmpSpan != null) {
				// Releasing on a chip deletes it together with the spaces and commas after it.
				if (action == MotionEvent.ACTION_UP) {
					Editable mText = getText();
					int start = mText.getSpanStart(tmpSpan);
					int end = mText.getSpanEnd(tmpSpan);
					mOriginalSpan.remove(tmpSpan);
					mText.removeSpan(tmpSpan);
					// Extend end over every following space or comma, so "b, c, " with a chip on
					// "b" loses "b, " as a whole.
					while (end >= 0 && end < mText.length()) {
						if (mText.charAt(end) == ' ' || mText.charAt(end) == ',') {
							end = end + 1;
						} else {
							break;
						}
					}
					mText.delete(start, end);
					mSelectedContact = null;
				} else if (action == MotionEvent.ACTION_DOWN) {
					// Pressing redraws the chip in its pressed colors and keeps it as the selected
					// contact.
					mSelectedContact = tmpSpan;
					setSpanContactPress(true);

				} else if (action == MotionEvent.ACTION_CANCEL) {
					// Cancel redraws the touched chip as released and then forgets it.
					mSelectedContact = tmpSpan;
					setSpanContactPress(false);
					mSelectedContact = null;
				}
				// The event counts as consumed whenever it lands on a chip.
				consume = true;
			} else {
				// A cancel away from any chip still releases a chip pressed earlier, if one is
				// held in mSelectedContact.
				if (action == MotionEvent.ACTION_CANCEL) {
					setSpanContactPress(false);
					mSelectedContact = null;
				}
			}

		}
		return consume;
	}

	/**
	 * Replaces the selected chip's span with a freshly drawn one at the same start. mFilterStart
	 * is reset first so getSpanedText neither inserts a separator nor skips the chip, and textEnd
	 * 0 leaves the characters unchanged.
	 */
	private void setSpanContactPress(boolean press) {
		if (mSelectedContact != null) {
			mFilterStart = -1;
			Editable mText = getText();
			int start = mText.getSpanStart(mSelectedContact);
			mOriginalSpan.remove(mSelectedContact);
			mText.removeSpan(mSelectedContact);
			if (press) {
				setText(getSpanedText(start, 0, mSelectedContact.mId, mSelectedContact.mName, mSelectedContact.mEmail, STATUS_PRESS));
			} else {
				setText(getSpanedText(start, 0, mSelectedContact.mId, mSelectedContact.mName, mSelectedContact.mEmail, STATUS_RELEASE));
			}
			setSelection(length());
		}
	}

	/**
	 * Pulls an offset back to the nearest non-space character or chip. Offsets at or past the last
	 * non-space character are returned unchanged, and the result can reach -1 when only spaces lie
	 * before it.
	 */
	private int putOffsetInRange(int o) {
		int offset = o;
		Editable text = getText();
		int realLength = text.length();
		int len = text.length();
		for (int i = len - 1; i >= 0; i--) {
			if (text.charAt(i) == ' ') {
				realLength--;
			} else {
				break;
			}
		}
		// In "b, c" with a chip on "b", offset 2 is a space and not inside a chip, so it steps to
		// 1, the comma; findChip(1) then finds the chip on [0,1].
		if (offset < realLength) {
			while (offset >= 0) {
				Editable editable = getText();
				int nonSpaceOffset = findText(editable, offset);
				if (nonSpaceOffset != -1) {
					break;
				}
				SpanContact link = findChip(offset);
				if (link == null) {
					offset--;
				} else {
					break;
				}
			}
		}

		return offset;
	}

	private int findText(Editable text, int offset) {
		if (text.charAt(offset) != ' ') {
			return offset;
		} else {
			return -1;
		}
	}

	/**
	 * Matches offsets in (start, end], so a one-letter chip on [0,1] is hit only by offset 1;
	 * spans gone from the text report -1 and never match a non-negative offset.
	 */
	private SpanContact findChip(int offset) {
		Iterator iterator = mOriginalSpan.iterator();
		SpanContact contact;
		while (iterator.hasNext()) {
			contact = (SpanContact) iterator.next();
			int start = getText().getSpanStart(contact);
			int end = getText().getSpanEnd(contact);
			if (offset > start && offset <= end) {
				return contact;
			}
		}
		contact = null;

		return contact;
	}

	public void setFilterStart(int arg) {
		mFilterStart = arg;
	}

	public int getFilterStart() {
		return mFilterStart;
	}

	/**
	 * Empties the chip list before the text so the getters return nothing afterwards.
	 */
	public void clear() {
		mOriginalSpan.clear();
		mSelectContacts.clear();
		mSelectEmails.clear();
		setText("");
	}

	/* Span */
	public SpannableStringBuilder getSpanedText(int textStart, int textEnd, String id, String name, String email, int status) {
		// Spans are read from the current text before anything changes, because their old offsets
		// are needed below to place each one in the rebuilt string.
		Editable mText = getText();
		SpanContact[] originalSpan = mText.getSpans(0, mText.length(), SpanContact.class);
		mOriginalSpan.clear();
		for (int i = 0; i < originalSpan.length; i++) {
			mOriginalSpan.add(originalSpan[i]);
		}

		// A pressed chip becomes the selected contact; the other states add a chip only when a
		// name is given and no filter index is set.
		if (status == STATUS_PRESS) {
			TextPaint paint = getPaint();
			Bitmap tmpBitmap = createSelectedChip(name, paint, true);
			Drawable mDrawable = new BitmapDrawable(getResources(), tmpBitmap);
			mDrawable.setBounds(0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight());
			SpanContact tmpSpan = new SpanContact(mDrawable, id, name, email);
			mSelectedContact = tmpSpan;
			mOriginalSpan.add(tmpSpan);
		} else {
			if (name != null && mFilterStart == -1) {
				TextPaint paint = getPaint();
				Bitmap tmpBitmap = createSelectedChip(name, paint, false);
				Drawable mDrawable = new BitmapDrawable(getResources(), tmpBitmap);
				mDrawable.setBounds(0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight());
				SpanContact tmpSpan = new SpanContact(mDrawable, id, name, email);
				mOriginalSpan.add(tmpSpan);
			}
		}

		// Newlines are dropped and one trailing ',' or ';' is cut, so the separator can be
		// re-added uniformly below.
		String originString = getText().toString().replace("\n", "");
		if (originString.length() > 1 && (originString.charAt(originString.length() - 1) == ',' || originString.charAt(originString.length() - 1) == ';')) {
			originString = originString.substring(0, originString.length() - 1);
		}
		String editString;
		// textEnd is a length: when it is positive, the textEnd characters from textStart are
		// replaced by name. The callers in this class pass 0.
		if (originString.length() > 1 && textEnd > 0) {
			editString = originString.subSequence(0, textStart) + name + originString.subSequence(textStart + textEnd, originString.length());
			originString = editString;
		}

		// Replaces the one character at mFilterStart with ", ": "ab" with mFilterStart 1 becomes
		// "a, ".
		if (mFilterStart > -1) {
			String preString = (String) originString.subSequence(0, mFilterStart);
			String postString = "";
			if (mFilterStart + 1 <= originString.length()) {
				postString = (String) originString.subSequence(mFilterStart + 1, originString.length());
			}
			originString = preString + ", " + postString;
		}

		// name is dereferenced here, so it must not be null; its first letter is the only
		// character a chip keeps in the text.
		String sampleName = "";
		if (name.length() > 0) {
			sampleName = name.substring(0, 1);
		}

		String finalString;
		// For a new chip the typed name shrinks to its first letter: "bob" at textStart 0, ending
		// the text, becomes "b". A name followed by more text keeps its first letter, then ", "
		// and what follows once spaces are skipped.
		if (status == STATUS_NEW && mFilterStart == -1) {
			int newTextEnd = textStart + name.length();
			String tmp = "";
			if (originString.length() > 0) {
				if (newTextEnd < originString.length()) {
					String newString = originString.substring(0, newTextEnd);
					if (newTextEnd + 1 < originString.length()) {
						while (newTextEnd + 1 < originString.length()) {
							if (originString.charAt(newTextEnd + 1) == ' ') {
								newTextEnd++;
							} else {
								break;
							}
						}
						tmp = originString.substring(newTextEnd, originString.length() - 1);
					}
					newString = newString.substring(0, newString.length() - name.length() + 1);
					finalString = newString + ", " + tmp;
				} else if (newTextEnd == originString.length()) {
					finalString = originString.substring(0, originString.length() - name.length()) + sampleName;
				} else {
					finalString = originString + sampleName;
				}
			} else {
				finalString = sampleName;
			}
		} else {
			finalString = originString;
		}

		// Ensure the string ends in ", ": "b" becomes "b, ", "b," gets a space, and longer text
		// without that ending has it appended.
		int length = finalString.length();
		if (finalString.charAt(length - 1) == ',') {
			finalString = finalString + " ";
		} else if (finalString.length() == 1) {
			finalString = finalString + ", ";
		} else if (finalString.length() > 1) {
			if (!finalString.substring(finalString.length() - 2, finalString.length()).equals(", ")) {
				finalString = finalString + ", ";
			}
		}

		SpannableStringBuilder builder = new SpannableStringBuilder(finalString);

		// Spans still in the old text keep their offsets, cut at mFilterStart if it falls inside
		// them. Unless pressing, spans after textStart move left by name.length() - 1 for the
		// letters dropped, so with name "tom" a chip at 5 moves to 3.
		for (SpanContact span : mOriginalSpan) {
			int start = -1;
			if (mText != null && mText.length() != 0) {
				start = mText.getSpanStart(span);
			}
			if (start != -1) {
				int end = mText.getSpanEnd(span);
				if (start < mFilterStart && mFilterStart < end) {
					end = mFilterStart;
				}

				if (status != STATUS_PRESS) {
					if (start > textStart) {
						if (textEnd > 0) {
							start += name.length() - textEnd;
							end += name.length() - textEnd;
						}
						start -= name.length() - 1;
						end -= name.length() - 1;
					}
				}

				// Shift a span off any space or comma it would start on, keeping its length.
				while (start >= 0 && start < builder.length() && (builder.charAt(start) == ' ' || builder.charAt(start) == ',')) {
					start++;
					end++;
				}
				// Spans that would end past the new text are left out of the builder.
				if (start >= 0 && end <= builder.length()) {
					builder.setSpan(span, start, end, 33);
				}
			} else {
				// The new chip is absent from the old text, so it covers the single first letter
				// placed at textStart.
				if (textStart >= 0 && sampleName.length() + textStart <= builder.length()) {
					builder.setSpan(span, textStart, sampleName.length() + textStart, 33);
				}
			}
		}

		return builder;
	}

	/**
	 * Chip height is 40 px, unless the icon is taller, in which case it is the icon height plus
	 * 20. The delete area is at least that height. Width is the larger of four delete widths and
	 * the text width plus 2*padding plus two delete widths, so text 100 px wide with a 40 px
	 * delete area gives max(160, 200) = 200.
	 */
	private Bitmap createSelectedChip(String contact, TextPaint paint, boolean press) {
		int height = CHIP_HEIGHT;
		int deleteWidth = DELETE_RANGE;
		int padding = PADDING;

		if (height < mChipIcon.getIntrinsicHeight()) {
			height = mChipIcon.getIntrinsicHeight() + 2 * padding;
		}
		if (deleteWidth < height) {
			deleteWidth = height;
		}

		int width;
		CharSequence s = contact;
		// Text is cut to fit MAX_CHIP_WIDTH minus the delete area, at the text size ellipsizeText
		// sets.
		s = ellipsizeText(s, paint, MAX_CHIP_WIDTH - deleteWidth);
        float r = Math.max(deleteWidth*4,((int)Math.floor(paint.measureText(s, 0, s.length())))+
        		padding *2 + deleteWidth*2);
        width = (int)r;

		Bitmap tmpBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tmpBitmap);

		// With no background drawable nothing is drawn, leaving a transparent bitmap.
		if (mChipBackgroundPressed != null) {
			mChipBackgroundPressed.setBounds(0, 0, width, height);
			mChipBackgroundPressed.draw(canvas);

			// Released chips use the normal icons and a fixed color, pressed chips the pressed
			// icons and a green. The paint is the view's own, so the color and size set here stay
			// on it.
			if (press != true) {
				int color = -7829368;
				paint.setColor(color);
				Rect textPaddingRect = new Rect();
				// The text x is 2*padding plus the icon width, because textPaddingRect is filled
				// by getPadding only after this call.
				canvas.drawText(contact, textPaddingRect.left + padding * 2 + mChipIcon.getIntrinsicWidth(), getTextYOffset((String) s, paint, height), paint);

				mChipBackgroundPressed.getPadding(textPaddingRect);
				// The icon sits padding inside the background's padding at the left; the delete
				// icon fills the right deleteWidth strip, inset the same way.
				mChipIcon.setBounds(textPaddingRect.left + padding, textPaddingRect.top + padding, textPaddingRect.left + padding + mChipIcon.getIntrinsicWidth(),
						height - textPaddingRect.bottom - padding);
				mChipIcon.draw(canvas);

				mChipDeleteNormal.setBounds(width - deleteWidth + textPaddingRect.left + padding, textPaddingRect.top + 0 + padding, width - textPaddingRect.right - padding, height
						- textPaddingRect.bottom - padding);
				mChipDeleteNormal.draw(canvas);
			} else {
				int color = Color.argb(255, 135, 180, 40);
				paint.setColor(color);
				Rect textPaddingRect = new Rect();
				canvas.drawText(contact, textPaddingRect.left + padding * 2 + mChipIconPress.getIntrinsicWidth(), getTextYOffset((String) s, paint, height), paint);

				mChipBackgroundPressed.getPadding(textPaddingRect);
				mChipIconPress.setBounds(textPaddingRect.left + padding, textPaddingRect.top + padding,
						textPaddingRect.left + padding + mChipIconPress.getIntrinsicWidth(), height - textPaddingRect.bottom - padding);
				mChipIconPress.draw(canvas);

				mChipDeletePress.setBounds(width - deleteWidth + textPaddingRect.left + padding, textPaddingRect.top + 0 + padding, width
						- textPaddingRect.right - padding, height - textPaddingRect.bottom - padding);
				mChipDeletePress.draw(canvas);
			}

		}

		return tmpBitmap;
	}

	private CharSequence ellipsizeText(CharSequence text, TextPaint p, float avail) {

		// Sets a text size of 20 on the paint it is given, and later measuring and drawing with
		// that paint use this size.
		p.setTextSize(20);
		return TextUtils.ellipsize(text, p, avail, TextUtils.TruncateAt.END);
	}

	private float getTextYOffset(String s, TextPaint paint, int h) {

        Rect bounds = new Rect();
        paint.getTextBounds(s, 0, s.length(), bounds);
        // The baseline centers the glyph height less the descent: h 40 and actual 14 give 40 - (13
        // + 1) = 26.
        int actual = bounds.bottom - bounds.top
                - (int) paint.descent();
        return (float) h - ((h - actual) / 2 + 1);
 
	}

	private void markError(boolean gone) {
		if (gone) {
			setError(null);
		} else {
			setError(null);
		}
	}

	/**
	 * Email of each chip still in the text, in mOriginalSpan order; the name and id getters below
	 * filter the same way.
	 */
	public String[] getSelectedContactEmail() {

		ArrayList<String> tmpSelectEmailList = new ArrayList<String>();

		for (SpanContact span : mOriginalSpan) {
			if (getText().getSpanStart(span) > -1) {
				tmpSelectEmailList.add(span.mEmail);
			}
		}
		
		String tmpListToArray[] = new String[tmpSelectEmailList.size()];

		return tmpSelectEmailList.toArray(tmpListToArray);
	}

	public String[] getSelectedContactName() {

		ArrayList<String> tmpSelectContactsList = new ArrayList<String>();

		for (SpanContact span : mOriginalSpan) {
			if (getText().getSpanStart(span) > -1) {
				tmpSelectContactsList.add(span.mName);
			}
		}
		
		String tmpListToArray[] = new String[tmpSelectContactsList.size()];

		return tmpSelectContactsList.toArray(tmpListToArray);
	}

	public String[] getSelectedContactId() {

		ArrayList<String> tmpSelectContactsList = new ArrayList<String>();

		for (SpanContact span : mOriginalSpan) {
			if (getText().getSpanStart(span) > -1) {
				tmpSelectContactsList.add(span.mId);
			}
		}
		
		String tmpListToArray[] = new String[tmpSelectContactsList.size()];

		return tmpSelectContactsList.toArray(tmpListToArray);
	}

	/**
	 * Image span for one chip, aligned to the baseline, carrying the contact's id, name and email
	 * for the getters.
	 */
	private class SpanContact extends DynamicDrawableSpan {

		private Drawable mDrawable;
		private String mId;
		private String mName;
		private String mEmail;
		private Context mContext;
		private int mResourceId;

		public SpanContact(Drawable d, String id, String name, String email) {
			super(DynamicDrawableSpan.ALIGN_BASELINE);
			mDrawable = d;
			mId = id;
			mName = name;
			mEmail = email;
		}

		@Override
		public Drawable getDrawable() {
			Drawable d = null;
			if (mDrawable != null) {
				d = mDrawable;
			} else {
				try {
					d = mContext.getResources().getDrawable(mResourceId);
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				} catch (Exception e) {
				}
			}
			return d;
		}

	}

	/**
	 * Wraps a caller's validator. isValid delegates to it, or accepts everything when none is set,
	 * and fixText only records the failure and returns the text unchanged so the token stays.
	 */
	private class ForwardValidator implements AutoCompleteTextView.Validator {
		private AutoCompleteTextView.Validator mValidator = null;

		@Override
		public CharSequence fixText(CharSequence invalidText) {
			mIsValid = false;
			return invalidText;
		}

		@Override
		public boolean isValid(CharSequence text) {
			if (mValidator != null) {
				return mValidator.isValid(text);
			} else {
				return true;
			}
		}

		public void setValidator(AutoCompleteTextView.Validator validator) {
			mValidator = validator;
		}

	}

}
