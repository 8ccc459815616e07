package config;

import app.GameEngine;

/**
 * Default track colours for the current map background, read from the "MS_BG<level>_" settings
 * that the layer settings pages write; loadColors runs again whenever the base map changes.
 */
public class MapColors {
    /** A track drawn without a colour of its own. */
    public static int trackColor = 0x80E7A642;
    /** The route or the highlighted part of a track. */
    public static int trackFocusColor = 0x80C00000;

    public static void loadColors() {
        String prefix = "MS_BG" + GameEngine.RenderState.level + "_";
        trackColor = GameEngine.getIntSetting(prefix + "DMLTC", 0x80E7A642);
        trackFocusColor = GameEngine.getIntSetting(prefix + "DMLTC_R", 0x80C00000);
    }
}
