/*
 * Callback for a dialog's cancel choice; returning false keeps the dialog open.
 */
package ui.dialog;

public interface  ConfirmListener {
	public boolean onConfirm(int id,String data,Object payload);
}
