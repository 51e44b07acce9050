/*
 * Builds a 400 by 300 PNG in a temporary folder and starts ImageObjectCropActivity under
 * Robolectric with an intent naming that image and a save path. The test then finds the mode
 * spinner and the crop button in the activity's custom action bar view, switches the spinner to
 * rectangular selection, and presses crop. The activity must end with RESULT_OK and put a
 * "cover-uri" extra in its result, and that file must decode to the size of the starting
 * highlight. The steps run in a fixed order: set up, select, drain the main looper, click, then
 * read the result.
 */
package com.galdador.android.acernote.ui.imagecrop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;

import com.galdador.android.acernote.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageObjectCropActivityTest {
    /**
     * JUnit makes a fresh directory for each test and deletes it afterwards, so the source image
     * and the cropped output never outlive the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rectangleCropReturnsCoverUriOfTheCroppedSize() throws Exception {
        File image = tmp.newFile("photo.png");
        FileOutputStream out = new FileOutputStream(image);
        // PNG is lossless, so the quality argument is ignored and a later decode gives exactly 400
        // by 300.
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        File dest = new File(tmp.getRoot(), "cropped.png");
        // the extras of Intents.getImageObjectCropIntent
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageObjectCropActivity.class);
        intent.putExtra("image-path", Uri.fromFile(image));
        intent.putExtra("scale", false);
        intent.putExtra("aspectX", 0);
        intent.putExtra("aspectY", 0);
        intent.putExtra("mask_output", false);
        intent.putExtra("save-dest", dest.getPath());

        // setup() drives the activity through create, start, resume and visible, so the action bar
        // and its custom view exist before the lookups below.
        ImageObjectCropActivity activity = Robolectric.buildActivity(ImageObjectCropActivity.class, intent)
                .setup().get();
        View bar = activity.getActionBar().getCustomView();
        Spinner modes = (Spinner) bar.findViewById(R.id.mode_spinner);
        String rectangle = activity.getString(R.string.rectangular_selection);
        // The rectangle mode is found by its label rather than by a fixed position, so the test
        // does not depend on the order of the spinner's items.
        for (int i = 0; i < modes.getCount(); i++) {
            if (rectangle.equals(modes.getItemAtPosition(i).toString())) {
                modes.setSelection(i);
            }
        }
        // Runs the work queued on the main looper, such as the spinner's selection callback, so
        // the mode change takes effect before the crop button is clicked.
        shadowOf(activity.getMainLooper()).idle();
        bar.findViewById(R.id.crop).performClick();

        // Robolectric's shadow records what the activity passed to setResult, so the result can be
        // read without a calling activity.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri cover = shadowOf(activity).getResultIntent().getParcelableExtra("cover-uri");
        Bitmap cropped = BitmapFactory.decodeFile(cover.getPath());
        // the highlight starts on the middle four fifths of the image
        assertEquals(320, cropped.getWidth());
        assertEquals(240, cropped.getHeight());
    }
}
