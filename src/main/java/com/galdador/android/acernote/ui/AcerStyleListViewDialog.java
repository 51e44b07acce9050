/*
 * Wraps a title-less dialog holding a title TextView and a ListView from
 * acer_style_listview_dialog. Unlike the other styled dialogs here, it closes on an outside tap.
 * Its setters forward straight to those two views, which are looked up in onCreate, so they work
 * only once the dialog has been created.
 */
package com.galdador.android.acernote.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.android.acernote.R;

public class AcerStyleListViewDialog extends Dialog {
    
    private TextView mTitle;
    
    private ListView mListView;
    public AcerStyleListViewDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acer_style_listview_dialog);
        setCanceledOnTouchOutside(true);

        mTitle = (TextView)findViewById(R.id.listview_dialog_title);
        mListView = (ListView)findViewById(R.id.listview_dialog_list);        
    }
    
    /**
     * The object is stored as the ListView's tag, so an item click listener can read it back from
     * its parent view.
     */
    public void setTag(Object object) {
        mListView.setTag(object);
    }
    
    public void setTitle(String title) {
    	mTitle.setText(title);
    }
    
    /**
     * Overrides Dialog.setTitle so the text goes to the custom title view, because the window
     * title feature is turned off.
     */
    @Override
    public void setTitle(int titleId) {
    	mTitle.setText(titleId);
    }
    
    public void setList(ListAdapter adapter, AdapterView.OnItemClickListener listener) {
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(listener);
    }
    
    public void setSelector(int resID) {
        mListView.setSelector(resID);
    }
}
