/*
 * Reads default settings once from an INI resource's unnamed section and returns them by name.
 */
package app.settings;

import app.util.IniFile;

import java.util.Hashtable;

public class Settings2 {
	static Hashtable <String, String> DEFAULTS = new IniFile("/res/string/default_setting.ini").getSection("");
	
	public static String getSetting(String name) {
		return DEFAULTS.get(name);
	}
}
