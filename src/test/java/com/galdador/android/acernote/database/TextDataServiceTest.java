/*
 * Checks the rows that TextDataService writes to the alltext table. Each test first saves book
 * data the way the app does; those saves start the service through intents. The test then creates
 * the service itself and hands each started intent to onHandleIntent on the test thread.
 * Afterwards it reads the table directly and compares the rows, in insertion order, with the
 * expected text.
 */
package com.galdador.android.acernote.database;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.TestBooks;
import com.galdador.android.acernote.data.AudioRecordData;
import com.galdador.android.acernote.data.NoteBookJsonData;
import com.galdador.android.acernote.data.NoteBookUtils;
import com.galdador.android.acernote.data.NoteObjectData;
import com.galdador.android.acernote.data.ObjectContainerDataSave;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TextDataServiceTest {

    private String mBook;

    @Before
    public void setUp() throws Exception {
        TestBooks.clear();
        mBook = TestBooks.make("Trip", 1);
    }

    @Test
    public void rowsOfABookAreInsertedRenamedAndReplaced() {
        Application app = RuntimeEnvironment.getApplication();
        // A new book's rows, as BookSettingActivity writes them.
        NoteDataSQLite.insertDatabase(app, new ArrayList<ContentValues>(Arrays.asList(
                NoteDataSQLite.createContentValues(1, mBook, "Trip"),
                NoteDataSQLite.createContentValues(2, mBook, "Section 1"))));
        // The rename is applied to the book row in place. The expected rows show no second book
        // row.
        NoteDataSQLite.updateBookNameDatabase(app, mBook, "Holiday");
        // A section added and the book saved; then a recording's list saved by MediaService.
        NoteBookJsonData data = NoteBookUtils.loadNoteBookJsonDataByBookUuid(mBook);
        data.addSection("Day 2");
        data.addPage(NoteUtil.createPageFolder(NoteUtil.getBookFolderPath(mBook)));
        NoteBookUtils.saveNoteBookJsonData(app, mBook, data);
        // The recording is saved under its file name, with "Talk" as its text.
        NoteBookUtils.saveRecordDataBase(app, mBook, Collections.singletonList(
                new AudioRecordData("1700000000000_" + mBook + ".amr", "Talk")));

        ServiceController<TextDataService> controller =
                Robolectric.buildService(TextDataService.class).create();
        Intent intent;
        // Every intent the saves queued is drained and handled in order, so the table reflects all
        // of them before the query.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            controller.get().onHandleIntent(intent);
        }
        controller.destroy();

        SQLiteDatabase db = new NoteDataSQLite(app).getReadableDatabase();
        Cursor rows = db.rawQuery(
                "select type, page, longid, context from alltext order by _ID", null);
        StringBuilder found = new StringBuilder();
        while (rows.moveToNext()) {
            // Empty columns come back as empty strings, which is why the book row reads "1", three
            // spaces, then Holiday.
            found.append(rows.getInt(0)).append(' ').append(rows.getString(1)).append(' ')
                    .append(rows.getString(2)).append(' ').append(rows.getString(3)).append('\n');
        }
        rows.close();
        db.close();
        // Section rows are rewritten from the saved book with their page uuids, one per section.
        // The recording row keeps its file name in the longid column.
        assertEquals("1   Holiday\n"
                + "2 " + data.getPageUuid(0) + "  Section 1\n"
                + "2 " + data.getPageUuid(1) + "  Day 2\n"
                + "3  1700000000000_" + mBook + ".amr Talk\n", found.toString());
    }

    @Test
    public void restoreIndexesAOneLetterTextBox() {
        Application app = RuntimeEnvironment.getApplication();
        // A page holding a text box whose stored text is the single letter "a", without markup.
        String page = NoteBookUtils.loadNoteBookJsonDataByBookUuid(mBook).getPageUuid(0);
        NoteObjectData text = new NoteObjectData(3, 10, 10, 200, 60);
        // The stored content is the bare letter, with no surrounding markup.
        text.setObjectContent("a");
        new ObjectContainerDataSave(Collections.singletonList(text),
                NoteUtil.getBookFolderPath(mBook) + page + "/").run();

        // restoreDatabase queues exactly one service start, which the next lines handle.
        NoteDataSQLite.restoreDatabase(app);
        ServiceController<TextDataService> controller =
                Robolectric.buildService(TextDataService.class).create();
        controller.get().onHandleIntent(shadowOf(app).getNextStartedService());
        controller.destroy();

        SQLiteDatabase db = new NoteDataSQLite(app).getReadableDatabase();
        // The test reads the text-box rows by their type of 4 and expects the page uuid and the
        // single letter back.
        Cursor rows = db.rawQuery("select page, context from alltext where type = 4", null);
        rows.moveToFirst();
        assertEquals(page + " a", rows.getString(0) + " " + rows.getString(1));
        rows.close();
        db.close();
    }
}
