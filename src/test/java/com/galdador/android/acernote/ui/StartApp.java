/*
 * Starts MainEntrance with FileObserverService and MediaService served, takes the activity it
 * started and builds that class with the same intent. The run then polls the screen's private
 * mHorizontalListView, for at most 300 rounds of 100 ms looper time plus a 10 ms sleep. It stops
 * once the list exists and holds at least one notebook. It prints the count, and for each notebook
 * NoteUtil knows it prints the name, the page count and the title the view shows. Last, it prints
 * any activity the screen went on to start.
 */
package com.galdador.android.acernote.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.TestBooks;
import com.galdador.android.acernote.fileobserver.FileObserverService;
import com.galdador.android.acernote.mediaservice.MediaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;

/**
 * The program's start under Robolectric (README: the start command): runs ui.MainEntrance, follows
 * its intent to the screen it opens, and prints what that screen holds. Not a test of its own:
 * its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestBooks.serve(FileObserverService.class);
        TestBooks.serve(MediaService.class);
        MainEntrance entrance = Robolectric.buildActivity(MainEntrance.class).setup().get();
        // If MainEntrance starts no activity, the intent is null and the next line fails.
        Intent intent = shadowOf(entrance).getNextStartedActivity();
        System.out.println("MainEntrance started " + intent.getComponent().getClassName());
        // asSubclass throws ClassCastException when the started class is not an Activity.
        Activity screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();

        HorizontalListView list = null;
        for (int i = 0; i < 300 && (list == null || list.getBooksCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            // The field is read again each round, since the screen may set it only after setup.
            list = ReflectionHelpers.getField(screen, "mHorizontalListView");
        }
        // One more second of looper time runs the work posted after the first notebooks appeared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        System.out.println(screen.getClass().getSimpleName() + ": the overview holds "
                + (list == null ? 0 : list.getBooksCount()) + " notebook(s)");
        // Notebooks come from NoteUtil's data and not from the view, so a notebook that has no
        // view prints an empty title.
        for (HashMap<String, Object> book : NoteUtil.getAllBooksInfo()) {
            NotebookView view = list == null ? null
                    : list.mBookViewsMap.get(String.valueOf(book.get("Book_Uuid")));
            System.out.println("  notebook \"" + book.get("Book_Name") + "\", "
                    + book.get("Book_Total_Page") + " page(s), shown with title \""
                    + (view == null ? "" : view.mTitleObj.getText()) + "\"");
        }
        Intent next = shadowOf(screen).getNextStartedActivity();
        // The screen may have started nothing, or an intent that has no component.
        if (next != null && next.getComponent() != null) {
            System.out.println(screen.getClass().getSimpleName() + " opened "
                    + next.getComponent().getClassName());
        }
    }
}
