/*
 * Text view that, when built from XML, replaces its typeface with a regular-weight font file
 * loaded from a fixed /system/fonts path.
 */
package com.galdador.android.acernote.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewRR extends TextView {

    public TextViewRR(Context context, AttributeSet attrs) {
        super(context, attrs);

        Typeface mTypeface = Typeface.createFromFile("/system/fonts/Roboto-Regular.ttf");
        this.setTypeface(mTypeface);
    }

}
