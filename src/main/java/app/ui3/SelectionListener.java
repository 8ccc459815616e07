/*
 * Receives a chosen index together with the tag of its source.
 */
package app.ui3;

public interface SelectionListener
{
  public abstract void onSelect(int index, int tag);
}
