/*
 * Contract for a tile source: accept a request set, say which requests it handles, resolve them to
 * TileImage, release with destroy.
 */
package app.download;

import java.util.Set;

import app.map4.TileImage;

import app.map4.TileRequest;

public interface DownloadManager {
    void setItems(Set<TileRequest> requests);

    TileImage resolve(TileRequest tileRequest);

    boolean canHandle(TileRequest tileRequest);

    void destroy();
}
