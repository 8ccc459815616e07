/*
 * Builds a tree-shaped options dialog whose rows act as checkboxes, radio buttons or collapsible
 * group headings, and writes their state back to LabelProvider tables. A row's state lives only in
 * which icon object it holds. Toggling swaps one icon field for another, and styleKind and
 * isSelected read the state back by comparing icons. The ok button toggles the current row, while
 * the cancel button and closing the options both call commit first. Subclasses can react through
 * the empty onItemActivated and onItemChanged hooks.
 */
package app.ui3;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.poi.LabelProvider;
import app.ui2.Icons;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import app.util.Pair;
import java.util.Vector;

public class ItemPanel extends OptionDialog {
    protected MenuItem cancelButton = new MenuItem(GameEngine.getLocalizedString(115));
    MenuItem okButton = new MenuItem(GameEngine.getLocalizedString(119));
    /**
     * The icons double as state markers: selectedStyle and normalStyle are the checked and
     * unchecked checkbox, and leafStyle and branchStyle are the checked and unchecked radio.
     */
    BitmapHolder selectedStyle;
    BitmapHolder normalStyle;
    BitmapHolder leafStyle;
    BitmapHolder branchStyle;
    BitmapHolder headerStyle;

    public ItemPanel(Dismissable parent, String title) {
        super(title, parent);
        showIndent = true;
        addToSecondary(okButton);
        try {
            selectedStyle = Icons.checkedIcon;
            normalStyle = Icons.uncheckedIcon;
            leafStyle = Icons.radioCheckedIcon;
            branchStyle = Icons.radioUncheckedIcon;
            headerStyle = Icons.blankIcon;
        } catch (Exception ex) {
            // A failure while reading the shared icons is logged and construction continues.
            GameEngine.logError(-1226, ex);
        }
        addItem(cancelButton);
        setShowAll(false);
    }

    // writes the checked state of every table-backed node back to its table
    public void commit() {
        Vector<TreeNode> v = getRenderedNodes();
        for (int i = 0; i < v.size(); ++i) {
            TreeNode n = v.elementAt(i);
            // Only nodes built by addFromNode carry a Pair of table and Integer index; rows with
            // any other user data are skipped.
            Object o = n.userData;
            if (o != null && (o instanceof Pair)) {
                Pair p = (Pair) o;
                if (p.first instanceof LabelProvider) {
                    LabelProvider lp = (LabelProvider) p.first;
                    int idx = ((Integer) p.second).intValue();
                    lp.setRange(idx, isSelected(n) ? 1 : 0);
                }
            }
        }
    }

    public void onItemActivated(TreeNode selected) {
    }

    public void resetExpansion() {
        for (int i = 0; i < getVisibleNodeCount(); ++i) {
            TreeNode n = getVisibleNode(i);
            if (n.level == 0) {
                n.expand();
            }
        }
    }

    @Override
    public void onEvent(NamedItem item) {
        if (item == okButton) {
            TreeNode n = getSelectedNode();
            if (n != null) {
                // Header rows are created with selected set, so pressing ok on them activates the
                // row instead of toggling it.
                if (n.selected) {
                    onItemActivated(n);
                    return;
                } else {
                    if (n.getIcon() == selectedStyle) {
                        n.setIcon(normalStyle);
                    } else if (n.getIcon() == normalStyle) {
                        n.setIcon(selectedStyle);
                    } else if (n.getIcon() == branchStyle) {
                        // radio item: clear the other checked items of the same group
                        if (n.level == 0) {
                            for (int i = 0; i < getVisibleNodeCount(); ++i) {
                                TreeNode s = getVisibleNode(i);
                                if (s.level == 0 && s.getIcon() == leafStyle) {
                                    s.setIcon(branchStyle);
                                }
                            }
                        } else {
                            Vector v = n.getParent().getChildren();
                            for (int i = 0; i < v.size(); ++i) {
                                TreeNode s = (TreeNode) v.elementAt(i);
                                if (s.getIcon() == leafStyle) {
                                    s.setIcon(branchStyle);
                                }
                            }
                        }
                        n.setIcon(leafStyle);
                    } else if (n.getIcon() == TreeNode.collapseIcon) {
                        n.setIcon(TreeNode.expandIcon);
                    } else if (n.getIcon() == TreeNode.expandIcon) {
                        n.setIcon(TreeNode.collapseIcon);
                    }
                }
                onItemChanged(n);
                invalidate();
            }
        } else if (item == cancelButton) {
            // Choices are written back to their tables before the dialog is cancelled.
            commit();
            cancel();
        } else {
            super.onEvent(item);
        }
    }

    @Override
    public boolean canCancel() {
        return super.canCancel();
    }

    @Override
    public boolean canCloseOptions() {
        // Committing here means that closing the options saves the choices just as the cancel
        // button does.
        commit();
        return super.canCloseOptions();
    }

    @Override
    public void onShown() {
        if (getSelectedIndex() >= 0) {
            // Keeps the ok button's check mark in step with the row that is selected when the
            // dialog appears.
            okButton.setChecked(isSelectedAt(getSelectedIndex()));
        }
        super.onShown();
    }

    public TreeNode addOption(int level, String text, Object data, boolean checked, int kind) {
        // Checked rows start expanded.
        TreeNode node = createItem(level, text, data, checked, kind, false);
        if (checked) {
            node.expanded = true;
        }
        return node;
    }

    public TreeNode addItem(int level, String text, Object data, boolean checked, int kind) {
        return addOption(level, text, data, checked, kind);
    }

    public TreeNode createItem(int level, String text, Object data, boolean checked, int kind, boolean header) {
        // Headers are never checked. They get the label flags 0xd0d0d0 and selected set, which
        // makes ok activate them rather than toggle them.
        if (header) checked = false;
        TreeNode node = null;
        // kind 0 is a checkbox, 1 a radio button and 2 a collapsible group heading; any other kind
        // adds nothing and returns null.
        if (kind == 0) {
            node = addNodeAtLevel(level, text, data);
            BitmapHolder style = checked ? selectedStyle : normalStyle;
            if (header) {
                node.setLabelAndFlags(text, 0xd0d0d0);
                node.selected = true;
                style = normalStyle;
            }
            applyNodeColor(node, style);
        } else if (kind == 1) {
            node = addNodeAtLevel(level, text, data);
            if (header) {
                node.setLabelAndFlags(text, 0xd0d0d0);
                node.selected = true;
                applyNodeColor(node, branchStyle);
            } else if (checked) {
                applyNodeColor(node, leafStyle);
                TreeNode parent = node.getParent();
                // A checked radio under a group heading also writes its text into the heading's
                // desc entry, so the heading carries the current choice.
                if (styleKind(parent) == 2) {
                    parent.addSimpleEntry(1, "desc", text, -1, -1, false);
                }
            } else {
                applyNodeColor(node, branchStyle);
            }
        } else if (kind == 2) {
            node = new TreeNode();
            node.userData = data;
            node.level = level;
            node.setIcon(TreeNode.collapseIcon);
            // A group heading shows its text followed by a colon and starts collapsed with an
            // empty desc entry.
            node.addItemAt("name", 0, text + ":", 0, -1, -1, false);
            node.addItemAt("desc", 0, "", 0, -1, -1, false);
            addNodeInternal(node);
            node.expanded = false;
        }
        return node;
    }

    public void addFromTable(int level, LabelProvider table, int idx, int kind) {
        addFromNode(level, table, idx, kind, false);
    }

    public void addFromNode(int level, LabelProvider table, int idx, int kind, boolean header) {
        // commit later uses this Pair of table and index to write 1 or 0 back; a table value of
        // exactly 1 starts the row checked.
        createItem(level, table.labelAt(idx), new Pair(table, new Integer(idx)), table.valueAt(idx) == 1, kind, header);
    }

    /**
     * Returns 0 for checkbox icons, 1 for radio icons and 2 for anything else, such as group
     * headings.
     */
    public int styleKind(TreeNode node) {
        if (node.getIcon() == selectedStyle || node.getIcon() == normalStyle) {
            return 0;
        }
        if (node.getIcon() == leafStyle || node.getIcon() == branchStyle) {
            return 1;
        }
        return 2;
    }

    public boolean isSelectedAt(int index) {
        return (getVisibleNode(index).getIcon() == selectedStyle) || (getVisibleNode(index).getIcon() == leafStyle);

    }

    public boolean isSelected(TreeNode node) {
        // True only for a checked checkbox or a checked radio.
        return (node.getIcon() == selectedStyle) || (node.getIcon() == leafStyle);
    }

    public void onItemChanged(TreeNode n) {

    }
}
