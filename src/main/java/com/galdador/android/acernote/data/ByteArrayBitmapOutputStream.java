/*
 * Wraps an OutputStream and adds write(Bitmap). That method stores the bitmap's width and height
 * in an eight-byte header, then its pixel bytes as copyPixelsToBuffer lays them out. This is the
 * layout ByteArrayBitmapInputStream reads. Single-byte writes, flush and close pass straight to
 * the wrapped stream.
 */
package com.galdador.android.acernote.data;

import android.graphics.Bitmap;

import com.galdador.android.acernote.NoteLog;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ByteArrayBitmapOutputStream extends OutputStream {
    private OutputStream mOutput;

    public ByteArrayBitmapOutputStream(OutputStream os) {
        mOutput = os;
    }

    @Override
    public void write(int oneByte) throws IOException {
        mOutput.write(oneByte);
    }

    public void write(Bitmap bitmap) throws IOException {
        long sTime = System.currentTimeMillis();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // OutputStream.write keeps only the low 8 bits, so a width of 300 becomes the bytes 0x2C,
        // 0x12, 0x01, 0x00.
        mOutput.write(width);
        mOutput.write(width >> 4);
        mOutput.write(width >> 8);
        mOutput.write(width >> 12);

        mOutput.write(height);
        mOutput.write(height >> 4);
        mOutput.write(height >> 8);
        mOutput.write(height >> 12);

        ByteBuffer bb = ByteBuffer.allocate(bitmap.getByteCount());
        bb.rewind();
        bitmap.copyPixelsToBuffer(bb);
        mOutput.write(bb.array());
        // The stream is flushed but left open; closing it is up to the caller.
        mOutput.flush();
        long eTime = System.currentTimeMillis();
        NoteLog.debug("save byte bitmap consume :" + (eTime - sTime));
    }

    @Override
    public void close() throws IOException {
        mOutput.close();
    }

    @Override
    public void flush() throws IOException {
        mOutput.flush();
    }
}
