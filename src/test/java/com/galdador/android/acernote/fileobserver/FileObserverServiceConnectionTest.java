package com.galdador.android.acernote.fileobserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.data.DataConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileObserverServiceConnectionTest {

    @Test
    public void boundServiceTellsCallbackOfCreatedBook() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new File(NoteUtil.getNoteBooksFolder()).mkdirs();
        ServiceController<FileObserverService> service =
                Robolectric.buildService(FileObserverService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileObserverService.class),
                service.get().onBind(new Intent(app, FileObserverService.class)));

        final boolean[] ready = {false};
        final List<ObserverEventInfo> events = new ArrayList<ObserverEventInfo>();
        FileObserverServiceConnection connection = new FileObserverServiceConnection();
        connection.attach(app);
        connection.setCallback(new FileObserverServiceConnection.Callback() {
            public void onServiceReady() { ready[0] = true; }
            public void onEvent(ObserverEventInfo eventInfo) { events.add(eventInfo); }
        });
        List<ObserverAction> actions = new ArrayList<ObserverAction>();
        actions.add(new ObserverAction(ObserverAction.ACTION.CREATE_BOOK));
        connection.addObsevationEvent(
                new NotifyObject(NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL_HORIZONTAL_VIEW), actions);
        connection.bind(7, NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL);
        waitFor(new Callable<Boolean>() { public Boolean call() { return ready[0]; } });

        // A new book as BookSettingActivity leaves it: its folder with main.json, then its broadcast.
        String bookUuid = "b6a1c7e0-0000-4000-8000-000000000001";
        File book = new File(NoteUtil.getNoteBooksFolder(), bookUuid);
        assertTrue(book.mkdirs());
        FileOutputStream out = new FileOutputStream(new File(book, DataConstants.FILE_MAIN));
        out.write("{}".getBytes());
        out.close();
        app.sendBroadcast(new Intent("fullpage_create_book_information").putExtra("book_uuid", bookUuid));
        waitFor(new Callable<Boolean>() { public Boolean call() { return !events.isEmpty(); } });

        ObserverEventInfo event = events.get(0);
        assertEquals(ObserverAction.ACTION.CREATE_BOOK, event.getObserverAction().mAction);
        assertEquals(bookUuid, event.getBookUuid());
        assertEquals(NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL_HORIZONTAL_VIEW,
                event.getObjectList().get(0).mNotifyObj);

        connection.setCallback(null);
        connection.unbind(7, NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL);
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The observer's own thread hands its work to the main looper, which the test runs here.
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }
}
