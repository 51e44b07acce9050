package com.galdador.android.acernote.ui;
import android.net.Uri;
import android.os.Handler;

import buffalo3d.component.ScrollContainer;
import buffalo3d.core.Object3d;
import buffalo3d.core.Object3dContainer;
import buffalo3d.vos.Number3d;

import com.galdador.android.acernote.GlobalApp;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.data.DataConstants;
import com.galdador.android.acernote.data.NoteBookJsonData;
import java.util.ArrayList;
import java.util.HashSet;

public class RichNoteGridView extends Object3dContainer{

	/**
	 * Init GridView Y Position
	 */
	private static final float INIT_Y_POSITION = Float.parseFloat(GlobalApp.getContext().getString(R.dimen.book_grid_top_margin));
	
	/**
	 * Book UUID Index Define
	 */
	private String mBookUuid;
	/**————————————————— Grid View Layout Parametr Define —————————————————*/
	/**
	 * Display Height Parametr
	 */
	private float mDisplayHeightParametr;
	private OrientationParameter mOrientationParameter;
	/**————————————————— Grid View Layout Parametr Define—————————————————*/

	/**
	 * Note Book Data Object Define
	 */
	private NoteBookJsonData mNoteBookJsonData;
	/**
	 * Scroll View Container
	 */
	private ScrollContainer mScrollContainer;
	/**
	 * Scroll Range Value
	 */
	private float mScrollRangeValue;
	/**
	 * GridView ScrollView Event Listener
	 */
	private GridViewListener mGridViewListener;
	/**
	 * Currently Selected Page Object
	 */
	private Object3d mSelectPageObject;
	/**
	 * Container Holding All Page Objects
	 */
	private Object3dContainer mViewContainer;
	/**
	 * UI Portal Handler (Actual Article Will Be Create Image Handler)
	 */
	private Handler mPortalHandler = null;
	/**
	 * Default Grid View Select Page Thumbnail Bitmap
	 */
	private enum PageDefaultThumbnail {
		UNDEFINED,
		TEMPLATE,
		CREATE_PAGE,
	}
	/**
	 * Bitmap Reference Data 
	 */
	private BitmapManager mBitmapManager;
	/**
	 * Save All Data Page Bitmao Path
	 */
	private ArrayList<String> mThumbnailPath = new ArrayList<String>(); 
	/**
	 * Section Data List
	 */
	private ArrayList<SectionObjectData> mSectionInfoArrayList = new ArrayList<SectionObjectData>();
	/**
	 * Page Select Mode Status
	 */
	private boolean mSelectMode = false;

	/**
	 * 
	 * get page thumbnail path
	 * @param pageUUID
	 * @return
	 */
	private String getPageImagePath(String pageUUID){
		for(String path : mThumbnailPath){
			// The first stored path that contains the UUID wins. Otherwise the path falls back to
			// the mini thumbnail file in the book folder.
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
		final float top  = 0;
		final int displayWidth = 0;

		Number3d tmpNumber = mGContext.getRenderer().getWorldCoord(displayWidth, mGContext.getRenderer().getHeight(), top);
		final float displayHeight = Math.abs(tmpNumber.y);

		// Content that fits on one screen gives a negative value, which is clamped so the scroll
		// range is never below zero.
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
		// The name "create_new_page_object" is the marker that other methods check to tell the
		// placeholder apart from real pages.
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
		final int sectionGroup = sectionIndex;
		
		float sectionStartPositionY = mSectionInfoArrayList.get(sectionGroup).getStartPosition();

		// The book data is updated at createPageIndex, while the grid uses the section-relative
		// dataPageIndex.
		String currentPageUUID = mNoteBookJsonData.insertNewPage(createPageIndex);
		for (PageObjectData dataObj : mSectionInfoArrayList.get(sectionGroup).getPageObjectArrayList()) {
			String pageName = dataObj.getPageName();
			// The placeholder moves one slot past the new page, and the new page takes
			// dataPageIndex.
			if (pageName.equals("create_new_page_object")) {
				dataObj.setPageStartIndex(dataPageIndex+1);
				dataObj.setPageEndIndex(dataPageIndex+1);
				Object3d addNewPageObject3d = dataObj.getPageObject();
				float initSectionPostionY = sectionStartPositionY;
				updateObjectLayoutBySection(initSectionPostionY, addNewPageObject3d, dataPageIndex + 1);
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
		int dataPageIndex = 0;
		int sectionGroup = 0;
		String dataPageUUID = null;
		for(SectionObjectData sectionData : mSectionInfoArrayList){
			for(PageObjectData pageData: sectionData.getPageObjectArrayList()){
				// The break leaves only the inner loop. The outer loop keeps going, but the
				// selected object should match only once.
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
			// Every section list holds one "create_new_page_object" placeholder, so size() - 1 is
			// the count of real pages in that section.
			perPagceCount += mSectionInfoArrayList.get(sectionHand).getPageObjectArrayList().size() - 1;
		}
		
		final int createPageIndex = clonePageIndex + 1;
		// This is the flat index of the selected page across the whole book. The copy goes into
		// the book data right after it.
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
		// Message 1 is sent as soon as the grid has changed. Message 2 is sent only after the
		// background clone of the page content has finished.
		if (mPortalHandler != null) {
			mPortalHandler.removeMessages(1);
			mPortalHandler.sendEmptyMessage(1);
		}
		new Thread(){
			public void run(){
				mNoteBookJsonData.clonePageInNoteBook(oldPageUuid, newPageUuid);
				if (mPortalHandler != null) {
					mPortalHandler.removeMessages(2);
					mPortalHandler.sendEmptyMessage(2);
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
		int galleryPageIndex = 0;
		int gridTotalPage = 0;
		for(SectionObjectData sectionData : mSectionInfoArrayList){
			// This counts real pages up to and including the current section, so when a match is
			// found it holds the total through the selected page's section.
			gridTotalPage += sectionData.getPageObjectArrayList().size() - 1;
			for(PageObjectData pageData: sectionData.getPageObjectArrayList()){
				if(mSelectPageObject == pageData.getPageObject()){
					int pageIndex = pageData.getPageStartIndex();
					int sectionGroup = pageData.getSectionGroup();

					// The selected page moves down one slot, and the new page takes its old index.
					pageData.setPageStartIndex(pageData.getPageStartIndex()+1);
					pageData.setPageEndIndex(pageData.getPageEndIndex()+1);
					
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
		float prevEndPositionY = 0;
		for (int sectionHand = 0; sectionHand < mSectionInfoArrayList.size(); sectionHand++) {

			float initSectionPostionY = 0;

			if (sectionHand != 0) {
				initSectionPostionY = mSectionInfoArrayList.get(sectionHand - 1).getEndPosition();
				// Each later section starts where the previous one ends, and its end is its start
				// minus the container height for the current row count.
				prevEndPositionY = initSectionPostionY - mSectionInfoArrayList.get(sectionHand).getSectionContainerHeight(this.mOrientationParameter.getRowMax());
				mSectionInfoArrayList.get(sectionHand).setStartPosition(initSectionPostionY);
				mSectionInfoArrayList.get(sectionHand).setEndPosition(prevEndPositionY);
			} else {
				// The first section starts below the top margin. For example, with a display
				// height of 10, a margin of 1 and a container height of 4, it spans from 9 down to
				// 5.
				initSectionPostionY = Math.abs(this.mDisplayHeightParametr) - INIT_Y_POSITION;
				prevEndPositionY = Math.abs(this.mDisplayHeightParametr) - INIT_Y_POSITION
						- mSectionInfoArrayList.get(sectionHand).getSectionContainerHeight(this.mOrientationParameter.getRowMax());

				mSectionInfoArrayList.get(sectionHand).setStartPosition(initSectionPostionY);
				mSectionInfoArrayList.get(sectionHand).setEndPosition(prevEndPositionY);
			}

			for (PageObjectData dataObj : mSectionInfoArrayList.get(sectionHand).getPageObjectArrayList()) {
				int pageIndex = dataObj.getPageStartIndex();
				Object3d pageObject3d = dataObj.getPageObject();
				// Pages with a negative start index are left where they are.
				if (pageIndex >= 0){
					updateObjectLayoutBySection(initSectionPostionY, pageObject3d, pageIndex);
				}
			}
			mSectionInfoArrayList.get(sectionHand).getSectionObjectContainer().position().x = this.mOrientationParameter.getGridViewInitX() + 0.75f;
			mSectionInfoArrayList.get(sectionHand).getSectionObjectContainer().position().y = initSectionPostionY + 0.7f;

			Object3d lineTest = mSectionInfoArrayList.get(sectionHand).getSectionLineObject();
			lineTest.position().y = mSectionInfoArrayList.get(sectionHand).getEndPosition() + 1;
		}
		// The last section's end sets how far the grid can scroll.
		this.setScrollRangeValue(prevEndPositionY);
	}

	/**
	 * Update Delete Page Data
	 */
	private void updateDeletePageData() {
		HashSet<String> uuidsToRemove = new HashSet<String>();
		ArrayList<ImageData> releaseImages = new ArrayList<ImageData>();
		boolean deleteGroupStatus = false;
		int totalDeletePageData = getSelectPageValue();
		// There is one pass per selected page. Each pass removes the first selected page it finds,
		// then clears that page's flag so the next pass finds the following one.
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
					// The real page counts of earlier sections (added at the end of each section's
					// scan) plus the index within this section give the flat book index. The page
					// is removed from the book data at once, so later passes see indexes that are
					// already shifted.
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
				// Only pages after the deleted one in the same section move up one slot.
				if(selectDeletePageIndex < pageHand3){
					dataObj.setPageStartIndex(pageHand3 - 1);
					dataObj.setPageEndIndex(pageHand3 - 1);
				}
			}
		}
		// Bitmaps are released once, in a batch, after all passes have finished.
		if(mBitmapManager != null) {
			mBitmapManager.removeBitmap(4, releaseImages);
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
			mPortalHandler.removeMessages(1);
			mPortalHandler.sendEmptyMessage(1);
		}
		// Page files are deleted off the UI thread after the grid has been updated. Message 2
		// signals that the deletion is done.
		new Thread(){
			public void run(){
				NoteUtil.deletePages(mBookUuid, uuidsToRemove);
				uuidsToRemove.clear();
				if (mPortalHandler != null) {
					mPortalHandler.removeMessages(2);
					mPortalHandler.sendEmptyMessage(2);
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
		// The grid always keeps at least one section. An empty book gets a fresh section 0 and a
		// page total of 0.
		if (mSectionInfoArrayList.size() == 0) {
			createSectionItem(0);
			mNoteBookJsonData.setTotalPage(0);
		}
		updateBookInfo();
		checkSectionRange();
		if (mPortalHandler != null) {
			mPortalHandler.removeMessages(1);
			mPortalHandler.sendEmptyMessage(1);
		}
		Thread thread = new Thread(){
			public void run(){
				NoteUtil.deletePages(mBookUuid, uuidsToRemove);
				uuidsToRemove.clear();
				if (mPortalHandler != null) {
					mPortalHandler.removeMessages(2);
					mPortalHandler.sendEmptyMessage(2);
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
		SectionObjectData deleteSection = mSectionInfoArrayList.get(sectionGroup);
		int mMargerSectionTotalPage = 0;

		// First Tag
		if (sectionGroup == 0) {
			// The only section has nothing to merge into and stays unchanged.
			if (mSectionInfoArrayList.size() == 1){
				return;
			}
			deleteSectionLayoutResource(deleteSection);

			ArrayList<PageObjectData> mSectionPageObject = mSectionInfoArrayList.get(sectionGroup+1)
					.getPageObjectArrayList();
			int deleteSectionedSectionIndex = deleteSection.getPageObjectArrayList().size();

			for (PageObjectData dataObj : mSectionPageObject) {
				int pageIndex = dataObj.getPageStartIndex();
				// The next section's pages move down by the number of real pages in the deleted
				// section, because those pages are placed in front of them.
				pageIndex += deleteSectionedSectionIndex - 1;
				dataObj.setPageStartIndex(pageIndex);
				dataObj.setPageEndIndex(pageIndex);
			}

			ArrayList<PageObjectData> deelteSectionPageObjectArrayList = deleteSection.getPageObjectArrayList();
			// Real pages are moved with their indexes kept. The deleted section's placeholder is
			// destroyed, since the receiving section already has one.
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
			// This loop renumbers every section from 1 onward, including pages just moved into
			// section 1, which then take section group 0.
			for (int sectionHand = 1; sectionHand < mSectionInfoArrayList.size(); sectionHand++) {
				SectionObjectData sectionObjData = (SectionObjectData) mSectionInfoArrayList.get(sectionHand);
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
			int mMargerSectionSumPage = mSectionInfoArrayList.get(sectionGroup - 1)
							.getPageObjectArrayList().size();
			ArrayList<PageObjectData> mSectionPageObject = mSectionInfoArrayList.get(sectionGroup - 1)
							.getPageObjectArrayList();
			for (PageObjectData dataObj: deleteSection.getPageObjectArrayList()) {
				int pageIndex = dataObj.getPageStartIndex();
				// Pages are placed after the previous section's real pages. For example, if the
				// previous section has 3 real pages plus a placeholder (size 4), pages 0 and 1
				// become 3 and 4.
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
					// The previous section's placeholder moves to the last slot. In the example
					// above, the merged size is 6, so it takes index 5.
					dataObj.setPageStartIndex(mMargerSectionTotalPage - 1);
					dataObj.setPageEndIndex(mMargerSectionTotalPage - 1);
				}
			}
			if (mSectionInfoArrayList.size() >= sectionGroup + 1){
				for (int sectionHand = sectionGroup + 1; sectionHand < mSectionInfoArrayList.size(); sectionHand++){ // update section data
					
					SectionObjectData sectionObjData = (SectionObjectData) mSectionInfoArrayList.get(sectionHand);
					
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
		for (SectionObjectData sectionData : mSectionInfoArrayList) {
			for (PageObjectData pageData : sectionData.getPageObjectArrayList()) {
				PageRectangle pageObj = (PageRectangle) pageData.getPageObject();
				if (pageObj.isSelected() == true) {
					// The placeholder keeps its selected state. Only real pages are cleared.
					if (!pageObj.name().equals("create_new_page_object")){
						pageObj.setSelected(false);
					}
				}
			}
		}
	}

}
