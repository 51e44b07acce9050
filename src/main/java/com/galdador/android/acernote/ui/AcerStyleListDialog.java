/*
 * Shows a list in a title-less dialog built on acer_style_dialog and reports the chosen position,
 * with the caller's id, to an OnListSelectedListener. With REMIND_BUTTON, the default, tapping an
 * item reports it and closes the dialog. With SELECTABLE_BUTTON, a tap only records the position
 * and the OK button reports it. setList must follow onCreate because it finds the ListView in the
 * inflated body, and setEmptyView and setSelected use the ListView that setList stores.
 */
package com.galdador.android.acernote.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.android.acernote.R;

public class AcerStyleListDialog extends Dialog {
	public static final int SELECTABLE_BUTTON = 0;
	public static final int REMIND_BUTTON = 1;
    private int mTitleId = 0;
    private String mTitle = null;
    /**
     * The position OK reports. It starts at the value given to setList or setSelectedIndex.
     */
    private int mSelectIndex = 0;
    private OnListSelectedListener mListener;
    /**
     * A caller-chosen id returned unchanged in every onSelected call, so one listener can tell
     * several dialogs apart.
     */
    private int mId = 0;
    /**
     * Stays REMIND_BUTTON when a four-argument constructor is used.
     */
    private int mButtonType = REMIND_BUTTON;
    private static final String TAG = "AcerStyleListDialog";
    private ListView mListView;
    
    /**
     * Receives the dialog's id and the chosen list position just before the dialog dismisses
     * itself.
     */
    public interface OnListSelectedListener {
    	public abstract void onSelected(int id, int selectIdx);
    }

    public AcerStyleListDialog(Context context, int dialogTitleId, OnListSelectedListener l, int id) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTitleId = dialogTitleId;
        mListener = l;	
        mId = id;       
    }
    
    public AcerStyleListDialog(Context context, int dialogTitleId, OnListSelectedListener l, int id, int buttonType) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTitleId = dialogTitleId;
        mListener = l;	
        mId = id;
        mButtonType = buttonType;
    }  
    
    public AcerStyleListDialog(Context context, String dialogTitle, OnListSelectedListener l, int id) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTitle = dialogTitle;
        mListener = l;	
        mId = id;       
    }
    
    public AcerStyleListDialog(Context context, String dialogTitle, OnListSelectedListener l, int id, int buttonType) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTitle = dialogTitle;
        mListener = l;	
        mId = id;
        mButtonType = buttonType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acer_style_dialog);
        setCanceledOnTouchOutside(false);

        // Set the title
        TextView title = (TextView)findViewById(R.id.dialog_title);
        if (mTitle == null) {
        	title.setText(mTitleId);
        } else {
        	title.setText(mTitle);
        }

        // Add list
        LinearLayout root = (LinearLayout)findViewById(R.id.dialog_root);
        View bodyView = getLayoutInflater().inflate(R.layout.acer_style_list, null);
        root.addView(bodyView);
        
        // Under both button types, Cancel dismisses the dialog without notifying the listener.
        Button cancelBtn = (Button)findViewById(R.id.dialog_body_button_cancel);
        cancelBtn.setVisibility(View.VISIBLE);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		Button okBtn = (Button)findViewById(R.id.dialog_body_button_ok);
		View lineView = findViewById(R.id.vertical_line);
		// Any value other than SELECTABLE_BUTTON (0) behaves like REMIND_BUTTON: OK and the
		// separator line are hidden.
		if (mButtonType == SELECTABLE_BUTTON) {
			if (okBtn != null) {
				okBtn.setVisibility(View.VISIBLE);
				okBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// If the user tapped no row, this reports the initial selection.
						mListener.onSelected(mId, mSelectIndex);
						dismiss();
					}
				});
			}

			if (lineView != null) {
				lineView.setVisibility(View.VISIBLE);
			}
		} else {
			if (okBtn != null) {
				okBtn.setVisibility(View.GONE);
			}

			if (lineView != null) {
				lineView.setVisibility(View.GONE);
			}
		}
    }
    
    /**
     * Reuses an existing android.R.id.empty view, or creates one and adds it to the R.id.layout
     * group. The ListView shows that view while the adapter is empty. This needs setList to have
     * run first, because mListView is assigned only there.
     */
    public void setEmptyView(int resid) {
		TextView emptyView = (TextView)findViewById(android.R.id.empty);
		if (emptyView == null) {
			emptyView = new TextView(getContext());
			emptyView.setId(android.R.id.empty);
			int p = (int)getContext().getResources().getDimension(R.dimen.dialog_padding_large);
			emptyView.setPadding(0, p, 0, p);
			emptyView.setTextAppearance(getContext(), R.style.DialogContent);
			emptyView.setGravity(Gravity.CENTER);
			LinearLayout groupLayout = (LinearLayout)findViewById(R.id.layout);
			// Index 1 puts the empty view right after the group's first child.
			groupLayout.addView(emptyView, 1);
		}
		emptyView.setText(resid);
		mListView.setEmptyView(emptyView);
    }

    /**
     * If no dialog_list view is found, nothing is set and mListView stays null. The given position
     * is both checked in the list and stored as OK's result.
     */
    public void setList(ArrayAdapter<?> listAdapter, int selected) {
        mListView = (ListView)findViewById(R.id.dialog_list);
        if (mListView != null) {
            mListView.setAdapter(listAdapter);
            mSelectIndex = selected;
            // This shows a check mark only when the ListView's choice mode allows checking.
            mListView.setItemChecked(selected, true);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// With SELECTABLE_BUTTON, tapping row 3 and then OK calls onSelected(mId, 3).
					// With REMIND_BUTTON, the tap on row 3 makes that call immediately and closes
					// the dialog.
					if (mButtonType == SELECTABLE_BUTTON) {
						mSelectIndex = position;
					} else {
						mListener.onSelected(mId, position);
						dismiss();
					}
				}
			});
        }
    }
    
    /**
     * Changes only what OK will report; the list's check mark is left as it was.
     */
    public void setSelectedIndex(int selectedIndex){
    	mSelectIndex = selectedIndex;
    }
    
    /**
     * Moves only the visible check mark. Pair it with setSelectedIndex to keep OK's result in
     * step.
     */
    public void setSelected(int selected) {
    	mListView.setItemChecked(selected, true);
    }
    
    @Override
    protected void onStop() {
    	Log.d(TAG, "onStop - AcerStyleDialog");
    }
}
