/*
 * Edits a comma-separated list of paths as checkbox rows, adding entries picked from a file
 * browser and removing the checked ones. Incoming paths are shown relative to the image cache
 * directory. commit turns relative rows back into cache paths, joins them with commas and hands
 * the result to the listener given at construction. That is how an InputField receives its new
 * value.
 */
package app.ui3;

import app.util.FileUtil;
import app.GameEngine;
import app.filebrowser.FileBrowserScreen;
import app.filebrowser.SelectionListener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import java.util.Vector;

public class SelectionPanel extends ItemPanel implements SelectionListener {
    MenuItem addButton = new MenuItem("");
    MenuItem removeButton = new MenuItem(GameEngine.getLocalizedString(7));
    String browsePath = null;
    String filter = null;
    SelectionListener listener = null;
    boolean multiSelect = false;

    public SelectionPanel(SelectionListener listener, String label, String items, String rootPath, String defaultPath, boolean isCheckList) {
        super(null, label);
        // Empty segments are skipped, and each row starts unchecked.
        String[] parts = items.split(",");
        multiSelect = isCheckList;
        int i = 0;
        for (; i < parts.length; ++i) {
            if (!parts[i].equals("")) {
                if (parts[i].startsWith(GameEngine.getImageCacheDir())) {
                    parts[i] = parts[i].substring(GameEngine.getImageCacheDir().length());
                }
                TreeNode n = addNodeAtLevel(0, parts[i], null);
                applyNodeColors(n, normalStyle, normalStyle);
            }
        }
        addMenuItem(addButton);
        showPlusButton();
        addItem(removeButton);
        this.listener = listener;
        this.browsePath = rootPath;
        this.filter = defaultPath;
    }

    @Override
    public void commit() {
        Vector<TreeNode> v = getRenderedNodes();
        String result = null;
        for (int i = 0; i < v.size(); ++i) {
            String path = v.elementAt(i).getText();
            // relative paths are resolved against the image cache directory
            if (path.charAt(0) != '/' && (path.length() == 1 || path.charAt(1) != ':')) {
                path = GameEngine.getImageCacheDir() + path;
            }
            if (result == null) {
                result = path;
            } else {
                result += "," + path;
            }
        }
        // With no rows, the listener receives null.
        listener.onSelect(result);
    }

    @Override
    public void onEvent(NamedItem item) {
        if (item == removeButton) {
            Vector<TreeNode> v = getRenderedNodes();
            // Walking backwards means that, should the vector shrink on removal, no row still to
            // be checked changes index.
            for (int i = v.size() - 1; i >= 0; --i) {
                TreeNode n = v.elementAt(i);
                if (isSelected(n)) {
                    removeNode(n);
                }
            }
        } else if (item == addButton) {
            FileBrowserScreen fsb = new FileBrowserScreen(null, this, GameEngine.getLocalizedString(838), browsePath, true, filter);
            if (multiSelect) {
                // Directory picking is enabled only in multi-select mode.
                fsb.enableDirectorySelect();
            }
            GameEngine.registerScene(fsb);
        } else {
            super.onEvent(item);
        }
    }

    @Override
    public boolean onSelect(String item) {
        // The browser returns several picks separated by '|'. Each is made cache-relative and
        // added as an unchecked row unless a visible row already has the same text.
        String[] paths = FileUtil.split(item, '|');
        int i = 0;
        for (; i < paths.length; ++i) {
            String p = paths[i];
            if (p.startsWith(GameEngine.getImageCacheDir())) {
                p = p.substring(GameEngine.getImageCacheDir().length());
            }
            boolean exists = false;
            for (int j = 0; j < getVisibleNodeCount(); ++j) {
                TreeNode n = getVisibleNode(j);
                if (n.getText().equals(p)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) addOption(0, p, null, false, 0);
        }
        return true;
    }
}
