package com.galdador.android.acernote.ui;
import android.os.Handler;
import android.view.MotionEvent;

import buffalo3d.component.ScrollContainer;
import buffalo3d.core.Object3d;
import buffalo3d.core.Object3dContainer;
import buffalo3d.objectPrimitives.Rectangle;
import buffalo3d.util.CustomScroller;
import buffalo3d.vos.Number3d;
import buffalo3d.vos.Ray;
import com.galdador.android.acernote.data.NoteBookJsonData;
import java.util.ArrayList;

/**
 * This container lays pages out in sections. It supports tapping, selecting and long-press drag
 * reordering of pages.
 */
public class RichNoteGridView extends Object3dContainer {

    private ScrollContainer mScrollContainer;
    
    //pagelist edge information
    private float mGridViewStartGap;

    //grid view touch information
    protected int mDragged = -1;
    protected int mLastTarget = -1;
    private int mStartTarget;
    private int mTarget = -1;
    protected boolean mLongPress = false;
    protected boolean mTouchPageCheck = false;
    protected boolean mAddPageable = false;
    private float mTouchPagePositionX;
    private float mTouchPagePositionY;
    private float mPageTouchGapX;
    private float mPageTouchGapY;
    private boolean mTouchEnable;
    private float mDisplayHeightParametr;

    //grid view section information
    private int mSelectObjGroup;
    private int mSelectObjIndex;
    private int mPageSection;
    private int mLastPageSection;
    private float mViewScrollValue = 0;
    private ArrayList<SectionObjectData> mSectionInfoArrayList = new ArrayList<SectionObjectData>();
    private int mCreateSectionIndex;
    private int mAddSectionCountCheck;

    private NoteBookJsonData mNoteBookJsonData;
    
    private boolean mSelectMode = false;
    private CustomScroller mPageAnimationScroller;
    private int mScrollPosition;
    private boolean mMoveScrollView = false;
    private Handler mHandler;
    private boolean mModeChange;
    private GridViewListener mGridViewListener;
    
    /**
     * This is one page tile. Its touch handling splits into a drag with touch enabled, a drag with
     * touch disabled, and plain taps when no long press is active.
     */
    public class PageRectangle extends Rectangle {
        @Override
        public boolean dispatchTouchEvent(Ray ray, MotionEvent event,
                ArrayList<Object3d> list) {
            // mTarget is cleared on every event and is -1 unless a move or up computes a hit.
            mTarget = -1;
            if (mTouchEnable && mLongPress && !mSelectMode) {
                // The create-new-page tile cannot be dragged. It ends the long press and consumes
                // the event without calling super.
                if (this.name().equals("create_new_page_object")) {
                    mLongPress = false;
                    return true;
                }                
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // The first move after a long press records the drag start: section, dragged
                    // index, and the finger's offset from the page.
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
                        // The grab offset subtracts mViewScrollValue, so the page stays under the
                        // same finger point while the view is scrolled. With a touch at y 2.0,
                        // scroll 0.5 and page y 1.0, the gap is 0.5. A move to 2.4 then places the
                        // page at 2.4 - 0.5 - 0.5 = 1.4.
                        mPageTouchGapY = mTouchPagePositionY - mViewScrollValue - pagePositionY;
                    }
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    Number3d worldPoint = new Number3d();
                    worldPoint = this.getGContext().getRenderer().getWorldCoord(x, y, 0);
                    checkPageListMenuStatus(worldPoint.x, worldPoint.y);
                    float update3dPositionX = worldPoint.x - mPageTouchGapX;
                    float movePositionY;
                    // After a mode change the page follows the finger's y directly, ignoring the
                    // grab offset.
                    if (mModeChange) {
                        movePositionY = worldPoint.y;
                    } else {
                        movePositionY = worldPoint.y - mPageTouchGapY;
                    }                        
                    float update3dPositionY = movePositionY - mViewScrollValue;
                    this.position().x = update3dPositionX;
                    this.position().y = update3dPositionY;
                    // The dragged page is raised to z 0.1 and scaled 1.08 so it draws above the
                    // grid.
                    this.position().z = 0.1f;
                    this.scale().x = 1.08f;
                    this.scale().y = 1.08f;
                    mPageSection = getSectionIndex(update3dPositionY);
                    mTarget = getPageIndexBySection(mPageSection, update3dPositionX, update3dPositionY);
                    // A new section is created at most once per drag, when the page passes the
                    // last section's end plus 0.5. Setting mCreateSectionIndex keeps this false
                    // until the next drag start resets it to -1. The list must not be empty here.
                    if (mCreateSectionIndex == -1 && mAddSectionCountCheck == mSectionInfoArrayList.size()
                            && update3dPositionY < (mSectionInfoArrayList.get(mSectionInfoArrayList.size() - 1).getEndPosition() + 0.5f)) {
                        mCreateSectionIndex = mSectionInfoArrayList.size();
                        updateCreateSectionLineStatus();
                        createSectionItem(mCreateSectionIndex);
                    }
                    // Holding the page between 0.5 and 1.5 past its section's end queues message 1
                    // after 1000 ms. It is not queued while message 1 or 2 is already pending, so
                    // staying in the band does not pile up messages. mPageSection must be a valid
                    // index into the section list.
                    if (mCreateSectionIndex == -1 && update3dPositionY < (mSectionInfoArrayList.get(mPageSection).getEndPosition() + 1.5f)
                            && update3dPositionY >= (mSectionInfoArrayList.get(mPageSection).getEndPosition() + 0.5f)) {
                        if (mHandler != null && !mHandler.hasMessages(1) && !mHandler.hasMessages(2)) {
                            mHandler.sendEmptyMessageDelayed(1, 1000);
                        }
                    } else {
                        updateCreateSectionLineStatus();
                    }
                    // When the page moves to a later section, the current target is passed. When
                    // it moves to an earlier one, the last target is passed, or the dragged index
                    // if no target was hit yet.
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
                    // Reordering runs only when the hovered index changed and both indices are
                    // valid. mStartTarget keeps the first target, and ACTION_UP compares against
                    // it to decide on onChangePageIndex.
                    if (mLastTarget != mTarget && mDragged != -1 && mTarget != -1) {
                        if (mStartTarget == -1) {
                            mStartTarget = mTarget;
                        }
                        updatePageIndexParameterBySection(mPageSection, mLastTarget);
                        // The scroller is reset to 0 before handleAnimation(true), so each reorder
                        // animates from the start.
                        mPageAnimationScroller.scrollTo(0, 0, 0);
                        mLastTarget = mTarget;
                        handleAnimation(true);
                    }
                    // The container scrolls only while the finger is in the auto-scroll zone.
                    if (checkMoveScrollView(worldPoint.x, worldPoint.y)) {
                        updateScrollContainerPosition3d(movePositionY, y);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mMoveScrollView = false;
                    // A synthetic ACTION_UP at mScrollPosition ends the scroll container's own
                    // gesture. The event comes from obtain and is recycled right after it is
                    // handed over.
                    MotionEvent scrollEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, mScrollPosition, 0);
                    mScrollContainer.addMotionEvent(scrollEvent);
                    scrollEvent.recycle();
                    if (mHandler != null) {
                        // Messages 15 and 16 are dropped so they do not fire after the finger is
                        // lifted.
                        if (mHandler.hasMessages(15)) {
                            mHandler.removeMessages(15);
                        }
                        if (mHandler.hasMessages(16)) {
                            mHandler.removeMessages(16);
                        }
                    }
                    float pagePositionX = this.position().x;
                    float pagePositionY = this.position().y;
                    mPageSection = getSectionIndex(pagePositionY);
                    mTarget = getPageIndexBySection(mPageSection, pagePositionX, pagePositionY);
                    updateCreateSectionLineStatus();
                    if (mTarget != -1 && mDragged != -1) {
                        pageMoveEndBySection(mPageSection, mTarget);
                        // Book info is rewritten only when the drop position differs from the
                        // selected group and index.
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
                        // This mode has no auto-scroll, so the container is disabled for the whole
                        // drag.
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
                    // This branch updates the grid from the finger's y instead of scrolling the
                    // container.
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
                        if (mHandler != null && !mHandler.hasMessages(1) && !mHandler.hasMessages(2)) {
                            mHandler.sendEmptyMessageDelayed(1, 1000);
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
                        // The drop is reported and the tile's highlight is cleared, unlike the
                        // touch-enabled branch.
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
                // The down point is stored in world units for the tap test, and the page is
                // highlighted outside select mode.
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
                        // Moving more than 0.2 world units on either axis turns the touch from a
                        // tap into a drag-away.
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
                    // A tap means lifting within 0.2 of the down point on both axes, with strict
                    // bounds.
                    if (mTouchPagePositionX < (worldPoint.x + 0.2f)
                            && mTouchPagePositionX > (worldPoint.x - 0.2f)
                            && mTouchPagePositionY < (worldPoint.y + 0.2f)
                            && mTouchPagePositionY > (worldPoint.y - 0.2f)) {
                        if (!this.name().equals("create_new_page_object")) {
                            if (mSelectMode) {
                                // In select mode a tap toggles selection and reports the selected
                                // uuids.
                                this.setSelected(!this.isSelected());
                                if (mGridViewListener != null) {
                                    mGridViewListener.onItemSelected(getSelectPageUuidData());
                                }
                            } else {
                                updatePageSeleteStatus(this, false);
                                launchFullPageStatus(this.name());
                            }
                        } else if (this.name().equals("create_new_page_object") && !mSelectMode && mAddPageable) {
                            // objIndex adds (object count - 1) for each section up to and
                            // including the one holding this create object. With sections of 4 and
                            // 3 objects and a hit in the second, the value is 3 + 2 = 5.
                            int objIndex = 0;
                            for (int i = 0; i < mSectionInfoArrayList.size(); i++) {
                                objIndex += mSectionInfoArrayList.get(i).getPageObjectArrayList().size() - 1;
                                for (int j = 0; j < mSectionInfoArrayList.get(i).getPageObjectArrayList().size(); j++) {
                                    if (this == mSectionInfoArrayList.get(i).getPageObjectArrayList().get(j).getPageObject()) {
                                        // A page is created only when the listener exists and
                                        // accepts the notebook's current total page count. The
                                        // loops do not stop after a match.
                                        if (mGridViewListener != null && mGridViewListener.validPageAdd(mNoteBookJsonData.getTotalPage())) {
                                            createNewPage(i, mSectionInfoArrayList.get(i).getPageObjectArrayList().get(j).getPageStartIndex(), objIndex);
                                        }                                                      
                                    }
                                }
                            }
                        }
                    }
                    if (mHandler != null) {
                        if (mHandler.hasMessages(15)) {
                            mHandler.removeMessages(15);
                        }
                        if (mHandler.hasMessages(16)) {
                            mHandler.removeMessages(16);
                        }
                    }
                } else {
                    // Any other action clears the highlight.
                    updatePageSeleteStatus(this, false);
                }
                mModeChange = false;
            }
            // Every event that is not consumed above still reaches the base rectangle.
            return super.dispatchTouchEvent(ray, event, list);
        }
    }
           
}
