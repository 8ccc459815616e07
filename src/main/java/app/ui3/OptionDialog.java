package app.ui3;

import app.GameEngine;
import app.ui2.ItemListView;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.PanelView;
import app.util.KeyMapConfig;

/**
 * Dialog holding a menu of items and two soft-key buttons, whose title summarises the items.
 */
public class OptionDialog
  extends TreeView
  implements Dismissable
{
  protected boolean active2 = true;
  protected TextButton leftButton = new TextButton(GameEngine.getLocalizedString(115), false);
  protected TextButton rightButton = new TextButton(GameEngine.getLocalizedString(131), false);
  public boolean dismissable = true;
  public boolean destroyOnCancel = true;
  protected ItemListView menu = new ItemListView();
  protected Dismissable owner = null;
  
  public OptionDialog(String title)
  {
    super(title);
    
    // Both buttons are attached unfocused and start hidden until setRightEnabled shows the right one.
    attachView(this.leftButton, false);
    attachView(this.rightButton, false);
    
    this.rightButton.setVisible2(false);
    this.leftButton.setVisible2(false);
    
    this.menu.setListener(this);
  }
  
  public OptionDialog(String title, Dismissable owner)
  {
    this(title);
    this.owner = owner;
  }
  
  public boolean isDismissable()
  {
    return this.dismissable;
  }
  
  public void applyDocks()
  {
    super.applyDocks();
  }
  
  public final void cancel()
  {
    if (canCancel())
    {
      // Cancel closes through the parent, so canCloseOptions is skipped. It destroys only when
      // destroyOnCancel is set, then re-registers the owner scene.
      super.close();
      if (this.destroyOnCancel) {
        destroy();
      }
      if (this.owner != null) {
        GameEngine.registerScene(this.owner);
      }
    }
  }
  
  public final void close()
  {
    if (canCloseOptions()) {
      super.close();
    }
  }
  
  public void destroy()
  {
    // Does nothing unless autoDestroy is set.
    if (this.autoDestroy)
    {
      if (getRootView() != null) {
        close();
      }
      this.leftButton = null;
      this.rightButton = null;
      this.menu.destroy();
      super.destroy();
    }
  }
  
  public int getIdleTime()
  {
    return 1000;
  }
  
  public void onEvent(NamedItem entry)
  {
    // The left button press is ignored unless a left command was set.
    if (entry == this.leftButton) {
      if (this.leftCommand != null) {
        onEvent(this.leftCommand);
      }
      return;
    }
    if (entry == this.rightButton)
    {
      // Cancels the top panel, which need not be this dialog.
      getTopPanel().cancel();
    }
    else
    {
      super.onEvent(entry);
      return;
    }
  }
  
  public void setBounds(int x, int y, int w, int h)
  {
    // The old x is taken before the parent updates it, so the attached menu can shift by the same
    // amount.
    int lastPosition = this.bounds.x;
    super.setBounds(x, y, w, h);
    if (this.destroyed) {
      return;
    }
    refreshButtonLabels();
    
    // The buttons are pinned to the bottom corners, each sized to its text plus 4.
    this.leftButton.setBounds(x, y + h - this.font.getHeight() - 4, this.font.getTextWidth(this.leftButton.label) + 4, this.font.getHeight() + 4);
    
    this.rightButton.setBounds(x + w - this.font.getTextWidth(this.rightButton.getName()) - 4, y + h - this.font.getHeight() - 4, this.font.getTextWidth(this.rightButton.getName()) + 4, this.font.getHeight() + 4);
    if (this.menu.hasParent()) {
      this.menu.bounds.x += x - lastPosition;
    }
  }
  
  public boolean isEnabledIndex(int index)
  {
    invalidate();
    if (index == KeyMapConfig.LEFT_MENU_KEY)
    {
      onEvent(this.leftButton);
      return true;
    }
    if (index == KeyMapConfig.RIGHT_MENU_KEY)
    {
      onEvent(this.rightButton);
      return true;
    }
    return super.isEnabledIndex(index);
  }
  
  public void addItem(MenuItem item)
  {
    this.menu.getRootItem().appendItem(item);
    refreshButtonLabels();
  }
  
  public void addCommand(MenuItem item)
  {
    addItem(item);
  }
  
  public void insertCommand(int index, MenuItem item)
  {
    setItem(index, item);
  }
  
  public void removeCommand(MenuItem item)
  {
    removeItem(item);
  }
  
  public void refreshButtonLabels()
  {
    String newTitle = null;
    // One item shows its text, two show "A|B", more show the first text plus "|···", and none
    // hides the title.
    if (this.menu.getRootItem().getItemCount() == 1)
    {
      newTitle = this.menu.getRootItem().getItem(0).getDisplayText();
    }
    else if (this.menu.getRootItem().getItemCount() == 2)
    {
      newTitle = this.menu.getRootItem().getItem(0).getDisplayText() + "|" + this.menu.getRootItem().getItem(1).getDisplayText();
    }
    else if (this.menu.getRootItem().getItemCount() > 2)
    {
      newTitle = this.menu.getRootItem().getItem(0).getDisplayText() + "|···";
    }
    else
    {
      hideTitle();
      return;
    }
    showTitle(newTitle);
  }
  
  public void setItem(int index, MenuItem item)
  {
    this.menu.getRootItem().insertItem(index, item);
    
    refreshButtonLabels();
  }
  
  public boolean canCancel()
  {
    return true;
  }
  
  public boolean canCloseOptions()
  {
    return true;
  }
  
  public void onButtonPressed(int index, boolean isInit)
  {
    if (this.menu.getRootItem().getItemCount() > 0)
    {
      onShown();
      // One item or a call outside init selects the first item. Exactly two items at init select
      // the second.
      if ((this.menu.getRootItem().getItemCount() == 1) || (!isInit))
      {
        this.menu.selectItem(this.menu.getRootItem().getItem(0));
        return;
      }
      if (this.menu.getRootItem().getItemCount() == 2)
      {
        this.menu.selectItem(this.menu.getRootItem().getItem(1));
        return;
      }
      // key codes '0' and space
      if ((index == 48) || (index == 32))
      {
        this.menu.browseMode = 1;
        this.menu.layoutForMode(this, index);
        return;
      }
    }
  }
  
  public void onShown() {}
  
  public void removeItem(MenuItem item)
  {
    // Removal is skipped on an empty menu, but the title is always refreshed.
    if (this.menu.getRootItem().getItemCount() > 0) {
      this.menu.getRootItem().removeItem(item);
    }
    refreshButtonLabels();
  }
  
  public void setRightText(String text)
  {
    // Null or empty text restores the default label.
    if ((text == null) || ("".equals(text))) {
      this.rightButton.setLabel(GameEngine.getLocalizedString(131));
    } else {
      this.rightButton.setLabel(text);
    }
    invalidate();
  }
  
  public void setRightEnabled(boolean status)
  {
    this.rightButton.setVisible2(status);
  }
  
  /** Command run by the left soft key. */
  protected MenuItem leftCommand = null;
  /** Whether the soft-key buttons show below the list. */
  public boolean footerVisible = true;
  
  public void setLeftCommand(MenuItem item)
  {
    this.leftCommand = item;
    this.leftButton.setLabel(item.getDisplayText());
    this.leftButton.setVisible2(this.footerVisible);
  }
  
  public void addHeader(MenuItem item)
  {
    addItem(item);
  }
  
  /** Puts the command first, where a tap on the title or the right soft key selects it. */
  public void setDefaultCommand(MenuItem item)
  {
    removeItem(item);
    setItem(0, item);
  }
  
  public void setDefaultButton(MenuItem item)
  {
    setDefaultCommand(item);
  }
  
  /** Adds a view that the subclass lays out itself, e.g. an input field below the list. */
  public void addDocked(PanelView view, boolean focus)
  {
    addChild(view, focus);
  }
  
  public void setMenuVisible(boolean visible)
  {
    if (visible) {
      refreshButtonLabels();
    } else {
      hideTitle();
    }
  }
  
  /** Gives the rows a smaller area than the dialog, leaving room for docked views. */
  public void setListBounds(int x, int y, int w, int h)
  {
    layoutRects(x, y, w, h);
    refreshNodes();
  }
  
  /** The panel this dialog is shown in: the form it is embedded in, else the dialog itself (opened as a scene). */
  public Dismissable getHost()
  {
    return (this.parentPanel instanceof Dismissable) ? (Dismissable) this.parentPanel : this;
  }
  
  /** This dialog's index among its host's items, or -1. */
  public int getHostIndex()
  {
    return (this.parentPanel instanceof ParentPanel) ? ((ParentPanel) this.parentPanel).items.indexOf(this) : -1;
  }
}
