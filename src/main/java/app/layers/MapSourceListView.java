/*
 * A read-only tree of root map layers used to choose the base layer, with one radio icon per layer
 * showing whether it is added. Every edit, move, rename and delete hook does nothing or refuses.
 * loadSources filters the layers and selects the group of the added one. Selecting a node switches
 * the base layer through the network manager, updates the parent LayerListScreen2 title, and
 * closes.
 */
package app.layers;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.map4.LayerRegistry;
import app.map4.LayerRegistry.Layer;
import app.ui2.Icons;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import app.ui3.AbstractTreePanel;
import app.util.FileUtil;
import license.LicenseManager;

import java.util.Vector;

public class MapSourceListView extends AbstractTreePanel {

	MenuItem selectButton = new MenuItem("");
	LayerListScreen2 parentScreen = null;
	BitmapHolder thumbnail = null;

	public MapSourceListView(LayerListScreen2 parent) {
		// A null parent gives the standalone title. Otherwise the list serves as the title menu of
		// LayerListScreen2.
		super(parent == null ? GameEngine.inputState.lookup26() : GameEngine.inputState.lookup27());
		editable = false;
		thumbnail = GameEngine.loadImage(GameEngine.inputState.lookup122());
		thumbnail = FileUtil.scaleImage(thumbnail, GameEngine.lineHeight * 4, GameEngine.lineHeight * 4);
		parentScreen = parent;
		addItem(selectButton);
		loadSources();
		setEmptyText(GameEngine.inputState.lookup139());
		setCloseable(false);
	}

	@Override
	protected void onItemEdited(TreeItem item) {
	}

	@Override
	protected void onGroupAdded(String path) {
	}

	@Override
	protected boolean checkItemTarget(TreeItem item, String target) {
		return false;
	}

	@Override
	protected boolean canMoveItem(TreeItem item, String target) {
		return false;
	}

	@Override
	protected boolean canDelete(TreeItem item) {
		return false;
	}

	@Override
	public void onItemRemoved(TreeItem item) {
	}

	@Override
	public void onItemRenamed(TreeItem item) {
	}

	@Override
	protected void renderItem(TreeNode node) {
		Layer layer = LayerRegistry.getLayerById(((Layer) node.userData).key);
		node.setIcon(layer.isAdded() ? Icons.radioCheckedIcon : Icons.radioUncheckedIcon);
	}

	@Override
	protected TreeNode createItemNode(TreeItem item) {
		final TreeNode node = new TreeNode(item.getLabel(), item.data);
		node.addItem(0, "name", 0, 0, item.getLabel(), 0, 0, 0, false, 1, 0, -GameEngine.lineHeight * 5);
		Layer layer = ((Layer) node.userData);
		node.setIcon(layer.isAdded() ? Icons.radioCheckedIcon : Icons.radioUncheckedIcon);
		// The check is delayed by 100 so that the node has bounds. If fewer than six line heights
		// of viewport remain below the item, it scrolls so exactly six remain. For example, with a
		// line height of 40, a viewport of 0 to 800 and itemY 700, 940 exceeds 800, so the offset
		// becomes 700 - 560 = 140.
		if (layer.isAdded())
			// scroll the selected source into view once the node has been laid out
			GameEngine.postRunnable(new Runnable() {
				@Override
				public void run() {
					if (isDestroyed() || node == null || node.bounds == null)
						return;
					final int itemY = node.bounds.y;
					if (viewport != null && GameEngine.lineHeight * 6 + itemY > viewport.y + viewport.height) {
						setScrollOffset(itemY - (viewport.y + viewport.height - GameEngine.lineHeight * 6));
						invalidate();
					}
				}
			}, 100);
		return node;
	}

	@Override
	public void onEvent(NamedItem c_) {
		if (c_ == selectButton) {
			TreeNode node = getSelectedNode();
			if (node.userData instanceof Layer) {
				Layer layer = (Layer) node.userData;
				// Only layers with order 0 can be chosen as base here.
				if (layer.order != 0) {
					return;
				}
				if (!LayerRegistry.getLayerById(layer.key).isAdded()) {
					GameEngine.getNetworkManager().selectBaseLayer(layer.key);
					if (parentScreen != null)
						parentScreen.updateLayerTitle();
					close();
				}
				// Each other visible node still showing the checked icon goes through markSelected
				// before the chosen node does.
				for (int i = 0; i < getVisibleNodeCount(); i++) {
					TreeNode n = getVisibleNode(i);
					if (n != node) {
						if (n.getIcon() == Icons.radioCheckedIcon) {
							markSelected(n);
						}
					}
				}
				markSelected(node);
			}
		} else {
			super.onEvent(c_);
		}
	}

	public void loadSources() {
		resetTree();
		Vector<TreeItem> items;
		items = new Vector<TreeItem>();
		String selDirPath = null;
		Vector<Layer> layers = LayerRegistry.getRootLayers();
		for (int i = 0; i < layers.size(); i++) {
			Layer source = (Layer) layers.elementAt(i);
			// A layer is hidden when its "MS_" setting is anything but the default 1. A layer with
			// a positive data version also needs an "ODM" license level check of at least 0.
			if (GameEngine.getIntSetting("MS_" + source.key, 1) != 1)
				continue;
			if (source.getDataVersion() > 0 && LicenseManager.checkLicenseLevel("ODM", source.getDataVersion()) < 0)
				continue;
			String itemDirPath = source.getGroup();
			if (source.isAdded())
				selDirPath = source.group;
			TreeItem item = new TreeItem(-1L, itemDirPath, source.getGroupOrEmpty(), itemDirPath, source);
			// Layers that are not visible are pinned.
			item.pinned = !source.visible;
			items.add(item);
		}
		super.setItemsSelecting(items, selDirPath);
	}

	public void reloadSources() {
		loadSources();
	}

	@Override
	public void onPreShow() {
		super.onPreShow();
	}

	@Override
	public void onSelectionUpdate() {
	}

	@Override
	public void notifyChanged() {
		super.notifyChanged();
	}

}
