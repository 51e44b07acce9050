/*
 * Builds a title-less dialog on the shared acer_style_dialog frame. The constructor stores a
 * title, given as a resource id or a string, and a body choice. onCreate then sets the title,
 * inflates the body into the root layout and hides buttons according to that choice. The body
 * argument doubles as a button type: 0, 1 and 2 select the default body, and any other value is
 * inflated as a layout resource. setText, setDialogTitleIcon and setDialogTitleId look up views
 * that exist only after onCreate has set the content view.
 */
package com.galdador.android.acernote.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.android.acernote.R;

public class AcerStyleDialog extends Dialog {
    /**
     * These values are passed in place of a body layout id. 0 leaves the default body's buttons as
     * laid out, 1 hides the cancel button and its separator, and 2 hides the whole button row.
     */
    public static final int SELECTABLE_BUTTON = 0;
    public static final int RIMIND_BUTTON = 1;
    public static final int NO_BUTTON = 2;

    private int mTitleId = 0;
    private String mTitle = null;
    private int mBodyLayoutResID = 0;
    private static final String TAG = "AcerStyleDialog";

    public AcerStyleDialog(Context context, int dialogTitleId, int dialogBodyLayoutResId) {
        super(context);
        // requestWindowFeature has to run before the content view is set, and that happens later
        // in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTitleId = dialogTitleId;
        mBodyLayoutResID = dialogBodyLayoutResId;
    }
    
    public AcerStyleDialog(Context context, String dialogTitle, int dialogBodyLayoutResId) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTitle = dialogTitle;
        mBodyLayoutResID = dialogBodyLayoutResId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acer_style_dialog);
        setCanceledOnTouchOutside(false);

        TextView title = (TextView)findViewById(R.id.dialog_title);
        // A string title takes precedence. With the string constructor, mTitleId stays 0 and is
        // not used.
        if (mTitle == null) {
        	title.setText(mTitleId);
        } else {
        	title.setText(mTitle);
        }

        // Add the dialog body
        LinearLayout root = (LinearLayout)findViewById(R.id.dialog_root);
        View bodyView;
        // Ids 0 to 2 are the button-type constants rather than layouts, so the generic body is
        // used. For example, RIMIND_BUTTON (1) inflates acer_style_dialog_body, and the block
        // below then hides its cancel button.
        if (mBodyLayoutResID == 0 || mBodyLayoutResID == 1 || mBodyLayoutResID == 2) {
            bodyView = getLayoutInflater().inflate(R.layout.acer_style_dialog_body, null);
            } 
            else {
                bodyView = getLayoutInflater().inflate(mBodyLayoutResID, null);
        }
        root.addView(bodyView);
        
        // Hide the buttons the button type doesn't use
    	if (mBodyLayoutResID == RIMIND_BUTTON) {
    		Button btn = (Button)findViewById(R.id.dialog_body_button_cancel);
            btn.setVisibility(View.GONE);
            View line = findViewById(R.id.vertical_line);
            line.setVisibility(View.GONE);
    	} else if (mBodyLayoutResID == NO_BUTTON ) {
    		View btn = findViewById(R.id.dialog_body_button_layout);
    		btn.setVisibility(View.GONE);
    		View line = findViewById(R.id.dialog_body_content_line);
    		line.setVisibility(View.GONE);
    	}
    }
    
    public void setDialogTitleIcon (int resId) {
    	TextView title = (TextView)findViewById(R.id.dialog_title);
        // The bounds are set to the intrinsic size because setCompoundDrawables, unlike its
        // WithIntrinsicBounds variant, draws with the bounds the drawable already has.
        Drawable d = getContext().getResources().getDrawable(resId);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        title.setCompoundDrawables(d, null, null, null);
    }

    public void setText(int valueId) {
        // The inflated body must contain a view with this id for the text to be set.
        TextView content = (TextView)findViewById(R.id.dialog_body_content);
        content.setText(valueId);
    }

    public void setText(String strValue) {
        TextView content = (TextView)findViewById(R.id.dialog_body_content);
        content.setText(strValue);
    }

    public void setDialogTitleId(int dialogTitleId) {
        mTitleId = dialogTitleId;
        TextView title = (TextView)findViewById(R.id.dialog_title);
        title.setText(mTitleId);
    }
    
    @Override
    protected void onStop() {
    	Log.d(TAG, "onStop - AcerStyleDialog");
    }
}
