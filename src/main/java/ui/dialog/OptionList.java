package ui.dialog;

import java.util.List;

import app.ui2.TreeNode;
import app.ui3.OptionDialog;
import app.util.FileUtil;
import app.util.Pair;

/**
 * A dialog listing choices, one row each. Choosing a row hands its index and value to the
 * listener as onConfirmed(requestCode, index, value) and closes the list (with autoClose off, only
 * when the listener answers true); cancelling calls onClosed(requestCode). A row's value is its
 * text, or for a Pair the first element (the second is the text), or the text when the first is null.
 */
public class OptionList extends OptionDialog implements SelectionListener2 {
	public int requestCode = 0;
	public int maxHeight = Integer.MAX_VALUE;
	public boolean autoClose = true;
	public int listMode = 0;
	SelectionListener2 choiceListener = null;

	public OptionList(String title) {
		super(title, null);
		setListener(this, 0);
	}

	public OptionList(String title, String[] items, int selected, SelectionListener2 listener) {
		this(title, items, selected, listener, false);
	}

	public OptionList(String title, String[] items, int selected, SelectionListener2 listener, boolean multiSelect) {
		this(title);
		choiceListener = listener;
		autoClose = !multiSelect;
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				addItem(items[i], items[i], i == selected);
			}
		}
	}

	public OptionList(String title, String[] items, String selected, SelectionListener2 listener) {
		this(title, items, indexOf(items == null ? null : java.util.Arrays.asList(items), selected), listener);
	}

	public OptionList(String title, List items, int selected, SelectionListener2 listener) {
		this(title, items, selected, listener, false);
	}

	public OptionList(String title, List items, int selected, SelectionListener2 listener, boolean multiSelect) {
		this(title);
		choiceListener = listener;
		autoClose = !multiSelect;
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				Object item = items.get(i);
				if (item instanceof Pair) {
					Pair pair = (Pair) item;
					String text = String.valueOf(pair.second);
					addItem(text, pair.first != null ? pair.first : text, i == selected);
				} else {
					addItem(String.valueOf(item), item, i == selected);
				}
			}
		}
	}

	public OptionList(String title, List items, String selected, SelectionListener2 listener) {
		this(title, items, indexOf(items, selected), listener);
	}

	/** A history string: entries joined by '|', most recent first. */
	public OptionList(String title, String joined, int selected, SelectionListener2 listener) {
		this(title, joined == null ? null : FileUtil.split('|', joined), selected, listener);
	}

	/** Entries joined by '|'; with pairs they alternate value and text, as "0|text|1|text". */
	public OptionList(String title, String joined, boolean pairs, String selected, SelectionListener2 listener) {
		this(title, toList(joined, pairs), selected, listener);
	}

	static List toList(String joined, boolean pairs) {
		List items = new java.util.ArrayList();
		String[] parts = joined == null ? new String[0] : FileUtil.split(joined, '|');
		for (int i = 0; i < parts.length; i += pairs ? 2 : 1) {
			items.add(pairs ? new Pair(parts[i], i + 1 < parts.length ? parts[i + 1] : parts[i]) : parts[i]);
		}
		return items;
	}

	static int indexOf(List items, String text) {
		if (items != null && text != null) {
			for (int i = 0; i < items.size(); i++) {
				Object item = items.get(i);
				Object label = item instanceof Pair ? ((Pair) item).second : item;
				if (text.equals(String.valueOf(label))) {
					return i;
				}
			}
		}
		return -1;
	}

	public void setAutoConfirm(boolean autoConfirm) {
		autoClose = autoConfirm;
	}

	public void resetList() {
		resetTree();
	}

	public TreeNode addItem(String text, Object value, boolean selected) {
		TreeNode node = addNode(text, value);
		if (selected) {
			pickNode(node);
		}
		return node;
	}

	@Override
	public boolean onConfirmed(int id, int index, Object value) {
		if (choiceListener != null) {
			return choiceListener.onConfirmed(requestCode, index, value) || autoClose;
		}
		return autoClose;
	}

	@Override
	public void onClosed(int id) {
		if (choiceListener != null) {
			choiceListener.onClosed(requestCode);
		}
	}

	@Override
	public boolean canCancel() {
		boolean cancel = super.canCancel();
		if (cancel) {
			onClosed(requestCode);
		}
		return cancel;
	}

	@Override
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, Math.min(h, maxHeight));
	}
}
