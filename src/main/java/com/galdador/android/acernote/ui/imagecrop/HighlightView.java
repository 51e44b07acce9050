/*
 * Keeps a crop rectangle in image pixels and maps it through the view's image matrix to draw it
 * and hit-test touches. CropImageView asks getHit on a down and feeds later deltas to
 * handleMotion, which moves or resizes a copy and commits it only if it stays valid. The view's
 * image matrix is the shared state that converts between the two spaces.
 */
package com.galdador.android.acernote.ui.imagecrop;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * The crop rectangle over a CropImageView's image, kept in image pixels. It is moved by dragging
 * its inside and resized by dragging an edge or corner; a non-zero aspect (width / height) is kept
 * while resizing.
 */
public class HighlightView {
    /**
     * Bit flags that combine for corners, so top-left is GROW_LEFT | GROW_TOP = 5; MOVE is only
     * returned alone.
     */
    static final int GROW_NONE = 0;
    static final int GROW_LEFT = 1;
    static final int GROW_RIGHT = 1 << 1;
    static final int GROW_TOP = 1 << 2;
    static final int GROW_BOTTOM = 1 << 3;
    static final int MOVE = 1 << 4;

    // How close, in view pixels, a touch must be to an edge to grab it.
    private static final float HYSTERESIS = 20f;
    /**
     * Minimum width and height, in image pixels, because it is checked against the rectangle after
     * the deltas are converted.
     */
    private static final float MIN_SIZE = 16f;

    private final ImageView mView;
    private final RectF mImageRect;
    private final RectF mCropRect;
    private final float mAspect;
    private int mStyle = 6;

    private final Paint mOutsidePaint = new Paint();
    private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HighlightView(ImageView view, RectF imageRect, RectF cropRect, float aspect) {
        mView = view;
        // Copies of both rectangles, so later changes by the caller do not move the crop.
        mImageRect = new RectF(imageRect);
        mCropRect = new RectF(cropRect);
        mAspect = aspect;
        mOutsidePaint.setARGB(125, 50, 50, 50);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setStrokeWidth(3f);
        mOutlinePaint.setColor(0xFFFF8A00);
        mHandlePaint.setColor(0xFFFF8A00);
    }

    /**
     * The style is the half size, in dp, of the square handles drawn on the corners; 0 draws none.
     */
    public void setStyle(int style) {
        mStyle = style;
        mView.invalidate();
    }

    /** The crop in image pixels. */
    public Rect getCropRect() {
        // Each side is rounded on its own: left 300.4 becomes 300 and right 449.6 becomes 450.
        return new Rect(Math.round(mCropRect.left), Math.round(mCropRect.top),
                Math.round(mCropRect.right), Math.round(mCropRect.bottom));
    }

    private RectF getDrawRect() {
        RectF r = new RectF(mCropRect);
        // Maps image pixels to view pixels; both hit-testing and drawing work on this rect.
        mView.getImageMatrix().mapRect(r);
        return r;
    }

    /**
     * The edges near (x, y), in view pixels, or MOVE inside the rectangle.
     */
    int getHit(float x, float y) {
        RectF r = getDrawRect();
        // These bands limit an edge grab to the side's length plus HYSTERESIS at each end, so a
        // touch far beyond a corner does not grab an edge.
        boolean vertical = y >= r.top - HYSTERESIS && y < r.bottom + HYSTERESIS;
        boolean horizontal = x >= r.left - HYSTERESIS && x < r.right + HYSTERESIS;
        int edges = GROW_NONE;
        // Example: rect left 100, right 300, top 50, bottom 250. A touch at (110, 60) is within 20
        // of left and top, giving 5 (a corner). A touch at (200, 150) is near no edge and inside,
        // giving MOVE.
        if (Math.abs(r.left - x) < HYSTERESIS && vertical) edges |= GROW_LEFT;
        if (Math.abs(r.right - x) < HYSTERESIS && vertical) edges |= GROW_RIGHT;
        if (Math.abs(r.top - y) < HYSTERESIS && horizontal) edges |= GROW_TOP;
        if (Math.abs(r.bottom - y) < HYSTERESIS && horizontal) edges |= GROW_BOTTOM;
        if (edges == GROW_NONE && r.contains(x, y)) edges = MOVE;
        return edges;
    }

    /**
     * Moves or resizes by (dx, dy) view pixels; a change that would leave the image or go below
     * the minimum size is dropped.
     */
    void handleMotion(int edges, float dx, float dy) {
        float[] values = new float[9];
        mView.getImageMatrix().getValues(values);
        // Only the scale entries are used, so the image matrix is treated as scale plus
        // translation. A 2x view scale turns a 10-pixel drag into 5 image pixels.
        dx /= values[Matrix.MSCALE_X];
        dy /= values[Matrix.MSCALE_Y];
        RectF r = new RectF(mCropRect);
        if (edges == MOVE) {
            // A move is clamped, not dropped. Example: right at 990 in a 1000-wide image and dx 30
            // gives min(30, 10), so the rectangle moves 10.
            r.offset(Math.max(mImageRect.left - r.left, Math.min(dx, mImageRect.right - r.right)),
                    Math.max(mImageRect.top - r.top, Math.min(dy, mImageRect.bottom - r.bottom)));
        } else {
            if ((edges & GROW_LEFT) != 0) r.left += dx;
            if ((edges & GROW_RIGHT) != 0) r.right += dx;
            if ((edges & GROW_TOP) != 0) r.top += dy;
            if ((edges & GROW_BOTTOM) != 0) r.bottom += dy;
            if (mAspect > 0) {
                // A left or right drag sets the height from the width, with the bottom fixed when
                // the top is also dragged. A pure top or bottom drag sets the width from the
                // height. Example: aspect 2 and width 400 gives height 200.
                if ((edges & (GROW_LEFT | GROW_RIGHT)) != 0) {
                    float height = r.width() / mAspect;
                    if ((edges & GROW_TOP) != 0) r.top = r.bottom - height;
                    else r.bottom = r.top + height;
                } else {
                    float width = r.height() * mAspect;
                    if ((edges & GROW_LEFT) != 0) r.left = r.right - width;
                    else r.right = r.left + width;
                }
            }
            // An invalid result is dropped whole, with no partial or clamped resize; the next move
            // starts from the newer touch point.
            if (r.width() < MIN_SIZE || r.height() < MIN_SIZE || !mImageRect.contains(r)) {
                return;
            }
        }
        mCropRect.set(r);
        mView.invalidate();
    }

    void draw(Canvas canvas) {
        RectF r = getDrawRect();
        float w = mView.getWidth();
        float h = mView.getHeight();
        // These four rects dim everything outside the crop: full-width bands above and below, then
        // bands at its left and right at the crop's height.
        canvas.drawRect(0, 0, w, r.top, mOutsidePaint);
        canvas.drawRect(0, r.bottom, w, h, mOutsidePaint);
        canvas.drawRect(0, r.top, r.left, r.bottom, mOutsidePaint);
        canvas.drawRect(r.right, r.top, w, r.bottom, mOutsidePaint);
        canvas.drawRect(r, mOutlinePaint);
        // Handle half-size is style dp times density; style 6 at density 2 gives 12 px, a 24 px
        // square centred on each corner.
        float half = mStyle * mView.getResources().getDisplayMetrics().density;
        if (half > 0) {
            for (float x : new float[] {r.left, r.right}) {
                for (float y : new float[] {r.top, r.bottom}) {
                    canvas.drawRect(x - half, y - half, x + half, y + half, mHandlePaint);
                }
            }
        }
    }
}
