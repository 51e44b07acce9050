/*
 * Drives the Portal activity from a Robolectric test as a finger would. start builds MainEntrance,
 * hands the intent it records to a new Portal, and polls until the overview's HorizontalListView
 * holds a visible NotebookView for the book. The touch helpers project an Object3d's world centre
 * to surface pixels with the renderer's projection ratio, then feed MotionEvents to the GL surface
 * view. Between events they idle the main looper so posted timers and animations run. idle and
 * waitFor share the paused main looper's clock, and several helpers read Portal's private fields
 * by name, so those names must match Portal's.
 */
package com.galdador.android.acernote.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import min3d.core.Object3d;
import min3d.core.Object3dContainer;
import min3d.core.Renderer;
import min3d.vos.Number3d;

import com.galdador.android.acernote.R;
import com.galdador.android.acernote.TestBooks;
import com.galdador.android.acernote.fileobserver.FileObserverService;
import com.galdador.android.acernote.mediaservice.MediaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Test helper: runs the program's start (MainEntrance -> Portal) and touches the Portal's 3-D
 * scene through its surface, at the screen point where an object of the scene is shown.
 */
class PortalScreen {

    /**
     * Kept so a test can drive the activity's lifecycle further; portal is the same activity,
     * taken once in the constructor.
     */
    final ActivityController<Portal> controller;
    final Portal portal;

    private PortalScreen(ActivityController<Portal> controller) {
        this.controller = controller;
        this.portal = controller.get();
    }

    /**
     * Advances the paused main looper's clock by ms, running every task and delayed message due in
     * that span; no wall-clock time passes.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds (background threads get time too). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls at most 200 times. Each round runs 50 ms of looper time and sleeps 5 ms of real
        // time so background threads can post their results. If the condition never holds, it
        // still returns after about 10 s of looper time and leaves the caller's assert to fail.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            idle(50);
            Thread.sleep(5);
        }
        // The extra 300 ms after the loop lets layouts and animations started by the awaited
        // change finish.
        idle(300);
    }

    /** MainEntrance -> Portal, until the overview shows the given book. */
    static PortalScreen start(final String bookUuid) throws Exception {
        TestBooks.serve(FileObserverService.class);
        TestBooks.serve(MediaService.class);
        // setup() runs create, start, resume and visible; the activity MainEntrance then starts is
        // recorded by its shadow, not launched.
        MainEntrance entrance = Robolectric.buildActivity(MainEntrance.class).setup().get();
        // The recorded intent is passed to Portal unchanged, so Portal gets the action and extras
        // MainEntrance put in it.
        Intent intent = shadowOf(entrance).getNextStartedActivity();
        final PortalScreen screen = new PortalScreen(
                Robolectric.buildActivity(Portal.class, intent).setup());
        // Books load off the main thread and a view can exist before it is shown, so both null and
        // visibility are polled.
        waitFor(() -> {
            NotebookView book = screen.book(bookUuid);
            return book != null && book.getVisibility() == View.VISIBLE;
        });
        // Fails here if the book never appeared within waitFor's limit.
        assertNotNull(screen.book(bookUuid));
        return screen;
    }

    /**
     * The next activity the app started whose action or class is the given name, waiting for it;
     * others started before it are passed over. Null if none comes.
     */
    static Intent started(final String name) throws Exception {
        // The application's shadow records starts from every activity, so one queue serves all
        // callers.
        final Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the lambda store the match, since captured locals must be
        // effectively final.
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each call removes the intent from the queue, so non-matching intents are consumed
            // for good. A match returns true at once and leaves later starts queued.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                // Matches either an implicit intent's action or an explicit intent's target class
                // name; the null check covers intents that have no component.
                if (name.equals(i.getAction()) || (i.getComponent() != null
                        && name.equals(i.getComponent().getClassName()))) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        // Still null when waitFor gave up without a match.
        return found[0];
    }

    <T> T field(String name) {
        // T is inferred from the assignment at the call site, so a mismatched type surfaces as a
        // ClassCastException where the value is used.
        return ReflectionHelpers.getField(portal, name);
    }

    HorizontalListView list() {
        return field("mHorizontalListView");
    }

    NotebookView book(String uuid) {
        HorizontalListView list = list();
        // Null both before the list field is set and for a uuid the map has no view for.
        return list == null ? null : list.mBookViewsMap.get(uuid);
    }

    /** No stage transition of the Portal is running. */
    boolean settled() {
        // Both mCurAnime and its mAnimating field are read by name.
        return ReflectionHelpers.getField(field("mCurAnime"), "mAnimating") == null;
    }

    /** Taps the book in the overview, then swipes its notebook up to open the page grid. */
    RichNoteGridView openGrid(String bookUuid) throws Exception {
        NotebookView book = book(bookUuid);
        // Tapping the background's first child focuses the book, and settled then waits for the
        // strip's transition.
        tap(book.mBackgroundContainer.getChildAt(0));
        waitFor(this::settled);
        // Read after settling, because the cover moves while the strip spreads out.
        float[] p = pointOf(book.mCover);
        // Starts 150 px below the cover centre and ends 100 px above it: an upward swipe of 250
        // px.
        swipe(p[0], p[1] + 150, p[0], p[1] - 100);
        waitFor(this::settled);
        return book.mGridView;
    }

    /** The grid's tile of the page (or "create_new_page_object") in the section. */
    static Object3d tile(RichNoteGridView grid, int section, String pageUuid) {
        // section is a 0-based index into that list, so an out-of-range index throws.
        ArrayList<SectionObjectData> sections =
                ReflectionHelpers.getField(grid, "mSectionInfoArrayList");
        for (PageObjectData page : sections.get(section).getPageObjectArrayList()) {
            // The argument is compared with getPageName, so the create-new tile is found by
            // passing its name as pageUuid. The method returns null when no page matches.
            if (page.getPageName().equals(pageUuid)) {
                return page.getPageObject();
            }
        }
        return null;
    }

    /** The button of the tool bar (Portal's mActionBar or mSelectionBar). */
    Object3d barButton(String bar, ToolBar.Component component) {
        Object3d[] buttons = ReflectionHelpers.getField(field(bar), "mBtnSet");
        // The component's index picks the slot in the bar's button array.
        return buttons[component.getIndex()];
    }

    /** Clicks the item that shows the string in the Portal's popup list (mOverViewMenu...). */
    void chooseMenuItem(String menu, int stringId) {
        // menu names a Portal field, and that popup's ListView is read by name.
        ListView list = ReflectionHelpers.getField(field(menu), "mListView");
        String text = portal.getString(stringId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is freshly built by the adapter to read its text, and that fresh view is
            // the one passed to performItemClick.
            View row = list.getAdapter().getView(i, null, list);
            if (text.equals(((TextView) row.findViewById(R.id.item_text)).getText().toString())) {
                // The position doubles as the id; the 500 ms idle lets the click's follow-up work
                // run.
                list.performItemClick(row, i, i);
                idle(500);
                return;
            }
        }
        // No row's item_text equals the string, so a wrong stringId fails here.
        throw new AssertionError("no menu item " + text);
    }

    /** The screen pixel where the centre of the object is shown. */
    float[] pointOf(Object3d object) {
        // World coordinates are needed because each min3d position is relative to its parent
        // container.
        Number3d world = worldCenter(object);
        Renderer renderer = portal.getGContext().getRenderer();
        // World units per pixel at the object's depth. x grows right from the centre and world y
        // grows up, hence the minus for pixel y. E.g. a 800x480 surface, ratio 0.01 and world (1,
        // 1) give pixel (500, 140).
        float ratio = renderer.getProjRatio(world.z);
        return new float[] { renderer.getWidth() / 2f + world.x / ratio,
                renderer.getHeight() / 2f - world.y / ratio };
    }

    /**
     * Composes the position through the ancestors: the parent's world centre plus the parent's
     * world scale times the child position shifted by the parent's child offset. E.g. parent at x
     * 2, world scale 0.5, zero offset and child at x 4: world x = 2 + 0.5 * 4 = 4.
     */
    private static Number3d worldCenter(Object3d object) {
        Object3dContainer parent = object.parent();
        Number3d p = object.position();
        if (parent == null) {
            // A root's position is already in world space; it is copied rather than returned.
            return new Number3d(p.x, p.y, p.z);
        }
        Number3d origin = worldCenter(parent);
        Number3d scale = worldScale(parent);
        Number3d offset = new Number3d();
        // Called by reflection; the result is written into the passed Number3d, so offset holds it
        // after the call.
        ReflectionHelpers.callInstanceMethod(Object3dContainer.class, parent, "getChildOffset",
                ReflectionHelpers.ClassParameter.from(Number3d.class, offset));
        return new Number3d(origin.x + scale.x * (offset.x + p.x),
                origin.y + scale.y * (offset.y + p.y), origin.z + scale.z * (offset.z + p.z));
    }

    /**
     * Per-axis product of the scales from the root down; e.g. root 2 and child 0.5 give 1.
     */
    private static Number3d worldScale(Object3d object) {
        Number3d s = object.scale();
        if (object.parent() == null) {
            return new Number3d(s.x, s.y, s.z);
        }
        Number3d up = worldScale(object.parent());
        return new Number3d(up.x * s.x, up.y * s.y, up.z * s.z);
    }

    /** A touch on the surface; a finger only goes down on the screen. */
    private void touch(int action, long down, long at, float x, float y) {
        // Only the down is bounds-checked, so MOVE and UP may leave the screen as a real drag can.
        if (action == MotionEvent.ACTION_DOWN) {
            Renderer renderer = portal.getGContext().getRenderer();
            assertTrue("off screen: " + x + "," + y, x >= 0 && x < renderer.getWidth()
                    && y >= 0 && y < renderer.getHeight());
        }
        // metaState 0; recycling after dispatch returns the event to the pool.
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        portal.getGlSurfaceView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap at the centre of the object. */
    void tap(Object3d object) {
        float[] p = pointOf(object);
        tapAt(p[0], p[1]);
    }

    /** A tap at the screen point. */
    void tapAt(float x, float y) {
        long now = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, now, now, x, y);
        // 60 ms between down and up keeps this a tap, far shorter than longPress's 800 ms hold.
        // The 500 ms afterwards lets the click and what it starts play out.
        idle(60);
        touch(MotionEvent.ACTION_UP, now, now + 60, x, y);
        idle(500);
    }

    /** A press at the centre of the object held past the long-press timeout, then released. */
    void longPress(Object3d object) {
        float[] p = pointOf(object);
        long now = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, now, now, p[0], p[1]);
        // 800 ms of looper time passes between down and up, so timers posted on the down, such as
        // a long-press check, fire before the release.
        idle(800);
        touch(MotionEvent.ACTION_UP, now, now + 800, p[0], p[1]);
        idle(300);
    }

    /** A quick swipe from (x1, y1) to (x2, y2). */
    void swipe(float x1, float y1, float x2, float y2) {
        long now = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, now, now, x1, y1);
        // Five moves 10 ms apart cover equal fifths of the path; e.g. from y 400 to 150 they land
        // at 350, 300, 250, 200 and 150.
        for (int i = 1; i <= 5; i++) {
            idle(10);
            touch(MotionEvent.ACTION_MOVE, now, now + 10 * i, x1 + (x2 - x1) * i / 5,
                    y1 + (y2 - y1) * i / 5);
        }
        // UP comes 10 ms after the last move, at 60 ms, so the whole gesture stays fast.
        touch(MotionEvent.ACTION_UP, now, now + 60, x2, y2);
        // One second lets the transition the swipe starts run.
        idle(1000);
    }

    /** Presses the centre of the object and drags it slowly (no fling) up or down by dy pixels. */
    void drag(Object3d grab, float dy) {
        float[] p = pointOf(grab);
        dragAt(p[0], p[1], 0, dy);
    }

    /** Presses the screen point and drags slowly (no fling) by (dx, dy) pixels. */
    void dragAt(float x, float y, float dx, float dy) {
        // With hold 0, the first move follows the down after 20 ms.
        dragAt(x, y, 0, dx, dy);
    }

    /** Presses the screen point, holds it for the given milliseconds, then drags as above. */
    void dragAt(float x, float y, long hold, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, now, now, x, y);
        // The hold passes before any move, so with a long hold, handlers timed from the down fire
        // first.
        idle(hold);
        // Ten moves 20 ms apart, each a tenth of the way; e.g. dy 200 gives 20 px steps over 200
        // ms.
        for (int i = 1; i <= 10; i++) {
            idle(20);
            touch(MotionEvent.ACTION_MOVE, now, now + hold + 20 * i, x + dx * i / 10,
                    y + dy * i / 10);
        }
        // The last move is at hold + 200 and UP at hold + 500, so the finger rests 300 ms before
        // lifting and the release carries little speed.
        idle(300);
        touch(MotionEvent.ACTION_UP, now, now + hold + 500, x + dx, y + dy);
        idle(1000);
    }
}
