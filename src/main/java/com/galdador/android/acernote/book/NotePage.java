package com.galdador.android.acernote.book;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.galdador.android.acernote.NoteClipboardManager;
import com.galdador.android.acernote.NoteLog;
import com.galdador.android.acernote.NotePreferences;
import com.galdador.android.acernote.NoteStoredUtil;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.data.BookmarkData;
import com.galdador.android.acernote.data.DataConstants;
import com.galdador.android.acernote.data.PageData;
import com.galdador.android.acernote.data.PageMetaDataLoad;
import com.galdador.android.acernote.data.PageMetaDataSave;
import com.galdador.android.acernote.graphics.ShapeConstants;
import com.galdador.android.acernote.graphics.ShapeParcel;
import com.galdador.android.acernote.graphics.pen.Pen;
import com.galdador.android.acernote.graphics.pen.PenConstants;
import com.galdador.android.acernote.media.FlashMemoMediaView;
import com.galdador.android.acernote.media.ImageMediaView;
import com.galdador.android.acernote.media.TextBoxView;
import com.galdador.android.acernote.richtext.RichEditData;
import com.galdador.android.acernote.ui.AcerStyleDialog;
import com.galdador.android.acernote.ui.AcerStyleProgressBar;
import com.galdador.android.acernote.ui.ActionPopupWindow;
import com.galdador.android.acernote.ui.CustomActionBar;
import com.galdador.android.acernote.ui.FontToolBar;
import com.galdador.android.acernote.ui.FullPageActivity;
import com.galdador.android.acernote.ui.NotePageScroller;
import com.galdador.android.acernote.ui.PageThumbConfig;
import com.galdador.android.acernote.undo.UndoEraseAll;
import com.galdador.android.acernote.undo.UndoLassoMove;
import com.galdador.android.acernote.undo.UndoObject;
import com.galdador.android.acernote.undo.UndoObjectData;
import com.galdador.android.acernote.undo.UndoRedoManager;
import com.galdador.android.acernote.undo.UndoShape;
import com.galdador.android.acernote.widget.camera.CameraView;
import com.galdador.android.nativebitmap.NativeBitmap;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Registers itself as the undo manager's entry-remove listener, so that shapes and images tied to
 * a record the manager drops can be finalised in onEntryRemove.
 */
public class NotePage extends FrameLayout implements UndoRedoManager.OnEntryRemoveListener {

    /**
     * Name of the folder under NoteStoredUtil.PACKAGE_ROOT_DIR whose subdirectories
     * mLoadImageRunnable scans for quick notes to offer in the gallery popup.
     */
    public static final String IMMEDIATE_NOTE_FOLDER = "Acer QuickNote";

    /**
     * A quick-note directory is listed by mFileFilter only when it holds both this file and
     * IMMEDIATE_NOTE_THUMBNAIL_SMALL.
     */
    public static final String IMMEDIATE_NOTE_THUMBNAIL = "Thumbnail.jpg";

    /**
     * The image the gallery adapter loads into each cell, resolved inside the directory path
     * stored in mImmediateNotePath.
     */
    public static final String IMMEDIATE_NOTE_THUMBNAIL_SMALL = "Thumbnail_small.jpg";

    public static final String IMMEDIATE_NOTE_THUMBNAIL_ALPHA = "Thumbnail_alpha.png";

    /**
     * Receives a notice after addUndoObject (TYPE_ADD_CONTENT), onUndoClick (TYPE_UNDO) and
     * onRedoClick (TYPE_REDO); every call is skipped while no listener is set.
     */
    public static interface OnNotePageContentUpdateListener {

        public static final int TYPE_UNDO = 1;

        public static final int TYPE_REDO = 2;

        public static final int TYPE_ADD_CONTENT = 3;

        public static final int TYPE_ADD_BOOKMARK = 4;

        public static final int TYPE_REMOVE_BOOKMARK = 5;

        void onNotePageContentUpdate(int updateType);
    }

    /**
     * Static, so one snapshot bitmap is shared by every NotePage; getDrawingCacheBitmap recycles
     * the previous one before allocating the next, and destroyDrawingCacheBitmap releases it.
     */
    private static NativeBitmap mCacheBitmap = null;

    /**
     * Static but rewritten by every constructor from a dimension resource; it is the largest drift
     * in pixels, on either axis, that a press may make before the pending long click is cancelled.
     */
    private static int sLongClickRange;

    /**
     * Milliseconds between a press and mLongClickTimeRunnable calling performLongClick, unless the
     * press is lifted or moves beyond sLongClickRange first.
     */
    private static final int LONG_CLICK_DELAY_TIME = 600;

    // Page content
    private SelectionView mSelectionView;

    /**
     * Created lazily by createDraggableViewIfNeeded when a gallery item is long pressed; while
     * mIsDragging is set, the gallery's touch listener forwards its events here.
     */
    private DraggableViewGroup mDraggableViewGroup;

    private HandWriterView mHandWriterView;

    private ObjectContainerView mObjectContainerView;

    /**
     * Supplied through setBookmarkView; setDimension reads its layout params, so it must be set
     * before the first layout pass triggers onNotePageSizeChanged.
     */
    private BookmarksView mBookmarksView;

    /**
     * The parent view, taken in setChildView; its scroller is switched on when a pinch turns into
     * a zoom and off when the zoom ends or is reset.
     */
    private NotePageScroller mPageScroller;

    // Page change
    private FullPageActivity.SwitchPageListener mSwitchpageListener;

    /**
     * May be null; each notice is sent only when a listener has been set.
     */
    private OnNotePageContentUpdateListener mUpdateListener;

    // Book & page information
    private String mBookUuid;

    private String mPageUuid;

    // Layer
    // 3: edit selection
    // 2: ink write
    // 1: handle object
    private int mLayerId = PageConstants.LAYER_TYPE_HANDWRITER;

    /**
     * Layer to return to once object or camera editing ends; 0 means nothing is saved.
     * saveOldLayerID fills it only when it is 0, setLayer clears it, and restoreLayer reads it
     * without clearing it.
     */
    private int mOldLayerId = 0;

    // Undo & Redo
    private UndoRedoManager mUndoRedo = new UndoRedoManager();

    // Flash Memo
    private String[] mImmediateNotePath = null;

    /**
     * Cleared by loadedPage; hasNewUpdate compares it with the manager's last record to decide
     * whether something changed.
     */
    private String mLastObject = null;

    private ScaleGestureDetector mScalDetector;

    private Context mContext;

    /**
     * Built on first use by showIfSavePhotoDialog and then reused, so its button listeners are
     * attached only once.
     */
    private AcerStyleDialog mIfKeepPhotoDialog;

    /**
     * Valid pointer count of the previous dispatched event; doPalmRejAreaTouchHandler reads it to
     * tell whether a layer was mid-gesture and then sets it back to 0.
     */
    private int mLastValidPointerCount = 0;

    /**
     * Pointers counted on the latest event: all of them without palm rejection, or only those
     * above the rejection boundary with it.
     */
    private int mValidPointerCount = 0;

    /**
     * Id of the pointer the layers follow; onTouchEvent sets it to -1 on every event, and it stays
     * -1 when palm rejection finds no valid pointer.
     */
    private int mValidPointerId = -1;

    /**
     * When true, onInterceptTouchEvent takes every touch away from the children and onTouchEvent
     * routes it; when false, onTouchEvent consumes touches without acting on them.
     */
    private boolean mTouchEnable = false;

    /**
     * Drawing state of the handwriting view before dispatch, compared afterwards so a pending
     * object long press is cancelled only when a stroke has just begun.
     */
    private boolean mIsPreDrawing;

    /**
     * Same role as mIsPreDrawing for the start of a lasso selection.
     */
    private boolean mIsPreSelecting;

    // Page control
    private float mScaleFactor = PageConstants.DEFAULT_SCALE;

    /**
     * The four mScaled* values are the page's edges after scaling and translation, relative to
     * this view's layout position; scale() and translate() update them directly instead of reading
     * them back from the view.
     */
    private float mScaledTop;

    private float mScaledLeft;

    private float mScaledBottom;

    private float mScaledRight;

    /**
     * Page height in unscaled pixels, taken from saved metadata when present and from the
     * full-page estimate otherwise (see setDimension).
     */
    private float mPageHeight;

    private float mPageWidth;

    /**
     * Width and height of the visible page area, computed in calculateViewRealDimension from the
     * screen size minus the status, action and page bars.
     */
    private int mViewWidth;

    private int mViewHeight;

    /**
     * Page size read from saved metadata; -1 means none was loaded, and setDimension and
     * savePageView then fall back to the full-page estimate.
     */
    private int mPageMetaDataWidth = -1;

    private int mPageMetaDataHeight = -1;

    /**
     * Scaled page height recorded at the end of resetPageToDefaultScale and returned by
     * getRealHeight.
     */
    private float mRealHeight;

    /**
     * Horizontal translation applied at the default scale: half of the amount by which the page at
     * DEFAULT_SCALE overhangs the view width.
     */
    private float mInitTranslationX;

    /**
     * Pivot used to zoom around the page's centre; mCentralX is half the page width and mCentralY
     * the middle of the area below the action bar.
     */
    private float mCentralX;

    private float mCentralY;

    /**
     * When true, single-pointer events reach the layers only if the first pointer is a stylus.
     */
    private boolean mActiveStylusMode = false;

    /**
     * Smallest zoom, at which the page width matches a page in the session view; ending a pinch
     * exactly here without having zoomed in opens the session view.
     */
    private float mMinScale;

    /**
     * With palm rejection on, pointers whose local y is not above mPalmRejBoundaryTransformed are
     * ignored.
     */
    private boolean mIsPalmRejEnabled;

    /**
     * True while the end-of-pinch animation runs; it stops adjustPosition and keeps new two-finger
     * events away from the scale detector.
     */
    private boolean mIsAnimating;

    /**
     * Set by movePage once two fingers travel together at a near-constant distance; while it is
     * set, onScale ignores the gesture so panning cannot turn into zooming.
     */
    private boolean mIsMoving;

    /**
     * Raw boundary passed to setPlamRejectionBoundary, kept so it can be mapped again after every
     * translation or zoom.
     */
    private int mPalmRejBoundary;

    /**
     * The boundary mapped into this view's local coordinates, the space that MotionEvent y values
     * use in onTouchEvent.
     */
    private int mPalmRejBoundaryTransformed;

    /**
     * True from the point onScale decides a pinch is a zoom until onScaleEnd or
     * resetPageToDefaultScale; panning and adjustPosition are suppressed meanwhile.
     */
    private boolean mIsZooming;

    /**
     * Shared by two paths: movePage stores raw screen coordinates here, while
     * dispatchLayerTouchEvent stores the valid pointer's local coordinates.
     */
    private float mX = 0;

    private float mY = 0;

    /**
     * Local position at which the current long-click wait started; performLongClick hit-tests here
     * and the paste action pastes here.
     */
    private float mBeforeX = 0;

    private float mBeforeY = 0;

    /**
     * True from a gallery long press until the dragged item is dropped.
     */
    private boolean mIsDragging;

    /**
     * Position of the last ACTION_DOWN inside the gallery, used as the starting point of the drag
     * view.
     */
    private float mItemX;

    private float mItemY;

    private PopupWindow mGalleryPopupWindow;

    /**
     * Pixel offset from the top at which the gallery popup is shown, and the size of each gallery
     * cell, both read from dimension resources.
     */
    private int mGalleryPoisition;

    private int mGallerySize;

    /**
     * Guards the long-click timer so repeated down events do not restart it.
     */
    private boolean mListeningLongClick = false;

    /**
     * Mirrors the styles applied through the applyText* methods and is what updateFontToolBar
     * pushes into the font toolbar.
     */
    private RichEditData.FontSetData mFontSetData;

    private FontToolBar mFontToolBar;

    private CameraView mCameraView;

    /**
     * Handler created on the constructing thread; it delays mLongClickTimeRunnable.
     */
    private Handler mLongClickTimeHandler;

    /**
     * One-button paste popup built in initActionPopupWindow and shown by performLongClick.
     */
    private ActionPopupWindow mActionPopupWindow;

    /**
     * Offsets that place the paste popup above the finger: half the paste icon's width plus
     * padding, and one and a half times the padded icon height.
     */
    private int mPastePopupWindowOffsetX;

    private int mPastePopupWindowOffsetY;

    /**
     * Raw screen position at ACTION_POINTER_DOWN, used by movePage to measure total travel before
     * a pan is accepted.
     */
    private float mDownRawX;

    private float mDownRawY;

    /**
     * Distance between the two fingers at ACTION_POINTER_DOWN; movePage compares later distances
     * with it to tell panning from pinching.
     */
    private float mFingerDistance;

    /**
     * Page folder paths set by loadPageView; the image folder receives inserted images and the
     * thumbnail folder receives bookmark thumbnails.
     */
    private String mPageImageDirPath;

    private String mPageBookmarkThumbnailDirPath;

    private String mPageDirPath;

    /**
     * Overview view found next to the scroller in setChildView; it shows the page snapshot, the
     * visible region and the zoom ratio text.
     */
    private BirdView mBirdView;

    public NotePage(Context context, AttributeSet attr) {
        super(context, attr);
        mContext = context;
        // The dimension is truncated to whole pixels; because the field is static, the most
        // recently built page sets it for all pages.
        sLongClickRange = (int)getResources().getDimension(R.dimen.longclick_range_paste);
        mGalleryPoisition = getResources().getDimensionPixelOffset(R.dimen.flashmemo_gallery_poisition);
        mGallerySize = getResources().getDimensionPixelOffset(R.dimen.flashmemo_gallery_size);

        mScalDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        mUndoRedo.setOnEntryRemoveListener(this);
        mFontSetData = new RichEditData.FontSetData();

        ViewTreeObserver vto = getViewTreeObserver();
        // One-shot listener: it removes itself on its first call so the page is sized only once
        // after the first layout, using the pre-JELLY_BEAN method name on older platforms.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                onNotePageSizeChanged();
            }
        });
        mLongClickTimeHandler = new Handler();
        initActionPopupWindow();
    }

    /**
     * Sizes the page from the screen estimate (setDimension prefers saved metadata when present)
     * and then recomputes all scale limits and the default position.
     */
    private void onNotePageSizeChanged() {
        int width = NoteUtil.getFullPageEstimateWidth(mContext, (String)null);
        int height = NoteUtil.getFullPageEstimateHeight(mContext, (String)null);

        setDimension(width, height);
        initPageScaleView();
    }

    /**
     * The order matters: calculateViewRealDimension supplies mViewWidth, mViewHeight and the
     * centre point that calculateScaleVariables and resetPageToDefaultScale rely on.
     */
    public void initPageScaleView() {
        calculateViewRealDimension();
        calculateScaleVariables();

        resetPageToDefaultScale();
        resetSelectionViewPosition();
    }

    /**
     * Writes to static fields on PageConstants, so the limits are shared by everything that reads
     * them. Example: page 800x1200 in a 1280x700 view gives DEFAULT_SCALE = max(1.6, 0.583) = 1.6
     * and EDIT_MIN_SCALE = 0.583; with a longest screen side of 1280, max(1.6, 1.067) = 1.6 is not
     * above 2, so MAX_SCALE is 2. A page wider than the view uses fixed limits of 1, 1 and 2.
     */
    private void calculateScaleVariables() {
        // calculate new scale values
        if (mPageWidth <= mViewWidth) {
            PageConstants.DEFAULT_SCALE = Math.max(mViewWidth / mPageWidth, mViewHeight / mPageHeight);
            PageConstants.EDIT_MIN_SCALE = (float)mViewHeight / mPageHeight;

            // calculate maximum scale factor
            float maxScreenWidth = Math.max(NoteUtil.getScreenRealWidth(mContext), NoteUtil.getScreenRealHeight(mContext));
            float maxDefaultScale = Math.max(maxScreenWidth / mPageWidth, maxScreenWidth / mPageHeight);
            if (maxDefaultScale > 2.0f) {
                PageConstants.MAX_SCALE = maxDefaultScale;
            } else {
                PageConstants.MAX_SCALE = 2.0f;
            }
        } else {
            PageConstants.DEFAULT_SCALE = 1f;
            PageConstants.EDIT_MIN_SCALE = 1f;
            PageConstants.MAX_SCALE = 2f;
        }

        // mMinScale makes the page width equal to a session-view page width (session height
        // divided by its size ratio); FIRST_STAGE_MIN_SCALE is the midpoint, so mMinScale 0.3 and
        // EDIT_MIN_SCALE 0.583 give about 0.44.
        float sessionViewHeight = NoteUtil.getSessionViewPageHeight(mContext, mViewHeight);
        mMinScale = sessionViewHeight
                / NoteUtil.getSessionViewPageSizeRatio(mContext) / mPageWidth;
        PageConstants.FIRST_STAGE_MIN_SCALE = (mMinScale + PageConstants.EDIT_MIN_SCALE) / 2;
        NoteLog.info("DEFAULT_SCALE : " + PageConstants.DEFAULT_SCALE
                + ", EDIT_MIN_SCALE : " + PageConstants.EDIT_MIN_SCALE
                + ", MAX_SCALE : " + PageConstants.MAX_SCALE
                + ", mMinScale : " + mMinScale);
    }

    /**
     * Cancels any active pinch by feeding the detector a synthetic ACTION_CANCEL and restores the
     * fade alpha, then puts the page back at the default scale with the unscaled bounds as the
     * starting point for scale().
     */
    public void resetPageToDefaultScale() {
        if (mIsZooming) {
            mPageScroller.setScroller(false);
            mIsZooming = false;
            mIsMoving = false;
            MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
            mScalDetector.onTouchEvent(event);
            event.recycle();
            ((FullPageActivity)mContext).updateFadeOutAnimation(PageConstants.EDIT_MIN_SCALE_START_ALPHA);
        }

        // reset the default scaled values
        mScaledLeft = 0;
        mScaledTop = 0;
        mScaledRight = mPageWidth;
        mScaledBottom = mPageHeight;

        mInitTranslationX = 0;
        // Example: a 1000 px page at scale 1.6 is 1600 px wide in a 1280 px view, giving (1600 -
        // 1280) / 2 = 160; a page that exactly fills the view keeps 0.
        if (mPageWidth * PageConstants.DEFAULT_SCALE != mViewWidth) {
            mInitTranslationX = (mPageWidth * PageConstants.DEFAULT_SCALE - mViewWidth) / 2;
        }

        setTranslationX(mInitTranslationX);
        setTranslationY(0);
        setPivotX(mCentralX);
        setPivotY(0);
        mScaleFactor = PageConstants.DEFAULT_SCALE;

        // Reset the position of view
        scale(mScaleFactor, mMinScale, false);

        // mBirdView is only set by setChildView, which must therefore have run before any reset.
        mBirdView.setDefaultPosition((int)mScaledLeft, (int)mScaledTop, mViewWidth, mViewHeight);

        mRealHeight = mScaledBottom - mScaledTop;
    }

    /**
     * Example: display height 1920, status bar 50, action bar 100 and page bar 80 give a view
     * height of 1690, and mCentralY = (1920 + 50) / 2 - 150 = 835. mCentralX depends on
     * mPageWidth, so setDimension must run first.
     */
    private void calculateViewRealDimension() {

        // MarginTop = statusbar + actionbar + pagebar
        int realScreenHeight = NoteUtil.getScreenDisplayHeight(mContext);
        int statusbarHeight = NoteUtil.getStatusBarHeight(mContext);
        int actionbarHeight = mContext.getResources().getDimensionPixelSize(
                R.dimen.actionbar_height);
        int pagebarHeight = mContext.getResources().getDimensionPixelSize(
                R.dimen.pagenavigationbar_height);

        // view height = screen capacity height - MarginTop
        mViewHeight = realScreenHeight - statusbarHeight - actionbarHeight - pagebarHeight;
        mViewWidth = NoteUtil.getScreenDisplayWidth(mContext);
        mCentralX = mPageWidth / 2.0f;
        mCentralY = (realScreenHeight + statusbarHeight) / 2.0f
                - (statusbarHeight + actionbarHeight);
    }

    /**
     * Releases the popup, the selection view, the bird view's resources and the shared static
     * snapshot; because the snapshot is static, detaching any page recycles it for every page.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mGalleryPopupWindow != null) {
            mGalleryPopupWindow.dismiss();
            mGalleryPopupWindow.setBackgroundDrawable(null);
            mGalleryPopupWindow = null;
        }

        if (mSelectionView != null) {
            mSelectionView.destroy();
            mSelectionView = null;
        }

        mBookmarksView = null;
        mBirdView.release();
        destroyDrawingCacheBitmap();
    }

    /**
     * Builds the one-button paste popup; a click pastes the clipboard into the object container at
     * the long-press point and hides the popup. Example: a 48x64 icon with 8 px padding gives
     * offsets of 24 + 8 = 32 and (64 + 16) * 1.5 = 120.
     */
    private void initActionPopupWindow() {
        ImageView paste = new ImageView(mContext.getApplicationContext());
        paste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoteClipboardManager.paste(NotePage.this, mObjectContainerView,(int)mBeforeX, (int)mBeforeY);
                mActionPopupWindow.hide();
            }
        });
        paste.setImageResource(R.drawable.paste);
        int padding = (int)getResources().getDimension(R.dimen.action_popup_padding);
        paste.setPadding(padding, padding, padding, padding);
        mPastePopupWindowOffsetX = getResources().getDrawable(R.drawable.paste).getIntrinsicWidth() / 2 + padding;
        mPastePopupWindowOffsetY = (int)((getResources().getDrawable(R.drawable.paste).getIntrinsicHeight() + 2 * padding) * 1.5);
        LinearLayout layout = new LinearLayout(getContext());
        layout.addView(paste);
        layout.setBackgroundResource(R.drawable.context_menu_bg);
        mActionPopupWindow = new ActionPopupWindow(layout);
    }

    public void showRecordAnimation() {
        ((FullPageActivity)mContext).showRecordAnimation();
    }

    public void setIsJustSwitchPage(boolean value) {
        mObjectContainerView.setIsJustSwitchPage(value);
    }

    /**
     * Switches to the selection layer first, because setLayer is what attaches the selection view
     * that receives the pasted clip.
     */
    public void pasteClip(Path path, Bitmap foreBitmap) {
        if (mLayerId != PageConstants.LAYER_TYPE_SELECTION) {
            ((FullPageActivity)mContext).setMenuFocus(R.id.menu_lasso);
            setLayer(PageConstants.LAYER_TYPE_SELECTION);
        }
        mSelectionView.pasteClip(path, foreBitmap);
    }

    public CustomActionBar getActionBarLinearLayout() {
        return ((FullPageActivity)mContext).getCustomActionMode();
    }

    public RichEditData.FontSetData getFontSetData() {
        return mFontSetData;
    }
    /**
     * Leaves object editing and closes the camera, restoring the previous layer only when one of
     * those was active; resetting a lasso selection alone does not change the layer.
     */
    public void resetNotePageEdit() {
        boolean handle = false;
        if (mObjectContainerView.getCurrentEditView() != null) {
            mObjectContainerView.disableObjEditableMode();
            handle = true;
        }
        if (isHandlingCamera()) {
            removeCameraWidget();
            handle = true;
        }
        if (mSelectionView.isLassoSelecting()) {
            mSelectionView.resetLassoEdit();
        }
        
        if (handle) {
            restoreLayer();
        }
    }

    /**
     * Like the other applyText* methods, it records the value in mFontSetData and applies it only
     * while the edited object is a TextBoxView; otherwise the call has no effect.
     */
    public void applyTextStyleData(int style) {
        if (mObjectContainerView.getCurrentEditView() instanceof TextBoxView) {
            mFontSetData.style = style;
            ((TextBoxView)mObjectContainerView.getCurrentEditView()).applyTextStyle(style);
        }
    }

    public void applyTextUnderlineData(boolean addUnderline) {
        if (mObjectContainerView.getCurrentEditView() instanceof TextBoxView) {
            mFontSetData.underline = addUnderline;
            ((TextBoxView)mObjectContainerView.getCurrentEditView()).applyTextUnderline(addUnderline);
        }
    }

    public void applyTextStrikethroughData(boolean addStrikethrough) {
        if (mObjectContainerView.getCurrentEditView() instanceof TextBoxView) {
            mFontSetData.strikethrough = addStrikethrough;
            ((TextBoxView)mObjectContainerView.getCurrentEditView())
                    .applyTextStrikethrough(addStrikethrough);
        }
    }

    /**
     * The indent is recorded only when the text box accepts it, but the toolbar is refreshed
     * either way, so a rejected indent shows the previous stored value again.
     */
    public void applyTextIndentData(int indentLength) {
        if (mObjectContainerView.getCurrentEditView() instanceof TextBoxView) {
            TextBoxView textBoxView = ((TextBoxView)mObjectContainerView.getCurrentEditView());
            if (textBoxView.canApplyTextIndent(indentLength)) {
                mFontSetData.indentLength = indentLength;
                textBoxView.applyTextIndent(indentLength);
            }
            updateFontToolBar();
        }
    }

    public void applyTextBulletData(int bulletType) {
        if (mObjectContainerView.getCurrentEditView() instanceof TextBoxView) {
            mFontSetData.bulletData.bulletType = bulletType;
            ((TextBoxView)mObjectContainerView.getCurrentEditView()).applyTextBullet(bulletType);
        }
    }

    public void applyTextAlignmentData(Layout.Alignment align) {
        if (mObjectContainerView.getCurrentEditView() instanceof TextBoxView) {
            mFontSetData.textAlign = align;
            ((TextBoxView)mObjectContainerView.getCurrentEditView()).applyTextAlignment(align);
        }

    }

    public void applyTextColorData(int color) {
        if (mObjectContainerView.getCurrentEditView() instanceof TextBoxView) {
            mFontSetData.foregroundColor = color;
            ((TextBoxView)mObjectContainerView.getCurrentEditView()).applyTextColor(color);
        }

    }

    public void applyTextTypefaceData(String family) {
        if (mObjectContainerView.getCurrentEditView() instanceof TextBoxView) {
            mFontSetData.textFamily = family;
            ((TextBoxView)mObjectContainerView.getCurrentEditView()).applyTextTypeface(family);
        }

    }

    public void applyTextSizeData(int size) {
        if (mObjectContainerView.getCurrentEditView() instanceof TextBoxView) {
            mFontSetData.textSize = size;
            ((TextBoxView)mObjectContainerView.getCurrentEditView()).applyTextSize(size);
        }
    }

    /**
     * True only while the font toolbar exists, is visible and contains the given point.
     */
    public boolean isFontToolBarTouched(int x, int y) {
        return (mFontToolBar != null
                && mFontToolBar.getVisibility() == View.VISIBLE
                && NoteUtil.touchView(mFontToolBar, x, y));
    }

    public void setFontToolBar(FontToolBar view) {
        this.mFontToolBar = view;
    }

    /**
     * The cast depends on isInTextEditMode implying that the current edit view is a TextBoxView.
     */
    public void updateFontSetData() {
        if (mObjectContainerView.isInTextEditMode()) {
            ((TextBoxView)mObjectContainerView.getCurrentEditView()).updateFontSetData();
        }
    }

    public void updateFontToolBar() {
        if (mFontToolBar != null) {
            mFontToolBar.resetFontSetting(mFontSetData);
        }
    }

    public boolean isTextEditMenuFocus() {
        return mObjectContainerView.isInTextMode();
    }

    public void setTextEditMenuFocus(boolean value) {
        mObjectContainerView.setTextMode(value);
    }

    /**
     * Snapshot of the page: a view that has never been laid out (width + height == 0) is first
     * measured unspecified and laid out to get a size. The background, or the plain thumbnail
     * colour when eraseBackground is true, is drawn first, then the object container, then the
     * handwriting bitmap, so ink lands above objects. Callers in this class call
     * destroyDrawingCacheBitmap right after taking the bitmap.
     */
    public NativeBitmap getDrawingCacheBitmap(boolean eraseBackground) {
        if (getWidth() + getHeight() == 0) {
            measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            layout(0, 0, getMeasuredWidth(),
                    getMeasuredHeight());
        }
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (mCacheBitmap != null && (!mCacheBitmap.isRecycled())) {
            mCacheBitmap.recycle();
        }
        mCacheBitmap = NativeBitmap.createNativeBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Bitmap bitmap = mCacheBitmap.getBitmap();
        bitmap.setDensity(getResources().getDisplayMetrics().densityDpi);
        Canvas canvas = new Canvas(bitmap);
        if (eraseBackground) {
            canvas.drawColor(PageThumbConfig.PAGE_THUMB_BACKGROUND_COLOR);
        } else {
            // This branch needs a background drawable to be set on the view.
            Drawable background = getBackground();
            background.setBounds(0, 0, viewWidth, viewHeight);
            background.draw(canvas);
        }
        mObjectContainerView.draw(canvas);
        canvas.drawBitmap(mHandWriterView.getHandWriterBitmap(), 0, 0, null);
        // Detaches the canvas from the bitmap before the bitmap is handed on.
        canvas.setBitmap(null);
        return NativeBitmap.createNativeBitmap(bitmap);
    }

    public void destroyDrawingCacheBitmap() {
        if (mCacheBitmap != null) {
            mCacheBitmap.recycle();
            mCacheBitmap = null;
        }
    }

    /**
     * Without loaded metadata the current full-page estimate is saved as the page size, so the
     * written metadata always carries a width and a height.
     */
    public void savePageView() {

        if (mPageMetaDataWidth == -1 || mPageMetaDataHeight == -1) {
            mPageMetaDataWidth = NoteUtil.getFullPageEstimateWidth(mContext, (String)null);
            mPageMetaDataHeight = NoteUtil.getFullPageEstimateHeight(mContext, (String)null);
        }

        // Store the page dimension to the page metadata
        PageMetaDataSave pageMetaDataSaver =
                new PageMetaDataSave(new PageData(mPageMetaDataWidth, mPageMetaDataHeight),
                        mPageDirPath);

        // The metadata saver is started before the selection view is cleared and the handwriting
        // and object layers are saved to the same page folder.
        pageMetaDataSaver.start();

        mSelectionView.clearView();
        mHandWriterView.save(mPageDirPath);
        mObjectContainerView.save(mPageDirPath);
    }

    public String getCurrentPageImageDirPath() {
        return mPageImageDirPath;
    }

    public String getCurrentPageBookmarkThumbnailDirPath() {
        return mPageBookmarkThumbnailDirPath;
    }

    /**
     * Sets up the folder paths, reads any saved page size synchronously, and resizes the page only
     * when that size differs from the current one. For a new page the metadata stays -1, which
     * never equals the positive page width, so a new page always triggers onNotePageSizeChanged.
     */
    public void loadPageView(String bookUuid, String pageUuid, boolean newPage) {
        mBookUuid = bookUuid;
        mPageUuid = pageUuid;

        mBookmarksView.resetCurrentPageUuid(pageUuid);

        mPageDirPath = NoteUtil.getBookFolderPath(bookUuid) + pageUuid + File.separatorChar;

        mPageImageDirPath = mPageDirPath + DataConstants.FOLDER_IMAGES;
        mPageBookmarkThumbnailDirPath = NoteUtil.getBookmarksThumbnailsFolder((NoteUtil.getBookFolderPath(bookUuid)),
                pageUuid);
        NoteLog.debug("NotePage.loadPageView mPageImageDirPath = "
                + mPageImageDirPath);

        // Load saved page dimension and create the hand writer view bitmap
        // dynamically
        mPageMetaDataWidth = -1;
        mPageMetaDataHeight = -1;

        PageMetaDataLoad pageDataLoader = new PageMetaDataLoad(mPageDirPath);
        if (!newPage) {
            // Load saved page dimension in the UI thread
            PageData pageData = pageDataLoader.loadPageData();
            if (pageData != null) {
                mPageMetaDataWidth = pageData.mPageWidth;
                mPageMetaDataHeight = pageData.mPageHeight;
                NoteLog.info("page width : " + mPageMetaDataWidth);
                NoteLog.info("page height : " + mPageMetaDataHeight);
            }
        }

        boolean bViewSizeChanged = false;
        if (mPageMetaDataWidth != mPageWidth || mPageMetaDataHeight != mPageHeight) {
            bViewSizeChanged = true;
            onNotePageSizeChanged();
        }
        // A new page passes a null folder so the estimate ignores any files; an existing page lets
        // NoteUtil use its folder.
        int pixelWidth = NoteUtil.getFullPageEstimateWidth(mContext, newPage ? null : mPageDirPath);
        int pixelHeight = NoteUtil.getFullPageEstimateHeight(mContext, newPage ? null : mPageDirPath);

        mHandWriterView.load(mPageDirPath, newPage, pixelWidth, pixelHeight);

        // The lasso limit follows the handwriting drawing rect, so it is updated only after the
        // bitmap has been reloaded at a new size.
        if (bViewSizeChanged) {
            mSelectionView.setMaxLassoRect(mHandWriterView.getDrawingRect());
        }

        mObjectContainerView.load(mPageDirPath, newPage);

        // Undo records refer to the previous page's shapes and objects, so the history is cleared
        // once the new content is loaded.
        resetUndoRedo();
    }

    /**
     * Empties every layer and the undo history and returns the page to its default zoom and
     * position.
     */
    public void clearPage() {
        mBookmarksView.clearView();
        mSelectionView.clearView();
        mHandWriterView.clearView(true);
        mObjectContainerView.clearView();
        resetUndoRedo();
        resetPageToDefaultScale();
    }

    public void changePage(boolean change) {
        mHandWriterView.changePage(change);

    }

    public void loadedPage() {
        mLastObject = null;
        mHandWriterView.loadedPage();
    }

    public int getObjectContainerWidth() {
        return mObjectContainerView.getWidth();
    }

    public int getObjectContainerHeight() {
        return mObjectContainerView.getHeight();
    }

    /**
     * Returns the larger of the container's width and height.
     */
    public int getObjectContainerMaxSide() {
        return ((getObjectContainerWidth() > getObjectContainerHeight()) ? getObjectContainerWidth()
                : getObjectContainerHeight());
    }

    public void getObjectContainerRect(Rect rect) {
        mObjectContainerView.getDrawingRect(rect);
    }

    public void setBookmarkView(BookmarksView bookmarksView) {
        mBookmarksView = bookmarksView;
    }

    public void setPalmRejectionEnabled(boolean enabled) {
        mIsPalmRejEnabled = enabled;
    }

    /**
     * Maps the boundary through the inverse of this view's matrix so it can be compared with local
     * event y values. Example: scaleY 2 with pivot and translation at 0 maps a boundary of 600 to
     * 300. translate() and onZoom() call this again because each of them changes the matrix.
     */
    public void setPlamRejectionBoundary(int boundary) {

        // With no scale and no translation the raw boundary is used unchanged.
        if (!getMatrix().isIdentity()) {
            Matrix inverse = new Matrix();
            getMatrix().invert(inverse);
            float[] pos = {
                    0, boundary
            };
            inverse.mapPoints(pos);
            mPalmRejBoundaryTransformed = (int)pos[1];
            mPalmRejBoundary = boundary;
        } else {
            mPalmRejBoundaryTransformed = boundary;
            mPalmRejBoundary = boundary;
        }
    }

    /**
     * Must run after inflation: the parent must be a NotePageScroller whose own parent contains
     * bird_view. The selection view is created detached and hidden; setLayer attaches it when
     * lasso mode starts.
     */
    public void setChildView() {
        mPageScroller = (NotePageScroller)getParent();
        mBirdView = (BirdView)((View)mPageScroller.getParent()).findViewById(R.id.bird_view);

        mHandWriterView = (HandWriterView)findViewById(R.id.hand_writer);
        mHandWriterView.setDrawThreshold((int)getResources().getDimension(
                R.dimen.longclick_range_drawing));
        mHandWriterView.setHandWriterViewCallback(mHandWrtierViewCallback);
        mObjectContainerView = (ObjectContainerView)findViewById(R.id.object_container);

        mSelectionView = new SelectionView(mContext);
        mSelectionView.setVisibility(View.GONE);
        mSelectionView.setSelectionViewCallback(mSelectionViewCallback);

        LayoutInflater inflater = (LayoutInflater)mContext.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View pwLayout = inflater.inflate(R.layout.flash_memo_gallery,
                null);

        mGalleryPopupWindow = new PopupWindow(pwLayout);
        // A background drawable is set so the popup can be dismissed by a touch outside it, which
        // PopupWindow handles only when a background is present.
        mGalleryPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mGalleryPopupWindow.setFocusable(true);
        mGalleryPopupWindow.setOutsideTouchable(true);
        Gallery mGallery = (Gallery)pwLayout
                .findViewById(R.id.immediateNote_gallery_view);
        mGallery.setAdapter(mAdapter);
        mGallery.setOnItemLongClickListener(mOnItemLongClickListener);
        // Records where each gallery press starts so a drag can begin there, forwards events to
        // the drag view while dragging, and returns false so the Gallery still scrolls and detects
        // long presses itself.
        mGallery.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mItemX = event.getX();
                    mItemY = event.getY();
                }
                if (mIsDragging) {
                    mDraggableViewGroup.dispatchTouchEvent(event);
                }
                return false;
            }
        });
    }

    public boolean isLoadFinished() {
        NoteLog.info(">>>>>> mHandWriterView.isLoadFinished()="
                + mHandWriterView.isLoadFinished());
        NoteLog.info(">>>>>> mObjectContainerView.isLoadFinished()="
                + mObjectContainerView.isLoadFinished());
        // Loading counts as finished only when both the handwriting and the object layers report
        // it.
        return mHandWriterView.isLoadFinished() && mObjectContainerView.isLoadFinished();
    }

    public boolean isSaveFinished() {
        NoteLog.info(">>>>>> mHandWriterView.isSaveFinished()="
                + mHandWriterView.isSaveFinished());
        NoteLog.info(">>>>>> mObjectContainerView.isSaveFinished()="
        + mObjectContainerView.isSaveFinished());
        return mHandWriterView.isSaveFinished() && mObjectContainerView.isSaveFinished();
    }

    public void stopRendering() {
        mHandWriterView.stopRendering();
    }

    /**
     * Posted rather than run directly, so the gallery popup is built on a later pass of the UI
     * thread's message loop.
     */
    public void insertImmediateNote() {

        post(mLoadImageRunnable);
    }

    public void setActiveStylusMode(boolean enable) {
        mActiveStylusMode = enable;
    }

    public void setTouchEnable(boolean enable) {
        mTouchEnable = enable;
        mObjectContainerView.setTouchEnable(enable);
        mBookmarksView.setTouchEnable(enable);
    }

    /**
     * Intercepting every touch while touch is enabled means children get touches only through the
     * dispatch in onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mTouchEnable;
    }

    /**
     * Counts pointers above the transformed boundary and records the first such pointer as the
     * valid one. Example: pointers at y 200 and 900 with a boundary of 700 give a count of 1 and
     * the id of the first; if no pointer qualifies, mValidPointerId keeps the -1 set by
     * onTouchEvent.
     */
    private int getValidPointerCount(MotionEvent event) {
        int count = 0;
        int[] id = new int[event.getPointerCount()];
        for (int i = 0; i < event.getPointerCount(); i++) {
            float y = event.getY(i);
            if (y < mPalmRejBoundaryTransformed) {
                id[count++] = event.getPointerId(i);
            }
        }
        if (count > 0) {
            mValidPointerId = id[0]; // Save first pointer as the valid
                                     // mValidPointerId.
        }

        return count;
    }

    /**
     * Gives the bird view a fresh page snapshot, taken with the real background, and releases the
     * shared cache bitmap straight away.
     */
    private void cacheBirdView() {
        mBirdView.setFullView(getDrawingCacheBitmap(false).getBitmap());
        destroyDrawingCacheBitmap();
    }

    /**
     * Two-finger pan using raw screen coordinates. It expects two pointers, because it reads
     * pointer index 1. A move is applied only once the fingers travel more than 4 px from the last
     * applied position, so smaller steps add up. The page pans on every such step, and mIsMoving
     * is set only when the travel from the press exceeds 20 px while the finger spacing changes by
     * less than 5 px.
     */
    public void movePage(MotionEvent ev) {
        final float movingThreshold = 4.0f;
        final float longclickThreshold = 20.0f;
        final float twoFingersDistanceThreshold = 5.0f;
        float[] p1 = {
                0, 0
        }, p2 = {
                0, 0
        };

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Save current twofingers positions
                p1[0] = ev.getX(0);
                p1[1] = ev.getY(0);
                p2[0] = ev.getX(1);
                p2[1] = ev.getY(1);
                mFingerDistance = Pen.distance(p1, p2);
                mX = ev.getRawX();
                mY = ev.getRawY();
                mDownRawX = mX;
                mDownRawY = mY;
                break;
            }

            case MotionEvent.ACTION_MOVE:
                final float x = ev.getRawX();
                final float y = ev.getRawY();

                final float dx = x - mX;
                final float dy = y - mY;

                if (Math.abs(dx) > movingThreshold || Math.abs(dy) > movingThreshold) {
                    if (!mIsMoving) {
                        p1[0] = ev.getX(0);
                        p1[1] = ev.getY(0);
                        p2[0] = ev.getX(1);
                        p2[1] = ev.getY(1);
                        float fingerDistance = Pen.distance(p1, p2);

                        float movedDistanceX = Math.abs(ev.getRawX() - mDownRawX);
                        float movedDistanceY = Math.abs(ev.getRawY() - mDownRawY);

                        // Example: fingers 300 px apart that travel 25 px and end 302 px apart
                        // count as a pan; ending 310 px apart leaves mIsMoving unset, so a pinch
                        // can still take over.
                        if ((movedDistanceX > longclickThreshold || movedDistanceY > longclickThreshold)
                                && Math.abs(mFingerDistance - fingerDistance) < twoFingersDistanceThreshold) {
                            // Fingers moved while keeping their distance: page move, not zoom
                            mIsMoving = true;
                        }
                    }

                    translate(dx, dy, false);

                    mX = x;
                    mY = y;
                }
                break;
        }
    }

    /**
     * Saved metadata dimensions take precedence over the arguments for the layout size, while the
     * scroller range and the bookmark view height use the arguments. The parent must already be a
     * NotePageScroller, and mBookmarksView must be set.
     */
    private void setDimension(int width, int height) {
        if (mPageMetaDataWidth == -1) {
            mPageWidth = width;
        } else {
            mPageWidth = mPageMetaDataWidth;
        }

        if (mPageMetaDataHeight == -1) {
            mPageHeight = height;
        } else {
            mPageHeight = mPageMetaDataHeight;
        }

        // update page size
        LayoutParams params = new LayoutParams(getLayoutParams());

        params.width = (int)mPageWidth;
        params.height = (int)mPageHeight;
        params.gravity = Gravity.CENTER_HORIZONTAL;

        setScrollerRange(width, height);

        // Set up the width and height of this FrameLayout.
        setLayoutParams(params);

        // change bookmarksview height
        LayoutParams bookParams = new LayoutParams(mBookmarksView.getLayoutParams());
        bookParams.height = height;
        mBookmarksView.setLayoutParams(bookParams);

        // set full page width/height
        NoteUtil.setFullPageRealDimension((int)mPageWidth, (int)mPageHeight);
    }

    public float getPageMinScaleFactor() {
        return mMinScale;
    }

    public void setSwitchPageListener(FullPageActivity.SwitchPageListener listener) {
        mSwitchpageListener = listener;
    }

    public float getScaleFactor() {
        return mScaleFactor;
    }

    /**
     * Runs only when no animation, pan or zoom is active. It pulls the page down if its bottom
     * rises above the parent's bottom, and scrolls up when the text cursor, plus 16 page pixels,
     * lies below the visible area. Example: scale 1, page height 2000, bottom at 1500, parent 1000
     * gives a visible bottom at page y 1500; a cursor bottom of 1600 scrolls by 1500 - 1616 =
     * -116.
     */
    public void adjustPosition() {
        if (!mIsAnimating && !mIsMoving && !mIsZooming) {
            ViewGroup parent = (ViewGroup)getParent();
            if (mScaledBottom < parent.getHeight()) {
                translate(0, parent.getHeight() - mScaledBottom, false);
            }

            if (mScaledBottom > parent.getHeight()) {
                float targetBottom = (mObjectContainerView
                        .getTextBoxViewCursorBottom() + 16.0f)
                        * mScaleFactor;

                // The page y, in scaled units, that is currently at the parent's bottom edge.
                float offset = mPageHeight * mScaleFactor - mScaledBottom + parent.getHeight();

                if (targetBottom > offset) {
                    if (mLayerId == PageConstants.LAYER_TYPE_OBJECTCONTAINER) {
                        cacheBirdView();
                    }
                    translate(0, offset - targetBottom, false);
                }
            }
            // A pending page-switch listener is called once and then dropped.
            if (mSwitchpageListener != null) {
                mSwitchpageListener.switchPage();
                mSwitchpageListener = null;
            }
        }
    }

    private void setScrollerOffset(int offsetTop, int offsetLeft) {
        NotePageScroller scroller = (NotePageScroller)getParent();
        scroller.setHorizontalScrollOffset(offsetLeft);
        scroller.setVerticalScrollOffset(offsetTop);
    }

    private void setScrollerRange(int rangeX, int rangeY) {
        NotePageScroller scroller = (NotePageScroller)getParent();
        scroller.setHorizontalScrollRange(rangeX);
        scroller.setVerticalScrollRange(rangeY);
    }

    private void showScroller() {
        NotePageScroller scroller = (NotePageScroller)getParent();
        scroller.showScroller();
    }

    public boolean isInTextEditMode() {
        return mObjectContainerView.isInTextEditMode();
    }

    /**
     * Moves the page by the given amounts, clamped so that a page larger than its parent never
     * shows a gap on any side, and a page smaller than its parent on an axis does not move on that
     * axis. getLeft() is subtracted because the page is centred horizontally inside its parent.
     * Example: parent height 1000, top -100, bottom 1900 and a move of +300 would put the top at
     * 200, so the move becomes +100.
     */
    private void translate(float diffX, float diffY, boolean animation) {
        
        ViewGroup parent = (ViewGroup)getParent();
        int vWidth = parent.getWidth();
        int vHeight = parent.getHeight();

        final float scaledWidth = mScaledRight - mScaledLeft;
        final float scaledHeight = mScaledBottom - mScaledTop;

        final float newLeft = mScaledLeft + diffX;
        final float newTop = mScaledTop + diffY;
        final float newRight = mScaledRight + diffX;
        final float newBottom = mScaledBottom + diffY;

        // update x position
        if (scaledWidth >= vWidth) {
            if (newLeft >= -getLeft()) {
                diffX = -getLeft() - mScaledLeft;
            } else if (newRight <= vWidth - getLeft()) {
                diffX = vWidth - getLeft() - mScaledRight;
            }
        } else {
            diffX = 0;
        }

        if (scaledHeight >= vHeight) {
            // update position
            if (newTop >= 0.0f) {
                diffY = 0.0f - mScaledTop;
            } else if (newBottom <= vHeight) {
                diffY = vHeight - mScaledBottom;
            }
        } else {
            diffY = 0.0f;
        }

        mScaledLeft += diffX;
        mScaledRight += diffX;
        mScaledTop += diffY;
        mScaledBottom += diffY;

        // With animation the bounds are updated at once, and the view is moved over 300 ms in
        // steps of diff/300 per animator unit, so the steps add up to the full amount; the bird
        // view is updated only on the immediate path.
        if (animation) {
            if ((float)Math.sqrt(diffX * diffX + diffY * diffY) > 0) {

                final float segX = diffX / 300.0f;
                final float segY = diffY / 300.0f;

                ValueAnimator animator = ValueAnimator.ofInt(0, 300);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    int mOldValue = 0;

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {

                        int value = (Integer)animation.getAnimatedValue();

                        setTranslationX(getTranslationX() + segX * (value - mOldValue));
                        setTranslationY(getTranslationY() + segY * (value - mOldValue));
                        mOldValue = value;
                    }
                });
                animator.setDuration(300);
                animator.start();
            }
        } else {
            setTranslationX(getTranslationX() + diffX);
            setTranslationY(getTranslationY() + diffY);
            mBirdView.setDrawingPosition(mScaledLeft, mScaledTop, mScaledRight, mScaledBottom, mScaleFactor, mScaleFactor);
            mBirdView.showScaleRatioText(getScaleConverterValue(mScaleFactor));
        }

        mBookmarksView.resetBookmarkViewArea(mScaleFactor, mScaledTop, mScaledBottom);

        // The matrix has changed, so the palm-rejection boundary is mapped again; on the animated
        // path this happens before the animation has moved the view.
        setPlamRejectionBoundary(mPalmRejBoundary);

        setScrollerOffset((int)-mScaledTop, (int)-mScaledLeft - getLeft());
        showScroller();
    }

    public int getLayerId() {
        return mLayerId;
    }
    
    /**
     * Acts on the object under the long-press point according to the active layer: in handwriting
     * mode only when no stroke is being drawn, and in lasso mode only when no lasso is in
     * progress. With no object there and something on the clipboard, it shows the paste popup
     * instead. It always reports the click as handled.
     */
    @Override
    public boolean performLongClick() {
        NoteObject noteObject = mObjectContainerView.getTouchedObject(mBeforeX,mBeforeY);
        if (noteObject != null) {
            switch (mLayerId) {
                case PageConstants.LAYER_TYPE_OBJECTCONTAINER:
                    if (mSelectionView.isLassoSelecting()) {
                        mSelectionView.clearView();
                    }
                    noteObject.performLongClick();
                    break;
    
                case PageConstants.LAYER_TYPE_HANDWRITER:
                    if (!mHandWriterView.isDrawing()) {
                        mHandWriterView.cancelShape();
                        noteObject.performLongClick();
                    }
                    break;
    
                case PageConstants.LAYER_TYPE_SELECTION:
                    if (!mSelectionView.isLassoSelecting()) {
                        mSelectionView.clearView();
                        noteObject.performLongClick();
                    }
                    break;
    
                default:
                    break;
            }
        } else if (NoteClipboardManager.hasClip(mContext.getApplicationContext())) {
            mHandWriterView.cancelShape();
            mSelectionView.clearView();
            // Show the paste popup window at the long press position

            Rect parentRect = NoteUtil.locateView(this);
            // Converts the page point to screen coordinates. Example: a press at x 100 with scale
            // 2 on a page whose screen left is 40 gives 100 * 2 + 40 - offset X.
            int x = (int)(mBeforeX * mScaleFactor + parentRect.left - mPastePopupWindowOffsetX);
            int y = (int)(mBeforeY * mScaleFactor + parentRect.top - mPastePopupWindowOffsetY);
            mActionPopupWindow.show(this, x, y);
        }
        return true;
    }
    /**
     * Starts the long-click timer once on a down event, cancels it on an up event or on a move of
     * more than sLongClickRange from the press on either axis, and leaves it running for every
     * other action.
     */
    private void handleOnLongClick(int action) {
        if (action == MotionEvent.ACTION_DOWN) {
            if (!mListeningLongClick) {
                mListeningLongClick = true;
                mBeforeX = mX;
                mBeforeY = mY;
                mLongClickTimeHandler.removeCallbacks(mLongClickTimeRunnable);
                mLongClickTimeHandler.postDelayed(mLongClickTimeRunnable,
                        LONG_CLICK_DELAY_TIME);
            }
        } else if (mListeningLongClick) {
            if (action == MotionEvent.ACTION_UP) {
                cancelListenLongClick();
            } else if (action == MotionEvent.ACTION_MOVE) {
                if ((Math.abs(mX - mBeforeX) > sLongClickRange)
                        || (Math.abs(mY - mBeforeY) > sLongClickRange)) {
                    cancelListenLongClick();
                }
            }
        }
    }
    
    public void cancelListenLongClick(){
        mListeningLongClick = false;
        mLongClickTimeHandler.removeCallbacks(mLongClickTimeRunnable);
    }
    
    private Runnable mLongClickTimeRunnable = new Runnable() {

        @Override
        public void run() {
            performLongClick();
        }
    };

    public boolean isZooming() {
        return mIsZooming;
    }

    /**
     * Recounts the valid pointers on each event and notes when the count has grown since the last
     * event, so that an in-progress stroke can be cancelled when another pointer lands. Two or
     * more valid pointers are used for gestures; exactly two fingers pan or zoom, and more are not
     * acted on. A single valid pointer, or none under palm rejection, goes to the active layer,
     * subject to the stylus-only filter.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = true;

        if (mTouchEnable) {
            mValidPointerId = -1;
            boolean cancelShape = false;
            if (mIsPalmRejEnabled) {
                // getValidPointerCount is called twice; each call also refreshes mValidPointerId.
                if (getValidPointerCount(ev) > mValidPointerCount) {
                    cancelShape = true;
                }
                mValidPointerCount = getValidPointerCount(ev);
            } else {
                if (ev.getPointerCount() > mValidPointerCount) {
                    cancelShape = true;
                }
                mValidPointerCount = ev.getPointerCount();
                mValidPointerId = ev.getPointerId(0);
            }

            if (mValidPointerCount >= 2) {

                // In handwriting mode the second pointer's arrival is passed on with the cancel
                // flag, so the stroke being drawn is dropped rather than extended by the gesture.
                if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && mLayerId == PageConstants.LAYER_TYPE_HANDWRITER) {
                    // cancel the scribe shape.
                    dispatchLayerTouchEvent(ev, cancelShape);
                }

                // Two pointer - scrolling & zoom
                if (mValidPointerCount == 2) {
                    // Only two finger pen can run next
                    if (ev.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER
                            && ev.getToolType(1) == MotionEvent.TOOL_TYPE_FINGER) {
                        doTwoFingersTouchHandler(mValidPointerCount, ev);
                    }
                }
            } else {
                if (!mActiveStylusMode
                        || (mActiveStylusMode && (ev.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS))) {
                    result = dispatchLayerTouchEvent(ev, false);
                }
            } 
        }

        return result;
    }

    /**
     * Routes a two-finger event. A pointer lift after a pan or zoom ends the gesture by turning
     * the event into ACTION_CANCEL for the detector, and the event keeps that action afterwards. A
     * new second finger cancels long-press and lasso state and snapshots the page for the bird
     * view. An object in edit mode gets the event first and stops here if it consumes it.
     * Otherwise the scale detector sees it, and panning runs only while no zoom is active.
     */
    private void doTwoFingersTouchHandler(int pointerCount, MotionEvent event) {
        if ((mIsMoving || mIsZooming) && event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            mIsMoving = false;
            event.setAction(MotionEvent.ACTION_CANCEL);
            mScalDetector.onTouchEvent(event);
        } else {
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                cancelListenLongClick();
                mSelectionView.clearView();
                mObjectContainerView.cancelLongPressObject();
                cacheBirdView();
            }
            // If you lift finger when use two finger operate an edit object,
            // We need use pointerCount ,
            // Cause mValidPointerCount have delay count
            if (mObjectContainerView.getCurrentEditView() != null) {
                mObjectContainerView.setValidPointerCount(pointerCount);
                mLastValidPointerCount = pointerCount;
                if (mObjectContainerView.dispatchTouchEvent(event)) {
                    return;
                }
            } else if (!mIsMoving && !mIsAnimating) {
                // When the detector does not take the event, it is replayed to the detector as
                // ACTION_DOWN with the original action restored afterwards, so tracking can start
                // from a multi-pointer event.
                if (!mScalDetector.onTouchEvent(event)) {
                    int action = event.getAction();
                    event.setAction(MotionEvent.ACTION_DOWN);
                    mScalDetector.onTouchEvent(event);
                    event.setAction(action);
                }
            }
            if (!mIsZooming) {
                movePage(event);

                resetSelectionViewPosition();
            }
        }
    }

    // Reset Selectionview translation
    private void resetSelectionViewPosition() {
        if (mPageWidth <= mViewWidth) {
            return;
        }
        // Map the scaled page position linearly to the selection view translation

        if (mSelectionView != null && mSelectionView.getWidth() != mViewWidth) {
            ViewGroup.LayoutParams layoutParams = mSelectionView.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = mViewWidth;
                layoutParams.height = mViewHeight;
                mSelectionView.setLayoutParams(layoutParams);
            }
        }
        float translationX = 0;
        float translationY = 0;

        float intervalMaxUnit = mPageWidth - mViewWidth;
        float intervalMinUnit = 0;
        float intervalRealDistance = mPageWidth * mScaleFactor - mViewWidth;
        float intervalRealMinUnit = mInitTranslationX;

        if (intervalRealDistance != 0) {
            translationX = (intervalMaxUnit - intervalMinUnit) / intervalRealDistance
                    * (intervalRealMinUnit - mScaledLeft) + intervalMinUnit;
        }

        intervalMaxUnit = mPageHeight - mViewHeight;
        intervalMinUnit = 0;
        intervalRealDistance = mPageHeight * mScaleFactor - mViewHeight;
        intervalRealMinUnit = 0;

        if (intervalRealDistance != 0) {
            translationY = (intervalMaxUnit - intervalMinUnit) / intervalRealDistance
                    * (intervalRealMinUnit - mScaledTop) + intervalMinUnit;
        }

        if (mSelectionView != null) {
            mSelectionView.setTranslationX(translationX);
            mSelectionView.setTranslationY(translationY);
        }
    }

    /**
     * Called when palm rejection leaves no valid pointer: the active layer, if it was mid-gesture,
     * gets a synthetic ACTION_UP to finish it, and the event's action is then restored.
     * mLastValidPointerCount is reset so the end is sent only once. It always reports the event as
     * handled.
     */
    private boolean doPalmRejAreaTouchHandler(MotionEvent event) {

        boolean ret = true;
        int action = event.getAction();

        switch (mLayerId) {
            case PageConstants.LAYER_TYPE_OBJECTCONTAINER:
                if (mLastValidPointerCount == 1) {
                    event.setAction(MotionEvent.ACTION_UP);
                    mObjectContainerView.dispatchTouchEvent(event);
                }
                break;
            case PageConstants.LAYER_TYPE_HANDWRITER:
                if (mHandWriterView.isDrawing() || mLastValidPointerCount == 1) {
                    event.setAction(MotionEvent.ACTION_UP);
                    mHandWriterView.handleTouchEvent(event, false);
                }
                break;
            case PageConstants.LAYER_TYPE_SELECTION:
                if (mSelectionView.isLassoSelecting()) {
                    event.setAction(MotionEvent.ACTION_UP);
                    mSelectionView.handleTouchEvent(event);
                }
                break;

            default:
                break;
        }

        mLastValidPointerCount = 0;
        event.setAction(action);

        return ret;
    }

    /**
     * Sends a single-pointer view of the event to the active layer. Under palm rejection, a
     * pointer down or up of the valid pointer becomes a plain down or up, and those of other
     * pointers become moves, so layers never see the rejected pointers starting or ending. When
     * the valid pointer is absent (index -1), nothing is dispatched and true is returned.
     */
    private boolean dispatchLayerTouchEvent(MotionEvent ev, boolean cancel) {
        boolean result = true;
        int action = ev.getAction();
        int index = ev.findPointerIndex(mValidPointerId);

        if (mIsPalmRejEnabled) {
            if (mValidPointerCount == 0) {
                return doPalmRejAreaTouchHandler(ev);
            } else {
                if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                    if (ev.getActionIndex() == index) {
                        ev.setAction(MotionEvent.ACTION_DOWN);
                    } else {
                        ev.setAction(MotionEvent.ACTION_MOVE);
                    }
                } else if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                    if (ev.getActionIndex() == index) {
                        ev.setAction(MotionEvent.ACTION_UP);
                    } else {
                        ev.setAction(MotionEvent.ACTION_MOVE);
                    }
                }
            }
        }

        if (index != -1) {
            // Local coordinates of the valid pointer, which the long-click tracking and the camera
            // hit tests use.
            mX = ev.getX(index);
            mY = ev.getY(index);

            handleOnLongClick(ev.getActionMasked());

            switch (mLayerId) {
                case PageConstants.LAYER_TYPE_HANDWRITER:
                    if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        mHandWriterView.setPointerId(mValidPointerId);
                    }
                    mIsPreDrawing = mHandWriterView.isDrawing();
                    mHandWriterView.handleTouchEvent(ev, cancel);
                    if (mHandWriterView.isDrawing() && !mIsPreDrawing) {
                        mObjectContainerView.cancelLongPressObject();
                    }
                    break;
                case PageConstants.LAYER_TYPE_SELECTION:
                    if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        mSelectionView.setPointerId(mValidPointerId);
                    }
                    mIsPreSelecting = mSelectionView.isLassoSelecting();
                    mSelectionView.handleTouchEvent(ev);
                    if (mSelectionView.isLassoSelecting() && !mIsPreSelecting) {
                        mObjectContainerView.cancelLongPressObject();
                    }
                    break;
                case PageConstants.LAYER_TYPE_OBJECTCONTAINER:

                    // The container is told which pointer to follow on a new press, after a
                    // multi-pointer phase, or while its popup menu is showing.
                    if (ev.getActionMasked() == MotionEvent.ACTION_DOWN
                            || mLastValidPointerCount > 1
                            || mObjectContainerView.isPopupMenuShowing()) {
                        mObjectContainerView.setPointerId(mValidPointerId);
                    }

                    mObjectContainerView.setValidPointerCount(mValidPointerCount);
                    if (!mObjectContainerView.dispatchTouchEvent(ev)) {
                        return false;
                    }

                    // A tap outside the camera closes an editable camera unless it lands on a
                    // resize handle, and asks whether to keep the photo when the camera is not
                    // editable.
                    if (isHandlingCamera() && action == MotionEvent.ACTION_DOWN) {
                        if (mCameraView.isEditable()) {
                            if (!(NoteUtil.touchView(mCameraView, mCameraView.getRotation(),
                                    (int)mX, (int)mY))
                                    && !mObjectContainerView.checkResizeable((int)mX, (int)mY)) {
                                removeCameraWidget();
                                restoreLayer();
                            }
                        } else {
                            if (!NoteUtil.touchView(mCameraView, mCameraView.getRotation(),
                                    (int)mX, (int)mY)) {
                                showIfSavePhotoDialog();
                            }
                        }
                    }
                    // After a finger lift with no object being edited, no text mode and no camera,
                    // the page returns to the layer it had before object editing.
                    if (!mObjectContainerView.isInTextMode()
                            && mObjectContainerView.getCurrentEditView() == null
                            && ev.getActionMasked() == MotionEvent.ACTION_UP
                            && !isHandlingCamera()) {
                        restoreLayer();
                    }
                    break;

                default:
                    break;
            }
            mLastValidPointerCount = mValidPointerCount;
            ev.setAction(action);
        }
        return result;
    }

    /**
     * An editable camera is removed at once; otherwise the user is first asked whether to keep the
     * photo.
     */
    public void closeCamera() {
        if (isHandlingCamera()) {
            if (mCameraView.isEditable()) {
                removeCameraWidget();
                restoreLayer();
            } else {
                showIfSavePhotoDialog();
            }
        }
    }

    /**
     * Built once: "Yes" saves the photo, "No" removes the camera widget, and both restore the
     * previous layer and close the dialog. Later calls only show it again if it is hidden.
     */
    private void showIfSavePhotoDialog() {
        if (mIfKeepPhotoDialog == null) {
            mIfKeepPhotoDialog = new AcerStyleDialog(mContext, R.string.export_format_image,
                    0);
            mIfKeepPhotoDialog.show();
            mIfKeepPhotoDialog.setText(R.string.check_keep_photo);
            Button okBtn = (Button)mIfKeepPhotoDialog.findViewById(R.id.dialog_body_button_ok);
            okBtn.setText(R.string.btn_yes);
            okBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mCameraView.savePhoto();
                    restoreLayer();
                    mIfKeepPhotoDialog.dismiss();
                }
            });
            Button cancelBtn = (Button)mIfKeepPhotoDialog
                    .findViewById(R.id.dialog_body_button_cancel);
            cancelBtn.setText(R.string.btn_no);
            cancelBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    removeCameraWidget();
                    restoreLayer();
                    mIfKeepPhotoDialog.dismiss();
                }
            });
        }
        if (!mIfKeepPhotoDialog.isShowing()) {
            mIfKeepPhotoDialog.show();
        }
    }

    /**
     * Turning on handwriting also switches the eraser off. Object editing is reset, except that in
     * text mode only an editable current object is reset. Entering lasso mode attaches the
     * selection view (at view size when the page is wider than the view), and any other layer
     * detaches it. The saved previous layer is cleared and the choice is written to preferences.
     */
    public void setLayer(int layerId) {

        if (layerId == PageConstants.LAYER_TYPE_HANDWRITER) {
            mHandWriterView.setEraseMode(false);
        }

        if (mObjectContainerView.isInTextMode()) {
            NoteObject nObject = mObjectContainerView.getCurrentEditView();
            if (nObject != null) {
                if (nObject.isEditable()) {
                    mObjectContainerView.resetObject();
                }
            }
        } else {
            mObjectContainerView.resetObject();
        }

        mLayerId = layerId;
        if (mLayerId == PageConstants.LAYER_TYPE_SELECTION) {
            if (mSelectionView.getVisibility() == View.GONE) {
                mSelectionView.setVisibility(View.VISIBLE);
                if (mPageWidth <= mViewWidth) {
                    addView(mSelectionView);
                } else {
                    addView(mSelectionView, mViewWidth, mViewHeight);
                }
            }
        } else {
            removeView(mSelectionView);
            mSelectionView.setVisibility(View.GONE);
        }
        mOldLayerId = 0;
        NotePreferences.setIntegerPref(getContext(), "current_layer", layerId);
    }

    /**
     * Keeps the first saved layer, so nested object edits still return to the layer that was
     * active before them.
     */
    public void saveOldLayerID() {
        if (mOldLayerId == 0) {
            mOldLayerId = mLayerId;
        }
    }

    /**
     * Re-applies the saved layer when there is one, and attaches or detaches the selection view to
     * match mLayerId; unlike setLayer, it adds the selection view without explicit view
     * dimensions.
     */
    public void restoreLayer() {
        if (mOldLayerId != 0) {
            mLayerId = mOldLayerId;
        }

        if (mLayerId == PageConstants.LAYER_TYPE_SELECTION) {
            if (mSelectionView.getVisibility() == View.GONE) {
                mSelectionView.setVisibility(View.VISIBLE);
                addView(mSelectionView);
            }
        } else {
            removeView(mSelectionView);
            mSelectionView.setVisibility(View.GONE);
        }
    }

    public void clearLasso() {
        mSelectionView.clearView();
    }

    /**
     * Stores the record, refreshes the undo and redo menu items and tells the listener that
     * content was added.
     */
    public <T> void addUndoObject(UndoObject<T> object) {
        NoteLog.info("addNoteObjectData , objectData type is " + object.getUndoObjectType());
        mUndoRedo.addObject(object);
        undoRedoItemRefresh();
        if (mUpdateListener != null) {
            mUpdateListener.onNotePageContentUpdate(OnNotePageContentUpdateListener.TYPE_ADD_CONTENT);
        }
    }

    /**
     * Finalises the content tied to an undo record the manager drops. A still-visible shape is
     * drawn into the LAYER_BAK layer and its parcel removed from the list, and a lasso paste also
     * frees its cached bitmap. An image object that is no longer attached to a parent frees its
     * source image. An erase-all record empties its lists.
     */
    @Override
    public <T> void onEntryRemove(UndoObject<T> object) {
        int undoType = object.getUndoObjectType();
        switch (undoType) {
            case UndoObjectData.UNDO_TYPE_SHAPE_ADD:
            case UndoObjectData.UNDO_TYPE_ERASE:
            case UndoObjectData.UNDO_TYPE_LASSO_PASTE:
                long shapeData = ((UndoShape)object).getObjectData();
                ShapeParcel shapeParcel = mHandWriterView.getShapeParcel(shapeData);
                if (shapeParcel != null
                        && shapeParcel.visible) {
                    mHandWriterView
                            .drawShape(HandWriterView.LAYER_BAK, shapeParcel);
                    if (undoType == UndoObjectData.UNDO_TYPE_LASSO_PASTE) {
                        mHandWriterView.removeFromBitmapCache(shapeParcel.shapeId);
                    }
                    mHandWriterView.removeShapeFromList(shapeParcel.shapeId);
                }
                break;

            case UndoObjectData.UNDO_TYPE_LASSO_MOVE:
                UndoObjectData.LassoMoveData lassoMoveData = ((UndoLassoMove)object)
                        .getObjectData();
                ShapeParcel dstMoveparcel = mHandWriterView
                        .getShapeParcel(lassoMoveData.dstShapeId);
                if (dstMoveparcel != null
                        && dstMoveparcel.visible) {
                    mHandWriterView.drawShape(HandWriterView.LAYER_BAK, dstMoveparcel);
                    mHandWriterView.removeShapeFromList(lassoMoveData.dstShapeId);
                }

                break;

            case UndoObjectData.UNDO_TYPE_LASSO_CLIP_MOVE:
                UndoObjectData.LassoMoveData lassoClipData = ((UndoLassoMove)object)
                        .getObjectData();
                ShapeParcel srcClipParcel = mHandWriterView
                        .getShapeParcel(lassoClipData.srcShapeId);
                if (srcClipParcel != null
                        && srcClipParcel.visible) {
                    mHandWriterView.drawShape(HandWriterView.LAYER_BAK, srcClipParcel);
                    mHandWriterView.removeShapeFromList(lassoClipData.srcShapeId);
                }

                ShapeParcel dstMoveParcel = mHandWriterView.getShapeParcel(lassoClipData.dstShapeId);
                if (dstMoveParcel != null
                        && dstMoveParcel.visible) {
                    mHandWriterView.drawShape(HandWriterView.LAYER_BAK, dstMoveParcel);
                    mHandWriterView.removeShapeFromList(lassoClipData.dstShapeId);
                }

                break;

            // Only the parcel is removed here; nothing is drawn into the back layer.
            case UndoObjectData.UNDO_TYPE_SHAPE_DELETE:
                long lassoDeleteData = ((UndoShape)object).getObjectData();
                mHandWriterView.removeShapeFromList(lassoDeleteData);
                break;

            case UndoObjectData.UNDO_TYPE_NOTEOBJECT_ADD:
            case UndoObjectData.UNDO_TYPE_NOTEOBJECT_DELETE:
                UndoObjectData.NoteObjectUndoData objectData = ((UndoObjectData.NoteObjectUndoData)object.getObjectData());
                NoteObject nObject = objectData.noteObject;
                if (nObject != null) {
                    if (nObject instanceof ImageMediaView
                            && nObject.getParent() == null) {
                        ((ImageMediaView)nObject).recycleSrcImage();
                    }
                }
                break;

            case UndoObjectData.UNDO_TYPE_ERASE_ALL:
                UndoObjectData.EraseAllData eraseData = ((UndoEraseAll)object).getObjectData();
                ShapeParcel eraseShapeParcel = mHandWriterView
                        .getShapeParcel(eraseData.fullPageEraseShapeId);
                if (eraseShapeParcel != null
                        && eraseShapeParcel.visible) {
                    mHandWriterView.drawShape(HandWriterView.LAYER_BAK, eraseShapeParcel);
                    mHandWriterView.removeShapeFromList(eraseData.fullPageEraseShapeId);
                }

                for (NoteObject eraseObject : eraseData.eraseNoteObjects) {
                    if (eraseObject != null) {
                        if (eraseObject instanceof ImageMediaView && eraseObject.getParent() == null) {
                            ((ImageMediaView)eraseObject).recycleSrcImage();
                        }
                    }
                }
                eraseData.eraseShapeIds.clear();
                eraseData.eraseNoteObjects.clear();
                break;

            default:
                break;
        }
    }

    /**
     * The visible shape ids and the list of note objects are taken before eraseView and
     * removeAllViews empty the layers; eraseView returns the id of the full-page erase shape that
     * undo later removes.
     */
    public void eraseAll() {
        UndoObject<?> object = new UndoEraseAll(UndoObjectData.UNDO_TYPE_ERASE_ALL);
        ((UndoEraseAll)object).setEraseShapeIds(mHandWriterView.getAvailableSahpeKeyList());
        long eraseShapeId = mHandWriterView.eraseView();
        ((UndoEraseAll)object).setFullPageEraseShapeId(eraseShapeId);
        ((UndoEraseAll)object).setEraseNoteObjects(mObjectContainerView.getNoteObjectList());
        mObjectContainerView.removeAllViews();
        addUndoObject(object);
    }

    /**
     * Makes the erased shapes visible again, removes the full-page erase shape and puts each
     * object back at its old index, so the stacking order is kept.
     */
    private void undoEraseAll(UndoObjectData.EraseAllData data) {
        if (data.eraseShapeIds != null) {
            for (long shapeId : data.eraseShapeIds) {
                mHandWriterView.setShapeParcelVisible(shapeId, true);
            }
        }
        mHandWriterView.removeShape(data.fullPageEraseShapeId);
        if (data.eraseNoteObjects != null) {
            int count = data.eraseNoteObjects.size();
            for (int i = 0; i < count; i++) {
                mObjectContainerView.restoreObject(data.eraseNoteObjects.get(i), i);
            }
        }
    }

    /**
     * Reverses undoEraseAll, removing the objects from the last one to the first.
     */
    private void redoEraseAll(UndoObjectData.EraseAllData data) {
        if (data.eraseShapeIds != null) {
            for (long shapeId : data.eraseShapeIds) {
                mHandWriterView.setShapeParcelVisible(shapeId, false);
            }
        }
        mHandWriterView.restoreShape(data.fullPageEraseShapeId);

        if (data.eraseNoteObjects != null) {
            for (int i = data.eraseNoteObjects.size() - 1; i >= 0; i--) {
                mObjectContainerView.removeObject(data.eraseNoteObjects.get(i));
            }
        }
    }

    /**
     * Applies the reverse of the record the manager returns; shape records hold their id as a
     * Long. A lasso move brings back the source and removes the destination, a clip move removes
     * both its shapes, and a crop swaps the new object for the old one at the same order position.
     */
    private void handleUndo() {

        UndoObject<?> object = (UndoObject<?>)mUndoRedo.undo();
        if (object != null) {
            int undoType = object.getUndoObjectType();
            NoteLog.info("NoteObjectData-undo() , objectData type is " + undoType);
            switch (undoType) {
                case UndoObjectData.UNDO_TYPE_SHAPE_ADD:
                case UndoObjectData.UNDO_TYPE_ERASE:
                case UndoObjectData.UNDO_TYPE_LASSO_PASTE:
                    long shapeId = (Long)object.getObjectData();
                    mHandWriterView.removeShape(shapeId);
                    break;

                case UndoObjectData.UNDO_TYPE_LASSO_MOVE:
                    UndoObjectData.LassoMoveData lassoMoveData = (UndoObjectData.LassoMoveData)object.getObjectData();
                    mHandWriterView.restoreShape(lassoMoveData.srcShapeId);
                    mHandWriterView.removeShape(lassoMoveData.dstShapeId);
                    break;

                case UndoObjectData.UNDO_TYPE_LASSO_CLIP_MOVE:
                    UndoObjectData.LassoMoveData lassoClipMoveData = (UndoObjectData.LassoMoveData)object.getObjectData();
                    mHandWriterView.removeShape(lassoClipMoveData.srcShapeId);
                    mHandWriterView.removeShape(lassoClipMoveData.dstShapeId);
                    break;

                case UndoObjectData.UNDO_TYPE_SHAPE_DELETE:
                    long lassoShapeId = (Long)object.getObjectData();
                    mHandWriterView.restoreShape(lassoShapeId);
                    break;

                case UndoObjectData.UNDO_TYPE_NOTEOBJECT_ADD:
                    UndoObjectData.NoteObjectUndoData addObjectData = (UndoObjectData.NoteObjectUndoData)object.getObjectData();
                    mObjectContainerView.removeObject(addObjectData.noteObject);
                    break;

                case UndoObjectData.UNDO_TYPE_NOTEOBJECT_DELETE:
                    UndoObjectData.NoteObjectUndoData deleteObjectData = (UndoObjectData.NoteObjectUndoData)object.getObjectData();
                    mObjectContainerView.restoreObject(deleteObjectData.noteObject,
                            deleteObjectData.objectOrderId);
                    break;

                case UndoObjectData.UNDO_TYPE_NOTEOBJECT_LAYOUT:
                    UndoObjectData.NoteObjectLayoutData layoutData = (UndoObjectData.NoteObjectLayoutData)object.getObjectData();
                    mObjectContainerView.undoResizeNoteObject(layoutData);
                    break;

                case UndoObjectData.UNDO_TYPE_NOTEOBJECT_ORDER:
                    UndoObjectData.NoteObjectOrderData orderData = (UndoObjectData.NoteObjectOrderData)object.getObjectData();
                    mObjectContainerView.resetObjectOrder(orderData.objectId, orderData.beforeOrder);
                    break;

                case UndoObjectData.UNDO_TYPE_NOTEOBJECT_URL:
                    UndoObjectData.NoteObjectUrlData urlData = (UndoObjectData.NoteObjectUrlData)object.getObjectData();
                    mObjectContainerView.resetObjectUrl(urlData.objectId, urlData.beforeUrl);
                    break;

                case UndoObjectData.UNDO_TYPE_NOTEOBJECT_CROP:
                    UndoObjectData.NoteObjectChangeData changeData = (UndoObjectData.NoteObjectChangeData)object.getObjectData();
                    mObjectContainerView.removeObject(changeData.afterNoteObject);
                    mObjectContainerView.restoreObject(changeData.beforeNoteObject,
                            changeData.objectOrderId);
                    break;

                case UndoObjectData.UNDO_TYPE_ERASE_ALL:
                    UndoObjectData.EraseAllData eraseData = (UndoObjectData.EraseAllData)object.getObjectData();
                    undoEraseAll(eraseData);
                    break;

                case UndoObjectData.UNDO_TYPE_TEXT_ADD:
                    UndoObjectData.TextData textAddData = (UndoObjectData.TextData)object.getObjectData();
                    mObjectContainerView.undoTextAdd(textAddData);
                    break;

                case UndoObjectData.UNDO_TYPE_TEXT_DELETE:
                    UndoObjectData.TextData textDeleteData = (UndoObjectData.TextData)object.getObjectData();
                    mObjectContainerView.undoTextDelete(textDeleteData);
                    break;

                case UndoObjectData.UNDO_TYPE_TEXT_REPLACE:
                    UndoObjectData.TextChangeData textReplaceData = (UndoObjectData.TextChangeData)object.getObjectData();
                    mObjectContainerView.undoTextReplace(textReplaceData);
                    break;

                case UndoObjectData.UNDO_TYPE_TEXT_SPAN_CHANGE:
                    UndoObjectData.SpanChangeData spanData = (UndoObjectData.SpanChangeData)object.getObjectData();
                    mObjectContainerView.undoSpanChange(spanData);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Re-applies the record the manager returns, mirroring handleUndo case by case.
     */
    private void handleRedo() {
        UndoObject<?> object = (UndoObject<?>)mUndoRedo.redo();
        if (object != null) {
            int undoType = object.getUndoObjectType();
            NoteLog.info("NoteObjectData-redo() , objectData type is " + undoType);
            switch (undoType) {
                case UndoObjectData.UNDO_TYPE_SHAPE_ADD:
                case UndoObjectData.UNDO_TYPE_ERASE:
                case UndoObjectData.UNDO_TYPE_LASSO_PASTE:
                    long shapeId = (Long)object.getObjectData();
                    mHandWriterView.restoreShape(shapeId);
                    break;

                case UndoObjectData.UNDO_TYPE_LASSO_MOVE:
                    UndoObjectData.LassoMoveData lassoMoveData = (UndoObjectData.LassoMoveData)object.getObjectData();
                    mHandWriterView.removeShape(lassoMoveData.srcShapeId);
                    mHandWriterView.restoreShape(lassoMoveData.dstShapeId);
                    break;

                case UndoObjectData.UNDO_TYPE_LASSO_CLIP_MOVE:
                    UndoObjectData.LassoMoveData lassoClipMoveData = (UndoObjectData.LassoMoveData)object.getObjectData();
                    mHandWriterView.restoreShape(lassoClipMoveData.srcShapeId);
                    mHandWriterView.restoreShape(lassoClipMoveData.dstShapeId);
                    break;

                case UndoObjectData.UNDO_TYPE_SHAPE_DELETE:
                    long lassoShapeId = (Long)object.getObjectData();
                    mHandWriterView.removeShape(lassoShapeId);
                    break;

                case UndoObjectData.UNDO_TYPE_NOTEOBJECT_ADD:
                    UndoObjectData.NoteObjectUndoData addObjectData = (UndoObjectData.NoteObjectUndoData)object.getObjectData();
                    mObjectContainerView.restoreObject(addObjectData.noteObject,
                            addObjectData.objectOrderId);
                    break;

                case UndoObjectData.UNDO_TYPE_NOTEOBJECT_DELETE:
                    UndoObjectData.NoteObjectUndoData deleteObjectData = (UndoObjectData.NoteObjectUndoData)object.getObjectData();
                    mObjectContainerView.removeObject(deleteObjectData.noteObject);
                    break;

                case UndoObjectData.UNDO_TYPE_NOTEOBJECT_LAYOUT:
                    UndoObjectData.NoteObjectLayoutData layoutData = (UndoObjectData.NoteObjectLayoutData)object.getObjectData();
                    mObjectContainerView.redoResizeNoteObject(layoutData);
                    break;

                case UndoObjectData.UNDO_TYPE_NOTEOBJECT_ORDER:
                    UndoObjectData.NoteObjectOrderData orderData = (UndoObjectData.NoteObjectOrderData)object.getObjectData();
                    mObjectContainerView.resetObjectOrder(orderData.objectId, orderData.afterOrder);
                    break;

                case UndoObjectData.UNDO_TYPE_NOTEOBJECT_URL:
                    UndoObjectData.NoteObjectUrlData urlData = (UndoObjectData.NoteObjectUrlData)object.getObjectData();
                    mObjectContainerView.resetObjectUrl(urlData.objectId, urlData.afterUrl);
                    break;

                case UndoObjectData.UNDO_TYPE_NOTEOBJECT_CROP:
                    UndoObjectData.NoteObjectChangeData changeData = (UndoObjectData.NoteObjectChangeData)object.getObjectData();
                    mObjectContainerView.removeObject(changeData.beforeNoteObject);
                    mObjectContainerView.restoreObject(changeData.afterNoteObject,
                            changeData.objectOrderId);
                    break;

                case UndoObjectData.UNDO_TYPE_ERASE_ALL:
                    UndoObjectData.EraseAllData eraseData = (UndoObjectData.EraseAllData)object.getObjectData();
                    redoEraseAll(eraseData);
                    break;

                case UndoObjectData.UNDO_TYPE_TEXT_ADD:
                    UndoObjectData.TextData textAddData = (UndoObjectData.TextData)object.getObjectData();
                    mObjectContainerView.redoTextAdd(textAddData);
                    break;

                case UndoObjectData.UNDO_TYPE_TEXT_DELETE:
                    UndoObjectData.TextData textDeleteData = (UndoObjectData.TextData)object.getObjectData();
                    mObjectContainerView.redoTextDelete(textDeleteData);
                    break;

                case UndoObjectData.UNDO_TYPE_TEXT_REPLACE:
                    UndoObjectData.TextChangeData textReplaceData = (UndoObjectData.TextChangeData)object.getObjectData();
                    mObjectContainerView.redoTextReplace(textReplaceData);
                    break;

                case UndoObjectData.UNDO_TYPE_TEXT_SPAN_CHANGE:
                    UndoObjectData.SpanChangeData spanData = (UndoObjectData.SpanChangeData)object.getObjectData();
                    mObjectContainerView.redoSpanChange(spanData);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * A highlighter's alpha is folded into its colour, and widths below 1 are raised to 1.
     * Example: red at full alpha with alpha 128 becomes argb(128, 255, 0, 0).
     */
    public void setPen(int type, int color, int alpha, int width) {
        int toolsColor = color;
        int toolsWidth = width;
        if (type == PenConstants.PEN_TYPE_HIGHLIGHTER) {
            toolsColor = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        }
        if (toolsWidth < 1) {
            toolsWidth = 1;
        }
        mHandWriterView.setPen(type, toolsColor, toolsWidth);
    }

    public void hidePopupMenu() {
        NoteObject noteObject = mObjectContainerView.getCurrentEditView();
        if (noteObject != null) {
            noteObject.dismissPopupMenu();
        }
    }

    public void hideSoftKeyboard() {

        NoteObject noteObject = mObjectContainerView.getCurrentEditView();
        if (noteObject != null) {
            if (noteObject instanceof TextBoxView) {
                ((TextBoxView)noteObject).hideSoftKeyboard();
            }
        }
    }

    /**
     * Moving to another text box clears the old one's focus, and moving to any other object hides
     * the old text box's keyboard. The current layer is remembered so restoreLayer can return to
     * it; mLayerId is then set directly, bypassing setLayer's view handling and preference write.
     */
    public void setCurrentEditView(NoteObject currentView) {
        NoteObject noteObject = mObjectContainerView.getCurrentEditView();
        if (currentView instanceof TextBoxView) {
            if (noteObject != null && (noteObject instanceof TextBoxView)) {
                ((TextBoxView)noteObject).clearTextBoxFocus();
            }
        } else {
            if (noteObject != null && (noteObject instanceof TextBoxView)) {
                ((TextBoxView)noteObject).hideSoftKeyboard();
            }
        }
        mObjectContainerView.setObjectEditable();
        if (mLayerId == PageConstants.LAYER_TYPE_HANDWRITER) {
            mHandWriterView.cancelShape();
            saveOldLayerID();
        } else if (mLayerId == PageConstants.LAYER_TYPE_SELECTION) {
            mSelectionView.clearView();
            saveOldLayerID();
        }
        mLayerId = PageConstants.LAYER_TYPE_OBJECTCONTAINER;
    }

    /**
     * True only when the edited object is a focused TextBoxView.
     */
    public boolean hasTextViewFocus() {
        NoteObject noteObject = mObjectContainerView.getCurrentEditView();
        if ((noteObject != null) && (noteObject instanceof TextBoxView)) {
            if (((TextBoxView)noteObject).isFocused()) {
                return true;
            }
        }
        return false;
    }

    public boolean getEraseMode() {
        return mHandWriterView.getEraseMode();
    }

    public void setEraseMode(boolean isErase) {
        mHandWriterView.setEraseMode(isErase);
    }

    public void setEraseWidth(int width) {
        mHandWriterView.setEraseWidth(width);
    }

    public void replaceImage(int objectId, Uri uri) {
        disableResizeMode();
        mObjectContainerView.replaceImage(objectId, uri);
    }

    /**
     * Copies the image in the background behind a progress dialog; without a target rectangle,
     * onPostExecute places it at its natural size.
     */
    public void insertImage(Uri uri) {
        disableResizeMode();
        AcerStyleProgressBar dialog = NoteUtil.getDefaultStyleProgressBar(mContext,
                mContext.getString(R.string.loading_insert_image_msg));
        new LoadInsertImageTask(DataConstants.OBJECT_TYPE_IMAGE, dialog).execute(uri);
    }

    public void insertImage(String imagePath, int imageType, int left, int top, int right, int bottom) {
        insertImage(imagePath, imageType, left, top, right, bottom, 0.0f);
    }

    /**
     * Copies the file into the page image folder on the calling thread and inserts the view at the
     * given rectangle and rotation.
     */
    public void insertImage(String imagePath, int imageType, int left, int top, int right,
            int bottom, float rotation) {
        disableResizeMode();
        String imageUuid = NoteUtil.duplicateImage(
                imagePath, mPageImageDirPath);
        ImageMediaView imgView = new ImageMediaView(mContext, imageType, this,
                mObjectContainerView, imageUuid, mPageImageDirPath, right - left, bottom - top);
        imgView.loadObjectContent();
        imgView.layout(left, top, right, bottom);
        imgView.setRotation(rotation);
        mObjectContainerView.insertNoteObject(imgView);
    }

    public void insertImage(Uri uri, int imageType, int left, int top, int right, int bottom) {
        insertImage(uri, imageType, left, top, right, bottom, 0.0f);
    }

    public void insertImage(Uri uri, int imageType, int left, int top, int right, int bottom, float rotation) {
        disableResizeMode();
        AcerStyleProgressBar dialog = NoteUtil.getDefaultStyleProgressBar(mContext,
                mContext.getString(R.string.loading_insert_image_msg));
        Rect layout = new Rect(left, top, right, bottom);
        new LoadInsertImageTask(imageType, dialog, layout, rotation).execute(uri);
    }

    public void insertFlashMemo(String imagePath, int left, int top, int right, int bottom) {
        insertFlashMemo(imagePath, left, top, right, bottom, 0.0f);
    }
    
    /**
     * Runs the same background task as image insertion, with the image path turned into a file
     * URI.
     */
    public void insertFlashMemo(String imagePath, int left, int top, int right, int bottom, float rotation) {
        disableResizeMode();
        AcerStyleProgressBar dialog = NoteUtil.getDefaultStyleProgressBar(mContext,
                mContext.getString(R.string.loading_insert_image_msg));
        Rect layout = new Rect(left, top, right, bottom);
        Uri uri = Uri.fromFile(new File(imagePath));
        new LoadInsertImageTask(4, dialog, layout, rotation).execute(uri);
    }

    /**
     * Only one camera widget can exist at a time. Its position is the page point at the top-left
     * of the visible area. Example: a page at least as wide as the view, scale 1, left -200 and
     * initial offset 160 give left = -(-200 - 160) = 360; a top of -500 at scale 2 gives top 250.
     */
    public void insertCamera() {
        if (mCameraView == null) {
            disableResizeMode();
            float left;
            if (mPageWidth < mViewWidth) {
                left = -((mScaledLeft + (mViewWidth - mPageWidth) / 2) / mScaleFactor);
            } else {
                left = -((mScaledLeft - mInitTranslationX) / mScaleFactor);
            }

            float top = -(mScaledTop / mScaleFactor);
            mCameraView = mObjectContainerView.insertCamera(this, left, top);
        }
    }

    public boolean isHandlingCamera() {
        return mCameraView != null;
    }

    public void disableCameraViewResize() {
        mCameraView.setEditable(false);
        mObjectContainerView.setObjectEditable();
    }

    public void enableCameraViewResize() {
        mCameraView.setEditable(true);
        mObjectContainerView.setObjectEditable();
    }

    public void disableResizeMode() {
        if (mObjectContainerView.getCurrentEditView() != null) {
            // disable Other View EditableMode
            mObjectContainerView.disableObjEditableMode();
        }
    }

    public void removeCameraWidget() {
        if (mCameraView != null) {
            mCameraView.removeCameraViewFromObjContainer();
            mCameraView = null;
        }
    }

    /**
     * Restores the layer and drops the reference to the camera without asking the container to
     * remove the widget.
     */
    public void clearCameraView() {
        restoreLayer();
        mCameraView = null;
    }

    public void undoRedoItemRefresh() {
        ((FullPageActivity)mContext).resetUndoMenuItem(mUndoRedo.isUndoable());
        ((FullPageActivity)mContext).resetRedoMenuItem(mUndoRedo.isRedoable());
    }

    public void resetUndoRedo() {
        mUndoRedo.reset();
        undoRedoItemRefresh();
    }

    public void onUndoClick() {
        handleUndo();
        undoRedoItemRefresh();
        if (mUpdateListener != null) {
            mUpdateListener.onNotePageContentUpdate(OnNotePageContentUpdateListener.TYPE_UNDO);
        }
    }

    public void onRedoClick() {
        handleRedo();
        undoRedoItemRefresh();
        if (mUpdateListener != null) {
            mUpdateListener.onNotePageContentUpdate(OnNotePageContentUpdateListener.TYPE_REDO);
        }
    }

    /**
     * True when the undo history or the object container reports a change.
     */
    public boolean hasPageUpdate() {
        NoteLog.debug(4, "Page update status : ");
        NoteLog.debug(4, "mUndoRedo.isUndoable() : " + mUndoRedo.isUndoable());

        return mUndoRedo.isPageUpdated() || mObjectContainerView.isObjectUpdated();
    }

    /**
     * With no stored last record, any record in the history counts as new; otherwise a new update
     * means the history's last record differs from mLastObject.
     */
    public boolean hasNewUpdate() {
        if (mLastObject == null) {
            return mUndoRedo.getLastObject() != null;
        }
        return ((mLastObject.equals(mUndoRedo.getLastObject())) ? false : true);
    }

    public String getPageDirPath() {
        return mPageDirPath;
    }

    public String getBookUuid() {
        return mBookUuid;
    }

    public String getPageUUID() {
        return this.mPageUuid;
    }

    public void setOnNotePageContentUpdateListener(OnNotePageContentUpdateListener updateListener) {
        mUpdateListener = updateListener;
    }

    public void stopBookmarkEditMode() {
        mBookmarksView.stopBookmarkEdit();
    }

    public void saveBookmarkEditMode() {
        mBookmarksView.updateBookmark();
    }

    public void loadBookmarks(List<BookmarkData> pageBookmarks) {
        mBookmarksView.loadBookmarks(pageBookmarks);
    }

    public void removeBookmarkObject(long bookmarkId) {
        mBookmarksView.removeBookmarkObject(bookmarkId);
    }

    /**
     * Captures the page with the bookmarks hidden and a plain background, crops rows startAreaY to
     * endAreaY, scales them to 86%, and writes them over white as a quality-100 JPEG named after
     * the bookmark id. Example: a 1000 px wide, 300 px tall region becomes 860x258. A failed write
     * is only printed, and the file is still returned.
     */
    public File getBookmarkThumbnail(long bookmarkId, int startAreaY, int endAreaY) {
        // Hide the bookmarks and capture the page
        final float pageTranslationValue = 0.86f;
        mBookmarksView.setVisibility(View.INVISIBLE);
        Bitmap pageBitmapCache = getDrawingCacheBitmap(true).getBitmap();
        destroyDrawingCacheBitmap();

        // Draw Bookmark Region To File
        Bitmap cacheBitmap = Bitmap.createBitmap(pageBitmapCache, 0, startAreaY, getWidth(),
                endAreaY - startAreaY);

        int scaledWidth = (int)(cacheBitmap.getWidth() * pageTranslationValue);
        int scaledHeight = (int)(cacheBitmap.getHeight() * pageTranslationValue);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(cacheBitmap, scaledWidth, scaledHeight,
                false);
        String thumbnailFile = bookmarkId + ".jpg";

        Bitmap bmpPhoto = Bitmap.createBitmap(scaledBitmap.getWidth(),
                scaledBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmpPhoto);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(scaledBitmap, 0, 0, null);

        // push the bitmap to a new photo file
        File file = new File(mPageBookmarkThumbnailDirPath + thumbnailFile);
        try {
            OutputStream outStream = new FileOutputStream(file);
            bmpPhoto.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Recyle
        if (pageBitmapCache != null) {
            pageBitmapCache.recycle();
            destroyDrawingCache();
        }

        mBookmarksView.setVisibility(View.VISIBLE);
        if (bmpPhoto != null) {
            bmpPhoto.recycle();
        }
        if (cacheBitmap != null) {
            cacheBitmap.recycle();
        }

        if (scaledBitmap != null) {
            scaledBitmap.recycle();
        }
        return file;
    }

    /**
     * Passes the new vertical scale to the bookmarks, selection and object views and maps the
     * palm-rejection boundary again.
     */
    private void onZoom(float oldScale, boolean showText) {
        mBookmarksView.resetBookmarkViewArea(oldScale, mScaledTop, mScaledBottom);
        mSelectionView.onZoom(oldScale);
        resetSelectionViewPosition();
        mObjectContainerView.onZoom(oldScale);
        setPlamRejectionBoundary(mPalmRejBoundary);
    }

    public void startCropImageObject(Uri selectImageUri, int objectId) {
        ((FullPageActivity)mContext).startCropImageObject(selectImageUri, objectId);
    }

    private void startSessionView() {
        NoteLog.debug("go to session view");
        ((FullPageActivity)mContext).startSessionView();
    }

    // Convert the page scale factor to the scale ratio shown to the user
    private float getScaleConverterValue(float oriScaleFactor) {

        float pDefaultScale = PageConstants.DEFAULT_SCALE;
        float sDefaultScale = 1.0f / 1.0f;
        float sMinScale = 0.7f;
        float pMinScale = mMinScale;

        // the default scale is changed when screen rotation from landscape to portrait.
        // recalculate MIN_SCALE , DEFAULT_SCALE.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the default and minimum scales are recomputed from the full-page
            // estimate, and the lower end of the displayed range is adjusted by mMinScale /
            // pMinScale.
            pDefaultScale = Math.max(NoteUtil.getFullPageEstimateWidth(mContext, (String)null)
                    / mPageWidth, NoteUtil.getFullPageEstimateHeight(mContext, (String)null)
                    / mPageHeight);
            float sessionViewHeight = NoteUtil.getSessionViewPageHeight(mContext,
                    NoteUtil.getFullPageEstimateHeight(mContext, (String)null));

            pMinScale = sessionViewHeight
                    / NoteUtil.getSessionViewPageSizeRatio(mContext) / mPageWidth;

            sMinScale = mMinScale * sMinScale / pMinScale;
        }

        float intervalMaxUnit = 1.0f;
        float intervalMinUnit = sMinScale;
        float intervalRealMaxUnit = pDefaultScale;
        float intervalRealMinUnit = mMinScale;

        if (oriScaleFactor >= pDefaultScale) {

            intervalMaxUnit = 2.0f;
            intervalMinUnit = sDefaultScale;
            intervalRealMaxUnit = PageConstants.MAX_SCALE;
            intervalRealMinUnit = pDefaultScale;
        }

        float newScaleFactor = (intervalMaxUnit - intervalMinUnit)
                / (intervalRealMaxUnit - intervalRealMinUnit)
                * (oriScaleFactor - intervalRealMinUnit) + intervalMinUnit;

        return newScaleFactor;
    }

    // Scale main view
    public void scale(float scaleFactor, float minScale) {
        scale(scaleFactor, minScale, true);
    }

    /**
     * Applies a zoom around the current pivot and recomputes the page bounds. Below
     * EDIT_MIN_SCALE, the vertical scale rises linearly from 1x at EDIT_MIN_SCALE to endRatio at
     * mMinScale, so the page fills the session-view height. Example: EDIT_MIN_SCALE 0.6, mMinScale
     * 0.3, page height 2000 and session height 900 give endRatio 1.5, so a scale of 0.45 uses a
     * ratio of 1.25 and a vertical scale of 0.5625.
     */
    public void scale(float scaleFactor, float minScale, boolean showText) {
        float oldTop = mScaledTop;
        float oldLeft = mScaledLeft;
        float oldRight = mScaledRight;
        float oldBottom = mScaledBottom;

        float scaleFactorY = scaleFactor;
        float minScaleY = minScale;
        if (scaleFactor < PageConstants.EDIT_MIN_SCALE) {
            float sessionViewHeight = NoteUtil.getSessionViewPageHeight(mContext, mViewHeight);

            // The page will stretch vertical direction to fill full screen.
            // It will change the y scale factor while zooming.
            // The start y ratio is 1, the end ratio stretches the page to the session view height
            float startRatio = 1.0f;
            float endRatio = sessionViewHeight / (mPageHeight * mMinScale);

            float scaleDistance = PageConstants.EDIT_MIN_SCALE - mMinScale;
            float ratio = (endRatio - startRatio)
                    / scaleDistance * (PageConstants.EDIT_MIN_SCALE - scaleFactor) + startRatio;

            scaleFactorY = scaleFactor * ratio;
            minScaleY = mMinScale * endRatio;

            updateFadeOutAnimation(scaleFactor);
        } else if (scaleFactor < PageConstants.DEFAULT_SCALE) {
            minScaleY = mMinScale;
            updateFadeOutAlpha(PageConstants.EDIT_MIN_SCALE_START_ALPHA);
        }

        // Edges of a view scaled by s around pivot p with translation t: top = t + p * (1 - s) and
        // bottom = top + height * s; the same holds horizontally.
        mScaledTop = getTranslationY() + getPivotY() * (1.0f - scaleFactorY);
        mScaledLeft = getTranslationX() + getPivotX() * (1.0f - scaleFactor);
        mScaledBottom = mScaledTop + mPageHeight * scaleFactorY;
        mScaledRight = mScaledLeft + mPageWidth * scaleFactor;

        // A page that would come down past where a minimum-size page sits centred on mCentralY is
        // pinned there. The pivot moves to the page top, and the translation is recomputed so that
        // the pinned top is where the view is drawn; the bottom branch does the same with the
        // pivot at the page bottom.
        if (mScaledTop >= mCentralY - mPageHeight * minScaleY / 2) {
            mScaledTop = mCentralY - mPageHeight * minScaleY / 2;
            mScaledBottom = mScaledTop + mPageHeight * scaleFactorY;
            float translateY = mScaledTop - oldTop + getTranslationY()
                    + (getPivotY() - 0f) * (1.0f - getScaleY());
            setTranslationY(translateY);
            setPivotY(0f);
        } else if (mScaledBottom <= mCentralY + mPageHeight * minScaleY / 2) {
            mScaledBottom = mCentralY + mPageHeight * minScaleY / 2;
            mScaledTop = mScaledBottom - mPageHeight * scaleFactorY;
            float translateY = mScaledBottom - oldBottom + getTranslationY()
                    + (getPivotY() - mPageHeight) * (1.0f - getScaleY());
            setTranslationY(translateY);
            setPivotY(mPageHeight);
        }

        // Horizontally, the left edge may not pass pageWidth * (1 - minScale) / 2, and the right
        // edge may not fall short of pageWidth * (1 + minScale) / 2. Example: page 1000 and
        // minScale 0.5 give limits of 250 and 750.
        if (mScaledLeft >= mPageWidth * (1 - minScale) / 2) {
            mScaledLeft = mPageWidth * (1 - minScale) / 2;
            mScaledRight = mScaledLeft + mPageWidth * scaleFactor;

            float translateX = mScaledLeft - oldLeft + getTranslationX()
                    + (getPivotX() - 0f) * (1.0f - getScaleX());
            setTranslationX(translateX);
            setPivotX(0f);
        } else if (mScaledRight <= mPageWidth * (1 + minScale) / 2) {
            mScaledRight = mPageWidth * (1 + minScale) / 2;
            mScaledLeft = mScaledRight - mPageWidth * scaleFactor;

            float translateX = mScaledRight - oldRight + getTranslationX()
                    + (getPivotX() - mPageWidth) * (1.0f - getScaleX());
            setTranslationX(translateX);
            setPivotX(mPageWidth);
        }

        // The scale is set after the pivot and translation have been adjusted, because those
        // adjustments use the previous scale from getScaleX and getScaleY.
        setScaleX(scaleFactor);
        setScaleY(scaleFactorY);

        // set scrollers
        setScrollerRange((int)(mScaledRight - mScaledLeft), (int)(mScaledBottom - mScaledTop));
        setScrollerOffset((int)-mScaledTop, (int)-mScaledLeft - getLeft());
        showScroller();

        onZoom(scaleFactorY, showText);

        mHandWriterView.invalidateScale();

        if (showText) {
            mBirdView.setDrawingPosition(mScaledLeft, mScaledTop, mScaledRight, mScaledBottom,
                    mScaleFactor, scaleFactorY);
            mBirdView.showScaleRatioText(getScaleConverterValue(mScaleFactor));
        }
    }

    /**
     * Fades linearly from the start alpha at EDIT_MIN_SCALE to the end alpha at mMinScale, using
     * the same distance as the vertical stretch in scale().
     */
    private void updateFadeOutAnimation(float scaleFactor) {

        float startAlpha = PageConstants.EDIT_MIN_SCALE_START_ALPHA;
        float endAlpha = PageConstants.EDIT_MIN_SCALE_END_ALPHA;
        float scaleDistance = PageConstants.EDIT_MIN_SCALE - mMinScale;

        float alpha = (endAlpha - startAlpha)
                / scaleDistance * (PageConstants.EDIT_MIN_SCALE - scaleFactor) + startAlpha;

        updateFadeOutAlpha(alpha);
    }

    private void updateFadeOutAlpha(float alpha) {
        ((FullPageActivity)mContext).updateFadeOutAnimation(alpha);
    }

    public float getRealHeight() {
        return mRealHeight;
    }

    public float getScaledTop() {
        return mScaledTop;
    }

    public float getOriginWidth() {
        return mPageWidth;
    }

    public float getOriginHeight() {
        return mPageHeight;
    }

    public int getViewHeight() {
        return mViewHeight;
    }

    public int getViewWidth() {
        return mViewWidth;
    }

    /**
     * Used after a zoom that ends at or above the edit scale: a page larger than the view is slid,
     * with animation, so no gap shows on either side. The horizontal checks shift by half the
     * difference between view and page width.
     */
    private void adjustScaledView() {

        float scaledWidth = mScaledRight - mScaledLeft;
        float scaledHeight = mScaledBottom - mScaledTop;

        if (scaledWidth > mViewWidth) {

            if (mScaledLeft + (mViewWidth - mPageWidth) / 2 > 0) {
                // on Left Side
                translate(-mScaledLeft, 0.0f, true);
            }

            if (mScaledRight + (mViewWidth - mPageWidth) / 2 < mViewWidth) {
                // on Right Side
                translate(mViewWidth - mScaledRight, 0.0f, true);
            }
        }

        if (scaledHeight > mViewHeight) {

            if (mScaledTop > 0.0f) {
                translate(0.0f, -mScaledTop, true);
            }

            if (mScaledBottom < mViewHeight) {
                translate(0, mViewHeight - mScaledBottom, true);
            }
        }
    }

    /**
     * Moves the pivot without a visible jump by compensating the translation: t' = t + (oldPivot -
     * newPivot) * (1 - scale). Example: at scale 2, moving the pivot from 0 to 100 adds (0 - 100)
     * * (1 - 2) = 100 to the translation. A page narrower or shorter than its parent keeps the
     * central point on that axis.
     */
    public void setNewFocus(float focusX, float focusY) {

        float oldFocusX = getPivotX();
        float oldFocusY = getPivotY();

        if (oldFocusX != focusX || oldFocusY != focusY) {
            ViewGroup parent = (ViewGroup)getParent();
            int vWidth = parent.getWidth();
            int vHeight = parent.getHeight();

            float newForcusX = (mScaledRight - mScaledLeft) < vWidth ? mCentralX
                    : focusX;
            float newForcusY = (mScaledBottom - mScaledTop) < vHeight ? mCentralY
                    : focusY;

            float translateX = getTranslationX() + (getPivotX() - newForcusX)
                    * (1.0f - getScaleX());
            float translateY = getTranslationY() + (getPivotY() - newForcusY)
                    * (1.0f - getScaleY());

            setTranslationX(translateX);
            setTranslationY(translateY);

            setPivotX(newForcusX);
            setPivotY(newForcusY);
        }
    }

    /**
     * Gallery items come from mImmediateNotePath; cells are reused, and an empty or null path
     * shows no image.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return (mImmediateNotePath == null) ? 0 : mImmediateNotePath.length;
        }

        @Override
        public Object getItem(int position) {
            return mImmediateNotePath[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ImageView iv;
            if (convertView == null) {
                iv = new ImageView(mContext.getApplicationContext());
                iv.setLayoutParams(new Gallery.LayoutParams(mGallerySize, mGallerySize));
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setBackgroundColor(mContext.getApplicationContext()
                        .getResources()
                        .getColor(R.color.flashmemo_background));
            } else {
                iv = (ImageView)convertView;
            }
            String imagePath = mImmediateNotePath[position];
            if (imagePath == null || imagePath.isEmpty()) {
                iv.setImageBitmap(null);
            } else {
                iv.setImageURI(Uri.parse(imagePath + "/" + IMMEDIATE_NOTE_THUMBNAIL_SMALL));
            }

            return iv;
        }
    };

    /**
     * Starts dragging the long-pressed quick note. A drop whose bottom lies below the gallery's
     * bottom closes the popup, restores the layer and inserts the note at the drop rectangle. Any
     * drop ends the drag and detaches the drag view.
     */
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, View view, int position, long id) {
            createDraggableViewIfNeeded();
            mDraggableViewGroup.setDraggableView(mImmediateNotePath[position], mItemX, mItemY);
            mDraggableViewGroup.setOnDraggableViewAddListener(new DraggableViewGroup.onDraggableViewAddListener() {

                @Override
                public void onDraggableViewAdd(String filePath, int left, int top, int right, int bottom) {
                    // Insert the flash memo only when it is dropped below the gallery
                    if (bottom > parent.getBottom()) {
                        mGalleryPopupWindow.dismiss();
                        restoreLayer();
                        insertFlashMemo(filePath, left, top, right, bottom);
                    }
                    mIsDragging = false;
                    removeView(mDraggableViewGroup);
                }
            });
            mIsDragging = true;
            return false;
        }
    };

    /**
     * The drag view is created once and reused, but it is added on every drag, since each drop
     * removes it.
     */
    private void createDraggableViewIfNeeded() {
        if (mDraggableViewGroup == null) {
            mDraggableViewGroup = new DraggableViewGroup(mContext);
            mDraggableViewGroup
                    .setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT, Gravity.TOP));
        }
        addView(mDraggableViewGroup);
    }

    /**
     * Clears the gallery, then lists the quick-note directories. If there are none, a toast is
     * shown; otherwise the popup is shown across the page width and filled with the paths, with
     * the adapter told after each one.
     */
    private Runnable mLoadImageRunnable = new Runnable() {

        @Override
        public void run() {
            mImmediateNotePath = null;
            mAdapter.notifyDataSetChanged();
            String memoPath = NoteStoredUtil.PACKAGE_ROOT_DIR
                    + IMMEDIATE_NOTE_FOLDER;
            File f = new File(memoPath);

            File[] files = f.listFiles(mFileFilter);
            if (files == null || files.length == 0) {
                Toast.makeText(mContext,
                        R.string.no_immediate_note,
                        Toast.LENGTH_SHORT).show();
            } else {
                mImmediateNotePath = new String[files.length];
                mGalleryPopupWindow.setWidth(NotePage.this.getWidth());
                mGalleryPopupWindow.setHeight(LayoutParams.WRAP_CONTENT);
                mGalleryPopupWindow.showAtLocation(NotePage.this,
                        Gravity.TOP, 0, mGalleryPoisition);
                // Reset immediate note path in adapter
                mAdapter.notifyDataSetChanged();
                for (int i = 0; i < files.length; i++) {
                    mImmediateNotePath[i] = files[i].getPath();
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Accepts only directories that contain both thumbnail files, so the gallery never points at a
     * missing image.
     */
    private FileFilter mFileFilter = new FileFilter() {

        @Override
        public boolean accept(File file) {
            if (file.isDirectory()) {
                File thumbnailFile = new File(file.getPath() + "/" + IMMEDIATE_NOTE_THUMBNAIL);
                File thumbnailFile_small = new File(file.getPath() + "/"
                        + IMMEDIATE_NOTE_THUMBNAIL_SMALL);
                if (thumbnailFile.exists() && thumbnailFile_small.exists()) {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Connects lasso actions to the handwriting layer: selected ink is copied into the bitmap
     * cache under the shape id and its parcel is registered, and moves, deletions and pastes are
     * turned into undo records.
     */
    private SelectionView.SelectionViewCallback mSelectionViewCallback = new SelectionView.SelectionViewCallback() {

        @Override
        public void onLassoSelected(ShapeParcel shapeParcel, Region clipRegion, Rect clipRect) {
            mHandWriterView.clipToBitmapCache(clipRegion, clipRect,
                    shapeParcel.shapeId);
            mHandWriterView
                    .addShapeToList(shapeParcel.shapeId, shapeParcel);
        }

        @Override
        public void onLassoSelectedCancel(long shapeId) {
            mHandWriterView.removeShapeFromList(shapeId);
            mHandWriterView.removeFromBitmapCache(shapeId);
        }

        // Makes the selected shape visible again and returns a bitmap of its cached image for
        // dragging.
        @Override
        public Bitmap onLassoStartMove(long shapeId) {
            mHandWriterView.restoreShape(shapeId);
            return NativeBitmap.createNativeBitmap(
                    mHandWriterView.getFromBitmapCache(shapeId)).getBitmap();
        }

        @Override
        public void onLassoMoved(long srcParcelId,
                ShapeParcel dstShapeParcel) {
            // The source is hidden after the move, unless it is a clear-region shape, which stays
            // visible and makes the record a clip move; undoing that removes both shapes.
            mHandWriterView.addShapeToList(dstShapeParcel.shapeId, dstShapeParcel);
            ShapeParcel srcParcel = mHandWriterView.getShapeParcel(srcParcelId);
            if (srcParcel != null) {
                srcParcel.visible = false;
                int undoType = UndoObjectData.UNDO_TYPE_LASSO_MOVE;
                if (srcParcel.shapeType == ShapeConstants.SHAPE_TYPE_LASSO_CLEAR_REGION) {
                    srcParcel.visible = true;
                    undoType = UndoObjectData.UNDO_TYPE_LASSO_CLIP_MOVE;
                }

                UndoObject<?> object = new UndoLassoMove(undoType,
                        srcParcel.shapeId,
                        dstShapeParcel.shapeId);
                addUndoObject(object);
            }
        }

        @Override
        public void onLassoDone(long shapeId) {
            mHandWriterView.restoreShape(shapeId);
        }

        @Override
        public void onLassoDelete(long shapeId, boolean isRestore) {

            // A clear-region shape stays visible and is recorded as a shape add, so undo removes
            // it and redo restores it; any other shape is hidden and recorded as a delete.
            if (isRestore) {
                mHandWriterView.restoreShape(shapeId);
            }

            ShapeParcel shapeParcel = mHandWriterView.getShapeParcel(shapeId);
            if (shapeParcel != null) {
                shapeParcel.visible = false;
                int undoType = UndoObjectData.UNDO_TYPE_SHAPE_DELETE;
                if (shapeParcel.shapeType == ShapeConstants.SHAPE_TYPE_LASSO_CLEAR_REGION) {
                    shapeParcel.visible = true;
                    undoType = UndoObjectData.UNDO_TYPE_SHAPE_ADD;
                }

                UndoObject<?> object = new UndoShape(undoType, shapeParcel.shapeId);
                addUndoObject(object);
            }
        }

        @Override
        public void onLassoPaste(ShapeParcel shapeParcel, Bitmap pasteBitmap) {
            mHandWriterView.addShapeToList(shapeParcel.shapeId, shapeParcel);
            mHandWriterView.addToBitmapCache(shapeParcel.shapeId,
                    pasteBitmap);
            UndoObject<?> object = new UndoShape(
                    UndoObjectData.UNDO_TYPE_LASSO_PASTE, shapeParcel.shapeId);
            addUndoObject(object);
        }

        // Puts a bitmap made from the cached selection, together with its path and bounds, on the
        // note clipboard and confirms the copy with a toast.
        @Override
        public void onLassoCopy(long bitmapKey, Path selectedPath, Rect selectedRect) {
            Bitmap clipdBitmap = NativeBitmap.createNativeBitmap(
                    mHandWriterView.getFromBitmapCache(bitmapKey)).getBitmap();
            NoteClipboardManager.copyLassoSelection(selectedPath,
                    selectedRect, clipdBitmap);
            Toast.makeText(getContext(), R.string.toast_copy, Toast.LENGTH_SHORT).show();
        }
    };

    private HandWriterView.HandWriterViewCallback mHandWrtierViewCallback = new HandWriterView.HandWriterViewCallback() {

        @Override
        public void onShapeAdd(long shapeId) {
            UndoObject<?> object = new UndoShape(
                    UndoObjectData.UNDO_TYPE_SHAPE_ADD, shapeId);
            addUndoObject(object);
        }

        // Clears the history once the stored ink has loaded, so loading is never offered as an
        // undoable step.
        @Override
        public void onLoadBitmapFinished() {
            resetUndoRedo();
        }

        @Override
        public void onUpdateFps(int fps) {
            ((FullPageActivity)mContext).updateFpsInfo(fps);
        }

        @Override
        public void onChangePageFinished() {
            ((FullPageActivity)mContext).changePageFinish();
        }
    };

    /**
     * Copies an image into the page image folder off the UI thread, then builds and inserts the
     * object view on the UI thread. The two-argument constructor leaves the target rectangle null,
     * which makes onPostExecute use the image's natural size.
     */
    private class LoadInsertImageTask extends AsyncTask<Uri, Integer, String> {

        private Dialog mProgressBar;

        private Rect mLayoutPosition;

        private float mRotationDegree;

        private int mImageType;

        public LoadInsertImageTask(int imageType, Dialog progressBar, Rect position, float rotationDegree) {
            mProgressBar = progressBar;
            mLayoutPosition = position;
            mRotationDegree = rotationDegree;
            mImageType = imageType;
        }

        public LoadInsertImageTask(int imageType, Dialog progressBar) {
            mProgressBar = progressBar;
            mImageType = imageType;
        }

        @Override
        protected String doInBackground(Uri... params) {
            // Flash memos are copied from their file path, and everything else from the content
            // URI.
            return mImageType != DataConstants.OBJECT_TYPE_FLASH_MEMO ? NoteUtil.duplicateImage(mContext,
                    params[0], mPageImageDirPath)
                    : NoteUtil.duplicateFlashMemoImage(mContext, params[0].getPath(),
                            mPageImageDirPath);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.show();
            NoteLog.info("start loading image");
        }

        @Override
        protected void onPostExecute(String imageUuid) {
            mProgressBar.dismiss();
            ImageMediaView imgNoteObj = null;
            if (mLayoutPosition == null) {
                imgNoteObj = new ImageMediaView(mContext, mImageType, NotePage.this,
                        mObjectContainerView, imageUuid, mPageImageDirPath);
                imgNoteObj.loadObjectContent();
                int width = imgNoteObj.getImgSizeWidth();
                int height = imgNoteObj.getImgSizeHeight();
                // An image that reports zero width or height is not inserted.
                if (width == 0 || height == 0) {
                    return;
                }

                // Places the image at (180, 200) with its natural size; a 400x300 image gets the
                // bounds (180, 200, 580, 500).
                int right = width + 180;
                int bottom = height + 200;
                imgNoteObj.layout(180, 200, right, bottom);
            } else {
                if (mImageType == DataConstants.OBJECT_TYPE_FLASH_MEMO) {
                    imgNoteObj = new FlashMemoMediaView(mContext, NotePage.this,
                            mObjectContainerView, imageUuid, mPageImageDirPath,
                            mLayoutPosition.right - mLayoutPosition.left, mLayoutPosition.bottom
                                    - mLayoutPosition.top);
                } else {
                    imgNoteObj = new ImageMediaView(mContext, mImageType, NotePage.this,
                            mObjectContainerView, imageUuid, mPageImageDirPath,
                            mLayoutPosition.right - mLayoutPosition.left, mLayoutPosition.bottom
                                    - mLayoutPosition.top);
                }
                imgNoteObj.loadObjectContent();
                imgNoteObj.layout(mLayoutPosition.left, mLayoutPosition.top, mLayoutPosition.right,
                        mLayoutPosition.bottom);
                imgNoteObj.setRotation(mRotationDegree);
            }
            mObjectContainerView.insertNoteObject(imgNoteObj);
            NoteLog.info("finish loading image");
        }
    }

    /**
     * Pinch-zoom handling for the scale detector; mHasScaleUp records whether the current gesture
     * went above the default scale, which raises the lower limit of that gesture to
     * FIRST_STAGE_MIN_SCALE.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float mSpan;

        private boolean mHasScaleUp;

        /**
         * Ends a zoom. Below the edit scale, the page animates back up to EDIT_MIN_SCALE, unless
         * the gesture stopped exactly at its minimum without zooming in, which opens the session
         * view instead. Otherwise the page is slid back within bounds.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

            if (mIsZooming) {
                mPageScroller.setScroller(false);
                mIsZooming = false;
                float minScale;
                if (mHasScaleUp) {
                    minScale = PageConstants.FIRST_STAGE_MIN_SCALE;
                } else {
                    minScale = mMinScale;
                }

                if (mScaleFactor < PageConstants.EDIT_MIN_SCALE
                        && (mScaleFactor != minScale || mHasScaleUp)) {
                    mIsAnimating = true;

                    // Starting 0.01 above the current scale makes the first animated frame differ
                    // from the state already shown.
                    final float startScaleNudge = 0.01f;
                    final float startScale = mScaleFactor + startScaleNudge;
                    final float endScale = PageConstants.EDIT_MIN_SCALE;
                    final float stageMinScale = minScale;
                    NotePage.this.setNewFocus(mPageWidth / 2, mPageHeight / 2);

                    ValueAnimator animator = ValueAnimator.ofFloat(startScale, endScale);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float scale = (Float)animation.getAnimatedValue();

                            mScaleFactor = scale;
                            scale(mScaleFactor, stageMinScale);

                        }
                    });
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {

                            // adjust the view after animation
                            float diffX = 0;
                            float scaledWidth = mScaledRight - mScaledLeft;
                            if (scaledWidth > mViewWidth) {

                                if (mScaledLeft + (mViewWidth - mPageWidth) / 2
                                        + mInitTranslationX > 0) {
                                    // reach left boundary
                                    diffX = 0 - mScaledLeft + mPageWidth
                                            * (1 - PageConstants.EDIT_MIN_SCALE) / 2
                                            + mInitTranslationX;
                                }

                                if (mScaledRight + (mViewWidth - mPageWidth) / 2
                                        - mInitTranslationX < mViewWidth) {
                                    // reach right boundary
                                    diffX = 0 - mScaledLeft + mPageWidth
                                            * (1 - PageConstants.EDIT_MIN_SCALE) / 2
                                            - mInitTranslationX;
                                }
                            }

                            float diffY;
                            if (Math.abs(mScaledTop - mCentralY) < Math.abs(mScaledBottom
                                    - mCentralY)) {

                                diffY = 0f - mScaledTop;
                            } else {
                                diffY = mViewHeight - mScaledBottom;
                            }
                            translate(diffX, diffY, true);

                            mIsAnimating = false;
                            mBirdView.hide();
                            resetSelectionViewPosition();
                        }
                    });

                    int duration = 300;
                    animator.setDuration(duration);
                    animator.start();
                } else if ((mScaleFactor == minScale) && (!mHasScaleUp)) {
                    startSessionView();
                } else {
                    adjustScaledView();
                }

                mBirdView.hide();
            }
        }

        /**
         * Ignores scale factors within the filter unit of 1 and any gesture already taken as a
         * pan. The zoom only starts once the finger span has changed by more than 15 px since
         * onScaleBegin. Each accepted factor is pulled toward 1 by the filter unit, so a raw 1 +
         * 3u becomes 1 + 2u. The result is clamped between the gesture's minimum and MAX_SCALE.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            boolean result = false;

            float scaleFactor = detector.getScaleFactor();
            if ((scaleFactor > 1 - PageConstants.BASE_PARAMETER_FILTER_UNIT
                    && scaleFactor < 1 + PageConstants.BASE_PARAMETER_FILTER_UNIT)
                    || mIsMoving) {
                return result;
            }

            if (!mIsZooming && Math.abs(detector.getCurrentSpan() - mSpan) > 15) {
                mPageScroller.setScroller(true);
                mIsZooming = true;
            }

            if (mIsZooming) {
                mHandWriterView.cancelShape();
                if (!mHasScaleUp && (mScaleFactor > PageConstants.DEFAULT_SCALE)) {
                    mHasScaleUp = true;
                }

                // A NaN factor resets the scale to mMinScale * DEFAULT_SCALE instead of carrying
                // NaN into the view.
                if (Float.isNaN(scaleFactor)) {
                    mScaleFactor = mMinScale * PageConstants.DEFAULT_SCALE;
                } else {
                    float tmpScaleFactor = 1.0f;
                    if (scaleFactor > 1.0f) {
                        tmpScaleFactor = scaleFactor - PageConstants.BASE_PARAMETER_FILTER_UNIT;
                    } else {
                        tmpScaleFactor = scaleFactor + PageConstants.BASE_PARAMETER_FILTER_UNIT;
                    }
                    mScaleFactor = mScaleFactor * tmpScaleFactor;
                }

                float minScale;
                if (mHasScaleUp) {
                    minScale = PageConstants.FIRST_STAGE_MIN_SCALE;
                } else {
                    minScale = mMinScale;
                }

                mScaleFactor = Math.max(minScale,
                        Math.min(PageConstants.MAX_SCALE, mScaleFactor));
                // At or below the default scale, the page zooms around its centre instead of
                // around the fingers.
                if (mScaleFactor <= PageConstants.DEFAULT_SCALE) {
                    NotePage.this.setNewFocus(mCentralX, mCentralY);
                }
                NotePage.this.scale(mScaleFactor, minScale);

            }
            result = super.onScale(detector);

            return result;
        }

        /**
         * Zooms around the point between the fingers, records the starting span for the 15 px
         * threshold in onScale, and clears mHasScaleUp for the new gesture.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            NotePage.this.setNewFocus(detector.getFocusX(), detector.getFocusY());
            mSpan = detector.getCurrentSpan();
            mHasScaleUp = false;
            return true;
        }
    }

}
