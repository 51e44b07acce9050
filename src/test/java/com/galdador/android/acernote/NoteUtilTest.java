/*
 * Exercises NoteUtil's book and bookmark queries against real folders on Robolectric's file
 * system. Each test first empties the note root and builds books with TestBooks.make. The first
 * test follows one book through lookup, counting, info, page thumbnails and deletion. The second
 * writes two bookmarks with BookmarkDataSave, then reads them back through the per-page map, the
 * flat list and the count.
 */
package com.galdador.android.acernote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.galdador.android.acernote.data.BookmarkData;
import com.galdador.android.acernote.data.BookmarkDataSave;
import com.galdador.android.acernote.data.NoteBookUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoteUtilTest {

    /**
     * The note root persists across tests in the process, so each test starts from an empty root.
     */
    @Before
    public void clearBooks() {
        TestBooks.clear();
    }

    @Test
    public void bookIsFoundCountedReadBackAndDeleted() throws Exception {
        String bookUuid = TestBooks.make("Trip", 2);
        String folder = NoteUtil.getBookFolderPath(bookUuid);

        assertTrue(folder.startsWith(NoteUtil.getNoteBooksFolder()));
        assertEquals(1, NoteUtil.getBookCount());
        assertEquals("Trip", NoteUtil.getAllBookNames().get(bookUuid).getNoteBookName());
        HashMap<String, Object> info = NoteUtil.getBookInfo(bookUuid);
        assertEquals(bookUuid, info.get("Book_Uuid"));
        // The page count, background 1 and cover 10 are the values TestBooks.make writes.
        assertEquals(2, info.get("Book_Total_Page"));
        assertEquals(1, info.get("Book_Background"));
        assertEquals(10, info.get("Book_Cover"));
        ArrayList<HashMap<String, Object>> pages = NoteUtil.getPagesThumbnailInfo(bookUuid, 2);
        assertEquals(2, pages.size());
        // make sets the last-viewed page to page 0, so the first thumbnail entry must be that
        // page.
        assertEquals(info.get("Book_Last_View_Page"), pages.get(0).get("Page_Uuid"));
        // No thumbnail image was ever written for page 1, so its entry has none.
        assertNull(pages.get(1).get("Page_Thumbnail"));

        NoteUtil.deleteBook(RuntimeEnvironment.getApplication(), bookUuid);

        assertEquals(0, NoteUtil.getBookCount());
        // Deletion removes the book's whole folder, not just its record.
        assertFalse(new File(folder).exists());
        assertTrue(NoteUtil.getAllBooksInfo().isEmpty());
    }

    @Test
    public void bookmarkInfoIsReadBackFromTheSavedBookmarkFile() throws Exception {
        String bookUuid = TestBooks.make("Lecture", 2);
        String folder = NoteUtil.getBookFolderPath(bookUuid);
        List<String> pageUuids = NoteBookUtils.loadNoteBookJsonDataByBookUuid(bookUuid)
                .getPageUuidList();

        // A thumbnail bookmark on page 1 that spans 300..500, whose image name is 1000.jpg.
        BookmarkData thumb = new BookmarkData();
        thumb.setBookmarkType(BookmarkData.BOOKMARK_TYPE_THUMBNAIL);
        thumb.setBookmarkLongID(1000L);
        thumb.setBookmarkPageUUID(pageUuids.get(1));
        thumb.setBookmarkStart(300);
        thumb.setBookmarkEnd(500);
        thumb.addBookmarkDataString("1000.jpg");
        BookmarkData record = new BookmarkData();
        record.setBookmarkType(BookmarkData.BOOKMARK_TYPE_RECORD);
        record.setBookmarkLongID(2000L);
        record.setBookmarkPageUUID(pageUuids.get(0));
        record.setBookmarkRecordTime(5000L);
        // A record's data strings keep the recording's name at index 1, with index 0 left empty,
        // and recordName is read from that second entry.
        record.setBookmarkDataString(new ArrayList<String>(
                Arrays.asList("", "1700000000000_" + bookUuid + ".amr")));
        // run() is called directly, so the bookmark file exists before any assertion.
        new BookmarkDataSave(Arrays.asList(thumb, record), folder).run();

        assertEquals(2, NoteUtil.getBookmarkCount(bookUuid));
        // The keys are page indexes, so the record sits under 0 and the thumbnail under 1.
        SparseArray<List<NoteUtil.BookmarkInfo>> byPage = NoteUtil.getBookmarkInfoByPage(bookUuid);
        NoteUtil.BookmarkInfo first = byPage.get(0).get(0);
        assertEquals(BookmarkData.BOOKMARK_TYPE_RECORD, first.type);
        assertEquals("1700000000000_" + bookUuid + ".amr", first.recordName);
        assertEquals(5000L, first.recordTime);
        assertNull(first.thumbnailPath);
        NoteUtil.BookmarkInfo second = byPage.get(1).get(0);
        assertEquals(1000L, second.dateLongId);
        assertEquals(300, second.start);
        // The expected path joins the book folder, which already ends with a separator, the page
        // uuid, and the bookmark_thumbnails folder.
        assertEquals(folder + pageUuids.get(1) + "/bookmark_thumbnails/1000.jpg",
                second.thumbnailPath);
        List<NoteUtil.BookmarkInfo> all = NoteUtil.getBookmarkObjectInfo(bookUuid);
        // The flat list puts the page-0 record (2000) ahead of the page-1 thumbnail (1000).
        assertEquals(2000L, all.get(0).dateLongId);
        assertEquals(1000L, all.get(1).dateLongId);
    }
}
