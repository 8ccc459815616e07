package colormap;

/** Blends two colours channel by channel. */
class ColorInterpolator {

	/** fraction 0 gives c1, 1 gives c2; each channel is rounded to the nearest value. */
	static int interpolate(float fraction, Rgb c1, Rgb c2) {
		Rgb out = new Rgb(blend(fraction, c1.red, c2.red), blend(fraction, c1.green, c2.green), blend(fraction, c1.blue, c2.blue));
		out.alpha = blend(fraction, c1.alpha, c2.alpha);
		return out.toArgb();
	}

	private static int blend(float fraction, int a, int b) {
		return Math.round(a + (b - a) * fraction);
	}
}
