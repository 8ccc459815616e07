/*
 * Immutable 2D point with value equality on the exact bit patterns of x and y, ordering by x then
 * y, Euclidean distance and translation.
 */
package app.model;

import java.io.Serializable;

public class Point implements Comparable<Point>, Serializable {
	public final double x,y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public int compareTo(Point o) {
		if (x > o.x)
			return 1;
		else if (x < o.x)
			return -1;

		if (y > o.y)
			return 1;
		else if (y < o.y)
			return -1;

		return 0;
	}

	public double distanceTo(Point p) {
		return Math.hypot(x-p.x, y-p.y);
	}

	public Point translate(double dx, double dy) {
		// A zero offset returns this same instance instead of a copy.
		if (0 == dx && 0 == dy)
			return this;
		else
			return new Point(x + dx, y + dy);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Point))
			return false;
		Point other = (Point) obj;
		// Bit comparison makes NaN equal to NaN and 0.0 differ from -0.0, matching hashCode,
		// though compareTo treats 0.0 and -0.0 as equal.
		if (Double.doubleToLongBits(x) != Double.doubleToLongBits(other.x))
			return false;
		if (Double.doubleToLongBits(y) != Double.doubleToLongBits(other.y))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(x);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(y);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	public String toString() {
		return "x=" + x + ", y=" + y;
	}
}
