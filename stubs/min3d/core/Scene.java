// Stand-in for the min3d OpenGL renderer library (not served by any registry): a plain Java scene
// graph that keeps what the app sets and draws nothing.
package min3d.core;

import android.os.Looper;

import min3d.util.GLHandler;
import min3d.vos.Color4;
import min3d.vos.Light;

import java.util.ArrayList;

/**
 * The objects the renderer draws, its lights and background colour.
 */
public class Scene {
    private final Object3dContainer mRoot;
    private final ArrayList<Light> mLights = new ArrayList<Light>();
    private final Color4 mBackgroundColor = new Color4(0, 0, 0, 255);
    private final GLHandler mGLHandler;

    Scene(GContext context) {
        mRoot = new Object3dContainer(context);
        mRoot.name("Scene");
        mRoot.mAttached = true;
        mGLHandler = new GLHandler(Looper.getMainLooper(), context.getGLSurfaceView());
    }

    public void addChild(Object3d child) {
        mRoot.addChild(child);
    }

    public void removeAllChildren() {
        mRoot.removeAllChildren();
    }

    public ArrayList<Light> lights() {
        return mLights;
    }

    public Color4 backgroundColor() {
        return mBackgroundColor;
    }

    /**
     * The handler of the renderer's thread; the stand-in renders on the main looper.
     */
    public GLHandler getGLHandler() {
        return mGLHandler;
    }

    Object3dContainer root() {
        return mRoot;
    }
}
