package ui.dialog;

/**
 * A SelectionListener2 that carries the object its choice applies to, fixed when it is made.
 */
public abstract class PayloadSelectionListener implements SelectionListener2 {
	public Object payload;

	public PayloadSelectionListener(Object payload) {
		this.payload = payload;
	}

	@Override
	public void onClosed(int id) {
	}
}
