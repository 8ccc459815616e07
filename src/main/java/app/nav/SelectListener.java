/*
 * Callback that receives the integer index passed to onSelected.
 */
package app.nav;

public interface SelectListener {
    void onSelected(int index);
}
