package com.galdador.android.acernote.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.galdador.android.acernote.R;
import com.galdador.android.acernote.book.HandWriterView;
import com.galdador.android.acernote.book.NotePage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Test helper: opens the page editor as Portal and the grid open it (NOTE_EDIT with a book and a
 * page) and hands its ink layer the surface the compositor would give it. Binding to the app's
 * media service is the test's part (TestBooks.serve).
 */
class FullPageScreen {

    final ActivityController<FullPageActivity> controller;
    final FullPageActivity activity;
    private SurfaceTexture inkSurface;

    private FullPageScreen(ActivityController<FullPageActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Opens the book at the page (its index, or its uuid) and waits until the page has loaded. */
    static FullPageScreen open(String bookUuid, Object page) throws Exception {
        Intent intent = new Intent("com.galdador.android.intent.action.NOTE_EDIT");
        intent.setClassName("com.galdador.android.acernote",
                "com.galdador.android.acernote.ui.FullPageActivity");
        intent.putExtra("book_uuid", bookUuid);
        if (page instanceof Integer) {
            intent.putExtra("page_index", (Integer) page);
        } else {
            intent.putExtra("page_uuid", (String) page);
        }
        FullPageScreen screen = new FullPageScreen(
                Robolectric.buildActivity(FullPageActivity.class, intent).setup());
        final NotePage notePage = screen.activity.findViewById(R.id.full_page);
        waitUntil(() -> notePage.isLoadFinished());
        idle(1000);
        return screen;
    }

    /** The compositor hands the ink layer its surface once the window is drawn. */
    void handInkSurface() {
        HandWriterView ink = activity.findViewById(R.id.hand_writer);
        inkSurface = new SurfaceTexture(false);
        ink.getSurfaceTextureListener().onSurfaceTextureAvailable(inkSurface, ink.getWidth(),
                ink.getHeight());
    }

    /** Takes the ink layer's surface back and ends the activity. */
    void close() {
        HandWriterView ink = activity.findViewById(R.id.hand_writer);
        ink.getSurfaceTextureListener().onSurfaceTextureDestroyed(inkSurface);
        controller.pause().stop().destroy();
    }

    /** Runs the main looper for the time, giving the page's threads time too. */
    static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Runs the main looper until the condition holds, which it must. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /**
     * Sends the view a touch event of one or two fingers, the first half above (x, y) and the
     * second half below it, in a gesture that began at down.
     */
    static void fingers(View v, long down, int action, int pointers, float x, float y, float half) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x;
            coords[i].y = y + (i == 0 ? -half : half);
        }
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers,
                props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The pixels of the bitmap within the rect that hold ink. */
    static int inkIn(Bitmap bitmap, Rect rect) {
        int ink = 0;
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                ink += bitmap.getPixel(x, y) == 0 ? 0 : 1;
            }
        }
        return ink;
    }

    /** The item of the activity's action bar. */
    static View bar(FullPageActivity activity, int id) {
        return activity.getActionBar().getCustomView().findViewById(id);
    }

    /** Taps the insert-media item of the action bar; returns the list of what can be inserted. */
    static ListView openInsertMenu(FullPageActivity activity) throws InterruptedException {
        bar(activity, R.id.menu_object_container).performClick();
        idle(100);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.objs_insertion_list);
    }
}
