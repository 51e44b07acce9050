/*
 * Robolectric tests drive Portal, the notebook overview, through the launcher and its 3D surface.
 * They make notebooks, start MainEntrance, follow the intent it sends to build Portal, wait for
 * the book views, then tap projected points on the GL surface and check the resulting activities,
 * dialogs, files and search rows. The helpers share the paused main looper, whose clock idle
 * advances by hand, and the application's queue of started services, which runIndexService drains.
 * Search rows are checked only after runIndexService has run the queued TextDataService intents.
 * The file observer service is held in a field so tearDown can end it.
 */
package com.galdador.android.acernote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import min3d.core.Object3d;
import min3d.core.Renderer;
import min3d.vos.Number3d;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.TestBooks;
import com.galdador.android.acernote.data.NoteBookJsonData;
import com.galdador.android.acernote.data.NoteBookUtils;
import com.galdador.android.acernote.database.NoteDataSQLite;
import com.galdador.android.acernote.database.TextDataService;
import com.galdador.android.acernote.fileobserver.FileObserverService;
import com.galdador.android.acernote.mediaservice.MediaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {

    /** The notebook of the bundled sample, assets/19700101_083601_3.RN. */
    private static final String SAMPLE = "5b0f3c2e-8a1d-4e6b-9c47-2f1a6d8e3b10";

    /**
     * The application under test; runIndexService reads its started-service queue and searchRows
     * opens the database in its context.
     */
    private Application mApp;
    /**
     * Set by start and left null in tests that never call it, so tearDown ends only a service that
     * was created.
     */
    private FileObserverService mFileObserverService;

    /**
     * Advances the paused main looper's clock by ms and runs every task due in that span.
     * Background threads get no time from this, so callers that wait on them also sleep.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Each test starts with mounted storage and the notebooks cleared, since the first test
     * expects the bundled sample to be the only book.
     */
    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // The device's shared storage is there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestBooks.clear();
    }

    /**
     * The observer's watches end with the service; each watch holds one of the user's few
     * inotify instances until it is collected.
     */
    @After
    public void tearDown() {
        // onDestroy ends the watches, and the idle runs the work it posts to the main looper
        // before the collection below releases them.
        if (mFileObserverService != null) {
            mFileObserverService.onDestroy();
            idle(100);
        }
        // The collection and finalization run right after the service ends, so the released
        // watches are freed before the next test opens new ones.
        System.gc();
        System.runFinalization();
    }

    /** The launcher's MainEntrance, then the Portal it starts. */
    private Portal start() {
        // Both services are served before either activity is built, and the file observer is kept
        // for tearDown.
        mFileObserverService = TestBooks.serve(FileObserverService.class);
        TestBooks.serve(MediaService.class);
        // Robolectric records the activity MainEntrance starts but does not launch it, so Portal
        // is built by hand from that intent after the class name is checked.
        MainEntrance entrance = Robolectric.buildActivity(MainEntrance.class).setup().get();
        Intent intent = shadowOf(entrance).getNextStartedActivity();
        assertEquals(Portal.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Portal.class, intent).setup().get();
    }

    /**
     * The surface gets its size, initScene loads the books on a background thread, and the next
     * frames lay the overview out: waits until the book is shown.
     */
    private static NotebookView shown(Portal portal, String bookUuid) throws InterruptedException {
        NotebookView notebook = null;
        // Polls up to 150 rounds of 100 ms of looper time plus 10 ms of real time, about 16.5 s of
        // looper time at most. The real sleep lets the loading thread run, and the loop stops once
        // the book's view exists and is visible.
        for (int i = 0; i < 150 && (notebook == null || notebook.getVisibility() != View.VISIBLE); i++) {
            idle(100);
            Thread.sleep(10);
            // The list is read again on every pass because Portal may not have created it yet.
            HorizontalListView list = ReflectionHelpers.getField(portal, "mHorizontalListView");
            notebook = list != null ? list.mBookViewsMap.get(bookUuid) : null;
        }
        // An extra second of frames lets the overview finish laying out before the view is used.
        // If the book never appeared, notebook is still null here.
        idle(1000);
        assertEquals(View.VISIBLE, notebook.getVisibility());
        return notebook;
    }

    @Test
    public void firstStartUnpacksTheSampleNotebookAndOpensTheTutorial() throws Exception {
        Portal portal = start();
        NotebookView notebook = shown(portal, SAMPLE);
        HorizontalListView list = ReflectionHelpers.getField(portal, "mHorizontalListView");
        // On a first start the unpacked sample is the only notebook.
        assertEquals(1, list.getBooksCount());
        assertEquals("Getting started", notebook.mTitleObj.getText());
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(portal).getNextStartedActivity().getComponent().getClassName());

        // Portal asked TextDataService to rebuild the search rows.
        runIndexService();
        // Rows come out as type, a space, then the text, in insertion order: type 1 holds the
        // title, 2 the section and 4 the page's text.
        assertEquals("1 Getting started\n2 Section 1\n4 Welcome! Write with the pen, add text boxes"
                + " and images, and record audio on any page.\n", searchRows(SAMPLE));
    }

    /**
     * A finger's tap on the middle of the shown part of the object: its world place is composed
     * from its parents as the renderer composes it, then projected to the surface's pixels.
     */
    private static void tap(Portal portal, Object3d target) {
        // Walks up the parent links and inserts each one at the front, so the chain runs from the
        // root down to the target.
        ArrayList<Object3d> chain = new ArrayList<Object3d>();
        for (Object3d o = target; o != null; o = o.parent()) {
            chain.add(0, o);
        }
        // ox, oy, oz and sx, sy, sz are the origin and scale that the current object's children
        // are placed in. cx, cy, cz end as the target's world centre.
        float ox = 0, oy = 0, oz = 0, sx = 1, sy = 1, sz = 1;
        float cx = 0, cy = 0, cz = 0;
        for (Object3d o : chain) {
            // An object's position is scaled by its parents' accumulated scale only, not by its
            // own.
            cx = ox + sx * o.position().x;
            cy = oy + sy * o.position().y;
            cz = oz + sz * o.position().z;
            sx *= o.scale().x;
            sy *= o.scale().y;
            sz *= o.scale().z;
            // The target's own child offset is not read, because only the target's centre is
            // wanted. Each parent shifts its children's origin by its offset, scaled by its own
            // scale too.
            Number3d offset = new Number3d();
            if (o != target) {
                ReflectionHelpers.callInstanceMethod(o, "getChildOffset",
                        ReflectionHelpers.ClassParameter.from(Number3d.class, offset));
            }
            ox = cx + sx * offset.x;
            oy = cy + sy * offset.y;
            oz = cz + sz * offset.z;
        }
        Renderer renderer = portal.getGContext().getRenderer();
        // Example: cx = 3, halfWidth = 2 and a visible plane 8 wide give left max(1, -4) = 1 and
        // right min(5, 4) = 4, so x = 2.5. That is the middle of the part that is on screen, not
        // of the whole object.
        Number3d plane = renderer.getWorldPlaneSize(cz);
        float halfWidth = Math.abs(target.getWidth() * sx / 2);
        float halfHeight = Math.abs(target.getHeight() * sy / 2);
        float x = (Math.max(cx - halfWidth, -plane.x / 2) + Math.min(cx + halfWidth, plane.x / 2)) / 2;
        float y = (Math.max(cy - halfHeight, -plane.y / 2) + Math.min(cy + halfHeight, plane.y / 2)) / 2;
        // The ratio is world units per pixel at depth cz. With a 480-pixel width, x = 2.5 and a
        // ratio of 0.025, px = 240 + 100 = 340. The y term is subtracted because pixel rows grow
        // downward.
        float ratio = renderer.getProjRatio(cz);
        float px = renderer.getWidth() / 2f + x / ratio;
        float py = renderer.getHeight() / 2f - y / ratio;

        long now = SystemClock.uptimeMillis();
        View surface = portal.getGlSurfaceView();
        // A down and an up at the same point, 80 ms apart, make a tap and not a long press or a
        // drag.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, px, py, 0));
        // A second of looper time lets the tap's handlers and the focus animation run before the
        // caller checks them.
        idle(1000);
    }

    @Test
    public void tapOnANotebookFocusesItAndItsButtonsOpenItsScreens() throws Exception {
        String bookUuid = TestBooks.make("Trip", 1);
        // The book has one page, so its first page is the one the last-page button must open.
        String lastPage = NoteBookUtils.loadNoteBookJsonDataByBookUuid(bookUuid).getPageUuid(0);
        Portal portal = start();
        NotebookView notebook = shown(portal, bookUuid);
        HorizontalListView list = ReflectionHelpers.getField(portal, "mHorizontalListView");
        assertEquals(1, list.getBooksCount());
        assertEquals("Trip", notebook.mTitleObj.getText());

        // The first child of the background container is the notebook's clickable body.
        tap(portal, notebook.mBackgroundContainer.getChildAt(0));
        // Portal's onBookItemClick asked for the NOTEBOOK stage: the strip spread out to this book.
        assertTrue(list.isScatter());
        assertEquals(bookUuid, list.getCurrentBookData().mUuid);

        // The focused book's buttons are tapped one after another; each tap queues a started
        // activity, which is read right after it.
        tap(portal, notebook.mBtnSet[NotebookView.ButtonSet.SETTINGS.getIndex()]);
        Intent settings = shadowOf(portal).getNextStartedActivity();
        assertEquals(BookSettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, settings.getAction());
        assertEquals(bookUuid, settings.getStringExtra("book_uuid"));

        tap(portal, notebook.mBtnSet[NotebookView.ButtonSet.GOOGLE_DRIVE.getIndex()]);
        Intent drive = shadowOf(portal).getNextStartedActivity();
        assertEquals(GoogleDriveSettingActivity.class.getName(), drive.getComponent().getClassName());
        assertEquals(bookUuid, drive.getStringExtra("book_uuid"));

        tap(portal, notebook.mBtnSet[NotebookView.ButtonSet.LASTPAGE.getIndex()]);
        Intent page = shadowOf(portal).getNextStartedActivity();
        assertEquals(FullPageActivity.class.getName(), page.getComponent().getClassName());
        // FullPageActivity is opened with this action string, not a platform action.
        assertEquals("com.galdador.android.intent.action.NOTE_EDIT", page.getAction());
        assertEquals(bookUuid, page.getStringExtra("book_uuid"));
        assertEquals(lastPage, page.getStringExtra("page_uuid"));

        tap(portal, notebook.mBtnSet[NotebookView.ButtonSet.BOOKMARKS.getIndex()]);
        Bookmarks3dView bookmarks = ReflectionHelpers.getField(portal, "mBookmarksView");
        // The bookmarks button shows the 3D bookmarks view inside Portal and starts no activity.
        assertTrue(bookmarks.isVisible());
    }

    @Test
    public void theNotebookDraggedToIsSavedAsTheLastOpened() throws Exception {
        String trip = TestBooks.make("Trip", 1);
        String work = TestBooks.make("Work", 1);
        PortalScreen screen = PortalScreen.start(trip);
        screen.tap(screen.book(trip).mBackgroundContainer.getChildAt(0));
        PortalScreen.waitFor(screen::settled);
        HorizontalListView list = screen.list();
        // Whichever book is focused after the tap, the drag must land on the other one.
        String other = list.getCurrentBookData().mUuid.equals(trip) ? work : trip;

        // A slow drag over most of a book's width towards the other book, held still before the
        // finger lifts: no fling.
        float[] p = screen.pointOf(screen.book(list.getCurrentBookData().mUuid).mCover);
        // With the first book focused, the drag moves left to bring the next book in; with any
        // other, it moves right. The width is turned from world units at depth 0 into pixels.
        float dx = (list.getCurrentBook() == 0 ? -0.7f : 0.7f) * NotebookView.getFullWidth()
                / screen.portal.getGContext().getRenderer().getProjRatio(0);
        View surface = screen.portal.getGlSurfaceView();
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        // Thirty moves 20 ms apart. The finger reaches dx at the 20th move and stays there for the
        // last 10, about 200 ms, so its speed is near zero when it lifts.
        for (int i = 1; i <= 30; i++) {
            idle(20);
            float x = p[0] + dx * Math.min(i, 20) / 20;
            surface.dispatchTouchEvent(
                    MotionEvent.obtain(now, now + 20 * i, MotionEvent.ACTION_MOVE, x, p[1], 0));
        }
        // The up comes at 620 ms, 20 ms after the 30th move at 600 ms, and at the same point.
        surface.dispatchTouchEvent(
                MotionEvent.obtain(now, now + 620, MotionEvent.ACTION_UP, p[0] + dx, p[1], 0));
        PortalScreen.waitFor(() -> list.getCurrentBookData().mUuid.equals(other));
        assertEquals(other, list.getCurrentBookData().mUuid);
        // Moving focus by dragging stores that book as the last opened one.
        assertEquals(other, NoteUtil.getLastOpenedBookUuid(screen.portal));
    }

    /** Runs the search-index requests the app sent, as the system would run TextDataService. */
    private void runIndexService() {
        // A single instance runs every request, and each one is handled synchronously on the test
        // thread.
        TextDataService service = Robolectric.buildService(TextDataService.class).create().get();
        // Drains the whole queue. Started services of other classes are taken off and dropped, so
        // a later call sees only newer requests.
        for (Intent sent; (sent = shadowOf(mApp).getNextStartedService()) != null; ) {
            if (TextDataService.class.getName().equals(sent.getComponent().getClassName())) {
                // onHandleIntent is not public, so it is called by reflection with the intent
                // exactly as sent.
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                        ReflectionHelpers.ClassParameter.from(Intent.class, sent));
            }
        }
        service.onDestroy();
    }

    private String searchRows(String bookUuid) {
        SQLiteDatabase db = new NoteDataSQLite(mApp).getReadableDatabase();
        // Reads each row type with its text for one book, ordered by _ID, which is the order the
        // rows were inserted.
        Cursor rows = db.rawQuery("select type, context from alltext where book = ? order by _ID",
                new String[] { bookUuid });
        StringBuilder found = new StringBuilder();
        while (rows.moveToNext()) {
            found.append(rows.getInt(0)).append(' ').append(rows.getString(1)).append('\n');
        }
        rows.close();
        db.close();
        // With no rows for the book the result is the empty string, which the delete test relies
        // on.
        return found.toString();
    }

    @Test
    public void theAddButtonCreatesANotebookUntilTheFreeLimit() throws Exception {
        String first = TestBooks.make("Trip", 1);
        TestBooks.make("Work", 1);
        Portal portal = start();
        shown(portal, first);
        ToolBar actionBar = ReflectionHelpers.getField(portal, "mActionBar");
        Object3d[] actionButtons = ReflectionHelpers.getField(actionBar, "mBtnSet");
        Object3d add = actionButtons[ToolBar.Component.RIGHT_2.getIndex()];
        // Clears activities queued earlier, such as one the start may have opened, so the next
        // read is the one started by the add button.
        shadowOf(portal).clearNextStartedActivities();

        tap(portal, add);
        Intent insert = shadowOf(portal).getNextStartedActivity();
        assertEquals(BookSettingActivity.class.getName(), insert.getComponent().getClassName());
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // The settings screen is built from the insert intent and filled in as a user would.
        BookSettingActivity settings = Robolectric.buildActivity(BookSettingActivity.class, insert)
                .setup().get();
        ((TextView) settings.findViewById(R.id.book_name_edittext)).setText("Recipes");
        settings.findViewById(R.id.cover_default_3).performClick();
        settings.findViewById(R.id.page_style_2).performClick();
        // Waits up to 100 rounds of 10 ms for the name label to show the typed text before Done is
        // pressed.
        for (int i = 0; i < 100 && !"Recipes".contentEquals(
                ((TextView) settings.findViewById(R.id.book_name)).getText()); i++) {
            Thread.sleep(10);
            idle(10);
        }
        settings.findViewById(R.id.btn_done).performClick();
        // Done saves the book and closes the screen, and the idle lets that work finish on the
        // looper.
        assertTrue(settings.isFinishing());
        idle(1000);

        String created = null;
        // Picks the book named Recipes out of all notebooks. The two made earlier have other
        // names, so only the new one matches.
        for (String uuid : NoteUtil.getAllBookNames().keySet()) {
            if ("Recipes".equals(NoteUtil.getBookName(uuid))) {
                created = uuid;
            }
        }
        NoteBookJsonData data = NoteBookUtils.loadNoteBookJsonDataByBookUuid(created);
        // The chosen default cover and page style are stored in the book's data, and a new book
        // has one page.
        assertEquals(30, data.getBookCover());
        assertEquals(2, data.getBookBackground());
        assertEquals(1, data.getTotalPage());
        assertTrue(new File(data.getBookCoverSrcRealPath()).isFile());
        runIndexService();
        // A new book has two search rows: its name and the default section name.
        assertEquals("1 Recipes\n2 " + mApp.getString(R.string.def_section_name) + "\n",
                searchRows(created));
        // The create broadcast reached the file observer, which told Portal to reload.
        NotebookView notebook = shown(portal, created);
        assertEquals("Recipes", notebook.mTitleObj.getText());
        HorizontalListView list = ReflectionHelpers.getField(portal, "mHorizontalListView");
        // The two made books plus the new one.
        assertEquals(3, list.getBooksCount());

        // Three notebooks are the free tier's limit: the add button shows the premium dialog.
        tap(portal, add);
        // At the limit the tap starts no activity; it shows a dialog whose message carries the
        // limit, 3.
        assertEquals(null, shadowOf(portal).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mApp.getString(R.string.add_book_warning_title),
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals(mApp.getString(R.string.add_book_warning_msg, 3),
                ((TextView) dialog.findViewById(R.id.dialog_body_content)).getText().toString());
    }

    /** The notebook's settings button, then the BookSettingActivity it opens. */
    private static BookSettingActivity openSettings(Portal portal, NotebookView notebook) {
        tap(portal, notebook.mBtnSet[NotebookView.ButtonSet.SETTINGS.getIndex()]);
        // The activity is built from the intent the settings tap queued.
        return Robolectric.buildActivity(BookSettingActivity.class,
                shadowOf(portal).getNextStartedActivity()).setup().get();
    }

    @Test
    public void theBookSettingsRenameAndDeleteANotebook() throws Exception {
        String bookUuid = TestBooks.make("Trip", 1);
        String other = TestBooks.make("Work", 1);
        // Their search rows, as a restore builds them.
        NoteDataSQLite.restoreDatabase(mApp);
        runIndexService();
        Portal portal = start();
        NotebookView notebook = shown(portal, bookUuid);
        shown(portal, other);
        // Focuses the book so its settings button can be tapped.
        tap(portal, notebook.mBackgroundContainer.getChildAt(0));

        BookSettingActivity settings = openSettings(portal, notebook);
        ((TextView) settings.findViewById(R.id.book_name_edittext)).setText("Holiday");
        // Waits for the label to take the new name, as in the add test, before Done.
        for (int i = 0; i < 100 && !"Holiday".contentEquals(
                ((TextView) settings.findViewById(R.id.book_name)).getText()); i++) {
            Thread.sleep(10);
            idle(10);
        }
        settings.findViewById(R.id.btn_done).performClick();
        assertTrue(settings.isFinishing());
        // The rename is written by the time the screen is finishing, before any idle.
        assertEquals("Holiday", NoteUtil.getBookName(bookUuid));
        runIndexService();
        assertEquals("1 Holiday\n2 Section 1\n", searchRows(bookUuid));
        // The file observer saw main.json change: the overview shows the new name.
        for (int i = 0; i < 100 && !"Holiday".equals(notebook.mTitleObj.getText()); i++) {
            Thread.sleep(10);
            idle(100);
        }
        assertEquals("Holiday", notebook.mTitleObj.getText());

        settings = openSettings(portal, notebook);
        // The delete button is found by its text, and the dialog that follows is confirmed with
        // OK.
        BookSettingActivityTest.button(settings.getWindow().getDecorView(), mApp.getString(R.string.delete)).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_body_button_ok).performClick();
        assertTrue(settings.isFinishing());
        HorizontalListView list = ReflectionHelpers.getField(portal, "mHorizontalListView");
        // The overview drops the book asynchronously, so this polls up to 100 rounds of 10 ms
        // sleep and 100 ms of looper time.
        for (int i = 0; i < 100 && list.getBooksCount() != 1; i++) {
            Thread.sleep(10);
            idle(100);
        }
        assertEquals(1, list.getBooksCount());
        assertEquals(null, list.mBookViewsMap.get(bookUuid));
        // Deleting removes the book's folder and, once the index service runs, all of its search
        // rows.
        assertFalse(new File(NoteUtil.getNoteBooksFolder(), bookUuid).exists());
        runIndexService();
        assertEquals("", searchRows(bookUuid));
    }

    @Test
    public void anotherAppsDeleteBroadcastLeavesTheNotebook() throws Exception {
        String bookUuid = TestBooks.make("Trip", 1);
        String other = TestBooks.make("Work", 1);
        PortalScreen screen = PortalScreen.start(bookUuid);
        // Waits until both books are in the overview, so a later drop from two books would be
        // seen.
        PortalScreen.waitFor(() -> screen.book(other) != null);

        // Another app, which holds no permission of this one, asks to delete the notebook.
        PackageInfo otherApp = new PackageInfo();
        // The other app is registered with the package manager so a context for it can be created.
        otherApp.packageName = "com.example.other";
        otherApp.applicationInfo = new ApplicationInfo();
        otherApp.applicationInfo.packageName = otherApp.packageName;
        shadowOf(mApp.getPackageManager()).installPackage(otherApp);
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(bookUuid);
        mApp.createPackageContext(otherApp.packageName, 0).sendBroadcast(
                new Intent(Intents.ACTION_DELETE_BOOKS).putStringArrayListExtra("book_uuid_list", ids));
        // The wait is for a change that must not happen. The test continues only once waitFor
        // returns without it, and then checks that both books and the folder remain.
        PortalScreen.waitFor(() -> screen.list().getBooksCount() != 2);

        assertEquals(2, screen.list().getBooksCount());
        assertNotNull(screen.book(bookUuid));
        assertTrue(new File(NoteUtil.getNoteBooksFolder(), bookUuid).exists());
    }
}
