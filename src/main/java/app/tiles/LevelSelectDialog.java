/*
 * Builds a dialog that lists each downloadable tile layer with a choice box for its highest
 * download level, and writes the picked levels into the host's zoom table when the user confirms.
 * The constructor filters the network manager's layers and then builds the boxes, keeping
 * levelSliders and sourceKeys aligned by row. onEvent reads them back in the same order, calls
 * host.startDownloading() and closes the dialog.
 */
package app.tiles;

import app.GameEngine;
import app.catalog.SentenceBundle;
import app.map2.MapImageCache;
import app.map4.LayerRegistry;
import app.map4.MapDataSource;
import app.map4.TileLayer;
import app.poi.SceneItem;
import app.ui2.NamedItem;
import app.ui3.ChoiceBox;
import app.ui3.ItemListView;
import app.ui3.TextButton;

import java.util.Hashtable;
import java.util.Vector;

public class LevelSelectDialog extends ItemListView {

    /**
     * Supplied by the caller; it receives the chosen levels through getZoomLevels() and starts the
     * download.
     */
    TileDownloadHost host;
    TextButton confirmButton =
            new TextButton(GameEngine.getLocalizedString(235), false);

    /**
     * Parallel arrays: levelSliders[k] holds the choice for the layer whose key is sourceKeys[k].
     */
    ChoiceBox[] levelSliders = null;
    String[] sourceKeys = null;

    public LevelSelectDialog(TileDownloadHost host) {
        super(GameEngine.getLocalizedString(238), null);
        this.host = host;
        Vector layers = new Vector();
        Vector items = GameEngine.getNetworkManager().getLayers();
        for (int i = 0; i < items.size(); i++) {
            SceneItem item = (SceneItem) items.elementAt(i);
            if ((item instanceof TileLayer)) {
                TileLayer layer = (TileLayer) item;
                MapDataSource store = layer.cache;
                // Only layers whose cache is a MapImageCache and whose key has a registered name
                // are offered.
                if (store != null && (store instanceof MapImageCache) ) {
                    String key = layer.getName4();
                    if (LayerRegistry.getLayerName(key) != null ) {
                        // Layers keyed with a TIANDITU prefix, or with SATELLITE_CH, are hidden
                        // unless the KEY_TIANDITU setting is present.
                        if  ((key.startsWith("TIANDITU") || key.equals("SATELLITE_CH"))
                                && GameEngine.getStringSetting("KEY_TIANDITU", null) == null ) {
                            continue;
                        }
                        layers.add(layer);
                    }
                }
            }
        }
        levelSliders = new ChoiceBox[layers.size()];
        sourceKeys = new String[layers.size()];
        int row = 0;
        for (int i = 0; i < layers.size(); i++) {
            TileLayer layer = (TileLayer) layers.elementAt(i);
            String key = layer.getName4();
            String title = LayerRegistry.getLayerName(key);
            if (title != null) {
                int maxZoom = layer.getMaxZoom();
                int minZoom = layer.getMinZoom();
                // The choices cover the upper half of the layer's zoom range: minZoom 0 and
                // maxZoom 18 give from 9 and to 18, which is ten entries.
                int from = minZoom + (maxZoom - minZoom) / 2;
                int to = maxZoom;
                int range = to - from + 1;
                String[] labels = new String[range];
                Integer[] values = new Integer[range];
                for (int j = from; j <= to; j++) {
                    labels[j - from] = SentenceBundle.formatById(4, j);
                    values[j - from] = new Integer(j);
                }
                levelSliders[row] = new ChoiceBox(title, 1, labels, null, values);
                // Preselects the fourth entry from the top. With ten entries that is index 6,
                // level 15; with three or fewer entries it falls back to index 0.
                levelSliders[row].setSelection(Math.max(0, range - 1 - 3));
                sourceKeys[row] = key;
                addItem(levelSliders[row]);
                row++;
            }
        }
        // With no layers the confirm button is relabelled, and in onEvent it only closes the
        // dialog.
        if (layers.size() == 0) {
            confirmButton.setLabel(GameEngine.getLocalizedString(1121));
        }
        addItem(confirmButton);
    }

    @Override
    public void onEvent(NamedItem i) {
        if (i == confirmButton) {
            if (levelSliders.length > 0) {
                // Values go into the host's own table, so entries left by an earlier confirm, for
                // keys not listed here, stay in it.
                Hashtable hashtable = host.getZoomLevels();
                for (int idx = 0; idx < levelSliders.length; idx++) {
                    String sourceKey = (String) sourceKeys[idx];
                    ChoiceBox slider = levelSliders[idx];
                    hashtable.put(sourceKey, slider.getValueAt(slider.getSelectedIndex()));
                }
                host.startDownloading();
            }
            close();
        } else {
            super.onEvent(i);
        }
    }
}
