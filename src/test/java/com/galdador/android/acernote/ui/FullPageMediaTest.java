/*
 * Robolectric tests of image objects, cropping and the camera widget in the full-page editor, run
 * on a portrait tablet configuration. setUp makes a two-page book and serves MediaService. open()
 * starts the editor on the first page through FullPageScreen and caches the activity, page and
 * object container in fields the helpers use. The helpers build touch gestures on the page, pick
 * generated pictures from the gallery, and read objectcontainer.json from the first page's folder
 * after pause and stop have saved it. ShadowSensorCamera supplies a green JPEG when the widget
 * takes a shot.
 */
package com.galdador.android.acernote.ui;

import static com.galdador.android.acernote.ui.FullPageScreen.idle;
import static com.galdador.android.acernote.ui.FullPageScreen.openInsertMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.TestBooks;
import com.galdador.android.acernote.book.NoteObject;
import com.galdador.android.acernote.book.NotePage;
import com.galdador.android.acernote.book.ObjectContainerView;
import com.galdador.android.acernote.data.NoteBookUtils;
import com.galdador.android.acernote.media.MediaView;
import com.galdador.android.acernote.mediaservice.MediaService;
import com.galdador.android.acernote.ui.imagecrop.ImageObjectCropActivity;
import com.galdador.android.acernote.widget.camera.CameraView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Images, crop and the camera widget in the full-page editor, opened as Portal opens it, on a
 * portrait tablet, where the page shows at scale 1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-port")
public class FullPageMediaTest {
    /**
     * Set in setUp; the remaining fields are filled by open() or touch().
     */
    private Application mApp;
    private String mBook;
    /**
     * Down time of the gesture in progress. It is shared by every event of one touch sequence.
     */
    private long mDown;
    private FullPageActivity mActivity;
    private NotePage mPage;
    private ObjectContainerView mObjects;

    /**
     * The device's camera: Robolectric's, whose sensor also answers the four-callback takePicture
     * the widget calls, with a JPEG of the picture size.
     */
    @Implements(Camera.class)
    public static class ShadowSensorCamera extends ShadowCamera {
        @RealObject
        private Camera mCamera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            // Runs the shadow's three-callback takePicture for the shutter and raw callbacks. It
            // then builds a green frame of the camera's current picture size and passes its JPEG
            // bytes to the jpeg callback; postview is not called.
            takePicture(shutter, raw, null);
            Camera.Size size = mCamera.getParameters().getPictureSize();
            Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.GREEN);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), mCamera);
        }
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        TestBooks.clear();
        // Book "Media" with two pages; each test opens page index 0.
        mBook = TestBooks.make("Media", 2);
        TestBooks.serve(MediaService.class);
    }

    private ActivityController<FullPageActivity> open() throws Exception {
        FullPageScreen screen = FullPageScreen.open(mBook, 0);
        mActivity = screen.activity;
        mPage = mActivity.findViewById(R.id.full_page);
        mObjects = mActivity.findViewById(R.id.object_container);
        return screen.controller;
    }

    /** Picks the picture in the gallery the insert-media menu opens. */
    private NoteObject insertFromGallery(File picture) throws Exception {
        // Item 1 of the insert menu opens the gallery, as the asserts on the pick intent below
        // show.
        shadowOf(openInsertMenu(mActivity)).performItemClick(1);
        idle(100);
        Intent pick = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Answers the pick with the picture file's Uri, as a gallery would.
        shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        idle(1000);
        // The container is empty before the insert, so the new image is child 0.
        return (NoteObject) mObjects.getChildAt(0);
    }

    private void touch(View v, int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            // Only ACTION_DOWN starts a new down time, so the move and up events that follow
            // belong to the same gesture.
            mDown = SystemClock.uptimeMillis();
        }
        // The event carries meta state 0; it is recycled once dispatched.
        MotionEvent e = MotionEvent.obtain(mDown, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private void drag(float x0, float y0, float x1, float y1) {
        touch(mPage, MotionEvent.ACTION_DOWN, x0, y0);
        // Twenty moves, each a further twentieth of the way. In drag(240, 240, 200, 300) the first
        // step lands at (238, 243) and the last at the end point.
        for (int i = 1; i <= 20; i++) {
            touch(mPage, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 20, y0 + (y1 - y0) * i / 20);
        }
        touch(mPage, MotionEvent.ACTION_UP, x1, y1);
    }

    /** Long-presses the page and returns the popup it opens. */
    private View longPress(float x, float y) throws Exception {
        touch(mPage, MotionEvent.ACTION_DOWN, x, y);
        // Keeps the finger down for 800 ms before lifting, so the press is a long press rather
        // than a tap.
        idle(800);
        touch(mPage, MotionEvent.ACTION_UP, x, y);
        idle(100);
        // The popup the long press opened is the application's most recent popup window.
        return shadowOf(mApp).getLatestPopupWindow().getContentView();
    }

    private void objectMenu(float x, float y, int item) throws Exception {
        longPress(x, y).findViewById(item).performClick();
        idle(100);
    }

    private void pasteAt(float x, float y) throws Exception {
        ((ViewGroup) longPress(x, y)).getChildAt(0).performClick();
        idle(100);
    }

    /** A picture with a blue 5-pixel frame around its colour. */
    private File picture(int w, int h, int color) throws Exception {
        // Pixels are row-major, at index y * w + x.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // For w = 120, columns 0 to 4 and 115 to 119 are blue; rows work the same way with
                // h.
                boolean frame = x < 5 || y < 5 || x >= w - 5 || y >= h - 5;
                pixels[y * w + x] = frame ? Color.BLUE : color;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        // The nanoTime suffix keeps the files of several pictures in one test apart.
        File file = new File(mApp.getCacheDir(), "picture" + System.nanoTime() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    private String pageFolder() {
        String folder = NoteUtil.getBookFolderPath(mBook);
        // Folder of the page at index 0, the page open() shows.
        return folder + NoteBookUtils.loadNoteBookJsonDataByPath(folder).getPageUuid(0) + "/";
    }

    private JSONArray savedObjects() throws Exception {
        // The page's objects are saved as the "Note_Object" array in UTF-8 JSON.
        return new JSONObject(new String(Files.readAllBytes(
                new File(pageFolder() + "objectcontainer.json").toPath()), "UTF-8"))
                .getJSONArray("Note_Object");
    }

    private static Bitmap shown(NoteObject object) {
        // An image object's first child is an ImageView whose drawable is a BitmapDrawable.
        ImageView image = (ImageView) object.getChildAt(0);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static void assertBounds(View v, int l, int t, int r, int b) {
        // Compares all four edges as one list, so a failure shows every edge at once.
        assertEquals(Arrays.asList(l, t, r, b),
                Arrays.asList(v.getLeft(), v.getTop(), v.getRight(), v.getBottom()));
    }

    @Test
    public void galleryImageIsMovedResizedRotatedLinkedOrderedCutCopiedAndDeleted() throws Exception {
        ActivityController<FullPageActivity> c = open();
        NoteObject image = insertFromGallery(picture(120, 80, Color.RED));
        // At scale 1 the 120 by 80 picture is inserted centred on (240, 240).
        assertBounds(image, 180, 200, 300, 280);

        // Dragging from the image centre by (-40, +60) moves the box to 140, 260, 260, 340.
        drag(240, 240, 200, 300);
        assertBounds(image, 140, 260, 260, 340);
        // the bottom-right handle: the larger stretch wins and the aspect stays
        drag(260, 340, 290, 360);
        // From (260, 340) to (290, 360) stretches width 120 by 30 and height 80 by 20, both 25
        // percent, so the box becomes 150 by 100.
        assertBounds(image, 140, 260, 290, 360);
        // the rotate bar above the top edge, turned near a right angle, snaps to it
        drag(215, 234, 295, 310);
        assertEquals(90f, image.getRotation(), 0f);

        // (215, 310) is the centre of the resized box 140..290 by 260..360.
        objectMenu(215, 310, R.id.link);
        Dialog link = ShadowDialog.getLatestDialog();
        ((EditText) link.findViewById(R.id.record_rename_dialog_edittext)).setText("http://example.com/a");
        link.findViewById(R.id.audio_rename_dialog_button_ok).performClick();
        assertEquals("http://example.com/a", image.getUrl());

        objectMenu(215, 310, R.id.copy);
        pasteAt(60, 100);
        NoteObject copy = (NoteObject) mObjects.getChildAt(1);
        // The copy keeps the 150 by 100 size, centred on the paste point (60, 100), so its left
        // edge is negative.
        assertBounds(copy, -15, 50, 135, 150);
        assertEquals("http://example.com/a", copy.getUrl());
        // Bringing the original to front moves it after the copy; the front object is the last
        // child.
        objectMenu(215, 310, R.id.bring_to_front);
        assertEquals(0, mObjects.indexOfChild(copy));
        assertEquals(1, mObjects.indexOfChild(image));

        // Cuts the copy at (60, 100), removing it from the container before it is pasted at (80,
        // 120).
        objectMenu(60, 100, R.id.cut);
        assertEquals(-1, mObjects.indexOfChild(copy));
        pasteAt(80, 120);
        NoteObject pasted = (NoteObject) mObjects.getChildAt(1);
        // Deletes the original, leaving only the pasted cut copy.
        objectMenu(215, 310, R.id.delete);
        assertEquals(-1, mObjects.indexOfChild(image));
        assertEquals(0, mObjects.indexOfChild(pasted));

        // Pausing and stopping the editor saves the page.
        c.pause().stop();
        idle(500);
        JSONArray saved = savedObjects();
        assertEquals(1, saved.length());
        JSONObject object = saved.getJSONObject(0);
        // The saved box is 150 by 100 centred on (80, 120). Rotation and link carry over through
        // copy, cut and paste.
        assertEquals(Arrays.asList(5, 70, 155, 170), Arrays.asList(object.getInt("Object_Left"),
                object.getInt("Object_Top"), object.getInt("Object_Right"), object.getInt("Object_Bottom")));
        assertEquals(90, object.getInt("Object_Rotate_Degree"));
        assertEquals("http://example.com/a", object.getString("Object_Url"));
        String file = object.getString("Object_File_Link");
        // The images folder holds exactly one file, the one the remaining object names.
        assertEquals(Arrays.asList(file), Arrays.asList(new File(pageFolder() + "images").list()));
        // (60, 40) is the centre of the 120 by 80 picture, inside the blue frame.
        assertEquals(Color.RED, BitmapFactory.decodeFile(pageFolder() + "images/" + file).getPixel(60, 40));
    }

    /** Crops the image object on the crop screen; returns the scale the screen fits it with. */
    private float crop(boolean freeHand) throws Exception {
        // (230, 230) lies on the inserted image, whose box is 180..300 by 200..280.
        objectMenu(230, 230, R.id.crop);
        Intent crop = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        ImageObjectCropActivity screen =
                Robolectric.buildActivity(ImageObjectCropActivity.class, crop).setup().get();
        View bar = screen.getActionBar().getCustomView();
        if (freeHand) {
            ((Spinner) bar.findViewById(R.id.mode_spinner)).setSelection(1);
            idle(100);
            View image = screen.findViewById(R.id.image);
            // The diamond's corners are 60 view pixels from the image view's centre, so it is 120
            // pixels across both ways.
            float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
            touch(image, MotionEvent.ACTION_DOWN, x, y - 60);
            touch(image, MotionEvent.ACTION_MOVE, x + 60, y);
            touch(image, MotionEvent.ACTION_MOVE, x, y + 60);
            touch(image, MotionEvent.ACTION_MOVE, x - 60, y);
            touch(image, MotionEvent.ACTION_UP, x, y - 60);
        }
        bar.findViewById(R.id.crop).performClick();
        // Passes the crop screen's result and data back to the editor, as the system would.
        shadowOf(mActivity).receiveResult(crop, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        idle(500);
        float[] fit = new float[9];
        screen.getCropImageView().getImageMatrix().getValues(fit);
        // The X scale of the crop view's image matrix, used by the caller to turn view pixels into
        // image pixels.
        return fit[Matrix.MSCALE_X];
    }

    @Test
    public void imageCroppedByRectangleAndFreeHandShowsTheCrop() throws Exception {
        ActivityController<FullPageActivity> c = open();
        insertFromGallery(picture(120, 80, Color.RED));

        // the rectangle starts on the middle four fifths, inside the blue frame
        crop(false);
        Bitmap shown = shown((NoteObject) mObjects.getChildAt(0));
        // Four fifths of 120 by 80 is 96 by 64, a margin of 12 and 8 that clears the 5-pixel
        // frame. Its corner pixel is therefore red.
        assertEquals(96, shown.getWidth());
        assertEquals(64, shown.getHeight());
        assertEquals(Color.RED, shown.getPixel(0, 0));

        // a diamond 120 view pixels wide and high, on the image fitted to the crop screen
        float scale = crop(true);
        NoteObject cropped = (NoteObject) mObjects.getChildAt(0);
        // the crop is rounded out to whole pixels on each side
        assertEquals(120 / scale, shown(cropped).getWidth(), 2f);
        assertEquals(120 / scale, shown(cropped).getHeight(), 2f);

        c.pause().stop();
        idle(500);
        JSONArray saved = savedObjects();
        assertEquals(1, saved.length());
        String file = saved.getJSONObject(0).getString("Object_File_Link");
        assertEquals(Arrays.asList(file), Arrays.asList(new File(pageFolder() + "images").list()));
        // The saved file has the width of the bitmap the object shows.
        assertEquals(shown(cropped).getWidth(),
                BitmapFactory.decodeFile(pageFolder() + "images/" + file).getWidth());
    }

    /** Inserts the camera widget from the insert menu; the display hands its preview a surface. */
    private CameraView showCameraWidget() throws Exception {
        // Item 0 of the insert menu adds the camera widget.
        shadowOf(openInsertMenu(mActivity)).performItemClick(0);
        idle(100);
        CameraView camera = (CameraView) mObjects.getChildAt(0);
        // Calls the preview's surface listener by hand with a new texture sized to the preview
        // view, so the widget can start previewing, as the callers assert.
        camera.mPreview.getSurfaceTextureListener().onSurfaceTextureAvailable(
                new android.graphics.SurfaceTexture(0), camera.mPreview.getWidth(),
                camera.mPreview.getHeight());
        idle(200);
        return camera;
    }

    @Config(shadows = ShadowSensorCamera.class)
    @Test
    public void cameraWidgetShotIsKeptAsAnImageObject() throws Exception {
        // Registers a back-facing camera 0 with ShadowCamera for the widget to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ActivityController<FullPageActivity> c = open();
        CameraView camera = showCameraWidget();
        assertTrue(camera.getCameraMgr().isPreviewing());

        // Reads the picture size before the shot so the saved image can be compared with it.
        Camera.Size size = camera.getCameraMgr().getCameraDevice().getParameters().getPictureSize();
        // The shutter reaches ShadowSensorCamera, which returns a green JPEG of that size.
        camera.findViewById(R.id.shutter_button).performClick();
        idle(200);
        // a tap beside the shot widget asks whether to keep the photo
        touch(mPage, MotionEvent.ACTION_DOWN, 20, 400);
        touch(mPage, MotionEvent.ACTION_UP, 20, 400);
        Dialog keep = ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.check_keep_photo),
                ((android.widget.TextView) keep.findViewById(R.id.dialog_body_content)).getText().toString());
        // Confirming removes the camera widget and leaves an image object of type 6 as the only
        // child.
        keep.findViewById(R.id.dialog_body_button_ok).performClick();
        idle(1000);
        assertEquals(-1, mObjects.indexOfChild(camera));
        NoteObject photo = (NoteObject) mObjects.getChildAt(0);
        assertEquals(6, photo.getObjectType());

        c.pause().stop();
        idle(500);
        JSONArray saved = savedObjects();
        assertEquals(1, saved.length());
        assertEquals(6, saved.getJSONObject(0).getInt("Object_Type"));
        File file = new File(pageFolder() + "images/" + saved.getJSONObject(0).getString("Object_File_Link"));
        Bitmap kept = BitmapFactory.decodeFile(file.getPath());
        // The kept image keeps the camera's picture size.
        assertEquals(size.width, kept.getWidth());
        assertEquals(size.height, kept.getHeight());
        int middle = kept.getPixel(kept.getWidth() / 2, kept.getHeight() / 2);
        // Near-limit thresholds allow for JPEG error around pure green.
        assertTrue(Color.green(middle) > 250 && Color.red(middle) < 5 && Color.blue(middle) < 5);
    }

    @Config(shadows = ShadowSensorCamera.class)
    @Test
    public void cameraWidgetOpensWithStoredOneMegapixelSize() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // the stored size whose 16:9 preview (768x432) this camera does not offer
        mApp.getSharedPreferences("com.galdador.android.richnote", 0).edit()
                .putString("picture-size", "1m").commit();
        open();
        CameraView camera = showCameraWidget();
        assertTrue(camera.getCameraMgr().isPreviewing());
        // Closes the widget after the preview check.
        camera.findViewById(R.id.close_btn).performClick();
    }

    @Test
    public void mediaObjectForMissingFileShowsWithAnEmptySeekBar() throws Exception {
        open();
        Uri missing = Uri.fromFile(new File(mApp.getCacheDir(), "missing.mp3"));
        // A one-element array lets the anonymous subclass record a value; -1 means the callback
        // never ran.
        final int[] maxWhenHidden = {-1};
        // MediaPlayer.create gives no player for a file that is not there
        MediaView media = new MediaView(mActivity, mPage, mObjects, missing) {
            @Override
            protected void onWindowVisibilityChanged(int visibility) {
                super.onWindowVisibilityChanged(visibility);
                // Records the seek bar's maximum each time window visibility changes; the test
                // expects 0 once the window is hidden.
                maxWhenHidden[0] = mSeekBar.getMax();
            }
        };
        mObjects.insertNoteObject(media);
        idle(100);
        assertTrue(media.isAttachedToWindow());
        // the window manager hides the page's window, which pauses any playback
        mActivity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.GONE);
        assertEquals(0, maxWhenHidden[0]);
    }
}
