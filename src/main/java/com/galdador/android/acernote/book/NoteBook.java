/*
 * Ties one notebook's page list, the current NotePage view, its bookmarks and the audio-recording
 * service together. Loading or creating a book sets the page index and UUID, and each page change
 * goes through doSavePageHandle, which starts a PageThumbnailSave thread and can wait for it
 * before the page is cleared. Edits reported by NotePage and by bookmark callbacks raise action
 * and undo counters, which isBookUpdated compares with the values captured at the last save.
 * Recording and playback are driven through IMediaService calls. The service's listener callbacks
 * update the local state fields, the popup list of recordings and its adapter.
 */
package com.galdador.android.acernote.book;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galdador.android.acernote.NoteLog;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.data.AudioRecordData;
import com.galdador.android.acernote.data.BitmapLruCache;
import com.galdador.android.acernote.data.BookmarkData;
import com.galdador.android.acernote.data.NoteBookJsonData;
import com.galdador.android.acernote.data.NoteBookUtils;
import com.galdador.android.acernote.data.NoteSectionData;
import com.galdador.android.acernote.data.PageThumbnailSave;
import com.galdador.android.acernote.mediaservice.AudioRecordJsonData;
import com.galdador.android.acernote.mediaservice.IMediaService;
import com.galdador.android.acernote.mediaservice.IMediaServiceListener;
import com.galdador.android.acernote.richtext.InputEditText;
import com.galdador.android.acernote.ui.AcerStyleDialog;
import com.galdador.android.acernote.ui.AcerStyleListViewDialog;
import com.galdador.android.acernote.ui.FullPageActivity;
import com.galdador.android.acernote.ui.PageAnimationView;
import com.galdador.android.acernote.ui.PageThumbConfig;
import com.galdador.android.nativebitmap.NativeBitmap;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

public class NoteBook implements NotePage.OnNotePageContentUpdateListener {

    /**
     * Maximum length, in characters, that the rename input accepts through its LengthFilter.
     */
    private static final int AUDIO_NAME_LIMIT = 32;
    /**
     * Reason code passed to showWarningDialog for the bookmark limit; it is distinct from the
     * reason codes 0 and 1 handled in the same switch.
     */
    private static final int WARNING_MAX_BOOKMARK_COUNT = 1000;
    /**
     * Formats the date shown in each recording row, through NoteUtil.getStringFromTime applied to
     * the record file name.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yy HH:mm");

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private FullPageActivity mActivity;
    private BookmarksManager mBookmarksManager;
    private NotePage mNotePage;
    private PageThumbnailSave pageSaverThread;
    private Resources mResources;

    private String mRecordFolder;
    private AudioRecordJsonData mAudioRecordJsonData;
    private IMediaService mIMediaService;

    private String mBookFolder;
    private String mBookUuid;
    /**
     * Template id used only to choose the page background in getPageView; it starts at 1 until
     * setBookPageTemplateId changes it.
     */
    private int mBookPageTemplate = 1;
    private NoteBookJsonData mNoteBookData;
    private int mCurrentPageIndex = 0;
    private String mCurrentPageUUID;
    /**
     * Set true by newBook and by any save that actually writes a page; loadBook resets it to
     * false.
     */
    private boolean mBookChanged = false;
    /**
     * True while the current page has been inserted but not yet saved. isBookUpdated reports a
     * change whenever it is set, so a fresh page is saved once even with no edits.
     */
    private boolean mNewPage = true;
    /**
     * Action and undo counters for the current page, raised in onNotePageContentUpdate. The Old
     * pair is the snapshot from the last saveBookData, and all four are zeroed when a page is
     * loaded or created.
     */
    private int mActionCount;
    private int mOldActionCount;
    private int mUndoCount;
    private int mOldUndoCount;

    /**
     * Playback position and length in milliseconds, as last reported by the media service
     * listener; they drive the seek bar of the playing row.
     */
    private int mAudioPlayingTime;
    private int mAudioPlayingDuration;
    /**
     * File name of the record shown as playing in the list. It survives stopPlayingAudio and is
     * cleared only when the list is reopened while stopped or when that file is deleted.
     */
    private String mAudioPlayingFileName;
    /**
     * Cache of durations from MediaMetadataRetriever, keyed by record file name; a stored 0 counts
     * as missing and is looked up again.
     */
    private HashMap<String, Integer> mRecordTimeList = new HashMap<>();

    private AUDIOPLAYSTATUS mAudioPlayingStatus = AUDIOPLAYSTATUS.STATUS_STOP;
    private boolean mIsRecording;
    /**
     * Start time of the current recording, on the same millisecond clock as
     * System.currentTimeMillis. It is 0 when not recording, which makes getRecordingTime return 0.
     */
    private long mRecTime;
    private String mRecordingFilaName;
    private PopupWindow mAudioListPopupWindow;
    private ListView mRecordListView;
    private AcerStyleListViewDialog mRecordOptionDialog;
    private AcerStyleDialog mRecordDeleteDialog;
    private AcerStyleDialog mRecordRenameDialog;
    private InputEditText mRecordRenameInput;
    private AcerStyleDialog mWarningDialog;
    /**
     * Loaded from preferences; when true, stopRecording skips the naming dialog for new
     * recordings.
     */
    private boolean isHideShowNewRecrdingRenameDialog = false;
    private CheckBox mRecordRenameCheckBox;
    private Button mRecordRenameokButton;
    private LinearLayout mRecordRenameCheckLayout;
    /**
     * Popup sizes in pixels. The height grows with the number of rows, capped at the three-row
     * size, and mAudioListHeightPlaying is added while a file is marked playing.
     */
    private int mAudioListWidth;
    private int mAudioListHeightOne;
    private int mAudioListHeightTwo;
    private int mAudioListHeightThree;
    private int mAudioListHeightPlaying;

    /**
     * Live page bitmap handed out by getCurrentPageView; it stays alive until flushCurrentPageView
     * recycles it.
     */
    NativeBitmap mDrawingCache = null;

    /**
     * Turns bookmark view events into bookmark data changes, thumbnail files and counter updates.
     */
    private BookmarksView.BookmarkViewActionCallback mBookmarkViewActionCallback = new BookmarksView.BookmarkViewActionCallback() {

        // Passes the bookmark ID and its start and end to getBookmarkThumbnail; the returned name
        // is stored only if the file was written. Adding counts as update type 4, an action, so
        // isBookUpdated sees the page as changed.
        @Override
        public void onBookmarkAdd(BookmarkObject bookmark) {
            // Take a screenshot for the saved bookmark
            File savedFile = mNotePage.getBookmarkThumbnail(bookmark.getLongID(), bookmark.getStart(),
                    bookmark.getEnd());
            if (savedFile.exists()) {
                bookmark.setBookmarkThumbnailName(savedFile.getName());
            }
            mBookmarksManager.addBookmarkData(bookmark.getBookmarkObjectData());
            onNotePageContentUpdate(4);
        }

        // Deleting counts as update type 5, which raises the undo counter rather than the action
        // counter.
        @Override
        public void onBookmarkDelete(BookmarkObject bookmark) {
            mBookmarksManager.removeBookmarkData(bookmark.getPageUUID(), bookmark.getLongID());
            onNotePageContentUpdate(5);
        }

        @Override
        public void onBookmarkUpdate(BookmarkObject bookmark) {
            // A start equal to the end means an empty range, so any old thumbnail file is deleted
            // and the name is cleared; otherwise a new thumbnail is taken for the range. Either
            // way the data is stored again through addBookmarkData and counted as an action.
            if (bookmark.getStart() == bookmark.getEnd()) {
                // Remove thumbnail file.
                if (!bookmark.getBookmarkThumbnailName().isEmpty()) {
                    File thumbFile = new File(mNotePage.getCurrentPageBookmarkThumbnailDirPath()
                            + bookmark.getBookmarkThumbnailName());
                    if (thumbFile.exists()) {
                        thumbFile.delete();
                    }
                }
                bookmark.setBookmarkThumbnailName("");
            } else {
                // Take a screenshot for the saved bookmark
                File savedFile = mNotePage.getBookmarkThumbnail(bookmark.getLongID(), bookmark.getStart(),
                        bookmark.getEnd());
                if (savedFile.exists()) {
                    bookmark.setBookmarkThumbnailName(savedFile.getName());
                }
            }
            mBookmarksManager.addBookmarkData(bookmark.getBookmarkObjectData());
            onNotePageContentUpdate(4);
        }

        // Before a bookmark is placed, the camera widget, layer and resize mode are reset. While
        // recording, the bookmark stores the recording file name and the offset of its ID from the
        // recording start. While playing, it stores the playing file and the position the service
        // maps from the elapsed value. Otherwise it stays a plain bookmark.
        @Override
        public void onBookmarkViewTouchDown(BookmarkObject bookmark) {
            mNotePage.removeCameraWidget();
            mNotePage.restoreLayer();
            mNotePage.disableResizeMode();

            if (isRecording()) {
                bookmark.setBookmarkRecordName(getRecordingFileName());
                bookmark.setBookmarkRecordTime(getRecordingTime(bookmark.getLongID()));
                bookmark.setBookmarkType(BookmarkData.BOOKMARK_TYPE_RECORD);
                bookmark.setImageResource(R.drawable.btn_record_bookmark);
            } else if (mAudioPlayingStatus == AUDIOPLAYSTATUS.STATUS_PLAYING) {
                // The bookmark ID is taken as a timestamp, so this is the elapsed milliseconds up
                // to now. For example, an ID 1,500 ms in the past gives 1500, which getPlayingTime
                // converts into a position in the playing file. If the remote call fails, position
                // 0 is stored.
                long playingTime = System.currentTimeMillis() - bookmark.getLongID();
                long bookMarkTime = 0;
                try {
                    bookMarkTime = mIMediaService.getPlayingTime(playingTime);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                bookmark.setBookmarkRecordName(mAudioPlayingFileName);
                bookmark.setBookmarkRecordTime(bookMarkTime);
                bookmark.setBookmarkType(BookmarkData.BOOKMARK_TYPE_RECORD);
                bookmark.setImageResource(R.drawable.btn_record_bookmark);
            }
        }

        @Override
        public void onPlayAudio(String name, int start) {
            startPlayAudio(name, start);
        }

        @Override
        public void onStartBookmarkEdit() {
            mActivity.setBookmarkEditButtonVisibility(View.VISIBLE);
        }

        @Override
        public void onStopBookmarkEdit() {
            mActivity.setBookmarkEditButtonVisibility(View.GONE);
        }

        // Reuses the shared warning dialog with the bookmark reason code.
        @Override
        public void showMaxBookmarkDialog() {
            showWarningDialog(WARNING_MAX_BOOKMARK_COUNT);
        }

        @Override
        public int getAllBookmarkCount() {
            return mBookmarksManager.getAllBookmarkCount();
        }
    };

    /**
     * Keeps the NotePage in step with BookmarksManager. Once bookmarks finish loading, those of
     * the current page are pushed to the view, and each removal is mirrored by removing the
     * matching view object.
     */
    private BookmarksManager.OnBookmarkManageListener mBookmarkManageListener = new BookmarksManager.OnBookmarkManageListener() {

        @Override
        public void onLoadBookmarkFinished() {
            mNotePage.loadBookmarks(mBookmarksManager.getPageBookmarkDatas(mCurrentPageUUID));
        }

        @Override
        public void onRemoveBookmark(long bookmarkID) {
            mNotePage.removeBookmarkObject(bookmarkID);
        }
    };

    private enum AUDIOPLAYSTATUS {
        STATUS_STOP, STATUS_PLAYING, STATUS_PAUSE
    }

    /**
     * The context must be a FullPageActivity, since it is cast to one. The constructor registers
     * itself for page updates, sets the manage listener on its own BookmarksManager and the action
     * callback on the view, then reads the record folder, the hide-rename preference and the popup
     * sizes.
     */
    public NoteBook(Context context, NotePage notePage, BookmarksView bookmarksView) {
        mNotePage = notePage;
        mContext = context;
        mActivity = (FullPageActivity) mContext;
        mResources = mContext.getApplicationContext().getResources();
        mLayoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mBookmarksManager = new BookmarksManager();

        // Apply listeners
        notePage.setOnNotePageContentUpdateListener(NoteBook.this);
        mBookmarksManager.setOnBookmarkManageListener(mBookmarkManageListener);
        bookmarksView.setBookmarkviewActionCallback(mBookmarkViewActionCallback);

        mRecordFolder = NoteUtil.getRecordFolder();
        isHideShowNewRecrdingRenameDialog = NoteUtil.isHideNewRecordingRename(mContext);
        mAudioListWidth = mResources.getDimensionPixelSize(R.dimen.audio_list_width);
        mAudioListHeightOne = mResources.getDimensionPixelSize(R.dimen.audio_list_height_one_record);
        mAudioListHeightTwo = mResources.getDimensionPixelSize(R.dimen.audio_list_height_two_record);
        mAudioListHeightThree = mResources.getDimensionPixelSize(R.dimen.audio_list_height_three_record);
        mAudioListHeightPlaying = mResources.getDimensionPixelSize(R.dimen.audio_list_height_playing);
    }

    /**
     * Order matters here: resetPageThumbnailSave still uses mNotePage, so it runs before the page
     * and activity references are dropped. removeListener needs mIMediaService to be set.
     */
    public void close() {
        removeListener();
        mBookmarksManager.removeBookmarkManageListener(mBookmarkManageListener);
        mBookmarkViewActionCallback = null;
        resetPageThumbnailSave();
        mNotePage = null;
        mActivity = null;
    }

    /**
     * Asks the service to save its data, saves bookmarks, then saves the current page, waiting for
     * the thumbnail unless showProgress is set. Copying the counters into the Old pair makes
     * isBookUpdated false until the next edit. Page size and last viewed page are written into the
     * returned data; this method does not write the JSON file itself.
     */
    public NoteBookJsonData saveBookData(boolean isOnPaused, boolean showProgress) {
        NoteLog.info("## NoteBook saveBookData called..");

        try {
            if (mIMediaService != null) {
                mIMediaService.saveBookData();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        mBookmarksManager.save(mBookFolder);
        doSavePageHandle(isOnPaused, showProgress);

        mOldActionCount = mActionCount;
        mOldUndoCount = mUndoCount;

        mNoteBookData.setBookWidth(NoteUtil.PAGE_WIDTH);
        mNoteBookData.setBookHeight(NoteUtil.PAGE_HEIGHT);
        mNoteBookData.setLastViewPageUUID(mCurrentPageUUID);

        return mNoteBookData;
    }

    /**
     * A page counts as unchanged in two cases, and only when it is not a new page. The first is
     * when nothing has been saved yet and actions equal undos, e.g. draw once then undo once gives
     * 1 and 1. The second is when neither counter has moved since the last save, e.g. old 3,1 and
     * now 3,1. Any other mix, or a set mNewPage, reports an update.
     */
    public boolean isBookUpdated() {
        boolean updated = true;
        NoteLog.debug("isBookUpdate old:" + mOldActionCount + "," + mOldUndoCount + ";now:" + mActionCount + ","
                + mUndoCount);
        if (!mNewPage && ((mOldActionCount == 0 && mOldUndoCount == 0 && (mActionCount == mUndoCount)))) {
            updated = false;
        } else if (!mNewPage && (mOldActionCount == mActionCount && mOldUndoCount == mUndoCount)) {
            updated = false;
        }
        return updated;
    }

    /**
     * Saves bookmarks, then saves the page and waits for the thumbnail save to end. It then writes
     * the book JSON with the last viewed page. Unlike saveBookData, it does not snapshot the
     * counters.
     */
    public void saveBookThumbnail() {
        NoteLog.info("## NoteBook saveBookThumbnail called..");

        mBookmarksManager.save(mBookFolder);
        doSavePageHandle(false, false);
        mNoteBookData.setLastViewPageUUID(mCurrentPageUUID);
        NoteBookUtils.saveNoteJsonFile(mBookFolder, mNoteBookData);
    }

    /**
     * With null jsonData, only the folder and UUID are set and the service is told. Otherwise it
     * records this book as last opened, builds the recording list and popup, loads all bookmarks,
     * then loads the page. A lastPageIndex of -1 selects the last page, e.g. 5 pages give index 4.
     */
    public void loadBook(String bookFolder, String uuid, int lastPageIndex, NoteBookJsonData jsonData) {
        mBookFolder = bookFolder;
        mBookUuid = uuid;
        mBookChanged = false;

        if (jsonData != null) {
            saveLastOpenedBookName(mBookUuid);
            NoteUtil.checkThumbnailFolder(mBookFolder);
            mNoteBookData = jsonData;
            mAudioRecordJsonData = new AudioRecordJsonData(mBookUuid);
            setAudioListdMenuItemandView();
            if (lastPageIndex == -1) {
                lastPageIndex = mNoteBookData.getTotalPage() - 1;
            }
            mCurrentPageIndex = lastPageIndex;

            // Load all bookmarks of this book
            mBookmarksManager.load(mBookUuid, mBookFolder);

            loadPage(lastPageIndex);
        }
        // Runs even with null jsonData, so the service is given the same book UUID.
        if (mIMediaService != null) {
            try {
                mIMediaService.loadBookData(mBookUuid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Types 1 and 5 count as undos, and types 2, 3 and 4 count as actions; any other value is
     * ignored. Bookmark add and update send 4, and delete sends 5.
     */
    @Override
    public void onNotePageContentUpdate(int updateType) {
        switch (updateType) {
        case 1:
        case 5:

            mUndoCount++;
            break;

        case 2:
        case 3:
        case 4:

            mActionCount++;
            break;

        default:
            break;
        }
    }

    private void saveLastOpenedBookName(String name) {
        NoteUtil.setLastOpenedBookUuid(mContext, name);
    }

    /**
     * A new book is marked changed at once and starts with one default-named section and one new
     * page at index 0.
     */
    public void newBook(String bookFolder, String uuid) {
        mBookFolder = bookFolder;
        mBookUuid = uuid;
        mBookChanged = true;

        NoteUtil.checkThumbnailFolder(mBookFolder);

        mNoteBookData = new NoteBookJsonData(mBookFolder);
        mAudioRecordJsonData = new AudioRecordJsonData(mBookUuid);
        mCurrentPageIndex = 0;

        newSection(mContext.getResources().getString(R.string.def_section_name));
        newPage();

        if (mIMediaService != null) {
            try {
                mIMediaService.loadBookData(mBookUuid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void setNotePage(int index, String pageUUID) {
        mNoteBookData.setPage(index, pageUUID);
    }

    /**
     * Loading zeroes all counters and clears mNewPage. If the book has no UUID at that index, a
     * new page is inserted at mCurrentPageIndex instead, which may differ from the index passed
     * in.
     */
    public void loadPage(int index) {
        mNewPage = false;
        mCurrentPageUUID = mNoteBookData.getPageUuid(index);

        mOldActionCount = 0;
        mActionCount = 0;

        mOldUndoCount = 0;
        mUndoCount = 0;

        if (mCurrentPageUUID != null) {
            mNotePage.loadPageView(mBookUuid, mCurrentPageUUID, false);
            mNotePage.loadBookmarks(mBookmarksManager.getPageBookmarkDatas(mCurrentPageUUID));
        } else {
            NoteLog.info("load page Fail");
            newPage();
        }
    }

    public void newSection(String sectionName) {
        mNoteBookData.addSection(new NoteSectionData(sectionName));
    }

    /**
     * Zeroes the counters and inserts a page at the current index; the inserted page takes that
     * slot.
     */
    public void newPage() {
        mOldActionCount = 0;
        mActionCount = 0;

        mOldUndoCount = 0;
        mUndoCount = 0;
        newPage(mCurrentPageIndex);
    }

    /**
     * Setting mNewPage keeps isBookUpdated true, so the next doSavePageHandle saves this page even
     * with no edits once it has finished loading.
     */
    public void newPage(int index) {
        mNewPage = true;
        mCurrentPageUUID = mNoteBookData.insertNewPage(index);

        mNotePage.loadPageView(mBookUuid, mCurrentPageUUID, true);
    }

    /**
     * Zeroes all counters, the same reset done on page load, so a page that is not new counts as
     * unchanged.
     */
    public void setBookUpdated() {
        mOldActionCount = 0;
        mActionCount = 0;

        mOldUndoCount = 0;
        mUndoCount = 0;
    }

    /**
     * Returns the book UUID when the NotePage reports unsaved content, otherwise null.
     */
    public String hasPageUpdate() {
        String strUpdatePage = null;
        if (mNotePage.hasPageUpdate()) {
            strUpdatePage = mBookUuid;
        }
        return strUpdatePage;
    }

    /**
     * Uses -1 as the target index, which selects the waiting and clearing paths of the
     * three-argument form.
     */
    public void doSavePageHandle(boolean isOnPaused, boolean showProgress) {
        doSavePageHandle(isOnPaused, showProgress, -1);
    }

    /**
     * Ends the page editing modes, then saves only when the page has finished loading and
     * isBookUpdated is true. With showProgress, a Handler polls every 100 ms instead of blocking.
     * Without it and with targetIndex -1, the calling thread sleeps in 100 ms steps until both
     * saves end or the thread ends without saving. With any other target index, it returns without
     * waiting.
     */
    public void doSavePageHandle(boolean isOnPaused, boolean showProgress, int targetIndex) {
        List<BookmarkData> bookmarks = null;

        mNotePage.removeCameraWidget();
        mNotePage.clearLasso();
        mNotePage.disableResizeMode();
        mNotePage.stopBookmarkEditMode();

        // Bookmarks are passed to the saver only when the page reports an update; otherwise the
        // saver gets null.
        if (mNotePage.hasPageUpdate()) {
            bookmarks = mBookmarksManager.getPageBookmarkDatas(mCurrentPageUUID);
        }

        if (mNotePage.isLoadFinished() && isBookUpdated()) {
            // need to save , start a thread to save bmp
            NoteLog.info("### Start to save handwrite/objs/bookmarks..");
            NoteLog.info("### Start to save page thumbnail..");
            mBookChanged = true;
            pageSaverThread = new PageThumbnailSave(mCurrentPageUUID, mBookFolder, null, bookmarks, new PageThumbConfig(
                    PageThumbConfig.FLAG_NORMAL_THUMB | PageThumbConfig.FLAG_MINI_THUMB | PageThumbConfig.FLAG_MICRO_THUMB));
            // Both cache bitmaps are taken here, before destroyDrawingCacheBitmap and savePageView
            // run on the next lines.
            pageSaverThread.setSourceImage(mNotePage.getDrawingCacheBitmap(false),
                    mNotePage.getDrawingCacheBitmap(true));
            pageSaverThread.start();

            mNotePage.destroyDrawingCacheBitmap();
            mNotePage.savePageView();

            if (showProgress) {
                // The Handler belongs to the calling thread's looper, so the checks below run on
                // that thread. If isOnPaused, the page is cleared there once both saves are done.
                Handler waitHandle = new Handler();
                waitHandle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mNotePage.isSaveFinished() && pageSaverThread.isPageSaved()) {
                                NoteLog.info("### Page thumbnail saved ...");
                                if (isOnPaused) {
                                    mNotePage.clearPage();
                                    BitmapLruCache.cleanBitmapCache(mContext);
                                }
                            } else {
                                // A thread that has finished without saving is logged and polling
                                // stops; otherwise the same Runnable is posted again after 100 ms.
                                if (!pageSaverThread.isPageSaved() && pageSaverThread.isFinished()) {
                                    NoteLog.error("### saving page thumbnail fail!!!");
                                } else {
                                    NoteLog.info("### Wait for saving page thumbnail complete!!!");
                                    Handler waitHandle = new Handler();
                                    waitHandle.postDelayed(this, 100);
                                }
                            }
                        } catch (Exception e) {
                            NoteLog.error("Exception happend in Posted Runnable");
                            e.printStackTrace();
                        }
                    }
                }, 100);
            } else {
                if (targetIndex == -1) {
                    // Loops until both NotePage and the thumbnail thread are done. A thread that
                    // has ended without saving breaks the loop, so it cannot spin for ever.
                    while (!mNotePage.isSaveFinished() || !pageSaverThread.isPageSaved()) {
                        if (!pageSaverThread.isPageSaved() && pageSaverThread.isFinished()) {
                            NoteLog.error("### saving page thumbnail fail!!!");
                            break;
                        }
                        try {
                            NoteLog.info("### Wait for saving page thumbnail complete!!!");
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            mNewPage = false;
            NoteLog.info("### Page thumbnail saved ...");
        } else {
            NoteLog.info("## Page no need to save --> isLoadFinished: " + mNotePage.isLoadFinished() + " mNewPage:"
                    + mNewPage + "update: " + mNotePage.hasPageUpdate() + " isBookUpdated:" + isBookUpdated());

        }

        // Only the blocking path clears the page here. The showProgress path clears it inside the
        // posted Runnable, and page switches that pass a target index keep it.
        if (targetIndex == -1 && isOnPaused && !showProgress) {
            mNotePage.clearPage();
            BitmapLruCache.cleanBitmapCache(mContext);
        }
    }

    /**
     * True while either the page save or the thumbnail thread is still running; before any thread
     * exists, only the page save counts.
     */
    public boolean checkPageThumbnailSaving() {
        return !mNotePage.isSaveFinished() || (pageSaverThread != null && !pageSaverThread.isPageSaved());
    }

    /**
     * Returns true while the page has not finished loading.
     */
    public boolean checkPageLoadFinished() {
        return !mNotePage.isLoadFinished();
    }

    /**
     * Interrupts any thumbnail thread and drops it, then clears the page and the bitmap cache.
     */
    public void resetPageThumbnailSave() {
        if (pageSaverThread != null) {
            pageSaverThread.interrupt();
            pageSaverThread = null;
        }
        mNotePage.clearPage();
        BitmapLruCache.cleanBitmapCache(mContext);
    }

    /**
     * Saves and clears the current page first, paused and blocking. atHead inserts at the current
     * index, so the new page comes before the old one; otherwise it goes after it. With current
     * index 2, atHead gives 2, and otherwise 3, which also becomes the current index.
     */
    public int insertPage(boolean atHead) {
        int index;

        doSavePageHandle(true, false, -1);

        if (atHead) {
            index = mCurrentPageIndex;
        } else {
            mCurrentPageIndex++;
            index = mCurrentPageIndex;
        }
        newPage();

        return index;
    }

    /**
     * Builds a view from the saved thumbnail PNG of the page at index, in the type 2 thumbnail
     * folder. The template background is always set, so when the file is missing only the
     * background shows.
     */
    public PageAnimationView getPageView(int index) {
        String baseFolder = NoteUtil.getBookThumbnailsFolderPath(mBookUuid, 2);
        String saveFile = baseFolder + "/" + mNoteBookData.getPageUuid(index) + ".png";
        File imgFile = new File(saveFile);
        Bitmap pageBitmap;

        PageAnimationView mMyCache = new PageAnimationView(mContext.getApplicationContext());
        if (imgFile.exists()) {
            pageBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            mMyCache.setBackgroundResource(NoteUtil.getPageTypeNormalBackgroundResId(mBookPageTemplate));
            mMyCache.setBitmap(pageBitmap);
        } else {
            mMyCache.setBackgroundResource(NoteUtil.getPageTypeNormalBackgroundResId(mBookPageTemplate));
        }

        return mMyCache;
    }

    /**
     * Unsaved content comes from the live drawing cache, kept in mDrawingCache until
     * flushCurrentPageView; otherwise the saved thumbnail is used.
     */
    public PageAnimationView getCurrentPageView() {
        PageAnimationView mMyCache;

        if (mNotePage.hasPageUpdate()) {
            mDrawingCache = mNotePage.getDrawingCacheBitmap(false);
            mMyCache = new PageAnimationView(mContext.getApplicationContext());
            mMyCache.setBitmap(mDrawingCache.getBitmap());
            mNotePage.destroyDrawingCacheBitmap();
        } else {
            mMyCache = getPageView(mCurrentPageIndex);
        }

        return mMyCache;
    }

    public void flushCurrentPageView() {
        if (mDrawingCache != null) {
            mDrawingCache.recycle();
            mDrawingCache = null;
        }
    }

    /**
     * Saves the current page without waiting and without clearing it, then only moves the index;
     * the target page is not loaded here. Passing the current index does nothing.
     */
    public void goToPage(int index) {
        if (index != mCurrentPageIndex) {
            NoteLog.info("## go to Page: " + index);

            doSavePageHandle(true, false, index);
            mCurrentPageIndex = index;
        }
    }

    /**
     * Clamps at the last page: with 5 pages and index 4, it returns 4.
     */
    public int getNextPageIndex() {
        if (mCurrentPageIndex < mNoteBookData.getTotalPage() - 1) {
            return mCurrentPageIndex + 1;
        } else {
            return mCurrentPageIndex;
        }
    }

    /**
     * Clamps at the first page, so index 0 returns 0.
     */
    public int getPrePageIndex() {
        if (mCurrentPageIndex > 0) {
            return mCurrentPageIndex - 1;
        } else {
            return mCurrentPageIndex;
        }
    }

    /**
     * Also true for any index beyond the end.
     */
    public boolean isLastPage(int currentIndex) {
        return currentIndex >= (mNoteBookData.getTotalPage() - 1) ? true : false;
    }

    public int getTotalPage() {
        return mNoteBookData.getTotalPage();
    }

    public int getCurrentPageIndex() {
        return mCurrentPageIndex;
    }

    public String getCurrentPageUUID() {
        return mCurrentPageUUID;
    }

    public String getBookFolder() {
        return mBookFolder;
    }

    public String getBookUuid() {
        return mBookUuid;
    }

    public boolean isBookChanged() {
        return mBookChanged;
    }

    public int getBookPageTemplateId() {
        NoteLog.info("## getPageTemplateId: " + mBookPageTemplate);
        return mBookPageTemplate;
    }

    public void setBookPageTemplateId(int pageId) {
        NoteLog.info("## setPageTemplateId: " + pageId);
        mBookPageTemplate = pageId;
    }

    /**
     * Creates the popup and its list once, bound to mBaseAdapter. Later calls only refresh the
     * count shown by the activity, which is 0 when no record data exists yet.
     */
    public void setAudioListdMenuItemandView() {

        if (mAudioListPopupWindow == null) {
            View pwLayout = mLayoutInflater.inflate(R.layout.record_audio_list_dialog_layout, null);
            mAudioListPopupWindow = new PopupWindow(pwLayout, mAudioListWidth, mAudioListHeightOne);
            mRecordListView = (ListView) pwLayout.findViewById(R.id.record_dialog_record_list);
            mRecordListView.setAdapter(mBaseAdapter);
            mAudioListPopupWindow.setOutsideTouchable(true);
            mAudioListPopupWindow.setFocusable(true);
            // An empty background drawable is set together with setOutsideTouchable, so touches
            // outside the popup can dismiss it.
            mAudioListPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        }
        int count = 0;
        if (mAudioRecordJsonData != null) {
            count = mAudioRecordJsonData.getRecordFileSize();
        }
        mActivity.setAudioListCount(count);
    }

    public void dismissAudioListDialog() {
        if (mAudioListPopupWindow != null && mAudioListPopupWindow.isShowing()) {
            mAudioListPopupWindow.dismiss();
        }
    }

    /**
     * Toggles the popup and needs the popup built by setAudioListdMenuItemandView. Opening it
     * while stopped forgets the last played file, so no row shows the playing controls and the
     * extra height is left out.
     */
    public void showAudioListDialog() {
        if (mAudioListPopupWindow.isShowing()) {
            mAudioListPopupWindow.dismiss();
        } else {
            if (mAudioPlayingStatus == AUDIOPLAYSTATUS.STATUS_STOP)
                mAudioPlayingFileName = null;
            mAudioListPopupWindow.showAsDropDown(mActivity.getAudioListMenuItem(), 10, 0);

            updateAudioListView();
        }
    }

    /**
     * Resizes by record count: 0 closes the popup, 1 and 2 use their own heights, and 3 or more
     * use the three-row height.
     */
    private void updateAudioListView() {
        int count = mAudioRecordJsonData.getRecordFileSize();
        mActivity.setAudioListCount(count);
        switch (count) {
        case 0:
            if (mAudioListPopupWindow.isShowing())
                mAudioListPopupWindow.dismiss();
            break;

        case 1:
            updateHeightOfPopupWindow(mAudioListHeightOne);
            break;

        case 2:
            updateHeightOfPopupWindow(mAudioListHeightTwo);
            break;

        default:
            updateHeightOfPopupWindow(mAudioListHeightThree);
            break;
        }

        mBaseAdapter.notifyDataSetChanged();
    }

    /**
     * Adds the playing-row height while a file is marked playing; e.g. two records plus a playing
     * file give mAudioListHeightTwo + mAudioListHeightPlaying. A shown popup is updated in place,
     * and a hidden one just gets the new height.
     */
    private void updateHeightOfPopupWindow(int height) {
        if (mAudioPlayingFileName != null) {
            height += mAudioListHeightPlaying;
        }

        if (mAudioListPopupWindow.isShowing()) {
            mAudioListPopupWindow.update(mAudioListWidth, height);
        } else {
            mAudioListPopupWindow.setHeight(height);
        }
    }

    /**
     * Formats milliseconds as mm:ss, or as hh:mm:ss from one hour up. For example, 65,000 ms gives
     * 01:05, and 3,725,000 ms gives 3725 s, which is 01:02:05.
     */
    private static String getTimeString(int msec) {
        int totalSeconds = (msec / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        String positionString;
        positionString = String.format("%02d:%02d", minutes, seconds);
        if (totalSeconds >= 3600) {
            int hours = totalSeconds / 3600;
            minutes = (totalSeconds % 3600) / 60;
            positionString = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        return positionString;
    }

    /**
     * Uses the cached duration when it is non-zero; otherwise it reads the duration metadata of
     * the file in the record folder. A failed read, including an unparsable value, is stored as 0,
     * so the file is tried again on the next call.
     */
    private int getDurationOfAudio(String name) {
        int duration = 0;

        if (mRecordTimeList.containsKey(name)) {
            duration = mRecordTimeList.get(name);
        }
        if (duration == 0) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                if (mmr != null && !name.equals(null)) {
                    mmr.setDataSource(mRecordFolder + name);
                    duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                }
            } catch (RuntimeException e) {
                duration = 0;
            }
            mRecordTimeList.put(name, duration);
            try {
                mmr.release();
            } catch (java.io.IOException e) { // declared since API 29
            }
        }

        return duration;
    }

    /**
     * The dialog is built and shown on first use; later calls rebind the record and title only
     * while it is hidden. The chosen option is handled in mOnItemClickListener.
     */
    private void showOptionDialog(AudioRecordData data) {
        if (mRecordOptionDialog == null) {
            String[] options = { mResources.getString(R.string.rename),
                    mResources.getString(R.string.delete) };
            ArrayAdapter<String> listAdapter = new ArrayAdapter<>(mContext,
                    android.R.layout.simple_expandable_list_item_1, options);
            mRecordOptionDialog = new AcerStyleListViewDialog(mContext);
            mRecordOptionDialog.show();
            mRecordOptionDialog.setTag(data);
            mRecordOptionDialog.setTitle(data.getAudioName());
            mRecordOptionDialog.setList(listAdapter, mOnItemClickListener);
            mRecordOptionDialog.setSelector(R.drawable.popup_menu_item_bg);
        }

        if (!mRecordOptionDialog.isShowing()) {
            mRecordOptionDialog.setTag(data);
            mRecordOptionDialog.setTitle(data.getAudioName());
            mRecordOptionDialog.show();
        }
    }

    /**
     * Created once. The OK button's tag carries the record file name and is reset on each later
     * showing, so the listener deletes the latest choice.
     */
    private void showDeleteDialog(String recordFileName) {
        if (mRecordDeleteDialog == null) {
            mRecordDeleteDialog = new AcerStyleDialog(mContext, R.string.delete, 0);
            mRecordDeleteDialog.show();

            mRecordDeleteDialog.setText(R.string.delete_record_message);
            Button mButton = (Button) mRecordDeleteDialog.findViewById(R.id.dialog_body_button_ok);
            mButton.setText(R.string.btn_ok);
            mButton.setTag(recordFileName);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRecordDeleteDialog.dismiss();
                    String deleteName = (String) v.getTag();

                    // Clearing the playing name stops the list from showing the playing controls
                    // and extra height for a deleted file.
                    if (mAudioPlayingFileName != null && deleteName.equals(mAudioPlayingFileName)) {
                        mAudioPlayingFileName = null;
                    }

                    try {
                        // The local list is not changed here; the listener's deleteAudio does that
                        // when it is called.
                        mIMediaService.deleteAudio(deleteName);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }
            });

            mButton = (Button) mRecordDeleteDialog.findViewById(R.id.dialog_body_button_cancel);
            mButton.setText(R.string.btn_cancel);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRecordDeleteDialog.dismiss();
                }
            });
        }
        if (!mRecordDeleteDialog.isShowing()) {
            Button mButton = (Button) mRecordDeleteDialog.findViewById(R.id.dialog_body_button_ok);
            mButton.setTag(recordFileName);
            mRecordDeleteDialog.show();
        }
    }

    /**
     * Created once, then reused. isNewItem selects the title for a new recording and shows the
     * check box that turns the dialog off for later recordings. The record is kept as the input's
     * tag, so the OK handler renames the one currently shown.
     */
    private void showRenameDialog(final AudioRecordData data, final boolean isNewItem) {
        if (mRecordRenameDialog == null) {
            mRecordRenameDialog = new AcerStyleDialog(mContext, R.string.rename, R.layout.record_rename_dialog);
            mRecordRenameDialog.show();

            mRecordRenameInput = (InputEditText) mRecordRenameDialog.findViewById(R.id.record_rename_dialog_edittext);
            mRecordRenameInput.setText(data.getAudioName());
            mRecordRenameInput.setSelection(0, data.getAudioName().length());
            mRecordRenameInput.setTag(data);
            mRecordRenameInput.addTextChangedListener(mRecordRenameTextWatcher);

            // Names longer than AUDIO_NAME_LIMIT characters are cut off at input.
            InputFilter[] filters = { new InputFilter.LengthFilter(AUDIO_NAME_LIMIT) };
            mRecordRenameInput.setFilters(filters);

            mRecordRenameCheckLayout = (LinearLayout) mRecordRenameDialog
                    .findViewById(R.id.record_rename_dialog_check_layout);
            mRecordRenameCheckBox = (CheckBox) mRecordRenameDialog.findViewById(R.id.record_rename_dialog_checkbox);
            if (isNewItem) {
                mRecordRenameDialog.setDialogTitleId(R.string.new_recording_name);
                mRecordRenameCheckLayout.setVisibility(View.VISIBLE);
            } else {
                mRecordRenameDialog.setDialogTitleId(R.string.rename);
                mRecordRenameCheckLayout.setVisibility(View.GONE);
            }

            mRecordRenameokButton = (Button) mRecordRenameDialog.findViewById(R.id.audio_rename_dialog_button_ok);
            mRecordRenameokButton.setText(R.string.btn_ok);
            mRecordRenameokButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeypad();
                    mRecordRenameDialog.dismiss();

                    String newString = mRecordRenameInput.getText().toString();
                    AudioRecordData tagData = (AudioRecordData) mRecordRenameInput.getTag();
                    // The service is called only for a changed name, keyed by the record file
                    // name.
                    if (!tagData.getAudioName().equals(newString)) {
                        try {
                            mIMediaService.renameAudio(tagData.getRecordFileName(), newString);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    // The opt-out applies only when the check box was visible, that is, for a new
                    // recording; it is saved through NoteUtil.
                    if (mRecordRenameCheckLayout.getVisibility() == View.VISIBLE
                            && mRecordRenameCheckBox.isChecked()) {
                        isHideShowNewRecrdingRenameDialog = true;
                        NoteUtil.setHideNewRecordingRename(mContext);
                    }
                }
            });

            Button mButton = (Button) mRecordRenameDialog.findViewById(R.id.audio_rename_dialog_button_cancel);
            mButton.setText(R.string.btn_cancel);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeypad();
                    mRecordRenameDialog.dismiss();
                }
            });
        }

        if (!mRecordRenameDialog.isShowing()) {
            mRecordRenameInput.setText(data.getAudioName());
            mRecordRenameInput.setSelection(0, data.getAudioName().length());
            mRecordRenameInput.setTag(data);

            if (isNewItem) {
                mRecordRenameDialog.setDialogTitleId(R.string.new_recording_name);
                mRecordRenameCheckLayout.setVisibility(View.VISIBLE);
            } else {
                mRecordRenameDialog.setDialogTitleId(R.string.rename);
                mRecordRenameCheckLayout.setVisibility(View.GONE);
            }

            mRecordRenameDialog.show();
        }
    }

    /**
     * Uses the rename input's window token, so it only works after the rename dialog has been
     * built.
     */
    private void hideKeypad() {
        InputMethodManager im = (InputMethodManager) mContext.getApplicationContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(mRecordRenameInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Reasons 0 and 1 come from the service, and WARNING_MAX_BOOKMARK_COUNT from the bookmark
     * view; other values keep the generic title text. The dialog is created once, and while it is
     * already showing, a new message is not applied.
     */
    private void showWarningDialog(int reason) {
        String showString = mResources.getText(R.string.warning_dialog_title).toString();

        // 0: maximum number of records, 1: maximum record duration
        switch (reason) {
        case 0:
            showString = mResources.getText(R.string.record_number_maximum_warning_dialog).toString();
            break;

        case 1:
            showString = mResources.getText(R.string.record_duration_maximum_warning_dialog).toString();
            break;

        case WARNING_MAX_BOOKMARK_COUNT:
            showString = String.format(mResources.getText(R.string.warning_bookmark_max).toString(), 100);
            break;

        default:
            break;
        }

        if (mWarningDialog == null) {
            mWarningDialog = new AcerStyleDialog(mContext, R.string.warning_dialog_title, 1);
            mWarningDialog.show();

            mWarningDialog.setText(showString);
            Button mButton = (Button) mWarningDialog.findViewById(R.id.dialog_body_button_ok);
            mButton.setText(R.string.btn_ok);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mWarningDialog.dismiss();
                }
            });
        }
        if (!mWarningDialog.isShowing()) {
            mWarningDialog.setText(showString);
            mWarningDialog.show();
        }
    }

    /**
     * Holds the views of one list row, found once when the row is inflated and reused when the row
     * is recycled. The click, long click, pause, option and seek listeners are shared by all rows.
     */
    private class ViewHolder {
        private AudioRecordData data;
        private TextView nameView;
        private TextView timeView;
        private ImageButton pauseBtn;
        private ImageButton optionBtn;
        private View paddingBottomLayout;
        private View playingLayout;
        private SeekBar seekBar;

        public ViewHolder(View view) {
            view.setOnLongClickListener(mOnLongClickListener);
            view.setOnClickListener(mOnClickListener);

            optionBtn = (ImageButton) view.findViewById(R.id.record_list_item_option_btn);
            nameView = (TextView) view.findViewById(R.id.record_list_item_name);
            timeView = (TextView) view.findViewById(R.id.record_list_item_time);
            paddingBottomLayout = view.findViewById(R.id.record_list_item_padding_bottom);
            playingLayout = (LinearLayout) view.findViewById(R.id.record_list_item_playing_layout);
            pauseBtn = (ImageButton) playingLayout.findViewById(R.id.record_list_item_pause_btn);
            seekBar = (SeekBar) playingLayout.findViewById(R.id.record_list_item_seekbar);

            // From API 21, the track is drawn unsplit and the thumb offset is set to a third of
            // the control drawable's width.
            if (Build.VERSION.SDK_INT >= 21) {
                seekBar.setSplitTrack(false);
                Drawable thumb = mContext.getResources().getDrawable(R.drawable.control);
                seekBar.setThumbOffset((int) (thumb.getIntrinsicWidth() / 3));
            }
            pauseBtn.setOnClickListener(mPauseOnClickListener);
            optionBtn.setOnClickListener(mOptionOnClickListener);

            timeView.setText("");
            seekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        }

    }

    /**
     * Tapping the row of the marked file restarts it from 0 when stopped and otherwise sends
     * pausePlayAudio. Tapping any other row starts that file from 0.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder vh = (ViewHolder) v.getTag();
            String name = vh.data.getRecordFileName();

            try {
                if (name.equals(mAudioPlayingFileName)) {
                    if (mAudioPlayingStatus == AUDIOPLAYSTATUS.STATUS_STOP) {
                        mIMediaService.startPlayAudio(mAudioPlayingFileName, 0);
                    } else {
                        mIMediaService.pausePlayAudio();
                    }
                } else {
                    mIMediaService.startPlayAudio(name, 0);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A long press opens the rename and delete options for the row's record; returning true
     * consumes the event.
     */
    private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            ViewHolder vh = (ViewHolder) v.getTag();
            showOptionDialog(vh.data);
            return true;
        }
    };

    /**
     * The pause button acts only on the marked file, in the same way as a tap on its row.
     */
    private View.OnClickListener mPauseOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (mAudioPlayingStatus == AUDIOPLAYSTATUS.STATUS_STOP) {
                    mIMediaService.startPlayAudio(mAudioPlayingFileName, 0);
                } else {
                    mIMediaService.pausePlayAudio();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener mOptionOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AudioRecordData data = (AudioRecordData) v.getTag();
            showOptionDialog(data);
        }
    };

    /**
     * Position 0 is rename and position 1 is delete, matching the order of the options array. The
     * record comes from the clicked AdapterView's tag, and the option dialog closes in every case.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AudioRecordData data = (AudioRecordData) parent.getTag();
            switch (position) {
            case 0:
                showRenameDialog(data, false);
                break;
            case 1:
                showDeleteDialog(data.getRecordFileName());
                break;

            default:
                break;
            }
            mRecordOptionDialog.dismiss();
        }
    };

    /**
     * Only user drags while not stopped seek the service. The local time and the row's time text,
     * reached through the seek bar tag, are updated at once without waiting for a callback.
     * seekStart and seekEnd bracket each drag.
     */
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && (mAudioPlayingStatus != AUDIOPLAYSTATUS.STATUS_STOP)) {
                try {
                    mIMediaService.seekTo(progress);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                mAudioPlayingTime = progress;

                TextView timeView = (TextView) seekBar.getTag();
                int duration = getDurationOfAudio(mAudioPlayingFileName);
                timeView.setText(NoteUtil.getStringFromTime(mAudioPlayingFileName, DATE_FORMAT) + " | "
                        + getTimeString(duration) + " / " + getTimeString(mAudioPlayingTime));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            try {
                mIMediaService.seekStart();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            try {
                mIMediaService.seekEnd();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Keeps the OK button disabled while the name is empty.
     */
    private TextWatcher mRecordRenameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s == null || s.length() == 0) {
                mRecordRenameokButton.setEnabled(false);
            } else {
                mRecordRenameokButton.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Reads rows straight from mAudioRecordJsonData, so that data must exist before the list is
     * shown.
     */
    private BaseAdapter mBaseAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mAudioRecordJsonData.getRecordFileSize();
        }

        @Override
        public Object getItem(int position) {
            return mAudioRecordJsonData.getRecordFile(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // Inflates a row only when there is none to recycle. Every call resets tags, text and
        // visibility, since a recycled row may have shown the playing file before. The marked
        // file's row shows the seek bar, scaled to the service's duration, and a pause or play
        // icon by status; other rows show only date and length.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;

            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.record_list_item_layout, null);
                vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // Set data
            AudioRecordData data = mAudioRecordJsonData.getRecordFile(position);
            String name = data.getRecordFileName();
            int duration = getDurationOfAudio(name);

            vh.data = data;
            vh.pauseBtn.setTag(data);
            vh.optionBtn.setTag(data);
            vh.seekBar.setTag(vh.timeView);

            vh.nameView.setText(data.getAudioName());

            if (mAudioPlayingFileName != null && name.equals(mAudioPlayingFileName)) {
                vh.timeView.setText(NoteUtil.getStringFromTime(name, DATE_FORMAT) + " | " + getTimeString(duration)
                        + " / " + getTimeString(mAudioPlayingTime));
                vh.paddingBottomLayout.setVisibility(View.GONE);
                vh.playingLayout.setVisibility(View.VISIBLE);

                vh.seekBar.setMax(mAudioPlayingDuration);
                vh.seekBar.setProgress(mAudioPlayingTime);

                if (mAudioPlayingStatus == AUDIOPLAYSTATUS.STATUS_PLAYING) {
                    vh.pauseBtn.setImageResource(R.drawable.btn_record_pause);
                } else {
                    vh.pauseBtn.setImageResource(R.drawable.btn_record_play);
                }
            } else {
                vh.timeView.setText(NoteUtil.getStringFromTime(name, DATE_FORMAT) + " | " + getTimeString(duration));
                vh.pauseBtn.setImageResource(R.drawable.btn_record_play);

                vh.paddingBottomLayout.setVisibility(View.VISIBLE);
                vh.playingLayout.setVisibility(View.GONE);
            }

            return convertView;
        }
    };

    /**
     * Registers the listener, then loads the book data. The return values of the status calls are
     * not used here; the state fields change only in listener callbacks.
     */
    public void setIMediaService(IMediaService iMediaService) {
        mIMediaService = iMediaService;
        try {
            mIMediaService.addListener(mIMediaServiceListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        try {
            mIMediaService.loadBookData(mBookUuid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        try {
            mIMediaService.getRecordingStatus();
            mIMediaService.getPlayingAudioStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs mIMediaService to be set.
     */
    public void removeListener() {
        try {
            mIMediaService.removeListener(mIMediaServiceListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callbacks from the media service; they update recording and playing state, the record list
     * and the popup.
     */
    private IMediaServiceListener.Stub mIMediaServiceListener = new IMediaServiceListener.Stub() {

        // A non-empty duration adds the record at the head of the list. The first time shown is
        // computed from StartTime, and later values come from refreshRecordingTime.
        @Override
        public void startRecording(String name, String duration, long StartTime) throws RemoteException {
            mIsRecording = true;
            mRecTime = StartTime;
            mRecordingFilaName = name;

            if (!duration.isEmpty()) {
                AudioRecordData data = new AudioRecordData(name, duration);
                mAudioRecordJsonData.addRecordFile(0, data);
            }

            int time = (int) (System.currentTimeMillis() - mRecTime);
            mActivity.refreshRecordingTime(getTimeString(time));
            mActivity.resetRecordMenu(mIsRecording);
            mActivity.showRecordAnimation();
        }

        // Clears recording state and refreshes the list. It then offers the naming dialog, unless
        // the record was saved automatically or the user turned the dialog off.
        @Override
        public void stopRecording(boolean isAutoSaved, String name, String duration) throws RemoteException {
            mIsRecording = false;
            mActivity.resetRecordMenu(mIsRecording);
            mRecTime = 0;
            mRecordingFilaName = null;

            AudioRecordData data = new AudioRecordData(name, duration);
            refreshAudioList();

            if (!isAutoSaved && !isHideShowNewRecrdingRenameDialog) {
                showRenameDialog(data, true);
            }
        }

        // State is set to playing before showAudioListDialog runs, so that method does not clear
        // mAudioPlayingFileName. The list scrolls to the file's index and opens if hidden.
        @Override
        public void startPlayingAudio(String name, int curTime, int duration) throws RemoteException {
            mAudioPlayingStatus = AUDIOPLAYSTATUS.STATUS_PLAYING;
            mAudioPlayingFileName = name;
            mAudioPlayingDuration = duration;
            mAudioPlayingTime = curTime;
            mRecordListView.setSelection(mAudioRecordJsonData.getIndexOfRecordFile(name));
            if (!mAudioListPopupWindow.isShowing()) {
                showAudioListDialog();
            }
            updateAudioListView();
        }

        @Override
        public void pausePlayingAudio(int time, boolean isPlaying) throws RemoteException {
            mAudioPlayingStatus = isPlaying ? AUDIOPLAYSTATUS.STATUS_PLAYING : AUDIOPLAYSTATUS.STATUS_PAUSE;
            mAudioPlayingTime = time;
            updateAudioListView();
        }

        // The file name is kept, so its row still shows the playing controls with time 0 until the
        // list is reopened.
        @Override
        public void stopPlayingAudio() throws RemoteException {
            mAudioPlayingStatus = AUDIOPLAYSTATUS.STATUS_STOP;
            mAudioPlayingDuration = 0;
            mAudioPlayingTime = 0;
            updateAudioListView();
        }

        @Override
        public void refreshRecordingTime(int time) throws RemoteException {
            mActivity.refreshRecordingTime(getTimeString(time));
        }

        // Only redraws the rows; the popup height stays as it is.
        @Override
        public void refreshPlayingTime(int time) throws RemoteException {
            mAudioPlayingTime = time;
            mBaseAdapter.notifyDataSetChanged();
        }

        // Appends without sorting. Sorting and redraw wait for the call with isFinished true, so a
        // run of adds refreshes only once.
        @Override
        public void addAudio(String name, String duration, boolean isFinished) throws RemoteException {
            AudioRecordData data = new AudioRecordData(name, duration);
            mAudioRecordJsonData.addRecordFile(data);

            if (isFinished) {
                refreshAudioList();
            }
        }

        @Override
        public void renameAudio(String name, String newName) throws RemoteException {
            mAudioRecordJsonData.changeRecordAudioName(name, newName);
            refreshAudioList();
        }

        // Also drops the bookmarks tied to that record and its cached duration.
        @Override
        public void deleteAudio(String name) throws RemoteException {
            mAudioRecordJsonData.deleteRecordFile(name);
            mBookmarksManager.removeBookmarksForRecord(name);
            mRecordTimeList.remove(name);
            refreshAudioList();
        }

        // Sorts the records, then resizes and redraws the popup.
        @Override
        public void refreshAudioList() throws RemoteException {
            mAudioRecordJsonData.sortRecoFileList();
            updateAudioListView();
        }

        @Override
        public void showRecordingWarningDialog(int reason) throws RemoteException {
            showWarningDialog(reason);
        }

    };

    /**
     * Toggles recording based on the local flag; isHome is passed only when stopping.
     */
    public void doRecord(boolean isHome) {
        if (mIsRecording) {
            stopRecord(isHome);
        } else {
            startRecord();
        }
    }

    public void startRecord() {
        try {
            mIMediaService.startRecord();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void stopRecord(boolean isHome) {
        try {
            mIMediaService.stopRecord(isHome);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void startPlayAudio(String name, int start) {
        try {
            mIMediaService.startPlayAudio(name, start);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void pausePlayAudio() {
        try {
            mIMediaService.pausePlayAudio();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void stopPlayAudio() {
        try {
            mIMediaService.stopPlayAudio();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops any recording with isHome true, and stops any playing or paused audio.
     */
    public void cancelRecordFunction() {
        if (mIsRecording) {
            stopRecord(true);
        }

        if (mAudioPlayingStatus != AUDIOPLAYSTATUS.STATUS_STOP) {
            stopPlayAudio();
        }
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public int getRecordFileSize() {
        return mAudioRecordJsonData.getRecordFileSize();
    }

    public String getRecordingFileName() {
        return mRecordingFilaName;
    }

    /**
     * Offset of time from the recording start, or 0 when not recording; e.g. a start of 4,000 and
     * a time of 10,000 give 6,000.
     */
    public long getRecordingTime(long time) {
        return (mRecTime > 0) ? (time - mRecTime) : 0;
    }

}
