/*
 * Opens the page editor on a two-page test book and draws on it with synthetic finger events
 * routed through the window. It checks the strokes the ink layer keeps, the undo and redo history,
 * the pen and eraser toolbars, and the files the editor writes when it is left. Every gesture
 * helper ends by idling the main looper, so work that the gesture posted has run before the next
 * assertion. Each test must call open(), which stores the FullPageScreen that tearDown closes.
 * Text boxes are seeded with writeText before opening, and stored files are deleted before a stop
 * whenever a test must see them written again.
 */
package com.galdador.android.acernote.ui;

import static com.galdador.android.acernote.ui.FullPageScreen.inkIn;
import static com.galdador.android.acernote.ui.FullPageScreen.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galdador.android.acernote.NotePreferences;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.TestBooks;
import com.galdador.android.acernote.book.HandWriterView;
import com.galdador.android.acernote.book.ObjectContainerView;
import com.galdador.android.acernote.data.ByteArrayBitmapInputStream;
import com.galdador.android.acernote.data.NoteBookJsonData;
import com.galdador.android.acernote.data.NoteBookUtils;
import com.galdador.android.acernote.data.NoteObjectData;
import com.galdador.android.acernote.data.ObjectContainerDataSave;
import com.galdador.android.acernote.graphics.ShapeConstants;
import com.galdador.android.acernote.graphics.ShapeParcel;
import com.galdador.android.acernote.graphics.pen.Pen;
import com.galdador.android.acernote.media.TextBoxView;
import com.galdador.android.acernote.mediaservice.MediaService;
import com.galdador.android.acernote.richtext.RichEditHtml;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The page editor as Portal and the grid open it (NOTE_EDIT with a book and a page).
 * Robolectric's legacy graphics draw no pixels, so the tests that count ink pixels run with its
 * native graphics; the others check the strokes the page keeps and the files it writes.
 */
@RunWith(RobolectricTestRunner.class)
public class FullPageInkTest {

    private Application mApp;
    private String mBook;
    private String mFolder;
    /**
     * Book data loaded once in setUp, used here only to look up page UUIDs by index.
     */
    private NoteBookJsonData mData;
    /**
     * The screen opened last. tearDown closes it, so a test that never opens one leaves it null
     * and tearDown fails.
     */
    private FullPageScreen mScreen;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        TestBooks.clear();
        mBook = TestBooks.make("Trip", 2);
        mFolder = NoteUtil.getBookFolderPath(mBook);
        mData = NoteBookUtils.loadNoteBookJsonDataByBookUuid(mBook);
        TestBooks.serve(MediaService.class);
    }

    @After
    public void tearDown() {
        mScreen.close();
    }

    /** Opens the page editor as Portal does, once the page has loaded with its ink surface. */
    private FullPageActivity open(Object page) throws Exception {
        // page is either a page UUID string or a page index; the tests pass both.
        mScreen = FullPageScreen.open(mBook, page);
        mScreen.handInkSurface();
        return mScreen.activity;
    }

    /** A finger's event on the page, in page coordinates, through the window. */
    private static void touchPage(FullPageActivity activity, long down, long time, int action,
            float x, float y) {
        // Page coordinates become window coordinates by adding the full_page view's offset in the
        // window. A page point (80, 150) with the page at (0, 96) becomes (80, 246). Dispatching
        // through the decor view lets the view hierarchy route the event as a real touch.
        int[] at = new int[2];
        activity.findViewById(R.id.full_page).getLocationInWindow(at);
        activity.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(down, time, action, at[0] + x, at[1] + y, 0));
    }

    /** A finger stroke across the page, in page coordinates. */
    private static void stroke(FullPageActivity activity, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        touchPage(activity, t, t, MotionEvent.ACTION_DOWN, x0, y0);
        // Ten moves, 10 ms apart, at even fractions of the way. From (80, 150) to (240, 220), the
        // fifth move lands at (160, 185), and the up comes 20 ms after the last move.
        for (int i = 1; i <= 10; i++) {
            touchPage(activity, t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        touchPage(activity, t, t + 120, MotionEvent.ACTION_UP, x1, y1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the page, in page coordinates. */
    private static void tapPage(FullPageActivity activity, float x, float y) {
        long t = SystemClock.uptimeMillis();
        touchPage(activity, t, t, MotionEvent.ACTION_DOWN, x, y);
        // Lifted 50 ms later at the same point, with no move in between.
        touchPage(activity, t, t + 50, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an action bar item. */
    private static void tap(FullPageActivity activity, int id) {
        // performClick skips touch dispatch; the idle lets any work the click posted run.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger put down on a seek bar at the given fraction of its track, and lifted. */
    private static void slide(SeekBar bar, float fraction) {
        // Idles first so that work posted to the main looper has run before the bar's width is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // x lies on the track between the paddings: with a width of 400 and 20 of padding on each
        // side, 0.5 gives 20 + 0.5 × 360 = 200.
        float x = bar.getPaddingLeft()
                + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at one point, with no move events, place the bar at that fraction.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The back key on the popup shown last, which dismisses it. */
    private static void backOnPopup() {
        // The key goes to the root view of the popup's content, where the popup's own window would
        // deliver it.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().getRootView();
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible strokes of the ink layer, oldest first. */
    private static List<ShapeParcel> strokes(FullPageActivity activity) {
        return ((HandWriterView) activity.findViewById(R.id.hand_writer))
                .getAvailableShapeParcelList();
    }

    private static ShapeParcel lastStroke(FullPageActivity activity) {
        List<ShapeParcel> strokes = strokes(activity);
        // Throws if the page has no strokes.
        return strokes.get(strokes.size() - 1);
    }

    private static int penTypeOf(ShapeParcel stroke) {
        // Rebuilds the stroke's shape object and reads its pen type; the cast requires a stroke
        // drawn with a pen.
        return ((Pen) stroke.getShapeInstance(RuntimeEnvironment.getApplication(), stroke))
                .getPenType();
    }

    /** A text box on the page, as an earlier session saved it. */
    private static void writeText(String pageFolder, String text) {
        NoteObjectData box = new NoteObjectData(3, 60, 10, 300, 50);
        // The box content is the HTML of the plain text. run() writes the object file into the
        // page folder on the calling thread, before the editor reads it.
        box.setObjectContent(RichEditHtml.toHtml(new SpannableString(text)));
        new ObjectContainerDataSave(Arrays.asList(box), pageFolder).run();
    }

    private static String textOf(FullPageActivity activity) {
        ObjectContainerView objects = activity.findViewById(R.id.object_container);
        // The page must hold exactly one object, and it must be a text box.
        assertEquals(1, objects.getChildCount());
        return ((TextBoxView) objects.getChildAt(0)).getEditView().getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void openedAtAPageAndSavedOnBackAndOnStop() throws Exception {
        // Page index 1, the second of two pages, so both the page number and the total read 2.
        String page = mData.getPageUuid(1);
        String pageFolder = mFolder + page + "/";
        writeText(pageFolder, "Pack for the trip");

        final FullPageActivity activity = open(page);
        assertEquals("2", ((TextView) activity.findViewById(R.id.text_pagenum)).getText());
        assertEquals("2", ((TextView) activity.findViewById(R.id.text_totalpage)).getText());
        // The text box loads after the activity opens, so the check waits for it.
        waitUntil(() -> ((ObjectContainerView) activity.findViewById(R.id.object_container))
                .getChildCount() == 1);
        assertEquals("Pack for the trip", textOf(activity));

        stroke(activity, 80, 150, 240, 220);
        // A copy of the kept stroke's bounds as they are now.
        Rect kept = new Rect(lastStroke(activity).drawingBounds);
        // A second stroke, undone before Back, leaves the first one's ink in the saved page.
        stroke(activity, 400, 300, 560, 360);
        Rect undone = new Rect(lastStroke(activity).drawingBounds);
        tap(activity, R.id.menu_undo_act);
        // Back is sent as a down and up pair; the editor then finishes.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitUntil(() -> activity.isFinishing());

        File ink = new File(pageFolder + "handwriter.dat");
        // The ink file is read only after the ink view reports its save finished, so the bitmap is
        // complete.
        waitUntil(() -> ((HandWriterView) activity.findViewById(R.id.hand_writer))
                .isSaveFinished());
        Bitmap saved = new ByteArrayBitmapInputStream(ink.getPath()).readBitmap();
        // More than 100 ink pixels must lie inside the kept stroke's bounds and none inside the
        // undone one's.
        assertTrue(inkIn(saved, kept) > 100);
        assertEquals(0, inkIn(saved, undone));
        // The page size is written on a thread of its own, which Back does not wait for.
        waitUntil(() -> new File(pageFolder + "page.json").exists());
        // Three thumbnail sizes of the page are written: one JPEG and two PNGs.
        assertTrue(new File(mFolder + "thumbnail/" + page + ".jpg").exists());
        assertTrue(new File(mFolder + "mini_thumbnail/" + page + ".png").exists());
        assertTrue(new File(mFolder + "micro_thumbnail/" + page + ".png").exists());
        assertEquals(page, NoteBookUtils.loadNoteBookJsonDataByBookUuid(mBook)
                .getLastViewPageUUID());
        // Leaving the editor starts Portal.
        assertEquals(Portal.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The first broadcast reports that page index 1 changed.
        Intent changed = shadowOf(mApp).getBroadcastIntents().get(0);
        assertEquals("fullpage_changed_information", changed.getAction());
        assertEquals(1, changed.getIntExtra("page_index", -1));
        assertTrue(changed.getBooleanExtra("page_changed", false));
        mScreen.close();

        // Reopened by index this time, at the same page.
        final FullPageActivity reopened = open(1);
        assertEquals("2", ((TextView) reopened.findViewById(R.id.text_pagenum)).getText());
        waitUntil(() -> ((ObjectContainerView) reopened.findViewById(R.id.object_container))
                .getChildCount() == 1);
        assertEquals("Pack for the trip", textOf(reopened));

        // Leaving the screen another way (home, another app) saves on onStop.
        assertTrue(ink.delete());
        stroke(reopened, 80, 260, 240, 300);
        mScreen.controller.pause().stop();
        assertTrue(ink.exists());
    }

    @Test
    public void inksWithEachPenOfTheToolbarAndTheProfilesKeepTheirSettings() throws Exception {
        FullPageActivity activity = open(0);
        int red = activity.getResources().getColor(R.color.red);
        // Toolbar views and pen types in matching order: each index pairs a view with the type its
        // stroke must carry.
        int[] typeViews = { R.id.types_fountaipen, R.id.types_pencil, R.id.types_highlighter,
                R.id.types_fineliner };
        int[] types = { 1, 2, 4, 5 };
        // Half way along the width bar: the middle of each pen's width range.
        int[] widths = { 15, 15, 56, 15 };
        int y = 60;
        for (int i = 0; i < types.length; i++) {
            // Profile 0 has the focus, so tapping it again opens its pen toolbar.
            tap(activity, R.id.prof0);
            // The popup's content view is the PenToolBar itself, whose fields hold the chosen
            // width and alpha.
            PenToolBar bar = (PenToolBar) shadowOf(mApp).getLatestPopupWindow().getContentView();
            bar.findViewById(typeViews[i]).performClick();
            bar.findViewById(R.id.color_red).performClick();
            slide(bar.findViewById(R.id.widthbar), 0.5f);
            int alpha = 255;
            // Only the highlighter, type 4, sets alpha here: a quarter of the way along the alpha
            // bar gives a value between 40 and 100, and the other pens keep 255.
            if (types[i] == 4) {
                slide(bar.findViewById(R.id.alphabar), 0.25f);
                alpha = bar.penColorAlpha;
                assertTrue(alpha > 40 && alpha < 100);
            }
            int penWidth = bar.penWidth;
            // The width may be up to 3 from the expected middle, allowing for where the touch
            // lands on the track.
            assertTrue(Math.abs(penWidth - widths[i]) <= 3);
            // Back dismisses the toolbar before drawing, so the stroke goes to the page.
            backOnPopup();

            stroke(activity, 80, y, 240, y + 20);
            // Each stroke is drawn 40 pixels lower than the one before.
            y += 40;
            ShapeParcel stroke = lastStroke(activity);
            assertEquals(types[i], penTypeOf(stroke));
            // The red with its alpha byte replaced by the pen's: 255 leaves it opaque, and an
            // alpha of 64 would give a top byte of 0x40.
            assertEquals((red & 0xFFFFFF) | (alpha << 24), stroke.strokeColor);
            assertEquals(penWidth, stroke.strokeWidth);
        }
        // One stroke per pen, four in all.
        assertEquals(4, strokes(activity).size());

        // Profile 1 keeps its own pen (the pencil by default); profile 0 keeps the red fine liner,
        // also in the next session.
        tap(activity, R.id.prof1);
        stroke(activity, 80, 220, 240, 240);
        assertEquals(2, penTypeOf(lastStroke(activity)));
        tap(activity, R.id.prof0);
        stroke(activity, 80, 260, 240, 280);
        assertEquals(5, penTypeOf(lastStroke(activity)));
        mScreen.close();

        // No toolbar offers the ball pen; a profile stored with it still draws with it.
        NotePreferences.setIntegerPref(mApp, "pen_prof2_type", 3);
        activity = open(0);
        tap(activity, R.id.prof0);
        stroke(activity, 80, 120, 240, 150);
        ShapeParcel stroke = lastStroke(activity);
        assertEquals(5, penTypeOf(stroke));
        // Profile 0 still draws the red fine liner chosen in the last session, at full alpha.
        assertEquals(red, stroke.strokeColor);
        tap(activity, R.id.prof2);
        stroke(activity, 80, 160, 240, 190);
        assertEquals(3, penTypeOf(lastStroke(activity)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void erasesAndClearsThePageBothUndoable() throws Exception {
        String pageFolder = mFolder + mData.getPageUuid(0) + "/";
        writeText(pageFolder, "Dinner at eight");
        final FullPageActivity activity = open(0);
        waitUntil(() -> ((ObjectContainerView) activity.findViewById(R.id.object_container))
                .getChildCount() == 1);
        stroke(activity, 80, 100, 240, 120);
        stroke(activity, 80, 160, 240, 180);
        List<ShapeParcel> ink = strokes(activity);
        // The ink layer's bitmap; its ink pixels are counted over the whole area before and after
        // erasing.
        Bitmap page = ((HandWriterView) activity.findViewById(R.id.hand_writer))
                .getHandWriterBitmap();
        Rect all = new Rect(0, 0, page.getWidth(), page.getHeight());
        int drawn = inkIn(page, all);

        // The first tap picks the eraser, the next opens its toolbar.
        tap(activity, R.id.menu_eraser);
        tap(activity, R.id.menu_eraser);
        EraserToolBar bar = (EraserToolBar) shadowOf(mApp).getLatestPopupWindow()
                .getContentView();
        slide(bar.findViewById(R.id.widthbar), 0.5f);
        backOnPopup();
        // The width bar's value is stored in preferences; 5 is only the fallback when none is
        // stored.
        int width = NotePreferences.getIntegerPref(mApp, "eraser_width", 5);
        assertTrue(width > 20 && width < 40);
        // A vertical erase stroke from y 90 to y 190 crosses both ink strokes, at 100 to 120 and
        // at 160 to 180.
        stroke(activity, 100, 90, 120, 190);
        ShapeParcel erase = lastStroke(activity);
        // Erasing adds a stroke of eraser type with the chosen width.
        assertEquals(ShapeConstants.SHAPE_TYPE_ERASER, erase.shapeType);
        assertEquals(width, erase.strokeWidth);
        // Fewer ink pixels after erasing; undo must then restore both the stroke list and the
        // exact pixel count.
        assertTrue(inkIn(page, all) < drawn);
        tap(activity, R.id.menu_undo_act);
        assertEquals(ink, strokes(activity));
        assertEquals(drawn, inkIn(page, all));

        // Clear all, confirmed, wipes ink and objects; undo brings both back.
        tap(activity, R.id.menu_eraser);
        bar.findViewById(R.id.clear_all).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_body_button_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ObjectContainerView objects = activity.findViewById(R.id.object_container);
        assertEquals(0, objects.getChildCount());
        // The clear is recorded as one stroke of clear-page type, which is then the only visible
        // stroke.
        assertEquals(1, strokes(activity).size());
        assertEquals(ShapeConstants.SHAPE_TYPE_CLEARPAGE, lastStroke(activity).shapeType);
        tap(activity, R.id.menu_undo_act);
        assertEquals(ink, strokes(activity));
        assertEquals("Dinner at eight", textOf(activity));

        File saved = new File(pageFolder + "objectcontainer.json");
        // Deleted before the stop, so its presence afterwards shows the stop wrote it, with the
        // text that undo restored.
        assertTrue(saved.delete());
        mScreen.controller.pause().stop();
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8")
                .contains("Dinner at eight"));
    }

    @Test
    public void undoesAndRedoesInkEraseObjectsAndText() throws Exception {
        FullPageActivity activity = open(0);
        View undo = activity.findViewById(R.id.menu_undo_act);
        View redo = activity.findViewById(R.id.menu_redo_act);
        // A fresh page has nothing to undo.
        assertFalse(undo.isEnabled());
        stroke(activity, 80, 60, 240, 80);
        ShapeParcel ink = lastStroke(activity);
        // One tap selects the eraser, so the next stroke erases.
        tap(activity, R.id.menu_eraser);
        stroke(activity, 100, 50, 120, 90);
        ShapeParcel erase = lastStroke(activity);

        // A tap with the text tool adds a text box; the keyboard then types into it.
        tap(activity, R.id.menu_text_editor);
        tapPage(activity, 100, 150);
        ObjectContainerView objects = activity.findViewById(R.id.object_container);
        assertEquals(1, objects.getChildCount());
        TextBoxView box = (TextBoxView) objects.getChildAt(0);
        // An input connection like the one a soft keyboard gets. Each character is committed
        // separately, as typing would.
        InputConnection keyboard = box.getEditView().onCreateInputConnection(new EditorInfo());
        for (char c : "Hi there".toCharArray()) {
            keyboard.commitText(String.valueOf(c), 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hi there", box.getEditView().getText().toString());
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());

        // Undo steps back through the words, the text box, the eraser stroke and the ink.
        tap(activity, R.id.menu_undo_act);
        assertEquals("Hi", box.getEditView().getText().toString());
        tap(activity, R.id.menu_undo_act);
        assertEquals("", box.getEditView().getText().toString());
        tap(activity, R.id.menu_undo_act);
        assertEquals(0, objects.getChildCount());
        // Then come the text box, the eraser stroke and finally the ink stroke: five undo steps in
        // all.
        tap(activity, R.id.menu_undo_act);
        assertEquals(Arrays.asList(ink), strokes(activity));
        tap(activity, R.id.menu_undo_act);
        assertEquals(0, strokes(activity).size());
        assertFalse(undo.isEnabled());
        assertTrue(redo.isEnabled());

        // Five redos replay the same five steps, after which redo is disabled again.
        for (int i = 0; i < 5; i++) {
            tap(activity, R.id.menu_redo_act);
        }
        assertFalse(redo.isEnabled());
        assertEquals(Arrays.asList(ink, erase), strokes(activity));
        assertEquals(1, objects.getChildCount());
        assertEquals("Hi there", textOf(activity));

        // What redo brought back is what the page saves.
        mScreen.controller.pause().stop();
        String saved = new String(Files.readAllBytes(new File(mFolder + mData.getPageUuid(0)
                + "/objectcontainer.json").toPath()), "UTF-8");
        assertTrue(saved.contains("Hi there"));
    }
}
