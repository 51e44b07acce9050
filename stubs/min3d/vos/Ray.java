// Stand-in for the min3d OpenGL renderer library (not served by any registry): a plain Java scene
// graph that keeps what the app sets and draws nothing.
package min3d.vos;

/**
 * The pick ray of a touch: from the camera through the touched pixel.
 */
public class Ray {
    public final Number3d point;
    public final Number3d direction;

    public Ray(Number3d point, Number3d direction) {
        this.point = point;
        this.direction = direction;
    }
}
