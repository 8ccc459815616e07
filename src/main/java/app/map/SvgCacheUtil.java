/*
 * Returns the shared mapsforge AndroidGraphicFactory, creating it from MainActivity.instance on
 * first use. It sets the SVG cache to an svg-cache folder, creating it. The folder name is
 * appended directly to the image cache dir, which must end with a separator.
 */
package app.map;

import app.GameEngine;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import java.io.File;

public class SvgCacheUtil {

    public static AndroidGraphicFactory getSvgCache() {
        if (AndroidGraphicFactory.INSTANCE == null) {
            AndroidGraphicFactory.createInstance(com.seltevan.android.MainActivity.instance);
        }
        AndroidGraphicFactory cache = AndroidGraphicFactory.INSTANCE;
        File file = new File(GameEngine.getImageCacheDir() + "svg-cache");
        file.mkdirs();
        cache.setSvgCacheDir(file);
        return cache;
    }
}
