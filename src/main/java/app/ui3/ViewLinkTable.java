/*
 * Keeps typed links between views as a map from each view to a table of link type to linked view,
 * and link stores both directions, each with its own type. unlinkView drops only the entries keyed
 * by that view, not links from other views that point at it.
 */
package app.ui3;

import app.ui2.PanelView;
import java.util.Hashtable;

public class ViewLinkTable {
	Hashtable links=new Hashtable();
	/**
	 * Returns null when the view has no links, or none of that type.
	 */
	public PanelView getLinked(PanelView ref, int type) {
		if (links.containsKey(ref))
			return (PanelView) ((Hashtable) links.get(ref)).get(new Integer(type));
		return null;
	}
	public void putLinked(PanelView ref, PanelView linked, int type) {
		if (!links.containsKey(ref))
			links.put(ref, new Hashtable());
		((Hashtable) links.get(ref)).put(new Integer(type), linked);
	}
	public void link(PanelView ref, PanelView linked, int refType, int linkedType) {
		putLinked(ref, linked, refType);
		putLinked(linked, ref, linkedType);
	}
	public void clear() {
		links.clear();
	}
	public void unlinkView(PanelView ref) {
		if (links.containsKey(ref))
			links.remove(ref);
	}
	public void unlinkIndex(PanelView ref, int type) {
		if (links.containsKey(ref)) {
			Hashtable ht=((Hashtable) links.get(ref));
			ht.remove(new Integer(type));
		}
		else
			return;
	}
}
