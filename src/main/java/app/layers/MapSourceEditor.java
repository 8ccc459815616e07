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
  ChoiceBox zOrder2 = new ChoiceBox(GameEngine.getLocalizedString(35), 1);
  TextField parentIds = new TextField(GameEngine.getLocalizedString(45), "", 16, 8);
  String transColor = null;
  String alpha = null;
  TextButton saveButton = new TextButton(GameEngine.getLocalizedString(262), false);
  TextButton cancelButton = new TextButton(GameEngine.getLocalizedString(7), false);
  TextButton exportButton = new TextButton(GameEngine.getLocalizedString(6), false);
  String configFile = null;
  LayerListScreen listener3;

  /**
   * Builds the form for one map source. Group entries keep the order of the given vector, and
   * index 0 is the entry setValues picks for an empty group.
   */
  public MapSourceEditor(LayerListScreen listener3, Vector<String> vector) {
    super(GameEngine.inputState.getDisplay());
    this.listener3 = listener3;
    for (int i = 0; i < vector.size(); i++) {
      this.group.addItem(vector.get(i), null);
    }
    
    addItem(this.group);
    addItem(this.mapId);
    addItem(this.displayName);
    addItem(this.netPath);
    addItem(this.referer);
    addItem(this.serverIds);
    
    // The first entry has a null value, and buildConfig leaves TileRowDir out of the section when
    // it is chosen.
    this.tileRowDir.addItemWithValue(GameEngine.getLocalizedString(36), null, null);
    this.tileRowDir.addItemWithValue(GameEngine.getLocalizedString(37), null, "SouthToNorth".toUpperCase());
    addItem(this.tileRowDir);
    
    this.backGround.addItemWithValue(GameEngine.getLocalizedString(38), null, "Dark".toUpperCase());
    this.backGround.addItemWithValue(GameEngine.getLocalizedString(39), null, "Bright".toUpperCase());
    // Index 1 is "BRIGHT", the default background.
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
    // Level end starts at 12, the highest begin level. setSelection(6) below picks "18".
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
    // Values run from 275 down to 0. The last entry, value 0, is the one that locks parent ids,
    // both here and in setValues.
    this.zOrder2.addItemWithValue(GameEngine.getLocalizedString(1662), null, String.valueOf(275));
    this.zOrder2.addItemWithValue(GameEngine.getLocalizedString(1663), null, String.valueOf(250));
    this.zOrder2.addItemWithValue(GameEngine.getLocalizedString(1664), null, String.valueOf(225));
    this.zOrder2.addItemWithValue(GameEngine.getLocalizedString(1665), null, String.valueOf(200));
    this.zOrder2.addItemWithValue(GameEngine.getLocalizedString(1667), null, String.valueOf(150));
    this.zOrder2.addItemWithValue(GameEngine.getLocalizedString(1669), null, String.valueOf(100));
    this.zOrder2.addItemWithValue(GameEngine.getLocalizedString(1670), null, String.valueOf(75));
    this.zOrder2.addItemWithValue(GameEngine.getLocalizedString(1671), null, String.valueOf(50));
    this.zOrder2.addItemWithValue(GameEngine.getLocalizedString(1672), null, String.valueOf(25));
    this.zOrder2.addItemWithValue(GameEngine.getLocalizedString(1673), null, String.valueOf(0));
    this.zOrder2.setSelection(11);
    addItem(this.zOrder2);
    this.zOrder2.setListener(new SelectionListener2() {
      @Override
      public void onClosed(int n) {
      }

      @Override
      public boolean onConfirmed(int n, int n2, Object object) {
        // parent ids are only editable when the last z-order entry is not selected
        MapSourceEditor.this.parentIds.setNonFocusable(MapSourceEditor.this.zOrder2.getSelectedIndex() == MapSourceEditor.this.zOrder2.getItemCount() - 1);
        return true;
      }
    }, 0);
    addItem(this.parentIds);
    // Parent ids start locked. They unlock only when a non-last z-order is confirmed or setValues
    // loads a non-zero z-order.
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
   * Removes the section for the given id from map.cfg and saves the file. If that layer is added,
   * it is applied again, and then the list is reloaded and redrawn. Any exception is printed and
   * swallowed, which skips the list refresh.
   */
  void writeConfig(String string) {
    try {
      IniFile map = new IniFile("map.cfg", false);
      map.removeSection(string);
      map.save("map.cfg");
      if (LayerRegistry.getLayerById(string).isAdded()) {
        LayerRegistry.getLayerById(string).applyLayer();
      }

      this.listener3.loadLayerList();
      this.listener3.refreshLayerList();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Builds a one-section IniFile keyed by the trimmed id. Name, NetPath, BackGround, MapSpaceType,
   * both levels, ZOrder and ParentIDs are always written, even when empty. The other keys are
   * written only when they carry a value.
   */
  IniFile buildConfig() {
    String string = this.mapId.getText().trim();
    String string2 = this.displayName.getText().trim();
    String string3 = this.netPath.getText().trim();
    String string4 = this.referer.getText().trim();
    String string5 = this.serverIds.getText().trim();
    String string6 = (String)this.tileRowDir.getSelectedValue();
    String string7 = (String)this.backGround.getSelectedValue();
    String string8 = this.mapSpaceType.getSelectedText();
    String string9 = this.levelBegin.getSelectedText();
    String string10 = this.levelEnd.getSelectedText();
    String string11 = (String)this.zOrder2.getSelectedValue();
    String string12 = this.parentIds.getText().trim();
    String string13 = this.group.getSelectedText().trim();
    IniFile iniFile = new IniFile();
    iniFile.putString(string, "Name", string2);
    iniFile.putString(string, "NetPath", string3);
    if (!string4.equals("")) {
      iniFile.putString(string, "Referer", string4);
    }

    if (!string5.equals("")) {
      iniFile.putString(string, "ServerIDs", string5);
    }

    if (string6 != null) {
      iniFile.putString(string, "TileRowDir", string6);
    }

    iniFile.putString(string, "BackGround", string7);
    iniFile.putString(string, "MapSpaceType", string8);
    iniFile.putString(string, "LevelBegin", string9);
    iniFile.putString(string, "LevelEnd", string10);
    iniFile.putString(string, "ZOrder", string11);
    iniFile.putString(string, "ParentIDs", string12);
    // The ungrouped label is never stored as a group name.
    if (!string13.equals(AbstractTreePanel.ungroupedLabel)) {
      iniFile.putString(string, "Group", string13);
    }

    if (this.transColor != null && !"".equals(this.transColor.trim())) {
      iniFile.putString(string, "TransColor", this.transColor);
    }

    // 100 is treated like a blank, so " 100 " writes nothing while "80" writes Alpha=80. The
    // stored value is the untrimmed string.
    if (this.alpha != null && !"".equals(this.alpha.trim()) && !"100".equals(this.alpha.trim())) {
      iniFile.putString(string, "Alpha", this.alpha);
    }

    return iniFile;
  }

  /**
   * configFile holds the id the editor was opened with, or null for a new source. The section
   * under the current id is written before anything else happens.
   */
  void saveConfig() {
    try {
      IniFile iniFile = this.buildConfig();
      boolean needsReload = false;
      boolean wasOrderZero = false;
      IniFile map = new IniFile("map.cfg", false);
      String string = this.mapId.getText().trim();
      map.putSection(string, iniFile.getSection(string));
      map.save("map.cfg");
      if (this.configFile != null) {
        LayerRegistry.Layer oldLayer = LayerRegistry.getLayerById(this.configFile);
        if (oldLayer != null && oldLayer.isAdded()) {
          oldLayer.applyLayer();
          // The old order is read before either list reload below. It decides which layer is
          // created at the end.
          if (oldLayer.order == 0) {
            wasOrderZero = true;
          }

          needsReload = true;
        }
      }

      if (needsReload) {
        LayerRegistry.getLayerById(this.configFile).applyLayer();
      }

      // A rename is a save under the new id followed by removal of the old id's section, which
      // also reloads the list.
      if (this.configFile != null && !this.configFile.equals(string)) {
        this.writeConfig(this.configFile);
      }

      if (this.listener3 != null) {
        this.listener3.loadLayerList();
        this.listener3.refreshLayerList();
        LayerRegistry.Layer savedLayer = LayerRegistry.getLayerById(string);
        // Only a layer that was added gets recreated. Moving away from order 0 creates the first
        // root layer instead, and moving to order 0 creates nothing.
        if (needsReload) {
          LayerRegistry.Layer targetLayer;
          if (wasOrderZero && savedLayer.order != 0) {
            targetLayer = (LayerRegistry.Layer)LayerRegistry.getRootLayers().firstElement();
          } else if (!wasOrderZero && savedLayer.order == 0) {
            return;
          } else {
            targetLayer = LayerRegistry.getLayerById(string);
          }

          targetLayer.createLayer();
        }
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Argument order differs from the form. string3 is the map space type text; n, n2 and n3 are
   * begin level, end level and z-order; string9 and string10 are TransColor and Alpha; string11 is
   * the parent ids; string12 is the group and must not be null.
   */
  public void setValues(String string, String string2, String string3, String string4, String string5, String string6, String string7, String string8, int n, int n2, int n3, String string9, String string10, String string11, String string12) {
    this.configFile = string;
    this.mapId.onTextEntered(string);
    this.displayName.onTextEntered(string2);
    this.netPath.onTextEntered(string4);
    this.referer.onTextEntered(string5);
    this.serverIds.onTextEntered(string6);
    this.tileRowDir.selectByValue(string7);
    this.backGround.selectByValue(string8);
    this.mapSpaceType.selectByText(string3);
    // Levels are matched by text, so they need to fall in 1..12 for begin and 12..20 for end to
    // match an entry.
    this.levelBegin.selectByText(String.valueOf(n));
    this.levelEnd.selectByText(String.valueOf(n2));
    this.zOrder2.selectByValue(String.valueOf(n3));
    this.parentIds.applyText(string11);
    this.parentIds.setNonFocusable(n3 == 0);
    this.transColor = string9;
    this.alpha = string10;
    if (string12.equals("")) {
      this.group.setSelection(0);
    } else {
      this.group.selectByText(string12);
    }

  }

  void exportKml() {
    try {
      String string = this.displayName.getText().trim();
      // The whole section from buildConfig is XML-escaped and embedded as text inside the KML
      // document.
      String string2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n<CreateMapSource>" + FileUtil.escapeXml(this.buildConfig().toString()) + "<CreateMapSource/>\t\n</Document>\n</kml>";
      RecordStore Store = GameEngine.getLocalStorage();
      String string3 = "temp/" + SentenceBundle.formatById(22, string) + GameEngine.inputState.getFileSuffix() + ".kml";
      Store.openWritable(string3);
      Store.truncate(0L);
      Store.writeString(string2);
      Store.close();
      // The share URL is the image cache directory followed by the same relative path the file was
      // written under.
      GameEngine.midlet.openUrl("share:" + GameEngine.getImageCacheDir() + string3);
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  @Override
  public void onEvent(NamedItem namedItem) {
    if (namedItem == this.saveButton) {
      this.saveConfig();
      this.cancel();
    } else if (namedItem == this.cancelButton) {
      // Cancel removes the section for the id currently in the field from map.cfg before closing.
      String string = this.mapId.getText().trim();
      this.writeConfig(string);
      this.cancel();
    } else if (namedItem == this.exportButton) {
      // Export leaves the editor open.
      this.exportKml();
    }

  }
}
