/*
 * Gives Robolectric's file observer a CLOSE_WRITE event. An observer whose mask asks for
 * CLOSE_WRITE has its watched mask widened to CREATE and MODIFY. Robolectric's watcher is then
 * pointed at a second, inner FileObserver. That inner observer passes on the events the caller
 * asked for and adds a CLOSE_WRITE for each create or modify of a regular file. The list
 * constructor does all of this wiring, and the inner observer's own watch service is closed at
 * once so it produces no events of its own.
 */
package com.galdador.android.acernote.fileobserver;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFileObserver;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.WatchService;
import java.util.List;

/**
 * The host's file observer (robolectric.properties): Robolectric's, which reports files created,
 * deleted or modified but never CLOSE_WRITE, the event a device sends once the writer closes a file.
 * A watcher of a directory whose mask holds CLOSE_WRITE also gets it after a file there was created
 * or written (Java's watch service folds a new file's writes into its CREATE).
 */
@Implements(FileObserver.class)
public class ShadowCloseWriteFileObserver extends ShadowFileObserver {

    /**
     * The observer being shadowed; the inner observer hands every event it keeps to this object's
     * onEvent.
     */
    @RealObject private FileObserver mReal;

    private static int watched(int mask) {
        // For example, a mask of CLOSE_WRITE alone becomes CLOSE_WRITE|CREATE|MODIFY, while a mask
        // without CLOSE_WRITE comes back unchanged, so such observers see exactly Robolectric's
        // events.
        return (mask & FileObserver.CLOSE_WRITE) == 0 ? mask : mask | FileObserver.CREATE | FileObserver.MODIFY;
    }

    /** Runs after the one below, and sets the mask again. */
    @Implementation
    protected void __constructor__(String path, int mask) {
        super.__constructor__(path, watched(mask));
    }

    /** Every constructor comes here; Robolectric's watcher then reports to the observer below. */
    @Implementation
    protected void __constructor__(List<File> files, final int mask) {
        super.__constructor__(files, watched(mask));
        if ((mask & FileObserver.CLOSE_WRITE) == 0) {
            return;
        }
        // Only the first file of the list is used, and every event name is resolved against it.
        final File dir = files.get(0);
        FileObserver closing = new FileObserver(dir, 0) {
            @Override
            public void onEvent(int event, String name) {
                // Tests against the caller's unwidened mask, so a CREATE or MODIFY that only
                // watched() added is not passed on.
                if ((event & mask) != 0) {
                    mReal.onEvent(event, name);
                }
                // The isFile check drops events for directories and for files already gone. Each
                // CREATE or MODIFY of a file yields its own CLOSE_WRITE, so a file created and
                // then written can report more than one.
                if ((event == CREATE || event == MODIFY) && new File(dir, name).isFile()) {
                    mReal.onEvent(CLOSE_WRITE, name);
                }
            }
        };
        try {
            // It never watches: its watch service (an inotify instance) is closed at once.
            ReflectionHelpers.<WatchService>getField(Shadow.extract(closing), "watchService").close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Swapping the superclass's realFileObserver field makes Robolectric's watcher, set up by
        // super with the widened mask, report to the inner observer instead of to mReal.
        ReflectionHelpers.setField(ShadowFileObserver.class, this, "realFileObserver", closing);
    }
}
