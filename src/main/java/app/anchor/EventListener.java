/*
 * Callbacks for an anchor being added or removed; EventAnchorManager stores on add and dismisses
 * on remove.
 */
package app.anchor;

public interface EventListener {
    public void onAdd(Anchor anchor);

    public void onRemove(Anchor anchor);
}
