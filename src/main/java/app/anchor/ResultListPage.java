/*
 * Dialog that lists anchor search results and lets the user put them on the map or pick one. A
 * search page creates it and fills it through addAnchor, and each node keeps its Anchor in
 * userData for the handlers to read back. Without a chosen-listener it offers open-all and, unless
 * runState is 2, a navigation menu. With a listener it offers a select action that reports the
 * anchor and closes the parent scene. DeviceView widgets it creates are tracked in openedItems and
 * detached by closeItems, which dispose also runs.
 */
package app.anchor;

import app.GameEngine;
import app.GeoPoint;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.map.NavigationLauncher;
import app.overlay.InfoPopup;
import app.poi.SceneHost;
import app.poi.Widget;
import app.ui2.MenuHandler;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import app.ui3.Dismissable;
import app.ui3.OptionDialog;
import app.util.FileUtil;
import app.view.DeviceView;

import java.util.Vector;

// 查询结果列表页
public class ResultListPage
        extends OptionDialog implements MenuHandler, ResponseListener {
    /**
     * Scene re-registered when this dialog is cancelled and closed after a selection.
     */
    Dismissable parent;
    final MenuItem toolbarButton = new MenuItem(GameEngine.getLocalizedString(51));
    final MenuItem addButton = new MenuItem(GameEngine.getLocalizedString(104));
    final MenuItem openAllButton = new MenuItem(GameEngine.getLocalizedString(8));
    final MenuItem selectButton = new MenuItem(GameEngine.getLocalizedString(12));
    /**
     * Holds only the DeviceView widgets this page created; views that already existed on the map
     * are never recorded, so closeItems leaves them in place.
     */
    Vector openedItems = new Vector();
    ItemChosenListener callback;

    public ResultListPage(Dismissable previousScene, ItemChosenListener chosenListener) {
        super(GameEngine.getLocalizedString(748));
        callback = null;
        parent = previousScene;
        addActionMenuItem(addButton);
        callback = chosenListener;

        // A null listener means browse mode; a non-null one means the page is used to pick an
        // anchor for the caller.
        if (chosenListener == null) {
            if (GameEngine.runState != 2) {
                NavigationLauncher.PointSource locationProvider = new NavigationLauncher.PointSource() {
                    @Override
                    public GeoPoint getPoint() {
                        // Runs when the navigation menu asks for a point, so it uses whichever
                        // node is selected at that moment, not at construction.
                        return ((Anchor) ResultListPage.this.getSelectedNode().userData).location.clone();
                    }
                };
                NavigationLauncher.showNavMenu(getActionMenuRoot(), locationProvider);
            }
            addItem(openAllButton);
        } else {
            addActionMenuItem(selectButton);
            addItem(selectButton);
        }
    }

    @Override
    public void onComplete(Request request) {
        // Clears any pending message before showing the result or the failure text.
        GameEngine.showMessage(null);
        if (request.sent) {
            JsonItem json = request.parseResponse();
            String routeUrl = json.getStringAt(1);
            FileUtil.openStream(routeUrl, -1);
        } else {
            FileUtil.showMessage(GameEngine.getLocalizedString(749));
        }
    }

    @Override
    public void dispose() {
        // Detaches the page's own widgets before the superclass tears down the dialog.
        closeItems();
        super.dispose();
    }

    @Override
    public void updateView() {
    }

    @Override
    public void onEvent(NamedItem eventItem) {
        if (eventItem == addButton) {
            // With no nodes there is no selected node to cast, so the action is ignored.
            if (getNodeCount() <= 0) {
                return;
            }
            Anchor result = (Anchor) getSelectedNode().userData;
            if (GameEngine.getNetworkManager().isHidden()) {
                GameEngine.getNetworkManager().setVisible(false);
            }
            InfoPopup popup = (InfoPopup) GameEngine.getResourceCache().get(InfoPopup.class);
            if (popup.isShowing()) {
                popup.setContent(null);
            }
            GameEngine.getNetworkManager().setSelection(result.location);
            // A widget already shown for this anchor id (kind 3) is reused; only a newly created
            // one is added to openedItems.
            DeviceView deviceView = (DeviceView) GameEngine.getNetworkManager().findWidget(result.anchorId, 3);
            if (deviceView == null) {
                deviceView = new DeviceView(result);
                deviceView.setChildPanelVisible(true);
                deviceView.updateLayout();
                deviceView.zOrder = 100;
                GameEngine.getNetworkManager().addWidget(deviceView);
                openedItems.addElement(deviceView);
            }
            if (owner == null) {
                deviceView.setChildPanelVisible(true);
            } else {
                deviceView.setChildPanelVisible(false);
                deviceView.listener = this;
            }
        } else if (eventItem == openAllButton) {
            if (getNodeCount() <= 0) {
                return;
            }
            openItems(true);
        } else if (eventItem == selectButton) {
            if (getNodeCount() > 0) {
                Anchor result = (Anchor) getSelectedNode().userData;
                // A true return also detaches the widgets opened from this page; the parent is
                // closed whatever the callback returns.
                if (callback.onItemChosen(result.anchorId, result.name, result.location)) {
                    closeItems();
                }
                parent.close();
            }
            // Returning here skips the UI-manager registration that the add and open-all branches
            // reach at the end.
            return;
        } else {
            super.onEvent(eventItem);
            return;
        }
        GameEngine.registerUiManager();
    }

    @Override
    public boolean canCancel() {
        // Puts the parent scene back before allowing the cancel.
        GameEngine.registerScene(parent);
        return true;
    }

    /**
     * Builds one list node: the name row, then a tel row and an address row only when those
     * strings are non-null and non-empty.
     */
    public void addAnchor(Anchor anchorItem) {
        TreeNode node = new TreeNode();
        node.addItemAt(null, 0, anchorItem.name, 0, -1, -1, true);
        String tel = anchorItem.tel;
        if (tel != null && !"".equals(tel)) {
            node.addItemAt(null, 1, GameEngine.getLocalizedString(205) + "：" + anchorItem.tel, 0, 8421520, -1, true);
        }
        String addr = anchorItem.addr;
        if (addr != null && !"".equals(addr)) {
            node.addItemAt(null, 1, GameEngine.getLocalizedString(28) + "：" + anchorItem.addr, 0, 8421520, -1, true);
        }
        node.deselect();
        // The other handlers cast userData back to Anchor, so every node added here must carry its
        // anchor.
        node.userData = anchorItem;
        addNode(node);
    }

    void closeItems() {
        SceneHost iNetworkManager = GameEngine.getNetworkManager();
        for (int i = 0; i < openedItems.size(); i++) {
            iNetworkManager.detachWidget((Widget) openedItems.elementAt(i));
        }
        openedItems.removeAllElements();
    }

    /**
     * True shows a widget for every listed anchor and passes all their locations to the map; false
     * detaches the page's widgets. A repaint is requested in both cases.
     */
    public void openItems(boolean openAll) {
        if (openAll) {
            // Filled in list order, so points[i] is the location of node i; for three results the
            // map receives three points.
            GeoPoint[] points = new GeoPoint[getNodeCount()];
            for (int i = 0; i < getNodeCount(); i++) {
                Anchor anchor = (Anchor) getNodeAt(i).userData;
                DeviceView view = (DeviceView) GameEngine.getNetworkManager().findWidget(anchor.anchorId, 3);
                if (view == null) {
                    view = new DeviceView(anchor);
                    view.updateLayout();
                    view.setChildPanelVisible(true);
                    view.zOrder = 100;
                    openedItems.addElement(view);
                    GameEngine.getNetworkManager().addWidget(view);
                }
                view.setChildPanelVisible(true);
                points[i] = anchor.location;
            }
            GameEngine.getNetworkManager().setItems(points);
        } else {
            closeItems();
        }
        GameEngine.requestRepaint();
    }


}
