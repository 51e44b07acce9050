// Stand-in for the min3d OpenGL renderer library (not served by any registry): a plain Java scene
// graph that keeps what the app sets and draws nothing.
package min3d.listeners;

import min3d.core.Object3d;
import min3d.vos.Number3d;

import java.util.List;

public interface OnClickListener {
    /**
     * @param picked the objects under the touch, nearest first
     * @param point where the touch meets the object, in world units
     */
    void onClick(Object3d object, List<Object3d> picked, Number3d point);
}
