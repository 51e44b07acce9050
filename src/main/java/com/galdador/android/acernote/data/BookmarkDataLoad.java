/*
 * Reads the book folder's bookmark JSON file and passes each stored bookmark to the
 * BookmarksManager. worker builds the path and reads the file. parseBookmarkData then walks the
 * "Bookmark" array, rebuilds a BookmarkData for each entry and calls loadBookmarkData, passing
 * true for the last index. When the reader returns null, nothing is loaded. A JSONException is
 * printed, and any entries not yet passed on are skipped.
 */
package com.galdador.android.acernote.data;

import com.galdador.android.acernote.NoteLog;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.book.BookmarksManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkDataLoad extends DataThread {
    private BookmarksManager mBookmarksManager;

    public BookmarkDataLoad(BookmarksManager pbm, String parentFolder) {
        super(parentFolder);
        mBookmarksManager = pbm;
    }

    @Override
    protected void worker() {
        NoteLog.debug("BookmarkDataLoad start");
        String jsonfile = mBookFolder + DataConstants.FILE_BOOKMARK;
        JSONObject jsonstr = NoteUtil.readFileToJSONObject(jsonfile);
        if (jsonstr != null) {
            try {
                parseBookmarkData(jsonstr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        NoteLog.debug("BookmarkDataLoad end");
    }

    private void parseBookmarkData(JSONObject jsonstr) throws JSONException {
        JSONObject jsonData;
        JSONArray jsonArrayBookmarkData;
        if (jsonstr.has("Bookmark")) {
            jsonArrayBookmarkData = jsonstr.getJSONArray("Bookmark");
            int BookmarkDataLength = jsonArrayBookmarkData.length();
            if (BookmarkDataLength > 0) {
                for (int i = 0; i < BookmarkDataLength; ++i) {
                    jsonData = jsonArrayBookmarkData.getJSONObject(i);
                    // Entries with no id, or a JSON null id, are skipped. For any other entry, a
                    // missing required key throws JSONException and ends the parse.
                    if (!jsonData.isNull("Bookmark_LongId")) {
                        BookmarkData bookmarkData = new BookmarkData();

                        int bookmarkType = jsonData.getInt("Bookmark_Type");
                        bookmarkData.setBookmarkType(bookmarkType);
                        bookmarkData.setBookmarkLongID(jsonData.getLong("Bookmark_LongId"));
                        bookmarkData.setBookmarkPageUUID(jsonData.getString("Bookmark_PageId"));
                        bookmarkData.setBookmarkStart(jsonData.getInt("Bookmark_Start"));
                        bookmarkData.setBookmarkEnd(jsonData.getInt("Bookmark_End"));

                        List<String> dataString = new ArrayList<String>();
                        // The thumbnail name is read for every type and always lands at
                        // INDEX_THUMBNAIL_NAME. A record bookmark then appends its record name at
                        // INDEX_RECORD_NAME. An entry without a thumbnail name throws
                        // JSONException.
                        dataString.add(jsonData.getString("Bookmark_Thumbnail_Name"));
                        if (bookmarkType == BookmarkData.BOOKMARK_TYPE_RECORD) {
                            bookmarkData.setBookmarkRecordTime(jsonData.getLong("Bookmark_Record_Time"));
                            dataString.add(jsonData.getString("Bookmark_Record_Name"));
                        }

                        bookmarkData.setBookmarkDataString(dataString);
                        // With 4 entries, the calls for i = 0 to 2 pass false and i = 3 passes
                        // true.
                        if (i == BookmarkDataLength - 1) {
                            mBookmarksManager.loadBookmarkData(bookmarkData, true);
                        } else {
                            mBookmarksManager.loadBookmarkData(bookmarkData, false);
                        }
                    }
                }
            }
        }
    }
}
