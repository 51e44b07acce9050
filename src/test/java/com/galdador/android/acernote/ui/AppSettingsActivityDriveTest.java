/*
 * Drives AppSettingsActivity through a backup to Drive and a restore from it. setUp clears the
 * books, starts a Drive server for one account and registers GoogleDriveService with
 * TestBooks.serve. The test answers each dialog with SettingsScreen's helpers and checks, through
 * a Drive client, that the backup folder holds one file. It then deletes the notebook and restores
 * it through the file picker. Background work is awaited with waitFor rather than fixed sleeps.
 */
package com.galdador.android.acernote.ui;

import static com.galdador.android.acernote.ui.SettingsScreen.chooseAccount;
import static com.galdador.android.acernote.ui.SettingsScreen.choose;
import static com.galdador.android.acernote.ui.SettingsScreen.clickOk;
import static com.galdador.android.acernote.ui.SettingsScreen.dialogTitled;
import static com.galdador.android.acernote.ui.SettingsScreen.drive;
import static com.galdador.android.acernote.ui.SettingsScreen.startDrive;
import static com.galdador.android.acernote.ui.SettingsScreen.stopDrive;
import static com.galdador.android.acernote.ui.SettingsScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.android.acernote.NoteStoredUtil;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.TestBooks;
import com.galdador.android.acernote.googledrive.GoogleDriveService;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.drive.DriveServer;

/**
 * App settings' backup to and restore from Google Drive, against the Drive server stand-in, signed
 * in with an account on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsActivityDriveTest {
    /**
     * The same account is signed in on the device and used for the server and the Drive client.
     */
    private static final String ACCOUNT = "writer@example.com";

    private Application mApp;
    private DriveServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        TestBooks.clear();
        mServer = startDrive(ACCOUNT);
        TestBooks.serve(GoogleDriveService.class);
    }

    @After
    public void tearDown() {
        stopDrive(mServer);
    }

    /** The shown dialog with this title. */
    private static Dialog dialog(String title) {
        // Returns the first shown dialog whose dialog_title view has exactly this text. It returns
        // null when none matches, and the caller's findViewById on that null then throws.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView view = (TextView) d.findViewById(R.id.dialog_title);
            if (view != null && title.equals(view.getText().toString())) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void backupToDriveIsListedAndRestoredFromIt() throws Exception {
        TestBooks.make("Trip", 2);
        final AppSettingsActivity activity = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        // Idling the main looper lets the activity's posted start-up work run before any clicks.
        shadowOf(Looper.getMainLooper()).idle();
        String drive = mApp.getString(R.string.backup_google_drive);

        activity.onBackupClicked(null);
        // Confirms the backup prompt, picks Drive as the destination and confirms again, in the
        // order the activity shows these dialogs.
        clickOk();
        choose(drive);
        clickOk();
        // First use of Drive: the account chooser.
        chooseAccount(activity, ACCOUNT);
        // The backup runs in the background, so waitFor polls until the completion dialog appears.
        waitFor(() -> dialogTitled(mApp.getString(R.string.backup_complete)));

        Drive client = drive(mServer, ACCOUNT);
        // Asks for folders in the root titled BACKUP_FOLDER_NAME; exactly one must exist.
        List<File> folders = client.files().list()
                .setQ("'root' in parents and title='" + NoteStoredUtil.BACKUP_FOLDER_NAME + "'").execute().getItems();
        assertEquals(1, folders.size());
        // Lists the children of that folder; the single backup run must have left one file there.
        List<File> backups = client.files().list()
                .setQ("'" + folders.get(0).getId() + "' in parents").execute().getItems();
        assertEquals(1, backups.size());
        // Dismisses the completion dialog before the restore begins.
        clickOk();

        // The notebook is lost here, and comes back from Drive.
        NoteUtil.deleteBook(mApp, NoteUtil.getAllBookNames().keySet().iterator().next());
        assertEquals(0, NoteUtil.getBookCount());
        activity.onRestoreClicked(null);
        clickOk();
        choose(drive);
        clickOk();
        // The file picker fills in once Drive's list arrives.
        final Dialog picker = dialog(mApp.getString(R.string.select_file_title));
        final ListView files = (ListView) picker.findViewById(R.id.dialog_list);
        // The adapter is set or filled asynchronously, so it is polled until it holds the one
        // file.
        waitFor(() -> files.getAdapter() != null && files.getAdapter().getCount() == 1);
        // Each item is a String array whose first element is the file's title, matched against the
        // file found on the server.
        assertEquals(backups.get(0).getTitle(), ((String[]) files.getAdapter().getItem(0))[0]);
        // Presses the picker's own OK button to start the restore.
        picker.findViewById(R.id.dialog_body_button_ok).performClick();
        waitFor(() -> dialogTitled(mApp.getString(R.string.restore_complete_title)));

        // The restore must bring back exactly one notebook, under its original name.
        assertEquals(1, NoteUtil.getBookCount());
        assertEquals("Trip", NoteUtil.getAllBookNames().values().iterator().next().getNoteBookName());
    }
}
