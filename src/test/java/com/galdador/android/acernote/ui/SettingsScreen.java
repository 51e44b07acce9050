/*
 * Static helpers for the settings screen tests: they drive the main looper, read and answer the
 * latest dialog, and set up a local DriveServer with a device account. Two pieces of state are
 * shared between calls. One is ShadowDialog's latest dialog, which every dialog helper reads. The
 * other is the "acernote.google.url" system property, which startDrive sets and stopDrive clears,
 * so each startDrive needs a matching stopDrive before the next test. chooseAccount must come
 * after the activity has started its account chooser for a result.
 */
package com.galdador.android.acernote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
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

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.drive.DriveServer;

/**
 * Test helper for the settings screens (the app's, a notebook's Drive settings): waiting on the main
 * looper, their dialogs, and the Drive server stand-in with an account on the device to sign in with.
 */
class SettingsScreen {

    /** Idles the main looper until the condition holds, for at most 30 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked after every idle, so one that already holds returns after a
        // single idle; between checks the loop sleeps 50 ms so background threads can post work,
        // and it fails with "timed out" after 30 s.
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

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static boolean dialogTitled(String title) {
        // The view is null when no dialog has been shown or when the dialog has no title view.
        TextView view = dialog() == null ? null : (TextView) dialog().findViewById(R.id.dialog_title);
        // A dismissed dialog stays the latest one, so isShowing keeps a closed dialog from
        // matching.
        return view != null && dialog().isShowing() && title.equals(view.getText().toString());
    }

    static void clickOk() {
        dialog().findViewById(R.id.dialog_body_button_ok).performClick();
        // Idling runs the work the OK handler posted before the caller goes on checking.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row showing the text in the list dialog on top. */
    static void choose(String text) {
        ListView list = (ListView) dialog().findViewById(R.id.dialog_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched through the item's toString, and the first match wins; if no row
            // matches, an AssertionError names the text.
            if (text.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Starts the Drive server stand-in at the address the app reads, puts the account on the device
     * and lets the app bind its file observer service.
     */
    static DriveServer startDrive(String account) throws IOException {
        // Port 0 lets the server take a free port; getUrl then gives the address with that port.
        DriveServer server = new DriveServer(0);
        server.start();
        // The app reads this property for its Google address, so its Drive calls reach the local
        // server.
        System.setProperty("acernote.google.url", server.getUrl());
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account(account, "com.google"));
        TestBooks.serve(FileObserverService.class);
        return server;
    }

    static void stopDrive(DriveServer server) {
        server.stop();
        // Clearing the property keeps later tests from pointing at a server that has stopped.
        System.clearProperty("acernote.google.url");
    }

    /** A Drive client of the server, signed in as the account. */
    static Drive drive(DriveServer server, String account) {
        // The root URL is set to the server's address, so this client's requests go to the local
        // server and not to the public Drive endpoint.
        return new Drive.Builder(new NetHttpTransport(), new GsonFactory(),
                GoogleAccountCredential.usingOAuth2(RuntimeEnvironment.getApplication(),
                        Arrays.asList(DriveScopes.DRIVE)).setSelectedAccountName(account))
                .setRootUrl(server.getUrl()).build();
    }

    /** Answers the account chooser the activity started with the account. */
    static void chooseAccount(Activity activity, String account) {
        ShadowActivity shadow = shadowOf(activity);
        // Takes the next activity started for a result; it must carry REQUEST_ACCOUNT_PICKER, and
        // if none was started the read fails with a null pointer.
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(GoogleDriveService.REQUEST_ACCOUNT_PICKER, chooser.requestCode);
        // Returns RESULT_OK with the name under KEY_ACCOUNT_NAME, the extra in which an account
        // picker returns its choice.
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
    }
}
