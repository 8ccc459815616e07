/*
 * Loads unit.dat for GameEngine.ttlaLanguage. Each line has the form id=parts, and the parts are
 * split on '|'. getSymbol returns part 0, and the other methods pick part 1 or part 2.
 * formatQuantity joins the number with the locale space for GameEngine.language.
 * formatQuantityLocalized passes the number through FileUtil.localizeNumber and uses the space for
 * ttlaLanguage. clear forces a reload.
 */
package app.catalog;

import app.GameEngine;
import app.util.FileUtil;

import java.util.ArrayList;

public class UnitStrings {
    static String[][] units;

    /**
     * Returns null for a padded id; a type past the table throws.
     */
    public static String formatQuantity(int type, double size) {
        load();
        String[] unitText = units[type];
        if (unitText != null) {
            // Detects whole values by truncating, so 2.0 prints as "2". A whole number above 1
            // uses part 2 when it exists, and any other whole number, including 0, 1 and
            // negatives, uses part 1. For example, 2.0 gives "2" + space + part 2.
            int isize = (int) size;
            if (size == isize) /* integer */ {
                if (isize > 1 && (unitText.length >= 3)) {
                    return isize + GameEngine.getSpaceForLocale(GameEngine.language) + unitText[2];
                } else {
                    return isize + GameEngine.getSpaceForLocale(GameEngine.language) + unitText[1];
                }
            } else {
                // Fractions below 1, or a unit with fewer than three parts, use part 1: 0.5 takes
                // part 1, and 2.5 takes part 2 when it exists. A line with a single part makes
                // unitText[1] throw.
                if (size < 1 || unitText.length < 3) {
                    return size + GameEngine.getSpaceForLocale(GameEngine.language) + unitText[1];
                } else {
                    return size + GameEngine.getSpaceForLocale(GameEngine.language) + unitText[2];
                }
            }
        }

        return null;
    }

    public static String getSymbol(int type) {
        load();

        // A padded id leaves units[type] null, so this lookup throws NullPointerException.
        return units[type][0];
    }

    /**
     * Gets the name of a unit.
     *
     * @param getPlural whether to use the plural form when one exists
     */
    public static String getUnitName(int type, boolean getPlural) {
        load();
        String[] unitMultiText = units[type];
        if (unitMultiText != null) {
            // Falls back to part 1 when the plural is requested but only two parts exist.
            if (getPlural && (unitMultiText.length >= 3)) {
                return unitMultiText[2];
            } else {
                return unitMultiText[1];
            }
        }

        return null;
    }

    public static String formatQuantityLocalized(int type, double size) {
        load();
        String[] unitText = units[type];

        if (unitText != null) {
            int isize = (int) size;
            // Applies the same part choice as formatQuantity, but with the localized number and
            // ttlaLanguage spacing.
            if (size == isize) {
                if (isize > 1 && (unitText.length >= 3)) {
                    return FileUtil.localizeNumber(String.valueOf(isize)) +
                            GameEngine.getSpaceForLocale(GameEngine.ttlaLanguage)
                            + unitText[2];
                } else {
                    return FileUtil.localizeNumber(String.valueOf(isize)) +
                            GameEngine.getSpaceForLocale(GameEngine.ttlaLanguage)
                            + unitText[1];
                }
            } else {
                if (size < 1 || unitText.length < 3) {
                    return FileUtil.localizeNumber(String.valueOf(size)) +
                            GameEngine.getSpaceForLocale(GameEngine.ttlaLanguage)
                            + unitText[1];
                } else {
                    return FileUtil.localizeNumber(String.valueOf(size)) +
                            GameEngine.getSpaceForLocale(GameEngine.ttlaLanguage)
                            + unitText[2];
                }
            }
        }

        return null;
    }

    static void load() {
        if (units != null) {
            return;
        }

        ArrayList dictionary = new ArrayList();
        String dictData = FileUtil.readText("/res/i18n/" + GameEngine.ttlaLanguage + "/unit.dat");
        String[] lines = FileUtil.split(dictData, '\n');
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() == 0) {
                continue;
            }
            // Removes a trailing carriage return so CRLF files parse like LF files.
            if (lines[i].charAt(lines[i].length() - 1) == '\r') {
                lines[i] = lines[i].substring(0, lines[i].length() - 1);
            }
            if (lines[i].length() > 0) {
                int idx = lines[i].indexOf('=');
                String key = lines[i].substring(0, idx);
                String val = lines[i].substring(idx + 1, lines[i].length());


                int id = Integer.parseInt(key);
                // Pads with nulls so that index equals id; a repeated or smaller id is appended at
                // the end instead.
                while (id > dictionary.size()) {
                    dictionary.add(null);
                }

                {
                    dictionary.add(FileUtil.split(val, '|'));
                }
            }
        }

        units = new String[dictionary.size()][];
        dictionary.toArray(units);
    }

    public static void clear() {
        units = null;
    }
}
