/*
 * Shows a title-less dialog on the shared acer_style_dialog frame, with a progress-bar layout as
 * its body. onCreate sets the title, preferring the string over the resource id, adds the body and
 * keeps a reference to the ProgressBar. setProgress then drives the bar; once it reaches 100, the
 * bar is reset and the dialog dismissed half a second later. Back is consumed while showing and
 * outside taps don't cancel, so the user cannot close it either way.
 */
package com.galdador.android.acernote.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdador.android.acernote.R;

public class AcerStyleIndeterminateProgressBar extends Dialog {
    private static final String TAG = "AcerStyleIndeterminateProgressBar";
    private int mTitleId = 0;
    private String mTitle = null;
    private ProgressBar mProgress;
    
    /**
     * This Handler is bound to the looper of the thread that constructs the dialog, so the delayed
     * dismiss runs there.
     */
    private Handler mHandler = new Handler();
    
    public AcerStyleIndeterminateProgressBar(Context context, int dialogTitleId) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTitleId = dialogTitleId;
    }
    
    public AcerStyleIndeterminateProgressBar(Context context, String dialogTitle) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTitle = dialogTitle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acer_style_dialog);
        setCanceledOnTouchOutside(false);
        
        TextView title = (TextView)findViewById(R.id.dialog_title);
        if (mTitle == null) {
        	title.setText(mTitleId);
        } else {
        	title.setText(mTitle);
        }
        
        LinearLayout root = (LinearLayout)findViewById(R.id.dialog_root);
        View bodyView = getLayoutInflater().inflate(R.layout.acer_style_indeterminate_progressbar, null);
        root.addView(bodyView);
        
        Button button = (Button)findViewById(R.id.dialog_body_button_cancel);
        
        mProgress = (ProgressBar)findViewById(R.id.progress);        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes Back so it cannot cancel the dialog. Other keys get default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)  && isShowing()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setText(int valueId) {
        TextView content = (TextView)findViewById(R.id.dialog_body_content);
        content.setText(valueId);
    }

    public void setText(String strValue) {
        TextView content = (TextView)findViewById(R.id.dialog_body_content);
        content.setText(strValue);
    }
    
    /**
     * mProgress is assigned in onCreate, so the dialog must be created first. Only an exact 100
     * starts the auto-close: setProgress(100) fills the bar, and 500 ms later the bar goes back to
     * 0 and the dialog is dismissed. Each call with 100 posts another dismiss.
     */
    public void setProgress(int persent) {
        mProgress.setProgress(persent);
        if (persent == 100) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mProgress.setProgress(0);
                    dismiss();                    
                }               
            }, 500);
        }
    }

    @Override
    protected void onStop() {
    	Log.d(TAG, "onStop - AcerStyleDialog");
    }    
}
