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
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.drive.DriveServer;

/**
 * A notebook's Drive settings against the Drive server stand-in, signed in with an account on the
 * device.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveSettingActivityTest {
    private static final String ACCOUNT = "writer@example.com";

    private Application mApp;
    private DriveServer mServer;
    private GoogleDriveService mService;
    private GoogleAccountCredential mCredential;

    /** The device's contacts, which the share dialog offers: none. */
    public static class NoContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return new MatrixCursor(new String[] { ContactsContract.Data.DATA1, ContactsContract.Data.DISPLAY_NAME });
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        TestBooks.clear();
        mServer = new DriveServer(0);
        mServer.start();
        System.setProperty("acernote.google.url", mServer.getUrl());
        shadowOf(AccountManager.get(mApp)).addAccount(new Account(ACCOUNT, "com.google"));
        Robolectric.setupContentProvider(NoContacts.class, ContactsContract.AUTHORITY);
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, FileObserverService.class),
                Robolectric.buildService(FileObserverService.class).create().get().onBind(null));
        mService = Robolectric.buildService(GoogleDriveService.class).create().get();
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, GoogleDriveService.class), mService.onBind(null));
        // Signed in as the service will be; Google's server knows whose token it is.
        mCredential = GoogleAccountCredential.usingOAuth2(mService, Arrays.asList(DriveScopes.DRIVE))
                .setSelectedAccountName(ACCOUNT);
        mServer.addToken(mCredential.getToken(), ACCOUNT);
    }

    @After
    public void tearDown() {
        mServer.stop();
        System.clearProperty("acernote.google.url");
        TestBooks.clear();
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

    /** Opens the notebook's Drive settings and signs in through the account chooser. */
    private GoogleDriveSettingActivity openSignedIn(String bookUuid) throws Exception {
        Intent intent = new Intent(mApp, GoogleDriveSettingActivity.class).putExtra("book_uuid", bookUuid);
        final GoogleDriveSettingActivity activity =
                Robolectric.buildActivity(GoogleDriveSettingActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(GoogleDriveService.REQUEST_ACCOUNT_PICKER, chooser.requestCode);
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        waitFor(() -> activity.findViewById(R.id.sync_now).isEnabled());
        return activity;
    }

    /** Taps "sync now" and hands the service the upload request the screen sent it. */
    private void syncNow(GoogleDriveSettingActivity activity) {
        activity.findViewById(R.id.sync_now).performClick();
        // The bind was recorded as a start too; the upload request is the one with an action.
        Intent upload = shadowOf(mApp).getNextStartedService();
        while (upload.getAction() == null) {
            upload = shadowOf(mApp).getNextStartedService();
        }
        assertEquals(GoogleDriveService.ACTION_UPLOAD, upload.getAction());
        mService.onStartCommand(upload, 0, 1);
    }

    @Test
    public void syncNowUploadsOneFilePerPageIntoTheNotebooksFolder() throws Exception {
        GoogleDriveSettingActivity activity = openSignedIn(TestBooks.make("Trip", 3));

        syncNow(activity);

        final String synced = mApp.getString(R.string.sync_over_msg, "Trip");
        waitFor(() -> synced.equals(ShadowToast.getTextOfLatestToast()));
        Drive drive = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), mCredential)
                .setRootUrl(mServer.getUrl()).build();
        List<File> folders = drive.files().list()
                .setQ("mimeType='application/vnd.google-apps.folder' and title='Trip'").execute().getItems();
        assertEquals(1, folders.size());
        List<File> pages = drive.files().list()
                .setQ("'" + folders.get(0).getId() + "' in parents and trashed=false").execute().getItems();
        assertEquals(3, pages.size());
        for (File page : pages) {
            assertEquals("image/png", page.getMimeType());
        }
    }

    @Test
    public void syncReportsItsErrorWhenTheServerIsDown() throws Exception {
        GoogleDriveSettingActivity activity = openSignedIn(TestBooks.make("Trip", 2));
        mServer.stop();

        syncNow(activity);

        final String error = mApp.getString(R.string.update_error_msg);
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && error.equals(
                    ((TextView) dialog.findViewById(R.id.dialog_body_content)).getText().toString());
        });
    }
}
