/*
 * Imports a user-chosen file into the app's cache folders, choosing the handling by the file-name
 * suffix. Binary track and footprint files are copied and loaded, GPX/KML/KMZ files are parsed
 * into tracks and saved, and .cfg files are either copied as offline layers or merged into
 * map.cfg. Elevation, map and tile database files are copied under offline/. Zip archives are
 * either copied whole as a theme or unpacked entry by entry into offline subfolders, with
 * isInsideFolder guarding every extracted path. openFile and openStream run importFile inside a
 * ProgressPage, and outcomes are reported through localized messages.
 */
package app.map4;

import app.GameEngine;
import app.editor.GpsFile;
import app.files.FileStore;
import app.layers.ProgressPage;
import app.tasks.TaskBase;
import app.util.FileUtil2;
import app.util.IniFile;
import app.events.EventBus;
import connection.Connector;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import map.offline.OfflineTileStore;
import map.layers.LayerCache;

public class OfflineImporter {

    public OfflineImporter() {
    }

    /**
     * Unpacks each non-directory entry of a KMZ archive into <cache>/temp/tracks/<name>/ and
     * returns the paths of the entries ending in .kml or .KML, or null on any I/O error. The name
     * runs from after the last '/' to the last '.', so "/sd/trip.v2.kmz" gives "trip.v2".
     */
    Vector<String> extractKmz(String path) {
        File file = new File(path);
        String name = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
        Vector<String> v = new Vector<String>();
        String folder = GameEngine.getImageCacheDir() + "/temp/tracks/" + name + "/";
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(path));
             BufferedInputStream bin = new BufferedInputStream(zin)) {
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                if (!ze.isDirectory()) {
                    String filename = folder + ze.getName();

                    File f = new File(filename);
                    // An entry whose canonical path escapes the folder, such as "../x.kml", is
                    // skipped and never written.
                    if (!isInsideFolder(new File(folder), f)) {
                        continue;
                    }

                    // Only these two spellings are returned, so an entry ending in ".Kml" is
                    // extracted but never parsed.
                    if (filename.endsWith(".KML") || filename.endsWith(".kml")) {
                        v.add(filename);
                    }
                    // Nested entries such as "files/a.png" need their parent directories created
                    // before the output stream can open.
                    if (!f.exists()) {
                        File parentDir = new File(f.getParent());
                        parentDir.mkdirs();
                    }

                    try (FileOutputStream fout = new FileOutputStream(f);
                         BufferedOutputStream bout = new BufferedOutputStream(fout)) {
                        byte[] buffer = new byte[512];
                        int read = 0;
                        // bin wraps zin, which reports -1 at the end of the current entry, so this
                        // loop copies exactly one entry per pass.
                        while ((read = bin.read(buffer, 0, 512)) != -1) {
                            bout.write(buffer, 0, read);
                        }
                        bout.close();
                        fout.close();
                    }

                }
            }
            bin.close();
            zin.close();
            return v;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * If is is non-null it is first written over the file at pathOrg, so every branch below can
     * work on a plain file path. Each branch returns on its own. A suffix that matches no branch
     * reaches the final throw, and the outer catch reports it with message 1147.
     */
    public void importFile(String pathOrg, InputStream is) {
        GameEngine.logWarning("_OpenFile " + pathOrg + " start");
        try {

            String path = pathOrg;
            if (is != null) {
                try (InputStream in = is;
                     FileOutputStream os = new FileOutputStream(path)) {
                    byte[] buff = new byte[32768];
                    int len;
                    while ((len = is.read(buff)) != -1) {
                        os.write(buff, 0, len);
                    }
                    os.close();
                    is.close();
                }
            }
            // The name runs from after the last '/' to the first '.' after it, so "/x/my.trip.gpx"
            // gives "my". A file name without any '.' makes substring throw, which ends in message
            // 1147.
            String name = pathOrg.substring(pathOrg.lastIndexOf('/') + 1, pathOrg.indexOf('.', pathOrg.lastIndexOf('/') + 1));


            // This test must come before the .ltt/.bin branch, because ".fts.bin" also ends with
            // ".bin".
            if (pathOrg.endsWith(".fts") || pathOrg.endsWith(".fts..bin") || pathOrg.endsWith(".fts.bin")) {
                path = copyTrackFile(pathOrg, name);
                // A layer that is already added is reset before createLayer rebuilds it, and the
                // map then zooms to the copied FOOTPRINTS/<name>.fts.
                LayerRegistry.Layer layer = LayerRegistry.getLayerById("FOOTPRINTS");
                if (true == layer.isAdded()) {
                    layer.applyLayerAndReset();
                }

                layer.createLayer();
                LayerCache.zoomToTrack("FOOTPRINTS/", name + ".fts");

                return;
            }

            if (pathOrg.endsWith(".ltt") || pathOrg.endsWith(".bin") || pathOrg.endsWith(".ltt.bin") || pathOrg.endsWith(".ltt..bin")) {


                // The file must start with the bytes 0, 0, 0, 1; any other header throws and ends
                // in message 1147 without copying anything.
                FileInputStream fis = new FileInputStream(pathOrg);
                byte[] tmp = new byte[4];
                fis.read(tmp);
                fis.close();
                if (tmp[0] != 0 || tmp[1] != 0 || tmp[2] != 0 || tmp[3] != 1) {
                    throw new Exception();
                }


                // The track is filed under a folder named by localized string 1686.
                // uniqueTrackName turns that into the final track path, which copyTrackFile also
                // uses as its target name. The track is loaded only if the copy returned a path.
                name = GameEngine.getLocalizedString(1686) + "/" + name;


                path = GameEngine.getAudioManager().uniqueTrackName(name);


                String copiedPath = copyTrackFile(pathOrg, path);
                if (copiedPath != null) {
                    GameEngine.getAudioManager().loadTrack(path);
                }
                return;
            }

            if (pathOrg.endsWith(".gpx") || pathOrg.endsWith(".kml") || pathOrg.endsWith(".kmz")) {

                try {
                    Vector<String> v = null;
                    String folderName = null;
                    // folderName is set only for KMZ input, so readKml receives null for a plain
                    // .kml file.
                    if (pathOrg.endsWith(".kmz")) {
                        v = extractKmz(pathOrg);
                        folderName = GameEngine.getImageCacheDir() + "/temp/tracks/" + pathOrg.substring(pathOrg.lastIndexOf('/') + 1, pathOrg.lastIndexOf('.')) + "/";
                    } else {
                        // A plain GPX or KML file is copied into tracks/ under its original file
                        // name, and only that copy is parsed.
                        String fn = copyTrackFile(pathOrg, name);
                        if (fn != null) {
                            v = new Vector<String>();
                            v.add(fn);
                        }
                    }

                    // If extraction or the copy failed, v is null and this loop throws; the catch
                    // below logs the error and returns without a message.
                    for (String f : v) {
                        // A null entry ends the whole import, including any KML files that come
                        // after it.
                        if (f == null) {
                            return;
                        }
                        FileStore fc = (FileStore) Connector.openWithMode("file:///" + f, 1);
                        GpsFile gf = new GpsFile();
                        try {
                            if (f.endsWith(".kml") || f.endsWith(".KML")) {
                                gf.readKml(fc.openInputStream(), folderName);
                            } else if (f.endsWith(".gpx")) {
                                gf.readGpx(fc.openInputStream());
                            }
                        } finally {
                            fc.close();
                        }
                        // Only files that yield at least one item become tracks. For a KMZ holding
                        // several KML files, each one is saved from the same base name after
                        // passing through uniqueTrackName.
                        if (gf.getItems().size() > 0) {
                            byte[] buff = gf.toBinary();

                            path = GameEngine.getLocalizedString(1686) + "/" + name;

                            path = GameEngine.getAudioManager().uniqueTrackName(path);


                            GameEngine.getAudioManager().saveTrack(path, buff);


                            final String trackPath = path;
                            if (trackPath != null) {
                                // Loading is posted through postRunnable with delay 0 instead of
                                // being called inline. saveTrack has already written the data by
                                // then.
                                GameEngine.postRunnable(new TaskBase(trackPath) {
                                    @Override
                                    public void run() {
                                        GameEngine.getAudioManager().loadTrack(trackPath);
                                    }
                                }, 0);
                            }
                        }
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();

                    return;
                }

            }

            // stays true while no zip entry looks like offline data, then the zip is a theme
            boolean isThemePackage = true;

            // Every section whose Type is "online", or whose Type is missing, sets hasOthers. With
            // no such section, the whole file becomes an offline layer definition. Otherwise only
            // the online sections are merged into map.cfg and the remaining sections are dropped.
            if (pathOrg.endsWith(".cfg")) {
                try {
                    IniFile f = new IniFile(pathOrg, false);
                    boolean hasOthers = false;
                    for (String sec : f.sectionNames()) {
                        if (f.getValue(sec, "Type", "online").equals("online")) {
                            hasOthers = true;
                        }
                    }

                    if (hasOthers == false) {
                        f.close();
                        File fs = new File(pathOrg);
                        File ftarget = new File(GameEngine.getImageCacheDir() + "offline/layers/" + fs.getName());
                        ftarget.getParentFile().mkdirs();
                        // Files.copy without options throws if the target already exists, so
                        // re-importing a same-named .cfg ends in message 300.
                        Files.copy(fs.toPath(), ftarget.toPath());

                        LayerRegistry.getInstance().initLayers();
                        EventBus.getInstance().post("FRESH_LAYER_LIST", "");
                        GameEngine.showMessage(GameEngine.getLocalizedString(643));
                    } else {
                        // dest is loaded from the existing map.cfg and saved back to the same
                        // path, so sections already there are kept unless putSection replaces
                        // them.
                        IniFile dest = new IniFile(GameEngine.getImageCacheDir() + "map.cfg", false);
                        for (String sec : f.sectionNames()) {
                            if (f.getValue(sec, "Type", "online").equals("online")) {
                                f.getSection(sec);
                                dest.putSection(sec, f.getSection(sec));
                            }
                        }
                        dest.save(GameEngine.getImageCacheDir() + "map.cfg");
                        dest.close();
                        f.close();
                    }
                } catch (Exception e) {
                    GameEngine.showMessage(GameEngine.getLocalizedString(300));
                    GameEngine.logException(e);
                }
                return;
            } else if (pathOrg.endsWith(".hgt") || pathOrg.endsWith(".HGT")) {
                try {
                    File fs = new File(pathOrg);
                    String fname = fs.getName();
                    // Only the extension is lower-cased, so "tile.HGT" is stored as "tile.hgt" and
                    // the rest of the name is unchanged.
                    if (fname.endsWith(".HGT")) {
                        fname = fname.substring(0, fname.length() - 4) + ".hgt";
                    }
                    File ftarget = new File(GameEngine.getImageCacheDir() + "offline/srtm/" + fname);
                    ftarget.getParentFile().mkdirs();

                    Files.copy(fs.toPath(), ftarget.toPath());

                    LayerRegistry.getInstance().initLayers();
                    GameEngine.showMessage(GameEngine.getLocalizedString(643));
                } catch (Exception e) {
                    GameEngine.showMessage(GameEngine.getLocalizedString(300));
                    GameEngine.logException(e);
                }

                return;
            } else if (pathOrg.endsWith(".map")) {
                try {
                    File fs = new File(pathOrg);
                    File ftarget = new File(GameEngine.getImageCacheDir() + "offline/maps/" + fs.getName());
                    ftarget.getParentFile().mkdirs();
                    String msg;
                    // A target with the same byte length counts as already imported and gets
                    // message 665. A target of a different length makes Files.copy throw, which
                    // ends in message 300.
                    if (ftarget.exists() && fs.length() == ftarget.length()) {
                        msg = GameEngine.getLocalizedString(665);
                    } else {
                        Files.copy(fs.toPath(), ftarget.toPath());
                        OfflineTileStore.registerFile(FileUtil2.resolvePath("offline/maps/" + fs.getName()));
                        GameEngine.getNetworkManager().reloadMaps();
                        msg = GameEngine.getLocalizedString(643);
                    }
                    GameEngine.showMessage(msg);

                } catch (Exception e) {
                    GameEngine.showMessage(GameEngine.getLocalizedString(300));
                    GameEngine.logException(e);
                }

                return;
            } else if (pathOrg.endsWith(".mbtiles")) {
                try {
                    File fs = new File(pathOrg);
                    File ftarget = new File(GameEngine.getImageCacheDir() + "offline/mbtiles/" + fs.getName());
                    ftarget.getParentFile().mkdirs();
                    String msg;
                    if (ftarget.exists() && fs.length() == ftarget.length()) {
                        msg = GameEngine.getLocalizedString(665);
                    } else {
                        Files.copy(fs.toPath(), ftarget.toPath());
                        OfflineTileStore.registerFile(FileUtil2.resolvePath("offline/mbtiles/" + fs.getName()));
                        GameEngine.getNetworkManager().reloadMaps();
                        msg = GameEngine.getLocalizedString(643);
                    }
                    GameEngine.showMessage(msg);

                } catch (Exception e) {
                    GameEngine.showMessage(GameEngine.getLocalizedString(300));
                    GameEngine.logException(e);
                }

                return;
            } else if (pathOrg.endsWith(".sqlitedb")) {
                try {
                    File fs = new File(pathOrg);
                    File ftarget = new File(GameEngine.getImageCacheDir() + "offline/mbtiles/" + fs.getName());
                    ftarget.getParentFile().mkdirs();
                    String msg;
                    if (ftarget.exists() && fs.length() == ftarget.length()) {
                        msg = GameEngine.getLocalizedString(665);
                    } else {
                        Files.copy(fs.toPath(), ftarget.toPath());
                        OfflineTileStore.registerFile(FileUtil2.resolvePath("offline/mbtiles/" + fs.getName()));
                        GameEngine.getNetworkManager().reloadMaps();
                        msg = GameEngine.getLocalizedString(643);
                    }
                    GameEngine.showMessage(msg);

                } catch (Exception e) {
                    GameEngine.showMessage(GameEngine.getLocalizedString(300));
                    GameEngine.logException(e);
                }

                return;
            } else if (pathOrg.endsWith(".zip")) {

                try {
                    //clean up before unpacking

                    File offlineDir = new File(GameEngine.getImageCacheDir() + "offline");
                    // Only plain files occupying these directory paths are removed, so the mkdirs
                    // calls below can create the folders. Existing directories and their contents
                    // are kept.
                    if (offlineDir.exists() && offlineDir.isFile()) {
                        offlineDir.delete();
                    }

                    File themesDir = new File(GameEngine.getImageCacheDir() + "offline/themes");
                    if (themesDir.exists() && themesDir.isFile()) {
                        themesDir.delete();
                    }

                    File mapsDir = new File(GameEngine.getImageCacheDir() + "offline/maps");
                    if (mapsDir.exists() && mapsDir.isFile()) {
                        mapsDir.delete();
                    }

                    File srtmDir = new File(GameEngine.getImageCacheDir() + "offline/srtm");
                    if (srtmDir.exists() && srtmDir.isFile()) {
                        srtmDir.delete();
                    }

                    File layersDir = new File(GameEngine.getImageCacheDir() + "offline/layers");
                    if (layersDir.exists() && layersDir.isFile()) {
                        layersDir.delete();
                    }
                } catch (Exception e) {
                    // The nested try means that a failure while showing or logging the error still
                    // produces message 1147.
                    try {
                        GameEngine.showMessage(GameEngine.getLocalizedString(300));
                        GameEngine.logException(e);
                    } catch (Exception ee) {
                        GameEngine.showMessage(GameEngine.getLocalizedString(1147));
                    }
                    return;
                }

                boolean needsReinit = false;
                ZipFile zipFile = null;

                try {
                    // The first pass only reads entry names; a single entry that looks like
                    // offline data turns the archive from a theme into a package to unpack.
                    zipFile = new ZipFile(new File(pathOrg));
                    Enumeration entries = zipFile.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = (ZipEntry) entries.nextElement();
                        String e = entry.getName();


                        if (!isNotOfflineEntry(e)) {
                            isThemePackage = false;
                        }

                    }

                } catch (Exception ex) {
                    try {
                        if (zipFile != null) {
                            zipFile.close();
                        }
                        // ZipFile decodes entry names as UTF-8 by default, so when the first scan
                        // throws, the archive is reopened with GBK and scanned again. A failure
                        // here as well ends the import with message 300.
                        zipFile = new ZipFile(new File(pathOrg), Charset.forName("GBK"));
                        Enumeration entries = zipFile.entries();
                        while (entries.hasMoreElements()) {
                            ZipEntry entry = (ZipEntry) entries.nextElement();
                            String e = entry.getName();


                            if (!isNotOfflineEntry(e)) {
                                isThemePackage = false;
                            }

                        }

                    } catch (Exception e) {
                        try {
                            GameEngine.showMessage(GameEngine.getLocalizedString(300));
                            GameEngine.logException(e);
                        } catch (Exception ee) {
                            GameEngine.showMessage(GameEngine.getLocalizedString(1147));
                        }
                        return;
                    }
                }

                try {
                    // A theme archive is copied whole into offline/themes, using the same
                    // equal-length check as .map files. After a successful copy, the relative
                    // theme path is posted as FORGE_THEME_CHANGED.
                    if (isThemePackage) {
                        zipFile.close();
                        File fs = new File(pathOrg);
                        File ftarget = new File(GameEngine.getImageCacheDir() + "offline/themes/" + fs.getName());
                        ftarget.getParentFile().mkdirs();
                        if (ftarget.exists() && fs.length() == ftarget.length()) {
                            GameEngine.showMessage(GameEngine.getLocalizedString(665));
                        } else {
                            Files.copy(fs.toPath(), ftarget.toPath());
                            GameEngine.showMessage(GameEngine.getLocalizedString(643));
                            EventBus.getInstance().post("FORGE_THEME_CHANGED", "offline/themes/" + fs.getName());
                            GameEngine.getNetworkManager().reloadMaps();
                        }
                        return;
                    }

                    // The second pass walks the entries again, creating directories and routing
                    // each file to an offline subfolder chosen by its suffix.
                    Enumeration entries = zipFile.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = (ZipEntry) entries.nextElement();
                        String e = entry.getName();

                        String targetPath = null;
                        // Directory entries are created directly under the cache root, not under
                        // offline/: "maps/" becomes <cache>maps/, while "offline/maps/" becomes
                        // <cache>offline/maps/.
                        if (e.endsWith("/")) {
                            targetPath = GameEngine.getImageCacheDir() + e;
                            File targetDir = new File(targetPath);
                            if (isInsideFolder(new File(GameEngine.getImageCacheDir()), targetDir)) {
                                targetDir.mkdirs();
                            }
                        } else {
                            String ext = null;

                            // These suffix tests are case-sensitive, unlike isNotOfflineEntry, so
                            // an entry "A.MAP" is sent to themes.
                            if (e.endsWith(".map")) {
                                ext = "maps";
                            } else if (e.endsWith(".cfg")) {
                                ext = "layers";
                                // needsReinit makes the layer list reload only after all entries
                                // are written and the zip is closed.
                                needsReinit = true;
                            } else if (e.endsWith(".hgt")) {
                                ext = "srtm";
                            } else if (e.endsWith(".HGT")) {
                                ext = "srtm";
                                // The renamed e decides the target file name, while entry is still
                                // used to read the data from the archive.
                                e = e.substring(0, e.length() - 4) + ".hgt";
                            } else if (e.endsWith(".mbtiles")) {
                                ext = "mbtiles";
                                e = e.substring(0, e.length() - 8) + ".mbtiles";
                            } else if (e.endsWith(".sqlitedb")) {
                                ext = "mbtiles";
                                e = e.substring(0, e.length() - 9) + ".sqlitedb";
                            } else {
                                ext = "themes";
                            }

                            extractZipEntry(zipFile, entry, e, ext);
                        }
                    }
                    zipFile.close();

                    if (needsReinit) {
                        LayerRegistry.getInstance().initLayers();
                        EventBus.getInstance().post("FRESH_LAYER_LIST", "");
                    }
                } catch (Exception ex) {
                    try {
                        GameEngine.showMessage(GameEngine.getLocalizedString(300));
                        GameEngine.logException(ex);
                    } catch (Exception ee) {
                        GameEngine.showMessage(GameEngine.getLocalizedString(1147));
                    }
                }


                return;
            }

            // Reached only when no suffix branch matched; the catch below turns it into message
            // 1147.
            throw new Exception();

        } catch (Exception e) {
            // This catch also covers failures while writing the supplied stream and the
            // track-header check.
            GameEngine.showMessage(GameEngine.getLocalizedString(1147));
        }
    }

    /**
     * Maps entry name e to a file under the cache. A name starting with "offline" keeps its own
     * path, and a name starting with ext gets an "offline/" prefix. Any other name goes into
     * offline/<ext>/: e="maps/a.map" with ext "maps" gives <cache>offline/maps/a.map, while
     * "./x/a.map" gives <cache>offline/maps/x/a.map. Errors are logged and swallowed, so one bad
     * entry does not stop the others.
     */
    void extractZipEntry(ZipFile zipFile, ZipEntry entry, String e, String ext) {
        try {
            byte[] buf;

            File f = null;
            if (e.startsWith("offline")) {
                f = new File(GameEngine.getImageCacheDir() + e);
            } else if (e.startsWith("./offline")) {
                f = new File(GameEngine.getImageCacheDir() + e.substring(2));
            } else if (e.startsWith(ext)) {
                f = new File(GameEngine.getImageCacheDir() + "offline/" + e);
            } else if (e.startsWith("./" + ext)) {
                f = new File(GameEngine.getImageCacheDir() + "offline/" + e.substring(2));
            } else if (e.startsWith("./")) {
                f = new File(GameEngine.getImageCacheDir() + "offline/" + ext + "/" + e.substring(2));
            } else {
                f = new File(GameEngine.getImageCacheDir() + "offline/" + ext + "/" + e);
            }
            // Throwing here lands in the catch below, so an entry that resolves outside the cache,
            // such as "../../x.map", is skipped.
            if (!isInsideFolder(new File(GameEngine.getImageCacheDir()), f)) {
                throw new IOException("Entry outside of target folder: " + e);
            }
            if (!f.exists()) {
                File parent = f.getParentFile();
                parent.mkdirs();
            }
            // An existing file whose length equals the entry's size is left as it is. An entry of
            // unknown size (getSize returns -1) is always rewritten.
            if (!f.exists() || entry.getSize() != f.length()) {
                try (InputStream is = zipFile.getInputStream(entry);
                     FileOutputStream fos = new FileOutputStream(f, false)) {
                    buf = new byte[1024 * 1024];
                    int len;
                    while ((len = is.read(buf)) >= 0) {
                        fos.write(buf, 0, len);
                    }
                    fos.close();
                    is.close();
                }
            }

        } catch (Exception ee) {
            GameEngine.logException(ee);
        }
    }

    /**
     * Chooses the target by suffix: footprint variants go to FOOTPRINTS/<name>.fts, .ltt or any
     * .bin file goes to tracks/<name>.ltt, and anything else goes to tracks/ under its original
     * file name. Returns the target path, or null if the copy throws.
     */
    String copyTrackFile(String src, String name) {
        File f = new File(src);
        String trg;

        if (src.endsWith(".fts") || src.endsWith(".fts.bin") || src.endsWith(".fts..bin")) {
            trg = GameEngine.getImageCacheDir() + "FOOTPRINTS/" + name + ".fts";
        } else if (src.endsWith(".ltt") || src.endsWith(".bin")) {
            trg = GameEngine.getImageCacheDir() + "tracks/" + name + ".ltt";
        } else {
            trg = GameEngine.getImageCacheDir() + "tracks/" + f.getName();
        }

        File fdst = new File(trg);
        try {
            // When source and target are the same file, copying is skipped, because opening the
            // FileOutputStream would truncate the source before it is read. setTrackSize is then
            // skipped too.
            if (f.getCanonicalPath().equals(fdst.getCanonicalPath())) {
                return trg;
            }
            int size = 0;
            try (FileOutputStream fos = new FileOutputStream(trg);
                 FileInputStream fin = new FileInputStream(src)) {

                byte bytes[] = new byte[32768];
                while (fin.available() > 0) {
                    int r = fin.read(bytes);
                    if (r > 0) {
                        // size counts the bytes written, in an int, and is recorded below as the
                        // track size.
                        size += r;
                        fos.write(bytes, 0, r);
                    }
                }
                fos.close();
                fin.close();
            }
            // Only .ltt and .ltt.bin sources record a size, so a plain ".bin" or ".ltt..bin"
            // source is copied without setTrackSize.
            if (src.endsWith(".ltt") || src.endsWith(".ltt.bin")) {
                GameEngine.getAudioManager().setTrackSize(name, size);
            }

            return trg;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and accepts f if it is base
     * itself or lies below it. The separator is appended so that "/cache/offline2" is not taken as
     * inside "/cache/offline".
     */
    private static boolean isInsideFolder(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = f.getCanonicalPath();
        return filePath.equals(basePath) || filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Returns false for names under offline/ or the listed theme prefixes, and for names with a
     * data suffix, including nested .zip files. Lower-casing with Locale.ENGLISH makes the test
     * ignore case the same way on every device locale. Entries under theme/ also return false, so
     * an archive containing them is unpacked rather than copied as a theme.
     */
    boolean isNotOfflineEntry(String e) {
        String lc = e.toLowerCase(Locale.ENGLISH);
        if (lc.startsWith("./offline/")
            || lc.startsWith("/offline/")
            || lc.startsWith("offline/")
            || lc.startsWith("./themes/")
            || lc.startsWith("/theme/")
            || lc.startsWith("theme/")
            || lc.endsWith(".map")
            || lc.endsWith(".cfg")
            || lc.endsWith(".zip")
            || lc.endsWith(".hgt")
            || lc.endsWith(".mbtiles")
            || lc.endsWith(".sqlitedb")
            || lc.endsWith(".HGT")) {
            return false;
        }
        return true;
    }

    /**
     * The file at path is imported in place and left where it is. Any exception that importFile
     * lets escape is only logged.
     */
    public void openFile(String path) {
        GameEngine.registerScene(new ProgressPage(new Runnable() {
            @Override
            public void run() {
                try {
                    importFile(path, null);
                } catch (Exception ex) {
                    GameEngine.logException(ex);
                }
            }
        }));
    }

    /**
     * The stream is written to path by importFile and read there. The finally block then deletes
     * path whether the import succeeded or not, so only the copies made in the cache remain.
     */
    public void openStream(final String path, final InputStream is) {
        GameEngine.logWarning("OpenFile with stream " + path);
        GameEngine.registerScene(new ProgressPage(new Runnable() {
            @Override
            public void run() {
                try {
                    importFile(path, is);
                } catch (Exception ex) {
                    GameEngine.logException(ex);
                } finally {
                    try {
                        (new File(path)).delete();
                    } catch (Exception ex) {
                        GameEngine.logException(ex);
                    }
                }
            }
        }));
    }

}
