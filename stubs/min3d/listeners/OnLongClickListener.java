// Stand-in for the min3d OpenGL renderer library (not served by any registry): a plain Java scene
// graph that keeps what the app sets and draws nothing.
package min3d.listeners;

import min3d.core.Object3d;
import min3d.vos.Number3d;

import java.util.List;

public interface OnLongClickListener {
    /**
     * @return true if the long click is consumed, so no click follows on release
     */
    boolean onLongClick(Object3d object, List<Object3d> picked, Number3d point);
}
