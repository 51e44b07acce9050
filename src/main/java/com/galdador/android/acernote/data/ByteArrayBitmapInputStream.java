/*
 * Loads a bitmap stored in the layout ByteArrayBitmapOutputStream writes: an eight-byte width and
 * height header followed by raw pixels. readBitmap reads the header and creates an ARGB_8888
 * NativeBitmap of that size. It then passes the bitmap and the file path to
 * NativeBitmap.copyPixelsFromFile. It returns null when the file can't be opened or read.
 */
package com.galdador.android.acernote.data;

import android.graphics.Bitmap;

import com.galdador.android.acernote.NoteLog;
import com.galdador.android.nativebitmap.NativeBitmap;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ByteArrayBitmapInputStream {

    private String mfilePath;

    public ByteArrayBitmapInputStream(String filePath) {
        mfilePath = filePath;
    }

    public Bitmap readBitmap() {
        Bitmap newBitmap = null;
        long sTime = System.currentTimeMillis();
        InputStream input;
        int width;
        int height;
        try {
            input = new BufferedInputStream(new BufferedInputStream(new FileInputStream(mfilePath)));
            // Each dimension is rebuilt by OR-ing four bytes shifted by 0, 4, 8 and 12 bits, which
            // undoes the writer's shifts. The overlapping bits agree, so values below 2^20
            // round-trip. For example, 300 is read as 0x2C | 0x12<<4 | 0x01<<8 = 0x12C = 300.
            width = input.read();
            width |= input.read() << 4;
            width |= input.read() << 8;
            width |= input.read() << 12;

            height = input.read();
            height |= input.read() << 4;
            height |= input.read() << 8;
            height |= input.read() << 12;
            input.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return newBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return newBitmap;
        }
        NativeBitmap nativeBitmap = NativeBitmap.createNativeBitmap(width, height, Bitmap.Config.ARGB_8888);
        newBitmap = nativeBitmap.getBitmap();
        NativeBitmap.copyPixelsFromFile(newBitmap, mfilePath);
        long eTime = System.currentTimeMillis();
        NoteLog.debug("load byte bitmap consume :" + (eTime - sTime));
        return newBitmap;
    }
}
