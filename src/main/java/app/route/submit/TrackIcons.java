/*
 * Maps a track type number to its icon and its label. getIcon loads the image named at that index
 * from the track image folder on first request and keeps it in a parallel cache array, and
 * labelKeys holds the localized label strings.
 */
package app.route.submit;

import app.GameEngine;
import app.drawing2.BitmapHolder;

public class TrackIcons {
	static final String iconFileNames[] = { "sightseeing.png", "photography.png", "hiking.png", "mountaineering.png",
			"driving.png", "cross_country.png", "motorcycling.png", "mountain_biking.png", "road_biking.png",
			"running.png", "skiing.png", "sailing.png", "paragliding.png", "geocaching.png", "sightseeing.png",
			"gps_drawing.png", "other.png" };

	static BitmapHolder iconCache[] = new BitmapHolder[iconFileNames.length];

	/**
	 * typeId must lie inside the array bounds; later calls for the same type return the cached
	 * holder without reloading.
	 */
	public static BitmapHolder getIcon(int typeId) {
		if (iconCache[typeId] == null) {
			iconCache[typeId] = GameEngine.getCachedImage("/res/images/track/" + iconFileNames[typeId]);
		}
		return iconCache[typeId];
	}

	/**
	 * Filled once when the class loads, so the strings stay in whatever language is active at that
	 * moment.
	 */
	public static final String labelKeys[] = {
			GameEngine.getLocalizedString(979),
			GameEngine.getLocalizedString(980),
			GameEngine.getLocalizedString(981),
			GameEngine.getLocalizedString(982),
			GameEngine.getLocalizedString(983),
			GameEngine.getLocalizedString(984),
			GameEngine.getLocalizedString(985),
			GameEngine.getLocalizedString(986),
			GameEngine.getLocalizedString(987),
			GameEngine.getLocalizedString(988),
			GameEngine.getLocalizedString(989),
			GameEngine.getLocalizedString(990),
			GameEngine.getLocalizedString(991),
			GameEngine.getLocalizedString(992),
			GameEngine.getLocalizedString(1582),
			GameEngine.getLocalizedString(393)
	};

}
