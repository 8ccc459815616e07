package ui.dialog;

import java.util.Hashtable;

import app.ui2.TreeNode;
import app.ui3.OptionDialog;

/**
 * A progress list: one row per step, each kept under an id so that later calls can rewrite its
 * text or mark it as done or failed.
 */
public class IdentifiedItemList extends OptionDialog {
	Hashtable<Long, TreeNode> entries = new Hashtable<Long, TreeNode>();
	long lastId = 0;

	public IdentifiedItemList(String title) {
		super(title, null);
	}

	/** Adds a row without an id. */
	public TreeNode addEntry(String text) {
		TreeNode node = addNode(text, null);
		selectLast();
		return node;
	}

	public TreeNode addEntryWithId(String text, long id) {
		TreeNode node = addEntry(text);
		node.userData = Long.valueOf(id);
		entries.put(Long.valueOf(id), node);
		if (id > lastId) {
			lastId = id;
		}
		return node;
	}

	/** Rewrites the row with this id; id 0 or an unknown id adds a new row. Returns the row's id. */
	public long setEntry(String text, long id) {
		TreeNode node = id == 0 ? null : entries.get(Long.valueOf(id));
		if (node == null) {
			if (id == 0) {
				id = ++lastId;
			}
			addEntryWithId(text, id);
		} else {
			setNodeText(node, text);
		}
		return id;
	}

	public void markEntry(long id, boolean ok) {
		TreeNode node = entries.get(Long.valueOf(id));
		if (node != null) {
			node.checked = ok;
			node.setShowIcon(true);
			invalidate();
		}
	}

	@Override
	public void resetTree() {
		entries.clear();
		super.resetTree();
	}
}
