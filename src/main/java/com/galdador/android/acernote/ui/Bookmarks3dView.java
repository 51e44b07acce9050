/*
 * Draws a full-screen min3d panel that lists one book's bookmarks. Each row shows a page
 * thumbnail, a recording time and date, or both, next to a type icon. The view slides the panel in
 * and out, scrolls the rows, opens a tapped bookmark and deletes a swiped or long-pressed one.
 * setVisible, changeBookmarksView, the timer task and the bitmap callback only set flags or queue
 * data. updateScene reads those flags in a fixed order to build rows, apply loaded thumbnails,
 * reload or leave. A Y-mode scroller moves the panel between hidden, half and full heights, a
 * ScrollContainer scrolls rows at full height, and an X-mode scroller slides one row sideways to
 * delete it.
 */
package com.galdador.android.acernote.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;

import min3d.component.ScrollContainer;
import min3d.component.TextObject;
import min3d.core.GContext;
import min3d.core.Object3d;
import min3d.core.Object3dContainer;
import min3d.listeners.OnClickListener;
import min3d.listeners.OnTouchListener;
import min3d.objectPrimitives.Rectangle;
import min3d.util.CustomScroller;
import min3d.vos.Color4;
import min3d.vos.GLConfiguration;
import min3d.vos.Number3d;
import min3d.vos.Ray;
import min3d.vos.TextureVo;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.data.BookmarkData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives onLongPress and onFling from its own GestureDetectorListener, which
 * doDispatchTouchEvent feeds while no long press or fling is in progress.
 */
public class Bookmarks3dView extends Object3dContainer implements GestureDetectorListener.GestureDetectorEventListener {
    private final static boolean DEBUG = false;

    /**
     * Gates both updateScene and the bitmap callback. onCreate sets it, and the full teardown in
     * destoryBookmarks3dContent(false) clears it.
     */
    private boolean mbUpdateScene = false;

    private GContext mGContext;
    private Context mContext;
    private BitmapManager  mBitmapManager;
    /**
     * Full-world rectangle at z 0 behind all rows. Its y is the negated shift height, and the
     * close button's y is derived from it.
     */
    private Object3dContainer mBackgroundPanel;
    private Object3d mCloseButton;
    /**
     * Built in onAttachedToWindow and set to null by onDestroy. Rows live under it through
     * mContainer, so its scroll offset moves them all.
     */
    private ScrollContainer mScrollView = null;
    /**
     * Parent of every row container. It is a child of the scroll view, so rows inherit the scroll
     * offset while keeping their own laid-out positions.
     */
    private Object3dContainer mContainer;
    private Vibrator mVibrator;

    /**
     * True between the scroll container's scroll-changed and scroll-finished callbacks. An up
     * event that arrives while it is set is not treated as a tap.
     */
    private boolean mbBookmarksScrolling = false;

    private String mBookUuid;

    /**
     * Holds Bookmarks3dContent objects, cast on every read. Rows are appended in index order
     * starting at 0, so list position equals each row's mIdx. initializeVariables recreates the
     * list.
     */
    private ArrayList<Object> mBookmarksList;

    /**
     * Running total of row background heights, added by initBookmarkRowBackground and reset before
     * each rebuild. It decides when mInitStateIdx is taken.
     */
    private float mContentHeight = 0.0f;

    /**
     * Layout cursor in world units. Each row places itself relative to this value and then moves
     * it further down by its own height.
     */
    private float mContentCoordinateY = 0.0f;

    /**
     * Fraction of the world height the panel fills at its half position.
     * updatePanelCoordinateRatio computes it, and it drives both the half scroll Y and the shift
     * formulas.
     */
    private float mPanelCoordinateRatio = 0.0f;

    private TextObject mNoBookmarksTitle = null;
    private TextObject mNoBookmarksContent = null;
    private Object3dContainer mNoBookmarksIcon = null;
    /**
     * Set by onCreate so that the next updateScene starts the load sequence. It is cleared right
     * away so the load runs only once per show.
     */
    private boolean mbFirstUpdateScene = true;

    /**
     * Holds one of the BookmarksStateAction values and decides how touches, leaving and
     * repositioning behave.
     */
    private int mBookmarksState = -1;

    /**
     * Phases of the panel. INITIALIZE applies while rows are built, ANIMATION_IN while the panel
     * slides up to half height and ANIMATION_IN_END once it rests there. SCROLLER follows the
     * first touch at half height, SCROLL_VIEW applies at full height with row scrolling enabled,
     * and ANIMATION_OUT covers the slide away.
     */
    private class BookmarksStateAction {
        public static final int UNKNOW = -1;     
        public static final int INITIALIZE = 0;  
        public static final int ANIMATION_IN = 1; 
        public static final int ANIMATION_IN_END = 2;   
        public static final int SCROLLER = 3;  
        public static final int SCROLL_VIEW = 4;  
        public static final int ANIMATION_OUT = 5;  
    }

    /**
     * Index of the first row at which the accumulated row height exceeds the half-panel height. If
     * the content never gets that tall, it is the last row. It is reset to 0 before each layout.
     */
    private int mInitStateIdx = 0;

    /**
     * Set once a leave animation starts. While it is true, setVisible(VISIBLE) is deferred through
     * mbResetVisible, and the scroller listener treats finished scrolls as steps of leaving.
     */
    private boolean mOutScroller = false;

    static final boolean IS_VERTICAL_SCROLL_SAMPLE = true;

    /**
     * Y positions mean 0 for hidden, getAnimationScrollerHalfScrollY for half and
     * getBookmarksView2dHeight for full, all in pixels. Its content height tells the listener
     * which of two modes is active.
     */
    private CustomScroller mAnimationScroller;

    /**
     * Set when over-scrolling the rows closes the view, so the close fires only once. It also
     * stops onLeaveFullBookmarksView from resetting the scroll ranges.
     */
    private boolean mbCloseOverScrollRange = false;

    /**
     * World-space size of the visible plane at z -0.02, refreshed by initializeSize. Every layout
     * converts between pixels and world units with it.
     */
    private Number3d mWorldPlane;

    /**
     * DRAG on the first touch down, ZOOM when a second pointer goes down, NONE on release.
     */
    private int mOnTouchMode = NONE;
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    /**
     * Screen coordinates of the first pointer at touch down and at touch up, in pixels.
     */
    private float mTouchXDown;
    private float mTouchXUp;
    private float mTouchYDown; 
    private float mTouchYUp;

    /**
     * Rests at mDeleteScrollerLen. Scrolling to 0 or to twice that length completes a delete.
     */
    private CustomScroller mDeleteScroller;
    /**
     * mIdx of the row being deleted. It is copied from mDeleteObjet before that reference is
     * cleared.
     */
    private int mDeleteObjectId;
    /**
     * Row under the finger at touch down, found by row name. Swipe, fling and delete all act on
     * it.
     */
    private Bookmarks3dContent mDeleteObjet = null;
    /**
     * Set by onLongPress. While it holds, touch events go to the delete scroller instead of the
     * gesture detector and the animation scroller.
     */
    private boolean mbLongPress = false;
    /**
     * True once a drag of more than 15 px runs within 40 degrees of horizontal. The row then
     * follows the finger, and the animation scroller no longer receives events.
     */
    private boolean mbKeepFlingMotion = false;
    /**
     * True only for the duration of the scrollTo call inside onFling. While set,
     * doDispatchTouchEvent returns early.
     */
    private boolean mbFling = false;
    /**
     * Set when the touch down lands on a bookmark icon. A long press then opens the delete dialog
     * instead of starting a drag.
     */
    private boolean mbLongPressIcon = false;
    private AcerStyleDialog mDeleteBookmarksDialog = null;
    /**
     * Time of the touch down. A release within 1000 ms of it can count as a tap.
     */
    private long mStartClickTime = 0;

    /**
     * Set after the rows are built. The same updateScene call then dismisses the progress bar and
     * starts the slide-in.
     */
    private boolean mbFirstTimeLoad = false;
    /**
     * Set by setVisible with any value other than VISIBLE. updateScene then runs doLeavePressed.
     */
    private boolean mbLeaveBookmarksView = false;

    private BookmarksViewEventListener mBookmarksEventListener = null;

    /**
     * Loaded thumbnails waiting to be turned into textures. The BitmapManager callback appends to
     * it, and doImageUpdates empties it.
     */
    private ArrayList<Data> mThumbnailBitmapList = new ArrayList<Data>();

    /**
     * Holder for one loaded image queued by the bitmap callback.
     */
    class Data {
        public ImageData mImageData; 
    }
    
    /**
     * Bookmarks of the current book. Index i describes the row whose mIdx is i.
     * loadBookmarkThumbnailPath replaces the list on every load.
     */
    private ArrayList<NoteUtil.BookmarkInfo> mBookmarkInfo  = new ArrayList<NoteUtil.BookmarkInfo>();

    /**
     * Pixel width treated as a thumbnail's on-screen width: 60% of the render width. Thumbnail
     * heights are scaled from the image aspect to this width.
     */
    private float mVirtualBookmarksWidth = 0;

    /**
     * Title bar height in pixels. It is 300 until updateTitleBarHeight converts 0.33 world units
     * into pixels.
     */
    private int mTitleBarHeight = 300;

    /**
     * Reload chain: mbReloadBookmarks leads updateScene to show the progress bar and set
     * mbReloadBookmarkInfo, which is consumed later in the same call. mbInitBookmarks plays the
     * same role for the first build.
     */
    private boolean mbReloadBookmarkInfo = false;
    private boolean mbInitBookmarks = false;
    private boolean mbReloadBookmarks = false;


    /**
     * mIdx of the tapped row, or -1. onLongPress acts only while it is negative.
     */
    private int mClickBookmarkIdx = -1;

    private GestureDetectorListener mGestureDetector = null;
    private int mVisible = View.INVISIBLE;

    /**
     * Height of the most recently laid-out thumbnail, or 0.22 for a record row. setScrollViewRange
     * uses it as the last row's height.
     */
    private float mLastObjectHeight = 0.0f;

    /**
     * Remembers a request to show the view that arrived while a leave animation was running.
     * halfScrollFinished honours it once the panel has gone.
     */
    private boolean mbResetVisible = false;

    /**
     * Thresholds on the absolute drag angle in degrees, between 0 and 180. A drag counts as
     * horizontal below 40 or above 140.
     */
    private static final double RIGHT_DELETE_ANGEL_VALUE = 40.0;
    private static final double LEFT_DELETE_ANGEL_VALUE = 140.0;

    /**
     * Half the delete scroller's range: 45% of the render width, in pixels.
     */
    private int mDeleteScrollerLen = 0;
    /**
     * Chooses how updateBookmarksDeleteContent maps scroller X to row offset. With it set, a
     * scroll from the rest position to either end moves the row by one full world width. Otherwise
     * the row moves at the same rate as a finger drag.
     */
    private boolean mbMoveByDelete = false;

    /**
     * Runs on a Timer thread and only sets a flag, so the rebuild itself happens in updateScene.
     */
    private class reloadBookmarkInfo extends TimerTask{
        @Override
        public void run(){
            mbReloadBookmarks = true;
        }
    }  
    protected static final String TAG = "Bookmarks3dView";
    /**
     * Receives the messages that show and dismiss the progress bar. It may be null, and every send
     * checks for that.
     */
    private Handler mPortalHandler = null;
    /**
     * Stays ORIENTATION_UNDEFINED until onConfigurationChanged accepts an orientation. Landscape
     * layouts are used only when it equals ORIENTATION_LANDSCAPE.
     */
    private int mOrientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * More bookmarks than this makes init and reload show a progress bar.
     */
    private static final int SHOW_PROGRESS_BAR_MIN_CNT = 20;

    //for custome scroller
    private CustomScroller.ScrollerListener mScrollerOnDeleteListener = new CustomScroller.ScrollerListener() {
        @Override
        public void onScrollChanged(int x, int y) {
            if (mDeleteObjet != null) {
                updateBookmarksDeleteContent();
            }
        }
        @Override
        public void onScrollFinished() {
            // 0 and twice mDeleteScrollerLen are the two delete ends. Stopping anywhere else,
            // including the rest position, deletes nothing.
            if (mDeleteScroller.getScrollX() == 0 || mDeleteScroller.getScrollX() == mDeleteScrollerLen*2) {
                if (mDeleteObjet != null) {
                    // The index is copied before mDeleteObjet is cleared, because deleteBookmark
                    // reads only mDeleteObjectId.
                    mDeleteObjectId = mDeleteObjet.mIdx;
                    mDeleteObjet = null;
                    // Jumps back to rest with zero duration. doDispatchTouchEvent ignores every
                    // touch while the delete scroller is away from rest, so without this the view
                    // would stop responding.
                    mDeleteScroller.scrollTo(mDeleteScrollerLen, 0, 0);
                    deleteBookmark();
                    //update bookmark view
                    mbReloadBookmarks = true;
                }
            }
        }
    };

    /**
     * constructor
     * @param glContext
     * @param bitmapManager
     * @param portalHandler
     */
    public Bookmarks3dView(GContext glContext, BitmapManager bitmapManager, Handler portalHandler) {
        // Needs a BitmapManager that outlives this view and a handler for progress messages. No
        // scene objects are created until onAttachedToWindow and updateScene.
        super(glContext);

        mGContext = glContext;
        mContext = glContext.getContext();
        mBitmapManager = bitmapManager;
        mPortalHandler = portalHandler;
        // Runs whenever a requested bitmap finishes loading. It only queues the image, so textures
        // are created later in updateScene through doImageUpdates.
        mBitmapManager.setManagerListener(this, new BitmapManager.Callback(){
            @Override
            public void onGetBitmap(ImageData imgData) {
                // Images that arrive before the scene is active, that have no name, or that arrive
                // while the list is empty are dropped.
                if (mbUpdateScene && imgData != null && imgData.getName() != null && mBookmarksList.size() != 0) {
                    for (int listIdx = 0; listIdx < mBookmarksList.size(); listIdx++) {
                        Bookmarks3dContent bookmarkRow = (Bookmarks3dContent) mBookmarksList.get(listIdx);
                        // Rows without a thumbnail path are skipped. The first row whose path
                        // equals the image name queues it, and the loop ends there.
                        if (bookmarkRow != null && bookmarkRow.mThumbnailPath == null) {  
                        } else if (bookmarkRow != null && bookmarkRow.mThumbnailPath.equals(imgData.getName())) {
                            Data data = new Data();
                            data.mImageData = imgData;
                            mThumbnailBitmapList.add(data);
                            return;
                        } 
                    }
                }
            }});//setManagerListener

        // Used for the 100 ms vibration on a long press of a bookmark icon.
        mVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }//Constructor

    /**
     * Converts a 0.33 world-unit title bar at z 0 into pixels. For example, a world height of 10
     * over 1000 px gives 0.01 units per pixel, so the title bar is 33 px.
     */
    public void updateTitleBarHeight() {
        Number3d worldPlane = getGContext().getRenderer().getWorldPlaneSize(.0f);
        float pixelRatio = worldPlane.y / getGContext().getRenderer().getHeight();
        mTitleBarHeight = (int)(0.33f / pixelRatio);
    }

    /**
     * Panel height below the title bar, converted to world units at mWorldPlane. With a height of
     * 1000 px, a title bar of 33 and a world height of 10, the result is 967 * 10 / 1000 = 9.67.
     */
    private float getBookmarksView3dHeight() {
        float height = ((float)(mGContext.getRenderer().getHeight() - mTitleBarHeight)*mWorldPlane.y / (float)mGContext.getRenderer().getHeight());
        return height;
    }

    /**
     * Creates both scrollers, the scroll container and the gesture detector. initializeVariables
     * and initializeSize use these objects, so they must exist before the first updateScene builds
     * the scene.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        defineAnimationScroller();
        defineDeleteScroller();
        defineScrollContainer();

        mGestureDetector = new GestureDetectorListener(mContext, this.getHandler());
        mGestureDetector.setGestureDetectorEventListener(this);
    }

    /**
     * The delete scroller starts with width 0. initDeleteScrollerVariables sets its real range
     * once the render width is known.
     */
    private void defineDeleteScroller() {
        // X mode
        mDeleteScroller = new CustomScroller(mContext, CustomScroller.Mode.X, new LinearInterpolator());

        mDeleteScroller.setWidth(0);

        // scrollerListener
        mDeleteScroller.setPositionListener(mScrollerOnDeleteListener);
        mDeleteScroller.setHandler(getHandler(), getGContext().getGLSurfaceView());
    }

    /**
     * The animation scroller starts with zero heights and no listener. initStartAnimationVariables
     * gives it a range when the slide-in begins.
     */
    private void defineAnimationScroller() {

        // Y mode
        mAnimationScroller = new CustomScroller(mContext, CustomScroller.Mode.Y, new LinearInterpolator());

        // set content height
        mAnimationScroller.setContentHeight(0);

        // set height
        mAnimationScroller.setHeight(0);

        mAnimationScroller.setPositionListener(null);
        mAnimationScroller.setHandler(getHandler(), getGContext().getGLSurfaceView());        
    }

    /**
     * ScrollContainer whose computeScroll hides rows outside the screen, and with them their
     * listeners and thumbnail loads.
     */
    private void defineScrollContainer() {
        mScrollView = new ScrollContainer(getGContext(), ScrollContainer.Mode.Y) {
            @Override
            public void computeScroll() {
                float scroll = this.getScroll();
                // Visible world band, from minus half to plus half the world height, centred on 0.
                float[] bound = {(mWorldPlane.y / 2f)*-1, mWorldPlane.y / 2f};

                for (int listIdx = 0; listIdx < mBookmarksList.size(); listIdx++) {
                    Bookmarks3dContent obj = (Bookmarks3dContent) mBookmarksList.get(listIdx);
                    if (obj == null || obj.mRowBackground == null) {
                        // none
                    } else {
                        float height = obj.mRowBackground.getHeight();
                        // The row's top and bottom after adding the scroll offset. For a row at y
                        // -6 with height 2, a scroll of 3 and a world height of 10, top is -2 and
                        // bottom is -4, which lies inside -5 to 5, so the row is shown.
                        float top = obj.mRowBackground.position().y + height/2f + scroll;
                        float bottom = obj.mRowBackground.position().y - height/2f + scroll;
                        // inside the visible bounds
                        if (bottom <= bound[1] && top >= bound[0] ) {
                            // Visibility changes only on transitions, so loads and cancels are not
                            // requested again on every scroll step.
                            if (obj.mRowContainer.getVisibility() != View.VISIBLE) {
                                this.setBookmarksVisibilityChanged(obj, View.VISIBLE);
                            }
                        }
                        else {
                            if(obj.mRowContainer.getVisibility() != View.GONE) {
                                this.setBookmarksVisibilityChanged(obj, View.GONE);
                            }
                        }
                    }
                }
            }

            // Attaches the click listener to a visible row's parts and removes it from a hidden
            // row's. It requests the thumbnail when the row shows and cancels the request when it
            // hides.
            private void setBookmarksVisibilityChanged(Bookmarks3dContent obj, int visible) {
                OnClickListener listener = null;
                if (visible == View.VISIBLE) {
                    listener = mClickListener;
                }

                if (obj.mRowContainer != null) {
                    obj.mRowContainer.setVisibility(visible);
                }
                if (obj.mRowBackground != null) {
                    obj.mRowBackground.setOnClickListener(listener);
                }
                if (obj.mBookmarkContent != null) {
                    obj.mBookmarkContent.setOnClickListener(listener);

                    // release or loading texture image for full view
                    int idx = Integer.valueOf(obj.mBookmarkContent.name().substring("bookmarks_content_".length(), (obj.mBookmarkContent.name().length())));
                    ArrayList<ImageData> dataList = new ArrayList<ImageData>();
                    NoteUtil.BookmarkInfo info = mBookmarkInfo.get(idx);
                    if (info.thumbnailPath != null) {
                        // Passing this view as owner makes the loaded bitmap come back through the
                        // callback registered in the constructor.
                        ImageData data = new ImageData(1
                                                    , info.thumbnailPath
                                                    , Bookmarks3dView.this);
                        dataList.add(data);
                        if (visible == View.VISIBLE) {
                            mBitmapManager.loadMain(BitmapManager.LOAD_THUMBFILE, dataList);
                        }
                        else {
                            mBitmapManager.cancelMain(BitmapManager.LOAD_THUMBFILE, dataList);
                        }
                        dataList.clear();
                    }
                }
                if (obj.mRecordTimeContent != null) {
                    obj.mRecordTimeContent.setOnClickListener(listener);
                }
                if (obj.mRecordDateContent != null) {
                    obj.mRecordDateContent.setOnClickListener(listener);
                }
                if (obj.mBookmarkInterval != null) {
                    obj.mBookmarkInterval.setOnClickListener(listener);
                }
                if (obj.mBookmarkIcon != null) {
                    obj.mBookmarkIcon.setOnClickListener(listener);
                }
            }
        };

        mScrollView.name("Bookmarks scroll view");      
        mScrollView.setScrollRange(0);
        // Only the scrolling flag is tracked. It keeps a release that ends a scroll from being
        // taken as a tap.
        mScrollView.setScrollContainerListener(new ScrollContainer.ScrollContainerListener() {
            @Override
            public void onItemVisibilityChanged(List<Object3d> visibilityChanged) {
            }
            @Override
            public void onScrollChanged(float x, float y) {
                mbBookmarksScrolling = true;
            }
            @Override
            public void onScrollFinished() {
                mbBookmarksScrolling = false;
            }
        });

    }

    /**
     * Widens the animation scroller from 0 to the full 2D height so the panel can be dragged from
     * half to full. Because the content height no longer equals the half value, the listener
     * switches to its full-range branch.
     */
    private void initScrollerVariables() {
        mAnimationScroller.setContentHeight(getBookmarksView2dHeight());
        mAnimationScroller.setItemSize(getBookmarksView2dHeight());
        mAnimationScroller.setPositionListener(mScrollerOnAnimationListener);
        mScrollView.invalidate();
    }

    /**
     * Slides a full-height panel down to 0 over 700 ms. When that scroll ends, endScrollFinished
     * sees mOutScroller and hands over to onLeaveHalfBookmarksView.
     */
    private void initOutScrollerVariables() {
        mOutScroller = true;
        mAnimationScroller.setPositionListener(mScrollerOnAnimationListener);
        mAnimationScroller.scrollTo(0, 0, 700);
    }

    /**
     * Setting the content height to the half value puts the listener in half mode. The panel then
     * slides from 0 up to half height over 400 ms.
     */
    private void initStartAnimationVariables() {
        mBookmarksState = BookmarksStateAction.ANIMATION_IN;
        int animationHeight = getAnimationScrollerHalfScrollY();
        mAnimationScroller.setContentHeight(animationHeight);
        mAnimationScroller.setItemSize(animationHeight);
        mAnimationScroller.setPositionListener(mScrollerOnAnimationListener);
        mAnimationScroller.scrollTo(0, animationHeight, 400);
    }

    /**
     * Narrows the scroller back to half mode and scrolls to 0 over 400 ms. halfScrollFinished then
     * tears the scene down, or rebuilds it if a show request was deferred.
     */
    private void initOutAnimationVariables() {
        mOutScroller = true;
        mBookmarksState = BookmarksStateAction.ANIMATION_OUT;
        int animationHeight = getAnimationScrollerHalfScrollY();
        mAnimationScroller.setContentHeight(animationHeight);
        mAnimationScroller.setItemSize(animationHeight);
        mAnimationScroller.setPositionListener(mScrollerOnAnimationListener);
        mAnimationScroller.scrollTo(0, 0, 400);
    }

    /**
     * Attached to visible rows. Taps are acted on in doDispatchTouchEvent, not here.
     */
    private OnClickListener mClickListener = new OnClickListener() {
        @Override public void onClick(Object3d arg0, List<Object3d> arg1, Number3d arg2) {
        }
    };

    public void setBookUuid(String bookUuid)
    {
        mBookUuid = bookUuid;
        Log.i(TAG, "setBookUuid is "+mBookUuid);

    }

    public String getBookUuid()
    {
        return mBookUuid;
    }

    public boolean isVisible() {
        return mVisible == View.VISIBLE ? true : false;
    }
    /**
     * VISIBLE starts a build on the next updateScene, unless a leave animation is still running,
     * in which case the request is remembered. Any other value starts the leave sequence.
     */
    public void setVisible(int id) {
        if (id == View.VISIBLE) {
            if (!mOutScroller) {
                mVisible = id;
                onCreate();
            }
            else
            {
                mbResetVisible = true;
                Log.d(TAG, "remember need reset Visible!");
            }
        }
        else {
            onLeavePressed();
        }
    }

    /**
     * Call this regularly while the view is shown. Each block consumes a flag that an earlier
     * block or another thread set. The first build cascades within one call: progress bar, then
     * rows, then slide-in. A reload cascades the same way, and leaving is handled last.
     */
    public void updateScene() {
        if (mbUpdateScene) {
            if (mbFirstUpdateScene) {
                mbFirstUpdateScene = false;
                showInitProgressBar();
            }

            if (mbInitBookmarks) {
                mbInitBookmarks = false;
                initBookmarksScene();
            }

            if(mbFirstTimeLoad) {
                mbFirstTimeLoad = false;
                dismissProgressBar();
                initFadeInBookmarksContentPositionY();
                initStartAnimationVariables();
            }

            // Turns every thumbnail queued by the bitmap callback since the last call into a
            // texture.
            doImageUpdates();

            if (mbReloadBookmarks) {
                mbReloadBookmarks = false;
                showReloadProgressBar();
            }

            if (mbReloadBookmarkInfo) {
                mbReloadBookmarkInfo = false;
                doReloadBookmarkInfo();
                dismissProgressBar();
            }

            if(mbLeaveBookmarksView) {
                mbLeaveBookmarksView = false;
                doLeavePressed();
            }
        }
    }

    /**
     * Any pending show message is removed before one is sent, so at most one stays queued. The
     * build itself is only flagged here.
     */
    private void showInitProgressBar() {
        if (NoteUtil.getBookmarkCount(mBookUuid) > SHOW_PROGRESS_BAR_MIN_CNT) {
            if (mPortalHandler != null) {
                mPortalHandler.removeMessages(Portal.MSG_SHOW_PROGRESS_BAR);
                mPortalHandler.sendEmptyMessage(Portal.MSG_SHOW_PROGRESS_BAR);
            }
        }
        mbInitBookmarks = true;
    }

    /**
     * Same as the init path, but it flags a reload of the current rows rather than a first build.
     */
    private void showReloadProgressBar() {
        if (NoteUtil.getBookmarkCount(mBookUuid) > SHOW_PROGRESS_BAR_MIN_CNT) {
            if (mPortalHandler != null) {
                mPortalHandler.removeMessages(Portal.MSG_SHOW_PROGRESS_BAR);
                mPortalHandler.sendEmptyMessage(Portal.MSG_SHOW_PROGRESS_BAR);
            }
        }
        mbReloadBookmarkInfo = true;
    }


    private void dismissProgressBar() {
        if (mPortalHandler != null) {
            mPortalHandler.removeMessages(Portal.MSG_DISMISS_PROGRESS_BAR);
            mPortalHandler.sendEmptyMessage(Portal.MSG_DISMISS_PROGRESS_BAR);
        }
    }


    /**
     * Completes a show request that arrived while the panel was leaving. mOutScroller is cleared
     * first so that setVisible does not defer the request again.
     */
    private void resetBookmarkViewVisible() {
        Log.d(TAG, "reset BookmarkView Visible!");
        doDestoryBookmarks3dContent();
        mVisible = View.INVISIBLE;
        mOutScroller = false;
        setVisible(View.VISIBLE);
    }

    /**
     * An index at or beyond the loaded count only logs an error. Otherwise the bookmark's date id
     * and thumbnail path are passed to NoteUtil as a one-entry map.
     */
    private void deleteBookmark() {
        if (mDeleteObjectId >= mBookmarkInfo.size()) { // error case
            Log.e(TAG, "can not delete. bookmark id : " + mDeleteObjectId);
        } else {
            NoteUtil.BookmarkInfo info = mBookmarkInfo.get(mDeleteObjectId);

            HashMap<Long, String> deleteBookmarks = new HashMap<Long, String>();
            deleteBookmarks.put(info.dateLongId, info.thumbnailPath);
            NoteUtil.deleteBookmark(mBookUuid, deleteBookmarks);
        }
    }

    /**
     * Range 0 to 2 * mDeleteScrollerLen, resting in the middle. Zero duration puts the scroller
     * there at once.
     */
    private void initDeleteScrollerVariables() {
        mDeleteScroller.setContentWidth(mDeleteScrollerLen*2);
        mDeleteScroller.setItemSize(mDeleteScrollerLen*2);
        mDeleteScroller.scrollTo(mDeleteScrollerLen, 0, 0);
    }

    /**
     * Offsets the row's content, date, time and icon from their recorded start X by the scroller's
     * distance from rest. The row background and the separator stay in place.
     */
    private void updateBookmarksDeleteContent() {
        if (mDeleteObjet != null) {
            float diff = mDeleteScroller.getScrollX()-mDeleteScrollerLen;
            float moveX;
            if (mbMoveByDelete) {
                // In delete mode one half-range equals one world width. With a length of 432, a
                // scroll X of 0 gives diff -432, which moves the row by -worldX, fully off screen.
                moveX = mWorldPlane.x*diff / (float)mDeleteScrollerLen;
            }
            else {
                // Outside delete mode, pixels are mapped to world units at half scale, the same as
                // updateMoveBookmarkContent. A released short drag therefore continues from where
                // the finger left the row.
                moveX = mWorldPlane.x*diff / (float)mGContext.getRenderer().getWidth() / 2.0f;
            }
            if (mDeleteObjet.mBookmarkContent != null) {
                mDeleteObjet.mBookmarkContent.position().x = mDeleteObjet.mBookmarkContentStartX + moveX;
            }
            if (mDeleteObjet.mRecordDateContent != null) {
                mDeleteObjet.mRecordDateContent.position().x = mDeleteObjet.mRecordDateContentStartX + moveX;
            }
            if (mDeleteObjet.mRecordTimeContent != null) {
                mDeleteObjet.mRecordTimeContent.position().x = mDeleteObjet.mRecordTimeContentStartX + moveX;
            }
            if (mDeleteObjet.mBookmarkIcon != null) {
                mDeleteObjet.mBookmarkIcon.position().x = mDeleteObjet.mBookmarkIconStartX + moveX;
            }
        }
    }

    /**
     * Only records the book and flags a reload. Rows are rebuilt on the next updateScene.
     */
    public void changeBookmarksView(String bookUuid) {
        Log.d(TAG, "change mBookmarks, bookUuid is " + bookUuid);
        setBookUuid(bookUuid);
        mbReloadBookmarks = true;

    }

    /**
     * Places every panel part at its laid-out position lowered by shiftHeight world units. A shift
     * equal to the world height puts everything one screen below, and a shift of 0 shows the
     * layout as built.
     */
    private void updateBookmarksContentPositionY(float shiftHeight) {
        if (mBackgroundPanel != null) {
            mBackgroundPanel.position().y = (0.0f-shiftHeight);
        }
        if(mCloseButton != null) {
            // The close button keeps a fixed offset from the panel's top edge, so it is
            // repositioned after the panel moves.
            mCloseButton.position().y = getCloseButtonPositionY();
        }

        // In landscape the empty-state group gets an extra offset that depends on how far the
        // panel is open.
        float diffValue = adjustNoBookmarksPosition();

        if (mNoBookmarksTitle != null) {
            mNoBookmarksTitle.position().y = getNoBookmarksTitlePositionY() - shiftHeight + diffValue;
        }
        if (mNoBookmarksContent != null) {
            mNoBookmarksContent.position().y = getNoBookmarksContentPositionY() - shiftHeight + diffValue;
        }
        if (mNoBookmarksIcon != null) {
            mNoBookmarksIcon.position().y = getNoBookmarksIconPositionY() - shiftHeight + diffValue;
        }

        // Rows are repositioned from their stored start Y values, so repeated calls never
        // accumulate error.
        for (int listIdx = 0; mBookmarksList != null && listIdx < mBookmarksList.size(); listIdx++) {
            Bookmarks3dContent obj = (Bookmarks3dContent) mBookmarksList.get(listIdx);
            if (obj.mRowBackground != null) {
                obj.mRowBackground.position().y = obj.mBookmarkRowBackgroundStartY - shiftHeight;
            }
            if (obj.mBookmarkContent != null) {
                obj.mBookmarkContent.position().y = obj.mBookmarkContentStartY - shiftHeight;
            }
            if (obj.mRecordTimeContent != null) {
                obj.mRecordTimeContent.position().y = obj.mRecordTimeContentStartY - shiftHeight;
            }
            if (obj.mRecordDateContent != null) {
                obj.mRecordDateContent.position().y = obj.mRecordDateContentStartY - shiftHeight;
            }
            if (obj.mBookmarkInterval != null) {
                obj.mBookmarkInterval.position().y = obj.mBookmarkIntervalStartY - shiftHeight;
            }
            if (obj.mBookmarkIcon != null) {
                obj.mBookmarkIcon.position().y = obj.mBookmarkIconStartY - shiftHeight;
            }
            mScrollView.invalidate();
        }
    }

    /**
     * Landscape only. Returns half the pixel gap between the full and half heights, converted to
     * world units. While the scroller spans the full range, the value fades from full at half
     * height to 0 at full height. For example, with full 967, half 600 and scroll Y 783.5, the gap
     * is 367 and the ratio is 0.5.
     */
    private float adjustNoBookmarksPosition() {
        float diffValue = 0;
        if(mOrientation == Configuration.ORIENTATION_LANDSCAPE && mAnimationScroller != null) {
            int diffHeight = getBookmarksView2dHeight() - getAnimationScrollerHalfScrollY();
            diffValue = (diffHeight*mWorldPlane.y / mGContext.getRenderer().getHeight()) / 2f;

            if (getBookmarksView2dHeight() == mAnimationScroller.getContentHeight()) {
                float ratio = 1-((float)(mAnimationScroller.getScrollY()-getAnimationScrollerHalfScrollY())/diffHeight);
                if (ratio <= 1.0f && ratio >= 0f) {
                    diffValue *= ratio;
                }
            }
        }
        return diffValue;
    }

    /**
     * Shifts everything down by one world height, off screen, ready for the slide-in.
     */
    private void initFadeInBookmarksContentPositionY() {
        updateBookmarksContentPositionY(mWorldPlane.y);
    }

    /**
     * Interpolates linearly from the half-open shift, worldY * (1 - ratio), to the title bar
     * height at full scroll. With a world height of 10 and a ratio of 0.6, the shift is 4 at half
     * and 0.33 at full, and halfway between is about 2.17.
     */
    private void updateBookmarks3dScrollerContent() {
        int helfHeight = getAnimationScrollerHalfScrollY();
        float titlebarHeight = mWorldPlane.y - getBookmarksView3dHeight();
        float shiftHeight = (mWorldPlane.y*(1-mPanelCoordinateRatio) + (titlebarHeight-mWorldPlane.y*(1-mPanelCoordinateRatio)) * (mAnimationScroller.getScrollY() - helfHeight)/(mAnimationScroller.getContentHeight()-helfHeight));
        updateBookmarksContentPositionY(shiftHeight);
    }


    /**
     * Interpolates from a shift of one world height at scroll 0 down to worldY * (1 - ratio) at
     * the scroller's content height. With 10 and 0.6, the shift goes from 10 down to 4 during the
     * half slide.
     */
    private void updateBookmarks3dAnimationScrollContent() {
        float shiftHeight = mWorldPlane.y+(mWorldPlane.y*(1-mPanelCoordinateRatio)-mWorldPlane.y) * mAnimationScroller.getScrollY() / mAnimationScroller.getContentHeight();
        updateBookmarksContentPositionY(shiftHeight);
    }

    /**
     * Rebuilds rows in place. Passing true keeps the panel, scroll view and close button. After
     * the rebuild the rows are moved to match the current phase, and at full height the scroll
     * range is recomputed for the new row count.
     */
    private void doReloadBookmarkInfo() {
        Log.d(TAG, "reload mBookmarksState is "+mBookmarksState);
        destoryBookmarks3dContent(true);

        mInitStateIdx = 0;
        mContentHeight = 0f;

        loadBookmarkThumbnailPath();

        if (mBookmarkInfo == null || mBookmarkInfo.size() == 0) {
            showNoBookmarksInfo();
        } else {
            calculateBookmarks3dHeight();
        }

        updateBookmarksPosition();
        if (mBookmarksState == BookmarksStateAction.SCROLL_VIEW) {
            setScrollViewRange();
        }
    }

    /**
     * Shown instead of rows when the book has no bookmarks: a title, an explanation and an icon.
     */
    private void showNoBookmarksInfo() {
        initNoBookmarksTitle();
        initNoBookmarksContent();
        initNoBookmarksIcon();
    }

    /**
     * Text 0.27 world units high at z 0.002, in front of the panel. It takes the shared touch
     * listener so the view can still be dragged or closed from it.
     */
    private void initNoBookmarksTitle() {
        mNoBookmarksTitle = new TextObject(getGContext(), getNoBookmarksTitleWidth(),0.27f, 0);
        mNoBookmarksTitle.normalsEnabled(false);
        mNoBookmarksTitle.doubleSidedEnabled(true);
        int size = Constants.getTextSize(mGContext, mWorldPlane.y, 0.27f, 0.0675f);
        mNoBookmarksTitle.setTextSize(size);
        mNoBookmarksTitle.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        mNoBookmarksTitle.setTypeface(null, Typeface.BOLD);
        mNoBookmarksTitle.setTextColor(Color.rgb(64, 64, 65));
        mNoBookmarksTitle.name("no_bookmarks_title");
        mNoBookmarksTitle.setText(mContext.getResources().getString(R.string.bookmarks_view_no_bookmarks_title));
        mNoBookmarksTitle.setOnTouchListener(mTouchListener);
        mNoBookmarksTitle.position().x = getNoBookmarksTextPositionX();
        mNoBookmarksTitle.position().y = getNoBookmarksTitlePositionY();
        mNoBookmarksTitle.position().z = 0.002f;
        addChild(mNoBookmarksTitle);
    }

    /**
     * In landscape the text sits a quarter width left of centre and the icon sits to the right. In
     * portrait both are centred.
     */
    private float getNoBookmarksTextPositionX() {
        return mOrientation == Configuration.ORIENTATION_LANDSCAPE ? -mWorldPlane.x/4f : 0;
    }

    /**
     * Landscape puts the title an eighth of the world height above centre. Portrait puts it at
     * half the height divided by 1.346.
     */
    private float getNoBookmarksTitlePositionY() {
        return mOrientation == Configuration.ORIENTATION_LANDSCAPE ? mWorldPlane.y/8.0f : mWorldPlane.y / 2.0f / 1.346f;
    }

    private void initNoBookmarksContent() {
        // A height of -2 is passed to TextObject as given.
        mNoBookmarksContent = new TextObject(getGContext(), getNoBookmarksContentWidth(),-2, 0);
        mNoBookmarksContent.normalsEnabled(false);
        mNoBookmarksContent.doubleSidedEnabled(true);
        int size = Constants.getTextSize(mGContext, mWorldPlane.y, 0.2f, 0.05f);
        mNoBookmarksContent.setTextSize(size);
        mNoBookmarksContent.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        mNoBookmarksContent.setTextColor(Color.argb(204, 64, 64, 65));
        mNoBookmarksContent.name("no_bookmarks_content");
        mNoBookmarksContent.setText(mContext.getResources().getString(R.string.bookmarks_view_no_bookmarks_content));
        mNoBookmarksContent.setOnTouchListener(mTouchListener);
        mNoBookmarksContent.position().x = getNoBookmarksTextPositionX();

        mNoBookmarksContent.position().y = getNoBookmarksContentPositionY();

        mNoBookmarksContent.position().z = 0.002f; 
        addChild(mNoBookmarksContent);
    }

    private float getNoBookmarksContentPositionY() {
        // The explanation sits a fixed 0.36 world units below the title.
        return getNoBookmarksTitlePositionY() - 0.35999998f;
    }

    /**
     * Icon 1.37 world units high, with its width taken from the drawable's aspect. A 200 x 300 px
     * drawable gives a width of 1.37 * 200 / 300, about 0.913.
     */
    private void initNoBookmarksIcon() {
        int resourceId = R.drawable.no_bookmark;
        BitmapFactory.Options opt = getDecodeResourceBounds(resourceId);
        float w = 1.37f * (float)opt.outWidth / (float)opt.outHeight;
        mNoBookmarksIcon = new GestureObject(mGContext, w, 1.37f, 1, 1, new Color4());
        mNoBookmarksIcon.normalsEnabled(false);
        mNoBookmarksIcon.doubleSidedEnabled(true);
        mNoBookmarksIcon.name("no_bookmarks_icon");
        mNoBookmarksIcon.setBackgroundResource(resourceId);
        mNoBookmarksIcon.setOnTouchListener(mTouchListener);
        mNoBookmarksIcon.position().x = getNoBookmarksIconPositionX();
        mNoBookmarksIcon.position().y = getNoBookmarksIconPositionY();
        mNoBookmarksIcon.position().z = 0.002f; 
        addChild(mNoBookmarksIcon);
    }

    private float getNoBookmarksIconPositionX() {
        return mOrientation == Configuration.ORIENTATION_LANDSCAPE ? mWorldPlane.x/6f : 0;
    }

    private float getNoBookmarksIconPositionY() {
        // Landscape centres the icon vertically between the title and the text beside them.
        // Portrait places it 1.0275 below the text.
        return mOrientation == Configuration.ORIENTATION_LANDSCAPE ? (getNoBookmarksTitlePositionY() + getNoBookmarksContentPositionY())/2f : getNoBookmarksContentPositionY() - 1.0275f;
    }

    /**
     * Called when the panel reaches full height. Removing the scroller listener stops further
     * animation-scroller movement from shifting the panel while the rows scroll.
     */
    private void onScrollerFinished() {
        mBookmarksState = BookmarksStateAction.SCROLL_VIEW;
        mAnimationScroller.setPositionListener(null);
        setScrollViewRange();
        if (mBookmarksEventListener != null) {
            mBookmarksEventListener.onBookmarksViewAnimationEnd();
        }
    }

    /**
     * Sets how far rows may scroll up so that the last row's bottom edge clears the screen bottom
     * by 0.2. The value is half the last row's height plus the distance of its Y below centre,
     * minus half the world height. For a last Y of -8, a row height of 2 and a world height of 10,
     * that is 1 + 8 - 5 + 0.2 = 4.2.
     */
    private void setScrollViewRange() {
        float range = 0.0f;
        float lastY = 0.0f;
        if (mBookmarksList.size() > 0) {
            Bookmarks3dContent obj = (Bookmarks3dContent) mBookmarksList.get(mBookmarksList.size()-1);

            if (obj != null) {
                // The last row's Y comes from its thumbnail, or from its time text when it has no
                // thumbnail.
                if (obj.mBookmarkContent != null) {
                    lastY = obj.mBookmarkContent.position().y;
                }
                else if (obj.mRecordTimeContent != null){
                    lastY = obj.mRecordTimeContent.position().y;
                }

                // A last row at or above the centre leaves the local range at 0, and in that case
                // setScrollRange is not called.
                if (lastY < 0.0f) {
                    lastY = Math.abs(lastY);

                    range = (mLastObjectHeight/2.0f) + lastY - mWorldPlane.y/2.0f + 0.2f;
                    if (!(range > 0f)) {
                        range = 0f;
                    }

                    mScrollView.setScrollRange(range);
                    mScrollView.invalidate();
                }
            }
        }
        // An over-scroll of 0.8 is also the exact value dispatchTouchEvent checks to close the
        // view by dragging.
        mScrollView.setOverScrollRange(0.8f);
        mScrollView.setEnabled(true);

        // Pulls the scroll back inside the new range when rows were removed or the range shrank.
        // Otherwise the current scroll is reapplied.
        if (mScrollView.getScroll() > range) {
            mScrollView.scrollTo(0, range, 0);
        } else {
            mScrollView.scrollTo(0, mScrollView.getScroll(), 0);
        }
    }

    private void setScrollBookmarksState() {
        initScrollerVariables();//set PositionListener
    }

    /**
     * Cancels pending thumbnail loads for every bookmark. Without an owner, these ImageData
     * entries only identify the files to cancel.
     */
    private void cancelBookmarksThumbnailBitmap() {
        if (mBookmarkInfo != null && mBookmarkInfo.size() > 0 ) {
            ArrayList<ImageData> cancelQueue = new ArrayList<ImageData>();
            for (int idx = mBookmarkInfo.size()-1; idx >= 0; idx--) {
                NoteUtil.BookmarkInfo info = mBookmarkInfo.get(idx);
                if (info.thumbnailPath != null) {
                    ImageData data = new ImageData(1, info.thumbnailPath);
                    cancelQueue.add(data);
                }
            }

            if (cancelQueue.size() > 0) {
                mBitmapManager.cancelMain(BitmapManager.LOAD_THUMBFILE, cancelQueue);
                cancelQueue.clear();
            }
        }
    }

    /**
     * Creates the panel, the close button and the row container, and adds them to the scene. The z
     * values of 0 for the panel, 0.001 for row backgrounds, 0.002 for content and 0.003 for the
     * close button set their depth order.
     */
    private void createBookmarksPanel() {
        Number3d bgWorldPlane = mGContext.getRenderer().getWorldPlaneSize(-0f);
        mBackgroundPanel = new Rectangle(getGContext(), bgWorldPlane.x, bgWorldPlane.y, 1,1);
        mBackgroundPanel.name("background_panel");      
        mBackgroundPanel.normalsEnabled(false);
        mBackgroundPanel.doubleSidedEnabled(true);
        mBackgroundPanel.position().z = 0.000f;
        mBackgroundPanel.position().y = 0.000f;
        mBackgroundPanel.setOnTouchListener(mTouchListener);

        // The close button is a square of this fixed world size, shown in the panel's top-right
        // corner.
        float closeSize = 0.28067353f;
        mCloseButton = new Rectangle(mGContext, closeSize,closeSize, 1, 1);
        mCloseButton.name("close_btn");
        mCloseButton.normalsEnabled(false);
        mCloseButton.doubleSidedEnabled(true);
        mCloseButton.setBackgroundResource(R.drawable.btn_close);
        mCloseButton.normalsEnabled(false);
        mCloseButton.setOnClickListener(mOnButtonClick);
        mCloseButton.position().x = getCloseButtonPositionX();
        mCloseButton.position().y = getCloseButtonPositionY();
        mCloseButton.position().z = 0.003f;

        mContainer = new Object3dContainer(getGContext());

        mScrollView.addChild(mContainer);

        addChild(mBackgroundPanel);
        addChild(mScrollView);
        addChild(mCloseButton);
    }

    private float getCloseButtonPositionX() {
        // 0.2 world units in from the right edge of NotebookView's full width.
        return NotebookView.getFullWidth()/2f - 0.2f;
    }

    private float getCloseButtonPositionY() {
        // 0.2 world units below the panel's current top edge.
        return mBackgroundPanel.position().y + mWorldPlane.y/2f - 0.2f;
    }

    /**
     * Builds the scene and flags the slide-in, which updateScene starts in the same call.
     */
    private void initBookmarksScene() {
        initializeVariables();

        mbFirstTimeLoad = true;
    }

    private void initCreateVariables() {
        mbFirstUpdateScene = true;
    }

    /**
     * Order matters here. The panel ratio must exist before sizes and half heights are computed.
     * initializeSize sets mWorldPlane and the delete scroller, which the layout needs. Row
     * scrolling stays off until the panel reaches full height.
     */
    private void initializeVariables() {
        mBookmarksState = BookmarksStateAction.UNKNOW;

        updatePanelCoordinateRatio();
        mOutScroller = false;
        mbCloseOverScrollRange = false;
        mbBookmarksScrolling = false;

        initializeSize();

        mScrollView.setScrollRange(0f);
        mScrollView.setOverScrollRange(0f);
        mScrollView.setEnabled(false);

        mBookmarksList = new ArrayList<Object>();

        initializeBookmarksState();
    }

    /**
     * The panel's half height reaches 0.2 world units above the bookmark icon position that
     * NotebookView reports, measured from the world's bottom edge. For an icon Y of 1 and a world
     * height of 10, the result is (1 + 5 + 0.2) / 10 = 0.62.
     */
    private void updatePanelCoordinateRatio() {
        Number3d worldPlane = mGContext.getRenderer().getWorldPlaneSize(-0f);

        float bgHalfHeight = NotebookView.getFullBookmarkIconPostion() + worldPlane.y/2f + 0.2f;
        mPanelCoordinateRatio = bgHalfHeight / worldPlane.y;

        // A ratio above 1 is only logged, and the value is kept.
        if (mPanelCoordinateRatio > 1.0f) {
            Log.d(TAG, "get icon postion : " 
                    + NotebookView.getFullBookmarkIconPostion()
                    +", ratio : "+mPanelCoordinateRatio);
        }
    }

    /**
     * Bookmark info must be loaded before rows are created, because each row reads its entry by
     * index.
     */
    private void initializeBookmarksState() {
        mBookmarksState = BookmarksStateAction.INITIALIZE;

        loadBookmarkThumbnailPath();

        createBookmarksPanel();

        if (mBookmarkInfo == null || mBookmarkInfo.size() == 0) {
            showNoBookmarksInfo();
        } else {
            calculateBookmarks3dHeight();
        }
    }

    /**
     * Empties the whole queue on each call. Entries are processed oldest first.
     */
    private void doImageUpdates() {
        if (mThumbnailBitmapList != null && mThumbnailBitmapList.size() != 0) {
            do {
                Data data = new Data();
                data = mThumbnailBitmapList.get(0);

                pasteImageToBookmarks3dContent(data);

                mThumbnailBitmapList.remove(0);
            } while (mThumbnailBitmapList.size() > 0);
        }
    }//updateImages


    /**
     * Looks for the first row whose thumbnail path matches the image name. A recycled bitmap is
     * requested again, and a usable one replaces the row's texture and goes into the manager's
     * memory cache. Returns true when a row matched, even if the bitmap was null.
     */
    private boolean pasteImageToBookmarks3dContent(Data data) {
        if (data != null && data.mImageData != null && data.mImageData.getName() != null) {
            for (int listIdx = 0; listIdx < mBookmarksList.size(); listIdx++) {
                Bookmarks3dContent bookmarkRow = (Bookmarks3dContent) mBookmarksList.get(listIdx);
                if (bookmarkRow.mThumbnailPath == null) {
                    // none
                } else if (bookmarkRow != null && bookmarkRow.mThumbnailPath.equals(data.mImageData.getName())) {
                    if (data.mImageData.getBitmap() != null) {
                        if (data.mImageData.getBitmap().isRecycled()) { // reload bitmap
                            Log.e(TAG, "Bitmap is recycled. object path is " + data.mImageData.getName());
                            ArrayList<ImageData> loadingQueue = new ArrayList<ImageData>();
                            ImageData imgData = new ImageData(1, data.mImageData.getName(), this);
                            loadingQueue.add(imgData);
                            mBitmapManager.loadMain(BitmapManager.LOAD_THUMBFILE, loadingQueue);
                        } else {
                            bookmarkRow.updateBookmarkContentBitmap(bookmarkRow.mBookmarkContent, data.mImageData.getBitmap(), bookmarkRow.mIdx);
                            mBitmapManager.addBitmapToMemoryCache(data.mImageData);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads only image bounds to size each row, so no pixels are decoded here. Rows without a
     * thumbnail path get 0 x 0. A file whose bounds are both unreadable falls back to the render
     * width and the record-tag drawable's height plus 40.
     */
    private void calculateBookmarks3dHeight() {
        int idx = 0;
        for (idx = 0; mBookmarkInfo != null && idx < mBookmarkInfo.size(); idx++) { 
            NoteUtil.BookmarkInfo info = mBookmarkInfo.get(idx);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            int width = 0;
            int height = 0;
            if (info.thumbnailPath != null) {
                BitmapFactory.decodeFile(info.thumbnailPath, opt);
                if (opt.outWidth == -1) {       
                    Log.e(TAG, "decodeFile error");
                }
                width = opt.outWidth;
                height = opt.outHeight;

                if (width <= 0 && height <= 0) {
                    Log.e(TAG, "bookmarks["+idx+"] use default width/height.");
                    opt = getDecodeResourceBounds(R.drawable.btn_record_tag_n_2);
                    width = mGContext.getRenderer().getWidth();
                    height = opt.outHeight + 40;
                }
            }
            // Rows are created strictly in index order. Layout depends on this, because each row
            // continues from where the previous one left the Y cursor.
            createBookmarks3dContent(idx, width, height, info.thumbnailPath);
        }
    }

    private void loadBookmarkThumbnailPath() {
        // The old list is cleared before its reference is replaced by NoteUtil's result.
        mBookmarkInfo.clear();
        mBookmarkInfo =  NoteUtil.getBookmarkObjectInfo(mBookUuid);
        Log.d(TAG, "BookmarkObject Info size is :" + mBookmarkInfo.size());
    }


    /**
     * onDestroy, release some resources and initialize.
     */
    public void onDestroy() {
        mbCloseOverScrollRange = false;

        mGContext = null;
        mContext = null;
        mBitmapManager = null;
        mVibrator = null;
        mDeleteObjet = null;

        mScrollView = null;
        Log.d(TAG, "onDestroy, end");
    }

    /**
     * Only flags work. The scene is built on the following updateScene calls.
     */
    private void onCreate() {
        mbUpdateScene = true;
        initCreateVariables();
    }

    private void onLeavePressed() {
        initLeaveVariables();
    }


    private void initLeaveVariables() {
        mbLeaveBookmarksView = true;
    }


    /**
     * Cancels a pending delete dialog and closes an open one, and stops thumbnail loads. It then
     * scrolls the rows back to the top over 1819 ms. Panels resting at or dragged from half height
     * leave by the half animation; all other phases leave from full height.
     */
    private void doLeavePressed() {
        Log.d(TAG, "doLeavePressed, mBookmarksState is :"+mBookmarksState);

        mGContext.getGLSurfaceView().getHandler().removeCallbacks(mDeleteSelectedBookmarkRunnable);
        if (mDeleteBookmarksDialog != null) {                
            mDeleteBookmarksDialog.dismiss();
        }

        cancelBookmarksThumbnailBitmap();

        mScrollView.scrollTo(0, 0, 1819);
        if (mBookmarksState == BookmarksStateAction.ANIMATION_IN_END || mBookmarksState == BookmarksStateAction.SCROLLER) {
            onLeaveHalfBookmarksView();
        }
        else {
            onLeaveFullBookmarksView();
        }
    }

    /**
     * Disables row scrolling, then runs the half-height slide out.
     */
    private void onLeaveHalfBookmarksView() {
        mScrollView.setEnabled(false);
        initOutAnimationVariables();
    }

    /**
     * Scroll ranges are cleared unless the over-scroll close already set them. The panel then
     * slides down from full height.
     */
    private void onLeaveFullBookmarksView() {
        if (!mbCloseOverScrollRange) {
            mScrollView.setScrollRange(0f);
            mScrollView.setOverScrollRange(0f);
        }
        mScrollView.setEnabled(false);
        initOutScrollerVariables();
    }

    /**
     * Full teardown. It also clears mbUpdateScene, so updateScene does nothing until the next
     * show. Any children left afterwards are logged as an error.
     */
    private void doDestoryBookmarks3dContent() {
        destoryBookmarks3dContent(false);
        mVisible = View.INVISIBLE;
        mOutScroller = false;
        if (numChildren() > 0) {
            Log.e(TAG, "fails to release memory , numChildren is :"+numChildren());
        }
    }

    /**
     * Passes the same raw event to the row scroller, the panel scroller and the delete scroller.
     */
    public void processScroll(MotionEvent event) {
        mScrollView.onTouchEvent(null, event, null);
        mAnimationScroller.processScroll(event);
        mDeleteScroller.processScroll(event);
    }

    /**
     * Creates the row objects and adds them to the scene at once. The texture is applied later,
     * when the bitmap arrives.
     */
    private void createBookmarks3dContent(int idx, int width, int height, String path) {
        Bookmarks3dContent obj = new Bookmarks3dContent();
        obj.mIdx = idx;
        obj.initBookmarks3dContent(width, height, path);
        mBookmarksList.add(obj);
    }

    /**
     * Opens the tapped bookmark's page. The book, page, recording path and recording time are
     * passed as extras. mContext is cast to Activity, so this view must be created from an
     * Activity context.
     */
    private void startFullPageActivity() {
        NoteUtil.BookmarkInfo info = mBookmarkInfo.get(mClickBookmarkIdx);
        Log.d(TAG, "start Full Page ,Uuid:" + info.pageUuid + " , record Name:" + info.recordName+" , record Time:" + info.recordTime);
        Intent intent = new Intent("com.galdador.android.intent.action.NOTE_EDIT");
        intent.setClassName("com.galdador.android.acernote", "com.galdador.android.acernote.ui.FullPageActivity");
        intent.putExtra("book_uuid", mBookUuid);
        intent.putExtra("page_uuid", info.pageUuid);
        intent.putExtra("record_path", info.recordName);
        intent.putExtra("record_bookmark_time", info.recordTime);
        ((Activity) mContext).startActivity(intent);
    }

    /**
     * Clears the tap index so long presses work again after returning from the page. A reported
     * page change schedules a reload after 300 ms, and page_index is only logged.
     */
    public void onReceive(Context context, Intent intent){
        mClickBookmarkIdx = -1;
        Bundle bundle = intent.getExtras();
        boolean mbPageChanged = bundle.getBoolean("page_changed", false);
        int mbPageChangedIdx = bundle.getInt("page_index", 0);
        Log.d(TAG, "mbPageChanged is " + mbPageChanged + " , mbPageChangedIdx is " +mbPageChangedIdx);
        if(mbPageChanged) {
            setPageChangedTimer(300L);
        }
    } 

    /**
     * A new Timer is created for each call, and its task only sets the reload flag.
     */
    private void setPageChangedTimer(long delay) {
        Timer timer = new Timer();
        timer.schedule(new reloadBookmarkInfo(), delay);
    }
    /**
     * actual touch effect.  
     */
    @Override
    public boolean dispatchTouchEvent(Ray ray, MotionEvent event, ArrayList<Object3d> pickedObjects) {
        // A move while the rows are pulled down to exactly -0.8, the over-scroll limit set in
        // setScrollViewRange, closes the view. The flag makes this happen only once per show.
        if (event.getAction() == MotionEvent.ACTION_MOVE && mScrollView != null
                && mScrollView.getScroll() == -0.8f && !mbCloseOverScrollRange) {
            mbCloseOverScrollRange = true;
            setVisible(View.INVISIBLE);
            mBookmarksEventListener.onCloseBookmarksView();
        }
        return super.dispatchTouchEvent(ray, event, pickedObjects);
    }

    /**
     * Used by the panel and the empty-state objects. Events go to the row scroller and to
     * doDispatchTouchEvent with no name, so they can never hit a row.
     */
    private OnTouchListener mTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(Object3d object3d, MotionEvent event, List<Object3d> pickedObjects, Number3d touchPoint) {
            if (mScrollView != null) {
                mScrollView.onTouchEvent(null, event, null);
            }
            doDispatchTouchEvent(event, null, null);
            return true;
        }
    };//OnTouchListener

    /**
     * Central touch logic, fed by GestureObject rows with their names and by the shared listener
     * without one. It decides between a tap that opens a page, a horizontal drag that swipes a
     * row, a long press handled through the delete scroller, and dragging of the panel. Only the
     * first pointer's coordinates are used.
     */
    public boolean doDispatchTouchEvent(MotionEvent event, String name, ArrayList<Object3d> pickedObjects) {
        float touchPoint1x = event.getX(0);             
        float touchPoint1y = event.getY(0);

        // While a swiped row is away from its rest position, every touch is ignored until the
        // delete scroller settles.
        if (mDeleteScroller != null && mDeleteScroller.getScrollX() != mDeleteScrollerLen) {
            return false;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) { 
        case MotionEvent.ACTION_DOWN:

            mbLongPress = false;
            mOnTouchMode = DRAG;
            Log.d(TAG, "onTouch ,mBookmarksState is " + mBookmarksState);
            // The first touch on a half-height panel widens the animation scroller so the drag can
            // carry the panel to full height.
            if (mBookmarksState == BookmarksStateAction.ANIMATION_IN_END) {
                mBookmarksState = BookmarksStateAction.SCROLLER;
                setScrollBookmarksState();
            }

            mClickBookmarkIdx = -1;

            // Remembers the touched row for a possible swipe or long press. With no name it
            // becomes null.
            mDeleteObjet = findDeleteBookmarks3dContent(name);
            if (pickedObjects != null) {
                for (Object3d clickObj : pickedObjects) {
                    if (clickObj.name() != null) {
                        String clickName = clickObj.name();
                        // Icons are recognised by their name prefix, which initBookmarkIcon
                        // assigns.
                        if (clickName.contains("bookmarks_icon_")) {
                            Log.d(TAG, "Long press icon Name is :" + clickName);
                            mbLongPressIcon = true;
                            break;
                        }
                    }
                }
            }

            Log.d(TAG, "mDeleteObjet is "+mDeleteObjet);

            mTouchXDown = touchPoint1x;
            mTouchYDown = touchPoint1y;

            mStartClickTime = System.currentTimeMillis();
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:

            mOnTouchMode = NONE;

            mTouchXUp = touchPoint1x;
            mTouchYUp = touchPoint1y;

            long endClickTime = System.currentTimeMillis();
            long clickDuration = endClickTime - mStartClickTime;

            // Ending a long press re-enables row scrolling at full height. A long press on an icon
            // stops here, because the dialog takes over the delete.
            if (mbLongPress) {
                mbLongPress = false;
                if (mBookmarksState == BookmarksStateAction.SCROLL_VIEW
                        && mScrollView != null) {
                    mScrollView.setEnabled(true);
                }
                if (mbLongPressIcon) {
                    mbLongPressIcon = false;
                    break;
                }
            }

            cancelKeepFlingMotion();

            if (mbBookmarksScrolling) {
                Log.d(TAG, "Scrolling...");
                break;
            }

            // A tap means less than 15 px of movement and less than 1000 ms. For example, moving 3
            // px right and 4 px down is 5 px. The row is found by comparing the touched object's
            // name with each row background's name.
            if (getTouchDistance(mTouchXDown, mTouchYDown, mTouchXUp, mTouchYUp) < 15
                    && clickDuration < 1000) {
                for (int clickIdx = 0; clickIdx < mBookmarksList.size(); clickIdx++) {
                    Bookmarks3dContent bookmarkRow = (Bookmarks3dContent) mBookmarksList.get(clickIdx);
                    String rowName = null;
                    if (bookmarkRow.mRowBackground != null) {
                        rowName = bookmarkRow.mRowBackground.name();
                    }

                    if (rowName != null && rowName.equals(name)) {
                        mClickBookmarkIdx = bookmarkRow.mIdx;
                        Log.d(TAG, "click Idx is "+mClickBookmarkIdx);
                        try {
                            startFullPageActivity();

                        } catch (Exception e) {
                            Log.e(TAG, "startNoteListActivity Exception :" + e.toString());
                        }
                        // At half height the release also goes to the animation scroller so it can
                        // settle before the method returns.
                        if (mBookmarksState == BookmarksStateAction.SCROLLER) {
                            mAnimationScroller.processScroll(event);
                        }
                        return true;
                    }
                }
            }

            break;
        case MotionEvent.ACTION_MOVE:
            // Row swipes start only while the panel rests exactly at full or half height.
            if (mAnimationScroller.getScrollY() == getBookmarksView2dHeight() 
                    || (mAnimationScroller.getScrollY() == getAnimationScrollerHalfScrollY())) {
                if (!mbLongPress && (getTouchDistance(mTouchXDown, mTouchYDown, touchPoint1x, touchPoint1y) > 15)) {
                    mbLongPressIcon = false;
                    // The angle is measured from the positive X axis in degrees, then made
                    // positive. A drag of +30, +10 px gives about 18 degrees, and -30, +10 gives
                    // about 162; both count as horizontal.
                    double angle = Math.abs(Math.atan2(touchPoint1y - mTouchYDown, touchPoint1x - mTouchXDown) / Math.PI * 180);
                    if (!mbKeepFlingMotion && (angle < RIGHT_DELETE_ANGEL_VALUE || angle > LEFT_DELETE_ANGEL_VALUE)) {
                        mbKeepFlingMotion = true;
                        Log.d(TAG, "angle is " + angle);
                        if (mScrollView != null) {
                            mScrollView.setEnabled(false);
                            updateMoveBookmarkContent(touchPoint1x);
                        }
                    } else {
                        if (mbKeepFlingMotion) {
                            updateMoveBookmarkContent(touchPoint1x);
                        }
                    }
                }
            }
            break;
        case MotionEvent.ACTION_POINTER_DOWN:

            mbLongPress = false; 
            mOnTouchMode = ZOOM;

            break;

        case MotionEvent.ACTION_CANCEL: // same as up
            cancelKeepFlingMotion();
            break;
        }//switch

        // During a long press the delete scroller takes the events. Otherwise they go to the
        // gesture detector, which reports long presses and flings. The animation scroller also
        // receives them at half height or while the panel is being dragged, unless a row is being
        // swiped.
        if (mbLongPress) { //long press
            mDeleteScroller.processScroll(event);
        }
        else {
            if (mbFling) {
                return true;
            }

            mGestureDetector.onTouch(null, event);

            if ((mBookmarksState == BookmarksStateAction.ANIMATION_IN_END || mBookmarksState == BookmarksStateAction.SCROLLER) && !mbKeepFlingMotion) {// scroll;
                mAnimationScroller.processScroll(event);
            }
        }//swipe

        return false;
    }

    /**
     * Ends a row swipe on release or cancel. Unless the touch began on an icon, the row is either
     * carried off to delete or sent back. Row scrolling is re-enabled at full height.
     */
    private void cancelKeepFlingMotion() {
        if(mbKeepFlingMotion) {
            mbKeepFlingMotion = false;
            if (!mbLongPressIcon && mDeleteObjet != null) {
                updateUpBookmarkContent();
            }
            if (mBookmarksState == BookmarksStateAction.SCROLL_VIEW
                    && mScrollView != null) {
                mScrollView.setEnabled(true);
            }
        }
    }

    //two point, get Distance between two points  
    private float getTouchDistance(float x1, float y1, float x2, float y2)   {       
        float dx = x1 - x2;       
        float dy = y1 - y2;       
        float distanceInPx = (float) Math.sqrt(dx * dx + dy * dy);       
        return distanceInPx;   
    }

    /**
     * Posted on the GL surface view's handler so that the dialog is built on that handler's
     * thread.
     */
    private Runnable mDeleteSelectedBookmarkRunnable = new Runnable() {
        @Override
        public void run() {
            showDeleteSelectedBookmarkDialog();
        }   
    };

    /**
     * The dialog is created once and reused. Its buttons are rebound each time it is shown. OK
     * scrolls the delete scroller to its right end over 500 ms, and that scroller's finish
     * callback performs the delete.
     */
    private void showDeleteSelectedBookmarkDialog() {
        if (mDeleteBookmarksDialog == null) {
            mDeleteBookmarksDialog = new AcerStyleDialog(mContext, R.string.delete, R.layout.acer_style_dialog_body);
        }
        if (!mDeleteBookmarksDialog.isShowing()) { 
            mDeleteBookmarksDialog.show();
            mDeleteBookmarksDialog.setText(R.string.delete_bookmark_message);
        }
        Button cancelBtn = (Button)mDeleteBookmarksDialog.findViewById(R.id.dialog_body_button_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                if(mDeleteBookmarksDialog != null) {
                    mDeleteBookmarksDialog.dismiss();
                }
            }
        });

        Button okBtn = (Button)mDeleteBookmarksDialog.findViewById(R.id.dialog_body_button_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                if (mDeleteObjet != null) {
                    mbMoveByDelete = true;
                    mDeleteScroller.scrollTo(mDeleteScrollerLen*2, 0, 500);
                }
                if(mDeleteBookmarksDialog != null) {
                    mDeleteBookmarksDialog.dismiss();
                }
            }
        });
    }

    /**
     * A release farther than mDeleteScrollerLen px from the down point completes the swipe. The
     * row's current X becomes its new start, and the scroller animates to 0 for a leftward drag or
     * to the far end for a rightward one.
     */
    private void updateUpBookmarkContent() {
        if (Math.abs(mTouchXDown-mTouchXUp) > mDeleteScrollerLen) {
            mbMoveByDelete = true;
            //### record point of Bookmark Content 
            if (mDeleteObjet.mBookmarkContent != null) {
                mDeleteObjet.mBookmarkContentStartX = mDeleteObjet.mBookmarkContent.position().x;
            }
            if (mDeleteObjet.mRecordDateContent != null) {
                mDeleteObjet.mRecordDateContentStartX = mDeleteObjet.mRecordDateContent.position().x;
            }
            if (mDeleteObjet.mRecordTimeContent != null) {
                mDeleteObjet.mRecordTimeContentStartX = mDeleteObjet.mRecordTimeContent.position().x;
            }
            if (mDeleteObjet.mBookmarkIcon != null) {
                mDeleteObjet.mBookmarkIconStartX = mDeleteObjet.mBookmarkIcon.position().x;
            } 

            if(mTouchXDown-mTouchXUp > 0) {
                Log.d(TAG, "DeleteScroller , scrollTo: left");            
                mDeleteScroller.scrollTo(0, 0, 500);
            }
            else {
                Log.d(TAG, "DeleteScroller , scrollTo: Right:" +mDeleteScrollerLen*2);
                mDeleteScroller.scrollTo(mDeleteScrollerLen*2, 0, 500);
            }
        }
        else {
            // A shorter drag jumps the scroller to rest plus the drag distance and then animates
            // back to rest over 250 ms, so the row glides home. With a length of 432 and a 100 px
            // drag to the right, the scroller goes from 532 back to 432.
            mbMoveByDelete = false;
            float diff = mTouchXUp-mTouchXDown;
            int scrollEnd = (int) Math.ceil(mDeleteScrollerLen+diff);
            Log.d(TAG, "move back , scrollEnd: "+scrollEnd);
            mDeleteScroller.scrollTo(scrollEnd, 0, 0);
            mDeleteScroller.scrollTo(mDeleteScrollerLen, 0, 250);
        }
    }

    /**
     * Moves the row's parts by the finger's horizontal distance, converted from pixels to world
     * units at half scale. With a render width of 960 and a world width of 6, a 160 px drag moves
     * the row 0.5.
     */
    private void updateMoveBookmarkContent(float moveX) {
        if(mDeleteObjet != null) {
            float diff = moveX - mTouchXDown;
            float shiftX = mWorldPlane.x*diff / (float)mGContext.getRenderer().getWidth() / 2.0f;
            if (mDeleteObjet.mBookmarkContent != null) {
                mDeleteObjet.mBookmarkContent.position().x = mDeleteObjet.mBookmarkContentStartX + shiftX;
            }
            if (mDeleteObjet.mRecordDateContent != null) {
                mDeleteObjet.mRecordDateContent.position().x = mDeleteObjet.mRecordDateContentStartX + shiftX;
            }
            if (mDeleteObjet.mRecordTimeContent != null) {
                mDeleteObjet.mRecordTimeContent.position().x = mDeleteObjet.mRecordTimeContentStartX + shiftX;
            }
            if (mDeleteObjet.mBookmarkIcon != null) {
                mDeleteObjet.mBookmarkIcon.position().x = mDeleteObjet.mBookmarkIconStartX + shiftX;
            }
        }
    }

    /**
     * Matches the touched name against each row background's name, of the form bookmarks_row_ plus
     * the index. Returns null when no row matches or when the name is null.
     */
    private Bookmarks3dContent findDeleteBookmarks3dContent(String name) {
        for (int listIdx = 0; listIdx < mBookmarksList.size(); listIdx++) {
            Bookmarks3dContent obj = (Bookmarks3dContent) mBookmarksList.get(listIdx);
            String objName = null;
            if (obj.mRowBackground != null) {
                objName = obj.mRowBackground.name();
            }
            if (objName != null && objName.equals(name)) {
                Log.d(TAG, "findDeleteBookmarks3dContent mIdx is "+obj.mIdx+" , name is "+name);
                return obj;
            }
        }
        return null;
    }

    /**
     * Acts only at half height, while dragging, or at full height, on a touched row that was not
     * just tapped. It freezes row scrolling and routes later events to the delete scroller. On an
     * icon it vibrates for 100 ms and posts the dialog, replacing any earlier pending post.
     */
    @Override
    public void onLongPress() {
        if (mBookmarksState == BookmarksStateAction.ANIMATION_IN_END || mBookmarksState == BookmarksStateAction.SCROLLER
                ||mBookmarksState == BookmarksStateAction.SCROLL_VIEW) {
            if (mDeleteObjet!=null
                    && mClickBookmarkIdx<0){         
                if (mScrollView != null) {
                    mScrollView.setEnabled(false);
                }
                mbLongPress = true;
                if(mbLongPressIcon) {
                    mVibrator.vibrate(100);
                    mGContext.getGLSurfaceView().getHandler().removeCallbacks(mDeleteSelectedBookmarkRunnable);
                    mGContext.getGLSurfaceView().getHandler().post(mDeleteSelectedBookmarkRunnable);
                }
            }
        }

    }

    /**
     * Direction 0 flings left toward 0 and direction 1 flings right toward the far end. Each
     * applies only if the row has not already moved past rest the other way. The move uses delete
     * mode, so reaching either end deletes the row.
     */
    @Override
    public void onFling(int direct, int duration) {
        if (mDeleteObjet!=null && direct == 0){
            if(mDeleteScroller.getScrollX() <= mDeleteScrollerLen){
                mbFling = true;
                mbMoveByDelete = true;
                Log.d(TAG, "onFling , LEFT ");
                mDeleteScroller.scrollTo(0, 0, duration);
                mbFling = false;
            }
        }
        else if(mDeleteObjet!=null && direct == 1){
            if(mDeleteScroller.getScrollX() >= mDeleteScrollerLen){
                mbFling = true;
                mbMoveByDelete = true;
                Log.d(TAG, "onFling , RIGHT ");
                mDeleteScroller.scrollTo(mDeleteScrollerLen*2, 0, duration);
                mbFling = false;
            }
        }
    }

    /**
     * Decodes bounds only, so no bitmap is allocated. A failed decode leaves -1 in the sizes and
     * is only logged.
     */
    private BitmapFactory.Options getDecodeResourceBounds(int id) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(mContext.getResources(), id, opt);
        if (opt.outWidth == -1 || opt.outHeight == -1) {       
            Log.e(TAG, "decode resource error");
        }

        return opt;
    }

    /**
     * Formatting in UTC turns the millisecond value into a plain elapsed time. For example,
     * 3723000 ms becomes 01:02:03, and values of a day or more wrap around.
     */
    private String convertLongTimeValueToString(long ms) {
        SimpleDateFormat outFormat;
        outFormat = new SimpleDateFormat("HH:mm:ss");

        outFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = new Date(ms);
        return outFormat.format(d);
    }

    /**
     * Medium-length date in US English, whatever the device locale, in the default time zone.
     */
    private String convertLongDateValueToString(long dateLongId) {
        Date date = new Date(dateLongId);
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
        return df.format(date);
    }

    /**
     * onAnimationScrollerChanged is called with the animation scroller's current Y in pixels.
     */
    public interface BookmarksViewEventListener {        
        void onCloseBookmarksView();
        void onAnimationScrollerChanged(int idx);
        void onBookmarksViewAnimationEnd();
    }

    public void setBookmarksViewEventListener(BookmarksViewEventListener l) {
        mBookmarksEventListener = l;
    }

    /**
     * Closing from the button runs the same leave sequence as setVisible, then notifies the
     * listener.
     */
    OnClickListener mOnButtonClick = new OnClickListener() {
        @Override
        public void onClick(Object3d view, List<Object3d> arg1, Number3d arg2) {
            Log.d(TAG, "mOnButtonClick , obj name is "+view.name());
            setVisible(View.INVISIBLE);
            mBookmarksEventListener.onCloseBookmarksView();
        }
    };//OnButtonClick

    public int getAnimationScrollY() {
        return mAnimationScroller != null ? mAnimationScroller.getScrollY() : 0;
    }

    /**
     * Half-open position in pixels. For a height of 1000 and a ratio of 0.62, it is 620.
     */
    public int getAnimationScrollerHalfScrollY() {
        return (Math.round(mGContext.getRenderer().getHeight() * mPanelCoordinateRatio));
    }

    public int getAnimationScrollerEndScrollY() {
        return getBookmarksView2dHeight();
    }

    /**
     * Render height minus the title bar, in pixels. This is the fully open scroller position.
     */
    private int getBookmarksView2dHeight() {
        return mGContext.getRenderer().getHeight() - mTitleBarHeight;
    }

    /**
     * The background resource is cleared before the object is removed. The field is nulled even
     * when it was already null.
     */
    private void destoryNoBookmarkIcon() {
        if (mNoBookmarksIcon != null) {
            mNoBookmarksIcon.setBackgroundResource(0);
            removeChild(mNoBookmarksIcon);
        }
        mNoBookmarksIcon = null;
    }

    /**
     * With reLoad true, only rows and the empty-state objects are removed, and the panel stays
     * active for the rebuild. With false, the scene is also disabled and the panel, scroll view,
     * row container and close button are detached.
     */
    private void destoryBookmarks3dContent(boolean reLoad) {
        if (reLoad) {
            for (int idx = 0; idx < mBookmarksList.size(); idx++) {
                Bookmarks3dContent obj = (Bookmarks3dContent) mBookmarksList.get(idx);
                obj.destoryBookmarks3dContent();
            }

            mBookmarksList.clear();

            if (mNoBookmarksTitle != null) {
                mNoBookmarksTitle.destroyLastTextRes();
                removeChild(mNoBookmarksTitle);
            }
            mNoBookmarksTitle = null;

            if (mNoBookmarksContent != null) {
                mNoBookmarksContent.destroyLastTextRes();
                removeChild(mNoBookmarksContent);
            }
            mNoBookmarksContent = null;

            destoryNoBookmarkIcon();
        }
        else {
            mbUpdateScene = false;

            for (int idx = 0; idx < mBookmarksList.size(); idx++) {
                Bookmarks3dContent obj = (Bookmarks3dContent) mBookmarksList.get(idx);
                obj.destoryBookmarks3dContent();
            }

            mBookmarksList.clear();

            if(mNoBookmarksTitle != null) {
                mNoBookmarksTitle.destroyLastTextRes();
                removeChild(mNoBookmarksTitle);
            }
            mNoBookmarksTitle = null;

            if (mNoBookmarksContent != null) {
                mNoBookmarksContent.destroyLastTextRes();
                removeChild(mNoBookmarksContent);
            }
            mNoBookmarksContent = null;

            destoryNoBookmarkIcon();

            if(mCloseButton != null) {
                mCloseButton.setBackgroundResource(0);
            }

            mScrollView.removeChild(mContainer);
            removeChild(mBackgroundPanel);
            removeChild(mScrollView);
            removeChild(mCloseButton);
        }
    }

    /**
     * Asks the manager to drop its copy of this one thumbnail.
     */
    private void removeBitmap(String path) {
        ArrayList<ImageData> removeQueue = new ArrayList<ImageData>();
        ImageData data = new ImageData(1, path);
        removeQueue.add(data);
        mBitmapManager.removeBitmap(BitmapManager.LOAD_THUMBFILE, removeQueue);
        removeQueue.clear();
    }

    /**
     * Evicts every current thumbnail from the manager before the reload, so rebuilt rows request
     * the files again.
     */
    public void reloadBookmarksView(String triggerPath) {
        int i = 0;
        for (i = 0; mBookmarkInfo != null && i < mBookmarkInfo.size(); i++) {
            NoteUtil.BookmarkInfo info = mBookmarkInfo.get(i);
            if (info.thumbnailPath != null) {
                removeBitmap(info.thumbnailPath);
            }
        }

        changeBookmarksView(mBookUuid);
    }

    /**
     * Recomputes sizes that depend on the render surface. With a width of 960, the delete
     * half-range becomes 960 / 2 * 0.9 = 432 px, and the delete scroller snaps back to rest.
     */
    private void initializeSize() {
        updateTitleBarHeight();
        mWorldPlane = mGContext.getRenderer().getWorldPlaneSize(-0.02f);
        mVirtualBookmarksWidth = getGContext().getRenderer().getWidth()*0.6f;
        Log.d(TAG, "bookmarks view: width is "+mVirtualBookmarksWidth);
        mInitStateIdx = 0;
        mContentHeight = 0f;

        mDeleteScrollerLen = (int) (mGContext.getRenderer().getWidth()/2f * 0.9f);
        initDeleteScrollerVariables();
    }

    /**
     * Rescales the existing panel to the new world size instead of recreating it. The scale is the
     * new size divided by the geometry's size. The close button is then moved to the new corner.
     */
    private void scaleBackgroundPanel() {
        Number3d bgWorldPlane = mGContext.getRenderer().getWorldPlaneSize(-0f);
        if(mBackgroundPanel != null) {
            float lastBgWidth = mBackgroundPanel.getWidth();
            float lastBgHeight = mBackgroundPanel.getHeight();
            mBackgroundPanel.scale().x = bgWorldPlane.x/lastBgWidth;
            mBackgroundPanel.scale().y = bgWorldPlane.y/lastBgHeight;
        }

        if(mCloseButton != null) {
            mCloseButton.position().x = getCloseButtonPositionX();
            mCloseButton.position().y = getCloseButtonPositionY();
        }
    }

    /**
     * After a resize, re-applies the scroller range for the current phase and jumps without
     * animation to that phase's position: half, full, or the full range at half height.
     */
    private void initializeAnimationScroller() {
        if (mBookmarksState == BookmarksStateAction.ANIMATION_IN_END) {
            initStartAnimationVariables();
            mAnimationScroller.scrollTo(0, mAnimationScroller.getContentHeight(), 0);
        }
        else if (mBookmarksState == BookmarksStateAction.SCROLL_VIEW) {
            setScrollBookmarksState();
            mAnimationScroller.scrollTo(0, mAnimationScroller.getContentHeight(), 0);
        }
        else if (mBookmarksState == BookmarksStateAction.SCROLLER) {
            setScrollBookmarksState();
            mAnimationScroller.scrollTo(0, getAnimationScrollerHalfScrollY(), 0);
        }
    }

    /**
     * Moves and resizes the empty-state objects for the new orientation. Their Y is set later by
     * updateBookmarksPosition.
     */
    private void scaleNoBookmarks() {
        if (mNoBookmarksTitle != null) {
            int size = Constants.getTextSize(mGContext, mWorldPlane.y, 0.27f, 0.0675f);
            mNoBookmarksTitle.position().x = getNoBookmarksTextPositionX();
            mNoBookmarksTitle.setTextSize(size);
            mNoBookmarksTitle.setWidth(getNoBookmarksTitleWidth());
        }

        if (mNoBookmarksContent != null) {
            mNoBookmarksContent.position().x = getNoBookmarksTextPositionX();
            int size = Constants.getTextSize(mGContext, mWorldPlane.y, 0.2f, 0.05f);
            mNoBookmarksContent.setTextSize(size);
            mNoBookmarksContent.setWidth(getNoBookmarksContentWidth());
        }

        if (mNoBookmarksIcon != null) {
            mNoBookmarksIcon.position().x = getNoBookmarksIconPositionX();
        }
    }

    private float getNoBookmarksTitleWidth() {
       // Portrait uses 90% of the world width and landscape 45%, half the screen beside the icon.
       return mOrientation == Configuration.ORIENTATION_LANDSCAPE ? mWorldPlane.x/2f - mWorldPlane.x/2f/10f : mWorldPlane.x - mWorldPlane.x/10f;
    }

    private float getNoBookmarksContentWidth() {
        // Portrait uses about 74% of the width, 1 - 1 / 3.8; landscape uses half of that.
        return mOrientation == Configuration.ORIENTATION_LANDSCAPE ? mWorldPlane.x/2f - mWorldPlane.x/2f/3.8f : mWorldPlane.x - mWorldPlane.x/3.8f;
    }

    /**
     * Picks the shift formula for the current phase. The half-animation formula applies at rest at
     * half height, and the off-screen offset applies during the slide-in. All other phases,
     * including the initial ones and leaving, use the full-range interpolation.
     */
    private void updateBookmarksPosition() {
        if (mBookmarksState == BookmarksStateAction.ANIMATION_IN_END) {
            updateBookmarks3dAnimationScrollContent();
        }
        else if (mBookmarksState == BookmarksStateAction.ANIMATION_IN) {
            initFadeInBookmarksContentPositionY();
        }
        else {
            updateBookmarks3dScrollerContent();
        }
    }

    @Override
    protected void onConfigurationChanged(GLConfiguration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.v(TAG, "onConfigurationChanged, orientation : " + newConfig.mConfiguration.orientation+ " , 3d orientation : "+newConfig.mOrientation+ " , width  : " + getGContext().getRenderer().getWidth() + ", height : " + getGContext().getRenderer().getHeight());

        // Acts only when the renderer reports a new orientation that agrees with the platform
        // configuration. Each change is therefore applied once.
        if (mOrientation != newConfig.mOrientation) {
            if (newConfig.mConfiguration.orientation == newConfig.mOrientation) {
                mOrientation = newConfig.mOrientation;
                // The ratio comes first because half heights and scroller ranges depend on it.
                // Sizes come before the scroller because the panel height depends on
                // mTitleBarHeight.
                updatePanelCoordinateRatio();
                scaleBackgroundPanel();
                initializeSize();

                initializeAnimationScroller();

                if(mBookmarksList != null && mBookmarksList.size() > 0) {
                    // Rows are relaid out in index order. Row 0 resets the shared cursor and
                    // totals, and each later row continues from the previous one.
                    for(int listIdx = 0; listIdx < mBookmarksList.size(); listIdx++) {
                        Bookmarks3dContent obj = (Bookmarks3dContent) mBookmarksList.get(listIdx);
                        obj.scaleBookmarks();
                    }
                }
                else {
                    scaleNoBookmarks();
                }

                updateBookmarksPosition();

                if (mBookmarksState == BookmarksStateAction.SCROLL_VIEW) {
                    setScrollViewRange();
                }
            }
        }
    }

    /**
     * One bookmark row. The Start fields keep each part's laid-out position, and scrolling,
     * sliding and swiping offset from them. mbInitializeBookmarks chooses between creating objects
     * and rescaling the existing ones.
     */
    class Bookmarks3dContent {
        public float mBookmarkContentStartX;
        public float mBookmarkContentStartY;

        public float mBookmarkRowBackgroundStartY;

        public float mRecordTimeContentStartX;
        public float mRecordTimeContentStartY;

        public float mRecordDateContentStartX;
        public float mRecordDateContentStartY;

        public float mBookmarkIntervalStartY;

        public float mBookmarkIconStartX;
        public float mBookmarkIconStartY;

        public float mPageInfoContentStartX;
        public float mPageInfoContentStartY;

        /**
         * Position of this row's entry in mBookmarkInfo. It also appears in every object name and
         * texture id of the row.
         */
        public int mIdx = 0;
        public Object3dContainer mBookmarkContent;
        public Object3dContainer mBookmarkIcon;
        public Object3dContainer mBookmarkInterval;
        public Object3dContainer mRowBackground;
        public Object3dContainer mRowContainer;

        public TextObject mRecordTimeContent;
        public TextObject mRecordDateContent;

        public String mThumbnailPath;

        public int mBookmarkContentWidth = 0;
        public int mBookmarkContentHeight = 0;
        private float mRecordRowHeight = 0f;
        private boolean mbInitializeBookmarks = true;

        public Bookmarks3dContent() {
            mIdx = 0;
        }

        /**
         * Replaces the row's texture. Any texture already under this id is detached from the
         * object and deleted first, so a reloaded or re-requested bitmap takes its place.
         */
        public void updateBookmarkContentBitmap(Object3dContainer obj, Bitmap b, int idx) {

            String textureId = "bookmarks_content_" + Integer.toString(idx);

            if (mGContext.getTexureManager().contains(textureId)) {
                if (obj != null && obj.getTextures().getById(textureId) != null) {
                    obj.getTextures().removeById(textureId);
                }
                mGContext.getTexureManager().deleteTexture(textureId);
            }

            if (!getGContext().getTexureManager().contains(textureId)) {
                mGContext.getTexureManager().addTextureId(b, textureId, false);
                TextureVo texture = new TextureVo(textureId);
                texture.repeatU = false;
                texture.repeatV = false;
                if (obj != null) {
                    obj.getTextures().add(texture);
                }
            }
        }//updateBookmarkContentBitmap

        /**
         * init Bookmarks3dContent
         */
        public void initBookmarks3dContent(int width, int height, String path) {
            mbInitializeBookmarks = true;

            mThumbnailPath = path;
            mBookmarkContentWidth = width;
            mBookmarkContentHeight = height;

            mRowContainer = new Object3dContainer(getGContext());
            mRowContainer.setVisibility(View.GONE);

            //mBookmarkContent
            NoteUtil.BookmarkInfo info = mBookmarkInfo.get(mIdx);
            mRecordRowHeight = 0f;

            // Thumbnail bookmarks show only the image. Other types add the time and date above it,
            // and the image too when a path exists.
            if (info.type == BookmarkData.BOOKMARK_TYPE_THUMBNAIL) {
                if (mThumbnailPath != null) {
                    initBookmarkContent();
                } else {
                    Log.e(TAG, "thumbnail path is null.");
                }
            } else {
                initRecordBookmarkContent();
                if (mThumbnailPath != null) {
                    initBookmarkContent();
                } else {
                    Log.e(TAG, "record thumbnail path is null.");
                }
            }//if

            if (mIdx < mBookmarkInfo.size()-1) {
                initBookmarkInterval();
            }

            // mInitStateIdx is set once: at the last row, or at the first row where accumulated
            // height exceeds the half-panel height.
            if ((mInitStateIdx == 0 && mIdx == mBookmarkInfo.size() - 1)
                    || (mInitStateIdx == 0 && (mContentHeight > (mWorldPlane.y*mPanelCoordinateRatio)))) {
                mInitStateIdx = mIdx;
            }

            initBookmarkIcon();

            if (mRowContainer != null) {

                // The background is added last to the row container. It is also the object whose
                // name identifies the row for taps and swipes.
                mRowContainer.addChild(mRowBackground);

                mContainer.addChild(mRowContainer);
            }
        }//initBookmarks3dContent


        /**
         * Row height is a 0.4 gap plus the image height. The first row without record text adds
         * 0.5 and starts at the top of the world; other rows move the cursor down by half the row.
         * For example, with a world height of 10 and an image height of 3, the row height is 3.9,
         * the cursor becomes 5 - 1.95 = 3.05, the image sits at 2.8, and the cursor ends at 1.1.
         */
        private void initBookmarkContent() {
            float rowHeight = 0.4f;
            float contentHeight = getBookmarkContentHeight();
            float contentWidth = getBookmarkContentWidth();

            rowHeight += contentHeight;
            mLastObjectHeight = contentHeight;

            if (mIdx == 0 && mRecordRowHeight == 0f) {// start up page
                rowHeight += 0.5f;
                mContentCoordinateY = mWorldPlane.y/2 - rowHeight /2;
            } else {
                mContentCoordinateY -= rowHeight /2;
            }

            // After record text, the image is raised by 0.2 so it sits closer to the time line.
            if (mRecordRowHeight > 0f) {
                mContentCoordinateY += 0.2f;
            } 

            if (mbInitializeBookmarks) {
                //set mBookmarkContent
                String textureId = "bookmarks_content_"+Integer.toString(mIdx);
                mBookmarkContent = new Rectangle(mGContext, contentWidth,contentHeight, 1, 1);
                mBookmarkContent.normalsEnabled(false);
                mBookmarkContent.doubleSidedEnabled(true);
                mBookmarkContent.name(textureId);
            }
            else {
                // On a relayout the original geometry is kept and only scaled to the new size.
                mBookmarkContent.scale().x = contentWidth / mBookmarkContent.getWidth();
                mBookmarkContent.scale().y = contentHeight / mBookmarkContent.getHeight();
            }

            mBookmarkContent.position().x = 0f;

            if (mIdx == 0 && mRecordRowHeight == 0f) {
                mBookmarkContent.position().y = mContentCoordinateY- 0.25f;
            }
            else {
                mBookmarkContent.position().y = mContentCoordinateY;
            }

            mBookmarkContent.position().z = 0.002f;

            mBookmarkContentStartY = mBookmarkContent.position().y;
            mBookmarkContentStartX = mBookmarkContent.position().x;

            // The second half of the row height moves the cursor to the row's bottom edge, where
            // the next row starts.
            mContentCoordinateY -= rowHeight /2;

            if (mbInitializeBookmarks) {
                //add mBookmarkContent
                mRowContainer.addChild(mBookmarkContent);
            }

            // The background spans the image row and any record row above it. With record text it
            // is centred half the record height higher, trimmed by 0.2 and lowered by 0.1, and
            // lowered another 0.25 on the first row.
            float rowBackgroundHeight = rowHeight + mRecordRowHeight;
            float rowBackgroundY = mBookmarkContent.position().y;
            if (mRecordTimeContent != null) {
                rowBackgroundY = mBookmarkContent.position().y + mRecordRowHeight/2f;
            }

            if (mRecordRowHeight > 0f) {
                rowBackgroundHeight -= 0.2f;
                rowBackgroundY -= 0.1f;
                if (mIdx == 0) {
                    rowBackgroundY -= 0.25f;
                }
            }

            initBookmarkRowBackground(rowBackgroundHeight, rowBackgroundY);
        }

        /**
         * Keeps the image aspect at the virtual pixel width, then converts to world units. For an
         * 800 x 600 image and a virtual width of 576, the height is 432 px, which is 4.32 world
         * units at a world height of 10 over 1000 px.
         */
        private float getBookmarkContentHeight() {
            float height = mVirtualBookmarksWidth*mBookmarkContentHeight/mBookmarkContentWidth;
            return mWorldPlane.y*height/(float)mGContext.getRenderer().getHeight();
        }

        private float getBookmarkContentWidth() {
            return mVirtualBookmarksWidth*mWorldPlane.x/(float)mGContext.getRenderer().getWidth();
        }

        /**
         * Full-width transparent hit area behind the row at z 0.001. Its height is also added to
         * mContentHeight.
         */
        private void initBookmarkRowBackground(float height, float y) {
            if (mbInitializeBookmarks) {
                mRowBackground = new GestureObject(mGContext, mWorldPlane.x, height,  1, 1);
                String rowName = "bookmarks_row_" + Integer.toString(mIdx);
                mRowBackground.name(rowName);
                mRowBackground.normalsEnabled(false);
                mRowBackground.doubleSidedEnabled(true);
                mRowBackground.defaultColor(new Color4(255, 255, 255, 0));
            }
            else {
                mRowBackground.scale().x = mWorldPlane.x/mRowBackground.getWidth();
                mRowBackground.scale().y = height/mRowBackground.getHeight();
            }
            mRowBackground.position().y = y;
            mRowBackground.position().z = 0.001f; 

            mBookmarkRowBackgroundStartY = mRowBackground.position().y;

            mContentHeight += height;
        }

        private void initRecordBookmarkContent() {
            initRecordTime();
            initRecordDate();
        }

        /**
         * The time text is a third of the image width, with a height of width / 2.9545, and it
         * sits a third of the image width left of centre. Its row height is a 0.4 gap plus the
         * text height, with 0.5 more on the first row.
         */
        private void initRecordTime() {
            float contentWidth = mVirtualBookmarksWidth*mWorldPlane.x/(float)mGContext.getRenderer().getWidth();
            float rowHeight = 0.4f;//empty space from top

            int textSize;
            float recordTimeWidth = contentWidth/3.0f;
            float ratio = 2.9545453f;
            float recordTimeHeight = recordTimeWidth/ratio;

            rowHeight += recordTimeHeight;

            if (mbInitializeBookmarks) {
                mRecordTimeContent = new TextObject(getGContext(), recordTimeWidth, recordTimeHeight, 0);
                mRecordTimeContent.defaultColor(new Color4(0, 0, 0, 255));
                mRecordTimeContent.normalsEnabled(false);
                mRecordTimeContent.doubleSidedEnabled(true);    

                mRecordTimeContent.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                mRecordTimeContent.setTypeface(null, Typeface.BOLD);
                mRecordTimeContent.setTextColor(Color.rgb(0, 0, 0));
                String nameId = "bookmarks_record_time_" + Integer.toString(mIdx);
                mRecordTimeContent.name(nameId);

                NoteUtil.BookmarkInfo info = mBookmarkInfo.get(mIdx);

                String time = convertLongTimeValueToString(info.recordTime);
                mRecordTimeContent.setText(convertLongTimeValueToString(info.recordTime));
            }
            else {
                mRecordTimeContent.setWidth(recordTimeWidth);
                mRecordTimeContent.setHeight(recordTimeHeight);
            }

            // Record rows report a fixed 0.22 as their height for the scroll range, replaced when
            // a thumbnail follows.
            mLastObjectHeight = 0.22f;

            if (mIdx == 0) {// start up page
                rowHeight += 0.5f;
                mContentCoordinateY = mWorldPlane.y/2 - rowHeight /2;
            } else {
                mContentCoordinateY -= rowHeight /2;
            }

            textSize = Constants.getTextSize(mGContext, mWorldPlane.y, recordTimeHeight, recordTimeHeight/4);

            mRecordTimeContent.setTextSize(textSize);
            mRecordTimeContent.position().x = 0 - (contentWidth/3.0f);
            // mRecordRowHeight is still 0 at this point, so on the first row the time is always
            // lowered by 0.25.
            if(mIdx == 0 && mRecordRowHeight == 0f) {
                mRecordTimeContent.position().y = mContentCoordinateY- 0.25f;
            } else {
                mRecordTimeContent.position().y = mContentCoordinateY;
            }
            mRecordTimeContent.position().z = 0.002f;

            mRecordTimeContentStartY = mRecordTimeContent.position().y;
            mRecordTimeContentStartX = mRecordTimeContent.position().x;


            mContentCoordinateY -= rowHeight /2;

            if (mbInitializeBookmarks) {
                mRowContainer.addChild(mRecordTimeContent);
            }

            // Saved so that initBookmarkContent knows a record row came first and can offset the
            // image and background.
            mRecordRowHeight = rowHeight;
        }

        /**
         * The date is 40% of the image width and as tall as the time. It sits on the same line,
         * shifted right by the time's width plus 0.12.
         */
        private void initRecordDate() {
            float recordDateWidth = (mVirtualBookmarksWidth*mWorldPlane.x/(float)mGContext.getRenderer().getWidth())*0.4f;
            float recordDateHeight = mRecordTimeContent.getHeight();

            if (mbInitializeBookmarks) {
                mRecordDateContent = new TextObject(getGContext(), recordDateWidth,recordDateHeight, 0);
                mRecordDateContent.defaultColor(new Color4(0, 0, 0, 255));
                mRecordDateContent.normalsEnabled(false);
                mRecordDateContent.doubleSidedEnabled(true); 

                mRecordDateContent.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                mRecordDateContent.setTextColor(Color.rgb(60, 60, 60));
                String nameId = "bookmarks_record_date_" + Integer.toString(mIdx);
                mRecordDateContent.name(nameId);

                NoteUtil.BookmarkInfo info = mBookmarkInfo.get(mIdx);
                mRecordDateContent.setText(convertLongDateValueToString(info.dateLongId));
            }
            else {
                mRecordDateContent.setWidth(recordDateWidth);
                mRecordDateContent.setHeight(recordDateHeight);
            }

            int textSize = Constants.getTextSize(mGContext, mWorldPlane.y, recordDateHeight, recordDateHeight/4);


            mRecordDateContent.setTextSize(textSize);
            mRecordDateContent.position().x = mRecordTimeContent.position().x + mRecordTimeContent.getWidth() + 0.12f;
            mRecordDateContent.position().y = mRecordTimeContent.position().y;
            mRecordDateContent.position().z = 0.002f;

            mRecordDateContentStartY = mRecordDateContent.position().y;
            mRecordDateContentStartX = mRecordDateContent.position().x;

            if (mbInitializeBookmarks) {
                mRowContainer.addChild(mRecordDateContent);
            }
        }

        /**
         * Separator sized from the drawable's pixels to world units, keeping its aspect, and
         * centred half its height below the cursor. It spans the image plus a margin of a third of
         * the side space on each side, shifted left by one margin. For a world width of 6 and an
         * image width of 3.6, the margin is 0.4, the width 4.4 and X -0.4.
         */
        private void initBookmarkInterval() {
            int resourceId = R.drawable.separate_line;
            BitmapFactory.Options opt = getDecodeResourceBounds(resourceId);
            float intervalWidth = opt.outWidth*mWorldPlane.x  / (float)mGContext.getRenderer().getWidth();
            float intervalHeight = intervalWidth * opt.outHeight / opt.outWidth;

            mContentCoordinateY = mContentCoordinateY - intervalHeight/2f;
            String objName = "bookmarks_interval_" + Integer.toString(mIdx);
            float iconAreaMargin = (mWorldPlane.x-getBookmarkContentWidth())/2/3;
            intervalWidth = getBookmarkContentWidth() + iconAreaMargin*2f;

            if (mbInitializeBookmarks) {
                mBookmarkInterval = new Rectangle(mGContext, intervalWidth, intervalHeight,  1, 1);
                mBookmarkInterval.normalsEnabled(false);
                mBookmarkInterval.doubleSidedEnabled(true);
                mBookmarkInterval.name(objName);
                mBookmarkInterval.setBackgroundResource(resourceId);
            }
            else {
                mBookmarkInterval.scale().x = intervalWidth / mBookmarkInterval.getWidth();
                mBookmarkInterval.scale().y = intervalHeight / mBookmarkInterval.getHeight();
            }            
            mBookmarkInterval.position().x = 0 - iconAreaMargin;
            mBookmarkInterval.position().z = 0.002f;
            mBookmarkInterval.position().y = mContentCoordinateY;

            mBookmarkIntervalStartY = mBookmarkInterval.position().y;     

            if (mbInitializeBookmarks) {
                mRowContainer.addChild(mBookmarkInterval);
            }

        }

        /**
         * Icon 0.145 world units high, keeping the drawable's aspect, at 81% of the half width
         * left of centre. Thumbnail rows align it with the image. Other rows raise it by half the
         * record row height, and by 0.25 less on the first row.
         */
        private void initBookmarkIcon() {
            //mBookmarkIcon
            NoteUtil.BookmarkInfo info = mBookmarkInfo.get(mIdx);
            int resourceId = 0;

            if (info.type == BookmarkData.BOOKMARK_TYPE_THUMBNAIL) {
                resourceId = R.drawable.btn_record_tag_n_2;
            } else {
                resourceId = R.drawable.btn_record_bookmark_n_2;
            }
            BitmapFactory.Options opt = getDecodeResourceBounds(resourceId);
            float iconHeight = 0.145f;
            float iconWidth = iconHeight*opt.outWidth/opt.outHeight;

            if (mbInitializeBookmarks) {
                mBookmarkIcon = new GestureObject(mGContext, iconWidth, iconHeight, 1, 1);
                mBookmarkIcon.normalsEnabled(false);
                mBookmarkIcon.doubleSidedEnabled(true);
                String objName = "bookmarks_icon_" + Integer.toString(mIdx);
                mBookmarkIcon.name(objName);
                mBookmarkIcon.setBackgroundResource(resourceId);
            }
            else {
                mBookmarkIcon.scale().x = iconWidth / mBookmarkIcon.getWidth();
                mBookmarkIcon.scale().y = iconHeight / mBookmarkIcon.getHeight();
            }

            mBookmarkIcon.position().x = mWorldPlane.x/2*0.81f*-1f;
            mBookmarkIcon.position().z = 0.002f;
            if (info.type == BookmarkData.BOOKMARK_TYPE_THUMBNAIL) {
                if (mBookmarkContent != null) {
                    mBookmarkIcon.position().y = mBookmarkContent.position().y;
                }
            } else {
                if (mBookmarkContent != null) {
                    float positionY = mBookmarkContent.position().y+mRecordRowHeight/2f;
                    if (mIdx == 0) {
                        positionY -= 0.25f;
                    }
                    mBookmarkIcon.position().y = positionY;
                }
            }

            mBookmarkIconStartY = mBookmarkIcon.position().y;
            mBookmarkIconStartX = mBookmarkIcon.position().x; 

            if (mbInitializeBookmarks) {
                mRowContainer.addChild(mBookmarkIcon);
            }
        }

        /**
         * Relays out an existing row after a size change. mbInitializeBookmarks is cleared so the
         * layout methods rescale objects instead of creating them. Row 0 resets the shared cursor
         * and totals, so the rows must be processed in index order.
         */
        public void scaleBookmarks() {
            mbInitializeBookmarks = false;

            if (mIdx == 0) {
                mContentCoordinateY = 0f;
                mContentHeight = 0f;
                mRecordRowHeight = 0f;
            }

            NoteUtil.BookmarkInfo info = mBookmarkInfo.get(mIdx);
            if (info.type == BookmarkData.BOOKMARK_TYPE_THUMBNAIL) {
                if (mThumbnailPath != null) {
                    initBookmarkContent();
                }
            } else {
                initRecordBookmarkContent();
                if (mThumbnailPath != null) {
                    initBookmarkContent();
                }
            }

            if (mIdx < mBookmarkInfo.size()-1) {
                initBookmarkInterval();
            }

            if ((mInitStateIdx == 0 && mIdx == mBookmarkInfo.size() - 1)
                    || (mInitStateIdx == 0 && (mContentHeight > (mWorldPlane.y*mPanelCoordinateRatio)))) {
                mInitStateIdx = mIdx;
            }

            initBookmarkIcon();
        }

        /**
         * Removes the row's parts, its texture and its container from both the view and the row
         * container.
         */
        public void destoryBookmarks3dContent() {
            destoryBookmarkContent();        
            destoryRecordBookmarkContent();
            destoryBookmarkInterval();
            destoryBookmarkIcon();  

            mRowContainer.removeChild(mRowBackground);

            removeChild(mRowContainer);

            mContainer.removeChild(mRowContainer);
        }

        private void destoryBookmarkContent() {
            if (mBookmarkContent != null) {
                String textureId = "bookmarks_content_"+Integer.toString(mIdx);
                if (mGContext.getTexureManager().contains(textureId)) {
                    if (mBookmarkContent.getTextures().getById(textureId) != null) {
                        mBookmarkContent.getTextures().removeById(textureId);
                    }
                    mGContext.getTexureManager().deleteTexture(textureId);
                }
                mRowContainer.removeChild(mBookmarkContent);
            }
        }

        private void destoryRecordBookmarkContent() {
            //destory TextObject
            if (mRecordTimeContent != null) { 
                mRecordTimeContent.destroyLastTextRes();
                mRowContainer.removeChild(mRecordTimeContent);
            }

            if (mRecordDateContent != null) { 
                mRecordDateContent.destroyLastTextRes();
                mRowContainer.removeChild(mRecordDateContent);
            }  
        }

        private void destoryBookmarkInterval() {
            // Only rows before the last have a separator, so the same index test used at creation
            // guards the removal.
            if(mIdx < mBookmarkInfo.size()-1) {
                mBookmarkInterval.setBackgroundResource(0);
                mRowContainer.removeChild(mBookmarkInterval);
            }
        }

        private void destoryBookmarkIcon() {
            mBookmarkIcon.setBackgroundResource(0);
            mRowContainer.removeChild(mBookmarkIcon); 
        }
    }//Bookmarks3dContent

    /**
     * Rectangle that sends each touch to doDispatchTouchEvent with its own name before the normal
     * dispatch. Row backgrounds, icons and the empty-state icon report touches this way.
     */
    public class GestureObject extends Rectangle {
        public GestureObject(GContext glContext, float width, float height, int segmentsW, int segmentsH) {
            super(glContext, width, height, segmentsW, segmentsH);
        }

        public GestureObject(GContext glContext, float width, float height, int segmentsW, int segmentsH, Color4 color) {
            super(glContext, width, height, segmentsW, segmentsH, color);
        }

        @Override
        public boolean dispatchTouchEvent(Ray ray, MotionEvent event,
                ArrayList<Object3d> pickedObjects) {
            doDispatchTouchEvent(event, name(), pickedObjects);
            return super.dispatchTouchEvent(ray, event, pickedObjects);
        }
    }

    /**
     * The content height identifies the mode. When it equals the half height, the panel is sliding
     * in or out in half mode; otherwise the full range is active and the panel moves between half
     * and full.
     */
    private CustomScroller.ScrollerListener mScrollerOnAnimationListener = new CustomScroller.ScrollerListener() {
        @Override
        public void onScrollChanged(int x, int y) {
            // Both branches move the panel and report the current Y to the event listener.
            int helfHeight = getAnimationScrollerHalfScrollY();
            if (mAnimationScroller.getContentHeight() == helfHeight) {
                // half
                halfScrollChanged();
            } else {
                // all
                endScrollChanged();
            }
        }
        private void endScrollChanged() {
            updateBookmarks3dScrollerContent();
            if (mBookmarksEventListener != null) {
                mBookmarksEventListener.onAnimationScrollerChanged(mAnimationScroller.getScrollY());
            }
        }
        private void halfScrollChanged() {
            updateBookmarks3dAnimationScrollContent();
            if (mBookmarksEventListener != null) {
                mBookmarksEventListener.onAnimationScrollerChanged(mAnimationScroller.getScrollY());
            }
        }
        @Override
        public void onScrollFinished() {
            int helfHeight = getAnimationScrollerHalfScrollY();
            if (mAnimationScroller.getContentHeight() == helfHeight) {
                Log.d(TAG, "half scroll finished .");
                halfScrollFinished();
            }
            else if (mAnimationScroller.getScrollY() == getBookmarksView2dHeight() || mAnimationScroller.getScrollY() == helfHeight
                    || mAnimationScroller.getScrollY() == 0) {
                Log.d(TAG, "end scroll finished .");
                endScrollFinished();
            }
            else {
                checkAnimationScrollerFinished();
            }
        }

        // Reaching the end in half mode while leaving either rebuilds for a deferred show request
        // or notifies the listener and tears everything down. While entering, it marks the panel
        // as resting at half height.
        private void halfScrollFinished() {
            if (mOutScroller) {
                if (mbResetVisible) {
                    mbResetVisible = false;
                    resetBookmarkViewVisible();
                }
                else {
                    Log.d(TAG, "Bye BookmarkView!");
                    if (mBookmarksEventListener != null) {
                        mBookmarksEventListener.onBookmarksViewAnimationEnd();
                    }
                    doDestoryBookmarks3dContent();
                }
            }
            else {
                mBookmarksState = BookmarksStateAction.ANIMATION_IN_END;
            }
        }

        // While leaving from full height, it starts the half-mode slide out. Otherwise a stop at 0
        // closes the view, and a stop at the full content height hands over to row scrolling.
        private void endScrollFinished() {
            int helfHeight = getAnimationScrollerHalfScrollY();
            if (mOutScroller) {
                onLeaveHalfBookmarksView();
            }
            else {
                // The combined test holds only when the scroll is exactly 0.
                if (mAnimationScroller.getScrollY() <= helfHeight && mAnimationScroller.getScrollY() ==  0) {
                    setVisible(View.INVISIBLE);
                    mBookmarksEventListener.onCloseBookmarksView();
                    Log.e(TAG, "X close bookmarks view");
                }
                else if (mAnimationScroller.getScrollY() == mAnimationScroller.getContentHeight()) {
                    onScrollerFinished();
                }
            }
        }

        // Snaps a released drag. Above half plus a third of the remaining height it opens fully,
        // below two thirds of half it closes, and otherwise it returns to half. With a height of
        // 1000 and half 620, the thresholds are 746 and 413.
        private void checkAnimationScrollerFinished() {
            int helfHeight = getAnimationScrollerHalfScrollY();
            Log.d(TAG, "C H E C K scrollTo... ");
            if (mOutScroller) {
                Log.d(TAG, "Out scrollTo 0");
                mAnimationScroller.scrollTo(0, 0, 400);
            }
            else {
                int intervalUp= (int)(helfHeight+(mGContext.getRenderer().getHeight()-helfHeight) * 0.33333334f);
                if (mAnimationScroller.getScrollY() > intervalUp) {
                    Log.d(TAG, "interval Up scroll to top");
                    mAnimationScroller.scrollTo(0, getBookmarksView2dHeight(), 400);
                }
                else {
                    int intervalDown = (int)(helfHeight-helfHeight*0.33333334f);
                    if (mAnimationScroller.getScrollY() < intervalDown) {
                        Log.d(TAG, "interval Down scroll to 0.");
                        mAnimationScroller.scrollTo(0, 0, 400);
                    }
                    else {
                        Log.d(TAG, "scrollTo half Height.");
                        mAnimationScroller.scrollTo(0, helfHeight, 400);
                    }
                }
            }
        }
    };
}
