// Stand-in for the min3d OpenGL renderer library (not served by any registry): a plain Java scene
// graph that keeps what the app sets and draws nothing.
package min3d.core;

import min3d.vos.TextureVo;

import java.util.ArrayList;

/**
 * The textures an object is drawn with, in order.
 */
public class TextureList {
    private final ArrayList<TextureVo> mTextures = new ArrayList<TextureVo>();

    public void add(TextureVo texture) {
        mTextures.add(texture);
    }

    public void add(int index, TextureVo texture) {
        mTextures.add(index, texture);
    }

    public TextureVo getById(String textureId) {
        for (TextureVo texture : mTextures) {
            if (texture.textureId.equals(textureId)) {
                return texture;
            }
        }
        return null;
    }

    public boolean removeById(String textureId) {
        TextureVo texture = getById(textureId);
        return texture != null && mTextures.remove(texture);
    }
}
