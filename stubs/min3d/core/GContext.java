// Stand-in for the min3d OpenGL renderer library (not served by any registry): a plain Java scene
// graph that keeps what the app sets and draws nothing.
package min3d.core;

import android.content.Context;
import android.opengl.GLSurfaceView;

import min3d.vos.GLConfiguration;

/**
 * What every object of one renderer shares: the activity, the renderer, the textures and the
 * surface view.
 */
public class GContext {
    private final Context mContext;
    private final Renderer mRenderer;
    private final TextureManager mTextureManager = new TextureManager();
    private final RendererGLSurfaceView mSurfaceView;

    GContext(Context context, Renderer renderer, RendererGLSurfaceView surfaceView) {
        mContext = context;
        mRenderer = renderer;
        mSurfaceView = surfaceView;
    }

    public Context getContext() {
        return mContext;
    }

    public Renderer getRenderer() {
        return mRenderer;
    }

    public TextureManager getTexureManager() {
        return mTextureManager;
    }

    public GLSurfaceView getGLSurfaceView() {
        return mSurfaceView;
    }

    public GLConfiguration getGLConfiguration() {
        return mRenderer.getGLConfiguration();
    }
}
