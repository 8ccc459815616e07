/*
 * Keeps an ordered list of commands and lays them out right to left along the bar. Each command is
 * shown as a scaled icon or as boxed text and runs its Runnable on a hit. Callers get an index
 * back from addCommand and use it to enable or relabel a command. layoutCommands must run before
 * hit testing or width measuring, because those read each command's bounds.
 */
package app.ui3;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.util.FileUtil;
import app.util.IntRect;
import java.util.Vector;

public class CommandBar extends BaseContainer
{
	/**
	 * A label beginning with "/" is loaded as an image path and scaled to four line heights tall,
	 * keeping its aspect ratio. Any other label is drawn as text. Example with lineHeight 5 and a
	 * 30×20 image: height 20, width 4*5*30/20 = 30.
	 */
	class Command
	{
		Runnable action;
		Command(String label, Runnable action)
		{
			this.action = action;
			if(label.startsWith("/"))
			{
				BitmapHolder image = GameEngine.loadImage(label);
				this.icon = FileUtil.scaleBitmap(image, 4*GameEngine.lineHeight*image.getWidth()/image.getHeight(), 4*GameEngine.lineHeight);
				this.text = null;
			}
			else
			{
				this.text = label;
				this.icon = null;
			}
		}
		
		void setLabel(String label)
		{
			if(label.startsWith("/"))
			{
				BitmapHolder image = GameEngine.loadImage(label);
				this.icon = FileUtil.scaleBitmap(image, 4*GameEngine.lineHeight*image.getWidth()/image.getHeight(), 4*GameEngine.lineHeight);
				this.text = null;
			}
			else
			{
				this.text = label;
				this.icon = null;
			}
		}
		
		boolean visible = true;
		boolean enabled = true;
		IntRect bounds = null;
		String text = null;
		BitmapHolder icon = null;
	}
	
	final int shadowColor = 11513855;
	
	boolean hasCommands = false;
	Vector commands = new Vector();
	
	public CommandBar()
	{
	
	}
	
	@Override
	public void drawBackground(CanvasPainter painter)
	{

		if(hasCommands)
		{ 
			int fontHeight = GameEngine.getFontHeight();
			for(int i = 0; i < commands.size(); ++i)
			{
				Command cmd = (Command)commands.elementAt(i);
				if(cmd.visible == false) continue;
				if(cmd.icon != null)
				{
					// Icons are drawn around the centre of their bounds.
					painter.drawBitmap(cmd.icon, cmd.bounds.x + cmd.bounds.width/2, cmd.bounds.y + cmd.bounds.height/2,
							3);
				}
				else
				{
					painter.setFillColor(4210943);
					painter.strokeRect(cmd.bounds.x, cmd.bounds.y, cmd.bounds.width, cmd.bounds.height);
					painter.setFillColor(shadowColor);
					// The fill is inset by one pixel so the stroked border stays visible.
					painter.fillRect(cmd.bounds.x+1, cmd.bounds.y+1, cmd.bounds.width-1, cmd.bounds.height-1);
					if(cmd.enabled)
						painter.setFillColor(0);
					else
						painter.setFillColor(0x808080);
					painter.drawTextAligned(cmd.text, cmd.bounds.x + cmd.bounds.width/2, 
							cmd.bounds.y + cmd.bounds.height/2 - fontHeight/2, 17);
				}
			}
		}
		super.drawBackground(painter);
	}

	public int addCommand(String label, Runnable action)
	{
		hasCommands = true;
		commands.addElement(new Command(label, action));
		// The returned index is the command's position in the list, which setCommandEnabled and
		// setCommandLabel take.
		return commands.size()-1;
	}

	/**
	 * addButton, addIconButton, setActionIcon and setActionButton all delegate to addCommand.
	 */
	public int addButton(String label, Runnable action)
	{
		return addCommand(label, action);
	}

	public int addIconButton(String icon, Runnable action)
	{
		return addCommand(icon, action);
	}

	public int setActionIcon(String icon, Runnable action)
	{
		return addCommand(icon, action);
	}

	public int setActionButton(String label, Runnable action)
	{
		return addCommand(label, action);
	}

	public void setButtonEnabled(int k, boolean enabled)
	{
		setCommandEnabled(k, enabled);
	}

	public void setButtonText(int k, String label)
	{
		setCommandLabel(k, label);
	}

	/**
	 * Counts only visible commands that already have bounds, so before any layout the result is
	 * just one line height. Example with lineHeight 5 and widths 30 and 40: 30 + 40 + 5 gap + 5
	 * trailing = 80.
	 */
	int getCommandsWidth()
	{
		if(!hasCommands) return 0;
		int commandsWidth = 0, counted = 0;
		for(int i = 0; i < commands.size(); ++i)
		{
			Command cmd = (Command)commands.elementAt(i);
			if(cmd.visible == false || cmd.bounds == null) continue;
			commandsWidth += cmd.bounds.width;
			// One line height gap between neighbouring commands, as in layoutCommands.
			if(counted++ > 0) commandsWidth += GameEngine.lineHeight;
			
		}
		commandsWidth += GameEngine.lineHeight;

		return commandsWidth;
	}
	
	/**
	 * Every command, visible or not, gets a slot. x starts one line height inside the right edge.
	 * Example with bounds x 0, width 200, lineHeight 5: x is 195, so a last command 40 wide gets x
	 * 155, and a 30-wide one before it gets 120.
	 */
	public void layoutCommands()
	{
		int x = this.bounds.x + this.bounds.width - GameEngine.lineHeight;
		
		if(hasCommands)
		{ 
			// commands are laid out right to left
			for(int i = commands.size()-1; i >= 0; --i)
			{
				Command cmd = (Command)commands.elementAt(i);
				
				if(cmd.icon != null)
				{
					int iconWidth = cmd.icon.getWidth();

					cmd.bounds = new IntRect(x-iconWidth, this.bounds.y + this.bounds.height/2 - GameEngine.fontHeight/2, iconWidth, 5*GameEngine.lineHeight);
				}
				else
				
				{
					int textWidth = GameEngine.bodyFont.measureString(cmd.text);
						
					cmd.bounds = new IntRect(x-textWidth, this.bounds.y + this.bounds.height/2 - GameEngine.fontHeight/2, textWidth, 5*GameEngine.lineHeight);
				}
				
				x -= cmd.bounds.width + GameEngine.lineHeight;
			}
		}
	}
	
	public void setCommandEnabled(int k, boolean enabled)
	{
		// An out-of-range index is silently ignored.
		if(k < 0 || k >= commands.size()) return;
		Command cmd = (Command)commands.get(k);
		cmd.enabled = enabled;
	}
	
	
	@Override
	public boolean isOutside(int x, int y)
	{
		if(hasCommands)
		{ 
			// The first visible, enabled command containing the point runs its action and consumes
			// the hit. Otherwise the inherited handling decides.
			for(int i = 0; i < commands.size(); ++i)
			{
				Command cmd = (Command)commands.elementAt(i);	
				if(cmd.visible == false || cmd.enabled == false) continue;
				if(cmd.bounds.containsPoint(x, y))
				{
					cmd.action.run();
					return true;
				}
			}
		}
		return super.isOutside(x, y);
	}

	public void setCommandLabel(int k, String label)
	{
		// A null label or bad index leaves commands unchanged, but the bar is still invalidated.
		if(label != null && k >= 0 && k < commands.size())
		{
			Command cmd = (Command) commands.get(k);
			cmd.setLabel(label);
			layoutCommands();
		}
		invalidate();
	}

}
