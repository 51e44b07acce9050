/*
 * Reads and writes a notebook's metadata, which lives in a main JSON file in the book's folder,
 * and mirrors section rows (type 2) and audio-record rows (type 3) into NoteDataSQLite. Loading
 * turns the JSON into NoteBookJsonData by walking the section array, where each entry's single key
 * is a section name and its value is a page count, and cutting the flat page array into
 * consecutive runs, one per section. Saving reverses this through setNoteBookToJson. Bookmarks are
 * parsed from a separate JSON file into BookmarkData lists. Page helpers add a page holding one
 * full-size image, or copy a page's files and thumbnails to a new page UUID, and hand the writes
 * to background saver threads.
 */
package com.galdador.android.acernote.data;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;
import android.widget.Toast;

import com.galdador.android.acernote.NoteLog;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.database.NoteDataSQLite;
import com.galdador.android.acernote.mediaservice.AudioRecordJsonData;
import com.galdador.android.acernote.ui.PageThumbConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteBookUtils {

	/**
	 * Returns null when no folder path resolves for the UUID; otherwise returns whatever
	 * readMainJsonToJSONObject yields for that folder.
	 */
	public static JSONObject loadBookJsonData(String bookUUID) {
		String folderPath = NoteUtil.getBookFolderPath(bookUUID);
		return (folderPath != null) ? NoteUtil
				.readMainJsonToJSONObject(folderPath) : null;
	}

	/**
	 * Replaces the book's type-3 rows rather than merging with them: every existing row for this
	 * book is deleted, then one row per record is inserted with an empty page field, the record
	 * file name and the audio name. An empty list leaves the book with no type-3 rows.
	 */
	public static void saveRecordDataBase(Context context, String bookUUID,
			List<AudioRecordData> audioRecords) {
		// double quotes inside the uuid are escaped so they cannot end the quoted value
		String where = "type=3 AND book=\"" + bookUUID.replace("\"", "\"\"")
				+ "\"";
		// The delete has to run before the insert, or re-saving the same records would leave
		// duplicate rows.
		NoteDataSQLite.deleteDatabase(context, where);

		ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();
		ContentValues cv = null;
		for (AudioRecordData data : audioRecords) {
			cv = NoteDataSQLite.createContentValues(
					3, bookUUID, "",
					data.getRecordFileName(), data.getAudioName());
			cvList.add(cv);
		}

		// cvList is never null here; the size check only skips the insert call when audioRecords
		// was empty.
		if (cvList != null && cvList.size() != 0) {
			NoteDataSQLite.insertDatabase(context, cvList);
		}
	}

	/**
	 * The database is rewritten before the file: the book's type-2 rows are cleared, one row per
	 * section is inserted, and then the whole notebook is written to the main JSON file. The
	 * boolean returned by saveNoteJsonFile is dropped, so callers are not told whether the file
	 * write succeeded.
	 */
	public static void saveNoteBookJsonData(Context context, String bookUUID,
			NoteBookJsonData noteBookJsonData) {

		// double quotes inside the uuid are escaped so they cannot end the quoted value
		String where = "type=2 AND book=\"" + bookUUID.replace("\"", "\"\"")
				+ "\"";

		NoteDataSQLite.deleteDatabase(context, where);

		List<NoteSectionData> sectionList = noteBookJsonData
				.getSectionDataList();

		if (sectionList != null && sectionList.size() != 0) {
			ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();
			ContentValues cv = null;
			for (NoteSectionData noteSessionData : sectionList) {
				// Each section row stores the UUID of the section's first page; a section with
				// pageSum 0 stores an empty string, so getPageUuid(0) is never called on an empty
				// section.
				cv = NoteDataSQLite.createContentValues(
						2,
						bookUUID,
						(noteSessionData.getPageSum() == 0) ? ""
								: noteSessionData.getPageUuid(0), "",
						noteSessionData.getName());
				cvList.add(cv);
			}

			if (cvList != null && cvList.size() != 0) {
				NoteDataSQLite.insertDatabase(context, cvList);
			}
		}

		// When the folder path is null the file write is skipped, but the database rows have
		// already been updated.
		String folderPath = NoteUtil.getBookFolderPath(bookUUID);
		if (folderPath != null)
			saveNoteJsonFile(folderPath, noteBookJsonData);
	}

	/**
	 * Builds the path as the notebooks folder plus the UUID plus "/". Returns null when the
	 * notebooks folder is null, and an empty array when the JSON is missing or has no section
	 * data.
	 */
	public static SparseArray<String> loadNoteSectionToSparseArray(
			String bookUUID) {
		String path = NoteUtil.getNoteBooksFolder();
		SparseArray<String> sectionSArray = null;
		if (path != null) {
			JSONObject jsonData = NoteUtil.readMainJsonToJSONObject(path
					+ bookUUID + "/");
			sectionSArray = getNoteSectionToSparseArray(jsonData);
		}
		return sectionSArray;
	}

	/**
	 * Maps each section's starting page index to its name, using running sums of page counts as
	 * keys. For {"A":3},{"B":0},{"C":2} the keys are 0→A, 3→B and then 3→C. SparseArray.append
	 * with a key that is not larger than the last one falls back to put, so C overwrites B at key
	 * 3.
	 */
	public static SparseArray<String> getNoteSectionToSparseArray(
			JSONObject jsonData) {
		JSONArray jArraySession;
		SparseArray<String> sectionSArray = new SparseArray<String>();
		if (jsonData != null && jsonData.has("Book_Section_Data")) {
			try {
				jArraySession = (JSONArray) jsonData.get("Book_Section_Data");
				int length = jArraySession.length();
				String section;
				int pageNum;
				int num = 0;
				for (int i = 0; i < length; i++) {
					JSONObject jObj = jArraySession.getJSONObject(i);
					// Each section object is read as having exactly one key; only the first key
					// its iterator yields is used.
					section = ((String) jObj.keys().next()).toString();
					pageNum = jObj.getInt(section);
					sectionSArray.append(num, section);
					num += pageNum;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return sectionSArray;
	}

	/**
	 * Returns 0 when the notebooks folder is unavailable, the JSON can't be read, or Book_Height
	 * is missing or not an int.
	 */
	public static int loadNotePageHeight(String bookUUID) {
		String path = NoteUtil.getNoteBooksFolder();
		int notePageHeight = 0;
		if (path != null) {
			JSONObject jsonData = NoteUtil.readMainJsonToJSONObject(path
					+ bookUUID + "/");
			notePageHeight = getNotePageHeight(jsonData);
		}
		return notePageHeight;
	}

	public static int getNotePageHeight(JSONObject jsonData) {
		if (jsonData != null && jsonData.has("Book_Height")) {
			try {
				return jsonData.getInt("Book_Height");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Returns null when there is no Book_Page_Data. If an entry fails to parse, the array is still
	 * returned, with null in that slot and in every later slot.
	 */
	public static String[] getNotePageUUID(JSONObject jsonData) {
		String[] pageNames = null;
		if (jsonData != null && jsonData.has("Book_Page_Data")) {
			JSONArray jArrayPage;
			try {
				jArrayPage = jsonData.getJSONArray("Book_Page_Data");
				int pageNum = jArrayPage.length();
				pageNames = new String[pageNum];
				for (int i = 0; i < pageNum; i++) {
					pageNames[i] = jArrayPage.getJSONObject(i).getString(
							"Page_Uuid");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return pageNames;
	}

	/**
	 * filePath is passed unchanged as the folder that holds the main JSON file.
	 */
	public static String[] loadNotePageUUID(String filePath) {
		JSONObject jsonData = NoteUtil.readMainJsonToJSONObject(filePath);
		return getNotePageUUID(jsonData);

	}

	/**
	 * Returns null when the audio-record file is unreadable, lacks Audio_Record, holds an empty
	 * array, or fails to parse. Entries whose path is null are skipped, so a non-empty array can
	 * still produce a result with no records.
	 */
	public static AudioRecordJsonData loadAudioRecordJsonDataByBookUuid(
			String uuid) {
		String filePath = NoteUtil.getBookFolderPath(uuid);

		JSONObject jsonstr = NoteUtil.readFileToJSONObject(filePath
				+ DataConstants.FILE_AUDIO_RECORD);
		if (jsonstr != null && jsonstr.has("Audio_Record")) {
			try {
				JSONArray jsonArrayAudioRecordData = jsonstr
						.getJSONArray("Audio_Record");
				int audioRecordDataLength = jsonArrayAudioRecordData.length();

				JSONObject jsonData;
				String path;
				String name;
				AudioRecordData audioRecordData;

				if (audioRecordDataLength > 0) {
					AudioRecordJsonData data = new AudioRecordJsonData(uuid);
					for (int i = 0; i < audioRecordDataLength; i++) {
						jsonData = jsonArrayAudioRecordData.getJSONObject(i);
						// isNull is true both for a missing key and for an explicit JSON null, so
						// either case skips the entry.
						if (jsonData.isNull("Audio_Record_Path"))
							continue;
						path = jsonData.getString("Audio_Record_Path");
						name = jsonData.getString("Audio_Record_Name");
						audioRecordData = new AudioRecordData(path, name);
						data.addRecordFile(audioRecordData);
					}
					return data;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static NoteBookJsonData loadNoteBookJsonDataByBookUuid(String uuid) {
		String folderPath = NoteUtil.getBookFolderPath(uuid);
		return loadNoteBookJsonDataByPath(folderPath);
	}

	/**
	 * Book_Name, Book_Background, Book_Height, Book_Width and Book_Total_Page are required; if any
	 * is missing or mistyped, a JSONException makes the method return null. Create date, last
	 * viewed page and cover are optional, and the cover source is read only when Book_Cover
	 * exists. Sections and pages load only when both arrays are present; otherwise the book is
	 * returned with no sections.
	 */
	public static NoteBookJsonData loadNoteBookJsonDataByPath(String folderPath) {
		JSONObject jsonData = NoteUtil.readMainJsonToJSONObject(folderPath);
		if (jsonData != null) {
			try {
				JSONArray jArrayPage, jArraySection;
				NoteBookJsonData data = new NoteBookJsonData(folderPath);
				data.setNoteBookName(jsonData.getString("Book_Name"));
				data.setBookBackground(jsonData.getInt("Book_Background"));
				data.setBookHeight(jsonData.getInt("Book_Height"));
				data.setBookWidth(jsonData.getInt("Book_Width"));
				data.setTotalPage(jsonData.getInt("Book_Total_Page"));
				if (jsonData.has("Book_Create_Date")) {
					data.setBookCreateDate(jsonData
							.getString("Book_Create_Date"));
				}

				if (jsonData.has("Book_Last_View_Page")) {
					data.setLastViewPageUUID(jsonData
							.getString("Book_Last_View_Page"));
				}
				if (jsonData.has("Book_Cover")) {
					data.setBookCover(jsonData.getInt("Book_Cover"));
					if (jsonData.has("Book_Cover_Src")) {
						data.setBookCoverSrc(jsonData
								.getString("Book_Cover_Src"));
					}
				}

				if (!jsonData.has("Book_Page_Data")) {
					return data;
				}
				jArrayPage = jsonData.getJSONArray("Book_Page_Data");

				if (!jsonData.has("Book_Section_Data")) {
					return data;
				}
				jArraySection = jsonData.getJSONArray("Book_Section_Data");

				loadSectionData(data, jArraySection, jArrayPage);
				return data;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Page ownership comes from the order of the entries, with currentPageNum as a running offset.
	 * For {"A":2},{"B":3}, A takes pages 0–1 and B takes pages 2–4. If the counts add up to more
	 * than the page array holds, a JSONException propagates and the loader returns null.
	 */
	private static void loadSectionData(NoteBookJsonData noteBookJsonData,
			JSONArray jArraySection, JSONArray jArrayPage) throws JSONException {
		int sectionNum = jArraySection.length();
		JSONObject jSection;
		int sectionPageNum;
		String sectionName;
		NoteSectionData section;
		int currentPageNum = 0;

		for (int i = 0; i < sectionNum; i++) {
			jSection = jArraySection.getJSONObject(i);
			sectionName = (String) jSection.keys().next();
			sectionPageNum = jSection.getInt(sectionName);
			section = new NoteSectionData(sectionName, sectionPageNum);

			loadNotePage(section, currentPageNum, sectionPageNum, jArrayPage);
			noteBookJsonData.addSection(section);
			currentPageNum += sectionPageNum;
		}
	}

	/**
	 * Adds the page UUIDs at indices currentPageNum up to, but not including, currentPageNum +
	 * pageNum.
	 */
	private static void loadNotePage(NoteSectionData section,
			int currentPageNum, int pageNum, JSONArray jArrayPage)
			throws JSONException {
		int secPagelength = currentPageNum + pageNum;
		for (int i = currentPageNum; i < secPagelength; i++) {
			section.addPage(jArrayPage.getJSONObject(i).getString("Page_Uuid"));
		}
	}

	/**
	 * Overwrites FILE_MAIN inside path with UTF-8 JSON. Returns true only after both the write and
	 * the close succeeded. Any exception, including one thrown while building the JSON, is caught
	 * and gives false.
	 */
	public static boolean saveNoteJsonFile(String path,
			NoteBookJsonData noteBookJsonData) {
		File folder;
		folder = new File(path, DataConstants.FILE_MAIN);
		boolean saveComplete = false;
		BufferedWriter out;
		try {
			out = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(folder), "UTF8"));
			out.write(setNoteBookToJson(noteBookJsonData).toString());
			out.close();
			saveComplete = true;
			NoteLog.info("writeJsonToSD");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return saveComplete;
	}

	private static JSONArray getNotePageDataToJson(List<String> pageDatas)
			throws JSONException {
		JSONArray jsonArrayNotePageData = new JSONArray();
		JSONObject jsonData;
		for (String uuid : pageDatas) {
			jsonData = new JSONObject();
			jsonData.put("Page_Uuid", uuid);
			jsonArrayNotePageData.put(jsonData);
		}
		return jsonArrayNotePageData;
	}

	private static JSONArray getNoteSectionDataToJson(
			List<NoteSectionData> sectionDatas) throws JSONException {
		JSONArray jsonArrayNoteSectionData = new JSONArray();
		JSONObject jsonData;
		for (NoteSectionData section : sectionDatas) {
			jsonData = new JSONObject();
			// The section name is the key and the page count is the value, one object per section.
			// This is the single-key format that loadSectionData and getNoteSectionToSparseArray
			// read back.
			jsonData.put(section.getName(), section.getPageSum());
			jsonArrayNoteSectionData.put(jsonData);
		}
		return jsonArrayNoteSectionData;
	}

	/**
	 * The reader cuts the page list by the section counts in order, so the section counts must not
	 * add up to more than the number of page UUIDs. If a getter returns null, JSONObject.put
	 * removes that key, and the loader's has() checks then treat the optional fields as absent.
	 */
	private static JSONObject setNoteBookToJson(NoteBookJsonData data)
			throws JSONException {
		JSONObject jsonObjectNoteBook = new JSONObject();
		jsonObjectNoteBook.put("Book_Name", data.getNoteBookName());
		jsonObjectNoteBook.put("Book_Total_Page", data.getTotalPage());
		jsonObjectNoteBook.put("Book_Background", data.getBookBackground());
		jsonObjectNoteBook.put("Book_Cover", data.getBookCover());
		jsonObjectNoteBook.put("Book_Cover_Src", data.getBookCoverSrc());
		jsonObjectNoteBook.put("Book_Height", data.getBookHeight());
		jsonObjectNoteBook.put("Book_Width", data.getBookWidth());
		jsonObjectNoteBook.put("Book_Last_View_Page", data.getLastViewPageUUID());
		jsonObjectNoteBook.put("Book_Create_Date", data.getBookCreateDate());

		jsonObjectNoteBook.put("Book_Section_Data",
				getNoteSectionDataToJson(data.getSectionDataList()));
		jsonObjectNoteBook.put("Book_Page_Data",
				getNotePageDataToJson(data.getPageUuidList()));

		return jsonObjectNoteBook;
	}

	/**
	 * Always returns a list, never null; it is empty when the file can't be read or has no
	 * Bookmark array. Entries with a null Bookmark_LongId are skipped. A JSONException stops
	 * parsing but keeps the bookmarks already added.
	 */
	public static List<BookmarkData> getBookmarkDataFromJsonData(
			String bookmarkFile) {
		List<BookmarkData> bookmarks = new ArrayList<BookmarkData>();
		JSONObject jsonBookmark = NoteUtil.readFileToJSONObject(bookmarkFile);
		if (jsonBookmark != null) {
			try {
				if (jsonBookmark != null && jsonBookmark.has("Bookmark")) {
					JSONArray jsonArrayBookmarkData = jsonBookmark
							.getJSONArray("Bookmark");
					int bookmarkDataLength = jsonArrayBookmarkData.length();

					JSONObject jsonData;
					if (bookmarkDataLength > 0) {
						for (int i = 0; i < bookmarkDataLength; i++) {
							jsonData = jsonArrayBookmarkData.getJSONObject(i);
							if (jsonData.isNull("Bookmark_LongId"))
								continue;

							BookmarkData bookmarkData = new BookmarkData();

							int bookmarkType = jsonData
									.getInt("Bookmark_Type");
							bookmarkData.setBookmarkType(bookmarkType);

							bookmarkData.setBookmarkLongID(jsonData
									.getLong("Bookmark_LongId"));
							bookmarkData.setBookmarkPageUUID(jsonData
									.getString("Bookmark_PageId"));
							bookmarkData.setBookmarkStart(jsonData
									.getInt("Bookmark_Start"));
							bookmarkData.setBookmarkEnd(jsonData
									.getInt("Bookmark_End"));

							// The first element is the thumbnail name; record bookmarks also
							// append the record name as a second element.
							List<String> dataString = new ArrayList<String>();
							dataString.add(jsonData
									.getString("Bookmark_Thumbnail_Name"));

							// record bookmark
							if (bookmarkType == BookmarkData.BOOKMARK_TYPE_RECORD) {
								bookmarkData.setBookmarkRecordTime(jsonData
										.getLong("Bookmark_Record_Time"));
								dataString.add(jsonData
										.getString("Bookmark_Record_Name"));
							}
							bookmarkData.setBookmarkDataString(dataString);
							bookmarks.add(bookmarkData);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return bookmarks;
	}

	/**
	 * Rejects URIs that aren't images with a toast. Otherwise it places the image as a single
	 * object of type 1 at the origin, sized to the estimated full page. Two threads are then
	 * started with no ordering between them: one saves the object list, and the other builds the
	 * normal, mini and micro thumbnails from the image file.
	 */
	public static void newPageWithImage(Context context, String bookFolderPath,
			String pageUuid, Uri photoUri) {
		if (!NoteUtil.hasImageMimeType(context, photoUri)) {
			Toast.makeText(context, R.string.error_data_type, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		String photoName = null;
		// A file URI is reused only when the text before FOLDER_IMAGES ends with this page's
		// folder. The text after it becomes the photo name, so an image already in this page's
		// images folder is not copied again.
		final String pageFolderPath = bookFolderPath + pageUuid + File.separatorChar;
		// check if the image already lies inside this page's folder
		if (photoUri.getScheme().equals("file")
				&& photoUri.toString()
						.split(DataConstants.FOLDER_IMAGES)[0]
						.endsWith(pageFolderPath)) {
			photoName = photoUri.toString().split(
					DataConstants.FOLDER_IMAGES)[1];
		}

		// create duplicated image if necessary;
		if (photoName == null) {
			// Any other image is copied into the page's images folder, and the returned name is
			// what the object and the thumbnail refer to.
			photoName = NoteUtil.duplicateImage(context, photoUri,
					bookFolderPath + pageUuid + File.separatorChar
							+ DataConstants.FOLDER_IMAGES);
		}

		// The same width and height are used for the object's bounds and for the thumbnail's
		// source size, so the two match.
		int reqWidth = NoteUtil.getFullPageEstimateWidth(
				context, pageFolderPath);
		int reqHeight = NoteUtil
				.getFullPageEstimateHeight(context, pageFolderPath);
		NoteObjectData objectData = new NoteObjectData(
				1, 0, 0, reqWidth, reqHeight);
		objectData.setObjectRotateDegree(0.0F);
		objectData.setObjectContent(photoName);
		List<NoteObjectData> objectDataList = new ArrayList<NoteObjectData>(1);
		objectDataList.add(objectData);

		// saver thread
		ObjectContainerDataSave dataSaverThread = new ObjectContainerDataSave(
				objectDataList, pageFolderPath);
		dataSaverThread.start();

		// thumbnail saver thread
		PageThumbnailSave pageSaverThread = new PageThumbnailSave(pageUuid,
				bookFolderPath, null, null, new PageThumbConfig(PageThumbConfig.FLAG_NORMAL_THUMB | PageThumbConfig.FLAG_MINI_THUMB | PageThumbConfig.FLAG_MICRO_THUMB));
		pageSaverThread.setSourceImage(pageFolderPath
				+ DataConstants.FOLDER_IMAGES + photoName, reqWidth, reqHeight);
		pageSaverThread.start();
	}

	/**
	 * Copies the page's files first and then its three thumbnails, each with the source UUID
	 * replaced by the destination UUID.
	 */
	public static void clonePageInNoteBook(String bookFolderPath,
			String srcPageUuid, String destPageUuid) {
		clonePageData(bookFolderPath, srcPageUuid, destPageUuid);
		cloneBookThumbnail(bookFolderPath, srcPageUuid, destPageUuid);
	}

	/**
	 * Copies every entry in the source page folder except names that contain
	 * FOLDER_THUMBNAIL_BOOKMARK_NAME. An entry named "<src>.dat" becomes "<dest>.dat". The first
	 * IOException stops the remaining copies.
	 */
	private static void clonePageData(String bookFolderPath,
			String srcPageUuid, String destPageUuid) {
		File srcLocation = new File(bookFolderPath + srcPageUuid + "/");
		File destLocation = new File(bookFolderPath + destPageUuid + "/");

		// copy all non-thumbnail-bookmark files to new location
		try {
			String[] srcList = srcLocation.list();
			for (String srcFilePath : srcList) {
				if (srcFilePath
						.contains(DataConstants.FOLDER_THUMBNAIL_BOOKMARK_NAME)) {
					continue;
				}

				File srcFile = new File(srcLocation, srcFilePath);
				File destFile = new File(destLocation, srcFilePath.replace(
						srcPageUuid, destPageUuid));
				NoteUtil.copyFolderTo(srcFile, destFile);
			}
		} catch (IOException e) {
			NoteLog.error("## copy to new page folder fail............");
			e.printStackTrace();
		}
	}

	/**
	 * Normal thumbnails are .jpg files and mini and micro thumbnails are .png files, each in its
	 * own folder under the book. Each copy has its own try block, so one failed copy does not stop
	 * the others.
	 */
	private static void cloneBookThumbnail(String bookFolderPath,
			String srcPageUuid, String destPageUuid) {
		
		//normal
		String path = bookFolderPath + DataConstants.FOLDER_THUMBNAIL_PAGE_NORMAL + "/";
		File srcLocation = new File(path + srcPageUuid + ".jpg");
		File destLocation = new File(path + destPageUuid + ".jpg");
		try {
			NoteUtil.copyFolderTo(srcLocation, destLocation);
		} catch (IOException e) {
			NoteLog.error("## copy normal thumbnail fail............");
			e.printStackTrace();
		}
		
		//mini
		path = bookFolderPath + DataConstants.FOLDER_THUMBNAIL_PAGE_MINI + "/";
		File srcMiniLocation = new File(path + srcPageUuid + ".png");
		File destMiniLocation = new File(path + destPageUuid + ".png");
		try {
			NoteUtil.copyFolderTo(srcMiniLocation, destMiniLocation);
		} catch (IOException e) {
			NoteLog.error("## copy normal thumbnail fail............");
			e.printStackTrace();
		}
		
		//micro
		path = bookFolderPath + DataConstants.FOLDER_THUMBNAIL_PAGE_MICRO + "/";
		File srcMicroLocation = new File(path + srcPageUuid + ".png");
		File destMicroLocation = new File(path + destPageUuid + ".png");
		try {
			NoteUtil.copyFolderTo(srcMicroLocation, destMicroLocation);
		} catch (IOException e) {
			NoteLog.error("## copy normal thumbnail fail............");
			e.printStackTrace();
		}
	}

	/**
	 * Copies the source page's bookmark-thumbnail folder if it exists. It then appends a
	 * retargeted entry for each bookmark on the source page and saves the combined list on a
	 * background thread. For example, two bookmarks on the source page plus one elsewhere gives a
	 * saved list of five.
	 */
	private static void cloneBookmarks(String bookFolderPath,
			String srcPageUuid, String destPageUuid) {
		// copy bookmark thumbnail
		File srcLocation = new File(NoteUtil.getBookmarksThumbnailsFolderPath(
				bookFolderPath, srcPageUuid));
		if (srcLocation.exists()) {
			File destLocation = new File(NoteUtil.getBookmarksThumbnailsFolder(
					bookFolderPath, destPageUuid));
			try {
				NoteUtil.copyFolderTo(srcLocation, destLocation);
			} catch (IOException e) {
				NoteLog.error("## copy bookmarks thumbnail fail............");
				e.printStackTrace();
			}
		}

		// copy bookmark data of the source page to the destination page
		String bookmarkFile = bookFolderPath + DataConstants.FILE_BOOKMARK;
		List<BookmarkData> srcBookmarkData = NoteBookUtils
				.getBookmarkDataFromJsonData(bookmarkFile);
		// A separate list lets new entries be added while srcBookmarkData is still being iterated
		// by index.
		List<BookmarkData> destBookmarkData = new ArrayList<BookmarkData>(
				srcBookmarkData);
		int count = srcBookmarkData.size();
		for (int i = 0; i < count; i++) {
			// Page UUIDs are compared case-insensitively.
			if (srcPageUuid.equalsIgnoreCase(srcBookmarkData.get(i)
					.getBookmarkPageUUID()) == false) {
				continue;
			}

			BookmarkData data = new BookmarkData(srcBookmarkData.get(i));
			data.setBookmarkPageUUID(destPageUuid);
			// The thumbnail name embeds the page UUID, so it is rewritten to point at the
			// destination page's thumbnail.
			String bookmarkThumbName = data.getBookmarkDataString().get(
					BookmarkData.INDEX_THUMBNAIL_NAME);
			bookmarkThumbName = bookmarkThumbName.replace(srcPageUuid,
					destPageUuid);
			data.getBookmarkDataString().set(
					BookmarkData.INDEX_THUMBNAIL_NAME, bookmarkThumbName);
			destBookmarkData.add(data);
		}
		BookmarkDataSave dataSaver = new BookmarkDataSave(destBookmarkData,
				bookFolderPath);
		dataSaver.start();
	}
}
