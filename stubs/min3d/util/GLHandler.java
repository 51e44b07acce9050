// Stand-in for the min3d OpenGL renderer library (not served by any registry): a plain Java scene
// graph that keeps what the app sets and draws nothing.
package min3d.util;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A handler of the renderer's thread. Its callback hears every message before it runs.
 */
public class GLHandler extends Handler {

    public interface GLHandlerCallback {
        void onDispatchMessage(Message msg);
    }

    private final GLSurfaceView mSurfaceView;
    private GLHandlerCallback mCallback;

    public GLHandler(Looper looper, GLSurfaceView surfaceView) {
        super(looper);
        mSurfaceView = surfaceView;
    }

    public void setCallback(GLHandlerCallback callback) {
        mCallback = callback;
    }

    /**
     * The message may change the scene, so a frame follows it.
     */
    @Override
    public void dispatchMessage(Message msg) {
        if (mCallback != null) {
            mCallback.onDispatchMessage(msg);
        }
        super.dispatchMessage(msg);
        if (mSurfaceView != null) {
            mSurfaceView.requestRender();
        }
    }
}
