/*
 * An ImageView that also stores a text alignment and the resource id paired with it, both set
 * together by setAlign and read back by the getters; it adds nothing to drawing.
 */
package com.galdador.android.acernote.ui;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AlignView extends ImageView {

    private Layout.Alignment mAlign;
    private int mAlignResId;

    public AlignView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AlignView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlignView(Context context) {
        super(context);
    }

    /**
     * Until this is called, the id is 0 and the alignment null.
     */
    public void setAlign(int alignResId, Layout.Alignment align) {
        mAlignResId = alignResId;
        mAlign = align;
    }

    public int getAlignResId() {
        return mAlignResId;
    }

    public Layout.Alignment getAlign() {
        return mAlign;
    }
}
