package app.download;

import java.util.Set;

import ka.TileImage;

import xa.TileRequest;

/**
 * Turns tile requests into tile images and can be torn down with destroy.
 */
public interface DownloadManager {
    void setItems(Set<TileRequest> p);

    TileImage resolve(TileRequest tileRequest);

    boolean canHandle(TileRequest tileRequest);

    void destroy();
}
