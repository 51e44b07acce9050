/*
 * Shares red PNG images from the app's cache into ShareToNoteActivity. One case sends a single
 * ACTION_SEND image and picks the existing "Trip" notebook, which must gain a third page. The
 * other sends two images with ACTION_SEND_MULTIPLE and creates a "Holiday" notebook through the
 * dialog. In both cases openEditor takes the NOTE_INSERT intent the share screen started and runs
 * FullPageActivity on it for two seconds of looper time. It then tears the editor down and counts
 * the objects saved in the page's object container file. setUp clears all books and serves the
 * media, file observer and Drive services before each test.
 */
package com.galdador.android.acernote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.TestBooks;
import com.galdador.android.acernote.data.DataConstants;
import com.galdador.android.acernote.data.NoteBookJsonData;
import com.galdador.android.acernote.data.NoteBookUtils;
import com.galdador.android.acernote.fileobserver.FileObserverService;
import com.galdador.android.acernote.googledrive.GoogleDriveService;
import com.galdador.android.acernote.mediaservice.MediaService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** Images shared from another app into a notebook. */
@RunWith(RobolectricTestRunner.class)
public class ShareToNoteActivityTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        TestBooks.clear();
        TestBooks.serve(MediaService.class);
        TestBooks.serve(FileObserverService.class);
        TestBooks.serve(GoogleDriveService.class);
    }

    /** A photo in the sharing app's storage. */
    private Uri photo(String name) throws Exception {
        // The file lives in the app's cache directory and is shared as a file URI.
        File file = new File(mApp.getCacheDir(), name);
        // A 120 by 80 bitmap filled red; PNG is lossless, so the quality of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    /**
     * Runs the editor on the intent the share screen started and leaves it; returns the number of
     * images saved on the page.
     */
    private int openEditor(ShareToNoteActivity share, String bookUuid, String pageUuid) throws Exception {
        // getNextStartedActivity removes the intent it returns, so openEditor can be called only
        // once for each share.
        Intent intent = shadowOf(share).getNextStartedActivity();
        assertEquals("com.galdador.android.intent.action.NOTE_INSERT", intent.getAction());
        assertEquals(FullPageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(bookUuid, intent.getStringExtra("book_uuid"));
        ActivityController<FullPageActivity> editor =
                Robolectric.buildActivity(FullPageActivity.class, intent).setup();
        // Twenty idles of 100 ms move the looper clock forward two seconds, which lets delayed
        // work in the editor run.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The object file is read only after the editor has been paused, stopped and destroyed.
        editor.pause().stop().destroy();
        File saved = new File(NoteUtil.getBookFolderPath(bookUuid) + pageUuid + File.separator
                + DataConstants.FILE_OBJECTCONTAINER);
        // The page file is parsed as UTF-8 JSON, and its objects are in the "Note_Object" array.
        JSONArray objects = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"))
                .getJSONArray("Note_Object");
        for (int i = 0; i < objects.length(); i++) {
            // Every saved object must have Object_Type 1, so only the shared images count toward
            // the returned total.
            assertEquals(1, objects.getJSONObject(i).getInt("Object_Type"));
        }
        return objects.length();
    }

    @Test
    public void aSharedImageGoesOnANewPageOfTheChosenNotebook() throws Exception {
        TestBooks.make("Home", 1);
        String trip = TestBooks.make("Trip", 2);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, photo("beach.png"));
        ShareToNoteActivity share = Robolectric.buildActivity(ShareToNoteActivity.class, send).setup().get();

        ListView list = (ListView) share.findViewById(R.id.choose_book_list);
        // The two notebooks can be listed in any order, so the loop below looks up the row by its
        // shown name.
        assertEquals(2, list.getAdapter().getCount());
        int row = 0;
        // The loop has no bound; if no row reads "Trip", getView goes past the last row and fails
        // there.
        while (!"Trip".equals(((TextView) list.getAdapter().getView(row, null, list)
                .findViewById(R.id.share_to_bookname)).getText().toString())) {
            row++;
        }
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);

        NoteBookJsonData book = NoteBookUtils.loadNoteBookJsonDataByBookUuid(trip);
        // "Trip" was made with two pages and the share adds one, so the new page has index 2.
        assertEquals(3, book.getTotalPage());
        assertEquals(1, openEditor(share, trip, book.getPageUuid(2)));
    }

    @Test
    public void sharedImagesGoIntoANewNotebook() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        new ArrayList<Uri>(Arrays.asList(photo("a.png"), photo("b.png"))));
        ShareToNoteActivity share = Robolectric.buildActivity(ShareToNoteActivity.class, send).setup().get();

        share.findViewById(R.id.add_new_share_book).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.create_book_name)).setText("Holiday");
        // This is the share dialog's own OK button, not the one the shared settings dialogs use.
        dialog.findViewById(R.id.share_dialog_body_button_ok).performClick();

        // setUp cleared all books, so the new notebook is the only one and its uuid is the single
        // key below.
        assertEquals(1, NoteUtil.getBookCount());
        String uuid = NoteUtil.getAllBookNames().keySet().iterator().next();
        NoteBookJsonData book = NoteUtil.getAllBookNames().get(uuid);
        assertEquals("Holiday", book.getNoteBookName());
        assertNotNull(book.getPageUuid(0));
        // Both shared images end up on the new notebook's first page.
        assertEquals(2, openEditor(share, uuid, book.getPageUuid(0)));
    }
}
