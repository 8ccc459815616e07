package app.layers;

import android.graphics.Bitmap;

import app.GameEngine;
import app.GeoPoint;
import app.drawing2.BitmapHolder;
import app.map4.MapView2;
import app.map4.TileLayer;
import app.poi.SceneItem;
import app.ui3.Dismissable;
import app.util.IntRect;
import app.util.Listener;
import app.util.RetryTimeout;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The map export dialog of the layer screen: draws the framed area of the map at the chosen
 * zoom into a page-sized image and writes it to the export path, PNG or, with the second image
 * format, JPEG. It waits for the page's tiles; those still missing when the wait ends stay
 * blank on the page.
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
    screen.setPosition(0, 0);
    view.setSize(this.pageSize[0], this.pageSize[1]);
    view.moveTo(this.mapBounds, true);
    view.setZoom((Integer) this.zoomLevel.getSelectedValue(), false);
    // The page's tiles load as the map's own do, through the main loop: each pass ticks the map
    // (its layers fill their grids and request what is missing), and the page is painted once
    // every tile is in, or once none has arrived for the timeout's default time.
    GameEngine.showScreen(new Listener() {
      RetryTimeout stalled = new RetryTimeout();
      int loading = Integer.MAX_VALUE;

      @Override
      public void onUpdate() {
        view.tick();
        int left = 0;
        for (SceneItem layer : view.getLayers()) {
          if (layer instanceof TileLayer) {
            left += ((TileLayer) layer).countLoading();
          }
        }
        if (left < this.loading) {
          this.loading = left;
          this.stalled.touch();
        }
        if (left > 0 && !this.stalled.isExpired()) {
          return;
        }
        GameEngine.pushScreen(this);
        BitmapHolder page = BitmapHolder.createEmpty(Polyline.this.pageSize[0], Polyline.this.pageSize[1]);
        try {
          view.paintContents(page.getCanvas(), true);
        } finally {
          screen.setPosition(saved.x, saved.y);
          view.setSize(saved.width, saved.height);
          view.moveTo(center, true);
          view.setZoom(zoom, false);
        }
        writePage(page);
      }
    });
  }

  void writePage(BitmapHolder page) {
    String path = this.exportPath.getText().trim();
    boolean ok = false;
    try {
      File file = new File(path);
      if (file.getParentFile() != null) {
        file.getParentFile().mkdirs();
      }
      FileOutputStream out = new FileOutputStream(file);
      try {
        ok = page.getBitmap().compress(this.exporting ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
      } finally {
        out.close();
      }
    } catch (Exception e) {
      GameEngine.logException(e);
    }
    page.recycle();
    this.statusLabel.applyText(ok ? path : GameEngine.getLocalizedString(134));
    GameEngine.requestRepaint();
  }
}
