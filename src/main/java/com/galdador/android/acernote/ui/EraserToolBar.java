/*
 * A panel of eraser controls: a seek bar that reports an eraser width from 1 to 60, and a button
 * that asks for confirmation before clearing the page. setActivityView must run after the children
 * are inflated, because it looks them up and wires both to the OnEraserSetListener it is given.
 */
package com.galdador.android.acernote.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.galdador.android.acernote.R;

public class EraserToolBar extends LinearLayout {

	private static final String TAG = "EraserToolBar";

	private Context mContext;
	private Button mClearBtn;
	private SeekBar mEraserWidthBar;

	private OnEraserSetListener mListener;
	private AcerStyleDialog mClearPageDialog;

	public EraserToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	/**
	 * width is expected in 1 to 60. The change listener is attached after setProgress, so setting
	 * the start position reports no width change.
	 */
	public void setActivityView(OnEraserSetListener listener, final int width) {
		mListener = listener;

		// Width bar and Clear Page
		mEraserWidthBar = (SeekBar) findViewById(R.id.widthbar);
		mClearBtn = (Button) findViewById(R.id.clear_all);

		// Initialize seekbar to suitable position.
		mEraserWidthBar.setProgress((int) ((width - 1) / 59.0f
			* mEraserWidthBar.getMax()));
		mEraserWidthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
				// Maps progress linearly, with 0 giving 1 and max giving 60. With a max of 100, a
				// start width of 30 becomes progress 49, and 49 maps back to 29.91, which
				// truncates to 29.
				int eraserWidth = (int) (1 + ((float) progress / (float) mEraserWidthBar
					.getMax()) * 59); // eraserWidth: 1~60
				Log.i(TAG, "---PROGRESS CHANGED " + progress + "  width:" + eraserWidth);
				if (mListener != null) {
					mListener.onEraserWidthChange(eraserWidth);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		mClearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is dismissed first, then the confirmation dialog is shown.
				mListener.onDismissPopupWindow();
				showClearPageConfirmDialog();
			}
		});
	}

	/**
	 * Built once on first use and then reused, so later calls only show it when it is hidden. Only
	 * OK triggers onClearPage, and both buttons dismiss it.
	 */
	private void showClearPageConfirmDialog() {
		if (mClearPageDialog == null) {
			mClearPageDialog = new AcerStyleDialog(mContext, R.string.clear_all, 0);
			mClearPageDialog.show();
			mClearPageDialog.setText(R.string.clear_page_message);
			Button btn = (Button) mClearPageDialog.findViewById(R.id.dialog_body_button_ok);
			btn.setText(R.string.btn_ok);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mClearPageDialog.dismiss();
					mListener.onClearPage();
				}
			});
			btn = (Button) mClearPageDialog.findViewById(R.id.dialog_body_button_cancel);
			btn.setText(R.string.btn_cancel);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mClearPageDialog.dismiss();
				}
			});
		}

		if (!mClearPageDialog.isShowing()) {
			mClearPageDialog.show();
		}
	}

	public interface OnEraserSetListener {
		public void onClearPage();
		public void onDismissPopupWindow();
		public void onEraserWidthChange(int width);
	}
}
