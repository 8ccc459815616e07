package app.ui3;

import app.ui2.PanelView;

public class AlertDialog2
  extends TabPanel
  implements Dismissable
{
  public AlertDialog2(String title)
  {
    super(title);
    this.modal = true;
  }
  
  public boolean isDismissable()
  {
    return true;
  }
  
  public void addTitled(String title, PanelView container, boolean closeable)
  {
    // The container's own close button is hidden, and closeability is left to the tab.
    container.setCloseButtonShown(false);
    addTab(title, container, closeable);
  }
  
  public boolean canCancel()
  {
    return true;
  }
  
  public boolean canCloseAlert()
  {
    return true;
  }
  
  public final void cancel()
  {
    if (canCancel()) {
      // Cancel destroys the dialog rather than only closing it.
      destroy();
    }
  }
  
  public final void close()
  {
    if (canCloseAlert()) {
      super.close();
    }
  }
  
  public void destroy()
  {
    // Closes before teardown while still attached.
    if (getRootView() != null) {
      close();
    }
    super.destroy();
  }
  
  /** Whether the dialog is the one shown on top (the active view) and visible: one left under the map brought to
   *  the front is not shown, and registering it brings it back. */
  public boolean isShown()
  {
    return isActive() && isVisible2();
  }
  
  /** Selects tab i and gives its content the input focus. */
  public void focusField(int i)
  {
    selectTab(i);
    TabItem tab = getSelectedTab();
    if (tab != null && tab.content != null) {
      setFocusTo(tab.content);
    }
  }
  
  /** Takes over the selected tab's menu again after it changed. */
  public void refreshMenu()
  {
    syncFromSelected();
    invalidate();
  }
  
  public int getIdleTime()
  {
    return Integer.MAX_VALUE;
  }
}
