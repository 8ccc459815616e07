package map.offline;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.reader.MapFile;

import app.GameEngine;
import app.util.FileUtil2;
import geometry.Rect2;

/**
 * The offline vector maps (.map files) of one map layer. The store name lists files or folders,
 * separated by commas (a folder stands for every .map file in it). Open map files are shared by
 * every store and opened in the program's language; getProvider gives the data of the files that
 * cover a tile.
 */
public class OfflineTileStore {

    static final Hashtable<String, MapFile> OPEN_FILES = new Hashtable<String, MapFile>();

    static final Vector<String> REGISTERED = new Vector<String>();

    String storeName;
    int minZoom;
    int maxZoom;
    Vector<String> files = new Vector<String>();

    public OfflineTileStore(String storeName, int minZoom, int maxZoom) {
        this.storeName = storeName;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        for (String name : storeName.split(",")) {
            if (name.equals("")) {
                continue;
            }
            File f = new File(FileUtil2.resolvePath(name));
            if (f.isDirectory()) {
                String[] children = f.list();
                for (int i = 0; children != null && i < children.length; i++) {
                    if (children[i].endsWith(".map")) {
                        this.files.addElement(new File(f, children[i]).getPath());
                    }
                }
            } else if (f.exists()) {
                this.files.addElement(f.getPath());
            }
        }
    }

    /**
     * A map file imported while the program runs; stores that list its folder find it on their
     * next start, and open files for the same path are reopened.
     */
    public static synchronized void registerFile(String path) {
        MapFile old = OPEN_FILES.remove(path);
        if (old != null) {
            old.close();
        }
        if (!REGISTERED.contains(path)) {
            REGISTERED.addElement(path);
        }
    }

    /**
     * Closes every open map file, so that they are opened again (for example in a new language).
     */
    public static synchronized void clearCache() {
        for (MapFile file : OPEN_FILES.values()) {
            file.close();
        }
        OPEN_FILES.clear();
    }

    static synchronized MapFile open(String path) {
        MapFile file = OPEN_FILES.get(path);
        if (file == null) {
            try {
                file = new MapFile(new File(path), GameEngine.language);
                OPEN_FILES.put(path, file);
            } catch (Exception e) {
                GameEngine.logException(e);
            }
        }
        return file;
    }

    /**
     * The data for a tile whose bounds are given in degrees times 100000 (x longitude, y
     * latitude); null outside the zoom range or where no file covers the tile.
     */
    public MapDataStore getProvider(Rect2 bounds, int zoom) {
        if (bounds == null || zoom < this.minZoom || zoom > this.maxZoom) {
            return null;
        }
        double south = Math.max(-90.0, bounds.y / 100000.0);
        double north = Math.min(90.0, (bounds.y + bounds.height) / 100000.0);
        double west = Math.max(-180.0, bounds.x / 100000.0);
        double east = Math.min(180.0, (bounds.x + bounds.width) / 100000.0);
        if (south > north || west > east) {
            return null;
        }
        BoundingBox box = new BoundingBox(south, west, north, east);
        MultiMapDataStore result = null;
        MapFile single = null;
        for (String path : this.files) {
            MapFile file = open(path);
            if (file == null || !file.boundingBox().intersects(box)) {
                continue;
            }
            if (single == null) {
                single = file;
            } else {
                if (result == null) {
                    result = new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);
                    result.addMapDataStore(single, false, false);
                }
                result.addMapDataStore(file, false, false);
            }
        }
        return result != null ? result : single;
    }

    /**
     * The files stay open for the other stores; clearCache closes them.
     */
    public void close() {
        this.files.clear();
    }
}
