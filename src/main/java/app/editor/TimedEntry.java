package app.editor;

import app.GameEngine;
import app.contact.ContactEntry;
import app.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A contact id and name stamped with a time in whole seconds. toBytes writes the time, then the
 * id, then either the encoded name or a single 0 byte.
 */
public class TimedEntry {
	public int id = 0;
	public String name;
	public int time = 0;
	
	public TimedEntry( int time, int id, String name ) {
		this.id = id;
		this.name = name;
		this.time = time;
	}

	/**
	 * The signed-in account (its id, and its name from the contacts when they hold it); null when
	 * nobody is signed in, which is marked by id 0.
	 */
	public static TimedEntry createCurrent() {
		int id = GameEngine.settings.userId;
		if( id != 0 ) {
			ContactEntry ce = GameEngine.getProfile().findContact(id);
			return new TimedEntry( (int) (System.currentTimeMillis() / 1000), id, ce == null ? null : ce.name);
		} else
			return null;
	}
	
	/**
	 * Returns null after printing the trace when the input is too short to read.
	 */
	public static TimedEntry fromBytes( byte[] data ) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data );
			DataInputStream dis = new DataInputStream(bais);
			int timeNew = dis.readInt();
			int idNew = dis.readInt();
			String nameNew;
			// the first byte of the encoded name doubles as its presence flag
			if (dis.readByte() != (byte) 0) {
				nameNew = FileUtil.decodeString(new String(data, 8, data.length - 8));
			} else {
				nameNew = "";
			}
			bais.close();
			dis.close();
			return new TimedEntry( timeNew, idNew, nameNew );
		} catch (Exception ex ){
			ex.printStackTrace();
			return null;
		}
	}
	
	public byte[] toBytes() {
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt( time );
			dos.writeInt( id );
			
			// Null and empty names both write one 0 byte, so both read back as an empty string.
			if( name != null && !name.equals("") ) {
				dos.write( FileUtil.encodeString(name).getBytes() );	
			} else
				dos.writeByte(0);

			
			byte[] data = baos.toByteArray();
			baos.close();
			return data;
		} catch (Exception ex ) {
			ex.printStackTrace();
		}
		return null;		
	}
}
