package com.galdador.android.acernote.fileobserver;

import com.galdador.android.acernote.fileobserver.ObserverEventInfo;

/**
 * A client of FileObserverService: told once watching has started, then of each file event.
 */
interface IFileObserverListener {
    void onServiceReady();
    void onEvent(in ObserverEventInfo eventInfo);
}
