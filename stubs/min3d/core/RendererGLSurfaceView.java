// Stand-in for the min3d OpenGL renderer library (not served by any registry): a plain Java scene
// graph that keeps what the app sets and draws nothing.
package min3d.core;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * The surface the scene is shown on. It has no GL thread: frames run on the main looper, one
 * frame period after a render is requested, or one after another while the render mode is
 * continuous. Its touches go to the scene.
 */
public class RendererGLSurfaceView extends GLSurfaceView {
    private static final long FRAME_PERIOD_MS = 16;
    private static int sGlesVersion = 1;

    private final min3d.core.Renderer mRenderer;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mRenderMode = RENDERMODE_WHEN_DIRTY;
    private boolean mPaused = true;
    private boolean mFramePending = false;
    private final Runnable mFrame = new Runnable() {
        public void run() {
            mFramePending = false;
            if (mPaused) {
                return;
            }
            mRenderer.onDrawFrame();
            if (mRenderMode == RENDERMODE_CONTINUOUSLY) {
                requestRender();
            }
        }
    };

    RendererGLSurfaceView(Context context, min3d.core.Renderer renderer) {
        super(context);
        mRenderer = renderer;
    }

    static void setGlesVersion(int version) {
        sGlesVersion = version;
    }

    public static int getGlesVersion() {
        return sGlesVersion;
    }

    @Override
    public void setRenderMode(int renderMode) {
        mRenderMode = renderMode;
        if (renderMode == RENDERMODE_CONTINUOUSLY) {
            requestRender();
        }
    }

    @Override
    public int getRenderMode() {
        return mRenderMode;
    }

    @Override
    public void requestRender() {
        if (!mFramePending) {
            mFramePending = true;
            mHandler.postDelayed(mFrame, FRAME_PERIOD_MS);
        }
    }

    @Override
    public void onPause() {
        // GLSurfaceView pauses its GL thread and may release the EGL context; this stub only sets
        // a flag, so a posted frame returns without drawing.
        mPaused = true;
    }

    @Override
    public void onResume() {
        mPaused = false;
        requestRender();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            mHandler.post(new Runnable() {
                public void run() {
                    mRenderer.onSurfaceChanged(w, h);
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mRenderer.onTouchEvent(event);
    }

    // No GL thread takes the surface.
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
    }

    @Override
    public void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finishDrawing) {
        // GLSurfaceView calls finishDrawing only once its GL thread has drawn a frame; this stub
        // calls it at once, with no frame drawn.
        finishDrawing.run();
    }
}
