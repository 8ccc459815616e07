/*
 * Lays out a row of buttons along the bottom edge of the panel and draws the strip's background.
 * Buttons come either one at a time from addButton or from the root children of an ItemListView
 * through loadItems. Each button is kept in items and attached as a child view. onHide does the
 * layout: it keeps as many buttons as fit in the width and spreads the leftover space evenly
 * around them. setBounds, addButton and applyDocks all rerun that layout. drawBackground fills
 * with a solid colour chosen by render state, or uses a translucent tint when no colour is set.
 */
package app.ui3;

import app.GameEngine;
import app.drawing2.CanvasPainter;
import app.ui2.BaseListener;
import app.ui2.Button2;
import app.ui2.ItemListView;
import app.ui2.Listener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.PanelView;
import java.util.Vector;

public class ItemStrip extends PanelView
{
	Vector<Button2> items = new Vector<Button2>();

	ItemListView source = null;

	/**
	 * Index 1 is used when GameEngine.RenderState.isZero() is true, index 0 otherwise; -1 means no
	 * solid colour, so drawBackground falls back to the tint.
	 */
	int[] selectionColors = { -1, -1 };
	
	@Override
	public void applyDocks()
	{
		onHide();
	}

	@Override
	public void drawBackground(CanvasPainter g)
	{
		int selectIndex = (GameEngine.RenderState.isZero()) ? 1 : 0;
		
		if (selectionColors[selectIndex] != -1)
		{
			g.setFillColor(selectionColors[selectIndex]);
			g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		}
		else
		{
			// The alpha byte is ORed onto a 24-bit RGB value: 0x40 when the engine is idle, 0x80
			// otherwise.
			int BACKGROUND_ALPHA = (GameEngine.isIdle()) ? 0x40000000 : 0x80000000;
			int REV_BACKGROUND_COLOR = (GameEngine.RenderState.isZero()) ? 0xe0e0e0 : 0x000000;
			g.setFillColor(REV_BACKGROUND_COLOR | BACKGROUND_ALPHA);
			g.tintRect(bounds.x, bounds.y, bounds.width, bounds.height);
		}
	}

	@Override
	public void onHide()
	{
		int cx = 0;
		int maxWidth = bounds.width;
		int maxIndex = 0;
		int gap = 0;

		// Adds up widths until the next button would reach or pass the strip width; maxIndex ends
		// as the last button that fit.
		for (int i = 0; i < items.size(); i++)
		{
			int width = items.get(i).bounds.width;

			if (cx + width >= maxWidth)
			{
				break;
			}

			cx += width;
			maxIndex = i;
		}

		// spread the remaining width over the gaps around the buttons that fit
		gap = (maxWidth - cx) / (maxIndex + 2);
		int marginY = GameEngine.fontPlain.getLineHeight();

		// Example: width 300 with three 60-wide buttons gives cx 180, maxIndex 2 and gap
		// (300-180)/4 = 30, so the buttons start at 30, 120 and 210 and end at 270, leaving a
		// final 30.
		cx = gap;

		// Buttons after maxIndex keep whatever origin they had before.
		for (int i = 0; i <= maxIndex && i < items.size(); i++)
		{
			Button2 p = items.get(i);

			// The x passed is the button's left edge plus half its width, and y sits one
			// plain-font line height above the strip's bottom.
			p.setOrigin(bounds.x + cx + p.bounds.width / 2, bounds.y + bounds.height - marginY);
			cx += p.bounds.width + gap;
			
			Object tag = p.tag;
			if (tag != null && tag instanceof MenuItem)
			{
				MenuItem m = (MenuItem) tag;
				// Records the button's rectangle in its MenuItem's padding, so the item knows
				// where its button was placed.
				m.padding.set(p.bounds);
			}
		}

	}

	@Override
	public void onEvent(NamedItem item)
	{
		if (item instanceof Button2)
		{
			((Button2) item).openMenu();
		}
	}

	@Override
	public void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);

		if (source != null)
		{
			// Keeps the source list view at the same bounds as the strip.
			source.bounds.setBounds(x, y, width, height);
		}
		
		onHide();
	}

	public Button2 addButton(String title, int color, String imagePath, boolean hidden, Listener listener)
	{
		Button2 te = new Button2(-1L);

		te.setTextAnchor(9);
		te.setAlignment(9);

		te.setFont(GameEngine.fontSelectedPlain);

		// A negative padding of half a line height.
		te.padding = -GameEngine.lineHeight / 2;
		te.setText(title);

		if (imagePath != null)
		{
			te.setImageName(imagePath, GameEngine.lineHeight * 6, GameEngine.lineHeight * 6);
		}

		te.setListener(listener);

		items.add(te);
		
		attachView(te, false);

		onHide();

		return te;
	}
	
	public Button2 addItem(String caption, String iconName, boolean isButton, Listener listener)
	{
		return addButton(caption, 0xc0c0c0, iconName, isButton, listener);
	}

	public void loadItems(ItemListView view)
	{
		source = view;

		for (MenuItem menuItem : view.getRootItem().children)
		{
			Button2 te = new Button2(-1L);

			te.tag = menuItem;

			te.setAlignment(9);
			te.setTextAnchor(9);

			te.setFont(GameEngine.fontPlain);

			te.padding = -GameEngine.lineHeight / 2;
			te.setText(menuItem.getDisplayText());

			String hint = menuItem.hint;
			if (hint != null)
			{
				// Hints without a leading slash are treated as names under /res/skin/.
				if (!hint.startsWith("/"))
				{
					hint = "/res/skin/" + hint;
				}

				te.setImageName(hint, GameEngine.lineHeight * 6, GameEngine.lineHeight * 6);
			}

			// Pairs the item's own listener, or the view's listener if the item has none, with the
			// item. The anonymous listener casts value back to this two-element array and forwards
			// the MenuItem, not the button, to that listener.
			final Object[] chain = new Object[] { menuItem.listener != null ? menuItem.listener : view.listener, menuItem };

			BaseListener listener = new BaseListener(chain)
			{
				@Override
				public void onEvent(NamedItem item)
				{
					Object[] c = (Object[]) value;
					Listener l = (Listener) c[0];
					NamedItem i = (NamedItem) c[1];
					l.onEvent(i);
				}
			};

			te.setListener(listener);

			items.add(te);
			
			attachView(te, false);
		}
	}

	public int getItemCount()
	{
		return items.size();
	}

	public void clearItems()
	{
		source = null;
		// Walks backwards, so removing index i never shifts an entry that has not been visited
		// yet. The layout is not rerun here.
		for (int i = items.size() - 1; i >= 0; i--)
		{
			Button2 item = items.get(i);
			removeListener(item);
			items.remove(i);
		}
	}

	public void setSelectionColors(int topColor, int bottomColor)
	{
		selectionColors[0] = topColor;
		selectionColors[1] = bottomColor;
	}
}
