/*
 * Round-trips one ink bitmap through HandWriterDataSave and HandWriterDataLoad in a temporary
 * folder. Both runnables are run directly on the test thread. An anonymous HandWriterView subclass
 * captures the loaded bitmap, so its size and every pixel can be compared with the original.
 */
package com.galdador.android.acernote.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.galdador.android.acernote.book.HandWriterView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HandWriterDataSaveTest {
    /**
     * JUnit creates a new temporary folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savedInkLoadsBackWithTheSamePixels() throws Exception {
        int width = 300;
        int height = 40;
        Bitmap ink = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            // This draws a red diagonal: x = 150 gives y = 150 * 40 / 300 = 20, and y stays within
            // 0..39.
            ink.setPixel(x, x * height / width, Color.RED);
            // The bottom row gets its own colour, so a flipped or shifted row order would change
            // the pixels.
            ink.setPixel(x, height - 1, 0xFF123456);
        }
        int[] expected = new int[width * height];
        ink.getPixels(expected, 0, width, 0, 0, width, height);
        // The folder path ends with a separator, because the saver and loader append file names to
        // it.
        String folder = tmp.getRoot().getPath() + "/";

        new HandWriterDataSave(ink, folder).run();
        final Bitmap[] loaded = new Bitmap[1];
        HandWriterView view = new HandWriterView(RuntimeEnvironment.getApplication()) {
            @Override
            public void loadHandWriterData(Bitmap bitmap) {
                loaded[0] = bitmap;
            }
        };
        new HandWriterDataLoad(view, folder).run();

        assertEquals(width, loaded[0].getWidth());
        assertEquals(height, loaded[0].getHeight());
        int[] actual = new int[width * height];
        loaded[0].getPixels(actual, 0, width, 0, 0, width, height);
        assertArrayEquals(expected, actual);
    }
}
