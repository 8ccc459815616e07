/*
 * Holds one hillshade theme's display settings and converts them to and from an IniFile section
 * named by the theme id as a decimal string. load reads a section and uses defaults for absent
 * keys. writeTo stores the fields under the same key names that load reads. toKml wraps the
 * escaped text of a one-section IniFile in a KML document.
 */
package app.hillshade2;

import app.util.FileUtil;
import app.util.IniFile;

public class HillshadeTheme {

    public long themeId;
    public String name;
    public String colorModel;
    public int bgColor;
    public int shadeLevel;
    public int brightness;
    public int contourType;
    public int contourMainColor;
    public int contourSubColor;
    public boolean contourIntervalSmall;

    public HillshadeTheme(long themeId, String name, String colorModel, int bgColor, int shadeLevel, int brightness, int contourType, int contourMainColor, int contourSubColor, boolean contourIntervalSmall) {
        this.themeId = themeId;
        this.name = name;
        this.colorModel = colorModel;
        this.bgColor = bgColor;
        this.shadeLevel = shadeLevel;
        this.brightness = brightness;
        this.contourType = contourType;
        this.contourMainColor = contourMainColor;
        this.contourSubColor = contourSubColor;
        this.contourIntervalSmall = contourIntervalSmall;
    }

    /**
     * sectionName must be a decimal number, or Long.parseLong throws NumberFormatException.
     * ContourIntervalSmall is true only when it is stored as exactly 1.
     */
    public static HillshadeTheme load(IniFile config, String sectionName) {

        return new HillshadeTheme(
                Long.parseLong(sectionName),
                config.getString(sectionName, "Name", ""),
                config.getString(sectionName, "ColorModel", "0"),
                config.getInt(sectionName, "BGColor", 0xFFFFFF),
                config.getInt(sectionName, "ShadeLevel", 3),
                config.getInt(sectionName, "Brightness", 0),
                config.getInt(sectionName, "ContourType", 2),
                config.getInt(sectionName, "ContourMainColor", 0xC0FFFFFF),
                config.getInt(sectionName,"ContourSubColor", 0x60FFFFFF),
                config.getInt(sectionName, "ContourIntervalSmall", 0) == 1
        );
    }

    /**
     * Create KML document from the theme settings
     * @return KML file contents
     */
    public String toKml() {

        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n"
                + "<Document>\n"
                + "<CreateHillShadeTheme>"
                + FileUtil.escape(writeTo(null).toString())
                + "<CreateHillShadeTheme/>\t\n"
                + "</Document>\n</kml>";
    }

    /**
     * This gives the theme a new id from the current time in milliseconds, which changes the
     * section name that later writeTo calls use.
     */
    public void stamp() {
        this.themeId = System.currentTimeMillis();
    }

    /**
     * With a null argument, a new IniFile is created and returned, as toKml uses it. Otherwise
     * this theme's keys are added to the given file, which is returned. The boolean is written as
     * 1 or 0 to match load.
     */
    public IniFile writeTo(IniFile config) {

        if (config == null) {
            config = new IniFile();
        }

        String section = String.valueOf(themeId);
        config.putString(section, "Name", name);
        config.putString(section, "ColorModel", colorModel);
        config.putInt(section, "BGColor", bgColor);
        config.putInt(section, "ShadeLevel", shadeLevel);
        config.putInt(section, "Brightness", brightness);
        config.putInt(section, "ContourType", contourType);
        config.putInt(section, "ContourMainColor", contourMainColor);
        config.putInt(section, "ContourSubColor", contourSubColor);
        config.putInt(section, "ContourIntervalSmall", contourIntervalSmall ? 1 : 0);

        return config;
    }
}
