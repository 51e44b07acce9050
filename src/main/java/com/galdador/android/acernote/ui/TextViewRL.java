/*
 * Text view that, when built from XML, replaces its typeface with a light-weight font file loaded
 * from a fixed /system/fonts path.
 */
package com.galdador.android.acernote.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewRL extends TextView {

    public TextViewRL(Context context, AttributeSet attrs) {
        super(context, attrs);

        Typeface mTypeface = Typeface.createFromFile("/system/fonts/Roboto-Light.ttf");
        this.setTypeface(mTypeface);
    }

}
