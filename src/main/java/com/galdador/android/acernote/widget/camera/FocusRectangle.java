/*
 * Shows a square touch-focus marker over a camera preview and positions it inside a RelativeLayout
 * by setting its margins. The marker swaps background drawables to show focus start, success and
 * failure, and isClear decides whether success and failure may be drawn. Call setParentView and
 * setScaleFactor before setLayout or changeLayout, because the sizing and clamping read the fields
 * those two methods set.
 */
package com.galdador.android.acernote.widget.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.galdador.android.acernote.R;

public class FocusRectangle extends View {
	private final static String TAG = "FocusRectangle";
	/**
	 * Scales from 120% to 100% about the center over 300 ms; clear() cancels it.
	 */
	private Animation animation = null;
	private String mFocusMode = "";
	private Context mContext = null;
	private int mX, mY;
	private int mPreviewBaseWidth = 0;
	private int mParentViewWidth = 0;
	private int mParentViewHeight = 0;
	/**
	 * True while no marker drawable is set; showSuccess and showFail do nothing while it is true,
	 * so they only take effect after showStart.
	 */
	private boolean isClear = true;
	/**
	 * Divisors applied to the smaller parent side: macro mode makes the square one ninth of that
	 * side, and every other mode makes it one half.
	 */
	private final static int WIDTH_MACRO = 9;
	private final static int WIDTH_NORMAL = 2;
	/**
	 * Bottom and right edge margins, divided by mScaleFactor before use; setParentView picks the
	 * first when iniPreview is true.
	 */
	private final static int FOUCSRECTANGLE_EDGE_MARGIN = 15;
	private final static int FOUCSRECTANGLE_EDGE_MARGIN2 = 2;
	private float mScaleFactor;
	private int mFocusImgEdgeMargin;

	public FocusRectangle(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		animation = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(300);
	}

	public void setFocusMode(String mode) {
		mFocusMode = mode;
	}

	private void setDrawable(int resID) {
		setBackgroundDrawable(getResources().getDrawable(resID));
	}

	public void clear() {
		if (!isClear) {
			animation.cancel();
			setBackgroundDrawable(null);
			isClear = true;
		}
	}

	public void showStart() {
		setDrawable(R.drawable.ic_touch_focus_n);
		isClear = false;
	}

	public void showSuccess() {
		if (isClear)
			return;
		setDrawable(R.drawable.ic_touch_focus_f);
		isClear = false;
	}

	public void showFail() {
		if (isClear)
			return;
		setDrawable(R.drawable.ic_touch_focus_fail);
		isClear = false;
	}

	public void setScaleFactor(float scalefactor) {
		mScaleFactor = scalefactor;
	}
	
	public void setParentView(int width, int height, boolean iniPreview) {
		mParentViewWidth = width;
		mParentViewHeight = height;
		mFocusImgEdgeMargin = iniPreview ? FOUCSRECTANGLE_EDGE_MARGIN
				: FOUCSRECTANGLE_EDGE_MARGIN2;
	}

	public void setLayout(int x, int y) {
		// A -1 in either coordinate centers the marker, e.g. a 1080x1920 parent gives mX=540 and
		// mY=960. Otherwise the layout is recomputed only when the point has moved.
		if (x == -1 || y == -1) {
			mX = mParentViewWidth / 2;
			mY = mParentViewHeight / 2;
			changeLayout();
		} else if (mX != x || mY != y) {
			mX = x;
			mY = y;
			changeLayout();
		}
	}

	public void changeLayout() {
		mPreviewBaseWidth = (mParentViewWidth < mParentViewHeight) ? mParentViewWidth
				: mParentViewHeight;
		// Example: a 1080x1920 parent in normal mode has base 1080, so width = height = 540.
		int width = mPreviewBaseWidth
				/ ((mFocusMode.equals("macro")) ? WIDTH_MACRO : WIDTH_NORMAL);
		int height = width;
		// The cast requires the view to sit in a RelativeLayout.
		RelativeLayout.LayoutParams cur_margin = (RelativeLayout.LayoutParams) getLayoutParams();

		cur_margin.topMargin = mY - height / 2;

		// Keeps the top margin at 0 or more, and keeps the bottom edge at least
		// mFocusImgEdgeMargin/mScaleFactor inside the parent.
		if (cur_margin.topMargin < 0)
			cur_margin.topMargin = 0;
		else if (cur_margin.topMargin > mParentViewHeight - height
				- (mFocusImgEdgeMargin / mScaleFactor))
			cur_margin.topMargin = (int) (mParentViewHeight
					- height - (mFocusImgEdgeMargin / mScaleFactor));

		cur_margin.leftMargin = mX - width / 2;
		// Example: mX=1000 with width 540 gives 730, which is over the limit 1080-540-15/1.0=525,
		// so the left margin becomes 525.
		if (cur_margin.leftMargin < 0)
			cur_margin.leftMargin = 0;
		else if (cur_margin.leftMargin > mParentViewWidth - width
				- (mFocusImgEdgeMargin / mScaleFactor))
			cur_margin.leftMargin = (int) (mParentViewWidth
					- width - (mFocusImgEdgeMargin / mScaleFactor));

		cur_margin.width = width;
		cur_margin.height = height;

		Log.d("FocusRectangle", "changeLayout width:" + width + " height:"
				+ height);
		setLayoutParams(cur_margin);
	}
}
