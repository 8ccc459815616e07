/*
 * Provides the base panel for a tree of views whose root is a ScreenRoot, with children kept in a
 * Vector ordered by zOrder. drawChildren paints each visible child as background, then its own
 * children, then its frame; findTouchTarget hit-tests the same list in reverse, so the panel drawn
 * last gets the touch first. Edge text tabs and a bottom menu bar are drawn in drawFrame and
 * hit-tested in findDockHit, while the close and action buttons are created on demand as top-z
 * children. Touch handling relies on call order: isSameColumn records the start point and zones,
 * and isSameRow or containsPoint then reads them; isRightOf, isBeyond and isWithin run the
 * swipe-right drag that dismisses the panel.
 */
package app.ui2;

import app.GameEngine;
import app.core.Event;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.ui3.Dismissable;
import app.ui3.ViewLinkTable;
import app.util.FileUtil;
import app.util.IntRect;
import app.util.KeyMapConfig;

/**
 * Base node for the panel tree; parentPanel links to the enclosing panel and rootView to the
 * ScreenRoot, and getRootView falls back to the parent's root when rootView is unset.
 */
public abstract class PanelView extends NamedItem implements ViewNode {
	/**
	 * X position that splits the first bottom dock entry from the rest
	 */
	public int menuSplitX;
	public boolean active = false;
	public String leftText = "";
	public String rightText = "";
	public String centerText = "";
	public String menuText = GameEngine.getLocalizedString(49);
	/**
	 * Edge swipe zone found by isSameColumn at the start of a gesture (0 left, 32 right, 16 top,
	 * 48 bottom), or -1 when the gesture began outside every enabled strip.
	 */
	public int touchZone = -1;
	protected int headerHeight = 0;
	private boolean swipeLeftEnabled = false, swipeUpEnabled = false, swipeDownEnabled = false, swipeRightEnabled = false;
	public boolean focusable = true;
	/**
	 * Dock zone hit at the start of a gesture; isSameRow fires onButtonPressed for it and resets
	 * it to -1.
	 */
	public int pendingZone = -1;
	/**
	 * Screen rectangle of the bottom menu bar, recomputed on every drawFrame; findDockHit tests
	 * against the last drawn position.
	 */
	public IntRect dockButtonRect = new IntRect();
	/**
	 * Cached OR of every shown flag, kept up to date by setButtonShown so findDockHit can skip all
	 * region tests when nothing is shown.
	 */
	private boolean anyButtonShown = false;
	private boolean leftArrowShown = false;
	private boolean upArrowShown = false;
	private boolean downArrowShown = false;
	private boolean topButtonShown = false;
	private boolean topAltButtonShown = false;
	private boolean leftAltButtonShown = false;
	private boolean rightButtonShown = false;
	private boolean rightAltButtonShown = false;
	private boolean bottomAltButtonShown = false;
	private boolean menuButtonShown = false, searchButtonShown = false, plusButtonShown = false;
	public int dockOffset = 0;
	/**
	 * Left dock tab background, built through a loader that scales a blank image to about 3.2
	 * lineHeights wide and 24 high; with lineHeight 10 that gives 32 x 240.
	 */
	static BitmapHolder leftDockImage = new BitmapHolder(new BitmapHolder.BitmapLoader() {
		public BitmapHolder load() {
			BitmapHolder bEmpty = GameEngine.loadImage("/res/images/buttons/left_dock_blank.png");
			int lineHeight = GameEngine.lineHeight;
			BitmapHolder dBase = FileUtil.scaleImage(bEmpty, (int)(lineHeight * 1.6 * 2.0), lineHeight * 12 * 2);
			return dBase;
		}
	});
	static BitmapHolder rightDockImage = new BitmapHolder(new BitmapHolder.BitmapLoader() {
		public BitmapHolder load() {
			BitmapHolder bEmpty = GameEngine.loadImage("/res/images/buttons/right_dock_blank.png");
			int lineHeight = GameEngine.lineHeight;
			BitmapHolder dBase = FileUtil.scaleImage(bEmpty, (int)(lineHeight * 1.6 * 2.0), lineHeight * 12 * 2);
			return dBase;
		}
	});
	/**
	 * Bottom dock background at 24 x 5 lineHeights; drawFrame stretches it horizontally to the
	 * menu bar's computed width.
	 */
	static BitmapHolder bottomDockImage = new BitmapHolder(new BitmapHolder.BitmapLoader() {
		public BitmapHolder load() {
			BitmapHolder bEmpty = GameEngine.loadImage("/res/images/buttons/bottom_dock_blank.png");
			int lineHeight = GameEngine.lineHeight;
			BitmapHolder dBase = FileUtil.scaleImage(bEmpty, lineHeight * 24, lineHeight * 5);
			return dBase;
		}
	});
	static BitmapHolder topDockImage = new BitmapHolder(new BitmapHolder.BitmapLoader() {
		public BitmapHolder load() {
			BitmapHolder bEmpty = GameEngine.loadImage("/res/images/buttons/top_dock_blank.png");
			int lineHeight = GameEngine.lineHeight;
			BitmapHolder buttonTopImage = FileUtil.scaleImage(bEmpty, lineHeight * 12, (int)(lineHeight * 1.6));
			return buttonTopImage;
		}
	});
	/**
	 * Pressed variant derived from leftDockImage, so it depends on that holder being usable first.
	 */
	static BitmapHolder leftDockPressedImage = new BitmapHolder(new BitmapHolder.BitmapLoader() {
		public BitmapHolder load() {
			BitmapHolder leftDockPressedImage = FileUtil.createPressedImage(leftDockImage);
			return leftDockPressedImage;
		}
	});
	static BitmapHolder rightDockPressedImage = new BitmapHolder(new BitmapHolder.BitmapLoader() {
		public BitmapHolder load() {
			BitmapHolder rightDockPressedImage = FileUtil.createPressedImage(rightDockImage);
			return rightDockPressedImage;
		}
	});
	static BitmapHolder topDockPressedImage = new BitmapHolder(new BitmapHolder.BitmapLoader() {
		public BitmapHolder load() {
			BitmapHolder topDockPressedImage = FileUtil.createPressedImage(topDockImage);
			return topDockPressedImage;
		}
	});
	/**
	 * Icon of the action button: 0 = more, 1 = plus, 2 = search
	 */
	public int dockMode = 0;
	/**
	 * leftDockShown and bottomDockShown remember whether the close and action buttons should
	 * exist, so applyDocks can recreate them when this panel is added to a parent.
	 */
	protected boolean compact = false, leftDockShown = false, bottomDockShown = false;
	protected boolean highlighted = false;
	protected boolean docksEnabled = true;
	/**
	 * Other panels that get the same touch coordinates forwarded by isRightOf, isBeyond and
	 * isWithin; their results are ignored, and the Vector is null whenever it is empty.
	 */
	private java.util.Vector subscribers = null;
	protected ScreenRoot rootView = null;
	protected PanelView parentPanel = null;
	public boolean visible = true;
	public boolean modal = false;
	public IntRect bounds = new IntRect(0, 0, 0, 0);
	public boolean destroyed = false;
	public boolean shadowed = false;
	/**
	 * Equal to this when no child is remembered as focused; refresh restores focus to it and
	 * removeListener resets it.
	 */
	protected PanelView focusedChild = this;
	/**
	 * Null whenever the panel has no children, because removeListener drops the Vector once it
	 * becomes empty, so every loop checks for null first.
	 */
	protected java.util.Vector<PanelView> children = null;
	protected String label = "";
	protected ViewLinkTable keyNavigator = new ViewLinkTable();
	public int zOrder = 0;
	public boolean selectable = true;
	/**
	 * Extra downward shift for the header buttons when the panel starts above the display's top
	 * inset; set by setBounds.
	 */
	protected int topOffset = 0;
	/**
	 * touchDownX/Y mark where the current gesture began, and dragStartX/Y hold the panel's
	 * position at that moment, so a drag can move or restore the panel relative to them.
	 */
	protected int touchDownX = 0;
	protected int touchDownY = 0;
	int dragStartX = 0, dragStartY = 0;
	public boolean dragging = false;
	/**
	 * The panel can be closed by swiping the panel right
	 */
	public boolean draggable = true;
	/**
	 * If true, the panel is destroyed after being swiped away, otherwise it is only closed.
	 */
	public boolean closeOnDismiss = true;
	/**
	 * destroy() only takes effect if true; the close button then also destroys the panel.
	 */
	public boolean autoDestroy = true;
	public boolean fullScreen = false;
	public int mode = 0;
	protected Button2 closeButton = null;
	protected Button2 actionButton = null;
	public java.util.Vector<MenuItem> menuItems = new java.util.Vector<MenuItem>();
	ItemListView popup = null;
	MenuItem popupItem = null;
	MenuItem selectedItem = null;
	protected long touchTime = 0;
	/**
	 * Title position used by setTitle, showTitle and hideTitle; 48 is the bottom menu bar.
	 */
	int defaultPosition = 48;
	protected static BitmapHolder moreIcon = null, plusIcon = null, backIcon = null, closeIcon = null, searchIcon = null;
	static {
		BitmapHolder bMore = GameEngine.loadImage("/res/images/more.png");
		moreIcon = FileUtil.resizeImage(bMore, GameEngine.lineHeight * 4, GameEngine.lineHeight * 4);
		BitmapHolder bPlus = GameEngine.loadImage("/res/images/plus.png");
		plusIcon = FileUtil.resizeImage(bPlus, GameEngine.lineHeight * 4, GameEngine.lineHeight * 4);
		BitmapHolder bBack = GameEngine.loadImage("/res/images/back.png");
		backIcon = FileUtil.resizeImage(bBack, GameEngine.lineHeight * 4, GameEngine.lineHeight * 4);
		BitmapHolder bClose = GameEngine.loadImage("/res/images/close.png");
		closeIcon = FileUtil.resizeImage(bClose, GameEngine.lineHeight * 4, GameEngine.lineHeight * 4);
		BitmapHolder bSearch = GameEngine.loadImage("/res/images/search.png");
		searchIcon = FileUtil.resizeImage(bSearch, GameEngine.lineHeight * 4, GameEngine.lineHeight * 4);
	}

	/**
	 * Makes an image button with id -1; alignment 0 is used for the close button and 2 for the
	 * action button.
	 */
	private Button2 createButton(BitmapHolder img, int alignment) {
		Button2 btn = new Button2(-1L);
		btn.setImage(img);
		btn.setAlignment(alignment);
		return btn;
	}

	public PanelView() {
	}

	public PanelView(long id) {
		super(id);
	}

	public PanelView(String name) {
		super(name);
	}

	/**
	 * Only answers true when no swipe zone is active; inside a zone it returns false and, once the
	 * movement across the zone clearly dominates, reports a drag. Example with fontHeight 12 in
	 * zone 0: moving 30 down and 10 across passes both tests (30 > 12 and 30 > 20), so onDragSwipe
	 * receives the start Y and a delta of 30.
	 */
	public final boolean containsPoint(int x, int y) {
		int zNow = touchZone;
		if (zNow == -1)
			return true;
		if (zNow == 0 || zNow == 32) {
			if (Math.abs(y - touchDownY) > GameEngine.fontHeight && Math.abs(y - touchDownY) > Math.abs(x - touchDownX) * 2)
				onDragSwipe(touchZone, touchDownY, y - touchDownY);
			return false;
		}
		if (zNow == 16 || zNow == 48) {
			if (Math.abs(x - touchDownX) > GameEngine.fontHeight && Math.abs(x - touchDownX) > Math.abs(y - touchDownY) * 2)
				onDragSwipe(touchZone, touchDownX, x - touchDownX);
			return false;
		}
		return false;
	}

	public void onRemoved() {
	}

	public void onPopupClosed(MenuItem dismissedItem) {
	}

	/**
	 * Clears the popup reference only when the closed child is that popup, but calls onPopupClosed
	 * with popupItem in either case.
	 */
	public void onChildClosed(ItemListView child) {
		if (popup == child) {
			popup = null;
		}
		onPopupClosed(popupItem);
	}

	public void onDestroyed() {
	}

	/**
	 * With one menu item that has a null or empty name, it fires that item directly through its
	 * own listener or this panel's onEvent. Otherwise it builds an ItemListView of all items and
	 * opens it at the action button's bottom-right corner, which needs actionButton to be
	 * non-null; with no items it does nothing and still returns true.
	 */
	public boolean showMenu() {
		if (menuItems.size() == 1 && (menuItems.firstElement().getName() == null || menuItems.firstElement().getName().equals(""))) {
			NamedItem item = menuItems.firstElement();
			if (item.listener != null)
				item.listener.onEvent(item);
			else
				onEvent(item);
		} else if (menuItems.size() >= 1) {
			ItemListView lView = new ItemListView();
			lView.setListener(this);
			MenuItem rootItem = lView.getRootItem();
			for (MenuItem it : menuItems)
				rootItem.appendItem(it);
			IntRect anchorRect = actionButton.bounds;
			int childX = anchorRect.x + anchorRect.width;
			int childY = anchorRect.y + anchorRect.height;
			lView.openAt(childX, childY, 2, this);
		}
		return true;
	}

	/**
	 * Passes the pair up to the parent panel, or to the root when there is no parent; the result
	 * of that call is not used and true is always returned.
	 */
	public boolean overlapsRect(int left, int right) {
		if (parentPanel != null) {
			parentPanel.overlapsRect(left, right);
		} else {
			this.getRootView().overlapsRect(left, right);
		}
		return true;
	}

	public void onShow() {
	}

	public void onFlingSwipe(int zone, int startX, int deltaX) {
	}

	/**
	 * Walks getParentView links upward; the panel itself does not count as its own child.
	 */
	public boolean isChildOf(ViewNode rootView) {
		ViewNode p = this.getParentView();
		while (p != null) {
			if ((p == rootView)) {
				return true;
			}
			p = p.getParentView();
		}
		return false;
	}

	public void onDragSwipe(int zone, int startX, int deltaX) {
	}

	/**
	 * Runs from addChild on the view just added, recreating the close and action buttons if they
	 * were shown before.
	 */
	public void applyDocks()
	{
		if (leftDockShown)
			setCloseButtonShown(true);
		if (bottomDockShown)
			setActionButtonShown(true);
	}

	/**
	 * Callback for subclasses to draw content
	 */
	public void drawBackground(CanvasPainter canvas) {
	}

	public void onSizeChanged(int width, int height) {
		layoutCloseButton();
		layoutActionButton();
	}

	public void onFocusLost() {
	}

	/**
	 * Skips drawing when hidden, when the root is missing or disposed, or when this is the
	 * engine's uiManager while the engine is idle. The text colour and the choice between normal
	 * and pressed tab images both depend on whether this is the uiManager and on the render state.
	 */
	public void drawFrame(CanvasPainter canvas) {
		if (this.visible && (this != GameEngine.uiManager || !GameEngine.isIdle()) && getRootView() != null && !getRootView().isDisposed()) {
			int cBorder = (this != GameEngine.uiManager || GameEngine.RenderState.isZero()) ? 0xe0e0e0 : 0x202020;
			if (leftArrowShown)
			{
				canvas.saveCanvas();
				canvas.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);
				BitmapHolder borderImage = (this != GameEngine.uiManager || GameEngine.RenderState.isZero()) ? leftDockPressedImage : leftDockImage;
				int x = bounds.x;
				int y = bounds.y + bounds.height / 2 - PanelView.leftDockImage.getHeight() / 2;
				// Left tab text is stacked one character per row, each row half the tab height
				// divided by the character count; with a 240-pixel tab and "MENU", rows are 30
				// pixels apart.
				int textY = y + (PanelView.leftDockImage.getHeight() / 4 + (PanelView.leftDockImage.getHeight() / 2 / leftText.length() - GameEngine.titleFont.getHeight()) / 2 + GameEngine.lineHeight * 2);
				int textX = x + (PanelView.leftDockImage.getWidth() / 2 - GameEngine.lineHeight / 3);
				canvas.drawBitmap(borderImage, bounds.x, y, 20);
				canvas.setTextStyle(GameEngine.titleFont);
				canvas.setFillColor(cBorder);
				int rowHeight = PanelView.leftDockImage.getHeight() / 2 / leftText.length();
				for (int i = 0; i < leftText.length(); i++) {
					canvas.drawChar(leftText.charAt(i), textX, textY, 3);
					textY += rowHeight;
				}
				canvas.restoreCanvas();
			}
			if (rightButtonShown)
			{
				canvas.saveCanvas();
				canvas.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);
				BitmapHolder borderImage = (this != GameEngine.uiManager || GameEngine.RenderState.isZero()) ? rightDockPressedImage : rightDockImage;
				// The right tab is anchored flush to the panel's right edge and centered
				// vertically; the alternate right tab below uses a quarter of the height instead.
				int x = bounds.x + bounds.width - PanelView.rightDockImage.getWidth();
				int y = bounds.y + bounds.height / 2 - PanelView.rightDockImage.getHeight() / 2;
				int textY = y + (borderImage.getHeight() / 4 + (borderImage.getHeight() / 2 / rightText.length() - GameEngine.titleFont.getHeight()) / 2 + GameEngine.lineHeight);
				int textX = x + (borderImage.getWidth() / 2 + GameEngine.lineHeight / 4);
				canvas.drawBitmap(borderImage, x, y, 20);
				canvas.setTextStyle(GameEngine.titleFont);
				canvas.setFillColor(cBorder);
				int rowHeight = borderImage.getHeight() / 2 / rightText.length();
				for (int i = 0; i < rightText.length(); i++) {
					canvas.drawChar(rightText.charAt(i), textX, textY, 3);
					textY += rowHeight;
				}
				canvas.restoreCanvas();
			}			
			if (rightAltButtonShown) {
				canvas.saveCanvas();
				canvas.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);
				BitmapHolder borderImage = (this != GameEngine.uiManager || GameEngine.RenderState.isZero()) ? rightDockPressedImage : rightDockImage;
				int x = bounds.x + bounds.width - PanelView.rightDockImage.getWidth();
				int y = bounds.y + bounds.height / 4 - PanelView.rightDockImage.getHeight() / 2;
				canvas.drawBitmap(borderImage, x, y, 20);
				canvas.restoreCanvas();
			}
			if (menuButtonShown) {
				canvas.saveCanvas();
				canvas.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);
				BitmapHolder borderImage = bottomDockImage;
				// menuText is split on '|' into separate entries laid out left to right. Width is
				// the full text width plus 20 lineHeights of padding plus 2 lineHeights per gap;
				// with lineHeight 10, a text width of 90 and two entries, that is 90 + 200 + 20 =
				// 310, centered on the panel.
				String[] menuItems = menuText.split("\\|");
				int buttonWidth = GameEngine.titleFont.stringWidth(menuText) + (10 * 2) * GameEngine.lineHeight + (menuItems.length - 1) * (GameEngine.lineHeight * 2);
				int x = this.bounds.x + this.bounds.width / 2;
				int y = this.bounds.y + this.bounds.height - PanelView.bottomDockImage.getHeight() - dockOffset;
				this.dockButtonRect.setBounds(x - buttonWidth / 2, y, buttonWidth, PanelView.bottomDockImage.getHeight());
				canvas.drawBitmapScaled(borderImage, this.dockButtonRect.x, this.dockButtonRect.y, this.dockButtonRect.width, this.dockButtonRect.height, 20);
				int textY = y + ((borderImage.getHeight() - GameEngine.titleFont.getHeight()) / 2 + GameEngine.lineHeight / 2);
				// Text starts 10 lineHeights inside the bar's left edge.
				int textX = x - (buttonWidth / 2 - GameEngine.lineHeight * 10);
				canvas.setTextStyle(GameEngine.titleFont);
				canvas.setFillColor(cBorder);
				for (int i = 0; i < menuItems.length; i++) {
					canvas.drawTextAligned(menuItems[i], textX, textY, 20);
					int wText = GameEngine.titleFont.stringWidth(menuItems[i]);
					textX += wText + GameEngine.lineHeight * 2;
					// After the first entry, the split is placed one lineHeight back from the next
					// text start, in the middle of the 2-lineHeight gap between the first and
					// second entries.
					if (i == 0)
						menuSplitX = textX - GameEngine.lineHeight;
				}
				canvas.restoreCanvas();
			}
		}
	}

	public boolean containsTouchPoint(int x, int y) {
		return this.containsTouch(x, y);
	}

	public void onLayoutChanged(int layoutWidth, int layoutHeight) {
		layoutCloseButton();
		layoutActionButton();
	}

	public void onFocusChanged(PanelView target) {
	}

	/** Runs on every tick of the main loop (ScreenRoot.onDispose). */
	public void recordTouchTime() {
		touchTime = System.currentTimeMillis();
		onTick();
	}

	/** The per-tick hook under the name the app's pages override. */
	public void onTick() {
	}

	/**
	 * Clips to this panel's bounds and draws children from index 0 upward, so later children paint
	 * over earlier ones. Each drawing phase gets its own save and restore so that clip or style
	 * changes do not leak into the next. The shade fill is applied after the children when
	 * shadowed is set.
	 */
	public void drawChildren(CanvasPainter canvas) {
		if (children != null) {
			canvas.saveCanvas();
			canvas.clipToRect(bounds);
			for (int i = 0; i < children.size(); i++) {
				PanelView child = children.get(i);
				if (child.visible) {
					canvas.saveCanvas();
					child.drawBackground(canvas);
					canvas.restoreCanvas();
					canvas.saveCanvas();
					child.drawChildren(canvas);
					canvas.restoreCanvas();
					canvas.saveCanvas();
					child.drawFrame(canvas);
					canvas.restoreCanvas();
				}
			}
			canvas.restoreCanvas();
		}
		if (shadowed)
			FileUtil.fillShade(canvas, bounds, 0x80000000);
	}

	/**
	 * Detaches a child: moves local and root focus back to this panel if they were on the view,
	 * removes it from the list, clears its owner and parent, then calls its onRemoved.
	 */
	public final void removeListener(PanelView view) {
		if (focusedChild == view) {
			focusedChild = this;
		}
		ScreenRoot root = getRootView();
		if (root != null && root.focusView == view)
			setFocusTo(this);
		if (children != null) {
			children.removeElement(view);
			if (children.size() == 0)
				children = null;
		}
		view.setOwner((ScreenRoot) null);
		view.setParentPanel(null);
		view.onRemoved();
	}

	public void onHide() {
	}

	/**
	 * Selection sort by zOrder that picks the lowest remaining value each round. It uses a strict
	 * comparison, so equal values keep their old order; for example, z values [3, 1, 3] become 1,
	 * then the first 3, then the second 3.
	 */
	public final void sortChildrenByZOrder() {
		if (children != null) {
			java.util.Vector oldList = new java.util.Vector();
			oldList.setSize(children.size());
			for (int i = 0; i < children.size(); i++)
				oldList.set(i, children.elementAt(i));
			children.removeAllElements();
			while (oldList.size() > 0) {
				PanelView target = null;
				int targetZ = Integer.MAX_VALUE;
				int copyIndex = 0;
				for (int i = 0; i < oldList.size(); i++) {
					PanelView candidate = (PanelView) oldList.elementAt(i);
					if (target == null || targetZ > (candidate).zOrder) {
						targetZ = (candidate).zOrder;
						copyIndex = i;
						target = candidate;
					}
				}
				children.addElement(target);
				oldList.removeElementAt(copyIndex);
			}
		}
	}

	/**
	 * When the engine is quitting or the panel is compact, shows the close icon 6 lineHeights in
	 * from the right edge; otherwise shows the back icon 2 lineHeights in from the left. Both are
	 * pushed down by topOffset.
	 */
	void layoutCloseButton() {
		if (closeButton != null) {
			if (GameEngine.quitting || compact) {
				closeButton.setImage(closeIcon);
				closeButton.setOrigin(bounds.x + bounds.width - GameEngine.lineHeight * 6, bounds.y + GameEngine.lineHeight / 2 + topOffset);
			} else {
				closeButton.setImage(backIcon);
				closeButton.setOrigin(bounds.x + GameEngine.lineHeight * 2, bounds.y + GameEngine.lineHeight / 2 + topOffset);
			}
		}
	}

	/**
	 * Placed 7 lineHeights from the right edge while quitting with a close button present,
	 * otherwise 3 lineHeights from the right.
	 */
	void layoutActionButton() {
		if (actionButton != null) {
			if (GameEngine.quitting && closeButton != null)
				actionButton.setOrigin(bounds.x + bounds.width - GameEngine.lineHeight * 7, bounds.y + GameEngine.lineHeight / 2 + topOffset);
			else
				actionButton.setOrigin(bounds.x + bounds.width - GameEngine.lineHeight * 3, bounds.y + GameEngine.lineHeight / 2 + topOffset);
		}
	}

	/**
	 * Duplicate subscribers are ignored; the list is created on first use.
	 */
	public final void addSubscriber(PanelView listener) {
		if (subscribers == null) {
			subscribers = new java.util.Vector();
		}
		if (!subscribers.contains(listener))
			subscribers.add(listener);
	}

	public void notifyChildrenHidden() {
		for (int i = 0; i < (children != null ? children.size() : 0); i++) {
			children.elementAt(i).onHide();
		}
	}

	public final boolean isVisibleNode() {
		return fullScreen;
	}

	public void addMenuItem(MenuItem mi) {
		bottomDockShown = true;
		menuItems.add(mi);
	}

	public final void removeSubscriber(PanelView listener) {
		if (subscribers != null) {
			subscribers.removeElement(listener);
			if (subscribers.size() == 0)
				subscribers = null;
		}
	}

	/**
	 * Attaches the view to this panel's root and to this panel before inserting it. A negative z
	 * appends it; otherwise it goes after every child whose zOrder is <= z. For example, with
	 * child z values [0, 5, 5, 9] and z = 5, the loop stops at index 3, so the view lands before
	 * the 9. Adding a view that is already a child does nothing.
	 */
	public final void addChild(PanelView view, boolean focus, int z) {
		if (children != null && children.contains(view)) {
			return;
		}
		ScreenRoot root = getRootView();
		view.setOwner(root);
		view.setParentPanel(this);
		if (children == null) {
			children = new java.util.Vector();
		}
		if (z >= 0) {
			// insert before the first child with a higher z-order,
			// otherwise after the last child with a lower or equal one
			int index = 0;
			int lastIndex = 0;
			while (index < children.size() && children.elementAt(index).zOrder <= z) {
				lastIndex = index + 1;
				index++;
			}
			if (index >= children.size())
				index = lastIndex;
			children.insertElementAt(view, index);
		} else {
			children.addElement(view);
		}
		if (focus && root != null) {
			root.setSubViewFocus(view);
		}
		view.applyDocks();
	}

	public void setTitle(String text) {
		this.setTitleAt(defaultPosition, text);
	}

	public void setDefaultPosition(int position) {
		this.defaultPosition = position;
	}

	/**
	 * Only positions 0, 32, 16 and 48 store text; any other position is ignored. A null text
	 * becomes localized string 49.
	 */
	public void setTitleAt(int position, String text) {
		if (text == null)
			text = GameEngine.getLocalizedString(49);
		switch (position) {
			case 0:
				leftText = text;
				break;
			case 32:
				rightText = text;
				break;
			case 16:
				centerText = text;
				break;
			case 48:
				menuText = text;
				break;
		}
	}

	/**
	 * Expects children to be non-empty, because lastElement is called without a check; moving the
	 * view to the end makes it draw last and get hit-tested first.
	 */
	public final void bringToFront(PanelView view) {
		if (children.lastElement() != view) {
			children.removeElement(view);
			children.addElement(view);
		}
		ScreenRoot root = getRootView();
		if (root != null) {
			root.setSubViewFocus(view);
		}
	}

	public void setShadowed(boolean shadowed) {
		this.shadowed = shadowed;
	}

	/**
	 * close runs before destroy; destroy itself only marks the panel when autoDestroy is set.
	 */
	public void dismiss() {
		close();
		destroy();
	}

	public void setHeight(int h) {
		setBounds(this.bounds.x, this.bounds.y, this.bounds.width, h);
	}

	/**
	 * If a remembered child is still attached, and the root's pressed target is not inside this
	 * panel, focus goes back to that child. Otherwise it walks up to the root, storing at each
	 * parent the child on the path, so the ancestors remember the route down to this panel.
	 */
	public void refresh() {
		ScreenRoot root = getRootView();
		if (root != null) {
			root.invalidate();
			if ((focusedChild != this && focusedChild != null && focusedChild.getRootView() != null)
					&& (root.pressedTarget == null || !root.pressedTarget.isChildOf(this)))
				setFocusTo(focusedChild);
			else {
				ViewNode p = getParentView();
				PanelView child = this;
				while (p != root && p != null) {
					((PanelView) p).focusedChild = child;
					child = ((PanelView) p);
					p = child.getParentView();
				}
			}
		}
	}

	/**
	 * Detaches and destroys the popup before calling onPopupClosed, so the callback sees popup
	 * already cleared.
	 */
	public void dismissPopup() {
		if (popup != null) {
			removeListener(popup);
			popup.destroy();
			popup = null;
			onPopupClosed(popupItem);
		}
	}

	/**
	 * dockMode is set before the button may be created, so a new button starts with the matching
	 * icon; setImage then covers a button that already existed.
	 */
	public void showMoreButton() {
		dockMode = 0;
		setActionButtonShown(true);
		actionButton.setImage(moreIcon);
	}

	public ViewNode getActiveChild() {
		ScreenRoot root = getRootView();
		return root == null ? null : root.findFocusAncestor(this);
	}

	public void setSwipeEnabled(int zone, boolean value) {
		switch (zone) {
			case 0:
				swipeLeftEnabled = value;
				break;
			case 32:
				swipeRightEnabled = value;
				break;
			case 16:
				swipeUpEnabled = value;
				break;
			case 48:
				swipeDownEnabled = value;
				break;
		}
	}

	/**
	 * onClose runs first; then the panel detaches from its parent panel, or, when it has none,
	 * from the root, whose reference is looked up and cached if it was unset.
	 */
	public void close() {
		onClose();
		if (this.parentPanel == null) {
			if (this.rootView == null)
				this.rootView = this.getRootView();
			if (this.rootView != null)
				this.rootView.removeListener(this);
		}
		else
			this.parentPanel.removeListener(this);
	}

	public boolean canClose() {
		return closable;
	}

	/** Runs each time the panel is closed, before it is detached. */
	public void onClose() {
	}

	/** Cleared for a page embedded in another panel, which the user may not close. */
	public boolean closable = true;

	public boolean isOver(int x, int y) {
		return true;
	}

	public boolean containsTouchAt(int x, int y) {
		return containsTouch(x, y);
	}

	public void updateLayout() {
	}

	public boolean isMovedInside(int x, int y) {
		return true;
	}

	public final void addChild(PanelView view, boolean focus) {
		addChild(view, focus, -1);
	}

	public void removeChild(PanelView view) {
		removeListener(view);
	}

	public void removeView(PanelView view) {
		removeListener(view);
	}

	/**
	 * Performs a removal, not an addition.
	 */
	public void addListener(PanelView view) {
		removeListener(view);
	}

	/**
	 * Checks dock regions in a fixed order: top, right, right-alt, left, then the menu bar or,
	 * only if the bar was not hit, the plus button. With lineHeight 10, qLen is 60, so the right
	 * tab region spans the 60 pixels at the right edge, from 60 above to 60 below the vertical
	 * center. A menu-bar hit is stored rather than returned, so the plus test is skipped in that
	 * case; a miss returns -1.
	 */
	int findDockHit(int x, int y) {
		int dockHit = -1;
		int qLen = GameEngine.lineHeight * 6;
		if (anyButtonShown) {
			if (topButtonShown) {
				if (isInside(x, y, bounds.x + bounds.width / 2 - qLen, bounds.y, qLen * 2, qLen)) {
					return 16;
				}
			}
			if (rightButtonShown) {
				if (isInside(x, y, bounds.x + bounds.width - qLen, bounds.y + bounds.height / 2 - qLen , qLen, qLen * 2)) {
					return 32;
				}

			}
			if (rightAltButtonShown) {
				if (isInside(x, y, bounds.x + bounds.width - qLen, bounds.y + bounds.height / 4 - qLen , qLen, qLen * 2)) {
					return 33;
				}

			}
			if (leftArrowShown) {
				if (isInside(x, y, bounds.x , bounds.y + bounds.height / 2 - qLen , qLen, qLen * 2)) {
					return 0;
				}
			}
			if (menuButtonShown && dockButtonRect.containsPoint(x, y)) {
				dockHit = 48;
			} else if (plusButtonShown) {
				if (isInside(x, y, bounds.x + bounds.width - qLen * 2, bounds.y + bounds.height - qLen, qLen * 2, qLen)) {
					return 50;
				}
			}
		}
		return dockHit;
	}

	/**
	 * Unknown positions leave every flag unchanged, but anyButtonShown is still recomputed.
	 */
	public void setButtonShown(int position, boolean value) {
		switch (position) {
		case 0:
			leftArrowShown = value;
			break;
		case 1:
			upArrowShown = value;
			break;
		case 2:
			downArrowShown = value;
			break;
		case 16:
			topButtonShown = value;
			break;
		case 17:
			topAltButtonShown = value;
			break;
		case 18:
			leftAltButtonShown = value;
			break;
		case 32:
			rightButtonShown = value;
			break;
		case 33:
			rightAltButtonShown = value;
			break;
		case 34:
			bottomAltButtonShown = value;
			break;
		case 48:
			menuButtonShown = value;
			break;
		case 49:
			searchButtonShown = value;
			break;
		case 50:
			plusButtonShown = value;
			break;
		}
		anyButtonShown = leftArrowShown | upArrowShown | downArrowShown | topButtonShown | topAltButtonShown | leftAltButtonShown | rightButtonShown | rightAltButtonShown | bottomAltButtonShown | menuButtonShown | searchButtonShown | plusButtonShown;
	}

	public void destroy() {
		if (autoDestroy) {
			this.destroyed = true;
			onDestroyed();
		}
	}

	/**
	 * Each call during a drag forwards the point to subscribers first. If the touch has moved more
	 * than 2 fontHeights to the right and mostly sideways, the panel follows horizontally from its
	 * start position. Otherwise a drag already in progress snaps back to dragStartX/Y.
	 */
	public boolean isBeyond(int x, int y) {
		if (subscribers != null)
			for (int i = 0; i < subscribers.size(); i++) {
				PanelView lstnr = (PanelView) subscribers.elementAt(i);
				lstnr.isBeyond(x, y);
			}
		if (draggable)
		{
			if (x - touchDownX > GameEngine.fontHeight * 2 && (touchDownY - y == 0 || Math.abs(touchDownX - x) > Math.abs(touchDownY - y) + GameEngine.fontHeight)) {
				setBounds(dragStartX + x - touchDownX, dragStartY, bounds.width, bounds.height);
				dragging = true;
			} else if (dragging) {
				setBounds(dragStartX, dragStartY, bounds.width, bounds.height);
				dragging = false;
			}
			invalidate();
		}
		return true;
	}

	public ViewNode getRootFocus() {
		return getRootView().focusView;
	}

	/**
	 * Pushes the new root down through the whole subtree, so every descendant resolves getRootView
	 * directly.
	 */
	public void setOwner(ScreenRoot newOwner) {
		this.rootView = newOwner;
		for (int i = 0; i < (children != null ? children.size() : 0); i++) {
			children.elementAt(i).setOwner(newOwner);
		}
	}

	/**
	 * Ends the gesture: if a drag was in progress, the panel slides one width to the right of its
	 * start over 0.2 and is then dismissed or closed depending on closeOnDismiss. All gesture
	 * coordinates are zeroed so the next gesture starts clean.
	 */
	public boolean isWithin(int x, int y) {
		if (subscribers != null)
			for (int i = 0; i < subscribers.size(); i++) {
				PanelView lstnr = (PanelView) subscribers.elementAt(i);
				lstnr.isWithin(x, y);
			}
		if (draggable && dragging )
		{
			new SlideTween(bounds.clone(),
					new IntRect(dragStartX + bounds.width, bounds.y, bounds.width, bounds.height), 0.2)
					.start(this, new Runnable() {
						public void run() {
							if (closeOnDismiss)
								dismiss();
							else
								close();
						}
					});
			invalidate();
		}
		dragStartX = dragStartY = touchDownX = touchDownY = 0;
		dragging = false;
		return true;
	}

	public int getWidth() {
		return this.bounds.width;
	}

	public void setParentPanel(PanelView parent) {
		this.parentPanel = parent;
	}

	public void setOwner(PanelView owner) {
		setParentPanel(owner);
	}

	public void setCloseable(boolean closable) {
		this.closable = closable;
	}

	/** Shows or hides the title bar and dock buttons. */
	public void setDecorated(boolean decorated) {
		setDocksEnabled(decorated);
	}

	public void setStyle(int style) {
		this.mode = style;
	}

	public boolean isAbove(int x, int y) {
		return true;
	}

	/**
	 * Edge strips are qLen (6 lineHeights) deep and checked left, right, top, bottom, so a corner
	 * belongs to the left or right strip when that side is enabled.
	 */
	int findSwipeZone(int x, int y) {
		int qLen = GameEngine.lineHeight * 6;
		if (swipeLeftEnabled)
			if (isInside(x, y, bounds.x, bounds.y, qLen, bounds.height))
				return 0;
		if (swipeRightEnabled)
			if (isInside(x, y, bounds.x + bounds.width - qLen, bounds.y, qLen, bounds.height))
				return 32;
		if (swipeUpEnabled)
			if (isInside(x, y, bounds.x, bounds.y, bounds.width, qLen))
				return 16;
		if (swipeDownEnabled)
			if (isInside(x, y, bounds.x, bounds.y + bounds.height - qLen, bounds.width, qLen))
				return 48;
		return -1;
	}

	public void showPlusButton() {
		dockMode = 1;
		setActionButtonShown(true);
		actionButton.setImage(plusIcon);
	}

	/**
	 * Falls back to the root view when there is no parent panel, so top-level panels report the
	 * ScreenRoot as their parent.
	 */
	public ViewNode getParentView() {
		ViewNode parent = parentPanel;
		return parent == null ? getRootView() : parent;
	}

	public int getType() {
		return 2;
	}

	public IntRect getViewRect() {
		return bounds.clone();
	}

	public boolean isBelow(int x, int y) {
		return true;
	}

	public void onEvent(NamedItem item) {
		if (item == selectedItem && item != null)
			dismissPopup();
	}

	public ScreenRoot getRootView() {
		if (this.rootView != null)
			return this.rootView;
		if (this.parentPanel != null)
			return this.parentPanel.getRootView();
		return null;
	}

	/**
	 * Ignored once the panel is destroyed. topOffset is how far y sits above the display's top
	 * inset; with an inset of 24 and y = 0 it is 24. onLayoutChanged, which lays out the buttons
	 * again, runs only when a coordinate actually changes.
	 */
	public void setBounds(int x, int y, int width, int height) {
		if (this.destroyed)
			return;
		topOffset = y < GameEngine.getDisplayInfo().getTopInset() ? GameEngine.getDisplayInfo().getTopInset() - y : 0;
		if (bounds == null) {
			bounds = new IntRect(x, y, width, height);
			onLayoutChanged(width, height);
			onSizeChanged(x, y);
		} else {
			if (bounds.x != x || bounds.y != y || bounds.width != width || bounds.height != height) {
				bounds.setBounds(x, y, width, height);
				onLayoutChanged(width, height);
			}
		}
	}

	/**
	 * For the four arrow keys it first follows a link in keyNavigator from the active child.
	 * Failing that, it focuses the first selectable child, but only while this panel itself is the
	 * active one. A key not handled here is passed up to the parent panel or the root, and the
	 * method returns true in every case.
	 */
	public boolean isEnabledIndex(int index) {
		if (index == KeyMapConfig.LEFT_KEY || index == KeyMapConfig.UP_KEY || index == KeyMapConfig.RIGHT_KEY_CODE
				|| index == KeyMapConfig.DOWN_KEY) {
			PanelView current = (PanelView) getActiveChild();
			PanelView linked = keyNavigator.getLinked(current, index);
			if (linked != null) {
				setFocusTo(linked);
				return true;
			}
			if (children != null && children.size() > 0) {
				getRootView().invalidate();
				if (current == this) {
					for (int i = 0; i < children.size(); i++) {
						PanelView child = children.elementAt(i);
						if (child.selectable) {
							setFocusTo(child);
							return true;
						}
					}
				}
			}
		}
		if (parentPanel != null)
			parentPanel.isEnabledIndex(index);
		else
			getRootView().isEnabledIndex(index);
		return true;
	}

	public final void setBoundsRect(IntRect r) {
		setBounds(r.x, r.y, r.width, r.height);
	}

	public void invalidate() {
		ScreenRoot root = getRootView();
		if (root != null)
			root.invalidate();
	}

	public boolean handleInput(Event ev) {
		return true;
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	public void dispose() {
	}

	/**
	 * A dock hit is reported to onButtonPressed at once, with rightSide true past menuSplitX, and
	 * returns false; anything else returns true.
	 */
	public boolean isLeftOf(int x, int y) {
		int dockHit = findDockHit(x, y);
		if (dockHit != -1) {
			this.onButtonPressed(dockHit, x > menuSplitX);
			return false;
		}
		return true;
	}

	public void showSearchButton() {
		this.dockMode = 2;
		setActionButtonShown(true);
		this.actionButton.setImage(searchIcon);
	}

	/**
	 * Starts a drag: when the point is inside, it records the touch point and the panel's current
	 * position for isBeyond and isWithin. Subscribers get the point first.
	 */
	public boolean isRightOf(int x, int y) {
		if (subscribers != null)
			for (int i = 0; i < subscribers.size(); i++) {
				PanelView lstnr = (PanelView) subscribers.elementAt(i);
				lstnr.isRightOf(x, y);
			}
		if (containsTouch(x, y)) {
			this.touchDownX = x;
			this.touchDownY = y;
			this.dragStartX = bounds.x;
			this.dragStartY = bounds.y;
			return true;
		}
		return false;
	}

	/**
	 * Climbs parentPanel links to the outermost panel and returns it only if it implements
	 * Dismissable, otherwise null.
	 */
	public Dismissable getTopPanel() {
		PanelView finalOwner = this;
		while (finalOwner.parentPanel != null) {
			finalOwner = finalOwner.parentPanel;
		}
		if (finalOwner instanceof Dismissable) {
			return (Dismissable) finalOwner;
		}
		return null;
	}

	/**
	 * The root always receives the new focus; onFocusChanged fires only when the view is a direct
	 * child of this panel.
	 */
	public final void setFocusTo(ViewNode view) {
		if (this.getRootView() != null)
			this.getRootView().setSubViewFocus(view);
		for (int i = 0; i < (children != null ? children.size() : 0); i++) {
			if (view == children.elementAt(i)) {
				onFocusChanged((PanelView) view);
				return;
			}
		}
	}

	/**
	 * A touch inside the panel claims root focus unless focus is already on this panel or one of
	 * its descendants.
	 */
	public boolean isNear(int x, int y) {
		if (containsTouch(x, y)) {
			ScreenRoot root = getRootView();
			if (root != null) {
				ViewNode focus = root.getFocusView();
				if (focus == null || focus == root || (focus != this && !focus.isChildOf(this)))
					root.setSubViewFocus(this);
			}
			return true;
		}
		return false;
	}

	public boolean isInRange(int x, int y, int index) {
		return true;
	}

	/**
	 * Dock hits resolve to the panel itself. Inside the header band of headerHeight pixels only
	 * the close and action buttons are tested; below it, children are tested from last to first to
	 * match drawing order. A point inside the panel that no child claims resolves to the panel,
	 * and a point outside gives null.
	 */
	public ViewNode findTouchTarget(int x, int y) {
		int dockHit = findDockHit(x, y);
		if (dockHit != -1)
			return this;
		if (containsTouch(x, y)) {
			if (y - bounds.y < headerHeight) {
				if (closeButton != null && closeButton.bounds.containsPoint(x, y))
					return closeButton;
				if (actionButton != null && actionButton.bounds.containsPoint(x, y))
					return actionButton;
			} else if (children != null) {
				for (int i = children.size() - 1; i >= 0; i--) {
					ViewNode target = (children.elementAt(i)).findTouchTarget(x, y);
					if (target != null)
						return target;
				}
			}
			return this;
		}
		return null;
	}

	public void setVisible2(boolean visible) {
		this.visible = visible;
	}

	public int getHeight() {
		return this.bounds.height;
	}

	/**
	 * Creates the button on first show with the highest zOrder so it stays above other children;
	 * its modal flag copies highlighted at creation. Pressing it does nothing unless canClose is
	 * true, and then dismisses or only closes based on autoDestroy. Hiding removes and destroys
	 * the button.
	 */
	public void setCloseButtonShown(boolean value) {
		Button2 button = closeButton;
		if (value) {
			if (button == null) {
				button = createButton(!GameEngine.quitting && !compact ? backIcon : closeIcon, 0);
				closeButton = button;
				button.zOrder = Integer.MAX_VALUE;
				button.modal = highlighted;
				button.setListener(new Listener() {
					public void onEvent(NamedItem item) {
						if (canClose()) {
							if (autoDestroy)
								dismiss();
							else
								close();
						}
					}
				});
				addChild(button, false, Integer.MAX_VALUE);
			}
			layoutCloseButton();
		} else if (button != null) {
			removeListener(button);
			closeButton.destroy();
			closeButton = null;
		}
		leftDockShown = value;
	}

	public final void attachView(PanelView view, boolean focus) {
		addChild(view, focus, -1);
	}

	public boolean hasChild(PanelView view) {
		return children != null && children.contains(view);
	}

	public void showTitle(String text) {
		this.setTitleAt(defaultPosition, text);
		this.setButtonShown(defaultPosition, true);
	}

	public void hideTitle() {
		this.setButtonShown(defaultPosition, false);
	}

	public void onButtonPressed(int position, boolean rightSide) {
	}

	/**
	 * Creates the button at the highest zOrder with the icon chosen by dockMode (0 more, 2 search,
	 * anything else plus), and pressing it opens showMenu. Hiding removes and destroys it.
	 */
	public void setActionButtonShown(boolean show) {
		Button2 button = actionButton;
		if (show) {
			if (button == null) {
				button = (createButton(dockMode == 0 ? moreIcon : dockMode == 2 ? searchIcon : plusIcon, 2));
				actionButton = button;
				button.zOrder = Integer.MAX_VALUE;
				button.setListener(new Listener() {
					public void onEvent(NamedItem item) {
						showMenu();
					}
				});
				addChild(button, false, Integer.MAX_VALUE);
			}
			layoutActionButton();
		} else if (button != null) {
			removeListener(button);
			actionButton.destroy();
			actionButton = null;
		}
		bottomDockShown = show;
	}

	public boolean containsTouch(int x, int y) {
		if (!this.visible)
			return false;
		return bounds.containsPoint(x, y);
	}

	public void setDocksEnabled(boolean useDocks) {
		docksEnabled = useDocks;
		setCloseButtonShown(useDocks);
		setActionButtonShown(useDocks);
	}

	/**
	 * Edges are exclusive on all four sides, so a point exactly on the area's border does not
	 * count.
	 */
	boolean isInside(int x, int y, int areaX, int areaY, int areaWidth, int areaHeight) {
		return x > areaX && x < areaX + areaWidth
				&& y > areaY && y < areaY + areaHeight;
	}

	public final void updateTouchTimeRecursive() {
		recordTouchTime();
		for (int i = 0; i < (children != null ? children.size() : 0); i++) {
			children.elementAt(i).updateTouchTimeRecursive();
		}
	}

	/**
	 * Runs after isSameColumn has recorded the start of a gesture. A pending dock zone fires
	 * onButtonPressed and is cleared. Inside a swipe zone, movement across the zone of more than
	 * fontHeight and more than twice the other axis reports a fling and returns false; otherwise
	 * it returns true.
	 */
	public final boolean isSameRow(int x, int y) {
		if (pendingZone != -1) {
			this.onButtonPressed(pendingZone, x > menuSplitX);
			pendingZone = -1;
			return false;
		}
		int zNow = touchZone;
		if (zNow == -1)
			return true;
		switch (zNow) {
			case 0:
			case 32:
				if (Math.abs(y - touchDownY) > GameEngine.fontHeight && Math.abs(y - touchDownY) > Math.abs(x - touchDownX) * 2) {
					onFlingSwipe(touchZone, touchDownY, y - touchDownY);
					return false;
				}
				break;
			case 16:
			case 48:
				if (Math.abs(x - touchDownX) > GameEngine.fontHeight && Math.abs(x - touchDownX) > Math.abs(y - touchDownY) * 2) {
					onFlingSwipe(touchZone, touchDownX, x - touchDownX);
					return false;
				}
				break;
		}
		return true;
	}

	public boolean hasRootView() {
		return getActiveChild() == null ? false : true;
	}

	public void onScale(float scale) {
	}

	public boolean isDragging() {
		return dragging;
	}

	public boolean hasParent() {
		return getRootView() == null ? false : true;
	}

	public boolean isActive() {
		ScreenRoot root = getRootView();
		return root != null && root.getActivePrimaryView() == getTopPanel();
	}

	public boolean isVisible2() {
		return visible;
	}

	/**
	 * Records the gesture's start point, then checks dock zones before swipe zones; it returns
	 * false when either is hit, so those touches are handled here rather than passed on.
	 */
	public final boolean isSameColumn(int x, int y) {
		touchDownX = x;
		touchDownY = y;
		pendingZone = findDockHit(x, y);
		if (pendingZone != -1) {
			return false;
		}
		if ((touchZone = findSwipeZone(x, y)) != -1)
			return false;
		return true;
	}

	/**
	 * Changes bounds directly, without the destroyed check or onLayoutChanged, so the header
	 * buttons are not laid out again; setPosition below behaves the same way.
	 */
	public void moveBy(int dx, int dy) {
		this.bounds.x += dx;
		this.bounds.y += dy;
	}

	/**
	 * Same focus claim as isNear: a touch inside takes root focus unless that focus already lies
	 * within this panel.
	 */
	public boolean isOutside(int x, int y) {
		if (containsTouch(x, y)) {
			ScreenRoot root = getRootView();
			if (root != null) {
				ViewNode focus = root.getFocusView();
				if (focus == null || focus == root || (focus != this && !focus.isChildOf(this)))
					root.setSubViewFocus(this);
			}
			return true;
		}
		return false;
	}

	public void setPosition(int x, int y) {
		bounds.x = x;
		bounds.y = y;
	}

	public boolean isFocusableNode() {
		return focusable;
	}
}
