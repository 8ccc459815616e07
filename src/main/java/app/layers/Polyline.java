package app.layers;

import android.graphics.Bitmap;

import app.GameEngine;
import app.GeoPoint;
import app.drawing2.BitmapHolder;
import app.map4.MapView2;
import app.ui3.Dismissable;
import app.util.IntRect;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The map export dialog of the layer screen: draws the framed area of the map at the chosen
 * zoom into a page-sized image and writes it to the export path, PNG or, with the second image
 * format, JPEG. Tiles not loaded yet stay blank on the page.
 */
public class Polyline extends MapEditorBase {

  public Polyline(Dismissable parent) {
    super(parent);
  }

  @Override
  public void exportImage() {
    MapView2 view = GameEngine.getMapView();
    IntRect screen = view.getViewBounds();
    IntRect saved = screen.clone();
    GeoPoint center = view.getMapCenter().clone();
    int zoom = view.getZoom();
    BitmapHolder page = BitmapHolder.createEmpty(this.pageSize[0], this.pageSize[1]);
    try {
      screen.setPosition(0, 0);
      view.setSize(this.pageSize[0], this.pageSize[1]);
      view.moveTo(this.mapBounds, true);
      view.setZoom((Integer) this.zoomLevel.getSelectedValue(), false);
      view.paintContents(page.getCanvas(), true);
    } finally {
      screen.setPosition(saved.x, saved.y);
      view.setSize(saved.width, saved.height);
      view.moveTo(center, true);
      view.setZoom(zoom, false);
    }
    String path = this.exportPath.getText().trim();
    boolean ok = false;
    try {
      File file = new File(path);
      if (file.getParentFile() != null) {
        file.getParentFile().mkdirs();
      }
      FileOutputStream out = new FileOutputStream(file);
      ok = page.getBitmap().compress(this.exporting ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
      out.close();
    } catch (Exception e) {
      GameEngine.logException(e);
    }
    page.recycle();
    this.statusLabel.applyText(ok ? path : GameEngine.getLocalizedString(134));
    GameEngine.requestRepaint();
  }
}
