/*
 * A list page of devices known to storage, one row each with close, switch and setting icons.
 * onShow rebuilds the rows through reloadTracks, loadTracks and addTrackRecord, and addTrack
 * filters which devices appear. Icon clicks remove a device, activate one device while switching
 * the rest off, or open the device's menu. Every click ends with a rebuild. recordTouchTime keeps
 * icons in line with device state and drops rows whose device storage no longer returns.
 */
package app.map;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.gps.DeviceConfig;
import app.track3.GpsBluetoothConnection;
import app.ui2.ItemListView;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.PanelView;
import app.ui2.TreeNode;
import app.ui3.OptionDialog;
import app.util.FileUtil;
import device.Device;
import ui.ClickListener;
import ui.dialog.SelectionListener2;

import java.util.ArrayList;
import java.util.Vector;

public class TrackListPage extends OptionDialog {
    ItemListView contentPanel;
    MenuItem backButton;
    boolean active3;
    SelectionListener2 dialog;
    BitmapHolder settingOnIcon;
    BitmapHolder settingOffIcon;
    BitmapHolder switchOnIcon;
    BitmapHolder switchOffIcon;
    BitmapHolder closeIcon2;
    Vector<String> trackNames;
    boolean dirty4;

    public TrackListPage() {
        super(GameEngine.getLocalizedString(143), null);
        this.contentPanel = new ItemListView();
        this.backButton = new MenuItem("");
        this.active3 = true;
        this.dialog = null;
        BitmapHolder image = GameEngine.loadImage(GameEngine.inputState.getSettingIconPath());
        int size = GameEngine.lineHeight;
        // The settings icon is scaled to 4x4 line heights, and its off variant is a disabled copy
        // of that scaled image.
        this.settingOffIcon = FileUtil.createDisabledImage(this.settingOnIcon = FileUtil.scaleImage(image, size * 4, size * 4));
        BitmapHolder switchOnImage = GameEngine.loadImage("skin/switch_on.png");
        int lineHeight = GameEngine.lineHeight;
        // Switch images are scaled to 8x4 line heights, a 2:1 shape.
        this.switchOnIcon = FileUtil.scaleImage(switchOnImage, lineHeight * 8, lineHeight * 4);
        BitmapHolder switchOffImage = GameEngine.loadImage("skin/switch_off.png");
        int lineHeight2 = GameEngine.lineHeight;
        this.switchOffIcon = FileUtil.scaleImage(switchOffImage, lineHeight2 * 8, lineHeight2 * 4);
        this.closeIcon2 = PanelView.closeIcon;
        this.trackNames = new Vector<>();
        this.dirty4 = false;
        setEmptyText(GameEngine.getLocalizedString(144));
        showPlusButton();
        // The back button is a menu item that onEvent routes to goBack.
        addMenuItem(this.backButton);
    }

    void goBack() {
        GameEngine.registerScene(new app.layers.SettingsScreen2());
    }

    @Override
    public void onShow() {
        // Rows are rebuilt before the base class shows the page.
        reloadTracks();
        super.onShow();
    }

    @Override
    public void applyDocks() {
        super.applyDocks();
    }

    @Override
    public void recordTouchTime() {
        // Drop rows whose device is gone and sync the icons with the device state
        for (int i = 0; i < getVisibleNodeCount(); i++) {
            TreeNode node = getVisibleNode(i);
            TrackItem trackItem = (TrackItem) node.userData;
            Device device = GameEngine.getStorage().getDevice(trackItem.trackId);
            if (device == null) {
                removeNodeAt(i);
                // Stepping back keeps the row that shifted into slot i from being skipped; e.g.
                // removing row 2 moves row 3 to 2.
                i--;
            } else {
                BitmapHolder settingIcon = node.getIconByName("setting");
                BitmapHolder settingOn = device.isSupported() ? this.settingOnIcon : this.settingOffIcon;
                // Icons are compared by reference and replaced only when the device state has
                // changed.
                if (settingIcon != settingOn) {
                    node.setIconByName("setting", settingOn);
                }
                BitmapHolder switchIcon = node.getIconByName("switch");
                BitmapHolder switchOn = device.isEnabled() ? this.switchOnIcon : this.switchOffIcon;
                if (switchIcon != switchOn) {
                    node.setIconByName("switch", switchOn);
                }
            }
        }
        super.recordTouchTime();
    }

    @Override
    public void onEvent(NamedItem button) {
        if (this.backButton == button) {
            goBack();
        } else {
            super.onEvent(button);
        }
        // Redraws after every event, including the back button.
        invalidate();
    }

    /**
     * A null or empty name adds no row.
     */
    public synchronized void addTrack(String trackName, final String trackId, boolean isTrack, boolean activeTrack, int lanId, boolean trackActivity, boolean supported) {
        if (!(trackName == null || trackName.equals(""))) {
            // These model prefixes are only listed when isTrack is set
            if ((!trackName.startsWith("MR7") && !trackName.startsWith("MR6") && !trackName.startsWith("MR51") && !trackName.startsWith("MR52") && !trackName.startsWith("MR53") && !trackName.startsWith("MR40")) || isTrack) {
                // A name such as "MR52x" without isTrack is dropped by the check above. "MR50x" is
                // dropped only when isTrack is set, and a plain name without isTrack passes to the
                // next check.
                if (!trackName.startsWith("MR50") || !isTrack) {
                    // Rows with isTrack set must also pass DeviceConfig.isMr4To7.
                    if (!isTrack || DeviceConfig.isMr4To7(trackName)) {
                        // isTrack is stored as blue, activeTrack as settingOn and lanId as index;
                        // the label is built from settingOn and index.
                        final TrackItem item = new TrackItem(trackId, trackName, isTrack, activeTrack, lanId);
                        TreeNode node = addRootNode(buildLabel(item), item);
                        BitmapHolder closeIcon = this.closeIcon2;
                        int lineHeight = GameEngine.lineHeight;
                        node.addIcon("close", 0, 2, closeIcon, 5, false, lineHeight * 6, lineHeight * 6).setClickListener(new ClickListener() {
                            @Override
                            public boolean onClick(int x, int y) {
                                // Acts on the currently selected row's device id, then rebuilds
                                // the list.
                                GameEngine.getStorage().removeDevice(((TrackItem) TrackListPage.this.getSelectedNode().userData).trackId);
                                TrackListPage.this.reloadTracks();
                                return true;
                            }
                        });
                        BitmapHolder switchIcon = trackActivity ? this.switchOnIcon : this.switchOffIcon;
                        int switchLineHeight = GameEngine.lineHeight;
                        // The switch is drawn 10 line heights wide against 6 for the other icons.
                        node.addIcon("switch", 0, 2, switchIcon, 5, false, switchLineHeight * 5 * 2, switchLineHeight * 6).setClickListener(new ClickListener() {
                            @Override
                            public boolean onClick(int x, int y) {
                                TreeNode mapData = TrackListPage.this.getSelectedNode();
                                // The tapped row is being turned on if its switch currently shows
                                // off.
                                boolean active = mapData.getIconByName("switch") == TrackListPage.this.switchOffIcon;
                                // Only one row can be switched on at a time
                                for (int i = 0; i < TrackListPage.this.getVisibleNodeCount(); i++) {
                                    TrackListPage.this.getVisibleNode(i).setIconByName("switch", TrackListPage.this.switchOffIcon);
                                }
                                mapData.setIconByName("switch", active ? TrackListPage.this.switchOnIcon : TrackListPage.this.switchOffIcon);
                                TrackItem selectedItem = (TrackItem) mapData.userData;
                                // Turning on activates the device in storage, and turning off
                                // deactivates it.
                                if (active) {
                                    TrackListPage.this.showTrackOnMap(selectedItem);
                                } else {
                                    TrackListPage.this.deleteTrack(selectedItem);
                                }
                                // The rebuild redraws every row from storage state.
                                TrackListPage.this.reloadTracks();
                                return true;
                            }
                        });
                        BitmapHolder settingIcon = supported ? this.settingOnIcon : this.settingOffIcon;
                        int settingLineHeight = GameEngine.lineHeight;
                        node.addIcon("setting", 0, 2, settingIcon, 5, false, settingLineHeight * 6, settingLineHeight * 6).setClickListener(new ClickListener() {
                            @Override
                            public boolean onClick(int x, int y) {
                                // The looked-up device must be a GpsBluetoothConnection for the
                                // cast. When storage returns none, message 146 is shown instead.
                                GpsBluetoothConnection track = (GpsBluetoothConnection) GameEngine.getStorage().getDevice(((TrackItem) TrackListPage.this.getSelectedNode().userData).trackId);
                                if (track != null) {
                                    track.showMenu();
                                    return true;
                                }
                                GameEngine.showMessage(GameEngine.getLocalizedString(146));
                                return true;
                            }
                        });
                    }
                }
            }
        }
    }

    void addTrackRecord(Device track) {
        // isTrack is true when the device URL starts with "bl". activeTrack is always false and
        // lanId always 0 here, so the label gets no index or suffix.
        addTrack(track.getName(), track.getAddress(), track.getUrl().startsWith("bl"), false, 0, track.isEnabled(), track.isSupported());
    }

    /**
     * Only deactivates the device in storage; the device stays in the list.
     */
    void deleteTrack(TrackItem trackItem) {
        GameEngine.getStorage().deactivateDevice(trackItem.trackId);
    }

    void reloadTracks() {
        // Clears every row first so devices are not listed twice.
        resetTree();
        loadTracks();
    }

    void loadTracks() {
        ArrayList<Device> trackList = GameEngine.getStorage().getDevices();
        for (int i = 0; i < trackList.size(); i++) {
            addTrackRecord(trackList.get(i));
        }
    }

    String buildLabel(TrackItem trackItem) {
        // E.g. name "GPS", index 2 and settingOn true give "GPS[2]" followed by string 1302 in
        // parentheses. Index 0 and settingOn false give the bare name.
        return trackItem.trackName + (trackItem.index != 0 ? "[" + trackItem.index + "]" : "") + (trackItem.settingOn ? "(" + GameEngine.getLocalizedString(1302) + ")" : "");
    }

    void showTrackOnMap(TrackItem trackItem) {
        GameEngine.getStorage().activateDevice(trackItem.trackId);
    }

    /**
     * Row data; trackId is the device address used as the storage key in every lookup.
     */
    class TrackItem {
        String trackId;
        String trackName;
        boolean blue;
        boolean settingOn;
        int index;

        TrackItem(String trackId, String trackName, boolean blue, boolean settingOn, int index) {
            this.trackId = trackId;
            this.trackName = trackName;
            this.blue = blue;
            this.settingOn = settingOn;
            this.index = index;
        }
    }

}
