/*
 * Builds a settings page for a Bluetooth-connected GPS device and sends edits back to it as
 * comma-separated "KEY,value" commands through sendConfig. The constructor picks which rows to add
 * from the model and ROM version in connection.versionInfo, wires each chooser to onConfirmed with
 * a row id, registers the page as a connection listener, and calls loadSettings when version info
 * is already known. loadSettings copies a DeviceConfig into the fields and removes rows that do
 * not apply to that model. onConfirmed then routes each row id to the GIM store, to applyChanges,
 * or to the record toggle. The page unregisters from the connection on cancel, close, error, or
 * when a reset session takes over.
 */
package app.gps;

import app.util.ConfigStore;
import app.ui3.ButtonRow;
import app.ui3.ChoiceBox;
import app.ui3.ImageChooser;
import app.ui3.TextButton;
import app.ui3.TextField;
import app.ui2.NamedItem;
import app.drawing2.BitmapHolder;
import app.GameEngine;
import app.track3.GpsBluetoothConnection;
import app.chat2.AlertCallback;
import ui.dialog.ConfirmListener;
import ui.dialog.ProgressDialog;
import ui.dialog.SelectionListener2;

import java.util.Locale;
import java.util.Vector;

public class DeviceSettingsPanel extends BasePage implements SelectionListener2
{
	/**
	 * Row ids given to setListener and switched on in onConfirmed to tell which control was
	 * confirmed.
	 */
	final int rowFirst = 0;
	
	final int rowSecond = 1;
	
	final int rowThird = 2;
	
	final int rowFourth = 3;
	
	final int rowFifth = 4;
	
	final int rowSixth = 5;
	
	final int rowSeventh = 6;
	
	final int rowEighth = 7;

	/**
	 * Set to true by applyChanges once it has compared a loaded non-SELTEVAN_B config, whether or
	 * not anything was sent.
	 */
	boolean changesSaved = false;
	
	TextField nameInput = new TextField(GameEngine.getLocalizedString(952) + ":", "", 0, 32);
	
	TextField infoLabel = new TextField(GameEngine.getLocalizedString(1338), "", 0, 32);
	
	TextField versionField = new TextField(GameEngine.getLocalizedString(322), "", 0, 32);
	
	TextField pibField = new TextField(GameEngine.getLocalizedString(323), "", 0, 8);
	
	TextField frequencyField = new TextField(GameEngine.getLocalizedString(354) + ":", "", 0, 8);
	
	/**
	 * Built in the constructor from face images; its selected index becomes the SatMessage type in
	 * applyChanges.
	 */
	ImageChooser scrollSelector = null;
	
	ChoiceBox sensorChooser = new ChoiceBox(GameEngine.getLocalizedString(324), 1);
	
	ChoiceBox p4gChooser = new ChoiceBox(GameEngine.getLocalizedString(1701), 1);
	
	ChoiceBox shutdownAtChargeChooser = new ChoiceBox(GameEngine.getLocalizedString(1712), 1);

	ChoiceBox artChooser = new ChoiceBox(GameEngine.getLocalizedString(325), 1);
	
	ChoiceBox powerChooser = new ChoiceBox(GameEngine.getLocalizedString(326), 1);
	
	ChoiceBox narChooser = new ChoiceBox(GameEngine.getLocalizedString(327), 1);
	
	ChoiceBox dmvChooser = new ChoiceBox(GameEngine.getLocalizedString(1175), 1);

	ChoiceBox naunChooser = new ChoiceBox("自动加载导航", 1);
	
	ChoiceBox topChooser = new ChoiceBox(GameEngine.getLocalizedString(1165), 1);
	
	ChoiceBox bottomChooser = new ChoiceBox(GameEngine.getLocalizedString(328), 1);
	
	ButtonRow firstGroup = new ButtonRow();
	
	ButtonRow secondGroup = new ButtonRow();
	
	ButtonRow thirdGroup = new ButtonRow();
	
	TextButton resetButton = new TextButton(GameEngine.getLocalizedString(1166), false);
	
	TextButton testModeButton = new TextButton("设为检测机", false);
	
	TextButton updateButton = new TextButton(GameEngine.getLocalizedString(1585), false);
	
	/**
	 * Created by openSession; canClose2 removes it from the connection's listeners.
	 */
	CommandSession session = null;
	
	GpsBluetoothConnection connection = null;
	
	/**
	 * Null until loadSettings runs; onVersionApplied, configureChannel, sendUiInput and the
	 * frequency listener read it directly, so they rely on loadSettings having run first.
	 */
	DeviceConfig deviceInfo = null;

	final int[] timeoutValues = new int[]{ 0, 10, 15, 30, 60, 120, 300, 600, 1800, 3600 };
	
	/**
	 * Parallel to narLabels: chooser index i stands for narValues[i], which is sent as NARI and
	 * mapped back by indexOf (index 2 sends 30).
	 */
	int narValues[] = new int[]{ 256, 15, 30, 60, 0 };
	
	String narLabels[] = new String[]{ GameEngine.getLocalizedString(1154), GameEngine.getLocalizedString(1155),
			GameEngine.getLocalizedString(1156), GameEngine.getLocalizedString(1157),
			GameEngine.getLocalizedString(263) };
	
	int topValues[] = new int[]{ 15, 30, 50, 100 };
	
	String topLabels[] = new String[]{ GameEngine.getLocalizedString(1309), 
			GameEngine.getLocalizedString(1310),
			GameEngine.getLocalizedString(1311),
			GameEngine.getLocalizedString(1312) };
	
	public DeviceSettingsPanel(GpsBluetoothConnection conn)
	{
		super(GameEngine.getLocalizedString(329), null);
		
		this.connection = conn;
		
		setListener(this);

		Vector<BitmapHolder> images = new Vector<BitmapHolder>();
		
		// Loads the images named "0" to "77"; the size of the first image sets the chooser cell
		// size as lineHeight * 2 plus its width and height.
		for (int i = 0; i < 78; i++)
		{
			images.addElement(GameEngine.getFaceImageByName(String.valueOf(i)));
		}
		
		BitmapHolder[] faces = new BitmapHolder[images.size()];
		
		images.copyInto(faces);
		
		scrollSelector = new ImageChooser(
				GameEngine.getLocalizedString(330), faces, 0,
				GameEngine.lineHeight * 2 + faces[0].getWidth(),
				GameEngine.lineHeight * 2 + faces[0].getHeight(), 0);
		
		addItem(nameInput);
		
		addItem(infoLabel);
		
		addItem(pibField);

		artChooser.addItem(GameEngine.getLocalizedString(263), null);

		artChooser.addItem(GameEngine.getLocalizedString(264), null);
		
		powerChooser.addItem(GameEngine.getLocalizedString(263), null);
		
		powerChooser.addItem(GameEngine.getLocalizedString(264), null);
		
		p4gChooser.addItem(GameEngine.getLocalizedString(263), null);
		
		p4gChooser.addItem(GameEngine.getLocalizedString(264), null);
		
		shutdownAtChargeChooser.addItem(GameEngine.getLocalizedString(263), null);
		
		shutdownAtChargeChooser.addItem(GameEngine.getLocalizedString(264), null);
		
		for (int i = 0; i < narValues.length; i++)
		{
			narChooser.addItem(narLabels[i], null);
		}
		
		topChooser.addItem(GameEngine.getLocalizedString(263), null);
		
		topChooser.addItem(GameEngine.getLocalizedString(264), null);

		naunChooser.addItem(GameEngine.getLocalizedString(263), null);
		
		naunChooser.addItem(GameEngine.getLocalizedString(264), null);
		
		// The NAUN choice is kept in local settings only, and the listener writes it only when the
		// index differs from the stored one.
		naunChooser.setSelection(GameEngine.getIntSetting("NAUN", 0));
		
		naunChooser.setListener(new SelectionListener2() {
			@Override
			public void onClosed(int id) {

			}

			@Override
			public boolean onConfirmed(int id, int option, Object source) {
				if ( naunChooser.getSelectedIndex() != GameEngine.getIntSetting("NAUN", 0) )
				{
					GameEngine.applySetting("NAUN", naunChooser.getSelectedIndex());
				}				
				return true;
			}
		} , 1);
		
		bottomChooser.addItem(GameEngine.getLocalizedString(263), null);
		
		bottomChooser.addItem(GameEngine.getLocalizedString(264), null);
		
		// When versionInfo is null, none of the model rows below are added. MR6/MR7 models get the
		// frequency field, with P4G for MR7 only, SAC when sacValue is not -1, and DMV from ROM
		// 2.8. Other models get naun, art and power, plus NAR and TOP for the MR family.
		if (connection.versionInfo != null)
		{
			if (connection.versionInfo.model.startsWith("MR6")
			    || connection.versionInfo.model.startsWith("MR7") )
			{
				addItem(frequencyField);
				
				frequencyField.setConfirmListener(new ConfirmListener() {
					@Override
					public boolean onConfirm(int id, String field, Object sender) {

						double f;
						// Unparsable input becomes 0, which falls outside the accepted range and
						// shows the error message.
						try { f = Double.parseDouble(field.trim()); } catch (NumberFormatException e) { f = 0; }
						
						String message = null;
						
						// Rounds to the nearest integer, e.g. "433.5" gives 4335000.5 and then
						// 4335000, which lies inside the exclusive range checked next.
						int bandCode = (int) (f * 10000 + 0.5);
						
						if ( bandCode > 4000000 && bandCode < 4700000 )
						{
							StringBuffer chars = new StringBuffer();
							
							// Confirming the stored value again returns without sending or showing
							// a message; a new value is stored before it is sent.
							if ( deviceInfo.frequencies[0] == bandCode )
							{
								return true;
							}
							else
							{
								deviceInfo.frequencies[0] = bandCode;
							}
							
							if (chars.length() > 0)
								chars.append(',');
							
							// With 4335000 this sends "FRQ,6700.00"; Locale.US keeps '.' as the
							// decimal separator whatever the default locale is.
							chars.append("FRQ").append(',').append(String.format(Locale.US, "%.2f", (bandCode - 4000000) / 50.0) );
							
							connection.sendConfig(chars.toString(), true);
							connection.requestVersion();
	
							message = GameEngine.getLocalizedString(299);
						}
						else
						{
							message = GameEngine.getLocalizedString(301) + ":" + GameEngine.getLocalizedString(1349);
						}
						
						GameEngine.showMessage(message);
						
						return true;
					}
				});			
				
				if (connection.versionInfo.model.startsWith("MR7"))
				{
					addItem(p4gChooser);
					
					SelectionListener2 p4gListener = new SelectionListener2() {
						
						@Override
						public void onClosed(int selectedIndex) {

						}
						
						@Override
						public boolean onConfirmed(int selectedIndex, int f, Object source) {
							
							// The index (0 or 1) is sent as the P4G value only when it differs
							// from versionInfo.p4gFlag.
							int value = p4gChooser.getSelectedIndex();
							
							if ( value != connection.versionInfo.p4gFlag )
							{
								StringBuffer chars = new StringBuffer().append(
										"P4G," + value);
	
								connection.sendConfig(chars.toString(), true);
							}
							
							return true;
						}
					};
	
					p4gChooser.setListener(p4gListener, 0);
				}
				
				if (connection.versionInfo.sacValue != -1)
				{
					addItem(shutdownAtChargeChooser);
					
					SelectionListener2 sacListener = new SelectionListener2() {
						
						@Override
						public void onClosed(int selectedIndex) {

						}
						
						@Override
						public boolean onConfirmed(int selectedIndex, int f, Object source) {
							
							int value = shutdownAtChargeChooser.getSelectedIndex();
							
							if ( value != connection.versionInfo.sacValue )
							{
								StringBuffer chars = new StringBuffer().append(
										"SAC," + value);
	
								connection.sendConfig(chars.toString(), true);
							}
							
							return true;
						}
					};
	
					shutdownAtChargeChooser.setListener(sacListener, 0);
					
					// Any nonzero sacValue shows as the second item.
					shutdownAtChargeChooser.setSelection(connection.versionInfo.sacValue == 0 ? 0 : 1);
					
					GameEngine.logWarning("Device mShutdownAtCharge " + connection.versionInfo.sacValue);
				}
				
				// Major and minor parts are compared numerically, so "2.10" ranks above "2.8".
				if (versionAtLeast(connection.versionInfo.romVersion, 2, 8))
				{
					SelectionListener2 dmvListener = new SelectionListener2() {
						
						@Override
						public void onClosed(int selectedIndex) {

						}
						
						@Override
						public boolean onConfirmed(int selectedIndex, int f, Object source) {
							
							int value = dmvChooser.getSelectedIndex();
							
							if ( value != connection.versionInfo.dmvFlag )
							{
								StringBuffer chars = new StringBuffer().append(
										"DMV," + value);
	
								connection.sendConfig(chars.toString(), true);
							}
							
							return true;
						}
					};
					
					// The chooser index is compared with dmvFlag and used as its value, so dmvFlag
					// is expected to be 0 or 1.
					dmvChooser.addItem("V1", null);
					dmvChooser.addItem("V2", null);
					
					addItem(dmvChooser);
					
					dmvChooser.setSelection(connection.versionInfo.dmvFlag);
					
					dmvChooser.setListener(dmvListener, 0);
				}
			}
			else
			{
				if ( connection.versionInfo.isMrFamily() )
				{
					addItem(narChooser);
					
					addItem(topChooser);
				}
				
				addItem(naunChooser);
				
				addItem(artChooser);
				
				addItem(powerChooser);
			}
		}
		
		// Everything from here on is added for every model.
		addEmptyItem();

		addItem(firstGroup);
		
		firstGroup.addButton(resetButton);
		
		firstGroup.addButton(updateButton);
		
		addEmptyItem();
		
		addItem(bottomChooser);
		
		// Matched by removeListener in canCancel, canClose2, handleError and openSession.
		connection.addListener(this);
		
		refreshMode();
		
		bottomChooser.setListener(this, rowFirst);
		
		topChooser.setListener(this, rowEighth);
		
		artChooser.setListener(this, rowSixth);
		
		narChooser.setListener(this, rowFifth);
		
		scrollSelector.setListener(this, rowFourth);

		// Confirming the PIB text runs the same path as the rowThird chooser, which is
		// applyChanges.
		pibField.setConfirmListener(new ConfirmListener() {

			@Override
			public boolean onConfirm(int id, String text, Object sender) {

				onConfirmed(rowThird, 0, null);
				
				return true;
			}
			
		});
		
		powerChooser.setListener(this, rowSeventh);
		
		// Without version info, the fields keep their defaults until loadSettings is called with a
		// config.
		if (this.connection.versionInfo != null)
			loadSettings(this.connection, this.connection.versionInfo);
	}
	
	@Override
	public void clearAll()
	{
		
	}
	
	@Override
	public void onVersionApplied()
	{
		// Re-syncs the power chooser after a version report, using the flag on deviceInfo.
		powerChooser.setSelection( deviceInfo.recordEnabled ? 1 : 0 );
	}
	
	@Override
	public void acknowledge(String args[])
	{
		
	}
	
	@Override
	public boolean canCancel()
	{
		connection.removeListener(this);
		
		return super.canCancel();
	}

	@Override
	public boolean canClose2()
	{
		// Also detaches the CommandSession if a reset started one, because openSession hands the
		// connection to it.
		connection.removeListener(this);
		
		if (session != null)
			connection.removeListener(session);

		return super.canCancel();
	}
	
	@Override
	public void onClosed(int id)
	{
		
	}
	
	/**
	 * Linear search that returns the first matching index, or 0 when elem is absent: 60 in
	 * narValues gives 3, and 45 gives 0.
	 */
	int indexOf(int values[], int elem)
	{
		int i = 0;
		
		while (i < values.length)
		{
			if ( elem == values[i] )
				return i;
			i += 1;
		}
		
		return 0;
	}
	
	/**
	 * A missing minor part counts as 0, so "3" passes for 2.8. If either part is not numeric, e.g.
	 * "2.8b", it falls back to a string comparison with "2.8", which is true here.
	 */
	private static boolean versionAtLeast(String version, int major, int minor)
	{
		String[] parts = version.trim().split("\\.");
		try
		{
			int ma = Integer.parseInt(parts[0]);
			int mi = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
			return ma > major || (ma == major && mi >= minor);
		}
		catch (NumberFormatException e)
		{
			return version.compareTo(major + "." + minor) >= 0;
		}
	}
	
	protected boolean applyChanges()
	{
		// Nothing is sent for SELTEVAN_B or before a config is loaded, and true is returned either
		// way.
		if ( deviceInfo != null && deviceInfo.model.equals("SELTEVAN_B") == false )
		{
			// Both flags start true, so an empty stored pibString always leads to building a new
			// message. pibChanged tracks the text and pibTextChanged tracks the scroll type.
			boolean pibChanged = true;

			boolean pibTextChanged = true;

			if (deviceInfo.pibString.equals("") == false)
			{
				SatMessage message = new SatMessage();
				
				message.parse(deviceInfo.pibString);
				
				if ( message.text.equals("") == false )
				{
					pibChanged = message.text.equals(pibField.getText()) == false ? true : false;
	
					pibTextChanged = message.type == scrollSelector.getSelectedIndex() ? false : true;
				}
				else
				{
					pibTextChanged = true;

					pibChanged = true;
				}
			}
			
			if ( pibTextChanged || pibChanged )
			{
				SatMessage message = new SatMessage();

				message.text = pibField.getText().trim();
				
				message.type = scrollSelector.getSelectedIndex();

				message.status = 0;
	
				// The stored pibString is compared in the same '*'-substituted form, so nothing is
				// sent when the device already holds this exact message.
				String text = message.encode().replace('=', '*');
				
				if ( deviceInfo.pibString.equals(text) == false )
				{
					connection.sendConfig("PIB," + text, true);
				}
			}
			
			// Gathers the ART, NARI and TOP pairs that differ into one command: art changed to 1
			// and top to 0 gives "ART,1,TOP,0".
			StringBuffer chars = new StringBuffer();
			
			// ART and TOP send the chooser index itself, while NARI sends the mapped narValues
			// entry.
			int sensorCount = artChooser.getSelectedIndex();

			if (sensorCount != deviceInfo.artValue)
			{
				if (chars.length() > 0)
					chars.append(',');

				chars.append("ART," + sensorCount);
			}

			sensorCount = narValues[narChooser.getSelectedIndex()];

			if (sensorCount != deviceInfo.narrowInterval)
			{
				if (chars.length() > 0)
					chars.append(',');

				chars.append("NARI," + sensorCount);
			}

			sensorCount = topChooser.getSelectedIndex();

			if (sensorCount != deviceInfo.topMode)
			{
				if (chars.length() > 0)
					chars.append(',');

				chars.append("TOP," + sensorCount);
			}

			if (chars.length() > 0)
				connection.sendConfig(chars.toString(), true);
			
			changesSaved = true;

			// The refresh and the success message follow any detected difference, even when the
			// PIB send was skipped because the encoded text matched.
			if (chars.length() > 0 || pibTextChanged || pibChanged)
			{
				connection.requestVersion();

				GameEngine.showMessage(GameEngine.getLocalizedString(299));
			}			
		}
		
		return true;
	}
	
	public void refreshMode()
	{
		// GIM is a local setting with default 0, read straight into the chooser index.
		bottomChooser.setSelection(ConfigStore.getInt("GIM", 0));
	}
	
	@Override
	public void handleReply(String args[])
	{
		
	}
	
	/**
	 * The page stops listening and a new CommandSession takes over the connection; that session
	 * stays registered until canClose2.
	 */
	void openSession()
	{
		connection.removeListener(this);
		
		session = new CommandSession();
		
		session.start(this.connection);
	}

	/**
	 * Acts only for models starting with "MR". A user id of 0 shows message 1167 instead of
	 * sending "UI,<id>".
	 */
	void sendUiInput()
	{
		if (deviceInfo.model.startsWith("MR"))
		{
			if (GameEngine.settings.userId != 0)
			{
				connection
						.sendConfig("UI," + GameEngine.settings.userId, true);

				GameEngine.showMessage(GameEngine.getLocalizedString(299));

				connection.requestVersion();
			}
			else
			{
				GameEngine.showMessage(GameEngine.getLocalizedString(1167));
			}
		}
	}
	
	@Override
	public void notifyUpdate(String args[])
	{
		
	}
	
	@Override
	public void reportStatus(String args[])
	{
		
	}
	
	@Override
	public void configureChannel(int mask, int flag1, int flag2, int vdop, int maxHDOP, int minSnrMask, int chType, int index, int min, int max, String charmap, int stat)
	{
		String tip = deviceInfo.powerVoltage;

		tip = tip != null && !tip.equals("") ? deviceInfo.powerVoltage : "";
		
		// Appends the high 16 bits of stat minus the low 16 bits in brackets: stat 0x00050002
		// gives "[3]" after the voltage, or alone if there is no voltage.
		tip += "[" + ( (stat >> 16) - (0xffff & stat) ) + "]";
		
		infoLabel.applyText(tip);
	}
	
	@Override
	public void handleTick(String args[])
	{
		
	}
	
	@Override
	public void handleInfo(String args[])
	{
		
	}
	
	@Override
	public void onEvent(NamedItem sender)
	{
		if (resetButton == sender)
		{
			// A reset is refused while the downloader for this connection has pending work;
			// otherwise storage is flushed before the session starts.
			if (!GpsDownloader.forDevice(connection).hasPending())
			{
				GameEngine.getStorage().flush();
				
				openSession();
			}
			else
			{
				GameEngine.showMessage(GameEngine.getLocalizedString(333));
			}
		}
		else if (testModeButton == sender)
		{
			sendUiInput();
		}
		else if (updateButton == sender)
		{
			// On confirm, sends the VOC info and "EXT,1" and then overwrites the cached
			// powerVoltage locally with "8.4V"; on cancel, shows the input state's status text.
			ProgressDialog.createDialog(GameEngine
					.getLocalizedString(1585),
					GameEngine
							.getLocalizedString(1153),
					0, 15000, new AlertCallback() {
						@Override
						public void onShow()
						{
							
						}
						
						@Override
						public void onConfirm()
						{
							connection.sendVocInfo();

							connection.sendConfig("EXT,1", false);

							connection.versionInfo.powerVoltage = "8.4V";

							GameEngine.showMessage(GameEngine.getLocalizedString(275));
						}
						
						@Override
						public void onCancel()
						{
							GameEngine.showMessage(GameEngine.inputState.getStatusText());
						}
					}, GameEngine.getLocalizedString(1150));
		}
		else
		{
			super.onEvent(sender);
		}
	}

	@Override
	public boolean onConfirmed(int id, int item, Object value)
	{

		switch (id)
		{
			// GIM (the relay of pulled points and the iGate upload) is written only when the selection differs from the stored value.
			case rowFirst:
				// item is the chooser index, stored as is.
				if (item != ConfigStore.getInt("GIM", 0))
					ConfigStore.putInt("GIM", item);

				break;

			// Each of these rows goes through applyChanges, which re-compares every field against
			// deviceInfo, not just the one confirmed.
			case rowThird:
			case rowFourth:
			case rowFifth:
			case rowEighth:
			case rowSixth:
				applyChanges();

				break;
				
			case rowSeventh:
				
				// Changes connection.versionInfo directly, calls the matching enable or disable on
				// the connection, and then updates the UI record indicator.
				DeviceConfig info = connection.versionInfo;
				
				if ( item == 0 )
				{
					info.recordEnabled = false;
					
					connection.disableTre();
				}
				else
				{
					info.recordEnabled = true;
					
					connection.enableTre();
				}
				
				GameEngine.uiManager.updateRecordState( connection.versionInfo.recordEnabled );
				
				break;
		}
		
		return true;
		
	}

	@Override
	public void handleError(String args[])
	{
		// After an error, the page stops receiving connection callbacks.
		connection.removeListener(this);
	}

	@Override
	public void loadSettings(GpsBluetoothConnection conn, DeviceConfig state) {
		deviceInfo = state;

		double f = deviceInfo.frequencies[0];

		// Stored frequencies are scaled by 10000, so 4335000 is shown as "433.500".
		frequencyField.applyText(String.format("%.3f", f / 10000) );

		nameInput.applyText( deviceInfo.model + "[V" + deviceInfo.romVersion + "]" );
		
		String pwrOlt = deviceInfo.powerVoltage;

		pwrOlt = pwrOlt != null && !pwrOlt.equals("") ? deviceInfo.powerVoltage : "";

		if (pwrOlt.equals(""))
		{
			infoLabel.applyText("");
		}
		else
		{
			infoLabel.applyText(deviceInfo.powerVoltage);
		}

		// Models without the MR protocol lose the art, power and button-group rows, and the update
		// button is disabled.
		if (!deviceInfo.usesMrProtocol())
		{
			removeItemView(artChooser);

			removeItemView(powerChooser);

			removeItemView(secondGroup);

			removeItemView(thirdGroup);
			
			updateButton.setEnabled(false);
		}
		else
		{
			artChooser.setSelection(deviceInfo.artValue);
			
			powerChooser.setSelection(deviceInfo.recordEnabled ? 1 : 0);
			
			updateButton.setEnabled(true);
			
			versionField.applyText( String.valueOf(deviceInfo.updateInterval) );
		}

		if ((!deviceInfo.isM300()) && !deviceInfo.usesMrProtocol())
		{
			removeItemView(versionField);

			secondGroup.removeButton(testModeButton);
		}
		else
		{
			// The test-mode button is offered only when the user id is 1.
			if (GameEngine.settings.userId == 1)
			{
				firstGroup.addButton(testModeButton);
			}
			
			versionField.applyText( String.valueOf(deviceInfo.updateInterval ));
			
			// An empty pibString leaves the PIB field untouched; a message with empty text clears
			// the field and shows a hint.
			if ( deviceInfo.pibString.equals("") == false )
			{
				SatMessage message = new SatMessage();

				message.parse(deviceInfo.pibString);
																					
				if (message.text.equals("") == false)
				{
					pibField.applyText(message.text);

					scrollSelector.setSelectedIndex(message.type);
				}
				else
				{
					pibField.setHint(GameEngine.getLocalizedString(332));

					pibField.applyText("");
				}
			}
			
			p4gChooser.setSelection( deviceInfo.p4gFlag );
			
			GameEngine.logWarning("Device mShutdownAtCharge " + deviceInfo.sacValue);

			shutdownAtChargeChooser.setSelection( deviceInfo.sacValue == 0 ? 0 : 1 );
		}

		// Models not starting with "MR" have no PIB or scroll rows.
		if (!deviceInfo.model.startsWith("MR"))
		{
			removeItemView(pibField);

			removeItemView(scrollSelector);
		}

		// M2/M3 models lose TOP, and SELTEVAN_B loses both TOP and NAR.
		if ( deviceInfo.model.startsWith("M2") || deviceInfo.model.startsWith("M3") )
		{
			removeItemView(topChooser);
		}
		else if ( deviceInfo.model.equals("SELTEVAN_B") )
		{
			removeItemView(topChooser);

			removeItemView(narChooser);
		}
		else if ( deviceInfo.model.startsWith("MR40") )
		{
		}

		// A narrowInterval that is not in narValues selects the first entry.
		narChooser.setSelection(indexOf(narValues, deviceInfo.narrowInterval));

		topChooser.setSelection(deviceInfo.topMode);

		onHide();

		// Redraws after the rows have been removed or refilled.
		invalidate();
	}

	@Override
	public void handleResponse(String args[])
	{
		
	}
	
	@Override
	public void handleFault(String args[])
	{
		
	}
	
}
