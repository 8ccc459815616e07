/*
 * Draws a full-screen voice panel for the owning EventChatWindow's group and turns touches into
 * VoiceSession recording calls and changes to the "CRCI" setting. Voice counts as on for this
 * panel only while that setting holds the group's id. The panel listens to settings through
 * putValue and to session state through onStateChanged, repainting on changes, and drops both
 * registrations in onDestroyed. drawBackground chooses the background, icon and texts from the
 * voice flag and the session state, and it records where the toggle link was drawn so that
 * isOutside can hit-test it. micArea gets its size in the constructor but its position only in
 * setBounds.
 */
package app.chat;

import app.GameEngine;
import app.map.ClipboardUtil;
import app.core.KeyValueListener;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.mqtt.VoiceSession;
import app.ui2.PanelView;
import app.util.FileUtil;
import app.util.IntRect;

class VoiceButtonPanel extends PanelView implements KeyValueListener, VoiceSession.StateListener {
	BitmapHolder iconDisabled;
	BitmapHolder iconPlay;
	BitmapHolder iconWaiting = null;
	BitmapHolder iconRunning = null;
	boolean voiceEnabled = false;
	IntRect toggleArea = new IntRect();
	IntRect micArea = new IntRect();
	EventChatWindow owner;

	VoiceButtonPanel(EventChatWindow owner) {
		this.owner = owner;
		this.iconWaiting = GameEngine.getCachedImage("/res/images/buttons/microphone_waiting.png");
		this.iconRunning = GameEngine.getCachedImage("/res/images/buttons/microphone_runing.png");
		this.iconDisabled = GameEngine.getCachedImage("/res/images/buttons/microphone_disable.png");
		this.iconPlay = GameEngine.getCachedImage("/res/images/voice_play.png");
		this.focusable = false;
		// The microphone hit box is a square one and a half times the waiting icon's width; for
		// example, a 40-pixel icon gives a 60 by 60 box.
		this.micArea.width = this.micArea.height = this.iconWaiting.getWidth() * 3 / 2;
		// Voice starts enabled only when the stored "CRCI" value, 0 if unset, equals this group's
		// id.
		this.voiceEnabled = owner.group.groupId == GameEngine.getIntSetting("CRCI", 0);
		this.fullScreen = true;
		this.draggable = false;
		GameEngine.addListener(this);
		VoiceSession.getInstance().addListener(this);
	}

	public void onDestroyed() {
		GameEngine.removeListener(this);
		VoiceSession.getInstance().removeListener(this);
		super.onDestroyed();
	}

	public void onStateChanged(int state) {
		this.invalidate();
	}

	public void drawBackground(CanvasPainter canvas) {
		super.drawBackground(canvas);
		VoiceSession vs = VoiceSession.getInstance();
		String textDisabled;
		String textEnable;
		int y;
		if(this.voiceEnabled) {
			BitmapHolder icon;
			// Recording is checked before talking, so when both hold, the recording background and
			// icon are used.
			if(vs.isRecording()) {
				canvas.setFillColor(16756912);
				canvas.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
				icon = this.iconRunning;
			} else if(vs.isTalking()) {
				canvas.setFillColor(11599792);
				canvas.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
				// The last message is drawn only while talking and only if it is non-empty,
				// starting four line heights right of micArea's left edge and centred on the
				// microphone vertically.
				if(!vs.lastMessage.equals("")) {
					canvas.setTextStyle(GameEngine.bodyFont);
					canvas.setFillColor(5937870);
					canvas.drawTextAligned(vs.lastMessage, this.micArea.x + GameEngine.lineHeight * 4, this.micArea.getCenterY(), 10);
				}

				icon = this.iconPlay;
			} else {
				canvas.setFillColor(15790335);
				canvas.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
				icon = this.iconWaiting;
			}

			canvas.drawBitmap(icon, this.micArea.getCenterX(), this.micArea.getCenterY(), 3);
			canvas.setTextStyle(GameEngine.labelFont);
			String statusText;
			// When the engine is disabled, the status line shows the input state's text in another
			// colour; isBelow copies that same text to the clipboard in that case.
			if(GameEngine.isEnabled()) {
				canvas.setFillColor(8421504);
				statusText = GameEngine.getLocalizedString(1082);
			} else {
				canvas.setFillColor(16711680);
				statusText = GameEngine.inputState.getText();
			}

			canvas.drawTextAligned(statusText, this.bounds.getCenterX(), this.bounds.y + this.bounds.height - GameEngine.lineHeight * 8, 33);
			canvas.setFillColor(8421504);
			textDisabled = GameEngine.getLocalizedString(1083);
			textEnable = GameEngine.getLocalizedString(175);
			// The two-part text line sits two line heights above the bottom when voice is on and
			// three when it is off.
			y = this.bounds.y + this.bounds.height - GameEngine.lineHeight * 2;
		} else {
			canvas.setFillColor(15790335);
			canvas.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
			canvas.drawBitmap(this.iconDisabled, this.micArea.getCenterX(), this.micArea.getCenterY(), 3);
			canvas.setTextStyle(GameEngine.labelFont);
			textDisabled = GameEngine.getLocalizedString(1084);
			textEnable = GameEngine.getLocalizedString(176);
			y = this.bounds.y + this.bounds.height - GameEngine.lineHeight * 3;
		}

		IntRect area = this.bounds;
		int textWidth = GameEngine.labelFont.measureString(textDisabled);
		int linkWidth = GameEngine.labelFont.measureString(textEnable);
		// The text and link are centred together; for example, a centre x of 240, a textWidth of
		// 100 and a linkWidth of 60 give x = 160, with the link starting at 260.
		int x = area.getCenterX() - (textWidth + linkWidth) / 2;
		canvas.setFillColor(8421504);
		canvas.drawTextAligned(textDisabled, x, y, 36);
		canvas.setFillColor(4210943);
		canvas.drawTextAligned(textEnable, x + textWidth, y, 36);
		// The toggle box covers only the link, four line heights tall and ending at the text line
		// y. It is set only here, so touches are tested against the last drawn position.
		this.toggleArea.setBounds(x + textWidth, y - GameEngine.lineHeight * 4, linkWidth, GameEngine.lineHeight * 4);
	}

	/**
	 * isWithin and isAbove both stop any running recording before answering.
	 */
	public boolean isWithin(int x, int y) {
		this.stopVoice();
		return super.isWithin(x, y);
	}

	public int getHeight() {
		return GameEngine.lineHeight * 42;
	}

	public boolean isAbove(int x, int y) {
		this.stopVoice();
		return true;
	}

	public boolean isNear(int x, int y) {
		return true;
	}

	/**
	 * Reacts only to the "CRCI" key. "0" turns voice off and repaints, and this group's id turns
	 * voice on if it was off. Any other value, including another group's id while voice is on,
	 * returns without changing the flag or repainting.
	 */
	public void putValue(String key, String value) {
		if(key.equals("CRCI")) {
			if("0".equals(value)) {
				this.voiceEnabled = false;
			} else if(!this.voiceEnabled && value.equals(String.valueOf(this.owner.group.groupId))) {
				this.voiceEnabled = true;
			} else {
				return;
			}
			this.invalidate();
		}

	}

	public boolean isOutside(int x, int y) {
		if(this.toggleArea.containsPoint(x, y)) {
			// Writes 0 to switch voice off or this group's id to switch it on; voiceEnabled itself
			// is changed only in putValue.
			GameEngine.applySetting("CRCI", this.voiceEnabled?0:this.owner.group.groupId);
			GameEngine.uiManager.getRootNode();
		}

		return super.isOutside(x, y);
	}

	public boolean isBelow(int x, int y) {
		// Recording starts only when the engine is enabled, voice is on and the point lies inside
		// micArea; when the engine is disabled, the input-state text is copied instead. The method
		// returns true in every case.
		if(GameEngine.isEnabled()) {
			if(this.voiceEnabled && this.isOverMic(x, y)) {
				this.startVoice();
			}
		} else {
			ClipboardUtil.copyToClipboard(GameEngine.inputState.getText());
		}

		return true;
	}

	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		// Centres micArea horizontally and places it five line heights above the vertical centre.
		// For example, a centre of (200, 400), a 60-pixel box and a lineHeight of 4 give x = 170
		// and y = 350.
		this.micArea.x = this.bounds.getCenterX() - this.micArea.width / 2;
		this.micArea.y = this.bounds.getCenterY() - this.micArea.height / 2 - GameEngine.lineHeight * 5;
	}

	boolean isOverMic(int x, int y) {
		return this.micArea.containsPoint(x, y);
	}

	void startVoice() {
		// The guard keeps repeated calls from restarting an ongoing recording, and the panel
		// repaints only when the state actually changes; stopVoice mirrors this.
		if(!VoiceSession.getInstance().isRecording()) {
			VoiceSession.getInstance().startRecording();
			this.invalidate();
		}

	}

	void stopVoice() {
		if(VoiceSession.getInstance().isRecording()) {
			VoiceSession.getInstance().stopVoice();
			this.invalidate();
		}

	}
}
