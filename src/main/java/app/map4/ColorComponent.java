/*
 * Scene component that paints its host's origin rectangle in one color held in the inherited index
 * field, which parseColor can set from a JSON config.
 */
package app.map4;

import app.GameEngine;
import app.drawing2.CanvasPainter;
import app.json.JsonItem;
import app.util.IntRect;

public class ColorComponent extends BaseComponent {
    /**
     * Needs attachHost to have been called first, since the host supplies the rectangle.
     */
    public void setPaint(CanvasPainter painter, boolean selected) {
        IntRect origin = this.callback.getOrigin();
        painter.setFillColor(this.index);
        painter.fillRect(origin.x, origin.y, origin.width, origin.height);
        super.setPaint(painter, selected);
    }

    /**
     * Null or empty config, a missing "color" key or a parse failure leave the color unchanged;
     * failures are logged with code -2055.
     */
    public void parseColor(String config) {
        if (config != null && !config.equals("")) {
            try {
                JsonItem item = JsonItem.createArray();
                item.parse(config);
                if (item.findItem("color") != null) {
                    this.index = item.getIntByKey("color");
                }
            } catch (Exception e) {
                GameEngine.logError(-2055, e);
            }

        }
    }
}
