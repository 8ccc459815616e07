package app.gps;

import app.track3.GpsBluetoothConnection;

/**
 * A reset session on a device link: it listens on the connection, sends the device reset and ends
 * once the device has reported its settings again. Its owner removes it as a listener when it
 * closes first.
 */
public class CommandSession implements RadioListener {
    GpsBluetoothConnection connection;

    public void start(GpsBluetoothConnection connection) {
        this.connection = connection;
        connection.addListener(this);
        connection.sendReset();
    }

    public void bind(GpsBluetoothConnection connection) {
        start(connection);
    }

    @Override
    public void loadSettings(GpsBluetoothConnection connection, DeviceConfig radioSettings) {
        // the device answered after its reset: the session is over
        if (connection == this.connection) {
            connection.removeListener(this);
        }
    }

    @Override
    public void notifyUpdate(String[] parts) {
    }

    @Override
    public void handleTick(String[] parts) {
    }

    @Override
    public void handleClear(String[] parts) {
    }

    @Override
    public void handleInfo(String[] parts) {
    }

    @Override
    public void handleQuery(String[] parts) {
    }

    @Override
    public void handleError(String[] parts) {
    }

    @Override
    public void handleResponse(String[] parts) {
    }

    @Override
    public void clearAll() {
    }

    @Override
    public void reportStatus(String[] parts) {
    }

    @Override
    public void onPosition(int deviceId, int time, int lat, int lon) {
    }

    @Override
    public void onVersionApplied() {
    }

    @Override
    public void handleReply(String[] parts) {
    }

    @Override
    public void handleFault(String[] parts) {
    }

    @Override
    public void configureChannel(int channel, int freq1, int freq2, int secondaryCode, int primaryCode,
            int rvPwr, int reserved, int batteryDrain, int battery, int lowerBaudRate, String xData, int yData) {
    }

    @Override
    public void acknowledge(String[] parts) {
    }

    @Override
    public void sendFrame(int command, byte[] payload) {
    }
}
