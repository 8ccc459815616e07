/*
 * Screen-side callbacks a TileDownloader uses to fetch tile requests and report its end.
 */
package app.tiles;

import java.util.Hashtable;
import java.util.Vector;

public interface TileDownloadHost {
    void startDownloading();

    void onDownloadStopped();

    Hashtable getZoomLevels();

    boolean isDownloading();

    Vector<TileRequest> buildTileRequests();
}
