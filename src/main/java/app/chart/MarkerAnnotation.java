/*
 * Wraps a Waypoint as an annotation whose on-screen form is an AnnotationPanel made in the
 * constructor. draw is empty and getBounds returns null, so the inherited intersects never reports
 * a hit. Selection, names and visibility are passed on to the panel or to the owner's element
 * list, and text changes mark the owner dirty.
 */
package app.chart;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.editor.MapEditor;
import app.poi.SceneHost;
import app.util.IntRect;
import app.waypoint.Waypoint;

public class MarkerAnnotation extends AbstractAnnotation {
    IntRect hitBounds = null;
    IntRect pendingBounds = null;
    public Waypoint item;
    SceneHost map;
    public AnnotationPanel view;
    int lineWidth;
    int mode;
    int hitMargin;
    BitmapHolder pen;
    FontCache style;

    public MarkerAnnotation(MapEditor owner, Waypoint item) {
        super(owner);
        this.map = GameEngine.getNetworkManager();
        this.lineWidth = 1;
        this.mode = 0;
        this.hitMargin = 33;
        this.pen = null;
        this.style = GameEngine.fontSelectedLarge;
        this.handleSize = 10;
        this.item = item;
        // The waypoint's location is converted to the map's current mode before the panel is built
        // from it.
        this.item.location.convertTo(GameEngine.getNetworkManager().getMode2());
        // The large selected font is the default; setting DAFS equal to 1 switches to bodyFont,
        // and its default is 1 only on a special build.
        if (GameEngine.getIntSetting("DAFS", GameEngine.isSpecialBuild() ? 1 : 0) == 1) {
            this.style = GameEngine.bodyFont;
        }

        this.view = new AnnotationPanel(this.item, this);
        // A name that is non-empty and differs from the catalog value counts as edited, so the
        // panel is flagged.
        if (item.name != null && !item.name.equals("") && !item.name.equals(item.catalog)) {
            this.view.markEdited(true);
        }

    }

    @Override
    public void setName(String name) {
        this.item.name = name;
        this.view.setTitle(name);
    }

    @Override
    public IntRect getBounds() {
        return null;
    }

    @Override
    public boolean isVisible() {
        return this.item.visible;
    }

    @Override
    public Object getModel() {
        return this.item;
    }

    @Override
    public void destroy() {
    }

    @Override
    public void draw(CanvasPainter g, boolean selected, boolean dragging) {
    }

    @Override
    public void setSelected(boolean selected) {
        // Keeps the panel's selection state in step with this annotation's flag.
        super.setSelected(selected);
        this.view.setSelected(selected);
    }

    public String getName() {
        // getName and setText both use item.group, while setName writes item.name.
        return this.item.group;
    }

    @Override
    public void setText(String text) {
        this.getOwner().markDirty();
        this.item.group = text;
    }

    @Override
    public void setVisible(boolean visible) {
        this.item.visible = visible;
        // Hiding removes the view from the layer, as deleteFromOwner does.
        if (visible) {
            this.getOwner().addToList(this.view);
        } else {
            this.getOwner().removeElement(this.view);
        }

    }

    public long getId() {
        return this.item.anchorId;
    }

    public boolean isEditing() {
        return this.getOwner().isEditing();
    }

    public void refreshOwner() {
        this.getOwner().markDirty();
    }

    public void addToOwner() {
        this.getOwner().deleteAnnotation(this);
    }

    public void removeFromOwner() {
        this.getOwner().createPanel(this);
    }

    public boolean deleteFromOwner() {
        // Always reports success.
        this.getOwner().removeElement(this.view);
        return true;
    }
}
