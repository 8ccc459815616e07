/*
 * Callback that receives an integer event code together with the connection it concerns.
 */
package app.nav;

import app.track3.GpsBluetoothConnection;

public interface ItemListener {
    void onItemEvent(int event, GpsBluetoothConnection connection);
}
