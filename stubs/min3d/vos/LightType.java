// Stand-in for the min3d OpenGL renderer library (not served by any registry): a plain Java scene
// graph that keeps what the app sets and draws nothing.
package min3d.vos;

public enum LightType {
    DIRECTIONAL, POSITIONAL
}
