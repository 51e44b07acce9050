// Stand-in for the min3d OpenGL renderer library (not served by any registry): a plain Java scene
// graph that keeps what the app sets and draws nothing.
package min3d.core;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

/**
 * An activity showing one scene on a RendererGLSurfaceView. Once the surface has its size,
 * initScene() builds the scene; then updateScene() runs on every frame.
 */
public class RendererActivity extends Activity {
    public Scene scene;
    private GContext mGContext;
    private RendererGLSurfaceView mGlSurfaceView;

    /**
     * The OpenGL ES version to ask for; call before onCreate.
     */
    protected void setGlesVersion(int version) {
        RendererGLSurfaceView.setGlesVersion(version);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Renderer renderer = new Renderer(this);
        mGlSurfaceView = new RendererGLSurfaceView(this, renderer);
        mGContext = new GContext(this, renderer, mGlSurfaceView);
        scene = new Scene(mGContext);
        renderer.setUp(scene, mGlSurfaceView);
        setContentView(mGlSurfaceView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGlSurfaceView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGlSurfaceView.onPause();
    }

    public GContext getGContext() {
        return mGContext;
    }

    public GLSurfaceView getGlSurfaceView() {
        return mGlSurfaceView;
    }

    /**
     * true: frames follow each other; false: a frame only when one is requested.
     */
    public void renderContinuously(boolean continuously) {
        mGlSurfaceView.setRenderMode(continuously ? GLSurfaceView.RENDERMODE_CONTINUOUSLY
                : GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Builds the scene, once the surface has its size.
     */
    public void initScene() {
    }

    /**
     * Runs at the start of every frame.
     */
    public void updateScene() {
    }
}
