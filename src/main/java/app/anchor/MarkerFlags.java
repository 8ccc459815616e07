/*
 * Keeps a lazily built table that maps integer marker codes to icons loaded from /res/flags
 * images, and turns type values into compact flag bits. getIcon and getMarkerType fill the table
 * through loadMarkers first. getMarkerFlags and getFlagsFor pass fixed type values through
 * flagBits, so their results do not depend on the code passed in.
 */
package app.anchor;

import app.GameEngine;
import app.drawing2.BitmapHolder;

import java.util.Hashtable;

class MarkerFlags {
	/**
	 * One table entry, holding the image path, its cached bitmap, and a type and group value. The
	 * id passed to the constructors is not stored.
	 */
	static class FlagEntry {
		String path;
		BitmapHolder icon;
		int type;
		int group;

		/**
		 * Short form used by loadMarkers, which gives type 33 and group 17.
		 */
		FlagEntry(int id, String path) {
			this(id, path, 33, 17);
		}

		FlagEntry(int id, String path, int type, int group) {
			this.path = path;
			// The bitmap is fetched when the entry is built, so the first loadMarkers call loads
			// all fifteen icons at once.
			this.icon = GameEngine.getCachedImageFlagged(path, true);
			this.type = type;
			this.group = group;
		}
	}

	public static final int[] flagTypes = {3, 33, 3, 36, 36, 36, 36, 3, 3, 3, 3, 33, 3, 3, 33, 3, 33, 3, 3, 3};
	public static final int[] flagCodes = {17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17};
	public static final String[] flagPaths = {"/res/flags/dot.png", "/res/flags/marker.png", "/res/flags/mountain.png",
		"/res/flags/flag0.png", "/res/flags/flag1.png", "/res/flags/flag2.png", "/res/flags/flag3.png", "/res/flags/tent.png",
		"/res/flags/water.png", "/res/flags/steep.png", "/res/flags/village.png", "/res/flags/rest.png", "/res/flags/cliff.png",
		"/res/flags/red_dot.png", "/res/flags/quit.png", "/res/flags/nav3.png", "/res/flags/photo.png", "/res/flags/hotel.png",
		"/res/flags/restaurant.png", "/res/flags/shop.png"};
	/**
	 * Stays null until loadMarkers first runs, so every reader calls loadMarkers before touching
	 * it.
	 */
	public static Hashtable<Integer, FlagEntry> markers = null;

	// Maps the type bits 1/8 to 1/2 and the bits 2/32 to 4/8.
	static int flagBits(int flags) {
		int bits = 0;
		// When both 1 and 8 are set, only 1 counts: 9 gives 1. Likewise 34 (2|32) gives 4.
		if ((flags & 1) != 0) {
			bits |= 1;
		} else if ((flags & 8) != 0) {
			bits |= (1 << 1);
		}

		if ((flags & 2) != 0) {
			bits |= (1 << 2);
		} else if ((flags & 32) != 0) {
			bits |= (1 << 3);
		}

		return bits;
	}

	public static BitmapHolder getIcon(int typeCode) {
		loadMarkers();
		// A code missing from the table gives null rather than an exception.
		return markers.containsKey(typeCode) ? markers.get(typeCode).icon : null;
	}

	public static int getMarkerFlags(int typeCode) {
		// getMarkerType returns 33 (1|32), which flagBits turns into 1|8 = 9.
		return flagBits(getMarkerType(typeCode));
	}

	public static int getMarkerType(int typeCode) {
		loadMarkers();
		return 33;
	}

	public static int getFlagsFor(int typeCode) {
		// getDefaultType returns 17 (1|16). Bit 16 has no mapping, so the result is always 1.
		return flagBits(getDefaultType(typeCode));
	}

	public static int getDefaultType(int typeCode) {
		return 17;
	}

	static void loadMarkers() {
		if (markers == null) {
			markers = new Hashtable();
			// Two codes use marker.png, and each gets its own entry and its own bitmap lookup.
			markers.put(33685760, new FlagEntry(33685760, "/res/flags/marker.png"));
			markers.put(33686016, new FlagEntry(33686016, "/res/flags/water.png"));
			markers.put(33686272, new FlagEntry(33686272, "/res/flags/tent.png"));
			markers.put(33686528, new FlagEntry(33686528, "/res/flags/rest.png"));
			markers.put(33686784, new FlagEntry(33686784, "/res/flags/quit.png"));
			markers.put(33688064, new FlagEntry(33688064, "/res/flags/flag0.png"));
			markers.put(33688320, new FlagEntry(33688320, "/res/flags/village.png"));
			markers.put(33688576, new FlagEntry(33688576, "/res/flags/steep.png"));
			markers.put(33688832, new FlagEntry(33688832, "/res/flags/cliff.png"));
			markers.put(33689088, new FlagEntry(33689088, "/res/flags/mountain.png"));
			markers.put(33689344, new FlagEntry(33689344, "/res/flags/photo.png"));
			markers.put(33689600, new FlagEntry(33689600, "/res/flags/hotel.png"));
			markers.put(33689856, new FlagEntry(33689856, "/res/flags/restaurant.png"));
			markers.put(33690112, new FlagEntry(33690112, "/res/flags/shop.png"));
			markers.put(33750784, new FlagEntry(33750784, "/res/flags/marker.png"));
		}
	}
}
