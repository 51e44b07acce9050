/*
 * Holds one book's fields and a dirty flag per field: update copies values that differ from
 * another BookInfo and marks the matching Dirty flag, and callers test flags with isDirty and
 * clear them with resetDirty or resetAllDirty.
 */
package com.galdador.android.acernote.ui;

public class BookInfo {//for each book
	public String mName;
	public String mTime;
    public String mCoverPath;
    public String mMicroCoverPath;
    public String mUuid;
    public String mLastPage;
    public int mTotal;
	public int mTemplate;
	public boolean mInit;
	/**
	 * One slot per Dirty constant, sized from TEMPLATE's ordinal, so TEMPLATE must stay the last
	 * constant.
	 */
	public boolean[] mDirty = new boolean[Dirty.TEMPLATE.ordinal()+1];
	private static final String TAG = "BookInfo";

    public BookInfo() {
        resetAllDirty();
    }

    /**
     * This object's string fields must be non-null, since equals is called on them; mUuid and
     * mInit are never compared or copied. Flags are only set here, never cleared.
     */
    public void update(BookInfo bi) {
        if(!mName.equals(bi.mName)) {
            mName = bi.mName;
            mDirty[Dirty.NAME.ordinal()] = true;
        }
         if(!mTime.equals(bi.mTime)) {
            mTime = bi.mTime;
            mDirty[Dirty.TIME.ordinal()] = true;
        }
         // Both cover paths are copied and share one flag when either differs.
         if(!mCoverPath.equals(bi.mCoverPath)
           || !mMicroCoverPath.equals(bi.mMicroCoverPath)) {
            mCoverPath = bi.mCoverPath;
            mMicroCoverPath = bi.mMicroCoverPath;
            mDirty[Dirty.COVERPATH.ordinal()] = true;
        }
        if(!mLastPage.equals(bi.mLastPage)) {
            mLastPage = bi.mLastPage;
            mDirty[Dirty.LASTPAGE.ordinal()] = true;
        }
        if(mTotal != bi.mTotal) {
            mTotal = bi.mTotal;
            mDirty[Dirty.TOTALPAGE.ordinal()] = true;
        }
        if(mTemplate != bi.mTemplate) {
            mTemplate = bi.mTemplate;
            mDirty[Dirty.TEMPLATE.ordinal()] = true;
        }
    }

    public boolean isDirty(Dirty field) {
        return mDirty[field.ordinal()];
    }

    public void resetDirty(Dirty field) {
        mDirty[field.ordinal()] = false;
    }

    public void resetAllDirty() {
        for(Dirty bi : Dirty.values() ) {
            mDirty[bi.ordinal()] = false;
        }
    }

    @Override
    public String toString() {
        return "mUuid:" + mUuid
               + "Name:" + mName
               + " Time:" + mTime
               + " uCoverPath:" + mMicroCoverPath
               + " CoverPath:" + mCoverPath
               + " LastPage:" + mLastPage
               + " Total:" + mTotal
               + " Template:" + mTemplate
               + " Init:" + mInit;
    }

    public static enum Dirty{
        NAME,
        TIME,
        COVERPATH,
        LASTPAGE,
        TOTALPAGE,
        TEMPLATE,
    };

}
