/*
 * Works out which folder names hold the app's note data, audio, shared images and backups, and
 * publishes them as public static strings. start() looks for an existing hidden data folder, first
 * under each old app name and then under the current app name, and uses the first one it finds.
 * Every path field stays null until start() has run, so it must be called before any of them is
 * read.
 */
package com.galdador.android.acernote;

import android.os.Environment;
import android.util.Log;

import com.galdador.android.acernote.widget.camera.AcerStoragePref;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class NoteStoredUtil {

    private static final String TAG = "NoteStoredUtil";
    private static final String STORE_PACKAGE_NAME = "/Android/data/";

    public static String PACKAGE_FOLDER_NAME;
    public static String PACKAGE_ROOT_DIR;
    public static String FOLDER_BACKUP_RESTORE;
    public static String ROOT_FOLDER_NAME;
    public static String FOLDER_NOTE_DATA_STORED;
    public static String FOLDER_NOTE_AUDIO_STORED;
    public static String FOLDER_NOTE_IMG_SHARE;
    public static String NOTE_DATA_STORED_FOLDER_NAME;
    public static String NOTE_AUDIO_STORED_FOLDER_NAME;
    public static String BACKUP_FOLDER_NAME;
    public static String INTL_DIRECTORY;
    public static String SD_DIRECTORY;
    public static String INTL_BUCKET_ID;
    public static String SD_BUCKET_ID;

    /**
     * Kept across calls, so a later start() that finds no old-name folder reuses this name and
     * skips the app-name fallback below.
     */
    private static String mStoredFolderName = null;
    public static void start(){
        // Get old app names.
        List<String> oldAppNameList = Arrays.asList(GlobalApp.getContext().getResources().getStringArray(R.array.old_app_name));

        // The order in the resource array sets the priority: the first old name whose hidden
        // folder exists wins and ends the search.
        for (int index = 0; index < oldAppNameList.size(); index++){
            String oldAppName = oldAppNameList.get(index);
            Log.d(TAG, "[" + index + "] oldAppName : " + oldAppName);
            if(checkNoteDataStoredFolder(oldAppName)){
                mStoredFolderName = oldAppName;
                Log.d(TAG, "mStoredFolderName : " + mStoredFolderName);
                break;
            }
        }

        // Default parent folder, replaced below only when neither an old-name folder nor the
        // app-name folder exists.
        PACKAGE_FOLDER_NAME = NoteUtil.ROOT_FOLDER_NAME;
        if (mStoredFolderName == null){
            mStoredFolderName = GlobalApp.getContext().getResources().getString(R.string.app_name);
            Log.d(TAG, "mStoredFolderName : " + mStoredFolderName);
            // With no existing data folder, the parent becomes the app's own directory under
            // external storage, /Android/data/ plus the package name, while the base name stays
            // the app name.
            if(!checkNoteDataStoredFolder(mStoredFolderName)){
                String packageName = GlobalApp.getContext().getPackageName();
                File externalPath = Environment.getExternalStorageDirectory();
                PACKAGE_FOLDER_NAME = externalPath.getAbsolutePath() + STORE_PACKAGE_NAME + packageName ;
            }
        }

        Log.d(TAG, "package folder path : " + PACKAGE_FOLDER_NAME);
        PACKAGE_ROOT_DIR = PACKAGE_FOLDER_NAME + File.separatorChar;
        FOLDER_NOTE_IMG_SHARE = mStoredFolderName + "_Share" + File.separatorChar;

        // Worked example with base name N: data folder ".N", audio "NAudio/", shared images
        // "N_Share/" and backup "N_Backup".
        NOTE_DATA_STORED_FOLDER_NAME = "." + mStoredFolderName;
        FOLDER_NOTE_DATA_STORED = NOTE_DATA_STORED_FOLDER_NAME + File.separatorChar;
        NOTE_AUDIO_STORED_FOLDER_NAME = mStoredFolderName + "Audio";
        FOLDER_NOTE_AUDIO_STORED = NOTE_AUDIO_STORED_FOLDER_NAME + File.separatorChar;
        ROOT_FOLDER_NAME = mStoredFolderName;
        BACKUP_FOLDER_NAME = mStoredFolderName + "_Backup";
        FOLDER_BACKUP_RESTORE = mStoredFolderName + "_Backup/";

        INTL_DIRECTORY = AcerStoragePref.INTL_DCIM + File.separatorChar + mStoredFolderName;
        // Each bucket id is the decimal hashCode of the lower-cased directory path, so two paths
        // that differ only in letter case get the same id.
        INTL_BUCKET_ID = String.valueOf(
                INTL_DIRECTORY.toLowerCase().hashCode());
        // The SD card path is a fixed string and is not asked from the system.
        SD_DIRECTORY = "/mnt/external_sd/DCIM" + File.separatorChar + mStoredFolderName;
        SD_BUCKET_ID = String.valueOf(
                SD_DIRECTORY.toLowerCase().hashCode());

    }

    /**
     * Probes NoteUtil.ROOT_DIR plus the name with a leading dot, the same hidden form used for
     * NOTE_DATA_STORED_FOLDER_NAME. A miss is logged at error level.
     */
    private static boolean checkNoteDataStoredFolder(String storedFolderName) {
        String path = NoteUtil.ROOT_DIR + "." + storedFolderName;
        boolean isExists = isFileExists(path);
        if(!isExists) {
            Log.e(TAG, "  -> [" + path + "] not exists.");
        }
        return isExists;
    }

    /**
     * True only for an existing directory; a plain file with that name counts as missing.
     */
    private static boolean isFileExists(String path) {
        boolean res = false;
        File f = new File(path);
        if ( f.exists() && f.isDirectory() ) {
            res = true;
        }
        return res;
    }

}
