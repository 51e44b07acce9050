package com.galdador.android.acernote.ui;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.galdador.android.acernote.GlobalApp;
import com.galdador.android.acernote.NotePreferences;
import com.galdador.android.acernote.NoteStoredUtil;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.WalledGarden;
import com.galdador.android.acernote.data.NoteCompress;
import com.galdador.android.acernote.data.NoteDecompress;
import com.galdador.android.acernote.googledrive.GoogleDriveService;
import com.galdador.android.acernote.googledrive.IGoogleDriveBackupListener;
import com.galdador.android.acernote.googledrive.IGoogleDriveRestoreListener;
import com.galdador.android.acernote.googledrive.IGoogleDriveService;
import com.galdador.android.acernote.googledrive.IGoogleDriveServiceListener;
import com.galdador.android.service.aidl.IAcerCloudBackupListener;
import com.galdador.android.service.aidl.IAcerCloudRestoreListener;
import com.galdador.android.service.aidl.IAcerCloudService;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Also acts as the OnListSelectedListener for every AcerStyleListDialog it opens. Picks come back
 * through onSelected with the request id the dialog was built with: 0 for a backup destination, 1
 * for a restore source and 2 for a restore file. It is also the View.OnClickListener for the
 * privacy link.
 */
public class AppSettingsActivity extends Activity implements AcerStyleListDialog.OnListSelectedListener,
    View.OnClickListener{

    private static String TAG = "AppSettingsActiviy";
    /**
     * onCreate binds the mA_Service connection only when this is true; mA_Service is assigned
     * nowhere but in that connection's onServiceConnected.
     */
    private boolean mEnableAcerCloudService = false;

    /**
     * Adapter behind the restore-file list. setSelectRestoreFileList builds a fresh one over
     * mRestoreFileList each time it runs, and updateCheckedState keeps its selected position in
     * step with the checked row.
     */
    private BackupFilesAdapter mBackupFilesAdapter;

    /**
     * Request codes used as Message.what for mProgressHandler and as request ids for dialogs. The
     * first three equal the ids given to AcerStyleListDialog (0 storage for backup, 1 storage for
     * restore, 2 file pick), which is how onSelected's case labels 0, 1 and 2 line up with them.
     */
    public static final int REQ_SAVE_TO_DESTS = 0;
    public static final int REQ_RESTORE_FROM_DESTS = 1;
    public static final int REQ_RESTORE_FROM_FILE = 2;
    /**
     * The what for download progress from either remote service. mProgressHandler halves its
     * percent, so the download fills 0–50, and at 50 it starts unpacking the file named in
     * msg.obj.
     */
    public static final int REQ_RESTORE_FROM_DRIVE = 3;

    /**
     * The what codes for mErrorsHandler only. They overlap the REQ_ values above numerically but
     * never meet them, since the two handlers are separate.
     */
    public static final int REQ_SHOW_BACKUP_DRIVE_ERR = 0;
    public static final int REQ_SHOW_RESTORE_DRIVE_ERR = 1;
    public static final int REQ_SHOW_ACER_CLOUD_UNAVAILABLE_DIALOG = 3;

    /**
     * Further mProgressHandler codes. REQ_DISMISS_PROGRESS just closes the progress dialog, and
     * REQ_RESTORE_CANCEL drives the roll-back progress dialog shown after a restore is cancelled.
     */
    public static final int REQ_DISMISS_PROGRESS = 4;
    public static final int REQ_RESTORE_CANCEL = 5;

    /**
     * Result codes carried in Message.arg2. mProgressHandler sends any negative value to
     * postErrorHandle, whose switch handles these three negatives and only logs any other value.
     */
    public static final int NO_ERROR = 0;
    public static final int ERROR_NO_SPACE = -1;
    public static final int ERROR_INVALID_FORMAT = -2;
    public static final int ERROR_UNKNOW = -99;

    /**
     * Compared with mBackupOrRestore, which onSelected copies from the list dialog's request id,
     * so these must keep the values 0 and 1 given to the storage list dialog.
     */
    private static final int ACT_BACKUP = 0;
    private static final int ACT_RESTORE = 1;

    /**
     * Built by Arrays.asList, whose list has a fixed size. showStorageListDialog therefore copies
     * it into an ArrayList before removing the SD card entry, since remove on the fixed list
     * throws UnsupportedOperationException.
     */
    private List<String> mStorageItems;
    /**
     * Rows for the restore-file dialog. Local rows hold {file name, info line}. Rows from either
     * remote list callback hold {file name, info line, drive id, size in bytes as text}, and
     * handleRestoreFromFile reads indexes 2 and 3 only for source 2.
     */
    private ArrayList<String[]> mRestoreFileList;
    /**
     * Scratch list of parsed backup files, newest first after sorting. sortBackupFiles and both
     * onGetDownloadList callbacks clear and refill it, and clearBackupFiles empties it after
     * pruning, so it holds only the latest listing.
     */
    private ArrayList<BackupFileInfo> mSortedBackupList = new ArrayList<BackupFileInfo>();

    private static final String FILE_FORMAT_SEPARATOR = "  |  ";
    private static final String FILE_FORMAT_DESTINATION_STRING = "yyyy/MM/dd HH:mm";
    /**
     * Formats a file's parsed save time for the second line of a restore row. That line reads the
     * time, then FILE_FORMAT_SEPARATOR, then the count cut from the file name.
     */
    private static final SimpleDateFormat FILE_FORMAT_DESTINATION = new SimpleDateFormat(FILE_FORMAT_DESTINATION_STRING);
    /**
     * Length of the name prefix before the count: 15 for the time pattern plus 1 for the "_" after
     * it, so 16. With RN_FORMAT_LENGTH of 3, a 21-character name ending in "12.RN" gives
     * substring(16, 18), which is "12".
     */
    private static final int TIME_FORMAT_LENGTH = "yyyyMMdd_HHmmss".length() +1;	// "_"
    private static final int RN_FORMAT_LENGTH = ".RN".length();
    private TextView mBuildVer;
    private TextView mPrivacy;

    /**
     * One field per kind of dialog. Each show method replaces the previous instance, and onDestroy
     * dismisses the ones still showing so their windows are not left attached to a destroyed
     * activity.
     */
    private AcerStyleDialog mInfoDialog = null;
    private AcerStyleDialog mCancelDialog = null;
    private AcerStyleDialog mCompletedDialog = null;
    private AcerStyleDialog mProgressDialog = null;
    private AcerStyleDialog mErrorDialog = null;
    private AcerStyleDialog mInstallCloudServiceDialog = null;
    private AcerStyleDialog mNoAcerCloudPcDialog = null;
    private AcerStyleDialog mAcerCloudUnavailableDialog = null;

    private AcerStyleListDialog mSelectStorageListDialog = null;
    private AcerStyleListDialog mSelectRestoreFileDialog = null;

    /**
     * Spinner shown while a remote file list loads. mUpdateSelectFileListRunnable or
     * showRestoreErrorDialog dismisses it and sets it back to null.
     */
    private AcerStyleProgressBar mLoadingProgressBar = null;

    /**
     * These point into the current progress dialog. showProgressDialog reassigns both, and
     * mProgressHandler writes the percent into them on every update.
     */
    private ProgressBar mProgressBar = null;
    private TextView mProgressPercentStr = null;
    /**
     * Zip thread of the running backup, or null. The cancel, error and network-loss paths
     * interrupt it and delete its output file before dropping it.
     */
    private NoteCompress mBackupTask = null;

    /**
     * Unzip thread of the running restore. finalizeDecompressTask only drops this reference.
     */
    private NoteDecompress mRestoreTask = null;
    /**
     * The row widget that is checked now. updateCheckedState unchecks it before checking the new
     * row, so it must already be set, which the first-layout listener in setSelectRestoreFileList
     * does.
     */
    private Checkable currentCheckedItem;

    /**
     * Destination index of the backup in progress (0–3), or -1. mProgressHandler reads it to
     * decide whether to halve the percent and when to start an upload, and the Drive backup
     * listener checks it before reporting errors.
     */
    private int mSaveToDest = -1;
    /**
     * Source index of the restore in progress, or -1. mProgressHandler sets it to 3 when any
     * download completes, so the unzip phase after a download maps to the upper half of the bar.
     */
    private int mRestoreFromSource = -1;
    /**
     * Folder of the chosen restore source. handleRestoreFromFile appends the file name to it
     * directly, so the path it holds is expected to end with a separator. It is also the folder
     * checked for free space before restoring.
     */
    private String mRestoreFrom;
    /**
     * Main-thread Handler that the remote list callbacks use to post
     * mUpdateSelectFileListRunnable.
     */
    private Handler mHandler = new Handler();
    /**
     * Whether the last storage list included the SD card row. onSelected uses it to map visible
     * positions back to destination indexes.
     */
    private boolean mSdcardMounted = false;
    private Context mActivityContext = null;

    /**
     * Request of the completed dialog now showing. Its OK button ends the processes only when this
     * is REQ_RESTORE_FROM_DESTS.
     */
    private int mCompletedCode = -1;

    //implement google drive function
    private PendingIntent mNotificationContentIntent;
    private String mAppName;
    /**
     * Set and cleared by the two ServiceConnection objects. onDestroy unbinds a connection only
     * when its flag is true.
     */
    private boolean mGServiceConnected = false;
    private boolean mAServiceConnected = false;

    /**
     * A single notification slot for the whole screen. Every showNotification cancels and reposts
     * under this id, and cancel(NOTIFICATION_ID) clears whatever is current.
     */
    private static final int NOTIFICATION_ID = 1234567;
    private static final int NOTIFICATION_INTENT_REQUEST_CODE = 1234567;
    private NotificationManager mNotificationManager;
    private Bitmap mNotificationLargeIcon;
    private Resources mResources = null;

    /**
     * Remote interfaces set in onServiceConnected and null until then. onDestroy sets mG_Service
     * back to null after removing its listener.
     */
    private IGoogleDriveService mG_Service;
    private IAcerCloudService mA_Service;
    /**
     * Non-null exactly while registered. The register and unregister helpers check this, so they
     * never register a receiver twice or unregister one that is absent.
     */
    private AccountChangeReceiver mAccountChangeReceiver = null;
    private ConnectionChangeReceiver mConnectionChangeReceiver = null;

    /**
     * Remote path reported by mA_Service through onUploadFilePath. showCompletedDialog shows it in
     * place of the local path for destination 3.
     */
    private String mAcerCloudBackupPath;
    /**
     * Connectivity probe thread that reports to WalledGardenHandler through a Messenger; null when
     * none is running.
     */
    private WalledGarden mWalledGardenThread;

    /**
     * Handshake for uploads to destination 3, which need both the zip to reach 50% and the probe
     * to answer 1. Whichever comes second starts the upload. mProgressHandler sets ZIP_COMPLETED
     * when the probe has not answered yet, and WalledGardenHandler sets NETWORK_CONNECTED when the
     * zip is not done.
     */
    private enum BackupState {
    	WAIT,
    	NETWORK_CONNECTED,
    	ZIP_COMPLETED
    }
    /**
     * Null until checkNetworkStatus first sets WAIT.
     */
    private BackupState mBackupState;

    /**
     * Two-line single-choice adapter for the restore-file list. Each item is one mRestoreFileList
     * row, with index 0 as the title and index 1 as the detail line.
     */
    static class BackupFilesAdapter extends ArrayAdapter<String[]>{
        class Holder{
            TextView fileNameView;
            TextView fileInfoView;
            CheckedTextView checkedTextView;
        }

        private int mResource;
        /**
         * Row drawn as checked; 0 matches the row that the first-layout listener checks.
         */
        private int mSelectedPosition = 0;

        public BackupFilesAdapter(Context context, int resource, List<String[]> objects){
            super(context, resource, objects);
            mResource = resource;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given. The Holder is found through the view's tag
            // and created on the first bind; it is stored back with setTag at the end so later
            // binds skip the findViewById calls.
            if(convertView == null){
                convertView = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
            }
            Holder holder = (Holder) convertView.getTag();
            if(holder == null){
                holder = new Holder();
                holder.fileNameView = (TextView) convertView.findViewById(R.id.filename);
                holder.fileInfoView = (TextView) convertView.findViewById(R.id.file_info);
                holder.checkedTextView = (CheckedTextView) convertView.findViewById(R.id.checktextview);
            }
            String[] data = getItem(position);
            holder.fileNameView.setText(data[0]);
            holder.fileInfoView.setText(data[1]);
            // Set on every bind, not just for the selected row, because a recycled view may still
            // carry the checked state of the row it showed before.
            holder.checkedTextView.setChecked(position == mSelectedPosition);
            convertView.setTag(holder);
            return convertView;
        }

        /**
         * Does not call notifyDataSetChanged. updateCheckedState flips the visible checkboxes
         * itself, and this value only matters when rows are bound again.
         */
        public void setSelectedPosition(int position){
            mSelectedPosition = position;
        }
    }

    /**
     * Receives results of activities started through mGoogleDriveListener.startActivityForResult.
     * An account pick resumes the Drive flow that was waiting: if mSaveToDest is 2 the backup
     * starts, otherwise if mRestoreFromSource is 2 the file list is requested again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        try {
            switch(requestCode){
                case GoogleDriveService.REQUEST_ACCOUNT_PICKER:
                    // Only an OK result with extras counts. A missing account name ends here
                    // without a retry.
                    if(resultCode == RESULT_OK && data != null && data.getExtras() != null){
                        String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        if(account!= null){
                            if(mSaveToDest == 2){
                                mG_Service.setAccount(account);
                                saveToStorage(mSaveToDest);
                            }else if(mRestoreFromSource == 2){
                                mG_Service.setAccount(account);
                                getRestoreFileList(mRestoreFromSource);
                            }
                        }
                    }else{
                        // The picker was cancelled or returned nothing, so the restore-file dialog
                        // waiting for the list is closed; no list will arrive for it.
                        if(mSelectRestoreFileDialog != null){
                            mSelectRestoreFileDialog.dismiss();
                            mSelectRestoreFileDialog = null;
                        }
                    }
                    break;
                case GoogleDriveService.REQUEST_AUTHORIZATION:
                    // When authorization is refused, login() is called again rather than dropping
                    // the Drive flow.
                    if(resultCode != RESULT_OK){
                        mG_Service.login();
                    }
                    break;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the fixed parts of the screen, then binds the Drive service; the mA_Service
     * connection is bound only when mEnableAcerCloudService is true. Binding is asynchronous, so
     * mG_Service stays null until onServiceConnected, which is why handleSaveTo and
     * getRestoreFileList check it before logging in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_settings);

        mPrivacy = (TextView)findViewById(R.id.privacy);
        mPrivacy.setOnClickListener(this);

        mActivityContext = this;
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mResources = getResources();
        // Decoded once and reused as the large icon of every notification.
        mNotificationLargeIcon = BitmapFactory.decodeResource(mResources, R.drawable.actionbar_app_icon);
        mAppName = mResources.getString(R.string.app_name);

        mBuildVer = (TextView)findViewById(R.id.build_ver);
        setBuildVerStr();
        setLastBackupInfo();

        initNotificationIntent();

        // The haptic row stays hidden unless GlobalApp reports support. The switch starts from the
        // haptic_on preference, which defaults to true, and writes each change straight back.
        if(GlobalApp.isImmVibeSupported()){
            findViewById(R.id.haptic_feedback_layout).setVisibility(View.VISIBLE);
            Switch hapticSwtich = (Switch)findViewById(R.id.haptic_feedback_switch);
            boolean hapticOn = NotePreferences.getBooleanPref(mActivityContext.getApplicationContext(),
                    "haptic_on" ,true);
            hapticSwtich.setChecked(hapticOn);

            hapticSwtich.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    NotePreferences.setBooleanPref(mActivityContext.getApplicationContext(),
                            "haptic_on", isChecked);
                }
            });
        }

        mStorageItems = Arrays.asList(getResources().getStringArray(R.array.backup_save_to_dests));

        //service
        Intent mServiceIntent =new Intent(this, GoogleDriveService.class);
        bindService(mServiceIntent, mG_ServiceConnection, Context.BIND_AUTO_CREATE);

        if(mEnableAcerCloudService)
            bindService(Intents.getStartAcerCloudServiceIntent(),mA_ServiceConnection,Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    /**
     * Builds the tap action shared by all notifications: it relaunches this activity, and
     * FLAG_ACTIVITY_SINGLE_TOP reuses the instance already on top instead of stacking a new one.
     * FLAG_UPDATE_CURRENT keeps one PendingIntent for this request code and refreshes its extras.
     */
    private void initNotificationIntent(){
        Intent notificationIntent = new Intent(getApplicationContext(), AppSettingsActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        mNotificationContentIntent = PendingIntent.getActivity(getApplicationContext(),
            NOTIFICATION_INTENT_REQUEST_CODE, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Tears down in a fixed order. The Drive listener is removed while the binder is still valid,
     * then the connections are unbound only if their flags show they connected, then every dialog
     * still showing is dismissed, and finally the network receiver and the notification are
     * cleared.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();

        if(mG_Service!= null){
            try {
                mG_Service.removeListener(mGoogleDriveListener);
                mG_Service = null;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if(mG_ServiceConnection != null && mGServiceConnected){
            unbindService(mG_ServiceConnection);
            mG_ServiceConnection = null;
        }
        if(mA_ServiceConnection != null && mAServiceConnected){
            unbindService(mA_ServiceConnection);
            mA_ServiceConnection = null;
        }
        if(mProgressDialog !=null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if(mCompletedDialog != null && mCompletedDialog.isShowing()){
            mCompletedDialog.dismiss();
            mCompletedDialog = null;
        }
        if(mCancelDialog != null && mCancelDialog.isShowing()){
            mCancelDialog.dismiss();
            mCancelDialog = null;

            // The tasks are stopped only in this branch. Here the cancel dialog is showing, which
            // means showCancelDialog has paused them, so they are interrupted rather than left
            // paused once the screen is gone.
            if(mBackupTask != null){
                mBackupTask.interruptCompress();
                mBackupTask.interrupt();
                mBackupTask = null;
            }
            if(mRestoreTask != null){
                mRestoreTask.interruptDecompress();
                mRestoreTask.interrupt();
                mRestoreTask = null;
            }
        }

        if(mInfoDialog != null && mInfoDialog.isShowing()){
            mInfoDialog.dismiss();
            mInfoDialog = null;
        }
        if(mSelectStorageListDialog != null && mSelectStorageListDialog.isShowing()){
            mSelectStorageListDialog.dismiss();
            mSelectStorageListDialog = null;
        }
        if(mSelectRestoreFileDialog != null && mSelectRestoreFileDialog.isShowing()){
            mSelectRestoreFileDialog.dismiss();
            mSelectRestoreFileDialog = null;
        }
        if(mErrorDialog != null && mErrorDialog.isShowing()){
            mErrorDialog.dismiss();
            mErrorDialog = null;
        }

        if(mLoadingProgressBar != null && mLoadingProgressBar.isShowing()){
            mLoadingProgressBar.dismiss();
            mLoadingProgressBar = null;
        }

        if(mNoAcerCloudPcDialog != null && mNoAcerCloudPcDialog.isShowing()){
            mNoAcerCloudPcDialog.dismiss();
            mNoAcerCloudPcDialog = null;
        }
        if(mAcerCloudUnavailableDialog != null && mAcerCloudUnavailableDialog.isShowing()){
            mAcerCloudUnavailableDialog.dismiss();
            mAcerCloudUnavailableDialog = null;
        }

        if(mInstallCloudServiceDialog != null && mInstallCloudServiceDialog.isShowing()){
            mInstallCloudServiceDialog.dismiss();
            mInstallCloudServiceDialog = null;
        }

        unregisterNetworkChangeReceiver();

        // Clears the ongoing notification, which would otherwise stay after the screen is gone.
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * The action-bar home button closes the screen; other items get the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean result = true;
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Shows versionName from the package manager. On NameNotFoundException the view keeps its
     * layout text.
     */
    private void setBuildVerStr(){
        try {
            String app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            mBuildVer.setText(app_ver);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Get app build version fail..");
            e.printStackTrace();
        }
    }

    /**
     * Shows the last-backup row only when both preferences are set. The stored destination indexes
     * Constants.BACKUP_TO_STR_ID, so a stored 2 shows the label at index 2 in brackets. The
     * default -1 keeps the row hidden, and any stored index must be within that array.
     */
    private void setLastBackupInfo(){
        String lastBackupStr = NotePreferences.getStringPref(getApplicationContext(), "last_backup_time_key", null);
        int lastBackupDest = NotePreferences.getIntegerPref(getApplicationContext(), "last_backup_dest_key", -1);
        if(lastBackupStr != null && lastBackupDest != -1){
            findViewById(R.id.last_backup_layout).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.last_backup_time)).setText(lastBackupStr);
            int id = Constants.BACKUP_TO_STR_ID[lastBackupDest];
            ((TextView)findViewById(R.id.backup_dest_str)).setText("(" + mResources.getString(id) + ")");
        }
    }

    /**
     * First step of a backup. It replaces any info dialog with one showing the backup_max message;
     * OK opens the destination list for ACT_BACKUP and Cancel only closes the dialog.
     */
    private void startBackup(){
        if(mInfoDialog != null){
            if(mInfoDialog.isShowing()){
                mInfoDialog.dismiss();
            }
            mInfoDialog = null;
        }
        mInfoDialog = new AcerStyleDialog(this, R.string.backup_max_title, 0);
        if(mInfoDialog != null){
            mInfoDialog.show();
            mInfoDialog.setText(mResources.getString(R.string.backup_max_msg));
        }

        // OK Btn
        Button rightBtn = (Button)mInfoDialog.findViewById(R.id.dialog_body_button_ok);
        rightBtn.setText(R.string.btn_ok);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mInfoDialog != null && mInfoDialog.isShowing()){
                    mInfoDialog.dismiss();
                    mInfoDialog = null;
                }
                showStorageListDialog(ACT_BACKUP);
            }
        });

        // Cancel Btn
        Button cancelBtn = (Button)mInfoDialog.findViewById(R.id.dialog_body_button_cancel);
        cancelBtn.setText(R.string.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mInfoDialog != null && mInfoDialog.isShowing()){
                    mInfoDialog.dismiss();
                    mInfoDialog = null;
                }
            }
        });
    }

    /**
     * First step of a restore. It shows the erase warning, and only Continue leads on to the
     * source list for ACT_RESTORE.
     */
    private void startRestore(){
        if(mInfoDialog != null){
            if(mInfoDialog.isShowing()){
                mInfoDialog.dismiss();
            }
            mInfoDialog = null;
        }
        mInfoDialog = new AcerStyleDialog(this, R.string.attention_title, 0);
        if(mInfoDialog != null){
            mInfoDialog.show();
            mInfoDialog.setDialogTitleIcon(R.drawable.icon_cancel_backup);
            mInfoDialog.setText(mResources.getString(R.string.erase_msg));
        }

        // OK Btn
        Button okBtn = (Button)mInfoDialog.findViewById(R.id.dialog_body_button_ok);
        okBtn.setText(R.string.btn_continue);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mInfoDialog != null && mInfoDialog.isShowing()){
                    mInfoDialog.dismiss();
                    mInfoDialog = null;
                }
                showStorageListDialog(ACT_RESTORE);
            }
        });

        // Cancel Btn
        Button cancelBtn = (Button)mInfoDialog.findViewById(R.id.dialog_body_button_cancel);
        cancelBtn.setText(R.string.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if(mInfoDialog != null && mInfoDialog.isShowing()){
                   mInfoDialog.dismiss();
                   mInfoDialog = null;
               }
            }
        });
    }


    /**
     * Returns rows only for local sources. For sources 2 and 3 it starts an asynchronous list
     * request and returns an empty list; the rows arrive through onGetDownloadList, which replaces
     * mRestoreFileList and posts mUpdateSelectFileListRunnable to fill the dialog.
     */
    private ArrayList<String[]> getRestoreFileList(final int destination){
        ArrayList<String[]> restoreFileList = new ArrayList<String[]>();
        if(destination == 2){
            try {
                // When offline, the no-network dialog replaces the file dialog, which would
                // otherwise wait for a list that never comes. If login() returns false nothing
                // else happens here; onActivityResult calls this method again when an account pick
                // arrives while mRestoreFromSource is 2.
                if(!NoteUtil.isOnline(this,true)){
                    showNoNetworkDialog(destination);
                    if(mSelectRestoreFileDialog != null){
                        mSelectRestoreFileDialog.dismiss();
                        mSelectRestoreFileDialog = null;
                    }
                }else if(mG_Service!= null && mG_Service.login()){
                    mG_Service.getRestoreList();
                    if(mLoadingProgressBar == null){
                        mLoadingProgressBar = NoteUtil.getDefaultStyleProgressBar(this, null);
                    }
                    mLoadingProgressBar.show();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else if(destination == 3){
        	 // checkAcerCloudEnvironments shows its own dialog when offline or when the service
        	 // package is missing, so a false result needs nothing more here.
        	 if(checkAcerCloudEnvironments()){
        		try {
					boolean loggedIn = mA_Service.login();
					// Not logged in: AccountChangeReceiver waits for the add-account broadcast.
					// Its follow-up only continues backups, so a restore has to be chosen again.
					if(!loggedIn){
			        	registerAccountChangeReceiver();
			        }else{
			            // acer cloud: check pc is available or not
			            int state = mA_Service.hasCloudPc();
			            // hasCloudPc() results: 0 shows the no-PC dialog and closes the file
			            // dialog, 11 requests the list and shows the spinner, and 12 shows the
			            // unavailable dialog. Any other value does nothing.
			            if(state == 0){
			                showNoAcerCloudPcDialog();
			                if(mSelectRestoreFileDialog != null){
			            		mSelectRestoreFileDialog.dismiss();
			            	}
			            }else if(state == 11){
			            	mA_Service.getRestoreList();
		                    if(mLoadingProgressBar == null){
		                        mLoadingProgressBar = NoteUtil.getDefaultStyleProgressBar(this, null);
		                    }
		                    mLoadingProgressBar.show();
			            }else if(state == 12){
			                showAcerCloudPcUnavailableDialog();
			            }
			        }
				} catch (RemoteException e) {
					e.printStackTrace();
				}
        	 }
        }else{
            // Local source: the rows come straight from the sorted folder listing, newest first.
            // Each row pairs the file name with its save time and the count cut from its name.
            sortBackupFiles(NoteUtil.getBackupRestoreFloderPath(destination));
            for(BackupFileInfo info: mSortedBackupList){
                String bookCount = info.mBackupFilename.substring(
                        TIME_FORMAT_LENGTH, info.mBackupFilename.length() - RN_FORMAT_LENGTH);
                String fileInfo = FILE_FORMAT_DESTINATION.format(info.mBackupFileSavedDate) + FILE_FORMAT_SEPARATOR + bookCount;
                restoreFileList.add(new String[]{info.mBackupFilename, fileInfo});
            }
        }

        return restoreFileList;
    }

    /**
     * Status notification with the syncing icon. Callers pass false while work runs, so the
     * notification cannot be swiped away.
     */
    private void showNotification(String ticker, boolean cancelable) {
        showNotification(ticker, mAppName, ticker, R.drawable.ic_accessing_syncing, cancelable);
    }

    private void showErrorNotification(String ticker) {
        showNotification(ticker, mAppName, ticker, R.drawable.ic_notification_error, true);
    }

    /**
     * Cancels the current notification before posting, so only one is ever shown under
     * NOTIFICATION_ID. When the notification is not cancelable, FLAG_NO_CLEAR is added, so
     * clear-all leaves it in place until a later cancel or replacement.
     */
    private void showNotification(String ticker, String title, String content, int icon, boolean cancelable){
        mNotificationManager.cancel(NOTIFICATION_ID);
        Notification notification = new Notification.Builder(getApplicationContext())
            .setAutoCancel(cancelable)
            .setTicker(ticker)
            .setContentTitle(title)
            .setContentText(content)
            .setLargeIcon(mNotificationLargeIcon)
            .setSmallIcon(icon)
            .setContentIntent(mNotificationContentIntent)
            .build();
        if(!cancelable){
            notification.flags |= Notification.FLAG_NO_CLEAR;
        }
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Moves the check from the previous row to the tapped one. The adapter position is updated for
     * future binds, and the two visible checkboxes are flipped directly so no rebind is needed.
     */
    private void updateCheckedState(int checkedPosition, final ViewGroup subLayout){
        mBackupFilesAdapter.setSelectedPosition(checkedPosition);
        currentCheckedItem.setChecked(false);

        currentCheckedItem = (Checkable)subLayout.findViewById(R.id.checktextview);
        currentCheckedItem.setChecked(true);
    }

    /**
     * Fills the restore-file dialog from mRestoreFileList and preselects row 0. It runs at once
     * for local sources and, through mUpdateSelectFileListRunnable, after a remote list arrives.
     */
    private void setSelectRestoreFileList(){
        mBackupFilesAdapter = new BackupFilesAdapter(this, R.layout.simple_list_item2_single_choice, mRestoreFileList);
        mSelectRestoreFileDialog.setList(mBackupFilesAdapter, 0);
        mSelectRestoreFileDialog.setEmptyView(R.string.no_files_found);

        final ListView listView = (ListView) mSelectRestoreFileDialog.findViewById(R.id.dialog_list);
        // With no rows, the dialog shows the no_files_found empty view and no listeners are
        // attached.
        if(listView.getCount() > 0){
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    mSelectRestoreFileDialog.setSelectedIndex(position);
                    updateCheckedState(position, (ViewGroup)view);
                }
            });

            // Runs once after the first layout, when row 0 has a view. It checks that row, makes
            // it currentCheckedItem, and limits the list to three rows of height: for rows 60
            // pixels high the list becomes 180 pixels tall, however many files there are.
            listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top,
                        int right, int bottom, int oldLeft, int oldTop,
                        int oldRight, int oldBottom) {
                    // Removed first so that later layouts, including the one caused by the height
                    // change below, do not run this again.
                    listView.removeOnLayoutChangeListener(this);

                    mSelectRestoreFileDialog.setSelectedIndex(0);
                    mBackupFilesAdapter.setSelectedPosition(0);

                     RelativeLayout mRel = (RelativeLayout)listView.getChildAt(0);
                     currentCheckedItem = (Checkable)mRel.findViewById(R.id.checktextview);
                     currentCheckedItem.setChecked(true);

                     ViewGroup.LayoutParams params = listView.getLayoutParams();
                     params.height = mRel.getHeight() * 3;
                     listView.setLayoutParams(params);
                }
            });
        }
        listView.invalidate();
    }
    /**
     * mRestoreFromSource is set before getRestoreFileList runs, because the list callbacks, error
     * paths and onActivityResult read it. For source 3 the dialog is closed again unless the
     * service is installed and hasCloudPc() returns 11, which matches the case where
     * getRestoreFileList asked for a list.
     */
    private void showSelectRestoreFileDialog(int destination){
        mRestoreFromSource = destination;
        mSelectRestoreFileDialog = new AcerStyleListDialog(this, R.string.select_file_title, this, 2, 0);
        mSelectRestoreFileDialog.show();
        Button rightBtn = (Button)mSelectRestoreFileDialog.findViewById(R.id.dialog_body_button_ok);
        rightBtn.setText(R.string.restore);

        mRestoreFrom = NoteUtil.getBackupRestoreFloderPath(destination);
        mRestoreFileList = getRestoreFileList(destination);
        if(destination != 2 && destination != 3){
            setSelectRestoreFileList();
        }
        if(destination == 3){
        	try {
        		if(hasAcerCloudServices()){
        			int state = mA_Service.hasCloudPc();
        			if(state != 11 && null != mSelectRestoreFileDialog) mSelectRestoreFileDialog.dismiss();
        		}else{
        			if(null != mSelectRestoreFileDialog) mSelectRestoreFileDialog.dismiss();
        		}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        }

        // An empty list disables Restore. For remote sources, mUpdateSelectFileListRunnable
        // enables it again once rows arrive.
        if(mRestoreFileList.size() == 0){
            rightBtn.setEnabled(false);
        }

    }

    /**
     * Opens the storage list for a backup or a restore, with request id 0 or 1 so onSelected knows
     * which. Any other act value returns without a dialog.
     */
    private void showStorageListDialog(int act){
        // storage list
    	int titleStrId = -1;
    	int requestId = -1;
    	switch(act){
    	case ACT_BACKUP:
    		titleStrId = R.string.backup_to_title;
    		requestId = 0;
    		break;
    	case ACT_RESTORE:
    		titleStrId = R.string.restore_from_title;
    		requestId = 1;
    		break;
    	default:
    		return ;
    	}
        mSelectStorageListDialog = new AcerStyleListDialog(this, titleStrId, this, requestId, 0);
        mSelectStorageListDialog.show();

        // Backup / continue Btn
        Button rightBtn = (Button)mSelectStorageListDialog.findViewById(R.id.dialog_body_button_ok);
        if(act == ACT_BACKUP){
            rightBtn.setText(R.string.backup);
        }else if(act == ACT_RESTORE){
            rightBtn.setText(R.string.btn_continue);
        }

        List<String> storageItems = new ArrayList<String>(mStorageItems.size());
        storageItems.addAll(mStorageItems);
        // Without a mounted SD card, the row at index 1 is dropped and mSdcardMounted is cleared,
        // so onSelected adds one to the later positions.
        if(!isSDcardMounted()){
            storageItems.remove(1);
            mSdcardMounted = false;
        }else
            mSdcardMounted = true;

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_single_choice, storageItems);
        mSelectStorageListDialog.setList(adapter, 0);
    }

    /**
     * True only when NoteUtil reports the external SD state as MEDIA_MOUNTED.
     */
    private boolean isSDcardMounted(){
        return NoteUtil.getExternalSdState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Creates a new progress dialog for req at the start percent and points mProgressBar and
     * mProgressPercentStr at it. Only REQ_SAVE_TO_DESTS, REQ_RESTORE_FROM_DESTS and
     * REQ_RESTORE_CANCEL are handled; any other code returns without creating a dialog.
     */
    private void showProgressDialog(final int req, int start){
        int titleStrId = -1;
        int msgId = -1;
        int subMsgId = -1;

        switch(req){
            case REQ_SAVE_TO_DESTS:
                titleStrId = R.string.backing_up_title;
                msgId = R.string.backing_up_msg;
                break;
            case REQ_RESTORE_FROM_DESTS:
                titleStrId = R.string.restoring_title;
                msgId = R.string.restoring_msg;
                subMsgId = R.string.restoring_sub_msg;
                break;
            case REQ_RESTORE_CANCEL:
                titleStrId = R.string.restore_cancel_title;
                msgId = R.string.restore_rolling_back_msg;
                break;
            default:
                return ;
        }

        mProgressDialog = new AcerStyleDialog(this, titleStrId, R.layout.backup_restore_progress_dialog);
        mProgressDialog.show();

        // Not cancelable, so the back key cannot close it; onKeyUp also swallows keys while it
        // shows.
        mProgressDialog.setCancelable(false);
        if(req == REQ_RESTORE_CANCEL)
            mProgressDialog.setDialogTitleIcon(R.drawable.icon_cancel_backup);

        mProgressBar = (ProgressBar)mProgressDialog.findViewById(R.id.progress);
        mProgressBar.setProgress(start);
        mProgressPercentStr = (TextView)mProgressDialog.findViewById(R.id.percent_str);

        TextView msgTextView;
        if(msgId != -1){
            msgTextView = (TextView)mProgressDialog.findViewById(R.id.dialog_body_content);
            msgTextView.setText(mResources.getString(msgId));
        }

        if(subMsgId != -1){
            msgTextView = (TextView)mProgressDialog.findViewById(R.id.sub_dialog_body_content);
            msgTextView.setText(mResources.getString(subMsgId));
        }

        Button cancel = (Button)mProgressDialog.findViewById(R.id.dialog_body_button_cancel);

        // The roll-back after a cancelled restore cannot itself be cancelled.
        if(req == REQ_RESTORE_CANCEL){
            cancel.setVisibility(View.GONE);
        }else{
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hidden with dismiss, but the field is kept. The Cancel button of
                    // showCancelDialog can then show this same dialog again, and the listener
                    // callbacks, which check only for non-null, keep sending updates.
                    mProgressDialog.dismiss();
                    showCancelDialog(req);
                }
            });
        }
    }

    /**
     * Count for the completion message. For a backup it comes from the zip task; for a restore
     * NoteUtil counts the books now present; any other req gives 0.
     */
    private int getBackupRestoreBookCount(int req){
        int count = 0;
        if(req == REQ_SAVE_TO_DESTS){
            if(mBackupTask != null){
                count = mBackupTask.getBookCount();
            }
        }else if(REQ_RESTORE_FROM_DESTS == req){
            count = NoteUtil.getBookCount();
        }
        return count;
    }

    /**
     * Nulls the field after dismissing, so later checks treat the dialog as gone. A dialog that is
     * not showing is left as it is.
     */
    private void dismissProgress(){
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void dismissCancelDialog(){
        if(mCancelDialog != null && mCancelDialog.isShowing()){
            mCancelDialog.dismiss();
            mCancelDialog = null;
        }
    }

    /**
     * Pauses the running task, then asks whether to stop. OK stops the operation for good; Cancel
     * resumes it and brings back the hidden progress dialog. Only backups and restores can be
     * cancelled, and any other code returns before pausing anything.
     */
    private void showCancelDialog(final int req){
        int titleStrId = -1;
        int msgId = -1;

        switch(req){
            case REQ_SAVE_TO_DESTS:
                titleStrId = R.string.backup_cancel_title;
                msgId = R.string.backup_cancel_msg;
                if(mBackupTask != null){
                    mBackupTask.pauseCompress();
                }
                break;
            case REQ_RESTORE_FROM_DESTS:
                titleStrId = R.string.restore_cancel_title;
                msgId = R.string.restore_cancel_msg;
                if(mRestoreTask != null){
                    mRestoreTask.pauseDecompress();
                }
                break;
            default:
                return ;
        }

        mCancelDialog = new AcerStyleDialog(this, titleStrId, 0);
        if(mCancelDialog != null){
            mCancelDialog.show();
            mCancelDialog.setDialogTitleIcon(R.drawable.icon_cancel_backup);
            mCancelDialog.setText(mResources.getString(msgId));
        }

        Button okBtn = (Button)mCancelDialog.findViewById(R.id.dialog_body_button_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When stopping, the notification and both dialogs go first, then the work for req
                // is torn down.
                mNotificationManager.cancel(NOTIFICATION_ID);
                dismissProgress();
                dismissCancelDialog();
                if(req == REQ_SAVE_TO_DESTS && mBackupTask != null){
                    // The output path is read before the task is interrupted and dropped, because
                    // it is needed afterwards to delete a zip made for an upload.
                    String backupFilePath = mBackupTask.getSaveToFilePath();
                    mBackupTask.interruptCompress();
                    mBackupTask.interrupt();
                    mBackupTask = null;

                    // For remote destinations, the upload is cancelled and the local zip is
                    // deleted.
                    if(mSaveToDest == 2){
                        try {
                            mG_Service.cancelBackup();
                            File zipFile= new File(backupFilePath);
                            if (zipFile.exists()) {
                                zipFile.delete();
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    else if(mSaveToDest == 3){
                    	// Destination 3 also drops the network receiver, so a later connectivity
                    	// change cannot act on the cancelled backup.
                    	unregisterNetworkChangeReceiver();
                    	try {
							mA_Service.cancelBackup();
							File zipFile= new File(backupFilePath);
	                        if (zipFile.exists()) {
	                            zipFile.delete();
	                        }
						} catch (RemoteException e) {
							e.printStackTrace();
						}
                    }
                    mSaveToDest = -1;

                }else if(REQ_RESTORE_FROM_DESTS == req && mRestoreTask != null){
                    // A restore that is already unpacking is interrupted, and a non-cancelable
                    // roll-back progress dialog is shown. mProgressHandler closes it when a
                    // REQ_RESTORE_CANCEL message reaches 100.
                    mRestoreTask.interruptDecompress();
                    mRestoreTask.interrupt();

                    finalizeDecompressTask();
                    mRestoreFromSource = -1;
                    showProgressDialog(REQ_RESTORE_CANCEL, 0);
                    showNotification(mResources.getString(R.string.restore_cancel_title), true);
                }else if(REQ_RESTORE_FROM_DESTS == req){
                    // With no unzip task yet, the file is still downloading, so only the remote
                    // download is cancelled.
                    if(mRestoreFromSource == 2){

                        mRestoreFromSource = -1;
                        try {
                            mG_Service.cancelRestore();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }else if(mRestoreFromSource == 3){
                    	mRestoreFromSource = -1;
                        try {
                            mA_Service.cancelRestore();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        Button cancelBtn = (Button)mCancelDialog.findViewById(R.id.dialog_body_button_cancel);
        cancelBtn.setText(R.string.btn_cancel);
        // The user chose to keep going: the hidden progress dialog is shown again and the paused
        // task resumes.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProgressDialog.show();
                dismissCancelDialog();
                if(req == REQ_SAVE_TO_DESTS && mBackupTask != null){
                    mBackupTask.resumeCompress();
                }else if(REQ_RESTORE_FROM_DESTS == req && mRestoreTask != null){
                    mRestoreTask.resumeDecompress();
                }
            }
        });
    }

    /**
     * Finishes a successful backup or restore and shows the result dialog with the book count. For
     * REQ_RESTORE_CANCEL it only clears the cancel dialog and the notification; any other req does
     * nothing.
     */
    private void showCompletedDialog(int req, int notebookNum){

        int titleStrId = -1;
        String msgStr = null;
        switch(req){
            case REQ_SAVE_TO_DESTS:
                showNotification(mResources.getString(R.string.backup_complete), true);
                titleStrId = R.string.backup_complete;
                msgStr = String.format(mResources.getString(R.string.backup_complete_msg), notebookNum) + " ";
                // Needs mBackupTask still set. mProgressHandler calls this at 100%, before
                // anything on the success path clears it.
                String saveToPath = mBackupTask.getSaveToFilePath();
                File file = new File(saveToPath);
                String backupFileName = file.getName();
                // Remote backups report the remote location: for Drive, the backup folder name
                // plus the file name; for destination 3, the path from onUploadFilePath. The local
                // zip made for the upload is deleted in both cases.
                if(mSaveToDest == 2){
                	saveToPath = File.separator + NoteStoredUtil.FOLDER_BACKUP_RESTORE + backupFileName;
                	deleteToDriveLocalBackupFile();
                }
                else if(mSaveToDest == 3){
                	saveToPath = mAcerCloudBackupPath;
                	deleteToDriveLocalBackupFile();
                	unregisterNetworkChangeReceiver();
                }
                else{
                	// Local backups prune the folder to the three newest .RN files.
                	// sortBackupFiles must run first, because clearBackupFiles works from
                	// mSortedBackupList.
                	String folderPath = file.getParent();
                	Log.d(TAG, ">>>> backupFolderPath:" + folderPath);
                	sortBackupFiles(folderPath);
                	clearBackupFiles(folderPath);
                }
                msgStr += saveToPath;
                // The file name starts with the time stamp, which saveLastBackupTime stores
                // together with mSaveToDest, so mSaveToDest must not be reset before this call.
                saveLastBackupTime(file.getName());
                break;
            case REQ_RESTORE_FROM_DESTS:
            	// A restore that came through a download deletes the downloaded zip.
            	if(mRestoreFromSource == 3) {
            		deleteToDriveLocalRestoreFile(true);
            	}
                // Every file in the record folder is sent to the media scanner, so files restored
                // there are indexed for other apps.
                File[] recordFile = new File(NoteUtil.getRecordFolder()).listFiles();

                for(File f : recordFile){

                    Uri uri = Uri.fromFile(f);
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                    sendBroadcast(intent);
                }

                finalizeDecompressTask();

                showNotification(mResources.getString(R.string.backup_complete), true);
                titleStrId = R.string.restore_complete_title;
                msgStr = String.format(mResources.getString(R.string.restore_complete_msg), notebookNum);
                try {
                    // Called for every restore, whatever the source.
                    mG_Service.restoreCompleted();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case REQ_RESTORE_CANCEL:
                dismissCancelDialog();
                mNotificationManager.cancel(NOTIFICATION_ID);
                return ;
            default:
                return ;
        }

        mCompletedCode = req;

        // Not cancelable, so the OK button is the only way to close it.
        mCompletedDialog = new AcerStyleDialog(this, titleStrId, 1);
        mCompletedDialog.setCancelable(false);
        mCompletedDialog.show();

        dismissProgress();
        dismissCancelDialog();

        if(mCompletedDialog != null){
            mCompletedDialog.setText(msgStr);
        }

        Button okBtn = (Button)mCompletedDialog.findViewById(R.id.dialog_body_button_ok);
        okBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(mCompletedDialog!= null && mCompletedDialog.isShowing()){
                    mCompletedDialog.dismiss();
                    mCompletedDialog = null;

                    // After a restore, the notification is cleared and NoteUtil ends the processes
                    // returned by getProcessIds, so nothing keeps running on the state from before
                    // the restore.
                    if(mCompletedCode == REQ_RESTORE_FROM_DESTS){
                        mNotificationManager.cancel(NOTIFICATION_ID);
                        NoteUtil.killProcessById(NoteUtil.getProcessIds(getApplicationContext()));
                    }
                }
            }

        });
    }

    /**
     * Parses the leading yyyyMMdd_HHmmss of the file name; SimpleDateFormat.parse(String) stops
     * after the pattern and ignores the rest of the name. The stored text is the locale form of
     * that time, and setLastBackupInfo then refreshes the row. A name that does not start with the
     * pattern is logged and leaves both preferences unchanged.
     */
    private void saveLastBackupTime(String name){
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        try {
            Date date = format.parse(name);
            Log.d(TAG, "Parse date: " + date.toString());
            NotePreferences.setStringPref(getApplicationContext(), "last_backup_time_key", date.toLocaleString());
            NotePreferences.setIntegerPref(getApplicationContext(), "last_backup_dest_key", mSaveToDest);
            Log.d(TAG, "mSaveToDest: " + mSaveToDest);

            setLastBackupInfo();

        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(TAG, "Parse backup file name fail...");
        }
    }

    /**
     * Sorts by saved date in descending order: it compares rhs against lhs, so the newest file
     * sorts to index 0.
     */
    private Comparator<BackupFileInfo> mDateComparator = new Comparator<AppSettingsActivity.BackupFileInfo>() {
        @Override
        public int compare(BackupFileInfo lhs, BackupFileInfo rhs) {
            return rhs.mBackupFileSavedDate.compareTo(lhs.mBackupFileSavedDate);
        }
    };

    /**
     * Rebuilds mSortedBackupList, newest first, from the .RN files in a folder whose names parse
     * with NoteCompress.FILE_FORMAT_SOURCE. Files that do not parse are logged and skipped, and a
     * path that is not a directory leaves the list empty.
     */
    private void sortBackupFiles(String saveBackupToPath){
        mSortedBackupList.clear();
        File backupFolder = new File(saveBackupToPath);
        if(backupFolder.isDirectory()){
            File[] backupFiles = backupFolder.listFiles();
            for(int i=0 ;i< backupFiles.length; i++){
                Log.d(TAG, "File name: " + backupFiles[i].getName());
                if(backupFiles[i].getName().endsWith(".RN")){
                    try {
                        Date date = NoteCompress.FILE_FORMAT_SOURCE.parse(backupFiles[i].getName());
                        Log.d(TAG, "Parse: " + date.toString());

                        mSortedBackupList.add(new BackupFileInfo(backupFiles[i].getName(), date));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Parse backup file name fail...");
                    }
                }
            }

            if(mSortedBackupList.size()>0){
                Collections.sort(mSortedBackupList, mDateComparator);
            }
        }
    }

    /**
     * Keeps the three newest backups and deletes the rest: with five sorted entries, indexes 3 and
     * 4, the two oldest, are deleted. It relies on sortBackupFiles having just filled the list
     * from the same folder, and it empties the list afterwards.
     */
    private void clearBackupFiles(String saveToPath){
        Log.d(TAG, "sorted size:" + mSortedBackupList.size());
        if(mSortedBackupList.size()> 3){
            for(int index = 3; index < mSortedBackupList.size(); index++){
                File backupFile = new File(saveToPath, mSortedBackupList.get(index).mBackupFilename);
                NoteUtil.deleteFile(backupFile);
            }
        }
        mSortedBackupList.clear();
    }

    /**
     * Entry points for the two buttons; each only opens the first dialog of its flow.
     */
    public void onBackupClicked(View view){
        Log.d(TAG, "start backup....");
        startBackup();
    }

    public void onRestoreClicked(View view){
        Log.d(TAG, "start restore....");
        startRestore();
    }

    /**
     * While a progress dialog shows, every key-up is consumed, so no key can act on the screen
     * during the operation.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Starts a backup to the chosen destination once it is reachable. Local destinations start at
     * once. Drive needs a network and a successful login(); otherwise the offline dialog shows, or
     * onActivityResult retries after an account pick. Destination 3 first goes through the
     * environment, login and PC checks.
     */
    private void handleSaveTo(int dest){
        mSaveToDest = dest;
        switch (dest) {
            case 0:
            case 1:
                saveToStorage(mSaveToDest);
                break;
            case 2:
                try {
                    if(!NoteUtil.isOnline(this,true)){
                        showNoNetworkDialog(mSaveToDest);
                    }else if(mG_Service!= null && mG_Service.login()){
                        saveToStorage(mSaveToDest);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Log in google dirve account fail..");
                    e.printStackTrace();
                }
                break;
            case 3:
                if(checkAcerCloudEnvironments()){
                	try {
						boolean loggedIn = mA_Service.login();
						if(!loggedIn){
				        	registerAccountChangeReceiver();
				        }else{
				            // acer cloud: check pc is available or not
				            int state = mA_Service.hasCloudPc();
				            if(state == 0){
			                    showNoAcerCloudPcDialog();
				            }else if(state == 11){
				            	// The backup proceeds only when the dialog that led here was the
				            	// backup list; the restore branch only logs.
				            	if(mBackupOrRestore == ACT_BACKUP){
				            		Log.d(TAG, "start to backup to acer cloud..");
				            		// The network receiver is registered before zipping starts, so
				            		// a connection change during the zip either runs
				            		// checkNetworkStatus or aborts the backup.
				            		registerNetworkChangeReceiver();
				            		saveToStorage(mSaveToDest);
				            		
				            	}else if(mBackupOrRestore == ACT_RESTORE){
				            		Log.d(TAG, "start to restore from acer cloud..");
				            	}
				            }else if(state == 12){
				            	showAcerCloudPcUnavailableDialog();
							}
				        }
					} catch (RemoteException e) {
						e.printStackTrace();
					}
                }
                break;
        }
    }

    /**
     * Checks that the storage path has room for the current notes, then starts the zip thread
     * writing into the destination's folder, opens the progress dialog at 0 and posts an ongoing
     * notification. An out-of-range destination does nothing, and a failed space check goes to the
     * no-space dialog instead.
     */
    private void saveToStorage(int destination){
        switch (destination) {
            case 0:
            case 1:
            case 2:
            case 3:{
                String destDir = NoteUtil.getBackupRestoreStoragePath(destination);
                if(!NoteUtil.isSpaceAvailable(destDir, NoteUtil.getCurrentNotesSizeInBytes())) {
                    Log.i(TAG, "## no enough space to backup ##");
                    postErrorHandle(REQ_SAVE_TO_DESTS, AppSettingsActivity.ERROR_NO_SPACE);
                }
                else {
                    mBackupTask = new NoteCompress(mProgressHandler, 
                    		NoteUtil.getBackupRestoreFloderPath(destination));
                    Log.d(TAG, ">>>>>>>>>>>>> destination:" + destination);
                    mBackupTask.start();
                    // Showing the dialog after start() works because the task's messages are
                    // handled on this same main thread, and only after this method returns.
                    showProgressDialog(REQ_SAVE_TO_DESTS, 0);
                    showNotification(mResources.getString(R.string.notification_backup), false);
                }
                break;
            }
        }
    }

    /**
     * Starts restoring the file at fileIndex in mRestoreFileList. Drive rows carry an id and a
     * size, and the size must fit in mRestoreFrom before the download starts. Destination 3 rows
     * are requested by file name. Local rows are validated and unpacked straight away.
     */
    private void handleRestoreFromFile(int fileIndex){
        if(mRestoreFromSource == 2){
            String driveId = mRestoreFileList.get(fileIndex)[2];
            // Index 3 is the size text that onGetDownloadList writes with info.mBackupFileSize +
            // "".
            long fileSize = Long.parseLong(mRestoreFileList.get(fileIndex)[3]);
            if(NoteUtil.isSpaceAvailable(mRestoreFrom, fileSize)){
                try {
                    mG_Service.startRestore(driveId);
                    showNotification(mResources.getString(R.string.notification_restore),false);
                    showProgressDialog(REQ_RESTORE_FROM_DESTS, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }else{
        	if(mRestoreFromSource == 3){
        		String[] fileData = mRestoreFileList.get(fileIndex);
                String zipFile = fileData[0];
                try {
                	mA_Service.startRestore(zipFile);
                	showNotification(mResources.getString(R.string.notification_restore),false);
                    showProgressDialog(REQ_RESTORE_FROM_DESTS, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
        	}else{
	            try {
	                mG_Service.startRestore(null);
	            } catch (RemoteException e) {
	                e.printStackTrace();
	            }
	            String[] fileData = mRestoreFileList.get(fileIndex);
	            String zipFile = mRestoreFrom + fileData[0];

	            if(validDecompressTask(zipFile)){
	                showNotification(mResources.getString(R.string.notification_restore),false);
	                showProgressDialog(REQ_RESTORE_FROM_DESTS, 0);
	            }
        	}
        }
    }

    /**
     * Creates the unzip task and starts it only when the zip is valid and mRestoreFrom has room
     * for its unpacked size. Either failure goes to postErrorHandle, which shows the dialog and
     * drops the task, and the false result makes handleRestoreFromFile skip the progress dialog.
     */
    private boolean validDecompressTask(String zipFile){
        boolean result = false;
        mRestoreTask = new NoteDecompress(mProgressHandler, zipFile, 0);

        if(!mRestoreTask.validZipFile()){
            postErrorHandle(REQ_RESTORE_FROM_DESTS, AppSettingsActivity.ERROR_INVALID_FORMAT);
        }else if(NoteUtil.isSpaceAvailable(mRestoreFrom, mRestoreTask.getDecompressSize())){
            mRestoreTask.start();
            result = true;
        }else{
            postErrorHandle(REQ_RESTORE_FROM_DESTS, ERROR_NO_SPACE);
        }
        return result;
    }

    /**
     * Only drops the reference; it neither interrupts the thread nor waits for it. Callers that
     * need the thread stopped interrupt it first, as the restore-cancel path does.
     */
    private void finalizeDecompressTask(){
        if(mRestoreTask != null){
            mRestoreTask = null;
        }
    }

    /**
     * Closes the progress dialog and shows the dialog for errono. Restore errors drop the unzip
     * task. An unknown backup error also interrupts the zip task and deletes its partial file.
     * Codes other than the three known ones are only logged.
     */
    private void postErrorHandle(int req, int errono){
        dismissProgress();

        switch(errono){
            case ERROR_NO_SPACE:
                showNoSpaceDialog(req);
                if(req == REQ_RESTORE_FROM_DESTS){
                    finalizeDecompressTask();
                }
                break;
            case ERROR_INVALID_FORMAT:
                showInvalidFormatDialog();
                finalizeDecompressTask();
                break;
            case ERROR_UNKNOW:
                showUnknownErrorDialog(req);
                if(req == REQ_RESTORE_FROM_DESTS){
                    finalizeDecompressTask();
                }else if(req == REQ_SAVE_TO_DESTS && null != mBackupTask){
                    String backupFilePath = mBackupTask.getSaveToFilePath();
                    mBackupTask.interruptCompress();
                    mBackupTask.interrupt();
                    mBackupTask = null;

                    File zipFile= new File(backupFilePath);
                    if (zipFile.exists()) {
                        zipFile.delete();
                    }
                }
                break;
            default:
                Log.w(TAG, "Not support error no");
                break;
        }
    }

    /**
     * Runs on the main thread, so the remote error callbacks, which arrive on binder threads, send
     * a code here instead of touching dialogs themselves.
     */
    private Handler mErrorsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            switch(msg.what) {
                case REQ_SHOW_BACKUP_DRIVE_ERR:
                    showBackupErrorDialog();
                    break;
                case REQ_SHOW_RESTORE_DRIVE_ERR:
                    showRestoreErrorDialog();
                    break;
                case REQ_SHOW_ACER_CLOUD_UNAVAILABLE_DIALOG:
                	showAcerCloudPcUnavailableDialog();
                	break;
            }
        }
    };

    /**
     * Central progress sink. NoteCompress and NoteDecompress are built with this handler and the
     * remote listeners send to it, with what as the request, arg1 as the percent and arg2 as the
     * error code. It maps each phase onto one 0–100 bar, opens the progress dialog if none exists,
     * and at 100 shows the completion dialog and resets both flow fields.
     */
    private Handler mProgressHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);

            int req = msg.what;
            int percent = msg.arg1;
            int errono = msg.arg2;

            if(REQ_DISMISS_PROGRESS == req){
                dismissProgress();
            }else if(errono < 0){
                postErrorHandle(req, errono);
            }else{
                // remote transfers share the bar with zipping/unzipping, each taking one half
                if(mSaveToDest != 2 && req != REQ_RESTORE_FROM_DRIVE && mSaveToDest != 3){
	                // Local backups and restores keep their percent. After a download,
	                // mRestoreFromSource is 3 and the unzip maps onto the upper half: 40 becomes
	                // (40+100)/2 = 70, and 0 starts at 50.
	                if(mRestoreFromSource == 3){
		                percent = (percent+100)/2;
	                }
                }else{
                    // Downloads and backups to 2 or 3 are halved: a zip at 60 shows 30, and an
                    // upload sent as 160 shows 80.
                    percent = percent/2;
                }

                // If no dialog exists, one is created at the current percent before the update is
                // written.
                if(mProgressDialog == null){
                    showProgressDialog(req, percent);
                }

                mProgressPercentStr.setText(Integer.valueOf(percent).toString() + "%");
                mProgressBar.setProgress(percent);

                // 100 means the whole operation finished: the zip alone for local backups, the
                // upload's 200 halved for remote backups, the unzip for restores. The flow fields
                // are reset only after showCompletedDialog, because it reads them.
                if(percent == 100){
                    dismissProgress();
                    showCompletedDialog(req, getBackupRestoreBookCount(req));
                    mRestoreFromSource = -1;
                    mSaveToDest = -1;
                }else if(mSaveToDest == 2 && percent == 50){
                    //upload to drive
                    try {
                        // The zip for Drive is done, since 100 halves to 50, so the file is handed
                        // to the upload. The upload listeners never produce 50, because their
                        // values start at 102.
                        mG_Service.startBackup(mBackupTask.getSaveToFilePath());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }else if(mSaveToDest == 3 && percent == 50){
                	Log.d(TAG, "start to upload to acer cloud...");
                	// The zip for destination 3 is done. The upload starts now if the probe has
                	// already confirmed the network; otherwise ZIP_COMPLETED is left for
                	// WalledGardenHandler to act on.
                	if(mBackupState == BackupState.NETWORK_CONNECTED){
	                	try {
							mA_Service.startBackup(mBackupTask.getSaveToFilePath());
						} catch (RemoteException e) {
							e.printStackTrace();
						}
                	}else{
                		mBackupState = BackupState.ZIP_COMPLETED;
                	}
                }else if(req == REQ_RESTORE_FROM_DRIVE && percent == 50){
                    //unzip
                    String zipFile = (String)msg.obj;
                    mRestoreFromSource = 3;
                    validDecompressTask(zipFile);
                }
            }
        }
    };

    /**
     * Cleans up after a failed Drive upload. The error notification replaces the ongoing one, the
     * local zip is deleted, and the progress dialog is closed through mProgressHandler, so the
     * close runs after the updates already queued there.
     */
    private void showBackupErrorDialog(){
        showErrorNotification(mResources.getString(R.string.notification_backup_error));
        deleteToDriveLocalBackupFile();
        mProgressHandler.sendEmptyMessage(REQ_DISMISS_PROGRESS);

        if(mErrorDialog != null){
            if(mErrorDialog.isShowing()){
                mErrorDialog.dismiss();
            }
            mErrorDialog = null;
        }
        mErrorDialog = new AcerStyleDialog(mActivityContext, R.string.notification_backup_error, 1);

        mErrorDialog.show();
        mErrorDialog.setText(R.string.backup_restore_to_drive_err_msg);

        mErrorDialog.setDialogTitleIcon(R.drawable.icon_cancel_backup);

        Button okBtn = (Button)mErrorDialog.findViewById(R.id.dialog_body_button_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mErrorDialog!= null && mErrorDialog.isShowing()){
                    mErrorDialog.dismiss();
                    mErrorDialog = null;
                }
            }
        });
   }

   /**
    * Ends a failed download. It closes the progress dialog through the handler, closes the file
    * dialog and the spinner, then shows one error dialog; that dialog's OK deletes the downloaded
    * zip and resets the source if the source had switched to 3.
    */
   private void showRestoreErrorDialog(){
        showErrorNotification(mResources.getString(R.string.notification_restore_error));
        mProgressHandler.sendEmptyMessage(REQ_DISMISS_PROGRESS);
        if(mSelectRestoreFileDialog != null && mSelectRestoreFileDialog.isShowing()){
            mSelectRestoreFileDialog.dismiss();
            mSelectRestoreFileDialog = null;

        }
        if(mLoadingProgressBar != null && mLoadingProgressBar.isShowing()){
            mLoadingProgressBar.dismiss();
            mLoadingProgressBar = null;
        }

        if(mErrorDialog != null){
            if(mErrorDialog.isShowing()){
                mErrorDialog.dismiss();
            }
            mErrorDialog = null;
        }
        mErrorDialog = new AcerStyleDialog(mActivityContext, R.string.notification_restore_error, 1);

        mErrorDialog.show();
        mErrorDialog.setText(R.string.backup_restore_to_drive_err_msg);
        mErrorDialog.setDialogTitleIcon(R.drawable.icon_cancel_backup);

        Button okBtn = (Button)mErrorDialog.findViewById(R.id.dialog_body_button_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mErrorDialog!= null && mErrorDialog.isShowing()){
                    mErrorDialog.dismiss();
                    mErrorDialog = null;
                    if(mRestoreFromSource == 3) {
                    	deleteToDriveLocalRestoreFile(false);
                    	mRestoreFromSource = -1;
                    }
                }
            }
        });
   }

   /**
    * Deletes the zip that was made only to be uploaded. Local destinations keep theirs, and
    * nothing happens when there is no backup task.
    */
   private void deleteToDriveLocalBackupFile(){
       if(mBackupTask != null){
           File file = new File(mBackupTask.getSaveToFilePath());
           if((mSaveToDest == 2|| mSaveToDest == 3 ) &&  file.exists()){
               NoteUtil.deleteFile(file);
           }
       }
   }

   /**
    * Deletes the zip the unzip task reads from and returns its size in bytes, or 0 when there is
    * no task or no file.
    */
   private long deleteToDriveLocalRestoreFile(boolean completed){
	   long size = 0;
       if(mRestoreTask != null){
    	   String restorePath = mRestoreTask.getRestoreFilePath();
           File restoreFile = new File(restorePath);
           if( restoreFile.exists() ){
        	   size = restoreFile.length();
        	   restoreFile.delete();
           }
       }
       return size;
   }

   /**
    * Builds the no-space message with the needed size, formatted through String.valueOf of a
    * float. A backup reports the current notes size in MB. A restore adds the unpacked size in MB,
    * so 5242880 bytes adds 5.0, and for source 3 it first deletes the downloaded zip and resets
    * the source.
    */
   private void showNoSpaceDialog(final int req){
        if(mErrorDialog != null){
            if(mErrorDialog.isShowing()){
                mErrorDialog.dismiss();
            }
            mErrorDialog = null;
        }
        mErrorDialog = new AcerStyleDialog(mActivityContext, R.string.error_no_space_title, 1);

        String msgStr = "";
        float size = 0;
        if(req == REQ_SAVE_TO_DESTS){
            msgStr = mResources.getString(R.string.backup_no_space_msg) + " ";
            size = NoteUtil.getCurrentNotesSizeInMB();
        }else if(req == REQ_RESTORE_FROM_DESTS){
            msgStr = mResources.getString(R.string.restore_no_space_msg) + " ";
            
            if(mRestoreFromSource == 3) {
            	size = deleteToDriveLocalRestoreFile(false);
            	mRestoreFromSource = -1;
            }

            if(mRestoreTask != null){
                size += ((float)mRestoreTask.getDecompressSize())/(1024* 1024);
            }
        }

        msgStr += String.format(mResources.getString(R.string.error_no_space_msg), String.valueOf(size));

        mErrorDialog.show();
        mErrorDialog.setText(msgStr);

        mErrorDialog.setDialogTitleIcon(R.drawable.icon_cancel_backup);

        Button okBtn = (Button)mErrorDialog.findViewById(R.id.dialog_body_button_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mErrorDialog!= null && mErrorDialog.isShowing()){
                    mErrorDialog.dismiss();
                    mErrorDialog = null;
                }
            }
        });
    }

    /**
     * Shown when the chosen file fails validZipFile; OK only closes it.
     */
    private void showInvalidFormatDialog(){
        if(mErrorDialog != null){
            if(mErrorDialog.isShowing()){
                mErrorDialog.dismiss();
            }
            mErrorDialog = null;
        }
        mErrorDialog = new AcerStyleDialog(mActivityContext, R.string.error_invalid_format_title, 1);

        String msgStr = mResources.getString(R.string.error_invalid_format_msg);

        mErrorDialog.show();
        mErrorDialog.setText(msgStr);

        mErrorDialog.setDialogTitleIcon(R.drawable.icon_cancel_backup);

        Button okBtn = (Button)mErrorDialog.findViewById(R.id.dialog_body_button_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mErrorDialog!= null && mErrorDialog.isShowing()){
                    mErrorDialog.dismiss();
                    mErrorDialog = null;
                }
            }
        });
    }

    /**
     * Replaces any info dialog with the no-network message naming the target. genNetworkErrMsg
     * names only targets 2 and 3.
     */
    private void showNoNetworkDialog(int target){
        if(mInfoDialog != null){
            if(mInfoDialog.isShowing()){
                mInfoDialog.dismiss();
            }
            mInfoDialog = null;
        }
        mInfoDialog = new AcerStyleDialog(this, R.string.no_network, 1);
        if(mInfoDialog != null){
            mInfoDialog.show();
            mInfoDialog.setText(genNetworkErrMsg(target));
        }

        Button okBtn = (Button)mInfoDialog.findViewById(R.id.dialog_body_button_ok);
        okBtn.setText(R.string.btn_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mInfoDialog != null && mInfoDialog.isShowing()){
                    mInfoDialog.dismiss();
                    mInfoDialog = null;
                }
            }
        });
    }

    /**
     * The message depends on req; any other req leaves the text empty.
     */
    private void showUnknownErrorDialog(int req){
        if(mErrorDialog != null){
            if(mErrorDialog.isShowing()){
                mErrorDialog.dismiss();
            }
            mErrorDialog = null;
        }
        mErrorDialog = new AcerStyleDialog(mActivityContext, R.string.error_unknow_title, 1);

        String msgStr = "";

        if(req == REQ_SAVE_TO_DESTS){
            msgStr = mResources.getString(R.string.backup_error_unknow_msg);
        }else if(req == REQ_RESTORE_FROM_DESTS){
            msgStr = mResources.getString(R.string.restore_error_unknow_msg);
        }

        mErrorDialog.show();
        mErrorDialog.setText(msgStr);

        mErrorDialog.setDialogTitleIcon(R.drawable.icon_cancel_backup);

        Button okBtn = (Button)mErrorDialog.findViewById(R.id.dialog_body_button_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mErrorDialog!= null && mErrorDialog.isShowing()){
                    mErrorDialog.dismiss();
                    mErrorDialog = null;
                }
            }
        });
    }

    /**
     * Request id of the last list pick (0 for backup storage, 1 for restore storage, 2 for a
     * file). The destination-3 login paths read it to tell a backup from a restore.
     */
    private int mBackupOrRestore = -1;
    /**
     * Maps a list pick to its action. Without an SD card the list lacks row 1, so the visible rows
     * 0, 1 and 2 stand for destinations 0, 2 and 3: tapping the second row gives position 1, which
     * becomes 2. File picks (req 2) pass the row index straight to handleRestoreFromFile.
     */
    @Override
    public void onSelected(int req, int position) {
    	mBackupOrRestore = req;
        switch(req){
            case 0:
                if(mSdcardMounted == false)
                {
                    if( position == 1){

                            position = 2;

                    }else if(position ==2 ){
                            position = 3;
                    }

                }

                handleSaveTo(position);
                break;
            case 1:
                if(mSdcardMounted == false)
                {
                    if( position == 1){

                            position = 2;

                    }else if(position ==2 ){
                            position = 3;
                    }

                }

                showSelectRestoreFileDialog(position);
                break;
            case 2:
                handleRestoreFromFile(position);
                break;
            default:
                Log.w(TAG, "Not support request in AppSettingsAct");
            break;
        }
    }

    /**
     * True when online and the service package is installed. Otherwise it shows the matching
     * dialog and returns false.
     */
    private boolean checkAcerCloudEnvironments(){
		boolean res = true;
        if(!NoteUtil.isOnline(this,true)){
        	res = false;
            showNoNetworkDialog(mSaveToDest);
        }else if(!hasAcerCloudServices()){
        	res = false;
        	showInstallCloudServiceDialog();
        }
        return res;
    }

    /**
     * Detects the service by asking the package manager for its package; NameNotFoundException
     * means it is not installed.
     */
    private boolean hasAcerCloudServices(){
    	boolean bExisted = false;
		try {
			getPackageManager().getPackageInfo("com.galdador.android.service.acercloud",PackageManager.GET_SERVICES);
			bExisted = true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return bExisted;
    }

    /**
     * Fills the target name into backup_restore_no_network. Targets other than 2 and 3 leave the
     * name empty.
     */
    private String genNetworkErrMsg(int target){

        String targetStr = "";
        switch(target){
            case 2:
                targetStr = mResources.getString(R.string.backup_google_drive);
                break;
            case 3:
                targetStr = mResources.getString(R.string.backup_acer_cloud);
                break;
            default:
                break;
        }

        String msgStr = String.format(mResources.getString(R.string.backup_restore_no_network), targetStr);
        return msgStr;
    }

    /**
     * Runs on the main thread after a remote list arrives. It refills the file dialog if that is
     * still open, enables Restore when there are rows, and closes the spinner.
     */
    private Runnable mUpdateSelectFileListRunnable = new Runnable(){

        @Override
        public void run() {
            if(mSelectRestoreFileDialog != null && mSelectRestoreFileDialog.isShowing()){
                setSelectRestoreFileList();
                Button rightBtn = (Button)mSelectRestoreFileDialog.findViewById(R.id.dialog_body_button_ok);
                if(mRestoreFileList.size()>0){
                    rightBtn.setEnabled(true);
                }
            }

            if(mLoadingProgressBar != null && mLoadingProgressBar.isShowing()){
                mLoadingProgressBar.dismiss();
                mLoadingProgressBar = null;
            }
        }

    };

    /**
     * Parsed backup entry. Local files use the two-argument constructor; remote lists also carry
     * the drive id and the size, which become columns 2 and 3 of the restore rows.
     */
    private static class BackupFileInfo {
        public String mBackupFilename = null;
        public String mBackupFileDriveId = null;

        public Date mBackupFileSavedDate = null;

        public long mBackupFileSize = 0;

        public BackupFileInfo(String filename, Date savedDate){
            mBackupFilename = filename;
            mBackupFileSavedDate = savedDate;
        }

        public BackupFileInfo(String filename, Date savedDate, String fileDriveId, long fileSize){
            mBackupFilename = filename;
            mBackupFileSavedDate = savedDate;
            mBackupFileDriveId = fileDriveId;

            mBackupFileSize = fileSize;
        }
    }

    /**
     * Registers all three Drive listeners as soon as the binder arrives; until then mG_Service is
     * null. A RemoteException here is ignored, and the listeners stay unset.
     */
    private ServiceConnection mG_ServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mGServiceConnected = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mGServiceConnected = true;
            mG_Service = IGoogleDriveService.Stub.asInterface(service);
            Log.d(TAG, "Google Drive service connected !!!");
            try {
                mG_Service.addListener(mGoogleDriveListener);
                mG_Service.setBackupListener(mGoogleDriveBackupListener);
                mG_Service.setRestoreListener(mGoogleDriveRestoreListener);
            } catch (RemoteException e) {
            }
        }

    };
    
    /**
     * Does the same for mA_Service, which gets only the backup and restore listeners.
     */
    private ServiceConnection mA_ServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mAServiceConnected = true;
			mA_Service = IAcerCloudService.Stub.asInterface(service);
            Log.d(TAG, "Acer Cloud service connected !!!");
            try {
				mA_Service.setBackupListener(mAcerCloudBackupListener);
	            mA_Service.setRestoreListener(mAcerCloudRestoreListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mAServiceConnected = false;
		}

    };

    /**
     * General Drive listener. On this screen only startActivityForResult does anything; the other
     * methods are empty.
     */
    private IGoogleDriveServiceListener.Stub mGoogleDriveListener = new IGoogleDriveServiceListener.Stub() {

        @Override
        public void onUpdateError(String bookUuid) throws RemoteException {
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) throws RemoteException {
                // Starts activities that the service asks for; their results come back to
                // onActivityResult with the service's request code. FLAG_ACTIVITY_CLEAR_TOP clears
                // the activities above an existing instance of the target.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                AppSettingsActivity.this.startActivityForResult(intent, requestCode);
        }

        @Override
        public void onUploadingBook(String bookUuid, boolean needSave, long lastUpdate) throws RemoteException {
        }

        @Override
        public void onUploadingAll() throws RemoteException {
        }

        @Override
        public void onLoadContact(String uuid, String[] photoArray, String[] nameArray,
                String[] emailArray) throws RemoteException {
        }

        @Override
        public void onLoadBookComplete(String uuid, boolean isShare, long shareBookId, long lastModify)
                throws RemoteException {
        }

        @Override
        public void onUploadBookComplete(String bookUuid, long lastUpdate, boolean doUpdate) throws RemoteException {
        }

        @Override
        public void onDeleteBookComplete(String bookUuid) throws RemoteException {
        }

        @Override
        public void onFileUpdate(String uuid, int progress) throws RemoteException {
        }
    };

    /**
     * Drive upload callbacks. Updates are sent only while the progress dialog exists, and errors
     * are reported only while a Drive backup is running.
     */
    private IGoogleDriveBackupListener.Stub mGoogleDriveBackupListener = new IGoogleDriveBackupListener.Stub() {

        @Override
        public void onUpdateError() throws RemoteException {
            if(mSaveToDest == 2){
                mErrorsHandler.sendEmptyMessage(REQ_SHOW_BACKUP_DRIVE_ERR);
            }
        }

        @Override
        public void onUploadProgress(int percent) throws RemoteException {
            if(mProgressDialog != null){
                Message msg = new Message();
                msg.what = REQ_SAVE_TO_DESTS;
                // Upload percents are moved to 100–200 so that the handler halves them into
                // 50–100. Clamping to 2 keeps them off 50: a raw 1 would give 101, which halves to
                // 50 and would start the upload again, while 2 gives 102, shown as 51.
                percent = (percent < 2) ? 2 : percent;
                percent += 100;
                msg.arg1 = percent;
                msg.arg2 = NO_ERROR;
                mProgressHandler.sendMessage(msg);
            }
        }

        @Override
        public void onUploadComplete() throws RemoteException {
            if(mProgressDialog != null){
                Message msg = new Message();
                msg.what = REQ_SAVE_TO_DESTS;
                // 200 halves to 100, which triggers the completion dialog.
                msg.arg1 = 200;
                msg.arg2 = NO_ERROR;
                mProgressHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Drive download callbacks. Progress and completion both use REQ_RESTORE_FROM_DRIVE, so the
     * handler shows them in the lower half of the bar.
     */
    private IGoogleDriveRestoreListener.Stub mGoogleDriveRestoreListener = new IGoogleDriveRestoreListener.Stub() {
        @Override
        public void onDownloadProgress(int percent) throws RemoteException {
            if(mProgressDialog != null){
                Message msg = new Message();
                msg.what = REQ_RESTORE_FROM_DRIVE;
                msg.arg1 = percent;
                msg.arg2 = NO_ERROR;
                mProgressHandler.sendMessage(msg);
            }
        }

        @Override
        public void onDownloadError() throws RemoteException {
            // Errors are reported only while the source is still 2; once a download has completed,
            // the handler has set it to 3.
            if(mRestoreFromSource == 2){
                mErrorsHandler.sendEmptyMessage(REQ_SHOW_RESTORE_DRIVE_ERR);
            }
        }

        @Override
        public void onDownloadComplete(String destFilePath) throws RemoteException {
            if(mProgressDialog != null){
                Message msg = new Message();
                msg.what = REQ_RESTORE_FROM_DRIVE;
                msg.arg1 = 100;
                msg.arg2 = NO_ERROR;
                // The downloaded file's path travels in obj, and the handler unpacks it when the
                // halved percent reaches 50.
                msg.obj = destFilePath;
                mProgressHandler.sendMessage(msg);
            }
        }

        // Runs on a binder thread. It parses each remote name into a BackupFileInfo, skipping
        // names that do not match the date pattern, sorts newest first, builds four-column rows,
        // swaps them into mRestoreFileList and hands the dialog update to the main thread through
        // mHandler. idList and sizeList are read at the same index as the names.
        @Override
        public void onGetDownloadList(String[] filenametList, String[] idList, long[] sizeList) throws RemoteException {
            mSortedBackupList.clear();
            if(filenametList != null){
                for(int i=0;i< filenametList.length; i++){
                    try {
                        Date date = NoteCompress.FILE_FORMAT_SOURCE.parse(filenametList[i]);
                        Log.d(TAG, "Parse: " + date.toString());
                        mSortedBackupList.add(new BackupFileInfo(
                            filenametList[i], date, idList[i], sizeList[i]));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Parse backup file name fail...");
                    }
                }

                if(mSortedBackupList.size()>0){
                    Collections.sort(mSortedBackupList, mDateComparator);
                }
            }

            ArrayList<String[]> restoreFileList = new ArrayList<String[]>();
            for(BackupFileInfo info: mSortedBackupList){
                String bookCount = info.mBackupFilename.substring(
                        TIME_FORMAT_LENGTH, info.mBackupFilename.length() - RN_FORMAT_LENGTH);
                String fileInfo = FILE_FORMAT_DESTINATION.format(info.mBackupFileSavedDate) + FILE_FORMAT_SEPARATOR + bookCount;
                restoreFileList.add(new String[]{info.mBackupFilename, fileInfo, info.mBackupFileDriveId, info.mBackupFileSize + ""});
            }
            mRestoreFileList = restoreFileList;
            mHandler.post(mUpdateSelectFileListRunnable);
        }
    };
    
    /**
     * Upload callbacks from mA_Service. Progress uses the same clamp and +100 shift as the Drive
     * listener, so the upload shows as 51–100.
     */
    private IAcerCloudBackupListener.Stub mAcerCloudBackupListener = new IAcerCloudBackupListener.Stub() {

		@Override
		public void onUploadProgress(int progress) throws RemoteException {
			if(mProgressDialog != null){
                Message msg = new Message();
                msg.what = REQ_SAVE_TO_DESTS;
                progress = (progress < 2) ? 2 : progress;
                progress += 100;
                msg.arg1 = progress;
                msg.arg2 = NO_ERROR;
                mProgressHandler.sendMessage(msg);
            }
		}

		@Override
		public void onUpdateError() throws RemoteException {
			// The upload failed: the progress dialog is hidden, the unavailable dialog is
			// requested through mErrorsHandler, and the zip task is stopped and its file deleted.
			if(mProgressDialog != null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			mErrorsHandler.sendEmptyMessage(REQ_SHOW_ACER_CLOUD_UNAVAILABLE_DIALOG);
			if(null != mBackupTask){
				String backupFilePath = mBackupTask.getSaveToFilePath();
				mBackupTask.interruptCompress();
    			mBackupTask.interrupt();
				mBackupTask = null;
				File zipFile= new File(backupFilePath);
		        if (zipFile.exists()) {
		             zipFile.delete();
		        }
        	}
		}

		// Nothing is done here. Completion shows only when onUploadProgress delivers 100, which
		// the handler sees as 200/2 = 100.
		@Override
		public void onUploadComplete() throws RemoteException {

		}

		@Override
		public void onUploadFilePath(String filePath)
				throws RemoteException {
			// Saved for the completion message.
			mAcerCloudBackupPath = filePath;
		}
		
	};
    
    /**
     * Download callbacks from mA_Service. Like the Drive ones, they use REQ_RESTORE_FROM_DRIVE and
     * land in the lower half of the bar.
     */
    private IAcerCloudRestoreListener.Stub mAcerCloudRestoreListener = new IAcerCloudRestoreListener.Stub() {
		@Override
		public void onDownloadProgress(int progress) throws RemoteException {
			if(mProgressDialog != null){
				// A progress of 100 carries no file path, so only onDownloadComplete, which sets
				// msg.obj, reaches the handler's 50% step that starts unpacking.
				if(progress != 100){	//shall be handle by onDownloadComplete
	                Message msg = new Message();
	                msg.what = REQ_RESTORE_FROM_DRIVE;
	                msg.arg1 = progress;
	                msg.arg2 = NO_ERROR;
	                mProgressHandler.sendMessage(msg);
				}
            }				
		}

		@Override
		public void onDownloadError() throws RemoteException {
		}

		@Override
		public void onDownloadComplete(String filePath)throws RemoteException {
			if(mProgressDialog != null){
                Message msg = new Message();
                msg.what = REQ_RESTORE_FROM_DRIVE;
                msg.arg1 = 100;
                msg.arg2 = NO_ERROR;
                msg.obj = filePath;
                mProgressHandler.sendMessage(msg);
            }
			
		}

		// Same parsing and row building as the Drive list callback, also on a binder thread.
		// Column 0, the file name, is what handleRestoreFromFile later passes to startRestore.
		@Override
		public void onGetDownloadList(String[] filenametList, String[] idList,
				long[] sizeList) throws RemoteException {
			mSortedBackupList.clear();
            if(filenametList != null){
                for(int i=0;i< filenametList.length; i++){
                    try {
                        Date date = NoteCompress.FILE_FORMAT_SOURCE.parse(filenametList[i]);
                        Log.d(TAG, "Parse: " + date.toString());
                        mSortedBackupList.add(new BackupFileInfo(
                            filenametList[i], date, idList[i], sizeList[i]));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Parse backup file name fail...");
                    }
                }

                if(mSortedBackupList.size()>0){
                    Collections.sort(mSortedBackupList, mDateComparator);
                }
            }

            ArrayList<String[]> restoreFileList = new ArrayList<String[]>();
            for(BackupFileInfo info: mSortedBackupList){
                String bookCount = info.mBackupFilename.substring(
                        TIME_FORMAT_LENGTH, info.mBackupFilename.length() - RN_FORMAT_LENGTH);
                String fileInfo = FILE_FORMAT_DESTINATION.format(info.mBackupFileSavedDate) + FILE_FORMAT_SEPARATOR + bookCount;
                restoreFileList.add(new String[]{info.mBackupFilename, fileInfo, info.mBackupFileDriveId, info.mBackupFileSize + ""});
            }
            mRestoreFileList = restoreFileList;
            mHandler.post(mUpdateSelectFileListRunnable);
		}
    };

    /**
     * Detects the com.android.vending package the same way hasAcerCloudServices detects the
     * service.
     */
    private boolean  checkGooglePlayInstalled(){
    	boolean googlePlayInstalled = false;
    	try {
			getPackageManager().getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
			googlePlayInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	return googlePlayInstalled;
    }
    
    /**
     * Offers to install the missing service. Cancel closes the dialog, and OK closes it and opens
     * the store details page for the service package, but only when com.android.vending is
     * installed.
     */
    private void showInstallCloudServiceDialog(){
        mInstallCloudServiceDialog = new AcerStyleDialog(this, R.string.cloud_service_not_found_title, 0);
        mInstallCloudServiceDialog.show();
        mInstallCloudServiceDialog.setText(R.string.cloud_service_not_found);
        Button cancelBtn = (Button)mInstallCloudServiceDialog.findViewById(R.id.dialog_body_button_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mInstallCloudServiceDialog.dismiss();
				mInstallCloudServiceDialog = null;
			}
		});
        Button installBtn = (Button)mInstallCloudServiceDialog.findViewById(R.id.dialog_body_button_ok);
        installBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mInstallCloudServiceDialog.dismiss();
				mInstallCloudServiceDialog = null;
				if(checkGooglePlayInstalled()){
		              Uri uri = Uri.parse("market://details?id=com.galdador.android.service.acercloud");
		              if (uri != null) {
		                  Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		                  startActivity(intent);
		              }
				}
			}
		});
        NoteUtil.disableDialogBackKey(mInstallCloudServiceDialog);
    }

    /**
     * Listens for the add-account broadcast that follows a login to the destination-3 service. It
     * is registered once and stays registered until AccountChangeReceiver unregisters it after
     * handling.
     */
    private void registerAccountChangeReceiver(){
        if(mAccountChangeReceiver == null){
        	mAccountChangeReceiver = new AccountChangeReceiver();
        	IntentFilter filter = new IntentFilter();
            filter.addAction("com.galdador.ccd.action.ACTION_POST_PROCESS_ADD_ACCOUNT");
            registerReceiver(mAccountChangeReceiver, filter);
        }
    }

    private void unregisterAccountChangeReceiver(){
        if(mAccountChangeReceiver != null){
            unregisterReceiver(mAccountChangeReceiver);
            mAccountChangeReceiver = null;
        }
    }

    /**
     * After the account is added, checks the PC state the same way handleSaveTo does and resumes a
     * pending backup to 3 when the state is 11; restores are not resumed. It unregisters itself
     * after handling the broadcast, so it acts on one broadcast only.
     */
    private class AccountChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase(
            		"com.galdador.ccd.action.ACTION_POST_PROCESS_ADD_ACCOUNT")) {
                Log.d(TAG, "login success...");
                try {
                    //acer cloud check pc available or not
                    int state = mA_Service.hasCloudPc();
		            if(state == 0){
		            	showNoAcerCloudPcDialog();
		            }else if(state == 11){
		            	if(mBackupOrRestore == ACT_BACKUP){
		            		saveToStorage(3);
		            	}
		            }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                unregisterAccountChangeReceiver();
            }
        }
    }
    
    /**
     * Not cancelable, so OK is the only way out; OK only closes it.
     */
    private void showNoAcerCloudPcDialog(){
        mNoAcerCloudPcDialog = new AcerStyleDialog(this, R.string.no_acer_cloud_pc_title, 1);
        mNoAcerCloudPcDialog.setCancelable(false);
        mNoAcerCloudPcDialog.show();

        if(mNoAcerCloudPcDialog != null){
            mNoAcerCloudPcDialog.setText(R.string.no_acer_cloud_pc_msg);
        }

        Button okBtn = (Button)mNoAcerCloudPcDialog.findViewById(R.id.dialog_body_button_ok);
        okBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(mNoAcerCloudPcDialog!= null && mNoAcerCloudPcDialog.isShowing()){
                	mNoAcerCloudPcDialog.dismiss();
                	mNoAcerCloudPcDialog = null;
                }
            }
        });
    }
    
    /**
     * Shown for hasCloudPc() state 12 and, through mErrorsHandler, for upload errors from
     * mA_Service. Not cancelable; OK only closes it.
     */
    private void showAcerCloudPcUnavailableDialog(){
    	mAcerCloudUnavailableDialog = new AcerStyleDialog(this, R.string.acer_cloud_pc_unavailable_title, 1);
    	mAcerCloudUnavailableDialog.setCancelable(false);
    	mAcerCloudUnavailableDialog.show();
    	if(mAcerCloudUnavailableDialog != null){
    		mAcerCloudUnavailableDialog.setText(R.string.acer_cloud_pc_unavailable_msg);
        }
        Button okBtn = (Button)mAcerCloudUnavailableDialog.findViewById(R.id.dialog_body_button_ok);
        okBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(mAcerCloudUnavailableDialog!= null && mAcerCloudUnavailableDialog.isShowing()){
                	mAcerCloudUnavailableDialog.dismiss();
                	mAcerCloudUnavailableDialog = null;
                }
            }
        });
    }
    
    /**
     * Opens the privacy policy page in whatever app handles ACTION_VIEW for web addresses.
     */
    private void openPrivacyPolicyContent(){
    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/content/privacy"));
    	startActivity(browserIntent);
    }
    
    /**
     * Reacts to each connectivity broadcast during a backup to 3. A connected network starts the
     * probe. Any other state aborts: the notification and progress dialog go, the no-network
     * dialog shows, the zip task is stopped and its file deleted, and the receiver unregisters
     * itself.
     */
    private class ConnectionChangeReceiver extends BroadcastReceiver { 
		@Override 
		public void onReceive(Context context, Intent intent) { 
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetInfo != null && activeNetInfo.getState() == NetworkInfo.State.CONNECTED){
				checkNetworkStatus();	
			}else{
				mNotificationManager.cancel(NOTIFICATION_ID);
				dismissProgress();
				showNoNetworkDialog(mSaveToDest);
				if(mBackupTask != null){
	    			String backupFilePath = mBackupTask.getSaveToFilePath();
	    			mBackupTask.interruptCompress();
	    			mBackupTask.interrupt();
	    			mBackupTask = null;
	    			File zipFile= new File(backupFilePath);
	    	        if (zipFile.exists()) {
	    	             zipFile.delete();
	    	        }
    			}
				unregisterNetworkChangeReceiver();
			}
		}
	}
    
	/**
	 * Resets the handshake to WAIT and makes sure a probe thread is started, replacing a running
	 * one with a new thread.
	 */
	private void checkNetworkStatus(){
		Log.i(TAG, "checkNetworkStatus");
		mBackupState = BackupState.WAIT;
        if(mWalledGardenThread == null){
            mWalledGardenThread = new WalledGarden(new Messenger(new WalledGardenHandler()));
            mWalledGardenThread.start();
        }else if(mWalledGardenThread.isInterrupted() == true){
            mWalledGardenThread.start();
        }else{
            mWalledGardenThread.interrupt();
            mWalledGardenThread = null;
            mWalledGardenThread = new WalledGarden(new Messenger(new WalledGardenHandler()));
            mWalledGardenThread.start();
        }
    }
	
	/**
	 * Receives the probe result on the main thread. The probe thread is stopped and dropped first;
	 * then what 1 counts as connected and 2 as not connected.
	 */
	private class WalledGardenHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if(mWalledGardenThread != null && mWalledGardenThread.isAlive()){
                mWalledGardenThread.interrupt();
                mWalledGardenThread = null;
            }

            switch(msg.what) {
                // Connected: the upload starts at once if the zip has already reached 50%;
                // otherwise NETWORK_CONNECTED is recorded for mProgressHandler.
                case 1:{
                	if(mBackupState == BackupState.ZIP_COMPLETED){
	                	try {
							mA_Service.startBackup(mBackupTask.getSaveToFilePath());
		                } catch (RemoteException e) {
		                    e.printStackTrace();
		                }
                	}else{
                		mBackupState = BackupState.NETWORK_CONNECTED;
                	}
                	Log.i(TAG, "network CONNNECTED");
                    break;
                }
                // Not connected: the same abort as in ConnectionChangeReceiver, except that the
                // receiver stays registered.
                case 2:{
                	Log.i(TAG, "network NOTCONNNECTED");
                	mNotificationManager.cancel(NOTIFICATION_ID);
    				dismissProgress();
    				showNoNetworkDialog(mSaveToDest);
                	if(mBackupTask != null){
        				String backupFilePath = mBackupTask.getSaveToFilePath();
        				mBackupTask.interruptCompress();
        				mBackupTask.interrupt();
        				mBackupTask = null;
        				File zipFile= new File(backupFilePath);
        		        if (zipFile.exists()) {
        		             zipFile.delete();
        		        }
        			}
                    break;
                }
            }
        }
    }
	
	/**
	 * Registered once per backup to 3. unregisterNetworkChangeReceiver removes it on completion,
	 * cancel, network loss or onDestroy.
	 */
	private void registerNetworkChangeReceiver(){
		if(mConnectionChangeReceiver == null){
			Log.i(TAG, "registerNetworkChangeReceiver");
			mConnectionChangeReceiver = new ConnectionChangeReceiver();
			IntentFilter mNetworkStateChangedFilter = new IntentFilter();
			mNetworkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(mConnectionChangeReceiver, mNetworkStateChangedFilter);
		}
	}
	
    private void unregisterNetworkChangeReceiver(){
    	if(mConnectionChangeReceiver != null){
    		Log.i(TAG, "unregisterNetworkChangeReceiver");
    		unregisterReceiver(mConnectionChangeReceiver);
            mConnectionChangeReceiver = null;
    	}
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Only the privacy link uses this listener.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.privacy:
				openPrivacyPolicyContent();
				break;
		}
	}
}
