/*
 * Starts ShortcutActivity with ACTION_CREATE_SHORTCUT over the single notebook made in setUp and
 * taps its row. The test checks the last broadcast: it must install a launcher shortcut named
 * after the notebook, carrying an icon bitmap and a NOTEBOOK_VIEW intent that opens Portal on that
 * notebook. The activity must also start the home screen and finish. A second case deletes the
 * notebook's cover file first and checks that the shortcut is still installed with its name.
 */
package com.galdador.android.acernote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListView;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.TestBooks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortcutActivityTest {

    private String mBookUuid;

    @Before
    public void setUp() throws Exception {
        TestBooks.clear();
        mBookUuid = TestBooks.make("Trip", 2);
    }

    @Test
    public void pickingNotebookInstallsShortcutThatOpensIt() {
        // The launcher's widget/shortcut picker starts the activity with CREATE_SHORTCUT.
        ShortcutActivity activity = Robolectric.buildActivity(ShortcutActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.create_shortcut_list);
        // setUp made one notebook, so the list has exactly one row.
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Application app = RuntimeEnvironment.getApplication();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The install request is the last broadcast sent, so older broadcasts in Robolectric's
        // list are skipped.
        Intent install = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Trip", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull((Bitmap) install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        Intent open = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("com.galdador.android.intent.action.NOTEBOOK_VIEW", open.getAction());
        assertEquals("com.galdador.android.acernote.ui.Portal", open.getComponent().getClassName());
        assertEquals(mBookUuid, open.getStringExtra("book_uuid"));
        // After installing, the activity starts an intent in the home category, then finishes.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNotebookWhoseCoverFileIsGoneStillGetsItsShortcut() {
        // As on a device, decoding a missing file gives null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Removes the notebook's cover image from the cover folder before the list is built.
        new File(NoteUtil.getBookCoverFolder(), mBookUuid + "-120000.jpg").delete();
        ShortcutActivity activity = Robolectric.buildActivity(ShortcutActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.create_shortcut_list);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent install = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        // Only the name is checked, because the icon may be missing when the cover cannot be
        // decoded.
        assertEquals("Trip", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertTrue(activity.isFinishing());
    }
}
