/*
 * Holds the tile sources used for downloading, as a singleton created on first use. getInstance()
 * starts a load whenever no server sources are present and none is in flight; ApiService then
 * calls onComplete(), which replaces the server sources and asks the network manager to reload its
 * layers. The loading flag prevents overlapping requests and is cleared when a response arrives or
 * the instance is released. Custom sources live in a separate table that clearSources() does not
 * touch.
 */
package app.tiles;

import app.GameEngine;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.util.ApiService;

import java.util.Hashtable;

/**
 * Registry for tile sources. Loads source configurations from the server via ApiService
 * and keeps user-defined custom sources.
 */
public class TileSourceRegistry implements ResponseListener {

    /**
     * Created by getInstance() on first use and set back to null by releaseInstance().
     */
    static volatile TileSourceRegistry instance = null;

    // Server-fetched source configurations: sourceName -> TileSource
    Hashtable<String, TileSource> sources = new Hashtable<>();
    // Custom sources added by user: sourceName -> TileSource
    Hashtable<String, TileSource> customSources = new Hashtable<>();
    // True while a source request is in flight
    volatile boolean loading = false;

    public static TileSourceRegistry getInstance() {
        if (instance == null) {
            instance = new TileSourceRegistry();
        }
        if (instance.isEmpty() && !instance.loading) {
            // No load is started once engine shutdown has begun.
            if (!GameEngine.shutdownStarted) {
                instance.loadSources();
            }
        }
        return instance;
    }

    public static void releaseInstance() {
        if (instance != null) {
            instance.clearSources();
            // Dropping the instance drops its custom sources too; the next getInstance() starts
            // from an empty registry.
            instance.loading = false;
            instance = null;
        }
    }

    @Override
    public void onComplete(Request request) {
        // An unsent request leaves the current sources in place. In both cases loading is reset,
        // so a later call can retry.
        if (request.sent) {
            clearSources();
            JsonItem wRoot = request.parseResponse();
            // Each child's key becomes the source name. An exception while reading one item skips
            // only that item.
            for (int i = 0; i < wRoot.size2(); i++) {
                JsonItem item = wRoot.getItem(i);
                try {
                    String sName = item.getKey();
                    String sUrl = item.getStringByKey("url");
                    // The item's "version" value is used as the source's maxZoom.
                    int sMax = item.getIntByKey("version");
                    String sCfg = item.findItem("cfg") != null ? item.getStringByKey("cfg") : null;
                    JsonItem signItem = item.findItem("addSign");
                    // Signing is enabled only when addSign is present and equals 1.
                    boolean addSign = signItem != null && item.getIntByKey("addSign") == 1;
                    addSource(sName, sUrl, sMax, sCfg, addSign);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            GameEngine.getNetworkManager().reloadLayers();
        }
        loading = false;
    }

    /**
     * Add a server-fetched tile source.
     */
    public void addSource(String name, String urlTemplate, int maxZoom, String extraParams, boolean encrypted) {
        // A leading "N_" is stripped, so "N_SEA" is stored as "SEA" and gets the SEA builder in
        // TileSource.
        if (name.startsWith("N_")) {
            name = name.substring(2);
        }
        TileSource source = new TileSource(name, urlTemplate, "", maxZoom, extraParams, encrypted);
        sources.put(name, source);
    }

    /**
     * Add a custom source from user-defined parameters.
     * Converts {$x}/{$y}/{$z}/{$c}/{$q}/{$s} style templates to the internal format.
     */
    public void addCustomSource(String name, String rawUrl, String attribution,
                                int maxZoom, String extraParams, String serverIds) {
        // Convert common template variables to internal format
        String internalTemplate = rawUrl;
        // The {name} and {$name} spellings map to the same placeholder, so "{z}/{x}/{y}" becomes
        // "<level>/<lo>/<la>". {c} and {q} both become the quadkey placeholder.
        internalTemplate = internalTemplate.replace("{z}", "<level>");
        internalTemplate = internalTemplate.replace("{x}", "<lo>");
        internalTemplate = internalTemplate.replace("{y}", "<la>");
        internalTemplate = internalTemplate.replace("{$z}", "<level>");
        internalTemplate = internalTemplate.replace("{$x}", "<lo>");
        internalTemplate = internalTemplate.replace("{$y}", "<la>");
        internalTemplate = internalTemplate.replace("{$c}", "<c>");
        internalTemplate = internalTemplate.replace("{c}", "<c>");
        internalTemplate = internalTemplate.replace("{$q}", "<c>");
        internalTemplate = internalTemplate.replace("{q}", "<c>");
        internalTemplate = internalTemplate.replace("{s}", "<sid>");
        internalTemplate = internalTemplate.replace("{$s}", "<sid>");
        internalTemplate = internalTemplate.replace("{dx}", "<do>");
        internalTemplate = internalTemplate.replace("{$dx}", "<do>");
        internalTemplate = internalTemplate.replace("{dy}", "<da>");
        internalTemplate = internalTemplate.replace("{$dy}", "<da>");

        // Append server_ids to extraParams
        String ep = extraParams == null ? null : extraParams;
        // Blank or whitespace-only server ids are ignored; "a=b" with "1,2" becomes
        // "a=b&server_ids=1,2".
        if (serverIds != null && !serverIds.trim().equals("")) {
            if (ep != null) {
                ep += "&server_ids=" + serverIds;
            } else {
                ep = "&server_ids=" + serverIds;
            }
        }
        // The empty layer name makes TileSource use the template builder, and custom sources are
        // never signed.
        TileSource source = new TileSource("", internalTemplate, attribution, maxZoom, ep, false);
        customSources.put(name, source);
    }

    /**
     * Clear the server-fetched sources.
     */
    public void clearSources() {
        sources.clear();
    }

    /**
     * Get source by layer name, checking both server sources and custom sources.
     */
    public TileSource getSource(String name) {
        if (name == null) return null;
        // Both of these names resolve to the single TIANDITU source.
        if (name.equals("TIANDITU_R") || name.equals("TIANDITU_T")) {
            name = "TIANDITU";
        }
        // A server source takes precedence over a custom source with the same name.
        TileSource src = sources.get(name);
        if (src == null) {
            src = customSources.get(name);
        }
        return src;
    }

    /**
     * Check whether no server sources are loaded.
     */
    public boolean isEmpty() {
        // Custom sources are not counted, so a registry holding only custom sources still reports
        // empty and triggers a load.
        return sources.size() == 0;
    }

    /**
     * Force reload sources from server.
     */
    public void reload() {
        if (!loading) {
            clearSources();
            loadSources();
        }
    }

    void loadSources() {
        // Set before the request is sent, so a second caller cannot start another request before
        // onComplete() clears it.
        if (!loading) {
            loading = true;
            ApiService.getTileUrlPattern(0L, this);
        }
    }
}
