/*
 * Shows the photos saved in local storage under photos/. Each photo is kept as a .info file and a
 * .png file that share one numeric base name, which is also its timestamp. The constructor reads
 * every valid pair into a PhotoEntry row with a thumbnail and sorts the rows oldest first. Menu
 * actions send the selected photo through ApiService.addPhoto, delete its files, or add and remove
 * its map overlay. Overlays are PhotoMessageView widgets found by an id derived from the
 * timestamp, and hasOverlay, addOverlay and removeOverlay all share that lookup.
 */
package app.layers;

import app.GameEngine;
import app.GeoPoint;
import app.drawing2.BitmapHolder;
import app.poi.PhotoMessageView;
import app.poi.SceneHost;
import app.tracking.PoiListScreen;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import app.ui3.OptionDialog;
import app.util.ApiService;
import app.util.DateUtil;
import app.util.FileUtil;
import app.util.IniFile;
import app.util.RecordStore;
import ui.dialog.ProgressDialog;

import java.util.Vector;

public class PhotoListPanel extends OptionDialog {
	
	MenuItem openButton = new MenuItem(GameEngine.getLocalizedString(477));
	MenuItem toggleButton = new MenuItem(GameEngine.getLocalizedString(1280));
	MenuItem deleteButton = new MenuItem(GameEngine.getLocalizedString(849));
	/**
	 * selectButton is added as a list item, not a menu item. Its checked state records whether the
	 * last press showed every overlay.
	 */
	MenuItem selectButton = new MenuItem(GameEngine.getLocalizedString(8));
	MenuItem viewButton = new MenuItem(GameEngine.getLocalizedString(478));
	
	public PhotoListPanel() {
		super(GameEngine.getLocalizedString(479));
		
		addItem(selectButton);
		addMenuItem(openButton);
		addMenuItem(toggleButton);
		addMenuItem(deleteButton);
		
		RecordStore rs = GameEngine.getLocalStorage();
		if (rs.exists("photos")) {
			rs.openWritable("photos/");
			String[] fns = rs.listDirectories();
			for(int i=0; i<fns.length; i++) {
				// Only .info names start an entry, and the matching .png is found from the same
				// base name. For photos/12345.info, the code uses bits[0] as the directory and
				// bits[1], 12345, as both the timestamp and the base name.
				if (fns[i].endsWith(".info")) {
					fns[i] = "photos/" + fns[i];
					String[] bits = FileUtil.splitPath(fns[i]);
					try {
						long timestamp = Long.parseLong(bits[1]);
						PhotoEntry ui = new PhotoEntry();
						ui.timestamp = timestamp;
						
						IniFile file = new IniFile(fns[i], false);
						String value = file.getString("", "lng", null);
						// Each of lng, lat, catalog, title and desc is required. A missing one
						// skips the photo silently, and a number that fails to parse is caught
						// below with the same result.
						if (value==null) continue;
						int lng = Integer.parseInt(FileUtil.decodeValue(value));
						value = file.getString("", "lat", null);
						if (value==null) continue;
						int lat = Integer.parseInt(FileUtil.decodeValue(value));
						value = file.getString("", "catalog", null);
						if (value==null) continue;
						int catalog = Integer.parseInt(FileUtil.decodeValue(value));
						value = file.getString("", "title", null);
						if (value==null) continue;
						String title = FileUtil.decodeValue(value);
						value = file.getString("", "desc", null);
						if (value==null) continue;
						String desc = FileUtil.decodeValue(value);
						
						ui.bounds = new GeoPoint(lng, lat, (byte) 1);
						ui.catalogId = catalog;
						ui.title = title;
						ui.description = desc;
						ui.files = bits;
						
						rs = GameEngine.getLocalStorage();
						// The file length only feeds the size shown in the label.
						long len = rs.getFileLength(bits[0] + "/" + bits[1] + ".png");
						rs.openWritable(bits[0] + "/" + bits[1] + ".png");
						BitmapHolder bmp;
						try {
							bmp = BitmapHolder.decodeStream(rs.openInputStream());
						} finally {
							rs.close();
						}
						
						bmp = FileUtil.scaleImage(bmp, GameEngine.lineHeight * 12, GameEngine.lineHeight * 9);
						// The label holds the formatted timestamp, then the title after a space
						// when it is non-empty, then the size in whole kilobytes by integer
						// division; 1500 bytes shows as [1K].
						String label = DateUtil.formatWithPattern(ui.timestamp, "Y-m-d H:i:s") 
								+ ("".equals(ui.title) ? "" : " " + ui.title)
								+ " [" + (len / 1024) + "K]";
						
						addEntry(label, ui, bmp);
					} catch (Exception e) {
						// if there was a problem with an item, just skip it
					}
				}
			}
		}
		// Rows are added in directory order, so a single sort runs once all of them are in.
		sortByTimestamp();
		
		setInfoText(GameEngine.getLocalizedString(480));
	}
	
	@Override
	public void onEvent(NamedItem source) {
		if (source == openButton) {
			// Open sends the photo's location, catalog, title, description and raw PNG bytes to
			// ApiService.addPhoto, and keeps the returned request on the countdown dialog. If a
			// PoiListScreen is cached, it is switched to the photo's catalog.
			PhotoEntry ui = (PhotoEntry) getSelectedItem().userData;
			ProgressDialog msg = ProgressDialog.createCountdownDialog(
					this,
					GameEngine.getLocalizedString(477),
					1, -1);
			int catalog = ui.catalogId;
			GeoPoint bounds = ui.bounds;
			msg.pendingRequest = ApiService.addPhoto(0L, bounds.x, bounds.y, bounds.coordState, catalog, ui.title, ui.description, "", ui.readImageData(), msg);
			
			PoiListScreen ptp = (PoiListScreen) GameEngine.getResourceCache().find(PoiListScreen.class);
			if (ptp!=null) {
				ptp.setHistoryId(catalog);
			}
			
		} else if (source == viewButton) {
			
		} else if (source == deleteButton) {
			PhotoEntry ui = (PhotoEntry) getSelectedItem().userData;
			// The overlay is removed before the two files; then the row at the selected index is
			// dropped.
			removeOverlay(ui);
			GameEngine.getLocalStorage().removeFile(ui.files[0] + "/" + ui.files[1] + ".png");
			GameEngine.getLocalStorage().removeFile(ui.files[0] + "/" + ui.files[1] + ".info");
			removeItemAt(getSelectedIndex());
			
		} else if (source == toggleButton) {
			PhotoEntry ui = (PhotoEntry) getSelectedItem().userData;
			// Showing an overlay also selects a copy of the photo's location on the map.
			if (hasOverlay(ui)) {
				removeOverlay(ui);
			} else {
				addOverlay(ui);
				GameEngine.getNetworkManager().setSelection(ui.bounds.clone());
				GameEngine.registerUiManager();
			}
			
		} else if (source == selectButton) {
			// An empty list returns at once, which also keeps bs[0] below in range.
			if (getItemCount()==0)
				return;
			// When checked, the press hides every overlay. Otherwise it shows them all, enabling
			// all locations when there are several or selecting the single one. The checked state
			// is flipped afterwards.
			if (selectButton.isChecked()) {
				for(int i=0; i<getItemCount(); i++) {
					TreeNode item = getItemAt(i);
					PhotoEntry ui = (PhotoEntry) item.userData;
					removeOverlay(ui);
				}
				
			} else {
				Vector vec = new Vector();
				for(int i=0; i<getItemCount(); i++) {
					TreeNode item = getItemAt(i);
					PhotoEntry ui = (PhotoEntry) item.userData;
					addOverlay(ui);
					vec.addElement(ui.bounds.clone());
				}
				GeoPoint[] bs = new GeoPoint[vec.size()];
				vec.copyInto(bs);
				vec.removeAllElements();
				SceneHost pm = GameEngine.getNetworkManager();
				if (bs.length > 1)
					pm.setItemsEnabled(bs, true);
				else
					pm.setSelection( bs[0] );
				GameEngine.registerUiManager();
			}
			selectButton.setChecked( !selectButton.isChecked() );
			invalidate();
			
		} else {
			super.onEvent(source);
		}
	}
	
	void removeOverlay(PhotoEntry ui) {
		SceneHost pm = GameEngine.getNetworkManager();
		// The overlay id is the timestamp cast to int, keeping its low 32 bits, then passed
		// through Math.abs; 5000000000 becomes 705032704. Every lookup here passes 8 as the second
		// argument.
		int id = Math.abs( (int)ui.timestamp );
		PhotoMessageView mo = (PhotoMessageView) pm.findWidget(id, 8);
		if (mo!=null) {
			pm.detachWidget(mo);
		}
	}
	
	boolean hasOverlay(PhotoEntry ui) {
		SceneHost pm = GameEngine.getNetworkManager();
		int id = Math.abs( (int)ui.timestamp );
		PhotoMessageView mo = (PhotoMessageView) pm.findWidget(id, 8);
		return mo!=null;
	}
	
	void addOverlay(PhotoEntry ui) {
		SceneHost pm = GameEngine.getNetworkManager();
		// A widget is created only when none exists for this id, so repeated calls do not stack
		// overlays.
		PhotoMessageView mo = (PhotoMessageView) pm.findWidget(Math.abs( (int)ui.timestamp ), 8);
		if (mo==null) {
			mo = new PhotoMessageView(  Math.abs( (int)ui.timestamp ), ui.title, ui.bounds.clone() );
			mo.setImage(ui.readImageData(), ui.title, ui.description);
			pm.addWidget(mo);
		}
	}
	
	/**
	 * One stored photo. files holds the directory and the base name used to build both the .png
	 * and the .info paths.
	 */
	class PhotoEntry {
		long timestamp;
		GeoPoint bounds;
		int catalogId;
		String title;
		String description;
		String[] files;
		
		byte[] readImageData() {
			byte[] diskData = FileUtil.readFile(files[0] + "/" + files[1] + ".png");
			if (diskData==null)
				return null;
			return diskData;
		}
	}
	
	@Override
	public void notifyChanged() {
		// Keeps the toggle label in step with the selected photo: one string while its overlay is
		// shown, another while it is not.
		PhotoEntry ui = (PhotoEntry) getSelectedItem().userData;
		boolean hasIt = hasOverlay(ui);
		toggleButton.setLabel(GameEngine.getLocalizedString( hasIt ? 1281 : 1280 ));
	}
	
	/**
	 * Ascending exchange sort: after pass i, the smallest remaining timestamp sits at position i,
	 * so the oldest photo is listed first. Rows are swapped in place with setItemAt.
	 */
	void sortByTimestamp() {
		int count = getItemCount();
		for(int i=0; i<count; i++) {
			for(int j=i+1; j<count; j++) {
				TreeNode itemA = getItemAt( i );
				TreeNode itemB = getItemAt( j );
				PhotoEntry uiA = (PhotoEntry) itemA.userData;
				PhotoEntry uiB = (PhotoEntry) itemB.userData;
				if (uiB.timestamp < uiA.timestamp) {
					setItemAt( i, itemB );
					setItemAt( j, itemA );
				}
			}
		}
	}
	
}
