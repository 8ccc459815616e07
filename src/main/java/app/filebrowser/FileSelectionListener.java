package app.filebrowser;

/**
 * A SelectionListener for pickers of files.
 */
public interface FileSelectionListener extends SelectionListener {
}
