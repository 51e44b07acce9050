/*
 * Copies bundled note files from the app's assets into the backup folder on a background thread
 * and reports the outcome to the caller's Handler. run skips the copy when a fixed marker file
 * already exists there, sending DATA_LOAD_COMPLETED at once; otherwise it lists the asset root and
 * copies each entry whose name contains "RN". Each copied file sends its own DATA_LOAD_COMPLETED
 * and each failure a DATA_LOAD_FAIL, so the handler may receive several messages, and none if no
 * asset name matches.
 */
package com.galdador.android.acernote.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galdador.android.acernote.NoteUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PredataLoad extends Thread {
    public final static String TAG = "PredataLoad";
    /**
     * Result codes placed in Message.what for the handler to check.
     */
    public final static int DATA_LOAD_COMPLETED = 0;
    public final static int DATA_LOAD_FAIL = -99;

    private Context mContext;
    private Handler mHandler;

    public PredataLoad(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * Runs on the new thread once start is called; any exception not caught below is turned into a
     * DATA_LOAD_FAIL message.
     */
    @Override
    public void run() {
        try {
            Log.i(TAG, "PredataLoad run");
            copyFilesToSdCard();
        } catch (Exception e) {
            sendMessage(DATA_LOAD_FAIL, 0, 0);
            e.printStackTrace();
        }
    }

    private void copyFilesToSdCard() {
        boolean isExist = checkFileExist();
        if (!isExist) {
            copyFileOrDir("");
        } else {
            sendMessage(DATA_LOAD_COMPLETED, 0, 0);
        }
    }

    /**
     * Takes the presence of one fixed file name in the backup folder as the sign that the data was
     * copied before.
     */
    private boolean checkFileExist() {
        boolean dir = false;
        File file = new File(NoteUtil.getBackupRestoreFloderPath(0) + "19700101_083601_3.RN");
        if (file.exists()) {
            dir = true;
            Log.i(TAG, " PredataLoad Inidata exist.");
        }

        return dir;
    }

    private void copyFileOrDir(String path) {
        Log.i(TAG, " PredataLoad copyFileOrDir.");
        AssetManager assetManager = mContext.getAssets();
        String assets[] = null;
        try {
            assets = assetManager.list(path);
            // An empty listing leads to copying the marker file by name alone; if that asset is
            // absent, copyFile reports failure.
            if (assets.length == 0) {
                Log.i(TAG, " assets.length = 0.");
                copyFile("19700101_083601_3.RN");
            } else {
                String fullPath = NoteUtil.getBackupRestoreFloderPath(0);
                File pathFile = new File(fullPath);
                Log.i(TAG, " fullPath = " + fullPath);
                // The folder is created before copying so FileOutputStream can open files inside
                // it; a failed mkdirs is only logged.
                if (!pathFile.exists()) {
                    if (!pathFile.mkdirs()) {
                        Log.i(TAG, " folder not general");
                    }
                }
                for (int i = 0; i < assets.length; ++i) {
                    String p;
                    // Builds the asset-relative name; at the root no separator is added, giving
                    // "a.RN" rather than "/a.RN".
                    if (path.equals("")) {
                        p = "";
                    } else {
                        p = path + "/";
                    }
                    // Only names containing "RN" anywhere are copied, and subfolders are not
                    // descended into.
                    if (assets[i].contains("RN")) {
                        Log.i(TAG, " assets[i] = " + assets[i]);
                        copyFile(p + assets[i]);
                    }
                }
            }
        } catch (IOException ex) {
            sendMessage(DATA_LOAD_FAIL, 0, 0);
            Log.e(TAG, "I/O Exception", ex);
        }

    }

    private void copyFile(String filename) {
        Log.i(TAG, "copyFile.");
        AssetManager assetManager = mContext.getAssets();
        InputStream in = null;
        OutputStream out = null;
        String newFileName = null;
        try {
            in = assetManager.open(filename);
            // The copy keeps the asset's relative name under the backup folder.
            newFileName = NoteUtil.getBackupRestoreFloderPath(0) + filename;
            out = new FileOutputStream(newFileName);

            // Copies 1024 bytes at a time until read returns -1, writing only the count actually
            // read.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;

            sendMessage(DATA_LOAD_COMPLETED, 0, 0);
        } catch (Exception e) {
            sendMessage(DATA_LOAD_FAIL, 0, 0);
            Log.e(TAG, "Exception in copyFile() of " + newFileName);
            Log.e(TAG, "Exception in copyFile() " + e.toString());
        }

    }

    /**
     * Message.what carries the result code; every caller here passes 0 for arg1 and arg2.
     */
    private void sendMessage(int what, int arg1, int arg2) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        mHandler.sendMessage(msg);
    }
}
