/*
 * Turns a tile's x, y and level into a request URL for one configured source. The constructor
 * stores the template, parses extraParams into server ids, coord type, directory factor and
 * origin, and picks a builder from the layer name. buildUrl() dispatches to that builder and signs
 * the result when required. requestCounter is shared by all builders and rotates server numbers or
 * server ids between calls.
 */
package app.tiles;

import app.util.ConfigStore;
import app.util.FileUtil;
import download.DownloadThread;

import java.util.Random;

public class TileSource {
    final int TYPE_GOOGLE = 0;
    final int TYPE_SOGOU = 1;
    final int TYPE_TIANDITU = 2;
    final int TYPE_SEA = 3;
    final int TYPE_TERRAIN = 4;

    int sourceType;
    int requestCounter = 0;

    // Template parameters populated from TileSourceRegistry
    String urlTemplate;
    String attribution;
    int maxZoom;
    String extraParams;
    boolean encrypted;
    String[] serverIds = null;
    /**
     * Parsed from extraParams but not read by the URL builders here.
     */
    int coordType = 0;
    /**
     * Divisor for the <do> and <da> directory placeholders.
     */
    int dirFactor = 16;
    String origin = "LT"; // tile origin, "LT" by default

    TileSource(String layerName, String urlTemplate, String attribution,
               int maxZoom, String extraParams, boolean encrypted) {
        this.urlTemplate = urlTemplate;
        this.attribution = attribution;
        this.maxZoom = maxZoom;
        this.extraParams = extraParams;
        this.encrypted = encrypted;

        // Parse extraParams (key=value pairs separated by &)
        if (extraParams != null && !extraParams.equals("")) {
            String[] pairs = FileUtil.split(extraParams, '&');
            for (String pair : pairs) {
                String[] kv = FileUtil.split(pair, '=');
                if (kv[0].equals("server_ids")) {
                    serverIds = FileUtil.split(kv[1], ',');
                } else if (kv[0].equals("coord_type")) {
                    coordType = Integer.parseInt(kv[1]);
                } else if (kv[0].equals("dir_factor")) {
                    dirFactor = Integer.parseInt(kv[1]);
                } else if (kv[0].equals("origin")) {
                    origin = kv[1];
                }
            }
        }

        // Any name not listed here, including the empty name used for custom sources, falls back
        // to the template builder.
        if (layerName.equals("SATELLITE") || layerName.equals("TERRAIN_R")
                || layerName.equals("GOOGLE") || layerName.equals("SATELLITE_H")) {
            sourceType = TYPE_GOOGLE;
        } else if (layerName.equals("SOGOU")) {
            sourceType = TYPE_SOGOU;
        } else if (layerName.equals("TIANDITU") || layerName.equals("SATELLITE_CH")
                || layerName.equals("TIANDITU_I")) {
            sourceType = TYPE_TIANDITU;
        } else if (layerName.equals("SEA")) {
            sourceType = TYPE_SEA;
        } else {
            sourceType = TYPE_TERRAIN;
        }
    }

    String buildUrl(int x, int y, int level) {
        try {
            String url = null;
            switch (sourceType) {
                case TYPE_GOOGLE:
                    url = buildGalileoUrl(x, y, level);
                    break;
                case TYPE_SOGOU:
                    url = buildSogouUrl(x, y, level);
                    break;
                case TYPE_TIANDITU:
                    url = buildTiandituUrl(x, y, level);
                    break;
                case TYPE_SEA:
                    url = buildSeaUrl(x, y, level);
                    break;
                case TYPE_TERRAIN:
                    url = buildTemplateUrl(x, y, level);
                    break;
            }
            // Signing applies to the output of whichever builder ran, when the source was
            // registered with encrypted set.
            if (encrypted) {
                url = DownloadThread.signUrl(url);
            }
            return url;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    String buildTemplateUrl(int x, int y, int level){
        // The counter grows without wrapping, so the first call picks serverIds[1 % length]; with
        // three ids the rotation runs 1, 2, 0.
        ++requestCounter;
        String sid = "";
        if (serverIds != null && serverIds.length > 0) {
            sid = serverIds[requestCounter % serverIds.length];
        }
        // LT flips y within the level: at level 3, y 2 becomes 8 - 2 - 1 = 5. CEN shifts both axes
        // by half the grid: at level 3, x 5 becomes 1.
        if (origin.equals("LT")) {
            y = (1 << level) - y - 1;
        }
        else if (origin.equals("CEN")) {
            int offset = (1 << level) / 2;
            x -= offset;
            y -= offset;
        }
        String url = urlTemplate.replace("<sid>", sid);
        if (url.contains("<c>")) {
            // build a quadkey, one digit per level
            double relX = ((double)x + 0.5) / (1 << level);
            double relY = ((double)y + 0.5) / (1 << level);
            String content = "";
            for  (int i=1; i<=level; i++){
                int q = (relX > 0.5 ? 1 : 0) | (relY > 0.5 ? 2 : 0);
                content += q;
                if (relX > 0.5){
                    relX -= 0.5;
                }
                if (relY > 0.5){
                    relY -= 0.5;
                }
                relX *= 2;
                relY *= 2;
            }
            return url.replace("<c>", content);
        }
        else {
            return url.replace("<level>", String.valueOf(level))
                    .replace("<do>", String.valueOf(x / dirFactor))
                    .replace("<da>", String.valueOf(y / dirFactor))
                    .replace("<lo>", (x < 0 ? "M" : "") + Math.abs(x))
                    .replace("<la>", (y < 0 ? "M" : "") + Math.abs(y));
        }
    }

    String buildGalileoUrl(int x, int y, int level){
        // Increment then modulo cycles the counter through 1, 2, 3, 0 on successive calls.
        requestCounter = ++requestCounter % 4;
        // A random prefix of one to seven characters of the literal is passed as the fifth format
        // argument.
        String s = "Galileo".substring(0, new Random().nextInt(7) + 1);
        return String.format(urlTemplate, requestCounter, x, (1 << level) - y - 1, level, s);
    }

    String buildSeaUrl(int x, int y, int level){
        return String.format(urlTemplate, level, x, (1 << level) - y - 1);
    }

    String buildSogouUrl(int x, int y, int level){
        requestCounter = ++requestCounter % 4;
        int level2 = 728 - level;
        // 728 - level2 equals level, so offset is half the grid width at this level. Level 4 gives
        // offset 8, so x 3 becomes -5, which floors to col -1 and is formatted as "M1".
        int offset = (1 << 728 - level2) / 2;
        x -= offset;
        y -= offset;
        int col = (int) Math.floor((double) x / 200.0);
        int row = (int) Math.floor((double) y / 200.0);
        return String.format(urlTemplate, requestCounter, level2, col < 0 ? "M" + -col : col + "", row < 0 ? "M" + -row : row + "", x, y);
    }

    String buildTiandituUrl(int x, int y, int level){
        requestCounter = ++requestCounter % 4;
        Random random = new Random();
        String url = String.format(urlTemplate, requestCounter, x, (1 << level) - y - 1, level);
        String tiandituKey = ConfigStore.get("KEY_TIANDITU");
        if (tiandituKey != null && !tiandituKey.equals("")) {
            // When a key is configured, everything after the first "&tk=" is replaced by that key.
            // A URL without "&tk=" is returned unchanged.
            int markerIndex = url.indexOf("&tk=");
            if (markerIndex > 0)
                url = url.substring(0, markerIndex + 4) + tiandituKey;
            return url;
        }
        return url;
    }

}
