package app.ui3;

import app.ui2.Component;

/**
 * Contract for panels that can be cancelled, closed, destroyed, and report an idle time.
 */
public abstract interface Dismissable
  extends Component
{
  public abstract boolean isDismissable();
  
  public abstract void cancel();
  
  public abstract void close();
  
  public abstract void destroy();
  
  public abstract int getIdleTime();
  
  /** The index of item, or of the focused item when item is null, among the items this panel hosts; -1 if none. */
  public default int getFocusIndex(app.ui2.PanelView item)
  {
    return -1;
  }
}
