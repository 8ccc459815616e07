/*
 * Lists footprint track files (.fts) kept under the image cache's FOOTPRINTS folder as a tree
 * grouped by subfolder, and gives each row a visibility switch and a zoom-to-fit button. Each
 * row's visibility is stored as an integer setting under a key built from its group and name, and
 * the switch icon currently shown is read back as the live state. Moves, renames and deletions
 * work directly on the files. Whenever the FOOTPRINTS layer is added to the map, it is reset
 * before files or settings change and created again afterwards, so the map reloads the current
 * set. The theme picker writes style settings prefixed by the render level and rebuilds the layer
 * on each choice.
 */
package app.layers;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.events.EventBus;
import app.json.JsonItem;
import app.map4.FormPanel;
import app.map4.LayerRegistry;
import app.map4.SelectionListener;
import map.layers.LayerCache;
import ui.ClickListener;
import app.ui2.ItemListView;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import app.ui2.TreeNode.IconItem;
import app.ui3.AbstractTreePanel;
import app.util.ConfigStore;
import app.util.FileUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

public class FootprintListPage extends AbstractTreePanel {
    /**
     * These buttons are matched by identity in onEvent: themeBtn opens the style form, shareBtn
     * shares the single checked file and itemBtn hands the selected item to onItemSelected.
     */
    MenuItem themeBtn = new MenuItem(GameEngine.getLocalizedString(1694));
    MenuItem shareBtn = new MenuItem(GameEngine.getLocalizedString(6));
    MenuItem extraBtn = new MenuItem(GameEngine.getLocalizedString(1640));
    MenuItem itemBtn = new MenuItem("");

    BitmapHolder blankIcon2;
    /**
     * Scaled in the constructor to a square five line heights wide, and stays null if loading
     * throws.
     */
    BitmapHolder fitIcon;

    /**
     * Toggles one row's switch and its stored setting, then rebuilds the FOOTPRINTS layer if it is
     * on the map so the change is drawn.
     */
    class VisibleButtonListener implements ClickListener {

        TreeNode row;

        VisibleButtonListener(TreeNode tr) {
            row = tr;
        }

        @Override
        public boolean onClick(int x, int y) {
            String id = rowKey(row);
            // The current state comes from the icon shown, not from the stored setting.
            boolean on = !isRowVisible(row);
            setRowVisible(row, on);
            
            if (id == null) {
                for (int i = 0; i < row.childCount(); i++) {
                    TreeNode ctr = row.getChild(i);
                    setRowVisible(ctr, on);
                }
            }

            // Reset followed by create makes the added layer reread the footprints with the new
            // visibility. When the layer is not added, nothing is rebuilt here.
            LayerRegistry.Layer fpl = LayerRegistry.getLayerById("FOOTPRINTS");
            if (fpl.isAdded()) {
                fpl.applyLayerAndReset();
                fpl.createLayer();

            }
            return true;
        }

    }

    /**
     * Makes the row visible if needed, makes sure the layer exists and then zooms the map to this
     * track's file.
     */
    class FitButtonListener implements ClickListener {

        TreeNode row;

        FitButtonListener(TreeNode tr) {
            row = tr;
        }

        @Override
        public boolean onClick(int x, int y) {
            // A hidden row forces a rebuild, with a reset first when the layer is added, so the
            // track that just became visible is drawn. An already visible row only creates the
            // layer when it is missing, which avoids an extra rebuild.
            boolean refresh = false;
            if (!isRowVisible(row)) {
                refresh = true;

                setRowVisible(row, true);
            }
            LayerRegistry.Layer fpl = LayerRegistry.getLayerById("FOOTPRINTS");
            if (refresh) {
                if (fpl.isAdded()) {
                    fpl.applyLayerAndReset();
                }
                fpl.createLayer();
            } else {
                if (!fpl.isAdded()) {
                    fpl.createLayer();
                }
            }
            TreeItem trackItem = (TreeItem) row.userData;
            String group = trackItem.group;
            String name = trackItem.name;
            // Builds the path relative to FOOTPRINTS/. For example, group "hikes" and name "a"
            // give "hikes/a.fts", and an ungrouped "a" gives "a.fts".
            if (!group.equals("")) {
                group = group + "/";
            }
            LayerCache.zoomToTrack("FOOTPRINTS/", group + name + ".fts");
            return true;

        }

    }

    public FootprintListPage() {
        super(GameEngine.inputState.getStorage());
        // Image load failures are only logged, which leaves the icons null.
        try {
            blankIcon2 = GameEngine.getCachedImage("/res/blank26.png");
            BitmapHolder fitImage = GameEngine.loadImage("/res/images/fit.png");
            fitIcon = FileUtil.scaleImage(fitImage, GameEngine.lineHeight * 5, GameEngine.lineHeight * 5);
        } catch (Exception e) {
            GameEngine.logException(e);
        }
        
        showSwitches=true;
        loadFootprintList();
         
        this.addMenuItem(addGroupButton);
        this.addMenuItem(themeBtn);
        addGroupButton.setListener(this);
        showPlusButton();
        addToSecondary(itemBtn);

    }

    /**
     * Posts FRESH_LAYER_LIST on the event bus before the base class handles removal.
     */
    public void onRemoved() {
        EventBus.getInstance().post("FRESH_LAYER_LIST", "");
        super.onRemoved();
    }

    /**
     * Moves the item's file when the target group differs. For example, moving item "a" from the
     * root to group "hikes" copies FOOTPRINTS/a.fts to FOOTPRINTS/hikes/a.fts and deletes the
     * original. It returns false only when the layer is added and the copy fails; in that case the
     * layer is recreated and the file stays where it was.
     */
    @Override
    protected boolean checkItemTarget(TreeItem v, String group) {
       
        if (!v.group.equals(group)) {
            String oldName = v.getName();
            if (!v.group.equals("")) {
                oldName = v.group+"/"+oldName;
            }
            String newName = v.name;
            if (!group.equals("")) {
                 newName = group + "/" + newName;
                 // The target folder is created before the copy. The root folder needs no
                 // creation.
                 new File(GameEngine.getImageCacheDir() + "FOOTPRINTS/" + group+"/").mkdirs();
            }
            
            File old_file = new File(GameEngine.getImageCacheDir() + "FOOTPRINTS/" + oldName + ".fts");
            File new_file = new File(GameEngine.getImageCacheDir() + "FOOTPRINTS/" + newName + ".fts");
            LayerRegistry.Layer fpl = LayerRegistry.getLayerById("FOOTPRINTS");

            // With the layer on the map, it is reset before the files change and recreated on both
            // the success path and the failure path.
            if (fpl.isAdded()) {
                fpl.applyLayerAndReset();
                if (!FileUtil.copyFile(old_file, new_file)) {
                    fpl.createLayer();
                    return false;
                }
                // Drops the setting stored under the old group and name, so the moved item reads
                // the default of 1 (visible) under its new key.
                ConfigStore.remove(itemKey(v));
                old_file.delete();
                fpl.createLayer();
            } else {
                ConfigStore.remove(itemKey(v));
                if (FileUtil.copyFile(old_file, new_file)) {
                    old_file.delete();
                }
            }
        }
        return true;
    }

    /**
     * Builds one row with a blank icon, the name label, a visibility switch and a fit button. The
     * switch starts from the stored setting, and a missing key counts as on. Each button's
     * listener is bound to this row.
     */
    protected TreeNode createItemNode(TreeItem v) {
        TreeNode tr = new TreeNode("", v);
        String key = itemKey(v);
        tr.setIcon(blankIcon2);

        // When v.label is non-null, the file name is appended in parentheses after getLabel()'s
        // text. The negative width leaves room for the two buttons.
        tr.addItem(0, "name", 0, 0, v.getLabel() + (v.label != null ? "(" + v.name + ")" : ""), 0, 0, 0, false, 1, 0, -GameEngine.lineHeight * 5);

        boolean on = (GameEngine.getIntSetting(key, 1) == 1);
        BitmapHolder img = (on ? switchOnIcon : switchOffIcon);
        // The switch is looked up later by the name "visibleBtn". Its icon, compared by reference,
        // is the visibility state read by isRowVisible and onSwitchToggled.
        IconItem visibleButton = tr.addIcon("visibleBtn", 0, 2, img, 5,
            false, GameEngine.lineHeight * 4 * 2, GameEngine.lineHeight * 6);
        visibleButton.setClickListener(new VisibleButtonListener(tr));

        IconItem fitButton = tr.addIcon("fitBtn", 0, 2, fitIcon, 5,
            false, GameEngine.lineHeight * 4 * 2, GameEngine.lineHeight * 6);
        fitButton.setClickListener(new FitButtonListener(tr));
      
        return tr;

    }

    @Override
    public void applyDocks() {
        super.applyDocks();
    }

    /**
     * Creates the subfolder that loadFootprintList reads as this group and that group moves copy
     * into.
     */
    protected void onGroupAdded(String group) {

        String p = GameEngine.getImageCacheDir() + "FOOTPRINTS/" + group + "/";
        File fp = new File(p);
        fp.mkdirs();
    }

   /**
    * Brings every child row to the group switch's state by clicking each child whose icon differs.
    * Each click goes through VisibleButtonListener, so the layer is rebuilt once per changed row.
    */
   @Override
    protected void onSwitchToggled(String path, TreeNode tr, boolean sel) {
        for (int i = 0;i < tr.childCount();i++) {
            TreeNode childRow = tr.getChild(i);
            IconItem icon = (IconItem) childRow.getWidgetByName("visibleBtn");
            // Compares by reference with the shared on and off bitmaps.
            if (icon.icon != (sel ? switchOnIcon : switchOffIcon)) {
                icon.getClickListener().onClick(0, 0);


            }
        }
    }

    public void onItemRenamed(TreeItem v) {

    }

    protected void onItemEdited(TreeItem v) {

    }

    /**
     * Deletes the item's file and its stored setting. When the layer is on the map, it is reset
     * before the deletion and recreated after it.
     */
    public void onItemRemoved(TreeItem v) {
        LayerRegistry.Layer fpl = LayerRegistry.getLayerById("FOOTPRINTS");
        String name = v.getName();
        if (!v.group.equals("")) {
            name = v.group + "/" + name;
        }
        File fp = new File(GameEngine.getImageCacheDir() + "FOOTPRINTS/" + name + ".fts");
        ConfigStore.remove(itemKey(v));

        if (fpl.isAdded()) {
            fpl.applyLayerAndReset();
            fp.delete();
            fpl.createLayer();
        } else {
            fp.delete();
        }
    }

    /**
     * Refreshes the switch icon from the stored setting, with on as the default.
     */
    protected void renderItem(TreeNode tr) {
        String key = rowKey(tr);
        if (key != null) {
            tr.setIconByName("visibleBtn", GameEngine.getIntSetting(key, 1) == 1 ? switchOnIcon : switchOffIcon);
        }
    }

    public void onEvent(NamedItem wg) {
        if (itemBtn == wg) {
            // Only rows whose userData is a TreeItem are passed on; other selected rows are
            // ignored.
            Object ud = this.getSelectedNode().userData;
            if (ud instanceof TreeItem) {
                TreeItem topRes = (TreeItem) ud;
                onItemSelected(topRes);
            }
        } else if (themeBtn == wg) {

            showThemePicker();
        } else if (shareBtn == wg) {
            shareFootprint();
        } else {
            super.onEvent(wg);
        }
    }

    /**
     * Scans FOOTPRINTS. .fts files directly inside become ungrouped items, and .fts files in each
     * immediate subfolder become items of that folder's group; deeper folders are not read. Every
     * item is pinned and labelled with its name plus the author found by readAuthor.
     */
    void loadFootprintList() {
        resetTree();
        try {
            Vector<TreeItem> fragNames = new Vector<TreeItem>();
            File fp = new File(GameEngine.getImageCacheDir() + "FOOTPRINTS");
            Vector<File> folders = new Vector<File>();
            // listFiles returns null when the folder is missing. The resulting exception is caught
            // and logged, and setItems is then skipped.
            for (File f : fp.listFiles()) {
                if (f.isFile() && f.getName().endsWith(".fts")) {
                    String nm = f.getName();
                    // Strips the four characters of ".fts", so "walk.fts" becomes "walk".
                    nm = nm.substring(0, nm.length() - 4);
                    String auth = readAuthor(f);
                    if (auth != null) {
                        auth = "(" + auth + ")";
                    } else {
                        auth = "";
                    }
                     // Label example: name "walk" with author "A" gives "walk(A)". Without an
                     // author the label is just "walk".
                     TreeItem trkitm = new TreeItem(-1, nm, "", nm + auth, null);
                     trkitm.pinned=true;
                     fragNames.add(trkitm);
                    
                }
                if (f.isDirectory()) {
                    folders.add(f);
                }
            }
             // Subfolders are handled after all root files, so root items come first in the list
             // passed to setItems.
             for (File fst : folders) {
                  for (File f : fst.listFiles()) {
                   if (f.isFile() && f.getName().endsWith(".fts")) {
                    String nm = f.getName();
                    nm = nm.substring(0, nm.length() - 4);
                    String auth = readAuthor(f);
                    if (auth != null) {
                        auth = "(" + auth + ")";
                    } else {
                        auth = "";
                    }
                    TreeItem trkitm = new TreeItem(-1, nm, fst.getName(), nm +auth, null);
                    trkitm.pinned=true;
                    fragNames.add(trkitm);
                           
                    }
                }
            }
            this.setItems(fragNames);
        
        } catch (Exception e) {
               GameEngine.logException(e);
        }
        // The empty-list text is set even when the scan failed.
        this.setEmptyText(GameEngine.getLocalizedString(48));
    }

    // 36-byte header, a length-prefixed block, then optional length-prefixed JSON metadata
    String readAuthor(File file){
        try {
            FileInputStream fis = new FileInputStream(file);
            try {
                DataInputStream dis = new DataInputStream(fis);
                dis.skip(36);
                int keyLen = dis.readInt(); 
                GameEngine.logWarning("Read Len 1 " + keyLen);
                dis.skip(keyLen);
                // The metadata is read only when more than 8 bytes remain and its length is
                // between 1 and 255 (1 << 8 is 256). Any other case returns null.
                if(dis.available() > 8){
                    int len = dis.readInt(); 
                    GameEngine.logWarning("Read Len 2 " + len);
                    if(len > 0 && len < 1 << 8){
                        byte[] bytes = new byte[len];
                        dis.read(bytes);
                        JsonItem tia = JsonItem.fromBytes(bytes);
                        // Looks up name inside the author object. Any exception from parsing or
                        // lookup is logged, and null is returned.
                        return tia.findItem("author").getStringByKey("name");
                    }
                }
            }catch(Exception e){
                GameEngine.logException(e);
            } finally {
                // Runs on every path, including the early return with the author name.
                fis.close();
            }
            
            
        } catch (Exception e) {
           GameEngine.logException(e);
        }
        
        return null;
    }

    /**
     * For example, group "hikes" and name "a" give "MS_FP_hikes_a", and an ungrouped "a" gives
     * "MS_FP_a".
     */
    String buildKey(String group, String name) {
        if (!group.equals("")) {
            group = group + "_";
        }
        return "MS_FP_" + group + name;

    }

    /**
     * Rows without a TreeItem get an empty key, which shareFootprint checks to skip them.
     */
    String rowKey(TreeNode tr) {
        Object ud = tr.userData;
        if (ud instanceof TreeItem) {
            return itemKey((TreeItem) ud);

        }
        return "";
    }

    String itemKey(TreeItem v) {
        return buildKey(v.group, v.name);

    }

    boolean isRowVisible(TreeNode tr) {
        return tr.getIconByName("visibleBtn") == switchOnIcon;
    }

    void onItemSelected(TreeItem topRes) {

    }

    /**
     * Updates the icon first and then stores 1 or 0 under the row key. The icon is what
     * isRowVisible reads.
     */
    void setRowVisible(TreeNode tr, boolean on) {
        tr.setIconByName("visibleBtn", on ? switchOnIcon : switchOffIcon);

        
        String key = rowKey(tr);
        if (key != null) {
            GameEngine.applySetting(key, (on ? 1 : 0));
           
        }
    }

    /**
     * Acts only when exactly one row is checked and that row carries a TreeItem. It sends a
     * "share:" command with the file's full path, and exceptions are only printed.
     */
    void shareFootprint() {
        try {
            Vector<TreeNode> checked = getCheckedNodes();
            if (checked.size() == 1) {
                TreeNode row = checked.get(0);
                String rk = rowKey(row);
                if (!rk.equals("")) {
                    TreeItem ud = (TreeItem) row.userData;
                    String name = ud.getName();
                    if (!ud.group.equals("")) {
                        name = ud.group + "/" + name;
                    }
                    // Example: group "hikes" and name "a" give the cache dir followed by
                    // FOOTPRINTS/hikes/a.fts.
                    name = GameEngine.getImageCacheDir() + "FOOTPRINTS/" + name + ".fts";
                    GameEngine.midlet.sendCommand("share:"+name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a settings form with five sections: four line styles with visibility, colour and
     * width entries, then a label section. Each entry is a pipe-separated string of label, setting
     * key, default, 0 and option labels.
     */
    void showThemePicker() {
        Vector<Vector<String>> data = new Vector<Vector<String>>();
         // Every key gets this prefix. At level 2, for example, a key reads MS_BG2_DMLTC_FP_1.
         String prefix = "MS_BG" + GameEngine.RenderState.level + "_";
        // The four width choices, joined with "|", are the options for each line-width entry.
        String colorLabels = GameEngine.getLocalizedString(1681) + "|" + GameEngine.getLocalizedString(1680) + "|" + GameEngine.getLocalizedString(1679) + "|" + GameEngine.getLocalizedString(1678);
        
          
        Vector<String> tp = new Vector<String>();
        tp.add(GameEngine.getLocalizedString(1688));
        tp.addElement(GameEngine.inputState.getVisibilityLabel() + "|" + prefix + "DMLTSC_FP_1|0|0|" + GameEngine.inputState.getOnOffOptions());
        tp.addElement("~c" + GameEngine.inputState.getColorLabel() + "|" + prefix + "DMLTC_FP_1|" + (0x40e7a642) + "|0|");
        tp.addElement(GameEngine.inputState.getLineWidthLabel() + "|" + prefix + "DMLTLW_FP_1|3|0|" + colorLabels);
        data.add(tp);
        
        tp = new Vector<String>();
        tp.add(GameEngine.getLocalizedString(1689));
        tp.addElement(GameEngine.inputState.getVisibilityLabel() + "|" + prefix + "DMLTSC_FP_2|0|0|" + GameEngine.inputState.getOnOffOptions());
        tp.addElement("~c" + GameEngine.inputState.getColorLabel() + "|" + prefix + "DMLTC_FP_2|" + (0x40e7a642) + "|0|");
        tp.addElement(GameEngine.inputState.getLineWidthLabel() + "|" + prefix + "DMLTLW_FP_2|2|0|" + colorLabels);
        data.add(tp);
        
        tp = new Vector<String>();
        tp.add(GameEngine.getLocalizedString(1690));
        tp.addElement(GameEngine.inputState.getVisibilityLabel() + "|" + prefix + "DMLTSC_FP_3|0|0|" + GameEngine.inputState.getOnOffOptions());
        tp.addElement("~c" + GameEngine.inputState.getColorLabel() + "|" + prefix + "DMLTC_FP_3|" + (0x40e7a642) + "|0|");
        tp.addElement(GameEngine.inputState.getLineWidthLabel() + "|" + prefix + "DMLTLW_FP_3|1|0|" + colorLabels);
        data.add(tp);
        
        // The section keyed _FP_0 is listed after _FP_1 to _FP_3.
        tp = new Vector<String>();
        tp.add(GameEngine.getLocalizedString(1691));
        tp.addElement(GameEngine.inputState.getVisibilityLabel() + "|" + prefix + "DMLTSC_FP_0|0|0|" + GameEngine.inputState.getOnOffOptions());
        tp.addElement("~c" + GameEngine.inputState.getColorLabel() + "|" + prefix + "DMLTC_FP_0|" + (0x40e7a642) + "|0|");
        tp.addElement(GameEngine.inputState.getLineWidthLabel() + "|" + prefix + "DMLTLW_FP_0|1|0|" + colorLabels);
        data.add(tp);
        
        tp = new Vector<String>();
        tp.add(GameEngine.getLocalizedString(1663));
          tp.addElement(GameEngine.getLocalizedString(455) + "|" + prefix + "DMPV_FP|1|0|" + GameEngine.inputState.getOnOffOptions());
          tp.addElement(GameEngine.getLocalizedString(193) + "|" + prefix + "DMFS_FP|1|0|0.8|1.0|1.25|1.5");
          tp.addElement(GameEngine.getLocalizedString(464) + "|" + prefix + "DMFB_FP|0|0|" + GameEngine.getLocalizedString(1359));
          tp.addElement("~c" + GameEngine.inputState.getFontColorLabel() + "|" + prefix + "DMFC_FP|" + (0x202020) + "|0|");
          tp.addElement("~c" + GameEngine.inputState.getBackgroundColorLabel() + "|" + prefix + "DMFBC_FP|" + (0xe0e0e0) + "|0|");
          data.add(tp);
          
          // Each choice is stored as the chosen index. The layer is rebuilt if it is on the map,
          // so the style shows at once.
          SelectionListener lis = new SelectionListener() {
              public void onChoose(String setting, int index) {
                  GameEngine.applySetting(setting, index);
                   LayerRegistry.Layer fpl = LayerRegistry.getLayerById("FOOTPRINTS");
                   if (fpl.isAdded()) {
                       fpl.applyLayerAndReset();
                       fpl.createLayer();
                   }
              }

              public void onDismiss() {

              }
          };

        GameEngine.registerScene(new FormPanel(GameEngine.inputState.getSettingsTitle(), data, null, lis, null, null, false));

    }

    /**
     * Rebuilds the primary bar for the selected row. File rows get move, share, delete and refresh
     * with view mode 2; other rows get rename with view mode 1.
     */
    public void onPreShow() {
        this.closePrimary();
        ItemListView secs = this.primarySession;
        if (this.getSelectedNode().userData instanceof TreeItem) {
           addToPrimary(moveButton);
            addToPrimary(shareBtn);
            addToPrimary(deleteButton);
            addToPrimary(refreshButton);
            secs.setViewMode(2);
        } else {
            addToPrimary(renameButton);
            secs.setViewMode(1);
           
        }
        super.onPreShow();
    }

    /**
     * Renames the file inside its group when the target differs. For example, item "a" in "hikes"
     * renamed to "b" copies hikes/a.fts to hikes/b.fts and then deletes the original. It always
     * returns true.
     */
    @Override
    protected boolean canMoveItem(TreeItem item, String target) {
         if (!item.name.equals(target)) {
            String oldName = item.getName();
            if (!item.group.equals("")) {
                oldName = item.group+"/"+oldName;
                target = item.group+"/"+target;
            }
            
            File old_file = new File(GameEngine.getImageCacheDir() + "FOOTPRINTS/" + oldName + ".fts");
            File new_file = new File(GameEngine.getImageCacheDir() + "FOOTPRINTS/" + target  + ".fts");
            LayerRegistry.Layer fpl = LayerRegistry.getLayerById("FOOTPRINTS");

            // The old setting is dropped before the copy, so the renamed item reads as visible
            // under its new key.
            ConfigStore.remove(itemKey(item));

            if (fpl.isAdded()) {
                fpl.applyLayerAndReset();
                if (FileUtil.copyFile(old_file, new_file)) {
                    old_file.delete();
                }
                fpl.createLayer();
            } else {
                if (FileUtil.copyFile(old_file, new_file)) {
                    old_file.delete();
                }
            }
        }
        return true;
    }

    @Override
    public void notifyChanged() {
       
    }

    /**
     * Clears the primary bar and offers move, delete and refresh only when at least one row is
     * checked. A null list counts as empty.
     */
    @Override
    public void onSelectionUpdate() {
        getPrimaryRoot().clearItems();
        Vector<TreeNode> checked = getCheckedNodes();
        if(checked == null || checked.size() == 0){
            return;
        }
        addToPrimary(moveButton);
        addToPrimary(deleteButton);
        addToPrimary(refreshButton);
    }

	@Override
	protected boolean canDelete(TreeItem item) {
		return true;
	}
}
