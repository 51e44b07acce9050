/*
 * Keeps an in-memory index of bookmark records, grouped by page UUID and keyed within each page by
 * bookmark long id. load clears the index and starts a BookmarkDataLoad thread, which hands each
 * record to loadBookmarkData. That method posts the record to mHandler, which adds it on the
 * handler's thread only if the current loader sent it, then tells the listener when loading ends.
 * save snapshots every record and passes the list to a BookmarkDataSave thread. Record bookmarks
 * whose audio file is missing are discarded when added, and removing a bookmark also deletes its
 * thumbnail file.
 */
package com.galdador.android.acernote.book;

import android.os.Handler;
import android.os.Message;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.data.BookmarkData;
import com.galdador.android.acernote.data.BookmarkDataLoad;
import com.galdador.android.acernote.data.BookmarkDataSave;
import com.galdador.android.acernote.data.DataThread;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BookmarksManager {
	private static final int MESSAGE_LOAD_BOOKMARK = 1;
	private static final int MESSAGE_LOAD_FINISHED = 2;
	private OnBookmarkManageListener mBookmarkManageListener;
	/**
	 * Page UUID to that page's bookmarks; read and written on the handler's thread and by callers
	 * of the public methods.
	 */
	private HashMap<String, PageBookmarkData> mBookmarkObjectsList = new HashMap<String, PageBookmarkData>();
	// Internal class
	private class PageBookmarkData {
		HashMap<Long, BookmarkData> pageBookmarkList = new HashMap<Long, BookmarkData>();
	}

	private String mRecordFolder;
	private String mBookFolder;
	private DataThread mBookmarkDataLoad;
	private DataThread mBookmarkDataSave;

	public BookmarksManager() {
		mRecordFolder = NoteUtil.getRecordFolder();
	}

	private String getBookmarkThumbnailFolder(String pageUUID) {
		return NoteUtil.getBookmarksThumbnailsFolder(mBookFolder, pageUUID);
	}

	public interface OnBookmarkManageListener {
		void onRemoveBookmark(long bookmarkLongId);

		void onLoadBookmarkFinished();
	}
	
	/**
	 * A record with an existing long id on the same page replaces the old one.
	 */
	public void addBookmarkData(final BookmarkData bookmarkData) {
		boolean isDataAvailable = true;
		// Check wave file exists or not for record bookmark
		if (bookmarkData.getBookmarkType() == BookmarkData.BOOKMARK_TYPE_RECORD) {
			String recordName = bookmarkData.getBookmarkDataString().get(
					BookmarkData.INDEX_RECORD_NAME);
			// The record folder string is joined directly to the file name, so it must end with a
			// separator.
			File file = new File(mRecordFolder + recordName);
			if (!file.exists()) {
				// The audio is gone: the record is skipped and its thumbnail file, if named and
				// present, is deleted.
				isDataAvailable = false;
				String bookmarkThumbnail = bookmarkData.getBookmarkDataString()
						.get(BookmarkData.INDEX_THUMBNAIL_NAME);
				if (!bookmarkThumbnail.isEmpty()) {
					File bookmarkThumbnailFile = new File(
							getBookmarkThumbnailFolder(bookmarkData
									.getBookmarkPageUUID())
									+ bookmarkThumbnail);
					if (bookmarkThumbnailFile.exists()) {
						bookmarkThumbnailFile.delete();
					}
				}
			}
		}

		if (isDataAvailable) {
			String pageUUID = bookmarkData.getBookmarkPageUUID();
			PageBookmarkData pageBookmarkData = mBookmarkObjectsList
					.get(pageUUID);
			if (pageBookmarkData == null) {
				pageBookmarkData = new PageBookmarkData();
			}
			pageBookmarkData.pageBookmarkList.put(
					bookmarkData.getBookmarkLongID(), bookmarkData);
			// Stores the page entry, which matters when it was just created above.
			mBookmarkObjectsList.put(pageUUID, pageBookmarkData);
		}
	}

	/**
	 * An unknown page or id does nothing; a page whose last bookmark is removed keeps an empty
	 * entry.
	 */
	public void removeBookmarkData(String pageUUID, long bookmarkLongID) {
		PageBookmarkData pageBookmarkData = mBookmarkObjectsList.get(pageUUID);
		if (pageBookmarkData != null) {
			BookmarkData bookmarkData =  pageBookmarkData.pageBookmarkList
					.get(bookmarkLongID);
			if(bookmarkData != null) {
				String bookmarkThumbnail = bookmarkData.getBookmarkDataString()
						.get(BookmarkData.INDEX_THUMBNAIL_NAME);
				if (!bookmarkThumbnail.isEmpty()) {
					File bookmarkThumbnailFile = new File(
							getBookmarkThumbnailFolder(pageUUID)
									+ bookmarkThumbnail);
					if (bookmarkThumbnailFile.exists()) {
						bookmarkThumbnailFile.delete();
					}
				}
				
				pageBookmarkData.pageBookmarkList.remove(bookmarkLongID);
			}
		}
	}

	public void clear() {
		if (!mBookmarkObjectsList.isEmpty()) {
			mBookmarkObjectsList.clear();
		}
	}

	public void load(String bookUUID, String path) {
		clear();
		mBookFolder = NoteUtil.getBookFolderPath(bookUUID);
		// An unfinished earlier load is interrupted, and any message it still posts is ignored by
		// the loader check in mHandler.
		if (mBookmarkDataLoad != null && !mBookmarkDataLoad.isFinished()) {
			mBookmarkDataLoad.interrupt();
		}
		mBookmarkDataLoad = new BookmarkDataLoad(this, path);
		mBookmarkDataLoad.start();
	}

	public void save(String path) {
		// The list is built on the calling thread and holds the same BookmarkData objects as the
		// index.
		List<BookmarkData> bookmarkDatas = getAllBookmarkDatas();
		if (mBookmarkDataSave != null && !mBookmarkDataSave.isFinished()) {
			mBookmarkDataSave.interrupt();
		}
		mBookmarkDataSave = new BookmarkDataSave(bookmarkDatas, path);
		mBookmarkDataSave.start();
	}

	public void loadBookmarkData(BookmarkData bookmarkData, boolean isFinish) {
		// Runs on the loader thread; the thread object travels with each message so the handler
		// can drop records from a replaced loader.
		Thread loader = Thread.currentThread();
		Message msg = mHandler.obtainMessage(MESSAGE_LOAD_BOOKMARK, new Object[] { loader, bookmarkData });
		mHandler.sendMessage(msg);
		// The finish message is sent after the final record, so the handler receives it after that
		// record.
		if(isFinish) {
			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_LOAD_FINISHED, loader));
		}
	}

	public boolean isLoadFinished() {
		return mBookmarkDataLoad == null || mBookmarkDataLoad.isFinished();
	}
	
	public boolean isSaveFinished() {
		return mBookmarkDataSave == null || mBookmarkDataSave.isFinished();
	}
	
	public int getAllBookmarkCount() {
		int count = 0;
		Iterator<PageBookmarkData> iter = mBookmarkObjectsList.values().iterator();
		while(iter.hasNext()) {
			PageBookmarkData pageBookmarkData = iter.next();
			count += pageBookmarkData.pageBookmarkList.size();
		}
		
		return count;
	}
	
	public List<BookmarkData> getAllBookmarkDatas() {
		List<BookmarkData> bookmarkDatas = new ArrayList<BookmarkData>();
		Iterator<PageBookmarkData> iter = mBookmarkObjectsList.values().iterator();
		while(iter.hasNext()) {
			PageBookmarkData pageBookmarkData = iter.next();
			Iterator<BookmarkData> iterBookmark = pageBookmarkData.pageBookmarkList.values().iterator();
			while(iterBookmark.hasNext()) {
				BookmarkData bookmarkData = iterBookmark.next();
				bookmarkDatas.add(bookmarkData);
			}
		}
		
		return bookmarkDatas;
	}
	
	/**
	 * Returns null for an unknown page and an empty list for a page whose bookmarks were all
	 * removed.
	 */
	public List<BookmarkData> getPageBookmarkDatas(String pageUUID) {
		List<BookmarkData> bookmarkDatas = null;
		PageBookmarkData pageBookmarkData = mBookmarkObjectsList.get(pageUUID);
		
		if(pageBookmarkData != null) {
			bookmarkDatas = new ArrayList<BookmarkData>();
			Iterator<BookmarkData> iter = pageBookmarkData.pageBookmarkList.values().iterator();
			while(iter.hasNext()) {
				BookmarkData bookmarkData = iter.next();
				bookmarkDatas.add(bookmarkData);
			}
		}
		
		return bookmarkDatas;
	}
	
	public void removeBookmarksForRecord(String recordName) {
		List<BookmarkData> deleteBookmarkDataList = new ArrayList<BookmarkData>();
		Iterator<PageBookmarkData> iter = mBookmarkObjectsList.values().iterator();
		while(iter.hasNext()) {
			PageBookmarkData pageBookmarkData = iter.next();
			Iterator<BookmarkData> iterBookmark = pageBookmarkData.pageBookmarkList.values().iterator();
			while(iterBookmark.hasNext()) {
				BookmarkData bookmarkData = iterBookmark.next();
				if (bookmarkData.getBookmarkType() == BookmarkData.BOOKMARK_TYPE_RECORD) {
					String bookmarkRecordName = bookmarkData
							.getBookmarkDataString().get(
									BookmarkData.INDEX_RECORD_NAME);
					if (bookmarkRecordName.equals(recordName)) {
						deleteBookmarkDataList.add(bookmarkData);
					}
				}
			}
		}
		
		// Matches are collected first and removed afterwards, because removeBookmarkData would
		// otherwise change the maps being iterated.
		for(BookmarkData bookmarkData : deleteBookmarkDataList) {
			removeBookmarkData(bookmarkData.getBookmarkPageUUID(), bookmarkData.getBookmarkLongID());
			if (mBookmarkManageListener != null) {
				mBookmarkManageListener.onRemoveBookmark(bookmarkData
						.getBookmarkLongID());
			}
		}
	}
	
	public void setOnBookmarkManageListener(OnBookmarkManageListener listener) {
		mBookmarkManageListener = listener;
	}

	public void removeBookmarkManageListener(OnBookmarkManageListener listener) {
		// Clears the listener whatever listener is passed.
		mBookmarkManageListener = null;
	}
	
	/**
	 * Built without an explicit Looper, so messages are handled on the thread that created this
	 * manager.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {

			case MESSAGE_LOAD_BOOKMARK:
				Object[] loaded = (Object[]) msg.obj;
				// Drops records posted by a loader that load has since replaced.
				if (loaded[0] == mBookmarkDataLoad) {
					BookmarkData bookmarkData = (BookmarkData) loaded[1];
					addBookmarkData(bookmarkData);
				}
				break;
			case MESSAGE_LOAD_FINISHED:
				if(msg.obj == mBookmarkDataLoad && mBookmarkManageListener != null) {
					mBookmarkManageListener.onLoadBookmarkFinished();
				}
				break;
			// Known messages fall through to return false, which lets the Handler's own
			// handleMessage run as well; unknown ones return true.
			default:
				return true;
			}

			return false;
		}
	});
}
