package com.galdador.android.acernote.googledrive;

import com.galdador.android.acernote.googledrive.IGoogleDriveBackupListener;
import com.galdador.android.acernote.googledrive.IGoogleDriveRestoreListener;
import com.galdador.android.acernote.googledrive.IGoogleDriveServiceListener;

/**
 * Google Drive sync of books, and backup and restore of .RN files, run by GoogleDriveService.
 */
interface IGoogleDriveService {
    void addListener(IGoogleDriveServiceListener listener);
    void removeListener(IGoogleDriveServiceListener listener);

    int getUpdateBooks();
    void requestUpdate(String bookUuid, boolean force);
    void requestUpdateAllBooks();
    int getSyncStatus(String bookUuid);
    void cancelUpdate(String bookUuid);
    int getRemoteBookCount(String bookUuid);
    void requestDeleteBook(String bookUuid);
    void requestAddPage(String bookUuid, String pageUuid);
    void requestRearrangePage(String bookUuid);

    boolean login();
    String getAccountName();
    void setAccount(String accountName);

    void getBookInfo(String bookUuid);
    void getShareContactInfo(String bookUuid);
    void enableAutoSync(String bookUuid, long frequency);
    void disableAutoSync(String bookUuid);

    void showNoNetworkDialog();

    void setBackupListener(IGoogleDriveBackupListener listener);
    void removeBackupListener();
    void setRestoreListener(IGoogleDriveRestoreListener listener);
    void removeRestoreListener();
    void startBackup(String localFilePath);
    void startRestore(String fileId);
    void getRestoreList();
    void cancelRestore();
    void cancelBackup();
    void restoreCompleted();
}
