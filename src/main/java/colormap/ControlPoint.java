package colormap;

/** A colour fixed at one position of a colour map; the entries between points are blended. */
public class ControlPoint {
	private final int position;
	private final int color;

	public ControlPoint(int position, int color) {
		this.position = position;
		this.color = color;
	}

	public int getPosition() {
		return position;
	}

	public int getColor() {
		return color;
	}
}
