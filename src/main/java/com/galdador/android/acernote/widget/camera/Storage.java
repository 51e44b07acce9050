/*
 * Saves a captured JPEG to the widget's storage folder and registers it with the media store so
 * other apps can list it. The folder comes from AcerStoragePref, and the file name is the caller's
 * title plus ".jpg". The file is written first, and the media-store row is added only after the
 * write succeeds.
 */
package com.galdador.android.acernote.widget.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Storage {
    private static final String TAG = "CameraStorage";

    /**
     * Writes the JPEG as title.jpg into the app's DCIM folder (on the SD card when isSdCard) and
     * adds its row to the media store, so the gallery shows it. Returns the file's Uri, or null when
     * the file cannot be written.
     */
    public static Uri addImage(ContentResolver resolver, String title, long date, int orientation,
            byte[] jpeg, int width, int height, boolean isSdCard) {
        String directory = AcerStoragePref.directory(isSdCard);
        File file = new File(directory, title + ".jpg");
        FileOutputStream out = null;
        try {
            // mkdirs' result is ignored. If the folder still cannot be made, the FileOutputStream
            // constructor throws and the method returns null.
            new File(directory).mkdirs();
            out = new FileOutputStream(file);
            out.write(jpeg);
        } catch (IOException e) {
            Log.e(TAG, "Failed to write image", e);
            // The finally block still runs after this return, so a stream that was opened is
            // closed even when the write fails.
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) { }
            }
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, title);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, date);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
        // DATA holds the absolute file path, and SIZE the byte count that was just written.
        values.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
        values.put(MediaStore.Images.ImageColumns.SIZE, jpeg.length);
        values.put(MediaStore.Images.ImageColumns.WIDTH, width);
        values.put(MediaStore.Images.ImageColumns.HEIGHT, height);
        try {
            // A failed insert is only logged. The image file stays on disk and the method still
            // returns its Uri.
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to add the image to the media store", e);
        }
        // The result is a file-scheme Uri built from the path, not the content Uri that the media
        // store's insert returns.
        return Uri.fromFile(file);
    }
}
