/*
 * Lazily loads an id-indexed string table from the current language's dictionary.dat and formats
 * entries through SentenceBundle.formatWith. clear drops the table so the next get reloads it,
 * which picks up a changed GameEngine.language.
 */
package app.catalog;

import app.GameEngine;
import app.util.FileUtil;

import java.util.ArrayList;

public class Dictionary {
    static String[] entries;

    /**
     * Returns null for ids that were only padded; an id past the table's end throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String get(int id_, Object... args) {
        load();

        String entry = entries[id_];
        if (entry != null) {
            return SentenceBundle.formatWith(entry, args);
        } else {
            return null;
        }

    }

    static void load() {
        if (entries != null) {
            return;
        }

        ArrayList dictionary = new ArrayList();
        String dictData = FileUtil.readText("/res/i18n/" + GameEngine.language + "/dictionary.dat");
        String[] lines = FileUtil.split(dictData, '\n');
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() == 0) {
                continue;
            }
            // Strips a trailing carriage return so files with CRLF line endings parse the same
            // way.
            if (lines[i].charAt(lines[i].length() - 1) == '\r') {
                lines[i] = lines[i].substring(0, lines[i].length() - 1);
            }
            if (lines[i].length() > 0) {
                int idx = lines[i].indexOf('=');
                String key = lines[i].substring(0, idx);
                String val = lines[i].substring(idx + 1, lines[i].length());


                int id = Integer.parseInt(key);
                // Pads with nulls so that an entry's list index equals its id: after ids 0 and 1,
                // a line "5=x" adds nulls at 2 to 4 and x at 5. A repeated or smaller id is simply
                // appended at the end, at a later index than its key.
                while (id > dictionary.size()) {
                    dictionary.add(null);
                }

                {
                    dictionary.add(val);
                }
            }
        }

        entries = new String[dictionary.size()];
        dictionary.toArray(entries);
    }

    public static void clear() {
        entries = null;
    }
}
