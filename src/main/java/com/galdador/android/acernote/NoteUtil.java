/*
 * Collects static helpers that locate, create and delete the app's note folders and read book and
 * bookmark metadata through NoteBookUtils. They also map page styles and cover codes to drawables,
 * measure screen and page sizes, and query device state. Most path getters make their folder as a
 * side effect, so asking for a path creates the directory. Book listings rely on getBookFolders,
 * which counts only folders that hold a main file. Bookmark changes read and rewrite the book's
 * whole bookmark file. Full-page size estimates are cached in static fields and filled lazily from
 * the display.
 */
package com.galdador.android.acernote;

import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Adapter;
import android.widget.FrameLayout;

import com.galdador.android.acernote.data.BookmarkData;
import com.galdador.android.acernote.data.BookmarkDataSave;
import com.galdador.android.acernote.data.DataConstants;
import com.galdador.android.acernote.data.NoteBookJsonData;
import com.galdador.android.acernote.data.NoteBookUtils;
import com.galdador.android.acernote.data.PageData;
import com.galdador.android.acernote.data.PageMetaDataLoad;
import com.galdador.android.acernote.database.NoteDataSQLite;
import com.galdador.android.acernote.ui.AcerStyleProgressBar;
import com.galdador.android.acernote.ui.PageThumbConfig;
import com.galdador.android.acernote.widget.camera.AcerStoragePref;
import com.galdador.android.nativebitmap.NativeBitmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for the note storage, book files, bookmarks, screen sizes and device state.
 * Folder getters build on the roots NoteStoredUtil.start() sets, so they are computed on each
 * call; only ROOT_DIR and ROOT_FOLDER_NAME, which start() itself reads, are fixed.
 */
public class NoteUtil {

    /**
     * The external storage root without and with the trailing separator.
     */
    public static final String ROOT_FOLDER_NAME = Environment.getExternalStorageDirectory()
            .getAbsolutePath();
    /**
     * Ends with the separator so a child name can be appended directly.
     */
    public static final String ROOT_DIR = ROOT_FOLDER_NAME + File.separatorChar;

    /**
     * Size of the page on screen, set by the page view whenever its dimension changes.
     */
    public static int PAGE_WIDTH = 0;
    public static int PAGE_HEIGHT = 0;

    /**
     * Cached full-page estimate, where 0 means not computed yet. The getters below fill it from
     * the display on first use, and setFullPageEstimateDimension overwrites it on each call.
     */
    private static int sEstimateWidth = 0;
    private static int sEstimateHeight = 0;

    /**
     * The session view shows a page at this part of the view height.
     */
    private static final float SESSION_VIEW_PAGE_HEIGHT_RATIO = 0.7f;

    /**
     * Account type isAccountExist looks up to tell whether any Google account is on the device.
     */
    private static final String ACCOUNT_TYPE_GOOGLE = "com.google";
    /**
     * Subfolder of the app's private files directory that holds files handed to other apps.
     * clearFileProvider empties it.
     */
    private static final String FILE_PROVIDER_FOLDER = "share";

    /**
     * The three paper tables are all indexed by getPaperIndex, so they must keep the same order
     * and length. Slot i of each is the same page style at a different size.
     */
    private static final int[] PAPER_NORMAL_RES_ID = {
            R.drawable.paper_style_1, R.drawable.paper_style_2, R.drawable.paper_style_3,
            R.drawable.paper_style_4, R.drawable.paper_style_5 };
    private static final int[] PAPER_MINI_RES_ID = {
            R.drawable.paper_style_1_mini, R.drawable.paper_style_2_mini,
            R.drawable.paper_style_3_mini, R.drawable.paper_style_4_mini,
            R.drawable.paper_style_5_mini };
    private static final int[] PAPER_MICRO_RES_ID = {
            R.drawable.paper_style_1_micro, R.drawable.paper_style_2_micro,
            R.drawable.paper_style_3_micro, R.drawable.paper_style_4_micro,
            R.drawable.paper_style_5_micro };
    /**
     * Indexed by loadCoverImage: slot k-1 serves the cover code that is k times COVER_DEFAULT_1.
     */
    private static final int[] COVER_DEFAULT_RES_ID = {
            R.drawable.cover_default_1, R.drawable.cover_default_2, R.drawable.cover_default_3,
            R.drawable.cover_default_4, R.drawable.cover_default_5, R.drawable.cover_default_6,
            R.drawable.cover_default_7, R.drawable.cover_default_8, R.drawable.cover_default_9,
            R.drawable.cover_default_10 };
    /**
     * Indexed by the cover code minus COVER_CUSTOM_1.
     */
    private static final int[] COVER_CUSTOM_RES_ID = {
            R.drawable.cover_custom_1, R.drawable.cover_custom_2, R.drawable.cover_custom_3,
            R.drawable.cover_custom_4 };

    /**
     * One bookmark of a book as the overview panels show it. The thumbnail path is null when the
     * bookmark has no thumbnail name; the record fields are only set for record bookmarks.
     */
    public static class BookmarkInfo {
        /**
         * Copied from getBookmarkType. It is compared with BOOKMARK_TYPE_RECORD to decide whether
         * the record fields get set.
         */
        public int type;
        public String pageUuid;
        public long dateLongId;
        /**
         * Position used to order bookmarks within one page.
         */
        public int start;
        /**
         * The page's bookmark thumbnail folder followed by the stored thumbnail name.
         */
        public String thumbnailPath;
        public String recordName;
        public long recordTime;
    }

    // ----- folders -----

    public static String getNoteRootFolder() {
        // Not created here, unlike the other folder getters. The book and cover getters below
        // create their subfolders under it.
        return NoteStoredUtil.PACKAGE_ROOT_DIR + NoteStoredUtil.FOLDER_NOTE_DATA_STORED;
    }

    public static String getNoteBooksFolder() {
        // createdFolder runs mkdirs before returning, so every call ensures the folder exists.
        return createdFolder(getNoteRootFolder() + DataConstants.FOLDER_BOOK);
    }

    public static String getBookCoverFolder() {
        return createdFolder(getNoteRootFolder() + DataConstants.FOLDER_COVER);
    }

    public static String getBookMicroCoverFolder() {
        return createdFolder(getNoteRootFolder() + DataConstants.FOLDER_MICRO_COVER);
    }

    public static String getRecordFolder() {
        // Recordings sit beside the note data folder, not inside it, so getCurrentNotesSizeInBytes
        // has to add both.
        return createdFolder(NoteStoredUtil.PACKAGE_ROOT_DIR
                + NoteStoredUtil.FOLDER_NOTE_AUDIO_STORED);
    }

    public static String getNoteSharedFolderPath() {
        return createdFolder(NoteStoredUtil.PACKAGE_ROOT_DIR + NoteStoredUtil.FOLDER_NOTE_IMG_SHARE);
    }

    public static String getBookFolderPath(String bookUuid) {
        // Only builds the path, with a trailing separator; createBookFolder makes the book folder
        // itself. A call still creates the books folder through getNoteBooksFolder.
        return getNoteBooksFolder() + bookUuid + File.separatorChar;
    }

    /**
     * Destination 1 is the external SD card; local, Google Drive and cloud backups (0, 2, 3) are
     * staged in the backup folder beside the notes.
     */
    public static String getBackupRestoreFloderPath(int destination) {
        // Destination 1, for example, gives the SD storage path, a separator and the backup folder
        // name. The whole path is created.
        return createdFolder(getBackupRestoreStoragePath(destination) + File.separatorChar
                + NoteStoredUtil.FOLDER_BACKUP_RESTORE);
    }

    public static String getBackupRestoreStoragePath(int destination) {
        // Any destination other than 1, unknown values included, falls back to the package folder.
        return destination == 1 ? AcerStoragePref.getStoragePath()
                : NoteStoredUtil.PACKAGE_FOLDER_NAME;
    }

    public static String getExternalSdState() {
        // Only checks that the configured storage path is a directory and maps that to the two
        // Environment state strings.
        return new File(AcerStoragePref.getStoragePath()).isDirectory() ? Environment.MEDIA_MOUNTED
                : Environment.MEDIA_REMOVED;
    }

    /**
     * Lives in the app's private files directory; the trailing separator lets a file name be
     * appended directly.
     */
    public static String getFileProviderFolderPath(Context context) {
        return createdFolder(context.getFilesDir().getAbsolutePath() + File.separatorChar
                + FILE_PROVIDER_FOLDER + File.separatorChar);
    }

    /**
     * A new file name in the file provider folder, for a page or book shared to other apps.
     */
    public static String getFileProviderFilePath(Context context, String extension) {
        // Named by the current time to the second, so two calls within the same second return the
        // same path.
        return getFileProviderFolderPath(context)
                + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + extension;
    }

    public static void clearFileProvider() {
        // Empties the folder but keeps it, because deleteChildren removes only what is inside.
        deleteChildren(new File(getFileProviderFolderPath(GlobalApp.getContext())));
    }

    public static void deleteAllFilesInShareFolder() {
        deleteChildren(new File(getNoteSharedFolderPath()));
    }

    public static String createBookFolder(String bookUuid) {
        return createdFolder(getBookFolderPath(bookUuid));
    }

    /**
     * Makes a folder with a new uuid in the book folder and returns the uuid.
     */
    public static String createPageFolder(String bookFolder) {
        // A random uuid makes a clash with an existing page folder practically impossible, so no
        // exists check is made.
        String pageUuid = UUID.randomUUID().toString();
        createFolder(bookFolder + pageUuid);
        return pageUuid;
    }

    public static void checkThumbnailFolder(String bookFolder) {
        // Ensures the folders for all three thumbnail sizes. mkdirs does nothing for folders that
        // already exist.
        createFolder(bookFolder + DataConstants.FOLDER_THUMBNAIL_PAGE_NORMAL);
        createFolder(getMiniPagesThumbPath(bookFolder));
        createFolder(getMicroPagesThumbPath(bookFolder));
    }

    public static String getMiniPagesThumbPath(String bookFolder) {
        return bookFolder + DataConstants.FOLDER_THUMBNAIL_PAGE_MINI + File.separatorChar;
    }

    public static String getMicroPagesThumbPath(String bookFolder) {
        return bookFolder + DataConstants.FOLDER_THUMBNAIL_PAGE_MICRO + File.separatorChar;
    }

    /**
     * Type 1 is the normal thumbnail folder, 2 mini and 3 micro.
     */
    public static String getBookThumbnailsFolderPath(String bookUuid, int type) {
        // Any type other than mini or micro gives the normal folder. Unlike the mini and micro
        // path helpers, no trailing separator is added.
        return getBookFolderPath(bookUuid) + getThumbnailFolderName(type);
    }

    public static String getBookmarksThumbnailsFolderPath(String bookFolder, String pageUuid) {
        return bookFolder + pageUuid + File.separatorChar + DataConstants.FOLDER_THUMBNAIL_BOOKMARK;
    }

    public static String getBookmarksThumbnailsFolder(String bookFolder, String pageUuid) {
        return createdFolder(getBookmarksThumbnailsFolderPath(bookFolder, pageUuid));
    }

    /**
     * The file a camera shot for a new page is written to: a new image in the page's image folder.
     */
    public static Uri getObjectImageFileUri(String bookFolder, String pageUuid) {
        // The image folder is created before the Uri is returned so the camera can write into it.
        // The image file itself is not created.
        String imageFolder = createdFolder(bookFolder + pageUuid + File.separatorChar
                + DataConstants.FOLDER_IMAGES);
        return Uri.fromFile(new File(imageFolder + UUID.randomUUID().toString()
                + DataConstants.IMAGE_EXTENSION));
    }

    public static String getCroppedImageFile(String imageFolder) {
        // Returns only a path; the caller writes the cropped image there.
        return createdFolder(imageFolder) + UUID.randomUUID().toString()
                + DataConstants.PAGE_IMG_EXTENSION;
    }

    // ----- books -----

    /**
     * Returns null when the file is missing or is not a JSON object.
     */
    public static JSONObject readFileToJSONObject(String path) {
        StringBuilder text = new StringBuilder();
        try {
            // Decoded as UTF-8 in 4096-character chunks. An empty file gives an empty string,
            // which JSONObject rejects, so null is returned.
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    new FileInputStream(path), "UTF8"));
            char[] buffer = new char[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                text.append(buffer, 0, read);
            }
            in.close();
            return new JSONObject(text.toString());
        } catch (IOException e) {
            NoteLog.info("can not read " + path);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONObject readMainJsonToJSONObject(String bookFolder) {
        return readFileToJSONObject(bookFolder + DataConstants.FILE_MAIN);
    }

    /**
     * Every readable book, by its uuid.
     */
    public static HashMap<String, NoteBookJsonData> getAllBookNames() {
        // Keyed by folder name, which is the book uuid. Books whose data fails to load are left
        // out.
        HashMap<String, NoteBookJsonData> books = new HashMap<String, NoteBookJsonData>();
        for (File folder : getBookFolders()) {
            NoteBookJsonData data = NoteBookUtils.loadNoteBookJsonDataByPath(
                    folder.getPath() + File.separatorChar);
            if (data != null) {
                books.put(folder.getName(), data);
            }
        }
        return books;
    }

    public static int getBookCount() {
        // Counts folders with a main file even when their data would not load, so this can exceed
        // the size of getAllBookNames.
        return getBookFolders().size();
    }

    public static String getBookName(String bookUuid) {
        NoteBookJsonData data = NoteBookUtils.loadNoteBookJsonDataByBookUuid(bookUuid);
        // Null when the book's data cannot be loaded.
        return data == null ? null : data.getNoteBookName();
    }

    /**
     * The book's overview keys, or null when its main file cannot be read.
     */
    public static HashMap<String, Object> getBookInfo(String bookUuid) {
        String bookFolder = getBookFolderPath(bookUuid);
        NoteBookJsonData data = NoteBookUtils.loadNoteBookJsonDataByPath(bookFolder);
        if (data == null) {
            // A null result lets getAllBooksInfo skip this book.
            return null;
        }
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put(DataConstants.DATA_BOOK_UUID, bookUuid);
        info.put(DataConstants.DATA_BOOK_NAME, data.getNoteBookName());
        info.put(DataConstants.DATA_BOOK_MODIFIED,
                String.valueOf(new File(bookFolder + DataConstants.FILE_MAIN).lastModified()));
        info.put(DataConstants.DATA_BOOK_COVER, data.getBookCover());
        info.put(DataConstants.DATA_BOOK_COVER_SRC, data.getBookCoverSrcRealPath());
        info.put(DataConstants.DATA_BOOK_MICRO_COVER_SRC, data.getBookMicroCoverSrcRealPath());
        String lastPage = data.getLastViewPageUUID();
        // Stored as an empty string when no page has been viewed, so readers get a non-null value.
        info.put(DataConstants.DATA_BOOK_LAST_VIEW_PAGE, lastPage == null ? "" : lastPage);
        info.put(DataConstants.DATA_BOOK_TOTAL_PAGE, data.getTotalPage());
        info.put(DataConstants.DATA_BOOK_BACKGROUND, data.getBookBackground());
        info.put(DataConstants.DATA_BOOK_CREATE_DATE, data.getBookCreateDate());
        return info;
    }

    /**
     * Newest book first, by creation date.
     */
    public static ArrayList<HashMap<String, Object>> getAllBooksInfo() {
        ArrayList<HashMap<String, Object>> books = new ArrayList<HashMap<String, Object>>();
        for (File folder : getBookFolders()) {
            // A book whose main file cannot be parsed is skipped instead of failing the whole
            // list.
            HashMap<String, Object> info = getBookInfo(folder.getName());
            if (info != null) {
                books.add(info);
            }
        }
        Collections.sort(books, new Comparator<HashMap<String, Object>>() {
            @Override
            public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
                // rhs is compared to lhs to sort in descending order. The dates are compared as
                // text through String.valueOf, so a missing value becomes the string null.
                return String.valueOf(rhs.get(DataConstants.DATA_BOOK_CREATE_DATE)).compareTo(
                        String.valueOf(lhs.get(DataConstants.DATA_BOOK_CREATE_DATE)));
            }
        });
        return books;
    }

    /**
     * Removes the book folder, its covers, its recordings and its search rows. The media scanner
     * is told about each removed recording.
     */
    public static void deleteBook(Context context, String bookUuid) {
        deleteFile(getBookFolderPath(bookUuid));
        deletePreCover(bookUuid);
        // Removes the book's rows from the search database through a parameterized where clause on
        // the book column.
        NoteDataSQLite.deleteDatabase(context, NoteDataSQLite.DATABASE_COLUMN_BOOK + "=?",
                new String[] { bookUuid });
        File[] records = new File(getRecordFolder()).listFiles();
        if (records != null) {
            for (File record : records) {
                // A recording of this book ends with an underscore, the uuid and .amr, matching
                // the name pattern getStringFromTime reads.
                if (record.getName().endsWith("_" + bookUuid + ".amr")) {
                    record.delete();
                    // The scan request is sent after the delete so the media store drops its entry
                    // for the now-missing file.
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(record)));
                }
            }
        }
    }

    /**
     * Cover files of a book are named "<uuid>-HHmmss".
     */
    public static void deletePreCover(String bookUuid) {
        // Both the full and micro cover folders are searched. Their getters create them if absent,
        // so listFiles normally returns an array.
        for (String folder : new String[] { getBookCoverFolder(), getBookMicroCoverFolder() }) {
            File[] covers = new File(folder).listFiles();
            if (covers != null) {
                for (File cover : covers) {
                    // The dash after the uuid stops a match on a name that only begins with the
                    // uuid's characters.
                    if (cover.getName().startsWith(bookUuid + "-")) {
                        cover.delete();
                    }
                }
            }
        }
    }

    /**
     * Removes the page folders, their thumbnails and their bookmarks. The book's main file is
     * left to the caller.
     */
    public static void deletePages(String bookUuid, Set<String> pageUuids) {
        String bookFolder = getBookFolderPath(bookUuid);
        for (String pageUuid : pageUuids) {
            // Deletes the page folder and then the normal, mini and micro thumbnails (types 1 to
            // 3). A missing file is simply not deleted.
            deleteFile(bookFolder + pageUuid);
            for (int type = 1; type <= 3; type++) {
                deleteFile(getThumbnailFilePath(bookFolder, pageUuid, type));
            }
        }
        List<BookmarkData> bookmarks = loadBookmarks(bookFolder);
        List<BookmarkData> kept = new ArrayList<BookmarkData>();
        for (BookmarkData bookmark : bookmarks) {
            // Bookmarks on any removed page are dropped; the rest keep their original order.
            if (!pageUuids.contains(bookmark.getBookmarkPageUUID())) {
                kept.add(bookmark);
            }
        }
        // The bookmark file is rewritten only when something was removed. run() is called
        // directly, so the save happens on this thread.
        if (kept.size() != bookmarks.size()) {
            new BookmarkDataSave(kept, bookFolder).run();
        }
    }

    /**
     * One entry per page in book order, with its index ("Page_Id"), uuid, the thumbnail path of
     * the given type (null when the file does not exist) and the book's page style.
     */
    public static ArrayList<HashMap<String, Object>> getPagesThumbnailInfo(String bookUuid,
            int type) {
        ArrayList<HashMap<String, Object>> pages = new ArrayList<HashMap<String, Object>>();
        String bookFolder = getBookFolderPath(bookUuid);
        // An unreadable book gives an empty list, not null.
        NoteBookJsonData data = NoteBookUtils.loadNoteBookJsonDataByPath(bookFolder);
        if (data == null) {
            return pages;
        }
        List<String> pageUuids = data.getPageUuidList();
        // The position i, not the uuid, becomes the page id, so ids shift when pages are removed
        // or reordered.
        for (int i = 0; i < pageUuids.size(); i++) {
            String thumbnail = getThumbnailFilePath(bookFolder, pageUuids.get(i), type);
            HashMap<String, Object> page = new HashMap<String, Object>();
            page.put(DataConstants.DATA_PAGE_ID, i);
            page.put(DataConstants.DATA_PAGE_UUID, pageUuids.get(i));
            // Null marks a thumbnail that has not been generated yet.
            page.put(DataConstants.DATA_PAGE_THUMBNAIL,
                    new File(thumbnail).exists() ? thumbnail : null);
            // The paper template of the thumbnail's size, as a resource id.
            page.put(DataConstants.DATA_BOOK_BACKGROUND, type == PageThumbConfig.TYPE_MINI
                    ? getPageTypeMiniBackgroundResId(data.getBookBackground())
                    : getPageTypeNormalBackgroundResId(data.getBookBackground()));
            pages.add(page);
        }
        return pages;
    }

    /**
     * Draws the page image over the paper and saves it as a PNG named after the page in the share
     * folder. Returns that path, or null when it cannot be written.
     */
    public static String genPageThumbWithPaperTemplate(Bitmap paper, String sketchPath,
            String pageUuid) {
        // A null path or an image that cannot be decoded leaves the plain paper.
        if (sketchPath != null) {
            Bitmap sketch = BitmapFactory.decodeFile(sketchPath);
            if (sketch != null) {
                // A null source rect takes the whole sketch, stretched to the paper's size. The
                // paper must be mutable for the Canvas to draw on it.
                new Canvas(paper).drawBitmap(sketch, null,
                        new Rect(0, 0, paper.getWidth(), paper.getHeight()), null);
                sketch.recycle();
            }
        }
        // Named after the page, so an earlier share of the same page is overwritten.
        String path = getNoteSharedFolderPath() + pageUuid + DataConstants.PAGE_IMG_EXTENSION;
        try {
            OutputStream out = new FileOutputStream(path);
            // PNG is lossless, so the quality argument of 100 has no effect.
            paper.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            path = null;
        }
        // The paper is recycled on every path, so callers must not use it after this call.
        paper.recycle();
        return path;
    }

    public static long getCurrentNotesSizeInBytes() {
        // Sums the note data and the recordings; shared images and backups are not counted.
        return getFileSize(new File(getNoteRootFolder())) + getFileSize(new File(getRecordFolder()));
    }

    public static float getCurrentNotesSizeInMB() {
        // For example, 3,145,728 bytes gives 3.0.
        return getCurrentNotesSizeInBytes() / (1024f * 1024f);
    }

    /**
     * Whether the storage holding the path has room for the given number of bytes. A path not
     * made yet is measured on its nearest existing parent.
     */
    public static boolean isSpaceAvailable(String path, long bytes) {
        File file = new File(path);
        // Walks up to the nearest existing ancestor. If none exists, the result is false.
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        // The comparison is strictly greater, so free space exactly equal to the request counts as
        // not enough.
        return file != null && file.getUsableSpace() > bytes;
    }

    // ----- bookmarks -----

    public static int getBookmarkCount(String bookUuid) {
        // Counts every stored bookmark, including those of pages no longer in the book, which
        // getBookmarkObjectInfo leaves out.
        return loadBookmarks(getBookFolderPath(bookUuid)).size();
    }

    /**
     * The book's bookmarks in page order, and by position within a page. Bookmarks of pages no
     * longer in the book are left out.
     */
    public static ArrayList<BookmarkInfo> getBookmarkObjectInfo(String bookUuid) {
        ArrayList<BookmarkInfo> infos = new ArrayList<BookmarkInfo>();
        SparseArray<List<BookmarkInfo>> byPage = getBookmarkInfoByPage(bookUuid);
        // SparseArray keeps its keys ascending, so walking valueAt by position yields the pages in
        // book order.
        for (int i = 0; i < byPage.size(); i++) {
            infos.addAll(byPage.valueAt(i));
        }
        return infos;
    }

    /**
     * The book's bookmarks by page index, each page's list ordered by position.
     */
    public static SparseArray<List<BookmarkInfo>> getBookmarkInfoByPage(String bookUuid) {
        SparseArray<List<BookmarkInfo>> byPage = new SparseArray<List<BookmarkInfo>>();
        String bookFolder = getBookFolderPath(bookUuid);
        NoteBookJsonData data = NoteBookUtils.loadNoteBookJsonDataByPath(bookFolder);
        if (data == null) {
            return byPage;
        }
        List<String> pageUuids = data.getPageUuidList();
        for (BookmarkData bookmark : loadBookmarks(bookFolder)) {
            // -1 when the bookmark's page uuid is no longer in the book's list; such bookmarks are
            // skipped.
            int pageIndex = pageUuids.indexOf(bookmark.getBookmarkPageUUID());
            if (pageIndex < 0) {
                continue;
            }
            BookmarkInfo info = new BookmarkInfo();
            info.type = bookmark.getBookmarkType();
            info.pageUuid = bookmark.getBookmarkPageUUID();
            info.dateLongId = bookmark.getBookmarkLongID();
            info.start = bookmark.getBookmarkStart();
            List<String> names = bookmark.getBookmarkDataString();
            String thumbnail = names.get(BookmarkData.INDEX_THUMBNAIL_NAME);
            // An empty name means the bookmark has no thumbnail, so thumbnailPath stays null.
            if (!thumbnail.isEmpty()) {
                info.thumbnailPath = getBookmarksThumbnailsFolderPath(bookFolder, info.pageUuid)
                        + thumbnail;
            }
            // Only record bookmarks carry a record name and time. For other bookmarks those fields
            // stay null and 0.
            if (info.type == BookmarkData.BOOKMARK_TYPE_RECORD) {
                info.recordName = names.get(BookmarkData.INDEX_RECORD_NAME);
                info.recordTime = bookmark.getBookmarkRecordTime();
            }
            List<BookmarkInfo> pageInfos = byPage.get(pageIndex);
            if (pageInfos == null) {
                pageInfos = new ArrayList<BookmarkInfo>();
                byPage.put(pageIndex, pageInfos);
            }
            pageInfos.add(info);
        }
        for (int i = 0; i < byPage.size(); i++) {
            // Sorted after grouping so each page's list is ordered by start. For example, starts
            // 40, 5 and 12 become 5, 12 and 40.
            Collections.sort(byPage.valueAt(i), new Comparator<BookmarkInfo>() {
                @Override
                public int compare(BookmarkInfo lhs, BookmarkInfo rhs) {
                    return lhs.start - rhs.start;
                }
            });
        }
        return byPage;
    }

    /**
     * Removes the bookmarks with the given ids from the book's bookmark file, and deletes the
     * thumbnail file given with each.
     */
    public static void deleteBookmark(String bookUuid, HashMap<Long, String> bookmarks) {
        String bookFolder = getBookFolderPath(bookUuid);
        List<BookmarkData> kept = new ArrayList<BookmarkData>();
        for (BookmarkData bookmark : loadBookmarks(bookFolder)) {
            // Matching uses the map's keys, which are bookmark long ids. The values are thumbnail
            // paths and play no part in matching.
            if (!bookmarks.containsKey(bookmark.getBookmarkLongID())) {
                kept.add(bookmark);
            }
        }
        for (String thumbnail : bookmarks.values()) {
            // A null thumbnail means the bookmark had none to delete.
            if (thumbnail != null) {
                deleteFile(thumbnail);
            }
        }
        // The file is rewritten on this thread even when no id matched.
        new BookmarkDataSave(kept, bookFolder).run();
    }

    // ----- files -----

    public static void createFolder(String path) {
        // mkdirs creates any missing parents. Its false result, when the folder exists or cannot
        // be made, is ignored.
        new File(path).mkdirs();
    }

    public static void deleteFile(String path) {
        deleteFile(new File(path));
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteFile(File file) {
        // Children are removed first because File.delete fails on a non-empty folder. For a plain
        // file, deleteChildren does nothing since listFiles gives null.
        deleteChildren(file);
        file.delete();
    }

    /**
     * Copies a file, or a folder with everything in it.
     */
    public static void copyFolderTo(File src, File dest) throws IOException {
        // Folders are rebuilt recursively under dest. Plain files are written over any existing
        // file of the same name.
        if (src.isDirectory()) {
            dest.mkdirs();
            for (String name : src.list()) {
                copyFolderTo(new File(src, name), new File(dest, name));
            }
        } else {
            copyFileTo(src, dest);
        }
    }

    public static void copyFileTo(File src, File dest) throws IOException {
        copyStream(new FileInputStream(src), new FileOutputStream(dest));
    }

    public static boolean hasImageMimeType(Context context, Uri uri) {
        String type = context.getContentResolver().getType(uri);
        if (type == null) {
            // Falls back to the Uri's extension when the resolver reports no type, as for file
            // Uris. The extension is lowercased so an upper-case one such as JPG still matches.
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase());
        }
        return type != null && type.startsWith("image/");
    }

    /**
     * Copies the image into the folder under a new name, which is returned, or null when the
     * image cannot be read.
     */
    public static String duplicateImage(Context context, Uri uri, String destFolder) {
        // The copy gets a fresh uuid name with the image extension, whatever the source format is.
        String name = UUID.randomUUID().toString() + DataConstants.IMAGE_EXTENSION;
        try {
            ContentResolver resolver = context.getContentResolver();
            // openInputStream reads content and file Uris alike. The destination folder is created
            // before the output file is opened.
            copyStream(resolver.openInputStream(uri),
                    new FileOutputStream(createdFolder(destFolder) + name));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return name;
    }

    public static String duplicateImage(String imagePath, String destFolder) {
        String name = UUID.randomUUID().toString() + DataConstants.IMAGE_EXTENSION;
        try {
            copyFileTo(new File(imagePath), new File(createdFolder(destFolder) + name));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return name;
    }

    /**
     * Copies a memo's page image (its folder's Thumbnail.jpg, as the memo gallery passes it); the
     * transparent one beside it is taken when the memo has it.
     */
    public static String duplicateFlashMemoImage(Context context, String memoImage,
            String destFolder) {
        // The alpha image is looked for in the same folder as the given file and is preferred when
        // it exists.
        File image = new File(new File(memoImage).getParentFile(), "Thumbnail_alpha.png");
        if (!image.exists()) {
            image = new File(memoImage);
        }
        // The extension comes from the file actually copied, so it is .png when the alpha image is
        // used.
        String name = UUID.randomUUID().toString()
                + image.getName().substring(image.getName().lastIndexOf('.'));
        try {
            copyFileTo(image, new File(createdFolder(destFolder) + name));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return name;
    }

    /**
     * The EXIF orientation of an image file, or ORIENTATION_UNDEFINED when it has none.
     */
    public static int getBitmapOrientation(String path) {
        try {
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
            return ExifInterface.ORIENTATION_UNDEFINED;
        }
    }

    /**
     * The largest power of two that keeps both sides at least as large as requested.
     */
    public static int getImageSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        // For example, a 4000 by 3000 image requested at 1000 by 700 accepts 2 (2000 by 1500) and
        // 4 (1000 by 750). It stops at 8 because 500 is under 1000, and returns 4.
        while (width / (sampleSize * 2) >= reqWidth && height / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Copies the view's drawing cache; the caller enables the cache.
     */
    public static NativeBitmap convertViewToBitmap(View view) {
        // getDrawingCache returns null when the cache is off or cannot be built.
        return NativeBitmap.createNativeBitmap(view.getDrawingCache());
    }

    /**
     * Audio files are named "<start millis>_<book uuid>.amr"; this formats the start time.
     */
    public static String getStringFromTime(String recordFileName, SimpleDateFormat format) {
        String name = new File(recordFileName).getName();
        // The digits before the first underscore are epoch milliseconds. A name without an
        // underscore, or with non-digits there, throws.
        return format.format(new Date(Long.parseLong(name.substring(0, name.indexOf('_')))));
    }

    // ----- covers and paper templates -----

    /**
     * Cover codes 10 to 100 are the default covers, 101 to 104 the custom ones.
     */
    public static Bitmap loadCoverImage(Context context, int cover) {
        int resId;
        // Custom codes are tested first: anything above COVER_DEFAULT_10 up to COVER_CUSTOM_4.
        if (cover > DataConstants.COVER_DEFAULT_10 && cover <= DataConstants.COVER_CUSTOM_4) {
            resId = COVER_CUSTOM_RES_ID[cover - DataConstants.COVER_CUSTOM_1];
        } else if (cover >= DataConstants.COVER_DEFAULT_1 && cover <= DataConstants.COVER_DEFAULT_10) {
            // Integer division maps a code of k times COVER_DEFAULT_1 to slot k-1.
            resId = COVER_DEFAULT_RES_ID[cover / DataConstants.COVER_DEFAULT_1 - 1];
        } else {
            // Any other code shows the first default cover.
            resId = COVER_DEFAULT_RES_ID[0];
        }
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    public static int getPageTypeNormalBackgroundResId(int pageStyle) {
        return PAPER_NORMAL_RES_ID[getPaperIndex(pageStyle)];
    }

    public static int getPageTypeMiniBackgroundResId(int pageStyle) {
        return PAPER_MINI_RES_ID[getPaperIndex(pageStyle)];
    }

    public static int getPageTypeMicroBackgroundResId(int pageStyle) {
        return PAPER_MICRO_RES_ID[getPaperIndex(pageStyle)];
    }

    public static int getPageBackgroundResId(int pageStyle) {
        // Returns the same resource as the normal size.
        return getPageTypeNormalBackgroundResId(pageStyle);
    }

    /**
     * The page style whose full page background is the given resource.
     */
    public static int getBookPageTemplateId(int resId) {
        for (int i = 0; i < PAPER_NORMAL_RES_ID.length; i++) {
            if (PAPER_NORMAL_RES_ID[i] == resId) {
                // Inverse of getPaperIndex: slot i maps back to PAGE_STYLE_1 plus i. An unknown
                // resource falls back to the first style.
                return DataConstants.PAGE_STYLE_1 + i;
            }
        }
        return DataConstants.PAGE_STYLE_1;
    }

    public static Bitmap getPaperTemplateBitmap(Resources res, int pageStyle) {
        // Decodes the full-size paper for the style on every call; nothing is cached.
        return BitmapFactory.decodeResource(res, getPageTypeNormalBackgroundResId(pageStyle));
    }

    public static Bitmap getNormalTypePaperBitmap(Resources res, int pageStyle) {
        return getPaperTemplateBitmap(res, pageStyle);
    }

    // ----- screen and page sizes -----

    public static int getScreenRealWidth(Context context) {
        // Real metrics include the system bars, unlike the display metrics the two getters below
        // use.
        return getRealMetrics(context).widthPixels;
    }

    public static int getScreenRealHeight(Context context) {
        return getRealMetrics(context).heightPixels;
    }

    public static int getScreenDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        // Looks up the platform's status bar dimension by name, giving 0 when the platform has
        // none.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * The full page is as large as the screen held upright: its short side wide, its long side
     * high.
     */
    public static void setFullPageEstimateDimension(Context context) {
        DisplayMetrics metrics = getRealMetrics(context);
        // For example, a 1920 by 1080 landscape reading gives width 1080 and height 1920, so the
        // estimate does not depend on the current orientation.
        sEstimateWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        sEstimateHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    public static void setFullPageRealDimension(int width, int height) {
        PAGE_WIDTH = width;
        PAGE_HEIGHT = height;
    }

    /**
     * The width stored with the page in the given folder, or else the estimated full page width.
     */
    public static int getFullPageEstimateWidth(Context context, String pageFolder) {
        // Re-reads the page's metadata on every call. A page with stored data returns its saved
        // width rather than the screen estimate.
        PageData data = pageFolder == null ? null : new PageMetaDataLoad(pageFolder).loadPageData();
        if (data != null) {
            return data.mPageWidth;
        }
        // 0 means the estimate has not been computed, so it is filled once from the display.
        if (sEstimateWidth == 0) {
            setFullPageEstimateDimension(context);
        }
        return sEstimateWidth;
    }

    public static int getFullPageEstimateHeight(Context context, String pageFolder) {
        PageData data = pageFolder == null ? null : new PageMetaDataLoad(pageFolder).loadPageData();
        if (data != null) {
            return data.mPageHeight;
        }
        if (sEstimateHeight == 0) {
            setFullPageEstimateDimension(context);
        }
        return sEstimateHeight;
    }

    public static float getSessionViewPageHeight(Context context, float viewHeight) {
        // For example, a 1000 pixel view shows a 700 pixel page.
        return viewHeight * SESSION_VIEW_PAGE_HEIGHT_RATIO;
    }

    /**
     * Height over width of a full page.
     */
    public static float getSessionViewPageSizeRatio(Context context) {
        // Uses the display estimate, never a stored page. For example, 1920 over 1080 gives about
        // 1.78.
        return (float) getFullPageEstimateHeight(context, null)
                / getFullPageEstimateWidth(context, null);
    }

    /**
     * The view's bounds on the screen.
     */
    public static Rect locateView(View view) {
        // A scale of 1 keeps the view's own size.
        return locateView(view, 1f, 1f);
    }

    public static Rect locateView(View view, float scaleX, float scaleY) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Scaled sizes are truncated to whole pixels. For example, a width of 101 at scale 0.5
        // gives 50.
        return new Rect(location[0], location[1], location[0] + (int) (view.getWidth() * scaleX),
                location[1] + (int) (view.getHeight() * scaleY));
    }

    /**
     * The screen bounds of the view turned by its rotation, in a parent drawn at the given scale.
     */
    public static RectF locateView(View view, float rotation, float scaleX, float scaleY) {
        // Starts from the parent's screen position because the view's left and top are relative to
        // its parent.
        int[] location = new int[2];
        ((View) view.getParent()).getLocationOnScreen(location);
        RectF rect = new RectF(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        Matrix matrix = new Matrix();
        // The order matters: rotate about the view's center in parent coordinates, scale by the
        // parent's drawing scale, then shift onto the screen. mapRect then gives the axis-aligned
        // box around the rotated corners.
        matrix.postRotate(rotation, rect.centerX(), rect.centerY());
        matrix.postScale(scaleX, scaleY);
        matrix.postTranslate(location[0], location[1]);
        matrix.mapRect(rect);
        return rect;
    }

    /**
     * Whether the point, in the coordinates of the view's parent, lies on the view.
     */
    public static boolean touchView(View view, int x, int y) {
        // Rect.contains excludes the right and bottom edges.
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom())
                .contains(x, y);
    }

    public static boolean touchView(View view, float rotation, int x, int y) {
        float[] point = { x, y };
        Matrix matrix = new Matrix();
        // Turns the touch point back by the negative rotation around the view's center, so it can
        // be tested against the unrotated bounds.
        matrix.setRotate(-rotation, (view.getLeft() + view.getRight()) / 2f,
                (view.getTop() + view.getBottom()) / 2f);
        matrix.mapPoints(point);
        return new RectF(view.getLeft(), view.getTop(), view.getRight(), view.getBottom())
                .contains(point[0], point[1]);
    }

    /**
     * The width of the widest item the adapter makes.
     */
    public static int adjustPopupWindowWidth(Context context, Adapter adapter) {
        int maxWidth = 0;
        // The temporary parent lets each item inflate with layout params. UNSPECIFIED lets each
        // item report its natural width.
        FrameLayout parent = new FrameLayout(context);
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < adapter.getCount(); i++) {
            // No convertView is passed, so each item view is built fresh.
            View item = adapter.getView(i, null, parent);
            item.measure(spec, spec);
            maxWidth = Math.max(maxWidth, item.getMeasuredWidth());
        }
        return maxWidth;
    }

    public static AcerStyleProgressBar getDefaultStyleProgressBar(Context context, String message) {
        return new AcerStyleProgressBar(context, message);
    }

    public static void disableDialogBackKey(Dialog dialog) {
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                // Consumes only the back key, on both down and up, so the dialog ignores it. Other
                // keys go on to the default handling.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    // ----- preferences -----

    public static boolean isToturialOpened(Context context) {
        // This flag and the other boolean flags below default to false, and their setters only
        // ever write true, so this class never clears them.
        return NotePreferences.getBooleanPref(context, NotePreferences.KEY_TUTORIAL_STATUS, false);
    }

    public static void setToturialOpenedStatus(Context context) {
        NotePreferences.setBooleanPref(context, NotePreferences.KEY_TUTORIAL_STATUS, true);
    }

    public static String getLastOpenedBookUuid(Context context) {
        return NotePreferences.getStringPref(context, NotePreferences.KEY_BOOK_LAST_OPENED, null);
    }

    public static void setLastOpenedBookUuid(Context context, String bookUuid) {
        NotePreferences.setStringPref(context, NotePreferences.KEY_BOOK_LAST_OPENED, bookUuid);
    }

    public static boolean isLassoClicked(Context context) {
        return NotePreferences.getBooleanPref(context, NotePreferences.KEY_LASSO_MODE_STATUS, false);
    }

    public static void setLassoClickedStatus(Context context) {
        NotePreferences.setBooleanPref(context, NotePreferences.KEY_LASSO_MODE_STATUS, true);
    }

    public static boolean isEditTextClicked(Context context) {
        return NotePreferences.getBooleanPref(context, NotePreferences.KEY_EDITTEXT_MODE_STATUS,
                false);
    }

    public static void setEditTextClickedStatus(Context context) {
        NotePreferences.setBooleanPref(context, NotePreferences.KEY_EDITTEXT_MODE_STATUS, true);
    }

    public static boolean isHideNewRecordingRename(Context context) {
        return NotePreferences.getBooleanPref(context,
                NotePreferences.KEY_HIDE_NEW_RECORDING_RENAME, false);
    }

    public static void setHideNewRecordingRename(Context context) {
        NotePreferences.setBooleanPref(context, NotePreferences.KEY_HIDE_NEW_RECORDING_RENAME, true);
    }

    // ----- device -----

    public static boolean isAcerDevice(Context context) {
        return "acer".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean getAppInstalled(Context context, String packageName) {
        try {
            // Finding the package means it is installed; NameNotFoundException means it is not.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAccountExist(Context context) {
        // True when at least one Google account is present.
        return AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE_GOOGLE).length > 0;
    }

    /**
     * With force any connection counts; otherwise the "Wi-Fi only" sync setting is followed.
     */
    public static boolean isOnline(Context context, boolean force) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A missing network, or one not yet connected, is offline regardless of force.
        if (info == null || !info.isConnected()) {
            return false;
        }
        // The Wi-Fi-only setting defaults to true. Without a stored value, a mobile connection
        // therefore counts only when force is set.
        return force || info.getType() == ConnectivityManager.TYPE_WIFI
                || !NotePreferences.getBooleanPref(context, NotePreferences.KEY_SYNC_ONLY_WIFI, true);
    }

    /**
     * The app's processes, this one last.
     */
    public static ArrayList<Integer> getProcessIds(Context context) {
        ArrayList<Integer> pids = new ArrayList<Integer>();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Matches the main process and any named subprocesses, whose names begin with the
                // package name. The current process is skipped here and added last.
                if (process.processName.startsWith(context.getPackageName())
                        && process.pid != Process.myPid()) {
                    pids.add(process.pid);
                }
            }
        }
        // Appended last so killProcessById ends the other processes before the caller's own, whose
        // death stops the loop.
        pids.add(Process.myPid());
        return pids;
    }

    public static void killProcessById(List<Integer> pids) {
        for (int pid : pids) {
            // Killing this process ends the loop, so any entries after it are not reached.
            Process.killProcess(pid);
        }
    }

    // ----- helpers -----

    private static String createdFolder(String path) {
        // Returns the path unchanged so a caller can build and ensure a folder in one expression.
        // Whether mkdirs succeeded is not checked.
        createFolder(path);
        return path;
    }

    private static void deleteChildren(File folder) {
        // listFiles is null for a plain file or a missing path, so nothing is deleted then.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
    }

    /**
     * Book folders that hold a main file.
     */
    private static List<File> getBookFolders() {
        List<File> folders = new ArrayList<File>();
        File[] files = new File(getNoteBooksFolder()).listFiles();
        if (files != null) {
            for (File file : files) {
                // A folder without a main file is not counted as a book, even if it holds pages.
                if (new File(file, DataConstants.FILE_MAIN).isFile()) {
                    folders.add(file);
                }
            }
        }
        return folders;
    }

    private static List<BookmarkData> loadBookmarks(String bookFolder) {
        // Every bookmark method here reads the book's bookmark file through this helper.
        return NoteBookUtils.getBookmarkDataFromJsonData(bookFolder + DataConstants.FILE_BOOKMARK);
    }

    private static String getThumbnailFolderName(int type) {
        switch (type) {
        case PageThumbConfig.TYPE_MINI:
            return DataConstants.FOLDER_THUMBNAIL_PAGE_MINI;
        case PageThumbConfig.TYPE_MICRO:
            return DataConstants.FOLDER_THUMBNAIL_PAGE_MICRO;
        default:
            // Unknown types fall back to the normal folder.
            return DataConstants.FOLDER_THUMBNAIL_PAGE_NORMAL;
        }
    }

    /**
     * Normal thumbnails are JPEG, mini and micro ones PNG.
     */
    private static String getThumbnailFilePath(String bookFolder, String pageUuid, int type) {
        return bookFolder + getThumbnailFolderName(type) + File.separatorChar + pageUuid
                + (type == PageThumbConfig.TYPE_NORMAL ? DataConstants.IMAGE_EXTENSION : DataConstants.PAGE_IMG_EXTENSION);
    }

    private static int getPaperIndex(int pageStyle) {
        // Out-of-range styles map to slot 0. For example, PAGE_STYLE_1 plus 2 gives slot 2.
        return pageStyle >= DataConstants.PAGE_STYLE_1 && pageStyle <= DataConstants.PAGE_STYLE_5
                ? pageStyle - DataConstants.PAGE_STYLE_1 : 0;
    }

    private static DisplayMetrics getRealMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRealMetrics(metrics);
        return metrics;
    }

    private static long getFileSize(File file) {
        long size = 0;
        // listFiles is null for a plain file, which adds its length. An empty folder adds 0, and
        // so does a missing path, since File.length gives 0.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileSize(child);
            }
        } else {
            size = file.length();
        }
        return size;
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 8192-byte chunks until end of stream, then closes both streams.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        out.close();
    }
}
