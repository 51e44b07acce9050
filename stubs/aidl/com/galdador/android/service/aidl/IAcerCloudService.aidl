// Stand-in: the interface of the cloud-backup app's service (package com.galdador.android.service.acercloud),
// outside code that AppSettingsActivity binds only when that app is installed. Written from AppSettingsActivity's calls.
package com.galdador.android.service.aidl;

import com.galdador.android.service.aidl.IAcerCloudBackupListener;
import com.galdador.android.service.aidl.IAcerCloudRestoreListener;

interface IAcerCloudService {
    boolean login();
    // 0: no cloud PC, 11: ready, 12: unavailable
    int hasCloudPc();
    void getRestoreList();
    void startBackup(String zipPath);
    void startRestore(String fileName);
    void cancelBackup();
    void cancelRestore();
    void setBackupListener(IAcerCloudBackupListener listener);
    void setRestoreListener(IAcerCloudRestoreListener listener);
}
