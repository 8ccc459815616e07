/*
 * Shows a tree of TreeNode rows under a hidden root, lays them out top to bottom inside
 * contentRect, and paints them shifted up by a vertical scroll offset. Two cached lists drive it:
 * allNodes holds every node below root and is rebuilt when nodeListDirty is set, while
 * visibleNodes holds the nodes reachable through expanded parents and is rebuilt, with fresh row
 * bounds, when layoutDirty is set. Mutators mostly just raise these flags and call invalidate, and
 * the next drawBackground does the work before painting. Key, pointer, drag, fling and wheel
 * handlers move selectedNode and scrollY, then either activate the selection (listener, onSelect
 * hook, action menu) or open the context menu. In strip mode the context menu switches on
 * multi-selection, where taps toggle checks kept in checkedNodes.
 */
package app.ui3;

import java.util.Vector;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.ui2.ItemListView;
import app.ui2.MenuItem;
import app.ui2.PanelView;
import app.ui2.ScreenRoot;
import app.ui2.ThemeConfig;
import app.ui2.TreeNode;
import app.ui2.ViewNode;
import app.util.IntPoint;
import app.util.IntRect;
import app.util.KeyMapConfig;
import app.util.TextButtonPainter;
import ui.dialog.SelectionListener2;

/** A scrollable tree of nodes with optional multi-selection and popup menus. */
public class TreeView extends PanelView {
	/** Indent nodes by their level. */
	protected boolean showIndent = false;
	/** Menu shown when a node is activated. */
	protected ItemListView actionMenu = null;
	/** Menu shown on a long press, also used while checking nodes. */
	protected ItemListView primarySession = null;
	/**
	 * Hidden parent of every row; the constructor creates it expanded. Each collected list has it
	 * removed again, so index 0 of allNodes and visibleNodes is a real row.
	 */
	protected TreeNode root = null;
	/**
	 * When set, visibleNodes and the rows' bounds are stale. drawBackground and layoutIfNeeded
	 * rebuild the list, lay out all rows, clear the flag and then clampScroll. getFirstVisible and
	 * getLastVisible rebuild only the list, not the bounds.
	 */
	volatile boolean layoutDirty = true;
	/**
	 * Cursor row, or null when nothing is picked; onShow falls back to the first top-level child.
	 */
	public TreeNode selectedNode = null;
	FontCache font = GameEngine.bodyFont;
	/**
	 * Zero until setBounds or setTitleVisible sets it to 5; every row is made this much narrower
	 * so it does not run under the scroll bar.
	 */
	int scrollBarWidth = 0;
	/**
	 * When a listener is set, activateSelected hands it the chosen row instead of running onSelect
	 * and the action menu; listenerId goes with every call, including onSelect.
	 */
	SelectionListener2 listener = null;
	int listenerId = 0;
	/**
	 * Row area below the header. Row bounds are stored in these coordinates including
	 * contentRect.y, and are drawn at y minus scrollY.
	 */
	IntRect contentRect = new IntRect(0, 0, 0, 0);
	/** The rows' area (contentRect) under the name the lists use. */
	protected final IntRect viewport = contentRect;
	/**
	 * Strip at the right edge with the same vertical span as contentRect; paintScrollBar draws the
	 * thumb inside it.
	 */
	IntRect scrollBarRect = new IntRect(0, 0, 0, 0);
	boolean striped = false;
	/**
	 * Pixels the rows are shifted up. Painting subtracts it from each row's y, and hit tests add
	 * it to the pointer's y before calling findAt.
	 */
	int scrollY = 0;
	int trackColor = 11579568;
	int thumbColor = 6579300;
	/**
	 * Drawn centered in contentRect while visibleNodes is empty.
	 */
	String emptyText = GameEngine.getLocalizedString(851);
	/** A swipe to the left acts like a long press. */
	public boolean swipeEnabled = false;
	/**
	 * Read by pickNode: unchecking the last node leaves multi-selection and closes the context
	 * menu.
	 */
	protected boolean exitWhenNothingChecked = true;
	/**
	 * Copied into closeListenerSet only when addContextMenuItem creates the context menu, so later
	 * changes do not affect a menu that already exists.
	 */
	protected boolean exitMultiSelectOnMenuClose = true;
	/** The first tap only selects a node, the second one activates it. */
	protected boolean touchFocusEnabled = !GameEngine.isTouchScreen();
	/**
	 * When false, a long press is handled as a plain tap through isOutside.
	 */
	protected boolean longPressMenuEnabled = true;
	/**
	 * When true, isOver moves the selection to the row under a moving pointer.
	 */
	protected boolean hoverSelect = false;
	/** Runs the only action of the action menu without showing it. */
	protected boolean runSingleAction = true;
	/**
	 * Set whenever the tree changes shape; rebuildNodeList refills allNodes only while it is set.
	 */
	volatile boolean nodeListDirty = false;
	/**
	 * Flat list of every node in the order root.collectAll yields. Index arguments of getNode,
	 * selectIndex, removeAt and the many aliases count in this list.
	 */
	protected volatile Vector<TreeNode> allNodes = new Vector<>();
	/**
	 * Rows actually laid out and painted; refilled from root.collectVisible.
	 */
	volatile Vector<TreeNode> visibleNodes = new Vector<>();
	public TreeNode markedNode = null;
	/** Whether rows show their detail line. */
	protected boolean showDetails = true;
	/** Whether the title row is drawn. */
	public boolean showHeader = true;
	/** Options the screens set on their lists; kept for them to read back. */
	public boolean editable = true, editMode = false, dimBehind = true, compactMode = false, markMenuAsRadio = false;
	public boolean filterEnabled = true, selectionEnabled = true, filterActive = false, selectionActive = false;
	public boolean closeRootOnHide = true, autoCloseEnabled = true;
	public int menuColumns = 0;
	/**
	 * Nodes whose checked flag is on. pickNode and setMultiSelect keep it in step, and
	 * getCheckedNodes returns a copy of it.
	 */
	Vector<TreeNode> checkedNodes = new Vector<>();
	boolean multiSelect = false;
	/**
	 * Press state: startX/startY let isAbove tell a swipe from a scroll, and lastY is the previous
	 * pointer y that turns each drag step into a scroll delta.
	 */
	int pressX;
	int lastY;
	int startX;
	int startY;
	/**
	 * True between a press and its release; isOutside returns at once while it is set, so a tap
	 * delivered before the release does nothing.
	 */
	boolean pressed;
	boolean draggingScrollBar;
	/**
	 * Set from the root view's velocityY on release and spent frame by frame in recordTouchTime;
	 * zero means no fling.
	 */
	int flingVelocity;
	/**
	 * Fling steps stop once more than 300 ms have passed since this release time.
	 */
	long releaseTime;
	String title = null;
	boolean hasTitle = false;
	boolean titleVisible = true;
	/**
	 * Added to headerHeight by setBounds and setTitleVisible.
	 */
	int headerPadding = 0;
	/**
	 * Time of the previous fling step; the elapsed milliseconds scale each step.
	 */
	long lastUpdateTime = System.currentTimeMillis();
	/** Whether closing the context menu leaves multi-selection (exitMultiSelectOnMenuClose when it was made). */
	boolean closeListenerSet = false;

	/**
	 * Builds the hidden root and flags a title only when one is given; a null or empty title
	 * leaves hasTitle false.
	 */
	public TreeView(String title) {
		// takes drags (the flag ScreenRoot reads through isVisibleNode), as the other lists do
		fullScreen = true;
		pressX = -1;
		lastY = -1;
		startX = 0;
		startY = 0;
		pressed = false;
		draggingScrollBar = false;
		flingVelocity = 0;
		releaseTime = 0L;
		this.title = title;
		if (title != null && !title.equals("")) {
			hasTitle = true;
		}
		(root = new TreeNode(-1)).expanded = true;
	}//ctor

	/**
	 * Creates the context menu on first use around a fresh root item, then appends to that root;
	 * returns what appendItem returns.
	 */
	public MenuItem addContextMenuItem(MenuItem item) {
		ItemListView menu = primarySession;
		MenuItem menuRoot;
		if (menu == null) {
			menuRoot = new MenuItem(0L, "Root", null);
			(primarySession = new ItemListView(this, menuRoot)).setViewMode(1);
			// Freezes the exit-on-close choice for this menu; getContextMenuRoot and closePrimary
			// can also create the menu, but without this copy, so closeListenerSet then stays
			// false.
			closeListenerSet = exitMultiSelectOnMenuClose;
		} else {
			menuRoot = menu.getRootItem();
		}
		return menuRoot.appendItem(item);
	}//addContextMenuItem

	/**
	 * Marks both cached lists stale and forces root open so top-level rows stay visible after the
	 * rebuild the next paint does.
	 */
	public void markDirty() {
		nodeListDirty = true;
		layoutDirty = true;
		root.expanded = true;
		invalidate();
	}//markDirty

	/**
	 * Creates the action menu lazily, the same way as the context menu, and appends the item to
	 * its root.
	 */
	public MenuItem addActionMenuItem(MenuItem item) {
		ItemListView menu = actionMenu;
		MenuItem menuRoot;
		if (menu == null) {
			actionMenu = new ItemListView();
			menuRoot = new MenuItem(0L, "Root", null);
			(actionMenu = new ItemListView(this, menuRoot)).setViewMode(1);
		} else {
			menuRoot = menu.getRootItem();
		}
		return menuRoot.appendItem(item);
	}//addActionMenuItem

	/**
	 * Refills allNodes only while it is marked stale, so calling it repeatedly costs nothing once
	 * it is current.
	 */
	public void rebuildNodeList() {
		if (nodeListDirty) {
			allNodes.removeAllElements();
			root.collectAll(allNodes);
			// collectAll is handed root itself and the result then drops root, so allNodes holds
			// only real rows.
			allNodes.remove(root);
			nodeListDirty = false;
		}
	}//rebuildNodeList

	/**
	 * Does nothing for an already collapsed node, so no relayout is queued; the children leave
	 * visibleNodes at the next layout.
	 */
	public void collapse(TreeNode node) {
		if (!node.expanded) {
			return;
		}
		node.expanded = false;
		requestLayout();
	}//collapse

	/**
	 * Rebuilds the list only; the rows' bounds still come from the last layoutNodes pass.
	 */
	public void rebuildVisibleList() {
		visibleNodes.removeAllElements();
		root.collectVisible(visibleNodes);
		visibleNodes.remove(root);
	}//rebuildVisibleList

	/**
	 * Hook for subclasses to exclude rows from checking; the default accepts every node.
	 * updateCheckable, setMultiSelect, pickNode, attachNode and appendNode consult it.
	 */
	public boolean isCheckable(TreeNode node) {
		return true;
	}//isCheckable

	public void updateCheckable() {
		// Outside multi-selection it does nothing; inside, each node of allNodes shows its check
		// icon exactly when checkable. It does not rebuild allNodes first, so it relies on that
		// list being current.
		if (multiSelect) {
			for (int i = 0; i < allNodes.size(); i++) {
				TreeNode node = getNode(i);
				if (isCheckable(node)) {
					node.setShowIcon(true);
				} else {
					node.setShowIcon(false);
				}
			}
		}
	}//updateCheckable

	/** Scrolls so that the selected node lies inside the content area. */
	public void ensureSelectedVisible() {
		// Writes scrollY directly and does no relayout, so it works on the bounds from the last
		// layout and does nothing for a row that has none yet.
		TreeNode node = selectedNode;
		if (node != null) {
			IntRect nodeRect = node.bounds;
			if (nodeRect != null) {
				int top = nodeRect.y;
				int scroll = scrollY;
				IntRect area = contentRect;
				int areaTop = area.y;
				// Row top above the area: scroll so the top meets the area's top. With area y 40,
				// row y 100 and scrollY 80, the screen top is 20 < 40, so scrollY becomes 100 − 40
				// = 60.
				if (top - scroll >= areaTop) {
					int height = nodeRect.height;
					int areaHeight = area.height;
					if (top + height - scroll <= areaTop + areaHeight) {
						return;
					}
					// Row bottom below the area: scroll so the bottoms line up. With area y 40
					// height 200 and a row at y 300 height 30, scrollY becomes 330 − 240 = 90.
					top = top + height - (areaHeight + areaTop);
				} else {
					top -= areaTop;
				}
				scrollY = top;
			}
		}
	}//ensureSelectedVisible

	public void clear() {
		// Resets scrolling, selection, checks and both lists, and detaches every row from root;
		// root itself stays and is still expanded.
		setScrollY(0);
		if (root.childCount() > 0) {
			root.getChild(0);
		}
		selectedNode = null;
		root.detachAll();
		allNodes.clear();
		visibleNodes.clear();
		checkedNodes.clear();
		markedNode = null;
		nodeListDirty = true;
		layoutDirty = true;
		invalidate();
	}//clear

	/**
	 * Key handler: both menu keys go to the superclass; every other key is consumed, triggers a
	 * repaint and returns true. A duration over 500 counts as a long press.
	 */
	@Override
	public boolean overlapsRect(int key, int duration) {
		if (key != KeyMapConfig.LEFT_MENU_KEY && key != KeyMapConfig.RIGHT_MENU_KEY) {
			if (key == KeyMapConfig.UP_KEY) {
				selectPrevious();
			} else if (key == KeyMapConfig.DOWN_KEY) {
				selectNext();
			} else if (key != KeyMapConfig.ENTER_KEY_CODE) {
				int index = 0;
				int step;
				if (key == KeyMapConfig.LEFT_KEY) {
					step = -10;
					scrollHorizontal(step, 0);
				} else if (key != KeyMapConfig.RIGHT_KEY_CODE) {
					// NUM0 leaves index at 0, so digit n picks top-level child n; unknown keys set
					// −1 and are ignored.
					if (key != KeyMapConfig.NUM0_KEY) {
						if (key == KeyMapConfig.NUM1_KEY) {
							index = 1;
						} else if (key == KeyMapConfig.NUM2_KEY) {
							index = 2;
						} else if (key == KeyMapConfig.NUM3_KEY) {
							index = 3;
						} else if (key == KeyMapConfig.NUM4_KEY) {
							index = 4;
						} else if (key == KeyMapConfig.NUM5_KEY) {
							index = 5;
						} else if (key == KeyMapConfig.NUM6_KEY) {
							index = 6;
						} else if (key == KeyMapConfig.NUM7_KEY) {
							index = 7;
						} else if (key == KeyMapConfig.NUM8_KEY) {
							index = 8;
						} else if (key == KeyMapConfig.NUM9_KEY) {
							index = 9;
						} else {
							index = -1;
						}
					}
					// digit keys pick a top level node, a long press opens its menu
					if (index != -1 && index < root.childCount()) {
						selectedNode = root.getChild(index);
						if (duration > 500) {
							openContextMenu(-1, -1);
						} else {
							activateSelected(-1, -1);
						}
					}
				} else {
					step = 10;
					scrollHorizontal(step, 0);
				}
			} else if (duration <= 500) {
				activateSelected(-1, -1);
			} else {
				openContextMenu(-1, -1);
			}
			invalidate();
			return true;
		}
		return super.overlapsRect(key, duration);
	}//keyPressed

	void scrollTo(int y) {
		// Does nothing before the view has a height or while no row is visible.
		if (bounds.height == 0) {
			return;
		}
		if (this.visibleNodes.size() == 0) {
			return;
		}
		// A negative target is pinned to 0 before the overflow test, so even a list that fits gets
		// reset to the top.
		if (y < 0) {
			setScrollY(0);
			y = 0;
		}
		// A list that fits (overflow 0) never scrolls.
		int overflow = getOverflow();
		if (overflow == 0) {
			return;
		}
		int unit = GameEngine.unitSize;
		// Up to 16 units of scrolling past the end are allowed. With unit 4 and overflow 300, a
		// target of 320 is kept, while 400 (100 ≥ 64) becomes 364 and onScrolledToEnd runs.
		if (y - overflow < unit * 16) {
			setScrollY(y);
		} else {
			setScrollY(overflow + unit * 16);
			onScrolledToEnd();
		}
	}//scrollTo

	public void removeAt(int index) {
		// Index counts in allNodes, as getNode does.
		removeNode(getNode(index));
	}//removeAt

	public void clearActionMenu() {
		// Empties and drops the action menu, so the next addActionMenuItem builds a new one.
		ItemListView menu = actionMenu;
		if (menu != null) {
			menu.getRootItem().clearItems();
			actionMenu = null;
		}
	}//clearActionMenu

	protected void removeNode(TreeNode node) {
		// Selection moves to the next visible row, or to the previous sibling at the end; the node
		// also leaves checkedNodes and its parent, and allNodes is marked stale rather than
		// edited.
		layoutDirty = true;
		invalidate();
		if (selectedNode == node && (selectedNode = node.nextVisible(true)) == null) {
			selectedNode = node.previousSibling();
		}
		checkedNodes.remove(node);
		node.removeFromParent();
		nodeListDirty = true;
	}//removeNode

	/** Keeps the scroll position within the laid out nodes. */
	protected void clampScroll() {
		// Bounds are stale while layoutDirty is set, so this waits; drawBackground and
		// layoutIfNeeded call it right after the layout they run.
		if (layoutDirty) {
			return;
		}
		TreeNode rootNode = root;
		if (rootNode != null && rootNode.childCount() != 0) {
			if (bounds.height == 0) {
				return;
			}
			try {
				TreeNode last = this.visibleNodes.lastElement();
				if (last != null) {
					IntRect nodeRect = last.bounds;
					if (nodeRect != null) {
						int scroll = scrollY;
						if (scroll < 0) {
							scrollY = 0;
							return;
						}
						int top = nodeRect.y;
						int height = nodeRect.height;
						IntRect area = contentRect;
						int areaTop = area.y;
						int areaHeight = area.height;
						// Everything fits inside the area: back to the top.
						if (top + height < areaTop + areaHeight) {
							setScrollY(0);
							return;
						}
						int unit = GameEngine.unitSize;
						// Scrolled more than 16 units past the end: pull back to exactly 16 units
						// past. With area y 40 height 200, last bottom 500, unit 4 and scrollY
						// 400: 500 < 576, so scrollY becomes 500 − 240 + 64 = 324.
						if (top + height < areaTop + areaHeight + scroll - unit * 16) {
							setScrollY(top + height - areaHeight - areaTop + unit * 16);
						}
						return;
					}
				}
				return;
			} catch (Exception e) {
				GameEngine.logException(e);
			}
			return;
		}
		// No rows: back to the top.
		scrollY = 0;
	}//clampScroll

	public void clearContextMenu() {
		// Empties and drops the context menu; addContextMenuItem or getContextMenuRoot creates a
		// fresh one.
		ItemListView menu = primarySession;
		if (menu == null) {
			return;
		}
		menu.getRootItem().clearItems();
		primarySession = null;
	}//clearContextMenu

	public void deleteAt(int index) {
		// Same as removeAt; the extra flag is already set by removeNode.
		removeNode(getNode(index));
		layoutDirty = true;
	}//deleteAt

	public void removeActionMenu() {
		// Same effect as clearActionMenu.
		ItemListView menu = actionMenu;
		if (menu == null) {
			return;
		}
		menu.getRootItem().clearItems();
		actionMenu = null;
	}//removeActionMenu

	/**
	 * Paints in two clips. First the whole frame gets background, title and side borders. Then,
	 * inside contentRect, rows are laid out if stale, overscroll gaps are shaded, rows and
	 * separators are drawn, empty text is drawn and the scroll bar added; the superclass paints
	 * last.
	 */
	@Override
	public void drawBackground(CanvasPainter g) {
		try {
			// allNodes is brought up to date before anything reads it while painting.
			if (nodeListDirty) {
				rebuildNodeList();
				nodeListDirty = false;
			}
			g.save();
			IntRect frame = bounds;
			g.clipRect(frame.x, frame.y, frame.width, frame.height);
			int background = GameEngine.lightColor;
			int textColor = GameEngine.highlightTextColor;
			ThemeConfig theme = GameEngine.skin;
			if (theme != null) {
				background = theme.listBgColor;
				textColor = theme.listFontColor;
				int selectionColor = theme.listFocusBgColor;
				int selectionTextColor = theme.listFocusFontColor;
			}
			g.setColor(background);
			IntRect fill = bounds;
			g.fillRect(fill.x, fill.y, fill.width, fill.height);
			if (titleVisible && showHeader) {
				String text = title;
				if (text != null && !"".equals(text)) {
					IntRect header = bounds;
					TextButtonPainter.drawCenteredLabel(g, header.x, header.y, header.width, headerHeight, headerPadding, title, false);
				}
			}
			g.setColor(GameEngine.skin.listBorderColor);
			IntRect border = bounds;
			int left = border.x;
			int top = border.y;
			g.drawLine(left, top, left, border.height + top);
			IntRect rightBorder = bounds;
			int rightLeft = rightBorder.x;
			int width = rightBorder.width;
			int rightTop = rightBorder.y;
			g.drawLine(rightLeft + width, rightTop, rightLeft + width, rightBorder.height + rightTop);
			g.restore();
			g.save();
			IntRect area = contentRect;
			g.clipRect(area.x, area.y, area.width, area.height + 1);
			// Lazy layout: every mutator only flags, and the full pass over visibleNodes and their
			// bounds happens here before the rows are drawn.
			if (layoutDirty) {
				rebuildVisibleList();
				layoutNodes(null, 0);
				layoutDirty = false;
				clampScroll();
			}
			// shade the space pulled in above the first node
			if (scrollY < 0) {
				g.setColor(8421504);
				IntRect above = contentRect;
				g.fillRect(above.x, above.y, above.width, 1 - scrollY);
			}
			TreeNode last = getLastVisible();
			if (last != null) {
				IntRect lastRect = last.bounds;
				int lastBottom = lastRect.y + lastRect.height;
				IntRect visible = contentRect;
				// Scrolled past the last row: shade the gap under it. With area y 40 height 200,
				// last bottom 300 and scrollY 100: gap = 340 − 300 = 40, filled from screen y 200
				// to 240.
				if (lastBottom < visible.y + visible.height + scrollY) {
					g.setColor(8421504);
					IntRect bottomRect = last.bounds;
					int nodeBottom = bottomRect.y + bottomRect.height;
					IntRect below = contentRect;
					int belowTop = below.y;
					int belowHeight = below.height;
					int gap = belowTop + belowHeight + scrollY - nodeBottom;
					g.fillRect(below.x, belowTop + belowHeight - gap, below.width, gap);
				}
			}
			Vector<TreeNode> nodes = this.visibleNodes;
			if (nodes.size() > 0) {
				g.setFont(font);
				for (int i = 0; i < nodes.size(); i++) {
					TreeNode node = nodes.elementAt(i);
					IntRect nodeRect = node.bounds;
					if (nodeRect != null) {
						int nodeBottom = nodeRect.y + nodeRect.height;
						int scroll = scrollY;
						// Rows that end above the area's top are skipped; drawing starts at the
						// first row reaching into view.
						if (nodeBottom - scroll >= contentRect.y) {
							boolean highlighted;
							// Highlighting needs touchFocusEnabled; in multi-selection checked
							// rows are highlighted, otherwise the selected row.
							if (touchFocusEnabled) {
								if (isMultiSelect()) {
									highlighted = node.checked;
								} else if (node == selectedNode) {
									highlighted = true;
								} else {
									highlighted = false;
								}
							} else {
								highlighted = false;
							}
							node.paint(g, scroll, highlighted, i);
							g.setColor(GameEngine.skin.listBorderColor);
							IntRect lineRect = node.bounds;
							int lineX = lineRect.x;
							int lineY = lineRect.y;
							int lineHeight = lineRect.height;
							int lineScroll = scrollY;
							g.drawLine(lineX, lineY + lineHeight - lineScroll - 1, lineRect.width + lineX, lineY + lineHeight - 1 - lineScroll);
							IntRect paintedRect = node.bounds;
							int paintedBottom = paintedRect.y + paintedRect.height - scrollY;
							IntRect clip = contentRect;
							// The first row that ends below the area is the last one drawn; every
							// later row lies further down.
							if (paintedBottom > clip.y + clip.height) {
								break;
							}
						}
					}
				}
			}
			if (nodes.size() == 0) {
				g.setColor(textColor);
				g.setFont(font);
				IntRect empty = contentRect;
				// Text is centered horizontally from its measured width and placed at the vertical
				// middle of the area.
				int textX = empty.x + empty.width / 2 - font.stringWidth(emptyText) / 2;
				String text = emptyText;
				IntRect center = contentRect;
				g.drawString(text, textX, center.y + center.height / 2 + 1, 20);
			}
			// The scroll bar is drawn only when the screen is narrower than 1000 pixels.
			if (GameEngine.getScreenWidth() < 1000) {
				paintScrollBar(g);
			}
			g.restore();
			super.drawBackground(g);
		} catch (Exception e) {
			GameEngine.logError(-1030, e);
		}
	}//paint

	/**
	 * Removes the node as removeNode does; usable with a node the caller already holds.
	 */
	public void deleteNode(TreeNode node) {
		removeNode(node);
		layoutDirty = true;
	}//deleteNode

	public void removeActionMenuItem(MenuItem item) {
		// Does nothing when no action menu exists yet.
		ItemListView menu = actionMenu;
		if (menu == null) {
			return;
		}
		menu.getRootItem().removeItem(item);
	}//removeActionMenuItem

	/** Lays out the children of the given node from y on and returns the y below them. */
	int layoutNodes(TreeNode parent, int y) {
		// Recursive pass: each child gets an indent, a measured height and a rectangle at y, and y
		// grows by that height; an expanded child's subtree is laid out right below it, so rows
		// end up in depth-first order.
		if (bounds == null) {
			return 0;
		}
		// A null parent stands for the hidden root.
		Vector children = (parent == null ? root : parent).getChildren();
		if (children != null && children.size() > 0) {
			for (int i = 0; i < children.size(); i++) {
				TreeNode node = (TreeNode) children.elementAt(i);
				int indent;
				if (showIndent) {
					// e.g. level 2 with unit size 4 is indented 40 pixels.
					indent = node.level * GameEngine.unitSize * 5;
				} else {
					indent = 0;
				}
				node.striped = striped;
				// Index among the node's own siblings, not in the whole list.
				node.rowIndex = i;
				// Usable width is the content width minus the scroll bar, 1 pixel, the indent and
				// a 2-pixel left margin: 240 − 5 − 1 − 40 − 2 = 192 for the example above.
				int height = node.measureHeight(contentRect.width - scrollBarRect.width - 1 - indent - 2);
				IntRect area;
				node.setBounds(new IntRect((area = contentRect).x + 2 + indent, area.y + y, area.width - scrollBarRect.width - 1 - indent - 2, height));
				y += height;
				if (node.isExpanded()) {
					y = layoutNodes(node, y);
				}
			}
		}
		return y;
	}//layoutNodes

	void scrollHorizontal(int dx, int dy) {}

	void layoutIfNeeded() {
		// The same lazy layout step drawBackground runs, for callers that need bounds before the
		// next paint.
		if (layoutDirty) {
			rebuildVisibleList();
			layoutNodes(null, 0);
			layoutDirty = false;
			clampScroll();
		}
	}//layoutIfNeeded

	public void showLast() {
		// Selects the last visible row and scrolls to it; onScrolledToEnd also runs when that
		// row's unscrolled bottom lies below the area.
		if (visibleNodes != null && visibleNodes.size() != 0) {
			layoutIfNeeded();
			selectLast();
			IntRect nodeRect = selectedNode.bounds;
			if (nodeRect != null) {
				int bottom = nodeRect.y + nodeRect.height;
				IntRect area = contentRect;
				if (bottom > area.y + area.height) {
					onScrolledToEnd();
				}
			}
		}
	}//showLast

	/** Lays out only the last visible node, below the one before it. */
	void layoutLastNode() {
		// Cheap layout used by appendNode: it places just the last visible row rather than the
		// whole list.
		if (bounds == null) {
			return;
		}
		TreeNode last = getLastVisible();
		if (last == null) {
			return;
		}
		// The first top-level row's previous sibling is root, which has no row bounds to stack
		// under.
		TreeNode previous = last.previousSibling();
		int top = contentRect.y;
		// Without a laid out predecessor the row starts at the area's top.
		if (previous != null && previous != root) {
			IntRect previousRect = previous.bounds;
			if (previousRect != null) {
				top = previousRect.y + previousRect.height;
			}
		}
		last.striped = striped;
		// Same sibling index layoutNodes would give it.
		last.rowIndex = last.getParent().indexOfChild(last);
		int indent;
		if (showIndent) {
			indent = last.level * GameEngine.unitSize * 5;
		} else {
			indent = 0;
		}
		int height = last.measureHeight(contentRect.width - scrollBarRect.width - 1 - indent - 2);
		IntRect area;
		last.setBounds(new IntRect((area = contentRect).x + 2 + indent, top, area.width - scrollBarRect.width - 1 - indent - 2, height));
		clampScroll();
	}//layoutLastNode

	public void goToTop() {
		// Selects the first visible row and scrolls to the top.
		selectFirst();
	}//goToTop

	void paintScrollBar(CanvasPainter g) {
		TreeNode rootNode = root;
		// Thumb size and position are proportional. With area height 200 and content 800, the
		// thumb is 200·200/800 = 50; at scrollY 300 it sits 150·300/600 = 75 pixels below the
		// bar's top.
		if (rootNode != null && rootNode.childCount() != 0) {
			TreeNode last = getLastVisible();
			if (last != null) {
				IntRect nodeRect = last.bounds;
				if (nodeRect != null) {
					int bottom = nodeRect.y + nodeRect.height;
					IntRect area = contentRect;
					int contentHeight = bottom - area.y;
					int viewHeight = area.height;
					// Content that fits gets no thumb.
					if (contentHeight <= viewHeight) {
						return;
					}
					int thumbHeight = viewHeight * viewHeight / contentHeight;
					int thumbY = (viewHeight - thumbHeight) * scrollY / (contentHeight - viewHeight) + scrollBarRect.y;
					g.setColor(thumbColor);
					IntRect bar = scrollBarRect;
					g.fillRect(bar.x, thumbY, bar.width, thumbHeight);
				}
			}
		}
	}//paintScrollBar

	public void selectIndex(int index) {
		// Refreshes allNodes first, ignores indexes past the end and does not scroll the row into
		// view.
		rebuildNodeList();
		if (index < getNodeCount()) {
			selectedNode = allNodes.elementAt(index);
		}
	}//selectIndex

	/** Runs the fling scrolling and relayouts nodes that changed. */
	@Override
	public void recordTouchTime() {
		// Fling step: scroll by velocity/2 per second of elapsed time. With velocity −2000 and 16
		// ms since the last step, scrollY grows by 1000·16/1000 = 16.
		int velocity = this.flingVelocity;
		if (velocity != 0) {
			long now = System.currentTimeMillis();
			int sinceUpdate = (int) (now - lastUpdateTime);
			lastUpdateTime = now;
			int sinceRelease = (int) (now - releaseTime);
			scrollTo(scrollY - this.flingVelocity / 2 * sinceUpdate / 1000);
			// The fling continues only within 300 ms of release while scrollY is not negative, and
			// stops early once the last row's bottom rises above the area's bottom.
			if (sinceRelease <= 300 && scrollY >= 0) {
				if (root.childCount() > 0) {
					IntRect nodeRect = getLastVisible().bounds;
					if (nodeRect != null) {
						int bottom = nodeRect.y + nodeRect.height - scrollY;
						IntRect area = contentRect;
						if (bottom < area.y + area.height) {
							this.flingVelocity = 0;
						}
					} else {
						this.flingVelocity = 0;
					}
				}
			} else {
				this.flingVelocity = 0;
			}
			invalidate();
		}
		super.recordTouchTime();
		// Polled every update: any visible row reporting isSelected forces a full relayout and
		// repaint.
		if (!layoutDirty) {
			for (int i = 0; i < this.visibleNodes.size(); i++) {
				if (this.visibleNodes.elementAt(i).isSelected()) {
					layoutDirty = true;
					invalidate();
					break;
				}
			}
		}
		// root.refreshToggle reports a change that needs a repaint.
		if (root.refreshToggle()) {
			invalidate();
		}
	}//update

	public void expand(TreeNode node) {
		// Already open nodes are left alone; a relayout is queued only when the node has children
		// to show.
		if (node.expanded) {
			return;
		}
		node.expanded = true;
		Vector children = node.getChildren();
		if (children != null && children.size() != 0) {
			requestLayout();
		}
	}//expand

	/** Toggles the check of a node in multi-selection, else selects it. */
	public void pickNode(TreeNode node) {
		// In multi-selection, non-checkable nodes and null are ignored.
		if (multiSelect) {
			if (node != null && isCheckable(node)) {
				// Flips the check and branches on the new value, keeping checkedNodes in step.
				if (node.checked ^= true) {
					checkedNodes.addElement(node);
				} else {
					checkedNodes.removeElement(node);
				}
				invalidate();
				// Only applies while a context menu exists; checks and icons are cleared by
				// setMultiSelect(false).
				if (exitWhenNothingChecked && checkedNodes.size() == 0 && primarySession != null) {
					setMultiSelect(false);
					primarySession.close();
					layoutDirty = true;
					invalidate();
				}
			}
		} else {
			// Single selection: refresh allNodes, select, clamp; the row is not scrolled into
			// view.
			rebuildNodeList();
			selectedNode = node;
			clampScroll();
		}
	}//pickNode

	public TreeNode getFirstVisible() {
		// Brings the list up to date but not the bounds; null when nothing is visible.
		if (layoutDirty) {
			rebuildVisibleList();
		}
		if (visibleNodes.size() > 0) {
			return visibleNodes.firstElement();
		}
		return null;
	}//getFirstVisible

	public void setEmptyText(String text) {
		// Null is stored as an empty string, so painting can always measure it.
		emptyText = text == null ? "" : text;
	}//setEmptyText

	protected TreeNode getNode(int index) {
		// Null outside the range; allNodes is not rebuilt here, so an index can point at a stale
		// list.
		if (index >= 0 && index < allNodes.size()) {
			return allNodes.elementAt(index);
		}
		return null;
	}//getNode

	public void layoutRects(int x, int y, int width, int height) {
		// Content starts below the header and the bar spans its right edge: with frame
		// 0,0,240,320, header 20 and bar width 5, content is 0,20,240,300 and the bar
		// 235,20,5,300.
		IntRect area = contentRect;
		int header = headerHeight;
		area.setBounds(x, y + header, width, height - header);
		IntRect bar = scrollBarRect;
		int barWidth = scrollBarWidth;
		IntRect content = contentRect;
		bar.setBounds(x + width - barWidth, content.y, barWidth, content.height);
	}//layoutRects

	public TreeNode findNode(int id) {
		// Looks the node up in the whole tree by its serial.
		return root.findBySerial(id);
	}//findNode

	public void replaceNode(int index, TreeNode replacement) {
		// Swaps the node at that allNodes index inside its parent.
		TreeNode node = getNode(index);
		node.getParent().replaceChildOf(node, replacement);
	}//replaceNode

	protected int countNodes() {
		// Rebuilds only when allNodes is empty while root still has nodes; otherwise it returns
		// the cached size even if nodeListDirty is set.
		if (allNodes.size() == 0 && root.countNodes() != 0) {
			rebuildNodeList();
		}
		return allNodes.size();
	}//countNodes

	public void setTextAt(int index, String text) {
		setNodeText(getNode(index), text);
	}//setTextAt

	public MenuItem getContextMenuRoot() {
		// Same lazy creation as addContextMenuItem but without copying exitMultiSelectOnMenuClose.
		ItemListView menu = primarySession;
		MenuItem menuRoot;
		if (menu == null) {
			menuRoot = new MenuItem(0L, "Root", null);
			(primarySession = new ItemListView(this, menuRoot)).setViewMode(1);
		} else {
			menuRoot = menu.getRootItem();
		}
		return menuRoot;
	}//getContextMenuRoot

	public void setNodeText(TreeNode node, String text) {
		// A null node is skipped, but a relayout is still queued.
		if (node != null) {
			node.setLabel(text);
		}
		// A new text can change the row's height, so the rows below it move (as setNodeIcons does).
		layoutDirty = true;
		invalidate();
	}//setNodeText

	public MenuItem getActionMenuRoot() {
		// Same lazy creation as addActionMenuItem; returns the root for callers that fill it
		// directly.
		ItemListView menu = actionMenu;
		MenuItem menuRoot;
		if (menu == null) {
			actionMenu = new ItemListView();
			menuRoot = new MenuItem(0L, "Root", null);
			(actionMenu = new ItemListView(this, menuRoot)).setViewMode(1);
		} else {
			menuRoot = menu.getRootItem();
		}
		return menuRoot;
	}//getActionMenuRoot

	public void setNodeColoredText(TreeNode node, String text, int color) {
		// Repaints without relayout, so the row keeps its measured height.
		node.setLabelAndFlags(text, color);
		invalidate();
	}//setNodeColoredText

	public Vector<TreeNode> getAllNodes() {
		// The live list, which changes on the next rebuild.
		return allNodes;
	}//getAllNodes

	public void setIconsAt(int index, BitmapHolder icon, BitmapHolder selectedIcon) {
		// Index counts in allNodes.
		setNodeIcons(getNode(index), icon, selectedIcon);
	}//setIconsAt

	public Vector<TreeNode> getVisibleNodes() {
		// The live list of painted rows.
		return visibleNodes;
	}//getVisibleNodes

	public void setNodeIcon(TreeNode node, BitmapHolder icon) {
		// The same image serves both states.
		setNodeIcons(node, icon, icon);
	}//setNodeIcon

	public TreeNode getLastVisible() {
		// Same as getFirstVisible but from the end.
		if (layoutDirty) {
			rebuildVisibleList();
		}
		if (visibleNodes.size() > 0) {
			return visibleNodes.lastElement();
		}
		return null;
	}//getLastVisible

	public void setNodeIcons(TreeNode node, BitmapHolder icon, BitmapHolder selectedIcon) {
		// Queues a relayout because icons can change row height.
		node.setIcons(icon, selectedIcon);
		layoutDirty = true;
		invalidate();
	}//setNodeIcons

	/** How far the last visible node reaches below the content area. */
	int getOverflow() {
		// With area y 40 height 200 and the last row ending at 300, the overflow is 60; a last row
		// ending above the area gives 0.
		int size = this.visibleNodes.size();
		int overflow = 0;
		if (size > 0) {
			TreeNode last = this.visibleNodes.lastElement();
			if (last != null) {
				IntRect nodeRect = last.bounds;
				if (nodeRect != null) {
					IntRect area = contentRect;
					if (area != null) {
						int below = nodeRect.y + nodeRect.height - area.y - area.height;
						if (below >= 0) {
							overflow = below;
						}
					}
				}
			}
		}
		return overflow;
	}//getOverflow

	public void setMultiSelect(boolean enabled) {
		// Switching either way drops all existing checks.
		boolean wasEnabled = this.multiSelect;
		if (wasEnabled && !enabled) {
			for (int i = 0; i < checkedNodes.size(); i++) {
				checkedNodes.get(i).checked = false;
			}
			checkedNodes.removeAllElements();
		} else if (!wasEnabled && enabled) {
			for (int i = 0; i < checkedNodes.size(); i++) {
				checkedNodes.get(i).checked = false;
			}
			checkedNodes.removeAllElements();
		}
		this.multiSelect = enabled;
		if (enabled) {
			// allNodes is refreshed first so newly added rows also get their check icons.
			if (nodeListDirty) {
				rebuildNodeList();
			}
			for (int i = 0; i < allNodes.size(); i++) {
				TreeNode node = getNode(i);
				if (isCheckable(node)) {
					node.setShowIcon(true);
				} else {
					node.setShowIcon(false);
				}
			}
		} else {
			// Leaving hides every check icon and relays out, since rows may change height.
			for (int i = 0; i < allNodes.size(); i++) {
				getNode(i).setShowIcon(false);
			}
			layoutDirty = true;
			invalidate();
		}
	}//setMultiSelect

	/** Finds the parent for a node of the given level appended after the last node. */
	TreeNode findParentForLevel(int level) {
		// Level 0 or below goes to the top level; appendNode turns null into root.
		if (level <= 0) {
			return null;
		}
		if (allNodes.size() > 0) {
			TreeNode node = getNode(allNodes.size() - 1);
			int lastLevel = node.level;
			// One level deeper than the last node: that node becomes the parent.
			if (level - lastLevel == 1) {
				return node;
			}
			// Same or shallower: climb ancestors until one is exactly one level above. With the
			// last node at level 3 and a new node at level 2, the climb stops at the first level-1
			// ancestor; null if the climb runs out.
			if (level <= lastLevel) {
				do {
					node = node.getParent();
					if (node == null) {
						return null;
					}
				} while (level - node.level != 1);
				return node;
			}
			// Two or more levels deeper, e.g. level 4 after level 1, still nests under the last
			// node.
			return node;
		}
		return null;
	}//findParentForLevel

	public void setScrollY(int y) {
		// Negative values are ignored, so callers clamp at zero by passing 0.
		if (y >= 0) {
			scrollY = y;
		}
	}//setScrollY

	public TreeNode getRoot() {
		return root;
	}//getRoot

	public void setListener(SelectionListener2 listener, int id) {
		// Replaces any earlier listener; the id is echoed back on every confirmation.
		this.listener = listener;
		listenerId = id;
	}//setListener

	@Override
	public void onShow() {
		// initialize runs once, before the first show.
		if (!initialized) {
			initialize();
		}
		// Without a selection the first top-level child is taken, if any.
		TreeNode first = root.firstChild();
		if (selectedNode == null) {
			selectedNode = first;
		}
		super.onShow();
	}//onShow

	public TreeNode getRootNode() {
		return root;
	}//getRootNode

	public void setTitle(String title) {
		// Null becomes empty; an empty title does not switch the header off, a non-empty one
		// switches it on.
		if (title == null) {
			title = "";
		}
		this.title = title;
		if (!title.equals("")) {
			setTitleEnabled(true);
		}
		invalidate();
	}//setTitle

	public int getScrollY() {
		return scrollY;
	}//getScrollY

	public void setStriped(boolean striped) {
		// Takes effect at the next layout; no repaint is requested here.
		this.striped = striped;
		layoutDirty = true;
	}//setStriped

	@Override
	public boolean isOver(int x, int y) {
		// With no rows every move is consumed; so is every other move.
		if (root.childCount() == 0) {
			return true;
		}
		if (hoverSelect) {
			TreeNode node = root.findAt(x, y + scrollY);
			if (node != null) {
				IntRect nodeRect = node.bounds;
				int bottom = nodeRect.y + nodeRect.height - scrollY;
				IntRect area = contentRect;
				// Hover selects only rows whose bottom on screen lies above the area's bottom.
				if (bottom < area.y + area.height) {
					selectedNode = node;
					invalidate();
				}
			}
		}
		return true;
	}//pointerMoved

	public int getSelectedIndex() {
		// Index in allNodes, or −1 when nothing is selected or the row is missing from a stale
		// list.
		if (selectedNode == null) {
			return -1;
		}
		return allNodes.indexOf(selectedNode);
	}//getSelectedIndex

	public void showContextMenu() {
		// Does nothing unless the context menu exists and holds items.
		ItemListView menu = primarySession;
		if (menu != null && menu.getRootItem().getItemCount() > 0) {
			primarySession.setViewMode(2);
			ItemListView shown = primarySession;
			shown.browseMode = 1;
			shown.openForMode(this, 32, false);
			layoutDirty = true;
			invalidate();
		}
	}//showContextMenu

	@Override
	public void destroy() {
		// clear empties the tree first; the action menu is dropped, the context menu kept.
		clear();
		actionMenu = null;
		super.destroy();
	}//destroy

	@Override
	public boolean isBeyond(int x, int y) {
		// Drag: on the scroll bar, thumb movement is scaled to content. With view 200, content 800
		// and thumb 50, a 15-pixel drag scrolls 15·800/150 = 80. Elsewhere the content follows the
		// finger, so moving up 20 pixels adds 20 to scrollY.
		super.isBeyond(x, y);
		int target;
		if (draggingScrollBar) {
			TreeNode rootNode = root;
			if (rootNode != null && rootNode.childCount() != 0) {
				TreeNode last = getLastVisible();
				if (last != null) {
					IntRect nodeRect = last.bounds;
					if (nodeRect != null) {
						int bottom = nodeRect.y + nodeRect.height;
						IntRect area = contentRect;
						int contentHeight = bottom - area.y;
						int viewHeight = area.height;
						if (contentHeight > viewHeight) {
							int thumbHeight = viewHeight * viewHeight / contentHeight;
							int delta = (y - this.lastY) * contentHeight / (viewHeight - thumbHeight);
							target = scrollY + delta;
							scrollTo(target);
						}
					}
				}
			}
		} else {
			target = scrollY - y + this.lastY;
			scrollTo(target);
		}
		// Each drag step is measured from the previous one.
		this.lastY = y;
		invalidate();
		return true;
	}//pointerDragged

	public TreeNode getSelected() {
		return selectedNode;
	}//getSelected

	public int getNodeCount() {
		return countNodes();
	}//getNodeCount

	@Override
	public boolean isAbove(int x, int y) {
		super.isAbove(x, y);
		pressed = false;
		// A release counts as horizontal when the x travel exceeds four times the y travel; a
		// leftward swipe longer than 12 units then opens the menu as a long press does.
		if (Math.abs(x - startX) > Math.abs(y - startY) * 4) {
			if (swipeEnabled && startX - x > GameEngine.unitSize * 12) {
				isNear(x, y);
			}
		} else {
			int delta;
			int scroll;
			if (draggingScrollBar) {
				TreeNode rootNode = root;
				if (rootNode != null && rootNode.childCount() != 0) {
					TreeNode last = getLastVisible();
					if (last != null) {
						IntRect nodeRect = last.bounds;
						if (nodeRect != null) {
							int bottom = nodeRect.y + nodeRect.height;
							IntRect area = contentRect;
							int contentHeight = bottom - area.y;
							int viewHeight = area.height;
							if (contentHeight > viewHeight) {
								int thumbHeight = viewHeight * viewHeight / contentHeight;
								delta = (y - lastY) * contentHeight / (viewHeight - thumbHeight);
								scroll = scrollY;
								scrollTo(scroll + delta);
							}
						}
					}
				}
			} else {
				// A vertical release outside the scroll bar hands the root view's velocity to the
				// fling and records when it started.
				ScreenRoot screen = getRootView();
				if (screen != null) {
					flingVelocity = screen.velocityY;
					releaseTime = System.currentTimeMillis();
				}
				// Final step computed as in a drag: scrollY − y + lastY.
				scroll = scrollY - y;
				delta = lastY;
				scrollTo(scroll + delta);
			}
		}
		invalidate();
		return true;
	}//pointerReleased

	public Vector<TreeNode> getCheckedNodes() {
		if (multiSelect) {
			Vector<TreeNode> nodes = new Vector<>();
			nodes.addAll(checkedNodes);
			return nodes;
		}
		return null;
	}//getCheckedNodes

	public void refreshNodes() {
		layoutDirty = true;
		invalidate();
	}//refreshNodes

	public boolean pointerDown(int x, int y) {
		// Moves focus to the top panel before the press is handled.
		if (getRootView() != null && getRootView().getFocusView() != this) {
			getRootView().setSubViewFocus((ViewNode) getTopPanel());
			getRootView().setSubViewFocus((ViewNode) getTopPanel());
		}
		return super.isBelow(x, y);
	}//pointerDown

	public String getTextAt(int index) {
		return getNode(index).getText();
	}//getTextAt

	/** Tells whether any descendant of the node matches. */
	protected boolean collectNodes(TreeNode node, NodeFilter matcher, Object arg) {
		// Depth first: each child is tested before its own subtree, and the first match ends the
		// search; the starting node itself is never tested.
		if (node.hasChildren()) {
			for (int i = 0; i < node.childCount(); i++) {
				TreeNode child = node.getChild(i);
				if (matcher.matches(child, arg)) {
					return true;
				}
				if (collectNodes(child, matcher, arg)) {
					return true;
				}
			}
		}
		return false;
	}//findMatch

	@Override
	public void setBounds(int x, int y, int width, int height) {
		// Header is 5/4 of the font height when a title is shown, e.g. 20 for a 16-pixel font,
		// else one unit, plus headerPadding.
		super.setBounds(x, y, width, height);
		scrollBarWidth = 5;
		String text;
		if (titleVisible && showHeader && (text = title) != null && !"".equals(text)) {
			headerHeight = font.getHeight() * 5 / 4;
		} else {
			headerHeight = GameEngine.unitSize;
		}
		headerHeight += headerPadding;
		layoutDirty = true;
		layoutRects(x, y, width, height);
	}//setBounds

	public TreeNode insert(int index, String text, Object data) {
		// Inserts before top-level child index; attachNode appends when that child is null or
		// root.
		return insertWithIcons(index, text, data, null, null);
	}//insert

	void requestLayout() {
		// Flags the relayout and repaint; the work happens at the next paint.
		layoutDirty = true;
		invalidate();
	}//requestLayout

	public TreeNode insertWithIcons(int index, String text, Object data, BitmapHolder icon, BitmapHolder selectedIcon) {
		// The anchor is looked up among root's direct children only.
		return insertAtWithIcons(root.getChild(index), text, data, icon, selectedIcon);
	}//insertWithIcons

	public void markLayoutDirty() {
		// Flags without repainting.
		layoutDirty = true;
	}//markLayoutDirty

	@Override
	public void onHide() {
		super.onHide();
	}//onHide

	public TreeNode insertAt(TreeNode after, String text, Object data) {
		// Inserts before the given node under its parent.
		return insertAtWithIcons(after, text, data, null, null);
	}//insertAt

	@Override
	public boolean isBelow(int x, int y) {
		// Any press within 4 units of the right edge drags the scroll bar instead of the content;
		// it also cancels a running fling.
		super.isBelow(x, y);
		IntRect frame = bounds;
		// a press near the right edge drags the scroll bar
		if (x > frame.x + frame.width - GameEngine.unitSize * 4) {
			draggingScrollBar = true;
		} else {
			draggingScrollBar = false;
		}
		this.pressX = x;
		startX = x;
		this.lastY = y;
		startY = y;
		pressed = true;
		flingVelocity = 0;
		return true;
	}//pointerPressed

	public TreeNode insertAtWithIcons(TreeNode anchor, String text, Object data, BitmapHolder icon, BitmapHolder selectedIcon) {
		// A null text becomes the label "null", unlike addNodeAtLevel, which uses an empty one.
		String label = text == null ? "null" : text;
		TreeNode node = new TreeNode(label, data);
		node.setIcons(icon, selectedIcon);
		attachNode(anchor, node);
		return node;
	}//insertAtWithIcons

	@Override
	public boolean isNear(int x, int y) {
		// Long press: the first one on a different row only selects it when touchFocusEnabled;
		// otherwise the context menu opens at the pointer.
		if (getRootView().getFocusView() != this) {
			getRootView().setSubViewFocus((ViewNode) getTopPanel());
			getRootView().setSubViewFocus((ViewNode) getTopPanel());
		}
		if (root.childCount() == 0) {
			return true;
		}
		if (!longPressMenuEnabled) {
			return isOutside(x, y);
		}
		invalidate();
		TreeNode node = root.findAt(x, scrollY + y);
		if (node != null) {
			if (selectedNode != node) {
				boolean selectOnly = this.touchFocusEnabled;
				selectedNode = node;
				if (selectOnly) {
					return true;
				}
			}
			openContextMenu(x, y);
		}
		return true;
	}//longPressed

	@Override
	public boolean isInRange(int x, int y, int delta) {
		// Each wheel notch scrolls two thirds of a line: lineHeight 18 and delta 3 scroll 36.
		scrollTo(scrollY + GameEngine.lineHeight * delta * 2 / 3);
		return true;
	}//mouseWheel

	public void attachNode(TreeNode anchor, TreeNode node) {
		// New checkable nodes show their check icon only while multi-selection is on.
		if (isCheckable(node)) {
			node.setShowIcon(multiSelect);
		}
		// A null or root anchor appends the node at the top level; otherwise the node goes right
		// before the anchor under the same parent.
		if (anchor != null && anchor != root) {
			anchor.getParent().insertBefore(anchor, node);
		} else {
			root.appendChild(node);
		}
		// Both lists are rebuilt at once; bounds follow at the next paint.
		markDirty();
		rebuild();
	}//attachNode

	public MenuItem insertActionMenuItem(int index, MenuItem item) {
		// Creates the action menu lazily, then inserts the item at index in its root.
		ItemListView menu = actionMenu;
		MenuItem menuRoot;
		if (menu == null) {
			actionMenu = new ItemListView();
			menuRoot = new MenuItem(0L, "Root", null);
			(actionMenu = new ItemListView(this, menuRoot)).setViewMode(1);
		} else {
			menuRoot = menu.getRootItem();
		}
		return menuRoot.insertItem(index, item);
	}//insertActionMenuItem

	public boolean isMultiSelect() {
		return multiSelect;
	}//isMultiSelect

	public void selectNext() {
		// With no node selected, the first visible node is taken.
		TreeNode next = selectedNode == null ? getFirstVisible() : selectedNode.nextVisible(true);
		if (next != null) {
			selectedNode = next;
		}
		ensureSelectedVisible();
	}//selectNext

	public void selectFirst() {
		// Also scrolls to the top; clampScroll then checks the position against the layout.
		selectedNode = getFirstVisible();
		setScrollY(0);
		invalidate();
		clampScroll();
	}//selectFirst

	public void setTitleVisible(boolean visible) {
		// Same header height as setBounds, but without the showHeader test; it relays out with the
		// current frame, so bounds must already be set.
		titleVisible = visible;
		scrollBarWidth = 5;
		String text;
		int height;
		if (visible && (text = title) != null && !"".equals(text)) {
			height = font.getHeight() * 5 / 4;
		} else {
			height = GameEngine.unitSize;
		}
		headerHeight = height;
		headerHeight += headerPadding;
		layoutDirty = true;
		IntRect frame = bounds;
		layoutRects(frame.x, frame.y, frame.width, frame.height);
	}//setTitleVisible

	public void selectLast() {
		// Scrolls two units past the overflow; clampScroll pulls back only beyond 16 units.
		selectedNode = getLastVisible();
		setScrollY(getOverflow() + GameEngine.unitSize * 2);
		clampScroll();
		invalidate();
	}//selectLast

	public void selectPrevious() {
		// The first node keeps the selection: its previous sibling is the hidden root.
		TreeNode previous = selectedNode == null ? null : selectedNode.previousSibling();
		if (previous != null && previous != root) {
			selectedNode = previous;
		}
		// Scrolls the row into view, then keeps the scroll within the layout.
		ensureSelectedVisible();
		clampScroll();
	}//selectPrevious

	/**
	 * Hook run after a row is folded or unfolded.
	 */
	public void onToggle(TreeNode node) {}

	public TreeNode addNodeAtLevel(int level, String text, Object data) {
		// The level decides the parent through findParentForLevel.
		String label = text == null ? "" : text;
		TreeNode node = new TreeNode(label, data);
		node.level = level;
		appendNode(node);
		return node;
	}//addNodeAtLevel

	/** Runs before the context menu opens: subclasses fill the menu for the selected node. */
	public void onPreShow() {
		// Subclasses override either hook to fill the menu.
		onSelectionChanged();
	}

	/** The name some lists give the onPreShow hook. */
	public void onSelectionChanged() {}

	/** Opens the file a node stands for; true when it was handled. */
	public boolean openFile(String path) {
		// Default handles nothing.
		return false;
	}

	public TreeNode addNode(String text, Object data) {
		// Uses the level the new TreeNode starts with.
		TreeNode node = new TreeNode(text, data);
		appendNode(node);
		return node;
	}//addNode

	/** Opens the context menu for the selected node, at x, y or beside the node. */
	public void openContextMenu(int x, int y) {
		// No context menu during multi-selection or without a selection; onPreShow fills it, and
		// an empty menu is not shown.
		if (isMultiSelect()) {
			return;
		}
		if (selectedNode == null) {
			return;
		}
		TreeNode node = getSelected();
		onPreShow();
		ItemListView menu = primarySession;
		if (menu != null && menu.getRootItem().getItemCount() > 0) {
			// Positions missing on key presses default to the row's middle: a row at y 100 height
			// 30 with scrollY 40 gives y 75; x defaults to the area's center.
			if (y < 0) {
				IntRect nodeRect = node.bounds;
				int top = nodeRect.y - scrollY;
				y = nodeRect.height / 2 + top;
			}
			if (x < 0) {
				IntRect area = contentRect;
				int left = area.x;
				x = area.width / 2 + left;
			}
			IntPoint point = new IntPoint(x, y);
			// A menu in view mode 1 pops up at the point; any other mode opens as a strip, starts
			// multi-selection and checks the selected node.
			if (primarySession.getViewMode() == 1) {
				ItemListView shown = primarySession;
				shown.browseMode = 0;
				// a popup claims the touches in its bounds, also after the strip (opened without) used the same menu
				shown.autoHighlight = true;
				shown.setPositionFrom(point);
				primarySession.openInWindow(this);
			} else {
				ItemListView shown = primarySession;
				shown.browseMode = 1;
				shown.openForMode(this, 32, false);
				setMultiSelect(true);
				pickNode(node);
			}
			layoutDirty = true;
			invalidate();
		}
	}//openContextMenu

	public TreeNode addCheckNode(String text, Object data, boolean checked) {
		TreeNode node = new TreeNode(text, data);
		// Adds to checkedNodes even outside multi-selection; with the default isCheckable,
		// appendNode then sets the icon to match multiSelect.
		node.setShowIcon(true);
		node.checked = checked;
		if (checked) {
			checkedNodes.addElement(node);
		}
		appendNode(node);
		return node;
	}//addCheckNode

	public void notifyChanged() {
		// On devices without a touch screen the menu hook runs on each activation.
		if (!GameEngine.isTouchScreen()) {
			onPreShow();
		}
	}//notifyChanged

	/** Appends a node under the last node whose level is one below its own. */
	public void appendNode(TreeNode node) {
		// Parent comes from the level; the node is added to allNodes at the end directly so counts
		// are right at once, while nodeListDirty makes the next rebuild order it by tree position.
		TreeNode parent = findParentForLevel(node.level);
		node.striped = striped;
		if (isCheckable(node)) {
			node.setShowIcon(multiSelect);
		}
		(parent == null ? root : parent).appendChild(node);
		root.expanded = true;
		nodeListDirty = true;
		allNodes.addElement(node);
		// Only the last visible row is laid out here, keeping appends cheap.
		rebuildVisibleList();
		layoutLastNode();
		invalidate();
	}//appendNode

	/**
	 * Hook run after a tap changed checks in multi-selection.
	 */
	public void onSelectionUpdate() {}

	public TreeNode append(String text, Object data) {
		// Anchor index −1; attachNode appends when that lookup gives null or root.
		return insertWithIcons(-1, text, data, null, null);
	}//append

	/** Activates the selected node: toggles checks, notifies the listener or opens the action menu. */
	public void activateSelected(int x, int y) {
		// In multi-selection a tap on a parent outside its check box folds or unfolds it;
		// otherwise the node is toggled and its direct children are set to match its new state.
		boolean selecting = this.multiSelect;
		if (selecting) {
			TreeNode node = getSelected();
			if (node.hasChildren() && !node.checkBounds.containsPoint(x, y)) {
				if (node.isExpanded()) {
					collapse(node);
				} else {
					expand(node);
				}
				onToggle(node);
			} else {
				pickNode(getSelected());
				if (node.hasChildren()) {
					boolean checked = node.checked;
					for (int i = 0; i < node.childCount(); i++) {
						TreeNode child = node.getChild(i);
						if (child.checked != checked) {
							pickNode(child);
						}
					}
				}
				onSelectionUpdate();
				// Shows the popup beside the rows again when a command it ran (and its dialog)
				// closed it; an open one is laid out anew for the changed checks.
				if (multiSelect) {
					// Shows the context menu again after checks change.
					showContextMenu();
				}
			}
			return;
		}
		// With a listener, the node's index among root's descendants and its data are passed; a
		// true answer closes the view.
		if (listener != null) {
			TreeNode node = getSelected();
			if (listener.onConfirmed(listenerId, root.indexOfDescendant(node), node == null ? null : node.userData)) {
				close();
			}
		} else if (selectedNode != null) {
			// Without a listener: fold a parent, run the menu hook, call onSelect with the
			// allNodes index, then open the action menu.
			TreeNode node = getSelected();
			if (node.hasChildren()) {
				if (node.isExpanded()) {
					collapse(node);
				} else {
					expand(node);
				}
				onToggle(node);
			}
			notifyChanged();
			onSelect(listenerId, getSelectedIndex());
			ItemListView menu = actionMenu;
			if (menu != null && menu.getRootItem().getItemCount() > 0) {
				// A single command runs at once unless setShowAll asked for the menu.
				if (actionMenu.getRootItem().getItemCount() == 1 && runSingleAction) {
					onEvent(actionMenu.getRootItem().getItem(0));
					return;
				}
				// Missing positions default as in openContextMenu.
				if (y < 0) {
					IntRect nodeRect = node.bounds;
					int top = nodeRect.y - scrollY;
					y = nodeRect.height / 2 + top;
				}
				if (x < 0) {
					IntRect area = contentRect;
					int left = area.x;
					x = area.width / 2 + left;
				}
				IntPoint point = new IntPoint(x, y);
				actionMenu.setPositionFrom(point);
				actionMenu.setAlignFlags(6);
				actionMenu.openInWindow(this);
			}
		}
	}//activateSelected

	@Override
	public boolean isOutside(int x, int y) {
		// Tap: ignored while the press is still marked; rows are found in content coordinates by
		// adding scrollY.
		if (pressed) {
			return true;
		}
		if (root.childCount() == 0) {
			return true;
		}
		invalidate();
		TreeNode node = root.findAt(x, scrollY + y);
		if (node != null) {
			// With touchFocusEnabled, a tap on another node only selects it. A second tap on
			// the same node activates it. In multi-selection, where rows are drawn by their
			// checks and not by the selection, a tap acts at once.
			if (selectedNode != node && touchFocusEnabled && !multiSelect) {
				selectedNode = node;
			} else {
				// A row missing from a stale allNodes forces a rebuild so its index is real.
				int index = allNodes.indexOf(node);
				if (index < 0) {
					nodeListDirty = true;
					rebuildNodeList();
					index = allNodes.indexOf(node);
				}
				selectIndex(index);
				// Activation runs only when node.containsPoint rejects the content-space point.
				if (!node.containsPoint(x, scrollY + y)) {
					activateSelected(x, y);
				}
			}
			return true;
		}
		return false;
	}//clicked

	public TreeNode appendWithIcon(String text, Object data, BitmapHolder icon) {
		return insertWithIcons(-1, text, data, icon, icon);
	}//appendWithIcon

	/**
	 * Hook run by scrollTo and showLast when the end of the list is reached.
	 */
	public void onScrolledToEnd() {}

	public MenuItem addContextMenuText(String text) {
		return addContextMenuItem(new MenuItem(text));
	}//addContextMenuText

	public void rebuild() {
		// Opens root and refreshes both lists; bounds follow at the next layout.
		root.expanded = true;
		rebuildNodeList();
		rebuildVisibleList();
	}//rebuild

	/** Tests a node against a search argument. */
	public interface NodeFilter {
		/**
		 * Called by collectNodes for each descendant with the caller's arg; true ends the search.
		 */
		boolean matches(TreeNode node, Object arg);
	}//NodeFilter

	public void setTitleEnabled(boolean enabled) {
		setTitleVisible(enabled);
	}

	@Override
	public void onPopupClosed(MenuItem item) {
		// Leaves multi-selection only for a menu made through addContextMenuItem while
		// exitMultiSelectOnMenuClose was on.
		if (closeListenerSet) {
			setMultiSelect(false);
		}
	}

	// The names the app's lists call these by.
	public void resetTree() {
		// Same as clear.
		clear();
	}

	public TreeNode getSelectedNode() {
		return getSelected();
	}

	/** Multi-selection may be switched on (a long press starts it). */
	public boolean multiSelectEnabled = true;
	/** Group rows fold and unfold. */
	public boolean groupsFoldable = true;

	public TreeNode getNodeAt(int index) {
		return getNode(index);
	}

	public TreeNode getVisibleRoot() {
		return root;
	}

	public TreeNode getFullRoot() {
		return root;
	}

	public void clearNodes() {
		clear();
	}

	public void addNode(TreeNode node) {
		appendNode(node);
	}

	public void setFoldIcons(TreeNode node, BitmapHolder icon, BitmapHolder selectedIcon) {
		setNodeIcons(node, icon, selectedIcon);
	}

	public void layoutNodes() {
		// Unlike layoutNodes(TreeNode, int), only flags everything stale.
		markDirty();
	}

	public void setSelectionMode(boolean enabled) {
		setMultiSelect(enabled);
	}

	public boolean isSelectionMode() {
		return isMultiSelect();
	}

	public Vector<TreeNode> getSelectedNodes() {
		return getCheckedNodes();
	}

	public TreeNode getCurrentNode() {
		return getSelected();
	}

	public int getCursor() {
		return getSelectedIndex();
	}

	public void updateNodes() {
		refreshNodes();
	}

	public void rebuildNodes() {
		rebuild();
	}

	public TreeNode insertNode(int index, String text, Object data) {
		return insert(index, text, data);
	}

	public TreeNode addNodeAt(int index, String text, Object data) {
		return insert(index, text, data);
	}

	public TreeNode insertNodeBefore(TreeNode before, String text, Object data) {
		return insertAt(before, text, data);
	}

	/** Puts node in front of before, under the same parent. */
	public void placeBefore(TreeNode before, TreeNode node) {
		// Same as attachNode: before the given node, or at the end for null or root.
		attachNode(before, node);
	}

	/** Whether the action menu is shown even when it holds a single command. */
	public void setShowAll(boolean showAll) {
		// true shows the action menu even with a single command.
		runSingleAction = !showAll;
	}

	/** The text shown while the list is empty (a status such as "scanning"). */
	public void setFilterText(String text) {
		// Only sets the empty-list text.
		setEmptyText(text);
	}

	public void setHint(String text) {
		setEmptyText(text);
	}

	public TreeNode addCheckedNode(String text, Object data, boolean checked) {
		return addCheckNode(text, data, checked);
	}

	public int getItemCount() {
		return getNodeCount();
	}

	public TreeNode getItemAt(int index) {
		return getNode(index);
	}

	public TreeNode getSelectedItem() {
		return getSelected();
	}

	public void removeAllItems() {
		clear();
	}

	public void setSelectedIndex(int index) {
		selectIndex(index);
	}

	public TreeNode addItem(String text, Object data) {
		return addNode(text, data);
	}

	public int getRowCount() {
		return getNodeCount();
	}

	public int getOptionCount() {
		return getNodeCount();
	}

	public TreeNode getOption(int index) {
		return getNode(index);
	}

	public TreeNode getVisibleNode(int index) {
		return getNode(index);
	}

	public int getVisibleNodeCount() {
		return getNodeCount();
	}

	public String getNodeText(int index) {
		return getTextAt(index);
	}

	public void setCheckMode(boolean enabled) {
		setMultiSelect(enabled);
	}

	public boolean isCheckMode() {
		return isMultiSelect();
	}

	public MenuItem addToPrimary(MenuItem item) {
		return addContextMenuItem(item);
	}

	public MenuItem addToSecondary(MenuItem item) {
		return addActionMenuItem(item);
	}

	public MenuItem getPrimaryRoot() {
		return getContextMenuRoot();
	}

	/** Empties the context menu, which is then filled again for the row it opens on. */
	public void closePrimary() {
		// Creates the menu if absent, without the exit-on-close copy, then empties it.
		getContextMenuRoot().clearItems();
	}

	/** Empties the action menu, which is then filled again for the selected row. */
	public void closeSecondary() {
		// Creates the action menu if absent, then empties it.
		getActionMenuRoot().clearItems();
	}

	public void showPrimaryPopup() {
		showContextMenu();
	}

	public void addNodeInternal(TreeNode node) {
		appendNode(node);
	}

	public TreeNode addRootNode(String text, Object data) {
		return addNode(text, data);
	}

	public TreeNode addNodeWithIcon(String text, Object data, BitmapHolder icon) {
		return appendWithIcon(text, data, icon);
	}

	public void rebuildVisibleNodes() {
		rebuildVisibleList();
	}

	public Vector<TreeNode> getRenderedNodes() {
		// Refreshes first, then returns the live list.
		rebuildNodeList();
		return allNodes;
	}

	public void applyNodeColor(TreeNode node, BitmapHolder icon) {
		setNodeIcon(node, icon);
	}

	public void applyNodeColors(TreeNode node, BitmapHolder icon, BitmapHolder selectedIcon) {
		setNodeIcons(node, icon, selectedIcon);
	}

	public void removeNodeAt(int index) {
		removeAt(index);
	}

	public void deleteNodeAt(int index) {
		deleteAt(index);
	}

	public void selectLastVisible() {
		selectLast();
	}

	public void selectOrCheck(TreeNode node) {
		pickNode(node);
	}

	/** Flips a radio row between checked and unchecked. */
	public void markSelected(TreeNode node) {
		// Compares icons by reference; any icon other than the checked radio becomes checked.
		node.setIcon(node.getIcon() == app.ui2.Icons.radioCheckedIcon ? app.ui2.Icons.radioUncheckedIcon : app.ui2.Icons.radioCheckedIcon);
		invalidate();
	}

	/** The checked rows while multi-selection is on, else null. */
	public Vector<TreeNode> getSelectedItems() {
		return getCheckedNodes();
	}

	public TreeNode getCurrentItem() {
		return getSelectedNode();
	}

	public void addRow(TreeNode node) {
		appendNode(node);
	}

	public void addItem(TreeNode node) {
		appendNode(node);
	}

	public void appendItem(TreeNode node) {
		appendNode(node);
	}

	public TreeNode getItem(int index) {
		return getItemAt(index);
	}

	public void removeItemAt(int index) {
		removeNodeAt(index);
	}

	public void setItemAt(int index, TreeNode node) {
		replaceNode(index, node);
	}

	public void clearItems() {
		clearNodes();
	}

	public TreeNode addOption(String text, Object data) {
		return addNode(text, data);
	}

	public TreeNode addEntry(String text, Object data, BitmapHolder icon) {
		return appendWithIcon(text, data, icon);
	}

	/** Rebuilds the row lists after rows were added with addNodeInternal. */
	public void resetRoot() {
		// Refreshes both lists after rows were added.
		rebuild();
	}

	public void invalidateTree() {
		refreshNodes();
	}

	/** A plain text entry in the context menu. */
	public MenuItem addTopLevelItem(String text) {
		// Adds a text item to the context menu.
		return addContextMenuText(text);
	}

	public void setInfoText(String text) {
		setEmptyText(text);
	}

	public MenuItem addActionButton(MenuItem item) {
		return addToPrimary(item);
	}

	/**
	 * Set by initialize, read by onShow.
	 */
	boolean initialized = false;

	/** Fills the list once, before it is first shown; subclasses call super.initialize(). */
	public void initialize() {
		// Subclasses must call this, or onShow runs initialize again.
		initialized = true;
	}

	/** Runs when a row is activated (outside multi-selection and without a listener). */
	public void onSelect(int id, int index) {}

	public void setNodeTextAt(int index, String text) {
		setTextAt(index, text);
	}

	public void setScrollOffset(int y) {
		// Negative offsets are ignored.
		setScrollY(y);
	}
}//TreeView
