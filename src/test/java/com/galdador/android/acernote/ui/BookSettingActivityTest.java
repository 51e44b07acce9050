package com.galdador.android.acernote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.data.NoteBookJsonData;
import com.galdador.android.acernote.data.NoteBookUtils;
import com.galdador.android.acernote.data.NoteSectionData;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BookSettingActivityTest {

    @Test
    public void pdfExportOfTwoPageNotebookHasTwoPages() throws Exception {
        // A notebook of two pages: the first one written on (it has a thumbnail), the second blank.
        String bookUuid = UUID.randomUUID().toString();
        String bookFolder = NoteUtil.createBookFolder(bookUuid);
        NoteUtil.checkThumbnailFolder(bookFolder);
        NoteBookJsonData book = new NoteBookJsonData(bookFolder);
        book.setNoteBookName("Two pages");
        book.addSection(new NoteSectionData("Section"));
        String firstPage = NoteUtil.createPageFolder(bookFolder);
        book.addPage(firstPage);
        book.addPage(NoteUtil.createPageFolder(bookFolder));
        book.setBookCover(10);
        book.setBookBackground(1);
        book.setBookWidth(600);
        book.setBookHeight(800);
        NoteBookUtils.saveNoteJsonFile(bookFolder, book);
        Bitmap page = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(
                NoteUtil.getBookThumbnailsFolderPath(bookUuid, 1) + File.separator + firstPage + ".jpg")) {
            page.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        Intent edit = new Intent(Intent.ACTION_EDIT).putExtra("book_uuid", bookUuid);
        BookSettingActivity activity = Robolectric.buildActivity(BookSettingActivity.class, edit).setup().get();
        activity.onExportClicked(null);

        // The export runs in the background and shares the PDF through a chooser when done.
        Intent chooser = null;
        long end = System.currentTimeMillis() + 20000;
        while (chooser == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(chooser);
        Uri pdf = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        File file = new File(NoteUtil.getFileProviderFolderPath(activity), pdf.getLastPathSegment());
        try (PDDocument document = Loader.loadPDF(file)) {
            assertEquals(2, document.getNumberOfPages());
        }
    }
}
