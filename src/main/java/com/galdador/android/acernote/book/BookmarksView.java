/*
 * Keeps a vertical strip of BookmarkObject children beside a page, placing each one at a pixel top
 * worked out from its start in page units with the current scale and page top. A touch down
 * creates a temporary bookmark under the finger. Moving shows a selection in a
 * BookmarkEditViewGroup that is added to the parent FrameLayout. On release the bookmark is kept
 * and reported through the callback, or it is removed if the drag was too short, went too far
 * right, or the bookmark limit is reached. Selection and editing share one lazily created edit
 * view and the mIsEditViewShowing flag. Coordinates assume the unit mapping (scale 1, page top 0)
 * until resetBookmarkViewArea supplies real values.
 */
package com.galdador.android.acernote.book;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galdador.android.acernote.data.BookmarkData;

import java.util.List;

public class BookmarksView extends ViewGroup {

	/**
	 * Host-side receiver for bookmark gestures, edits, audio playback and the count check used
	 * before a new bookmark is kept.
	 */
	public interface BookmarkViewActionCallback {
		public void onPlayAudio(String imageName, int length);

		public void onBookmarkAdd(BookmarkObject object);

		public void onBookmarkUpdate(BookmarkObject object);

		public void onBookmarkDelete(BookmarkObject object);

		public void onBookmarkViewTouchDown(BookmarkObject object);

		public void onStartBookmarkEdit();

		public void onStopBookmarkEdit();

		public int getAllBookmarkCount();

		public void showMaxBookmarkDialog();
	}

	/**
	 * Horizontal slack in pixels past the strip's right edge: move and up events with x below
	 * getWidth() + 40 still count as inside.
	 */
	private static final int ADD_BOOKMARK_WIDTH = 40;
	/**
	 * Compared against the host's getAllBookmarkCount(), not against this view's child count.
	 */
	public static final int BOOKMARKS_MAX_COUNT = 100;
	/**
	 * Used only to post and cancel the delayed hide that showBookmarkArea schedules.
	 */
	private Handler mHandler = new Handler();

	private Context mContext;
	private BookmarkEditViewGroup mBookmarkEditViewGroup;
	/**
	 * True while the edit view is visible, for either a selection or an edit; the start and stop
	 * methods below set and clear it.
	 */
	private boolean mIsEditViewShowing;
	/**
	 * When false, selections and showBookmarkArea do nothing, but touches still create and commit
	 * bookmarks.
	 */
	private boolean mTouchEnable = false;

	/**
	 * Bookmark drawn by the current gesture; set on down and nulled whenever a release discards
	 * it.
	 */
	private BookmarkObject mTempBookmarkObject;

	private BookmarkViewActionCallback mActionCallback;
	/**
	 * The page-unit to pixel mapping is pixel = mPageTop + units * mScale; for example start 100,
	 * scale 1.5 and top 20 give 170.
	 */
	private float mScale = 1;
	private float mPageTop = 0;
	private float mPageBottom = 0;

	/**
	 * Page id given to bookmarks created by touch; loaded bookmarks keep the id in their data.
	 */
	private String mPageUuid;

	public BookmarksView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mIsEditViewShowing = false;
	}

	public void clearView() {
		removeAllViews();
	}

	/**
	 * Appends to the existing children without removing any, so callers use clearView first to
	 * avoid stacking duplicates.
	 */
	public void loadBookmarks(List<BookmarkData> datas) {
		if (datas != null) {
			for (BookmarkData data : datas) {
				BookmarkObject bookmark = new BookmarkObject(mContext, data.getBookmarkPageUUID(),
						data.getBookmarkLongID());
				// The tag is the boxed long id, which getBookmarkObject later matches with
				// findViewWithTag.
				bookmark.setTag(data.getBookmarkLongID());
				bookmark.setBookmarkObjectData(data);
				addView(bookmark);
				int top = (int) (mPageTop + bookmark.getStart() * mScale);
				bookmark.layout(top);
			}
		}
	}

	public void resetCurrentPageUuid(String pageUuid) {
		mPageUuid = pageUuid;
	}

	/**
	 * Returns null when no child carries that id; the cast assumes every child is a
	 * BookmarkObject.
	 */
	private BookmarkObject getBookmarkObject(long bookmarkId) {
		return (BookmarkObject) findViewWithTag(bookmarkId);
	}

	/**
	 * Left empty because each child is positioned by its own layout(top) call when loaded, created
	 * or rescaled.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mActionCallback = null;

		if (mBookmarkEditViewGroup != null) {
			mBookmarkEditViewGroup.removeAllViews();
			mBookmarkEditViewGroup = null;
		}
		removeAllViews();
	}

	public void setTouchEnable(boolean enable) {
		mTouchEnable = enable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// x and y are view pixels; realY converts y into page units, for example y 170 with top 20
		// and scale 1.5 gives 100.
		int x = (int) event.getX();
		int y = (int) event.getY();
		int realY = (int) ((event.getY() - mPageTop) / mScale);
		final int action = event.getAction();
		long bookmarkId = 0L;
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Returning false for a down outside the strip means the rest of that gesture is not
			// delivered here.
			if (x <= getWidth()) {
				// The current time in milliseconds serves as both the new bookmark id and its tag.
				bookmarkId = System.currentTimeMillis();

				// A press above the page top starts the bookmark at 0, though the view itself is
				// still placed at the raw y.
				realY = Math.max(realY, 0);
				mTempBookmarkObject = new BookmarkObject(mContext, mPageUuid, bookmarkId);//add bookmark first
				mTempBookmarkObject.setTag(bookmarkId);
				mTempBookmarkObject.setStart(realY);
				if (mActionCallback != null)
					mActionCallback.onBookmarkViewTouchDown(mTempBookmarkObject);
				addView(mTempBookmarkObject);
				mTempBookmarkObject.layout(y);
			} else {
				return false;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mTempBookmarkObject != null) {
				if (x < getWidth() + ADD_BOOKMARK_WIDTH) {
					// Clamps the end to the page height in units, (mPageBottom - mPageTop) /
					// mScale, and then to at least 0.
					realY = Math.min(realY, (int) ((mPageBottom - mPageTop) / mScale));
					realY = Math.max(realY, 0);
					//limit bookmark height>BOOKMARK_LIMIT_HEIGHT
					if (Math.abs(y - mTempBookmarkObject.getTop()) > PageConstants.BOOKMARK_LIMIT_HEIGHT) {
						final int bookmarkCount = mActionCallback == null ? 0 : mActionCallback
								.getAllBookmarkCount();
						if (bookmarkCount < BOOKMARKS_MAX_COUNT) {
							// Dragging down keeps the start and sets the end. Dragging up swaps
							// them: the old start becomes the end, and the view is laid out again
							// at the finger so its top matches the new start.
							if (realY > mTempBookmarkObject.getStart()) {
								mTempBookmarkObject.setEnd(realY);
							} else {
								mTempBookmarkObject.setEnd(mTempBookmarkObject.getStart());
								mTempBookmarkObject.setStart(realY);
								mTempBookmarkObject.layout(y);
							}
							if (mActionCallback != null) {
								mActionCallback.onBookmarkAdd(mTempBookmarkObject);
							}
						} else {
							//cannot add more bookmarks, remove the system-added bookmark
							removeView(mTempBookmarkObject);
							mTempBookmarkObject = null;
							if (mActionCallback != null) {
								mActionCallback.showMaxBookmarkDialog();
							}
						}
					} else {
						removeView(mTempBookmarkObject);
						mTempBookmarkObject = null;
					}
				} else {
					removeView(mTempBookmarkObject);
					mTempBookmarkObject = null;
				}
				// The selection is hidden after every release that had a temporary bookmark,
				// whether it was kept or not.
				stopBookmarkSelection();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			//update selection
			if (mTempBookmarkObject == null) {
				break;
			}
			// Moving past the slack only hides the selection; the bookmark stays, and the release
			// decides whether it is kept.
			if (x < getWidth() + ADD_BOOKMARK_WIDTH) {
				if (!mIsEditViewShowing) {
					startBookmarkSelection(mTempBookmarkObject.getTop(), y);
				} else {
					mBookmarkEditViewGroup.updateSelection(mTempBookmarkObject.getTop(), y);
				}
			} else {
				stopBookmarkSelection();
			}
			break;
		}
		// Returns true for every event after an accepted down, so the gesture keeps reaching this
		// view.
		return true;
	}

	/**
	 * Looks up the bookmark by id and forwards its record name and record time, narrowed to int.
	 */
	public void playRecord(long bookmarkId) {
		BookmarkObject bookmarkObject = getBookmarkObject(bookmarkId);
		mActionCallback.onPlayAudio(bookmarkObject.getBookmarkRecordName(),
				(int) bookmarkObject.getBookmarkRecordTime());
	}

	/**
	 * The delete callback fires only when a child with that id was found and removed.
	 */
	public void removeBookmarkObject(long bookmarkId) {
		BookmarkObject bookmarkObject = getBookmarkObject(bookmarkId);
		if (bookmarkObject != null) {
			removeView(bookmarkObject);
			if (mActionCallback != null) {
				mActionCallback.onBookmarkDelete(bookmarkObject);
			}
		}
	}

	/**
	 * Converts the stored range to pixels and flashes it as a selection, which
	 * mHideBookmarkAreaRunnable hides 2000 ms later.
	 */
	public void showBookmarkArea(int start, int end) {
		if (mTouchEnable) {
			int top = (int) (mPageTop + start * mScale);
			int bottom = (int) (mPageTop + end * mScale);
			startBookmarkSelection(top, bottom);
			mHandler.postDelayed(mHideBookmarkAreaRunnable, 2000);
		}
	}

	private Runnable mHideBookmarkAreaRunnable = new Runnable() {
		@Override
		public void run() {
			stopBookmarkSelection();
		}
	};

	/**
	 * If the edit view is already visible, the pending hide is cancelled and the current edit
	 * stopped before editing the given bookmark. The current scale and page top are passed so the
	 * edit view can map units.
	 */
	public void startBookmarkEdit(BookmarkObject object) {
		if (mIsEditViewShowing) {
			mHandler.removeCallbacks(mHideBookmarkAreaRunnable);
			mBookmarkEditViewGroup.stopEdit();
		}
		createBookmarkEditViewIfNeeded();
		mBookmarkEditViewGroup.startEdit(object, mScale, mPageTop);

		if (mActionCallback != null) {
			mActionCallback.onStartBookmarkEdit();
		}
	}

	public void stopBookmarkEdit() {
		if (mBookmarkEditViewGroup != null) {
			mBookmarkEditViewGroup.finishEdit(false);
			mBookmarkEditViewGroup.setVisibility(GONE);
		}

		if (mActionCallback != null) {
			mActionCallback.onStopBookmarkEdit();
		}
		mIsEditViewShowing = false;
	}

	/**
	 * Needs the edit view to exist; finishEdit(true) returns the edited bookmark's id, which is
	 * used to look up the object reported to the host.
	 */
	public void updateBookmark() {
		long bookmarkID = mBookmarkEditViewGroup.finishEdit(true);
		BookmarkObject object = getBookmarkObject(bookmarkID);
		mBookmarkEditViewGroup.setVisibility(GONE);
		mIsEditViewShowing = false;

		if (mActionCallback != null) {
			mActionCallback.onBookmarkUpdate(object);
		}
	}

	/**
	 * Cancels a pending timed hide so an earlier showBookmarkArea cannot close this new selection.
	 */
	private void startBookmarkSelection(int top, int bottom) {
		if (mTouchEnable) {
			if (mIsEditViewShowing) {
				mHandler.removeCallbacks(mHideBookmarkAreaRunnable);
				mBookmarkEditViewGroup.stopSelection();
			}
			createBookmarkEditViewIfNeeded();
			mBookmarkEditViewGroup.startSelection(top, bottom);
		}
	}

	private void stopBookmarkSelection() {
		if (mBookmarkEditViewGroup != null) {
			mBookmarkEditViewGroup.stopSelection();
			mBookmarkEditViewGroup.setVisibility(GONE);
		}
		mIsEditViewShowing = false;
	}

	/**
	 * The edit view is added full-size to the parent, which must be a FrameLayout. It is sized to
	 * the parent's current dimensions each time it changes from hidden to shown.
	 */
	private void createBookmarkEditViewIfNeeded() {
		FrameLayout layout = (FrameLayout) getParent();
		if (mBookmarkEditViewGroup == null) {
			mBookmarkEditViewGroup = new BookmarkEditViewGroup(mContext);
			mBookmarkEditViewGroup.setLayoutParams(new FrameLayout.LayoutParams(-1, -1,
					Gravity.TOP));
			layout.addView(mBookmarkEditViewGroup);
		}
		if (!mIsEditViewShowing) {
			mBookmarkEditViewGroup.setDimension(layout.getWidth(), layout.getHeight());
			mBookmarkEditViewGroup.setVisibility(View.VISIBLE);
			mIsEditViewShowing = true;
		}
	}

	/**
	 * Closes any open edit before the mapping changes, then lays out every child again at mPageTop
	 * + start * mScale.
	 */
	public void resetBookmarkViewArea(float scale, float pageTop, float pageBottom) {
		if (mIsEditViewShowing) {
			stopBookmarkEdit();
			if (mActionCallback != null) {
				mActionCallback.onStopBookmarkEdit();
			}
		}
		mScale = scale;
		mPageTop = pageTop;
		mPageBottom = pageBottom;

		int bookmarkCount = getChildCount();
		for (int i = 0; i < bookmarkCount; i++) {
			BookmarkObject object = (BookmarkObject) getChildAt(i);
			int top = (int) (mPageTop + object.getStart() * mScale);
			object.layout(top);
		}
	}

	public void setBookmarkviewActionCallback(BookmarkViewActionCallback callback) {
		mActionCallback = callback;
	}

}
