package com.seltevan.android;

/**
 * The device's heading in degrees (0-360), as the orientation sensors last reported it; each reading is
 * handed to the map's top bar, whose heading the map view turns its compass and heading to on its next
 * frame, which a reading asks for while the map shows the compass or turns with the heading.
 */
public class Compass {
	volatile int direction = 0;

	public void setDirection(int direction) {
		this.direction = ((direction % 360) + 360) % 360;
		app.GameEngine.toolbar.setHeading(MainActivity.instance.getHeadingOffset()); // the map view reads it on each tick
		app.poi.SceneHost map = app.GameEngine.getNetworkManager();
		if (map != null && (map.isCompassEnabled() || map.isHeadingLocked())) {
			app.GameEngine.requestRepaint(); // the next frame's tick turns the dial (or the map) to it
		}
	}

	public int getHeading() {
		return direction;
	}
}
