/*
 * Reads the Exif orientation tag of JPEG bytes and turns it into a clockwise rotation in degrees,
 * for turning the picture upright.
 */
package com.galdador.android.acernote.widget.camera;

import android.media.ExifInterface;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class Exif {
    private static final String TAG = "CameraExif";

    /**
     * The clockwise rotation, in degrees, that the JPEG's Exif orientation asks for; 0 when it has
     * none.
     */
    public static int getOrientation(byte[] jpeg) {
        if (jpeg == null) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
            // A missing tag reads as ORIENTATION_NORMAL, and the mirrored orientations also fall
            // to the default, 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot read exif", e);
            return 0;
        }
    }
}
