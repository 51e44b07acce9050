/*
 * Describes one bookmark: a numeric id, the page it belongs to, start and end values, a type, a
 * record time, and a list of name strings whose layout depends on the type. BookmarkDataLoad and
 * BookmarkDataSave convert it to and from JSON. The copy constructor gives the new object its own
 * name list.
 */
package com.galdador.android.acernote.data;

import java.util.ArrayList;
import java.util.List;

public class BookmarkData {
    /**
     * The save and load code treat these type values differently. A thumbnail bookmark holds only
     * a thumbnail name, while a record bookmark also holds a record name and a record time.
     */
    public static int BOOKMARK_TYPE_THUMBNAIL = 1;
    public static int BOOKMARK_TYPE_RECORD = 2;
    /**
     * These are positions in mBookmarkDataString. Index 0 holds the thumbnail name, and index 1
     * holds the record name, which is present only for record bookmarks.
     */
    public static int INDEX_THUMBNAIL_NAME = 0;
    public static int INDEX_RECORD_NAME = 1;

    private long mBookmarkLongID;
    private String mBookmarkPageUUID;
    private long mBookmarkRecordTime;
    private int mBookmarkType;
    private int mBookmarkStart;
    private int mBookmarkEnd;
    private List<String> mBookmarkDataString = new ArrayList<String>();

    public BookmarkData() {}

    public BookmarkData(BookmarkData srcBookmarkData) {
        mBookmarkLongID = srcBookmarkData.getBookmarkLongID();
        mBookmarkPageUUID = srcBookmarkData.getBookmarkPageUUID();
        mBookmarkRecordTime = srcBookmarkData.getBookmarkRecordTime();
        mBookmarkType = srcBookmarkData.getBookmarkType();
        mBookmarkStart = srcBookmarkData.getBookmarkStart();
        mBookmarkEnd = srcBookmarkData.getBookmarkEnd();
        // The other fields are primitives or Strings, which can't be changed. So only the list
        // needs a new copy for the two objects to be independent.
        mBookmarkDataString = new ArrayList<String>(srcBookmarkData.getBookmarkDataString());
    }

    public void setBookmarkLongID(long id) {
        mBookmarkLongID = id;
    }

    public long getBookmarkLongID() {
        return mBookmarkLongID;
    }

    public void setBookmarkPageUUID(String pageId) {
        mBookmarkPageUUID = pageId;
    }

    public String getBookmarkPageUUID() {
        return mBookmarkPageUUID;
    }

    public void setBookmarkRecordTime(long time) {
        mBookmarkRecordTime = time;
    }

    public long getBookmarkRecordTime() {
        return mBookmarkRecordTime;
    }

    public void setBookmarkType(int type) {
        mBookmarkType = type;
    }

    public int getBookmarkType() {
        return mBookmarkType;
    }

    public void setBookmarkStart(int start) {
        mBookmarkStart = start;
    }

    public int getBookmarkStart() {
        return mBookmarkStart;
    }

    public void setBookmarkEnd(int end) {
        mBookmarkEnd = end;
    }

    public int getBookmarkEnd() {
        return mBookmarkEnd;
    }

    public void setBookmarkDataString(List<String> list) {
        // The list is stored as given, so later changes the caller makes to it show up here.
        mBookmarkDataString = list;
    }

    public void addBookmarkDataString(String str) {
        mBookmarkDataString.add(str);
    }

    public List<String> getBookmarkDataString() {
        return mBookmarkDataString;
    }
}
