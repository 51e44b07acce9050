/*
 * Restores notes from a zip archive on a background thread, in one of two modes.
 * RESTORE_FROM_BACKUP first moves the live book, cover, micro-cover and record folders into ".tmp"
 * folders, then extracts under PACKAGE_ROOT_DIR. PRE_LOAD_DATA extracts under the stored-data
 * folder and moves nothing. validZipFile() should run before start(), because it fills
 * mTotalCount, which decompress() uses as the progress divisor. On cancel or I/O error,
 * handleRollback() moves the saved folders back; on success the tmp folders are deleted. Progress
 * is sent with what=1 and rollback progress with what=5, with the percentage in arg1 and an error
 * code in arg2.
 */
package com.galdador.android.acernote.data;

import android.os.Handler;
import android.os.Message;

import com.galdador.android.acernote.NoteLog;
import com.galdador.android.acernote.NoteStoredUtil;
import com.galdador.android.acernote.NoteUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class NoteDecompress extends Thread {

    /**
     * Minimum time in ms between the start of a rollback and its 100% message.
     */
    private static final int MIN_TIME = 500;
    /**
     * Values for the style argument, which select where entries are extracted and whether the
     * current data is moved aside and rolled back.
     */
    public static final int RESTORE_FROM_BACKUP = 0;
    public static final int PRE_LOAD_DATA = 1;

    private boolean mInterrupt = false;
    private boolean mPause = false;
    private Handler mHandler = null;
    private String mZipFile;
    private int mDecompressStyle;
    private int mTotalCount = 0;
    /**
     * Sum of the uncompressed entry sizes, filled by validZipFile().
     */
    private long mZipFileSize = 0;
    /**
     * Holding folders for the data in use during a restore, built as "<name>.tmp/" under
     * PACKAGE_ROOT_DIR in decompress().
     */
    private String mNoteTmpFolder;
    private String mAudioTmpFolder;

    public NoteDecompress(Handler handler, final String zipFile, int style) {
        mHandler = handler;
        mPause = false;
        mInterrupt = false;
        mZipFile = zipFile;
        mDecompressStyle = style;
    }

    public int getTotalFileCount() {
        return mTotalCount;
    }

    public void interruptDecompress() {
        mInterrupt = true;
        mPause = false;
    }

    public void pauseDecompress() {
        mPause = true;
    }

    public void resumeDecompress() {
        mPause = false;
    }

    public String getRestoreFilePath() {
        return mZipFile;
    }

    private void decompress() {
        byte[] buffer = new byte[1024];
        int decompressedFileCount = 0;
        // decompress
        ZipInputStream zis = null;
        FileInputStream fis = null;
        // The tmp paths are set even in PRE_LOAD_DATA mode, so the cleanup calls further down
        // always have a path to work on.
        mNoteTmpFolder = NoteStoredUtil.PACKAGE_ROOT_DIR
                + NoteStoredUtil.NOTE_DATA_STORED_FOLDER_NAME + ".tmp"
                + File.separatorChar;
        mAudioTmpFolder = NoteStoredUtil.PACKAGE_ROOT_DIR
                + NoteStoredUtil.NOTE_AUDIO_STORED_FOLDER_NAME + ".tmp"
                + File.separatorChar;
        try {
            if (mDecompressStyle == RESTORE_FROM_BACKUP) {
                // The live data must be moved aside before any entry is written, so that rollback
                // can restore it untouched.
                moveNoteToTmp();
                moveAudioToTmp();
            }

            fis = new FileInputStream(mZipFile);
            zis = new ZipInputStream(fis);
            NoteLog.info("Extract Zip File : " + mZipFile);
            ZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                String fileName = ze.getName();
                String baseDir;
                if (mDecompressStyle == PRE_LOAD_DATA) {
                    baseDir = NoteStoredUtil.PACKAGE_ROOT_DIR
                            + NoteStoredUtil.FOLDER_NOTE_DATA_STORED;
                } else {
                    baseDir = NoteStoredUtil.PACKAGE_ROOT_DIR;
                }
                File newFile = new File(baseDir + fileName);
                // Resolves both paths canonically and refuses any entry name, such as one
                // containing "..", that would land outside baseDir. The resulting IOException
                // triggers the rollback path.
                if (!isInsideFolder(new File(baseDir), newFile)) {
                    throw new IOException("Zip entry outside target folder: " + fileName);
                }
                // Creates missing parent folders, because the archive contains no entries for
                // non-empty directories.
                new File(newFile.getParent()).mkdirs();
                // check for empty folder
                if (!ze.isDirectory()) {
                    FileOutputStream fos = new FileOutputStream(newFile);
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                } else {
                    newFile.mkdir();
                }
                ze = zis.getNextEntry();
                // The count and progress advance once per entry, whether it is a file or a
                // directory, matching how validZipFile() counted them.
                decompressedFileCount++;
                sendMessage(1, decompressedFileCount * 100
                        / mTotalCount, 0);
                NoteLog.info("decompressedFileCount: " + decompressedFileCount);
                // Pause is honoured only between entries, by polling every 100 ms;
                // interruptDecompress() clears the pause so the break below can be reached.
                while (this.mPause == true) {
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (this.mInterrupt == true) {
                    break;
                }
            }
            zis.closeEntry();
            zis.close();
            // A cancel restores the saved data and returns early, so the tmp folders are removed
            // by the rollback rather than by the deletes below.
            if (this.mInterrupt == true) {
                NoteLog.info("== Cancel decompress ==");
                this.mInterrupt = false;
                handleRollback();
                return;
            }
            // Success: the saved copy of the previous data is no longer needed.
            NoteUtil.deleteFile(mNoteTmpFolder);
            NoteUtil.deleteFile(mAudioTmpFolder);
            NoteLog.info("== Decompress Done ==");
        } catch (IOException e) {
            NoteLog.info("== Abort decompress due to exception ==");
            handleRollback();
            try {
                if (fis != null) {
                    fis.close();
                }
                if (zis != null) {
                    zis.closeEntry();
                    zis.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // Failures report arg2=-1 when the message contains ENOSPC (no space on device) and
            // -99 otherwise, after the rollback has already started.
            if (e.getMessage().contains("ENOSPC") == true) {
                sendMessage(1, -1, -1);
            } else {
                sendMessage(1, -1, -99);
            }
            e.printStackTrace();
        }
    }

    /**
     * Clears any leftover tmp folder, then renames the three book-related folders into it under
     * their DataConstants names; folders that do not exist are skipped.
     */
    private void moveNoteToTmp() {
        File tmpfolder = new File(mNoteTmpFolder);
        if (tmpfolder.exists()) {
            NoteUtil.deleteFile(tmpfolder);
        }
        tmpfolder.mkdir();

        File booksfolder = new File(NoteUtil.getNoteBooksFolder());
        if (booksfolder.exists()) {
            booksfolder.renameTo(new File(mNoteTmpFolder + DataConstants.FOLDER_BOOK));
        }
        File coverfolder = new File(NoteUtil.getBookCoverFolder());
        if (coverfolder.exists()) {
            coverfolder.renameTo(new File(mNoteTmpFolder + DataConstants.FOLDER_COVER));
        }
        File microCoverFolder = new File(NoteUtil.getBookMicroCoverFolder());
        if (microCoverFolder.exists()) {
            microCoverFolder.renameTo(new File(mNoteTmpFolder + DataConstants.FOLDER_MICRO_COVER));
        }
    }

    /**
     * Renames the record folder itself to the tmp path, so no folder is created first.
     */
    private void moveAudioToTmp() {
        File tmpfolder = new File(mAudioTmpFolder);
        if (tmpfolder.exists()) {
            NoteUtil.deleteFile(tmpfolder);
        }

        File oldfolder = new File(NoteUtil.getRecordFolder());
        if (oldfolder.exists()) {
            oldfolder.renameTo(tmpfolder);
        }
    }

    private void sendMessage(int what, int percent, int errno) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = percent;
        msg.arg2 = errno;
        mHandler.sendMessage(msg);
    }

    /**
     * For each folder, deletes the partly extracted live copy, then renames the saved one back,
     * reporting 20, 40, 60 and 80 percent with what=5.
     */
    private void rollbackNoteFromTmp() {
        NoteUtil.deleteFile(NoteUtil.getNoteBooksFolder());
        File booksfolder = new File(mNoteTmpFolder + DataConstants.FOLDER_BOOK);
        if (booksfolder.exists()) {
            booksfolder.renameTo(new File(NoteUtil.getNoteBooksFolder()));
        }
        sendMessage(5, 20, 0);

        NoteUtil.deleteFile(NoteUtil.getBookCoverFolder());
        File coverfolder = new File(mNoteTmpFolder + DataConstants.FOLDER_COVER);
        if (coverfolder.exists()) {
            coverfolder.renameTo(new File(NoteUtil.getBookCoverFolder()));
        }
        sendMessage(5, 40, 0);

        NoteUtil.deleteFile(NoteUtil.getBookMicroCoverFolder());
        File microCoverFolder = new File(mNoteTmpFolder + DataConstants.FOLDER_MICRO_COVER);
        if (microCoverFolder.exists()) {
            microCoverFolder.renameTo(new File(NoteUtil.getBookMicroCoverFolder()));
        }
        sendMessage(5, 60, 0);

        NoteUtil.deleteFile(mNoteTmpFolder);
        sendMessage(5, 80, 0);
    }

    private void rollbackAudioFromTmp() {
        NoteUtil.deleteFile(NoteUtil.getRecordFolder());
        File oldfolder = new File(mAudioTmpFolder);
        if (oldfolder.exists()) {
            oldfolder.renameTo(new File(NoteUtil.getRecordFolder()));
        }
    }

    /**
     * Sends 0% first and 100% last. If rollback took 120 ms, a helper thread waits the remaining
     * 380 ms before sending 100%. In PRE_LOAD_DATA mode nothing is moved and only the delayed 100%
     * is sent.
     */
    private void handleRollback() {
        // Rollback from tmp
        sendMessage(5, 0, 0);
        long time = System.currentTimeMillis();
        if (mDecompressStyle == RESTORE_FROM_BACKUP) {
            rollbackNoteFromTmp();
            rollbackAudioFromTmp();
        }
        final long restTime = System.currentTimeMillis() - time;
        NoteLog.info("cancel progress restTime = " + restTime + "ms ");
        if (restTime < MIN_TIME) {
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        sleep(MIN_TIME - restTime);
                        sendMessage(5, 100, 0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        } else {
            sendMessage(5, 100, 0);
        }
    }

    /**
     * Using ZipFile to read the zip entries, fast to validate zip file.
     */
    public boolean validZipFile() {
        mZipFileSize = 0;
        mTotalCount = 0;
        final String[] validTypeList = {
                NoteCompress.OUTPUT_EXTENSION
        };
        // Compares only the last three characters, case-sensitively, with the ".RN" extension.
        String strName = mZipFile.substring(mZipFile.length() - 3, mZipFile.length());
        if ((Arrays.asList(validTypeList)).contains(strName) == false) {
            return false;
        }
        try {
            ZipFile zipFile = new ZipFile(mZipFile);
            Enumeration<?> e = zipFile.entries();

            while (e.hasMoreElements()) {
                ZipEntry ze = (ZipEntry) e.nextElement();
                // In restore mode, every entry must start with the note data or audio folder name,
                // otherwise the whole archive is rejected.
                if (mDecompressStyle == RESTORE_FROM_BACKUP && !checkFilePath(ze.getName())) {
                    zipFile.close();
                    return false;
                }
                mZipFileSize += ze.getSize();
                mTotalCount++;
            }
            zipFile.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Appends a separator to the base before the prefix test, so a sibling such as "base2" does
     * not match "base".
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * Looks only at the first "/"-separated segment and compares it, ignoring case, to the two
     * stored folder names.
     */
    private boolean checkFilePath(String fileName) {
        String[] splitStr = fileName.split("/");
        String folder = splitStr[0];

        if (folder.equalsIgnoreCase(NoteStoredUtil.NOTE_DATA_STORED_FOLDER_NAME) ||
                (folder.equalsIgnoreCase(NoteStoredUtil.NOTE_AUDIO_STORED_FOLDER_NAME))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Size of the zip entries plus the size of the current notes.
     */
    public long getDecompressSize() {
        // The current notes are counted as well because, during a restore, they stay on disk in
        // the tmp folders until extraction ends.
        return mZipFileSize + NoteUtil.getCurrentNotesSizeInBytes();
    }

    @Override
    public void run() {
        try {
            decompress();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
