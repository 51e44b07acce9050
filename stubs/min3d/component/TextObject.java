// Stand-in for the min3d OpenGL renderer library (not served by any registry): a plain Java scene
// graph that keeps what the app sets and draws nothing.
package min3d.component;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;

import min3d.core.GContext;
import min3d.core.Object3d;
import min3d.vos.TextureVo;

/**
 * A text label: a flat mesh showing its text, laid out like a TextView at the text size in
 * pixels and mapped onto the world plane at depth 0 (so one pixel is getProjRatio(0) world
 * units). A width or height of -2 wraps the text. Each change is measured, and drawn into a
 * texture bitmap from createTextureBitmap, on the next frame that shows it.
 */
public class TextObject extends Object3d {
    /** A width or height that follows the text. */
    private static final float WRAP_CONTENT = -2;

    private boolean mWrapWidth;
    private boolean mWrapHeight;
    private final float mPadding;
    private float mMaxWidth = -1;
    private CharSequence mText;
    private final TextPaint mPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private int mGravity = Gravity.TOP | Gravity.LEFT;
    private int mMaxLines = Integer.MAX_VALUE;
    private TextUtils.TruncateAt mEllipsize;
    private float mMeasuredWidth;
    private float mMeasuredHeight;
    private String mTextTextureId;
    private int mTextureSerial;

    /**
     * @param width the width in world units, or -2 to follow the text
     * @param height the height in world units, or -2 to follow the text
     * @param padding the space kept around the text, in world units
     */
    public TextObject(GContext context, float width, float height, float padding) {
        super(context, 4, 2);
        mPadding = padding;
        setWidth(width);
        setHeight(height);
        mPaint.setColor(0xff000000);
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    public CharSequence getText() {
        return mText;
    }

    /**
     * In pixels.
     */
    public void setTextSize(float size) {
        mPaint.setTextSize(size);
        invalidate();
    }

    public float getTextSize() {
        return mPaint.getTextSize();
    }

    public void setTextColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public int getCurrentTextColor() {
        return mPaint.getColor();
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
        invalidate();
    }

    public void setTypeface(Typeface typeface, int style) {
        mPaint.setTypeface(typeface != null ? Typeface.create(typeface, style)
                : Typeface.defaultFromStyle(style));
        invalidate();
    }

    public void setMaxLines(int maxLines) {
        mMaxLines = maxLines;
        invalidate();
    }

    public void setSingleLine() {
        setMaxLines(1);
    }

    public void setEllipsize(TextUtils.TruncateAt where) {
        mEllipsize = where;
        invalidate();
    }

    public void setShadowLayer(float radius, float dx, float dy, int color) {
        mPaint.setShadowLayer(radius, dx, dy, color);
        invalidate();
    }

    /**
     * The widest a wrapped text may grow, in world units.
     */
    public void setMaxWidth(float width) {
        mMaxWidth = width;
        invalidate();
    }

    @Override
    public void setWidth(float width) {
        mWrapWidth = width == WRAP_CONTENT;
        layout(mWrapWidth ? 0 : width, super.getHeight());
    }

    public void setHeight(float height) {
        mWrapHeight = height == WRAP_CONTENT;
        layout(super.getWidth(), mWrapHeight ? 0 : height);
    }

    /**
     * The width set, or the measured one while it follows the text.
     */
    @Override
    public float getWidth() {
        return mWrapWidth ? mMeasuredWidth : super.getWidth();
    }

    @Override
    public float getHeight() {
        return mWrapHeight ? mMeasuredHeight : super.getHeight();
    }

    /**
     * In world units, as measured on the last frame that showed the text.
     */
    public float getMeasuredWidth() {
        return mMeasuredWidth;
    }

    public float getMeasuredHeight() {
        return mMeasuredHeight;
    }

    /**
     * Measures the text and draws it into a new texture, replacing the last one.
     */
    @Override
    protected void onManageLayerTexture() {
        super.onManageLayerTexture();
        float ratio = getGContext().getRenderer().getProjRatio(0);
        String text = mText != null ? mText.toString() : "";
        float padding = mPadding / ratio;
        boolean wrapWidth = mWrapWidth;
        float available;
        if (!wrapWidth) {
            available = super.getWidth() / ratio - 2 * padding;
        } else if (mMaxWidth > 0) {
            available = mMaxWidth / ratio - 2 * padding;
        } else {
            available = Float.MAX_VALUE;
        }
        int layoutWidth = (int) Math.ceil(Math.min(Layout.getDesiredWidth(text, mPaint), available));
        if (!wrapWidth) {
            layoutWidth = (int) Math.floor(available);
        }
        layoutWidth = Math.max(1, layoutWidth);
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), mPaint, layoutWidth)
                .setAlignment(alignment())
                .setMaxLines(mMaxLines)
                .setEllipsize(mEllipsize)
                .build();
        float widthPx = layoutWidth + 2 * padding;
        float heightPx = mWrapHeight ? layout.getHeight() + 2 * padding : super.getHeight() / ratio;
        mMeasuredWidth = wrapWidth ? widthPx * ratio : super.getWidth();
        mMeasuredHeight = heightPx * ratio;

        destroyLastTextRes();
        Bitmap bitmap = createTextureBitmap(Math.max(1, Math.round(widthPx)),
                Math.max(1, Math.round(heightPx)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float top = padding;
        int vertical = mGravity & Gravity.VERTICAL_GRAVITY_MASK;
        if (vertical == Gravity.CENTER_VERTICAL) {
            top = (heightPx - layout.getHeight()) / 2;
        } else if (vertical == Gravity.BOTTOM) {
            top = heightPx - padding - layout.getHeight();
        }
        canvas.translate(padding, top);
        layout.draw(canvas);
        mTextTextureId = "text:" + System.identityHashCode(this) + ":" + (++mTextureSerial);
        getGContext().getTexureManager().addTextureId(bitmap, mTextTextureId, false);
        getTextures().add(new TextureVo(mTextTextureId));
    }

    private Layout.Alignment alignment() {
        int horizontal = Gravity.getAbsoluteGravity(mGravity, 0) & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.CENTER_HORIZONTAL) {
            return Layout.Alignment.ALIGN_CENTER;
        }
        return horizontal == Gravity.RIGHT ? Layout.Alignment.ALIGN_OPPOSITE
                : Layout.Alignment.ALIGN_NORMAL;
    }

    /**
     * Drops the texture of the last drawn text.
     */
    public void destroyLastTextRes() {
        if (mTextTextureId != null) {
            getGContext().getTexureManager().deleteTexture(mTextTextureId);
            getTextures().removeById(mTextTextureId);
            mTextTextureId = null;
        }
    }
}
