// Stand-in for the buffalo3d OpenGL renderer library (not served by any registry): a plain Java scene
// graph that keeps what the app sets and draws nothing.
package buffalo3d.listeners;

import buffalo3d.core.Object3d;
import buffalo3d.vos.Number3d;

import java.util.List;

public interface OnLongClickListener {
    /**
     * @return true if the long click is consumed, so no click follows on release
     */
    boolean onLongClick(Object3d object, List<Object3d> picked, Number3d point);
}
