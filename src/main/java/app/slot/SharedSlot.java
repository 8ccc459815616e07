/*
 * Holds one static object; take hands it out once and leaves the slot empty.
 */
package app.slot;

public class SharedSlot {

	static Object held;

	public static boolean isEmpty() {
		return held == null;
	}

	public static Object take() {
		Object value = held;
		held = null;
		return value;
	}

	public static void put(Object value) {
		held = value;
	}
}
