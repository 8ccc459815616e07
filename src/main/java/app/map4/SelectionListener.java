/*
 * Callback pair: a chosen item with its index, or dismissal.
 */
package app.map4;

public interface SelectionListener {
    public void onChoose(String item, int index);

    public void onDismiss();
}
