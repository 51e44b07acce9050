/*
 * Checked exception that only wraps a given cause, passing it to Exception's constructor.
 */
package com.galdador.android.acernote.widget.camera;

public class CameraHardwareException extends Exception {
    private static final long serialVersionUID = 1L;

    public CameraHardwareException(Throwable throwable) {
        super(throwable);
    }
}
