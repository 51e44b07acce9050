/*
 * A single Robolectric test walks a nine-page book through the full-page editor's page bar, new
 * pages, the new-page limit dialog and pinch zoom. It ends with the pinch that leaves for the
 * session view and checks the saved page order. tap clicks a view and idles. pageBar packs the
 * page number, total and the enabled state of previous and next into one string. pinch and release
 * send two-finger events through FullPageScreen.fingers; pinch stores the down time and final
 * position in mDown and mPinch for release, so release must follow a pinch.
 */
package com.galdador.android.acernote.ui;

import static com.galdador.android.acernote.ui.FullPageScreen.fingers;
import static com.galdador.android.acernote.ui.FullPageScreen.idle;
import static com.galdador.android.acernote.ui.FullPageScreen.openInsertMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.TestBooks;
import com.galdador.android.acernote.book.BirdView;
import com.galdador.android.acernote.book.NotePage;
import com.galdador.android.acernote.book.PageConstants;
import com.galdador.android.acernote.book.ObjectContainerView;
import com.galdador.android.acernote.data.NoteBookJsonData;
import com.galdador.android.acernote.data.NoteBookUtils;
import com.galdador.android.acernote.mediaservice.MediaService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Page turning, new pages, page numbers and pinch zoom in the full-page editor. */
@RunWith(RobolectricTestRunner.class)
public class FullPagePagesTest {
    private Application mApp;
    private FullPageActivity mActivity;
    private long mDown;
    /**
     * Centre x, centre y and final finger distance of the last pinch, read by release.
     */
    private float[] mPinch;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        TestBooks.clear();
        TestBooks.serve(MediaService.class);
    }

    private void tap(int id) throws Exception {
        mActivity.findViewById(id).performClick();
        idle(1500);
    }

    /** The page bar: "number/total", and whether previous and next are enabled. */
    private String pageBar() {
        return ((TextView) mActivity.findViewById(R.id.text_pagenum)).getText() + "/"
                + ((TextView) mActivity.findViewById(R.id.text_totalpage)).getText() + " "
                + mActivity.findViewById(R.id.btn_pre).isEnabled() + " "
                + mActivity.findViewById(R.id.btn_next).isEnabled();
    }

    /**
     * Two fingers above and below (x, y), half their distance going from one value to the other in
     * steps; the fingers stay down until release().
     */
    private void pinch(View v, float x, float y, float from, float to, int steps) {
        mDown = SystemClock.uptimeMillis();
        // The first finger goes down as ACTION_DOWN. The second is POINTER_DOWN with pointer index
        // 1 in the action's pointer-index bits.
        fingers(v, mDown, MotionEvent.ACTION_DOWN, 1, x, y, from);
        fingers(v, mDown,
                MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2,
                x, y, from);
        for (int i = 1; i <= steps; i++) {
            // The distance moves in equal steps; from 40 to 200 in 20 steps it grows by 8 each
            // time.
            fingers(v, mDown, MotionEvent.ACTION_MOVE, 2, x, y, from + (to - from) * i / steps);
        }
        mPinch = new float[] {x, y, to};
    }

    private void release(View v) {
        // Lifts pointer 1 first, then the last finger with ACTION_UP, both at the pinch's final
        // spread.
        fingers(v, mDown,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2,
                mPinch[0], mPinch[1], mPinch[2]);
        fingers(v, mDown, MotionEvent.ACTION_UP, 1, mPinch[0], mPinch[1], mPinch[2]);
    }

    @Test
    public void pagesTurnAddUpToTheFreeLimitAndZoomWithTheBirdView() throws Exception {
        String book = TestBooks.make("Pages", 9);
        String folder = NoteUtil.getBookFolderPath(book);
        NoteBookJsonData before = NoteBookUtils.loadNoteBookJsonDataByPath(folder);
        // Page index 7 is the eighth page, shown as "8/9".
        ActivityController<FullPageActivity> c = FullPageScreen.open(book, 7).controller;
        mActivity = c.get();
        NotePage page = mActivity.findViewById(R.id.full_page);
        ObjectContainerView objects = mActivity.findViewById(R.id.object_container);
        // On page 8 of 9 both previous and next are enabled.
        assertEquals("8/9 true true", pageBar());
        assertEquals(before.getPageUuid(7), page.getPageUUID());

        // a picture on page 8, so that turning the page has something to save
        shadowOf(openInsertMenu(mActivity)).performItemClick(1);
        File picture = new File(mApp.getCacheDir(), "picture.png");
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(picture);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The next started activity is the gallery pick; answering it inserts the red picture on
        // page 8.
        shadowOf(mActivity).receiveResult(shadowOf(mActivity).getNextStartedActivity(),
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle(1000);

        tap(R.id.btn_next);
        // On the last page next is disabled; page 9 has no objects.
        assertEquals("9/9 true false", pageBar());
        assertEquals(before.getPageUuid(8), page.getPageUUID());
        assertEquals(0, objects.getChildCount());
        String page8 = folder + before.getPageUuid(7);
        // Turning the page saved page 8's objects and its thumbnail.
        assertTrue(new File(page8 + "/objectcontainer.json").exists());
        assertTrue(new File(folder + "thumbnail/" + before.getPageUuid(7) + ".jpg").exists());

        tap(R.id.btn_pre);
        assertEquals("8/9 true true", pageBar());
        assertEquals(before.getPageUuid(7), page.getPageUUID());
        // Returning to page 8 shows its image again.
        assertEquals(1, objects.getChildCount());

        // the new page goes after the current one; the free version holds 10 pages
        tap(R.id.btn_newpage);
        // The new page is inserted after page 8 and becomes page 9 of 10.
        assertEquals("9/10 true true", pageBar());
        String added = page.getPageUUID();
        tap(R.id.btn_newpage);
        // At 10 pages a second new page is refused: the bar is unchanged and a warning naming 10
        // is shown.
        assertEquals("9/10 true true", pageBar());
        Dialog limit = ShadowDialog.getLatestDialog();
        assertTrue(limit.isShowing());
        assertEquals(mApp.getString(R.string.add_page_warning_msg, 10),
                ((TextView) limit.findViewById(R.id.dialog_body_content)).getText().toString());
        limit.findViewById(R.id.dialog_body_button_cancel).performClick();

        // spreading two fingers zooms in to the maximum; the bird view shows the ratio meanwhile
        BirdView bird = mActivity.findViewById(R.id.bird_view);
        // Spreading from 40 to 200 in 20 steps reaches the 200 percent maximum, so the scale after
        // release is 2.
        pinch(page, 160, 200, 40, 200, 20);
        assertEquals(View.VISIBLE, bird.getVisibility());
        assertEquals("200%", ((TextView) bird.findViewById(R.id.scale_factor)).getText().toString());
        release(page);
        assertEquals(2f, page.getScaleX(), 0f);
        // The bird view hides once the fingers lift.
        assertFalse(bird.isShowing());

        // pinching back from a zoom goes no lower than the editing minimum
        pinch(page, 160, 370, 340, 102, 5);
        release(page);
        idle(1000);
        assertEquals(PageConstants.EDIT_MIN_SCALE, page.getScaleFactor(), 0f);
        // a pinch from there down to the smallest scale leaves for the session view of the book
        pinch(page, 160, 370, 340, 102, 5);
        release(page);
        idle(1500);
        // The editor starts Portal with the session view action and finishes itself.
        Intent session = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Portal.class.getName(), session.getComponent().getClassName());
        assertEquals("com.galdador.android.intent.action.SESSION_VIEW", session.getAction());
        assertTrue(mActivity.isFinishing());

        // After pause and stop the saved book has 10 pages: the added page at index 8 and the old
        // ninth page moved to index 9.
        c.pause().stop();
        idle(500);
        NoteBookJsonData after = NoteBookUtils.loadNoteBookJsonDataByPath(folder);
        assertEquals(10, after.getTotalPage());
        assertEquals(added, after.getPageUuid(8));
        assertEquals(before.getPageUuid(8), after.getPageUuid(9));
    }
}
