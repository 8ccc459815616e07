/*
 * Debug dialog that scans for up to six MR6 or MR70_ Bluetooth devices, lists each with its RSSI
 * and a share icon, and shows status replies for them. startScan's callback fills the list through
 * addDevice. Clicking a device's icon sends a location query over the connection passed in. TPA
 * and TP bus messages then append decoded status text to the node whose name matches, and
 * onRemoved drops both subscriptions made in the constructor.
 */
package app.debug;

import java.util.Vector;

import app.events.EventBus;

import app.GameEngine;
import app.map.HomePage;
import app.track3.GpsBluetoothConnection;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import app.ui3.OptionDialog;
import app.util.FileUtil;
import app.drawing2.BitmapHolder;
import ui.ClickListener;

public class TxDebugScreen extends OptionDialog implements EventBus.EventListener {
    MenuItem closeItem = new MenuItem(GameEngine.getLocalizedString(124));
    MenuItem scanItem = new MenuItem("BL Scan");
    /**
     * Names already listed in the current scan, used to skip repeats; startScan clears it.
     */
    Vector<String> foundNames = new Vector<String>();
    GpsBluetoothConnection connection = null;
    boolean scanning = false;
    BitmapHolder shareIcon = GameEngine.loadImage("/res/skin/share7.png");
    long scanStartTime = 0;
    boolean scanFinished = false;

    public TxDebugScreen(GpsBluetoothConnection aConnection) {
        super("Tx Debug");
        // The share icon is scaled to a square six line heights wide before any node uses it.
        shareIcon = FileUtil.scaleImage(shareIcon, GameEngine.lineHeight * 6, GameEngine.lineHeight * 6);
        scanStartTime = 0;
        scanFinished = false;
        this.addItem(this.scanItem);
        this.connection = aConnection;
        filterEnabled = false;
        selectionEnabled = false;
        EventBus.getInstance().addListener("TPA", this);
        EventBus.getInstance().addListener("TP", this);
    }


    @Override
    public void onRemoved() {
        EventBus.getInstance().removeListener("TPA", this);
        EventBus.getInstance().removeListener("TP", this);
        super.onRemoved();
    }

    @Override
    public void onMessage(String aType, Object aMessage)  {
        if (aType.equals("TPA")) {
            // The message is split on '|'. Field 0 is compared with each visible node's userData
            // string minus its first six characters, and field 1 is a decimal status.
            String[] ss = FileUtil.split((String) aMessage, '|');

            for (int i = 0; i < this.getVisibleNodeCount(); i++) {
                TreeNode n = this.getVisibleNode(i);
                String s = (String) n.userData;

                if (s.substring(6).equals(ss[0])){
                    int status = Integer.parseInt(ss[1]);

                    // Shows the low 16 bits and the top byte in hex, so status 305419896
                    // (0x12345678) gives "5678 12".
                    String statusText = Integer.toHexString(status & 0xFFFF) + " " + (Integer.toHexString(status >> 24 & 0xFF));
                    n.addItem(0, "name", 0, 0, s + " " + statusText, 0, 0, 0, false, 1, 0, -GameEngine.lineHeight * 5);
                }
            }
        } else
        if (aType.equals("TP")) {
            String[] ss = FileUtil.split((String) aMessage, '|');

            for (int i = 0; i < this.getVisibleNodeCount(); i++) {
                TreeNode n = this.getVisibleNode(i);
                String s = (String) n.userData;

                if (s.substring(6).equals(ss[0])) {
                    int status = Integer.parseInt(ss[1]);
                    double voltage = 0.0;

                    // values wider than 16 bits carry the voltage (1/100 V) in the low word and the status in the high word
                    if (status > 0xFFFF) {
                        // For 70000 (0x11170), the low word 4464 gives 44.64 V and the high word 1
                        // becomes the status, shown as "1 44.64V". Values up to 0xFFFF keep
                        // voltage 0.0.
                        voltage = (status & 0xFFFF) / 100.0;
                        status = status >> 16 & 0xFFFF;
                    }
                    String statusText = Integer.toHexString(status & 0xFFFF) + " " + voltage + "V";
                    n.addItem(0, "name", 0, 0, s + " " + statusText, 0, 0, 0, false, 1, 0, -GameEngine.lineHeight * 5);
                }
            }
        }
    }

    @Override
    public void onEvent(NamedItem aItem) {
        if (aItem == this.closeItem) {
            this.resetTree();
            return;
        }

        if (aItem == this.scanItem) {
            HomePage.stopScan();
            this.startScan();
            return;
        }

        super.onEvent(aItem);
    }

    void addDevice(String aName, int aRssi) {
        // The label is the name plus RSSI, so RSSI -70 shows as name(-70); the share icon hands
        // the name to its click listener.
        TreeNode n = new TreeNode("", aName);
        n.addItem(0, "name", 0, 0, aName + "(" + aRssi + ")", 0, 0, 0, false, 1, 0, -GameEngine.lineHeight * 5);
        n.addIcon("share", 0, 2, this.shareIcon, 5, false, GameEngine.lineHeight * 8, GameEngine.lineHeight * 6).setClickListener(new SendCommandListener(aName));
        this.addNodeInternal(n);
    }

    void startScan() {
        // The list and the found names are cleared so each scan starts empty.
        this.setEmptyText("Scaning ... ");
        this.resetTree();
        this.scanStartTime = System.currentTimeMillis();
        this.scanFinished = false;
        this.foundNames.clear();

        HomePage.startScan(new HomePage.ScanCallback() {
            @Override
            public boolean onDeviceFound(String name, String address, int rssi) {
                GameEngine.logWarning("BLE Scan " + name + " " + address + " " + rssi);
                if (isDestroyed()) return true;

                // Seeing an "NB-" name ends the scan, and the list found so far stays; after 500 ms
                // the scan is marked finished.
                if (name != null && name.startsWith("NB-")) {
                    GameEngine.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            scanFinished = true;
                        }
                    }, 500);
                    return true;
                }
                if (name == null || !(name.startsWith("MR6") || name.startsWith("MR70_"))) return false;
                // Repeat sightings of a name are ignored, so each device appears once.
                if (foundNames.contains(name)) return false;

                foundNames.add(name);
                addDevice(name, rssi);
                // Returns true once six nodes are visible, for example when the sixth distinct
                // device is added.
                return getVisibleNodeCount() >= 6;
            }
        });
    }

    /**
     * Click handler bound to one listed device name.
     */
    class SendCommandListener implements ClickListener {
        String command;

        SendCommandListener(String aCommand) {
            this.command = aCommand;
        }

        @Override
        public boolean onClick(int aSender, int aCode) {
            // The name after its first six characters must parse as a decimal integer, which is
            // used as the query argument. The screen's connection must be non-null.
            String s = this.command.substring(6);
            TxDebugScreen.this.connection.sendQueryLoc(Integer.parseInt(s));
            GameEngine.showMessage("Request is sending");
            return true;
        }
    }
}
