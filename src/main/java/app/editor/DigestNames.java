/*
 * Builds, once when the class loads, a fixed table of seventeen labels: sixteen localized strings
 * fetched through GameEngine.getLocalizedString, followed by the literal "MD5".
 */
package app.editor;

import app.GameEngine;

public class DigestNames {
	/**
	 * GameEngine must already be able to supply localized text when this class is first touched.
	 * Entries are read by position, so their order is part of the contract.
	 */
	public static final String[] names = new String[]{GameEngine.getLocalizedString(941),
			GameEngine.getLocalizedString(942),
			GameEngine.getLocalizedString(943),
			GameEngine.getLocalizedString(944),
			GameEngine.getLocalizedString(945),
			GameEngine.getLocalizedString(946),
			GameEngine.getLocalizedString(1574),
			GameEngine.getLocalizedString(947),
			GameEngine.getLocalizedString(1575),
			GameEngine.getLocalizedString(519),
			GameEngine.getLocalizedString(948),
			GameEngine.getLocalizedString(949),
			GameEngine.getLocalizedString(950),
			GameEngine.getLocalizedString(951),
			GameEngine.getLocalizedString(1124),
			GameEngine.getLocalizedString(953), "MD5"};
}
