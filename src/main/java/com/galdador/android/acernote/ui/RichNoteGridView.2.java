package com.galdador.android.acernote.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;

import buffalo3d.component.ScrollContainer;
import buffalo3d.component.TextObject;
import buffalo3d.core.Object3d;
import buffalo3d.core.Object3dContainer;
import buffalo3d.objectPrimitives.Rectangle;
import buffalo3d.util.CustomScroller;
import buffalo3d.vos.Color4;
import buffalo3d.vos.Number3d;
import buffalo3d.vos.TextureVo;

import com.galdador.android.acernote.GlobalApp;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.data.DataConstants;
import com.galdador.android.nativebitmap.NativeBitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RichNoteGridView extends Object3dContainer {
    
    /**
     * Read once when the class loads, so the GlobalApp context must already be available then.
     */
    private static final float INIT_Y_POSITION = Float.parseFloat(GlobalApp.getContext().getString(R.dimen.book_grid_top_margin));
    private enum PageState 
    { 
        RESUME,
        PAUSE;
    };
    private OrientationParameter mOrientationParameter;
    private boolean mAnimationStart;
    private ScrollContainer mScrollContainer;
    private float mDisplayHeightParametr;
    
    private BitmapManager mBitmapManager;
    private Bitmap mMicroTemplate;
    private boolean mDestroyed = false;
    /**
     * -1 means no page is being dragged. Touch events reach the scroll container only in that
     * state.
     */
    protected int mDragged = -1;
    
    /**
     * Book resource id
     */
    private String mBookUuid;
    
    /**
     * Store page thumbnail path
     */
    private ArrayList<String> mThumbnailPath = new ArrayList<String>();
    /**
     * Bitmap List in quene
     */
    private ArrayList<ImageData> mThumbnailBitmap = new ArrayList<ImageData>();
    
    private static final Color4 PAGE_NORMAL_COLOR = new Color4(255, 255, 255, 255);
    
    private ArrayList<SectionObjectData> mSectionInfoArrayList = new ArrayList <SectionObjectData>();

    private int mPageSection;

    private CustomScroller mPageAnimationScroller;
    
    private boolean mGridFocus = false;
    private boolean mTouchEnable;

    class Data {
        public String mPath;
        public Bitmap mBitmap;
        public int mPageIndex = -1;
    }

    /**
     * Sections are stacked downward in list order. Each one reads the end position its predecessor
     * set earlier in this same loop, so the list must be ordered by section index with no gaps.
     */
    private void pageMoveEndBySection(int sectionIndex, int newPageIndex) {
        checkCreatSectionInfo();
        for (SectionObjectData sectionData: mSectionInfoArrayList) {
            int updateSectionIndex = sectionData.getSectionIndex();
            float sectionStartPosY;
            float sectionEndPosY;
            if (sectionData.getSectionIndex() != 0) {
                sectionStartPosY = mSectionInfoArrayList.get(updateSectionIndex - 1).getEndPosition();
                sectionEndPosY = sectionStartPosY - sectionData.getSectionContainerHeight(mOrientationParameter.getRowMax());
                sectionData.setStartPosition(sectionStartPosY);
                sectionData.setEndPosition(sectionEndPosY);
            } else {
                // The first section starts at |display height| - INIT_Y_POSITION. For example, a
                // height of -10 and an inset of 1.5 give a start of 8.5, and the end is 8.5 minus
                // the container height.
                sectionStartPosY = Math.abs(mDisplayHeightParametr) - INIT_Y_POSITION;
                sectionEndPosY = Math.abs(mDisplayHeightParametr) - INIT_Y_POSITION - sectionData.getSectionContainerHeight(mOrientationParameter.getRowMax());
                sectionData.setStartPosition(sectionStartPosY);
                sectionData.setEndPosition(sectionEndPosY);
            }
            for (PageObjectData pageObjectData : sectionData.getPageObjectArrayList()) {
                pageObjectData.resetPageAniIndex();
                int pageObjectNewIndex = pageObjectData.getPageStartIndex();
                // A start index of -1 marks the page being placed. It goes to newPageIndex,
                // clamped to size - 2 so it never takes the section's last slot. For example, with
                // 6 pages and newPageIndex 7, it lands at index 4.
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
            // The header sits at a fixed offset of +0.75, +0.7 from the section start, and the
            // divider line at 1.0 above the section end. These match the offsets used in
            // addSectionNameContainer.
            sectionData.getSectionObjectContainer().position().x = mOrientationParameter.getGridViewInitX() + 0.75f; 
            sectionData.getSectionObjectContainer().position().y = sectionStartPosY + 0.7f; 
            Object3d lineObject = sectionData.getSectionLineObject();
            lineObject.position().y = sectionData.getEndPosition() + 1.0f;
        }
    }
    
    /**
     * Grid slot from index: column = index % rowMax, row = index / rowMax. With rowMax 4 and index
     * 5, x = initX + 0.75 and y = sectionPos - 1.1.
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
     * Interpolates from the old slot toward the new one by aniIndex / 150. For example, aniIndex
     * 75 puts the page halfway, and aniIndex 150 puts it on the new slot. When the slots are
     * equal, it snaps straight to the slot.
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
    
    private void handleAnimation(boolean isPageMove){
        mAnimationStart = true;
        // Drives the scroller's t from 0 to 150 over a duration of 500. The 150 matches the
        // divisor used in updatePageLayoutAniBySection.
        mPageAnimationScroller.scrollTo(0, 150, 500);
    }
    
    private boolean handlePageAnimation(){
        mPageAnimationScroller. setPositionListener(new CustomScroller.ScrollerListener() {
            
            @Override
            public void onScrollFinished() {
            }
            
            @Override
            public void onScrollChanged(int l, int t) {
                // At t == 0, the animate call with true runs only while mAnimationStart is set.
                if (t == 0) {
                    if (mAnimationStart) {
                        updatePageAnimateBySection(true, mPageSection, t);
                    }
                }
                // Intermediate steps are applied only while a page is being dragged (mDragged !=
                // -1). The end points 0 and 150 are excluded here.
                if (t == 150 || t == 0 || mDragged == -1) {
                } else {
                    updatePageAnimateBySection(false, mPageSection, t);
                }
                // At the end of a drag animation, the flag is cleared before jumping back to 0
                // with no duration. If that reset reports t == 0 through this listener, the first
                // branch already sees the flag as false.
                if (t == 150 && mDragged != -1) {
                    mAnimationStart = false;
                    mPageAnimationScroller.scrollTo(0, 0, 0);
                }
            }
        });
        return false;
    }
        
    public void addMotionEvent(MotionEvent event) {
        if (mScrollContainer != null && mDragged == -1) {
            mScrollContainer.onTouchEvent(null, event, null);
        }
    }
    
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
        // World units per screen pixel at the edit button's depth. For example, a plane width of
        // 4.0 over 800 pixels gives 0.005, so a 48-pixel drawable becomes a 0.24 square.
        float mScreenParameter2DTo3D = planSize.x / tempRenderWidth;
        Drawable editButton = mGContext.getContext().getResources().getDrawable(R.drawable.btn_session_edit_n);
        // The cast requires btn_session_edit_n to be a bitmap drawable; any other drawable type
        // throws ClassCastException.
        float mSectionEditSize = mScreenParameter2DTo3D * ((BitmapDrawable)editButton).getBitmap().getHeight();
        
        SectionEditButton mSectionEditObject = new SectionEditButton(getGContext(), mSectionEditSize, mSectionEditSize, 1, 1);
        mSectionEditObject.name("section_edit");
        mSectionEditObject.normalsEnabled(false);
        mSectionEditObject.doubleSidedEnabled(true);
        mSectionEditObject.colorMaterialEnabled(true);
        // Only the depth changes with mTouchEnable. The size above is always computed at the
        // raised depth.
        if (mTouchEnable) {
            mSectionEditObject.position().z = mSectionEditLeftTopZPos;
        } else {
            mSectionEditObject.position().z = mSectionEditNormalZPos;
        }
        mSectionEditObject.setBackgroundResource(R.drawable.btn_edit_section);    
        mSectionEditObject.setSelected(false);
        mSectionEditObject.setOnClickListener(mClickListener);        
        
        TextObject mTextObject = new TextObject(getGContext(), -2.0f, -2.0f, 0.0f){
            @Override
            protected Bitmap createTextureBitmap(int width, int height, Bitmap.Config config) {
                Bitmap bitmap = null;
                // Text textures come from native memory when possible, falling back to the default
                // allocation when that returns null.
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
                final float measuredWidth = getMeasuredWidth();
                // adjust position of section name display
                position().x = mOrientationParameter.getGridViewInitX() / mOrientationParameter.getSectionNameScale() + measuredWidth / 2f + mSectionNamePosOffsetX; 
                // adjust bottom layer width
                final float bottomLayerExpandWidth = 0.4f;  
                // The rectangle is built 1.0 wide, so scale.x is its world width: the text width
                // plus 0.4.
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

    private void loadThumbnailPath(){
        
        // Collect the thumbnail path of every page.
        mThumbnailPath.clear();
        ArrayList<  HashMap<String, Object> > mBook_Info = NoteUtil.getPagesThumbnailInfo(mBookUuid, 2);
        for (HashMap<String, Object> mThumbnail_Info : mBook_Info) {
            Data mPageTemp = new Data();
            // Page_Id must be present and numeric, or this line throws.
            mPageTemp.mPageIndex = Integer.parseInt(mThumbnail_Info.get("Page_Id").toString());
            mPageTemp.mPath = (String) mThumbnail_Info.get("Page_Thumbnail");
            // Pages without a thumbnail path are skipped, so mThumbnailPath can be shorter than
            // the page list.
            if (mPageTemp.mPath != null) {
                mThumbnailPath.add(mPageTemp.mPath);
            }

        }
    }
    
    public void handleLoadPageThumbnail(){
        ArrayList<ImageData> mPagePathItems = new ArrayList<ImageData>();
        for(SectionObjectData sectionData: mSectionInfoArrayList){
            for (PageObjectData pageObjectData : sectionData.getPageObjectArrayList()){
                Object3d childItem= pageObjectData.getPageObject();
                String mPageObjectName  = childItem.name();
                if (childItem != null) {
                    // The add-page tile has no thumbnail file; it only gets its fixed background.
                    if (mPageObjectName.equals("create_new_page_object")) {
                        childItem.setBackgroundResource(R.drawable.add_page);
                        continue;
                    } 
                    PageRectangle rect = (PageRectangle) childItem;
                    // Only pages in the RESUME state are queued for loading.
                    if (rect.getPageStatus() == PageState.RESUME) {
                        handleLoadPageThumbnail(childItem, mPagePathItems);
                    }
                }
            }
        }
        
        // All queued pages are handed to the bitmap manager in one call. The list is local, so
        // clearing it only drops this method's references.
        if (mBitmapManager != null && mPagePathItems.size() > 0) {
            mBitmapManager.loadMain(4, mPagePathItems);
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
     * The object's name is its mini thumbnail path. When the grid is not focused, the micro folder
     * is used instead.
     */
    public void handleLoadPageThumbnail(Object3d object3d, ArrayList<ImageData> mPagePathItems){
        
        object3d.setRenderCacheEnabled(true);
        
        if (mBitmapManager != null) {
            
            String mPageObjectName  = object3d.name();
            if (!mGridFocus) {
                mPageObjectName = mPageObjectName.replaceAll(DataConstants.FOLDER_THUMBNAIL_PAGE_MINI, DataConstants.FOLDER_THUMBNAIL_PAGE_MICRO);
            }
            ImageData mPageImageData = mBitmapManager.getImageDataByKey(mPageObjectName);
            
            // A cached bitmap is pasted only if its texture is not yet attached, which avoids
            // uploading it twice.
            if (mPageImageData != null && mPageImageData.getBitmap() != null) {
                if (object3d.getTextures().getById(mPageObjectName) == null){
                    pasteImageToRectangle(mPageImageData);
                }   
            } else {
                File file = new File(mPageObjectName);
                if (file.exists()) {
                    // Weight 1 is the focused (mini) load, and weight 10 the unfocused (micro)
                    // load. pasteImageToRectangle uses weight 10 to rebuild the render cache.
                    ImageData mPagePathItem = new ImageData((mGridFocus ? 1 : 10), mPageObjectName, this);
                    mPagePathItems.add(mPagePathItem);
                }else{
                    // With no file and no render cache, an unfocused page shows the micro template
                    // as a placeholder.
                    if ( !mGridFocus && object3d.getRenderingCache() == null) {
                        triggerCacheBuilder((PageRectangle)object3d, mMicroTemplate);
                    }
                }
            }            
        }
    }
    
    public void handleUnloadPageThumbnail(){        
        ArrayList<ImageData> mPagePathItems = new ArrayList<ImageData>();
        for(int i = 0; i < mSectionInfoArrayList.size(); i++){
            SectionObjectData objectData = mSectionInfoArrayList.get(i);
            Object3dContainer container = objectData.getSectionObjectContainer();
            // Text resources are released only on destroy.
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
                            
                            // The micro texture is dropped only on destroy. The mini texture below
                            // is dropped on every unload.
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
            // Cancels pending loads for both the mini and micro path of every unloaded page.
            mBitmapManager.cancelMain(4, mPagePathItems);
        }
    }
    
    public void handleUnloadPageThumbnail(Object3d object3d, ArrayList<ImageData> mPagePathItems){

        String mPagePathName = object3d.name();
        object3d.setRenderCacheEnabled(false);
        
        // These weight-0 entries only identify the paths for cancelMain; they are not loaded.
        ImageData miniImageData = new ImageData(0, mPagePathName);
        ImageData microImageData = new ImageData(0, mPagePathName.replace(DataConstants.FOLDER_THUMBNAIL_PAGE_MINI, DataConstants.FOLDER_THUMBNAIL_PAGE_MICRO));
        
        mPagePathItems.add(miniImageData);
        mPagePathItems.add(microImageData);
    }
    
    /**
     * Bitmap is put in View for the actual.
     */
    private void doImageUpdates() {

        // Drains the queue oldest first, pasting each entry and then removing it, until the list
        // is empty.
        if (mThumbnailBitmap == null || mThumbnailBitmap.size() == 0)
            return;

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
    
    private boolean pasteImageToRectangle(ImageData data) {
        boolean hasPaste = false;
        for (SectionObjectData sectionData : mSectionInfoArrayList) {
            for (PageObjectData mPageData: sectionData.getPageObjectArrayList()){
                Object3d object = mPageData.getPageObject();
                String mPageObjectName  = object.name();        
                String tempPath = null;
                if (data != null) {
                    // The incoming name is normalised from micro to mini before comparing, so a
                    // page matches whichever size was loaded.
                    tempPath = data.getName().replaceAll(DataConstants.FOLDER_THUMBNAIL_PAGE_MICRO, DataConstants.FOLDER_THUMBNAIL_PAGE_MINI);
                }        
                if (data != null && tempPath != null 
                        && mPageObjectName.equals(tempPath)) {
                    if (object != null) {
                        if (data.getBitmap() != null){
                            // A recycled bitmap is not uploaded. The same path is queued for
                            // reload, with the same weight rule, only if the file still exists.
                            if (data.getBitmap().isRecycled()) {
                                Log.w("RichNoteGridView", "Bitmap is Recycled Path = " + data.getName());
                                ArrayList<ImageData> mPagePathItems = new ArrayList<ImageData>();
                                ImageData mPagePathItem = new ImageData((mGridFocus ? 1 : 10), data.getName(), this);
                                File file = new File(mPagePathItem.getName());
                                if (file.exists()) {
                                    mPagePathItems.add(mPagePathItem);
                                    mBitmapManager.loadMain(4, mPagePathItems);
                                    mPagePathItems.clear();
                                }
                            } else {
                                updateRectBitmap((PageRectangle)object, data.getBitmap(), data.getName());
                                // Only a bitmap not already in the memory cache is cached. For a
                                // micro bitmap, the old render cache is recycled first and a
                                // native copy becomes the new one.
                                if (mBitmapManager.getImageDataByKey(data.getName()) == null){
                                    if (data.getWeight() == 10) {
                                        Bitmap tempCache = object.getRenderingCache();
                                        if (tempCache != null && !tempCache.isRecycled()){
                                            tempCache.recycle();
                                        }
                                        object.setRenderingCache(null);
                                        NativeBitmap nativeBitmap = NativeBitmap.createNativeBitmap(data.getBitmap());
                                        triggerCacheBuilder((PageRectangle)object, nativeBitmap.getBitmap());
                                    }
                                    mBitmapManager.addBitmapToMemoryCache(data);
                                }
                                // Returns true after an upload. A match without an upload still
                                // returns true through hasPaste. False means no page matched the
                                // name.
                                return true;
                            }
                        } else {
                            // A null micro bitmap falls back to the template, but only if the page
                            // has no render cache yet.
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
    
    public void triggerCacheBuilder(PageRectangle rectangle, Bitmap cache){
        // Marks the cache dirty before swapping it in, so the new bitmap gets rebuilt.
        rectangle.setCacheDirty(true);
        rectangle.setRenderingCache(cache);
    }
    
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
        // The bitmap is registered under its own path and attached without U/V repeat. This step
        // is skipped if a texture already exists under that name.
        if (!getGContext().getTexureManager().contains(texturePath)) {
            mGContext.getTexureManager().addTextureId(bit, texturePath, false);
            TextureVo textureVo = new TextureVo(texturePath);
            textureVo.repeatU = false;
            textureVo.repeatV = false;
            rectangle.getTextures().add(textureVo);
        }
    }
    
    private buffalo3d.listeners.OnClickListener mClickListener = new buffalo3d.listeners.OnClickListener()
    {
        @Override
        public void onClick(Object3d item, List<Object3d> childs, Number3d point)
        {
        }
    };

}
