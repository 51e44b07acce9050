/*
 * Hosts one RichEditText inside a note-page object and keeps the page's undo history in step with
 * typing, pasting, styling and undo or redo. Typed edits reach the undo stack through a
 * TextWatcher whose beforeTextChanged, onTextChanged and afterTextChanged callbacks share the
 * mRecordStart, mRecordOffset and mNeed* flags. A record opens at a space, newline, multi-byte
 * input or index 0, and afterTextChanged grows it until the next boundary. Style methods snapshot
 * text before and after applyEffect and push an UndoSpanChange only when isSpanChanged reports a
 * difference. Undo and redo entry points wrap their edits in lockUndoRecordInfo and
 * unLockUndoRecordInfo so the watcher records nothing while replaying. The box grows to page size
 * while editing, shrinks back to the child when focus leaves, and can lock its first-line width, a
 * fact it stores on the current undo object.
 */
package com.galdador.android.acernote.media;

import android.content.Context;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.book.NoteObject;
import com.galdador.android.acernote.book.NotePage;
import com.galdador.android.acernote.book.ObjectContainerView;
import com.galdador.android.acernote.book.PageConstants;
import com.galdador.android.acernote.data.DataConstants;
import com.galdador.android.acernote.data.NoteObjectData;
import com.galdador.android.acernote.richtext.RichEditData;
import com.galdador.android.acernote.richtext.RichEditHtml;
import com.galdador.android.acernote.richtext.RichEditText;
import com.galdador.android.acernote.richtext.Selection;
import com.galdador.android.acernote.richtext.SpanEffect;
import com.galdador.android.acernote.undo.UndoObject;
import com.galdador.android.acernote.undo.UndoObjectData;
import com.galdador.android.acernote.undo.UndoSpanChange;
import com.galdador.android.acernote.undo.UndoText;
import com.galdador.android.acernote.undo.UndoTextChange;

public class TextBoxView extends NoteObject {
    /**
     * Margin taken off NoteUtil.PAGE_WIDTH and PAGE_HEIGHT by expandLayout, initLayout and
     * initLayoutHeight, so an expanded box ends 20 px inside the page edges.
     */
    public static final int PADDING = 20;
    /**
     * Serves as both the paragraph separator for getParagraphStart and getParagraphEnd and a word
     * boundary that opens a new undo record.
     */
    private static char NEW_LINE = '\n';

	/**
	 * Clicks spaced more than 500 ms apart run the click handler with no delay; closer clicks are
	 * delayed by the two values below.
	 */
	private static final int MAX_DOUBLE_CLICK_DURATION = 500;
	/**
	 * Delay for a close second click is 150 minus the gap, clamped below at MIN_DELAY_TIME: a 30
	 * ms gap gives 120 ms and an 80 ms gap gives 70, raised to 100 ms.
	 */
	private static final int DEFAULT_DELAY_TIME = 150;
	private static final int MIN_DELAY_TIME = 100;

	/**
	 * Time of the previous click in milliseconds; starting at 0 makes the first gap huge, so the
	 * first click always runs at once.
	 */
	private long mClickTime = 0;
    /**
     * Font settings shared with the page; validateFontSetData refreshes it from the text, and
     * applyTextBullet writes into its bulletData.
     */
    private RichEditData.FontSetData mFontSetData;
    private InputMethodManager mInputMethodManager;
    /**
     * Set by showSoftKeyboard and cleared by clearTextBoxFocus; onTouchEvent and longPress branch
     * on it.
     */
    private boolean mInTextEditMode = false;
    private RichEditText mRichEditText;
    /**
     * Becomes true once the box is scaled or resized, and cloneState copies it between boxes.
     */
    private boolean mHadScaled = false;
    /**
     * HTML content handed to the constructor and parsed only in loadObjectContent; null leaves the
     * box empty.
     */
    private String mText;
    /**
     * Line count seen at the last layout pass; -1 means no count has been read since focus was
     * cleared, so the first-line lock in the layout listener cannot fire on that pass.
     */
    private int mOldLineCount = -1;

    /**
     * When true, afterTextChanged writes the text from mRecordStart over mRecordOffset chars into
     * the current UndoText, or builds a replace record if a replace is pending.
     */
    private boolean mNeedToRecord = false;
    /**
     * While true, onTextChanged stops opening or growing records and beforeTextChanged ignores
     * deletions; set during undo, redo and paste, and after a multi-character deletion.
     */
    private boolean mHasAddUndo = false;
    /**
     * Forces the next insertion to open a fresh UndoText at mRecordStart even when the inserted
     * character is not a word boundary.
     */
    private boolean mNeedToAddUndo = false;
    /**
     * Set by the selection listener when a forward range exists, and cleared at the end of every
     * beforeTextChanged so it applies only to the very next edit.
     */
    private boolean mRangeSelected = false;
    /**
     * Marks a deletion of more than one character with no selection, handled on a later insertion
     * in onTextChanged.
     */
    private boolean mReduntantBack = false;
    /**
     * False suppresses span copying and applySpanEffects for one edit; afterTextChanged sets it
     * back to true.
     */
    private boolean mNeedToUpdateSpan = true;

    /**
     * Start index and length of the text that the current add record covers; afterTextChanged
     * copies exactly this range into it.
     */
    private int mRecordStart = 0;
    private int mRecordOffset = 0;
    /**
     * Caret position right after the last edit (start + count); a click elsewhere opens a new undo
     * record.
     */
    private int mEditCursor = 0;
    /**
     * Length of the last forward selection; a deletion of exactly this many characters counts as
     * deleting the selection, anything else as a replace.
     */
    private int mSelectLength = 0;
   
    /**
     * Last UndoText or UndoTextChange pushed, which later edits keep filling and which receives
     * the first-line width flag; span-change records never replace it.
     */
    private UndoObject<?> mCurrentUndoTextObject;
    /**
     * Net change in text length made by the last edit: 1 for one typed character, negative for
     * deletions.
     */
    private int mAddTextCount = 0;
    /**
     * Set by redoCheckIfLockFirstLineWidth so the width lock from the next layout pass is not
     * written into the current undo object a second time.
     */
    private boolean mRedoToFixFirstLineWidth;

    public TextBoxView(Context context, NotePage page,
            ObjectContainerView parent) {
        super(context, page, parent);
        init(context, null);
    }

    /**
     * The text argument is HTML; it is parsed only when loadObjectContent runs, not here.
     */
    public TextBoxView(Context context, NotePage page,
            ObjectContainerView parent, String text) {
        super(context, page, parent);
        init(context, text);
    }

    /**
     * Builds the child editor and caches services and the page's font data; the child is added as
     * a view and wired to its listeners only later, in initRichEditText.
     */
    private void init(Context context, String text) {
        mInputMethodManager = (InputMethodManager) context.getApplicationContext().
               getSystemService(Context.INPUT_METHOD_SERVICE);
        mObjectType = DataConstants.OBJECT_TYPE_EDITBOX;
        mFontSetData = mNotePage.getFontSetData();
        mResizeLimit = false;
        mRichEditText = new RichEditText(context, mNotePage, mParent);
        mText = text;
    }

    /**
     * Adding the child, loading mText and attaching every listener all happen here, so the box has
     * no editor view until this is called.
     */
    @Override
    public void loadObjectContent() {
        initRichEditText(mText);
    }
    
    /**
     * On touch-up, leaves object editable mode if it is active, or else ends text editing by
     * hiding the keyboard, which also clears focus and shrinks the box. Returns false so the event
     * is not consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (isEditable()) {
                mParent.disableObjEditableMode();
            } else if (mInTextEditMode) {
                hideSoftKeyboard();
                mParent.resetCurrentView();
            }
        }
        return false;
    }


    private void initRichEditText(String text) {
        /* Set all the common behaviors of RichEditText. */
        /* Capitalize the first character of each sentence. */
        mRichEditText.setInputType(mRichEditText.getInputType()
                | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from replacing the page with its full-screen
        // extract editor.
        mRichEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        addView(mRichEditText, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        /* Set RichEditText to the top-left corner. */
        mRichEditText.setGravity(Gravity.TOP);

        // Loaded text leaves the caret index at its end and syncs the font data; initUndoObject
        // then arms a record, so continuing the last word is captured from its preceding space.
        if (text != null) {
            Spannable sp = (Spannable) RichEditHtml.fromHtml(text);
            mRichEditText.setText(sp, TextView.BufferType.SPANNABLE);
            mEditCursor = mRichEditText.getText().length();
            mRichEditText.validateFontSetData(mFontSetData);
            initUndoObject();
        }

        // Routes text selection through mActionBarCallback, which strips the standard copy, cut,
        // paste and select-all items.
        mRichEditText.setCustomSelectionActionModeCallback(mActionBarCallback);
            
        // Locks the first-line width when a one-line box starts to wrap, but only outside object
        // editable mode, with no fixed bottom and no lock already set. A single typed character at
        // the end or at index 1 keeps the old width; a larger insertion locks to the first line's
        // desired width plus 32. Either way the current undo object is flagged so undo can release
        // the lock.
        mRichEditText.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                    int bottom, int oldLeft, int oldTop, int oldRight,
                    int oldBottom) {
                if (!isEditable() && !mRichEditText.hasResizedBottom()) {
                    int newLineCount = mRichEditText.getLineCount();
                    if (!mRichEditText.isFixedFirstLineWidth()
                            && mOldLineCount == 1 && newLineCount != mOldLineCount) {
                        if (mAddTextCount == 1) {
                            int selectionStart = mRichEditText.getSelectionStart();
                            // Covers typing at the end of the line or as the first character; a
                            // newline typed elsewhere is locked by checkIfLockWidthByTypeENTER.
                            if (selectionStart == mRichEditText.length()
                                    || selectionStart == 1) {
                                // Keeps the width the box had before this layout, so the wrap
                                // lands where the line became too long.
                                lockWidth(oldRight - oldLeft);
                                if (mCurrentUndoTextObject instanceof UndoText)
                                {
                                    ((UndoText)mCurrentUndoTextObject).setIsFixedFirstLineWidth(true);
                                } else if (mCurrentUndoTextObject instanceof UndoTextChange) {
                                    ((UndoTextChange)mCurrentUndoTextObject).setIsFixedFirstLineWidth(true);
                                }
                            }
                        } else if (mAddTextCount > 1) {
                            lockWidth(mRichEditText.getDesiredWidth(mRichEditText
                                    .getFirstLineEnd()) + 32);
                            /* When a redo has already fixed the first line width, the width lock
                             * triggered by this layout change must not be recorded into the
                             * current undo object.
                             */
                            if (mRedoToFixFirstLineWidth) {
                              mRedoToFixFirstLineWidth = false;
                            } else {   
                                if (mCurrentUndoTextObject instanceof UndoText)
                                {
                                    ((UndoText)mCurrentUndoTextObject).setIsFixedFirstLineWidth(true);
                                } else if (mCurrentUndoTextObject instanceof UndoTextChange) {
                                    ((UndoTextChange)mCurrentUndoTextObject).setIsFixedFirstLineWidth(true);
                                }
                            }
                        }
                    }
                    // Updated on every qualifying pass so the next pass compares against this
                    // layout's count.
                    mOldLineCount = newLineCount;
                }
            }
        });

        // Android calls beforeTextChanged, onTextChanged and afterTextChanged in that order for
        // each edit. All three ignore edits made while the child reports isUpdatingLayout, and
        // they pass state to one another through the fields at the end of this watcher.
        mRichEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!mRichEditText.isUpdatingLayout()) {
                    // Example: text that was 5 chars and is now 6 gives mAddTextCount 1; a
                    // backspace from 6 to 5 gives -1, which triggers the unlock check below.
                    mAddTextCount = s.length() - mBeforeTextLength;
                    mBeforeTextLength = s.length();
                    checkIfUnlockWidthByTypeENTER();

                    // Copies the spans of the replaced text onto the new text at start, over
                    // min(old length, count) characters; replacing a bold "ab" with "xyz" bolds
                    // "xy".
                    if (count > 0 && mNeedToUpdateSpan && mOldCharSequence != null) {
                        // Copy the span effects of the replaced text onto the new text.
                        int copyLength;
                        if (mOldCharSequence.length() > count) {
                            copyLength = count;
                        } else {
                            copyLength = mOldCharSequence.length();
                        }
                        CharSequence csTemp = mOldCharSequence.subSequence(0, copyLength);
                        mRichEditText.copySpanEffects((Spannable) csTemp, 0, copyLength, start);
                    }
                    // Only net insertions can open or grow an add record; pure deletions were
                    // already recorded in beforeTextChanged.
                    if (count > before) {
                    	if (!mHasAddUndo) {
                            // Index of the last inserted character. Typing a space at index 7
                            // gives start 7 and count 1, so position 7 holds ' ' and a new record
                            // opens there.
                            int position = start + (count - 1);
                            CharSequence csBuffer = s.subSequence(start, start + count);
                            // Boundaries that open a record: the first character of the text, a
                            // space, a newline, or input containing any multi-byte character, such
                            // as an IME-composed word.
                            if ((position == 0) || (s.charAt(position) == ' ')			
                                    || (s.charAt(position) ==  NEW_LINE)     
                                    || !isSingleByte(csBuffer)) {          
                                mNeedToAddUndo = true;
                                mRecordStart = start;
                                mRecordOffset = 0;
                            }
                            // Opens an empty UndoText at mRecordStart; setting mNeedToRecord makes
                            // afterTextChanged fill it with the growing range.
                            if (mNeedToAddUndo) {
                                mNeedToAddUndo = false;
                                mNeedToRecord = true;
                                addTextUndoObject(UndoObjectData.UNDO_TYPE_TEXT_ADD, mRecordStart);
                                // Called after addTextUndoObject, so mCurrentUndoTextObject is the
                                // UndoText that the Enter check casts to.
                                checkIfLockWidthByTypeENTER(s.charAt(position));
                            }
                            // Example: a record opened at 10 by a space gets offset 1; typing "ab"
                            // raises it to 3, so the record holds " ab".
                            if (mNeedToRecord) {
                                mRecordOffset += (count - before);
                            }
                        } else {
                            // First insertion after a multi-character deletion: it clears the
                            // block so recording can resume, and turns off span effects for the
                            // afterTextChanged that follows.
                            if (mReduntantBack) {
                                mReduntantBack = false;
                                mHasAddUndo = false;
                                mNeedToUpdateSpan = false;
                                // When the new text is shorter than the captured old text, the
                                // leftover tail of the old text is recorded as deleted at start +
                                // count, and the next typed character opens a new record.
                                if (count < mOldCharSequence.length()) {
                                    addTextUndoObject(UndoObjectData.UNDO_TYPE_TEXT_DELETE, start
                                            + count);
                                    ((UndoText) mCurrentUndoTextObject).setTextData(
                                            start + count,
                                            mOldCharSequence.subSequence(count, 
                                                    mOldCharSequence.length()));
                                    mNeedToRecord = false;
                                    mNeedToAddUndo = true;
                                    mRecordStart = getRecordStart(start + count);
                                    mRecordOffset = start + count - mRecordStart;
                                }
                            }
                        }
                    }
                    // Track the cursor position after the change.
                    mEditCursor = start + count;
                }
            }

            // Runs on any net shrink. Back at one line with no fixed bottom, the width lock is
            // released and the box expands to page size. The action popup is hidden on every
            // shrink.
            private void checkIfUnlockWidthByTypeENTER() {
                if (mAddTextCount < 0) {
                    if (mRichEditText.getLineCount() == 1
                            && !mRichEditText.hasResizedBottom()) {
                        mRichEditText.setIsFixedFirstLineWidth(false);
                        expandLayout();
                    }
                    mRichEditText.hideActionPopupWindow();
                }
            }

            // Handles Enter pressed in the middle of a one-line box: the width locks to the text
            // width up to the caret plus 32. Enter at the end or at index 1 is left to the layout
            // listener.
            private void checkIfLockWidthByTypeENTER(char changedChar) {
                if (!mRichEditText.isLayoutLocked() && changedChar == NEW_LINE
                        && !isEditable() && mOldLineCount == 1 && mAddTextCount == 1) {
                    int selectionStart = mRichEditText.getSelectionStart();
                    if (selectionStart != mRichEditText.length()
                            && selectionStart != 1) {
                        lockWidth(mRichEditText.getDesiredWidth(selectionStart) + 32);
                        ((UndoText)mCurrentUndoTextObject).setIsFixedFirstLineWidth(true);
                    }
                }
            }

            // Classifies net deletions before they happen, while the removed text is still in s:
            // an exact selection delete, typing over a selection (replace), a single backspace, or
            // a larger unselected removal.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!mRichEditText.isUpdatingLayout()) {
                    if (count > 0) {
                        // Saves the text about to be replaced, for span copying in onTextChanged
                        // and for the redundant-delete record; when count is 0 the previous value
                        // stays.
                        mOldCharSequence = s.subSequence(start, start + count);
                    }

                    if ((count > after) && (!mHasAddUndo)) {
                        // Action for text deletion.
                        if (mRangeSelected) {
                            // Example: selection 4..9 (length 5). Backspace gives count 5 and
                            // after 0, a difference of 5, so a delete record for 4..9 is made.
                            // Typing "x" over it gives a difference of 4, so the edit is treated
                            // as a replace.
                            if ((count - after) == mSelectLength) {
                                addTextUndoObject(UndoObjectData.UNDO_TYPE_TEXT_DELETE, start
                                        + after);
                                ((UndoText) mCurrentUndoTextObject).setTextData(
                                        start + after,
                                        s.subSequence(start + after, start + count));
                                mNeedToRecord = false;
                                mNeedToAddUndo = true;
                                // After a deletion at the end of the text, getRecordStart moves
                                // back to the last space or newline, so continued typing is
                                // recorded with the rest of that word.
                                mRecordStart = getRecordStart(start + after);
                                mRecordOffset = start + after - mRecordStart;
                            } else {
                                // Replace.
                                mTextReplaced = true;
                                mNeedToRecord = true;
                                mBeforeChangeChars = s.subSequence(start, start + count);
                                mReplaceStart = start;
                                mReplaceEnd = start + after;
                            }
                        } else {
                            // A single backspace, for example "abc" with start 2, count 1 and
                            // after 0, records "c" as deleted at 2.
                            if (count == (after + 1)) {
                                addTextUndoObject(UndoObjectData.UNDO_TYPE_TEXT_DELETE, start
                                        + after);
                                ((UndoText) mCurrentUndoTextObject).setTextData(
                                        start + after,
                                        s.subSequence(start + after, start + count));
                                mNeedToRecord = false;
                                mNeedToAddUndo = true;
                                mRecordStart = getRecordStart(start + after);
                                mRecordOffset = start + after - mRecordStart;
                            } else {
                                // A larger removal with no selection, such as an IME shrinking a
                                // composed word, is not recorded here; recording is blocked until
                                // onTextChanged sees an insertion.
                                mReduntantBack = true;
                                mHasAddUndo = true;
                                mNeedToRecord = false;
                            }
                        }
                    }
                    // Cleared on every edit so a stale selection cannot turn a later deletion into
                    // a selection delete.
                    mRangeSelected = false;
                }
            }
            // Set in beforeTextChanged when text typed over a selection differs in length from it;
            // consumed in afterTextChanged.
            private boolean mTextReplaced = false;

            // Reapplies span effects from the font data, then either finishes a pending replace
            // record or rewrites the current add record with its now longer text range.
            @Override
            public void afterTextChanged(Editable s) {
                if (!mRichEditText.isUpdatingLayout()) {
                    if (mNeedToUpdateSpan) {
                        mRichEditText.applySpanEffects(mFontSetData);
                    }

                    if (mNeedToRecord) {
                        if (mTextReplaced) {
                            // Replaced.
                            mTextReplaced = false;
                            mNeedToRecord = false;
                            // mReplaceEnd is start + after, so this slice is exactly the text that
                            // replaced the selection.
                            addTextReplaceUndoObject(mReplaceStart,
                                    mBeforeChangeChars,
                                    s.subSequence(mReplaceStart, mReplaceEnd));
                            // The next typed character opens a fresh add record right after the
                            // replacement, offset 0.
                            mNeedToAddUndo = true;
                            mRecordStart = mReplaceEnd;
                            mRecordOffset = 0;
                        } else {
                            ((UndoText) mCurrentUndoTextObject).setTextData(mRecordStart,
                                    s.subSequence(mRecordStart, mRecordStart
                                            + mRecordOffset));
                        }
                    }

                    // Restores span handling after an edit that skipped it, whether from the
                    // redundant-delete branch or from lockUndoRecordInfo.
                    if (!mNeedToUpdateSpan) {
                        mNeedToUpdateSpan = true;
                    }
                }
            }
            
            // Backup the deleted string(object) for later recovery
            private CharSequence mOldCharSequence;

            // Used for replace action.
            private CharSequence mBeforeChangeChars;
            // Text length after the previous edit, used to compute mAddTextCount.
            private int mBeforeTextLength;
            // Start of a pending replace and end of its new text, kept between beforeTextChanged
            // and afterTextChanged.
            private int mReplaceStart;
            private int mReplaceEnd;
        });
        
        // Selection changes update the range state used to classify deletions and refresh the font
        // toolbar; pastes are performed here rather than by the editor.
        mRichEditText.setOnTextActionListener(new RichEditText.OnTextActionListener() {
            @Override
            public void onTextSelectionChanged() {
                if (!mRichEditText.isUpdatingLayout()) {
                    Selection selection = new Selection(mRichEditText);
                    // Only a forward non-empty range sets the flag; a collapsed caret leaves it to
                    // be cleared by the next beforeTextChanged.
                    if ((selection.end != selection.start)
                            && (selection.end > selection.start)) {
                        mRangeSelected = true;
                        mSelectLength = selection.end - selection.start;
                    }
                    updateFontToolBar();
                }
            }

            // Pastes as one replace record. The lock stops the watcher from recording the edit a
            // second time, and the spans of the pasted text are copied character by character
            // afterward.
            @Override
            public void onTextPasted(CharSequence taintedCharSequence, Selection selection) {
                lockUndoRecordInfo();

                CharSequence beforeChars = mRichEditText.getText().subSequence(selection.start,
                        selection.end);
                addTextReplaceUndoObject(selection.start, beforeChars, taintedCharSequence);

                getEditableText().replace(selection.start, selection.end, taintedCharSequence, 0,
                        taintedCharSequence.length());
                mRichEditText.copyCharSpanEffects((Spannable) taintedCharSequence, 0,
                        taintedCharSequence.length(), selection.start);
                updateFontToolBar();

                unLockUndoRecordInfo();

                // The unlock arms a new record with offset 0, so typing right after the paste
                // starts a record at its end.
                mRecordStart = selection.start + taintedCharSequence.length();
            }
        });

        // Debounces clicks: any pending handler is cancelled before another is posted, so a fast
        // double click runs onRichEditTextClick once, after the computed delay.
        mRichEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                long diffTime = System.currentTimeMillis() - mClickTime;
                mClickTime = System.currentTimeMillis();
                if (diffTime > MAX_DOUBLE_CLICK_DURATION) {
                    mRichEditText.removeCallbacks(mRichEditTextClick);
                    mRichEditText.postDelayed(mRichEditTextClick, 0);
                } else {
                    int delayTime = DEFAULT_DELAY_TIME - (int) diffTime;
                    if (delayTime > MIN_DELAY_TIME) {
                        delayTime = DEFAULT_DELAY_TIME - (int) diffTime;
                    } else {
                        delayTime = MIN_DELAY_TIME;
                    }
                    mRichEditText.removeCallbacks(mRichEditTextClick);
                    mRichEditText.postDelayed(mRichEditTextClick, delayTime);
                }
            }
        });

        // Removes the box's rotation while the editor has focus and restores the saved angle when
        // focus leaves, also hiding the keyboard and popup then.
        mRichEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            private float mAngle;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mAngle = getRotation();
                    if (mAngle != 0) {
                        setRotation(0);
                    }
                } else {
                    hideSoftKeyboard();
                    mRichEditText.hideActionPopupWindow();
                    if (mAngle != 0) {
                        setRotation(mAngle);
                    }
                }
            }
        });

    }

    
    /**
     * Posted by the click listener, which uses removeCallbacks with this same instance to cancel a
     * pending run.
     */
    private Runnable mRichEditTextClick = new Runnable() {
        @Override
        public void run() {
            onRichEditTextClick();
        }
    };

    /**
     * Starts text editing only when the page's object-container layer is active. The box grows
     * (height only when the width is locked) and a new undo record is armed if the caret moved
     * from the last edit position or no record is pending.
     */
    private void onRichEditTextClick() {
		// Leave object editable mode before text editing
    	if(isEditable()){
            mParent.disableObjEditableMode();
        }
        if (mNotePage.getLayerId() == PageConstants.LAYER_TYPE_OBJECTCONTAINER) { //canvas is draw layer 
            showSoftKeyboard();
            mParent.setCurrentEditView(TextBoxView.this);
            if (mRichEditText.isLayoutLocked()) { //textbox locked by widthmodify
                initLayoutHeight();
            } else {
                expandLayout();
            }
            mRichEditText.hideActionPopupWindow();
            mRichEditText.showPaste();

            Selection selection = new Selection(mRichEditText);
            if ((selection.start != mEditCursor) || (!mNeedToAddUndo)) {
                mNeedToAddUndo = true;
                initUndoObject();
                mRecordStart = selection.start;
                // Right after assigning mRecordStart this is 0, so the record begins exactly at
                // the caret.
                mRecordOffset = selection.start - mRecordStart;
            }
        }
    }

	public interface OnTextChangeListener {
		void onTextChangeLine();
	}

    /**
     * Lays the box out, sets the child's bottom and right to the box height and width, then lays
     * the box out again with the same bounds. With hasFixedLayout the height is also kept as the
     * child's fixed bottom.
     */
    public void resetLayout(int left, int top, int right, int bottom, boolean hasFixedLayout) {
        layout(left, top, right, bottom);
        if (hasFixedLayout) {
            mRichEditText.setResizedBottom(bottom - top);
        } else {
            mRichEditText.resetResizedBottom();
        }
        mRichEditText.setBottom(bottom - top);
        mRichEditText.setRight(right - left);
        layout(left, top, right, bottom);
    }
    
    /**
     * Keeps left, top and right and stretches the bottom to the page height minus PADDING; used
     * when the width is locked.
     */
    private void initLayoutHeight() {
        layout(getLeft(), getTop(), getRight(), NoteUtil.PAGE_HEIGHT - PADDING);
    }
    
    /**
     * Stretches the box to the page's right and bottom margins so text can flow freely while
     * editing.
     */
    public void expandLayout() {
        layout(getLeft(), getTop(), NoteUtil.PAGE_WIDTH - PADDING, NoteUtil.PAGE_HEIGHT - PADDING);
    }

    /**
     * Shrinks the box to the child's measured size; a locked width keeps the box's right edge and
     * adjusts only the bottom.
     */
    public void fixLayoutWithRichEditText() {
        if (mRichEditText.isLayoutLocked()) {
            setBottom(getTop() + mRichEditText.getBottom() - mRichEditText.getTop());
        } else {
            layout(getLeft(), getTop(), getLeft() + mRichEditText.getRight()
                    - mRichEditText.getLeft(), getTop() + mRichEditText.getBottom()
                    - mRichEditText.getTop());
        }
    }
    
    public void initLayout(int left, int top) {
        layout(left, top, NoteUtil.PAGE_WIDTH - PADDING, NoteUtil.PAGE_HEIGHT - PADDING);
    }

    public Editable getEditableText() {
        return mRichEditText.getEditableText();
    }

    /**
     * Also requests focus on the editor as a side effect.
     */
    public EditText getEditView() {
        mRichEditText.requestFocus();
        return mRichEditText;
    }

    /**
     * After paste, a one-shot layout listener removes itself and then clears focus, fixes the
     * bottom to the current height and switches the box to editable mode once the pasted text has
     * been laid out.
     */
    public void pasteFromClipboardManager() {
        mRichEditText.onTextContextMenuItem(android.R.id.paste);
        mRichEditText.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                mRichEditText.removeOnLayoutChangeListener(this);
                clearTextBoxFocus();
                adjustBottom();
                setEditable();
            }
        });
    }
    
    
    public void copyTextBoxView() {
        // Copies the full text, 0 to length, whatever is selected.
        mRichEditText.copy(new Selection(0, mRichEditText.length()));
    }

    public float getTextBoxViewCursorBottom() {
        // Converts the editor's cursor bottom into the parent's coordinates by adding this box's
        // Y.
        return getY() + mRichEditText.getCursorBottom();
    }

    public boolean hadScaled() {
        return mHadScaled;
    }
    
    public void cloneText(TextBoxView textBoxView) {
        mRichEditText.setText(textBoxView.getEditableText());
    }

    public void cloneState(TextBoxView textBoxView) {
        // Like cloneText, but also carries over the scaled flag.
        mRichEditText.setText(textBoxView.getEditableText());
        mHadScaled = textBoxView.hadScaled();
    }

    /**
     * Marks the box as scaled and fixes the child's height, so later layouts keep this size.
     */
    public void setEditTextLayout(int width, int height) {
        mHadScaled = true;
        mRichEditText.setResizedBottom(height);
        mRichEditText.layout(0, 0, width, height);
    }

    public void setTextEditMode(boolean value) {
        mInTextEditMode = value;
    }

    public boolean isInTextEditMode() {
        return mInTextEditMode;
    }
    
    /**
     * The editor is made focusable before requestFocus, since a non-focusable view cannot take
     * focus; SHOW_IMPLICIT asks for the keyboard without forcing it.
     */
    public void showSoftKeyboard() {
        mInTextEditMode = true;
        mRichEditText.setFocusable(true);
        mRichEditText.setFocusableInTouchMode(true);
        mRichEditText.requestFocus();
        mRichEditText.setCursorVisible(true);
        mInputMethodManager.showSoftInput(mRichEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideSoftKeyboard() {
        hideSoftKeyboard(true);
    }

    /**
     * fixSize false keeps the expanded layout; longPress uses it so the box does not shrink before
     * the object long-press runs.
     */
    public void hideSoftKeyboard(boolean fixSize) {
        clearTextBoxFocus(fixSize);
        mInputMethodManager.hideSoftInputFromWindow(mRichEditText.getWindowToken(), 0);
    }

    public void disableEditTextFrame() {
        mRichEditText.enableEditTextFrame(false);
    }


    public void clearTextBoxFocus() {
        clearTextBoxFocus(true);
    }

    /**
     * Makes the editor non-focusable and hides the cursor, which checkLayoutBeforeUndoRedo reads
     * as not editing. With fixSize the box shrinks to its text.
     */
    public void clearTextBoxFocus(boolean fixSize) {
        mInTextEditMode = false;
        mRichEditText.setFocusableInTouchMode(false);
        mRichEditText.setFocusable(false);
        mRichEditText.setCursorVisible(false);
        
        if (fixSize) {
            fixLayoutWithRichEditText();
        }

        // Reset so the first layout after the next edit session starts records a fresh count
        // instead of acting on a stale one.
        mOldLineCount = -1;
    }

    /**
     * Applies only with a locked layout: the line start moves 20 one way or the other depending on
     * whether the new indent exceeds the current one, and the indent is refused if that reaches
     * the fixed width. Example: start 300, indent raised, fixed width 310 gives 320, so false.
     */
    public boolean canApplyTextIndent(int spanIndentLength) {
		boolean result = true;
		if (mRichEditText.isLayoutLocked()) {
            int lineStart = mRichEditText.getCurrentLineStartPosition();
            int lineWidth = mRichEditText.getCurrentLineIndentLength();
			lineStart = spanIndentLength > lineWidth ? lineStart + 20 : lineStart - 20;
			if (lineStart >= mRichEditText.getFixedWidth()) {
				result = false;
			}
		}
		return result;
	}
	    
    /**
     * Needs a non-empty selection. The text is captured before and after applyEffect, and a
     * span-change record is pushed only if isSpanChanged finds the style actually changed. The
     * other selection-based setters follow the same steps.
     */
    public void applyTextStyle(int style) {
        Selection selection = new Selection(mRichEditText);
        if (selection.end > selection.start) {
            CharSequence beforeChars = mRichEditText.getText().subSequence(selection.start,
                    selection.end);
            mRichEditText.applyEffect(mRichEditText.styleEffect, style);
            CharSequence afterChars = mRichEditText.getText().subSequence(selection.start,
                    selection.end);
            if (mRichEditText.isSpanChanged((Spannable) beforeChars,
                            (Spannable) afterChars, mRichEditText.styleEffect)) {
                addSpanChangeUndoObject(selection.start, beforeChars, afterChars,
                        mRichEditText.styleEffect);
            }
        }
    }

    /**
     * Same before/apply/after pattern for the underline effect on the selection.
     */
    public void applyTextUnderline(boolean underline) {
        Selection selection = new Selection(mRichEditText);
        if (selection.end > selection.start) {
            CharSequence beforeChars = mRichEditText.getText().subSequence(selection.start,
                    selection.end);
            mRichEditText.applyEffect(mRichEditText.customUnderlineEffect, underline);
            CharSequence afterChars = mRichEditText.getText().subSequence(selection.start,
                    selection.end);
            if (mRichEditText.isSpanChanged((Spannable) beforeChars, (Spannable) afterChars,
                    mRichEditText.customUnderlineEffect)) {
                addSpanChangeUndoObject(selection.start, beforeChars, afterChars,
                        mRichEditText.customUnderlineEffect);
            }
        }
    }

    /**
     * Same pattern for strikethrough; an empty selection changes and records nothing.
     */
    public void applyTextStrikethrough(boolean strikethrough) {
        Selection selection = new Selection(mRichEditText);
        if (selection.end > selection.start) {
            CharSequence beforeChars = mRichEditText.getText().subSequence(selection.start,
                    selection.end);
            mRichEditText.applyEffect(mRichEditText.strikethroughEffect, strikethrough);
            CharSequence afterChars = mRichEditText.getText().subSequence(selection.start,
                    selection.end);
            if (mRichEditText.isSpanChanged((Spannable) beforeChars, (Spannable) afterChars,
                    mRichEditText.strikethroughEffect)) {
                addSpanChangeUndoObject(selection.start, beforeChars, afterChars,
                        mRichEditText.strikethroughEffect);
            }

        }
    }

    /**
     * Works on whole paragraphs around the selection, so a bare caret is enough. Existing bullet
     * data is applied again after the margin change, and the layout is refreshed from the
     * paragraph start; only the margin change is recorded.
     */
    public void applyTextIndent(int spanIndentLength) {
        Selection selection = new Selection(mRichEditText);
        int indentStart = getParagraphStart(selection.start);
        int indentEnd = getParagraphEnd(selection.end);
        CharSequence beforeChars = mRichEditText.getText().subSequence(indentStart, indentEnd);
        mRichEditText.applyEffect(mRichEditText.leadingMarginEffect, spanIndentLength);
        CharSequence afterChars = mRichEditText.getText().subSequence(indentStart, indentEnd);
        RichEditData.BulletData bulletData = mRichEditText.getEffectValue(mRichEditText.bulletEffect, selection);
        if (bulletData != null) {
            mRichEditText.applyEffect(mRichEditText.bulletEffect, bulletData);
        }
        if (mRichEditText.isSpanChanged((Spannable) beforeChars, (Spannable) afterChars,
                mRichEditText.leadingMarginEffect)) {
            addSpanChangeUndoObject(indentStart, beforeChars, afterChars,
                    mRichEditText.leadingMarginEffect);
        }
        mRichEditText.updateLayout(indentStart);
    }

    /**
     * Paragraph-wide like indentation, so no selection is needed; only an actual alignment change
     * is recorded.
     */
    public void applyTextAlignment(Layout.Alignment alignment) {
        Selection selection = new Selection(mRichEditText);
        int indentStart = getParagraphStart(selection.start);
        int indentEnd = getParagraphEnd(selection.end);
        CharSequence beforeChars = mRichEditText.getText().subSequence(indentStart, indentEnd);
        mRichEditText.applyEffect(mRichEditText.alignmentEffect, alignment);
        CharSequence afterChars = mRichEditText.getText().subSequence(indentStart, indentEnd);
        if (mRichEditText.isSpanChanged((Spannable) beforeChars, (Spannable) afterChars,
                mRichEditText.alignmentEffect)) {
            addSpanChangeUndoObject(indentStart, beforeChars, afterChars,
                    mRichEditText.alignmentEffect);
        }
    }

    /**
     * Writes into the shared mFontSetData.bulletData, so the toolbar's bullet state changes too.
     * Color and size come from the paragraph's first character, or from the font defaults when the
     * text is empty.
     */
    public void applyTextBullet(int bulletType) {
        Selection selection = new Selection(mRichEditText);
        int indentStart = getParagraphStart(selection.start);
        int indentEnd = getParagraphEnd(selection.end);
        CharSequence beforeChars = mRichEditText.getText().subSequence(indentStart, indentEnd);
        RichEditData.BulletData bulletData = mFontSetData.bulletData;
        bulletData.bulletType = bulletType;
        if (mRichEditText.length() > 0) {
            Selection bulletSelection = new Selection(indentStart, indentStart + 1);
            int bulletColor = mRichEditText.getEffectValue(mRichEditText.foregroundColorEffect,
                    bulletSelection).intValue();
            bulletData.bulletColor = bulletColor;
            int bulletSize = mRichEditText.getEffectValue(mRichEditText.absoluteSizeEffect,
                    bulletSelection).intValue();
            bulletData.bulletSize = bulletSize;
        } else {
            bulletData.bulletColor = mFontSetData.foregroundColor;
            bulletData.bulletSize = mFontSetData.textSize;
        }
        mRichEditText.applyEffect(mRichEditText.bulletEffect, bulletData);
        CharSequence afterChars = mRichEditText.getText().subSequence(indentStart, indentEnd);
        if (mRichEditText.isSpanChanged((Spannable) beforeChars, (Spannable) afterChars,
                mRichEditText.bulletEffect)) {
            addSpanChangeUndoObject(indentStart, beforeChars, afterChars,
                    mRichEditText.bulletEffect);
        }
        mRichEditText.updateLayout(indentStart);
    }

    /**
     * When the selection covers whole paragraphs, for example from 3 to the next newline, the
     * bullet color follows the text color. Only the color effect goes into the record, and
     * undoSpanChange restores the bullet from that snapshot.
     */
    public void applyTextColor(int color) {
        Selection selection = new Selection(mRichEditText);
        if (selection.end > selection.start) {
            CharSequence beforeChars = mRichEditText.getText().subSequence(selection.start,
                    selection.end);
            mRichEditText.applyEffect(mRichEditText.foregroundColorEffect, color);

            int indentStart = getParagraphStart(selection.start);
            int indentEnd = getParagraphEnd(selection.end);
            if (selection.start == indentStart && selection.end == indentEnd) {
                RichEditData.BulletData bulletData = mRichEditText.getEffectValue(mRichEditText.bulletEffect,
                        selection);
                if (bulletData != null) {
                    bulletData.bulletColor = color;
                    mRichEditText.applyEffect(mRichEditText.bulletEffect, bulletData);
                }
            }

            CharSequence afterChars = mRichEditText.getText().subSequence(selection.start,
                    selection.end);
            if (mRichEditText.isSpanChanged((Spannable) beforeChars, (Spannable) afterChars,
                    mRichEditText.foregroundColorEffect)) {
                addSpanChangeUndoObject(selection.start, beforeChars, afterChars,
                        mRichEditText.foregroundColorEffect);
            }
        }
    }

    /**
     * Same pattern for the font family; no record is pushed when the family was already set.
     */
    public void applyTextTypeface(String family) {
        Selection selection = new Selection(mRichEditText);
        if (selection.end > selection.start) {
            CharSequence beforeChars = mRichEditText.getText().subSequence(selection.start,
                    selection.end);
            mRichEditText.applyEffect(mRichEditText.typefaceEffect, family);
            CharSequence afterChars = mRichEditText.getText().subSequence(selection.start,
                    selection.end);
            if (mRichEditText.isSpanChanged((Spannable) beforeChars, (Spannable) afterChars,
                    mRichEditText.typefaceEffect)) {
                addSpanChangeUndoObject(selection.start, beforeChars, afterChars,
                        mRichEditText.typefaceEffect);
            }
        }
    }

    /**
     * Like applyTextColor: full-paragraph selections also resize the bullet, and undo restores it
     * along with the size effect.
     */
    public void applyTextSize(int size) {
        Selection selection = new Selection(mRichEditText);
        if (selection.end > selection.start) {
            CharSequence beforeChars = mRichEditText.getText().subSequence(selection.start,
                    selection.end);
            mRichEditText.applyEffect(mRichEditText.absoluteSizeEffect, size);

            int indentStart = getParagraphStart(selection.start);
            int indentEnd = getParagraphEnd(selection.end);
            if (selection.start == indentStart && selection.end == indentEnd) {
                RichEditData.BulletData bulletData = mRichEditText.getEffectValue(mRichEditText.bulletEffect,
                        selection);
                if (bulletData != null) {
                    bulletData.bulletSize = size;
                    mRichEditText.applyEffect(mRichEditText.bulletEffect, bulletData);
                }
            }

            CharSequence afterChars = mRichEditText.getText().subSequence(selection.start,
                    selection.end);
            if (mRichEditText.isSpanChanged((Spannable) beforeChars, (Spannable) afterChars,
                    mRichEditText.absoluteSizeEffect)) {
                addSpanChangeUndoObject(selection.start, beforeChars, afterChars,
                        mRichEditText.absoluteSizeEffect);
            }
        }
    }

    /**
     * An empty box yields null instead of data; otherwise the inherited data gets the text
     * serialized as HTML.
     */
    @Override
    public NoteObjectData getNoteObjectData() {
		if (mRichEditText.getText().length() == 0) {
			return null;
		} else {
	        NoteObjectData ret = super.getNoteObjectData();
	        ret.setObjectContent(RichEditHtml.toHtml(mRichEditText.getText()));
	        return ret;
		}
    }

	/**
	 * Any finger scale marks the box as scaled.
	 */
	@Override
	public void scaleWithFinger(MotionEvent event, View parent) {
		super.scaleWithFinger(event, parent);
		if (!mHadScaled) {
			mHadScaled = true;
		}
	}

    /**
     * Only a resize the superclass reports as applied sets the scaled flag.
     */
    @Override
    public boolean visualizeResize(int width, int height) {
        boolean isResized = super.visualizeResize(width, height);
        if (isResized && !mHadScaled) {
            mHadScaled = true;
        }
        return isResized;
    }

	/**
	 * A committed resize fixes the editor's height to the new box height through adjustBottom.
	 */
	@Override
	public boolean commitResize(int width, int height) {
		boolean isResized = super.commitResize(width, height);
		if (isResized) {
            adjustBottom();
		}
		return isResized;
	}
	
	/**
	 * Makes the box height the child's fixed bottom and the box width the child's right, then lays
	 * the box out again to the child's width and that height.
	 */
	private void adjustBottom() {
        mRichEditText.setResizedBottom(getHeight());
        mRichEditText.setBottom(mRichEditText.getResizedBottom());
        mRichEditText.setRight(getRight() - getLeft());
        layout(getLeft(), getTop(), getLeft() + mRichEditText.getWidth(), getTop()
					+ mRichEditText.getResizedBottom());
	}

    /**
     * Cancels the pending long press on the child editor as well as on the box.
     */
    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        mRichEditText.cancelLongPress();
    }

    public void updateFontSetData() {
        mRichEditText.validateFontSetData(mFontSetData);
    }

    /**
     * Refreshes the font data from the current selection before the page redraws its toolbar.
     */
    private void updateFontToolBar() {
        mRichEditText.validateFontSetData(mFontSetData);
        mNotePage.updateFontToolBar();
    }

    /**
     * Arms a record for continued typing at the end of the text. Example: "hi yo" gives start 2
     * (the space) and offset 3, so typing "u" makes the record " you".
     */
    private void initUndoObject() {
        mHasAddUndo = false;
        mNeedToUpdateSpan = true;
        mNeedToAddUndo = true;
        mNeedToRecord = false;
        mRecordStart = getRecordStart(mRichEditText.getText().length());
        mRecordOffset = mRichEditText.getText().length() - mRecordStart;
    }

    /**
     * Pushes an empty record (start to start) onto the page at once and makes it current; its text
     * is filled in later by setTextData.
     */
    private void addTextUndoObject(int type, int start) {
        UndoObject<?> undoTextObject = new UndoText(type, getId());
        ((UndoText) undoTextObject).setTextData(start,
                mRichEditText.getText().subSequence(start, start));
        mNotePage.addUndoObject(undoTextObject);
        mCurrentUndoTextObject = undoTextObject;
    }

    /**
     * Stores start with the old and new text and becomes the current record, so the first-line
     * width flag can be set on it.
     */
    private void addTextReplaceUndoObject(int start, CharSequence before, CharSequence after) {
        UndoObject<?> undoTextReplaceObject = new UndoTextChange(UndoObjectData.UNDO_TYPE_TEXT_REPLACE,
                getId());
        ((UndoTextChange) undoTextReplaceObject).setTextChangeData(start, before, after);
        mNotePage.addUndoObject(undoTextReplaceObject);
        mCurrentUndoTextObject = undoTextReplaceObject;
    }

    /**
     * Holds the effect and both span snapshots; it does not become mCurrentUndoTextObject.
     */
    private void addSpanChangeUndoObject(int start, CharSequence before, CharSequence after,
            SpanEffect<?> spanEffect) {
        UndoObject<?> undoSpanChangeObject = new UndoSpanChange(
                UndoObjectData.UNDO_TYPE_TEXT_SPAN_CHANGE, getId());
        ((UndoSpanChange) undoSpanChangeObject).setSpanChangeData(start, before, after, spanEffect);
        mNotePage.addUndoObject(undoSpanChangeObject);
    }

    /**
     * Moves back only when the position is at or beyond the end of the text; positions inside the
     * text come back unchanged. The result is the index of the last space or newline, so the
     * record includes that separator, or 0 when neither exists.
     */
    private int getRecordStart(int before) {
        int recordStart = before;
        if ((before >= mRichEditText.getText().length())) {
            int spaceStart = TextUtils.lastIndexOf(mRichEditText.getText(), ' ', before);
            int enterStart = TextUtils.lastIndexOf(mRichEditText.getText(), NEW_LINE, before);
            recordStart = Math.max(spaceStart, enterStart);
            if (recordStart < 0)
                recordStart = 0;
        }
        return recordStart;
    }

    public boolean hasFixedLayout() { 
        return mRichEditText.hasResizedBottom();
    }
    
    /**
     * Sets the same width on the box and the child and flags the child so later layout passes keep
     * it.
     */
    private void lockWidth(int width) {
        mRichEditText.setIsFixedFirstLineWidth(true);
        setRight(getLeft() + width);
        mRichEditText.setRight(mRichEditText.getLeft() + width);
    }
    
    /**
     * When the undone edit had locked the first-line width, the lock is released and the box
     * expands to the page.
     */
    private void undoCheckIfLockFirstLineWidth(boolean isFixedFirstLineWidth, int textPosition, CharSequence recordCharSequence) {
        if (isFixedFirstLineWidth) {
            mRichEditText.setIsFixedFirstLineWidth(false);
            expandLayout();
        }
    }
    
    /* If the redone text starts with a new line, lock the first line width again.
     * Otherwise expand the layout and mark that the width lock triggered by the
     * following layout change must not be recorded into the undo object.
     */
    private void redoCheckIfLockFirstLineWidth(boolean isFixedFirstLineWidth, int textPosition, CharSequence recordCharSequence) {
        // Cleared first so only the redo that requests it can skip the next recording.
        mRedoToFixFirstLineWidth = false;
        if (isFixedFirstLineWidth) {
            if (recordCharSequence.charAt(0) == NEW_LINE) {
                // Text redone at the very start or end locks to the child's current right; in the
                // middle it locks to the text width up to that position plus 32.
                if (textPosition != 0 && textPosition != mRichEditText.length()) {
                    lockWidth(mRichEditText.getDesiredWidth(textPosition) + 32);
                } else {
                    lockWidth(mRichEditText.getRight());
                }
            } else {
                expandLayout();
                mRedoToFixFirstLineWidth = true;
            }
        }
    }

    /**
     * Only when not editing (cursor hidden) the box expands so replayed text can reflow;
     * checkLayoutAfterUndoRedo shrinks it back afterward.
     */
    private void checkLayoutBeforeUndoRedo() {
        if (!mRichEditText.isCursorVisible()) {
            if (mRichEditText.isLayoutLocked()) {
                initLayoutHeight();
            } else {
                expandLayout();
            }
        }
    }

    /**
     * A one-shot listener fits the box to the child after the next layout, once the replayed text
     * has been measured.
     */
    private void checkLayoutAfterUndoRedo() {
        if (!mRichEditText.isCursorVisible()) {
            mRichEditText.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    fixLayoutWithRichEditText();
                    mRichEditText.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    /**
     * Blocks every watcher path from recording and skips span copying for the next edit, which the
     * replaying methods then handle themselves.
     */
    private void lockUndoRecordInfo() {
        mHasAddUndo = true;
        mNeedToAddUndo = false;
        mNeedToRecord = false;
        mNeedToUpdateSpan = false;
    }

    /**
     * Re-arms recording so the next typed character opens a fresh record; each caller then sets
     * mRecordStart itself.
     */
    private void unLockUndoRecordInfo() {
        mHasAddUndo = false;
        mNeedToAddUndo = true;
        mRecordOffset = 0;
    }

    /**
     * Removes the added text at its recorded position, refreshes bullet spans that the removal may
     * have affected, and moves the next record's start to the caret.
     */
    public void undoTextAdd(UndoObjectData.TextData data) {
        lockUndoRecordInfo();

        CharSequence recordCharSequence = data.recordCharSequence;
        undoCheckIfLockFirstLineWidth(data.isFixedFirstLineWidth, data.textPosition,
                recordCharSequence);
        checkLayoutBeforeUndoRedo();
        getEditableText().delete(data.textPosition,
                data.textPosition + recordCharSequence.length());
        mRichEditText.updateBulletSpan();
        updateFontToolBar();
        checkLayoutAfterUndoRedo();

        unLockUndoRecordInfo();

        mRecordStart = mRichEditText.getSelectionStart();
    }

    /**
     * Reinserts the text, then copies its recorded spans back over the same range, since span
     * copying is off while locked.
     */
    public void redoTextAdd(UndoObjectData.TextData data) {
        lockUndoRecordInfo();

        CharSequence recordCharSequence = data.recordCharSequence;
        redoCheckIfLockFirstLineWidth(data.isFixedFirstLineWidth, data.textPosition,
                recordCharSequence);
        checkLayoutBeforeUndoRedo();
        getEditableText().insert(data.textPosition, recordCharSequence);
        mRichEditText.copySpanEffects((Spannable) recordCharSequence, 0,
                recordCharSequence.length(), data.textPosition);
        updateFontToolBar();
        checkLayoutAfterUndoRedo();
        
        unLockUndoRecordInfo();

        mRecordStart = mRichEditText.getSelectionStart();
    }

    /**
     * Restores the deleted text and its spans at the recorded position.
     */
    public void undoTextDelete(UndoObjectData.TextData data) {
        lockUndoRecordInfo();
        checkLayoutBeforeUndoRedo();

        CharSequence recordCharSequence = data.recordCharSequence;
        getEditableText().insert(data.textPosition, recordCharSequence);
        mRichEditText.copySpanEffects((Spannable) recordCharSequence, 0,
                recordCharSequence.length(), data.textPosition);
        updateFontToolBar();
        checkLayoutAfterUndoRedo();

        unLockUndoRecordInfo();

        mRecordStart = mRichEditText.getSelectionStart();

    }

    /**
     * Deletes the recorded range again and refreshes bullet spans.
     */
    public void redoTextDelete(UndoObjectData.TextData data) {
        lockUndoRecordInfo();

        CharSequence recordCharSequence = data.recordCharSequence;
        getEditableText().delete(data.textPosition,
                data.textPosition + recordCharSequence.length());
        mRichEditText.updateBulletSpan();
        updateFontToolBar();
        checkLayoutAfterUndoRedo();

        unLockUndoRecordInfo();

        mRecordStart = mRichEditText.getSelectionStart();
    }

    /**
     * Swaps the new text back for the old one. Example: "cat" replaced by "dog!" at 4 is undone by
     * replacing 4..8 with "cat", leaving the record start at 7.
     */
    public void undoTextReplace(UndoObjectData.TextChangeData data) {
        lockUndoRecordInfo();

        undoCheckIfLockFirstLineWidth(data.isFixedFirstLineWidth, data.textPosition,
                data.beforeCharSequence);
        checkLayoutBeforeUndoRedo();
        getEditableText().replace(data.textPosition,
                data.textPosition + data.afterCharSequence.length(), data.beforeCharSequence, 0,
                data.beforeCharSequence.length());
        mRichEditText.copySpanEffects((Spannable) data.beforeCharSequence, 0,
                data.beforeCharSequence.length(), data.textPosition);
        updateFontToolBar();
        checkLayoutAfterUndoRedo();

        unLockUndoRecordInfo();
        
        mRecordStart = data.textPosition + data.beforeCharSequence.length();
    }

    /**
     * Mirror of undoTextReplace: replaces the old length at the position with the new text,
     * leaving the record start after it.
     */
    public void redoTextReplace(UndoObjectData.TextChangeData data) {
        lockUndoRecordInfo();

        redoCheckIfLockFirstLineWidth(data.isFixedFirstLineWidth, data.textPosition,
                data.afterCharSequence);
        checkLayoutBeforeUndoRedo();
        getEditableText().replace(data.textPosition,
                data.textPosition + data.beforeCharSequence.length(), data.afterCharSequence, 0,
                data.afterCharSequence.length());
        mRichEditText.copySpanEffects((Spannable) data.afterCharSequence, 0,
                data.afterCharSequence.length(), data.textPosition);
        updateFontToolBar();
        checkLayoutAfterUndoRedo();

        unLockUndoRecordInfo();
        
        mRecordStart = data.textPosition + data.afterCharSequence.length();
    }

    /**
     * Copies only the recorded effect back from the before snapshot. Color, size and margin
     * changes also restore the bullet, since the setters may have changed it too, and margin or
     * bullet changes need a layout refresh.
     */
    public void undoSpanChange(UndoObjectData.SpanChangeData spanChangeData) {
        undoCheckIfLockFirstLineWidth(spanChangeData.isFixedFirstLineWidth,
                spanChangeData.textPosition, spanChangeData.beforeCharSequence);
        checkLayoutBeforeUndoRedo();
        mRichEditText.copySpanEffectFrom((Spannable) spanChangeData.beforeCharSequence,
                spanChangeData.spanEffect, 0, spanChangeData.beforeCharSequence.length(),
                spanChangeData.textPosition);
        if (spanChangeData.spanEffect.equals(mRichEditText.foregroundColorEffect)
            || spanChangeData.spanEffect.equals(mRichEditText.absoluteSizeEffect)
            || spanChangeData.spanEffect.equals(mRichEditText.leadingMarginEffect)) {
            mRichEditText.copySpanEffectFrom((Spannable) spanChangeData.beforeCharSequence,
                    mRichEditText.bulletEffect, 0, spanChangeData.beforeCharSequence.length(),
                    spanChangeData.textPosition);                    
        }
        if (spanChangeData.spanEffect.equals(mRichEditText.leadingMarginEffect)
            || spanChangeData.spanEffect.equals(mRichEditText.bulletEffect)) {
            mRichEditText.updateLayout(spanChangeData.textPosition);
        }
        checkLayoutAfterUndoRedo();
        updateFontToolBar();
    }

    /**
     * Mirror of undoSpanChange using the after snapshot.
     */
    public void redoSpanChange(UndoObjectData.SpanChangeData spanChangeData) {
        redoCheckIfLockFirstLineWidth(spanChangeData.isFixedFirstLineWidth,
                spanChangeData.textPosition, spanChangeData.afterCharSequence);
        checkLayoutBeforeUndoRedo();
        mRichEditText.copySpanEffectFrom((Spannable) spanChangeData.afterCharSequence,
                spanChangeData.spanEffect, 0, spanChangeData.afterCharSequence.length(),
                spanChangeData.textPosition);
        if (spanChangeData.spanEffect.equals(mRichEditText.foregroundColorEffect)
            || spanChangeData.spanEffect.equals(mRichEditText.absoluteSizeEffect)
            || spanChangeData.spanEffect.equals(mRichEditText.leadingMarginEffect)) {
            mRichEditText.copySpanEffectFrom((Spannable) spanChangeData.afterCharSequence,
                    mRichEditText.bulletEffect, 0, spanChangeData.afterCharSequence.length(),
                    spanChangeData.textPosition);
        }
        if (spanChangeData.spanEffect.equals(mRichEditText.leadingMarginEffect)
            || spanChangeData.spanEffect.equals(mRichEditText.bulletEffect)) {
            mRichEditText.updateLayout(spanChangeData.textPosition);
        }
        checkLayoutAfterUndoRedo();
        updateFontToolBar();
    }

    public boolean isNoText() {
		return mRichEditText.length() == 0;
	}

    // Returns true if every character encodes to a single byte.
    private boolean isSingleByte(CharSequence s) {
        if (s == null || String.valueOf(s).length() == 0) {
            return true;
        } else {
            int length = String.valueOf(s).length();
            for (int index = 0; index < length; ++index) {
                if (String.valueOf(s.charAt(index)).getBytes().length >= 2) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Searches back for the newline before the position and returns the index after it, or 0.
     * Example "ab\ncd": position 4 gives 3; position 2, which sits on the newline, searches from 1
     * and gives 0, so the end of a line belongs to its own paragraph.
     */
    public int getParagraphStart(int currentStart) {
        int start;
        if (currentStart == 0) {
            start = 0;
        } else {
            // A position at the end of the text is clamped to the last character; for "ab\n" and
            // position 3 the newline at 2 is found and the result is 3.
            int paraStart = currentStart < mRichEditText.length() ? currentStart
                    : mRichEditText.length() - 1;
            int searchStart = mRichEditText.getText().charAt(paraStart) == NEW_LINE ? currentStart - 1
                    : currentStart;
            start = TextUtils.lastIndexOf(mRichEditText.getText(), NEW_LINE, searchStart);
            if (start < 0) {
                start = 0;
            } else {
                start += 1;
            }
        }
        return start;
    }

    /**
     * Index of the first newline at or after the position, or the text length when none follows;
     * in "ab\ncd", position 1 gives 2.
     */
    public int getParagraphEnd(int currentEnd) {
        int end = TextUtils.indexOf(mRichEditText.getText(), NEW_LINE, currentEnd, mRichEditText
                .length());
        if (end < 0) {
            end = mRichEditText.length();
        }
        return end;
    }

	/**
	 * While editing text, a long press keeps the keyboard up and opens the text popup; otherwise
	 * the keyboard hides without shrinking the box and the object's own long-press runs.
	 */
	@Override
	protected void longPress(View v) {
        if (mInTextEditMode) {
            showSoftKeyboard();
            mRichEditText.longClickToShowActionPopupWindow();
        } else {
            hideSoftKeyboard(false);
            super.longPress(this);
        }
    }
    
    /**
     * Forwards clicks to the editor so they go through its debounced click listener.
     */
    @Override
    public boolean performClick() {
        return mRichEditText.performClick();
    }
    
    
    /**
     * Strips the standard edit items and shows the page's own action-bar layout with the record
     * animation. onPrepareActionMode and onActionItemClicked return false, so no menu item is
     * handled here.
     */
    private ActionMode.Callback mActionBarCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.removeItem(android.R.id.copy);
            menu.removeItem(android.R.id.cut);
            menu.removeItem(android.R.id.paste);
            menu.removeItem(android.R.id.selectAll);
            
            mode.setCustomView(mNotePage.getActionBarLinearLayout());
            mNotePage.showRecordAnimation();
            return true;
        }
        
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                
            return false;
        }
        
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            
            return false;
        }
        
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            
        }
    };


}
