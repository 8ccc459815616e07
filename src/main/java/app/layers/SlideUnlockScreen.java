/*
 * Shows a full-screen slide-to-unlock bar: a thumb image is dragged along a track image, and
 * releasing it at the far end dismisses the screen. isRightOf grabs the thumb when a point falls
 * inside it, isBeyond moves the thumb while it is grabbed, and isWithin tests for the end position
 * and then resets the thumb. While shown, the screen pauses the game view and hides the buttons;
 * removal restores them.
 */
package app.layers;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.tasks2.NavigationNotifier;
import app.tasks2.TaskRegistry;
import app.ui2.PanelView;
import app.util.IntRect;
import app.util.KeyMapConfig;

public class SlideUnlockScreen extends PanelView {

	public SlideUnlockScreen(){
		super();
		fullScreen = true;
		draggable = false;
		slideTrackImage = GameEngine.loadImage("/res/images/slide_to_unlock.png");
		slideThumbImage = GameEngine.loadImage("/res/images/slide_button.png");
		// The maximum z-order keeps the panel above every other view.
		zOrder = Integer.MAX_VALUE;
		active = true;
	}

	IntRect slideArea = new IntRect();
	int dragOffset;
	BitmapHolder slideTrackImage = null, slideThumbImage = null;
	/**
	 * Holds the thumb's x offset inside the bounds, which stays between one line height and the
	 * width minus the thumb width minus one line height.
	 */
	int thumbPosition = GameEngine.lineHeight, thumbWidth = 0;

	@Override
	public void onRemoved() {
		GameEngine.gameView.resume();
		GameEngine.uiManager.setButtonsVisible(true);
		GameEngine.resetIdleTimer();
		// Tasks resume only while the engine is enabled.
		if(GameEngine.isEnabled()){
			GameEngine.resumeTasks();
		}
		super.onRemoved();
	}

	@Override
	public void applyDocks(){
		try{
			if(GameEngine.gameView!=null){
				GameEngine.gameView.setActive(false);
			}
			if(GameEngine.uiManager!=null){
				GameEngine.uiManager.setButtonsVisible(false);
			}
			super.applyDocks();
		}catch(Exception x){
			x.printStackTrace();
		}
	}

	@Override
	public void drawBackground(CanvasPainter g) {
		if(!GameEngine.isIdle()){
			g.drawBitmapScaled(slideTrackImage, bounds.x, bounds.y, bounds.width, bounds.height, 20);
			g.drawBitmapScaled(slideThumbImage, bounds.x+thumbPosition, bounds.y, thumbWidth, bounds.height, 20);
		}
		super.drawBackground(g);
	}

	boolean dragging2 = false;
	@Override
	public boolean isBeyond(int x, int y) {
		if(dragging2){
			// Subtracting dragOffset keeps the grab point under the pointer. Example: with a width
			// of 800, a thumb of 200 and a line height of 20, the position is clamped to 20..580.
			thumbPosition = (x - dragOffset) - bounds.x;
			if(thumbPosition<GameEngine.lineHeight){
				thumbPosition = GameEngine.lineHeight;
			}else if(thumbPosition>bounds.width - thumbWidth-GameEngine.lineHeight){
				thumbPosition = bounds.width - thumbWidth-GameEngine.lineHeight;
			}
		}
		return super.isBeyond(x, y);
	}

	@Override
	public boolean isWithin(int x, int y) {
		// thumb released at the far end: unlock
		if(thumbPosition==bounds.width - thumbWidth-GameEngine.lineHeight){
			getRootView().setRootEnabled(false);
			active = false;
			dismiss();
		}
		thumbPosition = GameEngine.lineHeight;
		return super.isWithin(x, y);
	}

	@Override
	public void setBounds(int x, int y, int width1, int height1) {
		int width = slideTrackImage.getWidth();
		// The height follows the track image's aspect ratio. A 400×80 track at width 800 gives a
		// height of 160, and a 100-pixel thumb grows to 200. The panel is placed so that its
		// bottom edge sits at y.
		int height = slideTrackImage.getHeight()*width1/width;
		thumbWidth = slideThumbImage.getWidth()*width1/width;
		super.setBounds(x, y - height, width1, height);
	}

	@Override
	public boolean isEnabledIndex(int id) {
		// F1 and F2 trigger announcements on the task registered under ATS; every key is reported
		// as enabled.
		if(id==KeyMapConfig.F1_KEY){
			((NavigationNotifier)TaskRegistry.getInstance().getTask("ATS")).announceStatus();
		}else if(id==KeyMapConfig.F2_KEY){
			((NavigationNotifier)TaskRegistry.getInstance().getTask("ATS")).announce(false);
		}
		return true;
	}

	@Override
	public boolean isRightOf(int x, int y) {
		// Bounds are exclusive, so a point exactly on the thumb's edge does not start a drag.
		if(x>bounds.x+thumbPosition&&x<bounds.x+thumbPosition+thumbWidth&&y>bounds.y&&y<bounds.y+bounds.height){
			dragOffset = x - bounds.x - thumbPosition;
			dragging2 = true;
		}else{
			dragging2 = false;
		}
		return super.isRightOf(x, y);
	}

}
