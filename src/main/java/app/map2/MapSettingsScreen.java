/*
 * Settings screen for the map cache folder and the TMN option. A picker fills the folder choice
 * box on a background thread, listing each registered root's seltevan/ folder plus a browse entry.
 * Folders that do not exist or lack GpsMaps_Cache.ini get a label suffix. The browse entry opens a
 * file browser, whose pick replaces the choices through onSelect. On close, saveSettings adopts a
 * newly chosen folder only if a test file written there reads back intact.
 */
package app.map2;

import app.GameEngine;
import app.filebrowser.FileBrowserScreen;
import app.filebrowser.SelectionListener;
import app.files.FileStore;
import app.files.NameRegistry;
import app.map4.BaseSettingsScreen;
import app.ui2.NamedItem;
import app.ui2.PanelView;
import app.ui3.ChoiceBox;
import app.util.FileUtil;
import app.util.RecordStore;
import connection.Connector;
import ui.dialog.OptionList;
import ui.dialog.SelectionListener2;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class MapSettingsScreen extends BaseSettingsScreen 
	implements SelectionListener
	{
	/**
	 * The value of the choice that opens the file browser instead of naming a folder.
	 */
	static final String defaultKey = GameEngine.getLocalizedString(393);
	MapPathPicker pathPicker = null;
	ChoiceBox pathField;
	ChoiceBox tmnField;
	ChoiceBox refreshField;
	public MapSettingsScreen()
	{
		super(null);
		pathField = new ChoiceBox(GameEngine.getLocalizedString(655), 1);
		tmnField =  new ChoiceBox(GameEngine.getLocalizedString(656), 1);
		refreshField = new ChoiceBox(GameEngine.getLocalizedString(657), 1);
		
		tmnField.addItem(GameEngine.getLocalizedString(263), null);
		tmnField.addItem(GameEngine.getLocalizedString(264), null);
		
		addItem(pathField);
		addItem(tmnField);
		loadSettings();
	}
	
	/**
	 * Closing always proceeds, even when saving a new folder failed.
	 */
	@Override
	public boolean canClose2(){
		saveSettings();
		return true;
	}
	
	@Override
	protected boolean saveSettings(){
		String path = (String)pathField.getSelectedValue();
		// Only a changed folder is tested; an unchanged one goes straight to the base save.
		if(!path.equals(GameEngine.getImageCacheDir())){
		try{
			FileStore f = (FileStore)Connector.openWithMode("file:///" + path, 
				3);
			// When opening the path yields null, it retries without the last character, the
			// trailing '/'.
			if(f == null){
				//remove the '/'
				f = (FileStore)Connector.openWithMode("file:///" + path.substring(0, path.length() -1), 
						3);
			}
			// If the path does not name a directory, delete is called on it before the test file
			// is written.
			if(!f.isDirectory()){
				f.delete();
			}
			f.close();
			DataOutputStream dout = null;
			InputStream input = null;
			try{
				// Round-trip check: create test.txt, write "test" and read it back. Only an exact
				// match stores the folder, sets showHint and returns the base save result.
				f = (FileStore)Connector.openWithMode("file:///" + path + "test.txt", 
						3);
				if(f .exists())
					  f .remove();
				f .create();
				dout = f .openDataOutputStream();
				{
					  byte[] bt = "test".getBytes();
					  dout.write(bt, 0, bt.length);
				}
				dout.close();
				input =  f .openDataInputStream();
				{
					byte[] cont = new byte[(int)f .size()];
					FileUtil.readFully(input, cont);
					String s = new String(cont);
					
					if(s.equals("test")){
						//test ok
						if(!path.equals(GameEngine.getImageCacheDir())){
						GameEngine.setImageCacheDir(path);
						showHint = true;
						}
						input.close();
						f.close();
						return super.saveSettings();
					}else{
						FileUtil.showError(GameEngine.getLocalizedString(1491));
					}
				}
				input.close();
				f.close();
			}catch(Exception ex){
				FileUtil.showError(GameEngine.getLocalizedString(1492) + "："  + ex.toString() );
				try{ if(dout != null) dout.close(); }catch(Exception e2){}
				try{ if(input != null) input.close(); }catch(Exception e2){}
				try{ f.close(); }catch(Exception e2){}
			}			
		}catch(Exception ex){
		//IO Error
			FileUtil.showError(GameEngine.getLocalizedString(1493) + "：" 
				+ ex.toString() 
				+ '\n' + " " + path);
		}
		// Every failed check ends here after showing an error, leaving the folder setting
		// unchanged.
		return false;
		}else{
			return super.saveSettings();
		}		
	}
	
	@Override
	public void loadSettings()
	{
		String path = app.GameEngine.getImageCacheDir();
		pathField.addItemWithValue(path, null, path);
		pathField.setSelection(0);
		pathPicker = new MapPathPicker(GameEngine.getLocalizedString(1489)  + pathField.getLabel(),
				pathField);
		pathField.setMenu(pathPicker);	
		
		// TMN defaults to index 1. Confirming index 0 also shows a message before the setting is
		// applied.
		tmnField.setSelection(GameEngine.getIntSetting("TMN", 1));
		tmnField.setListener(new SelectionListener2(){

			@Override
			public boolean onConfirmed(int operation, int index, Object param) {
				index = tmnField.getSelectedIndex();
				if(index == 0){
					GameEngine.showMessage(GameEngine.getLocalizedString(1490));
				}
				GameEngine.applySetting("TMN", index);
				return true;
			}

			@Override
			public void onClosed(int operation) {
				
				
			}
			
		}, 0);
		super.loadSettings();
	}
	
	public void onPathSelected(PanelView pathField){
		// Opens the file browser and resets the choice to the current folder until onSelect
		// delivers the browser's pick.
		if(pathField == this.pathField && this.pathField.getSelectedValue().equals(defaultKey)){
			//show the file list view to load 
			GameEngine.registerScene(new FileBrowserScreen(this, this, 
					GameEngine.getLocalizedString(660), null, false, null));
			//restore selection
			this.pathField.selectByValue(GameEngine.getImageCacheDir());
		}		
	}
	
	
	@Override
	public void onEvent(int type, int event, String command, Object e ){
		// Event 3 is what MapPathPicker.onConfirmed sends after a choice.
		if(event == 3){
			onPathSelected((PanelView)e);
		}
		
		super.onEvent(type, event, command, e);
	}
	
	@Override
	public void onEvent(NamedItem item){
		super.onEvent(item);
	}
	@Override
	public boolean onSelect(String path) {
		if (path != null) {
			// Takes the picker's lock so this replacement does not interleave with the picker's
			// background listing.
			synchronized(pathPicker){
			pathField.clearItems();
			pathField.addItemWithValue(path, null, path);
			pathField.setSelection(0);
			}
		}
		return true;
	}
	
	class MapPathPicker extends OptionList{
		String title;
		MapPathPicker(String Title, SelectionListener2 listener){
			super(Title, (String[])null, -1, listener);
			title = Title;
			// onConfirmed returns autoClose, so false keeps the picker open after each
			// confirmation.
			autoClose = false;
		}
		
		@Override
		public boolean onConfirmed(int id, int index, Object value){
			super.onConfirmed(id, index, value);
			MapSettingsScreen.this.onEvent(0, 3, null, pathField);
			return autoClose;
		}
		
		@Override
		public void applyDocks(){
			synchronized(this){
			resetList();
			//clear items
			pathField.clearItems();
			}
			super.applyDocks();
			// Listing runs on a new thread holding the picker's lock. The title carries a suffix
			// while it runs and is restored once the list is built.
			new Thread(){
				@Override
				public void run(){
					synchronized(MapPathPicker.this){
					try{
					setTitle(title + GameEngine.getLocalizedString(1485));
					String currentPath = GameEngine.getImageCacheDir();
					
					Enumeration enu = NameRegistry.elements();
					RecordStore store = GameEngine.getLocalStorage();
					String sPath;
					String target;
					Vector loaded = new Vector();
					while(enu.hasMoreElements()){
						target = enu.nextElement().toString();
						if(target.equals("/")){
							continue;
						}
						sPath = target + "seltevan/";
						// The current folder becomes the selected choice.
						if(currentPath != null && currentPath.equals(sPath)){
							int index = pathField.addItemWithValue(sPath, null, sPath);
							pathField.setSelection(index);
							addItem(sPath, sPath, true);
						}else{
								
							if(!store.exists(sPath)){
								pathField.addItemWithValue(sPath, null, sPath);
								addItem(sPath + GameEngine.getLocalizedString(1486), sPath, false);								
							}else if( store.exists(sPath + "GpsMaps_Cache.ini")){
								pathField.addItemWithValue(sPath, null, sPath);
								addItem(sPath, sPath, false);
							}else{
								pathField.addItemWithValue(sPath, null, sPath);
								addItem(sPath + GameEngine.getLocalizedString(1487), sPath, false);
							}							
						}
						loaded.addElement(sPath);
					}
					// The browse entry always comes last.
					pathField.addItemWithValue(defaultKey, null, defaultKey);
					addItem(defaultKey, defaultKey, false);
					
					setTitle(title);
					}catch(Exception ex){
						GameEngine.logTrace("Load Map Path Failed " + ex.toString());
					}
					}
				}
			}.start();
		}
	}
}
