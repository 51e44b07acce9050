// Stand-in: a listener interface of the cloud-backup app's service (outside code), implemented by AppSettingsActivity.
package com.galdador.android.service.aidl;

interface IAcerCloudBackupListener {
    void onUploadProgress(int progress);
    void onUpdateError();
    void onUploadComplete();
    void onUploadFilePath(String filePath);
}
