/*
 * Runs the Android service that keeps note books in sync with Google Drive, sitting between bound
 * UI clients, file-change events and a shared GoogleDriveSyncer. Clients call the AIDL stub
 * returned by onBind, and the syncer reports progress back through public callbacks that fan out
 * to registered listeners. onStartCommand handles action intents for login, upload, share, rename,
 * scheduled sync, network changes and account checks. File events for page thumbnails, deleted
 * books and deleted pages mark work in the syncer. Per-book auto-sync alarms live in mSyncBooks;
 * stopSync and resumeSync move them to and from mWaitingList, cancelling or re-arming the
 * repeating alarms.
 */
package com.galdador.android.acernote.googledrive;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.data.DataConstants;
import com.galdador.android.acernote.fileobserver.FileObserverServiceConnection;
import com.galdador.android.acernote.fileobserver.NotifyObject;
import com.galdador.android.acernote.fileobserver.NotifyObject.NOTIFY_OBJECT;
import com.galdador.android.acernote.fileobserver.ObserverAction;
import com.galdador.android.acernote.fileobserver.ObserverAction.ACTION;
import com.galdador.android.acernote.fileobserver.ObserverEventInfo;
import com.galdador.android.acernote.ui.AcerStyleDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Bound and started service; onCreate must run before any binder call or start command, since they
 * all go through the syncer it creates.
 */
public class GoogleDriveService extends Service {
	/**
	 * Action strings accepted by onStartCommand; several others are declared here but not matched
	 * in this class.
	 */
	public final static String ACTION_LOGIN = "com.galdador.android.acernote.action.login";
	public final static String ACTION_SYNC = "com.galdador.android.acernote.action.sync";
	public final static String ACTION_SHARE = "com.galdador.android.acernote.action.share";
	public final static String ACTION_RENAME = "com.galdador.android.acernote.action.rename";
	public final static String ACTION_STOP_SYNC = "com.galdador.android.acernote.action.stop.sync";
	public final static String ACTION_RESUME_SYNC = "com.galdador.android.acernote.action.resume.sync";
	public final static String ACTION_DELETE = "com.galdador.android.acernote.action.delete";
	public final static String ACTION_UPDATE_ACCOUNT = "com.galdador.android.acernote.action.update.account";
	public final static String ACTION_INIT = "com.galdador.android.acernote.action.init";
	public final static String ACTION_CHANGE_ACCOUNT = "com.galdador.android.acernote.action.change.account";
	public final static String ACTION_NETWORK_CHANGED = "com.galdador.android.acernote.action.network";
	public final static String ACTION_GET_CONTACT = "com.galdador.android.acernote.action.get.contact";
	public final static String ACTION_UPLOAD_COMPLETED = "com.galdador.android.acernote.action.upload.completed";
	public final static String ACTION_DELETE_COMPLETED = "com.galdador.android.acernote.action.delete.completed";
	public final static String ACTION_UPLOAD = "com.galdador.android.acernote.action.upload";
	public final static String ACTION_CANCEL_SYNC = "com.galdador.android.acernote.action.cancel.sync";
	public final static String ACTION_SET_ALARM = "com.galdador.android.acernote.action.set.alarm";
	public final static String ACTION_ADD_PAGE = "com.galdador.android.acernote.action.add.page";
	public final static String ACTION_UPDATING_PAGE = "com.galdador.android.acernote.action.updating.page";
	public final static String ACTION_PAPER_CHANGED = "com.galdador.android.acernote.action.paperchanged";

	/**
	 * EXTRA_SYNC_FREQUENCY and EXTRA_FREQUENCY use the same key, so either name reads the same
	 * extra.
	 */
	public final static String EXTRA_BOOKUUID = "book_uuid";
	public final static String EXTRA_ACCOUNTNAME = "accountName";
	public final static String EXTRA_CONTACT_NAME = "contact_name";
	public final static String EXTRA_CONTACT_EMAIL = "contact_email";
	public final static String EXTRA_CONTACT_ID = "contact_id";
	public final static String EXTRA_SYNC_FREQUENCY = "frequency";
	public final static String EXTRA_SYNC_TIME = "sync_time";
	public final static String EXTRA_FREQUENCY = "frequency";
	public final static String EXTRA_LAST_UPDATE = "last_update";
	public final static String EXTRA_FORCE_UPDATE = "force_update";
	public final static String EXTRA_AUTOSYNC = "auto_sync";
	public final static String EXTRA_PAGE = "page";

	/**
	 * Intervals in milliseconds for repeating alarms, e.g. hourly is 60*60*1000 = 3,600,000 and
	 * daily is 86,400,000.
	 */
	public final static long FREQUENCY_HOURLY = 60 * 60 * 1000L;
	public final static long FREQUENCY_DAILY = 60 * 60 * 24 * 1000L;
	public final static long FREQUENCY_WEEKLY = 60 * 60 * 24 * 7 * 1000L;
	public final static long FREQUENCY_BIWEEKLY = 60 * 60 * 24 * 14 * 1000L;
	public final static long FREQUENCY_MONTHLY = 60 * 60 * 24 * 30 * 7000L;

	/**
	 * Choices indexed 0 to 3 as hourly, daily, weekly and biweekly.
	 */
	public final static long[] FREQUENCY = { FREQUENCY_HOURLY, FREQUENCY_DAILY,
			FREQUENCY_WEEKLY, FREQUENCY_BIWEEKLY };

	/**
	 * Static, so it is shared by every instance of the service; assigned in onCreate and closed in
	 * onDestroy.
	 */
	private static GoogleDriveSyncer mSyncer;

	private GoogleDriveReceiver mReceiver;

	/**
	 * Books whose repeating sync alarm is currently armed, keyed by book uuid.
	 */
	private HashMap<String, SyncInfo> mSyncBooks = new HashMap<String, SyncInfo>();
	/**
	 * Books whose alarm is paused; resumeSync moves them back into mSyncBooks and re-arms them.
	 */
	private HashMap<String, SyncInfo> mWaitingList = new HashMap<String, SyncInfo>();
	private FileObserverServiceConnection mFileObserverServiceConnection = null;

	private static final String TAG = "GoogleDriveService";

	public static final int REQUEST_ACCOUNT_PICKER = 1001;
	public static final int REQUEST_AUTHORIZATION = 1002;
	public static final int LISTENER_ID = 0;
	
	public static final int UPDATE_TYPE_BOOK = 2001;
	public static final int UPDATE_TYPE_BACKUP = 2002;
	public static final int UPDATE_TYPE_RESTORE = 2003;
	
	/**
	 * Values returned by getSyncStatus; SYNC_ERROR is never produced by it.
	 */
	public static final int SYNC_ERROR = -1;
	public static final int UNSYNC = 0;
	public static final int SYNCING = 1;
	public static final int SYNCED = 2;

	private AcerStyleDialog mNoNetworkDialog;

	/**
	 * Created when the service object is built, which happens on the main thread, so runnables
	 * posted here run there even when the caller is a binder thread.
	 */
	private Handler mHandler = new Handler();

    /**
     * While true, handleEvent ignores every file event, so files written during a restore are not
     * queued as page edits.
     */
    private boolean mStartRestore = false;
	
	/**
	 * Remote listeners; every iteration and change holds its lock because binder calls and syncer
	 * callbacks can arrive on different threads.
	 */
	private List<IGoogleDriveServiceListener> mListeners = new ArrayList<IGoogleDriveServiceListener>();
	
	private IGoogleDriveBackupListener mBackupListener = null;
	private IGoogleDriveRestoreListener mRestoreListener = null;

	public GoogleDriveService() {
	}

	/**
	 * Binder interface handed to clients by onBind; most calls forward straight to mSyncer.
	 */
	private IGoogleDriveService.Stub mService = new IGoogleDriveService.Stub() {
		@Override
		public void addListener(IGoogleDriveServiceListener listener)
				throws RemoteException {
			synchronized (mListeners) {
				mListeners.add(listener);
			}
		}

		@Override
		public void removeListener(IGoogleDriveServiceListener listener)
				throws RemoteException {
			synchronized (mListeners) {
				// Matches on the underlying binder rather than the proxy object, so a listener
				// passed in a later call still matches its earlier registration; every matching
				// entry is removed.
				Iterator<IGoogleDriveServiceListener> it = mListeners.iterator();
				while (it.hasNext()) {
					if (it.next().asBinder() == listener.asBinder()) {
						it.remove();
					}
				}
			}
		}

		@Override
		public int getUpdateBooks() {
			// Returns only the count of books the syncer lists as needing upload.
			ArrayList<String> books = mSyncer.getAllNeedUpdateBook();
			return books.size();
		}

		@Override
        public void requestUpdate(String bookUuid, boolean force) {
            // When offline, the dialog is posted to the main thread because this binder call runs
            // on a binder thread.
            if (NoteUtil.isOnline(GoogleDriveService.this, true)) {
                mSyncer.updateBook(bookUuid, force);
            } else {
                mHandler.post(new Runnable() {
                    public void run() {
                        GoogleDriveService.this.showNoNetworkDialog();
                    }
                });
            }
		}
		
		@Override
		public void requestUpdateAllBooks() {
		    if (NoteUtil.isOnline(GoogleDriveService.this, true)) {
		        ArrayList<String> books = mSyncer.getAllNeedUpdateBook();
                // Queues each pending book without forcing, pausing 50 ms between books on the
                // calling thread, so 10 books block the caller for at least 500 ms.
                for (int booknum = 0; booknum < books.size(); booknum++) {
                    mSyncer.updateBook(books.get(booknum), false);
                    SystemClock.sleep(50);
                }
            } else {
                mHandler.post(new Runnable() {
                    public void run() {
                        GoogleDriveService.this.showNoNetworkDialog();
                    }
                });
            }
		}

		// Maps the syncer's pending page count to a status: e.g. -1 gives UNSYNC, 0 gives SYNCED,
		// 3 gives SYNCING.
		public int getSyncStatus(String bookUuid) {
			int remoteBookCount = mSyncer.getNeedUpdatePages(bookUuid);

			int status = SYNCED;
			if (remoteBookCount < 0)
				status = UNSYNC;
			else if (remoteBookCount > 0)
				status = SYNCING;

			return status;
		}

		@Override
		public boolean login() throws RemoteException {
			return mSyncer.login();
		}

		@Override
		public String getAccountName() throws RemoteException {
			return mSyncer.getAccount();
		}

		@Override
		public void setAccount(String accountName) throws RemoteException {
			mSyncer.setAccount(accountName);
		}

		@Override
		public void getBookInfo(String bookUuid) throws RemoteException {
			mSyncer.getBook(bookUuid);
		}

		@Override
		public void getShareContactInfo(String bookUUid)
				throws RemoteException {
			mSyncer.getShareContacts(bookUUid);
		}

		@Override
		public void cancelUpdate(String bookUuid) throws RemoteException {
			mSyncer.cancelUpdateBook(bookUuid, false);
		}

		@Override
		public void enableAutoSync(String bookUuid, long frequency)
				throws RemoteException {
			mSyncer.enableAutoSync(bookUuid, frequency);
		}

		@Override
		public void disableAutoSync(String bookUuid) throws RemoteException {
			mSyncer.disableAutoSync(bookUuid);

			// Besides disabling in the syncer, drops the book from mSyncBooks and cancels its
			// alarm; an entry held only in mWaitingList is left there.
			SyncInfo info = mSyncBooks.get(bookUuid);
			if (info != null) {
				mSyncBooks.remove(bookUuid);
				PendingIntent syncIntent = getSyncBookIntent(info.mBookUuid);
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(syncIntent);
			}
		}

		@Override
		public int getRemoteBookCount(String bookUuid) throws RemoteException {
			return mSyncer.getNeedUpdatePages(bookUuid);
		}

		@Override
		public void showNoNetworkDialog() throws RemoteException {
			mHandler.post(new Runnable() {
				public void run() {
					GoogleDriveService.this.showNoNetworkDialog();
				}
			});
		}

		@Override
		public void requestDeleteBook(String bookUuid) throws RemoteException {
		}

		@Override
		public void requestAddPage(String bookUuid, String pageUuid)
				throws RemoteException {
			// After recording the page, every listener is told the book is not uploading, with
			// time 0; a listener that throws is skipped.
			mSyncer.addNewPage(bookUuid, pageUuid);
			synchronized (mListeners) {
				for (IGoogleDriveServiceListener l : mListeners) {
					try {
						l.onUploadingBook(bookUuid, false, 0);
					} catch (RemoteException e) {
					}
				}
			}
		}
		
		@Override
		public void requestRearrangePage(String bookUuid)
				throws RemoteException {
			mSyncer.rearrangePage(bookUuid);
			synchronized (mListeners) {
				for (IGoogleDriveServiceListener l : mListeners) {
					try {
						l.onUploadingBook(bookUuid, false, 0);
					} catch (RemoteException e) {
					}
				}
			}
		}

		@Override
		public void setBackupListener(IGoogleDriveBackupListener listener)
				throws RemoteException {
			mBackupListener = listener;
			
		}

		@Override
		public void removeBackupListener() throws RemoteException {
			mBackupListener = null;
		}

		@Override
		public void setRestoreListener(IGoogleDriveRestoreListener listener)
				throws RemoteException {
			mRestoreListener = listener;
		}

		@Override
		public void removeRestoreListener() throws RemoteException {
			mRestoreListener = null;
		}

		@Override
		public void startBackup(String localFilePath) throws RemoteException {
			mSyncer.uploadFile(localFilePath);
		}

		@Override
		public void startRestore(String fileId) throws RemoteException {
			// The flag is set even when fileId is null, which still suppresses file events until a
			// cancel, error or completion clears it.
			mStartRestore = true;
			if (fileId != null) {
				mSyncer.downloadFile(fileId);
			}
		}

		@Override
		public void getRestoreList() throws RemoteException {
			mSyncer.getRestoreFile();
		}

		@Override
		public void cancelRestore() throws RemoteException {
		    mStartRestore = false;
			mSyncer.cancelRestore();
		}

		@Override
		public void cancelBackup() throws RemoteException {
			mSyncer.cancelBackup();
		}

		@Override
		public void restoreCompleted() throws RemoteException {			
			// Clears all pending book updates, moves armed alarms to the waiting list via
			// stopSync, then empties that list, so no alarm from before the restore is re-armed.
			mSyncer.removeAllUpdateBook();
			stopSync();
			mWaitingList.clear();
			mStartRestore = false;
            Log.i(TAG, "-------restoreCompleted");
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		// Obtains the shared syncer with this service as both context and callback target and
		// attempts login immediately.
		mSyncer = GoogleDriveSyncer.getInstance(this, this);
		mSyncer.login();

		// Registers for screen on and off broadcasts at runtime; onDestroy unregisters the same
		// receiver.
		if (mReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			intentFilter.addAction(Intent.ACTION_SCREEN_ON);

			mReceiver = new GoogleDriveReceiver();
			registerReceiver(mReceiver, intentFilter);
		}

		// Loads the auto-sync books from the syncer and re-arms them at once, without the
		// screen-on check used by ACTION_INIT.
		if (mWaitingList.size() == 0) {
			mWaitingList = mSyncer.getAllAutoSyncBook(false);
			if (mWaitingList.size() > 0) {
				resumeSync();
			}
		}

		// The callback and the watched event list are set up before bind is called for the Google
		// Drive notify object.
		mFileObserverServiceConnection = new FileObserverServiceConnection();
		mFileObserverServiceConnection.attach(this);

		mFileObserverServiceConnection
				.setCallback(new FileObserverServiceConnection.Callback() {

					@Override
					public void onServiceReady() {
					}

					@Override
					public void onEvent(ObserverEventInfo event) {
						Log.d(TAG,
								"onEvent handleEvent, Action is "
										+ event.getObserverAction().mAction
												.toString());
						handleEvent(event);
					}
				});

		setNoteDataObserverListener();
		mFileObserverServiceConnection
				.bind(LISTENER_ID,
						NotifyObject.NOTIFY_OBJECT.NOTIFY_GOOGLEDRIVE);
	}

	protected void handleEvent(ObserverEventInfo eventinfo) {
		Log.d(TAG,
				"handleEvent, Action is "
						+ eventinfo.getObserverAction().mAction.toString());
		String[] filePath;
		String path = "";
		String pageUuid = "";
		// Events are dropped entirely while a restore is running.
		if(!mStartRestore){
    		switch (eventinfo.getObserverAction().mAction) {

    		case MODIFY_PAGE_THUMBNAIL:
    			String bookUuid = eventinfo.getBookUuid();
    			String bookPath = "";
    			// Splits the path on the book's normal-thumbnail folder plus "/" and joins what
    			// follows, e.g. "<folder>/p1.png" splits to "" and "p1.png", giving "p1.png"; a
    			// path without that folder yields an empty string.
    			filePath = eventinfo.getPath().split(
    					NoteUtil.getBookFolderPath(bookUuid)
    							+ DataConstants.FOLDER_THUMBNAIL_PAGE_NORMAL + "/");
    			for (int i = 1; i < filePath.length; i++) {
    				bookPath = bookPath + filePath[i];
    			}
    
    			// Strips a four-character ".png" or ".jpg" suffix or a five-character ".byte"
    			// suffix to get the page uuid; any other name leaves it empty and nothing is
    			// marked.
    			if (bookPath.endsWith(".png") || bookPath.endsWith(".jpg")) {
    				pageUuid = bookPath.substring(0, bookPath.length() - 4);
    			} else if (bookPath.endsWith(".byte")) {
    				pageUuid = bookPath.substring(0, bookPath.length() - 5);
    			}
    			Log.i(TAG, "Modify :" + eventinfo.getPath() + "  pageUuid:"
    					+ pageUuid);
    			if (!pageUuid.equals("")) {
    				Log.i(TAG, "MODIFY_PAGE_THUMBNAIL:" + pageUuid);
    				mSyncer.setUpdatePage(bookUuid, pageUuid);
    				uploading(bookUuid, false, 0);
    			}
    
    			break;
    		case DELETE_BOOKS:
    			ArrayList<String> bookUuids = eventinfo.getBookUuidList();
    			// Cancels all listed books in one call before the per-book cleanup.
    			mSyncer.cancelUpdateList(bookUuids);
    			for (String bookId : bookUuids) {
    
    				Log.i(TAG, "DELETE_BOOK:" + bookId);
    
    				mSyncer.deleteUpdateBook(bookId);
    				mSyncer.disableAutoSync(bookId);
    
    				SyncInfo info = mSyncBooks.get(bookId);
    				if (info != null) {
    					mSyncBooks.remove(bookId);
    					PendingIntent syncIntent = getSyncBookIntent(info.mBookUuid);
    					AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    					alarmManager.cancel(syncIntent);
    				}
    
    				// Removing from the waiting list stops a later resumeSync from re-arming an
    				// alarm for a deleted book.
    				mWaitingList.remove(bookId);
    			}
    
    			break;
    		case DELETE_PAGE:
    			String book_id = eventinfo.getBookUuid();
    			String page_id;
    			String book_path = NoteUtil.getBookFolderPath(book_id);
    
    			if (book_path != null && eventinfo.getPath() != null) {
    				Log.i(TAG, "DELETE_PAGE :" + book_id + "  path:"
    						+ eventinfo.getPath());
    				// Takes the part of the path after the book folder; only a single segment with
    				// no "/" is treated as a page id, so "p1" is used and "p1/x" is ignored.
    				String[] pathTmp = eventinfo.getPath().split(book_path);
    				path = "";
    				for (int i = 1; i < pathTmp.length; i++) {
    					path = path + pathTmp[i];
    				}
    				String[] temp = path.split("/");
    				if (temp.length == 1)
    					page_id = path;
    				else {
    					page_id = "";
    				}
    				Log.i(TAG, "Delete :" + eventinfo.getPath() + "  pageUuid:"
    						+ page_id);
    				// Deletions of the thumbnail folders themselves are not page deletions and are
    				// skipped.
    				if (!page_id.equals("")
    						&& !page_id
    								.equals(DataConstants.FOLDER_THUMBNAIL_PAGE_NORMAL)
    						&& !page_id
    								.equals(DataConstants.FOLDER_THUMBNAIL_PAGE_MINI)
    						&& !page_id
    								.equals(DataConstants.FOLDER_THUMBNAIL_PAGE_MICRO)) {
    					mSyncer.deleteUpdatePage(book_id, page_id);
    					uploading(book_id, false, 0);
    				}
    			}
    			break;
    
    		default:
    			break;
    		}
		}
	}

	private void setNoteDataObserverListener() {

		// The three actions handled by handleEvent are the only ones registered for this service.
		List<ObserverAction> syncAction = new ArrayList<ObserverAction>();
		syncAction.add(new ObserverAction(ACTION.MODIFY_PAGE_THUMBNAIL));
		syncAction.add(new ObserverAction(ACTION.DELETE_BOOKS));
		syncAction.add(new ObserverAction(ACTION.DELETE_PAGE));

		mFileObserverServiceConnection.addObsevationEvent(new NotifyObject(
				NOTIFY_OBJECT.NOTIFY_GOOGLEDRIVE_OBJECT), syncAction);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "onDestroy");

		// Teardown mirrors onCreate: receiver, then file observer callback and binding, then the
		// shared syncer.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}

		if (mFileObserverServiceConnection != null) {
			mFileObserverServiceConnection.setCallback(null);
			mFileObserverServiceConnection.unbind(LISTENER_ID,
					NOTIFY_OBJECT.NOTIFY_GOOGLEDRIVE);
			mFileObserverServiceConnection = null;
		}

		// Closes the static syncer even though another instance could later obtain it again
		// through getInstance.
		mSyncer.close();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mService;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// START_STICKY is returned on every path, so after being killed the system restarts the
		// service and may call this with a null intent.
		if (intent == null || intent.getAction() == null) {
			return Service.START_STICKY;
		}
		String action = intent.getAction();
		if (action.equals(ACTION_LOGIN)) {
			String accountName = intent.getStringExtra(EXTRA_ACCOUNTNAME);
			mSyncer.setAccount(accountName);

		} else if (action.equals(ACTION_INIT)) {
			if (mWaitingList.size() == 0) {
				mWaitingList = mSyncer.getAllAutoSyncBook(false);
				if (mWaitingList.size() > 0) {
					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					if (pm.isScreenOn()) {
						resumeSync();
					}
				}
			}
		} else if (action.equals(ACTION_UPLOAD)) {
			String bookUuid = intent.getStringExtra(EXTRA_BOOKUUID);
			boolean forceUpdate = intent.getBooleanExtra(EXTRA_FORCE_UPDATE,
					false);

			// Without a network or a book uuid the request is dropped; forceUpdate is also passed
			// to the online check.
			if (!NoteUtil.isOnline(this, forceUpdate) || bookUuid == null) {
				return Service.START_STICKY;
			} else {
				// Listeners hear uploading=true before the syncer starts the update.
				uploading(bookUuid, true, 0);
				mSyncer.updateBook(bookUuid, forceUpdate);
				// Advances the stored next sync time, e.g. an upload at time T with an hourly
				// frequency stores T + 3,600,000, which resumeSync later uses as the alarm start.
				SyncInfo info = mSyncBooks.get(bookUuid);
				if (info != null) {
					info.mSyncTime = System.currentTimeMillis()
							+ info.mFrequency;
				}
			}
		} else if (action.equals(ACTION_SHARE)) {
			String bookUuid = intent.getStringExtra(EXTRA_BOOKUUID);
			String[] contact_name = intent
					.getStringArrayExtra(EXTRA_CONTACT_NAME);
			String[] contact_email = intent
					.getStringArrayExtra(EXTRA_CONTACT_EMAIL);
			String[] contact_id = intent.getStringArrayExtra(EXTRA_CONTACT_ID);

			if (bookUuid != null) {
				mSyncer.shareBook(contact_id, contact_name, contact_email,
						bookUuid, 1);
			}
		} else if (action.equals(ACTION_RENAME)) {
			String bookUuid = intent.getStringExtra(EXTRA_BOOKUUID);

			if (bookUuid != null) {
				if (mSyncer.isInit()) {
					mSyncer.setUpdateBook(bookUuid);
					uploading(bookUuid, false, 0);
				}
			} else {
				return Service.START_STICKY;
			}
		} else if (action.equals(ACTION_SYNC)) {
			String bookUuid = intent.getStringExtra(EXTRA_BOOKUUID);
			long syncTime = intent.getLongExtra(EXTRA_SYNC_TIME, 0);

			// A sync time of 0 or less means no alarm is set; an existing entry keeps its stored
			// sync time and only takes the new frequency, while the alarm itself starts at the
			// given time.
			if (syncTime > 0) {
				long frequency = intent.getLongExtra(EXTRA_SYNC_FREQUENCY, 0);
				SyncInfo temp = mSyncBooks.get(bookUuid);
				if (temp != null) {
					temp.mFrequency = frequency;
				} else {
					SyncInfo info = new SyncInfo(bookUuid, syncTime, frequency);
					mSyncBooks.put(bookUuid, info);
				}

				setSyncAlarm(bookUuid, syncTime, frequency);
			}
		} else if (action.equals(ACTION_STOP_SYNC)) {
			stopSync();
		} else if (action.equals(ACTION_RESUME_SYNC)) {
			resumeSync();
		} else if (action.equals(ACTION_CANCEL_SYNC)) {
			String bookUuid = intent.getStringExtra(EXTRA_BOOKUUID);
			// Same cleanup as the binder disableAutoSync: alarm cancelled and entry removed from
			// mSyncBooks.
			mSyncer.disableAutoSync(bookUuid);

			SyncInfo info = mSyncBooks.get(bookUuid);
			if (info != null) {
				mSyncBooks.remove(bookUuid);
				PendingIntent syncIntent = getSyncBookIntent(info.mBookUuid);
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(syncIntent);
			}
		} else if (action.equals(ACTION_DELETE)) {
			String bookUuid = intent.getStringExtra(EXTRA_BOOKUUID);
			if (bookUuid != null) {
				// The entry is removed from mSyncBooks, but its alarm is not cancelled here.
				mSyncer.deleteBook(bookUuid.toString());
				mSyncBooks.remove(bookUuid);
			}

		} else if (action.equals(ACTION_CHANGE_ACCOUNT)) {
			mSyncer.changeAccount();
		} else if (action.equals(ACTION_UPDATE_ACCOUNT)) {

			// When the account check fails, alarms are stopped and the waiting list cleared so
			// nothing resumes.
			if (!mSyncer.checkAccount()) {
				stopSync();
				mWaitingList.clear();
			}
		} else if (intent.getAction().equals(ACTION_NETWORK_CHANGED)) {
			// Re-arms paused alarms when online and pauses them otherwise, then tells every
			// listener to refresh all books.
			if (NoteUtil.isOnline(this, false)) {
				resumeSync();
			} else {
				stopSync();
			}
			uploadingAll();
		} else if (action.equals(ACTION_PAPER_CHANGED)) {
			String bookUuid = intent.getStringExtra(EXTRA_BOOKUUID);
			if (bookUuid != null) {
				// Marks an update using the book uuid in place of the page uuid.
				mSyncer.setUpdatePage(bookUuid, bookUuid);
				uploading(bookUuid, false, 0);
			}
		}

		return Service.START_STICKY;
	}

	public void startActivityForResult(Intent i, int requestCode) {
		synchronized (mListeners) {
			for (IGoogleDriveServiceListener l : mListeners) {
				try {
					// Dead binders are skipped and a RemoteException from one listener does not
					// stop the others.
					if (l.asBinder().isBinderAlive()) {
						l.startActivityForResult(i, requestCode);
					}
				} catch (RemoteException e) {
				}
			}
		}
	}

	public void initComplete(String bookUuid, boolean autoSync, long frequency,
			long updateTime) {
		synchronized (mListeners) {
			for (IGoogleDriveServiceListener l : mListeners) {
				try {
					if (l.asBinder().isBinderAlive()) {
						l.onLoadBookComplete(bookUuid, autoSync, frequency,
								updateTime);
					}
				} catch (RemoteException e) {
				}
			}
		}
	}

	public void initAutoSync() {
		// stopSync first moves unsynced armed books into the waiting list, which is then discarded
		// and replaced by the syncer's list; alarms re-arm only if the screen is on.
		stopSync();
		mWaitingList.clear();
		mWaitingList = mSyncer.getAllAutoSyncBook(false);
		if (mWaitingList.size() > 0) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (pm.isScreenOn()) {
				resumeSync();
			}
		}
	}

	public void fileUpdating(String bookUuid, int updateType, int persent) {

		switch (updateType) {
		case UPDATE_TYPE_BOOK:
			// google drive service to NoteLists
			try {
				// The try surrounds the whole loop, so a RemoteException from one listener stops
				// delivery to those after it.
				synchronized (mListeners) {
					for (IGoogleDriveServiceListener l : mListeners) {
						if (l.asBinder().isBinderAlive()) {
							l.onFileUpdate(bookUuid, persent);
						}
				}
			}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		case UPDATE_TYPE_BACKUP:
			// google drive service to Backup
			try {
				if (mBackupListener != null) {
					// Locks on the listener object itself; if the field is cleared after the null
					// check, the call still goes to the object that was checked.
					synchronized (mBackupListener) {
						mBackupListener.onUploadProgress(persent);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		case UPDATE_TYPE_RESTORE:
			// google drive service to Restore
			try {
				if (mRestoreListener != null) {
					synchronized (mRestoreListener) {
						mRestoreListener.onDownloadProgress(persent);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	public void updateError(int updateType, String bookuuid) {
		switch (updateType) {
		case UPDATE_TYPE_BOOK:
			// google drive service to NoteLists
			try {
				synchronized (mListeners) {
					for (IGoogleDriveServiceListener l : mListeners) {
						if (l.asBinder().isBinderAlive()) {
							l.onUpdateError(bookuuid);
						}
					}
				}
			} catch (RemoteException e) {
				mStartRestore = false;
				e.printStackTrace();
			}
			break;
		case UPDATE_TYPE_BACKUP:
			// google drive service to Backup
			try {
				if (mBackupListener != null) {
					synchronized (mBackupListener) {
						mBackupListener.onUpdateError();
					}
				}

			} catch (RemoteException e) {
				mStartRestore = false;
				e.printStackTrace();
			}
			break;
		case UPDATE_TYPE_RESTORE:
			// google drive service to Restore
			try {
				if (mRestoreListener != null) {
					synchronized (mRestoreListener) {
						mRestoreListener.onDownloadError();
					}
				}
				// Only a restore error clears the restore flag after a successful callback; the
				// book and backup cases clear it only when the callback throws.
				mStartRestore = false;
			} catch (RemoteException e) {
				mStartRestore = false;
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	public void uploading(String bookUuid, boolean state, long lastUpdate) {

		synchronized (mListeners) {
			for (IGoogleDriveServiceListener l : mListeners) {
				try {
					if (l.asBinder().isBinderAlive()) {
						l.onUploadingBook(bookUuid, state, lastUpdate);
					}
				} catch (RemoteException e) {
				}
			}
		}
	}

	public void uploadingAll() {

		synchronized (mListeners) {
			for (IGoogleDriveServiceListener l : mListeners) {
				try {
					if (l.asBinder().isBinderAlive()) {
						l.onUploadingAll();
					}
				} catch (RemoteException e) {
				}
			}
		}
	}

	public void uploadComplete(int updateType, String bookUuid,
			String localFilePath, long updateTime, boolean needSync) {
		switch (updateType) {
		case UPDATE_TYPE_BOOK:
			try {
				synchronized (mListeners) {
					for (IGoogleDriveServiceListener l : mListeners) {
						if (l.asBinder().isBinderAlive()) {
							l.onUploadBookComplete(bookUuid, updateTime, needSync);
						}
					}
				}
			} catch (RemoteException e) {
				mStartRestore = false;
				e.printStackTrace();
			}
			break;
		case UPDATE_TYPE_BACKUP:
			try {
				if (mBackupListener != null) {
					synchronized (mBackupListener) {
						mBackupListener.onUploadComplete();
					}
				}
				
			} catch (RemoteException e) {
				mStartRestore = false;
				e.printStackTrace();
			}
			break;
		case UPDATE_TYPE_RESTORE:
			try {
				if (mRestoreListener != null) {
					synchronized (mRestoreListener) {
						mRestoreListener.onDownloadComplete(localFilePath);
					}
				}
			} catch (RemoteException e) {
				mStartRestore = false;
				e.printStackTrace();
			}
			break;
		}
	}

	public void deleteBookComplete(String bookUuid) {
		synchronized (mListeners) {
			for (IGoogleDriveServiceListener l : mListeners) {
				try {
					if (l.asBinder().isBinderAlive()) {
						l.onDeleteBookComplete(bookUuid);
					}
				} catch (RemoteException e) {
				}
			}
		}
	}

	public void getContacts(String bookUuid, String[] contact_id,
			String[] contact_name, String[] contact_email) {
		synchronized (mListeners) {
			for (IGoogleDriveServiceListener l : mListeners) {
				try {
					if (l.asBinder().isBinderAlive()) {
						l.onLoadContact(bookUuid, contact_id, contact_name,
								contact_email);
					}
				} catch (RemoteException e) {
				}
			}
		}
	}

	public void getRestoreList(String[] fileName, String[] fileId,
			long[] fileSize) {
		// Copies the field first so a concurrent removeRestoreListener cannot null it between the
		// check and the call.
		IGoogleDriveRestoreListener listener = mRestoreListener;
		if (listener == null) {
			return;
		}
		synchronized (listener) {
			try {
				listener.onGetDownloadList(fileName, fileId, fileSize);
			} catch (RemoteException e) {
			}
		}

	}

	private PendingIntent getSyncBookIntent(String bookUuid) {
		Intent syncIntent = new Intent(ACTION_UPLOAD);
		syncIntent.setClass(this, GoogleDriveReceiver.class);
		// Using the book uuid as a category makes each book's PendingIntent distinct, since intent
		// matching compares categories while request code and action are the same; cancel then
		// finds exactly that book's alarm.
		syncIntent.addCategory(bookUuid);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
				syncIntent, 0);
		return pendingIntent;
	}

	/**
	 * Only books not yet marked synced are kept in the waiting list, and their alarms are
	 * cancelled; synced ones are dropped entirely when mSyncBooks is cleared.
	 */
	private void stopSync() {
		Iterator<SyncInfo> it = mSyncBooks.values().iterator();
		while (it.hasNext()) {
			SyncInfo info = it.next();
			if (!info.mSynced) {

				Log.i(TAG, "waiting fre:" + info.mFrequency);

				mWaitingList.put(info.mBookUuid, info);

				PendingIntent syncIntent = getSyncBookIntent(info.mBookUuid);
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(syncIntent);
			}
		}
		mSyncBooks.clear();
	}

	private void resumeSync() {
		if (mWaitingList.size() == 0) {
			return;
		}

		// mSyncBooks is cleared before the waiting entries are moved in, so afterwards it holds
		// exactly the resumed books.
		mSyncBooks.clear();
		Iterator<SyncInfo> it = mWaitingList.values().iterator();
		while (it.hasNext()) {
			SyncInfo info = it.next();

			Log.i(TAG, "resume fre:" + info.mFrequency);

			mSyncBooks.put(info.mBookUuid, info);

			setSyncAlarm(info.mBookUuid, info.mSyncTime, info.mFrequency);
		}
		mWaitingList.clear();
	}

	private void setSyncAlarm(String bookUuid, long syncTime, long frequency) {
		PendingIntent syncIntent = getSyncBookIntent(bookUuid);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Cancelling first replaces any alarm already set for this book instead of stacking a
		// second one.
		alarmManager.cancel(syncIntent);
		// Wall-clock alarm that wakes the device at syncTime and repeats every frequency ms,
		// sending ACTION_UPLOAD to GoogleDriveReceiver.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, syncTime,
				frequency, syncIntent);
	}

	private void showNoNetworkDialog() {

		// Built once and reused; later calls only show it again if hidden.
		if (mNoNetworkDialog == null) {
			mNoNetworkDialog = new AcerStyleDialog(this,
					R.string.no_network,
					1);

			// The system-alert window type lets this dialog appear from a service, which has no
			// activity window of its own.
			mNoNetworkDialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

			mNoNetworkDialog.show();
			mNoNetworkDialog.setText(R.string.no_network_signal_msg);

			Button okBtn = (Button) mNoNetworkDialog
					.findViewById(R.id.dialog_body_button_ok);
			okBtn.setText(R.string.btn_ok);
			okBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mNoNetworkDialog.dismiss();
				}

			});

			Button cancelBtn = (Button) mNoNetworkDialog
					.findViewById(R.id.dialog_body_button_cancel);
			cancelBtn.setText(R.string.btn_cancel);

			cancelBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mNoNetworkDialog.dismiss();
				}

			});
		}

		// On the first call the dialog is already showing, so this only re-shows a dialog that was
		// dismissed.
		if (mNoNetworkDialog.isShowing() == false) {
			mNoNetworkDialog.show();
		}
	}
}
