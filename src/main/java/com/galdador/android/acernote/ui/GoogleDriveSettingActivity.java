/*
 * Shows one notebook's cover and name and lets the user upload it to Google Drive, unlink it
 * there, switch accounts, pick an automatic upload frequency and network, and share it with
 * contacts. init binds GoogleDriveService, and onServiceConnected then calls requestBookInfo,
 * which registers mGoogleDriveListener and asks for the book's state and its shared contacts. The
 * listener's callbacks pack their results into Bundles and post them to SettingHandler, which
 * updates the views. Uploads, deletes, shares, account changes and sync scheduling are sent to the
 * service as startService intents carrying an action string and the book uuid. A contacts
 * CursorLoader builds the autocomplete adapter used by the share dialog's recipient field.
 */
package com.galdador.android.acernote.ui;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.android.acernote.NotePreferences;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.WalledGarden;
import com.galdador.android.acernote.data.NoteBookJsonData;
import com.galdador.android.acernote.data.NoteBookUtils;
import com.galdador.android.acernote.googledrive.GoogleDriveService;
import com.galdador.android.acernote.googledrive.IGoogleDriveService;
import com.galdador.android.acernote.googledrive.IGoogleDriveServiceListener;

import java.io.File;
import java.util.ArrayList;

/**
 * Besides the loader callbacks for the contact list, the class receives choices from both
 * AcerStyleListDialogs through onSelected, which tells them apart by the id each dialog was built
 * with.
 */
public class GoogleDriveSettingActivity extends Activity 
    implements LoaderManager.LoaderCallbacks<Cursor>, AcerStyleListDialog.OnListSelectedListener {
    private static final String TAG = "GoogleDriveSetting";
    private IGoogleDriveService mService;
    private ImageView mCoverImage;
    private TextView mBookNameText;
    private TextView mAccountText;
    private Button mDelete;
    private Button mUpload;
    private String mBookUuid;
    private Context mContext;
    /**
     * Display names for the frequency choices; the index of a name doubles as the tag stored on
     * mFrequencyText and as the index into GoogleDriveService.FREQUENCY.
     */
    private String[] mFrequencyList;
    /**
     * Its tag holds the current frequency index (0 hourly, 1 daily, 2 weekly), read by the
     * auto-sync switch, the frequency dialog and the upload handler.
     */
    private TextView mFrequencyText;
    private TextView mShareText;
    private AcerStyleListDialog mChooseFrequencyDialog;
    private AcerStyleListDialog mChooseNetworkDialog;
    private Switch mAutoSyncSwitch;
    private AcerStyleDialog mShareContactDialog;
    private AcerStyleIndeterminateProgressBar mProgressDialog;
    private AcerStyleIndeterminateProgressBar mDeletingDialog;
    private AcerStyleDialog mUpdateErrorDialog;
    private AcerStyleDialog mDeleteDialog;
    private TextView mSharedContactText;
    /**
     * Background thread created in onResume that reports back through a Messenger to
     * WalledGardenHandler; nulled once a report arrives or the activity is destroyed.
     */
    private WalledGarden mWalledGardenThread;
    /**
     * Decoded cover bitmap kept so onConfigurationChanged can rescale it and onDestroy can recycle
     * it.
     */
    private Bitmap mImgCoverBmp = null;
    /**
     * Values for msg.what.
     */
    private final int MESSAGE_ERROR = -1;
    private final int MESSAGE_INIT = 0;
    private final int MESSAGE_UPLOADED = 1;
    private final int MESSAGE_GET_CONTACT = 2;
    private final int MESSAGE_DELETE = 3;
    /**
     * Ids handed to each AcerStyleListDialog and returned in onSelected to tell the frequency list
     * from the network list.
     */
    private final int ID_CHOOSE_FREQUENCY = 0;
    private final int ID_CHOOSE_NETWORK = 1;
    /**
     * Selectors for getContactsInfo; LOAD_EMAIL is also the loader id, since onCreate starts
     * loader 0 and onCreateLoader builds a query only for id LOAD_EMAIL.
     */
    private final int LOAD_EMAIL = 0;
    private final int LOAD_NAME = 1;
    private final int LOAD_ALL = 2;
    /**
     * Suggestion adapter for the recipient field; stays null until onLoadFinished has run.
     */
    private ContactsAdapter mAdapter;
    /**
     * Offset in the recipient text where the token being typed begins; moved by the watcher,
     * findContact and every rebuild of the contact spans.
     */
    private int mTextStart;
    private int mClickViewId;
    private View mShare;
    private View mDivisionLine;
    private View mUploadFrequency;
    private View mOnlyWifiConnection;
    /**
     * Its tag holds the network choice: 0 for Wi-Fi only, 1 for mobile data as well.
     */
    private TextView mNetworkText;
    private View mAutoUpdate;
    private View mAutoUpdateSettings;
    private String[] mNetworkList;
    /**
     * Text of the recipient field after the previous change, so the watcher can see what stood
     * before mTextStart.
     */
    private CharSequence mLastText = "";
    /**
     * Every email row read from the device contacts, used to build mAdapter.
     */
    private ArrayList<ContactInfo> mContacts = new ArrayList<ContactInfo>();
    /**
     * Contacts the book is currently shared with, as last reported by the service or last sent
     * from the share dialog; the dialog is refilled from this list.
     */
    private ArrayList<ContactInfo> mSharedContacts = new ArrayList<ContactInfo>();  
    private NoteBookJsonData mJsonData;
    /**
     * Time of the last upload as reported by the service; 0 means none is known, and a value above
     * 0 is the base for scheduling the next automatic sync.
     */
    private long mLastUpdateTime = 0;
    /**
     * Created during construction, so its messages are handled on the thread that built the
     * activity, where the views can be touched.
     */
    private SettingHandler mHandler = new SettingHandler();
    private AddressTextView mToView;
    /**
     * Static, so the last seen orientation is shared across instances of the activity.
     */
    private static int mLastOrientation;
    int removeSpan = -1;
    
    /**
     * Characters that end a typed recipient and trigger its conversion into a contact span.
     */
    private boolean isSpacingSymbol(char c) {
        return c == '\n' 
                || c == ',' 
                || c == ';'
                || c == ' ';
    }
    
    
    /**
     * Handles the results of activities the service asks this screen to start through the
     * listener's startActivityForResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // account picker
            if (requestCode == GoogleDriveService.REQUEST_ACCOUNT_PICKER) {
                // Only a successful pick with a named account enables the switch and reloads the
                // book state and shares for that account; a cancelled picker leaves everything as
                // it was.
                if (resultCode == RESULT_OK && data != null
                        && data.getExtras() != null) {
                    String accountName = data
                            .getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        
                    if (accountName != null) {
                        mService.setAccount(accountName);
                        mAutoSyncSwitch.setEnabled(true);
                        mAccountText.setText(accountName);
                        mService.getBookInfo(mBookUuid);
                        mService.getShareContactInfo(mBookUuid);
                    }
                }
            // authorization
            } else if (requestCode == GoogleDriveService.REQUEST_AUTHORIZATION) {
                // When authorization succeeds the book info request is retried; a refusal starts
                // the login flow again.
                if (resultCode == RESULT_OK) {
                    mService.getBookInfo(mBookUuid);
                } else {
                    mService.login();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The service calls these methods through its binder, so most of them only copy their
     * arguments into a Bundle and post a message to mHandler; each check against mBookUuid drops
     * events for other books.
     */
    private IGoogleDriveServiceListener.Stub mGoogleDriveListener = new IGoogleDriveServiceListener.Stub() {

        @Override
        public void onLoadBookComplete(String bookUuid, boolean autoSync, long frequency, long lastUpdate)
                throws RemoteException {
            if (bookUuid.equals(mBookUuid)) {
                Message msg = new Message();
                msg.what = MESSAGE_INIT;
                Bundle b = new Bundle();
                b.putString("book_uuid", bookUuid);
                b.putBoolean("auto_sync", autoSync);
                b.putLong("frequency", frequency);
                b.putLong("last_update", lastUpdate);
                msg.setData(b);
                mHandler.sendMessage(msg);
            }
        }
        @Override
        public void onUploadBookComplete(String bookUuid, long lastUpdate, boolean doUpdate) throws RemoteException {
                if (bookUuid.equals(mBookUuid)) {
                Message msg = new Message();
                msg.what = MESSAGE_UPLOADED;
                Bundle b = new Bundle();
                b.putString("book_uuid", bookUuid); 
                // When the service did not actually update, -1 is sent instead of the time;
                // SettingHandler then keeps the old upload time and shows no toast, but still
                // shows the uploaded-state controls.
                b.putLong("last_update", doUpdate ? lastUpdate : -1);
                msg.setData(b);
                mHandler.sendMessage(msg);
            }
        }

        @Override
        public void onLoadContact(String bookUuid, String[] ids, String names[],
                String emails[]) throws RemoteException {
            if (bookUuid.equals(mBookUuid)) {
                Message msg = new Message();
                msg.what = MESSAGE_GET_CONTACT;
                Bundle b = new Bundle();
                b.putString("book_uuid", bookUuid); 
                b.putStringArray("contact_name", names);
                b.putStringArray("contact_email", emails);
                b.putStringArray("contact_id", ids);
                msg.setData(b);
                mHandler.sendMessage(msg);
            }
        }
        @Override
        public void onUploadingBook(String bookUuid, boolean needSave, long lastUpdate)
                throws RemoteException {
            // Posts an upload result only when needSave is false, passing the service's lastUpdate
            // unchanged.
            if (!needSave && bookUuid.equals(mBookUuid)) {
                Message msg = new Message();
                msg.what = MESSAGE_UPLOADED;
                Bundle b = new Bundle();
                b.putString("book_uuid", bookUuid); 
                b.putLong("last_update", lastUpdate);
                msg.setData(b);
                mHandler.sendMessage(msg);
            }
        }
        @Override
        public void onUploadingAll() throws RemoteException {}

        @Override
        public void startActivityForResult(Intent i, int requestCode)
                throws RemoteException {
            // The progress dialog is closed first so it does not stay up over the account or
            // authorization screen being launched.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            // With FLAG_ACTIVITY_CLEAR_TOP, any activities stacked above an existing instance of
            // the target are cleared before it is shown.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            GoogleDriveSettingActivity.this.startActivityForResult(i, requestCode);
        }
        // Forwards upload progress straight to the progress dialog while it exists.
        @Override
        public void onFileUpdate(String bookUuid, int persent)
                throws RemoteException {
            if (bookUuid.equals(mBookUuid) && mProgressDialog != null) {
                mProgressDialog.setProgress(persent);
            }
        }

        @Override
        public void onUpdateError(String bookUuid) throws RemoteException {
            if (bookUuid.equals(mBookUuid)) {
                if (mProgressDialog != null) {
                    mProgressDialog.setProgress(0);
                    mProgressDialog.dismiss();
                }
                // Removing any queued error before sending one means a burst of failures leaves a
                // single pending message, so the error dialog is shown once.
                mHandler.removeMessages(MESSAGE_ERROR);
                mHandler.sendEmptyMessage(MESSAGE_ERROR);
            }
        }
        
        // Not filtered by book uuid; any completed delete closes the deleting dialog and posts one
        // MESSAGE_DELETE, collapsed the same way as errors.
        @Override
        public void onDeleteBookComplete(String bookUuid)
                throws RemoteException {
            if (mDeletingDialog != null) {
                mDeletingDialog.dismiss();
            }
            mHandler.removeMessages(MESSAGE_DELETE);
            mHandler.sendEmptyMessage(MESSAGE_DELETE);
        }
    }; 
    
    /**
     * Called on every service connection and on a new book. With a known account it shows it and
     * asks for book info and shares, whose answers return through the listener; without one it
     * starts login, which comes back through startActivityForResult and onActivityResult.
     */
    private void requestBookInfo() {
        try {
            // The listener is registered before any request so the replies to the calls below can
            // be received.
            mService.addListener(mGoogleDriveListener);
            String account = mService.getAccountName();
            if (account != null) {
                mAccountText.setText(mService.getAccountName());
                mService.getBookInfo(mBookUuid);
                mService.getShareContactInfo(mBookUuid);
            } else {
                mService.login();
            }
        } catch (RemoteException e) {}
    } 
    
    /**
     * Looks up the views, wires the switch and rows, hides the network choice on devices without a
     * phone radio, then loads the book from the intent and starts the contact query.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_settings);
        mContext = this;

        mCoverImage = (ImageView) findViewById(R.id.image_cover);
        mBookNameText = (TextView) findViewById(R.id.book_name);
        mAccountText = (TextView) findViewById(R.id.account);
        mDelete = (Button) findViewById(R.id.unlink);
        mUpload = (Button) findViewById(R.id.sync_now);
        mDivisionLine = findViewById(R.id.division_line);
        // Upload and the switch stay disabled until MESSAGE_INIT reports the book state.
        mUpload.setEnabled(false);
        mShare = findViewById(R.id.share_option);
        mShareText = (TextView) findViewById(R.id.share);
        mSharedContactText = (TextView) findViewById(R.id.shared_contact);
        mAutoUpdateSettings = findViewById(R.id.auto_update_settings);
        mFrequencyText = (TextView) findViewById(R.id.frequency);
        // Default frequency index 0 so the switch listener can index FREQUENCY before the service
        // has reported a frequency.
        mFrequencyText.setTag(0);
        
        mNetworkText = (TextView) findViewById(R.id.network);
        mAutoUpdate = findViewById(R.id.auto_sync);
        mAutoSyncSwitch = (Switch) findViewById(R.id.auto_sync_switch);
        mAutoSyncSwitch.setEnabled(false);
        // Also fires when SettingHandler calls setChecked and the state changes, so service
        // reports and deletes go through the same enable and disable calls.
        mAutoSyncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                try {
                    if (isChecked) {
                        mAutoUpdateSettings.setVisibility(View.VISIBLE);
                        if (mFrequencyText != null) {
                            // The tag selects the frequency. With mLastUpdateTime 1,000 and a
                            // frequency of 3,600,000 ms, the next sync is requested at 3,601,000.
                            long frequency = GoogleDriveService.FREQUENCY[(Integer) 
                                    mFrequencyText.getTag()];
                            long updateTime = mLastUpdateTime + frequency;
                            mService.enableAutoSync(mBookUuid, frequency);
                            // A sync is scheduled only if the book has been uploaded before, since
                            // the next time is counted from the last upload.
                            if (mLastUpdateTime > 0) {
                                sendSyncIntent(updateTime, frequency);
                            } 
                        }
                    } else {
                        mAutoUpdateSettings.setVisibility(View.GONE);
                        mService.disableAutoSync(mBookUuid);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        
        mUploadFrequency = findViewById(R.id.upload_frequency);
        mUploadFrequency.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showChooseFrequencyDialog();
            }
            
        });
        
        // The order must match the tag values set in MESSAGE_INIT: hourly 0, daily 1, weekly 2.
        String[] frequencyList = {getResources().getString(R.string.frequency_hourly), 
                                  getResources().getString(R.string.frequency_daily),
                                  getResources().getString(R.string.frequency_weekly)};
        mFrequencyList = frequencyList;
      
        mOnlyWifiConnection = findViewById(R.id.use_wifi);
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE); 
        int type = tm.getPhoneType(); 
        // Without a phone radio the network row is hidden and gets no click listener, so
        // mNetworkList stays null and the network dialog cannot be opened.
        if (type == TelephonyManager.PHONE_TYPE_NONE) {
            mNetworkText.setVisibility(View.GONE);
            mOnlyWifiConnection.setVisibility(View.GONE);
        } else {
            mOnlyWifiConnection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showChooseNetworkDialog();
                }
                
            });
            // Index 0 means Wi-Fi only and index 1 allows mobile data, matching the tag init
            // derives from the only_wifi preference.
            String[] networkList = {getResources().getString(R.string.sync_using_wifi),
                                    getResources().getString(R.string.sync_using_3g)};
            mNetworkList = networkList;
        }
        // init binds the service, and the rest of the setup waits for onServiceConnected.
        String bookUuid = this.getIntent().getStringExtra("book_uuid");
        init(bookUuid);
        // Starts the email query; loader id 0 is the LOAD_EMAIL case in onCreateLoader.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected  void onResume ()  {
        super.onResume();
        Log.i(TAG, "onResume ");
        
        // With no thread one is created; an interrupted one is started again; otherwise the
        // running thread is interrupted and replaced with a fresh one.
        if (mWalledGardenThread == null) {
            mWalledGardenThread = new WalledGarden(new Messenger(new WalledGardenHandler()));
            mWalledGardenThread.start();
        } else if (mWalledGardenThread.isInterrupted()) {
            mWalledGardenThread.start();
        } else {
            mWalledGardenThread.interrupt();
            mWalledGardenThread = null;
            mWalledGardenThread = new WalledGarden(new Messenger(new WalledGardenHandler()));
            mWalledGardenThread.start();
        }

        try {
            // Once the service is bound, resuming with no account set closes the screen instead of
            // showing a book with no account.
            if (mService != null && mService.getAccountName() == null) {
                Log.i(TAG, "onResume : No account and finish");
                this.finish();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } 

    }
    
    /**
     * A different book reloads the screen state and contacts. requestBookInfo runs now only if the
     * service is already connected; otherwise onServiceConnected runs it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        String newBookUuid = intent.getStringExtra("book_uuid");
        // Only a different book triggers a reload; the same uuid keeps the current screen.
        if (!newBookUuid.equals(mBookUuid)) {
            init(newBookUuid);
            if (mService != null) {
                this.requestBookInfo();
            }
            // Runs the contact query again for the reloaded screen.
            getLoaderManager().restartLoader(0, null, this);
        }
    }
    
    @Override
    protected void onDestroy() {
        // Caught broadly because mService is still null, and the connection possibly unbound, if
        // the service never connected.
        try {
            mService.removeListener(mGoogleDriveListener);
            unbindService(serviceConnection);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (mWalledGardenThread != null) {
            mWalledGardenThread.interrupt();
            mWalledGardenThread = null;
        }
        // The cover bitmap is owned by this activity, so it is recycled here once no view will
        // draw it.
        if( mImgCoverBmp != null && !mImgCoverBmp.isRecycled() ){
            mImgCoverBmp.recycle();
            mImgCoverBmp = null;
        }
       
        super.onDestroy();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    /**
     * Applies the stored network preference, then loads the book's name, cover and JSON data. It
     * binds the service only when that data exists; a uuid with no data closes the screen. A null
     * uuid changes nothing but the network text.
     */
    private void init(String bookUuid) {
        Log.i(TAG, "init :" + bookUuid);
        // only_wifi defaults to true, so with no stored value the Wi-Fi option is shown with tag
        // 0.
        boolean onlyWifi = NotePreferences.getBooleanPref(mContext, 
                "only_wifi", true);
        if (onlyWifi) {
            mNetworkText.setText(R.string.sync_using_wifi);
            mNetworkText.setTag(0);
        } else {
            mNetworkText.setText(R.string.sync_using_3g);
            mNetworkText.setTag(1);
        }
        
        if (bookUuid != null) {
            mBookNameText.setText(NoteUtil.getBookName(bookUuid));
            mBookUuid = bookUuid;
            mJsonData = NoteBookUtils.loadNoteBookJsonDataByBookUuid(mBookUuid);
            if (mJsonData != null) {
                int cover = mJsonData.getBookCover();
                Uri imageUri = null;
                String imgPath = mJsonData.getBookCoverSrcRealPath();
                // A photo cover is used only if its file still exists; otherwise setCover falls
                // back to the built-in cover number.
                if (imgPath != null) {
                    File coverFile = new File(imgPath);
                    if (coverFile.exists()) {
                        imageUri = Uri.fromFile(coverFile);
                    }
                }
                setCover(cover, imageUri);
                Intent i = new Intent(this, GoogleDriveService.class);
                bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.finish();
            }
        } 
    }
    
    /**
     * Turns the text typed since the last comma, up to start, into a contact span whose name and
     * email are both the typed text. For "Ann <a@x>, bob" with start 14, the last comma is at 9,
     * so the token is " bob"; its leading space moves the start to 11 and "bob" is spanned from
     * offset 11. Empty text is left alone.
     */
    private void findContact(int start) {
        String temp = mToView.getText().toString();
        String lastContact = "";
        int toindex = 0;
        int nextcomma = 0;
        int end = temp.length();
        if (end != 0) {
            toindex = start;
            while (true) {
                // Cuts the text back at each comma that lies at or after start until the last
                // remaining comma comes before start or none is left, so the token is the text
                // after the closest comma before start.
                nextcomma = temp.lastIndexOf(",") + 1;
                if (nextcomma < start || nextcomma == 0) {
                    lastContact = temp.substring(nextcomma, toindex);
                    break;
                } else {
                    temp = temp.substring(0, nextcomma - 1);
                    end = temp.length();
                }
                if (end <= 0)
                    break;
            }
            // A space after the comma is skipped so the span begins at the first character of the
            // name.
            if (lastContact.length() > 0 && lastContact.charAt(0) == ' ') {
                nextcomma++;
            }
            lastContact = lastContact.trim();
            if (!lastContact.equals("")) {
                // The span begins where the token began, and the cursor is put at the end so
                // typing continues after it.
                mTextStart = nextcomma;
                SpannableStringBuilder span = mToView.getSpanedText(mTextStart,
                        0, null, lastContact, lastContact, 0);
                mToView.setText(span);
                mToView.setSelection(mToView.getText().length());
            }
        }
    }
    
    /**
     * The service carries out the account switch itself; this screen only sends the action.
     */
    private void changeAccount() {
        Intent i = new Intent(this, GoogleDriveService.class);
        i.setAction("com.galdador.android.acernote.action.change.account");
        startService(i);
    }
    
    private void deleteBook() {
        Intent i = new Intent(this, GoogleDriveService.class);
        i.setAction("com.galdador.android.acernote.action.delete");
        i.putExtra("book_uuid", mBookUuid);
        startService(i);
    }
    
    /**
     * Sends the ids, names and emails now selected in the recipient field, so it must run after
     * the pending text has been converted by findContact.
     */
    private void shareBook() {
        Intent i = new Intent(this, GoogleDriveService.class);
        i.setAction("com.galdador.android.acernote.action.share");
        i.putExtra("book_uuid", mBookUuid);
        i.putExtra("contact_id", mToView.getSelectedContactId());
        i.putExtra("contact_name", mToView.getSelectedContactName());
        i.putExtra("contact_email", mToView.getSelectedContactEmail());
        startService(i);        
    }
    
    private void uploadBook() {
        Intent i = new Intent(this, GoogleDriveService.class);
        i.setAction("com.galdador.android.acernote.action.upload");
        i.putExtra("book_uuid", mBookUuid);
        // force_update asks the service to upload even when it might otherwise skip the book.
        i.putExtra("force_update", true);
        startService(i);        
    }
        
    /**
     * A photo cover is decoded in two passes: the first reads only the size, and the second
     * decodes with a sample size from getImageSampleSize. Any bitmap is then scaled to the screen
     * width. A 4000×3000 photo for a 1080×600 view gets sample size 5, which the decoder may round
     * down to 4, giving 1000×750 and a scale of 1.08.
     */
    private void setCover(final int cover, final Uri imageUri) {
        if (imageUri != null) {
            //use photo cover, get cover image from photo uri
            String imageUrl = imageUri.getPath();
            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageUrl, op); 
            op.inPurgeable = true;
            op.inSampleSize = getImageSampleSize(op.outWidth, op.outHeight);
            op.inJustDecodeBounds = false;
            mImgCoverBmp = BitmapFactory.decodeFile(imageUrl, op);
        } else {
            mImgCoverBmp = NoteUtil.loadCoverImage(this, cover);
        }
        if (mImgCoverBmp != null) {
            Matrix matrix = new Matrix();
            float scale = (float) NoteUtil.getScreenRealWidth(this) / mImgCoverBmp.getWidth();
            matrix.setScale(scale, scale);
            mCoverImage.setImageMatrix(matrix);
            mCoverImage.setImageBitmap(mImgCoverBmp);
        }
    }
    
    /**
     * Integer division of image size by view size on each axis, taking the larger. If the view has
     * not been laid out yet, its width falls back to the screen width and its height to the layout
     * height. An image no larger than the view gives 1.
     */
    private int getImageSampleSize(int imgWidth, int imgHeight) {
        int shrinkScaleX = 1, shrinkScaleY = 1;
        int imgViewWidth = mCoverImage.getWidth();
        int imgViewHeight = mCoverImage.getHeight();
        
        if (imgViewWidth == 0) {
            imgViewWidth = NoteUtil.getScreenRealWidth(this);
        }
        if (imgViewHeight == 0) {
            imgViewHeight = mCoverImage.getLayoutParams().height;
        }
        
        if (imgWidth > imgViewWidth) {
            shrinkScaleX =  imgWidth / imgViewWidth;
        }
        if (imgHeight > imgViewHeight) {
            shrinkScaleY = imgHeight / imgViewHeight;
        }
        
        return Math.max(shrinkScaleY, shrinkScaleX);
    }
    
    /**
     * id is null for contacts read from the device or typed by the user; only entries reported by
     * the service carry one.
     */
    public class ContactInfo {
        public String id;
        public String name;
        public String email;

        public ContactInfo(String id, String name, String email) {
            this.id = id;
            this.name = name;
            this.email = email;
        }
    }
   
    /**
     * Asks the service to run a sync for this book at sync_time and to repeat it every frequency
     * milliseconds.
     */
    private void sendSyncIntent(long updateTime, long frequency) {
        Intent i = new Intent(mContext, GoogleDriveService.class);
        i.setAction("com.galdador.android.acernote.action.sync");
        i.putExtra("book_uuid", mBookUuid);
        i.putExtra("sync_time", updateTime);
        i.putExtra("frequency", frequency);
        mContext.startService(i);
    }
    
    /**
     * Asks the service to cancel the scheduled sync for this book.
     */
    private void sendUnsyncIntent() {
        Intent i = new Intent(mContext, GoogleDriveService.class);
        i.setAction("com.galdador.android.acernote.action.cancel.sync");
        i.putExtra("book_uuid", mBookUuid);
        mContext.startService(i);
    }
    
 
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name)
        {
        }
        // Converts the binder into the AIDL interface, then starts the first round of requests.
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mService = IGoogleDriveService.Stub.asInterface(service);
            requestBookInfo();
        }
    };
  
    /**
     * Built and filled on first use, with the current tag preselected; on later calls it is only
     * shown again with the selection reset to the tag. The choice returns through onSelected with
     * ID_CHOOSE_FREQUENCY.
     */
    private void showChooseFrequencyDialog() {
        if (mChooseFrequencyDialog == null) {
            mChooseFrequencyDialog = new AcerStyleListDialog(mContext,
                    R.string.upload_frequency, this, ID_CHOOSE_FREQUENCY);
            
            mChooseFrequencyDialog.show();
            ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this,
                    R.layout.simple_list_item_single_choice, mFrequencyList);
            mChooseFrequencyDialog.setList(listAdapter, (Integer) mFrequencyText.getTag());  
        }
        if (!mChooseFrequencyDialog.isShowing()) {
            mChooseFrequencyDialog.show();
            mChooseFrequencyDialog.setSelected((Integer)mFrequencyText.getTag());
        }
    }
 
    /**
     * Builds the share dialog on first use: a recipient field prefilled with mSharedContacts as
     * spans, suggestion handling and the send and cancel buttons. Later calls only show it again,
     * relabel the send button and reattach the watcher, which is removed whenever the dialog
     * closes.
     */
    private void showShareContactDialog() {
        Button okBtn;
        if (mShareContactDialog == null) {
            mShareContactDialog = new AcerStyleDialog(mContext, R.string.invite_msg, 
                    R.layout.share_contact_body);
            mShareContactDialog.show();
            mToView = (AddressTextView) mShareContactDialog.findViewById(R.id.to);
            mToView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            mToView.addTextChangedListener(mWatcher);
            mToView.setTextSize(12);
            mToView.setAdapter(mAdapter);
            // Suggestions appear after two typed characters.
            mToView.setThreshold(2);
            mToView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
  
            int textLength = 0;
            // Each span is built at the end of the text so far, and mTextStart follows it, so
            // typing starts after the last existing contact.
            for (int i = 0; i < mSharedContacts.size(); i++) {
                ContactInfo Contact = mSharedContacts.get(i);
                SpannableStringBuilder span = mToView.getSpanedText(
                        textLength, 0, Contact.id, Contact.name, Contact.email, 0);
                mToView.setText(span);
                textLength = mToView.getText().length();
                mTextStart = textLength;
            }
            mToView.setSelection(textLength);
            mToView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> av, View view,
                        int index, long arg3) {
                    // Clears the filter offset before the chosen suggestion replaces the text from
                    // mTextStart, passing the length of its display string.
                    mToView.setFilterStart(-1);
                    ContactInfo Contact = mAdapter.getContactInfo(index);
                    String name = Contact.name;
                    String email = Contact.email;
                    String str = mAdapter.getDisplayContactInfo(index);
                    int length = str.length();
                    SpannableStringBuilder span = mToView.getSpanedText(
                            mTextStart, length, null, name, email, 0);
                    mToView.setText(span);
                    mToView.setSelection(span.length()); 
                }
                
            });           

            okBtn = (Button) mShareContactDialog.findViewById(R.id.dialog_body_button_ok);
            // The button reads as an update when the book is already shared with someone.
            if (mSharedContacts.size() > 0) {
                okBtn.setText(R.string.send_update);
            } else {
                okBtn.setText(R.string.btn_send);
            }
            okBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Converts any text still being typed into a span so it is included in the
                    // share.
                    findContact(mToView.getText().length());
                    String contacts[] = mToView.getSelectedContactName();
                    String emails[] = mToView.getSelectedContactEmail();
                    if (contacts != null || emails.length > 0) {
                        shareBook(); 
                        mSharedContacts.clear();
                        // The list is rebuilt from the names just sent, with null ids; null names
                        // are skipped.
                        for (int i = 0; contacts != null && i < contacts.length; i++) {
                            if (contacts[i] != null) {
                                mSharedContacts.add(new ContactInfo(null, contacts[i], emails[i]));
                            }
                        }
                    }
                    if (mSharedContacts.size() == 0) {
                        mSharedContactText.setVisibility(View.GONE);
                    } else {
                        mSharedContactText.setVisibility(View.VISIBLE);
                    }
                    // The watcher is detached while the dialog is closed and reattached the next
                    // time it is shown.
                    mToView.removeTextChangedListener(mWatcher);
                    mShareContactDialog.dismiss();
                }
                
            });
            Button cancelBtn = (Button) mShareContactDialog.findViewById(R.id.dialog_body_button_cancel);
            cancelBtn.setText(R.string.btn_cancel);
            cancelBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cancel discards the edits by rebuilding the field from mSharedContacts, with
                    // the watcher detached so the rebuild is not treated as typing.
                    mToView.removeTextChangedListener(mWatcher);
                    mToView.clear();
                    int textLength = 0;
                    for (int i = 0; i < mSharedContacts.size(); i++) {
                        ContactInfo Contact = mSharedContacts.get(i);
                        SpannableStringBuilder span = mToView.getSpanedText(
                                textLength, 0, Contact.id, Contact.name, Contact.email, 0);
                        mToView.setText(span);
                        textLength = mToView.getText().length();
                        mTextStart = textLength;
                    }
                    mToView.setSelection(textLength);
                    mShareContactDialog.dismiss();
                }
                
            });
        }
        if (!mShareContactDialog.isShowing()) {
            mShareContactDialog.show();
            okBtn = (Button) mShareContactDialog.findViewById(R.id.dialog_body_button_ok);
            if (mSharedContacts.size() > 0) {
                okBtn.setText(R.string.send_update);
            } else {
                okBtn.setText(R.string.btn_send);
            }
            mToView.addTextChangedListener(mWatcher);
        }
    }

    /**
     * Same lazy pattern as the frequency dialog; the choice returns through onSelected with
     * ID_CHOOSE_NETWORK.
     */
    private void showChooseNetworkDialog() {
        if (mChooseNetworkDialog == null) {
            mChooseNetworkDialog = new AcerStyleListDialog(mContext,
                    R.string.sync_using, this, ID_CHOOSE_NETWORK);
            
            mChooseNetworkDialog.show();
            ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this,
                    R.layout.simple_list_item_single_choice, mNetworkList);
            mChooseNetworkDialog.setList(listAdapter, (Integer) mNetworkText.getTag());  
        }
        if (!mChooseNetworkDialog.isShowing()) {
            mChooseNetworkDialog.show();
            mChooseNetworkDialog.setSelected((Integer)mNetworkText.getTag());
        }
    }
   
     
    /**
     * Built once with the book name in its message; its cancel button asks the service to stop the
     * upload and then closes it. A failed upload closes it through onUpdateError.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new AcerStyleIndeterminateProgressBar(mContext,
                    R.string.syncing_title);
            mProgressDialog.show();
            String syncingMsg = String.format(getResources().getString(R.string.syncing_msg), mBookNameText.getText());
            mProgressDialog.setText(syncingMsg);
            Button cancelBtn = (Button) mProgressDialog.findViewById(R.id.dialog_body_button_cancel);
            cancelBtn.setVisibility(View.VISIBLE);
            cancelBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    try {
                        mService.cancelUpdate(mBookUuid);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    mProgressDialog.dismiss();
                }
            });
        } 
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }
    
    /**
     * Has no cancel button; it is closed only by onDeleteBookComplete.
     */
    private void showDeletingDialog() {
        if (mDeletingDialog == null) {
            mDeletingDialog = new AcerStyleIndeterminateProgressBar(mContext,
                    R.string.deleting_title);
            mDeletingDialog.show();
            String syncingMsg = String.format(getResources().getString(R.string.deleting_msg), mBookNameText.getText());
            mDeletingDialog.setText(syncingMsg);
            Button cancelBtn = (Button) mDeletingDialog.findViewById(R.id.dialog_body_button_cancel);
            cancelBtn.setVisibility(View.GONE);
        } 
        if (!mDeletingDialog.isShowing()) {
            mDeletingDialog.show();
        }
    }
    
    /**
     * Send retries the upload with the progress dialog shown when the device is online; offline,
     * it asks the service to show its no-network dialog instead. Both buttons close the error
     * dialog.
     */
    private void showUpdateErrorDialog() {
        if (mUpdateErrorDialog == null) {
            mUpdateErrorDialog = new AcerStyleDialog(mContext, R.string.update_error, 0);
            mUpdateErrorDialog.show();
            mUpdateErrorDialog.setText(R.string.update_error_msg);
            Button okBtn = (Button) mUpdateErrorDialog.findViewById(R.id.dialog_body_button_ok);
            okBtn.setText(R.string.btn_ok);
            okBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(!NoteUtil.isOnline(GoogleDriveSettingActivity.this, true)) {
                        try {
                            mService.showNoNetworkDialog();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        showProgressDialog();
                        uploadBook();                  
                    }    
                    mUpdateErrorDialog.dismiss();
                }
                
            });
            Button cancelBtn = (Button) mUpdateErrorDialog.findViewById(R.id.dialog_body_button_cancel);
            cancelBtn.setText(R.string.btn_cancel);
            cancelBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mUpdateErrorDialog.dismiss();
                }
                
            });     
        }
        if (!mUpdateErrorDialog.isShowing()) {
            mUpdateErrorDialog.show();
        }
    }
    
    /**
     * The message depends on whether the shared-contacts label is shown, and it is chosen again on
     * each later show because the shares may have changed.
     */
    private void showDeleteDialog() {
        if (mDeleteDialog == null) {
            mDeleteDialog = new AcerStyleDialog(mContext, R.string.delete, 0);
            mDeleteDialog.show();
            if (mSharedContactText.isShown()) {
                mDeleteDialog.setText(R.string.unlink_with_contact_msg);
            } else {
                mDeleteDialog.setText(R.string.unlink_msg);
            }
            Button okBtn = (Button) mDeleteDialog.findViewById(R.id.dialog_body_button_ok);
            okBtn.setText(R.string.btn_ok);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Automatic sync is turned off before the delete is sent.
                        mService.disableAutoSync(mBookUuid);
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                    
                    showDeletingDialog();
                    deleteBook(); 
                    mDeleteDialog.dismiss();
                }
                
            });
            Button cancelBtn = (Button) mDeleteDialog.findViewById(R.id.dialog_body_button_cancel);
            cancelBtn.setText(R.string.btn_cancel);
            cancelBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mDeleteDialog.dismiss();
                }
                
            });     
        }
        if (!mDeleteDialog.isShowing()) {
            mDeleteDialog.show();
            if (mSharedContactText.isShown()) {
                mDeleteDialog.setText(R.string.unlink_with_contact_msg);
            } else {
                mDeleteDialog.setText(R.string.unlink_msg);
            }
        }
    }
    
    /**
     * Applies the service's results to the views. The message codes are the MESSAGE_ constants;
     * each Bundle uses the keys written by the listener.
     */
    private class SettingHandler extends Handler {
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            String dateMsg;
            switch (msg.what) {
                case MESSAGE_ERROR:
                    showUpdateErrorDialog();
                    break;
                case MESSAGE_INIT:
                    boolean autoSync = b.getBoolean("auto_sync");
                    long frequency = b.getLong("frequency");
                    long lastUpdate = b.getLong("last_update");
                    
                    // A last update above 0 means the book exists on Drive, so delete, share and
                    // auto-update become available; otherwise they are hidden or made unclickable.
                    if (lastUpdate > 0) {
                        mDelete.setVisibility(View.VISIBLE);
                        mLastUpdateTime = lastUpdate;
                        mShare.setVisibility(View.VISIBLE);
                        mShareText.setClickable(true);
                        mAutoUpdate.setVisibility(View.VISIBLE);
                        mDivisionLine.setVisibility(View.VISIBLE);
                    } else {
                        mDelete.setVisibility(View.GONE);
                        mShareText.setClickable(false);
                        mAutoUpdate.setVisibility(View.GONE);
                        mDivisionLine.setVisibility(View.GONE);
                    }
                    // A known period sets the matching text and tag. Any other positive period
                    // leaves them as they are, and a period of 0 or less falls back to hourly,
                    // index 0.
                    if (frequency > 0) {
                        if (frequency == AlarmManager.INTERVAL_HOUR) {
                            mFrequencyText.setText(R.string.frequency_hourly);
                            mFrequencyText.setTag(0);
                        } else if (frequency == AlarmManager.INTERVAL_DAY) {
                            mFrequencyText.setText(R.string.frequency_daily);
                            mFrequencyText.setTag(1);
                        } else if (frequency == AlarmManager.INTERVAL_DAY * 7) {
                            mFrequencyText.setText(R.string.frequency_weekly);
                            mFrequencyText.setTag(2);
                        }
                    } else {
                        mFrequencyText.setText(R.string.frequency_hourly);
                        mFrequencyText.setTag(0);
                    }
                    mUpload.setEnabled(true);
                    // If this changes the switch, its listener calls enableAutoSync or
                    // disableAutoSync again with the current tag.
                    mAutoSyncSwitch.setChecked(autoSync);
                    mAutoSyncSwitch.setEnabled(true);
                    break; 
                case MESSAGE_UPLOADED:
                    lastUpdate = b.getLong("last_update");
                    // Ignored only when no upload time is known and none is reported. A value of
                    // -1 still shows the uploaded-state controls but keeps the old time and shows
                    // no toast.
                    if (mLastUpdateTime != 0 || lastUpdate != 0) {
                        if (lastUpdate > 0) {
                            mLastUpdateTime = lastUpdate;
                            dateMsg = String.format(getResources().getString(R.string.sync_over_msg), mBookNameText.getText());
                            Toast.makeText(mContext,
                                    dateMsg, Toast.LENGTH_SHORT).show();
                        } 
                        mDelete.setVisibility(View.VISIBLE);
                        mDivisionLine.setVisibility(View.VISIBLE);
                        mAutoUpdate.setVisibility(View.VISIBLE);
                        
                        // With auto sync on, the next sync is rescheduled from the stored upload
                        // time, which the lines above may have just updated.
                        if (mAutoSyncSwitch.isChecked()) {
                            long current_frequency = GoogleDriveService.FREQUENCY[(Integer) 
                                    mFrequencyText.getTag()];
                            long updateTime = mLastUpdateTime + current_frequency;
                            sendSyncIntent(updateTime, current_frequency);
                        }
                        mShare.setVisibility(View.VISIBLE);
                        mShareText.setClickable(true);
                        try {
                            // Refreshes the share list, which comes back as MESSAGE_GET_CONTACT.
                            mService.getShareContactInfo(mBookUuid);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Replaces mSharedContacts with the reported entries that have an id, and rebuilds
                // the recipient spans if the share dialog has been built. With ids {null, "7"},
                // only the second entry is kept.
                case MESSAGE_GET_CONTACT:
                    String[] ids = b.getStringArray("contact_id");
                    String[] contacts = b.getStringArray("contact_name");
                    String[] emails = b.getStringArray("contact_email");  
                    
                    int textLength = 0;
                    if (mToView != null) {
                        mToView.clear();
                    }
                    mSharedContacts.clear();
                    for (int i = 0; i < contacts.length; i++) {
                        if (ids[i] != null) {
                           mSharedContacts.add(new ContactInfo(ids[i], contacts[i], emails[i]));
                           if (mShareContactDialog != null) {
                                SpannableStringBuilder span = mToView.getSpanedText(
                                        textLength, 0, ids[i], contacts[i], emails[i], 0);
                                mToView.setText(span);
                                mToView.setSelection(span.length());
                                textLength = mToView.getText().length();
                                mTextStart = textLength;
                           }
                        }
                    }
          
                    if (mShareContactDialog != null
                            && mShareContactDialog.isShowing()) {
                        mToView.setSelection(textLength);
                    }
                    // Visibility follows the length of the reported arrays, including entries
                    // without an id.
                    if (contacts.length > 0) {
                        mSharedContactText.setVisibility(View.VISIBLE);
                        mSharedContactText.setClickable(true);
                    } else {
                        mSharedContactText.setVisibility(View.GONE);
                        mSharedContactText.setClickable(false);
                    }
                    break;
                case MESSAGE_DELETE:
                    // The message is chosen before the label is hidden below, so it still reflects
                    // whether the book was shared.
                    if (mSharedContactText.isShown()) {
                        dateMsg = String.format(getResources().getString(R.string.delete_with_contact_notify), mBookNameText.getText());
                    } else {
                        dateMsg = String.format(getResources().getString(R.string.delete_notify), mBookNameText.getText());
                    }
                    Toast.makeText(mContext,
                             dateMsg, Toast.LENGTH_SHORT).show();
                    mDelete.setVisibility(View.GONE);
                    mDivisionLine.setVisibility(View.GONE);
                    mAutoUpdate.setVisibility(View.GONE);
                    mLastUpdateTime = 0;
                    // Unchecking the switch lets its listener disable auto sync, and the intent
                    // that follows cancels any scheduled sync.
                    mAutoSyncSwitch.setChecked(false);
                    sendUnsyncIntent();
                    mSharedContacts.clear();
                    mShare.setVisibility(View.GONE);
                    mShareText.setClickable(false);
                    mSharedContactText.setVisibility(View.GONE);
                    break;
            }
        }
        
    }
    
    /**
     * Click handler for the close, sync, unlink, account, share and shared-contact views. Close
     * always finishes. The others need a network connection and a successful mService.login();
     * when login returns false, nothing happens.
     */
    public void onShareClicked(View view) {
        if (view.getId() == R.id.close) {
            this.finish();
        } else {
            if(!NoteUtil.isOnline(this, true)) {
                try {
                    mService.showNoNetworkDialog();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    if (mService.login()) {
                        mClickViewId = view.getId();
                        if (mClickViewId == R.id.sync_now) {
                            showProgressDialog();
                            uploadBook();                       
                        } else if (mClickViewId == R.id.unlink) {
                            showDeleteDialog();                              
                        } else if (mClickViewId == R.id.account) {
                            changeAccount();
                        } else if (mClickViewId == R.id.share 
                                || mClickViewId == R.id.shared_contact) {
                            showShareContactDialog();
                        } 
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Tracks where each recipient token starts as the user types, and turns a token into a span
     * when a separator is typed.
     */
    private final TextWatcher mWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            boolean deleteToken = false;
            // If the character just before mTextStart was a comma and the change starts at that
            // comma, the user is editing back into the previous contact. The filter is moved
            // there, and the later reset is skipped.
            if (mLastText.length() > 0 && mTextStart > 0) {
                char last = mLastText.charAt(mTextStart - 1);
                if (last == ',' && start == mTextStart - 1) {
                    mToView.setFilterStart(start);
                    deleteToken = true;
                }
            }

            // Typing a separator ends the token. In "bob," the comma arrives at index 3, and
            // findContact(3) spans "bob".
            if (s.length() > 1 && start < s.length() && isSpacingSymbol(s.charAt(start))) {
                mTextStart = start;
                findContact(start);
            } else if (s.length() == 0) {
                mToView.setTextSize(12);
            } else if (!deleteToken && mToView.getFilterStart() > -1
                    && mToView.getSelectionEnd() == mTextStart + 1
                    && !isSpacingSymbol(s.charAt(start))) {
                // While a filter offset is active and the cursor sits right after mTextStart, a
                // normal character rebuilds the span at start with an empty contact.
                SpannableStringBuilder span = mToView.getSpanedText(start, 0,
                        null, "", "", 0);
                mToView.setText(span);
                mToView.setSelection(span.length());
            }
            if (!deleteToken) {
                mToView.setFilterStart(-1);
            }
            // Stores this change as the reference for the next call.
            mTextStart = start;
            mLastText = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
        };
    };
    /**
     * Only LOAD_EMAIL yields a loader: contact data rows of the email type with a non-empty
     * address. Any other id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cl = null;
        if (id == LOAD_EMAIL) {
            String selection = ContactsContract.Data.MIMETYPE + "='"
                    + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                    + "' AND " + ContactsContract.CommonDataKinds.Email.ADDRESS + " != ''";

            cl = new CursorLoader(mContext, 
                        ContactsContract.Data.CONTENT_URI, 
                        null,
                        selection, // selection
                        null, // selectionArgs
                        null);    // sortOrder
        }
        return cl;
    }
    /**
     * Email rows keep the address in DATA1. A null display name becomes "" so the display string
     * never shows "null". After the adapter is built the loader is destroyed, so its results are
     * not delivered again.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        int emailId = c.getColumnIndex(ContactsContract.Data.DATA1);
        int nameId = c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
        String email;
        String name;
        if (c.moveToFirst()) {
            for (int i = 0; i < c.getCount(); i++) {
                email = c.getString(emailId);
                name = c.getString(nameId);
                if (name == null) {
                    name = "";
                }
                mContacts.add(new ContactInfo(null, name, email));
                c.moveToNext();
            }
        }
        
        mAdapter = new ContactsAdapter(this, mContacts, this.getContactsInfo(LOAD_ALL));
        getLoaderManager().destroyLoader(0);
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        
    }
     
    private ArrayList<String> getContactsInfo(int type) {       
        ArrayList<String> list = null;      
        switch (type) {
        case LOAD_EMAIL:
            list = new ArrayList<String>();
            for (int i = 0; i < mContacts.size(); i++) {
                list.add(mContacts.get(i).email);
            }
            break;
        case LOAD_NAME:
            list = new ArrayList<String>();
            for (int i = 0; i < mContacts.size(); i++) {
                list.add(mContacts.get(i).name);
            }
            break;
        case LOAD_ALL:
            list = new ArrayList<String>();
            for (int i = 0; i < mContacts.size(); i++) {
                list.add(mContacts.get(i).name + " <" + mContacts.get(i).email + ">");
            }
            break;
        }
        return list;
    }


    /**
     * For a frequency choice, stores its name and index, enables auto sync with that period, and
     * reschedules from the last upload if there is one. For a network choice, stores the index and
     * saves only_wifi as true for position 0.
     */
    @Override
    public void onSelected(int id, int position) {
        
        if (id == ID_CHOOSE_FREQUENCY) {
            mFrequencyText.setText(mFrequencyList[position]);
            mFrequencyText.setTag(position);
            long frequency = GoogleDriveService.FREQUENCY[position];
            long updateTime = mLastUpdateTime + frequency;
            try {
                mService.enableAutoSync(mBookUuid, frequency);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (mLastUpdateTime > 0) {
                sendSyncIntent(updateTime, frequency);  
            }       
        } else if (id == ID_CHOOSE_NETWORK) {
            mNetworkText.setText(mNetworkList[position]);
            mNetworkText.setTag(position);
            NotePreferences.setBooleanPref(mContext, "only_wifi", 
                    (position == 0) ? true : false);
        }  
    }

    
    /**
     * Any message from the WalledGarden thread stops that thread if it is still alive. A what
     * value of 2 also asks the service to show its no-network dialog; other values do nothing
     * more.
     */
    private class WalledGardenHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (mWalledGardenThread != null) {
                if (mWalledGardenThread.isAlive()) {
                    mWalledGardenThread.interrupt();
                    mWalledGardenThread = null;
                }
            }
            switch (msg.what) {
            case 2:
                try {
                    if (mService != null) {
                        mService.showNoNetworkDialog();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            }
            
        }
    }
    
    /**
     * On an orientation change the existing cover matrix is rescaled to the new screen width. With
     * a bitmap 1000 wide, a width of 1080 gives a scale of 1.08 and a width of 1920 gives 1.92. A
     * change that keeps the orientation is ignored.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {  
        super.onConfigurationChanged(newConfig);  
        Log.i(TAG, "ConfigurationChanged orientation:" + newConfig.orientation);    //通过日志记录屏幕的旋转  
        if (mLastOrientation != newConfig.orientation) {
            if (mImgCoverBmp != null) {
                Matrix matrix = mCoverImage.getImageMatrix();
                float scale = (float)NoteUtil.getScreenRealWidth(this) / mImgCoverBmp.getWidth();
                matrix.setScale(scale, scale);
                mCoverImage.setImageMatrix(matrix);
            }      
            mLastOrientation = newConfig.orientation;
        }  
    }  
}
