package com.galdador.android.acernote.ui;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import buffalo3d.component.ScrollContainer;
import buffalo3d.core.GContext;
import buffalo3d.core.Object3d;
import buffalo3d.core.Object3dContainer;
import buffalo3d.util.CustomScroller;
import buffalo3d.vos.Color4;
import buffalo3d.vos.Number3d;

import com.galdador.android.acernote.GlobalApp;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.data.NoteBookJsonData;
import java.util.ArrayList;
import java.util.List;

public class RichNoteGridView extends Object3dContainer {

	private static final String TAG = "RichNoteGridView";
	private static final boolean BUILD_OBJECTS_CACHE = true;
	private static final int NUM_VERTICES_CACHE = 48;

	public static final int SCATTER_ANIMATION_DISTANCE = 350;
	private static final Color4 REARRANGE_PICK_PAGE_COLOR = new Color4(225, 225, 225, 225);
	private static final Color4 PAGE_NORMAL_COLOR = new Color4(255, 255, 255, 255);
	private static final Color4 PAGE_SELECT_BG_COLOR = new Color4(32, 32, 32, 196 );
	private static final float PAGE_ANI_OTHER_Z_POSTIONO = 0.0f;
	private static final int REARRANGE_ANIMATION_TIME = 500;
	private static final float REARRANGE_DONE_SCALE_VALUE = 1.0f;
	private static final float REARRANGE_PICK_PAGE_SCALE_VALUE = 1.08f;
	private static final String CREATE_PAGE_OBJECT_NAME = "create_new_page_object";
	/**
	 * Read once when the class loads, so the application context must already exist.
	 * Float.parseFloat throws NumberFormatException if the resource text is not a plain number.
	 */
	private static final float INIT_Y_POSITION = Float.parseFloat(GlobalApp
			.getContext().getString(R.dimen.book_grid_top_margin));
		

	// Update UI data type
	private static final int UPDATE_DELETE_SELECT_PAGE = 100;
	private static final int UPDATE_DELETE_SECTION_TAG = 101;
	private static final int UPDATE_DELETE_SECTION_TAG_WITH_PAGE = 102;
	private static final int UPDATE_MOVE_SELECT_PAGE = 103;
	private static final int ID_PAGE_DATA_MOVE = 1001;

	// Message type
	private static final int MSG_CREATE_SECTION_STEP_1 = 1;
	private static final int MSG_CREATE_SECTION_STEP_2 = 2;
	private static final int MSG_DELETE_SECTION_DIALOG = 3;
	private static final int MSG_EDIT_SECTION_NAME_DIALOG = 4;
	private static final int MSG_LIST_MENU_EDIT = 5;
	private static final int MSG_DESTROY_LIST_MENU = 6;
	private static final int MSG_PAGE_MOVE_DIALOG = 7;
	private static final int MSG_PAGE_MOVE_COMPLETE = 8;
	private static final int MSG_MAXIMUM_PAGE_DIALOG = 9;
	private static final int MSG_MOVE_SCROLL_VIEW = 15;
	private static final int MSG_MOVE_SCROLL_VIEW_LOOP = 16;

	/**
	 * Portrait puts 3 pages in a row and landscape puts 4; the row max drives both hit testing and
	 * row breaks.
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

	private enum MoveType {
		UP, DOWN
	}
	
	
	private ScrollContainer mScrollContainer = null;
	private Object3dContainer mViewContainer;
	private BitmapManager mBitmapManager = null;

	private CustomScroller mPageAnimationScroller;

	private boolean mDestroyed = false;
	protected int mDragged = -1;
	// Record drop page index
	protected int mLastTarget = -1;
	// Drop page index
	private int mTarget = -1;
	protected boolean mLongPress = false;
	protected boolean mTouchPageCheck = false;
	protected boolean mAddPageable = false;

	private Handler mPortalHandler = null;
	private Handler mHandler = null;

	private ArrayList<String> mThumbnailPath = new ArrayList<String>();
	private ArrayList<ImageData> mThumbnailBitmap = new ArrayList<ImageData>();

	private int mPageSection = 0;
	private int mLastPageSection = 0;

	private int mStartTarget = 0;
	private int mSelectObjIndex = 0;
	private int mSelectObjGroup = 0;

	private float mGridViewStartGap = 0;
	private int mBookTemplate = 0;
	private Bitmap mMicroTemplate;

	// Touch page position in grid view
	private float mTouchPagePositionX = 0.0f;
	private float mTouchPagePositionY = 0.0f;

	// Move Scroll view type
	private MoveType mScrollViewMoveType = null;

	// Touch move gap in grid view
	private float mPageTouchGapX = 0.0f;
	private float mPageTouchGapY = 0.0f;

	private Object3d mSelectPageObject = null;

	// section edit button
	private Object3d mSectionEditButton = null;

	// Add section
	private int mAddSectionCountCheck = 0;
	private int mCreateSectionIndex = 0;

	// Delete section index
	private int mDeleteSectionIndex = 0;

	// Move to section index
	private int mMoveToSectionIndex = 0;
	private ArrayList<SectionObjectData> mSectionInfoArrayList = new ArrayList<SectionObjectData>();

	// Cache last orientation
	private int mCacheOrientation;
	private int mLastOrientation;

	// Select mode
	private boolean mSelectMode = false;

	// Mode change flag
	private boolean mModeChange = false;

	private boolean mTouchEnable;

	private NoteBookJsonData mNoteBookJsonData;
	private String mBookUuid;
	private float mScrollRangeValue = 0.0f;
	private int mScrollPosition;
	private float mViewScrollValue = 0;
	private float mViewLastScrollValue = 0;

	// Orientation Parameter
	private OrientationParameter mOrientationParameter = null;

	private AcerStyleDialog mReviseSectionNameDialog = null;
	private AcerStyleDialog mDeleteSectionDialog = null;
	private AcerStyleListDialog mPageMoveListDialog = null;
	private AcerStyleDialog mMaximumPageDialog = null;

	private boolean mGridFocus = false;
	private boolean mCheckMoveScrollView = false;
	private boolean mUpdateUiData = false;
	private boolean mMoveScrollView = false;
	// When change Section or Book Load New Book Info 
	private boolean mbLoadNewBookInfo = false;

	private float mMoveViewDownStart = 0.0f;
	private float mMoveViewDownEnd = 0.0f;
	private float mMoveViewUpStart = 0.0f;
	private float mMoveViewUpEnd = 0.0f;

	private int mUpdateUiDataType = 0;

	private GridViewListener mGridViewListener = null;
	private boolean mAnimationStart = false;

	// Scale value
	private float mSelectIconSize = 0.0f;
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
		boolean validPageAdd(int sectionIndex);
	}

	private buffalo3d.listeners.OnClickListener mClickListener = new buffalo3d.listeners.OnClickListener() {

		@Override
		public void onClick(Object3d object, List<Object3d> picked,
				Number3d intersection) {
		}
	};

	private buffalo3d.listeners.OnTouchListener mTouchListener = new buffalo3d.listeners.OnTouchListener() {

		@Override
		public boolean onTouch(Object3d object, MotionEvent event,
				List<Object3d> picked, Number3d intersection) {
			// A new press clears any earlier long press; UP or CANCEL re-enables scrolling only
			// while touch is enabled.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mLongPress = false;
			} else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (mTouchEnable) {
					mScrollContainer.setEnabled(true);
				}
				if (object != null) {
					// Restores the normal scale of a picked page. The create-page object and
					// select mode are left alone because long click never enlarges them.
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

			// Returns false so the event keeps flowing to the other listeners.
			return false;
		}
	};

	private buffalo3d.listeners.OnLongClickListener mLongClickListener = new buffalo3d.listeners.OnLongClickListener() {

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
				// This object is replaced by the next call's result.
				Number3d  leftBorder  = new Number3d();

				// World coordinate of the bottom-right pixel. Assuming the view is centred, resX
				// is pixels per world unit, e.g. width 800 and |x| 2.0 give 200.
				leftBorder = getGContext().getRenderer().getWorldCoord(width, height, 0);
				resX = (float) width / Math.abs(leftBorder.x * 2);

				if (mHandler != null && isPageObject(object)) {
					// Remember select page object
					mSelectPageObject = object;
					mScrollContainer.setEnabled(false);
					if (mGridViewListener != null && !mTouchEnable) {
						mGridViewListener.onGridItemPicked(false);
					}

					if (object.name().equals(CREATE_PAGE_OBJECT_NAME)) {
						// When no new data can be added, the long click is not consumed and no
						// menu is shown.
						if (!checkCanAddNewData()) {
							return false;
						} else {
							// Create page long click
							Message opMsg = Message.obtain();
							opMsg.what = MSG_LIST_MENU_EDIT;
							Bundle opbun = new Bundle();
							// 200 marks the create-page menu and 300 marks the edit menu of an
							// existing page.
							opbun.putInt("edit_parameter", 200);
							// Shifts world x so the left screen edge is 0, then converts to
							// pixels. For example, x 0.35 with |left x| 2.0 and resX 200 gives
							// 400. The y value uses the same scale with its axis flipped.
							opbun.putInt("position_x",
									(int) (((intersection.x - 0.35f + Math.abs(leftBorder.x)) * resX)));
							opbun.putInt("position_y",
									(int) (((Math.abs(leftBorder.y) - (intersection.y + 0.35f)) * resX)));
							opMsg.setData(opbun);
							mHandler.sendMessage(opMsg);

							// Cleared so the create-page object is never treated as a dragged
							// page.
							mLongPress = false;
							return true;
						}
					}

					//Remember scroll value
					mViewLastScrollValue = mViewScrollValue;

					// Get select page object position
					getSelectObjPosition(object);

					// Change page status
					updatePageSeleteStatus(object, true);
					// Change page icon size
					object.scale().x = REARRANGE_PICK_PAGE_SCALE_VALUE;
					object.scale().y = REARRANGE_PICK_PAGE_SCALE_VALUE;

					// Press icon , edit and delete
					Message edit = Message.obtain();
					edit.what = MSG_LIST_MENU_EDIT;
					Bundle emptyData = new Bundle();
					emptyData.putInt("edit_parameter", 300);
					emptyData
							.putInt(
									"position_x",
									(int) ((intersection.x - 0.35f + Math.abs(leftBorder.x)) * resX));
					emptyData
							.putInt(
									"position_y",
									(int) ((Math.abs(leftBorder.y) - (intersection.y + 0.35f)) * resX));
					edit.setData(emptyData);
					mHandler.sendMessage(edit);
				}
			}

			return false;
		}
	};

	private AcerStyleListDialog.OnListSelectedListener mOnListSelectedListener = new AcerStyleListDialog.OnListSelectedListener() {

		@Override
		public void onSelected(int id, int which) {
			switch (id) {
			case ID_PAGE_DATA_MOVE:
				if (mGridViewListener != null) {
					mGridViewListener
							.onUpdateUiTypeParameter(500, 0, 0);
				}
				// Only flags are set here. The move itself runs in updateScene on the next frame.
				updateSeleteObjectStatus(mSelectPageObject);
				mMoveToSectionIndex = which;
				mUpdateUiDataType = UPDATE_MOVE_SELECT_PAGE;
				mUpdateUiData = true;
				break;
			}
		}
	};

	public RichNoteGridView(GContext gameContext, BitmapManager bitmapManage,
			Handler handler) {
		super(gameContext);

		// bitmap manage
		mBitmapManager = bitmapManage;

		// Handler
		mPortalHandler = handler;

		loadBookThumbnailPage();
	}

	private void loadBookThumbnailPage() {
		// Only bitmaps whose name contains the current book's folder are kept. While mBookUuid is
		// null, every bitmap is dropped.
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

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Created here rather than in the constructor because it needs the view's handler and GL
		// surface view.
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

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// During a mode change the scroll container keeps its current enabled state.
		if (null != mScrollContainer && !mModeChange) {
			mScrollContainer.setEnabled(enabled);
		}
		mTouchEnable = enabled;
		setSectionEditDisplayStatus(mTouchEnable);
		// A synthetic CANCEL goes through the touch listener so a picked page gets its normal
		// scale back when input is disabled.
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

	public float getVisibleHeight() {
		float vHeight = 0;
		float tempY = 0;
		int bookRowMax = getBookRowMax();

		// At least one section must exist; get(0) throws on an empty list. The offset is 0.7 +
		// 0.54 * 0.25 = 0.835, so a start of 2.0 gives 2.835.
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
				// Only the first page of each row is checked; that row's top sits 1.1 lower for
				// each row index.
				if (i % bookRowMax == 0) {
					// 1 is Configuration.ORIENTATION_PORTRAIT. Landscape allows an extra 0.5
					// before a row counts as off screen.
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
	
	public void scrollTo(int top,int localtop) {
		if (mScrollContainer != null) {
			mScrollContainer.scrollTo(0.0f, top, localtop);
		}
	}
	
	public void initScene() {

	}

	public void updateScene() {
		// Set textures
		doImageUpdates();

		// Book info and UI data are updated before the cache checks so that those checks see the
		// current children.
		if (mbLoadNewBookInfo){
			mbLoadNewBookInfo = false;
			loadNewBookInfo();
		}
		// Update book UI data
		if (mUpdateUiData) {
			updateBookUiData();
			mUpdateUiData = false;
		}

		boolean isHasCache = false;
		boolean isNeedCache = false;

		// isHasCache ends true only if every cache-enabled child already has a cache. It is false
		// if any of them lacks one, or if none is cache-enabled.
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
				// Every cache-enabled child must be a PageRectangle, or this cast throws.
				PageRectangle rr = (PageRectangle) obj;
				if (rr.isCacheDirty()) {
					isNeedCache = true;
					break;
				}
			}
		}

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

	private int getPageIndexBySection(int selectSectionIndex, float intersectionX,
			float intersectionY) {
		int value_x = 0;
		int value_y = 0;
		int pageIndex = 0;
		float pageWidth = 0;
		float pageheight = 0;
		float sectionStartPosition = 0f;

		// Hit point is moved 0.5 down and half a page width (0.325) right before dividing into
		// cells.
		intersectionY = intersectionY - 0.5f;
		intersectionX = intersectionX + 0.65f / 2;

		// selectSectionIndex must be a valid section index, or this get throws.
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
			// Cells are 0.75 wide and 1.1 tall, and the int cast truncates toward zero. In
			// portrait (init x -1.0), x -0.2 becomes 0.125, and (0.125 + 1.0 + 0.1) / 0.75 = 1.63
			// gives column 1.
			value_x = (int) ((intersectionX 
					- mOrientationParameter.getGridViewInitX() + 0.1f) / pageWidth);
			
			value_y = (int) ((sectionStartPosition - intersectionY + 0.1f) / pageheight);
		}

		// Touches past the last column map to the last column.
		if (value_x > mOrientationParameter.getRowMax() - 1) {
			value_x = mOrientationParameter.getRowMax() - 1;
		}

		// Find select page old index
		pageIndex = mOrientationParameter.getRowMax() * value_y + value_x;

		int sectionArrayListSize = mSectionInfoArrayList.get(selectSectionIndex)
				.getPageObjectArrayList().size();

		// Result is clamped to the section's pages. An empty section yields -1.
		if (pageIndex >= sectionArrayListSize) {
			pageIndex = sectionArrayListSize - 1;
		} else if (pageIndex < 0) {
			pageIndex = 0;
		}

		return pageIndex;
	}
	
	private void updateTouchObjectParameterBySection(int selectSectionIndex,
			int index) {
		// Find other touch gap object
		for (PageObjectData pageObjectData : mSectionInfoArrayList.get(
				selectSectionIndex).getPageObjectArrayList()) {
			// A start index of -1 excludes the page from the layout animation.
			if (pageObjectData.getPageStartIndex() == index) {
				pageObjectData.setPageStartIndex(-1);
				pageObjectData.setPageEndIndex(-1);
			}
		}
	}

	/**
	 * Pages between the drag source and the drop target shift by one place. Dragging from 2 to 5
	 * moves pages 3..5 to 2..4, and dragging from 5 to 2 moves 2..4 to 3..5. Once a previous drop
	 * exists (lastTarget != -1), that drop is used as the source instead of mDragged.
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

						// The create-page object always ends at size - 1, so it stays last.
						if (re.getPageName().equals(CREATE_PAGE_OBJECT_NAME)) {
							re.setPageEndIndex(datas.getPageObjectArrayList()
									.size() - 1);
						} else {
							re.setPageEndIndex(pageStartIndex);
						}

					}
				}
			} else {
				// Pages in other sections keep their place: end index equals start index.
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
	 * With isStartAnimation, every page is laid out. Otherwise only pages whose start and end
	 * indices differ are animated, and pages with start -1 are always skipped.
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

	
}
