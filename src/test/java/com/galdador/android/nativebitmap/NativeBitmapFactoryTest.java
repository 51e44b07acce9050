/*
 * Writes a 48 by 30 solid blue PNG into a temporary folder, decodes it by path with
 * NativeBitmapFactory.decodeFile, and checks that the NativeBitmap keeps the source width and
 * height. Only the size is asserted; the fill colour is never read back.
 */
package com.galdador.android.nativebitmap;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NativeBitmapFactoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void decodeFileReadsPngAtItsSize() throws Exception {
        Bitmap png = Bitmap.createBitmap(48, 30, Bitmap.Config.ARGB_8888);
        png.eraseColor(Color.BLUE);
        File file = tmp.newFile("image.png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument is ignored and the file holds exactly 48 by 30
        // pixels.
        png.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        NativeBitmap decoded = NativeBitmapFactory.decodeFile(file.getPath());

        assertEquals(48, decoded.getWidth());
        assertEquals(30, decoded.getHeight());
    }
}
