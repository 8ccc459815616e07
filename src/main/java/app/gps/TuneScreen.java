/*
 * Presents a page that finds a nearby Bluetooth LE radio whose name starts with MR51_, MR52_ or
 * MR53_, connects to it, and reads, edits and writes its tuning registers. Showing the page starts
 * a scan, and the first strong enough result is selected in deviceList, whose listener opens the
 * connection. loadSettings then resets the device and sends a $GPRTNR read, and reportStatus
 * unpacks the reply into the choice boxes. Edits go back as a $GPRTNW sentence built by
 * sendTuneWrite, either from the write button or, with rfMode at index 1, one second after the
 * last change through onUpdate. currentDevice is the single shared connection, and each close and
 * rescan path tears it down the same way.
 */
package app.gps;

import app.GameEngine;
import app.map.HomePage;
import app.nav.ItemListener;
import app.map2.TileCache;
import app.track3.GpsBluetoothConnection;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui3.ButtonRow;
import app.ui3.ChoiceBox;
import app.ui3.Dismissable;
import app.ui3.TextButton;
import app.util.FileUtil;
import app.util.RecordStore;
import app.events.EventBus;
import device.Device;
import device.StreamDevice;
import ui.dialog.SelectionListener2;

import java.util.ArrayList;

public class TuneScreen extends BasePage implements EventBus.EventListener, app.util.Listener
{
	boolean pendingFlag=false;

	/**
	 * After startScan, index 0 is the rescan entry, which has no value; each later item carries a
	 * device address as its value, and the selection listener relies on that.
	 */
	ChoiceBox deviceList;
	/**
	 * Seven channels, 405.000 to 465.000 in steps of 10; index i pairs with gainFields[i], which
	 * setFrequencyChannel highlights.
	 */
	ChoiceBox frequencyList;
	/**
	 * regByte0 to regByte6 each list register values 0 to 63, labelled as gain ratios, and form
	 * bytes 0 to 6 of the packed tune words.
	 */
	ChoiceBox regByte0;
	ChoiceBox regByte1;
	ChoiceBox regByte2;
	ChoiceBox regByte3;
	ChoiceBox regByte4;
	ChoiceBox regByte5;
	ChoiceBox regByte6;

	ChoiceBox pgaGain;
	ChoiceBox voiceGainTx;
	ChoiceBox gainTx;
	ChoiceBox xmitterDev;
	ChoiceBox cDev;
	ChoiceBox rxDacVgain;
	ChoiceBox rxVolume;
	ChoiceBox attenuation;
	ChoiceBox vgaGain;

	ChoiceBox preDeEmph;
	ChoiceBox voiceHighpass;
	ChoiceBox voiceLowpass;
	ChoiceBox preDeEmphAlt1;
	ChoiceBox voiceHighpassAlt1;
	ChoiceBox voiceLowpassAlt1;
	ChoiceBox preDeEmphAlt2;
	ChoiceBox voiceHighpassAlt2;
	ChoiceBox voiceLowpassAlt2;
	/**
	 * When true, the nine filter boxes are filled and shown, and their states travel as an extra
	 * flags field in writes and reads; while false they stay empty and are not added to the page.
	 */
	boolean extendedTune=false;

	ChoiceBox rfMode;

	/**
	 * Only the first sixteen entries are packed: entry x*4+y is byte y of register word x, so
	 * reordering this array changes what is sent and how replies are read.
	 */
	ChoiceBox[] allTuneFields;

	/**
	 * Entry i maps to bit i of the flags field, bits 0 to 8.
	 */
	ChoiceBox[] flagFields;

	TextButton readButton;
	TextButton writeButton;
	TextButton loadButton;
	TextButton cancelButton;

	MenuItem loadFile;
	MenuItem saveFile;

	ChoiceBox[] gainFields;

	SelectionListener2 frequencyChangeListener;

	SelectionListener2 tuneFieldListener;

	long lastScanTime = 0;
	/**
	 * Volatile because the scan callback sets it, while onUpdate and the close paths read and set
	 * it as well.
	 */
	volatile boolean scanFinished = false;
	/**
	 * Zero means no write is pending; otherwise it holds the time of the last confirmed field
	 * change.
	 */
	long lastTuneTime = 0;

	GpsBluetoothConnection currentDevice = null;

	ItemListener deviceListener;

	public TuneScreen(Dismissable parent)
	{
		super(GameEngine.getLocalizedString(1354),parent);

		deviceList = new ChoiceBox(GameEngine.getLocalizedString(302),1);
		frequencyList=new ChoiceBox(GameEngine.getLocalizedString(1160),8);
		regByte0=new ChoiceBox(GameEngine.getLocalizedString(303),8);
		regByte1=new ChoiceBox(GameEngine.getLocalizedString(303),8);
		regByte2=new ChoiceBox(GameEngine.getLocalizedString(303),8);
		regByte3=new ChoiceBox(GameEngine.getLocalizedString(303),8);
		regByte4=new ChoiceBox(GameEngine.getLocalizedString(303),8);
		regByte5=new ChoiceBox(GameEngine.getLocalizedString(303),8);
		regByte6=new ChoiceBox(GameEngine.getLocalizedString(303),8);

		pgaGain=new ChoiceBox("pga_gain       ",8);
		voiceGainTx=new ChoiceBox("voice_gain_tx",8);
		gainTx=new ChoiceBox("gain_tx           ",8);
		xmitterDev=new ChoiceBox("xmitter_dev  ",8);
		cDev=new ChoiceBox("c_dev             ",8);
		rxDacVgain=new ChoiceBox("rx_dac_vgain",8);
		rxVolume=new ChoiceBox("rx_volume    ",8);
		attenuation=new ChoiceBox(GameEngine.getLocalizedString(1161),8);
		vgaGain=new ChoiceBox(GameEngine.getLocalizedString(1162),8);

		preDeEmph=new ChoiceBox("pre/de-emph",1);
		voiceHighpass=new ChoiceBox("voice_highpass",1);
		voiceLowpass=new ChoiceBox("voice_lowpass",1);
		preDeEmphAlt1=new ChoiceBox("pre/de-emph1",1);
		voiceHighpassAlt1=new ChoiceBox("voice_highpass1",1);
		voiceLowpassAlt1=new ChoiceBox("voice_lowpass1",1);
		preDeEmphAlt2=new ChoiceBox("pre/de-emph2",1);
		voiceHighpassAlt2=new ChoiceBox("voice_highpass2",1);
		voiceLowpassAlt2=new ChoiceBox("voice_lowpass2",1);

		allTuneFields=new ChoiceBox[]{regByte0,regByte1,regByte2,regByte3,regByte4,regByte5,regByte6,
				pgaGain,voiceGainTx,gainTx,xmitterDev,cDev,rxDacVgain,rxVolume,attenuation,vgaGain,
				preDeEmph,voiceHighpass,voiceLowpass,preDeEmphAlt1,voiceHighpassAlt1,voiceLowpassAlt1,
				preDeEmphAlt2,voiceHighpassAlt2,voiceLowpassAlt2};

		flagFields=new ChoiceBox[]{
				voiceLowpass,voiceHighpass,preDeEmph,
				voiceLowpassAlt1,voiceHighpassAlt1,preDeEmphAlt1,
				voiceLowpassAlt2,voiceHighpassAlt2,preDeEmphAlt2};

		readButton=new TextButton(GameEngine.getLocalizedString(305),false);
		writeButton=new TextButton(GameEngine.getLocalizedString(306),false);
		loadButton=new TextButton(GameEngine.getLocalizedString(307),false);
		cancelButton=new TextButton(GameEngine.getLocalizedString(308),false);

		loadFile=new MenuItem(GameEngine.getLocalizedString(309));
		saveFile=new MenuItem(GameEngine.getLocalizedString(310));

		gainFields=new ChoiceBox[]{regByte0,regByte1,regByte2,regByte3,regByte4,regByte5,regByte6};

		frequencyChangeListener = new SelectionListener2()
		{
			@Override public void onClosed(int id) {}
			@Override public boolean onConfirmed(int id, int index, Object value)
			{
				setFrequencyChannel(index,true);
				return true;
			}
		};

		tuneFieldListener = new SelectionListener2()
		{
			@Override public void onClosed(int id) {}
			@Override public boolean onConfirmed(int id, int index, Object value)
			{
				// Restarting the timer on each change makes onUpdate send a single write once
				// edits pause for more than a second, rather than one write per change.
				if (rfMode.getSelectedIndex()==1) lastTuneTime=System.currentTimeMillis();
				return true;
			}
		};

		deviceListener = new ItemListener()
		{
			@Override public void onItemEvent(int msg, GpsBluetoothConnection source)
			{
				// Message 0 for the connected device drops it from storage and starts a new scan,
				// which also tears down currentDevice.
				if (msg==0 && source==currentDevice)
				{
					GameEngine.getStorage().unsetDevice(currentDevice.address);
					startScan();
				}
			}
		};

		int[] range;

		int idx;

		setListener(this);

		addItem(deviceList);
		addItem(frequencyList);

		frequencyList.addItem("405.000",null);
		frequencyList.addItem("415.000",null);
		frequencyList.addItem("425.000",null);
		frequencyList.addItem("435.000",null);
		frequencyList.addItem("445.000",null);
		frequencyList.addItem("455.000",null);
		frequencyList.addItem("465.000",null);

		// gainRegs gives the register value for each listed gain ratio, and the loop fills the
		// gaps linearly so that registers 0 to 63 each get one item in ascending order. As a
		// result, a list index equals its register value. For i=3: base 4, next 8, dx=4,
		// dym=0.12/4=0.03, so registers 5, 6 and 7 get the labels 1.13, 1.16 and 1.19.
		double[] gains = {1.04,1.05,1.07,1.10,1.22,1.52,2.14,3.28};
		int[] gainRegs = {0,1,2,4,8,16,32,63};

		for (int i=0;i<8;i++)
		{
			for (idx=0;idx<gainFields.length;idx++)
			{
				ChoiceBox f=gainFields[idx];
				int baseReg=gainRegs[i];

				f.addItemWithValue(gains[i]+"/3.28V",null,new Integer(baseReg));

				// interpolate register values between the listed gain steps
				if (i!=7)
				{
					int dx=gainRegs[i+1]-baseReg;
					double dy=gains[i+1]-gains[i];
					double dym=dy/dx;
					for (int j=baseReg+1;j<baseReg+dx;j++)
					{
						f.addItemWithValue(FileUtil.formatNumber(gains[i]+dym*(j-baseReg),2)+"/3.28V",null,new Integer(j));
					}
				}
				addItem(f);
				// Index 48 is register 48, which lies between the 2.14 step at register 32 and the
				// 3.28 step at register 63.
				f.setSelection(48);
			}
		}
		// Each range is {count, first value, default value}; setFieldRangeWithLabels turns it into
		// items.
		range=new int[]{32,0,16};setFieldRange(pgaGain,range);
		range=new int[]{128,0,11};setFieldRange(voiceGainTx,range);
		range=new int[]{16,0,12};setFieldRange(gainTx,range);
		range=new int[]{128,0,49};setFieldRange(xmitterDev,range);
		range=new int[]{64,0,16};setFieldRange(cDev,range);
		range=new int[]{16,0,14};setFieldRange(rxDacVgain,range);
		range=new int[]{16,0,14};setFieldRange(rxVolume,range);
		// attenuation offers 24 to 33 with default 33, and vgaGain offers 53 to 62 with default
		// 62.
		range=new int[]{10,24,33};setFieldRange(attenuation,range);
		range=new int[]{10,53,62};setFieldRange(vgaGain,range);

		addItem(loadButton);
		addEmptyItem();

		ButtonRow buttons=new ButtonRow();
		buttons.addButton(readButton);
		buttons.addButton(writeButton);
		addItem(buttons);

		addEmptyItem();

		// rfMode's index is stored as the MRSF setting; index 1 turns on the delayed automatic
		// write after edits.
		int mrsf = GameEngine.getIntSetting("MRSF",1);
		rfMode = new ChoiceBox(GameEngine.getLocalizedString(304),1);
		rfMode.addItem(GameEngine.getLocalizedString(263),null);
		rfMode.addItem(GameEngine.getLocalizedString(264),null);
		rfMode.setSelection(mrsf);
		rfMode.setListener(new SelectionListener2()
		{
			@Override public void onClosed(int id) {}
			@Override public boolean onConfirmed(int id, int index, Object value)
			{
				GameEngine.applySetting("MRSF",index);
				return true;
			}
		},0);

		addItem(rfMode);

		if (extendedTune)
		{
			preDeEmph.addItem(GameEngine.getLocalizedString(263),null);
			preDeEmph.addItem(GameEngine.getLocalizedString(264),null);

			voiceHighpass.addItem(GameEngine.getLocalizedString(263),null);
			voiceHighpass.addItem(GameEngine.getLocalizedString(264),null);

			voiceLowpass.addItem(GameEngine.getLocalizedString(263),null);
			voiceLowpass.addItem(GameEngine.getLocalizedString(264),null);

			addItem(preDeEmph);
			addItem(voiceHighpass);
			addItem(voiceLowpass);

			preDeEmphAlt1.addItem(GameEngine.getLocalizedString(263),null);
			preDeEmphAlt1.addItem(GameEngine.getLocalizedString(264),null);

			voiceHighpassAlt1.addItem(GameEngine.getLocalizedString(263),null);
			voiceHighpassAlt1.addItem(GameEngine.getLocalizedString(264),null);

			voiceLowpassAlt1.addItem(GameEngine.getLocalizedString(263),null);
			voiceLowpassAlt1.addItem(GameEngine.getLocalizedString(264),null);

			addItem(preDeEmphAlt1);
			addItem(voiceHighpassAlt1);
			addItem(voiceLowpassAlt1);

			preDeEmphAlt2.addItem(GameEngine.getLocalizedString(263),null);
			preDeEmphAlt2.addItem(GameEngine.getLocalizedString(264),null);

			voiceHighpassAlt2.addItem(GameEngine.getLocalizedString(263),null);
			voiceHighpassAlt2.addItem(GameEngine.getLocalizedString(264),null);

			voiceLowpassAlt2.addItem(GameEngine.getLocalizedString(263),null);
			voiceLowpassAlt2.addItem(GameEngine.getLocalizedString(264),null);

			addItem(preDeEmphAlt2);
			addItem(voiceHighpassAlt2);
			addItem(voiceLowpassAlt2);
		}

		addMenuItem(loadFile);
		addMenuItem(saveFile);

		setFrequencyChannel(0,false);
		frequencyList.setEnabled(true);

		for (int i = 0; i < allTuneFields.length; i++)
		{
			allTuneFields[i].setEnabled(true);
		}

		deviceList.setListener(new SelectionListener2() {
			@Override public void onClosed(int id) {}
			@Override public boolean onConfirmed(int id, int index, Object value) {
				// Index 0 is the rescan entry: storage is reset and the scan restarts instead of
				// connecting.
				if (index==0)
				{
					GameEngine.getStorage().reset();
					startScan();
				} else {
					String sel=deviceList.getSelectedText();

					// Picking the device that is already connected keeps the open connection.
					if (currentDevice!=null && currentDevice.address.equals(deviceList.getSelectedValue()))
					{
						return true;
					}

					// The old connection is torn down before another is opened, so at most one
					// device stays subscribed to this page.
					if (currentDevice!=null)
					{
						currentDevice.removeListener(TuneScreen.this);
						EventBus.getInstance().unsubscribe(currentDevice.getAddress(),TuneScreen.this);
						GameEngine.getStorage().unsetDevice(currentDevice.address);
						StreamDevice con = currentDevice;
						// currentDevice is cleared before close, so onBusEvent and deviceListener
						// no longer see this connection as current if close triggers them.
						currentDevice=null;
						con.close();
					}

					String name = (String)deviceList.getSelectedValue();
					// The device is registered under its address with a blspp URL and
					// autoReconnect=0, then fetched back as the connection object.
					GameEngine.getStorage().addDevice(name,sel,"blspp://"+name+";autoReconnect=0",true,false);
					currentDevice = (GpsBluetoothConnection)GameEngine.getStorage().getDevice(name);
					currentDevice.addListener(TuneScreen.this);
					// The subscription routes the device's disconnect event to onBusEvent.
					EventBus.getInstance().subscribe(currentDevice.getAddress(), TuneScreen.this);
				}
				return true;
			}
		},0);
	}

	@Override public void clearAll() {}

	@Override
	public void onRemoved()
	{
		// Undoes the two registrations made in onShow.
		GameEngine.getStorage().removeItemListener(deviceListener);
		GameEngine.removeUpdateListener(this);

		// Stops the scan at most once and releases the connection. canClose and canCancel do the
		// same.
		if (!scanFinished)
		{
			scanFinished=true;
			HomePage.stopScan();
		}

		if (currentDevice!=null)
		{
			currentDevice.removeListener(this);
			EventBus.getInstance().unsubscribe(currentDevice.getAddress(),this);
			GameEngine.getStorage().unsetDevice(currentDevice.address);
			StreamDevice con=currentDevice;
			currentDevice=null;
			con.close();
		}

		super.onRemoved();
	}

	@Override
	public void onShow()
	{
		// An unavailable adapter only produces a message; the scan is still started.
		boolean b=HomePage.isAvailable(null);
		if (!b)
		{
			FileUtil.showMessage(GameEngine.getLocalizedString(253));
		}

		// Clears any current device in storage before scanning.
		GameEngine.getStorage().setDevice(null);

		// startScan must run before the listeners are added, so that its teardown of an old
		// connection is not reported back through deviceListener.
		startScan();

		GameEngine.getStorage().addItemListener(deviceListener);
		GameEngine.addUpdateListener(this);

		super.onShow();
	}

	@Override public void acknowledge(String[] parts) {}

	@Override
	public boolean canClose()
	{
		if (!scanFinished)
		{
			scanFinished=true;
			HomePage.stopScan();
		}

		if (currentDevice!=null)
		{
			currentDevice.removeListener(this);
			EventBus.getInstance().unsubscribe(currentDevice.getAddress(),this);
			GameEngine.getStorage().unsetDevice(currentDevice.address);
			StreamDevice con=currentDevice;
			currentDevice=null;
			con.close();
		}

		return super.canClose();
	}

	@Override
	public boolean canCancel()
	{
		if (!scanFinished)
		{
			scanFinished=true;
			HomePage.stopScan();
		}

		if (currentDevice!=null)
		{
			currentDevice.removeListener(this);
			EventBus.getInstance().unsubscribe(currentDevice.getAddress(),this);
			GameEngine.getStorage().unsetDevice(currentDevice.address);
			StreamDevice con=currentDevice;
			currentDevice=null;
			con.close();
		}
		return super.canCancel();
	}


	@Override
	public void onUpdate()
	{
		// Sends one write once more than 1000 ms have passed since the last confirmed edit, then
		// clears the timer so the write does not repeat.
		if (lastTuneTime>0 && System.currentTimeMillis()-lastTuneTime>1000) {
			lastTuneTime=0;
			sendTuneWrite();
		}

		if (!scanFinished) {
			// After 10 s of scanning with a device already connected, the scan is stopped.
			// scanFinished stays false here, so later updates repeat the stop while the condition
			// holds.
			if (System.currentTimeMillis()-lastScanTime > 10000 && currentDevice!=null) {
				HomePage.stopScan();
			}
		}
	}

	/**
	 * Lists the devices storage already knows, so they can be picked without waiting for the scan.
	 */
	void populateScanResults()
	{
		ArrayList<Device> devs = GameEngine.getStorage().getDevices();
		for (int i=0;i<devs.size();i++)
		{
			Device d = devs.get(i);
			// Skips a device whose address equals the value at index 0.
			if (deviceList.getItemCount()>0 && d.getAddress().equals(deviceList.getValueAt(0)))
			{
				d = null;
			}
			if (d!=null)
			{
				// Devices reporting isSupported are disabled but still listed.
				if (d.isSupported())
					d.setEnabled(false);
				deviceList.addItemWithValue(d.getName(),null,d.getAddress());
			}
		}
	}

	void setFieldRange(ChoiceBox f, int[] range)
	{
		setFieldRangeWithLabels(f,range,true);
	}

	/**
	 * Adds range[0] items with values range[1] upward. With labels, each reads "value /last";
	 * pgaGain {32,0,16} gives "0 /31" to "31 /31" with 16 selected. Without labels, an item shows
	 * just the number.
	 */
	void setFieldRangeWithLabels(ChoiceBox f, int[] range, boolean useLabels)
	{
		for (int i=0;i<range[0];i++)
		{
			String label=(range[1]+i)+(useLabels?" /"+(range[0]+range[1]-1):"");
			f.addItemWithValue(label,null,new Integer(range[1]+i));
		}
		f.selectByValue(new Integer(range[2]));
		addItem(f);
	}

	public void handleMessage(String[] parts) {}

	/**
	 * Re-enables every field and asks the device for its tune registers; the reply arrives in
	 * reportStatus.
	 */
	public void requestTuneRead() {
		GameEngine.logWarning("Send Read Tune Request");

		frequencyList.setEnabled(true);
		for (int i=0;i<allTuneFields.length;i++)
		{
			allTuneFields[i].setEnabled(true);
		}
		try
		{
			// Without a connected device, the call fails inside the try and only a stack trace is
			// printed.
			currentDevice.sendRaw("$GPRTNR,0,\r\n".getBytes("ISO-8859-1"));
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Resets the device list to the rescan entry, restarts the scan timer, drops any current
	 * connection and starts an LE scan that stops at the first matching result.
	 */
	void startScan()
	{
		deviceList.clearItems();
		deviceList.addItem(GameEngine.getLocalizedString(311),null);
		setAllFieldsEnabled(true);
		lastScanTime=System.currentTimeMillis();
		scanFinished=false;
		if (currentDevice!=null) {
			currentDevice.removeListener(this);
			EventBus.getInstance().unsubscribe(currentDevice.getAddress(),this);
			GameEngine.getStorage().unsetDevice(currentDevice.address);
			StreamDevice con=currentDevice;
			currentDevice=null;
			con.close();
		}
		GameEngine.logWarning("Start a LeScan");
		populateScanResults();
		HomePage.startLeScan(new HomePage.ScanCallback() {
			@Override
			public boolean onScanResult(String name, String address, int rssi)
			{
				// Once one result has been accepted, every later callback is ignored.
				if (scanFinished) {
					GameEngine.logWarning("ScanLe " + name + " " + rssi + " ,But Scan finished");
					return true;
				}
				if (name==null || !(name.startsWith("MR51_") || name.startsWith("MR52_") || name.startsWith("MR53_"))) return false;

				GameEngine.logWarning("ScanLe " + name + " " + rssi);

				// Only signals stronger than -50 pass: -45 is taken, -50 and -60 are skipped.
				if (rssi <= -50) return false;

				boolean found=false;
				for (int i=0;i<deviceList.getItemCount();i++) {
					if (address.equals(deviceList.getValueAt(i))) {
						found=true;
						break;
					}
				}
				// Set before updating the list, so results arriving meanwhile are ignored and only
				// one device is picked.
				scanFinished=true;
				if (!found) {
					int idx = deviceList.addItemWithValue(name, null, address);
					deviceList.setSelection(idx);
				} else {
					deviceList.selectByValue(address);
				}
				// Fires a change on the list, as a user choice would, so the pick goes through the
				// constructor's selection listener.
				deviceList.fireChange();
				GameEngine.logWarning("Stop a LeScan");
				return true;
			}
		});
	}

	/**
	 * Channel index i maps to 405000+i*10000; for i=2 that is 425000.
	 */
	void setFrequencyChannel(int channelIdx,boolean sendToDevice)
	{
		int freq=405000+channelIdx*10000;

		for (int i=0;i<gainFields.length;i++)
		{
			resetField(gainFields[i]);
		}
		// Only the gain box of the chosen channel is highlighted, so channelIdx must stay within 0
		// to 6 to match gainFields.
		highlightField(gainFields[channelIdx],2);
		onHide();
		if (sendToDevice && currentDevice!=null) {
			// The device gets (freq-400000)/5; channel 2 gives 25000/5=5000, so FRQ,5000 is sent,
			// and channel 0 gives FRQ,1000.
			int idx =(freq-400000)/5;
			currentDevice.sendConfig("FRQ,"+idx,true);
		}
	}

	@Override
	public void notifyUpdate(String[] parts)
	{
		GameEngine.showTimedMessage(GameEngine.getLocalizedString(314),1,false);
	}


	/**
	 * Packs the first sixteen fields into four 32-bit words, least significant byte first, and
	 * sends them as a $GPRTNW sentence.
	 */
	void sendTuneWrite()
	{
		long hReg0=0;
		long hReg1=0;
		long hReg2=0;
		long hReg3=0;

		for (int x=0;x<4;x++)
		{
			for (int y = 0; y < 4; y++)
			{
				int idx = x*4+y;
				int val = (Integer) allTuneFields[idx].getSelectedValue();
				// Attenuation goes out inverted: selected 33 is sent as 104, and 24 as 113.
				// reportStatus applies the same 137-x to undo it.
				if (allTuneFields[idx]==attenuation) val=137-val;
				switch (x)
				{
				case 0:
					// Byte y is shifted by y*8; word 0 with regByte0 to regByte3 at 48, 48, 48, 48
					// becomes 0x30303030, which is 808464432.
					hReg0 |= (long) val << (y*8);
					break;
				case 1:
					hReg1 |= (long) val << (y*8);
					break;
				case 2:
					hReg2 |= (long) val << (y*8);
					break;
				case 3:
					hReg3 |= (long) val << (y*8);
					break;
				}
			}
		}

		String fxnEcho0 = "$GPRTNW,";
		// Packing into long keeps words with the top bit set as positive decimal text.
		String fxnEcho1 = hReg0+","+hReg1+","+hReg2+","+hReg3+",";
		String msg = fxnEcho0+fxnEcho1;

		if (extendedTune)
		{
			// Bit 9 is always set. Bit i is set when flagFields[i] is at index 0, so all nine at
			// index 0 give 512+511=1023.
			int flags=512;
			for (int i=0;i<flagFields.length;i++)
			{
				flags|=(flagFields[i].getSelectedIndex()==0?1:0)<<i;
			}

			msg = msg+flags+",*"+"\r\n";
		}
		else {
			msg = msg+"*" +"\r\n";
		}

		try {
			currentDevice.sendRaw(msg.getBytes("ISO-8859-1"));

			// Send result
			FileUtil.showMessage(GameEngine.getLocalizedString(1163));
		} catch (Exception e) {e.printStackTrace();};
	}

	@Override
	public void onBusEvent(String event, Object source) {
		// On disconnect, storage gets setDevice rather than unsetDevice, and a new scan starts.
		if (source.equals("disconnected") && currentDevice!=null) {
			EventBus.getInstance().unsubscribe(currentDevice.getAddress(),this);
			currentDevice.close();
			GameEngine.getStorage().setDevice(currentDevice.address);
			currentDevice=null;
			startScan();
		}
	}

	/**
	 * Detaching tuneFieldListener during programmatic selection keeps those updates from starting
	 * the delayed write.
	 */
	void setFieldListeners(boolean set) {
		for (int i=0;i<allTuneFields.length;i++) {
			 ChoiceBox f = allTuneFields[i];
			if (f==frequencyList) continue;
			f.setListener(set?tuneFieldListener:null,0);
		}
	}

	void setAllFieldsEnabled(boolean b) {
		frequencyList.setEnabled(b);
		for (int i=0;i<allTuneFields.length;i++) {
			allTuneFields[i].setEnabled(b);
		}
	}

	/**
	 * Expects parts[1] to parts[4] to hold the four register words in decimal, and parts[5] to
	 * hold flags when extendedTune is on.
	 */
	@Override
	public void reportStatus(String[] parts)
	{
		GameEngine.logWarning("Recv Read Tune Response");
		// update fields;
		int[] regVals = new int[4];
		setFieldListeners(false);
		for (int i=0,p=0;i<4;i++) {
			// The pre-increment makes the first word come from parts[1], skipping the sentence
			// name at parts[0].
			regVals[i]=Integer.parseInt(parts[++p]);
		}

		for (int i=0;i<4;i++)
		{
			for (int y=0;y<4;y++)
			{
				// Takes byte y of word i; word 0x30303030 yields 48 for each of regByte0 to
				// regByte3.
				int xVal = (regVals[i]>>(y*8))&0xFF;
				ChoiceBox f = allTuneFields[i*4+y];
				if (f==attenuation) xVal=137-xVal;
				f.selectByValue(xVal);
			}
		}

		// After a successful read, all fields are disabled.
		for (int i=0;i<allTuneFields.length;i++) {
			allTuneFields[i].setEnabled(false);
		}

		// The device's first frequency maps to a list index: 4250000 gives
		// (4250000-4000000)/100000=2, which is 425.000.
		int idx = (currentDevice.versionInfo.frequencies[0]-4000000)/100000;
		// The listener is detached while the device-reported index is applied, so
		// frequencyChangeListener, which sends FRQ, cannot act on it.
		frequencyList.setListener(null,0);
		frequencyList.setSelection(idx);
		setFrequencyChannel(idx,false);
		frequencyList.setListener(frequencyChangeListener, 0);
		frequencyList.setEnabled(false);

		if (extendedTune && parts.length>5)
		{
			int flags=Integer.parseInt(parts[5]);
			for (int i=0;i<flagFields.length;i++)
			{
				// A set bit i selects index 0, mirroring how sendTuneWrite builds the flags.
				flagFields[i].setSelection((flags&(1<<i))!=0?0:1);
			}
		}

		setFieldListeners(true);
		FileUtil.showMessage(GameEngine.getLocalizedString(313));
	}
	@Override public void handleTick(String[] parts) {}
	@Override public void handleInfo(String[] parts) {}
	@Override public void onEvent(NamedItem item)
	{
		// Saves the sixteen selected values as comma-separated decimals with a trailing comma,
		// overwriting tune.txt. Attenuation is stored uninverted.
		if (saveFile==item)
		{
			String txt="";
			for (int x=0;x<4;x++) {
				for (int y=0;y<4;y++) {
					int c=(Integer)allTuneFields[x*4+y].getSelectedValue();
					txt+=c+",";
				}
			}
			RecordStore rs = TileCache.createFactory();
			rs.openWritable("tune.txt");
			rs.truncate(0);
			rs.writeString(txt+"\n");
			rs.close();
			FileUtil.showMessage(GameEngine.getLocalizedString(315));
		} else if (loadButton==item)
		{
			// load the saved values, then send them to the device
			onEvent(loadFile);
			sendTuneWrite();
		} else if (loadFile==item)
		{
			String txt="";
			RecordStore rs = TileCache.createFactory();
			rs.openWritable("tune.txt");
			byte[] buf = new byte[(int)rs.getFilePointer()];
			rs.read(buf,0,buf.length);
			rs.close();
			txt=new String(buf);
			int msg;
			String[] vals = FileUtil.split(txt,',');
			setFieldListeners(false);
			// Fewer than sixteen values leave the fields unchanged and show message 317.
			if (vals.length>=16)
			{
				for (int i=0,valueIndex=0;i<4;i++) {
					for (int y=0;y<4;y++) {
						int x=Integer.parseInt(vals[valueIndex++]);
						// Values are applied in the same order they were saved, by value rather
						// than by index.
						allTuneFields[i*4+y].selectByValue(x);
					}
				}
				for (int i=0;i<allTuneFields.length;i++) {
					allTuneFields[i].setEnabled(false);
				}

				// The frequency is synced only when a device is connected; otherwise the list is
				// just disabled.
				if (currentDevice!=null)
				{
					int idx = (currentDevice.versionInfo.frequencies[0]-4000000)/100000;
					frequencyList.setListener(null,0);
					frequencyList.setSelection(idx);
					setFrequencyChannel(idx,false);
					frequencyList.setListener(frequencyChangeListener, 0);
				}
				frequencyList.setEnabled(false);
				msg = 316;
			} else msg = 317;
			FileUtil.showMessage(GameEngine.getLocalizedString(msg));
			setFieldListeners(true);
		} else if (readButton==item)
		{
			requestTuneRead();
		}
		else if (writeButton==item)
		{
			sendTuneWrite();
		}
		else {
			super.onEvent(item);
		}
	}
	@Override public void handleError(String[] parts) {}
	/**
	 * Called with a device's version information, and only acts for the current device. It updates
	 * the listed name, syncs the frequency list, resets the device and then requests the tune
	 * registers.
	 */
	@Override public void loadSettings(GpsBluetoothConnection dev, DeviceConfig settings)
	{
		GameEngine.logWarning("Recv RVer");
		if (dev!=currentDevice)
		{
			GameEngine.logWarning("Recv RVer ,But Device is not Currrent Device");
			return;
		}
		else
		{
			deviceList.setItemText(deviceList.indexOfValue(dev.address),dev.name);
		}
		frequencyList.setEnabled(false);
		int idx = (currentDevice.versionInfo.frequencies[0]-4000000)/100000;
		// setFrequencyChannel runs only when the device's channel differs from the one shown.
		if (idx!=frequencyList.getSelectedIndex()) {
			frequencyList.setListener(null, 0);
			frequencyList.setSelection(idx);
			frequencyList.setListener(frequencyChangeListener, 0);
			setFrequencyChannel(idx, false);
		}
		currentDevice.sendReset();
		requestTuneRead();
	}
	@Override public void handleResponse(String[] parts) {}
	@Override public void handleFault(String[] parts) {}



}
