/*
 * Lists the map layers available for the current map status as a checkable tree, and gives most
 * rows a settings button that opens an editor for that layer. rebuildItems picks which layers
 * appear, createItem builds each row and wires its button, and the button handlers store values
 * through GameEngine.applySetting. After a change, each handler calls applyLayer and then
 * createLayer on the layer when it is added. These are the same two calls onItemChanged makes when
 * a row is unchecked or checked. Layers whose data version fails the licence check are left out of
 * the list, and createItem gives such layers no settings button.
 */
package app.layers;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.footprint.FootprintSettingsPage;
import app.map4.FormPanel;
import app.map4.LayerRegistry;
import app.map4.MapView2;
import app.map4.SelectionListener;
import app.map4.TileLayer;
import app.ui2.Icons;
import app.ui2.TreeNode;
import app.ui3.ColorListener;
import app.ui3.ColorPicker;
import app.ui3.ComboBox;
import app.ui3.ItemPanel;
import app.util.FileUtil;
import license.LicenseManager;
import map.tiles.MapTileSource;
import ui.ClickListener;
import ui.Component;

import java.util.Enumeration;
import java.util.Vector;

public class LayerSettingsPanel extends ItemPanel {
	
	/**
	 * Settings button image shared by every row; it is loaded once in the constructor and passed
	 * to each addIcon call in createItem.
	 */
	BitmapHolder iconImage;
	
	public LayerSettingsPanel() {
		super(null, GameEngine.inputState.getLayersTitle());
		
		// The image must be loaded and scaled before rebuildItems runs, because createItem hands
		// it to addIcon for every row. It is scaled to a square four line heights wide, while
		// addIcon is given six line heights for the button.
		iconImage = GameEngine.loadImage(GameEngine.inputState.getSettingsIconName());
		iconImage = FileUtil.scaleImage(iconImage, GameEngine.lineHeight * 4, GameEngine.lineHeight * 4);
		
		rebuildItems();
		editMode = false;
		setInfoText(GameEngine.inputState.getLayersInfo());
		setDefaultButton(cancelButton);
	}
	
	@Override
	public void onItemActivated(TreeNode item) {
		// Activating any row opens an AccountPage scene; the row's layer is not read here.
		GameEngine.registerScene(new AccountPage(this));
	}

	/**
	 * Rebuilds the list from scratch. clearItems runs first, so repeated calls, such as from
	 * refresh3, do not duplicate rows. Rows keep the order findLayers returns, except that visible
	 * layers are held in vVisibles and appended at the end.
	 */
	public void rebuildItems() {
		clearItems();
		// The network manager is cast to MapView2 because its status selects which layers
		// findLayers returns; a manager of another type would throw ClassCastException here.
		MapView2 mapManager = (MapView2) GameEngine.getNetworkManager();
		Vector vVisibles = new Vector();
		Vector layers = LayerRegistry.findLayers(mapManager.getStatus(), false);
		for(int i=0; i<layers.size(); i++) {
			final LayerRegistry.Layer layer = (LayerRegistry.Layer) layers.elementAt(i);
			// Each layer has an on/off setting named MS_ plus its key, read with default 1. A
			// layer keyed FOOTPRINTS is listed unless MS_FOOTPRINTS holds a value other than 1.
			String key = "MS_" + layer.key;
			int def = 1;
			boolean add = GameEngine.getIntSetting(key, def) == 1;
			
			boolean licFailed = false;
			// Only layers with a positive data version are licence-checked. A negative result from
			// checkLicenseLevel drops the layer even when its setting says to list it.
			if (add && layer.getDataVersion() > 0 && LicenseManager.checkLicenseLevel("ODM", layer.getDataVersion()) < 0)
				licFailed = true;
			if (layer.getDataVersion() > 0 && licFailed)
				add = false;
			
			if (add) {
				// The layer's group string becomes both the row type and the displayed name in
				// createItem.
				String typ = layer.getGroup();
				
				// visible layers are listed after the others
				if (layer.visible)
					vVisibles.add(layer);
				else
					appendItem(createItem(typ, layer));
			}
		}
		// Second pass appends the held-back visible layers in the order they were collected.
		for(Enumeration e=vVisibles.elements(); e.hasMoreElements(); ) {
			LayerRegistry.Layer layer = (LayerRegistry.Layer) e.nextElement();
			String typ = layer.getGroup();
			appendItem(createItem(typ, layer));
		}
	}
	
	/**
	 * Builds one row: a name cell showing typ, a check icon, and, unless licensing blocks it, a
	 * settings button chosen by the layer key. userData must be a LayerRegistry.Layer, since it is
	 * cast without a check.
	 */
	protected TreeNode createItem(String typ, Object userData) {
		TreeNode item = new TreeNode(typ, userData);
		
		int w = GameEngine.lineHeight * 5;
		// The width argument is the negative of five line heights, for example -100 when
		// lineHeight is 20.
		w = -w;
		item.addItem(0, "name", 0, 0, typ, 0, 0, 
			0, false, 1, 0, w);
		
		LayerRegistry.Layer layer = (LayerRegistry.Layer)item.userData;
		// The icon reflects whether the layer is currently added to the map, not the MS_ setting
		// read in rebuildItems.
		item.setIcon( layer.isAdded() ? Icons.checkedIcon : Icons.uncheckedIcon );
		
		boolean licFailed = false;
		if (layer.getDataVersion() > 0 && LicenseManager.checkLicenseLevel("ODM", layer.getDataVersion()) < 0)
			licFailed = true;
			
		// Layers failing the licence check keep their row but get no button. The branches are
		// tried in order, so an exact key match wins over isMap, and isMap is tested before the
		// HILLSHADE_T case.
		if (!(layer.getDataVersion() > 0 && licFailed)) {
			if (layer.key.equals("VECTORS_TRACK_WAY")) {
				// Track settings form. Its keys are built from the render level, so each level
				// keeps its own values; level 3 gives MS_BG3_ followed by DMLTTL.
				Component comp = item.addIcon("Setting", 0, 2, 
				            iconImage, 5,
				            false, GameEngine.lineHeight * 6, GameEngine.lineHeight * 6 );
				
				comp.setHitArea( new ClickListener() {
					@Override
					public boolean onClick(int sx, int sy) {
						Vector forms = new Vector();
						String fName = "MS_BG" + GameEngine.RenderState.level + "_";
						
						// Four localized strings joined by | serve as the option list for the line
						// width entry.
						String orientationList = GameEngine.getLocalizedString(1681) + "|"
							+ GameEngine.getLocalizedString(1680) + "|"
							+ GameEngine.getLocalizedString(1679) + "|"
							+ GameEngine.getLocalizedString(1678);
						
						// Each entry is a |-separated string: label, setting key, a numeric value
						// and 0, then the options. A leading ~c, ~M or ~B tag is part of the first
						// field.
						forms.addElement(GameEngine.inputState.getTrackTitleLabel() + "|" + fName + "DMLTTL|" + "0|0" + "|" + GameEngine.inputState.getTrackTitleOptions());
						forms.addElement(GameEngine.inputState.getTrackScaleLabel() + "|" + fName + "DMLTSC|" + "0|0" + "|" + GameEngine.inputState.getToggleOptions());
						forms.addElement("~c" + GameEngine.inputState.getTrackColorLabel() + "|" + fName + "DMLTC" + "|" + 0x40E7A642 + "|0|");
						forms.addElement(GameEngine.inputState.getLineWidthLabel() + "|" + fName + "DMLTLW|" + "0|0" + "|" + orientationList);
						forms.addElement("~M" + GameEngine.inputState.getTrackMaskLabel() + "|" + fName + "DMLTML|" + "4095|0" + "|" + GameEngine.inputState.getTrackMaskOptions());
						
						final String[] items = new String[forms.size()];
						forms.copyInto(items);
						
						SelectionListener listener = new SelectionListener() {
							@Override
							public void onChoose(String itemString, int index) {
								// Stores the choice, then rebuilds the layer only while it is
								// added. A layer not on the map just keeps the stored setting for
								// later.
								GameEngine.applySetting(itemString, index);
								if (layer.isAdded()) {
									layer.applyLayer();
									layer.createLayer();
								}
							}
							
							@Override
							public void onDismiss() {
							}
						};
						FormPanel dwd = new FormPanel(
									GameEngine.inputState.getSettingsTitle(), 
									items, null,
									listener
							);
						GameEngine.registerScene(dwd);
						return true;
					}
				});
				
			} else if (layer.key.equals("FOOTPRINTS")) {
				Component comp = item.addIcon("Setting", 0, 2, 
				            iconImage, 5,
				            false, GameEngine.lineHeight * 6, GameEngine.lineHeight * 6 );
				
				comp.setHitArea( new ClickListener() {
					@Override
					public boolean onClick(int sx, int sy) {
						// initialize is called before the page is registered as a scene.
						FootprintListPage page = new FootprintListPage();
						page.initialize();
						GameEngine.registerScene(page);
						return true;
					}
				});
				
			} else if (layer.key.equals("SHARED_POI")) {
				Component comp = item.addIcon("Setting", 0, 2, 
				            iconImage, 5,
				            false, GameEngine.lineHeight * 6, GameEngine.lineHeight * 6 );
				
				comp.setHitArea( new ClickListener() {
					@Override
					public boolean onClick(int sx, int sy) {
						// Shared POI settings open the list of locally stored photos.
						GameEngine.registerScene(new PhotoListPanel());
						return true;
					}
				});
				
			} else if (layer.key.equals("MY_FOOTPRINT")) {
				Component comp = item.addIcon("Setting", 0, 2, 
				            iconImage, 5,
				            false, GameEngine.lineHeight * 6, GameEngine.lineHeight * 6 );
				
				comp.setHitArea( new ClickListener() {
					@Override
					public boolean onClick(int sx, int sy) {
						Vector forms = new Vector();
						// This uses the same level-based prefix as the track form, but every key
						// ends in _M. These values are therefore stored apart from the
						// VECTORS_TRACK_WAY ones, for example DMLTLW_M versus DMLTLW.
						String fName = "MS_BG" + GameEngine.RenderState.level + "_";
						
						String orientationList = GameEngine.getLocalizedString(1681) + "|"
							+ GameEngine.getLocalizedString(1680) + "|"
							+ GameEngine.getLocalizedString(1679) + "|"
							+ GameEngine.getLocalizedString(1678);
						
						forms.addElement(GameEngine.inputState.getTrackScaleLabel() + "|" + fName + "DMLTSC_M|" + "0|0" + "|" + GameEngine.inputState.getToggleOptions());
						forms.addElement("~c" + GameEngine.inputState.getTrackColorLabel() + "|" + fName + "DMLTC_M" + "|" + 0x40E7A642 + "|0|");
						forms.addElement(GameEngine.inputState.getLineWidthLabel() + "|" + fName + "DMLTLW_M|" + "2|0" + "|" + orientationList);
						
						forms.addElement(GameEngine.getLocalizedString(455) + "|" + fName + "DMPV_M|" + "1|0" + "|" + GameEngine.inputState.getToggleOptions());
						
						// Size options 0.8, 1.0, 1.25 and 1.5 are written out literally after the
						// numeric value 1.
						forms.addElement(GameEngine.getLocalizedString(193) + "|" + fName + "DMFS_M|" + "1|0" + "|" + "0.8" + "|" + "1.0" + "|" + "1.25" + "|" + "1.5");
						forms.addElement(GameEngine.getLocalizedString(464) + "|" + fName + "DMFB_M|" + "0|0" + "|" + GameEngine.getLocalizedString(1359));
						
						forms.addElement("~c" + GameEngine.inputState.getFontColorLabel() + "|" + fName + "DMFC_M|" + "2105376|0|");
						forms.addElement("~c" + GameEngine.inputState.getFontBackgroundLabel() + "|" + fName + "DMFBC_M|" + "14737632|0|");
						
						// This ~B entry carries the id Build instead of a setting key.
						// rightListener opens a FootprintSettingsPage when it receives that id.
						forms.addElement("~B" + GameEngine.getLocalizedString(169) + "|" + "Build");
						
						ComboBox.SelectionListener rightListener = new ComboBox.SelectionListener() {
							@Override
							public void onSelected(String handleId) {
								if (handleId.equals("Build")) {
									GameEngine.registerScene(new FootprintSettingsPage(""));
								}
							}
						};
						
						final String[] items = new String[forms.size()];
						forms.copyInto(items);
						
						SelectionListener listener = new SelectionListener() {
							@Override
							public void onChoose(String itemString, int index) {
								GameEngine.applySetting(itemString, index);
								if (layer.isAdded()) {
									layer.applyLayer();
									layer.createLayer();
								}
							}
							
							@Override
							public void onDismiss() {
							}
						};
						// Only this form is built with rightListener; the other forms in this
						// method use constructors without it.
						FormPanel dwd = new FormPanel(
									GameEngine.inputState.getSettingsTitle(), 
									items, null,
									listener,
									null, rightListener
							);
						GameEngine.registerScene(dwd);
						return true;
					}
				});
				
			} else if (layer.key.equals("VECTORS_CONTOUR")) {
				Component comp = item.addIcon("Setting", 0, 2, 
				            iconImage, 5,
				            false, GameEngine.lineHeight * 6, GameEngine.lineHeight * 6 );
				
				comp.setHitArea( new ClickListener() {
					@Override
					public boolean onClick(int sx, int sy) {
						// Contour colour is stored under the map status plus _DMLCC, for example
						// TERRAIN_DMLCC. It is written on every colour change the picker reports.
						ColorPicker picker = new ColorPicker(
							new ColorListener() {
								@Override
								public void onColorChanged(int newColor) {
									String prefix = GameEngine.getNetworkManager().getStatus() + "_";
									String key = prefix + "DMLCC";
									GameEngine.applySetting(key, newColor);
									if (layer.isAdded()) {
										layer.applyLayer();
										layer.createLayer();
									}
								}
							},
							true
						);
						
						// The picker starts at the stored colour, or at 0x808080 when none is
						// stored.
						int currentColor = GameEngine.getIntSetting(
								GameEngine.getNetworkManager().getStatus() + "_" + "DMLCC",
								0x808080);
						picker.selectColour(currentColor);
						GameEngine.registerScene(picker);
						return true;
					}
				});
				
			} else if (layer.key.equals("VECTORS_POI")) {
				Component comp = item.addIcon("Setting", 0, 2, 
				            iconImage, 5,
				            false, GameEngine.lineHeight * 6, GameEngine.lineHeight * 6 );
				
				comp.setHitArea( new ClickListener() {
					@Override
					public boolean onClick(int sx, int sy) {
						Vector forms = new Vector();
						// POI label keys use the map status as prefix, not the render level, so
						// their values follow the map status.
						String prefix = GameEngine.getNetworkManager().getStatus() + "_";
						
						forms.addElement("~c" + GameEngine.inputState.getFontColorLabel() + "|" + prefix + "DMFC|" + "2105376|0|");
						forms.addElement("~c" + GameEngine.inputState.getFontBackgroundLabel() + "|" + prefix + "DMFBC|" + "14737632|0|");
						
						forms.addElement(GameEngine.getLocalizedString(193) + "|" + prefix + "DMFS|" + "1|0" + "|" + "0.8" + "|" + "1.0" + "|" + "1.25" + "|" + "1.5");
						forms.addElement(GameEngine.getLocalizedString(464) + "|" + prefix + "DMFB|" + "0|0" + "|" + GameEngine.getLocalizedString(1359));
						
						final String[] items = new String[forms.size()];
						forms.copyInto(items);
						
						SelectionListener listener = new SelectionListener() {
							@Override
							public void onChoose(String itemString, int index) {
								GameEngine.applySetting(itemString, index);
								if (layer.isAdded()) {
									layer.applyLayer();
									layer.createLayer();
								}
							}
							
							@Override
							public void onDismiss() {
							}
						};
						FormPanel dwd = new FormPanel(GameEngine.inputState.getSettingsTitle(), items, null, listener);
						GameEngine.registerScene(dwd);
						return true;
					}
				});
				
			} else if (layer.key.equals("VECTORS_BOUNDARY")) {
				Component comp = item.addIcon("Setting", 0, 2, 
				            iconImage, 5,
				            false, GameEngine.lineHeight * 6, GameEngine.lineHeight * 6 );
				
				comp.setHitArea( new ClickListener() {
					@Override
					public boolean onClick(int sx, int sy) {
						// Boundary colour is handled the same way as the contour colour, but under
						// the _DMLBC key.
						ColorPicker picker = new ColorPicker(
							new ColorListener() {
								@Override
								public void onColorChanged(int newColor) {
									String prefix = GameEngine.getNetworkManager().getStatus() + "_";
									String key = prefix + "DMLBC";
									GameEngine.applySetting(key, newColor);
									if (layer.isAdded()) {
										layer.applyLayer();
										layer.createLayer();
									}
								}
							},
							true
						);
						
						int currentColor = GameEngine.getIntSetting(
								GameEngine.getNetworkManager().getStatus() + "_" + "DMLBC",
								0x808080);
						picker.selectColour(currentColor);
						GameEngine.registerScene(picker);
						return true;
					}
				});
				
			} else if (layer.key.equals("HILLSHADE_H")) {
				Component comp = item.addIcon("Setting", 0, 2, 
				            iconImage, 5,
				            false, GameEngine.lineHeight * 6, GameEngine.lineHeight * 6 );
				
				comp.setHitArea( new ClickListener() {
					@Override
					public boolean onClick(int sx, int sy) {
						Vector forms = new Vector();
						
						// Hillshade settings take their prefix from the root item's name rather
						// than getStatus. On SATELLITE and SATELLITE_CH, the shading default
						// becomes 5 instead of 2, and the borders default becomes 5 instead of 0.
						String status = GameEngine.getNetworkManager().getRootItem().getName();
						boolean doLabels = status.equals("SATELLITE") || status.equals("SATELLITE_CH");
						int def = 2;
						if (doLabels)
							def = 5;
						
						String prefix = status + "_";
						
						forms.addElement(GameEngine.inputState.getShadingLabel() + "|" + prefix + "DMLTSL|" + def + "|" + "0" + "|" + GameEngine.inputState.getShadingOptions());
						
						// No borders entry is added for TERRAIN, so that form has four entries
						// instead of five.
						if (!status.equals("TERRAIN"))
							forms.addElement(GameEngine.inputState.getBordersLabel() + "|" + prefix + "DMLBL|" + (doLabels?5:0) + "|" + "0" + "|" + GameEngine.inputState.getBordersOptions());
						
						String colorSchemeKey = prefix + "DMLTSCR";
						String firstColorKey = prefix + "DMTCC";
						String secondColorKey = prefix + "DMTCC2";
						
						forms.addElement(GameEngine.inputState.getColorSchemeLabel() + "|" + colorSchemeKey + "|" + 1 + "|" + "0" + "|" + GameEngine.inputState.getColorSchemeOptions());
						forms.addElement("~c" + GameEngine.inputState.getFirstColorLabel() + "|" + firstColorKey + "|" + 0xA0FFFFFF + "|0|");
						forms.addElement("~c" + GameEngine.inputState.getSecondColorLabel() + "|" + secondColorKey + "|" + 0x60FFFFFF + "|0|");
						
						final String[] items = new String[forms.size()];
						forms.copyInto(items);
						
						// Each row pairs the scheme key with a value pattern, "0|1" or "2", and
						// the two colour keys. FormPanel receives this table as its last
						// constructor argument.
						final String[][][] dependentComps = new String[][][] {
								{{colorSchemeKey, "0|1", firstColorKey, secondColorKey}},
								{{colorSchemeKey, "2", firstColorKey, secondColorKey}},
							};
						
						SelectionListener listener = new SelectionListener() {
							@Override
							public void onChoose(String itemString, int index) {
								GameEngine.applySetting(itemString, index);
								if (layer.isAdded()) {
									layer.applyLayer();
									layer.createLayer();
								}
							}
							
							@Override
							public void onDismiss() {
							}
						};
						FormPanel dwd = new FormPanel(
								GameEngine.inputState.getSettingsTitle(), 
								items, null, 
								listener,
								dependentComps
							);
						GameEngine.registerScene(dwd);
						return true;
					}
				});
				
			} else if (layer.isMap() ) {
				Component comp = item.addIcon("Setting", 0, 2, 
				            iconImage, 5,
				            false, GameEngine.lineHeight * 6, GameEngine.lineHeight * 6 );
				
				comp.setHitArea( new ClickListener() {
					@Override
					public boolean onClick(int sx, int sy) {
						// The map layer is looked up by key among the network manager's items. If
						// none is found, the click does nothing but still reports that it was
						// handled.
						TileLayer cache = (TileLayer) GameEngine.getNetworkManager().findItemByName(layer.key);
						if (cache!=null)
							((MapTileSource)cache.cache).showThemeMenu();
						return true;
					}
				});
				
			} else if (layer.key.equals("HILLSHADE_T")) {
				// this layer has no settings button
				return item;
				
			} else {
				Component comp = item.addIcon("Setting", 0, 2, 
				            iconImage, 5,
				            false, GameEngine.lineHeight * 6, GameEngine.lineHeight * 6 );
				
				comp.setHitArea( new ClickListener() {
					@Override
					public boolean onClick(int sx, int sy) {
						// Other layers get a colour picker. A value stored under the status, an
						// underscore and the key is used first; otherwise layer.alpha is used,
						// with 0 replaced by 0xFF000000 so the fallback is never zero.
						int us = layer.alpha;
						if (us==0) 
							us = 0xFF000000;
						int currentColor = GameEngine.getIntSetting(
								GameEngine.getNetworkManager().getStatus() + "_" + layer.key,
								us);
						
						ColorPicker picker = new ColorPicker(
							new ColorListener() {
								@Override
								public void onColorChanged(int newColor) {
									String key = GameEngine.getNetworkManager().getStatus() + "_" + layer.key;
									GameEngine.applySetting(key, newColor);
									if (layer.isAdded()) {
										layer.applyLayer();
										layer.createLayer();
									}
								}
							},
							currentColor,
							true,
							true
						);
						
						GameEngine.registerScene(picker);
						return true;
					}
				});
				
			}
		}
		
		
		
		
		// HILLSHADE_T rows return early above; every other row ends here, with or without a
		// button.
		return item;
	}
	
	/**
	 * Re-reads the layer list, exactly as calling rebuildItems does.
	 */
	public void refresh3() {
		rebuildItems();
	}
	
	@Override
	public boolean canCloseOptions() {
		return super.canCloseOptions();
	}
	
	@Override
	public void onItemChanged(TreeNode item) {
		// Rows without userData are ignored. Checking a row calls createLayer and unchecking calls
		// applyLayer; in both cases the network manager is closed afterwards.
		Object o = item.userData;
		if (o!=null) {
			LayerRegistry.Layer layer = (LayerRegistry.Layer) o;
			if (isSelected(item)) {
				layer.createLayer();
			} else {
				layer.applyLayer();
			}
			
			GameEngine.getNetworkManager().close();
		}
		
	}
	
}
