package app.drawing2;

/**
 * Receives the command buttons of a FormView.
 */
public interface CommandListener {
	void onCommandSelected(NamedEntry command, Displayable source);
}
