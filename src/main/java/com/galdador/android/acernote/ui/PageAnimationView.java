/*
 * Image view that shows a page bitmap sized to the page and centered horizontally, and resets its
 * scale, pivot and translation to a default state. setPageSize must be called before setDimension:
 * it stores the page size, recomputes the visible area from the screen, status bar, action bar and
 * page bar heights, and derives the starting horizontal shift that setDimension's reset applies.
 * It holds at most one bitmap, which it can recycle.
 */
package com.galdador.android.acernote.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.book.PageConstants;

public class PageAnimationView extends ImageView {
    private Bitmap mBitmap;
    private float mWidth, mHeight;
    private float mMinScale;
    private float mInitTranslationX;
    private int mViewWidth, mViewHeight;
    private Context mContext;

    private float mCentralX, mCentralY;
    private float mScaleFactor = PageConstants.DEFAULT_SCALE;

    public PageAnimationView(Context context) {
        super(context);
        mContext = context;
    }

    public void resetPageDefaultScale() {
        setTranslationX(mInitTranslationX);

        setTranslationY(0);
        // Pivot at the top center, so scaling keeps the page's top edge in place and grows it
        // evenly to both sides.
        setPivotX(mCentralX);
        setPivotY(0);

        scale(mScaleFactor, mMinScale, false);
    }

    private void caculateViewRealDimension() {
       int screenHeight = NoteUtil.getScreenDisplayHeight(mContext);
       int screenStatusbarHeight  = NoteUtil.getStatusBarHeight(mContext);
       int actionbarHeight = mContext.getResources().getDimensionPixelSize(R.dimen.actionbar_height);
       int pagebarHeight = mContext.getResources().getDimensionPixelSize(R.dimen.pagenavigationbar_height);
       // Visible height is the screen minus status bar, action bar and page bar, e.g. 1920 - 75 -
       // 168 - 120 = 1557 pixels.
       mViewHeight = screenHeight - screenStatusbarHeight - actionbarHeight - pagebarHeight;
       mViewWidth = NoteUtil.getScreenDisplayWidth(mContext);

       mCentralX = mWidth / 2;
       // mCentralX is the page's horizontal middle, used as the X pivot; for mCentralY, a 1920
       // screen, 75 status bar and 168 action bar give (1920 + 75) / 2 - (75 + 168) = 754.5.
       mCentralY = (screenHeight+screenStatusbarHeight)/2.0f - (screenStatusbarHeight+actionbarHeight);
    }

    public void setPageSize(int width, int height) {
        mWidth = width;
        mHeight = height;

        mScaleFactor = PageConstants.DEFAULT_SCALE;
        caculateViewRealDimension();
        mInitTranslationX = 0;

        // The shift is half the width by which the scaled page overruns the screen; with a 1000
        // page, a scale of 1.2 and a 1080 screen it is (1200 - 1080) / 2 = 60, and narrower pages
        // give a negative value.
        if ((mWidth * PageConstants.DEFAULT_SCALE) != mViewWidth) {
            mInitTranslationX = (mWidth * PageConstants.DEFAULT_SCALE - mViewWidth) / 2;
        }
    }

    public void setDimension() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getLayoutParams());
        params.width = (int) mWidth;
        params.height = (int) mHeight;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        setLayoutParams(params);

        resetPageDefaultScale();
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        if (mBitmap != null) {
            setImageBitmap(mBitmap);
        }
    }

    public void releaseBitmap() {
        // The recycled check keeps recycle from running twice; the field is cleared only when this
        // call does the recycling.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    public void scale(float scaleFactor, float minScale, boolean scaleBeyondMin) {
        setScaleX(scaleFactor);
        setScaleY(scaleFactor);
    }
}
