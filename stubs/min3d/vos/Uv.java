// Stand-in for the min3d OpenGL renderer library (not served by any registry): a plain Java scene
// graph that keeps what the app sets and draws nothing.
package min3d.vos;

/**
 * A texture coordinate of one vertex.
 */
public class Uv {
    public float u;
    public float v;

    public Uv(float u, float v) {
        this.u = u;
        this.v = v;
    }
}
