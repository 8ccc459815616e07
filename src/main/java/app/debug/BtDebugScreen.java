/*
 * Debug dialog for a GPS Bluetooth connection and a thermal printer. It lists bus messages as tree
 * rows, and its menu items send receive and transmit settings, scan for devices and print. Menu
 * events arrive in onEvent, bus messages in onMessage, and scan results in the callbacks created
 * by startMrScan and startPrinterScan. These all share the connection and printer fields, and the
 * scanIdle and printerScanIdle flags tell each callback whether to act on a result. Each scan
 * started from a menu item first calls HomePage.stopScan, and onRemoved undoes the constructor's
 * subscriptions and closes the printer.
 */
package app.debug;

import app.events.EventBus;

import app.GameEngine;
import app.map.HomePage;
import app.track3.GpsBluetoothConnection;
import app.track3.ThermalPrinter;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui3.OptionDialog;

import device.StreamDevice;

public class BtDebugScreen extends OptionDialog implements EventBus.EventListener {
    MenuItem connectPrinterItem = new MenuItem("Connect Printer");
    MenuItem closeItem = new MenuItem(GameEngine.getLocalizedString(124));
    MenuItem stopLogItem = new MenuItem("Stop Log");
    MenuItem rxOnItem = new MenuItem("Rx on");
    MenuItem rxOffItem = new MenuItem("Rx off");
    MenuItem txOnItem = new MenuItem("Tx on");
    MenuItem txOffItem = new MenuItem("Tx off");
    MenuItem blScanItem = new MenuItem("BL Scan");
    MenuItem printItem = new MenuItem("print");
    GpsBluetoothConnection connection = null;
    ThermalPrinter printer = null;
    /**
     * When true, BT_DEBUG lines are dropped instead of listed; the Stop Log item flips it.
     */
    boolean logStopped = false;
    long scanStartTime = 0;
    /**
     * False only while a scan for MR6 or MR70_ devices runs; the callback ignores results once it
     * is true again.
     */
    boolean scanIdle = true;
    long printerScanStartTime = 0;
    /**
     * False only while a printer scan runs; the printer callback ignores results once it is true.
     */
    boolean printerScanIdle = true;

    /**
     * aConnection must be non-null, because its address is read to subscribe to that connection's
     * messages alongside the BT_DEBUG and BTP topics.
     */
    public BtDebugScreen(GpsBluetoothConnection aConnection) {
        super("BT Debug");
        this.addMenuItem(this.closeItem);
        this.closeItem.setListener(this);
        this.addMenuItem(this.stopLogItem);
        this.stopLogItem.setListener(this);
        this.addMenuItem(this.rxOnItem);
        this.rxOnItem.setListener(this);
        this.addMenuItem(this.rxOffItem);
        this.rxOffItem.setListener(this);
        this.addMenuItem(this.txOnItem);
        this.txOnItem.setListener(this);
        this.addMenuItem(this.txOffItem);
        this.txOffItem.setListener(this);
        this.addMenuItem(this.blScanItem);
        this.blScanItem.setListener(this);
        this.addMenuItem(this.connectPrinterItem);
        this.connectPrinterItem.setListener(this);
        // Added as a list entry rather than through addMenuItem like the others.
        this.addItem(this.printItem);
        this.connection = aConnection;
        EventBus.getInstance().addListener("BT_DEBUG", this);
        EventBus.getInstance().addListener(this.connection.getAddress(), this);
        EventBus.getInstance().addListener("BTP", this);
    }

    @Override
    public void onRemoved() {
        EventBus.getInstance().removeListener("BT_DEBUG", this);
        // A disconnect or a new scan may already have cleared the connection, so its topic is
        // removed only while it still exists.
        if (this.connection != null) EventBus.getInstance().removeListener(this.connection.getAddress(), this);
        EventBus.getInstance().removeListener("BTP", this);
        if (this.printer != null) {this.printer.close(); this.printer = null;}
        super.onRemoved();
    }

    @Override
    public void onMessage(String aAddress, Object aMessage) {
        if (aAddress.equals("BT_DEBUG")) {
            if (!this.logStopped) {
                // Debug lines are shown with their first seven characters dropped.
                this.addRootNode(((String) aMessage).substring(7), null);
                this.ensureSelectedVisible();
            }
            return;
        }
        // A disconnected message returns here before the BTP branch, so it is never listed as BTP
        // text even on that topic.
        if (aMessage.equals("disconnected")) {
            if (this.connection != null && aAddress.equals(this.connection.address)) {
                // Teardown runs in order: unsubscribe, clear the rows, close, release the stored
                // device and drop the reference, then scan again so a new MR device can be picked
                // up.
                EventBus.getInstance().removeListener(this.connection.getAddress(), this);
                this.resetTree();
                this.connection.close();
                GameEngine.getStorage().releaseDevice(this.connection.address);
                this.connection = null;
                this.startMrScan();
            } else if (this.printer != null && aAddress.equals(this.printer.address)) {
                this.addRootNode("Printer is disconnected ", null);
            }
            return;
        }
        if (aAddress.equals("BTP")) this.addRootNode((String) aMessage, null);
    }

    @Override
    public void onEvent(NamedItem aItem) {
        if (aItem == this.closeItem) {
            this.resetTree();
            return;
        }
        if (aItem == this.connectPrinterItem) {
            // Same three-way toggle as BL Scan, except that it starts the printer scan. A running
            // MR scan is only marked idle, an idle printer scan is started after HomePage's scan
            // is stopped, and a running printer scan is marked idle.
            if (!this.scanIdle) {
                this.scanIdle = true;
                GameEngine.showMessage("MR ScanLe Close");
                return;
            } else if (this.printerScanIdle) {
                HomePage.stopScan();
                this.startPrinterScan();
                return;
            }
            this.printerScanIdle = true;
            GameEngine.showMessage("Printer ScanLe Close");
            return;
        }
        if (aItem == this.printItem) {
            if (this.printer != null) {
                // Prints the connection name without its first six characters; with no connection
                // nothing is printed.
                if (this.connection != null) this.printer.printText(this.connection.name.substring(6));
                return;
            } else	{
                GameEngine.showMessage("No Printer is finded");
                return;
            }
        }

        if (aItem == this.stopLogItem) {
            this.logStopped = !this.logStopped;
        } else if (aItem == this.rxOnItem) {
            // Each of the four RFD items sends its configuration string unchanged and does nothing
            // while no connection exists.
            if (this.connection != null) this.connection.sendConfig("RFD,1", false);
        } else if (aItem == this.rxOffItem) {
            if (this.connection != null) this.connection.sendConfig("RFD,-2147483647", false);
        } else if (aItem == this.txOnItem) {
            if (this.connection != null) this.connection.sendConfig("RFD,2", false);
        } else if (aItem == this.txOffItem) {
            if (this.connection != null) this.connection.sendConfig("RFD,-2147483646", false);
        } else if (aItem == this.blScanItem) {
            // While an MR scan runs (scanIdle false), pressing BL Scan only marks it idle.
            // Otherwise, if no printer scan runs, a new MR scan starts; if one does, that printer
            // scan is marked idle.
            if (!this.scanIdle) {
                this.scanIdle = true;
                GameEngine.showMessage("MR ScanLe Close");
                return;
            } else if (this.printerScanIdle) {
                HomePage.stopScan();
                this.startMrScan();
                return;
            }
            this.printerScanIdle = true;
            GameEngine.showMessage("Printer ScanLe Close");
        } else {
            super.onEvent(aItem);
        }
    }

    /**
     * Any current connection is detached first. Its listener is removed and the field is cleared
     * before close, then storage forgets the device, so its messages stop reaching this screen.
     */
    void startMrScan() {
        this.resetTree();
        this.scanStartTime = System.currentTimeMillis();
        this.scanIdle = false;
        if (this.connection != null) {
            String address = this.connection.address;
            EventBus.getInstance().removeListener(this.connection.getAddress(), this);
            StreamDevice d = this.connection;
            this.connection = null;
            d.close();
            GameEngine.getStorage().removeDevice(address);
        }

        HomePage.startScan(new HomePage.ScanCallback() {
            @Override
            public boolean onDeviceFound(String aName, String anAddress, int aRssi) {
                GameEngine.logWarning("BLE Scan " + aName + " " + anAddress + " " + aRssi);

                // Results that arrive after the dialog is destroyed or the scan is marked idle are
                // ignored with true.
                if (BtDebugScreen.this.isDestroyed() || BtDebugScreen.this.scanIdle) return true;

                // An NB- name ends the scan indirectly. Because scanIdle is still false, 500 ms
                // later the posted BL Scan event marks it idle and shows the close message.
                if (aName != null && aName.startsWith("NB-")) {
                    GameEngine.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            BtDebugScreen.this.onEvent(BtDebugScreen.this.blScanItem);
                        }
                    }, 500);

                    return true;
                }

                // Only names starting with MR6 or MR70_ are taken; all others return false.
                if (aName == null || !(aName.startsWith("MR6") || aName.startsWith("MR70_"))) return false;

                GameEngine.getStorage().addDevice(anAddress, aName, "blspp://" + anAddress, true, true);
                BtDebugScreen.this.connection = (GpsBluetoothConnection) GameEngine.getStorage().getDevice(anAddress);
                EventBus.getInstance().addListener(BtDebugScreen.this.connection.getAddress(), BtDebugScreen.this);
                BtDebugScreen.this.addRootNode(aName + " Opened", null);
                BtDebugScreen.this.scanIdle = true;
                return true;
            }
        });
    }

    void startPrinterScan() {
        // Refuses a second printer scan while one runs, and closes any earlier printer so that
        // only the newly found one is held.
        if (!this.printerScanIdle) return;
        if (this.printer != null) {
            this.printer.close(); this.printer = null;
        }
        this.printerScanStartTime = System.currentTimeMillis();
        this.printerScanIdle = false;

        HomePage.startScan(new HomePage.ScanCallback() {
            @Override
            public boolean onDeviceFound(String aName, String anAddress, int aRssi) {
                GameEngine.logWarning("BLE Scan " + aName + " " + anAddress + " " + aRssi);

                if (BtDebugScreen.this.isDestroyed() || BtDebugScreen.this.printerScanIdle) return true;

                // The first RS232 device found is opened with autoSendAlive=0 in its URL; later
                // matches only mark the scan idle.
                if (aName != null && aName.startsWith("RS232")) {
                    if (BtDebugScreen.this.printer == null) {
                        BtDebugScreen.this.printer = new ThermalPrinter("blspp://" + anAddress + ";autoSendAlive=0", aName);
                        BtDebugScreen.this.printer.open();
                        BtDebugScreen.this.addRootNode(aName + " Opened", null);
                    }
                    BtDebugScreen.this.printerScanIdle = true;
                    return true;
                }

                return false;
            }
        });
    }
}
