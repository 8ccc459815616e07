/*
 * Maps integer codes to names loaded from the current language's code.dat resource. findName and
 * getEntries run the one-time load, which caches the parsed pairs in static fields. No method here
 * resets those fields, so a later change of GameEngine.language is not picked up. getNames,
 * findCode and getCodes work on whatever Pair array the caller passes, such as the one getEntries
 * returns.
 */
package app.catalog;

import app.GameEngine;
import app.util.FileUtil;
import app.util.Pair;

import java.util.Vector;

public class CodeTable {
    static Pair[] entries;

    /**
     * Scans linearly and compares the unboxed code, returning null when no entry matches.
     */
    public static String findName(int code_) {
        load();
        Pair[] items_ = entries;

        for (int j = 0; j < items_.length; j++) {
            if ((Integer) items_[j].first == code_) {
                return (String) items_[j].second;
            }
        }

        return null;
    }

    /**
     * Each trimmed line has the form key=name, and the key's first two characters are skipped
     * before the rest is parsed as hexadecimal; for example "0x1A=Foo" gives code 26.
     * Whitespace-only lines are skipped.
     */
    static void load() {
        if (entries != null) {
            return;
        }

        Vector dictionary = new Vector();
        String dictData = FileUtil.readText("/res/i18n/" + GameEngine.language + "/code.dat");
        String[] lines = FileUtil.split(dictData, '\n');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            lines[i] = line;
            if (line.length() == 0) {
                continue;
            }
            String[] kv = FileUtil.split(line, '=');
            dictionary.addElement(new Pair(Integer.valueOf(kv[0].substring(2), 16),
                    kv[1]));
        }

        entries = new Pair[dictionary.size()];
        dictionary.copyInto(entries);
        dictionary.removeAllElements();

        // Holds the names in entry order; getNames builds its own array instead of using this one.
        names = new String[entries.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = (String) entries[i].second;
        }
    }

    static String[] names;

    public static String[] getNames(Pair[] set) {
        String[] names = new String[set.length];
        for (int i = 0; i < set.length; i++) {
            names[i] = (String) set[i].second;
        }
        return names;
    }

    /**
     * Returns the first matching code, and 0 when no name matches, so a stored code of 0 looks the
     * same as a miss.
     */
    public static int findCode(Pair[] set, String name) {
        for (int i = 0; i < set.length; i++) {
            if (set[i].second.equals(name)) {
                return (Integer) set[i].first;
            }
        }
        return 0;
    }

    public static int[] getCodes(Pair[] set) {
        int[] codes = new int[set.length];
        for (int i = 0; i < set.length; i++) {
            codes[i] = (Integer) set[i].first;
        }
        return codes;
    }

    public static Pair[] getEntries() {
        load();
        return entries;
    }
}
