/*
 * Holds thumbnail constants, namely type codes with their scale factors, two shared background
 * colors and bit flags, and an object carrying the flag set chosen by its creator.
 */
package com.galdador.android.acernote.ui;

public class PageThumbConfig {
    /**
     * These definitions are for creating page thumbs
     */
    public static final int TYPE_NORMAL = 0x01;
    public static final float THUMB_NORMAL_SCALE_FACTOR = 0.86f;

    public static final int TYPE_MINI = 0x02;
    public static final float THUMB_MINI_SCALE_FACTOR = 0.2175f;

    public static final int TYPE_MICRO = 0x03;
    public static final float THUMB_MICRO_SCALE_FACTOR = 0.06875f;
    public static final float THUMB_SHARE_SCALE_FACTOR = 1.0f;

    /**
     * Static and not final, so one value is shared by all users and stays 0 until some code
     * assigns it.
     */
    public static int PAGE_THUMB_BACKGROUND_COLOR = 0;
    // Background color for bookmark thumbs
    public static int BOOKMARK_THUMB_BG_COLOR = 0;

    /**
     * Each flag has a single distinct bit set, so several can be ORed into one int and tested with
     * &; for example, FLAG_NORMAL_THUMB | FLAG_MINI_THUMB is 0x011.
     */
    public static final int FLAG_NORMAL_THUMB = 0x001;
    public static final int FLAG_MINI_THUMB = 0x010;
    public static final int FLAG_MICRO_THUMB = 0x100;
    public static final int FLAG_SHARE_THUMB = 0x1000;

    private int mFlags = FLAG_NORMAL_THUMB;
    public PageThumbConfig(int flags) {
        mFlags = flags;
    }

    public int getFlags() {
        return mFlags;
    }
}
