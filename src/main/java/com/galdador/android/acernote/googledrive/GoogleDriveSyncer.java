/*
 * Keeps a notebook app's books in sync with Google Drive and handles whole-app backups there. Each
 * book becomes a Drive folder under one root folder, and each page becomes a PNG file named by its
 * three-digit page number; backups are zip files in a separate backup folder that can be listed
 * and downloaded for restore. getInstance keeps one cached instance that holds the Drive client,
 * the chosen account, cached remote folder and file lists, and a queue of books waiting to upload.
 * Drive requests run on background threads that hold mSyncLock. Restore, download, backup, share
 * and delete set mInterrupt so a running book upload yields the lock between pages, and results,
 * progress and consent prompts go back through GoogleDriveService callbacks.
 */
package com.galdador.android.acernote.googledrive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;

import com.galdador.android.acernote.NotePreferences;
import com.galdador.android.acernote.NoteStoredUtil;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.data.NoteBookJsonData;
import com.galdador.android.acernote.database.NoteDataSQLite;
import com.galdador.android.acernote.ui.GoogleDriveSettingActivity;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.PermissionList;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Public methods mostly record their arguments in fields and start a thread. The thread reads
 * those fields back after it starts, so shared state such as mBookUuid, mInterrupt and the upload
 * queue carries work between the caller and the worker.
 */
public class GoogleDriveSyncer {
    static final String TAG = "DriveSyncer";

    /**
     * Number of attempts made by each retry loop: remote listing and per-page inserts in
     * UpdateThread, and the share, rename and delete threads. After this many failures the loop
     * gives up and the last result stands.
     */
    public static final int RETRY_TIME = 3;

    /**
     * Error codes are negative and UpdateThread adds them into a running err total, where any
     * nonzero total marks the sync as failed. ERROR_NETWORK also makes the page loop wait 5 s
     * between attempts and stops the remaining pages.
     */
    public static final int ERROR_NETWORK = -1;
    public static final int ERROR_AUTH = -2;
    public static final int ERROR_GOOGLE_IO = -3;

    static final String MIMETYPE_FOLDER = "application/vnd.google-apps.folder";
    static final String MIMETYPE_PNG = "image/png";
    static final String MIMETYPE_ZIP = "application/zip";
    /**
     * SHARE_TYPE_ALL produces a single "anyone" reader permission with link; SHARE_TYPE_PEOPLE
     * produces one "user" reader permission per selected contact. mShareType holds one of these,
     * starting at -1 until shareBook sets it.
     */
    public static final int SHARE_TYPE_ALL = 0;
    public static final int SHARE_TYPE_PEOPLE = 1;

    /**
     * Every notification from this class uses this one id, so each showNotification replaces the
     * previous one and a single cancel(NOTIFICATION_ID) clears it.
     */
    private static final int NOTIFICATION_ID = 0;

    private GoogleDriveService mService;
    private boolean mNeedShare = false;
    private int mShareType = -1;
    private GoogleAccountCredential credential;
    /**
     * The Drive client is static, so every instance shares it and it keeps its value after clear()
     * drops the cached instance. isInit reports only whether it is non-null.
     */
    private static Drive service;
    /**
     * Sharing state. mBookPermission is the permission list last read by getShareContacts. The
     * three mSharedContact arrays are parallel (same index, same contact), and their ids are
     * permission ids. mUnsharedContact holds permission ids to delete, and mNewsharedContact holds
     * indexes into the arrays for contacts to add.
     */
    private List<Permission> mBookPermission = null;
    private String[] mSharedContactName = null;
    private String[] mSharedContactEmail = null;
    private String[] mSharedContactId = null;
    private ArrayList<String> mUnsharedContact = null;
    private ArrayList<Integer> mNewsharedContact = null;

    /**
     * Set by setAccount and cleared by checkAccount when the stored account disappears; login uses
     * it to decide whether the Drive client must be built again.
     */
    private boolean mInit = false;
    private Context mContext;

    /**
     * Drive id of the folder that holds every book folder. Null means unknown; ensureRootFolder,
     * setRoodId and getAllAutoSyncBook fill it in, and createNewFolder parents new book folders
     * under it.
     */
    private String mRoot;

    /**
     * Cached remote page files (mFiles) and book folders (mFolders) as FileInfo. UpdateThread
     * clears both at the start of every run, and setAccount clears them when the account changes;
     * getRemoteFilesFromGoogleDrive, insertFile and createNewFolder refill them.
     */
    private SyncFileList<FileInfo> mFiles;
    private SyncFileList<FileInfo> mFolders;

    private Thread mBackupThread;
    private Thread mRestoreThread;
    /**
     * mUpdateFileUri is the local path of the page being inserted, stored in the FileInfo that
     * insertFile adds to mFiles. mUpdateFile is the last folder handed to a share helper.
     */
    private Uri mUpdateFileUri;
    private File mUpdateFile; // for update exist
    private String mCurrentAccount;

    private String mUploadFilePath;

    /**
     * Local path of the current restore download; downloadFile sets it before the download begins
     * so DownloadProgressListener can report it on completion.
     */
    private String mDownloadFilePath;

    private UpdateThread mUploadThread;
    private String mDownloadFileId;

    /**
     * Hand-off slot for the book a public method targets. The thread that method starts copies it
     * into a local as its first step (after taking mSyncLock in most threads), and later work uses
     * only that local copy.
     */
    private String mBookUuid;

    private static GoogleDriveSyncer mSyncer;

    /**
     * Set by restore, download, backup, share and delete while they run. While it is true, an
     * UpdateThread between page attempts releases mSyncLock and polls every 100 ms, and the
     * queue-restart checks in updateBook and the cancel methods do not start a new upload.
     */
    private boolean mInterrupt = false;
    private NoteDataSQLite mDbHelper;
    /**
     * Maps book uuid to NoteBookJsonData and gives book names and paper templates. It is reloaded
     * from NoteUtil before each sync, rename and folder creation so newly created or renamed books
     * are seen.
     */
    private HashMap<String, NoteBookJsonData> mBookNameMap;

    /**
     * After a backup upload, if the backup folder lists more than this many children, the one with
     * the oldest created date is deleted. For example, with 3 and a fourth upload, 4 > 3 so one
     * file goes; only one file is removed per upload.
     */
    public static final int MAX_BACKUP_NUMBER = 3;

    /**
     * Turns restore download progress into a 0–100 percentage (getProgress 0.42 becomes 42) and,
     * on MEDIA_COMPLETE, passes mDownloadFilePath to the service as the finished restore file.
     */
    class DownloadProgressListener implements MediaHttpDownloaderProgressListener {
        public void progressChanged(MediaHttpDownloader downloader) {
            switch (downloader.getDownloadState()) {
                case MEDIA_IN_PROGRESS:
                    Log.i(TAG, "downloading...."+downloader.getProgress());
                    System.out.println(downloader.getProgress());
                    mService.fileUpdating(null, GoogleDriveService.UPDATE_TYPE_RESTORE, (int)(downloader.getProgress()*100));
                    break;
                case MEDIA_COMPLETE:
                    Log.i(TAG, "Download is complete!");
                    System.out.println("Download is complete!");
                    mService.uploadComplete(GoogleDriveService.UPDATE_TYPE_RESTORE, null, mDownloadFilePath, 0, false);
                    break;
				case NOT_STARTED:
				    Log.i(TAG, "Download error!");
				    break;
            }
        }
    }

    /**
     * Only MEDIA_IN_PROGRESS reaches the service, as a backup percentage; completion of a backup
     * is reported by uploadFile's thread after the old-backup cleanup, not here.
     */
    class UploadProgressListener implements MediaHttpUploaderProgressListener {
        public void progressChanged(MediaHttpUploader uploader) throws IOException {
            switch (uploader.getUploadState()) {
                case INITIATION_STARTED:
                    System.out.println("Initiation has started!");
                    Log.i(TAG, "uploading starting");
                    break;
                case INITIATION_COMPLETE:
                    System.out.println("Initiation is complete!");
                    Log.i(TAG, "uploading start");
                    break;
                case MEDIA_IN_PROGRESS:
                    System.out.println(uploader.getProgress());
                    Log.i(TAG, "uploading ...."+uploader.getProgress());
                    mService.fileUpdating(null, GoogleDriveService.UPDATE_TYPE_BACKUP, (int)(uploader.getProgress()*100));
                    break;
                case MEDIA_COMPLETE:
                    System.out.println("Upload is complete!");
                    Log.i(TAG, "uploading completed");
                    break;
				case NOT_STARTED:
				    Log.i(TAG, "upload not start...");
				    break;
            }
        }
    }

    /**
     * Creates the instance on the first call and then runs init on every call, so the context and
     * service are always those of the latest caller; only init opens the database helper.
     */
    public static GoogleDriveSyncer getInstance(Context context, GoogleDriveService service) {
        if (mSyncer == null) {
            mSyncer = new GoogleDriveSyncer(context, service);
        }
        mSyncer.init(context, service);
        return mSyncer;
    }

    /**
     * Besides what init also sets, the constructor creates the sync lists and the upload queue
     * once, so they survive later re-binding through init. The helper created here is replaced by
     * the opened one from init.
     */
    public GoogleDriveSyncer(Context context, GoogleDriveService service) {
      mContext = context;
      mService = service;
      mCurrentAccount = NotePreferences.getStringPref(context, "current_account", null);
      credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(DriveScopes.DRIVE));

      mDbHelper = new NoteDataSQLite(context);
      mBookNameMap = NoteUtil.getAllBookNames();
      mFiles = new SyncFileList<FileInfo>();
      mFolders = new SyncFileList<FileInfo>();
      mUploadingList = new ArrayList<UploadInfo>();
    }

    /**
     * Rebinds to a new context and service and reloads the stored account and book names; it
     * builds a new credential and a new, opened database helper each time.
     */
    private void init(Context context, GoogleDriveService service) {
        mContext = context;
        mService = service;
        mCurrentAccount = NotePreferences.getStringPref(context, "current_account", null);
        credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(DriveScopes.DRIVE));

        mDbHelper = new NoteDataSQLite(context);
        mDbHelper.open();
        mBookNameMap = NoteUtil.getAllBookNames();
    }

    /**
     * Closes only the helper opened by the latest init.
     */
    public void close() {
        mDbHelper.close();
    }

    /**
     * Returns true when the client is already set up or can be built from a stored account. With
     * no stored account it opens the account picker, returns false and leaves the result to arrive
     * at the service under REQUEST_ACCOUNT_PICKER.
     */
    public boolean login() {
        boolean success = true;
        // Runs first so that a stored account that was removed from the device is forgotten before
        // the decision below.
        checkAccount();
        if (!mInit || mCurrentAccount == null) {
            if (mCurrentAccount == null && credential != null) {
                mService.startActivityForResult(credential.newChooseAccountIntent(), GoogleDriveService.REQUEST_ACCOUNT_PICKER);
                success = false;
            } else if (mCurrentAccount != null){
                setAccount(mCurrentAccount);
            } else {
                success = false;
            }
        }
        return success;
    }

    public boolean isInit() {
        return (service != null);
    }

    /**
     * Returns true only if the stored account name matches an account known to AccountManager. On
     * a mismatch it forgets the account in memory and preferences, marks the client uninitialised
     * and calls uploadingAll. With no stored account it returns false and changes nothing.
     */
    public boolean checkAccount() {
        if (mCurrentAccount != null) {
            boolean exist = false;
            AccountManager am = AccountManager.get(mContext);
            Account[] accounts = am.getAccounts();

            for (Account a : accounts) {
                if (a.name.equals(mCurrentAccount)) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                Log.i(TAG, "Account "+mCurrentAccount+" not exist, reset it.");
                mCurrentAccount = null;
                mInit = false;
                NotePreferences.setStringPref(mContext, "current_account",
                        mCurrentAccount);
                mService.uploadingAll();
            }
            return exist;
        } else {
            return false;
        }
    }


    /**
     * Forgets the stored root folder id so the next setAccount does not load the previous
     * account's root, then opens the account picker.
     */
    public void changeAccount() {
        NotePreferences.setStringPref(mContext, "drive_root", null);
        mService.startActivityForResult(credential.newChooseAccountIntent(), GoogleDriveService.REQUEST_ACCOUNT_PICKER);
    }

    public String getAccount() {
        checkAccount();
        // Reread from preferences because checkAccount may have just reset it to null.
        mCurrentAccount = NotePreferences.getStringPref(mContext, "current_account", null);
        return mCurrentAccount;
    }

    /**
     * The order matters. Save the name, point the credential at it and build the Drive client;
     * then load that account's root id and clear the caches that belonged to the previous account.
     * Only after that are uploads and auto-sync restarted through the service.
     */
    public void setAccount(String account) {
        Log.i(TAG, "Set account:"+account);

        mCurrentAccount = account;
        NotePreferences.setStringPref(mContext, "current_account",
                mCurrentAccount);
        credential.setSelectedAccountName(mCurrentAccount);
        // The Drive server's root URL is a setting (a local stand-in's); unset, the library's default stays.
        service = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setRootUrl(System.getProperty("acernote.google.url", Drive.DEFAULT_ROOT_URL)).build();
        Log.i(TAG, "set account : "+account);

        // Root id comes from preferences; changeAccount and removeAllUpdateBook clear it, so after
        // those it is null until resolved again.
        mRoot = NotePreferences.getStringPref(mContext, "drive_root", null);
        mFolders.clear();
        mFiles.clear();
        mInit = true;
        mService.uploadingAll();
        mService.initAutoSync();
    }

    /**
     * Forgets the root id and wipes all book records in the database, so later syncs have no
     * stored root or folder ids to reuse and create them again.
     */
    public void removeAllUpdateBook() {
        NotePreferences.setStringPref(mContext, "drive_root", null);
        mRoot = null;
        if (mDbHelper != null)
            mDbHelper.deleteAllBookDatabase();
    }

    /**
     * Returns -1 when there is no helper or account. Otherwise it returns the size of the map
     * fetched with true (the one UpdateThread uses as needUpdatePages) if that map exists. Failing
     * that, if the book has page records it returns 1 or 0 from the book-level flag; otherwise it
     * returns 1 if the book has a row at all, and -1 if not. Example: three flagged pages give 3.
     * UpdateThread treats any value above 0 as work to upload.
     */
    public int getNeedUpdatePages(String bookUuid) {
        int number = -1;
        if (mDbHelper == null || mCurrentAccount == null)
            return number;
        HashMap<String, String> updateList = mDbHelper.getBookUpdatePages(bookUuid, true);
        if (updateList != null) {
            number = updateList.size();
        } else {
            updateList = mDbHelper.getBookUpdatePages(bookUuid, false);
            if (updateList != null) {
                boolean update = mDbHelper.isBookNeedUpdate(bookUuid);
                if (update)
                    number = 1;
                else
                    number = 0;
            } else {
                Cursor c = mDbHelper.getBookData(bookUuid);
                if (c != null) {
                    if (c.getCount() > 0) {
                        number = 1;
                    }
                    c.close();
                }
            }
        }
        return number;
    }

    /**
     * An empty pageUuid clears the flag; anything else sets it. Passing the book uuid as the page
     * uuid sets or clears the book and all its pages together.
     */
    public void setUpdatePage(String bookUuid, String pageUuid) {
        if (mDbHelper == null)
            return;
        boolean update = false;
        if (pageUuid.length() > 0)
            update = true;
        if (bookUuid.equals(pageUuid)) {
            mDbHelper.updateBookUpdate(bookUuid, update);
            mDbHelper.updateAllPageUpdated(bookUuid, update);
        } else {
            int rows = mDbHelper.updatePageUpdated(pageUuid, update);
            // No row was updated, so the page is new to the database. It is inserted flagged only
            // when the book already has a record, so pages of untracked books never gain rows.
            if (rows == 0) {
                Cursor c = mDbHelper.getBookData(bookUuid);
                if (c != null && c.getCount() > 0) {
                    mDbHelper.insertPageDatabase(bookUuid, pageUuid, "", -1, true);
                }
                if (c != null)
                    c.close();
            }
        }
    }

    public void setUpdateBook(String bookUuid) {
        if (mDbHelper == null)
            return;
        mDbHelper.updateBookUpdate(bookUuid, true);
    }

    /**
     * Inserts a flagged page row only when the book already has a record; pages of books that were
     * never synced are ignored.
     */
    public void addNewPage(String bookUuid, String pageUuid) {
        if (mDbHelper == null)
            return;
        Cursor c = mDbHelper.getBookData(bookUuid);
        if (c != null && c.getCount() > 0) {
            mDbHelper.insertPageDatabase(bookUuid, pageUuid, "", -1, true);
        }
        if (c != null)
            c.close();
    }

    /**
     * Removes the book row and all its page rows; the remote folder is not touched here
     * (deleteBookForGoogleDrive does that).
     */
    public void deleteUpdateBook(String bookUuid) {
        if (mDbHelper == null)
            return;
        mDbHelper.deleteBookDatabase(bookUuid);
        mDbHelper.deletePagesDatabase(bookUuid);
    }

    /**
     * Dropping the page row and flagging the book lets the next sync find the remote page without
     * a local page and delete it.
     */
    public void deleteUpdatePage(String bookUuid, String pageUuid) {
        if (mDbHelper == null)
            return;
        mDbHelper.deletePagesDatabase(bookUuid, pageUuid);
        mDbHelper.updateBookUpdate(bookUuid, true);
    }

    /**
     * Flags the book but leaves page flags alone, so the next sync renames unflagged pages whose
     * position changed instead of uploading them again.
     */
    public void rearrangePage(String bookUuid) {
        if (mDbHelper == null)
            return;
        mDbHelper.updateBookUpdateWithoutPageUpdate(bookUuid, true);
    }

	/**
	 * Empties the caches and drops the static instance so the next getInstance builds a new one;
	 * the static Drive client keeps its value.
	 */
	public void clear() {
        mBookNameMap.clear();

        mFiles.clear();

        mFolders.clear();

        mUnsharedContact.clear();
        mSharedContactName = null;
        mSharedContactEmail = null;
        mSharedContactId = null;

        mSyncer = null;
	}

    /**
     * Returns null for a uuid not in the map; getRemoteFiles treats a null name as nothing to
     * fetch.
     */
    public String getBookName(String uuid) {
        return (mBookNameMap.get(uuid) == null) ? null : mBookNameMap.get(uuid).getNoteBookName();
    }

    /**
     * Expects the uuid to be present in mBookNameMap.
     */
    private int getPaperTemplateId(String uuid) {
        return mBookNameMap.get(uuid).getBookBackground();
    }

    /**
     * Scans every book row and returns a SyncInfo for each row whose auto-sync column is above 0,
     * starting one period after its last update. For example, last update 1,000,000 ms with period
     * 3,600,000 gives a start of 4,600,000.
     */
    public HashMap<String, SyncInfo> getAllAutoSyncBook(boolean cleanSchedule) {
        Cursor c = mDbHelper.getAllBookData();
        HashMap<String, SyncInfo> autoSyncBooks = new HashMap<String, SyncInfo>();
        boolean autoSync = false;
        if (c != null && c.moveToFirst()) {
            do {
                if (c.getInt(NoteDataSQLite.INDEX_COLUMN_AUTOSYNC) > 0) {
                    autoSync = true;
                } else {
                    autoSync = false;
                }
                // When the root is unknown it is taken from the first row's parent id, whether or
                // not that book auto-syncs.
                if (mRoot == null)
                    mRoot = c.getString(NoteDataSQLite.INDEX_COLUMN_PARENTID);

                if (autoSync) {
                    String bookUuid = c.getString(NoteDataSQLite.INDEX_COLUMN_BOOK);
                    long period = c.getLong(NoteDataSQLite.INDEX_COLUMN_FREQUENCY);
                    long start_time = c.getLong(NoteDataSQLite.INDEX_COLUMN_LASTUPDATE)+period;
                    SyncInfo syncInfo = new SyncInfo(bookUuid, start_time, period);
                    autoSyncBooks.put(bookUuid, syncInfo);
                    // The formatted time is used only in the log line.
                    String time = DateFormat.format("MM/dd/yyyy kk:mm", new Date(start_time)).toString();
                    Log.i(TAG,"-----sync "+bookUuid+" at "+time);
                }
            } while (c.moveToNext());
        }
        if (c != null)
            c.close();
        return autoSyncBooks;
    }

    public ArrayList<String> getAllNeedUpdateBook() {
        ArrayList<String> allBook = mDbHelper.getAllUpdateBooks();
        return allBook;
    }

    /**
     * Points the root at rootId and fetches the book's remote folder and pages. An IOException
     * becomes ERROR_NETWORK; the auth exception is rethrown so the caller can launch the consent
     * intent.
     */
    private int getBookFromGoogleDrive(String bookUuid, String rootId, String bookId) throws UserRecoverableAuthIOException {
        int err = 0;
        try {
            setRoodId(rootId);
            getRemoteFilesFromGoogleDrive(GoogleDriveService.UPDATE_TYPE_BOOK, bookUuid, bookId);
        } catch (UserRecoverableAuthIOException e) {
            Log.i(TAG, "UserRecoverableAuthIOException:" + e.getIntent());
            throw e;
        } catch (IOException e) {
            Log.i(TAG, "io exception : " + e);
            e.printStackTrace();
            err = ERROR_NETWORK;
        }
        return err;
    }

    /**
     * Sets mInterrupt and cancels the running upload without touching the queue, so the listing
     * thread can take the lock. The backup list then reaches the service through getRestoreList.
     */
    public void getRestoreFile() {
        mInterrupt = true;
        cancelUpdateBook(null, false);

        Thread restoreFileThread = new Thread(new Runnable() {

            @Override
            public void run() {
                mSyncLock.lock();
                try {
                    getRemoteFilesFromGoogleDrive(GoogleDriveService.UPDATE_TYPE_RESTORE,
                            null, null);
                } catch (UserRecoverableAuthIOException e) {
                    Log.i(TAG, "UserRecoverableAuthIOException:" + e.getIntent());
                    mService.startActivityForResult(e.getIntent(),
                            GoogleDriveService.REQUEST_AUTHORIZATION);
                } catch (IOException e) {
                    Log.i(TAG, "io exception : " + e);
                    e.printStackTrace();
                    if (e.getClass().equals(UnknownHostException.class)
                            || (e.getLocalizedMessage() != null && e.getLocalizedMessage().equals("NetworkError"))) ;
                    mService.updateError(GoogleDriveService.UPDATE_TYPE_RESTORE, null);
                } finally {
                    mInterrupt = false;
                    // The book cancelled above is still in the queue (a null-uuid cancel does not
                    // remove it), so restarting the head uploads it again from the start.
                    if (mUploadingList.size() > 0) {
                        Log.i(TAG, "#################resume upload thread");
                        startUpload();
                    }
                    mSyncLock.unlock();
                }
            }
        });
        restoreFileThread.start();
    }

    /**
     * Reads the book's auto-sync settings on a background thread without taking mSyncLock and
     * makes no Drive call. initComplete is called only when a cursor came back; with an empty
     * cursor it reports false, 0 and 0.
     */
    public void getBook(String bookUuid) {
        mBookUuid = bookUuid;

        Thread getBookThread = new Thread(new Runnable() {

            @Override
            public void run() {
                Log.i(TAG, "**************************************get book lock");
                String bookUuid = mBookUuid;

                Log.i(TAG, "-------start get book : "+bookUuid);
                Cursor c = mDbHelper.getBookData(bookUuid);
                boolean autoSync = false;
                int period = 0;
                long last = 0;
                if (c != null && c.moveToFirst()) {
                    if (c.getInt(NoteDataSQLite.INDEX_COLUMN_AUTOSYNC) > 0) {
                        autoSync = true;
                    } else {
                        autoSync = false;
                    }
                    period = c.getInt(NoteDataSQLite.INDEX_COLUMN_FREQUENCY);
                    last = c.getLong(NoteDataSQLite.INDEX_COLUMN_LASTUPDATE);
                }
                if (c != null) {
                    Log.i(TAG, "----Auto sync :"+autoSync+"  frequency :"+period+"  last :"+last+" root:"+mRoot);
                    if (mService != null)
                        mService.initComplete(bookUuid, autoSync, period, last);
                    c.close();
                }
            }
        });
        getBookThread.start();
    }

    /**
     * Works out what changed against the contacts known from getShareContacts or the previous
     * shareBook. Ids no longer selected go to mUnsharedContact; emails not shared before are
     * recorded by index in mNewsharedContact. Example: old ids [a,b] with emails [x,y], new ids
     * [b] with emails [y,z] gives unshare [a] and new index [1] (z).
     */
    public void shareBook(String[] idList, String[] nameList, String[] emailList, String bookUuid, int type) {
        mUnsharedContact = new ArrayList<String>();
        mUnsharedContact.clear();
        mNewsharedContact = new ArrayList<Integer>();
        mNewsharedContact.clear();

        // Switching to another book discards the cached contacts and permissions, so nothing is
        // unshared and every selected contact counts as new.
        if (mBookUuid != null && !bookUuid.equals(mBookUuid)) {
            mSharedContactName = null;
            mSharedContactEmail = null;
            mSharedContactId = null;
            mBookPermission = null;
        }

        if (idList != null && mSharedContactId != null) {
            List<String> newIdList = Arrays.asList(idList);
            List<String> newEmailList = Arrays.asList(mSharedContactEmail);

            for (int i=0; i<mSharedContactId.length; i++) {
                if (!newIdList.contains(mSharedContactId[i]))
                    mUnsharedContact.add(mSharedContactId[i]);
            }
            for (int i=0; i<emailList.length; i++) {
                if (!newEmailList.contains(emailList[i]))
                    mNewsharedContact.add(i);
            }
        }
        // With no cached contacts (first share, or the book just changed), every email is new:
        // indexes 0 to n-1 are queued. If idList is null while contacts are cached, nothing is
        // added or removed.
        if (mSharedContactId == null) {
            for (int i=0; i<emailList.length; i++)
                mNewsharedContact.add(i);
        }

        Log.i(TAG, "unshare :"+mUnsharedContact.size());
        mSharedContactName = nameList;
        mSharedContactEmail = emailList;
        mSharedContactId = idList;
        mShareType = type;
        mNeedShare = true;
        mBookUuid = bookUuid;
        // Makes a running upload pause between pages so the share thread below can get the lock.
        mInterrupt = true;

        Thread shareBookThread = new Thread(new Runnable() {

            @Override
            public void run() {
                mSyncLock.lock();
                String bookUuid = mBookUuid;

                int err = -1;
                int retry = 0;
                try {
                    // Retries up to RETRY_TIME while shareFileByGoogleDrive returns nonzero; an
                    // auth exception launches the consent screen and ends the loop.
                    while (retry < RETRY_TIME) {
                        try {
                            err = shareFileByGoogleDrive(bookUuid);
                        } catch (UserRecoverableAuthIOException e) {
                            Log.i(TAG, "UserRecoverableAuthIOException:"+e.getIntent());
                            mService.startActivityForResult(e.getIntent(),
                                    GoogleDriveService.REQUEST_AUTHORIZATION);
                            break;
                        }
                        if (err != 0) {
                            retry++;
                        } else {
                            break;
                        }
                    }
                } finally {
                    mInterrupt = false;
                    mSyncLock.unlock();
                }
            }
        });
        shareBookThread.start();
    }

    /**
     * Needs a remote listing to locate the book's folder in mFolders. When the book has no folder,
     * file stays null and both share helpers return without a request. Unknown share types fall
     * back to sharing with anyone. It returns 0 when the listing fails, and ERROR_NETWORK only for
     * an IOException.
     */
    private int shareFileByGoogleDrive(String bookUuid) throws UserRecoverableAuthIOException {
        int err = 0;
        try {
            if (getRemoteFiles(bookUuid)) {
                File file = null;
                FileInfo remoteInfo = null;
                remoteInfo = mFolders.findRemoteFileByUuid(bookUuid);
                if (mFolders.findRemoteFileByUuid(bookUuid) != null)
                    file = remoteInfo.remoteFile;
                switch (mShareType) {
                case SHARE_TYPE_ALL:
                    shareFileToAll(file);
                    break;
                case SHARE_TYPE_PEOPLE:
                    shareFileToPeople(file);
                    break;
                default:
                    Log.w(TAG, "Un-support share type..");
                    shareFileToAll(file);
                }
            }
        } catch (UserRecoverableAuthIOException e) {
            Log.i(TAG, "UserRecoverableAuthIOException:"+e.getIntent());
            throw e;
        } catch (IOException e) {
            Log.i(TAG, "io exception : "+e);
            e.printStackTrace();
            err = ERROR_NETWORK;
        }

        return err;
    }

    /**
     * SHARE_TYPE_ALL gives an "anyone" reader with link and an empty value. SHARE_TYPE_PEOPLE
     * gives a "user" reader carrying the contact's name and email as value. Any other type returns
     * a Permission with nothing set.
     */
    private Permission getPermission(String name, String email) {
        Permission newPermission = new Permission();
        switch (mShareType) {
        case SHARE_TYPE_ALL:
            newPermission.setType("anyone");
            newPermission.setRole("reader");
            newPermission.setValue("");
            newPermission.setWithLink(true);
            break;
        case SHARE_TYPE_PEOPLE:
            newPermission.setName(name);
            newPermission.setValue(email);
            newPermission.setType("user");
            newPermission.setRole("reader");
            newPermission.setWithLink(true);
            break;
        default:
        }
        return newPermission;
    }

    /**
     * Re-locks mSyncLock, which the calling share thread already holds; the lock is reentrant, so
     * the hold count just rises and falls. It returns before locking when there are no contact
     * names, no client or no file.
     */
    private void shareFileToPeople(File file) throws IOException {
        mUpdateFile = file;
        if (mSharedContactName == null || service == null || file == null)
            return;
        try {
            mSyncLock.lock();
            Log.i(TAG, "------unshare file to people----"+mUnsharedContact.size());
            int target = -1;
            // Deletes each unshared permission id found in mBookPermission and drops it from that
            // list, so a repeated id is not deleted twice.
            for (int i = 0; i < mUnsharedContact.size(); i++) {
                target = -1;
                for (int j = 0; j < mBookPermission.size(); j++) {
                    if (mBookPermission.get(j).getId() != null &&
                            mBookPermission.get(j).getId().equals(mUnsharedContact.get(i))) {
                        target = j;
                        break;
                    }
                }
                if (target > -1) {
                    service.permissions().delete(file.getId(), mBookPermission.get(target).getId()).execute();
                    mBookPermission.remove(target);
                }
            }

            Log.i(TAG, "------share file to people----"+mSharedContactName.length+"  file:"+file);
            // Adds a reader permission for each new contact whose email passes isEmail; others are
            // skipped silently. mNeedShare is cleared only when every request succeeded.
            for (int i=0;i<mNewsharedContact.size(); i++) {
                int newId = mNewsharedContact.get(i);
                Log.i(TAG, "--to : "+mSharedContactName[newId]+"  email:"+mSharedContactEmail[newId]);
                if (isEmail(mSharedContactEmail[newId]))
                    service.permissions()
                            .insert(file.getId(), getPermission(mSharedContactName[newId], mSharedContactEmail[newId]))
                            .execute();
            }
            mNeedShare = false;
            Log.i(TAG, "share over");
        } catch (UserRecoverableAuthIOException e) {
            Log.i(TAG, "UserRecoverableAuthIOException:"+e.getIntent());
            throw e;
        } catch (IOException e) {
            Log.i(TAG, "------error "+e);
            e.printStackTrace();
            // Rethrown so shareFileByGoogleDrive turns it into ERROR_NETWORK and the share thread
            // retries.
            throw e;
        } finally {
            mSyncLock.unlock();
        }
    }

    /**
     * Adds one "anyone with link" reader permission to the book folder; a null folder is logged
     * and skipped.
     */
    private void shareFileToAll(File file) throws IOException {
        mUpdateFile = file;
        try {
            mSyncLock.lock();
            Log.i(TAG, "------share file----");
            if (mUpdateFile == null) {
                Log.i(TAG, "can't find remote data");
                return;
            }
            service.permissions().insert(file.getId(), getPermission(null, null)).execute();
            mNeedShare = false;
            Log.i(TAG, "share all over");
        } catch (UserRecoverableAuthIOException e) {
            Log.i(TAG, "UserRecoverableAuthIOException:"+e.getIntent());
            throw e;
        } catch (IOException e) {
            Log.i(TAG, "------error "+e);
            e.printStackTrace();
            throw e;
        } finally {
            mSyncLock.unlock();
        }
    }

    /**
     * Accepts a local part of letters, digits, underscore, hyphen or dot, then "@", then either
     * dotted name labels or a bracketed dotted-number prefix, ending in 2–4 letters or 1–3 digits.
     * The pattern is compiled on every call.
     */
    private boolean isEmail(String email) {
        String emailRegex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)"
                + "|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        Pattern p = Pattern.compile(emailRegex);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * Reloads book names so the current title is used, then sets the folder title on Drive.
     * Returns -1 when the listing fails or a request throws, and 0 when the book has no remote
     * folder, since there is nothing to rename.
     */
    private int renameBookToGoogleDrive(String bookUuid) throws UserRecoverableAuthIOException {
        int err = 0;
        try {
            mBookNameMap = NoteUtil.getAllBookNames();
            if (getRemoteFiles(bookUuid) && service != null) {
                Log.i(TAG,"---start rename book----"+getBookName(bookUuid)+"  root :"+mRoot+" remote :"+mFolders.size());
                FileInfo remoteInfo = null;
                File file = null;
                remoteInfo = mFolders.findRemoteFileByUuid(bookUuid);
                if (remoteInfo != null)
                    file = remoteInfo.remoteFile;
                if (file != null) {
                    file.setTitle(getBookName(bookUuid));
                    service.files().update(file.getId(), file).execute();
                }
            } else {
                err = -1;
            }
        } catch (UserRecoverableAuthIOException e) {
            throw e;
        } catch (IOException e) {
            Log.i(TAG, "renameBook error "+e);
            err = -1;
            e.printStackTrace();
        }
        return err;
    }

    public void renameBook(String bookUuid) {
        mBookUuid = bookUuid;

        Thread renameBookThread = new Thread(new Runnable() {

            @Override
            public void run() {
                mSyncLock.lock();
                String bookUuid = mBookUuid;

                int err = 0;
                int retry = 0;
                try {
                    // Retries up to RETRY_TIME while the rename returns nonzero; an auth exception
                    // opens the consent screen and stops retrying.
                    while (retry < RETRY_TIME) {
                        int result;
                        try {
                            result = renameBookToGoogleDrive(bookUuid);
                        } catch (UserRecoverableAuthIOException e) {
                            mService.startActivityForResult(e.getIntent(),
                                    GoogleDriveService.REQUEST_AUTHORIZATION);
                            break;
                        }
                        if (result != 0) {
                            retry ++;
                        } else {
                            break;
                        }
                    }
                } finally {
                    if (err != 0) {
                        mDbHelper.updateBookUpdateWithoutPageUpdate(bookUuid, true);
                    }
                    mSyncLock.unlock();
                }
            }
        });
        renameBookThread.start();
    }

    /**
     * Starts a new UpdateThread for the queue head; the queue must not be empty. It does not check
     * for a running thread, so a new thread waits on mSyncLock until the previous one releases it.
     */
    private void startUpload() {
        String bookUuid = mUploadingList.get(0).bookUuid;
        mBookUuid = bookUuid;
        mUploadThread = new UpdateThread(bookUuid);
        mUploadThread.start();
    }

    /**
     * Starts an upload for the given book without touching the queue.
     */
    private void startUpload(String bookUuid) {
        mBookUuid = bookUuid;
        mUploadThread = new UpdateThread(mBookUuid);
        mUploadThread.start();
    }

    /**
     * Queues a book for upload. A forced request (first == true) goes to the front and cancels the
     * running upload. A normal request first removes earlier waiting entries for the same book and
     * then appends.
     */
    public void updateBook(String bookUuid, boolean first) {
        Log.i(TAG, "#######################################################updateBook:" + first + "  uploadThread:" + mUploadThread);

        UploadInfo info = new UploadInfo();
        info.bookUuid = bookUuid;
        info.forceUpload = first;

        if (!first) {
            // Starts at index 1 when an upload thread exists and is not cancelled, because the
            // head is then the book being uploaded and must stay.
            for (int i = (mUploadThread != null && !mUploadThread.mCancel) ? 1 : 0; i<mUploadingList.size(); i++) {
                if (bookUuid.equals(mUploadingList.get(i).bookUuid)) {
                    mUploadingList.remove(i);
                }
            }
        }

        // A forced request cancels the running thread, whose entry stays in place, then goes in
        // front of it. The cancelled book ends up at index 1 and uploads again afterwards.
        if (first) {
            if (mUploadThread != null) {
                cancelUpdateBook(null, false);
            }
            mUploadingList.add(0, info);
        } else {
            mUploadingList.add(info);
        }

        // A thread is started for a forced request or when none exists, but only while no
        // foreground job has set mInterrupt. getRestoreFile, downloadFile and deleteBook restart
        // the queue head themselves when they finish; uploadFile and shareBook do not.
        if ((first && !mInterrupt) || (mUploadThread == null && !mInterrupt)) {
            Log.i(TAG, "--------------------go to upload");
            startUpload();
        }

        for (int i = 0; i < mUploadingList.size(); i++) {
            Log.i(TAG, "waiting:"+mUploadingList.get(i).bookUuid);
        }
        Log.i(TAG, "########################################################updateBook :"+mUploadingList.size());
    }

    /**
     * Pauses and cancels the book upload like getRestoreFile. It then fetches the file's metadata,
     * places the local copy inside the shared folder under the Drive title, and downloads in
     * minimum-size chunks through the resumable (non-direct) path. On failure the partial file is
     * deleted; in every case the finally block clears mInterrupt and restarts the queue.
     */
    public void downloadFile(String fileId) {
        mDownloadFileId = fileId;
        mInterrupt = true;
        cancelUpdateBook(null, false);

        mRestoreThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mSyncLock.lock();
                String fileId = mDownloadFileId;
                String filePath = null;
                try {
                    File file = service.files().get(fileId).execute();

                    // Returning here still runs the finally block, so the interrupt is cleared and
                    // uploads resume.
                    if (file == null)
                        return;
                    Log.i(TAG, "-------download file:"+file.getDownloadUrl()+"  time:"+System.currentTimeMillis());
                    filePath = resolveSharedFilePath(file.getTitle());
                    java.io.File downloadFile = new java.io.File(filePath);
                    if (!downloadFile.exists())
                        downloadFile.createNewFile();
                    mDownloadFilePath = filePath;
                    OutputStream out = new FileOutputStream(mDownloadFilePath);
                    MediaHttpDownloader downloader =
                            new MediaHttpDownloader(AndroidHttp.newCompatibleTransport(),
                                    service.getRequestFactory().getInitializer());
                    downloader.setProgressListener(new DownloadProgressListener());
                    // use direct download or not
                    downloader.setDirectDownloadEnabled(false);
                    // use chunk size or not
                    downloader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE);
                    // Progress and completion are reported by DownloadProgressListener, which
                    // reads mDownloadFilePath set above.
                    downloader.download(new GenericUrl(file.getDownloadUrl()), out);
                } catch (UserRecoverableAuthIOException e) {
                    Log.i(TAG, "UserRecoverableAuthIOException:"+e.getIntent());
                    mService.startActivityForResult(e.getIntent(),
                            GoogleDriveService.REQUEST_AUTHORIZATION);
                } catch (IOException e) {
                    Log.i(TAG, "------error "+e);
                    e.printStackTrace();
                    if (e.getClass().equals(UnknownHostException.class)
                            || (e.getLocalizedMessage() != null && e.getLocalizedMessage().equals("NetworkError"))) ;
                    // A failed download removes the partial file so a later restore does not find
                    // a truncated file.
                    if (filePath != null) {
                        java.io.File downloadFile = new java.io.File(filePath);
                        if (downloadFile.exists())
                            downloadFile.delete();
                    }
                    mService.updateError(GoogleDriveService.UPDATE_TYPE_RESTORE, null);
                } finally {
                    mInterrupt = false;
                    if (mUploadingList.size() > 0) {
                        Log.i(TAG, "#################resume upload thread");
                        startUpload();
                    }
                    mSyncLock.unlock();
                }
            }
        });
        mRestoreThread.start();
    }

    /**
     * Rejects a name whose canonical path is not strictly inside the canonical base folder. For
     * example, base "/base/" and name "../a.zip" resolves to "/a.zip", which lacks the "/base/"
     * prefix, so an IOException is thrown. The path is built by plain concatenation, so the base
     * must end in a separator. The uncanonicalised base plus name is returned.
     */
    private static String resolveSharedFilePath(String name) throws IOException {
        String base = NoteUtil.getNoteSharedFolderPath();
        java.io.File baseDir = new java.io.File(base).getCanonicalFile();
        java.io.File target = new java.io.File(base + name).getCanonicalFile();
        if (name == null || !target.getPath().startsWith(baseDir.getPath() + java.io.File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return base + name;
    }

    /**
     * A null id returns false without a request. A missing file, a trashed file or a 404 gives
     * false. An auth error opens the consent screen and gives false. Any other error is rethrown
     * to the caller.
     */
    private boolean fileExist(String fileId) throws IOException {
        boolean exist = false;
        if (fileId != null) {
            try {
                Log.i(TAG, "try root:"+fileId);
                File file = service.files().get(fileId).execute();
                if (file == null || file.getLabels().getTrashed())
                    Log.i(TAG, "root :"+fileId+" is not exist");
                else
                    exist = true;
            } catch (UserRecoverableAuthIOException e) {
                Log.i(TAG, "UserRecoverableAuthIOException:"+e.getIntent());
                mService.startActivityForResult(e.getIntent(), GoogleDriveService.REQUEST_AUTHORIZATION);
            } catch (GoogleJsonResponseException e) {
                Log.i(TAG, "----------------e:"+e);
                GoogleJsonError error = e.getDetails();
                if (error.getCode() == 404) {
                    exist = false;
                } else {
                    throw e;
                }
            } catch (IOException e) {
                Log.i(TAG, "------error "+e);
                throw e;
            }
        }
        return exist;
    }

    /**
     * Sets mInterrupt so a running book upload yields the lock between pages, but does not cancel
     * it. The thread resolves the backup folder, uploads the zip and prunes old backups, then
     * reports success or failure to the service.
     */
    public void uploadFile(String path) {
        mUploadFilePath = path;
        mInterrupt = true;

        mBackupThread = new Thread(new Runnable() {

            @Override
            public void run() {
                mSyncLock.lock();

                try {
                    String bakupRootId = NotePreferences.getStringPref(mContext,
                            "backup_root", null);

                    // A stored id is dropped when the folder is gone or trashed, which forces the
                    // search below.
                    if (!fileExist(bakupRootId)) {
                        bakupRootId = null;
                    }

                    if (bakupRootId == null) {
                        // check the folder is exist or not
                        Log.i(TAG, "query folder first");
                        // Looks only at direct children of the Drive root that are untrashed
                        // folders with the backup title. When several match, the first one listed
                        // is used and stored.
                        String queryString = "'root' in parents " +
                                "and mimeType='" + MIMETYPE_FOLDER + "' " +
                                "and trashed=false " +
                                "and title='" + NoteStoredUtil.BACKUP_FOLDER_NAME + "'";
                        FileList files = service.files().list().setQ(queryString).execute();
                        List<File> items = files.getItems();
                        if (items.size() > 0) {
                            bakupRootId = items.get(0).getId();
                            NotePreferences.setStringPref(mContext, "backup_root",
                                    bakupRootId);
                        } else {
                            // create new folder
                            Log.i(TAG, "-----create new root");
                            File body = new File();
                            body.setTitle(NoteStoredUtil.BACKUP_FOLDER_NAME);
                            body.setMimeType(MIMETYPE_FOLDER);
                            Log.i(TAG, "---start create Note folder----");
                            // No parent is set, so Drive creates the folder in the user's root.
                            File file = service.files().insert(body).execute();
                            bakupRootId = file.getId();
                            NotePreferences.setStringPref(mContext, "backup_root",
                                    bakupRootId);
                            Log.i(TAG, "-----create new root ok :"+bakupRootId);
                        }
                    }
                    // The path is read from the field only after the lock is held; a second
                    // uploadFile call before this point would replace it.
                    String filePath = mUploadFilePath;
                    java.io.File fileContent = new java.io.File(filePath);
                    Log.d(TAG, "#### fileContent :"+fileContent.getAbsolutePath());

                    // File's binary content
                    InputStreamContent mediaContent =
                            new InputStreamContent(MIMETYPE_ZIP,
                                    new BufferedInputStream(new FileInputStream(fileContent)));
                    mediaContent.setLength(fileContent.length());

                    // File's metadata.
                    File body = new File();
                    body.setTitle(fileContent.getName());
                    body.setMimeType(MIMETYPE_ZIP);
                    body.setFileSize(fileContent.length());

                    if (bakupRootId != null) {
                        body.setParents(Arrays.asList(new ParentReference().setId(bakupRootId)));
                    }

                    Log.i(TAG,"---start upload----"+fileContent.getName()+" path:"+filePath+"  size:"+fileContent.length()+"  time:"+System.currentTimeMillis());
                    Drive.Files.Insert insert = service.files().insert(body, mediaContent);
                    MediaHttpUploader uploader = insert.getMediaHttpUploader();
                    // Uses the resumable upload in minimum-size chunks so UploadProgressListener
                    // receives MEDIA_IN_PROGRESS events to forward as percentages.
                    uploader.setDirectUploadEnabled(false);
                    // set chunk size as 256K bytes
                    uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE);
                    uploader.setProgressListener(new UploadProgressListener());
                    File file = insert.execute();
                    Log.i(TAG,"--- upload over----"+file.getOriginalFilename()+ "  time:"+System.currentTimeMillis());

                    // check how many backup and delete the oldest
                    String queryString = "'" + bakupRootId + "' in parents";
                    FileList allFiles = service.files().list().setQ(queryString).execute();
                    List<File> allLists = allFiles.getItems();
                    // Only one file is deleted per upload; the loop seeds the search with the
                    // first file and keeps the smallest created date.
                    if (allLists.size() > (MAX_BACKUP_NUMBER)) {
                        String oldestFileId = null;
                        long oldestTime = 0;
                        for (int i=0;i<allLists.size(); i++) {
                            long value = allLists.get(i).getCreatedDate().getValue();
                            if (oldestFileId == null || value < oldestTime) {
                                oldestTime = value;
                                oldestFileId = allLists.get(i).getId();
                            }
                        }
                        service.files().delete(oldestFileId).execute();
                    }
                    mService.uploadComplete(GoogleDriveService.UPDATE_TYPE_BACKUP, null, null, 0, false);
                } catch (UserRecoverableAuthIOException e) {
                    Log.i(TAG, "UserRecoverableAuthIOException:"+e.getIntent());
                    mService.startActivityForResult(e.getIntent(),
                            GoogleDriveService.REQUEST_AUTHORIZATION);
                } catch (IOException e) {
                    Log.i(TAG, "------error "+e);
                    e.printStackTrace();
                    if (e.getClass().equals(UnknownHostException.class)
                            || (e.getLocalizedMessage() != null && e.getLocalizedMessage().equals("NetworkError"))) ;
                    mService.updateError(GoogleDriveService.UPDATE_TYPE_BACKUP, null);
                } finally {
                    mInterrupt = false;
                    mSyncLock.unlock();
                }
            }
        });
        mBackupThread.start();
    }

    /**
     * One queue entry per book waiting to upload; forceUpload records whether it was queued as a
     * forced request.
     */
    private class UploadInfo {
        public boolean cancel;
        public String bookUuid;
        public boolean forceUpload;
    }

    /**
     * Index 0 is the book being uploaded, or the next one to upload. An entry leaves the queue
     * when its thread succeeds without a pending interrupt or cancel, when it fails without being
     * cancelled, or when it is cancelled by uuid.
     */
    private ArrayList<UploadInfo> mUploadingList = null;
    /**
     * Reentrant, so helpers such as the share methods can lock again on the same thread. Each
     * worker holds it for its whole run, except during UpdateThread's interrupt pause.
     */
    private final ReentrantLock mSyncLock = new ReentrantLock();

    /**
     * Each run syncs one book. It refreshes the caches and ensures the root, lists remote pages,
     * deletes stale, misnamed and orphaned remote pages, and renames unchanged pages that moved.
     * It then uploads the rest, records the sync time and advances the queue. mCancel is checked
     * only between network steps, and mDelete suppresses partial-sync bookkeeping when the book is
     * being deleted.
     */
    class UpdateThread extends Thread {
        public String mUuid;
        public boolean mCancel;
        public boolean mDelete;

        public UpdateThread(String bookUuid) {
            mUuid = bookUuid;
            mCancel = false;
        }

        @Override
        public void run() {
            mSyncLock.lock();

            int err = 0;
            long update_time = 0;
            int retry = 0;
            boolean updateStarted = false;
            boolean updateCompleted = false;
            String bookUuid = mUuid;

            try {
                Log.i(TAG, "---start update book----"+bookUuid+"  root :"+mRoot+" remote :"+mFolders.size()+"  time:"+update_time+"  account:"+mCurrentAccount);
                // Caches are cleared so the listing reflects Drive as it is now, not an earlier
                // run or another book.
                mFolders.clear();
                mFiles.clear();
                mBookNameMap = NoteUtil.getAllBookNames();

                ensureRootFolder();

                FileInfo remoteInfo = null;
                retry = 0;
                boolean getRremoteFileSuccess = false;
                // Listing is retried up to RETRY_TIME with a cancel check before each try.
                // Returning on cancel still runs finally, which leaves the queue head in place.
                while (retry < RETRY_TIME) {
                    if (mCancel) {
                        Log.i(TAG, "################## Cancel Update ###############");
                        return;
                    }
                    getRremoteFileSuccess = getRemoteFiles(bookUuid);
                    if (getRremoteFileSuccess)
                        break;
                    retry++;
                }
                if (getRremoteFileSuccess) {
                    if (mCancel) {
                        Log.i(TAG, "################## Cancel Update ###############");
                        return;
                    }

                    // get all pages information needed to update
                    ArrayList<PageThumbInfo> uploadList = loadThumbnailPath(bookUuid);
                    // remove un-needed pages
                    ArrayList<Integer> noUpdatePages = new ArrayList<Integer>();
                    ArrayList<File> removeFiles = new ArrayList<File>();
                    FileInfo file = null;
                    // Treated as a map whose values are the page uuids flagged for upload.
                    HashMap<String, String> needUpdatePages = mDbHelper.getBookUpdatePages(bookUuid, true);
                    remoteInfo = mFolders.findRemoteFileByUuid(bookUuid);
                    File folder = null;
                    if (mFolders.findRemoteFileByUuid(bookUuid) != null)
                        folder = remoteInfo.remoteFile;

                    if (folder != null) {
                        // check need remove cloud files
                        boolean removeAllPages = false;
                        if (mNeedShare) {
                        }
                        HashMap<String, String> allPages = mDbHelper.getBookUpdatePages(bookUuid, false);
                        if (needUpdatePages == null)
                            needUpdatePages = new HashMap<String, String>();
                        if (allPages == null)
                            allPages = new HashMap<String, String>();

                        // Each local page (numbered i+1) with a remote file in this book's folder
                        // is handled one of three ways. A file whose title is not a number, or
                        // that is flagged, is deleted and uploaded again. An unflagged file whose
                        // number differs from i+1 is renamed, and an unflagged file is never
                        // uploaded. Pages with no remote file are uploaded later.
                        for (int i=0; i<uploadList.size(); i++) {
                            boolean needInsert = false;
                            if (uploadList.get(i) != null) {
                                if (removeAllPages) {
                                    needInsert = true;
                                } else {
                                    String pageUuid = uploadList.get(i).mPageUuid;
                                    FileInfo checkFile = mFiles.findRemoteFileByUuid(pageUuid);
                                    // The remote file must sit in this book's folder, judged by
                                    // its first parent.
                                    if (checkFile != null && checkFile.remoteFile.getParents().get(0).getId().equals(folder.getId())) {
                                        //  check page updated or deleted or changed index
                                        if (i >= mFiles.size()) {
                                            // When the local position is beyond the count of
                                            // cached remote files, the matching remote file is
                                            // deleted; since i is not added to noUpdatePages, the
                                            // page is uploaded again.
                                            checkFile.localExist = true;
                                            removeFiles.add(checkFile.remoteFile);
                                        } else {
                                            needInsert = true;
                                            checkFile.localExist = true;
                                            String remoteFileName = checkFile.remoteFile.getTitle();
                                            try {
                                                Integer.parseInt(remoteFileName);
                                            } catch (NumberFormatException e) {
                                                needInsert = true;
                                                removeFiles.add(checkFile.remoteFile);
                                                continue;
                                            }
                                            // needUpdatePages was replaced by an empty map above
                                            // when null, so here an absent uuid means the page is
                                            // unchanged.
                                            if (needUpdatePages != null && !needUpdatePages.containsValue(pageUuid)) {
                                                // no need delete this page
                                                // rename it
                                                if (Integer.parseInt(remoteFileName)-1 != i) {
                                                    // Zero-pads to three digits to match insertFile's
                                                    // naming: i=8 becomes "009", i=9 becomes "010", and
                                                    // i=99 becomes "100". For example, remote "005" at
                                                    // i=2 fails 5-1 == 2, so it is renamed "003".
                                                    if (i<9) {
                                                        checkFile.remoteFile.setTitle("00"+(i+1));
                                                    } else if (i<99){
                                                        checkFile.remoteFile.setTitle("0"+(i+1));
                                                    } else {
                                                        checkFile.remoteFile.setTitle(""+(i+1));
                                                    }
                                                    service.files().update(checkFile.remoteFile.getId(), checkFile.remoteFile).execute();
                                                    Log.i(TAG, "###update file name :"+remoteFileName+"  to:"+i);
                                                }
                                                Log.i(TAG, "no need update :" + i);
                                                noUpdatePages.add(i);
                                                needInsert = false;
                                            }
                                        }

                                        if (needInsert) {
                                            Log.i(TAG, "remove remote file :"+checkFile.remoteFile.getOriginalFilename());
                                            removeFiles.add(checkFile.remoteFile);
                                        }
                                    } else {
                                        needInsert = true;
                                    }
                                }
                            }
                        }
                        // remote pages without a local page
                        for (int i=0; i<mFiles.size(); i++) {
                            file = mFiles.get(i);
                            if (!file.localExist) {
                                removeFiles.add(file.remoteFile);
                            }
                        }
                    }
                    // Deletions go straight to Drive with files().delete, which removes the files
                    // instead of moving them to trash.
                    File removeFile = null;
                    ArrayList<String> removeFilesId = new ArrayList<String>();
                    for (int i=0; i<removeFiles.size(); i++) {
                        removeFile = removeFiles.get(i);
                        removeFilesId.add(removeFile.getId());
                    }
                    for (int i=0; i<removeFiles.size(); i++) {
                        removeFile = removeFiles.get(i);
                        service.files().delete(removeFile.getId()).execute();
                        mFiles.remove(removeFile);
                    }

                    // Only a positive count from getNeedUpdatePages marks the sync as started
                    // here. It shows the syncing notification and aligns the folder title with the
                    // local book name.
                    int updateNumber = getNeedUpdatePages(bookUuid);
                    if (updateNumber > 0)
                        updateStarted = true;
                    else
                        updateStarted = false;
                    if (updateStarted && !mCancel) {
                        showNotification(bookUuid, R.string.syncing_msg, R.string.syncing, R.drawable.indicator_uploading, false);

                        if (getRemoteFiles(bookUuid)) {
                            String bookName = getBookName(bookUuid);
                            if (folder != null && !bookName.equals(folder.getTitle())) {
                                Log.i(TAG, "---start rename book----"+bookName+"  root :"+mRoot+" remote :"+folder.getTitle());
                                folder.setTitle(bookName);
                                service.files().update(folder.getId(), folder).execute();
                            }
                        }
                    }
                    // Progress counts only pages that need upload. For example, 10 pages with 6
                    // unchanged gives total 4, so after the second upload the service gets 50.
                    // Progress is not sent after the last page; 100 comes with completion.
                    int total = uploadList.size()-noUpdatePages.size();
                    int current = 0;
                    PageThumbInfo thumbInfo;
                    for (int i=0; i<uploadList.size(); i++) {
                        thumbInfo = uploadList.get(i);
                        if (noUpdatePages.contains(i))
                            continue;
                        if (thumbInfo == null)
                            continue;
                        current++;
                        Log.i(TAG, "-----insert :"+i+"  "+uploadList.get(i).mPageThumbPath);
                        retry = 0;
                        int updates = 0;
                        // Per-page retry loop. While mInterrupt is set the thread releases
                        // mSyncLock and polls every 100 ms, which lets restore, download, backup,
                        // delete and share run mid-sync. Cancel is checked again after relocking
                        // because that job may have cancelled this book.
                        while (retry < RETRY_TIME) {
                            if (mCancel) {
                                Log.i(TAG, "################## Cancel Update ###############");
                                return;
                            }
                            if (mInterrupt) {
                                Log.i(TAG, "############### Interrupt ####################");
                                mSyncLock.unlock();
                                while (mInterrupt) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                mSyncLock.lock();
                            }
                            if (mCancel) {
                                Log.i(TAG, "################## Cancel Update ###############");
                                return;
                            }
                            if (!updateStarted) {
                                showNotification(bookUuid, R.string.syncing_msg, R.string.syncing, R.drawable.indicator_uploading, false);
                                updateStarted = true;
                            }
                            // insertFile returns 0 on success. ERROR_NETWORK waits 5 s before the
                            // next try, while ERROR_GOOGLE_IO retries at once.
                            updates = insertFile(bookUuid, thumbInfo.mPageThumbPath, thumbInfo.mPageUuid, thumbInfo.mPageNumber);
                            if (updates == 0) {
                                update_time = System.currentTimeMillis();
                                break;
                            } else if (updates == ERROR_NETWORK){
                                SystemClock.sleep(5000);
                            }
                            retry++;
                        }
                        // Adds the last result of each page. A page that still fails with
                        // ERROR_GOOGLE_IO makes err nonzero while later pages continue;
                        // ERROR_NETWORK stops the remaining pages.
                        err += updates;
                        if (updates == ERROR_NETWORK) {
                            break;
                        }
                        if (updates == 0 && i < uploadList.size()-1) {
                            mService.fileUpdating(bookUuid, GoogleDriveService.UPDATE_TYPE_BOOK, (int)(((double)current/total)*100));
                        }
                    }
                    // On success the template bitmap is freed and 100% is sent. The sync time is
                    // stored only when the book has a cached folder, falling back to now when no
                    // page was uploaded (for example, only renames or deletions). Then the book
                    // flag is cleared and completion is reported.
                    if (err == 0 && !mCancel) {
                        updateCompleted = true;
                        recyclePaperTemplate();
                        mService.fileUpdating(bookUuid, GoogleDriveService.UPDATE_TYPE_BOOK, 100);
                        if (mFolders.findRemoteFileByUuid(bookUuid) != null) {
                            if (update_time == 0) {
                                update_time = System.currentTimeMillis();
                            }
                            mDbHelper.updateBookSyncTime(bookUuid, update_time);
                        }
                        showNotification(bookUuid, R.string.sync_over_notify, R.string.sync_over_notify, R.drawable.indicator_uploaded, true);
                        mDbHelper.updateBookUpdate(bookUuid, false);
                        mDbHelper.getAllUpdateBooks().size();
                        if (mService != null)
                            mService.uploadComplete(GoogleDriveService.UPDATE_TYPE_BOOK, bookUuid, null, update_time, true);
                    }
                    Log.i(TAG, "--- update over----  time:"+update_time+"   err:"+err+"  cancel status:"+mCancel);
                } else {
                    err = -1;
                }
            } catch (UserRecoverableAuthIOException e) {
                err = -1;
                mService.startActivityForResult(e.getIntent(), GoogleDriveService.REQUEST_AUTHORIZATION);
            } catch (IOException e) {
                Log.i(TAG, "------io error "+e);
                e.printStackTrace();
                err = -1;
            } finally {
                com.galdador.android.acernote.NoteUtil.deleteAllFilesInShareFolder();
                // A sync that uploaded something but did not finish, and is not being deleted,
                // records the time of the last successful page and reports uploading as false.
                if (updateStarted && !updateCompleted && !mDelete) {
                    mDbHelper.updateBookSyncTime(bookUuid, update_time);
                    if (mService != null)
                        mService.uploading(bookUuid, false, update_time);
                }

                // On failure, unless cancelled, an error notification is shown, the service is
                // told and the book leaves the queue. mUploadThread is cleared so the next
                // updateBook can start a thread. On success the head is popped and the next book
                // starts, unless cancelled or a foreground job set mInterrupt; such a job restarts
                // the head itself.
                if (err != 0) {
                    if (!mCancel) {
                        showNotification(bookUuid, R.string.update_error, R.string.update_error, R.drawable.indicator_uploading, true);
                        mService.updateError(GoogleDriveService.UPDATE_TYPE_BOOK, bookUuid);
                        removeFromUploadingList(bookUuid);
                    }
                    mUploadThread = null;
                } else if (!mInterrupt && mUploadingList.size() > 0) {
                    if (!mCancel) {
                        mUploadingList.remove(0);
                        if (mUploadingList.size() > 0) {
                            Log.i(TAG, "-------------------next update :"+mUploadingList.get(0).bookUuid);
                            startUpload();
                        }
                    }
                }

                // An empty queue means no current thread, which lets updateBook start a fresh one.
                if (mUploadingList.size() == 0)
                    mUploadThread = null;

                Log.i(TAG, "upload finally :"+mCancel+"  waiting:"+mUploadingList.size());
                mSyncLock.unlock();
            }
        }

        /**
         * Finds this book's folder (the last cached folder whose first parent is mRoot and whose
         * uuid matches), creating it when none exists. It uploads the page as a PNG named by
         * pageNumber, records the new Drive id in the page row and caches it in mFiles. A null
         * local path means the image is built from the paper template.
         */
        private int insertFile(String bookUuid, String filePath, String pageUuid, int pageNumber) throws UserRecoverableAuthIOException {
            int err = 0;

            if (filePath != null)
                mUpdateFileUri = Uri.parse(filePath);
            else
                mUpdateFileUri = null;

            try {
                // Repeated for each page attempt, so a root folder removed mid-sync is detected
                // and replaced before the folder lookup.
                ensureRootFolder();

                File folder = null;
                if (mFolders.size() > 0) {
                    for (int i=0; i<mFolders.size(); i++) {
                        if (mFolders.get(i).remoteFile.getParents().get(0).getId().equals(mRoot) && mFolders.get(i).uuid.equals(bookUuid))
                            folder = mFolders.get(i).remoteFile;
                    }
                }
                int paperTemplate = 0;
                if (folder == null) {
                    paperTemplate = getPaperTemplateId(bookUuid);
                    Log.i(TAG, "---paper id:"+paperTemplate);
                    folder = createNewFolder(bookUuid);
                } else {
                    Log.i(TAG, "get folder :"+folder.getTitle());
                    paperTemplate = getPaperTemplateId(bookUuid);
                    Log.i(TAG, "---paper id:"+paperTemplate);
                }
                String parentId = folder.getId();

                if (mCancel) {
                    Log.i(TAG, "################## Cancel Update ###############");
                    // Returns ERROR_GOOGLE_IO on cancel; the caller's next retry pass sees mCancel
                    // and returns.
                    return ERROR_GOOGLE_IO;
                }

                String fileFullPath;
                if (filePath == null) {
                    // build the thumbnail on top of the paper template
                    fileFullPath = getPageThumbWithTemplateFilePath(paperTemplate, filePath, pageUuid);
                } else {
                    fileFullPath = filePath;
                }

                // When no image could be produced the page counts as done with nothing uploaded.
                if (fileFullPath == null)
                    return 0;

                java.io.File fileContent = new java.io.File(fileFullPath);
                Log.d(TAG, "#### fileContent :"+fileContent.getAbsolutePath());
                FileContent mediaContent = new FileContent(MIMETYPE_PNG, fileContent);

                // File's metadata.
                File body = new File();
                // Three-digit names such as 7 to "007", 42 to "042" and 123 to "123". UpdateThread
                // parses these back as integers to detect pages whose position changed.
                if (pageNumber < 10)
                    body.setTitle("00"+pageNumber);
                else if (pageNumber < 100)
                    body.setTitle("0"+pageNumber);
                else
                    body.setTitle(""+pageNumber);
                body.setMimeType(MIMETYPE_PNG);

                if (parentId != null && parentId.length() > 0) {
                    body.setParents(Arrays.asList(new ParentReference().setId(parentId)));
                }
                Log.i(TAG,"---start insert----"+fileContent.getName()+" path:"+filePath+"  time:"+System.currentTimeMillis());
                // The page row gets the new Drive id, which getRemoteFilesFromGoogleDrive later
                // uses to map remote files back to page uuids.
                File file = service.files().insert(body, mediaContent).execute();
                mDbHelper.updatePageDatabase(bookUuid, pageUuid, file.getId(), pageNumber);
                Log.i(TAG,"--- insert over----"+file.getOriginalFilename()+ "  time:"+System.currentTimeMillis());
                FileInfo newFile = new FileInfo(mUpdateFileUri, file, pageUuid);
                mFiles.add(newFile);
                Log.i(TAG, "total files  "+mFiles.size());

            } catch (UserRecoverableAuthIOException e) {
                Log.i(TAG, "UserRecoverableAuthIOException:"+e.getIntent());
                throw e;
            } catch (IOException e) {
                Log.i(TAG, "------error "+e.getClass()+"   "+e.getLocalizedMessage());
                e.printStackTrace();
                // An UnknownHostException or a "NetworkError" message is classed as a network
                // failure, which the caller retries with a delay; every other IOException becomes
                // ERROR_GOOGLE_IO.
                if (e.getClass().equals(UnknownHostException.class)
                        || (e.getLocalizedMessage() != null && e.getLocalizedMessage().equals("NetworkError"))) {
                    err = ERROR_NETWORK;
                } else {
                    err = ERROR_GOOGLE_IO;
                }
            }
            return err;
        }
    }

    /**
     * Cancels the running upload when its book is among the changed ones and removes every listed
     * book from the queue. It then restarts the queue head when possible, or clears the
     * notification when the queue is empty. The queue is filtered only while an upload thread
     * exists.
     */
    public void cancelUpdateList(ArrayList<String> changedData) {
        Log.i(TAG, "cancelUpdateList:"+changedData.size());

        if (changedData.size() > 0) {
            if (mUploadThread != null) {
                if (changedData.contains(mUploadThread.mUuid)) {
                    mUploadThread.mCancel = true;
                }
                ArrayList<UploadInfo> interruptList = new ArrayList<UploadInfo>();
                for (int i=0; i<mUploadingList.size(); i++) {
                    if (changedData.contains(mUploadingList.get(i).bookUuid))
                        interruptList.add(mUploadingList.get(i));
                }
                mUploadingList.removeAll(interruptList);

                mUploadThread.interrupt();
            }
            // A new thread starts only if the current one is absent, cancelled or finished and no
            // foreground job holds mInterrupt.
            if (mUploadingList.size() > 0 && !mInterrupt && (mUploadThread == null || mUploadThread.mCancel || !mUploadThread.isAlive())) {
                startUpload();
            } else if (mUploadingList.size() == 0) {
                NotificationManager notificationManager =
                        (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(NOTIFICATION_ID);
            }
        }
    }

    /**
     * Removes only the last matching entry; updateBook removes duplicates for normal requests, so
     * one entry per book is the usual case.
     */
    private void removeFromUploadingList(String bookUuid) {
        int target = -1;
        for (int i=0; i<mUploadingList.size(); i++) {
            if (mUploadingList.get(i).bookUuid.equals(bookUuid)) {
                target = i;
            }
        }
        if (target > -1)
            mUploadingList.remove(target);
    }

    /**
     * A null uuid cancels whatever book is running and leaves the queue and notification as they
     * are; the caller restarts it later. With a uuid, only that book's thread is cancelled and its
     * queue entry removed, then the queue restarts from the head unless a foreground operation or
     * another book's upload is running.
     */
    public void cancelUpdateBook(String bookUuid, boolean delete) {
        Log.i(TAG, "cancelUpdateBook:"+bookUuid+"  mUploadThread:"+mUploadThread);
        if (mUploadThread != null) {
            if (bookUuid == null) {
                mUploadThread.mCancel = true;
            } else {
                if (mUploadThread.mUuid.equals(bookUuid)) {
                    mUploadThread.mCancel = true;
                    mUploadThread.mDelete = delete;
                }
                removeFromUploadingList(bookUuid);
            }
            mUploadThread.interrupt();
        }
        // The queue restarts only for a cancel by uuid; null-uuid callers restart it themselves
        // once their job is done.
        if (mUploadingList.size() > 0 && !mInterrupt && bookUuid != null && (mUploadThread == null || mUploadThread.mCancel || !mUploadThread.isAlive())) {
            startUpload();
        } else if (mUploadingList.size() == 0 && bookUuid != null) {
            NotificationManager notificationManager =
                    (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Interrupts the backup thread and forgets it; mInterrupt is cleared only by that thread's own
     * finally block.
     */
    public void cancelBackup() {
        if (mBackupThread != null) {
            mBackupThread.interrupt();
        }
        mBackupThread = null;
    }

    /**
     * Restarts the queue head without waiting for the download thread to end; the new upload
     * thread waits on mSyncLock until that thread releases it.
     */
    public void cancelRestore() {
        if (mRestoreThread != null) {
            mRestoreThread.interrupt();
        }
        mRestoreThread = null;
        if (mUploadingList.size() > 0) {
            Log.i(TAG, "#################resume upload thread");
            startUpload();
        }
    }

    /**
     * Tapping opens GoogleDriveSettingActivity for the book in single-top mode. With request code
     * 0 and FLAG_UPDATE_CURRENT, all notifications share one PendingIntent whose book extra is
     * replaced each time. The message string is formatted with the book name.
     */
    @SuppressWarnings("deprecation")
    private void showNotification(String bookUuid, int contextId, int tickId, int iconId, boolean clean) {
        Intent notificationIntent = new Intent(mService, GoogleDriveSettingActivity.class);
        notificationIntent.putExtra("book_uuid", bookUuid);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent intent = PendingIntent.getActivity(mService, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(mContext)
                .setContentTitle(mContext.getResources().getString(R.string.app_name))
                .setContentText(String.format(mContext.getResources().getString(contextId), getBookName(bookUuid)))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(intent)
                .setSmallIcon(iconId);
        // A tickId of -1 skips the ticker text.
        if (tickId != -1)
            builder.setTicker(mContext.getResources().getString(tickId));
        Notification notification = builder.build();
        // clean=true makes a finished or failed notification dismiss on tap; false pins the
        // in-progress one with FLAG_NO_CLEAR until the next notification replaces it.
        notification.flags |= clean?Notification.FLAG_AUTO_CANCEL:Notification.FLAG_NO_CLEAR;

        NotificationManager notificationManager =
                (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Uses mFolders from the most recent listing without listing again, so a book whose folder is
     * not cached gets empty contact lists. Otherwise it reads the folder's permissions, keeps them
     * in mBookPermission for later unsharing, and reports every entry except the signed-in
     * account.
     */
    public void getShareContacts(String bookUuid) {
        mBookUuid = bookUuid;

        Thread getShareContactsThread = new Thread(new Runnable() {

            @Override
            public void run() {
                mSyncLock.lock();
                try {
                    String bookUuid = mBookUuid;
                    FileInfo remoteInfo = null;
                    File folder = null;
                    remoteInfo = mFolders.findRemoteFileByUuid(bookUuid);
                    if (remoteInfo != null)
                        folder = remoteInfo.remoteFile;
                    if (folder != null) {
                        PermissionList permissions = service.permissions().list(folder.getId()).execute();
                        List<Permission> items = permissions.getItems();
                        mBookPermission = items;
                        // With only one permission there are no other contacts. The arrays are
                        // sized to leave out one entry, the signed-in account's.
                        if (items.size() > 1) {
                            String[] nameList = new String[items.size()-1];
                            String[] mailList = new String[items.size()-1];
                            String[] idList = new String[items.size()-1];
                            String[] allParam;
                            int j = 0;
                            for (int i=0; i<items.size(); i++) {
                                // read the email address from the permission's JSON text
                                String owners = items.get(i).toPrettyString();
                                String email = "";
                                // The email is read by splitting the permission's JSON text on
                                // commas, finding the piece that holds the emailAddress key and
                                // taking the text after ": " without its first and last
                                // characters, the quotes.
                                allParam = owners.split(",");
                                for (int id=0; id < allParam.length; id++) {
                                    if (allParam[id].contains("\"emailAddress\":")) {
                                        String[] address = allParam[id].split(": ");
                                        email = address[1].substring(1, address[1].length()-1);
                                    }
                                }
                                Log.i(TAG, "----share contacts : "+items.get(i).getName()+"  "+email);
                                if (!email.equals(mCurrentAccount)) {
                                    nameList[j] = items.get(i).getName();
                                    // A permission without a display name is shown under its
                                    // email, and the name is also written back into the cached
                                    // permission.
                                    if (nameList[j] == null) {
                                        nameList[j] = email;
                                        items.get(i).setName(email);
                                    }
                                    mailList[j] = email;
                                    idList[j] = items.get(i).getId();
                                    j++;
                                }
                            }
                            mSharedContactId = idList;
                            mSharedContactEmail = mailList;
                            if (mService != null)
                                mService.getContacts(bookUuid, idList, nameList, mailList);
                        } else {
                            if (mService != null)
                                mService.getContacts(bookUuid, new String[0], new String[0], new String[0]);
                        }
                    } else {
                        if (mService != null)
                            mService.getContacts(bookUuid, new String[0], new String[0], new String[0]);
                    }
                } catch (UserRecoverableAuthIOException e) {
                    mService.startActivityForResult(e.getIntent(),
                            GoogleDriveService.REQUEST_AUTHORIZATION);
                } catch (IOException e) {
                    Log.i(TAG, "------error "+e);
                    e.printStackTrace();
                } finally {
                    mSyncLock.unlock();
                }
            }
        });
        getShareContactsThread.start();
    }

    /**
     * Finds the book's folder (the last match in mFolders), deletes it on Drive, then removes the
     * book and page rows and the cache entry. deleteBookComplete is reported whenever the listing
     * succeeded, even if no folder existed. Any exception except the auth one gives -1 for a
     * retry.
     */
    private int deleteBookForGoogleDrive(String bookUuid) throws UserRecoverableAuthIOException {
        int err = 0;
        try {
            if (getRemoteFiles(bookUuid)) {
                // delete folder
                FileInfo remoteInfo = null;
                File folder = null;
                int deleteTargetIndex = -1;
                for (int i=0; i<mFolders.size(); i++) {
                    if (mFolders.get(i).uuid.equals(bookUuid)) {
                        remoteInfo = mFolders.get(i);
                        folder = remoteInfo.remoteFile;
                        deleteTargetIndex = i;
                    }
                }

                if (folder != null) {
                    Log.i(TAG, "---start delete----"+folder.getId()+ "  time:"+System.currentTimeMillis());
                    service.files().delete(folder.getId()).execute();
                    mDbHelper.deleteBookDatabase(bookUuid);
                    mDbHelper.deletePagesDatabase(bookUuid);
                    Log.i(TAG, "--- delete over----  time:"+System.currentTimeMillis());
                    mFolders.remove(deleteTargetIndex);
                }
                mService.deleteBookComplete(bookUuid);
            }
        } catch (UserRecoverableAuthIOException e) {
            throw e;
        } catch (IOException e) {
            Log.i(TAG, "------io error "+e);
            e.printStackTrace();
            err = -1;
        } catch (Exception e) {
            Log.i(TAG, "------error "+e);
            e.printStackTrace();
            err = -1;
        }
        return err;
    }

    /**
     * Sets mInterrupt first so a running upload yields the lock. Inside the lock it cancels the
     * book's upload with delete=true, which skips that thread's partial-sync bookkeeping and drops
     * its queue entry. Because mInterrupt is still set, that cancel does not restart the queue;
     * the finally block does.
     */
    public void deleteBook(String bookUuid) {
        mBookUuid = bookUuid;
        mInterrupt = true;
        Thread deleteBookThread = new Thread(new Runnable() {

            @Override
            public void run() {
                mSyncLock.lock();
                String bookUuid = mBookUuid;
                cancelUpdateBook(bookUuid, true);
                int err = -1;
                int retry = 0;
                try {
                    while (retry < RETRY_TIME) {
                        try {
                            err = deleteBookForGoogleDrive(bookUuid);
                        } catch (UserRecoverableAuthIOException e) {
                            mService.startActivityForResult(e.getIntent(),
                                    GoogleDriveService.REQUEST_AUTHORIZATION);
                            break;
                        }
                        if (err != 0) {
                            retry ++;
                        } else {
                            break;
                        }
                    }
                } finally {
                    mInterrupt = false;
                    if (mUploadingList.size() > 0) {
                        Log.i(TAG, "#################resume upload thread");
                        startUpload();
                    }
                    mSyncLock.unlock();
                }
            }
        });
        deleteBookThread.start();

    }

    /**
     * Stores auto-sync on with the given period; getAllAutoSyncBook and getBook read it back.
     */
    public void enableAutoSync(String bookUuid, long frequency) {
        mDbHelper.updateBookSyncFrequency(bookUuid, true, frequency);
    }

    public void disableAutoSync(String bookUuid) {
        mDbHelper.updateBookSyncFrequency(bookUuid, false, 0);
    }

    /**
     * Pairs a remote Drive file with an app uuid: the book uuid for folders, and the page uuid for
     * pages (null when the page's Drive id is not in the database). UpdateThread sets localExist
     * to mark remote pages that still have a local page.
     */
    private class FileInfo {
        public Uri localFileUri;
        public File remoteFile;
        public String uuid;
        public boolean localExist;

        public FileInfo(Uri fileUri, File remoteFile, String fileUuid) {
            localFileUri = fileUri;
            this.remoteFile = remoteFile;
            uuid = fileUuid;
            localExist=false;
        }
    }

    /**
     * Only contains is overridden, matching by Drive id for FileInfo or File, by local Uri, or by
     * uuid for a String. indexOf, remove and the rest keep ArrayList's default identity
     * comparison.
     */
    private class SyncFileList<E> extends ArrayList<E> {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean contains(Object object) {
            boolean contained = false;
            if (object == null) {
                contained = false;
            } else if (object instanceof FileInfo) {
                for (int i=0; i<size(); i++) {
                    if (((FileInfo)object).remoteFile.getId().equals(((FileInfo)get(i)).remoteFile.getId())) {
                        contained = true;
                        break;
                    }
                }
            } else if (object instanceof File) {
                for (int i=0; i<size(); i++) {
                    if (((FileInfo)get(i)).remoteFile != null &&
                            ((File)object).getId().equals(((FileInfo)get(i)).remoteFile.getId())) {
                        contained = true;
                        break;
                    }
                }
            } else if (object instanceof Uri) {
                for (int i=0; i<size(); i++) {
                    if (((FileInfo)get(i)).localFileUri != null && ((Uri)object).equals(((FileInfo)get(i)).localFileUri)) {
                        contained = true;
                        break;
                    }
                }
            } else if (object instanceof String) {
                // A String matches an entry's uuid only when that entry has a remote file;
                // getRemoteFiles and getRemoteFilesFromGoogleDrive use this to skip fetching a
                // book whose folder is already cached.
                for (int i=0; i<size(); i++) {
                    if (((FileInfo)get(i)).remoteFile != null && ((String)object).equals(((FileInfo)get(i)).uuid)) {
                        contained = true;
                        break;
                    }
                }
            }
            return contained;
        }

        /**
         * Returns the first entry whose uuid equals the argument, or null for a null uuid or no
         * match.
         */
        public FileInfo findRemoteFileByUuid(String uuid) {
            if (uuid != null) {
                for (int i=0; i<size(); i++) {
                    if (uuid.equals(((FileInfo)get(i)).uuid))
                        return (FileInfo)get(i);
                }
                return null;
            }
            return null;
        }

        /**
         * Returns the first entry whose remote file has the given Drive id; each entry must have a
         * non-null remote file.
         */
        public FileInfo findRemoteFileByDriveId(String driveId) {
            if (driveId != null) {
                for (int i=0; i<size(); i++) {
                    if (driveId.equals(((FileInfo)get(i)).remoteFile.getId()))
                        return (FileInfo)get(i);
                }
                return null;
            }
            return null;
        }
    }

    /**
     * Has two modes. For a book it runs only when the root is known, the book has a stored Drive
     * id, its folder is not cached and a client exists; it then caches the folder and its
     * untrashed children. For restore it resolves the backup folder and sends parallel name, id
     * and size arrays of backup files to the service, or three nulls when no backup folder exists.
     */
    private void getRemoteFilesFromGoogleDrive(int updateType, String bookUuid, String bookId)
            throws IOException {
        if (updateType == GoogleDriveService.UPDATE_TYPE_BOOK && mRoot != null && bookId != null
                && !mFolders.contains(bookUuid) && service != null) {
            Log.i(TAG, "--------root :"+mRoot+" at "+System.currentTimeMillis()+"   db:"+mDbHelper);

            String queryString = "'"+mRoot+"'"+" in parents";

            Log.i(TAG, "--------get folder "+bookId+" at : "+ System.currentTimeMillis());
            com.google.api.services.drive.model.File folderdata  = service.files().get(bookId).execute();
            FileInfo myData = null;
            if (folderdata != null) {
                myData = new FileInfo(null, folderdata, bookUuid);
                // Trashed folders are left out of the cache, so a trashed book folder makes
                // insertFile create a new one.
                if (!folderdata.getLabels().getTrashed() && !mFolders.contains(myData)) {
                    mFolders.add(myData);
                }
            }

            String bookQuery = "'"+bookId+"'"+" in parents";

            Log.i(TAG, "--------get file list with query "+queryString+" at : "+ System.currentTimeMillis());
            FileList files = service.files().list().setQ(""+bookQuery).execute();
            List<File> items = files.getItems();
            FileInfo updateFile;
            HashMap<String, String> allPages = mDbHelper.getBookUpdatePages(bookUuid, false);
            for (int i=0;i<items.size(); i++) {
                Log.i(TAG,"===============get file==========="+items.get(i).getTitle()+" id :"+items.get(i).getId());
                if (allPages != null) {
                    // Here the page map is looked up by Drive file id and yields the page uuid.
                    // Remote files without a record get a null uuid; UpdateThread then finds no
                    // local page for them and deletes them.
                    updateFile = new FileInfo(null, items.get(i), allPages.get(items.get(i).getId()));
                } else {
                    updateFile = new FileInfo(null, items.get(i), null);
                }
                if (!items.get(i).getLabels().getTrashed() && !mFiles.contains(updateFile)) {
                    mFiles.add(updateFile);
                }
            }

            Log.i(TAG, "--------file list :"+mFiles.size()+" at "+System.currentTimeMillis());
        } else if (updateType == GoogleDriveService.UPDATE_TYPE_RESTORE) {
            String bakupRootId = NotePreferences.getStringPref(mContext,
                    "backup_root", null);

            // A stale stored id is also cleared in preferences; an id found by the search below is
            // used but not saved.
            if (!fileExist(bakupRootId)) {
                bakupRootId = null;
                NotePreferences.setStringPref(mContext, "backup_root",
                            null);
            }

            if (bakupRootId == null) {
                // check the folder is exist or not
                Log.i(TAG, "query folder first");
                String queryString = "'root' in parents " +
                        "and mimeType='" + MIMETYPE_FOLDER + "' " +
                        "and trashed=false " +
                        "and title='" + NoteStoredUtil.BACKUP_FOLDER_NAME + "'";
                FileList files = service.files().list().setQ(queryString).execute();
                List<File> items = files.getItems();
                if (items.size() > 0) {
                    bakupRootId = items.get(0).getId();
                }
            }

            if (bakupRootId != null) {
                // get backup files
                String queryString = "'" + bakupRootId + "' in parents and trashed=false";
                FileList fileList = service.files().list().setQ(queryString).execute();
                List<File> items = fileList.getItems();
                String[] fileNameList;
                String[] fileIdList;
                long[] fileSizeList;
                int restoreFiles = 0;
                // only files with ".RN" in the title are listed for restore
                for (int i=0;i<items.size(); i++) {
                    if (items.get(i).getTitle().contains(".RN")) {
                        restoreFiles ++;
                    }
                }
                // Counting first sizes the arrays exactly, and the same title test in both loops
                // keeps the three arrays index-aligned.
                fileNameList = new String[restoreFiles];
                fileIdList = new String[restoreFiles];
                fileSizeList = new long[restoreFiles];
                int index = 0;
                for (int i=0;i<items.size(); i++) {
                    if (items.get(i).getTitle().contains(".RN")) {
                        fileNameList[index] = items.get(i).getTitle();
                        fileIdList[index] = items.get(i).getId();
                        fileSizeList[index] = items.get(i).getFileSize();
                        index++;
                    }
                }
                mService.getRestoreList(fileNameList, fileIdList, fileSizeList);
            } else {
                // no backup
                Log.i(TAG, "----------NO DATA");
                mService.getRestoreList(null, null, null);
            }
        }
    }

    // try catch getRemoteFilesFromGoogleDrive
    private boolean getRemoteFiles(String bookUuid) throws UserRecoverableAuthIOException  {
        // Returns true when a client exists and no non-auth IOException occurred. That includes a
        // book with no name, which needs nothing fetched, and a book whose folder is already
        // cached. Returns false with no client or after a logged IOException.
        boolean getRremoteFileSuccess = false;
        try {
            if (service != null) {
                String bookName = getBookName(bookUuid);
                if (bookName == null)
                    getRremoteFileSuccess = true;
                else if (mRoot == null || !mFolders.contains(bookUuid)) {
                    Log.i(TAG,"-------start get book : "+bookUuid);
                    String bookId = null;
                    String rootId = null;
                    // The root and folder ids come from the book's row; setRoodId adopts the root
                    // only when none is cached and drops it if trashed.
                    Cursor c = mDbHelper.getBookData(bookUuid);
                    if (c != null && c.moveToFirst()) {
                        rootId = c.getString(NoteDataSQLite.INDEX_COLUMN_PARENTID);
                        bookId = c.getString(NoteDataSQLite.INDEX_COLUMN_DRIVEID);
                    }
                    if (c != null)
                        c.close();
                    setRoodId(rootId);
                    getRemoteFilesFromGoogleDrive(GoogleDriveService.UPDATE_TYPE_BOOK, bookUuid, bookId);
                }
                getRremoteFileSuccess = true;
            }
        } catch (UserRecoverableAuthIOException e) {
            Log.i(TAG, "UserRecoverableAuthIOException:"+e.getIntent());
            throw e;
        } catch (IOException e) {
            Log.i(TAG, "------error "+e);
            e.printStackTrace();
        }
        return getRremoteFileSuccess;
    }

    private String getPageThumbWithTemplateFilePath(int paper, String sketchPath, String pageUuid) {
        Log.d(TAG, "#### getPageThumbWithTemplateFilePath called....");

        // The template bitmap loads once and is reused for every page until recyclePaperTemplate,
        // so paper matters only on the first call after a recycle.
        if (mPaperTemplateBitmap == null)
            mPaperTemplateBitmap = NoteUtil.getPaperTemplateBitmap(mContext.getResources(), paper);

        return NoteUtil.genPageThumbWithPaperTemplate(getPaperBmp(), sketchPath, pageUuid);
    }

    private Bitmap mPaperTemplateBitmap = null;
    private void recyclePaperTemplate() {
        if (mPaperTemplateBitmap != null &&  !mPaperTemplateBitmap.isRecycled()) {
            mPaperTemplateBitmap.recycle();
            mPaperTemplateBitmap = null;
        }
    }

    private Bitmap getPaperBmp() {
        // Each page draws on a mutable ARGB_8888 copy so the cached template is left unchanged.
        return mPaperTemplateBitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Keeps the cached root if Drive still has it. Otherwise it adopts the first untrashed parent
     * id among the book rows, and failing that creates a root folder in the Drive root and saves
     * its id in preferences. Errors are only logged, so mRoot can remain null.
     */
    private void ensureRootFolder() {
        try {
            if (!fileExist(mRoot))
                mRoot = null;
            Log.i(TAG, "-------------mRoot:"+mRoot+"   service:"+service);
            if (mRoot == null && service != null) {
                Cursor c = mDbHelper.getAllBookData();
                if (c != null && c.moveToFirst()) {
                    do {
                        String rootId = c.getString(NoteDataSQLite.INDEX_COLUMN_PARENTID);
                        File file = service.files().get(rootId).execute();
                        if (file != null && !file.getLabels().getTrashed()) {
                            mRoot = rootId;
                            return;
                        }
                    } while (c.moveToNext());
                }
                if (c != null)
                    c.close();

                // Reached only when no book row gave a usable root, so a new top-level folder is
                // created.
                File body = new File();
                body.setTitle(NoteStoredUtil.ROOT_FOLDER_NAME);
                body.setMimeType(MIMETYPE_FOLDER);
                Log.i(TAG, "---start create Note folder----"+service);
                File file = service.files().insert(body).execute();
                if (file != null) {
                    mRoot = file.getId();
                    NotePreferences.setStringPref(mContext, "drive_root", mRoot);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Create root folder fail..." + e);
            e.printStackTrace();
        }
    }

    /**
     * Reloads names when the book is unknown, creates the folder under mRoot, and records the
     * folder and root ids in the book row so later listings find it. The new folder is added to
     * mFolders.
     */
    private File createNewFolder(String bookUuid) throws IOException {
        String folderName = getBookName(bookUuid);
        if (folderName == null) {
            mBookNameMap = NoteUtil.getAllBookNames();
            folderName = getBookName(bookUuid);
        }

        // File's metadata.
        File body = new File();
        body.setTitle(folderName);
        body.setMimeType(MIMETYPE_FOLDER);
        body.setParents(Arrays.asList(new ParentReference().setId(mRoot)));
        Log.i(TAG, "---start create book folder----"+folderName);
        File file = service.files().insert(body).execute();
        mDbHelper.updateBookDatabase(bookUuid, file.getId(), mRoot);
        FileInfo newFolder = new FileInfo(null, file, bookUuid);
        mFolders.add(newFolder);
        Log.i(TAG, "----share : "+mSharedContactName+" type : "+mShareType );
        return file;
    }

    /**
     * With no cached root it adopts the given id and checks it on Drive, clearing it if trashed; a
     * cached root is checked the same way. Auth errors propagate, and other IOExceptions are
     * swallowed, leaving mRoot as set.
     */
    private void setRoodId(String root) throws UserRecoverableAuthIOException {
        try {
            File file = null;
            if (mRoot == null) {
                mRoot = root;
                if (mRoot == null && service != null) {
                    // File's metadata.
                    File body = new File();
                    body.setTitle(NoteStoredUtil.ROOT_FOLDER_NAME);
                    body.setMimeType(MIMETYPE_FOLDER);
                    Log.i(TAG, "---start get Note folder----");
                    file = service.files().get("0").execute();
                } else {
                    file = service.files().get(mRoot).execute();
                    if (file == null || file.getLabels().getTrashed())
                        mRoot = null;
                }
            } else {
                file = service.files().get(mRoot).execute();
                if (file == null || file.getLabels().getTrashed())
                    mRoot = null;
            }
        } catch (UserRecoverableAuthIOException e) {
            Log.i(TAG, "UserRecoverableAuthIOException:"+e.getIntent());
            throw e;
        } catch (IOException e) {
        }
    }

    /**
     * One local page: its uuid, thumbnail path (null means build from the paper template) and page
     * number.
     */
    private class PageThumbInfo {
        public String mPageThumbPath = null;
        public String mPageUuid = null;
        public int mPageNumber = 0;

        public PageThumbInfo(String pageUuid, String pageThumbPath, int pageNumber) {
            mPageUuid = pageUuid;
            mPageThumbPath = pageThumbPath;
            mPageNumber = pageNumber;
        }
    }

    /**
     * Reads "Page_Uuid" and "Page_Thumbnail" from each map. Page numbers are list position plus
     * one, so numbering follows the order NoteUtil returns.
     */
    private ArrayList<PageThumbInfo> loadThumbnailPath(String bookUuid) {
        ArrayList<PageThumbInfo> pageThumbInfoList = new ArrayList<PageThumbInfo>();
        ArrayList<HashMap<String, Object>> bookInfoList = NoteUtil.getPagesThumbnailInfo(bookUuid, 1);

        for (int i = 0; i < bookInfoList.size(); i++) {
            HashMap<String, Object> bookInfo = bookInfoList.get(i);
            PageThumbInfo pageInfo = new PageThumbInfo((String)bookInfo.get("Page_Uuid")
                    , (String)bookInfo.get("Page_Thumbnail"), i+1);
            Log.i(TAG,"### Page uuid: " + bookInfo.get("Page_Uuid"));
            pageThumbInfoList.add(pageInfo);
        }
        return pageThumbInfoList;
    }
}
