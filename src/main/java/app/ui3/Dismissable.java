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
}
