/*
 * A plain EditText that adds only the two-argument constructor the layout inflater calls for views
 * declared in XML.
 */
package com.galdador.android.acernote.richtext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The text field of the rename and link dialogs (record_rename_dialog) and the base of
 * ui.InputTextBoxRL. Made from XML.
 */
public class InputEditText extends EditText {

    public InputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
