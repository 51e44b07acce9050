/*
 * A mutable record for one object placed on a note: an int type, a bounding box stored as
 * left/top/right/bottom, a rotation angle, a content string and a URL. Width and height are
 * derived from the box, not stored.
 */
package com.galdador.android.acernote.data;

public class NoteObjectData {
    /**
     * Public size and position constants for video and image objects; this class never reads them
     * itself.
     */
    public static final int VIDEO_HEIGHT = 400;
    public static final int VIDEO_WIDTH = 600;
    public static final int VIDEO_DEF_LEFT = 100;
    public static final int VIDEO_DEF_TOP = 460;
    public static final int IMG_DEF_TOP = 200;
    public static final int IMG_DEF_LEFT = 180;
    public static final int IMAGE_SIZE = 200;
    private int mObjectType = 0;
    private String mObjectContent;
    private String mUrl;
    private int mObjectLeft;
    private int mObjectTop;
    private int mObjectBottom;
    private int mObjectRight;
    private float mRotateDegree;

    /**
     * Leaves content and URL null, unlike the no-argument constructor.
     */
    public NoteObjectData(int type, int left, int top, int right, int bottom) {
        mObjectType = type;
        mObjectLeft = left;
        mObjectRight = right;
        mObjectTop = top;
        mObjectBottom = bottom;
    }

    /**
     * Starts with empty content and URL strings, a box of all zeros and a type of 0.
     */
    public NoteObjectData() {
        mObjectContent = "";
        mUrl = "";
    }

    public void setObjectType(int type) {
        mObjectType = type;
    }

    public int getObjectType() {
        return mObjectType;
    }

    public void setObjectContent(String content) {
        mObjectContent = content;
    }

    public String getObjectContent() {
        return mObjectContent;
    }

    public void setObjectLeftValue(int coord) {
        mObjectLeft = coord;
    }

    public void setObjectRightValue(int coord) {
        mObjectRight = coord;
    }

    public void setObjectTopValue(int coord) {
        mObjectTop = coord;
    }

    public void setObjectBottomValue(int coord) {
        mObjectBottom = coord;
    }

    public void setObjectRotateDegree(float degree) {
        mRotateDegree = degree;
    }

    public int getObjectLeftValue() {
        return mObjectLeft;
    }

    public int getObjectRightValue() {
        return mObjectRight;
    }

    public int getObjectTopValue() {
        return mObjectTop;
    }

    public int getObjectBottomValue() {
        return mObjectBottom;
    }

    /**
     * Derived from the edges, for example top 200 and bottom 400 give 200. The result is negative
     * if bottom is above top.
     */
    public int getObjectHeight() {
        return mObjectBottom - mObjectTop;
    }

    public int getObjectWidth() {
        return mObjectRight - mObjectLeft;
    }

    public float getRotateDegree() {
        return mRotateDegree;
    }

    public void setObjectUrl(String url) {
        mUrl = url;
    }

    public String getObjectUrl() {
        return mUrl;
    }
}
