/*
 * Repeats a held direction key by posting key events to the owner's event queue. start() records
 * the key and the current GameEngine.startTime, and stop() ends repetition. tick() must be called
 * repeatedly. Once more than 500 has passed since start, it switches to repeat mode without
 * posting anything. After that, it posts an IntEvent of type 4 each time more than 200 has passed.
 */
package app.ui2;

import app.GameEngine;
import app.core.EventQueue;
import app.core.IntEvent;
import app.util.KeyMapConfig;

/**
 * @description 方向键重复类
 */

class KeyRepeater {
	long lastTime = 0;
	boolean active = false;
	boolean ready = false;
	boolean repeating = false;
	int keyCode = 0;
	EventQueue sender = null;
	ScreenRoot owner;

	public KeyRepeater(ScreenRoot owner) {
		this.owner = owner;
		// The queue is read once here, so the owner's eventQueue must already be set when the
		// repeater is built.
		this.sender = owner.eventQueue;
	}

	public void start(int keyCode) {
		active = true;
		repeating = false;
		lastTime = GameEngine.startTime;
		this.keyCode = keyCode;
	}

	public void stop() {
		active = false;
		repeating = false;
	}

	public void tick() {
		if (active) {
			long now = GameEngine.startTime;
			// Trace: start at 1000, tick at 1501 enters repeat mode and sets lastTime to 1501,
			// then tick at 1702 posts the first repeat.
			if (!repeating) {
				if ((now - lastTime) > 500) {
					repeating = true;
					lastTime = now;
				}
			} else {
				if ((now - lastTime) > 200) {
					if (keyCode == KeyMapConfig.LEFT_KEY) {
						sender.post(new IntEvent(4,
								KeyMapConfig.LEFT_KEY));
					} else if (keyCode == KeyMapConfig.UP_KEY) {
						sender.post(new IntEvent(4,
								KeyMapConfig.UP_KEY));
					} else if (keyCode == KeyMapConfig.RIGHT_KEY_CODE) {
						sender.post(new IntEvent(4,
								KeyMapConfig.RIGHT_KEY_CODE));
					} else if (keyCode == KeyMapConfig.DOWN_KEY) {
						sender.post(new IntEvent(4,
								KeyMapConfig.DOWN_KEY));
					}
					// The timestamp and idle-timer reset happen for any key, but events are posted
					// only for the four direction keys.
					lastTime = now;
					GameEngine.resetIdleTimer();
				}
			}
		}
	}

}
