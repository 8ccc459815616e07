/*
 * Shows a tree of map layers whose source depends on the mode passed to the constructor: mode 0
 * lists the registry's enabled layers, 4 lists `.fts` footprint files, 1 reads online sources from
 * `map.cfg`, and 2 and 3 read "offline" and "mbt" sections from the files under `offline/layers/`.
 * Each row carries a visibility icon backed by an `MS_`+name int setting, and `ToggleClickHandler`
 * flips that setting, redraws the row, then reapplies or reloads layers. The open and row buttons
 * build editor scenes from the config values, and regrouping writes the new group back to the
 * config. `refreshLayerList` and removal post `FRESH_LAYER_LIST` so other listeners rebuild.
 */
package app.layers;

import java.io.File;
import java.util.Vector;

import app.GameEngine;
import app.events.EventBus;
import app.map4.LayerRegistry;
import app.map4.LayerRegistry.Layer;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import app.ui3.AbstractTreePanel;
import app.ui3.ParentPanel;
import app.util.IniFile;
import app.drawing2.BitmapHolder;
import ui.ClickListener;

public class LayerListScreen extends AbstractTreePanel {
	MenuItem openButton = new MenuItem(GameEngine.getLocalizedString(93));
	MenuItem infoButton = new MenuItem(GameEngine.getLocalizedString(1640));
	/**
	 * Has no label and sits in the secondary area; `onEvent` treats a click on it as a request to
	 * open the selected item's editor.
	 */
	MenuItem rowButton = new MenuItem("");
	/**
	 * Fixed at construction; 0 = enabled layers (read-only), 1 = `map.cfg` online sources, 2 =
	 * offline-type files, 3 = mbt-type files, 4 = footprint files.
	 */
	final int listMode;
	public LayerListScreen(String title, int mode) {
		super(title);
		showSwitches=true;
		listMode = mode;
		// Loads items before any buttons are added; mode 0 gets no buttons here, and mode 4 gets
		// the add-group button but no open button.
		loadLayerList();
		
		if(mode!=0) {
			if(mode!=4) {
				addToPrimary(openButton);
				openButton.setListener(this);
			}
			
			this.addToPrimary(addGroupButton);
			addGroupButton.setListener(this);
			showPlusButton();
		}
		this.addToSecondary(rowButton);
	}
	
	@Override
	public void onRemoved() {
		// Every mode except the read-only mode 0 tells listeners the layer list may have changed.
		if(listMode!=0) {
			EventBus.getInstance().post("FRESH_LAYER_LIST", "");
		}
		super.onRemoved();
	}
	
	@Override
	protected void onGroupAdded(String group) {
	}

	@Override
	protected boolean canMoveItem(TreeItem item, String newGroup) {
		// Rows can never be moved or deleted from this panel, whatever the target group.
		return false;
	}

	@Override
	protected boolean canDelete(TreeItem item) {
		return false;
	}
	
	@Override
	protected boolean checkItemTarget(TreeItem opItem, String targetGroup) {
		return true;
	}

	@Override
	protected TreeNode createItemNode(TreeItem item) {
		TreeNode node = new TreeNode("", item);
		node.addItem(0, "name", 0,
				0, item.getLabel()+(item.data!=null?"("+item.name+")":""),
				0, 0, 0,
				false, 1, 0, 0 - GameEngine.lineHeight*5);
		
		// A missing setting defaults to 1, which shows the "on" icon; any other stored value shows
		// "off".
		int statusCode = GameEngine.getIntSetting("MS_"+item.name, 1);
		BitmapHolder icon =  (statusCode==1?switchOnIcon:switchOffIcon);
		TreeNode.IconItem btn = node.addIcon("visibleBtn", 0, 2, icon, 5, false, GameEngine.lineHeight*4*2, GameEngine.lineHeight*6);
		// Each row gets its own handler that captures both the setting key and the row node, so
		// the click can redraw exactly that row.
		ToggleClickHandler handler = new ToggleClickHandler("MS_"+item.name, node);
		btn.setClickListener(handler);
		return node;
	}
	
	@Override
	public void onClose() {
		// remember which list mode was shown last
		if(listMode!=4) {
			// Mode 4 is skipped, so the footprint list is never stored as the last shown mode.
			GameEngine.applySetting("DCMS", listMode);
		}
		super.onClose();
	}
	
	class ToggleClickHandler implements ClickListener {
		String settingKey;
		TreeNode row;
		
		ToggleClickHandler(String key, TreeNode row) {
			settingKey = key;
			this.row = row;
		}
		@Override
		public boolean onClick(int x, int y) {
			int code =  GameEngine.getIntSetting(settingKey, 1);
			// Normalises the stored value so anything other than 1 counts as off; stored 1 writes
			// 0, while stored 0 or 7 writes 1.
			code =  (code==1?1:0);
			
			GameEngine.applySetting(settingKey, (code^1));
			renderItem(row);
			// In footprint mode, every toggle rebuilds the single FOOTPRINTS layer, no matter
			// which file row was clicked, and only if that layer is currently added.
			if(4==listMode) {
				Layer layer1 = LayerRegistry.getLayerById("FOOTPRINTS");
				if(layer1.isAdded()) {
					layer1.applyLayerAndReset();
					layer1.createLayer();
				}
			}else {
				// Strips the three-character setting prefix to recover the registry layer id, e.g.
				// `MS_ABC` becomes `ABC`.
				Layer layer = LayerRegistry.getLayerById(settingKey.substring(3));//MS_
				if(layer!=null) {
					// A layer with order 0 is treated as the base layer: the network manager is
					// stopped, the registry reloaded, and the first root layer reselected rather
					// than reapplying the layer itself.
					boolean isBaseLayer = (layer.order==0);
					if(layer.isAdded()) {
						if(isBaseLayer) {
							GameEngine.getNetworkManager().stop();
							refreshLayerList();
							GameEngine.getNetworkManager().selectLayer(LayerRegistry.getRootLayers().firstElement().key);	
						}else {
							layer.applyLayer();
						}
					}else {
						refreshLayerList();
					}
				}else if(code!=1){
					refreshLayerList();
				}
			}
			return true;
		}
	}

	@Override
	protected void onItemEdited(TreeItem item) {
	}

	@Override
	public void onItemRenamed(TreeItem item) {
		// Mode 1 stores the group in the `map.cfg` section named by the item, while modes 2 and 3
		// stamp the group onto every section of the file named by the item label; other modes
		// return without reloading.
		if(listMode==1) {
			IniFile file = new IniFile("map.cfg", false);
			file.putString(item.name, "Group", item.group);
			file.save("map.cfg");
		}else if(listMode==2||listMode==3) {
			String path = "offline/layers/"+item.label+".cfg";
			IniFile file = new IniFile(path, false);
			Vector<String> keys = new Vector<String>(file.sectionNames());
			for(String key:keys) {
				file.putString(key, "Group", item.group);
			}
			file.saveAsText(path);
		}else {
			return;
		}
		refreshLayerList();
	}

	@Override
	protected void onSwitchToggled(String settingName, TreeNode rowNode, boolean isOn) {
		// A group-level switch forwards to each child whose icon disagrees with the new state, so
		// each row goes through the same setting and layer logic as a direct click; every child
		// must carry a `visibleBtn` icon.
		for(int i=0; i<rowNode.childCount(); i++) {
			TreeNode row = rowNode.getChild(i);
			TreeNode.IconItem icon = (TreeNode.IconItem) row.getWidgetByName("visibleBtn");
			if(icon.icon!=(isOn?switchOnIcon:switchOffIcon)) {
				icon.getHandler().onClick(0, 0);
			}
		}
	}

	@Override
	public void notifyChanged() {
	}

	@Override
	public void onItemRemoved(TreeItem item) {
	}

	@Override
	protected void renderItem(TreeNode item) {
		// Reads the same `MS_` setting as `createItemNode`, so the row's `userData` must be a
		// `TreeItem`.
		int statusCode = GameEngine.getIntSetting("MS_"+((TreeItem)item.userData).name, 1);
		boolean isOn = (statusCode==1);
		item.setIconByName("visibleBtn", isOn?switchOnIcon:switchOffIcon);
	}
	
	@Override
	public void onEvent(NamedItem widgetClicked) {
		ParentPanel page=null;
		// The open button starts a blank editor for the current mode; modes 0 and 4 have no editor
		// and return.
		if(widgetClicked==openButton) {
			if(listMode==1) {
				page = new MapSourceEditor(this, getGroupNames());
			}else if(listMode==2) {
				page = new MapsforgeLayerEditor(this, getGroupNames());
			}else if(listMode==3) {
				page = new MbtilesLayerEditor(this, getGroupNames());
			}else {
				return;
			}
			GameEngine.registerScene(page);
		}else if(rowButton==widgetClicked) {
			if(listMode!=0) {
				// Only item rows open an editor; a selected group node is ignored.
				if(getSelectedNode().userData instanceof TreeItem) {
					openLayer((TreeItem) getSelectedNode().userData);
				}
			}
		}else {
			super.onEvent(widgetClicked);
		}
	}
	
	/**
	 * The registry is reinitialised before the event is posted, so listeners see the updated
	 * layers.
	 */
	void refreshLayerList() {
		LayerRegistry map = LayerRegistry.getInstance();
		map.initLayers();
		EventBus.getInstance().post("FRESH_LAYER_LIST", "");
	}

	void loadLayerList() {
		// Clears the tree first; any exception while loading is logged and the empty-list text is
		// still set afterwards.
		resetTree();
		try {
			Vector<TreeItem> items = new Vector<TreeItem>();
			if(listMode==0) {
				Vector<Layer> layers = LayerRegistry.getEnabledLayers();
				for(Layer item:layers) {
					// Enabled layers are pinned and ungrouped, keyed by layer key and shown by
					// display name.
					TreeItem item2 = new TreeItem(-1, item.key, "", item.displayName, null);
					item2.pinned = true;
					items.add(item2);
				}
			}else if(listMode==4) {
				String dirPath = GameEngine.getImageCacheDir()+"FOOTPRINTS";
				File dir = new File(dirPath);
				// Footprints are read from the top folder and one level of subfolders only; no
				// deeper nesting is visited.
				File[] entries = dir.listFiles();//list all
				Vector<File> dirs = new Vector<File>();
				for(File entry:entries) {
					if(entry.isFile()&&entry.getName().endsWith(".fts")){
						String displayName = entry.getName();
						// Drops the four-character `.fts` extension, so `trip.fts` becomes label
						// `trip` and key `FP_trip`.
						displayName = displayName.substring(0, displayName.length()-4);
						TreeItem item = new TreeItem(-1, "FP_"+displayName, "", displayName, null);
						item.pinned = true;
						items.add(item);
					}
					if(entry.isDirectory()) {
						dirs.add(entry);
					}
				}
				for(File dir0:dirs) {
					entries=dir0.listFiles();
					for(File entry:entries) {
						if(entry.isFile()&&entry.getName().endsWith(".fts")){
							String displayName = entry.getName();
							displayName = displayName.substring(0, displayName.length()-4);
							// Files found in a subfolder are grouped under that subfolder's name;
							// top-level files stay ungrouped.
							TreeItem item = new TreeItem(-1, "FP_"+displayName, dir0.getName(), displayName, null);
							item.pinned = true;
							items.add(item);
						}
					}
				}
			}else if(listMode==1) {
				if(GameEngine.getLocalStorage().exists("map.cfg")) {
					IniFile cfg = new IniFile("map.cfg", false);
					if(cfg.hasSections()) {
						Vector<String> mbtilesLayers = new Vector<String>();
						Vector<String> keys = new Vector<String>(cfg.sectionNames());
						// The `try` is the loop body, so a failing section is printed and skipped
						// without stopping the rest.
						for(String key:keys)
							try {
							if(key.equals("")) continue;
							String type = cfg.getString(key, "Type", "online").trim();
							// A missing `Type` counts as "online", and only those sections become
							// rows in this mode.
							if(type.equals("online")){
								String displayName = cfg.getString(key, "Name", key).trim();
								String layerGroup = cfg.getString(key, "Group","").trim();
								items.add(new TreeItem(-1, key, layerGroup, displayName, null));
							}else{
								String displayName = cfg.getString(key, "Name", null);
								if(displayName==null||displayName.trim().equals("")) {
									displayName = key;
								}
								//load this section and save to offline directory
								String layerPath = "offline/layers/"+displayName+".cfg";
								// Any other section is copied into `offline/layers/<Name>.cfg`,
								// merging into that file if it already exists, so it later shows
								// up in mode 2 or 3.
								IniFile mbtLayerFile = new File(GameEngine.getImageCacheDir()+layerPath).exists()
										? new IniFile(layerPath, false) : new IniFile();
								mbtLayerFile.putSection(key, cfg.getSection(key));
								mbtLayerFile.saveAsText(layerPath);
								mbtilesLayers.add(key);
							}
						}catch(Exception e) {
							e.printStackTrace();
						}
						//remove the moved sections and save map.cfg
						if(mbtilesLayers.size()>0) {
							for(String key:mbtilesLayers) {
								cfg.removeSection(key);
							}
							cfg.save("map.cfg");
							
						}
					}
					cfg.clear();
				}
			}else if(listMode==2) {
				File f = new File( GameEngine.getImageCacheDir()+"offline/layers/");
				String[] list = f.list();
				// A missing folder gives a null list and adds nothing.
				if(list!=null) {
					for(String file:list) {
						if(!file.endsWith(".cfg")) continue;
						IniFile cfg = new IniFile("offline/layers/"+file, false);
						if(cfg.hasSections()){
							Vector<String> keys = new Vector<String>(cfg.sectionNames());
							for(String key:keys) {
								if(key.equals("")) continue;
								try {
									String type;
									type = cfg.getString(key, "Type", "online").trim();
									// Only sections typed "offline" belong to this mode; the same
									// files are rescanned for "mbt" in mode 3.
									if(type.equals("offline")){
										String displayName = cfg.getString(key, "Name", key).trim();
										String itemGroup = cfg.getString(key, "Group","").trim();
										items.add(new TreeItem(-1, key, itemGroup, displayName, null));
									}
								}catch(Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}else if(listMode==3) {
				File f = new File( GameEngine.getImageCacheDir()+"offline/layers/");
				String[] list = f.list();
				if(list!=null) {
					for(String file:list) {
						if(!file.endsWith(".cfg")) continue;
						IniFile cfg = new IniFile("offline/layers/"+file, false);
						if(cfg.hasSections()){
							for(String key:cfg.sectionNames()) {
								if(key.equals("")) continue;
								try {
									String type = cfg.getString(key, "Type", "online").trim();
									if(type.equals("mbt")){
										String displayName = cfg.getString(key, "Name", key).trim();
										String itemGroup = cfg.getString(key, "Group","").trim();
										items.add(new TreeItem(-1, key, itemGroup, displayName, null));
									}
								}catch(Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
			
			// Items are handed to the tree only after every source has been read without an
			// escaping exception.
			super.setItems(items);
		} catch (Exception e) {
			GameEngine.logException(e);
		}
		this.setEmptyText(GameEngine.getLocalizedString(48));
	}
	
	/**
	 * Rounds down to the highest level not above the input, e.g. 180 gives 150, 300 gives 275, 10
	 * gives 0, and negative values fall through to 0.
	 */
	int quantizeZOrder(int zOrder) {
		int[] zOrderLevels = new int[] {275, 250, 225, 200, 150, 100, 75, 50, 25, 0};
		for(int i=0; i<zOrderLevels.length;i++) {
			if(zOrder>=zOrderLevels[i]) {
				return zOrderLevels[i];
			}
		}
		return 0;
	}
	
	void openLayer(TreeItem item) {
		ParentPanel editor;
		// Mode 1 opens an editor only for online-type sections, so a non-online key yields
		// nothing; a non-numeric level or ZOrder value is caught and printed, and no editor
		// appears.
		if(listMode==1) {
			try {
				String key = item.name;
				
				IniFile cfg;
				if(GameEngine.getLocalStorage().exists("map.cfg")) {
					cfg = new IniFile("map.cfg", false);
					if(cfg.hasSections()) {
						String displayName = cfg.getString(key, "Name", key).trim();
						String type = cfg.getString(key, "Type", "online").trim();
						String mapSpaceType = "";
						String URL=null, refServer=null;
						String serverIds = "";
						String bgMode;
						String transColor = "";
						int min=0, max=18, zOrder=100;
						bgMode = cfg.getString(key, "BackGround", "DARK").toUpperCase().trim();
						min = Integer.parseInt(cfg.getString(key, "LevelBegin", "1").trim());
						max = Integer.parseInt(cfg.getString(key, "LevelEnd", "18").trim());
						zOrder = Integer.parseInt(cfg.getString(key, "ZOrder", "0").trim());
						// A ZOrder of 1000 is mapped to 200 before quantising; otherwise it would
						// land on 275.
						if(zOrder==1000)
							zOrder = 200;
						zOrder = quantizeZOrder(zOrder);
						serverIds = cfg.getString(key, "ServerIDs", "").toUpperCase().trim();
						transColor = cfg.getString(key, "TransColor", "").toUpperCase().trim();
						String alpha =cfg.getString(key, "Alpha", "100").toUpperCase().trim();
						String parentGroups = cfg.getString(key, "ParentIDs", "").trim();
						String itemGroup = cfg.getString(key, "Group","").trim();
						if(type.equals("online")){
							String downloadMethod = cfg.getString(key, "TileRowDir", "NorthToSouth").toUpperCase().trim();

							mapSpaceType = cfg.getString(key, "MapSpaceType", "WGS84").toUpperCase().trim();
							URL = cfg.getString(key, "NetPath", null);
							refServer = cfg.getString(key, "Referer", null);
							editor = new MapSourceEditor(this, getGroupNames());
							((MapSourceEditor)editor).setValues(key, displayName, mapSpaceType, URL, refServer
									, serverIds, downloadMethod, bgMode, min, max, zOrder, transColor, alpha, parentGroups, itemGroup);
							GameEngine.registerScene(editor);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(listMode==2) {
			try {
				String fileName = "offline/layers/"+item.label+".cfg";
				IniFile cfg = new IniFile(fileName, false);
				// Opens the first section of the matching type in the layer's file and returns;
				// sections that fail to parse are printed and the next one is tried.
				for(String key:cfg.sectionNames()) {
					if(key.equals("")) continue;
					try {
						String type;
						type = cfg.getString(key, "Type", "online").trim();
						if(!type.equals("offline")) continue;
						String displayName = cfg.getString(key, "Name", key).trim();
						String bgMode = "";
						bgMode = cfg.getString(key, "BackGround", "DARK").toUpperCase().trim();
						int min = Integer.parseInt(cfg.getString(key, "LevelBegin", "1").trim());
						int max = Integer.parseInt(cfg.getString(key, "LevelEnd", "18").trim());
						int zOrder = Integer.parseInt(cfg.getString(key, "ZOrder", "0").trim());
						zOrder = quantizeZOrder(zOrder);

						String transColor = cfg.getString(key, "TransColor", "").toUpperCase().trim();
						
						String alpha = cfg.getString(key, "Alpha", "100").toUpperCase().trim();
						
						String parentGroups = cfg.getString(key, "ParentIDs", "").trim();
						
						String itemGroup = cfg.getString(key, "Group","").trim();
						
						String dataFilter = cfg.getString(key, "DataFilter", "All").trim();
						String theme = cfg.getString(key, "RenderTheme", "").trim();
						String displayTheme = cfg.getString(key, "ThemeName", null);
						String dataFiles = cfg.getString(key, "DataFiles", null);
						String textZoom = cfg.getString(key, "TextScale", "1.5");
						editor = new MapsforgeLayerEditor(this, getGroupNames());
						((MapsforgeLayerEditor)editor).loadValues(key, displayName, dataFilter, theme, displayTheme, dataFiles, textZoom, bgMode, min, max, zOrder, transColor, alpha, parentGroups, itemGroup);
						GameEngine.registerScene(editor);
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(listMode==3) {
			try {
				String fileName = "offline/layers/"+item.label+".cfg";
				IniFile cfg = new IniFile(fileName, false);
				// Same scan as mode 2, but it matches "mbt" sections and passes the map space type
				// and data files to the mbtiles editor.
				for(String key:cfg.sectionNames()) {
					if(key.equals("")) continue;
					try {
						String type = cfg.getString(key, "Type", "online").trim();
						if(!type.equals("mbt")) continue;
						String displayName = cfg.getString(key, "Name", key).trim();
						String bgMode = cfg.getString(key, "BackGround", "DARK").toUpperCase().trim();
						int min = Integer.parseInt(cfg.getString(key, "LevelBegin", "1").trim());
						int max = Integer.parseInt(cfg.getString(key, "LevelEnd", "18").trim());
						int zOrder = Integer.parseInt(cfg.getString(key, "ZOrder", "0").trim());
						zOrder = quantizeZOrder(zOrder);
						String transColor = cfg.getString(key, "TransColor", "").toUpperCase().trim();
						String alpha = cfg.getString(key, "Alpha", "100").toUpperCase().trim();
						String parentGroups = cfg.getString(key, "ParentIDs", "").trim();
						String itemGroup = cfg.getString(key, "Group","").trim();
						String dataFiles = cfg.getString(key, "DataFiles", null);
						String csType = cfg.getString(key, "MapSpaceType", "WGS84").toUpperCase();
						editor = new MbtilesLayerEditor(this, getGroupNames());
						((MbtilesLayerEditor)editor).loadValues(key, displayName, csType, dataFiles, bgMode, min, max, zOrder, transColor, alpha, parentGroups, itemGroup);
						GameEngine.registerScene(editor);
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onPreShow() {
		// Rebuilds the action buttons for the selection: an item row gets move and delete with
		// view mode 2, and a group node gets rename with view mode 1.
		this.closePrimary();
		if(this.getSelectedNode().userData instanceof TreeItem) {
			this.addActionButton(moveButton);
			this.addActionButton(deleteButton);
			primarySession.setViewMode(2);
		}else {
			this.addActionButton(this.renameButton);
			primarySession.setViewMode(1);
		}
		super.onPreShow();
	}

	@Override
	public void onSelectionUpdate() {
		// Clears the primary area and re-adds move and delete only while at least one node is
		// checked.
		getPrimaryRoot().clearItems();
		Vector<TreeNode> nodes = getCheckedNodes();
		if(nodes != null && nodes.size() != 0) {
			this.addActionButton(moveButton);
			this.addActionButton(deleteButton);
		}
		
	}
}
