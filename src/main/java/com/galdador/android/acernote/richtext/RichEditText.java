/*
 * Hosts the editor of one text box on a note page. It owns one SpanEffect per character or
 * paragraph style, applies font settings to typed or pasted text, copies span ranges between
 * texts, and reads the current settings back from the spans at the cursor. Selection changes reset
 * each effect's cursor location, so only newly typed text is styled. Paste is routed to a listener
 * instead of being inserted here. Measuring honours a locked width and a resized height, and a
 * popup offers cut, copy, paste and select all, writing both the system clipboard and
 * NoteClipboardManager.
 */
package com.galdador.android.acernote.richtext;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.style.StrikethroughSpan;
import android.text.style.UpdateLayout;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.android.acernote.NoteClipboardManager;
import com.galdador.android.acernote.book.NotePage;
import com.galdador.android.acernote.book.ObjectContainerView;
import com.galdador.android.acernote.ui.ActionPopupWindow;

/**
 * The editor inside a TextBoxView. Each editor has its own set of span effects, which TextBoxView
 * compares with the effect kept in its undo records. Paste goes to OnTextActionListener, so the box
 * can record it; copy puts the selection on the clipboard as RichEditHtml markup.
 */
public class RichEditText extends EditText {
    /**
     * The label of this editor's clips. ObjectContainerView keeps the app's own text clip only for
     * clips with this label.
     */
    private static final String CLIP_LABEL = "RichEditText";
    /**
     * Padding in pixels on every side of the editor and of each popup item; it is part of the
     * compound paddings used for the layout width.
     */
    private static final int TEXT_PADDING = 16;

    /**
     * Implemented by the owning box and set through setOnTextActionListener; while it is unset,
     * pastes do nothing and selection changes go unreported.
     */
    public interface OnTextActionListener {
        /**
         * Fired after every selection change, including cursor moves that leave no range.
         */
        void onTextSelectionChanged();

        /**
         * Called instead of pasting. text is a Spannable, to replace the selection with.
         */
        void onTextPasted(CharSequence text, Selection selection);
    }

    /**
     * Public so callers can pass them to applyEffect, getEffectValue and isSpanChanged. Each
     * editor has its own instances, since effects keep a cursor location through resetCursorLoc.
     */
    public final StyleSpanEffect styleEffect = new StyleSpanEffect();
    public final SimpleSpanEffect<CustomUnderlineSpan> customUnderlineEffect =
            new SimpleSpanEffect<CustomUnderlineSpan>(CustomUnderlineSpan.class);
    public final SimpleSpanEffect<StrikethroughSpan> strikethroughEffect =
            new SimpleSpanEffect<StrikethroughSpan>(StrikethroughSpan.class);
    public final LeadingMarginSpanEffect leadingMarginEffect = new LeadingMarginSpanEffect();
    public final BulletSpanEffect bulletEffect = new BulletSpanEffect();
    public final ForegroundColorSpanEffect foregroundColorEffect = new ForegroundColorSpanEffect();
    public final TypeFaceSpanEffect typefaceEffect = new TypeFaceSpanEffect();
    public final AlignmentSpanEffect alignmentEffect = new AlignmentSpanEffect();
    public final AbsoluteSizeSpanEffect absoluteSizeEffect = new AbsoluteSizeSpanEffect();

    /**
     * The order in which copyCharSpanEffects walks the character effects. getClipText and
     * applySpanEffects list the same six by hand, so a new character effect must be added there
     * too.
     */
    private final SpanEffect<?>[] mCharSpanEffects = {
            styleEffect, customUnderlineEffect, strikethroughEffect, foregroundColorEffect,
            typefaceEffect, absoluteSizeEffect };
    /**
     * The indent comes before the bullet, so a bullet span follows its margin span in span order.
     */
    private final SpanEffect<?>[] mParagraphSpanEffects = {
            leadingMarginEffect, alignmentEffect, bulletEffect };

    /**
     * Gives the current font settings for pasted plain text and the scale used to place the popup.
     */
    private NotePage mNotePage;
    /**
     * Checked for null before onTextChanged reports line changes.
     */
    private ObjectContainerView mObjectContainerView;
    private OnTextActionListener mOnTextActionListener;
    private ClipboardManager mClipboardManager;

    /**
     * True only while updateLayout adds and removes its reflow span, so callers can use
     * isUpdatingLayout to tell those span changes from real edits.
     */
    private boolean mIsUpdatingLayout = false;
    private boolean mIsFixedFirstLineWidth = false;
    /**
     * The height a resize gave the box, or -1 when its height follows the text.
     */
    private int mResizedBottom = -1;
    /**
     * The line count seen at the last text change. It starts at 0, so the first text that gives
     * any lines reports a change.
     */
    private int mLineCount = 0;

    /**
     * On by default; the frame is also drawn only while the cursor is visible.
     */
    private boolean mEditTextFrameEnabled = true;
    private Paint mFramePaint;

    private ActionPopupWindow mActionPopupWindow;
    private TextView mCutItem;
    private TextView mCopyItem;
    private TextView mPasteItem;
    private TextView mSelectAllItem;

    /**
     * The page and the container are kept for later calls; the clipboard service is looked up once
     * here.
     */
    public RichEditText(Context context, NotePage notePage, ObjectContainerView objectContainerView) {
        super(context);
        mNotePage = notePage;
        mObjectContainerView = objectContainerView;
        mClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        // An empty box shows the cursor of the default font; typed text gets its spans.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, RichEditData.TEXT_DEFAULT_SIZE);
        setTextColor(RichEditData.TEXT_DEFAULT_COLOR);
        // Drops the default EditText background, so only the frame drawn in onDraw marks the box.
        setBackground(null);
        setPadding(TEXT_PADDING, TEXT_PADDING, TEXT_PADDING, TEXT_PADDING);

        // One stroke paint, reused by every onDraw.
        mFramePaint = new Paint();
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.GRAY);
    }

    public void setOnTextActionListener(OnTextActionListener listener) {
        mOnTextActionListener = listener;
    }

    public <T> void applyEffect(SpanEffect<T> effect, T value) {
        effect.applyToSelection(this, value);
    }

    public <T> T getEffectValue(SpanEffect<T> effect, Selection selection) {
        return effect.valueInSelection(this, selection);
    }

    /**
     * Compares two snapshots of the text for one kind of effect span; the editor's live text is
     * not passed.
     */
    public boolean isSpanChanged(Spannable before, Spannable after, SpanEffect<?> effect) {
        return effect.isSpanChanged(before, after);
    }

    /**
     * Gives text start..end of src's spans, of every effect, to this text from where on.
     */
    public void copySpanEffects(Spannable src, int start, int end, int where) {
        // Character spans are copied before paragraph ones, and the paragraph array keeps the
        // margin before the bullet.
        copyCharSpanEffects(src, start, end, where);
        for (SpanEffect<?> effect : mParagraphSpanEffects) {
            copySpanEffectFrom(src, effect, start, end, where);
        }
    }

    public void copyCharSpanEffects(Spannable src, int start, int end, int where) {
        for (SpanEffect<?> effect : mCharSpanEffects) {
            copySpanEffectFrom(src, effect, start, end, where);
        }
    }

    /**
     * Walks src from start to end in pieces without a span boundary of the effect's kind, and
     * copies each piece's span, or null where it has none, to the same place from where on.
     */
    public void copySpanEffectFrom(Spannable src, SpanEffect<?> effect, int start, int end, int where) {
        Class<?> kind = effect.getSpanClass();
        int next;
        // Example: with spans of the kind over 0..4 and 4..9, copying start 2 and end 7 to where
        // 10 gives the pieces 2..4 and 4..7. They are written to 10..12 and 12..15.
        for (int i = start; i < end; i = next) {
            next = src.nextSpanTransition(i, end, kind);
            Object[] spans = src.getSpans(i, next, kind);
            // When several spans of the kind overlap one piece, only the first in getSpans order
            // is copied.
            Object span = (spans.length > 0) ? spans[0] : null;
            effect.copyToSelection(this, new Selection(where + i - start, where + next - start), span);
        }
    }

    /**
     * Styles the text typed since the last apply with the font settings. The paragraph effects also
     * carry the line's indent, alignment and bullet on to a new line.
     */
    public void applySpanEffects(RichEditData.FontSetData fontSetData) {
        // Character effects go first, then paragraph effects, with margin before bullet as in
        // mParagraphSpanEffects.
        styleEffect.applyToSelection(this, fontSetData.style);
        customUnderlineEffect.applyToSelection(this, fontSetData.underline);
        strikethroughEffect.applyToSelection(this, fontSetData.strikethrough);
        foregroundColorEffect.applyToSelection(this, fontSetData.foregroundColor);
        typefaceEffect.applyToSelection(this, fontSetData.textFamily);
        absoluteSizeEffect.applyToSelection(this, fontSetData.textSize);
        leadingMarginEffect.applyToSelection(this, fontSetData.indentLength);
        alignmentEffect.applyToSelection(this, fontSetData.textAlign);
        bulletEffect.applyToSelection(this, fontSetData.bulletData);
    }

    /**
     * Fills the font settings from the spans at the selection; where there is no span, the default
     * is taken. An empty box keeps the settings chosen for it.
     */
    public void validateFontSetData(RichEditData.FontSetData fontSetData) {
        if (length() == 0) {
            return;
        }
        Selection selection = new Selection(this);
        fontSetData.style = styleEffect.valueInSelection(this, selection);
        fontSetData.underline = customUnderlineEffect.valueInSelection(this, selection);
        fontSetData.strikethrough = strikethroughEffect.valueInSelection(this, selection);

        Integer color = foregroundColorEffect.valueInSelection(this, selection);
        // Character effects report null where no span covers the selection, so each one falls back
        // to its RichEditData default.
        fontSetData.foregroundColor = (color != null) ? color : RichEditData.TEXT_DEFAULT_COLOR;
        String family = typefaceEffect.valueInSelection(this, selection);
        fontSetData.textFamily = (family != null) ? family : RichEditData.TEXT_DEFAULT_TYPEFACE;
        Integer size = absoluteSizeEffect.valueInSelection(this, selection);
        fontSetData.textSize = (size != null) ? size : RichEditData.TEXT_DEFAULT_SIZE;

        // Indent and alignment are stored as returned, with no default substituted.
        fontSetData.indentLength = leadingMarginEffect.valueInSelection(this, selection);
        fontSetData.textAlign = alignmentEffect.valueInSelection(this, selection);

        RichEditData.BulletData bulletData = bulletEffect.valueInSelection(this, selection);
        if (bulletData != null) {
            // The fields are copied into the existing BulletData object instead of replacing it.
            // With no bullet, only the type is reset to 0, and size and colour keep their earlier
            // values.
            fontSetData.bulletData.bulletType = bulletData.bulletType;
            fontSetData.bulletData.bulletSize = bulletData.bulletSize;
            fontSetData.bulletData.bulletColor = bulletData.bulletColor;
        } else {
            fontSetData.bulletData.bulletType = 0;
        }
    }

    /**
     * After text was removed: the cursor's line keeps its bullet, or none, and every bullet is split
     * per line and renumbered again.
     */
    public void updateBulletSpan() {
        Selection selection = new Selection(this);
        RichEditData.BulletData bulletData = bulletEffect.valueInSelection(this, selection);
        // A line without a bullet gets a new default BulletData, so the apply below runs in either
        // case.
        if (bulletData == null) {
            bulletData = new RichEditData.BulletData();
        }
        bulletEffect.applyToSelection(getText(), selection, bulletData);
    }

    /**
     * Lays the lines from start on out again, after indent or bullet spans changed there. The text
     * stays as it is.
     */
    public void updateLayout(int start) {
        // The flag is set around the span change so code reacting to it can ask isUpdatingLayout.
        mIsUpdatingLayout = true;
        Editable text = getText();
        // The layout reflows the range of any UpdateLayout span that is added.
        Object reflow = new UpdateLayout() {};
        text.setSpan(reflow, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.removeSpan(reflow);
        mIsUpdatingLayout = false;
        // A new measure is also requested, since reflowed lines can change the height.
        requestLayout();
    }

    public boolean isUpdatingLayout() {
        return mIsUpdatingLayout;
    }

    public boolean hasResizedBottom() {
        // Any value of 0 or more counts as a resized height; -1 is the only "none" value set here.
        return mResizedBottom >= 0;
    }

    public void setResizedBottom(int bottom) {
        mResizedBottom = bottom;
    }

    public void resetResizedBottom() {
        mResizedBottom = -1;
    }

    public int getResizedBottom() {
        return mResizedBottom;
    }

    public boolean isFixedFirstLineWidth() {
        return mIsFixedFirstLineWidth;
    }

    public void setIsFixedFirstLineWidth(boolean isFixed) {
        mIsFixedFirstLineWidth = isFixed;
    }

    /**
     * The width is kept when the first line fixed it or a resize did.
     */
    public boolean isLayoutLocked() {
        return mIsFixedFirstLineWidth || hasResizedBottom();
    }

    /**
     * The width lines are laid out in.
     */
    public int getFixedWidth() {
        // The compound paddings include TEXT_PADDING and any drawables. Example: a 300 px view
        // with 16 px padding on each side lays out lines in 268 px.
        return getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
    }

    /**
     * The width text 0..offset needs, its widest line if it has several.
     */
    public int getDesiredWidth(int offset) {
        // The result is rounded up, so a width that has a pixel fraction is not short by that
        // fraction.
        return (int) Math.ceil(Layout.getDesiredWidth(getText(), 0, offset, getPaint()));
    }

    public int getFirstLineEnd() {
        // Valid only once the view has a layout.
        return getLayout().getLineEnd(0);
    }

    /**
     * Where the cursor's line starts, in the layout: after its indent and alignment.
     */
    public int getCurrentLineStartPosition() {
        Layout layout = getLayout();
        int line = layout.getLineForOffset(getSelectionStart());
        // getPrimaryHorizontal of the line's first offset gives the x of its first character, so
        // an indent or centring moves the result right.
        return (int) layout.getPrimaryHorizontal(layout.getLineStart(line));
    }

    public int getCurrentLineIndentLength() {
        return leadingMarginEffect.valueInSelection(this, new Selection(this));
    }

    /**
     * The bottom of the cursor's line, in this view.
     */
    public int getCursorBottom() {
        Layout layout = getLayout();
        if (layout == null) {
            return 0;
        }
        int line = layout.getLineForOffset(getSelectionEnd());
        // Line bottoms are in layout coordinates. Adding the top padding and subtracting the
        // scroll gives view coordinates; for example, bottom 60, padding 16 and scroll 10 give 66.
        return layout.getLineBottom(line) + getExtendedPaddingTop() - getScrollY();
    }

    /**
     * The frame is drawn around the box while it is edited.
     */
    public void enableEditTextFrame(boolean enable) {
        mEditTextFrameEnabled = enable;
        // Redraws now, so the frame appears or disappears at once.
        invalidate();
    }

    /**
     * A locked width fills the box, and a resized height is kept whatever the text needs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only an AT_MOST width is widened to EXACTLY; an EXACTLY or UNSPECIFIED spec from the
        // parent passes through unchanged.
        if (isLayoutLocked() && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec),
                    MeasureSpec.EXACTLY);
        }
        if (hasResizedBottom()) {
            // The stored value becomes an exact height and overrides the parent's spec.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mResizedBottom, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The frame is shifted by the scroll so it stays on the view's edges, and is drawn 1 px in
        // on the right and bottom so the stroke is not clipped.
        if (mEditTextFrameEnabled && isCursorVisible()) {
            canvas.drawRect(getScrollX(), getScrollY(), getScrollX() + getWidth() - 1,
                    getScrollY() + getHeight() - 1, mFramePaint);
        }
    }

    /**
     * Each cursor move makes it the start of the next collapsed-cursor apply, so only text typed
     * from here on takes the font settings.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // TextView's constructor calls this before the effects exist.
        if (mCharSpanEffects != null) {
            // The lower end is used, so a backward selection resets to the same point as a forward
            // one; paragraph effects get the same location.
            int cursorLoc = Math.min(selStart, selEnd);
            for (SpanEffect<?> effect : mCharSpanEffects) {
                effect.resetCursorLoc(cursorLoc);
            }
            for (SpanEffect<?> effect : mParagraphSpanEffects) {
                effect.resetCursorLoc(cursorLoc);
            }
        }
        if (mOnTextActionListener != null) {
            mOnTextActionListener.onTextSelectionChanged();
        }
    }

    /**
     * Tells the container when the text gained or lost a line while this box is the one edited.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // getLineCount is 0 while there is no layout, so the count can jump from 0 once a layout
        // exists.
        int lineCount = getLineCount();
        if (lineCount != mLineCount) {
            mLineCount = lineCount;
            // getParent() is compared with the edited view, so this editor must be the direct
            // child of the box the container reports as edited.
            if (mObjectContainerView != null && mObjectContainerView.getCurrentEditView() == getParent()) {
                mObjectContainerView.onTextChangeLine();
            }
        }
    }

    /**
     * Paste is handed to the listener with the clip as a Spannable: this editor's clips keep their
     * markup, other text takes the current font settings.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste) {
            ClipData clip = mClipboardManager.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0 && mOnTextActionListener != null) {
                mOnTextActionListener.onTextPasted(getClipText(clip), new Selection(this));
            }
            // Returns true even when nothing was pasted, so the platform's own paste never runs
            // for this editor.
            return true;
        }
        return super.onTextContextMenuItem(id);
    }

    private Spannable getClipText(ClipData clip) {
        ClipData.Item item = clip.getItemAt(0);
        // Markup is parsed only when the clip carries this editor's label and has HTML text; only
        // the first clip item is read.
        if (CLIP_LABEL.equals(clip.getDescription().getLabel()) && item.getHtmlText() != null) {
            Spanned markup = RichEditHtml.fromHtml(item.getHtmlText());
            // A null parse falls through to the plain-text path below.
            if (markup != null) {
                return new SpannableStringBuilder(markup);
            }
        }
        // Other clips become plain text through coerceToText, losing their styling, and then take
        // the page's current character settings over the whole range.
        SpannableStringBuilder text = new SpannableStringBuilder(item.coerceToText(getContext()).toString());
        RichEditData.FontSetData fontSetData = mNotePage.getFontSetData();
        Selection all = new Selection(0, text.length());
        // Only the six character effects are applied; pasted plain text gets no paragraph
        // settings.
        styleEffect.applyToSelection(text, all, fontSetData.style);
        customUnderlineEffect.applyToSelection(text, all, fontSetData.underline);
        strikethroughEffect.applyToSelection(text, all, fontSetData.strikethrough);
        foregroundColorEffect.applyToSelection(text, all, fontSetData.foregroundColor);
        typefaceEffect.applyToSelection(text, all, fontSetData.textFamily);
        absoluteSizeEffect.applyToSelection(text, all, fontSetData.textSize);
        return text;
    }

    /**
     * Puts the text of the selection on the clipboard, as markup and as plain text.
     */
    public void copy(Selection selection) {
        // The cast relies on subSequence of the editor's Editable returning a text that keeps its
        // spans.
        Spannable text = (Spannable) getText().subSequence(selection.start, selection.end);
        String markup = RichEditHtml.toHtml(text);
        // The clip carries the plain text and the markup together under CLIP_LABEL, so getClipText
        // can rebuild the spans on a later paste here.
        mClipboardManager.setPrimaryClip(ClipData.newHtmlText(CLIP_LABEL, text.toString(), markup));
    }

    /**
     * Copy from the popup also makes the selection the app's text clip, which a paste on the page
     * turns into a new box of this width and of the height the text needs.
     */
    private void copyToNoteClipboard(Selection selection) {
        copy(selection);
        Spannable text = (Spannable) getText().subSequence(selection.start, selection.end);
        int width = getWidth();
        // Lays the copied text out at the editor's inner width, with its paint and spacing, to
        // find the height a new box needs. Math.max keeps the width from going negative when the
        // view has no width yet.
        StaticLayout layout = new StaticLayout(text, getPaint(),
                Math.max(0, width - getCompoundPaddingLeft() - getCompoundPaddingRight()),
                Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), getLineSpacingExtra(),
                getIncludeFontPadding());
        // Example: text 120 px tall at a 268 px inner width with 16 px padding gives a height of
        // 152 and a width of 300.
        int height = layout.getHeight() + getCompoundPaddingTop() + getCompoundPaddingBottom();
        NoteClipboardManager.copyJustText(RichEditHtml.toHtml(text), width, height);
    }

    public void hideActionPopupWindow() {
        if (mActionPopupWindow != null) {
            mActionPopupWindow.hide();
        }
    }

    /**
     * Offers paste at the cursor when there is something to paste.
     */
    public void showPaste() {
        // A selected range is ignored here.
        if (getSelectionStart() == getSelectionEnd() && NoteClipboardManager.hasClip(getContext())) {
            showActionPopupWindow();
        }
    }

    public void longClickToShowActionPopupWindow() {
        showActionPopupWindow();
    }

    /**
     * Cut and copy need a selected range, paste a clip. The popup sits under the cursor.
     */
    private void showActionPopupWindow() {
        if (mActionPopupWindow == null) {
            // The popup view and its four items are built once, on the first show, and reused.
            mActionPopupWindow = new ActionPopupWindow(createActionPopupView());
        }
        boolean hasRange = getSelectionStart() != getSelectionEnd();
        mCutItem.setVisibility(hasRange ? View.VISIBLE : View.GONE);
        mCopyItem.setVisibility(hasRange ? View.VISIBLE : View.GONE);
        mPasteItem.setVisibility(NoteClipboardManager.hasClip(getContext()) ? View.VISIBLE : View.GONE);
        mSelectAllItem.setVisibility(length() > 0 ? View.VISIBLE : View.GONE);

        int[] location = new int[2];
        getLocationOnScreen(location);
        // x is the lower end of the selection in view coordinates. It is scaled with the page so
        // the popup lands under the cursor when the page is zoomed.
        float x = getLayout().getPrimaryHorizontal(Math.min(getSelectionStart(), getSelectionEnd()))
                + getCompoundPaddingLeft() - getScrollX();
        // Hiding first lets show place the window again when it was already open.
        mActionPopupWindow.hide();
        // Example: screen origin (100, 200), x 50, cursor bottom 40 and scale 2 give the position
        // (200, 280).
        mActionPopupWindow.show(this, location[0] + (int) (x * mNotePage.getScaleX()),
                location[1] + (int) (getCursorBottom() * mNotePage.getScaleY()), false);
    }

    private View createActionPopupView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setBackgroundColor(Color.DKGRAY);
        mCutItem = createActionPopupItem(layout, android.R.string.cut);
        mCopyItem = createActionPopupItem(layout, android.R.string.copy);
        mPasteItem = createActionPopupItem(layout, android.R.string.paste);
        mSelectAllItem = createActionPopupItem(layout, android.R.string.selectAll);
        return layout;
    }

    private TextView createActionPopupItem(LinearLayout layout, int textId) {
        TextView item = new TextView(getContext());
        item.setText(textId);
        item.setTextColor(Color.WHITE);
        item.setPadding(TEXT_PADDING, TEXT_PADDING, TEXT_PADDING, TEXT_PADDING);
        // All items share one listener, which tells them apart by identity.
        item.setOnClickListener(mActionPopupClickListener);
        layout.addView(item);
        return item;
    }

    private final OnClickListener mActionPopupClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The selection is read before any action, since cut deletes the range and select all
            // replaces it.
            Selection selection = new Selection(RichEditText.this);
            if (v == mCutItem) {
                hideActionPopupWindow();
                copyToNoteClipboard(selection);
                // The text is deleted only after copying, so the clip holds it as it was.
                getText().delete(selection.start, selection.end);
            } else if (v == mCopyItem) {
                hideActionPopupWindow();
                copyToNoteClipboard(selection);
            } else if (v == mPasteItem) {
                hideActionPopupWindow();
                onTextContextMenuItem(android.R.id.paste);
            } else if (v == mSelectAllItem) {
                selectAll();
                // Showing the popup again makes cut and copy appear, now that there is a range.
                showActionPopupWindow();
            }
        }
    };
}
