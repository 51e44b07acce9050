// Stand-in for the min3d OpenGL renderer library (not served by any registry): a plain Java scene
// graph that keeps what the app sets and draws nothing.
package min3d.vos;

import android.content.res.Configuration;

/**
 * The surface's configuration: mOrientation follows the surface's shape, mConfiguration is the
 * platform configuration at the time.
 */
public class GLConfiguration {
    public int mOrientation;
    public Configuration mConfiguration;

    public GLConfiguration(int orientation, Configuration configuration) {
        mOrientation = orientation;
        mConfiguration = configuration;
    }
}
