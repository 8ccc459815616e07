/*
 * Keeps a list of distinct names in the order each was first added, with every access synchronized
 * on the instance.
 */
package app.store;

import java.util.Vector;

/**
 * An ordered set of names kept for an owner.
 */
public class EventType
{
	private final Object owner;
	private final Vector names = new Vector();

	private EventType(Object owner)
	{
		this.owner = owner;
	}

	public static EventType create(Object owner)
	{
		return new EventType(owner);
	}

	public synchronized boolean contains(String name)
	{
		return names.contains(name);
	}

	public synchronized void add(String name)
	{
		// The contains check and the append run under one lock, so a repeated name is never stored
		// twice.
		if (!names.contains(name))
			names.addElement(name);
	}

	public synchronized String[] toArray()
	{
		String[] result = new String[names.size()];
		names.copyInto(result);
		return result;
	}
}
