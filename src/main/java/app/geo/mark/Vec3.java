package app.geo.mark;

/** Three numbers held together: a circle (x, y, radius) or a packed triple of codes. */
class Vec3 {
	double x;
	double y;
	double z;

	void set(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
