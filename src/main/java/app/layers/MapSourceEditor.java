/*
 * Edits one map source section of map.cfg through a form. setValues loads an existing entry and
 * remembers its id. buildConfig turns the current form into an IniFile section keyed by the
 * entered id, and the three buttons save, delete or export that section as a KML file for sharing.
 * Saving merges the section into map.cfg, re-applies the previously loaded layer if it was added,
 * drops the old section when the id changed, and refreshes the owning LayerListScreen. Whether
 * parent ids are editable is derived from the z-order choice, both when it is confirmed and in
 * setValues.
 */
package app.layers;

import java.util.Vector;

import app.GameEngine;
import app.catalog.SentenceBundle;
import app.ui2.NamedItem;
import app.ui3.AbstractTreePanel;
import app.ui3.ButtonRow;
import app.ui3.ChoiceBox;
import app.ui3.ItemListView;
import app.ui3.TextButton;
import app.ui3.TextField;
import app.util.FileUtil;
import app.util.IniFile;
import app.util.RecordStore;
import app.map4.LayerRegistry;
import ui.dialog.SelectionListener2;

/**
 * 地图源属性编辑器
 */
class MapSourceEditor extends ItemListView {
  ChoiceBox group = new ChoiceBox(GameEngine.getLocalizedString(11), 1);
  TextField mapId = new TextField(GameEngine.getLocalizedString(26), "", 16, 4);
  TextField displayName = new TextField(GameEngine.getLocalizedString(27), "", 16, 8);
  TextField netPath = new TextField(GameEngine.getLocalizedString(28), "", 64, 8);
  TextField referer = new TextField("Referer", "", 64, 8);
  TextField serverIds = new TextField(GameEngine.getLocalizedString(29), "", 16, 8);
  ChoiceBox tileRowDir = new ChoiceBox(GameEngine.getLocalizedString(30), 1);
  ChoiceBox backGround = new ChoiceBox(GameEngine.getLocalizedString(31), 1);
  ChoiceBox mapSpaceType = new ChoiceBox(GameEngine.getLocalizedString(32), 1);
  ChoiceBox levelBegin = new ChoiceBox(GameEngine.getLocalizedString(33), 1);
  ChoiceBox levelEnd = new ChoiceBox(GameEngine.getLocalizedString(34), 1);
  ChoiceBox zOrderChoice = new ChoiceBox(GameEngine.getLocalizedString(35), 1);
  TextField parentIds = new TextField(GameEngine.getLocalizedString(45), "", 16, 8);
  /**
   * No form field edits these two; setValues stores them and buildConfig writes them back, so
   * values loaded from the file survive a save.
   */
  String transColor = null;
  String alpha = null;
  TextButton saveButton = new TextButton(GameEngine.getLocalizedString(262), false);
  TextButton cancelButton = new TextButton(GameEngine.getLocalizedString(7), false);
  TextButton exportButton = new TextButton(GameEngine.getLocalizedString(6), false);
  /**
   * Id the form was loaded with through setValues, or null for a new entry; saveConfig compares it
   * with the entered id to detect a rename.
   */
  String configFile = null;
  LayerListScreen listScreen;

  public MapSourceEditor(LayerListScreen listScreen, Vector<String> groupNames) {
    super(GameEngine.inputState.getDisplay());
    this.listScreen = listScreen;
    // Group entries keep the given order; setValues falls back to index 0 when the group name is
    // empty.
    for (int i = 0; i < groupNames.size(); i++) {
      this.group.addItem(groupNames.get(i), null);
    }
    
    addItem(this.group);
    addItem(this.mapId);
    addItem(this.displayName);
    addItem(this.netPath);
    addItem(this.referer);
    addItem(this.serverIds);
    
    // The first row direction carries a null value, which makes buildConfig leave TileRowDir out
    // of the section.
    this.tileRowDir.addItemWithValue(GameEngine.getLocalizedString(36), null, null);
    this.tileRowDir.addItemWithValue(GameEngine.getLocalizedString(37), null, "SouthToNorth".toUpperCase());
    addItem(this.tileRowDir);
    
    this.backGround.addItemWithValue(GameEngine.getLocalizedString(38), null, "Dark".toUpperCase());
    this.backGround.addItemWithValue(GameEngine.getLocalizedString(39), null, "Bright".toUpperCase());
    this.backGround.setSelection(1);
    addItem(this.backGround);
    this.mapSpaceType.addItem("WGS84", null);
    this.mapSpaceType.addItem("GCJ02", null);
    this.mapSpaceType.addItem("BD09", null);
    addItem(this.mapSpaceType);
    this.levelBegin.addItemWithValue("1", null, "1");
    this.levelBegin.addItemWithValue("2", null, "2");
    this.levelBegin.addItemWithValue("3", null, "3");
    this.levelBegin.addItemWithValue("4", null, "4");
    this.levelBegin.addItemWithValue("5", null, "5");
    this.levelBegin.addItemWithValue("6", null, "6");
    this.levelBegin.addItemWithValue("7", null, "7");
    this.levelBegin.addItemWithValue("8", null, "8");
    this.levelBegin.addItemWithValue("9", null, "9");
    this.levelBegin.addItemWithValue("10", null, "10");
    this.levelBegin.addItemWithValue("11", null, "11");
    this.levelBegin.addItemWithValue("12", null, "12");
    addItem(this.levelBegin);
    // End levels run from 12 to 20, and selection 6 preselects "18"; both level boxes are written
    // by their text, not by index.
    this.levelEnd.addItemWithValue("12", null, "12");
    this.levelEnd.addItemWithValue("13", null, "13");
    this.levelEnd.addItemWithValue("14", null, "14");
    this.levelEnd.addItemWithValue("15", null, "15");
    this.levelEnd.addItemWithValue("16", null, "16");
    this.levelEnd.addItemWithValue("17", null, "17");
    this.levelEnd.addItemWithValue("18", null, "18");
    this.levelEnd.addItemWithValue("19", null, "19");
    this.levelEnd.addItemWithValue("20", null, "20");
    this.levelEnd.setSelection(6);
    addItem(this.levelEnd);
    // Z-order entries carry descending numbers stored as strings, from 275 down to 0; the last
    // entry's 0 is the same value setValues treats as locking parentIds.
    this.zOrderChoice.addItemWithValue(GameEngine.getLocalizedString(1662), null, String.valueOf(275));
    this.zOrderChoice.addItemWithValue(GameEngine.getLocalizedString(1663), null, String.valueOf(250));
    this.zOrderChoice.addItemWithValue(GameEngine.getLocalizedString(1664), null, String.valueOf(225));
    this.zOrderChoice.addItemWithValue(GameEngine.getLocalizedString(1665), null, String.valueOf(200));
    this.zOrderChoice.addItemWithValue(GameEngine.getLocalizedString(1667), null, String.valueOf(150));
    this.zOrderChoice.addItemWithValue(GameEngine.getLocalizedString(1669), null, String.valueOf(100));
    this.zOrderChoice.addItemWithValue(GameEngine.getLocalizedString(1670), null, String.valueOf(75));
    this.zOrderChoice.addItemWithValue(GameEngine.getLocalizedString(1671), null, String.valueOf(50));
    this.zOrderChoice.addItemWithValue(GameEngine.getLocalizedString(1672), null, String.valueOf(25));
    this.zOrderChoice.addItemWithValue(GameEngine.getLocalizedString(1673), null, String.valueOf(0));
    this.zOrderChoice.setSelection(11);
    addItem(this.zOrderChoice);
    this.zOrderChoice.setListener(new SelectionListener2() {
      @Override
      public void onClosed(int n) {
      }

      @Override
      public boolean onConfirmed(int n, int n2, Object object) {
        // parent ids are only editable when the last z-order entry is not selected
        MapSourceEditor.this.parentIds.setNonFocusable(MapSourceEditor.this.zOrderChoice.getSelectedIndex() == MapSourceEditor.this.zOrderChoice.getItemCount() - 1);
        return true;
      }
    }, 0);
    addItem(this.parentIds);
    // Starts locked; later only the z-order listener and setValues change this.
    this.parentIds.setNonFocusable(true);
    this.cancelButton.highlighted5 = true;
    this.exportButton.highlighted5 = true;
    addCheckedItem(GameEngine.lineHeight * 2, false);
    ButtonRow buttonRow = new ButtonRow();
    buttonRow.addButton(this.cancelButton);
    buttonRow.addButton(this.exportButton);
    buttonRow.addButton(this.saveButton);
    addItem(buttonRow);
  }

  /**
   * Deletes the id's section from map.cfg and writes the file back, calls applyLayer on that layer
   * if it is added, then reloads the list screen. Exceptions are printed and not rethrown, so a
   * failure at any step silently skips the steps after it.
   */
  void removeConfig(String id) {
    try {
      IniFile map = new IniFile("map.cfg", false);
      map.removeSection(id);
      map.save("map.cfg");
      if (LayerRegistry.getLayerById(id).isAdded()) {
        LayerRegistry.getLayerById(id).applyLayer();
      }

      this.listScreen.loadLayerList();
      this.listScreen.refreshLayerList();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Reads the form fields trimmed, except the two hidden strings, into a fresh IniFile holding
   * only the section named by the id field.
   */
  IniFile buildConfig() {
    String id = this.mapId.getText().trim();
    String name = this.displayName.getText().trim();
    String path = this.netPath.getText().trim();
    String refererText = this.referer.getText().trim();
    String serverIdsText = this.serverIds.getText().trim();
    String rowDir = (String)this.tileRowDir.getSelectedValue();
    String background = (String)this.backGround.getSelectedValue();
    String spaceType = this.mapSpaceType.getSelectedText();
    String begin = this.levelBegin.getSelectedText();
    String end = this.levelEnd.getSelectedText();
    String order = (String)this.zOrderChoice.getSelectedValue();
    String parentIdsText = this.parentIds.getText().trim();
    String groupName = this.group.getSelectedText().trim();
    IniFile iniFile = new IniFile();
    // Name, NetPath, BackGround, MapSpaceType, LevelBegin, LevelEnd, ZOrder and ParentIDs are
    // written every time, even when empty; every key below is conditional.
    iniFile.putString(id, "Name", name);
    iniFile.putString(id, "NetPath", path);
    if (!refererText.equals("")) {
      iniFile.putString(id, "Referer", refererText);
    }

    if (!serverIdsText.equals("")) {
      iniFile.putString(id, "ServerIDs", serverIdsText);
    }

    if (rowDir != null) {
      iniFile.putString(id, "TileRowDir", rowDir);
    }

    iniFile.putString(id, "BackGround", background);
    iniFile.putString(id, "MapSpaceType", spaceType);
    iniFile.putString(id, "LevelBegin", begin);
    iniFile.putString(id, "LevelEnd", end);
    iniFile.putString(id, "ZOrder", order);
    iniFile.putString(id, "ParentIDs", parentIdsText);
    // Choosing the ungrouped label stores no Group key at all.
    if (!groupName.equals(AbstractTreePanel.ungroupedLabel)) {
      iniFile.putString(id, "Group", groupName);
    }

    if (this.transColor != null && !"".equals(this.transColor.trim())) {
      iniFile.putString(id, "TransColor", this.transColor);
    }

    // Alpha is dropped when blank or exactly "100" after trimming; " 80" is kept and written
    // untrimmed, space included.
    if (this.alpha != null && !"".equals(this.alpha.trim()) && !"100".equals(this.alpha.trim())) {
      iniFile.putString(id, "Alpha", this.alpha);
    }

    return iniFile;
  }

  /**
   * If the form was loaded from an added layer, applyLayer is called on it once right after the
   * file is written and again when needsReload is checked. Whether its order was 0 is remembered
   * to choose which layer is created after the list reloads.
   */
  void saveConfig() {
    try {
      IniFile iniFile = this.buildConfig();
      boolean needsReload = false;
      boolean wasOrderZero = false;
      IniFile map = new IniFile("map.cfg", false);
      String id = this.mapId.getText().trim();
      // The section is put under the entered id; all other sections come from the file as it was
      // read.
      map.putSection(id, iniFile.getSection(id));
      map.save("map.cfg");
      if (this.configFile != null) {
        LayerRegistry.Layer oldLayer = LayerRegistry.getLayerById(this.configFile);
        if (oldLayer != null && oldLayer.isAdded()) {
          oldLayer.applyLayer();
          if (oldLayer.order == 0) {
            wasOrderZero = true;
          }

          needsReload = true;
        }
      }

      if (needsReload) {
        LayerRegistry.getLayerById(this.configFile).applyLayer();
      }

      // A changed id leaves the old section in the file, so it is removed; removeConfig also
      // reloads the list.
      if (this.configFile != null && !this.configFile.equals(id)) {
        this.removeConfig(this.configFile);
      }

      if (this.listScreen != null) {
        this.listScreen.loadLayerList();
        this.listScreen.refreshLayerList();
        LayerRegistry.Layer savedLayer = LayerRegistry.getLayerById(id);
        // Which layer gets createLayer depends on the order change: a change from 0 to non-zero
        // uses the first root layer, and a change from non-zero to 0 creates nothing. Any other
        // case uses the saved layer.
        if (needsReload) {
          LayerRegistry.Layer targetLayer;
          if (wasOrderZero && savedLayer.order != 0) {
            targetLayer = (LayerRegistry.Layer)LayerRegistry.getRootLayers().firstElement();
          } else if (!wasOrderZero && savedLayer.order == 0) {
            return;
          } else {
            targetLayer = LayerRegistry.getLayerById(id);
          }

          targetLayer.createLayer();
        }
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Argument order differs from the form. spaceType is the map space type text; begin, end and
   * order are begin level, end level and z-order; transColor and alpha are TransColor and Alpha;
   * parentIdsText is the parent ids; groupName is the group and must not be null.
   */
  public void setValues(String id, String name, String spaceType, String path, String refererText, String serverIdsText, String rowDir, String background, int begin, int end, int order, String transColor, String alpha, String parentIdsText, String groupName) {
    // Remembering the loaded id lets saveConfig detect a rename and delete the old section.
    this.configFile = id;
    // Text fields are filled through onTextEntered, and levels and order are matched by their
    // string forms; for example, order 250 selects the z-order entry valued "250".
    this.mapId.onTextEntered(id);
    this.displayName.onTextEntered(name);
    this.netPath.onTextEntered(path);
    this.referer.onTextEntered(refererText);
    this.serverIds.onTextEntered(serverIdsText);
    this.tileRowDir.selectByValue(rowDir);
    this.backGround.selectByValue(background);
    this.mapSpaceType.selectByText(spaceType);
    this.levelBegin.selectByText(String.valueOf(begin));
    this.levelEnd.selectByText(String.valueOf(end));
    this.zOrderChoice.selectByValue(String.valueOf(order));
    this.parentIds.applyText(parentIdsText);
    // Same rule as the z-order listener, because order 0 is the last entry's value.
    this.parentIds.setNonFocusable(order == 0);
    this.transColor = transColor;
    this.alpha = alpha;
    // An empty group name selects the first group entry; any other name is matched by its text.
    if (groupName.equals("")) {
      this.group.setSelection(0);
    } else {
      this.group.selectByText(groupName);
    }

  }

  void exportKml() {
    try {
      String name = this.displayName.getText().trim();
      // Wraps the XML-escaped text of buildConfig's IniFile in a KML document; exporting does not
      // write to map.cfg.
      String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n<CreateMapSource>" + FileUtil.escapeXml(this.buildConfig().toString()) + "<CreateMapSource/>\t\n</Document>\n</kml>";
      RecordStore store = GameEngine.getLocalStorage();
      // Written under temp/ in local storage, named from the display name through sentence 22 plus
      // the input state's file suffix. The file is truncated to zero before writing so an older,
      // longer file leaves no trailing bytes, then it is shared through a share: URL built from
      // the image cache dir and the same relative path.
      String path = "temp/" + SentenceBundle.formatById(22, name) + GameEngine.inputState.getFileSuffix() + ".kml";
      store.openWritable(path);
      store.truncate(0L);
      store.writeString(kml);
      store.close();
      GameEngine.midlet.openUrl("share:" + GameEngine.getImageCacheDir() + path);
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  @Override
  public void onEvent(NamedItem namedItem) {
    // Saving and deleting both close the form afterwards, while exporting leaves it open; events
    // from any other item are not passed to the superclass.
    if (namedItem == this.saveButton) {
      this.saveConfig();
      this.cancel();
    } else if (namedItem == this.cancelButton) {
      // This button deletes the section named by the current id field, not the loaded configFile,
      // before closing.
      String id = this.mapId.getText().trim();
      this.removeConfig(id);
      this.cancel();
    } else if (namedItem == this.exportButton) {
      this.exportKml();
    }

  }
}
