/*
 * Drives the full-page editor under Robolectric through its action bar, popups and touch input,
 * then checks the results in saved files, started intents, a Drive server, view state and haptic
 * effect fields. Every test starts from setUp, which empties the test books, makes a two-page book
 * titled "Trip" and binds the media service before any editor is opened. Each test then opens page
 * 0 with FullPageScreen.open, and the drawing tests also hand the ink layer its surface and pick
 * pen profile 1 before they touch the page. Input goes through chooseSetting and drag. Where work
 * finishes later, a test polls in a bounded loop before it asserts, and whether a stroke was drawn
 * is read from the undo item being enabled.
 */
package com.galdador.android.acernote.ui;

import static com.galdador.android.acernote.ui.FullPageScreen.bar;
import static com.galdador.android.acernote.ui.FullPageScreen.fingers;
import static com.galdador.android.acernote.ui.FullPageScreen.idle;
import static com.galdador.android.acernote.ui.FullPageScreen.openInsertMenu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dortara.EffectHandle;
import com.dortara.haptic.IVTPenEffect;
import com.galdador.android.acernote.NoteStoredUtil;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.TestBooks;
import com.galdador.android.acernote.book.NotePage;
import com.galdador.android.acernote.data.NoteBookUtils;
import com.galdador.android.acernote.googledrive.GoogleDriveService;
import com.galdador.android.acernote.googledrive.IGoogleDriveService;
import com.galdador.android.acernote.immvibe.HapticEffectManager;
import com.galdador.android.acernote.mediaservice.MediaService;
import com.google.api.services.drive.Drive;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import standin.drive.DriveServer;

/**
 * The page editor's settings popup, memos, palm rejection and haptics, opened as Portal opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class FullPageToolsTest {
    /**
     * The Robolectric application, used for strings, the latest popup window, the package manager
     * and the files folder.
     */
    private Application mApp;
    /**
     * Uuid of the two-page book made in setUp; its title "Trip" is what remotePages searches Drive
     * for.
     */
    private String mBook;

    /**
     * Clearing comes before making, so books left by another test cannot be found. The media
     * service is bound before any editor opens, since binding is left to the test.
     */
    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        TestBooks.clear();
        mBook = TestBooks.make("Trip", 2);
        TestBooks.serve(MediaService.class);
    }

    /** Opens the settings popup and taps the item showing the string. */
    private void chooseSetting(FullPageActivity activity, int item) throws Exception {
        // The item list exists only once the popup is shown, so the looper idles before the list
        // is read.
        bar(activity, R.id.menu_items).performClick();
        idle(100);
        ListView list = shadowOf(mApp).getLatestPopupWindow().getContentView()
                .findViewById(R.id.objectPopupListView);
        // Items are matched by their shown text, not by their position. Only children that are
        // laid out are searched, so an item outside the visible rows ends in the AssertionError
        // below.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (mApp.getString(item).equals(((TextView) list.getChildAt(i)).getText().toString())) {
                // Position and id are both passed as the child index.
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no item " + mApp.getString(item));
    }

    /** A one-pointer drag in window coordinates, by finger or stylus, through the window. */
    private static void drag(FullPageActivity activity, float x0, float y0, float x1, float y1,
            int tool) throws Exception {
        // Events go to the decor view in window coordinates, so the window's own dispatch decides
        // whether the handle, the palm region or the page receives them.
        View root = activity.getWindow().getDecorView();
        // Every event of the drag shares this down time, and event i is stamped t + i * 10 ms.
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties() };
        properties[0].id = 0;
        properties[0].toolType = tool;
        // The source is set to match the tool, so code that tells a stylus from a finger sees a
        // consistent event.
        int source = tool == MotionEvent.TOOL_TYPE_STYLUS
                ? InputDevice.SOURCE_STYLUS : InputDevice.SOURCE_TOUCHSCREEN;
        // Twelve events: i = 0 is DOWN, 1 to 10 are MOVE and 11 is UP. The fraction min(i, 10) /
        // 10 puts UP on the last MOVE's point. For y0 = 510 and y1 = 410, i = 5 gives 460, and i =
        // 10 and i = 11 both give 410.
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
            coords[0].x = x0 + (x1 - x0) * Math.min(i, 10) / 10;
            coords[0].y = y0 + (y1 - y0) * Math.min(i, 10) / 10;
            coords[0].pressure = 1;
            // Arguments after the coordinates: meta state 0, button state 0, x and y precision 1,
            // device id 0, edge flags 0, the source chosen above and flags 0.
            MotionEvent event = MotionEvent.obtain(t, t + i * 10, action, 1, properties, coords,
                    0, 0, 1, 1, 0, 0, source, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
            // A frame between events lays out what they moved.
            idle(20);
        }
        // A longer pause after UP lets the gesture's layout and undo state settle before the
        // caller asserts.
        idle(200);
    }

    /**
     * Window coordinates of the view's top-left corner as {x, y}, the same frame that drag uses.
     */
    private static int[] at(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    @Test
    public void sharingThePageSendsAPngThroughTheFileProvider() throws Exception {
        FullPageActivity activity = FullPageScreen.open(mBook, 0).activity;

        // The share item is found by its shown text, like every other choice in these tests.
        chooseSetting(activity, R.string.share);
        // Polls at most 50 rounds of 100 ms for a started activity. peek leaves it queued for
        // getNextStartedActivity below.
        for (int i = 0; i < 50 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            idle(100);
        }
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent is carried inside the chooser as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The authority equals the application's package name.
        assertEquals("com.galdador.android.acernote", uri.getAuthority());
        // The provider's "files" path is the app's files folder.
        assertEquals("files", uri.getPathSegments().get(0));
        // Maps the content uri back to a file by cutting the "/files/" prefix from its path and
        // resolving the rest under getFilesDir(). A path of /files/a/b.png would give
        // filesDir/a/b.png.
        File shared = new File(mApp.getFilesDir(), uri.getPath().substring("/files/".length()));
        byte[] head = new byte[8];
        InputStream in = new FileInputStream(shared);
        in.read(head);
        in.close();
        // The file must begin with the eight-byte header the test expects of a PNG file.
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' }, head);
    }

    @Test
    public void searchAndTheWelcomeTourOpenTheirScreens() throws Exception {
        FullPageActivity activity = FullPageScreen.open(mBook, 0).activity;

        // getNextStartedActivity removes what it returns, so the second check sees the tour's
        // start and not the search's.
        chooseSetting(activity, R.string.search_str);
        assertEquals(SearchActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        chooseSetting(activity, R.string.menu_welcome_tour);
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void driveUploadSendsTheBookToDrive() throws Exception {
        String account = "writer@example.com";
        // The server is stopped in the finally block, so a failed assertion still shuts it down.
        DriveServer server = SettingsScreen.startDrive(account);
        try {
            GoogleDriveService service = TestBooks.serve(GoogleDriveService.class);
            Drive drive = SettingsScreen.drive(server, account);
            // The book was synced once from its Drive settings; a page has since gone from Drive.
            IGoogleDriveService sync = IGoogleDriveService.Stub.asInterface(service.onBind(null));
            sync.setAccount(account);
            // Asks the bound service directly for the book's first upload, as the Drive settings
            // screen would.
            sync.requestUpdate(mBook, true);
            // Polls at most 300 rounds of 50 ms until the service reports 0 for the book and the
            // Drive folder holds both pages.
            for (int i = 0; i < 300 && (sync.getRemoteBookCount(mBook) != 0
                    || remotePages(drive).size() != 2); i++) {
                idle(50);
            }
            List<com.google.api.services.drive.model.File> pages = remotePages(drive);
            assertEquals(2, pages.size());
            // Deletes the second page's file straight on Drive, leaving one page there for the
            // editor's upload to restore.
            drive.files().delete(pages.get(1).getId()).execute();

            FullPageActivity activity = FullPageScreen.open(mBook, 0).activity;
            chooseSetting(activity, R.string.menu_google_drive_upload);
            // Same bound wait, for the upload chosen in the editor.
            for (int i = 0; i < 300 && remotePages(drive).size() != 2; i++) {
                idle(50);
            }
            assertEquals(2, remotePages(drive).size());
        } finally {
            SettingsScreen.stopDrive(server);
        }
    }

    /**
     * Finds the folders titled "Trip" and lists the untrashed children of the first one. With no
     * folder, the empty list itself is returned, so callers see zero pages.
     */
    private static List<com.google.api.services.drive.model.File> remotePages(Drive drive)
            throws Exception {
        List<com.google.api.services.drive.model.File> folders = drive.files().list()
                .setQ("mimeType='application/vnd.google-apps.folder' and title='Trip'")
                .execute().getItems();
        if (folders.isEmpty()) {
            return folders;
        }
        return drive.files().list().setQ("'" + folders.get(0).getId()
                + "' in parents and trashed=false").execute().getItems();
    }

    @Test
    public void memoDraggedFromTheGalleryBecomesAFlashMemo() throws Exception {
        // The memo app is installed and has written one memo.
        PackageInfo memoApp = new PackageInfo();
        memoApp.packageName = "com.galdador.android.immediatenote";
        memoApp.applicationInfo = new ApplicationInfo();
        memoApp.applicationInfo.packageName = memoApp.packageName;
        shadowOf(mApp.getPackageManager()).installPackage(memoApp);
        // mkdirs must create the folder, so the assertion fails if a folder of that name already
        // exists.
        File memo = new File(NoteStoredUtil.PACKAGE_ROOT_DIR + NotePage.IMMEDIATE_NOTE_FOLDER, "memo1");
        assertTrue(memo.mkdirs());
        // A 200×150 yellow picture is saved as a JPEG under both thumbnail names. The large
        // thumbnail's bytes are what the page's copy is compared with at the end.
        Bitmap picture = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.YELLOW);
        for (String name : new String[] { NotePage.IMMEDIATE_NOTE_THUMBNAIL,
                NotePage.IMMEDIATE_NOTE_THUMBNAIL_SMALL }) {
            FileOutputStream out = new FileOutputStream(new File(memo, name));
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        }
        // The controller is kept so the page can be paused and stopped before its files are read.
        ActivityController<FullPageActivity> controller = FullPageScreen.open(mBook, 0).controller;
        FullPageActivity activity = controller.get();

        ListView items = openInsertMenu(activity);
        // The insert list must offer three items; the third one, at position 2, opens the memo
        // gallery.
        assertEquals(3, items.getCount());
        items.performItemClick(items.getChildAt(2), 2, 2);
        idle(200);
        PopupWindow gallery = shadowOf(mApp).getLatestPopupWindow();
        Gallery memos = gallery.getContentView().findViewById(R.id.immediateNote_gallery_view);
        assertEquals(1, memos.getCount());

        // Long press on the memo, then drag it down out of the gallery onto the page.
        View item = memos.getChildAt(0);
        // The centre of the first memo in the gallery's own coordinates, the frame that
        // dispatching to memos expects.
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // DOWN, then a one-second idle for the long press to register, then five MOVEs of 40 px
        // each and UP at y + 200, below the gallery.
        memos.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(1000);
        for (int i = 1; i <= 5; i++) {
            memos.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000 + i * 20,
                    MotionEvent.ACTION_MOVE, x, y + i * 40, 0));
        }
        memos.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, x, y + 200, 0));
        idle(1000);
        // The drop closes the gallery popup.
        assertFalse(gallery.isShowing());

        // Pausing and stopping the editor writes the page to disk before its JSON is read. Destroy
        // comes only after the checks.
        controller.pause().stop();
        String page = NoteBookUtils.loadNoteBookJsonDataByBookUuid(mBook).getPageUuid(0);
        File pageFolder = new File(NoteUtil.getBookFolderPath(mBook), page);
        // The memo is expected as the first entry of the page's Note_Object array.
        JSONObject object = new JSONObject(new String(Files.readAllBytes(
                new File(pageFolder, "objectcontainer.json").toPath()), StandardCharsets.UTF_8))
                .getJSONArray("Note_Object").getJSONObject(0);
        // The stored object must have type 4.
        assertEquals(4, object.getInt("Object_Type"));
        // Object_File_Link names the copy in the page's images folder. Byte equality with the
        // large thumbnail shows the file was copied unchanged.
        File copy = new File(new File(pageFolder, "images"), object.getString("Object_File_Link"));
        assertArrayEquals(Files.readAllBytes(new File(memo, NotePage.IMMEDIATE_NOTE_THUMBNAIL).toPath()),
                Files.readAllBytes(copy.toPath()));
        controller.destroy();
    }

    /** Page 0, with its ink layer's surface, and pen profile 1 picked. */
    private FullPageScreen openWithFirstPen() throws Exception {
        // The surface must be handed over before a pen is picked or a stroke drawn.
        FullPageScreen screen = FullPageScreen.open(mBook, 0);
        screen.handInkSurface();
        bar(screen.activity, R.id.prof1).performClick();
        return screen;
    }

    @Test
    public void draggingTheHandleStretchesTheRegionThatIgnoresTouches() throws Exception {
        FullPageScreen screen = openWithFirstPen();
        FullPageActivity activity = screen.activity;
        View region = activity.findViewById(R.id.plam_rej_region);
        View handle = activity.findViewById(R.id.plam_drag_image);
        View undo = bar(activity, R.id.menu_undo_act);
        // The region's height before the drag, as the base for the expected growth.
        int height = region.getHeight();

        // The handle pulled 100 px up: the region grows by as much.
        int[] hold = at(handle);
        float x = hold[0] + handle.getWidth() / 2f;
        // Starts 10 px inside the handle's top and ends 90 px above it, a 100 px pull upward.
        drag(activity, x, hold[1] + 10, x, hold[1] - 90, MotionEvent.TOOL_TYPE_FINGER);
        assertEquals(height + 100, region.getHeight());

        // A stroke just under the handle, inside the region, draws nothing.
        float palm = at(handle)[1] + handle.getHeight() + 20;
        drag(activity, 100, palm, 200, palm + 10, MotionEvent.TOOL_TYPE_FINGER);
        // Undo staying disabled shows that no stroke was recorded.
        assertFalse(undo.isEnabled());

        // The handle pushed all the way down: the region stops ignoring touches.
        hold = at(handle);
        // A 390 px push down goes past the region's bottom. The region then shrinks to exactly the
        // handle's height, and the same line is no longer covered.
        drag(activity, x, hold[1] + 10, x, hold[1] + 400, MotionEvent.TOOL_TYPE_FINGER);
        assertEquals(handle.getHeight(), region.getHeight());
        drag(activity, 100, palm, 200, palm + 10, MotionEvent.TOOL_TYPE_FINGER);
        assertTrue(undo.isEnabled());
        screen.close();
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-port")
    public void aStrokeJustAboveTheHandleDrawsOnAPageMovedUpAtItsDefaultSize() throws Exception {
        // In portrait the page is as wide as the screen, so its default size is 1:1, and it is
        // taller than the room under the action bar.
        FullPageScreen screen = openWithFirstPen();
        FullPageActivity activity = screen.activity;
        View handle = activity.findViewById(R.id.plam_drag_image);
        View undo = bar(activity, R.id.menu_undo_act);
        // The handle is first pulled 300 px up, so the palm region covers more of the screen.
        int[] hold = at(handle);
        drag(activity, hold[0] + 10, hold[1] + 10, hold[0] + 10, hold[1] - 290,
                MotionEvent.TOOL_TYPE_FINGER);

        // Two fingers, 200 px apart, push the page up as far as it goes.
        NotePage page = activity.findViewById(R.id.full_page);
        // Pointer index 1 shifted into the action bits, so POINTER_DOWN and POINTER_UP refer to
        // the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        long down = SystemClock.uptimeMillis();
        // fingers puts pointer 0 half above and pointer 1 half below the given point: here y = 400
        // and 600, 200 px apart.
        fingers(page, down, MotionEvent.ACTION_DOWN, 1, 400, 500, 100);
        fingers(page, down, MotionEvent.ACTION_POINTER_DOWN | second, 2, 400, 500, 100);
        // Ten moves of 30 px carry the midpoint from 500 to 200 while the spacing stays 200 px. A
        // short idle comes before each move.
        for (int i = 1; i <= 10; i++) {
            idle(20);
            fingers(page, down, MotionEvent.ACTION_MOVE, 2, 400, 500 - 30 * i, 100);
        }
        // The second finger lifts first, then the first, both at the last midpoint.
        fingers(page, down, MotionEvent.ACTION_POINTER_UP | second, 2, 400, 200, 100);
        fingers(page, down, MotionEvent.ACTION_UP, 1, 400, 200, 100);
        idle(20);
        // The finger spacing never changed, so the scale must stay exactly 1 (zero tolerance).
        assertEquals(1f, page.getScaleFactor(), 0f);
        // The gesture must have moved the page up by more than 50 px.
        assertTrue(page.getTranslationY() < -50);
        // The two-finger pan must leave no stroke behind.
        assertFalse(undo.isEnabled());

        // A stroke 30 px above the handle is on the page, not on the palm.
        float line = at(handle)[1] - 30;
        drag(activity, 100, line, 200, line, MotionEvent.TOOL_TYPE_FINGER);
        assertTrue(undo.isEnabled());
        screen.close();
    }

    @Test
    public void withAnActiveStylusTheHandleTurnsOnStylusOnlyMode() throws Exception {
        // A stylus input device, registered before the editor opens, so the app finds an active
        // stylus.
        InputDevice pen = new InputDevice.Builder().setId(7).setName("pen")
                .setSources(InputDevice.SOURCE_STYLUS).build();
        ((ShadowInputManager) Shadow.extract(mApp.getSystemService(InputManager.class)))
                .addInputDevice(pen);
        FullPageScreen screen = openWithFirstPen();
        FullPageActivity activity = screen.activity;
        View handle = activity.findViewById(R.id.plam_drag_image);
        View undo = bar(activity, R.id.menu_undo_act);
        // Both strokes start 100 px inside the page's top-left corner in window coordinates.
        int[] page = at(activity.findViewById(R.id.full_page));

        // Selecting the handle turns the mode on. The same stroke is then ignored from a finger
        // and recorded from the stylus.
        handle.performClick();
        assertTrue(handle.isSelected());
        drag(activity, page[0] + 100, page[1] + 100, page[0] + 200, page[1] + 120,
                MotionEvent.TOOL_TYPE_FINGER);
        assertFalse(undo.isEnabled());
        drag(activity, page[0] + 100, page[1] + 100, page[0] + 200, page[1] + 120,
                MotionEvent.TOOL_TYPE_STYLUS);
        assertTrue(undo.isEnabled());
        screen.close();
    }

    @Test
    public void drawingOnAHapticModelPlaysThePensEffect() throws Exception {
        // The app checks the model as it starts; Robolectric started it before the test could
        // set one, so the check runs again on this model.
        ShadowBuild.setModel(mApp.getResources().getStringArray(R.array.support_immvibe_model)[0]);
        ReflectionHelpers.callInstanceMethod(mApp, "confirmImmVibeSupported");
        FullPageScreen screen = FullPageScreen.open(mBook, 0);
        FullPageActivity activity = screen.activity;
        screen.handInkSurface();

        // Profile 1 is the pencil.
        bar(activity, R.id.prof1).performClick();
        // Read by reflection from HapticEffectManager's static field after profile 1 is picked.
        IVTPenEffect effect = ReflectionHelpers.getStaticField(HapticEffectManager.class,
                "mCurrentPenEffect");
        assertEquals("pencil", effect.getIvtEffect().getName());

        int[] page = at(activity.findViewById(R.id.full_page));
        View root = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // These events use the short obtain form and set no tool type. The pointer moves 20 px
        // right per MOVE, from x + 50 to x + 250.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                page[0] + 50, page[1] + 100, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    page[0] + 50 + 20 * i, page[1] + 100, 0));
        }
        // The effect plays on the pen's left actuator while the pen moves.
        EffectHandle left = null;
        // Polls at most 100 rounds of 20 ms. The loop only sleeps and never idles the main looper,
        // so the handle must be set outside it.
        for (int i = 0; i < 100 && left == null; i++) {
            Thread.sleep(20);
            left = ReflectionHelpers.getField(ReflectionHelpers.getField(effect,
                    "periodicPenEffect"), "effectLeft");
        }
        assertTrue(left.isPlaying());
        // After UP the test waits at most 2 s for the left effect to stop.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP,
                page[0] + 250, page[1] + 100, 0));
        for (int i = 0; i < 100 && left.isPlaying(); i++) {
            Thread.sleep(20);
        }
        assertFalse(left.isPlaying());
        screen.close();
    }
}
