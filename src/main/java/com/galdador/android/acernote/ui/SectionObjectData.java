/*
 * Holds the 3D scene pieces and layout bounds for one notebook section: a container object, a line
 * object, the section's page objects, and a start and end position along the layout. Page count
 * and container height come from the page list that setPageObjectArrayList installs, so that list
 * must be set before addPageObjectData or the one-argument height overload is called, or they
 * throw NullPointerException.
 */
package com.galdador.android.acernote.ui;

import min3d.core.Object3d;
import min3d.core.Object3dContainer;

import java.util.ArrayList;

public class SectionObjectData {

    public Object3dContainer mSectionObjectContainer;
    public ArrayList<PageObjectData> mSectionPageObjectArrayList;
    public Object3d mSectionLineObject;
    public int mSectionIndex;
    public String mSectionName;
    public int mTotalPage;
    public float mStartPosition;
    public float mEndPosition;

    public Object3dContainer getSectionObjectContainer() {
        return mSectionObjectContainer;
    }

    public void setSectionObjectContainer(Object3dContainer pageObjectContainer) {
        mSectionObjectContainer = pageObjectContainer;
    }

    public int getSectionIndex() {
        return mSectionIndex;
    }
    
    public void setSectionIndex(int index) {
        mSectionIndex = index;
    }

    public float getStartPosition() {
        return mStartPosition;
    }
    
    public void setStartPosition(float position) {
        mStartPosition = position;
    }
    
    public float getEndPosition() {
        return mEndPosition;
    }

    public void setEndPosition(float position) {
        mEndPosition = position;
    }

    public String getSectionName() {
        return mSectionName;
    }
    
    public void setSectionName(String sectionName) {
        mSectionName = sectionName;
    }
    
    /**
     * Counts the installed page list rather than reading mTotalPage, and returns 0 while no list
     * has been set.
     */
    public int getTotalPage() {
        return (mSectionPageObjectArrayList != null) ? mSectionPageObjectArrayList.size() : 0;
    }

    public void setTotalPage(int totalPage) {
        mTotalPage = totalPage;
    }
    
    /**
     * Lays the pages out in rows of rowMax: a 0.6 base plus 1.1 per started row. For example, 7
     * pages with rowMax 3 give ceil(2.33) = 3 rows and a height of 0.6 + 3.3 = 3.9.
     */
    public float getSectionContainerHeight(int rowMax) {
        float rowCount = (float) Math.ceil((float) mSectionPageObjectArrayList.size() / rowMax);
        
        return 0.6f + (rowCount * 1.1f);
    }

    /**
     * Uses the same formula as the overload above, but with a caller-supplied page count, so no
     * page list is needed.
     */
    public float getSectionContainerHeight(int totalPage, int rowMax) {
        float rowCount = (float) Math.ceil((float) totalPage / rowMax);
        
        return 0.6f + (rowCount * 1.1f);
    }


    public void setPageObjectArrayList(ArrayList<PageObjectData> data) {
        mSectionPageObjectArrayList = data;
    }

    public ArrayList<PageObjectData> getPageObjectArrayList() {
        return mSectionPageObjectArrayList;
    }

    public void addPageObjectData(PageObjectData data) {
        mSectionPageObjectArrayList.add(data);
    }
    
    public void setSectionLineObject(Object3d lineObj) {
        mSectionLineObject = lineObj;
    }
    
    public Object3d getSectionLineObject() {
        return mSectionLineObject;
    }
}
