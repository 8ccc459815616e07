/*
 * Works like Dictionary but reads dictionary2.dat, whose values are Base64-encoded UTF-8 text
 * decoded while loading. get catches any failure (during loading, for an id out of range, or while
 * formatting), logs it through GameEngine.logException and returns an empty string. clear resets
 * the static fields so the next get reloads.
 */
package app.catalog;

import app.GameEngine;
import app.util.Base64Util;
import app.util.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class EncodedDictionary {
    static HashMap<Integer, String> map;
    static ArrayList<String> entries;

    public static String get(int id_, Object... args) {
        try {
            load();
            String s = entries.get(id_);
            return SentenceBundle.formatWith(s, args);
        } catch (Exception e) {
            GameEngine.logException(e);
            return "";
        }
    }

    static void load() {
        if (entries != null) {
            return;
        }

        // The list is assigned before parsing starts, so an exception thrown during this load
        // leaves it partly filled, and later calls return early.
        entries = new ArrayList<String>();
        String dictData = FileUtil.readText("/res/i18n/" + GameEngine.language + "/dictionary2.dat");
        String[] lines = FileUtil.split(dictData, '\n');
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() == 0) {
                continue;
            }
            if (lines[i].charAt(lines[i].length() - 1) == '\r') {
                lines[i] = lines[i].substring(0, lines[i].length() - 1);
            }
            if (lines[i].length() > 0) {
                int idx = lines[i].indexOf('=');
                String key = lines[i].substring(0, idx);
                String val = lines[i].substring(idx + 1, lines[i].length());


                int id = Integer.parseInt(key);
                while (id > entries.size()) {
                    entries.add(null);
                }

                // A value that fails to decode adds nothing. The padding loop for the next key
                // then puts null in its slot, so later ids keep their indices.
                try {
                    {
                        String decoded = new String(Base64Util.decode(val), "UTF-8");
                        entries.add(decoded);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void clear() {
        map = null;
        entries = null;
    }
}
