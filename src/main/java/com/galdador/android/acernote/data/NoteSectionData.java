/*
 * An ordered, named list of page UUIDs for one section, where a page's position is its index in
 * the list. Every method works on the same underlying ArrayList, and getPageUuidList() returns
 * that live list rather than a copy.
 */
package com.galdador.android.acernote.data;

import java.util.ArrayList;
import java.util.List;

public class NoteSectionData {
    private String mName;
    private List<String> mPageUuidList;

    public NoteSectionData(final String name) {
        this.mName = name;
        this.mPageUuidList = new ArrayList<String>();
    }

    /**
     * pageNum only sets the initial capacity; the list still starts empty.
     */
    public NoteSectionData(final String name, final int pageNum) {
        this.mName = name;
        this.mPageUuidList = new ArrayList<String>(pageNum);
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public List<String> getPageUuidList() {
        return mPageUuidList;
    }

    public int getPageSum() {
        return mPageUuidList.size();
    }

    public String getPageUuid(int position) {
        return mPageUuidList.get(position);
    }

    /**
     * Linear search returning the first matching index, or -1 if none matches; uuid must not be
     * null.
     */
    public int getPageIndexInSection(String uuid) {
        for (int i = 0; i < mPageUuidList.size(); i++) {
            if (uuid.equals(mPageUuidList.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public void addPage(String uuid) {
        mPageUuidList.add(uuid);
    }

    public void addPage(final List<String> uuidList) {
        mPageUuidList.addAll(uuidList);
    }

    /**
     * Inserts the whole list starting at index, shifting the later pages back.
     */
    public void addPage(int index, final List<String> uuidList) {
        mPageUuidList.addAll(index, uuidList);
    }

    public void insertPage(int position, String uuid) {
        mPageUuidList.add(position, uuid);
    }

    public void setPage(int position, String uuid) {
        mPageUuidList.set(position, uuid);
    }

    /**
     * Removes the page at position and returns its UUID, so a caller can re-insert it elsewhere
     * with insertPage().
     */
    public String cutPage(int position) {
        String uuid = mPageUuidList.get(position);
        mPageUuidList.remove(position);
        return uuid;
    }

    public void removePage(int position) {
        mPageUuidList.remove(position);
    }
}
