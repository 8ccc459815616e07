/*
 * Renders map tiles on demand from an offline theme file or zipped theme archive through
 * mapsforge. The constructor parses a '&'-separated name, opens the source through openMap and
 * reloadMap, builds one hill-shading config shared by the class, and subscribes to three bus
 * events. reloadMap swaps in a new RenderThemeFuture that loads on its own thread, and
 * ThemeCategories answers the theme's category query from stored settings. getEntry unpacks a tile
 * location, finds a data store for its bounds, filters feature types and renders a bitmap.
 * showThemeMenu saves category or alpha choices as settings, then reloads or repaints.
 */
package map.tiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import app.GameEngine;
import app.GeoPoint;
import app.drawing2.BitmapHolder;
import app.events.EventBus;
import app.layers.MapLayerPanel;
import app.layers.SettingsScreen;
import app.map.SvgCacheUtil;
import app.map4.AbstractLoader;
import app.map4.LayerRegistry;
import app.map4.SelectionListener;
import app.map4.TileLayer;
import app.ui3.ColorListener;
import app.ui3.ColorPicker;
import app.util.FileUtil;
import app.util.FileUtil2;
import geometry.Rect2;
import map.offline.OfflineTileStore;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.hills.DemFolderFS;
import org.mapsforge.map.layer.hills.HillsRenderConfig;
import org.mapsforge.map.layer.hills.MemoryCachingHgtReaderTileSource;
import org.mapsforge.map.layer.hills.SimpleShadingAlgorithm;
import org.mapsforge.map.layer.labels.TileBasedLabelStore;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import org.mapsforge.map.rendertheme.ZipRenderTheme;
import org.mapsforge.map.rendertheme.ZipXmlThemeResourceProvider;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;
import ui.dialog.SelectionListener2;

/**
 * A tile source based on persistent map files
 */
public class MapTileSource extends AbstractLoader implements EventBus.EventListener {
    /**
     * mapFilePath is the resolved first part of the theme parameter, and themeFile is the theme
     * entry chosen inside an archive, with ".xml" appended.
     */
    String mapFilePath, themeFile;
    /**
     * Captured by ThemeCategories when the theme asks for categories; showThemeMenu lists no
     * categories while it is still null.
     */
    XmlRenderThemeStyleMenu mapModel;
    ZipXmlThemeResourceProvider mapFile = null;
    OfflineTileStore tileStore = null;
    /**
     * Static, so every instance shares the config built by the first instance whose map opened.
     */
    static HillsRenderConfig elevationProvider;
    /**
     * typeAll 7 is the union of area 1, way 2 and POI 4, the same bits FeatureFilterStore tests.
     */
    final int typeAll=7, typeArea=1, typeWay=2, typePoi=4;

    /**
     * Set from the type parameter in the constructor and handed to FeatureFilterStore in getEntry.
     */
    int featureMask = typeAll;
    int[] tileBuffer = null;
    String tileName = null;
    /**
     * Volatile because reloadMap replaces it while render calls in getEntry poll isDone on it.
     */
    volatile RenderThemeFuture loader = null;
    /**
     * The same graphic factory goes to every theme future, to the hill-shading source and to each
     * DatabaseRenderer.
     */
    GraphicFactory labelStyle = SvgCacheUtil.getSvgCache();
    DisplayModel renderStyle = null;
    long lastRenderTime = 0, lastAccessTime = 0;
    String layerName = null;
    boolean smoothEdges = false;
    /**
     * Set only after openMap succeeds; getEntry and showThemeMenu do nothing useful until then.
     */
    boolean ready = false;
    float textScale = 1.5f;
    /**
     * Label store holding up to 1000 entries, shared by all tiles this source renders and cleared
     * on every reload and in commit.
     */
    TileBasedLabelStore tileCache = new TileBasedLabelStore(1000);

    public MapTileSource(String name) {
        // name = <prefix><layer>&<typeDesc>&<mapFile>[,<theme>]&<tileStore>&<textScale>&<smoothEdges>&<minZoom>,<maxZoom>
        super(name);
        DisplayModel.setDeviceScaleFactor((float) GameEngine.getNetworkManager().getDisplayScale());
        renderStyle = new DisplayModel();

        // substring(4) drops a four-character prefix. For example
        // "XXXXroads&Way&/m/a.zip,night&st&1.2&1&5,17" gives layer "roads", featureMask typeWay,
        // theme parameter "/m/a.zip,night", store "st", textScale 1.2, smoothing on and zooms 5 to
        // 17. Fewer than seven parts or a non-numeric number makes the constructor throw.
        String[] params = name.substring(4).split("&");
        layerName = params[0];
        // Only the exact strings match. "Way,POI" gives 2|4 = 6, and any other text gives typeAll.
        featureMask = params[1].equals("Area") ? typeArea : params[1].equals("Way") ? typeWay :
                (params[1].equals("POI") ? typePoi : ( params[1].equals("Way,POI") ? (typeWay|typePoi) : typeAll ));
        textScale = (float) Double.parseDouble(params[4]);
        // Any value other than "0" turns smoothing on.
        smoothEdges = !params[5].equals("0");
        String[] extents = params[6].split(",");
        if (openMap(params[2], params[3], Integer.parseInt(extents[0]), Integer.parseInt(extents[1]))) {
            open();
            try {
                // open elevation data source
                if (elevationProvider == null) {
                    // Runs only while no instance has built the config yet. A failure is logged
                    // and leaves elevationProvider null, which getEntry then passes to the
                    // renderer.
                    DemFolderFS elevationSource = new DemFolderFS(
                            new File(GameEngine.getImageCacheDir() + "offline/srtm/"));
                    SimpleShadingAlgorithm tileDecoder = new SimpleShadingAlgorithm();
                    MemoryCachingHgtReaderTileSource tileSource = new MemoryCachingHgtReaderTileSource(elevationSource, tileDecoder, labelStyle );
                    elevationProvider = new HillsRenderConfig(tileSource);
                }
            } catch (Exception e) {
                GameEngine.logException(e);
            }
            // ready is set even when hill shading could not be set up.
            ready = true;
        }
        // Registration happens whether or not the map opened, and commit unregisters all three
        // events.
        EventBus.getInstance().register("DBLZF", this);
        EventBus.getInstance().register("FORGE_THEME_CHANGED", this);
        EventBus.getInstance().register("LANG_CHANGED", this);
    }

    /**
     * Theme callback that stores the menu model and returns the categories to render. It reads
     * settings named MLV_<layer>_<id>, where "1" enables an entry and any other stored value
     * disables it.
     */
    class ThemeCategories implements XmlRenderThemeMenuCallback {
        @Override
        public Set<String> getCategories(XmlRenderThemeStyleMenu model) {
            mapModel = model;
            Set<String> categories = new LinkedHashSet<>();
            for (Map.Entry<String, XmlRenderThemeStyleLayer> c : mapModel.getLayers().entrySet()) {
                XmlRenderThemeStyleLayer category = c.getValue();
                if (category.isVisible()) {
                    String val = GameEngine.getStringSetting("MLV_" + layerName + "_" + category.getId(), null);
                    // A visible top-level layer with no stored setting is enabled only when its id
                    // equals the menu's default value.
                    if ((val != null && val.equals("1")) || (val == null && category.getId().equals(model.getDefaultValue()))) {
                        categories.addAll(category.getCategories());
                        collectSubCategories(category, category.getId(), categories);
                    }
                }
            }
            return categories;
        }

        /**
         * Recurses through the overlays and extends the key path by each id, for example
         * MLV_roads_base_paths. An overlay without a setting follows its own isEnabled flag, and a
         * disabled overlay hides its whole subtree.
         */
        void collectSubCategories(XmlRenderThemeStyleLayer category, String path, Set<String> categories) {
            for (XmlRenderThemeStyleLayer subCat : category.getOverlays()) {
                String val = GameEngine.getStringSetting("MLV_" + layerName + "_" + path + "_" + subCat.getId(), null);
                if ((val == null && subCat.isEnabled()) || (val != null && val.equals("1"))) {
                    categories.addAll(subCat.getCategories());
                    collectSubCategories(subCat, path + "_" + subCat.getId(), categories);
                }
            }
        }
    }

    /**
     * Returns true only when the resolved map path exists; exceptions are logged and give false. A
     * theme parameter "path,name" selects name.xml inside the archive. Without a comma, themeFile
     * keeps its earlier value. The theme reload starts before the tile store is created.
     */
    public boolean openMap(String xmlTheme, String storeName, int minZoom, int maxZoom) {
        try {
            if (xmlTheme.equals("") || storeName.equals("")) {
                return false;
            }
            String[] themeParts = xmlTheme.split(",");
            if (themeParts.length >= 2) {
                themeFile = themeParts[1] + ".xml";
            }
            mapFilePath = FileUtil2.resolvePath(themeParts[0]);
            if (new File(mapFilePath).exists()) {
                reloadMap();
                tileStore = new OfflineTileStore(storeName, minZoom, maxZoom);
            } else {
                loader = null;
                return false;
            }
            return true;
        } catch (Exception e) {
            GameEngine.logException(e);
        }
        return false;
    }

    /**
     * Tears down the current theme, clears the label and graphic resource caches, and starts a new
     * RenderThemeFuture when the map path exists. The path decides how the theme is read: one
     * ending in ".xml" is an external theme, and any other path is opened as a zip of XML themes.
     */
    void reloadMap() throws java.io.IOException, InterruptedException, ExecutionException {
        if (mapFile != null) {
            mapFile = null;
        }
        if (loader != null) {
            // loader is cleared before waiting on the old future, so getEntry sees null while the
            // old theme is destroyed.
            RenderThemeFuture oldLoader = loader;
            loader = null;
            try {
                // get() blocks until the old theme has finished loading.
                oldLoader.get().destroy();
            } catch (ExecutionException e) {
                // a theme that failed to load has nothing to destroy; the reload goes on
                GameEngine.logException(e);
            }
        }
        tileCache.clear();
        AndroidGraphicFactory.clearResourceMemoryCache();

        if (mapFilePath != null && !mapFilePath.equals("") && (new File(mapFilePath)).exists()) {
            if (mapFilePath.endsWith(".xml")) {
                loader = new RenderThemeFuture(labelStyle, new ExternalRenderTheme(mapFilePath, new ThemeCategories()), renderStyle);
            } else {
                // otherwise mapFilePath is a binary map file
                mapFile = new ZipXmlThemeResourceProvider(new java.util.zip.ZipInputStream(new java.io.FileInputStream(mapFilePath)));
                // When no theme was named, or the archive lacks it, the first listed theme is
                // used; an archive with no themes makes get(0) throw.
                if (themeFile == null || !mapFile.getXmlThemes().contains(themeFile)) {
                    themeFile = mapFile.getXmlThemes().get(0);
                }
                ZipRenderTheme fileLoader = new ZipRenderTheme(themeFile, mapFile, new ThemeCategories());
                loader = new RenderThemeFuture(labelStyle, fileLoader, renderStyle);
            }
            // Loading runs on its own thread, and getEntry waits for it with a bounded poll.
            new Thread(loader).start();
        }
    }

    /**
     * Unpacks a location into zoom (bits 40 and up), y (bits 20 to 39) and x (low 20 bits), and
     * returns the tile's rectangle in projection-2 units. A projection of -1 means the network
     * manager's current projection.
     */
    Rect2 tileBounds(long index, byte mapProjection) {
        int zoomLevel = (int) (index >> 40);
        int tileY = ((int) (index >> 20)) & 0xFFFFF;
        int tileX = ((int) index) & 0xFFFFF;

        if (mapProjection == -1) {
            mapProjection = GameEngine.getNetworkManager().getProjection();
        }
        if (mapProjection == 2) {
            // Tile side is 3.6e7 / 2^zoom from an origin of -18000000. For zoom 2, x 1 and y 3,
            // the side is 9000000 and the rectangle starts at (-9000000, 9000000).
            double scale = 3.6e7 / (1 << zoomLevel);
            int x = (int) (tileX * scale) - 18000000;
            int y = (int) (tileY * scale) - 18000000;
            return new Rect2(x, y, (int) scale, (int) scale);
        } else if (mapProjection == 4) {
            double scale = 3.6e7 / (1 << zoomLevel);
            int x = (int) (tileX * scale) - 18000000;
            int y = (int) (tileY * scale) - 18000000;

            // Both corners are computed on projection 4's grid and converted to projection 2, so
            // width and height come from the converted corners.
            GeoPoint p0 = new GeoPoint(x, y, (byte) 4);
            p0.convertTo((byte) 2);
            GeoPoint p1 = new GeoPoint((int) (x + scale), (int) (y + scale), (byte) 4);
            p1.convertTo((byte) 2);
            return new Rect2(p0.x, p0.y, p1.x - p0.x, p1.y  - p0.y);
        } else if (mapProjection == 3) {
            // Projection 3 uses a 3.2768e7 span centred on zero; at zoom 0 one tile covers
            // -16384000 to 16384000 before both corners are converted.
            double scale = 3.2768e7 / (1 << zoomLevel);
            int x = (int) ((tileX * scale) - 1.6384e7);
            int y = (int) ((tileY * scale) - 1.6384e7);

            GeoPoint p0 = new GeoPoint(x, y, (byte) 3);
            p0.convertTo((byte) 2);
            GeoPoint p1 = new GeoPoint((int) (x + scale), (int) (y + scale), (byte) 3);
            p1.convertTo((byte) 2);
            return new Rect2(p0.x, p0.y, p1.x - p0.x, p1.y  - p0.y);
        }
        // Any other projection code gives null.
        return null;
    }

    @Override
    public void open() {

    }

    @Override
    public void close() {

    }

    @Override
    public void setListener(TileLayer l) {

    }

    /**
     * Renders one tile to a BitmapHolder. It returns null when not ready, when closed, when no
     * data store covers the tile, or on any exception, which is logged.
     */
    @Override
    public Object getEntry(long location, byte mapProjection) {
        try {
            if (!ready) {
                return null;
            }
            long startTime = System.currentTimeMillis();

            int zoom = (int) (location >> 40);

            if (closed) {
                return null;
            }
            // x is kept and y is flipped as 2^zoom - y - 1, so at zoom 3 row 2 becomes row 5 in
            // the mapsforge Tile.
            org.mapsforge.core.model.Tile tile = new org.mapsforge.core.model.Tile(((int) location) & 0xFFFFF,
                    (1 << (int) (location >> 40)) - (((int) (location >> 20)) & 0xFFFFF) - 1, (byte) (location >> 40),
                    renderStyle.getTileSize());
            Rect2 tb = tileBounds(location, mapProjection);
            // The store is looked up by the tile's projection-2 bounds and its zoom.
            MapDataStore provider = tileStore.getProvider(tb, zoom);
            if (provider == null) {
                return null;
            }
            // The wrapper limits the data the renderer sees to the feature types in featureMask.
            provider = new FeatureFilterStore(provider, featureMask);
            // With an empty tile cache and storing on, this tile's labels overwrite the cache
            // entries for its neighbours in the shared tileCache.
            DatabaseRenderer rend = new DatabaseRenderer(provider, labelStyle, new InMemoryTileCache(1), tileCache,
                    true, true, elevationProvider);
            int timeout = 0;
            // wait up to 5 seconds for the theme loader
            while (timeout < 50 && loader != null && !loader.isDone()) {
                Thread.sleep(100);
                timeout++;
            }
            RendererJob request = new RendererJob(tile, provider, loader, renderStyle, textScale, smoothEdges, false);
            BitmapHolder img = new BitmapHolder(AndroidGraphicFactory.getBitmap(rend.executeJob(request)));
            // Any level other than 255 becomes the tint's top byte, so level 128 gives 0x80000000.
            if (level != 255) {
                img.applyTint(null, null, null, level << 24);
            }

            return img;
        } catch (Exception e) {
            GameEngine.logException(e);
        }
        return null;
    }

    @Override
    protected long packedState(long location) {
        // Every location reports the same state, 255.
        return 255;
    }

    @Override
    public void writeEntry(long tile, byte[] data, byte state) {

    }

    @Override
    public void remove(long tile) {

    }

    /**
     * Unregisters events, closes the tile store, waits for and destroys the theme, then clears
     * caches. An exception logs and skips the remaining steps, but super.commit still runs.
     */
    @Override
    public void commit() {
        try {
            EventBus.getInstance().unregister("DBLZF", this);
            EventBus.getInstance().unregister("FORGE_THEME_CHANGED", this);
            EventBus.getInstance().unregister("LANG_CHANGED", this);
            if (mapFile != null) {
                mapFile = null;
            }
            if (tileStore != null) {
                tileStore.close();
                tileStore = null;
            }
            if (loader != null) {
                loader.get().destroy();
                loader = null;
            }
            tileCache.clear();
            AndroidGraphicFactory.clearResourceMemoryCache();
        } catch (Exception e) {
            GameEngine.logException(e);
            e.printStackTrace();
        }
        super.commit();
    }

    @Override
    public void onEvent(String event, Object obj) {
        // On DBLZF the style is rebuilt at the current display scale and the map reloaded;
        // failures are logged.
        if (event.equals("DBLZF")) {
            DisplayModel.setDeviceScaleFactor((float) GameEngine.getNetworkManager().getDisplayScale());
            renderStyle = new DisplayModel();
            try {
                reloadMap();
            } catch (Exception e) {
                GameEngine.logException(e);
            }
        } else if (event.equals("FORGE_THEME_CHANGED")) {
            // Reloads only when mapFilePath begins with the given path, so a changed directory
            // reloads every map under it.
            String themePath = (String) obj;
            try {
                if (mapFilePath != null && mapFilePath.startsWith(themePath)) {
                    reloadMap();
                }
            } catch (Exception e) {
                GameEngine.logException(e);
            }
        } else if (event.equals("LANG_CHANGED")) {
            // A language change clears the store's cache and repaints without reloading the theme.
            OfflineTileStore.clearCache();

            GameEngine.getNetworkManager().repaint();
        }
    }

    /**
     * Appends one menu row per overlay, depth first, as "title|settingKey|0 or 1|depth|text". The
     * setting keys match those in collectSubCategories, so a row's state matches what is rendered.
     * The title is looked up by full language, then by the part before '_', then by the model's
     * default language.
     */
    void addThemeEntries(XmlRenderThemeStyleLayer mainCat, String parentPath, Vector<String> b, String[] themePrefixes, int level) {
        boolean val;

        for (XmlRenderThemeStyleLayer category : mainCat.getOverlays()) {
            String tPath = "MLV_" + layerName + "_" + parentPath + "_" + category.getId();
            String prefValue = GameEngine.getStringSetting(tPath, null);
            val = prefValue == null ? category.isEnabled() : prefValue.equals("1");
            Map<String, String> langDesc = category.getTitles();
            String key = langDesc.get(langDesc.containsKey(themePrefixes[0]) ? themePrefixes[0] :
                    (langDesc.containsKey(themePrefixes[1]) ? themePrefixes[1] : mapModel.getDefaultLanguage()));
            b.addElement(key + "|" + tPath + "|" + (val ? "1" : "0") + "|" + level + "|" + GameEngine.getLocalizedString(1359));
            addThemeEntries(category, parentPath + "_" + category.getId(), b, themePrefixes, level + 1);
        }
    }

    /**
     * With theme categories it shows them in a SettingsScreen for the base layer, or in a
     * MapLayerPanel with an alpha control otherwise. Without categories, a non-base layer gets a
     * ColorPicker whose alpha is the only value used.
     */
    public void showThemeMenu() {
        if (!ready) {
            FileUtil.showMessage(GameEngine.getLocalizedString(1147));
            return;
        }
        Vector<String> b = new Vector<>();

        String lang = GameEngine.language;
        // A language such as "de_AT" gives the lookup order "de_AT", then "de".
        String[] themePrefixes = new String[]{lang, FileUtil.split(lang, '_')[0]};
        if (mapModel != null) {
            boolean val;
            for (Map.Entry<String, XmlRenderThemeStyleLayer> c : mapModel.getLayers().entrySet()) {
                XmlRenderThemeStyleLayer themeCat = c.getValue();
                if (themeCat.isVisible()) {
                    Map<String, String> langDesc = themeCat.getTitles();
                    String key = langDesc.get(langDesc.containsKey(themePrefixes[0]) ? themePrefixes[0] :
                            (langDesc.containsKey(themePrefixes[1]) ? themePrefixes[1] : mapModel.getDefaultLanguage()));
                    String tPath = "MLV_" + layerName + "_" + themeCat.getId();
                    String prefValue = GameEngine.getStringSetting(tPath, null);
                    // Top-level rows use the same default as getCategories: enabled only when the
                    // id is the model's default value.
                    val = prefValue == null ? themeCat.getId().equals(mapModel.getDefaultValue()) : prefValue.equals("1");
                    b.addElement(key + "|" + tPath + "|" + (val ? "1" : "0") + "|" + 0 + "|"
                            + GameEngine.getLocalizedString(1359));
                    addThemeEntries(themeCat, themeCat.getId(), b, themePrefixes, 1);
                }
            }
        }
        if (b.size() > 0) {
            SelectionListener l = new SelectionListener() {
                @Override
                public void onChoose(String actionName, int layerAlpha) {
                    // The choice is stored before the reload, so ThemeCategories reads the new
                    // value when the theme loads again.
                    GameEngine.applySetting(actionName, layerAlpha);
                    try {
                        reloadMap();
                        GameEngine.getNetworkManager().repaint();
                    } catch(Exception e) {
                        GameEngine.logException(e);
                    }
                }

                @Override
                public void onDismiss() {
                    try {
                        reloadMap();
                        GameEngine.getNetworkManager().repaint();
                    } catch (Exception e) {
                        GameEngine.logException(e);
                    }
                }
            };
            String[] data = new String[b.size()];
            b.copyInto(data);
            // The alpha setting is keyed by the base layer name plus this layer's name and
            // defaults to 255.
            String settingName = GameEngine.getNetworkManager().getBaseLayer().getName() + "_" + layerName;
            int curAlpha = GameEngine.getIntSetting(settingName, 255);
            SelectionListener2 alphaListener = new SelectionListener2() {
                @Override
                public void onClosed(int layerAlpha) {

                }

                @Override
                public boolean onConfirmed(int x, int layerAlpha, Object userdata) {
                    // The alpha is the top byte of the color value the panel returns.
                    int curAlpha = (layerAlpha>>24) & 0xff;
                    GameEngine.applySetting(settingName, curAlpha);
                    setMode(curAlpha);
                    GameEngine.getNetworkManager().repaint();
                    return true;
                }
            };
            GameEngine.registerScene(layerName.equals(GameEngine.getNetworkManager().getBaseLayer().getName()) ?
                new SettingsScreen(GameEngine.getLocalizedString(494), data, l)
                : new MapLayerPanel(GameEngine.getLocalizedString(494), data, l,
                    curAlpha << 24, alphaListener));
        } else if (!layerName.equals(GameEngine.getNetworkManager().getBaseLayer().getName())){
            // Here the setting key uses the map name rather than the base layer name, and a
            // registry alpha of 0 defaults to 0xff.
            LayerRegistry.Layer acl = LayerRegistry.getLayerById(layerName);

            ColorListener l = new ColorListener() {
                @Override
                public void onColorChanged(int c) {
                    int curAlpha = (c >> 24 ) & 0xff;
                    GameEngine.applySetting(GameEngine.getNetworkManager().getMapName() + "_" + layerName,
                            curAlpha);
                    setMode(curAlpha);
                    GameEngine.getNetworkManager().repaint();
                }
            };
            ColorPicker cp = new ColorPicker(l,
                    (GameEngine.getIntSetting(GameEngine.getNetworkManager().getMapName()
                            + "_" + layerName, acl.alpha == 0 ? 0xff : acl.alpha) << 24), true, true);
            GameEngine.registerScene(cp);
        }
    }
}
