/*
 * Runs the full-screen editing screen for one notebook. handleIntent reads the book uuid and start
 * page from the launching intent, and loadBook fills a NoteBook that drives the NotePage view;
 * taps from two action bars kept in step, the bottom page buttons and several popups are routed to
 * that page view. Page buttons go through handleSwitchPage to a SwitchPageListener, which calls
 * goToNextPage, goToPrePage or goToNewPage; these add outgoing and incoming PageAnimationView
 * snapshots to the wrapper and slide them with translate animations. Leaving by the back key or
 * the session view sets mBookFinished, saves the book, waits in an AsyncTask for thumbnail saving
 * to end, broadcasts the page index and changed flag, and finishes. A Google Drive service and a
 * media service are bound in onCreate and released in onDestroy.
 */
package com.galdador.android.acernote.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.FileProvider;
import android.text.Layout;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.android.acernote.GlobalApp;
import com.galdador.android.acernote.NoteLog;
import com.galdador.android.acernote.NotePreferences;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.book.BookmarksView;
import com.galdador.android.acernote.book.NoteBook;
import com.galdador.android.acernote.book.NotePage;
import com.galdador.android.acernote.book.PageConstants;
import com.galdador.android.acernote.data.NoteBookJsonData;
import com.galdador.android.acernote.data.NoteBookUtils;
import com.galdador.android.acernote.data.PageThumbnailSave;
import com.galdador.android.acernote.googledrive.GoogleDriveService;
import com.galdador.android.acernote.googledrive.IGoogleDriveService;
import com.galdador.android.acernote.googledrive.IGoogleDriveServiceListener;
import com.galdador.android.acernote.graphics.pen.PenConstants;
import com.galdador.android.acernote.mediaservice.IMediaService;
import com.galdador.android.acernote.mediaservice.MediaService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.libharu.PdfDocument;
import org.libharu.PdfPage;

/**
 * The activity is itself the click listener for the bottom page buttons and the palm handle, the
 * item listener for the media insert list, the thumbnail-save listener and the one-shot layout
 * listener of the page view; action-bar menu taps arrive instead through mMenuItemClickListener.
 */
public class FullPageActivity extends Activity
        implements View.OnClickListener, PageThumbnailSave.onThumbnailSavedListener,
        AdapterView.OnItemClickListener, View.OnLayoutChangeListener {

    /**
     * Request codes matched in onActivityResult: CROP_IMAGE for the crop screen started by
     * startCropImageObject, IMPORT_IMAGE for the image picker started from the media insert list.
     */
    private static final int CROP_IMAGE = 101;
    private static final int IMPORT_IMAGE = 100;
    /**
     * Positions in the media insert list; onItemClick switches on them, so they must follow the
     * order of the string arrays chosen in onCreate and of mMediaInsertIcons.
     */
    private static final int ITEM_CAMERA = 0;
    private static final int ITEM_IMAGE = 1;
    private static final int ITEM_MEMOS = 2;
    /**
     * Static, so it holds the orientation seen by the last created instance;
     * onConfigurationChanged compares against it and rebuilds the action bars only when the
     * orientation really changed.
     */
    private static int mLastOrientation;
    private String mBookUuid;
    private Context mContext;
    /**
     * Object id remembered between startCropImageObject and the CROP_IMAGE result, whose image
     * then replaces that object's image.
     */
    private int mCropObjectId;
    private CustomActionBar mCustomActionBar;
    /**
     * Second action bar built with the same listener as mCustomActionBar; every menu-state update
     * is applied to both, so they show the same focus, profiles, undo/redo and record state.
     */
    private CustomActionBar mCustomActionMode;
    private List<String> mData;
    private PopupWindow mEraserSetPopupWindow;
    private EraserToolBar mEraserToolBar;
    /**
     * Set false when the leave-page fade starts and true when it ends; the session-view task polls
     * it before launching the next screen.
     */
    private boolean mFadeOutAnimationFinished;
    private FontToolBar mFontToolBar;
    private TextView mFpsTextView;
    private NotePage mFullPageView;
    private View mGapView;
    private GoogleDriveConnection mGoogleDriveConnection;
    private LayoutInflater mLayoutInflater;
    private String[] mMediaInsertItems;
    private ImageButton mNewPageBtn;
    private ImageButton mNextPageBtn;
    private NoteBook mNoteBook;
    private String mNoteFolder;
    private PopupWindow mObjsInsertionPopupWindow;
    private ListView mObjsItemsListView;
    private TextViewRR mPageNum;
    private RelativeLayout mPageRoot;
    private FrameLayout mPageWraper;
    private ImageView mPalmRejImage;
    private View mPalmRejRegion;
    private PopupWindow mPenSetPopupWindow;
    private PenToolBar mPenToolBar;
    private ListView mPopupListview;
    private ImageButton mPrePageBtn;
    private ActionPopupWindow mSettingsActionPopupWindow;
    /**
     * Gate between the two layout listeners of each page slide: it is reset to false before they
     * are added, the first listener to fire flips it to true, and the second starts the
     * animations.
     */
    private Boolean mStartingAnimation;
    private PopupWindow mTipPopupWindow;
    private TextViewRR mTotalPage;
    /**
     * Screen location of the settings anchor, measured on the first show and reused afterwards.
     */
    private Rect mViewLocation;
    private AcerStyleDialog mWaitDialog;
    /**
     * With these values the slide snapshot list is trimmed once it holds more than 40 views (2 ×
     * 20), releasing the 10 oldest (2 × 5) at a time.
     */
    private final int CHANGE_PAGE_BUFFER = 20;
    private final int CHANGE_PAGE_RELEASE_SIZE = 5;
    /**
     * Height in pixels of mGapView and the extra distance each page slide travels, so a strip of
     * gap colour shows between the outgoing and incoming pages.
     */
    private final int PAGE_GAP = 31;
    private final int PAGE_ANIMATION_DURATION = 700;
    /**
     * Bounds of the page view captured by its first layout callback and later handed to the font
     * toolbar as its active range; they stay 0 if the toolbar is built before that layout.
     */
    private int mFontToolBarLeft = 0;
    private int mFontToolBarTop = 0;
    private int mFontToolBarRight = 0;
    private int mFontToolBarBottom = 0;
    private AcerStyleDialog mMaximumPageDialog = null;
    private AcerStyleProgressBar mProgressBar = null;
    /**
     * True once the book has been saved for leaving (back key, session view or onStop); it blocks
     * page switching and a second leave until onResume, handleIntent or a page change clears it.
     */
    private boolean mBookFinished = false;
    /**
     * Profile id of the last tapped pen profile; the pen popup's dismiss listener writes the
     * edited values back into this profile.
     */
    private int mCurrenPenProfId = 0;
    /**
     * Pending playback request from a launching intent, consumed in onWindowFocusChanged and
     * cleared in onStop and onNewIntent.
     */
    private String mRecordFilaName = null;
    private int mRecordBookmarkTime = 0;
    /**
     * Set by a STOP_RECORD intent and consumed in onWindowFocusChanged.
     */
    private boolean mStopRecord = false;
    /**
     * Shared image uris received with a NOTE_INSERT intent; handleIntent inserts each into the
     * opened page.
     */
    private ArrayList<Uri> mInsertImageUris = new ArrayList<Uri>();

    /**
     * Reports whether any connected input device offers stylus input. A device counts only if all
     * SOURCE_STYLUS bits are set in its sources, and the loop stops at the first match; with no
     * devices, or only touch and keys, the result is false.
     */
    private boolean getActiveStylus() {
        boolean found = false;
        int[] devicesID = InputDevice.getDeviceIds();
        for (int deviceID : devicesID) {
            if ((InputDevice.getDevice(deviceID).getSources() & InputDevice.SOURCE_STYLUS) ==
                    InputDevice.SOURCE_STYLUS) {
                found = true;
                break;
            }
        }
        return found;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NoteLog.info(">>>>> onCreate <<<<< Fullpage task id:" + getTaskId());
        setContentView(R.layout.full_page);
        mContext = getApplicationContext();
        // Seeds the orientation baseline used by onConfigurationChanged.
        mLastOrientation = mContext.getResources().getConfiguration().orientation;
        mLayoutInflater =
                (LayoutInflater)getSystemService("layout_inflater");

        final int mediaItemsArrayId;
        // The memo entry of the insert menu depends on the memo app package being installed;
        // otherwise the other string array is used.
        if (NoteUtil.getAppInstalled(mContext, "com.galdador.android.immediatenote")) {
            mediaItemsArrayId = R.array.menu_insert_media_types;
        } else {
            mediaItemsArrayId = R.array.menu_insert_media_types_no_memo;
        }
        mMediaInsertItems = getResources().getStringArray(mediaItemsArrayId);
        mPageWraper = (FrameLayout)findViewById(R.id.notepage_wraper);
        mPageWraper.setBackgroundColor(getResources().getColor(R.color.workspace_background));
        // The gap view spans the wrapper width (-1 is MATCH_PARENT) and is PAGE_GAP pixels tall;
        // it stays GONE except while a slide's gap animation runs.
        mGapView = new View(mContext);
        mGapView.setBackgroundColor(getResources().getColor(R.color.gap_view));
        mGapView.setLayoutParams(new ViewGroup.LayoutParams(-1, PAGE_GAP));
        mPageWraper.addView(mGapView);
        mGapView.setVisibility(View.GONE);
        // Layout listener that unregisters itself on the first layout, so it fires once.
        mPageWraper.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                mPageWraper.removeOnLayoutChangeListener(this);
            }
        });
        // Order matters: initialize creates the page view and NoteBook that the action bars and
        // handleIntent use, and handleIntent sets mBookUuid before the Drive connection is
        // attached with it.
        initialize();
        initActionBar();
        // Captures the page view's first laid-out bounds for the font toolbar; the listener
        // removes itself in onLayoutChange.
        mFullPageView.addOnLayoutChangeListener(this);
        handleIntent(getIntent());
        initProfile();

        // attach must come before bind, since bind uses the context given to attach.
        mGoogleDriveConnection = new GoogleDriveConnection();
        mGoogleDriveConnection.attach(this, mBookUuid);
        // When the Drive service reports it is uploading this book and needs a save, the book
        // thumbnail is saved first if any page has changed.
        mGoogleDriveConnection.setCallback(new GoogleDriveConnection.Callback() {
            @Override
            public void onUploadingBook() {
                if (mNoteBook.hasPageUpdate() != null) {
                    mNoteBook.saveBookThumbnail();
                }
            }
        });
        mGoogleDriveConnection.bind();

        // The media service interface is handed to the NoteBook once connected; onDestroy unbinds
        // it.
        bindService(new Intent(this, MediaService.class),
                mMediaServiceConnection, BIND_AUTO_CREATE);

        // With a stylus present the palm handle stops being draggable and becomes a toggle,
        // handled in onClick, that switches active-stylus mode.
        if (getActiveStylus()) {
            mPalmRejImage.setImageResource(R.drawable.btn_notouch);
            mPalmRejImage.setOnTouchListener(null);
            mPalmRejImage.setOnClickListener(this);
        }
        // Created last; onResume, onStop and onDestroy check it for null.
        mAddNoteHandler = new AddNoteHandler(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the bookmark edit buttons on every return to the screen.
        setBookmarkEditButtonVisibility(View.GONE);
        // Clears the leave flag that onStop sets, so page buttons and leaving work again after
        // coming back.
        if (mBookFinished) {
            mBookFinished = false;
        }

        // Non-premium builds shorten the invitee request delay while the screen is visible and
        // lengthen it again in onStop; the unit is defined by AddNoteHandler.
        if (!GlobalApp.isPremiumVersion() && mAddNoteHandler != null) {
            mAddNoteHandler.setInviteeRequestDelayTime(5);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the audio list dialog so it does not outlive the stop.
        if (mNoteBook != null) {
            mNoteBook.dismissAudioListDialog();
        }
        mRecordFilaName = null;
        mRecordBookmarkTime = 0;
        // Saves without clearing the page unless a leave path already saved; setting the flag
        // first also stops the back key or session view from saving again until onResume.
        if (!mBookFinished) {
            mBookFinished = true;
            saveBook(false, false);
        }
        if (!GlobalApp.isPremiumVersion() && mAddNoteHandler != null) {
            mAddNoteHandler.setInviteeRequestDelayTime(60);
        }
    }

    @Override
    protected void onDestroy() {
        NoteLog.info(">>> Fullpage onDestroy");
        super.onDestroy();
        closeTipPopupWindow();
        if (mGoogleDriveConnection != null) {
            mGoogleDriveConnection.setCallback(null);
            mGoogleDriveConnection.unbind();
            mGoogleDriveConnection = null;
        }
        // Rendering stops before the book is closed; the remaining steps dismiss popups and
        // dialogs and drop references.
        mFullPageView.stopRendering();
        mNoteBook.close();
        unbindService(mMediaServiceConnection);
        mFullPageView.removeOnLayoutChangeListener(this);
        // Releases every slide snapshot still in the wrapper; this must run before mPageWraper is
        // set to null further down.
        changePageFinish();

        if (mProgressBar != null) {
            mProgressBar.dismiss();
            mProgressBar = null;
        }
        if (mObjsInsertionPopupWindow != null) {
            mObjsInsertionPopupWindow.dismiss();
            mObjsInsertionPopupWindow.setBackgroundDrawable(null);
            mObjsInsertionPopupWindow = null;
        }
        if (mPenSetPopupWindow != null) {
            mPenSetPopupWindow.dismiss();
            mPenSetPopupWindow.setBackgroundDrawable(null);
            mPenSetPopupWindow = null;
        }
        if (mEraserSetPopupWindow != null) {
            mEraserSetPopupWindow.dismiss();
            mEraserSetPopupWindow.setBackgroundDrawable(null);
            mEraserSetPopupWindow = null;
        }
        if (mSettingsActionPopupWindow != null) {
            mSettingsActionPopupWindow.destroy();
        }
        if (mMaximumPageDialog != null) {
            mMaximumPageDialog.dismiss();
            mMaximumPageDialog = null;
        }
        if (mPageWraper != null) {
            mPageWraper.removeAllViews();
            mPageWraper = null;
        }
        if (mFontToolBar != null) {
            mFontToolBar.destroyAllPopupWindow();
            mFontToolBar = null;
        }
        if (mAddNoteHandler != null) {
            mAddNoteHandler.onDestroy();
            mAddNoteHandler = null;
        }
        if (mInsertImageUris != null) {
            mInsertImageUris.clear();
            mInsertImageUris = null;
        }
        mGapView = null;
        mFullPageView = null;
        mNoteBook = null;
        mPageWraper = null;
        mPalmRejRegion = null;
        mPalmRejImage.setImageBitmap(null);
        mPalmRejImage = null;
        mCustomActionBar = null;
        mCustomActionMode = null;
    }

    /**
     * Finds the page controls, sizes the bookmark column and creates the NoteBook; it must run
     * before anything that uses mFullPageView or mNoteBook.
     */
    private void initialize() {
        NoteUtil.setFullPageEstimateDimension(mContext);

        mNewPageBtn = (ImageButton)findViewById(R.id.btn_newpage);
        mNewPageBtn.setOnClickListener(this);
        mPrePageBtn = (ImageButton)findViewById(R.id.btn_pre);
        mPrePageBtn.setOnClickListener(this);
        mNextPageBtn = (ImageButton)findViewById(R.id.btn_next);
        mNextPageBtn.setOnClickListener(this);
        findViewById(R.id.bootom_toolbar_page_group).setOnClickListener(this);

        mPageNum = (TextViewRR)findViewById(R.id.text_pagenum);
        mTotalPage = (TextViewRR)findViewById(R.id.text_totalpage);
        mFpsTextView = (TextView)findViewById(R.id.text_fps);

        mFullPageView = (NotePage)findViewById(R.id.full_page);
        mFullPageView.setChildView();

        // The bookmark column and the grey bottom-left view both take the recorder icon's
        // intrinsic width so they line up with it.
        Drawable recordview = getResources().getDrawable(R.drawable.btn_recorder_n);
        BookmarksView bookmarksView = (BookmarksView)findViewById(R.id.bookmarks);
        ViewGroup.LayoutParams params = bookmarksView.getLayoutParams();
        params.width = recordview.getIntrinsicWidth();
        bookmarksView.setLayoutParams(params);
        // Scaling is anchored at the top-left corner and set to 1:1.
        bookmarksView.setPivotX(0);
        bookmarksView.setPivotY(0);
        bookmarksView.setScaleX(1);
        bookmarksView.setScaleY(1);
        mFullPageView.setBookmarkView(bookmarksView);

        View greyView = findViewById(R.id.bootom_left_grey_view);
        params = greyView.getLayoutParams();
        params.width = recordview.getIntrinsicWidth();
        greyView.setLayoutParams(params);

        // The NoteBook drives both the page view and the bookmark column.
        mNoteBook = new NoteBook(this, mFullPageView, bookmarksView);

        mPalmRejImage = (ImageView)findViewById(R.id.plam_drag_image);
        // Without a stylus the handle is dragged to resize the palm rejection region; onCreate may
        // replace this with a click toggle.
        mPalmRejImage.setOnTouchListener(mDragPalmRegionListener);
        mPalmRejRegion = findViewById(R.id.plam_rej_region);
        mPalmRejRegion.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Palm rejection starts below the handle, at the region top plus the handle
                // height: a top of 900 with a 60 px handle gives a boundary of 960.
                mFullPageView.setPlamRejectionBoundary(mPalmRejImage.getHeight() + top);
            }
        });
        mPageRoot = (RelativeLayout) findViewById(R.id.page_root);
    }

    /**
     * Builds the action-mode copy of the bar; its layout listener forces the right edge to the
     * screen width and the top to 0 on every layout, including those after rotation.
     */
    public void initActionMode() {
        mCustomActionMode = genCustomActionBar();
        mCustomActionMode.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
               view.setRight(NoteUtil.getScreenDisplayWidth(mContext));
               view.setTop(0);
            }
        });
    }

    public CustomActionBar getCustomActionMode() {
        return mCustomActionMode;
    }

    /**
     * Both bars share mMenuItemClickListener, so taps on either reach handleMenuItem.
     */
    private CustomActionBar genCustomActionBar() {
         return new CustomActionBar(
                getApplicationContext(), mFullPageView, mMenuItemClickListener);
    }

    /**
     * Also called from onConfigurationChanged, which replaces both bars with fresh ones and
     * refreshes the undo/redo state and touch.
     */
    private void initActionBar() {
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        mCustomActionBar = genCustomActionBar();
        actionBar.setCustomView(mCustomActionBar);
        initActionMode();
        mFullPageView.undoRedoItemRefresh();
        mFullPageView.setTouchEnable(true);
    }

    /**
     * Loads the pen profiles from the page view into both bars; it runs after handleIntent has
     * loaded the book.
     */
    private void initProfile() {
        mCustomActionBar.initProfile(mFullPageView);
        mCustomActionMode.initProfile(mFullPageView);
    }

    /**
     * Used after a page clear in the eraser toolbar to return both bars to the tool focused
     * before.
     */
    private void backToPreFocusedMenu() {
         mCustomActionBar.backToPreFocusedMenu();
         mCustomActionMode.backToPreFocusedMenu();
    }

    /**
     * Starts the record animation only when the NoteBook reports recording.
     */
    public void showRecordAnimation() {
        if (mNoteBook.isRecording()) {
            mCustomActionBar.setRecordAnimation();
            mCustomActionMode.setRecordAnimation();
        }
    }

    public void resetUndoMenuItem(final boolean undoable) {
        mCustomActionBar.resetUndoMenuItem(undoable);
        mCustomActionMode.resetUndoMenuItem(undoable);
    }

    public void resetRedoMenuItem(final boolean redoable) {
        mCustomActionBar.resetRedoMenuItem(redoable);
        mCustomActionMode.resetRedoMenuItem(redoable);
    }

    /**
     * Posted to the UI thread, so it may be called from other threads.
     */
    public void setAudioListCount(final int count) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCustomActionBar.setAudioListCount(count);
                mCustomActionMode.setAudioListCount(count);
            }
        });
    }

    /**
     * Only the main bar's audio list view is returned.
     */
    public View getAudioListMenuItem() {
        return mCustomActionBar.getAudioListImageView();
    }

    public void resetRecordMenu(final boolean resetRecord) {
        mCustomActionBar.resetRecordMenu(resetRecord);
        mCustomActionMode.resetRecordMenu(resetRecord);
    }

    public void refreshRecordingTime(String msec) {
        mCustomActionBar.setRecordTime(msec);
        mCustomActionMode.setRecordTime(msec);
    }

    /**
     * Builds the settings popup once. Taps are matched by the tapped row's text against string
     * resources, so the order in the array does not matter but the text must equal those strings
     * exactly.
     */
    private void initSettingsPopupMenu() {
        View popupView = mLayoutInflater.inflate(R.layout.popupmenu,
                                                 null);
        mPopupListview = (ListView)popupView
                .findViewById(R.id.objectPopupListView);
        mPopupListview.setBackgroundColor(getResources().getColor(
                R.color.popup_listview_divider));
        // Fixed-size list from the settings array; updatePopupListView copies it for each adapter.
        mData = Arrays.asList(getResources().getStringArray(
                R.array.settings_popupmenu));
        updatePopupListView();
        mPopupListview
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        String selectItem = ((TextView)view).getText()
                                .toString();
                        if (selectItem.equals(getResources().getString(
                                R.string.share))) {
                            // Share: shows the wait dialog, then saves the current page's drawing
                            // cache as a share thumbnail; this activity is passed to the saver,
                            // and onThumbnailSaved dismisses the dialog and opens the chooser.
                            showGenerateImageDialog();

                            // Save thumb image for share operation
                            PageThumbnailSave imgSaver = new PageThumbnailSave(
                                    mNoteBook.getCurrentPageUUID(), null,
                                    FullPageActivity.this, null,
                                    new PageThumbConfig(PageThumbConfig.FLAG_SHARE_THUMB));
                            imgSaver.setNoteImgSaverParams();
                            imgSaver.setSourceImage(mFullPageView
                                    .getDrawingCacheBitmap(false), null);
                            imgSaver.start();

                        } else if (selectItem.equals(getResources().getString(
                                R.string.search_str))) {
                            NoteLog.info("## tap to start searh..");
                            // The current page is saved before the search screen opens.
                            mNoteBook.doSavePageHandle(false, false);
                            Intent intent = new Intent(FullPageActivity.this,
                                    SearchActivity.class);
                            startActivity(intent);
                        } else if (selectItem.equals(getResources().getString(
                                R.string.menu_google_drive_upload))) {
                            // Upload: saves the book thumbnail when a page changed, asks the Drive
                            // service to update this book, and marks the book updated.
                            if (mNoteBook.hasPageUpdate() != null) {
                                mNoteBook.saveBookThumbnail();
                            }
                            if (mGoogleDriveConnection != null) {
                                mGoogleDriveConnection.requestUpdate(mBookUuid);
                            }
                            mNoteBook.setBookUpdated();
                        } else if (selectItem.equals(getResources().getString(
                                R.string.menu_welcome_tour))) {
                            Intent tutorailIntent = Intents.getTutorialIntent(FullPageActivity.this);
                            startActivity(tutorailIntent);
                        }
                        // The popup hides after any tap, including rows that match no branch.
                        mSettingsActionPopupWindow.hide();
                    }
                });
        mSettingsActionPopupWindow = new ActionPopupWindow(popupView);
        mSettingsActionPopupWindow.adjustPopupWindowWidth(mContext,
                mPopupListview.getAdapter());
    }

    /**
     * One wait dialog is reused; its text is set only on first creation, and later calls just show
     * it again.
     */
    private void showGenerateImageDialog() {
        if (mWaitDialog == null) {
            mWaitDialog = new AcerStyleDialog(this, R.string.generating_title, 2);
            mWaitDialog.show();
            mWaitDialog.setText(R.string.generate_image);
        }
        if (!mWaitDialog.isShowing()) {
            mWaitDialog.show();
        }
    }

    /**
     * Rebuilt for each show. The list is copied into a LinkedList because Arrays.asList returns a
     * fixed-size list, on which ArrayAdapter.remove would throw UnsupportedOperationException.
     */
    private void updatePopupListView() {
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getApplicationContext(), R.layout.popup_menu_item, new LinkedList<String>(mData));
        try {
            // The upload row is dropped when the service reports a negative count or the call
            // fails; with no service connected the count is 0, so the row stays.
            if (mGoogleDriveConnection.getRemoteBookCount() < 0) {
                adapter.remove(getResources().getString(R.string.menu_google_drive_upload));
            }
        } catch (RemoteException e) {
            adapter.remove(getResources().getString(R.string.menu_google_drive_upload));
            e.printStackTrace();
        }
        mPopupListview.setAdapter(adapter);
    }

    /**
     * The first call builds the popup; later calls only refresh the list, so the upload row
     * follows the current Drive state.
     */
    private void showSettingPopupMenu(View settings) {
        if (mSettingsActionPopupWindow == null) {
            initSettingsPopupMenu();
        } else {
            updatePopupListView();
        }

        // The anchor location is measured once and reused, so a later anchor at another position
        // still gets the first location.
        if (mViewLocation == null) {
            mViewLocation = NoteUtil.locateView(settings);
        }
        mSettingsActionPopupWindow.show(settings, mViewLocation.left,
                mViewLocation.bottom);

    }

    /**
     * Creates the floating font toolbar; it starts hidden and is attached to mPageRoot only while
     * shown (see handleMenuItem).
     */
    private void initTextToolBar(View view) {
        mFontToolBar = new FontToolBar(mContext.getApplicationContext());
        mFontToolBar.setInitLeftPosition(view.getLeft());
        mFontToolBar.setVisibility(View.GONE);

        // Starts from the page's current font data and registers the toolbar with the page view.
        mFontToolBar.resetFontSetting(mFullPageView.getFontSetData());
        mFullPageView.setFontToolBar(mFontToolBar);

        mFontToolBar.setActiveRange(mFontToolBarLeft, mFontToolBarTop,
                                    mFontToolBarRight,
                                    mFontToolBarBottom);

        // Each toolbar change is applied straight to the page's text through the matching apply
        // method.
        mFontToolBar
                .setOnFontChangedListener(new FontToolBar.OnFontChangedListener() {

                    @Override
                    public void onTextStyleChanged(int style) {
                        mFullPageView.applyTextStyleData(style);
                    }

                    @Override
                    public void onTextUnderlineChanged(boolean addUnderline) {
                        mFullPageView.applyTextUnderlineData(addUnderline);
                    }

                    @Override
                    public void onTextStrikethroughChanged(
                            boolean addStrikethrough) {
                        mFullPageView
                                .applyTextStrikethroughData(addStrikethrough);
                    }

                    @Override
                    public void onTextIndentChanged(int indentLength) {
                        mFullPageView.applyTextIndentData(indentLength);
                    }

                    @Override
                    public void onTextBulletChanged(int bulletType) {
                        mFullPageView.applyTextBulletData(bulletType);
                    }

                    @Override
                    public void onTextAlignmentChanged(Layout.Alignment align) {
                        mFullPageView.applyTextAlignmentData(align);
                    }

                    @Override
                    public void onTextColorChanged(int color) {
                        mFullPageView.applyTextColorData(color);
                    }

                    @Override
                    public void onTextTypefaceChanged(String family) {
                        mFullPageView.applyTextTypefaceData(family);
                    }

                    @Override
                    public void onTextSizeChanged(int size) {
                        mFullPageView.applyTextSizeData(size);
                    }
                });
    }

    /**
     * Builds a tip for the text editor or lasso. Closing it records that tip as seen, so
     * handleMenuItem stops showing it for that tool.
     */
    private void initTipPopupWindow(final View view, int contentStringId) {
        View tip = mLayoutInflater.inflate(R.layout.tip, null);

        TextView tipContent = (TextView) tip.findViewById(R.id.tip_content);
        tipContent.setText(contentStringId);

        View tipClose = tip.findViewById(R.id.tip_close);
        tipClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (view.getId() == R.id.menu_text_editor) {
                    NoteUtil.setEditTextClickedStatus(mContext);
                } else if (view.getId() == R.id.menu_lasso) {
                    NoteUtil.setLassoClickedStatus(mContext);
                }
                mTipPopupWindow.dismiss();
                mTipPopupWindow = null;
            }
        });

        int popupWindowWidth = (int) getResources()
                .getDimension(R.dimen.tip_edittext_width);
        // Width comes from resources and height wraps the text; the window accepts touches but
        // does not take focus.
        mTipPopupWindow = new PopupWindow(tip, popupWindowWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mTipPopupWindow.setTouchable(true);
        mTipPopupWindow.setFocusable(false);
        mTipPopupWindow
                .setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * Built on the first profile tap; values edited in the toolbar take effect only when the popup
     * closes.
     */
    private void initPenToolBar() {
        mPenToolBar = (PenToolBar)mLayoutInflater
                .inflate(R.layout.toolbar_pen, null);
        mPenToolBar.setView();
        mPenToolBar.setBackgroundResource(R.drawable.dialog_mid);
        int popupWindowWidth = getResources().getInteger(
                R.integer.pen_popup_window_width);
        int popupWindowHeight = getResources().getInteger(
                R.integer.pen_popup_window_hight);
        mPenSetPopupWindow = new PopupWindow(mPenToolBar, popupWindowWidth,
                popupWindowHeight, true);
        // On dismiss, the edited pen is stored in profile mCurrenPenProfId on both bars and
        // becomes the page's active pen.
        mPenSetPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                updatePenProfile(mCurrenPenProfId,
                        mPenToolBar.penType,
                        mPenToolBar.penColor,
                        mPenToolBar.penColorAlpha,
                        mPenToolBar.penWidth);
                mFullPageView.setPen(mPenToolBar.penType,
                        mPenToolBar.penColor,
                        mPenToolBar.penColorAlpha,
                        mPenToolBar.penWidth);
            }
        });
        mPenSetPopupWindow.setTouchable(true);
        mPenSetPopupWindow.setOutsideTouchable(false);
        mPenSetPopupWindow
                .setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * Built on the first eraser tap, starting from the saved width.
     */
    private void initEraserToolBar() {
        mEraserToolBar = (EraserToolBar)mLayoutInflater
                .inflate(R.layout.toolbar_eraser, null);
        int eraserWidth = getEraserWidth();
        mFullPageView.setEraseWidth(eraserWidth);
        mEraserToolBar
                .setActivityView(new EraserToolBar.OnEraserSetListener() {
                    @Override
                    public void onEraserWidthChange(int width) {
                        // Width changes apply at once and are persisted for later sessions.
                        mFullPageView.setEraseWidth(width);
                        saveEraserData(width);
                    }

                    @Override
                    public void onClearPage() {
                        mFullPageView.eraseAll();
                        mFullPageView.setEraseMode(false);
                        backToPreFocusedMenu();
                    }

                    @Override
                    public void onDismissPopupWindow() {
                        if (mEraserSetPopupWindow.isShowing()) {
                            mEraserSetPopupWindow.dismiss();
                        }

                    }
                }, eraserWidth);

        mEraserToolBar.setBackgroundResource(R.drawable.dialog_mid);
        int popupWindowWidth = getResources().getInteger(
                R.integer.eraser_popup_window_width);
        mEraserSetPopupWindow = new PopupWindow(mEraserToolBar,
                popupWindowWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mEraserSetPopupWindow.setTouchable(true);
        mEraserSetPopupWindow.setOutsideTouchable(false);
        mEraserSetPopupWindow
                .setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * One-shot: records the page view's bounds from its first layout and unregisters, so later
     * layouts are ignored.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        mFontToolBarLeft = left;
        mFontToolBarTop = top;
        mFontToolBarRight = right;
        mFontToolBarBottom = bottom;
        mFullPageView.removeOnLayoutChangeListener(this);
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        NoteLog.info("## onNewIntent ##");
        mRecordFilaName = null;
        mRecordBookmarkTime = 0;
        String act = newIntent.getAction();
        NoteLog.info("intent action=" + act);
        if (act.equals("com.galdador.android.intent.action.NOTE_EDIT")
                || act.equals("com.galdador.android.intent.action.NOTE_INSERT")) {
            String bookUuid = newIntent.getExtras().getString(
                    "book_uuid", "");
            if (!mBookUuid.equals(bookUuid)) {
                saveBook(true, false);
            }
            handleIntent(newIntent);
        } else if (act.equals("com.galdador.android.intent.action.STOP_RECORD")) {
            // Stops recording at once rather than waiting for window focus.
            mNoteBook.stopRecord(false);
        } else if (act.equals("com.galdador.android.intent.action.RECORD_DEFAULT")) {
        }
    }

    /**
     * Reads the book uuid and start page from the extras, loads the book and queues follow-up
     * work. The folder is the books folder plus uuid plus "/", so uuid "b1" gives "<books
     * folder>b1/".
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        String bookUuid = bundle.getString("book_uuid", "");
        mBookUuid = bookUuid;
        mNoteFolder = NoteUtil.getNoteBooksFolder() + bookUuid + "/";
        mBookFinished = false;

        // Only insert intents replace the shared image list.
        if ("com.galdador.android.intent.action.NOTE_INSERT".equals(action)) {
            mInsertImageUris = (ArrayList<Uri>)bundle
                    .getSerializable("share_images_uri");
        }

        NoteLog.info("bookUuid=" + bookUuid);
        if ("com.galdador.android.intent.action.NOTE_EDIT".equals(action)
                || action.equals("com.galdador.android.intent.action.RECORD_DEFAULT")
                || action.equals("com.galdador.android.intent.action.STOP_RECORD")
                || "com.galdador.android.intent.action.NOTE_INSERT".equals(action)) {
            NoteBookJsonData bookData = NoteBookUtils
                    .loadNoteBookJsonDataByPath(mNoteFolder);
            // page_uuid takes precedence over page_index, and with neither the first page opens;
            // an index of -1 opens the last page (see loadBook).
            int pageIndex = 0;
            if (bundle.containsKey("page_uuid")) {
                pageIndex = bookData.getPageIndexByUuid(bundle.getString(
                        "page_uuid"));
            } else if (bundle.containsKey("page_index")) {
                pageIndex = bundle.getInt("page_index", 0);
            }
            loadBook(bookData, pageIndex);
            if ("com.galdador.android.intent.action.NOTE_INSERT".equals(action)
                    && mInsertImageUris != null) {
                if (mInsertImageUris.size() != 0) {
                    // Images are inserted after loadBook so they land on the opened page.
                    for (Uri uri: mInsertImageUris) {
                        mFullPageView.insertImage(uri);
                    }
                }
            }
            if (bundle.containsKey("record_path")) {
                // The bookmark time arrives as a long and is cast to int; playback waits for
                // window focus.
                mRecordFilaName = bundle.getString("record_path");
                mRecordBookmarkTime = (int)bundle.getLong("record_bookmark_time", 0);
            }
            if (action.equals("com.galdador.android.intent.action.STOP_RECORD")) {
                // Stopping is likewise deferred to onWindowFocusChanged.
                mStopRecord = true;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int clickedViewId = v.getId();
        // Any click first clears the lasso and detaches the font toolbar.
        mFullPageView.clearLasso();
        if (mFontToolBar != null) {
            mPageRoot.removeView(mFontToolBar);
            mFontToolBar.setVisibility(View.GONE);
        }

        switch (clickedViewId) {
            case R.id.btn_newpage: {
                NoteLog.info("## tap new page ##");
                // New page: AddNoteHandler first checks the book and page counts; if allowed, the
                // 150-page cap is checked, and only then is a page inserted with onTop false. When
                // refused, a premium dialog shows the free page limit.
                if (mAddNoteHandler.procAddPageCheck(
                    NoteUtil.getBookCount(), mNoteBook.getTotalPage())) {
                    if (!isMaximumPages()) {
                        handleSwitchPage(mNewPageLayoutListener);
                    }
               } else {
                  String message = String.format(
                           getResources().getString(R.string.add_page_warning_msg),
                               mAddNoteHandler.getMaxFreePageCount());
                  mAddNoteHandler.getPremiumDialog(this, R.string.add_page_warning_title,
                           message, null);
               }
                break;
            }
            case R.id.btn_pre: {
                NoteLog.info("## tap pre page ##");
                // Switching is ignored while a thumbnail save is running or after leaving has
                // begun.
                if (!mNoteBook.checkPageThumbnailSaving()
                        && !mBookFinished) {
                    handleSwitchPage(mPrePageLayoutListener);
                }
                break;
            }
            case R.id.bootom_toolbar_page_group: {
                startSessionView();
                break;
            }
            case R.id.btn_next: {
                NoteLog.info("## tap next page ##");

                if (!mNoteBook.checkPageThumbnailSaving() && !mBookFinished) {
                    handleSwitchPage(mNextPageLayoutListener);
                }
                break;
            }
            case R.id.plam_drag_image: {
                // This toggle is reachable only when onCreate found a stylus and made this
                // activity the handle's click listener.
                mPalmRejImage.setSelected(!mPalmRejImage.isSelected());
                mFullPageView.setActiveStylusMode(mPalmRejImage.isSelected());
                break;
            }
        }
    }

    private void handleSwitchPage(SwitchPageListener listener) {
        // While editing text, hide the keyboard and let the page view switch through the listener.
        if (mFullPageView.isInTextEditMode()) {
            mFullPageView.hideSoftKeyboard();
            mFullPageView.setSwitchPageListener(listener);
        } else {
            listener.switchPage();
        }
    }

    /**
     * Deferred page switch; the three listener fields at the end of the class each run one
     * transition and then restore the page layer.
     */
    public interface SwitchPageListener {
        void switchPage();
    }

    /**
     * True whenever the page is zoomed away from the default scale; it is passed on to the slide
     * animation methods.
     */
    private boolean showScaleText() {
        return  mFullPageView.getScaleFactor() == PageConstants.DEFAULT_SCALE ? false : true;
    }

    /**
     * A single progress bar is reused; later calls only change its message.
     */
    private void prepareProgressBar(String message) {
        if (mProgressBar == null) {
            mProgressBar = NoteUtil.getDefaultStyleProgressBar(this, message);
        } else {
            mProgressBar.setText(message);
        }
    }

    /**
     * Inserts a page and slides to it. The incoming view comes from getPageView(-1) before
     * insertPage runs; with onTop the slide runs downward like a previous-page move, otherwise
     * upward like a next-page move.
     */
    private void goToNewPage(boolean onTop) {
        mGapView.setVisibility(View.GONE);
        mBookFinished = false;
        final PageAnimationView currentPageView = mNoteBook.getCurrentPageView();
        PageAnimationView prePageView = new PageAnimationView(mContext);
        PageAnimationView nextPageView = new PageAnimationView(mContext);
        // The outgoing snapshot is sized to the unscaled page before it is animated.
        currentPageView.setPageSize((int) mFullPageView.getOriginWidth(),
                                    (int) mFullPageView.getOriginHeight());
        if (onTop) {
            prePageView = mNoteBook.getPageView(-1);
        } else {
            nextPageView = mNoteBook.getPageView(-1);
        }
        // insertPage returns the new page's index, which updates the counter and the buttons.
        setPageInfo(mNoteBook.insertPage(onTop));

        final boolean showScaleText = showScaleText();
        if (onTop) {
            startPrePageAnimation(showScaleText, currentPageView, prePageView);
        } else {
            startNextPageAnimation(showScaleText, currentPageView, nextPageView);
        }
    }

    /**
     * The outgoing snapshot is taken before goToPage so it shows the page being left, and the
     * incoming one is fetched after. If any page changed, a non-finishing SaveBookTask shows the
     * progress bar until thumbnail saving ends.
     */
    private void goToNextPage() {
        mGapView.setVisibility(View.GONE);
        mBookFinished = false;
        int nextPage = mNoteBook.getNextPageIndex();
        PageAnimationView currentPageView = mNoteBook.getCurrentPageView();
        currentPageView.setPageSize((int) mFullPageView.getOriginWidth(),
                                    (int) mFullPageView.getOriginHeight());
        setPageInfo(nextPage);
        mFullPageView.changePage(true);
        mNoteBook.goToPage(nextPage);
        if (mNoteBook.hasPageUpdate() != null) {
            prepareProgressBar(getString(R.string.save_book_message));
            new SaveBookTask(false).execute("");
        }

        PageAnimationView nextPageView = mNoteBook.getPageView(nextPage);
        loadPage(true, currentPageView, nextPageView);
    }

    /**
     * Mirror of goToNextPage toward the previous index.
     */
    public void goToPrePage() {
        mGapView.setVisibility(View.GONE);
        mBookFinished = false;
        int prePage = mNoteBook.getPrePageIndex();
        PageAnimationView currentPageView = mNoteBook.getCurrentPageView();
        currentPageView.setPageSize((int) mFullPageView.getOriginWidth(),
                                    (int) mFullPageView.getOriginHeight());
        setPageInfo(prePage);
        mFullPageView.changePage(true);
        mNoteBook.goToPage(prePage);
        if (mNoteBook.hasPageUpdate() != null) {
            prepareProgressBar(getString(R.string.save_book_message));
            new SaveBookTask(false).execute("");
        }

        PageAnimationView prePageView = mNoteBook.getPageView(prePage);
        loadPage(false, currentPageView, prePageView);
    }

    /**
     * Starts the slide and reloads the current page only after thumbnail saving has ended: if a
     * save is running, a worker thread polls every 30 ms and then does the same work on the UI
     * thread.
     */
    private void loadPage(final boolean nextPage, final PageAnimationView currentView,
            final PageAnimationView changingView) {
        final boolean showScaleText = showScaleText();
        if (mNoteBook.checkPageThumbnailSaving()) {
            Thread loadingThread = new Thread() {
                @Override
                public void run() {
                    while (mNoteBook.checkPageThumbnailSaving()) {
                        try {
                            sleep(30);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mNoteBook.resetPageThumbnailSave();
                            if (nextPage) {
                                startNextPageAnimation(
                                        showScaleText, currentView, changingView);
                            } else {
                                startPrePageAnimation(
                                        showScaleText, currentView, changingView);
                            }
                            mNoteBook.loadPage(mNoteBook.getCurrentPageIndex());
                        }
                    });
                }
            };
            loadingThread.start();
        } else {
            mNoteBook.resetPageThumbnailSave();
            if (nextPage) {
                startNextPageAnimation(showScaleText, currentView, changingView);
            } else {
                startPrePageAnimation(showScaleText, currentView, changingView);
            }
            mNoteBook.loadPage(mNoteBook.getCurrentPageIndex());
        }
    }
    /**
     * Snapshot views added to the wrapper for slides, in outgoing/incoming pairs; they stay
     * attached after a slide ends until beforeChangePageFinish trims them or changePageFinish
     * clears them.
     */
    ArrayList <PageAnimationView> mChangingPageView = new ArrayList<PageAnimationView>();

    /**
     * Detaches and frees every snapshot; called from onDestroy.
     */
    public void changePageFinish() {
        for (PageAnimationView view: mChangingPageView) {
            mPageWraper.removeView(view);
            view.releaseBitmap();
        }
        mChangingPageView.clear();
    }

    /**
     * Drops the size oldest snapshots from the head of the list. With 42 views, releasing 10
     * leaves 32, and the next slide adds 2 to reach 34.
     */
    public synchronized void beforeChangePageFinish(int size) {
        for (int i = 0; i < size; i++) {
            PageAnimationView view = mChangingPageView.get(0);
            mPageWraper.removeView(view);
            view.releaseBitmap();
            mChangingPageView.remove(0);
        }
    }

    /**
     * Slides the current page up and the next one in from below. With real height H, translation T
     * and gap 31, the outgoing view moves T → T−H−31 and the incoming one T+H+31 → T; with H =
     * 1000 and T = 0 that is 0 → −1031 and 1031 → 0.
     */
    private void startNextPageAnimation(final boolean showScaleText, PageAnimationView currentView,
            final PageAnimationView changingView) {
        // Keeps the wrapper from piling up old snapshots beyond about 40.
        if (mChangingPageView.size() > 2 * CHANGE_PAGE_BUFFER) {
            beforeChangePageFinish(CHANGE_PAGE_RELEASE_SIZE * 2);
        }
        mChangingPageView.add(currentView);
        mChangingPageView.add(changingView);
        mPageWraper.addView(currentView);
        mPageWraper.addView(changingView);
        // The gap view is raised above the snapshots so the seam stays visible.
        mPageWraper.bringChildToFront(mGapView);

        Animation currentPageAnimation = new TranslateAnimation(0, 0,
                mFullPageView.getTranslationY() + 0.0f,
                mFullPageView.getTranslationY()
                - mFullPageView.getRealHeight() - PAGE_GAP);
        currentPageAnimation.setDuration(PAGE_ANIMATION_DURATION);

        currentPageAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The gap strip starts just under the outgoing page's bottom edge and ends PAGE_GAP above
        // the page top, both offset by the scaled top.
        Animation gapAnimation = new TranslateAnimation(0, 0,
                mFullPageView.getRealHeight() + mFullPageView.getScaledTop(),
                -PAGE_GAP + mFullPageView.getScaledTop());
        gapAnimation.setDuration(PAGE_ANIMATION_DURATION);

        gapAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mGapView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mGapView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        Animation nextPageAnimation = new TranslateAnimation(0, 0,
                mFullPageView.getRealHeight() + mFullPageView.getTranslationY() + PAGE_GAP,
                mFullPageView.getTranslationY());
        nextPageAnimation.setDuration(PAGE_ANIMATION_DURATION);

        // When the incoming page lands, the NoteBook swaps in its live view and the page view is
        // told loading is done.
        nextPageAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mNoteBook.flushCurrentPageView();
                mFullPageView.loadedPage();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Reset before the two listeners are added; see mStartingAnimation.
        mStartingAnimation = false;

        // Each of the two listeners removes itself and sizes both snapshots; the first to run only
        // arms the gate and the second starts all three animations, so nothing moves until both
        // views have laid out.
        currentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                    int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                changingView.setPageSize((int) mFullPageView.getOriginWidth(),
                                         (int) mFullPageView.getOriginHeight());
                currentView.setDimension();
                changingView.setDimension();

                synchronized (mStartingAnimation) {
                    if (mStartingAnimation) {
                        currentView.startAnimation(currentPageAnimation);
                        mGapView.startAnimation(gapAnimation);
                        changingView.startAnimation(nextPageAnimation);
                    } else {
                        mStartingAnimation = true;
                    }
                }
            }
        });

        // Same as the listener above, attached to the incoming view.
        changingView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                    int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                changingView.setPageSize((int) mFullPageView.getOriginWidth(),
                                         (int) mFullPageView.getOriginHeight());
                currentView.setDimension();
                changingView.setDimension();

                synchronized (mStartingAnimation) {
                    if (mStartingAnimation) {
                        currentView.startAnimation(currentPageAnimation);
                        mGapView.startAnimation(gapAnimation);
                        changingView.startAnimation(nextPageAnimation);
                    } else {
                        mStartingAnimation = true;
                    }
                }
            }
        });
    }

    /**
     * Mirror of startNextPageAnimation: the outgoing view moves down T → T+H+31, the incoming one
     * enters T−H−31 → T, and the gap strip runs from above the page top to its bottom edge.
     */
    private void startPrePageAnimation(final boolean showScaleText, PageAnimationView currentView,
            final PageAnimationView changingView) {
        if (mChangingPageView.size() > 2 * CHANGE_PAGE_BUFFER) {
            beforeChangePageFinish(CHANGE_PAGE_RELEASE_SIZE * 2);
        }
        mChangingPageView.add(currentView);
        mChangingPageView.add(changingView);
        mPageWraper.addView(currentView);
        mPageWraper.addView(changingView);
        mPageWraper.bringChildToFront(mGapView);

        Animation currentPageAnimation = new TranslateAnimation(0, 0,
                mFullPageView.getTranslationY() + 0.0f,
                mFullPageView.getTranslationY()
                + mFullPageView.getRealHeight() + PAGE_GAP);
        currentPageAnimation.setDuration(PAGE_ANIMATION_DURATION);
        currentPageAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        Animation gapAnimation = new TranslateAnimation(0, 0,
                -PAGE_GAP + mFullPageView.getScaledTop(),
                mFullPageView.getRealHeight() + mFullPageView.getScaledTop());
        gapAnimation.setDuration(PAGE_ANIMATION_DURATION);
        gapAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mGapView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mGapView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        Animation prePageAnimation = new TranslateAnimation(0, 0, -mFullPageView.getRealHeight()
                                                                - PAGE_GAP + mFullPageView.getTranslationY(),
                mFullPageView.getTranslationY() + 0.0f);
        prePageAnimation.setDuration(PAGE_ANIMATION_DURATION);

        prePageAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mNoteBook.flushCurrentPageView();
                mFullPageView.loadedPage();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mStartingAnimation = false;

        currentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                    int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                changingView.setPageSize((int) mFullPageView.getOriginWidth(),
                                         (int) mFullPageView.getOriginHeight());
                currentView.setDimension();
                changingView.setDimension();

                synchronized (mStartingAnimation) {
                    if (mStartingAnimation) {
                        currentView.startAnimation(currentPageAnimation);
                        mGapView.startAnimation(gapAnimation);
                        changingView.startAnimation(prePageAnimation);
                    } else {
                        mStartingAnimation = true;
                    }
                }
            }
        });

        changingView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                    int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                changingView.setPageSize((int) mFullPageView.getOriginWidth(),
                                         (int) mFullPageView.getOriginHeight());
                currentView.setDimension();
                changingView.setDimension();

                synchronized (mStartingAnimation) {
                    if (mStartingAnimation) {
                        currentView.startAnimation(currentPageAnimation);
                        mGapView.startAnimation(gapAnimation);
                        changingView.startAnimation(prePageAnimation);
                    } else {
                        mStartingAnimation = true;
                    }
                }
            }
        });
   }

    /**
     * Cap of 150 pages per book; reaching it also shows the warning dialog.
     */
    public boolean isMaximumPages() {
        boolean maximum = false;
        if (mNoteBook.getTotalPage() >= 150) {
            showMaximumPagesDialog();
            maximum = true;
        }
        return maximum;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !mBookFinished && !event.isCanceled()) {
            mBookFinished = true;
            mFullPageView.setTouchEnable(false);
            mFullPageView.removeCameraWidget();
            prepareProgressBar(getString(R.string.save_book_message));
            new SaveBookTask(true).execute("");
        } else {
            NoteLog.info("## Ignore saving book ## mBookFinished:"
                    + mBookFinished + " Canceled: " + event.isCanceled());
        }
        return true;
    }

    /**
     * Shows the progress bar, waits on a background thread until the save has started and
     * thumbnail saving has ended, then either leaves or just dismisses the bar.
     */
    private class SaveBookTask extends AsyncTask<String, Void, Boolean> {

        /**
         * True when the task saves the book with the page cleared and then returns to Portal.
         */
        private boolean isNeedFinish;
        /**
         * Set on the UI thread, in onPreExecute or its delayed runnable, and polled by
         * doInBackground.
         */
        private boolean isSaveBookRunnableStarted;

        public SaveBookTask(boolean finish) {
            isNeedFinish = finish;
        }

        @Override
        protected void onCancelled() {
            if (mProgressBar.isShowing()) {
                mProgressBar.dismiss();
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // Polls every 100 ms and ends only when both conditions have cleared.
            while (!isSaveBookRunnableStarted || mNoteBook.checkPageThumbnailSaving()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Leaving: broadcasts the page state, starts Portal, then finishes this activity.
            if (isNeedFinish) {
                sendBroadcastToPortal();
                NoteLog.info("## go to Portal ##");
                backToPortal();
                finish();
            } else {
                mProgressBar.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressBar.show();

            if (isNeedFinish) {
                // The finishing save runs 200 ms later on the UI thread; the background loop keeps
                // waiting until it has run.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        saveBook(true, true);
                        isSaveBookRunnableStarted = true;
                        NoteLog.info("NoteBook save:" + mNoteBook.isBookChanged());
                    }
                }, 200);
            } else {
                isSaveBookRunnableStarted = true;
            }
        }
    }

    /**
     * Completion callback for thumbnail saves started by this activity. Page thumbnails broadcast
     * and finish; image and PDF shares wrap the file with FileProvider under the app's authority
     * and open a chooser.
     */
    @Override
    public void onThumbnailSaved(int reqCode, Uri fileUri, int width, int height) {
        NoteLog.info("== onThumbnailSaved called ==");
        switch (reqCode) {
            case PageThumbnailSave.REQ_PAGE_THUMBNAIL: {
                sendBroadcastToPortal();
                finish();
            }
                break;
            case PageThumbnailSave.REQ_PAGE_IMG_SHARE: {
                mWaitDialog.dismiss();

                File imageFile = new File (fileUri.getPath());
                // getUriForFile throws IllegalArgumentException for a file outside the provider's
                // configured paths.
                Uri imageContentUri = FileProvider.getUriForFile(
                        this, "com.galdador.android.acernote", imageFile);
                startActivity(Intent.createChooser(
                        Intents.getShareViaImgIntent(imageContentUri),
                        getResources().getString(R.string.share_via_title)));
            }
                break;
            case PageThumbnailSave.REQ_PAGE_PDF_SHARE: {
                // A failed conversion only logs, and nothing is shared.
                Uri pdfUri = covertNoteImgToPdf(fileUri, width, height);
                if (pdfUri == null) {
                    NoteLog.info("## convert note image to pdf failed ##");
                    break;
                }
                File pdfFile = new File (pdfUri.getPath());
                Uri pefContentUri = FileProvider.getUriForFile(
                        this, "com.galdador.android.acernote", pdfFile);
                startActivity(Intent.createChooser(
                        Intents.getShareViaPdfIntent(pefContentUri),
                        getResources().getString(R.string.share_via_title)));
            }
                break;
        }
    }

    /**
     * The broadcast carries the current page index and whether the book changed, and only
     * receivers holding the note broadcast permission get it.
     */
    private void sendBroadcastToPortal() {
        final Intent intent = new Intent();
        intent.setAction("fullpage_changed_information");
        Bundle bundle = new Bundle();
        bundle.putInt("page_index", mNoteBook.getCurrentPageIndex());
        bundle.putBoolean("page_changed", mNoteBook.isBookChanged());
        intent.putExtras(bundle);
        sendBroadcast(intent, Intents.PERMISSION_NOTE_BROADCAST);
    }

    private void backToPortal() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.galdador.android.acernote",
                "com.galdador.android.acernote.ui.Portal");
        // FLAG_ACTIVITY_CLEAR_TOP brings back a Portal already in the task and closes the
        // activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Wraps the PNG in a one-page PDF of the same width × height, with the image drawn at 0,0 at
     * full size. Returns a file uri for the saved PDF, or null when saving fails; the document is
     * closed either way.
     */
    private Uri covertNoteImgToPdf(Uri imgUri, int width, int height) {
        Uri pdfUri = null;
        PdfDocument pdfDoc = PdfDocument.createPdf();
        pdfDoc.setCompressionMode(15);

        PdfPage newPage = pdfDoc.addPage();
        newPage.setWidth(width);
        newPage.setHeight(height);
        newPage.drawPngImageFromFile(imgUri.getPath(), 0, 0, width, height);

        String savedPath = NoteUtil.getFileProviderFilePath(this, ".pdf");
        if (pdfDoc.saveToFile(savedPath)) {
            File file = new File (savedPath);
            pdfUri = Uri.fromFile(file);
        }
        pdfDoc.close();

        return pdfUri;
    }

    /**
     * Dismisses and forgets the tip, if one is open.
     */
    private void closeTipPopupWindow() {
        if (mTipPopupWindow != null) {
            mTipPopupWindow.dismiss();
            mTipPopupWindow = null;
        }
    }

    /**
     * Central handler for taps from both action bars; it first closes the camera, the lasso and
     * the tip. Tool items (text editor, pen profiles, eraser, lasso) set menu focus, and for any
     * other item the page view records its current layer id.
     */
    private void handleMenuItem(View v, boolean showToolBar) {
        mFullPageView.closeCamera();
        mFullPageView.clearLasso();
        closeTipPopupWindow();
        boolean setMeunFocus = false;
        int itemId = v.getId();

        // The font toolbar stays through undo, redo and text-editor taps; every other item
        // detaches it.
        if (itemId != R.id.menu_undo_act
                && itemId != R.id.menu_redo_act
                && itemId != R.id.menu_text_editor
                && mFontToolBar != null) {
            mPageRoot.removeView(mFontToolBar);
            mFontToolBar.setVisibility(View.GONE);
        }

        switch (itemId) {
            case R.id.edit_mode_cancel:
                setBookmarkEditButtonVisibility(View.GONE);
                mFullPageView.stopBookmarkEditMode();
                break;
            case R.id.edit_mode_done:
                setBookmarkEditButtonVisibility(View.GONE);
                mFullPageView.saveBookmarkEditMode();
                break;
            case R.id.menu_recorder:
                if (mNoteBook != null) {
                    mNoteBook.doRecord(false);
                }
                break;
            case R.id.menu_audio_list:
                if (mNoteBook != null) {
                    mNoteBook.showAudioListDialog();
                }
                break;
            case R.id.menu_text_editor:
                if (mFontToolBar == null) {
                    initTextToolBar(v);
                }

                // The tip shows until it has been closed once, and not when the text editor
                // already has menu focus.
                if (!NoteUtil.isEditTextClicked(mContext)
                        && !mFullPageView.isTextEditMenuFocus()) {
                    initTipPopupWindow(v, R.string.toast_textbox_insert_tip);
                    mTipPopupWindow.showAsDropDown(v,
                            getResources().getInteger(
                                    R.integer.tip_edittext_window_xoff), 0);
                }

                // showToolBar toggles the font toolbar: if visible it is detached; if hidden it is
                // refreshed and attached.
                if (showToolBar) {
                    if (mFontToolBar.getVisibility() == View.VISIBLE) {
                        mPageRoot.removeView(mFontToolBar);
                        mFontToolBar.setVisibility(View.GONE);
                    } else {
                        // Without a focused text box the font settings start from their defaults.
                        if (!mFullPageView.hasTextViewFocus()) {
                            mFullPageView.getFontSetData().reset();
                        }
                        updateFontToolBar(v);
                        // Inserted below the last child, at index 4 of 5 children for instance, so
                        // the existing top child stays above the toolbar.
                        mPageRoot.addView(mFontToolBar,
                                mPageRoot.getChildCount() - 1);
                        mFontToolBar.initFixMargins();
                        mFontToolBar.setVisibility(View.VISIBLE);
                    }
                }

                mFullPageView.setLayer(PageConstants.LAYER_TYPE_OBJECTCONTAINER);
                setMenuFocus(itemId);
                setMeunFocus = true;
                break;
            case R.id.menu_object_container:
                showObjsInsertPopupWind(v);
                break;
            case R.id.prof0:
            case R.id.prof1:
            case R.id.prof2:
                if (mPenToolBar == null) {
                    initPenToolBar();
                }
                // Each profile button carries its profile data as its tag.
                PenConstants.PenProfileData profData = (PenConstants.PenProfileData)v.getTag();
                mCurrenPenProfId = profData.profId;
                // The pen popup opens only when asked, but the profile's pen is applied to the
                // page either way.
                if (showToolBar) {
                    showPenToolPopupWindow(v, profData);
                }
                mFullPageView.setLayer(PageConstants.LAYER_TYPE_HANDWRITER);
                mFullPageView.setEraseMode(false);
                mFullPageView.setPen(profData.penType, profData.penColor,
                        profData.penAlpha, profData.penWidth);
                setMenuFocus(itemId);
                setMeunFocus = true;
                break;
            case R.id.menu_eraser:
                if (mEraserToolBar == null) {
                    initEraserToolBar();
                }
                if (showToolBar) {
                    mEraserSetPopupWindow.showAsDropDown(v, getResources()
                                    .getInteger(
                                            R.integer.eraser_popup_window_offset), 0);
                }

                mFullPageView.setLayer(PageConstants.LAYER_TYPE_HANDWRITER);
                mFullPageView.setEraseMode(true);
                setMenuFocus(itemId);
                setMeunFocus = true;
                break;
            case R.id.menu_lasso:
                // Same tip rule as the text editor, for the lasso.
                if (!NoteUtil.isLassoClicked(mContext)) {
                    initTipPopupWindow(v, R.string.toast_lasso_tip);
                    mTipPopupWindow.showAsDropDown(v, getResources().getInteger(
                            R.integer.tip_lasso_window_margin_right), 0);
                }
                mFullPageView.setLayer(PageConstants.LAYER_TYPE_SELECTION);
                setMenuFocus(itemId);
                setMeunFocus = true;
                break;
            case R.id.menu_undo_act:
                mFullPageView.onUndoClick();
                break;
            case R.id.menu_redo_act:
                mFullPageView.onRedoClick();
                break;
            case R.id.menu_items:
                showSettingPopupMenu(v);
                break;
        }
        // Items that set no tool focus make the page view record its current layer id.
        if (!setMeunFocus) {
            mFullPageView.saveOldLayerID();
        }
    }

    /**
     * The page's text-edit focus flag is true only for the text editor item.
     */
    public void setMenuFocus(int itemId) {
        mCustomActionBar.setMenuFocus(itemId);
        mCustomActionMode.setMenuFocus(itemId);
        mFullPageView.setTextEditMenuFocus(itemId == R.id.menu_text_editor);
    }

    /**
     * Shared by both bars, so every menu tap ends in handleMenuItem.
     */
    private CustomActionBar.onMenuItemClickListener mMenuItemClickListener =
            new CustomActionBar.onMenuItemClickListener() {
        @Override
        public void onMenuItemClick(View view, boolean showToolBar) {
            handleMenuItem(view, showToolBar);
        }
    };

    /**
     * Keeps the two bars' copies of a profile equal.
     */
    private void updatePenProfile(int profId, int penType, int penColor,
                                  int penAlpha, int penWidth) {
        mCustomActionBar.updatePenProfile(
                profId, penType, penColor, penAlpha, penWidth);
        mCustomActionMode.updatePenProfile(
                profId, penType, penColor, penAlpha, penWidth);
    }

    /**
     * Loads the profile into the toolbar on each call, so edits start from the stored profile; a
     * popup already showing is left as it is.
     */
    private void showPenToolPopupWindow(View view,
                                        PenConstants.PenProfileData profData) {
        mPenToolBar.resetPenValue(profData.penType,
                                  profData.penColor,
                                  profData.penAlpha,
                                  profData.penWidth);
        mPenToolBar.setBackgroundResource(R.drawable.dialog_mid);
        if (mPenSetPopupWindow != null && !mPenSetPopupWindow.isShowing()) {
            mPenSetPopupWindow.showAsDropDown(view, getResources()
                    .getInteger(R.integer.pen_popup_window_offset), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An import whose MIME type is not an image only shows a toast. A crop result carries the
        // cropped image under "cover-uri" and replaces the image of the object kept in
        // mCropObjectId. Other codes or non-OK results are ignored.
        if (requestCode == IMPORT_IMAGE
                && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            NoteLog.info("import img uri:" + uri);
            if (!NoteUtil.hasImageMimeType(mContext, uri)) {
                Toast.makeText(this, R.string.error_data_type, Toast.LENGTH_SHORT).show();
            } else {
                mFullPageView.insertImage(uri);
            }
        } else if (requestCode == CROP_IMAGE
                && resultCode == RESULT_OK) {
            Uri croppedImageUri = (Uri) data.getExtras().getParcelable("cover-uri");
            NoteLog.info("object id:" + mCropObjectId + " /crop img uri:" + croppedImageUri.getPath());
            mFullPageView.replaceImage(mCropObjectId, croppedImageUri);
        }
    }

    /**
     * A new popup and adapter are built each time the menu is not showing; a tap while it shows
     * does nothing. Width is the widest measured row plus 10%, e.g. 200 px → 220 px.
     */
    private void showObjsInsertPopupWind(View menuItem) {
        if (mObjsInsertionPopupWindow == null
                || !mObjsInsertionPopupWindow.isShowing()) {
            View objsInsertionWind = mLayoutInflater.inflate(
                    R.layout.objs_insertion_window, null);

            mObjsInsertionPopupWindow = new PopupWindow(
                    objsInsertionWind, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mObjsItemsListView = (ListView) objsInsertionWind
                    .findViewById(R.id.objs_insertion_list);
            // This adapter only measures row widths; the list gets its own adapter below.
            Adapter itemsAdapter = createMediaInsertListItems();
            int maxWidth = NoteUtil.adjustPopupWindowWidth(mContext, itemsAdapter);
            mObjsInsertionPopupWindow.setWidth((int) (maxWidth * 1.1F));

            mObjsItemsListView.setAdapter(createMediaInsertListItems());
            mObjsItemsListView.setOnItemClickListener(FullPageActivity.this);

            mObjsInsertionPopupWindow.setTouchable(true);
            mObjsInsertionPopupWindow.setOutsideTouchable(true);
            mObjsInsertionPopupWindow
                    .setBackgroundDrawable(new BitmapDrawable());

            mObjsInsertionPopupWindow.showAsDropDown(menuItem, getResources()
                    .getInteger(R.integer.object_popup_window_offset), 0);
        }
    }

    /**
     * Rows show the title from mMediaInsertItems and the icon at the same index in
     * mMediaInsertIcons; row views are recycled through a ViewHolder stored in the row's tag.
     */
    private ListAdapter createMediaInsertListItems() {
        class ViewHolder {
            ImageView icon;
            TextView title;
        }

        return new ArrayAdapter<String>(getApplicationContext(),
                R.layout.media_insert_item, mMediaInsertItems) {
            // Holds the holder of the last bound row; getView reassigns it on every call.
            ViewHolder holder;

            @Override
            public View getView(final int position, View convertView,
                    ViewGroup parent) {
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(
                            R.layout.media_insert_item, null);
                    holder = new ViewHolder();
                    holder.icon = (ImageView)convertView
                            .findViewById(R.id.item_icon);
                    holder.title = (TextView)convertView
                            .findViewById(R.id.item_title);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.title.setText(mMediaInsertItems[position]);
                holder.icon.setImageResource(mMediaInsertIcons[position]);
                return convertView;
            }
        };
    }

    /**
     * Closes the popup, runs the chosen insert by position, then hides the soft keyboard.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position,
            long id) {
        if (mObjsInsertionPopupWindow != null
                && mObjsInsertionPopupWindow.isShowing()) {
            mObjsInsertionPopupWindow.dismiss();
        }
        switch (position) {
            case ITEM_CAMERA:
                mFullPageView.insertCamera();
                break;
            case ITEM_IMAGE:
                // The picker's result returns through onActivityResult with IMPORT_IMAGE.
                startActivityForResult(Intents.getInsertImageIntent(), IMPORT_IMAGE);
                break;
            case ITEM_MEMOS:
                mFullPageView.insertImmediateNote();
                break;

        }
        mFullPageView.hideSoftKeyboard();
    }

    /**
     * Order matches ITEM_CAMERA, ITEM_IMAGE and ITEM_MEMOS.
     */
    private final int[] mMediaInsertIcons = {
            R.drawable.media_camera_item, R.drawable.media_image_item,
            R.drawable.media_memos_item
    };

    /**
     * Saved eraser width, or 5 when none is stored.
     */
    private int getEraserWidth() {
        return NotePreferences.getIntegerPref(mContext,
                "eraser_width",
                5);
    }

    private void saveEraserData(int width) {
        NotePreferences.setIntegerPref(FullPageActivity.this,
                "eraser_width", width);
    }

    /**
     * Null book data shows an error toast and starts a new book in the same folder at page 0.
     * Otherwise the background comes from the book, the template id is derived from that
     * background resource, and -1 opens the last page: with 8 pages that is index 7, shown as "8".
     */
    private void loadBook(NoteBookJsonData bookData, int pageIndex) {
        if (bookData == null) {
            Toast.makeText(this, R.string.error_load_book, Toast.LENGTH_SHORT).show();
            mNoteBook.newBook(mNoteFolder, mBookUuid);
            setPageInfo(0);
        } else {
            int pageBgResId = NoteUtil.getPageBackgroundResId(bookData.getBookBackground());
            mFullPageView.setBackgroundResource(pageBgResId);
            mNoteBook.setBookPageTemplateId(NoteUtil.getBookPageTemplateId(pageBgResId));
            mNoteBook.loadBook(mNoteFolder, mBookUuid, pageIndex, bookData);
            setPageInfo(pageIndex == -1 ?
                    mNoteBook.getTotalPage() -1 : pageIndex);
        }
    }

    private AddNoteHandler mAddNoteHandler = null;

    /**
     * clearPage also cancels recording before the NoteBook produces its data, which is then
     * written as the book's JSON file in mNoteFolder.
     */
    private void saveBook(boolean clearPage, boolean showProgress) {
        if (clearPage) {
            mNoteBook.cancelRecordFunction();
        }
        NoteBookJsonData bookData = mNoteBook.saveBookData(clearPage, showProgress);
        NoteBookUtils.saveNoteJsonFile(mNoteFolder, bookData);
    }

    /**
     * Shows the 1-based page number and the total, disabling Previous on the first page and Next
     * on the last; at index 0 of 3 pages the labels read "1" and "3", Previous is off and Next is
     * on.
     */
    private void setPageInfo(int pageIndex) {
        int pageNum = pageIndex + 1;
        boolean res = pageNum != 1 ? true : false;
        mPrePageBtn.setEnabled(res);
        res = !mNoteBook.isLastPage(pageIndex) ? true : false;
        mNextPageBtn.setEnabled(res);
        mPageNum.setText(String.valueOf(pageNum));
        mTotalPage.setText(String.valueOf(mNoteBook.getTotalPage()));
    }

    /**
     * The crop output file goes in the current page's image directory; the object id is kept for
     * the result.
     */
    public void startCropImageObject(Uri selectImageUri, int objectId) {
        String imageFile = NoteUtil.getCroppedImageFile(
                mFullPageView.getCurrentPageImageDirPath());

        mCropObjectId = objectId;
        Intent intent = Intents.getImageObjectCropIntent(this, selectImageUri, imageFile);
        startActivityForResult(intent, CROP_IMAGE);
    }

    /**
     * Fades the surrounding controls to alpha and the wrapper background with them, keeping its
     * RGB; at alpha 0.5 the background alpha becomes (int)(0.5 × 255) = 127.
     */
    public void updateFadeOutAnimation(float alpha) {
        int pageWrapBg = getResources().getColor(R.color.workspace_background);
        int green = Color.green(pageWrapBg);
        int red = Color.red(pageWrapBg);
        int blue = Color.blue(pageWrapBg);

        mPalmRejRegion.setAlpha(alpha);
        ((View)(mCustomActionBar.getParent().getParent())).setAlpha(alpha);
        ((View)(mNewPageBtn.getParent())).setAlpha(alpha);
        findViewById(R.id.bootom_left_grey_view).setAlpha(alpha);
        findViewById(R.id.bookmarks).setAlpha(alpha);

        mPageWraper.setBackgroundColor(Color.argb(
                (int) (alpha * 255), red, green, blue));
    }

    private DragPalmRegionListener mDragPalmRegionListener = new DragPalmRegionListener();

    /**
     * Drag handle above the palm rejection region. A move changes the region height by the
     * opposite of the finger's y change from the down point, so dragging up 20 px turns 300 into
     * 320. Height is clamped between the handle height and the root view height, and at the
     * minimum palm rejection is turned off. Every event is consumed.
     */
    class DragPalmRegionListener implements View.OnTouchListener {
        /**
         * Y of the down event in the handle's coordinates; moves are measured from it.
         */
        float mY;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mPalmRejImage.setSelected(true);
                mY = event.getY();
                break;
            }
            case MotionEvent.ACTION_UP: {
                mPalmRejImage.setSelected(false);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float cY = event.getY();
                float diffY = cY - mY;
                int minHeight = v.getHeight();
                int maxHeight = mFullPageView.getRootView().getHeight();

                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) mPalmRejRegion.getLayoutParams();
                params.height = (int)(params.height - diffY);
                if (params.height < minHeight) {
                    params.height = minHeight;
                } else if (params.height > maxHeight) {
                    params.height = maxHeight;
                }

                if (params.height == minHeight) {
                    mFullPageView.setPalmRejectionEnabled(false);
                } else {
                    mFullPageView.setPalmRejectionEnabled(true);
                }
                mPalmRejRegion.setLayoutParams(params);

                break;
            }

            }
            return true;
        }
    }

    /**
     * Leaving animation: if the page is zoomed to at least EDIT_MIN_SCALE, it first zooms back to
     * the page's minimum scale around the view centre and then fades; otherwise it only fades.
     * mFadeOutAnimationFinished turns true when the fade ends.
     */
    public void startFadeOutAnimation() {
        ValueAnimator alphaAnimation
                = ValueAnimator.ofFloat(
                        PageConstants.LEAVE_FULL_PAGE_START_ALPHA,
                        PageConstants.LEAVE_FULL_PAGE_END_ALPHA);
        alphaAnimation.setDuration(PageConstants.LEAVE_FULL_PAGE_DURATION);
        mFadeOutAnimationFinished = false;

        alphaAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (Float) animation.getAnimatedValue();
                updateFadeOutAnimation(alpha);
            }
        });

        alphaAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mFadeOutAnimationFinished = true;
            }
        });

        if (mFullPageView.getScaleFactor() >= PageConstants.EDIT_MIN_SCALE) {
            final float startScaleValue = mFullPageView.getScaleFactor();

            ValueAnimator scaleAnimation = ValueAnimator.ofInt(
                    PageConstants.ANIMATOR_START_VALUE,
                    PageConstants.ANIMATOR_END_VALUE);
            scaleAnimation.setDuration(getAnimationDuration());

            mFullPageView.setNewFocus(
                    mFullPageView.getWidth() / 2, mFullPageView.getHeight() / 2);
            scaleAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int animatedValue = (Integer) animation.getAnimatedValue();
                    // Linear interpolation: at ANIMATOR_START_VALUE the scale is the starting
                    // scale, at ANIMATOR_END_VALUE it is the page minimum, and half-way it is
                    // their average, so 2.0 and 1.0 give 1.5.
                    float scale = (mFullPageView.getPageMinScaleFactor() - startScaleValue)
                            / (PageConstants.ANIMATOR_START_VALUE
                            - PageConstants.ANIMATOR_END_VALUE)
                            * (PageConstants.ANIMATOR_START_VALUE - animatedValue)
                            + startScaleValue;

                    mFullPageView.scale(scale, mFullPageView.getPageMinScaleFactor(), false);
                }
            });

            final AnimatorSet set = new AnimatorSet();
            // Zoom first, then fade.
            set.playSequentially(scaleAnimation, alphaAnimation);
            set.start();
        } else {
            alphaAnimation.start();
        }
    }

    /**
     * Scales the zoom duration by 1 + ln(scale) above 1 and by the scale itself at or below 1: a
     * scale of e (about 2.72) doubles it, and 0.5 halves it.
     */
    private long getAnimationDuration() {
        float defaultValue = 1;
        if (mFullPageView.getScaleFactor() > defaultValue) {
            defaultValue += Math.log(mFullPageView.getScaleFactor());
        } else {
            defaultValue = mFullPageView.getScaleFactor();
        }

        return (long) (PageConstants.SCALE_ANIMATION_DURATION * defaultValue);
    }

    /**
     * Leaves for the session view once: the book is saved, touch is disabled and the fade starts;
     * a background task then waits until the fade has ended and thumbnail saving has stopped,
     * broadcasts the page state and launches the session view with no transition.
     */
    public void startSessionView() {
        NoteLog.info("## go to session view ##");
        if (!mBookFinished && !mNoteBook.checkPageThumbnailSaving()) {
            mBookFinished = true;
            final AcerStyleProgressBar dialog =
                    NoteUtil.getDefaultStyleProgressBar(this, getString(R.string.save_book_message));

            AsyncTask<String, Void, Boolean> saveTask = new AsyncTask<String, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(String... params) {
                    while (!mFadeOutAnimationFinished
                            || mNoteBook.checkPageThumbnailSaving()) {
                        // After the fade, each poll that is still waiting for a thumbnail save
                        // posts a show of the saving dialog.
                        if (mFadeOutAnimationFinished) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.show();
                                }
                            });
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    sendBroadcastToPortal();
                    dialog.dismiss();
                    startActivity(Intents.getLaunchSessionViewIntent(mContext, mNoteBook));
                    overridePendingTransition(0, 0);
                    finish();
                }

                @Override
                protected void onPreExecute() {
                    mFullPageView.setTouchEnable(false);
                    startFadeOutAnimation();
                }
            };

            // saveBook runs on the UI thread before the task starts.
            saveBook(false, true);
            saveTask.execute("");
        }
    }

    /**
     * Builds the toolbar if needed, refreshes the page's font data and shows it in the toolbar.
     */
    public void updateFontToolBar(View view) {
        if (mFontToolBar == null) {
            initTextToolBar(view);
        }
        mFullPageView.updateFontSetData();
        mFontToolBar.resetFontSetting(mFullPageView.getFontSetData());
    }

    /**
     * Only the main bar's bookmark edit buttons are changed here.
     */
    public void setBookmarkEditButtonVisibility(int visibility) {
        mCustomActionBar.setBookmarkEditButtonVisibility(visibility);
    }

    /**
     * One dialog instance is reused; its message is filled with the 150-page limit and its OK
     * button dismisses it.
     */
    private void showMaximumPagesDialog() {
        if (mMaximumPageDialog == null) {
             mMaximumPageDialog = new AcerStyleDialog(this,
                    R.string.warning_dialog_title, 1);
        }
        if (!mMaximumPageDialog.isShowing()) {
                mMaximumPageDialog.show();
        }
        if (mMaximumPageDialog != null) {
            String msgContent =
                    String.format(getResources().getString(
                                R.string.gridview_page_maximum_pages_dialog_msg),
                          150);
            mMaximumPageDialog.setText(msgContent);
        }

        Button okBtn = (Button)mMaximumPageDialog.findViewById(R.id.dialog_body_button_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMaximumPageDialog != null) {
                    mMaximumPageDialog.dismiss();
                }
            }
        });
    }

    /**
     * Deferred intent work runs once the window gains focus. Pending playback takes precedence, so
     * if a stop is also pending it runs on a later focus gain; each request is cleared after it
     * runs.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && mRecordFilaName != null) {
            mNoteBook.startPlayAudio(mRecordFilaName, mRecordBookmarkTime);
            mRecordFilaName = null;
            mRecordBookmarkTime = 0;
        } else if (hasFocus && mStopRecord) {
            mNoteBook.stopRecord(false);
            mStopRecord = false;
        }
    }

    /**
     * Shows the frame rate reported by the page.
     */
    public void updateFpsInfo(int fps) {
        mFpsTextView.setText(String.valueOf(fps));
    }

    /**
     * Closes each popup and dialog that may be showing; called after rotation.
     */
    public void hidePopupMenu() {
        mFullPageView.hidePopupMenu();
        if (mPenSetPopupWindow != null && mPenSetPopupWindow.isShowing()) {
            mPenSetPopupWindow.dismiss();
        }
        if (mEraserSetPopupWindow != null && mEraserSetPopupWindow.isShowing()) {
            mEraserSetPopupWindow.dismiss();
        }
        if (mSettingsActionPopupWindow != null && mSettingsActionPopupWindow.isShowing()) {
            mSettingsActionPopupWindow.hide();
        }
        if (mObjsInsertionPopupWindow != null && mObjsInsertionPopupWindow.isShowing()) {
            mObjsInsertionPopupWindow.dismiss();
        }
        if (mNoteBook != null) {
            mNoteBook.dismissAudioListDialog();
        }
        if (mTipPopupWindow != null) {
            mTipPopupWindow.dismiss();
        }
    }

    /**
     * Reads the last menu item id saved under "current_menu_item_id" (0 when none). On a real
     * orientation change it resets page editing, rebuilds both bars, restores focus, record state
     * and audio count, rescales the page and closes popups.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int itemId = 0;
        if (mNoteBook != null) {
            mNoteBook.dismissAudioListDialog();
        }
        itemId = NotePreferences.getIntegerPref(this,
                "current_menu_item_id", itemId);
        NoteLog.info("ConfigurationChanged orientation:" + newConfig.orientation);
        if (mLastOrientation != newConfig.orientation) {
            mFullPageView.resetNotePageEdit();
            initActionBar();
            setMenuFocus(itemId);
            resetRecordMenu(mNoteBook.isRecording());
            setAudioListCount(mNoteBook.getRecordFileSize());
            mFullPageView.initPageScaleView();
            mLastOrientation = newConfig.orientation;
            hidePopupMenu();
        }
    }

    /**
     * Static holder for the Drive service binding. attach gives it the context and book uuid, bind
     * starts the binding, onServiceConnected registers the listener, and unbind removes it and
     * drops the context; calls made before the connection completes do nothing or report 0.
     */
    static class GoogleDriveConnection implements ServiceConnection {

        private Context mContext;
        private String mBookUuid;
        private Callback mCallback;
        private IGoogleDriveService mGoogleDriveService;
        /**
         * Listener registered with the service; only upload notices act, and only for this book
         * when the service asks for a save, while the other callbacks do nothing. Calls from the
         * remote service can arrive on a binder thread rather than the UI thread.
         */
        private IGoogleDriveServiceListener.Stub mGoogleDriveListener =
                new IGoogleDriveServiceListener.Stub() {

            @Override
            public void onUploadingBook(String bookUuid, boolean needSave, long time)
                    throws RemoteException {
                if (needSave && bookUuid.equals(mBookUuid) && mCallback != null) {
                    mCallback.onUploadingBook();
                }
            }

            @Override
            public void onUploadBookComplete(String bookUuid, long time, boolean completed)
                    throws RemoteException {
            }

            @Override
            public void onLoadBookComplete(String bookUuid, boolean isload, long frequency,
                    long size) throws RemoteException {
            }

            @Override
            public void onDeleteBookComplete(String bookUuid) throws RemoteException {
            }

            @Override
            public void onUpdateError(String bookUuid) throws RemoteException {
            }

            @Override
            public void onUploadingAll() throws RemoteException {
            }

            @Override
            public void onLoadContact(
                    String noteBookUUID, String[] email, String[] name, String[] path)
                    throws RemoteException {
            }

            @Override
            public void onFileUpdate(String bookUuid, int persent) throws RemoteException {
            }

            @Override
            public void startActivityForResult(
                    Intent intent, int index) throws RemoteException {
            }
        };

        public interface  Callback {
            public void onUploadingBook();
        }

        public void attach(Context context, String bookUuid) {
            mContext = context;
            mBookUuid = bookUuid;
        }

        public void setCallback(Callback callback) {
            mCallback = callback;
        }

        /**
         * With no service connected the count is 0, which updatePopupListView treats as showing
         * the upload row.
         */
        public int getRemoteBookCount() throws RemoteException {
            return mGoogleDriveService != null ?
                    mGoogleDriveService.getRemoteBookCount(mBookUuid) : 0;
        }

        /**
         * Asks the service to update the given book; remote failures are printed and swallowed.
         */
        public void requestUpdate(String bookUuid) {
            try {
                if (mGoogleDriveService != null) {
                    mGoogleDriveService.requestUpdate(bookUuid, true);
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

        public void bind() {
            final Intent googleDriveService = new Intent(mContext, GoogleDriveService.class);
            mContext.bindService(googleDriveService, this, Context.BIND_AUTO_CREATE);
        }

        /**
         * A failure to remove the listener is ignored so the unbind still happens; mContext is
         * null afterwards, so bind needs a new attach first.
         */
        public void unbind() {
            if (mGoogleDriveService != null) {
                try {
                    mGoogleDriveService.removeListener(mGoogleDriveListener);
                } catch (RemoteException e) {
                }
            }

            mContext.unbindService(this);
            mContext = null;
            mGoogleDriveService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The listener is added as soon as the service connects.
            mGoogleDriveService = IGoogleDriveService.Stub.asInterface(service);
            try {
                if (mGoogleDriveService != null) {
                    mGoogleDriveService.addListener(mGoogleDriveListener);
                }
            } catch (RemoteException e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Inserts a page with onTop false, then the page view restores its layer.
     */
    private SwitchPageListener mNewPageLayoutListener = new SwitchPageListener() {

        @Override
        public void switchPage() {
            goToNewPage(false);
            mFullPageView.restoreLayer();
        }
    };

    /**
     * Moves to the previous page, then the page view restores its layer.
     */
    private SwitchPageListener mPrePageLayoutListener = new SwitchPageListener() {

        @Override
        public void switchPage() {
            goToPrePage();
            mFullPageView.restoreLayer();
        }

    };

    /**
     * Moves to the next page, then the page view restores its layer.
     */
    private SwitchPageListener mNextPageLayoutListener = new SwitchPageListener() {

        @Override
        public void switchPage() {
            goToNextPage();
            mFullPageView.restoreLayer();
        }
    };

    /**
     * Hands the media service to the NoteBook once bound; NoteBook is created in initialize before
     * the bind, so it exists here.
     */
    private ServiceConnection mMediaServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mNoteBook.setIMediaService(IMediaService.Stub.asInterface(service));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
}
