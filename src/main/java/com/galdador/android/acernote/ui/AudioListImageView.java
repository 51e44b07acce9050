/*
 * Draws a number over the image near its bottom-right corner. setAudioListCount disables the view
 * for 0; otherwise it picks the larger-count margins and text size for counts above 9, places the
 * number and requests layout. onLayout places the number again whenever the bounds change, and
 * onDraw paints it black while pressed and white otherwise, drawing nothing for 0.
 */
package com.galdador.android.acernote.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galdador.android.acernote.R;

public class AudioListImageView extends ImageView {
    private int mAudioListCount = 0;
    private int mRightMargin;
    private int mTenNumberRightMargin;
    private int mBottomMargin;
    private int mTenNumberBottomMargin;
    private float mTextSize;
    private float mTenTextSize;

    /**
     * Baseline position of the count, measured in from the right and bottom edges by the margins.
     */
    private int x;
    private int y;
    private int mWidth;
    private int mHeight;
    private Paint mPaint;

    public AudioListImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = getResources();
        mRightMargin = resources
                .getDimensionPixelSize(R.dimen.audio_list_number_right_margin);
        mTenNumberRightMargin = resources
                .getDimensionPixelSize(R.dimen.audio_list_number_ten_right_margin);
        mBottomMargin = resources
                .getDimensionPixelSize(R.dimen.audio_list_number_bottom_margin);
        mTenNumberBottomMargin = resources
                .getDimensionPixelSize(R.dimen.audio_list_number_ten_bottom_margin);

        mTextSize = resources.getDimension(R.dimen.audio_list_number_text_size);
        mTenTextSize = resources.getDimension(R.dimen.audio_list_number_ten_text_size);
        mPaint = new Paint();
        mPaint.setColor(android.graphics.Color.WHITE);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mPaint.setTextSize(mTextSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mAudioListCount != 0) {
            if (isPressed()) {
                mPaint.setColor(android.graphics.Color.BLACK);
            } else {
                mPaint.setColor(android.graphics.Color.WHITE);
            }
            canvas.drawText(String.valueOf(mAudioListCount), x, y, mPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The position is refreshed before the superclass lays out, and only when the size or
        // position changed.
        if (changed)
            updateCountPosition();
        super.onLayout(changed, left, top, right, bottom);
    }

    private void updateCountPosition() {
        mWidth  = this.getWidth();
        mHeight = this.getHeight();

        // Counts of 10 or more use the wider margins: with width 120, a count of 12 is drawn at
        // 120 minus the ten-number right margin.
        x = mWidth - (mAudioListCount > 9 ? mTenNumberRightMargin : mRightMargin);
        y = mHeight - (mAudioListCount > 9 ? mTenNumberBottomMargin : mBottomMargin);
    }

    public void setAudioListCount(int count) {
        mAudioListCount = count;
        if (mAudioListCount == 0) {
            this.setEnabled(false);
        } else {
            this.setEnabled(true);
            // Before the first layout the width and height may still be 0, in which case onLayout
            // sets the position again.
            updateCountPosition();
            mPaint.setTextSize(mAudioListCount > 9 ? mTenTextSize : mTextSize);
        }
        requestLayout();
    }
}
