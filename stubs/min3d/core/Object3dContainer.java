// Stand-in for the min3d OpenGL renderer library (not served by any registry): a plain Java scene
// graph that keeps what the app sets and draws nothing.
package min3d.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import min3d.vos.Number3d;
import min3d.vos.Ray;
import min3d.vos.TextureVo;

import java.util.ArrayList;

/**
 * An object with children, drawn after itself in the order they were added. Touches go as in an
 * android ViewGroup: a press goes to the children under it, nearest first, and the child that
 * consumes it gets the rest of the gesture; if none does, the container handles it itself.
 */
public class Object3dContainer extends Object3d {
    private final ArrayList<Object3d> mChildren = new ArrayList<Object3d>();
    private Object3d mTouchTarget;
    private boolean mRenderCacheBuilder = false;
    private Bitmap mLayerBitmap;
    private String mLayerTextureId;

    public Object3dContainer(GContext context) {
        this(context, 0, 0);
    }

    /**
     * @param maxVertices the vertices of the container's own mesh, 0 for none
     */
    public Object3dContainer(GContext context, int maxVertices, int maxFaces) {
        super(context, maxVertices, maxFaces);
    }

    public void addChild(Object3d child) {
        if (child.mParent != null) {
            child.mParent.removeChild(child);
        }
        mChildren.add(child);
        child.mParent = this;
        if (mAttached) {
            child.dispatchAttached();
        }
        requestRender();
    }

    public boolean removeChild(Object3d child) {
        boolean removed = mChildren.remove(child);
        if (removed) {
            detach(child);
        }
        return removed;
    }

    public Object3d removeChildAt(int index) {
        Object3d child = mChildren.remove(index);
        detach(child);
        return child;
    }

    public void removeAllChildren() {
        while (!mChildren.isEmpty()) {
            removeChildAt(mChildren.size() - 1);
        }
    }

    private void detach(Object3d child) {
        child.mParent = null;
        child.dispatchDetached();
        requestRender();
    }

    public int numChildren() {
        return mChildren.size();
    }

    /**
     * Returns null for an index out of range.
     */
    public Object3d getChildAt(int index) {
        return index >= 0 && index < mChildren.size() ? mChildren.get(index) : null;
    }

    public Object3d getChildByName(String name) {
        for (Object3d child : mChildren) {
            if (name.equals(child.name())) {
                return child;
            }
        }
        return null;
    }

    Object3d[] children() {
        return mChildren.toArray(new Object3d[mChildren.size()]);
    }

    @Override
    void dispatchAttached() {
        super.dispatchAttached();
        for (Object3d child : children()) {
            child.dispatchAttached();
        }
    }

    @Override
    void dispatchDetached() {
        super.dispatchDetached();
        for (Object3d child : children()) {
            child.dispatchDetached();
        }
    }

    /**
     * Where the children's origin sits in this container's coordinates; scroll containers move
     * it by their scroll.
     */
    protected void getChildOffset(Number3d offset) {
        offset.setAll(0, 0, 0);
    }

    /**
     * A render-cache builder draws the rendering caches of its render-cache-enabled children, shown
     * or not, into one layer texture when invalidated; the layer is drawn while the container is
     * VISIBLE.
     */
    public void enableRenderCacheBuilder(boolean enabled) {
        mRenderCacheBuilder = enabled;
        if (!enabled) {
            releaseLayer();
        }
        invalidate();
    }

    /**
     * Builds the layer of a render-cache builder: a bitmap from createTextureBitmap covering the
     * children, with each child's rendering cache drawn at its place. The layer it replaces goes
     * to releaseTextureBitmap.
     */
    @Override
    protected void onManageLayerTexture() {
        super.onManageLayerTexture();
        if (!mRenderCacheBuilder) {
            return;
        }
        float ratio = getGContext().getRenderer().getProjRatio(0);
        RectF bounds = null;
        for (Object3d child : mChildren) {
            RectF r = childBounds(child);
            if (bounds == null) {
                bounds = r;
            } else {
                bounds.union(r);
            }
        }
        int width = bounds != null ? Math.max(1, Math.round(bounds.width() / ratio)) : 1;
        int height = bounds != null ? Math.max(1, Math.round(bounds.height() / ratio)) : 1;
        Bitmap layer = createTextureBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(layer);
        for (Object3d child : mChildren) {
            Bitmap cache = child.getRenderingCache();
            if (child.isRenderCacheEnabled() && cache != null && !cache.isRecycled()) {
                RectF r = childBounds(child);
                canvas.drawBitmap(cache, null, new RectF((r.left - bounds.left) / ratio,
                        (bounds.bottom - r.bottom) / ratio, (r.right - bounds.left) / ratio,
                        (bounds.bottom - r.top) / ratio), null);
            }
        }
        releaseLayer();
        mLayerBitmap = layer;
        mLayerTextureId = "layer:" + System.identityHashCode(this);
        getGContext().getTexureManager().addTextureId(layer, mLayerTextureId);
        getTextures().add(new TextureVo(mLayerTextureId));
    }

    private RectF childBounds(Object3d child) {
        float w = child.getWidth() * child.scale().x / 2;
        float h = child.getHeight() * child.scale().y / 2;
        Number3d p = child.position();
        return new RectF(p.x - w, p.y - h, p.x + w, p.y + h);
    }

    private void releaseLayer() {
        if (mLayerBitmap != null) {
            getGContext().getTexureManager().deleteTexture(mLayerTextureId);
            getTextures().removeById(mLayerTextureId);
            Bitmap old = mLayerBitmap;
            mLayerBitmap = null;
            releaseTextureBitmap(old);
        }
    }

    /**
     * Called with a layer bitmap that is no longer used.
     */
    protected void releaseTextureBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    @Override
    public boolean dispatchTouchEvent(Ray ray, MotionEvent event, ArrayList<Object3d> picked) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mTouchTarget = null;
            if (picked != null) {
                ArrayList<Object3d> tried = new ArrayList<Object3d>();
                for (Object3d hit : picked) {
                    Object3d child = childToward(hit);
                    if (child != null && !tried.contains(child)) {
                        tried.add(child);
                        if (child.getVisibility() != View.GONE
                                && child.dispatchTouchEvent(ray, event, picked)) {
                            mTouchTarget = child;
                            return true;
                        }
                    }
                }
            }
            return performTouch(ray, event, picked);
        }
        Object3d target = mTouchTarget;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTouchTarget = null;
        }
        // A child taken out and put back during the gesture keeps it; one that is gone gets none.
        if (target != null && target.mParent == this) {
            return target.dispatchTouchEvent(ray, event, picked);
        }
        return performTouch(ray, event, picked);
    }

    /**
     * Sends a cancel to the child that has the gesture and forgets it.
     */
    protected void cancelTouchTarget(Ray ray, MotionEvent event, ArrayList<Object3d> picked) {
        Object3d target = mTouchTarget;
        mTouchTarget = null;
        if (target != null) {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            target.dispatchTouchEvent(ray, cancel, picked);
            cancel.recycle();
        }
    }

    /**
     * The child of this container that is hit or holds it, or null.
     */
    private Object3d childToward(Object3d hit) {
        for (Object3d o = hit; o != null; o = o.mParent) {
            if (o.mParent == this) {
                return o;
            }
        }
        return null;
    }
}
