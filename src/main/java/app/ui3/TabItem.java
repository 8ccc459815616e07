/*
 * Draws one tab header and handles presses on it, and holds the content view that the owning tab
 * panel shows while this tab is selected. The panel sets activeTab through setActive and then lays
 * the tab out; setBounds reads that flag to place the close and move buttons, so that order
 * matters. When a ScreenListener is attached, activation changes and button presses are reported
 * to it, and closing or reselecting the tab is passed on to the parent, which must be a
 * TabListener.
 */
package app.ui3;

import app.GameEngine;
import app.drawing.PathDrawer;
import app.drawing2.CanvasPainter;
import app.ui2.PanelView;
import app.util.IntRect;

public class TabItem extends PanelView {
	public boolean activeTab=false;
	public boolean highlighted4=false;
	boolean hasCloseButton=false;
	boolean hasMoveButton=false;
	ScreenListener callback=null;
	IntRect closeButtonBounds=null;
	IntRect moveButtonBounds=null;
	int displayMode=0;
	public PanelView content;
	TabItem(String label, PanelView content, boolean repeat) {
		super(label);
		this.content=content;
	}
	TabItem(String label, boolean repeat) {
		super(label);
	}
	public void drawBackground(CanvasPainter g) {
		g.saveCanvas();
		// The rounded rectangle starts 2*lineHeight above the tab and is clipped to it, so only
		// its lower corners show.
		if (highlighted4) {
			g.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);
			g.setTextStyle(GameEngine.bodyFont);
			g.setFillColor(isActiveTab()? 0x00FFFFFF: 0x00A2C8F5);
			g.fillRoundRect(bounds.x, bounds.y-2*GameEngine.lineHeight, bounds.width-1, bounds.height+2*GameEngine.lineHeight-1, 2*GameEngine.lineHeight, 2*GameEngine.lineHeight);
			g.setFillColor(0x00808080);
			g.strokeRoundRect(bounds.x, bounds.y-2*GameEngine.lineHeight, bounds.width-1, bounds.height+2*GameEngine.lineHeight-1, 2*GameEngine.lineHeight, 2*GameEngine.lineHeight);
			g.setFillColor(0x00000000);
			// The name is drawn toward the left, leaving the right side free for the buttons.
			if (isActiveTab()&&(hasCloseButton||hasMoveButton)) {
				g.drawTextAligned(getName(), bounds.x+2*GameEngine.lineHeight, bounds.y-0, 20);
				// Close button: two diagonals forming an X across its box, inset by one pixel.
				if (hasCloseButton&&closeButtonBounds!=null) {
					PathDrawer.drawLine(g, closeButtonBounds.x+1, closeButtonBounds.y+1,closeButtonBounds.x+closeButtonBounds.width-1, closeButtonBounds.y+closeButtonBounds.height-1, 2);
					PathDrawer.drawLine(g, closeButtonBounds.x+1, closeButtonBounds.y-1+closeButtonBounds.height,closeButtonBounds.x-1+closeButtonBounds.width, closeButtonBounds.y+1, 2);
				}
				// Move button: three horizontal strokes at the top, middle and bottom of its box.
				if (hasMoveButton&&moveButtonBounds!=null) {
					PathDrawer.drawLine(g, moveButtonBounds.x, moveButtonBounds.y+2,moveButtonBounds.x+moveButtonBounds.width-2, moveButtonBounds.y+2, 3);
					PathDrawer.drawLine(g, moveButtonBounds.x, moveButtonBounds.y+moveButtonBounds.height/2,moveButtonBounds.x+moveButtonBounds.width-2, moveButtonBounds.y+moveButtonBounds.height/2, 3);
					PathDrawer.drawLine(g, moveButtonBounds.x, moveButtonBounds.y+moveButtonBounds.height-2,moveButtonBounds.x+moveButtonBounds.width-2, moveButtonBounds.y+moveButtonBounds.height-2, 3);
				}
			}
			else {
				g.drawTextAligned(getName(), bounds.x+bounds.width/2, bounds.y-0, 17);
			}
		}
		else {
			g.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);
			g.setTextStyle(GameEngine.bodyFont);
			//text tab
			if (displayMode==0) {
				if (isActiveTab()) {
					g.setFillColor(0x00000000);
				}
				else {
					g.setTextStyle(GameEngine.plainFont);
					g.setFillColor(0x00808080);
				}
				g.drawTextAligned(getName(), bounds.x+bounds.width/2, bounds.y+bounds.height/2, 3);
			}
			//icon tab
			else if (displayMode==1) {
				g.setTextStyle(GameEngine.plainFont);
				if (isActiveTab()) {
					int radius=GameEngine.lineHeight;
					g.setFillColor(0x00E0E0E0);
					g.fillRoundRect(bounds.x+radius, bounds.y+radius, bounds.width-2*radius, bounds.height-2*radius, radius, radius);
					g.setFillColor(0x00000000);
				}
				else {
					g.setFillColor(0x00606060);
				}
				g.drawTextAligned(getName(), bounds.getCenterX(), bounds.getCenterY(), 3);
			}
		}
		g.restoreCanvas();
		super.drawBackground(g);
	}
	public void refresh() {
		((TabListener) getParentView()).onTabRemoved(this);
		super.refresh();
	}
	public void close() {
		if (content!=null)
			content.close();
		super.close();
	}
	public void destroy() {
		close();
		if (content!=null)
			content.destroy();
		super.destroy();
	}
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		// Buttons exist only on the active tab: with lineHeight 4, x 0 and width 100, close spans
		// 88 to 96 and move spans 76 to 84, both starting at y+4 with height 8. Inactive tabs drop
		// them, so the hit tests in isOutside miss.
		if (isActiveTab()) {
			if (hasCloseButton)
				closeButtonBounds=new IntRect(x+width-3*GameEngine.lineHeight, y+GameEngine.lineHeight, 2*GameEngine.lineHeight, 2*GameEngine.lineHeight);
			if (hasMoveButton)
				moveButtonBounds=new IntRect(x+width-6*GameEngine.lineHeight, y+GameEngine.lineHeight, 2*GameEngine.lineHeight, 2*GameEngine.lineHeight);
		}
		else {
			moveButtonBounds=null;
			closeButtonBounds=null;
		}
	}
	public boolean isIconMode() {
		return displayMode==1;
	}
	public boolean isActiveTab() {
		return activeTab;
	}
	/**
	 * Attaching a callback turns on both buttons.
	 */
	public void attachCallback(ScreenListener callback) {
		this.callback=callback;
		hasCloseButton=true;
		hasMoveButton=true;
	}
	/**
	 * The callback runs before the flag changes, so isActiveTab still reports the old state inside
	 * it.
	 */
	public void setActive(boolean active) {
		// Activating calls onPause and deactivating calls onShow.
		if (callback!=null) {
			if (active)
				callback.onPause();
			else
				callback.onShow();
		}
		this.activeTab=active;
	}
	public boolean isOutside(int x, int y) {
		// The active tab consumes every press. A close-button hit reports onStart and asks the
		// parent to close the tab, and a move-button hit reports onClose. Only inactive tabs fall
		// through to the base handling.
		if (isActiveTab()) {
			if (hasCloseButton&&closeButtonBounds!=null&&closeButtonBounds.containsPoint(x, y)) {
				if (callback!=null)
					callback.onStart();
				((TabListener) getParentView()).onTabClose(this);
				return true;
			}
			if (hasMoveButton&&moveButtonBounds!=null&&moveButtonBounds.containsPoint(x, y)) {
				if (callback!=null)
					callback.onClose();
			}
			return true;
		}
		return super.isOutside(x, y);
	}
}
