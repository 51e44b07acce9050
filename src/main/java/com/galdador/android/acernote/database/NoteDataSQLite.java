/*
 * Stores note data for the current account in a local SQLite database with three tables: alltext
 * holds typed text rows, allbook holds per-book sync state (drive id, parent id, auto-sync,
 * frequency, last update, update_page flag), and allPage maps page UUIDs to drive ids with a
 * need_update flag. Static methods build ContentValues or a where clause, then pass text-table
 * inserts, deletes and book-name updates to TextDataService as Intents instead of touching the
 * database. Instance methods work directly on the book and page tables through mDb, so open() must
 * run first; until then they return defaults. Nearly every book and page query is scoped by the
 * current_account preference, read through NotePreferences on each call.
 */
package com.galdador.android.acernote.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.galdador.android.acernote.NotePreferences;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One instance wraps one handle, mDb, which open() sets and close() closes; callers pair the two
 * around the instance methods.
 */
public class NoteDataSQLite extends SQLiteOpenHelper {

	/**
	 * The alltext table is created only in onCreate, and its type column holds one of the
	 * DATABASE_TYPE_* values below.
	 */
	public static final String DATABASE_TABLE_NAME = "alltext";
	public static final String DATABASE_COLUMN_ID = "_ID";
	public static final String DATABASE_COLUMN_TYPE = "type";
	public static final String DATABASE_COLUMN_BOOK = "book";
	public static final String DATABASE_COLUMN_PAGE = "page";
	public static final String DATABASE_COLUMN_CONTEXT = "context";
	public static final String DATABASE_COLUMN_LONGID = "longid";

	/**
	 * Rows in allbook are found by the pair (account, book); the schema has no unique constraint,
	 * so the upsert methods below are what keep one row per pair.
	 */
	public static final String DATABASE_BOOK_TABLE_NAME = "allbook";
	public static final String DATABASE_BOOK_COLUMN_BOOK = "book";
	public static final String DATABASE_BOOK_COLUMN_DRIVEID = "driveid";
	public static final String DATABASE_BOOK_COLUMN_PARENTID = "parentid";
	public static final String DATABASE_BOOK_COLUMN_AUTOSYNC = "auto_sync";
	public static final String DATABASE_BOOK_COLUMN_FREQUENCY = "frequency";
	public static final String DATABASE_BOOK_COLUMN_LASTUPDATE = "last_update";
	public static final String DATABASE_BOOK_COLUMN_UPDATE_PAGE = "update_page";
	public static final String DATABASE_BOOK_COLUMN_ACCOUNT = "account";

	/**
	 * Rows in allPage are found by account plus book_id or page_id; need_update is an integer 0 or
	 * 1.
	 */
	public static final String DATABASE_PAGE_TABLE_NAME = "allPage";
	public static final String DATABASE_PAGE_COLUMN_BOOKID = "book_id";
	public static final String DATABASE_PAGE_COLUMN_PAGEID = "page_id";
	public static final String DATABASE_PAGE_COLUMN_DRIVEID = "drive_id";
	public static final String DATABASE_PAGE_COLUMN_NEED_UPDATE = "need_update";
	public static final String DATABASE_PAGE_COLUMN_PAGE_NUMBER = "page_number";
	public static final String DATABASE_PAGE_COLUMN_ACCOUNT = "account";

	/**
	 * Values for the alltext type column; updateBookNameDatabase filters on
	 * DATABASE_TYPE_BOOKNAME.
	 */
	public static final int DATABASE_TYPE_BOOKNAME = 1;
	public static final int DATABASE_TYPE_SECTION = 2;
	public static final int DATABASE_TYPE_AUDIO_RECORD = 3;
	public static final int DATABASE_TYPE_TEXTBOX = 4;

	/**
	 * Column positions in cursors built with PAGE_PROJECTION; they must stay in the same order as
	 * that array, or getString reads the wrong column.
	 */
	public static final int INDEX_COLUMN_BOOKID = 0;
	public static final int INDEX_COLUMN_PAGEID = 1;
	public static final int INDEX_COLUMN_PAGE_DRIVEID = 2;
	public static final int INDEX_COLUMN_NEED_UPDATE = 3;
	public static final int INDEX_COLUMN_PAGE_NUMBER = 4;
	public static final int INDEX_COLUMN_PAGE_ACCOUNT = 5;

	/**
	 * Column positions in cursors built with BOOK_PROJECTION, in the same order as that array; for
	 * example, INDEX_COLUMN_UPDATE_PAGE 6 is update_page.
	 */
	public static final int INDEX_COLUMN_BOOK = 0;
	public static final int INDEX_COLUMN_DRIVEID = 1;
	public static final int INDEX_COLUMN_PARENTID = 2;
	public static final int INDEX_COLUMN_AUTOSYNC = 3;
	public static final int INDEX_COLUMN_FREQUENCY = 4;
	public static final int INDEX_COLUMN_LASTUPDATE = 5;
	public static final int INDEX_COLUMN_UPDATE_PAGE = 6;
	public static final int INDEX_COLUMN_ACCOUNT = 7;

	private static final String DATABASE_NAME = "acernote.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Kept for the current_account preference lookups and for nothing else in the instance
	 * methods.
	 */
	private Context mContext;

	private int mUsageCount = 0;
	/**
	 * Null until open(); each instance method checks it and returns 0, -1, null or an empty result
	 * while it is null.
	 */
	private SQLiteDatabase mDb = null;

	/**
	 * Projection for every allbook query here; the INDEX_COLUMN_BOOK.. constants depend on its
	 * order.
	 */
	private final String[] BOOK_PROJECTION = new String[] {
			DATABASE_BOOK_COLUMN_BOOK, DATABASE_BOOK_COLUMN_DRIVEID,
			DATABASE_BOOK_COLUMN_PARENTID, DATABASE_BOOK_COLUMN_AUTOSYNC,
			DATABASE_BOOK_COLUMN_FREQUENCY, DATABASE_BOOK_COLUMN_LASTUPDATE,
			DATABASE_BOOK_COLUMN_UPDATE_PAGE, DATABASE_BOOK_COLUMN_ACCOUNT };

	/**
	 * Projection for every allPage query here; the INDEX_COLUMN_BOOKID.. constants depend on its
	 * order.
	 */
	private final String[] PAGE_PROJECTION = new String[] {
			DATABASE_PAGE_COLUMN_BOOKID, DATABASE_PAGE_COLUMN_PAGEID,
			DATABASE_PAGE_COLUMN_DRIVEID, DATABASE_PAGE_COLUMN_NEED_UPDATE,
			DATABASE_PAGE_COLUMN_PAGE_NUMBER, DATABASE_PAGE_COLUMN_ACCOUNT };

	/**
	 * Only registers the name and version with SQLiteOpenHelper; the database file is opened or
	 * created when open() calls getWritableDatabase.
	 */
	public NoteDataSQLite(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * Sends the restore action to TextDataService; the work happens in the service, not in this
	 * class.
	 */
	public static void restoreDatabase(Context context) {
		Intent service = new Intent(context, TextDataService.class);
		service.setAction("INTENT_RESTORE_DATABASE");
		context.startService(service);
	}

	/**
	 * Short form for rows with no page or long id: both are stored as the empty string, not NULL.
	 */
	public static ContentValues createContentValues(int iType, String szBook,
			String szContext) {
		return createContentValues(iType, szBook, "", "", szContext);
	}

	/**
	 * Same as the five-argument form with longid set to the empty string.
	 */
	public static ContentValues createContentValues(int iType, String szBook,
			String szPage, String szContext) {
		return createContentValues(iType, szBook, szPage, "", szContext);
	}

	/**
	 * Builds one alltext row; no _ID is put, so SQLite assigns it through AUTOINCREMENT.
	 */
	public static ContentValues createContentValues(int iType, String szBook,
			String szPage, String szLongId, String szContext) {
		ContentValues values = new ContentValues();
		values.put(DATABASE_COLUMN_TYPE, iType);
		values.put(DATABASE_COLUMN_BOOK, szBook);
		values.put(DATABASE_COLUMN_PAGE, szPage);
		values.put(DATABASE_COLUMN_LONGID, szLongId);
		values.put(DATABASE_COLUMN_CONTEXT, szContext);
		return values;
	}

	/**
	 * Stamps the row with the current account, so later account-scoped queries can find it;
	 * update_page is the text "1" when set and "" when clear, which isBookNeedUpdate reads as
	 * false.
	 */
	public ContentValues createBookContentValues(String bookUUID,
			String driveId, String parentId, boolean isNeedUpdateAllPage) {
		ContentValues values = new ContentValues();
		String account = NotePreferences.getStringPref(mContext,
				"current_account", null);
		values.put(DATABASE_BOOK_COLUMN_ACCOUNT, account);
		values.put(DATABASE_BOOK_COLUMN_BOOK, bookUUID);
		values.put(DATABASE_BOOK_COLUMN_DRIVEID, driveId);
		values.put(DATABASE_BOOK_COLUMN_PARENTID, parentId);
		values.put(DATABASE_BOOK_COLUMN_UPDATE_PAGE, isNeedUpdateAllPage ? "1"
				: "");
		return values;
	}

	/**
	 * Always writes need_update as 0, so an upsert through this form clears the page's pending
	 * flag.
	 */
	public ContentValues createPageContentValues(String bookUUID,
			String pageUUID, String driveId, int pageNumber) {

		ContentValues values = new ContentValues();
		String account = NotePreferences.getStringPref(mContext,
				"current_account", null);
		values.put(DATABASE_PAGE_COLUMN_ACCOUNT, account);
		values.put(DATABASE_PAGE_COLUMN_BOOKID, bookUUID);
		values.put(DATABASE_PAGE_COLUMN_PAGEID, pageUUID);
		values.put(DATABASE_PAGE_COLUMN_DRIVEID, driveId);
		values.put(DATABASE_PAGE_COLUMN_PAGE_NUMBER, pageNumber);
		values.put(DATABASE_PAGE_COLUMN_NEED_UPDATE, 0);
		return values;
	}

	/**
	 * The boolean is stored by SQLite as 1 or 0, which matches the "need_update = 1" test in
	 * getBookUpdatePages.
	 */
	public ContentValues createPageContentValues(String bookUUID,
			String pageUUID, String driveId, int pageNumber,
			boolean isNeedUpdate) {
		ContentValues values = new ContentValues();
		String account = NotePreferences.getStringPref(mContext,
				"current_account", null);
		values.put(DATABASE_PAGE_COLUMN_ACCOUNT, account);
		values.put(DATABASE_PAGE_COLUMN_BOOKID, bookUUID);
		values.put(DATABASE_PAGE_COLUMN_PAGEID, pageUUID);
		values.put(DATABASE_PAGE_COLUMN_DRIVEID, driveId);
		values.put(DATABASE_PAGE_COLUMN_PAGE_NUMBER, pageNumber);
		values.put(DATABASE_PAGE_COLUMN_NEED_UPDATE, isNeedUpdate);
		return values;
	}

	/**
	 * Frequency is put only when autoSync is true and the value is positive; for example (true,
	 * 3600000) writes both columns, while (false, 3600000) writes only auto_sync, so an update
	 * leaves the stored frequency unchanged.
	 */
	public ContentValues createBookFrequencyContentValues(boolean autoSync,
			long lFrequency) {
		ContentValues values = new ContentValues();
		values.put(DATABASE_BOOK_COLUMN_AUTOSYNC, autoSync);
		if (autoSync && lFrequency > 0) {
			values.put(DATABASE_BOOK_COLUMN_FREQUENCY, lFrequency);
		}
		return values;
	}

	/**
	 * Ships the rows as a parcelable list in the Intent to TextDataService; nothing is written
	 * here.
	 */
	public static void insertDatabase(Context context,
			ArrayList<ContentValues> values) {
		Intent service = new Intent(context, TextDataService.class);
		service.setAction("INTENT_INSERT_DATA");
		service.putParcelableArrayListExtra(
				"BUNDLE_CONTENT_VALUE", values);
		context.startService(service);
	}

	/**
	 * Returns -1 when the database is not open, and otherwise the result of SQLiteDatabase.insert,
	 * which is also -1 when the insert fails; new books start with update_page "1".
	 */
	public long insertBookDatabase(String szBookUUID, String driveId,
			String parentId) {
		long lDBID = -1;
		ContentValues values = createBookContentValues(szBookUUID, driveId,
				parentId, true);
		if (mDb != null) {
			lDBID = mDb.insert(DATABASE_BOOK_TABLE_NAME, "", values);
		}
		return lDBID;
	}

	/**
	 * Inserts a page with need_update 0; returns the new row id, or -1 if the database is not open
	 * or the insert fails.
	 */
	public long insertPageDatabase(String szBookUUID, String szPageUUID,
			String driveId, int pageNumber) {
		long lDBID = -1;
		ContentValues values = createPageContentValues(szBookUUID, szPageUUID,
				driveId, pageNumber);
		if (mDb != null) {
			lDBID = mDb.insert(DATABASE_PAGE_TABLE_NAME, "", values);
		}
		return lDBID;
	}

	/**
	 * Same as the four-argument form, but the caller picks the need_update flag.
	 */
	public long insertPageDatabase(String szBookUUID, String szPageUUID,
			String driveId, int pageNumber, boolean isNeedUpdate) {
		long lDBID = -1;
		ContentValues values = createPageContentValues(szBookUUID, szPageUUID,
				driveId, pageNumber, isNeedUpdate);
		if (mDb != null) {
			lDBID = mDb.insert(DATABASE_PAGE_TABLE_NAME, "", values);
		}
		return lDBID;
	}

	/**
	 * Where clause without ? arguments; the args extra is sent as null.
	 */
	public static void deleteDatabase(Context context, String szWhere) {
		deleteDatabase(context, szWhere, null);
	}

	/**
	 * The where clause's ? marks take the values of whereArgs.
	 */
	public static void deleteDatabase(Context context, String szWhere, String[] whereArgs) {
		// The where clause and its args travel as Bundle extras to TextDataService, which performs
		// the delete.
		Intent service = new Intent(context, TextDataService.class);
		service.setAction("INTENT_DELETE_DATA");
		Bundle bundle = new Bundle();
		bundle.putString("BUNDLE_DATA_WHERE", szWhere);
		bundle.putStringArray("BUNDLE_DATA_WHERE_ARGS", whereArgs);
		service.putExtras(bundle);
		context.startService(service);
	}

	/**
	 * Empties both the book and page tables for every account, not only the current one.
	 */
	public void deleteAllBookDatabase() {
		if (mDb != null) {
			mDb.delete(DATABASE_BOOK_TABLE_NAME, null, null);
			mDb.delete(DATABASE_PAGE_TABLE_NAME, null, null);
		}
	}

	/**
	 * Deletes the current account's rows for this book and returns how many were removed, or 0 if
	 * the database is not open.
	 */
	public int deleteBookDatabase(String szBookUUID) {
		int iCount = 0;
		String account = NotePreferences.getStringPref(mContext,
				"current_account", null);
		String szWhere = DATABASE_BOOK_COLUMN_ACCOUNT + " = "
				+ DatabaseUtils.sqlEscapeString(String.valueOf(account))
				+ " AND " + DATABASE_BOOK_COLUMN_BOOK + " = "
				+ DatabaseUtils.sqlEscapeString(String.valueOf(szBookUUID));
		if (mDb != null && szWhere != null && !szWhere.equals("")) {
			iCount = mDb.delete(DATABASE_BOOK_TABLE_NAME, szWhere, null);
		}
		return iCount;
	}

	/**
	 * Removes every page of the book for the current account; use it alongside deleteBookDatabase
	 * so no orphan page rows remain.
	 */
	public int deletePagesDatabase(String szBookUUID) {
		int iCount = 0;
		String account = NotePreferences.getStringPref(mContext,
				"current_account", null);
		String szWhere = DATABASE_PAGE_COLUMN_ACCOUNT + " = "
				+ DatabaseUtils.sqlEscapeString(String.valueOf(account))
				+ " AND " + DATABASE_PAGE_COLUMN_BOOKID + " = "
				+ DatabaseUtils.sqlEscapeString(String.valueOf(szBookUUID));
		if (mDb != null && szWhere != null && !szWhere.equals("")) {
			iCount = mDb.delete(DATABASE_PAGE_TABLE_NAME, szWhere, null);
		}
		return iCount;
	}

	/**
	 * Narrows the delete to one page by adding page_id to the account and book filter.
	 */
	public int deletePagesDatabase(String szBookUUID, String szPageUUID) {
		int iCount = 0;
		String account = NotePreferences.getStringPref(mContext,
				"current_account", null);
		String szWhere = DATABASE_PAGE_COLUMN_ACCOUNT + " = "
				+ DatabaseUtils.sqlEscapeString(String.valueOf(account))
				+ " AND " + DATABASE_PAGE_COLUMN_BOOKID + " = "
				+ DatabaseUtils.sqlEscapeString(String.valueOf(szBookUUID))
				+ " AND " + DATABASE_PAGE_COLUMN_PAGEID + " = "
				+ DatabaseUtils.sqlEscapeString(String.valueOf(szPageUUID));
		if (mDb != null && szWhere != null && !szWhere.equals("")) {
			iCount = mDb.delete(DATABASE_PAGE_TABLE_NAME, szWhere, null);
		}
		return iCount;
	}

	/**
	 * Builds the filter book='<uuid>' AND type=1, so only the book-name row in alltext is changed,
	 * and sends it with replacement values to TextDataService; note that createContentValues also
	 * resets page and longid to "".
	 */
	public static void updateBookNameDatabase(Context context,
			String szBookUUID, String szBookName) {
		Intent service = new Intent(context, TextDataService.class);
		service.setAction("INTENT_UPDATE_DATA");
		Bundle bundle = new Bundle();
		String szWhere = NoteDataSQLite.DATABASE_COLUMN_BOOK + "="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(szBookUUID))
				+ " AND "
				+ NoteDataSQLite.DATABASE_COLUMN_TYPE
				+ String.format("=%d",
						NoteDataSQLite.DATABASE_TYPE_BOOKNAME);
		ContentValues values = NoteDataSQLite
				.createContentValues(NoteDataSQLite.DATABASE_TYPE_BOOKNAME,
						szBookUUID, szBookName);
		bundle.putString("BUNDLE_DATA_WHERE", szWhere);
		bundle.putParcelable("BUNDLE_CONTENT_VALUE", values);
		service.putExtras(bundle);
		context.startService(service);
	}

	/**
	 * Upsert: updates the (account, book) row with drive and parent ids and clears update_page; if
	 * no row matched, it inserts one. It returns 1 whenever the database is open, on either path.
	 */
	public int updateBookDatabase(String szBookUUID, String driveId,
			String parentId) {
		int iCount = 0;
		if (mDb != null) {
			ContentValues values = createBookContentValues(szBookUUID, driveId,
					parentId, false);
			String account = NotePreferences.getStringPref(mContext,
					"current_account", null);
			String szQuery = DATABASE_BOOK_COLUMN_ACCOUNT + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(account))
					+ " AND " + DATABASE_BOOK_COLUMN_BOOK + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(szBookUUID));

			iCount = mDb.update(DATABASE_BOOK_TABLE_NAME, values, szQuery, null);
			// The insert fallback goes through insertBookDatabase with its flag true, so a newly
			// inserted book gets update_page "1", while an existing row is set to "".
			if (iCount == 0) {
				insertBookDatabase(szBookUUID, driveId, parentId);
			}
			iCount = 1;
		}
		return iCount;
	}

	/**
	 * Upsert of the sync settings for the (account, book) row; it returns 1 whenever the database
	 * is open.
	 */
	public int updateBookSyncFrequency(String szBookUUID, boolean autoSync,
			long frequency) {
		int iCount = 0;
		if (mDb != null) {
			ContentValues values = createBookFrequencyContentValues(autoSync,
					frequency);

			String account = NotePreferences.getStringPref(mContext,
					"current_account", null);
			String szQuery = DATABASE_BOOK_COLUMN_ACCOUNT + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(account))
					+ " AND " + DATABASE_BOOK_COLUMN_BOOK + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(szBookUUID));
			iCount = mDb.update(DATABASE_BOOK_TABLE_NAME, values, szQuery, null);
			// The inserted row carries only book, auto_sync and, if it was set, frequency;
			// account, drive and parent columns are not filled on this path.
			if (iCount == 0) {
				values.put(DATABASE_BOOK_COLUMN_BOOK, szBookUUID);
				mDb.insert(DATABASE_BOOK_TABLE_NAME, "", values);
			}
			iCount = 1;
		}
		return iCount;
	}

	/**
	 * Plain update with no insert fallback; it returns the number of rows changed, 0 if the book
	 * has no row yet.
	 */
	public int updateBookSyncTime(String szBookUUID, long lUpdateTime) {
		int iCount = 0;
		if (mDb != null) {
			ContentValues values = new ContentValues();
			values.put(DATABASE_BOOK_COLUMN_LASTUPDATE, lUpdateTime);

			String account = NotePreferences.getStringPref(mContext,
					"current_account", null);
			String szQuery = DATABASE_BOOK_COLUMN_ACCOUNT + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(account))
					+ " AND " + DATABASE_BOOK_COLUMN_BOOK + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(szBookUUID));

			iCount = mDb.update(DATABASE_BOOK_TABLE_NAME, values, szQuery, null);
		}
		return iCount;
	}

	/**
	 * Sets the book's update_page flag and then clears need_update on all of its pages; the
	 * returned count stays 0.
	 */
	public int updateBookUpdate(String szBookUUID, boolean isNeedUpdate) {
		int iCount = 0;
		if (mDb != null) {
			updateBookUpdateWithoutPageUpdate(szBookUUID, isNeedUpdate);
			updateAllPageUpdated(szBookUUID, false);
		}
		return iCount;
	}

	/**
	 * Writes update_page as "1" or "" for the (account, book) row only; the page rows are left
	 * untouched, and the result is always 0.
	 */
	public int updateBookUpdateWithoutPageUpdate(String szBookUUID,
			boolean isNeedUpdate) {
		int iCount = 0;
		if (mDb != null) {
			ContentValues values = new ContentValues();
			values.put(DATABASE_BOOK_COLUMN_UPDATE_PAGE,
					isNeedUpdate ? "1" : "");
			String account = NotePreferences.getStringPref(mContext,
					"current_account", null);
			String szQuery = DATABASE_BOOK_COLUMN_ACCOUNT + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(account))
					+ " AND " + DATABASE_BOOK_COLUMN_BOOK + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(szBookUUID));

			mDb.update(DATABASE_BOOK_TABLE_NAME, values, szQuery, null);
		}
		return iCount;
	}

	/**
	 * The match uses account and page_id but not book_id, so the update also moves a page to
	 * szBookUUID if it was stored under another book; need_update is reset to 0 on either path.
	 */
	public int updatePageDatabase(String szBookUUID, String szPageUUID,
			String driveId, int pageNumber) {
		int iCount = 0;
		if (mDb != null) {
			ContentValues values = createPageContentValues(szBookUUID,
					szPageUUID, driveId, pageNumber);
			String account = NotePreferences.getStringPref(mContext,
					"current_account", null);
			String szQuery = DATABASE_PAGE_COLUMN_ACCOUNT + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(account))
					+ " AND " + DATABASE_PAGE_COLUMN_PAGEID + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(szPageUUID));
			iCount = mDb.update(DATABASE_PAGE_TABLE_NAME, values, szQuery, null);
			if (iCount == 0) {
				insertPageDatabase(szBookUUID, szPageUUID, driveId, pageNumber);
			}
			iCount = 1;
		}
		return iCount;
	}

	/**
	 * Sets need_update on one page of the current account and returns the number of rows changed.
	 */
	public int updatePageUpdated(String szPageUUID, boolean isNeedUpdate) {
		int iCount = 0;
		if (mDb != null) {
			ContentValues values = new ContentValues();
			String account = NotePreferences.getStringPref(mContext,
					"current_account", null);
			String szQuery = DATABASE_PAGE_COLUMN_ACCOUNT + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(account))
					+ " AND " + DATABASE_PAGE_COLUMN_PAGEID + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(szPageUUID));

			values.put(DATABASE_PAGE_COLUMN_NEED_UPDATE, isNeedUpdate ? 1 : 0);
			iCount = mDb.update(DATABASE_PAGE_TABLE_NAME, values, szQuery, null);
		}
		return iCount;
	}

	/**
	 * Sets need_update on every page of the book for the current account; it is used by
	 * updateBookUpdate to clear them all.
	 */
	public int updateAllPageUpdated(String szBookUUID, boolean isNeedUpdate) {
		int iCount = 0;
		if (mDb != null) {
			ContentValues values = new ContentValues();
			String account = NotePreferences.getStringPref(mContext,
					"current_account", null);
			String szQuery = DATABASE_PAGE_COLUMN_ACCOUNT + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(account))
					+ " AND " + DATABASE_PAGE_COLUMN_BOOKID + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(szBookUUID));

			values.put(DATABASE_PAGE_COLUMN_NEED_UPDATE, isNeedUpdate ? 1 : 0);
			iCount = mDb.update(DATABASE_PAGE_TABLE_NAME, values, szQuery, null);
		}
		return iCount;
	}

	/**
	 * Reads update_page from the first matching row: null or "" mean false and any other text
	 * means true. A missing row or a closed database also gives false.
	 */
	public boolean isBookNeedUpdate(String szBookUUID) {
		boolean isNeedUpdate = false;
		if (mDb != null) {
			String account = NotePreferences.getStringPref(mContext,
					"current_account", null);
			String szQuery = DATABASE_BOOK_COLUMN_ACCOUNT + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(account))
					+ " AND " + DATABASE_BOOK_COLUMN_BOOK + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(szBookUUID));
			Cursor cursor = mDb.query(DATABASE_BOOK_TABLE_NAME,
					BOOK_PROJECTION, szQuery, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String needUpdate = cursor
						.getString(NoteDataSQLite.INDEX_COLUMN_UPDATE_PAGE);
				cursor.close();
				return needUpdate == null || needUpdate.equals("") ? false
						: true;
			}
			if (cursor != null)
				cursor.close();
		}
		return isNeedUpdate;
	}

	/**
	 * Maps drive id to page UUID for the book's pages; with updatePagesOnly set, only rows with
	 * need_update = 1 are included. Pages that share a drive id keep only the last row read.
	 */
	public HashMap<String, String> getBookUpdatePages(String szBookUUID,
			boolean updatePagesOnly) {
		if (mDb != null) {
			String account = NotePreferences.getStringPref(mContext,
					"current_account", null);
			String szQuery = "";
			if (updatePagesOnly) {
				szQuery = DATABASE_PAGE_COLUMN_ACCOUNT + " = "
						+ DatabaseUtils.sqlEscapeString(String.valueOf(account))
						+ " AND " + DATABASE_PAGE_COLUMN_BOOKID + " = "
						+ DatabaseUtils.sqlEscapeString(String.valueOf(szBookUUID))
						+ " AND "
						+ DATABASE_PAGE_COLUMN_NEED_UPDATE + " = 1";
			} else {
				szQuery = DATABASE_PAGE_COLUMN_ACCOUNT + " = "
						+ DatabaseUtils.sqlEscapeString(String.valueOf(account))
						+ " AND " + DATABASE_PAGE_COLUMN_BOOKID + " = "
						+ DatabaseUtils.sqlEscapeString(String.valueOf(szBookUUID));
			}
			Cursor cursor = mDb.query(DATABASE_PAGE_TABLE_NAME, PAGE_PROJECTION,
					szQuery, null, null, null, null);
			// When nothing matches, the method returns null rather than an empty map.
			if (cursor != null && cursor.moveToFirst()) {
				HashMap<String, String> pageMap = new HashMap<String, String>();
				do {
					String pageId = cursor
							.getString(NoteDataSQLite.INDEX_COLUMN_PAGEID);
					String driveId = cursor
							.getString(NoteDataSQLite.INDEX_COLUMN_PAGE_DRIVEID);
					pageMap.put(driveId, pageId);
				} while (cursor.moveToNext());
				cursor.close();
				return pageMap;
			}
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
	
	/**
	 * Returns an open cursor over BOOK_PROJECTION, or null if the database is not open; the caller
	 * must close it.
	 */
	public Cursor getBookData(String szBookUUID) {
		Cursor cursor = null;
		if (mDb != null) {
			String account = NotePreferences.getStringPref(mContext,
					"current_account", null);
			String szQuery = DATABASE_BOOK_COLUMN_ACCOUNT + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(account))
					+ " AND " + DATABASE_BOOK_COLUMN_BOOK + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(szBookUUID));
			cursor = mDb.query(DATABASE_BOOK_TABLE_NAME, BOOK_PROJECTION,
					szQuery, null, null, null, null);
		}
		return cursor;
	}

	/**
	 * Cursor over every page row of the book for the current account; the caller must close it.
	 */
	public Cursor getPageData(String szBookID) {
		Cursor cursor = null;
		if (mDb != null) {
			String account = NotePreferences.getStringPref(mContext,
					"current_account", null);
			String szQuery = DATABASE_PAGE_COLUMN_ACCOUNT + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(account))
					+ " AND " + DATABASE_PAGE_COLUMN_BOOKID + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(szBookID));

			cursor = mDb.query(DATABASE_PAGE_TABLE_NAME, PAGE_PROJECTION,
					szQuery, null, null, null, null);
		}
		return cursor;
	}

	/**
	 * Cursor over all of the current account's books; the caller must close it.
	 */
	public Cursor getAllBookData() {
		Cursor cursor = null;
		if (mDb != null) {
			String account = NotePreferences.getStringPref(mContext,
					"current_account", null);
			String szQuery = DATABASE_BOOK_COLUMN_ACCOUNT + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(account));
			cursor = mDb.query(DATABASE_BOOK_TABLE_NAME, BOOK_PROJECTION,
					szQuery, null, null, null, null);
		}
		return cursor;
	}

	/**
	 * Collects the book column of every allbook row for the current account, without reading
	 * update_page; it returns an empty list, never null, when there are none or the database is
	 * closed.
	 */
	public ArrayList<String> getAllUpdateBooks() {
		ArrayList<String> allBookIds = new ArrayList<String>();
		if (mDb != null) {
			String account = NotePreferences.getStringPref(mContext,
					"current_account", null);
			String szQuery = DATABASE_PAGE_COLUMN_ACCOUNT + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(account));
			// The filter uses the page account constant, which is the same column name "account"
			// as in the book table.
			Cursor cursor = mDb.query(DATABASE_BOOK_TABLE_NAME,
					BOOK_PROJECTION, szQuery, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String bookId = cursor.getString(NoteDataSQLite.INDEX_COLUMN_BOOK);
					allBookIds.add(bookId);
				} while (cursor.moveToNext());
			}
			if (cursor != null)
				cursor.close();
		}
		return allBookIds;
	}

	/**
	 * Returns the parent id of the first matching book row, or null if there is none.
	 */
	public String getBookParentId(String bookUUID) {
		String driveId = null;
		if (mDb != null) {
			String account = NotePreferences.getStringPref(mContext,
					"current_account", null);
			String szQuery = DATABASE_BOOK_COLUMN_ACCOUNT + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(account))
					+ " AND " + DATABASE_BOOK_COLUMN_BOOK + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(bookUUID));
			Cursor cursor = mDb.query(DATABASE_BOOK_TABLE_NAME,
					BOOK_PROJECTION, szQuery, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				driveId = cursor.getString(NoteDataSQLite.INDEX_COLUMN_PARENTID);
			}
			if (cursor != null)
				cursor.close();
		}
		return driveId;
	}

	/**
	 * Returns the book's drive id column, not its _ID; null if the book has no row.
	 */
	public String getBookId(String bookUUID) {
		String id = null;
		if (mDb != null) {
			String account = NotePreferences.getStringPref(mContext,
					"current_account", null);
			String szQuery = DATABASE_BOOK_COLUMN_ACCOUNT + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(account))
					+ " AND " + DATABASE_BOOK_COLUMN_BOOK + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(bookUUID));
			Cursor cursor = mDb.query(DATABASE_BOOK_TABLE_NAME,
					BOOK_PROJECTION, szQuery, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				id = cursor.getString(NoteDataSQLite.INDEX_COLUMN_DRIVEID);
			}
			if (cursor != null)
				cursor.close();
		}
		return id;
	}

	/**
	 * Reverse lookup of getBookUpdatePages: for the given drive ids it returns page UUID to drive
	 * id for the current account.
	 */
	public HashMap<String, String> getPageUuids(ArrayList<String> driveIds) {
		String szQuery = null;
		// With an empty list the selection stays null, so the query below has no WHERE and returns
		// page rows of every account.
		if (driveIds.size() > 0) {
			String account = NotePreferences.getStringPref(mContext,
					"current_account", null);
			szQuery = DATABASE_PAGE_COLUMN_ACCOUNT + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(account))
					+ " AND (";
			// Joins all but the last id with OR and appends the last one separately, so no OR is
			// left dangling; for example, ids a,b,c give account = '<acct>' AND (drive_id = 'a' OR
			// drive_id = 'b' OR drive_id = 'c'). A single id skips the loop.
			for (int i = 0; i < driveIds.size() - 1; i++) {
				szQuery += DATABASE_PAGE_COLUMN_DRIVEID + " = "
						+ DatabaseUtils.sqlEscapeString(String.valueOf(driveIds.get(i)))
						+ " OR ";
			}
			szQuery += DATABASE_PAGE_COLUMN_DRIVEID + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(driveIds
							.get(driveIds.size() - 1)));
			szQuery += ")";
		}
		if (mDb != null) {
			Cursor cursor = mDb.query(DATABASE_PAGE_TABLE_NAME, PAGE_PROJECTION,
					szQuery, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// Keyed by page UUID with the drive id as value, the reverse of
				// getBookUpdatePages. Returns null rather than an empty map when nothing matches.
				HashMap<String, String> mapInfo = new HashMap<String, String>();
				do {
					String pageUUID = cursor.getString(NoteDataSQLite.INDEX_COLUMN_PAGEID);
					String pageDriveId = cursor.getString(NoteDataSQLite.INDEX_COLUMN_PAGE_DRIVEID);
					mapInfo.put(pageUUID, pageDriveId);
				} while (cursor.moveToNext());
				cursor.close();
				return mapInfo;
			}
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Checks sqlite_master for the allbook table; it uses mDb, so it only works after open() has
	 * set it.
	 */
	private boolean isBookTableExist() {
		String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name="
				+ "'" + DATABASE_BOOK_TABLE_NAME + "'";
		Cursor cursor = mDb.rawQuery(sql, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return true;
		}
		if (cursor != null)
			cursor.close();
		return false;
	}

	/**
	 * Same check for allPage.
	 */
	private boolean isPageTableExist() {
		String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name="
				+ "'" + DATABASE_PAGE_TABLE_NAME + "'";
		Cursor cursor = mDb.rawQuery(sql, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return true;
		}
		if (cursor != null)
			cursor.close();
		return false;
	}

	/**
	 * Shared by onCreate, for new databases, and open(), for databases that lack the table;
	 * auto_sync defaults to 0, and update_page is TEXT so it can hold "1" or "".
	 */
	private void createBookTable(SQLiteDatabase db) {
		String DATABASE_CREATE_BOOK_TABLE = "create table "
				+ DATABASE_BOOK_TABLE_NAME + "(" + DATABASE_COLUMN_ID
				+ " INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL,"
				+ DATABASE_BOOK_COLUMN_ACCOUNT + " VARCHAR,"
				+ DATABASE_BOOK_COLUMN_BOOK + " VARCHAR,"
				+ DATABASE_BOOK_COLUMN_DRIVEID + " VARCHAR,"
				+ DATABASE_BOOK_COLUMN_PARENTID + " VARCHAR,"
				+ DATABASE_BOOK_COLUMN_AUTOSYNC
				+ " INTEGER NOT NULL DEFAULT 0,"
				+ DATABASE_BOOK_COLUMN_FREQUENCY + " LONG,"
				+ DATABASE_BOOK_COLUMN_LASTUPDATE + " LONG, "
				+ DATABASE_BOOK_COLUMN_UPDATE_PAGE + " TEXT)";
		db.execSQL(DATABASE_CREATE_BOOK_TABLE);
	}

	/**
	 * need_update and page_number default to 0, so rows inserted without them still pass the NOT
	 * NULL rules.
	 */
	private void createPageTable(SQLiteDatabase db) {
		String DATABASE_CREATE_BOOK_TABLE = "create table "
				+ DATABASE_PAGE_TABLE_NAME + "(" + DATABASE_COLUMN_ID
				+ " INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL,"
				+ DATABASE_PAGE_COLUMN_ACCOUNT + " VARCHAR,"
				+ DATABASE_PAGE_COLUMN_BOOKID + " VARCHAR,"
				+ DATABASE_PAGE_COLUMN_PAGEID + " VARCHAR,"
				+ DATABASE_PAGE_COLUMN_DRIVEID + " VARCHAR,"
				+ DATABASE_PAGE_COLUMN_NEED_UPDATE
				+ " INTEGER NOT NULL DEFAULT 0,"
				+ DATABASE_PAGE_COLUMN_PAGE_NUMBER
				+ " INTEGER NOT NULL DEFAULT 0)";
		db.execSQL(DATABASE_CREATE_BOOK_TABLE);
	}

	/**
	 * getWritableDatabase creates the file and runs onCreate when needed; the existence checks
	 * then add the book and page tables to an older database that has only alltext. The order
	 * matters because both checks query through mDb.
	 */
	public void open() {
		mDb = this.getWritableDatabase();
		if (!isBookTableExist()) {
			createBookTable(mDb);
		}
		if (!isPageTableExist()) {
			createPageTable(mDb);
		}
	}

	/**
	 * Closes the handle but leaves mDb set, so later instance calls still pass the null checks.
	 */
	public void close() {
		if (mDb != null)
			mDb.close();
	}

	/**
	 * Runs once when the database file is first created; it builds alltext and then the book and
	 * page tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String DATABASE_CREATE_TABLE = "create table "
				+ DATABASE_TABLE_NAME
				+ "("
				+ DATABASE_COLUMN_ID
				+ " INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL,"
				+ DATABASE_COLUMN_TYPE
				+ " INT,"
				+ DATABASE_COLUMN_BOOK
				+ " VARCHAR,"
				+ DATABASE_COLUMN_PAGE
				+ " VARCHAR,"
				+ DATABASE_COLUMN_LONGID
				+ " VARCHAR,"
				+ DATABASE_COLUMN_CONTEXT
				+ " VARCHAR)";
		db.execSQL(DATABASE_CREATE_TABLE);
		createBookTable(db);
		createPageTable(db);
	}

	/**
	 * Does nothing; the missing book and page tables are added in open() instead.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
