package com.galdador.android.acernote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import buffalo3d.core.Object3d;
import buffalo3d.core.Renderer;
import buffalo3d.vos.Number3d;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.data.NoteBookJsonData;
import com.galdador.android.acernote.data.NoteBookUtils;
import com.galdador.android.acernote.fileobserver.FileObserverService;
import com.galdador.android.acernote.mediaservice.MediaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Binding to the app's own service gets that service's binder, as on a device.
     */
    private static void serve(Class<? extends Service> service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service),
                Robolectric.buildService(service, intent).create().get().onBind(intent));
    }

    @Test
    public void tapOnTheNotebookOfTheOverviewOpensIt() throws Exception {
        // NoteUtil's storage root is fixed for the JVM, so books of earlier tests may be there.
        Application app = RuntimeEnvironment.getApplication();
        for (String uuid : NoteUtil.getAllBookNames().keySet()) {
            NoteUtil.deleteBook(app, uuid);
        }
        String bookUuid = UUID.randomUUID().toString();
        String folder = NoteUtil.createBookFolder(bookUuid);
        NoteUtil.checkThumbnailFolder(folder);
        NoteBookJsonData data = new NoteBookJsonData(folder);
        data.setNoteBookName("Trip");
        data.addSection("Section 1");
        data.addPage(NoteUtil.createPageFolder(folder));
        data.setBookCover(20);
        data.setBookBackground(2);
        data.setBookCreateDate("20240101120000");
        assertTrue(NoteBookUtils.saveNoteJsonFile(folder, data));
        serve(FileObserverService.class);
        serve(MediaService.class);

        MainEntrance entrance = Robolectric.buildActivity(MainEntrance.class).setup().get();
        Intent intent = shadowOf(entrance).getNextStartedActivity();
        assertEquals(Portal.class.getName(), intent.getComponent().getClassName());
        Portal portal = Robolectric.buildActivity(Portal.class, intent).setup().get();

        // The surface gets its size, initScene loads the books on a background thread, and the
        // next frames lay the overview out.
        HorizontalListView list = null;
        NotebookView notebook = null;
        for (int i = 0; i < 100 && (notebook == null || notebook.getVisibility() != View.VISIBLE); i++) {
            idle(100);
            Thread.sleep(10);
            list = ReflectionHelpers.getField(portal, "mHorizontalListView");
            notebook = list != null ? list.mBookViewsMap.get(bookUuid) : null;
        }
        idle(1000);
        assertEquals(1, list.getBooksCount());
        assertEquals(View.VISIBLE, notebook.getVisibility());
        assertEquals("Trip", notebook.mTitleObj.getText());

        // The screen point in the middle of the shown part of the book's background.
        Object3d background = notebook.mBackgroundContainer.getChildAt(0);
        float centerX = notebook.position().x - list.mScrollView.getScroll();
        float centerY = notebook.position().y;
        float halfWidth = background.getWidth() * background.scale().x
                * notebook.mBackgroundContainer.scale().x / 2;
        float halfHeight = background.getHeight() * background.scale().y
                * notebook.mBackgroundContainer.scale().y / 2;
        Renderer renderer = portal.getGContext().getRenderer();
        Number3d plane = renderer.getWorldPlaneSize(0);
        float x = (Math.max(centerX - halfWidth, -plane.x / 2)
                + Math.min(centerX + halfWidth, plane.x / 2)) / 2;
        float y = (Math.max(centerY - halfHeight, -plane.y / 2)
                + Math.min(centerY + halfHeight, plane.y / 2)) / 2;
        float ratio = renderer.getProjRatio(0);
        float px = renderer.getWidth() / 2f + x / ratio;
        float py = renderer.getHeight() / 2f - y / ratio;

        long now = SystemClock.uptimeMillis();
        View surface = portal.getGlSurfaceView();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, px, py, 0));
        idle(1000);

        // Portal's onBookItemClick asked for the NOTEBOOK stage: the strip spread out to this book.
        assertTrue(list.isScatter());
        assertEquals(bookUuid, list.getCurrentBookData().mUuid);
        NoteUtil.deleteBook(app, bookUuid);
    }
}
