/*
 * Records a pen stroke as parallel lists of x, y, pressure and cumulative path length, and builds
 * a caller-supplied Path from the same points. Points arrive one at a time through appendPoint, or
 * all at once through the list constructor, which replays them with fillPath. Both start with
 * moveTo, join middle points with quadratic segments, and end with a straight line to the last
 * point. After each added segment the shared PathMeasure is re-pointed at the path, so the length
 * stored for that index is the path's total length so far; renderers use these lengths to find
 * positions along the curve.
 */
package com.galdador.android.acernote.graphics;

import android.graphics.Path;
import android.graphics.PathMeasure;

import java.util.ArrayList;
import java.util.List;

public class Stroke {
    /**
     * Minimum movement in pixels, in x or in y, for a middle point to be kept; a move of 0.5 in
     * both axes is dropped.
     */
    private static final float TOUCH_TOLERANCE = 1f;

    private List<Float> mXs;
    private List<Float> mYs;
    private List<Float> mPressures;
    private List<Float> mPathLength;
    /**
     * Re-bound to the path after every added segment, so getLength always covers the whole path
     * built so far.
     */
    private PathMeasure mPathMeasure;

    /**
     * Number of stored points, kept equal to the size of each of the four lists.
     */
    public int pointCount = 0;
    /**
     * Last accepted live point; it becomes the control point of the next quadratic segment.
     */
    private float mOldX = 0, mOldY = 0;
    /**
     * Movement of the latest live point from the last accepted one, updated even when that point
     * is rejected.
     */
    private float mDeltaX = 0, mDeltaY = 0;

    public Stroke() {
        mXs = new ArrayList<Float>();
        mYs = new ArrayList<Float>();
        mPressures = new ArrayList<Float>();
        mPathLength = new ArrayList<Float>();
        mPathMeasure = new PathMeasure();
        pointCount = 0;
    }

    public Stroke(Path clipPath, List<Float> xs, List<Float> ys,
            List<Float> pressures) {
        // The lists are copied, so later changes to the caller's lists don't reach this stroke.
        mXs = new ArrayList<Float>(xs);
        mYs = new ArrayList<Float>(ys);
        mPressures = new ArrayList<Float>(pressures);
        pointCount = mXs.size();
        mPathLength = new ArrayList<Float>();
        mPathMeasure = new PathMeasure();

        fillPath(clipPath);
    }

    public void reset() {
        mXs.clear();
        mYs.clear();
        mPressures.clear();
        mPathLength.clear();
        // Detaches the measure from any path, so its length reads as zero until a path is set
        // again.
        mPathMeasure.setPath(null, true);
        pointCount = 0;
    }

    /**
     * Returns false only for a middle point that moves less than TOUCH_TOLERANCE in both axes;
     * such a point changes neither the path nor the lists. The first point and the end point are
     * always stored.
     */
    public boolean appendPoint(Path clipPath, float x, float y, float pressure,
            boolean isEnd) {
        boolean ret = true;
        if (pointCount == 0) {
            clipPath.moveTo(x, y);
            mXs.add(x); mYs.add(y); mPressures.add(pressure);
            mPathLength.add(0f);
            pointCount++;

            mOldX = x;
            mOldY = y;
        } else if (isEnd) {
            clipPath.lineTo(x, y);

            // The stored length is the path's total length after this segment, not the length of
            // the segment alone.
            mPathMeasure.setPath(clipPath, false);
            mXs.add(x); mYs.add(y); mPressures.add(pressure);
            mPathLength.add(mPathMeasure.getLength());
            pointCount++;
        } else {
            mDeltaX = Math.abs(x - mOldX);
            mDeltaY = Math.abs(y - mOldY);
            if (mDeltaX >= TOUCH_TOLERANCE || mDeltaY >= TOUCH_TOLERANCE) {
                // The curve runs from the path's current point, through control point (mOldX,
                // mOldY), to the midpoint. For example, old (0,0) and new (10,4) end the segment
                // at (5,2), so the path trails half a step behind the input until the end point's
                // lineTo closes it.
                clipPath.quadTo(mOldX, mOldY, (mOldX + x) / 2, (mOldY + y) / 2);
                mPathMeasure.setPath(clipPath, false);
                mXs.add(x); mYs.add(y); mPressures.add(pressure);
                mPathLength.add(mPathMeasure.getLength());
                pointCount++;            

                mOldX = x;
                mOldY = y;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    public List<Float> getXs() {
        return mXs;
    }

    public List<Float> getYs() {
        return mYs;
    }

    public List<Float> getPressures() {
        return mPressures;
    }

    public List<Float> getPahLength() {
        return mPathLength;
    }

    /**
     * Replays the stored points into the path with the same segment rules as appendPoint. Here
     * each middle point is compared with the stored point just before it.
     */
    private void fillPath(Path path) {
        for (int i = 0; i < pointCount; i++) {
            if (i == 0) {
                path.moveTo(mXs.get(i).floatValue(), mYs.get(i).floatValue());
                mPathLength.add(0f);
            } else if (i == pointCount - 1) {
                path.lineTo(mXs.get(i).floatValue(), mYs.get(i).floatValue());
                mPathMeasure.setPath(path, false);
                mPathLength.add(mPathMeasure.getLength());
            } else {
                float deltaX = Math.abs(mXs.get(i).floatValue()
                        - mXs.get(i - 1).floatValue());
                float deltaY = Math.abs(mYs.get(i).floatValue()
                        - mYs.get(i - 1).floatValue());
                if (deltaX >= TOUCH_TOLERANCE || deltaY >= TOUCH_TOLERANCE) {
                    path.quadTo(mXs.get(i - 1).floatValue(), mYs.get(i - 1)
                            .floatValue(),
                            (mXs.get(i - 1) + mXs.get(i)) / 2, (mYs.get(i - 1) + mYs
                                    .get(i)) / 2);
                    mPathMeasure.setPath(path, false);
                    mPathLength.add(mPathMeasure.getLength());
                } else {
                    // A point under the tolerance adds no segment, and 0 is stored as its length.
                    mPathLength.add(0f);
                }
            }
        }
    }

    public PathMeasure getPathMeasure() {
        return mPathMeasure;
    }
    
    public float getDeltaX() {
        return mDeltaX;
    }

    public float getDeltaY() {
        return mDeltaY;
    }
}
