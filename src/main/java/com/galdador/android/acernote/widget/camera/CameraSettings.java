/*
 * Static helpers that choose the camera's picture size, either the largest the camera supports or
 * a "WxH" string from CameraEnvironment. Both only write the size into the given Parameters;
 * applying them to the camera is left to the caller.
 */
package com.galdador.android.acernote.widget.camera;

import android.content.Context;
import android.hardware.Camera;

import java.util.List;

public class CameraSettings {

    /**
     * With no picture size chosen, takes the largest the camera supports.
     */
    public static void initialCameraPictureSize(Context context, Camera.Parameters parameters) {
        List<Camera.Size> supported = parameters.getSupportedPictureSizes();
        if (supported == null || supported.isEmpty()) {
            return;
        }
        Camera.Size largest = supported.get(0);
        for (Camera.Size size : supported) {
            // Compared by pixel area; on a tie the earlier entry in the list is kept.
            if (size.width * size.height > largest.width * largest.height) {
                largest = size;
            }
        }
        parameters.setPictureSize(largest.width, largest.height);
    }

    /**
     * Sets candidate ("WxH") as the picture size when the camera supports it; returns whether it
     * did.
     */
    public static boolean setCameraPictureSize(String candidate, List<Camera.Size> supported,
            Camera.Parameters parameters) {
        if (candidate == null || supported == null) {
            return false;
        }
        // Example: "1920x1080" splits at index 4 into 1920 and 1080. A part that is not a number
        // throws NumberFormatException.
        int index = candidate.indexOf('x');
        if (index == -1) {
            return false;
        }
        int width = Integer.parseInt(candidate.substring(0, index));
        int height = Integer.parseInt(candidate.substring(index + 1));
        for (Camera.Size size : supported) {
            if (size.width == width && size.height == height) {
                // Only an exact width and height match is set; no nearest size is tried.
                parameters.setPictureSize(width, height);
                return true;
            }
        }
        return false;
    }
}
