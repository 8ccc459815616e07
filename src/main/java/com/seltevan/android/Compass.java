package com.seltevan.android;

/**
 * The device's heading in degrees (0-360), as the orientation sensors last reported it; each reading is
 * handed to the map's top bar, whose heading the map view turns its compass and heading to.
 */
public class Compass {
	volatile int direction = 0;

	public void setDirection(int direction) {
		this.direction = ((direction % 360) + 360) % 360;
		app.GameEngine.toolbar.setHeading(MainActivity.instance.getHeadingOffset()); // the map view reads it on each tick
	}

	public int getHeading() {
		return direction;
	}
}
