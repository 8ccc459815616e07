/*
 * Stacks a color swatch above a settings list, with an empty item between them. Each cancel or
 * close check first saves the list's items. onHide resizes the list to fill the view height left
 * under the swatch.
 */
package app.layers;

import app.GameEngine;
import app.map4.SelectionListener;
import app.ui3.ColorSwatch;
import app.ui3.ItemListView;
import ui.dialog.SelectionListener2;

public class MapLayerPanel extends ItemListView {

	ColorSwatch mapView=null;
	SettingsScreen layerEditor=null;

	public MapLayerPanel(String title, String[] items, SelectionListener listener, int color, SelectionListener2 onChangeListener) {
		super(title, null);
		
		mapView=new ColorSwatch(null, color, 128);
		mapView.setListener(onChangeListener, 0);
		
		layerEditor=new SettingsScreen(null, items, listener);
		addView(mapView);
		addEmptyItem();
		layerEditor.setTitleVisible(false);
		layerEditor.draggable=false;
		layerEditor.addSubscriber(this);
		addView(layerEditor);
	}
	
	@Override
	public boolean canCancel() {
		// Saving happens before the superclass decides, so list edits are stored whether or not
		// the cancel is then allowed.
		layerEditor.saveItems();
		return super.canCancel();
	}
	
	@Override
	public boolean canClose2() {
		layerEditor.saveItems();
		return super.canClose2();
	}
	
	@Override
	public void onHide() {
		int x=bounds.x, w=bounds.width;
		// For example, a view 800 high with a 128-high swatch and a lineHeight of 40 leaves
		// 800-128-20 = 652 for the list.
		int mapHeight=mapView.getHeight();
		// the list takes the height left below the swatch
		int panelHeight=viewBounds.height-mapHeight-GameEngine.lineHeight/2;
		layerEditor.setHeight(panelHeight);
		super.onHide();
	}
}
