/*
 * An editable text field, drawn in a light Roboto face loaded from the system fonts folder, that
 * tells one registered listener when the back key is released before the input method handles it,
 * which is when the soft keyboard is dismissed.
 */
package com.galdador.android.acernote.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.galdador.android.acernote.richtext.InputEditText;

public class InputTextBoxRL extends InputEditText {
    private OnKeyBoardHiddenListener mListener;

    public InputTextBoxRL(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The font is read from a fixed file path at construction, so every instance of this field
        // uses that file's face.
        Typeface typeFace = Typeface.createFromFile("/system/fonts/Roboto-Light.ttf");
        setTypeface(typeFace);
    }

    public interface OnKeyBoardHiddenListener {
        public void onKeyBoardHidden();
    }

    // Notifies the listener when the back key hides the soft keyboard
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only ACTION_UP is matched, so one back press notifies once and not on both down and up;
        // the event still goes to super, so the normal hiding proceeds.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (mListener != null) {
                mListener.onKeyBoardHidden();
            }
        }

        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnKeyBoardHiddenListener(
        OnKeyBoardHiddenListener listenerOnKeyBoardHiddenListener) {
        mListener = listenerOnKeyBoardHiddenListener;
    }
}
