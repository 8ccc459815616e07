/*
 * Edits one offline map layer definition and stores it as a single-section INI file under
 * offline/layers/. The file is named after the display name, and the section is keyed by "OL_"
 * plus the uppercase hex hash of that name. loadValues fills the form from an existing layer and
 * remembers its old key and name; without that call the form creates a new layer. Save builds the
 * config from the widgets, writes it, deletes the old file after a rename, reloads the owner's
 * list and re-adds the layer if the old one was on screen. A render theme path ending in .zip is
 * opened so its .xml entries can be chosen as themes.
 */
package app.layers;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.GameEngine;
import app.map4.LayerRegistry;
import app.ui2.NamedItem;
import app.ui3.AbstractTreePanel;
import app.ui3.ButtonRow;
import app.ui3.ChoiceBox;
import app.ui3.FilePathField;
import app.ui3.InputField;
import app.ui3.ItemListView;
import app.ui3.TextButton;
import app.ui3.TextField;
import app.util.FileUtil2;
import app.util.IniFile;
import ui.dialog.SelectionListener2;

class MapsforgeLayerEditor extends ItemListView {

	/**
	 * Filled from groupList in order. The selected text is stored as Group unless it equals the
	 * ungrouped label.
	 */
	ChoiceBox groups=new ChoiceBox(GameEngine.getLocalizedString(11), 1);
	TextField nameField=new TextField(GameEngine.getLocalizedString(27), "", 16, 8);
	ChoiceBox dataFilter=new ChoiceBox(GameEngine.getLocalizedString(87), 1);
	FilePathField renderTheme=new FilePathField(GameEngine.getLocalizedString(88), "", 64, 8);
	ChoiceBox themeList=new ChoiceBox(GameEngine.getLocalizedString(240), 1);
	InputField dataFiles=new InputField(GameEngine.getLocalizedString(89), "", 128, 8);
	ChoiceBox textScale=new ChoiceBox(GameEngine.getLocalizedString(193), 1);
	TextField elevationPath=new TextField(GameEngine.getLocalizedString(168), "offline/srtm/");
	ChoiceBox background=new ChoiceBox(GameEngine.getLocalizedString(31), 1);

	ChoiceBox levelBegin=new ChoiceBox(GameEngine.getLocalizedString(33), 1);
	ChoiceBox levelEnd=new ChoiceBox(GameEngine.getLocalizedString(34), 1);
	ChoiceBox zOrderChoice=new ChoiceBox(GameEngine.getLocalizedString(35), 1);

	TextField parentIds=new TextField(GameEngine.getLocalizedString(45), "", 16, 8);

	/**
	 * Not shown on the form: set only by loadValues and written back by buildLayerConfig, so a
	 * save keeps them.
	 */
	String transColor=null;
	String alpha=null;

	TextButton saveButton=new TextButton(GameEngine.getLocalizedString(262), false);
	TextButton deleteButton=new TextButton(GameEngine.getLocalizedString(7), false);

	/**
	 * Both are null for a new layer. saveLayer uses the old key to find the layer on screen and
	 * the old name to delete the replaced file after a rename.
	 */
	String originalLayerName=null;
	String originalName=null;

	/**
	 * Told to reload and refresh its list after a save or delete; when null, those steps and the
	 * re-adding in saveLayer are skipped.
	 */
	LayerListScreen owner=null;
	
	public MapsforgeLayerEditor(LayerListScreen owner, Vector<String> groupList) {
		super(GameEngine.inputState.getCurrentView());
		
		this.owner=owner;
		
		dataFiles.markConfirmed();

		for(int i=0; i<groupList.size(); i++) {
			String item=groupList.get(i);
			groups.addItem(item, null);
		}
		addView(groups);

		addView(nameField);
		
		// Item order is the index that buildLayerConfig and loadValues map to All, Area, Way, POI
		// and Way,POI.
		dataFilter.addItem(GameEngine.getLocalizedString(1568), null);
		dataFilter.addItem(GameEngine.getLocalizedString(90), null);
		dataFilter.addItem(GameEngine.getLocalizedString(91), null);
		dataFilter.addItem(GameEngine.getLocalizedString(92), null);
		dataFilter.addItem(GameEngine.getLocalizedString(259), null);
		addView(dataFilter);
		
		addView(renderTheme);
		
		addView(themeList);
		
		addView(dataFiles);

		addView(elevationPath);
		elevationPath.setAlignMode(4);

		textScale.addItem("1.0", null);
		textScale.addItem("1.1", null);
		textScale.addItem("1.2", null);
		textScale.addItem("1.3", null);
		textScale.addItem("1.4", null);
		textScale.addItem("1.5", null);
		textScale.addItem("1.6", null);
		textScale.addItem("1.7", null);
		textScale.addItem("1.8", null);
		textScale.addItem("1.9", null);
		textScale.addItem("2.0", null);
		addView(textScale);
		
		// The stored values are "DARK" and "BRIGHT"; index 1 makes BRIGHT the default.
		background.addItemWithValue(GameEngine.getLocalizedString(38), null, ("Dark").toUpperCase());
		background.addItemWithValue(GameEngine.getLocalizedString(39), null, ("Bright").toUpperCase());
		background.setSelection(1);
		addView(background);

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
		
		// Each entry's value is the number written as ZOrder, and loadValues selects by that
		// value; the last entry has value 0.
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
		// Starts non-focusable; the listener above and loadValues change this as the z-order
		// changes.
		parentIds.setNonFocusable(true);
		
		deleteButton.highlighted5=true;
		
		addSpacing(GameEngine.lineHeight*2, false);
		
		ButtonRow buttons=new ButtonRow();
		buttons.addButton(deleteButton);
		buttons.addButton(saveButton);
		addView(buttons);

		// Creates the theme and map folders so the pickers' default paths exist.
		new File(GameEngine.getImageCacheDir()+"offline/themes/").mkdirs();
		new File(GameEngine.getImageCacheDir()+"offline/maps/").mkdirs();
		
		renderTheme.setDefaultPath(GameEngine.getImageCacheDir()+"offline/themes/");
		renderTheme.setDialogTitle(".xml|.zip");
		// Every path change rebuilds the theme list with no preselected theme.
		renderTheme.setChangeListener(new FilePathField.ChangeListener() {

			@Override
			public void onChange() {
				loadTheme(renderTheme.getText(), null);
			}
		});
		
		dataFiles.setDefaultPath(GameEngine.getImageCacheDir()+"offline/maps/");
		dataFiles.setRootPath(".map");
	}
	
	/**
	 * The file is named by display name, so callers pass originalName or the name field, not the
	 * OL_ key. With refreshNow, a shown layer matching originalLayerName is replaced: a root layer
	 * (order 0) by selecting the first root layer's key as the map, any other through applyLayer.
	 * The owner list is then reloaded. saveLayer passes false because it refreshes on its own.
	 * Exceptions are only printed.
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
	
	/**
	 * A .zip path clears and shows the theme list, then fills it from the archive's .xml entries
	 * with the suffix cut, so "night.xml" becomes "night"; a given themeName is then selected. If
	 * the archive is missing, a non-empty themeName is listed alone so a saved choice stays
	 * visible. Any other path hides the list.
	 */
	void loadTheme(String strTheme, String themeName) {
		if(strTheme.endsWith(".zip")) {
			themeList.clearItems();
			themeList.setVisible(true);

			String themePath=FileUtil2.resolvePath(strTheme);
			if(new File(themePath).exists()) {
			ZipFile file=null;
			try {
				file=new ZipFile(new File(themePath));
				try {
					// entry names that are not UTF-8 make the iteration fail
					Enumeration<? extends ZipEntry> entries = file.entries();
				    while(entries.hasMoreElements()){
				        ZipEntry entry = entries.nextElement();
				    }
				}
				catch (Exception e) {
					file.close();
					// Reopened with the GBK charset so an archive whose names failed the default
					// pass can still be listed.
					file=new ZipFile(new File(themePath), Charset.forName("GBK"));
				}
		
				Enumeration<? extends ZipEntry> entries = file.entries();
			    while(entries.hasMoreElements()){
			        ZipEntry entry = entries.nextElement();
			        String name=entry.getName();
			        
			        if(name.endsWith(".xml")) {
			        	themeList.addItem(name.substring(0, name.length()-4), null);
			        }
			    }
			    file.close();
			    
			    if(themeName!=null) {
			    	themeList.selectByText(themeName);
			    }
			}
			catch (Exception e) {
				if(file!=null) {
					try {
						file.close();
					}
					catch (Exception e2) {
					}
				}
			}
			}
			else if(themeName!=null && !themeName.equals("")) {
				themeList.addItem(themeName, null);
			}
		}
		else {
			themeList.setVisible(false);
		}
		onHide();
	}
	
	IniFile buildLayerConfig() {
		String displayName=nameField.getText().trim();
		// String.hashCode of the trimmed name, in uppercase hex; for example "A" hashes to 65,
		// giving "OL_41". saveLayer recomputes the key the same way to pull this section back out.
		String layerName="OL_"+Integer.toHexString(displayName.hashCode()).toUpperCase();
		
		int dataFilterIndex=dataFilter.getSelectedIndex();
		String strRenderTheme=renderTheme.getText().trim();
		String zipTheme=null;
		if(strRenderTheme.endsWith(".zip")) {
			zipTheme=themeList.getSelectedText();
		}
		String strDataFiles=dataFiles.normalizedValue().trim();

		String strTextScale=textScale.getSelectedText();
		String bg=(String)background.getSelectedValue();
		String strLevelBegin=levelBegin.getSelectedText();
		String strLevelEnd=levelEnd.getSelectedText();
		String strZOrder=(String)zOrderChoice.getSelectedValue();
		String strParentIDs=parentIds.getText().trim();
		String group=groups.getSelectedText().trim();

		IniFile cfg=new IniFile();
		cfg.putString(layerName, "Name", displayName);
		cfg.putString(layerName, "Type", "offline");

		String val=null;
		// Index 0 and any other unlisted index fall to "All"; loadValues reverses this mapping.
		switch(dataFilterIndex) {
		case 1:
			val="Area";
			break;
		case 2:
			val="Way";
			break;
		case 3:
			val="POI";
			break;
		case 4:
			val="Way,POI";
			break;
		default:
			val="All";
		}
		cfg.putString(layerName, "DataFilter", val);
		
		// An empty theme path writes neither RenderTheme nor ThemeName; ThemeName also needs a
		// .zip path.
		if(!strRenderTheme.equals("")) {
			cfg.putString(layerName, "RenderTheme", strRenderTheme);
			if(zipTheme!=null)
				cfg.putString(layerName, "ThemeName", zipTheme);
		}

		if(!strDataFiles.equals(""))
			cfg.putString(layerName, "DataFiles", strDataFiles);
		cfg.putString(layerName, "TextScale", strTextScale);
		cfg.putString(layerName, "BackGround", bg);
		cfg.putString(layerName, "LevelBegin", strLevelBegin);
		cfg.putString(layerName, "LevelEnd", strLevelEnd);
		cfg.putString(layerName, "ZOrder", strZOrder);
		cfg.putString(layerName, "ParentIDs", strParentIDs);
		if(!group.equals(AbstractTreePanel.ungroupedLabel))
			cfg.putString(layerName, "Group", group);
		if(transColor!=null && !"".equals(transColor.trim())) {
			cfg.putString(layerName, "TransColor", transColor);
		}
		if(alpha!=null && !"".equals(alpha.trim())) {
			// Null, blank and exactly "100" alphas are left out; any other value is written
			// untrimmed.
			if(!"100".equals(alpha.trim()))
				cfg.putString(layerName, "Alpha", alpha);
		}
		
		return cfg;
	}
	
	/**
	 * Writes only this layer's section, to a file named by the display name, then updates the
	 * registry. A layer that was on screen is handled first (releaseMap for a root map, applyLayer
	 * otherwise), the list is reloaded, and the edited layer is shown again. Exceptions are
	 * printed, and onEvent still closes the editor.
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
			
			// Without this a rename would leave the old file behind; no refresh here because the
			// owner reload follows.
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
					// It was the root map before: a root result becomes the selected map,
					// otherwise the first root layer is created in its place.
					if(layer.order==0) {
						GameEngine.getNetworkManager().selectMap(layerName);
					}
					else {
						layer=LayerRegistry.getRootLayers().firstElement();
						layer.createLayer();
					}
				}
				else {
					// It was not root before: a layer that has become root is not re-added, and
					// any other layer is created again.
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
	
	public void loadValues(String layerName, String displayName, String strDataFilter, String strRenderTheme, String strTheme,
			String strDataFiles, String strTextScale, String bg, int intLevelBegin, int intLevelEnd, int intZOrder,
			String transColor, String alpha, String strParentIDs, String group) {
		this.originalLayerName=layerName;
		this.originalName=displayName;
		nameField.onTextEntered(displayName);

		// Unknown filter strings stay at index 0 (All); for example "Way,POI" selects index 4.
		int dataFilterIndex=0;
		if(strDataFilter.equals("Area")) {
			dataFilterIndex=1;
		}
		else if(strDataFilter.equals("Way")) {
			dataFilterIndex=2;
		}
		else if(strDataFilter.equals("POI")) {
			dataFilterIndex=3;
		}
		else if(strDataFilter.equals("Way,POI")) {
			dataFilterIndex=4;
		}
		dataFilter.setSelection(dataFilterIndex);
		
		renderTheme.setText(strRenderTheme);
		// Passing the stored theme name lets loadTheme select that zip entry once the list is
		// built.
		loadTheme(strRenderTheme, strTheme);
		
		dataFiles.setValue(strDataFiles);
		textScale.selectByText(strTextScale);
		background.selectByValue(bg);
		levelBegin.selectByText(String.valueOf(intLevelBegin));
		levelEnd.selectByText(String.valueOf(intLevelEnd));
		zOrderChoice.selectByValue(String.valueOf(intZOrder));
		parentIds.applyText(strParentIDs);
		// Z-order 0 is the value of the last z-order entry, so this agrees with the listener.
		parentIds.setNonFocusable(intZOrder==0);
		this.transColor=transColor;
		this.alpha=alpha;
		if(group.equals(""))
			groups.setSelection(0);
		else
			groups.selectByText(group);
	}

	/**
	 * Save or delete is followed by cancel(), which closes the editor; other items return without
	 * closing. Delete uses the loaded name when editing, otherwise the typed name.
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
