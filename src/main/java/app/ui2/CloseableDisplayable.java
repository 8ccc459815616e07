/*
 * A form screen that can always be dismissed and hands control back to the engine when it goes
 * away. cancel() and close() each run only if their canCancel()/canClose() hook returns true, and
 * both return true here. cancel() calls destroy(), which runs close() and then sets the destroyed
 * flag. After that, cancel() registers the connection scene if one is set, or else the engine's
 * display.
 */
package app.ui2;

import app.GameEngine;
import app.drawing2.Displayable;
import app.drawing2.FormView;
import app.ui3.Dismissable;

public class CloseableDisplayable extends FormView implements Screen {

	/**
	 * When null, cancel() falls back to GameEngine.registerDisplay() and close() registers
	 * nothing.
	 */
	protected Dismissable connection = null;
	boolean destroyed = false;

	public CloseableDisplayable(String title, String message, int format) {
		super(title, message, format, 0);
	}

	@Override
	public boolean isDismissable() {
		return true;
	}

	@Override
	public void onShow2() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onHide() {
	}

	@Override
	public final void cancel() {
		if (canCancel()) {
			// destroy() already calls close(), so with a connection set, registerScene runs once
			// inside close() and once more just below.
			destroy();
			if (connection != null) {
				GameEngine.registerScene(connection);
			} else {
				GameEngine.registerDisplay();
			}
		}
	}

	@Override
	public final void close() {
		if (canClose()) {
			if (connection != null) {
				GameEngine.registerScene(connection);
			}
		}
	}

	public boolean canCancel(){
		return true;
	}
	
	@Override
	public void destroy() {
		close();
		destroyed = true;
	}

	public boolean canClose() {
		return true;
	}

	@Override
	public Displayable getDisplayable() {
		return this;
	}

	@Override
	public int getIdleTime() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public void invalidate() {
	}

	@Override
	public boolean isDestroyed() {
		return destroyed;
	}

	@Override
	public void onDispose() {
	}

}
