/*
 * Draws handwriting into an off-screen page bitmap and shows the changes on a TextureView surface
 * through a background render thread. Touch events from one tracked pointer go to the current pen
 * or eraser. These render straight into the foreground canvas and queue dirty rectangles, which
 * the render thread drains before copying the whole foreground bitmap to the surface. A background
 * bitmap, replaced by a copy of the page once loading finishes, lets redrawRect restore a region's
 * pixels and then replay the visible shapes, kept in a list keyed by shape id. Loading and saving
 * run on data threads, and a page-change counter and the save state block touch input until that
 * work ends. load must run before any drawing, because it creates the canvases and the copy
 * buffer.
 */
package com.galdador.android.acernote.book;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.SurfaceTexture;
import android.graphics.Xfermode;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LongSparseArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;

import com.galdador.android.acernote.GlobalApp;
import com.galdador.android.acernote.NoteLog;
import com.galdador.android.acernote.NotePreferences;
import com.galdador.android.acernote.data.BitmapLruCache;
import com.galdador.android.acernote.data.DataThread;
import com.galdador.android.acernote.data.HandWriterDataLoad;
import com.galdador.android.acernote.data.HandWriterDataSave;
import com.galdador.android.acernote.graphics.Eraser;
import com.galdador.android.acernote.graphics.FullPageEraser;
import com.galdador.android.acernote.graphics.Lasso;
import com.galdador.android.acernote.graphics.Shape;
import com.galdador.android.acernote.graphics.ShapeConstants;
import com.galdador.android.acernote.graphics.ShapeParcel;
import com.galdador.android.acernote.graphics.pen.Pen;
import com.galdador.android.acernote.immvibe.HapticEffectManager;
import com.galdador.android.nativebitmap.NativeBitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A transparent TextureView that owns two page-sized layers, a shape history with visibility
 * flags, a cache of lasso clips and one RenderThread fed through a concurrent queue of dirty
 * rectangles.
 */
public class HandWriterView extends TextureView {
    /**
     * Message codes handled by mHandler. Load and clear are posted so that loadBitmap and
     * clearView run on the thread that created the view, not on the caller's thread.
     */
    private static final int MESSAGE_LOAD_HANDWRITER    = 1;
    private static final int MESSAGE_CLEAR_HANDWRITER   = 2;
    private static final int MESSAGE_INVALIDATE         = 3;
    private static final int MESSAGE_UPDATE_FPS         = 4;

    /**
     * Layer selectors for drawBitmap, clearRegion and drawShape. FORE is the displayed bitmap; BAK
     * is the background copy that clearRect restores from. Any other value draws nothing.
     */
    public static final int LAYER_BAK  = 1;
    public static final int LAYER_FORE = 2;

    /**
     * Fixed pressure given to finger and palm input, so only stylus strokes vary with pressure.
     */
    private static final float PRESSURE_UNIT = 1.0f;

    /**
     * Movement limit compared with the pen's or eraser's getDeltaX and getDeltaY. Until a stroke
     * passes it, a cancel discards the stroke instead of finishing it.
     */
    private static final int DEFAULT_DRAW_THRESHOLD = 16;

    /**
     * Stroke state kept in static fields, so every instance of the view shares it. A pointer id of
     * -1 means no stroke is in progress, and cancelShape returns early then.
     */
    private static int mPenPointerId = -1;
    private static float mX = 0;
    private static float mY = 0;
    private static float mPressure = 0;
    private static long mDrawingTimeStamp = 0;
    private static int mFrameCount = 0;

    /**
     * Static like the stroke state. Every init resets it to the default, so a value from
     * setDrawThreshold lasts only until another view is constructed.
     */
    private static int sDrawThreshold;

    /**
     * Written by invalidateDirty from any thread and drained only by the render thread, so no
     * extra lock is needed. It is set to null on detach, and the handler checks for that before
     * loading or clearing.
     */
    private ConcurrentLinkedQueue<Rect> mDirtyQueue;
    private Context mContext;

    /**
     * Current load and save threads. Each is interrupted if still running when a new load or save
     * begins.
     */
    private DataThread mHandWriterDataLoad;
    private DataThread mHandWriterDataSave;

    private HapticEffectManager mImmEffectManager;

    private Pen mCurrentPen;
    private Eraser mCurrentEraser;

    private Paint mBitmapPaint;

    private int mPixelWidth;
    private int mPixelHeight;

    /**
     * Shapes keyed by shape id, which is the creation time in milliseconds. Hidden shapes stay in
     * the list with visible set to false, which lets removeShape and restoreShape toggle them
     * instead of deleting them.
     */
    private LongSparseArray<ShapeParcel> mShapeList;
    /**
     * Clipped lasso bitmaps keyed by bitmapKey, read back by drawBitmap when a
     * SHAPE_TYPE_LASSO_CLIP_BITMAP parcel is drawn or replayed.
     */
    private BitmapLruCache mBitmapCache;

    /**
     * mInvalidateRect is touched only by the render thread. mBmpRect holds the full page bounds
     * once initCanvas has run.
     */
    private Rect mInvalidateRect = new Rect();
    private Rect mBmpRect = new Rect();

    /**
     * The foreground bitmap is recycled only inside synchronized(this), the same lock the render
     * thread holds while copying it to the surface.
     */
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Bitmap mBakBitmap;
    private Canvas mBakCanvas;

    /**
     * Holds width * height ints with rows spaced by mPixelWidth, so any sub-rectangle of the page
     * fits when copied between bitmaps.
     */
    private int[] mPixelCopyBuffer;

    private boolean mEraseMode = false;
    private boolean mIsDrawing = false;

    /**
     * Count of page changes in progress. changePage(true) raises it and loadedPage lowers it.
     * handleTouchEvent ignores input while it is above zero, and loadBitmap snapshots the
     * background only when it is zero.
     */
    private int mChangingPage = 0;
    private HandWriterViewCallback mHandWriterViewCallback;

    private boolean mHapticOn = false;
    private RenderThread mRenderer;

    public HandWriterView(Context context) {
        super(context);
        init(context);
    }

    public HandWriterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HandWriterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public HandWriterView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * The haptic preference is read once and then kept current by a listener. The render thread
     * starts at once but blocks in run until onSurfaceTextureAvailable hands it a texture.
     */
    private void init(Context context) {
        sDrawThreshold = DEFAULT_DRAW_THRESHOLD;

        setFocusable(true);
        mContext = context.getApplicationContext();

        mShapeList = new LongSparseArray<ShapeParcel>();
        mBitmapCache = new BitmapLruCache(5 * 1024 * 1024, context);

        if (GlobalApp.isImmVibeSupported()) {
            mImmEffectManager = new HapticEffectManager(context);

            SharedPreferences prefs = NotePreferences.getPreferences(mContext);
            mHapticOn = NotePreferences.getBooleanPref(mContext, "haptic_on", true);
            prefs.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(
                        SharedPreferences sharedPreferences, String key) {
                    // The key is matched without regard to case, and the value is re-read from
                    // preferences rather than taken from the callback argument.
                    if (key.equalsIgnoreCase("haptic_on")) {
                        mHapticOn = NotePreferences.getBooleanPref(mContext, "haptic_on", true);
                    }
                }
            });
        }

        mDirtyQueue = new ConcurrentLinkedQueue<Rect>();
        // Non-opaque, so transparent page pixels show whatever lies behind the view.
        setOpaque(false);
        mRenderer = new RenderThread(mDirtyQueue);
        mRenderer.start();
        // The render thread receives the texture lifecycle callbacks, which start and stop its
        // drawing loop.
        setSurfaceTextureListener(mRenderer);
    }

    public Bitmap getHandWriterBitmap() {
        return mBitmap;
    }

    /**
     * Releases the bitmaps, tools and queue. The foreground bitmap is recycled under the view lock
     * so the render thread never copies it while it is being recycled; the render thread also
     * checks isRecycled under that lock.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NoteLog.debug(4, "onDetachedFromWindow()");
        mContext=null;

        if (GlobalApp.isImmVibeSupported() && mImmEffectManager != null) {
            mImmEffectManager.onDestroy();
            mImmEffectManager = null;
        }

        synchronized (this) {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
                mBitmap = null;
                mCanvas = null;
            }
        }

        if (mBakBitmap != null && !mBakBitmap.isRecycled()) {
            mBakBitmap.recycle();
            mBakBitmap = null;
            mBakCanvas = null;
        }

        if (mCurrentPen != null) {
            mCurrentPen.flush();
            mCurrentPen = null;
        }

        if (mCurrentEraser != null) {
            mCurrentEraser.flush();
            mCurrentEraser = null;
        }

        if (mDirtyQueue != null) {
            mDirtyQueue.clear();
            mDirtyQueue = null;
        }

        mShapeList.clear();
        mPixelCopyBuffer=null;
    }

    /**
     * A new pen instance is made only when the type changes, and the old one is flushed first. For
     * the same type, width and color are updated in place. Haptic feedback is told about the new
     * pen only when haptics are on.
     */
    public void setPen(int penType, int color, int penWidth) {
        if (mCurrentPen == null) {
            mCurrentPen = Pen.getPen(mContext, penType, penWidth, color);
        } else {
            int type = mCurrentPen.getPenType();
            if (type != penType) {
                if (mCurrentPen != null) {
                    mCurrentPen.flush();
                    mCurrentPen = null;
                }
                mCurrentPen = Pen.getPen(mContext, penType, penWidth, color);
            } else {
                mCurrentPen.setStrokeWidth(penWidth);
                mCurrentPen.setStrokeColor(color);
            }
        }
        if (mHapticOn) {
            mImmEffectManager.setActivePen(penType, penWidth);
        }
    }

    public void setDrawThreshold(int threshold) {
        sDrawThreshold = threshold;
    }

    /**
     * Returns the ids of visible shapes in ascending order, which is creation order because ids
     * are timestamps. For example, ids 300 (hidden), 100 and 200 give [100, 200].
     */
    public List<Long> getAvailableSahpeKeyList() {
        List<Long> keylist = new ArrayList<Long>();
        ShapeParcel parcel;
        int count = mShapeList.size();

        for (int i = 0; i < count ; i++) {
            parcel = mShapeList.valueAt(i);
            if (parcel != null && parcel.visible) {
                keylist.add(parcel.shapeId);
            }
        }

        Collections.sort(keylist);
        return keylist;
    }

    /**
     * Same filter as the key list, but returns the parcels. Ascending id order matters because
     * redrawRect replays in this order and an eraser must clear only the shapes drawn before it.
     */
    public List<ShapeParcel> getAvailableShapeParcelList() {
        List<ShapeParcel> shapeList = new ArrayList<ShapeParcel>();
        ShapeParcel parcel;
        int count = mShapeList.size();

        for (int i = 0; i < count ; i++) {
            parcel = mShapeList.valueAt(i);
            if (parcel != null && parcel.visible) {
                shapeList.add(parcel);
            }
        }

        Collections.sort(shapeList,new Comparator<ShapeParcel>() {
            @Override
            public int compare(ShapeParcel lhs, ShapeParcel rhs) {
                long l = lhs.shapeId;
                long r = rhs.shapeId;
                if (l > r) {
                    return 1;
                }

                if (l < r) {
                    return -1;
                }
                return 0;
            }
        });

        return shapeList;
    }

    /**
     * LongSparseArray.put replaces any parcel already stored under the same key.
     */
    public void addShapeToList(long timeStamp, ShapeParcel shapeParcel) {
        mShapeList.put(timeStamp, shapeParcel);
    }

    public void removeShapeFromList(long timeStamp) {
        mShapeList.remove(timeStamp);
    }

    public ShapeParcel getShapeParcel(long timeStamp) {
        return mShapeList.get(timeStamp);
    }

    public void setShapeParcelVisible(long timeStamp, boolean visible) {
        ShapeParcel shapeParcel = mShapeList.get(timeStamp);
        if (shapeParcel != null) {
            shapeParcel.visible = visible;
        }
    }

    /**
     * Hides the shape, then rebuilds its bounds from the background layer plus the remaining
     * visible shapes, so shapes that overlap it reappear correctly.
     */
    public void removeShape(long shapeId) {
        ShapeParcel shapeParcel;

        shapeParcel = mShapeList.get(shapeId);
        if (shapeParcel != null) {
            shapeParcel.visible = false;
            redrawRect(shapeParcel.drawingBounds);
        }
    }

    /**
     * Marks the shape visible and draws only that shape over the current foreground; the region is
     * not replayed.
     */
    public void restoreShape(long shapeId) {
        ShapeParcel shapeParcel;

        shapeParcel = mShapeList.get(shapeId);
        if (shapeParcel != null) {
            shapeParcel.visible = true;
            drawShape(LAYER_FORE, shapeParcel);
        }
    }

    /**
     * In erase mode with haptics on, switches haptic feedback to the eraser setting.
     */
    public void setEraseMode(boolean erase) {
        mEraseMode = erase;
        if (mEraseMode && mHapticOn) {
            mImmEffectManager.setActivePen(0, 5.0f);
        }
    }

    /**
     * Creates the eraser lazily. doEraseHandler uses mCurrentEraser without a null check, so this
     * must run before erase-mode input arrives.
     */
    public void setEraseWidth(int width) {
        if (mCurrentEraser == null) {
            mCurrentEraser = new Eraser();
        }

        mCurrentEraser.setStrokeWidth(width);
        if (mEraseMode && mHapticOn) {
            mImmEffectManager.setActivePen(0, width);
        }
    }

    public boolean getEraseMode() {
        return mEraseMode;
    }

    public boolean isDrawing() {
        return mIsDrawing;
    }

    /**
     * Clears the rectangle on the given canvas, then copies the same pixels from the background
     * bitmap into mBitmap through the shared buffer. The copy area is clamped to the bitmap. For a
     * 1000x1500 page and the rect (-10,-5,50,2000): left 0, top 0, width 50 - 0 = 50, and since
     * bottom exceeds 1500, height 1500 - 0 = 1500.
     */
    private void clearRect(Canvas canvas, Rect rect) {
        canvas.save();
        canvas.clipRect(rect);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.restore();

        int left = Math.max(0, rect.left);
        int top = Math.max(0, rect.top);
        int right = rect.right;
        int bottom = Math.max(0, rect.bottom);

        int width;
        if (right > mBakBitmap.getWidth()) {
            width = mBakBitmap.getWidth() - left;
        } else {
            width = right - left;
        }

        int height;
        if (bottom > mBakBitmap.getHeight()) {
            height = mBakBitmap.getHeight() - top;
        } else {
            height = bottom - top;
        }

        // Both calls use mPixelWidth as the row stride, so the pixels read land at the same buffer
        // offsets they are written back from.
        mBakBitmap.getPixels(mPixelCopyBuffer, 0, mPixelWidth, left, top, width, height);
        mBitmap.setPixels(mPixelCopyBuffer, 0, mPixelWidth, left, top, width, height);
    }

    /**
     * Restores the region from the background, then replays every visible shape that intersects
     * it, in id order, clipped to the region. The region is queued for display once, after all the
     * shapes are drawn.
     */
    private void redrawRect(Rect rect) {
        clearRect(mCanvas, rect);

        mCanvas.save();
        mCanvas.clipRect(rect);

        final List<ShapeParcel> shapeList = getAvailableShapeParcelList();
        for (ShapeParcel parcel : shapeList){
            final Rect rect2 = parcel.drawingBounds;

            if (Rect.intersects(rect, rect2)) {
                // Lasso parcels use the foreground layer directly. clearRegion and drawBitmap save
                // and restore the canvas themselves, so they stay inside this clip.
                if (parcel.shapeType == ShapeConstants.SHAPE_TYPE_LASSO_CLEAR_REGION) {
                    final Region clipRegion = ((Lasso.ClearLassoRegionParcel) parcel).clipRegion;
                    clearRegion(LAYER_FORE, clipRegion);
                } else if (parcel.shapeType == ShapeConstants.SHAPE_TYPE_LASSO_CLIP_BITMAP) {
                    final long bitmapKey = ((Lasso.ClipLassoBitmapParcel) parcel).bitmapKey;
                    drawBitmap(LAYER_FORE, bitmapKey, parcel.drawingBounds.left, parcel.drawingBounds.top);
                } else {
                    final Shape shape = parcel.getShapeInstance(mContext, parcel);
                    // Erasers render with their own transfer mode so they still clear. Every other
                    // shape is forced to SRC_OVER for the replay, and its previous mode is put
                    // back afterwards so the shape's paint keeps its own setting.
                    if (shape instanceof Eraser || shape instanceof FullPageEraser) {
                        shape.render(mCanvas);
                    } else {
                        final Paint strokePen = shape.getStrokePen();
                        final Xfermode oldMode = strokePen.getXfermode();
                        strokePen.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                        if (shape instanceof Pen) {
                            ((Pen) shape).renderUseHistory(mCanvas);
                        } else {
                            shape.render(mCanvas);
                        }
                        strokePen.setXfermode(oldMode);
                    }
                    // Each replayed instance is flushed after drawing, as drawShape does too.
                    shape.flush();
                }
            }
        }

        mCanvas.restore();

        invalidateDirty(rect);
    }

    public Rect getDrawingRect() {
        return new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
    }

    /**
     * Nothing is drawn if the key is not in the cache. The clip limits drawing to the bitmap's own
     * bounds at (left, top). The caller must queue any invalidation.
     */
    public void drawBitmap(int layer, long bitmapKey, int left, int top) {
        final Bitmap bitmap = mBitmapCache.get(bitmapKey);

        if (bitmap != null) {
            if (layer == LAYER_FORE) {
                mCanvas.save();
                mCanvas.clipRect(left, top, left + bitmap.getWidth(), top+bitmap.getHeight());
                mCanvas.drawBitmap(bitmap, left, top, mBitmapPaint);
                mCanvas.restore();
            } else if (layer == LAYER_BAK) {
                mBakCanvas.save();
                mBakCanvas.clipRect(left, top, left + bitmap.getWidth(), top+bitmap.getHeight());
                mBakCanvas.drawBitmap(bitmap, left, top, mBitmapPaint);
                mBakCanvas.restore();
            }
        }
    }

    /**
     * Clears the area inside the region's outline to transparent. It queues no dirty rectangle
     * itself.
     */
    public void clearRegion(int layer, Region clearRegion) {
        if (layer == LAYER_FORE) {
            mCanvas.save();
            mCanvas.clipPath(clearRegion.getBoundaryPath());
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            mCanvas.restore();
        } else if (layer == LAYER_BAK) {
            mBakCanvas.save();
            mBakCanvas.clipPath(clearRegion.getBoundaryPath());
            mBakCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            mBakCanvas.restore();
        }
    }

    /**
     * Copies clipRect out of the foreground, clears everything outside the region, and stores the
     * result in the cache under bitmapKey. clipRect must lie inside the page, because
     * Bitmap.getPixels throws for areas outside the bitmap.
     */
    public void clipToBitmapCache(Region clipRegion, Rect clipRect, long bitmapKey) {
        // Copy bitmap
        mBitmap.getPixels(mPixelCopyBuffer, 0, mPixelWidth, clipRect.left, clipRect.top, clipRect.width(), clipRect.height());
        final Bitmap clipBitmap = NativeBitmap.createNativeBitmap(clipRect.width(), clipRect.height(), Bitmap.Config.ARGB_8888).getBitmap();
        clipBitmap.setPixels(mPixelCopyBuffer, 0, mPixelWidth, 0, 0, clipRect.width() , clipRect.height());

        final Canvas canvas = new Canvas();
        canvas.setBitmap(clipBitmap);

        // Clear everything outside the clip region
        canvas.save();
        // Moves the region into clip-bitmap coordinates for the clip, then back again, so the
        // caller's region ends unchanged. With clipRect.left 100 and top 40, the page point
        // (130,60) becomes (30,20).
        clipRegion.translate(-clipRect.left, -clipRect.top);
        canvas.clipPath(clipRegion.getBoundaryPath(), Region.Op.DIFFERENCE);
        clipRegion.translate(clipRect.left, clipRect.top);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.restore();

        // Detaches the bitmap from the canvas before the bitmap is cached and recycled.
        canvas.setBitmap(null);
        // The cache gets an immutable copy, so recycling clipBitmap just after this does not
        // affect the cached entry.
        addToBitmapCache(bitmapKey, clipBitmap);

        if (clipBitmap != null) {
            clipBitmap.recycle();
        }
    }

    public void addToBitmapCache(long bitmapKey, Bitmap clipBitmap) {
        NoteLog.info("put clipped bitmap to cache (key:" + bitmapKey + ")");
        mBitmapCache.put(bitmapKey, clipBitmap.copy(Bitmap.Config.ARGB_8888, false));
    }

    public void removeFromBitmapCache(long bitmapKey) {
        NoteLog.info("remove clipped bitmap frome cache (key:" + bitmapKey + ")");
        mBitmapCache.remove(bitmapKey);
    }

    public Bitmap getFromBitmapCache(long bitmapKey) {
       return mBitmapCache.get(bitmapKey);
    }

    /**
     * Dispatches like redrawRect but onto the chosen layer, clipped to the parcel's bounds. Only
     * the foreground is queued for display, because the background is never shown. If
     * getShapeInstance returns null, the method returns before queuing anything.
     */
    public void drawShape(int layer, ShapeParcel shapeParcel) {
        if (shapeParcel.shapeType == ShapeConstants.SHAPE_TYPE_LASSO_CLEAR_REGION) {
            final Region clipRegion = ((Lasso.ClearLassoRegionParcel) shapeParcel).clipRegion;
            clearRegion(layer, clipRegion);
        } else if (shapeParcel.shapeType == ShapeConstants.SHAPE_TYPE_LASSO_CLIP_BITMAP) {
            final long bitmapKey = ((Lasso.ClipLassoBitmapParcel) shapeParcel).bitmapKey;
            drawBitmap(layer, bitmapKey, shapeParcel.drawingBounds.left, shapeParcel.drawingBounds.top);
        } else {
            final Shape shape = shapeParcel.getShapeInstance(mContext, shapeParcel);
            if (shape == null) return;

            if (layer == LAYER_FORE) {
                mCanvas.save();
                mCanvas.clipRect(shapeParcel.drawingBounds);
                if (shape instanceof Pen) {
                    ((Pen) shape).renderUseHistory(mCanvas);
                } else {
                    shape.render(mCanvas);
                }
                mCanvas.restore();
            } else if (layer == LAYER_BAK) {
                mBakCanvas.save();
                mBakCanvas.clipRect(shapeParcel.drawingBounds);
                if (shape instanceof Pen) {
                    ((Pen) shape).renderUseHistory(mBakCanvas);
                } else {
                    shape.render(mBakCanvas);
                }
                mBakCanvas.restore();
            }
            shape.flush();
        }

        if (layer == LAYER_FORE) {
            invalidateDirty(shapeParcel.drawingBounds);
        }
    }

    /**
     * Empties the shape list and both layers. loadBitmap passes false because it draws and queues
     * the full page itself afterwards.
     */
    public void clearView(boolean invalidate) {
        mShapeList.clear();
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mBakCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        if (invalidate) {
            invalidateDirty(mBmpRect);
        }
    }

    /**
     * Runs clearView(true) later on the handler's thread. It is skipped there if the canvas or
     * queue no longer exists.
     */
    public void postClearView() {
        Message msg = mHandler.obtainMessage(MESSAGE_CLEAR_HANDWRITER);
        mHandler.sendMessage(msg);
    }

    /**
     * Draws a full-page eraser, records it as a new shape and hides every shape that was visible
     * before. A later replay therefore starts from the eraser. Returns the eraser's id so it can
     * be hidden or restored like any other shape.
     */
    public long eraseView() {
        final FullPageEraser fullErase = new FullPageEraser();
        fullErase.setPageSize(mPixelWidth, mPixelHeight);

        // Render to canvas
        fullErase.render(mCanvas);
        invalidateDirty(mBmpRect);

        // Get a parcel of the eraser.
        final ShapeParcel shapeParcel = fullErase.getParcel();
        shapeParcel.shapeId = System.currentTimeMillis();
        fullErase.flush();

        // Hide all currently shapes
        final List<Long> availableShapeIds = getAvailableSahpeKeyList();
        for (long shapeId : availableShapeIds) {
            mShapeList.get(shapeId).visible = false;
        }

        // Register eraser node.
        addShapeToList(shapeParcel.shapeId, shapeParcel);

        return shapeParcel.shapeId;
    }

    /**
     * A view that never started a load counts as finished.
     */
    public boolean isLoadFinished() {
        return mHandWriterDataLoad == null || mHandWriterDataLoad.isFinished();
    }

    /**
     * A view that never started a save counts as finished.
     */
    public boolean isSaveFinished() {
        return mHandWriterDataSave == null || mHandWriterDataSave.isFinished();
    }

    /**
     * Hands the bitmap to the handler, so loadBitmap runs on the handler's thread and not on the
     * calling thread.
     */
    public void loadHandWriterData(Bitmap bitmap) {
        Message msg = mHandler.obtainMessage(MESSAGE_LOAD_HANDWRITER, bitmap);
        mHandler.sendMessage(msg);
    }

    /**
     * Clears both layers, then scales the given bitmap to the full page. It recycles the given
     * bitmap afterwards, so callers must not use it again. The background is snapshotted only when
     * no page change is pending. onLoadBitmapFinished fires before the bitmap is drawn.
     */
    public void loadBitmap(Bitmap bitmap) {
        clearView(false);
        if(mHandWriterViewCallback!=null) {
            mHandWriterViewCallback.onLoadBitmapFinished();
        }
        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect dst = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mCanvas.drawBitmap(bitmap, src, dst, mBitmapPaint);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        if (mChangingPage == 0)
            loadedPage();

        invalidateDirty(mBmpRect);
    }

    /**
     * Replaces the background layer with a mutable copy of the current foreground, so later
     * clearRect calls restore the page as loaded. It then ends one page change.
     */
    public void loadedPage() {
        if (mBakBitmap != null && !mBakBitmap.isRecycled()) {
            mBakBitmap.recycle();
        }

        mBakBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
        mBakCanvas = new Canvas(mBakBitmap);

        changePage(false);
    }

    /**
     * Synchronized counter that never drops below zero. Each time it is at zero after the update,
     * onChangePageFinished is called; the callback is not null-checked, so it must be set. Two
     * changePage(true) calls followed by two loadedPage calls fire the callback only on the
     * second.
     */
    public synchronized void changePage(boolean change) {
        if (change == true) {
            mChangingPage++;
        } else{
            if (mChangingPage > 0)
                mChangingPage--;
        }

        if (mChangingPage == 0) {
            mHandWriterViewCallback.onChangePageFinished();
        }
    }

    /**
     * Rebuilds both layers at the new page size. For an existing page it starts a loader and
     * interrupts any load still running. A new page stays blank, with a blank background.
     */
    public void load(String fullpath, boolean isNew, int pageWidth, int pageHeight) {
        destoryCanvas();
        initCanvas(pageWidth, pageHeight);

        if (!isNew) {
            if (mHandWriterDataLoad != null && !mHandWriterDataLoad.isFinished()) {
                mHandWriterDataLoad.interrupt();
            }
            mHandWriterDataLoad = new HandWriterDataLoad(this, fullpath);
            mHandWriterDataLoad.start();
        }
    }

    /**
     * Starts saving the foreground bitmap. handleTouchEvent ignores input until isSaveFinished, so
     * strokes are not drawn into the bitmap during the save.
     */
    public void save(String fullpath) {
        if (mHandWriterDataSave != null && !mHandWriterDataSave.isFinished()) {
            mHandWriterDataSave.interrupt();
        }

        mHandWriterDataSave = new HandWriterDataSave(mBitmap, fullpath);
        mHandWriterDataSave.start();
    }

    /**
     * Discards a stroke in progress by rebuilding its bounds from the background and the recorded
     * shapes. Strokes with fewer than two points trigger no redraw. When no pointer is tracked, it
     * does nothing.
     */
    public void cancelShape() {
        if (mPenPointerId == -1) {
            return;
        }

        if (mHapticOn) {
            mImmEffectManager.stopAllEffects();
        }
        mPenPointerId = -1;
        mIsDrawing = false;

        if (mCurrentPen != null
                && mCurrentPen.getPointCount() >= 2
                && !mEraseMode) {
            redrawRect(mCurrentPen.getDrawingBounds());
        } else if (mCurrentEraser != null
                && mCurrentEraser.getPointCount() >= 2
                && mEraseMode){
            redrawRect(mCurrentEraser.getDrawingBounds());
        }
    }

    /**
     * Ends the stroke and registers its parcel, unless the parcel lies mostly above the page.
     * Bounds top -30, bottom 10: centerY is -10, so the parcel is dropped. Top -30, bottom 50:
     * centerY is 10, so it is kept. A top below 0 with bottom exactly 0 is kept. Returns whether
     * the parcel was registered.
     */
    private boolean finishDrawing() {
        boolean result=false;
        mPenPointerId = -1;
        mIsDrawing = false;

        // Add new shape to shapelist.
        final ShapeParcel shapeParcel  =
                mEraseMode ? mCurrentEraser.getParcel() : mCurrentPen.getParcel();
        if (shapeParcel.drawingBounds.top < 0 &&
                (shapeParcel.drawingBounds.bottom < 0 ||
                (shapeParcel.drawingBounds.bottom > 0 && shapeParcel.drawingBounds.centerY() <= 0))) {
            // Shapes lying above the page are not registered
        } else {
            shapeParcel.shapeId = System.currentTimeMillis();
            addShapeToList(shapeParcel.shapeId, shapeParcel);
            if (mHandWriterViewCallback != null) {
                mHandWriterViewCallback.onShapeAdd(shapeParcel.shapeId);
            }
            result=true;
        }
        return result;
    }

    /**
     * DOWN starts a new path and renders without queuing. MOVE queues the drawing bounds only when
     * appendPoint reports a change. UP appends the last point with the final flag and registers
     * the shape. Other actions return false.
     */
    private boolean doEraseHandler(int action) {
        boolean result = true;
        if (action == MotionEvent.ACTION_MOVE) {
            if (mCurrentEraser.appendPoint(mX, mY, mPressure, false)) {
                mCurrentEraser.render(mCanvas);
                invalidateDirty(mCurrentEraser.getDrawingBounds());
            }

            // Once the movement passes the threshold, a later cancel finishes the stroke instead
            // of discarding it.
            if (!mIsDrawing && (mCurrentEraser.getDeltaX() > sDrawThreshold || mCurrentEraser.getDeltaY() > sDrawThreshold)) {
                mIsDrawing = true;
            }

        } else if (action == MotionEvent.ACTION_DOWN) {
            mCurrentEraser.resetPath();
            mCurrentEraser.appendPoint(mX, mY, mPressure, false);
            mCurrentEraser.render(mCanvas);
        } else if (action == MotionEvent.ACTION_UP) {
            mCurrentEraser.appendPoint(mX, mY, mPressure, true);
            mCurrentEraser.render(mCanvas);

            if (finishDrawing()) {
                invalidateDirty(mCurrentEraser.getDrawingBounds());
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Same flow as the eraser, with the added startDraw, endDraw and drag head and tail steps.
     * Only getRenderRange is queued, not the full stroke bounds. CANCEL discards the stroke
     * through cancelShape.
     */
    private boolean doFreeHandHandler(int action) {
        boolean result = true;
        if (action == MotionEvent.ACTION_MOVE) {
            if (mCurrentPen.appendPoint(mX, mY, mPressure, false)) {
                mCurrentPen.render(mCanvas);
                invalidateDirty(mCurrentPen.getRenderRange());
            }

            if (!mIsDrawing && (mCurrentPen.getDeltaX() > sDrawThreshold || mCurrentPen.getDeltaY() > sDrawThreshold)) {
                mIsDrawing = true;
            }

        } else if (action == MotionEvent.ACTION_DOWN) {
            mCurrentPen.resetPath();
            mCurrentPen.appendPoint(mX, mY, mPressure, false);
            mCurrentPen.startDraw();
            mCurrentPen.render(mCanvas);
            mCurrentPen.resetDragHead();

        } else if (action == MotionEvent.ACTION_UP) {
            mCurrentPen.appendPoint(mX, mY, mPressure, true);
            mCurrentPen.endDraw();
            mCurrentPen.render(mCanvas);
            mCurrentPen.resetDragTail();

            if (finishDrawing()) {
                invalidateDirty(mCurrentPen.getRenderRange());
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            cancelShape();
            result = false;
        }  else {
            result = false;
        }

        return result;
    }

    /**
     * Chooses the pointer whose events handleTouchEvent processes. Events without that pointer are
     * ignored, so this must be set before the stroke's DOWN is handled.
     */
    public void setPointerId(int id) {
        mPenPointerId = id;
    }

    public void invalidateScale() {
        invalidateDirty(mBmpRect);
    }

    /**
     * Queues a copy, because callers pass rectangles that keep changing, such as live drawing
     * bounds, and the render thread reads them later on another thread.
     */
    private void invalidateDirty(Rect dirty){
        mDirtyQueue.add(new Rect(dirty));
    }

    /**
     * Waits for a surface texture, redraws while it exists, waits again after it is destroyed, and
     * exits once halt is called.
     */
    private class RenderThread extends Thread implements TextureView.SurfaceTextureListener {

        private Object mLock = new Object();
        private boolean mDone = false;
        private SurfaceTexture mSurfaceTexture;
        private ConcurrentLinkedQueue<Rect> mQueue;

        RenderThread(ConcurrentLinkedQueue<Rect> dirtyQueue) {
            mQueue = dirtyQueue;
        }

        @Override
        public void run() {
            do {
                SurfaceTexture surfaceTexture = null;

                // Latch the SurfaceTexture when it becomes available.  We have to wait for
                // the TextureView to create it.
                synchronized (mLock) {
                    // The loop guards against spurious wakeups and also ends the wait when halt
                    // sets mDone.
                    while (!mDone && (surfaceTexture = mSurfaceTexture) == null) {
                        try {
                            mLock.wait();
                        } catch (InterruptedException ie) {
                            throw new RuntimeException(ie);     // not expected
                        }
                    }
                    if (mDone) {
                        break;
                    }
                }
                NoteLog.debug(1, "Got surfaceTexture=" + surfaceTexture);
                doDraw();
            } while (!mDone);

            NoteLog.debug(1, "Renderer thread exiting");
        }

        /**
         * Draws the queued dirty regions until the SurfaceTexture goes away
         * or the surface can no longer be drawn.
         * Do not call this directly; it will be invoked from run().
         */
        private void doDraw() {
            Surface surface;
            synchronized (mLock) {
                final SurfaceTexture surfaceTexture = mSurfaceTexture;
                if (surfaceTexture == null) {
                    NoteLog.debug(4, "surfaceTexture null on entry");
                    return;
                }
                surface = new Surface(surfaceTexture);
            }

            // Each pass first checks that the texture still exists, so onSurfaceTextureDestroyed
            // ends this loop and run goes back to waiting.
            while (true) {
                synchronized (mLock) {
                    if (mSurfaceTexture == null) {
                        break;
                    }
                }

                // Latch all available rect (invalidate part)
                Rect dirtyRect;
                // Merges all pending rectangles into one union. For example, (0,0,10,10) and
                // (50,50,60,60) give (0,0,60,60).
                while ((dirtyRect = mQueue.poll()) != null) {
                    mInvalidateRect.union(dirtyRect);
                }

                // Invalidate
                if (!mInvalidateRect.isEmpty() &&
                        mInvalidateRect.width() > 0 && mInvalidateRect.height() > 0) {
                    mInvalidateRect.setEmpty();
                } else {
                    continue;
                }

                // Clear the background before drawing the bitmap.
                Canvas canvas = null;
                try {
                    // Locks the full page area of the surface. A null canvas ends the loop.
                    canvas = surface.lockCanvas(mBmpRect);
                    if (canvas == null) {
                        NoteLog.debug(4, "canvas is null");
                        break;
                    }

                    canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);

                    // Uses the same lock as destoryCanvas and onDetachedFromWindow, so the bitmap
                    // cannot be recycled during the copy.
                    synchronized (HandWriterView.this) {
                        if (mBitmap != null && !mBitmap.isRecycled()) {
                            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
                        }
                    }

                    // The eraser range is drawn only onto the surface, never into the page bitmap,
                    // and only while a stroke is in progress.
                    if (mEraseMode && mPenPointerId != -1){
                        mCurrentEraser.drawEraseRange(canvas);
                    }

                } catch (IllegalArgumentException ex) {
                    NoteLog.debug(
                            2,"lockCanvas failed: " + ex.getMessage());
                    break;
                } finally {
                    if (canvas != null) {
                        try {
                            surface.unlockCanvasAndPost(canvas);
                        } catch (IllegalArgumentException ex) {
                            NoteLog.debug(
                                    2,"unlockCanvasAndPost failed: " + ex.getMessage());
                            break;  // assume surface abandoned
                        }
                    }
                }
            }

            // Released on every exit from the loop. A new Surface is made on the next doDraw.
            surface.release();
        }

        /**
         * Wakes a thread waiting in run. A thread inside doDraw's loop stops only after that loop
         * ends, for example when the texture is destroyed.
         */
        public void halt() {
            synchronized (mLock) {
                mDone = true;
                mLock.notify();
            }
        }

        public boolean hasValidSurfaceTexture() {
            return mSurfaceTexture != null;
        }

        /**
         * Queues the full page so the first frame appears even before any edit, then publishes the
         * texture and wakes the thread.
         */
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            NoteLog.debug(1, "width:" + width + " height:" + height);
            invalidateDirty(mBmpRect);
            synchronized (mLock) {
                mSurfaceTexture = surface;
                mLock.notify();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // Ignored.
        }

        /**
         * Clearing the texture under the lock ends doDraw's loop. Returning true lets the
         * TextureView release the SurfaceTexture.
         */
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            NoteLog.debug(1, "");
            synchronized (mLock) {
                mSurfaceTexture = null;
            }
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // Ignored.
        }
    };

    public void stopRendering(){
        if (mRenderer != null) {
            mRenderer.halt();
            mRenderer = null;
        }
    }

    /**
     * Ignores events that lack the tracked pointer, and events during a page change or an
     * unfinished save. When the surface is missing, the event is treated as a cancel: a stroke
     * still under the threshold is discarded, and a longer one is turned into ACTION_UP so it is
     * kept.
     */
    public boolean handleTouchEvent(MotionEvent event,boolean isCancel) {
        boolean result = true;
        int pid = event.findPointerIndex(mPenPointerId);
        if (pid == -1) {
            return result;
        }

        if (mChangingPage > 0 || !isSaveFinished()) {
            return result;
        }

        mX = event.getX(pid);
        mY = event.getY(pid);
        mPressure = event.getPressure(pid);
        int toolType = event.getToolType(pid);
        // Only stylus input keeps its measured pressure.
        if (toolType == MotionEvent.TOOL_TYPE_STYLUS) {
            // Pen
            mPressure = event.getPressure(pid);
        } else {
            // Finger and palm
            mPressure = PRESSURE_UNIT;
        }
        int action = event.getActionMasked();

        if (!mRenderer.hasValidSurfaceTexture()) {
            isCancel = true;
        }

        if (isCancel) {
            if (!mIsDrawing) {
                cancelShape();
                return result;
            } else {
                // The handlers read the action through getActionMasked, so this rewrite makes them
                // take the UP path.
                event.setAction(MotionEvent.ACTION_UP);
            }
        }

        if (mHapticOn) {
            mImmEffectManager.onMotionEvent(event);
        }

        if (mEraseMode) {
            result = doEraseHandler(event.getActionMasked());
        } else {
            result = doFreeHandHandler(event.getActionMasked());
        }

        // Puts the original action back so the caller sees the event unchanged.
        event.setAction(action);

        return result;
    }

    /**
     * Allocates both layers, the copy buffer and the page rect at the given size, then queues the
     * whole page. The paint dithers and filters bitmaps, which matters when loadBitmap scales a
     * loaded page.
     */
    private void initCanvas(int pageWidth, int pageHeight) {
        mPixelWidth = pageWidth;
        mPixelHeight = pageHeight;

        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        mBitmapPaint.setFilterBitmap(true);
        mBitmap = initBitmap(mPixelWidth, mPixelHeight, mBitmapPaint);
        mBakBitmap = initBitmap(mPixelWidth, mPixelHeight, mBitmapPaint);
        mCanvas = new Canvas(mBitmap);
        mBakCanvas = new Canvas(mBakBitmap);
        mPixelCopyBuffer = new int[mPixelWidth * mPixelHeight];

        mBmpRect.set(0, 0, mPixelWidth, mPixelHeight);
        invalidateDirty(mBmpRect);
    }

    /**
     * Recycles the foreground under the view lock, for the same reason as in onDetachedFromWindow.
     */
    private void destoryCanvas() {
        synchronized (this) {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
                mBitmap = null;
                mCanvas = null;
            }
        }

        if (mBakBitmap != null && !mBakBitmap.isRecycled()) {
            mBakBitmap.recycle();
            mBakBitmap = null;
            mBakCanvas = null;
        }

        mPixelCopyBuffer = null;
    }

    /**
     * Bitmap.createBitmap returns a mutable bitmap whose pixels start transparent, so a new page
     * begins empty.
     */
    private static Bitmap initBitmap(int width, int height, Paint paint) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        return bitmap;
    }

    private void doFps() {
        mFrameCount++;
        long now = System.currentTimeMillis();

        long delta = now - mDrawingTimeStamp;
        if (delta >= 100.0f) { // Update every 100 ms
            float fps = mFrameCount / (delta / 1000.0f);
            NoteLog.debug(4, "FPS: " + Math.round(fps));
            if (mHandWriterViewCallback != null) {
                Message msg = mHandler.obtainMessage(MESSAGE_UPDATE_FPS, Math.round(fps));
                mHandler.sendMessage(msg);
            }

            mDrawingTimeStamp = now;
            mFrameCount = 0;
        }
    }

    /**
     * Created without a Looper argument, so it runs on the thread that constructed the view. Load
     * and clear are skipped when the canvas or queue is missing, as before load or after detach.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_LOAD_HANDWRITER:
                if (mCanvas != null && mDirtyQueue != null) {
                    loadBitmap((Bitmap)msg.obj);
                }
                break;

            case MESSAGE_CLEAR_HANDWRITER:
                if (mCanvas != null && mDirtyQueue != null) {
                    clearView(true);
                }
                break;

            case MESSAGE_INVALIDATE:
                invalidateDirty((Rect)msg.obj);
                break;

            case MESSAGE_UPDATE_FPS:
                mHandWriterViewCallback.onUpdateFps((Integer) msg.obj);
                break;
            }

            return true;
        }
    });

    /**
     * Must be set before a page change completes, because changePage calls the callback without a
     * null check.
     */
    public void setHandWriterViewCallback(HandWriterViewCallback callback) {
        mHandWriterViewCallback = callback;
    }

    /**
     * onShapeAdd receives the id of each newly registered stroke. onLoadBitmapFinished fires after
     * the layers are cleared but before the loaded bitmap is drawn.
     */
    public interface HandWriterViewCallback {
        void onLoadBitmapFinished();
        void onChangePageFinished();
        void onShapeAdd(long shapeId);
        void onUpdateFps(int fps);
    }
}
