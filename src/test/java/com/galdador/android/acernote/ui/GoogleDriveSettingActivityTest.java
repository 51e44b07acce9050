/*
 * Runs a notebook's Drive settings screen under Robolectric, signed in with a device account,
 * against the Drive server that setUp starts, with a contacts provider and GoogleDriveService
 * bound. Requests the screen sends to the service are not run by Robolectric. Tests take them from
 * the started-service queue with started and pass them to the service with deliver, checking each
 * action in order. Results are read back from the server through drive(mServer, account), from
 * toasts, dialogs and the alarm manager, with waitFor polling where the service finishes later.
 * tearDown stops the server and clears the books.
 */
package com.galdador.android.acernote.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.galdador.android.acernote.ui.SettingsScreen.chooseAccount;
import static com.galdador.android.acernote.ui.SettingsScreen.choose;
import static com.galdador.android.acernote.ui.SettingsScreen.drive;
import static com.galdador.android.acernote.ui.SettingsScreen.startDrive;
import static com.galdador.android.acernote.ui.SettingsScreen.stopDrive;
import static com.galdador.android.acernote.ui.SettingsScreen.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.TestBooks;
import com.galdador.android.acernote.book.ObjectContainerView;
import com.galdador.android.acernote.data.NoteBookUtils;
import com.galdador.android.acernote.googledrive.GoogleDriveReceiver;
import com.galdador.android.acernote.googledrive.GoogleDriveService;
import com.galdador.android.acernote.media.TextBoxView;
import com.galdador.android.acernote.mediaservice.MediaService;
import com.google.api.client.http.GenericUrl;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import standin.drive.DriveServer;

/**
 * A notebook's Drive settings against the Drive server stand-in, signed in with an account on the
 * device.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveSettingActivityTest {
    /**
     * The account openSignedIn picks in the chooser. OTHER is added to the device only by the
     * account-switch test, and FRIEND is the address shared with.
     */
    private static final String ACCOUNT = "writer@example.com";
    private static final String OTHER = "second@example.com";
    private static final String FRIEND = "friend@example.com";

    private Application mApp;
    private DriveServer mServer;
    private GoogleDriveService mService;

    /** The device's contacts, which the share dialog offers: none. */
    public static class NoContacts extends EmptyContentProvider {
        /**
         * Ignores its arguments and returns an empty cursor with the email and name columns.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return new MatrixCursor(new String[] { ContactsContract.Data.DATA1, ContactsContract.Data.DISPLAY_NAME });
        }
    }

    /** The device's contacts: ten named Andrew, then ten named Anna, more than the dropdown shows. */
    public static class ManyContacts extends EmptyContentProvider {
        /**
         * Ignores the query's arguments and returns all twenty rows every time, so any narrowing
         * the dropdown shows is done by the app.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor contacts = new MatrixCursor(
                    new String[] { ContactsContract.Data.DATA1, ContactsContract.Data.DISPLAY_NAME });
            for (String name : new String[] { "Andrew", "Anna" }) {
                for (int i = 1; i <= 10; i++) {
                    contacts.addRow(new Object[] { name.toLowerCase() + i + "@example.com", name + " " + i });
                }
            }
            return contacts;
        }
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        TestBooks.clear();
        // The server is started before the service is bound. NoContacts is the default, and the
        // dropdown test registers ManyContacts over it.
        mServer = startDrive(ACCOUNT);
        Robolectric.setupContentProvider(NoContacts.class, ContactsContract.AUTHORITY);
        mService = TestBooks.serve(GoogleDriveService.class);
    }

    @After
    public void tearDown() {
        stopDrive(mServer);
        TestBooks.clear();
    }

    /** Opens the notebook's Drive settings and signs in through the account chooser. */
    private GoogleDriveSettingActivity openSignedIn(String bookUuid) throws Exception {
        Intent intent = new Intent(mApp, GoogleDriveSettingActivity.class).putExtra("book_uuid", bookUuid);
        final GoogleDriveSettingActivity activity =
                Robolectric.buildActivity(GoogleDriveSettingActivity.class, intent).setup().get();
        // Runs the screen's posted start-up work, so the account chooser is up before
        // chooseAccount.
        shadowOf(Looper.getMainLooper()).idle();
        chooseAccount(activity, ACCOUNT);
        // Sign-in is treated as done once "sync now" becomes enabled.
        waitFor(() -> activity.findViewById(R.id.sync_now).isEnabled());
        return activity;
    }

    /**
     * The next request started for the service, which must have this action (binds are recorded
     * as starts too, without one).
     */
    private Intent started(String action) {
        // Skips queued entries with no action, which are binds. If the queue runs out, request is
        // null and the check fails unless null was expected.
        Intent request = shadowOf(mApp).getNextStartedService();
        while (request != null && request.getAction() == null) {
            request = shadowOf(mApp).getNextStartedService();
        }
        assertEquals(action, request == null ? null : request.getAction());
        return request;
    }

    /** Hands the service the next request started for it, which must have this action. */
    private void deliver(String action) {
        // Calls onStartCommand directly with flags 0 and start id 1.
        mService.onStartCommand(started(action), 0, 1);
    }

    /** Taps "sync now", hands the service the upload request and waits until it is over. */
    private void syncNow(GoogleDriveSettingActivity activity) throws Exception {
        activity.findViewById(R.id.sync_now).performClick();
        deliver(GoogleDriveService.ACTION_UPLOAD);
        // The expected toast is built from the book name shown on the screen.
        final String synced = mApp.getString(R.string.sync_over_msg,
                ((TextView) activity.findViewById(R.id.book_name)).getText());
        waitFor(() -> synced.equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the toast keeps a later wait from matching this sync's message.
        ShadowToast.reset();
    }

    /** The account's Drive folders with this title. */
    private List<File> folders(String account, String title) throws Exception {
        // The title is placed in the Drive query unescaped.
        return drive(mServer, account).files().list()
                .setQ("mimeType='application/vnd.google-apps.folder' and title='" + title + "'")
                .execute().getItems();
    }

    @Test
    public void syncNowUploadsOneFilePerPageAndAgainAPageChangedInTheEditor() throws Exception {
        String book = TestBooks.make("Trip", 3);
        GoogleDriveSettingActivity activity = openSignedIn(book);

        syncNow(activity);

        // One folder titled "Trip" must hold three PNG files, one per page.
        List<File> folders = folders(ACCOUNT, "Trip");
        assertEquals(1, folders.size());
        List<File> pages = drive(mServer, ACCOUNT).files().list()
                .setQ("'" + folders.get(0).getId() + "' in parents and trashed=false").execute().getItems();
        assertEquals(3, pages.size());
        for (File page : pages) {
            assertEquals("image/png", page.getMimeType());
        }

        // A text box is written on the first page in the editor, and Back saves the page.
        TestBooks.serve(MediaService.class);
        final FullPageActivity editor = FullPageScreen.open(book, 0).activity;
        // The text tool, then a tap at (40, 60) on the page creates a text box, which the idle
        // lets appear.
        FullPageScreen.bar(editor, R.id.menu_text_editor).performClick();
        long now = SystemClock.uptimeMillis();
        View paper = editor.findViewById(R.id.full_page);
        paper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 60, 0));
        paper.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 40, 60, 0));
        FullPageScreen.idle(300);
        ObjectContainerView objects = editor.findViewById(R.id.object_container);
        ((TextBoxView) objects.getChildAt(0)).getEditView().onCreateInputConnection(new EditorInfo())
                .commitText("Pack for the trip", 1);
        // Back, down then up, ends the editor, which saves the page and writes its thumbnail.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The thumbnail is page 0's uuid plus ".jpg" in the book's thumbnails folder for 1.
        final java.io.File thumbnail = new java.io.File(NoteUtil.getBookThumbnailsFolderPath(book, 1),
                NoteBookUtils.loadNoteBookJsonDataByBookUuid(book).getPageUuid(0) + ".jpg");
        // Both conditions are needed: the editor finishing and the thumbnail file existing.
        FullPageScreen.waitUntil(() -> editor.isFinishing() && thumbnail.exists());
        // The file observer tells the Drive service of the new thumbnail; the editor's own service
        // requests are passed over.
        FullPageScreen.idle(1000);
        // Dropping every queued request lets syncNow's deliver find the upload request first.
        shadowOf(mApp).clearStartedServices();

        syncNow(activity);
        // Page 0 is the file titled "001" in the book's folder.
        File first = drive(mServer, ACCOUNT).files().list().setQ("'" + folders.get(0).getId()
                + "' in parents and trashed=false and title='001'").execute().getItems().get(0);
        // The downloaded content must equal the new thumbnail byte for byte.
        assertArrayEquals(Files.readAllBytes(thumbnail.toPath()), drive(mServer, ACCOUNT).getRequestFactory()
                .buildGetRequest(new GenericUrl(first.getDownloadUrl())).execute().getContent().readAllBytes());
    }

    @Test
    public void syncNowUploadsAgainAPageDeletedOnDrive() throws Exception {
        GoogleDriveSettingActivity activity = openSignedIn(TestBooks.make("Trip", 3));
        syncNow(activity);
        String inFolder = "'" + folders(ACCOUNT, "Trip").get(0).getId() + "' in parents and trashed=false";
        // Deletes "001" on Drive; the second sync must bring the folder back to three files.
        drive(mServer, ACCOUNT).files().delete(drive(mServer, ACCOUNT).files().list()
                .setQ(inFolder + " and title='001'").execute().getItems().get(0).getId()).execute();

        syncNow(activity);

        assertEquals(3, drive(mServer, ACCOUNT).files().list().setQ(inFolder).execute().getItems().size());
    }

    @Test
    public void syncReportsItsErrorWhenTheServerIsDown() throws Exception {
        GoogleDriveSettingActivity activity = openSignedIn(TestBooks.make("Trip", 2));
        // Stopped after sign-in, so only the upload meets the stopped server.
        mServer.stop();

        activity.findViewById(R.id.sync_now).performClick();
        deliver(GoogleDriveService.ACTION_UPLOAD);

        final String error = mApp.getString(R.string.update_error_msg);
        // Polls until the latest dialog is showing and its body text is update_error_msg.
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && error.equals(
                    ((TextView) dialog.findViewById(R.id.dialog_body_content)).getText().toString());
        });
    }

    @Test
    public void theAccountRowSwitchesTheNotebookToAnotherAccount() throws Exception {
        // OTHER is added before the screen opens, so the chooser can offer it.
        shadowOf(AccountManager.get(mApp)).addAccount(new Account(OTHER, "com.google"));
        GoogleDriveSettingActivity activity = openSignedIn(TestBooks.make("Trip", 1));

        activity.findViewById(R.id.account).performClick();
        // Tapping the account row first sends a change-account request; the chooser comes after
        // the service handles it.
        deliver(GoogleDriveService.ACTION_CHANGE_ACCOUNT);
        shadowOf(Looper.getMainLooper()).idle();
        chooseAccount(activity, OTHER);
        assertEquals(OTHER, ((TextView) activity.findViewById(R.id.account)).getText().toString());

        syncNow(activity);
        // The folder must appear under OTHER and none under ACCOUNT.
        assertEquals(1, folders(OTHER, "Trip").size());
        assertEquals(0, folders(ACCOUNT, "Trip").size());
    }

    @Test
    public void autoSyncSetsAnAlarmAtTheChosenFrequencyThatUploadsTheNotebook() throws Exception {
        String book = TestBooks.make("Trip", 2);
        GoogleDriveSettingActivity activity = openSignedIn(book);
        syncNow(activity);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));

        activity.findViewById(R.id.auto_sync_switch).performClick();
        // Turning auto sync on sends a sync request, and the alarm then repeats hourly.
        deliver(GoogleDriveService.ACTION_SYNC);
        assertEquals(AlarmManager.INTERVAL_HOUR, alarms.peekNextScheduledAlarm().getIntervalMs());
        activity.findViewById(R.id.upload_frequency).performClick();
        // Choosing daily sends a second sync request. The alarm count stays 1, so the hourly alarm
        // is replaced, not joined.
        choose(mApp.getString(R.string.frequency_daily));
        deliver(GoogleDriveService.ACTION_SYNC);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // When it goes off, GoogleDriveReceiver asks the service to upload the notebook.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(book, started(GoogleDriveService.ACTION_UPLOAD).getStringExtra("book_uuid"));

        // Turning auto sync off removes the alarm without any request delivered to the service.
        activity.findViewById(R.id.auto_sync_switch).performClick();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void syncOverMobileDataWaitsUntilTheUserAllowsIt() throws Exception {
        String book = TestBooks.make("Trip", 2);
        GoogleDriveSettingActivity activity = openSignedIn(book);
        // The device is on mobile data; an automatic upload is asked for.
        assertEquals(ConnectivityManager.TYPE_MOBILE, ((ConnectivityManager) mApp
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().getType());
        // The same intent the alarm would fire: the upload action with the book's uuid as its
        // category, sent to GoogleDriveReceiver.
        Intent alarm = new Intent(GoogleDriveService.ACTION_UPLOAD).addCategory(book);
        alarm.setClass(mApp, GoogleDriveReceiver.class);

        // On mobile data the first upload request leaves Drive without a folder.
        mApp.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        deliver(GoogleDriveService.ACTION_UPLOAD);
        assertEquals(0, folders(ACCOUNT, "Trip").size());

        activity.findViewById(R.id.use_wifi).performClick();
        // Allowing mobile data in the network row; the same broadcast then uploads.
        choose(mApp.getString(R.string.sync_using_3g));
        assertEquals(mApp.getString(R.string.sync_using_3g),
                ((TextView) activity.findViewById(R.id.network)).getText().toString());
        mApp.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        deliver(GoogleDriveService.ACTION_UPLOAD);
        final String synced = mApp.getString(R.string.sync_over_msg, "Trip");
        waitFor(() -> synced.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, folders(ACCOUNT, "Trip").size());
    }

    @Test
    public void aContactTheNotebookIsSharedWithGetsReadPermission() throws Exception {
        GoogleDriveSettingActivity activity = openSignedIn(TestBooks.make("Trip", 1));
        // Syncing first creates the folder the share applies to.
        syncNow(activity);

        activity.findViewById(R.id.share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        AddressTextView to = (AddressTextView) dialog.findViewById(R.id.to);
        to.append(FRIEND);
        // The comma closes the typed address before OK.
        to.append(",");
        dialog.findViewById(R.id.dialog_body_button_ok).performClick();
        deliver(GoogleDriveService.ACTION_SHARE);

        final String folder = folders(ACCOUNT, "Trip").get(0).getId();
        // Waits until the folder has two permissions and checks the second one.
        waitFor(() -> drive(mServer, ACCOUNT).permissions().list(folder).execute().getItems().size() == 2);
        Permission granted = drive(mServer, ACCOUNT).permissions().list(folder).execute().getItems().get(1);
        assertEquals(FRIEND, granted.getEmailAddress());
        assertEquals("reader", granted.getRole());

        // Opened again, the screen shows the contact in its share dialog.
        GoogleDriveSettingActivity again = Robolectric.buildActivity(GoogleDriveSettingActivity.class,
                activity.getIntent()).setup().get();
        waitFor(() -> again.findViewById(R.id.sync_now).isEnabled());
        again.findViewById(R.id.shared_contact).performClick();
        final AddressTextView shown = (AddressTextView) ShadowDialog.getLatestDialog().findViewById(R.id.to);
        // Waits until the selected addresses are exactly FRIEND.
        waitFor(() -> Arrays.asList(shown.getSelectedContactEmail()).equals(Arrays.asList(FRIEND)));
    }

    @Test
    public void anAddressPastedWithALeadingSpaceIsShared() throws Exception {
        GoogleDriveSettingActivity activity = openSignedIn(TestBooks.make("Trip", 1));

        activity.findViewById(R.id.share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AddressTextView) dialog.findViewById(R.id.to)).append(" " + FRIEND);
        dialog.findViewById(R.id.dialog_body_button_ok).performClick();

        // The request is read from the queue without delivering it. Its address list must hold
        // FRIEND without the leading space.
        assertArrayEquals(new String[] { FRIEND },
                started(GoogleDriveService.ACTION_SHARE).getStringArrayExtra("contact_email"));
    }

    @Test
    public void enterWithTheCursorBeforeATypedAddressKeepsIt() throws Exception {
        GoogleDriveSettingActivity activity = openSignedIn(TestBooks.make("Trip", 1));

        activity.findViewById(R.id.share).performClick();
        AddressTextView to = (AddressTextView) ShadowDialog.getLatestDialog().findViewById(R.id.to);
        to.append(FRIEND);
        to.setSelection(0);
        // With the cursor at 0, Enter must leave the typed address unchanged.
        to.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        assertEquals(FRIEND, to.getText().toString());
    }

    @Test
    public void typingMoreLettersNarrowsTheContactsOfferedAndTheRowPickedIsShared() throws Exception {
        // ManyContacts replaces NoContacts before the screen opens.
        Robolectric.setupContentProvider(ManyContacts.class, ContactsContract.AUTHORITY);
        GoogleDriveSettingActivity activity = openSignedIn(TestBooks.make("Trip", 1));
        activity.findViewById(R.id.share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // As on a device, the dialog's window is visible and has the focus; Robolectric leaves it
        // neither, and the field shows its dropdown only in such a window.
        ViewRootImpl window = (ViewRootImpl) dialog.getWindow().getDecorView().getParent();
        window.dispatchAppVisibility(true);
        ((ShadowViewRootImpl) Shadow.extract(window)).callWindowFocusChanged(true);
        FullPageScreen.idle(100);
        final AddressTextView to = (AddressTextView) dialog.findViewById(R.id.to);
        to.requestFocus();

        // "An" matches all twenty contacts, and the first row shows "Andrew 1" as "Name <email>".
        to.append("An");
        FullPageScreen.waitUntil(() -> to.isPopupShowing());
        final ListView rows = (ListView) shadowOf(mApp).getLatestPopupWindow().getContentView();
        FullPageScreen.waitUntil(() -> rows.getChildCount() > 0);
        assertEquals("Andrew 1 <andrew1@example.com>", row(rows, 0));
        to.append("n");
        // With "Ann", only the ten Anna rows remain. The idle lets the list redraw before its rows
        // are read.
        FullPageScreen.waitUntil(() -> to.getAdapter().getCount() == 10);
        FullPageScreen.idle(100);
        assertEquals(10, rows.getCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertEquals("Anna " + (i + 1) + " <anna" + (i + 1) + "@example.com>", row(rows, i));
        }

        rows.performItemClick(rows.getChildAt(1), 1, 1);
        dialog.findViewById(R.id.dialog_body_button_ok).performClick();
        assertArrayEquals(new String[] { "anna2@example.com" },
                started(GoogleDriveService.ACTION_SHARE).getStringArrayExtra("contact_email"));
    }

    /** The text of the dropdown's row at this place among those shown. */
    private static String row(ListView rows, int i) {
        // i is a child index among the rows laid out, not an adapter position.
        return ((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void unlinkDeletesTheNotebooksFolder() throws Exception {
        GoogleDriveSettingActivity activity = openSignedIn(TestBooks.make("Trip", 2));
        syncNow(activity);
        assertEquals(1, folders(ACCOUNT, "Trip").size());

        // Unlink asks for confirmation, and OK sends the delete request.
        activity.findViewById(R.id.unlink).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_body_button_ok).performClick();
        deliver(GoogleDriveService.ACTION_DELETE);

        final String deleted = mApp.getString(R.string.delete_notify, "Trip");
        waitFor(() -> deleted.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, folders(ACCOUNT, "Trip").size());
        // Once the folder is deleted, the unlink row is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.unlink).getVisibility());
    }
}
