/*
 * Full-screen panel that draws a microphone state from the shared VoiceSession, with a highlight
 * circle while recording and the last message beside a play icon while talking. The isBelow hook
 * starts recording, while isWithin and isAbove stop it. isAbove and isBelow always report true.
 */
package app.map4;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.mqtt.VoiceSession;
import app.ui2.PanelView;

class VoiceButton extends PanelView {
	BitmapHolder waitingIcon = null;
	BitmapHolder recordingIcon = null;
	BitmapHolder playIcon = null;

	VoiceButton() {
		waitingIcon = GameEngine.getCachedImage("/res/images/buttons/microphone_waiting.png");
		recordingIcon = GameEngine.getCachedImage("/res/images/buttons/microphone_runing.png");
		playIcon = GameEngine.getCachedImage("/res/images/voice_play.png");
		fullScreen = true;
		draggable = false;
		focusable = false;
	}

	@Override
	public void drawBackground(CanvasPainter painter) {
		if (!visible) return;
		// Drawing is skipped while the panel is modal and the engine is idle.
		if (modal && GameEngine.isIdle()) return;
		BitmapHolder icon;
		VoiceSession session = VoiceSession.getInstance();
		if (session.isRecording()) {
			painter.setFillColor(16756912);
			// The circle is twice the bounds in each direction and centered on them.
			painter.fillArc(bounds.x - bounds.width / 2, bounds.y - bounds.height / 2, bounds.width * 2, bounds.height * 2, 0, 360);
			icon = recordingIcon;
		} else if (session.isTalking()) {
			painter.setTextStyle(GameEngine.bodyFont);
			painter.setFillColor(5937870);
			painter.setStrokeColor(GameEngine.RenderState.isZero() ? -2130706433 : Integer.MIN_VALUE);
			// The text is offset left of center by half the play icon's width.
			painter.drawTextWithOptions(VoiceSession.getInstance().lastMessage, bounds.getCenterX() - playIcon.getWidth() / 2, bounds.getCenterY(), 10, 0.0F, true, GameEngine.lineHeight / 2);
			icon = playIcon;
		} else {
			icon = waitingIcon;
		}
		painter.drawBitmap(icon, bounds.getCenterX(), bounds.getCenterY(), 3);
	}

	@Override
	public boolean isWithin(int xValue, int yValue) {
		stopRecording();
		return super.isWithin(xValue, yValue);
	}

	@Override
	public boolean isAbove(int xValue, int yValue) {
		stopRecording();
		return true;
	}

	@Override
	public boolean isBelow(int xValue, int yValue) {
		startRecording();
		return true;
	}

	void setActive(boolean value) {
		visible = value;
	}

	/**
	 * Both helpers check the session state first, so repeated hook calls neither restart nor
	 * re-stop recording, and they repaint only on a real change.
	 */
	void startRecording() {
		if (!VoiceSession.getInstance().isRecording()) {
			VoiceSession.getInstance().startRecording();
			invalidate();
		}
	}

	void stopRecording() {
		if (VoiceSession.getInstance().isRecording()) {
			VoiceSession.getInstance().stopVoice();
			invalidate();
		}
	}
}
