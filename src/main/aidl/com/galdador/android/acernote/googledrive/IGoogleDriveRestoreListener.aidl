package com.galdador.android.acernote.googledrive;

/**
 * Told by GoogleDriveService about the backups on Drive and the download of one of them.
 */
interface IGoogleDriveRestoreListener {
    void onDownloadProgress(int percent);
    void onDownloadError();
    void onDownloadComplete(String destFilePath);
    void onGetDownloadList(in String[] fileNameList, in String[] idList, in long[] sizeList);
}
