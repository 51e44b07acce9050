/*
 * Embeds a live camera preview in a note page as a movable, resizable note object and turns a
 * captured frame into an inserted image. Camera setup is driven by the preview texture's
 * callbacks: onSurfaceTextureAvailable calls startInitialize, which calls initCamera and starts
 * the preview through CameraManager. Touches and shutter-button events go through CameraManager to
 * request focus, and MainHandler later runs the delayed focus and capture messages. A snapshot
 * swaps the shutter for OK/Cancel buttons, and OK hands the stored bytes to ImageSaver. Close
 * releases the camera and removes the view, and insertPhoto replaces the view with an image
 * object.
 */
package com.galdador.android.acernote.widget.camera;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galdador.android.acernote.R;
import com.galdador.android.acernote.book.NoteObject;
import com.galdador.android.acernote.book.NotePage;
import com.galdador.android.acernote.book.ObjectContainerView;

public class CameraView extends NoteObject
        implements
            TextureView.SurfaceTextureListener,
            ShutterButton.OnShutterButtonListener,
            ShutterButton.OnShutterButtonLongPressListener,
            View.OnClickListener {
    private static final String TAG = "RN_CameraView";
    // The degrees of the device rotated clockwise from its nature orientation.
    public static final int DEGREE_PORTRAIT = 0;
    public static final int DEGREE_LANDSCAPE = 270;
    /**
     * Width, height and bytes of the last snapshot, filled by viewCapturedPhoto and read by
     * savePhoto; Cancel leaves them in place until the next capture overwrites them.
     */
    private int mCapturedPicWidth;
    private int mCapturedPicHeight;
    private byte[] mCapturedPicData;

    public int mDisplayRotation = DEGREE_PORTRAIT;
    public int mOrientationCompensation = 0;
    private OrientationEventListener mOrientationListener = null;
    /**
     * Starts as ORIENTATION_UNKNOWN and is replaced by the orientation listener with the value
     * Util.roundOrientation gives for each known reading.
     */
    public int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    /**
     * Gates startInitialize and initCamera so their setup runs once; initCamera sets it back to
     * true when it finds the preview already running.
     */
    private boolean mIsFirstInitCamera = true;
    private View rootLayout = null;
    /**
     * Stored as width/height, or as its inverse in portrait, as set by setAspectRatio; starts at
     * 4:3.
     */
    private double mAspectRatio = 4.0 / 3.0;
    public static final boolean PLAY_SHUTTER_SOUND_BY_AP = true;
    private SoundPool mSoundPool;
    public int SHUTTER_SOUND;
    public int FOCUS_SOUND;
    public int CONTINUOUS_SHOT_SOUND;

    public TextureView mPreview;
    public FocusRectangle mFocusRectangle;
    public ShutterButton mShutterButton;
    private CameraManager mCameraManager;
    private RelativeLayout mTopView;
    private RelativeLayout mBottomView;
    private RelativeLayout mPreView;
    private ImageButton mCloseButton;
    private ImageButton mSaveButton;
    private ImageButton mCancelSaveButton;
    public static final String SHUTTER_PATH = "/system/media/audio/ui/camera_click.ogg";
    public static final String FOCUS_PATH = "/system/media/audio/ui/camera_focus.ogg";
    /**
     * Texture handed over by onSurfaceTextureAvailable; it is released when a new one arrives or
     * when the texture is destroyed.
     */
    public SurfaceTexture mSurfaceTexture;
    private Toast mSavingToast;

    /**
     * Set by setFocus: mIsAutoFocus when isTouch is false, mIsLongTouchSurfaceView when it is
     * true; clearFocus and touch release reset them.
     */
    public boolean mIsAutoFocus = false;
    public boolean mIsLongTouchSurfaceView = false;
    public boolean mOpenCameraFailed = false;

    /**
     * Preview size in whole pixels from setPreViewSize, used by initFocusRectangleLayout(true)
     * before the frame has its own size.
     */
    private int mPreviewHeight;
    private int mPreviewWidth;
    public static final long LOW_STORAGE_THRESHOLD = 512 * 1024;
    public static final long SWITCH_DELAY_TIME = 50;

    /**
     * Message codes for mHandler; MainHandler acts on AUTO_FOCUS, TOUCH_CAPTURE,
     * ENABLE_SHUTTER_BUTTON and CLEAR_FOCUS, and ignores the others.
     */
    public static final int UPDATE_RECORD_TIME = 7;
    public static final int ENABLE_SHUTTER_BUTTON = 8;
    public static final int START_RECORDING = 9;
    public static final int CLEAR_FOCUS = 12;
    public static final int TOUCH_CAPTURE = 13;
    public static final int TIME_CAPTURE = 16;
    public static final int AUTO_FOCUS = 23;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this view, so its
     * messages run on that thread.
     */
    public final Handler mHandler = new MainHandler();

    // pip related flags
    public boolean mIsHideWindow;

    /**
     * Bar heights computed in chageViewMargin; after it they also include each bar's outer margin,
     * and isPreviewRange uses those totals.
     */
    private float mControlTopHeight = 0;
    private float mControlBottomHeight = 0;

    public boolean mIsHideRotate;

    public ContentResolver mContentResolver;

    /**
     * Divisor for control sizes and margins, so it must not be zero.
     */
    private float mScaleFactor = 1.0f;

    /**
     * The manager is created before the layout is inflated so that later callbacks find it; the
     * camera itself is not opened here but once the preview texture becomes available.
     */
    public CameraView(Context context, NotePage notePage, ObjectContainerView parent, float scaleFactor) {
        super(context, notePage, parent);
        Log.d(TAG, "CameraView");

        mObjectType = 5;

        // Initial pip state for camera view
        mIsHideWindow = false;
        mIsHideRotate = false;

        mScaleFactor = scaleFactor;
        // Built once and shown again on each save.
        mSavingToast = Toast.makeText(getContext(), R.string.saving_image, Toast.LENGTH_LONG);
        Util.initialize(mContext);

        initCameraManager();

        // Inflates the camera layout into this view itself, so the findViewById calls below search
        // this object's children.
        rootLayout = inflate(mContext.getApplicationContext(), R.layout.camera, this);
        setAspectRatio(mAspectRatio, false);
        // mIsHideWindow was just set to false, so the constructor always reaches initLayout.
        if (!mIsHideWindow) {
            initLayout();
            Log.d(TAG, "mIsHideRotate:" + mIsHideRotate);
        }

        mContentResolver = mContext.getContentResolver();
        Log.d(TAG, "CameraView end");
    }

    /**
     * Looks up the preview and the three buttons and registers this object as their listener;
     * enablePipWindow calls it again after a rotation while hidden.
     */
    @Override
    public void initLayout() {
        mPreview = (TextureView) findViewById(R.id.camera_preview);
        mPreview.setSurfaceTextureListener(this);

        mSaveButton = (ImageButton) findViewById(R.id.ok_btn);
        mSaveButton.setOnClickListener(this);
        mCancelSaveButton = (ImageButton) findViewById(R.id.cancel_btn);
        mCancelSaveButton.setOnClickListener(this);
        mCloseButton = (ImageButton) findViewById(R.id.close_btn);
        mCloseButton.setOnClickListener(this);

        Log.d(TAG, "setSurfaceTextureListener");
    }

    /**
     * Toggles the small-window state: a running preview is stopped and hidden, otherwise it is
     * shown again. Returns true when the view ends up hidden.
     */
    public boolean enablePipWindow() {

        if (mCameraManager.isPreviewing()) {
            // Hide: stop the preview and detach the surface texture listener
            mCameraManager.stopPreview();
            mIsHideWindow = true;
            // Detaching the listener keeps texture callbacks from reinitialising the camera while
            // hidden.
            mPreview.setSurfaceTextureListener(null);
        } else {
            if (mIsHideRotate) {
                // set up the surface preview again after a rotation while hidden
                Log.d(TAG, "rotate initlayout");
                initLayout();
                mIsHideRotate = false;
            } else {
                Log.d(TAG, "max restart preview");
                // Puts back the listener that the hide branch removed before the preview is
                // restarted.
                if (mPreview.getSurfaceTextureListener() == null) {
                    mPreview.setSurfaceTextureListener(this);
                }
                mCameraManager.restartPreview(true);
            }

            Log.d(TAG, "hideorshowPipWindow camera==================2");
            mIsHideWindow = false;
        }
        Log.d(TAG, "hideorshowPipWindow mIsRotate:" + mIsHideRotate + " mIsHideWindow:"
                + mIsHideWindow);
        return mIsHideWindow;
    }

    /**
     * The parameters come height first, then width; the fractions are dropped.
     */
    public void setPreViewSize(float cameraHeight, float cameraWidth) {
        mPreviewHeight = (int) cameraHeight;
        mPreviewWidth = (int) cameraWidth;
    }

    /**
     * Runs only while mIsFirstInitCamera is true. initCamera normally clears it, so later texture
     * callbacks skip this setup and no second orientation listener is created.
     */
    public void startInitialize() {
        if (mIsFirstInitCamera) {
            Log.d(TAG, "startInitialize : ");
            initCameraManager();
            initCamera(true);
            // Set up the camera orientation.
            mOrientationListener = new OrientationEventListener(mContext) {
                @Override
                public void onOrientationChanged(int orientation) {
                    // Unknown readings, such as a device lying flat, keep the last rounded
                    // orientation.
                    if (orientation != ORIENTATION_UNKNOWN) {
                        mOrientation = Util.roundOrientation(orientation, mOrientation);
                    }
                }
            };
            mOrientationListener.enable();
        }
    }

    /**
     * With iniPreview true the stored preview size is used; otherwise the frame's current size is
     * used, as after a resize.
     */
    private void initFocusRectangleLayout(boolean iniPreview) {
        ViewGroup frame = (ViewGroup) findViewById(R.id.preview_frame);
        mFocusRectangle.setScaleFactor(mScaleFactor);
        if (iniPreview) {
            mFocusRectangle.setParentView(mPreviewWidth, mPreviewHeight, iniPreview);
        } else {
            mFocusRectangle.setParentView(frame.getWidth(), frame.getHeight(), iniPreview);
        }
    }

    private void initCameraManager() {
        if (mCameraManager == null) {
            mCameraManager = new CameraManager(mContext, this);
        }
    }

    /**
     * Sizes the top and bottom bars from the page height and sets the preview's margins to match.
     * Example: landscape, height 1080, scale 1 gives top 60 and bottom about 77.1; the top margin
     * is 7 and the preview's top margin is 67.
     */
    private void chageViewMargin() {
        if (mNotePage.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mControlTopHeight = (mNotePage.getViewHeight() / 18f) / mScaleFactor;
            mControlBottomHeight = (mNotePage.getViewHeight() / 14f) / mScaleFactor;
        } else {
            mControlTopHeight = (mNotePage.getViewHeight() / 28f) / mScaleFactor;
            mControlBottomHeight = (mNotePage.getViewHeight() / 17f) / mScaleFactor;
        }
        RelativeLayout.LayoutParams lpTopview = (RelativeLayout.LayoutParams) mTopView.getLayoutParams();
        RelativeLayout.LayoutParams lpBottomView = (RelativeLayout.LayoutParams) mBottomView.getLayoutParams();
        RelativeLayout.LayoutParams lpPreView = (RelativeLayout.LayoutParams) mPreView.getLayoutParams();
        lpBottomView.height = (int) (mControlBottomHeight);
        lpBottomView.bottomMargin = (int) (mControlBottomHeight / 8.5f);
        mBottomView.setLayoutParams(lpBottomView);
        lpTopview.height = (int) (mControlTopHeight);
        lpTopview.topMargin = (int) (mControlTopHeight / 8.5f);
        mTopView.setLayoutParams(lpTopview);
        // From here the heights include each bar's outer gap, so the preview's margins clear both
        // the bar and its gap, and isPreviewRange uses these totals.
        mControlTopHeight += mControlTopHeight / 8.5f;
        mControlBottomHeight += mControlBottomHeight / 8.5f;
        lpPreView.setMargins(0, (int) mControlTopHeight, 0, (int) mControlBottomHeight);
        mPreView.setLayoutParams(lpPreView);
        mPreView.requestLayout();
    }

    /**
     * Only the Save and Cancel buttons get their side margins divided by the scale factor; the
     * other views just have their params set again, which triggers a new layout.
     */
    private void chageViewLayout(View view) {
        RelativeLayout.LayoutParams mparam = (RelativeLayout.LayoutParams) view.getLayoutParams();
        if (view.equals(mSaveButton) || view.equals(mCancelSaveButton)) {
            mparam.rightMargin = (int) (mparam.rightMargin / mScaleFactor);
            mparam.leftMargin = (int) (mparam.leftMargin / mScaleFactor);
        }
        view.setLayoutParams(mparam);
    }

    /**
     * One-time layout and preview setup; byThread is passed on to restartPreview.
     */
    private void initCamera(boolean byThread) {
        Log.d(TAG, "initCamera");
        if (mIsFirstInitCamera) {
            mIsFirstInitCamera = false;
            mTopView = (RelativeLayout) findViewById(R.id.control_top);
            mBottomView = (RelativeLayout) findViewById(R.id.control_bottom);
            mPreView = (RelativeLayout) findViewById(R.id.camera_preview_layout);
            chageViewMargin();

            if (mFocusRectangle == null) {
                mFocusRectangle = (FocusRectangle) findViewById(R.id.focus_rectangle);
            }
            initFocusRectangleLayout(true);
            if (mShutterButton == null) {
                mShutterButton = (ShutterButton) findViewById(R.id.shutter_button);
            }

            mShutterButton.setImageResource(R.drawable.btn_shutter_camera);
            mShutterButton.setOnShutterButtonListener(this);
            chageViewLayout(mShutterButton);
            chageViewLayout(mCloseButton);
            mShutterButton.requestFocus();

            if (mPreview != null) {
                mPreview.setOnTouchListener(mTouchListener);
            }

            // When the preview is already running, the flag goes back to true, so the next
            // startInitialize repeats this setup, including a new orientation listener.
            if (mCameraManager.isPreviewing()) {
                mIsFirstInitCamera = true;
            } else {
                Log.d(TAG, "no camera preview");
                // restartPreview returning false is reported to the user as a camera connection
                // failure.
                if (!mCameraManager.restartPreview(byThread)) {
                    Toast.makeText(mContext,
                            mContext.getResources().getString(R.string.cannot_connect_camera), Toast.LENGTH_LONG)
                            .show();
                }
            }

        }
    }

    public void updateFocusIndicator() {
        updateFocusIndicator(-1, -1);
    }

    /**
     * Maps the manager's focus state to the rectangle: states 1 and 2 move it to (x, y) and show
     * the start look, 3 shows success, 4 shows failure, and any other state clears it. The
     * no-argument overload passes -1, -1.
     */
    public void updateFocusIndicator(int x, int y) {
        if (mFocusRectangle != null) {
            if (mCameraManager.getFocusState() == 1
                    || mCameraManager.getFocusState() == 2) {
                Log.d(TAG, "updateFocusIndicator-----------------------------------start focus");
                mFocusRectangle.setLayout(x, y);
                mFocusRectangle.showStart();
            } else if (mCameraManager.getFocusState() == 3) {
                Log.d(TAG,
                        "updateFocusIndicator---------------------------------- focus success");
                mFocusRectangle.showSuccess();
            } else if (mCameraManager.getFocusState() == 4) {
                Log.d(TAG, "updateFocusIndicator-----------------------------------focus fail");
                mFocusRectangle.showFail();
            } else {
                Log.d(TAG, "updateFocusIndicator-----------------------------------clear focus");
                mFocusRectangle.clear();
            }
        }
    }

    /**
     * Order matters: orientation updates stop, the preview is stopped before the camera is closed,
     * and then the page drops its camera reference.
     */
    private void releaseCamera() {
        Log.d(TAG, "releaseCamera");
        if (mCameraManager != null) {
            if (mOrientationListener != null) {
                mOrientationListener.disable();
                mOrientationListener = null;
            }
            if (mCameraManager.isPreviewing()) {
                mCameraManager.stopPreview();
            }
            mCameraManager.closeCamera();
            mNotePage.clearCameraView();
        }
    }

    public void setWindowState(boolean hide) {
        mIsHideWindow = hide;
    }

    // get camera manager
    public CameraManager getCameraMgr() {
        return mCameraManager;
    }

    public int getFocusIndicatorWidth() {
        return mFocusRectangle != null ? mFocusRectangle.getWidth() : 0;
    }

    public int getFocusIndicatorHeight() {
        return mFocusRectangle != null ? mFocusRectangle.getHeight() : 0;
    }

    /**
     * Drops pending delayed focus, capture and recording messages; ENABLE_SHUTTER_BUTTON and
     * UPDATE_RECORD_TIME messages stay queued.
     */
    public void clearMessages() {
        if (mHandler != null) {
            mHandler.removeMessages(TIME_CAPTURE);
            mHandler.removeMessages(START_RECORDING);
            mHandler.removeMessages(TOUCH_CAPTURE);
            mHandler.removeMessages(CLEAR_FOCUS);
            mHandler.removeMessages(AUTO_FOCUS);
        }
    }

    /**
     * Full volume on both channels, priority 0, no loop, normal rate; nothing plays while
     * mSoundPool is null.
     */
    public void playSoundPool(int soundID) {
        Log.i(TAG, "playSoundPool");
        if (PLAY_SHUTTER_SOUND_BY_AP) {
            if (mSoundPool != null) {
                mSoundPool.play(soundID, 1, 1, 0, 0, 1);
            }
        }
    }

    @Override
    public void clearFocus() {
    }

    /**
     * Ends the current focus and cancels any queued AUTO_FOCUS or CLEAR_FOCUS. When isCAFClear is
     * false, the camera's preference parameters are also applied again.
     */
    public void clearFocus(boolean isCAFClear) {
        Log.d(TAG,
                "clearFocus=======================================================================");
        mCameraManager.doFocus(false);
        mHandler.removeMessages(AUTO_FOCUS);
        mHandler.removeMessages(CLEAR_FOCUS);
        if (!isCAFClear) {
            Log.d(TAG, "reset to CAF");
            mCameraManager.setCameraParameters(CameraManager.UPDATE_PARAM_PREFERENCE);
        }
        mIsAutoFocus = false;
    }

    /**
     * Skipped while the focus state is 2 or the front camera is active. If a focus area exists and
     * the state is 1, 3 or 4, the running focus is cancelled first, along with a pending
     * CLEAR_FOCUS on the touch path, before focusing at (x, y).
     */
    public void setFocus(int x, int y, boolean isTouch) {
        Log.d(TAG, "setFocus x:" + x + " y:" + y + " isTouch:" + isTouch);

        if (mCameraManager.getFocusState() != 2
                && mCameraManager.getCameraID() != mCameraManager.getFrontCameraID()) {

            if (mCameraManager.getFocusArea() != null
                    && (mCameraManager.getFocusState() == 1
                            || mCameraManager.getFocusState() == 3
                            || mCameraManager.getFocusState() == 4)) {
                if (mCameraManager.getTouchFocus()) {
                    mHandler.removeMessages(CLEAR_FOCUS);
                    Log.d(TAG, "remove CLEAR_FOCUS msg");
                }
                mCameraManager.cancelAutoFocus();
            }

            // The touch listener calls this with isTouch false, so a preview tap sets
            // mIsAutoFocus.
            if (isTouch) {
                mIsLongTouchSurfaceView = true;
                mIsAutoFocus = false;
            } else {
                mIsLongTouchSurfaceView = false;
                mIsAutoFocus = true;
            }

            mCameraManager.setTouchFocus(isTouch);

            mCameraManager.doFocusWithPoint(true, x, y);
        }
    }

    @Override
    public void onShutterButtonFocus(ShutterButton button, boolean pressed) {
        Log.d(TAG, "onShutterButtonFocus pressed:" + pressed);

        if (mCameraManager.getCameraID() != mCameraManager.getFrontCameraID()
                && !mCameraManager.isStartPreviewThreadBusy()
                && mCameraManager.getStatus() != 2) {
            switch (button.getId()) {
                case R.id.shutter_button:
                    if (mCameraManager.getTouchFocus()
                            && mCameraManager.getFocusState() == 1) {
                        mCameraManager.setTouchFocus(false);
                        mIsAutoFocus = false;
                    } else if (mCameraManager.getTouchFocus()
                            && mCameraManager.getFocusState() == 3) {
                        mHandler.removeMessages(CLEAR_FOCUS);
                    }

                    if (!(mCameraManager.isSupportedCAF() && !mCameraManager
                            .isShutterLongPressed() && pressed)) {
                        mCameraManager.doFocus(pressed);
                    }
                    break;
            }
        }
    }

    @Override
    public void onShutterButtonClick(ShutterButton button) {
        Log.d(TAG, "onShutterButtonClick");
        switch (button.getId()) {
            case R.id.shutter_button:
                mCameraManager.doSnap();
                break;
        }
    }

    @Override
    public void onShutterButtonLongPressed() {
        Log.d(TAG, "onShutterButtonLongPressed");
        if (mCameraManager.getStatus() != 2
                && mCameraManager.getCameraDevice() != null) {
            mCameraManager.shutterLongPressed();
        }
    }

    /**
     * Rejects non-positive ratios. Rotation 0 or 90 inverts the ratio first: in the constructor,
     * 4/3 becomes 0.75, which differs from the stored 4/3, so the value is stored, a layout is
     * requested and true is returned.
     */
    public boolean setAspectRatio(double ratio, boolean isLiveEffect) {
        if (ratio <= 0.0) {
            throw new IllegalArgumentException();
        }
        boolean changed = false;
        if (Util.getDisplayRotation(mContext) == DEGREE_PORTRAIT
                || Util.getDisplayRotation(mContext) == 90) {
            ratio = 1.0 / ratio;
            Log.d(TAG, "setAspectRatio portrait");
        }
        // An exact double comparison, so a layout is requested only when the value really changes.
        if (mAspectRatio != ratio) {
            mAspectRatio = ratio;
            Log.d(TAG, "setAspectRatio, ratio = " + ratio);
            changed = true;
            requestLayout();
        }
        return changed;
    }

    /**
     * Keeps the frame for a later save and swaps the shutter for the OK/Cancel buttons, scaling
     * their side margins.
     */
    public void viewCapturedPhoto(byte[] data, int wid, int heigh) {
        this.mCapturedPicWidth = wid;
        this.mCapturedPicHeight = heigh;
        this.mCapturedPicData = data;
        mShutterButton.setVisibility(View.INVISIBLE);
        mSaveButton.setVisibility(View.VISIBLE);
        mCancelSaveButton.setVisibility(View.VISIBLE);
        chageViewLayout(mSaveButton);
        chageViewLayout(mCancelSaveButton);
    }

    /**
     * A null texture, or a missing manager after the old texture is released, ends the call early
     * without keeping the new texture. Otherwise it is stored before startInitialize, and the
     * focus flag is cleared after initializeFocus.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        Log.d(TAG, "onSurfaceTextureAvailable");
        if (texture == null) {
            Log.d(TAG, "SurfaceTexture == null");
            return;
        }

        if (mSurfaceTexture != null) {
            Log.d(TAG, "release mSurfaceTexture");
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        if (mCameraManager == null) {
            Log.d(TAG, "mCameraManager == null");
            return;
        }

        mSurfaceTexture = texture;

        startInitialize();
        mCameraManager.initializeFocus();
        mCameraManager.mFocusInitialized = false;
        Log.d(TAG, "onSurfaceTextureAvailable end");
    }

    /**
     * Stops orientation updates, stops the preview and closes the camera before the texture is
     * released. The listener is registered again so that a new texture reaches
     * onSurfaceTextureAvailable.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d(TAG, "onSurfaceTextureDestroyed");
        if (mOrientationListener != null) {
            mOrientationListener.disable();
            mOrientationListener = null;
        }
        if (mCameraManager.isPreviewing()) {
            mCameraManager.stopPreview();
        }
        mCameraManager.closeCamera();

        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        mPreview.setSurfaceTextureListener(this);

        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Clears the focus-initialised flag before initializeFocus runs for the new size, the
        // reverse of the order used when the texture first arrives.
        mCameraManager.mFocusInitialized = false;
        mCameraManager.initializeFocus();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Reads the DATA column of the first row that the content resolver returns for the URI.
     */
    public String getRealPathFromURI(Uri contentUri) {
        ContentResolver cr = mContext.getContentResolver();
        String[] proj = {
                MediaStore.Images.Media.DATA
        };
        Cursor cursor = cr.query(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();

        return cursor.getString(column_index);
    }

    /**
     * Close path: releases the camera, then removes this object from its container.
     */
    public void removeCameraViewFromObjContainer() {
        releaseCamera();
        mParent.removeObject(this);
    }

    public void disableResize() {
        mNotePage.disableCameraViewResize();
    }

    public void enableResize() {
        mNotePage.enableCameraViewResize();
    }

    @Override
    public boolean onLongClick(View v) {
        return true;
    }

    /**
     * Runs the delayed actions queued by the touch listener and by other code on the view's
     * thread.
     */
    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case AUTO_FOCUS:
                    setFocus(-1, -1, false);
                    break;
                case TOUCH_CAPTURE:
                    mCameraManager.capture();
                    break;
                case ENABLE_SHUTTER_BUTTON:
                    mShutterButton.setEnabled(true);
                    break;
                case CLEAR_FOCUS:
                    clearFocus(false);
                    break;
            }
        }
    }

    /**
     * Shows the saving toast and passes the stored snapshot with its size to a new ImageSaver
     * task.
     */
    public void savePhoto() {
        mSavingToast.show();
        ImageSaver saver = new ImageSaver();
        saver.execute(this, mCapturedPicData, mCapturedPicWidth, mCapturedPicHeight);
    }

    /**
     * Inserts the image over the preview area only, leaving out both bars when they are found.
     * Example: top 100 with a 67-pixel bar gives an image top of 167. The view's rotation carries
     * over.
     */
    public void insertPhoto(Uri contUri) {
        View topView = (View) findViewById(R.id.control_top);
        View bottomView = (View) findViewById(R.id.control_bottom);
        if (topView != null && bottomView != null) {
            mNotePage
                    .insertImage(contUri, 6, getLeft(), getTop()
                            + topView.getHeight(), getRight(), getBottom() - bottomView.getHeight(),
                            getRotation());
        } else {
            mNotePage.insertImage(contUri, 6, getLeft(), getTop(),
                    getRight(), getBottom(), getRotation());
        }
        // The camera view leaves its container once the image takes its place.
        mParent.removeObject(this);
        mNotePage.clearCameraView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_btn:
                savePhoto();
                break;
            case R.id.cancel_btn:
                // Cancel restarts the preview without a thread and brings the shutter back; the
                // OK/Cancel buttons are removed from the layout.
                mCameraManager.restartPreview(false);
                mShutterButton.setVisibility(View.VISIBLE);
                mSaveButton.setVisibility(View.GONE);
                mCancelSaveButton.setVisibility(View.GONE);
                break;
            case R.id.close_btn:
                removeCameraViewFromObjContainer();
                break;

            default:
                Log.w(TAG, "Not match any button click");
                break;
        }

    }

    /**
     * After a resize, the focus rectangle is measured again from the frame and focus is cleared,
     * which also applies the preferences again.
     */
    @Override
    public boolean commitResize(int direction, int position) {
        boolean result = super.commitResize(direction, position);
        if (result) {
            initFocusRectangleLayout(false);
            clearFocus(false);
        }
        return result;
    }

    /**
     * The view moves only when the drag point lies outside the preview band, so drags on the bars
     * move it while touches on the preview focus.
     */
    @Override
    public void moveTo(float tempX, float tempY) {
        if (!isPreviewRange(tempY)) {
            super.moveTo(tempX, tempY);
        }
    }

    @Override
    public void scaleWithFinger(MotionEvent e, View v) {
    }

    /**
     * Example: top 200 with a top total of 67.06 gives preTop 267; bottom 1000 with a bottom total
     * of 86.2 gives preBottom 913. Y 500 then lies inside the band, so true is returned and the
     * move is blocked.
     */
    private boolean isPreviewRange(float currentY) {
        int preTop = (int) (getTop() + mControlTopHeight);
        int preBottom = (int) (getBottom() - mControlBottomHeight);
        if (currentY >= preTop && currentY <= preBottom)
            return true;
        return false;
    }

    /**
     * Passes events on when no camera device is open, when the status is 2, or when the preview
     * thread is busy. It consumes them only when focus or metering areas are supported: a press
     * focuses at the touch point, and a release or outside touch cancels a pending touch capture
     * and schedules a focus reset.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mCameraManager.getCameraDevice() == null
                    || mCameraManager.getStatus() == 2) {
                Log.d(TAG, "mTouchListener onTouch +--------------------------------------1");
                return false;
            } else if (mCameraManager.isStartPreviewThreadBusy()) {
                Log.d(TAG, "mTouchListener onTouch +--------------------------------------2");
                return false;
            } else if (mCameraManager.getFocusAreaSupported()
                    || mCameraManager.getMeteringAreaSupported()) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (v.getId() == mPreview.getId()) {
                        setFocus((int) event.getX(), (int) event.getY(), false);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    if (v.getId() == mPreview.getId()) {
                        mIsLongTouchSurfaceView = false;
                        if (mHandler.hasMessages(TOUCH_CAPTURE)) {
                            mHandler.removeMessages(TOUCH_CAPTURE);
                        }

                        // Focus is cleared TOUCH_CLEAR_TIME milliseconds after the finger lifts,
                        // unless setFocus or clearFocus removes the message first.
                        mHandler.sendEmptyMessageDelayed(CLEAR_FOCUS, CameraManager.TOUCH_CLEAR_TIME);
                    }
                }
                return true;
            }

            return false;
        }
    };
}
