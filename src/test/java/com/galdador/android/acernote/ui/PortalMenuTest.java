/*
 * Checks the Portal overview's tool bar and menu by tapping them and reading what follows: the
 * intents of started activities, the confirmed deletion of selected books, and an upload of all
 * books to Drive. Each test makes its books through TestBooks and then starts PortalScreen. The
 * Drive test first signs the book in and syncs it from GoogleDriveSettingActivity, running queued
 * upload services by hand, and then counts the files in the account's Drive folder through the
 * DriveServer from SettingsScreen.startDrive.
 */
package com.galdador.android.acernote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.TestBooks;
import com.galdador.android.acernote.googledrive.GoogleDriveService;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.drive.DriveServer;

/** The overview's tool bar and menu of the Portal. */
@RunWith(RobolectricTestRunner.class)
public class PortalMenuTest {

    @Before
    public void setUp() {
        // Leaves only the books each test makes, so the deletion test starts from exactly two.
        TestBooks.clear();
    }

    @Test
    public void theOverviewButtonsAndMenuItemsReachTheirScreens() throws Exception {
        String book = TestBooks.make("Trip", 1);
        PortalScreen screen = PortalScreen.start(book);

        // RIGHT_1 must open search, and RIGHT_2 the book settings with ACTION_INSERT, for a new
        // book.
        screen.tap(screen.barButton("mActionBar", ToolBar.Component.RIGHT_1));
        assertEquals(SearchActivity.class.getName(),
                PortalScreen.started(SearchActivity.class.getName()).getComponent().getClassName());
        screen.tap(screen.barButton("mActionBar", ToolBar.Component.RIGHT_2));
        Intent add = PortalScreen.started(BookSettingActivity.class.getName());
        assertEquals(Intent.ACTION_INSERT, add.getAction());

        // Menu items and the activities they must start are paired by index; the menu is opened
        // again with RIGHT_3 on every pass before an item is chosen.
        int[] items = { R.string.menu_welcome_tour, R.string.setting_get_premium,
                R.string.setting_referrals, R.string.settings };
        Class<?>[] screens = { TutorialActivity.class, RequestPremiumActivity.class,
                com.galdador.android.acernote.referral.ReferralActivity.class,
                AppSettingsActivity.class };
        for (int i = 0; i < items.length; i++) {
            screen.tap(screen.barButton("mActionBar", ToolBar.Component.RIGHT_3));
            screen.chooseMenuItem("mOverViewMenu", items[i]);
            Intent started = PortalScreen.started(screens[i].getName());
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void deleteSelectsBooksAndDeletesThemAfterTheConfirmation() throws Exception {
        String book = TestBooks.make("Trip", 1);
        String kept = TestBooks.make("Work", 1);
        final PortalScreen screen = PortalScreen.start(book);

        screen.tap(screen.barButton("mActionBar", ToolBar.Component.RIGHT_3));
        // Delete enters selection mode; tapping the first child of the book's background container
        // selects it, and the selection bar's RIGHT_3 asks for confirmation.
        screen.chooseMenuItem("mOverViewMenu", R.string.delete);
        PortalScreen.waitFor(screen::settled);
        screen.tap(screen.book(book).mBackgroundContainer.getChildAt(0));
        assertTrue(screen.book(book).isSelected());
        screen.tap(screen.barButton("mSelectionBar", ToolBar.Component.RIGHT_3));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_body_button_ok).performClick();

        // Deletion finishes asynchronously, so the count is polled; afterwards the only key left
        // is the kept uuid and only the deleted book's folder is gone.
        PortalScreen.waitFor(() -> screen.list().getBooksCount() == 1);
        assertEquals(1, screen.list().getBooksCount());
        assertEquals(kept, screen.list().mBookViewsMap.keySet().iterator().next());
        assertFalse(new java.io.File(NoteUtil.getNoteBooksFolder(), book).exists());
        assertTrue(new java.io.File(NoteUtil.getNoteBooksFolder(), kept).exists());
    }

    @Test
    public void driveUploadAllSendsTheBooksNewPagesToDrive() throws Exception {
        final String account = "writer@example.com";
        final Application app = RuntimeEnvironment.getApplication();
        DriveServer server = SettingsScreen.startDrive(account);
        // The server is stopped in finally, so a failed assertion does not leave it running.
        try {
            // Contacts queries made while choosing the account are answered by NoContacts from the
            // Drive settings test.
            Robolectric.setupContentProvider(GoogleDriveSettingActivityTest.NoContacts.class,
                    ContactsContract.AUTHORITY);
            // The service is made directly; uploads the app starts are taken from the
            // started-service queue and run on it by hand.
            GoogleDriveService drive = TestBooks.serve(GoogleDriveService.class);
            String book = TestBooks.make("Trip", 2);

            // The book is signed in to Drive and synced once from its Drive settings.
            Intent settings = new Intent(app, GoogleDriveSettingActivity.class)
                    .putExtra("book_uuid", book);
            GoogleDriveSettingActivity activity = Robolectric.buildActivity(
                    GoogleDriveSettingActivity.class, settings).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            SettingsScreen.chooseAccount(activity, account);
            PortalScreen.waitFor(() -> activity.findViewById(R.id.sync_now).isEnabled());
            activity.findViewById(R.id.sync_now).performClick();
            // Drains every queued service start; only upload requests reach onStartCommand, others
            // are dropped.
            for (Intent request; (request = shadowOf(app).getNextStartedService()) != null; ) {
                if (GoogleDriveService.ACTION_UPLOAD.equals(request.getAction())) {
                    drive.onStartCommand(request, 0, 1);
                }
            }
            // The sync-over toast carrying the book title marks the end of an upload.
            String synced = app.getString(R.string.sync_over_msg, "Trip");
            PortalScreen.waitFor(() -> synced.equals(ShadowToast.getTextOfLatestToast()));
            // Two pages give two files in the Trip folder.
            assertEquals(2, pages(server, account, "Trip"));

            // A page is added in the grid, then the overview menu uploads all books.
            PortalScreen screen = PortalScreen.start(book);
            RichNoteGridView grid = screen.openGrid(book);
            screen.tap(PortalScreen.tile(grid, 0, "create_new_page_object"));
            screen.tap(screen.barButton("mActionBar", ToolBar.Component.RIGHT_2));
            PortalScreen.waitFor(screen::settled);
            // Adding a page and leaving the grid must not upload it, so the count is still two.
            assertEquals(2, pages(server, account, "Trip"));
            // Reset so that the wait below sees a new toast, not the one from the first sync.
            ShadowToast.reset();
            screen.tap(screen.barButton("mActionBar", ToolBar.Component.RIGHT_3));
            screen.chooseMenuItem("mOverViewMenu", R.string.menu_google_drive_upload);

            PortalScreen.waitFor(() -> synced.equals(ShadowToast.getTextOfLatestToast()));
            // After the menu upload all three pages are in the folder.
            assertEquals(3, pages(server, account, "Trip"));
        } finally {
            SettingsScreen.stopDrive(server);
        }
    }

    /** The files in the account's Drive folder of the title. */
    private static int pages(DriveServer server, String account, String title) throws Exception {
        // Expects exactly one folder with the title, then counts its children that are not
        // trashed.
        Drive drive = SettingsScreen.drive(server, account);
        List<File> folders = drive.files().list()
                .setQ("mimeType='application/vnd.google-apps.folder' and title='" + title + "'")
                .execute().getItems();
        assertEquals(1, folders.size());
        return drive.files().list()
                .setQ("'" + folders.get(0).getId() + "' in parents and trashed=false")
                .execute().getItems().size();
    }
}
