/*
 * Tests a notebook's bookmarks panel through PortalScreen. bookmark() writes bookmarks for chosen
 * pages in the same files the panel reads. The test opens the notebook in the Portal and opens its
 * bookmarks panel. It taps a row to start the page editor on that row's page, then swipes another
 * row away to delete it. bookmarkedPages reads bookmark.json back to check what the delete left
 * stored.
 */
package com.galdador.android.acernote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import min3d.core.Object3d;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.TestBooks;
import com.galdador.android.acernote.data.BookmarkData;
import com.galdador.android.acernote.data.BookmarkDataSave;
import com.galdador.android.acernote.data.NoteBookJsonData;
import com.galdador.android.acernote.data.NoteBookUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The bookmarks panel of a notebook in the Portal (Bookmarks3dView). */
@RunWith(RobolectricTestRunner.class)
public class Bookmarks3dViewTest {

    @Before
    public void setUp() {
        TestBooks.clear();
    }

    /**
     * A bookmark on each page, as the page editor saves them: a thumbnail in the page's
     * bookmark_thumbnails folder and bookmark.json in the book folder. Returns the thumbnails.
     */
    private static List<File> bookmark(String bookUuid, String... pageUuids) throws Exception {
        String folder = NoteUtil.getBookFolderPath(bookUuid);
        List<BookmarkData> bookmarks = new ArrayList<>();
        List<File> thumbnails = new ArrayList<>();
        // Ids start from a fixed base and are incremented before use, so the first bookmark gets
        // base+1. Each id also names its thumbnail file, id plus ".png".
        long id = 1700000000000L;
        for (String page : pageUuids) {
            BookmarkData data = new BookmarkData();
            data.setBookmarkLongID(++id);
            data.setBookmarkPageUUID(page);
            data.setBookmarkType(BookmarkData.BOOKMARK_TYPE_THUMBNAIL);
            data.setBookmarkStart(100);
            data.setBookmarkEnd(200);
            // The file name is appended directly to the folder path string NoteUtil returns.
            File thumbnail = new File(NoteUtil.getBookmarksThumbnailsFolder(folder, page)
                    + id + ".png");
            FileOutputStream out = new FileOutputStream(thumbnail);
            // A blank 300×100 PNG serves as the thumbnail image.
            Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // The bookmark's data string holds only the thumbnail's file name, not its path.
            data.setBookmarkDataString(new ArrayList<>(Arrays.asList(thumbnail.getName())));
            bookmarks.add(data);
            thumbnails.add(thumbnail);
        }
        // Saves all bookmarks together by running the save on this thread, so bookmark.json exists
        // before the Portal starts.
        new BookmarkDataSave(bookmarks, folder).run();
        return thumbnails;
    }

    private static List<String> bookmarkedPages(String bookUuid) throws Exception {
        File file = new File(NoteUtil.getBookFolderPath(bookUuid), "bookmark.json");
        // Reads the "Bookmark" array and collects each entry's Bookmark_PageId in file order.
        JSONArray bookmarks = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"))
                .getJSONArray("Bookmark");
        List<String> pages = new ArrayList<>();
        for (int i = 0; i < bookmarks.length(); i++) {
            pages.add(bookmarks.getJSONObject(i).getString("Bookmark_PageId"));
        }
        return pages;
    }

    @Test
    public void thePanelListsTheBookmarksOpensTheirPagesAndDeletesThem() throws Exception {
        String book = TestBooks.make("Trip", 3);
        NoteBookJsonData data = NoteBookUtils.loadNoteBookJsonDataByBookUuid(book);
        String first = data.getPageUuid(0);
        String third = data.getPageUuid(2);
        // Pages one and three get bookmarks and page two gets none, so the panel should show two
        // rows.
        List<File> thumbnails = bookmark(book, first, third);
        PortalScreen screen = PortalScreen.start(book);
        NotebookView notebook = screen.book(book);
        // Taps the notebook's first background child and waits for the screen to settle before its
        // button set is used.
        screen.tap(notebook.mBackgroundContainer.getChildAt(0));
        PortalScreen.waitFor(screen::settled);

        screen.tap(notebook.mBtnSet[NotebookView.ButtonSet.BOOKMARKS.getIndex()]);
        PortalScreen.waitFor(screen::settled);
        // The panel is read from the Portal's mBookmarksView field, and its rows from
        // mBookmarksList.
        Bookmarks3dView panel = screen.field("mBookmarksView");
        assertTrue(panel.isVisible());
        ArrayList<Object> rows = ReflectionHelpers.getField(panel, "mBookmarksList");
        assertEquals(2, rows.size());

        // A tap on the second row, at its right end beside its thumbnail, opens the third page;
        // the row's upper part shows at the bottom of the screen.
        Object3d second = ReflectionHelpers.getField(rows.get(1), "mRowBackground");
        // The x is 20 pixels in from the renderer's right edge.
        float right = screen.portal.getGContext().getRenderer().getWidth() - 20;
        // The y is 120 above the row background's projected point.
        screen.tapAt(right, screen.pointOf(second)[1] - 120);
        // The tap must start a NOTE_EDIT intent aimed at FullPageActivity, carrying the book and
        // the third page.
        Intent edit = PortalScreen.started("com.galdador.android.intent.action.NOTE_EDIT");
        assertEquals(FullPageActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(book, edit.getStringExtra("book_uuid"));
        assertEquals(third, edit.getStringExtra("page_uuid"));

        // Swiping the first row off to the left deletes its bookmark.
        Object3d firstRow = ReflectionHelpers.getField(rows.get(0), "mRowBackground");
        // Drags 200 to the left, with no vertical movement, starting at the first row's point.
        screen.dragAt(right, screen.pointOf(firstRow)[1], -200, 0);
        // Only the third page stays in bookmark.json, the first thumbnail file is deleted, and the
        // panel's list shrinks to one row.
        assertEquals(Arrays.asList(third), bookmarkedPages(book));
        assertFalse(thumbnails.get(0).exists());
        assertEquals(1, ((ArrayList<?>) ReflectionHelpers.getField(panel, "mBookmarksList")).size());
    }
}
