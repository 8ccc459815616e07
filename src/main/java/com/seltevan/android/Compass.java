package com.seltevan.android;

/**
 * The device's heading in degrees (0-360), as the orientation sensors last reported it.
 */
public class Compass {
	volatile int direction = 0;

	public void setDirection(int direction) {
		this.direction = ((direction % 360) + 360) % 360;
	}

	public int getHeading() {
		return direction;
	}
}
