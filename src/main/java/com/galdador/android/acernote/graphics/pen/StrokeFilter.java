/*
 * Smooths pen input by treating the drawn point as a mass pulled toward each new sample, working
 * in coordinates divided by the view size. initPoint places the mass and clears its motion. Each
 * appendPoint then pulls the mass toward the sample, damps its velocity and moves it, returning
 * whether it moved. getWidth turns the latest speed and pressure into a width that shrinks as the
 * motion speeds up.
 */
package com.galdador.android.acernote.graphics.pen;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class StrokeFilter {
	
	private static final float VEL_UNIT = 0.35f;  
	private static final float EPSILON = 1.0e-6f;
	private static final float WIDTH = 10;

	private static final float STROKE_UNIT = 0.0452f;  
	private static final float STROKE_MAX_UNIT = 0.12f;
	private static final float MASS = 0.5f;
	private static final float DRAG = 0.8f; 
	
	private float mStrokeWidth = STROKE_UNIT;
	private int mWidth;
	private int mHeight;
	
	private float mMass;
	private float mDrag;
	
	private float mAccX;
	private float mAccY;
	private float mVelX;
	private float mVelY;
	private float mVel;
	private float mCurX;
	private float mCurY;
	private float mPressure;
	
	public StrokeFilter(Context context, int w, int h) {
		// Converts the base unit from dp to pixels, then caps it at 0.12 whatever the screen
		// density.
		mStrokeWidth = dipToPixels(context, mStrokeWidth);
		mStrokeWidth = Math.min(mStrokeWidth, STROKE_MAX_UNIT);
		mWidth = w;
		mHeight = h;
		// Mass is 0.3 + 1.7 * 0.5 = 1.15, and drag is 0.5 * 0.64 = 0.32, so velocity keeps 68% at
		// each step.
		mMass = flerp(0.3f, 2.0f, MASS);
		mDrag = flerp(0.0f, 0.5f, DRAG * DRAG);
	}
	
	public void initPoint(float fX, float fY) {
		// Must be called before appendPoint to set the starting position.
		fX /= mWidth;
		fY /= mHeight;
		mCurX = fX;
		mCurY = fY;
		mVelX = 0;
		mVelY = 0;
		mAccX = 0;
		mAccY = 0;
	}

	private float flerp(float f1, float f2, float d) {
		return f1 * (1 - d) + f2 * d;
	}

	public boolean appendPoint(float fX, float fY, float pressure) {
		mPressure = pressure;

		boolean stillMoving = false;

		fX /= mWidth;
		fY /= mHeight;

		float difX = fX - mCurX;
		float difY = fY - mCurY;

		float dist = (float) Math.sqrt(difX * difX + difY * difY);
		// Leaves all motion unchanged when the sample is effectively at the current position.
		if (dist < EPSILON)
			return false;

		// update acceleration
		mAccX = difX / mMass;
		mAccY = difY / mMass;

		// update velocity
		mVelX += mAccX;
		mVelY += mAccY;

		mVel = (float) Math.sqrt(mVelX * mVelX + mVelY * mVelY);
		// If the velocity cancels out, the added acceleration is kept but the position is not
		// moved.
		if (mVel < EPSILON)
			return false;

		// update position 
		mVelX *= (1.0f - mDrag);
		mVelY *= (1.0f - mDrag);
		mCurX += mVelX;
		mCurY += mVelY;

		stillMoving = true;

		return stillMoving;
	}

	public float getWidth() {
		// Example: with mStrokeWidth 0.1, speed 0 and pressure 1, the width is 0.1 * 0.9 * 10 =
		// 0.9; each unit of normalized speed subtracts 0.35 before the pressure factor is applied.
		float wid = mStrokeWidth - VEL_UNIT * mVel;
		wid *= flerp(0.1f, 0.9f, mPressure);
		wid *= WIDTH;
		return wid;
	}
	
	private float dipToPixels(Context context, float dipValue) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}
}
