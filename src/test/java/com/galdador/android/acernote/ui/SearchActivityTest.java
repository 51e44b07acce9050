/*
 * Builds one notebook on disk in which the name, a section title, a recording label and a text
 * object all contain "trip". It rebuilds the search index from the book folder through
 * TextDataService, then types words into SearchActivity's search field. The test checks the rows
 * listed for "trip" and that tapping a text match opens FullPageActivity on that page. It also
 * checks that a notebook-name match opens Portal on the book and that a word with no match shows
 * the empty-result layout. setUp waits for the restore's finish broadcast, so every search runs
 * against a complete index.
 */
package com.galdador.android.acernote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.SpannableString;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.TestBooks;
import com.galdador.android.acernote.data.AudioRecordData;
import com.galdador.android.acernote.data.AudioRecordDataSave;
import com.galdador.android.acernote.data.NoteBookJsonData;
import com.galdador.android.acernote.data.NoteBookUtils;
import com.galdador.android.acernote.data.NoteObjectData;
import com.galdador.android.acernote.data.ObjectContainerDataSave;
import com.galdador.android.acernote.database.NoteDataSQLite;
import com.galdador.android.acernote.database.TextDataService;
import com.galdador.android.acernote.mediaservice.MediaService;
import com.galdador.android.acernote.richtext.RichEditHtml;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private Application mApp;
    /**
     * Uuid of the notebook that TestBooks.make returns; the opened intents must carry it as
     * book_uuid.
     */
    private String mBook;
    /**
     * Uuid of page index 1, the page that receives the text object and that a tap on the text
     * match must open.
     */
    private String mTextPage;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        TestBooks.clear();
        mBook = TestBooks.make("Trip", 2);
        String folder = NoteUtil.getBookFolderPath(mBook);
        NoteBookJsonData data = NoteBookUtils.loadNoteBookJsonDataByBookUuid(mBook);
        // The page uuid is read before a page is added, so it names one of the book's existing
        // pages.
        mTextPage = data.getPageUuid(1);
        data.addSection("Beach trip");
        data.addPage(NoteUtil.createPageFolder(folder));
        // Saving writes the added section and page back into the book folder, which the restore
        // below reads from disk.
        NoteBookUtils.saveNoteJsonFile(folder, data);
        // The recording file is named as a number, an underscore, the book uuid and ".amr"; its
        // label "Trip talk" is one of the expected matches.
        new AudioRecordDataSave(Collections.singletonList(new AudioRecordData(
                "1700000000000_" + mBook + ".amr", "Trip talk")), folder).run();
        NoteObjectData text = new NoteObjectData(3, 10, 10, 300, 100);
        // The object's content is stored as HTML built from the spanned text, and "trip" is found
        // inside that text.
        text.setObjectContent(RichEditHtml.toHtml(new SpannableString("Pack for the trip")));
        // Objects are saved into the page's own folder, the book folder plus the page uuid and a
        // slash.
        new ObjectContainerDataSave(Arrays.asList(text), folder + mTextPage + "/").run();

        // The index is rebuilt from the books on disk, as Portal does after a restore.
        NoteDataSQLite.restoreDatabase(mApp);
        // restoreDatabase leaves a started-service intent; Robolectric does not run started
        // services by itself, so that intent is handed to a TextDataService built and started
        // here.
        ServiceController<TextDataService> index = Robolectric.buildService(
                TextDataService.class, shadowOf(mApp).getNextStartedService()).create();
        index.startCommand(0, 1);
        // Polls at most 500 times with 10 ms sleeps, about five seconds, for the finish broadcast.
        for (int i = 0; i < 500 && !restoreFinished(); i++) {
            Thread.sleep(10);
        }
        assertTrue(restoreFinished());
        index.destroy();
        TestBooks.serve(MediaService.class);
    }

    /**
     * Robolectric keeps every broadcast sent during the test, so one intent with the
     * finish-restore action is enough to report the restore as done.
     */
    private boolean restoreFinished() {
        for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
            if (TextDataService.INTENT_ACTION_FINISH_RESTORE.equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Opens the screen as Portal does and types the word into its search field. */
    private SearchActivity search(String word) {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, new Intent()
                .setClassName("com.galdador.android.acernote",
                        "com.galdador.android.acernote.ui.SearchActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        // Runs the work that setup posted before the options menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The search field is the action view of the search menu item, so it is reached through
        // the options menu and not through the activity's layout.
        SearchView field = (SearchView) shadowOf(activity).getOptionsMenu()
                .findItem(R.id.search_menu_searchbar).getActionView()
                .findViewById(R.id.search_page_input);
        // Submit is false, so the results must follow from the query text alone.
        field.setQuery(word, false);
        return activity;
    }

    private static String rowText(ListView list, int position, int textId) {
        // Asks the adapter for a new row view (no recycled view), then reads the TextView with the
        // given id; a row without that id fails with a null pointer.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    @Test
    public void matchesAreListedUnderTheirNotebookAndOpenWhereTheyAre() {
        SearchActivity activity = search("trip");
        ListView list = (ListView) activity.findViewById(R.id.search_page_result_list);
        // "trip" gives five rows: row 0 is a heading naming the notebook, then the matches for the
        // notebook name, the section, the recording label and the text, in that order.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Trip", rowText(list, 0, R.id.search_result_title_textview));
        assertEquals("Trip", rowText(list, 1, R.id.search_result_item_context));
        assertEquals("Beach trip", rowText(list, 2, R.id.search_result_item_context));
        assertEquals("Trip talk", rowText(list, 3, R.id.search_result_item_context));
        assertEquals("Pack for the trip", rowText(list, 4, R.id.search_result_item_context));

        // Row 4 is the text match, which must open the editor on the page that holds it.
        list.performItemClick(null, 4, 4);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.galdador.android.intent.action.NOTE_EDIT", open.getAction());
        assertEquals("com.galdador.android.acernote.ui.FullPageActivity",
                open.getComponent().getClassName());
        assertEquals(mBook, open.getStringExtra("book_uuid"));
        assertEquals(mTextPage, open.getStringExtra("page_uuid"));
        assertTrue(activity.isFinishing());

        // Each search builds a new activity, and the capitalised query gives the same rows, so row
        // 1 is again the notebook-name match.
        activity = search("Trip");
        list = (ListView) activity.findViewById(R.id.search_page_result_list);
        list.performItemClick(null, 1, 1);
        open = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.galdador.android.intent.action.NOTEBOOK_VIEW", open.getAction());
        assertEquals("com.galdador.android.acernote.ui.Portal", open.getComponent().getClassName());
        assertEquals(mBook, open.getStringExtra("book_uuid"));

        activity = search("zebra");
        list = (ListView) activity.findViewById(R.id.search_page_result_list);
        // A word that matches nothing leaves the adapter empty and shows the no-result layout.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE,
                activity.findViewById(R.id.search_page_no_result_layout).getVisibility());
    }
}
