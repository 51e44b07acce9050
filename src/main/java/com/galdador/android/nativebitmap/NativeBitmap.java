/*
 * Holds one Bitmap behind a small wrapper with factory methods and explicit freeing through
 * recycle(). The static file helpers move raw pixel data between a bitmap and a file in the
 * ByteArrayBitmapOutputStream layout. Reading back skips that layout's header and fills a bitmap
 * the caller has already sized, so the bitmap's dimensions and config must match what was written.
 */
package com.galdador.android.nativebitmap;

import com.galdador.android.acernote.data.ByteArrayBitmapOutputStream;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Wraps a bitmap that the caller frees with recycle(). The handwriter file helpers use the
 * layout of ByteArrayBitmapOutputStream: an 8-byte width/height header, then the raw pixels.
 */
public class NativeBitmap {
    /**
     * The length of the width/height header that copyPixelsFromFile skips before reading pixels.
     */
    private static final int HEADER_SIZE = 8;

    private Bitmap mBitmap;

    public NativeBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public static NativeBitmap createNativeBitmap(int width, int height, Bitmap.Config config) {
        return new NativeBitmap(Bitmap.createBitmap(width, height, config));
    }

    /**
     * A mutable copy of src.
     */
    public static NativeBitmap createNativeBitmap(Bitmap src) {
        // The copy is mutable and keeps the source's config. The source bitmap is left unchanged.
        return new NativeBitmap(src.copy(src.getConfig(), true));
    }

    public static NativeBitmap createNativeBitmap(Bitmap source, int x, int y, int width, int height,
            Matrix m, boolean filter) {
        return new NativeBitmap(Bitmap.createBitmap(source, x, y, width, height, m, filter));
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getWidth() {
        return mBitmap.getWidth();
    }

    public int getHeight() {
        return mBitmap.getHeight();
    }

    /**
     * recycle keeps the reference, so getBitmap still returns the freed bitmap. Callers should
     * check isRecycled first.
     */
    public void recycle() {
        if (mBitmap != null) {
            mBitmap.recycle();
        }
    }

    public boolean isRecycled() {
        // A wrapper made around a null bitmap counts as recycled.
        return mBitmap == null || mBitmap.isRecycled();
    }

    /**
     * The stream is closed in finally, so the file handle is released even when writing throws.
     */
    public static void copyPixelsToFile(Bitmap bitmap, String path) throws IOException {
        ByteArrayBitmapOutputStream out = new ByteArrayBitmapOutputStream(
                new BufferedOutputStream(new FileOutputStream(path)));
        try {
            out.write(bitmap);
        } finally {
            out.close();
        }
    }

    public static void copyPixelsFromFile(Bitmap bitmap, String path) {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(path));
            DataInputStream data = new DataInputStream(in);
            data.skipBytes(HEADER_SIZE);
            // The pixel count comes from the target bitmap, not the file header, so the bitmap
            // must already have the saved size and config.
            byte[] pixels = new byte[bitmap.getByteCount()];
            // A file shorter than the header plus the pixel bytes makes readFully throw. The
            // exception is printed and the bitmap is left untouched.
            data.readFully(pixels);
            // The bytes are copied in the bitmap's own memory layout, with no conversion.
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) { }
            }
        }
    }
}
