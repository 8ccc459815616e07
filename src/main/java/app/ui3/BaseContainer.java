package app.ui3;

import app.ui2.PanelView;

public class BaseContainer extends PanelView {
	public BaseContainer() {}
	public BaseContainer(String lbl) {
		super(lbl);
	}
	/**
	 * The check is delegated to the parent, which must exist.
	 */
	public boolean isInRange(int x, int y, int state) {
		return ((PanelView) getParentView()).isInRange(x,y,state);
	}
	/** A disabled control takes no part in key navigation. */
	public void setEnabled(boolean enabled) {
		selectable = enabled;
		invalidate();
	}
	public boolean isScrollable() {
		return false;
	}
}
