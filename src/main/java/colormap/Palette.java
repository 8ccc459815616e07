/*
 * Predefined color maps: each constant builds a new GradientColorMap from fixed control points on
 * every createColorMap call. In each map the last control point sits at colorCount - 1, so the
 * table ends exactly on its final color. Colors come from the three-argument Rgb constructor, so
 * their alpha byte is 0.
 */
package colormap;

public enum Palette {

	/**
	 * 0, 132, 53 / 51, 204, 0 / 244, 240, 113 / 244, 189, 69 / 153, 100, 43 / 255, 255, 255
	 */
	DEM_600 {

		@Override
		public ColorMap createColorMap() {
			// 800 entries; for example, the 99 entries between points 0 and 100 blend the first
			// two greens.
			return GradientColorMap.of(800, new ControlPoint(0, new Rgb(0, 132, 53).toArgb()),
								new ControlPoint(100, new Rgb(51, 204, 0).toArgb()),
								new ControlPoint(200, new Rgb(244, 240, 113).toArgb()),
								new ControlPoint(400, new Rgb(244, 189, 69).toArgb()),
								new ControlPoint(600, new Rgb(153, 100, 43).toArgb()),
								new ControlPoint(799, new Rgb(255, 255, 255).toArgb()));
		}
	},
	DEM_6000 {

		@Override public ColorMap createColorMap() {

			// 6000 entries; the builder sorts the points by position, so the order listed here
			// does not set the table order.
			return GradientColorMap.of(6000,
					new ControlPoint(0, new Rgb(67, 195, 112).toArgb()),
					new ControlPoint(50, new Rgb(66, 188, 115).toArgb()),
					new ControlPoint(100, new Rgb(82, 200, 142).toArgb()),
					new ControlPoint(150, new Rgb(111, 201, 147).toArgb()),
					new ControlPoint(500, new Rgb(126, 203, 151).toArgb()),
					new ControlPoint(750, new Rgb(172, 210, 173).toArgb()),
					new ControlPoint(500, new Rgb(126, 203, 151).toArgb()),
					new ControlPoint(1000, new Rgb(212, 201, 122).toArgb()),
					new ControlPoint(1250, new Rgb(208, 188, 89).toArgb()),
					new ControlPoint(1500, new Rgb(211, 177, 70).toArgb()),
					new ControlPoint(1750, new Rgb(199, 143, 60).toArgb()),
					new ControlPoint(2000, new Rgb(195, 129, 45).toArgb()),
					new ControlPoint(2500, new Rgb(197, 118, 43).toArgb()),
					new ControlPoint(3000, new Rgb(185, 83, 34).toArgb()),
					new ControlPoint(3500, new Rgb(174, 70, 33).toArgb()),
					new ControlPoint(4000, new Rgb(186, 110, 120).toArgb()),
					new ControlPoint(4500, new Rgb(188, 143, 169).toArgb()),
					new ControlPoint(5000, new Rgb(199, 170, 198).toArgb()),
					new ControlPoint(5500, new Rgb(219, 205, 222).toArgb()),
					new ControlPoint(5999, new Rgb(255, 252, 255).toArgb())
			);
		}

	},
	/**
	 * 64, 64, 64 / 192, 192, 192
	 */
	RELIEF_SHADE {

		@Override
		public ColorMap createColorMap() {
			// A 256-entry gray ramp from 64 to 192 in each channel, one entry per 8-bit input
			// value.
			return GradientColorMap.of(256, new ControlPoint(0, new Rgb(64, 64, 64).toArgb()),
								new ControlPoint(255, new Rgb(192, 192, 192).toArgb()));
		}
	};

	public abstract ColorMap createColorMap();

}
