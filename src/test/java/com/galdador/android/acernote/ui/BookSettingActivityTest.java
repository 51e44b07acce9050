/*
 * Robolectric tests of the book settings activity on notebooks made by TestBooks. They cover PDF
 * export page count, image export with one JPEG per page, closing the activity during an export,
 * and pressing back after a rename, which should bring up the save dialog. twoPageNotebook writes
 * a blue JPEG as the first page's thumbnail and keeps its file in mThumbnail, which the image
 * export test compares byte for byte. shared polls the main looper until the export starts its
 * chooser, then returns the share intent inside it.
 */
package com.galdador.android.acernote.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.galdador.android.acernote.ui.SettingsScreen.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.TestBooks;
import com.galdador.android.acernote.data.NoteBookUtils;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BookSettingActivityTest {

    /**
     * Set only by twoPageNotebook, so it is meaningful only after that has run in the same test.
     */
    private File mThumbnail;

    @Before
    public void setUp() {
        // Clears test books before each test, which then makes its own notebook.
        TestBooks.clear();
    }

    /** The export runs in the background and shares its files through a chooser when done. */
    private static Intent shared(BookSettingActivity activity) throws InterruptedException {
        Intent chooser = null;
        // Waits up to 20 seconds. Each pass sleeps so the background export can progress, then
        // runs the main looper's pending tasks so its completion callback can start the chooser.
        long end = System.currentTimeMillis() + 20000;
        while (chooser == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent as its EXTRA_INTENT extra.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * The settings of a notebook of two pages: the first written on (its thumbnail, mThumbnail, is
     * the page's picture), the second blank.
     */
    private BookSettingActivity openTwoPageNotebook() throws Exception {
        return Robolectric.buildActivity(BookSettingActivity.class, twoPageNotebook()).setup().get();
    }

    /** The intent that opens the settings of the notebook of openTwoPageNotebook. */
    private Intent twoPageNotebook() throws Exception {
        String bookUuid = TestBooks.make("Trip", 2);
        String firstPage = NoteBookUtils.loadNoteBookJsonDataByBookUuid(bookUuid).getPageUuid(0);
        // The thumbnail is named after the first page's uuid with ".jpg".
        mThumbnail = new File(NoteUtil.getBookThumbnailsFolderPath(bookUuid, 1), firstPage + ".jpg");
        // A 600 by 800 solid blue page, stored as a JPEG at quality 90.
        Bitmap page = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(mThumbnail)) {
            page.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return new Intent(Intent.ACTION_EDIT).putExtra("book_uuid", bookUuid);
    }

    @Test
    public void pdfExportOfTwoPageNotebookHasTwoPages() throws Exception {
        BookSettingActivity activity = openTwoPageNotebook();
        // Called directly with a null view rather than through a click.
        activity.onExportClicked(null);

        Uri pdf = shared(activity).getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared Uri's last path segment names the exported file in the file-provider folder.
        File file = new File(NoteUtil.getFileProviderFolderPath(activity), pdf.getLastPathSegment());
        try (PDDocument document = Loader.loadPDF(file)) {
            assertEquals(2, document.getNumberOfPages());
        }
    }

    @Test
    public void closingTheSettingsWhileExportingDoesNotCrash() throws Exception {
        ActivityController<BookSettingActivity> controller =
                Robolectric.buildActivity(BookSettingActivity.class, twoPageNotebook()).setup();
        controller.get().onExportClicked(null);
        // Holds the task, read from its field by reflection, so it can still be watched after the
        // activity is gone.
        AsyncTask<?, ?, ?> export = ReflectionHelpers.getField(controller.get(), "mExportPDFTask");
        // Destroys the activity while the export may still be running. The test passes once the
        // task reaches FINISHED and nothing has thrown.
        controller.pause().stop().destroy();

        waitFor(() -> export.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** The button of the screen that shows the text. */
    static View button(View view, String text) {
        // Depth-first search: a matching Button is returned at once, otherwise each child of a
        // ViewGroup is searched in order.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view;
        }
        // Non-group views skip the loop and yield null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void imageExportSharesOneJpegPerPage() throws Exception {
        BookSettingActivity activity = openTwoPageNotebook();
        View screen = activity.getWindow().getDecorView();
        // Picks the image format, then presses export.
        button(screen, activity.getString(R.string.export_image)).performClick();
        button(screen, activity.getString(R.string.export)).performClick();

        Intent send = shared(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> images = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, images.size());
        File folder = new File(NoteUtil.getFileProviderFolderPath(activity));
        File first = new File(folder, images.get(0).getLastPathSegment());
        // The first shared image is exactly the thumbnail file written by twoPageNotebook.
        assertArrayEquals(Files.readAllBytes(mThumbnail.toPath()), Files.readAllBytes(first.toPath()));
        // The blank page is the book's paper, as a JPEG.
        byte[] blank = Files.readAllBytes(new File(folder, images.get(1).getLastPathSegment()).toPath());
        // 0xFF followed by 0xD8 is the JPEG start-of-image marker.
        assertEquals(0xff, blank[0] & 0xff);
        assertEquals(0xd8, blank[1] & 0xff);
    }

    @Test
    public void backAfterRenamingKeepsTheSettingsOpenBehindTheSaveDialog() throws Exception {
        BookSettingActivity activity = openTwoPageNotebook();
        ((TextView) activity.findViewById(R.id.book_name_edittext)).setText("Holiday");
        TextView name = activity.findViewById(R.id.book_name);
        // Waits until the title view shows the name typed into the edit field.
        waitFor(() -> "Holiday".contentEquals(name.getText()));

        // Sends a full back press: key down, then key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();

        // Instead of finishing, the activity stays open and shows the save confirmation.
        assertFalse(activity.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.save_confirm_msg),
                ((TextView) dialog.findViewById(R.id.dialog_body_content)).getText().toString());
    }
}
