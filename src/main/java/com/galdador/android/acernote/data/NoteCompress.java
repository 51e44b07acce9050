/*
 * Packs the note root folder and the record folder into one zip archive on a background thread,
 * reporting progress through a Handler. The constructor walks both folders and builds the full
 * entry list up front, so the total count is known before run() starts and compress() writes the
 * entries. compress() checks the pause and interrupt flags, which the UI thread sets through the
 * public methods, between entries. Messages use what=0, with the percentage in arg1 and an error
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class NoteCompress extends Thread{

    /**
     * Timestamp pattern for the output file name; the archive becomes
     * "<timestamp>_<bookCount>.RN".
     */
    public static final String FILE_FORMAT_SOURCE_STRING = "yyyyMMdd_HHmmss";
    public static final String OUTPUT_EXTENSION = ".RN";
    public static final SimpleDateFormat FILE_FORMAT_SOURCE = new SimpleDateFormat(FILE_FORMAT_SOURCE_STRING);

	/**
	 * Control flags polled by compress() between entries; interruptCompress() also clears mPause
	 * so that a paused loop can reach the interrupt check.
	 */
	private boolean mInterrupt = false;
	private boolean mPause = false;
	/**
	 * One SourceFile per entry of mSrcFolders, kept in the same order, which is the order entries
	 * are written to the zip.
	 */
	private List<SourceFile> mZipFileLists;
	private Handler mHandler = null;

	private String mZipPath;
	private int mTotalCount;
	private int mBookCount = 0;
    /**
     * Folders whose whole subtree goes into the archive, scanned in this order.
     */
    private String[] mSrcFolders = {NoteUtil.getNoteRootFolder(),
                                    NoteUtil.getRecordFolder()};  // Source Folder
	
	/**
	 * A base folder plus zip entry names relative to it; prefixing parentFolder to an entry name
	 * gives back the absolute file path used for reading.
	 */
	class SourceFile {
	    public String parentFolder;
	    public List<String> srcFileList; 
	    
	    public SourceFile(String parentFolder){
	        this.parentFolder = parentFolder;
	        srcFileList = new ArrayList<String>();
	    }
	}
	
    /**
     * Does all of the directory scanning here, so constructing the object can be slow for large
     * note sets. getTotalFileCount() is valid as soon as construction finishes.
     */
    public NoteCompress(Handler handler, final String dstpath) {
        this.mHandler = handler;
        mPause = false;
        mInterrupt = false;
        mZipFileLists = new ArrayList<SourceFile>();
        mZipPath = getZipFilePath(dstpath);
        mTotalCount = 0;
        for (String folder : mSrcFolders) {
            NoteLog.info("## Compress " + folder + " Folder ##");
            // Both lists use PACKAGE_ROOT_DIR as the base, so entry names keep each source
            // folder's own name as their first path segment.
            SourceFile srcFiles = new SourceFile(NoteStoredUtil.PACKAGE_ROOT_DIR);
            generateZipFileList(srcFiles, new File(folder));
            mZipFileLists.add(srcFiles);
            mTotalCount += srcFiles.srcFileList.size();
        }
        NoteLog.info("Total compress files:");
    }
    
	public int getTotalFileCount() {
	    return mTotalCount;
	}

	public int getBookCount() {
	    return mBookCount;
	}

    public String getSaveToFilePath() {
        return mZipPath;
    }

	public void interruptCompress() {
		this.mInterrupt = true;
		this.mPause = false;
	}

    public void pauseCompress() {
        this.mPause = true;
    }

	public void resumeCompress() {
		this.mPause = false;
	}

    /**
     * Recursively collects every regular file under node, plus every empty directory, which gets a
     * name with a trailing separator. Non-empty directories get no entry of their own, because
     * their files carry the path.
     */
    private void generateZipFileList(SourceFile srcFiles, File node) {
        if (node.isDirectory()) {
            String[] subNote = node.list();
            if (subNote.length > 0) {
                for (String filename : subNote) {
                    generateZipFileList(srcFiles, new File(node, filename));
                }
            } else {  // empty folder
                srcFiles.srcFileList.add(getZipEntry(srcFiles.parentFolder,
                        node.getAbsolutePath().toString() + File.separatorChar));
            }
        } else {  // file
            srcFiles.srcFileList.add(getZipEntry(srcFiles.parentFolder,
                    node.getAbsolutePath().toString()));
        }
    }

	/**
	 * Strips the base folder prefix by length alone, so file must start with srcFolder. For
	 * example, base "R/" and file "R/Note/a" give "Note/a".
	 */
	private String getZipEntry(String srcFolder, String file){
		String zipFile = file.substring(srcFolder.length(), file.length());
		return zipFile;
	}

    /**
     * Also sets mBookCount as a side effect. dstpath is joined without a separator, so it must
     * already end with one.
     */
    private String getZipFilePath(String dstpath) {
        String time = FILE_FORMAT_SOURCE.format(Calendar.getInstance().getTime());
        mBookCount = NoteUtil.getBookCount();
        String filename = time + "_" + mBookCount + OUTPUT_EXTENSION;
        String zipFilePath = dstpath + filename;
        return zipFilePath;
	}

	private void compress(){
		byte[] buffer = new byte[1024];
		int compressedFileCount = 0;
		// compress
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		try {
			fos = new FileOutputStream(new File(mZipPath));
			zos = new ZipOutputStream(fos);
            NoteLog.info("Output to Zip : " + mZipPath);
            Iterator itr = mZipFileLists.iterator();
            while (itr.hasNext()) {
                SourceFile srcFiles = (SourceFile) itr.next();              
                for (String file : srcFiles.srcFileList) {
                    ZipEntry ze = new ZipEntry(file);
                    zos.putNextEntry(ze);
                    if (!ze.isDirectory()) {  // For empty folder
                        // Rebuilds the absolute path from parentFolder plus the relative entry
                        // name.
                        FileInputStream in = new FileInputStream(srcFiles.parentFolder + file);
                        int len;
                        while ((len = in.read(buffer)) > 0) {
                            zos.write(buffer, 0, len);
                        }
                        in.close();
                    }                    
                    zos.closeEntry();
                    compressedFileCount++;
                    // Integer percentage, for example 3 of 8 entries gives 300/8 = 37.
                    sendMessage(0, compressedFileCount * 100 / mTotalCount, 0);
                    NoteLog.info("compressedFileCount: " + compressedFileCount);
                    // Pausing takes effect only between entries; the thread polls every 100 ms
                    // until resumed or interrupted.
                    while (this.mPause == true) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (this.mInterrupt == true) {
                        break;
                    }
                }
                if (this.mInterrupt == true) {
                    break;
                }
                while (this.mPause == true) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
			zos.close();
			// A cancelled run leaves a partial archive, so it is deleted and the flag is reset so
			// the object could run again.
			if (this.mInterrupt == true) {
				NoteLog.info("== Cancel compress ==");
				File backupFile = new File(mZipPath);
				if (backupFile != null && backupFile.exists()) {
					backupFile.delete();
				}
				this.mInterrupt = false;
			}
			NoteLog.info("== Compress Done ==");
		} catch (IOException e) {
			NoteLog.info("== Abort compress due to exception ==");
			// Any I/O failure also removes the partial archive before closing the streams.
			File backupFile = new File(mZipPath);
			if (backupFile != null && backupFile.exists()) {
				backupFile.delete();
			}
            try {
                if (fos != null) {
                    fos.close();
                }
                if (zos != null) {
                    zos.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
			// ENOSPC is the "no space left on device" error text; it is reported as arg2=-1, and
			// every other failure as -99.
			if (e.getMessage().contains("ENOSPC") == true) {
				sendMessage(0, -1, -1);
			} else {
				sendMessage(0, -1, -99);
			}
			e.printStackTrace();
		}
	}

	/**
	 * arg1 carries the percentage (-1 on failure) and arg2 carries the error code (0 when there is
	 * none).
	 */
	private void sendMessage(int what, int percent, int errno) {
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = percent;
		msg.arg2 = errno;
		mHandler.sendMessage(msg);
	}

	@Override
	public void run() {
		try {
			compress();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
