/*
 * Receives a dialog id, one checked flag per option and the owner object.
 */
package ui.dialog;

public interface  SelectionListener {
	public boolean onSelect(int id,boolean[] checks,Object owner);
}
