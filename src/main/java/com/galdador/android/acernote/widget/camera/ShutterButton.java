/*
 * An ImageView used as the shutter. It reports pressed-state changes through drawableStateChanged
 * and clicks through performClick to one OnShutterButtonListener. The listener may be null, in
 * which case nothing is reported.
 */
package com.galdador.android.acernote.widget.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The shutter: pressing it reports focus, releasing it after a press reports focus off, and a
 * click takes the picture.
 */
public class ShutterButton extends ImageView {

    public interface OnShutterButtonListener {
        void onShutterButtonFocus(ShutterButton button, boolean pressed);

        void onShutterButtonClick(ShutterButton button);
    }

    public interface OnShutterButtonLongPressListener {
        void onShutterButtonLongPressed();
    }

    private OnShutterButtonListener mListener;
    private boolean mOldPressed;

    public ShutterButton(Context context) {
        this(context, null);
    }

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Being clickable lets touches set the pressed state and reach performClick.
        setClickable(true);
    }

    public void setOnShutterButtonListener(OnShutterButtonListener listener) {
        mListener = listener;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        boolean pressed = isPressed();
        // drawableStateChanged runs on any state change (focus, selection, enabled), so comparing
        // with mOldPressed reports only pressed transitions, each once.
        if (pressed != mOldPressed) {
            mOldPressed = pressed;
            if (mListener != null) {
                mListener.onShutterButtonFocus(this, pressed);
            }
        }
    }

    @Override
    public boolean performClick() {
        // The base click handling, including any OnClickListener, runs before the shutter
        // listener.
        boolean result = super.performClick();
        if (mListener != null) {
            mListener.onShutterButtonClick(this);
        }
        return result;
    }
}
