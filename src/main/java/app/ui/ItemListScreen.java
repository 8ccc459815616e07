/*
 * Base tree panel that shows one kind of map annotation from a MapEditor, with a visibility switch
 * on each row. Subclasses implement loadItems, which the constructor and setFilter both call to
 * rebuild the tree. Menu commands and the visibility switch change the annotations directly and
 * then re-render the affected nodes. The edit commands offered depend on whether the editor is in
 * editing mode.
 */
package app.ui;

import app.GameEngine;
import app.chart.Annotation;
import app.chart.AbstractAnnotation;
import app.drawing2.BitmapHolder;
import app.editor.MapEditor;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import app.ui3.AbstractTreePanel;
import ui.ClickListener;

import java.util.Vector;

public abstract class ItemListScreen extends AbstractTreePanel {

	/**
	 * These two act on the direct children of a selected group node.
	 */
	MenuItem showSelectedCmd = new MenuItem(GameEngine.getLocalizedString(863));
	MenuItem hideSelectedCmd = new MenuItem(GameEngine.getLocalizedString(864));

	MenuItem showAllCmd = new MenuItem(GameEngine.getLocalizedString(19));
	MenuItem hideAllCmd = new MenuItem(GameEngine.getLocalizedString(20));
	MenuItem filterField = new MenuItem("");
	
	/**
	 * Null means every item is shown; setFilter replaces the value and reloads.
	 */
	String filter = null;
	MapEditor dataSource;
	
	/**
	 * dataSource is assigned before loadItems because subclasses read it while loading.
	 */
	public ItemListScreen(String title, MapEditor held) {
		super(title);
		dataSource = held;
		loadItems();
		addMenuItem(showAllCmd);
		showAllCmd.setListener(this);
		addMenuItem(hideAllCmd);
		hideAllCmd.setListener(this);
		// The add-group command is offered only while the editor is editing.
		if (dataSource.isEditing()) {
			addMenuItem(addGroupButton);
			addGroupButton.setListener(this);
		}
		addToSecondary(filterField);
	}

	@Override
	protected boolean checkItemTarget(TreeItem target, String group) {
		return true;
	}
	
	/**
	 * Builds a row with the item label and a visibility switch icon whose initial state comes from
	 * the annotation. Clicking the icon goes through ToggleListener to toggleVisibility on this
	 * node.
	 */
	@Override
	protected TreeNode createItemNode(TreeItem u) {
		TreeNode a = new TreeNode("", u);
        a.addItem(0, "name", 0, 0, u.getLabel(), 
            0, 0, 0, false, 1, 0, GameEngine.lineHeight * -5);
        BitmapHolder on = isItemVisible(u) ? switchOnIcon : switchOffIcon;
    	// With lineHeight 10, less is 80.
    	int less = GameEngine.lineHeight * 4 * 2;
		a.addIcon("visibleBtn", 0, 2, on, 5, false, less, GameEngine.lineHeight * 6)
		.setClickListener(new ToggleListener(u.name, a));
			

		return a;
	}

	@Override
	protected void onGroupAdded(String name) {
		
	}
		
	/**
	 * Removing a row also deletes its annotation from the editor.
	 */
	@Override
	public void onItemRemoved(TreeItem item) {
		dataSource.deleteAnnotation((AbstractAnnotation)item.data);		
	}
	
	/**
	 * The item's group is stored as the annotation's name.
	 */
	@Override
	public void onItemRenamed(TreeItem item) {
		((AbstractAnnotation)item.data).setName(item.group);
	}
	
	/**
	 * The item's name is stored as the annotation's text.
	 */
	@Override
	public void onItemEdited(TreeItem item) {
		((AbstractAnnotation)item.data).setText(item.name);
	}
	
	/**
	 * Re-adds the label and sets the switch icon from the current visibility, so the row reflects
	 * any change made to its annotation.
	 */
	@Override
	protected void renderItem(TreeNode a) {
		TreeItem item = (TreeItem)a.userData;
        a.addItem(0, "name", 0, 0, item.getLabel(), 
            0, 0, 0, false, 1, 0, GameEngine.lineHeight * -5);
		a.setIconByName("visibleBtn", isItemVisible(item) ? switchOnIcon: switchOffIcon);
	}
	

	@Override
	public void onEvent(NamedItem source) {
		// The selected-group commands do nothing unless the selected node is a group, which
		// carries a String as its userData.
		if (source == showSelectedCmd) {
			TreeNode a = getSelectedNode();
			if (a.userData instanceof String) {
				int size = a.childCount();
				for (int i = 0; i < size; i++) {
					TreeNode d = a.getChild(i);
					TreeItem item = (TreeItem)d.userData;	
					((AbstractAnnotation)item.data).setVisible(true);
					renderItem(d);
				}
			}
		} else if (source == hideSelectedCmd) {
			TreeNode a = getSelectedNode();
			if (a.userData instanceof String) {
				int size = a.childCount();
				for (int i = 0; i < size; i++) {
					TreeNode d = a.getChild(i);
					TreeItem item = (TreeItem)d.userData;	
					((AbstractAnnotation)item.data).setVisible(false);
					renderItem(d);
				}
			}
		} else if (source == showAllCmd) {
			// Show all and hide all affect only the nodes currently visible that hold items, so
			// items excluded by the filter are left unchanged.
			for (TreeNode a : getVisibleNodes()) {
				if (a.userData instanceof TreeItem) {
					TreeItem item = (TreeItem)a.userData;	
					((AbstractAnnotation)item.data).setVisible(true);
					renderItem(a);
				}
			}
		} else if (source == hideAllCmd) {
			for (TreeNode a : getVisibleNodes()) {
				if (a.userData instanceof TreeItem) {
					TreeItem item = (TreeItem)a.userData;	
					((AbstractAnnotation)item.data).setVisible(false);
					renderItem(a);
				}
			}
		}
		else {	
			super.onEvent(source);
		}
	}

	public void setFilter(String a) {
		filter = a;
		loadItems();
	}
	
	protected abstract void loadItems(); 

	protected boolean isItemVisible(TreeItem item) {
		return ((AbstractAnnotation)item.data).isVisible();
	}
	
	protected void setItemTitle(TreeItem item, String title) {
		item.name = title;
		item.label = title;
	}	
	
	/**
	 * Flips the annotation's visibility and redraws the node, and always reports the click as
	 * handled.
	 */
	public boolean toggleVisibility(TreeNode tn) {
		TreeItem item = (TreeItem)tn.userData;
		Annotation data = (AbstractAnnotation)item.data;
		data.setVisible(!data.isVisible());
		renderItem(tn);	
		return true;
	}
	
	/**
	 * Rebuilds the primary menu for the selection. An item gets edit buttons while editing, plus
	 * refresh, in view mode 2. A group gets show and hide of its children, plus rename while
	 * editing, in view mode 1.
	 */
	@Override
	public void onPreShow() {
		closePrimary();
		if ((getSelectedNode().userData instanceof TreeItem)) {
			if (dataSource.isEditing()) {
				addToPrimary(moveButton);
				addToPrimary(renameButton);
				addToPrimary(deleteButton);
			}
			addToPrimary(refreshButton);
			primarySession.setViewMode(2);
		} else {
			addToPrimary(showSelectedCmd);
			addToPrimary(hideSelectedCmd);
			if (dataSource.isEditing()) {
				addToPrimary(renameButton);
			}
			primarySession.setViewMode(1);
		}
		super.onPreShow();
	}		
	
	@Override
	public void notifyChanged() {
		
	}
	
	/**
	 * With nothing checked the menu stays empty. Rename is offered only when exactly one node is
	 * checked.
	 */
	@Override
	public void onSelectionUpdate() {
		getPrimaryRoot().clearItems();
		Vector nodes = getCheckedNodes();		
		if ((nodes==null) || (nodes.size() == 0)) {
			return;
		} else {
			addToPrimary(moveButton);
			if (nodes.size() == 1) {
				addToPrimary(renameButton);
			}
			addToPrimary(deleteButton);
			addToPrimary(refreshButton);
			return;
		}
	}		
	
	@Override
	protected boolean canDelete(TreeItem item) {
		return true;
	}

	/**
	 * Moving into a group retitles the item with the group name, and the move is always allowed.
	 */
	@Override
	protected boolean canMoveItem(TreeItem item, String group) {
		setItemTitle(item, group);
		return true;
	}
	
	/**
	 * Holds the row node it was created for, so a click toggles that row's annotation.
	 */
	class ToggleListener implements ClickListener {
		
		String label = null;
		TreeNode item = null;
		
		ToggleListener(String a, TreeNode b) {
			label = a;
			item = b;
		}
		
		@Override
		public boolean onClick(int x, int y) {
			return toggleVisibility(item);
		}		
				
	}
}
