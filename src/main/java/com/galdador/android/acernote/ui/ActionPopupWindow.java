/*
 * Wraps a PopupWindow that is shown at absolute coordinates and closes on outside taps. show()
 * toggles: calling it while the popup is visible hides it. After showing, a one-shot layout
 * listener measures the content's position on screen. If the bottom would pass the display height
 * from NoteUtil, it moves the popup up so its bottom meets that edge. The last measured location
 * is kept for the left and top getters.
 */
package com.galdador.android.acernote.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.PopupWindow;

import com.galdador.android.acernote.NoteUtil;

public class ActionPopupWindow {

    protected PopupWindow mPopupWindow;
    /**
     * Screen x and y of the content view, filled in by the layout listener; both stay 0 until the
     * first layout after a show.
     */
    private int[] mLocation = new int[2];
    /**
     * The x from the last show, reused when the popup is moved up so it keeps its horizontal
     * position.
     */
    private int mX;

    private View.OnLayoutChangeListener mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Removing the listener first makes it run once per show.
            v.removeOnLayoutChangeListener(this);
            v.getLocationOnScreen(mLocation);
            // For example, with a display height of 1920, a popup top of 1800 and a height of 300:
            // 2100 > 1920, so the popup moves to y = 1620 and keeps its size.
            if ((mLocation[1] + v.getHeight()) > NoteUtil.getScreenDisplayHeight(v.getContext())) {
                mPopupWindow.update(mX, NoteUtil.getScreenDisplayHeight(v.getContext())
                        - v.getHeight(), v.getWidth(), v.getHeight());
            }
        }
    };

    public ActionPopupWindow(View layout) {
        createPopupWindow(layout);
    }

    public PopupWindow getPopupWindow() {
        return mPopupWindow;
    }

    private void createPopupWindow(View layout) {
        mPopupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Keep the popup clipped to the screen
        mPopupWindow.setClippingEnabled(true);
        // Make this popup-able and outside touchable
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        // Setting a background is mandatory to allow popup to dismiss when tapping outside of it
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        if (mPopupWindow != null) {
            mPopupWindow.setTouchInterceptor(onTouchListener);
        }
    }

    public void show(View parent, int x, int y) {
        show(parent, x, y, true);
    }

    /**
     * When the popup is already showing, this call only hides it and ignores the new position.
     */
    public void show(View parent, int x, int y, boolean focusable) {
        if (isShowing()) {
            hide();
        } else {
            mX = x;
            mPopupWindow.setFocusable(focusable);
            mPopupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
            // A reported display height of 0 skips the bottom-edge correction.
            if (NoteUtil.getScreenDisplayHeight(parent.getContext()) != 0) {
                mPopupWindow.getContentView().addOnLayoutChangeListener(mOnLayoutChangeListener);
            }
        }
    }

    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }

    public void hide() {
        if ((mPopupWindow != null) && (mPopupWindow.isShowing())) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * After destroy, mPopupWindow is null. hide and setOnTouchListener check for that; show,
     * isShowing and adjustPopupWindowWidth do not.
     */
    public void destroy() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow.setBackgroundDrawable(null);
            mPopupWindow = null;
        }
    }

    public void adjustPopupWindowWidth(Context context, Adapter listAdapter) {
        int MaxWidth = NoteUtil.adjustPopupWindowWidth(context, listAdapter);
        // Widens the popup by 10%: a widest row of 200 px gives a 220 px popup.
        mPopupWindow.setWidth((int) (MaxWidth * 1.1f));
    }

    public int getPopupWindowLeftPoint() {
        return mLocation[0];
    }

    public int getPopupWindowTopPoint() {
        return mLocation[1];
    }
}
