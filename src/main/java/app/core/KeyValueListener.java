/*
 * Callback that receives one string key and value per putValue call.
 */
package app.core;

public interface KeyValueListener {
    void putValue(String key, String value);
}
