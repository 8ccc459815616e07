/*
 * Declares the callbacks a radio page receives. Most take a message already split into string
 * fields; the others carry a position fix, one channel's parameters, a command with a byte
 * payload, or a settings snapshot together with its connection.
 */
package app.gps;

import app.track3.GpsBluetoothConnection;

public interface RadioListener {
	void notifyUpdate(String[] parts);
	void handleTick(String[] parts);
	void handleClear(String[] parts);
	void handleInfo(String[] parts);
	void handleQuery(String[] parts);
	void handleError(String[] parts);
	void handleResponse(String[] parts);
	void clearAll();
	void reportStatus(String[] parts);
	void onPosition(int deviceId,int time,int lat,int lon);
	void onVersionApplied();
	void handleReply(String[] parts);
	void handleFault(String[] parts);
	void configureChannel(int channel, int freq1, int freq2, int secondaryCode, int primaryCode,
			int rvPwr, int reserved, int batteryDrain, int battery, int lowerBaudRate, String xData, int yData);
	void acknowledge(String[] parts);
	void sendFrame(int command, byte[] payload);
	void loadSettings(GpsBluetoothConnection connection, DeviceConfig radioSettings);
}
