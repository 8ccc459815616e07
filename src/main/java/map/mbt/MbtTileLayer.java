package map.mbt;

import app.map4.AbstractLoader;
import app.map5.MbTilesProvider;

/**
 * Offline raster tiles from MBTiles or .sqlitedb files. The name is
 * "MBT:&lt;layer&gt;&amp;&lt;files&gt;&amp;&lt;zIndex&gt;&amp;&lt;minZoom&gt;,&lt;maxZoom&gt;" (LayerRegistry); files is a
 * comma separated list of files or folders. Tiles are read on the loader's thread and handed on as
 * the stored image bytes.
 */
public class MbtTileLayer extends AbstractLoader {

    MbTilesProvider provider;

    public MbtTileLayer(String name) {
        super(name);
        String[] params = name.substring(4).split("&");
        String[] levels = params[3].split(",");
        this.provider = new MbTilesProvider(params[1], Integer.parseInt(levels[0]), Integer.parseInt(levels[1]));
    }

    /**
     * The key packs zoom from bit 40, tile y (counted from the south edge) in bits 20 to 39 and
     * tile x in bits 0 to 19; the files count rows from the north edge.
     */
    @Override
    public Object getEntry(long key, byte type) {
        int zoom = (int) (key >> 40);
        int x = ((int) key) & 0xFFFFF;
        int y = (1 << zoom) - 1 - (((int) (key >> 20)) & 0xFFFFF);
        return this.provider.getTile(x, y, zoom);
    }

    /**
     * Every tile is local: a non-zero height and state 0, so no tile is fetched from the server.
     */
    @Override
    protected long packedState(long key) {
        return 255;
    }

    @Override
    public void writeEntry(long key, byte[] data, byte type) {
    }

    @Override
    public void remove(long key) {
    }

    @Override
    public void open() {
        this.provider.open();
    }

    @Override
    public void commit() {
        this.provider.close();
        super.commit();
    }
}
