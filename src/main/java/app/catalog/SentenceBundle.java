/*
 * Loads numbered sentences for GameEngine.language and formats them. getSentence fills a static
 * cache from sentence.dat on first use and grows the cache when an id is out of range. For a
 * missing entry it reads a per-id file under S/. formatWith is also called by Dictionary,
 * EncodedDictionary and SpeechText, and clear drops the cache so the next lookup reloads.
 */
package app.catalog;

import app.GameEngine;
import app.util.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class SentenceBundle {

    /**
     * Formats a sentence. A single argument is applied with String.format;
     * more arguments are name/value pairs whose values replace {name} placeholders.
     * A backslash escapes the following character.
     *
     * @param sentence the format string
     * @param args     a single format argument or name/value pairs
     * @return the formatted sentence, or null if a placeholder has no value
     */
    @SuppressWarnings("unchecked")
    public static String formatWith(String sentence, Object... args) {

        if (args == null || args.length == 0) {
            return sentence;
        }

        if (args.length == 1) {
            // The whole args array becomes String.format's arguments, so only % specifiers apply;
            // braces are left as they are.
            sentence = String.format(sentence, args);
        } else {
            StringBuffer pattern = new StringBuffer();
            HashMap map = new HashMap();
            // Keys and values alternate. An odd count makes args[i + 1] throw, and a key that is
            // not a String throws ClassCastException.
            for (int i = 0; i < args.length; i += 2) {
                String k = (String) args[i];
                Object v = args[i + 1];
                map.put(k, v);
            }

            StringBuffer paramName = new StringBuffer();
            ArrayList values = new ArrayList();
            boolean paramMode = false;

            // Literal characters go to pattern and placeholder names to paramName. Each
            // placeholder is removed from the pattern and its value is queued in order, so a
            // placeholder normally sits inside a format specifier. For example, "Hello %{name}s"
            // with ("name", "Bob", "x", 1) gives pattern "Hello %s" and values [Bob], and the
            // result is "Hello Bob".
            for (int j = 0; j < sentence.length(); j++) {
                char c = sentence.charAt(j);
                // A second '{' inside a placeholder falls through and becomes part of the name.
                if (c == '{') {
                    if (!paramMode) {
                        paramMode = true;
                        continue;
                    }
                } else if (c == '}') {
                    // A '}' outside a placeholder is dropped without output.
                    if (paramMode) {
                        String k = paramName.toString();
                        Object value = map.get(k);
                        // A key mapped to null counts as missing, so the sentence is logged and
                        // null is returned.
                        if (value != null) {
                            values.add(value);
                        } else {
                            System.out.println("Sentence " + sentence + ",missed key " + k);
                            return null;
                        }

                        paramName.setLength(0);
                        paramMode = false;
                    }
                    continue;
                } else if (c == '\\') {
                    // The escaped character is kept literally, even '{' or '}'. Inside a
                    // placeholder it falls through into the name, and a backslash at the very end
                    // makes charAt throw.
                    j++;
                    c = sentence.charAt(j);
                    if (!paramMode) {
                        pattern.append(c);
                        continue;
                    }
                }
                if (!paramMode) {
                    pattern.append(c);
                } else {
                    paramName.append(c);
                }
            }

            sentence = String.format(pattern.toString(), values.toArray());
        }

        return sentence;
    }

    /**
     * When the sentence is null and args are given, String.format receives a null format and
     * throws.
     */
    public static String formatById(int id_, Object... args) {
        String sentence = getSentence(id_);
        return formatWith(sentence, args);
    }

    static String[] cache;

    public static String getSentence(int id_) {
        if (cache == null) {
            String fname = "/res/i18n/" + GameEngine.language + "/sentence.dat";
            load(fname);
        }
        // Grows the array to id + 16 slots, so id 40 with a cache of length 10 gives length 56;
        // existing entries are copied over.
        if (cache == null || cache.length <= id_) {
            String[] newCache = new String[id_ + 16];
            if (cache != null) {
                System.arraycopy(cache, 0, newCache, 0, cache.length);
            }
            cache = newCache;
        }

        String sentence = cache[id_];
        if (sentence == null) {
            sentence = FileUtil.readText(
                    "/res/i18n/" + GameEngine.language + "/S/" + id_);
            // A missing per-id file is not cached, so each later call for that id reads it again.
            if (sentence != null) {
                cache[id_] = sentence;
            }
        }
        return sentence;
    }

    /**
     * Splits the file into records with FileUtil.splitAny. In each record the first line holds a
     * decimal id and the rest is the text, with one trailing line ending removed; for example
     * "12\r\nHello\r\n" stores "Hello" at index 12.
     */
    static void load(String file) {
        Vector rows = new Vector();
        String data = FileUtil.readText(file);
        String[] records = FileUtil.splitAny(data, "#@!~$%^_");
        for (String line : records) {
            if (line.length() == 0) continue;
            /* the first line holds the id, the rest is the text */
            int newline = line.indexOf("\n");
            if (newline == -1) continue;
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
                    // setSize pads skipped ids with null. A duplicate id overwrites the earlier
                    // text, and an id that is not a number is printed and skipped.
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
