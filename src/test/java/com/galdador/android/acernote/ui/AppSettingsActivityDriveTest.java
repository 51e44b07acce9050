package com.galdador.android.acernote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.android.acernote.NoteStoredUtil;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.TestBooks;
import com.galdador.android.acernote.fileobserver.FileObserverService;
import com.galdador.android.acernote.googledrive.GoogleDriveService;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.drive.DriveServer;

/**
 * App settings' backup to and restore from Google Drive, against the Drive server stand-in, signed
 * in with an account on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsActivityDriveTest {
    private static final String ACCOUNT = "writer@example.com";

    private Application mApp;
    private DriveServer mServer;
    private GoogleDriveService mService;
    private GoogleAccountCredential mCredential;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        TestBooks.clear();
        mServer = new DriveServer(0);
        mServer.start();
        System.setProperty("acernote.google.url", mServer.getUrl());
        shadowOf(AccountManager.get(mApp)).addAccount(new Account(ACCOUNT, "com.google"));
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, FileObserverService.class),
                Robolectric.buildService(FileObserverService.class).create().get().onBind(null));
        mService = Robolectric.buildService(GoogleDriveService.class).create().get();
        // Signed in as the service will be; Google's server knows whose token it is.
        mCredential = GoogleAccountCredential.usingOAuth2(mService, Arrays.asList(DriveScopes.DRIVE))
                .setSelectedAccountName(ACCOUNT);
        mServer.addToken(mCredential.getToken(), ACCOUNT);
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, GoogleDriveService.class), mService.onBind(null));
    }

    @After
    public void tearDown() {
        mServer.stop();
        System.clearProperty("acernote.google.url");
    }

    /** Idles the main looper until the condition holds, for at most 30 s. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The shown dialog with this title. */
    private static Dialog dialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView view = (TextView) d.findViewById(R.id.dialog_title);
            if (view != null && title.equals(view.getText().toString())) {
                return d;
            }
        }
        return null;
    }

    private static boolean dialogTitled(String title) {
        TextView view = dialog() == null ? null : (TextView) dialog().findViewById(R.id.dialog_title);
        return view != null && dialog().isShowing() && title.equals(view.getText().toString());
    }

    private static void clickOk() {
        dialog().findViewById(R.id.dialog_body_button_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the list dialog's row showing the text, then its OK button. */
    private void choose(String text) {
        ListView list = (ListView) dialog().findViewById(R.id.dialog_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
            }
        }
        clickOk();
    }

    @Test
    public void backupToDriveIsListedAndRestoredFromIt() throws Exception {
        TestBooks.make("Trip", 2);
        final AppSettingsActivity activity = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String drive = mApp.getString(R.string.backup_google_drive);

        activity.onBackupClicked(null);
        clickOk();
        choose(drive);
        // First use of Drive: the account chooser.
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(GoogleDriveService.REQUEST_ACCOUNT_PICKER, chooser.requestCode);
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        waitFor(() -> dialogTitled(mApp.getString(R.string.backup_complete)));

        Drive client = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), mCredential)
                .setRootUrl(mServer.getUrl()).build();
        List<File> folders = client.files().list()
                .setQ("'root' in parents and title='" + NoteStoredUtil.BACKUP_FOLDER_NAME + "'").execute().getItems();
        assertEquals(1, folders.size());
        List<File> backups = client.files().list()
                .setQ("'" + folders.get(0).getId() + "' in parents").execute().getItems();
        assertEquals(1, backups.size());
        clickOk();

        // The notebook is lost here, and comes back from Drive.
        NoteUtil.deleteBook(mApp, NoteUtil.getAllBookNames().keySet().iterator().next());
        assertEquals(0, NoteUtil.getBookCount());
        activity.onRestoreClicked(null);
        clickOk();
        choose(drive);
        // The file picker fills in once Drive's list arrives.
        final Dialog picker = dialog(mApp.getString(R.string.select_file_title));
        final ListView files = (ListView) picker.findViewById(R.id.dialog_list);
        waitFor(() -> files.getAdapter() != null && files.getAdapter().getCount() == 1);
        assertEquals(backups.get(0).getTitle(), ((String[]) files.getAdapter().getItem(0))[0]);
        picker.findViewById(R.id.dialog_body_button_ok).performClick();
        waitFor(() -> dialogTitled(mApp.getString(R.string.restore_complete_title)));

        assertEquals(1, NoteUtil.getBookCount());
        assertEquals("Trip", NoteUtil.getAllBookNames().values().iterator().next().getNoteBookName());
    }
}
