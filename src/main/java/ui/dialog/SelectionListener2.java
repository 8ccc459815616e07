package ui.dialog;

/**
 * Result of a choice dialog or picker: onConfirmed gets the caller's id, the chosen index and the
 * chosen value; onClosed is called when the dialog is left without a choice.
 */
public interface SelectionListener2 {
	boolean onConfirmed(int id, int index, Object value);

	void onClosed(int id);
}
