/*
 * Receives images shared from other apps and either appends a page to an existing notebook or
 * creates a new notebook, then opens FullPageActivity with the image URIs. onCreate collects the
 * URIs from a single or multiple send intent, then fills a list of books from
 * NoteUtil.getAllBookNames. Tapping a book or the add-book button first passes AddNoteHandler's
 * free-version checks. If a check fails, a premium dialog opens, and dismissing it finishes the
 * activity. Creating a book writes its folders, JSON, default cover and database rows in order,
 * then broadcasts the new UUID before launching the editor.
 */
package com.galdador.android.acernote.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.android.acernote.GlobalApp;
import com.galdador.android.acernote.NoteLog;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.data.NoteBookJsonData;
import com.galdador.android.acernote.data.NoteBookUtils;
import com.galdador.android.acernote.data.NoteSectionData;
import com.galdador.android.acernote.database.NoteDataSQLite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

public class ShareToNoteActivity extends Activity {

    private static final String TAG = "ShareToNoteActivity";
    private Uri mSelectedImgUri;
    private static final String DEFAULT_INDEX = "0";
    /**
     * Cover index passed both to NoteUtil.loadCoverImage and to setBookCover, so the saved image
     * and the recorded index agree.
     */
    private static final int DEFAULT_COVER = 10;
    /**
     * Row count at which the book list stops growing and starts to scroll; see
     * setTotalHeightofListView.
     */
    private static final int DEFAULT_SHOW_LISTVIEW_ITEMS =5;
    private Context mContext;
	private LayoutInflater mLayoutInflater;
	private NoteBookJsonData mJsonData;
	private HashMap<String, NoteBookJsonData> mAllBookName;
	private ArrayList<ResultData> mResultList = new ArrayList<ResultData>();
	private ListView mResultListView;
	private EditText mCreateBookName;
	private String mBookUUID;
	private static final int DEFAULT_PAGE_STYLE = 1;
	private AcerStyleDialog mCreateNewBookDialog;
	private AcerStyleDialog mMaximumPageDialog = null;
	private AcerStyleDialog mWarningDialog = null;
	private ArrayList<Uri> mImageUris = new ArrayList<Uri>();
    private AddNoteHandler mAddNoteHandler = null;
    /**
     * Shared by every premium dialog: dismissing one ends the share entirely instead of returning
     * to the book list.
     */
    private DialogInterface.OnDismissListener mDialogDismisslistener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            NoteLog.debug(Log.INFO, "Request Premium dialog dismiss!!");
            ShareToNoteActivity.this.finish();
        }

    };
    
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long rowId) {

			// The page limit is checked twice: first the free-version check against book and page
			// counts, then the fixed 150-page cap. Only if both pass is the page inserted, saved
			// to the book folder, and opened.
			ResultData data = mResultList.get(position);
            if (!mAddNoteHandler.procAddPageCheck(mAllBookName.size(),data.totalPageNum)) {
                String dialogContent =  String.format(getResources().getString(
                        R.string.add_page_warning_msg),
                        mAddNoteHandler.getMaxFreePageCount());
                mAddNoteHandler.getPremiumDialog(ShareToNoteActivity.this,
                        R.string.add_page_warning_title, dialogContent, mDialogDismisslistener);
            } else if(!isMaximumPages(data.totalPageNum)) {
            	mJsonData = NoteBookUtils.loadNoteBookJsonDataByBookUuid(data.bookUuid);
		    	// The book's current page count is passed as the position, and the UUID of the
		    	// inserted page is passed on so the editor opens on it.
		    	String currentPageUUID = mJsonData.insertNewPage(data.totalPageNum);
		    	NoteBookUtils.saveNoteJsonFile(NoteUtil.getBookFolderPath(data.bookUuid), mJsonData);
		    	ShareToNoteActivity.this.startFullPageActivity(data.bookUuid, currentPageUUID);
		        finish();
            }

		}

	};

	private BaseAdapter mResultAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mResultList.size();
		}

		@Override
		public Object getItem(int position) {
			return mResultList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
         // Reporting false here, while every row is individually enabled, only affects how
         // ListView treats separators; every book row stays tappable.
         @Override
        public boolean areAllItemsEnabled(){
			return false;
		}
        @Override
		public boolean isEnabled(int position) {
        	return true;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ResultData data = mResultList.get(position); 
			// Inflates a fresh row on every call. setTotalHeightofListView relies on this, since
			// it calls getView with a null convertView to measure rows.
			View view = mLayoutInflater.inflate(R.layout.share_book_item, null );
			TextView tv = (TextView) view.findViewById(R.id.share_to_bookname);
			tv.setText(data.bookName);

			return view;
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	Intent intent = getIntent();
    	String action = intent.getAction();
    	String type = intent.getType();
    	mContext = getApplicationContext();
        mAddNoteHandler = new AddNoteHandler(this);
    	// The URIs are gathered before any UI exists; a send with a non-image type, or another
    	// action, leaves mImageUris empty and the launch intent then omits the images extra.
    	if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSendImage(intent); 
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)
                && type != null) {
            if (type.startsWith("image/")) {
                handleSendMultipleImages(intent); 
            }
        }
    	
    	setContentView(R.layout.choosebook);
		//add book button
		findViewById(R.id.add_new_share_book).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	            if (mAddNoteHandler.procAddBookCheck(mAllBookName.size())) {
	                // Past the free check, the total book count is still capped by
	                // overview_maximum_number; at or above it only a warning appears.
	                if (mAllBookName.size() < getResources().getInteger(R.integer.overview_maximum_number)) {
	                    showCreateBookDialog();
	                } else {
	                    showWarningDialog();
	                }
	            } else {
	                String dialogContent =  String.format(getResources().getString(
                        R.string.add_book_warning_msg),
                        mAddNoteHandler.getMaxFreeBookCount());
	                mAddNoteHandler.getPremiumDialog(ShareToNoteActivity.this,
	                        R.string.add_book_warning_title, dialogContent, mDialogDismisslistener);
	            }
				
			}
		});
		//listView setadapter
		mResultListView = (ListView) findViewById(R.id.choose_book_list);
		mResultListView.setAdapter(mResultAdapter);
		mResultListView.setOnItemClickListener(mItemClickListener);
    	//getSystemService
		mLayoutInflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
		//get book
		mAllBookName = NoteUtil.getAllBookNames();
		getBookData();
	
		// Resizing happens only when there are more than five books; with fewer, the list keeps
		// its layout height.
		if (mResultList.size() > DEFAULT_SHOW_LISTVIEW_ITEMS) {
			setTotalHeightofListView(mResultListView);
		}

	
	}
	@Override
	protected void onDestroy() {
		if (mAllBookName != null) { 
			mAllBookName.clear();
			mAllBookName = null;
		}
		if (mResultList != null) {
			mResultList.clear();
			mResultList = null;
		}
		
		if (mImageUris != null) {
			mImageUris.clear();
			mImageUris = null;
		}
		
		if (mMaximumPageDialog != null) {
		    mMaximumPageDialog.dismiss();
		    mMaximumPageDialog = null;
		}
		
		if (mWarningDialog != null) {
		    mWarningDialog.dismiss();
		    mWarningDialog = null;
		}
		
        if (mAddNoteHandler != null) {
            mAddNoteHandler.onDestroy();
            mAddNoteHandler = null;
        }
        
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}
	@Override
	protected void onResume() {
		super.onResume();
		// Free-version only: the handler gets a delay of 5 while the activity is visible and 60
		// once it stops.
		if(!GlobalApp.isPremiumVersion() && mAddNoteHandler!= null){
			mAddNoteHandler.setInviteeRequestDelayTime(5);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(!GlobalApp.isPremiumVersion() && mAddNoteHandler!= null){
			mAddNoteHandler.setInviteeRequestDelayTime(60);
		}
	}
    /**
     * Creates the dialog lazily. The first call creates, shows and fills it; later calls reuse it,
     * refreshing the text and showing it only if it is hidden.
     */
    private void showWarningDialog() {
        int contentStringId = R.string.overview_maximum_number_content;
        int integerValue = getResources().getInteger(R.integer.overview_maximum_number);
        String dialogContent = getResources().getString(contentStringId, integerValue);
        if (mWarningDialog == null) {
            mWarningDialog = new AcerStyleDialog(this, R.string.warning_dialog_title, 1);
            mWarningDialog.show();
            mWarningDialog.setText(dialogContent);
            Button okBtn = (Button) mWarningDialog.findViewById(R.id.dialog_body_button_ok);
            okBtn.setText(R.string.btn_ok);
            okBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mWarningDialog.dismiss();

                }
            });
        }
        if (!mWarningDialog.isShowing()) {
            mWarningDialog.setText(dialogContent);
            mWarningDialog.show();
        }
    }

	/**
	 * File names combine the new book's UUID with the current HHmmss time, so mBookUUID must
	 * already be set. A full-size JPEG and a 200x200 micro JPEG go to separate cover folders.
	 */
	private void saveDefaultCover() {
		Bitmap bitmap = NoteUtil.loadCoverImage(this, DEFAULT_COVER);

		SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");		
		String currentDate = formatter.format(new Date());
		String filename = mBookUUID  + "-" + currentDate;
		String fileNative = NoteUtil.getBookCoverFolder() + filename + ".jpg";
		String microNative = NoteUtil.getBookMicroCoverFolder() + filename + ".jpg";
		Bitmap microBitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, true);

		File imageFile = new File(fileNative);
		File microFile = new File(microNative);
		try {
			OutputStream fout = null;
			fout = new FileOutputStream(imageFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
			fout.flush();
			fout.close();
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
	        }
			
			OutputStream moutput = null;
			moutput = new FileOutputStream(microFile);
			microBitmap.compress(Bitmap.CompressFormat.JPEG, 100, moutput);
			moutput.flush();
			moutput.close();
			if (microBitmap != null && !microBitmap.isRecycled()) {
				microBitmap.recycle();
	        }	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//add path to uri
    	mSelectedImgUri = Uri.fromFile(imageFile);
	}
	
	/**
	 * Turns the saved cover path into a path relative to external storage when it lies under that
	 * root. For example, root /sdcard and cover /sdcard/a/b.jpg give /a/b.jpg; otherwise the
	 * absolute path is kept. It reads mSelectedImgUri, so it must follow saveDefaultCover.
	 */
	private String getBookCoverSrcRelativePath(){
        String coverPath = mSelectedImgUri.getPath();
        String parentPath = null;
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
            parentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        if(parentPath!=null && coverPath.length()>parentPath.length() && coverPath.startsWith(parentPath)){
            coverPath = coverPath.substring(parentPath.length());
        }
        return coverPath;
    }
	/**
	 * Builds the new book in a fixed order. The UUID comes first so folders and cover names can
	 * use it. The JSON is then filled with the typed name, a default section, one page, the cover,
	 * a yyyyMMddHHmmss creation date, the page style and the estimated page size. It is saved
	 * before two database rows, one for the book name and one for the default section, are
	 * inserted together.
	 */
	private void createNoteBook() {
		//get UUID
		mBookUUID = UUID.randomUUID().toString();
		String bookFolderPath = NoteUtil.createBookFolder(mBookUUID);
		NoteUtil.checkThumbnailFolder(bookFolderPath);
		String pageFolderName = NoteUtil.createPageFolder(bookFolderPath);
		NoteBookJsonData jsonData = new NoteBookJsonData(bookFolderPath);
		//write book name
		String bookName = mCreateBookName.getText().toString();
		jsonData.setNoteBookName(bookName);
		//write section
		jsonData.addSection(new NoteSectionData(getResources().getString(R.string.def_section_name)));
		//write page
		jsonData.addPage(pageFolderName);
		jsonData.setLastViewPageUUID(pageFolderName);
		//write book cover
		jsonData.setBookCover(DEFAULT_COVER);

		saveDefaultCover();
		String coverSrc = getBookCoverSrcRelativePath();
        NoteLog.debug(">>>>>>> coverPath: "+coverSrc);
        jsonData.setBookCoverSrc(coverSrc);
		
		//write create date
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String createDate = formatter.format(new Date());
		jsonData.setBookCreateDate(createDate);
		
		jsonData.setBookBackground(DEFAULT_PAGE_STYLE);
        // The page key passed to the size estimators is the book UUID followed directly by the
        // page folder name and a trailing separator.
        String pageUUID =  mBookUUID + pageFolderName +File.separatorChar;
		int actualWidth = NoteUtil.getFullPageEstimateWidth(mContext, pageUUID);
        int actualHeight = NoteUtil.getFullPageEstimateHeight(mContext, pageUUID);
        jsonData.setBookWidth(actualWidth);
        jsonData.setBookHeight(actualHeight);
		
		//save json file
		NoteBookUtils.saveNoteJsonFile(bookFolderPath, jsonData);
		
		//write database: book table (1) and section table (2)
		ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();
		cvList.add(NoteDataSQLite.createContentValues(NoteDataSQLite.DATABASE_TYPE_BOOKNAME, mBookUUID, bookName));
		cvList.add(NoteDataSQLite.createContentValues(NoteDataSQLite.DATABASE_TYPE_SECTION, mBookUUID, 
        		mContext.getResources().getString(R.string.def_section_name)));
		NoteDataSQLite.insertDatabase(this, cvList);
	}
	
    private void sendBroadcastToNoteDataObserver() {
        Intent intent = new Intent();
        // Lets listeners learn the newly created book's UUID through the "book_uuid" extra.
        intent.setAction("fullpage_create_book_information");
        Bundle bundle = new Bundle();
        bundle.putString("book_uuid", mBookUUID);
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }
    
	/**
	 * A new dialog is built on every tap, and mCreateBookName is rebound to its text field each
	 * time. The OK handler then reads the name from the dialog currently shown.
	 */
	private void showCreateBookDialog() {
		
		mCreateNewBookDialog = new AcerStyleDialog(
				this,
				R.string.sharebook_dialog_title,
				R.layout.create_new_book_dialog_body);
		mCreateNewBookDialog.show();
	
		mCreateBookName = (EditText) mCreateNewBookDialog
				.findViewById(R.id.create_book_name);

		View.OnClickListener okListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShareToNoteActivity.this.createNoteBook();
				mCreateNewBookDialog.dismiss();
				sendBroadcastToNoteDataObserver();
				// An empty page UUID is passed because the new book's page is created inside
				// createNoteBook rather than returned here.
				ShareToNoteActivity.this.startFullPageActivity(mBookUUID, "");
				finish();
			}
		};
		Button ok = (Button) mCreateNewBookDialog
				.findViewById(R.id.share_dialog_body_button_ok);
		ok.setOnClickListener(okListener);

		View.OnClickListener cancelListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeypad();
				mCreateNewBookDialog.dismiss();
			}
		};
		Button cancel = (Button) mCreateNewBookDialog
				.findViewById(R.id.share_dialog_body_button_cancel);
		cancel.setOnClickListener(cancelListener);

		if (!mCreateNewBookDialog.isShowing()) {
		    mCreateNewBookDialog.show();
		}

		return;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void handleSendImage(Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
        	mImageUris.add(imageUri);
        }
    }
    
    private void handleSendMultipleImages(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
        	for(Uri tmpUri : imageUris) {
        		mImageUris.add(tmpUri);
        	}
        }
    }
    /**
     * Fixes the list height to show at most five rows. It sums the measured heights of the first
     * rows up to five and adds one divider between each shown pair. For example, 8 rows of 60px
     * with 2px dividers give 5*60 + 4*2 = 308px.
     */
    public static void setTotalHeightofListView(ListView listView) {
	    ListAdapter mAdapter = listView.getAdapter();

	    int mTotalHeight = 0;

	    for (int i = 0; i < mAdapter.getCount(); i++) {
	        View mView = mAdapter.getView(i, null, listView);
	        mView.measure(
	                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
	                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

	        mTotalHeight += mView.getMeasuredHeight();
	        if(i == (DEFAULT_SHOW_LISTVIEW_ITEMS-1)){
	        	break;
			}

	    }

	    int showItems = (mAdapter.getCount() > DEFAULT_SHOW_LISTVIEW_ITEMS) ? DEFAULT_SHOW_LISTVIEW_ITEMS
	            : mAdapter.getCount();

	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    params.height = mTotalHeight + (listView.getDividerHeight() * (showItems - 1)) ;
	    listView.setLayoutParams(params);
	    listView.requestLayout();
	}
    private void startFullPageActivity(String bookUuid,String pageUuid){

        Intent intent = new Intent("com.galdador.android.intent.action.NOTE_INSERT");
        intent.setClassName("com.galdador.android.acernote", "com.galdador.android.acernote.ui.FullPageActivity");
        intent.putExtra("book_uuid", bookUuid);
        if(bookUuid.equals(null)){
        	 intent.putExtra("page_index", DEFAULT_INDEX);
        }
        NoteLog.info("share image to  = " +pageUuid);
        intent.putExtra("page_uuid", pageUuid);
        // The images extra is added only when at least one URI was received.
        if (mImageUris.size() != 0) {
        	intent.putExtra("share_images_uri", mImageUris);
        }
        startActivity(intent);


    }
    /**
     * Takes its window token from the name field, so it only works once showCreateBookDialog has
     * bound mCreateBookName.
     */
    private void hideKeypad(){
    	InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    	im.hideSoftInputFromWindow(mCreateBookName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Each map key is used as the row's book UUID, and the map's iteration order, not any sort,
     * decides the list order.
     */
    private void getBookData() {
    	
    	Iterator iterator = mAllBookName.keySet().iterator();  
	    while (iterator.hasNext()) {  
	        Object key = iterator.next();  
	        ResultData rData = new  ResultData( key.toString(),  mAllBookName.get(key).getNoteBookName(), 
	           	    		   mAllBookName.get(key).getTotalPage());
	           
	        mResultList.add(rData);
	        mResultAdapter.notifyDataSetChanged();
	   }
		
	}
    private class ResultData {
    	
    	String bookUuid;
    	String bookName;
    	int totalPageNum;
    	
    	public ResultData(String uuid , String name, int pageNum) {
    		bookUuid = uuid;
    		bookName = name;
    		totalPageNum = pageNum;
    	}
    }
    public boolean isMaximumPages(int pageNumbers) {
        // 150 pages is a fixed ceiling applied regardless of version; reaching it shows a dialog
        // and blocks the insert.
        if (pageNumbers >= 150) {
            showMaximumPagesDialog();
            return true;
        } else {
            return false;
        }
        
    }
    
    /**
     * Creates the dialog lazily, shows it if hidden, writes the 150-page message, and attaches a
     * fresh OK listener on each call. The listener only dismisses the dialog, so the user stays on
     * the book list.
     */
    private void showMaximumPagesDialog() {
        if (mMaximumPageDialog == null) {
            mMaximumPageDialog = new AcerStyleDialog(this,
                    R.string.warning_dialog_title,
                    1);
        }
        
        if (!mMaximumPageDialog.isShowing()) {
            mMaximumPageDialog.show();
        }
        
        if (mMaximumPageDialog != null) {
            String msgContent = 
                String.format(getResources().getString(R.string.gridview_page_maximum_pages_dialog_msg), 
                        150);
            mMaximumPageDialog.setText(msgContent);
        }
        
        Button okBtn = (Button) mMaximumPageDialog.findViewById(R.id.dialog_body_button_ok);

        // add button listeners
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mMaximumPageDialog != null) {
                    mMaximumPageDialog.dismiss();
                }
            }
        };
        okBtn.setOnClickListener(listener);
        
    }

}
