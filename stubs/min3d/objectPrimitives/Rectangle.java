// Stand-in for the min3d OpenGL renderer library (not served by any registry): a plain Java scene
// graph that keeps what the app sets and draws nothing.
package min3d.objectPrimitives;

import min3d.core.GContext;
import min3d.core.Object3dContainer;
import min3d.vos.Color4;

/**
 * A flat width x height mesh of segmentsW x segmentsH quads, centred on its position; it can hold
 * children.
 */
public class Rectangle extends Object3dContainer {

    public Rectangle(GContext context, float width, float height, int segmentsW, int segmentsH) {
        this(context, width, height, segmentsW, segmentsH, new Color4());
    }

    public Rectangle(GContext context, float width, float height, int segmentsW, int segmentsH,
            Color4 color) {
        super(context, (segmentsW + 1) * (segmentsH + 1), segmentsW * segmentsH * 2);
        layout(width, height);
        defaultColor(color);
    }
}
