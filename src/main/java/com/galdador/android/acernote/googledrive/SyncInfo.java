/*
 * Mutable record of a book's sync schedule (id, time, frequency and synced flag); new entries
 * start as not synced.
 */
package com.galdador.android.acernote.googledrive;

public class SyncInfo {
    public String mBookUuid;
    public long mSyncTime;
    public long mFrequency;
    public boolean mSynced;
    
    public SyncInfo(String bookUuid, long time, long frequency){
        mBookUuid = bookUuid;
        mSyncTime = time;
        mFrequency = frequency;
        mSynced = false;
    }
}
