/*
 * Subclass of ImageView that splits drawing and touch handling by crop mode. Mode 2 hands both to
 * FreeHandCropOverlayView. Other modes draw the highlights; a down picks the first highlight that
 * was hit and remembers it, its edges and the touch point, so that each move passes on only the
 * delta. CropImage reads the mode, the path, the image matrix and the highlight list from here.
 */
package com.galdador.android.acernote.ui.imagecrop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the image to crop, fitted to the view. In crop mode 1 the highlight views are dragged; in
 * mode 2 touches draw the free-hand lasso.
 */
public class CropImageView extends ImageView {
    /**
     * Public so CropImage can fill it; entry 0 is the one it saves.
     */
    public List<HighlightView> mHighlightViews = new ArrayList<HighlightView>();

    private int mCropMode = 1;
    private FreeHandCropOverlayView mFreeHandOverlay;
    private HighlightView mMotionHighlightView;
    private int mMotionEdge;
    private float mLastX;
    private float mLastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FIT_CENTER gives an image matrix of uniform scale plus translation, which
        // HighlightView's delta conversion depends on.
        setScaleType(ScaleType.FIT_CENTER);
        mFreeHandOverlay = new FreeHandCropOverlayView(context, this);
    }

    public int getCropMode() {
        return mCropMode;
    }

    public void setCropMode(int mode) {
        mCropMode = mode;
        // Changing mode always discards a drawn lasso.
        mFreeHandOverlay.clear();
    }

    /** The free-hand path, in view pixels. */
    public Path getCropPath() {
        return mFreeHandOverlay.getCropPath();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCropMode == 2) {
            mFreeHandOverlay.draw(canvas);
        } else {
            for (HighlightView hv : mHighlightViews) {
                hv.draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mCropMode == 2) {
            // Events the overlay does not take fall through to the ImageView handling.
            return mFreeHandOverlay.drawFreehand(event) || super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The first highlight reporting an edge or MOVE wins. A down that hits none leaves
                // the motion target null, since up and cancel clear it.
                for (HighlightView hv : mHighlightViews) {
                    int edge = hv.getHit(event.getX(), event.getY());
                    if (edge != HighlightView.GROW_NONE) {
                        mMotionHighlightView = hv;
                        mMotionEdge = edge;
                        mLastX = event.getX();
                        mLastY = event.getY();
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMotionHighlightView != null) {
                    // The delta since the last event is in view pixels; HighlightView converts it
                    // to image pixels. mLast is updated even when the change is dropped.
                    mMotionHighlightView.handleMotion(mMotionEdge, event.getX() - mLastX,
                            event.getY() - mLastY);
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mMotionHighlightView = null;
                break;
        }
        // In rectangle mode every event is consumed, so the view keeps receiving the moves and the
        // up after a down.
        return true;
    }
}
