package app.overlay;

import app.map4.Track;

/**
 * Data of an area drawn over the map (GraphView): the outline as a Track, its line colour, its fill
 * colour with the opacity in the top byte, the label text, and the name, time and visibility an
 * editor element carries.
 */
public class OverlayOptions {
    public Track track = new Track();
    public String name;
    public String text;
    public boolean visible = true;
    // A new area: a red outline (GraphView's outline on an exported canvas) and a half-opaque fill of
    // it (top byte 127, EditStylePanel's 50% step); a top byte of 0 is drawn opaque (CanvasPainter).
    public int color = 0xff0000;
    public int fillColor = 0x7fff0000;
    public long timestamp = System.currentTimeMillis();

    public OverlayOptions clone() {
        OverlayOptions copy = new OverlayOptions();
        copy.track = this.track.clone();
        copy.name = this.name;
        copy.text = this.text;
        copy.visible = this.visible;
        copy.color = this.color;
        copy.fillColor = this.fillColor;
        copy.timestamp = this.timestamp;
        return copy;
    }

    public void release() {
        this.track.release();
    }
}
