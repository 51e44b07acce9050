/*
 * In-memory model of one notebook: book properties, plus an ordered list of sections that each
 * hold page UUIDs. A single global page index runs across the sections in order, and findPageInfo
 * maps it to a section and a position inside that section. mTotalPage is a cached count that the
 * page insert, remove and move methods keep in step. getTotalPage rebuilds it from the sections
 * while it is 0. Cover paths are resolved against NoteStoredUtil.PACKAGE_FOLDER_NAME, and creating
 * or cloning page folders is delegated to NoteUtil and NoteBookUtils using the book's folder.
 */
package com.galdador.android.acernote.data;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.galdador.android.acernote.NoteStoredUtil;
import com.galdador.android.acernote.NoteUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NoteBookJsonData {
    private String mNoteBookName;

    private int mTotalPage;

    private String mCoverSrc;

    private int mBackground;

    private int mCover;

    private int mBookHeight;

    private int mBookWidth;
    
    /**
     * Sections in display order. Global page indexes count through them in this order.
     */
    private List<NoteSectionData> mSectionDataList;
    /**
     * The notebook's folder, passed to the helpers that create or clone page folders.
     */
    private String mNoteBookPath;
    private String mBookCreateDate;
    private String mLastViewPageUUID;
    
    public NoteBookJsonData(String notebookDir) {
        mSectionDataList = new ArrayList<NoteSectionData>();
        mNoteBookPath = notebookDir;
    }

    public void setNoteBookName(String noteBookName) {
        mNoteBookName = noteBookName;
    }

    public String getNoteBookName() {
        return mNoteBookName;
    }

    public void setTotalPage(int totalPage) {
        mTotalPage = totalPage;
    }

    public void setBookCover(int cover) {
        mCover = cover;
    }

    public void setBookCoverSrc(String src) {
        mCoverSrc = src;
    }

    public void setBookBackground(int background) {
        mBackground = background;
    }
    
    public void setBookHeight(int bookHeight) {
        mBookHeight = bookHeight;
    }
    
    public void setBookWidth(int bookWidth) {
        mBookWidth = bookWidth;
    }
    
    public String getBookCreateDate() {
        return mBookCreateDate;
    }

    public void setBookCreateDate(String bookCreateDate) {
        this.mBookCreateDate = bookCreateDate;
    }

    public void setLastViewPageUUID(String lastViewPageUUID) {
        mLastViewPageUUID = lastViewPageUUID;
    }

    /**
     * The last remaining section is never removed, and an index at or beyond the end is ignored.
     * With holdPage the pages only change section, so mTotalPage stays the same. Example: sections
     * of 3 and 2 pages with removeSection(0, true) leave one section of 5 pages, and the total is
     * still 5.
     */
    public void removeSection(int index, boolean holdPage) {
        if (mSectionDataList.size() == 1) {
            return;
        }
        
        if(mSectionDataList.size() <= index) {
            return;
        }
        
        if (holdPage) {
            // move pages to the previous section, or to the front of the next one if the first is removed
            if(index == 0) {
                mSectionDataList.get(1).addPage(0, mSectionDataList.get(index).getPageUuidList());
            } else {
                mSectionDataList.get(index - 1).addPage(mSectionDataList.get(index).getPageUuidList());
            }
            
        } else {
            // The section's pages go with it, so the cached total drops by its page count.
            mTotalPage -= mSectionDataList.get(index).getPageSum();
        }
        
        mSectionDataList.remove(index);
    }
    
    public void removeAllSection() {
        mSectionDataList.clear();
    }
    
    /**
     * An index at or beyond the last page makes findPageInfo return null, and nothing changes.
     */
    public void removePage(int index) {
        TempPageInfo info = findPageInfo(index);
        
        if (info == null) {
            return;
        }
        
        info.mSection.removePage(info.mIndexInSection);
        mTotalPage--;
    }
    
    /**
     * The page is removed before it is inserted, so targetIndex counts positions in the list
     * without it. Example: pages A,B,C,D with movePage(0, 2) remove A, leaving B,C,D and a total
     * of 3. insertPage(2, A) then places A after C, giving B,C,A,D.
     */
    public void movePage(int srcIndex, int targetIndex) {

        TempPageInfo srcpageInfo = findPageInfo(srcIndex);
        if (srcpageInfo == null) {
            return;
        } else {
            String page = srcpageInfo.mSection.getPageUuid(srcpageInfo.mIndexInSection);
            srcpageInfo.mSection.removePage(srcpageInfo.mIndexInSection);
            mTotalPage--;
            insertPage(targetIndex, page);
        }
    }
    
    /**
     * These section-based moves leave mTotalPage alone, because the page only changes place.
     * Indexes outside the section list make List.get throw.
     */
    public void movePage(int srcSectionId, int srcPageIdInSession, int dstSectionId,
            int dstPageIdInSession) {
        String page = mSectionDataList.get(srcSectionId).cutPage(srcPageIdInSession);
        mSectionDataList.get(dstSectionId).insertPage(dstPageIdInSession, page);
    }
    
    public void movePage(int srcSectionId, int srcPageIdInSession, int dstSectionId) {
        String page = mSectionDataList.get(srcSectionId).cutPage(srcPageIdInSession);
        mSectionDataList.get(dstSectionId).addPage(page);
    }
    
    public void setPage(int index, String uuid) {
        TempPageInfo info = findPageInfo(index);
        
        if (info == null) {
            return;
        }
        
        info.mSection.setPage(info.mIndexInSection, uuid);
    }
    
    /**
     * Indexes at or past the total append to the last section, and 0 prepends to the first
     * section. Any other index places the page right after the page currently at targetIndex-1. At
     * a section boundary it therefore joins the earlier section. Example: with [A,B],[C],
     * insertPage(2, X) gives [A,B,X],[C].
     */
    public void insertPage(int targetIndex, String uuid) {
        
        if (targetIndex >= mTotalPage) {
            addPage(uuid);
            return;
        }
        
        if(targetIndex == 0) {
            mSectionDataList.get(0).insertPage(0, uuid);
            mTotalPage++;
        } else {
            TempPageInfo pageInfo = findPageInfo(targetIndex - 1);
            if (pageInfo != null) {
                pageInfo.mSection.insertPage(pageInfo.mIndexInSection + 1, uuid);
                mTotalPage++;
            }
        }
    }
    
    /**
     * Creates the page's folder first, then inserts the UUID that NoteUtil returns, and hands that
     * UUID back to the caller.
     */
    public String insertNewPage(int targetIndex) {
        
        String uuid = NoteUtil.createPageFolder(mNoteBookPath);
        insertPage(targetIndex, uuid);
        
        return uuid;
    }
    
    /**
     * Only calls NoteBookUtils. The section list and mTotalPage are not touched here.
     */
    public void insertPageWithImage(Context context, String imageUuid, Uri imageUri) {
        
        NoteBookUtils.newPageWithImage(context, mNoteBookPath, imageUuid, imageUri);
    }
    
    public void clonePageInNoteBook(String srcPageUuid, String desPageUuid) {
        
        NoteBookUtils.clonePageInNoteBook(mNoteBookPath, srcPageUuid, desPageUuid);
    }

    /**
     * Appends to the last section. With no sections, get(-1) throws IndexOutOfBoundsException, so
     * at least one section must exist.
     */
    public void addPage(String uuid) {
        mSectionDataList.get(mSectionDataList.size() - 1).addPage(uuid);
        mTotalPage++;
    }
    
    /**
     * A count of 0 is treated as "not yet counted", so the section sizes are summed and cached. A
     * book that really has no pages repeats the sum on each call and stays at 0.
     */
    public int getTotalPage() {
        if (mTotalPage == 0) {
            for (NoteSectionData sectionData: mSectionDataList) {
                mTotalPage += sectionData.getPageSum();
            }
        }
        
        return mTotalPage;
    }

    public int getBookCover() {
        return mCover;
    }

    public String getBookCoverSrc() {
        String folder = mCoverSrc;                          

        return folder != null ? folder : ""; 
    }

    /**
     * Returns null when the storage state is MEDIA_REMOVED or no cover source is set. A relative
     * source is prefixed with the package folder and returned only if that file exists. A source
     * that already starts with the package folder is returned as is, without the existence check.
     */
    public String getBookCoverSrcRealPath() {
        String SDPackPath = null;
        
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_REMOVED)) { // check sd card existing
            SDPackPath = NoteStoredUtil.PACKAGE_FOLDER_NAME; // package name

            if (mCoverSrc != null && mCoverSrc.length() > 0) {
                if (!mCoverSrc.startsWith(SDPackPath)) {
                    SDPackPath = SDPackPath + mCoverSrc;
                    
                    if(SDPackPath == null || !new File(SDPackPath).exists())
                             SDPackPath = null;
                } else {
                    SDPackPath = mCoverSrc;
                }
            } else {
                SDPackPath = null;
            }
        }
        
        return SDPackPath;
    }
    
    /**
     * Follows the same steps as getBookCoverSrcRealPath. For a relative source, every occurrence
     * of the cover folder name in the joined path becomes the micro-cover folder name, so a path
     * under covers/ becomes one under micro_covers/ before the existence check. A source already
     * starting with the package folder is returned unchanged, without that swap.
     */
    public String getBookMicroCoverSrcRealPath() {
        String SDPackPath = null;
        
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_REMOVED)) { // check sd card existing
            SDPackPath = NoteStoredUtil.PACKAGE_FOLDER_NAME; // package name

            if (mCoverSrc != null && mCoverSrc.length() > 0) {
                if (!mCoverSrc.startsWith(SDPackPath)) {
                    SDPackPath = SDPackPath + mCoverSrc;
                    
                    if(SDPackPath != null) {
                    	SDPackPath = SDPackPath.replace(DataConstants.COVER_FOLDER_NAME, DataConstants.MICRO_COVER_FOLDER_NAME);
                    	
                    	if(!new File(SDPackPath).exists()) {
                    		SDPackPath = null;
                    	}
                    } else {
                    	SDPackPath = null;
                    }
                } else {
                    SDPackPath = mCoverSrc;
                }
            } else {
                SDPackPath = null;
            }
        }
        
        return SDPackPath;
    }

    public int getBookBackground() {
        return mBackground;
    }

    public int getBookHeight() {
        return mBookHeight;
    }
    
    public int getBookWidth() {
        return mBookWidth;
    }
    
    public String getLastViewPageUUID() {
        return mLastViewPageUUID;
    }
      
    public String getPageUuid(int sectionIndex, int inSectionIndex) {
        return mSectionDataList.get(sectionIndex).getPageUuid(inSectionIndex);
    }
    
    /**
     * Both a negative index and an index past the last page give null.
     */
    public String getPageUuid(int pageIndex) {
        if(pageIndex < 0)
            return null;
        
        TempPageInfo info = findPageInfo(pageIndex);
        if (info != null) {
            return info.mSection.getPageUuid(info.mIndexInSection);
        }
        
        return null;
    }
    
    /**
     * Builds a new flat list in section order, so a page's position in it equals its global page
     * index.
     */
    public List<String> getPageUuidList() {
        List<String> pageArray = new ArrayList<String>();
        
        for(NoteSectionData sectionData: mSectionDataList) {
            pageArray.addAll(sectionData.getPageUuidList());
        }
        
        return pageArray;
    }

    /**
     * Returns the live list. Changes made through it affect this book but do not update
     * mTotalPage.
     */
    public List<NoteSectionData> getSectionDataList() {
        return mSectionDataList;
    }
    
    public int getSectionNum() { 
        return mSectionDataList.size();
    }

    /**
     * Adding a section does not change mTotalPage. Pages in a section passed in ready-made are
     * counted only if the total is set afterwards, or is still 0 when getTotalPage runs.
     */
    public void addSection(int index, String sectionName) {
        mSectionDataList.add(index, new NoteSectionData(sectionName));
    }

    public void addSection(String sectionName) {
        mSectionDataList.add(new NoteSectionData(sectionName));
    }
    
    public void addSection(int index, NoteSectionData sectionData) {
        mSectionDataList.add(index, sectionData);
    }
    
    public void addSection(NoteSectionData sectionData) {
        mSectionDataList.add(sectionData);
    }
    
    
    /**
     * Keeps a running sum of section sizes. The first section whose running end exceeds pageIndex
     * holds the page, at pageIndex minus the pages before that section. Example: with sizes 3 and
     * 2 and pageIndex 4, the sum is 3 (not past 4), then 5, so the local index is 4 - 5 + 2 = 1.
     * Empty sections never match, and an index at or past the total gives null.
     */
    private TempPageInfo findPageInfo(int pageIndex) {
        TempPageInfo info = null;
        
        int sectionStart = 0;
        for (NoteSectionData sectionData: mSectionDataList) {
            sectionStart += sectionData.getPageSum();
            if (sectionStart > pageIndex) {
                info = new TempPageInfo(sectionData, 
                            pageIndex - sectionStart + sectionData.getPageSum());
                break;
            }
        }
        
        return info;
    }
    
    /**
     * A section and position pair produced by findPageInfo. It is a non-static inner class, so
     * each instance also holds a reference to its book.
     */
    class TempPageInfo {
        public NoteSectionData mSection;
        public int mIndexInSection;
        
        TempPageInfo(NoteSectionData sectionData, int index) {
            mSection = sectionData;
            mIndexInSection = index;
        }
    }
    
    /**
     * Adds the page counts of the sections before the first section containing uuid to the page's
     * position inside that section. Example: with sizes 3 and 2 and the UUID at position 0 of the
     * second section, the result is 3. A UUID found in no section gives -1.
     */
    public int getPageIndexByUuid(String uuid) {
        int preSession = 0;
        
        for(NoteSectionData sData : mSectionDataList) {
            int pageIndex = sData.getPageIndexInSection(uuid);
            
            if(pageIndex == -1) {
                preSession += sData.getPageSum();
                continue;
            }
            
            return preSession + pageIndex;
        }
        
        return -1;
    }
}
