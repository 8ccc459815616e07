/*
 * Shows a form with a numeric id and three choosers, restores it from StringCache keys when it is
 * built, and on save writes it back and sends it to the device with sendRsc as
 * "id,interval,duration,notify". The choosers hold indexes, and the seconds arrays turn them into
 * values only when sending. The page listens on the connection from construction until cancel or
 * close.
 */
package app.gps;

import app.util.FileUtil;
import app.ui3.ChoiceBox;
import app.ui3.TextButton;
import app.ui3.TextField;
import app.core.StringCache;
import app.GameEngine;
import app.track3.GpsBluetoothConnection;
import app.ui2.NamedItem;

public class MagicRescuePanel extends BasePage
{
	GpsBluetoothConnection connection;
	
	TextField rescueUid = new TextField(GameEngine.getLocalizedString(1192) + ":", "", 0, 8);
	
	ChoiceBox intervalChooser = new ChoiceBox(GameEngine.getLocalizedString(1188) + ":", 1);
	
	ChoiceBox durationChooser = new ChoiceBox(GameEngine.getLocalizedString(1189) + ":", 1);
	
	ChoiceBox notifyChooser = new ChoiceBox(GameEngine.getLocalizedString(1190) + ":", 1);
	
	TextButton saveButton = new TextButton(GameEngine.getLocalizedString(152), false);
	
	/**
	 * Chooser index i stands for intervalSeconds[i]; the 0 entry is shown with label 321.
	 */
	final int intervalSeconds[] = new int[]{ 0, 10, 15, 30, 60, 120, 300, 600 };
	
	final int durationSeconds[] = new int[]{ 60, 120, 300, 600, 1200, 1800, 3600 };
	
	DeviceConfig deviceInfo = null;
	
	/**
	 * 0 returns the given label, values under 60 show as seconds, and larger values show as whole
	 * minutes with the remainder dropped: 300 gives 5 and 90 gives 1.
	 */
	String formatTime(int seconds, String zero)
	{
		if (seconds == 0)
			return zero;
		if (seconds < 60)
			return seconds + GameEngine.getLocalizedString(318);
		return seconds/60 + GameEngine.getLocalizedString(319);
	}
	
	public MagicRescuePanel(GpsBluetoothConnection conn)
	{
		super(GameEngine.getLocalizedString(320), null);
		
		connection = conn;
		
		setListener(this);
		
		addEmptyItem();
		
		addItem(rescueUid);

		int i = 0;
		
		while (i < intervalSeconds.length)
		{
			intervalChooser.addItem(formatTime(intervalSeconds[i], GameEngine.getLocalizedString(321)), null);
			
			i += 1;
		}
		
		addItem(intervalChooser);
		
		durationChooser.setSelection(1);
		
		i = 0;
		
		while (i < durationSeconds.length)
		{
			// durationSeconds has no 0 entry, so the 263 label passed here is never used.
			durationChooser.addItem(formatTime(durationSeconds[i], GameEngine.getLocalizedString(263)), null);
			
			i += 1;
		}
		
		addItem(durationChooser);
		
		durationChooser.setSelection(0);
		
		notifyChooser.addItem(GameEngine.getLocalizedString(263), null);
		
		notifyChooser.addItem(GameEngine.getLocalizedString(264), null);
		
		notifyChooser.setSelection(0);
		
		addItem(notifyChooser);
		
		addItem(saveButton);
		
		// All four restores share one try block, so a bad stored number stops the rest: an
		// unparsable INTVAL leaves duration and notify at their defaults.
		try
		{
			StringCache stringCache = StringCache.getInstance();
			
			String result = stringCache.get("MAGIC_RESCUE_UID");

			if (result != null)
				rescueUid.applyText(result);

			result = stringCache.get("MAGIC_RESCUE_INTVAL");

			if (result != null)
				intervalChooser.setSelection(Integer.parseInt(result));

			result = stringCache.get("MAGIC_RESCUE_DURATION");

			if (result != null)
				durationChooser.setSelection(Integer.parseInt(result));

			result = stringCache.get("MAGIC_RESCUE_NOTIFY");

			if (result != null)
				notifyChooser.setSelection(Integer.parseInt(result));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		connection.addListener(this);
	}
	
	@Override
	public void clearAll()
	{
		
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
		connection.removeListener(this);
		
		return super.canCancel();
	}

	@Override
	public void handleReply(String args[])
	{
		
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
		if (saveButton == sender)
		{
			try
			{
				// A non-numeric id, including one with spaces, throws here and shows the error
				// message before anything is stored or sent.
				int id = Integer.parseInt(rescueUid.getText());
				
				int interval = intervalSeconds[intervalChooser.getSelectedIndex()];
				
				int duration = durationSeconds[durationChooser.getSelectedIndex()];
				
				int notify = notifyChooser.getSelectedIndex();
				
				// The id is stored in normalized form ("007" becomes "7"), while the choosers are
				// stored as indexes, not seconds.
				StringCache.getInstance().put("MAGIC_RESCUE_UID", String.valueOf(id));
				
				StringCache.getInstance().put("MAGIC_RESCUE_INTVAL", String.valueOf(intervalChooser.getSelectedIndex()));
				
				StringCache.getInstance().put("MAGIC_RESCUE_DURATION", String.valueOf(durationChooser.getSelectedIndex()));
				
				StringCache.getInstance().put("MAGIC_RESCUE_NOTIFY", String.valueOf(notifyChooser.getSelectedIndex()));
				
				// With id 12, interval index 3, duration index 0 and notify 1, this sends
				// "12,30,60,1".
				connection.sendRsc(id + "," + interval + "," + duration + "," + notify);

				GameEngine.showMessage(GameEngine.getLocalizedString(299));
			}
			catch (Exception e)
			{
				FileUtil.showError(GameEngine.getLocalizedString(1164));
			}
			
		}
		else
		{
			super.onEvent(sender);
		}
	}

	@Override
	public void handleError(String args[])
	{

	}

	@Override
	public void loadSettings(GpsBluetoothConnection conn, DeviceConfig state)
	{
		// Only keeps the config; no field on this page reads it.
		deviceInfo = state;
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
