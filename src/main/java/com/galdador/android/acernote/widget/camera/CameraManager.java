/*
 * Drives one android.hardware.Camera opened through CameraHolder, preferring the back camera.
 * ensureCameraDevice opens it and initializeParameters picks focus mode, picture size and preview
 * size. startPreview and restartPreview start the preview, directly or on a CameraThread that
 * waitThread joins. Touch points become focus and metering areas through the inverted matrix from
 * initializeFocus, and the cached mParameters is sent with setCameraParams. mFocusState (not
 * started, focusing, snap on finish, success, fail) and mStatus (idle or snapshot) decide whether
 * autoFocus, cancelAutoFocus, doSnap and capture act; the callbacks advance both states and hand
 * the JPEG to the camera view.
 */
package com.galdador.android.acernote.widget.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CameraManager {
    private static final String TAG = "CameraManager";
    /**
     * These callback objects are built once and reused for every autoFocus and takePicture call;
     * only the JPEG callback is created anew for each capture.
     */
    private final ShutterCallback mShutterCallback = new ShutterCallback();
    private final PostViewPictureCallback mPostViewPictureCallback = new PostViewPictureCallback();
    private final RawPictureCallback mRawPictureCallback = new RawPictureCallback();
    private final AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();
    private final CameraErrorCallback mErrorCallback = new CameraErrorCallback();
    /**
     * Milliseconds from the start of the last autofocus to its callback, written in
     * AutoFocusCallback.
     */
    public long mAutoFocusTime;
    private long mFocusCallbackTime;
    private long mRawPictureCallbackTime;
    private long mPostViewPictureCallbackTime;
    private long mFocusStartTime;
    /**
     * Single-entry lists built by calculateFocusArea for a tap point. Null means no touch area:
     * getFocusMode may then pick continuous focus, and updateCameraParametersPreference passes
     * null areas, which the platform takes as the driver's default.
     */
    private List<Camera.Area> mFocusArea;
    private List<Camera.Area> mMeteringArea;
    private boolean mMeteringAreaSupported = false;
    /**
     * Ratio key handed to CameraEnvironment.getPicSize and tested for the 768x432 preview
     * shortcut.
     */
    private String mPreviewRatio = "16x9";
    /**
     * Cached device parameters. Edits reach the driver only when setCameraParams sends them.
     * closeCamera nulls the cache so the next open reads fresh ones.
     */
    private Camera.Parameters mParameters;
    /**
     * Bit flags for setCameraParameters. UPDATE_PARAM_ALL is -1, which has every bit set, so the
     * PREFERENCE test passes for it.
     */
    public static final int UPDATE_PARAM_INITIALIZE = 1;
    public static final int UPDATE_PARAM_PREFERENCE = 1 << 1;
    public static final int UPDATE_PARAM_ALL = -1;
    /**
     * Values for mStatus. capture sets the snapshot value; the JPEG callback and startPreview set
     * IDLE again.
     */
    private static final int IDLE = 1;
    public static final int SNAPSHOT_IN_PROGRESS = 2;
    /**
     * The state of the focus.
     */
    public static final int FOCUS_NOT_STARTED = 0;
    /**
     * autoFocus sets FOCUSING and the callback turns it into FOCUS_SUCCESS or FOCUS_FAIL. doSnap
     * during FOCUSING switches to FOCUSING_SNAP_ON_FINISH so the callback captures once focus
     * ends.
     */
    public static final int FOCUSING = 1;
    public static final int FOCUSING_SNAP_ON_FINISH = 2;
    public static final int FOCUS_SUCCESS = 3;
    public static final int FOCUS_FAIL = 4;
    /**
     * Delays of the handler messages posted in AutoFocusCallback: a long touch sends TOUCH_CAPTURE
     * after 500 ms, and a touch focus is cleared after 150 ms on failure or 2000 ms on success.
     */
    private static final long LONG_PRESS_CAPTURE_TIME = 500;
    private static final long TOUCH_FAIL_FOCUS_CLEAR_TIME = 150;
    public static final long TOUCH_CLEAR_TIME = 2000;

    /**
     * -1 means the device has no such camera; setCameraID() tests for it.
     */
    private int mBackCameraId = -1;
    public int mDisplayOrientation = 0;
    private boolean mInLongPress;
    private String mFocusMode;
    private int mStatus = IDLE;
    /**
     * Once true, initializeFocus returns at once and keeps the matrix it built.
     */
    public boolean mFocusInitialized = false;
    private int mNumberOfCameras;
    private Context mContext;
    private CameraView mCameraView;
    /**
     * Worker that sets the texture and starts the preview when restartPreview(true) is called;
     * waitThread joins it.
     */
    private CameraThread mCameraThread;
    private boolean mFocusAreaSupported = false;

    private int mCameraId;
    private boolean mPreviewing = false;
    private boolean mIsSupportedCAF = false;
    private Camera mCameraDevice;
    private int mFocusState = FOCUS_NOT_STARTED;
    /**
     * Set from outside through setTouchFocus and cleared by clearFocusState; it decides whether
     * the focus callback posts clear or capture messages.
     */
    private boolean mTouchFocus = false;
    private long mPicturesRemaining;
    private int mFrontCameraId = -1;

    /**
     * Holds the identity until initializeFocus stores the inverse matrix, so taps mapped before
     * then stay in view pixels.
     */
    private Matrix mMatrix = null;

    /**
     * Opens nothing. ensureCameraDevice must run before any method that uses mCameraDevice or
     * mParameters.
     */
    public CameraManager(Context contex, CameraView cameraView) {
        mContext = contex;
        mCameraView = cameraView;
        mNumberOfCameras = CameraHolder.instance().getNumberOfCameras();
        mFocusInitialized = false;

        mBackCameraId = CameraHolder.instance().getBackCameraId();
        mFrontCameraId = CameraHolder.instance().getFrontCameraId();
        // Picked before the first open, so the device opened is the one the parameters are for.
        setCameraID();
        mMatrix = new Matrix();
    }

    /**
     * Needs an open mCameraDevice, of the camera id picked at construction. It picks the focus
     * mode, picture size and preview size, then sends the parameters. Continuous focus is set only
     * on the back camera, so a front camera that supports it keeps its current mode.
     */
    public void initializeParameters() {
        // A cached object is kept. Once closeCamera has nulled it, the newly opened device is
        // read.
        if (mParameters == null) {
            mParameters = mCameraDevice.getParameters();
        }

        // Touch focus needs at least one driver focus area and support for AUTO mode, which the
        // tap focus switches to.
        mFocusAreaSupported = (mParameters.getMaxNumFocusAreas() > 0
                && isSupported(Camera.Parameters.FOCUS_MODE_AUTO,
                mParameters.getSupportedFocusModes()));
        mMeteringAreaSupported = (mParameters.getMaxNumMeteringAreas() > 0);
        List<String> supported = mParameters.getSupportedFocusModes();
        // mIsSupportedCAF is recorded for either camera, so getFocusMode can later choose
        // continuous focus on the front camera too.
        if (isSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, supported)) {
            mIsSupportedCAF = true;
            if (mCameraId == mBackCameraId) mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else {
            mIsSupportedCAF = false;
            mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        String pictureSize = null;

        List<Camera.Size> supportedPictureSize = mParameters.getSupportedPictureSizes();

        // Picture size preferences are read from this private preferences file.
        SharedPreferences sp = mContext.getSharedPreferences("com.galdador.android.richnote", Context.MODE_PRIVATE);
        Log.d(TAG, "mPreviewRatio : " + mPreviewRatio);
        if (mCameraId == mBackCameraId) {

            // The stored choice wins, else the CameraEnvironment default. If both are null,
            // CameraSettings picks an initial size itself.
            pictureSize = sp.getString("picture-size", CameraEnvironment
                    .getInstance().getDefaults("picture-size"));
            if (pictureSize == null) {
                CameraSettings.initialCameraPictureSize(mContext, mParameters);
            } else {

                String pictureresolution = CameraEnvironment.getPicSize(mPreviewRatio,
                        pictureSize, mCameraId == mBackCameraId);

                CameraSettings.setCameraPictureSize(pictureresolution, supportedPictureSize,
                        mParameters);
            }
        } else if (mCameraId == mFrontCameraId) {
            // pictureSize is still null on this path, because only the back camera branch assigns
            // it.
            String pictureresolution = CameraEnvironment.getPicSize(mPreviewRatio, pictureSize,
                    mCameraId == mBackCameraId);
            CameraSettings
                    .setCameraPictureSize(pictureresolution, supportedPictureSize, mParameters);
        }

        // The size now set in the parameters drives the preview aspect below.
        Camera.Size s = mParameters.getPictureSize();
        Log.d(TAG, "size width:" + s.width + " size height:" + s.height + " pictureSize:" + pictureSize);

        List<Camera.Size> supportedPreviewSizes = mParameters.getSupportedPreviewSizes();

        Camera.Size deSize = null;
        // The shortcut applies only to the back camera with ratio 16x9 and a stored size of "1m".
        if (mCameraId == mBackCameraId && mPreviewRatio.equals("16x9") && "1m".equals(pictureSize)) {
            // Use the first 768x432 preview size the device offers
            for (Camera.Size size : supportedPreviewSizes) {
                if (size.width == 768 && size.height == 432) {
                    deSize = size;
                    break;
                }
            }
        }
        // Otherwise, or when the device offers no 768x432, the preview is matched to the picture
        // aspect. For example, 3264x2448 gives 1.333.
        if (deSize == null) {
            deSize = Util.getOptimalPreviewSize(mContext, supportedPreviewSizes, (double) s.width
                    / s.height, false);
        }

        // A changed preview size is sent at once and the parameters are read back, so later edits
        // start from what the driver accepted.
        Camera.Size original = mParameters.getPreviewSize();
        if (!original.equals(deSize)) {
            mParameters.setPreviewSize(deSize.width, deSize.height);
            setCameraParams();
            mParameters = mCameraDevice.getParameters();
        }

        Log.v(TAG, "Preview size is " + deSize.width + "x" + deSize.height);
        // The view takes width over height; for example 1920x1080 gives 1.777.
        mCameraView.setAspectRatio((float) deSize.width / deSize.height, false);
        setPreviewDisplayOrientation();

        // Sends the rotation set by setPreviewDisplayOrientation together with the rest.
        setCameraParams();
    }

    /**
     * The display orientation goes to the device right away, but the rotation put into mParameters
     * waits for the next setCameraParams. capture later overwrites it from the view orientation.
     */
    public void setPreviewDisplayOrientation() {
        mCameraView.mDisplayRotation = Util.getDisplayRotation(mContext);
        mDisplayOrientation = Util.getDisplayOrientation(mCameraView.mDisplayRotation, mCameraId);

        Log.d(TAG, "setPreviewDisplayOrientation: " + mDisplayOrientation);
        mCameraDevice.setDisplayOrientation(mDisplayOrientation);
        mParameters.setRotation(mDisplayOrientation);
    }

    /**
     * The back camera is preferred. With neither camera, mCameraId keeps its default of 0.
     */
    private void setCameraID() {
        if (mBackCameraId != -1) {
            mCameraId = mBackCameraId;
        } else if (mFrontCameraId != -1) {
            mCameraId = mFrontCameraId;
        } else {
            Log.i(TAG, "No camera existed !!");
        }
    }

    /**
     * Needs the preview view laid out and mDisplayOrientation already set by
     * setPreviewDisplayOrientation; otherwise the matrix is built from a zero orientation or size
     * and is then kept.
     */
    public void initializeFocus() {
        if (mFocusInitialized) {
            return;
        }

        Matrix matrix = new Matrix();
        Camera.CameraInfo info = CameraHolder.instance().getCameraInfo()[mCameraId];
        // Front-facing cameras are mirrored, so the flag goes into the matrix.
        Util.prepareMatrix(matrix, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT, mDisplayOrientation,
                mCameraView.mPreview.getWidth(), mCameraView.mPreview.getHeight());

        // Keep the inverse so view coordinates can be mapped to driver coordinates.
        matrix.invert(mMatrix);
        mFocusInitialized = true;
    }

    /**
     * Opens and configures the device only when none is open. It returns false when CameraHolder
     * cannot open it, leaving mCameraDevice null.
     */
    public boolean ensureCameraDevice() {
        Log.d(TAG, "ensureCameraDevice");
        try {
            if (mCameraDevice == null) {
                mCameraDevice = CameraHolder.instance().open(mCameraId);
                initializeParameters();
            }
        } catch (CameraHardwareException e) {
            return false;
        }
        return true;
    }

    public void closeCamera() {
        // The preview thread is joined first, so it cannot use a device that is being released.
        waitThread();
        if (mCameraDevice != null) {
            mCameraDevice.stopPreview();
            CameraHolder.instance().release();
            mCameraDevice.setErrorCallback(null);
            mCameraDevice = null;
            mPreviewing = false;
            // Dropping the cache makes the next initializeParameters read the new device's
            // parameters.
            mParameters = null;
        }
    }

    public boolean isPreviewing() {
        return mPreviewing;
    }

    /**
     * A new focus or capture needs the idle status, no focus in progress and a running preview;
     * autoFocus relies on this.
     */
    public boolean canTakePicture() {
        return isCameraIdle(false) && isPreviewing();
    }

    public boolean isTouchFocusState() {
        if (mTouchFocus && !mCameraView.mIsAutoFocus) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * With the flag set, a touch focus is cancelled first. That resets mFocusState unless a snap
     * is pending, so the result can become true.
     */
    public boolean isCameraIdle(boolean cancelFalseFocus) {
        if (cancelFalseFocus && mTouchFocus) {
            cancelAutoFocus();
        }
        return (mStatus == IDLE) && (mFocusState == FOCUS_NOT_STARTED);
    }

    public boolean isShutterLongPressed() {
        return mInLongPress;
    }

    public boolean isAutoFocusState() {
        return mTouchFocus && mCameraView.mIsAutoFocus;
    }

    public boolean isBackCameraID() {
        if (mCameraId == mBackCameraId) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * A null list from the driver counts as unsupported.
     */
    private static boolean isSupported(String value, List<String> supported) {
        return supported != null && supported.indexOf(value) >= 0;
    }

    public boolean isSupportedCAF() {
        return mIsSupportedCAF;
    }

    public Camera getCameraDevice() {
        return mCameraDevice;
    }

    public int getNumberOfCamera() {
        return mNumberOfCameras;
    }

    public int getStatus() {
        return mStatus;
    }

    public boolean getFocusAreaSupported() {
        return mFocusAreaSupported;
    }

    public boolean getMeteringAreaSupported() {
        return mMeteringAreaSupported;
    }

    public List<Camera.Area> getFocusArea() {
        return mFocusArea;
    }

    /**
     * Checked in order: a long press gives AUTO; a tap area with area support gives AUTO;
     * otherwise continuous focus if supported, else AUTO. The result is cached in mFocusMode,
     * which doFocus and the focus rectangle read.
     */
    public String getFocusMode() {

        if (mInLongPress) {
            Log.d(TAG, "long press");
            mFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        } else if (mFocusAreaSupported && mFocusArea != null) {
            mFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        } else {
            if (mIsSupportedCAF) {
                mFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
            } else {
                mFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
            }
        }
        Log.d(TAG, "mFocusMode:" + mFocusMode);
        return mFocusMode;
    }

    public int getBackCameraID() {
        return mBackCameraId;
    }

    public int getFrontCameraID() {
        return mFrontCameraId;
    }

    public boolean getTouchFocus() {
        Log.d(TAG, "getTouchFocus:" + mTouchFocus);
        return mTouchFocus;
    }

    public int getFocusState() {
        return mFocusState;
    }

    public int getCameraID() {
        return mCameraId;
    }

    public long getPicturesRemaining() {
        return mPicturesRemaining;
    }

    public String getCurrentPictureSize() {

        String pictureSize = "3264x2448";
        return pictureSize;
    }

    public void setPicturesRemaining(long picNum) {
        mPicturesRemaining = picNum;
    }

    /**
     * Only stores and persists the id. An open device stays the old camera until closeCamera and
     * ensureCameraDevice run.
     */
    public void setCameraID(int cameraId) {
        mCameraId = cameraId;
        Util.writePreferredCameraId(mContext, mCameraId);
    }

    public void setTouchFocus(boolean touch) {
        mTouchFocus = touch;
    }

    /**
     * The PREFERENCE bit refreshes focus mode and areas first. The parameters are sent in every
     * case.
     */
    public void setCameraParameters(int updateSet) {
        if ((updateSet & UPDATE_PARAM_PREFERENCE) != 0) {
            updateCameraParametersPreference();
        }
        setCameraParams();
    }

    private void updateCameraParametersPreference() {
        // getFocusMode is called only when parameters exist; otherwise the rectangle gets the last
        // cached mode.
        if (mParameters != null) {
            mParameters.setFocusMode(getFocusMode());
            if (mFocusAreaSupported) {
                mParameters.setFocusAreas(mFocusArea);
            }
            if (mMeteringAreaSupported) {
                mParameters.setMeteringAreas(mMeteringArea);
            }
        }
        if (mCameraView.mFocusRectangle != null) {
            mCameraView.mFocusRectangle.setFocusMode(mFocusMode);
        }
    }

    /**
     * Start the camera preview.
     */
    public void startPreview() {
        // A running preview is stopped and started again. The error callback is set each time, and
        // the status goes back to IDLE, which ends the snapshot state left by capture.
        if (mPreviewing) {
            mPreviewing = false;
            mCameraDevice.stopPreview();
        }
        if (mCameraDevice != null && !mPreviewing) {
            mCameraDevice.setErrorCallback(mErrorCallback);
            mCameraDevice.startPreview();
            mPreviewing = true;
            mStatus = IDLE;
        }
    }

    /**
     * Stop the camera preview.
     */
    public void stopPreview() {
        // The preview thread is joined first, so a pending thread start cannot restart the preview
        // after this stop.
        waitThread();

        if (mCameraDevice != null && mPreviewing) {
            mCameraDevice.cancelAutoFocus();
            mCameraDevice.stopPreview();
        }
        mPreviewing = false;
        // Resets focus to FOCUS_NOT_STARTED and clears the touch flags even when no device is
        // open.
        clearFocusState();

    }

    /**
     * A null texture is ignored. If setting it fails, the camera is closed and the failure is
     * rethrown as a RuntimeException.
     */
    public void setPreviewTexture(SurfaceTexture surfaceTexture) {

        if (surfaceTexture != null) {
            try {
                mCameraDevice.setPreviewTexture(surfaceTexture);
            } catch (Throwable ex) {
                closeCamera();
                throw new RuntimeException("setPreviewDisplay failed", ex);
            }

        }
    }

    public void shutterLongPressed() {
        Log.d(TAG, "shutterLongPressed mFocusState:"+mFocusState);
        // Acts only when AUTO mode exists and no snap is waiting on focus.
        if (isSupported(Camera.Parameters.FOCUS_MODE_AUTO,
                mParameters.getSupportedFocusModes())) {
            if (mFocusState == FOCUSING_SNAP_ON_FINISH) {
                Log.d(TAG, "mFocusState = FOCUSING_SNAP_ON_FINISH");
            } else {
                // The flag is set only around the two view calls, so any getFocusMode made during
                // them yields AUTO.
                mInLongPress = true;
                mCameraView.onShutterButtonFocus(mCameraView.mShutterButton,false);
                mCameraView.onShutterButtonFocus(mCameraView.mShutterButton,true);
                mInLongPress = false;
            }
        }
    }

    /**
     * Acts only when the cached mode from getFocusMode is AUTO; in continuous mode the key does
     * nothing here.
     */
    public void doFocus(boolean pressed) {
        Log.d(TAG, "doFocus: " + pressed);
        if ((mFocusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO))) {
            if (pressed) { // Focus key down.
                autoFocus();
            } else { // Focus key up.
                cancelAutoFocus();
            }
        }
    }

    private void autoFocus() {
        // Initiate autofocus only when preview is started and snapshot is not
        // in progress.

        autoFocus(-1, -1);
    }

    private boolean autoFocus(int x, int y) {
        return autoFocus(x, y, false);
    }

    /**
     * Starts only when canTakePicture holds. Areas are reset and rebuilt before the parameters are
     * sent, so getFocusMode sees the new tap area when it picks the mode. isCAF skips the
     * indicator update; the return value tells whether focus started.
     */
    private boolean autoFocus(int x, int y, boolean isCAF) {
        Log.i(TAG, "autoFocus mTouchFocus:" + mTouchFocus);
        boolean focused = false;
        if (canTakePicture()) {
            mFocusStartTime = System.currentTimeMillis();
            // 12: delayed focus-clear message of the camera view's handler
            mCameraView.mHandler.removeMessages(CameraView.CLEAR_FOCUS);
            Log.v(TAG, "Start autofocus.");
            mFocusStartTime = System.currentTimeMillis();
            mFocusState = FOCUSING;
            if (!isCAF) {
                Log.d(TAG, "autoFocus state:" + getFocusState());
                mCameraView.updateFocusIndicator(x, y);
            }
            resetTouchArea();
            calculateFocusArea(x, y);
            Log.d(TAG, "autoFocus setCameraParameters");
            setCameraParameters(UPDATE_PARAM_PREFERENCE);
            // The result arrives in AutoFocusCallback, which moves mFocusState on from FOCUSING.
            mCameraDevice.autoFocus(mAutoFocusCallback);
            focused = true;
        }
        return focused;
    }

    public boolean doFocusWithPoint(boolean pressed, int x, int y) {
        Log.d(TAG, "doFocusWithPoint: " + pressed);
        boolean focusState = false;
        if (pressed) { // Focus key down.
            // Returns false when focus could not start, for example during a snapshot or while
            // another focus runs.
            focusState = autoFocus(x, y);
        } else { // Focus key up.
            cancelAutoFocus();
        }
        return focusState;
    }

    private void calculateFocusArea(int x, int y) {
        Log.d(TAG, "calculateFocusArea");
        Log.d(TAG, "x : " + x);
        Log.d(TAG, "y : " + y);
        // A -1 coordinate means no tap, and the areas are left as they are.
        if (x != -1 && y != -1) {
            int width = mCameraView.getFocusIndicatorWidth();
            int height = mCameraView.getFocusIndicatorHeight();
            int previewWidth = mCameraView.mPreview.getWidth();
            int previewHeight = mCameraView.mPreview.getHeight();
            // autoFocus resets the areas first, so new single-entry lists with weight 1 are built
            // for each tap and their rects are filled below.
            if (mFocusArea == null) {
                mFocusArea = new ArrayList<Camera.Area>();
                mFocusArea.add(new Camera.Area(new Rect(), 1));
                mMeteringArea = new ArrayList<Camera.Area>();
                mMeteringArea.add(new Camera.Area(new Rect(), 1));
            }
            // Convert the coordinates to driver format.
            // AE area is bigger because exposure is sensitive and
            // easy to over- or underexposure if area is too small.
            calculateTapArea(width, height, 1f, x, y, previewWidth, previewHeight, mFocusArea.get(0).rect);
            calculateTapArea(width, height, 1.5f, x, y, previewWidth, previewHeight, mMeteringArea.get(0).rect);
        }
    }

    /**
     * The box is centred on the tap, kept inside the preview, then mapped to driver coordinates.
     * Example: a 100x100 indicator, multiple 1.5, tap (40,300), preview 1080x1920 gives a 150x150
     * box. left = clamp(-35, 0, 930) = 0 and top = clamp(225, 0, 1770) = 225, so the box is
     * (0,225,150,375) before mapping.
     */
    public void calculateTapArea(int focusWidth, int focusHeight, float areaMultiple, int x, int y, int previewWidth,
                                 int previewHeight, Rect rect) {
        int areaWidth = (int) (focusWidth * areaMultiple);
        int areaHeight = (int) (focusHeight * areaMultiple);
        int left = Util.clamp(x - areaWidth / 2, 0, previewWidth - areaWidth);
        int top = Util.clamp(y - areaHeight / 2, 0, previewHeight - areaHeight);

        RectF rectF = new RectF(left, top, left + areaWidth, top + areaHeight);

        mMatrix.mapRect(rectF);
        Util.rectFToRect(rectF, rect);
    }

    /**
     * Null areas make the next preference update send driver defaults, and getFocusMode stops
     * forcing AUTO for a tap.
     */
    public void resetTouchArea() {
        Log.d(TAG, "resetTouchArea");
        mFocusArea = null;
        mMeteringArea = null;
    }

    /**
     * After the cancel, resending the preferences can switch the mode back to continuous focus.
     */
    public void doCancelFocus() {
        Log.d(TAG, "doCancelFocus");
        mCameraDevice.cancelAutoFocus();
        resetTouchArea();
        setCameraParameters(UPDATE_PARAM_PREFERENCE);
    }

    /**
     * Nothing is cancelled during a snapshot or before focus has started. A pending snap keeps its
     * state, so the callback still captures.
     */
    public void cancelAutoFocus() {
        Log.d(TAG, "cancelAutoFocus");
        // Cancel autofocus only when a snapshot is not in progress.
        if ((mStatus != SNAPSHOT_IN_PROGRESS)
                && ((mFocusState == FOCUSING) || (mFocusState == FOCUS_SUCCESS) || (mFocusState == FOCUS_FAIL))) {

            Log.v(TAG, "Cancel autofocus.");
            doCancelFocus();
        }

        if (mFocusState != FOCUSING_SNAP_ON_FINISH) {
            clearFocusState(false);
        }
    }

    public void clearFocusState() {
        clearFocusState(false);
    }

    /**
     * true keeps mFocusState and clears only the touch flags and the indicator.
     */
    public void clearFocusState(boolean isOnShutterState) {
        Log.d(TAG, "clearFocusState, " + "isOnShutterState = " + isOnShutterState);
        if (!isOnShutterState) {
            mFocusState = FOCUS_NOT_STARTED;
        }

        mTouchFocus = false;
        mCameraView.mIsAutoFocus = false;
        mCameraView.mIsLongTouchSurfaceView = false;

        Log.d(TAG, "mCameraManager.getFocusState():" + getFocusState());
        mCameraView.updateFocusIndicator();
    }

    /**
     * Captures now if focus finished or never started, and defers while focusing. In
     * FOCUSING_SNAP_ON_FINISH a further press does nothing.
     */
    public void doSnap() {
        Log.v(TAG, "doSnap: " + "mFocusState = " + mFocusState);

        mCameraView.disableResize();
        if ((mFocusState == FOCUS_SUCCESS) || (mFocusState == FOCUS_FAIL)) {
            capture();
        } else if (mFocusState == FOCUSING) {
            // Autofocus is already running, so just request capture on
            // focus here.
            mFocusState = FOCUSING_SNAP_ON_FINISH;
        } else if (mFocusState == FOCUS_NOT_STARTED) {
            capture();
        }
    }

    /**
     * Does nothing while a snapshot runs or with no device. The platform stops the preview on
     * takePicture, so mPreviewing is cleared, and the preview must be started again afterwards.
     */
    public void capture() {
        if (mStatus == SNAPSHOT_IN_PROGRESS) {
            return;
        }

        if (mCameraDevice == null) {
            return;
        }

        // 12: delayed focus-clear message of the camera view's handler
        mCameraView.mHandler.removeMessages(CameraView.CLEAR_FOCUS);

        // The rotation comes from the view's current orientation and is sent before the shot.
        Util.setRotationParameter(mParameters, mCameraId, mCameraView.mOrientation);
        setCameraParams();
        mCameraDevice.takePicture(mShutterCallback, mRawPictureCallback,
                mPostViewPictureCallback, new JpegPictureCallback());
        mPreviewing = false;
        mStatus = SNAPSHOT_IN_PROGRESS;
    }

    /**
     * A RuntimeException from the driver is logged and swallowed. The device keeps its previous
     * parameters, while mParameters still holds the rejected values.
     */
    private void setCameraParams() {
        try {
            mCameraDevice.setParameters(mParameters);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Log.w(TAG, "Set Camera parameters fail!!");
        }
    }

    /**
     * Joins any running thread, drops touch areas, stops the preview, ensures the device and sends
     * all parameters before starting again. With byThread the method returns before the preview
     * runs; without it, the texture must already be set.
     */
    public boolean restartPreview(boolean byThread) {
        Log.d(TAG, "restartPreview");
        waitThread();
        resetTouchArea();
        if (mPreviewing) {
            stopPreview();
        }
        if (ensureCameraDevice()) {
            setPreviewDisplayOrientation();
            setCameraParameters(UPDATE_PARAM_ALL);
            // In continuous mode, cancelAutoFocus on the device releases any focus lock left from
            // an earlier AUTO focus.
            if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(getFocusMode())) {
                mCameraDevice.cancelAutoFocus();
            }
            if (byThread) {
                mCameraThread = new CameraThread();
                mCameraThread.setThreadState(CameraThread.START_PREVIEW);
                mCameraThread.start();
            } else {
                startPreview();
            }
            mCameraView.enableResize();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Busy from restartPreview until the thread's startPreview has finished.
     */
    public boolean isStartPreviewThreadBusy() {
        return (mCameraThread != null)
                && (mCameraThread.getThreadState() != CameraThread.THREAD_IDLE);
    }

    /*
     * Make sure the camera threads (startPreviewThread) are complete.
     */
    public void waitThread() {
        // A join from the thread itself would block forever, so that case is skipped.
        if (isStartPreviewThreadBusy() && Thread.currentThread() != mCameraThread) {
            try {
                Log.d(TAG,
                        "Waiting for camera thread, "
                                + "thread state = " + mCameraThread.getThreadState());
                mCameraThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Runs at the moment of capture and resets the focus state and touch flags for the next shot.
     */
    private final class ShutterCallback implements Camera.ShutterCallback {
        @Override
        public void onShutter() {
            clearFocusState();
        }
    }

    /**
     * Only records the time of the postview callback.
     */
    private final class PostViewPictureCallback implements Camera.PictureCallback {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            mPostViewPictureCallbackTime = System.currentTimeMillis();
            Log.v(TAG, "mShutterToPostViewCallbackTime = "
                    + mPostViewPictureCallbackTime);
        }
    }

    private final class RawPictureCallback implements Camera.PictureCallback {
        @Override
        public void onPictureTaken(byte[] rawData, Camera camera) {
            mRawPictureCallbackTime = System.currentTimeMillis();
        }
    }

    /**
     * Moves mFocusState on from FOCUSING, takes a deferred picture, and posts the follow-up
     * messages for touch focus.
     */
    private final class AutoFocusCallback implements Camera.AutoFocusCallback {

        @Override
        public void onAutoFocus(boolean focused, Camera camera) {
            Log.d(TAG, "onAutoFocus " + "focused = " + focused + " mFocusState = " + mFocusState+" mTouchFocus="+mTouchFocus);
            mFocusCallbackTime = System.currentTimeMillis();
            mAutoFocusTime = mFocusCallbackTime - mFocusStartTime;
            Log.v(TAG, "mAutoFocusTime = " + mAutoFocusTime + "ms" + ", mFocusState = "
                    + mFocusState);

            // doSnap asked for a picture during focusing; the result is stored and the shot taken
            // either way.
            if (mFocusState == FOCUSING_SNAP_ON_FINISH) {
                // Take the picture no matter focus succeeds or fails.
                if (focused) {
                    mFocusState = FOCUS_SUCCESS;
                } else {
                    mFocusState = FOCUS_FAIL;
                }
                capture();
            } else if (mFocusState == FOCUSING) {
                // Record the result; a touch focus schedules its own follow-up message.
                Log.d(TAG, "AutoFocusCallback FOCUSING mTouchFocus:" + mTouchFocus);
                if (focused) {
                    mFocusState = FOCUS_SUCCESS;

                } else {
                    mFocusState = FOCUS_FAIL;

                }
                if (mTouchFocus) {
                    Log.d(TAG, "AutoFocusCallback mTouchFocus mIsLongTouchSurfaceView:" + mCameraView.mIsLongTouchSurfaceView);
                    if (mCameraView.mIsLongTouchSurfaceView) {
                        // 13: AE/AF lock message of the camera view's handler
                        mCameraView.mHandler.sendEmptyMessageDelayed(CameraView.TOUCH_CAPTURE, LONG_PRESS_CAPTURE_TIME);
                    } else {
                        // 12: delayed focus-clear message of the camera view's handler
                        if (mFocusState == FOCUS_FAIL) {
                            mCameraView.mHandler.sendEmptyMessageDelayed(CameraView.CLEAR_FOCUS, TOUCH_FAIL_FOCUS_CLEAR_TIME);
                        } else {
                            mCameraView.mHandler.sendEmptyMessageDelayed(CameraView.CLEAR_FOCUS, TOUCH_CLEAR_TIME);
                        }
                    }
                }

            } else if (mFocusState == FOCUS_NOT_STARTED) {
                // User has released the focus key before focus completes.
                // Do nothing.
            }
            Log.d(TAG, "mCameraManager.getFocusState():" + getFocusState());
            mCameraView.updateFocusIndicator();
        }
    }

    /**
     * Created for each capture; it receives the compressed image.
     */
    private final class JpegPictureCallback implements Camera.PictureCallback {
        public JpegPictureCallback( ) {
        }

        @Override
        public void onPictureTaken(byte[] jpegData, Camera camera) {
            // The size is read from the cached parameters that capture sent before takePicture.
            Camera.Size s = mParameters.getPictureSize();
            Log.d(TAG, "Picture size: " + s.toString());

            // IDLE again, but the preview stays stopped until startPreview runs.
            mStatus = IDLE;
            mCameraView.viewCapturedPhoto(jpegData,s.width,s.height);
        }
    }


    /**
     * The state must be set before start, since run reads it once to choose its action.
     */
    private class CameraThread extends Thread {
        private static final int THREAD_IDLE = 0;
        private static final int START_PREVIEW = 1;

        private int mThreadState = THREAD_IDLE;

        public void setThreadState(int state) {
            mThreadState = state;
        }

        public int getThreadState() {
            return mThreadState;
        }

        @Override
        public void run() {
            switch (mThreadState) {
                case START_PREVIEW:
                    Log.d(TAG, "START_PREVIEW");
                    startPreview();
                    break;
                default:
                    break;
            }
        }

        /**
         * THREAD_IDLE is set only after the preview has started, so waitThread keeps waiting until
         * then.
         */
        public void startPreview() {
            setPreviewTexture(mCameraView.mSurfaceTexture);
            CameraManager.this.startPreview();
            mThreadState = THREAD_IDLE;
        }
    }

}
