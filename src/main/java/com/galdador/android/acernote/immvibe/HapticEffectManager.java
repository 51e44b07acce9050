/*
 * Drives pen haptic feedback from touch input. The constructor asks the superclass to load an
 * effect file, and its listener fills a map of PenEffect objects keyed by pen id. setActivePen
 * picks the effect and stroke width that onMotionEvent then feeds. On each stroke, DOWN resets the
 * velocity tracker, the effect's hysteresis and the screen size and rotation. MOVE passes a
 * dpi-normalised speed and a screen-relative direction to the effect, and UP or CANCEL stops every
 * effect. The current effect is a static field, so all instances share it.
 */
package com.galdador.android.acernote.immvibe;

import android.content.Context;
import android.util.SparseArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.VelocityTracker;
import android.view.WindowManager;

import com.galdador.android.acernote.NoteLog;
import com.galdador.android.acernote.NoteUtil;
import com.dortara.IVTBuffer;
import com.dortara.haptic.PenEffect;
import com.dortara.haptic.utils.OverrideableResource;

public class HapticEffectManager extends com.dortara.haptic.HapticEffectManager {
	
	private Context mContext;
	/**
	 * Screen density in dots per inch, used to turn pixel speeds into inches per second.
	 */
	private float mDpi;
	
	// Immersion
	private SparseArray<PenEffect> mPenEffects;
	/**
	 * Static, so selecting a pen on one instance changes the effect that every instance drives.
	 */
	private static PenEffect mCurrentPenEffect = null;
	private VelocityTracker mVelocityTracker = null;
	private float mPenWidth = 1f;	// default value
	private int mRotation;
    private int mDisplayWidth;
    private int mDisplayHeight;
	
	// ================================
	// Constructor
	// ================================	


	public HapticEffectManager(Context context) {
		super();
		mContext = context;
		mDpi = (float) mContext.getResources().getDisplayMetrics().densityDpi;
		initEffects();
	}

	// ================================
	// Destroy
	// ================================	

	@Override
	public void onDestroy() {
		super.onDestroy();
		mContext = null;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	// ================================
	// Immersion initEffects
	// [ Pen ]
	// Eraser
	// Fineliner
	// Fountainpen
	// Highlighter
	// Pencil
	// ================================	
	private void initEffects() {
		// The listener builds mPenEffects only once the bytes are ready, and any failure while
		// parsing is caught and logged. Until then, and after a failure, setActivePen returns
		// without selecting anything.
		loadIvt(mContext, "immrpen.ivt", new OverrideableResource.OnBytesReadyListener() {
			@Override
			public void onBytesReady(OverrideableResource overrideableResource) {
				try {
					
					IVTBuffer buffer = new IVTBuffer(overrideableResource.getBytes());
					mPenEffects = new SparseArray<PenEffect>();		
					mPenEffects.put(0, loadPenEffect(buffer, "eraser"));
					mPenEffects.put(5, loadPenEffect(buffer, "fineliner"));
					mPenEffects.put(1, loadPenEffect(buffer, "fountainpen"));
					mPenEffects.put(4, loadPenEffect(buffer, "highlighter"));
					mPenEffects.put(2, loadPenEffect(buffer, "pencil"));

				} catch (Throwable t) {
					// initialization failed
					NoteLog.debug(2, "Problem in initEffects" + t);
				}
			}
		});
	}	
	
	// ================================
	// Immersion Active Pen
	// Pen effect selection
	// ================================	
	public void setActivePen(int penID, float penWidth) {
		if ((mPenEffects == null) || (mPenEffects.size() == 0)) {
			return;
		}
		if (mCurrentPenEffect != null) {
			mCurrentPenEffect = null;
		}
		// An id with no entry yields null, which makes onMotionEvent return at once until another
		// pen is chosen.
		mCurrentPenEffect = mPenEffects.get(penID);
		mPenWidth = penWidth;
	}

	// ================================
	// Immersion reset View info (display)
	// ================================	
	private void resetViewInfo() {
		mDisplayWidth = NoteUtil.getScreenRealWidth(mContext);
		mDisplayHeight = NoteUtil.getScreenRealHeight(mContext);

		WindowManager w = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = w.getDefaultDisplay();
		mRotation = display.getRotation();
	}
	
	/**
	 * Maps a touch point to 0..1 along the axis that runs top to bottom in the current screen
	 * rotation. For example, with a height of 1200 and y=300, ROTATION_0 gives 0.25 and
	 * ROTATION_180 gives 0.75. Any other rotation value keeps 0.5.
	 */
	private float getDirection(float x, float y) {
		float direction = 0.5f;
		
		switch (mRotation) {
		case Surface.ROTATION_0:
            direction = y / (float) mDisplayHeight;
			break;
		case Surface.ROTATION_90:
			direction = x / (float) mDisplayWidth;
			break;
		case Surface.ROTATION_180:
			direction = 1 - y / (float) mDisplayHeight;
			break;
		case Surface.ROTATION_270:
			direction = 1 - x / (float) mDisplayWidth;
			break;

		default:
			break;
		}
		
		return direction;
	}	
	
	// ================================
	// Immersion effect motion handling
	// ================================	
	public void onMotionEvent(MotionEvent event) {
		float x, y, vx, vy;
		float velocity;
		float direction = 0.5f; // default
		int index;
		int pointerId;

		if (mCurrentPenEffect == null) {
			return;
		}

		x = event.getX();
		y = event.getY();
		index = event.getActionIndex();
		pointerId = event.getPointerId(index);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mVelocityTracker == null) {
				mVelocityTracker = VelocityTracker.obtain();
			} else {
				mVelocityTracker.clear();
			}
			mVelocityTracker.addMovement(event);
			mCurrentPenEffect.hysteresis.reset(x, y);

			// The display is re-read at the start of every stroke, so a rotation between strokes
			// is picked up.
			resetViewInfo();
			break;

		case MotionEvent.ACTION_MOVE:
			mVelocityTracker.addMovement(event);
			// Units of 1000 give pixels per second.
			mVelocityTracker.computeCurrentVelocity(1000);
			vx = mVelocityTracker.getXVelocity(pointerId);
			vy = mVelocityTracker.getYVelocity(pointerId);
			velocity = (float) Math.sqrt(vx * vx + vy * vy);

			// The effect is updated only when its hysteresis reports movement past the point
			// recorded at DOWN, so small jitter leaves it unchanged.
			if (mCurrentPenEffect.hysteresis.hasMoved(x, y)) {
				direction = getDirection(x, y);
				// Turns pixels per second into inches per second; for example, 480 px/s at 240 dpi
				// becomes 2.0.
				velocity /= mDpi;	// normalize velocity
				mCurrentPenEffect.update(velocity, direction, mPenWidth);
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mVelocityTracker != null) {
			}
			// Ending or cancelling the stroke stops all playing effects, not only the current
			// pen's.
			stopAllEffects();
			break;

		default:
			break;
		}
	}
}
