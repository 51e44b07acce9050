// Stand-in for the min3d OpenGL renderer library (not served by any registry): a plain Java scene
// graph that keeps what the app sets and draws nothing.
package min3d.listeners;

import android.view.MotionEvent;

import min3d.core.Object3d;
import min3d.vos.Number3d;

import java.util.List;

public interface OnTouchListener {
    /**
     * @return true if the event is consumed
     */
    boolean onTouch(Object3d object, MotionEvent event, List<Object3d> picked, Number3d point);
}
