/*
 * Prepares a storage directory, checks that it can be written and read back, and builds its fixed
 * subfolder tree. It also hands out map data sources, picking the class from the name prefix.
 * Sources passed to recycle are parked in the pending table and committed after a delay. An
 * acquire with the same name before that delay ends takes the parked object back and reopens it
 * instead of building a new one.
 */
package app.map2;

import app.GameEngine;
import app.map.tiles.MapTileLayer;
import map.tiles.MapTileSource;
import app.map4.MapDataSource;
import app.tasks.TaskBase;
import app.util.RecordStore;
import map.tiles2.TileLayer;
import map.mbt.MbtTileLayer;
import filestore.FileStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;

public class TileCache {

    public static void init() {
    }

    /**
     * Returns true only when a "test" probe file round-trips intact and the subfolders were
     * requested. Any exception, including a null dir failing at trim, is reported and logged, then
     * yields false.
     */
    public static boolean checkStorage(String dir) {
        String tmpDir, name;
        try {
            dir = dir.trim();
            if (!dir.endsWith("/")) dir += "/";
            // The result of mkdirs is ignored; the exists check on the next line decides success.
            if (!new File(dir).exists()) new File(dir).mkdirs();
            if (new File(dir).exists()) {
                tmpDir = dir + "test.txt";
                // An old probe file is deleted first, so stale content cannot affect the
                // comparison.
                if (new File(tmpDir).exists()) {
                    new File(tmpDir).delete();
                }
                byte[] msg = "test".getBytes("UTF-8");
                try (FileOutputStream out = new FileOutputStream(tmpDir)) {
                    out.write(msg);
                }

                byte[] inByte = new byte[msg.length];
                try (FileInputStream input = new FileInputStream(tmpDir)) {
                    input.read(inByte, 0, inByte.length);
                }
                String inMsg = new String(inByte, "UTF-8");
                // A byte mismatch means the directory is not usable, so no subfolders are created.
                if (!"test".equals(inMsg)) {
                    GameEngine.showMessage(GameEngine.getLocalizedString(664));
                    return false;
                } else {
                    // Two track subfolders take localized names, so their paths depend on the
                    // current language; mkdirs leaves existing folders as they are.
                    String[] subDir = new String[]{"MAP/", "SOGOU/", "GOOGLE/",
                            "CONTOUR/", "SATELLITE/", "TERRAIN/", "temp/", "temp/0/", "temp/1/", "photos/", "voices/", "tracks/",
                            "tracks/" + GameEngine.getLocalizedString(1685) + "/",
                            "tracks/" + GameEngine.getLocalizedString(1686) + "/"};
                    for (String subDirName : subDir) {
                        name = dir + subDirName;
                        new File(name).mkdirs();
                    }
                    return true;
                }
            } else {
                GameEngine.showMessage(GameEngine.getLocalizedString(663));
            }
        } catch (Exception e) {
            GameEngine.showMessage(GameEngine.getLocalizedString(1497) + "：" + e.getMessage());
            GameEngine.logError(-1291, e);
        }
        return false;
    }

    // Sources waiting for their deferred commit; reused if acquired again in time
    static Hashtable<String, MapDataSource> pending = new Hashtable<String, MapDataSource>();

    /**
     * Parked sources are matched by exact name and removed from pending, so only one caller gets
     * each one. A null name returns null.
     */
    public static synchronized MapDataSource acquire(String tileName) {
        MapDataSource o;
        if (tileName == null) return null;
        synchronized (pending) {
            o = pending.get(tileName);
            if (o != null) {
                pending.remove(tileName);
            }
        }
        // The first matching prefix wins, e.g. "MBT:x" builds an MbtTileLayer; any unprefixed name
        // falls back to MapImageCache.
        if (o == null) {
            if (tileName.startsWith("DEM:")) {
                o = new MapTileLayer(tileName);
            } else if (tileName.startsWith("VECTOR:")) {
                o = new TileLayer(tileName);
            } else if (tileName.startsWith("MAP:")) {
                o = new MapTileSource(tileName);
            } else if (tileName.startsWith("MBT:")) {
                o = new MbtTileLayer(tileName);
            } else {
                o = new MapImageCache(tileName);
            }
        } else {
            // Only a reused source is reopened here; newly built ones get no open call in this
            // method.
            o.open();
        }
        return o;
    }

    /**
     * Commits at once, with no chance of reuse through acquire.
     */
    public static synchronized void release(MapDataSource cacheObject) {
        cacheObject.commit();
    }

    public static synchronized void recycle(final MapDataSource cacheObject) {
        // Image caches skip the delay and are committed right away.
        if (cacheObject instanceof MapImageCache) {
            cacheObject.commit();
        } else {
            // Commit after a delay unless the source was acquired again meanwhile
            GameEngine.postRunnable(new TaskBase(cacheObject) {
                @Override
                public void run() {
                    MapDataSource co = (MapDataSource) this.payload;
                    co.getName3();
                    synchronized (pending) {
                        // The identity check skips the commit when the parked entry was taken by
                        // acquire or replaced by another source recycled under the same name.
                        if (co == pending.get(co.getName3()))
                            pending.remove(co.getName3());
                        else
                            co = null;
                    }
                    if (null != co) {
                        co.commit();
                    }
                }
            }, 10000);

            // Parking happens after posting, but inside this synchronized method, so the entry is
            // present before later acquire calls.
            synchronized (pending) {
                pending.put(cacheObject.getName3(), cacheObject);
            }
        }
    }

    public static RecordStore createFactory() {
        // 目前只支持FileStore
        return new FileStore();
    }

    /**
     * On supported platforms, returns localized string 662; otherwise returns "file".
     */
    public static String getScheme() {
        if (GameEngine.isSupportedPlatform()) {
            return GameEngine.getLocalizedString(662);
        } else {
            return "file";
        }
    }

    /**
     * A null savedDir throws at trim, before checkStorage runs.
     */
    public static boolean setStorageDir(String savedDir) {
        String tmp = savedDir.trim();
        if (!tmp.endsWith("/")) {
            tmp += "/";
        }
        // The image cache directory changes only after the storage check passes, so a failing path
        // leaves the previous setting in place.
        if (checkStorage(tmp)) {
            GameEngine.setImageCacheDir(tmp);
            return true;
        } else {
            return false;
        }
    }
}
