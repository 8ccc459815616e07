/*
 * Builds an editing page for a radio's settings: choice boxes for global options plus a
 * four-column table of sixteen channel rows, some of them added only when the connected model
 * starts with "MR4". loadSettings copies a DeviceConfig into the controls. Each confirmed control
 * or row then calls sendChanges, which compares every control with that config, writes the new
 * values back into it, and sends only the differences to the connection as one comma-separated
 * key,value list. The Load and Save menu items keep the channel rows as one delimited string in
 * setting "FRLI". loadSettings must run before any edit, because radioSettings stays null until
 * then.
 */
package app.gps;

import app.GameEngine;
import app.track3.GpsBluetoothConnection;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui3.ChoiceBox;
import app.ui3.ColumnLayout;
import app.ui4.ItemInfoView;
import app.util.Base64Util;
import app.util.FileUtil;
import ui.dialog.ConfirmListener;
import ui.dialog.SelectionListener2;

import java.util.Locale;

public class ChannelEditor extends BasePage {
	ChoiceBox rplSpinner;
	ChoiceBox ewmSpinner;
	ChoiceBox rplSelector;
	ChoiceBox sqSpinner;
	ChoiceBox rxToneSpinner;
	ChoiceBox txToneSpinner;
	ChoiceBox totSpinner;
	ChoiceBox cmSpinner;
	ItemInfoView channels[];
	ColumnLayout channelTable;
	MenuItem refreshButton;
	MenuItem loadButton;
	MenuItem saveButton;
	boolean modified;
	public static final int frequencyTable[] = {
		670, 693, 719, 744, 770, 797, 825, 854, 885, 915, 948, 974, 1000, 1035, 1072, 1109, 1148,
		1188, 1230, 1273, 1318, 1365, 1413, 1462, 1514, 1567, 1622, 1679, 1738, 1799, 1862, 1928,
		2035, 2107, 2181, 2257, 2336, 2418, 2503
	};
	String bandwidthOptions[];
	/**
	 * Device values for rplSelector's three entries, matched by index with bandwidthOptions; for
	 * example, a stored 22 selects entry 1 through indexOfValue.
	 */
	int rplValues[];
	String squelchOptions[];
	GpsBluetoothConnection connection;
	/**
	 * Last known device state, null until loadSettings. sendChanges both compares against it and
	 * overwrites it, so after a send it holds the values that were sent.
	 */
	DeviceConfig radioSettings;
	/**
	 * This page ignores these message callbacks; among the ones shown, only handleError acts on a
	 * message.
	 */
	@Override
	public void handleFault(String[] parts) {
		
	}
	@Override
	public void loadSettings(GpsBluetoothConnection connection, DeviceConfig radioSettings) {
		this.radioSettings = radioSettings;
		GameEngine.logWarning("Radio SQ " + this.radioSettings.squelch);
		// indexOfValue gives 0 for a value that is not in rplValues, so an unknown value shows the
		// first entry.
		rplSelector.setSelection(indexOfValue(rplValues,this.radioSettings.rplValue));
		// Each stored index is checked against the item count, so an out-of-range value leaves the
		// control's current selection in place.
		if (this.radioSettings.squelch < sqSpinner.getItemCount()) {
			sqSpinner.setSelection(this.radioSettings.squelch);
		}
		if (this.radioSettings.totValue < totSpinner.getItemCount()) {
			totSpinner.setSelection(this.radioSettings.totValue);
		}
		if (this.radioSettings.rxtValue < rxToneSpinner.getItemCount()) {
			rxToneSpinner.setSelectionQuiet(this.radioSettings.rxtValue);
		}
		if (this.radioSettings.txtValue < txToneSpinner.getItemCount()) {
			txToneSpinner.setSelection(this.radioSettings.txtValue);
		}
		// Only the first getMrLevel() rows are filled, and that level must not exceed 16, the size
		// of channels.
		for (int i = 0; i < this.radioSettings.getMrLevel(); ++i) {
			ItemInfoView item = channels[i];
			String title = this.radioSettings.channelNames[i];
			// Frequencies are stored in units of 1/10000; 4625625 becomes "462.5625".
			String value = String.format("%.4f", new Object[]{
				Double.valueOf(this.radioSettings.frequencies[i] / 10000.0)
			});
			// The tcs level is passed before the rcs level; sendChanges later compares tcsLevels
			// with primaryCode and rcsLevels with secondaryCode.
			item.setData(title, value, this.radioSettings.tcsLevels[i], this.radioSettings.rcsLevels[i], String.format("%.4f", new Object[]{
				Double.valueOf(this.radioSettings.frequencyOffsets[i] / 10000.0)
			}));
		}
		// A stored 0 selects entry 1 and any other value selects entry 0; sendChanges maps entry 0
		// back to 2 and entry 1 back to 0.
		if (this.radioSettings.cmValue == 0) {
			cmSpinner.setSelection(1);
		}
		else {
			cmSpinner.setSelection(0);
		}
		rplSpinner.setSelection(this.radioSettings.knmValue);
		ewmSpinner.setSelection(this.radioSettings.ewmValue);
		// MR5 models also lose these two controls, which is decided by the loaded config's model
		// rather than the connection's.
		if (this.radioSettings.model.startsWith("MR5")) {
			removeItemView(rplSpinner);
			removeItemView(cmSpinner);
		}
		updateLayout();
		invalidate();
	}
	public ChannelEditor(final GpsBluetoothConnection connection) {
		super(GameEngine.getLocalizedString(292), null);
		modified = false;
		rplSpinner = new ChoiceBox(GameEngine.getLocalizedString(283), 1);
		ewmSpinner = new ChoiceBox(GameEngine.getLocalizedString(284), 1);
		rplSelector = new ChoiceBox(GameEngine.getLocalizedString(285), 1);
		sqSpinner = new ChoiceBox(GameEngine.getLocalizedString(286), 1);
		rxToneSpinner = new ChoiceBox(GameEngine.getLocalizedString(287), 1);
		txToneSpinner = new ChoiceBox(GameEngine.getLocalizedString(288), 1);
		totSpinner = new ChoiceBox(GameEngine.getLocalizedString(289), 1);
		cmSpinner = new ChoiceBox(GameEngine.getLocalizedString(290), 1);
		// Sixteen fixed rows, numbered from 1 in their views.
		channels = new ItemInfoView[16];
		channelTable = new ColumnLayout();
		refreshButton = new MenuItem(GameEngine.getLocalizedString(291));
		loadButton = new MenuItem("Load");
		saveButton = new MenuItem("Save");
		bandwidthOptions = (new String[]{
			"2W", "4W", "5W"
			});
			rplValues = (new int[]{
				17, 22, 27
				});
				squelchOptions = (new String[]
					{
						GameEngine.getLocalizedString(1316),
						GameEngine.getLocalizedString(1317),
						GameEngine.getLocalizedString(1318),
						GameEngine.getLocalizedString(1319),						
						GameEngine.getLocalizedString(1320),
						GameEngine.getLocalizedString(1321),
						GameEngine.getLocalizedString(1322),
						GameEngine.getLocalizedString(1323),
						GameEngine.getLocalizedString(1324),
						GameEngine.getLocalizedString(1325)
					});
					radioSettings = null;
					this.connection = connection;
					setListener(this);
					for (int i = 0; i < channels.length; ++i) {
						channels[i] = new ItemInfoView(i + 1);
					}
					for (int i = 0; i < bandwidthOptions.length; ++i) {
						rplSelector.addItem(bandwidthOptions[i], null);
					}
					for (int i = 0; i < squelchOptions.length; ++i) {
						sqSpinner.addItem(squelchOptions[i], null);
					}
					rxToneSpinner.addItem(GameEngine.getLocalizedString(263), null);
					rxToneSpinner.addItem(GameEngine.getLocalizedString(1326), null);
					rxToneSpinner.addItem(GameEngine.getLocalizedString(1327), null);
					rxToneSpinner.addItem(GameEngine.getLocalizedString(1328), null);
					rxToneSpinner.addItem(GameEngine.getLocalizedString(1329), null);
					rxToneSpinner.addItem(GameEngine.getLocalizedString(1330), null);
					rxToneSpinner.addItem(GameEngine.getLocalizedString(1331), null);
					// For any entry after index 0 this logs a path built from the index, for
					// example /res/sound/tones/3.wav for index 3, and it always accepts the
					// choice.
					rxToneSpinner.setListener(new SelectionListener2() {
						@Override
						public boolean onConfirmed(int id, int index, Object value) {
							if (index > 0) {
								GameEngine.logDebug("/res/sound/tones/"+ index +".wav");
							}
							return true;
						}						
						@Override
						public void onClosed(int id) {
						}
					},0);
					txToneSpinner.addItem(GameEngine.getLocalizedString(263), null);
					txToneSpinner.addItem(GameEngine.getLocalizedString(264), null);

					totSpinner.addItem(GameEngine.getLocalizedString(1332), null);
					totSpinner.addItem(GameEngine.getLocalizedString(1333), null);
					totSpinner.addItem(GameEngine.getLocalizedString(1334), null);
					totSpinner.addItem(GameEngine.getLocalizedString(1335), null);
					totSpinner.addItem(GameEngine.getLocalizedString(1336), null);
					totSpinner.addItem(GameEngine.getLocalizedString(1337), null);
					
					cmSpinner.addItem(GameEngine.getLocalizedString(263), null);
					cmSpinner.addItem(GameEngine.getLocalizedString(264), null);
					rplSpinner.addItem(GameEngine.getLocalizedString(293), null);
					rplSpinner.addItem(GameEngine.getLocalizedString(294), null);
					ewmSpinner.addItem(GameEngine.getLocalizedString(295), null);
					ewmSpinner.addItem(GameEngine.getLocalizedString(296), null);
					ewmSpinner.addItem(GameEngine.getLocalizedString(297), null);
					ewmSpinner.addItem(GameEngine.getLocalizedString(298), null);
					channelTable.setColumns(4);
					channelTable.addItems(channels);
					// The order of the addItem calls fixes the on-screen order, with the MR4-only
					// controls placed between the common ones.
					if (connection.versionInfo.model.startsWith("MR4")) {
						addItem(ewmSpinner);
					}
					addItem(channelTable);
					if (connection.versionInfo.model.startsWith("MR4")) {
						addItem(rplSelector);
					}
					addItem(sqSpinner);
					if (connection.versionInfo.model.startsWith("MR4")) {
						addItem(rplSpinner);
						addItem(totSpinner);
					}
					addItem(rxToneSpinner);
					addItem(txToneSpinner);
					if (connection.versionInfo.model.startsWith("MR4")) {
						addItem(cmSpinner);
					}
					// Registered here; the page unregisters in canClose2, canCancel and
					// handleError.
					connection.addListener(this);
					// A single shared listener, so confirming any choice resends every difference,
					// not just the control that changed.
					SelectionListener2 listener = new SelectionListener2() {
						@Override
						public boolean onConfirmed(int id, int index, Object value) {
							ChannelEditor.this.sendChanges();
							return true;
						}
						@Override
						public void onClosed(int id) {}
					};
					rplSpinner.setListener(listener, 0);
					ewmSpinner.setListener(listener, 0);
					rplSelector.setListener(listener, 0);
					sqSpinner.setListener(listener, 0);
					rxToneSpinner.setListener(listener, 0);
					txToneSpinner.setListener(listener, 0);
					totSpinner.setListener(listener, 0);
					cmSpinner.setListener(listener, 0);
					for (int i = 0; i < channels.length; ++i) {
						channels[i].setListener(new ConfirmListener() {
								@Override
								public boolean onConfirm(int id, String text, Object value) {
									ChannelEditor.this.sendChanges();
									return true;
								}
							});
					}
					addMenuItem(loadButton);
					addMenuItem(saveButton);
	}
	@Override
	public boolean canClose2() {
		// Unregisters before the page goes away, so connection callbacks stop reaching it.
		connection.removeListener(this);
		return super.canCancel();
	}
	@Override
	public boolean canCancel() {
		connection.removeListener(this);
		return super.canCancel();
	}
	/**
	 * Writes the rows as name`value`secondaryCode`primaryCode`detail, joined by '|'. Backticks and
	 * bars in names become spaces so the splits in loadChannels stay aligned, but value and detail
	 * are written without that replacement.
	 */
	String serializeChannels() {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < radioSettings.getMrLevel(); ++i) {
			if (s.length() > 0) {
				s.append("|");
			}
			String title = channels[i].title.trim().replace('`', ' ').replace('|', ' ');
			String value = channels[i].value.trim();
			s.append(title + "`" + value + "`" + channels[i].secondaryCode + "`" + channels[i].primaryCode + "`" + channels[i].detail.trim());
		}
		return s.toString();
	}
	/**
	 * Needs radioSettings to be loaded, and each record needs five fields with integer codes in
	 * fields 2 and 3. Records past getMrLevel() are ignored, and rows with no record keep their
	 * current data. The loaded rows are then pushed to the device.
	 */
	void loadChannels(String s) {
		String a[] = FileUtil.split(s, '|');
		for (int i = 0; i < radioSettings.getMrLevel(); ++i) {
			if (i < a.length) {
				String data[] = FileUtil.split(a[i], '`');
				channels[i].title = data[0];
				channels[i].value = data[1];
				channels[i].secondaryCode = Integer.parseInt(data[2]);
				channels[i].primaryCode = Integer.parseInt(data[3]);
				channels[i].detail = data[4];
			}
		}
		sendChanges();
	}
	/**
	 * Returns the index of the first match, or 0 when nothing matches, which cannot be told apart
	 * from a match at index 0.
	 */
	int indexOfValue(int[] a, int val) {
		for (int i = 0; i < a.length; ++i) {
			if (val == a[i]) {
				return i;
			}
		}
		return 0;
	}
	/**
	 * Each block compares one control with radioSettings and, on a difference, updates the config
	 * and appends "KEY,value". A squelch change to 3 followed by a row-2 name change yields
	 * "SQ,3,CHN2,<name>". Nothing is sent if every value matches.
	 */
	void sendChanges() {
		StringBuffer sb = new StringBuffer();
		int i, j;
		{
			i = radioSettings.rplValue;
			j = rplSelector.getSelectedIndex();
			// The selected index is used directly into rplValues, so it must be 0 to 2.
			if (i != rplValues[j]) {
				radioSettings.rplValue = rplValues[j];
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append("RPL");
				sb.append(',');
				sb.append(radioSettings.rplValue);
			}
		}
		//sq
		{
			i = radioSettings.squelch;
			j = sqSpinner.getSelectedIndex();
			if (i != j) {
				radioSettings.squelch = j;
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append("SQ");
				sb.append(',');
				sb.append(j);
			}
		}
		//tot
		{
			i = radioSettings.totValue;
			j = totSpinner.getSelectedIndex();
			if (i != j) {
				radioSettings.totValue = j;
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append("TOT");
				sb.append(',');
				sb.append(j);
			}

		}
	
		{
			i = radioSettings.txtValue;
			j = txToneSpinner.getSelectedIndex();
			if (i != j) {
				radioSettings.txtValue = j;
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append("TXT");
				sb.append(',');
				sb.append(j);
			}
		}
		
		{
			i = radioSettings.rxtValue;
			j = rxToneSpinner.getSelectedIndex();
			if (i != j) {
				radioSettings.rxtValue = j;
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append("RXT");
				sb.append(',');
				sb.append(j);
			}
		}
		
		// Row keys have no suffix for the first row and k+1 after it: CHN, FRQ, then CHN2, FRQ2
		// and so on.
		for (int k = 0; k < radioSettings.getMrLevel(); ++k) {
			String keySuffix;
			if (k == 0) {
				keySuffix = "";
			}
			else {
				keySuffix = String.valueOf(k+1);
			}
			
			try {
				String title = channels[k].title.trim();
				// unused bytes of the 8-byte name field stay 0xFF
				byte[] originalBytes = new byte[8];
				for (int l = 0; l < 8; ++l) {
					originalBytes[l] = -1;
				}
				// An empty title leaves all eight bytes at 0xFF.
				if (title.length() > 0) {
					byte[] bytes = title.getBytes("GB2312");
					int l = 0;
					int m = 0;
					// copy whole characters only; a two-byte character must fit entirely
					while (m < bytes.length && l < 8) {
						// A byte above 127 starts a two-byte GB2312 character. With only slot 7
						// left, such a character is skipped, but a later one-byte character can
						// still fill that slot. "ABC" followed by three two-byte characters keeps
						// ABC and two of them, seven bytes in all.
						if ((bytes[m] & 0xff) > 127) {
							if (l < 7) {
								originalBytes[l++] = bytes[m];
								originalBytes[l++] = bytes[m + 1];
							}
							++m;
						}
						else {
							originalBytes[l++] = bytes[m];
						}
						++m;
					}
					// The title is rebuilt from the kept bytes, so the comparison uses the name as
					// it will be stored.
					title = new String(originalBytes, 0, l, "GB2312");
				}
				if (!title.equals(radioSettings.channelNames[k])) {
					String encoded = Base64Util.encode(originalBytes);
					// Padding '=' characters are sent as '*'.
					encoded = encoded.replace('=', '*');
					if (sb.length() > 0) {
						sb.append(',');
					}
					sb.append("CHN" + keySuffix);
					sb.append(',');
					sb.append(encoded);
				}
			}
			catch (Exception e) {	
				// Returns before anything is sent, though the fields compared earlier have already
				// been written into radioSettings.
				GameEngine.showMessage(GameEngine.getLocalizedString(301) + (k + 1) + ":" + GameEngine.getLocalizedString(359));
				return;
			}
			try {
				String s = channels[k].value.trim();
				double d = Double.parseDouble(s);
				// Rounds to the nearest 1/10000. "462.5625" gives 4625625, which is sent as
				// (4625625 - 4000000) / 50 = "12512.50". Locale.US keeps '.' as the decimal point.
				int value = (int)(d * 10000 + 0.5);
				if (radioSettings.frequencies[k] != value) {
					radioSettings.frequencies[k] = value;
					if (sb.length() > 0) {
						sb.append(',');
					}
					sb.append("FRQ" + keySuffix);
					sb.append(',');
					sb.append(String.format(Locale.US, "%.2f",new Object[]{
						Double.valueOf((value - 4000000) / 50.0)
					}));
				}
			}
			catch (Exception e) {
				GameEngine.showMessage(GameEngine.getLocalizedString(301) + (k + 1) + ":" + GameEngine.getLocalizedString(1349));
				return;
			}
			// The codes are copied from the row without any range check.
			if (radioSettings.rcsLevels[k] != channels[k].secondaryCode) {
				radioSettings.rcsLevels[k] = channels[k].secondaryCode;
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append("RCS" + keySuffix);
				sb.append(',');
				sb.append(channels[k].secondaryCode);
			}
			if (radioSettings.tcsLevels[k] != channels[k].primaryCode) {
				radioSettings.tcsLevels[k] = channels[k].primaryCode;
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append("CTS" + keySuffix);
				sb.append(',');
				sb.append(channels[k].primaryCode);
			}
			try {
				String s = channels[k].detail.trim();
				double d = Double.parseDouble(s);
				// This value is truncated toward zero rather than rounded, and it is sent as ival
				// / 5.0; 6000 is sent as 1200.0.
				int ival = (int)(d * 10000);
				if (radioSettings.frequencyOffsets[k] != ival) {
					radioSettings.frequencyOffsets[k] = ival;
					if (sb.length() > 0) {
						sb.append(',');
					}
					sb.append("FQS" + keySuffix);
					sb.append(',');
					sb.append(ival / 5.0);
				}
			}
			catch (Exception e) {
				// Unlike the two errors above, this one does not return, so later rows and
				// settings are still compared and sent.
				GameEngine.showMessage(GameEngine.getLocalizedString(301) + keySuffix + ":" + GameEngine.getLocalizedString(360));
			}

		}
		{
			// The KNM value comes from rplSpinner's index, while the RPL value above comes from
			// rplSelector.
			j = rplSpinner.getSelectedIndex();
			
			if (radioSettings.knmValue != j) {
				radioSettings.knmValue = j;
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append("KNM");
				sb.append(',');
				sb.append(j);
			}
		}
		{
			j = ewmSpinner.getSelectedIndex();
			if (radioSettings.ewmValue != j) {
				radioSettings.ewmValue = j;
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append("EWM");
				sb.append(',');
				sb.append(j);
			}
		}

		{
			i = radioSettings.cmValue;
			j = cmSpinner.getSelectedIndex();
			int k;
			// Entry 0 is sent as 2 and entry 1 as 0, the reverse of the mapping in loadSettings.
			if (j == 0) {
				k = 2;
			}
			else {
				k = 0;
			}
			if (i != k) {
				radioSettings.cmValue = k;
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append("CM");
				sb.append(',');
				sb.append(k);
			}
		}

		// Only when at least one field changed: sends the list, asks the connection for version
		// data, and shows a notice.
		if (sb.length() > 0) {
			connection.sendConfig(sb.toString(), true);
			connection.requestVersion();
			GameEngine.showMessage(GameEngine.getLocalizedString(299));
		}
	}
	@Override
	public void acknowledge(String[] message) {
		
	}
	@Override
	public void reportStatus(String[] message) {
		
	}
	@Override
	public void handleError(String[] message) {
		// Needs at least two fields; "0" in field 1 selects string 299 and anything else selects
		// 300. After that the page stops listening.
		FileUtil.showNotice(GameEngine.getLocalizedString((
				message[1].equals("0") ? 299 : 300)));
		connection.removeListener(this);
	}
	@Override
	public void clearAll() {
		
	}
	@Override
	public void handleTick(String[] message) {
		
	}
	@Override
	public void handleInfo(String[] message) {
		
	}
	@Override
	public void handleResponse(String[] message) {
		
	}
	@Override
	public void onEvent(NamedItem t) {
		String msg;
		if (t == refreshButton) {
			sendChanges();
		}
		else
			if (t == loadButton) {
				// An empty result means nothing has been saved yet, so the rows are left
				// unchanged.
				String s = GameEngine.getStringSetting("FRLI","");
				if (!s.equals("")) {
					loadChannels(s);
				}
				else {
					msg = "Data is Not available";
					GameEngine.showMessage(msg);
				}
			}
			else 
				if (t == saveButton) {
					// Overwrites any earlier save with the current rows.
					GameEngine.saveStringSetting("FRLI", serializeChannels());
					msg = GameEngine.getLocalizedString(299);
					GameEngine.showMessage(msg);
				}
		// Reached after every branch, so the base page sees each event as well.
		super.onEvent(t);
	}
	@Override
	public void notifyUpdate(String[] message) {
		
	}
	@Override
	public void handleQuery(String[] message) {
		
	}
}
