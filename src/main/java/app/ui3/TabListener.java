/*
 * Callbacks a tab sends to its container to be closed or reselected.
 */
package app.ui3;

public interface TabListener {
	void onTabClose(TabItem tab);
	void onTabRemoved(TabItem parent);
}
