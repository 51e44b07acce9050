// Stand-in for the min3d OpenGL renderer library (not served by any registry): a plain Java scene
// graph that keeps what the app sets and draws nothing.
package min3d.component;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import min3d.core.GContext;
import min3d.core.Object3d;
import min3d.core.Object3dContainer;
import min3d.util.CustomScroller;
import min3d.vos.GLConfiguration;
import min3d.vos.Number3d;
import min3d.vos.Ray;

import java.util.ArrayList;
import java.util.List;

/**
 * A container that scrolls its children along one axis, in world units: in X mode the children
 * move left as the scroll grows, in Y mode up. The scroll runs from 0 to the scroll range; a drag
 * may go the over-scroll range beyond either end, and a release runs back inside, on to where a
 * fling carries it, and to the nearest multiple of the alignment if one is set. Like an android
 * ScrollView it takes over a gesture from its children once the finger has moved beyond the touch
 * slop along its axis.
 */
public class ScrollContainer extends Object3dContainer {

    public enum Mode {
        X, Y
    }

    public interface ScrollContainerListener {
        void onItemVisibilityChanged(List<Object3d> changed);

        void onScrollChanged(float x, float y);

        void onScrollFinished();
    }

    private static final long FRAME_PERIOD_MS = 16;
    private static final int SETTLE_DURATION_MS = 300;
    /** A fling runs on as far as its speed goes in this many seconds. */
    private static final float FLING_SECONDS = 0.3f;

    /** The world plane the scroll container shows, at depth 0. */
    protected Number3d mSize;
    /** The share of mSize, from the centre, in which items are drawn. */
    protected float mBound = 1f;

    private final Mode mMode;
    private float mScroll;
    private float mScrollRange;
    private float mOverScrollRange;
    private float mAlignment;
    private ScrollContainerListener mListener;

    private final Interpolator mInterpolator = new DecelerateInterpolator();
    private boolean mAnimating;
    private float mStart;
    private float mEnd;
    private long mStartTime;
    private int mDuration;
    private final Runnable mStep = new Runnable() {
        public void run() {
            if (!mAnimating) {
                return;
            }
            float t = Math.min(1f, (android.os.SystemClock.uptimeMillis() - mStartTime)
                    / (float) mDuration);
            setScroll(mStart + (mEnd - mStart) * mInterpolator.getInterpolation(t));
            if (t >= 1f) {
                mAnimating = false;
                finished();
            } else {
                getHandler().postDelayed(this, FRAME_PERIOD_MS);
            }
        }
    };

    private boolean mIntercepted;
    private float mInterceptDown;
    private boolean mDragging;
    private float mDownPos;
    private float mDownScroll;
    private VelocityTracker mVelocityTracker;

    public ScrollContainer(GContext context, Mode mode) {
        super(context);
        mMode = mode;
        mSize = context.getRenderer().getWorldPlaneSize(0);
    }

    @Override
    protected void onConfigurationChanged(GLConfiguration configuration) {
        super.onConfigurationChanged(configuration);
        mSize = getGContext().getRenderer().getWorldPlaneSize(0);
        invalidate();
    }

    public void setScrollContainerListener(ScrollContainerListener listener) {
        mListener = listener;
    }

    public float getScroll() {
        return mScroll;
    }

    public void setScrollRange(float range) {
        mScrollRange = range;
    }

    public float getScrollRange() {
        return mScrollRange;
    }

    public void setOverScrollRange(float range) {
        mOverScrollRange = range;
    }

    public void setRenderBound(float bound) {
        mBound = bound;
        invalidate();
    }

    /**
     * A released scroll comes to rest on a multiple of alignment; 0 lets it rest anywhere.
     */
    public void setAlignment(float alignment) {
        mAlignment = alignment;
    }

    /**
     * Scrolls to x (X mode) or y (Y mode) in duration ms; 0 ms jumps there at once.
     */
    public void scrollTo(float x, float y, int duration) {
        float target = mMode == Mode.X ? x : y;
        mAnimating = false;
        getHandler().removeCallbacks(mStep);
        if (duration <= 0) {
            setScroll(target);
            finished();
            return;
        }
        mStart = mScroll;
        mEnd = target;
        mDuration = duration;
        mStartTime = android.os.SystemClock.uptimeMillis();
        mAnimating = true;
        getHandler().postDelayed(mStep, FRAME_PERIOD_MS);
    }

    private void setScroll(float scroll) {
        if (scroll != mScroll) {
            mScroll = scroll;
            if (mListener != null) {
                mListener.onScrollChanged(mMode == Mode.X ? scroll : 0, mMode == Mode.Y ? scroll : 0);
            }
            computeScroll();
        }
        invalidate();
    }

    private void finished() {
        if (mListener != null) {
            mListener.onScrollFinished();
        }
    }

    /**
     * Called whenever the scroll changes and on the next frame after invalidate(); subclasses show
     * and hide their items here.
     */
    public void computeScroll() {
    }

    @Override
    protected void onManageLayerTexture() {
        super.onManageLayerTexture();
        computeScroll();
    }

    @Override
    protected void getChildOffset(Number3d offset) {
        if (mMode == Mode.X) {
            offset.setAll(-mScroll, 0, 0);
        } else {
            offset.setAll(0, mScroll, 0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(Ray ray, MotionEvent event, ArrayList<Object3d> picked) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mIntercepted = false;
            mDragging = false;
        }
        if (!mIntercepted && onInterceptTouchEvent(ray, event, picked)) {
            mIntercepted = true;
            cancelTouchTarget(ray, event, picked);
        }
        if (mIntercepted) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mIntercepted = false;
            }
            onTouchEvent(ray, event, picked);
            return true;
        }
        return super.dispatchTouchEvent(ray, event, picked);
    }

    @Override
    protected boolean performTouch(Ray ray, MotionEvent event, ArrayList<Object3d> picked) {
        return super.performTouch(ray, event, picked) || onTouchEvent(ray, event, picked);
    }

    /**
     * True takes the gesture from the children: on a press while the scroll is still moving, or
     * once the finger has moved beyond the touch slop along the axis.
     */
    public boolean onInterceptTouchEvent(Ray ray, MotionEvent event, ArrayList<Object3d> picked) {
        if (!isEnabled()) {
            return false;
        }
        float pos = axis(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInterceptDown = pos;
                return mAnimating;
            case MotionEvent.ACTION_MOVE:
                return Math.abs(pos - mInterceptDown) > ViewConfiguration.get(
                        getGContext().getContext()).getScaledTouchSlop();
            default:
                return false;
        }
    }

    /**
     * Scrolls with the gesture while enabled; a disabled container only ends a drag on release.
     */
    public boolean onTouchEvent(Ray ray, MotionEvent event, ArrayList<Object3d> picked) {
        if (!isEnabled()) {
            int action = event.getActionMasked();
            if (mDragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                mDragging = false;
                settle(0);
            }
            return false;
        }
        processMotion(event);
        return true;
    }

    /**
     * Feeds a touch to the scroll whether or not the container is enabled.
     */
    public void addMotionEvent(MotionEvent event) {
        processMotion(event);
    }

    private float axis(MotionEvent event) {
        return mMode == Mode.X ? event.getX() : event.getY();
    }

    private void processMotion(MotionEvent event) {
        float pos = axis(event);
        float ratio = getGContext().getRenderer().getProjRatio(0);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mAnimating = false;
                getHandler().removeCallbacks(mStep);
                startDrag(pos);
                mVelocityTracker.addMovement(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    mAnimating = false;
                    getHandler().removeCallbacks(mStep);
                    startDrag(pos);
                }
                mVelocityTracker.addMovement(event);
                float scroll = mDownScroll - (pos - mDownPos) * ratio;
                setScroll(Math.max(-mOverScrollRange,
                        Math.min(mScrollRange + mOverScrollRange, scroll)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    settle(-CustomScroller.flingVelocity(mVelocityTracker, event, mMode == Mode.X,
                            getGContext().getContext()) * ratio);
                }
                break;
            default:
                break;
        }
    }

    private void startDrag(float pos) {
        mDragging = true;
        mDownPos = pos;
        mDownScroll = mScroll;
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.clear();
    }

    /**
     * @param velocity world units per second along the scroll, 0 for no fling
     */
    private void settle(float velocity) {
        float target = mScroll + velocity * FLING_SECONDS;
        if (mAlignment > 0) {
            target = velocity == 0 ? Math.round(mScroll / mAlignment) * mAlignment
                    : (float) CustomScroller.nextMultiple(mScroll, mAlignment, velocity);
        }
        target = Math.max(0, Math.min(mScrollRange, target));
        if (target == mScroll) {
            finished();
        } else {
            scrollTo(target, target, SETTLE_DURATION_MS);
        }
    }
}
