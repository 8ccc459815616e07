package ui;

/**
 * Handles a tap on a Component (an icon in a tree row, for instance); x and y are the tap's
 * coordinates. Returns true when the tap was used.
 */
public interface ClickListener {
	boolean onClick(int x, int y);
}
