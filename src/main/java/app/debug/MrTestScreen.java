/*
 * Drives a test page for Bluetooth devices whose names start with MR6 or MR70_. It shows the
 * status reported through the connection's callbacks, sends fixed configuration commands from menu
 * items and buttons, and asks a web service for registration and expiry data. It also runs either
 * of two BLE scans through HomePage.startDeviceScan. One scan attaches the first MR device with a
 * strong enough averaged signal, and the other opens the first RS232 printer it finds. The
 * volatile flags scanStopped and printerScanIdle are shared between the scan callbacks and the UI
 * handlers, and the callbacks read them to decide when to return true and end their scan.
 */
package app.debug;

import app.util.ApiService;

import app.gps.BasePage;
import app.gps.CommandSession;
import app.gps.DeviceConfig;
import app.gps.GpsDownloader;

import app.track3.GpsBluetoothConnection;
import app.track3.ThermalPrinter;

import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;

import app.map.HomePage;

import app.ui2.MenuItem;
import app.ui2.NamedItem;

import app.ui3.ChoiceBox;
import app.ui3.ButtonRow;
import app.ui3.TextButton;
import app.ui3.TextField;

import app.GameEngine;

import app.events.EventBus;

import device.StreamDevice;

import ui.dialog.SelectionListener2;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Listens both for device callbacks on the current connection and for EventBus notifications, and
 * receives web request results through onComplete, where the request id (0, 1 or 2) selects the
 * handling.
 */
public class MrTestScreen extends BasePage implements EventBus.EventListener, ResponseListener {
    final int stateNone = 0;
    final int stateOn = 1;
    final int stateOff = 2;

    MenuItem connectButton = new MenuItem("Connect Printer");
    MenuItem rxOnButton = new MenuItem("Rx on");
    MenuItem rxOffButton = new MenuItem("Rx off");
    MenuItem txOnButton= new MenuItem("Tx on");
    MenuItem txOffButton= new MenuItem("Tx off");
    MenuItem blScanButton = new MenuItem("BL Scan");

    /**
     * Holds the name label texts of devices dismissed with Close; the MR scan callback keeps
     * scanning past any advertised name in this set, so a closed device is not picked again.
     */
    HashSet<String> ignoredNames = new HashSet<>();

    /**
     * Null while an MR scan is looking for a device; the scan callback assigns it inside a block
     * synchronized on this screen.
     */
    volatile GpsBluetoothConnection connection = null;
    /**
     * Set by the printer scan when an RS232 device is found; closed and cleared by onRemoved and
     * by each new printer scan.
     */
    volatile ThermalPrinter serialPort = null;
    CommandSession sessionHelper = null;

    TextField nameLabel = new TextField("Name", "", 0, 32);
    TextField versionLabel = new TextField("Ver&Vol", "", 0, 32);
    TextField signalLabel = new TextField("signal", "", 0, 32);
    TextField gpsLabel = new TextField("GPS", "", 0, 32);
    TextField lteLabel = new TextField("LTE", "", 0, 32);
    TextField ccidLabel = new TextField("CCID", "", 0, 32);
    ChoiceBox bandGroup = new ChoiceBox("Band", 1);
    TextField teamRxLabel = new TextField("TeamRx", "", 0, 32);
    TextField teamTxLabel = new TextField("TeamTx", "", 0, 32);
    TextField vaultsLabel = new TextField("Vaults", "", 0, 32);
    TextButton txButton = new TextButton("  Tx  ", false);
    TextButton printButton = new TextButton(" Print ", false);
    TextButton closeButton3 = new TextButton(" Close ", false);
    TextButton calButton = new TextButton(" Cal ", false);
    TextButton openButton = new TextButton(GameEngine.getLocalizedString(1166), false);
    TextButton warExpiredCheck = new TextButton(GameEngine.getLocalizedString(13), false);
    TextButton sleepButton = new TextButton(" Sleep ", false);
    ChoiceBox printerGroup = new ChoiceBox("Printer", 1);
    ChoiceBox switchGroup = new ChoiceBox("Switch", 1);
    TextField printerStatusLabel = new TextField("", "", 0, 32);

    ChoiceBox registerStateGroup = new ChoiceBox("RegesterState", 1);


    /**
     * Running RSSI total and sample count for one address, restarted after every 60 samples so
     * each connect decision uses a fresh window.
     */
    class ScanStat {
        int rssiSum;
        int count;
    }

    /**
     * Keyed by Bluetooth address; cleared by clear() whenever a new MR scan starts.
     */
    HashMap<String, ScanStat> scanCounts = new HashMap<>();


    /**
     * Dereferences conn directly, so it must not be null; the EventBus registrations for this
     * device are made later in applyDocks.
     */
    public MrTestScreen(GpsBluetoothConnection conn) {
        super("MR Test", null);

        addItem(nameLabel);
        addItem(versionLabel);
        addItem(signalLabel);
        addItem(gpsLabel);
        addItem(lteLabel);
        addItem(registerStateGroup);
        addItem(teamRxLabel);
        addItem(teamTxLabel);
        addItem(printerGroup);
        addItem(printerStatusLabel);

        addMenuItem(rxOnButton);
        rxOnButton.setListener(this);

        addMenuItem(rxOffButton);
        rxOffButton.setListener(this);

        addMenuItem(txOnButton);
        txOnButton.setListener(this);

        addMenuItem(txOffButton);
        txOffButton.setListener(this);

        addMenuItem(blScanButton);
        blScanButton.setListener(this);

        addMenuItem(connectButton);
        connectButton.setListener(this);

        bandGroup.addValueItem("0", null, 0);
        bandGroup.addValueItem("3", null, 3);
        bandGroup.addValueItem("8", null, 8);
        bandGroup.addValueItem("34", null, 34);
        bandGroup.addValueItem("39", null, 39);
        bandGroup.addValueItem("41", null, 41);
        bandGroup.setSelectionListener(new SelectionListener2() {
            @Override
            public void onClosed(int selectId) {

            }

            @Override
            public boolean onConfirmed(int selectId, int index, Object value) {
                // Sends the Integer stored with the chosen entry by addValueItem, so choosing "34"
                // sends 34.
                connection.sendBand((Integer) value);
                return true;
            }
        }, 0);

        // Index 1 means a printer is open and index 0 means none; the printer scan sets 1 on
        // opening and onNotify sets 0 when the printer disconnects.
        printerGroup.addItem(GameEngine.getLocalizedString(422), null);
        printerGroup.addItem(GameEngine.getLocalizedString(423), null);


        // Set to 1 only by a successful registration reply (request id 0); clear() and failed
        // replies set it back to 0.
        registerStateGroup.addItem(GameEngine.getLocalizedString(422), null);
        registerStateGroup.addItem(GameEngine.getLocalizedString(423), null);

        switchGroup.addItem(GameEngine.getLocalizedString(422), null);
        switchGroup.addItem(GameEngine.getLocalizedString(423), null);

        addEmptyItem();
        ButtonRow row = new ButtonRow();
        row.addButton(calButton);
        row.addButton(txButton);
        row.addButton(printButton);
        row.addButton(closeButton3);
        addItem(row);
        addEmptyItem();
        row = new ButtonRow();
        row.addButton(openButton);
        row.addButton(sleepButton);
        row.addButton(warExpiredCheck);
        addItem(row);

        connection = conn;
        connection.addListener(this);
        nameLabel.applyText(connection.address);
        versionLabel.onTextEntered("V" + connection.versionInfo.romVersion + " & " + connection.versionInfo.powerVoltage);
    }


    /**
     * Setting both scan flags to true makes any running scan callback return true on its next
     * result and so end that scan.
     */
    @Override
    public void onRemoved() {
        if (connection != null)
            EventBus.getInstance().unregister(connection.getAddress(), this);

        EventBus.getInstance().unregister("BTP", this);
        EventBus.getInstance().unregister("BT_DEBUG", this);
        scanStopped = true;
        printerScanIdle = true;

        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }

        if (connection != null)
            connection.removeListener(this);

        GameEngine.logWarning("Send BLScan close command");
        super.onRemoved();
    }


    /**
     * The address tag brings disconnect notices for the MR device, and "BTP" brings printer status
     * text; both are handled in onNotify.
     */
    @Override
    public void applyDocks() {
        super.applyDocks();
        EventBus.getInstance().register("BT_DEBUG", this);
        EventBus.getInstance().register(connection.getAddress(), this);
        EventBus.getInstance().register("BTP", this);
    }


    @Override
    public void onPosition(int deviceId, int time, int lat, int lon) {
    }


    /**
     * Called with the ICCID from configureChannel; the reply comes back to onComplete as request
     * id 0 and decides the register state.
     */
    void sendCommand(String cmd) {
        if (cmd == null || cmd.equals(""))
            return;

        ApiService.registerDevice(0, connection.versionInfo.updateInterval,
                connection.versionInfo.deviceId,
                connection.versionInfo.model, cmd, 3, this);
    }

    /**
     * Set once configureChannel reports mode 70; nothing here sets it back to false.
     */
    boolean hasFix = false;
    long lastScanTime = 0;

    /**
     * True whenever no MR scan is running; written from both the scan callback and the UI
     * handlers, hence volatile.
     */
    volatile boolean scanStopped = true;

    /**
     * Detaches the current device before scanning: the field is set to null before close, and
     * forgetDevice drops it from storage so the scan can attach a new one.
     */
    void startMrScan() {
        clear();

        lastScanTime = System.currentTimeMillis();
        scanStopped = false;
        if (connection != null) {
            String id = connection.address;
            StreamDevice c = connection;
            EventBus.getInstance().unregister(connection.getAddress(), this);
            connection.removeListener(this);
            connection = null;
            c.close();
            GameEngine.getStorage().forgetDevice(id);
        }

        // Returning true ends the scan and returning false keeps it running.
        HomePage.startDeviceScan(new HomePage.ScanCallback() {
            @Override
            public boolean onScanResult(String name, String address, int rssi) {

                // Set to true by blScan or Connect toggling, by onRemoved, or when the page is
                // destroyed; the callback then ends the scan.
                if (isDestroyed() || scanStopped) { //已停止了
                    scanStopped = true;
                    return true;
                }

                // Battery devices trigger a delayed rescan
                if (name != null && (name.startsWith("NB-") || name.startsWith("BT_ECB"))) {
                    // After one second, replays a blScan press; scanStopped is true by then, so
                    // the MR scan restarts if no printer scan is running, and otherwise the
                    // printer scan is stopped.
                    GameEngine.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            MrTestScreen.this.onEvent(blScanButton);
                        }
                    }, 1000);
                    scanStopped = true;
                    return true;
                }


                if (ignoredNames.contains(name)) {
                    return false;
                }


                if (name == null ||
                        (!name.startsWith("MR6") && !name.startsWith("MR70_"))) {
                    return false;
                }


                // Each address gets its own statistics, created on its first result.
                ScanStat res = scanCounts.get(address);
                if (res == null) {
                    res = new ScanStat();
                    scanCounts.put(address, res);
                }

                res.rssiSum += rssi;
                res.count++;

                // Connect only after 60 samples with a strong average signal
                if (res.count >= 60 && res.rssiSum / res.count > -40) {
                    // The null check inside the lock ensures only one device is attached even if
                    // several addresses qualify at once; if a device is already attached, the code
                    // falls through to the window reset.
                    synchronized (MrTestScreen.this) {
                        if (connection == null) {
                            // Registers the device with a blspp URL, then takes back the object
                            // storage created and casts it to GpsBluetoothConnection.
                            GameEngine.getStorage().addDevice(address, name, "blspp://" + address, true, true);
                            connection= (GpsBluetoothConnection)GameEngine.getStorage().getDevice(address);
                            connection.addListener(MrTestScreen.this);
                            EventBus.getInstance().register(connection.getAddress(), MrTestScreen.this);
                            nameLabel.onTextEntered(name);
                            scanStopped = true;
                            return true;
                        }
                    }
                }

                // Reached after 60 samples whenever no device was attached; logs the window
                // average and restarts counting.
                if (res.count >= 60) {
                    GameEngine.logWarning("BLE MR Scan " + name + " " + address + " " + rssi +
                        " " + res.count + " " + res.rssiSum / res.count);
                    res.rssiSum = 0;
                    res.count = 0;
                }

                return false;

            }
        });
    }

    long printerScanTime = 0;
    /**
     * startPrinterScan does nothing while this is false; the scan callback, onRemoved, and the
     * blScan and Connect toggles set it back to true.
     */
    volatile boolean printerScanIdle = true;

    void startPrinterScan() {
        if (!printerScanIdle)  //还没有完成
            return;

        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }

        printerScanTime = System.currentTimeMillis();

        printerScanIdle = false;
        HomePage.startDeviceScan(new HomePage.ScanCallback() {
            @Override
            public boolean onScanResult(String name, String address, int rssi) {
                GameEngine.logWarning("BLE Printer Scan " + name + " " + address + " " + rssi);
                // Ends the scan once the page is gone or another handler has marked printer
                // scanning idle.
                if (isDestroyed() || printerScanIdle)
                    return true;

                // Only the first device named RS232... is opened; if a printer is already open,
                // the scan just ends.
                if (name != null && name.startsWith("RS232")) {
                    if (serialPort == null) {
                        serialPort = new ThermalPrinter("blspp://" + address + ";autoSendAlive=0", name);
                        serialPort.open();

                        printerGroup.setSelection(1);
                    }
                    printerScanIdle = true;
                    return true;

                }
                return false;
            }
        });
    }


    /**
     * Replaces any earlier session and binds the new one to the current connection, so connection
     * must be non-null.
     */
    void startSession() {
        sessionHelper = new CommandSession();
        sessionHelper.bind(connection);
    }

    @Override
    public void onNotify(String tag, Object msg) {

        // msg must not be null; a disconnect of the MR device resets everything and scans again,
        // while a printer disconnect only resets the printer selection and keeps serialPort.
        if (msg.equals("disconnected")) {
            if (connection != null && tag.equals(connection.address)) {
                GameEngine.getStorage().removeDevice(connection.address);
                connection.close();
                EventBus.getInstance().unregister(connection.getAddress(), this);
                clear();
                connection.removeListener(this);
                connection = null;
                nameLabel.applyText("");
                startMrScan();

            } else if (serialPort != null && tag.equals(serialPort.address)) {
                printerGroup.setSelection(0);
            }
        } else if (tag.equals("BTP")) {
            GameEngine.logWarning("BT Printer :" + msg);
            // Printer status messages on the "BTP" tag are cast to String and shown as they
            // arrive.
            printerStatusLabel.onTextEntered((String) msg);
        }
    }


    @Override
    public void onEvent(NamedItem sender) {
        if (sender != connectButton) {
            // The listed device commands are ignored while no MR device is attached, which happens
            // during a scan.
            if (connection == null && (sender == calButton || sender == printButton || sender == rxOnButton
                    || sender == rxOffButton || sender == txOnButton || sender == txOffButton || sender == txButton
                    || sender == sleepButton || sender == openButton))
                return;
            if (sender == calButton) {
                connection.sendConfig("EXT,1", false);
            } else if (sender == printButton) {
                String msg;
                if (serialPort != null) {
                    if (nameLabel.getText().equals(connection.address)) {
                        // substring(6) needs a label text of at least six characters; a message is
                        // shown only when the label differs from the address or when no printer is
                        // open.
                        serialPort.printText(nameLabel.getText().substring(6));
                        return;
                    }
                    else
                    {
                        serialPort.printText(nameLabel.getText().substring(6));
                        msg = "BT Address is not same " +  nameLabel.getText() + "!=" + connection.address;
                    }
                } else {
                    msg = "No Printer is online";
                }
                GameEngine.showMessage(msg);

            } else if (sender == rxOnButton) {
                // Each of the four Rx/Tx menu items sends one fixed RFD configuration string as it
                // stands.
                connection.sendConfig("RFD,1", false);
            } else if (sender == rxOffButton) {
                connection.sendConfig("RFD,-2147483647", false);
            } else if (sender == txOnButton) {
                connection.sendConfig("RFD,2", false);
            } else if (sender == txOffButton) {
                connection.sendConfig("RFD,-2147483646", false);
            } else if (sender == txButton) {
                // Clears the team fields first, so any values shown afterwards come from
                // configureChannel calls made after this request.
                teamRxLabel.onTextEntered("");
                teamTxLabel.onTextEntered("");
                connection.sendConfig("RFD,4", false);
            } else if (warExpiredCheck == sender) {
                // Sent as request id 1; onComplete shows the outcome and, on success, requests the
                // expiry data.
                ApiService.activateDevice(1, connection.versionInfo.updateInterval, "", this);
            } else if (closeButton3 == sender) {
                if (connection == null)
                    return;

                // Adds the shown name to ignoredNames so the restarted scan skips this device;
                // otherwise it takes the same teardown path as a disconnect notice.
                ignoredNames.add(nameLabel.getText());
                GameEngine.getStorage().removeDevice(connection.address);
                connection.close();
                EventBus.getInstance().unregister(connection.getAddress(), this);
                clear();
                connection.removeListener(this);
                connection = null;
                nameLabel.applyText("");
                startMrScan();

            } else if (sleepButton == sender) {
                connection.sendSleep();
            } else if (openButton == sender) {
                // A session is started only when the downloader for this device has nothing
                // pending; otherwise a localized message is shown.
                GpsDownloader dl = GpsDownloader.forDevice(connection);
                if (!dl.hasPending()) {
                    GameEngine.getStorage().resetConnections();
                    startSession();
                } else {
                    String msg = GameEngine.getLocalizedString(333);
                    GameEngine.showMessage(msg);
                }
            } else if (sender == blScanButton) {
                // Each press moves one step: a running MR scan is stopped; with no printer scan
                // running, any device scan is stopped and an MR scan starts; otherwise the printer
                // scan is stopped.
                if (!scanStopped) {
                    scanStopped = true;
                    GameEngine.showMessage("MR ScanLe Close");
                    return;
                }
                if (printerScanIdle) {
                    HomePage.stopDeviceScan();
                    startMrScan();
                    return;
                }
                printerScanIdle = true;
                GameEngine.showMessage("Printer ScanLe Close");
                return;
            } else {
                super.onEvent(sender);
                return;
            }
        } else {
            // Same toggle as blScan, except the idle case starts a printer scan instead of an MR
            // scan.
            if (!scanStopped) {
                scanStopped = true;
                GameEngine.showMessage("MR ScanLe Close");
                return;
            }
            if (printerScanIdle) {
                HomePage.stopDeviceScan();
                startPrinterScan();
                return;
            }
            printerScanIdle = true;
            GameEngine.showMessage("Printer ScanLe Close");
        }
    }

    /**
     * Only a successful registration (id 0) or a successful activation (id 1) reaches the device
     * info request at the end; id 2 and unknown ids return early.
     */
    @Override
    public void onComplete(Request req) {
        String msg;
        if (req.id == 0) {
            // A reply counts as failed when it was never sent or its first integer is nonzero.
            if (!req.sent || req.parseResponse().getIntAt(0) != 0) {
                registerStateGroup.setSelection(0);
                return;
            }
            registerStateGroup.setSelection(1);
        } else if (req.id == 1) {
            if (!req.sent) {
                msg = GameEngine.getLocalizedString(53);
                GameEngine.showMessage(msg);
                return;
            }
            int resp = req.parseResponse().getIntAt(0);
            if (resp != 0) {
                // A reply of -2 gets its own localized message; any other nonzero reply gets the
                // general failure text.
                if (resp == -2) {
                    msg = GameEngine.getLocalizedString(1615);
                } else {
                    msg = GameEngine.getLocalizedString(53);
                }
                GameEngine.showMessage(msg);
                return;
            }
            GameEngine.showMessage(GameEngine.getLocalizedString(961));
        } else if (req.id == 2) {
            if (req.sent) {
                try {
                    JsonItem item = req.parseResponse().findItem("DATA");
                    if (item != null) {
                        // Both dates are cut to at most 11 characters; a war_exp_time of "0"
                        // enables the activation button, and a missing DATA item or any parse
                        // exception also enables it.
                        String sim_exp = item.getStringByKey("sim_exp_time");
                        if (sim_exp.length() > 11)
                            sim_exp = sim_exp.substring(0, 11);

                        String war_exp = item.getStringByKey("war_exp_time");
                        if (war_exp.length() > 11)
                            war_exp = war_exp.substring(0, 11);

                        if (war_exp.equals("0"))
                            warExpiredCheck.setEnabled(true);
                        else
                            warExpiredCheck.setEnabled(false);

                        printerStatusLabel.applyText(sim_exp
                                + " - " + war_exp);
                    }

                    else
                        warExpiredCheck.setEnabled(true);
                } catch (Exception e) {
                    warExpiredCheck.setEnabled(true);
                }
            } else {
                msg = GameEngine.getLocalizedString(53);
                GameEngine.showMessage(msg);
            }
            return;
        } else {
            return;
        }

        // Requested as id 2, which fills the expiry label and the activation button state.
        ApiService.getDeviceInfo(2, connection.versionInfo.updateInterval, this);
    }

    @Override
    public void loadSettings(GpsBluetoothConnection conn, DeviceConfig settings) {
        // Refreshes the version and voltage text whenever new settings are loaded for the device.
        versionLabel.onTextEntered("V" + settings.romVersion + " & " + settings.powerVoltage);
    }

    @Override
    public void configureChannel(int signal, int mode, int latLon, int temperatureTimes10, int satellitesInView,
                                 int speed, int teamId, int humidityTimes10, int sosState, int lat, String iccId,
                                 int batteryInfo) {
        signalLabel.onTextEntered(signal + " " + mode);


        // Registration runs only when the ICCID differs from the one shown; because clear()
        // empties ccidLabel, a newly attached device is registered on its first status report.
        if (!ccidLabel.getText().equals(iccId)) {
            this.ccidLabel.onTextEntered(iccId);
            sendCommand(iccId);
        }

        if (mode == 70) {
            hasFix = true;
        }


        signalLabel.setFillColor(0xff0000);
        // With latLon 1 the label shows speed, satellites and temperature divided by ten, so 235
        // becomes 23.5; otherwise it shows "Not Fixed," with the satellite count.
        gpsLabel.onTextEntered(latLon == 1 ? (speed + " " + satellitesInView + " " + (double) temperatureTimes10 / 10) : "Not Fixed, " + satellitesInView);

        if (teamId != 0) {
            // Bytes 2 and 3 of teamId are the Rx pair and bytes 0 and 1 the Tx pair: 0x04030201
            // shows Rx "3 4" and Tx "1 2".
            teamRxLabel.onTextEntered("" + ((teamId >> 16) & 0xff) + " " + ((teamId >> 24) & 0xff));
            teamTxLabel.onTextEntered("" + (teamId & 0xff) + " " + ((teamId >> 8) & 0xff));
        }

        lteLabel.onTextEntered("" + humidityTimes10 + "," + sosState + "," + lat);
        // Shows the low 16 bits, then the high part minus the low part: 0x00C80064 gives "100
        // 100".
        vaultsLabel.applyText("" + (batteryInfo & 0xffff) + " " + ((batteryInfo >> 16) - (batteryInfo & 0xffff)));
    }

    /**
     * Resets scan statistics and every status field, including ccidLabel, so that the next status
     * report triggers registration again.
     */
    void clear() {
        scanCounts.clear();
        signalLabel.applyText("");
        nameLabel.applyText("");
        gpsLabel.applyText("");
        teamRxLabel.applyText("");
        teamTxLabel.applyText("");
        registerStateGroup.setSelection(0);
        lteLabel.applyText("");
        printerStatusLabel.applyText("");
        versionLabel.applyText("");
        ccidLabel.applyText("");
    }


}
