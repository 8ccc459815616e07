/*
 * Builds a color map as an int lookup table, filled by linear interpolation between control
 * points, either from explicit points or from a text color table. Both constructors end in
 * LookupTableBuilder.buildLookupTable, and getColor only reads that table, clamping out-of-range
 * indexes to its ends. The text parser reads '#' header lines for a color model and a range. It
 * turns each data line into one or two position/color entries and scales positions by the range
 * into integer control points. It then sizes the table to the last point's position plus one.
 */
package colormap;

import app.util.ColorConverter;
import app.util.FileUtil;

import java.util.Objects;
import java.util.Vector;

public class GradientColorMap implements ColorMap {

	private transient int colorCount;
	private transient ControlPoint[] controlPoints;
	private transient int[] lookupTable;

	/**
	 * Construct a ColorMap with colorCount colors. The colors in between the specified control points are interpolated.
	 */
	GradientColorMap(int colorCount, ControlPoint... controlPoints) {
		// colorCount must be positive; every control point position must also lie in 0 to
		// colorCount - 1, because the builder writes the table at those positions.
		if (colorCount <= 0) {
			throw new IllegalArgumentException("nColors must be > 0");
		}

		this.colorCount = colorCount;
		Objects.requireNonNull(controlPoints, "control points");
		this.controlPoints = controlPoints;
		checkControlPoints();
		this.lookupTable = LookupTableBuilder.buildLookupTable(colorCount, controlPoints);
	}

	/**
	 * Construct a ColorMap from the string.
	 *
	 * @param s
	 *            : the string that contains the color map informations, one entry per line.
	 */
	GradientColorMap(String s) {
		// Header lines start with '#' and data lines hold position/color pairs; lines starting
		// with B, F, N or - are ignored.
		String[] lines = s.split("\n");
		colorCount = 0;
		Vector<ColorEntry> colorEntries = new Vector<>();
		double range[] = new double[2];
		// range[0] scales negative positions and range[1] scales the rest; both start at 1 so
		// unscaled positions pass through unless a header or a default below changes them.
		range[0] = 1;
		range[1] = 1;

		char[] splitChars = {' ', '/', '\t'};
		boolean hsv = false;
		for (String line : lines) {
			line = line.trim();
			if (line.startsWith("#")) {
				// Strips every leading '#' and space, so "## RANGE=..." reduces to "RANGE=...".
				while (line.startsWith("#") || line.startsWith(" ")) {
					line = line.substring(1);
				}
				// Anything after the last remaining '#' is dropped as a trailing remark.
				if (line.lastIndexOf('#') >= 0) {
					line = line.substring(0, line.lastIndexOf('#'));
				}
				String[] tmp = FileUtil.split(line, '=');
				if (tmp.length == 2) {
					if (tmp[0].trim().equalsIgnoreCase("COLOR_MODEL")) {
						if (tmp[1].trim().equalsIgnoreCase("hsv")) {
							hsv = true;
						}
					} else if (tmp[0].trim().equalsIgnoreCase("RANGE")) {
						String[] bounds = FileUtil.split(tmp[1].trim(), '/');
						// "RANGE=n" sets only the positive scale; "RANGE=a/b" sets the negative
						// and positive scales.
						if (bounds.length == 1) {
							range[1] = Double.parseDouble(bounds[0].trim());
						} else if (bounds.length == 2) {
							range[0] = Double.parseDouble(bounds[0].trim());
							range[1] = Double.parseDouble(bounds[1].trim());
						}
					}
				}
			} else if (line.length() > 0 && !line.startsWith("B") && !line.startsWith("F") && !line.startsWith("N")
					&& !line.startsWith("-")) {
				// A line that fails to parse is printed and skipped, but an entry already added
				// from that line stays.
				try {
					String[] tmp = FileUtil.splitAny(line, splitChars);
					// A one-element array serves as a shared token cursor that parseColorEntry
					// advances as it consumes color tokens.
					int[] i = {0};
					if (tmp.length > 0) {
						double pos = Double.parseDouble(tmp[i[0]++].trim());
						int col = parseColorEntry(tmp, hsv, i);
						colorEntries.add(new ColorEntry(pos, col));
					}
					// A second pair may follow on the same line, e.g. "0 255 0 0 1 0 0 255" yields
					// (0, 0xFF0000) and (1, 0x0000FF).
					if (i[0] < tmp.length) {
						double pos = Double.parseDouble(tmp[i[0]++].trim());
						int col = parseColorEntry(tmp, hsv, i);
						colorEntries.add(new ColorEntry(pos, col));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// The input must contain at least one data entry, or lastElement throws
		// NoSuchElementException.
		double limit = colorEntries.lastElement().pos;
		// Without a RANGE header, a last position of at most 1 scales positives by 6000.0 and
		// negatives by -6000.0, e.g. 0.5 becomes control point 3000.
		if (limit <= 1 && range[1] == 1) {
			range[1] = 6000.0;
			range[0] = -6000.0;
		}
		// Without a RANGE header, a last position of exactly 255 scales positive positions by
		// 23.529411764705884.
		if (limit == 255 && range[1] == 1) {
			range[1] = 23.529411764705884;
		}

		ColorEntry lastCol = null;
		Vector<ControlPoint> myCPs = new Vector<>();
		for (int i = 0; i < colorEntries.size(); i++) {
			ColorEntry col = colorEntries.get(i);
			// Consecutive entries at the same position with the same color are collapsed into one
			// control point.
			if (lastCol == null || col.pos != lastCol.pos) {
				ControlPoint myCP = new ControlPoint((int) (col.pos * (col.pos > 0 ? range[1] : range[0])), col.col);
				myCPs.add(myCP);
			} else if (col.col != lastCol.col) {
				// same position with a new color: shift by one so both entries are kept
				ControlPoint myCP = new ControlPoint((int) (col.pos * (col.pos > 0 ? range[1] : range[0])) + 1, col.col);
				myCPs.add(myCP);
			}
			lastCol = col;
		}
		ControlPoint[] points = new ControlPoint[myCPs.size()];
		myCPs.copyInto(points);
		// The table length comes from the last control point in input order, e.g. a last point at
		// 6000 gives 6001 colors.
		colorCount = (int) myCPs.lastElement().getPosition() + 1;
		this.lookupTable = LookupTableBuilder.buildLookupTable(colorCount, points);
	}


	public static ColorMap of(int colorCount, ControlPoint... controlPoints) {
		return new GradientColorMap(colorCount, controlPoints);
	}

	static class ColorEntry {
		double pos;
		int col;

		public ColorEntry(double pos, int col) {
			this.pos = pos;
			this.col = col;
		}
	}

	/**
	 * Returns packed 0xRRGGBB with no alpha byte, e.g. "teal" gives 0x008080; null for an unknown
	 * name lets the caller fall back to numeric parsing.
	 */
	static Integer parseNamedColor(String colStr) {
		if (colStr.equalsIgnoreCase("blue")) {
			return 255;
		} else if (colStr.equalsIgnoreCase("green")) {
			return 255 << 8;
		} else if (colStr.equalsIgnoreCase("red")) {
			return 255 << 16;
		} else if (colStr.equalsIgnoreCase("cyan")) {
			return 255 | (255 << 8);
		} else if (colStr.equalsIgnoreCase("yellow")) {
			return (255 << 16) | (255 << 8);
		} else if (colStr.equalsIgnoreCase("black")) {
			return 0;
		} else if (colStr.equalsIgnoreCase("white")) {
			return 255 | (255 << 16) | (255 << 8);
		} else if (colStr.equalsIgnoreCase("magenta")) {
			return 255 | (255 << 16);
		} else if (colStr.equalsIgnoreCase("silver")) {
			return 192 | (192 << 8) | (192 << 16);
		} else if (colStr.equalsIgnoreCase("gray")) {
			return 128 | (128 << 8) | (128 << 16);
		} else if (colStr.equalsIgnoreCase("maroon")) {
			return 128 << 16;
		} else if (colStr.equalsIgnoreCase("olive")) {
			return (128 << 16) | (128 << 8);
		} else if (colStr.equalsIgnoreCase("purple")) {
			return 128 | (128 << 16);
		} else if (colStr.equalsIgnoreCase("teal")) {
			return 128 | (128 << 8);
		} else if (colStr.equalsIgnoreCase("navy")) {
			return 128;
		}
		return null;
	}

	public static ColorMap parse(String clmString) {
		return new GradientColorMap(clmString);
	}

	/**
	 * Consumes tokens from i[0] onward: one token for a name or an HSV "h-s-v" value, otherwise up
	 * to three R G B tokens. A missing G or B counts as 0, e.g. "10 20" gives 0x0A1400.
	 */
	static int parseColorEntry(String[] tmp, boolean hsv, int[] i) {
		String colStr = tmp[i[0]++].trim();
		Integer namedColor = parseNamedColor(colStr);
		if (namedColor != null) {
			return namedColor;
		}
		int col;
		if (hsv) {
			String[] hsvParts = FileUtil.split(colStr, '-');
			col = ColorConverter.hsvToRgb(Integer.parseInt(hsvParts[0].trim()), Float.parseFloat(hsvParts[1].trim()), Float.parseFloat(hsvParts[2].trim()));
		} else {
			int R = Integer.parseInt(colStr);
			int G = 0;
			int B = 0;
			if (i[0] < tmp.length) {
				G = Integer.parseInt(tmp[i[0]++].trim());
			}
			if (i[0] < tmp.length) {
				B = Integer.parseInt(tmp[i[0]++].trim());
			}
			col = (R << 16) | (G << 8) | B;
		}
		return col;
	}

	private void checkControlPoints() {
		if (controlPoints.length == 0) {
			throw new IllegalStateException("Must have at least 1 control point.");
		}
	}

	@Override
	public int getColor(int index) {
		int[] lut = lookupTable;
		if (index >= lut.length) {
			index = lut.length - 1;
		}
		return lookupTable[index < 0 ? 0 : index];
	}

}
