/*
 * Overlays a page with an editor for the vertical span of one bookmark. startEdit maps the
 * bookmark's stored start and end to pixels as pageTop plus value times scale. It then lays out
 * two shaded views, one above the span and one below, plus a drag handle on each edge. On
 * ACTION_DOWN the touch picks a handle, ACTION_MOVE resizes the matching shaded view, and
 * ACTION_UP maps the new edges back into stored values. finishEdit keeps or restores the values
 * and removes the children, while startSelection and updateSelection reuse the shaded views
 * without handles. setDimension must come first, since width and height bound every layout call.
 */
package com.galdador.android.acernote.book;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galdador.android.acernote.R;

public class BookmarkEditViewGroup extends ViewGroup {
	private Context mContext;
	private View mUpDragView, mDownDragView;
	private ImageView mUpDragMask, mDownDragMask;
	/**
	 * mMaskLeft centres the handles horizontally; mMaskWidth and mMaskHeight come from the up
	 * handle's drawable and are used for both handles.
	 */
	private int mMaskLeft, mMaskWidth, mMaskHeight;
	private int mWidth, mHeight;
	private BookmarkObject mBookmark;
	
	/**
	 * y of the ACTION_DOWN that began the current drag; -1 when no drag is in progress.
	 */
	private float mBaseY = -1;
	/**
	 * Pixel positions of the bookmark's edges when the gesture began; each move is measured
	 * against these, not against the previous move.
	 */
	private int mOldTop, mOldBottom;
	private int mOldStart, mOldEnd;
	private final static int EDIT_MOVE_NON = 0;
	private final static int EDIT_MOVE_UP = 1;
	private final static int EDIT_MOVE_DOWN = 2;
	private int mEditMoveStatus = EDIT_MOVE_NON;
	private float mScale = 1;
	private float mPageTop = 0;
	
	public BookmarkEditViewGroup(Context context) {
		this(context, null);
	}
	
	public BookmarkEditViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context.getApplicationContext();
		mUpDragView = new View(mContext);
		mDownDragView = new View(mContext);
		mUpDragMask = new ImageView(mContext);
		mDownDragMask = new ImageView(mContext);
		
		mUpDragView.setBackgroundColor(getResources().getColor(
				R.color.bookmark_edit));
		mDownDragView.setBackgroundColor(getResources().getColor(
				R.color.bookmark_edit));
		mUpDragMask.setImageResource(R.drawable.icon_mask_drag_down);
		mDownDragMask.setImageResource(R.drawable.icon_mask_drag_top);
		
		mMaskWidth = mUpDragMask.getDrawable().getIntrinsicWidth();
		mMaskHeight = mUpDragMask.getDrawable().getIntrinsicHeight();
	}

	public void setDimension(int width, int height) {
		mWidth = width;
		mHeight = height;
		// Example: width 480 and handle width 80 give a left edge of 200.
		mMaskLeft = (mWidth - mMaskWidth)/2;
	}
	
	/**
	 * Children are placed only by the explicit layout calls in this class, so a normal layout pass
	 * leaves them where they are.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Do nothing
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consume = false;

		// With no bookmark being edited, touches are not consumed and reach the views underneath.
		if (mBookmark == null)
			return false;

		final float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			// Example: pageTop 100, start 200 and scale 1.5 give 400.
			mOldTop = (int) (mPageTop + mBookmark.getStart() * mScale);
			// Do not plus border height since it may out of entry
			mOldBottom = (int) (mPageTop + mBookmark.getEnd() * mScale);
			mBaseY = y;

			// Restrict every selection should not less than 1 line
			if (y <= mUpDragMask.getBottom() && y >= mUpDragMask.getTop()
					&& (mUpDragView.getBottom() - mMaskHeight > 0
							|| y < mDownDragMask.getTop())) {
				// Chosen when y is within the up handle and either the handle sits above its edge
				// or y is above the down handle, so overlapping handles fall to the down handle.
				mEditMoveStatus = EDIT_MOVE_UP;
			}

			else if (y <= mDownDragMask.getBottom()
					&& y >= mDownDragMask.getTop()) {
				// A touch on neither handle leaves the status unchanged.
				mEditMoveStatus = EDIT_MOVE_DOWN;
			}

			break;
		case MotionEvent.ACTION_MOVE:
			int top = 0, bottom = 0;

			if (mEditMoveStatus == EDIT_MOVE_UP) {
				/**
				 * Do not set upDragView.setTop or the top mask will be
				 * incorrect when drag up fast.
				 */
				top = 0;
				// Shifts the old top edge by the finger's travel: mOldTop 400, base 500 and y 450
				// give 350.
				bottom = (int) (mOldTop - (mBaseY - y));
				// Limit bookmark selection at least one line
				bottom = Math
						.min(bottom, mDownDragView.getTop() - (int) (mScale * 40));
				// The edge stays scale*40 px above the down view's top (60 px at scale 1.5) and
				// never above the view's top.
				bottom = Math.max(bottom, 0);

				mUpDragView.layout(top, top, mWidth, bottom);

				setUpDragMask();

				// The bookmark icon follows the top edge as it moves.
				mBookmark.layout(bottom);

			} else if (mEditMoveStatus == EDIT_MOVE_DOWN) {
				top = (int) (mOldBottom - (mBaseY - y));
				// Limit bookmark selection at least one line
				top = Math.max(top, mUpDragView.getBottom()
						+ (int) (mScale * 40));
				// Capping at mHeight - 1 keeps the lower shaded view at least one pixel tall.
				top = Math.min(top, mHeight - 1);

				mDownDragView.layout(0, top, mWidth, mHeight);

				setDownDragMask();

			}

			break;
		case MotionEvent.ACTION_UP:
			// Inverse of the mapping in startEdit: 400 with pageTop 100 and scale 1.5 gives 200.
			// An edge is rewritten from its view position, truncated to int, only when that view
			// has moved from where the stored value places it.
			if (mUpDragView.getBottom() != mOldTop)
				mBookmark.setStart((int) ((mUpDragView.getBottom() - mPageTop) / mScale));
			if (mDownDragView.getTop() != mOldBottom)
				mBookmark.setEnd((int) ((mDownDragView.getTop() - mPageTop) / mScale));

			mBaseY = -1;
			mEditMoveStatus = EDIT_MOVE_NON;
			break;
		}

		// Once a bookmark is set, every event is consumed, including ones that missed both
		// handles, so the whole gesture stays here.
		consume = true;

		return consume;
	}

	/**
	 * Requires setDimension beforehand, because mWidth and mHeight give the right and bottom edges
	 * of the shaded views.
	 */
	public void startEdit(BookmarkObject bookmark,float scale, float pageTop) {
		mScale = scale;
		mPageTop = pageTop;
		
		// Kept so finishEdit(false) can restore the bookmark.
		mOldStart = bookmark.getStart();
		mOldEnd = bookmark.getEnd();
		mBookmark = bookmark;
		mUpDragView.layout(0, 0, mWidth, (int) (mPageTop + mOldStart * mScale));
		mDownDragView.layout(0, (int) (mPageTop + mOldEnd * mScale), mWidth,
				mHeight);
		mUpDragView.setBackgroundColor(getResources().getColor(
				R.color.bookmark_edit));
		mDownDragView.setBackgroundColor(getResources().getColor(
				R.color.bookmark_edit));
		setUpDragMask();
		setDownDragMask();

		// addView throws for a view that already has a parent, so children are added only while
		// the group is empty.
		if (getChildCount() <= 0) {
			addView(mUpDragView);
			addView(mDownDragView);
			addView(mUpDragMask);
			addView(mDownDragMask);
		}
	}

	public void stopEdit() {
		if (getChildCount() != 0) {
			removeView(mUpDragView);
			removeView(mDownDragView);
			removeView(mUpDragMask);
			removeView(mDownDragMask);
		}
	}
	
	/**
	 * Returns the edited bookmark's long id, or -1 when no edit is active; passing false restores
	 * the saved start and end and moves the icon back.
	 */
	public long finishEdit(boolean saveEdit) {
		long bookmarkLongId = -1;
		
		if(mBookmark != null) {
			if(!saveEdit) {
				//Put bookmark back to original status
				mBookmark.setStart(mOldStart);
				mBookmark.setEnd(mOldEnd);
				mBookmark.layout((int)(mPageTop  + mBookmark.getStart() * mScale));
			}
			
			bookmarkLongId = mBookmark.getLongID();
			mBookmark = null;
			stopEdit();
		}
		
		return bookmarkLongId;
	}

	/**
	 * start and end are used as pixels directly, with no pageTop or scale mapping.
	 */
	public void startSelection(int start, int end) {
		mUpDragView.layout(0, 0, mWidth, start);
		mDownDragView.layout(0, end, mWidth, mHeight);
		mUpDragView.setBackgroundColor(getResources().getColor(
				R.color.bookmark_selection));
		mDownDragView.setBackgroundColor(getResources().getColor(
				R.color.bookmark_selection));

		if (getChildCount() <= 0) {
			addView(mUpDragView);
			addView(mDownDragView);
		}
	}

	public void stopSelection() {
		if (getChildCount() != 0) {
			removeView(mUpDragView);
			removeView(mDownDragView);
		}
	}

	public void updateSelection(int start, int end) {
		int selectionGap = 0;
		// Orders the edges when dragging upward: start 300 and end 120 become 120 and 300.
		if (end < start) {
			selectionGap = end;
			end = start;
			start = selectionGap;
		}

		mUpDragView.layout(0, 0, mWidth, start);
		mDownDragView.layout(0, end, mWidth, mHeight);
	}

	private void setUpDragMask() {
		// When the up view is shorter than the handle, the handle moves below the edge with the
		// other icon so it stays visible; otherwise it sits just above the edge.
		if (mUpDragView.getBottom() - mMaskHeight <= 0) {
			mUpDragMask.setImageResource(R.drawable.icon_mask_drag_top);
			mUpDragMask.layout(mMaskLeft, mUpDragView.getBottom(), mMaskLeft
					+ mMaskWidth, mUpDragView.getBottom() + mMaskHeight);

		} else {
			mUpDragMask.setImageResource(R.drawable.icon_mask_drag_down);
			mUpDragMask.layout(mMaskLeft, mUpDragView.getBottom() - mMaskHeight,
					mMaskLeft + mMaskWidth, mUpDragView.getBottom());
		}
	}

	private void setDownDragMask() {
		// Mirror of setUpDragMask: near the bottom the handle moves above the edge; otherwise it
		// hangs just below it.
		if (mDownDragView.getTop() + mMaskHeight >= mHeight) {
			mDownDragMask.setImageResource(R.drawable.icon_mask_drag_down);
			mDownDragMask.layout(mMaskLeft, mDownDragView.getTop()
					- mMaskHeight, mMaskLeft + mMaskWidth,
					mDownDragView.getTop());
		} else {
			mDownDragMask.setImageResource(R.drawable.icon_mask_drag_top);
			mDownDragMask.layout(mMaskLeft, mDownDragView.getTop(), mMaskLeft
					+ mMaskWidth, mDownDragView.getTop() + mMaskHeight);
		}
	}
}
