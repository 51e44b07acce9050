// Stand-in for the buffalo3d OpenGL renderer library (not served by any registry): a plain Java scene
// graph that keeps what the app sets and draws nothing.
package buffalo3d.vos;

public enum LightType {
    DIRECTIONAL, POSITIONAL
}
