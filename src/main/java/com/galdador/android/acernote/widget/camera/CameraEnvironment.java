/*
 * Lazy singleton holding the widget's camera defaults (only picture-size, set to "5m"). A static
 * lookup turns a size key and preview ratio into a resolution string. The three arrays are
 * parallel: index i of each belongs to one size.
 */
package com.galdador.android.acernote.widget.camera;

import java.util.HashMap;

/**
 * The widget's camera defaults, and the picture resolution of each size key ("1m" .. "8m") per
 * preview ratio.
 */
public class CameraEnvironment {
    private static CameraEnvironment sInstance;

    /**
     * Parallel to the two resolution arrays below; a key's position selects the resolution.
     */
    private static final String[] SIZE_KEYS = {"1m", "2m", "3m", "5m", "8m"};
    private static final String[] SIZES_16X9 = {"1280x720", "1920x1080", "2304x1296", "3072x1728", "3840x2160"};
    private static final String[] SIZES_4X3 = {"1280x960", "1600x1200", "2048x1536", "2592x1944", "3264x2448"};
    // The size key a front camera uses when none is given.
    private static final String FRONT_SIZE_KEY = "1m";

    private final HashMap<String, String> mDefaults = new HashMap<String, String>();

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized CameraEnvironment getInstance() {
        if (sInstance == null) {
            sInstance = new CameraEnvironment();
        }
        return sInstance;
    }

    private CameraEnvironment() {
        mDefaults.put("picture-size", "5m");
    }

    public String getDefaults(String key) {
        return mDefaults.get(key);
    }

    /**
     * The "WxH" resolution of sizeKey at ratio ("16x9", otherwise 4x3); null for an unknown key.
     */
    public static String getPicSize(String ratio, String sizeKey, boolean isBack) {
        // A null key is filled in only for the front camera; for the back camera it matches
        // nothing and null is returned. Examples: ("16x9", "3m", true) gives index 2, "2304x1296";
        // (any other ratio, null, false) gives "1m", "1280x960".
        if (sizeKey == null && !isBack) {
            sizeKey = FRONT_SIZE_KEY;
        }
        String[] sizes = "16x9".equals(ratio) ? SIZES_16X9 : SIZES_4X3;
        for (int i = 0; i < SIZE_KEYS.length; i++) {
            if (SIZE_KEYS[i].equals(sizeKey)) {
                return sizes[i];
            }
        }
        return null;
    }
}
