package app.overlay;

import app.ui2.PanelView;

/**
 * The map's information popup: shown while it holds content, cleared when the map moves.
 */
public class InfoPopup extends PanelView {

    Object content;

    public boolean isShowing() {
        return this.content != null && hasParent();
    }

    public void setContent(Object content) {
        this.content = content;
        if (content == null && hasParent()) {
            close();
        }
    }
}
