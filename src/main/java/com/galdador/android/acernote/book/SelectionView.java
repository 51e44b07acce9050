/*
 * A lasso selection overlay for a note page. A finger draws a freehand loop, and once that loop is
 * long and large enough it becomes a selection: its outline is drawn with moving dashes, and its
 * contents can be dragged, cut, copied, deleted or deselected from a popup. Touches arrive through
 * handleTouchEvent, but only for the pointer given to setPointerId. While nothing is selected,
 * touches grow the lasso; while something is selected, a touch inside the closed path drags it.
 * Two Lasso objects are kept in step: mLasso holds raw touch points and feeds the callback, and
 * mDrawLasso holds the same points shifted by the negative view translation for drawing. Each
 * selection, paste and move is reported through SelectionViewCallback with a millisecond-time id,
 * and those ids are chained through mLastLassoId.
 */
package com.galdador.android.acernote.book;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.android.acernote.NoteLog;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.graphics.Lasso;
import com.galdador.android.acernote.graphics.ShapeParcel;
import com.galdador.android.acernote.ui.ActionPopupWindow;

/**
 * Has two states: unselected while a lasso is being drawn, and selected after touchUp accepts one.
 * clear always returns to unselected and, if a selection was active, reports its end.
 */
public class SelectionView extends View {
    /**
     * Minimum lasso path length in touchUp, and also the size one bounding side must exceed in
     * doLassoSelectedHandle.
     */
    private static final int DRAW_THRESHOLD = 15;
    private static final int STATUS_SELECTED = 1;
    private static final int STATUS_UNSELECTED = 2;

    /**
     * Drag slop for moveLasso. It is static, so every init overwrites it for all instances from
     * the same dimension resource.
     */
    private static int sMoveThreshold;

    /**
     * -1 means no pointer is tracked; handleTouchEvent then swallows events because
     * findPointerIndex returns -1. It is reset after each ACTION_UP.
     */
    private int mPointerId = -1;
    /**
     * Set once a touch in the selected state lands inside the selected path, so the rest of that
     * gesture keeps dragging even if the finger leaves the path.
     */
    private boolean mIsEditing = false;
    /**
     * True after the drag passes the slop; while it is set, onDraw stops re-invalidating, and
     * ACTION_UP does not count as a click.
     */
    private boolean mIsMoving = false;

    private int mStatus = STATUS_UNSELECTED;
    private float mScaleFactor = PageConstants.DEFAULT_SCALE;

    private Lasso mLasso, mDrawLasso; //canvas unit
    private Path mSelectedPath; //canvas unit
    private Rect mSelectedRect; //canvas unit
    private Rect mDirtyRect; //View unit
    /**
     * Must be set before any lasso is drawn, because touchMove, touchUp and doLassoSelectedHandle
     * all read it.
     */
    private Rect mMaxLassoRect; //canvas unit

    public void setMaxLassoRect(Rect newRect) {
        mMaxLassoRect = newRect;
    }

    private ActionPopupWindow mActionPopupWindow;
    /**
     * Number of committed moves for the current selection. 0 means unmoved, which decides between
     * cancel and done in finishLassoHandle and sets isUnmoved on delete. A paste starts it at 1.
     */
    private int mMoveCount;

    private Paint mBitmapPaint;
    private Bitmap mClipBitmap;
    private Paint mLassoPaint;

    /**
     * Snapshot taken at ACTION_DOWN of a drag gesture; the click listener shows the popup only if
     * no move was committed since then.
     */
    private int mMoveCountWhenDown;
    /**
     * Id of the latest engine command. Each commitMove passes it as the old id and then replaces
     * it with the new parcel's id.
     */
    private long mLastLassoId;
    /**
     * Keeps the id from selection or paste and is not changed by moves; copy uses it.
     */
    private long mClipBitmapKey;
    /**
     * The before values are the last applied touch point. The base values are the lasso bounds
     * origin at ACTION_DOWN, which commitMove compares against.
     */
    private float mBeforeX, mBeforeY, mBasePositionX, mBasePositionY;

    private SelectionViewCallback mSelectionViewCallback;

    public interface SelectionViewCallback {
        public void onLassoDone(long lassoId);
        public void onLassoSelected(ShapeParcel clearLassoRegionParcel, Region clipBound, Rect selectedRect);
        public void onLassoSelectedCancel(long lassoId);
        public void onLassoDelete(long lassoId, boolean isUnmoved);
        public void onLassoPaste(ShapeParcel shapeParcel, Bitmap clipRegionBitmap);
        public void onLassoCopy(long lassoId, Path selectedPath, Rect selectedRect);
        public Bitmap onLassoStartMove(long lassoId);
        public void onLassoMoved(long lassoId, ShapeParcel shapeParcel);
    } 

    public SelectionView(Context context) {
        super(context);
        init(context);
    }

    public SelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        sMoveThreshold = (int) context.getResources().getDimension(R.dimen.lasso_move_threshold);
        
        int lassoColor = context.getResources().getColor(R.color.acer_green);
        mLasso = new Lasso(lassoColor);
        mDrawLasso = new Lasso(lassoColor);
        mSelectedPath = new Path();
        mSelectedRect = new Rect();
        mDirtyRect = new Rect();
        // A copy of the lasso's stroke pen, so setting dash effects on it leaves the Lasso's own
        // pen untouched.
        mLassoPaint = new Paint(mLasso.getStrokePen());
        mLassoPaint.setAntiAlias(true);
        
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        mActionPopupWindow = new ActionPopupWindow(getPopupLayout());
        // Reached through performClick when a touch on the selection ends without a drag.
        setOnClickListener(mSelectionOnClickListener);
    }

    /**
     * Marks the view unselected before clear runs, so clear skips finishLassoHandle; after a
     * delete, neither onLassoDone nor onLassoSelectedCancel is sent.
     */
    private void clearClippedBitmap() {
        mStatus = STATUS_UNSELECTED;
        clear();
    }

    /**
     * All four popup buttons share one listener, which switches on the view id.
     */
    private View getPopupLayout() {
        LayoutInflater inflater = (LayoutInflater) getContext().getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout textLayout = (LinearLayout) inflater.inflate(R.layout.action_popup_lasso, null);

        TextView deselectTextView = (TextView) textLayout.findViewById(R.id.deselect);
        ImageView cutImageView = (ImageView) textLayout.findViewById(R.id.cut);
        ImageView copyImageView = (ImageView) textLayout.findViewById(R.id.copy);
        ImageView deleteImageView = (ImageView) textLayout.findViewById(R.id.delete);

        deselectTextView.setOnClickListener(mPopupWindowOnClickListener);
        cutImageView.setOnClickListener(mPopupWindowOnClickListener);
        copyImageView.setOnClickListener(mPopupWindowOnClickListener);
        deleteImageView.setOnClickListener(mPopupWindowOnClickListener);

        return textLayout;
    }

    public void pasteClip(Path clipPath, Bitmap clipBitmap) {
        // An existing selection ends first. With mMoveCount forced to 0, clear reports it through
        // onLassoSelectedCancel rather than onLassoDone.
        if (mStatus == STATUS_SELECTED) {
            mMoveCount = 0;
            clear();
        }

        // A move count of 1 treats pasted content as already placed. The first drag therefore
        // skips onLassoStartMove, and a later clear reports onLassoDone.
        mMoveCount = 1;
        mStatus = STATUS_SELECTED;
        //the path is based 0,0 of canvas
        mLasso.clonePath(clipPath);
        mDrawLasso.clonePath(clipPath);
        //move path to drawing page, inverse shift
        mDrawLasso.translateTo(-getTranslationX(), -getTranslationY());
        mSelectedPath.set(mDrawLasso.getPath());
        mSelectedRect.set(mDrawLasso.getDrawingBounds());
        // A private copy used for drawing and recycled by clear; the callback receives the
        // caller's bitmap.
        mClipBitmap = clipBitmap.copy(Bitmap.Config.ARGB_8888, false);
        invalidate(mSelectedRect);

        //tell engine to create lasso region cmd
        if (mSelectionViewCallback != null) {
            // One id serves as the lasso's clipped bitmap key, the parcel id, mClipBitmapKey and
            // mLastLassoId.
            long newId = System.currentTimeMillis();
            mLasso.setLassoClippedBitmapKey(newId);
            ShapeParcel shapeParcel = mLasso.getClipLassoBitmapParcel(newId, mLasso.getDrawingBounds());
            shapeParcel.shapeId = newId;
            mSelectionViewCallback.onLassoPaste(shapeParcel, clipBitmap);
            //update for this clip
            mClipBitmapKey = mLastLassoId = shapeParcel.shapeId;
        }
    }

    /**
     * Dash phase, advanced by one on each selected frame and reset to 0 in clear, which makes the
     * outline crawl.
     */
    private int mPhase;

    private PathEffect makeEffect(int phase) {
        // Dashes of 10 on, 5 off, 5 on and 5 off, giving a period of 25 pixels.
        return new DashPathEffect(new float[] { 10, 5, 5, 5 }, phase);
    }

    /**
     * Nulls most fields without sending any callback. It must be the last call, because clear,
     * onDraw and the touch handlers dereference those fields.
     */
    public void destroy() {

        if (mClipBitmap != null && !mClipBitmap.isRecycled()) {
            mClipBitmap.recycle();
            mClipBitmap = null;
        }

        if (mActionPopupWindow != null) {
            mActionPopupWindow.destroy();
        }

        if (mSelectedPath != null) {
            mSelectedPath.reset();
            mSelectedPath = null;
        }

        if (mSelectedRect != null) {
            mSelectedRect.setEmpty();
            mSelectedRect = null;
        }

        if (mDirtyRect != null) {
            mDirtyRect.setEmpty();
            mDirtyRect = null;
        }

        if (mMaxLassoRect != null) {
            mMaxLassoRect.setEmpty();
            mMaxLassoRect = null;
        }

        if (mLassoPaint != null) {
            mLassoPaint = null;
        }

        if (mLasso != null) {
            mLasso.flush();
            mLasso = null;
        }

        if (mDrawLasso != null) {
            mDrawLasso.flush();
            mDrawLasso = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The bitmap is drawn at the selected rect's top-left corner, clipped to that rect. While
        // the selection is not being dragged, invalidating inside onDraw schedules the next frame,
        // so the dashes animate continuously.
        if (mStatus == STATUS_SELECTED) {
            canvas.save();
            canvas.clipRect(mSelectedRect);

            if (mClipBitmap != null && !mClipBitmap.isRecycled()) {
                canvas.drawBitmap(mClipBitmap, mSelectedRect.left, mSelectedRect.top, mBitmapPaint);
            }

            if (mSelectedRect != null && mSelectedPath != null) {
                if (!mIsMoving) {
                    invalidate(mSelectedRect);
                }
                mLassoPaint.setPathEffect(makeEffect(mPhase++));
                canvas.drawPath(mSelectedPath, mLassoPaint);
            }
            canvas.restore();
        } else {
            // Unselected: shows the lasso stroke still in progress.
            mDrawLasso.render(canvas);
        }
    }

    /**
     * A pending drag is committed first, so the engine gets the final position before clear
     * reports done or cancel.
     */
    public void clearView() {
        mPointerId = -1;
        if (mIsMoving) {
            commitMove();
        }
        clear();
    }

    public void setPointerId(int pointerId) {
        mPointerId = pointerId;
    }

    /**
     * Returns true when the tracked pointer is absent, so such events are consumed and ignored.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        boolean isEventHandle = true;
        int activePointerIndex = event.findPointerIndex(mPointerId);

        if (activePointerIndex == -1) {
            return isEventHandle;
        }

        if (mStatus == STATUS_UNSELECTED) {
            isEventHandle = processDrawLassoEvent(event);
        } else if (mStatus == STATUS_SELECTED) {

            // Hit test in drawing coordinates. With translation (0, -200), a touch at y 350 is
            // tested at y 550. A touch outside the selection starts a new lasso, and touchDown's
            // clear ends the old selection.
            if (!mIsEditing) {
                Region region = new Region();
                RectF rectF = new RectF();
                mSelectedPath.computeBounds(rectF, true);
                // Region.setPath needs a clip region. The path's own bounds, truncated to int, are
                // used so the whole path counts.
                region.setPath(mSelectedPath, new Region((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom));

                if (region.contains((int) (event.getX(activePointerIndex) - getTranslationX()), (int) (event.getY(activePointerIndex) - getTranslationY()))) {
                    mIsEditing = true;
                }
            }
            if (mIsEditing) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mIsEditing = false;
                }
                isEventHandle = processMoveLassoEvent(event);
            } else {
                isEventHandle = processDrawLassoEvent(event);
            }
        } else {
            isEventHandle = false;
        }
        return isEventHandle;
    }

    private boolean processDrawLassoEvent(MotionEvent event) {
        boolean isEventHandle = true;
        int activePointerIndex = event.findPointerIndex(mPointerId);
        float x = event.getX(activePointerIndex);
        float y = event.getY(activePointerIndex);

        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // A tap while the popup is open only closes it and drops the pointer, so the rest of
            // that gesture draws nothing.
            if (mActionPopupWindow.isShowing()) {
                mActionPopupWindow.hide();
                mPointerId = -1;
            } else {
                touchDown(x, y);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            touchMove(x, y);
            break;
        case MotionEvent.ACTION_UP:
            touchUp();
            mPointerId = -1;
            break;
        default:
            isEventHandle = false;
            break;
        }
        return isEventHandle;
    }

    /**
     * Always returns true.
     */
    private boolean processMoveLassoEvent(MotionEvent event) {
        int activePointerIndex = event.findPointerIndex(mPointerId);
        float x = event.getX(activePointerIndex);
        float y = event.getY(activePointerIndex);

        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mBeforeX = x;
            mBeforeY = y;
            mMoveCountWhenDown = mMoveCount;
            setBasePosition();
            break;
        case MotionEvent.ACTION_MOVE:
            moveLasso(x, y);
            break;
        case MotionEvent.ACTION_UP:
            // A tap without a drag is a click; mSelectionOnClickListener then shows the popup.
            if (!mIsMoving) {
                performClick();
            }
            mIsMoving = false;
            // Reports only if the lasso origin changed since ACTION_DOWN.
            commitMove();
            mPointerId = -1;
            break;
        }
        return true;
    }

    private void touchDown(float x, float y) {
        // Ends any previous selection, reporting done or cancel, before a new loop starts.
        clear();
        mLasso.initPoint(x, y);
        mDrawLasso.initPoint(x - getTranslationX(), y - getTranslationY());
    }

    private void touchMove(float x, float y) {
        // Only y is clamped, to the range 0 to the height of mMaxLassoRect. With a height of 1000,
        // a y of -20 becomes 0 and a y of 1200 becomes 1000.
        float yPoint = Math.min(Math.max(y, 0), mMaxLassoRect.bottom - mMaxLassoRect.top);

        mLasso.appendPoint(x, yPoint);
        mDrawLasso.appendPoint(x - getTranslationX(), yPoint - getTranslationY());

        invalidate(mDrawLasso.getDrawingBounds());
    }

    private void touchUp() {
        if (mLasso.getPathLength() > DRAW_THRESHOLD) {
            //cache the selected path region,but the path and rect still in drawing 
            mSelectedPath.set(mDrawLasso.getPath());
            mSelectedRect.set(mDrawLasso.getDrawingBounds());
            Rect translateRect = new Rect();
            //intersect the clearClipRect with clearRect
            translateRect.left = (int) (0 - getTranslationX());
            translateRect.top = (int) (0 - getTranslationY());
            translateRect.right = mMaxLassoRect.right;
            translateRect.bottom = mMaxLassoRect.bottom;
            mSelectedRect.intersect(translateRect);
            //copy the clear path to draw library to create cmd
            doLassoSelectedHandle(new Path(mLasso.getPath()), new Rect(mLasso.getDrawingBounds()));

        } else if (mStatus != STATUS_SELECTED) {
            mLasso.resetPath();
            mDrawLasso.resetPath();
            mSelectedRect.setEmpty();
            mSelectedPath.rewind();
            invalidate();
        }
    }

    private void setBasePosition() {
        mBasePositionX = mLasso.getDrawingBounds().left;
        mBasePositionY = mLasso.getDrawingBounds().top;
    }

    /**
     * With a base of (100,40) and current bounds at (130,40), the move count rises, onLassoMoved
     * gets the old id plus a parcel with a fresh id, and that fresh id becomes mLastLassoId.
     * Unchanged bounds send nothing.
     */
    private void commitMove() {
        NoteLog.debug(android.util.Log.INFO, "mBasePositionX=" + mBasePositionX + " mBasePositionY=" + mBasePositionY);
        NoteLog.debug(android.util.Log.INFO, "mLasso.getDrawingBounds().left=" + mLasso.getDrawingBounds().left + " mLasso.getDrawingBounds().top=" + mLasso.getDrawingBounds().top);

        if (mBasePositionX != mLasso.getDrawingBounds().left || mBasePositionY != mLasso.getDrawingBounds().top) {
            mMoveCount++;
            if (mSelectionViewCallback != null) {
                ShapeParcel shapeParcel = mLasso.getClipLassoBitmapParcel(mLasso.getLassoClippedBitmapKey(), mLasso.getDrawingBounds());
                shapeParcel.shapeId = System.currentTimeMillis();
                mSelectionViewCallback.onLassoMoved(mLastLassoId, shapeParcel);
                mLastLassoId = shapeParcel.shapeId;
            }
        }
    }

    private void moveLasso(float x, float y) {

        if (!mIsMoving) {
            // The slop is checked on each axis separately; passing it on either one starts the
            // drag.
            mIsMoving = Math.abs(x - mBeforeX) > sMoveThreshold || Math.abs(y - mBeforeY) > sMoveThreshold;

            // For an unmoved selection, the callback supplies the bitmap of the selected content,
            // which onDraw then drags around.
            if (mIsMoving && mMoveCount == 0) {
                //startMovingLasso will be invoked only when the move times equals to zero
                if (mSelectionViewCallback != null) {
                    mClipBitmap = mSelectionViewCallback.onLassoStartMove(mLastLassoId);
                }
            }
        }
        NoteLog.debug("moveLasso Math.abs(x - mBeforeX) = " + Math.abs(x - mBeforeX) + " Math.abs(y - mBeforeY) = " + Math.abs(y - mBeforeY)); 

        if (mIsMoving) {
            float dX = (x - mBeforeX);
            float dY = (y - mBeforeY);
            // With a before value of 100 and x at 112.6, dX is 13 and before becomes 113. A later
            // x of 113.4 gives a delta of 0.4, which rounds to 0 and moves nothing.
            dX = Math.round(dX);
            dY = Math.round(dY);
            //engine will do the shift compute to compute the lasso's shift
            mLasso.translateTo(dX, dY);

            // The old rect joined with the new one, so both the vacated area and the newly covered
            // area repaint.
            mDirtyRect.setEmpty();
            mDirtyRect.set(mSelectedRect);

            mSelectedRect.offsetTo((int) (mSelectedRect.left + dX), (int) (mSelectedRect.top + dY));
            mDirtyRect.union(mSelectedRect.left, mSelectedRect.top, mSelectedRect.right, mSelectedRect.bottom);
            mSelectedPath.offset(dX, dY);

            // The base point advances by the applied delta, so any rounding remainder carries over
            // to the next event.
            mBeforeX += dX;
            mBeforeY += dY;

            invalidate(mDirtyRect);
        }
    }

    /**
     * The scale is used only to place the popup.
     */
    public void onZoom(float scale) {
        mScaleFactor = scale;
    }

    private void doLassoSelectedHandle(Path selectedPath, Rect selectedRect) {
        Region ellipseEffectRegion = new Region();
        // Rect.intersect leaves the rect unchanged when there is no overlap; when there is
        // overlap, it changes the caller's copy.
        selectedRect.intersect(mMaxLassoRect);

        if (selectedPath == null) {
            ellipseEffectRegion.set(selectedRect);
        } else {
            ellipseEffectRegion.setPath(selectedPath, new Region(selectedRect.left, selectedRect.top, selectedRect.right, selectedRect.bottom));
        }

        // A lasso is accepted when either side exceeds 15, so a 10 by 40 rect passes. Without a
        // callback, the view still becomes selected but assigns no ids.
        if (selectedRect.width() > DRAW_THRESHOLD || selectedRect.height() > DRAW_THRESHOLD) {
            if (mSelectionViewCallback != null) {
                ShapeParcel shapeParcel = mLasso.getClearLassoRegionParcel(ellipseEffectRegion, selectedRect);
                shapeParcel.shapeId = System.currentTimeMillis();
                mSelectionViewCallback.onLassoSelected(shapeParcel, ellipseEffectRegion, selectedRect);
                //update for the shift id
                mLasso.setLassoClippedBitmapKey(shapeParcel.shapeId);
                mClipBitmapKey = mLastLassoId = shapeParcel.shapeId;
            }

            mStatus = STATUS_SELECTED;
            //close current path,and invalidate this region for paint pen
            mSelectedPath.close();
            invalidate(mSelectedRect);
        }
    }

    public void clear() {
        // mSelectedRect and mSelectedPath are emptied only when the view is selected. After
        // clearClippedBitmap they keep their old values until the next selection sets them.
        mLasso.resetPath();
        mDrawLasso.resetPath();
        if (mStatus == STATUS_SELECTED) {
            finishLassoHandle();
            mSelectedRect.setEmpty();
            mSelectedPath.rewind();
        }
        mPhase = 0;
        mStatus = STATUS_UNSELECTED;

        mMoveCount = 0;
        mIsMoving = false;
        mIsEditing = false;

        invalidate();

        // Recycles the drawing bitmap, whether it came from a paste copy or from onLassoStartMove.
        if (mClipBitmap != null && !mClipBitmap.isRecycled()) {
            mClipBitmap.recycle();
            mClipBitmap = null;
        }
    }

    public void resetLassoEdit() {
        if (mActionPopupWindow.isShowing()) {
            mActionPopupWindow.hide();
        }
        clear();
    }

    /**
     * Every button ends with hide and clear. For cut and delete, clearClippedBitmap has already
     * unselected the view, and for deselect the first clear has, so the final clear sends no
     * second done or cancel.
     */
    private OnClickListener mPopupWindowOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();

            switch (id) {
            case R.id.cut:
                copyToClipboard();
                delete();
                break;
            case R.id.copy:
                copyToClipboard();
                break;
            case R.id.delete:
                delete();
                break;
            case R.id.deselect:
                clear();
                break;
            }
            mActionPopupWindow.hide();
            clear();
        }

        private void copyToClipboard() {
            if (mSelectionViewCallback != null) {
                // Uses the original selection or paste id, not the latest move id.
                mSelectionViewCallback.onLassoCopy(mClipBitmapKey, mSelectedPath, mSelectedRect);
            }
        }

        private void delete() {
            if (mSelectionViewCallback != null) {
                // True only when no move was committed, so the engine can tell an untouched
                // selection from a moved one.
                boolean isUnmoved = (mMoveCount == 0);
                mSelectionViewCallback.onLassoDelete(mLastLassoId, isUnmoved);
            }
            clearClippedBitmap();
        }
    };

    private OnClickListener mSelectionOnClickListener = new OnClickListener() {
        public void onClick(View view) {
            if (mMoveCount == mMoveCountWhenDown && mSelectedRect != null) {
                Rect rect = NoteUtil.locateView(view);
                //show the popup window
                mActionPopupWindow.show(view, (int) (rect.left + mSelectedRect.left * mScaleFactor), (int) (rect.top + mSelectedRect.bottom * mScaleFactor));
            }
        }
    };

    /**
     * A moved or pasted selection reports onLassoDone, and an unmoved one reports
     * onLassoSelectedCancel, both with the latest id.
     */
    private void finishLassoHandle() {
        if (mMoveCount > 0) {
            if (mSelectionViewCallback != null) {
                mSelectionViewCallback.onLassoDone(mLastLassoId);
            }
        } else if (mMoveCount == 0 && mSelectionViewCallback != null) {
            mSelectionViewCallback.onLassoSelectedCancel(mLastLassoId);
        }
    }

    public boolean isLassoSelecting() {
        // Also true while a lasso longer than 15 is still being drawn, before touchUp decides.
        return (mStatus == STATUS_SELECTED || mLasso.getPathLength() > 15);
    }

    public void setSelectionViewCallback(SelectionViewCallback callback) {
        mSelectionViewCallback = callback;
    }
}
