// Stand-in for the min3d OpenGL renderer library (not served by any registry): a plain Java scene
// graph that keeps what the app sets and draws nothing.
package min3d.core;

import min3d.vos.Uv;

import java.util.ArrayList;
import java.util.List;

/**
 * The vertex buffer of an object; the stand-in keeps only its texture coordinates.
 */
public class Vertices {
    private final ArrayList<Uv> mUvs;

    public Vertices(int capacity) {
        mUvs = new ArrayList<Uv>(capacity);
        for (int i = 0; i < capacity; i++) {
            mUvs.add(new Uv(0, 0));
        }
    }

    public int capacity() {
        return mUvs.size();
    }

    public List<Uv> getUvs() {
        return mUvs;
    }
}
