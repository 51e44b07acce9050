// Stand-in: a listener interface of the cloud-backup app's service (outside code), implemented by AppSettingsActivity.
package com.galdador.android.service.aidl;

interface IAcerCloudRestoreListener {
    void onDownloadProgress(int progress);
    void onDownloadError();
    void onDownloadComplete(String filePath);
    void onGetDownloadList(in String[] fileNameList, in String[] idList, in long[] sizeList);
}
