// Stand-in for the min3d OpenGL renderer library (not served by any registry): a plain Java scene
// graph that keeps what the app sets and draws nothing.
package min3d.vos;

/**
 * Names a texture of the TextureManager that an object is drawn with.
 */
public class TextureVo {
    public String textureId;
    public boolean repeatU = true;
    public boolean repeatV = true;

    public TextureVo(String textureId) {
        this.textureId = textureId;
    }
}
