/*
 * Shows a book's pages as a vertical stack of textured 3D rectangles in a min3d scene: pages tilt,
 * shift and sink in depth as they move away from the scroll position, and each carries its page
 * number and bookmark markers while a section label fades in over the stack. Touch input drives a
 * vertical CustomScroller whose position listener re-lays out every built page and swaps pages in
 * and out around the centre index, while two more scrollers drive the enter/leave animation and
 * the label's alpha. Thumbnails arrive asynchronously through the BitmapManager callback and are
 * queued; they become textures only inside updateScene, which also consumes the page-changed,
 * reload-all, enter-finished and leave flags in a fixed order. setVisible(View.VISIBLE) starts a
 * session, any other value scrolls back to the top, plays the leave animation and finally reports
 * to the SessionViewEventListener.
 */
package com.galdador.android.acernote.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import min3d.component.TextObject;
import min3d.core.GContext;
import min3d.core.Object3d;
import min3d.core.Object3dContainer;
import min3d.listeners.OnTouchListener;
import min3d.objectPrimitives.Rectangle;
import min3d.util.CustomScroller;
import min3d.util.GLHandler;
import min3d.util.Utils;
import min3d.vos.Color4;
import min3d.vos.GLConfiguration;
import min3d.vos.Number3d;
import min3d.vos.TextureVo;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.data.BookmarkData;
import com.galdador.android.acernote.data.NoteBookUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the scale detector's listener so that pinch gestures seen by the touch listener
 * arrive as onPinchIn and onPinchOut.
 */
public class SessionView extends Object3dContainer implements ScaleDetectorListener.ScaleDetectorEventListener {
    protected static final String TAG = "SessionView";

    private static final boolean DEBUG = false;
    private static final int MSG_RELOAD_ONE_PAGE = 0;
    /**
     * One entry per page of the mini thumbnails, in the order returned by NoteUtil; the list
     * position is used as the page index throughout this class.
     */
    private ArrayList<Data> mThumbnailPathList = new ArrayList<Data>();
    /**
     * Normal-size thumbnail entries, read in the same way; code indexes this list and
     * mThumbnailPathList at the same position, so both must describe the same pages in the same
     * order.
     */
    private ArrayList<Data> mThumbnailNormalPathList = new ArrayList<Data>();
    /**
     * Bitmaps delivered by the BitmapManager callback, waiting for doImageUpdates to turn them
     * into textures during updateScene.
     */
    private ArrayList<Data> mThumbnailBitmapList = new ArrayList<Data>();
    /**
     * The container's own handler; it runs the label fade-out runnable and is handed to all three
     * scrollers.
     */
    private GLHandler mGLHandler;
    /**
     * SessionHandler on the same looper as mGLHandler; it receives the single-page reload
     * messages.
     */
    private Handler mHandler;
    /**
     * Object3dContent entries for the pages currently built; entries are appended and removed
     * while scrolling, so list order is not page order and lookups compare each entry's idx.
     */
    private ArrayList<Object> mRectangleList;
    private GContext mGContext;
    /**
     * Number of pages built at once: the page count capped at nine.
     */
    private int mRectangleCount = 0;
    private BitmapManager mBitmapManager;
    /**
     * Scroll range in scroller units, 300 per page after the first; 12 pages give 3300.
     */
    private int mContentHeight;
    private Context mContext;
    private float mRectangleWidth;
    private float mRectangleHeight;
    private CustomScroller mCustomScroller;
    private Number3d mWorldPlane;
    /**
     * 70% of the renderer height in pixels, the on-screen height a page rectangle is sized to.
     */
    private float mVirtualRectHeight;
    /**
     * Scroll distance per page; it works out to 300 whenever the book has two or more pages and
     * stays 0 otherwise, which disables centre-index tracking.
     */
    private float mOneRectHeight = 0;
    /**
     * Page index nearest the current scroll position, or -1 before the first computation.
     */
    private int mRectListCenterIdx = -1;
    /**
     * Centre index from the previous computation; comparing it with mRectListCenterIdx tells the
     * scroll direction.
     */
    private int mRectListLastCenterIdx = -1;
    /**
     * Gates updateScene and the bitmap callback; true from onCreate until onLeaveSessionView.
     */
    private boolean mbUpdateScene = false;
    private boolean mbFirstUpdateScene = true;
    private boolean mbFirstUpdateRectangleSize = true;
    /**
     * Page to open the stack at; PAGE_DEFAULT_VALUE (-1) means start at the first page with the
     * enter animation.
     */
    private int mPageNumber = -1;
    public static final int PAGE_DEFAULT_VALUE = -1;
    private int mAnimationHeight = 0;
    private CustomScroller mAnimationScroller;
    /**
     * Set when the enter animation reaches its end; updateScene then builds the remaining pages
     * and enables user scrolling.
     */
    private boolean mbStartAnimationScrollFinished = false;
    /**
     * Its scrollY, 0 to 216, is used directly as the alpha of the section label and its
     * background.
     */
    private CustomScroller mFadeInOutScroller;
    /**
     * Marks a scroll started by code (jump to a page) so its position changes do not show the
     * label and its finish does not schedule a fade-out.
     */
    private boolean mbAutoStartOffScroller = false;
    /**
     * True while the main scroller is moving; an up event during that time is treated as the end
     * of a drag, not as a click.
     */
    private boolean mbPageScrolling = false;
    private String mBookUuid;
    private boolean mbReceivePageChanged = false;
    /**
     * Window of page indices kept built, four pages either side of the centre; mRectEndIdx below
     * is the other end.
     */
    private int mRectStartIdx;
    private int mRectEndIdx;
    private float mTouchXDownObject;
    private float mTouchYDownObject;
    private long mPressStartTime;
    private int mOnTouchMode = 0;
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * Page index received through onReceive, or -1; cleared when the full page editor is opened,
     * and used as the start page when the stack is reloaded.
     */
    private int mbPageChangedIdx = -1;
    private int mClickPageIdx = 0;
    private boolean mbReloadAllPage = false;
    /**
     * True while the leave sequence scrolls the stack back to the top; user input is then kept
     * away from the scroller.
     */
    private boolean mbAutoBackTrackScroller = false;
    private boolean mbLeaveSessionView = false;
    private Object3dContainer mBackgroundPanel;
    /**
     * World-space distance from the centre (plane height / 1.42) over which a page tilts from flat
     * to ±40 degrees; beyond it pages only stack up.
     */
    private float mRotateStartPoint;
    private SparseArray<List<NoteUtil.BookmarkInfo>> mBookMarkInfo = new SparseArray<List<NoteUtil.BookmarkInfo>>();
    /**
     * Pixel height of the most recently decoded bookmark bitmap, used when converting bookmark
     * positions into 3D coordinates.
     */
    private int mBookMarkHeight = 0;
    /**
     * Full page height in the same units as bookmark start positions, loaded per book.
     */
    private int mFullPageHeight = 0;
    private Object3dContainer mContainer = null;
    /**
     * Section titles keyed by the page index at which each section begins.
     */
    private SparseArray<String> mSessionInfo = new SparseArray<String>();
    private boolean mbShowSession = false;
    private Object3dContainer mSessionBackground = null;
    private TextObject mSessionObject = null;
    /**
     * Z offset given to pages away from the centre, read from resources.
     */
    private float mPageScaleDepth;
    private ScaleDetectorListener mScaleDetector;
    private SessionViewEventListener mSessionViewEventListener = null;
    private int mVisible = View.GONE;
    /**
     * Decoded once per session from the first page's background resource and shared by every page
     * without a thumbnail as texture "normal_template_texture".
     */
    private Bitmap mTemplateBitmap = null;  // default template
    private int mLastOrientation = 0;

    /**
     * Drives the stack from the main scroller: re-lays out pages on each step, controls the
     * section label and finishes the leave back-track.
     */
    private CustomScroller.ScrollerListener mScrollerOnPositionListener = new CustomScroller.ScrollerListener() {

        @Override
        public void onScrollChanged(int x, int y) {
            // Recorded before anything else so the touch listener sees this scroll as in progress
            // when the finger lifts.
            mbPageScrolling = true;

            onScrollYChanged();

            // During the leave sequence, reaching the top detaches this listener so no more
            // re-layouts happen, then starts the leave animation.
            if (mbAutoBackTrackScroller) {
                if (y == 0) {
                    mbAutoBackTrackScroller = false;

                    if (mCustomScroller != null) {
                        mCustomScroller.setPositionListener(null);
                    }

                    doLeaveAnimation();
                }
            } else if (!mbAutoStartOffScroller) {
                if (!mbShowSession) {
                    mbShowSession = true;

                    fadeInSessionLabel();
                }
            }

            // Any movement cancels a pending fade-out so the label stays up while scrolling;
            // onScrollFinished schedules a new one.
            if (mGLHandler != null) {
                mGLHandler.removeCallbacks(mFadeOutSessionLabel);
            }
        }

        @Override
        public void onScrollFinished() {
            // A finish reported while scrollY lies beyond either end of the content is only
            // logged, so nothing is loaded for an out-of-range position.
            if (mCustomScroller.getScrollY() >= 0
                    && mCustomScroller.getScrollY() <= mCustomScroller.getContentHeight()) {
                mbPageScrolling = false;

                // A code-driven jump only clears its marker here; whoever started the jump has
                // already scheduled the label fade-out.
                if (mbAutoStartOffScroller) {
                    mbAutoStartOffScroller = false;
                } else if (mbShowSession) {
                    mbShowSession = false;

                    // hide session label
                    postDelayedFadeOutSessionLabel(600);
                }

                // Clamps the centre index to a valid page: -1 becomes mPageNumber (or 0), and with
                // 12 pages a centre of 12 becomes 11.
                int idx = mRectListCenterIdx;
                if (mRectListCenterIdx < 0) {
                    if (mPageNumber > -1) {
                        idx = mPageNumber;
                    } else {
                        idx = 0;
                    }
                } else if (mRectListCenterIdx >= mThumbnailNormalPathList.size()) {
                    idx = mThumbnailNormalPathList.size() - 1;
                }
                Log.d(TAG, "scroll finished, idx: " + idx + ", page center idx:" + mRectListCenterIdx);
                // Requests the sharper normal-size thumbnail for the page that came to rest in the
                // centre.
                loadThumbnailNormalBitmap(idx);
            } else {
                Log.d("ScrollerDebug", "ignore this scroll finished. scrollY:" + mCustomScroller.getScrollY());
            }
        }
    };

    /**
     * Drives the enter and leave animations; enter scrolls up to mAnimationHeight and leave
     * scrolls back to 0.
     */
    private CustomScroller.ScrollerListener mScrollerOnAnimationListener = new CustomScroller.ScrollerListener() {

        @Override
        public void onScrollChanged(int x, int y) {
            onAnimationPositionChanged();
        }

        @Override
        public void onScrollFinished() {
            // Content height 0 means no animation was set up; a finish at scrollY 0 is the end of
            // the leave animation, any other finish is the end of the enter animation.
            if (mAnimationScroller != null
                    && mAnimationScroller.getContentHeight() != 0) {
                if (mAnimationScroller.getScrollY() == 0) {
                    doLeaveSessionView();
                    Log.d(TAG, "animation on scroll finished.");
                } else {
                    mbStartAnimationScrollFinished = true;
                }
            }
        }
    };

    /**
     * Re-applies the label alpha on every step and once more at the end so the final value is
     * drawn.
     */
    private CustomScroller.ScrollerListener mScrollerOnFadeInOutListener = new CustomScroller.ScrollerListener() {

        @Override
        public void onScrollChanged(int x, int y) {
            updateSessionObject();
        }

        @Override
        public void onScrollFinished() {
            updateSessionObject();
        }
    };

    /**
     * Shared by page rectangles, bookmarks, the section label, its background and the background
     * panel; handles clicks itself and forwards events to the scale detector and the main
     * scroller.
     */
    private OnTouchListener mTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(Object3d obj, MotionEvent event, List<Object3d> objList, Number3d touch) {

            float screenX = event.getX();
            float screenY = event.getY();
            boolean isScale = false;

            // Masked so the secondary-pointer actions of a multi-touch gesture are recognised.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mOnTouchMode = DRAG;
                mPressStartTime = System.currentTimeMillis();
                mTouchXDownObject = screenX;
                mTouchYDownObject = screenY;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves during a two-finger gesture are flagged so they are not fed to the
                // scroller.
                if (mOnTouchMode == ZOOM) {
                    isScale = true;
                }
                break;
            // A second finger switches to zoom mode; the scale detector then decides whether it is
            // a pinch.
            case MotionEvent.ACTION_POINTER_DOWN:
                mOnTouchMode = ZOOM;
                isScale = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // Click detection only happens for a single-finger drag; zoom gestures end here
                // without opening anything.
                if (mOnTouchMode == DRAG) {
                    long press = System.currentTimeMillis() - mPressStartTime;
                    // send cancel event to scroller directly
                    if (mbPageScrolling) {
                        break;
                    } else {
                        createScrollerMotionEvent(mCustomScroller, MotionEvent.ACTION_CANCEL);
                    }

                    // A click is a press shorter than 1 s that moved less than 15 dp; distance()
                    // already converts pixels to dp.
                    if (press < 1000
                            && distance(mTouchXDownObject, mTouchYDownObject, screenX, screenY) < 15) {
                        Log.d(TAG, "click obj name is " +obj.name());
                        if (obj.name() != null
                                && (obj.name().contains("rectangle_")
                                        || obj.name().equals("session_text")
                                        || obj.name().equals("session_background"))) {
                            // The page index is parsed from the object name "rectangle_N"; tapping
                            // the label or its background opens the centred page instead.
                            if (obj.name().contains("rectangle_")) {
                                mClickPageIdx = Integer.valueOf(obj.name().substring("rectangle_".length(), obj.name().length()));
                            } else {
                                mClickPageIdx = (mRectListCenterIdx == -1) ? 0 : mRectListCenterIdx;
                            }

                            Log.d(TAG, "click page, idx is " + mClickPageIdx);
                            // Any exception from starting the activity is logged so touch handling
                            // continues; both paths leave the switch at once.
                            try {
                                startFullPageActivity();
                                break;
                            } catch (Exception e) {
                                Log.e(TAG, "startNoteListActivity Exception : " +e);
                                break;
                            }
                        }
                    }
                }
                mOnTouchMode = NONE;
                break;
            }

            // Every event reaches the scale detector, which may call onPinchIn or onPinchOut.
            mScaleDetector.onTouchEvent(event);

            // The scroller is fed unless a pinch is in progress or the leave back-track is
            // running.
            if (!isScale
                    && !mbAutoBackTrackScroller) {
                mCustomScroller.processScroll(event);
            }

            // Always consumes the event.
            return true;
        }
    };

    /**
     * Posted on mGLHandler with a delay; removing it before each repost keeps at most one fade-out
     * pending.
     */
    private Runnable mFadeOutSessionLabel = new Runnable() {
        public void run() {
            fadeOutSessionLabel();
        }
    };

    /**
     * Scene objects of one page: a page container holding the thumbnail rectangle, the bookmarks
     * and the page number. idx is the page index, mStartY the page's position in page units (equal
     * to idx), and mRangeIdx the band the page currently lies in relative to the scroll position.
     */
    class Object3dContent {
        public String mImagePath;
        public String mImageNormalPath;
        public Object3dContainer[] mBookmarks;
        public Object3dContainer mRectangle;
        public TextObject mPageNumberObject;
        public int idx = 0;
        public int mRangeIdx = 0;
        public float mStartY = 0;
        public boolean mUseDefaultTemplate = false;
        public Object3dContainer mPage;
        public String mTextureId;

        public Object3dContent() {
            mRangeIdx = 0;
            mStartY = 0;
        }

        /**
         * initPage must run first because the other parts are added as children of mPage.
         */
        public void initPage(String objName) {
            initPage();
            initRectangle(objName);
            initBookmarks();
            initPageNumberObject();
        }

        private void initPage() {
            mPage = new Object3dContainer(mGContext);
            String page = "page_" + Integer.toString(idx);
            mPage.name(page);
            mContainer.addChild(mPage);
        }

        private void initRectangle(String objName) {
            // Each page starts with the shared template texture until a thumbnail is delivered;
            // the texture id passed here is not used for the template.
            mRectangle = new Rectangle(mGContext, mRectangleWidth, mRectangleHeight, 10, 10, new Color4());
            mRectangle.doubleSidedEnabled(true);
            mRectangle.normalsEnabled(true);
            mRectangle.name(objName);
            mRectangle.setOnTouchListener(mTouchListener);
            mPage.addChild(mRectangle);

            mRectangle.rotation().x = 0;
            mRectangle.position().y = 0;

            String textureId = "rectangle_" + Integer.toString(idx);
            updateRectBitmap(mRectangle, mTemplateBitmap, textureId);
        }

        /**
         * Builds one textured rectangle per bookmark of this page, named "bookmark_<page>_<n>";
         * the array is sized from the same bookmark info that scaleBookmarks, updateBookMarkObject
         * and deleteBookMark iterate over.
         */
        private void initBookmarks() {
            String bookmark = "bookmark_" + Integer.toString(idx) + "_";
            List<NoteUtil.BookmarkInfo> listInfo = mBookMarkInfo.get(idx);
            if (listInfo != null) {
                mBookmarks = new Object3dContainer[listInfo.size()];
                for (int bIdx = 0; bIdx < listInfo.size(); bIdx++) {
                    NoteUtil.BookmarkInfo info = listInfo.get(bIdx);
                    Bitmap bitmap = getBookmarksBitmap(info);
                    // Stored before positioning because getBookmarksPositionY reads it through
                    // getBookMark3dYCoordinate.
                    mBookMarkHeight = bitmap.getHeight();
                    String textureId = bookmark + Integer.toString(bIdx);
                    String objName = textureId;

                    float h = getBookmarksHeight();
                    float w = getBookmarksWidth(h, bitmap);
                    mBookmarks[bIdx] = new Rectangle(mGContext, w, h, 1, 1, new Color4());

                    mBookmarks[bIdx].doubleSidedEnabled(true);
                    mBookmarks[bIdx].normalsEnabled(true);
                    mBookmarks[bIdx].name(objName);
                    mBookmarks[bIdx].setOnTouchListener(mTouchListener);

                    mPage.addChild(mBookmarks[bIdx]);

                    mBookmarks[bIdx].position().x = getBookmarksPositionX(w);
                    mBookmarks[bIdx].position().y = getBookmarksPositionY(info);

                    // The texture is uploaded and attached only when the texture manager does not
                    // already hold that id; the decoded bitmap is recycled after its upload.
                    if (!mGContext.getTexureManager().contains(textureId)) {
                        mGContext.getTexureManager().addTextureId(bitmap, textureId, false);
                        TextureVo texture = new TextureVo(textureId);
                        texture.repeatU = false;
                        texture.repeatV = false;
                        mBookmarks[bIdx].getTextures().add(texture);
                        bitmap.recycle();
                    }
                }
            }
        }

        private float getBookmarksHeight() {
            // A bookmark is 4.16% of the page height tall; its width keeps the bitmap's aspect
            // ratio.
            return mRectangleHeight * 0.0416f;
        }

        private float getBookmarksWidth(float bookmarksHeight, Bitmap bitmap) {
            return bookmarksHeight * bitmap.getWidth() / bitmap.getHeight();
        }

        private void initPageNumberObject() {
            float pageNumWidth = getPageNumberWidth();
            float pageNumHeight = getPageNumberHeight(pageNumWidth);

            mPageNumberObject = new TextObject(getGContext(), pageNumWidth, pageNumHeight, 0);
            mPageNumberObject.defaultColor(new Color4(0, 0, 0, 255));
            mPageNumberObject.doubleSidedEnabled(true);
            mPageNumberObject.setTextSize(getPageNumberTextSize(pageNumHeight));
            mPageNumberObject.setGravity(Gravity.RIGHT);
            mPageNumberObject.setTextColor(Color.rgb(50, 50, 50));
            // idx is zero-based, so the label shows idx + 1.
            mPageNumberObject.setText(String.valueOf(idx + 1));
            mPageNumberObject.position().x = getPageNumberPositionX(pageNumWidth);
            mPageNumberObject.position().y = getPageNumberPositionY(pageNumHeight);
            // Placed 0.05 in front of the page so the number draws over the thumbnail.
            mPageNumberObject.position().z = 0.05f;
            mPage.addChild(mPageNumberObject);
        }

        /**
         * Switches a page between the shared template texture and its own thumbnail texture;
         * bitmap must not be null. The template is recognised with equals against mTemplateBitmap
         * and attached only once, while a real bitmap first detaches the template, then replaces
         * any texture already stored under textureId. mTextureId remembers the id so
         * deleteRectangle can free it.
         */
        public void updateRectBitmap(Object3dContainer obj, Bitmap bitmap, String textureId) {
            if (bitmap.equals(mTemplateBitmap)) {
                if (!mUseDefaultTemplate) {
                    mUseDefaultTemplate = true;
                    updateRectTemplateBitmap(obj, bitmap);
                }
            } else {
                if (mUseDefaultTemplate) {
                    mUseDefaultTemplate = false;

                    // The template texture is only detached from this object, not deleted from the
                    // manager, because other pages still use it.
                    if (obj.getTextures().getById("normal_template_texture") != null) {
                        obj.getTextures().removeById("normal_template_texture");
                    }
                }

                mTextureId = textureId;
                // An existing texture with this id is detached and deleted first so the id can be
                // uploaded again with the new bitmap.
                if (mGContext.getTexureManager().contains(textureId)) {
                    if (obj.getTextures().getById(textureId) != null) {
                        obj.getTextures().removeById(textureId);
                    }
                    mGContext.getTexureManager().deleteTexture(textureId);
                }

                if (!mGContext.getTexureManager().contains(textureId)) {
                    mGContext.getTexureManager().addTextureId(bitmap, textureId, false);
                    TextureVo texture = new TextureVo(textureId);
                    texture.repeatU = false;
                    texture.repeatV = false;
                    obj.getTextures().add(texture);
                }
            }
        }

        /**
         * The shared texture is uploaded once under a fixed id; each page only adds its own
         * TextureVo that refers to it.
         */
        private void updateRectTemplateBitmap(Object3dContainer obj, Bitmap bitmap) {
            if (!mGContext.getTexureManager().contains("normal_template_texture")) {
                mGContext.getTexureManager().addTextureId(bitmap, "normal_template_texture", false);
            }

            TextureVo texture = new TextureVo("normal_template_texture");
            texture.repeatU = false;
            texture.repeatV = false;
            obj.getTextures().add(texture);
        }

        /**
         * Called after an orientation change: rescales the existing objects to the new page size
         * and then re-places the page at the current scroll position.
         */
        public void scalePage(int listIdx) {
            scaleRectangle();

            scalePageNumber();

            scaleBookmarks();

            calculateRelativeRange(listIdx, false, mCustomScroller.getScrollY());
        }

        private void scaleRectangle() {
            // Resizes through scale factors, new size divided by the object's
            // getWidth()/getHeight(), instead of rebuilding the geometry.
            mRectangle.scale().x = mRectangleWidth / mRectangle.getWidth();
            mRectangle.scale().y = mRectangleHeight / mRectangle.getHeight();
        }

        private void scalePageNumber() {
            float pageNumWidth = getPageNumberWidth();
            float pageNumHeight = getPageNumberHeight(pageNumWidth);
            mPageNumberObject.setTextSize(getPageNumberTextSize(pageNumHeight));
            mPageNumberObject.position().x = getPageNumberPositionX(pageNumWidth);
            mPageNumberObject.position().y = getPageNumberPositionY(pageNumHeight);
            mPageNumberObject.setWidth(pageNumWidth);
            mPageNumberObject.setHeight(pageNumHeight);
        }

        /**
         * Right-aligned with a margin of three fifteenths of the label width; a page 4 wide gives
         * a 0.5 label and x = 2 - 0.25 - 0.1 = 1.65.
         */
        private float getPageNumberPositionX(float pageNumWidth) {
            float pageNumMargin = pageNumWidth / 15.0f;
            return mRectangleWidth / 2 - pageNumWidth / 2 - 3 * pageNumMargin;
        }

        /**
         * Aligns the label's bottom edge with the page's bottom edge.
         */
        private float getPageNumberPositionY(float pageNumHeight) {
            return 0.0f - mRectangleHeight / 2 + pageNumHeight / 2;
        }

        private int getPageNumberTextSize(float pageNumHeight) {
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            // Converts the label height from world units to pixels (renderer height / world plane
            // height), halves it and divides by density; 1200 px over a plane 10 high with height
            // 0.25 and density 2 gives 7.
            int textSize = (int) (mGContext.getRenderer().getHeight() * pageNumHeight / mWorldPlane.y / 2 / dm.density);

            return textSize;
        }

        /**
         * The page-number label is one eighth of the page width, and half as high as it is wide.
         */
        private float getPageNumberWidth() {
            return mRectangleWidth / 8;
        }

        private float getPageNumberHeight(float pageNumWidth) {
            return pageNumWidth / 2;
        }

        /**
         * Decodes the bookmark bitmaps again only to recompute their width from the aspect ratio.
         */
        private void scaleBookmarks() {
            List<NoteUtil.BookmarkInfo> listInfo = mBookMarkInfo.get(idx);
            if (listInfo != null) {
                for (int bkInfo = 0; bkInfo < listInfo.size(); bkInfo++) {
                    NoteUtil.BookmarkInfo info = listInfo.get(bkInfo);
                    Bitmap bitmap = getBookmarksBitmap(info);
                    float h = getBookmarksHeight();
                    float w = getBookmarksWidth(h, bitmap);
                    mBookmarks[bkInfo].scale().x = w / mBookmarks[bkInfo].getWidth();
                    mBookmarks[bkInfo].scale().y = h / mBookmarks[bkInfo].getHeight();
                    mBookmarks[bkInfo].position().x = getBookmarksPositionX(w);
                    mBookmarks[bkInfo].position().y = getBookmarksPositionY(info);
                }
            }
        }

        private Bitmap getBookmarksBitmap(NoteUtil.BookmarkInfo info) {
            Bitmap bitmap;
            if (info.type == BookmarkData.BOOKMARK_TYPE_THUMBNAIL) {
                bitmap = Utils.makeBitmapFromResourceId(mContext, R.drawable.btn_record_tag_n_2);
            } else {
                bitmap = Utils.makeBitmapFromResourceId(mContext, R.drawable.btn_record_bookmark_n_2);
            }

            return bitmap;
        }

        /**
         * Places bookmarks in the margin left of the page: with more than 0.4 to spare their
         * centre sits 0.2 left of the page edge, otherwise in the middle of the margin. A plane 6
         * wide and a page 4 wide leave a margin of 1; a 0.3-wide bookmark then sits at x = -2.2.
         */
        private float getBookmarksPositionX(float width) {
            float leftWidth = (mWorldPlane.x - mRectangleWidth) / 2;
            float positionX;
            if (leftWidth - width > 0.4f) {
                positionX = 0.0f - mRectangleWidth / 2 - 0.2f;
            } else {
                positionX = 0.0f - mRectangleWidth / 2 - leftWidth / 2;
            }

            return positionX;
        }

        private float getBookmarksPositionY(NoteUtil.BookmarkInfo info) {
            float y = getBookMark3dYCoordinate(info.start);

            return y;
        }
    }

    /**
     * One thumbnail entry; path entries carry the page id and template resource, callback entries
     * carry the delivered bitmap and its ImageData with mPageIndex set to the list position.
     */
    class Data {
        public String mPath;
        public int mTemplateResId;
        public int mPageIndex = -1;
        public ImageData mImgData;
        public Bitmap mBitmap;
     }

    /**
     * Registers the callback that receives decoded thumbnails; anything arriving while the scene
     * is not updating, or before the path lists are loaded, is dropped.
     */
    public SessionView(GContext gContext, BitmapManager bitmapManager) {
        super(gContext);
        mGContext = gContext;
        mContext = gContext.getContext();
        mBitmapManager = bitmapManager;
        mBitmapManager.setManagerListener(this, new BitmapManager.Callback() {

            @Override
            public void onGetBitmap(ImageData imgData) {
                if (mbUpdateScene) {
                    if (imgData != null && imgData.getName() != null && mThumbnailNormalPathList.size() != 0 && mThumbnailPathList.size() != 0) {
                        Data data = new Data();
                        data.mBitmap = imgData.getBitmap();
                        data.mPath = imgData.getName();

                        // Matches the delivered name against the normal or mini path at each
                        // position; the first match queues the bitmap, and a name that matches
                        // nothing is discarded.
                        for (int idx = 0; idx < mThumbnailNormalPathList.size(); idx++) {
                            String path = mThumbnailNormalPathList.get(idx).mPath;
                            String miniPath = mThumbnailPathList.get(idx).mPath;

                            if ((path != null && path.equals(imgData.getName()))
                                    || (miniPath != null && miniPath.equals(imgData.getName()))) {
                                data.mPageIndex = idx;
                                data.mImgData = imgData;
                                mThumbnailBitmapList.add(data);
                                break;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Creates the handlers and the three scrollers; these must exist before setVisible,
     * updateScene or touch handling use them.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        mGLHandler = getHandler();
        mHandler = new SessionHandler(mGLHandler.getLooper());
        mCustomScroller = new CustomScroller(mContext, CustomScroller.Mode.Y, new DecelerateInterpolator(1.5f));
        mCustomScroller.setHandler(getHandler(), getGContext().getGLSurfaceView());
        mCustomScroller.setContentHeight(0);
        mCustomScroller.setHeight(0);
        mCustomScroller.setPositionListener(null);
        // The item size of 300 equals the scroll distance of one page used everywhere else.
        mCustomScroller.setItemSize(300.0f);

        mAnimationScroller = new CustomScroller(mContext, CustomScroller.Mode.Y, new LinearInterpolator());
        mAnimationScroller.setHandler(getHandler(), getGContext().getGLSurfaceView());
        mAnimationScroller.setContentHeight(0);
        mAnimationScroller.setHeight(0);
        mAnimationScroller.setPositionListener(null);
        mAnimationScroller.setItemSize(300.0f);

        mFadeInOutScroller = new CustomScroller(mContext, CustomScroller.Mode.Y, new LinearInterpolator());
        mFadeInOutScroller.setHandler(getHandler(), getGContext().getGLSurfaceView());
        mFadeInOutScroller.setContentHeight(0);
        mFadeInOutScroller.setHeight(0);
        mFadeInOutScroller.setPositionListener(null);
    }

    public void setBookUuid(String bookUuid) {
        mBookUuid = bookUuid;
        Log.d(TAG, "setBookUuid is " + mBookUuid);
    }

    public void setPageNumber(int number) {
        mPageNumber = number;
        Log.d(TAG, "mPageNumber is " + mPageNumber);
    }

    public boolean isVisible() {
        return (mVisible == View.VISIBLE);
    }

    /**
     * VISIBLE starts a new session; any other value starts the leave sequence.
     */
    public void setVisible(int visible) {
        if (visible == View.VISIBLE) {
            mVisible = visible;

            Log.d(TAG, "onCreate");
            onCreate();
        } else {
            mVisible = visible;

            onBackPressed();
        }
    }

    /**
     * Called repeatedly by the owner; the page size is computed on the first call even before the
     * view is shown, and all other work waits for mbUpdateScene.
     */
    public void updateScene() {
        if (mbFirstUpdateRectangleSize) {
            mbFirstUpdateRectangleSize = false;

            initializeRectangleSize();
        }

        if (mbUpdateScene) {
            if (mbFirstUpdateScene) {
                mbFirstUpdateScene = false;

                // The first pass after onCreate loads the book data and builds the first pages.
                initSessionView();
            }

            // Pending thumbnails are applied before any rebuild so they reach pages that exist
            // now.
            doImageUpdates();

            // must order the method doReceivePageChanged, doReloadSessionView, initUninitializedObject
            if (mbReceivePageChanged) {
                mbReceivePageChanged = false;
                doReceivePageChanged();
            }

            if (mbReloadAllPage) {
                mbReloadAllPage = false;
                doReloadSessionView();
            }

            if (mbStartAnimationScrollFinished) {
                mbStartAnimationScrollFinished = false;
                initUninitializedObject();
            }

            if (mbLeaveSessionView) {
                mbLeaveSessionView = false;
                onLeaveSessionView();
            }
        }
    }

    /**
     * Skipped when a full reload is pending, because the reload reopens the stack at the received
     * page itself.
     */
    private void doReceivePageChanged() {
        if (!mbReloadAllPage) {
            mbAutoStartOffScroller = true;

            fadeInSessionLabel();

            scrollToPageChangedIdx(mbPageChangedIdx);

            // hide session label
            postDelayedFadeOutSessionLabel(3 * 1000);
        }
    }

    /**
     * Runs once the enter animation has ended: notifies the listener, builds the pages held back
     * during the animation and enables user scrolling.
     */
    private void initUninitializedObject() {
        if (mSessionViewEventListener != null) {
            mSessionViewEventListener.onEnterSessionViewAnimationFinished();
        }

        initUninitializedPages();

        initUninitializedObjectVariables();
    }

    private void initUninitializedPages() {
        // Builds pages 5 up to mRectangleCount - 1 and places each at the current scroll position;
        // with 20 pages the cap of nine means pages 5 to 8.
        if (mRectangleCount > 5) {
            for (int i = 5; i < mRectangleCount; i++) {
                createObject3dContent(i);
                loadThumbnailBitmap(i, i + 1);

                calculateRelativeRange(i, false, mCustomScroller.getScrollY());
            }
        }

        Log.d(TAG, "page number : " + mPageNumber);
        if (mPageNumber == PAGE_DEFAULT_VALUE) {
            // load first page
            loadThumbnailNormalBitmap(0);
        }
    }

    /**
     * Drains the queue in arrival order, uploading each bitmap.
     */
    private void doImageUpdates() {
        if (mThumbnailBitmapList != null && mThumbnailBitmapList.size() != 0) {
            do {
                Data data = mThumbnailBitmapList.get(0);
                if (data != null) {
                    pasteImageToRectangle(data);
                    mThumbnailBitmapList.remove(0);
                }
            } while (mThumbnailBitmapList.size() > 0);
        }
    }

    /**
     * Finds the built page whose mini or normal path equals the delivered path, uploads the bitmap
     * as its texture and hands the ImageData to the memory cache. Returns true at the first
     * matching page and false when the page is not built, in which case the bitmap is not used. A
     * texture upload that throws IllegalArgumentException on a recycled bitmap falls back to the
     * template and asks for the normal thumbnail again.
     */
    private boolean pasteImageToRectangle(Data data) {
        boolean found = true;
        for (int listIdx = 0; listIdx < mRectangleList.size(); listIdx++) {
            Object3dContent pageContent = (Object3dContent) (mRectangleList.get(listIdx));
            if (pageContent != null) {
                if (data == null) {
                    Log.i(TAG, "Data:" + data);
                }
                if (data.mPath == null) {
                    Log.i(TAG, "Data path:" + data.mPath);
                }
                if ((pageContent.mImagePath != null && pageContent.mImagePath.equals(data.mPath))
                || (pageContent.mImageNormalPath != null && pageContent.mImageNormalPath.equals(data.mPath))) {
                    String textureId = "rectangle_" + Integer.toString(data.mPageIndex);
                    try {
                        if (data.mBitmap != null) {
                            pageContent.updateRectBitmap(pageContent.mRectangle, data.mBitmap, textureId);
                            mBitmapManager.addBitmapToMemoryCache(data.mImgData);
                        }
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, e + ", texture id: " + textureId);
                        if (data.mBitmap != null && data.mBitmap.isRecycled()) {
                            pageContent.updateRectBitmap(pageContent.mRectangle, mTemplateBitmap, textureId);
                            ArrayList<ImageData> loadingQueue = new ArrayList<ImageData>();
                            ImageData imgData = new ImageData(1, pageContent.mImageNormalPath, this);
                            loadingQueue.add(imgData);
                            mBitmapManager.loadMain(BitmapManager.LOAD_THUMBFILE, loadingQueue);
                        }
                    }
                    return found;
                }
            }
        }

        return false;
    }

    /**
     * Starts leaving: with two or more pages the stack scrolls back to the top and the position
     * listener then triggers the leave animation; with fewer, leaving is flagged at once.
     */
    private void onBackPressed() {
        disableOnTouchListener();

        if (mRectangleList != null
                && mRectangleList.size() >= 2) {
            mbStartAnimationScrollFinished = false;
            // Re-attached because a reload or the start of a session may have left the main
            // scroller without its listener.
            mCustomScroller.setPositionListener(mScrollerOnPositionListener);

            int cnt = mRectListCenterIdx + 1;
            if (cnt <= 0) {
                cnt = 1;
            }
            // Duration grows with distance and is capped at 1.5 s: centre 8 gives cnt 9 and 600 +
            // 286 = 886 ms, centre 99 gives 2600, clamped to 1500.
            int duration = (int) (Math.sqrt(cnt) * 200 + Math.log10(cnt) * 300);
            duration = Math.min(duration, 1500);

            mbAutoBackTrackScroller = true;

            Log.d(TAG, "onBackPressed, duration is " + duration + ", page center idx: " + mRectListCenterIdx);
            mCustomScroller.scrollTo(0, 0, duration);
        } else {
            Log.d(TAG, "onBackPressed, do not do end animation , destory Object 3d Content");
            doLeaveSessionView();
        }

        mPageNumber = PAGE_DEFAULT_VALUE;
    }

    /**
     * Stops taps on page rectangles and on the label objects while leaving.
     */
    private void disableOnTouchListener() {
        for (int idx = 0; (mRectangleList != null) && (idx < mRectangleList.size()); idx++) {
            Object3dContent pageContent = (Object3dContent) (mRectangleList.get(idx));

            pageContent.mRectangle.setOnTouchListener(null);
        }

        if (mSessionObject != null) {
            mSessionObject.setOnTouchListener(null);
        }

        if (mSessionBackground != null) {
            mSessionBackground.setOnTouchListener(null);
        }
    }

    /**
     * Only drops references; removeAllObject3d is what removes the scene objects.
     */
    public void onDestroy() {
        mGLHandler = null;
        mHandler = null;
        mCustomScroller = null;
        mAnimationScroller = null;
        mFadeInOutScroller = null;
        mGContext = null;
        mContext = null;
        mBitmapManager = null;
        mBookMarkInfo = null;
        mSessionInfo = null;
        mSessionViewEventListener = null;
        mScaleDetector = null;

        Log.d(TAG, "onDestroy, end");
    }

    /**
     * Enables scene updates; the next updateScene builds the session.
     */
    private void onCreate() {
        mbUpdateScene = true;

        initCreateVariables();
    }

    /**
     * Resets per-session state; mRectangleList stays null until initializeVariables creates it,
     * and a new scale detector is made each session.
     */
    private void initCreateVariables() {
        mbFirstUpdateScene = true;
        mbStartAnimationScrollFinished = false;
        mbShowSession = false;
        mbAutoStartOffScroller = false;
        mbPageScrolling = false;
        mRectangleList = null;

        mbPageChangedIdx = -1;

        mCustomScroller.setContentHeight(0);
        mCustomScroller.setHeight(0);
        mCustomScroller.setPositionListener(null);
        mScaleDetector = new ScaleDetectorListener(mContext);
        mScaleDetector.setScaleDetectorEventListener(this);
    }

    /**
     * For each page position in [startPos, endPos) finds the built page with that page index and
     * gives it the best texture on hand: the template when there is no thumbnail path, else a
     * cached normal thumbnail, else a cached mini thumbnail. Pages with neither cached have their
     * mini path queued and loaded in one batch. Page ids must equal list positions for the match
     * to succeed.
     */
    private void loadThumbnailBitmap(int startPos, int endPos) {
        ArrayList<ImageData> tmpThumbnailPathList = new ArrayList<ImageData>();

        for (int idx = startPos; idx < endPos; idx++) {
            Data data = mThumbnailPathList.get(idx);
            boolean isLoadNormal = false;
            for (int j = 0; j < mRectangleList.size(); j++) {
                Object3dContent obj = (Object3dContent) (mRectangleList.get(j));
                if (obj.idx != data.mPageIndex) {
                    continue;
                }
                String textureId = "rectangle_" + Integer.toString(data.mPageIndex);
                if (data.mPath == null) {
                    // The template is decoded again when needed because leaving the view recycles
                    // it.
                    if(mTemplateBitmap == null){
                        decodeTemplateResource(data.mTemplateResId);
                    }

                    obj.updateRectBitmap(obj.mRectangle, mTemplateBitmap , textureId);
                } else {
                    // 1 use cached normal thumbnail
                    Data normalData = mThumbnailNormalPathList.get(idx);
                    ImageData imgData = mBitmapManager.getImageDataByKey(normalData.mPath);
                    //check imgData validation
                    if (imgData != null && imgData.getBitmap() != null && !imgData.getBitmap().isRecycled()) {
                        isLoadNormal = true;
                        obj.updateRectBitmap(obj.mRectangle, imgData.getBitmap(), textureId);
                    } else {
                        imgData = null;
                    }
                    // Leaves the page search once a cached texture has been applied.
                    if (isLoadNormal) {
                        break;
                    }
                    // 2 use cached mini thumbnail
                    imgData = mBitmapManager.getImageDataByKey(data.mPath);
                    //check imgData validation
                    if (imgData != null && imgData.getBitmap() != null && !imgData.getBitmap().isRecycled()) {
                        isLoadNormal = true;
                        obj.updateRectBitmap(obj.mRectangle, imgData.getBitmap(), textureId);
                        break;
                    } else if (!isLoadNormal) {
                        ImageData imgData1 = new ImageData(1, data.mPath, this);
                        tmpThumbnailPathList.add(imgData1);
                    }
                }
                break;
            }
        }

        if (tmpThumbnailPathList.size() > 0) {
            mBitmapManager.loadMain(BitmapManager.LOAD_THUMBFILE, tmpThumbnailPathList);
            tmpThumbnailPathList.clear();
        }
    }

    /**
     * Cancels pending loads of the normal thumbnails for page positions [cancelIdxStart,
     * cancelIdxEnd); pages without a path are skipped.
     */
    private void cancelThumbnailBitmap(int cancelIdxStart, int cancelIdxEnd) {
        ArrayList<ImageData> cancelQueue = new ArrayList<ImageData>();
        for (int idx = cancelIdxStart; idx < cancelIdxEnd; idx++) {
            Data data = mThumbnailNormalPathList.get(idx);
            if (data.mPath != null) {
                ImageData imgData = new ImageData(1, data.mPath);
                cancelQueue.add(imgData);
            }
        }
        if (cancelQueue.size() > 0) {
            mBitmapManager.cancelMain(BitmapManager.LOAD_THUMBFILE, cancelQueue);
            cancelQueue.clear();
        }
    }

    /**
     * Applies the fade scroller position (0 to 216) as alpha to the label text and background and
     * makes both visible, even at alpha 0.
     */
    private void updateSessionObject() {
        int alpha = mFadeInOutScroller.getScrollY();

        if (mSessionBackground != null) {
            mSessionBackground.defaultColor(new Color4(0, 0, 0, alpha));
            mSessionBackground.setVisibility(View.VISIBLE);
        }
        if (mSessionObject != null) {
            mSessionObject.defaultColor(new Color4(255, 255, 255, alpha));
            mSessionObject.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Steps the enter/leave animation for pages 4 down to 1: each built page gets the next
     * animation slot (4, 3, 2, 1) and a count index counting down from the number of initially
     * built pages minus one. With three pages, page 2 gets slot 4 and count 2, page 1 slot 3 and
     * count 1. Page 0 is not moved here.
     */
    private void onAnimationPositionChanged() {
        int animationIdx = 4;
        int initCount = getInitRectCount();
        int cntIdx = initCount - 1;
        Object3dContent obj = null;

        for (int idx = 4; idx > 0; idx--) {
            boolean hasObj = false;
            int listIdx = 0;

            for (listIdx = 0; listIdx < mRectangleList.size(); listIdx++) {
                obj = (Object3dContent) (mRectangleList.get(listIdx));
                if (obj.idx == idx) {
                    hasObj = true;
                    break;
                }
            }

            if (hasObj) {
                calculateAnimationPositionChanged(animationIdx, cntIdx, obj, listIdx);

                animationIdx--;
                cntIdx--;
            }
        }
    }

    // animationIdx -> [1, 4]
    private void calculateAnimationPositionChanged(int animationIdx, int cntIdx, Object3dContent obj, int listIdx) {
        int realY = 0;
        int rangeIdx = 4 - animationIdx;
        int diff = (int) (mOneRectHeight * cntIdx + rangeIdx * 600);

        switch (animationIdx) {
        case 1:
        case 2:
        case 3:
            if (mAnimationScroller.getScrollY() < rangeIdx * 600) {
                obj.mPage.setVisibility(View.GONE);
            } else {
                obj.mPage.setVisibility(View.VISIBLE);
                realY = diff - mAnimationScroller.getScrollY();
            }
            break;
        case 4:
            realY = diff - mAnimationScroller.getScrollY();
            break;
        default:
            break;
        }

        // A positive realY is used as a pretend scroll position with animated tilt and depth;
        // otherwise the page is placed at its resting spot for scroll 0.
        if (realY > 0) {
            calculateRelativeRange(listIdx, true, realY);
        } else {
            calculateRelativeRange(listIdx, false, 0);
        }
    }

    /**
     * Loads the book data, sizes everything, shows the label and builds up to five pages. With a
     * start page the enter animation jumps to its end and the finish flag is set directly;
     * otherwise page 0 is placed and the animation plays only when there are at least two pages.
     */
    private void initSessionView() {
        loadThumbnailPath();
        loadThumbnailNormalPath();
        loadBookMarkInfo();
        loadSessionInfo();

        initializeVariables();

        fadeInSessionLabel();

        initObject3dContent();

        if (mPageNumber > PAGE_DEFAULT_VALUE) {
            initStartAnimationVariables(false);

            mbStartAnimationScrollFinished = true;
        } else {
            calculateRelativeRange(0, false, mCustomScroller.getScrollY());

            if (mRectangleCount >= 2) {
                initStartAnimationVariables(true);
            } else {
                mbStartAnimationScrollFinished = true;
            }
        }
    }

    private void initFadeInOutScroller() {
        // 216 is the label's full alpha, so the fade scroller's range is exactly the alpha range.
        mFadeInOutScroller.setContentHeight(216);
        mFadeInOutScroller.setPositionListener(mScrollerOnFadeInOutListener);
    }

    /**
     * The animation covers one page plus 600 per extra built page beyond two and lasts 150 ms plus
     * 80 ms per extra page; five pages give 2100 units in 390 ms, while a single page gives -300,
     * clamped to 0.
     */
    private void initStartAnimationVariables(boolean hasAnimation) {
        int initCount = getInitRectCount();
        mAnimationHeight = (int) (mOneRectHeight + (initCount - 2) * 600);
        if (mAnimationHeight < 0) {
            mAnimationHeight = 0;
        }

        int duration = (int) (150 + (initCount - 2) * 80);

        if (hasAnimation) {
            mAnimationScroller.setContentHeight(mAnimationHeight);
            mAnimationScroller.setPositionListener(mScrollerOnAnimationListener);
            mAnimationScroller.scrollTo(0, mAnimationHeight, duration);
        } else {
            mAnimationScroller.setContentHeight(mAnimationHeight);
            mAnimationScroller.setPositionListener(mScrollerOnAnimationListener);
            mAnimationScroller.scrollTo(0, mAnimationHeight, 0);
        }
    }

    /**
     * Same range as the enter animation, scrolled back to 0; finishing at 0 flags leaving.
     */
    private void initLeaveAnimationVariables() {
        int initCount = getInitRectCount();
        mAnimationHeight = (int) (mOneRectHeight + (initCount - 2) * 600);
        if (mAnimationHeight < 0) {
            mAnimationHeight = 0;
        }

        int duration = (int) (150 + (initCount - 2) * 80);

        mAnimationScroller.setContentHeight(mAnimationHeight);
        mAnimationScroller.setPositionListener(mScrollerOnAnimationListener);
        mAnimationScroller.scrollTo(0, 0, duration);
    }

    /**
     * Reads page id, thumbnail path (null means the template is shown) and background resource id
     * for each page's mini thumbnail.
     */
    private void loadThumbnailPath() {
        mThumbnailPathList.clear();
        ArrayList<HashMap<String, Object>> bookInfo = NoteUtil.getPagesThumbnailInfo(mBookUuid, PageThumbConfig.TYPE_MINI);

        if (bookInfo.size() != 0) {
            for (HashMap<String, Object> thumbnailInfo : bookInfo) {
                Data data = new Data();
                data.mPageIndex = Integer.parseInt(thumbnailInfo.get("Page_Id").toString());
                data.mPath = (String) thumbnailInfo.get("Page_Thumbnail");
                data.mTemplateResId = Integer.parseInt(thumbnailInfo.get("Book_Background").toString());

                mThumbnailPathList.add(data);
            }
        }
    }

    private void loadThumbnailNormalPath() {
        mThumbnailNormalPathList.clear();
        ArrayList<HashMap<String, Object>> bookInfo = NoteUtil.getPagesThumbnailInfo(mBookUuid, PageThumbConfig.TYPE_NORMAL);

        if (bookInfo.size() != 0) {
            for (HashMap<String, Object> thumbnailInfo : bookInfo) {
                Data data = new Data();
                data.mPageIndex = Integer.parseInt(thumbnailInfo.get("Page_Id").toString());
                data.mPath = (String) thumbnailInfo.get("Page_Thumbnail");
                data.mTemplateResId = Integer.parseInt(thumbnailInfo.get("Book_Background").toString());

                mThumbnailNormalPathList.add(data);
            }
        }
    }

    /**
     * The cleared array is then replaced by a new one from NoteUtil; the page height is loaded
     * with it because bookmark positions are scaled by it.
     */
    private void loadBookMarkInfo() {
        mBookMarkInfo.clear();
        mBookMarkInfo = NoteUtil.getBookmarkInfoByPage(mBookUuid);

        mFullPageHeight = NoteBookUtils.loadNotePageHeight(mBookUuid);
    }

    private void loadSessionInfo() {
        mSessionInfo.clear();
        mSessionInfo = NoteBookUtils.loadNoteSectionToSparseArray(mBookUuid);
    }

    /**
     * Maps a bookmark start measured down from the top of the page into a 3D y for the bookmark's
     * centre, with y pointing up. A page 7 high, a full page height of 1400 and a 40-pixel
     * bookmark: start 700 gives 3.5 - 3.5 - 0.1 = -0.1.
     */
    private float getBookMark3dYCoordinate(float f2dY) {
        float y2d = f2dY;

        float pageHeight = mFullPageHeight;
        float f3dY = mRectangleHeight * y2d / pageHeight;

        float bookMark3dHeight = mBookMarkHeight * mRectangleHeight / pageHeight;
        float center = mRectangleHeight / 2;

        return (center - f3dY - bookMark3dHeight/2);
    }

    public float getRectangleHeight() {
        return mRectangleHeight;
    }

    public float getRectangleWidth() {
        return mRectangleWidth;
    }

    /**
     * Creates the background panel once, computes the scroll range, sizes the pages, caps the
     * built page count at nine and sets up the label and template for the session.
     */
    private void initializeVariables() {
        if (mBackgroundPanel == null) {
            mBackgroundPanel = new Rectangle(getGContext(), 15f, 15f, 30, 30);
            mBackgroundPanel.setOnTouchListener(mTouchListener);
            mBackgroundPanel.setBackgroundResource(R.drawable.listbg);
            mBackgroundPanel.doubleSidedEnabled(true);
            mBackgroundPanel.position().z = -8;
            mBackgroundPanel.name("SessionView background");
            addChild(mBackgroundPanel);
        }

        mContentHeight = (int) (300.0f * (mThumbnailPathList.size() - 1));
        if (mThumbnailPathList.size() - 1 > 0) {
            mOneRectHeight = (float) mContentHeight / (mThumbnailPathList.size() - 1);
        }

        mRectListCenterIdx = -1;
        mRectListLastCenterIdx = -1;

        initializeRectangleSize();

        mRectangleCount = mThumbnailPathList.size();
        if (mRectangleCount > 9) {
            mRectangleCount = 9;
        }
        mRectangleList = new ArrayList<Object>();

        initFadeInOutScroller();

        if (mContainer == null) {
            mContainer = new Object3dContainer(mGContext);
            addChild(mContainer);
        }

        // The label and template exist only when the book has pages; every page shares the
        // template decoded from the first page's background.
        if (mRectangleCount > 0) {
            initSessionLable();
            decodeTemplateResource(mThumbnailPathList.get(0).mTemplateResId);
        }
    }

    /**
     * Page height is 70% of the view, which in world units is 0.7 × the plane height; the width
     * follows from the configured page ratio.
     */
    private void initializeRectangleSize() {
        mWorldPlane = mGContext.getRenderer().getWorldPlaneSize(0.0f);
        mVirtualRectHeight = mGContext.getRenderer().getHeight() * 0.7f;
        mRotateStartPoint = mWorldPlane.y / 1.42f;

        mRectangleHeight = (float)(mVirtualRectHeight / mGContext.getRenderer().getHeight() * mWorldPlane.y);
        mRectangleWidth = mRectangleHeight / NoteUtil.getSessionViewPageSizeRatio(mContext);

        // The depth resource is read as text and parsed as a float.
        mPageScaleDepth = Float.parseFloat(mContext.getResources().getString(R.dimen.page_scale_depth));

        Log.d(TAG, "session view: "
                + ", page height is " + mVirtualRectHeight
                + ", scale depth : " + mPageScaleDepth);
    }

    /**
     * Returns the distance in dp so the click threshold does not depend on screen density.
     */
    private float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        float distanceInPx = (float) Math.sqrt(dx * dx + dy * dy);
        return pxToDp(distanceInPx);
    }

    private float pxToDp(float px) {
        DisplayMetrics displayMetrics =  mContext.getResources().getDisplayMetrics();
        float dp = px / ( displayMetrics.density);
        return dp;
    }

    /**
     * Opens the page editor at mClickPageIdx and clears any pending page change so a later reload
     * does not reuse it.
     */
    private void startFullPageActivity() {
        mbPageChangedIdx = -1;

        Intent i = new Intent("com.galdador.android.intent.action.NOTE_EDIT");
        i.setClassName("com.galdador.android.acernote", "com.galdador.android.acernote.ui.FullPageActivity");
        i.putExtra("book_uuid", mBookUuid);
        i.putExtra("page_index", mClickPageIdx);
        ((Activity) mContext).startActivity(i);
    }

    /**
     * Feeds a synthetic event with the given action to the scroller, used to stop its current
     * tracking or fling.
     */
    private void createScrollerMotionEvent(CustomScroller scroller, int action) {
        if (scroller != null) {
            MotionEvent ev = MotionEvent.obtain(0, 0, action, 0, 0, 0);
            scroller.processScroll(ev);
            ev.recycle();
        }
    }

    /**
     * Stores the page index from the intent (1 when absent); updateScene applies it on its next
     * pass.
     */
    public void onReceive(Context context, Intent intent) {
        mbPageChangedIdx = intent.getExtras().getInt("page_index", 1);

        mbReceivePageChanged = true;
    }

    /**
     * Tears down all pages and the label, then rebuilds the session starting at the last received
     * page index; with -1 the enter animation plays again.
     */
    private void doReloadSessionView() {
        destorySessionViewPage();

        destoryArrayList();

        setPageNumber(mbPageChangedIdx);

        initSessionView();
    }

    /**
     * Asks the BitmapManager to drop the mini thumbnails of every page that has a path.
     */
    private void removeBitmap() {
        ArrayList<ImageData> removeQueue = new ArrayList<ImageData>();

        for (int idx = 0; idx < mThumbnailPathList.size(); idx++) {
            if(mThumbnailPathList.get(idx).mPath != null){
                ImageData data = new ImageData(1, mThumbnailPathList.get(idx).mPath);
                removeQueue.add(data);
                mBitmapManager.removeBitmap(BitmapManager.LOAD_THUMBFILE, removeQueue);
            }
        }
        removeQueue.clear();
    }

    /**
     * Jumps immediately; page 3 with 300 per page scrolls to 900.
     */
    private void scrollToPageChangedIdx(int pageIdx) {
        int y = (int) (mOneRectHeight * pageIdx);
        if (mCustomScroller != null) {
            mCustomScroller.scrollTo(0, y, 0);
        }
    }

    /**
     * The normal-thumbnail list is left alone here; loadThumbnailNormalPath clears it when the
     * session is rebuilt.
     */
    private void destoryArrayList() {

        mThumbnailPathList.clear();
        mRectangleList.clear();
        mRectangleList = null;
    }

    /**
     * Builds up to five pages and requests their thumbnails in one batch.
     */
    private void initObject3dContent() {
        int initCount = getInitRectCount();
        Log.d(TAG, "initObject3dContent , initCount is " + initCount);
        for (int i = 0; i < initCount; i++) {
            createObject3dContent(i);
        }
        loadThumbnailBitmap(0, initCount);
    }

    /**
     * Requests the normal-size thumbnail for one page position, which must be within the list;
     * pages without a path get nothing.
     */
    private void loadThumbnailNormalBitmap(int idx){
        if (mThumbnailNormalPathList.size() > 0) {
            ArrayList<ImageData> list = new ArrayList<ImageData>();
            Data data = mThumbnailNormalPathList.get(idx);
            if (data.mPath != null) {
                ImageData imgData = new ImageData(1, data.mPath, this);
                list.add(imgData);
            }
            if (list.size() > 0) {
                mBitmapManager.loadMain(BitmapManager.LOAD_THUMBFILE, list);
                list.clear();
            }
        }
    }
    /**
     * The number of pages built before and during the enter animation: at most five.
     */
    private int getInitRectCount() {
        int initCount;
        if (mRectangleCount > 5) {
            initCount = 5;
        } else {
            initCount = mRectangleCount;
        }
        return initCount;
    }

    /**
     * Decodes the template only when none is held, using purgeable and mutable options.
     */
    private void decodeTemplateResource(int id) {
        if(mTemplateBitmap==null){
            InputStream inputStream = mContext.getResources().openRawResource(id);

            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPurgeable = true;
            opt.inMutable = true;

            mTemplateBitmap = BitmapFactory.decodeStream(inputStream, null, opt);

            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the page objects for page position idx, which must be valid in both path lists, and
     * appends them to mRectangleList.
     */
    private void createObject3dContent(int idx) {
        String objName = "rectangle_" + Integer.toString(idx);
        Object3dContent obj = new Object3dContent();
        obj.idx = idx;
        obj.mStartY = 1.0f * idx;
        obj.initPage(objName);
        obj.mImagePath = mThumbnailPathList.get(idx).mPath;
        // add for loading the normal page
        obj.mImageNormalPath = mThumbnailNormalPathList.get(idx).mPath;

        mRectangleList.add(obj);
    }

    /**
     * offset is the page's distance from the scroll position in pages, negative for pages before
     * it. mRangeIdx is the band: (-1, 0] is 0, (0, 1] is 1, (-2, -1] is -1 and so on; offset -0.5
     * gives 0, 0.5 gives 1, 1.01 gives 2. The page is then positioned and its bookmarks faded.
     */
    private void calculateRelativeRange(int listIdx, boolean doAnimation, int scrollY) {
        if (mRectangleList.size() > 0) {
            Object3dContent myobj = (Object3dContent) (mRectangleList.get(listIdx));

            float offset = myobj.mStartY - scrollY / 300.0f;
            float iOffset = offset * 100;
            if (offset <= 0) {
                myobj.mRangeIdx = (int) iOffset / 100;
            } else {
                myobj.mRangeIdx = ((int) (iOffset - 1f) / 100) + 1;
            }
            calculateObjectPosition(listIdx, offset);

            if (doAnimation) {
                calculateAnimationObjectPosition(listIdx, offset);
            }

            updateBookMarkObject(myobj);
        }
    }

    /**
     * Bookmark alpha falls from 255 at the centre to 0 at ±mRotateStartPoint, beyond which they
     * are hidden; with that distance at 5, a page at y 2.5 gets alpha 127. A visibility of 0
     * equals View.VISIBLE.
     */
    private void updateBookMarkObject(Object3dContent myobj) {
        int alpha;
        int visibility = 0;

        float range = mRotateStartPoint;
        if (myobj.mPage.position().y < range && myobj.mPage.position().y >= 0) {
            float tmpAlpha = 255 - myobj.mPage.position().y / range * 255;
            alpha = (int) tmpAlpha;
        } else if (myobj.mPage.position().y > -1 * range && myobj.mPage.position().y < 0) {
            float tmpAlpha = 255 - Math.abs(myobj.mPage.position().y) / range * 255;
            alpha = (int) tmpAlpha;
        } else {
            alpha = 0;
            visibility = View.INVISIBLE;
        }

        List<NoteUtil.BookmarkInfo> listInfo = mBookMarkInfo.get(myobj.idx);

        if (listInfo != null) {
            for (int bkInfo = 0; bkInfo < listInfo.size(); bkInfo++) {
                myobj.mBookmarks[bkInfo].normalsEnabled(false);
                myobj.mBookmarks[bkInfo].defaultColor(new Color4(255, 255, 255, alpha));
                myobj.mBookmarks[bkInfo].setVisibility(visibility);
            }
        }
    }

    // check mRangeIdx
    private void calculateObjectPosition(int listIdx, float offset) {
        Object3dContent obj = (Object3dContent) (mRectangleList.get(listIdx));
        float rangeStartPoint = 0, rangeEndPoint = 0, realOffsetStartPoint = 0;
        float rotateStartPoint = 0, rotateEndPoint = 0;
        float scaleStartPoint = 0, scaleEndPoint = 0;

        if (obj.mRangeIdx == 0) {
            rangeStartPoint = 0;
            rangeEndPoint = mRotateStartPoint;
            realOffsetStartPoint = obj.mRangeIdx * 1.0f;
            rotateStartPoint = 0;
            rotateEndPoint = -40.0f;
            scaleStartPoint = 0;
            scaleEndPoint = mPageScaleDepth;
        } else if (obj.mRangeIdx == 1) {
            rangeStartPoint = mRotateStartPoint * -1;
            rangeEndPoint = 0;
            realOffsetStartPoint = obj.mRangeIdx * 1.0f;
            rotateStartPoint = 40.0f;
            rotateEndPoint = 0;
            scaleStartPoint = mPageScaleDepth;
            scaleEndPoint = 0;
        } else if (obj.mRangeIdx <= -1) {
            int newIdx = Math.abs(obj.mRangeIdx);
            rangeStartPoint = mRotateStartPoint + 0.25f * (newIdx - 1);
            rangeEndPoint = mRotateStartPoint + 0.25f * (newIdx);
            realOffsetStartPoint = obj.mRangeIdx * 1.0f;
            rotateStartPoint = -40.0f;
            rotateEndPoint = -40.0f;
            scaleStartPoint = mPageScaleDepth;
            scaleEndPoint = mPageScaleDepth;
        } else if (obj.mRangeIdx >= 2) {
            int newIdx = obj.mRangeIdx;
            rangeStartPoint = (mRotateStartPoint + 0.25f * (newIdx - 1)) * -1;
            rangeEndPoint = (mRotateStartPoint + 0.25f * (newIdx - 2)) * -1;
            realOffsetStartPoint = obj.mRangeIdx * 1.0f;
            rotateStartPoint = 40.0f;
            rotateEndPoint = 40.0f;
            scaleStartPoint = mPageScaleDepth;
            scaleEndPoint = mPageScaleDepth;
        }

        obj.mPage.position().x = 0;

        float newY = (rangeEndPoint - rangeStartPoint) / 1.0f * (realOffsetStartPoint - offset) + rangeStartPoint;
        obj.mPage.position().y = newY;

        float rotX = (rotateEndPoint - rotateStartPoint) / 1.0f * (realOffsetStartPoint - offset) + rotateStartPoint;
        obj.mPage.rotation().x = rotX;

        float scaleZ = (scaleEndPoint - scaleStartPoint) / 1.0f * (realOffsetStartPoint - offset) + scaleStartPoint;
        obj.mPage.position().z = scaleZ;
    }

    /**
     * Enables user scrolling once the enter animation is over; a book without pages keeps a
     * scroller with no content. A start page is jumped to and the label hides after 3 s, otherwise
     * after 2 s (4 s for a single page).
     */
    private void initUninitializedObjectVariables() {
        if (mRectangleCount == 0) {
            return;// no note
        }
        mCustomScroller.setContentHeight(mContentHeight);
        mCustomScroller.setPadding(210);
        mCustomScroller.setPositionListener(mScrollerOnPositionListener);

        if (mPageNumber > PAGE_DEFAULT_VALUE) {
            mbAutoStartOffScroller = true;

            scrollToPageChangedIdx(mPageNumber);

            // hide session label
            postDelayedFadeOutSessionLabel(3 * 1000);
        } else {
            // hide session label
            postDelayedFadeOutSessionLabel(mRectangleCount > 1 ? 2 * 1000 : 4 * 1000);
        }
    }

    private void postDelayedFadeOutSessionLabel(long delayMillis) {
        if (mGLHandler != null) {
            mGLHandler.removeCallbacks(mFadeOutSessionLabel);
            mGLHandler.postDelayed(mFadeOutSessionLabel, delayMillis);
        }
    }

    /**
     * During the enter animation, replaces the tilt and depth of bands 1 to 3 with steeper, deeper
     * values while keeping the y from calculateObjectPosition; other bands are left as they are.
     */
    private void calculateAnimationObjectPosition(int listIdx, float offset) {
        Object3dContent obj = (Object3dContent) (mRectangleList.get(listIdx));
        float realOffsetStartPoint = 0;
        float rotateStartPoint = 0, rotateEndPoint = 0;
        float scaleStartPoint = 0, scaleEndPoint = 0;

        if (obj.mRangeIdx == 1) {
            realOffsetStartPoint = obj.mRangeIdx * 1.0f;
            rotateStartPoint = 20.0f;
            rotateEndPoint = 0;
            scaleStartPoint = -3;
            scaleEndPoint = -4;
        } else if (obj.mRangeIdx == 2) {
            realOffsetStartPoint = obj.mRangeIdx * 1.0f;
            rotateStartPoint = 25.0f;
            rotateEndPoint = 20.0f;
            scaleStartPoint = -1.9f;
            scaleEndPoint = -3;
        } else if (obj.mRangeIdx == 3) {
            realOffsetStartPoint = obj.mRangeIdx * 1.0f;
            rotateStartPoint = 30.0f;
            rotateEndPoint = 25.0f;
            scaleStartPoint = mPageScaleDepth;
            scaleEndPoint = -1.9f;
        } else {
            return;
        }

        float rotX = (rotateEndPoint - rotateStartPoint) / 1.0f * (realOffsetStartPoint - offset) + rotateStartPoint;
        obj.mPage.rotation().x = rotX;

        float scaleZ = (scaleEndPoint - scaleStartPoint) / 1.0f * (realOffsetStartPoint - offset) + scaleStartPoint;
        obj.mPage.position().z = scaleZ;
    }

    private void doLeaveAnimation() {
        initLeaveAnimationVariables();
    }

    /**
     * Always takes the first entry (the index goes down and up again, staying 0) until the list is
     * empty, then removes the label objects.
     */
    private void destorySessionViewPage() {
        if (mRectangleList != null) {
            for (int listIdx = 0; mRectangleList.size() > 0; listIdx--, listIdx++) {
                Object3dContent tmpObj = (Object3dContent) (mRectangleList.get(listIdx));
                cancelThumbnailBitmap(tmpObj.idx, tmpObj.idx + 1);
                doDeleteObject3dContainer(tmpObj);

                mRectangleList.remove(listIdx);
            }

            deleteSessionObject();
        }
    }

    /**
     * Ends the session: stops scene updates, cancels the pending label fade and reload messages,
     * recycles the template and notifies the listener. The page objects stay until
     * removeAllObject3d or the next rebuild.
     */
    private void onLeaveSessionView() {
        mbUpdateScene = false;
        if (mGLHandler != null) {
            mGLHandler.removeCallbacks(mFadeOutSessionLabel);
        }

        if (mHandler != null) {
            mHandler.removeMessages(MSG_RELOAD_ONE_PAGE);
        }

        if(mTemplateBitmap!=null && !mTemplateBitmap.isRecycled()){
            mTemplateBitmap.recycle();
            mTemplateBitmap = null;
        }

        if (mSessionViewEventListener != null) {
            mSessionViewEventListener.onLeaveSessionViewAnimationFinished();
        }
    }

    /**
     * mVisible is set to GONE first so deleteRectangle also frees the shared template texture.
     */
    public void removeAllObject3d() {
        mVisible = View.GONE;
        destorySessionViewPage();

        if (mContainer != null) {
            removeChild(mContainer);
            mContainer = null;
        }

        if (mBackgroundPanel != null) {
            mBackgroundPanel.setOnTouchListener(null);
            mBackgroundPanel.setBackgroundResource(0);
            removeChild(mBackgroundPanel);
            mBackgroundPanel = null;
        }

        if (numChildren() > 0) {
            Log.e(TAG, "fails to release memory , numChildren is :" + numChildren());
        }

        Log.d(TAG, "remove all object.");
    }

    /**
     * Only flags leaving; onLeaveSessionView runs on the next updateScene.
     */
    private void doLeaveSessionView() {

        mbLeaveSessionView = true;
    }

    /**
     * Every scroll step may swap pages and then re-places every built page.
     */
    private void onScrollYChanged() {
        doAddAndDeleteThumbnailPage();

        for (int listIdx = 0; listIdx < mRectangleList.size(); listIdx++) {
            calculateRelativeRange(listIdx, false, mCustomScroller.getScrollY());
        }
    }

    private void doAddAndDeleteThumbnailPage() {
        // check the idx of mRectangleList and the mThumbnailPathList
        // add one texture bitmap or delete one texture bitmap.
        calculateRectListCenterIdx();

        mRectStartIdx = mRectListCenterIdx - 4;
        mRectEndIdx = mRectListCenterIdx + 4;
        // check center index, add one or delete one
        if (mRectListLastCenterIdx < mRectListCenterIdx) {
            // up , will add one next page and delete one prev page
            doScrollUp();
        } else if (mRectListLastCenterIdx > mRectListCenterIdx) {
            // down , will add one prev page and delete one next page
            doScrollDown();
        }
    }

    /**
     * Scrolling toward earlier pages: pages past the window's end are dropped, but never pages 0
     * to 8, and the same number of pages is built from the window's start, skipping negative
     * indices. With the centre moving from 10 to 9 the window becomes 5 to 13, page 14 is dropped
     * and page 5 built.
     */
    private void doScrollDown() {
        // delete next page idx
        int deleteCnt = 0;
        for (int listIdx = 0; listIdx < mRectangleList.size(); listIdx++) {
            Object3dContent tmpObj = (Object3dContent) (mRectangleList.get(listIdx));
            if (tmpObj.idx > mRectEndIdx && tmpObj.idx >= 9) {
                cancelThumbnailBitmap(tmpObj.idx, tmpObj.idx + 1);
                doDeleteObject3dContainer(tmpObj);

                deleteCnt++;
                mRectangleList.remove(listIdx);
                listIdx--;
            }
        }
        // add prev page idx
        int addIdx = mRectStartIdx;
        while (deleteCnt != 0) {
            if (addIdx >= 0) {
                createObject3dContent(addIdx);
                loadThumbnailBitmap(addIdx, addIdx + 1);
                for (int listIdx = 0; listIdx < mRectangleList.size(); listIdx++) {
                    Object3dContent tmpObj = (Object3dContent) (mRectangleList.get(listIdx));
                    if (tmpObj.idx == addIdx) {
                        calculateRelativeRange(listIdx, false, mCustomScroller.getScrollY());
                        break;
                    }
                }

                deleteCnt--;
                addIdx++;
            } else {
                addIdx++;
            }
        }
    }

    /**
     * Scrolling toward later pages: pages before the window are dropped only when a page nine
     * further on exists, and as many pages are built from the window's end downward, skipping
     * indices past the last page. With the centre moving from 9 to 10 the window becomes 6 to 14,
     * page 5 is dropped and page 14 built.
     */
    private void doScrollUp() {
        // delete prev page idx
        int deleteCnt = 0;
        for (int listIdx = 0; listIdx < mRectangleList.size(); listIdx++) {
            Object3dContent tmpObj = (Object3dContent) (mRectangleList.get(listIdx));
            if (tmpObj.idx < mRectStartIdx) {
                if (tmpObj.idx + 9 < mThumbnailPathList.size()) {
                    cancelThumbnailBitmap(tmpObj.idx, tmpObj.idx + 1);
                    doDeleteObject3dContainer(tmpObj);

                    deleteCnt++;
                    mRectangleList.remove(listIdx);
                    listIdx--;
                }
            }
        }
        // add next page idx
        int addIdx = mRectEndIdx;
        while (deleteCnt != 0) {
            if (addIdx < mThumbnailPathList.size()) {
                createObject3dContent(addIdx);
                loadThumbnailBitmap(addIdx, addIdx + 1);
                // A newly built page that is the requested start page also gets its normal-size
                // thumbnail.
                if (mPageNumber > 0 && addIdx == mPageNumber) {
                    loadThumbnailNormalBitmap(addIdx);
                }
                for (int listIdx = 0; listIdx < mRectangleList.size(); listIdx++) {
                    Object3dContent tmpObj = (Object3dContent) (mRectangleList.get(listIdx));
                    if (tmpObj.idx == addIdx) {
                        calculateRelativeRange(listIdx, false, mCustomScroller.getScrollY());
                        break;
                    }
                }

                deleteCnt--;
                addIdx--;
            } else {
                addIdx--;
            }
        }
    }

    /**
     * Children are removed and their textures freed before the page container is taken out of
     * mContainer.
     */
    private void doDeleteObject3dContainer(Object3dContent pageContent) {
        deletePageNumber(pageContent);
        deleteBookMark(pageContent);

        deleteRectangle(pageContent);
        deletePage(pageContent);
    }

    private void deletePageNumber(Object3dContent pageContent) {
        pageContent.mPageNumberObject.destroyLastTextRes();
        pageContent.mPage.removeChild(pageContent.mPageNumberObject);
    }

    private void deleteBookMark(Object3dContent pageContent) {
        String bookmark = "bookmark_" + Integer.toString(pageContent.idx) + "_";
        List<NoteUtil.BookmarkInfo> listInfo = mBookMarkInfo.get(pageContent.idx);

        if (listInfo != null) {
            for (int bkInfo = 0; bkInfo < listInfo.size(); bkInfo++) {
                Object3dContainer obj = pageContent.mBookmarks[bkInfo];
                String textureId = bookmark + Integer.toString(bkInfo);

                if (mGContext.getTexureManager().contains(textureId)) {
                    if (obj.getTextures().getById(textureId) != null) {
                        obj.getTextures().removeById(textureId);
                    }
                    mGContext.getTexureManager().deleteTexture(textureId);
                }
                obj.setOnTouchListener(null);

                pageContent.mPage.removeChild(obj);
            }
        }
    }

    private void deleteRectangle(Object3dContent pageContent) {
        Object3dContainer obj = pageContent.mRectangle;

        // The shared template texture is deleted from the manager only when the view is GONE,
        // because other pages may still use it; otherwise the page's own thumbnail texture is
        // freed.
        if (pageContent.mUseDefaultTemplate) {
            pageContent.mUseDefaultTemplate = false;

            if (obj.getTextures().getById("normal_template_texture") != null) {
                obj.getTextures().removeById("normal_template_texture");
            }
            if (mVisible == View.GONE && mGContext.getTexureManager().contains("normal_template_texture")) {
                mGContext.getTexureManager().deleteTexture("normal_template_texture");
            }
        } else if (mGContext.getTexureManager().contains(pageContent.mTextureId)) {
            if (obj.getTextures().getById(pageContent.mTextureId) != null) {
                obj.getTextures().removeById(pageContent.mTextureId);
            }

            mGContext.getTexureManager().deleteTexture(pageContent.mTextureId);
        }

        pageContent.mPage.removeChild(obj);
    }

    private void deletePage(Object3dContent pageContent) {
        mContainer.removeChild(pageContent.mPage);
    }

    /**
     * Shows the section of the previous centre before computing the new one, so the label follows
     * one step behind. The new centre is scrollY / 300 rounded; 450 gives 1.5, which rounds to 2.
     */
    private void calculateRectListCenterIdx() {
        if (mRectListLastCenterIdx != mRectListCenterIdx) {
            mRectListLastCenterIdx = mRectListCenterIdx;
            if (mRectListLastCenterIdx >= 0 && mSessionObject != null) {
                String session = getSessionInfoByPage(mRectListLastCenterIdx);
                mSessionObject.setText(session);
            }
        }

        if (mOneRectHeight > 0) {
            float f = mCustomScroller.getScrollY() / mOneRectHeight;
            mRectListCenterIdx = Math.round(f);
        }
    }

    /**
     * Builds the section label and its backing plate near the top-left of the page area, the plate
     * 0.001 behind the text, both hidden until the fade scroller reveals them. The text is the
     * section of the start page, or the entry at key 0.
     */
    private void initSessionLable() {
        float sessionWidth = getSessionLableWidth();
        float sessionHeight = getSessionLableHeight(sessionWidth);

        mSessionBackground = new Rectangle(mGContext, sessionWidth, sessionHeight, 1, 1, new Color4());
        mSessionBackground.doubleSidedEnabled(true);
        mSessionBackground.normalsEnabled(false);
        mSessionBackground.name("session_background");
        mSessionBackground.defaultColor(new Color4(0, 0, 0, 216));
        mSessionBackground.setOnTouchListener(mTouchListener);
        mSessionBackground.setBackgroundResource(R.drawable.session_title_mid_n);

        addChild(mSessionBackground);

        mSessionObject = new TextObject(getGContext(), sessionWidth, sessionHeight, 0);
        mSessionObject.setMaxLines(1);
        mSessionObject.setEllipsize(TextUtils.TruncateAt.END);
        mSessionObject.doubleSidedEnabled(true);
        mSessionObject.normalsEnabled(false);
        mSessionObject.name("session_text");
        mSessionObject.setTextSize(Constants.getTextSize(mGContext, mWorldPlane.y, sessionHeight, sessionHeight/3.5f));
        mSessionObject.vertexColorsEnabled(false);
        mSessionObject.setGravity(Gravity.CENTER);

        mSessionObject.setTextColor(Color.WHITE);
        mSessionObject.defaultColor(new Color4(255, 255, 255, 216));
        mSessionObject.setOnTouchListener(mTouchListener);

        mSessionObject.position().x = getSessionPositionX();
        mSessionObject.position().y = getSessionPositionY();
        mSessionObject.position().z = 0.095f;

        addChild(mSessionObject);

        mSessionBackground.position().x = mSessionObject.position().x;
        mSessionBackground.position().y = mSessionObject.position().y;
        mSessionBackground.position().z = mSessionObject.position().z
        - 0.001f;

        String sessionText;
        if (mPageNumber > PAGE_DEFAULT_VALUE) {
            sessionText = getSessionInfoByPage(mPageNumber);
        } else {
            sessionText = mSessionInfo.get(0);
        }
        mSessionObject.setText(sessionText);
        mSessionBackground.setVisibility(View.GONE);
        mSessionObject.setVisibility(View.GONE);

    }

    private void scaleSessionLable() {
        float sessionWidth = 0.0f;
        float sessionHeight = 0.0f;

        if (mSessionObject != null) {
            sessionWidth = getSessionLableWidth();
            sessionHeight = getSessionLableHeight(sessionWidth);

            mSessionObject.setTextSize(Constants.getTextSize(mGContext, mWorldPlane.y, sessionHeight, sessionHeight/3.5f));
            mSessionObject.position().x = getSessionPositionX();
            mSessionObject.position().y = getSessionPositionY();
            mSessionObject.setWidth(sessionWidth);
            mSessionObject.setHeight(sessionHeight);
        }
        if (mSessionBackground != null) {
            mSessionBackground.scale().x = sessionWidth / mSessionBackground.getWidth();
            mSessionBackground.scale().y = sessionHeight / mSessionBackground.getHeight();
            mSessionBackground.position().x = mSessionObject.position().x;
            mSessionBackground.position().y = mSessionObject.position().y;
        }
    }

    /**
     * Half the page width minus two margins of a fifteenth of the page width, capped at 0.8; a
     * page 4 wide gives 1.47, so the width is 0.8 and the height 0.25.
     */
    private float getSessionLableWidth() {
        float sessionMargin = mRectangleWidth / 15.0f;
        return Math.min(0.5f * mRectangleWidth - 2 * sessionMargin, 0.8f);
    }

    private float getSessionLableHeight(float sessionWidth) {
        return sessionWidth / 3.2f;
    }

    private float getSessionPositionX() {
        return mRectangleWidth / 3.0f * 0.84f * -1.0f;
    }

    private float getSessionPositionY() {
        return mRectangleHeight / 2.0f * 0.84f;
    }

    /**
     * Walks back from page to the nearest page that starts a section; with sections at 0 and 5,
     * page 7 returns the title of section 5. Returns null when none starts at or before page.
     */
    private String getSessionInfoByPage(int page) {
        int pageId = page;
        String session;
        do {
            session = mSessionInfo.get(pageId);
            pageId--;
        } while (session == null && pageId >= 0);

        return session;
    }

    private void deleteSessionObject() {
        if (mSessionObject != null) {
            mSessionObject.destroyLastTextRes();
            removeChild(mSessionObject);
            mSessionObject = null;
        }
        if (mSessionBackground != null) {
            mSessionBackground.setBackgroundResource(0);
            removeChild(mSessionBackground);
            mSessionBackground = null;
        }
    }

    /**
     * Fades the label to alpha 216 in 150 ms; fadeOutSessionLabel below takes it back to 0 in the
     * same time.
     */
    private void fadeInSessionLabel() {
        if (mFadeInOutScroller != null) {
            mFadeInOutScroller.scrollTo(0, 216, 150);
        }
    }

    private void fadeOutSessionLabel() {
        if (mFadeInOutScroller != null) {
            mFadeInOutScroller.scrollTo(0, 0, 150);
        }
    }

    /**
     * Implemented by the owner to learn when the enter and leave animations end and when a pinch
     * happens on the stack.
     */
    public interface SessionViewEventListener {
        void onEnterSessionViewAnimationFinished();
        void onLeaveSessionViewAnimationFinished();

        void onViewPinch(boolean isZoom, String uuid, int pageIdx);
    }

    public void setSessionViewEventListener(SessionViewEventListener listener) {
        mSessionViewEventListener = listener;
    }

    /**
     * Stops scrolling, reports the pinch with zoom false for the centred page and opens that page
     * in the editor.
     */
    @Override
    public void onPinchOut() {
        if (!isVisible()) {
            Log.i(TAG, "don't do pinch out @SessionView");
            return;
        }
        if (mCustomScroller != null) {
            createScrollerMotionEvent(mCustomScroller, MotionEvent.ACTION_CANCEL);
        }

        mClickPageIdx = (mRectListCenterIdx == -1) ? 0 : mRectListCenterIdx;
        if (mSessionViewEventListener != null) {
            mSessionViewEventListener.onViewPinch(false, mBookUuid, mClickPageIdx);
        }
        Log.d(TAG, "onScaleEnd, click Idx is " + mClickPageIdx);
        try {
            startFullPageActivity();
        } catch (Exception e) {
            Log.e(TAG, "startNoteListActivity Exception :" + e.toString());
        }

    }

    /**
     * Stops scrolling and reports the pinch with zoom true for the centred page; no activity is
     * started here.
     */
    @Override
    public void onPinchIn() {
        if (!isVisible()) {
            Log.i(TAG, "don't do pinch in @SessionView");
            return;
        }
        if (mCustomScroller != null) {
            createScrollerMotionEvent(mCustomScroller, MotionEvent.ACTION_CANCEL);
        }

        mClickPageIdx = (mRectListCenterIdx == -1) ? 0 : mRectListCenterIdx;

        if (mSessionViewEventListener != null) {
            Log.i(TAG, "onPinchIn: SessionView");
            mSessionViewEventListener.onViewPinch(true, mBookUuid, mClickPageIdx);
        }
    }

    /**
     * Evicts the cached mini thumbnails, then rebuilds the whole stack on the next updateScene.
     */
    public void reloadBook() {
        Log.d(TAG, "reload Book ");
        removeBitmap();
        reloadAllPages();
    }

    /**
     * A new page needs a full rebuild; otherwise the single-page reload goes through mHandler, and
     * removing pending messages first means only the latest path is processed.
     */
    public void reloadPageThumbnail(String bookUuid, String name, boolean isNewPage) {
        if (isNewPage) {
            reloadAllPages();

            Log.d(TAG, "--- reload all ---");
        } else {
            if (mHandler != null) {
                mHandler.removeMessages(MSG_RELOAD_ONE_PAGE);
                Message msg = Message.obtain();
                msg.what = MSG_RELOAD_ONE_PAGE;
                msg.obj = name;
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Detaching the position listener stops re-layouts of pages that the rebuild is about to
     * destroy.
     */
    private void reloadAllPages() {
        mbReloadAllPage = true;

        if (mCustomScroller != null) {
            mCustomScroller.setPositionListener(null);
        }
    }

    /**
     * Rebuilds the built page whose normal path equals path and requests its normal-size thumbnail
     * directly, with a brief label flash; skipped when a full reload is pending.
     */
    private void reloadOnePage(String path) {
        if (!mbReloadAllPage) {
            int addIdx = -1;
            for (int listIdx = 0; listIdx < mRectangleList.size(); listIdx++) {
                Object3dContent tmpObj = (Object3dContent) (mRectangleList.get(listIdx));
                if (tmpObj.mImageNormalPath != null
                        && tmpObj.mImageNormalPath.equals(path)) {
                    cancelThumbnailBitmap(tmpObj.idx, tmpObj.idx + 1);
                    doDeleteObject3dContainer(tmpObj);

                    mRectangleList.remove(listIdx);

                    addIdx = tmpObj.idx;
                    break;
                }
            }

            fadeInSessionLabel();

            if (addIdx >= 0) {
                createObject3dContent(addIdx);
                loadThumbnailNormalBitmap(addIdx);
                for (int listIdx = 0; listIdx < mRectangleList.size(); listIdx++) {
                    Object3dContent obj = (Object3dContent) (mRectangleList.get(listIdx));
                    if (obj.idx == addIdx) {
                        calculateRelativeRange(listIdx, false, mCustomScroller.getScrollY());
                        break;
                    }
                }

            }
            postDelayedFadeOutSessionLabel(3 * 1000);
        }
    }

    /**
     * Acts once per real orientation change, when the GL orientation matches the configuration:
     * recomputes the page size and rescales the existing pages and the label instead of rebuilding
     * them.
     */
    @Override
    protected void onConfigurationChanged(GLConfiguration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.v(TAG, "onConfigurationChanged, orientation : " + newConfig.mConfiguration.orientation
                + " , 3d orientation : " + newConfig.mOrientation
                + " , width  : " + getGContext().getRenderer().getWidth()
                + ", height : " + getGContext().getRenderer().getHeight());

        if (mLastOrientation != newConfig.mOrientation
                && newConfig.mConfiguration.orientation == newConfig.mOrientation) {
            mLastOrientation = newConfig.mOrientation;

            initializeRectangleSize();

            for (int idx = 0; (mRectangleList != null) && (idx < mRectangleList.size()); idx++) {
                Object3dContent pageObj = (Object3dContent) (mRectangleList.get(idx));

                pageObj.scalePage(idx);
            }

            scaleSessionLable();
        }
    }

    /*
     * Message processing handler
     */
    private class SessionHandler extends Handler {
        /**
         * Runs on the GL handler's looper, so reloadOnePage executes on the same thread as the
         * label fade-out.
         */
        public SessionHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_RELOAD_ONE_PAGE:
                String path = (String) msg.obj;

                reloadOnePage(path);

                break;
             default:
                break;
            }
       }
    }
}
