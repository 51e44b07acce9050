/*
 * Lays out notebook views in a horizontally scrolling 3D container and animates between a
 * compressed overview row and a full-width notebook mode. setBookInfos supplies the data, and
 * updateBooksLayout turns it into NotebookView children, keyed by uuid and ordered like the list.
 * Two CustomScrollers act as animation clocks: one feeds 0–350 into updateScatterObject, the other
 * 0–200 into the arise callback. The anonymous ScrollContainer turns upward drags and horizontal
 * flings into grid drags and book paging. initScene must run before layout, because it creates the
 * books container.
 */
package com.galdador.android.acernote.ui;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import min3d.component.ScrollContainer;
import min3d.component.TextObject;
import min3d.core.GContext;
import min3d.core.Object3d;
import min3d.core.Object3dContainer;
import min3d.objectPrimitives.Rectangle;
import min3d.util.CustomScroller;
import min3d.vos.GLConfiguration;
import min3d.vos.Number3d;
import min3d.vos.Ray;

import com.galdador.android.acernote.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A scene-graph container whose children are a background touch panel, the scroll view holding the
 * books container, and, when there are no books, a hint container; most state changes are reported
 * out through InteractionCallback.
 */
public class HorizontalListView extends Object3dContainer {

	private static final String TAG = "HorizontalListView";
	/**
	 * Index distance from the current book beyond which an off-screen notebook is paused rather
	 * than only hidden.
	 */
	private static final int OUT_OF_WINDOW_DISTANCE = 2;
	/**
	 * Passed to VelocityTracker.computeCurrentVelocity, so velocities are in pixels per 750 ms and
	 * are compared against the scaled fling limits in those units.
	 */
	private static final int CURRENT_VELOCITY_UNIT = 750;

	private GContext mGContext;
	private ArrayList<BookInfo> mBookInfos;
	private Object3dContainer mBooksContainer;
	private Object3dContainer mBackgroundPanel;
	private Object3dContainer mNoNotebookContainer;
	private TextObject mNoNotebookTitle, mNoNotebookContent;
	private Handler mPortalHandler = null;
	/**
	 * True if the first book is scattered from the stack, otherwise, it's still in a stack.
	 */
	private boolean mArising = false;
	/**
	 * True if all books are scattered to the edge of screen, otherwise, they are placed in a compressed layout.
	 */
	private boolean mScatter = false;
	/**
	 * True when still animating, otherwise, not yet animated.
	 */
	private boolean mAnimating = false;

	/**
	 * Set last in onDestroy; updateScene checks it so no layout runs on a torn-down view.
	 */
	private boolean mDestroyed = false;

	/**
	 * Runs on the X axis from 0 to 350; its scroll value is passed straight through as the scatter
	 * degree.
	 */
	private CustomScroller mScatterScroller;
	/**
	 * Runs on the Y axis from 0 to 200; its value is forwarded as the arise position.
	 */
	private CustomScroller mAriseScroller;
	/**
	 * the book that in charge.
	 */
	private int mCurrent = -1;
	/**
	 * The book width of the overview and full-screen mode.
	 */
	float mBookWidth;

	private Mode mMode = Mode.OVERVIEW;

	/**
	 * OVERVIEW lays books out at mBookWidth + 0.15 spacing, NOTEBOOK at
	 * NotebookView.getFullWidth() spacing; the mode flips at the start of each scatter animation.
	 */
	private enum Mode {
		OVERVIEW, NOTEBOOK
	}

	/**
	 * Result of classifying a single-finger gesture in notebook mode; PREPARE_DRAGGING makes the
	 * scroll view intercept the touch stream.
	 */
	enum Gesture {
		PREPARE_DRAGGING, NOPE
	}

	BitmapManager mBitmapManager = null;

	ScrollContainer mScrollView = null;
	/**
	 * False from the first scroll change until the scroll view reports it has finished; an upward
	 * drag that ends while it is false snaps to mCurrent.
	 */
	boolean mScrollFinished = true;
	/**
	 * Bridges scroll-view events to the bitmap manager and the callback: the interval factor is
	 * raised to 3 while scrolling and put back to 1 when scrolling stops.
	 */
	ScrollContainer.ScrollContainerListener mScrollContainerListener = new ScrollContainer.ScrollContainerListener() {

		@Override
		public void onItemVisibilityChanged(List<Object3d> displayedItems) {
		}

		@Override
		public void onScrollChanged(float x, float y) {
			if (mBitmapManager != null) {
				mBitmapManager.setIntervalFactor(3);
			}
			mScrollFinished = false;
		}

		@Override
		public void onScrollFinished() {
			if (mMode == Mode.NOTEBOOK) {
				// In notebook mode each book takes one full width, so the nearest book index is
				// the rounded quotient; for example a scroll of 13 with a full width of 6 gives 2.
				mCurrent = Math.round(mScrollView.getScroll() / NotebookView.getFullWidth());
			}
			BookInfo bookInfo = getCurrentBookData();
			if (mInteractionCallback != null && bookInfo != null) {
				mInteractionCallback.onBookBrowse(bookInfo);
			}
			if (mBitmapManager != null) {
				mBitmapManager.setIntervalFactor(1);
			}
			mScrollFinished = true;
		}
	};
	/**
	 * Mostly relays NotebookView events to mInteractionCallback; each call does nothing when no
	 * callback is set.
	 */
	NotebookView.NotebookListener mNoteBookListener = new NotebookView.NotebookListener() {

		@Override
		public void onBookChosen(BookInfo bookInfo) {
			// Clicks on a book only count in overview mode and while no scatter or arise animation
			// is running.
			if (mMode == Mode.OVERVIEW) {
				String uuid = bookInfo.mUuid;
				if (mInteractionCallback != null && !mAnimating) {
					mInteractionCallback.onBookItemClick(uuid);
				}
			}
		}

		@Override
		public void onBookSlide(BookInfo bookInfo, boolean left) {

		}

		@Override
		public void onBookPinch(BookInfo bookInfo, boolean spreadOut) {
			if (mInteractionCallback != null) {
				mInteractionCallback.onBookPinch(bookInfo.mUuid, spreadOut);
			}
		}

		@Override
		public void onDragGridAnimation(int duration, int degree) {
			if (mInteractionCallback != null) {
				mInteractionCallback.onDragGridAnimation(350, degree);
			}
		}

		@Override
		public void onDragGridAnimationEnd(int duration, int degree) {
			// When the grid drag ends at degree 0, a synthetic ACTION_CANCEL is sent into the
			// scroll view so it drops any gesture it was tracking; the event is recycled right
			// after.
			if (degree == 0) {
				long eventTime = 0;
				MotionEvent cancelEvent = MotionEvent.obtain(eventTime,
						eventTime, MotionEvent.ACTION_CANCEL, 0, 0, 0);
				if (mScrollView != null)
					mScrollView.dispatchTouchEvent(null, cancelEvent, null);
				cancelEvent.recycle();
			}
			if (mInteractionCallback != null) {
				mInteractionCallback.onDragGridAnimationEnd(350, degree);
			}
		}

		@Override
		public void onPageSelected(int position) {
			if (mInteractionCallback != null) {
				mInteractionCallback.onGridItemSelected(position);
			}
		}

		@Override
		public void onDragGrid(boolean enabled) {
			if (mInteractionCallback != null) {
				mInteractionCallback.onDragGrid(enabled);
			}
		}

		@Override
		public void onShowEditListView(int operateType, int listViewHeight, int actionbarHeight) {
			if (mInteractionCallback != null) {
				mInteractionCallback.onShowEditListView(operateType, listViewHeight, actionbarHeight);
			}
		}

		@Override
		public void onButtonClick(NotebookView.ButtonSet set) {
			if (mInteractionCallback != null) {
				mInteractionCallback.onButtonClick(set);
			}
		}

		@Override
		public void onDestroyEditListView(int operateType) {
			if (mInteractionCallback != null) {
				mInteractionCallback.onDestroyEditListView(operateType);
			}
		}

		@Override
		public void onUpdateUiTypeParameter(int type, int parameter1, int parameter2) {
			if (mInteractionCallback != null) {
				mInteractionCallback.onUpdateUiTypeParameter(type, parameter1, parameter2);
			}
		}

		@Override
		public void onUpdateSeleteModeDataFinished() {
			if (mInteractionCallback != null) {
				mInteractionCallback.onUpdateSeleteModeDataFinished();
			}
		}

        @Override
        public void onGridItemPicked(boolean pickedUp) {
            if (mScrollView != null) {
                // Scrolling is enabled or disabled with the picked-up flag as given.
                mScrollView.setEnabled(pickedUp);
            }
        }

		@Override
		public void onCreatePage(String bookUuid, String pageUuid) {
			if (mInteractionCallback != null) {
				mInteractionCallback.onPageAdded(bookUuid, pageUuid);
			}
		}

		@Override
		public void onChangePageIndex(String bookUuid) {
			if (mInteractionCallback != null) {
				mInteractionCallback.onPageRearranged(bookUuid);
			}
		}

		@Override
		public boolean validPageAdd(int newPagesTotalCount) {
			if (mInteractionCallback != null) {
				return mInteractionCallback.validPageAdd(newPagesTotalCount);
			}
			// With no callback, page additions are refused.
			return false;
		}

	};

	/**
	 * Attached to the background panel, so touches that hit only the background reach
	 * handleTouchEvent, which passes them to the scroll view in overview mode.
	 */
	private min3d.listeners.OnTouchListener mOnTouchListener = new min3d.listeners.OnTouchListener() {
		@Override
		public boolean onTouch(Object3d fromObject, MotionEvent event,
				List<Object3d> hits, Number3d hitPoint) {
			handleTouchEvent(fromObject, event, hits, hitPoint);
			return true;
		}
	};

	/**
	 * May stay null; every use of it is null-checked.
	 */
	InteractionCallback mInteractionCallback = null;

	/**
	 * Twice the platform's scaled touch slop, set in the constructor; used for both the
	 * vertical-drag and horizontal thresholds.
	 */
	private int mTouchSlop;

	/**
	 * Obtained on demand by the scroll view's touch handlers and recycled on ACTION_UP in the
	 * branches that read a velocity, or in onDestroy.
	 */
	VelocityTracker mVelocityTracker;
	/**
	 * Maps a book uuid to its NotebookView, so updateBooksLayout can reorder existing views
	 * without recreating them.
	 */
	HashMap<String, NotebookView> mBookViewsMap;
	int mLastOrientation;
	int mMaximumVelocity;
	int mMinimumVelocity;

	/***************************************************************************************
	 * <br>
	 * 
	 * @Title: InteractionCallback <br>
	 * @Description: Launch Panel Callback Interface <br>
	 *               only use on scatter or arising animation callback<br>
	 */
	public interface InteractionCallback {

		public void onBookBrowse(BookInfo bookInfo);

		public void onBookItemClick(String uuid);

		public void onBookLayout();

		public void onBookPinch(String uuid, boolean spreadOut);

		public void onAriseAnimationUpdate(float position);

		public void onBooksCollapsed();

		public void onScatterAnimationUpdate(boolean spreadOut, int current,
				int duration, int degree, boolean start, boolean end);

		public void onScatterAnimationEnd(boolean spreadOut);

		public void onDragGridAnimation(int duration, int degree);

		public void onDragGridAnimationEnd(int duration, int degree);

		public void onGridItemSelected(int position);

		public void onDragGrid(boolean enabled);

		public void onShowEditListView(int operateType, int listViewHeight, int actionbarHeight);

		public void onButtonClick(NotebookView.ButtonSet set);

		public void onDestroyEditListView(int operateType);

		public void onUpdateUiTypeParameter(int type, int parameter1, int parameter2);

		public void onUpdateSeleteModeDataFinished();

		public void onPageAdded(String bookUuid, String pageUuid);

		public void onPageRearranged(String bookUuid);

		public boolean validPageAdd(int newPagesTotalCount);

	}

	public HorizontalListView(GContext gContext, BitmapManager bitmapManager,
			Handler handler) {
		super(gContext);
		this.name(TAG);

		mGContext = gContext;
		mBitmapManager = bitmapManager;
		mPortalHandler = handler;

		mScatterScroller = new CustomScroller(mGContext.getContext(), CustomScroller.Mode.X, new DecelerateInterpolator(
				1.5f));

		// A width of 0 with a content width of 350 gives the scatter scroller a travel of 0 to
		// 350, the range updateScatterObject reads as a degree.
		mScatterScroller.setContentWidth(350);
		mScatterScroller.setWidth(0);

		mAriseScroller = new CustomScroller(mGContext.getContext(), CustomScroller.Mode.Y, new DecelerateInterpolator(1.5f));
		mAriseScroller.setContentHeight(200);

		mAriseScroller.setPositionListener(new CustomScroller.ScrollerListener() {

			@Override
			public void onScrollChanged(int x, int arisingHeight) {
				updateAriseObject(arisingHeight);
			}

			@Override
			public void onScrollFinished() {
				// mArising is cleared only once the arise scroller is back at 0; mAnimating is
				// cleared at the end of either direction.
				if (mAriseScroller.getScroll() == 0)
					mArising = false;
				mAnimating = false;
			}

		});

		// The scroll view that holds the books; its overrides manage per-book visibility and
		// pausing, and classify vertical drags and horizontal flings.
		mScrollView = new ScrollContainer(getGContext(), ScrollContainer.Mode.X) {

			Gesture mResult = Gesture.NOPE;

			@Override
			public void computeScroll() {
				// The visible window is the container's size scaled by its bound, taken on both
				// sides of the current scroll position.
				float[] bounds = new float[2];
				bounds[0] = -mSize.x * mBound;
				bounds[1] = mSize.x * mBound;

				float scroll = getScroll();
				for (int i = 0; i < mBooksContainer.numChildren(); i++) {
					// Notebook is consider out of the window once 2 notebooks from left or right.
					NotebookView notebook = (NotebookView) mBooksContainer.getChildAt(i);
					// The book's position relative to the current scroll; books inside the window
					// are resumed, shown, made clickable and drawn with the higher text precision.
					float x = notebook.position().x - scroll;
					if (x > bounds[0] && x < bounds[1]) {
						if (notebook.getState() != NotebookView.State.RESUME)
							notebook.onResume();
						if (notebook.getVisibility() != View.VISIBLE) {
							// notebook is visible
							setClickableTraversal(true, notebook);
							notebook.setVisibility(View.VISIBLE);
							notebook.performTextMaxPrecision();
						}
					} else {
						// In overview mode the current index is worked out from the scroll; for
						// example a scroll of 6.45 with a spacing of 2.15 gives 3, so book 0 (3
						// away) is paused while book 1 (2 away) stays resumed even though it is
						// hidden.
						int current = HorizontalListView.this.mMode == HorizontalListView.Mode.OVERVIEW
								? (int) (getScroll() / (mBookWidth + 0.15f)) : getCurrentBook();
						if (notebook.getState() != NotebookView.State.PAUSE
								&& Math.abs(current - i) > OUT_OF_WINDOW_DISTANCE)
							notebook.onPause();
						if (notebook.getVisibility() != View.GONE) {
							// notebook is invisible
							setClickableTraversal(false, notebook);
							notebook.setVisibility(View.GONE);
							notebook.performTextMinPrecision();
						}
					}
				}
			}

			@Override
			public boolean onInterceptTouchEvent(Ray pickRay, MotionEvent event, ArrayList<Object3d> hitList) {

				if (mVelocityTracker == null) {
					mVelocityTracker = VelocityTracker.obtain();
				}
				VelocityTracker velocityTracker = mVelocityTracker;
				if (velocityTracker != null) {
					velocityTracker.addMovement(event);
				}

				// A second finger puts mDown and mUp back to the -1 sentinel and disables
				// scrolling, so a pinch is not read as a scroll; scrolling is enabled again on
				// ACTION_UP.
				if (event.getPointerCount() >= 2) {
					mDown.set(-1, -1);
					mUp.set(-1, -1);
					this.setEnabled(false);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					this.setEnabled(true);
				}

				// In notebook mode with a valid current book: if its grid is being dragged, the
				// event is left to the children; otherwise a PREPARE_DRAGGING result makes this
				// container take over the stream.
				if (HorizontalListView.this.mMode == HorizontalListView.Mode.NOTEBOOK) {
					int current = getCurrentBook();
					if (current >= 0 && current < mBooksContainer.numChildren()) {
						NotebookView notebook = (NotebookView) mBooksContainer.getChildAt(current);
						if (notebook.isGridDragged()) {
							return false;
						} else {
							mResult = handleInterceptTouchEvent(event);
							return mResult == Gesture.PREPARE_DRAGGING ? true : super.onInterceptTouchEvent(pickRay, event,
									hitList);
						}
					}
				}

				// Reached only outside the notebook branch, and it resets the gesture state at the
				// end of a touch sequence.
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					mResult = Gesture.NOPE;
					this.setEnabled(true);
				}
				return super.onInterceptTouchEvent(pickRay, event, hitList);
			}

			@Override
			public boolean onTouchEvent(Ray pickRay, MotionEvent event, ArrayList<Object3d> hitList) {
				if (mVelocityTracker == null) {
					mVelocityTracker = VelocityTracker.obtain();
				}
				VelocityTracker velocityTracker = mVelocityTracker;
				if (velocityTracker != null) {
					velocityTracker.addMovement(event);
				}

				// After interception, moves are consumed here and never reach the base scroll
				// handling; only the final ACTION_UP is examined.
				if (mResult == Gesture.PREPARE_DRAGGING) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						mResult = Gesture.NOPE;

						mUp.set((int) event.getX(), (int) event.getY());
						// Positive when the finger moved up, because screen y grows downward.
						int deltaY = mDown.y - mUp.y;
						if (velocityTracker != null) {
							velocityTracker.computeCurrentVelocity(CURRENT_VELOCITY_UNIT,
									mMaximumVelocity);
						}
						int initialVelocity = (int) velocityTracker.getYVelocity(event.getPointerId(0));
						// A drag must travel more than the doubled slop and be faster than the
						// minimum fling speed to open the grid drag; scrolling stays disabled
						// until something enables it again.
						if (deltaY > mTouchSlop && Math.abs(initialVelocity) > mMinimumVelocity) {
							if (mInteractionCallback != null) {
								mInteractionCallback.onDragGrid(true);
							}
							this.setEnabled(false);
							if (!mScrollFinished) {
								handleSwipeGesture(mCurrent);
							}
							// Cancel this event for for scroller not to preform anything.
							event.setAction(MotionEvent.ACTION_CANCEL);
						}

						if (mVelocityTracker != null) {
							mVelocityTracker.recycle();
							mVelocityTracker = null;
						}
						
					}
				} else {
					// Horizontal paging in notebook mode: a negative X velocity means the finger
					// moved left, which advances to the next book, and a positive one goes back;
					// the first and last books do not move past the ends.
					if (HorizontalListView.this.mMode == HorizontalListView.Mode.NOTEBOOK) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							if (velocityTracker != null) {
								velocityTracker.computeCurrentVelocity(CURRENT_VELOCITY_UNIT,
										mMaximumVelocity);
							}
							int initialVelocity = (int) velocityTracker.getXVelocity(event.getPointerId(0));
							if (Math.abs(initialVelocity) > mMinimumVelocity) {
								boolean toLeft = initialVelocity < 0;
								if (toLeft && mCurrent < mBooksContainer.numChildren() - 1) {
									// Cancelling keeps the base handler from running its own fling
									// on top of the animated swipe.
									event.setAction(MotionEvent.ACTION_CANCEL);
									handleSwipeGesture(mCurrent + 1);
								} else if (!toLeft && mCurrent > 0) {
									event.setAction(MotionEvent.ACTION_CANCEL);
									handleSwipeGesture(mCurrent - 1);
								}
							}

							if (mVelocityTracker != null) {
								mVelocityTracker.recycle();
								mVelocityTracker = null;
							}
						}
					}

					if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						mResult = Gesture.NOPE;
						this.setEnabled(true);
					}
					return super.onTouchEvent(pickRay, event, hitList);
                }
				// Returned after the whole PREPARE_DRAGGING branch, so the base handler never sees
				// those events.
				return true;
			}

		};
		// The book width is read as resource text and parsed as a float in world units; the
		// overview spacing adds 0.15 to it.
		mBookWidth = Float.parseFloat(mGContext.getContext().getResources().getString(R.dimen.book_width));
		mScrollView.setScrollContainerListener(mScrollContainerListener);
		// Lets the row be pulled past its ends by one book width plus 0.3.
		mScrollView.setOverScrollRange(mBookWidth + 0.3f);
		mScrollView.setRenderBound(0.8f);
		mScrollView.name("Horizontal scroll view");

		ViewConfiguration conf = ViewConfiguration.get(gContext.getContext());
		// Doubling the scaled slop makes a drag need about twice the usual platform distance
		// before it counts.
		mTouchSlop = conf.getScaledTouchSlop() * 2;

		mBookViewsMap = new HashMap<String, NotebookView>();
		mMaximumVelocity = conf.getScaledMaximumFlingVelocity();
		mMinimumVelocity = conf.getScaledMinimumFlingVelocity();

	}

	/**
	 * Set the clickable state of the container's children, recursively.
	 * 
	 * @param parent
	 *            the notebook
	 */
	void setClickableTraversal(boolean visible, Object3dContainer parent) {
		// Only children that carry vertices are made clickable; the recursion goes into nested
		// containers but stops at nested ScrollContainers, which are left as they are.
		for (int i = 0; i < parent.numChildren(); i++) {
			Object3d child = parent.getChildAt(i);
			if (child.getVertices().capacity() > 0) {
				child.setClickable(visible);
			}
			if (child instanceof Object3dContainer && !(child instanceof ScrollContainer))
				setClickableTraversal(visible, (Object3dContainer) child);
		}
	}

	/**
	 * Update roll up cover panel animation.
	 * 
	 * @param isEnd
	 * @param totalDistance
	 *            Total swipe distance.
	 * @param currentDistance
	 *            Current swipe distance.
	 */
	public void updateRollUpCoverPanel(boolean isEnd, int totalDistance, int currentDistance) {
		// Maps the swipe progress onto the 0–350 scale used by the drag handler; for example a
		// total of 700 and a current of 350 give 175.
		if (getCurrentBook() >= 0 && getCurrentBook() < mBooksContainer.numChildren()) {
			NotebookView dragging = (NotebookView) mBooksContainer.getChildAt(getCurrentBook());
			int distance = (int) (350 / (float) totalDistance * currentDistance);
			NotebookView.DragHandler dragHandler = dragging.getDragHandler();
			if (dragHandler != null) {
				dragHandler.onScrollChanged(0, distance);
			}
		}
	}

	/**
	 * Execute roll up cover panel finishing animation.
	 */
	public void finishRollUpCoverPanel(float distance) {
		// Finishes the drag handler first, then brings the front cover panel forward by the given
		// distance; nothing happens without a valid current book.
		if (getCurrentBook() >= 0 && getCurrentBook() < mBooksContainer.numChildren()) {
			NotebookView dragging = (NotebookView) mBooksContainer.getChildAt(getCurrentBook());
			NotebookView.DragHandler dragHandler = dragging.getDragHandler();
			if (dragHandler != null) {
				dragHandler.onScrollFinished();
			}
			dragging.bringFrontCoverPanel(distance);
		}
	}

	public int getBooksCount() {
		// Zero until initScene has created the books container.
		return mBooksContainer != null ? mBooksContainer.numChildren() : 0;
	}

	/**
	 * Applies the selection flag to every notebook; nothing happens before initScene.
	 */
	public void setAllSelected(boolean selected) {
		if (mBooksContainer != null) {
			for (int i = 0; i < mBooksContainer.numChildren(); i++) {
				NotebookView notebook = (NotebookView) mBooksContainer.getChildAt(i);
				if (notebook != null) {
					notebook.setSelected(selected);
				}
			}
		}
	}

	public void setSelected(int index, boolean selected) {
		if (mBooksContainer != null) {
			// The index is passed straight to getChildAt, so it has to be within the current child
			// count.
			NotebookView notebook = (NotebookView) mBooksContainer.getChildAt(index);
			if (notebook != null) {
				notebook.setSelected(selected);
			}
		}
	}

	public boolean isSelected(int index) {
		if (mBooksContainer != null) {
			NotebookView notebook = (NotebookView) mBooksContainer.getChildAt(index);
			if (notebook != null) {
				return notebook.isSelected();
			}
		}
		return false;
	}

	/**
	 * Notebooks are destroyed before they are removed, then scroller listeners, the uuid map and
	 * the velocity tracker are released; setting mDestroyed last makes later updateScene calls do
	 * nothing.
	 */
	public void onDestroy() {
		mGContext = null;

		mBookInfos = null;

		if (mBackgroundPanel != null)
			mBackgroundPanel.setOnTouchListener(null);

		for (int i = 0; i < mBooksContainer.numChildren(); i++) {
			NotebookView notebook = (NotebookView) mBooksContainer.getChildAt(i);
			if (notebook != null) {
				notebook.onDestroy();
			}
		}
		mBooksContainer.removeAllChildren();
		removeAllChildren();

		if (mScatterScroller != null)
			mScatterScroller.setPositionListener(null);
		mScatterScroller = null;

		if (mAriseScroller != null) {
			mAriseScroller.setPositionListener(null);
		}
		mAriseScroller = null;

		if (mBookViewsMap != null) {
			mBookViewsMap.clear();
			mBookViewsMap = null;
		}

		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}

		mDown = null;
		mUp = null;

		mDestroyed = true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The scrollers are given the handler and GL surface view when this view is attached; they
		// stay null-checked because onDestroy sets them to null.
		if (mScatterScroller != null)
			mScatterScroller.setHandler(getHandler(), getGContext().getGLSurfaceView());
		if (mAriseScroller != null)
			mAriseScroller.setHandler(getHandler(), getGContext().getGLSurfaceView());
	}

	public void setBookInfos(ArrayList<BookInfo> bookInfos) {
		// Only the list is copied; the BookInfo objects stay shared with the caller, so the init
		// and dirty flags that updateBooksLayout changes are visible to the caller too.
		this.mBookInfos = new ArrayList<BookInfo>(bookInfos);
	}

	/**
	 * Creates the books container that most other methods rely on, so it has to run before
	 * updateBooksLayout or any book lookup.
	 */
	public void initScene() {
		// Add a background panel for capturing user touch event.
		mBackgroundPanel = new Rectangle(getGContext(), 15, 15, 1, 1);
		mBackgroundPanel.setOnTouchListener(mOnTouchListener);
		mBackgroundPanel.normalsEnabled(false);
		mBackgroundPanel.doubleSidedEnabled(true);
		mBackgroundPanel.position().z = -8.0f;
		mBackgroundPanel.name("HorizontalListView background");

		mBackgroundPanel.setBackgroundResource(R.drawable.overview_bg);
		addChild(mBackgroundPanel);

		mBooksContainer = new Object3dContainer(mGContext);
		mBooksContainer.name("Books container");

		mScrollView.addChild(mBooksContainer);
		addChild(mScrollView);

	}

	/**
	 * Show or hide the hint displayed when there are no notebooks.
	 */
	public void showNoNotebookHint(boolean show) {
		Resources res = getGContext().getContext().getResources();
		if (show) {
			// The hint is built only once; later calls with true leave the existing objects in
			// place.
			if (mNoNotebookContainer == null) {
				Number3d size = getGContext().getRenderer().getWorldPlaneSize(0);
				mNoNotebookContainer = new Object3dContainer(mGContext);
				// The text is two thirds of the world-plane width wide, with its size taken from
				// 13% of the plane height; the override puts the title one measured height above
				// the center once its texture is laid out.
				mNoNotebookTitle = new TextObject(getGContext(), size.x * 2.0f / 3.0f, -2, 0) {
					@Override
					protected void onManageLayerTexture() {
						super.onManageLayerTexture();
						// modify textfield position
						position().y = getMeasuredHeight();
					}
				};
				mNoNotebookTitle.normalsEnabled(false);
				mNoNotebookTitle.setTextSize(Constants.getTextSize(mGContext, size.y, 0.13f, 0.0f));
				mNoNotebookTitle.setTypeface(null, Typeface.BOLD);
				int textColor = res.getColor(R.color.text);
				mNoNotebookTitle.setTextColor(textColor);
				mNoNotebookTitle.setGravity(Gravity.CENTER);
				mNoNotebookTitle.name("no_bookmarks_title");
				mNoNotebookTitle.setText(res.getString(R.string.overview_no_notebooks_title));

				// The content is set in 10% text and placed one measured height below the center,
				// mirroring the title.
				mNoNotebookContent = new TextObject(getGContext(), size.x * 2.0f / 3.0f, -2, 0) {
					@Override
					protected void onManageLayerTexture() {
						super.onManageLayerTexture();
						// modify textfield position
						position().y = -getMeasuredHeight();
					}
				};
				mNoNotebookContent.normalsEnabled(false);
				int content = Constants.getTextSize(mGContext, size.y, 0.10f, 0.0f);
				mNoNotebookContent.setTextSize(content);
				mNoNotebookContent.setTextColor(textColor);
				mNoNotebookContent.setGravity(Gravity.CENTER);
				mNoNotebookContent.name("no_bookmarks_title");
				mNoNotebookContent.setText(res.getString(R.string.overview_no_notebooks_content));

				mNoNotebookContainer.addChild(mNoNotebookTitle);
				mNoNotebookContainer.addChild(mNoNotebookContent);

				addChild(mNoNotebookContainer);
			}
		} else {
			// Hiding frees both text resources and detaches the container, so a later show
			// rebuilds everything.
			if (mNoNotebookTitle != null) {
				mNoNotebookTitle.destroyLastTextRes();
				mNoNotebookTitle = null;
			}

			if (mNoNotebookContent != null) {
				mNoNotebookContent.destroyLastTextRes();
				mNoNotebookContent = null;
			}

			if (mNoNotebookContainer != null) {
				mNoNotebookContainer.removeAllChildren();
				removeChild(mNoNotebookContainer);
				mNoNotebookContainer = null;
			}
		}
	}

	/**
	 * Runs in three passes: create views for new books, sync or remove existing views, then, if
	 * the set changed, rebuild the child order from mBookInfos and reset the scroll range.
	 */
	public void updateBooksLayout() {
		if(mBookInfos != null) {
			boolean noWatermark = mBookInfos.size() == 0;
			showNoNotebookHint(noWatermark);
		}

		if (mBooksContainer != null && mBitmapManager != null) {
			boolean changed = false;
			for (int i = 0; mBookInfos != null && i < mBookInfos.size(); i++) {
				BookInfo bookInfo = mBookInfos.get(i);
				// A book is handled once; mInit marks it, and a view is created only if no child
				// already carries its uuid. New views start hidden and are shown later by
				// computeScroll.
				if (bookInfo != null && !bookInfo.mInit) {
					if (mBooksContainer.getChildByName(bookInfo.mUuid) == null) {
						NotebookView bookView = new NotebookView(getGContext(), mBitmapManager, mPortalHandler);
						bookView.name(bookInfo.mUuid);
						bookView.setBookInfo(mBookInfos.get(i));
						bookView.initScene();
						bookView.setNotebookListener(mNoteBookListener);

						mBooksContainer.addChild(bookView);
						bookView.setVisibility(View.GONE);
						mBookViewsMap.put(bookView.name(), bookView);
						changed = true;
					}
					bookInfo.mInit = true;
				}
			}

			for (int i = 0; i < mBooksContainer.numChildren(); i++) {
				NotebookView bookView = (NotebookView) mBooksContainer.getChildAt(i);

				BookInfo bookInfo = null;
				for (int j = 0; j < mBookInfos.size(); j++) {
					BookInfo tmp = mBookInfos.get(j);
					// Views are matched to data by uuid, which is also the view's name.
					if (tmp.mUuid.equals(bookView.name())) {
						bookInfo = tmp;
						break;
					}
				}

				if (bookInfo != null) {
					if (bookInfo.isDirty(BookInfo.Dirty.COVERPATH)
							|| bookInfo.isDirty(BookInfo.Dirty.NAME)
							|| bookInfo.isDirty(BookInfo.Dirty.TOTALPAGE)) {
						bookView.setBookInfo(bookInfo);
						// Name or page-count changes only push the new info; a changed cover path
						// also releases the old cover and shows it again.
						if (bookInfo.isDirty(BookInfo.Dirty.COVERPATH)) {
							bookView.hideBookCover();
							bookView.releaseBookCover();
							bookView.showBookCover();
						}
					}
					bookInfo.resetDirty(BookInfo.Dirty.COVERPATH);
					bookInfo.resetDirty(BookInfo.Dirty.NAME);
					bookInfo.resetDirty(BookInfo.Dirty.TOTALPAGE);

				} else if (bookView != null) {
					bookView.onDestroy();
					mBooksContainer.removeChild(bookView);
					mBookViewsMap.remove(bookView.name());
					changed = true;
					i--;
				}

				// Removed views are no longer in the map, so only the views that remain get
				// updateScene.
				if (mBookViewsMap.containsKey(bookView.name()))
					bookView.updateScene();

			}

			if (changed) {
				// The spacing follows the current mode; with 2.15 spacing, four books end up at x
				// 0, 2.15, 4.30 and 6.45, and the scroll range becomes 6.45.
				float margin = mMode == Mode.OVERVIEW ? mBookWidth + 0.15f : NotebookView.getFullWidth();

				// Children are re-added in list order from the map, so the on-screen order follows
				// mBookInfos and not the order the views were created in.
				mBooksContainer.removeAllChildren();
				for (int i = 0; i < mBookInfos.size(); i++) {

					NotebookView bookView = mBookViewsMap.get(mBookInfos.get(i).mUuid);
					mBooksContainer.addChild(bookView);
					bookView.setVisibility(View.GONE);
					bookView.position().x = i * margin;

				}

				if (mScrollView != null) {
					// Zero or one book gives a range of 0 instead of a negative one.
					int last = mBooksContainer.numChildren() - 1 > 0 ? mBooksContainer.numChildren() - 1 : 0;
					mScrollView.setScrollRange(last * margin);

					float x = mScrollView.getScroll();
					// Sends the current scroll position back to the scroll view with a 300 ms
					// animation after the range has changed.
					mScrollView.scrollTo(x, 0.0f, 300);

					if (mInteractionCallback != null) {
						if (mBooksContainer.numChildren() == 0)
							mInteractionCallback.onBooksCollapsed();
					}

					mScrollView.invalidate();
				}
				if (mInteractionCallback != null) {
					mInteractionCallback.onBookLayout();
				}
			}
		}
	}

	public boolean handleTouchEvent(Object3d fromObject, MotionEvent event,
			List<Object3d> hits, Number3d hitPoint) {

		// Background touches move the row only in overview mode and when no animation is running;
		// the event is always reported as consumed.
		if (mMode == Mode.OVERVIEW && !mAnimating && mScrollView != null)
			mScrollView.onTouchEvent(null, event, null);

		return true;
	}

	/**
	 * Process user gesture at NoteBookView. Return enum type to distinguish
	 * which gesture is preparing to be processed.
	 */
	public Gesture handleInterceptTouchEvent(MotionEvent event) {
		// Only process gesture when in NOTEBOOK mode with single touch point.
		if (mMode == Mode.NOTEBOOK && event.getPointerCount() == 1) {
			// Touch down at specified child of NoteBookView
			int action = event.getAction();
			// Only ACTION_DOWN records a new start point; later events are measured against the
			// stored mDown.
			int touchTargetX = -1, touchTargetY = -1;
			if (action == MotionEvent.ACTION_DOWN) {
				touchTargetX = (int) event.getX();
				touchTargetY = (int) event.getY();
				mDown.set(touchTargetX, touchTargetY);
			}

			int current = getCurrentBook();
			// Without a recorded down point, or without a valid current book, there is nothing to
			// classify.
			if ((mDown.x == -1 && mDown.y == -1) || (current < 0 || current >= mBooksContainer.numChildren())) {
				return Gesture.NOPE;
			}

			mUp.set((int) event.getX(), (int) event.getY());

			int deltaX = Math.abs(mDown.x - mUp.x);
			int deltaY = mDown.y - mUp.y;
			NotebookView dragging = (NotebookView) mBooksContainer.getChildAt(current);

			// Both branches need an upward travel beyond the slop: either mostly vertical with
			// sideways motion too, or nearly straight up. For example, with a slop of 32, down at
			// (100, 500) and a move to (110, 400) give deltaX 10 and deltaY 100, which hits the
			// second branch. A deltaX exactly equal to the slop matches neither branch.
			if (deltaX > mTouchSlop && deltaY > mTouchSlop && deltaY > deltaX) {
				// Drag grid view design part
                boolean answer = dragging != null
                        && !dragging.isGridDragged() && mScrollView.isEnabled();
				return answer ? Gesture.PREPARE_DRAGGING : Gesture.NOPE;
			} else if (deltaX < mTouchSlop && deltaY > mTouchSlop) {
				// Drag grid view design part
                boolean answer = dragging != null && !dragging.isGridDragged() && mScrollView.isEnabled();
				return answer ? Gesture.PREPARE_DRAGGING : Gesture.NOPE;
			}
		}

		return Gesture.NOPE;
	}

	@Override
	protected void onConfigurationChanged(GLConfiguration config) {
		super.onConfigurationChanged(config);

		int currentOrientation = config.mOrientation;
		// Relayout happens only when the orientation really changed and matches the
		// configuration's own orientation value.
		if (mLastOrientation != currentOrientation
				&& config.mConfiguration.orientation == config.mOrientation) {
			mLastOrientation = currentOrientation;

			// Fixed book width when device rotation.
			mBookWidth = Float.parseFloat(mGContext.getContext().getResources().getString(R.dimen.book_width));
			float bookWidth = mBookWidth;

			for (int i = 0; i < mBooksContainer.numChildren(); i++) {
				NotebookView bookView = (NotebookView) mBooksContainer.getChildAt(i);
				bookView.handleOrientationConfig(mLastOrientation);

				// The spacing comes from mScatter, compressed when the books are not scattered and
				// full width when they are.
				float margin = !mScatter ? bookWidth + 0.15f : NotebookView.getFullWidth();
				bookView.position().x = i * margin;
			}
			if (mScrollView != null) {
				float margin = !mScatter ? bookWidth + 0.15f : NotebookView.getFullWidth();
				mScrollView.setScrollRange((mBooksContainer.numChildren() - 1) * margin);

				// Align the center to the center of the currentbook.
				if (mCurrent >= 0) {
					mScrollView.setAlignment(margin);
					NotebookView currentBook = (NotebookView) mBooksContainer.getChildAt(mCurrent);
					mScrollView.scrollTo(currentBook.position().x, 0.0f, 0);
				}
			}
		}
	}

	public void updateScene() {
		if (!mDestroyed)
			updateBooksLayout();
	}

	private void updateAriseObject(float y) {
		if (mInteractionCallback != null)
			mInteractionCallback.onAriseAnimationUpdate(y);
	}

	private Point mDown = new Point();
	private Point mUp = new Point();

	/**
	 * Does one frame of the scatter animation, with degree running from 0 to 350. The frame with
	 * start true sets the mode and the starting positions, every frame moves the books, and the
	 * frame with end true settles the final layout and reports the end.
	 */
	private void updateScatterObject(boolean spreadOut, int current, int degree, boolean start, boolean end) {
		if (mInteractionCallback != null)
			mInteractionCallback.onScatterAnimationUpdate(spreadOut, current, 350, degree, start, end);

		if (start) {
			mMode = spreadOut ? Mode.NOTEBOOK : Mode.OVERVIEW;
			if (!spreadOut && mBackgroundPanel != null)
				mBackgroundPanel.setVisibility(View.VISIBLE);
		}

		for (int i = 0; i < mBooksContainer.numChildren(); i++) {

			NotebookView bookView = (NotebookView) mBooksContainer.getChildAt(i);
			float bookWidth = mBookWidth;

			if (start) {
				if (spreadOut == true) {
					bookView.setTotalPageVisibility(View.GONE);
					// When spreading out, the current book takes its full-width slot while the
					// others keep compressed spacing around it, so they can slide outward as the
					// degree grows.
					bookView.position().x = current * NotebookView.getFullWidth() + (i - current)
							* (bookWidth + 0.15f);

					if (i == current) {
						bookView.position().x = i * NotebookView.getFullWidth();

						// Expand current child from center of the screen to
						// the end of screen.
						if (mScrollView != null) {
							// The range and the scroll position switch to full-width spacing at
							// the start, so the view is already centred on the book being
							// expanded.
							mScrollView.setScrollRange((mBooksContainer.numChildren() - 1)
									* NotebookView.getFullWidth());
							mScrollView.scrollTo(bookView.position().x, 0.0f, 0);

						}

					}
				} else {

					// When collapsing, the detail state is dropped first and the current book goes
					// back to its compressed slot with a compressed scroll range.
					bookView.setDetailMode(false);
					bookView.setBookFocus(false);
					bookView.setTotalPageVisibility(View.VISIBLE);
					if (i == current) {
						bookView.position().x = i * (bookWidth + 0.15f);
						if (mScrollView != null) {
							mScrollView.setScrollRange((mBooksContainer.numChildren() - 1) * (bookWidth + 0.15f));
							mScrollView.setRenderBound(0.8f);
							mScrollView.scrollTo(bookView.position().x, 0.0f, 0);
						}

					}

					bookView.updateLaunchNoteBook(350, 350, spreadOut, false);
				}
			}

			if (i == current) {
				// Launch the child to the edge of screen.
				bookView.updateLaunchNoteBook(350, degree, spreadOut, true);
			} else {
				// Pull children to their initial position.
				int direction = i - current > 0 ? 1 : -1;
				// Neighbours move away from the current book by a share of the gap between full
				// and compressed spacing. For example, with a full width of 6, a spacing of 2.15
				// and a degree of 175, the offset is ±1.925.
				float range = direction * (NotebookView.getFullWidth() - (bookWidth + 0.15f))
						* (degree / 350.0f);

				// The scroll range shows which layout is active: full-width slots use the current
				// book's full-width position as the base, otherwise the compressed base is used on
				// every frame except the last.
				if (mScrollView.getScrollRange() == (mBooksContainer.numChildren() - 1)
						* NotebookView.getFullWidth()) {
					bookView.position().x = current * NotebookView.getFullWidth() + (i - current)
							* (bookWidth + 0.15f) + range;

				} else if (!end) {
					bookView.position().x = current * (bookWidth + 0.15f) + (i - current) * (bookWidth + 0.15f) + range;

				}
			}

			if (end) {
				if (spreadOut == true) {
					// At the end of a spread, every book goes to its full-width slot in detail
					// mode, and only the current book is resumed.
					bookView.setDetailMode(true);
					bookView.setBookFocus(true);
					bookView.position().x = i * NotebookView.getFullWidth();

					if (i == current) {
						bookView.onResume();
					}
					bookView.updateLaunchNoteBook(350, degree, spreadOut, false);

					// A wider render bound in notebook mode widens the window computeScroll uses
					// to show books.
					if (mScrollView != null)
						mScrollView.setRenderBound(0.99f);
				} else {
					// At the end of a collapse, the scroll view is enabled again, and the other
					// books are reset to degree 0.
					if (i == current) {
						// enable scrollview after animation.
						if (mScrollView != null)
							mScrollView.setEnabled(true);
					} else {
						bookView.updateLaunchNoteBook(350, 0, spreadOut, false);
					}
				}

				// align scrollview to the right.
				if (mScrollView != null && i == current)
					mScrollView.setAlignment(spreadOut ? NotebookView.getFullWidth() : 0.0f);

			}
		}

		mScrollView.invalidate();

		if (end) {
			if (mInteractionCallback != null)
				mInteractionCallback.onScatterAnimationEnd(spreadOut);
			// The background panel is hidden once the books are spread, and shown again at the
			// start of a collapse.
			if (spreadOut == true) {
				if (mBackgroundPanel != null)
					mBackgroundPanel.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Does nothing for a negative index. The first frame is drawn right away from the scroller's
	 * current value, then the scroller runs toward 350 to spread or 0 to collapse over the given
	 * duration.
	 */
	public void handleScatterAnimation(boolean scatter, int current, int duration) {
		mCurrent = current;
		if (mCurrent >= 0 && mScatterScroller != null) {
			mAnimating = true;
			mScatter = scatter;

			updateScatterObject(mScatter, mCurrent, mScatterScroller.getScroll(), true, false);

			// The listener is replaced on every call and reads mScatter and mCurrent when each
			// frame runs, so a new call takes over any animation in progress.
			mScatterScroller.setPositionListener(new CustomScroller.ScrollerListener() {
				@Override
				public void onScrollChanged(int x, int y) {
					updateScatterObject(mScatter, mCurrent, x, false, false);
				}

				@Override
				public void onScrollFinished() {
					mAnimating = false;
					updateScatterObject(mScatter, mCurrent, mScatterScroller.getScroll(), false, true);
					// After collapsing fully, no book is current any more.
					if (mScatterScroller.getScroll() == 0)
						mCurrent = -1;
				}
			});
			mScatterScroller.scrollTo(mScatter ? 350 : 0, 0, duration);
		}
	}

	/**
	 * Both directions set mAnimating; the arise scroller's finish listener clears it after the 400
	 * ms scroll to 200 or 0.
	 */
	public void handleAriseAnimation(boolean arise) {
		mArising = arise;
		if (arise) {
			mAnimating = true;
			if (mAriseScroller != null)
				mAriseScroller.scrollTo(0, 200, 400);
		} else {
			mAnimating = true;
			if (mAriseScroller != null)
				mAriseScroller.scrollTo(0, 0, 400);
		}
	}

	/**
	 * Handle Grid View animation which focus at note book.
	 * 
	 * @param enter
	 *            true -> enter grid view ; false -> exit grid view.
	 * @return boolean
	 */
	public boolean handleGridViewAnimation(boolean enter) {
		// Expects a valid current book, because the index goes straight to getChildAt.
		NotebookView notebook = (NotebookView) mBooksContainer.getChildAt(getCurrentBook());
		return notebook.handleGridViewAnimation(enter);
	}

	private void handleSwipeGesture(int current) {
		mCurrent = current;
		// The scroll target is based on the index as given; the clamping that follows only limits
		// mCurrent to the range of children.
		float scroll = mCurrent * NotebookView.getFullWidth();
		mScrollView.scrollTo(scroll, 0.0f, 400);

		// current may be less than zero or greater than book children count by
		// re-laying out.
		mCurrent = mCurrent > mBooksContainer.numChildren() - 1 ? mBooksContainer.numChildren() - 1 : mCurrent;
		mCurrent = mCurrent < 0 ? 0 : mCurrent;

		// The view for the index as given is resumed if it exists.
		NotebookView bookView = (NotebookView) mBooksContainer.getChildAt(current);
		if (bookView != null) {
			bookView.onResume();
		}
	}
	
	/**
	 * Positions are book indexes at overview spacing; for example position 3 with a spacing of
	 * 2.15 scrolls to 6.45.
	 */
	public void scrollTo(int position, int duration){
		if (mScrollView != null) {
			float scrollRange = mBookWidth + 0.15f;
			
			float x = position * scrollRange;
			mScrollView.scrollTo(x, 0, duration);
		}
	}
	
	public int getCurrentBook(){
		// -1 when no book is current.
		return mCurrent;
	}

	public BookInfo getCurrentBookData() {
		// Null when there is no books container or no valid current book.
		BookInfo bookInfo = null;
		if (mBooksContainer != null && getCurrentBook() >= 0 && getCurrentBook() < mBooksContainer.numChildren()) {
			NotebookView dragging = (NotebookView) mBooksContainer.getChildAt(getCurrentBook());
			bookInfo = dragging.getBookInfo();
		}
		return bookInfo;
	}

	/**
	 * 
	 * @Title: isArising <br>
	 * @Description: Judge whether in Arising state<br>
	 */
	
	public boolean isArising() {
		return mArising;
	}

	/**
	 * 
	 * @Title: isScatter <br>
	 * @Description: Judge whether in Scatter state<br>
	 * @return true : Scatter ; false : not Scatter<br>
	 */
	public boolean isScatter() {
		return mScatter;
	}

	/**
	 * Replaces any earlier callback; null turns off all notifications.
	 */
	public void setInteractionLitener(InteractionCallback litener) {
		this.mInteractionCallback = litener;
	}
	
	
	/************************************************
	 * <br>
	 * 
	 * @Title: setAllPagesSelected <br>
	 *         Function : Portal choose select all mode<br>
	 *************************************************/
	public void setAllPagesSelected() {
		// Works on the current book only; an invalid index does nothing, as long as getChildAt
		// returns null for it.
		NotebookView bookView = (NotebookView) mBooksContainer.getChildAt(getCurrentBook());
		if (bookView != null) {
			bookView.setAllPagesSelected();
		}
	}

	/************************************************
	 * <br>
	 * 
	 * @Title: enablePageSelected <br>
	 *         Function : Pass the page select state to the current book.<br>
	 *******************************************************/
	public void enablePageSelected(boolean clickable) {
		NotebookView bookView = (NotebookView) mBooksContainer.getChildAt(getCurrentBook());
		if (bookView != null) {
			bookView.enablePageSelected(clickable);
		}
	}

	/**
	 * Only the values 10 and 20 reach the current book, unchanged; any other value is ignored.
	 */
	public void updateSelectPageData(int selectMode) {
		switch (selectMode) {
		case 10:
			NotebookView bookView = (NotebookView) mBooksContainer.getChildAt(getCurrentBook());
			if (bookView != null) {
				bookView.updateSelectPageData(10);
			}
			break;
		case 20:
			NotebookView bookView1 = (NotebookView) mBooksContainer.getChildAt(getCurrentBook());
			if (bookView1 != null) {
				bookView1.updateSelectPageData(20);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Searches by uuid and stops at the first notebook that matches; nothing happens if none
	 * matches. The same lookup is used by the methods that follow.
	 */
	public void reloadPageThumbnail(String notebookUuid,String pageUuid){
		for(int i = 0; i < mBooksContainer.numChildren(); i++){
			NotebookView notebookView = (NotebookView) mBooksContainer.getChildAt(i);
			if(notebookView != null){
				if(notebookView.getBookInfo().mUuid.equals(notebookUuid)){
					notebookView.reloadPageThumbnail(notebookUuid,pageUuid);
					break;
				}
			}
		}
		
	}
	
	public void reloadPageTemplate(String notebookUuid){
		for(int i = 0; i < mBooksContainer.numChildren(); i++){
			NotebookView notebookView = (NotebookView) mBooksContainer.getChildAt(i);
			if(notebookView != null){
				if(notebookView.getBookInfo().mUuid.equals(notebookUuid)){
					notebookView.reloadPageTemplate(notebookUuid);
					break;
				}
			}
		}
		
	}
	
	public void setGridViewEditParameter(String notebookUuid,int mode,Bundle data){
		for(int i = 0; i < mBooksContainer.numChildren(); i++){
			NotebookView notebookView = (NotebookView) mBooksContainer.getChildAt(i);
			if(notebookView != null){
				if(notebookView.getBookInfo().mUuid.equals(notebookUuid)){
					notebookView.setGridViewEditParameter(mode, data);
					break;
				}
			}
		}
		
	}
	
	/**
	 * Changes the button resource only on the notebook whose uuid matches.
	 */
	public void setButtonResource(String notebookUuid,NotebookView.ButtonSet btnSet,int resId){
		for(int i = 0; i < mBooksContainer.numChildren(); i++){
			NotebookView notebookView = (NotebookView) mBooksContainer.getChildAt(i);
			if(notebookView != null){
				if(notebookView.getBookInfo().mUuid.equals(notebookUuid)){
					notebookView.setButtonResource(btnSet,resId);
					break;
				}
			}
		}
		
	}
	
	/**
	 * Reloads JSON data only for the first notebook with the given uuid.
	 */
	public void reloadNoteBookJsonData(String notebookUuid){
		for(int i = 0; i < mBooksContainer.numChildren(); i++){
			NotebookView notebookView = (NotebookView) mBooksContainer.getChildAt(i);
			if(notebookView != null){
				if(notebookView.getBookInfo().mUuid.equals(notebookUuid)){
					notebookView.reloadNoteBookJsonData();
					break;
				}
			}
		}
		
	}

}
