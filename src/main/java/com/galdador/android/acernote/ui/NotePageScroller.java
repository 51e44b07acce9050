/*
 * Frame layout that hosts a note page and two scroll indicators, one horizontal and one vertical,
 * which it creates itself and adds or removes as children on request. Offsets, ranges and show
 * calls are passed on to the matching indicator. On each draw it finds the child with id
 * full_page, caches it until detach, and has it adjust its position before drawing; it consumes no
 * touch events, leaving them to its children and parents.
 */
package com.galdador.android.acernote.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.galdador.android.acernote.R;
import com.galdador.android.acernote.book.NotePage;

public class NotePageScroller extends FrameLayout {
    private static final String TAG = "NotePageScroller";
    private static final int DELAY = 1000;

    private NotePageHorizontalScroller mHorizontalScroller;
    private NotePageVerticalScroller mVerticalScroller;

    private NotePage mNotPage;

    public NotePageScroller(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Both indicators are built from this view's attributes but become children only after
        // setScroller(true).
        mHorizontalScroller = new NotePageHorizontalScroller(context, attrs);
        mVerticalScroller = new NotePageVerticalScroller(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mNotPage == null) {
            // Looked up on first draw and kept until detach; a child with id full_page must exist,
            // as the next line calls into it.
            mNotPage = (NotePage) findViewById(R.id.full_page);
        }

        mNotPage.adjustPosition();
        super.onDraw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mNotPage = null;
    }

    public void setHorizontalScrollOffset(int newOffset) {
        mHorizontalScroller.setHorizontalScrollOffset(newOffset);
    }

    public void setVerticalScrollOffset(int newOffset) {
        mVerticalScroller.setVerticalScrollOffset(newOffset);
    }

    public void setHorizontalScrollRange(int horizontalRange) {
        mHorizontalScroller.setHorizontalScrollRange(horizontalRange);
    }

    public void setVerticalScrollRange(int verticalRange) {
        mVerticalScroller.setVerticalScrollRange(verticalRange);
    }

    public void showScroller() {
        mHorizontalScroller.showScroller();
        mVerticalScroller.showScroller();
    }

    public void setScroller(boolean enabled) {
        if (enabled) {
            // Calls must alternate, since adding a view that already has this parent fails in
            // ViewGroup.
            addView(mHorizontalScroller);
            addView(mVerticalScroller);

        } else {
            removeView(mHorizontalScroller);
            removeView(mVerticalScroller);
        }
    }

    /**
     * Touch events are not handled here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false here lets children receive every touch event, and onTouchEvent's false
        // passes unclaimed ones up to the parent.
        return false;
    }
}
