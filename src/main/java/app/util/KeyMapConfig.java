/*
 * Holds key codes in public static ints that the static block sets to defaults and that loadKeyMap
 * can override from the "key_map_data" store. The stored list is split on '|', its first element
 * is skipped, and the rest is read as name and value pairs, each assigned to the matching field.
 * On a platform whose name starts with "Nokia", loadKeyMap also sets "autokeymap_enable" to "0" in
 * ConfigStore; that value is stored only once ConfigStore.load has run.
 */
package app.util;

import java.util.Vector;
import app.GameEngine;
import app.map.FileStore;

public class KeyMapConfig {
    public static int CONTROL_KEY;
    public static int CLEAR_KEY;
    public static int F1_KEY;
    public static int F2_KEY;
    public static int LEFT_MENU_KEY;
    public static int RIGHT_MENU_KEY;
    public static int LEFT_KEY;
    public static int UP_KEY;
    public static int RIGHT_KEY_CODE;
    public static int DOWN_KEY;
    public static int ENTER_KEY_CODE;
    public static int PAGE_UP_KEY;
    public static int PAGE_DOWN_KEY;
    public static int NUM1_KEY;
    public static int NUM2_KEY;
    public static int NUM3_KEY;
    public static int NUM4_KEY;
    public static int NUM5_KEY;
    public static int NUM6_KEY;
    public static int NUM7_KEY;
    public static int NUM8_KEY;
    public static int NUM9_KEY;
    public static int NUM0_KEY;
    public static int STAR_KEY;

    public static void clearKeyMapData() {
        // Empties the stored map, so later loadKeyMap calls keep the defaults; fields already
        // loaded in memory are not reset.
        FileStore.writeFile("key_map_data", "");
    }

    static {
        // Defaults used until loadKeyMap finds a stored value for the field.
        CONTROL_KEY = 17;
        CLEAR_KEY = 127;
        F1_KEY = 112;
        F2_KEY = 113;
        LEFT_MENU_KEY = -6;
        RIGHT_MENU_KEY = 27;
        LEFT_KEY = -3;
        UP_KEY = -1;
        RIGHT_KEY_CODE = -4;
        DOWN_KEY = -2;
        ENTER_KEY_CODE = -5;
        PAGE_UP_KEY = 33;
        PAGE_DOWN_KEY = 34;
        NUM1_KEY = 49;
        NUM2_KEY = 50;
        NUM3_KEY = 51;
        NUM4_KEY = 52;
        NUM5_KEY = 53;
        NUM6_KEY = 54;
        NUM7_KEY = 55;
        NUM8_KEY = 56;
        NUM9_KEY = 57;
        NUM0_KEY = 48;
        STAR_KEY = 42;
    }

    public static void loadKeyMap() {
        // Read outside the try, so it runs before the platform check and any parse error.
        String data = FileStore.readFile("key_map_data");
        try {
            if (GameEngine.getPlatformName().startsWith("Nokia")) {
                // A missing setting defaults to 1, so the write happens unless the setting is
                // already something other than 1.
                if (ConfigStore.getInt("autokeymap_enable", 1) == 1) {
                    ConfigStore.put("autokeymap_enable", String.valueOf(0));
                }
            }

            // A null or empty store leaves every field at its current value.
            if (data != null && !data.equals("")) {
                Vector parts = FileUtil.splitEscaped('|', data);

                // Pairs sit at indices (1,2), (3,4) and so on; 6 parts give (6-1)/2=2 pairs, and
                // index 5 is ignored.
                for (int i = 0; i < (parts.size() - 1) / 2; ++i) {
                    String key = (String) parts.elementAt(i * 2 + 1);
                    // A non-numeric value throws into the catch below, which abandons the
                    // remaining pairs; fields already assigned keep their new values.
                    int value = Integer.parseInt((String) parts.elementAt(i * 2 + 2));
                    // Unknown names are ignored. The stored names "RIGHT_KEY" and "ENTER_KEY" set
                    // RIGHT_KEY_CODE and ENTER_KEY_CODE. CONTROL_KEY, CLEAR_KEY, F1_KEY, F2_KEY,
                    // PAGE_UP_KEY and PAGE_DOWN_KEY have no branch and keep their defaults here.
                    if (key.equals("LEFT_MENU_KEY")) {
                        LEFT_MENU_KEY = value;
                    } else if (key.equals("RIGHT_MENU_KEY")) {
                        RIGHT_MENU_KEY = value;
                    } else if (key.equals("UP_KEY")) {
                        UP_KEY = value;
                    } else if (key.equals("DOWN_KEY")) {
                        DOWN_KEY = value;
                    } else if (key.equals("LEFT_KEY")) {
                        LEFT_KEY = value;
                    } else if (key.equals("RIGHT_KEY")) {
                        RIGHT_KEY_CODE = value;
                    } else if (key.equals("ENTER_KEY")) {
                        ENTER_KEY_CODE = value;
                    } else if (key.equals("NUM0_KEY")) {
                        NUM0_KEY = value;
                    } else if (key.equals("NUM1_KEY")) {
                        NUM1_KEY = value;
                    } else if (key.equals("NUM2_KEY")) {
                        NUM2_KEY = value;
                    } else if (key.equals("NUM3_KEY")) {
                        NUM3_KEY = value;
                    } else if (key.equals("NUM4_KEY")) {
                        NUM4_KEY = value;
                    } else if (key.equals("NUM5_KEY")) {
                        NUM5_KEY = value;
                    } else if (key.equals("NUM6_KEY")) {
                        NUM6_KEY = value;
                    } else if (key.equals("NUM7_KEY")) {
                        NUM7_KEY = value;
                    } else if (key.equals("NUM8_KEY")) {
                        NUM8_KEY = value;
                    } else if (key.equals("NUM9_KEY")) {
                        NUM9_KEY = value;
                    } else if (key.equals("STAR_KEY")) {
                        STAR_KEY = value;
                    }
                }
            }
        } catch (Exception e) {
            GameEngine.logError(-1044, e);
        }

    }
}
