/*
 * Shows a small overview of a page: a copy shrunk four times, under a title strip that shows the
 * zoom percentage, with an outline that marks the part currently on screen. setFullView must run
 * first, since it sets the mini size and title height that every later layout uses.
 * setDefaultPosition records the unzoomed view rectangle, and setDrawingPosition maps a zoomed
 * rectangle onto the outline. Each show restarts a one-second timer that hides the view again.
 */
package com.galdador.android.acernote.book;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.android.acernote.R;

public class BirdView extends FrameLayout {
    private static final int LEFT_PADDING = 20;
    private static final int TOP_PADDING = 20;
    private static final int RIGHT_PADDING = 20;
    /**
     * Divides every incoming size and coordinate, e.g. an 800x1200 bitmap becomes a 200x300
     * overview.
     */
    private static final int SCALE = 4;
    /**
     * Title strip height is the overview height divided by this, e.g. 300 / 8 = 37.
     */
    private static final int TITLE_SCALE = 8;
    private static final int IMAGE_PADDING = 2;
    /**
     * Delay in milliseconds before hide runs after the last show.
     */
    private static final int HIDE_DELAY = 1000;
    private final boolean DEFAULT_SHOWING = true;
    private Handler mHandler;
    private ImageView mFullView;

    private Bitmap mBitmap;
    private ImageView mDrawingArea;
    private int mFullWidth;
    private int mFullHeight;
    private int mDefaultLeft;
    private int mDefaultTop;
    private float mViewWidth;
    private float mViewHeight;
    private int mTitleHeight;

    private boolean mIsShowing = false;

    private Runnable mCloseRunnable= new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Only the attribute constructor creates the handler and the child views.
     */
    public BirdView(Context context) {
        super(context);
    }

    public BirdView(Context context, AttributeSet attr) {
        super(context, attr);

        // Stays invisible until show is called.
        setVisibility(View.INVISIBLE);
        mHandler = new Handler();
        mDrawingArea = new ImageView(context);
        mDrawingArea.setBackgroundResource(R.drawable.outline);

        mFullView = new ImageView(context);
        addView(mFullView);
        // Added second so the outline is drawn over the page image.
        addView(mDrawingArea);
    }

    public void show() {
        setVisibility(View.VISIBLE);
        mIsShowing = true;
        // Removing before reposting restarts the hide timer instead of queueing a second hide.
        mHandler.removeCallbacks(mCloseRunnable);
        mHandler.postDelayed(mCloseRunnable, HIDE_DELAY);
    }

    public void hide() {
        setVisibility(View.INVISIBLE);
        mIsShowing = false;
    }

    public void release() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    public void showScaleRatioText(float scale) {
        // Expects a TextView child with this id, added from the layout.
        TextView textView = (TextView) BirdView.this.findViewById(R.id.scale_factor);
        // The int cast truncates, e.g. 1.234 becomes 123 and shows as "123%".
        int tempScale = (int) (scale * 100);
        String text = tempScale + "%";
        textView.setText(text);
        LayoutParams param = new LayoutParams(BirdView.this.getLayoutParams());
        param.width = mFullWidth;
        param.height = mTitleHeight;
        param.gravity = Gravity.CENTER;
        textView.setLayoutParams(param);
        textView.setGravity(Gravity.CENTER);
        textView.layout(0,0,mFullWidth, mTitleHeight);
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public void setDefaultPosition(int left, int top, float width, float height) {
        // Integer division, e.g. left 101 becomes 25.
        mDefaultLeft = left/SCALE;
        mDefaultTop = top/SCALE;
        mViewWidth = width/SCALE;
        mViewHeight = height/SCALE;
    }

    public void setFullView(Bitmap bitmap) {

        mFullWidth = (int) (bitmap.getWidth() / SCALE);
        mFullHeight = (int) (bitmap.getHeight() / SCALE);
        mTitleHeight = mFullHeight / TITLE_SCALE;

        // Scales without filtering to the overview size.
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, mFullWidth, mFullHeight, false);
        if (mBitmap != null) {
            mBitmap.recycle();
        }
        mBitmap = newBitmap;

        mFullView.setImageBitmap(mBitmap);
        mFullView.layout(0, mTitleHeight, mFullWidth ,mFullHeight + mTitleHeight);
        // The outline first covers the default view rectangle, inset by IMAGE_PADDING.
        mDrawingArea.layout(IMAGE_PADDING, 0, (int)mViewWidth - IMAGE_PADDING,(int)mViewHeight - IMAGE_PADDING);

        
        // The caller's bitmap is recycled here, so it must not be used after this call.
        bitmap.recycle();

    }

    public float getFullWidth() {
        return mFullWidth;
    }

    public float getFullHeight() {
        return mFullHeight;
    }

    public float getScale() {
        return SCALE;
    }

    public void setDrawingPosition(float x1, float y1, float x2, float y2, float screenWidth,
                                   float screenHeight) {
        show();
        // Worked case: x1 = -400, x2 = 1600, screenWidth 2 gives (2000 / 4) / 2 = 250.
        float zoomWidth = (x2 - x1) / SCALE / screenWidth;
        float zoomHeight = (y2 - y1) / SCALE /screenHeight;
        final float ratioX;
        final float ratioY;
        if (mFullWidth > mViewWidth /screenWidth) {
            // Continuing with mFullWidth 200 and mViewWidth 200: 200 > 100, so ratioX = 200 / 2 /
            // 250 = 0.4.
            ratioX = mViewWidth / screenWidth / zoomWidth;
        } else
            ratioX = mFullWidth / zoomWidth;
        if (mFullHeight > mViewHeight / screenHeight) {
            ratioY = mViewHeight / screenHeight / zoomHeight;
        } else
            ratioY = mFullHeight / zoomHeight;
        // With mDefaultLeft 0: -((-100) / 2) = 50 pixels from the left of the overview.
        int l = -(int) ((x1 / SCALE - mDefaultLeft) / screenWidth);
        int t = -(int) ((y1 / SCALE - mDefaultTop) / screenHeight) ;
        // A positive offset from the default position would give a negative edge, so it is clamped
        // to 0.
        l = l < 0 ? 0 : l;
        t = t < 0 ? 0: t;
        // A ratio above 1 means the whole width is visible. Here r = 50 + 200 * 0.4 = 130, and it
        // is capped at mFullWidth.
        int r = l + (int) (ratioX > 1 ? mFullWidth : mFullWidth * ratioX);
        r = r > mFullWidth? mFullWidth: r;
        int b = t + (int) (ratioY > 1 ? mFullHeight : mFullHeight * ratioY);
        b = b >  mFullHeight ? mFullHeight : b;

        // Shifted down by the title strip and inset by IMAGE_PADDING on the sides and bottom.
        mDrawingArea.layout(l + IMAGE_PADDING, t + mTitleHeight, r - IMAGE_PADDING,
                mTitleHeight + b - IMAGE_PADDING);
        mHandler.removeCallbacks(mCloseRunnable);
        mHandler.postDelayed(mCloseRunnable, HIDE_DELAY);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each layout pass resets the view's own params to the overview size plus the title strip,
        // pinned top-left with 20-pixel margins. Children keep the positions set by their explicit
        // layout calls.
        LayoutParams param = new LayoutParams(BirdView.this.getLayoutParams());
        param.width = mFullWidth;
        param.height = mFullHeight + mTitleHeight;
        param.gravity = Gravity.TOP | Gravity.LEFT;
        param.leftMargin = LEFT_PADDING;
        param.topMargin = TOP_PADDING;
        BirdView.this.setLayoutParams(param);
    }

}
