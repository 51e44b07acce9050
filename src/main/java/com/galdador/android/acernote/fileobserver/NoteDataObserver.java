/*
 * Watches a note folder tree for file changes, turns the raw events into note-level actions, and
 * hands each action to one ObserverListener along with the NotifyObject subscribers registered for
 * it. The actions are page thumbnail written, book modified, page deleted, bookmark thumbnail
 * changed, and book created or deleted. Subscribers are kept in a SparseArray keyed by action id:
 * addObsevationEvent fills it and notifyEvent reads it. Every start or stop of the
 * RecursiveFileObserver and of individual watches is posted to a private HandlerThread, so these
 * run one at a time off the caller's thread. Two broadcast actions report book creation and bulk
 * book deletion. The expected order is construct, setObserverListener, startWatching,
 * addObsevationEvent, then stopWatching and onDestroy.
 */
package com.galdador.android.acernote.fileobserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.data.DataConstants;
import com.galdador.android.acernote.fileobserver.ObserverAction.ACTION;

import java.util.ArrayList;
import java.util.List;

public class NoteDataObserver {
    private static final String TAG = "NoteDataObserver";
    private static final boolean DEBUG = false;

    /**
     * Message codes read by ObserverHandler; all watch start and stop work goes through them so it
     * runs in order on mHandlerThread.
     */
    public static final int MSG_START_WATCHING_ALL = 0;
    public static final int MSG_STOP_WATCHING_ALL = 1;
    public static final int MSG_START_WATCHING_FILE = 2;
    public static final int MSG_STOP_WATCHING_FILE = 3;
    public static final int MSG_STOP_WATCHING_FOLDER = 4;
    public static final int MSG_NULLIFY_HANDLER = 5;

    private RecursiveFileObserver mObserver;
    /**
     * Maps an ACTION id to its subscribers. It exists only between startWatching and stopWatching,
     * and populateActionListMap writes to it without a null check, so subscriptions must be added
     * after startWatching.
     */
    private SparseArray<List<NotifyObject>> mActionList = null;
    private Context mContext;
    private ObserverListener mObserverListener = null;
    /**
     * Set when a file is created inside a page thumbnail folder; the next thumbnail CLOSE_WRITE
     * carries it as its new-page status and then clears it.
     */
    private boolean mbNewPage = false;
    /**
     * Set when a main JSON file is created, so the CLOSE_WRITE that follows for it is absorbed
     * instead of being reported as MODIFY_BOOK.
     */
    private boolean mbNewBook = false;

    private String mBookFolder;
    /**
     * Every ACTION id is at least 1, so "> NO_PAGE_THUMBNAIL_FOLDER" means a thumbnail folder
     * matched.
     */
    private static final int NO_PAGE_THUMBNAIL_FOLDER = -1;
    /**
     * With mBookFolder "/n/books/" and path "/n/books/B1/x/p.png", the relative path is
     * "B1/x/p.png": segment 0 is the book uuid and segment 1 is the entry directly under the book.
     * Both positions below are therefore 1.
     */
    private static final int POSITION_PAGE_MAIN_JSON = 1;
    private static final int POSITION_PAGE_THUMBNAIL_FOLDER = 1;
    private HandlerThread mHandlerThread;
    private ObserverHandler mObserverHandler;

    /**
     * The second argument is the root handed to RecursiveFileObserver. The thread starts and the
     * receiver is registered right away, so onDestroy must always follow. Watching itself waits
     * for startWatching.
     */
    public NoteDataObserver(Context context, String string) {
        mContext = context;
        // The mask covers several kinds of event, but mEventListener acts only on CREATE, DELETE
        // and CLOSE_WRITE.
        mObserver = new RecursiveFileObserver(string, FileObserver.ATTRIB | FileObserver.CLOSE_WRITE |
                FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE |
                FileObserver.DELETE_SELF | FileObserver.MOVE_SELF);
        mBookFolder = NoteUtil.getNoteBooksFolder();
        mHandlerThread = new HandlerThread("ObserverHandlerThread");
        mHandlerThread.start();
        // Binding to the new thread's looper makes handleMessage run on ObserverHandlerThread.
        mObserverHandler = new ObserverHandler(mHandlerThread.getLooper());
        IntentFilter filter = new IntentFilter();
        filter.addAction("fullpage_create_book_information");
        filter.addAction("delete_book_information");
        // From Android 13 onward the export flag is passed; RECEIVER_NOT_EXPORTED stops other apps
        // from sending these actions to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mBroadcastReceiver, filter);
        }
    }

    /**
     * onEvent gets each classified event whose action has subscribers; onStartWatchingFinished is
     * passed on from RecursiveFileObserver.
     */
    public interface ObserverListener {
        public void onEvent(ObserverEventInfo eventInfo);
        public void onStartWatchingFinished();
    }

    public void setObserverListener(ObserverListener observerListener) {
        mObserverListener = observerListener;
    }

    /**
     * Attaches the listener, queues the recursive start and creates a fresh subscriber map, which
     * drops any earlier subscriptions.
     */
    public void startWatching() {
        if (mObserver != null) {
            mObserver.setOnEventListener(mEventListener);
            if (mObserverHandler != null) {
                mObserverHandler.sendEmptyMessage(MSG_START_WATCHING_ALL);
            }
            mActionList = new SparseArray<List<NotifyObject>>();
        }
    }

    /**
     * The listener is detached first so no more events are classified. All subscriptions are
     * dropped, and they must be added again after a later startWatching.
     */
    public void stopWatching() {
        if (mObserver != null) {
            mObserver.setOnEventListener(null);
            if (mObserverHandler != null) {
                mObserverHandler.sendEmptyMessage(MSG_STOP_WATCHING_ALL);
            }
            if (mActionList != null) {
                mActionList.clear();
                mActionList = null;
                Log.d(TAG, "stopWatching, watching object list is null.");
            }
        }
    }

    /**
     * Adds type under every action id in the list. Nothing stops the same type from being added
     * twice for one action.
     */
    public void addObsevationEvent(NotifyObject type, List<ObserverAction> action) {
        for (int i = 0; i < action.size(); i++) {
            int actionId = action.get(i).getAction().getId();

            // A new list is made when the map is empty or has no entry for the action; only an
            // existing list is appended to.
            if (mActionList != null && mActionList.size() > 0) {

                if (mActionList.get(actionId) == null) {
                    populateActionListMap(false, actionId, type);
                } else {
                    populateActionListMap(true, actionId, type);
                }

            } else {
                populateActionListMap(false, actionId, type);
            }

        }
    }

    /**
     * When check is true, type is appended to the list already stored (the put stores the same
     * list again). When false, whatever was stored is replaced by a new one-element list.
     */
    private void populateActionListMap(boolean check, int actionId, NotifyObject type) {
        if (check) {
            List<NotifyObject> value = mActionList.get(actionId);
            value.add(type);
            mActionList.put(actionId, value);
        } else {
            List<NotifyObject> value = new ArrayList<NotifyObject>();
            value.add(type);
            mActionList.put(actionId, value);
        }
    }

    /**
     * For each action, removes the first entry whose NOTIFY_OBJECT id matches, so a different
     * instance wrapping the same constant also matches. Extra duplicates remain. An emptied list
     * stays in the map, so notifyEvent still finds its key and passes an empty list.
     */
    public void removeObsevationEvent(NotifyObject type) {
        for (int i = 0; mActionList != null && i < mActionList.size(); i++) {
            int action = mActionList.keyAt(i);
            List<NotifyObject> value = mActionList.get(action);
            for (int j = 0; value != null && j < value.size(); j++) {
                if (DEBUG) Log.v(TAG, "type name=" + value.get(j).toString() + " type=" + type.toString());
                if (value.get(j).mNotifyObj.getId() == type.mNotifyObj.getId()) {
                    value.remove(j);

                    break;
                }
            }
        }
    }

    public void checkAction() {
    }

    RecursiveFileObserver.EventListener mEventListener = new RecursiveFileObserver.EventListener() {

        @Override
        public void onEvent(int event, String path) {
            // Strips bits outside ALL_EVENTS, such as the flag the kernel adds for directories, so
            // the plain constants below can match.
            event = event & FileObserver.ALL_EVENTS;

            Log.v(TAG, "event is " + event + " , path is " + path);

            ObserverEventInfo eventInfo = new ObserverEventInfo();

            switch (event) {
            // A new path gets its own watch through the handler thread. Under the books folder it
            // is then flagged as a new page or a new book. No event is sent here; the flags only
            // shape the next CLOSE_WRITE.
            case FileObserver.CREATE:
                if (mObserverHandler != null) {
                    Message msg = Message.obtain();
                    msg.what = MSG_START_WATCHING_FILE;
                    msg.obj = path;
                    mObserverHandler.sendMessage(msg);
                }

                if (path.contains(mBookFolder)) {
                    int pageType = getPageThumbnailsChangeType(path);
                    if (pageType > NO_PAGE_THUMBNAIL_FOLDER) {
                        mbNewPage = true;
                    } else {
                        // Check is main json file, because hidden file folder
                        boolean hasMainJson = hasMainJsonFile(path);
                        if (hasMainJson) {
                            mbNewBook = true;
                        }
                    }
                }

                break;
            // Example: "/n/books/B1/p3" gives relative path "B1/p3", so hasFile is true and
            // DELETE_PAGE is sent for book "B1". "/n/books/B1" gives "B1", which has no slash, so
            // nothing is sent.
            case FileObserver.DELETE:
                if (mObserverHandler != null) {
                    Message msg = Message.obtain();
                    msg.what = MSG_STOP_WATCHING_FILE;
                    msg.obj = path;
                    mObserverHandler.sendMessage(msg);
                }

                if (path.contains(mBookFolder)) {
                    if (path.contains(DataConstants.FOLDER_THUMBNAIL_BOOKMARK_NAME)) {
                        if (hasBookmarksThumbnailFile(path)) {
                            // delete one bookmark thumbnail
                            eventInfo.setPath(path);
                            eventInfo.setObserverAction(new ObserverAction(ACTION.MODIFY_BOOKMARKS_THUMBNAIL));
                            notifyEvent(eventInfo);
                        }
                    } else if (hasFile(path, mBookFolder)) {
                        // delete page
                        Log.d(TAG, "delete page!");
                        String bookUuid = getBookName(path, mBookFolder);
                        eventInfo.setPath(path);
                        eventInfo.setObserverAction(new ObserverAction(ACTION.DELETE_PAGE));
                        eventInfo.setBookUuid(bookUuid);
                        notifyEvent(eventInfo);
                    }
                }

                break;
            // Checks run in a fixed order: page thumbnail folder, then main JSON, then bookmark
            // thumbnail. Each match breaks out, so one write yields at most one event.
            case FileObserver.CLOSE_WRITE:
                /** Modify page */
                if (path.contains(mBookFolder)) {

                    int result = getPageThumbnailsChangeType(path);
                    if (result > NO_PAGE_THUMBNAIL_FOLDER) {
                        String bookUuid = getBookName(path, mBookFolder);
                        eventInfo.setPath(path);
                        // result is 4, 5 or 6 here, and byId turns it back into the matching page
                        // thumbnail ACTION.
                        eventInfo.setObserverAction(new ObserverAction(ACTION.byId(result)));
                        eventInfo.setBookUuid(bookUuid);
                        eventInfo.setNewPageStatus(mbNewPage);
                        notifyEvent(eventInfo);
                        // Only the first thumbnail write after a CREATE is marked as a new page.
                        mbNewPage = false;
                        break;
                    }

                    // Check is main json file, because hidden file folder
                    boolean hasMainJson = hasMainJsonFile(path);

                    if (hasMainJson) {
                        // if it is new book, we will not notify modify book, only catch create book
                        if (!mbNewBook) {
                            String bookUuid = getBookName(path, mBookFolder);
                            eventInfo.setPath(path);
                            eventInfo.setBookUuid(bookUuid);
                            if (DEBUG) Log.v(TAG, "book modified: " + bookUuid);
                            eventInfo.setObserverAction(new ObserverAction(ACTION.MODIFY_BOOK));
                            notifyEvent(eventInfo);
                        } else {
                            // The first write after the main JSON is created uses up the flag;
                            // later writes report MODIFY_BOOK. Book creation comes in through the
                            // broadcast instead.
                            mbNewBook = false;
                        }
                        break;
                    }

                    // bookmarks thumbnail
                    if (path.contains(DataConstants.FOLDER_THUMBNAIL_BOOKMARK_NAME)) {
                        if (hasBookmarksThumbnailFile(path)) {
                            eventInfo.setPath(path);
                            eventInfo.setObserverAction(new ObserverAction(ACTION.MODIFY_BOOKMARKS_THUMBNAIL));
                            notifyEvent(eventInfo);
                        }
                        break;
                    }
                }

                break;
            default:
                break;
            }
        }

        @Override
        public void onStartWatchingFinished() {
            if (mObserverListener != null) {
                mObserverListener.onStartWatchingFinished();
            }
        }
    };

    /**
     * Runs the queued watch operations one by one on ObserverHandlerThread.
     */
    private class ObserverHandler extends Handler {

        public ObserverHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mObserver != null) {
                switch (msg.what) {
                    case MSG_START_WATCHING_ALL:
                        if (DEBUG) Log.d(TAG, "MSG_START_WATCHING_ALL");
                        if (mObserver != null) {
                            mObserver.startWatching();
                        }
                        break;
                    case MSG_STOP_WATCHING_ALL:
                        if (DEBUG) Log.d(TAG, "MSG_STOP_WATCHING_ALL");
                        if (mObserver != null) {
                            mObserver.stopWatching();
                        }
                        break;
                    case MSG_START_WATCHING_FILE:
                        String path = (String) msg.obj;
                        if (DEBUG) Log.d(TAG, "MSG_START_WATCHING_FILE : " + path);
                        if (mObserver != null) {
                            mObserver.startWatching(path);
                        }
                        break;
                    case MSG_STOP_WATCHING_FILE:
                        if (DEBUG) Log.d(TAG, "MSG_STOP_WATCHING_FILE : " + ((String) msg.obj));
                        if (mObserver != null) {
                            mObserver.stopWatching((String) msg.obj);
                        }
                        break;
                    // The bundle is the extras of delete_book_information. The watches for
                    // "book_uuid_path_list" are removed before DELETE_BOOKS is sent for
                    // "book_uuid_list", and the listener is called on this thread.
                    case MSG_STOP_WATCHING_FOLDER:
                        if (DEBUG) Log.d(TAG, "MSG_STOP_WATCHING_FOLDER");
                        Bundle bundle = msg.getData();
                        ArrayList<String> pathList = bundle.getStringArrayList("book_uuid_path_list");
                        if (mObserver != null) {
                            mObserver.stopWatching(pathList);
                        }
                        ArrayList<String> list = bundle.getStringArrayList("book_uuid_list");
                        ObserverEventInfo eventInfo = new ObserverEventInfo();
                        eventInfo.setObserverAction(new ObserverAction(ACTION.DELETE_BOOKS));
                        eventInfo.setBookUuidList(list);
                        notifyEvent(eventInfo);
                        break;
                    // Quitting the looper discards any messages still queued. Once
                    // mObserverHandler is null, callers stop posting.
                    case MSG_NULLIFY_HANDLER:
                        if (DEBUG) Log.d(TAG, "MSG_NULLIFY_HANDLER");
                        if (mHandlerThread != null) {
                            mHandlerThread.interrupt();
                            mHandlerThread.getLooper().quit();
                            mHandlerThread = null;
                        }
                        if (mObserverHandler != null) {
                            mObserverHandler = null;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Example: relative "B1/<normal folder>/p.png" gives MODIFY_PAGE_THUMBNAIL, id 4; any other
     * name at segment 1 gives -1. split treats mBookFolder as a regular expression, and joining
     * the pieces removes every occurrence of it.
     */
    private int getPageThumbnailsChangeType(String path) {
        String[] filterArray = path.split(mBookFolder);
        String relativePath = "";
        for (int i = 0; i < filterArray.length; i++) {
            relativePath += filterArray[i];
        }
        int index = 0;
        String[] pathArray = relativePath.split("/");
        for (String p : pathArray) {
            if (index == POSITION_PAGE_THUMBNAIL_FOLDER) {
                if (p.equals(DataConstants.FOLDER_THUMBNAIL_PAGE_NORMAL)) {
                    // thumbnail(normal)
                    return ACTION.MODIFY_PAGE_THUMBNAIL.getId();
                } else if (p.equals(DataConstants.FOLDER_THUMBNAIL_PAGE_MINI)) {
                    // thubmnail(mini)
                    return ACTION.MODIFY_PAGE_MINI_THUMBNAIL.getId();
                } else if (p.equals(DataConstants.FOLDER_THUMBNAIL_PAGE_MICRO)) {
                    // thubmnail(micro)
                    return ACTION.MODIFY_PAGE_MICRO_THUMBNAIL.getId();
                }
            }
            index++;
        }
        return NO_PAGE_THUMBNAIL_FOLDER;
    }

    /**
     * True only when segment 1 of the relative path equals DataConstants.FILE_MAIN, that is, the
     * file sits directly in a book folder.
     */
    private boolean hasMainJsonFile(String path) {
        String[] filterArray = path.split(mBookFolder);
        String relativePath = "";
        for (int i = 0; i < filterArray.length; i++) {
            relativePath += filterArray[i];
        }
        int index = 0;
        String[] pathArray = relativePath.split("/");
        for (String p : pathArray) {
            if (index == POSITION_PAGE_MAIN_JSON && p.equals(DataConstants.FILE_MAIN)) {
                return true;
            }
            index++;
        }
        return false;
    }

    /**
     * Same test as hasMainJsonFile, but against DataConstants.FILE_BOOKMARK.
     */
    private boolean hasBookmarksJsonFile(String path) {
        String[] filterArray = path.split(mBookFolder);
        String relativePath = "";
        for (int i = 0; i < filterArray.length; i++) {
            relativePath += filterArray[i];
        }
        int index = 0;
        String[] pathArray = relativePath.split("/");
        for (String p : pathArray) {
            if (index == POSITION_PAGE_MAIN_JSON && p.equals(DataConstants.FILE_BOOKMARK)) {
                return true;
            }
            index++;
        }
        return false;
    }

    /**
     * Any path that contains ".jpg" anywhere counts.
     */
    private boolean hasBookmarksThumbnailFile(String path) {
        if (path.contains(".jpg")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the text before the first '/' of the relative path, or all of it if there is no
     * slash; "/n/books/B1/p3" gives "B1".
     */
    private String getBookName(String splitStr, String regularExpression) {
        String[] filterArray = splitStr.split(regularExpression);
        String relativePath = "";
        for (int i = 0; i < filterArray.length; i++) {
            relativePath += filterArray[i];
        }

        int index = relativePath.indexOf("/");

        if (index >= 0) {
            relativePath = relativePath.substring(0, index);
        }
        return relativePath;
    }

    /**
     * True only when a '/' follows at least one character. A leading slash (index 0) or no slash
     * gives false.
     */
    private boolean hasFile(String splitStr, String regularExpression) {
        String[] filterArray = splitStr.split(regularExpression);
        String relativePath = "";
        for (int i = 0; i < filterArray.length; i++) {
            relativePath += filterArray[i];
        }

        int index = relativePath.indexOf("/");

        // It still remain '/'.
        if (index > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Delivers the event at most once, with the action's subscriber list attached. If the action
     * has no subscribers, or watching has stopped, the event is dropped silently.
     * getObserverAction must be non-null.
     */
    public void notifyEvent(ObserverEventInfo eventInfo) {
        for (int i = 0; mActionList != null && i < mActionList.size(); i++) {
            int observerAction = mActionList.keyAt(i);
            if (observerAction == eventInfo.getObserverAction().mAction.getId()) {
                List<NotifyObject> value = mActionList.get(observerAction);
                eventInfo.setObjectList(value);
                if (DEBUG) Log.v(TAG, " eventInfo action=" + eventInfo.getObserverAction().toString() + ", eventInfo book uuid=" + eventInfo.getBookUuid() + ", book uuid list=" + eventInfo.getBookUuidList());
                if (mObserverListener != null) {
                    Log.d(TAG, "notify Event : " + eventInfo.getObserverAction().mAction.toString());
                    mObserverListener.onEvent(eventInfo);
                    return;
                }
            }
        }
    }

    /**
     * CREATE_BOOK is reported directly. A deletion is sent to the handler thread because it also
     * removes watches there.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("fullpage_create_book_information")) {
                // Extras must be present; a missing "book_uuid" gives a null uuid.
                String bookUuid = intent.getExtras().getString("book_uuid", null);
                Log.d(TAG, "onReceive , bookUuid is " + bookUuid);
                ObserverEventInfo eventInfo = new ObserverEventInfo();
                eventInfo.setObserverAction(new ObserverAction(ACTION.CREATE_BOOK));
                eventInfo.setBookUuid(bookUuid);
                notifyEvent(eventInfo);
            } else if (action.equals("delete_book_information")) {
                if (mObserverHandler != null) {
                    Message msg = Message.obtain();
                    msg.what = MSG_STOP_WATCHING_FOLDER;
                    msg.setData(intent.getExtras());
                    mObserverHandler.sendMessage(msg);
                }
            }
        }
    };

    /**
     * Watching is not stopped here, so stopWatching should be called first; its stop message is
     * then queued before the shutdown.
     */
    public void onDestroy() {
        if (mObserverHandler != null) {
            mObserverHandler.sendEmptyMessage(MSG_NULLIFY_HANDLER);
        }

        if (mContext != null) { 
            mContext.unregisterReceiver(mBroadcastReceiver);
            mContext = null;
        }
        if (mObserverListener != null) {
            mObserverListener = null;
        }
    }
}
