/*
 * Searches note text stored in the alltext table as the user types, listing matches grouped under
 * one header row per notebook with the matched words highlighted. Every query change clears
 * mResultList, refills it from the database and notifies the adapter, which renders rows straight
 * from that list. Tapping a non-header row closes the open book through the media service, bound
 * in onCreate and unbound in onDestroy, then opens the page, recording or notebook and finishes.
 * The SearchView exists only once the options menu is created, so setSearchView, hideKeypad and
 * the close button depend on that.
 */
package com.galdador.android.acernote.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.data.NoteBookJsonData;
import com.galdador.android.acernote.database.NoteDataSQLite;
import com.galdador.android.acernote.mediaservice.IMediaService;
import com.galdador.android.acernote.mediaservice.MediaService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Description: Search Utility
 * 
 * 
 */
public class SearchActivity extends Activity {

    /**
     * One list row. For header rows type is LIST_BOOK_TITLE and bookUuid holds the notebook's
     * display name rather than an id.
     */
    private class ResultData {
        int type;
        String bookUuid;
        String pageId;
        String longId;
        String context;

        public ResultData(int iType, String bookUuid, String pageId,
                String longId, String context) {
            this.type = iType;
            this.bookUuid = bookUuid;
            this.pageId = pageId;
            this.longId = longId;
            // Line breaks become spaces so a snippet shows as one line; context must not be null.
            this.context = context.replace("\n", " ");
        }
    }

    /**
     * Row type for notebook header rows, which the adapter disables and the click listener
     * ignores.
     */
    public static final int LIST_BOOK_TITLE = 0;

    private static final String FIRST_PAGE = "0";
    /**
     * Number of characters kept before the first match when a snippet is shortened.
     */
    private static int SEARCH_RESULT_LIMIT = 20;
    /**
     * Equals the -1 that String.indexOf returns when nothing is found.
     */
    private static int SEARCH_NO_RESULT = -1;

    private IMediaService mIMediaService;

    /**
     * Opened writable in onCreate and closed in onDestroy; every search runs on it.
     */
    private SQLiteDatabase db;
    private String mSearchWord;
    private ListView mResultListView;
    private View mNoResultLayout;
    private LayoutInflater mLayoutInflater;
    private SearchView mSearchView;
    private ImageView mSearchCloseBtn;

    private ServiceConnection mMediaServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            mIMediaService = IMediaService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_page);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        NoteDataSQLite dbhelper = new NoteDataSQLite(this);
        db = dbhelper.getWritableDatabase();

        mResultListView = (ListView) findViewById(R.id.search_page_result_list);
        mResultListView.setAdapter(mResultAdapter);
        mResultListView.setOnItemClickListener(mItemClickListener);

        mLayoutInflater = (LayoutInflater) this.getApplicationContext()
                .getSystemService("layout_inflater");

        mNoResultLayout = findViewById(R.id.search_page_no_result_layout);
        mAllBookName = NoteUtil.getAllBookNames();

        bindService(
                new Intent(SearchActivity.this, MediaService.class),
                mMediaServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(mMediaServiceConnection);
        if (db != null) {
            db.close();
        }
        if (mAllBookName != null) {
            mAllBookName.clear();
            mAllBookName = null;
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
     * Restyles the platform SearchView by looking up its internal close button, text plate and
     * text field by resource name, so each lookup expects those ids in the framework layout. The
     * close button starts hidden for an empty query and is toggled afterwards by
     * onQueryTextChange.
     */
    private void setSearchView() {
        Resources r = mSearchView.getContext().getResources();
        int searchCloseBtnId = r.getIdentifier("android:id/search_close_btn",
                null, null);
        mSearchCloseBtn = (ImageView) mSearchView
                .findViewById(searchCloseBtnId);
        mSearchCloseBtn.setImageResource(R.drawable.btn_search_cancel);

        if (mSearchView.getQuery().length() == 0) {
            mSearchCloseBtn.setVisibility(View.GONE);
        }

        int searchPlateId = r.getIdentifier("android:id/search_plate", null,
                null);
        mSearchView.findViewById(searchPlateId).setBackgroundResource(
                R.drawable.textfield_search_holo_dark);

        int searchTextId = r.getIdentifier("android:id/search_src_text", null,
                null);
        EditText search_text = (EditText) mSearchView
                .findViewById(searchTextId);
        search_text.setTextColor(getResources().getColor(
                R.color.search_page_searchbar_text_color));
        search_text.setHintTextColor(getResources().getColor(
                R.color.search_page_searchbar_text_hint_color));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.searchbar, menu);
        mSearchView = (SearchView) menu.findItem(R.id.search_menu_searchbar)
                .getActionView().findViewById(R.id.search_page_input);
        // Keeps the keyboard out of full-screen extract mode, and the view opens expanded so the
        // field takes input without tapping the icon.
        mSearchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        mSearchView.setOnQueryTextListener(mOnQueryTextListener);
        mSearchView.setIconified(false);

        setSearchView();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean bExec = false;

        switch (item.getItemId()) {
        // The action bar's up button closes search, hiding the keyboard first.
        case android.R.id.home:
            hideKeypad();
            finish();
            bExec = true;
            break;
        default:
            bExec = super.onMenuItemSelected(featureId, item);
            break;
        }

        return bExec;
    }

    /**
     * Builds the highlighted snippet with case-insensitive matching. If the first match starts
     * past SEARCH_RESULT_LIMIT, the text is cut to 20 characters before it and prefixed with an
     * ellipsis, e.g. a match at index 50 keeps text from index 30 on.
     */
    private SpannableStringBuilder setTagWord(String content) {
        int FirstWordIndex = content.toLowerCase().indexOf(
                mSearchWord.toLowerCase(), 0);
        if (FirstWordIndex > SEARCH_RESULT_LIMIT) {
            content = content.substring(FirstWordIndex - SEARCH_RESULT_LIMIT);
            content = "..." + content;
        }

        SpannableStringBuilder style = new SpannableStringBuilder(content);
        int count = 0;
        int idx = -1;
        // Each pass searches from one past the previous match, so every occurrence, overlapping
        // ones included, gets a background span of the search word's length; the first miss ends
        // the loop, and count only forces the first pass.
        while (idx != SEARCH_NO_RESULT || count <= 0) {
            count++;
            idx = content.toLowerCase().indexOf(mSearchWord.toLowerCase(),
                    idx + 1);

            int end = idx + mSearchWord.length();
            if (idx < 0 && count > 0) {
                break;
            }

            style.setSpan(
                    new BackgroundColorSpan(getResources().getColor(
                            R.color.text_highlight_color)), idx, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return style;
    }

    /**
     * An empty page uuid opens the book at page index "0"; otherwise the page is addressed by
     * uuid. A record path is added only for a non-empty file name, which the click listener passes
     * only for audio records. Neither argument may be null.
     */
    private void startFullPageActivity(String bookUuid,
                                        String pageUuid,
                                        String recordFileName) {
        hideKeypad();

        Intent i = new Intent("com.galdador.android.intent.action.NOTE_EDIT");
        i.setClassName("com.galdador.android.acernote",
                "com.galdador.android.acernote.ui.FullPageActivity");
        i.putExtra("book_uuid", bookUuid);
        if (pageUuid.equals("")) 
            i.putExtra("page_index", FIRST_PAGE);
        else 
        {
            i.putExtra("page_uuid", pageUuid);
        }
        if (!recordFileName.equals("")) 
        {
            i.putExtra("record_path", recordFileName);            
        }
        startActivity(i);
    }

    private void startNotebookView(String bookUuid) {
        Intent i = new Intent();
        i.setClassName("com.galdador.android.acernote",
                "com.galdador.android.acernote.ui.Portal");
        i.setAction("com.galdador.android.intent.action.NOTEBOOK_VIEW");
        i.putExtra("book_uuid", bookUuid);
        // NEW_TASK with CLEAR_TOP brings an existing Portal forward, finishing activities above
        // it, rather than stacking a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    private void hideKeypad() {
        InputMethodManager im = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        // The keyboard is hidden unless it was forced open.
        im.hideSoftInputFromWindow(mSearchView.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private ArrayList<ResultData> mResultList = new ArrayList<ResultData>();

    private OnQueryTextListener mOnQueryTextListener = new OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            // Old results are dropped on every change, so the list reflects only the current text.
            mResultList.clear();

            if (TextUtils.isEmpty(newText)) {
                mResultAdapter.notifyDataSetChanged();
                mNoResultLayout.setVisibility(View.GONE);
                mSearchCloseBtn.setVisibility(View.GONE);
            } else {
                mSearchCloseBtn.setVisibility(View.VISIBLE);
                mSearchWord = newText.toString();
                searchDatabase(newText.toString());
            }
            // Returning false here and on submit lets the SearchView apply its default handling.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };

    private OnItemClickListener mItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int id, long row) {
            // The id argument is the row position, matching the list index; header rows do
            // nothing.
            ResultData rs = mResultList.get(id);
            if (rs.type != LIST_BOOK_TITLE) {
                try {
                    // The open book is closed through the media service before another screen
                    // opens; a failed remote call is only printed and navigation continues.
                    mIMediaService.closeBook();
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }

                // Audio rows pass their record id as the record path, notebook-name rows open the
                // notebook view, and all other types open the page.
                if (rs.type == NoteDataSQLite.DATABASE_TYPE_AUDIO_RECORD) {
                    startFullPageActivity(rs.bookUuid, rs.pageId, rs.longId);
                } else if (rs.type == NoteDataSQLite.DATABASE_TYPE_BOOKNAME) {
                    startNotebookView(rs.bookUuid);
                } else {
                    startFullPageActivity(rs.bookUuid, rs.pageId, "");
                }
                finish();
            }
        }
    };

    /**
     * Notebook uuid to notebook data, loaded once per activity; searchDatabase uses it to name
     * header rows and to drop rows of unknown books.
     */
    private HashMap<String, NoteBookJsonData> mAllBookName;

    private void searchDatabase(String search) {
        // sqlEscapeString wraps the text in single quotes and doubles any inner quote; the outer
        // quotes are stripped so it fits inside '%...%', e.g. it's becomes 'it''s' then it''s,
        // giving LIKE '%it''s%'.
        String querySearch = DatabaseUtils.sqlEscapeString(search);

        String Escape = querySearch.substring(1, querySearch.length() - 1);
        // Sorting by book first keeps each notebook's rows together, so the loop below emits one
        // header per book.
        Cursor cursor = db.rawQuery("select * from alltext where context LIKE "
                + "'%" + Escape + "%'" + " ORDER BY book ASC,type ASC", null);
        int rows_num = 0;

        if (cursor != null) {
            rows_num = cursor.getCount();
        }

        String preBookUuid = "";
        if (rows_num == 0) {
            mNoResultLayout.setVisibility(View.VISIBLE);
        } else {
            mNoResultLayout.setVisibility(View.GONE);
            cursor.moveToFirst();
            for (int i = 0; i < rows_num; i++) {
            	
            	// Column 0 is not read; columns 1 to 5 are taken as type, book uuid, page uuid,
            	// record id and text.
            	int type = cursor.getInt(1);
            	String bookUuid = cursor.getString(2);
            	String pageUuid = cursor.getString(3);
            	String recordLongId = cursor.getString(4);
            	String context = cursor.getString(5);
            	
                // A header is added when the book changes. For a book missing from mAllBookName,
                // preBookUuid becomes empty, so that book's rows are skipped and each repeats the
                // lookup. E.g. rows A, A, X (unknown), C give header A, two A rows, header C, one
                // C row.
                if(!preBookUuid.equals(bookUuid)){
                	NoteBookJsonData book = mAllBookName.get(bookUuid);
                	if(book == null)
                	{
                		preBookUuid = "";
                	}else{
                		preBookUuid = bookUuid;
                		String title = book.getNoteBookName();
                    	ResultData r = new ResultData(LIST_BOOK_TITLE, title, "","","");
                        mResultList.add(r);
                	}
                }
                if(!preBookUuid.isEmpty()){
                	ResultData rs = new ResultData(type, bookUuid, pageUuid, recordLongId, context);
                	mResultList.add(rs);
                }
                
                cursor.moveToNext();
            }
        }
        cursor.close();
        mResultAdapter.notifyDataSetChanged();
    }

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

        @Override
        public boolean areAllItemsEnabled() {
            // Not every row is enabled, so the list asks isEnabled per row and header rows cannot
            // be clicked.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            ResultData item = mResultList.get(position);
            return (item.type != LIST_BOOK_TITLE);
        }

        @Override
        public View getView(int index, View currentView, ViewGroup parent) {
            // A new view is inflated on every call, from one of two layouts chosen by row type.
            View v = null;
            ResultData rs = mResultList.get(index);
            if (rs.type == LIST_BOOK_TITLE) {
                v = mLayoutInflater.inflate(R.layout.search_result_title, null);
                TextView title_textview = (TextView) v
                        .findViewById(R.id.search_result_title_textview);

                title_textview.setText(rs.bookUuid);

            } else {
                v = mLayoutInflater.inflate(R.layout.search_result_item, null);
                TextView context_textview = (TextView) v
                        .findViewById(R.id.search_result_item_context);
                ImageView type_imageview = (ImageView) v
                        .findViewById(R.id.search_result_item_type);

                context_textview.setText(setTagWord(rs.context));
                // Types other than the four handled here get no icon background.
                if (rs.type == NoteDataSQLite.DATABASE_TYPE_BOOKNAME) {
                    type_imageview
                            .setBackgroundResource(R.drawable.notebook_view);
                } else if (rs.type == NoteDataSQLite.DATABASE_TYPE_SECTION) {
                    type_imageview
                            .setBackgroundResource(R.drawable.session_view);
                } else if (rs.type == NoteDataSQLite.DATABASE_TYPE_TEXTBOX) {
                    type_imageview
                            .setBackgroundResource(R.drawable.search_result_text);
                } else if (rs.type == NoteDataSQLite.DATABASE_TYPE_AUDIO_RECORD) {
                    type_imageview
                            .setBackgroundResource(R.drawable.search_audio_view);
                }
            }
            return v;
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
