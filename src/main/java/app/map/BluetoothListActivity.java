/*
 * Lists nearby Bluetooth LE devices in an option dialog and can register matching ones with the
 * server. Scan results are posted to the engine thread and merged into a static table keyed by
 * address, and onUpdate repeats the scan on a fixed cycle. While the register item is on, a
 * RegisterThread takes one matching device at a time and drives registerDevice. That method
 * advances only as listener callbacks move the shared state field: loadSettings, then
 * configureChannel with onComplete, then clearAll. Closing the dialog stops the scan and detaches
 * every listener this screen added.
 */
package app.map;

import app.util.Listener;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.seltevan.android.MainActivity;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.GameEngine;
import app.gps.DeviceConfig;
import app.gps.RadioListener;
import app.json.Request;
import app.json.ResponseListener;
import app.util.ApiService;
import app.nav.ItemListener;
import app.tasks.TaskBase;
import app.track3.GpsBluetoothConnection;
import app.ui2.Icons;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import app.ui3.OptionDialog;

public class BluetoothListActivity  extends OptionDialog implements RadioListener,Listener,ResponseListener {
	/**
	 * Static, so entries outlive the screen. The added flag is cleared on each rescan so that
	 * entries get new nodes in the reset tree.
	 */
	static Hashtable<String,BluetoothDeviceEntry> devices = new Hashtable<String,BluetoothDeviceEntry>();
	
	GpsBluetoothConnection gpsReceiver;
	/**
	 * Every connection that prepareDevice attached this screen to, so that canCloseOptions can
	 * detach them all.
	 */
	Vector<GpsBluetoothConnection> listenedReceivers = new Vector<>();
	
	public BluetoothListActivity() {
		super("List",null);
		setEmptyText("");
		
		// If Bluetooth is already on, the search starts now; otherwise the runnable starts it once
		// the adapter has been enabled.
		if(ensureBluetoothEnabled(new Runnable() {
			@Override
			public void run() {
				refreshSearch();
			}
		}))
			refreshSearch();
		addItem(registerItem);
		addItem(searchItem);
		setShowAll(true);
		GameEngine.showScreen(this);
	} 
	
	class BluetoothDeviceEntry {
		String name;
		String address;
		boolean secure;
		int rssi;
		/**
		 * Whether the current tree already has a node for this entry.
		 */
		boolean added = false;
		long startTime;
		BluetoothDeviceEntry(String name, String address, boolean secure,int rssi) {
			this.name = name;
			this.address = address;
			this.secure = secure;
			this.startTime = GameEngine.startTime;
			this.rssi = rssi;
		}
		
		boolean registered = false;
		/**
		 * The screen whose nodes refreshLabels updates. addDevice points it at the current screen
		 * because the table is shared.
		 */
		BluetoothListActivity list = BluetoothListActivity.this;

		String getUrl() {
			// The scan always passes secure as true, so scanned devices get the first scheme.
			return (secure?"blspp://":"btspp://") + address;
		}

		void refreshLabels() {
			// Only visible nodes are checked, matched by identity of their userData.
			for(int i=0;i<list.getVisibleNodeCount();i++) {
				TreeNode node = list.getVisibleNode(i);
				if(node.userData == this)
					node.setLabel(toString());
			}
		}
		

		public String toString() {
			// Example: name "Tracker", address ending "55", secure, rssi -60 and registered gives
			// "Tracker(L55) -60  R". The address needs at least two characters.
			return name + "(" + (secure?"L":"B") + address.substring(address.length()-2,address.length()) + ") "
						+ rssi + "  "
					+(registered?"R":"");
		}
	};
	/**
	 * Returns true only when an adapter exists and is on. If it is off, this asks the activity to
	 * enable it, with a default callback that notifies storage, and returns false. The caller then
	 * relies on the callback to continue.
	 */
	public static boolean ensureBluetoothEnabled(Runnable openCb) {
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		String tip = "bluetooth is not supported!";
		if(bt != null && !bt.isEnabled()) {
			if(openCb == null)
				openCb = new Runnable() {
					@Override
					public void run() {
						try {
							GameEngine.getStorage().onBluetoothEnabled();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
			MainActivity.instance.requestBluetoothEnable(openCb);
			tip = "wait device open";
		} else if(bt != null)
			return true;
		GameEngine.showMessage(tip);
		return false;
	}

	@Override
	public void clearAll() {
		// Reaching STATE_HIGHLIGHT ends the last wait in registerDevice.
		state = STATE_HIGHLIGHT;
	}

	@Override
	public void onVersionApplied() {		
	}

	@Override
	public void acknowledge(String[] tk) {
	}
	/**
	 * Radio-style selection: the previous index is read before the base call so that its icon can
	 * be unchecked and the new one checked.
	 */
	public void selectIndex(int index) {
		int lastIndex = getSelectedIndex();
		super.selectIndex(index);
		if(lastIndex>=0)
			getVisibleNode(lastIndex).setIcon(Icons.radioUncheckedIcon);
		TreeNode sn = getVisibleNode(index);
		getVisibleNode(index).setIcon(Icons.radioCheckedIcon);
	}

	@Override
	public void loadSettings(GpsBluetoothConnection gpsReceiver, DeviceConfig settings) {
		// Supplies the deviceId and model that registration uses and ends the first wait in
		// registerDevice.
		registerInfo = settings;
		state = STATE_GPS_READY;
	}

	@Override
	public void handleReply(String[] tokens) {
	}

	@Override
	public void handleQuery(String message[]) {
		
	}

	@Override
	public void notifyUpdate(String[] tokens) {
	}

	@Override
	public void onPosition(int deviceId, int time, int lat, int lon) {
		
	}

	@Override
	public void sendFrame(int frameId, byte[] data) {
		
	}

	@Override
	public void reportStatus(String[] tokens) {
		
	}

	/**
	 * The device's status report ($MRRSI) carries its SIM card's ICCID (name): a registration waiting
	 * for the network sends it to the server as MrTestScreen.sendCommand does; onComplete takes the answer.
	 */
	@Override
	public void configureChannel(int channelId, int outputFrequency, int inputFrequency, int outputChannelId,
			int channelType, int deviceType, int deviceId, int antennaType, int transmitPower, int status, String name,
			int serial) {
		if(state == STATE_REGISTERING && name != null && !name.equals(""))
			ApiService.registerDevice(0, registerInfo.updateInterval, registerInfo.deviceId, registerInfo.model, name, 3, this);
	}

	@Override
	public void onComplete(Request req) {
		// The state advances even on failure, so registerDevice stops waiting and reads
		// networkReady. That flag is true only if the request was sent and the first value in the
		// response is 0.
		networkReady = req.sent && req.parseResponse().getIntAt(0) == 0;
		state = STATE_NETWORK_DONE;
	}

	@Override
	public void handleInfo(String[] tokens) {
		
	}

	@Override
	public void handleTick(String[] tokens) {
		
	}

	@Override
	public void handleError(String[] message) {
		
	}
	
	@Override
	public void handleFault(String[] message) {
		
	}

	@Override
	public void handleClear(String[] tokens) {
		
	}

	@Override
	public void handleResponse(String[] tokens) {
		
	}

	MenuItem searchItem = new MenuItem("search");
	MenuItem registerItem = new MenuItem("register");
	Vector<String> messages = new Vector<>();
	boolean paused = false;
	boolean enabled = true;
	
	@Override
	public void onEvent(NamedItem sel) {
		// Turning registration off only sets the flag and drops the reference. The thread leaves
		// its loop after any registerDevice call in progress returns.
		if(sel == registerItem) {
			if(registerThread == null) {
				registerThread = new RegisterThread();
				registerThread.start();
				registerItem.setName("Register Start");
			} else {
				registerThread.stopRequested = true;
				registerThread = null;
				GameEngine.showMessage("Register closed");
			}
		} else if(searchItem == sel) {
			if(scanCallback == null) {
				if(ensureBluetoothEnabled(new Runnable() {
					@Override
					public void run() {
						refreshSearch();
					}
				}))
					refreshSearch();
				// Resetting the clock makes onUpdate's 30 s and 35 s cycle count from this manual
				// start.
				lastScanTime = System.currentTimeMillis();
			}  else {
				stopSearch();
			}
				
		} else
			super.onEvent(sel);
		invalidate();
	}
	private BluetoothAdapter.LeScanCallback scanCallback = null;

	DeviceConfig registerInfo = null;
	long lastScanTime = System.currentTimeMillis();
	@Override
	public void onUpdate() {
		// A scan runs about 30 s, then pauses until 35 s have passed since lastScanTime, then
		// restarts. For example, started at 0 s, it is stopped after 30 s and restarted after 35
		// s.
		if(System.currentTimeMillis() - lastScanTime > 1000 * 35) {
			lastScanTime = System.currentTimeMillis();
			if(ensureBluetoothEnabled(new Runnable() {
				@Override
				public void run() {
					refreshSearch();
				}
			}))
				refreshSearch();
		} else if(System.currentTimeMillis() - lastScanTime > 1000 * 30) {
			try {
				if(scanCallback != null)
					stopSearch();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public boolean canCancel() {
		// Back closes through cancel(), which the base class runs without canCloseOptions: the list's
		// own close handling runs here too, so its scan cycle and listeners end with it.
		paused = true;
		return canCloseOptions();
	}
	
	@Override
	public boolean canCloseOptions() {
		// Unlike stopSearch, this ends the scan without a message or label change.
		if(scanCallback != null) {
			MainActivity.instance.stopBleScan(scanCallback);
			scanCallback = null;
		}
		if(gpsReceiver != null) // set only once register has prepared a device
			gpsReceiver.removeListener(this);
		for(GpsBluetoothConnection r : listenedReceivers)
			r.removeListener(this);
		listenedReceivers.clear();
		GameEngine.pushScreen(this);
		return super.canCloseOptions();
	}
	
	/**
	 * Runs on the engine thread for each scan result. A null or empty name becomes localized
	 * string 145. The entry is found or created by address, gets a node the first time it is seen
	 * in the current tree, and later only has its label refreshed.
	 */
	public void addDevice(String name,String address,boolean secure, int rssi) {
		if(name == null || name.equals(""))
			name = GameEngine.getLocalizedString(145);
		BluetoothDeviceEntry dev = devices.get(address);
		if(dev == null) {
			dev= new BluetoothDeviceEntry(name, address, secure,rssi);
			devices.put(address, dev);
		} else if(!dev.name.equals(name)) {
			dev.name = name;
		}
		dev.startTime = GameEngine.startTime;
		dev.list = this;
		if(!dev.added) {
			dev.added = true;
			addNodeWithIcon(dev.toString(), dev, null);
		} else
			dev.refreshLabels();
		
		// Only one device waits at a time: while pending is set, further matching devices are not
		// queued.
		if(!dev.registered && DeviceConfig.isMrName(dev.name)) {
			if(registerThread != null && registerThread.pending == null)
				registerThread.pending = dev;
		}
	}
	
	void stopSearch() {
		if(scanCallback != null) {
			MainActivity.instance.stopBleScan(scanCallback);
			GameEngine.showMessage("search canceled");
			searchItem.setName("start to search");
			refreshButtonLabels();
			scanCallback = null;
		}
	}
	/**
	 * registerDevice polls state, and the listener callbacks and clearAll write it.
	 */
	int STATE_IDLE = 0;
	int STATE_WAIT_GPS = 1;
	int STATE_GPS_READY = 2;
	int STATE_REGISTERING = 3;
	int STATE_HIGHLIGHT = 4;
	int STATE_NETWORK_DONE = 6;
	int state = STATE_IDLE;
	
	boolean networkReady;
	/**
	 * Works in three phases, each polled every 500 ms with a 30 s limit: settings arrive, then the
	 * server registration completes, then the highlight reply. A timeout or a failed registration
	 * returns false. An exception shows its message and returns true.
	 */
	boolean registerDevice(BluetoothDeviceEntry dev) {
		try {
			prepareDevice(dev);
			GameEngine.showMessage("waiting for GPS ");
			state = STATE_WAIT_GPS;
			long start = System.currentTimeMillis();
			while(state != STATE_GPS_READY) {
				if(System.currentTimeMillis() - start > 1000 * 30) {
					GameEngine.showMessage("connect failed");
					return false;
				}
				Thread.sleep(500);
			}
			GameEngine.showMessage("regist " + registerInfo.deviceId + " " + registerInfo.model +" wait network ...");
			// Copied now so that the failure message names the device being registered, even if
			// loadSettings replaces registerInfo later.
			String deviceId = registerInfo.deviceId;
			String model = registerInfo.model;
			networkReady = false;
			state = STATE_REGISTERING;
			long rtStart = System.currentTimeMillis();  
			while(state != STATE_NETWORK_DONE) {
				if(System.currentTimeMillis() - rtStart > 1000 * 30) {
					GameEngine.showMessage("register failed for network timeout");
					return false;
				}
				Thread.sleep(500);
			}
			if(!networkReady) {
				GameEngine.showMessage("regiest failed " + deviceId);
				return false;
			}
			GameEngine.showMessage("wait GPS hightlight " + deviceId);
			// gpsReceiver was set by the task that prepareDevice posted, or by stateListener.
			gpsReceiver.sendShl();
			long hlStart = System.currentTimeMillis();  
			while(state != STATE_HIGHLIGHT) {
				if(System.currentTimeMillis() - hlStart > 1000 * 30) {
					GameEngine.showMessage("register failed for hightlight");
					return false;
				}
				Thread.sleep(500);
			}
			GameEngine.getStorage().onDeviceRegistered();
			dev.registered = true;
			dev.refreshLabels();
			return true;
		} catch(Exception ex) {
			GameEngine.showMessage("register " + ex.getMessage());
			ex.printStackTrace();
		}
		return true;
	}

	/**
	 * Checks once a second for a pending device. Clearing pending after each attempt lets
	 * addDevice queue the next one.
	 */
	class RegisterThread extends Thread {
		boolean stopRequested = false;
		/**
		 * Volatile because addDevice sets it on the engine thread while this thread reads it.
		 */
		volatile BluetoothDeviceEntry pending= null;
		public void run() {
			 while(!stopRequested) {
				 if(pending != null) {
					 registerDevice(pending);
					 pending = null;
				 } else {
					 try {
						 Thread.sleep(1000);
					 } catch(Exception ex) {
						 ex.printStackTrace();
					 }
				 }
			 }
		}
	}
	RegisterThread registerThread = null;
	ItemListener stateListener = new ItemListener() {
		public void onItemEvent(int event, GpsBluetoothConnection gpsReceiver) {
			// Event 1 supplies the connection that registerDevice and canCloseOptions use.
			if(event == 1)
				BluetoothListActivity.this.gpsReceiver =  gpsReceiver; 
		}
	};
	
	void startSearch() {
		if(scanCallback == null) {
			// Scan results are posted to the engine thread, with the device carried as the task's
			// payload, so addDevice and the tree change only run there.
			scanCallback = new BluetoothAdapter.LeScanCallback() {
			 @Override
			 public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
			    GameEngine.postRunnable(new TaskBase(device) {
					public void run() {
						BluetoothDevice device = (BluetoothDevice)payload;
						addDevice(device.getName(),device.getAddress(),true,rssi);
					}
			    },0);
			 }
			};
			MainActivity.instance.startBleScan(scanCallback);
			GameEngine.showMessage("wait for searching");
			searchItem.setName("cancel searching");
			refreshButtonLabels();

		}
	}
	void refreshSearch() {
		// Clears the tree and every entry's added flag but keeps the table, so known devices
		// reappear as they are scanned again.
		resetTree();
		for (Enumeration<BluetoothDeviceEntry> e = devices.elements(); e.hasMoreElements(); ) {
			BluetoothDeviceEntry dev = e.nextElement();
			dev.added = false;
		}
			
		startSearch();
	}
	/**
	 * Connects the device as the scan screens do, and listens to it for its settings (loadSettings).
	 * Called on the register thread, it runs on the engine's thread, as the scan's results do.
	 */
	void prepareDevice(BluetoothDeviceEntry dev) {	
		GameEngine.postRunnable(new TaskBase(dev) {
			public void run() {
				String u = dev.getUrl();
				GameEngine.getStorage().addDevice(dev.address, dev.name, u, true, true);
				// The cast takes the connection that storage created for this address. Adding this
				// screen as its listener routes loadSettings and configureChannel here.
				gpsReceiver = (GpsBluetoothConnection) GameEngine.getStorage().getDevice(dev.address);
				gpsReceiver.addListener(BluetoothListActivity.this);
				listenedReceivers.add(gpsReceiver);
			}
		}, 0);
	}
}
