/*
 * Holds two hashtables, both created empty at construction.
 */
package download;

import java.util.Hashtable;

public class LookupTables {

	Hashtable primaryTable;
	Hashtable secondaryTable;

	public LookupTables() {
		primaryTable = new Hashtable();
		secondaryTable = new Hashtable();
	}
}
