/*
 * Turns one touch sequence into a freehand lasso on a crop image view and draws it. drawFreehand
 * routes down, move and up events: a down clears the old path and starts a new one at the touch
 * point, each move appends a point and repaints only the lasso's drawing bounds, and the up adds
 * the last point and closes the lasso. draw hands rendering to the lasso, and getCropPath returns
 * the lasso's path, so it reflects whatever stroke was last drawn or cleared.
 */
package com.galdador.android.acernote.ui.imagecrop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;

import com.galdador.android.acernote.R;
import com.galdador.android.acernote.graphics.Lasso;

public class FreeHandCropOverlayView {
    private CropImageView mCropImageView;
    private int mPointerId;
    private Lasso mLasso;
    private Paint mLassoPaint;

    public FreeHandCropOverlayView(Context context, CropImageView cropImageView) {
        mCropImageView = cropImageView;
        int lassoColor = context.getResources().getColor(R.color.acer_green);
        mLasso = new Lasso(lassoColor);
        // Copy paint settings from the lasso
        mLassoPaint = new Paint(mLasso.getStrokePen());
        mLassoPaint.setAntiAlias(true);
    }

    protected void draw(Canvas canvas) {
        // Free hand stroke drawing is done by the lasso.
        mLasso.render(canvas);
    }

    public boolean drawFreehand(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // The id of the first pointer is kept so later move and up events can be checked for
            // it.
            mPointerId = ev.getPointerId(0);
            touchDown(ev);
            return true;

        case MotionEvent.ACTION_UP:
            // Just in case, make sure the pointer is still present
            mPointerId = ev.findPointerIndex(mPointerId);
            // -1 means the kept pointer is missing from this event; the event is still consumed
            // but the lasso is left as it is.
            if (mPointerId != -1) {
                touchUp(ev);
            }
            return true;

        case MotionEvent.ACTION_MOVE:
            // Just in case, make sure the pointer hasn't changed
            mPointerId = ev.findPointerIndex(mPointerId);
            if (mPointerId != -1) {
                touchMove(ev);
            }
            return true;
        }
        // Any other action, such as ACTION_CANCEL, is not consumed.
        return false;
    }

    private void touchDown(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();

        clear(); // Clear region for new path
        mLasso.initPoint(x, y);
    }

    private void touchMove(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();

        mLasso.appendPoint(x, y);
        mCropImageView.invalidate(mLasso.getDrawingBounds());
    }

    private void touchUp(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();

        mLasso.appendPoint(x, y);
        mLasso.closeLasso();
        mCropImageView.invalidate(mLasso.getDrawingBounds());
    }

    public void clear() {
        mLasso.resetPath();
        // The whole view is invalidated because the old path may have covered any part of it.
        mCropImageView.invalidate();
    }

    public Path getCropPath() {
        return mLasso.getPath();
    }

}
