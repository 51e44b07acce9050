/*
 * Runs the note app's 3D browsing screen on a min3d renderer. A horizontal list of books opens
 * into a notebook, a page grid, a bookmarks view or a vertical session view, and selection modes
 * let the user delete books or pages. Screens are Stage values on a stack: requestStateTransition
 * pushes or pops one stage and starts its animation, and each animation-end callback calls
 * handleStateTransition, which issues the next request queued in mBowseRequsetList, so multi-step
 * jumps such as those built by handleIntent run one stage at a time on the GL thread. Events from
 * the bound Drive, media and file-observer services are posted to the GL handler and become list
 * reloads, cache evictions and sync-button updates. PortalHandler shows toasts, the progress bar
 * and popups, and switches continuous rendering off once no render keep-alive message is pending;
 * NoteBitmapManager decodes covers and thumbnails, drawing page thumbnails over each book's
 * template background.
 */
package com.galdador.android.acernote.ui;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import min3d.core.GContext;
import min3d.core.Object3d;
import min3d.core.Object3dContainer;
import min3d.core.RendererActivity;
import min3d.core.RendererGLSurfaceView;
import min3d.util.GLHandler;
import min3d.vos.Light;
import min3d.vos.LightType;
import min3d.vos.Number3d;
import min3d.vos.Ray;

import com.galdador.android.acernote.FontsOverride;
import com.galdador.android.acernote.GlobalApp;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.data.ByteArrayBitmapInputStream;
import com.galdador.android.acernote.data.DataConstants;
import com.galdador.android.acernote.data.NoteDecompress;
import com.galdador.android.acernote.database.NoteDataSQLite;
import com.galdador.android.acernote.fileobserver.FileObserverServiceConnection;
import com.galdador.android.acernote.fileobserver.NotifyObject;
import com.galdador.android.acernote.fileobserver.ObserverAction;
import com.galdador.android.acernote.fileobserver.ObserverEventInfo;
import com.galdador.android.acernote.googledrive.GoogleDriveService;
import com.galdador.android.acernote.googledrive.IGoogleDriveService;
import com.galdador.android.acernote.googledrive.IGoogleDriveServiceListener;
import com.galdador.android.acernote.mediaservice.IMediaService;
import com.galdador.android.acernote.mediaservice.MediaService;
import com.galdador.android.acernote.referral.ReferralUtils;
import com.galdador.android.nativebitmap.NativeBitmap;
import com.galdador.android.nativebitmap.NativeBitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

public class Portal extends RendererActivity implements
        SessionView.SessionViewEventListener, PopupListView.PopupListViewListener {
    /**
     * Both derived flags AND a false literal with RELEASE, so DEBUG and GA_STAGE_REPORT are false
     * whatever RELEASE holds.
     */
    private static final boolean RELEASE = true;
    private static final boolean DEBUG = false && RELEASE;
    private static final boolean GA_STAGE_REPORT = false && RELEASE;
    private static final String TAG = "Portal";

    /**
     * Buffer size handed to BufferedInputStream in decodeBufferedInputStream for every cover,
     * bookmark and page thumbnail file read from disk.
     */
    private static final int DECODE_BUFFER_SIZE = 8192; // bytes
    /**
     * Stage type masks tested by Stage.isType as (mask & filter) > 0. ALL is 0, so a stage built
     * with ALL answers false to every filter, and isType(ALL) is false for every stage. Only
     * ONLY_JUST_BACK (bit 1) can match, and requestStateTransition uses it to make a stage accept
     * nothing but JUST_BACK.
     */
    private static final int ALL = 0;
    private static final int ONLY_JUST_BACK = 1;
    /**
     * Output file URI of the pending camera capture. startCameraTakePic sets it, request code 2
     * reads it on RESULT_OK, and a cancelled request 1 or 2 clears it.
     */
    private Uri mImageUri = null;

    /**
     * The what codes of PortalHandler messages. handlePortalMessage treats every other what value
     * as a render-event id, so render event ids must stay clear of 0, 1 and 2.
     */
    public static final int MSG_SHOW_TOAST = 0;
    public static final int MSG_SHOW_PROGRESS_BAR = 1;
    public static final int MSG_DISMISS_PROGRESS_BAR = 2;

    // action bar menu
    private final int[] MENU_ACTION_BAR_RES_ID = { R.string.menu_select_all };
    // overview menu
    private final int[] MENU_OVERVIEW_CONTENT_RES_ID = { R.string.delete,
            R.string.menu_welcome_tour, R.string.setting_get_premium,
            R.string.setting_referrals, R.string.settings };
    /**
     * onItemClick maps a clicked row back through the same array by position, so each array's
     * order must match the rows shown. This variant adds the Drive upload row and is shown when
     * the Drive service reports at least one book to update.
     */
    private final int[] MENU_OVERVIEW_CONTENT_WITH_UPDATE_BOOK_RES_ID = {
            R.string.delete, R.string.menu_google_drive_upload,
            R.string.menu_welcome_tour, R.string.setting_get_premium,
            R.string.setting_referrals, R.string.settings };
    // grid view menu
    private final int[] MENU_GRIDVIEW_CONTENT_WITH_UPDATE_RES_ID = {
            R.string.menu_new_section, R.string.menu_select_page_mode,
            R.string.menu_google_drive_upload, R.string.search_str,
            R.string.menu_welcome_tour };
    /**
     * Grid-view menu without the Drive upload row. showGridViewMenu picks the WITH_UPDATE array
     * instead when the current book's sync status is anything but UNSYNC.
     */
    private final int[] MENU_GRIDVIEW_CONTENT_RES_ID = {
            R.string.menu_new_section, R.string.menu_select_page_mode,
            R.string.search_str, R.string.menu_welcome_tour };

    /**
     * The array the last overview menu was actually built from, kept so onItemClick resolves the
     * clicked position against the list that was displayed; mGridViewMenuResId does the same for
     * the grid menu.
     */
    private int[] mOverViewMenuResId;
    private int[] mGridViewMenuResId;

    /**
     * Screen states kept on mStack. Each carries a title colour, four toolbar drawables (a 0 entry
     * hides that slot and a null array leaves the bar unchanged), a type mask and a layer. A
     * forward push needs a layer at least as high as the top's, and a backward withdrawal fails if
     * a higher-layer stage sits above the target. handleIntent and handleStateTransition compare
     * ordinal(), not mIndex, so declaration order decides which queued requests count as already
     * met: OVERVIEW is 0, SESSIONVIEW 6 and JUST_BACK 7.
     */
    private enum Stage {
        OVERVIEW(0, R.color.action_bar_title_overview, new int[] { 0,
                R.drawable.toolbar_btn_serach, R.drawable.toolbar_btn_add_black,
                R.drawable.toolbar_btn_menu_black }, ALL, 0),
        SELECT_BOOK_MODE(OVERVIEW.getIndex() + 1, R.color.action_bar_title_overview, new int[] {
                R.drawable.btn_close, 0, 0,
                R.drawable.btn_delete }, ONLY_JUST_BACK, Integer.MAX_VALUE),
        NOTEBOOK(SELECT_BOOK_MODE.getIndex() + 1, R.color.action_bar_title_overview, null, ALL,
                1),
        GRIDVIEW(NOTEBOOK.getIndex() + 1, R.color.action_bar_title_other, new int[] { 0, 0,
                R.drawable.btn_overview, R.drawable.toolbar_btn_menu_white }, ALL, 2),
        SELECT_PAGE_MODE(GRIDVIEW.getIndex() + 1, R.color.action_bar_title_overview, new int[] {
                R.drawable.btn_close, 0, R.drawable.btn_move,
                R.drawable.btn_delete }, ONLY_JUST_BACK, Integer.MAX_VALUE),
        BOOKMARKS(GRIDVIEW.getIndex() + 1, R.color.action_bar_title_other, new int[] { 0, 0, 0,
                R.drawable.btn_overview }, ALL, 3),
        SESSIONVIEW(BOOKMARKS.getIndex() + 1, R.color.action_bar_title_other, null, ALL, 3),
        JUST_BACK(SESSIONVIEW.getIndex() + 1, R.color.action_bar_title_other, null, ALL, -1);

        private int mIndex;
        private int mFontColor;
        private int[] mBtnIds;
        private int mTypeMask;
        private int mLayer;

        Stage(int index, int color, int[] ids, int type, int layer) {
            mIndex = index;
            mFontColor = color;
            mBtnIds = ids;
            mTypeMask = type;
            mLayer = layer;
        }

        public int getIndex() {
            return mIndex;
        }

        public int getFontColor() {
            return mFontColor;
        }

        /**
         * Replaces the button array on the shared enum constant, so every later transition to that
         * stage sees the change for the rest of the process.
         */
        public void setButtons(int[] ids) {
            mBtnIds = ids;
        }

        public int[] getButtons() {
            return mBtnIds;
        }

        /**
         * True when any bit of filter is set in the mask. Example: SELECT_BOOK_MODE has mask 1, so
         * isType(ONLY_JUST_BACK) is 1 & 1 = 1 > 0, true. OVERVIEW has mask 0, so the same test
         * gives 0 & 1 = 0, false.
         */
        public boolean isType(int filter) {
            return (mTypeMask & filter) > 0;
        }

        public int getLayer() {
            return mLayer;
        }
    }

    /**
     * VERTICAL shows the session view over the scene. HORIZONTAL hides it and brings back the book
     * list and the bookmarks view (see setMode).
     */
    private enum Mode {
        HORIZONTAL, VERTICAL,
    }

    /**
     * Binds the media and Drive services and registers the broadcast receiver before any scene
     * exists. The Drive callbacks post their work to mGLHandler, which is only assigned in
     * initScene, so events that arrive earlier are dropped rather than queued.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate, task id : " + getTaskId());
        // The GLES version is set before super.onCreate so it is in place when RendererActivity's
        // own creation runs. initScene later picks the light colours from
        // RendererGLSurfaceView.getGlesVersion().
        setGlesVersion(2);
        super.onCreate(savedInstanceState);
        mContext = this;
        mResources = getGContext().getContext().getResources();
        mMediaServiceConnection = new MediaServiceConnection();
        mMediaServiceConnection.attach(this);
        mMediaServiceConnection.bind();
        mGoogleDriveConnection = new GoogleDriveConnection();
        mGoogleDriveConnection.attach(this);
        // The callback must be set before bind. onServiceConnected hands the callback current at
        // that moment to a new listener, so a later setCallback would not reach that listener.
        mGoogleDriveConnection.setCallback(new GoogleDriveConnection.Callback() {

            @Override
            public void onUploadBookComplete(String uuid, long lastUpdate) {
                if (mGLHandler != null) {
                    mGLHandler.post(new GoogleDriveUploadHandler(mBookInfos, uuid, lastUpdate) {

                        @Override
                        public void run() {
                            if (mInfos != null && mUuid != null) {
                                // mInfos is the list captured when the runnable was posted. If the
                                // book has gone from it, findBook returns -1 and nothing is shown.
                                int index = findBook(mInfos, mUuid);
                                if (index >= 0) {
                                    String bookname = mBookInfos.get(index).mName;
                                    String msg = String.format(getResources().getString(
                                            R.string.sync_over_msg), bookname);
                                    // The listener passes -1 as lastUpdate when an upload did no
                                    // update, so the completion toast appears only for real
                                    // updates, while the sync button is refreshed either way.
                                    if (mHandler != null && mLastUpdate > 0) {
                                        // A pending toast is dropped first, so a burst of
                                        // completions shows only the newest message instead of one
                                        // queued toast per book.
                                        mHandler.removeMessages(MSG_SHOW_TOAST);
                                        Message m = Message.obtain();
                                        m.what = MSG_SHOW_TOAST;
                                        m.obj = msg;
                                        mHandler.sendMessage(m);
                                    }
                                    updateSyncButton(mUuid);
                                }
                            }
                        }
                    });
                }
            }

            // Also receives delete completions (see GoogleDriveListener.onDeleteBookComplete).
            // lastUpdate is passed as 0 and only that book's sync button is redrawn.
            @Override
            public void onUploadingBook(String uuid) {
                if (mGLHandler != null) {
                    mGLHandler.post(new GoogleDriveUploadHandler(mBookInfos, uuid, 0) {

                        @Override
                        public void run() {
                            if (mUuid != null) {
                                updateSyncButton(mUuid);
                            }
                        }
                    });
                }
            }

            // Fired for a bulk upload that names no single book, so every book in the captured
            // list gets its sync button refreshed; entries without a uuid are skipped.
            @Override
            public void onUploadingAll() {
                if (mGLHandler != null) {
                    mGLHandler.post(new GoogleDriveUploadHandler(mBookInfos, null, 0) {

                        @Override
                        public void run() {
                            if (mInfos != null) {
                                for (BookInfo info : mInfos) {
                                    if (info.mUuid != null) {
                                        updateSyncButton(info.mUuid);
                                    }
                                }
                            }
                        }
                    });
                }
            }

        });
        mGoogleDriveConnection.bind();
        // The cache handed to the list, bookmarks and session views in initScene. Its loader
        // composites page thumbnails with book templates.
        mBitmapManager = new NoteBitmapManager(mContext);

        // Two actions arrive here: page-change notices, which are forwarded to the session view,
        // and delete requests, which are validated and re-sent as a delete_book_information
        // broadcast. Passing a broadcast permission means this receiver only gets broadcasts from
        // senders holding Intents.PERMISSION_NOTE_BROADCAST.
        IntentFilter filter = new IntentFilter();
        filter.addAction("fullpage_changed_information");
        filter.addAction("com.galdador.android.intent.action.DELETE_BOOKS");
        registerReceiver(mBroadcastReceiver, filter, Intents.PERMISSION_NOTE_BROADCAST, null);

        FontsOverride.setDefaultFont(this, "DEFAULT", "/system/fonts/Roboto-Light.ttf");

        mAddNoteHandler = new AddNoteHandler(this);
        // Free version only: a toast reports how many invitees the referral preferences record. It
        // is skipped when the count is 0 or less.
        if (!GlobalApp.isPremiumVersion()) {
            int inviteesNumber = ReferralUtils.getPrefInviteeCount();
            if (inviteesNumber > 0) {
                String msg = String.format(getResources().getString(
                        R.string.referral_notification), inviteesNumber);
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Leaving the foreground sets the invitee request delay to 60, against 5 in onResume; the unit
     * is whatever AddNoteHandler uses.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!GlobalApp.isPremiumVersion() && mAddNoteHandler != null) {
            mAddNoteHandler.setInviteeRequestDelayTime(60);
        }
    }

    /**
     * Subscribes three view targets to observer actions. The book list gets book create, delete
     * and modify events and mini-thumbnail changes; the bookmarks view gets bookmark thumbnail
     * changes; the session view gets page and bookmark thumbnail changes. handleObserverEvent
     * branches on the target objects each event carries, so these registrations decide which
     * branch handles an action. They are made before bind in initNoteDataObserver.
     */
    private void setNoteDataObserverListener() {
        List<ObserverAction> actions = null;
        actions = new ArrayList<ObserverAction>();
        actions.add(new ObserverAction(ObserverAction.ACTION.CREATE_BOOK));
        actions.add(new ObserverAction(ObserverAction.ACTION.DELETE_BOOKS));
        actions.add(new ObserverAction(ObserverAction.ACTION.MODIFY_PAGE_MINI_THUMBNAIL));
        actions.add(new ObserverAction(ObserverAction.ACTION.MODIFY_BOOK));

        if (mFileObserverServiceConnection != null) {
            mFileObserverServiceConnection.addObsevationEvent(new NotifyObject(
                    NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL_HORIZONTAL_VIEW), actions);
        }

        actions = new ArrayList<ObserverAction>();
        actions.add(new ObserverAction(ObserverAction.ACTION.MODIFY_BOOKMARKS_THUMBNAIL));
        if (mFileObserverServiceConnection != null) {
            mFileObserverServiceConnection.addObsevationEvent(new NotifyObject(
                    NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL_BOOKMARKS_VIEW), actions);
        }

        actions = new ArrayList<ObserverAction>();
        actions.add(new ObserverAction(ObserverAction.ACTION.MODIFY_PAGE_THUMBNAIL));
        actions.add(new ObserverAction(ObserverAction.ACTION.MODIFY_BOOKMARKS_THUMBNAIL));
        if (mFileObserverServiceConnection != null) {
            mFileObserverServiceConnection.addObsevationEvent(new NotifyObject(
                    NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL_SESSION_VIEW), actions);
        }
    }

    /**
     * Shows the progress bar, then binds the observer service. onServiceReady either deploys the
     * bundled sample books (tutorial never opened and no books yet) or simply dismisses the bar.
     * On the sample path, mDeployBooksHandler dismisses the bar later.
     */
    private void initNoteDataObserver() {
        if (mHandler != null) {
            mHandler.removeMessages(MSG_SHOW_PROGRESS_BAR);
            mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS_BAR);
        }
        mFileObserverServiceConnection = new FileObserverServiceConnection();
        mFileObserverServiceConnection.attach(this);
        mFileObserverServiceConnection
                .setCallback(new FileObserverServiceConnection.Callback() {
                    @Override
                    public void onServiceReady() {
                        // Callbacks that arrive after finish() are ignored, because onDestroy is
                        // tearing down the views they would touch.
                        if (isFinishing()) {
                            Log.d(TAG, "onServiceReady, task id : " + getTaskId());
                            return;
                        }
                        // PredataLoad reports back through mDeployBooksHandler, which chains into
                        // archive decompression and finally dismisses the progress bar.
                        if (!NoteUtil.isToturialOpened(mContext) && NoteUtil.getBookCount() == 0) {
                            mPredataLoadTask = new PredataLoad(mContext,
                                    mDeployBooksHandler);
                            mPredataLoadTask.start();
                        } else {
                            handleDismissProgressBar();
                        }
                    }

                    @Override
                    public void onEvent(ObserverEventInfo eventInfo) {
                        if (isFinishing()) {
                            Log.d(TAG, "onEvent, task id : " + getTaskId());
                            return;
                        }
                        // Events are replayed on the GL thread, so the list, bookmarks and session
                        // views and mBookInfos are changed only there. If mGLHandler is still
                        // null, the event is dropped.
                        if (mGLHandler != null) {
                            mGLHandler.post(new NoteDataObserverHandler(eventInfo) {

                                @Override
                                public void run() {
                                    handleObserverEvent(mEventInfo);
                                }
                            });
                        }
                    }
                });
        setNoteDataObserverListener();
        mFileObserverServiceConnection.bind(getTaskId(), NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL);
    }

    /**
     * Runs on the GL thread through NoteDataObserverHandler. Each action loops over the event's
     * target objects and acts only for the targets it handles. Afterwards it always schedules an
     * OBSERVER_EVENT render, so any change is drawn even if rendering had stopped.
     */
    public void handleObserverEvent(ObserverEventInfo eventInfo) {

        Log.d(TAG, "handle Observer Event: " + eventInfo.getObserverAction().mAction.toString());
        List<NotifyObject> objectList = eventInfo.getObjectList();

        switch (eventInfo.getObserverAction().mAction) {
            case CREATE_BOOK: {
                // Built fresh on each call because an AsyncTask can be executed only once. The
                // load runs in the background; onPostExecute swaps in the list, scrolls to the
                // start and dismisses the progress bar.
                AsyncTask<Void, Integer, ArrayList<BookInfo>> reloadBooks
                    = new AsyncTask<Void, Integer, ArrayList<BookInfo>>() {
                    @Override
                    protected ArrayList<BookInfo> doInBackground(Void... arg0) {
                        return loadBooksData();
                    }

                    @Override
                    protected void onPostExecute(ArrayList<BookInfo> result) {
                        mBookInfos = result;
                        if (mHorizontalListView != null) {
                            mHorizontalListView.setBookInfos(mBookInfos);
                            // After a reload the list scrolls back to its first position (index 0,
                            // offset 0).
                            mHorizontalListView.scrollTo(0, 0);
                        }
                        if (mHandler != null) {
                            mHandler.removeMessages(MSG_DISMISS_PROGRESS_BAR);
                            mHandler.sendEmptyMessage(MSG_DISMISS_PROGRESS_BAR);
                        }
                    }
                };

                // The break after execute keeps the reload task to one run even if the list target
                // appears more than once.
                for (NotifyObject obj : objectList) {

                    if (obj.mNotifyObj.equals(NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL_HORIZONTAL_VIEW)) {
                        // A new book reloads the list only when neither the session view nor the
                        // bookmarks view is visible; otherwise this event is ignored here.
                        if (mSessionView != null && !mSessionView.isVisible()
                                && mBookmarksView != null && !mBookmarksView.isVisible()) {

                            String bookUuid = eventInfo.getBookUuid();
                            if (mHandler != null) {
                                mHandler.removeMessages(MSG_SHOW_PROGRESS_BAR);
                                mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS_BAR);
                            }
                            reloadBooks.execute();
                            Log.d(TAG, "Event create, bookUuid is " + bookUuid);
                            break;
                        }
                    }
                }
                break;
            }
            case MODIFY_BOOK:
                for (NotifyObject obj : objectList) {

                    if (obj.mNotifyObj.equals(NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL_HORIZONTAL_VIEW)) {

                        // Without a current book there is no template to compare against, so the
                        // loop stops for this event.
                        if (mHorizontalListView.getCurrentBook() < 0) {
                            break;
                        }

                        String bookUuid = eventInfo.getBookUuid();
                        // The template is read from the current entry before oldInfo.update
                        // overwrites entries, so a template change can still be detected below.
                        int oldTemplate = mBookInfos.get(mHorizontalListView.getCurrentBook()).mTemplate;
                        HashMap<String, Object> itemInfo = NoteUtil.getBookInfo(bookUuid);
                        BookInfo info = parseData(itemInfo);
                        int index = findBook(mBookInfos, bookUuid);

                        // The existing BookInfo object is updated in place rather than replaced,
                        // so views holding it see the new values. A uuid that is not in the list
                        // is only logged.
                        if (index >= 0) {
                            BookInfo oldInfo = mBookInfos.get(index);
                            oldInfo.update(info);
                            if (mHorizontalListView != null) {
                                mHorizontalListView.reloadNoteBookJsonData(bookUuid);
                            }
                        }

                        // A new template changes the composited page thumbnails. The list reloads
                        // its template, and the book's cached normal thumbnails are evicted so
                        // they are decoded again.
                        if (oldTemplate != info.mTemplate) {
                            if (mHorizontalListView != null) {
                                mHorizontalListView.reloadPageTemplate(bookUuid);
                            }
                            removeBitmapByBookUuid(bookUuid);
                        }

                        Log.d(TAG, "Event modify, Book info:" + info);
                    }

                }

                break;

            case MODIFY_PAGE_MINI_THUMBNAIL:
                for (NotifyObject obj : objectList) {

                    if (obj.mNotifyObj.equals(NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL_HORIZONTAL_VIEW)) {
                        String bookUuid = eventInfo.getBookUuid();
                        // The cached bitmap is evicted before the list reloads that page, so the
                        // reload decodes the new file instead of hitting the stale cache entry.
                        removeBitmap(eventInfo.getPath());
                        Log.d(TAG, "Event mini thumbnail modify, bookUuid is " + bookUuid + " path:"
                                + eventInfo.getPath());

                        if (mHorizontalListView != null) {
                            mHorizontalListView.reloadPageThumbnail(bookUuid, eventInfo.getPath());
                        }
                    }
                }
                break;

            case MODIFY_PAGE_THUMBNAIL:
                for (NotifyObject obj : objectList) {

                    if (obj.mNotifyObj.equals(NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL_SESSION_VIEW)) {

                        String bookUuid = eventInfo.getBookUuid();

                        boolean isNewPage = false;
                        isNewPage = eventInfo.getNewPageStatus();
                        // Same evict-then-reload order as for mini thumbnails; isNewPage is passed
                        // unchanged to the session view.
                        removeBitmap(eventInfo.getPath());
                        if (mSessionView != null && mSessionView.isVisible()) {
                            Log.d(TAG, "reload a Book - modify (SessionView)");
                            mSessionView.reloadPageThumbnail(bookUuid, eventInfo.getPath(),
                                    isNewPage);
                        }

                    }
                }
                break;

            case MODIFY_BOOKMARKS_THUMBNAIL:
                for (NotifyObject obj : objectList) {
                    if (obj.mNotifyObj.equals(NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL_BOOKMARKS_VIEW)) {
                        // When the bookmarks view is hidden, only the cache entry is dropped, so
                        // the view decodes the new file the next time it appears.
                        if (mBookmarksView != null) {
                            if (mBookmarksView.isVisible()) {
                                Log.d(TAG, "Event bookmark modify");
                                mBookmarksView.reloadBookmarksView(eventInfo.getPath());
                            } else {
                                Log.d(TAG, "Event remove bookmark cache");
                                removeBitmap(eventInfo.getPath());
                            }
                        }
                    } else if (obj.mNotifyObj.equals(NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL_SESSION_VIEW)) {
                        // For a bookmark thumbnail change the session view reloads its whole book
                        // rather than one path.
                        if (mSessionView != null && mSessionView.isVisible()) {
                            Log.d(TAG, "reload Bookmark - modify (SessionView)");
                            mSessionView.reloadBook();
                        }
                    }
                }
                break;

            case DELETE_BOOKS:
                for (NotifyObject obj : objectList) {
                    if (obj.mNotifyObj
                            .equals(NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL_HORIZONTAL_VIEW)) {
                        ArrayList<String> bookUuidList = eventInfo.getBookUuidList();
                        // The break makes deletion run once even if the list target is repeated in
                        // the event.
                        deleteBooks(bookUuidList);
                        break;
                    }
                }
                break;
            default:
                break;
        }
        // notify to render.
        handleRenderActiveEvent(Constants.RenderActiveEvent.OBSERVER_EVENT);

    }

    /**
     * Deletes in the background, then reloads the list. For each book the order is: evict its
     * cached thumbnails (looked up by uuid), ask the Drive service to delete it, then delete it
     * locally. onPostExecute swaps the reloaded list into the view and dismisses the progress bar.
     */
    private void deleteBooks(ArrayList<String> bookUuidList) {
        AsyncTask<ArrayList<String>, Integer, ArrayList<BookInfo>> deleteBooks =
                new AsyncTask<ArrayList<String>, Integer, ArrayList<BookInfo>>() {
            @Override
            protected ArrayList<BookInfo> doInBackground(ArrayList<String>... params) {
                for (int i = 0; i < params.length; i++) {
                    Log.d(TAG, "delete book list, size is " + params[i].size());
                    for (String bookUuid : params[i]) {
                        evictCacheByUuid(bookUuid);
                        mGoogleDriveConnection.requestDeleteBook(bookUuid);
                        NoteUtil.deleteBook(mContext, bookUuid);
                    }
                }
                return loadBooksData();
            }

            @Override
            protected void onPostExecute(ArrayList<BookInfo> result) {
                mBookInfos = result;
                if (mHorizontalListView != null) {
                    mHorizontalListView.setBookInfos(mBookInfos);
                }
                if (mHandler != null) {
                    mHandler.removeMessages(MSG_DISMISS_PROGRESS_BAR);
                    mHandler.sendEmptyMessage(MSG_DISMISS_PROGRESS_BAR);
                }
            }
        };
        deleteBooks.execute(bookUuidList);

    }

    /**
     * Evicts only the normal-size page thumbnails of a book and skips entries without a
     * Page_Thumbnail path. It is used when a book's template changes.
     */
    private void removeBitmapByBookUuid(String bookUuid) {
        ArrayList<HashMap<String, Object>> pageInfos = null;
        pageInfos = NoteUtil.getPagesThumbnailInfo(bookUuid, PageThumbConfig.TYPE_NORMAL);
        if (pageInfos.size() != 0) {
            for (HashMap<String, Object> itemInfo : pageInfos) {
                String path = (String) itemInfo.get("Page_Thumbnail");
                if (path != null) {
                    removeBitmap(path);
                }
            }
        }
    }

    /**
     * Wraps one path in a one-item queue because BitmapManager.removeBitmap takes a list.
     * LOAD_THUMBFILE selects the thumbnail-file cache.
     */
    private void removeBitmap(String path) {
        ArrayList<ImageData> removeQueue = new ArrayList<ImageData>();
        ImageData data = new ImageData(0, path);
        removeQueue.add(data);
        mBitmapManager.removeBitmap(BitmapManager.LOAD_THUMBFILE, removeQueue);
        removeQueue.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps rendering for the INIT_EVENT duration so the scene redraws after the configuration
        // change; onResume does the same.
        handleRenderActiveEvent(Constants.RenderActiveEvent.INIT_EVENT);
    }

    @Override
    protected void onResume() {
        super.onResume();

        handleRenderActiveEvent(Constants.RenderActiveEvent.INIT_EVENT);
        if (!GlobalApp.isPremiumVersion() && mAddNoteHandler != null) {
            mAddNoteHandler.setInviteeRequestDelayTime(5);
        }
    }

    /**
     * Vertical page view used in Mode.VERTICAL; initScene adds it to mRootContainer.
     */
    private SessionView mSessionView;
    /**
     * Normal toolbar. It is hidden while a selection mode is on top, when mSelectionBar takes its
     * place.
     */
    private ToolBar mActionBar;
    private ToolBar mSelectionBar;
    private Bookmarks3dView mBookmarksView;
    private Object3dContainer mRootContainer;
    private Light mSpotLight = null;
    private Light mDirectionLight = null;
    private GoogleDriveConnection mGoogleDriveConnection;
    private MediaServiceConnection mMediaServiceConnection;
    private FileObserverServiceConnection mFileObserverServiceConnection;
    /**
     * The NoteBitmapManager built in onCreate and shared by the three views.
     */
    private BitmapManager mBitmapManager = null;
    private PopupListView mActionBarMenu = null;
    private PopupListView mOverViewMenu = null;
    private PopupListView mGridViewMenu = null;
    /**
     * Popup windows created on first show and then reused. onShowEditListView and
     * onDestroyEditListView show and hide them by type code.
     */
    private ActionPopupWindow mGridViewSectionEditPopupWindow = null;
    private ActionPopupWindow mGridViewPageEditPopupWindow = null;
    private ActionPopupWindow mGridViewNewPageEditPopupWindow = null;
    /**
     * Delete confirmation dialog, created once and reused by showDeleteItemDialog.
     */
    private AcerStyleDialog mDeleteItemDialog = null;
    private PredataLoad mPredataLoadTask = null;
    private AcerStyleProgressBar mLoadProgressBar = null;
    private AddNoteHandler mAddNoteHandler = null;
    private Context mContext;
    private Resources mResources;
    /**
     * Uuid of the page folder created just before the camera or gallery opens. onActivityResult
     * deletes that page on cancel, or hands its uuid to the list view with the picked image.
     */
    private String mNewPageUuid;
    /**
     * Book list in NoteUtil's order. Its indices are the book indices the list view uses, so it is
     * only replaced as a whole, followed by setBookInfos, after each reload.
     */
    private ArrayList<BookInfo> mBookInfos;
    /**
     * PortalHandler created in initScene. Before that it is null, and render keep-alive and
     * progress messages are skipped.
     */
    private Handler mHandler;

    /**
     * Queued transitions, consumed one at a time by handleStateTransition as each animation ends.
     */
    private List<BrowseRequset> mBowseRequsetList = new ArrayList<BrowseRequset>();

    private HorizontalListView mHorizontalListView;
    /**
     * Stage stack whose top is the current screen. OVERVIEW, pushed in initScene, stays at the
     * bottom because a backward request never pops it.
     */
    private Stack<Stage> mStack;
    /**
     * The scene's handler. Transitions and observer events are posted here so they run on the GL
     * thread.
     */
    private GLHandler mGLHandler;
    /**
     * Decompression thread for the bundled sample archive. validDecompressTask creates it and
     * stopThread interrupts it.
     */
    private NoteDecompress mInitialRestoreTask;

    /**
     * Records the stage being animated and the direction. requestStateTransition refuses a second
     * request in the same direction while mAnimating is set, and handleStateTransition clears it
     * when an animation ends.
     */
    class CurrentAnimation {
        Stage mAnimating = null;
        boolean mDirection = false;

        CurrentAnimation() {

        }
    };

    private CurrentAnimation mCurAnime = new CurrentAnimation();

    /**
     * Root of the 3D tree. Every touch dispatched into the scene first restarts the TOUCH_EVENT
     * keep-alive, so touch-driven motion is rendered.
     */
    public class RootContainer extends Object3dContainer {
        public RootContainer(GContext context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(Ray ray, MotionEvent event, ArrayList<Object3d> picked) {
            handleRenderActiveEvent(Constants.RenderActiveEvent.TOUCH_EVENT);
            return super.dispatchTouchEvent(ray, event, picked);
        }
    }

    /**
     * A deferred transition: the target stage, the direction and the same two arguments
     * requestStateTransition takes. A backward entry is replayed as repeated JUST_BACK pops until
     * its target is on top.
     */
    private class BrowseRequset {
        Stage mTarget;
        boolean mForward;
        Object mArg1;
        Object mArg2;

        public BrowseRequset(Stage target, boolean forward, Object arg1, Object arg2) {
            mTarget = target;
            mForward = forward;
            mArg1 = arg1;
            mArg2 = arg2;
        }

        @Override
        public String toString() {
            return "Target:" + mTarget + " Forward:" + mForward;
        }
    }

    /**
     * Receives gestures and animation progress from the book list view and turns them into stage
     * transitions, toolbar appearance and light positions.
     */
    private HorizontalListView.InteractionCallback mInteractionCallback = new HorizontalListView.InteractionCallback() {
        @Override
        public void onButtonClick(NotebookView.ButtonSet button) {
            // The arise animation has to start on the GL thread, so the current book index is read
            // there when the runnable runs, not at click time.
            if (button == NotebookView.ButtonSet.BOOKMARKS) {

                // Arise animation need to execute on GL thread
                if (mGLHandler != null) {
                    mGLHandler.post(new Runnable() {
                        public void run() {
                            if (mHorizontalListView != null) {
                                int item = mHorizontalListView.getCurrentBook();
                                requestStateTransition(true, Stage.BOOKMARKS, item, null);
                            }
                        }
                    });
                }
            } else if (button == NotebookView.ButtonSet.GOOGLE_DRIVE) {
                // Needs a current book with a uuid. When offline, the Drive service shows its own
                // no-network dialog instead of the settings screen.
                if (mBookInfos != null && mHorizontalListView != null
                        && mHorizontalListView.getCurrentBookData() != null) {
                    String uuid = mHorizontalListView.getCurrentBookData().mUuid;
                    if (uuid != null) {
                        if (NoteUtil.isOnline(Portal.this, true)) {
                            startGoogleDriveSettingsActivity(getGContext().getContext(), uuid);
                        } else {
                            mGoogleDriveConnection.showNoNetworkDialog();
                        }
                    }
                }
            } else if (button == NotebookView.ButtonSet.SETTINGS) {
                if (mBookInfos != null && mHorizontalListView != null
                        && mHorizontalListView.getCurrentBookData() != null) {
                    String uuid = mHorizontalListView.getCurrentBookData().mUuid;
                    if (uuid != null) {
                        startNoteSettingsActivity(getGContext().getContext(), uuid);
                    }
                }

            } else if (button == NotebookView.ButtonSet.OVERVIEW) {
                // start slide transition out
                BrowseRequset request = new BrowseRequset(Stage.OVERVIEW, false, null, null);
                // A backward OVERVIEW request is queued and the top stage is popped now; each
                // later animation end pops one more stage until OVERVIEW is on top. Example: with
                // [OVERVIEW, NOTEBOOK, GRIDVIEW], the grid pops here and the notebook pops after
                // the grid animation ends.
                mBowseRequsetList.add(request);
                requestStateTransition(false, Stage.JUST_BACK, null, null);
            } else if (button == NotebookView.ButtonSet.LASTPAGE) {
                // Opens the full-page editor on the current book's last viewed page.
                int bookIndex = mHorizontalListView.getCurrentBook();
                startFullPageActivity(mContext, mBookInfos.get(bookIndex).mUuid,
                        mBookInfos.get(bookIndex).mLastPage);
            }
        }

        @Override
        public void onBookItemClick(String uuid) {
            if (mHorizontalListView != null) {
                // Linear search for the clicked book; a null uuid leaves the index at 0.
                int bookIndex = 0;
                if (uuid != null) {
                    for (; bookIndex < mBookInfos.size(); bookIndex++) {
                        if (uuid.equals(mBookInfos.get(bookIndex).mUuid)) {
                            break;
                        }
                    }
                }
                // In select-book mode a click toggles that book's selection, then recounts every
                // book to set RIGHT_3 and the hint. Example: 5 books with 2 selected give a hint
                // formatted with 2 and RIGHT_3 enabled; with 0 selected RIGHT_3 is disabled.
                // Outside that mode the book opens with a duration argument of 400.
                if (mStack.peek() == Stage.SELECT_BOOK_MODE) {
                    int selectedNum = 0;
                    if (mHorizontalListView != null) {
                        mHorizontalListView.setSelected(bookIndex,
                                !mHorizontalListView.isSelected(bookIndex));
                        for (int i = 0; i < mHorizontalListView.getBooksCount(); i++) {
                            if (mHorizontalListView.isSelected(i)) {
                                selectedNum += 1;
                            }
                        }
                    }
                    if (mSelectionBar != null) {
                        mSelectionBar
                                .setComponentEnabled(ToolBar.Component.RIGHT_3, selectedNum > 0);
                        mSelectionBar.setText(getResources().getString(
                                R.string.delete_item_number_hint, selectedNum));
                    }
                } else {
                    // start flashback transition in
                    requestStateTransition(true, Stage.NOTEBOOK, bookIndex, 400);
                }
            }

        }

        @Override
        public void onBookPinch(String uuid, boolean scaleDown) {
            // Pinching in from NOTEBOOK or GRIDVIEW returns to the overview through the queued
            // path. Pinching out opens the book from OVERVIEW, or opens the session view with page
            // index -1 from NOTEBOOK or GRIDVIEW.
            if (scaleDown) {
                if (mStack.peek() == Stage.NOTEBOOK || mStack.peek() == Stage.GRIDVIEW) {
                    BrowseRequset request = new BrowseRequset(Stage.OVERVIEW, false, null, null);
                    mBowseRequsetList.add(request);
                    requestStateTransition(false, Stage.JUST_BACK, null, null);
                }
            } else {
                if (mStack.peek() == Stage.OVERVIEW) {
                    if (uuid != null) {
                        int bookIndex = findBook(mBookInfos, uuid);
                        if (bookIndex >= 0) {
                            requestStateTransition(true, Stage.NOTEBOOK, bookIndex, 400);
                        }
                    }
                } else if (mStack.peek() == Stage.NOTEBOOK || mStack.peek() == Stage.GRIDVIEW) {
                    requestStateTransition(true, Stage.SESSIONVIEW, uuid, -1);
                }
            }

        }

        @Override
        public void onDragGrid(boolean vertical) {
            // start sandglass transition
            if (vertical) {
                // A vertical drag pushes GRIDVIEW with the animate flag true; any other drag
                // withdraws back to the GRIDVIEW stage.
                requestStateTransition(true, Stage.GRIDVIEW, true, null);
            } else {
                requestStateTransition(false, Stage.GRIDVIEW, null, null);
            }
        }

        @Override
        public void onBookBrowse(BookInfo info) {

            // The browsed book is saved as last opened. If the bookmarks view is on top and shows
            // another book, or none, it switches to this one.
            NoteUtil.setLastOpenedBookUuid(mContext, info.mUuid);
            if (mHorizontalListView != null && mBookmarksView != null) {
                if (!mStack.isEmpty() && mStack.peek() == Stage.BOOKMARKS) {
                    boolean doChange = false;

                    if (mBookmarksView.getBookUuid() != null) {
                        doChange = !mBookmarksView.getBookUuid().equals(info.mUuid);
                    } else {
                        doChange = true;
                    }

                    if (doChange) {
                        mBookmarksView.changeBookmarksView(info.mUuid);
                    }
                }

            }
        }

        @Override
        public void onBooksCollapsed() {
            BrowseRequset request = new BrowseRequset(Stage.OVERVIEW, false, null, null);
            mBowseRequsetList.add(request);
            requestStateTransition(false, Stage.JUST_BACK, null, null);
        }

        @Override
        public void onPageAdded(String bookUuid, String pageUuid) {
            if (mGoogleDriveConnection != null) {
                mGoogleDriveConnection.requestAddPage(bookUuid, pageUuid);
            }
        }

        // The spot light's height follows the list's arise position: Y = currentX / 150 * 1.2, so
        // currentX 150 gives 1.2 and 75 gives 0.6.
        @Override
        public void onAriseAnimationUpdate(final float currentX) {

            if (mSpotLight != null) {
                mSpotLight.position.setY(currentX / 150.0f * 1.2f);
            }
        }

        @Override
        public void onScatterAnimationUpdate(boolean isFlashback, int bookIndex,
                int tailAnimationPhase, final int currentX, boolean triggerStateTransition,
                boolean quitStateTransition) {
            if (mSpotLight != null) {
                // Both lights move in Z linearly with the scatter: base + delta * currentX / 350.
                // currentX 350 gives the full delta, the same position setMode(VERTICAL) sets, and
                // 175 gives half of it.
                mSpotLight.position.setZ(Constants.SPOTLIGHT_POSITION[2]
                        + Constants.SPOTLIGHT_POSITION_DELTA[2]
                        / 350.0f * currentX);
            }
            if (mDirectionLight != null) {
                mDirectionLight.position.setZ(Constants.DIRECTIONLIGHT_POSITION[2]
                        + Constants.DIRECTIONLIGHT_POSITION_DELTA[2]
                        / 350.0f * currentX);
            }
            // The toolbar changes only on the frame that triggers the stage change. A flashback
            // hides the bar; the other direction restores every component to full appearance and
            // uses the app name as the title.
            if (mActionBar != null && triggerStateTransition) {
                if (isFlashback) {
                    mActionBar.setVisibility(View.GONE);
                } else if (!isFlashback) {

                    mActionBar.setVisibility(View.VISIBLE);
                    mActionBar.setComponentAppearence(ToolBar.Component.TEXT, 1, 1);
                    mActionBar.setComponentAppearence(ToolBar.Component.LEFT_1, 1, 0);
                    mActionBar.setComponentAppearence(ToolBar.Component.RIGHT_1, 1, 1);
                    mActionBar.setComponentAppearence(ToolBar.Component.RIGHT_2, 1, 1);
                    mActionBar.setComponentAppearence(ToolBar.Component.RIGHT_3, 1, 1);
                    mActionBar.setBackgroundVisibility(View.VISIBLE);
                    String title = getBaseContext().getResources()
                            .getString(R.string.app_name);

                    // The title is set only when it differs, so an unchanged title is not
                    // reassigned.
                    if (!title.equals(mActionBar.getText())) {
                        mActionBar.setText(title);
                    }
                }
            }
        }

        // Posted to the GL thread so the queued requests resume there once the scatter animation
        // ends.
        @Override
        public void onScatterAnimationEnd(boolean isFlashback) {
            if (mGLHandler != null) {
                mGLHandler.post(new Runnable() {
                    public void run() {
                        handleStateTransition(Stage.NOTEBOOK);
                    }
                });
            }
        }

        // Fades the title and the right-hand components by the drag progress (progress out of
        // max), while RIGHT_1 stays at appearance 1,0; the title shows the current book's name.
        @Override
        public void onDragGridAnimation(int max, int progress) {
            if (mActionBar != null) {
                mActionBar.setVisibility(View.VISIBLE);
                mActionBar.setBackgroundVisibility(View.GONE);
                mActionBar.setComponentAppearence(ToolBar.Component.TEXT, max, progress);
                mActionBar.setComponentAppearence(ToolBar.Component.RIGHT_1, 1, 0);
                mActionBar.setComponentAppearence(ToolBar.Component.RIGHT_2, max, progress);
                mActionBar.setComponentAppearence(ToolBar.Component.RIGHT_3, max, progress);

                if (mBookInfos != null && mHorizontalListView != null) {
                    mActionBar.setText(mBookInfos.get(mHorizontalListView.getCurrentBook()).mName);
                }
            }

        }

        @Override
        public void onDragGridAnimationEnd(int max, int progress) {
            if (mGLHandler != null) {
                mGLHandler.post(new Runnable() {
                    public void run() {
                        handleStateTransition(Stage.GRIDVIEW);
                    }
                });
            }
        }

        // RIGHT_2 and RIGHT_3 are enabled only while at least one page is selected, and the hint
        // shows the count.
        @Override
        public void onGridItemSelected(int selectedNum) {
            if (mSelectionBar != null) {
                mSelectionBar.setComponentEnabled(ToolBar.Component.RIGHT_2, selectedNum > 0);
                mSelectionBar.setComponentEnabled(ToolBar.Component.RIGHT_3, selectedNum > 0);

                mSelectionBar.setText(getResources().getString(
                        R.string.delete_item_number_hint, selectedNum));
            }
        }

        // Type codes from the list view choose the popup: 100 is section edit, 300 page edit and
        // 200 add page. 201 hides the page popup and pushes GRIDVIEW with the animate flag true.
        // Popups are Android windows rather than scene objects, so they are shown through mHandler
        // at the given pixel position.
        @Override
        public void onShowEditListView(int type, final int x, final int y) {
            switch (type) {
                case 100:
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                showSectionEditMenu(x, y);
                            }
                        });
                    }
                    break;
                case 300:
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                showPageDataMenu(x, y);
                            }
                        });
                    }
                    break;
                case 200:
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                showAddPageMenu(x, y);
                            }
                        });
                    }
                    break;
                case 201:
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (mGridViewPageEditPopupWindow != null) {
                                    mGridViewPageEditPopupWindow.hide();
                                }
                            }
                        });
                    }
                    requestStateTransition(true, Stage.GRIDVIEW, true, null);
                    break;
            }
        }

        // Hides the popup that matches the type code; 1000 hides all three.
        @Override
        public void onDestroyEditListView(int type) {
            switch (type) {
                case 100:
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (mGridViewSectionEditPopupWindow != null
                                        && mGridViewSectionEditPopupWindow.isShowing()) {
                                    mGridViewSectionEditPopupWindow.hide();
                                }
                            }
                        });
                    }
                    break;
                case 300:
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (mGridViewPageEditPopupWindow != null
                                        && mGridViewPageEditPopupWindow.isShowing()) {
                                    mGridViewPageEditPopupWindow.hide();
                                }
                            }
                        });
                    }
                    break;
                case 200:
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (mGridViewNewPageEditPopupWindow != null
                                        && mGridViewNewPageEditPopupWindow.isShowing()) {
                                    mGridViewNewPageEditPopupWindow.hide();
                                }
                            }
                        });
                    }
                    break;
                case 1000:
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (mGridViewSectionEditPopupWindow != null
                                        && mGridViewSectionEditPopupWindow.isShowing()) {
                                    mGridViewSectionEditPopupWindow.hide();
                                }
                                if (mGridViewNewPageEditPopupWindow != null
                                        && mGridViewNewPageEditPopupWindow.isShowing()) {
                                    mGridViewNewPageEditPopupWindow.hide();
                                }
                                if (mGridViewPageEditPopupWindow != null
                                        && mGridViewPageEditPopupWindow.isShowing()) {
                                    mGridViewPageEditPopupWindow.hide();
                                }
                            }
                        });
                    }
                    break;
            }
        }


        // Called once the list has laid out its books: every sync button is refreshed and the
        // launching intent is handled. setIntent(null) keeps a later layout from replaying that
        // intent.
        @Override
        public void onBookLayout() {
            if (mBookInfos !=null) {
                for (BookInfo item : mBookInfos) {
                    updateSyncButton(item.mUuid);
                }
            }

            Intent comingIntent = getIntent();
            if (comingIntent != null) {
                handleIntent(comingIntent);
                setIntent(null);
            }
        }

        // Once the selection data has been processed, the selection mode is left with a JUST_BACK.
        @Override
        public void onUpdateSeleteModeDataFinished() {
            requestStateTransition(false, Stage.JUST_BACK, null, null);
        }

        @Override
        public void onUpdateUiTypeParameter(int type, int currentX, int currentY) {
            // Type 500 only keeps the scene rendering; other types are ignored here.
            if (type == 500) {
                // rendering scene
                handleRenderActiveEvent(Constants.RenderActiveEvent.TOUCH_EVENT);
            }
        }

        @Override
        public void onPageRearranged(String uuid) {
            if (mGoogleDriveConnection != null) {
                mGoogleDriveConnection.requestRearrangePage(uuid);
            }
        }

        // Asks AddNoteHandler whether one more page fits the free-version limits, given the book
        // count and the current page count. If it does not, a premium dialog with the maximum free
        // page count is shown and false is returned.
        @Override
        public boolean validPageAdd(int currentPageNum) {
            boolean addAvailable = true;
            if (!mAddNoteHandler.procAddPageCheck(mBookInfos.size(), currentPageNum)) {
                addAvailable = false;
                String msg = String.format(getResources().getString(
                        R.string.add_page_warning_msg), mAddNoteHandler.getMaxFreePageCount());
                mAddNoteHandler.getPremiumDialog(Portal.this, R.string.add_page_warning_title, msg, null);
            }
            return addAvailable;
        }
    };

    /**
     * Handles page-change notices and delete requests sent with the note broadcast permission.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, "Receive intent action is:" + action);

            if (action.equals("fullpage_changed_information")) {
                int mbPageChangedIdx = intent.getExtras().getInt("page_index", 0);
                Log.v(TAG, "onReceive , Page change index is " + mbPageChangedIdx);
                // The page index is only logged; the whole intent goes to the session view when
                // that view is visible.
                if (mSessionView != null && mSessionView.isVisible()) {
                    mSessionView.onReceive(context, intent);
                }
            } else if (action.equals("com.galdador.android.intent.action.DELETE_BOOKS")) {
                // deleteBooks, run for the matching DELETE_BOOKS observer event, dismisses this
                // progress bar after its reload.
                if (mHandler != null) {
                    mHandler.removeMessages(MSG_SHOW_PROGRESS_BAR);
                    mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS_BAR);

                }
                Bundle bundle = intent.getExtras();
                ArrayList<String> bookUuidPathList = new ArrayList<String>();
                ArrayList<String> requestedUuidList = bundle.getStringArrayList("book_uuid_list");
                ArrayList<String> bookUuidList = new ArrayList<String>();

                // Each requested uuid must name a direct child of the books folder
                // (isBookFolderName); others are logged and left out. The path list and uuid list
                // are filled in step so they stay index-aligned.
                for (int i = 0; i < requestedUuidList.size(); i++) {
                    String bookUuid = requestedUuidList.get(i);
                    if (!isBookFolderName(bookUuid)) {
                        Log.w(TAG, "Ignore invalid book uuid: " + bookUuid);
                        continue;
                    }
                    String path = NoteUtil.getNoteBooksFolder()
                            + bookUuid + File.separatorChar;
                    bookUuidPathList.add(path);
                    bookUuidList.add(bookUuid);

                }
                sendDeleteBooksBroadcast(bookUuidPathList, bookUuidList);
            }
        }

    };

    /**
     * Shared by every popup item. It hides the popup and hands the current book's uuid plus an
     * edit code (110, 120, 310, 320 or 330) to the list view. The new-page items check the page
     * limit first and leave the popup open when the limit is reached.
     */
    private View.OnClickListener mPopupWindowOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int itemId = v.getId();
            switch (itemId) {
                case R.id.section_rename:
                    mGridViewSectionEditPopupWindow.hide();
                    mHorizontalListView.setGridViewEditParameter(mHorizontalListView
                            .getCurrentBookData().mUuid, 110, null);
                    break;
                case R.id.section_delete:
                    mGridViewSectionEditPopupWindow.hide();
                    mHorizontalListView.setGridViewEditParameter(mHorizontalListView
                            .getCurrentBookData().mUuid, 120, null);
                    break;
                case R.id.page_delete:
                    mGridViewPageEditPopupWindow.hide();
                    mHorizontalListView.setGridViewEditParameter(mHorizontalListView
                            .getCurrentBookData().mUuid, 310, null);
                    break;
                case R.id.page_duplicate:
                    mGridViewPageEditPopupWindow.hide();
                    mHorizontalListView.setGridViewEditParameter(mHorizontalListView
                            .getCurrentBookData().mUuid, 320, null);
                    break;
                case R.id.page_move:
                    mGridViewPageEditPopupWindow.hide();
                    mHorizontalListView.setGridViewEditParameter(mHorizontalListView
                            .getCurrentBookData().mUuid, 330, null);
                    break;

                case R.id.new_page_camera:
                    // The limit check uses the book count and the current book's total pages. On
                    // refusal the premium dialog appears and the popup stays open.
                    if (!mAddNoteHandler.procAddPageCheck(mBookInfos.size(),
                            mBookInfos.get(mHorizontalListView.getCurrentBook()).mTotal)) {
                        String msg = String.format(getResources().getString(
                                R.string.add_page_warning_msg), mAddNoteHandler.getMaxFreePageCount());
                        mAddNoteHandler.getPremiumDialog(Portal.this,
                                R.string.add_page_warning_title, msg, null);
                        break;
                    }
                    mGridViewNewPageEditPopupWindow.hide();
                    startCameraTakePic();
                    break;
                case R.id.new_page_gallery:
                    if (!mAddNoteHandler.procAddPageCheck(mBookInfos.size(),
                            mBookInfos.get(mHorizontalListView.getCurrentBook()).mTotal)) {
                        String msg = String.format(getResources().getString(
                                R.string.add_page_warning_msg), mAddNoteHandler.getMaxFreePageCount());
                        mAddNoteHandler.getPremiumDialog(Portal.this,
                                R.string.add_page_warning_title, msg, null);
                        break;
                    }
                    mGridViewNewPageEditPopupWindow.hide();
                    startGallerySelectPic();
                    break;
            }
        }

    };

    /**
     * Progress channel for PredataLoad and NoteDecompress, created on the thread that builds the
     * activity. arg2 < 0 signals an error, what -99 a load failure, what 0 with arg1 0 the end of
     * the predata load (which starts decompression), and arg1 100 the end of decompression. The
     * error, failure and end-of-decompression paths dismiss the progress bar.
     */
    private Handler mDeployBooksHandler = new Handler() {

        // Removes the sample archive from the backup folder once it has been restored or has
        // failed to decompress.
        private void deletePreloadBooksZipFile() {
            String zipBookPath = NoteUtil.getBackupRestoreFloderPath(0)
                    + "19700101_083601_3.RN";
            if (zipBookPath != null) {
                File zipBookFile = new File(zipBookPath);
                if (zipBookFile.exists()) {
                    Log.i("PredataLoad", "Delete the preload book zip file:" + zipBookPath);
                    zipBookFile.delete();
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            int req = msg.what;
            int percent = msg.arg1;
            int errono = msg.arg2;
            // Errors are checked first, so a negative arg2 stops decompression and dismisses the
            // bar whatever what and arg1 hold.
            if (errono < 0) {
                stopThread(mInitialRestoreTask);
                Log.i("PredataLoad", "DECOMPRESSED Error,  req = " + req + " errono =" + errono);
                handleDismissProgressBar();
                return;

            }

            if (req == -99) {
                stopThread(mPredataLoadTask);
                Log.i("PredataLoad", "DATA_LOAD_FAIL");
                handleDismissProgressBar();
                return;
            }

            // The predata load has finished and decompression of the archive starts now. If it
            // cannot start (invalid archive or not enough space), the database is restored and the
            // archive deleted here, since the unstarted task sends no completion message.
            if ((req == 0) && (percent == 0)) {
                Log.i("PredataLoad", "DATA_LOAD_COMPLETED");
                stopThread(mPredataLoadTask);

                String rnFileName = NoteUtil.getBackupRestoreFloderPath(0)
                        + "19700101_083601_3.RN";

                if (!validDecompressTask(rnFileName)) {
                    stopThread(mInitialRestoreTask);
                    Log.i("PredataLoad", "DECOMPRESSED Error");
                    NoteDataSQLite.restoreDatabase(mContext);
                    // Delete the loaded portal preload books
                    deletePreloadBooksZipFile();
                    handleDismissProgressBar();
                    return;
                }

            } else if (percent == 100) {
                // Decompression has finished: restore the database, delete the archive, ask the
                // media scanner to index each record file, then announce each book folder to the
                // observer, oldest first.
                Log.i("PredataLoad", "decompressed " + "percent = DECOMPRESSED_END");
                NoteDataSQLite.restoreDatabase(mContext);
                // Delete the loaded portal preload books
                deletePreloadBooksZipFile();
                File recordFolder = new File(NoteUtil.getRecordFolder());
                File recordFiles[] = recordFolder.listFiles();
                for (File f : recordFiles) {
                    Uri uri = Uri.fromFile(f);
                    Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                    sendBroadcast(scan);
                }

                File folder = new File(NoteUtil.getNoteBooksFolder());
                File[] list = folder.listFiles();
                // Sorted by ascending lastModified, so the oldest folder is announced first.
                Arrays.sort(list, new Comparator<File>() {
                    @Override
                    public int compare(File object1, File object2) {
                        return Long.valueOf(object1.lastModified()).compareTo(
                                object2.lastModified());
                    }
                });
                stopThread(mInitialRestoreTask);
                handleDismissProgressBar();
                // count advances for every entry, files included, so the second entry becomes last
                // opened only if it is a folder. Example: [a/, b/, c] makes b last opened; [a/, c,
                // b/] sets none.
                int count = 0;
                for (File f : list) {
                    count++;
                    if (f.isDirectory()) {
                        sendBroadcastToNoteDataObserver(f.getName());
                        if (count == 2)
                            NoteUtil.setLastOpenedBookUuid(mContext, f.getName());
                    }
                }

            }

            return;
        }
    };

    /**
     * Index of the book with that uuid, or -1 when either argument is null or no entry matches. It
     * compares with equals, so the first of duplicate uuids wins.
     */
    public static int findBook(ArrayList<BookInfo> infos, String uuid) {
        int counter = 0;
        if (uuid != null && infos != null) {
            for (BookInfo item : infos) {
                if (uuid.equals(item.mUuid)) {
                    return counter;
                }
                counter++;
            }
        }
        return -1;
    }

    /**
     * Builds a BookInfo from one row of NoteUtil's book map. Cover paths come from the source keys
     * when Book_Cover is set; if either is missing, both fall back to uuid + '_' + Book_Cover.
     * NoteBitmapManager finds that name outside the note root and splits it on '_' to load a
     * built-in cover. Example: uuid abc with cover 3 gives abc_3, which leads to
     * loadCoverImage(3).
     */
    public static BookInfo parseData(HashMap<String, Object> itemInfo) {
        BookInfo info = new BookInfo();
        info.mUuid = itemInfo.get("Book_Uuid").toString();
        info.mName = itemInfo.get("Book_Name").toString();
        info.mTime = itemInfo.get("Book_Modified").toString();
        Integer value = (Integer) itemInfo.get("Book_Cover");
        if (value != null) {
            info.mMicroCoverPath = (String) itemInfo.get("Book_Micro_Cover_Src");
            info.mCoverPath = (String) itemInfo.get("Book_Cover_Src");

        }
        if (info.mMicroCoverPath == null || info.mCoverPath == null) {
            info.mMicroCoverPath = info.mUuid + "_"
                    + itemInfo.get("Book_Cover");
            info.mCoverPath = info.mUuid + "_" + itemInfo.get("Book_Cover");
        }
        // The last page, total page count and template come from the map as text; the two numbers
        // are parsed here, and a non-numeric value throws NumberFormatException.
        info.mLastPage = itemInfo.get("Book_Last_View_Page").toString();
        info.mTotal = Integer.parseInt(itemInfo.get("Book_Total_Page").toString());

        info.mTemplate = Integer.parseInt(itemInfo.get("Book_Background").toString());

        return info;
    }

    /**
     * Static and free of activity state, so the AsyncTasks call it from doInBackground. The order
     * is the order of NoteUtil.getAllBooksInfo.
     */
    public static ArrayList<BookInfo> loadBooksData() {
        ArrayList<HashMap<String, Object>> itemInfolist = NoteUtil.getAllBooksInfo();
        ArrayList<BookInfo> booklist = new ArrayList<BookInfo>();

        for (int i = 0; i < itemInfolist.size(); i++) {
            HashMap<String, Object> itemInfo = itemInfolist.get(i);

            BookInfo info = parseData(itemInfo);
            booklist.add(info);

        }
        return booklist;
    }

    /**
     * The intent is handled on the GL thread, where stage transitions run; nothing happens before
     * initScene sets mGLHandler.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final Intent commingIntent = intent;
        if (mGLHandler != null) {
            mGLHandler.post(new Runnable() {
                public void run() {
                    Log.d(TAG, "New comming intent: " + String.valueOf(commingIntent));
                    handleIntent(commingIntent);
                }
            });
        }

    }

    /**
     * Turns an incoming intent into queued transitions. NOTEBOOK_VIEW and SESSION_VIEW open a
     * book, and SESSION_VIEW also a page; ACTION_MAIN scrolls the overview to the last opened
     * book. The queue is then started with handleStateTransition(null).
     */
    private void handleIntent(Intent comingIntent) {
        final String action = comingIntent.getAction();
        if (action.equals("com.galdador.android.intent.action.NOTEBOOK_VIEW")
                || action.equals("com.galdador.android.intent.action.SESSION_VIEW")) {

            String bookUuid = comingIntent.getStringExtra("book_uuid");
            // An absent or unknown book uuid falls back to the last opened one. If that one is
            // unknown too, nothing is queued.
            if (bookUuid == null || findBook(mBookInfos, bookUuid) == -1) {
                bookUuid = NoteUtil.getLastOpenedBookUuid(mContext);
            }

            int pageIndex = comingIntent.getIntExtra("page_index", 0);
            // Counts as a new book unless the list's current book has the same uuid; with no
            // current book it counts as new.
            boolean newBook = true;
            if (mHorizontalListView != null) {
                BookInfo info = mHorizontalListView.getCurrentBookData();
                if (info != null) {
                    newBook = !info.mUuid.equals(bookUuid);
                }

            }
            int bookIndex = findBook(mBookInfos, bookUuid);
            if (bookIndex >= 0) {
                // Switching books queues: back to OVERVIEW, forward to NOTEBOOK with duration 400
                // (0 when a session view follows, so the scatter takes no time), then SESSIONVIEW
                // for SESSION_VIEW.
                if (newBook) {
                    mBowseRequsetList.add(new BrowseRequset(Stage.OVERVIEW, false, null, null));
                    int duration = 400;
                    if (action.equals("com.galdador.android.intent.action.SESSION_VIEW")) {
                        duration = 0;
                    }
                    mBowseRequsetList.add(new BrowseRequset(Stage.NOTEBOOK, true, bookIndex,
                            duration));
                    if (action.equals("com.galdador.android.intent.action.SESSION_VIEW")) {
                        mBowseRequsetList.add(new BrowseRequset(Stage.SESSIONVIEW, true, bookUuid,
                                pageIndex));
                    }
                } else {
                    // Same book: from the overview it only opens the notebook. NOTEBOOK_VIEW from
                    // GRIDVIEW up to SESSIONVIEW (ordinals 3 to 6) queues a return to NOTEBOOK,
                    // and SESSION_VIEW from any stage below SESSIONVIEW queues opening it.
                    if (mStack.peek() == Stage.OVERVIEW) {
                        mBowseRequsetList.add(new BrowseRequset(Stage.NOTEBOOK, true, bookIndex, 400));
                    }
                    if (action.equals("com.galdador.android.intent.action.NOTEBOOK_VIEW")) {

                        if (mStack.peek().ordinal() > Stage.NOTEBOOK.ordinal()
                                && mStack.peek().ordinal() <= Stage.SESSIONVIEW.ordinal()) {
                            mBowseRequsetList.add(new BrowseRequset(Stage.NOTEBOOK, false, null,
                                    null));
                        }
                    }
                    if (action.equals("com.galdador.android.intent.action.SESSION_VIEW")) {

                        if (mStack.peek().ordinal() < Stage.SESSIONVIEW.ordinal()) {
                            mBowseRequsetList.add(new BrowseRequset(Stage.SESSIONVIEW, true,
                                    bookUuid, pageIndex));
                        }
                    }
                }
                // Starts processing the queue immediately rather than waiting for an animation
                // end.
                handleStateTransition(null);
            }

        } else if (action.equals(Intent.ACTION_MAIN)) {
            // ACTION_MAIN only scrolls, and only while the overview is on top.
            if (mStack.peek() == Stage.OVERVIEW) {
                String lastOpenedBookUuid = NoteUtil.getLastOpenedBookUuid(mContext);
                lastOpenedBookUuid = NoteUtil.getLastOpenedBookUuid(mContext);
                if (lastOpenedBookUuid != null) {
                    int bookIndex = findBook(mBookInfos, lastOpenedBookUuid);
                    if (bookIndex >= 0 && mHorizontalListView != null) {
                        mHorizontalListView.scrollTo(bookIndex, 0);
                    }
                }
            }

        }

    }

    /**
     * VERTICAL shows the session view on the given book and page (if it is not already visible),
     * hides the list, bookmarks view and toolbar, and places the lights at the end of their
     * scatter path before adding them to the scene. HORIZONTAL clears the session view's objects,
     * shows the list views again and removes the lights. The toolbar returns only when GRIDVIEW is
     * on top.
     */
    public void setMode(Mode mode, String bookUuid, int pageNumber) {
        if (mode == Mode.VERTICAL) {
            if (mSessionView != null && !mSessionView.isVisible()) {
                mSessionView.setBookUuid(bookUuid);
                mSessionView.setPageNumber(pageNumber);
                mSessionView.setVisible(View.VISIBLE);
                mSessionView.setVisibility(View.VISIBLE);
            }
            if (mHorizontalListView != null) {
                mHorizontalListView.setVisibility(View.GONE);
            }
            if (mBookmarksView != null) {
                mBookmarksView.setVisibility(View.GONE);
            }
            if (mSpotLight != null) {
                mSpotLight.position.setZ((float) Constants.SPOTLIGHT_POSITION[2]
                        + Constants.SPOTLIGHT_POSITION_DELTA[2]);
            }
            if (mDirectionLight != null) {
                mDirectionLight.position.setZ((float) Constants.DIRECTIONLIGHT_POSITION[2]
                        + Constants.DIRECTIONLIGHT_POSITION_DELTA[2]);
            }
            if (mActionBar != null) {
                mActionBar.setVisibility(View.GONE);
            }

            // setMode is where the two lights are added to and removed from the scene.
            scene.lights().add(mSpotLight);
            scene.lights().add(mDirectionLight);

        } else {
            if (mSessionView != null) {
                mSessionView.removeAllObject3d();
                mSessionView.setVisibility(View.GONE);
            }

            if (mHorizontalListView != null) {
                mHorizontalListView.setVisibility(View.VISIBLE);
            }
            if (mBookmarksView != null) {
                mBookmarksView.setVisibility(View.VISIBLE);
            }
            if (mActionBar != null && mStack.peek() == Stage.GRIDVIEW) {
                mActionBar.setVisibility(View.VISIBLE);
            }

            scene.lights().remove(mSpotLight);
            scene.lights().remove(mDirectionLight);
        }
    }

    /**
     * Maps the book's Drive sync status to a button drawable; unknown values keep the normal
     * drawable. Without a bound service getSyncStatus returns 0, which lands on whichever case
     * equals 0, or on the default.
     */
    public void updateSyncButton(String uuid) {
        if (mGoogleDriveConnection != null && mHorizontalListView != null) {
            int drawable = R.drawable.btn_googledrive_normal;
            int status = mGoogleDriveConnection.getSyncStatus(uuid);
            switch (status) {
                case GoogleDriveService.SYNCED:
                    drawable = R.drawable.btn_googledrive_synced;
                    break;
                case GoogleDriveService.SYNCING:
                    drawable = R.drawable.btn_googledrive_syncing;
                    break;
                case GoogleDriveService.UNSYNC:
                    drawable = R.drawable.btn_googledrive_normal;
                    break;
                case GoogleDriveService.SYNC_ERROR:
                    drawable = R.drawable.btn_googledrive_error;
                    break;
                default:
                    break;
            }
            mHorizontalListView.setButtonResource(uuid,
                    NotebookView.ButtonSet.GOOGLE_DRIVE, drawable);
        }

    }

    /**
     * 
     * @param forward
     *            true: forward, false: backward
     * @param toWhere
     *            target stage, or Stage.JUST_BACK to leave the top stage
     * @param arg1
     *            NOTEBOOK / BOOKMARKS : book index, GRIDVIEW : animate flag, SESSIONVIEW : book Uuid
     * @param arg2
     *            NOTEBOOK : animation duration, SESSIONVIEW : page index
     * @return the current or left stage, or null if the request is rejected
     */
    public Stage requestStateTransition(boolean forward, Stage toWhere, Object arg1, Object arg2) {

        // Applies one stage change. A top stage of type ONLY_JUST_BACK accepts only JUST_BACK, and
        // while an animation runs a request in the same direction is refused and returns the top.
        // Forward pushes the target and starts its animation; backward removes the top (JUST_BACK)
        // or the named target. The toolbar then takes the new top's buttons and colour. Stages
        // without an animation (OVERVIEW and the selection modes) call handleStateTransition at
        // once; the others do so from their animation-end callbacks.
        Stage op = null;
        Stage target = toWhere;
        if (!mStack.empty()) {
            Enumeration<Stage> iter = mStack.elements();
            StringBuilder dump = new StringBuilder(128);
            while (iter.hasMoreElements()) {
                Stage s = iter.nextElement();
                dump.append("[" + s + "] ");
            }
            String log = (forward == true ? "Go[" : "Back[") + toWhere + "]";
            Log.d(TAG, new StringBuilder().append("New coming req: ").append(log)
                    .append(" Stages:").append(dump).toString());
        }

        // Don't accept all req if stage is just for back
        if (!mStack.empty() && mStack.peek().isType(ONLY_JUST_BACK) && toWhere != Stage.JUST_BACK) {
            return op;
        }

        // Records what is animating: the stage being left for JUST_BACK, the target otherwise. A
        // request in the opposite direction passes this check and overwrites the record.
        if (mCurAnime != null) {
            if (mCurAnime.mAnimating != null && mCurAnime.mDirection == forward) {
                Log.d(TAG, "Only receive inverse operation which stage is the same as animating one.");
                op = mStack.peek();
                return op;
            }

            // Record the stage which is animating
            mCurAnime.mAnimating = target == Stage.JUST_BACK ? mStack.peek() : target;
            mCurAnime.mDirection = forward;
        }

        if (forward) {
            // Pushes only onto an empty stack, or when the target is not already on it and its
            // layer is at least the top's. Example: with NOTEBOOK (layer 1) on top, GRIDVIEW (2)
            // is accepted but OVERVIEW (0) is not; from BOOKMARKS (3), SESSIONVIEW (3) is
            // accepted. A refused push leaves the stack as it is and returns the current top.
            if (mStack.empty() || !mStack.contains(target) && target.getLayer() >= mStack.peek().getLayer()) {
                mStack.push(target);
                if (target == Stage.OVERVIEW) {
                    handleStateTransition(Stage.OVERVIEW);
                } else if (target == Stage.NOTEBOOK) {
                    // arg1 must be an Integer book index and arg2 an Integer duration. Other types
                    // throw ClassCastException, and null throws on unboxing.
                    if (mHorizontalListView != null) {
                        mHorizontalListView.handleScatterAnimation(true, (Integer) arg1,
                                (Integer) arg2);
                    }
                } else if (target == Stage.SELECT_BOOK_MODE || target == Stage.SELECT_PAGE_MODE) {
                    // Selection modes swap the toolbar for the selection bar, reset its hint to 0
                    // selected, and disable RIGHT_2 and RIGHT_3 until something is chosen.
                    if (mActionBar != null) {
                        mActionBar.setVisibility(View.GONE);
                    }
                    if (mSelectionBar != null) {
                        mSelectionBar.setVisibility(View.VISIBLE);
                        mSelectionBar.setText(getResources().getString(
                                R.string.delete_item_number_hint, 0));
                        mSelectionBar.setComponentEnabled(ToolBar.Component.RIGHT_2, false);
                        mSelectionBar.setComponentEnabled(ToolBar.Component.RIGHT_3, false);
                    }
                    if (mHorizontalListView != null && target == Stage.SELECT_PAGE_MODE) {
                        mHorizontalListView.enablePageSelected(true);
                    }
                    handleStateTransition(target == Stage.SELECT_BOOK_MODE ? Stage.SELECT_BOOK_MODE
                            : Stage.SELECT_PAGE_MODE);
                } else if (target == Stage.GRIDVIEW) {
                    if (mHorizontalListView != null) {
                        // arg1 must be the Boolean animate flag.
                        mHorizontalListView.handleGridViewAnimation((Boolean) arg1);
                    }
                } else if (target == Stage.BOOKMARKS) {
                    // arg1 is the book index into mBookInfos. The bookmarks view is loaded for
                    // that book before the arise animation starts.
                    if (mBookmarksView != null) {
                        mBookmarksView.setBookUuid(mBookInfos.get((Integer) arg1).mUuid);
                        mBookmarksView.setVisible(View.VISIBLE);
                        mBookmarksView.position().z = 0.02f;
                    }

                    if (mHorizontalListView != null) {
                        mHorizontalListView.handleAriseAnimation(true);
                    }
                } else if (target == Stage.SESSIONVIEW) {
                    // arg1 is the book uuid and arg2 the Integer page index.
                    setMode(Mode.VERTICAL, (String) arg1, (Integer) arg2);

                }
            }
            // The current top is returned whether or not the push happened.
            op = mStack.peek();

        } else {

            Stage last;

            // A named backward target is found from the bottom: Stack.search gives its 1-based
            // distance from the top, so size - search is its index. Example: [OVERVIEW, NOTEBOOK,
            // GRIDVIEW] with target GRIDVIEW gives 3 - 1 = 2. The withdrawal fails if any stage
            // from that index up has a higher layer, for example NOTEBOOK (layer 1) with BOOKMARKS
            // (3) above it.
            if (target != Stage.JUST_BACK) {

                boolean toWithdraw = true;
                int index = mStack.size() - mStack.search(target);
                for (int i = index; i < mStack.size(); i++) {
                    Stage s = mStack.get(i);
                    if (target.getLayer() < s.getLayer()) {
                        toWithdraw = false;
                        break;
                    }
                }

                if (!toWithdraw) {
                    Log.d(TAG, "Failed withdrawal on stage stack!!");
                    return null;
                }
                // Only the target stage is removed below; any stages above it stay on the stack.
                last = mStack.get(index);

            } else {
                last = mStack.peek();
            }

            // OVERVIEW is never popped. The queue is resumed and OVERVIEW returned, which
            // onKeyDown takes as the signal to finish the activity.
            if (last == Stage.OVERVIEW) {
                handleStateTransition(Stage.OVERVIEW);
                return Stage.OVERVIEW;

            } else if (last == Stage.NOTEBOOK) {
                if (mStack != null) {
                    mStack.remove(last);
                }
                if (mHorizontalListView != null) {
                    int duration = 400;
                    // A backward NOTEBOOK uses duration 400 unless arg2 supplies another Integer.
                    if (arg2 != null) {
                        duration = (Integer) arg2;
                    }
                    mHorizontalListView.handleScatterAnimation(false,
                            mHorizontalListView.getCurrentBook(), duration);
                }
            } else if (last == Stage.SELECT_BOOK_MODE || last == Stage.SELECT_PAGE_MODE) {
                if (mStack != null) {
                    mStack.remove(last);
                }
                if (mActionBar != null) {
                    mActionBar.setVisibility(View.VISIBLE);
                }
                if (mSelectionBar != null) {
                    mSelectionBar.setVisibility(View.GONE);
                }

                // Leaving select-book mode clears all book selections; leaving select-page mode
                // turns page selection off.
                if (mHorizontalListView != null) {
                    if (last == Stage.SELECT_BOOK_MODE) {
                        mHorizontalListView.setAllSelected(false);
                    } else if (last == Stage.SELECT_PAGE_MODE) {
                        mHorizontalListView.enablePageSelected(false);
                    }

                }
                handleStateTransition(last == Stage.SELECT_BOOK_MODE ? Stage.SELECT_BOOK_MODE
                        : Stage.SELECT_PAGE_MODE);

            } else if (last == Stage.BOOKMARKS) {
                if (mStack != null) {
                    mStack.remove(last);
                }
                if (mBookmarksView != null && mBookmarksView.getVisibility() == View.VISIBLE) {
                    mBookmarksView.setVisible(View.INVISIBLE);
                }
                // The arise animation is reversed only if the list is still raised.
                if (mHorizontalListView.isArising()) {
                    mHorizontalListView.handleAriseAnimation(false);
                }
            } else if (last == Stage.SESSIONVIEW) {
                if (mStack != null) {
                    mStack.remove(last);
                }
                if (mSessionView != null && mSessionView.isVisible()) {
                    mSessionView.setVisible(View.INVISIBLE);
                }

                // Closing the book in the media service is posted to mHandler rather than done
                // here on the GL thread.
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mMediaServiceConnection != null) {
                                mMediaServiceConnection.closeBook();
                            }
                        }
                    });
                }
            } else if (last == Stage.GRIDVIEW) {
                if (mStack != null) {
                    mStack.remove(last);
                }
                if (mHorizontalListView != null) {

                    mHorizontalListView.handleGridViewAnimation(false);

                }
            }

            op = last;
        }

        // Toolbar refresh for the new top. Stages with a null button array leave the bar as it is;
        // selection modes style the selection bar, and the other stages the normal bar. Drawables
        // are assigned to ToolBar.Component.values() in order until the stage's array runs out,
        // and a 0 entry hides that component.
        if (mActionBar != null && mSelectionBar != null && mStack.peek().getButtons() != null) {
            int index = 0;
            int[] ids = mStack.peek().getButtons();
            int color = mStack.peek().getFontColor();
            ToolBar actionBar;
            if (mStack.peek() != Stage.SELECT_BOOK_MODE && mStack.peek() != Stage.SELECT_PAGE_MODE) {
                actionBar = mActionBar;
            } else {
                actionBar = mSelectionBar;
            }
            // The colour resource is resolved and compared first, so the font colour is set only
            // when it changes.
            if (actionBar.getFontColor() != mResources.getColor(color)) {
                actionBar.setFontColor(getResources(), color);
            }
            for (ToolBar.Component btn : ToolBar.Component.values()) {
                if (index == ids.length) {
                    break;
                }
                actionBar.setButton(btn, ids[index]);
                actionBar.setComponentVisibility(btn, ids[index] == 0 ? View.GONE : View.VISIBLE);
                index++;
            }
        }

        if (!mStack.empty()) {
            Enumeration<Stage> iter = mStack.elements();
            StringBuilder dump = new StringBuilder(128);
            while (iter.hasMoreElements()) {
                Stage s = iter.nextElement();
                dump.append("[" + s + "] ");
            }
            String log = (forward == true ? "Go[" : "Back[") + toWhere + "]";
            Log.d(TAG,
                    new StringBuilder().append("After processing req: ").append(log)
                            .append(" Stages:").append(dump).toString());
        }
        return op;
    }

    /**
     * Builds the scene once the renderer is ready. mHandler comes first because the views and the
     * bitmap manager are given it. The stack exists before the first transition, books load in the
     * background behind the progress bar, and OVERVIEW is pushed last, followed by the tutorial on
     * first run.
     */
    @Override
    public void initScene() {
        // PortalHandler runs on the looper of the surface view's handler; toasts, dialogs, popups
        // and render keep-alive timers go through it.
        mHandler = new PortalHandler(getGlSurfaceView().getHandler().getLooper());
        initNoteDataObserver();

        // Layout runs when the bar manages its layer texture. The bar spans the world plane width
        // at depth 0 and sits 0.165 below the top edge at z 0.031, the same depth the menu margin
        // code uses for its projection ratio.
        mActionBar = new ToolBar(getGContext()) {
            @Override
            protected void onManageLayerTexture() {
                Number3d planeSize = getGContext().getRenderer().getWorldPlaneSize(0);
                setWidth(planeSize.x);

                super.onManageLayerTexture();
                // The background is a platform drawable looked up by name in the android package;
                // getIdentifier returns 0 if it is missing.
                int resId = Resources.getSystem().getIdentifier(
                        "ab_stacked_transparent_light_holo", "drawable", "android");
                mActionBar.setBackgroundResource(resId);

                mActionBar.setBarListener(new ToolBar.BarCallback() {
                    @Override
                    public void onButtonClick(ToolBar.Component c) {
                        handleActionBarEvent(c);
                    }
                });
                // The app name is set only when the bar has no text, so a book title set during a
                // transition is not overwritten.
                if (mActionBar.getText() == null || mActionBar.getText().isEmpty()) {
                    String spannableString = getBaseContext().getResources().getString(
                            R.string.app_name);
                    mActionBar.setText(spannableString);
                }
                mActionBar.position().y = planeSize.y / 2 - .165f;
                mActionBar.position().z = .031f;

                mActionBar.setComponentAppearence(ToolBar.Component.LEFT_1, 1, 0);
            }
        };

        mSelectionBar = new ToolBar(getGContext()) {
            @Override
            protected void onManageLayerTexture() {
                Number3d planeSize = getGContext().getRenderer().getWorldPlaneSize(0);
                setWidth(planeSize.x);

                super.onManageLayerTexture();

                mSelectionBar.setBackgroundResource(R.drawable.action_bar);
                mSelectionBar.setBarListener(new ToolBar.BarCallback() {
                    @Override
                    public void onButtonClick(ToolBar.Component c) {
                        handleActionBarEvent(c);
                    }
                });
                mSelectionBar.setText(getResources().getString(R.string.delete_item_number_hint,
                        0));
                mSelectionBar.position().y = planeSize.y / 2 - .165f;
                mSelectionBar.position().z = .031f;
                mSelectionBar.setSelected(true);
                mSelectionBar.setComponentAppearence(ToolBar.Component.LEFT_1, 1, 1);
                mSelectionBar.setComponentAppearence(ToolBar.Component.RIGHT_1, 1, 0);
            }
        };

        // Hidden until a selection mode is pushed.
        mSelectionBar.setVisibility(View.GONE);

        mHorizontalListView = new HorizontalListView(getGContext(), mBitmapManager, mHandler);

        mBookmarksView = new Bookmarks3dView(getGContext(), mBitmapManager, mHandler);
        mBookmarksView.setBookmarksViewEventListener(new Bookmarks3dView.BookmarksViewEventListener() {

            // Drives the cover roll-up and the toolbar fade from the bookmarks scroll. Progress
            // starts only past the halfway scroll: delta = max(current - half, 0), out of max =
            // end - half. Example: half 200, end 600 and current 350 give delta 150 of 400;
            // current 150 gives 0.
            @Override
            public void onAnimationScrollerChanged(int currentScrollY) {
                int preferHeight = 0;
                int fullHeight = 0;
                int delta = 0;
                if (mBookmarksView != null) {
                    preferHeight = mBookmarksView.getAnimationScrollerHalfScrollY();
                    fullHeight = mBookmarksView.getAnimationScrollerEndScrollY();
                    delta = currentScrollY - preferHeight > 0 ? currentScrollY - preferHeight : 0;
                    if (mHorizontalListView != null) {
                        int max = fullHeight - preferHeight;
                        mHorizontalListView.updateRollUpCoverPanel(false,
                                max, delta);
                    }
                    int max = fullHeight - preferHeight;
                    int progress = delta;
                    if (mActionBar != null) {
                        mActionBar.setVisibility(View.VISIBLE);
                        mActionBar.setBackgroundVisibility(View.GONE);
                        mActionBar.setComponentAppearence(ToolBar.Component.TEXT, max, progress);
                        mActionBar.setComponentAppearence(ToolBar.Component.RIGHT_1, 1, 0);
                        mActionBar.setComponentAppearence(ToolBar.Component.RIGHT_2, 1, 0);
                        mActionBar.setComponentAppearence(ToolBar.Component.RIGHT_3, max, progress);

                        if (mBookInfos.size() > 0) {
                            int index = mHorizontalListView.getCurrentBook();
                            mActionBar.setText(mBookInfos.get(index).mName);

                        }
                    }
                }
            }

            // Closing withdraws to the BOOKMARKS stage by name, which pops it.
            @Override
            public void onCloseBookmarksView() {
                requestStateTransition(false, Stage.BOOKMARKS, null, null);
            }

            // When the animation ends at scroll 0, the stage change is complete and the queue
            // resumes. At any other position the list is told to finish the cover roll-up with
            // 0.021.
            @Override
            public void onBookmarksViewAnimationEnd() {
                int animationPostion = 0;
                if (mBookmarksView != null) {
                    animationPostion = mBookmarksView.getAnimationScrollY();
                    if (animationPostion == 0) {
                        handleStateTransition(Stage.BOOKMARKS);
                    } else if (mHorizontalListView != null) {
                        mHorizontalListView.finishRollUpCoverPanel(0.021f);
                    }
                }

            }
        });

        mSessionView = new SessionView(getGContext(), mBitmapManager);
        mSessionView.setSessionViewEventListener(this);

        // The stack exists only from here on; handleStateTransition returns early while it is
        // null.
        mStack = new Stack<Stage>();
        // Initial load. onPostExecute installs the list and dismisses the bar shown just below.
        AsyncTask<Void, Integer, ArrayList<BookInfo>> reloadBooks
            = new AsyncTask<Void, Integer, ArrayList<BookInfo>>() {
            @Override
            protected ArrayList<BookInfo> doInBackground(Void... arg0) {
                return loadBooksData();
            }

            @Override
            protected void onPostExecute(ArrayList<BookInfo> result) {
                mBookInfos = result;
                if (mHorizontalListView != null) {
                    mHorizontalListView.setBookInfos(mBookInfos);
                }
                if (mHandler != null) {
                    mHandler.removeMessages(MSG_DISMISS_PROGRESS_BAR);
                    mHandler.sendEmptyMessage(MSG_DISMISS_PROGRESS_BAR);
                }
            }
        };

        if (mHandler != null) {
            mHandler.removeMessages(MSG_SHOW_PROGRESS_BAR);
            mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS_BAR);
        }

        reloadBooks.execute();

        // Scene background from a colour resource, split into its 0-255 channels.
        int color = mResources.getColor(R.color.book_transition_bg);
        scene.backgroundColor().setAll(Color.red(color), Color.green(color),
                Color.blue(color), Color.alpha(color));

        mRootContainer = new RootContainer(getGContext());
        scene.addChild(mRootContainer);

        // A positional spot light with a 60 degree cutoff and exponent 60, and a directional light
        // whose ambient and diffuse tables depend on the GL ES version. Neither is added to the
        // scene here; setMode(VERTICAL) adds them.
        mSpotLight = new Light();
        mSpotLight.position.setAll(Constants.SPOTLIGHT_POSITION[0],
                Constants.SPOTLIGHT_POSITION[1], Constants.SPOTLIGHT_POSITION[2]);
        mSpotLight.type(LightType.POSITIONAL);
        mSpotLight.ambient.setAll(Constants.SPOTLIGHT_AMBIENT[0], Constants.SPOTLIGHT_AMBIENT[1],
                Constants.SPOTLIGHT_AMBIENT[2],
                Constants.SPOTLIGHT_AMBIENT[3]);
        mSpotLight.diffuse.setAll(Constants.SPOTLIGHT_DIFFUSE[0], Constants.SPOTLIGHT_DIFFUSE[1],
                Constants.SPOTLIGHT_DIFFUSE[2],
                Constants.SPOTLIGHT_DIFFUSE[3]);
        mSpotLight.specular.setAll(Constants.SPOTLIGHT_SPECULAR[0],
                Constants.SPOTLIGHT_SPECULAR[1], Constants.SPOTLIGHT_SPECULAR[2],
                Constants.SPOTLIGHT_SPECULAR[3]);
        mSpotLight.spotCutoffAngle(60.0f);
        mSpotLight.spotExponent(60.0f);

        mDirectionLight = new Light();
        mDirectionLight.position.setAll(Constants.DIRECTIONLIGHT_POSITION[0],
                Constants.DIRECTIONLIGHT_POSITION[1],
                Constants.DIRECTIONLIGHT_POSITION[2]);
        mDirectionLight.type(LightType.DIRECTIONAL);

        int version = RendererGLSurfaceView.getGlesVersion();
        int DIR_AMBIENT[] = (version == 2) ? Constants.DIRECTIONLIGHT_AMBIENT_ES20
                : Constants.DIRECTIONLIGHT_AMBIENT_ES11;
        int DIR_DIFFUSE[] = (version == 2) ? Constants.DIRECTIONLIGHT_DIFFUSE_ES20
                : Constants.DIRECTIONLIGHT_DIFFUSE_ES11;

        mDirectionLight.ambient.setAll(DIR_AMBIENT[0], DIR_AMBIENT[1], DIR_AMBIENT[2],
                DIR_AMBIENT[3]);
        mDirectionLight.diffuse.setAll(DIR_DIFFUSE[0], DIR_DIFFUSE[1], DIR_DIFFUSE[2],
                DIR_DIFFUSE[3]);

        if (mHorizontalListView != null) {
            mHorizontalListView.setInteractionLitener(mInteractionCallback);
            mHorizontalListView.initScene();
            mRootContainer.addChild(mHorizontalListView);
        }
        if (mBookmarksView != null) {
            mRootContainer.addChild(mBookmarksView);
        }

        if (mSessionView != null) {
            mRootContainer.addChild(mSessionView);
        }

        // mBookInfos may still be null here because the load is asynchronous. findBook then
        // returns -1 and no scroll happens; onBookLayout's intent handling scrolls later.
        String lastOpenedBookUuid = NoteUtil.getLastOpenedBookUuid(mContext);
        if (lastOpenedBookUuid != null) {
            int index = findBook(mBookInfos, lastOpenedBookUuid);
            if (index >= 0 && mHorizontalListView != null) {
                mHorizontalListView.scrollTo(index, 0);
            }
        }
        if (mRootContainer != null) {
            if (mActionBar != null) {
                mRootContainer.addChild(mActionBar);
                mActionBar.invalidate();
            }
            if (mSelectionBar != null) {
                mRootContainer.addChild(mSelectionBar);
                mSelectionBar.invalidate();
            }
        }

        // Every message the GL handler dispatches restarts the HANDLER_EVENT keep-alive, so each
        // posted runnable is also drawn.
        mGLHandler = scene.getGLHandler();
        mGLHandler.setCallback(new GLHandler.GLHandlerCallback() {

            @Override
            public void onDispatchMessage(Message msg) {
                handleRenderActiveEvent(Constants.RenderActiveEvent.HANDLER_EVENT);
            }
        });
        // The bitmap manager receives the handler only now, after mHandler exists.
        if (mBitmapManager != null) {
            mBitmapManager.setHandler(mHandler);
        }

        // OVERVIEW becomes the bottom stage. Having no animation, it also resumes the queue at
        // once.
        requestStateTransition(true, Stage.OVERVIEW, null, null);

        handleRenderActiveEvent(Constants.RenderActiveEvent.INIT_EVENT);

        if (!NoteUtil.isToturialOpened(mContext)) {
            startTutorialActivity(mContext);
        }

    }



    @Override
    public void updateScene() {
        if (mHorizontalListView != null) {
            mHorizontalListView.updateScene();
        }
        if (mSessionView != null) {
            mSessionView.updateScene();
        }
        if (mBookmarksView != null) {
            mBookmarksView.updateScene();
        }

    }

    /**
     * Every key first restarts the KEY_EVENT keep-alive. Back is handled on the GL thread as one
     * JUST_BACK; if the stage returned is OVERVIEW, nothing was left to pop and the activity
     * finishes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        handleRenderActiveEvent(Constants.RenderActiveEvent.KEY_EVENT);

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (mGLHandler != null) {
                    mGLHandler.post(new Runnable() {
                        public void run() {
                            if (requestStateTransition(false, Stage.JUST_BACK, null, null) == Stage.OVERVIEW) {
                                Log.d(TAG, "Portal activity finish, task id: " + getTaskId());
                                finish();
                            }
                        }
                    });
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Toolbar clicks are routed by the top stage and, because components change drawables per
     * stage, by the clicked component's current drawable.
     */
    private void handleActionBarEvent(ToolBar.Component comp) {
        Stage stage;
        stage = mStack.peek();

        if (stage == Stage.OVERVIEW) {
            if (comp.getResId() == R.drawable.toolbar_btn_serach) {
                startSearchActivity(mContext);
            } else if (comp.getResId() == R.drawable.toolbar_btn_add_black) {
                int bookCount = mBookInfos.size();
                // Adding a book must pass two checks: the free-version book limit (premium dialog
                // on refusal) and the overview maximum from resources (warning dialog). Only then
                // does the book settings screen open in insert mode, with a null uuid.
                if (!mAddNoteHandler.procAddBookCheck(bookCount)) {
                    String msg = String.format(getResources().getString(
                            R.string.add_book_warning_msg), mAddNoteHandler.getMaxFreeBookCount());
                    mAddNoteHandler.getPremiumDialog(Portal.this,
                            R.string.add_book_warning_title, msg, null);
                } else {
                    final int maxBookNum = mResources
                            .getInteger(R.integer.overview_maximum_number);
                    if (mBookInfos == null || bookCount >= maxBookNum) {
                        if (mHandler != null) {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    showWarningDialog();
                                }
                            });
                        }
                    } else {
                        startNoteSettingsActivity(mContext, null);
                    }
                }
            } else if (comp.getResId() == R.drawable.toolbar_btn_menu_black) {
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            showOverviewMenu();
                        }
                    });
                }
            }
        } else if (stage == Stage.SELECT_BOOK_MODE || stage == Stage.SELECT_PAGE_MODE) {
            if (comp.getResId() == R.drawable.btn_close) {
                if (mGLHandler != null) {
                    mGLHandler.post(new Runnable() {
                        public void run() {
                            requestStateTransition(false, Stage.JUST_BACK, null, null);
                        }
                    });
                }
            } else if (comp.getResId() == R.drawable.btn_delete) {
                int resId = 0;
                // Stack.search returns 1 for the top, so 2 means the stage directly under the
                // selection mode: OVERVIEW for book selection, GRIDVIEW for page selection.
                // Example: [OVERVIEW, NOTEBOOK, GRIDVIEW, SELECT_PAGE_MODE] gives search(GRIDVIEW)
                // = 2 and the page message.
                if (mStack.search(Stage.OVERVIEW) == 2) {
                    // If current stage is OVERVIEW
                    resId = R.string.delete_book_dialog_msg;
                } else if (mStack.search(Stage.GRIDVIEW) == 2) {
                    // If current stage is GRIDVIEW
                    resId = R.string.delete_page_dialog_msg;
                }
                final int resourceId = resId;
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            showDeleteItemDialog(mContext, resourceId);
                        }
                    });
                }
            } else if (comp.getResId() == R.drawable.btn_move) {
                // Move passes code 20 to the list view, and only in page selection.
                if (mStack.search(Stage.GRIDVIEW) == 2 && mHorizontalListView != null) {
                    mHorizontalListView.updateSelectPageData(20);
                }
            }

            // Tapping the selection bar's title opens the select-all menu.
            if (comp == ToolBar.Component.TEXT && mHandler != null) {
                mHandler.post(new Runnable() {
                    public void run() {
                        showActionBarMenu();
                    }
                });
            }
        } else {
            // other type actionbar
            if (stage == Stage.GRIDVIEW) {
                // In the grid, tapping the title withdraws the GRIDVIEW stage; in bookmarks it
                // withdraws BOOKMARKS.
                if (comp == ToolBar.Component.TEXT) {
                    if (mGLHandler != null) {
                        mGLHandler.post(new Runnable() {
                            public void run() {

                                requestStateTransition(false, Stage.GRIDVIEW, null, null);
                            }
                        });
                    }
                } else if (comp.getResId() == R.drawable.toolbar_btn_menu_white && mHandler != null) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            showGridViewMenu();
                        }
                    });
                }
            } else if (stage == Stage.BOOKMARKS) {
                if (comp == ToolBar.Component.TEXT && mGLHandler != null) {
                    mGLHandler.post(new Runnable() {
                        public void run() {

                            requestStateTransition(false, Stage.BOOKMARKS, null, null);
                        }
                    });
                }
            }
        }

        // Clicking the overview drawable in any other stage queues a return to the overview and
        // starts it immediately rather than waiting for an animation end.
        if (stage != Stage.OVERVIEW && comp.getResId() == R.drawable.btn_overview) {
            // start slide transition out
            BrowseRequset request = new BrowseRequset(Stage.OVERVIEW, false, null, null);
            mBowseRequsetList.add(request);
            handleStateTransition(null);
        }
    }

    // pixel
    private int getMenuMarginTop() {

        // Top margin in pixels for popup menus: the status bar height, plus the toolbar height,
        // minus the menu shadow so the menu overlaps the bar. The toolbar height is 0.33 world
        // units (twice the 0.165 offset that places the bars), converted by the projection ratio
        // at the bars' depth 0.031.
        Rect rectgle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        int statusBarHeight = rectgle.top;

        float ratio = getGContext().getRenderer().getProjRatio(.031f);
        int actionBarHeight = (int) (0.33f / ratio);
        int overHeight = (int) mContext.getResources().getDimension(
                R.dimen.virtual_menu_shadow_height);

        // Example: a status bar of 50, 0.33 / 0.0033 = 100 for the bar and a shadow of 10 give
        // 140.
        return statusBarHeight + actionBarHeight - overHeight;
    }

    /**
     * Right margin that lines menus up with the bar's right edge. The bar's pixel width is
     * planeSize.x / ratio, and the margin is half of the renderer width left over. Example: width
     * 1200 and bar 1000 give 100.
     */
    private int getMenuMarginRight() {

        Number3d planeSize = getGContext().getRenderer().getWorldPlaneSize(0);

        float ratio = getGContext().getRenderer().getProjRatio(.031f);

        int actionBarWidth = Math.round(planeSize.x / ratio);
        return (getGContext().getRenderer().getWidth() - actionBarWidth) / 2;
    }

    /**
     * Recreated on each show and placed at the selection bar's title. The bar's centre is
     * planeSize.x / 2 in world units; the title offset is added and the sum is converted to pixels
     * with the projection ratio, and the spinner offset lowers the menu below the bar.
     */
    private void showActionBarMenu() {
        if (mActionBarMenu != null) {
            mActionBarMenu.onDestory();
            mActionBarMenu = null;
        }

        if (mActionBarMenu == null) {
            mActionBarMenu = new PopupListView(this, MENU_ACTION_BAR_RES_ID);

            mActionBarMenu.setPopupListViewListener(this, mActionBarMenu);

            float offsetX = 0.0f;
            if (mSelectionBar != null) {
                offsetX = mSelectionBar.getComponentPosition(ToolBar.Component.TEXT);
            }

            Number3d planeSize = getGContext().getRenderer().getWorldPlaneSize(0);

            float ratio = getGContext().getRenderer().getProjRatio(.031f);

            int offset = mResources.getDimensionPixelSize(R.dimen.virtual_menu_spinner_offset);

            mActionBarMenu.show(getGlSurfaceView(), Gravity.TOP | Gravity.LEFT, (int) ((planeSize.x / 2.0f + offsetX) / ratio),
                    getMenuMarginTop() + offset);
        }

    }

    /**
     * Recreated each time, so the Drive upload row appears only while the service reports books to
     * update.
     */
    private void showOverviewMenu() {
        if (mOverViewMenu != null) {
            mOverViewMenu.onDestory();
            mOverViewMenu = null;
        }

        if (mOverViewMenu == null) {
            mOverViewMenuResId = mGoogleDriveConnection.getUpdateBooks() > 0 ?
                    MENU_OVERVIEW_CONTENT_WITH_UPDATE_BOOK_RES_ID : MENU_OVERVIEW_CONTENT_RES_ID;

            mOverViewMenu = new PopupListView(this, mOverViewMenuResId);
            mOverViewMenu.setPopupListViewListener(this, mOverViewMenu);

            mOverViewMenu.show(getGlSurfaceView(), Gravity.TOP | Gravity.RIGHT, getMenuMarginRight(),
                    getMenuMarginTop());
        }

    }

    private void showGridViewMenu() {
        if (mGridViewMenu != null) {
            mGridViewMenu.onDestory();
            mGridViewMenu = null;
        }

        if (mGridViewMenu == null) {
            mGridViewMenuResId = MENU_GRIDVIEW_CONTENT_RES_ID;
            if (mHorizontalListView != null) {
                if (mHorizontalListView.getCurrentBookData() != null) {
                    String bookUuid = mHorizontalListView.getCurrentBookData().mUuid;
                    if (bookUuid != null
                            && mGoogleDriveConnection.getSyncStatus(bookUuid) != GoogleDriveService.UNSYNC) {
                        mGridViewMenuResId = MENU_GRIDVIEW_CONTENT_WITH_UPDATE_RES_ID;
                    }
                }
            }
            mGridViewMenu = new PopupListView(this, mGridViewMenuResId);
            mGridViewMenu.setPopupListViewListener(this, mGridViewMenu);

            mGridViewMenu.show(getGlSurfaceView(), Gravity.TOP | Gravity.RIGHT, getMenuMarginRight(),
                    getMenuMarginTop());
        }
    }


    /**
     * Resolves the clicked row by looking up the position in the array the clicked menu was built
     * from, then dismisses that menu and keeps rendering briefly.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id,
            PopupListView lv) {

        if (mActionBarMenu != null && lv.equals(mActionBarMenu)) {
            switch (MENU_ACTION_BAR_RES_ID[position]) {
                case R.string.menu_select_all:
                    // In book selection every book is selected and the count equals the number of
                    // books; in page selection the list view selects every page.
                    if (mStack.search(Stage.OVERVIEW) == 2) {
                        // If current stage is OVERVIEW
                        if (mHorizontalListView != null) {
                            mHorizontalListView.setAllSelected(true);
                            int selectedNum = mHorizontalListView.getBooksCount();
                            if (mActionBar != null) {
                                mSelectionBar.setComponentEnabled(ToolBar.Component.RIGHT_3,
                                        selectedNum > 0);
                                mSelectionBar.setText(getResources().getString(
                                        R.string.delete_item_number_hint, selectedNum));
                            }

                        }
                    } else if (mStack.search(Stage.GRIDVIEW) == 2) {
                        // If current stage is GRIDVIEW
                        if (mHorizontalListView != null) {
                            mHorizontalListView.setAllPagesSelected();
                        }
                    }
                    break;
                default:
                    break;
            }
            mActionBarMenu.dismiss();
        } else if (mOverViewMenu != null && lv.equals(mOverViewMenu)) {
            switch (mOverViewMenuResId[position]) {
                case R.string.menu_delete_all_books:
                    deleteAllBooks();
                    break;
                case R.string.delete:
                    if (mGLHandler != null) {
                        mGLHandler.post(new Runnable() {
                            public void run() {
                                requestStateTransition(true, Stage.SELECT_BOOK_MODE,
                                        R.string.delete, null);
                            }
                        });
                    }
                    break;
                case R.string.settings:
                    startAppSettingsActivity(mContext);
                    break;
                case R.string.menu_welcome_tour:
                    startTutorialActivity(mContext);
                    break;
                case R.string.setting_get_premium:
                    startGetPremiumActivity(mContext);
                    break;
                case R.string.setting_referrals:
                    startReferralActivity(mContext);
                    break;
                case R.string.menu_google_drive_upload:
                    // Asks the Drive service to upload every book that needs it.
                    mGoogleDriveConnection.requestUpdateAllBooks();
                    break;
                default:
                    break;
            }

            mOverViewMenu.dismiss();
        } else if (mGridViewMenu != null && lv.equals(mGridViewMenu)) {
            switch (mGridViewMenuResId[position]) {
                case R.string.menu_new_section:
                    if (mHorizontalListView != null) {
                        if (mHorizontalListView.getCurrentBookData() != null) {
                            String bookUuid = mHorizontalListView.getCurrentBookData().mUuid;
                            if (bookUuid != null) {
                                // Hands code 400 to the list view for the current book.
                                mHorizontalListView.setGridViewEditParameter(mHorizontalListView
                                        .getCurrentBookData().mUuid, 400, null);
                            }
                        }
                    }
                    break;
                case R.string.menu_select_page_mode:
                    if (mGLHandler != null) {
                        mGLHandler.post(new Runnable() {
                            public void run() {

                                requestStateTransition(true, Stage.SELECT_PAGE_MODE,
                                        R.string.menu_select_page_mode, null);

                            }
                        });
                    }
                    break;
                case R.string.search_str:
                    startSearchActivity(mContext);
                    break;
                case R.string.menu_google_drive_upload:
                    if (mHorizontalListView != null) {
                        if (mHorizontalListView.getCurrentBookData() != null) {
                            String bookUuid = mHorizontalListView.getCurrentBookData().mUuid;
                            if (bookUuid != null) {
                                mGoogleDriveConnection.requestUpdate(bookUuid);
                            }
                        }
                    }
                    break;
                case R.string.menu_welcome_tour:
                    startTutorialActivity(mContext);
                    break;
                default:
                    break;
            }

            mGridViewMenu.dismiss();
        }
        handleRenderActiveEvent(Constants.RenderActiveEvent.TOUCH_EVENT);
    }

    /**
     * Clears the whole bitmap cache, then, on the calling thread, requests Drive deletion and
     * deletes locally for each listed book.
     */
    private void deleteAllBooks() {
        mBitmapManager.evictCache(BitmapManager.DELETE_ALL, null);
        ArrayList<String> bookUuidList = new ArrayList<String>();
        for (int i = 0; mBookInfos != null && i < mBookInfos.size(); i++) {

            if (mHorizontalListView != null) {
                bookUuidList.add(mBookInfos.get(i).mUuid);
            }
        }

        for (String bookUuid : bookUuidList) {
            mGoogleDriveConnection.requestDeleteBook(bookUuid);
            NoteUtil.deleteBook(mContext, bookUuid);
        }
    }

    /**
     * Launches an explicit component without animation; if the component is missing, a dialog
     * names the class.
     */
    private void startGetPremiumActivity(Context context) {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.galdador.android.acernote",
                    "com.galdador.android.acernote.ui.RequestPremiumActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Show not found dialog
            showActivityNotFoundDialog("com.galdador.android.acernote.ui.RequestPremiumActivity");
        }
    }

    private void procAppInvite(String account) {
        if (account != null) {
            Intent intent = ReferralUtils.getReferralChooserIntent(this, account);
            startActivity(intent);
        }
    }

    private void startReferralActivity(Context context) {
        // Premium users pick a Google account (request 10002, answered in onActivityResult through
        // procAppInvite); free users open the referral screen.
        if (GlobalApp.isPremiumVersion()) {
            final int REQUEST_GOOGLE_ACCOUNT = 10002;
            Intent intent = Intents.getGoogleAccountPicker();
            startActivityForResult(intent, REQUEST_GOOGLE_ACCOUNT);
        } else {
            try {
                Intent intent = new Intent();
                intent.setClassName("com.galdador.android.acernote",
                        "com.galdador.android.acernote.referral.ReferralActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Show not found dialog
                showActivityNotFoundDialog("com.galdador.android.acernote.referral.ReferralActivity");
            }
        }
    }

    private void startAppSettingsActivity(Context context) {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.galdador.android.acernote",
                    "com.galdador.android.acernote.ui.AppSettingsActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Show not found dialog
            showActivityNotFoundDialog("com.galdador.android.acernote.ui.AppSettingsActivity");
        }
    }

    /**
     * Gathers every cached image of a book, mini and normal page thumbnails plus bookmark
     * thumbnails, and evicts them in one DELETE_GIVEN_NAME call.
     */
    private void evictCacheByUuid(String bookUuid) {
        ArrayList<ImageData> shouldBeRemove = new ArrayList<ImageData>();
        ArrayList<HashMap<String, Object>> pageInfos = null;
        pageInfos = NoteUtil.getPagesThumbnailInfo(bookUuid, PageThumbConfig.TYPE_MINI);
        if (pageInfos.size() > 0) {
            for (HashMap<String, Object> itemInfo : pageInfos) {
                ImageData data = new ImageData(0, (String) itemInfo
                        .get("Page_Thumbnail"));
                shouldBeRemove.add(data);
            }
        }
        pageInfos.clear();

        pageInfos = NoteUtil.getPagesThumbnailInfo(bookUuid, PageThumbConfig.TYPE_NORMAL);
        if (pageInfos.size() > 0) {
            for (HashMap<String, Object> itemInfo : pageInfos) {
                ImageData data = new ImageData(0, (String) itemInfo
                        .get("Page_Thumbnail"));
                shouldBeRemove.add(data);
            }
        }

        ArrayList<NoteUtil.BookmarkInfo> bookmarksList = null;
        bookmarksList = NoteUtil.getBookmarkObjectInfo(bookUuid);
        if (bookmarksList.size() > 0) {
            for (int i = 0; bookmarksList != null && i < bookmarksList.size(); i++) {
                NoteUtil.BookmarkInfo info = bookmarksList.get(i);
                ImageData data = new ImageData(0, info.thumbnailPath);
                shouldBeRemove.add(data);
            }
        }

        mBitmapManager.evictCache(BitmapManager.DELETE_GIVEN_NAME, shouldBeRemove);
    }

    private void startGoogleDriveSettingsActivity(Context context, String uuid) {

        Intent intent = new Intent();
        intent.setClassName("com.galdador.android.acernote",
                "com.galdador.android.acernote.ui.GoogleDriveSettingActivity");
        intent.putExtra("book_uuid", uuid);
        startActivity(intent);
    }

    /**
     * A null uuid opens the book settings screen to create a book (ACTION_INSERT); a uuid opens it
     * to edit that book (ACTION_EDIT).
     */
    private void startNoteSettingsActivity(Context context, String uuid) {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.galdador.android.acernote",
                    "com.galdador.android.acernote.ui.BookSettingActivity");
            String action = uuid != null ? Intent.ACTION_EDIT : Intent.ACTION_INSERT;
            intent.setAction(action);
            intent.putExtra("book_uuid", uuid);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Show not found dialog
            showActivityNotFoundDialog("com.galdador.android.acernote.ui.BookSettingActivity");
        }
    }

    private void startTutorialActivity(Context context) {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.galdador.android.acernote",
                    "com.galdador.android.acernote.ui.TutorialActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Show not found dialog
            showActivityNotFoundDialog("com.galdador.android.acernote.ui.TutorialActivity");
        }

    }

    private AcerStyleDialog mExampleDialog = null;

    /**
     * Created once and reused. The text changes only when the dialog was not already showing, and
     * both buttons just dismiss it.
     */
    private void showActivityNotFoundDialog(String content) {

        if (mExampleDialog == null) {
            mExampleDialog = new AcerStyleDialog(mContext, "Activity not found", 0);
        }

        if (mExampleDialog.isShowing() == false) {
            mExampleDialog.show();
            mExampleDialog.setText(content);
        }

        Button cancel = (Button) mExampleDialog.findViewById(
                R.id.dialog_body_button_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mExampleDialog != null) {
                    mExampleDialog.dismiss();
                }
            }
        });

        Button ok = (Button) mExampleDialog.findViewById(R.id.dialog_body_button_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mExampleDialog != null) {
                    mExampleDialog.dismiss();
                }
            }
        });

    }

    /**
     * context must be an Activity, because it is cast to start the editor for a result.
     */
    private void startFullPageActivity(Context context, String bookUuid, String pageUuid) {
        Intent intent = new Intent("com.galdador.android.intent.action.NOTE_EDIT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName("com.galdador.android.acernote", "com.galdador.android.acernote.ui.FullPageActivity");

        intent.putExtra("book_uuid", bookUuid);
        intent.putExtra("page_uuid", pageUuid);
        ((Activity) context).startActivityForResult(intent, 168);
    }

    private void startSearchActivity(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.galdador.android.acernote",
                "com.galdador.android.acernote.ui.SearchActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Tears down in this order: the receiver, continuous rendering and the scene, the toolbars,
     * then the service connections (callbacks detached before unbinding), menus and dialogs,
     * views, the bitmap cache, the GL handler callback and the book list, and finally
     * super.onDestroy.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "Portal activity destroy, task id: " + getTaskId());
        unregisterReceiver(mBroadcastReceiver);

        renderContinuously(false);
        if (scene != null) {
            scene.removeAllChildren();
        }
        if (mRootContainer != null) {
            mRootContainer.removeAllChildren();
            mRootContainer = null;
        }
        if (mActionBar != null) {
            mActionBar.onDestroy();
            mActionBar = null;
        }
        if (mSelectionBar != null) {
            mSelectionBar.onDestroy();
            mSelectionBar = null;
        }
        if (mGoogleDriveConnection != null) {
            mGoogleDriveConnection.setCallback(null);
            mGoogleDriveConnection.unbind();
            mGoogleDriveConnection = null;
        }
        if (mMediaServiceConnection != null) {
            mMediaServiceConnection.unbind();
            mMediaServiceConnection = null;
        }

        if (mFileObserverServiceConnection != null) {
            mFileObserverServiceConnection.setCallback(null);
            mFileObserverServiceConnection.unbind(getTaskId(), NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL);
            mFileObserverServiceConnection = null;
        }

        if (mActionBarMenu != null) {
            mActionBarMenu.dismiss();
            mActionBarMenu.onDestory();
            mActionBarMenu = null;
        }

        if (mOverViewMenu != null) {
            mOverViewMenu.dismiss();
            mOverViewMenu.onDestory();
            mOverViewMenu = null;
        }

        if (mGridViewMenu != null) {
            mGridViewMenu.dismiss();
            mGridViewMenu.onDestory();
            mGridViewMenu = null;
        }

        if (mGridViewSectionEditPopupWindow != null) {
            mGridViewSectionEditPopupWindow = null;
        }

        if (mGridViewPageEditPopupWindow != null) {
            mGridViewPageEditPopupWindow = null;
        }

        if (mGridViewNewPageEditPopupWindow != null) {
            mGridViewNewPageEditPopupWindow = null;
        }

        if (mExampleDialog != null) {
            mExampleDialog.dismiss();
            mExampleDialog = null;
        }

        if (mHorizontalListView != null) {
            mHorizontalListView.onDestroy();
            mHorizontalListView = null;
        }

        if (mSessionView != null) {
            mSessionView.onDestroy();
            mSessionView = null;
        }
        if (mBookmarksView != null) {
            mBookmarksView.onDestroy();
            mBookmarksView = null;
        }

        if (mBitmapManager != null) {
            mBitmapManager.onDestroy();
            mBitmapManager = null;
        }

        if (mDeleteItemDialog != null) {
            mDeleteItemDialog.dismiss();
            mDeleteItemDialog = null;
        }

        if (mLoadProgressBar != null) {
            mLoadProgressBar.dismiss();
            mLoadProgressBar = null;
        }

        if (mGLHandler != null) {
            mGLHandler.setCallback(null);
            mGLHandler = null;
        }

        if (mBookInfos != null) {
            mBookInfos.clear();
            mBookInfos = null;
        }

        if (mAddNoteHandler != null) {
            mAddNoteHandler.onDestroy();
            mAddNoteHandler = null;
        }

        super.onDestroy();
    }

    /**
     * Bitmap loader behind the shared cache. Book covers, bookmark thumbnails and plain .jpg files
     * are decoded directly, and page thumbnails are drawn over the book's template background.
     * Names outside the note root are built-in covers. One decoded template is held at a time.
     */
    class NoteBitmapManager extends BitmapManager {
        /**
         * The last decoded template and its resource id. -1 means none yet, so the first page
         * forces a decode.
         */
        private NativeBitmap mTemplateNativeBitmap = null;
        private int mTemplateResId = -1;

        public NoteBitmapManager(Context context) {
            super(context);
        }

        @Override
        public Bitmap loadImageResource(Context context, String path) {

            Bitmap retBitmap = null;
            // The mini/micro folder test comes before the .jpg test, so a .jpg in those folders is
            // still composited with its template.
            if (path.contains(NoteUtil.getNoteRootFolder())) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // Purgeable decoding is requested for every file read here.
                opt.inPurgeable = true;
                NativeBitmap nativeBitmap;
                if ((path.contains(NoteUtil.getBookCoverFolder()))
                        || (path.contains(NoteUtil.getBookMicroCoverFolder()))) {

                    nativeBitmap = decodeBufferedInputStream(path, DECODE_BUFFER_SIZE, opt);
                    if (nativeBitmap != null) {
                        retBitmap = nativeBitmap.getBitmap();
                    }

                } else if (path.contains(DataConstants.FOLDER_THUMBNAIL_BOOKMARK_NAME)) {
                    nativeBitmap = decodeBufferedInputStream(path, DECODE_BUFFER_SIZE, opt);
                    if (nativeBitmap != null) {
                        retBitmap = nativeBitmap.getBitmap();
                    }

                } else if (path.contains(DataConstants.FOLDER_THUMBNAIL_PAGE_MINI)
                        || path.contains(DataConstants.FOLDER_THUMBNAIL_PAGE_MICRO)) {
                    retBitmap = getPageCombineBackgroundBitmap(path, opt);
                } else if (path.endsWith(".jpg")) {
                    nativeBitmap = decodeBufferedInputStream(path, DECODE_BUFFER_SIZE, opt);
                    if (nativeBitmap != null) {
                        retBitmap = nativeBitmap.getBitmap();
                    }
                } else {
                    retBitmap = getPageCombineBackgroundBitmap(path, opt);
                }

            } else {

                // Built-in cover names have the form uuid_index (see parseData); the second field
                // is the cover index.
                String data[] = path.split("_");

                retBitmap = NoteUtil.loadCoverImage(context, Integer.parseInt(data[1]));

            }

            // Each load restarts the BITMAP_LOADING keep-alive so the new texture is drawn.
            handleRenderActiveEvent(Constants.RenderActiveEvent.BITMAP_LOADING);
            return retBitmap;
        }

        /**
         * Opens the file through a buffer of bufferSize bytes; a missing file is logged and yields
         * null. The buffered stream is closed in finally, which also closes the file stream.
         */
        public NativeBitmap decodeBufferedInputStream(String path, int bufferSize,
                BitmapFactory.Options opt) {

            NativeBitmap nativeBitmap = null;
            FileInputStream fIn = null;
            try {
                fIn = new FileInputStream(path);
            } catch (FileNotFoundException e) {
                Log.i(TAG, "Thumbnail file is not existed:" + e);
            }
            if (fIn != null) {
                BufferedInputStream bufIn = new BufferedInputStream(fIn, bufferSize);
                try {
                    nativeBitmap = NativeBitmapFactory.decodeStream(bufIn, null, opt);
                } finally {
                    try {
                        bufIn.close();
                    } catch (IOException e) {
                        Log.w(TAG, "Close thumbnail stream error: " + e);
                    }
                }
            }

            return nativeBitmap;
        }

        private Bitmap getBookmarksCombineBitmap(String path, BitmapFactory.Options opt) {

            NativeBitmap nativeBitmap = decodeBufferedInputStream(path, DECODE_BUFFER_SIZE, opt);
            Bitmap retBitmap = null;
            if (nativeBitmap != null) {
                retBitmap = nativeBitmap.getBitmap();
            }

            return retBitmap;
        }

        /**
         * Composites a page thumbnail onto its book's template. The first path segment under the
         * books folder is the book uuid. The template resource depends on the folder (mini, micro
         * or normal) and on the book's template number. The page is scaled to the template's size
         * and drawn over it, and then the page bitmap is recycled.
         */
        private Bitmap getPageCombineBackgroundBitmap(String path,
                BitmapFactory.Options opt) {
            String data[] = path.replace(NoteUtil.getNoteBooksFolder(), "").split("/");
            Bitmap templateBitmap;
            NativeBitmap templateNativeBitmap;
            int resId;

            int bookIndex = findBook(mBookInfos, data[0]);

            if (path.contains(DataConstants.FOLDER_THUMBNAIL_PAGE_MINI)) {
                resId = NoteUtil.getPageTypeMiniBackgroundResId(mBookInfos.get(bookIndex).mTemplate);
            } else if (path.contains(DataConstants.FOLDER_THUMBNAIL_PAGE_MICRO)) {
                resId = NoteUtil.getPageTypeMicroBackgroundResId(mBookInfos.get(bookIndex).mTemplate);
            } else {
                resId = NoteUtil.getPageTypeNormalBackgroundResId(mBookInfos.get(bookIndex).mTemplate);
            }

            // The decoded template is reused while the resource id is unchanged; a different id
            // recycles the old one first.
            if (mTemplateResId != resId) {
                mTemplateResId = resId;
                if (mTemplateNativeBitmap != null &&
                        !mTemplateNativeBitmap.isRecycled()) {
                    mTemplateNativeBitmap.recycle();
                    mTemplateNativeBitmap = null;
                }

                templateNativeBitmap = NativeBitmapFactory.decodeResource(Portal.this.mContext.getResources(), resId);
                mTemplateNativeBitmap = templateNativeBitmap;
            }

            NativeBitmap nativeBitmap = null;
            Bitmap pageBitmap = null;

            if (path.contains(DataConstants.FOLDER_THUMBNAIL_PAGE_MINI)
                    || path.contains(DataConstants.FOLDER_THUMBNAIL_PAGE_MICRO)) {

                nativeBitmap = decodeBufferedInputStream(path, DECODE_BUFFER_SIZE, opt);
                if (nativeBitmap != null) {
                    pageBitmap = nativeBitmap.getBitmap();
                }

            } else if (path.endsWith(".byte")) {
                // .byte files hold a raw bitmap, which ByteArrayBitmapInputStream reads instead of
                // a decoder.
                ByteArrayBitmapInputStream fbis = new ByteArrayBitmapInputStream(path);
                pageBitmap = fbis.readBitmap();
            } else {
                nativeBitmap = decodeBufferedInputStream(path, DECODE_BUFFER_SIZE, opt);
                if (nativeBitmap != null) {
                    pageBitmap = nativeBitmap.getBitmap();
                }

            }

            templateBitmap = mTemplateNativeBitmap.getBitmap();

            Bitmap retBitmap = pageBitmap;
            if (templateBitmap != null) {
                // The template is wrapped in a new native bitmap, which becomes both the drawing
                // target and the result.
                NativeBitmap nativeBitmaps = NativeBitmap.createNativeBitmap(templateBitmap);

                retBitmap = nativeBitmaps.getBitmap();
                Matrix matrix = new Matrix();
                Bitmap bitmap = retBitmap;
                Canvas cv;
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                if (bitmap != null && pageBitmap != null) {
                    bitmap.setHasAlpha(false);

                    // Scale factors map the page onto the template. Example: a 200x300 template
                    // and a 100x150 page give 2 and 2; equal sizes leave the identity matrix.
                    if ((pageBitmap.getWidth() != bitmap.getWidth())
                            || (pageBitmap.getHeight() != bitmap.getHeight())) {

                        matrix.postScale((float) bitmap.getWidth() / pageBitmap.getWidth(),
                                (float) bitmap.getHeight() / pageBitmap.getHeight());

                    }

                    cv = new Canvas(bitmap);
                    cv.drawBitmap(pageBitmap, matrix, paint);
                    if (pageBitmap != null) {
                        if (!pageBitmap.isRecycled()) {
                            pageBitmap.recycle();
                        }
                    }
                } else {
                    // Without a page bitmap or a drawing target, the page bitmap itself, possibly
                    // null, is returned.
                    retBitmap = pageBitmap;
                }
            }

            return retBitmap;
        }

        @Override
        public void onDestroy() {
            if (mTemplateNativeBitmap != null &&
                    !mTemplateNativeBitmap.isRecycled()) {
                mTemplateNativeBitmap.recycle();
            }
            mTemplateNativeBitmap = null;
            super.onDestroy();
        }
    }

    /**
     * Render keep-alive: turns continuous rendering on and schedules this event's message after
     * its duration. An earlier message with the same id is removed first, so repeated events
     * extend the wait rather than stack. handlePortalMessage stops rendering when the last pending
     * one fires.
     */
    private void handleRenderActiveEvent(Constants.RenderActiveEvent event) {
        if (mHandler != null) {
            mHandler.removeMessages(event.getId());
            renderContinuously(true);
            mHandler.sendEmptyMessageDelayed(event.getId(), event.getDuration());
        }
    }

    /**
     * Handles UI work (toast and progress bar) and expired render events. When a render event's
     * message arrives, rendering stops only if no other render event id is still queued. Example:
     * a TOUCH_EVENT expires while a KEY_EVENT message is still pending, so rendering continues
     * until the KEY_EVENT fires.
     */
    private void handlePortalMessage(Handler handler, Message msg) {
        switch (msg.what) {
            case MSG_SHOW_TOAST:
                String toastMessage = (String) msg.obj;
                Toast.makeText(mContext, toastMessage, Toast.LENGTH_SHORT).show();
                break;
            case MSG_SHOW_PROGRESS_BAR:
                showProgressBar();
                break;
            case MSG_DISMISS_PROGRESS_BAR:
                dismissProgressBar();
                break;

            default:
                // stop rendering once no other render event is pending
                boolean empty = true;
                Constants.RenderActiveEvent done = null;
                for (Constants.RenderActiveEvent e : Constants.RenderActiveEvent.values()) {
                    if (e.getId() == msg.what) {
                        done = e;
                    } else if (handler.hasMessages(e.getId())) {
                        empty = false;
                    }
                }
                if (empty) {
                    Log.i(TAG, "Stop rendering after " + done);
                    renderContinuously(false);
                }
        }
    }

    /**
     * Carries an observer event into a posted runnable; the anonymous subclass in
     * initNoteDataObserver supplies run.
     */
    private class NoteDataObserverHandler implements Runnable {
        ObserverEventInfo mEventInfo;

        public NoteDataObserverHandler(ObserverEventInfo info) {
            mEventInfo = info;
        }

        @Override
        public void run() {

        }
    }

    /**
     * Carries the list, uuid and lastUpdate into runnables posted to the GL thread; the subclasses
     * in onCreate supply run.
     */
    private class GoogleDriveUploadHandler implements Runnable {
        ArrayList<BookInfo> mInfos;
        String mUuid;
        long mLastUpdate;

        public GoogleDriveUploadHandler(ArrayList<BookInfo> infos, String uuid, long lastUpdate) {
            mInfos = infos;
            mUuid = uuid;
            mLastUpdate = lastUpdate;
        }

        @Override
        public void run() {

        }
    }

    /**
     * Resumes the request queue. It is called when an animation ends or a stage without an
     * animation is reached. It clears the animation record, then walks the queue: entries the top
     * already meets (forward: top ordinal >= target; backward: top ordinal <= target) are
     * collected and removed. The first unmet entry is issued, forward as given or backward as one
     * JUST_BACK, and stays queued until its stage is reached.
     */
    public void handleStateTransition(Stage stage) {
        if (mStack == null || mStack.empty()) {
            return;
        }

        Stage last = mStack.peek();
        ArrayList<BrowseRequset> collected = new ArrayList<BrowseRequset>();

        if (mCurAnime != null) {
            mCurAnime.mAnimating = null;
        }

        for (BrowseRequset item : mBowseRequsetList) {
            // Example: top NOTEBOOK (2) with queue [back OVERVIEW, forward NOTEBOOK, forward
            // SESSIONVIEW]. Since 2 <= 0 fails, one JUST_BACK is issued. Once OVERVIEW is on top,
            // the back entry is met and dropped and forward NOTEBOOK is issued; after that
            // animation, forward NOTEBOOK is met and SESSIONVIEW is issued.
            if ((item.mForward && last.ordinal() >= item.mTarget.ordinal())
                    || (!item.mForward && last.ordinal() <= item.mTarget.ordinal())) {
                collected.add(item);
            } else {
                if (item.mForward) {
                    requestStateTransition(true, item.mTarget, item.mArg1, item.mArg2);
                } else {
                    requestStateTransition(false, Stage.JUST_BACK, null, null);
                }
                break;
            }
        }
        mBowseRequsetList.removeAll(collected);
    }

    @Override
    public void onEnterSessionViewAnimationFinished() {
        handleStateTransition(Stage.SESSIONVIEW);
    }

    /**
     * The session view has finished leaving, so the list returns in horizontal mode before the
     * queue resumes.
     */
    @Override
    public void onLeaveSessionViewAnimationFinished() {
        setMode(Mode.HORIZONTAL, null, 0);
        handleStateTransition(Stage.SESSIONVIEW);
    }

    /**
     * Pinching in withdraws the SESSIONVIEW stage; pinching out is ignored.
     */
    @Override
    public void onViewPinch(boolean scaleDown, String uuid, int pageIndex) {
        if (scaleDown) {
            // start slide transition out
            requestStateTransition(false, Stage.SESSIONVIEW, null, null);
        }
    }

    // ---------------------------------------------------------------------- //
    // ------------------------------ Features ------------------------------ //
    // ---------------------------------------------------------------------- //
    private void showDeleteItemDialog(Context context, int resId) {

        // Created once with the delete title and reused. Cancel leaves book selection but only
        // closes the dialog in page selection. OK in book selection shows the progress bar,
        // broadcasts the paths and uuids of the selected books and leaves selection; OK in page
        // selection hands code 10 to the list view.
        if (mDeleteItemDialog == null) {
            mDeleteItemDialog = new AcerStyleDialog(context, R.string.delete,
                    R.layout.acer_style_dialog_body);
        }

        if (mDeleteItemDialog.isShowing() == false) {
            mDeleteItemDialog.show();
            mDeleteItemDialog.setText(resId);
        }

        Button cancel = (Button) mDeleteItemDialog.findViewById(
                R.id.dialog_body_button_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mStack.search(Stage.OVERVIEW) == 2) {
                    // If current stage is OVERVIEW
                    if (mGLHandler != null) {
                        mGLHandler.post(new Runnable() {
                            public void run() {
                                requestStateTransition(false, Stage.JUST_BACK, null, null);
                            }
                        });
                    }
                }
                if (mDeleteItemDialog != null) {
                    mDeleteItemDialog.dismiss();
                }
            }
        });

        Button ok = (Button) mDeleteItemDialog.findViewById(R.id.dialog_body_button_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mStack.search(Stage.OVERVIEW) == 2) {
                    // If current stage is OVERVIEW
                    if (mHandler != null) {
                        mHandler.removeMessages(MSG_SHOW_PROGRESS_BAR);
                        mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS_BAR);

                    }
                    ArrayList<String> bookUuidPathList = new ArrayList<String>();
                    ArrayList<String> bookUuidList = new ArrayList<String>();

                    // Selected books are collected by index, which works because the list view's
                    // indices match mBookInfos.
                    for (int i = 0; mBookInfos != null && i < mBookInfos.size(); i++) {
                        if (mHorizontalListView != null && mHorizontalListView.isSelected(i)) {

                            String path = NoteUtil.getNoteBooksFolder()
                                    + mBookInfos.get(i).mUuid + File.separatorChar;
                            bookUuidPathList.add(path);
                            bookUuidList.add(mBookInfos.get(i).mUuid);
                        }
                    }

                    sendDeleteBooksBroadcast(bookUuidPathList, bookUuidList);
                    if (mDeleteItemDialog != null) {
                        mDeleteItemDialog.dismiss();
                    }
                    if (mGLHandler != null) {
                        mGLHandler.post(new Runnable() {
                            public void run() {
                                requestStateTransition(false, Stage.JUST_BACK, null, null);
                            }
                        });
                    }

                } else if (mStack.search(Stage.GRIDVIEW) == 2) {
                    // If current stage is GRIDVIEW

                    if (mDeleteItemDialog != null) {
                        mDeleteItemDialog.dismiss();
                    }
                    // In page selection the dialog only closes, and the list view, kept rendering,
                    // handles the deletion through code 10.
                    if (mHorizontalListView != null) {
                        handleRenderActiveEvent(Constants.RenderActiveEvent.TOUCH_EVENT);
                        mHorizontalListView
                                .updateSelectPageData(10);
                    }
                }

            }
        });
    }

    /**
     * Accepts a uuid only when, after canonicalisation, it resolves to a direct child of the books
     * folder. Example: abc passes; ../abc, a/b or a name that resolves elsewhere through .. fail,
     * as do null, an empty string and any IOException.
     */
    private static boolean isBookFolderName(String bookUuid) {
        if (bookUuid == null || bookUuid.isEmpty()) {
            return false;
        }
        try {
            File base = new File(NoteUtil.getNoteBooksFolder()).getCanonicalFile();
            File folder = new File(base, bookUuid).getCanonicalFile();
            return base.equals(folder.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The two lists go out side by side under separate keys and must stay in the same order.
     */
    private void sendDeleteBooksBroadcast(ArrayList<String> bookUuidPathList,
            ArrayList<String> bookUuidList) {
        Intent intent = new Intent();
        intent.setAction("delete_book_information");
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("book_uuid_path_list", bookUuidPathList);
        bundle.putStringArrayList("book_uuid_list", bookUuidList);
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    private AcerStyleDialog mWarningDialog;

    /**
     * Built and shown on first use; later calls refresh the text and show the dialog only when it
     * is hidden. The message is formatted with the overview's maximum book count.
     */
    private void showWarningDialog() {
        final int new_id = R.string.overview_maximum_number_content;
        final int maxBookNum = mResources.getInteger(R.integer.overview_maximum_number);

        final String content = mResources.getString(new_id, maxBookNum);

        if (mWarningDialog == null) {
            mWarningDialog = new AcerStyleDialog(mContext,
                    R.string.warning_dialog_title,
                    1);
            mWarningDialog.show();
            mWarningDialog.setText(content);
            Button ok = (Button) mWarningDialog.findViewById(
                    R.id.dialog_body_button_ok);
            ok.setText(R.string.btn_ok);
            ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    mWarningDialog.dismiss();
                }

            });
        }

        if (mWarningDialog.isShowing() == false) {
            mWarningDialog.setText(content);
            mWarningDialog.show();
        }

    }

    private class PortalHandler extends Handler {
        public PortalHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            handlePortalMessage(this, msg);
        }
    }

    /**
     * Each popup is created on first use; later calls show it again at the new position only when
     * it is hidden. The add-page and page-edit popups below work the same way.
     */
    private void showSectionEditMenu(int dx, int dy) {
        if (mGridViewSectionEditPopupWindow == null) {
            mGridViewSectionEditPopupWindow = new ActionPopupWindow(getSectionEditMenuPopupLayout());
            mGridViewSectionEditPopupWindow.show(getGlSurfaceView(), dx, dy);
        } else {
            if (!mGridViewSectionEditPopupWindow.isShowing()) {
                mGridViewSectionEditPopupWindow.show(getGlSurfaceView(), dx, dy);
            }
        }
    }

    private void showAddPageMenu(int dx, int dy) {
        if (mGridViewNewPageEditPopupWindow == null) {
            mGridViewNewPageEditPopupWindow = new ActionPopupWindow(getNewPageEditPopupLayout());
            mGridViewNewPageEditPopupWindow.show(getGlSurfaceView(), dx, dy);
        } else {
            if (!mGridViewNewPageEditPopupWindow.isShowing()) {
                mGridViewNewPageEditPopupWindow.show(getGlSurfaceView(), dx, dy);
            }
        }
    }

    private void showPageDataMenu(int dx, int dy) {
        if (mGridViewPageEditPopupWindow == null) {
            mGridViewPageEditPopupWindow = new ActionPopupWindow(getPageEditPopupLayout());
            mGridViewPageEditPopupWindow.show(getGlSurfaceView(), dx, dy);
        } else {
            if (!mGridViewPageEditPopupWindow.isShowing()) {
                mGridViewPageEditPopupWindow.show(getGlSurfaceView(), dx, dy);
            }
        }
    }

    /**
     * A page folder is created before the picker opens so its uuid can be attached to the result;
     * onActivityResult deletes it on cancel. Request code 1 marks the gallery.
     */
    private void startGallerySelectPic() {
        String folderPath = NoteUtil.getBookFolderPath(mHorizontalListView.getCurrentBookData().mUuid);
        mNewPageUuid = NoteUtil.createPageFolder(folderPath);

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"),
                1);
    }

    /**
     * Request 1 is the gallery, 2 the camera and 10002 the account picker for invites. A cancelled
     * 1 or 2 deletes the page folder made beforehand; a successful one passes the page uuid and
     * the image URI to the list view, with code 220 for the gallery and 210 for the camera. The
     * camera result uses mImageUri, set before launch, not the returned data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_CANCELED) {
            if (requestCode == 1
                    || requestCode == 2) {
                mImageUri = null;
                HashSet<String> pageIdList = new HashSet<String>();
                pageIdList.add(mNewPageUuid);
                NoteUtil.deletePages(mHorizontalListView.getCurrentBookData().mUuid, pageIdList);
            }
        } else if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                Uri selectedImageUri = data.getData();

                Bundle scrollBundle = new Bundle();
                if (selectedImageUri != null && mHorizontalListView != null) {
                    scrollBundle.putString("page_uuid", mNewPageUuid);
                    scrollBundle.putString("Uri", selectedImageUri.toString());
                    mHorizontalListView.setGridViewEditParameter(mHorizontalListView
                            .getCurrentBookData().mUuid, 220,
                            scrollBundle);
                }
            } else if (requestCode == 2) {
                Bundle scrollBundle = new Bundle();

                if (mImageUri != null && mHorizontalListView != null) {
                    scrollBundle.putString("page_uuid", mNewPageUuid);
                    scrollBundle.putString("Uri", mImageUri.toString());
                    mHorizontalListView.setGridViewEditParameter(mHorizontalListView
                            .getCurrentBookData().mUuid, 210,
                            scrollBundle);
                }
            } else if (requestCode == 10002) {
                procAppInvite(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
            }
        }
    }

    /**
     * Creates the page folder and derives the image file URI inside it. The URI is passed as
     * EXTRA_OUTPUT so the camera writes there, under request code 2.
     */
    public void startCameraTakePic() {

        String folderPath = NoteUtil.getBookFolderPath(mHorizontalListView.getCurrentBookData().mUuid);
        mNewPageUuid = NoteUtil.createPageFolder(folderPath);

        mImageUri = NoteUtil.getObjectImageFileUri(folderPath, mNewPageUuid);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(intent, 2);

    }

    /**
     * All popup items share mPopupWindowOnClickListener, which tells them apart by view id.
     */
    private View getSectionEditMenuPopupLayout() {
        LayoutInflater inflater = (LayoutInflater) getGContext().getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout LISTPOP = (LinearLayout) inflater.inflate(
                R.layout.gridview_menu_section_edit,
                null);

        ImageView sectionRenImageView = (ImageView) LISTPOP.findViewById(R.id.section_rename);
        ImageView sectionDeleteImageView = (ImageView) LISTPOP.findViewById(R.id.section_delete);

        sectionRenImageView.setOnClickListener(mPopupWindowOnClickListener);
        sectionDeleteImageView.setOnClickListener(mPopupWindowOnClickListener);
        return LISTPOP;
    }

    private View getPageEditPopupLayout() {
        LayoutInflater inflater = (LayoutInflater) getGContext().getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout LISTPOP = (LinearLayout) inflater.inflate(R.layout.gridview_menu_page_edit,
                null);

        ImageView pageDeleliImageView = (ImageView) LISTPOP.findViewById(R.id.page_delete);
        ImageView pageDuplicateImageView = (ImageView) LISTPOP.findViewById(R.id.page_duplicate);
        ImageView pageMoveImageView = (ImageView) LISTPOP.findViewById(R.id.page_move);

        pageDeleliImageView.setOnClickListener(mPopupWindowOnClickListener);
        pageDuplicateImageView.setOnClickListener(mPopupWindowOnClickListener);
        pageMoveImageView.setOnClickListener(mPopupWindowOnClickListener);

        return LISTPOP;
    }

    private View getNewPageEditPopupLayout() {
        LayoutInflater inflater = (LayoutInflater) getGContext().getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout LISTPOP = (LinearLayout) inflater.inflate(R.layout.gridview_menu_new_page_edit,
                null);

        ImageView newPageCameraImageView = (ImageView) LISTPOP.findViewById(R.id.new_page_camera);
        ImageView newPageGalleryImageView = (ImageView) LISTPOP.findViewById(R.id.new_page_gallery);

        newPageCameraImageView.setOnClickListener(mPopupWindowOnClickListener);
        newPageGalleryImageView.setOnClickListener(mPopupWindowOnClickListener);
        return LISTPOP;
    }

    /**
     * Created on first use and reused.
     */
    private void showProgressBar() {
        if (mLoadProgressBar == null) {
            mLoadProgressBar = NoteUtil.getDefaultStyleProgressBar(mContext, null);
        }
        mLoadProgressBar.show();
    }

    /**
     * Dismissing also restarts the INIT_EVENT keep-alive so the scene underneath is drawn.
     */
    private void dismissProgressBar() {
        if (mLoadProgressBar != null) {
            mLoadProgressBar.dismiss();
        }
        handleRenderActiveEvent(Constants.RenderActiveEvent.INIT_EVENT);
    }

    /**
     * Routes dismissal through mHandler so service callbacks and the deploy handler can use it;
     * without a handler it only logs.
     */
    private void handleDismissProgressBar() {
        if (mHandler != null) {
            mHandler.removeMessages(MSG_DISMISS_PROGRESS_BAR);
            mHandler.sendEmptyMessage(MSG_DISMISS_PROGRESS_BAR);
        } else {
            Log.e(TAG, "onServiceReady, handler is null.");
        }
    }

    /**
     * Only interrupts the thread; a null thread is ignored.
     */
    private void stopThread(Thread t) {
        if (t != null) {
            t.interrupt();
        }
    }

    /**
     * Announces a restored book folder through the fullpage_create_book_information broadcast.
     */
    private void sendBroadcastToNoteDataObserver(String BookUUID) {

        Intent intent = new Intent();
        intent.setAction("fullpage_create_book_information");
        Bundle bundle = new Bundle();
        bundle.putString("book_uuid", BookUUID);
        intent.putExtras(bundle);
        sendBroadcast(intent);

    }

    /**
     * Prepares decompression of the archive, with progress sent to mDeployBooksHandler. The task
     * starts only when the archive is valid and the backup folder has room for its unpacked size;
     * otherwise it returns false and the caller cleans up.
     */
    private boolean validDecompressTask(String rnFileName) {
        boolean isStartDecompress = false;

        mInitialRestoreTask = new NoteDecompress(mDeployBooksHandler, rnFileName, 1);

        if (!mInitialRestoreTask.validZipFile()) {
            Log.e("PredataLoad", "fail to unzip this RN floder.");
        } else {
            if (NoteUtil.isSpaceAvailable(NoteUtil.getBackupRestoreFloderPath(0),
                    mInitialRestoreTask.getDecompressSize())) {
                mInitialRestoreTask.start();
                isStartDecompress = true;
            }
        }

        return isStartDecompress;
    }

    /**
     * Connection to the Drive sync service. Call attach before bind, and setCallback before the
     * service connects. Each call is skipped while disconnected, returning 0 where a value is
     * expected, and a RemoteException is printed rather than thrown.
     */
    static class GoogleDriveConnection implements ServiceConnection {
        private Callback mCallback;
        private Context mContext;
        private GoogleDriveListener mGoogleDriveListener;
        private IGoogleDriveService mGoogleDriveService;

        public void attach(Context context) {
            mContext = context;
        }

        public void setCallback(Callback callback) {
            mCallback = callback;
        }

        public int getSyncStatus(String bookUuid) {
            int status = 0;
            try {
                if (mGoogleDriveService != null) {
                    status = mGoogleDriveService.getSyncStatus(bookUuid);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return status;
        }

        public int getUpdateBooks() {
            int books = 0;
            try {
                if (mGoogleDriveService != null) {
                    books = mGoogleDriveService.getUpdateBooks();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return books;
        }

        public void requestUpdate(String bookUuid) {
            try {
                if (mGoogleDriveService != null) {
                    mGoogleDriveService.requestUpdate(bookUuid, true);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void requestUpdateAllBooks() {
            try {
                if (mGoogleDriveService != null) {
                    mGoogleDriveService.requestUpdateAllBooks();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void requestAddPage(String bookUuid, String pageUuid) {
            try {
                if (mGoogleDriveService != null) {
                    mGoogleDriveService.requestAddPage(bookUuid, pageUuid);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void requestRearrangePage(String bookUuid) {
            try {
                if (mGoogleDriveService != null) {
                    mGoogleDriveService.requestRearrangePage(bookUuid);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void requestDeleteBook(String bookUuid) {
            try {
                if (mGoogleDriveService != null) {
                    mGoogleDriveService.requestDeleteBook(bookUuid);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void showNoNetworkDialog() {
            try {
                if (mGoogleDriveService != null) {
                    mGoogleDriveService.showNoNetworkDialog();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        /**
         * BIND_AUTO_CREATE starts the service if it is not running.
         */
        public void bind() {
            Intent intent = new Intent(mContext, GoogleDriveService.class);
            mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }

        /**
         * Unregisters and detaches the listener, unbinds and drops the context, so attach is
         * needed before another bind.
         */
        public void unbind() {
            if (mGoogleDriveService != null) {
                try {
                    mGoogleDriveService.removeListener(mGoogleDriveListener);
                } catch (RemoteException e) {
                    Log.w(TAG, "Remove listener error: " + e);
                }
            }
            if (mGoogleDriveListener != null) {
                mGoogleDriveListener.setCallback(null);
                mGoogleDriveListener = null;
            }
            mContext.unbindService(this);
            mContext = null;
        }

        /**
         * A new listener gets the callback current at connection time and is registered with the
         * service.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mGoogleDriveService = IGoogleDriveService.Stub.asInterface(service);
            mGoogleDriveListener = new GoogleDriveListener();
            mGoogleDriveListener.setCallback(mCallback);
            try {
                if (mGoogleDriveService != null) {
                    mGoogleDriveService.addListener(mGoogleDriveListener);
                }
            } catch (RemoteException e) {
                Log.w(TAG, "Add listener error: " + e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        public interface Callback {
            void onUploadBookComplete(String bookUuid, long lastUpdate);

            void onUploadingAll();

            void onUploadingBook(String bookUuid);
        }

        /**
         * Binder listener that forwards three service events to the Callback and ignores the rest.
         * A delete completion is reported as onUploadingBook so that book's sync button redraws.
         */
        private static class GoogleDriveListener extends IGoogleDriveServiceListener.Stub {
            private Callback mCallback;

            public void setCallback(Callback callback) {
                mCallback = callback;
            }

            @Override
            public void onLoadBookComplete(String bookUuid, boolean autoSync, long frequency,
                    long lastUpdate) throws RemoteException {
            }

            @Override
            public void onLoadContact(String bookUuid, String[] ids, String[] contacts,
                    String[] emails) throws RemoteException {
            }

            @Override
            public void onUploadBookComplete(String bookUuid, long lastUpdate, boolean doUpdate)
                    throws RemoteException {
                // A completion that did no update reports lastUpdate -1, which the activity's
                // callback uses to skip the toast.
                if (mCallback != null) {
                    // -1 marks an upload without update
                    mCallback.onUploadBookComplete(bookUuid, !doUpdate ? -1L : lastUpdate);
                }
            }

            @Override
            public void onUploadingBook(String bookUuid, boolean needSave, long lastUpdate)
                    throws RemoteException {
                if (mCallback != null) {
                    mCallback.onUploadingBook(bookUuid);
                }
            }

            @Override
            public void startActivityForResult(Intent intent, int requestCode)
                    throws RemoteException {
            }

            @Override
            public void onFileUpdate(String bookUuid, int persent) throws RemoteException {
            }

            @Override
            public void onUpdateError(String bookUuid) throws RemoteException {
            }

            @Override
            public void onDeleteBookComplete(String bookUuid) throws RemoteException {
                if (mCallback != null) {
                    mCallback.onUploadingBook(bookUuid);
                }
            }

            @Override
            public void onUploadingAll() throws RemoteException {
                if (mCallback != null) {
                    mCallback.onUploadingAll();
                }
            }
        }
    }

    /**
     * Connection to the media service, used here only to close the open book when the session view
     * is left.
     */
    static class MediaServiceConnection implements ServiceConnection {
        private Context mContext;
        private IMediaService mMediaService;

        public void attach(Context context) {
            mContext = context;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMediaService = IMediaService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        public void bind() {
            Intent intent = new Intent(mContext, MediaService.class);
            mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }

        public void unbind() {
            mContext.unbindService(this);
            mContext = null;
        }

        /**
         * Works only after onServiceConnected has set mMediaService.
         */
        public void closeBook() {
            try {
                mMediaService.closeBook();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

}
