/*
 * Builds a list of checkable items from "caption|key|default|index" strings. Each item starts
 * checked when its stored int setting equals 1 and keeps its key and default as userData.
 * saveItems writes back every item whose checked state differs from the stored value, and it runs
 * on the cancel button, canCancel and canCloseOptions. While the engine reports quitting,
 * onItemChanged applies each toggle at once or hands it to the listener.
 */
package app.layers;

import app.GameEngine;
import app.map4.SelectionListener;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import app.ui3.ItemPanel;
import app.util.FileUtil;

import java.util.Vector;

// Lists on/off settings and stores the values the user changes.
public class SettingsScreen extends ItemPanel {
    SelectionListener changeListener;

    public SettingsScreen(String title, String[] topics, SelectionListener cl) {
        super(null, title);
        changeListener = cl;
        loadItems(topics);
        setListener(this);
    }

    public void loadItems(String[] topics) {
        for (int i = 0; i < topics.length; i++) {
            // each entry has four parts: caption|setting key|default value|index
            Vector<String> sa = FileUtil.split('|', topics[i]);
            String caption = sa.elementAt(0);
            // The third part is parsed as the fallback, so a non-numeric part throws
            // NumberFormatException. For example, "Sound|snd|1|0" with nothing stored reads 1, so
            // the item starts checked.
            int v = GameEngine.getIntSetting(sa.get(1), Integer.parseInt(sa.get(2)));
            int parentIndex = Integer.parseInt(sa.get(3));
            String[] userData = {sa.get(1), sa.get(2)};
            // the item is checked when the stored value is 1
            addItem(parentIndex, caption, userData, v == 1, 0);
        }
        // resetExpansion runs once, after all items have been added.
        resetExpansion();
    }

    void saveItems() {
        boolean changed = false;
        for (int i = 0; i < getItemCount(); i++) {
            TreeNode ti = getItem(i);
            String[] values = (String[]) ti.userData;
            int v = GameEngine.getIntSetting(values[0], Integer.parseInt(values[1]));
            // A checked item maps to 1 and an unchecked one to 0. Only keys whose value differs
            // are written.
            int newV = isSelected(ti) ? 1 : 0;
            if (v != newV) {
                GameEngine.applySetting(values[0], newV);
                changed = true;
            }
        }
        // The listener is told once per save, however many keys changed, and is skipped when it is
        // null.
        if (changed) {
            if (changeListener != null) {
                changeListener.onDismiss();
            }
        }
    }

    @Override
    public void onEvent(NamedItem src) {
        if (src == cancelButton) {
            saveItems();
            // Settings are saved before the host is destroyed, so no change is lost on close.
            getHost().destroy();
        } else {
            super.onEvent(src);
        }
    }

    @Override
    public boolean canCancel() {
        saveItems();
        return super.canCancel();
    }

    @Override
    public boolean canCloseOptions() {
        saveItems();
        return true;
    }

    @Override
    public void onItemChanged(TreeNode ti) {
        if (GameEngine.isQuitting()) {
            String[] values = (String[]) ti.userData;
            int v = GameEngine.getIntSetting(values[0], Integer.parseInt(values[1]));
            int newV = isSelected(ti) ? 1 : 0;
            if (v != newV) {
                // With no listener the value is written at once. With a listener it is passed to
                // onChoose instead and not written here.
                if (changeListener == null) {
                    GameEngine.applySetting(values[0], newV);
                } else {
                    changeListener.onChoose(values[0], newV);
                }
            }
        }
        super.onItemChanged(ti);
    }

}
