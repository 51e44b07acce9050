// Stand-in for the min3d OpenGL renderer library (not served by any registry): a plain Java scene
// graph that keeps what the app sets and draws nothing.
package min3d.vos;

/**
 * An RGBA colour, each channel 0..255. The default is opaque white.
 */
public class Color4 {
    public int r;
    public int g;
    public int b;
    public int a;

    public Color4() {
        setAll(255, 255, 255, 255);
    }

    public Color4(int r, int g, int b, int a) {
        setAll(r, g, b, a);
    }

    public Color4(float r, float g, float b, float a) {
        setAll((int) r, (int) g, (int) b, (int) a);
    }

    public void setAll(int r, int g, int b, int a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }
}
