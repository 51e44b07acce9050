package com.galdador.android.acernote.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import buffalo3d.component.TextObject;
import buffalo3d.core.GContext;
import buffalo3d.core.Object3d;
import buffalo3d.core.Object3dContainer;
import buffalo3d.objectPrimitives.Rectangle;
import buffalo3d.vos.Color4;
import buffalo3d.vos.GLConfiguration;
import buffalo3d.vos.Number3d;

import com.galdador.android.acernote.GlobalApp;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.data.NoteBookJsonData;
import java.util.ArrayList;
import java.util.Iterator;

public class RichNoteGridView extends Object3dContainer {
    /**
     * Only the five named decoration objects are excluded, so "create_new_page_object" counts as a
     * page.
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
     * Orientations other than portrait or landscape leave mOrientationParameter unchanged, and it
     * stays null if none was ever seen. mLastOrientation is still recorded.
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
     * Reads the configuration directly instead of mOrientationParameter. Anything that is not
     * portrait yields the landscape row count.
     */
    private int getBookRowMax() {
        int orientation = this.getGContext().getContext().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return OrientationParameter.PORTRAIT.getRowMax();
        } else {
            return OrientationParameter.LANDSCAPE.getRowMax();
        }
    }

    public static interface GridViewListener {
        public void onDestroyEditListView(int delayMs);
        public void onShowEditListView(int x, int y, int delayMs);
        public void onScrollRangeChanged(float value);
        public void onItemSelected(String[] pagePath);
        public void onUpdateUiTypeParameter(int type, int value, int position);
        public void onGridItemPicked(boolean needUpdate);
        public void onUpdateSeleteModeDataFinished();
        public void onChangePageIndex();
        public void onScrollChanged(float value);
        public void onScrollFinished();
        public void onCreatePage(String newPageName);
        public boolean validPageAdd(int sectionIndex);
    }
    private enum PageState {
        RESUME,
        PAUSE};
    private enum PageDefaultThumbnail {
        UNDEFINED,
        TEMPLATE,
        CREATE_PAGE};
    private enum OrientationParameter {
        PORTRAIT(3, -1.0f, 1.0f), LANDSCAPE(4, -1.2f, 1.2f);
        private int mRowMax;
        private float mInitPositionX;
        private float mSectionNameScale;
        private OrientationParameter(int rowMax, float initX, float sectionNameScale) {
            mRowMax = rowMax;
            mInitPositionX = initX;
            mSectionNameScale = sectionNameScale;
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
    };
    /**
     * Read once when the class loads, so GlobalApp.getContext() must already be usable. A string
     * that does not parse as a float makes class initialisation fail.
     */
    private static final float INIT_Y_POSITION = Float.parseFloat(GlobalApp.getContext().getString(R.dimen.book_grid_top_margin));

    private Object3dContainer mViewContainer;
    private ArrayList<SectionObjectData> mSectionInfoArrayList = new ArrayList<SectionObjectData>();

    private static final Color4 PAGE_SELECT_BG_COLOR = new Color4(32, 32, 32, 196);
    private float mViewScrollValue = 0f;
    private float mViewLastScrollValue = 0f;
    private float mDisplayHeightParametr;
    private float mSelectIconSize;
    private float mGridViewStartGap;
    private float mTouchPagePositionX;
    private float mTouchPagePositionY;

    private boolean mCheckMoveScrollView = false;
    private boolean mGridFocus = false;

    private Handler mHandler;
    private GridViewListener mGridViewListener;
    private NoteBookJsonData mNoteBookJsonData;

    private int mSelectObjGroup;
    private int mSelectObjIndex;
    private int mLastOrientation;
    private int mLastPageSection;
    private OrientationParameter mOrientationParameter;

    /**
     * Converts the icon's pixel height into world units at the 0.002 plane. For example, a world
     * width of 2.0 over 1000 px gives 0.002 per px, so a 64 px icon becomes 0.128. On failure the
     * previous size is kept.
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
     * The inverse scale, in pixels per world unit. For example, 1000 px over a world width of 2.0
     * gives 500, so 0.13675 * 500 = 68 px.
     */
    private int getSectionEditButton2DSize() {
        int width2D = getGContext().getRenderer().getWidth();
        Number3d value  = getGContext().getRenderer().getWorldPlaneSize(0.002f);
        float scaleIn3D2D = width2D / value.x;
        return (int) (0.13675f * scaleIn3D2D);
    }

    /**
     * Converts a world y value into a screen pixel row counted from the top. For example, with a
     * world height of 4 and a screen height of 800 (200 px per unit), valueY 1.0 and scroll 0 give
     * (2 - 1.02) * 200 = 196.
     */
    private int getSectionEditButton2DPositionY(float valueY) {
        int height2D = getGContext().getRenderer().getHeight();
        Number3d value  = getGContext().getRenderer().getWorldPlaneSize(0.002f);
        float scaleIn3D2D = height2D / value.y;
        return (int) (((value.y / 2f) - (0.02f + valueY + mViewScrollValue)) * scaleIn3D2D);
    }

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

        // Pages fill rows left to right, rowMax per row. For example, portrait (rowMax 3) with
        // pageIndex 4 gives column 1 and row 1, so x = -1.0 + 0.75 = -0.25 and y is 1.1 below the
        // section start.
        int position_X = pageIndex % mOrientationParameter.getRowMax();
        int position_Y = pageIndex / mOrientationParameter.getRowMax();

        if (position_X == 0) {
            page.position().x = mOrientationParameter.getGridViewInitX();
        } else {
            page.position().x = mOrientationParameter.getGridViewInitX() + (0.75f * position_X);
        }
        // Section 0 starts at the top margin, and every later section starts at the previous
        // section's end position, so that value must already be set.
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
        // Marked as a default template whatever type was passed.
        page.setDefaultTemplate(true);
        return page;
    }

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
        // The header width spans rowMax pages of 0.65 plus the 0.1 gaps, minus 0.4. Portrait gives
        // 1.75 and landscape gives 2.5.
        float textMaxSize = (rowMax * 0.65f) + (rowMax - 1) * 0.1f - 0.4f;
        textObject.setMaxWidth(textMaxSize);
        textObject.position().y = 0;
        textObject.position().z = 0.002f;
        textObject.setSingleLine();
        textObject.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * mLastPageSection must be a valid section position. Any queued messages with what 1 or 2 are
     * dropped.
     */
    private void updateCreateSectionLineStatus() {
        mSectionInfoArrayList.get(mLastPageSection).getSectionLineObject().setSelected(false);
        if (mHandler != null) {
            if (mHandler.hasMessages(1)) {
                mHandler.removeMessages(1);
            }
            if (mHandler.hasMessages(2)) {
                mHandler.removeMessages(2);
            }
        }
    }

    /**
     * Matches by page object name and scans every page without stopping early. Each page object
     * must be non-null here, unlike in updateUILayout.
     */
    private boolean checkHasPageRectangle(String dataPath) {
        boolean hasPage = false;
        Iterator< SectionObjectData> itSectionObject = mSectionInfoArrayList.iterator();
        while (itSectionObject.hasNext()) {
            SectionObjectData sectionObject = (SectionObjectData) itSectionObject.next();
            Iterator< PageObjectData> itPageObject = sectionObject.getPageObjectArrayList().iterator();
            while (itPageObject.hasNext()) {
                PageObjectData pageObject = (PageObjectData) itPageObject.next();
                if (pageObject.getPageObject().name().equals(dataPath)) {
                    hasPage = true;
                }
            }
        }
        return hasPage;
    }

    /**
     * At 150 pages, message 9 is sent and nothing may be added.
     */
    private boolean checkCanAddNewData() {
        // A notebook holds at most 150 pages
        if (mNoteBookJsonData.getTotalPage() >= 150) {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(9);
            }
            return false;
        }
        return true;
    }

    /**
     * Matches by identity, not name. The create-new-page placeholder is never marked selected, and
     * every other match must be a PageRectangle.
     */
    private void updateSeleteObjectStatus(Object3d seleteObj) {
        Iterator< SectionObjectData> itSectionObject = mSectionInfoArrayList.iterator();
        while (itSectionObject.hasNext()) {
            SectionObjectData sectionObject = (SectionObjectData) itSectionObject.next();
            Iterator< PageObjectData> itPageObject = sectionObject.getPageObjectArrayList().iterator();
            while (itPageObject.hasNext()) {
                PageObjectData pageObject = (PageObjectData) itPageObject.next();
                if (seleteObj == pageObject.getPageObject()) {
                    if (!seleteObj.name().equals("create_new_page_object")) {
                        ((PageRectangle)pageObject.getPageObject()).setSelected(true);
                    }
                }
            }
        }
    }

    /**
     * If the touch point or the scroll value has moved more than 0.2 in any direction, the stored
     * touch point is pushed far away so later checks keep failing until a new touch is stored.
     * Message 6 is then sent with edit_parameter 300.
     */
    private void checkPageListMenuStatus(float xPosition, float yPostion) {
        if (((mTouchPagePositionX > xPosition + 0.2f) || (mTouchPagePositionX < xPosition - 0.2f))
                || (mTouchPagePositionY > yPostion + 0.2f) || (mTouchPagePositionY < yPostion - 0.2f)
                ||(mViewLastScrollValue > mViewScrollValue + 0.2f) || (mViewLastScrollValue < mViewScrollValue - 0.2f)) {
            mTouchPagePositionX = Math.abs(mDisplayHeightParametr * 2);
            mTouchPagePositionY = Math.abs(mDisplayHeightParametr * 2);
            if (mHandler != null) {
                Message msg = Message.obtain();
                msg.what = 6;
                Bundle bundle = new Bundle();
                bundle.putInt("edit_parameter", 300);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * The result latches: once the touch has moved more than 0.05, it stays true until
     * mCheckMoveScrollView is reset elsewhere.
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
     * 0 and 8 are the values of View.VISIBLE and View.GONE. Section lines are created only when
     * lines are being shown, so a hidden section may have no line at all.
     */
    private void setSectionLineVisible(boolean visible) {
        Iterator<SectionObjectData> itSecion = mSectionInfoArrayList.iterator();
        while (itSecion.hasNext()) {
            SectionObjectData section =  (SectionObjectData) itSecion.next();
            Object3d line = section.getSectionLineObject();
            if (line != null) {
                line.setVisibility(visible ? 0 : 8);
            } else {
                if (visible) {
                    SectionObjectData data = (SectionObjectData) section;
                    data.setSectionLineObject(addSectionLineObject(data.getSectionIndex()));
                    mViewContainer.addChild(data.getSectionLineObject());
                }
            }
        }
    }

    /**
     * sectionIndex is used as a list position, and the line sits 1.0 above the section's end
     * position.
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
     * If no page matches, the previous group and index are kept.
     */
    private void getSelectObjPosition(Object3d seleteObj) {
        Iterator< SectionObjectData> itSectionObject = mSectionInfoArrayList.iterator();
        while (itSectionObject.hasNext()) {
            SectionObjectData sectionObject = (SectionObjectData) itSectionObject.next();
            Iterator< PageObjectData> itPageObject = sectionObject.getPageObjectArrayList().iterator();
            while (itPageObject.hasNext()) {
                PageObjectData pageObject = (PageObjectData) itPageObject.next();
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
     * the previous section's end is already updated when it is read. getDisplayParameter runs
     * first so mDisplayHeightParametr is current.
     */
    private void updateUILayout() {
        getDisplayParameter();
        int rowMax = getBookRowMax();
        Iterator< SectionObjectData> itSection = mSectionInfoArrayList.iterator();
        while (itSection.hasNext()) {
            SectionObjectData sectionObjectData = (SectionObjectData) itSection.next();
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
                PageObjectData pageObjectData = (PageObjectData) itPageObject.next();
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
                // The section header sits 0.7 above the section's start.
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
     * The layout is rebuilt only when the GL orientation differs from the last recorded one and
     * agrees with the Android configuration. checkOrientation must run before updateUILayout
     * because the layout reads mOrientationParameter. The scroll range comes from the last
     * section, so the section list must not be empty here.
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
     * A new page starts paused, not a default template, and with a clean cache.
     */
    public class PageRectangle extends Rectangle {
        private PageState mPageStatus = PageState.PAUSE;
        private boolean mDefaultTemplate = false;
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
         * Each call with true adds another overlay, while false removes only the first child named
         * "selectable_page", so calls should alternate. The icon size comes from mSelectIconSize
         * at the moment of selection, which stays 0 until calculateSelectPageIconSize has
         * succeeded.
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
                // Backgrounds are reset to 0 before the overlay and its icon are detached.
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
    }
}
