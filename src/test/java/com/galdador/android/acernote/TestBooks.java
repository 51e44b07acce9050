/*
 * Shared fixtures for the Robolectric tests. Tests call clear() in their setup before make(),
 * because the root and the FileProvider caches persist across tests. make() builds a complete
 * notebook on disk and returns its uuid. serve() creates a real service and registers its binder,
 * so the app's own bindService calls reach it.
 */
package com.galdador.android.acernote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.galdador.android.acernote.data.NoteBookJsonData;
import com.galdador.android.acernote.data.NoteBookUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

/**
 * Test helper. The app's note root is fixed once per process (NoteUtil.ROOT_DIR, NoteStoredUtil's
 * stored name), so it outlives a test: clear() empties it. make() writes a notebook the way
 * BookSettingActivity creates one: folders, a default cover, main.json. serve() lets the app bind
 * its own services.
 */
public class TestBooks {

    public static void clear() {
        // Deletes the whole note root, including every book, cover and stored file under it.
        NoteUtil.deleteFile(NoteUtil.getNoteRootFolder());
        // FileProvider keeps each authority's roots for the process too, but every test has its
        // own files folder: shares of a later test would be refused.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** A notebook with one section of the given pages; returns its uuid. */
    public static String make(String name, int pages) throws IOException {
        // A fresh random uuid per book, so books from one test never share a folder.
        String bookUuid = UUID.randomUUID().toString();
        String folder = NoteUtil.createBookFolder(bookUuid);
        // The thumbnail folder is created before any page, as the page thumbnail queries expect.
        NoteUtil.checkThumbnailFolder(folder);
        NoteBookJsonData data = new NoteBookJsonData(folder);
        data.setNoteBookName(name);
        data.addSection("Section 1");
        for (int i = 0; i < pages; i++) {
            // Each page gets its own folder, and addPage records the name that createPageFolder
            // returns.
            data.addPage(NoteUtil.createPageFolder(folder));
        }
        // Page 0 becomes the last-viewed page. NoteUtilTest relies on this when it matches the
        // first thumbnail entry.
        data.setLastViewPageUUID(data.getPageUuid(0));
        // Cover 10 is the same index that loadCoverImage is asked for below, so the stored number
        // and image agree.
        data.setBookCover(10);
        // The cover is stored relative to the external storage root where it lies under it, as
        // the app stores it.
        File cover = new File(NoteUtil.getBookCoverFolder(), bookUuid + "-120000.jpg");
        Bitmap bitmap = NoteUtil.loadCoverImage(RuntimeEnvironment.getApplication(), 10);
        // The full cover and the micro cover share one file name and get the same JPEG at quality
        // 100.
        for (File out : new File[] { cover,
                new File(NoteUtil.getBookMicroCoverFolder(), cover.getName()) }) {
            FileOutputStream stream = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.close();
        }
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        data.setBookCoverSrc(cover.getPath().startsWith(root)
                ? cover.getPath().substring(root.length()) : cover.getPath());
        data.setBookBackground(1);
        data.setBookWidth(800);
        data.setBookHeight(1280);
        data.setBookCreateDate("20240101120000");
        // A failed save fails the calling test in setup, before any query could read a
        // half-written book.
        assertTrue(NoteBookUtils.saveNoteJsonFile(folder, data));
        return bookUuid;
    }

    /** Binding to the app's own service gets that service's binder, as on a device. */
    public static <T extends Service> T serve(Class<T> service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, service);
        // create() runs the service's onCreate, so its binder is ready when onBind is called
        // below.
        T served = Robolectric.buildService(service, intent).create().get();
        // Only this exact intent is mapped, so bindService must be called with an equal intent to
        // be connected.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service), served.onBind(intent));
        // The instance is returned so the test can call onDestroy on it when it finishes.
        return served;
    }
}
