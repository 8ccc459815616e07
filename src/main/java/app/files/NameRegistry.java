/*
 * Keeps one shared set of names for the whole program in a store that is created on first use. A
 * name is added only once, and each new name is reported to every registered NameListener with
 * status 0. The elements method enumerates a snapshot taken when the enumeration is created, so
 * later additions do not show up in it.
 */
package app.files;

import app.store.EventType;

import com.sun.midp.lcdui.SystemEventDispatcher;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class NameRegistry {
	private static EventType store;
	private static java.util.Vector listeners;	
	static {
		SystemEventDispatcher.addListener(new FileStoreImpl());			
		listeners = new java.util.Vector(2);
	}

	/**
	 * Duplicate names are ignored and trigger no notification. The method is synchronized, so a
	 * contains check and the add that follows it cannot interleave with another caller.
	 */
	public static synchronized void add(String s) {
		EventType elems = getStore();
		if (elems.contains(s) == false) {
			elems.add(s);
			notifyListeners(0, s);
		}
	}

	/**
	 * Creates the store lazily on first access and returns the same instance afterwards.
	 */
	private static synchronized EventType getStore() {
		if (store == null) {
			store = EventType.create(new NameRegistry());
		}
		return store;
	}

	public static Enumeration elements() {
		return new Enumeration() {
			// The array is taken once, when the enumeration is built.
			String[] names = getStore().toArray();
			int position = 0;

			@Override
		    public boolean hasMoreElements() {
		    	return position < names.length;
		    }
	
			@Override
		    public Object nextElement() {
		    	// Reading past the end turns into NoSuchElementException, as the Enumeration
		    	// contract requires.
		    	try {
		    		return names[position++];
		    	}
		    	catch (ArrayIndexOutOfBoundsException e) {
		    		throw new NoSuchElementException();
		    	}
		    }
	
		};
	}
	
	/**
	 * A listener that throws has its stack trace printed, and the remaining listeners are still
	 * called.
	 */
	private static void notifyListeners(int status, String name) {
		for (int i = 0; i < listeners.size(); i++) {
			try {
				((NameListener)listeners.elementAt(i)).onChange(status, name);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}			
	}	

}
