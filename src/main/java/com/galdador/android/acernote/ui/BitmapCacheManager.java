/*
 * Keeps decoded images in a size-bounded WeightCache keyed by string, counting each bitmap in
 * kilobytes. When the cache evicts an entry, its bitmap is recycled, and explicit removal recycles
 * the stored bitmap too. Adding a key that is already cached keeps the existing entry.
 */
package com.galdador.android.acernote.ui;

import android.graphics.Bitmap;
import android.util.Log;

public class BitmapCacheManager {
    private static final String TAG = "BitmapCacheManager";
    private static final boolean DEBUG = false;
    private static final int MAX_CACHE_SIZE_MB = 100;
    private WeightCache<String, ImageData> mMemoryCache;

    public BitmapCacheManager() {
        initBitmapCacheManager();
    }

    private void initBitmapCacheManager() {
        // 1024 * 100 = 102400, in the same kilobyte units sizeOf returns, so the budget is 100 MB
        // of bitmap data.
        int cacheSize = 1024 * MAX_CACHE_SIZE_MB;
        Log.d(TAG, "init bitmap cache manager, cacheSize:" + cacheSize);
        mMemoryCache = new WeightCache<String, ImageData>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                int byteCount = 0;
                byteCount = bitmap.getByteCount() / 1024;
                return byteCount;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue,
                    Bitmap newValue) {
                // Only evicted entries are recycled here; removals and replacements that are not
                // evictions leave the bitmap alone.
                if (evicted && oldValue != null && !oldValue.isRecycled()) {
                    oldValue.recycle();
                    oldValue = null;
                }
                super.entryRemoved(evicted, key, oldValue, newValue);
            }

        };
    }

    private void logRuntimeMemoryInfo() {
        Runtime rt = Runtime.getRuntime();

        // A collection is requested first, so the used and free figures leave out garbage that can
        // be reclaimed.
        rt.gc();

        long max = rt.maxMemory();
        long total = rt.totalMemory();
        long free = rt.freeMemory();
        // total - free: the amount of memory actually used.
        long used = total - free;

        Log.d(TAG, "runtime memory info : "
                + String.format("max: %.0fKB, used: %.0fU, free: %.0fF, total: %.0fKB", max / 1024D,
                        used / 1024D, free / 1024D, total / 1024D));
    }

    public void addImageDataToMemoryCache(String key, ImageData value) {
        // An existing entry is never replaced, so a key's image cannot be updated through this
        // method.
        if (mMemoryCache != null && getImageDataFromMemCache(key) != null) {
            return;
        }

        if (mMemoryCache != null) {
            mMemoryCache.put(key, value);
        }

    }

    public boolean contains(String key) {
        return mMemoryCache.contains(key);
    }

    public ImageData getImageDataFromMemCache(String key) {
        ImageData value = null;
        // A null key returns null without touching the cache.
        if (key == null)
            return value;

        value = mMemoryCache.get(key);

        return value;
    }

    /**
     * Removes an image data from the memory cache and recycles its bitmap.
     *
     * @param key
     */
    public void removeImageDataFromMemoryCache(String key) {
        // Looking the key up first makes a missing key a no-op, so remove runs only for keys that
        // are present.
        ImageData value = getImageDataFromMemCache(key);
        if ( value != null) {
            value = mMemoryCache.remove(key);
            Bitmap delBitmap = value.getBitmap();
            // free bitmap memory
            if (delBitmap != null && !delBitmap.isRecycled()) {
                delBitmap.recycle();
            }
        }
    }

    public int getMemoryCacheSize() {
        int byteCount = 0;
        if (mMemoryCache != null) {
            // Returns 0 when there is no cache, otherwise whatever size the cache reports.
            byteCount += mMemoryCache.size();
        }
        return byteCount;
    }

    public void clearCache() {
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
    }

}
