/*
 * A cache entry: a bitmap with a name, an optional attached object, and bookkeeping (hit count,
 * weight, timestamp, size in KB). getScore combines count and weight into one ranking value. The
 * weight constants are per-kind multipliers for that score.
 */
package com.galdador.android.acernote.ui;

import android.graphics.Bitmap;

public class ImageData {
    /**
     * Multipliers for getScore; for example a cover with count 2 scores 10.
     */
    public final static int COVER_WEIGHT = 5;
    public final static int BOOKMARK_WEIGHT = 1;
    public final static int PAGE_THUMB_NORMAL_WEIGHT = 1;
    public final static int PAGE_THUMB_MINI_WEIGHT = 1;
    public final static int MICRO_COVER_WEIGHT = 10;
    public final static int PAGE_THUMB_MICRO_WEIGHT = 10;
    private final static int COUNT_DEFAULT_VALUE = 1;

    private long mTimeStamp;
    private String mName;
    private Bitmap mBitmap;

    private int mCount;
    private int mWeight;
    private int mSize;
    private Object mObject;

    public ImageData(int weight , String name) {
        this(weight, name , null);
    }

    public ImageData(int weight , String name , Object object) {
        mName = name;
        mWeight = weight;
        mObject = object;
        // The count starts at 1, so a new entry scores exactly its weight.
        mCount = COUNT_DEFAULT_VALUE;
        mTimeStamp = System.currentTimeMillis();
    }

    public int getSize() {
        return mSize;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        if(mBitmap != null) {
            // Kilobytes by integer division; 100×100 ARGB_8888 is 40000 bytes, giving 39. A null
            // bitmap leaves the old size.
            mSize = mBitmap.getByteCount()/1024;
        }
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Object getObject() {
        return mObject;
    }

    public void setObject(Object object) {
        mObject = object;
    }

    public int getScore() {
        // The product is computed in long to avoid int overflow, then clamped to
        // 0…Integer.MAX_VALUE. Example: count 3 × weight 10 = 30.
        long score = (long)mCount * (long)mWeight;
        if(score > Integer.MAX_VALUE) {
            score = Integer.MAX_VALUE;
        }
        else if(score < 0) {
            score = 0;
        }
        return (int)score;
    }

    public int getCount() {
        return mCount;
    }

    /**
     * Records one more use and refreshes the timestamp.
     */
    public void setCount() {
        mCount++;
        mTimeStamp = System.currentTimeMillis();
    }

    public int getWeight() {
        return mWeight;
    }

    public void setWeight(int weight) {
        mWeight = weight;
    }
}
