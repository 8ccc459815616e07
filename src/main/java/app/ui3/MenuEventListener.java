/*
 * Callback for a menu event, carrying an index, a sub-index, a label and a target object.
 */
package app.ui3;

public interface MenuEventListener
{
	void onEvent(int index, int subIndex, String label, Object target);
}
