/*
 * Drives the page editor, opened at the first page of a two-page test book, through its bookmark
 * strip and its audio recorder. Each test sends touches to the strip or taps action bar items, and
 * idles the main looper with idle(ms) so that timed UI steps run. It then checks the on-screen
 * views and the JSON files the activity writes into the book folder when it stops. Because those
 * files can appear some time after the stop, saved() polls them until they parse. Before a later
 * stop, a test deletes a file when it must see a fresh write rather than the earlier one.
 */
package com.galdador.android.acernote.ui;

import static com.galdador.android.acernote.ui.FullPageScreen.bar;
import static com.galdador.android.acernote.ui.FullPageScreen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.TestBooks;
import com.galdador.android.acernote.book.BookmarkObject;
import com.galdador.android.acernote.book.BookmarksView;
import com.galdador.android.acernote.data.AudioRecordData;
import com.galdador.android.acernote.data.AudioRecordDataSave;
import com.galdador.android.acernote.data.BookmarkData;
import com.galdador.android.acernote.database.NoteDataSQLite;
import com.galdador.android.acernote.database.TextDataService;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/**
 * The page editor's bookmark strip and its recordings, opened as Portal opens it. Robolectric's
 * media recorder and player stand in for the microphone and the speaker.
 */
@RunWith(RobolectricTestRunner.class)
public class FullPageBookmarkAudioTest {
    private Application mApp;
    /**
     * Identifier that TestBooks.make returns for the new book; every recording file name ends with
     * it.
     */
    private String mBook;
    /**
     * The book's folder, the parent of bookmark.json, audiorecord.json and the bookmark
     * thumbnails.
     */
    private String mFolder;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        TestBooks.clear();
        mBook = TestBooks.make("Trip", 2);
        mFolder = NoteUtil.getBookFolderPath(mBook);
        TestBooks.serve(MediaService.class);
    }

    private ActivityController<FullPageActivity> open() throws Exception {
        // Opens at page index 0 and returns only the controller, so each test drives the lifecycle
        // (pause, stop, restart, destroy) itself.
        return FullPageScreen.open(mBook, 0).controller;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // Dispatching straight to the view skips window hit-testing, so x and y are in the view's
        // own coordinates. The event is recycled only after the view has handled it.
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The strip's y of a page row, as the strip places the page. */
    private static float y(BookmarksView strip, int row) {
        // Reads the strip's layout fields by reflection. The extra half row puts the touch in the
        // middle of the row: with mPageTop 10 and mScale 2, row 60 maps to 10 + 120 + 0.5 = 130.5.
        float top = ReflectionHelpers.getField(strip, "mPageTop");
        float scale = ReflectionHelpers.getField(strip, "mScale");
        return top + row * scale + 0.5f;
    }

    /** The array under the key of the book's file, once a save has written it. */
    private JSONArray saved(String file, String key) throws Exception {
        // Makes up to 101 tries, 20 ms apart, about two seconds in all. Any failure is retried: a
        // missing file, a half-written one that does not parse, or a missing key. On the last try
        // the exception is rethrown, so the test fails with its cause.
        for (int i = 0; ; i++) {
            try {
                return new JSONObject(new String(Files.readAllBytes(new File(mFolder, file).toPath()),
                        StandardCharsets.UTF_8)).getJSONArray(key);
            } catch (Exception e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }

    private static Dialog dialog() {
        // The dialog Robolectric saw shown last, so it must be fetched again after each action
        // that opens a new one.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void bookmarkDraggedInTheStripIsSavedEditedAndDeleted() throws Exception {
        ActivityController<FullPageActivity> controller = open();
        FullPageActivity activity = controller.get();
        BookmarksView strip = activity.findViewById(R.id.bookmarks);

        // A drag down the strip marks page rows 60 to 200, with a picture of them.
        touch(strip, MotionEvent.ACTION_DOWN, 20, y(strip, 60));
        touch(strip, MotionEvent.ACTION_MOVE, 20, y(strip, 120));
        touch(strip, MotionEvent.ACTION_UP, 20, y(strip, 200));
        // The drag makes exactly one BookmarkObject child, spanning the rows of the down and up
        // events.
        assertEquals(1, strip.getChildCount());
        BookmarkObject mark = (BookmarkObject) strip.getChildAt(0);
        assertEquals(60, mark.getStart());
        assertEquals(200, mark.getEnd());
        // The picture sits in the thumbnail folder of the mark's page and is named by the mark's
        // long id plus .jpg.
        File thumbnail = new File(NoteUtil.getBookmarksThumbnailsFolderPath(mFolder,
                mark.getPageUUID()), mark.getLongID() + ".jpg");
        assertEquals(mark.getBookmarkThumbnailName(), thumbnail.getName());
        // The picture is 120 pixels high for the 140-row range.
        assertEquals(120, BitmapFactory.decodeFile(thumbnail.getPath()).getHeight());

        // A tap shades the page outside the range for two seconds.
        mark.performClick();
        ViewGroup column = (ViewGroup) strip.getParent();
        // The shade is taken as the last child of the strip's parent, so this relies on it being
        // added after the strip.
        View shade = column.getChildAt(column.getChildCount() - 1);
        assertEquals(View.VISIBLE, shade.getVisibility());
        // 2100 ms passes the two-second limit with some margin, so the callback that hides the
        // shade has run.
        idle(2100);
        assertEquals(View.GONE, shade.getVisibility());

        // Long press, edit: the lower handle is dragged 60 rows down and the edit is done.
        mark.performLongClick();
        // The long press opens a popup window; its edit item puts the page into edit mode, which
        // shows a done button on the action bar.
        shadowOf(mApp).getLatestPopupWindow().getContentView()
                .findViewById(R.id.action_popup_bookmark_edit).performClick();
        View done = bar(activity, R.id.edit_mode_done);
        assertTrue(done.isShown());
        // The grab starts 10 pixels below row 200, on the lower handle, and drops 10 pixels below
        // row 260. That moves the end by the full 60 rows while the start stays at 60.
        touch(shade, MotionEvent.ACTION_DOWN, 150, y(strip, 200) + 10);
        touch(shade, MotionEvent.ACTION_MOVE, 150, y(strip, 260) + 10);
        touch(shade, MotionEvent.ACTION_UP, 150, y(strip, 260) + 10);
        done.performClick();
        assertFalse(done.isShown());
        assertEquals(260, mark.getEnd());
        // The picture is redrawn for the 200-row range and is now 172 pixels high.
        assertEquals(172, BitmapFactory.decodeFile(thumbnail.getPath()).getHeight());

        // The stop is what writes bookmark.json; saved() waits for it.
        controller.pause().stop();
        JSONObject stored = saved("bookmark.json", "Bookmark").getJSONObject(0);
        assertEquals(60, stored.getInt("Bookmark_Start"));
        assertEquals(260, stored.getInt("Bookmark_End"));
        assertEquals(thumbnail.getName(), stored.getString("Bookmark_Thumbnail_Name"));
        // Deleted so that the check after the next stop reads a newly written file, not this one,
        // which still lists the mark.
        new File(mFolder, "bookmark.json").delete();

        // Long press, delete, confirm: the mark, its picture and its entry go.
        controller.restart().resume();
        mark.performLongClick();
        shadowOf(mApp).getLatestPopupWindow().getContentView()
                .findViewById(R.id.action_popup_bookmark_delete).performClick();
        // Delete asks for confirmation in a dialog; the mark goes only after its OK button.
        dialog().findViewById(R.id.dialog_body_button_ok).performClick();
        assertEquals(0, strip.getChildCount());
        assertFalse(thumbnail.exists());
        controller.pause().stop();
        // After deletion the key must hold an empty array, not be missing.
        assertEquals(0, saved("bookmark.json", "Bookmark").length());
        controller.destroy();
    }

    @Test
    public void bookmarkTappedWhileEditedKeepsItsRows() throws Exception {
        ActivityController<FullPageActivity> controller = open();
        FullPageActivity activity = controller.get();
        BookmarksView strip = activity.findViewById(R.id.bookmarks);
        // A down and an up with no move in between still make a mark, here from row 61 to row 201.
        touch(strip, MotionEvent.ACTION_DOWN, 20, y(strip, 61));
        touch(strip, MotionEvent.ACTION_UP, 20, y(strip, 201));
        BookmarkObject mark = (BookmarkObject) strip.getChildAt(0);
        assertEquals(61, mark.getStart());
        assertEquals(201, mark.getEnd());

        // Long press, edit, one tap on the lower handle and done: nothing moved.
        mark.performLongClick();
        shadowOf(mApp).getLatestPopupWindow().getContentView()
                .findViewById(R.id.action_popup_bookmark_edit).performClick();
        ViewGroup column = (ViewGroup) strip.getParent();
        View shade = column.getChildAt(column.getChildCount() - 1);
        // A down and an up on the lower handle, 10 pixels below row 201, with no move. The asserts
        // below require neither end to shift by the grab offset.
        touch(shade, MotionEvent.ACTION_DOWN, 150, y(strip, 201) + 10);
        touch(shade, MotionEvent.ACTION_UP, 150, y(strip, 201) + 10);
        bar(activity, R.id.edit_mode_done).performClick();
        assertEquals(61, mark.getStart());
        assertEquals(201, mark.getEnd());
        controller.pause().stop().destroy();
    }

    @Test
    public void recordingWithABookmarkIsRenamedAndSaved() throws Exception {
        ActivityController<FullPageActivity> controller = open();
        FullPageActivity activity = controller.get();

        // The first tap starts recording and creates exactly one file in the record folder.
        bar(activity, R.id.menu_recorder).performClick();
        File[] records = new File(NoteUtil.getRecordFolder()).listFiles();
        assertEquals(1, records.length);
        String record = records[0].getName();
        // The file name ends with an underscore, the book's identifier and .amr.
        assertTrue(record.endsWith("_" + mBook + ".amr"));
        // One second of recording, so a bookmark made now has a record time above zero.
        idle(1000);

        // A bookmark made while recording points into the recording.
        BookmarksView strip = activity.findViewById(R.id.bookmarks);
        touch(strip, MotionEvent.ACTION_DOWN, 20, y(strip, 60));
        touch(strip, MotionEvent.ACTION_UP, 20, y(strip, 200));
        BookmarkObject mark = (BookmarkObject) strip.getChildAt(0);
        // Made while recording, the mark is of the record type and stores the file name and the
        // time into the recording.
        assertEquals(BookmarkData.BOOKMARK_TYPE_RECORD, mark.getBookmarkType());
        assertEquals(record, mark.getBookmarkRecordName());
        assertTrue(mark.getBookmarkRecordTime() > 0);

        // Stopping asks for a name.
        bar(activity, R.id.menu_recorder).performClick();
        EditText name = dialog().findViewById(R.id.record_rename_dialog_edittext);
        assertEquals(mApp.getString(R.string.audio_recording_name) + " 1", name.getText().toString());
        name.setText("Harbour talk");
        dialog().findViewById(R.id.audio_rename_dialog_button_ok).performClick();

        controller.pause().stop();
        // The recording's entry keeps the file name as its path and the name typed in the dialog.
        JSONObject audio = saved("audiorecord.json", "Audio_Record").getJSONObject(0);
        assertEquals(record, audio.getString("Audio_Record_Path"));
        assertEquals("Harbour talk", audio.getString("Audio_Record_Name"));
        JSONObject bookmark = saved("bookmark.json", "Bookmark").getJSONObject(0);
        assertEquals(BookmarkData.BOOKMARK_TYPE_RECORD, bookmark.getInt("Bookmark_Type"));
        assertEquals(record, bookmark.getString("Bookmark_Record_Name"));
        // The stored time equals the mark's exactly.
        assertEquals(mark.getBookmarkRecordTime(), bookmark.getLong("Bookmark_Record_Time"));

        // The search index gets the recording under its new name.
        ServiceController<TextDataService> index =
                Robolectric.buildService(TextDataService.class).create();
        int startId = 0;
        // Drains the queue of service intents the app has started. Each intent for TextDataService
        // is passed on with a fresh start id, and the rest are skipped; the loop ends when the
        // queue returns null.
        for (Intent started = shadowOf(mApp).getNextStartedService(); started != null;
                started = shadowOf(mApp).getNextStartedService()) {
            if (TextDataService.class.getName().equals(started.getComponent().getClassName())) {
                index.withIntent(started).startCommand(0, ++startId);
            }
        }
        String found = null;
        // The index row may be written some time after startCommand returns. The query is
        // therefore retried up to 100 times, 20 ms apart, until the row for this book and
        // recording appears.
        for (int i = 0; i < 100 && found == null; i++) {
            Thread.sleep(20);
            Cursor cursor = new NoteDataSQLite(mApp).getReadableDatabase().rawQuery(
                    "select context from alltext where type=3 and book=? and longid=?",
                    new String[] { mBook, record });
            found = cursor.moveToFirst() ? cursor.getString(0) : null;
            cursor.close();
        }
        assertEquals("Harbour talk", found);
        controller.destroy();
    }

    @Test
    public void audioListShowsARecordingWhoseLengthCannotBeRead() throws Exception {
        // A recording cut short: the file is there, but no length can be read from it.
        String record = "1700000000000_" + mBook + ".amr";
        // An empty file: createNewFile returns true only if the file did not exist, and no
        // metadata is registered for it, so no length can be read.
        assertTrue(new File(NoteUtil.getRecordFolder(), record).createNewFile());
        // run() is called directly on the test thread, so audiorecord.json holds the entry before
        // the editor opens.
        new AudioRecordDataSave(Collections.singletonList(new AudioRecordData(record, "Harbour talk")),
                mFolder).run();
        ActivityController<FullPageActivity> controller = open();

        bar(controller.get(), R.id.menu_audio_list).performClick();
        // 200 ms lets the popup's list fill before its first row is read.
        idle(200);
        ListView list = shadowOf(mApp).getLatestPopupWindow().getContentView()
                .findViewById(R.id.record_dialog_record_list);
        assertEquals("Harbour talk", ((TextView) list.getChildAt(0)
                .findViewById(R.id.record_list_item_name)).getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void audioListPlaysPausesSeeksAndDeletes() throws Exception {
        String record = "1700000000000_" + mBook + ".amr";
        File file = new File(NoteUtil.getRecordFolder(), record);
        assertTrue(file.createNewFile());
        new AudioRecordDataSave(Collections.singletonList(new AudioRecordData(record, "Harbour talk")),
                mFolder).run();
        // What the stand-in speaker knows of the recording: one minute long.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        // The player gets the same 60000 ms length, keyed by a data source built from the same
        // path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, Uri.parse(file.getPath())),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<FullPageActivity> controller = open();
        FullPageActivity activity = controller.get();

        bar(activity, R.id.menu_audio_list).performClick();
        idle(200);
        PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.record_dialog_record_list);
        View row = list.getChildAt(0);
        assertEquals("Harbour talk",
                ((TextView) row.findViewById(R.id.record_list_item_name)).getText().toString());

        // A tap plays it; the seek bar follows the playback.
        row.performClick();
        // After 1.1 s of playback the bar must show at least 900 ms, which allows for the interval
        // between its updates.
        idle(1100);
        // The row is looked up again, since the list may have rebuilt its child views once
        // playback began.
        row = list.getChildAt(0);
        SeekBar seek = row.findViewById(R.id.record_list_item_seekbar);
        assertTrue(seek.isShown());
        assertEquals(60000, seek.getMax());
        assertTrue(seek.getProgress() >= 900);

        // Paused, it stays where it is.
        row.findViewById(R.id.record_list_item_pause_btn).performClick();
        // 100 ms lets the pause settle before the position is recorded.
        idle(100);
        int paused = seek.getProgress();
        idle(1100);
        assertEquals(paused, seek.getProgress());

        // Dragging the bar seeks.
        touch(seek, MotionEvent.ACTION_DOWN, seek.getWidth() / 2f, seek.getHeight() / 2f);
        touch(seek, MotionEvent.ACTION_MOVE, seek.getWidth() * 3 / 4f, seek.getHeight() / 2f);
        touch(seek, MotionEvent.ACTION_UP, seek.getWidth() * 3 / 4f, seek.getHeight() / 2f);
        assertNotEquals(paused, seek.getProgress());
        // The time text must end in the position's seconds: a progress of 45000 ms makes it end in
        // " / 00:45".
        assertTrue(((TextView) row.findViewById(R.id.record_list_item_time)).getText().toString()
                .endsWith(String.format(" / 00:%02d", seek.getProgress() / 1000)));

        // Options, delete, confirm: the recording and its entry go.
        row.findViewById(R.id.record_list_item_option_btn).performClick();
        // Options opens a list dialog; position 1 is the delete item, and it leads to a
        // confirmation dialog.
        ListView options = dialog().findViewById(R.id.listview_dialog_list);
        options.performItemClick(options.getChildAt(1), 1, 1);
        dialog().findViewById(R.id.dialog_body_button_ok).performClick();
        assertFalse(file.exists());
        // Deleting the only recording also dismisses the list popup.
        assertFalse(popup.isShowing());
        // Deleted so that the next stop must write the file again; saved() then sees the empty
        // array.
        new File(mFolder, "audiorecord.json").delete();
        controller.pause().stop();
        assertEquals(0, saved("audiorecord.json", "Audio_Record").length());
        controller.destroy();
    }
}
