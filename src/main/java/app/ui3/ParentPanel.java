/*
 * Keeps a modal, scrollable column of child views together with a separate menu of options.
 * Adding, inserting and removing items keeps a chain of DOWN/UP key links between the selectable
 * items in list order. removeItem, setExpanded and setBounds lay the column out again through
 * onHide, which stacks the visible items and records contentHeight. The number of menu items
 * decides both the title text and which item a button press selects. Closing asks onConfirm first,
 * and cancel destroys the panel and registers its parent scene again.
 */
package app.ui3;

import app.GameEngine;
import app.drawing2.CanvasPainter;
import app.ui2.Component;
import app.ui2.ItemListView;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.PanelView;
import app.util.IntRect;
import app.util.KeyMapConfig;

public abstract class ParentPanel extends ScrollPanel implements Dismissable, MenuEventListener {
	public boolean expanded;
	/**
	 * Scene handed back to GameEngine.registerScene when this panel is cancelled, unless it is
	 * null or already destroyed.
	 */
	protected Dismissable parent;
	/**
	 * Only a child while expanded is true; choosing it, or pressing the right menu key, cancels
	 * the top panel.
	 */
	protected TextButton toggleItem = new TextButton(GameEngine.getLocalizedString(131), false);

	/**
	 * Holds the menu options; its root item count drives updateTitle and onButtonPressed.
	 */
	ItemListView menu;

	public boolean showLines;

	public ParentPanel(String iTitle) {
		super(iTitle);
		
		menu = new ItemListView();
		
		parent = null;
		expanded = false;
		showLines = true;
		// The menu reports its events back to this panel, which must exist before the listener is
		// set.
		modal = true;

		menu.setListener(this);
	}
	
	public ParentPanel(String iTitle, Dismissable iparent){
		this(iTitle);
		parent = iparent;
	}
	
	public void addOption(MenuItem mitem) {
		menu.getRootItem().appendItem(mitem);
		updateTitle();
	}

	@Override
	public boolean isDismissable(){
		return true;
	}
	/**
	 * Returns the existing index for a view already in the list. The previous selectable item is
	 * searched before the view is appended, so the loop cannot find the view itself; example: with
	 * items A(selectable), L(label), adding B links A down to B and B up to A.
	 */
	public int addItem(PanelView item){
		if(items.contains(item))
			return items.indexOf(item);
		
		if(item instanceof TextButton){
			item.selectable = true;
		}
		
		addChild(item, false, -1);
		
		if(item.selectable) {
			// Drops links the view may still hold so that it only joins the chain here.
			keyNavigator.unlinkView(item);
			
			for (int i = items.size() - 1; i >= 0; i--) {
				PanelView it = (PanelView) items.elementAt(i);
				
				if (it.selectable) {
					keyNavigator.link(it, item, KeyMapConfig.DOWN_KEY, KeyMapConfig.UP_KEY);
					break;
				}
			}
		}

		items.addElement(item);
		
		return items.size() - 1;
	}
	
	public int addView(PanelView item){
		return addItem(item);
	}

	/** Listener the form's own confirmation goes to (a FormPanel applies its controls through it). */
	protected ui.dialog.SelectionListener2 confirmListener = null;

	public void setConfirmListener(ui.dialog.SelectionListener2 listener){
		confirmListener = listener;
	}

	/** Takes a field out of the form (it keeps its value). */
	public void resetField(PanelView field){
		removeItemView(field);
	}

	/** Shows a field at the given position of the form, e.g. the one of the current channel. */
	public void highlightField(PanelView field, int position){
		// Clamping keeps the position within 0..size, the range insertItem requires.
		insertItem(field, Math.min(position, items.size()));
	}

	/** Lays the items out again on the next pass (the caller may still be adding its items). */
	public void setupLayout(){
		invalidate();
	}

	/** The index of item among the items, or of the focused item when item is null. */
	public int getFocusIndex(PanelView item){
		// Gives -1 when the view, or the focused child, is not in the list.
		return items.indexOf(item != null ? item : focusedChild);
	}

	/** A blank row of the given height, with a dividing line when lined is set. */
	public int addSpacing(int height, boolean lined){
		return addCheckedItem(height, lined);
	}

	public int addEmptyItem(){
		HeaderBar label = new HeaderBar();
		
		return addItem(label);
	}
	
	public int addIndexedItem(int i){

		HeaderBar label = new HeaderBar(i);
		
		return addItem(label);
	}

	public int addCheckedItem(int i, boolean iChecked){
		HeaderBar label = new HeaderBar(i, iChecked);

		return addItem(label);
	}
	
	public int addLabeledItem(int i, boolean iChecked, String iLabel){

		HeaderBar label = new HeaderBar(i, iChecked, iLabel);

		return addItem(label);
	}


	public MenuItem addTextOption(String iName) {

		MenuItem mitem = new MenuItem(iName);

		addOption(mitem);

		return mitem;
	}

	
	public void updateTitle() {
		String title = "";

		// One option gives its trimmed text; two give "First|Second"; more give the first text
		// followed by a bar and three middle dots; none hides the title.
		if(menu.getRootItem().getItemCount() == 1) {
			setDefaultPosition(48);
			title = menu.getRootItem().getItem(0).getDisplayText().trim();
		} else if(menu.getRootItem().getItemCount() == 2) {
			title = menu.getRootItem().getItem(0).getDisplayText() + "|" + menu.getRootItem().getItem(1).getDisplayText();
		} else if(menu.getRootItem().getItemCount() > 2) {
			title = menu.getRootItem().getItem(0).getDisplayText() + "|\u00b7\u00b7\u00b7";
		}
		else {
			hideTitle();
			return;
		}
		
		showTitle(title);
	}
	
	/**
	 * An index outside 0..size-1 is ignored.
	 */
	public void removeItem(int iIndex){
		if(iIndex < 0 || iIndex >= items.size())
			return;

		PanelView pv = (PanelView) items.elementAt(iIndex);
		if(pv.selectable) {
			// The first item has no predecessor, so only the next selectable item loses its UP
			// link.
			if(iIndex == 0) {
				PanelView pvNext = null;
				for (int i = 1; i < items.size(); i++) {
					PanelView pvTemp = (PanelView) items.elementAt(i);

					if (pvTemp.selectable) {
						pvNext = pvTemp;
						break;
					}
				}

				if(pvNext != null) {
					keyNavigator.unlinkIndex(pvNext, KeyMapConfig.UP_KEY);
				}
			}
			else {
				PanelView pvPrev = null, pvNext = null;
				for (int i = iIndex - 1; i >= 0; i--) {
					PanelView pvTemp = (PanelView) items.elementAt(i);

					if (pvTemp.selectable) {
						pvPrev = pvTemp;
						break;
					}
				}

				for (int i = iIndex + 1; i < items.size(); i++) {
					PanelView pvTemp = (PanelView) items.elementAt(i);

					if (pvTemp.selectable) {
						pvNext = pvTemp;
						break;
					}
				}

				if (pvPrev != null) {
					keyNavigator.unlinkIndex(pvPrev, KeyMapConfig.DOWN_KEY);
				}
				if (pvNext != null) {
					keyNavigator.unlinkIndex(pvNext, KeyMapConfig.UP_KEY);
				}
				// Bridges the gap; example: removing C from A, B(label), C, D links A down to D.
				if (pvPrev != null && pvNext != null) {
					keyNavigator.link(pvPrev, pvNext, KeyMapConfig.DOWN_KEY, KeyMapConfig.UP_KEY);
				}
			}
		}
			
		removeListener(pv);
		items.removeElementAt(iIndex);
		
		// Lays the remaining items out again so nothing is left at the removed item's place.
		onHide();
	}

	@Override
	public void applyDocks() {
		// Focuses the first selectable item, if any, before the docks are applied.
		if (items.size() > 0 ){
			//find item to focus
			for (int i = 0; i < items.size(); i++) {
				PanelView pv = (PanelView) items.elementAt(i);
				if (pv.selectable) {
					setFocusTo(pv);
					break;
				}
			}
		}
		super.applyDocks();
	}

	public void removeItemView(PanelView pv){
		int index = -1;
		for( int i = 0; i < items.size(); i++){
			// Matches by identity, not equals, unlike the contains and indexOf checks in addItem.
			if(items.get(i) == pv){
				index = i;
				break;
			}
		}
		
		if(index >= 0){
			removeItem(index);
		}
	}
	
	@Override
	public void drawBackground(CanvasPainter gc) {
		if(isDestroyed()) {
			GameEngine.logTrace("View is destroyed");
			return;
		}
		
		// The panel background is clipped to the whole bounds.
		gc.saveCanvas();
		gc.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);
		
		super.drawBackground(gc);
		
		gc.restoreCanvas();
		
		gc.saveCanvas();
		// Separator lines are clipped to viewBounds so lines of items scrolled out of view are not
		// drawn outside it.
		gc.clipRect(viewBounds.x, viewBounds.y, viewBounds.width, viewBounds.height);
		
		gc.setFillColor(GameEngine.skin.listBorderColor);
		if (showLines){
			for (int i = 0; i < items.size(); i++) {
				Object item = items.elementAt(i);
				if(item instanceof BaseContainer) {
					BaseContainer pv = (BaseContainer) item;
					int y;
	
					if (pv.visible) {
						IntRect rect = pv.bounds;
	
						if (pv.isScrollable()) {
							// Draws a line along the bottom edge of each visible scrollable
							// container.
							gc.drawLine(rect.x, y = (rect.y + rect.height), rect.x + rect.width, y);
						}
					}
				}
			}
		}
		gc.restoreCanvas();
		
		gc.saveCanvas();
		gc.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);
		
		gc.setFillColor(GameEngine.skin.listBorderColor);
		// Left and right border lines run the full height of the panel.
		gc.drawLine(bounds.x, bounds.y, bounds.x, bounds.y + bounds.height);
		gc.drawLine(bounds.x + bounds.width, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);
		
		gc.restoreCanvas();
	}
	
	/**
	 * iPos must lie in 0..size: the neighbour search reads items[iPos-1] and
	 * Vector.insertElementAt rejects larger positions. Because the view is not yet inserted, the
	 * item now at iPos becomes its next neighbour.
	 */
	public int insertItem(PanelView item, int iPos){
		if(items.contains(item))
			return items.indexOf(item);
		
		if(item instanceof TextButton){
			item.selectable = true;
		}
		
		addChild(item, false, -1);

		if(item.selectable) {
			keyNavigator.unlinkView(item);

			if (iPos == 0) {
				// At the top, only the first selectable item gets linked below the new view.
				for (int i = 0; i < items.size(); i++) {
					PanelView pvTemp = (PanelView) items.elementAt(i);

					if (pvTemp.selectable) {
						keyNavigator.link(item, pvTemp, KeyMapConfig.DOWN_KEY, KeyMapConfig.UP_KEY);
						break;
					}
				}
			} else {
				PanelView pvPrev = null, pvNext = null;
				for (int i = iPos - 1; i >= 0; i--) {
					PanelView pvTemp = (PanelView) items.elementAt(i);

					if (pvTemp.selectable) {
						pvPrev = pvTemp;
						break;
					}
				}

				for (int i = iPos; i < items.size(); i++) {
					PanelView pvTemp = (PanelView) items.elementAt(i);

					if (pvTemp.selectable) {
						pvNext = pvTemp;
						break;
					}
				}

				if (pvPrev != null) {
					keyNavigator.link(pvPrev, item, KeyMapConfig.DOWN_KEY, KeyMapConfig.UP_KEY);
				}
				if (pvNext != null) {
					keyNavigator.link(item, pvNext, KeyMapConfig.DOWN_KEY, KeyMapConfig.UP_KEY);
				}
			}
		}
		
		items.insertElementAt(item, iPos);
		return iPos;
	}
	
	public boolean canCancel(){
		return true;
	}
	
	public boolean canClose2(){
		// Close succeeds only when onConfirm returns true.
		return onConfirm();
	}
	
	/** Runs when the form is closed with its values kept; false keeps it open. */
	public boolean onConfirm(){
		return true;
	}
	
	/** Hook for a menu item chosen on the form. */
	public void onItemSelected(NamedItem item){
	}
	
	public void onBeforeSelect() {
	
	}
	
	@Override
	public void onFocusChanged(PanelView pv){

		super.onFocusChanged(pv);
	}
	
	
	public void addOptionAndRefresh(MenuItem mitem) {
		// Removes mitem from the menu root when the menu is not empty, then refreshes the title.
		if (menu.getRootItem().getItemCount() > 0) {
			menu.getRootItem().removeItem(mitem);
		}
		updateTitle();
	}

	public void clearItems(){
		// Drops every key link at once; the items are not laid out again afterwards.
		keyNavigator.clear();
		
		for(int i = items.size() - 1; i >= 0; i--){
			removeListener((PanelView)items.get(i));
		}
		items.clear();
	}
	
	
	/**
	 * Expanding adds toggleItem and shows it; collapsing only detaches its listener.
	 */
	public void setExpanded(boolean iExpanded){
		expanded = iExpanded;
		
		if(expanded){
			addChild(toggleItem, false, -1);
		}
		else {
			removeListener(toggleItem);
		}
		
		if(expanded){
			toggleItem.setVisible2(true);
		}
		onHide();
	}

	
	
	@Override
	public void onHide(){
		// Despite its name this is the layout pass: y accumulates the heights of the visible items
		// from the top of viewBounds, shifted by scrollOffsetY.
		int y = 0;

		for (int i = 0; i < items.size(); i++) {
			int left, right;
			PanelView pv = (PanelView) items.elementAt(i);
			if (!pv.visible) {
				continue;
			}
			if (pv instanceof TextButton) {
				// Each button gets a gap of two line heights above it.
				y += GameEngine.lineHeight * 2;
			}
			left = viewBounds.x + 1;
			right = viewBounds.width - 5 - 1;
			if(pv instanceof TextButton){
				// centre buttons that have an own size, else stretch them over the view
				left = (pv.getWidth() == 0 ? viewBounds.x : viewBounds.x + ((viewBounds.width - pv.getWidth()) / 2));
				// The third setBounds argument is a width. Example: viewBounds x 10, width 200,
				// button width 80 gives left 10 + 120 / 2 = 70 and width 80; width 0 gives left 10
				// and width 194.
				right = (pv.getWidth() == 0 ? viewBounds.width - 6 : pv.getWidth());
			}
			pv.setBounds(left, viewBounds.y + y - scrollOffsetY, right, pv.getHeight());
			y += pv.getHeight();
		}
		contentHeight = y;

		// When the content below the offset no longer fills the view, the offset is recomputed.
		// Example: contentHeight 300, offset 200, view 150, lineHeight 20 gives 300 + 80 - 150 =
		// 230, with negative results floored at 0.
		if(scrollOffsetY > 0 && (contentHeight - scrollOffsetY) < viewBounds.height){
			scrollOffsetY = contentHeight + GameEngine.lineHeight * 4 - viewBounds.height;
			
			if(scrollOffsetY < 0){
				scrollOffsetY = 0;
			}
		}
	}
	
	@Override
	public void onEvent(int id, int event, String s, Object value) {
		// Only event code 2 triggers a new layout; other events are ignored.
		if(event == 2){
			onHide();
		}
	}
	
	@Override
	public final void cancel() {
		if(canCancel()) {
			// destroy also runs close, and so onConfirm, when the panel is attached to a root
			// view.
			destroy();
			if(parent != null && !parent.isDestroyed()) 
				GameEngine.registerScene(parent);
		}
	}
	
	@Override
	public final void close() {
		if (canClose2())
			super.close();
	}

	@Override
	public void destroy() {
		// A false result from onConfirm only skips super.close; the menu and panel are destroyed
		// anyway.
		if (getRootView() != null)
			close();
		menu.destroy();
		super.destroy();
	}
	
	@Override
	public boolean isBelow(int ix, int iy) {
		// Hit testing moves focus to the top panel when the root's focus view is not this panel.
		if(getRootView().getFocusView() != this){
			setFocusTo((PanelView) getTopPanel());
			getRootView().setSubViewFocus((PanelView) getTopPanel());
		}

		return super.isBelow(ix, iy);
	}
	
	@Override
	public int getIdleTime(){
		// The largest int keeps the panel from ever timing out as idle.
		return Integer.MAX_VALUE;
	}
	
	@Override
	public void onEvent(NamedItem ni) {
		if(ni == toggleItem){
			getTopPanel().cancel();
		}
		else
			super.onEvent(ni);
	}
	
	@Override
	public void setBounds(int x, int y, int width, int height) {
		// Unchanged bounds return early, skipping the title update, the menu resize and the new
		// layout.
		if (bounds.x == x && bounds.y == y && bounds.width == width && bounds.height == height)
			return;
		
		super.setBounds(x, y, width, height);
		updateTitle();
		// The menu always takes the same bounds as the panel.
		menu.setBounds(x, y, width, height);
		onHide();
	}
	
	@Override
	public boolean isEnabledIndex(int iKey) {
		// Invalidates on every key query, whether or not the key is handled here.
		invalidate();
		
		if(iKey == KeyMapConfig.LEFT_MENU_KEY) {
			return true;
		} else if(iKey == KeyMapConfig.RIGHT_MENU_KEY) {
			// Acts as if toggleItem were chosen, so the top panel is cancelled.
			onEvent(toggleItem);
			return true;
        } else {
            return super.isEnabledIndex(iKey);
        }
	}
	
	@Override
	public void onButtonPressed(int id, boolean pressed) {
		if (menu.getRootItem().getItemCount() > 0) {
			onBeforeSelect();

			// A single option, or a release, selects the first option; exactly two options select
			// the second on press.
			if(menu.getRootItem().getItemCount() == 1 || !pressed)
				menu.selectItem(menu.getRootItem().getItem(0));
			else if (menu.getRootItem().getItemCount() == 2)
				menu.selectItem(menu.getRootItem().getItem(1));
			else if (id == 48 || id == 32) {
				// With three or more options only ids 48 and 32 open the menu for browsing.
				menu.browseMode = 1;
				menu.layoutForMode(this, id);
			}
		}
	}

	@Override
	protected void onScrollChanged(int dx, int dy) {
		for(int i=0; i < items.size(); i++){
			PanelView pv = (PanelView)(items.elementAt(i));
			
			// Scrolling moves each item by the opposite delta instead of running the full layout.
			pv.moveBy(-dx, -dy);
		}
	}
}
