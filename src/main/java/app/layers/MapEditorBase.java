/*
 * Builds an export dialog whose paper size, DPI, zoom level, format and orientation choices size a
 * rectangular preview widget on the map model; the subclass's exportImage does the actual image
 * writing. The constructor fills the choices, asks the server how many exports remain, and calls
 * updatePreview, which sizes the preview from the current selections; every confirmed change to
 * the four layout boxes re-runs it through refreshListener. Pressing the export button recomputes
 * the preview. For the first paper size it then exports at once; otherwise it first registers the
 * export with the server and exports only if the server reports a non-negative count. Closing
 * detaches the preview widget.
 */
package app.layers;

import java.util.Vector;

import app.GameEngine;
import app.GeoPoint;
import app.catalog.SentenceBundle;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.map4.TileLayer;
import app.poi.SceneHost;
import app.poi.SceneItem;
import app.ui2.NamedItem;
import app.ui3.ChoiceBox;
import app.ui3.Dismissable;
import app.ui3.ItemListView;
import app.ui3.TextButton;
import app.ui3.TextField;
import app.util.ApiService;
import game.ui.track.SquareHandle;
import ui.dialog.SelectionListener2;

/**
 * PNG/地图导出弹窗
 */
public abstract class MapEditorBase extends ItemListView  {
  protected ChoiceBox dpi = new ChoiceBox(GameEngine.getLocalizedString(447), 1);
  protected ChoiceBox paperSize = new ChoiceBox(GameEngine.getLocalizedString(448), 1);
  protected ChoiceBox zoomLevel = new ChoiceBox(GameEngine.getLocalizedString(449), 1);
  protected ChoiceBox imageFormat = new ChoiceBox(GameEngine.getLocalizedString(450), 1);
  protected TextField exportPath = new TextField(GameEngine.getLocalizedString(451), "", 0, 32);
  protected ChoiceBox orientation = new ChoiceBox(GameEngine.getLocalizedString(452), 1);
  protected TextField statusLabel = new TextField("", "", 0, 32);
  protected TextButton exportButton = new TextButton(GameEngine.getLocalizedString(1264), false);
  /**
   * Set in updatePreview, either from the model's selection or from the preview widget's item; on
   * export a converted clone supplies the x and y sent to the server.
   */
  protected GeoPoint mapBounds;
  /**
   * Shared by the dpi, paper size, zoom and orientation boxes, so any confirmed change in them
   * recomputes page size and preview; onConfirmed always returns true.
   */
  SelectionListener2 refreshListener = new SelectionListener2() {
    @Override
    public void onClosed(int n) {
    }

    @Override
    public boolean onConfirmed(int n, int n2, Object object) {
      MapEditorBase.this.updatePreview();
      return true;
    }
  };

  /**
   * Blank border subtracted from each side of the page before the preview is sized, so 2 * 28 = 56
   * comes off both width and height.
   */
  protected int margin = 28;
  /**
   * Scaled page width and height, with the two swapped for the second orientation; rewritten by
   * every updatePreview call.
   */
  protected int[] pageSize = new int[2];
  protected float scale = 1.0f;
  protected SceneHost mapModel = GameEngine.getNetworkManager();
  /**
   * Integer.MIN_VALUE until a server response arrives, then the server's times_left; a negative
   * value shows the alternative status text and blocks server-registered exports.
   */
  protected  int timesLeft = Integer.MIN_VALUE;
  /**
   * True only when the second image format is selected at export time; it is set before
   * exportImage runs, so the subclass reads the current choice.
   */
  protected boolean exporting = false;
  /**
   * Created by the first updatePreview and only resized afterwards; detached and cleared in
   * canClose2.
   */
  protected SquareHandle previewLayer = null;

  public MapEditorBase(Dismissable parent) {
    super(GameEngine.getLocalizedString(453), parent);
    // Each paper entry carries a pair whose first value is the larger one; updatePreview scales
    // the pair, and entry 0 is the only size exported without a server call.
    this.paperSize.addItemWithValue("B5", null, new int[]{1417, 998});
    this.paperSize.addItemWithValue("A4", null, new int[]{1684, 1191});
    this.paperSize.addItemWithValue("A3", null, new int[]{2381, 1684});
    this.paperSize.addItemWithValue("A2", null, new int[]{3368, 2381});
    this.paperSize.addItemWithValue("A1", null, new int[]{4762, 3368});
    this.paperSize.addItemWithValue("A0", null, new int[]{6736, 4762});
    this.addItem(this.paperSize);
    this.paperSize.setSelection(0);
    this.dpi.addItemWithValue("72 DPI", null, new Float(0.5f));
    this.dpi.addItemWithValue("144 DPI", null, new Float(1.0f));
    this.addItem(this.dpi);
    this.dpi.setSelection(1);
    // Adds one zoom entry for each level from 0 to getOffset() inclusive, valued by the level, and
    // selects the entry equal to the model's getCount(); if none matches, nothing is explicitly
    // selected here.
    int maxLevel = this.mapModel.getOffset();
    for (int i = 0; i <= maxLevel; ++i) {
      int index = this.zoomLevel.addItemWithValue(SentenceBundle.formatById(4, i), null, new Integer(i));
      if (i != this.mapModel.getCount()) continue;
      this.zoomLevel.setSelection(index);
    }
    this.addItem(this.zoomLevel);
    this.imageFormat.addItemWithValue(GameEngine.getLocalizedString(454), null, 0);
    this.imageFormat.addItemWithValue(GameEngine.getLocalizedString(455), null, 1);
    // The format box is listed only when setting 2 is enabled, but its selection is still set to
    // 0, so a hidden box makes onEvent read index 0 and leaves exporting false.
    if (GameEngine.settings.isEnabled(2)) {
      this.addItem(this.imageFormat);
    }
    this.imageFormat.setSelection(0);
    this.orientation.addItem(GameEngine.getLocalizedString(422), null);
    this.orientation.addItem(GameEngine.getLocalizedString(423), null);
    this.addItem(this.orientation);
    this.orientation.setSelection(0);
    this.addItem(this.exportButton);
    this.addItem(this.statusLabel);
    this.exportPath.applyText(GameEngine.getImageCacheDir() + "export.png");
    this.addItem(this.exportPath);
    // Fetches the remaining export count asynchronously. A count of zero or more is shown between
    // two localized strings, a negative count shows another message, and an unsent request shows
    // an error text.
    ApiService.getExportTimesAvailable(0L, new ResponseListener() {
      @Override
      public void onComplete(Request Request) {
        String string;
        TextField textField;
        if (Request.sent) {
          JsonItem json = Request.parseResponse();
          MapEditorBase.this.timesLeft = json.getIntByKey("times_left");
          textField = MapEditorBase.this.statusLabel;
          string = MapEditorBase.this.timesLeft >= 0 ? GameEngine.getLocalizedString(840) + MapEditorBase.this.timesLeft + GameEngine.getLocalizedString(1053) : GameEngine.getLocalizedString(1265);
          textField.applyText(string);
        } else {
          textField = MapEditorBase.this.statusLabel;
          string = GameEngine.getLocalizedString(134);
          textField.applyText(string);
        }
      }
    });
    this.dpi.setListener(this.refreshListener, 0);
    this.paperSize.setListener(this.refreshListener, 0);
    this.zoomLevel.setListener(this.refreshListener, 0);
    this.orientation.setListener(this.refreshListener, 0);
    // Must run last because it reads the selected value of every layout box; this first call also
    // creates the preview widget and adds it to the model.
    this.updatePreview();
  }

  /**
   * 移除预览层后关闭
   */
  @Override
  public boolean canClose2() {
    // The preview is detached before the superclass decides; clearing the field keeps a second
    // call from detaching again and lets a later updatePreview build a new widget.
    if (this.previewLayer != null) {
      this.mapModel.detachWidget(this.previewLayer);
      this.previewLayer = null;
    }
    return super.canClose2();
  }

  public abstract void exportImage();

  /**
   * 更新预览
   */
  void updatePreview() {
    // Example: A4 at 72 DPI gives scale 0.5 and a page of 842 x 595, since 1191 * 0.5 = 595.5 is
    // truncated; the second orientation swaps this to 595 x 842.
    int[] nArray = (int[])this.paperSize.getSelectedValue();
    this.scale = ((Float)this.dpi.getSelectedValue()).floatValue();
    if (this.orientation.getSelectedIndex() == 1) {
      this.pageSize[0] = (int)((float)nArray[1] * this.scale);
      this.pageSize[1] = (int)((float)nArray[0] * this.scale);
    } else {
      this.pageSize[0] = (int)((float)nArray[0] * this.scale);
      this.pageSize[1] = (int)((float)nArray[1] * this.scale);
    }
    // Preview size is the page minus both margins times the model's scale for the chosen level,
    // e.g. (842 - 56) * d by (595 - 56) * d.
    int n = (Integer)this.zoomLevel.getSelectedValue();
    double d = this.mapModel.getScale(n);
    // Only the first call takes the model's selection; later calls clone the widget's own item, so
    // the bounds follow the preview widget rather than a newer selection.
    this.mapBounds = this.previewLayer == null ?  this.mapModel.getSelection() :  this.previewLayer.getItem().clone();
    if (this.previewLayer == null) {
      this.previewLayer = new SquareHandle(-1, "", this.mapBounds, (int)((double)((this.pageSize[0] - 2 * this.margin)) * d), (int)((double)((this.pageSize[1] - 2 * this.margin)) * d));
      this.previewLayer.setActive2(true);
      this.mapModel.addWidget(this.previewLayer);
    } else {
      this.previewLayer.setSize((int)((double)((this.pageSize[0] - 2 * this.margin)) * d), (int)((double)((this.pageSize[1] - 2 * this.margin)) * d));
    }
  }

  /**
   * 触发事件
   * @param item 事件
   */
  @Override
  public void onEvent(NamedItem item) {
    // Recomputing first makes mapBounds and pageSize match the current choices before anything is
    // exported.
    if (item == this.exportButton) {
      this.updatePreview();
      this.exporting = this.imageFormat.getSelectedIndex() == 1;
      if (this.paperSize.getSelectedIndex() == 0) {
        this.exportImage();
      } else {
        // The clone is converted so mapBounds itself stays unchanged; its x and y are sent along
        // with the dpi and paper indices and the model's getCount().
        GeoPoint point = this.mapBounds.clone();
        point.convertTo((byte)1);
        // Joins the names of every TileLayer among the network manager's items, each followed by
        // "|"; two layers named a and b give "a|b|", and no layers give an empty string.
        Vector<SceneItem> items = GameEngine.getNetworkManager().getItems();
        String string = "";
        for (int i = 0; i < items.size(); ++i) {
          SceneItem sceneItem = items.elementAt(i);
          if (!(sceneItem instanceof TileLayer)) continue;
          string = string + ((TileLayer)sceneItem).getName4() + "|";
        }
        ApiService.addExportMap(0L, this.dpi.getSelectedIndex(), this.paperSize.getSelectedIndex(), point.x, point.y, this.mapModel.getCount(), string, new ResponseListener() {
          @Override
          public void onComplete(Request Request) {
            String string;
            TextField textField;
            if (Request.sent) {
              JsonItem json = Request.parseResponse();
              MapEditorBase.this.timesLeft = json.getIntByKey("times_left");
              // The subclass writes the image only after the server returns a count of zero or
              // more; otherwise the status label explains why nothing was written.
              if (MapEditorBase.this.timesLeft >= 0) {
                MapEditorBase.this.exportImage();
                return;
              }
              textField = MapEditorBase.this.statusLabel;
              string = GameEngine.getLocalizedString(1265);
              textField.applyText(string);
              return;
            }
            textField = MapEditorBase.this.statusLabel;
            string = GameEngine.getLocalizedString(134);
            textField.applyText(string);
          }
        });
      }
    } else {
      // Every item other than the export button goes to the superclass's handling.
      super.onEvent(item);
    }
  }
}
