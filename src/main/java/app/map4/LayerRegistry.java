/*
 * Keeps a single registry of map layers: built-in base maps, overlays and vector layers, plus
 * custom layers read from map.cfg and from .cfg files in the image cache's offline/layers folder.
 * initLayers runs once when the class loads and fills the layers list and the layersById index. It
 * must call loadConfigs before it builds the overlays whose parent lists are widened by custom
 * layer ids. Static queries then pick the layers that belong to a map id, using parent and
 * exclusion lists, and sort them by order. Vector layers are not shown on their own: each becomes
 * a child of the first layer in its unbroken run of vector layers, and that target is re-added to
 * the network manager with the merged child configuration whenever a child is added or removed.
 */
package app.map4;

import app.GameEngine;
import app.poi.SceneItem;
import app.tiles.TileSourceRegistry;
import app.tracking.PoiListScreen;
import app.util.FileUtil;
import app.util.IniFile;
import config.MapColors;
import license.LicenseManager;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 地图图层注册表
 */
 public class LayerRegistry {
    /**
     * The single instance is built during class initialisation, so initLayers, with its settings
     * and GameEngine lookups, runs the first time any static member here is used.
     */
    static LayerRegistry INSTANCE = new LayerRegistry();
    /**
     * Ids of custom layers accepted by loadLayer, mapped to their display names. It also serves as
     * the duplicate check, so the first definition of an id wins, and map.cfg is read before the
     * offline/layers files.
     */
    Hashtable<String, String> layerNames = new Hashtable();  //存放图层名称
    /**
     * Every registered layer in insertion order: the built-in order-0 base maps come first, then
     * custom layers, then the overlays and vector layers that initLayers appends.
     */
    Vector<Layer> layers = new Vector();  //存放图层，图层类表
    /**
     * Lookup by Layer.key. loadLayer fills it for custom layers, and initLayers rebuilds it from
     * layers once every layer has been added.
     */
    Hashtable<String, Layer> layersById = new Hashtable();

    private LayerRegistry() {
        initLayers();
    }

    /**
     * Sorts in place by ascending order. Collections.sort is stable, so layers with equal order
     * keep their relative position, which for findLayers is registration order. Null or empty
     * input is left alone.
     */
    static void sortByOrder(Vector<Layer> layers) {
        if (layers == null || layers.size() <= 0) {
            return;
        }
        //Collections的sort就是从小调整到大的
        Collections.sort(layers, new Comparator<Layer>() {
            @Override
            public int compare(Layer layer, Layer other) {
                // Compares rather than subtracts, so extreme order values cannot overflow the
                // result.
                if (layer.order == other.order) {
                    return 0;
                }
                if (layer.order > other.order) {
                    return 1;
                }
                return -1;
            }
        });
    }

    /**
     * A layer is returned only when its visible flag is false and it passes the licence test: a
     * positive data version must get a non-negative result from checkLicenseLevel for "ODM", while
     * version 0 or below skips the check. loadLayer sets visible to true on custom layers, so they
     * never appear here.
     */
    public  static Vector<Layer> getEnabledLayers() {
        Vector<Layer> enabledLayers = new Vector();
        Enumeration<Layer> elements = INSTANCE.layers.elements();
        while (elements.hasMoreElements()) {
            Layer layer = elements.nextElement();
            boolean excluded = layer.visible;
            //没有数据版本，即不用验证授权
            if (layer.getDataVersion() > 0 && LicenseManager.checkLicenseLevel("ODM", layer.getDataVersion()) < 0) {
                excluded = true;
            }
            if (!excluded) {
                enabledLayers.add(layer);
            }
        }
        return enabledLayers;
    }

    /**
     * Returns the current map's layer followed by the layers that getLayers finds for its
     * sourceId. Duplicates are skipped, as are layers whose positive data version fails the "ODM"
     * licence check.
     */
    public static Vector<Layer> getRelatedLayers() {
        Vector<Layer> relatedLayers = new Vector();
        //根据地图id查找当前图层
        relatedLayers.add(getLayerById(GameEngine.getNetworkManager().getCurrentMapId()));
        // 只遍历初始加入的图层
        int size = relatedLayers.size();
        // size was read while only the current map layer was in the list, so the loop expands that
        // one layer and never the layers it adds.
        for (int i = 0; i < size; i++) {
            Layer selected = relatedLayers.elementAt(i);
            //遍历与该图层相关的所有id
            Vector<Layer> layers = getLayers(selected.sourceId);
            for (int j = 0; j < layers.size(); j++) {
                Layer relatedLayer = layers.elementAt(j);
                if (!relatedLayers.contains(relatedLayer)) {//不包含该图层，就加入到相关图层列表中
                    // Passes when the data version is 0 or less, or when checkLicenseLevel returns
                    // 0 or more.
                    if (!(relatedLayer.getDataVersion() > 0 && LicenseManager.checkLicenseLevel("ODM", relatedLayer.getDataVersion()) < 0) || relatedLayer.getDataVersion() <= 0) {
                        relatedLayers.add(relatedLayer);
                    }
                }
            }
        }
        return relatedLayers;
    }

    /**
     * Finds the layer that holds a vector layer's merged children for a map. In that map's sorted
     * layer list it walks back from the given layer (matched by key) over the unbroken run of
     * vector layers just before it, and returns the earliest one. Example: sorted orders 0 (tile),
     * 99, 100, 101, 102 (vectors), 150 (tile). For the layer at 102 the walk passes 101, 100 and
     * 99, stops at the tile layer and returns the layer at 99. A layer that is first in its run,
     * or absent from the list, is its own target.
     */
    public static Layer findVectorTarget(String layerId, Layer layer) {
        Vector<Layer> layers = getLayers(layerId);
        Layer target = layer;
        boolean found = false;
        // 从后往前找到该图层，再取其前面连续的矢量图层中最靠前的一个
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer current = layers.elementAt(i);
            // Until the key matches, later layers are only skipped; after the match, the first
            // non-vector layer ends the run.
            if (!found) {
                if (current.key.equals(layer.key)) {
                    found = true;
                }
            } else if (!current.isVector()) {
                break;
            } else if (current.isVector()) {
                target = current;
            }
        }
        return target;
    }

    /**
     * Base maps are the layers with order 0, whatever their parent list; findLayers never returns
     * such layers when they have no parents.
     */
    public static Vector<Layer> getRootLayers() {
        Vector<Layer> rootLayers = new Vector();
        Enumeration<Layer> elements = INSTANCE.layers.elements();
        while (elements.hasMoreElements()) {
            Layer layer = elements.nextElement();

            if (layer.order == 0) {
                rootLayers.addElement(layer);
            }
        }
        return rootLayers;
    }


    public static LayerRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null when the id is null or not registered.
     */
    public static String getLayerName(String layerId) {
        //根据id查找图层名称
        Layer layer = getLayerById(layerId);
        if (layer != null) {
            return layer.displayName;
        }
        return null;
    }

    /**
     * The null guard is needed because Hashtable.get throws a NullPointerException for a null key.
     */
    public static Layer getLayerById(String layerId) {
        if (layerId != null) {
            return INSTANCE.layersById.get(layerId);
        }
        return null;
    }

    //通过mapid获取相关的图层
    public static Vector<Layer> getLayers(String mapId) {
        // Same as findLayers with sorting; findVectorTarget relies on this ascending order.
        return findLayers(mapId, true);
    }

    /**
     * A layer matches a map id when the id is not in its excludedIds and one of two cases holds.
     * Either it has no parent list and an order above 0, which makes it available on every map, or
     * one of its parent ids equals the map id. Order-0 layers without parents never match.
     * Example: HILLSHADE_H has no parents and order 1 but excludes HILLSHADE and TERRAIN, so it is
     * returned for TIANDITU and not for TERRAIN.
     */
    public static Vector<Layer> findLayers(String mapId, boolean order) {
        Vector<Layer> matched = new Vector();
        Enumeration<Layer> elements = INSTANCE.layers.elements();
        //遍历一级图层
        while (elements.hasMoreElements()) {
            Layer layer = elements.nextElement();
            boolean excluded = false;
            if (layer.excludedIds != null) {  //改图层有排除的其他图层
                for (int i = 0; i < layer.excludedIds.length; i++) {
                    if (layer.excludedIds[i].equals(mapId)) {  //要查询的图层在排除列表中
                        excluded = true;
                        break;
                    }
                }
            }
            if (!excluded) {
                if (layer.parentIds == null && layer.order > 0) { //图层大于0且父id为空，与之是同级的其他图层，加入到结果列表中
                    matched.addElement(layer);
                } else if (layer.parentIds != null) {
                    for (int j = 0; j < layer.parentIds.length; j++) {
                        if (layer.parentIds[j].equals(mapId)) {
                            matched.add(layer);
                            break;
                        }
                    }
                }
            }
        }
        if (order) {
            sortByOrder(matched);
        }
        return matched;
    }

    /**
     * Empties the children of every registered layer without calling updateMinLevels, so
     * minPriority and minLevel keep any values lowered by earlier children.
     */
    public static void clearAllChildren() {
        //枚举其所有结构元素
        Enumeration<Layer> elements = INSTANCE.layers.elements();
        while (elements.hasMoreElements()) {
            //去除子图层元素
            elements.nextElement().children.removeAllElements();
        }
    }

    /**
     * Returns the base ids followed by every custom layer id; initLayers uses the result as the
     * parent list of overlays that should also show on custom maps. Example: six base ids and two
     * custom layers give an eight-element array, with the custom ids in Hashtable key order rather
     * than load order. With no custom layers the input array itself is returned.
     */
    String[] appendLayerNames(String[] baseIdsOrNames) {
        if (layerNames.size() == 0) {
            return baseIdsOrNames;
        }
        String[] result = new String[(baseIdsOrNames.length + layerNames.size())];

        int index = 0;
        String[] ids = baseIdsOrNames;
        int i = 0;
        int length = ids.length;
        while (i < length) {
            int index2 = index + 1;
            result[index] = ids[i];
            i++;
            index = index2;
        }
        Enumeration<String> keys = layerNames.keys();
        while (keys.hasMoreElements()) {
            int index3 = index + 1;
            result[index] = keys.nextElement();
            index = index3;
        }
        return result;
    }

    /**
     * Like appendLayerNames, but adds only custom layers with style 0, which loadLayer sets when
     * BackGround is not DARK. The result is a new array, or the input array when no custom layers
     * exist.
     */
    String[] filterBaseLayers(String[] layerIdsOrNames) {
        if (layerNames.size() == 0) {
            return layerIdsOrNames;
        }
        Vector<String> result = new Vector();
        String[] ids = layerIdsOrNames;
        int i = 0;
        int length = ids.length;
        while (i < length) {
            result.add(ids[i]);
            i++;
        }
        Enumeration<String> keys = layerNames.keys();  //所有的 图层名称
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            if (layersById.get(key).style == 0) {
                result.add(key);
            }
        }
        String[] filtered = new String[result.size()];
        result.copyInto(filtered);
        return filtered;
    }

    /**
     * Counterpart of filterBaseLayers that adds only custom layers with style 1, which loadLayer
     * sets for BackGround DARK.
     */
    String[] filterOverlayLayers(String[] layerIdsOrNames) {
        if (layerNames.size() == 0) {
            return layerIdsOrNames;
        }
        Vector<String> result = new Vector();
        String[] ids = layerIdsOrNames;
        int i = 0;
        int length = ids.length;
        while (i < length) {
            result.add(ids[i]);
            i++;
        }
        Enumeration<String> keys = layerNames.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            if (layersById.get(key).style == 1) {
                result.add(key);
            }
        }
        String[] filtered = new String[result.size()];
        result.copyInto(filtered);
        return filtered;
    }

    /**
     * Clears layerNames, then loads custom layers: first each non-empty section of map.cfg in
     * local storage, then each non-empty section of every .cfg file in offline/layers under the
     * image cache directory. The section name is both the section read and the new layer id. A
     * failing map.cfg section is printed and skipped, while an exception raised during the folder
     * scan ends the scan through the outer catch. This must run before filterBaseLayers,
     * filterOverlayLayers and appendLayerNames, which read layerNames.
     */
    void loadConfigs() {
        try {
            layerNames.clear();
            //如果存在map.cfg 文件
            if (GameEngine.getLocalStorage().exists("map.cfg")) {
                IniFile ini = new IniFile("map.cfg", false);
                if (ini.hasSections()) {
                    String[] sectionNames = ini.sectionNames().toArray(new String[0]);
                    for (String sectionName : sectionNames) {
                        if (!sectionName.equals("")) {
                            try {
                                loadLayer(ini, sectionName, sectionName);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                ini.clear();
            }
            File directory = new File(GameEngine.getImageCacheDir() + "offline/layers/");
            if (directory.exists() && directory.isDirectory()) {
                // File.list returns null when the folder cannot be read, hence the check below.
                String[] fileNames = directory.list();
                if (fileNames != null) {
                    for (String fileName : fileNames) {
                        if (fileName.endsWith(".cfg")) {
                            IniFile fileIni = new IniFile("offline/layers/" + fileName, false);
                            if (fileIni.hasSections()) {
                                String[] fileSectionNames = fileIni.sectionNames().toArray(new String[0]);
                                for (String layerId : fileSectionNames) {
                                    if (!layerId.equals("")) {
                                        loadLayer(fileIni, layerId, layerId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one custom layer from an ini section. It returns early when the setting "MS_<id>" is
     * not 1 (the default is 1) or when the id is already in layerNames. Type "online" needs a
     * NetPath starting with "http" and registers a tile source; "offline" and "mbt" encode their
     * file settings in the config string; any other type adds nothing. A parse error in the main
     * keys skips the layer, while bad TransColor, ReservedColor or Alpha values fall back to null
     * or 0.
     */
    void loadLayer(IniFile ini, String section, String layerId) {
        if (GameEngine.getIntSetting("MS_" + layerId, 1) != 1) {
            return;
        }
        String name;
        String layerType;
        int dataVersion;
        String tileOrigin;
        String coordinateSystem;
        String bgStyle;
        String netPath;
        String referer;
        String serverIds;
        String dataFilter;
        String renderTheme;
        String themeName;
        String dataFiles;
        String textScale;
        int levelStart;
        int levelEnd;
        int zIndex;
        String transColor;
        String reservedColor;
        String group;
        String alphaStr;
        String[] parentIds;
        int dirFactor;
        try {
            if (layerNames.containsKey(layerId)) {
                return;
            }
            // All settings are read before anything is registered, so a non-numeric DataVersion,
            // LevelBegin, LevelEnd, ZOrder or DirFactor leaves no trace of the layer.
            name = ini.getString(section, "Name", layerId).trim();
            layerType = ini.getString(section, "Type", "online").trim();
            dataVersion = Integer.parseInt(ini.getString(section, "DataVersion", "1").trim());
            tileOrigin = ini.getString(section, "TileRowDir", "NorthToSouth").toUpperCase().trim();
            coordinateSystem = ini.getString(section, "MapSpaceType", "WGS84").toUpperCase().trim();
            bgStyle = ini.getString(section, "BackGround", "DARK").toUpperCase().trim();
            // Online layers read only the network keys and other types only the file keys. The
            // unused group is assigned null or empty so that every variable is definitely assigned
            // after the try.
            if (layerType.equals("online")) {
                netPath = ini.getString(section, "NetPath", null);  //url
                referer = ini.getString(section, "Referer", null);
                serverIds = ini.getString(section, "ServerIDs", "").toUpperCase().trim();
                dataFilter = null;
                renderTheme = null;
                themeName = null;
                dataFiles = null;
                textScale = null;
            } else {
                dataFilter = ini.getString(section, "DataFilter", "All");
                renderTheme = ini.getString(section, "RenderTheme", "");
                themeName = ini.getString(section, "ThemeName", null);
                dataFiles = ini.getString(section, "DataFiles", "");
                textScale = ini.getString(section, "TextScale", "1.5");
                netPath = null;
                referer = null;
                serverIds = "";
            }
            levelStart = Integer.parseInt(ini.getString(section, "LevelBegin", "1").trim());
            levelEnd = Integer.parseInt(ini.getString(section, "LevelEnd", "18").trim());
            zIndex = Integer.parseInt(ini.getString(section, "ZOrder", "0").trim());
            transColor = ini.getString(section, "TransColor", "").toUpperCase().trim();
            reservedColor = ini.getString(section, "ReservedColor", "").toUpperCase().trim();
            group = ini.getString(section, "Group", "").trim();
            alphaStr = ini.getString(section, "Alpha", "100").toUpperCase().trim();
            String parentStr;
            // ParentIDs is read only for a nonzero ZOrder. With ZOrder 0 the parents stay null,
            // and since ZOrder becomes the layer's order, the layer is a base map returned by
            // getRootLayers.
            if (zIndex != 0 && !(parentStr = ini.getString(section, "ParentIDs", "").trim()).equals("")) {
                parentIds = parentStr.split(",");
            } else {
                parentIds = null;
            }
            // DirFactor 0 is treated as 1, the value that adds no dir_factor parameter for online
            // layers.
            dirFactor = Integer.parseInt(ini.getString(section, "DirFactor", "1").trim());
            if (dirFactor == 0) {
                dirFactor = 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        int[] layerTrans = null;
        try {
            // TransColor is a comma list of hex colours, each with an optional decimal value after
            // a colon, flattened into pairs; a missing or blank value gives 0. Example:
            // "FF00FF:3,00FF00" gives {16711935, 3, 65280, 0}. Any bad entry leaves layerTrans
            // null.
            if (!transColor.equals("")) {
                Vector<Integer> transVector = new Vector();
                for (String element : transColor.split(",")) {
                    String[] colorTrans = element.split(":");
                    transVector.add(Integer.parseInt(colorTrans[0], 16));
                    transVector.add((colorTrans.length == 2 && !colorTrans[1].trim().equals("")) ? Integer.parseInt(colorTrans[1].trim()) : 0);
                }
                if (transVector.size() <= 0) {
                    layerTrans = null;
                } else {
                    layerTrans = new int[transVector.size()];
                    for (int j = 0; j < layerTrans.length; j++) {
                        layerTrans[j] = transVector.get(j).intValue();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        int[] reservedColorArr = null;
        try {
            // ReservedColor uses the same colour:value pair format as TransColor and likewise
            // stays null on a bad entry.
            if (!reservedColor.equals("")) {
                Vector<Integer> reservedVector = new Vector();
                for (String item : reservedColor.split(",")) {
                    String[] colorReserved = item.split(":");
                    reservedVector.add(Integer.parseInt(colorReserved[0], 16));
                    reservedVector.add((colorReserved.length == 2 && !colorReserved[1].trim().equals("")) ? Integer.parseInt(colorReserved[1].trim()) : 0);
                }
                if (reservedVector.size() <= 0) {
                    reservedColorArr = null;
                } else {
                    reservedColorArr = new int[reservedVector.size()];
                    for (int j = 0; j < reservedColorArr.length; j++) {
                        reservedColorArr[j] = reservedVector.get(j).intValue();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        int iAlpha;
        try {
            // Alpha is a percentage, and both 100 and 0 give 0. Any other value is scaled to 255
            // and, when strictly between 0 and 255, moved into the top byte. Example: "50" gives
            // 50*255/100 = 127, then 127<<24 = 2130706432. "150" gives 382, which is kept
            // unshifted. A non-numeric value gives 0.
            if (alphaStr.equals("100") || alphaStr.equals("0")) {
                iAlpha = 0;
            } else {
                iAlpha = (Integer.parseInt(alphaStr) * 255) / 100;
                if (iAlpha < 255 && iAlpha > 0) {
                    iAlpha <<= 24;
                }
            }
        } catch (Exception e) {
            iAlpha = 0;
        }
        // Out-of-range levels are reset rather than rejected: a start outside 1..18 becomes 1 and
        // an end outside 1..20 becomes 20.
        if (levelStart < 1 || levelStart > 18) {
            levelStart = 1;
        }
        if (levelEnd < 1 || levelEnd > 20) {
            levelEnd = 20;
        }
        try {
            if (layerType.equals("online")) {
                // An online layer without an http NetPath is dropped without being recorded in
                // layerNames.
                if (netPath != null && netPath.startsWith("http")) {
                    layerNames.put(layerId, name);
                    String params;
                    // SouthToNorth rows give "origin=LB", BD09 replaces that with "origin=CEN",
                    // and a DirFactor other than 1 is appended. Example: BD09 with DirFactor 2
                    // gives "origin=CEN&dir_factor=2". WGS84 north-to-south with DirFactor -1
                    // gives "dir_factor=-1".
                    if (tileOrigin.equals("SouthToNorth".toUpperCase())) {
                        params = "origin=LB";
                    } else {
                        params = null;
                    }
                    if (coordinateSystem.equals("BD09")) {
                        params = "origin=CEN";
                    }
                    if (dirFactor != 1) {
                        params = (params != null ? params + "&" : "") + "dir_factor=" + dirFactor;
                    }
                    TileSourceRegistry.getInstance().addCustomSource(layerId, netPath, referer, dataVersion, params, serverIds);
                    int dataType;
                    int maxLevel;
                    // The coordinate system picks the data type and the maxLevel argument; names
                    // other than GCJ02 and BD09 fall to the last branch.
                    if (coordinateSystem.equals("GCJ02")) {
                        dataType = 4;
                        maxLevel = 2;
                    } else if (coordinateSystem.equals("BD09")) {
                        dataType = 7;
                        maxLevel = 7;
                    } else {
                        dataType = 2;
                        maxLevel = 2;
                    }
                    // Online layers use a plain "MAP/<id>/" path, without the "MAP:" prefix that
                    // isMap checks.
                    String config = "MAP/" + layerId + "/";
                    Layer layer = new Layer(layerId, layerId, name, zIndex, config, dataType, levelStart, levelEnd, maxLevel, parentIds, 0, layerTrans, reservedColorArr, iAlpha);
                    // Style 1 means BackGround DARK, 0 anything else. filterOverlayLayers and
                    // filterBaseLayers split custom layers by it, and createLayer uses it for the
                    // default background.
                    layer.style = bgStyle.equals("DARK") ? 1 : 0;
                    layer.group = group;
                    layer.visible = true;
                    layers.add(layer);
                    layersById.put(layer.key, layer);
                }
                return;
            }
            if (layerType.equals("offline")) {
                layerNames.put(layerId, name);
                // Example: id X, DataFilter All, empty RenderTheme, no ThemeName, DataFiles a.map,
                // TextScale 1.5, ZOrder 0 and levels 1 to 18 give "MAP:X&All&&a.map&1.5&0&1,18". A
                // ThemeName, when present, follows the theme after a comma.
                String config = "MAP:" + layerId + "&" + dataFilter + "&" + renderTheme + (themeName == null ? "" : ("," + themeName)) + "&" + dataFiles + "&" + textScale + "&" + zIndex + "&" + levelStart + "," + levelEnd;
                Layer offlineLayer = new Layer(layerId, layerId, name, zIndex, config, 2, levelStart, levelEnd, 2, parentIds, 0, layerTrans, reservedColorArr, iAlpha);
                offlineLayer.style = bgStyle.equals("DARK") ? 1 : 0;
                offlineLayer.group = group;
                offlineLayer.visible = true;
                layers.add(offlineLayer);
                layersById.put(offlineLayer.key, offlineLayer);
                return;
            }
            if (layerType.equals("mbt")) {
                layerNames.put(layerId, name);
                // Only GCJ02 changes the data type here. Example: id X, DataFiles a.mbtiles,
                // ZOrder 0 and levels 1 to 18 give "MBT:X&a.mbtiles&0&1,18".
                int dataType = coordinateSystem.equals("GCJ02") ? 4 : 2;
                String config = "MBT:" + layerId + "&" + dataFiles + "&" + zIndex + "&" + levelStart + "," + levelEnd;
                Layer mbtLayer = new Layer(layerId, layerId, name, zIndex, config, dataType, levelStart, levelEnd, 2, parentIds, 0, layerTrans, reservedColorArr, iAlpha);
                mbtLayer.style = bgStyle.equals("DARK") ? 1 : 0;
                mbtLayer.group = group;
                mbtLayer.visible = true;
                layers.add(mbtLayer);
                layersById.put(mbtLayer.key, mbtLayer);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the whole registry. It clears all three collections, adds the built-in order-0 base
     * maps, loads custom layers, then adds overlays and vector layers. Finally it indexes
     * everything by key and restores the vector children saved for the current map. Custom layers
     * are put into layersById twice, once in loadLayer and once in the indexing loop, with the
     * same result.
     */
    public void initLayers() {
        layerNames.clear();
        layers.clear();
        layersById.clear();
        Layer layer = new Layer("TIANDITU", GameEngine.inputState.getTiandituSource(), 0, "TIANDITU/", 2, 1, 18, 2, null, 0);
        layers.add(layer);  //排序为0
        Layer terrainLayer = new Layer("TERRAIN", GameEngine.inputState.getTerrainSource(), 0, "TERRAIN/", 4, 1, 20, 2, null, 0);
        // Overwrites the levelStart that the constructor copied from its minLevel argument.
        terrainLayer.levelStart = 15;
        layers.add(terrainLayer);
        Layer layerHillshade = new Layer("HILLSHADE", GameEngine.inputState.getHillshadeSource(), 0, "DEM:HILLSHADE/,1,20", 2, 1, 20, 2, null, 0);
        layerHillshade.fillColor = GameEngine.getIntSetting("DMLTBC", 16777215);
        layers.add(layerHillshade);
        // Ending with two int arguments, this uses the constructor taking dataVersion 0 and style
        // 1, which leaves parentIds null and levelStart 0.
        Layer layerSt = new Layer("SATELLITE_CH", GameEngine.inputState.getSatelliteChSource(), 0, "SATELLITE_CH/", 2, 1, 18, 2, 0, 1);
        layers.add(layerSt);
        // Custom layers must be loaded here, before the overlay parent lists below are built from
        // layerNames.
        loadConfigs();
        String[] satelliteIds = new String[2];
        satelliteIds[0] = "SATELLITE_CH";
        satelliteIds[1] = "SATELLITE";
        // Key TIANDITU_R with sourceId TIANDITU, so it shares that tile source. Its parents are
        // the satellite maps plus custom layers with a DARK background, so it overlays those.
        Layer satelliteOverlay = new Layer("TIANDITU_R", "TIANDITU", GameEngine.inputState.getTiandituOverlaySource(), 150, "TIANDITU/", 2, 1, 18, 2, filterOverlayLayers(satelliteIds), 0, new int[]{16119022, 0, 0, 16119021, 0, 0, 12310413, 0, 0, 15658463, 0, 0, 16777164, 0, 0, 15527627, 0, 0, 16053486, 0, 0, 16382707, 0, 0, 16514042, 0, 0, 16053230, 0, 0, 16579835, 0, 0, 14803166, 0, 0, 16382452, 0, 0, 13560534, 8, 0, 15264492, 2, 0, 16514043, 0, 0, 16514299, 0, 0, 16579836, 0, 0, 15066593, 0, 0, 15658207, 0, 0, 16053485, 0, 0, 12244621, 0, 0, 11257582, 0, 0, 11192046, 0, 0}, null, 1610612736);
        layers.add(satelliteOverlay);
        String[] terrainIds = new String[2];
        terrainIds[0] = "TERRAIN";
        terrainIds[1] = "HILLSHADE";
        // The same kind of overlay for the terrain and hillshade maps plus custom layers with a
        // non-DARK background. The colorRange set next goes to TileLayer.setLevels in createLayer.
        Layer terrainOverlay = new Layer("TIANDITU_T", "TIANDITU", GameEngine.inputState.getTiandituOverlaySource(), 150, "TIANDITU/", 2, 1, 18, 2, filterBaseLayers(terrainIds), 0, new int[]{16119022, 0, 0, 16119021, 0, 0, 12310413, 0, 0, 15658463, 0, 0, 16777164, 0, 0, 15527627, 0, 0, 16053486, 0, 0, 16053230, 0, 0, 14803166, 0, 0, 13560534, 8, 0, 15264492, 2, 0, 15066593, 0, 0, 15658207, 0, 0, 16053485, 0, 0, 12244621, 0, 0, 11257582, 0, 0, 11192046, 0, 0}, null, -1342177280);
        terrainOverlay.colorRange = new int[]{11257583, 5, -6637083};
        layers.add(terrainOverlay);
        String[] baseIds = new String[6];
        baseIds[0] = "GOOGLE_WHITE";
        baseIds[1] = "TERRAIN";
        baseIds[2] = "TIANDITU";
        baseIds[3] = "SATELLITE_CH";
        baseIds[4] = "SATELLITE";
        baseIds[5] = "HILLSHADE";
        // Overlays the listed base maps and every custom layer.
        layers.add(new Layer("TIANDITU_I", GameEngine.inputState.getTiandituImagerySource(), 225, "TIANDITU_I/", 2, 1, 18, 2, appendLayerNames(baseIds), 0));
        // SATELLITE_H is registered only when the setting GUCC is 0.
        if (GameEngine.getIntSetting("GUCC", 1) == 0) {
            layers.add(new Layer("SATELLITE_H", GameEngine.inputState.getSatelliteHSource(), 150, "SATELLITE_H/", 4, 1, 18, 2, appendLayerNames(new String[]{"SATELLITE_CH", "SATELLITE", "TERRAIN"}), 3));
        }
        Layer layerHillshadeH = new Layer("HILLSHADE_H", GameEngine.inputState.getHillshadeHSource(), 1, "DEM:HILLSHADE/,1,20", 2, 4, 20, 2, null, 0);
        // With no parent list and order 1, findLayers returns it for every map except HILLSHADE
        // and TERRAIN.
        layerHillshadeH.excludedIds = new String[]{"HILLSHADE", "TERRAIN"};
        layerHillshadeH.overlay = true;
        layers.add(layerHillshadeH);
        // Its only parent is TERRAIN, so findLayers returns it only for that map.
        Layer layerHillshadeT = new Layer("HILLSHADE_T", GameEngine.inputState.getHillshadeTSource(), 2, "DEM:HILLSHADE/,1,20", 2, 16, 20, 2, new String[]{"TERRAIN"}, 0);
        layerHillshadeT.fillColor = GameEngine.getIntSetting("DMLTBC", 15333583);
        layers.add(layerHillshadeT);
        // Vector layers have a config starting with "VECTOR:" and data type -1, which getDataType
        // replaces with the network manager's default style. Adjacent orders such as 99 to 102 let
        // findVectorTarget merge them under one target.
        layers.add(new Layer("VECTORS_BOUNDARY", GameEngine.inputState.getBoundarySource(), 99, "VECTOR:BOUNDARY/1/,4,6|BOUNDARY/2/,7,8|BOUNDARY/3/,9,10|BOUNDARY/4/,11,20", -1, 4, 20, 2, null, 3));
        layers.add(new Layer("VECTORS_TRACK_WAY", GameEngine.inputState.getTrackWaySource(), 100, "VECTOR:TRACK_WAY/,11,20", -1, 11, 20, 2, null, 6));
        layers.add(new Layer("FOOTPRINTS", GameEngine.inputState.getFootprintsSource(), 101, "VECTOR:FOOTPRINTS/,10,20", -1, 10, 20, 2, null, 0));
        layers.add(new Layer("MY_FOOTPRINT", GameEngine.inputState.getMyFootprintSource(), 102, "VECTOR:MY_FOOTPRINT/,10,20", -1, 10, 20, 2, null, 0));
        layers.add(new Layer("VECTORS_POI", GameEngine.inputState.getPoiSource(), 275, "VECTOR:CITY/,4,12|VILLAGE/,11,20", -1, 4, 20, 2, null, 3));
        // SHARED_POI has no config but has an implClass, so isVector is false and createLayer
        // instantiates that class instead of adding a tile layer.
        layers.add(new Layer("SHARED_POI", GameEngine.inputState.getSharedPoiSource(), 276, null, -1, 10, 20, -1, null, 0, PoiListScreen.class));
        // Indexing happens after all adds, so a later layer with the same key replaces an earlier
        // one in layersById.
        for (int i = 0; i < layers.size(); i++) {
            Layer entry = layers.elementAt(i);
            layersById.put(entry.key, entry);
        }
        // Saved vector children are restored only once a map view exists. The setting
        // "MLV_<mapId>" holds '|'-separated layer keys. Each key naming a vector layer of that
        // map, with data version 0 or a passing licence check, is re-attached to its vector
        // target.
        if (GameEngine.getNetworkManager().getMapView() != null) {
            String savedKeysStr = GameEngine.getStringSetting("MLV_" + GameEngine.getNetworkManager().getCurrentMapId(), null);
            if (savedKeysStr != null) {
                Vector<Layer> mapLayers = getLayers(GameEngine.getNetworkManager().getCurrentMapId());
                String[] savedKeys = FileUtil.split(savedKeysStr, '|');
                if (savedKeys != null) {
                    for (String savedKey : savedKeys) {
                        for (Layer mapLayer : mapLayers) {
                            if (mapLayer.isVector() && mapLayer.key.equals(savedKey) && (mapLayer.getDataVersion() == 0 || LicenseManager.checkLicenseLevel("ODM", mapLayer.getDataVersion()) >= 0)) {
                                findVectorTarget(GameEngine.getNetworkManager().getCurrentMapId(), mapLayer).addChild(mapLayer);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * One layer definition. parentIds lists the map ids it overlays, where null combined with an
     * order above 0 means every map; excludedIds lists maps it is kept off. transColors,
     * reservedColors and colorRange are handed to TileLayer in createLayer.
     */
    public static class Layer {
        public String group = "";
        public LayerHandle handle = null;
        /**
         * Unique id, the layersById key, and the name used with the network manager when adding,
         * removing or checking the layer.
         */
        public String key;
       /**
        * Defaults to key; overlays such as TIANDITU_R set it to share another layer's source. It
        * is passed to addLayer.
        */
       public String sourceId = null;
        public String displayName;
        public String config;
        /**
         * minLevel and minPriority start from the constructor and are only ever lowered, by
         * updateMinLevels when children are added.
         */
        public int minLevel;
        public int minPriority;
        /**
         * Stays false for built-in layers and is set true for custom ones; getEnabledLayers
         * includes only layers where it is false.
         */
        public boolean visible = false;
        /**
         * Set by the constructor that takes parentIds and dataVersion, from its minLevel argument,
         * or assigned directly afterwards; otherwise it stays 0.
         */
        public int levelStart;
         public int maxLevel;
        /**
         * Sort key for findLayers, passed to addLayer and used as a component's priority. A value
         * of 0 marks a base map that createLayer attaches as the scene root.
         */
        public int order;  //图层顺序
        /**
         * A value above 0 makes getEnabledLayers and getRelatedLayers require a passing "ODM"
         * licence check.
         */
        public int dataVersion;  //数据版本
        /**
         * -1 means getDataType takes the network manager's default style.
         */
        private int dataType;
        //父级图层id
         String[] parentIds;
        /**
         * Vector layers merged into this target, kept in ascending order by addChild.
         */
        public Vector<Layer> children = new Vector();
         String[] excludedIds = null;
         int[] transColors = null;
         int[] reservedColors = null;
         int[] colorRange = null;
        /**
         * Default opacity for non-base tile layers, overridden in createLayer by the setting
         * "<mapId>_<name>". For custom layers loadLayer stores the computed Alpha value here.
         */
        public int alpha = 0;
        public boolean overlay = false;
        /**
         * When 0, createLayer picks a background from style.
         */
        public int fillColor;   // 绘制时填充背景颜色
        /**
         * Picks the default background in createLayer and is passed to RenderState.setLevel for
         * base maps.
         */
        public int style = 0;
        /**
         * Alpha given to addLayer; when alphaKey is set, it names a setting that overrides this
         * value.
         */
        public int defaultAlpha = 0;
        public String alphaKey;
        /**
         * When set, createLayer creates an instance of this class through its no-argument
         * constructor instead of a tile layer.
         */
        Class implClass;
        /**
         * Leaves parentIds null, both alpha values 0 and levelStart 0.
         */
        Layer(String key, String displayName, int order, String config, int dataType, int minPriority, int minLevel, int maxLevel, int dataVersion, int style) {
            this(key, displayName, order, config, dataType, minPriority, minLevel, maxLevel, (String[]) null, dataVersion, 0, (String) null, (Class) null, style);
        }

        /**
         * Sets every field it is given, but not levelStart, which stays 0.
         */
        Layer(String key, String displayName, int order, String config, int dataType, int minPriority, int minLevel, int maxLevel, String[] parentIds, int dataVersion, int defaultAlpha, String alphaKey, Class implClass, int style) {
            this.key = key;
            sourceId = key;
            this.displayName = displayName;
            this.config = config;
            this.minPriority = minPriority;
            this.minLevel = minLevel;
            this.dataType = dataType;
            this.maxLevel = maxLevel;
            this.order = order;
            this.parentIds = parentIds;
            this.dataVersion = dataVersion;
            this.defaultAlpha = defaultAlpha;
            this.alphaKey = alphaKey;
            this.implClass = implClass;
            this.style = style;
        }

        Layer(String key, String displayName, int order, String config, int dataType, int minPriority, int minLevel, int maxLevel, String[] parentIds, int dataVersion, Class implClass) {
            this(key, displayName, order, config, dataType, minPriority, minLevel, maxLevel, parentIds, dataVersion, 0, (String) null, implClass, 0);
        }

        /**
         * Only this constructor, and the one that delegates to it, copy minLevel into levelStart.
         */
        Layer(String key, String displayName, int order, String config, int dataType, int minPriority, int minLevel, int maxLevel, String[] parentIds, int dataVersion) {
            this.key = key;
            this.sourceId = this.key;
            this.displayName = displayName;
            this.config = config;
            this.minPriority = minPriority;
            this.minLevel = minLevel;
            this.levelStart = minLevel;
            this.dataType = dataType;
            this.maxLevel = maxLevel;
            this.order = order;
            this.parentIds = parentIds;
            this.dataVersion = dataVersion;
        }

        /**
         * Adds a separate sourceId, colour tables and alpha to the constructor above; used for
         * custom layers and the TIANDITU overlays.
         */
        Layer(String key, String sourceId, String displayName, int order, String config, int dataType, int minPriority, int minLevel, int maxLevel, String[] parentIds, int dataVersion, int[] transColors, int[] reservedColors, int alpha) {
            this(key, displayName, order, config, dataType, minPriority, minLevel, maxLevel, parentIds, dataVersion);
            this.sourceId = sourceId;
            this.transColors = transColors;
            this.reservedColors = reservedColors;
            this.alpha = alpha;
        }

        /**
         * Inserts before the first child with a greater order, so children stay ascending and a
         * child with an equal order goes after the existing ones. Example: children with orders 99
         * and 101, plus a new one with 100, become 99, 100, 101. Adding the same layer twice
         * stores it twice. Afterwards this layer's minimum levels are lowered to cover the
         * children.
         */
        public void addChild(Layer layer) {
            if (this.children.size() != 0) {
                int i = 0;
                while (true) {
                    if (i >= this.children.size()) {
                        break;
                    } else if (this.children.elementAt(i).order > layer.order) {
                        this.children.insertElementAt(layer, i);
                        layer = null;
                        break;
                    } else {
                        i++;
                    }
                }
                if (layer != null) {
                    this.children.addElement(layer);
                }
            } else {
                this.children.addElement(layer);
            }
            updateMinLevels();
        }

        public String getGroup() {
            return this.dataVersion != 0 ? this.displayName : this.displayName;
        }

        /**
         * A dataType of -1 defers to the network manager's default style; any other value is
         * narrowed to a byte.
         */
        public byte getDataType() {
            if (this.dataType == -1) {
                return GameEngine.getNetworkManager().getDefaultStyle();
            }
            return (byte) this.dataType;
        }

        /**
         * Joins the children's configs, each stripped of its 7-character "VECTOR:" prefix, with
         * '|' under a single "VECTOR:" prefix, so every child must be a vector layer. Example:
         * BOUNDARY and TRACK_WAY children give
         * "VECTOR:BOUNDARY/1/,4,6|BOUNDARY/2/,7,8|BOUNDARY/3/,9,10|BOUNDARY/4/,11,20|TRACK_WAY/,11,20".
         * With no children the result is "VECTOR:". The target's own config appears only when the
         * target is among its own children.
         */
        public String getVectorConfig() {
            String cfg = "";
            for (int i = 0; i < this.children.size(); i++) {
                Layer child = this.children.elementAt(i);
                if (!cfg.equals("")) {
                    cfg = cfg + "|";
                }
                cfg = cfg + child.config.substring(7);
            }
            return "VECTOR:" + cfg;
        }

        public String getGroupOrEmpty() {
            String group = this.group;
            return group == null ? "" : group;
        }

        public int getDataVersion() {
            return this.dataVersion;
        }

        /**
         * Removes this layer from the map. A tile layer is removed by key. A vector layer is
         * detached from its target and the target's merged layer is removed. If other children
         * remain, the target is re-added with their joined config and the target's alpha, order
         * and overlay flag.
         */
        public void applyLayer() {
            if (!isVector()) {
                GameEngine.getNetworkManager().removeLayer(this.key);
                return;
            }
            Layer vectorTarget = LayerRegistry.findVectorTarget(GameEngine.getNetworkManager().getCurrentMapId(), this);
            vectorTarget.removeChild(this);
            GameEngine.getNetworkManager().removeLayer(vectorTarget.key);
            if (vectorTarget.children.size() != 0) {
                int alpha = vectorTarget.defaultAlpha;
                if (vectorTarget.alphaKey != null) {
                    alpha = GameEngine.getIntSetting(vectorTarget.alphaKey, alpha);
                }
                GameEngine.getNetworkManager().addLayer(vectorTarget.key, vectorTarget.sourceId, vectorTarget.getVectorConfig(), alpha, vectorTarget.order, vectorTarget.overlay);
            }
        }

        /**
         * Same as applyLayer, except that the target's layer is fetched from the network manager
         * and enabled before removal, so that layer must already be registered there.
         */
        public void applyLayerAndReset() {
            if (!isVector()) {
                GameEngine.getNetworkManager().removeLayer(this.key);
                return;
            }
            Layer parent = LayerRegistry.findVectorTarget(GameEngine.getNetworkManager().getCurrentMapId(), this);
            parent.removeChild(this);
            GameEngine.getNetworkManager().getLayer(parent.key).setEnabled(true);
            GameEngine.getNetworkManager().removeLayer(parent.key);
            if (parent.children.size() != 0) {
                int alpha = parent.defaultAlpha;
                if (parent.alphaKey != null) {
                    alpha = GameEngine.getIntSetting(parent.alphaKey, alpha);
                }
                GameEngine.getNetworkManager().addLayer(parent.key, parent.sourceId, parent.getVectorConfig(), alpha, parent.order, parent.overlay);
            }
        }

        public boolean isDem() {
            return this.config != null && this.config.startsWith("DEM:");
        }

        public boolean isActive() {
            return GameEngine.getNetworkManager().isLayerEnabled(this.key);
        }

        public boolean isMap() {
            return this.config != null && this.config.startsWith("MAP:");
        }

        /**
         * A vector layer counts as added when its key is among its target's children; any other
         * layer asks the network manager whether its key is enabled.
         */
        public boolean isAdded() {
            if (!isVector()) {
                return isActive();
            }
            Layer parent = LayerRegistry.findVectorTarget(GameEngine.getNetworkManager().getCurrentMapId(), this);
            if (parent != null) {
                for (Layer child : parent.children) {
                    if (child.key.equals(this.key)) {
                        return true;
                    }
                }
            }
            return false;
        }

        public boolean isVector() {
            return this.config != null && this.config.startsWith("VECTOR:");
        }

        /**
         * Removing a child does not raise minPriority or minLevel back, because updateMinLevels
         * only lowers them.
         */
        public void removeChild(Layer layer) {
            this.children.remove(layer);
            updateMinLevels();
        }

        /**
         * Adds this layer to the map and returns the created component, which may be null when
         * creating implClass fails. An already added layer is first removed through applyLayer, so
         * calling again rebuilds it. A vector layer joins its target, whose merged layer replaces
         * any active one; a tile layer is added with its colour tables. Only order-0 layers become
         * the scene root, which sets the render level, background and colours.
         */
        public SceneItem createLayer() {
            if (isAdded()) {
                applyLayer();
            }
            Class implClass = this.implClass;
            SceneItem result = null;
            BaseComponent current;
            if (implClass != null) {
                current = null;
                try {
                    // Class.newInstance needs an accessible no-argument constructor; any failure
                    // is logged with code 2054.
                    current = (BaseComponent) implClass.newInstance();
                    current.priority = this.order;
                    current.setName(this.key);
                    GameEngine.getNetworkManager().registerComponent(current);
                    if (this.order == 0) {
                        result = current;
                    }
                } catch (Exception ex) {
                    GameEngine.logError(2054, ex);
                }
            } else {
                int alpha = this.defaultAlpha;
                if (this.alphaKey != null) {
                    alpha = GameEngine.getIntSetting(this.alphaKey, alpha);
                }
                if (isVector()) {
                    Layer parent = LayerRegistry.findVectorTarget(GameEngine.getNetworkManager().getCurrentMapId(), this);
                    parent.addChild(this);
                    // The target is removed first so that the re-add below carries the new child
                    // list.
                    if (parent.isActive()) {
                        GameEngine.getNetworkManager().removeLayer(parent.key);
                    }
                    current = GameEngine.getNetworkManager().addLayer(parent.key, parent.sourceId, parent.getVectorConfig(), alpha, parent.order, parent.overlay);
                } else {
                    TileLayer tileLayer = GameEngine.getNetworkManager().addLayer(this.key, this.sourceId, this.config, alpha, this.order, this.overlay);
                    current = tileLayer;
                    tileLayer.setWindow(this.transColors);
                    tileLayer.setIndexes(this.reservedColors);
                    tileLayer.setLevels(this.colorRange);
                    // Only tile layers with a nonzero order get an opacity here, from the setting
                    // "<mapId>_<name>" with alpha as default.
                    if (this.order != 0) {
                        tileLayer.setOpacity(GameEngine.getIntSetting(GameEngine.getNetworkManager().getCurrentMapId() + "_" + current.getName(), this.alpha));
                    }
                }
                if (this.order == 0) {
                    result = current;
                }
            }
            if (result != null) {
                GameEngine.getNetworkManager().attachItem(result);
                GameEngine.RenderState.setLevel(this.style);
                int background = this.fillColor;
                // A fillColor of 0 falls back to a colour chosen by style: one value for style 0,
                // another for style 1, and 0 for any other style.
                if (background == 0) {
                    if (this.style == 0) {
                        background = 15855336;
                    } else if (this.style != 1) {
                        background = 0;
                    } else {
                        background = 3292460;
                    }
                }
                GameEngine.getNetworkManager().setBackgroundColor(background);
                result.setDepth(background);
                if (result instanceof EventService) {
                    EventService node = (EventService) result;
                    node.setConfig(this.config);
                    // GOOGLE_WHITE takes its background from the setting "DMBC".
                    if (this.key.equals("GOOGLE_WHITE")) {
                        node.setBackgroundColor(GameEngine.getIntSetting("DMBC", 16777215));
                    }
                }
                MapColors.loadColors();
            }
            return current;
        }

        /**
         * Lowers minPriority and minLevel to the smallest values among the children and never
         * raises them. Example: a target with minPriority 11 and a child with 4 ends with 4, and
         * keeps 4 after that child is removed.
         */
        void updateMinLevels() {
            for (int i = 0; i < this.children.size(); i++) {
                Layer child = this.children.get(i);
                if (this.minPriority > child.minPriority) {
                    this.minPriority = child.minPriority;
                }
                if (this.minLevel > child.minLevel) {
                    this.minLevel = child.minLevel;
                }
            }
        }
    }

    /**
     * Marker type with no methods; Layer.handle holds a value of this type and is not assigned
     * anywhere in this class.
     */
    public interface LayerHandle {
    }

}
