/*
 * Drives the full-page editor with synthetic touches and menu taps, then checks what the page
 * holds: lasso edits of ink, a clipboard that is set and then emptied, and rich text typed into a
 * text box. Each test first calls open, which sets mScreen and mPage. The touch, drag and
 * longPress helpers all dispatch to mPage and share mDownTime, so every gesture must begin with
 * ACTION_DOWN. Ink checks take the newest ShapeParcel from the HandWriterView and count ink pixels
 * in the bitmap built by shown, which draws any SelectionView over a copy of the ink. Popup menus
 * are reached through the newest popup window the shadowed application recorded.
 */
package com.galdador.android.acernote.ui;

import static com.galdador.android.acernote.ui.FullPageScreen.bar;
import static com.galdador.android.acernote.ui.FullPageScreen.idle;
import static com.galdador.android.acernote.ui.FullPageScreen.inkIn;
import static com.galdador.android.acernote.ui.FullPageScreen.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.TestBooks;
import com.galdador.android.acernote.book.HandWriterView;
import com.galdador.android.acernote.book.NotePage;
import com.galdador.android.acernote.book.ObjectContainerView;
import com.galdador.android.acernote.book.SelectionView;
import com.galdador.android.acernote.data.NoteBookUtils;
import com.galdador.android.acernote.graphics.ShapeConstants;
import com.galdador.android.acernote.graphics.ShapeParcel;
import com.galdador.android.acernote.media.TextBoxView;
import com.galdador.android.acernote.mediaservice.MediaService;
import com.galdador.android.acernote.richtext.CustomBulletSpan;
import com.galdador.android.acernote.richtext.CustomTypefaceSpan;
import com.galdador.android.acernote.richtext.CustomUnderlineSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * Lasso and text boxes in FullPageActivity, opened with NOTE_EDIT as Portal
 * opens it. The lasso's ink pixels are counted with Robolectric's native graphics, since its
 * legacy canvas draws none.
 */
@RunWith(RobolectricTestRunner.class)
public class FullPageLassoTextTest {

    /**
     * Set by open and read by every helper for the activity, so open must run before any gesture
     * or menu tap.
     */
    private FullPageScreen mScreen;
    private NotePage mPage;
    /**
     * Start time of the gesture in progress. It is set only on ACTION_DOWN and reused by every
     * later move and up, so they report the same gesture start.
     */
    private long mDownTime;

    @Before
    public void setUp() {
        // Each test begins with no books and with MediaService served, before it makes its own
        // book.
        TestBooks.clear();
        TestBooks.serve(MediaService.class);
    }

    /** Opens the book's first page as Portal does. */
    private void open(String book) throws Exception {
        // Finds the uuid at index 0 in the book's saved JSON, so the book must already exist on
        // disk, as TestBooks.make leaves it.
        mScreen = FullPageScreen.open(book, NoteBookUtils.loadNoteBookJsonDataByPath(
                NoteUtil.getBookFolderPath(book)).getPageUuid(0));
        mPage = mScreen.activity.findViewById(R.id.full_page);
    }

    /**
     * Clicks the action-bar item, then calls idle(100) so the mode change can settle before the
     * next touch.
     */
    private void tapMenu(int id) throws InterruptedException {
        bar(mScreen.activity, id).performClick();
        idle(100);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownTime = now;
        }
        // All coordinates are page-view pixels, and the meta state is 0.
        MotionEvent event = MotionEvent.obtain(mDownTime, now, action, x, y, 0);
        // Sent to the page view itself, so the page's own touch handling decides whether ink, the
        // lasso or an object gets the event.
        mPage.dispatchTouchEvent(event);
        // The pooled event must not be touched after recycling.
        event.recycle();
    }

    /** A finger down at the first point, moved through the others, lifted at the last. */
    private void drag(float... xy) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            for (int step = 1; step <= 5; step++) {
                touch(MotionEvent.ACTION_MOVE, xy[i - 2] + (xy[i] - xy[i - 2]) * step / 5,
                        xy[i - 1] + (xy[i + 1] - xy[i - 1]) * step / 5);
            }
        }
        touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
        // The 300 ms idle lets the page finish the stroke, lasso or tap before the caller reads
        // shapes or popups.
        idle(300);
    }

    /**
     * The 700 ms idle between down and up is what makes the page treat this as a long press rather
     * than a tap.
     */
    private void longPress(float x, float y) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x, y);
        idle(700);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Returns whichever popup opened last, so the caller must have just opened one, or it gets an
     * older popup.
     */
    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * The newest shape is the last entry in the list; an empty list throws.
     */
    private static ShapeParcel lastShape(HandWriterView ink) {
        List<ShapeParcel> shapes = ink.getAvailableShapeParcelList();
        return shapes.get(shapes.size() - 1);
    }

    /** The page as shown: its ink, with the lasso's selection drawn over it. */
    private Bitmap shown(HandWriterView ink) {
        // A mutable ARGB_8888 copy, so drawing the selection over it leaves the view's own ink
        // bitmap unchanged.
        Bitmap shown = ink.getHandWriterBitmap().copy(Bitmap.Config.ARGB_8888, true);
        for (int i = 0; i < mPage.getChildCount(); i++) {
            if (mPage.getChildAt(i) instanceof SelectionView) {
                mPage.getChildAt(i).draw(new Canvas(shown));
            }
        }
        return shown;
    }

    /** The rect moved by the offset that takes from onto to. */
    private static Rect placed(Rect rect, Rect from, Rect to) {
        Rect placed = new Rect(rect);
        placed.offset(to.left - from.left, to.top - from.top);
        return placed;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void lassoMovesCutsPastesCopiesAndDeletesInk() throws Exception {
        // A native graphics mode is needed because the ink-pixel counts below read real pixels.
        open(TestBooks.make("Lasso", 1));
        HandWriterView ink = mScreen.activity.findViewById(R.id.hand_writer);
        mScreen.handInkSurface();
        // Two separate strokes; their bounds and ink counts, taken before any lasso, serve as
        // baselines.
        drag(60, 60, 140, 100);
        Rect stroke = new Rect(lastShape(ink).drawingBounds);
        drag(400, 400, 500, 440);
        Rect other = new Rect(lastShape(ink).drawingBounds);
        int strokeInk = inkIn(shown(ink), stroke);
        int otherInk = inkIn(shown(ink), other);

        tapMenu(R.id.menu_lasso);
        // A closed loop that ends at (40,42), beside its start, and surrounds the first stroke
        // only.
        drag(40, 40, 160, 40, 160, 120, 40, 120, 40, 42);
        ShapeParcel selected = lastShape(ink);
        assertEquals(ShapeConstants.SHAPE_TYPE_LASSO_CLEAR_REGION, selected.shapeType);
        assertTrue(selected.drawingBounds.contains(stroke));

        // Dragged 150 px down, the selection's pixels land there; the other stroke stays.
        drag(100, 80, 100, 230);
        ShapeParcel moved = lastShape(ink);
        assertEquals(ShapeConstants.SHAPE_TYPE_LASSO_CLIP_BITMAP, moved.shapeType);
        // The selection's bounds moved by the 150 px of the drag from y 80 to y 230.
        Rect target = new Rect(selected.drawingBounds);
        target.offset(0, 150);
        assertEquals(target, moved.drawingBounds);
        Bitmap shown = shown(ink);
        // The old place now has no ink, the moved place has exactly the stroke's pixel count, and
        // the other stroke is unchanged.
        assertEquals(0, inkIn(shown, stroke));
        assertEquals(strokeInk, inkIn(shown, placed(stroke, selected.drawingBounds, target)));
        assertEquals(otherInk, inkIn(shown, other));

        // Cut: the moved pixels go, and the place they came from stays cleared.
        drag(100, 230, 100, 230);
        popup().findViewById(R.id.cut).performClick();
        // Cut hides the moved clip but leaves the clear-region shape visible, so the stroke's old
        // place stays blank.
        assertFalse(moved.visible);
        assertTrue(selected.visible);

        // A long press on empty paper offers paste, which centres the clip there.
        longPress(240, 330);
        ((ViewGroup) popup()).getChildAt(0).performClick();
        // The pasted clip keeps the moved clip's size and is centred on the long-press point
        // (240,330).
        ShapeParcel pasted = lastShape(ink);
        assertEquals(ShapeConstants.SHAPE_TYPE_LASSO_CLIP_BITMAP, pasted.shapeType);
        assertEquals(target.width(), pasted.drawingBounds.width());
        assertEquals(target.height(), pasted.drawingBounds.height());
        assertEquals(240, pasted.drawingBounds.centerX());
        assertEquals(330, pasted.drawingBounds.centerY());

        // Copy the pasted selection and paste it once more.
        drag(240, 330, 240, 330);
        popup().findViewById(R.id.copy).performClick();
        // The second paste goes to (240,80), well clear of the first, so the two ink counts below
        // do not overlap.
        longPress(240, 80);
        ((ViewGroup) popup()).getChildAt(0).performClick();
        ShapeParcel copy = lastShape(ink);
        assertEquals(240, copy.drawingBounds.centerX());
        assertEquals(80, copy.drawingBounds.centerY());
        assertTrue(pasted.visible);
        shown = shown(ink);
        // Both clips show the stroke's full ink count, each placed by its own bounds' offset from
        // the original selection.
        assertEquals(strokeInk, inkIn(shown, placed(stroke, selected.drawingBounds,
                pasted.drawingBounds)));
        assertEquals(strokeInk, inkIn(shown, placed(stroke, selected.drawingBounds,
                copy.drawingBounds)));

        // Delete the copy.
        drag(240, 80, 240, 80);
        popup().findViewById(R.id.delete).performClick();
        // Delete hides only the copy; the earlier paste is still in the shape list.
        assertFalse(copy.visible);
        assertTrue(ink.getAvailableShapeParcelList().contains(pasted));

        mScreen.close();
    }

    @Test
    public void clipboardEmptiedElsewhereLeavesThePageOpen() throws Exception {
        open(TestBooks.make("Clip", 1));
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Sets a clip and then clears it, so the page sees the clipboard emptied by something
        // other than itself.
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "Harbour"));
        clipboard.clearPrimaryClip();
        // Gives any clipboard callbacks a chance to run before checking that the activity is still
        // alive.
        idle(100);
        assertFalse(mScreen.activity.isFinishing());
    }

    @Test
    public void textBoxTakesTheFontToolbarStylesAndReloadsThem() throws Exception {
        String book = TestBooks.make("Text", 1);
        open(book);
        tapMenu(R.id.menu_text_editor);
        // In text mode, a tap at (40,60) creates a text box, which becomes the first child of the
        // object container.
        drag(40, 60, 40, 60);
        ObjectContainerView objects = mScreen.activity.findViewById(R.id.object_container);
        // The box's first child is the EditText that holds the markup.
        EditText editor = (EditText) ((TextBoxView) objects.getChildAt(0)).getChildAt(0);
        // Text goes in through an InputConnection, as a soft keyboard would send it; a cursor
        // position of 1 leaves the cursor after the new text.
        InputConnection keyboard = editor.onCreateInputConnection(new EditorInfo());
        keyboard.commitText("Hello world", 1);

        // With "world" selected, a second tap on the text tool opens the font toolbar.
        editor.setSelection(6, 11);
        tapMenu(R.id.menu_text_editor);
        View toolbar = mScreen.activity.findViewById(R.id.page_root);
        toolbar.findViewById(R.id.font_style_bold).performClick();
        toolbar.findViewById(R.id.font_style_italic).performClick();
        toolbar.findViewById(R.id.font_style_underline).performClick();
        // The colour is read before the click, so it can be compared with the reloaded span.
        int red = ((ColorView) toolbar.findViewById(R.id.font_red)).getColorCode();
        toolbar.findViewById(R.id.font_red).performClick();
        toolbar.findViewById(R.id.font_typeface).performClick();
        ListView typefaces = popup().findViewById(R.id.objectPopupListView);
        // The first typeface row is built through the adapter and clicked; its label is compared
        // later with the span's family.
        TextView typeface = (TextView) typefaces.getAdapter().getView(0, null, typefaces);
        typeface.performClick();
        toolbar.findViewById(R.id.font_size).performClick();
        ListView sizes = popup().findViewById(R.id.objectPopupListView);
        ListAdapter sizeItems = sizes.getAdapter();
        // Clicks the row whose item equals "48". If no row matches, nothing is chosen and the size
        // assertion below fails.
        for (int i = 0; i < sizeItems.getCount(); i++) {
            if ("48".equals(sizeItems.getItem(i))) {
                sizeItems.getView(i, null, sizes).performClick();
            }
        }
        // Alignment, indent and bullet apply to the whole first paragraph, unlike the character
        // styles above.
        toolbar.findViewById(R.id.font_align).performClick();
        popup().findViewById(R.id.font_align_mid).performClick();
        toolbar.findViewById(R.id.font_indention_1).performClick();
        toolbar.findViewById(R.id.font_bulleted_list).performClick();

        // A new line carries the paragraph on; numbering turns it into a numbered item.
        editor.setSelection(11);
        keyboard.commitText("\nSecond", 1);
        toolbar.findViewById(R.id.font_numbered_list).performClick();

        // Leaving the screen saves the page; opening it again loads the markup back.
        mScreen.controller.pause().stop();
        waitUntil(() -> mPage.isSaveFinished());
        mScreen.controller.destroy();
        // Reopening replaces mScreen and mPage with those of a fresh activity.
        open(book);
        ObjectContainerView reloaded = mScreen.activity.findViewById(R.id.object_container);
        // The reloaded text box arrives after the activity opens, so the test polls for it.
        waitUntil(() -> reloaded.getChildCount() > 0);
        Spanned text = ((TextBoxView) reloaded.getChildAt(0)).getEditableText();
        assertEquals("Hello world\nSecond", text.toString());

        // Offset 7 is the "o" in "world", which got every character style; offset 2 is in "Hello",
        // which got none.
        assertEquals(Typeface.BOLD_ITALIC, text.getSpans(7, 8, StyleSpan.class)[0].getStyle());
        assertEquals(0, text.getSpans(2, 3, StyleSpan.class).length);
        assertEquals(1, text.getSpans(7, 8, CustomUnderlineSpan.class).length);
        assertEquals(red, text.getSpans(7, 8, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(typeface.getText().toString(),
                text.getSpans(7, 8, CustomTypefaceSpan.class)[0].getFamily());
        assertEquals(48, text.getSpans(7, 8, AbsoluteSizeSpan.class)[0].getSize());
        // Offset 2 lies in the first paragraph and offset 14 in "Second" (S=12, e=13, c=14); both
        // must be centred with a 20 px margin, so the new line carried the paragraph formatting
        // on.
        for (int at : new int[] { 2, 14 }) {
            assertEquals(Layout.Alignment.ALIGN_CENTER,
                    text.getSpans(at, at + 1, AlignmentSpan.class)[0].getAlignment());
            assertEquals(20, text.getSpans(at, at + 1, LeadingMarginSpan.class)[0]
                    .getLeadingMargin(true));
        }
        // The first paragraph keeps bullet type 1 from the bulleted list; the second has type 2
        // after numbering.
        assertEquals(1, text.getSpans(2, 3, CustomBulletSpan.class)[0].getBulletType());
        assertEquals(2, text.getSpans(14, 15, CustomBulletSpan.class)[0].getBulletType());
    }
}
