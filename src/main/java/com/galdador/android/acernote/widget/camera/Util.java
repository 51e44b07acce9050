/*
 * Stateless camera helpers, apart from one cached screen size and one preference key. The
 * preview-size search needs the screen's shorter side, which initialize fills in, lazily if it has
 * not been called yet. Rotation helpers read each camera's facing and sensor angle from
 * CameraHolder, so that camera info must be available for the given id. The display-orientation
 * result feeds prepareMatrix, which maps focus coordinates onto the preview view.
 */
package com.galdador.android.acernote.widget.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Static helpers of the camera widget: preview size choice, display and JPEG rotation, the focus
 * area matrix and file names.
 */
public class Util {
    private static final String PREF_CAMERA_ID = "pref_camera_id_key";
    /**
     * The greatest allowed difference between a size's width/height ratio and the target ratio.
     */
    private static final double ASPECT_TOLERANCE = 0.05;
    /**
     * Extra degrees past the 45-degree halfway mark before roundOrientation switches to a new
     * quadrant.
     */
    private static final int ORIENTATION_HYSTERESIS = 5;

    // The shorter side of the screen, the height a preview is best matched to.
    private static int sScreenShortSide;

    /**
     * Caches the smaller of the display's pixel width and height, whichever way the device is
     * held.
     */
    public static void initialize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        sScreenShortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The size whose aspect is within 0.05 of targetRatio and whose height is nearest the screen's
     * shorter side; without one, the nearest height of any aspect. The live-effect flag is unused:
     * this widget has no live effects.
     */
    public static Camera.Size getOptimalPreviewSize(Context context, List<Camera.Size> sizes,
            double targetRatio, boolean isLiveEffect) {
        if (sizes == null) {
            return null;
        }
        // A zero value means initialize has not run yet, so the size is computed here on first
        // use.
        if (sScreenShortSide == 0) {
            initialize(context);
        }
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            // With a target of 4/3 (about 1.333), 640x480 gives 1.333 and is kept, while 1280x720
            // gives about 1.778 and is skipped.
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            // The comparison is strict, so among sizes equally close to the screen height the
            // first one in the list wins.
            if (Math.abs(size.height - sScreenShortSide) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - sScreenShortSide);
            }
        }
        // This pass runs only when no size matched the ratio, so minDiff is still MAX_VALUE. The
        // result is null only when the list is empty.
        if (optimalSize == null) {
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - sScreenShortSide) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - sScreenShortSide);
                }
            }
        }
        return optimalSize;
    }

    /**
     * The display's rotation from its natural orientation, in degrees.
     */
    public static int getDisplayRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The clockwise rotation that makes the camera's preview upright on a display rotated by
     * degrees; a front camera's preview is mirrored, so its sensor angle counts the other way.
     */
    public static int getDisplayOrientation(int degrees, int cameraId) {
        Camera.CameraInfo info = CameraHolder.instance().getCameraInfo()[cameraId];
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front sensor at 270 on a display rotated 90 gives (360 - 0) % 360 = 0. Reducing
            // modulo 360 twice keeps the result within 0..359.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // A back sensor at 90 on an unrotated display gives 90. Adding 360 keeps the value
        // positive when degrees exceeds the sensor angle.
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Maps the driver's focus area space, -1000..1000 on both axes, to the view's pixels.
     */
    public static void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation,
            int viewWidth, int viewHeight) {
        // The order matters: mirror, then rotate, then scale 2000 driver units to the view size,
        // then move the driver origin to the view centre. With no mirror or rotation, on an
        // 800x600 view the driver point (1000, 1000) maps to (800, 600).
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    }

    public static void writePreferredCameraId(Context context, int cameraId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(PREF_CAMERA_ID, cameraId).apply();
    }

    /**
     * When x lies inside the range it is returned unchanged. The max test comes first.
     */
    public static int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    public static void rectFToRect(RectF rectF, Rect rect) {
        // Each edge is rounded on its own, so the rounded rectangle can differ by a pixel in width
        // or height.
        rect.left = Math.round(rectF.left);
        rect.top = Math.round(rectF.top);
        rect.right = Math.round(rectF.right);
        rect.bottom = Math.round(rectF.bottom);
    }

    /**
     * Sets the JPEG rotation for a device held at orientation degrees; an unknown orientation
     * leaves the parameters as they are.
     */
    public static void setRotationParameter(Camera.Parameters parameters, int cameraId, int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        // The camera id indexes CameraHolder's info array directly, so it must be a valid index.
        Camera.CameraInfo info = CameraHolder.instance().getCameraInfo()[cameraId];
        int rotation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera adds the device angle in the opposite direction. A sensor at 270 with
            // the device at 90 gives 180.
            rotation = (info.orientation - orientation + 360) % 360;
        } else {
            // A back sensor at 90 with the device at 90 gives 180.
            rotation = (info.orientation + orientation) % 360;
        }
        parameters.setRotation(rotation);
    }

    /**
     * Rounds orientation to a multiple of 90, changing from history only once the device has
     * turned 5 degrees past the halfway mark.
     */
    public static int roundOrientation(int orientation, int history) {
        boolean changeOrientation = false;
        if (history == OrientationEventListener.ORIENTATION_UNKNOWN) {
            changeOrientation = true;
        } else {
            int dist = Math.abs(orientation - history);
            // The distance is taken the short way round the circle: 350 against a history of 0
            // gives 10, not 350.
            dist = Math.min(dist, 360 - dist);
            // The switch needs a distance of at least 50. Sixty degrees from a history of 0
            // changes the result, but 10 keeps 0.
            changeOrientation = (dist >= 45 + ORIENTATION_HYSTERESIS);
        }
        if (changeOrientation) {
            // Values are rounded to the nearest quadrant, and 360 wraps back to 0. For example, 60
            // gives 105 / 90 * 90 = 90, and 330 gives 360 % 360 = 0.
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return history;
    }

    public static String createJpegName(long dateTaken) {
        // The name is "IMG_" followed by the date and time as yyyyMMdd_HHmmss, formatted in the
        // default time zone and locale.
        return new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss").format(new Date(dateTaken));
    }
}
