/*
 * A bound service that watches the notebooks folder through NoteDataObserver and forwards its
 * change events to remote IFileObserverListener clients over the AIDL binder. Binder calls and
 * observer callbacks are all turned into Messages, so the listener map, the observer info map and
 * the observer itself are changed on the handler's thread, in the order the messages were posted.
 * Clients register with an id and an ObserverInfo. Portal clients are kept by id in a SparseArray,
 * and a single Google Drive listener is held. Once the observer reports that watching has started,
 * every live portal listener gets onServiceReady, and handleEvent routes later events according to
 * each event's NotifyObject list.
 */
package com.galdador.android.acernote.fileobserver;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import com.galdador.android.acernote.NoteUtil;

import java.util.List;

public class FileObserverService extends Service implements NoteDataObserver.ObserverListener {
    
    private final static String TAG = "FileObserverService";
    private final static boolean DEBUG = false;    
    
    /**
     * Portal listeners keyed by client id; created in onCreate, cleared and nulled by
     * MSG_DESTROY_OBSERVER, and locked on itself while being iterated or changed.
     */
    private SparseArray<IFileObserverListener> mNotifyToPortalListener = null;
    /**
     * Only one Google Drive listener is held; a new registration replaces the previous one.
     */
    private IFileObserverListener mNotifyToGoogleDriveListener = null;
    private NoteDataObserver mObserver = null;
    /**
     * ObserverInfo per client id; the action list of each entry has been registered with mObserver
     * and is unregistered when the entry is removed.
     */
    private SparseArray<ObserverInfo> mObserverInfo = null;
    /**
     * Message codes dispatched by mHandler; each of the nine has its own case in handleMessage.
     */
    private static final int MSG_START_WATCHING = 0;
    private static final int MSG_ADD_OBSERVER_INFO = 1;
    private static final int MSG_ADD_OBSERVER_LISTENER = 2;
    private static final int MSG_CHECK_BINDER_IS_ALIVE = 3;
    private static final int MSG_NOTIFY_EVENT = 4;
    private static final int MSG_REMOVE_OBSERVER_INFO = 5;
    private static final int MSG_REMOVE_OBSERVER_LISTENER = 6;
    private static final int MSG_STOP_WATCHING = 7;
    private static final int MSG_DESTROY_OBSERVER = 8;
    private static final String KEY_OBSERVER_LISTENER = "key_observer_listener";
    /**
     * Set by onStartWatchingFinished and cleared by MSG_STOP_WATCHING; lets a portal listener that
     * registers after start-up still receive onServiceReady.
     */
    private boolean mbStartWatchingFinished = false;
    
    /**
     * Built with the no-argument constructor, so it uses the looper of the thread that constructs
     * the service, and all messages are handled one at a time in posting order.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        	int key;
        	ObserverInfo observerInfo;
        	NotifyObject obj;
        	ObserverEventInfo event;
        	IFileObserverListener listener;
        	
            switch(msg.what) {
                case MSG_START_WATCHING:
                	// An existing observer only causes a log line and is then replaced without
                	// being stopped.
                	if (mObserver != null) {
                		Log.e(TAG, "data observer error!");
                	}
                	// The observer reports back through this service's onEvent and
                	// onStartWatchingFinished, which post work back to this handler.
                	mObserver = new NoteDataObserver(FileObserverService.this, NoteUtil.getNoteBooksFolder());
                	mObserver.setObserverListener(FileObserverService.this); // set listener
                	mObserver.startWatching();
                    break;
                case MSG_ADD_OBSERVER_INFO:
                	key = msg.arg1;
                	observerInfo = (ObserverInfo)msg.obj;
                    // The info is stored even when mObserver is null, but its actions are then not
                    // registered for observation.
                    if (mObserverInfo != null) {
                    	mObserverInfo.put(key, observerInfo);

                    	List<ObserverActionInfo> list = observerInfo.getObserverActionList();
                        for(ObserverActionInfo action : list) {
                            if (mObserver != null) {
                                mObserver.addObsevationEvent(action.getWidgetObject(), action.getActionList());
                            }
                        }
                    }
                	break;
                case MSG_NOTIFY_EVENT:
                    event = (ObserverEventInfo)msg.obj;
                    handleEvent(event);
                    break;
                case MSG_ADD_OBSERVER_LISTENER:
                    // The same registration call that sent MSG_ADD_OBSERVER_INFO supplies the
                    // ObserverInfo through the bundle and the listener through msg.obj.
                    observerInfo = msg.getData().getParcelable(KEY_OBSERVER_LISTENER);
                    int listenerId = msg.arg1;
                    listener = (IFileObserverListener)msg.obj;
                    addObserverListener(listenerId, listener, observerInfo);
                    break;
                case MSG_REMOVE_OBSERVER_INFO :
                	key = msg.arg1;
                    obj = (NotifyObject)msg.obj;
                    removeObserverInfo(key, obj);
                	break;
                case MSG_REMOVE_OBSERVER_LISTENER:
                	int id = msg.arg1;
                    obj = (NotifyObject)msg.obj;
                    removeObserverListener(id, obj);
                	break;
                case MSG_CHECK_BINDER_IS_ALIVE:
                    checkBinderIsAlive();
                    if (mObserverInfo != null) {
                        Log.d(TAG, "MSG_CHECK_BINDER_IS_ALIVE, mObserverInfo.size(): " + mObserverInfo.size());
                    }
                    break;
                // Clearing the ready flag means a portal listener registering after a stop waits
                // for the next onStartWatchingFinished.
                case MSG_STOP_WATCHING:
                    if (mObserver != null) {
                        mObserver.stopWatching();
                        mbStartWatchingFinished = false;
                    }
                	break;
                case MSG_DESTROY_OBSERVER :
                    // Teardown drops any pending ready runnable, destroys the observer and nulls
                    // both maps; later messages that check for null then do nothing.
                    if (mHandler != null) {
                        mHandler.removeCallbacks(mStartWatchingFinishedRunnable);
                    }
                    
                    if (mObserver != null) {
                        mObserver.onDestroy();
                        mObserver = null;
                    }
                    
                    if (mObserverInfo != null) {
                        mObserverInfo.clear();
                        mObserverInfo = null;
                    }
                    
                    if (mNotifyToPortalListener != null) {
                        mNotifyToPortalListener.clear();
                        mNotifyToPortalListener = null;
                    }
                	break;
            }
        }
    };
    
    /**
     * Binder methods run on binder threads and only post messages. Registration posts the info
     * message before the listener message, so the events are registered before the listener can be
     * notified.
     */
    private IFileObserverService.Stub mBinder = new IFileObserverService.Stub() {
        public void setFileObserverListener(int id, IFileObserverListener listener, ObserverInfo observerInfo) throws RemoteException {
            Log.d(TAG, "connected object : " + observerInfo.getConnectedObject().mNotifyObj.toString());
            
            Message msg = Message.obtain();
            msg.what = MSG_ADD_OBSERVER_INFO;
            msg.arg1 = id;
            msg.obj = observerInfo;
            mHandler.sendMessage(msg);
            
            Bundle bundle = new Bundle();
            bundle.putParcelable(KEY_OBSERVER_LISTENER, observerInfo);
            Message message = new Message();
            message.what = MSG_ADD_OBSERVER_LISTENER;
            message.arg1 = id;
            message.obj = listener;
            message.setData(bundle);
            mHandler.sendMessage(message);
        }
        
        // Removal posts the info message first, unregistering the widget's events, and then
        // removes the listener.
        public void removeFileObserverListener(int id, NotifyObject obj) throws RemoteException {
            Log.d(TAG, "remove file observer listener : " + obj.mNotifyObj.toString());

            Message msg = Message.obtain();
            msg.what = MSG_REMOVE_OBSERVER_INFO;
            msg.arg1 = id;
            msg.obj = obj;
            mHandler.sendMessage(msg);
            
            msg = Message.obtain();
            msg.what = MSG_REMOVE_OBSERVER_LISTENER;
            msg.arg1 = id;
            msg.obj = obj;
            mHandler.sendMessage(msg);
        }
        
        @Override
        public void checkBinderIsAlive() throws RemoteException {
            Message msg1 = Message.obtain();
            Message msg2 = Message.obtain();
            msg2.what = MSG_CHECK_BINDER_IS_ALIVE;
            mHandler.sendMessage(msg2);
        }
    };
    
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mBinder;
    }
    
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        mbStartWatchingFinished = false;
        // The maps are created before MSG_START_WATCHING is posted, because the handler cases that
        // follow depend on them.
        mObserverInfo = new SparseArray<ObserverInfo>();
        mNotifyToPortalListener = new SparseArray<IFileObserverListener>();
        mHandler.sendEmptyMessage(MSG_START_WATCHING);
        
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        if (mHandler != null) {
            // Stop and destroy are queued in that order, so the observer stops watching before it
            // is destroyed and the maps are cleared.
            mHandler.sendEmptyMessage(MSG_STOP_WATCHING);
            mHandler.removeCallbacks(mStartWatchingFinishedRunnable);
            mHandler.sendEmptyMessage(MSG_DESTROY_OBSERVER);
        }
         
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * The Google Drive listener is called at most once per event, if any listed object is a Google
     * Drive object. All portal listeners are called at most once, if any object is one of the
     * three portal views. The breaks prevent repeat calls when several objects match. Listeners
     * whose binder is dead are skipped, and a RemoteException is logged without stopping the loop.
     */
    private void handleEvent(ObserverEventInfo eventInfo) {
        Log.d(TAG, "handleEvent: " + eventInfo.getObserverAction().mAction.toString());

        // Notify to GoogleDrive    
        List<NotifyObject> objectList = eventInfo.getObjectList();
        
        for(NotifyObject obj : objectList) {
            if (obj.mNotifyObj.equals(NotifyObject.NOTIFY_OBJECT.NOTIFY_GOOGLEDRIVE_OBJECT)) {
                if (mNotifyToGoogleDriveListener != null) {
                    try {
                        if (mNotifyToGoogleDriveListener.asBinder().isBinderAlive())
                            mNotifyToGoogleDriveListener.onEvent(eventInfo);
                    } catch (RemoteException e) {
                        Log.e(TAG, "RemoteException : " + e);
                    }
                }
                break;
            }
        }
        
        // Notify to all portal view
        for(NotifyObject obj : objectList) {
            if (obj.mNotifyObj.equals(NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL_HORIZONTAL_VIEW) || 
                obj.mNotifyObj.equals(NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL_BOOKMARKS_VIEW) ||
                obj.mNotifyObj.equals(NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL_SESSION_VIEW)) {
                if (mNotifyToPortalListener != null) {
                    synchronized(mNotifyToPortalListener) {
                        for (int idx = 0; mNotifyToPortalListener != null  && idx < mNotifyToPortalListener.size(); idx++) {
                            int key = mNotifyToPortalListener.keyAt(idx);
                            IFileObserverListener listener = mNotifyToPortalListener.get(key);
                            try {
                               if (listener.asBinder().isBinderAlive() && listener != null) {
                                   listener.onEvent(eventInfo);
                               }
                            } catch (RemoteException e) {
                               Log.e(TAG, "RemoteException : " + e);
                            }
                        }
                    }
                }
                break;
            }
        }
    }
    
    private void addObserverListener(int id, IFileObserverListener listener, ObserverInfo observerInfo) {
        // Registration uses the connected object types NOTIFY_PORTAL and NOTIFY_GOOGLEDRIVE, while
        // events are matched on the finer view types in handleEvent; any other type registers
        // nothing.
        switch (observerInfo.getConnectedObject().mNotifyObj) {
            case NOTIFY_PORTAL :
                if (mNotifyToPortalListener != null) {
                    synchronized(mNotifyToPortalListener) {
                        mNotifyToPortalListener.put(id, listener);
                        Log.i(TAG, "add, listener size: " + mNotifyToPortalListener.size());
                    }
                }
                
                // For a late registration, the ready runnable is re-posted so the new listener
                // also gets onServiceReady. Removing the callback first keeps at most one run
                // pending.
                if (mbStartWatchingFinished) {
                    Log.d(TAG, "start watching has already finished.");
                    if (mHandler != null) {
                        mHandler.removeCallbacks(mStartWatchingFinishedRunnable);
                        mHandler.post(mStartWatchingFinishedRunnable);
                    }
                }
                break;
            case NOTIFY_GOOGLEDRIVE :
                mNotifyToGoogleDriveListener = listener;
                break;
        }
    }
    
    /**
     * Calls onServiceReady on every live portal listener, including ones that were already
     * notified earlier; the Google Drive listener is only logged here and is never notified.
     */
    private Runnable mStartWatchingFinishedRunnable = new Runnable() {
        public void run() {
            IFileObserverListener listener = null;
            if (mNotifyToPortalListener != null) {
                Log.d(TAG, "check listener info, portal listener size : " 
                    + mNotifyToPortalListener.size()
                    + " , google drive listener : " 
                    + String.valueOf(mNotifyToGoogleDriveListener));
                synchronized(mNotifyToPortalListener) {
                    for (int idx = 0; mNotifyToPortalListener != null  && idx < mNotifyToPortalListener.size(); idx++) {
                        int key = mNotifyToPortalListener.keyAt(idx);
                        listener = mNotifyToPortalListener.get(key);
                        
                        try {
                            Log.d(TAG, "key : " + key + " , isBinderAlive : " + listener.asBinder().isBinderAlive());
                            if (listener.asBinder().isBinderAlive())
                                listener.onServiceReady();
                        } catch (RemoteException e) {
                            Log.e(TAG, "RemoteException : " + e);
                        }
                    }
                }
            }
            
            Log.d(TAG, "runnable end");
        }
    };
    
    private void removeObserverListener(int id, NotifyObject obj) {

        // For a portal client only the entry with a matching id is deleted. The Google Drive
        // listener is cleared whatever id is given.
        switch (obj.mNotifyObj) {
            case NOTIFY_PORTAL:
                if (mNotifyToPortalListener != null) {
                    synchronized(mNotifyToPortalListener) {
                        for (int idx = 0; mNotifyToPortalListener != null  && idx < mNotifyToPortalListener.size(); idx++) {
                            int key = mNotifyToPortalListener.keyAt(idx);
                            if (id == key) {
                                mNotifyToPortalListener.delete(id);
                                Log.i(TAG, "remove, listener id : " + id);
                                break;
                            }
                        }
                    }
                    Log.i(TAG, "remove, listener size: " + mNotifyToPortalListener.size());
                }
                break;
            case NOTIFY_GOOGLEDRIVE:
                mNotifyToGoogleDriveListener = null;
                break;
        }
    }
    
    private void checkBinderIsAlive() {
        if (mNotifyToPortalListener != null) {
            synchronized(mNotifyToPortalListener) {
                // Iterates backward so deleting the current index does not shift entries that have
                // not been visited yet. Each dead listener also has its ObserverInfo and observed
                // events removed.
                for (int idx = mNotifyToPortalListener.size()-1 ; idx >= 0  ; idx--) {
                    int key = mNotifyToPortalListener.keyAt(idx);
                    IFileObserverListener listener = mNotifyToPortalListener.get(key);
                    Log.d(TAG, "check binder is alive, key : " 
                        + key 
                        + ", is binder alive : " 
                        + listener.asBinder().isBinderAlive());
                    if (!listener.asBinder().isBinderAlive()) {
                        Log.e(TAG, "dead object, id is " + key);
                        removeObserverInfo(key, new NotifyObject(NotifyObject.NOTIFY_OBJECT.NOTIFY_PORTAL));
                        mNotifyToPortalListener.delete(key);
                    }
                }
            }
        }
    }
    
    /**
     * Removes the info stored for id only when its connected object type equals the given one, and
     * unregisters each widget object in its action list from the observer.
     */
    private void removeObserverInfo(int id, NotifyObject obj) {
        if (mObserverInfo != null) {
            for (int idx = 0; mObserverInfo != null && idx < mObserverInfo.size(); idx++) {
                ObserverInfo observerInfo = mObserverInfo.get(id);
                
                if (observerInfo != null && observerInfo.getConnectedObject().mNotifyObj.equals(obj.mNotifyObj)) {
                    List<ObserverActionInfo> list = observerInfo.getObserverActionList();
                    for(ObserverActionInfo action : list) {
                        if (mObserver != null) {
                            mObserver.removeObsevationEvent(action.getWidgetObject());
                        }
                    }
                    mObserverInfo.delete(id);
                    break;
                }
            }
        }
    }

    @Override
    public void onEvent(ObserverEventInfo event) {
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = MSG_NOTIFY_EVENT;
            msg.obj = event;
            mHandler.sendMessage(msg);
        }
    }
    
    @Override
    public void onStartWatchingFinished() {
        Log.d(TAG, "on start watching finished");
        mbStartWatchingFinished = true;
        if (mHandler != null) {
            mHandler.removeCallbacks(mStartWatchingFinishedRunnable);
            mHandler.post(mStartWatchingFinishedRunnable);
        }
    }
}
