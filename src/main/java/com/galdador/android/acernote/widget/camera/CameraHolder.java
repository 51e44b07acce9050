/*
 * Lazy singleton through which widgets open and release the camera, so at most one device is open
 * through it at a time. It remembers the open device and its id. Asking for another id releases
 * the current device first, and asking again for the same id returns the same device. open and
 * release share the holder's lock.
 */
package com.galdador.android.acernote.widget.camera;

import android.hardware.Camera;
import android.util.Log;

/**
 * The single owner of the opened camera device, so that only one widget holds it at a time.
 */
public class CameraHolder {
    private static final String TAG = "CameraHolder";
    private static CameraHolder sHolder;

    private Camera mCameraDevice;
    /**
     * -1 whenever no device is open.
     */
    private int mCameraId = -1;

    public static synchronized CameraHolder instance() {
        if (sHolder == null) {
            sHolder = new CameraHolder();
        }
        return sHolder;
    }

    private CameraHolder() {
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public Camera.CameraInfo[] getCameraInfo() {
        // The info is queried afresh on each call, one entry per camera index.
        Camera.CameraInfo[] info = new Camera.CameraInfo[getNumberOfCameras()];
        for (int i = 0; i < info.length; i++) {
            info[i] = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info[i]);
        }
        return info;
    }

    public int getBackCameraId() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public int getFrontCameraId() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private int findCamera(int facing) {
        Camera.CameraInfo[] info = getCameraInfo();
        for (int i = 0; i < info.length; i++) {
            if (info[i].facing == facing) {
                return i;
            }
        }
        // -1 when no camera faces that way, the same value mCameraId uses for none open.
        return -1;
    }

    /**
     * Opens cameraId, releasing another camera this holder still has open.
     */
    public synchronized Camera open(int cameraId) throws CameraHardwareException {
        // A request for the same id skips this and returns the device already open.
        if (mCameraDevice != null && mCameraId != cameraId) {
            release();
        }
        if (mCameraDevice == null) {
            try {
                Log.v(TAG, "open camera " + cameraId);
                mCameraDevice = Camera.open(cameraId);
                mCameraId = cameraId;
            } catch (RuntimeException e) {
                Log.e(TAG, "fail to connect Camera", e);
                throw new CameraHardwareException(e);
            }
        }
        return mCameraDevice;
    }

    /**
     * Releasing twice, or with nothing open, does nothing.
     */
    public synchronized void release() {
        if (mCameraDevice != null) {
            mCameraDevice.release();
            mCameraDevice = null;
            mCameraId = -1;
        }
    }
}
