/*
 * Drives the notebook page grid of the Portal through Robolectric and checks each gesture against
 * what is saved on disk. Every test builds a fresh book with TestBooks, starts PortalScreen on it,
 * opens the grid, and then taps, drags or long-presses 3D tiles found by section index and page
 * uuid. Results are read back from main.json through sections and sectionNames, and from page
 * folders under the book path, rather than from the views. Popup actions go through click, which
 * idles so the action completes before assertions, while slower effects are polled with
 * PortalScreen.waitFor. The gallery and camera tests feed a generated bitmap back as the activity
 * result, the camera one through MediaScanner registered under the MediaStore authority.
 */
package com.galdador.android.acernote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import min3d.core.Object3d;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.TestBooks;
import com.galdador.android.acernote.data.NoteBookUtils;
import com.galdador.android.acernote.data.NoteSectionData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The page grid of a notebook in the Portal (RichNoteGridView in NotebookView): open, add,
 * duplicate, delete and move pages, sections, and new pages from the gallery or the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalGridTest {
    /**
     * Name of the grid's new-page tile, passed to PortalScreen.tile in place of a page uuid.
     */
    private static final String NEW_PAGE = "create_new_page_object";

    @Before
    public void setUp() {
        // Removes books left by earlier tests, so page counts and section lists start from only
        // the book each test makes.
        TestBooks.clear();
    }

    /** main.json as saved: the pages of each section. */
    private static List<List<String>> sections(String bookUuid) {
        // Reloads the book on every call, so a test sees the state saved after its last gesture
        // rather than an earlier read.
        List<List<String>> sections = new ArrayList<>();
        for (NoteSectionData section :
                NoteBookUtils.loadNoteBookJsonDataByBookUuid(bookUuid).getSectionDataList()) {
            sections.add(section.getPageUuidList());
        }
        return sections;
    }

    /**
     * Section names in saved order, read the same way as sections; a new section is expected to be
     * named after the menu_new_section string.
     */
    private static List<String> sectionNames(String bookUuid) {
        List<String> names = new ArrayList<>();
        for (NoteSectionData section :
                NoteBookUtils.loadNoteBookJsonDataByBookUuid(bookUuid).getSectionDataList()) {
            names.add(section.getName());
        }
        return names;
    }

    /**
     * Clicks a popup item by view id inside the popup's content view, then idles a second so the
     * action has finished before the caller reads main.json.
     */
    private static void click(ActionPopupWindow popup, int id) {
        popup.getPopupWindow().getContentView().findViewById(id).performClick();
        PortalScreen.idle(1000);
    }

    @Test
    public void tapOnAPageOfTheGridOpensItInThePageEditor() throws Exception {
        String book = TestBooks.make("Trip", 3);
        String page = NoteBookUtils.loadNoteBookJsonDataByBookUuid(book).getPageUuid(1);
        PortalScreen screen = PortalScreen.start(book);
        RichNoteGridView grid = screen.openGrid(book);

        // A new book keeps all its pages in section 0, so the tile is looked up there.
        screen.tap(PortalScreen.tile(grid, 0, page));

        // The tap must start the edit action aimed at FullPageActivity, carrying both the book and
        // the page uuid as extras.
        Intent edit = PortalScreen.started("com.galdador.android.intent.action.NOTE_EDIT");
        assertEquals(FullPageActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(book, edit.getStringExtra("book_uuid"));
        assertEquals(page, edit.getStringExtra("page_uuid"));
    }

    @Test
    public void aPageDraggedOntoAnotherPlaceIsSavedThere() throws Exception {
        String book = TestBooks.make("Trip", 3);
        // Order saved before the drag; with pages A, B, C, dropping A on C's place must give B, C,
        // A.
        List<String> before = sections(book).get(0);
        PortalScreen screen = PortalScreen.start(book);
        RichNoteGridView grid = screen.openGrid(book);
        float[] from = screen.pointOf(PortalScreen.tile(grid, 0, before.get(0)));
        float[] to = screen.pointOf(PortalScreen.tile(grid, 0, before.get(2)));

        // Held past the long-press timeout, then dragged.
        screen.dragAt(from[0], from[1], 800, to[0] - from[0], to[1] - from[1]);
        // The drop is saved asynchronously, so the order is polled until it differs from the one
        // read before.
        PortalScreen.waitFor(() -> !before.equals(sections(book).get(0)));
        assertEquals(Arrays.asList(before.get(1), before.get(2), before.get(0)),
                sections(book).get(0));

        // The gesture has ended: in select mode, one tap selects a page.
        screen.tap(screen.barButton("mActionBar", ToolBar.Component.RIGHT_3));
        // RIGHT_3 opens the grid menu, select mode is chosen from it, and the test waits until the
        // screen settles before tapping again.
        screen.chooseMenuItem("mGridViewMenu", R.string.menu_select_page_mode);
        PortalScreen.waitFor(screen::settled);
        // One tap on B, now first in the section, must leave exactly one page selected.
        screen.tap(PortalScreen.tile(grid, 0, before.get(1)));
        assertEquals(1, grid.getSelectPageValue());
    }

    @Test
    public void theNewPageTileAddsPagesUpToTheFreeTierLimit() throws Exception {
        // Nine pages leave room for exactly one more under the ten-page limit checked below.
        String book = TestBooks.make("Trip", 9);
        PortalScreen screen = PortalScreen.start(book);
        RichNoteGridView grid = screen.openGrid(book);
        // Looked up before the scroll, since the same tile object is tapped twice afterwards.
        Object3d newPage = PortalScreen.tile(grid, 0, NEW_PAGE);
        // The tile is below the screen: the grid is scrolled up from a page.
        screen.drag(PortalScreen.tile(grid, 0, sections(book).get(0).get(3)),
                300 - screen.pointOf(newPage)[1]);

        // The first tap appends a tenth page to section 0 and creates its folder under the book
        // path.
        screen.tap(newPage);
        List<String> pages = sections(book).get(0);
        assertEquals(10, pages.size());
        assertTrue(new File(NoteUtil.getBookFolderPath(book), pages.get(9)).isDirectory());

        // The free tier holds 10 pages a book: one more is refused with the premium dialog.
        screen.tap(newPage);
        // The second tap must leave the saved list at the same ten pages.
        assertEquals(pages, sections(book).get(0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The body text is compared with the message formatted with 10, so the dialog must report
        // that limit.
        assertEquals(screen.portal.getString(R.string.add_page_warning_msg, 10),
                ((TextView) dialog.findViewById(R.id.dialog_body_content)).getText().toString());
    }

    @Test
    public void thePageMenuDuplicatesAndDeletesPages() throws Exception {
        String book = TestBooks.make("Trip", 3);
        // Pages A, B, C in saved order.
        final List<String> before = sections(book).get(0);
        PortalScreen screen = PortalScreen.start(book);
        RichNoteGridView grid = screen.openGrid(book);

        // The page popup's duplicate puts the copy right after the original, so the list becomes
        // A, copy, B, C, and the copy gets its own folder.
        screen.longPress(PortalScreen.tile(grid, 0, before.get(0)));
        click(screen.field("mGridViewPageEditPopupWindow"), R.id.page_duplicate);
        List<String> pages = sections(book).get(0);
        assertEquals(4, pages.size());
        assertEquals(Arrays.asList(before.get(0), before.get(1), before.get(2)),
                Arrays.asList(pages.get(0), pages.get(2), pages.get(3)));
        assertTrue(new File(NoteUtil.getBookFolderPath(book), pages.get(1)).isDirectory());

        // Deleting B removes it from main.json at once, leaving A, copy, C.
        screen.longPress(PortalScreen.tile(grid, 0, before.get(1)));
        click(screen.field("mGridViewPageEditPopupWindow"), R.id.page_delete);
        assertEquals(Arrays.asList(pages.get(0), pages.get(1), pages.get(3)),
                sections(book).get(0));
        final File deleted = new File(NoteUtil.getBookFolderPath(book), before.get(1));
        // B's folder disappears later than the list entry, so its existence is polled before the
        // final check.
        PortalScreen.waitFor(() -> !deleted.exists());
        assertFalse(deleted.exists());
    }

    @Test
    public void sectionsAreAddedRenamedAndDeletedAndPagesMovedBetweenThem() throws Exception {
        // One page in one section, which the first assertion expects to be named Section 1.
        String book = TestBooks.make("Trip", 1);
        String page = sections(book).get(0).get(0);
        PortalScreen screen = PortalScreen.start(book);
        RichNoteGridView grid = screen.openGrid(book);
        // Read once by reflection to reach each section's edit button, and used after a section is
        // added, so the test relies on the grid updating this same list.
        ArrayList<SectionObjectData> shown = ReflectionHelpers.getField(grid,
                "mSectionInfoArrayList");

        // The new section is appended after Section 1 and named after the menu item's text.
        screen.tap(screen.barButton("mActionBar", ToolBar.Component.RIGHT_3));
        screen.chooseMenuItem("mGridViewMenu", R.string.menu_new_section);
        assertEquals(Arrays.asList("Section 1", screen.portal.getString(R.string.menu_new_section)),
                sectionNames(book));

        // The second section's edit button opens the section popup; rename shows a dialog whose
        // field and OK button are driven directly.
        screen.tap(shown.get(1).getSectionObjectContainer().getChildByName("section_edit"));
        click(screen.field("mGridViewSectionEditPopupWindow"), R.id.section_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.revise_section_name_field)).setText("Ideas");
        rename.findViewById(R.id.revise_section_name_button_ok).performClick();
        PortalScreen.idle(500);
        assertEquals(Arrays.asList("Section 1", "Ideas"), sectionNames(book));

        // The move dialog lists sections; item 1 is Ideas, and performItemClick is given a row
        // view built from the adapter.
        screen.longPress(PortalScreen.tile(grid, 0, page));
        click(screen.field("mGridViewPageEditPopupWindow"), R.id.page_move);
        Dialog move = ShadowDialog.getLatestDialog();
        ListView list = move.findViewById(R.id.dialog_list);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        move.findViewById(R.id.dialog_body_button_ok).performClick();
        PortalScreen.idle(1000);
        // Section 0 is left empty and the page now sits in Ideas.
        assertEquals(Arrays.asList(Arrays.asList(), Arrays.asList(page)), sections(book));

        // Back to the top of the grid, where the first section's edit button is.
        Object3d edit = shown.get(0).getSectionObjectContainer().getChildByName("section_edit");
        // The page's tile is now in section 1; dragging it by the edit button's distance from y 60
        // scrolls the grid until the button is on screen.
        screen.drag(PortalScreen.tile(grid, 1, page), 60 - screen.pointOf(edit)[1]);
        screen.tap(edit);
        click(screen.field("mGridViewSectionEditPopupWindow"), R.id.section_delete);
        // Deleting a section asks for confirmation; after yes only Ideas and its page remain.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_body_button_yes).performClick();
        PortalScreen.idle(1000);
        assertEquals(Arrays.asList("Ideas"), sectionNames(book));
        assertEquals(Arrays.asList(Arrays.asList(page)), sections(book));
    }

    /** Long-presses the new-page tile and picks the camera or gallery of its popup. */
    private static ShadowActivity.IntentForResult addPageFrom(PortalScreen screen,
            RichNoteGridView grid, int source) {
        screen.longPress(PortalScreen.tile(grid, 0, NEW_PAGE));
        click(screen.field("mGridViewNewPageEditPopupWindow"), source);
        // The portal's next activity started for result, whose request code and intent the callers
        // check.
        return shadowOf(screen.portal).getNextStartedActivityForResult();
    }

    /** The new third page of the book holds the image as its one object. */
    private static void assertNewPageHoldsTheImage(String book) throws Exception {
        // Two pages plus the new one, so it is the third, index 2, in section 0.
        List<String> pages = sections(book).get(0);
        assertEquals(3, pages.size());
        final File page = new File(NoteUtil.getBookFolderPath(book), pages.get(2));
        final File objects = new File(page, "objectcontainer.json");
        // The object container may be written after the image, so its existence is polled first.
        PortalScreen.waitFor(objects::exists);
        // The page's images folder must hold exactly one non-empty file, which
        // objectcontainer.json links by name under Object_File_Link.
        String[] images = new File(page, "images").list();
        assertEquals(1, images.length);
        assertTrue(new File(page, "images/" + images[0]).length() > 0);
        assertTrue(new String(Files.readAllBytes(objects.toPath()), "UTF-8")
                .contains("\"Object_File_Link\":\"" + images[0] + "\""));
    }

    /**
     * Writes a blank 40 by 30 ARGB bitmap at quality 100 in the given format, giving a small
     * non-empty image file.
     */
    private static void writeImage(File file, Bitmap.CompressFormat format) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(format, 100, out);
        out.close();
    }

    @Test
    public void aPageIsAddedFromAGalleryImage() throws Exception {
        String book = TestBooks.make("Trip", 2);
        PortalScreen screen = PortalScreen.start(book);
        RichNoteGridView grid = screen.openGrid(book);

        ShadowActivity.IntentForResult pick = addPageFrom(screen, grid, R.id.new_page_gallery);
        // Gallery requests use code 1 and wrap an ACTION_GET_CONTENT intent in EXTRA_INTENT, as a
        // chooser intent does.
        assertEquals(1, pick.requestCode);
        Intent content = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());

        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        writeImage(photo, Bitmap.CompressFormat.PNG);
        // Answers with a file uri of the written PNG, as a picker would.
        shadowOf(screen.portal).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        PortalScreen.idle(1000);

        assertNewPageHoldsTheImage(book);
    }

    @Test
    public void aPageIsAddedFromTheCamera() throws Exception {
        // Registered before the activity starts, so the camera request can turn its output file
        // into a content uri.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        String book = TestBooks.make("Trip", 2);
        PortalScreen screen = PortalScreen.start(book);
        RichNoteGridView grid = screen.openGrid(book);

        ShadowActivity.IntentForResult shot = addPageFrom(screen, grid, R.id.new_page_camera);
        // Camera requests use code 2 and must carry an EXTRA_OUTPUT uri.
        assertEquals(2, shot.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());

        // The camera writes its picture where EXTRA_OUTPUT says.
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        // The uri came from MediaScanner, so file maps it back to the path the app passed; the
        // result intent is null because the picture is already at that output.
        writeImage(MediaScanner.file(output), Bitmap.CompressFormat.JPEG);
        shadowOf(screen.portal).receiveResult(shot.intent, Activity.RESULT_OK, null);
        PortalScreen.idle(1000);

        assertNewPageHoldsTheImage(book);
    }

    /**
     * The device's media provider, which Robolectric lacks: Intent hands it the file:// output of
     * a camera request (the app targets SDK 22) to scan, and it answers with a content uri of the
     * file.
     */
    public static class MediaScanner extends EmptyContentProvider {
        private static final List<File> sFiles = new ArrayList<>();

        /** The file a content uri of this provider stands for. */
        static File file(Uri uri) {
            // Throws if the segment is not a number or no file was recorded at that index.
            return sFiles.get(Integer.parseInt(uri.getLastPathSegment()));
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Takes arg as the path to scan; method and extras are ignored.
            sFiles.add(new File(arg));
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM,
                    Uri.parse("content://media/external/file/" + (sFiles.size() - 1)));
            return out;
        }
    }
}
