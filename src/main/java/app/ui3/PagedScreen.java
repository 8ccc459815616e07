/*
 * A single-choice list dialog drawn with radio icons. appendItem adds rows with an unchecked icon,
 * and selectIndex moves the checked icon to the chosen row. Picking the caption item in the
 * secondary area confirms the choice: it reports ownerId, position and the row text to the
 * selection listener and to onPageChanged, then wakes any thread waiting on this dialog's monitor.
 * canCancel reports a close to the same listener and always allows it.
 */
package app.ui3;

import app.GameEngine;
import app.ui2.Icons;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import ui.dialog.SelectionListener2;

public class PagedScreen extends OptionDialog
{
	MenuItem caption;
	
	public int ownerId = 0;

	public SelectionListener2 selectionListener = null;

	int position = 0;

	public PagedScreen(String title)
	{
		super(title);
		
		caption = new MenuItem(GameEngine.getLocalizedString(115));
		
		addToSecondary(caption);
	}

	@Override
	public void selectIndex(int index)
	{
		int oldValue = position;
		
		super.selectIndex(index);
		
		position = index;
		
		// position starts at 0, so the first selection also sets row 0's icon back to unchecked.
		if (oldValue >= 0)
		{
			getVisibleNode(oldValue).setIcon(Icons.radioUncheckedIcon);
		}
		
		getVisibleNode(index).setIcon(Icons.radioCheckedIcon);
	}

	@Override
	public void onEvent(NamedItem item)
	{
		int newValue = position;
		
		if (item == caption)
		{
			if (selectionListener != null)
			{
				selectionListener.onConfirmed(ownerId, newValue, getCurrentName());
			}
			
			onPageChanged(ownerId, newValue, getCurrentName());
			
			try
			{
				synchronized (this)
				{
					// notifyAll needs this object's monitor, hence the synchronized block; any
					// thread blocked in wait() on this dialog resumes once a choice is confirmed.
					notifyAll();
				}
			}
			catch (Exception e)
			{
				GameEngine.logError(-1079, e);
			}
		}
	}

	@Override
	public boolean canCancel()
	{
		if (selectionListener != null)
		{
			selectionListener.onClosed(ownerId);
		}
		
		return true;
	}

	/**
	 * Empty hook that subclasses can override to react to a confirmed choice.
	 */
	public void onPageChanged(int id, int index, String name)
	{
	}

	public void appendItem(String title, Object tag, boolean checked)
	{
		addNodeWithIcon(title, tag, Icons.radioUncheckedIcon);
		
		if (checked)
		{
			// The row just added is the last visible node, so a checked append selects it at once.
			selectIndex(getVisibleNodeCount() - 1);
		}
	}
	
	public String getCurrentName()
	{
		return getNodeText(position);
	}

	// The listener hears the confirmed choice (onEvent) and a cancel (canCancel) with this id.
	public void setSelectionListener(SelectionListener2 listener, int id)
	{
		selectionListener = listener;
		ownerId = id;
	}

	// Rebuilds the rows after a run of appendItem calls.
	public void commitItems()
	{
		rebuild();
	}

}
