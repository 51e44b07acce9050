// Stand-in for the min3d OpenGL renderer library (not served by any registry): a plain Java scene
// graph that keeps what the app sets and draws nothing.
package min3d.core;

import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;

import min3d.vos.GLConfiguration;
import min3d.vos.Number3d;
import min3d.vos.Ray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Runs the scene on the surface's frames and maps the screen to the world. The camera sits at
 * z = 5 on the z axis looking down -z with a vertical field of view that makes the world plane 4
 * units high at z = 0; the plane's width follows the surface's aspect. Screen pixels map linearly
 * onto that plane at any depth, with the surface's centre on the axis.
 */
public class Renderer {
    private static final float CAMERA_Z = 5f;
    /** tan of half the vertical field of view. */
    private static final float TAN_HALF_FOV = 0.4f;

    private final RendererActivity mActivity;
    private RendererGLSurfaceView mSurfaceView;
    private Scene mScene;
    private int mWidth;
    private int mHeight;
    private GLConfiguration mConfiguration;
    private boolean mSceneReady = false;

    Renderer(RendererActivity activity) {
        mActivity = activity;
        mConfiguration = new GLConfiguration(Configuration.ORIENTATION_UNDEFINED,
                new Configuration(activity.getResources().getConfiguration()));
    }

    void setUp(Scene scene, RendererGLSurfaceView surfaceView) {
        mScene = scene;
        mSurfaceView = surfaceView;
    }

    Scene getScene() {
        return mScene;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    GLConfiguration getGLConfiguration() {
        return mConfiguration;
    }

    private float planeHeight(float z) {
        return 2 * (CAMERA_Z - z) * TAN_HALF_FOV;
    }

    /**
     * The size of the world plane the surface shows at depth z.
     */
    public Number3d getWorldPlaneSize(float z) {
        float height = planeHeight(z);
        float aspect = mHeight > 0 ? (float) mWidth / mHeight : 1f;
        return new Number3d(height * aspect, height, z);
    }

    /**
     * World units per screen pixel at depth z.
     */
    public float getProjRatio(float z) {
        return planeHeight(z) / Math.max(1, mHeight);
    }

    /**
     * The world point at depth z under the screen pixel (x, y).
     */
    public Number3d getWorldCoord(int x, int y, float z) {
        return worldCoord(x, y, z);
    }

    private Number3d worldCoord(float x, float y, float z) {
        float ratio = getProjRatio(z);
        return new Number3d((x - mWidth / 2f) * ratio, (mHeight / 2f - y) * ratio, z);
    }

    void requestRender() {
        if (mSurfaceView != null) {
            mSurfaceView.requestRender();
        }
    }

    /**
     * The surface got its size: the configuration follows it, and the first time the activity
     * builds its scene.
     */
    void onSurfaceChanged(int width, int height) {
        mWidth = width;
        mHeight = height;
        int orientation = width > height ? Configuration.ORIENTATION_LANDSCAPE
                : Configuration.ORIENTATION_PORTRAIT;
        mConfiguration = new GLConfiguration(orientation,
                new Configuration(mActivity.getResources().getConfiguration()));
        if (!mSceneReady) {
            mSceneReady = true;
            mActivity.initScene();
        }
        requestRender();
    }

    /**
     * One frame: the activity's updateScene(), then each object meets the current configuration
     * and, if it is drawn and was invalidated, manages its layer texture. A VISIBLE object is
     * drawn; an INVISIBLE one is not, but its children are; a GONE one is skipped with its
     * children.
     */
    void onDrawFrame() {
        if (!mSceneReady) {
            return;
        }
        mActivity.updateScene();
        update(mScene.root(), true);
    }

    private void update(Object3d object, boolean shown) {
        if (object.mConfiguration != mConfiguration) {
            object.mConfiguration = mConfiguration;
            object.onConfigurationChanged(mConfiguration);
        }
        if (shown && object.getVisibility() == View.VISIBLE && object.mLayerDirty) {
            object.mLayerDirty = false;
            object.onManageLayerTexture();
        }
        shown = shown && object.getVisibility() != View.GONE;
        if (object instanceof Object3dContainer) {
            for (Object3d child : ((Object3dContainer) object).children()) {
                if (child.mParent == object) {
                    update(child, shown);
                }
            }
        }
    }

    /**
     * A touch on the surface goes to the scene with the objects under it.
     */
    boolean onTouchEvent(MotionEvent event) {
        if (!mSceneReady) {
            return false;
        }
        Number3d eye = new Number3d(0, 0, CAMERA_Z);
        Number3d target = worldCoord(event.getX(), event.getY(), 0);
        Ray ray = new Ray(eye, new Number3d(target.x, target.y, -CAMERA_Z));
        ArrayList<Object3d> picked = pick(event.getX(), event.getY());
        boolean handled = mScene.root().dispatchTouchEvent(ray, event, picked);
        requestRender();
        return handled;
    }

    /**
     * The drawn, clickable and enabled objects with vertices under the pixel, nearest first; of
     * two at the same depth, the one drawn later comes first.
     */
    ArrayList<Object3d> pick(float x, float y) {
        final ArrayList<Object3d> hits = new ArrayList<Object3d>();
        final ArrayList<Float> depths = new ArrayList<Float>();
        collect(mScene.root(), x, y, 0, 0, 0, 1, 1, 1, hits, depths);
        final ArrayList<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < hits.size(); i++) {
            order.add(i);
        }
        Collections.sort(order, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                int byDepth = Float.compare(depths.get(b), depths.get(a));
                return byDepth != 0 ? byDepth : b - a;
            }
        });
        ArrayList<Object3d> picked = new ArrayList<Object3d>();
        for (int i : order) {
            picked.add(hits.get(i));
        }
        return picked;
    }

    /**
     * (ox, oy, oz) and (sx, sy, sz) map the parent's child coordinates to the world.
     */
    private void collect(Object3d object, float x, float y, float ox, float oy, float oz,
            float sx, float sy, float sz, ArrayList<Object3d> hits, ArrayList<Float> depths) {
        if (object.getVisibility() == View.GONE) {
            return;
        }
        Number3d p = object.position();
        float cx = ox + sx * p.x;
        float cy = oy + sy * p.y;
        float cz = oz + sz * p.z;
        float wsx = sx * object.scale().x;
        float wsy = sy * object.scale().y;
        float wsz = sz * object.scale().z;
        if (object.getVisibility() == View.VISIBLE && object.getVertices().capacity() > 0
                && object.isClickable() && object.isEnabled()
                && object.getWidth() != 0 && object.getHeight() != 0) {
            float halfWidth = Math.abs(object.getWidth() * wsx / 2
                    * (float) Math.cos(Math.toRadians(object.rotation().y)));
            float halfHeight = Math.abs(object.getHeight() * wsy / 2
                    * (float) Math.cos(Math.toRadians(object.rotation().x)));
            Number3d at = worldCoord(x, y, cz);
            if (Math.abs(at.x - cx) <= halfWidth && Math.abs(at.y - cy) <= halfHeight) {
                hits.add(object);
                depths.add(cz);
            }
        }
        if (object instanceof Object3dContainer) {
            Object3dContainer container = (Object3dContainer) object;
            Number3d offset = new Number3d();
            container.getChildOffset(offset);
            for (Object3d child : container.children()) {
                collect(child, x, y, cx + wsx * offset.x, cy + wsy * offset.y, cz + wsz * offset.z,
                        wsx, wsy, wsz, hits, depths);
            }
        }
    }

    /**
     * Where the touch meets the object's depth, in world units.
     */
    Number3d getTouchPoint(Object3d object, MotionEvent event) {
        Number3d offset = new Number3d();
        float z = object.position().z;
        for (Object3dContainer parent = object.mParent; parent != null; parent = parent.mParent) {
            parent.getChildOffset(offset);
            z = parent.position().z + parent.scale().z * (offset.z + z);
        }
        return worldCoord(event.getX(), event.getY(), z);
    }
}
