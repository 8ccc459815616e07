/*
 * Does what SentenceBundle's lookup does for speech text: it reads /res/tts/<ttlaLanguage>.dat
 * into its own cache, grows the cache on demand and falls back to per-id files under
 * /res/tts/<ttlaLanguage>/. format passes the text to SentenceBundle.formatWith. getPart treats
 * the text as fields separated by '|', and clear drops the cache.
 */
package app.catalog;

import app.GameEngine;
import app.util.FileUtil;

import java.util.Vector;

public class SpeechText {

    public static String format(int id_, Object... args) {
        String sentence = getText(id_);
        return SentenceBundle.formatWith(sentence, args);
    }

    static String[] cache;

    /**
     * For example, text "a|b|c" with n = 1 returns "b"; an n outside the split parts throws.
     */
    public static String getPart(int id, int n) {
        String sentence = getText(id);
        String[] parts = FileUtil.split(sentence, '|');
        return parts[n];
    }

    public static String getText(int id_) {
        if (cache == null) {
            String fname = "/res/tts/" + GameEngine.ttlaLanguage + ".dat";
            load(fname);
        }

        String[] s = cache;
        // Grows the array to id + 16 slots and copies the loaded entries, so ids beyond the file
        // can still use the per-id fallback.
        if (s == null || s.length <= id_) {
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
            // Only found text is cached, so a missing file is read again on every call.
            if (text != null) {
                cache[id_] = text;
            }
        }
        return text;
    }

    /**
     * Each record's first line is a decimal id and the rest is the text, with one trailing line
     * ending removed. Skipped ids are padded with null, a duplicate id overwrites, and an id that
     * does not parse is printed and ignored.
     */
    static void load(String file) {
        Vector rows = new Vector();
        String data = FileUtil.readText(file);
        String[] records = FileUtil.splitAny(data, "#@!~$%^_");
        for (String line : records) {
            if (line.length() == 0) {
                continue;
            }

            /* the first line holds the id, the rest is the text */
            int newline = line.indexOf("\n");
            if (newline == -1) {
                continue;
            }
            String idText = line.substring(0, newline);
            if (idText.endsWith("\r")) {
                idText = idText.substring(0, idText.length() - 1);
            }
            idText = idText.trim();
            newline++;

            String text = line.substring(newline);
            if (text.endsWith("\r\n")) {
                text = text.substring(0, text.length() - 2);
            }
            if (text.endsWith("\n")) {
                text = text.substring(0, text.length() - 1);
            }

            try {
                int idx = Integer.parseInt(idText);
                if (idx >= rows.size()) {
                    rows.setSize(idx + 1);
                }
                rows.set(idx, text);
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
