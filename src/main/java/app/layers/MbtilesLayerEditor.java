/*
 * Edits one layer definition of type "mbt", whose data files default to offline/mbtiles/. It
 * stores the definition as a single-section INI file under offline/layers/, named after the
 * display name and keyed by "OL_" plus the uppercase hex hash of that name. loadValues fills the
 * form and remembers the old key and name. Save writes the config, deletes the old file after a
 * rename, reloads the owner's list and re-adds a layer that was on screen. Delete removes the
 * file, and both buttons then close the editor.
 */
package app.layers;

import java.io.File;
import java.util.Vector;

import app.GameEngine;
import app.map4.LayerRegistry;
import app.ui2.NamedItem;
import app.ui3.AbstractTreePanel;
import app.ui3.ButtonRow;
import app.ui3.ChoiceBox;
import app.ui3.InputField;
import app.ui3.ItemListView;
import app.ui3.TextButton;
import app.ui3.TextField;
import app.util.IniFile;
import ui.dialog.SelectionListener2;

class MbtilesLayerEditor extends ItemListView {

	/**
	 * Filled from groupList; the selected text becomes Group unless it is the ungrouped label, and
	 * an empty group in loadValues selects the first entry.
	 */
	ChoiceBox groups=new ChoiceBox(GameEngine.getLocalizedString(11), 1);
	TextField nameField=new TextField(GameEngine.getLocalizedString(27), "", 16, 8);
	InputField dataFiles=new InputField(GameEngine.getLocalizedString(89), "", 128, 8);
	ChoiceBox background=new ChoiceBox(GameEngine.getLocalizedString(31), 1);
	/**
	 * The chosen text, "WGS84" or "GCJ02", is written as MapSpaceType and matched by text in
	 * loadValues.
	 */
	ChoiceBox mapSpaceType=new ChoiceBox(GameEngine.getLocalizedString(32), 1);

	ChoiceBox levelBegin=new ChoiceBox(GameEngine.getLocalizedString(33), 1);
	ChoiceBox levelEnd=new ChoiceBox(GameEngine.getLocalizedString(34), 1);
	ChoiceBox zOrderChoice=new ChoiceBox(GameEngine.getLocalizedString(35), 1);

	TextField parentIds=new TextField(GameEngine.getLocalizedString(45), "", 16, 8);

	/**
	 * Not shown on the form: set only by loadValues and written back by buildLayerConfig so a save
	 * keeps them.
	 */
	String transColor=null;
	String alpha=null;

	TextButton saveButton=new TextButton(GameEngine.getLocalizedString(262), false);
	TextButton deleteButton=new TextButton(GameEngine.getLocalizedString(7), false);

	/**
	 * Null for a new layer; saveLayer uses the old key to find the shown layer and the old name to
	 * delete the file after a rename.
	 */
	String originalLayerName=null;
	String originalName=null;

	LayerListScreen owner=null;
	
	public MbtilesLayerEditor(LayerListScreen owner, Vector<String> groupList) {
		super(GameEngine.inputState.getCurrentView());
		
		this.owner=owner;
		
		dataFiles.markConfirmed();

		for(int i=0; i<groupList.size(); i++) {
			String item=groupList.get(i);
			groups.addItem(item, null);
		}
		addView(groups);

		addView(nameField);
		
		addView(dataFiles);
		
		// The stored values are "DARK" and "BRIGHT", and BRIGHT is preselected.
		background.addItemWithValue(GameEngine.getLocalizedString(38), null, ("Dark").toUpperCase());
		background.addItemWithValue(GameEngine.getLocalizedString(39), null, ("Bright").toUpperCase());
		background.setSelection(1);
		addView(background);

		mapSpaceType.addItem("WGS84", null);
		mapSpaceType.addItem("GCJ02", null);
		addView(mapSpaceType);
		
		levelBegin.addItemWithValue("1", null, "1");
		levelBegin.addItemWithValue("2", null, "2");
		levelBegin.addItemWithValue("3", null, "3");
		levelBegin.addItemWithValue("4", null, "4");
		levelBegin.addItemWithValue("5", null, "5");
		levelBegin.addItemWithValue("6", null, "6");
		levelBegin.addItemWithValue("7", null, "7");
		levelBegin.addItemWithValue("8", null, "8");
		levelBegin.addItemWithValue("9", null, "9");
		levelBegin.addItemWithValue("10", null, "10");
		levelBegin.addItemWithValue("11", null, "11");
		levelBegin.addItemWithValue("12", null, "12");
		addView(levelBegin);
		
		// End levels start at 12, so index 6 preselects 18.
		levelEnd.addItemWithValue("12", null, "12");
		levelEnd.addItemWithValue("13", null, "13");
		levelEnd.addItemWithValue("14", null, "14");
		levelEnd.addItemWithValue("15", null, "15");
		levelEnd.addItemWithValue("16", null, "16");
		levelEnd.addItemWithValue("17", null, "17");
		levelEnd.addItemWithValue("18", null, "18");
		levelEnd.addItemWithValue("19", null, "19");
		levelEnd.addItemWithValue("20", null, "20");
		levelEnd.setSelection(6);
		addView(levelEnd);
		
		// Values run from 275 down to 0 and are written as ZOrder; loadValues selects by value.
		zOrderChoice.addItemWithValue(GameEngine.getLocalizedString(1662), null, String.valueOf(275));
		zOrderChoice.addItemWithValue(GameEngine.getLocalizedString(1663), null, String.valueOf(250));
		zOrderChoice.addItemWithValue(GameEngine.getLocalizedString(1664), null, String.valueOf(225));
		zOrderChoice.addItemWithValue(GameEngine.getLocalizedString(1665), null, String.valueOf(200));
		zOrderChoice.addItemWithValue(GameEngine.getLocalizedString(1667), null, String.valueOf(150));
		zOrderChoice.addItemWithValue(GameEngine.getLocalizedString(1669), null, String.valueOf(100));
		zOrderChoice.addItemWithValue(GameEngine.getLocalizedString(1670), null, String.valueOf(75));
		zOrderChoice.addItemWithValue(GameEngine.getLocalizedString(1671), null, String.valueOf(50));
		zOrderChoice.addItemWithValue(GameEngine.getLocalizedString(1672), null, String.valueOf(25));
		zOrderChoice.addItemWithValue(GameEngine.getLocalizedString(1673), null, String.valueOf(0));
		zOrderChoice.setSelection(11);
		addView(zOrderChoice);
		zOrderChoice.setListener(new SelectionListener2() {

			@Override
			public boolean onConfirmed(int pos, int id, Object value) {
				// parent ids are only editable for the last z-order entry
				parentIds.setNonFocusable(zOrderChoice.getSelectedIndex()==zOrderChoice.getItemCount()-1);
				return true;
			}

			@Override
			public void onClosed(int id) {
			}

			}, 0);
		
		addView(parentIds);
		// Starts non-focusable; the listener and loadValues (z-order 0, the last entry) change it.
		parentIds.setNonFocusable(true);
		
		deleteButton.highlighted5=true;
		
		addSpacing(GameEngine.lineHeight*2, false);
		
		ButtonRow buttons=new ButtonRow();
		buttons.addButton(deleteButton);
		buttons.addButton(saveButton);
		addView(buttons);

		// Creates the folder so the data file picker's default path exists.
		new File(GameEngine.getImageCacheDir()+"offline/mbtiles/").mkdirs();
		
		dataFiles.setDefaultPath(GameEngine.getImageCacheDir()+"offline/mbtiles/");
		dataFiles.setRootPath(".mbtiles|.sqlitedb");
	}
	
	/**
	 * The name is the display name used for the file, not the OL_ key. With refreshNow, a shown
	 * layer matching originalLayerName is replaced: a root layer by selecting the first root
	 * layer's key as the map, any other through applyLayer. The owner list is then reloaded.
	 * saveLayer passes false and refreshes afterwards itself.
	 */
	void deleteLayer(String layerName, boolean refreshNow) {
		try {
			File file=new File(GameEngine.getImageCacheDir()+"offline/layers/"+layerName+".cfg");
			file.delete();

			if(refreshNow && owner!=null) {
				LayerRegistry.Layer layer=LayerRegistry.getLayerById(originalLayerName);
				if(layer!=null && layer.isAdded()) {
					if(layer.order==0)
						GameEngine.getNetworkManager().selectMap(LayerRegistry.getRootLayers().get(0).key);
					else
						layer.applyLayer();
				}
				owner.loadLayerList();
				owner.refreshLayerList();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	IniFile buildLayerConfig() {
		String displayName=nameField.getText().trim();
		// For example, the name "B" hashes to 66, giving "OL_42"; saveLayer derives the same key
		// to extract this section.
		String layerName="OL_"+Integer.toHexString(displayName.hashCode()).toUpperCase();
		String strDataFiles=dataFiles.normalizedValue().trim();
		String bg=(String)background.getSelectedValue();
		String strMapSpaceType=mapSpaceType.getSelectedText();
		String strLevelBegin=levelBegin.getSelectedText();
		String strLevelEnd=levelEnd.getSelectedText();
		String strZOrder=(String)zOrderChoice.getSelectedValue();
		String strParentIDs=parentIds.getText().trim();
		String group=groups.getSelectedText().trim();

		IniFile cfg=new IniFile();
		cfg.putString(layerName, "Name", displayName);
		cfg.putString(layerName, "Type", "mbt");
		// An empty data path is left out rather than written as blank.
		if(!strDataFiles.equals(""))
			cfg.putString(layerName, "DataFiles", strDataFiles);
		cfg.putString(layerName, "BackGround", bg);

		cfg.putString(layerName, "MapSpaceType", strMapSpaceType);
		cfg.putString(layerName, "LevelBegin", strLevelBegin);
		cfg.putString(layerName, "LevelEnd", strLevelEnd);
		cfg.putString(layerName, "ZOrder", strZOrder);
		cfg.putString(layerName, "ParentIDs", strParentIDs);
		if(!group.equals(AbstractTreePanel.ungroupedLabel))
			cfg.putString(layerName, "Group", group);
		if(transColor!=null && !"".equals(transColor.trim())) {
			cfg.putString(layerName, "TransColor", transColor);
		}
		// Null, blank and exactly "100" alphas are not written.
		if(alpha!=null && !"".equals(alpha.trim())) {
			if(!"100".equals(alpha.trim()))
				cfg.putString(layerName, "Alpha", alpha);
		}
		
		return cfg;
	}
	
	/**
	 * Writes only this layer's section under the display name, handles a shown old layer
	 * (releaseMap for a root map, applyLayer otherwise), reloads the owner's list and shows the
	 * edited layer again. Exceptions are printed only.
	 */
	void saveLayer() {
		try {
			String displayName=nameField.getText().trim();
			String layerName="OL_"+Integer.toHexString(displayName.hashCode()).toUpperCase();

			IniFile cfg=buildLayerConfig();
			
			IniFile cfg2=new IniFile();
			cfg2.putSection(layerName, cfg.getSection(layerName));
			cfg2.saveAsText("offline/layers/"+displayName+".cfg");

			boolean addedLayer=false;
			boolean moveToRoot=false;
			
			if(originalLayerName!=null) {
				LayerRegistry.Layer existLayer=LayerRegistry.getLayerById(originalLayerName);
				if(existLayer!=null) {
					moveToRoot=(existLayer.order==0);
					if(existLayer.isAdded()) {
						if(!moveToRoot)
							existLayer.applyLayer();
						else 
							GameEngine.getNetworkManager().releaseMap();
						addedLayer=true;
					}
				}
			}
			
			// Renaming would otherwise leave the old file; no refresh here because the reload
			// follows.
			if(originalName!=null && !originalName.equals(displayName))
				deleteLayer(originalName, false);
			
			if(owner!=null) {
				owner.loadLayerList();
				owner.refreshLayerList();
				
				LayerRegistry.Layer layer=LayerRegistry.getLayerById(layerName);
				if(!addedLayer)
					return;

				// re-add the edited layer where the old one was shown
				if(moveToRoot) {
					// It was the root map before: a root result is selected as the map, otherwise
					// the first root layer is created instead.
					if(layer.order==0) {
						GameEngine.getNetworkManager().selectMap(layerName);
					}
					else {
						layer=LayerRegistry.getRootLayers().firstElement();
						layer.createLayer();
					}
				}
				else {
					// It was not root before: a layer that has become root is not re-added.
					if(layer.order==0)
						return;

					layer=LayerRegistry.getLayerById(layerName);
					layer.createLayer();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the offline editor there is no data filter or theme to restore; an empty group
	 * selects the first group entry.
	 */
	public void loadValues(String layerName, String displayName, String strMapSpaceType, String strDataFiles,
			String bg, int intLevelBegin, int intLevelEnd, int intZOrder, String transColor, String alpha, String strParentIDs, String group) {
		this.originalLayerName=layerName;
		this.originalName=displayName;
		nameField.onTextEntered(displayName);
		dataFiles.setValue(strDataFiles);
		background.selectByValue(bg);
		mapSpaceType.selectByText(strMapSpaceType);
		levelBegin.selectByText(String.valueOf(intLevelBegin));
		levelEnd.selectByText(String.valueOf(intLevelEnd));
		zOrderChoice.selectByValue(String.valueOf(intZOrder));
		parentIds.applyText(strParentIDs);
		parentIds.setNonFocusable(intZOrder==0);
		this.transColor=transColor;
		this.alpha=alpha;
		if(group.equals(""))
			groups.setSelection(0);
		else
			groups.selectByText(group);
	}

	/**
	 * Save or delete then cancel(), closing the editor; delete prefers the loaded name over the
	 * typed one.
	 */
	@Override
	public void onEvent(NamedItem item) {
		if(item==saveButton) 
			saveLayer();
		else if(item==deleteButton)
			deleteLayer(originalName!=null ? originalName : nameField.getText().trim(), true);
		else
			return;
		cancel();
	}
}
