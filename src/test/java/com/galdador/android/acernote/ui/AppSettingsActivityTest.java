/*
 * Exercises AppSettingsActivity without Drive. One test backs up to internal storage, which must
 * produce one file, then restores from that file after the notebook is deleted. The other checks
 * the haptic switch, which shows only when the device model is in support_immvibe_model and keeps
 * its choice in the haptic_on preference. setUp clears the books and registers FileObserverService
 * and GoogleDriveService with TestBooks.serve. Dialogs are answered with SettingsScreen's helpers
 * in the order the activity shows them.
 */
package com.galdador.android.acernote.ui;

import static com.galdador.android.acernote.ui.SettingsScreen.choose;
import static com.galdador.android.acernote.ui.SettingsScreen.clickOk;
import static com.galdador.android.acernote.ui.SettingsScreen.dialog;
import static com.galdador.android.acernote.ui.SettingsScreen.dialogTitled;
import static com.galdador.android.acernote.ui.SettingsScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;

import com.galdador.android.acernote.NotePreferences;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.TestBooks;
import com.galdador.android.acernote.fileobserver.FileObserverService;
import com.galdador.android.acernote.googledrive.GoogleDriveService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.ArrayList;

/** App settings: backup to and restore from the device, and the haptic switch. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsActivityTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        TestBooks.clear();
        TestBooks.serve(FileObserverService.class);
        TestBooks.serve(GoogleDriveService.class);
    }

    /** The screen's button showing the text. */
    private static View button(Activity activity, int text) {
        // The text search can also match labels and other views showing the same text, so only the
        // first Button among them is returned. If no button matches, an AssertionError names the
        // missing text.
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text),
                View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button) {
                return view;
            }
        }
        throw new AssertionError("no button " + activity.getString(text));
    }

    @Test
    public void backupOnTheDeviceBringsBackADeletedNotebook() throws Exception {
        TestBooks.make("Trip", 2);
        AppSettingsActivity activity = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        // Idling the main looper lets the activity's posted start-up work run before the first
        // click.
        shadowOf(Looper.getMainLooper()).idle();
        String internal = mApp.getString(R.string.backup_internal_storage);

        // Backup, confirm, choose internal storage and confirm again, in the order the dialogs
        // appear.
        button(activity, R.string.backup).performClick();
        clickOk();
        choose(internal);
        clickOk();
        waitFor(() -> dialogTitled(mApp.getString(R.string.backup_complete)));
        // Lists the backup folder NoteUtil gives for 0; exactly one file must be there.
        String[] backups = new File(NoteUtil.getBackupRestoreFloderPath(0)).list();
        assertEquals(1, backups.length);
        assertTrue(backups[0].endsWith("_1.RN"));
        clickOk();
        // Once the completion dialog is dismissed, the last-backup row must be visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.last_backup_layout).getVisibility());

        NoteUtil.deleteBook(mApp, NoteUtil.getAllBookNames().keySet().iterator().next());
        assertEquals(0, NoteUtil.getBookCount());
        button(activity, R.string.restore).performClick();
        clickOk();
        choose(internal);
        clickOk();
        // The file picker lists the backup; restore it.
        ListView files = (ListView) dialog().findViewById(R.id.dialog_list);
        assertEquals(1, files.getAdapter().getCount());
        assertEquals(backups[0], ((String[]) files.getAdapter().getItem(0))[0]);
        // Here clickOk confirms the picker, where the Drive test presses the picker's button
        // instead.
        clickOk();
        waitFor(() -> dialogTitled(mApp.getString(R.string.restore_complete_title)));

        assertEquals(1, NoteUtil.getBookCount());
        assertEquals("Trip", NoteUtil.getAllBookNames().values().iterator().next().getNoteBookName());
    }

    @Test
    public void hapticSwitchShowsOnAListedModelAndKeepsItsChoice() {
        AppSettingsActivity plain = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        // The default model is not in the list, so the haptic row is hidden.
        assertEquals(View.GONE, plain.findViewById(R.id.haptic_feedback_layout).getVisibility());

        // Sets the model to the first listed one, then calls mApp.onCreate again before the next
        // activity is built.
        ShadowBuild.setModel(mApp.getResources().getStringArray(R.array.support_immvibe_model)[0]);
        mApp.onCreate();
        AppSettingsActivity listed = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, listed.findViewById(R.id.haptic_feedback_layout).getVisibility());
        Switch haptic = (Switch) listed.findViewById(R.id.haptic_feedback_switch);
        // The switch starts checked, matching the haptic_on default of true read below.
        assertTrue(haptic.isChecked());
        haptic.performClick();
        // The default passed is true, so reading false proves a false was stored.
        assertFalse(NotePreferences.getBooleanPref(mApp, "haptic_on", true));

        // A fresh activity must read back the stored choice and show the switch off.
        AppSettingsActivity again = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        assertFalse(((Switch) again.findViewById(R.id.haptic_feedback_switch)).isChecked());
    }
}
