package com.galdador.android.acernote.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import buffalo3d.component.ScrollContainer;
import buffalo3d.component.TextObject;
import buffalo3d.core.Object3d;
import buffalo3d.core.Object3dContainer;
import buffalo3d.core.TextureManager;
import buffalo3d.vos.Color4;
import buffalo3d.vos.Number3d;
import buffalo3d.vos.TextureVo;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.data.DataConstants;
import com.galdador.android.acernote.data.NoteBookJsonData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RichNoteGridView extends Object3dContainer{

	private ArrayList<String> mThumbnailPath = new ArrayList<String>();

	private AcerStyleListDialog mPageMoveListDialog = null;
	private float mViewScrollValue = 0;
	private int mBookTemplate = 0;

	private ArrayList<SectionObjectData> mSectionInfoArrayList = new ArrayList<SectionObjectData>();

	private boolean mSelectMode = false;

	private NoteBookJsonData mNoteBookJsonData;
	private BitmapManager mBitmapManager;
	private String mBookUuid;
	private int mMoveToSectionIndex;
	private ScrollContainer mScrollContainer;

	public void setAllPagesSelected(){
		for (SectionObjectData sectionData : mSectionInfoArrayList){
			for (PageObjectData pageData : sectionData.getPageObjectArrayList()){
				PageRectangle pageObj = (PageRectangle)pageData.getPageObject();
				// The create-new-page placeholder is never selected or counted.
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
	public void enablePageSelected(boolean state){
		mSelectMode = state;
		// Section edit controls are disabled while selecting. Leaving select mode clears any
		// selection.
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
		// mBookTemplate must be 1 or greater here, because template 1 maps to array entry 0. The
		// same holds in the other template lookups.
		if (getGContext().getTexureManager().contains(Constants.GRID_VIEW_PAGE_TEMPLATE_STYLE[mBookTemplate - 1])){
			TextureVo textureParam = new TextureVo(Constants.GRID_VIEW_PAGE_TEMPLATE_STYLE[mBookTemplate - 1]);
			textureParam.repeatU = false;
			textureParam.repeatV = false;
			pageObject.getTextures().add(textureParam);	
		}
	}
	
	//use to delete the originaly created or decoded the default layout resource
	private void deletePageDefaultThumbnail(Object3d pageObject){
		if (pageObject.getTextures().getById(Constants.GRID_VIEW_PAGE_TEMPLATE_STYLE[mBookTemplate - 1]) != null){
			pageObject.getTextures().removeById(Constants.GRID_VIEW_PAGE_TEMPLATE_STYLE[mBookTemplate - 1]);
		}
	}
	private Bitmap mMicroTemplate;
	private void decodeNewPageResource(){
		Resources res = mGContext.getContext().getResources();
		TextureManager manager = getGContext().getTexureManager();
		if (!manager.contains(Constants.GRID_VIEW_PAGE_TEMPLATE_STYLE[mBookTemplate - 1])){
			int idMini = NoteUtil.getPageTypeMiniBackgroundResId(mBookTemplate);
			Bitmap mini = BitmapFactory.decodeResource(res, idMini);
			if (mini != null && !mini.isRecycled()){
				getGContext().getTexureManager().addTextureId(mini, Constants.GRID_VIEW_PAGE_TEMPLATE_STYLE[mBookTemplate - 1]);
				// The bitmap is recycled right after being registered, so the texture manager must
				// not need this Bitmap object afterwards.
				mini.recycle();
			}
		}
		// The micro template is decoded only once and kept in the field; it is not recycled here.
		if (mMicroTemplate == null){
			int idMicro = NoteUtil.getPageTypeMicroBackgroundResId(mBookTemplate);
			Bitmap micro = BitmapFactory.decodeResource(res, idMicro);			
			if (micro != null && !micro.isRecycled()){
				mMicroTemplate = micro;
			}
		}
	}
	
	public void updateSelectPageData(int type){
		switch (type){
			case 10:
				// Deletion is not done here. The flag and type 100 defer it to updateBookUiData.
				mSelectPageObject = null;
				mUpdateUiDataType = 100;
				mUpdateUiData = true;
				break;
			case 20:
				mSelectPageObject = null;
				if (mHandler != null){
					mHandler.sendEmptyMessage(7);
				}
				break;
			default:
				break;
		}
	}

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
	public void reloadBook(String bookUuid, String imagePath){
		// Calls for other books are ignored. An empty or null path falls through to a full reload.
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
					// replaceAll treats the folder constants as regular expressions. One of these
					// two replacements leaves the path unchanged, so both the mini and micro
					// variants are covered whichever folder the path names.
					String imagePathMini = imagePath.replaceAll(DataConstants.FOLDER_THUMBNAIL_PAGE_MICRO, DataConstants.FOLDER_THUMBNAIL_PAGE_MINI);
					String imagePathMicro = imagePath.replaceAll(DataConstants.FOLDER_THUMBNAIL_PAGE_MINI, DataConstants.FOLDER_THUMBNAIL_PAGE_MICRO);
		
					ImageData removeDataMini = new ImageData(0, imagePathMini);
					ImageData removeDataMicro = new ImageData(0, imagePathMicro);
					removeQueue.add(removeDataMini);
					removeQueue.add(removeDataMicro);
		
		
					if (mBitmapManager != null){
						mBitmapManager.removeBitmap(4, removeQueue);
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
						mBitmapManager.loadMain(4, loadingQueue);
						loadingQueue.clear();
					}
		
					for (SectionObjectData sectionData : mSectionInfoArrayList){
						for (PageObjectData pageData : sectionData.getPageObjectArrayList()){
							Object3d page = pageData.getPageObject();
							String name = page.name();
							// Only the page named by the mini path drops its render cache, so it
							// redraws with the reloaded thumbnail.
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

	public void reloadBook(String bookUuid){
		ArrayList<ImageData> removeQueue = new ArrayList<ImageData>();
		
		if (mThumbnailPath != null){
			for (int i=0; i<mThumbnailPath.size(); i++){
				ImageData mini = new ImageData(0, mThumbnailPath.get(i));
				ImageData micro = new ImageData(0, mThumbnailPath.get(i).replace(DataConstants.FOLDER_THUMBNAIL_PAGE_MINI, DataConstants.FOLDER_THUMBNAIL_PAGE_MICRO));
				removeQueue.add(mini);
				removeQueue.add(micro);
			}
			// mBitmapManager must be set before calling this overload.
			mBitmapManager.removeBitmap(4, removeQueue);			
		}
		
		mbLoadNewBookInfo = true;
	}

	
	private float mDisplayHeightParametr;
	private float mMoveViewUpStart;
	private float mMoveViewUpEnd;
	private float mMoveViewDownStart;
	private float mMoveViewDownEnd;
	private void getDisplayParameter(){
		int height = getGContext().getRenderer().getHeight();
		Number3d end = new Number3d();
		// This is the world y of the bottom screen edge (pixel y equals height).
		end = getGContext().getRenderer().getWorldCoord(0, height, 0);
		mDisplayHeightParametr = end.y;
		// The up thresholds use the absolute value and the down thresholds keep the sign. If end.y
		// is -2.0, up start and end are 1.4 and 1.1, and down start and end are -1.4 and -1.1.
		mMoveViewUpStart = Math.abs(mDisplayHeightParametr) * (float)0.7;
		mMoveViewUpEnd = Math.abs(mDisplayHeightParametr) * (float)0.55;
		mMoveViewDownStart = mDisplayHeightParametr * (float)0.7;
		mMoveViewDownEnd = mDisplayHeightParametr * (float) 0.55;
	}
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
			
			// Sections after the removed one are renumbered before removal so that indices keep
			// matching list positions. Removing index 2 of 5 turns sections 3 and 4 into 2 and 3.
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
	private void deleteSectionLayoutResource(SectionObjectData sectionObjectData){
		Object3dContainer secdtionContainer = sectionObjectData.getSectionObjectContainer();
		if (secdtionContainer != null){
			TextObject sectionText = (TextObject) secdtionContainer.getChildByName("section_text");
			if (sectionText != null){
				sectionText.destroyLastTextRes();
			}
			// Background resources of each child are released before the children are detached.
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
	private void deletePageLayoutResource(Object3d deletePage){
		deletePage.setBackgroundResource(0);
		mViewContainer.removeChild(deletePage);
	}
	/**
	 * Display is toggled by a z offset, not by removal. Enabling is handled separately by
	 * setSectionEditStatus.
	 */
	private void setSectionEditDisplayStatus(boolean state){
		for (SectionObjectData data : mSectionInfoArrayList){
			Object3d sectionEditObject = data.getSectionObjectContainer().getChildByName("section_edit");
			if (sectionEditObject != null){
				sectionEditObject.position().z = state == true ? 0.002f : 0;
			}
		}
	}
	private void setSectionEditStatus(boolean state){
		for (SectionObjectData data : mSectionInfoArrayList){
			Object3d sectionEditObject = data.getSectionObjectContainer().getChildByName("section_edit");
			if (sectionEditObject != null){
				sectionEditObject.setEnabled(state);
			}
		}
	}
	public void setGridViewEditParameter(int editParameter, Bundle data){
		String pageUuid;
		Uri dataUri;
		
		switch (editParameter){
			case 110:
				if (mHandler != null){
					mHandler.sendEmptyMessage(4);
				}
				break;
			case 120:
				if (mHandler != null){
					mHandler.sendEmptyMessage(3);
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
				mUpdateUiDataType = 100;
				updateSeleteObjectStatus(mSelectPageObject);
				mUpdateUiData = true;
				if (mGridViewListener != null){
					mGridViewListener.onUpdateUiTypeParameter(500, 0, 0);
				}
				break;
			case 320:
				if (mGridViewListener != null){
					// The duplicate is created only if the listener accepts the current total page
					// count.
					boolean isValidAdd = mGridViewListener.validPageAdd(mNoteBookJsonData.getTotalPage());
					if (isValidAdd){
						createDuplicatePage();
					}
				}
				break;
			case 330:
				if (mHandler != null){
					mHandler.sendEmptyMessage(7);
				}
				break;
			case 400:
				// The new section is created and the book info updated before scrolling to the end
				// of the range.
				int newSectionIndex = mSectionInfoArrayList.size(); //create new section position must be at the end of the last section
				mSelectPageObject = null; 
				createSectionItem(newSectionIndex);
				updateBookInfo();
				
				// The scroll duration is 50 ms per unit of remaining distance, clamped to
				// 250..1000. A distance of 10 gives 500 ms, 30 is capped at 1000 and 2 is raised
				// to 250.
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

	private void updatePageSeleteStatus(Object3d pageObject, boolean isSelect){
		if (pageObject != null){
			if (isSelect){
				pageObject.defaultColor(REARRANGE_PICK_PAGE_COLOR);

				// Removing and re-adding the page puts it last among the container's children.
				mViewContainer.removeChild(pageObject);
				mViewContainer.addChild(pageObject);
			}else {
				pageObject.defaultColor(PAGE_NORMAL_COLOR);
			}
		}
	}	
	private void showOptionDialog(){
		if (mPageMoveListDialog == null){

			mPageMoveListDialog = new AcerStyleListDialog(getGContext().getContext(), 
					R.string.gridview_page_data_move_dialog_title, mOnListSelectedListener, 1001, 0);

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
	
	private void updateSelectMovePageData(int sectionIndex){
		int selectPageValue = getSelectPageValue();


		// The selected count is taken once up front. Each pass finds the first page still
		// selected, clears its selection and moves it, so the loop runs exactly that many times.
		// Pages already in the target section are only deselected.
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
					// Pages after the removed one in the old section shift down by one, closing
					// the gap.
					int pageIndex = data.getPageStartIndex();
					if (pageOriginalIndex < pageIndex){
						data.setPageStartIndex(pageIndex -1);
						data.setPageEndIndex(pageIndex -1);
					}
				}

				int newSectionPageDataSize = mSectionInfoArrayList.get(sectionIndex).getPageObjectArrayList().size();

				//add this page data to new section group
				selectPageObjectData.setSectionGroup(sectionIndex);
				// The moved page takes the placeholder's slot and the placeholder moves one
				// further. With two pages plus the placeholder (size 3), the page gets index 2 and
				// the placeholder gets 3.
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
		
		
		// The listener hears of completion only when the move ran in select mode. Select mode
		// always ends afterwards.
		if (mSelectMode){
			if (mGridViewListener != null){
				mGridViewListener.onUpdateSeleteModeDataFinished();
			}
		}
		
		mSelectMode = false;
		setSectionEditStatus(true);
		
		if (mHandler != null){
			Message moveCompleteMessage = Message.obtain();
			
			moveCompleteMessage.what = 8;
			Bundle data = new Bundle();
			// The move-complete message carries the target section index and the number of pages
			// moved.
			data.putInt("move_to_section_index", sectionIndex);
			data.putInt("move_page_count", selectPageValue);
			moveCompleteMessage.setData(data);
			
			mHandler.sendMessage(moveCompleteMessage);
		}

		mSelectPageObject = null;
	}
	private boolean mGridFocus = false;
	public void setGridFocus(boolean focus){
		mGridFocus = focus;		
		mScrollContainer.invalidate();
		if (!focus){
			
			// A synthesized ACTION_CANCEL ends any touch gesture in progress when focus is lost.
			// The event is recycled after dispatch.
			MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
			dispatchTouchEvent(null, event, null);
			event.recycle();
			
			if (mHandler != null){
				Message destroyMessage = Message.obtain();
				destroyMessage.what = 6;
				Bundle data = new Bundle();
				data.putInt("edit_parameter", 1000);
				destroyMessage.setData(data);
				mHandler.sendMessage(destroyMessage);
			} 
		}
		setSectionLineVisible(mGridFocus);
	}

	private boolean mUpdateUiData = false;
	private int mUpdateUiDataType;
	private void updateBookUiData(){
		switch (mUpdateUiDataType){
			case 100:
				updateDeletePageData();
				checkScrollUiAddress();
				break;
			case 101:
				deleteSectionTag(mDeleteSectionIndex);
				checkScrollUiAddress();
				break;
			case 102:
				deleteSectionIncludingPages(mDeleteSectionIndex);		
				checkScrollUiAddress();
				break;
			case 103:
				updateSelectMovePageData(mMoveToSectionIndex);
				checkScrollUiAddress();
				break;
			default:
				break;
		}
		// The type is reset so each scheduled update runs only once.
		mUpdateUiDataType = 0;
	}
	private void checkScrollUiAddress(){
		if (mTouchEnable){
			// If the content shrank below the current scroll position, scroll back to the new end.
			if (mScrollRangeValue < mViewScrollValue){

				mScrollContainer.scrollTo(0, mScrollRangeValue, 250);			
			}
			if (mScrollContainer != null){
				mScrollContainer.invalidate();
			}
		}
	}
	private void updateGridViewStatus(float pagePosition){
		// The status message is sent only when pagePosition minus 0.5 falls below the display
		// height parameter; mModeChange records that it was sent.
		if (mDisplayHeightParametr > pagePosition - 0.5){
			//check the mHandler is not null
			if (mHandler != null){
				Message updateGridViewStatusMessage = Message.obtain();
				updateGridViewStatusMessage.what = 5;
				Bundle data = new Bundle();
				data.putInt("edit_parameter", 201);
				updateGridViewStatusMessage.setData(data);
				mHandler.sendMessage(updateGridViewStatusMessage);
				mModeChange = true;

			}
		}
	}
	
	private void checkPageCount(){
		int pageTotalCount = mNoteBookJsonData.getTotalPage();
		// A book with no pages always gets one created.
		if (pageTotalCount <= 0){
			createNewPage(0, 0, 0);
		}
	}

	private boolean mTouchEnable;

	private boolean mbLoadNewBookInfo = false;
	
	private Handler mHandler;

	private float mScrollRangeValue;
	private boolean mModeChange;

	private static final Color4 REARRANGE_PICK_PAGE_COLOR = new Color4(225, 225, 225, 225);
	private static final Color4 PAGE_NORMAL_COLOR = new Color4(255, 255, 255, 255);

	private Object3d mSelectPageObject;

	private int mDeleteSectionIndex;

	private GridViewListener mGridViewListener;

	private Object3dContainer mViewContainer;

	private int mCreateSectionIndex;
}
