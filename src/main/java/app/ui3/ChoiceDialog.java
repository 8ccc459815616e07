/*
 * Shows a text dialog with OK and Cancel buttons and a list of menu choices whose display texts
 * become the title. OK is enabled only while the list has at least one choice. Pressing OK sends a
 * single choice straight to onEvent, or opens the list in a window when there are several. Cancel
 * destroys the dialog and then registers the callback as a scene when one is set. The left and
 * right menu keys act as OK and Cancel.
 */
package app.ui3;

import app.GameEngine;
import app.drawing2.CanvasPainter;
import app.json.JsonItem;
import app.ui2.ItemListView;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.util.KeyMapConfig;

public class ChoiceDialog extends TextBlockView implements Dismissable
{
	public TextButton okButton;
	public TextButton cancelButton;
	ItemListView choices;
	protected Dismissable callback;
	/** Whether the user may close the dialog with its close button. */
	public boolean closeable = true;

	/**
	 * Both constructors build the two buttons and an empty list, then call initChoices; with no
	 * choices yet the title is hidden and OK is disabled.
	 */
	public ChoiceDialog(String title, String text)
	{
		super(title, text);
		okButton=new TextButton(GameEngine.getLocalizedString(115), false);
		cancelButton=new TextButton(GameEngine.getLocalizedString(10), false);
		choices=new ItemListView();
		callback=null;
		initChoices();
	}
	
	public ChoiceDialog(String title, JsonItem json)
	{
		super(title, json);
		okButton=new TextButton(GameEngine.getLocalizedString(115), false);
		cancelButton=new TextButton(GameEngine.getLocalizedString(10), false);
		choices=new ItemListView();
		callback=null;
		initChoices();
	}

	@Override
	public boolean isDismissable()
	{return true;}
	
	@Override
	public void recordTouchTime()
	{
		super.recordTouchTime();
	}

	void initChoices()
	{
		// Makes this dialog the list's listener, so items picked in the opened list arrive at
		// onEvent.
		choices.setListener(this);
		updateTitle();
	}
	
	@Override
	public final void cancel()
	{
		if (!isCancelable())
			return;
		// The dialog is torn down before the callback scene is registered.
		destroy();
		if (callback!=null)
		{
			GameEngine.registerScene(callback);
		}
	}
	
	@Override
	public final void close()
	{
		if (isCloseable())
			super.close();
	}
	
	public boolean isCancelable()
	{return true;}
	
	public boolean isCloseable()
	{return true;}

	@Override
	public boolean canClose()
	{return closeable && super.canClose();}

	@Override
	public void destroy()
	{
		
		// close runs only while the dialog is attached to a root view, and close itself also
		// checks isCloseable.
		if (getRootView()!=null)
		{
			close();
		}
		
		super.destroy();
	}
	
	@Override
	public int getIdleTime()
	{return Integer.MAX_VALUE;}
	
	public void addChoice(MenuItem item)
	{
		// Each added choice recomputes the title, so OK becomes enabled once the first choice
		// exists.
		choices.getRootItem().appendItem(item);
		updateTitle();
	}
	
	
	public void updateTitle()
	{
		// For example, choices "Yes" and "No" give "Yes|No", while three choices "A", "B" and "C"
		// give "A" followed by "|" and a dotted marker.
		String title="";
		
		if (choices.getRootItem().getItemCount()==1)
			title=choices.getRootItem().getItem(0).getDisplayText();
		else if (choices.getRootItem().getItemCount()==2)
			title=choices.getRootItem().getItem(0).getDisplayText()+"|"+choices.getRootItem().getItem(1).getDisplayText();
		else if (choices.getRootItem().getItemCount()>2)
			title=choices.getRootItem().getItem(0).getDisplayText()+"|"+"\u00b7\u00b7\u00b7";
		else
		{
			// With no choices the title is hidden, OK is disabled, and setTitle is skipped.
			hideTitle();
			
			okButton.setEnabled(false);
			return;
		}
		
		okButton.setEnabled(true);
		setTitle(title);
	}

	@Override
	public void drawBackground(CanvasPainter g)
	{
		super.drawBackground(g);
		g.setFillColor(0x808080);
		
		// Draws a vertical line down the left edge of the bounds over the base background.
		g.drawLine(bounds.x, bounds.y, bounds.x, bounds.y+bounds.height);
	}
	
	@Override
	public void onEvent(NamedItem item)
	{
		if (item==okButton)
		{
			// Several choices open the list in a window owned by this dialog, in browse mode 0.
			if (choices.getRootItem().getItemCount()>1)
			{
				choices.browseMode=0;
				
				choices.openInWindow(this);
			}
			// With exactly one choice no list is shown; that item goes to onEvent directly.
			if (choices.getRootItem().getItemCount()==1)
				onEvent(choices.getRootItem().getItem(0));
		}
		else if (item==cancelButton)
			cancel();
	}

	@Override
	public void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);
		// The title is recomputed and the list is given the same bounds as the dialog.
		updateTitle();
		choices.setBounds(x, y, width, height);
	}
	
	@Override
	public boolean isEnabledIndex(int index)
	{
		// Both menu keys repaint the dialog and report the key as handled; other keys go to the
		// base class.
		if (index==KeyMapConfig.LEFT_MENU_KEY)
		{
			onEvent(okButton);
			invalidate();
			return true;
		}
		if (index==KeyMapConfig.RIGHT_MENU_KEY)
		{
			onEvent(cancelButton);
			invalidate();
			return true;
		}
		
		return super.isEnabledIndex(index);
	}

	@Override
	public void onButtonPressed(int keyCode, boolean pressed)
	{
		// An empty list ignores the key.
		if (choices.getRootItem().getItemCount()<=0)
			return;
		// A release, or any key when there is only one choice, selects the first item; a press
		// with two choices selects the second.
		if (choices.getRootItem().getItemCount()==1 || !pressed)
			choices.selectItem(choices.getRootItem().getItem(0));
		else if (choices.getRootItem().getItemCount()==2)
			choices.selectItem(choices.getRootItem().getItem(1));
		else
		{
			// With more than two choices only these two key codes switch the list to browse mode 1
			// and lay it out for that key; other keys do nothing.
			if (keyCode==48 || keyCode==32)
			{
				choices.browseMode=1;
				choices.layoutForMode(this, keyCode);
			}
			
			return;
		}
		
	}

}
