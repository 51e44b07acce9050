// Stand-in for the min3d OpenGL renderer library (not served by any registry): a plain Java scene
// graph that keeps what the app sets and draws nothing.
package min3d.util;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;

/**
 * A scroll position in pixels along one axis, between 0 and the content size less the view size.
 * It moves by timed scrollTo calls, stepped on the handler given to setHandler, or by the touches
 * given to processScroll, which it follows in the finger's direction (right for X, up for Y) up to
 * the padding beyond either end. A release beyond an end runs back inside; a fling runs on to the
 * next multiple of the item size. The listener hears every change and the end of every move.
 */
public class CustomScroller {

    public enum Mode {
        X, Y
    }

    public interface ScrollerListener {
        void onScrollChanged(int x, int y);

        void onScrollFinished();
    }

    private static final long FRAME_PERIOD_MS = 16;
    private static final int SETTLE_DURATION_MS = 300;

    private final Context mContext;
    private final Mode mMode;
    private final Interpolator mInterpolator;
    private int mWidth;
    private int mHeight;
    private int mContentWidth;
    private int mContentHeight;
    private float mItemSize;
    private int mPadding;
    private ScrollerListener mListener;
    private Handler mHandler;
    private GLSurfaceView mSurfaceView;

    private int mScrollX;
    public int mScrollY;

    private int mStartX;
    private int mStartY;
    private int mEndX;
    private int mEndY;
    private long mStartTime;
    private int mDuration;
    private final Runnable mStep = new Runnable() {
        public void run() {
            float t = Math.min(1f, (SystemClock.uptimeMillis() - mStartTime) / (float) mDuration);
            float f = mInterpolator != null ? mInterpolator.getInterpolation(t) : t;
            setScroll(Math.round(mStartX + (mEndX - mStartX) * f),
                    Math.round(mStartY + (mEndY - mStartY) * f));
            if (t >= 1f) {
                finish();
            } else {
                mHandler.postDelayed(this, FRAME_PERIOD_MS);
            }
        }
    };

    private boolean mDragging;
    private float mDownPos;
    private int mDownScroll;
    private VelocityTracker mVelocityTracker;

    public CustomScroller(Context context, Mode mode, Interpolator interpolator) {
        mContext = context;
        mMode = mode;
        mInterpolator = interpolator;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void setContentWidth(int width) {
        mContentWidth = width;
    }

    public void setContentHeight(int height) {
        mContentHeight = height;
    }

    public int getContentHeight() {
        return mContentHeight;
    }

    public void setItemSize(float size) {
        mItemSize = size;
    }

    /**
     * How far a drag may go beyond either end.
     */
    public void setPadding(int padding) {
        mPadding = padding;
    }

    public void setPositionListener(ScrollerListener listener) {
        mListener = listener;
    }

    /**
     * The handler that steps timed scrolls, and the surface asked for a frame after each step.
     */
    public void setHandler(Handler handler, GLSurfaceView surfaceView) {
        mHandler = handler;
        mSurfaceView = surfaceView;
    }

    public int getScrollX() {
        return mScrollX;
    }

    public int getScrollY() {
        return mScrollY;
    }

    public int getScroll() {
        return mMode == Mode.X ? mScrollX : mScrollY;
    }

    private int getRange() {
        return mMode == Mode.X ? Math.max(0, mContentWidth - mWidth)
                : Math.max(0, mContentHeight - mHeight);
    }

    /**
     * Moves to (x, y) in duration ms; 0 ms, or no handler yet, jumps there at once.
     */
    public void scrollTo(int x, int y, int duration) {
        stop();
        if (duration <= 0 || mHandler == null) {
            setScroll(x, y);
            finish();
            return;
        }
        mStartX = mScrollX;
        mStartY = mScrollY;
        mEndX = x;
        mEndY = y;
        mDuration = duration;
        mStartTime = SystemClock.uptimeMillis();
        mHandler.postDelayed(mStep, FRAME_PERIOD_MS);
    }

    private void stop() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mStep);
        }
    }

    private void setScroll(int x, int y) {
        if (x != mScrollX || y != mScrollY) {
            mScrollX = x;
            mScrollY = y;
            if (mListener != null) {
                mListener.onScrollChanged(x, y);
            }
        }
        if (mSurfaceView != null) {
            mSurfaceView.requestRender();
        }
    }

    private void finish() {
        if (mListener != null) {
            mListener.onScrollFinished();
        }
    }

    /**
     * Follows a touch gesture.
     */
    public void processScroll(MotionEvent event) {
        float pos = mMode == Mode.X ? event.getX() : event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stop();
                startDrag(pos);
                mVelocityTracker.addMovement(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    stop();
                    startDrag(pos);
                }
                mVelocityTracker.addMovement(event);
                int moved = Math.round(pos - mDownPos);
                int scroll = mMode == Mode.X ? mDownScroll + moved : mDownScroll - moved;
                scroll = Math.max(-mPadding, Math.min(getRange() + mPadding, scroll));
                if (mMode == Mode.X) {
                    setScroll(scroll, mScrollY);
                } else {
                    setScroll(mScrollX, scroll);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    float velocity = flingVelocity(mVelocityTracker, event, mMode == Mode.X, mContext);
                    settle(mMode == Mode.X ? velocity : -velocity);
                }
                break;
            default:
                break;
        }
    }

    private void startDrag(float pos) {
        mDragging = true;
        mDownPos = pos;
        mDownScroll = getScroll();
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.clear();
    }

    /**
     * Takes in the release of a drag; returns its speed along the axis, in pixels a second, if it
     * flings on, else 0.
     */
    public static float flingVelocity(VelocityTracker tracker, MotionEvent release, boolean alongX,
            Context context) {
        tracker.addMovement(release);
        tracker.computeCurrentVelocity(1000);
        float velocity = alongX ? tracker.getXVelocity() : tracker.getYVelocity();
        return release.getActionMasked() == MotionEvent.ACTION_UP
                && Math.abs(velocity) > ViewConfiguration.get(context).getScaledMinimumFlingVelocity()
                ? velocity : 0;
    }

    /** The multiple of size next beyond scroll, upwards for a positive velocity, else downwards. */
    public static double nextMultiple(float scroll, float size, float velocity) {
        float multiples = scroll / size;
        return (velocity > 0 ? Math.floor(multiples) + 1 : Math.ceil(multiples) - 1) * size;
    }

    private void settle(float velocity) {
        int scroll = getScroll();
        int target = scroll;
        if (velocity != 0 && mItemSize > 0) {
            target = (int) nextMultiple(scroll, mItemSize, velocity);
        }
        target = Math.max(0, Math.min(getRange(), target));
        if (target == scroll) {
            finish();
            return;
        }
        if (velocity == 0) {
            // The release ends the drag, out of range; then it runs back inside.
            finish();
        }
        if (mMode == Mode.X) {
            scrollTo(target, mScrollY, SETTLE_DURATION_MS);
        } else {
            scrollTo(mScrollX, target, SETTLE_DURATION_MS);
        }
    }
}
