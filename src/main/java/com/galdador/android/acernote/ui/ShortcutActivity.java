/*
 * Lists every notebook returned by NoteUtil.getAllBookNames and, when one is tapped, asks the
 * launcher to install a home-screen shortcut for it. onCreate fills mResultList from the notebook
 * map, the anonymous adapter renders each entry's name, and the list is capped at five visible
 * rows. The click listener makes a square icon from the book's cover file and broadcasts
 * INSTALL_SHORTCUT with an intent that opens Portal for that book's uuid. It then starts the home
 * screen and finishes.
 */
package com.galdador.android.acernote.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.data.NoteBookJsonData;

import java.util.ArrayList;
import java.util.HashMap;

public class ShortcutActivity extends Activity {

    private LayoutInflater mLayoutInflater;
    private ListView mResultListView;
    /**
     * Filled once in onCreate and read by both the adapter and the click listener, so list
     * positions index straight into it.
     */
    private ArrayList<ResultData> mResultList = new ArrayList<ResultData>();
    private int mPosition = 0;
    private HashMap<String, NoteBookJsonData> mAllBookName;
    private static final int DEFAULT_SHOW_LISTVIEW_ITEMS = 5;
    /**
     * Marker searched for in each cover path; the part of the path from it onward is re-rooted
     * under the note root folder.
     */
    private static final String COVERS_FLAG = "covers";

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shortcut);

        mResultListView = (ListView) findViewById(R.id.create_shortcut_list);
        // The adapter is attached before mLayoutInflater is assigned; row views are only requested
        // later, by setTotalHeightofListView or the first layout pass.
        mResultListView.setAdapter(mResultAdapter);
        mResultListView.setOnItemClickListener(mItemClickListener);
        mLayoutInflater = (LayoutInflater) getApplicationContext().getSystemService(
                LAYOUT_INFLATER_SERVICE);
        mAllBookName = NoteUtil.getAllBookNames();
        getBookData();
        // With five or fewer notebooks the layout's own height is kept; beyond that the list is
        // shrunk to five rows and the rest scroll.
        if (mResultList.size() > DEFAULT_SHOW_LISTVIEW_ITEMS) {
            setTotalHeightofListView(mResultListView);
        }
    }

    // Sizes the list so that at most DEFAULT_SHOW_LISTVIEW_ITEMS rows are visible
    public static void setTotalHeightofListView(ListView listView) {
         
        // Each row is freshly inflated and measured with unbounded specs, so its natural height
        // counts. Example: 60 px rows, 2 px dividers and eight books give 5 × 60 + 4 × 2 = 308 px.
        ListAdapter mAdapter = listView.getAdapter();   
        int totalHeight = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View mView = mAdapter.getView(i, null, listView);     
            mView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
             
            totalHeight += mView.getMeasuredHeight();
            // Stops after index 4, so only the first five rows contribute even when the adapter
            // holds more.
            if (i >= DEFAULT_SHOW_LISTVIEW_ITEMS - 1) {
                break;
            }
        }
        
        int showItems = 0;
        if (mAdapter.getCount() > DEFAULT_SHOW_LISTVIEW_ITEMS) {
            showItems = DEFAULT_SHOW_LISTVIEW_ITEMS;
        } else {
            showItems = mAdapter.getCount();
        }
        
        ViewGroup.LayoutParams params = listView.getLayoutParams();  
		// One divider sits between each pair of visible rows, hence showItems - 1 dividers.
		params.height = totalHeight + (listView.getDividerHeight() * (showItems - 1));  
        listView.setLayoutParams(params); 
        listView.requestLayout();
    }
    
    private void getBookData() {
        // Keys are the notebook uuids; row order follows the HashMap's iteration order, which is
        // unspecified.
        for (Object key : mAllBookName.keySet()) {
            ResultData mResultData = new ResultData(
                    key.toString(), mAllBookName.get(key).getNoteBookName(), mAllBookName.get(key).getBookCoverSrc());
            mResultList.add(mResultData);
            mResultAdapter.notifyDataSetChanged();
        }
    }

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
            mPosition = position;
            ResultData resultData = mResultList.get(mPosition);

            Bitmap icon = null;
            Bitmap resizedBitmap = null;
            int width = (int) getResources().getDimension(android.R.dimen.app_icon_size);
            int height = (int) getResources().getDimension(android.R.dimen.app_icon_size);
            // Keeps the cover path from the first "covers" onward and prefixes the note root, e.g.
            // "/a/b/covers/x.png" becomes root + "covers/x.png". A path without the marker makes
            // indexOf return -1 and substring throw.
            icon = BitmapFactory.decodeFile(NoteUtil.getNoteRootFolder() + resultData.bookCoverSrc.substring(resultData.bookCoverSrc.indexOf(COVERS_FLAG)));
            // decodeFile yields null for a missing or undecodable file, and the shortcut is then
            // sent with a null icon; otherwise the full-size bitmap is recycled once the
            // icon-sized copy exists.
            if (icon != null) {
                resizedBitmap = Bitmap.createScaledBitmap(icon, width, height, true);
                icon.recycle();
            }
            
            Intent jumpIntent = new Intent();
            // Explicit component, custom action and book_uuid extra let Portal open the chosen
            // notebook when the shortcut is launched.
            jumpIntent.setClassName("com.galdador.android.acernote", "com.galdador.android.acernote.ui.Portal");
            jumpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            jumpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            jumpIntent.setAction("com.galdador.android.intent.action.NOTEBOOK_VIEW");
            jumpIntent.putExtra("book_uuid", resultData.bookUuid);
            jumpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Intent addShortcutIntent = new Intent();
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, jumpIntent);
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, resultData.bookName);
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, resizedBitmap);
            // Launcher install action carrying the name, icon and target intent; it goes out as a
            // broadcast, not an activity start.
            addShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

            getApplicationContext().sendBroadcast(addShortcutIntent);
            
            // Return to the home screen
            Intent startmain = new Intent(Intent.ACTION_MAIN);
            startmain.addCategory(Intent.CATEGORY_HOME);
            startmain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startmain);
            
            // Finishing removes this picker so it is not left behind the home screen.
            finish();
        }
    };

    private BaseAdapter mResultAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mResultList.size();
        }

        @Override
        public Object getItem(int pos) {
            return mResultList.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ResultData resultData = mResultList.get(position);

            // A new row is inflated on every call and convertView is not reused; only the book
            // name is shown.
            View layout = mLayoutInflater.inflate(R.layout.shortcut_list_item, null);
            TextView bookNameText = (TextView) layout.findViewById(R.id.shortcut_bookname);
            bookNameText.setText(resultData.bookName);

            return layout;
        }
    };

    /**
     * One row's notebook data: the uuid for the shortcut intent, the display name, and the cover
     * path for the icon.
     */
    private class ResultData {
        String bookUuid;
        String bookName;
        String bookCoverSrc;

        public ResultData(String uuid, String name, String coverSrc) {
            bookUuid = uuid;
            bookName = name;
            bookCoverSrc = coverSrc;
        }
    }
}
