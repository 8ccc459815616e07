package app.filebrowser;

/**
 * Receives what was picked in a FileBrowserScreen: one path, several paths joined by '|', or
 * null when the browser was cancelled. Returning false keeps the browser open.
 */
public interface SelectionListener {
	boolean onSelect(String path);
}
