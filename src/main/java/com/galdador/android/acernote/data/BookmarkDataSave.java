/*
 * Writes a snapshot of bookmarks to the book folder's bookmark file as UTF-8 JSON, in the layout
 * BookmarkDataLoad parses, replacing the file's earlier content. worker opens the file and writes
 * the object built by setBookmarkDataToJson. That method turns each BookmarkData into one entry of
 * the "Bookmark" array, in list order. Errors are printed, not thrown.
 */
package com.galdador.android.acernote.data;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkDataSave extends DataThread {
    private List<BookmarkData> mBookmarkList;

    public BookmarkDataSave(List<BookmarkData> bookmarkList, String parentFolder) {
        super(parentFolder);
        // Copying the list keeps the written set fixed even if the caller's list changes
        // afterwards. The BookmarkData objects themselves are still shared.
        mBookmarkList = new ArrayList<BookmarkData>(bookmarkList);
    }

    @Override
    protected void worker() {
        File file = new File(mBookFolder, DataConstants.FILE_BOOKMARK);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fos, "UTF8"));
            out.write(setBookmarkDataToJson().toString());
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private JSONObject setBookmarkDataToJson() throws JSONException {
        JSONObject jsonBookmark = new JSONObject();
        JSONArray jsonArrayBookmarkData = new JSONArray();
        Iterator<BookmarkData> itr = mBookmarkList.iterator();
        JSONObject jsonData;
        while (itr.hasNext()) {
            BookmarkData bookmarkData = itr.next();
            jsonData = new JSONObject();
            int bookmarkType = bookmarkData.getBookmarkType();
            // These five keys are written for every type.
            jsonData.put("Bookmark_Type", bookmarkType);
            jsonData.put("Bookmark_LongId", bookmarkData.getBookmarkLongID());
            jsonData.put("Bookmark_PageId", bookmarkData.getBookmarkPageUUID());
            jsonData.put("Bookmark_Start", bookmarkData.getBookmarkStart());
            jsonData.put("Bookmark_End", bookmarkData.getBookmarkEnd());

            // Record bookmarks need at least two name strings and thumbnail bookmarks at least
            // one, or get throws IndexOutOfBoundsException. Any other type gets no name keys and
            // no record time.
            if (bookmarkType == BookmarkData.BOOKMARK_TYPE_RECORD) {
                jsonData.put("Bookmark_Thumbnail_Name",
                        bookmarkData.getBookmarkDataString().get(BookmarkData.INDEX_THUMBNAIL_NAME));
                jsonData.put("Bookmark_Record_Name",
                        bookmarkData.getBookmarkDataString().get(BookmarkData.INDEX_RECORD_NAME));
                jsonData.put("Bookmark_Record_Time", bookmarkData.getBookmarkRecordTime());
            } else if (bookmarkType == BookmarkData.BOOKMARK_TYPE_THUMBNAIL) {
                jsonData.put("Bookmark_Thumbnail_Name",
                        bookmarkData.getBookmarkDataString().get(BookmarkData.INDEX_THUMBNAIL_NAME));
            }

            jsonArrayBookmarkData.put(jsonData);
        }
        // An empty list still writes {"Bookmark":[]}, which the loader reads as no bookmarks.
        jsonBookmark.put("Bookmark", jsonArrayBookmarkData);
        return jsonBookmark;
    }
}
