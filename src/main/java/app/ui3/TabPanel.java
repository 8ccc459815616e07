/*
 * Shows a row of tab headers above a content area that holds the selected tab's content view, and
 * switches content by key, by swipe or by direct selection. setSelectedIndex is where
 * selectedIndex changes: it activates the matching tab, copies that content's menu into the panel,
 * notifies the SelectionListener and lays the tabs out again. switchTab and the swipe handlers
 * move content views in and out of the child list, with animator and draggedView/targetView
 * holding the transition in progress. contentBounds, set by layoutTabs, is the target rectangle
 * for all of them.
 */
package app.ui3;

import app.GameEngine;
import app.drawing2.CanvasPainter;
import app.ui2.PanelView;
import app.ui2.SlideTween;
import app.util.ConfigStore;
import app.util.IntRect;
import app.util.KeyMapConfig;
import app.util.TextButtonPainter;
import java.util.Vector;

public class TabPanel extends PanelView implements TabListener {
	boolean swipeEnabled=false;
	int tabMode=0;
	int selectedIndex=-1;
	int tabBarHeight=GameEngine.fontHeight*5/4;
	Vector<TabItem> tabs=new Vector<TabItem>();
	IntRect contentBounds=new IntRect();
	SelectionListener selectionListener=null;

	/**
	 * During a swipe draggedView follows the finger, and targetView is the view it slides over or
	 * uncovers.
	 */
	protected PanelView draggedView=null, targetView=null;
	public TabPanel(String lbl) {
		super(lbl);
		label=lbl;
		setSelectedIndex(-1);
		docksEnabled=false;
	}
	public void selectTab(int i) {
		if (tabs == null)
			return;
		if (tabs.size() > 0) {
			// Out-of-range indexes are clamped: with 5 tabs, 9 becomes 4 and -2 becomes 0.
			if (i < 0)
				i = 0;
			else if (i >= tabs.size())
				i = tabs.size()-1;
			if (selectedIndex!=i) {
				switchTab(selectedIndex, i);
			}
			setSelectedIndex(i);
		}
	}
	public void setSelectionListener(SelectionListener sl) {
		selectionListener=sl;
	}
	public void onTabClose(TabItem tab) {
		
	}
	public void setTabMode(int mode) {
		tabMode=mode;
		for (TabItem item: tabs) item.displayMode=tabMode;
	}
	void switchTab(int before, int after) {
		TabItem selected=getTab(before), target=getTab(after);
		// Nothing switches unless both tabs and both contents exist.
		if (selected==null||target==null) return;
		if (selected.content==null||target.content==null) return;
		// Any running slide is ended before a new one reuses animator.
		if (animator!=null)
			animator.finish();
		animator=null;
		attachView(target.content, true);
		target.content.setBoundsRect(contentBounds);
		if (ConfigStore.getIntProperty("ANIMATE_EFFECT", 1)==1) {
			// Going forward, the new content starts just right of the content area and slides over
			// the old one, which is removed when the slide ends.
			if (before<after) {
				target.content.setBounds(contentBounds.x+contentBounds.width, contentBounds.y, bounds.width, contentBounds.height);
				animator=new SlideTween(new IntRect(target.content.bounds), new IntRect(contentBounds), 0.2d);
				animator.start(target.content, new Runnable() {
					public void run() {
						removeView(selected.content);
					}
				});
			}
			else {
				// Going backward, the old content is raised above the newly attached one and
				// slides off to the right, uncovering it.
				bringToFront(selected.content);
				animator=new SlideTween(new IntRect(selected.content.bounds), new IntRect(contentBounds.x+contentBounds.width, contentBounds.y, contentBounds.width, contentBounds.height), 0.2d);
				animator.start(selected.content, new Runnable() {
					public void run() {
						removeView(selected.content);
						bringToFront(target.content);
					}
				});
			}
		}
		else {
			removeView(selected.content);
			target.content.setBoundsRect(contentBounds);
		}
		setSelectedIndex(after);
		rootView.invalidate();
	}
	public void applyDocks() {
		super.applyDocks();
		if (getSelectedTab() != null) {
			// The content may have been detached, so it is attached again before the tabs are laid
			// out.
			if (!hasChild(getSelectedTab().content))
				attachView(getSelectedTab().content, true);
			layoutTabs();
		}
	}
	public void drawBackground(CanvasPainter g) {
		g.saveCanvas();
		g.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);
		g.setFillColor(GameEngine.skin!=null?GameEngine.skin.listBgColor:GameEngine.lightColor);
		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		// The label header shows only with docks enabled, matching the header height that
		// layoutTabs reserves.
		if (docksEnabled&&label!=null&&!"".equals(label)) {
			TextButtonPainter.drawCenteredLabel(g, bounds.x+2, bounds.y, bounds.width-4, headerHeight, topOffset, label, false);
		}
		g.restoreCanvas();
		super.drawBackground(g);
	}
	public void refresh() {
		super.refresh();
		if (tabs.size()>0&&getRootView()!=null)
			if (getSelectedTab()!=null)
				getRootView().setSubViewFocus(getSelectedTab().content);
	}
	public void close() {
		super.close();
	}
	public void onDestroyed() {
		// Each tab stops feeding this panel before it and its content are destroyed.
		for (int i=0;i<tabs.size();i++) {
			if (tabs.elementAt(i).content!=null)
				tabs.elementAt(i).content.removeSubscriber(this);
			tabs.elementAt(i).destroy();
		}
		super.onDestroyed();
	}
	SlideTween animator=null;
	public boolean isBeyond(int x, int y) {
		if (!isDragging()&&swipeEnabled) {
			// A swipe needs more than two font heights of horizontal travel and at least twice as
			// much horizontal as vertical movement, by integer division: dx 50 and dy 20 gives 2,
			// which qualifies.
			if (Math.abs(touchDownX-x)>GameEngine.fontHeight*2&&(touchDownY-y==0||Math.abs(touchDownX-x)/Math.abs(touchDownY-y)>=2)) {
				if (getSelectedTab()==null) return super.isBeyond(x, y);
				PanelView test=getSelectedTab().content;
				if (test!=null) {
					// Dragging left brings the next tab's content in from the right edge, offset
					// by the drag distance.
					if (selectedIndex<tabs.size()-1&&x<touchDownX) {
						TabItem tonext=getTab(selectedIndex+1);
						if (!children.contains(tonext.content))
							attachView(tonext.content, true);
						tonext.content.setBounds(contentBounds.x+contentBounds.width-(touchDownX-x), contentBounds.y, contentBounds.width, contentBounds.height);
						draggedView=tonext.content;
						targetView=test;
					}
					else if (selectedIndex>0&&x>touchDownX) {
						TabItem topre=getTab(selectedIndex-1);
						if (!children.contains(topre.content)) {
							attachView(topre.content, true);
							topre.content.setBoundsRect(contentBounds);
						}
						bringToFront(test);
						test.setBounds(contentBounds.x+(x-touchDownX), contentBounds.y, contentBounds.width, contentBounds.height);
						draggedView=test;
						targetView=topre.content;
					}
				}
			}
			else {
				// Once the motion no longer counts as a swipe, the partial drag is undone: a
				// dragged current view snaps back, and a dragged next view is removed.
				if (draggedView!=null) {
					if (getSelectedTab().content==draggedView) {
						draggedView.setBoundsRect(contentBounds);
						removeView(targetView);
						draggedView=null;
						targetView=null;
					}
					else {
						removeView(draggedView);
						draggedView=null;
						targetView=null;
					}
				}
			}
		}
		return super.isBeyond(x, y);
	}
	/**
	 * On release, the swipe is completed in the direction set up by the view being dragged. The
	 * point is always consumed.
	 */
	public boolean isWithin(int x, int y) {
		if (draggedView!=null&&swipeEnabled) {
			// If the current view was dragged, the previous tab becomes selected, otherwise the
			// next one; the selection changes at once while the slide finishes.
			int next=selectedIndex;
			if (draggedView==getSelectedTab().content)
				next--;
			else
				next++;
				if (next>selectedIndex) {
					TabItem current=getTab(selectedIndex);
					animator=new SlideTween(draggedView.bounds.clone(), new IntRect(contentBounds), 0.2d);
					animator.start(draggedView, new Runnable() {public void run() {
						removeView(current.content);
						animator=null;
					}});
				}
				else {
					TabItem tab=getTab(next);
					TabItem current=getTab(selectedIndex);
					animator=new SlideTween(draggedView.bounds.clone(), new IntRect(contentBounds.x+contentBounds.width, contentBounds.y, contentBounds.width, contentBounds.height), 0.2d);
					animator.start(draggedView, new Runnable() {public void run() {
						removeView(current.content);
						bringToFront(tab.content);
						animator=null;
					}});
				}
				setSelectedIndex(next);
				draggedView=null;
		}
		super.isWithin(x, y);
		return true;
	}
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		layoutTabs();
	}
	public boolean isEnabledIndex(int i) {
		invalidate();
		int desired=-1;
		int index=getSelectedIndex();
		// Left and right keys move to the neighbouring tab and, at either end, are consumed with
		// no change; other keys go to the focused child.
		if (i==KeyMapConfig.LEFT_KEY) {
			if (index<=0)
				return true;
			desired=index-1;
		}
		else if (i==KeyMapConfig.RIGHT_KEY_CODE) {
			if (index>=tabs.size()-1)
				return true;
			desired=index+1;
		}
		else {
			if (focusedChild!=null)
				return focusedChild.isEnabledIndex(i);
			return true;
		}
		switchTab(index, desired);
		return true;
	}
	public boolean isRightOf(int x, int y) {
		return super.isRightOf(x, y);
	}
	public void addTab(String label, PanelView content, boolean isCurrent) {
		// Content inside a tab neither docks nor drags on its own.
		content.setDocksEnabled(false);
		content.draggable=false;
		TabItem tab=new TabItem(label, content, isCurrent);
		tab.displayMode=tabMode;
		content.addSubscriber(this);
		attachView(tab, false);
		tabs.add(tab);
		// The first tab added becomes selected, and any tab added with isCurrent takes over.
		if (selectedIndex==-1) setSelectedIndex(0);
		if (isCurrent)
			setSelectedIndex(tabs.size()-1);
	}
	public void onTabRemoved(TabItem tab) {
		if (tabs==null||tabs.size()==0) return;
		for (int i=0;i<tabs.size();i++) {
			TabItem item=(TabItem)tabs.elementAt(i);
			if (item==tab)
				selectTab(i);
		}
	}
	public void syncFromSelected() {
		TabItem selected=getSelectedTab();
		if (selected==null) return;
		PanelView content=selected.content;
		// The panel takes the selected content's dock mode and menu, and shows the action button
		// itself instead of the content.
		this.dockMode=content.dockMode;
		this.menuItems.clear();
		this.menuItems.addAll(content.menuItems);
		setActionButtonShown(menuItems.size()>0);
		content.setActionButtonShown(false);
	}
	public TabItem getSelectedTab() {
		if (selectedIndex==-1) return null;
		return getTab(selectedIndex);
	}
	public int getSelectedIndex() {return selectedIndex;}
	public TabItem getTab(int i) {
		if (i==-1)
			GameEngine.logTrace("Tab Get Error:"+i);
		if (i<tabs.size()) return (TabItem) tabs.elementAt(i);
		return null;
	}
	public void layoutTabs() {
		if (tabs.size()==0) return;
		syncFromSelected();
		if (docksEnabled&&label!=null&&!"".equals(label))
			headerHeight=5*GameEngine.lineHeight;
		else
			headerHeight=0;
		headerHeight+=topOffset;
		//layout the exposed tab items
		int cx=bounds.x+2*GameEngine.lineHeight;
		int weightSum=0;
		for (int i=0;i<tabs.size();i++) {
			TabItem t=(TabItem)tabs.elementAt(i);
			// The selected tab is measured in the body font; the other tabs, and any tab in icon
			// mode, are measured in the plain font.
			int sx=(t.isIconMode()||i!=selectedIndex?GameEngine.plainFont:GameEngine.bodyFont).stringWidth(t.getName());
			weightSum+=sx;
		}
		//spread the remaining width evenly over the tabs
		int gapPerWeight=(bounds.width-weightSum-4*GameEngine.lineHeight-(bottomDockShown?4*GameEngine.lineHeight:0)-(leftDockShown?4*GameEngine.lineHeight:0))/tabs.size();
		if ((!GameEngine.quitting)&&leftDockShown)
			cx+=4*GameEngine.lineHeight;
		for (int i=0;i<tabs.size();i++) {
			TabItem t=(TabItem)tabs.elementAt(i);
			int sx=(t.isIconMode()||i!=selectedIndex?GameEngine.plainFont:GameEngine.bodyFont).stringWidth(t.getName())+gapPerWeight;
			t.setBounds(cx,bounds.y+headerHeight, sx, tabBarHeight);//layout horizontally
			cx+=sx;
		}
		TabItem current=getSelectedTab();
		// The content fills what is left under the header and the tab bar.
		contentBounds.setBounds(bounds.x, bounds.y+tabBarHeight+headerHeight, bounds.width, bounds.height-tabBarHeight-headerHeight);
		if (current!=null&&current.content!=null)
			current.content.setBoundsRect(contentBounds);
		invalidate();
	}
	void setSelectedIndex(int selIdx) {
		int oldIdx=selectedIndex;
		// Logs indexes at or past the end, and negative ones only when tabs exist, so -1 on an
		// empty panel passes silently.
		if (selIdx >= tabs.size()||selIdx < 0&&tabs.size() > 0)
			GameEngine.logTrace("Tab Error " + selIdx);
		selectedIndex = selIdx;
		//(De)Activate tabs
		for (int i=0;i<tabs.size();i++) {
			TabItem tab=tabs.elementAt(i);
			// Active flags are set before layoutTabs, whose setBounds calls place the buttons only
			// on the active tab.
			tab.setActive(i==selIdx);
		}
		if (selectedIndex>=0)
			syncFromSelected();
		if (selectionListener!=null)
			selectionListener.onSelectionChanged(selIdx, oldIdx);
		layoutTabs();
	}
	public static interface SelectionListener {
		public void onSelectionChanged(int selected, int before);
	}
}
