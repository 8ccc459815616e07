package app.poi;

/**
 * Interface for receiving updates about text elements.
 */
public interface TextCallback {
    void onTitleChanged(String title);
    void onInfo(String info);
    void onStatusChanged(String status);
    void onMessage(String message);
}
