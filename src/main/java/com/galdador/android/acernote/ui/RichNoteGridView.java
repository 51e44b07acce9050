/*
 * Shows a notebook's pages as a vertically scrolling min3d grid of thumbnail tiles grouped under
 * section headers. setBookUuid flags a reload that updateScene performs: it reads the notebook
 * JSON, builds tiles for the pages and stacks sections inside a ScrollContainer, whose
 * computeScroll loads or cancels thumbnails as tiles cross the render bound. Long-press drags
 * reorder pages through per-page start and end slots, animated by a CustomScroller. Deletes and
 * moves wait as a type and flag for the next updateScene, and dialogs go through UiHandler.
 * Structural changes are saved with updateBookInfo.
 */
package com.galdador.android.acernote.ui;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import min3d.component.ScrollContainer;
import min3d.component.TextObject;
import min3d.core.GContext;
import min3d.core.Object3d;
import min3d.core.Object3dContainer;
import min3d.core.TextureManager;
import min3d.objectPrimitives.Rectangle;
import min3d.util.CustomScroller;
import min3d.util.GLHandler;
import min3d.vos.Color4;
import min3d.vos.GLConfiguration;
import min3d.vos.Number3d;
import min3d.vos.Ray;
import min3d.vos.TextureVo;

import com.galdador.android.acernote.GlobalApp;
import com.galdador.android.acernote.NoteLog;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.data.DataConstants;
import com.galdador.android.acernote.data.NoteBookJsonData;
import com.galdador.android.acernote.data.NoteBookUtils;
import com.galdador.android.acernote.data.NoteSectionData;
import com.galdador.android.nativebitmap.NativeBitmap;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * A container that lays out a notebook's sections and pages as a vertically scrolling 3D grid. It
 * loads thumbnails only for objects inside the render bound and runs the section rename and delete
 * dialogs.
 *
 * This container lays pages out in sections. It supports tapping, selecting and long-press drag
 * reordering of pages.
 */
public class RichNoteGridView extends Object3dContainer {

	private static final String TAG = "RichNoteGridView";
	/**
	 * Fixed at true, so the render-cache and visibility block at the end of updateScene always
	 * runs.
	 */
	private static final boolean BUILD_OBJECTS_CACHE = true;
	private static final int NUM_VERTICES_CACHE = 48;

	public static final int SCATTER_ANIMATION_DISTANCE = 350;
	/**
	 * Tint of a page tile while it is pressed or picked for a drag. updatePageSeleteStatus swaps
	 * between this and PAGE_NORMAL_COLOR, and pageMoveEndBySection restores the normal color on
	 * drop.
	 */
	private static final Color4 REARRANGE_PICK_PAGE_COLOR = new Color4(225, 225, 225, 225);
	private static final Color4 PAGE_NORMAL_COLOR = new Color4(255, 255, 255, 255);
	/**
	 * Translucent dark fill of the overlay that PageRectangle.setSelected lays over a selected
	 * tile. It is drawn 0.0005 in front of the tile, with the check icon on top.
	 */
	private static final Color4 PAGE_SELECT_BG_COLOR = new Color4(32, 32, 32, 196 );
	private static final float PAGE_ANI_OTHER_Z_POSTIONO = 0.0f;
	private static final int REARRANGE_ANIMATION_TIME = 500;
	/**
	 * Scale a tile returns to on release. A long-pressed tile is enlarged to
	 * REARRANGE_PICK_PAGE_SCALE_VALUE, 8 percent larger, and dragging keeps it at 1.08.
	 */
	private static final float REARRANGE_DONE_SCALE_VALUE = 1.0f;
	private static final float REARRANGE_PICK_PAGE_SCALE_VALUE = 1.08f;
	/**
	 * Name of the add-page tile at the end of each section. Most comparisons elsewhere use the
	 * same literal text rather than this constant, so the two must stay identical.
	 */
	private static final String CREATE_PAGE_OBJECT_NAME = "create_new_page_object";
	/**
	 * Top margin in world units below the top edge of the view, where the first section starts. It
	 * is read once at class initialization by parsing the resource's text with Float.parseFloat.
	 * The resource must therefore hold a plain number, or class loading fails with
	 * NumberFormatException.
	 */
	private static final float INIT_Y_POSITION = Float.parseFloat(GlobalApp
			.getContext().getString(R.dimen.book_grid_top_margin));
		

	// Update UI data type
	private static final int UPDATE_DELETE_SELECT_PAGE = 100;
	/**
	 * Pending-edit kinds stored in mUpdateUiDataType. updateBookUiData dispatches on them the next
	 * time updateScene finds mUpdateUiData set.
	 */
	private static final int UPDATE_DELETE_SECTION_TAG = 101;
	private static final int UPDATE_DELETE_SECTION_TAG_WITH_PAGE = 102;
	private static final int UPDATE_MOVE_SELECT_PAGE = 103;
	/**
	 * Dialog id given to the page-move list dialog and matched in mOnListSelectedListener.
	 */
	private static final int ID_PAGE_DATA_MOVE = 1001;

	// Message type
	private static final int MSG_CREATE_SECTION_STEP_1 = 1;
	/**
	 * Message codes handled by UiHandler. Steps 1 and 2 create a section in two delayed stages
	 * while a dragged page hovers just above a section's end.
	 */
	private static final int MSG_CREATE_SECTION_STEP_2 = 2;
	private static final int MSG_DELETE_SECTION_DIALOG = 3;
	private static final int MSG_EDIT_SECTION_NAME_DIALOG = 4;
	private static final int MSG_LIST_MENU_EDIT = 5;
	private static final int MSG_DESTROY_LIST_MENU = 6;
	private static final int MSG_PAGE_MOVE_DIALOG = 7;
	private static final int MSG_PAGE_MOVE_COMPLETE = 8;
	private static final int MSG_MAXIMUM_PAGE_DIALOG = 9;
	/**
	 * These two alternate to auto-scroll during a drag. The move message nudges a synthetic finger
	 * by 3 pixels and posts the loop message, which re-posts the move 10 ms later.
	 */
	private static final int MSG_MOVE_SCROLL_VIEW = 15;
	private static final int MSG_MOVE_SCROLL_VIEW_LOOP = 16;

	/**
	 * Layout constants per orientation: tiles per row, world x of the first column, and the
	 * divisor applied to x when placing section header text. Portrait gives 3 columns starting at
	 * x -1.0 and landscape gives 4 starting at -1.2. Columns are 0.75 apart everywhere they are
	 * placed.
	 */
	private enum OrientationParameter {
		PORTRAIT(3, -1.0f, 1.0f), LANDSCAPE(4, -1.2f, 1.2f);

		// Book row max
		private int mRowMax = 0;
		// Grid view Initial X position
		private float mInitPositionX = 0.0f;
		// Section name scale
		private float mSectionNameScale = 0.0f;

		OrientationParameter(int rowMax, float initX,
				float selecionNmaeScale) {
			mRowMax = rowMax;
			mInitPositionX = initX;
			mSectionNameScale = selecionNmaeScale;
		}

		public int getRowMax() {
			return mRowMax;
		}

		public float getGridViewInitX() {
			return mInitPositionX;
		}

		public float getSectionNameScale() {
			return mSectionNameScale;
		}
	}

	/**
	 * Direction of drag auto-scroll. In UiHandler, DOWN lowers the synthetic touch y by 3 each
	 * step and UP raises it.
	 */
	private enum MoveType {
		UP, DOWN
	}

    /**
     * Thumbnail state of a page tile as computeScroll tracks it. RESUME means its load was queued
     * inside the render bound; PAUSE means it left the bound and its load was cancelled. New tiles
     * start as PAUSE.
     */
    private enum PageState {
        RESUME,
        PAUSE
    }

	/**
	 * Default Grid View Select Page Thumbnail Bitmap
	 */
	private enum PageDefaultThumbnail {
		UNDEFINED,
		TEMPLATE,
		CREATE_PAGE,
	}
	
	
	/**
	 * Scroll View Container
	 */
	private ScrollContainer mScrollContainer = null;
	/**
	 * Container of all page object view
	 */
	private Object3dContainer mViewContainer;
	/**
	 * Bitmap Reference Data 
	 */
	private BitmapManager mBitmapManager = null;

	/**
	 * Animation clock for reordering. handleAnimation scrolls it from 0 to 150 over 500 ms, and
	 * each step places moved tiles that fraction of the way from their start slot to their end
	 * slot. Created in onAttachedToWindow.
	 */
	private CustomScroller mPageAnimationScroller;

	/**
	 * Set by onDestroy before onDestroyForReload. With it set, handleUnloadPageThumbnail also
	 * frees header text, add-page drawables, template textures and micro textures, not only mini
	 * thumbnails.
	 */
	private boolean mDestroyed = false;
	/**
	 * Slot within its section that the dragged page started from, or -1 while no drag runs. It is
	 * set on the first move after a long press and reset on release. addMotionEvent and the
	 * animation listener both check it.
	 */
	protected int mDragged = -1;
	// Record drop page index
	protected int mLastTarget = -1;
	// Drop page index
	private int mTarget = -1;
	/**
	 * Set by the long-click listener and cleared on release. PageRectangle.dispatchTouchEvent
	 * treats moves as a drag only while it is true, and handles taps otherwise.
	 */
	protected boolean mLongPress = false;
	/**
	 * True from the long press until the first move. That move then records the start slot and the
	 * finger's offset from the tile.
	 */
	protected boolean mTouchPageCheck = false;
	/**
	 * Set on a plain ACTION_DOWN and cleared by a long press. This keeps the release of a long
	 * press on the add-page tile from also creating a page.
	 */
	protected boolean mAddPageable = false;

	/**
	 * UI Portal Handler (Actual Article Will Be Create Image Handler)
	 */
	private Handler mPortalHandler = null;
	/**
	 * UiHandler built in onAttachedToWindow and nulled in onDestroy. Callers check it for null
	 * before posting.
	 */
	private Handler mHandler = null;

	/**
	 * Store page thumbnail path
	 */
	private ArrayList<String> mThumbnailPath = new ArrayList<String>();
	/**
	 * Bitmap List in quene
	 */
	private ArrayList<ImageData> mThumbnailBitmap = new ArrayList<ImageData>();

	/**
	 * Section under the dragged tile at the latest move. mLastPageSection keeps the previous
	 * value, so a crossing into another section is detected and handled once.
	 */
	private int mPageSection = 0;
	private int mLastPageSection = 0;

	/**
	 * Copy of mTarget taken at long press, replaced by the first real target when it was -1. On
	 * release, a difference from the final target fires onChangePageIndex.
	 */
	private int mStartTarget = 0;
	/**
	 * Section and slot of the long-pressed page before dragging, filled by
	 * updateSelectObjPosition. Release saves the book only if the drop section or slot differs
	 * from these.
	 */
	private int mSelectObjIndex = 0;
	private int mSelectObjGroup = 0;

	/**
	 * Extra y added to the drag position when touch is disabled. It is set from outside through
	 * setGridViewStartGap.
	 */
	private float mGridViewStartGap = 0;
	/**
	 * Book background index from the JSON. The template texture key is
	 * GRID_VIEW_PAGE_TEMPLATE_STYLE[mBookTemplate - 1], so the index must be at least 1.
	 */
	private int mBookTemplate = 0;
	/**
	 * Decoded micro template bitmap, used as the render cache of tiles whose thumbnail file is
	 * missing. Because many tiles share it, pasteImageToRectangle never recycles it; onDestroy
	 * does.
	 */
	private Bitmap mMicroTemplate;

	// Touch page position in grid view
	private float mTouchPagePositionX = 0.0f;
	/**
	 * World position of the touch down or drag start. Taps and popup checks compare the finger
	 * against it within 0.2. Setting both values to twice the display height, which lies outside
	 * the grid, marks a touch that has already moved away.
	 */
	private float mTouchPagePositionY = 0.0f;

	// Move Scroll view type
	private MoveType mScrollViewMoveType = null;

	// Touch move gap in grid view
	private float mPageTouchGapX = 0.0f;
	/**
	 * Finger-to-tile offset taken at drag start and subtracted on each move, so the tile keeps its
	 * place under the finger. With touch enabled, the y part also includes the scroll value.
	 */
	private float mPageTouchGapY = 0.0f;

	/**
	 * Currently Selected Page Object
	 */
	private Object3d mSelectPageObject = null;

	// section edit button
	private Object3d mSectionEditButton = null;

	// Add section
	private int mAddSectionCountCheck = 0;
	/**
	 * Index of a section created during the current drag, or -1. On drop, checkCreatSectionInfo
	 * removes that section if it still holds only its add-page tile.
	 */
	private int mCreateSectionIndex = 0;

	// Delete section index
	private int mDeleteSectionIndex = 0;

	// Move to section index
	private int mMoveToSectionIndex = 0;
	/**
	 * Section Data List
	 */
	private ArrayList<SectionObjectData> mSectionInfoArrayList = new ArrayList<SectionObjectData>();

	// Cache last orientation
	private int mCacheOrientation;
	/**
	 * Orientation recorded by checkOrientation. mCacheOrientation holds the orientation from the
	 * last container cache build, and updateScene rebuilds the cache when the two differ.
	 */
	private int mLastOrientation;

	// Select mode
	private boolean mSelectMode = false;

	// Mode change flag
	private boolean mModeChange = false;

	/**
	 * Touch listener mode
	 */
	private boolean mTouchEnable;

	/**
	 * Note Book Data Object Define
	 */
	private NoteBookJsonData mNoteBookJsonData;
	/**
	 * Book resource id
	 */
	private String mBookUuid;
	/**
	 * Scroll Range Value
	 */
	private float mScrollRangeValue = 0.0f;
	/**
	 * Synthetic touch y fed to the scroll container while auto-scrolling. It starts at the
	 * finger's screen y and moves 3 pixels per step.
	 */
	private int mScrollPosition;
	/**
	 * Latest scroll offset reported by the scroll container. Drag code subtracts it to turn a
	 * screen world y into grid y, and loadNewBookInfo restores it after a rebuild.
	 */
	private float mViewScrollValue = 0;
	private float mViewLastScrollValue = 0;

	// Orientation Parameter
	private OrientationParameter mOrientationParameter = null;

	private AcerStyleDialog mReviseSectionNameDialog = null;
	private AcerStyleDialog mDeleteSectionDialog = null;
	private AcerStyleListDialog mPageMoveListDialog = null;
	private AcerStyleDialog mMaximumPageDialog = null;

	/**
	 * With focus, tiles draw one by one, mini thumbnails are used and section lines are shown.
	 * Without focus, micro thumbnails are loaded, and updateScene shows the container's cached
	 * image and hides the tiles once all caches exist.
	 */
	private boolean mGridFocus = false;
	/**
	 * Latched once a drag has moved more than 0.05 from its start. Edge auto-scroll therefore does
	 * not start from the press position itself.
	 */
	private boolean mCheckMoveScrollView = false;
	/**
	 * Set together with mUpdateUiDataType by dialog and menu callbacks. updateScene runs
	 * updateBookUiData and then clears it.
	 */
	private boolean mUpdateUiData = false;
	/**
	 * True while edge auto-scroll runs. UiHandler stops re-posting its scroll messages once it is
	 * cleared.
	 */
	private boolean mMoveScrollView = false;
	// When change Section or Book Load New Book Info 
	private boolean mbLoadNewBookInfo = false;

	/**
	 * Auto-scroll zones set by updateDisplayParameter. Scrolling starts past 0.7 and stops between
	 * 0.55 and 0.7 of the world y at the screen edge. The top zones use its absolute value and the
	 * bottom zones its signed value.
	 */
	private float mMoveViewDownStart = 0.0f;
	private float mMoveViewDownEnd = 0.0f;
	private float mMoveViewUpStart = 0.0f;
	private float mMoveViewUpEnd = 0.0f;

	/**
	 * Holds one UPDATE_ value until updateBookUiData applies it and resets it to 0.
	 */
	private int mUpdateUiDataType = 0;

	/**
	 * GridView ScrollView Event Listener
	 */
	private GridViewListener mGridViewListener = null;
	/**
	 * Set by handleAnimation so the animation's step at 0 lays every tile at its start slot before
	 * interpolating. Cleared when a drag animation reaches 150.
	 */
	private boolean mAnimationStart = false;

	// Scale value
	private float mSelectIconSize = 0.0f;
	/**
	 * Display Height Parametr
	 */
	private float mDisplayHeightParametr = 0.0f;

	/**
	 * Grid view listener
	 */
	public interface GridViewListener {
		void onChangePageIndex();
		void onShowEditListView(int editType, int position_x, int position_y);
		void onDestroyEditListView(int updateUiType);
		void onUpdateUiTypeParameter(int uiType, int sectionTag, int pageTag);
		void onScrollRangeChanged(float range);
		void onUpdateSeleteModeDataFinished();
		void onScrollFinished();
		void onScrollChanged(float rangeValue);
		void onGridItemPicked(boolean isPicked);
		void onItemSelected(String[] strs);
		void onCreatePage(String pageName);
		/**
		 * Callers pass the book's total page count. A false answer stops page creation and
		 * duplication.
		 */
		boolean validPageAdd(int sectionIndex);
	}

	/**
	 * Click listener placed on tiles and edit buttons. It does nothing, because taps are handled
	 * in the tiles' and buttons' own dispatchTouchEvent.
	 */
	private min3d.listeners.OnClickListener mClickListener = new min3d.listeners.OnClickListener() {

		@Override
		public void onClick(Object3d object, List<Object3d> picked,
				Number3d intersection) {
		}
	};

	/**
	 * Shared touch listener. On release or cancel it re-enables scrolling when touch is enabled
	 * and, outside select mode, restores a page tile's normal color and scale; add-page tiles keep
	 * theirs. It returns false so the event keeps propagating.
	 */
	private min3d.listeners.OnTouchListener mTouchListener = new min3d.listeners.OnTouchListener() {

		@Override
		public boolean onTouch(Object3d object, MotionEvent event,
				List<Object3d> picked, Number3d intersection) {
			// A fresh touch clears any earlier long-press state before the long-click handler can
			// set it again.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mLongPress = false;
			} else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (mTouchEnable) {
					mScrollContainer.setEnabled(true);
				}
				if (object != null) {
					if (!mSelectMode
							&& !object.name().equals(CREATE_PAGE_OBJECT_NAME)) {
						// Change page status
						updatePageSeleteStatus(object, false);
						// Change page icon size
						object.scale().x = REARRANGE_DONE_SCALE_VALUE;
						object.scale().y = REARRANGE_DONE_SCALE_VALUE;
					}
				}
			}

			return false;
		}
	};

	/**
	 * Starts a drag of a page tile outside select mode. It resets drag state, remembers the tile
	 * and the scroll value at press time, records the tile's section and slot, tints and enlarges
	 * it, and posts its popup menu. On the add-page tile it posts a menu instead, unless the
	 * 150-page limit is reached. Only that menu path returns true.
	 */
	private min3d.listeners.OnLongClickListener mLongClickListener = new min3d.listeners.OnLongClickListener() {

		@Override
		public boolean onLongClick(Object3d object, List<Object3d> picked,
				Number3d intersection) {
			int width = 0;
			int height = 0;
			float resX = 0.0f;

			if (!mSelectMode) {

				mLongPress = true;
				mTouchPageCheck = true;
				mAddPageable = false;
				mStartTarget = mTarget;
				mCheckMoveScrollView = false;
				mModeChange = false;

				width = getGContext().getRenderer().getWidth();
				height = getGContext().getRenderer().getHeight();
				Number3d  leftBorder  = new Number3d();

				leftBorder = getGContext().getRenderer().getWorldCoord(width, height, 0);
				// resX is screen pixels per world unit, since leftBorder is the world point at the
				// bottom-right pixel. Width 800 with leftBorder.x 2.0 gives 200, so a hit at x
				// 0.35 maps to (0.35 - 0.35 + 2.0) * 200 = 400 pixels.
				resX = (float) width / Math.abs(leftBorder.x * 2);

				// Section headers and lines are never dragged, and nothing starts without a
				// handler.
				if (mHandler != null && isPageObject(object)) {
					// Remember select page object
					mSelectPageObject = object;
					mScrollContainer.setEnabled(false);
					// With touch disabled, the listener hears onGridItemPicked(false) now and true
					// when the drag ends.
					if (mGridViewListener != null && !mTouchEnable) {
						mGridViewListener.onGridItemPicked(false);
					}

					// The add-page tile opens a menu instead of dragging. mLongPress is cleared so
					// the following moves are not treated as a drag.
					if (object.name().equals(CREATE_PAGE_OBJECT_NAME)) {
						if (!checkCanAddNewData()) {
							return false;
						} else {
							// Create page long click
							Message opMsg = Message.obtain();
							opMsg.what = MSG_LIST_MENU_EDIT;
							Bundle opbun = new Bundle();
							opbun.putInt("edit_parameter", 200);
							opbun.putInt("position_x",
									(int) (((intersection.x - 0.35f + Math.abs(leftBorder.x)) * resX)));
							opbun.putInt("position_y",
									(int) (((Math.abs(leftBorder.y) - (intersection.y + 0.35f)) * resX)));
							opMsg.setData(opbun);
							mHandler.sendMessage(opMsg);

							mLongPress = false;
							return true;
						}
					}

					//Remember scroll value
					mViewLastScrollValue = mViewScrollValue;

					// Get select page object position
					updateSelectObjPosition(object);

					// Change page status
					updatePageSeleteStatus(object, true);
					// Change page icon size
					object.scale().x = REARRANGE_PICK_PAGE_SCALE_VALUE;
					object.scale().y = REARRANGE_PICK_PAGE_SCALE_VALUE;

					// Press icon , edit and delete
					Message edit = Message.obtain();
					edit.what = MSG_LIST_MENU_EDIT;
					Bundle editMenuArgs = new Bundle();
					editMenuArgs.putInt("edit_parameter", 300);
					editMenuArgs
							.putInt(
									"position_x",
									(int) ((intersection.x - 0.35f + Math.abs(leftBorder.x)) * resX));
					editMenuArgs
							.putInt(
									"position_y",
									(int) ((Math.abs(leftBorder.y) - (intersection.y + 0.35f)) * resX));
					edit.setData(editMenuArgs);
					mHandler.sendMessage(edit);
				}
			}

			return false;
		}
	};

	/**
	 * Handles the section picked in the move dialog. The long-pressed page becomes selected, and
	 * UPDATE_MOVE_SELECT_PAGE is queued so updateSelectMovePageData moves every selected page on
	 * the next updateScene.
	 */
	private AcerStyleListDialog.OnListSelectedListener mOnListSelectedListener = new AcerStyleListDialog.OnListSelectedListener() {

		@Override
		public void onSelected(int id, int which) {
			switch (id) {
			case ID_PAGE_DATA_MOVE:
				if (mGridViewListener != null) {
					mGridViewListener
							.onUpdateUiTypeParameter(500, 0, 0);
				}
				updateSeleteObjectStatus(mSelectPageObject);
				mMoveToSectionIndex = which;
				mUpdateUiDataType = UPDATE_MOVE_SELECT_PAGE;
				mUpdateUiData = true;
				break;
			}
		}
	};

	/**
	 * Keeps the bitmap manager and portal handler and registers the decode callback at once. The
	 * scroll container is built later in loadNewBookInfo. The animation scroller and UiHandler are
	 * built in onAttachedToWindow, because they need the attached handler and GL surface view.
	 */
	public RichNoteGridView(GContext gameContext, BitmapManager bitmapManage,
			Handler handler) {
		super(gameContext);

		// bitmap manage
		mBitmapManager = bitmapManage;

		// Handler
		mPortalHandler = handler;

		loadBookThumbnailPage();
	}

	/**
	 * Images decoded by the manager are only queued here; doImageUpdates pastes them during
	 * updateScene. Images whose name lacks the current book's folder path are dropped, as is any
	 * image while no book is set.
	 */
	private void loadBookThumbnailPage() {
		mBitmapManager.setManagerListener(this, new BitmapManager.Callback() {

			@Override
			public void onGetBitmap(ImageData imagaData) {
				if (imagaData.getName() != null
						&& mBookUuid != null
						&& imagaData.getName().contains(
								NoteUtil.getBookFolderPath(mBookUuid))) {
					mThumbnailBitmap.add(imagaData);
				}

			}
		});
	}

	/**
	 * Creates the animation scroller with content height 200 and a decelerating curve, then the
	 * UiHandler on the container handler's looper. The scroller listener is installed last because
	 * it needs the scroller to exist.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		mPageAnimationScroller = new CustomScroller(getGContext().getContext(),
				CustomScroller.Mode.Y, new DecelerateInterpolator(1.5f));
		mPageAnimationScroller.setContentHeight(200);
		mPageAnimationScroller.setHandler(getHandler(), getGContext()
				.getGLSurfaceView());

		// create handler
		mHandler = new UiHandler(getHandler().getLooper(), getGContext()
				.getGLSurfaceView());

		handlePageAnimation();
	}

	/**
	 * mTouchEnable chooses which drag branch PageRectangle uses and lifts the edit buttons to z
	 * 0.002. The scroll container is left alone while mModeChange is set after an edge switch
	 * during a drag. Disabling sends a synthetic ACTION_CANCEL through the tree, ending any drag
	 * or pressed tile.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (null != mScrollContainer && !mModeChange) {
			mScrollContainer.setEnabled(enabled);
		}
		mTouchEnable = enabled;
		setSectionEditDisplayStatus(mTouchEnable);
		if (!enabled) {
			MotionEvent event = MotionEvent.obtain(0L, 0L,
					MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
			dispatchTouchEvent(null, event, null);
			event.recycle();
		}
	}

	// Set listener
	public void setGridViewListener(GridViewListener listener) {
		mGridViewListener = listener;
	}

	/**
	 * Returns the height from the first section's header down to the last row whose top is still
	 * above mDisplayHeightParametr, the bottom edge; landscape allows 0.5 more. It walks the
	 * sections and the first tile of each row, and returns at the first row that fails. At least
	 * one section must exist.
	 */
	public float getVisibleHeight() {
		float vHeight = 0;
		float tempY = 0;
		int bookRowMax = getBookRowMax();

		// Reference top: the first section's start plus 0.7, where headers sit, plus 0.135.
		tempY = (mSectionInfoArrayList.get(0).getStartPosition() + 0.7f)
				+ 0.54f * 0.25f;

		for (SectionObjectData datas : mSectionInfoArrayList) {
			if (!((datas.getStartPosition() + 0.7f) + 0.54f * 0.25f > mDisplayHeightParametr)) {
				break;
			} else {
				vHeight = tempY
						- (datas.getStartPosition() + 0.7f 
								- 0.54f * 0.25f);
			}
			
			for (int i = 0; i < datas.getPageObjectArrayList().size(); i++) {
				if (i % bookRowMax == 0) {
					// 1 is Configuration.ORIENTATION_PORTRAIT. With tempY 3.835 and a section at
					// 3.0, the second row (i equal to rowMax) gives 3.835 - (3.0 - 0.5 - 1.1) =
					// 2.435.
					if (1 == getGContext().getContext().getResources()
							.getConfiguration().orientation) {
						// portrait
						if (!(datas.getStartPosition() + 0.5f 
								- (i / bookRowMax) * 1.1f > mDisplayHeightParametr)) {
							return vHeight;
						} else {
							vHeight = tempY
									- (datas.getStartPosition() - 0.5f 
											- (i / bookRowMax) * 1.1f);
						}
					} else {
						if (!(datas.getStartPosition() + 0.5f 
								- (i / bookRowMax) * 1.1f > mDisplayHeightParametr + 0.5f)) {
							return vHeight;
						} else {
							vHeight = tempY
									- (datas.getStartPosition() - 0.5f 
											- (i / bookRowMax) * 1.1f);
						}
					}
				}
			}
		}

		return vHeight;
	}

	public float getScroll(){
		if (mScrollContainer != null) {
			return mScrollContainer.getScroll();
		}
		return 0.0f;
	}
	
	/**
	 * Does nothing until loadNewBookInfo has built the scroll container.
	 */
	public void scrollTo(int top,int localtop) {
		if (mScrollContainer != null) {
			mScrollContainer.scrollTo(0.0f, top, localtop);
		}
	}
	
	public void initScene() {

	}

	/**
	 * Applies, in order: decoded thumbnails, any pending book reload, any queued edit, then
	 * container-cache upkeep. Callbacks and handlers only set flags for these edits, so all the
	 * scene changes happen here.
	 */
	public void updateScene() {
		// Set textures
		doImageUpdates();

		if (mbLoadNewBookInfo){
			mbLoadNewBookInfo = false;
			loadNewBookInfo();
		}
		// Update book UI data
		if (mUpdateUiData) {
			updateBookUiData();
			mUpdateUiData = false;
		}

		// isHasCache ends true only when some tile has caching enabled and none of those tiles
		// lacks a cache bitmap. The first missing bitmap stops the scan with false.
		boolean isHasCache = false;
		boolean isNeedCache = false;

		for (int i = 0; i < mViewContainer.numChildren(); i++) {
			Object3d obj = mViewContainer.getChildAt(i);
			if (obj.isRenderCacheEnabled()) {
				if (obj.getRenderingCache() == null) {
					isHasCache = false;
					break;
				} else {
					isHasCache = true;
				}
			}
		}

		// Get isNeedCache value
		for (int i = 0; i < mViewContainer.numChildren(); i++) {
			Object3d obj = mViewContainer.getChildAt(i);
			if (obj.isRenderCacheEnabled()) {
				// Only page tiles get caching, through handleLoadPageThumbnail, and the cast
				// relies on that. isNeedCache becomes true when any such tile was marked dirty by
				// triggerCacheBuilder.
				PageRectangle rr = (PageRectangle) obj;
				if (rr.isCacheDirty()) {
					isNeedCache = true;
					break;
				}
			}
		}

		// The container cache is rebuilt only when every tile has a cache and either a tile
		// changed or the orientation differs from the last build. releaseTextureBitmap then clears
		// the dirty flags and records the orientation.
		if (BUILD_OBJECTS_CACHE) {
			if (mViewContainer != null) {
				// Rebuild the cache if necessary
				if (isHasCache
						&& (isNeedCache || mCacheOrientation != mLastOrientation)) {
					mViewContainer.invalidate();
				}

				// Set mViewContainer visibility status
				if (mGridFocus
						&& mViewContainer.getVisibility() != View.INVISIBLE) {
					// With focus, the container is hidden so only the tiles draw. Without focus,
					// the cached container is shown only once all tile caches exist, and the tiles
					// are then hidden.
					mViewContainer.setVisibility(View.INVISIBLE);
				} else if (!mGridFocus
						&& mViewContainer.getVisibility() != View.VISIBLE
						&& isHasCache) {
					mViewContainer.setVisibility(View.VISIBLE);
				}

				// Set page object status
				for (int i = 0; i < mViewContainer.numChildren(); i++) {
					Object3d obj = mViewContainer.getChildAt(i);
					if (isPageObject(obj)) {
						if (obj.isRenderCacheEnabled()) {
							if (mGridFocus
									&& obj.getVisibility() != View.VISIBLE) {
								obj.setVisibility(View.VISIBLE);
							} else if (!mGridFocus
									&& obj.getVisibility() != View.GONE
									&& isHasCache) {
								obj.setVisibility(View.GONE);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Maps a tile's position to a slot in a section. The point moves right by half the 0.65 tile
	 * width and down by half the 1.0 height. Column = (x - firstX + 0.1) / 0.75, clamped to the
	 * last column; row = (sectionStart - y + 0.1) / 1.1; both truncate toward zero. The slot
	 * rowMax*row + column is clamped to the section's entries. Portrait, section at 3.0, tile at
	 * (-0.25, 1.9): column (0.075 + 1.1) / 0.75 gives 1, row (3.0 - 1.4 + 0.1) / 1.1 gives 1, slot
	 * 4.
	 */
	private int getPageIndexBySection(int selectSectionIndex, float intersectionX,
			float intersectionY) {
		int value_x = 0;
		int value_y = 0;
		int pageIndex = 0;
		float pageWidth = 0;
		float pageheight = 0;
		float sectionStartPosition = 0f;

		intersectionY = intersectionY - 0.5f;
		intersectionX = intersectionX + 0.65f / 2;

		// selectSectionIndex must be a valid section index.
		sectionStartPosition = mSectionInfoArrayList.get(selectSectionIndex)
				.getStartPosition();
		
		if (mSectionInfoArrayList.size() == 0
				|| mSectionInfoArrayList.size() <= selectSectionIndex) {
			pageWidth = 0.75f;
			pageheight = 1.1f;
			value_x = (int) ((intersectionX 
					- mOrientationParameter.getGridViewInitX() + 0.1f) / pageWidth);
			value_y = (int) ((Math.abs(mDisplayHeightParametr)
					- INIT_Y_POSITION - intersectionY + 0.1f) / pageheight);
		} else {
			pageWidth = 0.75f;
			pageheight = 1.1f;
			value_x = (int) ((intersectionX 
					- mOrientationParameter.getGridViewInitX() + 0.1f) / pageWidth);
			
			value_y = (int) ((sectionStartPosition - intersectionY + 0.1f) / pageheight);
		}

		if (value_x > mOrientationParameter.getRowMax() - 1) {
			value_x = mOrientationParameter.getRowMax() - 1;
		}

		// Find select page old index
		pageIndex = mOrientationParameter.getRowMax() * value_y + value_x;

		int sectionArrayListSize = mSectionInfoArrayList.get(selectSectionIndex)
				.getPageObjectArrayList().size();

		// Clamping to size-1 lets a drop past the last tile land on the add-page slot.
		// pageMoveEndBySection then moves such a page to size-2.
		if (pageIndex >= sectionArrayListSize) {
			pageIndex = sectionArrayListSize - 1;
		} else if (pageIndex < 0) {
			pageIndex = 0;
		}

		return pageIndex;
	}
	
	/**
	 * Marks the dragged page by setting both slots of the entry at its start slot to -1. Layout
	 * loops skip -1 entries, and drop or section-change handling later gives the entry a real
	 * slot.
	 */
	private void updateTouchObjectParameterBySection(int selectSectionIndex,
			int index) {
		// Find other touch gap object
		for (PageObjectData pageObjectData : mSectionInfoArrayList.get(
				selectSectionIndex).getPageObjectArrayList()) {
			if (pageObjectData.getPageStartIndex() == index) {
				pageObjectData.setPageStartIndex(-1);
				pageObjectData.setPageEndIndex(-1);
			}
		}
	}

	/**
	 * Sets end slots for the current drag target. In the hovered section, if the target moved
	 * later (say from 1 to 4), pages with start 2 to 4 end one slot earlier; moving from 4 to 1
	 * makes starts 1 to 3 end one later. Before a previous target exists, mDragged is the
	 * reference. The section's add-page tile ends at the last slot, and other sections end where
	 * they start.
	 */
	private void updatePageIndexParameterBySection(int selectSectionIndex,
			int lastTarget) {
		int i = 0;
		int pageStartIndex = 0;
		
		for (SectionObjectData datas : mSectionInfoArrayList) {
			if (i == selectSectionIndex) {
				for (PageObjectData re : datas.getPageObjectArrayList()) {
					if (lastTarget != -1) {
						// Reset ani index
						re.resetPageAniIndex();
					}

					pageStartIndex = re.getPageStartIndex();
					if (pageStartIndex != -1) {
						if (lastTarget != -1) {
							if (lastTarget < mTarget
									&& pageStartIndex >= lastTarget + 1
									&& pageStartIndex <= mTarget) {
								pageStartIndex--;
							} else if (mTarget < lastTarget
									&& pageStartIndex >= mTarget
									&& pageStartIndex < lastTarget) {
								pageStartIndex++;
							}
						} else {
							if (mDragged < mTarget
									&& pageStartIndex >= mDragged + 1
									&& pageStartIndex <= mTarget) {
								pageStartIndex--;
							} else if (mTarget < mDragged
									&& pageStartIndex >= mTarget
									&& pageStartIndex < mDragged) {
								pageStartIndex++;
							}
						}

						if (re.getPageName().equals(CREATE_PAGE_OBJECT_NAME)) {
							re.setPageEndIndex(datas.getPageObjectArrayList()
									.size() - 1);
						} else {
							re.setPageEndIndex(pageStartIndex);
						}

					}
				}
			} else {
				for (PageObjectData re : datas.getPageObjectArrayList()) {
					if (lastTarget != -1) {
						// Reset ani index
						re.resetPageAniIndex();
					}

					pageStartIndex = re.getPageStartIndex();
					re.setPageEndIndex(pageStartIndex);
				}
			}
			i++;
		}
	}

	/**
	 * Places tiles for animation step scrollValues. At the start step every tile with a slot is
	 * set; later steps move only tiles whose start and end differ. Arguments are passed as end
	 * then start, so tiles travel from their start slot to their end slot.
	 */
	private void updatePageAnimateBySection(boolean isStartAnimation,
			int selectSectionIndex, int scrollValues) {
		float sectionStartPosstion = 0;
		int pageStartIndex = 0;
		int pageEndIndex = 0;
		
		// Create book page animation
		for (SectionObjectData datas : mSectionInfoArrayList) {
			sectionStartPosstion = datas.getStartPosition();
			for (PageObjectData re : datas.getPageObjectArrayList()) {
				pageStartIndex = re.getPageStartIndex();
				pageEndIndex = re.getPageEndIndex();

				if (pageStartIndex != -1) {
					if (isStartAnimation) {
						// First we should initial page item layout
						updatePageLayoutAniBySection(re.getPageObject(),
								sectionStartPosstion, pageEndIndex,
								pageStartIndex, scrollValues);
					} else {
						// If page item parameter change, We should do page
						// layout animation
						if (pageStartIndex != pageEndIndex) {
							updatePageLayoutAniBySection(re.getPageObject(),
									sectionStartPosstion, pageEndIndex,
									pageStartIndex, scrollValues);
						}
					}

				}
			}
		}
	}
	
	/**
	 * Record filled per page while loadThumbnailPath reads thumbnail info; mPageIndex starts at
	 * -1.
	 */
	class Data {
		
		public int mPageIndex;
		public Bitmap mBitmap;
		public String mPath;
		public Data() {
			mPageIndex = -1;
		}
	}

    /**
     * Completes a drop. An empty section created during the drag is removed first, then every
     * section is restacked from the top and each tile is snapped to its slot. The dragged entry
     * (start -1) takes newPageIndex, or size-2 if that is the add-page slot or beyond; with 3
     * pages plus the add tile, newPageIndex 3 becomes 2. The dragged tile also regains its normal
     * tint, and headers and lines follow their sections.
     */
    private void pageMoveEndBySection(int sectionIndex, int newPageIndex) {
        checkCreatSectionInfo();
        for (SectionObjectData sectionData: mSectionInfoArrayList) {
            int updateSectionIndex = sectionData.getSectionIndex();
            float sectionStartPosY;
            float sectionEndPosY;
            // Each later section starts at the previous section's end, which this pass has already
            // updated. List order and section indexes must therefore match.
            if (sectionData.getSectionIndex() != 0) {
                sectionStartPosY = mSectionInfoArrayList.get(updateSectionIndex - 1).getEndPosition();
                sectionEndPosY = sectionStartPosY - sectionData.getSectionContainerHeight(mOrientationParameter.getRowMax());
                sectionData.setStartPosition(sectionStartPosY);
                sectionData.setEndPosition(sectionEndPosY);
            } else {
                sectionStartPosY = Math.abs(mDisplayHeightParametr) - INIT_Y_POSITION;
                sectionEndPosY = Math.abs(mDisplayHeightParametr) - INIT_Y_POSITION - sectionData.getSectionContainerHeight(mOrientationParameter.getRowMax());
                sectionData.setStartPosition(sectionStartPosY);
                sectionData.setEndPosition(sectionEndPosY);
            }
            for (PageObjectData pageObjectData : sectionData.getPageObjectArrayList()) {
                pageObjectData.resetPageAniIndex();
                int pageObjectNewIndex = pageObjectData.getPageStartIndex();
                if (pageObjectNewIndex == -1) {
                    if (newPageIndex >= sectionData.getPageObjectArrayList().size() - 1) {
                        pageObjectData.setPageStartIndex(sectionData.getPageObjectArrayList().size() - 2);
                        pageObjectData.setPageEndIndex(sectionData.getPageObjectArrayList().size() - 2);
                        pageObjectNewIndex = sectionData.getPageObjectArrayList().size() - 2;                     
                    } else {
                        pageObjectData.setPageStartIndex(newPageIndex);
                        pageObjectData.setPageEndIndex(newPageIndex);
                        pageObjectNewIndex = newPageIndex;
                    }
                    Object3d object3d = pageObjectData.getPageObject();
                    if (object3d != null) {
                        object3d.defaultColor(PAGE_NORMAL_COLOR);  
                    }
                }
                updateObjectLayoutBySection(sectionStartPosY, pageObjectData.getPageObject(), pageObjectNewIndex);
            }
            sectionData.getSectionObjectContainer().position().x = mOrientationParameter.getGridViewInitX() + 0.75f; 
            sectionData.getSectionObjectContainer().position().y = sectionStartPosY + 0.7f; 
            Object3d lineObject = sectionData.getSectionLineObject();
            lineObject.position().y = sectionData.getEndPosition() + 1.0f;
        }
    }
    
    /**
     * Places a tile at slot objectIndex under sectionPos. The column is index % rowMax at 0.75
     * spacing from the first column, and the row is index / rowMax at 1.1 spacing downward.
     * Portrait slot 4 under 3.0 goes to (-0.25, 1.9). Depth and scale reset to 0 and 1, undoing
     * the lifted, enlarged look of a dragged tile.
     */
    private void updateObjectLayoutBySection(float sectionPos, Object3d object3d, int objectIndex) {
        float mPageXScene = mOrientationParameter.getGridViewInitX() + 0.75f * (objectIndex % mOrientationParameter.getRowMax());
        float mPageYScene = sectionPos - 1.1f * (objectIndex / mOrientationParameter.getRowMax());
        
        object3d.position().x = mPageXScene;
        object3d.position().y = mPageYScene;
        object3d.position().z = 0.0f;
        object3d.scale().x = 1.0f;
        object3d.scale().y = 1.0f;       
    }
    
    /**
     * Moves a tile linearly from slot oldIndex toward slot index, by aniIndex / 150 of the
     * distance on each axis. From portrait slot 0 to slot 1 (x -1.0 to -0.25), step 75 gives x
     * -0.625. When both slots are equal, the tile is placed directly.
     */
    private void updatePageLayoutAniBySection(Object3d object3d, float scenePos, int index, int oldIndex, int aniIndex){
       float mPageXScene = mOrientationParameter.getGridViewInitX() + 0.75f * (index % mOrientationParameter.getRowMax());
       float mPageYScene = scenePos - 1.1f * (index / mOrientationParameter.getRowMax());
       if (index != oldIndex) {
           float prevPageXScene = mOrientationParameter.getGridViewInitX() + 0.75f * (oldIndex % mOrientationParameter.getRowMax());
           float prevPageYScene = scenePos - 1.1f * (oldIndex / mOrientationParameter.getRowMax());
           if (mPageXScene >= prevPageXScene)
               prevPageXScene = prevPageXScene + Math.abs(mPageXScene - prevPageXScene) * (aniIndex / 150.0f);
           else
               prevPageXScene = prevPageXScene - Math.abs(mPageXScene - prevPageXScene) * (aniIndex / 150.0f);
           if (mPageYScene >= prevPageYScene)
               prevPageYScene = prevPageYScene + Math.abs(mPageYScene - prevPageYScene) * (aniIndex / 150.0f);
           else
               prevPageYScene = prevPageYScene - Math.abs(mPageYScene - prevPageYScene) * (aniIndex / 150.0f);
           object3d.position().x = prevPageXScene;
           object3d.position().y = prevPageYScene;
           object3d.position().z = 0.0f;
       } else {
           object3d.position().x = mPageXScene;
           object3d.position().y = mPageYScene;
           object3d.position().z = 0.0f;
       }        
    }
    
    /**
     * Marks a pending start and runs the scroller from 0 to 150 over 500 ms. The listener
     * installed by handlePageAnimation moves the tiles on each step.
     */
    private void handleAnimation(boolean isPageMove){
        mAnimationStart = true;
        mPageAnimationScroller.scrollTo(0, 150, 500);
    }
    
    /**
     * At step 0 with a pending start, every tile is placed at its start slot. Between 0 and 150
     * during a drag, tiles whose slots differ are interpolated. On reaching 150 during a drag, the
     * pending flag is cleared and the scroller jumps back to 0 at once, ready for the next target
     * change.
     */
    private boolean handlePageAnimation(){
        mPageAnimationScroller. setPositionListener(new CustomScroller.ScrollerListener() {
            
            @Override
            public void onScrollFinished() {
            }
            
            @Override
            public void onScrollChanged(int l, int t) {
                if (t == 0) {
                    if (mAnimationStart) {
                        updatePageAnimateBySection(true, mPageSection, t);
                    }
                }
                if (t == 150 || t == 0 || mDragged == -1) {
                } else {
                    updatePageAnimateBySection(false, mPageSection, t);
                }
                if (t == 150 && mDragged != -1) {
                    mAnimationStart = false;
                    mPageAnimationScroller.scrollTo(0, 0, 0);
                }
            }
        });
        return false;
    }
        
    /**
     * Feeds outside touches to the scroll container only while no page is dragged, so a page drag
     * does not also scroll the grid.
     */
    public void addMotionEvent(MotionEvent event) {
        if (mScrollContainer != null && mDragged == -1) {
            mScrollContainer.onTouchEvent(null, event, null);
        }
    }
    
    /**
     * Builds a section header container 0.7 above the section's start, holding a dark background,
     * the name text and an edit button. The button's world size is the drawable's pixel height
     * times world units per pixel at its depth: plane width 4.0 over 800 pixels gives 0.005, so 48
     * pixels become 0.24. The button's depth is 0.002 when touch is enabled, so it sits in front.
     */
    private Object3dContainer addSectionNameContainer(int sectionIndex, boolean mGridFocus){
        final int mSectionNameColor = 30;
        final int mSectionNameAlpha = 255;
        final float mSectionNamePosOffsetX = 0.01f;
        final float mSectionEditLeftTopZPos = 0.002f;
        final float mSectionEditNormalZPos = 0.0f;
        final float mSectionContainerPosZ = 0.0f;
        
        Object3dContainer mSection3dContainer = new Object3dContainer(getGContext());
        mSection3dContainer.name("section_container");
        mSection3dContainer.position().x = mOrientationParameter.getGridViewInitX() + 0.75f;
        mSection3dContainer.position().y = mSectionInfoArrayList.get(sectionIndex).getStartPosition() + 0.7f;
        mSection3dContainer.position().z = mSectionContainerPosZ;
        
        Object3d mRectangle = new Rectangle(getGContext(), 1.0f, 0.27f, 1, 1); //rectangle width and height
        mRectangle.name("section_bg");
        mRectangle.normalsEnabled(false);
        mRectangle.doubleSidedEnabled(true);
        mRectangle.colorMaterialEnabled(true);
        mRectangle.defaultColor(new Color4(mSectionNameColor, mSectionNameColor, mSectionNameColor, mSectionNameAlpha));
        mRectangle.position().x = 0.0f;
        mRectangle.position().y = 0.0f;
        mRectangle.position().z = mSectionContainerPosZ;
                
        final int tempRenderWidth = getGContext().getRenderer().getWidth();
        final Number3d planSize = getGContext().getRenderer().getWorldPlaneSize(mSectionEditLeftTopZPos);
        float mScreenParameter2DTo3D = planSize.x / tempRenderWidth;
        Drawable editButton = mGContext.getContext().getResources().getDrawable(R.drawable.btn_session_edit_n);
        float mSectionEditSize = mScreenParameter2DTo3D * ((BitmapDrawable)editButton).getBitmap().getHeight();
        
        SectionEditButton mSectionEditObject = new SectionEditButton(getGContext(), mSectionEditSize, mSectionEditSize, 1, 1);
        mSectionEditObject.name("section_edit");
        mSectionEditObject.normalsEnabled(false);
        mSectionEditObject.doubleSidedEnabled(true);
        mSectionEditObject.colorMaterialEnabled(true);
        if (mTouchEnable) {
            mSectionEditObject.position().z = mSectionEditLeftTopZPos;
        } else {
            mSectionEditObject.position().z = mSectionEditNormalZPos;
        }
        mSectionEditObject.setBackgroundResource(R.drawable.btn_edit_section);    
        mSectionEditObject.setSelected(false);
        mSectionEditObject.setOnClickListener(mClickListener);        
        
        // Header text that allocates its texture with NativeBitmap when possible. Once measured,
        // it moves itself, widens the background and shifts the edit button, so longer names push
        // the button right.
        TextObject mTextObject = new TextObject(getGContext(), -2.0f, -2.0f, 0.0f){
            @Override
            protected Bitmap createTextureBitmap(int width, int height, Bitmap.Config config) {
                Bitmap bitmap = null;
                NativeBitmap nativeBitmap = NativeBitmap.createNativeBitmap(width, height, config);
                if (nativeBitmap != null) {
                    bitmap = nativeBitmap.getBitmap();
                } else {
                    bitmap = super.createTextureBitmap(width, height, config);
                }
                return bitmap;
            } 
                       
            @Override
            protected void onManageLayerTexture() {
                super.onManageLayerTexture();
                // The text centre is firstX / nameScale + half its width + 0.01, so its left edge
                // sits at firstX / nameScale + 0.01. The background, 1.0 wide at scale 1, becomes
                // text width + 0.4, and the button goes to firstX / nameScale + width + 0.17.
                final float measuredWidth = getMeasuredWidth();
                // adjust position of section name display
                position().x = mOrientationParameter.getGridViewInitX() / mOrientationParameter.getSectionNameScale() + measuredWidth / 2f + mSectionNamePosOffsetX; 
                // adjust bottom layer width
                final float bottomLayerExpandWidth = 0.4f;  
                mRectangle.scale().x = bottomLayerExpandWidth + measuredWidth;
                mRectangle.position().x = position().x + 0.115f;
                
                // adjust edit button position
                final float mSectionEditOffsetX = 0.17f;   
                mSectionEditObject.position().x = mOrientationParameter.getGridViewInitX() / mOrientationParameter.getSectionNameScale() + measuredWidth + mSectionEditOffsetX;              
            }
        };
        setSectionNameTextInfo(mTextObject, mSectionInfoArrayList.get(sectionIndex).getSectionName());
        mSection3dContainer.addChild(mRectangle);
        mSection3dContainer.addChild(mTextObject);
        mSection3dContainer.addChild(mSectionEditObject);
        return mSection3dContainer;
    }

    /**
     * Rebuilds mThumbnailPath from the book's mini thumbnail info; getPageImagePath searches this
     * list by uuid. Page_Id must parse as an integer, or NumberFormatException is thrown. Entries
     * without a thumbnail path are skipped.
     */
    private void loadThumbnailPath(){
        
        // Collect the thumbnail path of every page.
        mThumbnailPath.clear();
        ArrayList<  HashMap<String, Object> > pagesInfo = NoteUtil.getPagesThumbnailInfo(mBookUuid, PageThumbConfig.TYPE_MINI);
        for (HashMap<String, Object> pageInfo : pagesInfo) {
            Data thumbnail = new Data();
            thumbnail.mPageIndex = Integer.parseInt(pageInfo.get("Page_Id").toString());
            thumbnail.mPath = (String) pageInfo.get("Page_Thumbnail");
            if (thumbnail.mPath != null) {
                mThumbnailPath.add(thumbnail.mPath);
            }

        }
    }
    
    /**
     * Used by onResume. It requeues thumbnails of tiles marked RESUME in one manager call,
     * restores add-page drawables and reapplies line visibility. It also refreshes any header
     * whose text object no longer matches its section name.
     */
    public void handleLoadPageThumbnail(){
        ArrayList<ImageData> mPagePathItems = new ArrayList<ImageData>();
        for(SectionObjectData sectionData: mSectionInfoArrayList){
            for (PageObjectData pageObjectData : sectionData.getPageObjectArrayList()){
                Object3d childItem= pageObjectData.getPageObject();
                String mPageObjectName  = childItem.name();
                if (childItem != null) {
                    if (mPageObjectName.equals("create_new_page_object")) {
                        childItem.setBackgroundResource(R.drawable.add_page);
                        continue;
                    } 
                    PageRectangle rect = (PageRectangle) childItem;
                    if (rect.getPageStatus() == PageState.RESUME) {
                        handleLoadPageThumbnail(childItem, mPagePathItems);
                    }
                }
            }
        }
        
        if (mBitmapManager != null && mPagePathItems.size() > 0) {
            mBitmapManager.loadMain(BitmapManager.LOAD_THUMBFILE, mPagePathItems);
            mPagePathItems.clear();
        }
        
        setSectionLineVisible(mGridFocus);
        
        
        // if section name changed, update to UI
        String sectionName;
        TextObject mTextObject;
        for (SectionObjectData data: mSectionInfoArrayList) {
            mTextObject = (TextObject) data.getSectionObjectContainer().getChildByName("section_text");
            if (mTextObject !=  null) {
                sectionName = data.getSectionName();  
                if (mTextObject.getText() != sectionName) {
                    setSectionNameTextInfo(mTextObject, sectionName);
                }
            }
        }
    }
    
    /**
     * Enables caching and finds the tile's bitmap by name: the mini path in focus, the micro path
     * otherwise, by swapping the folder name. A cached bitmap is pasted if the tile lacks that
     * texture. Otherwise an existing file is queued, with weight 1 in focus or 10 out of focus.
     * Failing that, out of focus and with no cache, the micro template becomes the tile's cache.
     */
    public void handleLoadPageThumbnail(Object3d object3d, ArrayList<ImageData> mPagePathItems){
        
        object3d.setRenderCacheEnabled(true);
        
        if (mBitmapManager != null) {
            
            String mPageObjectName  = object3d.name();
            if (!mGridFocus) {
                mPageObjectName = mPageObjectName.replaceAll(DataConstants.FOLDER_THUMBNAIL_PAGE_MINI, DataConstants.FOLDER_THUMBNAIL_PAGE_MICRO);
            }
            ImageData mPageImageData = mBitmapManager.getImageDataByKey(mPageObjectName);
            
            if (mPageImageData != null && mPageImageData.getBitmap() != null) {
                if (object3d.getTextures().getById(mPageObjectName) == null){
                    pasteImageToRectangle(mPageImageData);
                }   
            } else {
                File file = new File(mPageObjectName);
                if (file.exists()) {
                    // Weight 10 marks a micro image; pasteImageToRectangle turns such images into
                    // render caches.
                    ImageData mPagePathItem = new ImageData((mGridFocus ? 1 : 10), mPageObjectName, this);
                    mPagePathItems.add(mPagePathItem);
                }else{
                    if ( !mGridFocus && object3d.getRenderingCache() == null) {
                        triggerCacheBuilder((PageRectangle)object3d, mMicroTemplate);
                    }
                }
            }            
        }
    }
    
    /**
     * Used by onPause and by every teardown. For each page tile it disables caching, queues both
     * thumbnail sizes for cancel and deletes the mini texture. With mDestroyed set, it also frees
     * header text, add-page drawables, the template texture on selected tiles and the micro
     * textures. All cancels go to the manager in one call.
     */
    public void handleUnloadPageThumbnail(){        
        ArrayList<ImageData> mPagePathItems = new ArrayList<ImageData>();
        for(int i = 0; i < mSectionInfoArrayList.size(); i++){
            SectionObjectData objectData = mSectionInfoArrayList.get(i);
            Object3dContainer container = objectData.getSectionObjectContainer();
            if (mDestroyed && container != null) {
                TextObject textObj = (TextObject) container.getChildByName("section_text");
                if (textObj != null) {
                    textObj.destroyLastTextRes();
                }
            }
            
            for(int j = 0; j < objectData.getPageObjectArrayList().size(); j++){
                PageObjectData mPageData = objectData.getPageObjectArrayList().get(j);
                String mPageTextureID = mPageData.getPageObject().name();
                if (mPageTextureID.equals("create_new_page_object")){
                    if (mDestroyed) {
                        Object3d object3d = mPageData.getPageObject();
                        if (object3d != null) {
                            object3d.setBackgroundResource(0);
                        }
                    }
                } else {
                    Object3d object3d = mPageData.getPageObject();
                    handleUnloadPageThumbnail(object3d, mPagePathItems);
                    if (object3d != null) {
                        String mPagePathName = mPageTextureID;
                        if (mDestroyed) {
                            if (object3d.isSelected()) {
                                deletePageDefaultThumbnail(object3d);
                            }
                            
                            String mMicroPathName = mPagePathName.replaceAll(DataConstants.FOLDER_THUMBNAIL_PAGE_MINI, DataConstants.FOLDER_THUMBNAIL_PAGE_MICRO);
                            if (mMicroPathName != null) {
                                if (getGContext().getTexureManager().contains(mMicroPathName)) {
                                    if (object3d.getTextures().getById(mMicroPathName) != null) {
                                        object3d.getTextures().removeById(mMicroPathName);
                                    }
                                    mGContext.getTexureManager().deleteTexture(mMicroPathName);
                                }
                            }
                        }
                        
                        String mMiniPathName = mPagePathName.replaceAll(DataConstants.FOLDER_THUMBNAIL_PAGE_MICRO, DataConstants.FOLDER_THUMBNAIL_PAGE_MINI);
                        if (mMiniPathName != null) {
                            if (getGContext().getTexureManager().contains(mMiniPathName)) {
                                if (object3d.getTextures().getById(mMiniPathName) != null) {
                                    object3d.getTextures().removeById(mMiniPathName);
                                }
                                mGContext.getTexureManager().deleteTexture(mMiniPathName);
                            } 
                        }
                    }
                  
                }
            }
        }
        
        if (mBitmapManager != null) {
            mBitmapManager.cancelMain(BitmapManager.LOAD_THUMBFILE, mPagePathItems);
        }
    }
    
    /**
     * A tile's name is its mini thumbnail path, so the micro path comes from swapping the folder
     * name. Both paths are queued, so either pending load is cancelled.
     */
    public void handleUnloadPageThumbnail(Object3d object3d, ArrayList<ImageData> mPagePathItems){

        String mPagePathName = object3d.name();
        object3d.setRenderCacheEnabled(false);
        
        ImageData miniImageData = new ImageData(0, mPagePathName);
        ImageData microImageData = new ImageData(0, mPagePathName.replace(DataConstants.FOLDER_THUMBNAIL_PAGE_MINI, DataConstants.FOLDER_THUMBNAIL_PAGE_MICRO));
        
        mPagePathItems.add(miniImageData);
        mPagePathItems.add(microImageData);
    }
    
    /**
     * Bitmap is put in View for the actual.
     */
    private void doImageUpdates() {

        if (mThumbnailBitmap == null || mThumbnailBitmap.size() == 0)
            return;

        // Drains the decoded-image queue head first, pasting each image onto its tile.
        do {
            if (mThumbnailBitmap.size() != 0) {
                ImageData imageData = mThumbnailBitmap.get(0);           
                pasteImageToRectangle(imageData);
            }
            if (mThumbnailBitmap.size() != 0) {
                mThumbnailBitmap.remove(0);
            }
        } while (mThumbnailBitmap.size() > 0);
    } 
    
    /**
     * Finds the tile whose name equals the image path with micro swapped for mini, so both sizes
     * reach the same tile. Returns true whenever a tile matched, whether or not a texture was
     * applied.
     */
    private boolean pasteImageToRectangle(ImageData data) {
        boolean hasPaste = false;
        for (SectionObjectData sectionData : mSectionInfoArrayList) {
            for (PageObjectData mPageData: sectionData.getPageObjectArrayList()){
                Object3d object = mPageData.getPageObject();
                String mPageObjectName  = object.name();        
                String tempPath = null;
                if (data != null) {
                    tempPath = data.getName().replaceAll(DataConstants.FOLDER_THUMBNAIL_PAGE_MICRO, DataConstants.FOLDER_THUMBNAIL_PAGE_MINI);
                }        
                if (data != null && tempPath != null 
                        && mPageObjectName.equals(tempPath)) {
                    if (object != null) {
                        if (data.getBitmap() != null){
                            // A recycled bitmap cannot be uploaded, so the file is queued for
                            // decoding again if it exists.
                            if (data.getBitmap().isRecycled()) {
                                Log.w("RichNoteGridView", "Bitmap is Recycled Path = " + data.getName());
                                ArrayList<ImageData> mPagePathItems = new ArrayList<ImageData>();
                                ImageData mPagePathItem = new ImageData((mGridFocus ? 1 : 10), data.getName(), this);
                                File file = new File(mPagePathItem.getName());
                                if (file.exists()) {
                                    mPagePathItems.add(mPagePathItem);
                                    mBitmapManager.loadMain(BitmapManager.LOAD_THUMBFILE, mPagePathItems);
                                    mPagePathItems.clear();
                                }
                            } else {
                                // A new image becomes the tile's texture. If the manager had not
                                // cached it, a micro image also becomes the tile's render cache,
                                // as a native copy replacing any old cache. The image is then
                                // added to the memory cache.
                                updateRectBitmap((PageRectangle)object, data.getBitmap(), data.getName());
                                if (mBitmapManager.getImageDataByKey(data.getName()) == null){
                                    if (data.getWeight() == 10) {
                                        Bitmap tempCache = object.getRenderingCache();
                                        // The micro template is shared by many tiles, so only
                                        // other cache bitmaps are recycled.
                                        if (tempCache != null && tempCache != mMicroTemplate && !tempCache.isRecycled()){
                                            tempCache.recycle();
                                        }
                                        object.setRenderingCache(null);
                                        NativeBitmap nativeBitmap = NativeBitmap.createNativeBitmap(data.getBitmap());
                                        triggerCacheBuilder((PageRectangle)object, nativeBitmap.getBitmap());
                                    }
                                    mBitmapManager.addBitmapToMemoryCache(data);
                                }
                                return true;
                            }
                        } else {
                            // A micro image without a bitmap still gives the tile the template
                            // cache, so the container cache can be built.
                            if (data.getWeight() == 10) {
                                if (object.getRenderingCache() == null) {
                                    triggerCacheBuilder((PageRectangle)object, mMicroTemplate);
                                }
                            }
                        }

                    } 
                    hasPaste = true;
                    break;
                }
            }
            if (hasPaste)
                break;
        }
        return hasPaste;
    }
    
    /**
     * Sets the bitmap a tile draws into the container cache and marks the tile dirty. updateScene
     * rebuilds the container once every tile has a cache.
     */
    public void triggerCacheBuilder(PageRectangle rectangle, Bitmap cache){
        rectangle.setCacheDirty(true);
        rectangle.setRenderingCache(cache);
    }
    
    /**
     * Replaces a tile's texture with bit. The template texture is removed when the first real
     * thumbnail arrives. Both the mini and micro textures of this page are then removed from the
     * tile and deleted, so the new bitmap is uploaded under its own path.
     */
    public void updateRectBitmap(PageRectangle rectangle, Bitmap bit, String path) {

        // delete default thumbnail
        if (rectangle.getDefaultTemplate()) {
            deletePageDefaultThumbnail(rectangle);
            // reset thumbnail state
            rectangle.setDefaultTemplate(false);
        }

        // release old thumbnail texture
        String mMiniName = path.replaceAll(DataConstants.FOLDER_THUMBNAIL_PAGE_MICRO, DataConstants.FOLDER_THUMBNAIL_PAGE_MINI);
        if (mMiniName != null) {
            if (getGContext().getTexureManager().contains(mMiniName)) {
                if (rectangle.getTextures().getById(mMiniName) != null) {
                    rectangle.getTextures().removeById(mMiniName);
                }
                mGContext.getTexureManager().deleteTexture(mMiniName);
            }
        }
        String mMicroName = path.replaceAll(DataConstants.FOLDER_THUMBNAIL_PAGE_MINI, DataConstants.FOLDER_THUMBNAIL_PAGE_MICRO);
        if (mMicroName != null) {
            if (getGContext().getTexureManager().contains(mMicroName)) {
                if (rectangle.getTextures().getById(mMicroName) != null) {
                    rectangle.getTextures().removeById(mMicroName);
                }
                mGContext.getTexureManager().deleteTexture(mMicroName);
            }
        }

        String texturePath = path;
        if (!getGContext().getTexureManager().contains(texturePath)) {
            mGContext.getTexureManager().addTextureId(bit, texturePath, false);
            TextureVo textureVo = new TextureVo(texturePath);
            textureVo.repeatU = false;
            textureVo.repeatV = false;
            rectangle.getTextures().add(textureVo);
        }
    }

    /**
     * Drives edge auto-scroll with synthetic touches. At the top, which only works while scrolled
     * past 0, a finger above 0.7 of the half height sends DOWN and starts the loop, and a finger
     * between 0.55 and 0.7 sends UP and stops it. The bottom mirrors this and only works before
     * the range end. With a half height of 4.0, scrolling starts above 2.8 and stops between 2.2
     * and 2.8. Always returns false.
     */
    private boolean updateScrollContainerPosition3d(float y,int y2d) {
        // top
        if(y > mMoveViewUpEnd && mViewScrollValue > 0){
            if(y <= mMoveViewUpStart){
                if(mMoveScrollView){
                    mMoveScrollView = false;
                    if(mHandler != null){
                        if (mHandler.hasMessages(MSG_MOVE_SCROLL_VIEW)) {
                            mHandler.removeMessages(MSG_MOVE_SCROLL_VIEW);
                        }
                        if (mHandler.hasMessages(MSG_MOVE_SCROLL_VIEW_LOOP)) {
                            mHandler.removeMessages(MSG_MOVE_SCROLL_VIEW_LOOP);
                        }
                    }
                    // Ends the synthetic gesture at the last scroll position so the container
                    // settles.
                    final MotionEvent moveEvent =
                            MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                    MotionEvent.ACTION_UP, 0.0f, mScrollPosition, 0);
                    mScrollContainer.addMotionEvent(moveEvent);
                    moveEvent.recycle();
                }
            }else{
                if(!mMoveScrollView){
                    mScrollPosition = y2d;
                    mScrollViewMoveType = MoveType.UP;
                    mMoveScrollView = true;
                    final MotionEvent downEvent =
                            MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                    MotionEvent.ACTION_DOWN, 0.0f, mScrollPosition, 0);
                    mScrollContainer.addMotionEvent(downEvent);
                    downEvent.recycle();
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(MSG_MOVE_SCROLL_VIEW);
                    }
                }
            }
        }

        // bottom
        if(y <= mMoveViewDownEnd && mViewScrollValue < mScrollRangeValue){
            if(y >= mMoveViewDownStart){
                if(mMoveScrollView){
                    mMoveScrollView = false;
                    if(mHandler != null){
                        if (mHandler.hasMessages(MSG_MOVE_SCROLL_VIEW)) {
                            mHandler.removeMessages(MSG_MOVE_SCROLL_VIEW);
                        }
                        if (mHandler.hasMessages(MSG_MOVE_SCROLL_VIEW_LOOP)) {
                            mHandler.removeMessages(MSG_MOVE_SCROLL_VIEW_LOOP);
                        }
                    }
                    final MotionEvent moveEvent =
                            MotionEvent.obtain(0L, 0L,
                                    MotionEvent.ACTION_UP, 0.0f, mScrollPosition, 0);
                    mScrollContainer.addMotionEvent(moveEvent);
                    moveEvent.recycle();
                }
            }else{
                if(!mMoveScrollView){
                    mScrollPosition = y2d;
                    mScrollViewMoveType = MoveType.DOWN;
                    mMoveScrollView = true;
                    final MotionEvent downEvent =
                            MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                    MotionEvent.ACTION_DOWN, 0.0f, mScrollPosition, 0);
                    mScrollContainer.addMotionEvent(downEvent);
                    downEvent.recycle();
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(MSG_MOVE_SCROLL_VIEW);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Finds the section for a grid y, with every bound raised by 0.75, so section k covers [end +
     * 0.75, start + 0.75). Above the first section gives 0 and below the last gives the last; an
     * empty list or a gap gives 0. With sections 3.0 to 0.8 and 0.8 to -1.4, y 1.2 maps to the
     * second.
     */
    private int getSectionIndex(float positionY) {
        int position = 0;

        if (mSectionInfoArrayList.size() == 0) {
            return position;
        }

        //out of head
        if (mSectionInfoArrayList.get(0).getStartPosition() + 0.75f < positionY) {
            return position;
        }

        //out of tail
        if (mSectionInfoArrayList.get(mSectionInfoArrayList.size() - 1).getEndPosition()
                + 0.75f > positionY) {
            position = mSectionInfoArrayList.size() - 1;
            return position;
        }

        for (int sectionTempCount = 0; sectionTempCount < mSectionInfoArrayList.size(); sectionTempCount++) {
            if ((mSectionInfoArrayList.get(sectionTempCount).getStartPosition()
                    + 0.75f > positionY)
                    && ((mSectionInfoArrayList.get(sectionTempCount).getEndPosition()
                    + 0.75f) <= positionY)) {
                position = sectionTempCount;
                break;
            }
        }

        return position;
    }

    /**
     * Moves the dragged entry into another section when the tile crosses a boundary. Going down,
     * the old section's add tile ends one slot earlier and pages at pageIndex or later in the new
     * section end one later. Going up, pages at pageIndex or later in the old section end one
     * earlier. Sections from the first affected one are then restacked, tiles after the new
     * section are snapped, and the animation restarts.
     */
    private void updatePageInfoByScetionChange(int oldSectionIndex, int newSectionIndex, int pageIndex) {
        //reset page animation indexes of the affected sections
        if (oldSectionIndex < newSectionIndex) {
            for (PageObjectData pageDataTemp : mSectionInfoArrayList.get(oldSectionIndex)
                    .getPageObjectArrayList()) {
                if (pageDataTemp.getPageName().equals("create_new_page_object")) {
                    pageDataTemp.setPageEndIndex(mSectionInfoArrayList.get(oldSectionIndex)
                            .getPageObjectArrayList().size() - 2);
                }
                pageDataTemp.resetPageAniIndex();
            }

            for (PageObjectData pageDataTemp : mSectionInfoArrayList.get(newSectionIndex)
                    .getPageObjectArrayList()) {
                pageDataTemp.resetPageAniIndex();
                if (pageDataTemp.getPageStartIndex() >= pageIndex) {
                    pageDataTemp.setPageEndIndex(pageDataTemp.getPageStartIndex() + 1);
                }
            }
        } else if (oldSectionIndex > newSectionIndex) {
            for (PageObjectData pageDataTemp : mSectionInfoArrayList.get(newSectionIndex)
                    .getPageObjectArrayList()) {
                pageDataTemp.resetPageAniIndex();
            }

            for (PageObjectData pageDataTemp : mSectionInfoArrayList.get(oldSectionIndex)
                    .getPageObjectArrayList()) {
                pageDataTemp.resetPageAniIndex();
                if (pageDataTemp.getPageStartIndex() >= pageIndex) {
                    pageDataTemp.setPageEndIndex(pageDataTemp.getPageStartIndex() - 1);
                }
            }
        }

        // The dragged entry is the one with start -1; it is appended to the new section's list.
        for (int pageCountTemp = 0; pageCountTemp < mSectionInfoArrayList.get(oldSectionIndex)
                .getPageObjectArrayList().size(); pageCountTemp++) {
            if (mSectionInfoArrayList.get(oldSectionIndex).getPageObjectArrayList().get(pageCountTemp).getPageStartIndex() == -1) {
                PageObjectData touchPageInfo = mSectionInfoArrayList.get(oldSectionIndex)
                        .getPageObjectArrayList().get(pageCountTemp);
                touchPageInfo.setSectionGroup(newSectionIndex);
                mSectionInfoArrayList.get(oldSectionIndex).getPageObjectArrayList()
                        .remove(pageCountTemp);
                mSectionInfoArrayList.get(newSectionIndex).getPageObjectArrayList()
                        .add(touchPageInfo);
            }
        }

        for (SectionObjectData sectionObjectDataTemp : mSectionInfoArrayList) {
            int positionType = sectionObjectDataTemp.getSectionIndex();
            if (oldSectionIndex < newSectionIndex) {
                if (positionType < oldSectionIndex) {
                    continue;
                }
            } else if (oldSectionIndex > newSectionIndex) {
                if (positionType < newSectionIndex) {
                    continue;
                }
            }

            //calculate section start and end position
            float lastPosition;
            float nowPosition;
            if (sectionObjectDataTemp.getSectionIndex() != 0) {
                lastPosition = mSectionInfoArrayList.get(positionType - 1).getEndPosition();
                nowPosition = lastPosition - sectionObjectDataTemp.getSectionContainerHeight(
                        mOrientationParameter.getRowMax());
                sectionObjectDataTemp.setStartPosition(lastPosition);
                sectionObjectDataTemp.setEndPosition(nowPosition);
            } else {
                lastPosition =
                        Math.abs(mDisplayHeightParametr) - INIT_Y_POSITION;
                nowPosition =
                        Math.abs(mDisplayHeightParametr) - INIT_Y_POSITION
                                - sectionObjectDataTemp.getSectionContainerHeight(
                                mOrientationParameter.getRowMax());
                sectionObjectDataTemp.setStartPosition(lastPosition);
                sectionObjectDataTemp.setEndPosition(nowPosition);

            }

            //update object position
            sectionObjectDataTemp.getSectionObjectContainer().position().x =
                    (mOrientationParameter.getGridViewInitX() + 0.75f);
            sectionObjectDataTemp.getSectionObjectContainer().position().y =
                    lastPosition + 0.7f;

            //update section line position
            Object3d sectionLineObject = sectionObjectDataTemp.getSectionLineObject();
            sectionLineObject.position().y =
                    sectionLineObject.position().y = sectionObjectDataTemp.getEndPosition()
                            + 1.0f;

            // Tiles in sections up to the new one are not snapped here; the animation moves them.
            if (oldSectionIndex < newSectionIndex) {
                if (positionType <= newSectionIndex) {
                    continue;
                }
            } else if (oldSectionIndex > newSectionIndex) {
                if (positionType <= newSectionIndex) {
                    continue;
                }
            }

            //move page instant
            for (PageObjectData pageDataTemp : sectionObjectDataTemp.getPageObjectArrayList()) {
                pageDataTemp.resetPageAniIndex();
                int pageAniIndex = pageDataTemp.getPageStartIndex();
                if (pageAniIndex == -1) {
                    if (pageIndex >= sectionObjectDataTemp.getPageObjectArrayList().size() - 1) {
                        pageDataTemp.setPageStartIndex(sectionObjectDataTemp.getPageObjectArrayList().size() - 2);
                        pageDataTemp.setPageEndIndex(sectionObjectDataTemp.getPageObjectArrayList().size() - 2);
                        pageAniIndex = sectionObjectDataTemp.getPageObjectArrayList().size() - 2;
                    } else {
                        pageDataTemp.setPageStartIndex(pageIndex);
                        pageDataTemp.setPageEndIndex(pageIndex);
                        pageAniIndex = pageIndex;
                    }
                }
                updateObjectLayoutBySection(lastPosition, pageDataTemp.getPageObject(), pageAniIndex);
            }
        }

        mPageAnimationScroller.scrollTo(0, 0, 0);
        handleAnimation(true);
    }

    /**
     * Builds section data from the notebook JSON for mBookUuid. Each section gets an entry per
     * page uuid, then the add-page entry at the next slot. It is stacked under the previous
     * section, with its height based on the JSON page sum. Tiles are attached later in
     * loadNewBookInfo. At least one section must exist, since the scroll range is read from the
     * last one.
     */
    private void loadBookInfo(String bookUuid) {
        // Load book data by uuid
        mNoteBookJsonData = NoteBookUtils.loadNoteBookJsonDataByBookUuid(mBookUuid);

        List<NoteSectionData> sectionList = mNoteBookJsonData.getSectionDataList();
        mBookTemplate = mNoteBookJsonData.getBookBackground();
        loadThumbnailPath();

        for (int sectionCount = 0; sectionCount < sectionList.size(); sectionCount++) {
            List<String> pageList = sectionList.get(sectionCount).getPageUuidList();
            List<String> sectionPageUUID = sectionList.get(sectionCount).getPageUuidList();

            PageObjectData mPageNodeInfo;
            ArrayList<PageObjectData> pageObjectArrayList = new ArrayList<PageObjectData>();
            int sectionPageCountTemp = 0;
            for (sectionPageCountTemp = 0; sectionPageCountTemp < pageList.size(); sectionPageCountTemp++) {
                String pageUuidTemp = sectionPageUUID.get(sectionPageCountTemp);
                mPageNodeInfo =
                        new PageObjectData(pageUuidTemp, sectionCount, sectionPageCountTemp,
                                null);
                pageObjectArrayList.add(mPageNodeInfo);
            }
            mPageNodeInfo = addNewPageView(sectionCount, sectionPageCountTemp);
            pageObjectArrayList.add(mPageNodeInfo);

            SectionObjectData sectionObjectData = new SectionObjectData();
            sectionObjectData.setSectionIndex(sectionCount);
            sectionObjectData.setTotalPage(sectionList.get(sectionCount).getPageSum());
            sectionObjectData.setSectionName(sectionList.get(sectionCount).getName());
            sectionObjectData.setPageObjectArrayList(pageObjectArrayList);

            float lastPosition;
            float nowPosition;
            if (sectionCount != 0) {
                lastPosition = mSectionInfoArrayList.get(sectionCount - 1 ).getEndPosition();
                nowPosition = lastPosition - sectionObjectData.getSectionContainerHeight(
                        sectionObjectData.getTotalPage(), mOrientationParameter.getRowMax());
                sectionObjectData.setStartPosition(lastPosition);
                sectionObjectData.setEndPosition(nowPosition);
            } else {
                lastPosition =
                        Math.abs(mDisplayHeightParametr) - INIT_Y_POSITION;
                nowPosition =
                        Math.abs(mDisplayHeightParametr) - INIT_Y_POSITION
                                - sectionObjectData.getSectionContainerHeight(
                                sectionObjectData.getTotalPage(), mOrientationParameter.getRowMax());
                sectionObjectData.setStartPosition(lastPosition);
                sectionObjectData.setEndPosition(nowPosition);

            }

            mSectionInfoArrayList.add(sectionObjectData);
        }

        setScrollRangeValue(mSectionInfoArrayList.get(mSectionInfoArrayList.size() - 1).getEndPosition());
    }

    public String getBookUuid() {
        return mBookUuid;
    }

    /**
     * Only flags the reload, which updateScene carries out. A null uuid is stored without
     * triggering a reload.
     */
    public void setBookUuid(String uuid) {
        mBookUuid = uuid;
        if(mBookUuid != null){
            mbLoadNewBookInfo = true;
        }
        if(mScrollContainer != null){
            mScrollContainer.name("Grid's scroll container(" + name() + ")");
        }
    }

    public void onResume() {
        handleLoadPageThumbnail();
    }

    /**
     * Releases thumbnails but keeps scene objects, since mDestroyed stays false.
     */
    public void onPause() {
        handleUnloadPageThumbnail();
    }

    /**
     * Rebuilds the scene for mBookUuid. Display metrics and orientation come first, because
     * loadBookInfo positions sections with them. The old book is released before a new scroll
     * container replaces the old one.
     */
    private void loadNewBookInfo() {
        updateDisplayParameter();
        onDestroyForReload();
        initScrollContainer();

        NoteLog.info("######  mBookUuid: " + mBookUuid);
        checkOrientation();
        mCacheOrientation = mLastOrientation;
        loadBookInfo(mBookUuid);
        decodeNewPageResource();

        // Container that renders its children into one cached bitmap. Releasing an old cache
        // bitmap clears the tiles' dirty flags and records the orientation, which is what
        // updateScene compares.
        mViewContainer = new Object3dContainer(getGContext(),
                48, 24) {

            @Override
            protected Bitmap createTextureBitmap(int width , int height, final Bitmap.Config config) {
                NativeBitmap nativeBitmap = NativeBitmap.createNativeBitmap(width, height, config);
                if (nativeBitmap != null) {
                    return nativeBitmap.getBitmap();
                } else {
                    return super.createTextureBitmap(width, height, config);
                }
            };

            @Override
            protected void releaseTextureBitmap(Bitmap bitmap) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                for (int i = 0; i < mViewContainer.numChildren(); ++i) {
                    final Object3d obj = mViewContainer.getChildAt(i);
                    if (obj.isRenderCacheEnabled() && obj.getRenderingCache() != null) {
                        ((PageRectangle) obj).setCacheDirty(false);
                    }
                }
                mCacheOrientation = mLastOrientation;
            }
        };
        mViewContainer.name("mViewContainer(" + name() + ")");
        mViewContainer.doubleSidedEnabled(true);
        mViewContainer.normalsEnabled(false);
        mViewContainer.vertexColorsEnabled(true);
        mViewContainer.enableRenderCacheBuilder(true);

        for (int sectionCount = 0; sectionCount < mSectionInfoArrayList.size(); sectionCount++) {
            for (int pageCount = 0; pageCount < mSectionInfoArrayList.get(sectionCount).getTotalPage(); pageCount++) {
                String uuid = mSectionInfoArrayList.get(sectionCount).getPageObjectArrayList().get(pageCount).getPageName();
                String path = getPageImagePath(uuid);
                PageRectangle newPageRectangle;

                // Entries with the add-page name get a CREATE_PAGE tile under that name. Other
                // entries get a template tile named by their thumbnail path, the name later code
                // uses to match images.
                if(mSectionInfoArrayList.get(sectionCount).getPageObjectArrayList().get(pageCount).getPageName().equals("create_new_page_object")){
                    uuid = "create_new_page_object";
                    newPageRectangle = createPageRectangle(PageDefaultThumbnail.CREATE_PAGE,
                            sectionCount, pageCount, uuid);
                } else {
                    newPageRectangle = createPageRectangle(PageDefaultThumbnail.TEMPLATE,
                            sectionCount, pageCount, path);
                }

                mSectionInfoArrayList.get(sectionCount).getPageObjectArrayList().get(pageCount)
                        .setPageObject(newPageRectangle);
                mViewContainer.addChild(newPageRectangle);
            }
            SectionObjectData mSectionObjectData = mSectionInfoArrayList.get(sectionCount);
            mSectionObjectData.setSectionObjectContainer(addSectionNameContainer(sectionCount, false));
            // Lines are created here only in focus; setSectionLineVisible adds any missing ones
            // later.
            if (mGridFocus) {
                mSectionInfoArrayList.get(sectionCount).setSectionLineObject(addSectionLineObject(sectionCount));
                mViewContainer.addChild(mSectionInfoArrayList.get(sectionCount).getSectionLineObject());
            }
            mViewContainer.addChild(mSectionObjectData.getSectionObjectContainer());
        }

        // Scroll container
        mScrollContainer.name("Grid's scroll container(" + name() + ")");
        mScrollContainer.addChild(mViewContainer);
        addChild(mScrollContainer);
        // Restores the scroll offset from before the rebuild.
        mScrollContainer.scrollTo(0.0f, mViewScrollValue, 10);

        setSectionEditDisplayStatus(mTouchEnable);
        setSectionLineVisible(mGridFocus);
    }

    /**
     * Detaches every header, line and tile and empties the section list. Selection is cleared
     * first so each tile's overlay child is removed.
     */
    private void clearBookInfo() {
        for (SectionObjectData sectionObjectData : mSectionInfoArrayList) {
            deleteSectionLayoutResource(sectionObjectData);
            for (PageObjectData pageInfo : sectionObjectData.getPageObjectArrayList()) {
                PageRectangle pageRectangle = ((PageRectangle) pageInfo.getPageObject());

                if (pageRectangle == null) {
                    continue;
                }
                if (pageRectangle.isSelected()) {
                    pageRectangle.setSelected(false);
                }

                deletePageLayoutResource(pageRectangle);
            }
        }
        mSectionInfoArrayList.clear();
    }

    /**
     * Attaches the shared listeners to tiles and section containers, skipping backgrounds, header
     * text and lines. The long-click handler then ignores section containers through isPageObject.
     */
    private void setObjectListener(Object3d object3d) {
        if (!object3d.name().equals("section_bg") &&
                !object3d.name().equals("section_text") &&
                !object3d.name().equals("line")) {
            object3d.setOnLongClickListener(mLongClickListener);
            object3d.setOnTouchListener(mTouchListener);
            object3d.setOnClickListener(mClickListener);
        }
    }

    /**
     * Detaches listeners from objects leaving the render bound; computeScroll attaches them again
     * when the objects return.
     */
    private void removePageListener(Object3d object3d) {
        object3d.setOnLongClickListener(null);
        object3d.setOnTouchListener(null);
        object3d.setOnClickListener(null);
    }

    /**
     * Creates the vertical scroll container with render bound 0.6 and overscroll 0.5. It is wired
     * to the listener and to the bitmap manager's interval factor: 3 while scrolling, 1 when
     * stopped.
     */
    private void initScrollContainer() {
        mScrollContainer = new ScrollContainer(getGContext(), ScrollContainer.Mode.Y) {

            // Shows the objects inside the render bound and loads their thumbnails;
            // hides the others and cancels their thumbnail loading.
            @Override
            public void computeScroll() {
                ArrayList<ImageData> loadingQueue = new ArrayList<ImageData>();
                ArrayList<ImageData> cancelQueue = new ArrayList<ImageData>();
                float[] bound = new float[2];

                // The band is plus or minus mSize.y times mBound around the scroll. Landscape
                // widens it by 0.5 in focus and narrows it by 0.5 otherwise. If mSize.y is 4 and
                // mBound is 0.6, the portrait band is (-2.4, 2.4).
                if (mLastOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    bound[0] = -mSize.y * mBound;
                    bound[1] = mSize.y * mBound;
                } else {
                    if (mGridFocus) {
                        bound[0] = (-mSize.y - 0.5f) * mBound;
                        bound[1] = (mSize.y + 0.5f) * mBound;
                    } else {
                        bound[0] = (-mSize.y + 0.5f) * mBound;
                        bound[1] = (mSize.y - 0.5f) * mBound;
                    }
                }
                float scroll = getScroll();
                for (int i = 0; i < mViewContainer.numChildren(); i++) {
                    Object3d obj = mViewContainer.getChildAt(i);
                    float pos = obj.position().y + scroll;
                    if (pos > bound[0] && pos < bound[1]) {
                        if (obj.getVisibility() != View.VISIBLE) {
                            // Lines stay hidden out of focus, even inside the band.
                            if (obj.name() == "line" && mGridFocus == false) {
                                obj.setVisibility(View.GONE);
                            } else {
                                obj.setVisibility(View.VISIBLE);
                            }
                        }
                        setObjectListener(obj);
                        if (isPageObject(obj)) {
                            if (obj.name() == "create_new_page_object") {
                            } else {
                                PageRectangle rectangle = (PageRectangle) obj;
                                // A load is queued only on the change from PAUSE to RESUME, so a
                                // tile is not requeued on every scroll step; leaving the band does
                                // the reverse.
                                if (rectangle.mPageStatus != PageState.RESUME) {
                                    handleLoadPageThumbnail(rectangle, loadingQueue);
                                    rectangle.setPageStatus(PageState.RESUME);
                                }
                            }
                        }
                    } else {
                        if (obj.getVisibility() != View.GONE) {
                            obj.setVisibility(View.GONE);
                        }
                        removePageListener(obj);
                        if (isPageObject(obj)) {
                            if (obj.name() == "create_new_page_object") {
                            } else {
                                PageRectangle pageRectangle = (PageRectangle) obj;
                                if (pageRectangle.mPageStatus != PageState.PAUSE) {
                                    handleUnloadPageThumbnail(obj, cancelQueue);
                                    pageRectangle.setPageStatus(PageState.PAUSE);
                                }
                            }
                        }
                    }
                }

                // Loads and cancels each go to the manager as one batch per pass.
                if (mBitmapManager != null) {
                    if (loadingQueue.size() > 0) {
                        mBitmapManager.loadMain(BitmapManager.LOAD_THUMBFILE, loadingQueue);
                    }
                    if (cancelQueue.size() > 0) {
                        mBitmapManager.cancelMain(BitmapManager.LOAD_THUMBFILE, cancelQueue);
                    }
                }
            }

            @Override
            public boolean onInterceptTouchEvent(Ray ray, MotionEvent event,
                    ArrayList<Object3d> objList) {
                return super.onInterceptTouchEvent(ray, event, objList);
            }

            @Override
            public boolean onTouchEvent(Ray ray, MotionEvent event, ArrayList<Object3d> objList) {

                return super.onTouchEvent(ray, event, objList);
            }
        };
        mScrollContainer.setRenderBound(0.6f);
        mScrollContainer.setOverScrollRange(0.5f);
        mScrollContainer.setScrollContainerListener(new ScrollContainer.ScrollContainerListener() {
            @Override
            public void onItemVisibilityChanged(List<Object3d> visibleItems) {
            }

            @Override
            public void onScrollFinished() {
                if (mGridViewListener != null) {
                    mGridViewListener.onScrollFinished();
                }
                if (mBitmapManager != null) {
                    mBitmapManager.setIntervalFactor(1);
                }
            }

            @Override
            public void onScrollChanged(float scrollX, float scrollY) {
                // Scroll changes are mirrored into mViewScrollValue, which drag math and edge
                // checks read.
                mViewScrollValue = scrollY;
                if (mGridViewListener != null) {
                    mGridViewListener.onScrollChanged(scrollY);
                }
                if (mBitmapManager != null) {
                    mBitmapManager.setIntervalFactor(3);
                }
            }
        });
        mScrollContainer.setEnabled(isEnabled());
    }

    /**
     * Tears down in order: detach from the bitmap manager, close dialogs, drop queued messages,
     * then release the book with mDestroyed set so textures and text go too. mGContext is nulled
     * after that, so nothing that reads it may run later.
     */
    public void onDestroy() {
        mDestroyed = true;
        if (mBitmapManager != null) {
            mBitmapManager.removeManagerListener(this);
        }

        if (mReviseSectionNameDialog != null) {
            mReviseSectionNameDialog.dismiss();
            mReviseSectionNameDialog = null;
        }

        if (mDeleteSectionDialog != null) {
            mDeleteSectionDialog.dismiss();
            mDeleteSectionDialog = null;
        }

        if (mMaximumPageDialog != null) {
            mMaximumPageDialog.dismiss();
            mMaximumPageDialog = null;
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        onDestroyForReload();

        mBitmapManager = null;
        mGContext = null;

        if (mPageAnimationScroller != null) {
            mPageAnimationScroller.setPositionListener(null);
        }

        if (mMicroTemplate != null) {
            mMicroTemplate.recycle();
            mMicroTemplate = null;
        }
    }

    /**
     * Releases the current book's thumbnails, scene objects and section data. Both onDestroy and
     * loadNewBookInfo use it.
     */
    public void onDestroyForReload() {
        handleUnloadPageThumbnail();
        clearBookInfo();
        clearParameter();
    }

    /**
     * Empties the scroll container and the thumbnail lists and drops the JSON. initScrollContainer
     * later makes a new container.
     */
    private void clearParameter() {
        if (mScrollContainer != null) {
            mScrollContainer.removeAllChildren();
        }

        mThumbnailBitmap.clear();
        mThumbnailPath.clear();
        mNoteBookJsonData = null;
    }

    /**
     * Maps a tile name back to its page uuid and opens the editor. The last match wins, and no
     * match passes an empty uuid.
     */
    public void launchFullPageStatus(String pageName) {
        String uuidName = "";
        for (SectionObjectData sectionData : mSectionInfoArrayList) {
            for (PageObjectData pageData : sectionData.getPageObjectArrayList()) {
                if (pageData.getPageObject().name().equals(pageName)) {
                    uuidName = pageData.getPageName();
                }
            }
        }
        startFullPageActivity(uuidName);
    }

    /**
     * Starts the editor explicitly through the application context, which is not an Activity;
     * hence FLAG_ACTIVITY_NEW_TASK.
     */
    private void startFullPageActivity(String pageUuid) {
        Intent intent = new Intent("com.galdador.android.intent.action.NOTE_EDIT");
        intent.setClassName("com.galdador.android.acernote",
                "com.galdador.android.acernote.ui.FullPageActivity");
        intent.putExtra("book_uuid", mBookUuid);
        intent.putExtra("page_uuid", pageUuid);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mGContext.getContext().getApplicationContext().startActivity(intent);
    }

    /**
     * Inserts an empty section at createSectionIndex. It holds only its add-page entry and tile,
     * has the default new-section name, and starts at the previous section's end. Later sections
     * are renumbered, restacked and their tiles snapped, and the scroll range follows the last
     * end. A picked tile is re-added so it stays the container's last child and keeps its tint.
     */
    private void createSectionItem(int createSectionIndex) {
        SectionObjectData sectionInfo = new SectionObjectData();
        ArrayList<PageObjectData> pageObjectArrayList = new ArrayList<PageObjectData>();
        pageObjectArrayList.add(addNewPageView(createSectionIndex, 0));
        Object3d createPageView = createPageRectangle(PageDefaultThumbnail.CREATE_PAGE,
                createSectionIndex, 0, "create_new_page_object");
        pageObjectArrayList.get(0).setPageObject(createPageView);
        mViewContainer.addChild(createPageView);
        sectionInfo.setPageObjectArrayList(pageObjectArrayList);
        sectionInfo.setSectionIndex(createSectionIndex);
        sectionInfo.setTotalPage(0);
        sectionInfo.setSectionName(mGContext.getContext().getResources()
                .getString(R.string.menu_new_section));

        final float secttionStartPosition;
        if (createSectionIndex == 0) {
            secttionStartPosition = Math.abs(mDisplayHeightParametr) - INIT_Y_POSITION;
        } else {
            secttionStartPosition = mSectionInfoArrayList.get(createSectionIndex - 1)
                    .getEndPosition();
        }
        sectionInfo.setStartPosition(secttionStartPosition);
        sectionInfo.setEndPosition(secttionStartPosition
                - sectionInfo.getSectionContainerHeight(sectionInfo.getTotalPage(),
                        mOrientationParameter.getRowMax()));
        mSectionInfoArrayList.add(createSectionIndex, sectionInfo);
        mSectionInfoArrayList.get(createSectionIndex).setSectionObjectContainer(
                addSectionNameContainer(createSectionIndex, true));
        if (mGridFocus) {
            mSectionInfoArrayList.get(createSectionIndex).setSectionLineObject(
                    addSectionLineObject(createSectionIndex));
            mViewContainer.addChild(mSectionInfoArrayList.get(createSectionIndex)
                    .getSectionLineObject());
        }
        mViewContainer.addChild(mSectionInfoArrayList.get(createSectionIndex)
                .getSectionObjectContainer());

        setScrollRangeValue(mSectionInfoArrayList.get(createSectionIndex).getEndPosition());

        // Shift the sections after the new one down and relayout their pages.
        if (createSectionIndex + 1 < mSectionInfoArrayList.size()) {
            float endPositionY = 0;
            for (int updateIndex = createSectionIndex + 1; updateIndex < mSectionInfoArrayList
                    .size(); updateIndex++) {
                final float startPositionY = mSectionInfoArrayList.get(updateIndex - 1)
                        .getEndPosition();
                endPositionY = startPositionY
                        - mSectionInfoArrayList.get(updateIndex).getSectionContainerHeight(
                                mOrientationParameter.getRowMax());
                mSectionInfoArrayList.get(updateIndex).setStartPosition(startPositionY);
                mSectionInfoArrayList.get(updateIndex).setEndPosition(endPositionY);
                SectionObjectData updateSection = mSectionInfoArrayList.get(updateIndex);
                updateSection.setSectionIndex(updateIndex);

                for (PageObjectData data : mSectionInfoArrayList.get(updateIndex)
                        .getPageObjectArrayList()) {
                    data.setSectionGroup(updateIndex);
                    int pageIndex = data.getPageStartIndex();
                    Object3d pageObject3d = data.getPageObject();
                    if (pageIndex >= 0) {
                        updateObjectLayoutBySection(startPositionY, pageObject3d, pageIndex);
                    }
                }

                mSectionInfoArrayList.get(updateIndex).getSectionObjectContainer().position().x = mOrientationParameter
                        .getGridViewInitX() + 0.75f;
                mSectionInfoArrayList.get(updateIndex).getSectionObjectContainer().position().y = 0.7f
                        + startPositionY;
                Object3d sectionLine = mSectionInfoArrayList.get(updateIndex).getSectionLineObject();
                sectionLine.position().y = updateSection.getEndPosition() + 1.0f;
            }
            setScrollRangeValue(endPositionY);
        }

        if (mSelectPageObject != null) {
            updatePageSeleteStatus(mSelectPageObject, true);
        }
    }

    /**
     * Rewrites the JSON sections from the grid and saves them. Each section lists its pages by end
     * slot from 0 up, skipping the add-page entry. End slots must be distinct and within 0 to
     * entries-1 for every page to be written exactly once.
     */
    private void updateBookInfo() {
        mNoteBookJsonData.getSectionDataList().clear();

        for (SectionObjectData data : mSectionInfoArrayList) {
            String sectionName = data.getSectionName();
            NoteSectionData noteSectionData = new NoteSectionData(sectionName);

            // Add the pages in the order of their end index.
            int sectionPageValue = data.getPageObjectArrayList().size();
            for (int pageValue = 0; pageValue < sectionPageValue; pageValue++) {
                for (int checkPage = 0; checkPage < sectionPageValue; checkPage++) {
                    if (data.getPageObjectArrayList().get(checkPage).getPageEndIndex() == pageValue) {
                        String pageUUID = data.getPageObjectArrayList().get(checkPage).getPageName();
                        if (pageUUID != "create_new_page_object") {
                            noteSectionData.addPage(pageUUID);
                        }
                    }
                }
            }
            mNoteBookJsonData.addSection(noteSectionData);
        }
        NoteBookUtils.saveNoteBookJsonData(mGContext.getContext(), mBookUuid, mNoteBookJsonData);
    }

    /**
     * Re-reads the JSON for the same book and redraws the container cache; tiles are left as they
     * are.
     */
    public void reloadBookJsonData() {
        mNoteBookJsonData = NoteBookUtils.loadNoteBookJsonDataByBookUuid(mBookUuid);
        if (mViewContainer != null) {
            mViewContainer.invalidate();
        }
    }

    /**
     * Rename dialog, created once. It targets the section whose edit button was tapped last, whose
     * name is prefilled. OK is enabled only for non-empty text; it renames the header and data,
     * saves, and tells the listener.
     */
    private void showEditSectionNameDialog() {
        if (mReviseSectionNameDialog == null) {
            mReviseSectionNameDialog = new AcerStyleDialog(mGContext.getContext(),
                    R.string.rename, R.layout.revise_section_name_dialog);
        }

        if (!mReviseSectionNameDialog.isShowing()) {
            mReviseSectionNameDialog.show();
        }

        final EditText input = (EditText) mReviseSectionNameDialog
                .findViewById(R.id.revise_section_name_field);

        if (input != null) {
            input.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0) {
                        mReviseSectionNameDialog.findViewById(R.id.revise_section_name_button_ok)
                                .setEnabled(true);
                    } else {
                        mReviseSectionNameDialog.findViewById(R.id.revise_section_name_button_ok)
                                .setEnabled(false);
                    }
                }
            });
        }

        for (SectionObjectData data : mSectionInfoArrayList) {
            if (data.getSectionObjectContainer().getChildByName("section_edit") == mSectionEditButton) {
                input.setText(data.getSectionName());
                input.selectAll();
                break;
            }
        }

        Button cancelBtn = (Button) mReviseSectionNameDialog
                .findViewById(R.id.revise_section_name_button_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mReviseSectionNameDialog != null) {
                    mReviseSectionNameDialog.dismiss();
                }
            }
        });

        Button okBtn = (Button) mReviseSectionNameDialog
                .findViewById(R.id.revise_section_name_button_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String sectionName = input.getText().toString();
                if (sectionName.length() > 0) {
                    for (SectionObjectData data : mSectionInfoArrayList) {
                        if (data.getSectionObjectContainer().getChildByName("section_edit") != mSectionEditButton) {
                            continue;
                        }
                        TextObject sectionTextObject = (TextObject) data
                                .getSectionObjectContainer().getChildByName("section_text");
                        if (sectionTextObject != null) {
                            sectionTextObject.setText(sectionName);
                        }
                        data.setSectionName(sectionName);
                        break;
                    }
                    updateBookInfo();
                }
                if (mReviseSectionNameDialog != null) {
                    mReviseSectionNameDialog.dismiss();
                }
                if (mGridViewListener != null) {
                    mGridViewListener.onUpdateUiTypeParameter(500, 0, 0);
                }
            }
        });
    }

    /**
     * Delete dialog, created once, showing the tapped section's name. Yes records that section and
     * queues a delete with or without pages, according to the checkbox; updateScene applies it.
     */
    private void showDeleteSectionDialog() {
        if (mDeleteSectionDialog == null) {
            mDeleteSectionDialog = new AcerStyleDialog(mGContext.getContext(),
                    R.string.delete, R.layout.delete_section_name_dialog);
        }

        if (!mDeleteSectionDialog.isShowing()) {
            mDeleteSectionDialog.show();
        }

        TextView deleteSectiomMsgTextView = (TextView) mDeleteSectionDialog
                .findViewById(R.id.dialog_body_content);
        if (deleteSectiomMsgTextView != null) {
            int sectionIndex = -1;
            for (int sectionCount = 0; sectionCount < mSectionInfoArrayList.size(); sectionCount++) {
                if (mSectionInfoArrayList.get(sectionCount).getSectionObjectContainer()
                        .getChildByName("section_edit") == mSectionEditButton) {
                    sectionIndex = sectionCount;
                    break;
                }
            }

            if (sectionIndex != -1) {
                String deleteSectionName = mSectionInfoArrayList.get(sectionIndex)
                        .getSectionName();
                String deleteSectiomMsg = String.format(getGContext().getContext().getResources()
                        .getString(R.string.delete_section_name_msg), deleteSectionName);
                deleteSectiomMsgTextView.setText(deleteSectiomMsg);
            }
        }

        // The last section can only be deleted together with its pages.
        CheckBox includePageCheckBox = (CheckBox) mDeleteSectionDialog
                .findViewById(R.id.using_this_app_checkbox);
        if (includePageCheckBox != null) {
            if (mSectionInfoArrayList.size() == 1) {
                includePageCheckBox.setChecked(true);
                includePageCheckBox.setClickable(false);
            } else {
                includePageCheckBox.setChecked(false);
                includePageCheckBox.setClickable(true);
            }
        }

        Button noBtn = (Button) mDeleteSectionDialog.findViewById(R.id.dialog_body_button_no);
        noBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mDeleteSectionDialog != null) {
                    mDeleteSectionDialog.dismiss();
                }
            }
        });

        Button yesBtn = (Button) mDeleteSectionDialog.findViewById(R.id.dialog_body_button_yes);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Index 0 is used if the tapped button's section is not found.
                int sectionIndex = 0;
                for (int sectionCount = 0; sectionCount < mSectionInfoArrayList.size(); sectionCount++) {
                    if (mSectionInfoArrayList.get(sectionCount).getSectionObjectContainer()
                            .getChildByName("section_edit") == mSectionEditButton) {
                        sectionIndex = sectionCount;
                        break;
                    }
                }

                CheckBox includingPages = (CheckBox) mDeleteSectionDialog
                        .findViewById(R.id.using_this_app_checkbox);

                if (mGridViewListener != null) {
                    mGridViewListener.onUpdateUiTypeParameter(500, 0, 0);
                }

                if (includingPages.isChecked()) {
                    mDeleteSectionIndex = sectionIndex;
                    mUpdateUiDataType = UPDATE_DELETE_SECTION_TAG_WITH_PAGE;
                    mUpdateUiData = true;
                } else {
                    mDeleteSectionIndex = sectionIndex;
                    mUpdateUiDataType = UPDATE_DELETE_SECTION_TAG;
                    mUpdateUiData = true;
                }

                if (mDeleteSectionDialog != null) {
                    mDeleteSectionDialog.dismiss();
                }
            }
        });
    }

    /**
     * Limit warning, created once; its message is filled with 150.
     */
    private void showMaximumPagesDialog() {
        if (mMaximumPageDialog == null) {
            mMaximumPageDialog = new AcerStyleDialog(mGContext.getContext(),
                    R.string.warning_dialog_title, 1);
        }

        if (!mMaximumPageDialog.isShowing()) {
            mMaximumPageDialog.show();
        }

        if (mMaximumPageDialog != null) {
            String msgContent = String.format(getGContext().getContext().getResources()
                    .getString(R.string.gridview_page_maximum_pages_dialog_msg),
                    Integer.valueOf(150));
            mMaximumPageDialog.setText(msgContent);
        }

        Button okBtn = (Button) mMaximumPageDialog.findViewById(R.id.dialog_body_button_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mMaximumPageDialog != null) {
                    mMaximumPageDialog.dismiss();
                }
            }
        });
    }

	/**
	 * 
	 * get page thumbnail path
	 * @param pageUUID
	 * @return
	 */
	private String getPageImagePath(String pageUUID){
		// Prefers a known thumbnail path that contains the uuid. Otherwise it builds the mini path
		// the page would have, whether or not the file exists.
		for(String path : mThumbnailPath){
			if(path.contains(pageUUID)) {
				return path;
			}
		}
		return NoteUtil.getNoteBooksFolder() + mBookUuid + "/" + DataConstants.FOLDER_THUMBNAIL_PAGE_MINI + "/" + pageUUID + ".png";
	}

	/**
	 * Set Scroll Range Value
	 */
	private void setScrollRangeValue(float positionY){
		// The range is how far content reaches below the screen: |positionY| minus the world
		// height at the bottom edge, floored at 0. A last end of -6.0 with a bottom edge at -4.0
		// gives 2.0; content that fits gives 0. The listener is told the new range.
		final float top  = 0;
		final int displayWidth = 0;

		Number3d tmpNumber = mGContext.getRenderer().getWorldCoord(displayWidth, mGContext.getRenderer().getHeight(), top);
		final float displayHeight = Math.abs(tmpNumber.y);

		float tmpFloat = Math.abs(positionY)- displayHeight;
		if (tmpFloat < 0){
			tmpFloat = 0;
		}

		mScrollRangeValue = tmpFloat;
		mScrollContainer.setScrollRange(tmpFloat);

		if (mGridViewListener != null){
			mGridViewListener.onScrollRangeChanged(tmpFloat);
		}
	}

	/**
	 *
	 * Create Add Page Object
	 */
	private PageObjectData addNewPageView(int sectionGroup, int pageIndex){
		// The add-page entry gets its tile from the caller.
		PageObjectData pageObjectInfo = new PageObjectData("create_new_page_object", sectionGroup, pageIndex, null);
		return pageObjectInfo;
	}
	
	/**
	 * Crate New Page
	 */
	private void createNewPage(int sectionIndex, int dataPageIndex, int createPageIndex){
		// Check Page Can Add New Status
		if(checkCanAddNewData() == false){
			return;
		}
		// dataPageIndex is the add-page tile's slot in the section, and createPageIndex the
		// position in the whole book. The add tile moves one slot on and the new page takes its
		// old slot. The book is then saved, all sections are relaid out, and the listener is told.
		// If earlier sections hold 3 pages and this one holds 2, the new page goes to book
		// position 5.
		final int sectionGroup = sectionIndex;
		
		float sectionStartPositionY = mSectionInfoArrayList.get(sectionGroup).getStartPosition();

		String currentPageUUID = mNoteBookJsonData.insertNewPage(createPageIndex);
		for (PageObjectData dataObj : mSectionInfoArrayList.get(sectionGroup).getPageObjectArrayList()) {
			String pageName = dataObj.getPageName();
			if (pageName.equals("create_new_page_object")) {
				dataObj.setPageStartIndex(dataPageIndex+1);
				dataObj.setPageEndIndex(dataPageIndex+1);
				Object3d addNewPageObject3d = dataObj.getPageObject();
				updateObjectLayoutBySection(sectionStartPositionY, addNewPageObject3d, dataPageIndex + 1);
			}
		}
		Object3d bookPage = createPageRectangle(PageDefaultThumbnail.TEMPLATE, sectionGroup, dataPageIndex, getPageImagePath(currentPageUUID));
		PageObjectData createPageObjectInfo = new PageObjectData(currentPageUUID, sectionGroup, dataPageIndex, null);
		createPageObjectInfo.setPageObject(bookPage);
		mSectionInfoArrayList.get(sectionGroup).addPageObjectData(createPageObjectInfo);

		mViewContainer.addChild(bookPage);

		updateBookInfo();
		checkSectionRange();

		if (mGridViewListener != null){
			mGridViewListener.onCreatePage(currentPageUUID);
		}
		if(mScrollContainer != null){
			mScrollContainer.invalidate();
		}
	}
	/**
	 * Crate Duplicate Page
	 */
	private void createDuplicatePage(){
		// Check Page Can Add New Status
		if(checkCanAddNewData() == false || mSelectPageObject == null){
			return;
		}
		// Get Clone Page Index Information
		int clonePageIndex = 0;
		// Locates the long-pressed page's section, slot and uuid. If nothing matches, the
		// selection is cleared and the method stops.
		int dataPageIndex = 0;
		int sectionGroup = 0;
		String dataPageUUID = null;
		for(SectionObjectData sectionData : mSectionInfoArrayList){
			for(PageObjectData pageData: sectionData.getPageObjectArrayList()){
				if(mSelectPageObject == pageData.getPageObject()){
					sectionGroup = pageData.getSectionGroup();
					clonePageIndex = pageData.getPageStartIndex();
					dataPageUUID = pageData.getPageName();
					break;
				}
			}
		}

		if(dataPageUUID == null) {
			mSelectPageObject = null;
			return;
		}

		// Clone Next Page Line Index
		for (int pageHandIndex = 0; pageHandIndex < mSectionInfoArrayList.get(sectionGroup).getPageObjectArrayList().size(); pageHandIndex++) {
			// Every entry after the original, the add-page tile included, moves one slot on to
			// open slot clone+1.
			PageObjectData pageObjectInfo = mSectionInfoArrayList.get(sectionGroup).getPageObjectArrayList()
					.get(pageHandIndex);
			int pageIndex = pageObjectInfo.getPageStartIndex();
			if (clonePageIndex < pageIndex) {
				pageObjectInfo.setPageStartIndex(pageIndex + 1);
				pageObjectInfo.setPageEndIndex(pageIndex + 1);
			}
		}
		
		int perPagceCount = 0;
		for(int sectionHand = 0; sectionHand < sectionGroup; sectionHand++){
			perPagceCount += mSectionInfoArrayList.get(sectionHand).getPageObjectArrayList().size() - 1;
		}
		
		// The JSON position is the page count of earlier sections plus the original's slot plus
		// one, so 5 earlier pages and slot 2 insert at 8. A null uuid from the insert aborts the
		// duplicate.
		final int createPageIndex = clonePageIndex + 1;
		dataPageIndex = perPagceCount + clonePageIndex;
		final String oldPageUuid = dataPageUUID;
		final String newPageUuid = mNoteBookJsonData.insertNewPage(dataPageIndex + 1);
		if(newPageUuid == null) {
			mSelectPageObject = null;
			return;
		}
		
		PageObjectData duplicatePageObjectInfo = new PageObjectData(newPageUuid, sectionGroup, clonePageIndex + 1, null);
		Object3d bookPage = createPageRectangle(PageDefaultThumbnail.TEMPLATE, sectionGroup, createPageIndex, getPageImagePath(newPageUuid));
		duplicatePageObjectInfo.setPageObject(bookPage);
		mSectionInfoArrayList.get(sectionGroup).addPageObjectData(duplicatePageObjectInfo);
		mViewContainer.addChild(bookPage);
		updateBookInfo();
		checkSectionRange();
		if (mPortalHandler != null) {
			mPortalHandler.removeMessages(Portal.MSG_SHOW_PROGRESS_BAR);
			mPortalHandler.sendEmptyMessage(Portal.MSG_SHOW_PROGRESS_BAR);
		}
		// Page content is copied on a worker thread between progress-bar messages. The tile shows
		// the template until a thumbnail arrives.
		new Thread(){
			public void run(){
				mNoteBookJsonData.clonePageInNoteBook(oldPageUuid, newPageUuid);
				if (mPortalHandler != null) {
					mPortalHandler.removeMessages(Portal.MSG_DISMISS_PROGRESS_BAR);
					mPortalHandler.sendEmptyMessage(Portal.MSG_DISMISS_PROGRESS_BAR);
				}
			};
		}.start();
		if(mScrollContainer != null){
			mScrollContainer.invalidate();
		}
		mSelectPageObject = null;
	}
	/**
	 *
	 * Create New Page by Resource(Resource Image Only)
	 */
	private void createNewPageWithRes(String pageUuid, Uri dataUri){
		// Inserts a page with an existing uuid and an image from dataUri at the long-pressed
		// page's slot, moving that page and later entries, the add tile included, one slot on. The
		// JSON insert uses the page count through the end of this section, and updateBookInfo then
		// rewrites the order from the grid. The tile is built at slot 0 and placed by
		// checkSectionRange.
		int galleryPageIndex = 0;
		int gridTotalPage = 0;
		for(SectionObjectData sectionData : mSectionInfoArrayList){
			gridTotalPage += sectionData.getPageObjectArrayList().size() - 1;
			for(PageObjectData pageData: sectionData.getPageObjectArrayList()){
				if(mSelectPageObject == pageData.getPageObject()){
					int pageIndex = pageData.getPageStartIndex();
					int sectionGroup = pageData.getSectionGroup();

					// The selected page and the pages after it move down one slot, and the new page
					// takes the selected page's old index.
					for (PageObjectData shiftData : sectionData.getPageObjectArrayList()) {
						if (shiftData.getPageStartIndex() >= pageIndex) {
							shiftData.setPageStartIndex(shiftData.getPageStartIndex()+1);
							shiftData.setPageEndIndex(shiftData.getPageEndIndex()+1);
						}
					}
					
					mNoteBookJsonData.insertPage(gridTotalPage, pageUuid);
					PageObjectData duplicatePageObjectInfo = new PageObjectData(pageUuid, sectionGroup, pageIndex, null);
					Object3d bookPage = createPageRectangle(PageDefaultThumbnail.TEMPLATE, sectionGroup, galleryPageIndex, getPageImagePath(pageUuid));

					duplicatePageObjectInfo.setPageObject(bookPage);
					mSectionInfoArrayList.get(sectionGroup).addPageObjectData(duplicatePageObjectInfo);
					mViewContainer.addChild(bookPage);

					updateBookInfo();
					checkSectionRange();

					mNoteBookJsonData.insertPageWithImage(getGContext().getContext(), pageUuid, dataUri);
					if(mScrollContainer != null){
						mScrollContainer.invalidate();
					}
					break;
				}
			}
		}
	}

	/**
	 * Auto Adjust Section Layout
	 */
	private void checkSectionRange() {
		// Restacks all sections from the top, snaps each tile that has a slot, moves headers and
		// any existing lines, and sets the scroll range from the last end. It is needed after any
		// change in entry counts so that the following sections move.
		float prevEndPositionY = 0;
		for (int sectionHand = 0; sectionHand < mSectionInfoArrayList.size(); sectionHand++) {

			float initSectionPostionY = 0;

			if (sectionHand != 0) {
				initSectionPostionY = mSectionInfoArrayList.get(sectionHand - 1).getEndPosition();
				prevEndPositionY = initSectionPostionY - mSectionInfoArrayList.get(sectionHand).getSectionContainerHeight(this.mOrientationParameter.getRowMax());
				mSectionInfoArrayList.get(sectionHand).setStartPosition(initSectionPostionY);
				mSectionInfoArrayList.get(sectionHand).setEndPosition(prevEndPositionY);
			} else {
				initSectionPostionY = Math.abs(this.mDisplayHeightParametr) - INIT_Y_POSITION;
				prevEndPositionY = Math.abs(this.mDisplayHeightParametr) - INIT_Y_POSITION
						- mSectionInfoArrayList.get(sectionHand).getSectionContainerHeight(this.mOrientationParameter.getRowMax());

				mSectionInfoArrayList.get(sectionHand).setStartPosition(initSectionPostionY);
				mSectionInfoArrayList.get(sectionHand).setEndPosition(prevEndPositionY);
			}

			for (PageObjectData dataObj : mSectionInfoArrayList.get(sectionHand).getPageObjectArrayList()) {
				int pageIndex = dataObj.getPageStartIndex();
				Object3d pageObject3d = dataObj.getPageObject();
				if (pageIndex >= 0){
					updateObjectLayoutBySection(initSectionPostionY, pageObject3d, pageIndex);
				}
			}
			mSectionInfoArrayList.get(sectionHand).getSectionObjectContainer().position().x = this.mOrientationParameter.getGridViewInitX() + 0.75f;
			mSectionInfoArrayList.get(sectionHand).getSectionObjectContainer().position().y = initSectionPostionY + 0.7f;

			Object3d sectionLine = mSectionInfoArrayList.get(sectionHand).getSectionLineObject();
			if (sectionLine != null) {
				sectionLine.position().y = mSectionInfoArrayList.get(sectionHand).getEndPosition() + 1;
			}
		}
		this.setScrollRangeValue(prevEndPositionY);
	}

	/**
	 * Update Delete Page Data
	 */
	private void updateDeletePageData() {
		// Deletes all selected pages, one per outer pass. Each pass finds the first selected tile
		// and computes its book position as the pages in earlier sections plus its slot. It then
		// removes the page from the JSON, scene and section, and moves later slots down one. With
		// 4 pages in earlier sections and slot 2, book page 6 is removed. Files are deleted on a
		// worker thread after saving; select mode ends, and an empty book gets a page.
		HashSet<String> uuidsToRemove = new HashSet<String>();
		ArrayList<ImageData> releaseImages = new ArrayList<ImageData>();
		boolean deleteGroupStatus = false;
		int totalDeletePageData = getSelectPageValue();
		for (int deleteHand = 0; deleteHand < totalDeletePageData ; deleteHand++){

			int selectDeletePageIndex = -1;
			int deleteSectionIndex = -1;
			int bookPageIndex = 0;
			deleteGroupStatus = false;
			for (int sectionHand = 0; sectionHand < mSectionInfoArrayList.size(); sectionHand++){
				int pageHand = 0;
				while (pageHand < mSectionInfoArrayList.get(sectionHand).getPageObjectArrayList().size()) {
					PageObjectData deletePageObjectData = mSectionInfoArrayList.get(sectionHand)
									.getPageObjectArrayList().get(pageHand);
					PageRectangle pageObg = (PageRectangle) deletePageObjectData.getPageObject();

					if (!pageObg.isSelected()) {
						pageHand++;
						continue;
					}
					pageObg.setSelected(false);
					selectDeletePageIndex = deletePageObjectData.getPageStartIndex();
					bookPageIndex += selectDeletePageIndex;
					mNoteBookJsonData.removePage(bookPageIndex);
					deleteSectionIndex = sectionHand;
					if(pageObg != null){
						deletePageLayoutResource(pageObg);
					}
					ImageData removeData = new ImageData(0, pageObg.name());
					releaseImages.add(removeData);
					uuidsToRemove.add(deletePageObjectData.getPageName());
					mSectionInfoArrayList.get(sectionHand).getPageObjectArrayList().remove(pageHand);
					deleteGroupStatus = true;
					break;
				}
				if (deleteGroupStatus) {
					break;
				}
				bookPageIndex += (mSectionInfoArrayList.get(sectionHand).getPageObjectArrayList().size()-1);
			}
			for (PageObjectData dataObj : mSectionInfoArrayList.get(deleteSectionIndex).getPageObjectArrayList()){
				int pageHand3 = dataObj.getPageStartIndex();
				if(selectDeletePageIndex < pageHand3){
					dataObj.setPageStartIndex(pageHand3 - 1);
					dataObj.setPageEndIndex(pageHand3 - 1);
				}
			}
		}
		if(mBitmapManager != null) {
			mBitmapManager.removeBitmap(BitmapManager.LOAD_THUMBFILE, releaseImages);
			releaseImages.clear();
		}

		if (this.mSelectMode == true){
			if (mGridViewListener != null) {
				mGridViewListener.onUpdateSeleteModeDataFinished();
			}
		}
		updateBookInfo();
		checkSectionRange();
		if (mPortalHandler != null) {
			mPortalHandler.removeMessages(Portal.MSG_SHOW_PROGRESS_BAR);
			mPortalHandler.sendEmptyMessage(Portal.MSG_SHOW_PROGRESS_BAR);
		}
		new Thread(){
			public void run(){
				NoteUtil.deletePages(mBookUuid, uuidsToRemove);
				uuidsToRemove.clear();
				if (mPortalHandler != null) {
					mPortalHandler.removeMessages(Portal.MSG_DISMISS_PROGRESS_BAR);
					mPortalHandler.sendEmptyMessage(Portal.MSG_DISMISS_PROGRESS_BAR);
				}
			}
		}.start();
		if (mScrollContainer != null) {
			mScrollContainer.invalidate();
		}
		mSelectMode = false;
		this.setSectionEditStatus(true);
		this.checkPageCount();
		mSelectPageObject = null;
	}

	/**
	 * Delete Section Data 
	 */
	private void deleteSectionIncludingPages(int sectionGroup) {
		// Removes a section with its pages: frees the header and tiles, renumbers later sections,
		// and removes the section from the JSON and the list. If no section remains, it makes an
		// empty first section with page total 0. Files are deleted on a worker thread, and
		// checkPageCount then adds a page to an empty book.
		HashSet<String> uuidsToRemove = new HashSet<String>();
		SectionObjectData deleteSection = mSectionInfoArrayList.get(sectionGroup);
		/**
		 * Delete Old Section Layout Object
		 */
		deleteSectionLayoutResource(deleteSection);
		/**
		 * Delete Section Page And Update Status
		 */
		for (PageObjectData dataObj : deleteSection.getPageObjectArrayList()){
			String pageName = dataObj.getPageName();
			Object3d deletePage = dataObj.getPageObject();
			if (pageName != null && pageName != "create_new_page_object") {
				uuidsToRemove.add(pageName);
			}
			if(mSelectPageObject != null){
				if(deletePage == mSelectPageObject){
					deletePageLayoutResource(mSelectPageObject);
					mSelectPageObject = null;
				}
			}
			if(deletePage != null){
				deletePageLayoutResource(deletePage);
			}
		}

		/**
		 * Shift Following Section Indexes
		 */
		if ((sectionGroup + 1) < mSectionInfoArrayList.size()) {
			for (int sectionHand = sectionGroup + 1; sectionHand < mSectionInfoArrayList.size(); sectionHand++) {
				int newSectionIndex = sectionHand - 1;
				mSectionInfoArrayList.get(sectionHand).setSectionIndex(newSectionIndex);
				for (int pageHand = 0; pageHand < mSectionInfoArrayList.get(sectionHand)
						.getPageObjectArrayList().size(); pageHand++) {
					mSectionInfoArrayList.get(sectionHand).getPageObjectArrayList()
							.get(pageHand).setSectionGroup(newSectionIndex);
				}
			}
		}
		mNoteBookJsonData.removeSection(sectionGroup, false);
		/**
		 * Remove Delete Section Data (NotebookJsonData & Section Object)
		 */
		mSectionInfoArrayList.remove(sectionGroup);
		if (mSectionInfoArrayList.size() == 0) {
			createSectionItem(0);
			mNoteBookJsonData.setTotalPage(0);
		}
		updateBookInfo();
		checkSectionRange();
		if (mPortalHandler != null) {
			mPortalHandler.removeMessages(Portal.MSG_SHOW_PROGRESS_BAR);
			mPortalHandler.sendEmptyMessage(Portal.MSG_SHOW_PROGRESS_BAR);
		}
		Thread thread = new Thread(){
			public void run(){
				NoteUtil.deletePages(mBookUuid, uuidsToRemove);
				uuidsToRemove.clear();
				if (mPortalHandler != null) {
					mPortalHandler.removeMessages(Portal.MSG_DISMISS_PROGRESS_BAR);
					mPortalHandler.sendEmptyMessage(Portal.MSG_DISMISS_PROGRESS_BAR);
				}
			}
		};
		thread.start();
		this.checkPageCount();
	}

	/**
	 * Merger To Before Section
	 * @param sectionGroup
	 */
	private void deleteSectionTag(int sectionGroup) {
		// Removes a section header but keeps its pages by merging them into a neighbor. A lone
		// section is left unchanged.
		SectionObjectData deleteSection = mSectionInfoArrayList.get(sectionGroup);
		int mMargerSectionTotalPage = 0;

		// First Tag
		if (sectionGroup == 0) {
			if (mSectionInfoArrayList.size() == 1){
				return;
			}
			deleteSectionLayoutResource(deleteSection);

			ArrayList<PageObjectData> mSectionPageObject = mSectionInfoArrayList.get(sectionGroup+1)
					.getPageObjectArrayList();
			// The first section merges into the second. The second's slots move up by the first
			// section's page count (entries minus the add tile), and the first section's pages
			// keep their slots ahead of them. The renumbering below then gives all of them section
			// 0.
			int deleteSectionedSectionIndex = deleteSection.getPageObjectArrayList().size();

			for (PageObjectData dataObj : mSectionPageObject) {
				int pageIndex = dataObj.getPageStartIndex();
				pageIndex += deleteSectionedSectionIndex - 1;
				dataObj.setPageStartIndex(pageIndex);
				dataObj.setPageEndIndex(pageIndex);
			}

			ArrayList<PageObjectData> deelteSectionPageObjectArrayList = deleteSection.getPageObjectArrayList();
			for (PageObjectData dataObj : deelteSectionPageObjectArrayList) {
				String pageName = dataObj.getPageName();
				if (!pageName.equals("create_new_page_object")) {
					mSectionInfoArrayList.get(sectionGroup + 1).getPageObjectArrayList().add(dataObj);
				} else {
					Object3d crateNewPageObj = dataObj.getPageObject();
					if(crateNewPageObj != null){
						deletePageLayoutResource(crateNewPageObj);
					}
				}
			}
			for (int sectionHand = 1; sectionHand < mSectionInfoArrayList.size(); sectionHand++) {
				SectionObjectData sectionObjData = mSectionInfoArrayList.get(sectionHand);
				int newSectionIndex = sectionObjData.getSectionIndex() - 1;
				sectionObjData.setSectionIndex(newSectionIndex);
				ArrayList<PageObjectData> dataArray = sectionObjData.getPageObjectArrayList();
				for (PageObjectData dataObj : dataArray) {
					dataObj.setSectionGroup(newSectionIndex);
				}
			}
			this.mNoteBookJsonData.removeSection(sectionGroup, true);
			mSectionInfoArrayList.remove(sectionGroup);
			updateBookInfo();
			checkSectionRange();
		} else {
			/**
			 * Old Section Layout Object
			 */
			deleteSectionLayoutResource(deleteSection);
			// Any other section merges into the previous one. Its pages get slots after the
			// previous section's pages, and the previous add tile moves to the end. Previous
			// section with 3 pages plus add tile, deleted section with 2 pages: slots 3 and 4, add
			// tile at 5.
			int mMargerSectionSumPage = mSectionInfoArrayList.get(sectionGroup - 1)
							.getPageObjectArrayList().size();
			ArrayList<PageObjectData> mSectionPageObject = mSectionInfoArrayList.get(sectionGroup - 1)
							.getPageObjectArrayList();
			for (PageObjectData dataObj: deleteSection.getPageObjectArrayList()) {
				int pageIndex = dataObj.getPageStartIndex();
				pageIndex += mMargerSectionSumPage - 1;
				dataObj.setPageStartIndex(pageIndex);
				dataObj.setPageEndIndex(pageIndex);
				dataObj.setSectionGroup(sectionGroup - 1);
			}
			for (PageObjectData dataObj: deleteSection.getPageObjectArrayList()) {
				String pageName = dataObj.getPageName();
				if (!pageName.equals("create_new_page_object")) {
					mSectionPageObject.add(dataObj);
				} else{
					Object3d crateNewPageObj = dataObj.getPageObject();
					if(crateNewPageObj !=null){
						deletePageLayoutResource(crateNewPageObj);
					}
				}
			}
			mMargerSectionTotalPage = mSectionPageObject.size();
			for (PageObjectData dataObj: mSectionPageObject) {
				String pageName = dataObj.getPageName();
				if (pageName.equals("create_new_page_object")) {
					dataObj.setPageStartIndex(mMargerSectionTotalPage - 1);
					dataObj.setPageEndIndex(mMargerSectionTotalPage - 1);
				}
			}
			if (mSectionInfoArrayList.size() >= sectionGroup + 1){
				for (int sectionHand = sectionGroup + 1; sectionHand < mSectionInfoArrayList.size(); sectionHand++){ // update section data
					
					SectionObjectData sectionObjData = mSectionInfoArrayList.get(sectionHand);
					
					int newSectionIndex = sectionObjData.getSectionIndex() - 1;
					sectionObjData.setSectionIndex(newSectionIndex);
					ArrayList<PageObjectData> dataArray = sectionObjData.getPageObjectArrayList();
					for (PageObjectData dataObj: dataArray) {
						dataObj.setSectionGroup(newSectionIndex);
					}
				}
			}
			this.mNoteBookJsonData.removeSection(sectionGroup,  true);
			mSectionInfoArrayList.remove(sectionGroup);
			updateBookInfo();
			checkSectionRange();
		}
	}

	/**
	 * Cancel Select Page Data
	 */
	private void cancelSelectPageData() {
		// Clears selection on all page tiles, removing their overlays.
		for (SectionObjectData sectionData : mSectionInfoArrayList) {
			for (PageObjectData pageData : sectionData.getPageObjectArrayList()) {
				PageRectangle pageObj = (PageRectangle) pageData.getPageObject();
				if (pageObj.isSelected() == true) {
					if (!pageObj.name().equals("create_new_page_object")){
						pageObj.setSelected(false);
					}
				}
			}
		}
	}

	/**
	 * Selects every page tile except add tiles and reports the selection.
	 */
	public void setAllPagesSelected(){
		for (SectionObjectData sectionData : mSectionInfoArrayList){
			for (PageObjectData pageData : sectionData.getPageObjectArrayList()){
				PageRectangle pageObj = (PageRectangle)pageData.getPageObject();
				if (!pageObj.isSelected()&&(!pageObj.name().equals("create_new_page_object"))){
					pageObj.setSelected(true);
				}
			}
		}
		if (mScrollContainer != null){
			mScrollContainer.invalidate();
		}
		
		if (mGridViewListener != null){
			mGridViewListener.onItemSelected(getSelectPageUuidData());
		}
	}

	/**
	 * Returns the tile names of selected pages, which are thumbnail paths, in grid order.
	 */
	private String[] getSelectPageUuidData(){
		List<String> list = new ArrayList<String>();
		for (SectionObjectData sectionData : mSectionInfoArrayList){
			for (PageObjectData pageData : sectionData.getPageObjectArrayList()){
				PageRectangle pageObj = (PageRectangle)pageData.getPageObject();
				if (pageObj.isSelected()&&(!pageObj.name().equals("create_new_page_object"))){
					list.add(pageObj.name());
				}
			}
		}
		String[] pageUuid = list.toArray(new String[list.size()]);
		
		return pageUuid;
	}
	/**
	 * Entering select mode disables the edit buttons and computes the check icon size, which
	 * setSelected reads. Leaving select mode clears the selection.
	 */
	public void enablePageSelected(boolean state){
		mSelectMode = state;
		setSectionEditStatus(!mSelectMode);
		if (mSelectMode == false){
			if (getSelectPageValue() != 0){
				cancelSelectPageData();
			}
		}
		
		if (state){
			calculateSelectPageIconSize();
		}
	}
		
	
	//use to load the originaly created or decoded the default layout resource
	private void setPageDefaultThumbnail(Object3d pageObject){
		// Adds the shared template texture only if decodeNewPageResource has already uploaded it.
		if (getGContext().getTexureManager().contains(Constants.GRID_VIEW_PAGE_TEMPLATE_STYLE[mBookTemplate - 1])){
			TextureVo textureParam = new TextureVo(Constants.GRID_VIEW_PAGE_TEMPLATE_STYLE[mBookTemplate - 1]);
			textureParam.repeatU = false;
			textureParam.repeatV = false;
			pageObject.getTextures().add(textureParam);	
		}
	}
	
	//use to delete the originaly created or decoded the default layout resource
	private void deletePageDefaultThumbnail(Object3d pageObject){
		// Removes only this tile's reference; the shared texture stays in the manager.
		if (pageObject.getTextures().getById(Constants.GRID_VIEW_PAGE_TEMPLATE_STYLE[mBookTemplate - 1]) != null){
			pageObject.getTextures().removeById(Constants.GRID_VIEW_PAGE_TEMPLATE_STYLE[mBookTemplate - 1]);
		}
	}
	/**
	 * Uploads the mini template under its key once and recycles the decoded copy. The micro
	 * template bitmap is kept in mMicroTemplate for use as a render cache.
	 */
	private void decodeNewPageResource(){
		Resources res = mGContext.getContext().getResources();
		TextureManager manager = getGContext().getTexureManager();
		if (!manager.contains(Constants.GRID_VIEW_PAGE_TEMPLATE_STYLE[mBookTemplate - 1])){
			int idMini = NoteUtil.getPageTypeMiniBackgroundResId(mBookTemplate);
			Bitmap mini = BitmapFactory.decodeResource(res, idMini);
			if (mini != null && !mini.isRecycled()){
				getGContext().getTexureManager().addTextureId(mini, Constants.GRID_VIEW_PAGE_TEMPLATE_STYLE[mBookTemplate - 1]);
				mini.recycle();
			}
		}
		if (mMicroTemplate == null){
			int idMicro = NoteUtil.getPageTypeMicroBackgroundResId(mBookTemplate);
			Bitmap micro = BitmapFactory.decodeResource(res, idMicro);			
			if (micro != null && !micro.isRecycled()){
				mMicroTemplate = micro;
			}
		}
	}
	
	/**
	 * Select-mode actions: 10 queues deletion of the selected pages for updateScene, and 20 opens
	 * the move dialog. Other values do nothing.
	 */
	public void updateSelectPageData(int type){
		switch (type){
			case 10:
				mSelectPageObject = null;
				mUpdateUiDataType = UPDATE_DELETE_SELECT_PAGE;
				mUpdateUiData = true;
				break;
			case 20:
				mSelectPageObject = null;
				if (mHandler != null){
					mHandler.sendEmptyMessage(MSG_PAGE_MOVE_DIALOG);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Counts selected tiles, excluding add tiles.
	 */
	public int getSelectPageValue(){
		int selectPageValue = 0;
		for (SectionObjectData sectionData : mSectionInfoArrayList){
			for (PageObjectData pageData : sectionData.getPageObjectArrayList()){
				PageRectangle pageObj = (PageRectangle)pageData.getPageObject();
				if (pageObj.isSelected()&&(!pageObj.name().equals("create_new_page_object"))){
					selectPageValue++;
				}
			}
		}
		return selectPageValue;
	}
	/**
	 * Refreshes one page's thumbnail for the current book; calls for other books are ignored. An
	 * unknown or empty path triggers a full reload. For a known path, it remembers the path,
	 * evicts both sizes, queues a load if the file exists, and drops that tile's render cache so
	 * the container cache is redrawn.
	 */
	public void reloadBook(String bookUuid, String imagePath){
		if (bookUuid.equals(mBookUuid)){
			if (imagePath != null && imagePath.length() > 0){
				if (!checkHasPageRectangle(imagePath)){
					//no page rectangle has this path yet, so reload the book information
					mbLoadNewBookInfo = true;
				}else {
					//this page rectangle data is already added to initialize arrayList
					if (!mThumbnailPath.contains(imagePath)){
						mThumbnailPath.add(imagePath);
					}
					
					ArrayList<ImageData> removeQueue = new ArrayList<ImageData>();
					String imagePathMini = imagePath.replaceAll(DataConstants.FOLDER_THUMBNAIL_PAGE_MICRO, DataConstants.FOLDER_THUMBNAIL_PAGE_MINI);
					String imagePathMicro = imagePath.replaceAll(DataConstants.FOLDER_THUMBNAIL_PAGE_MINI, DataConstants.FOLDER_THUMBNAIL_PAGE_MICRO);
		
					ImageData removeDataMini = new ImageData(0, imagePathMini);
					ImageData removeDataMicro = new ImageData(0, imagePathMicro);
					removeQueue.add(removeDataMini);
					removeQueue.add(removeDataMicro);
		
		
					if (mBitmapManager != null){
						mBitmapManager.removeBitmap(BitmapManager.LOAD_THUMBFILE, removeQueue);
						removeQueue.clear();
					}
					//load the new page thumbnail data
					ArrayList<ImageData> loadingQueue = new ArrayList<ImageData>();
					File file = new File(imagePath);
					if (file.exists()){
						ImageData loadingData = new ImageData(mGridFocus ? 1 : 10, imagePath, this);
						loadingQueue.add(loadingData);
					}
		
					if (mBitmapManager != null && loadingQueue.size() > 0){
						mBitmapManager.loadMain(BitmapManager.LOAD_THUMBFILE, loadingQueue);
						loadingQueue.clear();
					}
		
					for (SectionObjectData sectionData : mSectionInfoArrayList){
						for (PageObjectData pageData : sectionData.getPageObjectArrayList()){
							Object3d page = pageData.getPageObject();
							String name = page.name();
							if (name.equals(imagePathMini)){
								page.setRenderCacheEnabled(false);
								page.setRenderingCache(null);
							}
						}
					}

					if (mViewContainer != null){
						mViewContainer.invalidate();
					}
				}
			}else {
				mbLoadNewBookInfo = true;
			}
			
		}



	}

	/**
	 * Evicts every known thumbnail in both sizes, then flags a full reload for updateScene.
	 */
	public void reloadBook(String bookUuid){
		ArrayList<ImageData> removeQueue = new ArrayList<ImageData>();
		
		if (mThumbnailPath != null){
			for (int i=0; i<mThumbnailPath.size(); i++){
				ImageData mini = new ImageData(0, mThumbnailPath.get(i));
				ImageData micro = new ImageData(0, mThumbnailPath.get(i).replace(DataConstants.FOLDER_THUMBNAIL_PAGE_MINI, DataConstants.FOLDER_THUMBNAIL_PAGE_MICRO));
				removeQueue.add(mini);
				removeQueue.add(micro);
			}
			mBitmapManager.removeBitmap(BitmapManager.LOAD_THUMBFILE, removeQueue);			
		}
		
		mbLoadNewBookInfo = true;
	}
	/**
	 * mDisplayHeightParametr is the world y of the screen's bottom edge at z 0. The edge zones use
	 * 0.7 and 0.55 of it, absolute at the top and signed at the bottom. A bottom edge at -4.0
	 * gives 2.8 and 2.2 above, and -2.8 and -2.2 below.
	 */
	private void updateDisplayParameter(){
		int height = getGContext().getRenderer().getHeight();
		Number3d end = new Number3d();
		end = getGContext().getRenderer().getWorldCoord(0, height, 0);
		mDisplayHeightParametr = end.y;
		mMoveViewUpStart = Math.abs(mDisplayHeightParametr) * (float)0.7;
		mMoveViewUpEnd = Math.abs(mDisplayHeightParametr) * (float)0.55;
		mMoveViewDownStart = mDisplayHeightParametr * (float)0.7;
		mMoveViewDownEnd = mDisplayHeightParametr * (float) 0.55;
	}
	/**
	 * Runs on drop; mCreateSectionIndex must be -1 or a valid index.
	 */
	private void checkCreatSectionInfo(){
		//this is used to check the created section's page data.
		//if this section holds only the create new page object, then release this section information
		if (mCreateSectionIndex != -1 && mSectionInfoArrayList.get(mCreateSectionIndex).getPageObjectArrayList().size() == 1){
			
			SectionObjectData deleteSection = mSectionInfoArrayList.get(mCreateSectionIndex);
			
			if (deleteSection != null){
				deleteSectionLayoutResource(deleteSection);
			}
			for (PageObjectData data : deleteSection.getPageObjectArrayList()){
				Object3d deletePage = data.getPageObject();
				if (deletePage != null){
					deletePageLayoutResource(deletePage);
				}
			}
			
			// Later sections are renumbered before the removal so their indexes keep matching list
			// positions.
			if (mCreateSectionIndex + 1 < mSectionInfoArrayList.size()){
				for (int i = mCreateSectionIndex + 1; i < mSectionInfoArrayList.size(); i++){
					SectionObjectData updateSection = mSectionInfoArrayList.get(i);
					updateSection.setSectionIndex(i - 1);
					for (PageObjectData data : updateSection.getPageObjectArrayList()){
						
						data.setSectionGroup(i - 1);
					}
				}
			}
			mSectionInfoArrayList.remove(mCreateSectionIndex);
		}
	}
	/**
	 * Frees a header's text resource and drawables, then detaches the header and line; either may
	 * be missing.
	 */
	private void deleteSectionLayoutResource(SectionObjectData sectionObjectData){
		Object3dContainer secdtionContainer = sectionObjectData.getSectionObjectContainer();
		if (secdtionContainer != null){
			TextObject sectionText = (TextObject) secdtionContainer.getChildByName("section_text");
			if (sectionText != null){
				sectionText.destroyLastTextRes();
			}
			for (int i = 0; i < secdtionContainer.numChildren(); i++){
				secdtionContainer.getChildAt(i).setBackgroundResource(0);
			}
			secdtionContainer.removeAllChildren();
			mViewContainer.removeChild(secdtionContainer);
		}
		Object3d lineObject = sectionObjectData.getSectionLineObject();
		if (lineObject != null){
			lineObject.setBackgroundResource(0);
			mViewContainer.removeChild(lineObject);
		}
	}	
	/**
	 * Clears the drawable and detaches the tile; the tile must not be null.
	 */
	private void deletePageLayoutResource(Object3d deletePage){
		deletePage.setBackgroundResource(0);
		mViewContainer.removeChild(deletePage);
	}
	/**
	 * Edit buttons stand at z 0.002 while touch is enabled and drop to 0 otherwise. Every section
	 * needs a header container.
	 */
	private void setSectionEditDisplayStatus(boolean state){
		for (SectionObjectData data : mSectionInfoArrayList){
			Object3d sectionEditObject = data.getSectionObjectContainer().getChildByName("section_edit");
			if (sectionEditObject != null){
				sectionEditObject.position().z = state == true ? 0.002f : 0;
			}
		}
	}
	/**
	 * Turns the edit buttons on or off; select mode turns them off.
	 */
	private void setSectionEditStatus(boolean state){
		for (SectionObjectData data : mSectionInfoArrayList){
			Object3d sectionEditObject = data.getSectionObjectContainer().getChildByName("section_edit");
			if (sectionEditObject != null){
				sectionEditObject.setEnabled(state);
			}
		}
	}
	/**
	 * Menu actions by code. 110 and 120 open the rename and delete dialogs, and 210 and 220 both
	 * insert a page with an image. 310 selects the long-pressed page and queues its deletion, and
	 * 320 duplicates it if allowed. 330 opens the move dialog, and 400 appends a section and
	 * scrolls to it.
	 */
	public void setGridViewEditParameter(int editParameter, Bundle data){
		String pageUuid;
		Uri dataUri;
		
		switch (editParameter){
			case 110:
				if (mHandler != null){
					mHandler.sendEmptyMessage(MSG_EDIT_SECTION_NAME_DIALOG);
				}
				break;
			case 120:
				if (mHandler != null){
					mHandler.sendEmptyMessage(MSG_DELETE_SECTION_DIALOG);
				}
				break;
			case 210:
				if (data != null){
					pageUuid = data.getString("page_uuid");
					dataUri = Uri.parse(data.getString("Uri"));
					createNewPageWithRes(pageUuid, dataUri);
				}
				break;
			case 220:
				if (data != null){
					pageUuid = data.getString("page_uuid");
					dataUri = Uri.parse(data.getString("Uri"));
					createNewPageWithRes(pageUuid, dataUri);
				}
				break;
			case 310:
				mUpdateUiDataType = UPDATE_DELETE_SELECT_PAGE;
				updateSeleteObjectStatus(mSelectPageObject);
				mUpdateUiData = true;
				if (mGridViewListener != null){
					mGridViewListener.onUpdateUiTypeParameter(500, 0, 0);
				}
				break;
			case 320:
				if (mGridViewListener != null){
					boolean isValidAdd = mGridViewListener.validPageAdd(mNoteBookJsonData.getTotalPage());
					if (isValidAdd){
						createDuplicatePage();
					}
				}
				break;
			case 330:
				if (mHandler != null){
					mHandler.sendEmptyMessage(MSG_PAGE_MOVE_DIALOG);
				}
				break;
			case 400:
				int newSectionIndex = mSectionInfoArrayList.size(); //create new section position must be at the end of the last section
				mSelectPageObject = null; 
				createSectionItem(newSectionIndex);
				updateBookInfo();
				
				// The duration is 50 ms per unit of distance, clamped to 250 to 1000 ms, so 12
				// units give 600 ms.
				int updateTime = (int) ((mScrollRangeValue - mViewScrollValue) * 50.0f);
				if (updateTime > 1000){
					updateTime = 1000;
				}else if (updateTime < 250){
					updateTime = 250;
				}
				
				mScrollContainer.scrollTo(0, mScrollRangeValue, updateTime);

				break;
			default:
				break;
		}
	}

	/**
	 * Selecting tints the tile and re-adds it as the container's last child, after all the others.
	 * Deselecting only restores the color.
	 */
	private void updatePageSeleteStatus(Object3d pageObject, boolean isSelect){
		if (pageObject != null){
			if (isSelect){
				pageObject.defaultColor(REARRANGE_PICK_PAGE_COLOR);

				mViewContainer.removeChild(pageObject);
				mViewContainer.addChild(pageObject);
			}else {
				pageObject.defaultColor(PAGE_NORMAL_COLOR);
			}
		}
	}	
	/**
	 * Created once and refilled with the current section names each time it is shown, so new or
	 * renamed sections appear.
	 */
	private void showOptionDialog(){
		if (mPageMoveListDialog == null){

			mPageMoveListDialog = new AcerStyleListDialog(getGContext().getContext(), 
					R.string.gridview_page_data_move_dialog_title, mOnListSelectedListener, ID_PAGE_DATA_MOVE, 0);

			mPageMoveListDialog.show();

			ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(getGContext().getContext(), R.layout.simple_list_item_single_choice, this.getSectionNameInfo());
			mPageMoveListDialog.setList(listAdapter, 0);
		}
		
		if (!mPageMoveListDialog.isShowing()){
			mPageMoveListDialog.show();	
			ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(getGContext().getContext(), R.layout.simple_list_item_single_choice, this.getSectionNameInfo());
			mPageMoveListDialog.setList(listAdapter, 0);
		}

	}
	private List<String> getSectionNameInfo(){
		
		List<String> sectionNameInfoList = new ArrayList<String>();
		for (SectionObjectData data : mSectionInfoArrayList){	
			sectionNameInfoList.add(data.getSectionName());
		}
	
		return sectionNameInfoList;
	}
	
	/**
	 * Moves each selected page to the end of sectionIndex, one per pass. The first selected tile
	 * closes its gap in the old section and takes the target's add-tile slot, and the add tile
	 * moves one on; with 2 pages in the target, the moved page gets slot 2 and the add tile 3.
	 * Pages already in the target are only deselected. Afterwards it saves, relays out, leaves
	 * select mode and posts the completion toast.
	 */
	private void updateSelectMovePageData(int sectionIndex){
		int selectPageValue = getSelectPageValue();


		for (int selectCount = 0; selectCount < selectPageValue; selectCount++){
			int pageOriginalIndex = -1;
			int pageOriginalSectionGroup = -1;
			PageObjectData selectPageObjectData = null;
			boolean movePageData = false;
			for (SectionObjectData sectionData : mSectionInfoArrayList){
				for (PageObjectData pageData : sectionData.getPageObjectArrayList()){
					PageRectangle pageObg = (PageRectangle)pageData.getPageObject();
					if (pageObg.isSelected()){
						pageObg.setSelected(false);
						selectPageObjectData = pageData;
						pageOriginalIndex = selectPageObjectData.getPageStartIndex();
						pageOriginalSectionGroup = selectPageObjectData.getSectionGroup();
						movePageData = true;
						break;
					}
				}
				if (movePageData){
					break;
				}
			}
			// if the current selected page is not belong to the target section, then switch its section group
			// and remove its original page data and add this page data to the new section group
			if (sectionIndex != selectPageObjectData.getSectionGroup() && pageOriginalIndex != -1 && pageOriginalSectionGroup != -1){
				mSectionInfoArrayList.get(pageOriginalSectionGroup).getPageObjectArrayList().remove(selectPageObjectData);
				//change orignial section's page data index value


				for (PageObjectData data : mSectionInfoArrayList.get(pageOriginalSectionGroup).getPageObjectArrayList()){
					int pageIndex = data.getPageStartIndex();
					if (pageOriginalIndex < pageIndex){
						data.setPageStartIndex(pageIndex -1);
						data.setPageEndIndex(pageIndex -1);
					}
				}

				int newSectionPageDataSize = mSectionInfoArrayList.get(sectionIndex).getPageObjectArrayList().size();

				//add this page data to new section group
				selectPageObjectData.setSectionGroup(sectionIndex);
				selectPageObjectData.setPageStartIndex(newSectionPageDataSize - 1);
				selectPageObjectData.setPageEndIndex(newSectionPageDataSize - 1);
				
				
				//move new create page object from the last of current section data
				for (PageObjectData data : mSectionInfoArrayList.get(sectionIndex).getPageObjectArrayList()){
					if (data.getPageName().equals("create_new_page_object")){
						data.setPageStartIndex(newSectionPageDataSize);
						data.setPageEndIndex(newSectionPageDataSize);
						break;
					}
				}
				mSectionInfoArrayList.get(sectionIndex).getPageObjectArrayList().add(selectPageObjectData);

			}
		}
		//update book's information
		updateBookInfo();
		checkSectionRange();
		
		
		if (mSelectMode){
			if (mGridViewListener != null){
				mGridViewListener.onUpdateSeleteModeDataFinished();
			}
		}
		
		mSelectMode = false;
		setSectionEditStatus(true);
		
		if (mHandler != null){
			Message moveCompleteMessage = Message.obtain();
			
			moveCompleteMessage.what = MSG_PAGE_MOVE_COMPLETE;
			Bundle data = new Bundle();
			data.putInt("move_to_section_index", sectionIndex);
			data.putInt("move_page_count", selectPageValue);
			moveCompleteMessage.setData(data);
			
			mHandler.sendMessage(moveCompleteMessage);
		}

		mSelectPageObject = null;
	}
	/**
	 * Switches between the tile view and the cached container view. Losing focus cancels any touch
	 * in progress and asks the listener to close its menu. The scroll container must exist.
	 */
	public void setGridFocus(boolean focus){
		mGridFocus = focus;		
		mScrollContainer.invalidate();
		if (!focus){
			
			MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
			dispatchTouchEvent(null, event, null);
			event.recycle();
			
			if (mHandler != null){
				Message destroyMessage = Message.obtain();
				destroyMessage.what = MSG_DESTROY_LIST_MENU;
				Bundle data = new Bundle();
				data.putInt("edit_parameter", 1000);
				destroyMessage.setData(data);
				mHandler.sendMessage(destroyMessage);
			} 
		}
		setSectionLineVisible(mGridFocus);
	}
	/**
	 * Applies the queued edit once, then pulls the scroll back inside what may now be a smaller
	 * range.
	 */
	private void updateBookUiData(){
		switch (mUpdateUiDataType){
			case UPDATE_DELETE_SELECT_PAGE:
				updateDeletePageData();
				checkScrollUiAddress();
				break;
			case UPDATE_DELETE_SECTION_TAG:
				deleteSectionTag(mDeleteSectionIndex);
				checkScrollUiAddress();
				break;
			case UPDATE_DELETE_SECTION_TAG_WITH_PAGE:
				deleteSectionIncludingPages(mDeleteSectionIndex);		
				checkScrollUiAddress();
				break;
			case UPDATE_MOVE_SELECT_PAGE:
				updateSelectMovePageData(mMoveToSectionIndex);
				checkScrollUiAddress();
				break;
			default:
				break;
		}
		mUpdateUiDataType = 0;
	}
	/**
	 * Only while touch is enabled: if content shrank below the current scroll, scrolls back to the
	 * range end over 250 ms.
	 */
	private void checkScrollUiAddress(){
		if (mTouchEnable){
			if (mScrollRangeValue < mViewScrollValue){

				mScrollContainer.scrollTo(0, mScrollRangeValue, 250);			
			}
			if (mScrollContainer != null){
				mScrollContainer.invalidate();
			}
		}
	}
	/**
	 * During a touch-disabled drag, a finger within 0.5 of the bottom edge posts edit parameter
	 * 201 and sets mModeChange. A later touch-enabled drag then follows the finger without the
	 * start offset, and setEnabled leaves the scroll container alone.
	 */
	private void updateGridViewStatus(float pagePosition){
		if (mDisplayHeightParametr > pagePosition - 0.5){
			//check the mHandler is not null
			if (mHandler != null){
				Message updateGridViewStatusMessage = Message.obtain();
				updateGridViewStatusMessage.what = MSG_LIST_MENU_EDIT;
				Bundle data = new Bundle();
				data.putInt("edit_parameter", 201);
				updateGridViewStatusMessage.setData(data);
				mHandler.sendMessage(updateGridViewStatusMessage);
				mModeChange = true;

			}
		}
	}
	
	/**
	 * Keeps the book non-empty by creating a page at slot 0 of the first section when no pages
	 * remain.
	 */
	private void checkPageCount(){
		int pageTotalCount = mNoteBookJsonData.getTotalPage();
		if (pageTotalCount <= 0){
			createNewPage(0, 0, 0);
		}
	}

    /**
     * Names decide the result: anything that is not a header part, line or section container
     * counts as a page, add tiles included.
     */
    private boolean isPageObject(Object3d object) {
        if (object.name().equals("section_bg")
                || object.name().equals("section_edit")
                || object.name().equals("section_text")
                || object.name().equals("line")
                || object.name().equals("section_container")) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * Other orientation values keep the old parameter but still update mLastOrientation.
     */
    private void checkOrientation() {
        int mc = this.getGContext().getContext().getResources().getConfiguration().orientation;
        if (mc == Configuration.ORIENTATION_PORTRAIT) {
            mOrientationParameter = OrientationParameter.PORTRAIT;
        } else if (mc == Configuration.ORIENTATION_LANDSCAPE) {
            mOrientationParameter = OrientationParameter.LANDSCAPE;
        }
        mLastOrientation = mc;
    }
    /**
     * Reads the live configuration; anything other than portrait gets the landscape count.
     */
    private int getBookRowMax() {
        int orientation = this.getGContext().getContext().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return OrientationParameter.PORTRAIT.getRowMax();
        } else {
            return OrientationParameter.LANDSCAPE.getRowMax();
        }
    }

    /**
     * Check icon size in world units: its pixel height times plane width over render width, at z
     * 0.002.
     */
    private void calculateSelectPageIconSize() {
        int w = getGContext().getRenderer().getWidth();
        Number3d value  = getGContext().getRenderer().getWorldPlaneSize(0.002f);
        float scaleZ = value.x / w;
        BitmapDrawable selectIconBitmap = (BitmapDrawable) this.getGContext().getContext().getResources().getDrawable(R.drawable.icon_gridview_page_selected);
        int orgHeight = selectIconBitmap.getBitmap().getHeight();
        if (w > 0 && orgHeight > 0) {
            mSelectIconSize = orgHeight * scaleZ;
        } else {
            Log.e("RichNoteGridView", "get calculateSelectPageIconSize fail");
        }
    }

    /**
     * Converts 0.13675 world units to pixels at z 0.002. For example, 800 pixels over 4.0 units
     * gives 200 pixels per unit, so the result is 27.
     */
    private int getSectionEditButton2DSize() {
        int width2D = getGContext().getRenderer().getWidth();
        Number3d value  = getGContext().getRenderer().getWorldPlaneSize(0.002f);
        float scaleIn3D2D = width2D / value.x;
        return (int) (0.13675f * scaleIn3D2D);
    }

    /**
     * Screen row of a header's edit button: how far y + 0.02 + scroll lies below the top edge
     * (half the plane height), in pixels. Plane height 6.0 over 600 pixels, y 2.0, scroll 0: (3.0
     * - 2.02) * 100 = 98.
     */
    private int getSectionEditButton2DPositionY(float valueY) {
        int height2D = getGContext().getRenderer().getHeight();
        Number3d value  = getGContext().getRenderer().getWorldPlaneSize(0.002f);
        float scaleIn3D2D = height2D / value.y;
        return (int) (((value.y / 2f) - (0.02f + valueY + mViewScrollValue)) * scaleIn3D2D);
    }

    /**
     * Builds a 0.65 by 1.0 tile named after its thumbnail path (or the add-page name), textured by
     * type, at slot pageIndex. Section 0 tiles go under the top margin; other tiles go under the
     * previous section's end, which must exist. Every tile is marked as showing the template, and
     * updateRectBitmap clears that mark.
     */
    private PageRectangle createPageRectangle(PageDefaultThumbnail type, int sectionIndex, int pageIndex, String name) {
        PageRectangle page =  new PageRectangle(getGContext(), 0.65f, 1.0f, 1, 1);
        page.normalsEnabled(false);
        page.doubleSidedEnabled(true);
        page.colorMaterialEnabled(true);
        page.defaultColor(new Color4(255, 255, 255, 255));
        page.name(name);
        page.position().x = 0f;
        page.position().y = 0f;
        page.position().z = 0f;
        if (type == PageDefaultThumbnail.TEMPLATE) {
            setPageDefaultThumbnail(page);
        } else if (type == PageDefaultThumbnail.CREATE_PAGE) {
            page.setBackgroundResource(R.drawable.add_page);
        }

        int position_X = pageIndex % mOrientationParameter.getRowMax();
        int position_Y = pageIndex / mOrientationParameter.getRowMax();

        if (position_X == 0) {
            page.position().x = mOrientationParameter.getGridViewInitX();
        } else {
            page.position().x = mOrientationParameter.getGridViewInitX() + (0.75f * position_X);
        }
        if (sectionIndex == 0) {
            if (position_Y == 0) {
                page.position().y = Math.abs(mDisplayHeightParametr) - INIT_Y_POSITION;
            } else {
                page.position().y = Math.abs(mDisplayHeightParametr) - INIT_Y_POSITION - (1.1f * position_Y);
            }
        } else {
            if (position_Y == 0) {
               page.position().y = mSectionInfoArrayList.get(sectionIndex - 1).getEndPosition();
            } else {
                page.position().y = mSectionInfoArrayList.get(sectionIndex - 1).getEndPosition() - (1.1f * position_Y);
            }
        }
        page.setDefaultTemplate(true);
        return page;
    }

    /**
     * Text may span the row width minus 0.4, so portrait allows 3 * 0.65 + 2 * 0.1 - 0.4 = 1.75,
     * on one line with an ellipsis at the end. Other code finds this object by the name
     * section_text.
     */
    private void setSectionNameTextInfo(TextObject textObject, String sectionName) {
        Number3d value  = mGContext.getRenderer().getWorldPlaneSize(0.0f);
        textObject.setTextSize(Constants.getTextSize(mGContext, value.y, 0.108f, 0.0f));
        textObject.name("section_text");
        textObject.normalsEnabled(false);
        textObject.vertexColorsEnabled(false);
        textObject.defaultColor(new Color4(255, 255, 255, 255));
        textObject.setGravity(Gravity.LEFT);
        textObject.setTextColor(Color.WHITE);
        textObject.setText(sectionName);
        int rowMax = mOrientationParameter.getRowMax();
        float textMaxSize = (rowMax * 0.65f) + (rowMax - 1) * 0.1f - 0.4f;
        textObject.setMaxWidth(textMaxSize);
        textObject.position().y = 0;
        textObject.position().z = 0.002f;
        textObject.setSingleLine();
        textObject.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Cancels a pending two-step section creation and unselects the line of the last hovered
     * section; that line must exist.
     */
    private void updateCreateSectionLineStatus() {
        mSectionInfoArrayList.get(mLastPageSection).getSectionLineObject().setSelected(false);
        if (mHandler != null) {
            if (mHandler.hasMessages(MSG_CREATE_SECTION_STEP_1)) {
                mHandler.removeMessages(MSG_CREATE_SECTION_STEP_1);
            }
            if (mHandler.hasMessages(MSG_CREATE_SECTION_STEP_2)) {
                mHandler.removeMessages(MSG_CREATE_SECTION_STEP_2);
            }
        }
    }

    /**
     * Matches tile names exactly.
     */
    private boolean checkHasPageRectangle(String dataPath) {
        boolean hasPage = false;
        Iterator< SectionObjectData> itSectionObject = mSectionInfoArrayList.iterator();
        while (itSectionObject.hasNext()) {
            SectionObjectData sectionObject = itSectionObject.next();
            Iterator< PageObjectData> itPageObject = sectionObject.getPageObjectArrayList().iterator();
            while (itPageObject.hasNext()) {
                PageObjectData pageObject = itPageObject.next();
                if (pageObject.getPageObject().name().equals(dataPath)) {
                    hasPage = true;
                }
            }
        }
        return hasPage;
    }

    private boolean checkCanAddNewData() {
        // A notebook holds at most 150 pages
        if (mNoteBookJsonData.getTotalPage() >= 150) {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MSG_MAXIMUM_PAGE_DIALOG);
            }
            return false;
        }
        return true;
    }

    /**
     * Marks a page tile selected, so select-mode actions such as delete and move apply to a
     * long-pressed page.
     */
    private void updateSeleteObjectStatus(Object3d seleteObj) {
        Iterator< SectionObjectData> itSectionObject = mSectionInfoArrayList.iterator();
        while (itSectionObject.hasNext()) {
            SectionObjectData sectionObject = itSectionObject.next();
            Iterator< PageObjectData> itPageObject = sectionObject.getPageObjectArrayList().iterator();
            while (itPageObject.hasNext()) {
                PageObjectData pageObject = itPageObject.next();
                if (seleteObj == pageObject.getPageObject()) {
                    if (!seleteObj.name().equals("create_new_page_object")) {
                        ((PageRectangle)pageObject.getPageObject()).setSelected(true);
                    }
                }
            }
        }
    }

    /**
     * Closes the page popup once the finger or the scroll moves more than 0.2 from the press,
     * parking the touch position at the outside marker.
     */
    private void checkPageListMenuStatus(float xPosition, float yPostion) {
        if (((mTouchPagePositionX > xPosition + 0.2f) || (mTouchPagePositionX < xPosition - 0.2f))
                || (mTouchPagePositionY > yPostion + 0.2f) || (mTouchPagePositionY < yPostion - 0.2f)
                ||(mViewLastScrollValue > mViewScrollValue + 0.2f) || (mViewLastScrollValue < mViewScrollValue - 0.2f)) {
            mTouchPagePositionX = Math.abs(mDisplayHeightParametr * 2);
            mTouchPagePositionY = Math.abs(mDisplayHeightParametr * 2);
            if (mHandler != null) {
                Message msg = Message.obtain();
                msg.what = MSG_DESTROY_LIST_MENU;
                Bundle bundle = new Bundle();
                bundle.putInt("edit_parameter", 300);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Latches after movement beyond 0.05 on either axis; it is reset at long press.
     */
    private boolean checkMoveScrollView(float xPosition, float yPosition) {
        if (!mCheckMoveScrollView) {
            if (((mTouchPagePositionX > xPosition + 0.05f) || (mTouchPagePositionX < xPosition - 0.05f))
                    || (mTouchPagePositionY > yPosition + 0.05f) || (mTouchPagePositionY < yPosition - 0.05f)) {
                mCheckMoveScrollView = true;
            }
        }
        return mCheckMoveScrollView;
    }

    /**
     * Section lines are created only when lines are being shown, so a hidden section may have no
     * line at all.
     */
    private void setSectionLineVisible(boolean visible) {
        Iterator<SectionObjectData> itSecion = mSectionInfoArrayList.iterator();
        while (itSecion.hasNext()) {
            SectionObjectData section = itSecion.next();
            Object3d line = section.getSectionLineObject();
            if (line != null) {
                line.setVisibility(visible ? View.VISIBLE : View.GONE);
            } else {
                if (visible) {
                    section.setSectionLineObject(addSectionLineObject(section.getSectionIndex()));
                    mViewContainer.addChild(section.getSectionLineObject());
                }
            }
        }
    }

    /**
     * Thin separator, 3.2 wide, placed 1.0 above the section's end and slightly in front at z
     * 0.001.
     */
    private Object3d addSectionLineObject(int sectionIndex) {
        Object3d line = new Rectangle(this.getGContext(), 3.20606f, 0.01f, 1, 1);
        line.name("line");
        line.normalsEnabled(false);
        line.doubleSidedEnabled(true);
        line.colorMaterialEnabled(true);
        line.position().x = mOrientationParameter.getGridViewInitX() + 1.0f;
        line.position().y = mSectionInfoArrayList.get(sectionIndex).getEndPosition() + 1.0f;
        line.position().z = 0.001f;
        line.setBackgroundResource(R.drawable.gridview_separate_line);
        return line;
    }

    /**
     * Records the tile's section and slot before the drag; add tiles are skipped.
     */
    private void updateSelectObjPosition(Object3d seleteObj) {
        Iterator< SectionObjectData> itSectionObject = mSectionInfoArrayList.iterator();
        while (itSectionObject.hasNext()) {
            SectionObjectData sectionObject = itSectionObject.next();
            Iterator< PageObjectData> itPageObject = sectionObject.getPageObjectArrayList().iterator();
            while (itPageObject.hasNext()) {
                PageObjectData pageObject = itPageObject.next();
                if (seleteObj == pageObject.getPageObject()) {
                    if (!seleteObj.name().equals("create_new_page_object")) {
                        mSelectObjGroup = pageObject.getSectionGroup();
                        mSelectObjIndex = pageObject.getPageStartIndex();
                    }
                }
            }
        }
    }

    public void setGridViewStartGap(float startGap) {
        mGridViewStartGap = startGap;
    }

    /**
     * Sections are stacked top to bottom, each starting where the previous one ends. This relies
     * on every section's index matching its list position and on the list being in index order, so
     * the previous section's end is already updated when it is read. updateDisplayParameter runs
     * first so mDisplayHeightParametr is current.
     */
    private void updateUILayout() {
        updateDisplayParameter();
        // The row count comes from the live configuration, but x positions use
        // mOrientationParameter, so checkOrientation must run first.
        int rowMax = getBookRowMax();
        Iterator< SectionObjectData> itSection = mSectionInfoArrayList.iterator();
        while (itSection.hasNext()) {
            SectionObjectData sectionObjectData = itSection.next();
            int updateSectionIndex = sectionObjectData.getSectionIndex();
            float startPositionY ;
            float endPositionY;
            if (sectionObjectData.getSectionIndex() != 0) {
                startPositionY = mSectionInfoArrayList.get(updateSectionIndex - 1).getEndPosition();
                endPositionY = startPositionY - sectionObjectData.getSectionContainerHeight(rowMax);
                sectionObjectData.setStartPosition(startPositionY);
                sectionObjectData.setEndPosition(endPositionY);
            } else {
                startPositionY = Math.abs(mDisplayHeightParametr) - INIT_Y_POSITION;
                endPositionY = Math.abs(mDisplayHeightParametr) - INIT_Y_POSITION - sectionObjectData.getSectionContainerHeight(rowMax);
                sectionObjectData.setStartPosition(startPositionY);
                sectionObjectData.setEndPosition(endPositionY);
            }
            Iterator< PageObjectData> itPageObject = sectionObjectData.getPageObjectArrayList().iterator();
            while (itPageObject.hasNext()) {
                PageObjectData pageObjectData = itPageObject.next();
                pageObjectData.resetPageAniIndex();
                if (pageObjectData.getPageObject() != null) {
                    int endIndex = pageObjectData.getPageStartIndex();
                    if (endIndex != -1) {
                        updateObjectLayoutBySection(startPositionY, pageObjectData.getPageObject(), endIndex);
                    }
                }
            }
            Object3dContainer sectionContainer = sectionObjectData.getSectionObjectContainer();
            if(sectionContainer != null) {
                TextObject textObject = ((TextObject) sectionContainer.getChildByName("section_text"));
                if (textObject != null) {
                    int rowMax2 = mOrientationParameter.getRowMax();
                    float textMaxSize = (rowMax2 * 0.65f) + (rowMax2 - 1) * 0.1f - 0.4f;
                    textObject.setMaxWidth(textMaxSize);
                }
                sectionContainer.position().x = mOrientationParameter.getGridViewInitX() + 0.75f;
                sectionContainer.position().y = 0.7f + startPositionY;
            }
            Object3d line = sectionObjectData.getSectionLineObject();
            if (line != null) {
                line.position().y = sectionObjectData.getEndPosition() + 1.0f;
            }
        }
        setSectionLineVisible(mGridFocus);
    }

    /**
     * Relays out only when the orientation changed and the configuration already reports the new
     * one. It then resets the scroll range and closes the listener's menu. At least one section
     * must exist.
     */
    protected void onConfigurationChanged(GLConfiguration config) {
        super.onConfigurationChanged(config);
        if (mLastOrientation != config.mOrientation) {
            if (config.mConfiguration.orientation == config.mOrientation) {
                checkOrientation();
                updateUILayout();
                setScrollRangeValue(mSectionInfoArrayList.get(mSectionInfoArrayList.size() - 1).getEndPosition());
                if (mGridViewListener != null) {
                    mGridViewListener.onDestroyEditListView(1000);
                }
            }
        }
    }

    /**
     * This is one page tile. Its touch handling splits into a drag with touch enabled, a drag with
     * touch disabled, and plain taps when no long press is active.
     *
     * A new page starts paused, not a default template, and with a clean cache.
     */
    public class PageRectangle extends Rectangle {
        /**
         * computeScroll also reads and sets this field directly.
         */
        private PageState mPageStatus = PageState.PAUSE;
        private boolean mDefaultTemplate = false;
        /**
         * Set by triggerCacheBuilder and cleared when the container releases its old cache.
         */
        private boolean mCacheDirty = false;
        public PageRectangle(GContext gc, float width, float height, int segW, int segH) {
            super(gc, width, height, segW, segH);
        }

        public void setDefaultTemplate(boolean useDefaultTemplate) {
            mDefaultTemplate = useDefaultTemplate;
        }
        public boolean getDefaultTemplate() {
            return mDefaultTemplate;
        }
        public void setPageStatus(PageState status) {
            mPageStatus = status;
        }
        public PageState getPageStatus() {
            return mPageStatus;
        }
        public void setCacheDirty(boolean isDirty) {
            mCacheDirty = isDirty;
        }
        public boolean isCacheDirty() {
            return mCacheDirty;
        }
        /**
         * Selecting adds an overlay child with the check icon at the top right, sized by
         * mSelectIconSize; deselecting removes it. Callers check isSelected first, so only one
         * overlay exists.
         */
        @Override
        public void setSelected(boolean selected) {
            super.setSelected(selected);
            if (isSelected()) {
                Rectangle selectPageRectangle = new PageRectangle(getGContext(), 0.65f, 1.0f, 1, 1);
                selectPageRectangle.defaultColor(PAGE_SELECT_BG_COLOR);
                selectPageRectangle.normalsEnabled(false);
                selectPageRectangle.doubleSidedEnabled(true);
                selectPageRectangle.colorMaterialEnabled(true);
                selectPageRectangle.name("selectable_page");
                selectPageRectangle.position().z = 0.0005f;
                Object3d selectIconRectangle = new Rectangle(getGContext(), mSelectIconSize, mSelectIconSize, 1, 1);
                selectIconRectangle.doubleSidedEnabled(true);
                selectIconRectangle.colorMaterialEnabled(true);
                selectIconRectangle.name("select_page_icon");
                selectIconRectangle.position().x = 0.225f;
                selectIconRectangle.position().y = 0.4f;
                selectIconRectangle.position().z = 0.002f;
                selectIconRectangle.setBackgroundResource(R.drawable.icon_gridview_page_selected);
                selectPageRectangle.addChild(selectIconRectangle);
                this.addChild(selectPageRectangle);
            } else {
                Rectangle selectPageRectangle = (Rectangle) getChildByName("selectable_page");
                if(selectPageRectangle != null) {
                    Object3d selectIconRectangle =  selectPageRectangle.getChildByName("select_page_icon");
                    if (selectIconRectangle != null) {
                        selectIconRectangle.setBackgroundResource(0);
                    }
                    selectPageRectangle.setBackgroundResource(0);
                    selectPageRectangle.removeAllChildren();
                    this.removeChild(selectPageRectangle);
                }
            }
        }

        @Override
        public boolean dispatchTouchEvent(Ray ray, MotionEvent event,
                ArrayList<Object3d> list) {
            // mTarget is cleared on each event and recomputed only by drag moves and releases.
            mTarget = -1;
            // Drag with touch enabled. The finger's world y is relative to the screen, so the
            // scroll value is subtracted to get grid y, and edge auto-scroll is active.
            if (mTouchEnable && mLongPress && !mSelectMode) {
                if (this.name().equals("create_new_page_object")) {
                    mLongPress = false;
                    return true;
                }                
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // First move of the drag: records the start section and slot, marks the entry
                    // with -1, and stores the finger offset.
                    if (mTouchPageCheck) {
                        float pagePositionX = this.position().x;
                        float pagePositionY = this.position().y;
                        mPageSection = getSectionIndex(pagePositionY);
                        mLastPageSection = mPageSection;
                        mAddSectionCountCheck = mSectionInfoArrayList.size();
                        mDragged = getPageIndexBySection(mPageSection, pagePositionX, pagePositionY);
                        updateTouchObjectParameterBySection(mPageSection, mDragged);
                        mCreateSectionIndex = -1;
                        mTouchPageCheck = false;
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        Number3d worldPoint = new Number3d();
                        worldPoint = this.getGContext().getRenderer().getWorldCoord(x, y, 0);
                        mTouchPagePositionX = worldPoint.x;
                        mTouchPagePositionY = worldPoint.y;
                        mPageTouchGapX = mTouchPagePositionX - pagePositionX;
                        mPageTouchGapY = mTouchPagePositionY - mViewScrollValue - pagePositionY;
                    }
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    Number3d worldPoint = new Number3d();
                    worldPoint = this.getGContext().getRenderer().getWorldCoord(x, y, 0);
                    checkPageListMenuStatus(worldPoint.x, worldPoint.y);
                    float update3dPositionX = worldPoint.x - mPageTouchGapX;
                    float movePositionY;
                    // After mModeChange, the finger itself sets y, without the start offset.
                    if (mModeChange) {
                        movePositionY = worldPoint.y;
                    } else {
                        movePositionY = worldPoint.y - mPageTouchGapY;
                    }                        
                    float update3dPositionY = movePositionY - mViewScrollValue;
                    this.position().x = update3dPositionX;
                    this.position().y = update3dPositionY;
                    this.position().z = 0.1f;
                    this.scale().x = 1.08f;
                    this.scale().y = 1.08f;
                    mPageSection = getSectionIndex(update3dPositionY);
                    mTarget = getPageIndexBySection(mPageSection, update3dPositionX, update3dPositionY);
                    // Dragging below the last section's end + 0.5 appends an empty section once
                    // per drag. The count check skips this if a section was already added since
                    // the drag began.
                    if (mCreateSectionIndex == -1 && mAddSectionCountCheck == mSectionInfoArrayList.size()
                            && update3dPositionY < (mSectionInfoArrayList.get(mSectionInfoArrayList.size() - 1).getEndPosition() + 0.5f)) {
                        mCreateSectionIndex = mSectionInfoArrayList.size();
                        updateCreateSectionLineStatus();
                        createSectionItem(mCreateSectionIndex);
                    }
                    // Hovering 0.5 to 1.5 above the section's end starts the delayed two-step
                    // creation of a section after it; leaving that band cancels it.
                    if (mCreateSectionIndex == -1 && update3dPositionY < (mSectionInfoArrayList.get(mPageSection).getEndPosition() + 1.5f)
                            && update3dPositionY >= (mSectionInfoArrayList.get(mPageSection).getEndPosition() + 0.5f)) {
                        if (mHandler != null && !mHandler.hasMessages(MSG_CREATE_SECTION_STEP_1) && !mHandler.hasMessages(MSG_CREATE_SECTION_STEP_2)) {
                            mHandler.sendEmptyMessageDelayed(MSG_CREATE_SECTION_STEP_1, 1000);
                        }
                    } else {
                        updateCreateSectionLineStatus();
                    }
                    // Crossing into another section moves the entry. Going up, the last target, or
                    // the start slot if there is none, serves as the vacated slot.
                    if (mPageSection != mLastPageSection) {
                        if (mPageSection > mLastPageSection) {
                            updatePageInfoByScetionChange(mLastPageSection, mPageSection, mTarget);
                        } else if (mPageSection < mLastPageSection) {
                            if (mLastTarget != -1) {
                                updatePageInfoByScetionChange(mLastPageSection, mPageSection, mLastTarget);
                            } else {
                                updatePageInfoByScetionChange(mLastPageSection, mPageSection, mDragged);
                            }
                        }
                        mLastTarget = mTarget;
                        mLastPageSection = mPageSection;
                    }
                    // A new target slot recomputes the end slots and restarts the animation from
                    // 0.
                    if (mLastTarget != mTarget && mDragged != -1 && mTarget != -1) {
                        if (mStartTarget == -1) {
                            mStartTarget = mTarget;
                        }
                        updatePageIndexParameterBySection(mPageSection, mLastTarget);
                        mPageAnimationScroller.scrollTo(0, 0, 0);
                        mLastTarget = mTarget;
                        handleAnimation(true);
                    }
                    // Auto-scroll starts only after the finger has really moved.
                    if (checkMoveScrollView(worldPoint.x, worldPoint.y)) {
                        updateScrollContainerPosition3d(movePositionY, y);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mMoveScrollView = false;
                    MotionEvent scrollEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, mScrollPosition, 0);
                    mScrollContainer.addMotionEvent(scrollEvent);
                    scrollEvent.recycle();
                    if (mHandler != null) {
                        if (mHandler.hasMessages(MSG_MOVE_SCROLL_VIEW)) {
                            mHandler.removeMessages(MSG_MOVE_SCROLL_VIEW);
                        }
                        if (mHandler.hasMessages(MSG_MOVE_SCROLL_VIEW_LOOP)) {
                            mHandler.removeMessages(MSG_MOVE_SCROLL_VIEW_LOOP);
                        }
                    }
                    float pagePositionX = this.position().x;
                    float pagePositionY = this.position().y;
                    mPageSection = getSectionIndex(pagePositionY);
                    mTarget = getPageIndexBySection(mPageSection, pagePositionX, pagePositionY);
                    updateCreateSectionLineStatus();
                    if (mTarget != -1 && mDragged != -1) {
                        pageMoveEndBySection(mPageSection, mTarget);
                        if (mPageSection != mSelectObjGroup || mTarget != mSelectObjIndex) {
                            updateBookInfo();
                        }
                    }
                    mLastTarget = -1;
                    mDragged = -1;
                    mScrollContainer.setEnabled(true);
                    mLongPress = false;
                    if (mStartTarget != mTarget) {
                        if (mGridViewListener != null) {
                            mGridViewListener.onChangePageIndex();
                        }
                    }
                    mModeChange = false;
                }                    
            } else if (!mTouchEnable && mLongPress && !mSelectMode) {
                if (this.name().equals("create_new_page_object")) {
                    mLongPress = false;
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (mTouchPageCheck) {
                        float pagePositionX = this.position().x;
                        float pagePositionY = this.position().y;
                        mPageSection = getSectionIndex(pagePositionY);
                        mLastPageSection = mPageSection;
                        mAddSectionCountCheck = mSectionInfoArrayList.size();
                        mDragged = getPageIndexBySection(mPageSection, pagePositionX, pagePositionY);
                        updateTouchObjectParameterBySection(mPageSection, mDragged);
                        mCreateSectionIndex = -1;
                        mTouchPageCheck = false;
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        Number3d worldPoint = new Number3d();
                        worldPoint = this.getGContext().getRenderer().getWorldCoord(x, y, 0);
                        mTouchPagePositionX = worldPoint.x;
                        mTouchPagePositionY = worldPoint.y;
                        mScrollContainer.setEnabled(false);
                        mPageTouchGapX = mTouchPagePositionX - pagePositionX;
                        mPageTouchGapY = mTouchPagePositionY + mGridViewStartGap - pagePositionY;
                    }
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    Number3d worldPoint = new Number3d();
                    worldPoint = this.getGContext().getRenderer().getWorldCoord(x, y, 0);
                    checkPageListMenuStatus(worldPoint.x, worldPoint.y);
                    float update3dPositionX = worldPoint.x - mPageTouchGapX;
                    float update3dPositionY = worldPoint.y - mPageTouchGapY;
                    update3dPositionY += mGridViewStartGap;
                    mPageSection = getSectionIndex(update3dPositionY);
                    this.position().x = update3dPositionX;
                    this.position().y = update3dPositionY;
                    this.position().z = 0.1f;
                    this.scale().x = 1.08f;
                    this.scale().y = 1.08f;
                    updateGridViewStatus(worldPoint.y);
                    mTarget = getPageIndexBySection(mPageSection, update3dPositionX, update3dPositionY);
                    if (mCreateSectionIndex == -1 && mAddSectionCountCheck == mSectionInfoArrayList.size()
                            && update3dPositionY < (mSectionInfoArrayList.get(mSectionInfoArrayList.size() - 1).getEndPosition() + 0.5f)) {
                        mCreateSectionIndex = mSectionInfoArrayList.size();
                        updateCreateSectionLineStatus();
                        createSectionItem(mCreateSectionIndex);
                    }
                    if (mCreateSectionIndex == -1 && update3dPositionY < (mSectionInfoArrayList.get(mPageSection).getEndPosition() + 1.5f)
                            && update3dPositionY >= (mSectionInfoArrayList.get(mPageSection).getEndPosition() + 0.5f)) {
                        if (mHandler != null && !mHandler.hasMessages(MSG_CREATE_SECTION_STEP_1) && !mHandler.hasMessages(MSG_CREATE_SECTION_STEP_2)) {
                            mHandler.sendEmptyMessageDelayed(MSG_CREATE_SECTION_STEP_1, 1000);
                        }
                    } else {
                        updateCreateSectionLineStatus();
                    }
                    if (mPageSection != mLastPageSection) {
                        if (mPageSection > mLastPageSection) {
                            updatePageInfoByScetionChange(mLastPageSection, mPageSection, mTarget);
                        } else if (mPageSection < mLastPageSection) {
                            if (mLastTarget != -1) {
                                updatePageInfoByScetionChange(mLastPageSection, mPageSection, mLastTarget);
                            } else {
                                updatePageInfoByScetionChange(mLastPageSection, mPageSection, mDragged);
                            }
                        }
                        mLastTarget = mTarget;
                        mLastPageSection = mPageSection;
                    }
                    if (mLastTarget != mTarget && mDragged != -1 && mTarget != -1) {
                        if (mStartTarget == -1) {
                            mStartTarget = mTarget;
                        }
                        updatePageIndexParameterBySection(mPageSection, mLastTarget);
                        mPageAnimationScroller.scrollTo(0, 0, 0);
                        mLastTarget = mTarget;
                        handleAnimation(true);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    float pagePositionX = this.position().x;
                    float pagePositionY = this.position().y;
                    mPageSection = getSectionIndex(pagePositionY);
                    mTarget = getPageIndexBySection(mPageSection, pagePositionX, pagePositionY);
                    updateCreateSectionLineStatus();
                    pageMoveEndBySection(mPageSection, mTarget);
                    if (mPageSection != mSelectObjGroup || mTarget != mSelectObjIndex) {
                        updateBookInfo();
                    }
                    if (mGridViewListener != null) {
                        mGridViewListener.onGridItemPicked(true);
                    }
                    mTouchPageCheck = false;
                    mLongPress = false;
                    updatePageSeleteStatus(this, false);
                    mLastTarget = -1;
                    mDragged = -1;
                    if (mStartTarget != mTarget) {
                        if (mGridViewListener != null) {
                            mGridViewListener.onChangePageIndex();
                        }
                    }
                    mModeChange = false;
                }
            } else if (!mLongPress) {
                // On press: remember the position, allow an add tap, and tint the tile.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mTouchPageCheck = false;
                    mAddPageable = true;
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    Number3d worldPoint = new Number3d();
                    worldPoint = this.getGContext().getRenderer().getWorldCoord(x, y, 0);
                    mTouchPagePositionX = worldPoint.x;
                    mTouchPagePositionY = worldPoint.y;
                    if (!mSelectMode) {
                        updatePageSeleteStatus(this, true);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // an out-of-grid touch position marks a touch that has already left the page
                    if (mTouchPagePositionX != Math.abs(mDisplayHeightParametr * 2)) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        Number3d worldPoint = new Number3d();
                        worldPoint = this.getGContext().getRenderer().getWorldCoord(x, y, 0);
                        if (mTouchPagePositionX > (worldPoint.x + 0.2f)
                                || mTouchPagePositionX < (worldPoint.x - 0.2f)
                                || mTouchPagePositionY > (worldPoint.y + 0.2f)
                                || mTouchPagePositionY < (worldPoint.y - 0.2f)) {
                            mTouchPagePositionX = Math.abs(mDisplayHeightParametr * 2);
                            mTouchPagePositionY = Math.abs(mDisplayHeightParametr * 2);
                            if (!mSelectMode) {
                                updatePageSeleteStatus(this, false);
                            }
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    Number3d worldPoint = new Number3d();
                    worldPoint = this.getGContext().getRenderer().getWorldCoord(x, y, 0);
                    // A release within 0.2 of the press is a tap. In select mode it toggles
                    // selection; otherwise it opens the page. On an add tile outside select mode,
                    // it creates a page.
                    if (mTouchPagePositionX < (worldPoint.x + 0.2f)
                            && mTouchPagePositionX > (worldPoint.x - 0.2f)
                            && mTouchPagePositionY < (worldPoint.y + 0.2f)
                            && mTouchPagePositionY > (worldPoint.y - 0.2f)) {
                        if (!this.name().equals("create_new_page_object")) {
                            if (mSelectMode) {
                                this.setSelected(!this.isSelected());
                                if (mGridViewListener != null) {
                                    mGridViewListener.onItemSelected(getSelectPageUuidData());
                                }
                            } else {
                                updatePageSeleteStatus(this, false);
                                launchFullPageStatus(this.name());
                            }
                        } else if (this.name().equals("create_new_page_object") && !mSelectMode && mAddPageable) {
                            // objIndex counts the pages through this section, giving the book
                            // position passed to createNewPage.
                            int objIndex = 0;
                            for (int i = 0; i < mSectionInfoArrayList.size(); i++) {
                                objIndex += mSectionInfoArrayList.get(i).getPageObjectArrayList().size() - 1;
                                for (int j = 0; j < mSectionInfoArrayList.get(i).getPageObjectArrayList().size(); j++) {
                                    if (this == mSectionInfoArrayList.get(i).getPageObjectArrayList().get(j).getPageObject()) {
                                        if (mGridViewListener != null && mGridViewListener.validPageAdd(mNoteBookJsonData.getTotalPage())) {
                                            createNewPage(i, mSectionInfoArrayList.get(i).getPageObjectArrayList().get(j).getPageStartIndex(), objIndex);
                                        }                                                      
                                    }
                                }
                            }
                        }
                    }
                    if (mHandler != null) {
                        if (mHandler.hasMessages(MSG_MOVE_SCROLL_VIEW)) {
                            mHandler.removeMessages(MSG_MOVE_SCROLL_VIEW);
                        }
                        if (mHandler.hasMessages(MSG_MOVE_SCROLL_VIEW_LOOP)) {
                            mHandler.removeMessages(MSG_MOVE_SCROLL_VIEW_LOOP);
                        }
                    }
                } else {
                    updatePageSeleteStatus(this, false);
                }
                mModeChange = false;
            }
            return super.dispatchTouchEvent(ray, event, list);
        }
    }
	
	/**
	 * Runs on the container handler's looper. Dialogs and toasts are re-posted to the GL surface
	 * view's Handler, which belongs to the UI thread the view is attached to.
	 */
	private class UiHandler extends GLHandler {

		public UiHandler(Looper _Looper, GLSurfaceView _glProxy) {
			super(_Looper, _glProxy);
	
		}

		@Override
		public void handleMessage(Message msg) {
			Handler handler = mGContext.getGLSurfaceView().getHandler();
			
			switch (msg.what) {
			case MSG_CREATE_SECTION_STEP_1:
				// Mark the section line as selected, then create the section a second later
				mSectionInfoArrayList.get(mPageSection).getSectionLineObject().setSelected(true);
				this.sendEmptyMessageDelayed(MSG_CREATE_SECTION_STEP_2, 1000);
				break;
			case MSG_CREATE_SECTION_STEP_2:
				// Unselect the section line and create the new section after it
				mCreateSectionIndex = mPageSection + 1;
				mSectionInfoArrayList.get(mPageSection).getSectionLineObject().setSelected(false);
				createSectionItem(mCreateSectionIndex);
				break;
			case MSG_DELETE_SECTION_DIALOG:
				handler.post(new Runnable() {
					@Override
					public void run() {
						showDeleteSectionDialog();
					}
				});
				break;
			case MSG_EDIT_SECTION_NAME_DIALOG:
				handler.post(new Runnable() {
					@Override
					public void run() {
						showEditSectionNameDialog();
					}
				});
				break;
			case MSG_LIST_MENU_EDIT:
				if(mGridViewListener != null) {
					Bundle data = msg.getData();
					if(data != null) {
						int editParameter = data.getInt("edit_parameter", -1);
						int positionX 	= data.getInt("position_x", -1); 
						int positionY	= data.getInt("position_y", -1);
						if(editParameter != -1) {
							mGridViewListener.onShowEditListView(editParameter, positionX, positionY);
						}
					}
				}
				break;
			case MSG_DESTROY_LIST_MENU:
				Bundle data = msg.getData();
				if(data != null) {
					int editParameter = data.getInt("edit_parameter", -1); 
					if(editParameter != -1) {
						mGridViewListener.onDestroyEditListView(editParameter);
					}
				}
				break;
			case MSG_PAGE_MOVE_DIALOG:
				handler.post(new Runnable() {
					@Override
					public void run() {
						showOptionDialog();
					}
				});
				break;
			case MSG_PAGE_MOVE_COMPLETE:
				Bundle moveCompleteBundel = msg.getData();
				if(moveCompleteBundel != null) {
					
					int index 		= moveCompleteBundel.getInt("move_to_section_index", -1);
					int pageCount 	= moveCompleteBundel.getInt("move_page_count", -1);
					
					if(index != -1) {
						String str = null;
						if(pageCount == 1) {
							str = String.format(getGContext().getContext().getResources().getString(R.string.gridview_single_page_move_complete), 
									mSectionInfoArrayList.get(index).getSectionName());
						} else if (pageCount > 1) {
							str = String.format(getGContext().getContext().getResources().getString(R.string.gridview_multi_page_data_move_complete), 
									mSectionInfoArrayList.get(index).getSectionName());
						}
						final String toast = str;
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getGContext().getContext(), toast, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
				break;
			case MSG_MAXIMUM_PAGE_DIALOG:
				handler.post(new Runnable() {
					@Override
					public void run() {
						showMaximumPagesDialog();
					}
				});
				break;
			// Each step moves the synthetic finger 3 pixels and re-arms through the loop message
			// after 10 ms. This continues until the scroll leaves the range from 0 to the end, or
			// the flag is cleared.
			case MSG_MOVE_SCROLL_VIEW:
				if(mMoveScrollView) {
					if(mScrollContainer.getScroll() >= 0 && mScrollContainer.getScroll() <= mScrollRangeValue) {
						mScrollPosition += (mScrollViewMoveType == MoveType.DOWN ? -3 : 3);
				        final MotionEvent event2 = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 0, mScrollPosition, 0);
				        if(mScrollContainer != null) {
							mScrollContainer.addMotionEvent(event2);
				        }
				        event2.recycle();
						sendEmptyMessage(MSG_MOVE_SCROLL_VIEW_LOOP);
					} else {
						// Clear scroll
						mMoveScrollView = false;
						final MotionEvent event3 = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
				        mScrollContainer.addMotionEvent(event3);
				        event3.recycle();
					}
				}
				break;
			case MSG_MOVE_SCROLL_VIEW_LOOP:
				// Continue Scroll
				if(mMoveScrollView) {
					sendEmptyMessageDelayed(MSG_MOVE_SCROLL_VIEW, 10);
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Edit button in a section header. On release, with touch enabled and not in select mode, it
	 * becomes the button the rename and delete dialogs act on. It then posts edit parameter 100,
	 * anchored at the touch x plus the button size and at the header's screen row.
	 */
	public class SectionEditButton extends Rectangle {

		public SectionEditButton(GContext _GContext, float _width, float _height,
				int _segmentsW, int _segmentsH) {
			super(_GContext, _width, _height, _segmentsW, _segmentsH);
		}
		
		@Override
		public boolean dispatchTouchEvent(Ray _Ray, MotionEvent _mEvent,
				ArrayList<Object3d> _pickedList) {
			
			if(!mTouchEnable) {
				return super.dispatchTouchEvent(_Ray, _mEvent, _pickedList);
			}
			
			if(mSelectMode) {
				return super.dispatchTouchEvent(_Ray, _mEvent, _pickedList);
			}
			int action = _mEvent.getAction();
			
			if (action == MotionEvent.ACTION_UP) {
				mSectionEditButton = this;
				if (this.name().equals("section_edit")) {
					if(mHandler != null) {
						Message msg = Message.obtain();
						msg.what = MSG_LIST_MENU_EDIT;
						
						Bundle data = new Bundle();
						Object3dContainer container = (Object3dContainer) parent();
						
						data.putInt("edit_parameter", 100);
						data.putInt("position_x", (int)_mEvent.getX() + getSectionEditButton2DSize());
						data.putInt("position_y", getSectionEditButton2DPositionY(container.position().y));
	
						msg.setData(data);
						mHandler.sendMessage(msg);
					}
				}
			}
			return super.dispatchTouchEvent(_Ray, _mEvent, _pickedList);
		}
	}

	
}
