// Stand-in for the min3d OpenGL renderer library (not served by any registry): a plain Java scene
// graph that keeps what the app sets and draws nothing.
package min3d.vos;

/**
 * A scene light; the stand-in only keeps its settings.
 */
public class Light {
    public final Number3d position = new Number3d(0, 0, 1);
    public final Color4 ambient = new Color4(0, 0, 0, 255);
    public final Color4 diffuse = new Color4(255, 255, 255, 255);
    public final Color4 specular = new Color4(0, 0, 0, 255);
    private LightType mType = LightType.DIRECTIONAL;
    private float mSpotCutoffAngle = 180;
    private float mSpotExponent = 0;

    public void type(LightType type) {
        mType = type;
    }

    public void spotCutoffAngle(Float angle) {
        mSpotCutoffAngle = angle;
    }

    public void spotExponent(float exponent) {
        mSpotExponent = exponent;
    }
}
