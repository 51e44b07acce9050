package com.galdador.android.acernote.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import buffalo3d.component.ScrollContainer;
import buffalo3d.component.TextObject;
import buffalo3d.core.Object3d;
import buffalo3d.core.Object3dContainer;
import buffalo3d.util.CustomScroller;
import buffalo3d.vos.Ray;

import com.galdador.android.acernote.GlobalApp;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.data.NoteBookJsonData;
import com.galdador.android.acernote.data.NoteBookUtils;
import com.galdador.android.acernote.data.NoteSectionData;
import java.util.ArrayList;
import java.util.List;

/**
 * A container that lays out a notebook's sections and pages as a vertically scrolling 3D grid. It
 * loads thumbnails only for objects inside the render bound and runs the section rename and delete
 * dialogs.
 */
public class RichNoteGridView extends Object3dContainer {

    /**
     * Parsed once when the class loads, so the resource text must be a plain float. The value then
     * stays fixed for the process.
     */
    private static final float INIT_Y_POSITION = Float.parseFloat(GlobalApp.getContext().getString(
            R.dimen.book_grid_top_margin));

    private float mDisplayHeightParametr;

    private int mLastOrientation;

    private ScrollContainer mScrollContainer;

    private boolean mDestroyed = false;

    private BitmapManager mBitmapManager;

    private ArrayList<String> mThumbnailPath = new ArrayList<String>();

    private ArrayList<ImageData> mThumbnailBitmap = new ArrayList<ImageData>();

    private Object3dContainer mViewContainer;

    private Object3d mSectionEditButton;

    private Object3d mSelectPageObject;

    private OrientationParameter mOrientationParameter;

    private float mViewScrollValue = 0;

    private CustomScroller mPageAnimationScroller;

    private ArrayList<SectionObjectData> mSectionInfoArrayList = new ArrayList<SectionObjectData>();

    private Bitmap mMicroTemplate;

    private NoteBookJsonData mNoteBookJsonData;

    private String mBookUuid;

    private Handler mHandler;

    private int mDeleteSectionIndex;

    private AcerStyleDialog mReviseSectionNameDialog = null;

    private AcerStyleDialog mDeleteSectionDialog = null;

    private AcerStyleDialog mMaximumPageDialog = null;

    private boolean mGridFocus = false;

    private GridViewListener mGridViewListener;

    /**
     * Set together with mDeleteSectionIndex by the delete-section dialog. The type differs by
     * whether the pages are deleted too.
     */
    private int mUpdateUiDataType;

    private boolean mUpdateUiData = false;

    /**
     * This state lets computeScroll request or cancel a page's thumbnail only on a change, not on
     * every pass.
     */
    private enum PageState {
        RESUME,
        PAUSE
    }

    private enum PageDefaultThumbnail {
        UNDEFINED,
        TEMPLATE,
        CREATE_PAGE
    }

    private void initScrollContainer() {
        mScrollContainer = new ScrollContainer(getGContext(), ScrollContainer.Mode.Y) {

            // Shows the objects inside the render bound and loads their thumbnails;
            // hides the others and cancels their thumbnail loading.
            @Override
            public void computeScroll() {
                ArrayList<ImageData> loadingQueue = new ArrayList<ImageData>();
                ArrayList<ImageData> cancelQueue = new ArrayList<ImageData>();
                float[] bound = new float[2];

                // The bound is the render bound scaled by the container height. In portrait it is
                // ±mSize.y*mBound. In landscape it is widened by 0.5 with grid focus and narrowed
                // by 0.5 without, before scaling. With mSize.y 10 and mBound 0.6: portrait ±6,
                // focused ±6.3, unfocused ±5.7.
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
                    // The object's y plus the current scroll gives its place in view space. Both
                    // bound ends are exclusive.
                    float pos = obj.position().y + scroll;
                    if (pos > bound[0] && pos < bound[1]) {
                        if (obj.getVisibility() != View.VISIBLE) {
                            // This runs only when the object was hidden. A "line" object entering
                            // the bound stays hidden unless the grid has focus.
                            if (obj.name() == "line" && mGridFocus == false) {
                                obj.setVisibility(View.GONE);
                            } else {
                                obj.setVisibility(View.VISIBLE);
                            }
                        }
                        setObjectListener(obj);
                        if (isPageObject(obj)) {
                            // The create-new-page placeholder has no thumbnail and is not cast.
                            // Every other page object is assumed to be a PageRectangle.
                            if (obj.name() == "create_new_page_object") {
                            } else {
                                PageRectangle rectangle = (PageRectangle) obj;
                                // The status check makes each page request its thumbnail once per
                                // entry into the bound, not on every scroll pass. The status flips
                                // right after the request.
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
                                // This mirrors the load side, so a cancel is queued only once per
                                // exit from the bound.
                                if (pageRectangle.mPageStatus != PageState.PAUSE) {
                                    handleUnloadPageThumbnail(obj, cancelQueue);
                                    pageRectangle.setPageStatus(PageState.PAUSE);
                                }
                            }
                        }
                    }
                }

                // Requests are batched for the whole pass and sent in one call. Nothing is sent
                // once onDestroy has released the manager, or when a queue is empty.
                if (mBitmapManager != null) {
                    if (loadingQueue.size() > 0) {
                        mBitmapManager.loadMain(4, loadingQueue);
                    }
                    if (cancelQueue.size() > 0) {
                        mBitmapManager.cancelMain(4, cancelQueue);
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
                // This caches the last vertical scroll reported by the container.
                mViewScrollValue = scrollY;
                if (mGridViewListener != null) {
                    mGridViewListener.onScrollChanged(scrollY);
                }
                if (mBitmapManager != null) {
                    // The interval factor is 3 while scroll changes arrive and goes back to 1 in
                    // onScrollFinished.
                    mBitmapManager.setIntervalFactor(3);
                }
            }
        });
        // This copies the enabled state only once, at creation.
        mScrollContainer.setEnabled(isEnabled());
    }

    /**
     * Dialogs are dismissed and nulled so their button handlers' null checks skip them. Thumbnails
     * and layout are cleared while mBitmapManager and mGContext are still set. After this, methods
     * that use mGContext must not be called.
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
            mHandler = null;
        }

        onDestroyForReload();

        mBitmapManager = null;
        mGContext = null;

        if (mPageAnimationScroller != null) {
            mPageAnimationScroller.setPositionListener(null);
        }

        if (mMicroTemplate != null) {
            // A recycled bitmap must not be drawn again, so the reference is dropped too.
            mMicroTemplate.recycle();
            mMicroTemplate = null;
        }
    }

    /**
     * This clears thumbnails, book info and layout but keeps the manager, dialogs and context, so
     * the grid can be rebuilt.
     */
    public void onDestroyForReload() {
        handleUnloadPageThumbnail();
        clearBookInfo();
        clearParameter();
    }

    private void clearParameter() {
        // The scroll container is null until initScrollContainer has run.
        if (mScrollContainer != null) {
            mScrollContainer.removeAllChildren();
        }

        mThumbnailBitmap.clear();
        mThumbnailPath.clear();
        mNoteBookJsonData = null;
    }

    /**
     * Every section is searched without stopping, so the last page whose object name matches wins.
     * If nothing matches, an empty page uuid is sent.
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

    private void startFullPageActivity(String pageUuid) {
        Intent intent = new Intent("com.galdador.android.intent.action.NOTE_EDIT");
        intent.setClassName("com.galdador.android.acernote",
                "com.galdador.android.acernote.ui.FullPageActivity");
        intent.putExtra("book_uuid", mBookUuid);
        intent.putExtra("page_uuid", pageUuid);
        // Starting an activity from the application context, not an Activity, requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mGContext.getContext().getApplicationContext().startActivity(intent);
    }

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
            // The first section starts at |mDisplayHeightParametr| - INIT_Y_POSITION, so the
            // field's sign does not matter. With 8 and 1.5 it starts at 6.5.
            secttionStartPosition = Math.abs(mDisplayHeightParametr) - INIT_Y_POSITION;
        } else {
            // A non-zero index needs the previous section already in the list, so 0 <= index <=
            // size must hold.
            secttionStartPosition = mSectionInfoArrayList.get(createSectionIndex - 1)
                    .getEndPosition();
        }
        sectionInfo.setStartPosition(secttionStartPosition);
        // Y falls downwards: end = start - height. The new section has 0 pages, so it only holds
        // the placeholder.
        sectionInfo.setEndPosition(secttionStartPosition
                - sectionInfo.getSectionContainerHeight(sectionInfo.getTotalPage(),
                        mOrientationParameter.getRowMax()));
        // Later entries shift up by one index. The loop below renumbers and relayouts them.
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

        // When sections follow, the scroll range is overwritten again below. The range always ends
        // at the last section's end.
        setScrollRangeValue(mSectionInfoArrayList.get(createSectionIndex).getEndPosition());

        // Shift the sections after the new one down and relayout their pages.
        if (createSectionIndex + 1 < mSectionInfoArrayList.size()) {
            float endPositionY = 0;
            for (int updateIndex = createSectionIndex + 1; updateIndex < mSectionInfoArrayList
                    .size(); updateIndex++) {
                // Each section starts where the previous one, already updated in this pass, ends.
                // If the new section ends at 2 and the next is 3 high, the next spans 2 to -1.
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
                    // Pages with a negative start index keep their current position.
                    if (pageIndex >= 0) {
                        updateObjectLayoutBySection(startPositionY, pageObject3d, pageIndex);
                    }
                }

                // The label sits 0.75 right of the grid's initial x and 0.7 above the section
                // start. The line sits 1.0 above the section end.
                mSectionInfoArrayList.get(updateIndex).getSectionObjectContainer().position().x = mOrientationParameter
                        .getGridViewInitX() + 0.75f;
                mSectionInfoArrayList.get(updateIndex).getSectionObjectContainer().position().y = 0.7f
                        + startPositionY;
                Object3d sectionLine = mSectionInfoArrayList.get(updateIndex).getSectionLineObject();
                sectionLine.position().y = updateSection.getEndPosition() + 1.0f;
            }
            setScrollRangeValue(endPositionY);
        }

        // The selection is reapplied after the relayout above.
        if (mSelectPageObject != null) {
            updatePageSeleteStatus(mSelectPageObject, true);
        }
    }

    /**
     * This rebuilds the notebook's section list from the in-memory layout and saves it.
     * mNoteBookJsonData must be loaded first, since clearParameter sets it to null.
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
                    // Only end indices 0..size-1 are written, once per matching page. A page whose
                    // end index is outside that range is left out.
                    if (data.getPageObjectArrayList().get(checkPage).getPageEndIndex() == pageValue) {
                        String pageUUID = data.getPageObjectArrayList().get(checkPage).getPageName();
                        // The create-new-page placeholder is never stored as a page.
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

    public void reloadBookJsonData() {
        // The loaded data replaces the current data for mBookUuid. updateBookInfo needs it to be
        // non-null.
        mNoteBookJsonData = NoteBookUtils.loadNoteBookJsonDataByBookUuid(mBookUuid);
        if (mViewContainer != null) {
            mViewContainer.invalidate();
        }
    }

    /**
     * The dialog is created once and reused. The section being renamed is found by comparing each
     * section's "section_edit" child with mSectionEditButton.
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
                    // OK is enabled only while the field has text, and the OK handler checks the
                    // length again. An empty name is never saved.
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
                    // This persists the whole book, not just the renamed section.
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
     * The target section is found by the same mSectionEditButton identity match used for renaming.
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

            // With no matching section, the message text is left unchanged.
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
                // If no section matches, the request falls back to index 0.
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

                // The handler only records the request: the index, a type chosen by the checkbox,
                // and the mUpdateUiData flag. Nothing is removed here.
                if (includingPages.isChecked()) {
                    mDeleteSectionIndex = sectionIndex;
                    mUpdateUiDataType = 102;
                    mUpdateUiData = true;
                } else {
                    mDeleteSectionIndex = sectionIndex;
                    mUpdateUiDataType = 101;
                    mUpdateUiData = true;
                }

                if (mDeleteSectionDialog != null) {
                    mDeleteSectionDialog.dismiss();
                }
            }
        });
    }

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
}
