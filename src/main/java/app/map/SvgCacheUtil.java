package app.map;

import app.GameEngine;
import render.RenderContext;
import svg.SvgLoader;

import java.io.File;

public class SvgCacheUtil {

    public static RenderContext getSvgCache() {
        SvgLoader cache = SvgLoader.instance;
        // The cache dir string is joined without a separator, so it must end with one. mkdirs
        // leaves an existing directory as it is.
        File file = new File(GameEngine.getImageCacheDir() + "svg-cache");
        file.mkdirs();
        cache.setCacheDir(file);
        return cache;
    }
}
