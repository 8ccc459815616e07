/*
 * Shows a node's value in an option dialog titled with the node's name; when clickable, two items
 * open confirm dialogs to edit the value or the name. The ids 1 and 0 that onEvent passes route
 * each edited string back through onConfirm to the matching node field and on-screen text.
 */
package app.track3;

import app.GameEngine;
import app.ui2.Listener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui3.OptionDialog;
import app.util.Node;
import ui.dialog.ConfirmDialog;
import ui.dialog.ConfirmListener;

public class PrinterMenuNode extends OptionDialog implements Listener, ConfirmListener {
  MenuItem printItem = new MenuItem(GameEngine.getLocalizedString(410));
  MenuItem nameItem = new MenuItem(GameEngine.getLocalizedString(372));
  Node source;

  public PrinterMenuNode(Node root, boolean clickable) {
    super(root.getName());
    this.source = root;
    if (clickable) {
      addItem(printItem);
      addItem(nameItem);
    }

    addRootNode(root.getValue(), null);
    setEmptyText(GameEngine.getLocalizedString(411));
    setShowAll(false);
  }

  @Override
  public boolean onConfirm(int id, String data, Object obj) {
    // Null data leaves node and display unchanged, yet still returns true.
    if (data == null) {
      return true;
    }
    switch (id) {
      // Id 0 comes from nameItem.
      case 0:
        source.setName(data);
        setTitle(data);
        break;
      // Id 1 comes from printItem, whose dialog edits the value.
      case 1:
        source.setValue(data);
        setTextAt(0, data);
        break;
    }
    return true;
  }

  /**
   * Handles selection of the menu items.
   *
   * @param item The item that was interacted with.
   */
  @Override
  public void onEvent(NamedItem item) {
    if (item == printItem) {
      ConfirmDialog dialog = new ConfirmDialog(GameEngine.getLocalizedString(937), source.getValue(), this, this,
          1, GameEngine.getLocalizedString(115));
      GameEngine.registerScene(dialog);
    } else if (item == nameItem) {
      ConfirmDialog dialog = new ConfirmDialog(GameEngine.getLocalizedString(384), source.getName(), this, this,
          0, GameEngine.getLocalizedString(115));
      GameEngine.registerScene(dialog);
    } else {
      super.onEvent(item);
    }
  }
}
