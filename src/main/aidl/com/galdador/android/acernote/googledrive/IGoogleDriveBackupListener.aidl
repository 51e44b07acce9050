package com.galdador.android.acernote.googledrive;

/**
 * Told by GoogleDriveService how an upload of a backup file goes.
 */
interface IGoogleDriveBackupListener {
    void onUploadProgress(int percent);
    void onUploadComplete();
    void onUpdateError();
}
