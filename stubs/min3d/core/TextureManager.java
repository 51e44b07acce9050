// Stand-in for the min3d OpenGL renderer library (not served by any registry): a plain Java scene
// graph that keeps what the app sets and draws nothing.
package min3d.core;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Keeps the bitmaps uploaded as textures, by id.
 */
public class TextureManager {
    private final HashMap<String, Bitmap> mTextures = new HashMap<String, Bitmap>();

    public String addTextureId(Bitmap bitmap, String id, boolean generateMipMap) {
        mTextures.put(id, bitmap);
        return id;
    }

    public String addTextureId(Bitmap bitmap, String id) {
        return addTextureId(bitmap, id, false);
    }

    public boolean contains(String id) {
        return mTextures.containsKey(id);
    }

    public void deleteTexture(String id) {
        mTextures.remove(id);
    }
}
