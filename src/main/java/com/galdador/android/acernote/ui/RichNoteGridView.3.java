package com.galdador.android.acernote.ui;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;

import buffalo3d.component.ScrollContainer;
import buffalo3d.core.Object3d;
import buffalo3d.core.Object3dContainer;
import buffalo3d.util.CustomScroller;
import buffalo3d.vos.Number3d;

import com.galdador.android.acernote.GlobalApp;
import com.galdador.android.acernote.NoteLog;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.data.NoteBookJsonData;
import com.galdador.android.acernote.data.NoteBookUtils;
import com.galdador.android.acernote.data.NoteSectionData;
import com.galdador.android.nativebitmap.NativeBitmap;
import java.util.ArrayList;
import java.util.List;

public class RichNoteGridView extends Object3dContainer {
    /**
     * Read once at class load from a resource string. A value that does not parse as a float fails
     * class initialisation.
     */
    private final static float INIT_Y_POSITION = Float.parseFloat(GlobalApp.getContext().getString(R.dimen.book_grid_top_margin));

    // Book UUID
    private String mBookUuid;
    private float mViewScrollValue = 0.0f;

    private NoteBookJsonData mNoteBookJsonData;
    private int mBookTemplate = 0;

    /**
     * Container of all page object view
     */
    private Object3dContainer mViewContainer;
    private ScrollContainer mScrollContainer;

    private CustomScroller mPageAnimationScroller;
    private ArrayList<SectionObjectData> mSectionInfoArrayList = new ArrayList<SectionObjectData>();

    /**
     * Display parameter
     */
    private OrientationParameter mOrientationParameter;
    private int mLastOrientation;
    private int mCacheOrientation;
    private float mDisplayHeightParametr;

    private float mScrollRangeValue;

    private boolean mGridFocus = false;
    private boolean mMoveScrollView = false;
    private int mScrollPosition;
    private MoveType mScrollViewMoveType;
    private float mMoveViewUpStart;
    private float mMoveViewUpEnd;
    private float mMoveViewDownStart;
    private float mMoveViewDownEnd;
    private boolean mbLoadNewBookInfo = false;

    private Handler mHandler;

    /**
     * Touch listener mode
     */
    private boolean mTouchEnable;

    private buffalo3d.listeners.OnClickListener mClickListener = new buffalo3d.listeners.OnClickListener() {
        @Override
        public void onClick(Object3d object3d, List<Object3d> pIntersectObjects, Number3d _3DCoord) {
        }
    };

    /**
     * Auto-scrolls the grid while a drag is near the top or bottom edge. y is the 3D position and
     * y2d the screen position used for the synthetic events. Entering the outer band sends one
     * ACTION_DOWN and message 15. Falling back into the inner band sends the matching ACTION_UP.
     * mMoveScrollView keeps DOWN and UP paired. This always returns false.
     */
    private boolean updateScrollContainerPosition3d(float y,int y2d) {
        // top
        if(y > mMoveViewUpEnd && mViewScrollValue > 0){
            if(y <= mMoveViewUpStart){
                if(mMoveScrollView){
                    mMoveScrollView = false;
                    if(mHandler != null){
                        // Pending messages 15 and 16 are dropped so that no scroll step runs after
                        // the synthetic ACTION_UP.
                        if (mHandler.hasMessages(15)) {
                            mHandler.removeMessages(15);
                        }
                        if (mHandler.hasMessages(16)) {
                            mHandler.removeMessages(16);
                        }
                    }
                    final MotionEvent moveEvent =
                            MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                    MotionEvent.ACTION_UP, 0.0f, mScrollPosition, 0);
                    mScrollContainer.addMotionEvent(moveEvent);
                    // The event is recycled right after it is handed to the scroll container.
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
                        mHandler.sendEmptyMessage(15);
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
                        if (mHandler.hasMessages(15)) {
                            mHandler.removeMessages(15);
                        }
                        if (mHandler.hasMessages(16)) {
                            mHandler.removeMessages(16);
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
                        mHandler.sendEmptyMessage(15);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Maps a 3D y position to a section index. Positions decrease downward, with a 0.75 offset on
     * both bounds. Above the first section this returns 0, below the last it returns the last
     * index, and an empty list gives 0. With sections spanning 10 to 6 and 6 to 2, y = 7 gives 0
     * (10.75 > 7 >= 6.75), and y = 1 gives 1.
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
     * Moves the dragged page from the old section to the new one and lays the sections out again.
     * The dragged page is the entry whose start index is -1. Page indexes shift by one on the side
     * that loses or gains it, and only sections after the new one are repositioned at once. The
     * rest animate once the scroller is reset at the end.
     */
    private void updatePageInfoByScetionChange(int oldSectionIndex, int newSectionIndex, int pageIndex) {
        //reset page animation indexes of the affected sections
        if (oldSectionIndex < newSectionIndex) {
            for (PageObjectData pageDataTemp : mSectionInfoArrayList.get(oldSectionIndex)
                    .getPageObjectArrayList()) {
                // The trailing create-new-page entry moves back one slot because the old section
                // is losing a page. For example, 3 pages plus the create entry make 4 entries, and
                // the dragged page is still in the list here, so the create entry ends at 4 - 2 =
                // 2.
                if (pageDataTemp.getPageName().equals("create_new_page_object")) {
                    pageDataTemp.setPageEndIndex(mSectionInfoArrayList.get(oldSectionIndex)
                            .getPageObjectArrayList().size() - 2);
                }
                pageDataTemp.resetPageAniIndex();
            }

            for (PageObjectData pageDataTemp : mSectionInfoArrayList.get(newSectionIndex)
                    .getPageObjectArrayList()) {
                pageDataTemp.resetPageAniIndex();
                // Pages at or after the drop index in the target section animate one slot forward
                // to make room.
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
                // Here the old section lies below the target, and its pages at or after pageIndex
                // animate one slot back.
                if (pageDataTemp.getPageStartIndex() >= pageIndex) {
                    pageDataTemp.setPageEndIndex(pageDataTemp.getPageStartIndex() - 1);
                }
            }
        }

        // The dragged entry is detached from the old list only after both sections' indexes have
        // been set, so the size-based index above still counts it.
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
            // Sections above the lower of the two indexes keep their positions, so they are
            // skipped.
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
                // Reading index positionType - 1 assumes each section's stored index equals its
                // position in mSectionInfoArrayList.
                lastPosition = mSectionInfoArrayList.get(positionType - 1).getEndPosition();
                nowPosition = lastPosition - sectionObjectDataTemp.getSectionContainerHeight(
                        mOrientationParameter.getRowMax());
                sectionObjectDataTemp.setStartPosition(lastPosition);
                sectionObjectDataTemp.setEndPosition(nowPosition);
            } else {
                // The first section is anchored at the display height less the top margin. Each
                // later one starts where the previous one ends. Y decreases downward, so end =
                // start - height.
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

            // Only sections after the target section have their pages placed instantly. The target
            // and the sections before it are left to the animation.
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
                    // Index size - 1 is the trailing create-new-page entry, so a drop on or past
                    // it lands just before it, at size - 2.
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

        // The scroller is reset to zero before the animation starts, so the index changes above
        // play from their beginning.
        mPageAnimationScroller.scrollTo(0, 0, 0);
        handleAnimation(true);
    }

    /**
     * Builds one SectionObjectData per section. Each holds its pages plus a trailing
     * create-new-page entry at index pageList.size(). Sections are appended, and index
     * sectionCount - 1 is read back, so the list has to start empty.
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
            // The total page count comes from the stored page sum, not from the size of the UUID
            // list.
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

        // The scroll range is the end of the last section. A book with no sections makes get(-1)
        // throw here.
        setScrollRangeValue(mSectionInfoArrayList.get(mSectionInfoArrayList.size() - 1).getEndPosition());
    }

    public String getBookUuid() {
        return mBookUuid;
    }

    /**
     * A non-null UUID flags the book for reloading. A null one leaves the flag as it was.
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

    public void onPause() {
        handleUnloadPageThumbnail();
    }

    /**
     * The order matters. The display parameters and orientation must be set before loadBookInfo
     * computes positions. The section data must exist before page rectangles are created from it.
     */
    private void loadNewBookInfo() {
        getDisplayParameter();
        onDestroyForReload();
        initScrollContainer();

        NoteLog.info("######  mBookUuid: " + mBookUuid);
        checkOrientation();
        mCacheOrientation = mLastOrientation;
        loadBookInfo(mBookUuid);
        decodeNewPageResource();

        // Texture bitmaps come from native memory when it can be allocated, and otherwise from the
        // default allocator.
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
            // Section line objects are created only when the grid has focus.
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
        // This restores the previous scroll offset for the rebuilt content.
        mScrollContainer.scrollTo(0.0f, mViewScrollValue, 10);

        setSectionEditDisplayStatus(mTouchEnable);
        setSectionLineVisible(mGridFocus);
    }

    /**
     * Selection is cleared before each page's resources are deleted. Entries without a page object
     * are skipped.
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
     * Section backgrounds, section text and lines get no listeners, so only other objects respond
     * to touch, click and long click.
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

    private void removePageListener(Object3d object3d) {
        object3d.setOnLongClickListener(null);
        object3d.setOnTouchListener(null);
        object3d.setOnClickListener(null);
    }

    private enum PageDefaultThumbnail {
        UNDEFINED, TEMPLATE, CREATE_PAGE
    }

    private enum MoveType {
        UP, DOWN
    }
}
