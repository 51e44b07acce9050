package com.galdador.android.acernote.fileobserver;

import com.galdador.android.acernote.fileobserver.IFileObserverListener;
import com.galdador.android.acernote.fileobserver.NotifyObject;
import com.galdador.android.acernote.fileobserver.ObserverInfo;

/**
 * Watches the notebooks folder for FileObserverService's clients. A client registers one listener
 * under its id, together with the widgets and actions it wants to hear about.
 */
interface IFileObserverService {
    void setFileObserverListener(int id, IFileObserverListener listener, in ObserverInfo observerInfo);
    void removeFileObserverListener(int id, in NotifyObject obj);
    void checkBinderIsAlive();
}
