package com.galdador.android.acernote.book;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galdador.android.acernote.NoteClipboardManager;
import com.galdador.android.acernote.NoteLog;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.data.DataConstants;
import com.galdador.android.acernote.data.NoteObjectData;
import com.galdador.android.acernote.media.ImageMediaView;
import com.galdador.android.acernote.media.TextBoxView;
import com.galdador.android.acernote.richtext.InputEditText;
import com.galdador.android.acernote.ui.AcerStyleDialog;
import com.galdador.android.acernote.ui.ActionPopupWindow;
import com.galdador.android.acernote.undo.UndoNoteObject;
import com.galdador.android.acernote.undo.UndoNoteObjectLayout;
import com.galdador.android.acernote.undo.UndoNoteObjectOrder;
import com.galdador.android.acernote.undo.UndoNoteObjectUrl;
import com.galdador.android.acernote.undo.UndoObject;
import com.galdador.android.acernote.undo.UndoObjectData;

public class NoteObject extends FrameLayout implements View.OnLongClickListener, PopupMenu.OnDismissListener {

	/**
	 * Used to inflate the popup, build the URL dialog, read resources and start the browser
	 * activity.
	 */
	protected Context mContext;

	/**
	 * Left edge at gesture start. moveObject adds the scaled finger offset to it, and
	 * visualizeResize keeps the non-dragged edge fixed relative to it.
	 */
	private int mBeforeLeft;

	private int mBeforeTop;

	/**
	 * Rotation in degrees at gesture start; rotateView and rotateObject add their computed angle
	 * delta to this value.
	 */
	private float mBeforeRotation;

	private int mBeforeWidth;

	private int mBeforeHeight;

	/**
	 * First-finger position at gesture start. Zero stands for "not set": rotateObject seeds it
	 * lazily, isRotating tests it, and commitMove/commitResize clear it.
	 */
	private float mBeforeX;

	private float mBeforeY;

	/**
	 * Second-finger start position, with zero also meaning unset; isTwoFingerMoving needs all four
	 * start coordinates nonzero.
	 */
	private float mBeforeSx;
	private float mBeforeSy;
	/**
	 * Shrink floor divisor: neither pinch nor border resize may go below the first laid-out size
	 * divided by 1.6, e.g. a 160px-wide original stops at 100px.
	 */
	private final float RESIZE_MAX_SCALE = 1.6f;

	/**
	 * Degrees of tolerance within which commitResize snaps the rotation to the nearest multiple of
	 * 90.
	 */
	private final int ROTATE_LIMIT = 7;

	/**
	 * Handle-rotation geometry in parent coordinates: the pointer-down spot, the object centre,
	 * and the current pointer spot.
	 */
	private float mRotateDownX;
	private float mRotateDownY;
	private float mRotateCenterX;
	private float mRotateCenterY;
	private float mRotateCurrentX;
	private float mRotateCurrentY;
	/**
	 * During a pinch, the finger separation at the last applied resize step; beginRotate stores
	 * the centre-to-down distance here instead.
	 */
	private float mBeforeLength;
	private float mAfterLength;
	/**
	 * Most recent rotation delta in degrees; for pinches it is measured from the gesture start,
	 * not from the previous event.
	 */
	private float mAngle;

	/**
	 * Last seen finger positions. moveTo and visualizeResize ignore moves of one pixel or less
	 * from them, and scaleWithFinger subtracts them to get per-event deltas.
	 */
	private float mLastFx;
	private float mLastFy;
	private float mLastSx;
	private float mLastSy;
	/**
	 * Pinch angle last applied by rotateObject; a new angle that jumps 20 degrees or more away
	 * from it is held back.
	 */
	private float mLastAngle;

	/**
	 * Pointer position given to beginResize; visualizeResize measures the drag from here and
	 * updateHeight replays from it.
	 */
	private int mXDown;
	private int mYDown;
	/**
	 * DataConstants object type; it decides which popup actions appear, whether beginRotate
	 * proceeds and whether commitMove records undo.
	 */
	protected int mObjectType;

	/**
	 * Border deltas clamped by updateDeltas and zeroed by commitResize.
	 */
	protected int mDeltaX;
	protected int mDeltaY;

	/**
	 * Which borders are being dragged. An active left or top flag makes the right or bottom edge
	 * the fixed anchor in visualizeResize; otherwise left/top stays put.
	 */
	protected boolean mLeftBorderActive;

	protected boolean mTopBorderActive;

	protected boolean mRightBorderActive;

	protected boolean mBottomBorderActive;

	/**
	 * Owning page: supplies container bounds and zoom, receives undo objects, and tracks the
	 * current edit view.
	 */
	protected NotePage mNotePage;

	/**
	 * When true, border resizing keeps the aspect ratio and enforces the min/max size checks; when
	 * false only the MIN_WIDTH floor applies.
	 */
	protected boolean mResizeLimit = true;

	// Context Menu

	protected String mUrl;

	/**
	 * How many action icons the popup row shows at once. A larger visible count turns on the
	 * paging (move) button.
	 */
	private static final int MAX_CONTEXT_MENU_COUNT = 6;

	/**
	 * Last point passed to setTouchPoint, in whole pixels; the paste action drops clipboard
	 * content there.
	 */
	private int mTouchX;
	private int mTouchY;

	/**
	 * Drag threshold in pixels read from resources. moveTo does nothing until a finger leaves this
	 * radius, so a long press is not turned into a drag. It is static, so each constructor
	 * overwrites it.
	 */
	private static int sLongClickRange;

	/**
	 * Prefill for the URL dialog; a URL equal to this bare prefix is treated as no URL.
	 */
	private static final String HTTP_STRING = "http://";
	private static final String HTTPS_STRING = "https://";

	/**
	 * URL dialog and its text field, built on first use and then reused.
	 */
	private AcerStyleDialog mAddUrlDialog;
	private InputEditText mUrlInput;

	/**
	 * Created lazily by showPopupMenu; dismissPopupMenu sets it back to null so the next show
	 * inflates a fresh view.
	 */
	private ActionPopupWindow mActionPopupWindow;
	private LinearLayout mActionLayout;
	private HorizontalScrollView mActionHScrollView;

	private TextView mDeselect;
	private ImageView mCut;
	private ImageView mCopy;
	private ImageView mPaste;
	private ImageView mDelete;
	private ImageView mCrop;
	private ImageView mLink;
	private ImageView mBrowser;
	private ImageView mBringToFront;
	private ImageView mBringForward;
	private ImageView mSendToBack;
	private ImageView mSendBackward;
	private ImageView mMove;

	private LinearLayout mCutLayout;
	private LinearLayout mCopyLayout;
	private LinearLayout mPasteLayout;
	private LinearLayout mCropLayout;
	private LinearLayout mLinkLayout;
	private LinearLayout mBrowserLayout;
	private LinearLayout mBringToFrontLayout;
	private LinearLayout mBringForwardLayout;
	private LinearLayout mSendToBackLayout;
	private LinearLayout mSendBackwardLayout;
	private LinearLayout mMoveLayout;

	/**
	 * Width of one icon slot: icon, separator and padding on both sides. Multiplied by a count, it
	 * sizes the scroll view.
	 */
	private int mContextMenuIconWidth;
	/**
	 * Number of action icons left visible after updatePopupListView hides the groups that do not
	 * apply.
	 */
	private int mContextMenuIconCount;
	/**
	 * Parent child count captured at long press; changeOrder rejects order ids at or above it.
	 */
	private int mParentCount;
	/**
	 * This view's index among its parent's children when captured, with 0 at the back; used as the
	 * undo "before" order and for hiding popup items.
	 */
	private int mCurrentOrderId;

	/**
	 * Count of consecutive rotateObject events whose angle was held back by the jump filter.
	 */
	private int eventCount = 0;

	/**
	 * moveTo performs no move while this is true; commitMove clears it.
	 */
	private boolean mIsScaleWithFinger = false;
	private boolean mIsMoving = false;
	private boolean mIsEditable = false;
	/**
	 * Fraction of the current size added or removed per pinch step. Casting to int means a side
	 * under 50px changes by 0 (0.02*49 = 0.98).
	 */
	private float mScale = 0.02f;
	/**
	 * Object size at the start of a resize; getScaleX/getScaleY express the new size relative to
	 * it.
	 */
	private int mBaselineWidth;
	private int mBaselineHeight;

	protected ObjectContainerView mParent;
	/**
	 * Static floor for both width and height when mResizeLimit is false: the text box minimum
	 * width resource plus 32px, recomputed by each constructor.
	 */
	protected static int MIN_WIDTH;

	/**
	 * Current rotation in radians, normalised by setRotation to the range [0, 2π); the resize math
	 * reads it.
	 */
	private double angle;
	private final int TOUCH_REGION = 50;
	/**
	 * Parent size, refreshed at each moveObject call.
	 */
	private int mContainerWidth;
	private int mContainerHeight;
	/**
	 * Current size from onSizeChanged; visualizeResize and moveObject use it rather than
	 * getWidth/getHeight.
	 */
	private int mObjectWidth;
	private int mObjectHeight;
	/**
	 * Size from the first layout (from 0x0); it is the reference for the RESIZE_MAX_SCALE shrink
	 * floor.
	 */
	private int mObjectOriginHeight;
	private int mObjectOriginWidth;

	/**
	 * True between beginRotate and commitResize; visualizeResize then rotates instead of resizing.
	 */
	private boolean mRotateActive;
	/**
	 * Frame at the start of a gesture. setBasePosition does not overwrite it while
	 * mUnfinishedEvent is set, so commitMove compares against the very first frame.
	 */
	private int mTempBeforeLeft;
	private int mTempBeforeTop;
	private int mTempBeforeWidth;
	private int mTempBeforeHeight;
	private float mTempBeforeRotation;
	/**
	 * True while a border or pinch resize is under way; cleared by cancelEdit and commitResize.
	 */
	private boolean mIsResizeable;
	private boolean mRotateRegulate;
	/**
	 * Set by cancelEdit(true) and cleared by commitMove; it keeps the temp frame and makes
	 * commitResize report an edit.
	 */
	private boolean mUnfinishedEvent = false;

	/**
	 * Press time and down position used by handlePopupWindowTouch to tell a tap from a drag.
	 */
	private long mPressStartTime;
	private float mTouchXDownObject;
	private float mTouchYDownObject;

	/**
	 * Whether the current popup-window press started on this object, and whether it has since
	 * moved 15dp or more.
	 */
	private boolean mbTouchDownNoteObject = false;
	private boolean mbTouchMoveNoteObject = false;

	/**
	 * Degrees-to-radians factor used by setRotation.
	 */
	private static final double ROTATION_RATE = Math.PI / 180;

	/**
	 * Binds the view to its page and container. It reads the shared drag threshold and minimum
	 * size from resources and registers itself for long clicks.
	 */
	public NoteObject(Context context, NotePage notePage, ObjectContainerView parent) {
		super(context);

		mContext = context;
		mNotePage = notePage;
		mParent = parent;
		mUrl = "";
		sLongClickRange = (int) getResources().getDimension(R.dimen.longclick_range_paste);
		MIN_WIDTH = (int) getResources().getDimension(R.dimen.textboxview_min_width) + 32;

		// Per the framework, this makes the view clickable even though no handler is attached.
		setOnClickListener(null);
		setOnLongClickListener(this);
	}

	/**
	 * Does nothing in this class.
	 */
	public void initLayout() {

	}

	public void setObjectType(int objectType) {
		mObjectType = objectType;
	}

	/**
	 * Stops resize, rotation and move state without committing or recording undo. Passing true
	 * marks the gesture unfinished, so the next setBasePosition keeps the original temp frame and
	 * commitResize still returns true.
	 */
	public void cancelEdit(boolean isUnfinishedEvent) {
		mUnfinishedEvent = isUnfinishedEvent;
		mIsResizeable = false;
		mRotateActive = false;
		mRotateRegulate = false;
		mIsMoving = false;
	}

	public boolean isEditable() {
		return mIsEditable;
	}

	/**
	 * True while a border/pinch resize or a handle rotation is active.
	 */
	public boolean isEditing() {
		return (mIsResizeable == true || mRotateActive == true) ? true : false;
	}

	/**
	 * True only when both finger start points were recorded with nonzero coordinates; a finger
	 * exactly on the 0 line of either axis reads as unset.
	 */
	public boolean isTwoFingerMoving() {
		return (mBeforeX * mBeforeY != 0 && mBeforeSx * mBeforeSy != 0) ? true : false;
	}

	public boolean isMoving() {
		return mIsMoving;
	}

	/**
	 * Reports whether a first-finger start x is recorded. setBasePosition sets it for plain
	 * one-finger moves too, and commitMove/commitResize reset it to 0.
	 */
	public boolean isRotating() {
		return (mBeforeX != 0) ? true : false;
	}

	/**
	 * Turning edit mode off also ends any move and hides the popup if it is showing; the popup
	 * instance itself is kept.
	 */
	public void setEditable(boolean isEditable) {
		mIsEditable = isEditable;
		if (!mIsEditable) {
			mIsMoving = false;
			if (isPopupMenuShowing()) {
				mActionPopupWindow.hide();
			}

		}
	}

	/**
	 * Index 0 overwrites the first-finger start; any other index sets the second-finger start.
	 * Either way the value also becomes the last second-finger position.
	 */
	public void setSecondPosition(float x, float y, int index) {
		if (index == 0) {
			mBeforeX = x;
			mBeforeY = y;
		} else {
			mBeforeSx = x;
			mBeforeSy = y;
		}
		mLastSx = x;
		mLastSy = y;

	}

	/**
	 * Captures the finger and the full frame (position, size, rotation) at the start of a move;
	 * moveObject and commitMove measure from here.
	 */
	public void setBasePosition(float x, float y) {
		mBeforeX = x;
		mBeforeY = y;
		mBeforeLeft = getLeft();
		mBeforeTop = getTop();
		mBeforeRotation = getRotation();
		mBeforeWidth = getWidth();
		mBeforeHeight = getHeight();

		// The temp copy is refreshed only for a fresh gesture, so an interrupted gesture resumed
		// later still commits against its first frame.
		if (false == mUnfinishedEvent) {
			mTempBeforeLeft = mBeforeLeft;
			mTempBeforeTop = mBeforeTop;
			mTempBeforeWidth = mBeforeWidth;
			mTempBeforeHeight = mBeforeHeight;
			mTempBeforeRotation = mBeforeRotation;
		}

		// Seeds the last position so the first moveTo compares against the down point.
		mLastFx = x;
		mLastFy = y;

	}

	// Angle change of the line between both fingers, from the first pair of points to the second
	private float angleBetweenLines(float fX1, float fY1, float fX2, float fY2, float sX1, float sY1,
			float sX2, float sY2) {
		// Direction of the vector from the first finger to the second, before and after; the
		// result is how far that line has turned.
		float angle1 = (float) Math.atan2((sY1 - fY1), (sX1 - fX1));
		float angle2 = (float) Math.atan2((sY2 - fY2), (sX2 - fX2));
		return findAngleDelta((float) Math.toDegrees(angle1), (float) Math.toDegrees(angle2));
	}

	/**
	 * Gives the signed turn between two angles in degrees, wrapped into [-180, 180]. Example: From
	 * 170, To -170 gives -340, then +360 = 20, a 20-degree turn rather than -340.
	 */
	float findAngleDelta(float From, float To) {
		From = ClipAngleTo0_360(From);
		To = ClipAngleTo0_360(To);
		float Dist = To - From;

		if (Dist < -180.0f) {
			Dist += 360.0f;
		} else if (Dist > 180.0f) {
			Dist -= 360.0f;
		}
		return Dist;
	}

	/**
	 * Java's % keeps the sign, so -90 stays -90; only magnitudes of 360 or more are reduced.
	 */
	float ClipAngleTo0_360(float Angle) {
		return Angle % 360f;
	}

	/**
	 * Twists the object by the turn of the line between pointer ids 0 and 1 since the gesture
	 * start. It filters out jitter and sudden jumps and returns false in every case.
	 */
	private boolean rotateObject(MotionEvent event) {
		if (event.getPointerCount() > 1) {
			if (event.findPointerIndex(0) != -1 && event.findPointerIndex(1) != -1) {
				final float fX = event.getX(event.findPointerIndex(0));
				final float fY = event.getY(event.findPointerIndex(0));
				final float sX = event.getX(event.findPointerIndex(1));
				final float sY = event.getY(event.findPointerIndex(1));

				// Missing start points are seeded from this event, so the first call measures a
				// zero turn; the start rotation is captured together with the first x.
				if (mBeforeX == 0) {
					mBeforeRotation = getRotation();
					mBeforeX = fX;
				}
				if (mBeforeY == 0) {
					mBeforeY = fY;
				}
				if (mBeforeSx == 0) {
					mBeforeSx = sX;
				}
				if (mBeforeSy == 0) {
					mBeforeSy = sY;
				}

				mAngle = angleBetweenLines(mBeforeX, mBeforeY, fX, fY, mBeforeSx, mBeforeSy, sX, sY);

				// Applies the turn only if it changed by more than 0.5 degrees, is the first
				// applied value or within 20 degrees of the last one, and fewer than 10 events
				// were held back. Example: last 5, now 12 applies start+12; now 40 is held back
				// and counted.
				if (eventCount < 10 && Math.abs(mAngle - mLastAngle) > 0.5
						&& (mLastAngle == 0f || Math.abs(mAngle - mLastAngle) < 20)) {
					setRotation((mBeforeRotation + mAngle) % 360);
					mLastAngle = mAngle;
					eventCount = 0;
				} else if (Math.abs(mAngle - mLastAngle) > 0.5) {
					eventCount++;
				} else if (eventCount > 10) {
					eventCount = 0;
				}
			}
		}
		return false;
	}

	/**
	 * Two-finger pan. The first call starts a move at the first finger and records the second;
	 * afterwards the object follows the first finger.
	 */
	public void moveWithFinger(float fX, float fY, float sX, float sY) {
		if (!isMoving()) {
			startMoving(fX, fY);
			setSecondPosition(sX, sY, 1);
		}
		// A first finger at exactly (0,0) is treated as absent, and the second finger is followed
		// instead.
		if (fX == 0 && fY == 0) {
			moveTo(sX, sY);

		} else {
			moveTo(fX, fY);

		}
		mLastFx = fX;
		mLastFy = fY;
		mLastSx = sX;
		mLastSy = sY;

	}

	/**
	 * Sorts a two-finger move into a pan or a pinch. A pan goes to moveWithFinger. A pinch applies
	 * rotateObject and, if the finger gap changed by more than 6px, steps the frame 2% larger or
	 * smaller around its centre.
	 */
	public void scaleWithFinger(MotionEvent event, View v) {

		float fX, fY, sX, sY;
		float disX, disY;

		// disX/disY give the separation between the fingers; fX/sX/fY/sY give each finger's motion
		// since the last processed event.
		disX = event.getX(1) - event.getX(0);
		disY = event.getY(1) - event.getY(0);
		fX = event.getX(0) - mLastFx;
		sX = event.getX(1) - mLastSx;
		fY = event.getY(0) - mLastFy;
		sY = event.getY(1) - mLastSy;

		// Events where neither finger moved are ignored entirely.
		if (fX != 0 || fY != 0 || sX != 0 || sY != 0)
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE: {

				// Both fingers moving the same way on both axes counts as a pan. Example: fX=3,
				// sX=2 (product 6) and fY=-2, sY=-1 (product 2) both exceed 1.
				if (fX * sX > 1 && fY * sY > 1) // swipe
				{
					moveWithFinger(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
					break;

				} else if (fX * sX == 0) { // swipe included vertical or
																		// horizontally

					if (0 < Math.abs(fX - sX) && Math.abs(fX - sX) < 2 && fY * sY > 0.5) {
						moveWithFinger(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
						break;
					}

				} else if (fY * sY == 0) { // swipe included vertical or
																	// horizontally
					if (0 < Math.abs(fY - sY) && Math.abs(fY - sY) < 2 && fX * sX > 0.5) {
						moveWithFinger(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
						break;
					}

				} else if ((fX * sX > 0 && Math.abs(fY - sY) < 2) || (fY * sY > 0 && Math.abs(fX - sX) < 2)) {
					moveWithFinger(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
					break;
				}

				// Current finger gap; the first pinch event only seeds the baseline, so it cannot
				// resize.
				mAfterLength = (float) Math.sqrt(disX * disX + disY * disY);
				if (mBeforeLength == 0)
					mBeforeLength = mAfterLength;

				float disRange = mAfterLength - mBeforeLength;

				// check for rotate
				rotateObject(event);
				// The gap must change by more than 6px since the last step; e.g. 200px to 207px
				// triggers one step.
				if (Math.abs(disRange) > 6) {
					mIsResizeable = true;
					// The larger separation is copied onto the other axis, so the 150px tests
					// below see equal magnitudes.
					if (Math.abs(disX) > Math.abs(disY))
						disY = disX;
					else
						disX = disY;

					int newLeft = getLeft();
					int newTop = getTop();
					int newWidth = getWidth();
					int newHeight = getHeight();
					int objectBorder = (newWidth > newHeight) ? newHeight : newWidth;

					if (disRange > 2)
					{
						// Growing: each edge moves outward by mScale of the size, with the centre
						// kept. Example: 300x200 at left 100, top 50 becomes left 94, top 46,
						// 312x208. It is allowed only while the smaller side is under 1.5× the
						// container's max side.
						if (Math.abs(disX) > 150 && Math.abs(disY) > 150
								&& objectBorder < (mNotePage.getObjectContainerMaxSide() * 1.5)) // +/+ scale zoom in
						{
							newLeft = getLeft() - (int) (mScale * getWidth());
							newTop = getTop() - (int) (mScale * getHeight());

							newWidth = getRight() + (int) (mScale * getWidth()) - newLeft;
							newHeight = getBottom() + (int) (mScale * getHeight()) - newTop;
						} else if (Math.abs(disX) < 150 && Math.abs(disY) > 150
								&& v.getHeight() < mNotePage.getObjectContainerWidth()) // draging in vertically
						{
							newLeft = getLeft();
							newTop = getTop() - (int) (mScale * getHeight());
							newWidth = getRight() - getLeft();
							newHeight = getBottom() + (int) (mScale * getHeight()) - newTop;
						} else if (Math.abs(disY) < 150 && Math.abs(disX) > 150
								&& v.getWidth() < mNotePage.getObjectContainerWidth()) // draging in horizontally
						{
							newLeft = getLeft() - (int) (mScale * getWidth());
							newTop = getTop();
							newWidth = getRight() + (int) (mScale * getWidth()) - newLeft;
							newHeight = getBottom() - newTop;
						}
					}
					if (disRange < -2)
					{
						// Shrinking: each edge moves inward by 2% while either height or width is
						// still above its original size divided by 1.6.
						if (Math.abs(disX) > 150 && Math.abs(disY) > 150
								&& (v.getHeight() > (int) (mObjectOriginHeight / RESIZE_MAX_SCALE) || v
										.getWidth() > (int) (mObjectOriginWidth / RESIZE_MAX_SCALE))) // -/- scale zoom out
						{
							newLeft = getLeft() + (int) (mScale * getWidth());
							newTop = getTop() + (int) (mScale * getHeight());
							newWidth = getRight() - (int) (mScale * getWidth()) - newLeft;
							newHeight = getBottom() - (int) (mScale * getHeight()) - newTop;
						} else if (Math.abs(disX) < 150 && Math.abs(disY) > 150
								&& (v.getHeight() > (int) (mObjectOriginHeight / RESIZE_MAX_SCALE))) // draging in vertically
						{
							int newLeft1 = getLeft();
							newLeft = newLeft1;
							newTop = getTop() + (int) (mScale * getHeight());
							newWidth = getRight() - newLeft;
							newHeight = getBottom() - (int) (mScale * getHeight()) - newTop;
						} else if (Math.abs(disY) < 150 && Math.abs(disX) > 150
								&& (v.getWidth() > (int) (mObjectOriginWidth / RESIZE_MAX_SCALE))) // draging in horizontally
						{
							newLeft = getLeft() + (int) (mScale * getWidth());
							newTop = getTop();

							newWidth = getRight() - (int) (mScale * getWidth()) - newLeft;
							newHeight = getBottom() - newTop;
						}
					}
					// When no case matched, the values still equal the current frame, so this
					// re-lays it out unchanged.
					layout(newLeft, newTop, newLeft + newWidth, newTop + newHeight);

					// Rebases the pinch so the next step measures from this frame and these finger
					// spots. The angle is restarted from the current rotation so the twist does
					// not double-count.
					mBeforeLength = mAfterLength;
					mLastFx = event.getX(0);
					mLastFy = event.getY(0);
					mLastSx = event.getX(1);
					mLastSy = event.getY(1);

					mBeforeLeft = newLeft;
					mBeforeTop = newTop;
					mBeforeX = mLastFx;
					mBeforeY = mLastFy;
					mBeforeSx = mLastSx;
					mBeforeSy = mLastSy;
					mBeforeRotation = getRotation();
					mAngle = 0;
					mLastAngle = 0;
					requestLayout();

				} else {
					mIsResizeable = false;
					mLastFx = event.getX(0);
					mLastFy = event.getY(0);
					mLastSx = event.getX(1);
					mLastSy = event.getY(1);
				}
				}
			}

	}

	/**
	 * Stores the point as whole pixels for the paste action.
	 */
	public void setTouchPoint(float x, float y, boolean isTextBox) {
		mTouchX = (int) x;
		mTouchY = (int) y;
	}

	/**
	 * Opens edit mode and the action popup unless a drag is in progress; returning true consumes
	 * the long click.
	 */
	public boolean onLongClick(View view) {
		NoteLog.info("NoteObj onLongClick callback~~~");
		if (false == mIsMoving)
			longPress(view);
		return true;
	}

	/**
	 * Keeps the current size; the first layout from 0x0 also fixes the original size used as the
	 * shrink floor.
	 */
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		mObjectWidth = w;
		mObjectHeight = h;

		if (0 == oldw && 0 == oldh) {
			mObjectOriginWidth = mObjectWidth;
			mObjectOriginHeight = mObjectHeight;
		}
	}

	/**
	 * Moves this view to another stacking index in the parent and records undo with the before and
	 * after indices. Ids equal to the current one, negative, or at or above the captured child
	 * count are ignored; e.g. with 5 children, bring forward from index 4 asks for 5 and is
	 * dropped.
	 */
	private void changeOrder(int orderId) {
		if (mCurrentOrderId == orderId || orderId >= mParentCount || orderId < 0) {
			return;
		}
		mParent.resetObjectOrder(getId(), orderId);

		// add undo
		UndoObject<?> undo = new UndoNoteObjectOrder(UndoObjectData.UNDO_TYPE_NOTEOBJECT_ORDER, getId());
		((UndoNoteObjectOrder) undo).setBeforeOrder(mCurrentOrderId);
		((UndoNoteObjectOrder) undo).setAfterOrder(orderId);
		mNotePage.addUndoObject(undo);
	}

	/**
	 * Inflates the popup layout with no parent, binds every action icon to the shared click
	 * listener, and sizes the row through updatePopupListView.
	 */
	private View createPopupView() {
		View contentView;
		LayoutInflater inflater = (LayoutInflater) mContext.getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.action_popup_noteobject, null);

		mActionHScrollView = (HorizontalScrollView) contentView.findViewById(R.id.action_list);
		mActionLayout = (LinearLayout) contentView.findViewById(R.id.action_layout);

		mDeselect = (TextView) contentView.findViewById(R.id.deselect);
		mCut = (ImageView) contentView.findViewById(R.id.cut);
		mCopy = (ImageView) contentView.findViewById(R.id.copy);
		mPaste = (ImageView) contentView.findViewById(R.id.paste);
		mDelete = (ImageView) contentView.findViewById(R.id.delete);
		mCrop = (ImageView) contentView.findViewById(R.id.crop);
		mLink = (ImageView) contentView.findViewById(R.id.link);
		mBrowser = (ImageView) contentView.findViewById(R.id.browser);
		mBringToFront = (ImageView) contentView.findViewById(R.id.bring_to_front);
		mBringForward = (ImageView) contentView.findViewById(R.id.bring_forward);
		mSendToBack = (ImageView) contentView.findViewById(R.id.send_to_back);
		mSendBackward = (ImageView) contentView.findViewById(R.id.send_backward);
		mMove = (ImageView) contentView.findViewById(R.id.move);

		mCutLayout = (LinearLayout) contentView.findViewById(R.id.cut_layout);
		mCopyLayout = (LinearLayout) contentView.findViewById(R.id.copy_layout);
		mPasteLayout = (LinearLayout) contentView.findViewById(R.id.paste_layout);
		mCropLayout = (LinearLayout) contentView.findViewById(R.id.crop_layout);
		mLinkLayout = (LinearLayout) contentView.findViewById(R.id.link_layout);
		mBrowserLayout = (LinearLayout) contentView.findViewById(R.id.browser_layout);
		mBringToFrontLayout = (LinearLayout) contentView.findViewById(R.id.bring_to_front_layout);
		mBringForwardLayout = (LinearLayout) contentView.findViewById(R.id.bring_forward_layout);
		mSendToBackLayout = (LinearLayout) contentView.findViewById(R.id.send_to_back_layout);
		mSendBackwardLayout = (LinearLayout) contentView.findViewById(R.id.send_backward_layout);
		mMoveLayout = (LinearLayout) contentView.findViewById(R.id.move_layout);

		mDeselect.setOnClickListener(mActionPopupWindowOnClickListener);
		mCut.setOnClickListener(mActionPopupWindowOnClickListener);
		mCopy.setOnClickListener(mActionPopupWindowOnClickListener);
		mPaste.setOnClickListener(mActionPopupWindowOnClickListener);
		mDelete.setOnClickListener(mActionPopupWindowOnClickListener);
		mCrop.setOnClickListener(mActionPopupWindowOnClickListener);
		mLink.setOnClickListener(mActionPopupWindowOnClickListener);
		mBrowser.setOnClickListener(mActionPopupWindowOnClickListener);
		mBringToFront.setOnClickListener(mActionPopupWindowOnClickListener);
		mBringForward.setOnClickListener(mActionPopupWindowOnClickListener);
		mSendToBack.setOnClickListener(mActionPopupWindowOnClickListener);
		mSendBackward.setOnClickListener(mActionPopupWindowOnClickListener);
		mMove.setOnClickListener(mActionPopupWindowOnClickListener);

		// The scroll view swallows its touches, so the row moves only through the paging button's
		// scrollTo calls.
		mActionHScrollView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		Resources res = getResources();
		// Slot width is the copy icon plus a separator plus padding on both sides.
		mContextMenuIconWidth = (int) (getResources().getDrawable(R.drawable.copy).getIntrinsicWidth() + getResources()
				.getDrawable(R.drawable.separate_vertical_line).getIntrinsicWidth() + res
				.getDimension(R.dimen.action_popup_padding) * 2);
		updatePopupListView();

		return contentView;
	}

	/**
	 * Shows or hides each action group for the current object and clipboard state, counts the
	 * visible icons, and sizes the scroll view to at most six slots.
	 */
	private void updatePopupListView() {
		mMove.setImageResource(R.drawable.context_menu_next);
		// Starts from the action row's child count less one, then subtracts each group hidden
		// below.
		mContextMenuIconCount = mActionLayout.getChildCount() - 1;

		// Already frontmost: both "bring" actions are hidden.
		if (mCurrentOrderId == mParentCount - 1) {
			mBringToFrontLayout.setVisibility(View.GONE);
			mBringForwardLayout.setVisibility(View.GONE);
			mContextMenuIconCount -= 2;
		} else {
			mBringToFrontLayout.setVisibility(View.VISIBLE);
			mBringForwardLayout.setVisibility(View.VISIBLE);
		}

		// Already at the back: both "send" actions are hidden.
		if (mCurrentOrderId == 0) {
			mSendToBackLayout.setVisibility(View.GONE);
			mSendBackwardLayout.setVisibility(View.GONE);
			mContextMenuIconCount -= 2;
		} else {
			mSendToBackLayout.setVisibility(View.VISIBLE);
			mSendBackwardLayout.setVisibility(View.VISIBLE);
		}

		if (mObjectType == DataConstants.OBJECT_TYPE_EDITBOX) {
			mLinkLayout.setVisibility(View.GONE);
			mBrowserLayout.setVisibility(View.GONE);
			mContextMenuIconCount -= 2;
		} else {
			mLinkLayout.setVisibility(View.VISIBLE);
			if (mUrl == null || mUrl.isEmpty() || mUrl.equals(HTTP_STRING)) {
				mBrowserLayout.setVisibility(View.GONE);
				mContextMenuIconCount -= 1;
			} else {
				mBrowserLayout.setVisibility(View.VISIBLE);
			}
		}

		// Crop appears only for image objects, which is what lets the crop action cast to
		// ImageMediaView.
		if (this instanceof ImageMediaView) {
			mCropLayout.setVisibility(View.VISIBLE);
		} else {
			mCropLayout.setVisibility(View.GONE);
			mContextMenuIconCount -= 1;
		}

		// An empty text box offers no cut or copy.
		if (this instanceof TextBoxView) {
			if (((TextBoxView) this).isNoText()) {
				mCutLayout.setVisibility(View.GONE);
				mCopyLayout.setVisibility(View.GONE);
				mContextMenuIconCount -= 2;
			} else {
				mCutLayout.setVisibility(View.VISIBLE);
				mCopyLayout.setVisibility(View.VISIBLE);
			}
		} else {
			mCutLayout.setVisibility(View.VISIBLE);
			mCopyLayout.setVisibility(View.VISIBLE);
		}

		if (NoteClipboardManager.hasClip(mContext.getApplicationContext())) {
			mPasteLayout.setVisibility(View.VISIBLE);
		} else {
			mPasteLayout.setVisibility(View.GONE);
			mContextMenuIconCount -= 1;
		}

		ViewGroup.LayoutParams params = mActionHScrollView.getLayoutParams();
		// Six or fewer icons fit exactly with no pager. With more, the row is six slots wide and
		// the move button pages; e.g. 8 icons give 6 slots plus a second page of 2.
		if (mContextMenuIconCount <= MAX_CONTEXT_MENU_COUNT) {
			mMoveLayout.setVisibility(View.GONE);
			params.width = mContextMenuIconWidth * mContextMenuIconCount;
		} else {
			mMoveLayout.setVisibility(View.VISIBLE);
			params.width = mContextMenuIconWidth * MAX_CONTEXT_MENU_COUNT;
		}
		mActionHScrollView.setLayoutParams(params);
		mActionHScrollView.scrollTo(0, 0);
	}

	/**
	 * The first call builds the popup, a call while it is showing does nothing, and otherwise the
	 * item list is refreshed. The popup is then anchored at the object's on-screen bottom-left,
	 * scaled by the page zoom.
	 */
	public void showPopupMenu() {
		// Create popup menu and inflate menu to it
		if (mActionPopupWindow == null) {
			mActionPopupWindow = new ActionPopupWindow(createPopupView());
		} else if (mActionPopupWindow.isShowing()) {
			return;
		} else {
			updatePopupListView();
		}

		int displayHeight = NoteUtil.getScreenDisplayHeight(mContext);

		// set popup menu location
		if (getRotation() != 0.0f) {
			// A rotated object is placed by the rect NoteUtil computes from the rotation; the
			// bottom is clamped to the display height so the popup stays on screen.
			RectF rect = NoteUtil.locateView(this, getRotation(), mNotePage.getScaleX(), mNotePage.getScaleY());
			int bottom = (int) (rect.bottom > displayHeight ? displayHeight : rect.bottom);
			mActionPopupWindow.show(this, (int) rect.left, bottom);
		} else {
			// The anchor's bottom is capped at the display height.
			Rect viewRect = NoteUtil.locateView(this, mNotePage.getScaleX(), mNotePage.getScaleY());
			int bottom = viewRect.bottom > displayHeight ? displayHeight : viewRect.bottom;
			mActionPopupWindow.show(this, viewRect.left, bottom);

		}

	}

	/**
	 * Handle long press event on the object
	 *
	 * @param view : long-pressed view
	 */
	protected void longPress(View view) {
		// Captures the frame and stacking position that resizing and order actions read, enters
		// edit mode, makes this the page's current edit view, and shows the popup.
		mBeforeLeft = getLeft();
		mBeforeTop = getTop();
		mBaselineWidth = mObjectWidth;
		mBaselineHeight = mObjectHeight;

		mParentCount = mParent.getChildCount();
		mCurrentOrderId = mParent.indexOfChild(this);

		if (isEditable())
			mParentCount -= MAX_CONTEXT_MENU_COUNT;

		mIsEditable = true;
		mNotePage.setCurrentEditView(this);
		showPopupMenu();
	}

	/**
	 * Same edit-mode setup as longPress, without a popup; any existing popup is dismissed and
	 * dropped first.
	 */
	public void setEditable() {
		dismissPopupMenu();
		mBeforeLeft = getLeft();
		mBeforeTop = getTop();
		mBaselineWidth = mObjectWidth;
		mBaselineHeight = mObjectHeight;
		mParentCount = mParent.getChildCount();
		mCurrentOrderId = mParent.indexOfChild(this);
		if (isEditable())
			mParentCount -= MAX_CONTEXT_MENU_COUNT;
		mIsEditable = true;
		mNotePage.setCurrentEditView(this);
	}

	/**
	 * Check if popup menu is visible
	 *
	 * @return boolean : popup menu visible status
	 */
	public boolean isPopupMenuShowing() {
		if (mActionPopupWindow != null && mActionPopupWindow.isShowing())
			return true;
		else
			return false;
	}

	/**
	 * Close popup menu
	 */
	public void dismissPopupMenu() {
		// Hides the popup and drops it, so the next showPopupMenu inflates and binds a fresh view.
		if (mActionPopupWindow != null) {
			mActionPopupWindow.hide();
			mActionPopupWindow = null;
		}
	}

	/**
	 * Marks a drag as started and captures its start frame; call before moveTo.
	 */
	public void startMoving(float x, float y) {
		mIsMoving = true;
		setBasePosition(x, y);
	}

	/**
	 * Follows the finger once it leaves the long-click radius around the start, has moved more
	 * than 1px since the last step, and no finger scaling is active. Example: radius 20, start x
	 * 100: x 115 does nothing, x 125 moves.
	 */
	public void moveTo(float x, float y) {

		if ((Math.abs(x - mBeforeX) > sLongClickRange || Math.abs(y - mBeforeY) > sLongClickRange)
				&& (Math.abs(x - mLastFx) > 1 || Math.abs(y - mLastFy) > 1 || mIsScaleWithFinger == true)
				&& !mIsScaleWithFinger) {
			if (!mIsMoving) {
				mIsMoving = true;
			}
			moveObject(x, y);
			mLastFx = x;
			mLastFy = y;

			// Past twice the radius the popup is closed, since the object has clearly been
			// dragged.
			if (Math.abs(x - mBeforeX) > sLongClickRange * 2 || Math.abs(y - mBeforeY) > sLongClickRange * 2) {
				dismissPopupMenu();
			}
		}

	}

	/**
	 * Ends a move or pinch. It restores the before-frame from the temp copy (pinch steps rebase
	 * mBefore* as they go) and records one layout undo when position, size or rotation differ from
	 * it.
	 */
	public void commitMove() {
		mIsScaleWithFinger = false;
		mIsMoving = false;
		mBeforeX = 0;
		mBeforeY = 0;

		mBeforeLeft = mTempBeforeLeft;
		mBeforeTop = mTempBeforeTop;
		mBeforeWidth = mTempBeforeWidth;
		mBeforeHeight = mTempBeforeHeight;
		mBeforeRotation = mTempBeforeRotation;

		mUnfinishedEvent = false;

		// A gesture that left the frame unchanged records no undo.
		if (getLeft() != mBeforeLeft || getTop() != mBeforeTop || getWidth() != mBeforeWidth
				|| getHeight() != mBeforeHeight || getRotation() != mBeforeRotation) {
			// Camera objects get no layout undo.
			if (mObjectType != DataConstants.OBJECT_TYPE_CAMERA) {
				UndoObject<?> undoObject = new UndoNoteObjectLayout(UndoObjectData.UNDO_TYPE_NOTEOBJECT_LAYOUT, getId());

				// Text boxes also store whether their layout is fixed, so undo can restore that
				// flag.
				if (this instanceof TextBoxView)
					((UndoNoteObjectLayout) undoObject).setBeforeLayout(mBeforeLeft, mBeforeTop, mBeforeLeft
							+ mBeforeWidth, mBeforeTop + mBeforeHeight, mBeforeRotation,
							((TextBoxView) this).hasFixedLayout());
				else
					((UndoNoteObjectLayout) undoObject).setBeforeLayout(mBeforeLeft, mBeforeTop, mBeforeLeft
							+ mBeforeWidth, mBeforeTop + mBeforeHeight, mBeforeRotation);

				((UndoNoteObjectLayout) undoObject).setAfterLayout(getLeft(), getTop(), getRight(), getBottom(),
						getRotation());
				mNotePage.addUndoObject(undoObject);
			}
		}
	}

	/**
	 * verify container space includes the note object
	 *
	 * @param newX
	 * @param newY
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 * @return boolean
	 */
	private boolean adjustContainerRegion(int newX, int newY, int left, int top, int right, int bottom) {
		// Rotate four vertexes of current view as original view angle is 0.
		boolean isInContainerRegion = false;

		// calculating rectangle which consists original rectangle at rotate angle around it's center.
		Point roCenter = new Point(((left + right) / 2), ((top + bottom) / 2));
		// Turns the four corners by minus the rotation about the centre; min/max then give their
		// bounding box.
		Point roLeftTop = rotatePoint(-getRotation(), roCenter, new Point(left, top));
		Point roLeftBottom = rotatePoint(-getRotation(), roCenter, new Point(left, bottom));
		Point roRightTop = rotatePoint(-getRotation(), roCenter, new Point(right, top));
		Point roRightBottom = rotatePoint(-getRotation(), roCenter, new Point(right, bottom));

		int minX = 0;
		int maxX = 0;
		int minY = 0;
		int maxY = 0;

		// get left and right point range
		if (roLeftTop.x < roLeftBottom.x) {
			minX = roLeftTop.x;
			maxX = roLeftBottom.x;
		} else {
			minX = roLeftBottom.x;
			maxX = roLeftTop.x;
		}

		if (minX > roRightTop.x) {
			minX = roRightTop.x;
		} else if (maxX < roRightTop.x) {
			maxX = roRightTop.x;
		}

		if (minX > roRightBottom.x) {
			minX = roRightBottom.x;
		} else if (maxX < roRightBottom.x) {
			maxX = roRightBottom.x;
		}

		// get top and bottom point range
		if (roLeftTop.y < roLeftBottom.y) {
			minY = roLeftTop.y;
			maxY = roLeftBottom.y;
		} else {
			minY = roLeftBottom.y;
			maxY = roLeftTop.y;
		}

		if (minY > roRightTop.y) {
			minY = roRightTop.y;
		} else if (maxY < roRightTop.y) {
			maxY = roRightTop.y;
		}

		if (minY > roRightBottom.y) {
			minY = roRightBottom.y;
		} else if (maxY < roRightBottom.y) {
			maxY = roRightBottom.y;
		}

		// Container rectangle as reported by the page.
		Rect notePageRect = new Rect();
		mNotePage.getObjectContainerRect(notePageRect);

		// If any turned corner lies in the container, the bounding box must still reach 50px into
		// it on every side. Example: a container 1000 wide with maxX 40 is rejected.
		if (notePageRect.contains(roLeftTop.x, roLeftTop.y) || notePageRect.contains(roLeftBottom.x, roLeftBottom.y)
				|| notePageRect.contains(roRightTop.x, roRightTop.y)
				|| notePageRect.contains(roRightBottom.x, roRightBottom.y)) {
			isInContainerRegion = (maxX > 50 && maxY > 50
					&& minX < (mNotePage.getObjectContainerWidth() - 50) && minY < (mNotePage
					.getObjectContainerHeight() - 50)) ? true : false; // true is in container;
		}

		else {
			// With no corner inside, the finger position itself must stay 50px inside the
			// container instead.
			boolean isOutSideOnX = (newX < 50 || newX > mNotePage.getObjectContainerWidth() - 50) ? true : false;
			boolean isOutSideOnY = (newY < 50 || newY > mNotePage.getObjectContainerHeight() - 50) ? true : false;

			isInContainerRegion = (!isOutSideOnX && !isOutSideOnY) ? true : false;
		}

		return isInContainerRegion;
	}

	/**
	 * Move this view's position to finger pointer position
	 *
	 * @param x : current pointer x position
	 * @param y : current pointer y position
	 */
	private void moveObject(float x, float y) {
		// The parent must be an ObjectContainerView; its zoom factor converts screen motion into
		// layout motion.
		mContainerWidth = ((View) this.getParent()).getWidth();
		mContainerHeight = ((View) this.getParent()).getHeight();
		float scaleFactor = ((ObjectContainerView) this.getParent()).mScaleFactor;
		// adjust moving position
		int newX = (int) ((x - mBeforeX) / (scaleFactor)) + mBeforeLeft;
		int newY = (int) ((y - mBeforeY) / (scaleFactor)) + mBeforeTop;
		NoteLog.debug(4, "mContainerWidth : " + mContainerWidth + "  mObjectWidth :" + mObjectWidth);
		NoteLog.debug(4, "LEFT " + getLeft() + " top " + getTop() + " right " + newX + "  height "
				+ newY);

		// Positions that fail the region check are skipped, leaving the object at its last
		// accepted place.
		if (adjustContainerRegion((int) x, (int) y, newX, newY, newX + mObjectWidth, newY + mObjectHeight)) {
			layout(newX, newY, newX + mObjectWidth, newY + mObjectHeight);
		}

	}

	private Point rotatePoint(double degrees, Point center, Point point) {
		Point rotated = new Point();
		// The result is truncated to whole pixels. Example: degrees 90 about (0,0)
		// maps (10,0) to (0,-10).
		double radians = Math.PI * degrees / 180;

		{
			double nx = (point.x - center.x) * Math.cos(radians) + (point.y - center.y) * Math.sin(radians) + center.x;
			double ny = -(point.x - center.x) * Math.sin(radians) + (point.y - center.y) * Math.cos(radians) + center.y;
			rotated.x = (int) nx;
			rotated.y = (int) ny;
		}

		return rotated;
	}

	/**
	 * Process rotate request
	 *
	 * @param x
	 * @param y
	 */
	private void rotateView(int x, int y) {
		// Angle is measured around the object centre: both "first" points are the centre, so the
		// result is how far the pointer has swept about it from the down point.
		mRotateCurrentX = x;
		mRotateCurrentY = y;

		// The int cast drops fractional degrees, so the handle rotates in whole-degree steps.
		mAngle = (int) angleBetweenLines(mRotateCenterX, mRotateCenterY, mRotateCenterX, mRotateCenterY,
				mRotateDownX, mRotateDownY, mRotateCurrentX, mRotateCurrentY);

		if (Math.abs(mAngle) > 0)
			setRotation(mBeforeRotation + mAngle);

	}

	/**
	 * Calculate border position when user try to resize the object
	 *
	 * @param deltaX
	 * @param deltaY
	 */
	protected void updateDeltas(int deltaX, int deltaY) {
		// Left border: the object may not move left past x=0, and it keeps at least 20px. Example:
		// left 30, width 200: delta -50 becomes -30, delta 190 becomes 180.
		if (mLeftBorderActive) {
			mDeltaX = Math.max(-mBeforeLeft, deltaX);
			mDeltaX = Math.min(mBaselineWidth - 20, mDeltaX);
		} else if (mRightBorderActive) {
			// Right border: the delta may not be below minus the baseline width, which would be
			// zero width or less.
			mDeltaX = Math.max(-mBaselineWidth, deltaX);
			NoteLog.info("check right delta :" + (-mBaselineWidth) + " or " + mDeltaX);
		}

		// Same clamping for the top border against y=0 and a 20px minimum height.
		if (mTopBorderActive) {
			mDeltaY = Math.max(-mBeforeTop, deltaY);
			mDeltaY = Math.min(mBaselineHeight - 20, mDeltaY);
		} else if (mBottomBorderActive) {
			mDeltaY = Math.max(-mBaselineHeight, deltaY);
		}

	}

	/**
	 * Calculate scale factor-X when user try to resize the object.
	 *
	 * @param deltaX
	 * @return float
	 */
	private float getScaleX(double deltaX) {
		// Dragging the left border right shrinks the object. Example: baseline 200, delta 50 gives
		// 0.75 on the left border and 1.25 on the right.
		if (mLeftBorderActive) {
			return (float) (mBaselineWidth - deltaX) / mBaselineWidth;
		} else {
			return (float) (mBaselineWidth + deltaX) / mBaselineWidth;
		}
	}

	/**
	 * Calculate scale factor-Y when user try to resize the object.
	 *
	 * @param deltaY
	 * @return float
	 */
	private float getScaleY(double deltaY) {
		// Dragging the top border down shrinks the object; other borders grow with a positive
		// delta.
		if (mTopBorderActive) {
			return (float) (mBaselineHeight - deltaY) / mBaselineHeight;
		} else {
			return (float) (mBaselineHeight + deltaY) / mBaselineHeight;
		}
	}

	/**
	 * Helpers for the current angle field. The corner functions below combine them with the half
	 * sizes, and at angle 0 each corner function returns 0.
	 */
	private double minusCosSin(double x, double y) {
		return x * Math.cos(angle) - y * Math.sin(angle);
	}

	private double addCosSin(double x, double y) {
		return x * Math.cos(angle) + y * Math.sin(angle);
	}

	private double getLeftTopX(double halfW, double halfH) {
		return -halfW + minusCosSin(halfW, halfH);
	}

	private double getLeftTopY(double halfW, double halfH) {
		return -halfH + addCosSin(halfH, halfW);
	}

	private double getLeftBottomX(double halfW, double halfH) {
		return -halfW + addCosSin(halfW, halfH);
	}

	private double getLeftBottomY(double halfW, double halfH) {
		return halfH - minusCosSin(halfH, halfW);
	}

	private double getRightTopX(double halfW, double halfH) {
		return halfW - addCosSin(halfW, halfH);
	}

	private double getRightTopY(double halfW, double halfH) {
		return -halfH + minusCosSin(halfH, halfW);
	}

	private double getRightBottomX(double halfW, double halfH) {
		return halfW - minusCosSin(halfW, halfH);
	}

	private double getRightBottomY(double halfW, double halfH) {
		return halfH - addCosSin(halfH, halfW);
	}

	/**
	 * Process the layout of object when user try to resize the object.
	 */
	public boolean visualizeResize(int x, int y) {

		// Only an editable object with a resize or rotation in progress reacts; the false result
		// tells the caller nothing was handled.
		if (!mIsEditable || (mIsResizeable == false && mRotateActive == false))
			return false;

		// Moves of one pixel or less are swallowed and still reported as handled.
		if (Math.abs(x - mLastFx) > 1 || Math.abs(y - mLastFy) > 1) {
			mLastFx = x;
			mLastFy = y;
		} else {
			return true;
		}

		// Handle rotation bypasses all size logic.
		if (mRotateActive) {
			rotateView(x, y);
			return true;
		}

		// Drag measured from the beginResize point.
		double deltaX = x - mXDown;
		double deltaY = y - mYDown;
		double tempX = 0;

		// Rotates the screen drag into the object's own axes. Example: at 90 degrees (cos 0, sin
		// 1) a 40px downward drag becomes +40 along the object's x.
		if (angle != 0) {
			tempX = Math.cos(angle) * deltaX + Math.sin(angle) * deltaY;
			deltaY = Math.cos(angle) * deltaY - Math.sin(angle) * deltaX;
			deltaX = tempX;
		}

		float sx = getScaleX(deltaX);
		float sy = getScaleY(deltaY);
		boolean isOutSideOnX = false;
		boolean isOutSideOnY = false;
		// When shrinking, the finger must stay 50px inside the container; when growing it only has
		// to stay inside it.
		if (sx < 1) {
			isOutSideOnX = (x < 50 || x > mNotePage.getObjectContainerWidth() - 50) ? true : false;
			isOutSideOnY = (y < 50 || y > mNotePage.getObjectContainerHeight() - 50) ? true : false;
		} else {
			isOutSideOnX = (x < 0 || x > mNotePage.getObjectContainerWidth()) ? true : false;
			isOutSideOnY = (y < 0 || y > mNotePage.getObjectContainerHeight()) ? true : false;
		}

		// limit resize max
		if (mResizeLimit) {
			if (isOutSideOnX)
				sy = sx;
			else if (isOutSideOnY)
				sx = sy;
			else {
				sy = Math.max(sx, sy);
				sx = sy;
			}
		}

		int newWidth = (int) (mBaselineWidth * sx);
		int newHeight = (int) (mBaselineHeight * sy);

		int objectBorder = (newWidth > newHeight) ? newHeight : newWidth;
		// Rejected steps return true without relayout: smaller side above 1.5× the container's max
		// side, either side below its original divided by 1.6, or finger outside.
		if (mResizeLimit
				&& (objectBorder > (mNotePage.getObjectContainerMaxSide() * 1.5)
						|| newWidth < mObjectOriginWidth / RESIZE_MAX_SCALE
						|| newHeight < mObjectOriginHeight / RESIZE_MAX_SCALE || isOutSideOnX || isOutSideOnY)) // limit max
		{
			return true;
		} else {
			// With the aspect limit the sizes only need to be non-negative; without it both sides
			// are floored at MIN_WIDTH.
			if (mResizeLimit) {
				newWidth = (newWidth < 0) ? 0 : newWidth;
				newHeight = (newHeight < 0) ? 0 : newHeight;
			} else {
				newWidth = (newWidth < MIN_WIDTH) ? MIN_WIDTH : newWidth;
				newHeight = (newHeight < MIN_WIDTH) ? MIN_WIDTH : newHeight;
			}

			int newLeft, newRight;
			int newTop, newBottom;

			// The opposite border stays fixed. Example: left border active, before left 100,
			// baseline 200, new width 150: right stays 300 and left becomes 150.
			if (mLeftBorderActive) {
				newRight = mBeforeLeft + mBaselineWidth;
				newLeft = newRight - newWidth;
			} else {
				newLeft = mBeforeLeft;
				newRight = newLeft + newWidth;
			}
			if (mTopBorderActive) {
				newBottom = mBeforeTop + mBaselineHeight;
				newTop = newBottom - newHeight;
			} else {
				newTop = mBeforeTop;
				newBottom = newTop + newHeight;
			}

			// A rotated object needs its frame shifted by adjustRotatedView rather than laid out
			// directly.
			if (angle != 0) {
				adjustRotatedView(newWidth, newHeight, newLeft, newRight, newTop, newBottom);
			} else
				layout(newLeft, newTop, newRight, newBottom);

			requestLayout();
			return true;
		}

	}

	/**
	 * Shifts the unrotated frame by the difference between the corner helper values at the new and
	 * at the baseline half sizes. The corner is chosen by the active left/top flags. At angle 0
	 * the shift is zero, matching a plain layout.
	 */
	private void adjustRotatedView(int newWidth, int newHeight, int newLeft, int newRight, int newTop, int newBottom) {

		// Half sizes are integer-divided, so odd sizes lose half a pixel here.
		int newHalfW = newWidth / 2;
		int newHalfH = newHeight / 2;
		int baseHalfW = mBaselineWidth / 2;
		int baseHalfH = mBaselineHeight / 2;

		int adjustX = 0;
		int adjustY = 0;

		if (mLeftBorderActive) {
			if (mTopBorderActive) {
				adjustX = (int) (getLeftTopX(newHalfW, newHalfH) - getLeftTopX(baseHalfW, baseHalfH));
				adjustY = (int) (getLeftTopY(newHalfW, newHalfH) - getLeftTopY(baseHalfW, baseHalfH));
			} else {
				adjustX = (int) (getLeftBottomX(newHalfW, newHalfH) - getLeftBottomX(baseHalfW, baseHalfH));
				adjustY = (int) (getLeftBottomY(newHalfW, newHalfH) - getLeftBottomY(baseHalfW, baseHalfH));
			}
		} else {
			if (mTopBorderActive) {
				adjustX = (int) (getRightTopX(newHalfW, newHalfH) - getRightTopX(baseHalfW, baseHalfH));
				adjustY = (int) (getRightTopY(newHalfW, newHalfH) - getRightTopY(baseHalfW, baseHalfH));
			} else {
				adjustX = (int) (getRightBottomX(newHalfW, newHalfH) - getRightBottomX(baseHalfW, baseHalfH));
				adjustY = (int) (getRightBottomY(newHalfW, newHalfH) - getRightBottomY(baseHalfW, baseHalfH));
			}
		}
		layout(newLeft - adjustX, newTop - adjustY, newRight - adjustX, newBottom - adjustY);

	}

	/**
	 * Initialize some parameters when user try to resize the object.
	 *
	 * @param x
	 * @param y
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 * @return boolean
	 */
	public boolean beginResize(int x, int y, boolean left, boolean top, boolean right, boolean bottom) {
		// Fixes the drag origin and the baseline size the scale factors are measured against; any
		// active border turns resizing on. It returns true in every case.
		mXDown = x;
		mYDown = y;

		mBaselineWidth = mObjectWidth;
		mBaselineHeight = mObjectHeight;
		mLeftBorderActive = left;
		mTopBorderActive = top;
		mRightBorderActive = right;
		mBottomBorderActive = bottom;

		if (left || top || right || bottom)
			mIsResizeable = true;
		return true;
	}

	/**
	 * Initialize some parameters when user try to rotate the object.
	 *
	 * @param x
	 * @param y
	 * @return boolean
	 */
	public boolean beginRotate(int x, int y) {
		// object types 2 and 5 are not rotatable
		if (mObjectType == DataConstants.OBJECT_TYPE_VIDEO || mObjectType == DataConstants.OBJECT_TYPE_CAMERA)
			return true;

		// Records the start rotation, the down point and the centre in parent coordinates;
		// rotateView measures the swept angle from these.
		mRotateActive = true;
		mBeforeRotation = getRotation();

		mRotateDownX = x;
		mRotateDownY = y;

		mRotateCenterX = getLeft() + getWidth() / 2;
		mRotateCenterY = getTop() + getHeight() / 2;

		mAngle = 0;

		float disX = mRotateDownX - mRotateCenterX;
		float disY = mRotateDownY - mRotateCenterY;
		mBeforeLength = (float) Math.sqrt(disX * disX + disY * disY);
		return true;
	}

	/**
	 * Update the height of the object.
	 *
	 * @param y
	 */
	public void updateHeight(int y) {
		// Programmatically grows or shrinks the bottom edge by y pixels from the last resize down
		// point, reusing the drag path. Edit mode is forced on just for the visualizeResize and
		// commitResize calls, then turned off.
		mIsResizeable = true;
		mIsEditable = true;
		mBottomBorderActive = true;
		mBeforeLeft = getLeft();
		mBeforeTop = getTop();
		mBaselineWidth = mObjectWidth;
		mBaselineHeight = mObjectHeight;
		visualizeResize(mXDown, mYDown + y);
		commitResize(mXDown, mYDown + y);
		mIsEditable = false;
	}

	/**
	 * Check if all modification has done when user release the screen.
	 *
	 * @param x
	 * @param y
	 * @return boolean
	 */
	public boolean commitResize(int x, int y) {
		// Clears every recorded start point and border flag, so the next pinch or resize seeds
		// from scratch and isTwoFingerMoving/isRotating report false.
		mBeforeX = 0;
		mBeforeY = 0;
		mBeforeSx = 0;
		mBeforeSy = 0;
		mBeforeLength = 0;

		mLeftBorderActive = false;
		mRightBorderActive = false;
		mTopBorderActive = false;
		mBottomBorderActive = false;
		mDeltaX = 0;
		mDeltaY = 0;

		// Snaps to a multiple of 90 when within 7 degrees of one. Example: 93 gives 90, 85 gives
		// 90, -4 gives 0, -86 gives -90 (integer division truncates toward zero, hence the ±1 on
		// the far side).
		int rot = (int) getRotation();
		if (Math.abs(rot % 90) < ROTATE_LIMIT || Math.abs(90 - (rot % 90)) < ROTATE_LIMIT
				|| Math.abs(rot % 90 + 90) < ROTATE_LIMIT) {
			mRotateRegulate = true;

			if (mRotateRegulate == true) {
				if (rot >= 0) {
					if (rot % 90 > ROTATE_LIMIT)
						setRotation((rot / 90 + 1) * 90);
					else
						setRotation((rot / 90) * 90);
				} else
				{
					if (rot % 90 < -ROTATE_LIMIT)
						setRotation((rot / 90 - 1) * 90);
					else
						setRotation((rot / 90) * 90);
				}
				mRotateRegulate = false;
			}
		}

		// Returns true, after requesting layout, when an edit was active or left unfinished in
		// edit mode; the gesture flags end cleared either way.
		if ((mIsEditable && (mIsResizeable == true || mRotateActive == true || mUnfinishedEvent == true))) {
			mIsResizeable = false;
			mRotateActive = false;
			mRotateRegulate = false;
			requestLayout();
			return true;
		} else {
			mIsResizeable = false;
			mRotateActive = false;
			mRotateRegulate = false;
			return false;
		}

	}

	/**
	 * Removes the object and restores the page layer. The delete undo keeps the object and its
	 * stacking index from the last capture so it can be put back in place.
	 */
	protected void deleteObject() {
		mParent.removeObject(NoteObject.this);

		mNotePage.restoreLayer();

		UndoObject<?> undoObject = new UndoNoteObject(UndoObjectData.UNDO_TYPE_NOTEOBJECT_DELETE, mCurrentOrderId,
				NoteObject.this);
		mNotePage.addUndoObject(undoObject);
	}

	public NoteObjectData getNoteObjectData() {
		// Snapshot of frame, rotation and URL for saving.
		NoteObjectData data = new NoteObjectData(mObjectType, getLeft(), getTop(), getRight(), getBottom());
		data.setObjectRotateDegree(getRotation());
		NoteLog.debug("#####@@@ setObjUrl :" + mUrl);
		data.setObjectUrl(mUrl);

		return data;
	}

	public int getObjectType() {
		return mObjectType;
	}

	public void setUrl(String url) {
		// The log shows the previous URL, because assignment happens afterwards.
		NoteLog.debug("#####@@@ setUrl :" + mUrl);
		mUrl = url;
	}

	public String getUrl() {
		NoteLog.debug("#####@@@ getUrl :" + mUrl);
		return mUrl;
	}

	@Override
	public void onDismiss(PopupMenu menu) {
		NoteLog.debug("Obj popup menu dismissed!!!");
	}

	/**
	 * One handler for every popup icon: it runs the action, then hides the popup for everything
	 * except the paging button.
	 */
	private OnClickListener mActionPopupWindowOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			int id = view.getId();
			switch (id) {
			case R.id.deselect:
				mParent.disableObjEditableMode();
				mNotePage.restoreLayer();
				break;
			// Cut copies to the clipboard, leaves edit mode, then deletes, which records a delete
			// undo.
			case R.id.cut:
				NoteClipboardManager.cut(NoteObject.this);
				mParent.disableObjEditableMode();
				deleteObject();
				break;
			case R.id.copy:
				NoteClipboardManager.copy(NoteObject.this);
				break;
			case R.id.delete:
				deleteObject();
				break;
			case R.id.paste:
				// Pastes at the last stored touch point.
				NoteClipboardManager.paste(mNotePage, mParent, mTouchX, mTouchY);
				break;
			case R.id.crop:
				Uri uriPath = Uri.parse(((ImageMediaView) NoteObject.this).getImagePath());
				mNotePage.startCropImageObject(uriPath, NoteObject.this.getId());
				break;
			case R.id.link:
				showAddUrlDialog();
				break;
			case R.id.browser:
				openUrl();
				break;
			// Front and back map to the last and first indices; forward and backward step by one,
			// and changeOrder drops out-of-range targets.
			case R.id.bring_to_front:
				changeOrder(mParentCount- 1);
				break;
			case R.id.bring_forward:
				changeOrder(mCurrentOrderId + 1);
				break;
			case R.id.send_to_back:
				changeOrder(0);
				break;
			case R.id.send_backward:
				changeOrder(mCurrentOrderId - 1);
				break;
			}
			// Paging toggles between the first six icons and the rest. Example: with 8 icons, page
			// two scrolls past the six-slot width and narrows the row to 2 slots; pressing again
			// scrolls back to 0 and restores 6 slots.
			if (R.id.move == id) {
				ViewGroup.LayoutParams params = mActionHScrollView.getLayoutParams();
				if (mActionHScrollView.getScrollX() == 0) {
					mActionHScrollView.scrollTo(params.width, 0);
					params.width = mContextMenuIconWidth * (mContextMenuIconCount - MAX_CONTEXT_MENU_COUNT);
					mMove.setImageResource(R.drawable.context_menu_pervious);
				} else {
					mActionHScrollView.scrollTo(0, 0);
					params.width = mContextMenuIconWidth * MAX_CONTEXT_MENU_COUNT;
					mMove.setImageResource(R.drawable.context_menu_next);
				}
				mActionHScrollView.setLayoutParams(params);
			} else {
				mActionPopupWindow.hide();
			}
		}
	};

	private void showAddUrlDialog() {
		final String initialUrl;
		if (mUrl.isEmpty()) {
			initialUrl = HTTP_STRING;
		} else {
			initialUrl = mUrl;
		}

		// The dialog and its listeners are built once; later calls only reset the text and show it
		// again.
		if (null == mAddUrlDialog) {

			mAddUrlDialog = new AcerStyleDialog(mContext, R.string.menu_object_add_url, R.layout.record_rename_dialog);

			mAddUrlDialog.show();

			mUrlInput = (InputEditText) mAddUrlDialog.findViewById(R.id.record_rename_dialog_edittext);
			mUrlInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
			mUrlInput.setText(initialUrl);
			mUrlInput.setSelection(initialUrl.length());

			LinearLayout checkBoxLayout = (LinearLayout) mAddUrlDialog
					.findViewById(R.id.record_rename_dialog_check_layout);
			checkBoxLayout.setVisibility(View.GONE);

			Button okBtn = (Button) mAddUrlDialog.findViewById(R.id.audio_rename_dialog_button_ok);
			okBtn.setText(R.string.btn_ok);
			okBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					mAddUrlDialog.dismiss();

					// get edittext input
					String newUrl = mUrlInput.getText().toString();
					// Leaving just the prefix counts as clearing the link.
					if (newUrl.equals(HTTP_STRING)) {
						newUrl = "";
					}

					// set assign url to object
					if (!mUrl.equals(newUrl)) {
						// add undo
						UndoObject<?> undoObject = new UndoNoteObjectUrl(getId());
						((UndoNoteObjectUrl) undoObject).setBeforeUrl(mUrl);
						((UndoNoteObjectUrl) undoObject).setAfterUrl(newUrl);
						mNotePage.addUndoObject(undoObject);
						mUrl = newUrl;
						setUrl(mUrl);
					}
				}
			});

			Button cancelBtn = (Button) mAddUrlDialog.findViewById(R.id.audio_rename_dialog_button_cancel);
			cancelBtn.setText(R.string.btn_cancel);
			cancelBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					mAddUrlDialog.dismiss();
				}
			});
		}

		// A reopened dialog always starts from the current URL with the cursor at the end,
		// discarding earlier unconfirmed edits.
		if (false == mAddUrlDialog.isShowing()) {
			mUrlInput.setText(initialUrl);
			mUrlInput.setSelection(initialUrl.length());
			mAddUrlDialog.show();
		}
	}

	private void openUrl() {
		String url = mUrl;
		if (!url.startsWith(HTTP_STRING) && !url.startsWith(HTTPS_STRING)) {
			url = HTTP_STRING + mUrl;
		}
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		mContext.startActivity(browserIntent);
	}

	/**
	 * Keeps the radian angle field in step with every rotation change; negative angles are moved
	 * into [0, 2π), e.g. -90 degrees becomes 3π/2.
	 */
	@Override
	public void setRotation(float rotation) {
		super.setRotation(rotation);
		angle = (double) getRotation() * ROTATION_RATE;

		angle = (angle < 0) ? angle + 2 * Math.PI : angle;
	}

	public void loadObjectContent() {
	}

	public static int getLongClickRange() {
		return sLongClickRange;
	}

	/**
	 * Distance in dp, so the 15-unit tap threshold in handlePopupWindowTouch does not depend on
	 * screen density.
	 */
	private float distance(float x1, float y1, float x2, float y2) {
		float x = x1 - x2;
		float y = y1 - y2;
		float distanceInPx = (float) Math.sqrt(x * x + y * y);
		return pxToDp(distanceInPx);
	}

	private float pxToDp(float px) {
		return px / mContext.getResources().getDisplayMetrics().density;
	}

	/**
	 * Converts a popup-local x to the object's frame by adding the popup's left; yields 0 when
	 * there is no popup.
	 */
	private float getNoteObjectTouchPointX(float x) {
		float pointX = 0;
		if (mActionPopupWindow != null) {
			pointX = mActionPopupWindow.getPopupWindowLeftPoint() + x;
		}
		return pointX;
	}

	/**
	 * Adds the popup's top, then subtracts the status bar and action bar heights; yields 0 when
	 * there is no popup.
	 */
	private float getNoteObjectTouchPointY(float y) {
		float pointY = 0;
		if (mActionPopupWindow != null) {
			pointY = y + mActionPopupWindow.getPopupWindowTopPoint();
			int statusbarHeight = mContext.getResources().getDimensionPixelSize(R.dimen.statusbar_height);
			int actionbarHeight = mContext.getResources().getDimensionPixelSize(R.dimen.actionbar_height);
			pointY = pointY - statusbarHeight;
			pointY = pointY - actionbarHeight;
		}
		return pointY;
	}

	/**
	 * Tells taps from drags on touches passed in from the popup window. A tap is under one second
	 * and moves less than 15dp; if it started on this object, it clicks the object. Any tap or
	 * drag end hides the popup.
	 */
	private void handlePopupWindowTouch(View view, MotionEvent event) {
		int x = (int) getNoteObjectTouchPointX(event.getX());
		int y = (int) getNoteObjectTouchPointY(event.getY());
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			mPressStartTime = System.currentTimeMillis();
			mTouchXDownObject = event.getX();
			mTouchYDownObject = event.getY();
			if (NoteUtil.touchView(this, x, y)) {
				mbTouchDownNoteObject = true;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:

			if (System.currentTimeMillis() - mPressStartTime < 1000
					&& distance(mTouchXDownObject, mTouchYDownObject, event.getX(), event.getY()) < 15.0f) {
				if (mActionPopupWindow != null) {
					if (mbTouchDownNoteObject) {
						this.performClick();
					}
					mActionPopupWindow.hide();
				}
			} else if (mActionPopupWindow != null) {
				mActionPopupWindow.hide();
			}
			mbTouchDownNoteObject = false;
			mbTouchMoveNoteObject = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// The first move of 15dp or more from a press on this object hides the popup once.
			if (mbTouchDownNoteObject && !mbTouchMoveNoteObject
					&& distance(mTouchXDownObject, mTouchYDownObject, event.getX(), event.getY()) >= 15.0f) {
				mbTouchMoveNoteObject = true;
				if (mActionPopupWindow != null) {
					mActionPopupWindow.hide();
				}
			}
			break;
		// A cancelled gesture only resets the press flags and leaves the popup as it is.
		case MotionEvent.ACTION_CANCEL:
			mbTouchDownNoteObject = false;
			mbTouchMoveNoteObject = false;
			break;
		default:
			break;
		}
	}
}
