package com.galdador.android.acernote.googledrive;

import android.content.Intent;

/**
 * Told by GoogleDriveService about each book's sync.
 */
interface IGoogleDriveServiceListener {
    void onLoadBookComplete(String bookUuid, boolean autoSync, long frequency, long lastUpdate);
    void onUploadBookComplete(String bookUuid, long lastUpdate, boolean doUpdate);
    void onLoadContact(String bookUuid, in String[] ids, in String[] names, in String[] emails);
    void onUploadingBook(String bookUuid, boolean needSave, long lastUpdate);
    void onUploadingAll();
    void startActivityForResult(in Intent intent, int requestCode);
    void onFileUpdate(String bookUuid, int percent);
    void onUpdateError(String bookUuid);
    void onDeleteBookComplete(String bookUuid);
}
