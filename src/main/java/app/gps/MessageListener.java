/*
 * Callback interface that receives one text message as a String.
 */
package app.gps;

public interface MessageListener {
    void onReceive(String message);
}
