/*
 * A node in a menu tree. Each item keeps a lazily created child Vector and a parent link, plus the
 * focus and scroll state used to page through its own children. The add and insert methods set the
 * child's parent. moveUp and moveDown move focus while keeping it inside a window of pageSize rows
 * that starts at scrollOffset, and they skip separators, disabled items and hidden items. clone()
 * and copyChildrenFrom() together copy a whole subtree.
 */
package app.ui2;

import app.GameEngine;
import app.util.IntRect;

import java.util.Vector;

public class MenuItem extends NamedItem {

	/**
	 * Null until the first add. getItemCount() and hasChildren() allow null, but getItem,
	 * getCurrentItem, moveUp, moveDown, moveFocusTo and removeItem dereference it directly.
	 */
	public Vector<MenuItem> children = null;
	public MenuItem parent = null;
	public MenuItem sibling = null;
	boolean checked = false;
	boolean enabled = true;
	boolean visible = true;
	public boolean selectable = true;
	public String hint = null;
	public Vector extras = null;
	public IntRect padding = new IntRect();
	public IntRect margin = new IntRect();
	/**
	 * Visible rows are scrollOffset through scrollOffset + pageSize - 1. Navigation keeps
	 * focusIndex inside that range.
	 */
	public int focusIndex = 0;
	public int scrollOffset = 0;
	public int pageSize = 8;
	public final String checkedMark = " √ ";

	public MenuItem(long id, String name) {
		// Names are trimmed on construction, so a null name throws NullPointerException.
		super(id, name.trim());
	}

	public MenuItem(long id, String name, MenuItem parent) {
		super(id, name.trim());
		this.parent = parent;
	}

	public MenuItem(long id, String name, MenuItem parent, Listener listener) {
		super(id, name.trim(), listener);
		this.parent = parent;
	}

	public MenuItem(String name) {
		super(name.trim());
	}

	/**
	 * Deep copy: another needs non-null children. Clones carry no children, so
	 * deeper levels are copied by the recursion.
	 */
	public void copyChildrenFrom(MenuItem another) {
		MenuItem item;
		if (children != null) {
			children.clear();
		}
		for (MenuItem child : another.children) {
			item = (MenuItem) child.clone();
			item = this.appendItem(item);
			if (child.hasChildren()) {
				item.copyChildrenFrom(child);
			}
		}
	}

	public MenuItem addItem(int id, String name) {
		// This passes false, so children made through addItem and its variants start unselectable,
		// even though the field defaults to true.
		return this.addItemInternal(id, name, false);
	}

	public MenuItem addItemWithHint(int id, String text, String hint) {
		MenuItem i = this.addItem(id, text);
		i.hint = hint;
		return i;
	}

	public MenuItem addItemWithAction(int id, String name, Listener listener) {
		MenuItem item = this.addItem(id, name);
		item.listener = listener;
		return item;
	}

	public MenuItem addItemWithData(int id, String name, Listener listener,
			Object data) {
		MenuItem item = addItem(id, name);
		item.listener = listener;
		item.tag = data;
		return item;
	}

	public MenuItem addItemInternal(int id, String name, boolean selectable) {
		if (this.children == null) {
			children = new Vector<MenuItem>();
		}
		MenuItem item = new MenuItem(id, name, this);
		item.selectable = selectable;
		children.addElement(item);
		return item;
	}

	public MenuItem appendItem(MenuItem item) {
		if (item == null) {
			GameEngine.logTrace("cann't append a null MenuItem ");
			return null;
		}

		// The parent is reassigned even when the item is already present. A duplicate is returned
		// without being added again.
		item.parent = this;
		if (children == null) {
			children = new Vector<MenuItem>();
		}
		item.parent = this;
		if (children.contains(item)) {
			return item;
		} else {
			children.addElement(item);
			return item;
		}
	}

	public void setLabel(String text) {
		this.name = text;
	}

	@Override
	protected Object clone() {
		// Copies only id, name, listener, tag and hint; parent is null, and checked, enabled,
		// visible, children and focus state start at defaults.
		MenuItem item = new MenuItem(id, name, null, listener);
		item.tag = tag;
		item.hint = hint;
		return item;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public MenuItem getCurrentItem() {
		return children.elementAt(focusIndex);
	}

	public MenuItem getItem(int index) {
		return children.elementAt(index);
	}

	public int getItemCount() {
		if (children != null) {
			return children.size();
		}
		return 0;
	}

	public String getDisplayText() {
		String text = this.name;
		// A checked item gets the mark appended after two spaces, for example "Sound" becomes
		// "Sound  √ ".
		text = text + (checked ? "  √ " : "");
		return text;
	}

	public boolean hasChildren() {
		return children != null && children.size() > 0;
	}

	public MenuItem insertItem(int index, MenuItem item) {
		if (children == null) {
			children = new Vector<MenuItem>();
		} else if (children.contains(item)) {
			return item;
		}
		item.parent = this;
		// Valid positions 0..size-1 insert before the current element. Anything else, such as -1
		// or size itself, appends. With 3 children, index 3 appends and index 0 puts the item
		// first.
		if (index >= 0 && index <= children.size() - 1) {
			children.insertElementAt(item, index);
		} else {
			children.addElement(item);
		}
		return item;
	}

	public boolean isChecked() {
		return checked;
	}

	boolean isSeparator() {
		// The comparison is exact, so the name must be just "-". Constructors trim the name, but
		// setLabel() stores text untrimmed.
		if (this.name.equals("-")) {
			return true;
		}
		return false;
	}

	void moveDown() {
		if (focusIndex < children.size() - 1) {
			focusIndex++;
			// Example: pageSize 8, scrollOffset 0, focus moving from 7 to 8 gives 8 - 0 >= 8, so
			// the window shifts to offset 1.
			if (focusIndex - scrollOffset >= pageSize) {
				scrollOffset++;
			}
		}
		MenuItem item = children.elementAt(focusIndex);
		// The recursion keeps stepping until it lands on a separator-free, enabled, visible item.
		// At the last index, focus cannot advance any further.
		if (item.isSeparator() || !item.enabled || !item.visible) {
			moveDown();
		}
	}

	void setFocusIndex(int index) {
		this.focusIndex = index;
	}

	void moveUp() {
		if (this.focusIndex != 0) {
			this.focusIndex--;
			// Moving above the window's top pulls scrollOffset down to the focused row.
			if (this.scrollOffset > this.focusIndex) {
				this.scrollOffset = this.focusIndex;
			}
		}
		MenuItem item = children.elementAt(this.focusIndex);
		if (item.isSeparator() || !item.enabled || !item.visible) {
			moveUp();
		}
	}

	public void clearItems() {
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				MenuItem item = children.elementAt(i);
				// Grandchildren are cleared first, so the whole subtree below this item is
				// emptied.
				item.clearItems();
			}
			this.children.removeAllElements();
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void destroy() {
		if (children != null) {
			// Only direct children are dropped. Their own child lists are left as they are.
			children.removeAllElements();
		}
	}

	public void removeItem(MenuItem view) {
		children.removeElement(view);
	}

	void moveFocusTo(int i) {
		// An index past the end is ignored. scrollOffset grows by at most one per call, even on a
		// longer jump.
		if (i < children.size()) {
			this.focusIndex = i;
			if (this.focusIndex - this.scrollOffset >= this.pageSize) {
				this.scrollOffset++;
			}
		}
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setPadding(int i, int j, int k, int l) {
		padding.setBounds(i, j, k, l);
	}
}
