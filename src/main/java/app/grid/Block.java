package app.grid;

// One cached 225x225 block of heights
class Block {

	int key;
	long lastUsed;
	/**
	 * Fixed at one 225x225 block; loadBlock fills it in place.
	 */
	short[] data = new short[225 * 225];

}
