package com.galdador.android.acernote.fileobserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.TestBooks;
import com.galdador.android.acernote.data.BookmarkData;
import com.galdador.android.acernote.data.BookmarkDataSave;
import com.galdador.android.acernote.data.NoteBookUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileObserverServiceTest {

    private String mBook;
    private String mFolder;
    private String mThumbnail;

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
    }

    @Test
    public void portalHearsOfBookmarkAndBookDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<FileObserverService> service =
                Robolectric.buildService(FileObserverService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileObserverService.class),
                service.get().onBind(new Intent(app, FileObserverService.class)));

        // Registered as Portal registers its views.
        final boolean[] ready = {false};
        final List<ObserverEventInfo> events = new ArrayList<ObserverEventInfo>();
        FileObserverServiceConnection connection = new FileObserverServiceConnection();
        connection.attach(app);
        connection.setCallback(new FileObserverServiceConnection.Callback() {
            public void onServiceReady() { ready[0] = true; }
            public void onEvent(ObserverEventInfo eventInfo) { events.add(eventInfo); }
        });
        connection.addObsevationEvent(
                new NotifyObject(NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL_HORIZONTAL_VIEW),
                actions(ObserverAction.ACTION.CREATE_BOOK, ObserverAction.ACTION.DELETE_BOOKS,
                        ObserverAction.ACTION.MODIFY_PAGE_MINI_THUMBNAIL,
                        ObserverAction.ACTION.MODIFY_BOOK));
        connection.addObsevationEvent(
                new NotifyObject(NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL_BOOKMARKS_VIEW),
                actions(ObserverAction.ACTION.MODIFY_BOOKMARKS_THUMBNAIL));
        connection.bind(7, NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL);
        for (int i = 0; i < 500 && !ready[0]; i++) {
            idle();
        }
        assertTrue(ready[0]);

        NoteUtil.deleteBookmark(mBook, new HashMap<Long, String>(
                Collections.singletonMap(1000L, mThumbnail)));
        assertEquals(NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL_BOOKMARKS_VIEW,
                waitFor(events, ObserverAction.ACTION.MODIFY_BOOKMARKS_THUMBNAIL)
                        .getObjectList().get(0).mNotifyObj);

        // Portal deletes the book, then tells the observer which folders went.
        NoteUtil.deleteBook(app, mBook);
        Intent deleted = new Intent("delete_book_information");
        deleted.putStringArrayListExtra("book_uuid_path_list",
                new ArrayList<String>(Arrays.asList(mFolder)));
        deleted.putStringArrayListExtra("book_uuid_list",
                new ArrayList<String>(Arrays.asList(mBook)));
        app.sendBroadcast(deleted);
        assertEquals(Arrays.asList(mBook),
                waitFor(events, ObserverAction.ACTION.DELETE_BOOKS).getBookUuidList());

        connection.setCallback(null);
        connection.unbind(7, NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL);
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<ObserverAction> actions(ObserverAction.ACTION... ids) {
        List<ObserverAction> list = new ArrayList<ObserverAction>();
        for (ObserverAction.ACTION id : ids) {
            list.add(new ObserverAction(id));
        }
        return list;
    }

    private static ObserverEventInfo waitFor(List<ObserverEventInfo> events,
            ObserverAction.ACTION action) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (ObserverEventInfo event : events) {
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
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }
}
