/*
 * Manages one binding to the file observer service. A client calls attach, adds each watched
 * object with addObsevationEvent, and then calls bind. The registration goes to the service only
 * once the system reports the connection. Readiness and events come back through the listener stub
 * and are passed to the Callback.
 */
package com.galdador.android.acernote.fileobserver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds FileObserverService for one client. The widgets and actions collected by
 * addObsevationEvent are registered with the service, under the id given to bind, once it is
 * connected; the service's calls are then handed to the Callback.
 */
public class FileObserverServiceConnection implements ServiceConnection {
    private static final String TAG = "FileObserverServiceConnection";

    private Context mContext;
    private Callback mCallback;
    private IFileObserverService mFileObserverService;
    private List<ObserverActionInfo> mObsevationList = new ArrayList<ObserverActionInfo>();
    private int mId;
    private NotifyObject.NOTIFY_OBJECT mConnectedObject;

    private IFileObserverListener.Stub mFileObserverListener = new IFileObserverListener.Stub() {
        @Override
        public void onServiceReady() throws RemoteException {
            // The field is read once, so the null check and the call use the same callback even if
            // setCallback changes it in the meantime.
            Callback callback = mCallback;
            if (callback != null) {
                callback.onServiceReady();
            }
        }

        @Override
        public void onEvent(ObserverEventInfo eventInfo) throws RemoteException {
            Callback callback = mCallback;
            if (callback != null) {
                callback.onEvent(eventInfo);
            }
        }
    };

    public interface Callback {
        void onServiceReady();

        void onEvent(ObserverEventInfo eventInfo);
    }

    public void attach(Context context) {
        mContext = context;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Entries added after the service has connected are never sent, because the list is passed
     * only in onServiceConnected.
     */
    public void addObsevationEvent(NotifyObject object, List<ObserverAction> actions) {
        mObsevationList.add(new ObserverActionInfo(object, actions));
    }

    /**
     * attach must come first, because the intent and bindService use mContext; the id and object
     * are kept until the connection arrives.
     */
    public void bind(int id, NotifyObject.NOTIFY_OBJECT object) {
        mId = id;
        mConnectedObject = object;
        Intent intent = new Intent(mContext, FileObserverService.class);
        mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public void unbind(int id, NotifyObject.NOTIFY_OBJECT object) {
        if (mFileObserverService != null) {
            try {
                mFileObserverService.removeFileObserverListener(id, new NotifyObject(object));
            } catch (RemoteException e) {
                Log.w(TAG, "Remove listener error: " + e);
            }
            mFileObserverService = null;
        }
        // This also runs after a disconnect, when the proxy is already null, because the binding
        // itself stays until unbindService; afterwards attach is needed before another bind.
        mContext.unbindService(this);
        mContext = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mFileObserverService = IFileObserverService.Stub.asInterface(service);
        try {
            // Registers the listener with every observation collected so far, under the id and
            // object kind given to bind.
            mFileObserverService.setFileObserverListener(mId, mFileObserverListener,
                    new ObserverInfo(new NotifyObject(mConnectedObject), mObsevationList));
        } catch (RemoteException e) {
            Log.w(TAG, "Set listener error: " + e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the proxy is cleared and the binding remains, so a later unbind skips the removal
        // call and just unbinds.
        mFileObserverService = null;
    }
}
