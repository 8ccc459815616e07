/*
 * Keeps the list of hillshade themes in one lazily created instance, saves it to a config file in
 * local storage, and pushes the active theme's settings into the app. The constructor loads the
 * list. addTheme and removeTheme each end in saveAndNotify, which rewrites the whole file,
 * reapplies the theme whose id matches the stored active-theme setting, and then calls the
 * registered listeners. Changes made through the vector returned by getThemes are not saved until
 * saveAndNotify runs.
 */
package app.hillshade2;

import app.GameEngine;
import app.map4.LayerRegistry;
import app.util.FileUtil;
import app.util.IniFile;
import app.util.RecordStore;

import java.util.Comparator;
import java.util.Vector;

public class ThemeManager {

    final String configPath = "HILLSHADE/themes.cfg";

    /**
     * The list is sorted by id after a load from file; addTheme appends without re-sorting.
     */
    Vector<HillshadeTheme> themes = new Vector<>();

    static ThemeManager instance;

    Vector<ThemeListener> listeners = new Vector<>();

    // Notified when the theme list changes.
    public interface ThemeListener {

        void onThemesChanged();
    }

    /**
     * The first call creates the instance, and with it the loaded theme list.
     */
    public static ThemeManager getInstance() {

        if (instance == null) {
            instance = new ThemeManager();
        }

        return instance;
    }

    ThemeManager() {

        loadThemes();
    }

    public void addListener(ThemeListener listener) {

        // Listeners that are equal to one already registered are ignored, so each listener is
        // called once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ThemeListener listener) {

        listeners.remove(listener);
    }

    public void addTheme(HillshadeTheme theme, boolean activate) {

        themes.add(theme);

        if (activate) {

            // Storing the id before saveAndNotify lets that call treat the new theme as active and
            // apply its settings.
            GameEngine.saveLongSetting("DMLTTI", theme.themeId);
        }

        saveAndNotify();
    }

    /**
     * Apply hillshade theme settings at app level, refresh the layer when it is already added.
     * @param theme Hillshade theme
     */
    public void applySettings(HillshadeTheme theme) {

        GameEngine.saveStringSetting("DMLCM", theme.colorModel);    // hillshade color model
        GameEngine.applySetting("DMLTBC", theme.bgColor);
        GameEngine.applySetting("DMLTSL", theme.shadeLevel);
        GameEngine.applySetting("DMLBL", theme.brightness);
        GameEngine.applySetting("DMLTSCR", theme.contourType);
        GameEngine.applySetting("DMTCC", theme.contourMainColor);
        GameEngine.applySetting("DMTCC2", theme.contourSubColor);
        GameEngine.applySetting("DMTCIS", theme.contourIntervalSmall ? 1 : 0);

        // in case the layer is already added
        LayerRegistry.Layer layer = LayerRegistry.getLayerById("HILLSHADE");

        // This runs only when the hillshade layer exists and is added, so the new settings reach
        // the map already shown.
        if (layer != null && layer.isAdded()) {

            layer.applyLayer();
            layer.createLayer();
        }
    }

    /**
     * Only the first theme with this id is removed. If none matches, the list is unchanged, but
     * the file is still rewritten and the listeners are notified.
     */
    public void removeTheme(long themeId) {

        for (int i = 0; i < themes.size(); i++) {

            if (themes.get(i).themeId == themeId) {

                themes.remove(i);
                break;
            }
        }

        saveAndNotify();
    }

    boolean hasTheme(long themeId) {

        for (HillshadeTheme theme : themes) {

            if (theme.themeId == themeId) {
                return true;
            }
        }

        return false;
    }

    public boolean hasThemeNamed(String name) {


        for (int i = 0; i < themes.size(); i++) {

            // The name must match exactly, including case.
            if (themes.get(i).name.equals(name)) {
                return true;
            }
        }

        return false;
    }

    public Vector<HillshadeTheme> getThemes() {
        return themes;
    }

    public void loadThemes() {

        themes.clear();

        RecordStore rs = GameEngine.getLocalStorage();

        // The split text must give at least eight names, because the defaults index names 0
        // through 7.
        String[] names = FileUtil.split(GameEngine.inputState.getThemeNames(), '|');

        // Without a saved file, eight built-in themes with ids 0 to 7 are created, each using its
        // id as its color model. They reach storage only on the next saveAndNotify.
        if (!rs.exists(configPath)) { // default themes

            themes.add(new HillshadeTheme(0, names[0], "0", 0xFFFFFF, 3, 0, 1, 0xA0FFFFFF, 0x60FFFFFF, false));
            themes.add(new HillshadeTheme(1, names[1], "1", 0xFFFFFF, 2, 0, 2, 0xE9F8CF, 0xE9F8CF, false));
            themes.add(new HillshadeTheme(2, names[2], "2", 0xFFFFFF, 3, 0, 1, 0xA0FFFFFF, 0x60FFFFFF, false));
            themes.add(new HillshadeTheme(3, names[3], "3", 0xFFFFFF, 3, 0, 1, 0xA0FFFFFF, 0x60FFFFFF, false));
            themes.add(new HillshadeTheme(4, names[4], "4", 0xFFFFFF, 3, 0, 1, 0xA0FFFFFF, 0x60FFFFFF, false));
            themes.add(new HillshadeTheme(5, names[5], "5", 0xFFFFFF, 3, 0, 1, 0xA0FFFFFF, 0x60FFFFFF, false));
            themes.add(new HillshadeTheme(6, names[6], "6", 0xFFFFFF, 3, 0, 1, 0xA0FFFFFF, 0x60FFFFFF, false));
            themes.add(new HillshadeTheme(7, names[7], "7", 0xFFFFFF, 3, 0, 1, 0xA0FFFFFF, 0x60FFFFFF, false));

        } else {

            IniFile config = new IniFile(configPath, false);

            // A file that exists but has no sections leaves the list empty, and no defaults are
            // added.
            if (config.hasSections()) {

                // Load themes from config file
                for (String sectionName : config.sectionNames()) {

                    themes.add(new HillshadeTheme(
                            Long.parseLong(sectionName),
                            config.getString(sectionName, "Name", ""),
                            config.getString(sectionName, "ColorModel", "0"),
                            config.getInt(sectionName, "BGColor", 0xFFFFFF),
                            config.getInt(sectionName, "ShadeLevel", 3),
                            config.getInt(sectionName, "Brightness", 0),
                            config.getInt(sectionName, "ContourType", 2),
                            config.getInt(sectionName, "ContourMainColor", 0xA0FFFFFF),
                            config.getInt(sectionName,"ContourSubColor", 0x60FFFFFF),
                            config.getInt(sectionName, "ContourIntervalSmall", 0) == 1
                    ));
                }

                // Add missing default themes 2 to 7
                for (int i = 2; i <= 7; i++) {

                    // Ids 0 and 1 are not restored here, so they stay absent if the saved file
                    // lacks them.
                    if (!hasTheme(i)) {
                        themes.add(new HillshadeTheme(i, names[i], String.valueOf(i), 0xFFFFFF, 3, 0, 1, 0xA0FFFFFF, 0x60FFFFFF, false));
                    }
                }

                // Sort by ID
                themes.sort(new Comparator<HillshadeTheme>() {
                    @Override
                    public int compare(HillshadeTheme lhs, HillshadeTheme rhs) {
                        // The order is ascending by id; e.g. built-ins 0 to 7 come before themes
                        // whose id came from stamp().
                        return lhs.themeId > rhs.themeId ? 1 : lhs.themeId == rhs.themeId ? 0 : -1;
                    }
                });
            }
        }
    }

    public void saveAndNotify() {

        // Starting from a fresh IniFile means themes no longer in the list drop out of the saved
        // file.
        IniFile config = new IniFile();

        for (HillshadeTheme theme : themes) {

            // if this is the active theme, apply changes immediately
            if (GameEngine.getLongSetting("DMLTTI", 0) == theme.themeId) {
                // The setting defaults to 0, so when no active id is stored, the theme with id 0
                // is applied.
                applySettings(theme);
            }

            theme.writeTo(config);
        }

        config.save(configPath);

        // Listeners run after the file is saved, on the calling thread, in the order they were
        // registered.
        for (ThemeListener listener : listeners) {
            listener.onThemesChanged();
        }
    }
}
