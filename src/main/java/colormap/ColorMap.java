package colormap;

/**
 * Represents a collection of colors. Color can be obtained via {@link ColorMap#getColor(int)}. The index range of the colors in respect of the implementation.
 * May require normalization before calling {@link ColorMap#getColor(int)}.
 *
 */
public interface ColorMap {
	/**
	 * Returns a packed color int. GradientColorMap clamps indices outside its table to the nearest
	 * end.
	 */
	int getColor(int index);
}
