/*
 * Hit-test predicates that answer whether a screen point relates to a component, plus checks by
 * item index (isEnabledIndex) and by distance (isInRange, which takes an extra range argument).
 */
package app.ui2;

public interface InputHandler {
	boolean containsPoint (int x, int y);
	boolean overlapsRect(int x, int y);
	boolean isMovedInside(int x, int y);
	boolean isOver(int x, int y);
	boolean isBeyond(int x, int y);
	boolean isWithin(int x, int y);
	boolean isAbove(int x, int y);
	boolean isBelow(int x, int y);
	boolean isEnabledIndex(int index);
	boolean isLeftOf(int x, int y);
	boolean isRightOf(int x, int y);
	boolean isNear(int x, int y);
	boolean isInRange(int x, int y, int range);
	boolean isSameRow(int x, int y);
	boolean isSameColumn(int x, int y);
	boolean isOutside(int x, int y);
}
