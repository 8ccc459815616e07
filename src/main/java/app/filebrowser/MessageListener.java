package app.filebrowser;

/**
 * Receives a picked image's path (GameView.pickImage, MainActivity.pickImage); the same callback
 * as app.gps.MessageListener.
 */
public interface MessageListener extends app.gps.MessageListener {
}
