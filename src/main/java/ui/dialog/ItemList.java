/*
 * Holds a list of entries, each pairing a numeric id with a newly built MenuItem and an optional
 * index path, and finds items by id.
 */
package ui.dialog;

import app.ui2.Listener;
import app.ui2.MenuItem;

import java.util.Vector;

public class ItemList {
	Vector items = new Vector();
	public ItemList(){}
	
	
	public Entry addItem(
		int id,
		String label,
		String hint)
	{
		return insertItem(id,label,hint, null, null);
	}
	
	/**
	 * listener and path may be null, which is how addItem calls this.
	 */
	public Entry insertItem(
		int id,
		String label,
		String hint,
		Listener listener, int[] path)
	{
		MenuItem item = new MenuItem(label);
		item.hint = hint;
		item.setListener(listener);
		
		Entry entry = new Entry();
		entry.id = id;
		entry.item = item;
		entry.indices = path;
		
		items.addElement(entry);
		
		return entry;
	}
	
	
	/**
	 * Linear search that returns the first entry with a matching id, or null if none matches; ids
	 * may repeat, and later duplicates are never found.
	 */
	public MenuItem findItem(int id){
		for ( int j=0; j <  items.size(); j++){
			Entry entry = (Entry)items.elementAt(j);
			
			if ( entry.id == id ){
				return entry.item;
			}
		}
		
		return null;
	}
	

	public class Entry {
		public int id = 0;
		public MenuItem item = null;
		public int[] indices = null;
	}
}
