/*
 * Logs each camera error code it receives and does nothing else, leaving the camera as it is.
 */
package com.galdador.android.acernote.widget.camera;

import android.hardware.Camera;
import android.util.Log;

public class CameraErrorCallback implements Camera.ErrorCallback {
    private static final String TAG = "CameraErrorCallback";

    @Override
    public void onError(int error, Camera camera) {
        Log.e(TAG, "Got camera error callback. error=" + error);
    }
}
