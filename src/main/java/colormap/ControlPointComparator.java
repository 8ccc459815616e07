/*
 * Orders control points by ascending position and sorts an array of them into a list view.
 */
package colormap;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

class ControlPointComparator implements Comparator<ControlPoint> {

	/**
	 * Sorts the given array in place; the returned list is backed by that same array.
	 */
	static List<ControlPoint> sortedList(ControlPoint... points) {
		Arrays.sort(points, new ControlPointComparator());
		return Arrays.asList(points);
	}

	@Override
	public int compare(ControlPoint lhs, ControlPoint rhs) {
		return Integer.compare(lhs.getPosition(), rhs.getPosition());
	}

}
