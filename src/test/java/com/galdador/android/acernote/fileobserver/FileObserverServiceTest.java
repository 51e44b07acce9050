/*
 * Runs FileObserverService in Robolectric and checks that a bound FileObserverServiceConnection
 * passes book and bookmark events to its callback. Setup builds a book with one thumbnail
 * bookmark, registers the real service, and attaches the connection. Each test adds its
 * observations before bind(), since bind registers whatever has been added. Events reach the
 * callback through the main looper, so the test advances that looper in short rounds until the
 * wanted event appears. Teardown unbinds with the same id and object that bind used, then destroys
 * the service.
 */
package com.galdador.android.acernote.fileobserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.TestBooks;
import com.galdador.android.acernote.data.BookmarkData;
import com.galdador.android.acernote.data.BookmarkDataSave;
import com.galdador.android.acernote.data.DataConstants;
import com.galdador.android.acernote.data.NoteBookUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileObserverServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private String mBook;
    private String mFolder;
    private String mThumbnail;
    private FileObserverService mService;
    /**
     * A one-element array lets the anonymous callback set the flag from inside the inner class.
     */
    private final boolean[] mReady = {false};
    /**
     * Events are kept in arrival order, and waitFor searches them from the start.
     */
    private final List<ObserverEventInfo> mEvents = new ArrayList<ObserverEventInfo>();
    private final FileObserverServiceConnection mConnection = new FileObserverServiceConnection();

    @Before
    public void setUp() throws Exception {
        TestBooks.clear();
        mBook = TestBooks.make("Trip", 1);
        mFolder = NoteUtil.getBookFolderPath(mBook);
        String page = NoteBookUtils.loadNoteBookJsonDataByBookUuid(mBook).getPageUuid(0);
        // A bookmark with its thumbnail, as the page editor leaves one.
        mThumbnail = NoteUtil.getBookmarksThumbnailsFolder(mFolder, page) + "1000.jpg";
        new FileOutputStream(mThumbnail).close();
        BookmarkData bookmark = new BookmarkData();
        bookmark.setBookmarkType(BookmarkData.BOOKMARK_TYPE_THUMBNAIL);
        bookmark.setBookmarkLongID(1000L);
        bookmark.setBookmarkPageUUID(page);
        bookmark.addBookmarkDataString("1000.jpg");
        new BookmarkDataSave(Collections.singletonList(bookmark), mFolder).run();

        // The service must be registered before bind, or the connection's bindService would never
        // connect.
        mService = TestBooks.serve(FileObserverService.class);
        mConnection.attach(mApp);
        mConnection.setCallback(new FileObserverServiceConnection.Callback() {
            public void onServiceReady() { mReady[0] = true; }
            public void onEvent(ObserverEventInfo eventInfo) { mEvents.add(eventInfo); }
        });
    }

    @After
    public void tearDown() {
        // The callback is cleared first, so work still queued during teardown cannot add events.
        mConnection.setCallback(null);
        mConnection.unbind(7, NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL);
        mService.onDestroy();
        // A final idle runs whatever the unbind and destroy posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Binds the connection, with its observations added, as Portal does; waits until ready. */
    private void bind() throws InterruptedException {
        mConnection.bind(7, NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL);
        // The loop allows up to 500 rounds of roughly 10 ms, about five seconds, before the
        // assertion fails.
        for (int i = 0; i < 500 && !mReady[0]; i++) {
            idle();
        }
        assertTrue(mReady[0]);
    }

    @Test
    public void boundServiceTellsCallbackOfCreatedBook() throws Exception {
        // Only CREATE_BOOK is observed, and only for the horizontal view.
        mConnection.addObsevationEvent(
                new NotifyObject(NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL_HORIZONTAL_VIEW),
                actions(ObserverAction.ACTION.CREATE_BOOK));
        bind();

        // A new book as BookSettingActivity leaves it: its folder with main.json, then its broadcast.
        String bookUuid = "b6a1c7e0-0000-4000-8000-000000000001";
        File book = new File(NoteUtil.getNoteBooksFolder(), bookUuid);
        // mkdirs must create the folder, which holds because clear() emptied the root in setup.
        assertTrue(book.mkdirs());
        FileOutputStream out = new FileOutputStream(new File(book, DataConstants.FILE_MAIN));
        out.write("{}".getBytes());
        out.close();
        // The broadcast carries the uuid under book_uuid, the extra the observer reads the new
        // book from.
        mApp.sendBroadcast(new Intent("fullpage_create_book_information").putExtra("book_uuid", bookUuid));
        waitFor(ObserverAction.ACTION.CREATE_BOOK);

        ObserverEventInfo event = mEvents.get(0);
        assertEquals(ObserverAction.ACTION.CREATE_BOOK, event.getObserverAction().mAction);
        assertEquals(bookUuid, event.getBookUuid());
        // The event names the object that registered the action, here the horizontal view.
        assertEquals(NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL_HORIZONTAL_VIEW,
                event.getObjectList().get(0).mNotifyObj);
    }

    @Test
    public void portalHearsOfBookmarkAndBookDeleted() throws Exception {
        // Registered as Portal registers its views.
        mConnection.addObsevationEvent(
                new NotifyObject(NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL_HORIZONTAL_VIEW),
                actions(ObserverAction.ACTION.CREATE_BOOK, ObserverAction.ACTION.DELETE_BOOKS,
                        ObserverAction.ACTION.MODIFY_PAGE_MINI_THUMBNAIL,
                        ObserverAction.ACTION.MODIFY_BOOK));
        mConnection.addObsevationEvent(
                new NotifyObject(NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL_BOOKMARKS_VIEW),
                actions(ObserverAction.ACTION.MODIFY_BOOKMARKS_THUMBNAIL));
        bind();

        // The map ties the bookmark's id to its thumbnail file. Removing that file should raise
        // MODIFY_BOOKMARKS_THUMBNAIL.
        NoteUtil.deleteBookmark(mBook, new HashMap<Long, String>(
                Collections.singletonMap(1000L, mThumbnail)));
        // The thumbnail event goes to the bookmarks view, the only object observing that action.
        assertEquals(NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL_BOOKMARKS_VIEW,
                waitFor(ObserverAction.ACTION.MODIFY_BOOKMARKS_THUMBNAIL)
                        .getObjectList().get(0).mNotifyObj);

        // Portal deletes the book, then tells the observer which folders went.
        NoteUtil.deleteBook(mApp, mBook);
        Intent deleted = new Intent("delete_book_information");
        // Both lists are sent: the deleted folder paths and the matching book uuids.
        deleted.putStringArrayListExtra("book_uuid_path_list",
                new ArrayList<String>(Arrays.asList(mFolder)));
        deleted.putStringArrayListExtra("book_uuid_list",
                new ArrayList<String>(Arrays.asList(mBook)));
        mApp.sendBroadcast(deleted);
        // The event's uuid list must match the broadcast's list exactly.
        assertEquals(Arrays.asList(mBook),
                waitFor(ObserverAction.ACTION.DELETE_BOOKS).getBookUuidList());
    }

    /**
     * Wraps each action id in a new ObserverAction, in the order given.
     */
    private static List<ObserverAction> actions(ObserverAction.ACTION... ids) {
        List<ObserverAction> list = new ArrayList<ObserverAction>();
        for (ObserverAction.ACTION id : ids) {
            list.add(new ObserverAction(id));
        }
        return list;
    }

    /**
     * Each round rescans every collected event and returns the first with the wanted action. After
     * 500 rounds without one it throws.
     */
    private ObserverEventInfo waitFor(ObserverAction.ACTION action) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (ObserverEventInfo event : mEvents) {
                if (event.getObserverAction().mAction == action) {
                    return event;
                }
            }
            idle();
        }
        throw new AssertionError("no " + action + " event");
    }

    // The observer's own threads hand their work to the main looper, which the test runs here.
    private static void idle() throws InterruptedException {
        // Runs the tasks already posted to the main looper. The sleep then gives the observer's
        // threads time to post more.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }
}
