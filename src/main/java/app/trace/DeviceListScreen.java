/*
 * Shows the tracked devices as a list of tree rows. Each row holds a FirmwareVersion from the
 * shared TrackingManager and is drawn by updateRow with an icon, a lock flag, voltage, age, name
 * and bearing with distance. The constructor loads every stored device through loadItems and
 * registers the screen as a TrackingManager listener; onDestroyed unregisters it. Listener
 * callbacks fired by TraceController redraw either the one row whose device major matches or every
 * visible row. Menu actions hand polling, syncing, importing and deleting to TraceController, and
 * recordTouchTime limits how often rows are redrawn.
 */
package app.trace;

import app.GeoPoint;
import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.map4.FirmwareVersion;
import app.tracking.PoiListener;
import app.tracking.TrackingManager;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import app.ui3.OptionDialog;
import app.util.DateUtil;
import app.util.FileUtil;
import app.util.GeoFormat;
import app.protocol.UdpClient;
import ui.Component;
import ui.dialog.ConfirmDialog;
import ui.dialog.ConfirmListener;

import java.util.Enumeration;
import java.util.Vector;

public class DeviceListScreen extends OptionDialog implements PoiListener {
    final int stateIdle;
    final int stateActive;
    final int stateBusy;
    final int stateError;
    MenuItem addButton;
    MenuItem deleteButton;
    MenuItem editButton;
    MenuItem settingsButton;
    MenuItem pollButton;
    MenuItem importButton;
    MenuItem addByIdButton;
    MenuItem refreshButton;
    BitmapHolder flagIcon;
    TrackingManager traceStoreRef;
    TraceController traceController;
    BitmapHolder questionIcon;
    BitmapHolder arrowsIcon;
    /**
     * Engine-clock times of the last recent-only redraw and the last full redraw; both start at
     * construction so the first touch does not trigger a redraw at once.
     */
    long lastPollTime;
    long lastRefreshTime;

    public DeviceListScreen() {
        super(GameEngine.getLocalizedString(1259), null);

        this.stateIdle = 0;
        this.stateActive = 1;
        this.stateBusy = 2;
        this.stateError = 3;
        this.addButton = new MenuItem(GameEngine.getLocalizedString(3));
        this.deleteButton = new MenuItem(GameEngine.getLocalizedString(7));
        this.editButton = new MenuItem(GameEngine.getLocalizedString(51));
        this.settingsButton = new MenuItem(GameEngine.getLocalizedString(876));
        this.pollButton = new MenuItem(GameEngine.getLocalizedString(773));
        this.importButton = new MenuItem(GameEngine.getLocalizedString(692));
        this.addByIdButton = new MenuItem(GameEngine.getLocalizedString(25));
        this.refreshButton = new MenuItem(GameEngine.getLocalizedString(1010));
        this.flagIcon = null;
        // The store is fetched before loadItems and addListener below, which both depend on it.
        this.traceStoreRef = (TrackingManager) GameEngine.getResourceCache().get(TrackingManager.class);
        this.traceController = TraceController.getInstance();
        // Both icons are scaled to four line heights; updateRow shows questionIcon for tag 1,
        // which sendUpdates sets while a poll is outstanding, and arrowsIcon for tag 2, which
        // updateSignal sets.
        this.questionIcon = GameEngine.createScaledImage("images/question.png", GameEngine.lineHeight * 4, GameEngine.lineHeight * 4);
        this.arrowsIcon = GameEngine.createScaledImage("images/arrows.png", GameEngine.lineHeight * 4, GameEngine.lineHeight * 4);
        this.lastPollTime = GameEngine.startTime;
        this.lastRefreshTime = GameEngine.startTime;
        this.swipeEnabled = true;
        this.deleteButton.hint = "delete.png";

        addMenuItem(this.refreshButton);
        addMenuItem(this.addByIdButton);
        addMenuItem(this.pollButton);
        addMenuItem(this.importButton);
        try {
            // A failed load is logged and construction continues with flagIcon left null.
            this.flagIcon = GameEngine.getCachedImage("/res/flag.png");
        } catch (Exception e) {
            GameEngine.logError(-1231, e);
        }
        // Rows are built from the store first, then the screen subscribes so later callbacks
        // update rows that already exist.
        loadItems();
        this.traceStoreRef.addListener(this);
        addToSecondary(this.addButton);
        addToPrimary(this.deleteButton);
        this.primarySession.setLayoutMode(2);
    }

    @Override
    public void onPopupClosed(MenuItem menu)
    {
        // Closing the action popup leaves check mode, so a half-made delete selection does not
        // carry over.
        setCheckMode(false);

    }

    @Override
    public void onLayoutChanged(FirmwareVersion item, int version, int stage, int type, int subVersion, int patchVersion, int buildNumber)
    {
        // TraceController.updateSignal fires this after tagging the device 2, so only rows with
        // the same major are redrawn; a null item redraws every visible row.
        if (item != null) {
            updateItems(Integer.valueOf(item.major));
            GameEngine.logWarning("onPollingAck " + item.major);
            return;
        }
        updateItems(null);
    }
    @Override
    public void onDestroyed()
    {
        super.onDestroyed();
        this.traceStoreRef.removeListener(this);
    }

    @Override
    public void applyDocks() {
        // The empty-list text is cleared only when another panel sits on top of this one.
        if (getTopPanel() != this) {
            setEmptyText(null);
        }
        super.applyDocks();
    }

    @Override
    public void onPoiSelected(FirmwareVersion item) {
        // Appends a new row for the item through addItem.
        addItem(item);
    }

    @Override
    public void recordTouchTime() {
        super.recordTouchTime();
        // Touches drive the refresh. If more than 10 s passed since the last recent-only pass,
        // rows of devices heard from in the last minute are redrawn. Otherwise, if more than 60 s
        // passed since the last full pass, every row is redrawn. Example: lastPollTime 0 and clock
        // 10001 take the first branch, since 10001 > 10000.
        if (GameEngine.startTime - this.lastPollTime > 10000) {
            this.lastPollTime = GameEngine.startTime;
            refreshStale(true);
        } else if (GameEngine.startTime - this.lastRefreshTime > 60000) {
            this.lastRefreshTime = GameEngine.startTime;
            refreshStale(false);
        }
    }

    @Override
    public void onEvent(NamedItem sender) {
        // The selected node is read before branching, but only the add branch uses it.
        TreeNode node = getSelectedNode();
        if (sender == this.addButton) {
            FirmwareVersion item = (FirmwareVersion) node.userData;
            // Opens a DevicePanel for the selected device, passing its major, label and the
            // owner's iconId parsed as an int, with this screen as the callback target.
            GameEngine.registerScene(new DevicePanel(item.major, item.label, Integer.parseInt(item.owner.iconId), this.traceStoreRef, this));
        } else if (sender == this.refreshButton) {
            // Starts a batch poll at once instead of waiting for the polling thread to reach that
            // phase.
            TraceController.getInstance().sendUpdates();
            GameEngine.showMessage(GameEngine.getLocalizedString(275));
        } else if (sender == this.addByIdButton) {
            // Asks for a number. Null or empty input does nothing. Non-numeric input is logged and
            // a message is shown. A valid number, with surrounding spaces trimmed, is passed to
            // TraceController.unsubscribe, which sends an existence query for that id. onConfirm
            // returns true in every case.
            GameEngine.registerScene(new ConfirmDialog(GameEngine.getLocalizedString(1698), "", null, new ConfirmListener() {
                @Override
                public boolean onConfirm(int result, String baoID, Object customObj) {
                    Integer id = null;
                    if (baoID != null && !"".equals(baoID)) {
                        try {
                            id = Integer.parseInt(baoID.trim());
                        } catch (Exception e) {
                            GameEngine.logException(e);
                        }
                        if (id == null) {
                            GameEngine.showMessage(GameEngine.getLocalizedString(385));
                        } else {
                            traceController.unsubscribe(id.intValue());
                        }
                    }
                    return true;
                }
            }, 0));
        } else if (sender == this.deleteButton) {
            // Delete acts only in check mode. It collects the majors of all checked rows first,
            // drops each target from the TrackingManager, then lets removeDevices update the file
            // and send one unsubscribe for the whole list.
            if (isCheckMode()) {
                Vector<TreeNode> selected = getCheckedNodes();
                Vector<Integer> pendingDeleteList = new Vector<>();
                for (int j = 0; j < selected.size(); j++) {
                    pendingDeleteList.add(Integer.valueOf(((FirmwareVersion) ((TreeNode) selected.get(j)).userData).major));
                }
                for(int i = 0;i<pendingDeleteList.size();i++){
                   int baoaddress = pendingDeleteList.get(i).intValue();
                   traceStoreRef.removeTarget(baoaddress);
                }

                traceController.removeDevices(pendingDeleteList);
                setCheckMode(false);
                dismissPopup();
            }
        }
        else if(pollButton == sender){
            traceController.syncFromServer();
        }
        else if(importButton == sender){
            traceController.importDevices();
        }
        else {
            super.onEvent(sender);
        }
    }

  @Override
  public void onPoiAdded(FirmwareVersion item)
  {
      // TraceController.sendUpdates fires this after tagging the device 1, so the matching row is
      // redrawn with the question icon.
      if (item != null) {
          updateItems(Integer.valueOf(item.major));
          GameEngine.logWarning("Onpolling " + item.major);
          return;
      }
      updateItems(null);

  }
    @Override
    public void onPoiRemoved(FirmwareVersion item) {
        // TraceController.updateItem fires this after every position report. Here it redraws the
        // reporting device's row rather than removing it.
        if (item != null) {
            updateItems(Integer.valueOf(item.major));
            GameEngine.logWarning("onSubscriberUpdate " + item.major);
            return;
        }
        updateItems(null);
    }

    void addItem(FirmwareVersion item) {
        TreeNode entry = new TreeNode();

        entry.userData = item;
        updateRow(entry);
        addNodeInternal(entry);
    }

    @Override
    public void onPoiUpdated(FirmwareVersion item) {
        // The row is found by object identity among visible nodes; an item with no visible row is
        // ignored.
        TreeNode node = findItem(item);
        if (node != null) {
            removeNode(node);
        }
    }

    @Override
    public void onPreShow() {
        // Rebuilds the primary bar with only the delete button and a top-level item before the
        // base class shows the screen.
        getPrimaryRoot().clearItems();
        addToPrimary(this.deleteButton);
        addTopLevelItem(GameEngine.getLocalizedString(10));
        super.onPreShow();
    }

    void loadItems() {
        // One empty-list text shows while rows are being built and another once the tree is reset,
        // so an empty store ends with the second text.
        setEmptyText(GameEngine.getLocalizedString(1621));
        resetTree();
        Enumeration<FirmwareVersion> allPois = this.traceStoreRef.devices.elements();
        while (allPois.hasMoreElements()) {
            FirmwareVersion item = (FirmwareVersion) allPois.nextElement();
            TreeNode entry = new TreeNode();
            entry.userData = item;
            updateRow(entry);
            addNodeInternal(entry);
        }
        resetRoot();
        setEmptyText(GameEngine.getLocalizedString(894));
    }

    TreeNode findItem(FirmwareVersion item) {
        // Linear scan comparing userData by reference, not by major; returns null when no visible
        // row holds this exact object.
        for (int i = 0; i < getVisibleNodeCount(); i++) {
            TreeNode node = getVisibleNode(i);
            if (node.userData == item) {
                return node;
            }
        }
        return null;
    }

    void refreshStale(boolean selectedOnly) {
        for (int i = 0; i < getVisibleNodeCount(); i++) {
            TreeNode node = getVisibleNode(i);
            long ts = ((FirmwareVersion) node.userData).timestamp;
            // With selectedOnly true, only devices whose timestamp is under 60 s old are redrawn;
            // with false, every visible row is. Example: clock 100000 and timestamp 50000 give
            // 50000 < 60000, so the row is redrawn.
            if (!selectedOnly || GameEngine.startTime - ts < 60000) {
                updateRow(node);
            }
        }
    }

    @Override
    public void onSelectionUpdate() {
        getPrimaryRoot().clearItems();
        // A null checked-node list leaves the primary bar empty; otherwise the delete button
        // returns.
        if (getCheckedNodes() == null) {
            return;
        }
        addToPrimary(this.deleteButton);
        addTopLevelItem(GameEngine.getLocalizedString(10));
    }

    void updateItems(Integer filterMajor) {

        this.traceStoreRef.findActiveTarget();
        for (int i = 0; i < getVisibleNodeCount(); i++) {
            TreeNode node = getVisibleNode(i);
            FirmwareVersion item = (FirmwareVersion) node.userData;
            // A null filter redraws all rows; filter 42 redraws only rows whose item.major is 42.
            if (filterMajor == null || item.major == filterMajor.intValue()) {
                updateRow(node);
            }
        }
    }

    void updateRow(TreeNode node) {
        // The active target is looked up once per row; its lock flag keeps the default image mode,
        // and every other row's flag is set to mode 2.
        FirmwareVersion active = this.traceStoreRef.findActiveTarget();
        FirmwareVersion item = (FirmwareVersion) node.userData;
        UdpClient.getInstance().getDevice(item.major);

        node.title = item.label;
        String textnode = " " + item.label;
        GameEngine.logWarning("Update Item " + node.title);
        BitmapHolder icon = null;
        // Tag 1 shows the question icon, tag 2 the arrows icon, and any other tag the owner's own
        // icon.
        if(item.tag == 1){
            icon = this.questionIcon;
        }
        else if(item.tag == 2){
            icon = this.arrowsIcon;
        }
        else{
            icon =  item.owner.getIcon();
        }
        node.setSpacing(0);
        node.setIcon(icon);
        Component activeEntry = node.addIconItem(0, "LOCK", 0, 2, this.flagIcon, 5, false, this.flagIcon.getWidth(), GameEngine.fontHeight + (GameEngine.lineHeight * 2));
        if (item != active) {
            activeEntry.style.imageMode = 2;
        }
        String timeNode = "";
        // Age appears only when the owner's isVisible2 is true. It is the time since the last
        // report, converted from ms to seconds: a 90000 ms gap passes 90 to formatDurationShort.
        if (item.owner.isVisible2()) {
            timeNode = DateUtil.formatDurationShort((int) ((System.currentTimeMillis() - item.timestamp) / 1000));
        }
        String voltNode = "";
        if (item.revision != 0) {
            // revision is shown as volts with one decimal: 735 gives 735/100 = 7 and (735%100)/10
            // = 3, so " 7.3V". A revision of 0 shows no text.
            voltNode = " " + String.format("%d.%dV", Integer.valueOf(item.revision / 100), Integer.valueOf((item.revision % 100) / 10));
        }
        int voltFg = -1;
        // The voltage colour stays at -1 for 0, takes the first colour below 700 (so 699, shown as
        // "6.9V", gets it) and the second colour from 700 up.
        if (item.revision == 0) {
            voltFg = -1;
        } else if (item.revision < 700) {
            voltFg = 12582912;
        } else {
            voltFg = 49152;
        }

        // The slots are numbered 1 to 4 and keyed VOLT, TIME, NAME and DISTANCE; they are added
        // even when their text is empty.
        node.addEntryWithFlags(1, "VOLT", 0, 2, voltNode, 2, voltFg, voltFg, false, 1, 256);
        node.addEntryWithFlags(2, "TIME", 0, 2, timeNode, 2, -1, -1, false, 1, 256);
        node.addEntryWithFlags(3, "NAME", 0, 0, textnode, 0, -1, -1, false, 1, 0);

        String ongoingDist = "";
        if (item.owner.isVisible2()) {
            GeoPoint position = null;
            // The phone position comes from storage when it has one, otherwise from the network
            // manager's last location.
            if (GameEngine.getStorage().hasLocation()) {
                position = GameEngine.getStorage().getLocation().clone();
            } else {
                position = GameEngine.getNetworkManager().getLastLocation();
            }
            GeoPoint ep = item.owner.getPosition().clone();
            // Both points are converted with convertTo((byte) 1) before bearingText receives their
            // x and y.
            position.convertTo((byte) 1);
            ep.convertTo((byte) 1);
            ongoingDist = GeoFormat.bearingText(position.x, position.y, ep.x, ep.y);
            // The distance is computed again from the unconverted positions, read from the same
            // sources, and joined to the bearing with the locale's space.
            String unit = FileUtil.formatDistance(GeoPoint.distanceBetween(GameEngine.getStorage().hasLocation() ? GameEngine.getStorage().getLocation() : GameEngine.getNetworkManager().getLastLocation(), item.owner.getPosition()));
            ongoingDist = ongoingDist + GameEngine.getSpaceForLocale(GameEngine.language) + unit;
        }
        node.addEntryWithFlags(4, "DISTANCE", 0, 2, ongoingDist + " ", 2, -1, -1, false, 1, 0);
    }
}
