/*
 * Draws one notebook as a min3d scene node: a background strip, a cover quad with title and page
 * count, a column of icon buttons, and an embedded RichNoteGridView of pages. setBookInfo must run
 * before initScene, which reads the book's name and uuid while building the object tree;
 * handleOrientationConfig supplies the full-size scale factors the layout divides by.
 * performLauchLayout (the book growing to full width) and updateRollUpCoverPanel (the cover
 * rolling up while the grid rises) interpolate between two end states by step over ratio, and both
 * reposition the buttons through updateButtonSetLayout. Touches enter through dispatchTouchEvent,
 * which feeds a fling detector, a pinch detector and a tap test, and passes events to the grid
 * once the drag scroller sits at its end. Cover bitmaps reach setCoverData from BitmapManager
 * callbacks and become textures only in updateScene; onResume, onPause and onDestroy drive the
 * lifecycle, and onDestroy nulls most fields.
 */
package com.galdador.android.acernote.ui;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import min3d.component.TextObject;
import min3d.core.GContext;
import min3d.core.Object3d;
import min3d.core.Object3dContainer;
import min3d.objectPrimitives.Rectangle;
import min3d.util.CustomScroller;
import min3d.vos.Color4;
import min3d.vos.GLConfiguration;
import min3d.vos.Number3d;
import min3d.vos.Ray;
import min3d.vos.TextureVo;
import min3d.vos.Uv;

import com.galdador.android.acernote.GlobalApp;
import com.galdador.android.acernote.R;
import com.galdador.android.nativebitmap.NativeBitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Its direct children are mBackgroundContainer and mContainer, added in that order by initScene;
 * scaling them separately lets the background stretch horizontally while the rest of the book
 * keeps its proportions.
 */
public class NotebookView extends Object3dContainer {
    private static final String TAG = "NotebookView";
    /**
     * Length of the drag animation in scroller units. It is the scroller's content height and item
     * size, so the drag scroll runs from 0 (cover shown) to this value (cover rolled up and grid
     * active).
     */
    private static final int RICHVIEW_ANIME_PERIOD = 350;
    /**
     * Launch progress at which buildNoteBookLayer switches the title to its wide, large layout;
     * progress 0 selects the narrow one.
     */
    private static final int LCHVIEW_ANIME_PERIOD = 350;
    private GContext mGContext;
    private BitmapManager mBitmapManager;
    /**
     * Not used here except to be handed to the RichNoteGridView built in initScene.
     */
    private Handler mPortalHandler = null;

    /**
     * Only flings are handled. The detector is created in onAttachedToWindow and fed only while
     * this view is enabled, so it goes silent once DragHandler disables the view at full drag.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // A fling counts as a book slide only if the horizontal speed exceeds the minimum
            // fling velocity and is over 1.5 times the vertical. A positive X velocity means
            // toRight.
            ViewConfiguration vc = ViewConfiguration.get(mGContext.getContext());
            // Example: velocityX 1200 and velocityY 700 gives 1200 > 1050, so the owner gets
            // onBookSlide with toRight true, provided 1200 also exceeds the minimum fling
            // velocity.
            if (Math.abs(velocityX) > vc.getScaledMinimumFlingVelocity()
                    && Math.abs(velocityX) > 1.5f * Math.abs(velocityY)) {

                if (mNotebookListener != null) {
                    mNotebookListener.onBookSlide(mBookInfo, velocityX > 0);
                }
            }
            // Every fling is reported as consumed, whether or not it counted as a slide.
            return true;
        }
    }

    /**
     * Each constant's index is the previous one plus one, giving 0 to 4 for the real buttons and 5
     * for TOTAL, which therefore equals the button count and sizes mBtnSet. The constant's name
     * also becomes the button object's name, which is how mOnButtonClick maps a clicked object
     * back to its constant.
     */
    public enum ButtonSet {
        OVERVIEW(0, R.drawable.btn_overview),
        SETTINGS(OVERVIEW.getIndex() + 1, R.drawable.btn_setting),
        GOOGLE_DRIVE(SETTINGS.getIndex() + 1, R.drawable.btn_googledrive_normal),
        BOOKMARKS(GOOGLE_DRIVE.getIndex() + 1, R.drawable.btn_tag),
        LASTPAGE(BOOKMARKS.getIndex() + 1, R.drawable.btn_lastpage),
        /**
         * Sentinel with no drawable; every loop over values() breaks when it reaches TOTAL, so
         * only the five buttons are visited.
         */
        TOTAL(LASTPAGE.getIndex() + 1, 0);

        private int mIndex;
        private int mResId;

        private ButtonSet(int index, int resId) {
            mIndex = index;
            mResId = resId;
        }

        public int getIndex() {
            return mIndex;
        }

        public int getResId() {
            return mResId;
        }
    }

    /**
     * Callbacks from this view and its grid to the owning screen. Most calls are skipped when no
     * listener has been set.
     */
    public interface NotebookListener {
        public void onBookSlide(BookInfo bookInfo, boolean toRight);

        public void onBookPinch(BookInfo bookInfo, boolean on);

        public void onButtonClick(ButtonSet buttonSet);

        public void onBookChosen(BookInfo bookInfo);

        public void onPageSelected(int selected);

        public void onDragGrid(boolean dragging);

        public void onDragGridAnimation(int max, int scroll);

        public void onDragGridAnimationEnd(int max, int scroll);

        public void onShowEditListView(int type, int x, int y);

        public void onDestroyEditListView(int type);

        public void onUpdateUiTypeParameter(int type, int x, int y);

        public void onUpdateSeleteModeDataFinished();

        public void onGridItemPicked(boolean state);

        public void onCreatePage(String bookId, String pageId);

        public void onChangePageIndex(String bookId);

        public boolean validPageAdd(int totalPages);
    }

    /**
     * Receives positions from mDragScroller while it moves between 0 and RICHVIEW_ANIME_PERIOD,
     * and turns each one into a roll-up layout step.
     */
    public class DragHandler implements CustomScroller.ScrollerListener {

        @Override
        public void onScrollChanged(int x, int y) {
            // The scroll position is used directly as the step with the period as the ratio, so y
            // = 175 draws the roll-up half done.
            updateRollUpCoverPanel(true, RICHVIEW_ANIME_PERIOD, y);
            // At the end position the view itself is disabled, which stops dispatchTouchEvent from
            // feeding the fling detector while the grid owns the screen.
            if (y == RICHVIEW_ANIME_PERIOD) {
                setEnabled(false);
            }
            // The grid stays disabled for the whole motion; only onScrollFinished at the end
            // position turns it back on.
            if (mGridView != null && mGridView.isEnabled()) {
                mGridView.setEnabled(false);
            }

            if (mNotebookListener != null) {
                mNotebookListener.onDragGridAnimation(RICHVIEW_ANIME_PERIOD, y);
            }
            mDragScroller.mScrollY = y;
        }

        @Override
        public void onScrollFinished() {

            // The owner gets the final scroll, which tells it whether the grid ended open (350) or
            // closed (0).
            if (mNotebookListener != null) {
                mNotebookListener.onDragGridAnimationEnd(RICHVIEW_ANIME_PERIOD,
                        mDragScroller.getScroll());
            }

            // Clears the flag that handleGridViewAnimation set, so dispatchTouchEvent may forward
            // touches to the grid again.
            if (mGridAnimating) {
                mGridAnimating = false;
            }
            // Closed at 0: the grid stays inert. Open at 350: the grid takes input and the cover
            // panel is lifted in z; a scroll stopping between the two ends changes neither.
            if (mDragScroller != null && mDragScroller.getScroll() == 0) {
                if (mGridView != null && mGridView.isEnabled()) {
                    mGridView.setEnabled(false);
                }
            } else if (mDragScroller != null
                    && mDragScroller.getScroll() == RICHVIEW_ANIME_PERIOD) {
                if (mGridView != null) {
                    mGridView.setEnabled(true);
                }

                // Sets the panel's z to 0.021, in front of the grid at 0.002, so the rolled-up
                // cover is drawn over the grid.
                bringFrontCoverPanel(0.02f);
            }
        }

    }

    /**
     * Set by onResume, onPause and onDestroy and read through getState; a new view starts in
     * PAUSE.
     */
    enum State {
        RESUME,
        PAUSE,
        DESTROY
    }

    /**
     * Used as object-name prefixes; buildNoteBookLayer finds the background rectangle by checking
     * that its name contains BACKGROUND_ID.
     */
    public static final String CONTAINER_ID = "NotebookView Container";
    public static final String TITLE_ID = "NotebookView Title";
    public static final String COVER_ID = "NotebookView Cover";
    public static final String BACKGROUND_ID = "NotebookView Background";
    private BookInfo mBookInfo;
    /**
     * Holds the single background rectangle, created lazily by buildNoteBookLayer with unit height
     * and scaled to mBookHeight.
     */
    Object3dContainer mBackgroundContainer;
    /**
     * Holds the cover, title, button container and the last-page button, so the roll-up moves them
     * all by changing one y position.
     */
    Object3dContainer mPanelContainer;
    /**
     * Holds the panel, the page count, the grid and the selection mask, and is scaled uniformly by
     * the launch animation.
     */
    Object3dContainer mContainer;
    Object3dContainer mCover;
    /**
     * Written by setCoverData from bitmap callbacks and read by updateScene, which does the
     * texture upload and then clears the dirty flag.
     */
    ImageData mCoverData;
    boolean mCoverDirty;
    TextObject mTitleObj;
    TextObject mTotalPageObj;
    Object3dContainer mSelectedMask;
    Object3dContainer mBtnSetContainer;
    /**
     * Indexed by ButtonSet.getIndex(); filled in initScene and cleared in onDestroy.
     */
    Object3d[] mBtnSet;
    /**
     * Twice the platform touch slop; a press that lifts within this many pixels on both axes
     * counts as a tap.
     */
    int mTouchSlop;
    /**
     * Press and lift points for the tap test; a pinch overwrites them with extreme values so that
     * the later tap test compares against a far-off point.
     */
    Point mDown = new Point();
    Point mUp = new Point();
    /**
     * Shared by every instance and loaded at most once, by whichever of setSelected or
     * buildNoteBookLayer first finds it null.
     */
    public static Drawable sBackgroundDrawable;
    /**
     * When false, dispatchTouchEvent reports taps as onBookChosen and does not pass touches to
     * child objects; when true, taps are not reported and children get the events.
     */
    boolean mDetailMode = false;
    /**
     * True while a drag animation started by handleGridViewAnimation runs; while set,
     * dispatchTouchEvent does not forward touches to the grid.
     */
    boolean mGridAnimating = false;
    boolean mBookFocus = false;
    /**
     * When true, updateScene skips the grid's own scene update.
     */
    boolean mGridSuspend = false;

    float mOrigWidth = 0;
    float mGridTopMargin = 0;
    float mTopMargin = 0;
    /**
     * World-plane width recorded by handleOrientationConfig; shared by all instances through
     * getFullWidth.
     */
    static float sFullWidth = 0;
    /**
     * World y of the bookmarks button, recomputed by every updateButtonSetLayout call and shared
     * through getFullBookmarkIconPostion.
     */
    static float sBookrarkIconPos = 0;
    /**
     * Set by handleOrientationConfig: the uniform scale, the extra horizontal stretch, and the
     * cover's height factor and y shift at full launch.
     */
    float mFullScale = 0;
    float mFullHScale = 0;
    float mFullCoverVScale = 0;
    float mFullCoverVTrans = 0;
    /**
     * Height of the book in unscaled units, computed in buildNoteBookLayer and never less than the
     * plane height divided by mFullScale.
     */
    float mBookHeight = 0;

    /**
     * Last ratio and step applied to the launch and drag layouts, kept so a later relayout can
     * restore the same state.
     */
    int mLaunchAnimePeriod = 0;
    int mLaunchAnimeProgress = 0;
    int mDragAnimePeriod = 0;
    int mDragAnimeProgress = 0;

    ScaleDetectorListener mScaleDetectorListener;
    CustomScroller mDragScroller;
    DragHandler mDragHandler;

    private NotebookListener mNotebookListener;
    GestureDetector mGestureDetector;
    RichNoteGridView mGridView;
    /**
     * Starts as PAUSE until onResume runs.
     */
    State mState = State.PAUSE;
    /**
     * Starts at 0 and is updated only by onConfigurationChanged.
     */
    int mLastOrientation;

    /**
     * Converts the clicked object back to its ButtonSet through its name; it is attached only to
     * button icons, each named with its constant's name().
     */
    min3d.listeners.OnClickListener mOnButtonClick = new min3d.listeners.OnClickListener() {

        @Override
        public void onClick(Object3d child, List<Object3d> touched, Number3d intersectPoint) {

            if (mNotebookListener != null) {
                mNotebookListener.onButtonClick(ButtonSet.valueOf(child.name()));
            }
        }
    };

    /**
     * Stores the collaborators only: scene objects are built later in initScene, and the gesture
     * and drag machinery in onAttachedToWindow.
     */
    public NotebookView(GContext gcontext, BitmapManager bitmapManager, Handler handler) {
        super(gcontext);
        mGContext = gcontext;
        mBitmapManager = bitmapManager;
        mPortalHandler = handler;

        ViewConfiguration vc = ViewConfiguration.get(gcontext.getContext());
        // The system touch slop is doubled, so taps tolerate more finger movement than the
        // platform default.
        mTouchSlop = vc.getScaledTouchSlop() * 2;
    }

    /**
     * Builds a new gesture detector and drag scroller on every attach, both bound to the current
     * handler; the pinch listener is created only on the first attach and then reused.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        mGestureDetector = new GestureDetector(mGContext.getContext(), new GestureListener(),
                getHandler());

        // A Y-only scroller with decelerating motion; with content height and item size both 350,
        // its scroll runs from 0 to 350.
        mDragScroller = new CustomScroller(mGContext.getContext(), CustomScroller.Mode.Y,
                new DecelerateInterpolator(1.5f));
        mDragScroller.setHandler(getHandler(), getGContext().getGLSurfaceView());
        mDragScroller.setContentHeight(RICHVIEW_ANIME_PERIOD);
        mDragScroller.setItemSize(RICHVIEW_ANIME_PERIOD);
        mDragHandler = new DragHandler();
        mDragScroller.setPositionListener(mDragHandler);

        // The null check keeps one pinch listener across repeated attaches; pinch-in and pinch-out
        // reach the owner as onBookPinch with true and false.
        if (mScaleDetectorListener == null) {
            mScaleDetectorListener = new ScaleDetectorListener(mGContext.getContext());
            mScaleDetectorListener
                    .setScaleDetectorEventListener(new ScaleDetectorListener.ScaleDetectorEventListener() {

                        @Override
                        public void onPinchIn() {
                            if (mNotebookListener != null) {
                                mNotebookListener.onBookPinch(mBookInfo, true);
                            }
                        }

                        @Override
                        public void onPinchOut() {
                            if (mNotebookListener != null) {
                                mNotebookListener.onBookPinch(mBookInfo, false);
                            }
                        }
                    });
        }
    }

    public void setNotebookListener(NotebookListener pageListener) {
        mNotebookListener = pageListener;
    }

    /**
     * Any value other than VISIBLE removes the title from the panel; nothing happens before
     * initScene, because the title does not exist yet.
     */
    public void setTitleVisibility(int visible) {
        if (mTitleObj != null) {
            if (visible == View.VISIBLE) {
                mPanelContainer.addChild(mTitleObj);
            } else {
                mPanelContainer.removeChild(mTitleObj);
            }
        }
    }

    /**
     * VISIBLE shows the page count and sets the last-page button and every button in the container
     * to GONE while the container itself stays visible; any other value reverses each of these. It
     * must run after initScene, since the loops read mBtnSetContainer directly.
     */
    public void setTotalPageVisibility(int visible) {
        if (visible == View.VISIBLE) {
            if (mContainer != null && mTotalPageObj != null) {
                mTotalPageObj.setVisibility(View.VISIBLE);
            }

            if (mBtnSetContainer != null && mBtnSet[ButtonSet.LASTPAGE.getIndex()] != null) {
                mBtnSet[ButtonSet.LASTPAGE.getIndex()].setVisibility(View.GONE);
            }

            for (int i = 0; i < mBtnSetContainer.numChildren(); i++) {
                Object3d btn = mBtnSetContainer.getChildAt(i);
                btn.setVisibility(View.GONE);
            }
            mBtnSetContainer.setVisibility(View.VISIBLE);
        } else {
            if (mContainer != null && mTotalPageObj != null) {
                mTotalPageObj.setVisibility(View.GONE);
            }

            if (mBtnSetContainer != null && mBtnSet[ButtonSet.LASTPAGE.getIndex()] != null) {
                mBtnSet[ButtonSet.LASTPAGE.getIndex()].setVisibility(View.VISIBLE);
            }

            for (int i = 0; i < mBtnSetContainer.numChildren(); i++) {
                Object3d btn = mBtnSetContainer.getChildAt(i);
                btn.setVisibility(View.VISIBLE);
            }
            mBtnSetContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Selecting builds the mask once: a rectangle one unit high, stretched to mBookHeight and
     * placed at z 0.01 inside mContainer. Deselecting removes and drops it, so the next selection
     * builds a fresh one. It relies on mContainer, so initScene must have run.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        float origBookWidth = mOrigWidth;

        if (selected) {
            if (mSelectedMask == null) {
                mSelectedMask = new Rectangle(mGContext, origBookWidth, 1f, 1, 1);
                mSelectedMask.name("Selection mask");
                mSelectedMask.normalsEnabled(false);
                mSelectedMask.doubleSidedEnabled(true);
                int color = getGContext().getContext().getResources()
                        .getColor(R.color.book_item_selected);
                mSelectedMask.defaultColor(new Color4(Color.red(color), Color.green(color), Color
                        .blue(color), Color.alpha(color)));
                if (NotebookView.sBackgroundDrawable == null) {
                    NotebookView.sBackgroundDrawable = mGContext.getContext().getResources()
                            .getDrawable(R.drawable.listbg);
                }
                mSelectedMask.doubleSidedEnabled(true);
                mSelectedMask.position().z = 0.01f;
                mSelectedMask.scale().y = mBookHeight;
                mContainer.addChild(mSelectedMask);
            }
        } else {
            if (mSelectedMask != null) {
                mSelectedMask.setBackgroundResource(0);
                mContainer.removeChild(mSelectedMask);
                mSelectedMask = null;
            }
        }

    }

    /**
     * The title and page count are rewritten only when BookInfo marks those fields dirty, so an
     * unchanged book causes no texture rebuild.
     */
    public void setBookInfo(BookInfo bookInfo) {
        mBookInfo = bookInfo;
        if (mTitleObj != null && bookInfo.isDirty(BookInfo.Dirty.NAME)) {
            mTitleObj.setText(bookInfo.mName);
        }
        if (mTotalPageObj != null && bookInfo.isDirty(BookInfo.Dirty.TOTALPAGE)) {
            mTotalPageObj.setText(Integer.toString(mBookInfo.mTotal));
        }
        // The grid is renamed and rebound only when the uuid changes or it has none yet; the same
        // book with a new name keeps the grid's old name.
        if (mGridView != null
                && (mGridView.getBookUuid() == null || !bookInfo.mUuid.equals(mGridView
                        .getBookUuid()))) {

            mGridView.name(mBookInfo.mName);
            mGridView.setBookUuid(bookInfo.mUuid);
        }
    }

    public State getState() {
        return mState;
    }

    public BookInfo getBookInfo() {
        return mBookInfo;
    }

    /**
     * True for any non-zero drag scroll, including partway through an animation. It reads
     * mDragScroller, so the view must already be attached.
     */
    public boolean isGridDragged() {
        return mGridView != null && mDragScroller.getScroll() != 0;
    }

    public void setAllPagesSelected() {
        if (mGridView != null) {
            mGridView.setAllPagesSelected();
        }
    }

    public void enablePageSelected(boolean status) {
        if (mGridView != null) {
            mGridView.enablePageSelected(status);
        }
    }

    /**
     * Only the values 10 and 20 are passed on to the grid; any other value is ignored.
     */
    public void updateSelectPageData(int select) {
        switch (select) {
            case 10:
                if (mGridView != null) {
                    mGridView.updateSelectPageData(10);
                }
                break;
            case 20:
                if (mGridView != null) {
                    mGridView.updateSelectPageData(20);
                }
                break;
        }
    }

    /**
     * With a path, the grid reloads that book's thumbnail; the one-argument call in
     * reloadPageTemplate reloads by uuid alone.
     */
    public void reloadPageThumbnail(String bookUuid, String path) {
        if (mGridView != null) {
            mGridView.reloadBook(bookUuid, path);
        }
    }

    public void reloadPageTemplate(String bookUuid) {
        if (mGridView != null) {
            mGridView.reloadBook(bookUuid);
        }
    }

    /**
     * Requires mBookInfo, whose name and uuid are read throughout. handleOrientationConfig runs
     * first because the button sizes and positions below divide by mFullScale, which is still 0
     * before that call.
     */
    public void initScene() {
        handleOrientationConfig(getGContext().getGLConfiguration().mOrientation);

        mContainer = new Object3dContainer(mGContext);
        mContainer.name(CONTAINER_ID);

        mBackgroundContainer = new Object3dContainer(mGContext);
        // The book width is stored as a string resource and parsed, so it must hold a plain float
        // literal.
        mOrigWidth = Float.parseFloat(mGContext.getContext().getResources()
                .getString(R.dimen.book_width));
        // Cover
        float origBookWidth = mOrigWidth;

        // The cover is a square whose side equals the book width; the launch later rescales it
        // through mCover.scale().
        float width = origBookWidth;
        float height = origBookWidth;
        mCover = new Rectangle(mGContext, width, height, 1, 1);
        mCover.name(COVER_ID + "(" + mBookInfo.mName + ")");
        mCover.normalsEnabled(false);
        mCover.doubleSidedEnabled(true);
        // Panel and buttons
        mPanelContainer = new Object3dContainer(mGContext);
        // The panel sits 0.001 in front of the container's plane; bringFrontCoverPanel later moves
        // it between this depth and 0.021.
        mPanelContainer.position().z = 0.001f;
        // Starts at the narrow title width 1.1439999, the same width performTextMinPrecision
        // restores.
        mTitleObj = new TextObject(mGContext, 1.1439999f, -2f, 0f) {

            @Override
            protected void onManageLayerTexture() {
                // After each texture rebuild the title is centred vertically on the OVERVIEW
                // button: foldbtnY is that button's y plus the container's y plus half the button
                // side, and half the scaled text height is subtracted.
                super.onManageLayerTexture();
                float foldbtnY = mBtnSet[ButtonSet.OVERVIEW.getIndex()].position().y
                        + mBtnSetContainer.position().y + 0.28067353f / mFullScale / 2;
                position().y = foldbtnY - (float) getMeasuredHeight() / 2 * mTitleObj.scale().x;
            }

            @Override
            protected Bitmap createTextureBitmap(int width, int height, Bitmap.Config config) {

                // Prefers a NativeBitmap for the text texture and falls back to the default bitmap
                // when none could be created.
                NativeBitmap bitmap = NativeBitmap.createNativeBitmap(width, height, config);
                if (bitmap != null) {
                    return bitmap.getBitmap();
                }
                return super.createTextureBitmap(width, height, config);
            }

        };
        mTitleObj.name(TITLE_ID + "(" + mBookInfo.mName + ")");
        mTitleObj.setMaxLines(2);
        mTitleObj.setEllipsize(TextUtils.TruncateAt.END);
        // The size of the world plane at depth 0; font sizes are derived from its height so text
        // scales with the viewport.
        Number3d pSize = getGContext().getRenderer().getWorldPlaneSize(0);
        // Adjust text size with plane's height

        int size = Constants.getTextSize(mGContext, pSize.y, 0.17f, 0.0f);
        mTitleObj.setTextSize(size);
        mTitleObj.setTextColor(0xffffffff);
        mTitleObj.normalsEnabled(false);
        mTitleObj.vertexColorsEnabled(false);
        mTitleObj.defaultColor(new Color4(0xff, 0xff, 0xff, 0xff));

        Resources res = mGContext.getContext().getResources();
        // The light shadow values belong to the small layout; performTextMaxPrecision swaps in the
        // text_shadow values and performTextMinPrecision restores these.
        float phoneShadowRadius = Float.parseFloat(res
                .getString(R.dimen.text_light_shadow_radius));
        float phoneShadowDx = Float.parseFloat(res.getString(R.dimen.text_light_shadow_dx));
        float phoneShadowDy = Float.parseFloat(res.getString(R.dimen.text_light_shadow_dy));
        mTitleObj.setShadowLayer(phoneShadowRadius, phoneShadowDx, phoneShadowDy,
                Color.BLACK);
        if (mBookInfo != null) {
            mTitleObj.setText(mBookInfo.mName);
        }
        mTitleObj.position().z = 0.001f;

        // Starts at width 0.25 and height 0.175, sizes buildNoteBookLayer relies on to place the
        // count in the book's bottom-right corner.
        mTotalPageObj = new TextObject(mGContext, 0.25f, 0.175f, 0f) {

            @Override
            protected Bitmap createTextureBitmap(int width, int height, Bitmap.Config config) {

                NativeBitmap bitmap = NativeBitmap.createNativeBitmap(width, height, config);
                if (bitmap != null) {
                    return bitmap.getBitmap();
                }
                return super.createTextureBitmap(width, height, config);
            }

        };
        mTotalPageObj.normalsEnabled(false);
        mTotalPageObj.vertexColorsEnabled(false);
        size = Constants.getTextSize(mGContext, pSize.y, 0.175f, 0.175f * 0.25f);
        mTotalPageObj.setTextSize(size);
        mTotalPageObj.setTextColor(0xffffffff);
        // Right-aligned so the number grows leftward from a fixed right edge as the page count
        // gains digits.
        mTotalPageObj.setGravity(Gravity.RIGHT);
        if (mBookInfo != null) {
            mTotalPageObj.setText(Integer.toString(mBookInfo.mTotal));
        }
        mTotalPageObj.position().z = 0.001f;

        // Construct hierarchy
        addChild(mBackgroundContainer);
        mContainer.addChild(mPanelContainer);
        mContainer.addChild(mTotalPageObj);
        mPanelContainer.addChild(mCover);
        mPanelContainer.addChild(mTitleObj);
        addChild(mContainer);

        // The grid's listener passes most events straight on to mNotebookListener and adds the
        // current book uuid where the owner needs it.
        mGridView = new RichNoteGridView(getGContext(), mBitmapManager, mPortalHandler);
        mGridView.name(mBookInfo.mName);
        mGridView.setGridViewListener(new RichNoteGridView.GridViewListener() {
            @Override
            public void onItemSelected(String[] pagesUuidData) {
                if (mNotebookListener != null) {
                    if (mGridView != null) {
                        // Only the number of selected page uuids reaches the owner, not the uuids
                        // themselves.
                        mNotebookListener.onPageSelected(pagesUuidData.length);
                    }
                }
            }

            @Override
            public void onScrollFinished() {
                if (mGridAnimating) {
                    mGridAnimating = false;
                }
            }

            @Override
            public void onScrollChanged(float scroll) {
            }

            @Override
            public void onScrollRangeChanged(float range) {
                // A change in the grid's scroll range changes its visible height, which feeds
                // mBookHeight, so the whole book layout is recomputed.
                buildNoteBookLayer();
            }

            @Override
            public void onUpdateSeleteModeDataFinished() {

                if (mNotebookListener != null) {
                    mNotebookListener.onUpdateSeleteModeDataFinished();
                }
            }

            @Override
            public void onShowEditListView(int actionModeId, int pageListViewListSize,
                    int pageListViewFirstItem) {
                if (mNotebookListener != null) {
                    mNotebookListener.onShowEditListView(actionModeId, pageListViewListSize,
                            pageListViewFirstItem);
                }
            }

            @Override
            public void onDestroyEditListView(int actionModeId) {
                if (mNotebookListener != null) {
                    mNotebookListener.onDestroyEditListView(actionModeId);
                }
            }

            @Override
            public void onUpdateUiTypeParameter(int actionModeId, int firstViewPort,
                    int lastViewPort) {
                if (mNotebookListener != null) {
                    mNotebookListener.onUpdateUiTypeParameter(actionModeId, firstViewPort,
                            lastViewPort);
                }
            }

            @Override
            public void onGridItemPicked(boolean status) {
                if (mNotebookListener != null) {
                    mNotebookListener.onGridItemPicked(status);
                }
            }

            @Override
            public void onCreatePage(String pageUuid) {
                // Page creation and reordering are forwarded only while a book is bound, with that
                // book's uuid added.
                if (mBookInfo != null) {
                    mNotebookListener.onCreatePage(mBookInfo.mUuid, pageUuid);
                }
            }

            @Override
            public void onChangePageIndex() {
                if (mBookInfo != null) {
                    mNotebookListener.onChangePageIndex(mBookInfo.mUuid);
                }
            }

            @Override
            public boolean validPageAdd(int totalPages) {
                // With no listener, adding a page is refused.
                return mNotebookListener != null ? mNotebookListener.validPageAdd(totalPages)
                        : false;
            }
        });
        // The grid sits at z 0.002, in front of the panel at 0.001 until bringFrontCoverPanel
        // lifts the panel to 0.021.
        mGridView.position().z = 0.002f;
        // The grid starts disabled and takes input only after the drag scroller reaches its end.
        mGridView.setEnabled(false);
        mContainer.addChild(mGridView);

        if (mGridView != null) {
            mGridView.initScene();
        }

        // The grid is bound to the book only after its own initScene has run.
        if (mGridView != null
                && (mGridView.getBookUuid() == null || !mBookInfo.mUuid.equals(mGridView
                        .getBookUuid()))) {
            mGridView.setBookUuid(mBookInfo.mUuid);
        }

        mBtnSetContainer = new Object3dContainer(mGContext, 100, 100) {

            @Override
            protected Bitmap createTextureBitmap(int width, int height, Bitmap.Config config) {

                NativeBitmap bitmap = NativeBitmap.createNativeBitmap(width, height, config);
                if (bitmap != null) {
                    return bitmap.getBitmap();
                }
                return super.createTextureBitmap(width, height, config);
            }
        };
        mBtnSetContainer.name(mBookInfo.mName + "'s button set container");
        mBtnSetContainer.enableRenderCacheBuilder(true);

        // Five slots, one for each button, since TOTAL's index equals the button count.
        mBtnSet = new Object3d[ButtonSet.TOTAL.getIndex()];
        // Buttons stack downward from a top y of four half sides. With mFullScale 2.242 the side
        // is about 0.1252 and the spacing 0.1565, so OVERVIEW is at 0.2504, SETTINGS at 0.0939,
        // GOOGLE_DRIVE at -0.0626 and BOOKMARKS at -0.2191.
        float basePosY = (ButtonSet.TOTAL.getIndex() - 1) * 0.28067353f / mFullScale / 2;
        for (ButtonSet btn : ButtonSet.values()) {
            if (btn == ButtonSet.TOTAL) {
                break;
            }
            Object3d btnIcon = new Rectangle(mGContext, 0.28067353f / mFullScale, 0.28067353f
                    / mFullScale, 1, 1);
            btnIcon.name(btn.name());
            btnIcon.doubleSidedEnabled(true);
            btnIcon.setBackgroundResource(btn.getResId());
            btnIcon.normalsEnabled(false);
            btnIcon.vertexColorsEnabled(true);
            // LASTPAGE gets its own y here, and updateButtonSetLayout later places it again
            // independently of the stack.
            btnIcon.position().y = (btn == ButtonSet.LASTPAGE ? -3.1f / mFullScale
                    : basePosY);
            btnIcon.setOnClickListener(mOnButtonClick);
            // The last-page button goes straight into the panel, so hiding or moving the button
            // container leaves it in place; the other four share the cached container.
            if (btn != ButtonSet.LASTPAGE) {
                btnIcon.setRenderCacheEnabled(true);
                mBtnSetContainer.addChild(btnIcon);
            } else {
                mPanelContainer.addChild(btnIcon);
            }
            mBtnSet[btn.getIndex()] = btnIcon;
            // The spacing 0.3508419 is larger than the side 0.28067353, so a gap remains between
            // adjacent icons.
            basePosY -= 0.3508419f / mFullScale;
        }

        mBtnSetContainer.doubleSidedEnabled(true);
        mBtnSetContainer.normalsEnabled(false);
        mBtnSetContainer.vertexColorsEnabled(true);
        mBtnSetContainer.invalidate();
        mPanelContainer.addChild(mBtnSetContainer);

        // The callback only records the cover data; the GL texture work waits for updateScene.
        // onDestroy removes this registration using the same key, this view.
        mBitmapManager.setManagerListener(this, new BitmapManager.Callback() {

            @Override
            public void onGetBitmap(ImageData data) {
                if (data != null && data.getName() != null) {
                    String uuid = data.getName();
                    Bitmap bitmap = data.getBitmap();
                    Log.i(TAG, "Update path name " + uuid + " with bitmap(" + bitmap + ").");
                    setCoverData(data);
                }
            }
        });

        // A new book starts with its page count shown and the button column hidden, as
        // setTotalPageVisibility does for VISIBLE.
        setTotalPageVisibility(View.VISIBLE);
    }

    /**
     * Opening scrolls to the end over a duration of 400 and returns false. Closing acts only when
     * the scroll is above 0: it scrolls back to 0, moves the grid to its start, re-enables this
     * view and disables the grid, then returns true. mGridAnimating is set before either branch.
     */
    public boolean handleGridViewAnimation(boolean dragdown) {
        mGridAnimating = true;
        if (dragdown) {
            if (mDragScroller != null) {
                mDragScroller.scrollTo(0, RICHVIEW_ANIME_PERIOD, 400);
            }
        } else {
            if (mDragScroller != null && mDragScroller.getScroll() > 0) {
                mDragScroller.scrollTo(0, 0, 400);
                if (mGridView != null) {
                    mGridView.scrollTo(0, 200);
                }
                setEnabled(true);
                if (mGridView != null) {
                    mGridView.setEnabled(false);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Must run where GL calls are allowed, because it swaps textures. When the cover is dirty, the
     * old texture is always removed and the new bitmap uploaded only if it exists and is not
     * recycled; the flag is cleared either way, so a failed upload waits for the next
     * setCoverData.
     */
    public void updateScene() {
        // The texture key is this view's name, not the cover path, so each view holds at most one
        // cover texture and a new cover replaces the old one.
        String uuid = name();
        if (mCoverDirty) {
            unloadCoverTexture(uuid);
            if (mCoverData != null) {

                Bitmap bitmap = mCoverData.getBitmap();
                if (bitmap != null) {
                    if (bitmap.isRecycled()) {
                        Log.w(TAG, "Recyled cover:" + mCoverData.getName());
                    } else {
                        uploadCoverTexture(uuid, bitmap);
                        // A successful upload also puts the ImageData in the manager's memory
                        // cache, where showBookCover's getImageDataByKey can find it next time.
                        mBitmapManager.addBitmapToMemoryCache(mCoverData);
                    }
                } else {
                    Log.w(TAG, "Cover bitmap is NULL:" + mCoverData.getName());
                }
            }
            mCoverDirty = false;
        }
        // The grid is skipped while suspended or hidden; onPause sets it GONE, so a paused book
        // does no grid work.
        if (mGridView != null && !mGridSuspend && mGridView.getVisibility() == View.VISIBLE) {
            mGridView.updateScene();
        }
    }

    public static float getFullWidth() {
        return sFullWidth;
    }

    public static float getFullBookmarkIconPostion() {
        return sBookrarkIconPos;
    }

    /**
     * Recomputes mBookHeight from the grid's visible height, resizes the background and places the
     * panel, then replays the launch layout at its stored progress and the roll-up if the drag is
     * at its end. It reads mGridView and mDragScroller without checks, so it needs both initScene
     * and an attach.
     */
    private void buildNoteBookLayer() {
        mOrigWidth = Float.parseFloat(mGContext.getContext().getResources()
                .getString(R.dimen.book_width));
        mGridTopMargin = Float.parseFloat(GlobalApp.getContext().getString(
                R.dimen.book_grid_top_margin));

        float origBookWidth = mOrigWidth;

        float width = origBookWidth;
        float height = origBookWidth;

        float titleLeft = Float.parseFloat(mGContext.getContext().getResources()
                .getString(R.dimen.book_title_left_margin));

        Number3d pSize = getGContext().getRenderer().getWorldPlaneSize(0);
        // Example with book width 1.0, grid visible height 4.0 and mFullScale 2.242: 1.0 + 1.784 -
        // 0.28 = 2.504. With a plane height of 5.0 the floor below is 5 / 2.242 = 2.230, so 2.504
        // is kept.
        mBookHeight = (height + (mGridView.getVisibleHeight() / mFullScale) - 0.28f);
        mBookHeight = mBookHeight > (pSize.y / mFullScale) ? mBookHeight : (pSize.y / mFullScale);
        if (mBackgroundContainer != null) {
            // The background rectangle is created only on the first layout; later calls rescale
            // the existing one.
            if (mBackgroundContainer.numChildren() == 0) {
                Rectangle background = new Rectangle(mGContext, origBookWidth, 1f, 1, 1);
                background.name(BACKGROUND_ID + "(" + mBookInfo.mName + ")");
                background.normalsEnabled(false);
                background.doubleSidedEnabled(true);
                int color = getGContext().getContext().getResources()
                        .getColor(R.color.book_item_bg);
                background.defaultColor(new Color4(Color.red(color), Color.green(color), Color
                        .blue(color), Color.alpha(color)));
                if (NotebookView.sBackgroundDrawable == null) {
                    NotebookView.sBackgroundDrawable = mGContext.getContext().getResources()
                            .getDrawable(R.drawable.listbg);
                }
                mBackgroundContainer.addChild(background);
            }

            Object3d background = mBackgroundContainer.getChildAt(0);
            if (background != null && background.name().contains(BACKGROUND_ID)) {
                if (background.scale().y != mBookHeight) {
                    background.scale().y = mBookHeight;
                }
                background.layout(origBookWidth, background.getHeight());
            }
        }

        Object3d panel = getPanel();
        if (panel != null) {
            // Centring the panel at (mBookHeight - height) / 2 puts its top edge at mBookHeight /
            // 2, flush with the top of the book, which is centred at 0.
            panel.position().y = (mBookHeight - height) / 2;
        }

        if (mCover != null) {
            mCover.layout(width, height);
        }
        if (mGridView != null) {
            // The grid is shrunk by 1 / mFullScale so that once mContainer scales up by mFullScale
            // at full launch, the grid is drawn at scale 1.
            mGridView.scale().x = 1 / mFullScale;
            mGridView.scale().y = 1 / mFullScale;
        }
        // Replays the launch using the fixed period 350 as ratio and the stored progress as step.
        performLauchLayout(pSize, RICHVIEW_ANIME_PERIOD, mLaunchAnimeProgress);
        if (mDragScroller.getScroll() == RICHVIEW_ANIME_PERIOD) {
            updateRollUpCoverPanel(true, mDragAnimePeriod, mDragAnimeProgress);
        }
        if (mGridView != null && mDragScroller.getScroll() == RICHVIEW_ANIME_PERIOD) {
            bringFrontCoverPanel(0.02f);
        } else {
            bringFrontCoverPanel(0);
        }

        if (mTitleObj != null) {
            // Only the two end points of the launch change the title: full progress with the view
            // visible selects the wide, enlarged title, and 0 the narrow one; any other progress
            // leaves it as it is.
            if (mLaunchAnimeProgress == LCHVIEW_ANIME_PERIOD) {
                if (getVisibility() == View.VISIBLE) {
                    mTitleObj.setWidth(2.564848f);
                    int size = Constants.getTextSize(mGContext, pSize.y, 0.17f, 0.0f);
                    mTitleObj.setTextSize(size * 2.242f);
                }
            } else if (mLaunchAnimeProgress == 0) {
                mTitleObj.setWidth(1.1439999f);
                int size = Constants.getTextSize(mGContext, pSize.y, 0.17f, 0.0f);
                mTitleObj.setTextSize(size);
            }
            mTitleObj.invalidate();
            // Puts the left edge of a 1.1439999-wide title titleLeft to the right of the book's
            // left edge: the centre is -(w - 1.144) / 2 + titleLeft, so the left edge is -w / 2 +
            // titleLeft.
            mTitleObj.position().x = -(origBookWidth - 1.1439999f) / 2 + titleLeft;
        }

        if (mTotalPageObj != null) {
            // With width 0.25 and height 0.175, the count's right edge sits 0.03 inside the book's
            // right edge and its bottom edge on the book's bottom edge.
            mTotalPageObj.position().x = origBookWidth / 2 - 0.125f - 0.03f;
            mTotalPageObj.position().y = -mBookHeight / 2 + 0.0875f;
        }
        if (mSelectedMask != null) {
            mSelectedMask.layout(origBookWidth, mSelectedMask.getHeight());
        }
    }

    /**
     * Uploads only if nothing is stored under this key. The texture is inserted at index 0 so the
     * cover draws it ahead of any other texture it carries.
     */
    private void uploadCoverTexture(String uuid, Bitmap bitmap) {
        if (!getGContext().getTexureManager().contains(uuid)) {

            getGContext().getTexureManager().addTextureId(bitmap, uuid);
            TextureVo textureVo = new TextureVo(uuid);
            textureVo.repeatU = false;
            textureVo.repeatV = false;

            getCover().getTextures().add(0, textureVo);
        }
    }

    /**
     * Removes the texture both from the GL texture manager and from the cover's texture list, so
     * the two stay in step.
     */
    private void unloadCoverTexture(String uuid) {
        if (getGContext().getTexureManager().contains(uuid)) {
            getGContext().getTexureManager().deleteTexture(uuid);
            getCover().getTextures().removeById(uuid);
        }
    }

    /**
     * Only records the data and marks it dirty; null clears the cover texture at the next
     * updateScene.
     */
    public void setCoverData(ImageData data) {
        mCoverData = data;
        mCoverDirty = true;
    }

    private Object3d getCover() {
        return mCover;
    }

    private Object3d getPanel() {
        return mPanelContainer;
    }

    public DragHandler getDragHandler() {
        return mDragHandler;
    }

    /**
     * A focused book uses the full cover path with 5 as the first ImageData argument; an unfocused
     * one uses the micro cover with 10. A cache hit sets the cover at once, a miss queues a load
     * whose result arrives in onGetBitmap, and a null path does nothing.
     */
    public void showBookCover() {
        if (mBitmapManager == null || mBookInfo == null) {
            return;
        }

        ArrayList<ImageData> data = new ArrayList<ImageData>();
        String coverPath = mBookFocus ? mBookInfo.mCoverPath : mBookInfo.mMicroCoverPath;
        if (coverPath != null) {
            ImageData imageData = mBitmapManager.getImageDataByKey(coverPath);
            if (imageData != null) {
                setCoverData(imageData);
            } else {
                ImageData iData = new ImageData(mBookFocus ? 5 : 10, coverPath, this);
                data.add(iData);
                mBitmapManager.loadMain(BitmapManager.LOAD_THUMBFILE, data);
            }
        }
    }

    /**
     * Cancels pending loads for both cover paths. If either bitmap is still held by the manager
     * the current cover data is kept; otherwise it is cleared.
     */
    public void hideBookCover() {
        if (mBitmapManager == null || mBookInfo == null) {
            return;
        }

        ArrayList<ImageData> data = new ArrayList<ImageData>();
        boolean bRecycle = false;
        if (mBookInfo.mCoverPath != null) {
            ImageData iData = new ImageData(0, mBookInfo.mCoverPath);
            data.add(iData);
            if (mBitmapManager.contains(mBookInfo.mCoverPath)) {
                bRecycle = true;
            }
        }

        if (mBookInfo.mMicroCoverPath != null) {
            ImageData iData = new ImageData(0, mBookInfo.mMicroCoverPath);
            data.add(iData);
            if (mBitmapManager.contains(mBookInfo.mMicroCoverPath)) {
                bRecycle = true;
            }
        }
        mBitmapManager.cancelMain(BitmapManager.LOAD_THUMBFILE, data);
        if (!bRecycle) {
            setCoverData(null);
        }
    }

    /**
     * Drops both cover bitmaps from the manager and always clears the cover data, which differs
     * from hideBookCover, where the data can survive.
     */
    public void releaseBookCover() {
        if (mBitmapManager != null && mBookInfo != null) {
            ArrayList<ImageData> data = new ArrayList<ImageData>();
            if (mBookInfo.mCoverPath != null) {
                ImageData iData = new ImageData(0, mBookInfo.mCoverPath);
                data.add(iData);
            }

            if (mBookInfo.mMicroCoverPath != null) {
                ImageData iData = new ImageData(0, mBookInfo.mMicroCoverPath);
                data.add(iData);
            }

            if (mBitmapManager != null) {
                mBitmapManager.removeBitmap(BitmapManager.LOAD_THUMBFILE, data);
            }
        }
        setCoverData(null);
    }

    /**
     * Frees the title and count text resources, pauses the grid and hides it so updateScene skips
     * it, then cancels or drops the cover.
     */
    public void onPause() {
        mState = State.PAUSE;
        if (mTitleObj != null) {
            mTitleObj.destroyLastTextRes();
        }
        if (mTotalPageObj != null) {
            mTotalPageObj.destroyLastTextRes();
        }
        if (mGridView != null) {
            mGridView.onPause();
            mGridView.setVisibility(View.GONE);
        }
        hideBookCover();
    }

    /**
     * The title and count text is set again because onPause destroyed their text resources; then
     * the grid resumes and the cover is requested once more.
     */
    public void onResume() {
        mState = State.RESUME;

        if (mTitleObj != null && mBookInfo != null) {
            mTitleObj.setText(mBookInfo.mName);
            mTitleObj.invalidate();
        }

        if (mTotalPageObj != null && mBookInfo != null) {
            mTotalPageObj.setText(Integer.toString(mBookInfo.mTotal));
            mTotalPageObj.invalidate();
        }

        if (mGridView != null) {
            mGridView.onResume();
            mGridView.setVisibility(View.VISIBLE);
        }
        showBookCover();
    }

    /**
     * Tears down in dependency order: the buttons, the bitmap listener, the cover bitmaps and
     * texture (while mCover still exists), the grid, the text, and the containers, and then nulls
     * the references. Calling almost any other method afterwards fails on a null field.
     */
    public void onDestroy() {
        mState = State.DESTROY;
        for (ButtonSet btn : ButtonSet.values()) {
            if (btn == ButtonSet.TOTAL) {
                break;
            }
            mBtnSet[btn.getIndex()].setBackgroundResource(0);
            mBtnSet[btn.getIndex()] = null;
        }
        // Iterate backwards so that removing a child does not skip the next one
        for (int i = mBtnSetContainer.numChildren() - 1; i >= 0; i--) {
            mBtnSetContainer.setOnClickListener(null);
            mBtnSetContainer.removeChildAt(i);
        }
        if (mBitmapManager != null) {
            mBitmapManager.removeManagerListener(this);
        }
        releaseBookCover();
        unloadCoverTexture(name());
        if (mGridView != null) {
            mGridView.setGridViewListener(null);
            mGridView.onDestroy();
        }

        if (mTitleObj != null) {
            mTitleObj.destroyLastTextRes();
        }
        mTitleObj = null;

        if (mTotalPageObj != null) {
            mTotalPageObj.destroyLastTextRes();
        }

        mTotalPageObj = null;

        if (mBackgroundContainer != null) {
            mBackgroundContainer.removeAllChildren();
        }
        mBackgroundContainer = null;

        if (mPanelContainer != null) {
            mPanelContainer.setBackgroundDrawable(null);
        }
        mPanelContainer = null;
        // Runs while mContainer still exists, so the selection mask can be removed from it before
        // the container is cleared.
        setSelected(false);
        mSelectedMask = null;
        if (mContainer != null) {
            mContainer.removeAllChildren();
        }
        mContainer = null;
        removeAllChildren();
        mDown = null;
        mUp = null;
        if (mDragScroller != null) {
            mDragScroller.setPositionListener(null);
        }

        mGContext = null;
        mBitmapManager = null;

        mNotebookListener = null;
        mBookInfo = null;
        mDragScroller = null;
        mOnButtonClick = null;
        mGestureDetector = null;
    }

    public void setDetailMode(boolean on) {
        mDetailMode = on;
    }

    /**
     * Focus also decides which cover path the next showBookCover picks: the full cover when
     * focused, the micro cover otherwise.
     */
    public void setBookFocus(boolean focus) {
        mBookFocus = focus;
        if (mGridView != null) {
            mGridView.setGridFocus(focus);
        }
    }

    public boolean isBookFocus() {
        return mBookFocus;
    }

    public void setGridSuspend(boolean suspend) {
        mGridSuspend = suspend;
    }

    /**
     * Relays out only when the orientation differs from the last one seen and matches the Android
     * configuration's orientation. Starting from 0, the first consistent change always passes.
     */
    @Override
    protected void onConfigurationChanged(GLConfiguration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mLastOrientation != newConfig.mOrientation
                && newConfig.mConfiguration.orientation == newConfig.mOrientation) {
            mLastOrientation = newConfig.mOrientation;
            buildNoteBookLayer();
        }
    }

    /**
     * Example: plane width 6.0 and book width 1.2 give 1.2 × 2.242 = 2.69, which fits, so
     * mFullScale stays 2.242 and mFullHScale is 6.0 / 2.69 ≈ 2.23. With a plane width of 2.0,
     * mFullScale becomes 1.667 and mFullHScale 1. Either way, width × mFullScale × mFullHScale
     * equals the plane width.
     */
    public void handleOrientationConfig(int orientation) {
        Number3d pSize = getGContext().getRenderer().getWorldPlaneSize(0);
        mOrigWidth = Float.parseFloat(mGContext.getContext().getResources()
                .getString(R.dimen.book_width));
        float width = mOrigWidth;

        float topMarginRatio = Float.parseFloat(mGContext.getContext().getResources()
                .getString(R.dimen.books_top_margin_ratio));
        float height = width;
        sFullWidth = pSize.x;
        mTopMargin = topMarginRatio * pSize.y;

        mFullScale = 2.242f;
        if (sFullWidth < (width * mFullScale)) {
            mFullScale = sFullWidth / width;
            mFullHScale = 1;
        } else {
            mFullHScale = sFullWidth / (width * mFullScale);
        }

        // Portrait keeps the full cover height at launch. Landscape shrinks it to 0.6 and shifts
        // it by 0.4 times the book height, a shift later used for the cover and the button column.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mFullCoverVScale = 1;
            mFullCoverVTrans = 0;
        } else {
            mFullCoverVScale = 0.6f;
            mFullCoverVTrans = (1 - mFullCoverVScale) * height;
        }
    }

    /**
     * Lays out one step of the roll-up, with step running from 0 to ratio; ratio must be non-zero.
     * Example: ratio 350 and step 175 give trans = (int) 127.5 = 127, so the buttons and title are
     * drawn with alpha 128.
     */
    public void updateRollUpCoverPanel(boolean isNoteBook, int ratio, int step) {
        Number3d pSize = getGContext().getRenderer().getWorldPlaneSize(0);
        float width = mOrigWidth;

        float height = width;
        mDragAnimePeriod = ratio;
        mDragAnimeProgress = step;
        Object3d panel = getPanel();
        int trans = (int) ((255) * ((float) step / (float) ratio));
        float panelRestY = (mBookHeight - height) / 2;
        if (panel != null) {
            float border = (-0.33f / mFullScale) + mFullCoverVScale * height;
            // The panel moves from its rest y at step 0 to rest y plus border at step == ratio, in
            // equal increments.
            panel.position().y = panelRestY + (border) / ratio * step;
        }
        // The panel is put back at z 0.001 on every step; DragHandler lifts it again only when the
        // scroll finishes at its end.
        bringFrontCoverPanel(0);

        if (isNoteBook) {
            if (mGridView != null) {
                // The grid starts border below gridBaseY, the cover's bottom less the top margin,
                // and rises to gridBaseY as step reaches ratio. Its start gap shrinks from border
                // to 0.
                float border = (height * mCover.scale().y) - mGridTopMargin / mFullScale;
                float gridBaseY = (mBookHeight - pSize.y / mFullScale) / 2;
                mGridView.position().y = gridBaseY / ratio * step + (gridBaseY - border) / ratio
                        * (ratio - step);
                mGridView.setGridViewStartGap(border / ratio * (ratio - step));
            }
        } else {
            // Outside the notebook case the grid is hidden exactly at step == ratio and shown at
            // every other step.
            if (step == ratio) {
                if (mGridView.getVisibility() == View.VISIBLE) {
                    mGridView.setVisibility(View.GONE);
                }
            } else {
                if (mGridView.getVisibility() == View.GONE) {
                    mGridView.setVisibility(View.VISIBLE);
                }
            }

        }

        // Fade out book mark buttons
        for (ButtonSet btn : ButtonSet.values()) {
            if (btn == ButtonSet.TOTAL) {
                break;
            }
            Object3d btnIcon = mBtnSet[btn.getIndex()];
            // At step == ratio trans is 255 and alpha 0, so every icon is set GONE; at any earlier
            // step it is set VISIBLE again.
            float alpha = 255 - trans;
            btnIcon.defaultColor(new Color4(255f, 255f, 255f, alpha));
            if (btnIcon.defaultColor().a == 0) {
                if (btnIcon.getVisibility() != View.GONE) {
                    btnIcon.setVisibility(View.GONE);
                }
            } else {
                if (btnIcon.getVisibility() != View.VISIBLE) {
                    btnIcon.setVisibility(View.VISIBLE);
                }
            }
        }

        // Buttons are placed using the stored launch state together with this drag step, so the
        // two animations combine.
        updateButtonSetLayout(pSize, mLaunchAnimePeriod, mLaunchAnimeProgress, ratio, step);

        if (mTitleObj != null) {
            // Repeats the centring on the OVERVIEW button used in onManageLayerTexture, after the
            // buttons have moved, and fades the title with the same alpha as the buttons.
            float foldbtnY = mBtnSet[ButtonSet.OVERVIEW.getIndex()].position().y
                    + mBtnSetContainer.position().y + 0.28067353f / mFullScale / 2;
            mTitleObj.position().y = foldbtnY - (float) mTitleObj.getMeasuredHeight() / 2
                    * mTitleObj.scale().x;
            float alpha = 255 - trans;
            mTitleObj.defaultColor(new Color4(255f, 255f, 255f, alpha));
        }
    }

    /**
     * 0 puts the panel at 0.001, behind the grid at 0.002; 0.02 puts it at 0.021, in front of it.
     */
    public void bringFrontCoverPanel(float z) {
        Object3d panel = getPanel();
        panel.position().z = 0.001f + z;
    }

    /**
     * Non-notebook case: the final step resets the launch layout to step 0, and step 0 shrinks the
     * title. goesNormal applies the step as given. Notebook case: only the final step is applied,
     * and it enlarges the title while the view is visible. Intermediate steps change nothing
     * unless goesNormal is set.
     */
    public void updateLaunchNoteBook(int ratio, int step, boolean isNoteBook, boolean goesNormal) {
        Number3d pSize = getGContext().getRenderer().getWorldPlaneSize(0);

        if (!isNoteBook) {
            if (step == ratio) {
                performLauchLayout(pSize, ratio, 0);
            } else if (step == 0) {
                // textview to minimum
                performTextMinPrecision();
            }
        }
        if (goesNormal) {
            performLauchLayout(pSize, ratio, step);
        }
        if (isNoteBook && step == ratio) {
            performLauchLayout(pSize, ratio, step);
            if (getVisibility() == View.VISIBLE) {
                performTextMaxPrecision();
            }
        }
    }

    public void performLauchLayout(Number3d pSize, int ratio, int step) {
        float width = mOrigWidth;

        float height = width;
        mLaunchAnimePeriod = ratio;
        mLaunchAnimeProgress = step;

        // Launch runs from step 0 to ratio. bookScale grows the whole book from 1 to mFullScale.
        // hStretch stretches it horizontally from 1 to mFullHScale. coverVScale shrinks the cover's
        // height from 1 to mFullCoverVScale. ratio must be non-zero.
        float bookScale = (mFullScale - 1f) / ratio * step + 1f;
        float hStretch = (mFullHScale - 1f) / ratio * step + 1f;
        float coverVScale = 1 - (1 - mFullCoverVScale) / ratio * step;
        if (mContainer != null) {
            mContainer.scale().x = bookScale;
            mContainer.scale().y = bookScale;
        }

        if (mBackgroundContainer != null) {
            // The background takes the horizontal stretch on top of the uniform scale, so at full
            // launch its width is the whole plane.
            mBackgroundContainer.scale().x = bookScale * hStretch;
            mBackgroundContainer.scale().y = bookScale;
        }

        if (mSelectedMask != null) {
            mSelectedMask.scale().y = mBookHeight;
        }

        if (mCover != null) {
            mCover.scale().x = hStretch;
            mCover.scale().y = coverVScale;
            // Crops the texture vertically to match the quad: v spans
            // 0.5 ± coverVScale / (2 * hStretch). With coverVScale = 1 and hStretch = 1.2, v runs
            // from about 0.083 to 0.917. The widened quad shows the image's middle instead of
            // stretching it.
            mCover.getVertices().getUvs().set(0, new Uv(0f, 0.5f + coverVScale / 2 / hStretch));
            mCover.getVertices().getUvs().set(1, new Uv(1f, 0.5f + coverVScale / 2 / hStretch));
            mCover.getVertices().getUvs().set(2, new Uv(0f, 0.5f - coverVScale / 2 / hStretch));
            mCover.getVertices().getUvs().set(3, new Uv(1f, 0.5f - coverVScale / 2 / hStretch));
            // The cover slides up by half of mFullCoverVTrans by the end of the launch; in
            // portrait that value is 0, so the cover stays put.
            float bOffY = (mFullCoverVTrans / 2) / ratio * step;
            mCover.position().y = bOffY;
        }

        // Puts the grid at the drag start position, the same values updateRollUpCoverPanel gives
        // at step 0.
        if (mGridView != null) {
            float border = (height * mCover.scale().y) - mGridTopMargin / mFullScale;
            float gridBaseY = (mBookHeight - pSize.y / mFullScale) / 2;
            mGridView.position().y = gridBaseY - border;
            mGridView.setGridViewStartGap(border);
        }
        // At step 0 the book's top edge sits 0.33 plus mTopMargin below the plane's top. At step
        // equal to ratio, endY puts the scaled book's top (mBookHeight * mFullScale tall) on the
        // plane's top edge. The two are blended linearly.
        float startY = (pSize.y / 2 - 0.33f) - mBookHeight / 2 - mTopMargin;
        float endY = (mBookHeight * mFullScale - pSize.y) / (-2);
        // At step 0 this yields startY and at step == ratio endY, blended linearly in between.
        position().y = endY / ratio * step + startY / ratio * (ratio - step);
        // Reads the current drag scroll, so mDragScroller must exist; the view must already be
        // attached.
        updateButtonSetLayout(pSize, mLaunchAnimePeriod, mLaunchAnimeProgress,
                RICHVIEW_ANIME_PERIOD, mDragScroller.getScroll());

        if (mTitleObj != null) {
            float foldbtnY = mBtnSet[ButtonSet.OVERVIEW.getIndex()].position().y
                    + mBtnSetContainer.position().y + 0.28067353f / mFullScale / 2;
            mTitleObj.position().y = foldbtnY - (float) mTitleObj.getMeasuredHeight() / 2
                    * mTitleObj.scale().x;
        }

    }

    /**
     * Positions the button column and the last-page button from both the launch and the drag
     * state. launchRatio and dragRatio must be non-zero.
     */
    public void updateButtonSetLayout(Number3d pSize, int launchRatio, int launchStep,
            int dragRatio, int dragStep) {
        float width = mOrigWidth;

        float height = width;

        // Setup button group
        float hStretch = (mFullHScale - 1f) / launchRatio * launchStep + 1f;
        // Bookmark buttons move along with the notebook
        float bkmkBtnX = (width * mFullScale * hStretch) / 2 - 0.2f;
        // Converts a point 0.2 inside the fully stretched book's right edge into container units.
        // Example: width 1.2, mFullScale 2.242 and hStretch 2.23 give 3.0 - 0.2 = 2.8, which is
        // 1.249 after dividing.
        bkmkBtnX = bkmkBtnX / mFullScale;

        if (mBtnSet != null && mBtnSet[ButtonSet.BOOKMARKS.getIndex()] != null
                && mBtnSetContainer != null) {
            // The column rises by up to 1.175 as the drag goes from 0 to dragRatio.
            float dragLift = 1.175f / dragRatio * dragStep;
            float basePos = 0.4F / mFullScale;
            // In landscape the base y blends from 0.4 / mFullScale at launch start to half the
            // cover shift plus 0.05 at launch end; in portrait it stays at 0.4 / mFullScale.
            if (mFullCoverVTrans != 0) {
                basePos = (mFullCoverVTrans / 2 + 0.05f) / launchRatio * launchStep
                        + (0.4F / mFullScale) / launchRatio * (launchRatio - launchStep);
            }
            mBtnSetContainer.position().setAll(bkmkBtnX, basePos + dragLift, 0.002f);
            // Adds the panel's rest y, the column's y and the button's own y, scales by mFullScale
            // (the container scale at full launch) and adds this view's y to get a world position.
            sBookrarkIconPos = ((mBookHeight - height) / 2 + basePos + mBtnSet[ButtonSet.BOOKMARKS
                    .getIndex()].position().y) * mFullScale + position().y;
        }

        // Last visited page button
        if (mBtnSet != null && mBtnSet[ButtonSet.LASTPAGE.getIndex()] != null) {
            // Puts the last-page button half a button side above the bottom of the plane-height
            // area, measured down from the top of the cover.
            float basePos = (height / 2) - (pSize.y / mFullScale) + 0.28067353f / mFullScale / 2;
            mBtnSet[ButtonSet.LASTPAGE.getIndex()].position().setAll(bkmkBtnX, basePos, 0.002f);
        }
    }

    /**
     * Acts only when mContainer's scale equals mFullScale exactly, which holds only after a launch
     * step equal to the ratio. The title is scaled down while its text size and width are raised,
     * and it switches to the heavier shadow values.
     */
    public void performTextMaxPrecision() {
        if (mContainer.scale().x == mFullScale) {
            mTitleObj.scale().x = 0.44603032f;
            mTitleObj.scale().y = 0.44603032f;
            Number3d pSize = getGContext().getRenderer().getWorldPlaneSize(0);

            int size = Constants.getTextSize(mGContext, pSize.y, 0.17f, 0.0f);
            // The text texture is rebuilt only when the width or size differs, which avoids
            // redrawing text on every call.
            if (mTitleObj.getWidth() != 2.564848f
                    || mTitleObj.getTextSize() != size) {
                mTitleObj.setWidth(2.564848f);
                mTitleObj.setTextSize(size * 2.242f);
                Resources res = mGContext.getContext().getResources();
                float phoneShadowRadius = Float.parseFloat(res
                        .getString(R.dimen.text_shadow_radius));
                float phoneShadowDx = Float.parseFloat(res.getString(R.dimen.text_shadow_dx));
                float phoneShadowDy = Float.parseFloat(res.getString(R.dimen.text_shadow_dy));
                mTitleObj.setShadowLayer(phoneShadowRadius, phoneShadowDx, phoneShadowDy,
                        Color.BLACK);
            }
        }
    }

    public void performTextMinPrecision() {
        Number3d pSize = getGContext().getRenderer().getWorldPlaneSize(0);
        int size = Constants.getTextSize(mGContext, pSize.y, 0.17f, 0.0f);
        // Restores the narrow width, the base text size and the light shadow only if they differ,
        // and always resets the title's scale to 1.
        if (mTitleObj.getWidth() != 1.1439999f || mTitleObj.getTextSize() != size) {
            mTitleObj.setWidth(1.1439999f);
            mTitleObj.setTextSize(size);
            Resources res = mGContext.getContext().getResources();
            float phoneShadowRadius = Float.parseFloat(res
                    .getString(R.dimen.text_light_shadow_radius));
            float phoneShadowDx = Float.parseFloat(res.getString(R.dimen.text_light_shadow_dx));
            float phoneShadowDy = Float.parseFloat(res.getString(R.dimen.text_light_shadow_dy));
            mTitleObj.setShadowLayer(phoneShadowRadius, phoneShadowDx, phoneShadowDy, Color.BLACK);
        }
        mTitleObj.scale().x = 1;
        mTitleObj.scale().y = 1;
    }

    @Override
    public boolean dispatchTouchEvent(Ray ray, MotionEvent event, ArrayList<Object3d> ignores) {
        // Detects flings only while this view is enabled; DragHandler disables it at full drag so
        // the grid's own scrolling is not read as a book slide.
        if (mGestureDetector != null && isEnabled()) {
            mGestureDetector.onTouchEvent(event);
        }
        if (event.getPointerCount() >= 2) {
            if (mScaleDetectorListener != null) {
                mScaleDetectorListener.onTouchEvent(event);
                // While two or more pointers are down, the stored points are pushed to opposite
                // extremes so the tap test at the next lift compares against far-off coordinates.
                mDown.set(Integer.MIN_VALUE, Integer.MIN_VALUE);
                mUp.set(Integer.MAX_VALUE, Integer.MAX_VALUE);
            }
        }
        // getAction() is compared without masking, so the pointer-down and pointer-up actions of
        // additional fingers fall through both branches.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDown.set((int) event.getX(), (int) event.getY());
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            mUp.set((int) event.getX(), (int) event.getY());
            // Example with slop 32: a press at (100, 200) lifted at (120, 210) moves 20 and 10
            // pixels, so it counts as a tap and, outside detail mode, reports onBookChosen.
            if (Math.abs(mUp.x - mDown.x) < mTouchSlop && Math.abs(mUp.y - mDown.y) < mTouchSlop) {
                // Handle click event
                if (mNotebookListener != null && !mDetailMode) {
                    mNotebookListener.onBookChosen(mBookInfo);
                }
            }
        }
        // Touches go to the grid only when the drag is fully open and no programmatic drag
        // animation is running.
        if (mDragScroller != null && mDragScroller.getScroll() == RICHVIEW_ANIME_PERIOD
                && !mGridAnimating) {
            if (mGridView != null) {
                // A second finger disables the grid; it is re-enabled at the next single-pointer
                // lift. The event is forwarded either way.
                if (event.getPointerCount() > 1) {
                    mGridView.setEnabled(false);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mGridView.setEnabled(true);
                }
                mGridView.addMotionEvent(event);
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (mGridView.getScroll() == -0.5f) {
                    if (mNotebookListener != null) {
                        mNotebookListener.onDragGrid(false);
                    }
                }
            }
        }

        // Outside detail mode the event is consumed here and never reaches child objects, so only
        // buttons in detail mode get clicks.
        return mDetailMode ? super.dispatchTouchEvent(ray, event, ignores) : true;
    }

    public void setGridViewEditParameter(int actionTypeId, Bundle bundle) {
        if (mGridView != null) {
            mGridView.setGridViewEditParameter(actionTypeId, bundle);
        }
    }

    /**
     * The container is invalidated after the change. The LASTPAGE button lives in the panel rather
     * than in that container.
     */
    public void setButtonResource(ButtonSet btn, int resId) {
        if (mBtnSet[btn.getIndex()] != null) {
            mBtnSet[btn.getIndex()].setBackgroundResource(resId);
        }
        if (mBtnSetContainer != null) {
            mBtnSetContainer.invalidate();
        }
    }

    /**
     * Calls the grid without a null check, so it needs initScene to have run and onDestroy not to
     * have.
     */
    public void reloadNoteBookJsonData() {
        mGridView.reloadBookJsonData();
    }
}
