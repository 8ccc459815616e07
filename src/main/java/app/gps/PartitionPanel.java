/*
 * Shows editable numbered entries fetched from the device. The constructor subscribes to the GPRML
 * tag and sends the query with sendQml, and the reply, a Vector of numeric strings, becomes one
 * TextField per entry. Confirming a field packs its row number and value into six bytes,
 * Base64-encodes them and sends an "MBR," config command. Cancel and close remove both the
 * connection listener and the subscription.
 */
package app.gps;

import app.util.Base64Util;
import app.util.FileUtil;
import app.ui3.TextField;
import app.GameEngine;
import app.track3.GpsBluetoothConnection;
import app.events.EventBus;
import ui.dialog.ConfirmListener;

import java.util.Hashtable;
import java.util.Vector;

public class PartitionPanel extends BasePage implements EventBus.EventListener
{
	GpsBluetoothConnection connection;
	
	DeviceConfig deviceInfo = null;
	
	String replyTag = "GPRML";
	
	/**
	 * Keyed by the parsed value, not by the row, so entries with the same value (several zeros,
	 * say) keep only the last field; every field is still added to the page.
	 */
	Hashtable<Integer, TextField> partitionItems = new Hashtable<Integer, TextField>();
	
	public PartitionPanel(GpsBluetoothConnection conn)
	{
		super(GameEngine.getLocalizedString(282), null);
		
		connection = conn;
		
		setListener(this);
		
		// Both listeners are registered before sendQml, so a reply published under replyTag can reach
		// onDataReceived.
		connection.addListener(this);
		
		EventBus.getInstance().subscribe(replyTag, this);
		
		connection.sendQml();
	}
	
	@Override
	public boolean canCancel()
	{
		connection.removeListener(this);
		
		EventBus.getInstance().unsubscribe(replyTag, this);
		
		return super.canCancel();
	}

	@Override
	public boolean canClose2()
	{
		connection.removeListener(this);
		
		EventBus.getInstance().unsubscribe(replyTag, this);
		
		return super.canCancel();
	}

	@Override
	public void onDataReceived(String tag, Object data)
	{
		if ( tag.equals(replyTag) )
		{
			// Each element must parse as an int; otherwise parseInt throws out of onDataReceived
			// and the remaining entries are not added.
			Vector<String> vs = (Vector<String>) data;
			
			for ( int i = 0; i < vs.size(); i++ )
			{
				Integer itemId = Integer.parseInt(vs.get(i));
				
				// A zero value is shown as an empty field.
				String text = itemId == 0 ? "" : String.valueOf(itemId);
				
				// The label "i. " carries the row number, which the confirm listener reads back
				// from it.
				TextField itemText = new TextField(i + ". ", text, 20, 8);

				itemText.setConfirmListener(new ConfirmListener() {
					@Override
					public boolean onConfirm(int id, String text, Object sender) {

						try
						{
							TextField field = (TextField) sender;
							
							String itemText = field.getLabel().trim();
							
							// Trims the label and drops the trailing dot: "3. " becomes "3".
							String number = itemText.substring(0, itemText.length() - 1).trim();
														
							String value = field.getText().trim();
							
							// An empty field is sent as value 0.
							value = value.equals("") ? "0" : value;
							
							// 2-byte item number followed by the 4-byte value
							byte buffer[] = new byte[6];
							
							// The row number is cast to a short and the value is written as an int
							// at offset 2. Non-numeric text ends in the catch, which shows the
							// message.
							FileUtil.writeShort(buffer, 0, (short) Integer.parseInt(number));

							FileUtil.writeInt(buffer, 2, Integer.parseInt(value));

							String encoded = Base64Util.encode(buffer).replace('=', '*');
	
							connection.sendConfig("MBR," + encoded, true);
						}
						catch (Exception e)
						{
							GameEngine.logException(e);
							
							GameEngine.showMessage("请使用数字编号");
						}
						
						return true;
					}
					
				});
				
				partitionItems.put(itemId, itemText);
				
				addItem(itemText);
			}
		}
	}

	@Override
	public void handleQuery(String args[])
	{
		
	}

	@Override
	public void loadSettings(GpsBluetoothConnection conn, DeviceConfig state)
	{
		deviceInfo = state;
	}


}
