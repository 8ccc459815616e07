package app.catalog;

import app.GameEngine;
import app.util.FileUtil;

import java.util.Vector;

/**
 * Speech text, stored separately from SentenceBundle and keyed by GameEngine.ttlaLanguage. It uses
 * the same file format and fallback scheme.
 */
public class SpeechText {

    public static String format(int id_, Object... args) {
        String sentence = getText(id_);
        return SentenceBundle.formatWith(sentence, args);
    }

    static String[] cache;

    /**
     * Text is split on '|'. An n outside the parts throws.
     */
    public static String getPart(int id, int n) {
        String sentence = getText(id);
        String[] parts = FileUtil.split(sentence, '|');
        return parts[n];
    }

    public static String getText(int id_) {
        if (cache == null) {
            // Bulk file for the language. Ids missing from it fall back to /res/tts/<lang>/<id>.
            String fname = "/res/tts/" + GameEngine.ttlaLanguage + ".dat";
            load(fname);
        }

        String[] s = cache;
        if (s == null || s.length <= id_) {
            // Grow to id + 16 so nearby ids need no further copy.
            String[] newCache = new String[id_ + 16];
            if (s != null) {
                System.arraycopy(s, 0, newCache, 0, s.length);
            }
            cache = newCache;
        }

        String text = cache[id_];
        if (text == null) {
            text = FileUtil.readText(
                    "/res/tts/" + GameEngine.ttlaLanguage + "/" + id_);
            // A null read is not cached and is retried on every call.
            if (text != null) {
                cache[id_] = text;
            }
        }
        return text;
    }

    static void load(String file) {
        Vector rows = new Vector();
        String data = FileUtil.readText(file);
        String[] sj = FileUtil.splitAny(data, "#@!~$%^_");
        for (String line : sj) {
            if (line.length() == 0) {
                continue;
            }

            /* the first line holds the id, the rest is the text */
            int nl0 = line.indexOf("\n");
            if (nl0 == -1) {
                continue;
            }
            String c0 = line.substring(0, nl0);
            if (c0.endsWith("\r")) {
                c0 = c0.substring(0, c0.length() - 1);
            }
            c0 = c0.trim();
            nl0++;

            String b0 = line.substring(nl0);
            if (b0.endsWith("\r\n")) {
                b0 = b0.substring(0, b0.length() - 2);
            }
            // Remove one trailing line break so the stored text ends at its last character.
            if (b0.endsWith("\n")) {
                b0 = b0.substring(0, b0.length() - 1);
            }

            try {
                int idx = Integer.parseInt(c0);
                if (idx >= rows.size()) {
                    rows.setSize(idx + 1);
                }
                rows.set(idx, b0);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        cache = new String[rows.size()];
        rows.toArray(cache);
    }

    public static void clear() {
        cache = null;
    }
}
