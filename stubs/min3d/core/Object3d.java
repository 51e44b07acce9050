// Stand-in for the min3d OpenGL renderer library (not served by any registry): a plain Java scene
// graph that keeps what the app sets and draws nothing.
package min3d.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import min3d.listeners.OnClickListener;
import min3d.listeners.OnLongClickListener;
import min3d.listeners.OnTouchListener;
import min3d.util.GLHandler;
import min3d.util.Utils;
import min3d.vos.Color4;
import min3d.vos.GLConfiguration;
import min3d.vos.Number3d;
import min3d.vos.Ray;
import min3d.vos.TextureVo;

import java.util.ArrayList;

/**
 * One object of the scene. Its transform (position, scale, rotation) is relative to its parent.
 * An object with vertices is a flat mesh of getWidth() x getHeight() world units centred on its
 * position; it is what a touch picks. Only VISIBLE objects are drawn and picked; the children of
 * an INVISIBLE container still are, those of a GONE one are not. Listeners are called only while
 * the object is enabled, and only a clickable object can be picked.
 */
public class Object3d {
    protected GContext mGContext;
    private final GContext mContext3d;

    private String mName;
    private final Number3d mPosition = new Number3d();
    private final Number3d mScale = new Number3d(1, 1, 1);
    private final Number3d mRotation = new Number3d();
    private Color4 mDefaultColor = new Color4();
    private boolean mDoubleSided = false;
    private boolean mNormalsEnabled = true;
    private boolean mVertexColorsEnabled = true;
    private boolean mColorMaterialEnabled = false;

    private final Vertices mVertices;
    private final TextureList mTextures = new TextureList();
    private String mBackgroundTextureId;
    private float mWidth;
    private float mHeight;

    private int mVisibility = View.VISIBLE;
    private boolean mEnabled = true;
    private boolean mClickable = true;
    private boolean mSelected = false;
    private boolean mRenderCacheEnabled = false;
    private Bitmap mRenderingCache;

    private OnClickListener mOnClickListener;
    private OnTouchListener mOnTouchListener;
    private OnLongClickListener mOnLongClickListener;
    private boolean mPressed;
    private boolean mLongClicked;
    private float mDownX;
    private float mDownY;
    private ArrayList<Object3d> mDownPicked;
    private Number3d mDownPoint;
    private final Runnable mLongPress = new Runnable() {
        public void run() {
            if (mPressed && mOnLongClickListener != null) {
                mLongClicked = mOnLongClickListener.onLongClick(Object3d.this, mDownPicked, mDownPoint);
            }
        }
    };

    Object3dContainer mParent;
    boolean mAttached;
    /** Set by invalidate(); the next frame that draws this object calls onManageLayerTexture(). */
    boolean mLayerDirty = true;
    /** The configuration last passed to onConfigurationChanged, or null. */
    GLConfiguration mConfiguration;

    public Object3d(GContext context, int maxVertices, int maxFaces) {
        mGContext = context;
        mContext3d = context;
        // maxFaces is ignored here, while min3d sizes the object's face list from it.
        mVertices = new Vertices(maxVertices);
    }

    public String name() {
        return mName;
    }

    public void name(String name) {
        mName = name;
    }

    public Number3d position() {
        return mPosition;
    }

    public Number3d scale() {
        return mScale;
    }

    public Number3d rotation() {
        return mRotation;
    }

    public void doubleSidedEnabled(boolean enabled) {
        mDoubleSided = enabled;
    }

    public void normalsEnabled(boolean enabled) {
        mNormalsEnabled = enabled;
    }

    public void vertexColorsEnabled(boolean enabled) {
        mVertexColorsEnabled = enabled;
    }

    public void colorMaterialEnabled(boolean enabled) {
        mColorMaterialEnabled = enabled;
    }

    public void defaultColor(Color4 color) {
        mDefaultColor = color;
    }

    public Color4 defaultColor() {
        return mDefaultColor;
    }

    public GContext getGContext() {
        return mContext3d;
    }

    public Object3dContainer parent() {
        return mParent;
    }

    /**
     * The handler of the renderer's thread (here the main looper).
     */
    public GLHandler getHandler() {
        return mContext3d.getRenderer().getScene().getGLHandler();
    }

    public TextureList getTextures() {
        return mTextures;
    }

    public Vertices getVertices() {
        return mVertices;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public void setWidth(float width) {
        mWidth = width;
        invalidate();
    }

    /**
     * Resizes the mesh.
     */
    public void layout(float width, float height) {
        mWidth = width;
        mHeight = height;
        invalidate();
    }

    /**
     * The background is the first texture: a drawable resource drawn into a bitmap, kept by the
     * TextureManager under "res:" and the id. 0 removes it.
     */
    public void setBackgroundResource(int resId) {
        String id = resId != 0 ? "res:" + resId : null;
        if (id != null && !mContext3d.getTexureManager().contains(id)) {
            Bitmap bitmap = Utils.makeBitmapFromResourceId(mContext3d.getContext(), resId);
            if (bitmap == null) {
                id = null;
            } else {
                mContext3d.getTexureManager().addTextureId(bitmap, id);
            }
        }
        setBackgroundTexture(id);
    }

    public void setBackgroundDrawable(Drawable drawable) {
        String id = null;
        if (drawable != null) {
            id = "drawable:" + System.identityHashCode(drawable);
            if (!mContext3d.getTexureManager().contains(id)) {
                mContext3d.getTexureManager().addTextureId(drawBitmap(drawable), id);
            }
        }
        setBackgroundTexture(id);
    }

    private static Bitmap drawBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private void setBackgroundTexture(String id) {
        if (mBackgroundTextureId != null) {
            mTextures.removeById(mBackgroundTextureId);
        }
        mBackgroundTextureId = id;
        if (id != null) {
            mTextures.add(0, new TextureVo(id));
        }
        invalidate();
    }

    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    public void setOnTouchListener(OnTouchListener listener) {
        mOnTouchListener = listener;
    }

    public void setOnLongClickListener(OnLongClickListener listener) {
        mOnLongClickListener = listener;
    }

    public void setVisibility(int visibility) {
        if (mVisibility != visibility) {
            mVisibility = visibility;
            requestRender();
        }
    }

    public int getVisibility() {
        return mVisibility;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * A clickable object with vertices can be picked by a touch.
     */
    public void setClickable(boolean clickable) {
        mClickable = clickable;
    }

    boolean isClickable() {
        return mClickable;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setRenderCacheEnabled(boolean enabled) {
        mRenderCacheEnabled = enabled;
    }

    public boolean isRenderCacheEnabled() {
        return mRenderCacheEnabled;
    }

    /**
     * The bitmap a render-cache builder (a container with enableRenderCacheBuilder) draws for this
     * object.
     */
    public Bitmap getRenderingCache() {
        return mRenderingCache;
    }

    public void setRenderingCache(Bitmap cache) {
        mRenderingCache = cache;
    }

    /**
     * Asks for onManageLayerTexture() on the next frame that draws this object.
     */
    public void invalidate() {
        mLayerDirty = true;
        requestRender();
    }

    void requestRender() {
        mContext3d.getRenderer().requestRender();
    }

    /**
     * Called when the object joins the scene.
     */
    protected void onAttachedToWindow() {
    }

    void dispatchAttached() {
        mAttached = true;
        onAttachedToWindow();
    }

    void dispatchDetached() {
        mAttached = false;
    }

    /**
     * Called on the renderer's thread when the object first meets the surface's configuration and
     * whenever that changes.
     */
    protected void onConfigurationChanged(GLConfiguration configuration) {
    }

    /**
     * Called on the renderer's thread, before the object is drawn, after invalidate().
     */
    protected void onManageLayerTexture() {
    }

    protected Bitmap createTextureBitmap(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    /**
     * A touch reaches the object: first its OnTouchListener, then the click and long-click
     * handling. Returns true if the event is consumed.
     */
    public boolean dispatchTouchEvent(Ray ray, MotionEvent event, ArrayList<Object3d> picked) {
        return performTouch(ray, event, picked);
    }

    /**
     * The object's own handling of a touch, as android's View.onTouchEvent: while enabled, the
     * touch listener may consume the event; otherwise an object with a click or long-click
     * listener consumes the gesture, calls onLongClick after the long-press timeout and onClick on
     * a release that did not move beyond the touch slop.
     */
    protected boolean performTouch(Ray ray, MotionEvent event, ArrayList<Object3d> picked) {
        Number3d point = mContext3d.getRenderer().getTouchPoint(this, event);
        if (mOnTouchListener != null && mEnabled
                && mOnTouchListener.onTouch(this, event, picked, point)) {
            return true;
        }
        if (!mEnabled || (mOnClickListener == null && mOnLongClickListener == null)) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPressed = true;
                mLongClicked = false;
                mDownX = event.getX();
                mDownY = event.getY();
                mDownPicked = picked;
                mDownPoint = point;
                getHandler().removeCallbacks(mLongPress);
                if (mOnLongClickListener != null) {
                    getHandler().postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(mContext3d.getContext()).getScaledTouchSlop();
                if (mPressed && (Math.abs(event.getX() - mDownX) > slop
                        || Math.abs(event.getY() - mDownY) > slop)) {
                    mPressed = false;
                    getHandler().removeCallbacks(mLongPress);
                }
                break;
            case MotionEvent.ACTION_UP:
                getHandler().removeCallbacks(mLongPress);
                if (mPressed && !mLongClicked && mOnClickListener != null) {
                    mPressed = false;
                    mOnClickListener.onClick(this, picked, point);
                }
                mPressed = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                getHandler().removeCallbacks(mLongPress);
                mPressed = false;
                break;
            default:
                break;
        }
        return true;
    }
}
