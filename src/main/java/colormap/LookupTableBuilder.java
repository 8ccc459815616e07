/*
 * Fills an int array of colorCount entries from control points. With one point or one color, every
 * entry gets the first point's color. Otherwise the points are sorted by position, each
 * neighbouring pair is written exactly, and the entries between them are interpolated linearly.
 * Entries outside the span of the points stay 0.
 */
package colormap;

import java.util.Arrays;
import java.util.List;

class LookupTableBuilder {

	static int[] buildLookupTable(int colorCount, ControlPoint... controlPoints) {
		// Build lookup table.
		if (controlPoints.length == 1 || colorCount == 1) {
			int[] lookupTable = new int[colorCount];
			Arrays.fill(lookupTable, controlPoints[0].getColor());
			return lookupTable;
		} else {
			int[] lookupTable = new int[colorCount];

			// Sorting reorders the caller's array in place.
			List<ControlPoint> points = ControlPointComparator.sortedList(controlPoints);
			for (int i = 1; i < points.size(); i++) {
				ControlPoint p1 = points.get(i - 1);
				ControlPoint p2 = points.get(i);

				lookupTable[p1.getPosition()] = p1.getColor();

				Rgb c1 = new Rgb(p1.getColor());
				Rgb c2 = new Rgb(p2.getColor());
				int steps = p2.getPosition() - p1.getPosition() - 1;
				if (steps > 0) {
					int pos = p1.getPosition() + 1;
					int step = 1;

					while (pos < p2.getPosition()) {
						// Fractions run from 1/(steps+1) to steps/(steps+1); e.g. points at 0 and
						// 4 give 1/4, 2/4 and 3/4 at positions 1 to 3.
						lookupTable[pos] = ColorInterpolator.interpolate((float) step / (float) (steps + 1), c1, c2);
						pos++;
						step++;
					}
				}

				lookupTable[p2.getPosition()] = p2.getColor();
			}
			return lookupTable;
		}
	}

}
