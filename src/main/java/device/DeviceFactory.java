/*
 * Builds each device as a GpsBluetoothConnection from the URI, name and reconnect flag, then sets
 * its enabled flag.
 */
package device;

import app.track3.GpsBluetoothConnection;

public class DeviceFactory {
	public static Device create(String id, String name, String uri, boolean enabled, boolean reconnect) {
		StreamDevice dev = new GpsBluetoothConnection(uri, name, reconnect);
		dev.setEnabled(enabled);
		return dev;
	}
}
