/*
 * Subclass of GameSurfaceView that only passes the fullMode flag up to its constructor.
 */
package app.base;

import app.drawing2.GameSurfaceView;

public class BaseItem extends GameSurfaceView {

	public BaseItem(boolean fullMode) {
		super(fullMode);
		
	}

}
