/*
 * Shows a non-cancelable spinner dialog with the AcerProgressBar style, an optional message and an
 * optional auto-dismiss timeout. The background, drawable and vertical-margin setters only store
 * values that onCreate applies, so they must be called before the first show. setText also updates
 * the visible text once the views exist. show() starts the timeout by sending a delayed Handler
 * message, and that message calls dismiss.
 */
package com.galdador.android.acernote.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdador.android.acernote.R;

public class AcerStyleProgressBar extends Dialog {

    /**
     * The what-code of the timeout message.
     */
    private final static int PROGRESS_BAR_TIME_OUT = 1;

    private ProgressBar mProgressBar;
    private TextView mProgressText;

    private CharSequence mMessage;
    private Drawable mProBarDrawable = null;
    /**
     * Background resource for the root view while a message is shown; 0 applies none.
     */
    private int mMsgBackgroundRes = 0;
    /**
     * 0 centres the dialog. Any other value anchors it top-centre and is used as the window's
     * verticalMargin, a fraction of the screen height.
     */
    private float mVerticalMargin = 0;
    /**
     * Timeout in milliseconds counted from show(); 0 disables auto-dismiss.
     */
    private int mProcressBarTimeOutValue = 0;
    private View mRootView;

    public AcerStyleProgressBar(Context context) {
        super(context, R.style.AcerProgressBar);
    }

    public AcerStyleProgressBar(Context context, CharSequence message) {
        super(context, R.style.AcerProgressBar);
        mMessage = message;
    }

    public AcerStyleProgressBar(Context context, CharSequence message, int timeOutValue) {
        super(context, R.style.AcerProgressBar);
        mMessage = message;
        mProcressBarTimeOutValue = timeOutValue;
    }

    /**
     * Before onCreate the views are still null, so the message is only stored until onCreate
     * displays it.
     */
    public void setText(String msg) {
        mMessage = msg;
        setProgressText();
    }

    public void setBackgroundResource(int msgRes) {
        mMsgBackgroundRes = msgRes;
    }

    public void setProgressBarResource(int resource) {
        mProBarDrawable = getContext().getResources().getDrawable(resource);
    }

    public void setVerticalMargin(float verticalMargin) {
        mVerticalMargin = verticalMargin;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acer_style_progressbar);
        mRootView = (LinearLayout) findViewById(R.id.root);

        // get progressBar
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // set the dialog params
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        //set bg alpha value, it will effect the background dim
        lp.dimAmount = 0.3f;
        // position the dialog
        if (mVerticalMargin == 0) {
            lp.gravity = Gravity.CENTER;
        } else {
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            // getAttributes returns the same object as lp, so this margin is included when
            // setAttributes applies lp below.
            getWindow().getAttributes().verticalMargin = mVerticalMargin;
        }
        // set drawable
        if (mProBarDrawable != null) {
            mProgressBar.setIndeterminateDrawable(mProBarDrawable);
        }
        // set message
        mProgressText = (TextView)findViewById(R.id.txt_message);
        // Runs here after mRootView and mProgressText have been found, so a message set before
        // show now takes effect.
        setProgressText();
        // not cancelable
        this.setCancelable(false);
        // update the param
        getWindow().setAttributes(lp);
    }

    /**
     * A null or empty message hides the text and clears the root background, leaving a bare
     * spinner. A non-empty one shows the text and, if a positive resource was given, the message
     * background. For example, calling setText("") while showing hides the label.
     */
    private void setProgressText() {
       if (mMessage == null || (mMessage != null && mMessage.length() == 0)) {
            if (mRootView != null) {
                mRootView.setBackgroundResource(0);
            }
            if (mProgressText !=null) {
            	mProgressText.setVisibility(View.GONE);
            }
        } else {
            if (mMsgBackgroundRes > 0 && mRootView != null) {
                mRootView.setBackgroundResource(mMsgBackgroundRes);
            } 
            if (mProgressText != null) {
	            mProgressText.setVisibility(View.VISIBLE);
	            mProgressText.setText(mMessage);
            }
        }
    }

    @Override
    public void show() {
        super.show();

        // Each show posts its own delayed message. For example, a timeout of 3000 dismisses the
        // dialog 3 s after show.
        if (mProcressBarTimeOutValue != 0)
            handler.sendEmptyMessageDelayed(PROGRESS_BAR_TIME_OUT, mProcressBarTimeOutValue);

    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PROGRESS_BAR_TIME_OUT: {
                    dismiss();
                }
                    break;
            }
            super.handleMessage(msg);
        }
    };

}
