/*
 * Mutable record tying a named page to a min3d 3D object, a section group number, and a start and
 * end index. The end index begins equal to the start; after the end is moved, resetPageAniIndex
 * copies it back into the start, so the next range begins where the last one ended.
 */
package com.galdador.android.acernote.ui;

import min3d.core.Object3d;

public class PageObjectData {
    public String mName;
    public int mStartIndex;
    public int mEndIndex;
    public Object3d mPageObject3d;
    public int mSectionGroup;

    public PageObjectData(String name, int sectionGroup, int startIndex, Object3d pageObject3d) {
        mName = name;
        mStartIndex = startIndex;
        // Start and end begin equal, an empty range until setPageEndIndex moves the end.
        mEndIndex = startIndex;
        mPageObject3d = pageObject3d;
        mSectionGroup = sectionGroup;
    }

    public Object3d getPageObject() {
        return mPageObject3d;
    }

    public void setPageObject(Object3d object) {
        mPageObject3d = object;
    }

    public String getPageName() {
        return mName;
    }

    public void setPageName(String name) {
        mName = name;
    }

    public int getPageStartIndex() {
        return mStartIndex;
    }

    public void setPageStartIndex(int index) {
        mStartIndex = index;
    }

    public int getPageEndIndex() {
        return mEndIndex;
    }

    public void setPageEndIndex(int index) {
        mEndIndex = index;
    }

    public void resetPageAniIndex() {
        mStartIndex = mEndIndex;
    }

    public int getSectionGroup() {
        return mSectionGroup;
    }

    public void setSectionGroup(int sectionGroup) {
        mSectionGroup = sectionGroup;
    }
}
