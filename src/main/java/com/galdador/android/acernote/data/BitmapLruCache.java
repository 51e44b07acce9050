/*
 * Keeps recent bitmaps in memory under Long ids. Entries that leave the cache are spilled to PNG
 * files in an "undo_redo" folder under the app cache directory. A get on a missing id calls
 * create, which decodes that id's file, so an entry evicted earlier can be reloaded. entryRemoved
 * writes the file and recycles the bitmap, and cleanBitmapCache empties the folder.
 */
package com.galdador.android.acernote.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapLruCache extends LruCache<Long, Bitmap> {
    private File mCacheDir;

    public BitmapLruCache(int maxSize, Context context) {
        super(maxSize);
        mCacheDir = new File(context.getCacheDir(), "undo_redo");
        if (!mCacheDir.exists()) {
            mCacheDir.mkdirs();
        }
    }

    @Override
    protected Bitmap create(Long itemId) {
        // Returns null when the id has no file or the file can't be decoded; LruCache then stores
        // nothing for that id.
        File cacheBitmapFile = new File(mCacheDir, String.valueOf(itemId));
        return BitmapFactory.decodeFile(cacheBitmapFile.getAbsolutePath());
    }

    @Override
    protected void entryRemoved(boolean evicted, Long itemId, Bitmap oldBitmap, Bitmap newBitmap) {
        File cacheBitmapFile = new File(mCacheDir, String.valueOf(itemId));
        // If a file already exists for this id, it is kept, and the bitmap is neither written nor
        // recycled.
        if (!cacheBitmapFile.exists()) {
            try {
                BufferedOutputStream bos =
                        new BufferedOutputStream(new FileOutputStream(cacheBitmapFile));
                oldBitmap.compress(Bitmap.CompressFormat.PNG, 90, bos);

                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Recycling frees the pixel memory, so callers must not keep using a bitmap after
                // it leaves the cache.
                if (oldBitmap != null && !oldBitmap.isRecycled()) {
                    oldBitmap.recycle();
                }
            }
        }
    }

    @Override
    protected int sizeOf(Long itemId, Bitmap bitmap) {
        // Sizes are counted in bytes, so maxSize is a byte budget. For example, a 1000 x 1000
        // ARGB_8888 bitmap counts as 4,000,000.
        return bitmap.getByteCount();
    }

    public static void cleanBitmapCache(Context context) {
        File cache = new File(context.getCacheDir(), "undo_redo");
        // listFiles returns null when the folder doesn't exist, and then nothing is deleted. Only
        // the files are removed; the folder itself stays.
        File files[] = cache.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }
    }
}
